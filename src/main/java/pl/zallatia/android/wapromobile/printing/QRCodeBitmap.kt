/*
 * Turns a bitmap into an ESC/POS byte stream that prints it as black-and-white raster bands 24
 * dots high. The image is first shrunk to at most 832 pixels wide and brought to ARGB_8888. Each
 * band then becomes one bit-image command, with every column packed into three bytes by a
 * luminance threshold. Alignment and line spacing are set before the bands and restored after
 * them, and a null bitmap yields an empty array.
 */
package pl.zallatia.android.wapromobile.printing

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt

class QRCodeBitmap private constructor() {

    companion object {

        private const val MAX_PRINT_WIDTH = 832

        @JvmStatic
        fun toEscStar(src: Bitmap?, center: Boolean): ByteArray {
            if (src == null) {
                return ByteArray(0)
            }
            var scaled: Bitmap = src
            if (src.width > MAX_PRINT_WIDTH) {
                // Keeps the aspect ratio: 1000x500 becomes 832x416. The floor of 1 stops very flat
                // images from scaling to zero rows.
                val h = max(1, ((MAX_PRINT_WIDTH.toDouble() / src.width) * src.height).roundToInt())
                val resized: Bitmap? = Bitmap.createScaledBitmap(src, MAX_PRINT_WIDTH, h, true)
                if (resized != null) {
                    scaled = resized
                }
            }

            // konwersja do ARGB_8888, jeśli bitmapa ma inny format
            val bitmap = if (scaled.config != Bitmap.Config.ARGB_8888) {
                val converted = scaled.copy(Bitmap.Config.ARGB_8888, false)
                // If the copy yields null, the bitmap is read in its original format; getPixel
                // still returns ARGB ints.
                converted ?: scaled
            } else {
                scaled
            }

            val w = bitmap.width
            val h = bitmap.height
            val bandHeight = 24
            // Ceiling division: 50 rows give 3 bands, and the rows past h in the last band stay
            // blank.
            val bandCount = (h + bandHeight - 1) / bandHeight

            val out = ByteArrayOutputStream(bandCount * (3 + w * 3 + 4) + 8)

            // ESC a n — wyrównanie, 1 = do środka
            out.write(0x1B)
            out.write(0x61)
            out.write(if (center) 1 else 0)

            // ESC 3 24 — odstęp między liniami
            out.write(0x1B)
            out.write(0x33)
            // Equals bandHeight, so consecutive bands print with no gap between them.
            out.write(24)

            for (yBand in 0 until h step bandHeight) {
                // ESC * m nL nH — tryb obrazka, 24 pkt, podwójna gęstość
                out.write(0x1B)
                out.write(0x2A)
                out.write(0x21)
                // Width as a little-endian 16-bit count: 832 becomes 0x40 followed by 0x03.
                out.write(w and 0xFF)
                out.write(w shr 8 and 0xFF)

                for (x in 0 until w) {
                    for (b in 0 until 3) {
                        var byteVal = 0
                        for (bit in 0 until 8) {
                            // Each of the three bytes covers 8 rows of column x, with the top row
                            // in bit 7.
                            val y = yBand + b * 8 + bit
                            if (y < h) {
                                val pixel = bitmap.getPixel(x, y)
                                val r = pixel shr 16 and 0xFF
                                val g = pixel shr 8 and 0xFF
                                val bl = pixel and 0xFF
                                // Integer luma with weights 299/587/114 per mille. Pure red gives
                                // 76, which is under 128, so it prints dark. Alpha is ignored.
                                val gray = (r * 299 + g * 587 + bl * 114) / 1000
                                // Ciemny piksel = bit 1
                                if (gray < 128) {
                                    byteVal = byteVal or (1 shl (7 - bit))
                                }
                            }
                        }
                        out.write(byteVal)
                    }
                }
                // LF — przejście do następnego pasa
                out.write(0x0A)
            }

            // ESC 2 — przywracanie domyślnego interlinia
            out.write(0x1B)
            out.write(0x32)

            // ESC a 0 — przywracanie wyrównania do lewej
            out.write(0x1B)
            out.write(0x61)
            out.write(0)

            return out.toByteArray()
        }
    }
}
