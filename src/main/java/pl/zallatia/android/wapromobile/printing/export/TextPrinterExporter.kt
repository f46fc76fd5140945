/*
 * Turns a PrintBase into bytes for a text printer. Each formatting call returns a control sequence
 * as a String, and these strings are stored in mLines alongside the text. Construction sets a
 * 136-column page, turns page breaking off and calls reset, which queues the printer setup
 * sequences. export appends a form feed after the parent's output. getBytes converts every queued
 * line into the requested code page, and saveToFile writes those arrays in order to a .txt file.
 */
package pl.zallatia.android.wapromobile.printing.export

import android.content.Context
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.utils.Conversion
import java.io.File
import java.io.FileOutputStream
import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer

class TextPrinterExporter(print: PrintBase, contex: Context) : TextFileExporter(print, contex) {
    companion object {
        /**
         * Each sequence is kept as raw bytes and turned into a String only when it is returned or
         * queued.
         */
        private val CPI10 = byteArrayOf(0x12, 0x1B, 0x50)
        private val CPI12 = byteArrayOf(0x12, 0x1B, 0x4D)
        private val CPI17 = byteArrayOf(0x1B, 0x50, 0x1B, 0x0F)
        private val CPI20 = byteArrayOf(0x1B, 0x4D, 0x1B, 0x0F)
        private val BOLD_ON = byteArrayOf(0x1B, 0x45)
        private val BOLD_OFF = byteArrayOf(0x1B, 0x46)
        private val ITALIC_ON = byteArrayOf(0x1B, 0x34)
        private val ITALIC_OFF = byteArrayOf(0x1B, 0x35)
        private val UNDERLINE_ON = byteArrayOf(0x1B, '-'.toByte(), '1'.toByte())
        private val UNDERLINE_OFF = byteArrayOf(0x1B, '-'.toByte(), '0'.toByte())
        private val DOUBLE_WIDTH_ON = byteArrayOf(0x1B, 'W'.toByte(), '1'.toByte())
        private val DOUBLE_WIDTH_OFF = byteArrayOf(0x1B, 'W'.toByte(), '0'.toByte())
        private val CRLF = byteArrayOf(0x0D, 0x0A)
        private val FORM_FEED = byteArrayOf(0x0C)
    }

    override fun export() {
        super.export()
        // Appended after the parent's output, so the form feed is the last line converted and
        // written.
        mLines.add(formFeed)
    }

    override val lines: List<String>
        get() = mLines

    @Throws(UnsupportedEncodingException::class)
    override fun getBytes(codePage: Int): List<ByteArray> {
        val result: MutableList<ByteArray> = ArrayList()
        for (line in mLines) {
            // Produces one array per mLines entry, in the same order; control-sequence lines go
            // through the same conversion as text.
            result.add(Conversion.convertToCodePage(line, codePage))
        }
        return result
    }

    override fun reset() {
        super.reset()
        // Runs after the parent's reset and queues init, form length and line spacing, in that
        // fixed order.
        val init = byteArrayOf(0x1B, 0x40)
        mLines.add(String(init))
        // setting up form length
        val formLength = byteArrayOf(0x1B, 0x43, 0, 12)
        mLines.add(String(formLength))
        // setting up line spacing (1/8 inch)
        val linespacing = byteArrayOf(0x1B, 0x30)
        mLines.add(String(linespacing))
    }

    @Throws(Exception::class)
    override fun saveToFile(fileName: String, encoding: Int) {
        Configuration.getDictionaryForPrintToTextFile()
        // The .txt suffix is always appended to fileName, and FileOutputStream replaces any
        // existing file with that name.
        val file = File("$fileName.txt")
        val fos = FileOutputStream(file)
        val channel = fos.channel
        try {
            val lines = getBytes(encoding)
            for (line in lines) {
                channel.write(ByteBuffer.wrap(line))
            }
        } finally {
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
        get() = String(FORM_FEED)

    init {
        // Runs after the parent constructor and sets the page size and page-break flag before
        // reset queues the setup sequences.
        mPageWidthChar = 136
        mPageHeightChar = 92
        mBreakPages = false
        reset()
    }
}
