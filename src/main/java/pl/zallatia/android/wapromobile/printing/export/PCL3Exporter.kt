/*
 * Produces a PCL print job as a list of strings. reset() writes a PJL/PCL header built from the
 * code page, duplex setting and font density. addSection and addLine then append text lines while
 * tracking the vertical position, and export() finishes with a PJL end-of-job trailer. Font
 * setters return escape sequences and also raise the current line's height, which addLine uses to
 * pad taller lines and to decide page breaks against mMaxPrintYPos, keeping room for the
 * page-number line. getBytes and saveToFile convert the stored strings into the requested code
 * page and write them to a .pcl file.
 */
package pl.zallatia.android.wapromobile.printing.export

import android.content.Context
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection
import pl.zallatia.android.wapromobile.utils.Conversion
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer

class PCL3Exporter(print: PrintBase, contex: Context): TextFileExporter(print, contex), PCLExporter {
    /**
     * Selects the PCL symbol set written by reset(): 1 to 4 pick fixed sets, and anything else,
     * including the default 0, picks UTF-8. It is read only in reset(), so it must be set before
     * reset() runs, as must the duplex flag.
     */
    private var mCodePage = 0
    /**
     * Height of the most recently selected pitch, in the same units as the print position;
     * resetLineHeight copies it into the line height for the next line.
     */
    private var mCurrentLpiHeight = 0f
    private var mDuplexOn = false
    /**
     * Vertical limit for page breaks; it stays 0 until reset() sets it to 3180.
     */
    private var mMaxPrintYPos = 0f
    /**
     * Substituted for the # of the resolution command in reset().
     */
    private var mDpi = 300
    /**
     * Vertical room reserved at the bottom of each page for the page-number line; reset() sets it
     * to 50 for font density 0 and 38 otherwise.
     */
    private var mPageNumberHeight = 38f

    /**
     * Pages are 136 characters wide and 85 lines tall, with page breaking on by default.
     */
    init {
        mPageWidthChar = 136
        mPageHeightChar = 85
        mBreakPages = true
    }

    override fun setCodePage(codePage: Int) {
        mCodePage = codePage
    }

    override fun setDuplex(duplexOn: Boolean) {
        mDuplexOn = duplexOn
    }

    override fun export() {
        super.export()
        // The PJL EOJ trailer must come after all page content, so it is the last entry.
        endExport()
    }

    override fun saveToFile(fileName: String, encoding: Int) {
        Configuration.getDictionaryForPrintToTextFile()

        // FileOutputStream truncates an existing file of the same name. Entries are written back
        // to back with no separator, so every line break must already be inside the strings.
        val r = File("$fileName.pcl")
        val outStream = FileOutputStream(r)

        val out = outStream.channel
        for (a in getBytes(encoding)) {
            val buff = ByteBuffer.wrap(a)
            out.write(buff)
        }
        out.close()
        outStream.close()
    }

    override val lines: List<String>
        get() = mLines

    /**
     * Returns one byte array per stored entry, in order. The symbol set announced to the printer
     * comes from mCodePage in reset(), so the codePage passed here must describe the same encoding
     * for the text to print correctly.
     */
    override fun getBytes(codePage: Int): List<ByteArray> {
        val result = ArrayList<ByteArray>()

        for (s in mLines) {
            val a: ByteArray = Conversion.convertToCodePage(s, codePage)
            result.add(a)
        }
        return result
    }

    /**
     * Clears all output and starts a new job. The header entry switches the printer to PCL through
     * PJL, then resets it and sets resolution, A4 paper, symbol set, duplex, margin, 8 LPI
     * spacing, typeface and the starting font density. mPrint must already be set, since it is
     * dereferenced with !!.
     */
    override fun reset() {
        mLines.clear()
        var start_file:String = PJL_COMMAND_START;
        start_file += PJL_COMMAND_JOB;
        start_file += PJL_COMMAND_END;
        start_file += PJL_COMMAND_SELECT_PCL;
        start_file += PJL_COMMAND_END;
        start_file += PCL_RESET;
        start_file += PCL_SET_DPI.replace("#", mDpi.toString())
        start_file += PCL_PAGE_SIZE_A4;

        start_file += when (mCodePage) {
            1 -> PCL_CODE_PAGE_MAZOVIA
            2 -> PCL_CODE_PAGE_LATIN_2
            3 -> PCL_CODE_PAGE_WINDOWS
            4 -> PCL_CODE_PAGE_852
            else -> PCL_CODE_PAGE_UTF8
        }

        start_file += if (mDuplexOn) PCL_DUPLEX_LONG_SIDE else PCL_SIMPLEX;
        start_file += PCL_LEFT_MARGIN;
        start_file += PCL_LINE_SPACING_8_LPI;
        start_file += PCL_FONT_TYPEFACE_LINEPRINTER;
        start_file += setFontDensity(mPrint!!.fontDensity);
        mLines.add(start_file)

        // Position and line heights start from the top of the page; every page-break check
        // compares mCurrentPrintYPos plus the reserved footer height against this limit.
        mMaxPrintYPos = 3180f
        mCurrentPrintYPos = 0f
        mCurrentLineHeight = 0f
        mCurrentSectionHeight = 0f
        mCurrentLpiHeight = LPI_8_HEIGHT

        // Density 0 uses the 10 cpi height of 50 and any other density uses 38, matching the
        // height resetLineHeight gives an unenhanced line.
        mPageNumberHeight = when (mPrint!!.fontDensity) {
            0 -> LPI_6_HEIGHT
            1, 2, 3 -> LPI_8_HEIGHT
            else -> LPI_8_HEIGHT
        }
    }

    /**
     * Closes the job with the universal exit sequence, the PJL end-of-job command and a second
     * universal exit, all as one final entry.
     */
    private fun endExport() {
        var end_file:String = PJL_COMMAND_START;
        end_file += PJL_COMMAND_EOF;
        end_file += PJL_COMMAND_END;
        end_file += PJL_COMMAND_START; // <ESC>%-12345X@PJL EOJ<CR><LF><ESC>%-12345X

        mLines.add(end_file)
    }

    /**
     * Moves the cursor to the fixed vertical position mMaxPrintYPos minus mPageNumberHeight, for
     * example 3180 - 38 = 3142, and resets the font to plain 17 cpi so the footer starts from a
     * known state. The line is added with breaking off, so it cannot itself start a new page.
     */
    override fun goToEndOfPage() {
        val emptyHeight = (mMaxPrintYPos - mPageNumberHeight).toInt()
        if (emptyHeight > 0) {
            val line: String = PCL_MOVE_Y.replace("#", emptyHeight.toString()) + setFont17Cpi() + setBold(false) + setUnderline(false) + setItalic(false)
            val sectionLine = SectionLine(line, emptyHeight.toFloat())
            addLine(sectionLine, false, false)
        }
    }

    /**
     * Builds the footer in the print's font density with plain style. PRINTED_TEXT, 35 characters
     * long, fills a field of its own length, and "Strona N" is aligned in the remaining 136 - 35 =
     * 101 characters. It uses the reserved mPageNumberHeight and is added with breaking off.
     */
    override fun addPageNumber() {
        var pageNumber: String = setFontDensity(mPrint!!.fontDensity)
        pageNumber += setDoubleWide(false)
        pageNumber += setBold(false)
        pageNumber += setUnderline(false)
        pageNumber += setItalic(false)
        val pageNumberText = ("Strona " + mCurrentPageNumber)
        pageNumber += align(PRINTED_TEXT, 0, PRINTED_TEXT.length, PRINTED_TEXT.length)
        pageNumber += align(pageNumberText, 4, pageNumberText.length, mPageWidthChar - PRINTED_TEXT.length)

        val sectionLine = SectionLine(pageNumber, mPageNumberHeight)
        sectionLine.setFontDensity(mPrint!!.fontDensity)
        addLine(sectionLine, false, false)
    }

    override fun exportSection(section: PrintSection, breakPages: Boolean) {
        super.exportSection(section, breakPages)
    }

    /**
     * With keepTogether, the whole section's height is tested first, so the section moves to a new
     * page as a unit. Each line is then tested again on its own, so a section taller than a page
     * still breaks inside.
     */
    override fun addSection(sectionLines: List<SectionLine>, sectionHeight: Float, keepTogether: Boolean, printHeaderOnNewPage: Boolean, breakPages: Boolean) {
        if (breakPages && keepTogether && (mCurrentPrintYPos + sectionHeight + mPageNumberHeight >= mMaxPrintYPos)) {
            addNewPage(printHeaderOnNewPage)
        }

        for (sectionLine in sectionLines) {
            addLine(sectionLine, breakPages, printHeaderOnNewPage)
        }
    }

    /**
     * A break happens when the line plus the reserved footer would reach the limit. At position
     * 3100, a 38-high line gives 3100 + 38 + 38 = 3176 and stays on the page; at 3110 it gives
     * 3186, so a new page starts first.
     */
    override fun addLine(sectionLine: SectionLine, breakPages: Boolean, printHeaderOnNewPage: Boolean) {
        if (breakPages && (mCurrentPrintYPos + sectionLine.height + mPageNumberHeight >= mMaxPrintYPos)) {
            addNewPage(printHeaderOnNewPage)
        }

        // Text lines (before a raw block or bitmap) keep their text; raw lines print as an empty line.
        var line: String = sectionLine.text ?: sectionLine.content as? String ?: ""
        if (sectionLine.height == LPI_6_HEIGHT)
            // A taller line is padded by extra CRLFs at finer pitches before 8 LPI is restored.
            // For example, at 300 dpi one 24 LPI step is 12.5 dots and the line's own 8 LPI step
            // is 37.5, which together make 50, the value of LPI_6_HEIGHT.
            mLines.add(PCL_LINE_SPACING_24_LPI + CRLF + PCL_LINE_SPACING_8_LPI)
        else if (sectionLine.height == LPI_4_HEIGHT)
            // Adds one extra 8 LPI step, so together with the line's own step the advance is about
            // 75, recorded as LPI_4_HEIGHT.
            mLines.add(PCL_LINE_SPACING_8_LPI + CRLF + PCL_LINE_SPACING_8_LPI)
        else if (sectionLine.height == LPI_2_HEIGHT)
            // Extra steps at 6 and 24 LPI (50 + 12.5) plus the line's own 37.5 give 100, the value
            // of LPI_2_HEIGHT.
            mLines.add(PCL_LINE_SPACING_6_LPI + CRLF + PCL_LINE_SPACING_24_LPI + CRLF + PCL_LINE_SPACING_8_LPI)

        // When the smallest font density used on the line is 2 or 3, the line is prefixed with a
        // horizontal move to 180.
        if (sectionLine.lowerFontDensity == 2 || sectionLine.lowerFontDensity == 3)
            line = PCL_MOVE_X.replace("#", "180") + line

        line += newLine
        mCurrentRowNumber++
        val rowNumber = mCurrentRowNumber
        // The recorded height, not the padding emitted above, advances the position used for page
        // breaks.
        mCurrentPrintYPos += sectionLine.height

        mLines.add(line)
        resetLineHeight()
    }

    /**
     * Option bit 8 marks enhanced text, which gets the taller height: density 0 gives 100 or 50,
     * and densities 1 to 3 give 50 or 38. Other densities keep the last pitch height.
     * mLowerFontDensity returns to 3 so setFontDensity can track the smallest density used on the
     * next line.
     */
    override fun resetLineHeight() {
        val enhanced = isFontOptionEnable(mFontOptions, 8)
        when (mFontDensity) {
            0 -> mCurrentLpiHeight = if (enhanced) LPI_2_HEIGHT else LPI_6_HEIGHT
            1 -> mCurrentLpiHeight = if (enhanced) LPI_6_HEIGHT else LPI_8_HEIGHT
            2 -> mCurrentLpiHeight = if (enhanced) LPI_6_HEIGHT else LPI_8_HEIGHT
            3 -> mCurrentLpiHeight = if (enhanced) LPI_6_HEIGHT else LPI_8_HEIGHT
        }

        mCurrentLineHeight = mCurrentLpiHeight
        mLowerFontDensity = 3
    }

    override fun setFontDensity(fontDensity: Int): String {
        val result = super.setFontDensity(fontDensity)

        // Keeps the minimum, so a line that sets density 2 and then 1 ends with mLowerFontDensity
        // equal to 1.
        if (mLowerFontDensity > fontDensity) {
            mLowerFontDensity = fontDensity
        }

        return result
    }

    /**
     * Each pitch setter records its height and only ever raises the line height. A line mixing 12
     * cpi (38) and 10 cpi (50) is therefore 50 tall, whatever the order.
     */
    override fun setFont10Cpi(): String {
        mCurrentLpiHeight = LPI_6_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight) {
            mCurrentLineHeight = mCurrentLpiHeight
        }

        return CPI10
    }

    override fun setFont12Cpi(): String {
        mCurrentLpiHeight = LPI_8_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight) {
            mCurrentLineHeight = mCurrentLpiHeight
        }

        return CPI12
    }

    override fun setFont17Cpi(): String {
        mCurrentLpiHeight = LPI_8_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight) {
            mCurrentLineHeight = mCurrentLpiHeight
        }

        return CPI17
    }

    override fun setFont20Cpi(): String {
        mCurrentLpiHeight = LPI_8_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight) {
            mCurrentLineHeight = mCurrentLpiHeight
        }

        return CPI20
    }

    /**
     * Wide pitches are taller: 10 cpi wide gives 100, 12 cpi wide 76, and 17 or 20 cpi wide 50.
     */
    protected fun setFont10CpiWide(): String {
        mCurrentLpiHeight = LPI_2_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight) {
            mCurrentLineHeight = mCurrentLpiHeight
        }

        return CPI10_WIDE
    }

    protected fun setFont12CpiWide(): String {
        mCurrentLpiHeight = LPI_4_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight) {
            mCurrentLineHeight = mCurrentLpiHeight
        }

        return CPI12_WIDE
    }

    protected fun setFont17CpiWide(): String {
        mCurrentLpiHeight = LPI_6_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight) {
            mCurrentLineHeight = mCurrentLpiHeight
        }

        return CPI17_WIDE
    }

    protected fun setFont20CpiWide(): String {
        mCurrentLpiHeight = LPI_6_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight) {
            mCurrentLineHeight = mCurrentLpiHeight
        }

        return CPI20_WIDE
    }

    override fun setBold(enable: Boolean): String {
        if (enable) {
            return PCL_STROKE_WEIGHT_BOLD
        }

        return PCL_STROKE_WEIGHT_NORMAL
    }

    override fun setItalic(enable: Boolean): String {
        return if (enable) PCL_FONT_STYLE_ITALIC else PCL_FONT_STYLE_NORMAL
    }

    override fun setUnderline(enable: Boolean): String {
        if (enable) {
            return PCL_UNDERLINE_ON
        }

        return PCL_UNDERLINE_OFF
    }

    /**
     * Maps font density 0 to 3 onto 10, 12, 17 and 20 cpi, in normal or wide form; unknown
     * densities use 10 cpi. The chosen setter also updates the line height.
     */
    override fun setDoubleWide(enable: Boolean): String {
        return when(mFontDensity) {
            0 -> if (enable) setFont10CpiWide() else setFont10Cpi()
            1 -> if (enable) setFont12CpiWide() else setFont12Cpi()
            2 -> if (enable) setFont17CpiWide() else setFont17Cpi()
            3 -> if (enable) setFont20CpiWide() else setFont20Cpi()
            else -> if (enable) setFont10CpiWide() else setFont10Cpi()
        }
    }

    /**
     * Returns no command, so double height changes neither the output nor the line height.
     */
    override fun setDoubleHeight(enable: Boolean): String {
        return ""
    }

    protected override val newLine: String
        get() = CRLF

    /**
     * No form-feed character is emitted by this exporter.
     */
    protected override val formFeed: String get() {
        return ""
    }

    /**
     * Multiple copies are not supported, so setNumberOfCopies ignores its argument.
     */
    override fun canPrintMultipleCopies(): Boolean {
        return false
    }

    override fun setNumberOfCopies(numCopies: Int) {
    }

    companion object {
        /**
         * Line heights in print-position units. At 300 dpi, 8 LPI is 37.5 and 6 LPI is 50, while
         * 76 and 100 match the padding addLine emits for the taller lines.
         */
        private const val LPI_2_HEIGHT = 100f
        private const val LPI_4_HEIGHT = 76f
        private const val LPI_6_HEIGHT = 50f
        private const val LPI_8_HEIGHT = 38f

        private const val PJL_COMMAND_EOF = "@PJL EOJ"
        private const val PJL_COMMAND_JOB = "@PJL JOB NAME = \"My Print Job Name\""
        private const val PJL_COMMAND_SELECT_PCL = "@PJL ENTER LANGUAGE = PCL"
        private const val PRINTED_TEXT: String = "Wydrukowano z programu WAPRO Mobile"

        /**
         * Universal exit sequence that opens and closes the PJL sections of the job.
         */
        private const val PJL_COMMAND_START = "\u001B%-12345X"
        private const val PJL_COMMAND_END = "\r\n"
        private const val CRLF = "\r\n"
        private const val PCL_RESET = "\u001bE"
        private const val CPI10 = "\u001B(s10H\u001B(s16V"
        private const val CPI12 = "\u001B(s12H\u001B(s8V"
        private const val CPI17 = "\u001B(s17H\u001B(s8V"
        private const val CPI20 = "\u001B(s20.0H\u001B(s5V"
        private const val CPI10_WIDE = "\u001B(s5H\u001B(s22V"
        private const val CPI12_WIDE = "\u001B(s6H\u001B(s18V"
        private const val CPI17_WIDE = "\u001B(s8H\u001B(s16V"
        private const val CPI20_WIDE = "\u001B(s10.0H\u001B(s10V"
        private const val PCL_CODE_PAGE_UTF8 = "\u001B(18N"
        private const val PCL_CODE_PAGE_WINDOWS = "\u001B(9E"
        private const val PCL_CODE_PAGE_LATIN_2 = "\u001B(2N"
        private const val PCL_CODE_PAGE_MAZOVIA = "\u001B(24Q"
        private const val PCL_CODE_PAGE_852 = "\u001B(17U"
        private const val PCL_LINE_SPACING_24_LPI = "\u001B&l24D"
        private const val PCL_LINE_SPACING_8_LPI = "\u001B&l8D"
        private const val PCL_LINE_SPACING_6_LPI = "\u001B&l6D"
        private const val PCL_LINE_SPACING_4_LPI = "\u001B&l4D"
        private const val PCL_FONT_STYLE_NORMAL = "\u001B(s0S"
        private const val PCL_FONT_STYLE_ITALIC = "\u001B(s1S"
        private const val PCL_STROKE_WEIGHT_NORMAL = "\u001B(s0B"
        private const val PCL_STROKE_WEIGHT_BOLD = "\u001B(s3B"
        private const val PCL_FONT_TYPEFACE_LINEPRINTER = "\u001B(s0T"
        private const val PCL_UNDERLINE_ON = "\u001B&d0D"
        private const val PCL_UNDERLINE_OFF = "\u001B&d@"
        private const val PCL_PAGE_SIZE_A4 = "\u001B&l26A"
        /**
         * The # in this command and in the two move commands is replaced with a number before use.
         */
        private const val PCL_SET_DPI = "\u001B*t#R"
        private const val PCL_SIMPLEX = "\u001B&l0S"
        private const val PCL_DUPLEX_LONG_SIDE = "\u001B&l1S"
        private const val PCL_MOVE_Y = "\u001B*p#Y"
        private const val PCL_MOVE_X = "\u001B*p#X"
        private const val PCL_LEFT_MARGIN = "\u001B&a0L"
    }
}
