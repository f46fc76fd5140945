/*
 * Groups the elements printed on one line of a section. At construction it takes font options,
 * density and alignment from the section, and the element builder in turn copies them from the
 * row. Each of these copies is made once, at creation, so later changes to a row reach only
 * elements built afterwards.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

open class PrintRow(section: PrintSection) {
    /**
     * Width and height start at 0; they are not taken from the section.
     */
    protected var mHeightChar: Int = 0
    protected var mWidthChar: Int = 0
    protected var mFontOptions: Int = 0
    protected var mFontDensity: Int = 0
    protected var mAlignText: Int = 0
    /**
     * Elements in the order they were added; printElements returns this same list, so later add()
     * or clear() calls show through it.
     */
    protected var mPrintObjects: MutableList<PrintElement>
    protected var mPrintOnlyOnFirstPage: Boolean
    protected var mExtraRow: Boolean

    var isPrintOnlyOnFirstPage: Boolean
        get() {
            return mPrintOnlyOnFirstPage
        }
        set(printOnlyOnFirstPage) {
            mPrintOnlyOnFirstPage = printOnlyOnFirstPage
        }
    var isExtraRow: Boolean
        get() {
            return mExtraRow
        }
        set(extraRow) {
            mExtraRow = extraRow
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
    var fontOptions: Int
        get() {
            return mFontOptions
        }
        set(fontOptions) {
            mFontOptions = fontOptions
        }
    var fontDensity: Int
        get() {
            return mFontDensity
        }
        set(fontDensity) {
            mFontDensity = fontDensity
        }
    var alignText: Int
        get() {
            return mAlignText
        }
        set(aLignText) {
            mAlignText = aLignText
        }

    init {
        fontOptions = section.fontOptions
        fontDensity = section.fontDensity
        alignText = section.alignText
        mPrintObjects = ArrayList()
        mPrintOnlyOnFirstPage = false
        mExtraRow = false
    }

    fun addFontOption(fontOption: Int) {
        fontOptions = fontOptions or fontOption
    }

    /**
     * Clears only the given bits, for example removing UNDERLINE (4) from 5 leaves 1.
     */
    fun removeFontOption(fontOption: Int) {
        fontOptions = fontOptions and fontOption.inv()
    }


    @Throws(Exception::class)
    open fun add(`object`: PrintElement) {
        mPrintObjects.add(`object`)
    }

    val printElements: List<PrintElement>
        get() = mPrintObjects

    open fun clear() {
        mPrintObjects.clear()
    }
}
