/*
 * Exporter for a text printer that fills mLines with control strings and text and writes them out
 * as code-page bytes. reset seeds the list with an initialize command and a code-page selection
 * chosen from the constructor's codePage. The newline is a single LF and the form feed is empty.
 * setFontDensity uses this printer's own column counts, and saveToFile writes the converted lines
 * in order to a .txt file.
 */
package pl.zallatia.android.wapromobile.printing.export

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.utils.Conversion

class MefaImprimantaExporter(
    print: PrintBase,
    context: Context,
    codePage: Int,
    isPrintLengthA4: Boolean
) :
    TextFileExporter(print, context), ThermalPrinterExporter {

    /**
     * Replaced by the constructor argument in init, before reset reads it to pick the selection
     * command.
     */
    private var codePage: Int = 1

    init {
        mPageWidthChar = 59
        mBreakPages = false
        mIsPrintLengthA4 = isPrintLengthA4
        mPageA4Length = 56
        this.codePage = codePage
        reset()
    }

    override fun reset() {
        super.reset()
        val initialize = byteArrayOf(0x1b, 0x40)
        mLines.add(String(initialize))

        val codePageBytes = when (codePage) {
            // Only 2 selects this sequence; 1, 5 or any other value gets the default one.
            2 -> byteArrayOf(0x1b, 0x52, 0x01)
            else -> byteArrayOf(0x1b, 0x52, 0x00)
        }

        mLines.add(String(codePageBytes))
    }

    /**
     * The same list object as mLines, so resets and additions show through it.
     */
    override val lines = mLines

    /**
     * The parameter shadows the codePage field, so conversion uses this argument rather than the
     * value chosen at construction.
     */
    override fun getBytes(codePage: Int): List<ByteArray> {
        val byteArrays = ArrayList<ByteArray>()
        for (line in mLines) {
            byteArrays.add(Conversion.convertToCodePage(line, codePage))
        }
        return byteArrays
    }

    override fun saveToFile(fileName: String, encoding: Int) {

        Configuration.getDictionaryForPrintToTextFile()

        val file = File(fileName + FILE_EXTENSION_TXT)
        val fileOutputStream = FileOutputStream(file)
        try {
            // The channel is closed only when every write succeeds; finally still closes the
            // stream.
            val fileChannel = fileOutputStream.channel
            val bytes = getBytes(encoding)
            var dataBuffer: ByteBuffer
            for (byteArray in bytes) {
                dataBuffer = ByteBuffer.wrap(byteArray)
                fileChannel.write(dataBuffer)
            }
            fileChannel.close()
        } finally {
            fileOutputStream.close()
        }
    }

    override fun setFontDensity(fontDensity: Int): String {
        var str = ""

        // Stores the density first. Densities 0 to 3 give 19, 39, 59 or 79 columns, and any other
        // value sends the 20 cpi command with 59 columns.
        if (mFontDensity != fontDensity) {
            mFontDensity = fontDensity
            when (fontDensity) {
                0 -> {
                    str = setFont10Cpi()
                    mPageWidthChar = 19
                }

                1 -> {
                    str = setFont12Cpi()
                    mPageWidthChar = 39
                }

                2 -> {
                    str = setFont17Cpi()
                    mPageWidthChar = 59
                }

                3 -> {
                    str = setFont20Cpi()
                    mPageWidthChar = 79
                }

                else -> {
                    str = setFont20Cpi()
                    mPageWidthChar = 59
                }
            }
        }
        return str
    }

    override val newLine: String
        get() {
            // A single LF, unlike the CR LF pair used by ExtechExporter.
            val lf = byteArrayOf(0x0A)
            return String(lf)
        }

    override val formFeed: String
        get() = ""

    override fun setFont10Cpi(): String {
        val str = byteArrayOf(0x1b, 0x32)
        return String(str)
    }

    override fun setFont12Cpi(): String {
        val str = byteArrayOf(0x1b, 0x34)
        return String(str)
    }

    override fun setFont17Cpi(): String {
        val str = byteArrayOf(0x1b, 0x36)
        return String(str)
    }

    override fun setFont20Cpi(): String {
        val str = byteArrayOf(0x1b, 0x38)
        return String(str)
    }

    override fun setBold(enable: Boolean): String {
        val bytes = if (enable)
            byteArrayOf(0x1b, 0x45)
        else
            byteArrayOf(0x1b, 0x46)
        return String(bytes)
    }

    override fun setItalic(enable: Boolean): String {
        return ""
    }

    override fun setUnderline(enable: Boolean): String {
        val bytes =
            if (enable) UNDERLINE_ON else UNDERLINE_OFF
        return String(bytes)
    }

    /**
     * ON is the setFont12Cpi bytes followed by the setBold(true) bytes, and OFF is the
     * setBold(false) bytes followed by setFont17Cpi. mFontDensity and the bold bit of mFontOptions
     * are left as they were.
     */
    override fun setDoubleWide(enable: Boolean): String {
        val bytes = if (enable)
            DOUBLE_WIDTH_ON
        else
            DOUBLE_WIDTH_OFF
        return String(bytes)
    }

    override fun setDoubleHeight(enable: Boolean): String {
        return ""
    }

    private companion object {
        val UNDERLINE_ON = byteArrayOf(0x1b, 0x2d, 0x31)
        val UNDERLINE_OFF = byteArrayOf(0x1b, 0x2d, 0x30)
        val DOUBLE_WIDTH_ON = byteArrayOf(0x1b, 0x34, 0x1b, 0x45)
        val DOUBLE_WIDTH_OFF = byteArrayOf(0x1b, 0x46, 0x1b, 0x36)
    }
}
