/*
 * Print element for a vertical separator: its initializer presets a one-character width and the
 * pipe value, then build wraps the initializer into a VerticalLine.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

class VerticalLine(init: Init<*>) : PrintElement(init) {
    abstract class Init<T : Init<T>>(row: PrintRow) : PrintElement.Init<T>(row) {
        /**
         * Metoda tworząca obiekt wynikowy z danego obiektu inicjalizującego
         * @return dana klasa wynikowa
         */
        override fun build(): VerticalLine {
            return VerticalLine(this)
        }

        /**
         * Runs when the builder is created, so these are defaults that later chained setters can
         * still override.
         */
        init {
            mWidthChar = 1
            mValue = SINGLE
        }
    }

    open class Builder(row: PrintRow) : Init<Builder>(row) {
        override fun self(): Builder {
            return this
        }
    }

    companion object {
        const val SPACE: String = " "
        const val SINGLE: String = "|"
    }
}
