/*
 * Describes a horizontal rule element whose value is one of the line characters in the companion
 * object.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

class HorizontalLine(init: Init<*>) : PrintElement(init) {
    companion object {
        @JvmField val SINGLE_BOTTOM = "_"
        @JvmField val SINGLE_MIDDLE = "-"
        @JvmField val DOUBLE_MIDDLE = "="
    }

    abstract class Init<T : Init<T>>(row: PrintRow) : PrintElement.Init<T>(row) {
        init {
            // Defaults applied when the builder is created: width -1 and the underscore pattern.
            mWidthChar = -1
            mValue = SINGLE_BOTTOM
        }


        override fun build(): HorizontalLine {
            return HorizontalLine(this)
        }
    }

    open class Builder(row: PrintRow) : Init<Builder>(row) {

        override fun self(): Builder {
            return this
        }
    }
}
