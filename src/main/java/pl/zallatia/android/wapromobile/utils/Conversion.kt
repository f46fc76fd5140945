package pl.zallatia.android.wapromobile.utils

import java.io.UnsupportedEncodingException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Object used to perform different operations for available encoding
 * and transforming data
 */
object Conversion {
    private val MAZOVIA_CODE_TABLE = charArrayOf('\u0086', '\u008D', '\u0091', '\u0092', '\u00A4', '\u00A2', '\u009E', '\u00A6', '\u00A7', '\u008F', '\u0095', '\u0090', '\u009C', '\u00A5', '\u00A3', '\u0098', '\u00A0', '\u00A1') // Mazovia code table
    private val LATIN2_CODE_TABLE = charArrayOf('\u00B1', '\u00E6', '\u00EA', '\u00B3', '\u00F1', '\u00F3', '\u00B6', '\u00BC', '\u00BF', '\u00A1', '\u00C6', '\u00CA', '\u00A3', '\u00D1', '\u00D3', '\u00A6', '\u00AC', '\u00AF') // Latin2 code table
    private val WINDOWS_EE_CODE_TABLE = charArrayOf('\u00B9', '\u00E6', '\u00EA', '\u00B3', '\u00F1', '\u00F3', '\u009C', '\u009F', '\u00BF', '\u00A5', '\u00C6', '\u00CA', '\u00A3', '\u00D1', '\u00D3', '\u008C', '\u008F', '\u00AF') // Windows EE code table
    private val IBM_CP_852_CODE_TABLE = charArrayOf('\u00A5', '\u0086', '\u00A9', '\u0088', '\u00E4', '\u00A2', '\u0098', '\u00AB', '\u00BE', '\u00A4', '\u008F', '\u00A8', '\u009D', '\u00E3', '\u00E0', '\u0097', '\u008D', '\u00BD') // IBM CP852 code table

    /* Supported data encoding in application */
    /**
     * Constant used for Mazovia encoding.
     */
    const val MAZOVIA = 1

    /**
     * Constant used for Latin2 encoding.
     */
    const val LATIN2 = 2

    /**
     * Constant used for Windows eastern European (Windows-1250) encoding.
     */
    const val WINDOWS_EE = 3

    /**
     * Constant used for IBM Latin 2 (MSDOS) encoding.
     */
    const val IBM_CP_852 = 4

    /**
     * Constant used for UTF-8 encoding
     */
    const val UTF8 = 0

    /**
     * Converts the text to bytes of the given code page. Polish letters encoded as two UTF-8 bytes
     * are replaced by single bytes taken from the code table; other bytes are copied as they are.
     * For an unknown encoding the UTF-8 bytes are returned.
     */
    @Throws(UnsupportedEncodingException::class)
    @JvmStatic
    fun convertToCodePage(line: String, encoding: Int): ByteArray {
        var isoBytes = line.toByteArray(StandardCharsets.UTF_8)
        var isoBytes2 = ByteArray(isoBytes.size)

        val codeTable: CharArray?
        codeTable = when (encoding) {
            MAZOVIA -> MAZOVIA_CODE_TABLE
            LATIN2 -> LATIN2_CODE_TABLE
            WINDOWS_EE -> WINDOWS_EE_CODE_TABLE
            IBM_CP_852 -> IBM_CP_852_CODE_TABLE
            else -> null
        }
        var ibsAtPos: Byte

        var i = 0
        var j = 0
        var knownSign: Byte
        if (codeTable != null) {
            while (i < isoBytes.size) {
                ibsAtPos = isoBytes[i]
                if (ibsAtPos == (-61).toByte()) {
                    knownSign = isoBytes[i + 1]
                    if (knownSign == (-77).toByte()) isoBytes2[j] = codeTable[5].code.toByte()
                    else if (knownSign == (-109).toByte()) isoBytes2[j] = codeTable[14].code.toByte()
                    else {
                        isoBytes2[j] = ibsAtPos
                        i--
                    }
                    i++
                } else if (ibsAtPos == (-60).toByte()) {
                    knownSign = isoBytes[i + 1]
                    if (knownSign == (-123).toByte()) isoBytes2[j] = codeTable[0].code.toByte()
                    else if (knownSign == (-121).toByte()) isoBytes2[j] = codeTable[1].code.toByte()
                    else if (knownSign == (-103).toByte()) isoBytes2[j] = codeTable[2].code.toByte()
                    else if (knownSign == (-124).toByte()) isoBytes2[j] = codeTable[9].code.toByte()
                    else if (knownSign == (-122).toByte()) isoBytes2[j] = codeTable[10].code.toByte()
                    else if (knownSign == (-104).toByte()) isoBytes2[j] = codeTable[11].code.toByte()
                    else {
                        isoBytes2[j] = ibsAtPos
                        i--
                    }
                    i++
                } else if (ibsAtPos == (-59).toByte()) {
                    knownSign = isoBytes[i + 1]
                    if (knownSign == (-126).toByte()) isoBytes2[j] = codeTable[3].code.toByte()
                    else if (knownSign == (-124).toByte()) isoBytes2[j] = codeTable[4].code.toByte()
                    else if (knownSign == (-101).toByte()) isoBytes2[j] = codeTable[6].code.toByte()
                    else if (knownSign == (-70).toByte()) isoBytes2[j] = codeTable[7].code.toByte()
                    else if (knownSign == (-68).toByte()) isoBytes2[j] = codeTable[8].code.toByte()
                    else if (knownSign == (-127).toByte()) isoBytes2[j] = codeTable[12].code.toByte()
                    else if (knownSign == (-125).toByte()) isoBytes2[j] = codeTable[13].code.toByte()
                    else if (knownSign == (-102).toByte()) isoBytes2[j] = codeTable[15].code.toByte()
                    else if (knownSign == (-71).toByte()) isoBytes2[j] = codeTable[16].code.toByte()
                    else if (knownSign == (-69).toByte()) isoBytes2[j] = codeTable[17].code.toByte()
                    else {
                        isoBytes2[j] = ibsAtPos
                        i--
                    }
                    i++
                } else {
                    isoBytes2[j] = ibsAtPos
                }
                i++
                j++
            }
            isoBytes = isoBytes2
        } else {
            j = isoBytes.size
        }
        val tmpBuff = ByteArray(j)
        System.arraycopy(isoBytes, 0, tmpBuff, 0, j)
        return tmpBuff
    }

    /**
     * Removes redundant zeros at the end of the text
     *
     * @param text describes input string
     * @return Return string without trailing zeros
     */
    @JvmStatic
    fun trimTrailingZeros(text: String): String {
        var i = text.length - 1
        if (text.contains(".") || text.contains(",")) {
            while (i > 0 && text[i] == '0') {
                i--
            }
            if (text[i] == '.' || text[i] == ',') {
                i--
            }
        }
        return text.substring(0, i + 1)
    }

    /**
     * Get date in date-time format to string date format eg. yyyy-MM-dd
     * @param aDateTime The date must be of type Date.
     */
    @JvmStatic
    fun DateToStr(aDateTime: Date): String {
        val format = SimpleDateFormat("yyyy-MM-dd")
        return format.format(aDateTime)
    }

}
