package pl.zallatia.android.wapromobile.printing.printbuilder

/**
 * Rows are kept in the order createRow is called. Column, header and summary settings come from
 * the builder and only the row list changes later.
 */
class PrintTable(init: Init<*>) : PrintElement(init) {
    var mColumsWidths: FloatArray = FloatArray(0)

    val columsWidths: FloatArray
        get() = mColumsWidths

    var headerRows = 0

    var headerRowsTxt = 0

    var summaryRows = 0

    var isKeepTogether: Boolean

    /**
     * Only the builder sets this. It cannot change after construction.
     */
    var isSkipFirstHeader: Boolean
        private set

    protected var mPrintRows: MutableList<PrintRow> = ArrayList()
    var columnsCount = 0
        private set

    /**
     * The new row takes the table's font options, density and alignment as they are at this
     * moment, then joins the row list.
     */
    fun createRow(section: PrintSection): PrintRow {
        val printRow = PrintRow(section)
        printRow.fontOptions = fontOptions
        printRow.fontDensity = fontDensity
        printRow.alignText = alignText

        mPrintRows.add(printRow)
        return printRow
    }

    val rows: List<PrintRow>
        get() = mPrintRows

    /**
     * Removes only the rows. Column count, widths and header and summary counts stay, so the table
     * can be filled again.
     */
    fun clear() {
        mPrintRows.clear()
    }

    /**
     * The self type T lets chained setters return the concrete builder, so calls from this class
     * and from PrintElement.Init can be mixed in one chain.
     */
    abstract class Init<T : Init<T>>(row: PrintRow) : PrintElement.Init<T>(row) {
        internal var mColumnsCount = 0

        /**
         * Szerokość każdej kolumny podana jako ułamek liczby pól w bloku
         */
        var mColumsWidths: FloatArray? = null
        internal var mHeaderRows = 0
        internal var mHeaderRowsTxt = 0
        internal var mSummaryRows = 0

        internal var mKeepTogether = false
        internal var mSkipFirstHeader = false

        /**
         * @param columnsCount liczba kolumn
         * @return dany obiekt inicjalizujący
         */
        fun columnsCount(columnsCount: Int): T {
            mColumnsCount = columnsCount
            return self()
        }

        /**
         * Szerokość każdej kolumny podana jako ułamek liczby pól w bloku
         * @return dany obiekt inicjalizujący
         */
        fun columsWidths(columsWidths: FloatArray?): T {
            mColumsWidths = columsWidths
            return self()
        }

        /**
         * Liczba wierszy nagłówka
         * @return dany obiekt inicjalizujący
         */
        fun headerRows(headerRows: Int): T {
            mHeaderRows = headerRows
            return self()
        }

        /**
         * Liczba wierszy nagłówka, które zawierają tekst
         *
         * @return dany obiekt inicjalizujący
         */
        fun headerRowsTxt(headerRowsTxt: Int): T {
            mHeaderRowsTxt = headerRowsTxt
            return self()
        }


        /**
         * Liczba wierszy podsumowania
         * @return dany obiekt inicjalizujący
         */
        fun summaryRows(summaryRows: Int): T {
            mSummaryRows = summaryRows
            return self()
        }

        /**
         * czy nie wysylac pierwszego naglowka tabeli w przypadku drukowania samego bloku
         * @return dany obiekt inicjalizujący
         */
        fun skipFirstHeader(skipFirstHeader: Boolean): T {
            mSkipFirstHeader = skipFirstHeader
            return self()
        }

        fun keepTogether(keepTogether: Boolean): T {
            mKeepTogether = keepTogether
            return self()
        }

        /**
         * Metoda tworząca obiekt wynikowy z danego obiektu inicjalizującego
         * @return dana klasa wynikowa
         */
        override fun build(): PrintTable {
            return PrintTable(this)
        }
    }

    open class Builder(row: PrintRow) : Init<Builder>(row) {
        override fun self(): Builder {
            return this
        }
    }

    /**
     * Copies the builder's values once. The widths array is the same instance the builder holds,
     * so changing its elements later also changes this table.
     */
    init {
        columnsCount = init.mColumnsCount
        // A null width array becomes a single zero, so columsWidths is never null. Its length need
        // not match columnsCount.
        mColumsWidths = init.mColumsWidths ?: floatArrayOf(0f)
        headerRows = init.mHeaderRows
        headerRowsTxt = init.mHeaderRowsTxt
        summaryRows = init.mSummaryRows

        isKeepTogether = init.mKeepTogether
        isSkipFirstHeader = init.mSkipFirstHeader
    }
}
