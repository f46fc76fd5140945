package pl.zallatia.android.wapromobile.printing.printbuilder

open class PrintSection @JvmOverloads constructor(printBase: PrintBase, sectionType: Int = PrintSection.Companion.UNKNOWN) {
    protected var mHeightChar: Int = 0
    protected var mWidthChar: Int = 0
    /**
     * The constructor's init block overwrites this start value with the sectionType argument.
     */
    protected var mType: Int = PrintSection.Companion.UNKNOWN
    protected var mFontOptions: Int = 0
    protected var mFontDensity: Int
    protected var mAlignText: Int = 0
    protected var mPrintOnlyOnFirstPage: Boolean
    protected var mKeepTogether: Boolean = false
    protected var mPrintHeaderOnNewPage: Boolean
    protected var mPrintRows: MutableList<PrintRow>

    init {
        mType = sectionType
        mFontOptions = printBase.fontOptions
        mFontDensity = printBase.fontDensity
        // Alignment is not inherited from printBase, so each new section starts left-aligned.
        mAlignText = PrintElement.Companion.ALIGN_LEFT
        mPrintRows = ArrayList<PrintRow>()
        mPrintOnlyOnFirstPage = false
        mKeepTogether = false
        mPrintHeaderOnNewPage = false
    }

    fun addFontOption(fontOption: Int) {
        fontOptions = fontOptions or fontOption
    }

    fun removeFontOption(fontOption: Int) {
        fontOptions = fontOptions and fontOption.inv()
    }

    var fontDensity: Int
        get() {
            return mFontDensity
        }
        set(fontDensity) {
            mFontDensity = fontDensity
        }
    var fontOptions: Int
        get() {
            return mFontOptions
        }
        set(fontOptions) {
            mFontOptions = fontOptions
        }
    var alignText: Int
        get() {
            return mAlignText
        }
        set(aLignText) {
            mAlignText = aLignText
        }
    var isPrintOnlyOnFirstPage: Boolean
        get() {
            return mPrintOnlyOnFirstPage
        }
        set(printOnlyOnFirstPage) {
            mPrintOnlyOnFirstPage = printOnlyOnFirstPage
        }
    var isPrintHeaderOnNewPage: Boolean
        get() {
            return mPrintHeaderOnNewPage
        }
        set(printHeaderOnNewPage) {
            mPrintHeaderOnNewPage = printHeaderOnNewPage
        }
    var isKeepTogether: Boolean
        get() {
            return mKeepTogether
        }
        set(keepTogether) {
            mKeepTogether = keepTogether
        }
    var type: Int
        get() {
            return mType
        }
        set(type) {
            mType = type
        }

    var widthChar: Int
        get() {
            return mWidthChar
        }
        set(widthChar) {
            mWidthChar = widthChar
        }

    var heightChar: Int
        get() {
            return mHeightChar
        }
        set(heightChar) {
            mHeightChar = heightChar
        }

    fun addRow(row: PrintRow) {
        mPrintRows.add(row)
    }

    /**
     * Appends in list order without checking for duplicates, so a row passed twice is kept twice.
     */
    fun addRows(rows: List<PrintRow>) {
        for (row in rows) {
            mPrintRows.add(row)
        }
    }

    /**
     * Empties each row's element list before dropping the rows, so rows still referenced elsewhere
     * end up empty too.
     */
    fun clear() {
        for (row in mPrintRows) {
            row.clear()
        }

        mPrintRows.clear()
    }

    val rows: List<PrintRow>
        get() {
            return mPrintRows
        }

    /**
     * Adds an EmptyRow with the given density and first-page flag; the shorter overloads fill in
     * the section's density and false.
     */
    fun createEmptyRow(fontDensity: Int, printOnlyOnFirstPage: Boolean) {
        val newRow: PrintRow = EmptyRow(this)
        newRow.fontDensity = fontDensity
        newRow.isPrintOnlyOnFirstPage = printOnlyOnFirstPage
        addRow(newRow)
    }

    fun createEmptyRow(printOnlyOnFirstPage: Boolean) {
        createEmptyRow(mFontDensity, printOnlyOnFirstPage)
    }

    fun createEmptyRow(fontDensity: Int) {
        createEmptyRow(fontDensity, false)
    }

    fun createEmptyRow() {
        createEmptyRow(mFontDensity, false)
    }

    /**
     * Registers the row before returning it, so the caller fills it in place; with section
     * fontOptions 1, for example, the row starts with fontOptions 1.
     */
    fun createRow(): PrintRow {
        val row: PrintRow = PrintRow(this)
        addRow(row)
        return row
    }

    companion object {
        const val UNKNOWN: Int = 0
        const val PAGE_HEADER: Int = 1
        const val PAGE_FOOTER: Int = 2
        const val PRINT_HEADER: Int = 3
        const val PRINT_BODY: Int = 4
        const val PRINT_SUMMARY: Int = 5
        const val TABLE: Int = 6
    }
}
