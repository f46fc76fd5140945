/*
 * Builds a barcode element as raw printer bytes from a numeric code, falling back to an empty
 * value when the text cannot be encoded.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

import java.io.ByteArrayOutputStream

class PrintBarcodeCompart(init: PrintElement.Init<*>) : PrintElement(init) {
    open class Builder(row: PrintRow) : PrintElement.Init<Builder>(row) {
        private var barcodeText: String? = null

        fun barcodeText(text: String?): Builder {
            this.barcodeText = text
            return this
        }

        override fun self(): Builder {
            return this
        }

        /**
         * Encoding happens in build, so barcodeText must be set first.
         */
        override fun build(): PrintElement {
            val gskBytes = buildGSKBytes(barcodeText)
            if (gskBytes != null)
                raw(gskBytes)
            else
                mValue = ""
            return PrintBarcodeCompart(this)
        }

        private fun buildGSKBytes(barcode: String?): ByteArray? {
            if (barcode.isNullOrBlank()) return null

            // Only the part before the first semicolon counts, trimmed; any non-digit character
            // rejects it.
            val code = barcode.split(";")[0].trim()
            if (!code.matches(Regex("\\d+"))) return null

            val len = code.length
            val barcodeType: Int
            val codeLen: Int
            // Only 8- and 13-digit codes are accepted, and their last digit is dropped, e.g.
            // "5901234123457" sends "590123412345" with codeLen 12.
            when (len) {
                8 -> { barcodeType = 68; codeLen = 7 }
                13 -> { barcodeType = 67; codeLen = 12 }
                else -> return null
            }

            val gskCode = code.substring(0, codeLen)
            val gskBytes = gskCode.toByteArray()

            // Polecenia ESC/POS: wysokość (GS h), szerokość (GS w), pozycja opisu (GS H) i druk kodu EAN (GS k)
            val out = ByteArrayOutputStream()
            with(out) {
                write(0x1D); write(0x68); write(0x3C)
                write(0x1D); write(0x77); write(0x02)
                write(0x1D); write(0x48); write(0x02)
                write(0x1D); write(0x6B); write(barcodeType)
                // The digit count is sent before the digits themselves.
                write(codeLen)
                write(gskBytes, 0, gskBytes.size)
            }

            return out.toByteArray()
        }
    }
}
