/*
 * Base for exporters that turn a PrintBase into a list of text lines mixed with printer control
 * strings. It holds the current formatting state, so setFontDensity and setFontOptions return a
 * control string only when that state changes. Subclasses supply the concrete sequences, the
 * newline and form-feed strings, and the export and saving logic. mLines collects the output and
 * reset empties it.
 */
package pl.zallatia.android.wapromobile.printing.export

import android.content.Context
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase

abstract class BaseExporter(print: PrintBase, context: Context) {

    protected var mPrint: PrintBase = print
    protected var mLines: MutableList<String> = arrayListOf()

    /**
     * Paging counters and page geometry in characters for subclasses; setFontDensity rewrites
     * mPageWidthChar.
     */
    protected var mCurrentPageNumber: Int = 1
    protected var mCurrentRowNumber = 0
    protected var mCurrentXPos = 0
    protected var mPageWidthChar = 0
    protected var mPageHeightChar = 0
    protected var mPageFooterHeightChar = 0
    /**
     * Bit mask of active options, with the bits listed in setFontOptions; 0 means all are off.
     */
    protected var mFontOptions: Int = 0
    protected val mContext: Context
    /**
     * -1 matches no density, so the first setFontDensity call always emits a font command.
     */
    protected var mFontDensity: Int = -1
    protected var mBreakPages: Boolean = false

    init {
        mContext = context
    }

    abstract fun saveToFile(fileName: String, codePage: Int)

    abstract fun export()

    protected open fun reset() {
        mLines.clear()
    }

    abstract val lines: List<String>

    protected abstract fun setFont10Cpi(): String

    protected abstract fun setFont12Cpi(): String

    protected abstract fun setFont17Cpi(): String

    protected abstract fun setFont20Cpi(): String

    protected abstract val newLine: String

    protected abstract val formFeed: String

    protected abstract fun setItalic(enable: Boolean): String

    protected abstract fun setUnderline(enable: Boolean): String

    protected abstract fun setDoubleWide(enable: Boolean): String

    protected abstract fun setDoubleHeight(enable: Boolean): String

    protected abstract fun setBold(enable: Boolean): String

    protected open fun setFontDensity(fontDensity: Int): String {
        var str = ""

        // Passing the same density again returns an empty string. Width is 8 times the cpi: 0
        // gives 80, 1 gives 96, 2 gives 136 and 3 gives 160. Any other value falls back to 10 cpi
        // and 80 columns but is stored as given.
        if (mFontDensity != fontDensity)
            when (fontDensity) {
                0 -> {
                    mFontDensity = fontDensity;

                    str = setFont10Cpi()
                    mPageWidthChar = (8.0 * 10.0).toInt()
                }
                1 -> {
                    mFontDensity = fontDensity;

                    mPageWidthChar = (8.0 * 12.0).toInt()
                    str = setFont12Cpi()
                }
                2 -> {
                    mFontDensity = fontDensity;

                    mPageWidthChar = (8.0 * 17.0).toInt()
                    str = setFont17Cpi()
                }
                3 -> {
                    mFontDensity = fontDensity;

                    mPageWidthChar = (8.0 * 20.0).toInt()
                    str = setFont20Cpi()
                }
                else -> {
                    mFontDensity = fontDensity;

                    str = setFont10Cpi()
                    mPageWidthChar = (8.0 * 10.0).toInt()
                }
            }

        return str;
    }

    protected open fun setFontOptions(fontOptions: Int): String {
        // The xor of old and new bits emits a command only for options that change, always in the
        // order bold, italic, underline, wide, height. Old 1 and new 6 give bold off, italic on,
        // underline on.
        var str = ""

        // bit 1 = pogrubienie
        if (isFontOptionEnable(mFontOptions, 1) xor
                isFontOptionEnable(fontOptions, 1))
            str = str + setBold(isFontOptionEnable(fontOptions, 1))

        // bit 2 = kursywa
        if (isFontOptionEnable(mFontOptions, 2) xor
                isFontOptionEnable(fontOptions, 2))
            str = str + setItalic(isFontOptionEnable(fontOptions, 2))

        // bit 4 = podkreślenie
        if (isFontOptionEnable(mFontOptions, 4) xor
                isFontOptionEnable(fontOptions, 4))
            str += setUnderline(isFontOptionEnable(fontOptions, 4))

        // bit 8 = podwójna szerokość
        if (isFontOptionEnable(mFontOptions, 8) xor
                isFontOptionEnable(fontOptions, 8))
            str += setDoubleWide(isFontOptionEnable(fontOptions, 8))

        // bit 16 = podwójna wysokość
        if (isFontOptionEnable(mFontOptions, 16) xor
                isFontOptionEnable(fontOptions, 16))
            str += setDoubleHeight(isFontOptionEnable(fontOptions, 16))

        // Stored only after the comparisons, since each of them reads the previous mask.
        mFontOptions = fontOptions

        return str
    }

    protected fun isFontOptionEnable(fontOptions: Int, option: Int): Boolean {
        // Infix and binds tighter than ==, so this tests (fontOptions and option) == option, which
        // is true only when every bit of option is set.
        return fontOptions and option == option
    }

    protected fun setFontOptionEnable(option: Int, enable: Boolean) {
        // Edits the stored mask without emitting anything, so the next setFontOptions compares
        // against the edited mask and may skip or add commands.
        mFontOptions = if (enable)
            mFontOptions or option
        else
            mFontOptions and option.inv()
    }

    companion object {
        /**
         * ExtechExporter and MefaImprimantaExporter append FILE_EXTENSION_TXT to the name in
         * saveToFile.
         */
        const val FILE_EXTENSION_PDF = ".pdf"
        const val FILE_EXTENSION_PCL = ".pcl"
        const val FILE_EXTENSION_TXT = ".txt"

        protected const val SPACE_CHARACTER = ' '
    }
}
