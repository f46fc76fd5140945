/*
 * Produces uppercase hexadecimal SHA-1 digests of strings, and hashes a password by placing a
 * system id and the password between two constant strings. The same input always gives the same
 * 40-character output. encryptPassword wraps encrypt and turns failures into a null or empty
 * result instead of throwing.
 */
package pl.zallatia.android.wapromobile.utils.crypto

import ZallaTia.Common.Exception.ExceptionHandler
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

/**
 * Utility class to encode values
 */
object ValueEncoder {
    private fun convertToHex(data: ByteArray): String {
        val buf: StringBuffer = StringBuffer()
        for (byteData in data) {
            // Each byte gives two hex digits, high nibble first, and the loop runs twice,
            // switching to the low nibble after the first pass, e.g. 0x3C gives '3' and then 'c'.
            var halfByte: Int = ((byteData.toInt() shr 4) and 0x0F)
            var twoHalfBytes: Int = 0
            do {
                buf.append(if ((0..9).contains(halfByte)) {
                    ('0'.code + halfByte).toChar()
                } else {
                    ('a'.code + (halfByte - 10)).toChar()
                })
                halfByte = byteData.toInt() and 0x0F
            } while (++twoHalfBytes < 2)
        }
        return buf.toString()
    }

    @JvmStatic
    @Throws(NoSuchAlgorithmException::class)
    fun encrypt(text: String): String {
        val md: MessageDigest = MessageDigest.getInstance("SHA-1")
        md.reset()
        val buffer: ByteArray = text.toByteArray()
        md.update(buffer)
        val digest: ByteArray = md.digest()
        // SHA-1 yields 20 bytes, so the result is always 40 uppercase hex characters.
        return convertToHex(digest).uppercase(Locale.ROOT)
    }

    private const val SALT_PREFIX = "SALT_PREFIX_PLACEHOLDER"

    private const val SALT = "SALT_SUFFIX_PLACEHOLDER"

    @JvmStatic
    fun encryptPassword(password: String, systemId: String): String? {
        var result: String? = ""
        try {
            // The order is prefix, system id, password, suffix, and changing any part or the order
            // changes every resulting hash.
            result = encrypt(SALT_PREFIX + systemId + password + SALT)
        } catch (ex: NoSuchAlgorithmException) {
            // A missing SHA-1 algorithm is reported to the shared handler and makes the result
            // null.
            ExceptionHandler.handleException(ex)
            result = null
        } catch (ex: Exception) {
            // any other failure yields an empty result
        }
        return result
    }
}
