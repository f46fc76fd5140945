/*
 * Exporter for a text printer that fills mLines with control strings and text and writes them out
 * as code-page bytes. reset always seeds the list with an initialize command and an auto line feed
 * command, so every export starts with them. Page breaks are off and the form feed is empty.
 * setFontDensity uses this printer's own column counts, getBytes converts each line separately,
 * and saveToFile writes the lines in order to a .txt file.
 */
package pl.zallatia.android.wapromobile.printing.export

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.utils.Conversion

class ExtechExporter(print: PrintBase, context: Context, isPrintLengthA4: Boolean) :
    TextFileExporter(print, context), ThermalPrinterExporter {

    init {
        // The starting width equals density 3. The first setFontDensity call replaces it, because
        // mFontDensity starts at -1.
        mPageWidthChar = 83
        mBreakPages = false
        mIsPrintLengthA4 = isPrintLengthA4
        mPageA4Length = 56
        // Seeds mLines with the start commands. super.reset clears the list first, so repeated
        // resets never duplicate them.
        reset()
    }

    override fun reset() {
        super.reset()
        val startBytes = byteArrayOf(0x1b, 0x40) //Initialize;
        // Kotlin's String(ByteArray) decodes UTF-8, so these bytes below 0x80 become one char
        // each.
        mLines.add(String(startBytes))

        val autoLF = byteArrayOf(0x1b, 0x55, 0x01) //AutoLF
        mLines.add(String(autoLF))
    }

    override fun setFontDensity(fontDensity: Int): String {
        var str = ""

        // Stores the density before choosing, then sets 41, 52, 69 or 83 columns for densities 0
        // to 3. Any other value sends the 20 cpi command with 80 columns.
        if (mFontDensity != fontDensity) {
            mFontDensity = fontDensity
            when (fontDensity) {
                0 -> {
                    str = setFont10Cpi()
                    mPageWidthChar = 41
                }

                1 -> {
                    str = setFont12Cpi()
                    mPageWidthChar = 52
                }

                2 -> {
                    str = setFont17Cpi()
                    mPageWidthChar = 69
                }

                3 -> {
                    str = setFont20Cpi()
                    mPageWidthChar = 83
                }

                else -> {
                    str = setFont20Cpi()
                    mPageWidthChar = 80
                }
            }
        }
        return str
    }

    /**
     * The same list object as mLines, so later additions and resets show through it.
     */
    override val lines = mLines

    override fun getBytes(codePage: Int): List<ByteArray> {
        val byteArrays = ArrayList<ByteArray>()
        // One array per line, in list order, each converted with the given codePage.
        for (line in mLines) {
            byteArrays.add(Conversion.convertToCodePage(line, codePage))
        }
        return byteArrays
    }

    override fun saveToFile(fileName: String, encoding: Int) {

        Configuration.getDictionaryForPrintToTextFile()

        val file = File(fileName + FILE_EXTENSION_TXT)
        // Creates fileName plus .txt, or truncates it if it already exists.
        val fileOutputStream = FileOutputStream(file)
        val fileChannel = fileOutputStream.channel
        try {
            val bytes = getBytes(encoding)
            for (byteArray in bytes) {
                val dataBuffer = ByteBuffer.wrap(byteArray)
                fileChannel.write(dataBuffer)
            }
        } finally {
            // Runs in finally, so the channel and stream are closed even when conversion or a
            // write throws.
            fileChannel.close()
            fileOutputStream.close()
        }
    }

    override val newLine: String
        get() {
            // CR followed by LF.
            val lf = byteArrayOf(0x0D, 0x0A)
            return String(lf)
        }

    /**
     * Empty, so no page feed is sent, consistent with mBreakPages being false.
     */
    override val formFeed: String
        get() = ""

    override fun setFont10Cpi(): String {
        val str = byteArrayOf(0x1b, 0x6b, 0x36)
        return String(str)
    }

    override fun setFont12Cpi(): String {
        val str = byteArrayOf(0x1b, 0x6b, 0x31)
        return String(str)
    }

    override fun setFont17Cpi(): String {
        val str = byteArrayOf(0x1b, 0x6b, 0x32)
        return String(str)
    }

    override fun setFont20Cpi(): String {
        val str = byteArrayOf(0x1b, 0x6b, 0x33)
        return String(str)
    }

    override fun setBold(enable: Boolean): String {
        val bytes = if (enable) byteArrayOf(0x1b, 0x55, 0x31) else byteArrayOf(0x1b, 0x55, 0x30)
        return String(bytes)
    }

    override fun setItalic(enable: Boolean): String {
        val bytes = if (enable) ITALIC_ON else ITALIC_OFF
        return String(bytes)
    }

    override fun setUnderline(enable: Boolean): String {
        val bytes =
            if (enable) byteArrayOf(0x1b, 0x55, 0x55) else byteArrayOf(0x1b, 0x55, 0x75)
        return String(bytes)
    }

    override fun setDoubleWide(enable: Boolean): String {
        val bytes =
            if (enable) byteArrayOf(0x0e) else byteArrayOf(0x0f)
        return String(bytes)
    }

    override fun setDoubleHeight(enable: Boolean): String {
        // There is no double-height command here; setFontOptions still records bit 16 in
        // mFontOptions.
        return ""
    }

    private companion object {
        val ITALIC_ON = ByteArray(0)
        val ITALIC_OFF = ByteArray(0)
    }
}
