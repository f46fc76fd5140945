/*
 * Turns a print layout into a PCL 5 job wrapped in PJL and keeps it as a list of strings. reset
 * clears the list and puts the job header in as its first entry, using the copy, code page and
 * duplex values set before it. The section and line overrides then append text while tracking the
 * vertical position in printer units. A new page starts when a line plus the page-number footer
 * would reach the limit. export runs the base export and then appends the PJL end-of-job trailer,
 * and getBytes and saveToFile convert each string to the requested code page.
 */
package pl.zallatia.android.wapromobile.printing.export

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer

import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintSection
import pl.zallatia.android.wapromobile.utils.Conversion

/**
 * Implements PCLExporter on top of TextFileExporter, overriding its line, section, page and font
 * hooks so that they emit PCL escape sequences.
 */
open class PCL5Exporter(print: PrintBase, contex: Context) : TextFileExporter(print, contex), PCLExporter  {

    /**
     * Copy count, code page selector and duplex flag are read only in reset, so they reach the
     * output only if they are set before reset builds the header.
     */
    private var mNumCopies = 1
    private var mCodePage = 0
    private var mDuplexOn = false
    /**
     * Height of the font selected last, in the same units as the Y positions; resetLineHeight and
     * the setFont helpers update it.
     */
    private var mCurrentLpiHeight = 0F


    /**
     * Printable limit in vertical units; reset sets it to 3180, which at 300 units per inch is
     * 10.6 inches.
     */
    private var mMaxPrintYPos: Float = 0.0f
    /**
     * Height reserved for the footer line, subtracted from the limit in every page-break check.
     */
    private var mPageNumberHeight = LPI_8_HEIGHT
    /**
     * Sent as the PCL unit of measure, so Y positions and line heights count in 1/300 inch: 50 is
     * 1/6 inch and 38 is about 1/8 inch.
     */
    private var mDpi = 300

    /**
     * Defaults are 136 characters per line and 85 lines per page, with page breaking on.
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

    override fun setNumberOfCopies(numCopies: Int) {
        mNumCopies = numCopies
    }

    override fun export() {
        // The trailer must follow everything the base export writes, or the end of job would reach
        // the printer before the content.
        super.export()
        endExport()
    }

    @Throws(Exception::class)
    override fun saveToFile(fileName: String, encoding: Int) {
        Configuration.getDictionaryForPrintToTextFile()

        // The .pcl extension is always appended to the given name, and an existing file with that
        // name is overwritten.
        val file = File("$fileName.pcl")
        FileOutputStream(file).use { stream ->
            stream.channel.use { channel ->
                for (bytes in this.getBytes(encoding)) {
                    // Entries are written one buffer each, in list order; use closes the channel
                    // and the stream even when a write throws.
                    channel.write(ByteBuffer.wrap(bytes))
                }
            }
        }
    }

    /**
     * Returns mLines itself rather than a copy, so later changes to the list show through.
     */
    override val lines: List<String>
        get() = mLines

    /**
     * Each entry is converted on its own, giving one array per entry in the same order; an
     * unsupported code page throws UnsupportedEncodingException.
     */
    @Throws(UnsupportedEncodingException::class)
    override fun getBytes(codePage: Int): List<ByteArray> {
        val bytes = mutableListOf<ByteArray>()
        for (section in mLines) {
            bytes.add(Conversion.convertToCodePage(section, codePage))
        }
        return bytes
    }

    /**
     * Rebuilds the job from scratch. The header holds the PJL job start, the switch to PCL, a
     * printer reset, the unit of measure, A4, the symbol set, simplex or duplex, copies, 8 lpi
     * spacing, the line-printer typeface and the pitch for the density. The reset must come before
     * the other settings because it returns the printer to its defaults.
     */
    override fun reset() {
        mLines.clear()
        mLines.add(PJL_COMMAND_START + PJL_COMMAND_JOB + PJL_COMMAND_END +
                PJL_COMMAND_SELECT_PCL + PJL_COMMAND_END +
                PCL_RESET  +
                PCL_SET_DPI.replace("#", mDpi.toString()) +
                PCL_PAGE_SIZE_A4 +
                when (mCodePage) {
                    // Example: mCodePage 2 selects Latin 2, while 0 or 5 fall through to UTF-8.
                    1  -> PCL_CODE_PAGE_MAZOVIA
                    2  -> PCL_CODE_PAGE_LATIN_2
                    3  -> PCL_CODE_PAGE_WINDOWS
                    4  -> PCL_CODE_PAGE_852
                    else -> PCL_CODE_PAGE_UTF8
                } +
                (if (mDuplexOn) PCL_DUPLEX_LONG_SIDE else PCL_SIMPLEX) +
                PCL_NUMBER_OF_COPIES.replace("#", mNumCopies.toString()) +
                PCL_LINE_SPACING_8_LPI +
                PCL_FONT_TYPEFACE_LINEPRINTER +
                setFontDensity(mPrint.fontDensity))

        // Y restarts at the top; 3180 minus the footer height is where goToEndOfPage moves the
        // cursor.
        mMaxPrintYPos = 3180.0f
        mCurrentPrintYPos = 0.0f
        mCurrentLineHeight = 0.0f
        mCurrentSectionHeight = 0.0f
        mCurrentLpiHeight = LPI_8_HEIGHT

        // Only density 0 gets the taller 50-unit footer; every other value, known or not, uses 38.
        mPageNumberHeight = when (mPrint.fontDensity) {
            0 -> LPI_6_HEIGHT
            3 ->  LPI_8_HEIGHT
            1 ->  LPI_8_HEIGHT
            2 ->  LPI_8_HEIGHT
            else -> LPI_8_HEIGHT
        }
    }


    private fun endExport() {
        val sb = StringBuilder()
        sb.append(PJL_COMMAND_START)
        sb.append(PJL_COMMAND_EOF)
        sb.append(PJL_COMMAND_END)
        sb.append(PJL_COMMAND_START)
        mLines.add(sb.toString())
    }

    override fun goToEndOfPage() {
        // With the default 38-unit footer, 3180 - 38 = 3142, so the cursor moves to Y 3142.
        val n = mMaxPrintYPos - mPageNumberHeight
        val yPos = n.toInt()
        if (yPos > 0) {
            val sb = StringBuilder()
            sb.append(PCL_MOVE_Y.replace("#", yPos.toString()))
            // Font and styles are reset so that the text after the move starts at 17 cpi with no
            // bold, underline or italic.
            sb.append(setFont17Cpi())
            sb.append(setBold(false))
            sb.append(setUnderline(false))
            sb.append(setItalic(false))
            // The move is absolute, yet the line is added with height yPos and no page breaking,
            // so mCurrentPrintYPos grows by the full yPos on top of its current value.
            addLine(SectionLine(sb.toString(), yPos.toFloat()), false, false)

        }
    }

    override fun addPageNumber() {
        val sb = StringBuilder()
        sb.append(setFontDensity(mPrint.fontDensity))
        sb.append(setDoubleWide(false))
        sb.append(setBold(false))
        sb.append(setUnderline(false))
        sb.append(setItalic(false))
        val pageNumber = "Strona $mCurrentPageNumber"
        // The fixed text gets a 35-character field and the page number gets mPageWidthChar - 35
        // (101 at the default width).
        sb.append(align(PRINTED_TEXT, 0, 35, 35))
        sb.append(align(pageNumber, 4, pageNumber.length, mPageWidthChar - 35))
        // With density 0 the height is 50, which also makes addLine emit the extra 1/24-inch feed.
        val line = SectionLine(sb.toString(), mPageNumberHeight)
        line.setFontDensity(mPrint.fontDensity)
        // Added without page breaking, so the footer itself never starts a new page.
        addLine(line, false, false)
    }


    override fun exportSection(section: PrintSection, breakPages: Boolean) {
        // Recomputes the line height before the section so that a height raised by the previous
        // section's font commands does not carry over.
        resetLineHeight()
        super.exportSection(section, breakPages)
    }

    override fun addSection(sectionLines: List<SectionLine>,
                            sectionHeight: Float,
                            keepTogether: Boolean,
                            printHeaderOnNewPage: Boolean,
                            breakPages: Boolean) {
        // Keep-together check for the whole section, footer included: at Y 3000, a 200-unit
        // section with a 38-unit footer gives 3238 >= 3180, so it starts a new page. Lines are
        // still checked one by one below, so a page break can also fall inside the section.
        if ((breakPages) && (keepTogether) && (mCurrentPrintYPos + sectionHeight + mPageNumberHeight >= mMaxPrintYPos))
            addNewPage(printHeaderOnNewPage)

        sectionLines.forEach {
            addLine(it, breakPages, printHeaderOnNewPage)
        }
    }

    override fun addLine(sectionLine: SectionLine, breakPages: Boolean, printHeaderOnNewPage: Boolean) {
        // Uses >=, so reaching the limit exactly already breaks: 3104 + 38 + 38 = 3180 starts a
        // new page.
        if ((breakPages) && (mCurrentPrintYPos + sectionLine.height + mPageNumberHeight >= mMaxPrintYPos))
            addNewPage(printHeaderOnNewPage)

        val bufferWriter = StringBuilder()

        // Text lines (before a raw block or bitmap) keep their text; other non-String content,
        // including raw bytes, is printed as an empty line.
        val text = sectionLine.text ?: (sectionLine.content as? String) ?: ""

        // Exact float equality, so only the exact constants get extra feed. Blank lines at
        // other spacings are fed first, then 8 lpi is restored. Example for 50: 1/24" + 1/8" =
        // 1/6".
        if (sectionLine.height == LPI_6_HEIGHT) {
            mLines.add(PCL_LINE_SPACING_24_LPI + CRLF + PCL_LINE_SPACING_8_LPI)
        } else if (sectionLine.height == LPI_4_HEIGHT) {
            // For 76: a blank 1/8-inch step plus the 1/8-inch text line gives 1/4 inch.
            mLines.add(PCL_LINE_SPACING_8_LPI + CRLF + PCL_LINE_SPACING_8_LPI)
        } else if (sectionLine.height == LPI_2_HEIGHT) {
            // For 100: 1/6 + 1/24 + 1/8 = 1/3 inch, which is 100 units.
            mLines.add(PCL_LINE_SPACING_6_LPI + CRLF + PCL_LINE_SPACING_24_LPI + CRLF + PCL_LINE_SPACING_8_LPI)
        }

        bufferWriter.append(text)
        bufferWriter.append(newLine)
        mCurrentRowNumber += 1

        // Y advances by the line's own height, not by mCurrentLineHeight.
        mCurrentPrintYPos += sectionLine.height
        mLines.add(bufferWriter.toString())
        // Prepares the height tracking for the next line's font commands.
        resetLineHeight()
    }

    override fun resetLineHeight() {
        // Density 0 gives 50, or 100 when the option tested with 8 is set, and densities 1 to 3
        // give 38, or 50 with it. Any other density keeps the previous mCurrentLpiHeight.
        val doubleHeight = isFontOptionEnable(mFontOptions, 8)


        when (mFontDensity) {
            0 -> {
                mCurrentLpiHeight = if (doubleHeight) LPI_2_HEIGHT else LPI_6_HEIGHT
            }
            3 -> {
                mCurrentLpiHeight = if (doubleHeight) LPI_6_HEIGHT else LPI_8_HEIGHT
            }
            1 -> {
                mCurrentLpiHeight = if (doubleHeight) LPI_6_HEIGHT else LPI_8_HEIGHT
            }
            2 -> {
                mCurrentLpiHeight = if (doubleHeight) LPI_6_HEIGHT else LPI_8_HEIGHT
            }
        }

        // Overwrites any larger height raised by earlier setFont calls.
        mCurrentLineHeight = mCurrentLpiHeight
    }

    override fun setFont10Cpi() : String {
        // Each setFont helper records its font height and raises mCurrentLineHeight to it if
        // larger, so a line mixing 10 cpi (50) and 12 cpi (38) keeps 50 until resetLineHeight.
        mCurrentLpiHeight = LPI_6_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight)
            mCurrentLineHeight = mCurrentLpiHeight

        return CPI10
    }

    override fun setFont12Cpi() : String {
        mCurrentLpiHeight = LPI_8_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight)
            mCurrentLineHeight = mCurrentLpiHeight

        return CPI12
    }

    override fun setFont17Cpi() : String {
        mCurrentLpiHeight = LPI_8_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight)
            mCurrentLineHeight = mCurrentLpiHeight

        return CPI17
    }

    override fun setFont20Cpi() : String {
        mCurrentLpiHeight = LPI_8_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight)
            mCurrentLineHeight = mCurrentLpiHeight

        return CPI20
    }

    protected fun setFont10CpiWide() : String {
        // Wide pitches are half the normal ones (10.1 becomes 5.05) and use taller heights: 100
        // for 10 cpi, 76 for 12 cpi and 50 for 17 and 20 cpi.
        mCurrentLpiHeight = LPI_2_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight)
            mCurrentLineHeight = mCurrentLpiHeight

        return CPI10_WIDE
    }

    protected fun setFont12CpiWide() : String {
        mCurrentLpiHeight = LPI_4_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight)
            mCurrentLineHeight = mCurrentLpiHeight

        return CPI12_WIDE
    }

    protected fun setFont17CpiWide() : String {
        mCurrentLpiHeight = LPI_6_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight)
            mCurrentLineHeight = mCurrentLpiHeight

        return CPI17_WIDE
    }

    protected fun setFont20CpiWide() : String {
        mCurrentLpiHeight = LPI_6_HEIGHT
        if (mCurrentLineHeight < mCurrentLpiHeight)
            mCurrentLineHeight = mCurrentLpiHeight

        return CPI20_WIDE
    }


    override fun setBold(enable: Boolean) : String {
        return if (enable) PCL_STROKE_WEIGHT_BOLD else PCL_STROKE_WEIGHT_NORMAL
    }

    override fun setItalic(enable: Boolean) : String {
        return if (enable) PCL_FONT_STYLE_ITALIC else PCL_FONT_STYLE_NORMAL
    }

    override fun setUnderline(enable: Boolean) : String {
        return if (enable) PCL_UNDERLINE_ON else PCL_UNDERLINE_OFF
    }

    override fun setDoubleWide(enable: Boolean) : String {
        // Density 0 maps to 10 cpi, 1 to 12, 2 to 17, 3 to 20 and anything else to 10; the chosen
        // helper also updates the tracked heights.
        return when (mFontDensity) {
            1 -> if (enable) setFont12CpiWide() else setFont12Cpi()
            0 -> if (enable) setFont10CpiWide() else setFont10Cpi()
            3 -> if (enable) setFont20CpiWide() else setFont20Cpi()
            2 -> if (enable) setFont17CpiWide() else setFont17Cpi()
            else -> if (enable) setFont10CpiWide() else setFont10Cpi()
        }
    }

    override fun setDoubleHeight(enable: Boolean) : String {
        return ""
    }

    override val newLine: String
        get() = CRLF

    /**
     * Page ends emit no form-feed character.
     */
    override val formFeed: String
        get() = ""

    /**
     * Copies are requested in the job header through the copy-count command.
     */
    override fun canPrintMultipleCopies() = true


    companion object {
        private const val PJL_COMMAND_JOB             = "@PJL JOB NAME = \"Wydrudk z WAPRO Mobile\""
        private const val PJL_COMMAND_SELECT_PCL      = "@PJL ENTER LANGUAGE = PCL"
        private const val PJL_COMMAND_EOF             = "@PJL EOJ"
        /**
         * Universal Exit Language sequence that opens and closes the PJL job.
         */
        private val PJL_COMMAND_START = 0x1B.toChar() + "%-12345X"
        private val PJL_COMMAND_END   = 0x0D.toChar() + "" + 0x0A.toChar()
        /**
         * ESC E resets the printer to its defaults.
         */
        private val PCL_RESET = 0x1B.toChar() + "E"

        private val CRLF = 0x0D.toChar() + "" + 0x0A.toChar()

        /**
         * Heights in 1/300-inch units at mDpi 300; addLine compares them by exact float equality.
         */
        private const val LPI_2_HEIGHT = 100.0f
        private const val LPI_4_HEIGHT = 76.0f
        private const val LPI_6_HEIGHT = 50.0f
        private const val LPI_8_HEIGHT = 38.0f

        private const val PRINTED_TEXT = "Wydrukowano z programu WAPRO Mobile"

        /**
         * Pitch commands; each wide variant has half the characters per inch of its normal pair.
         */
        private val CPI10 = 0x1B.toChar() + "(s10.1H"
        private val CPI12 = 0x1B.toChar() + "(s12.3H"
        private val CPI17 = 0x1B.toChar() + "(s17.5H"
        private val CPI20 = 0x1B.toChar() + "(s20.8H"
        private val CPI10_WIDE = 0x1B.toChar() + "(s5.05H"
        private val CPI12_WIDE = 0x1B.toChar() + "(s6.15H"
        private val CPI17_WIDE = 0x1B.toChar() + "(s8.75H"
        private val CPI20_WIDE = 0x1B.toChar() + "(s10.4H"

        private val PCL_CODE_PAGE_UTF8  = 0x1B.toChar() + "(18N"
        private val PCL_CODE_PAGE_WINDOWS  = 0x1B.toChar() + "(9E"
        private val PCL_CODE_PAGE_LATIN_2  = 0x1B.toChar() + "(2N"
        private val PCL_CODE_PAGE_MAZOVIA  = 0x1B.toChar() + "(24Q"
        private val PCL_CODE_PAGE_852 = 0x1B.toChar() + "(17U"

        private val PCL_LINE_SPACING_24_LPI = 0x1B.toChar() + "&l24D"   // 1/24" line height
        private val PCL_LINE_SPACING_8_LPI = 0x1B.toChar() + "&l8D"   // 1/8" line height
        private val PCL_LINE_SPACING_6_LPI = 0x1B.toChar() + "&l6D"   // 1/6" line height
        private val PCL_LINE_SPACING_4_LPI = 0x1B.toChar() + "&l4D"   // 1/4" line height

        private val PCL_FONT_STYLE_NORMAL = 0x1B.toChar() + "(s0S"
        private val PCL_FONT_STYLE_ITALIC = 0x1B.toChar() + "(s1S"
        private val PCL_STROKE_WEIGHT_NORMAL = 0x1B.toChar() + "(s0B"
        private val PCL_STROKE_WEIGHT_BOLD = 0x1B.toChar() + "(s3B"
        private val PCL_FONT_TYPEFACE_LINEPRINTER = 0x1B.toChar() + "(s0T"
        private val PCL_UNDERLINE_ON = 0x1B.toChar() + "&d0D"
        private val PCL_UNDERLINE_OFF = 0x1B.toChar() + "&d@"

        private val PCL_PAGE_SIZE_A4 = 0x1B.toChar() + "&l26A"

        /**
         * In both templates, reset replaces # with the number before the command is sent.
         */
        private val PCL_NUMBER_OF_COPIES = 0x1B.toChar() + "&l#X"
        private val PCL_SET_DPI = 0x1B.toChar() + "&u#D"

        private val PCL_SIMPLEX = 0x1B.toChar() + "&l0S"
        private val PCL_DUPLEX_LONG_SIDE = 0x1B.toChar() + "&l1S"

        /**
         * Absolute vertical move; # becomes the Y position in the units set by PCL_SET_DPI.
         */
        private val PCL_MOVE_Y       = 0x1B.toChar() + "*p#Y"

    }
}
