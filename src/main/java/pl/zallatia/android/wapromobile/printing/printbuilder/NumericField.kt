/*
 * Builds a numeric print element whose text is fixed as soon as a value overload is called, using
 * the scale and group-separator setting held in the initializer at that moment, so scale and
 * useGroupSeparator must be called before value.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

import java.math.BigDecimal
import java.math.RoundingMode

class NumericField(init: Init<*>) : PrintElement(init) {
    var mUseGroupSeparator: Boolean = init.mUseGroupSeparator
    val isUseGroupSeparator: Boolean
        get() = mUseGroupSeparator
    val scale = init.mScale

    abstract class Init<T : Init<T>>(row: PrintRow) : PrintElement.Init<T>(row) {
        internal var mScale: Int = 0
        var mUseGroupSeparator: Boolean = false

        fun scale(scale: Int): T {
            mScale = scale
            return self()
        }

        fun useGroupSeparator(useGroupSeparator: Boolean): T {
            mUseGroupSeparator = useGroupSeparator
            return self()
        }

        /**
         * Whole numbers are written as they are, with no scale applied.
         */
        fun value(number: Int): T {
            mValue = number.toString()
            return self()
        }

        /**
         * A null number leaves the value null; otherwise it is rounded HALF_UP to the scale and
         * its decimal point is turned into a comma, e.g. 2.345 at scale 2 gives "2,35".
         */
        fun value(number: BigDecimal?, scale: Int, useGroupSeparator: Boolean): T {
            val value = if (number != null) {
                val decimal = number.setScale(scale, RoundingMode.HALF_UP)
                if (useGroupSeparator) {
                    decimal.toString().replace(".", ",")
                } else {
                    decimal.toString().replace(".", ",")
                }
            } else {
                null
            }
            mValue = value
            return self()
        }

        fun value(number: BigDecimal?, scale: Int): T {
            return value(number, scale, mUseGroupSeparator)
        }

        /**
         * Uses both configured settings; with the default scale of 0, 7.5 becomes "8".
         */
        fun value(number: BigDecimal?): T {
            return value(number, mScale, mUseGroupSeparator)
        }

        override fun build(): NumericField {
            return NumericField(this)
        }
    }

    open class Builder(row: PrintRow) : Init<Builder>(row) {
        override fun self(): Builder {
            return this
        }
    }
}
