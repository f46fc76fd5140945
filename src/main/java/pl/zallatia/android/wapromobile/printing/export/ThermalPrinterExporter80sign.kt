/*
 * Adapts the text exporter for a thermal printer and also exposes it through the
 * ThermalPrinterExporter interface. Formatting calls return control sequences as Strings that are
 * kept in mLines with the text. setFontDensity also changes mPageWidthChar, so the line width
 * follows the chosen density. Construction sets the starting width, the A4 length settings and
 * page breaking, then calls reset to queue the init and print-mode sequences. The form feed is
 * empty, so no page eject is produced.
 */
package pl.zallatia.android.wapromobile.printing.export

import android.content.Context
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import java.io.File
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer

open class ThermalPrinterExporter80sign(print: PrintBase, context: Context, isPrintLengthA4: Boolean) : TextFileExporter(print, context),
    ThermalPrinterExporter {
    companion object {
        private val CPI10 = byteArrayOf(0x1B, 0x66, 0x00)
        private val CPI12 = byteArrayOf(0x1B, 0x66, 0x01)
        private val CPI17 = byteArrayOf(0x1B, 0x66, 0x02)
        private val CPI20 = byteArrayOf(0x1B, 0x66, 0x03)
        private val BOLD_ON = byteArrayOf(0x1B, 0x45)
        private val BOLD_OFF = byteArrayOf(0x1B, 0x46)
        private val ITALIC_ON = byteArrayOf(0x1B, 0x34)
        private val ITALIC_OFF = byteArrayOf(0x1B, 0x35)
        private val UNDERLINE_ON = byteArrayOf(0x1B, '-'.toByte(), '1'.toByte())
        private val UNDERLINE_OFF = byteArrayOf(0x1B, '-'.toByte(), '0'.toByte())
        private val DOUBLE_WIDTH_ON = byteArrayOf(0x1B, 'W'.toByte(), '1'.toByte())
        private val DOUBLE_WIDTH_OFF = byteArrayOf(0x1B, 'W'.toByte(), '0'.toByte())
        private val CRLF = byteArrayOf(0x0D, 0x0A)
    }

    /**
     * Emits a sequence only when the density changes, and stores the new value first. For example,
     * going from 0 to 2 sets mPageWidthChar to 69 and returns the 17 CPI sequence. Calling again
     * with 2 returns an empty string and leaves the width unchanged.
     */
    override fun setFontDensity(fontDensity: Int): String {
        if (mFontDensity != fontDensity) {
            mFontDensity = fontDensity
            return when (fontDensity) {
                0 -> {
                    mPageWidthChar = 41
                    setFont10Cpi()
                }
                1 -> {
                    mPageWidthChar = 52
                    setFont12Cpi()
                }
                2 -> {
                    mPageWidthChar = 69
                    setFont17Cpi()
                }
                3 -> {
                    mPageWidthChar = 83
                    setFont20Cpi()
                }
                else -> {
                    mPageWidthChar = 80
                    setFont20Cpi()
                }
            }
        }
        return ""
    }

    override val lines: List<String>
        get() = mLines

    @Throws(UnsupportedEncodingException::class)
    override fun getBytes(codePage: Int): List<ByteArray> {
        // Delegates to TextFileExporter, so the interface method is backed by the parent's
        // code-page conversion.
        return super.getBytes(codePage)
    }

    @Throws(Exception::class)
    override fun saveToFile(fileName: String, encoding: Int) {
        Configuration.getDictionaryForPrintToTextFile()
        // The .txt suffix is always appended, and FileOutputStream replaces any existing file with
        // that name.
        val file = File("$fileName.txt")
        val fos = FileOutputStream(file)
        val channel = fos.channel
        try {
            val lines = getBytes(encoding)
            for (line in lines) {
                channel.write(ByteBuffer.wrap(line))
            }
        } finally {
            // Closing in finally releases the file even if conversion or writing throws; the
            // exception still propagates.
            channel.close()
            fos.close()
        }
    }

    override val newLine: String
        get() = String(CRLF)

    override fun setFont10Cpi(): String {
        return String(CPI10)
    }

    override fun setFont12Cpi(): String {
        return String(CPI12)
    }

    override fun setFont17Cpi(): String {
        return String(CPI17)
    }

    override fun setFont20Cpi(): String {
        return String(CPI20)
    }

    override fun setBold(enable: Boolean): String {
        // return string representing ESC sequence
        return String(if (enable) BOLD_ON else BOLD_OFF)
    }

    override fun setItalic(enable: Boolean): String {
        // if 'enable' is true return ITALIC control code, otherwise return 'resume normal text'
        return String(if (enable) ITALIC_ON else ITALIC_OFF)
    }

    override fun setUnderline(enable: Boolean): String {
        // return string representing ESC sequence
        return String(if (enable) UNDERLINE_ON else UNDERLINE_OFF)
    }

    override fun setDoubleWide(enable: Boolean): String {
        // return string representing ESC sequence
        return String(if (enable) DOUBLE_WIDTH_ON else DOUBLE_WIDTH_OFF)
    }

    override fun setDoubleHeight(enable: Boolean): String {
        return ""
    }

    override val formFeed: String
        get() = ""

    init {
        // Starts at 83 characters, which is the width setFontDensity assigns for density 3.
        mPageWidthChar = 83
        mBreakPages = false
        mIsPrintLengthA4 = isPrintLengthA4
        mPageA4Length = 56
        // Called during construction, so the init and unidirectional-printing sequences are in
        // mLines as soon as the object exists.
        reset()
    }

    override fun reset() {
        super.reset()
        val init = byteArrayOf(0x1B, 0x40)
        mLines.add(String(init))
        // unidirectional printing on
        val printMode = byteArrayOf(0x1B, 0x55, 0x1)
        mLines.add(String(printMode))
    }
}
