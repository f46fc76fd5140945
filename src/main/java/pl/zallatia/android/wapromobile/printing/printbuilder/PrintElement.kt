/*
 * Holds one printable item of a row, such as text, raw printer bytes or a bitmap, together with
 * its position, width, font and alignment settings. Elements are made through the generic Init
 * builder. Its constructor first copies font options, density, alignment and the first-page flag
 * from the owning PrintRow. Chained setters then override those values, and build() copies the
 * builder's content, layout and flag fields into a new PrintElement. After building, font options,
 * density, alignment and wrapping stay writable, while most layout values are read-only.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

import android.graphics.Bitmap

open class PrintElement(init: Init<*>) {
    /**
     * Text to print; the builder's raw() sets it to null so the element carries bytes instead of
     * text.
     */
    protected var mValue: String? = null
    protected var mXPosChar = 0
    protected var mWidthChar = 0
    protected var mHeightChar = 0
    protected var mWidthPercent = 0
    /**
     * Bit set made from the font constants in the companion object, for example BOLD or UNDERLINE
     * gives 5.
     */
    protected var mFontOptions = 0
    protected var mFontDensity = 0
    protected var mAlignText = 0
    protected var mWrapText = false
    protected var mSeparator: String? = null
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
    var isWrapped: Boolean
        get() {
            return mWrapText
        }
        set(wrapText) {
            mWrapText = wrapText
        }
    val separator: String?
        get() {
            return mSeparator
        }

    protected var mPrintOnlyOnFirstPage: Boolean = false
    val isPrintOnlyOnFirstPage: Boolean
        get() {
            return mPrintOnlyOnFirstPage
        }


    val value: String?
        get() {
            return mValue
        }

    val xPosChar: Int
        get() {
            return mXPosChar
        }

    val widthChar: Int
        get() {
            return mWidthChar
        }

    val heightChar: Int
        get() {
            return mHeightChar
        }

    val widthPercent: Int
        get() {
            return mWidthPercent
        }

    val fontOptions: Int
        get() {
            return mFontOptions
        }

    /**
     * True only when a separator is set and has at least one character; a null or empty separator
     * gives false.
     */
    fun hasSeparator(): Boolean {
        return this.separator?.isNotEmpty() ?: false
    }

    /**
     * Sets the given bits and leaves the others alone: adding BOLD (1) to ITALIC (2) gives 3, and
     * adding a bit that is already set changes nothing.
     */
    fun addFontOption(fontOption: Int) {
        mFontOptions = mFontOptions or fontOption
    }

    /**
     * Clears only the given bits: removing BOLD (1) from 5 (BOLD plus UNDERLINE) leaves 4;
     * removing NORMAL (0) changes nothing.
     */
    fun removeFontOption(fontOption: Int) {
        mFontOptions = mFontOptions and (fontOption.inv())
    }

    protected var mElementType: Int = 0

    val elementType: Int
        get() {
            return mElementType
        }

    protected var mColSpan: Int = 0

    val colSpan: Int
        get() {
            return mColSpan
        }

    /**
     * Public field, so code holding the element can replace the bitmap after build() without going
     * through the builder.
     */
    @JvmField
    var mBitmap: Bitmap? = null

    val bitmap: Bitmap?
        get() {
            return mBitmap
        }

    @JvmField
    var mSetBorders: Boolean = false

    val isSetBorders: Boolean
        get() {
            return mSetBorders
        }

    @JvmField
    var mHorizontalAlignment: Int = 0

    val horizontalAlignment: Int
        get() {
            return mHorizontalAlignment
        }

    @JvmField
    var mIsOnline: Boolean = false
    val isOnline: Boolean
        get() {
            return mIsOnline
        }

    @JvmField
    protected var mRawBytes: ByteArray? = null

    val rawBytes: ByteArray?
        get() {
            return mRawBytes
        }

    @JvmField
    protected var mIsInlineRaw: Boolean = false

    val isInlineRaw: Boolean
        get() {
            return mIsInlineRaw
        }

    /**
     * Takes the builder state once; later builder calls do not reach this element, though the
     * bitmap and byte array are the same objects the builder holds.
     */
    init {
        this.mValue = init.mValue
        this.mXPosChar = init.mXPosChar
        this.mWidthChar = init.mWidthChar
        this.mHeightChar = init.mHeightChar
        this.mWidthPercent = init.mWidthPercent
        this.mFontOptions = init.mFontOptions
        this.fontDensity = init.mFontDensity
        this.alignText = init.mAlignText
        this.isWrapped = init.mWrapText
        this.mSeparator = init.mSeparator
        this.mPrintOnlyOnFirstPage = init.mPrintOnlyOnFirstPage
        this.mElementType = init.mElementType
        this.mColSpan = init.mColSpan
        this.mBitmap = init.mBitmap
        this.mSetBorders = init.mSetBorders
        this.mHorizontalAlignment = init.mHorizontalAlignment
        this.mIsOnline = init.mIsOnline
        this.mRawBytes = init.mRawBytes
        this.mIsInlineRaw = init.mIsInlineRaw
    }

    /**
     * Self-typed builder: T is the concrete builder, so each chained setter returns that subclass
     * through self() and subclass-only methods stay callable after inherited ones.
     */
    abstract class Init<T : Init<T>>(row: PrintRow?) {
        @JvmField var mValue: String? = null
        @JvmField var mXPosChar = 0
        @JvmField var mWidthChar = 0
        @JvmField var mHeightChar = 0
        @JvmField var mWidthPercent = 0
        @JvmField var mFontOptions = 0
        /**
         * Used only when no row is given; a row passed to the constructor replaces it with the
         * row's density.
         */
        @JvmField var mFontDensity: Int = 2
        @JvmField var mAlignText: Int = 0
        @JvmField var mWrapText = false
        @JvmField var mSeparator: String? = null
        @JvmField var mPrintOnlyOnFirstPage = false
        @JvmField var mElementType = 0
        @JvmField var mColSpan = 0
        @JvmField var mColorRed = 0
        @JvmField var mColorGreen = 0
        @JvmField var mColorBlue = 0
        @JvmField var mBitmap: Bitmap? = null
        @JvmField var mSetBorders: Boolean = false
        @JvmField var mHorizontalAlignment: Int = 0
        @JvmField var mIsOnline: Boolean = false

        @JvmField var mRawBytes: ByteArray? = null
        @JvmField var mIsInlineRaw: Boolean = false

        /**
         * Row values are applied before any setter runs, so explicit calls such as fontOptions()
         * or alignText() override what came from the row; with a null row the defaults above stay.
         */
        init {
            if (row != null) {
                mFontOptions = row.fontOptions
                mFontDensity = row.fontDensity
                mAlignText = row.alignText
                mPrintOnlyOnFirstPage = row.isPrintOnlyOnFirstPage
            }
        }

        /**
         * Returns nothing, so unlike the other setters it cannot sit inside a call chain.
         */
        open fun printOnlyOnFirstPage(value : Boolean) {
            mPrintOnlyOnFirstPage = value
        }

        open fun value(value: String?): T {
            mValue = value
            return self()
        }

        /**
         * Clears the text so the element carries only bytes; calling value() afterwards sets text
         * again while the bytes stay.
         */
        open fun raw(value: ByteArray?): T {
            mRawBytes = value
            mValue = null
            return self()
        }

        open fun xPosChar(value: Int): T {
            mXPosChar = value
            return self()
        }

        open fun widthChar(value: Int): T {
            mWidthChar = value
            return self()
        }

        open fun heightChar(value: Int): T {
            mHeightChar = value
            return self()
        }

        open fun widthPercent(value: Int): T {
            mWidthPercent = value
            return self()
        }

        /**
         * Replaces the inherited bit set as a whole, whereas addFontOption and removeFontOption
         * change only the given bits.
         */
        open fun fontOptions(value: Int): T {
            mFontOptions = value
            return self()
        }

        open fun fontDensity(value: Int): T {
            mFontDensity = value
            return self()
        }

        open fun alignText(value: Int): T {
            mAlignText = value
            return self()
        }

        open fun separator(value: String?): T {
            mSeparator = value
            return self()
        }

        open fun addFontOption(value: Int): T {
            mFontOptions = mFontOptions or value
            return self()
        }

        open fun removeFontOption(value: Int): T {
            mFontOptions = mFontOptions and (value.inv())
            return self()
        }

        open fun elementType(value: Int): T {
            mElementType = value
            return self()
        }

        open fun colSpan(value: Int): T {
            mColSpan = value
            return self()
        }

        open fun color(r: Int, g: Int, b: Int): T {
            mColorRed = r
            mColorGreen = g
            mColorBlue = b
            return self()
        }

        open fun bitmap(value: Bitmap?): T {
            mBitmap = value
            return self()
        }

        open fun setBorders(value: Boolean): T {
            mSetBorders = value
            return self()
        }

        open fun setHorizontalAlignment(value: Int): T {
            mHorizontalAlignment = value
            return self()
        }

        open fun setIsOnline(value: Boolean): T {
            mIsOnline = value
            return self()
        }

        open fun build(): PrintElement {
            return PrintElement(this)
        }

        protected abstract fun self(): T
    }

    /**
     * Concrete builder for plain elements, where self() is the builder itself.
     */
    open class Builder(row: PrintRow?) : Init<Builder>(row) {
        override fun self(): Builder {
            return this
        }
    }

    companion object {
        //font size
        const val CPI10: Int = 0
        const val CPI12: Int = 1
        const val CPI17: Int = 2
        const val CPI20: Int = 3

        //font bold
        const val NORMAL: Int = 0
        /**
         * BOLD, ITALIC, UNDERLINE, DOUBLE_WIDE and DOUBLE_HEIGHT are single bits that combine with
         * or; NORMAL (0) sets none of them.
         */
        const val BOLD: Int = 1

        //font italic
        const val ITALIC: Int = 2

        //font under line
        const val UNDERLINE: Int = 4

        //font double height
        const val DOUBLE_HEIGHT: Int = 16

        //font double width
        const val DOUBLE_WIDE: Int = 8

        //align
        const val ALIGN_LEFT: Int = 0
        const val ALIGN_CENTER: Int = 2
        const val ALIGN_RIGHT: Int = 4

        //element type
        const val TYPE_NORMAL: Int = 0
        const val TYPE_COLUMN_HEADER: Int = 1
        const val TYPE_CELL: Int = 2
        const val TYPE_CELL_COLOR: Int = 3
        const val TYPE_CELL_CHECKED: Int = 4
        const val TYPE_COLUMN_SUMMARY: Int = 5
    }
}
