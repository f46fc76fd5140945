/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding and carries the ciphertext
 * as hexadecimal text. The constructor builds the key once: nine characters from fixed positions
 * of a constant seed are hashed with MD5, and that 16-byte digest becomes a 128-bit AES key. A
 * single Cipher object is shared and reinitialised in the needed mode on every call, so one
 * instance should not be used by several threads at once. Encrypt returns uppercase hex, and
 * decrypt accepts hex digits in either case.
 */
package pl.zallatia.android.wapromobile.utils.crypto

import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

class CipherAsseco @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class, NoSuchProviderException::class) constructor() {

    private val sSeedValue = ("3D#f 4r2KLlid2f $#32o4ty <@V3$,rt f@F.E34 d$^f8'8*(9((*8G@!!GV!" +
        "d454tr~~\"2rcCJ+]D=aW&GDS^dDF234VCGHe/b/,th*4pO#\$bh65YG#%" +
        "^3h6#GF64g#\$F^h23\$%^11^G9578)k90-~\$*m900-590}")
    private var secretKey: SecretKeySpec
    private var cipher: Cipher

    init {
        // The key material is picked from fixed positions of the seed
        val keyChars = charArrayOf(
            sSeedValue[11], sSeedValue[1], sSeedValue[28],
            sSeedValue[50], sSeedValue[65], sSeedValue[109],
            sSeedValue[125], sSeedValue[55], sSeedValue[36])
        val messageDigest: MessageDigest = MessageDigest.getInstance("MD5")
        // MD5 always yields 16 bytes, which makes this an AES-128 key.
        val digestOfPassword: ByteArray = messageDigest.digest(String(keyChars).toByteArray(charset("utf-8")))
        secretKey = SecretKeySpec(digestOfPassword, "AES")
        cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
    }

    @Throws(IllegalBlockSizeException::class, BadPaddingException::class, InvalidKeyException::class)
    fun Encrypt(text: String): String {
        var encryptResult: String = ""

        cipher.init(Cipher.ENCRYPT_MODE, secretKey)

        // Kotlin's toByteArray defaults to UTF-8, which matches the UTF-8 decoding in decrypt; the
        // padding always adds 1 to 16 bytes, so a 5-byte text becomes 16 bytes, or 32 hex
        // characters.
        var encryptedData = cipher.doFinal(text.toByteArray())

        val hexDigestOfEncrtyptedPassword = byte2hex(encryptedData)

        encryptResult = hexDigestOfEncrtyptedPassword.uppercase()

        return encryptResult
    }

    @Throws(IllegalBlockSizeException::class, BadPaddingException::class, InvalidKeyException::class)
    fun decrypt(text: String): String {

        cipher.init(Cipher.DECRYPT_MODE, secretKey)

        // Non-hex input throws NumberFormatException, and an odd-length string loses its last
        // character; ciphertext whose length is not a multiple of 16 bytes fails in doFinal.
        val decryptedData = cipher.doFinal(hex2Byte(text))

        return String(decryptedData, Charset.forName("utf-8"))
    }

    private fun hex2Byte(str: String): ByteArray {
        val bytes = ByteArray(str.length / 2)
        for (i in bytes.indices) {
            val value = str.substring(2 * i, 2 * i + 2)
            val number = value.toInt(16)
            // toInt(16) gives 0 to 255, and toByte wraps values above 127, e.g. "FF" becomes 255
            // and then -1.
            bytes[i] = number.toByte()
        }
        return bytes
    }

    private fun byte2hex(b: ByteArray): String {
        var hs = ""
        for (n in b.indices) {
            // Masking with 0xFF keeps negative bytes to two digits, e.g. -1 becomes "ff", and
            // single digits get a leading zero, e.g. 10 becomes "0a".
            val stmp: String = Integer.toHexString(b[n].toInt() and 0xFF)
            hs += if (stmp.length == 1) "0" + stmp else stmp
            if (n < b.size - 1)  hs += ""
        }
        return hs;
    }

}
