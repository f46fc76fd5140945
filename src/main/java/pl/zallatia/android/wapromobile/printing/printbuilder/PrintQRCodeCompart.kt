/*
 * Turns a bitmap into printer bytes at build time. The builder takes its own bitmap, else the
 * inherited one, converts it with QRCodeBitmap.toEscStar using the center flag, and stores the
 * result through raw(), which clears the text. If that throws, the element gets no bytes and empty
 * text.
 */
package pl.zallatia.android.wapromobile.printing.printbuilder

import android.graphics.Bitmap

import pl.zallatia.android.wapromobile.printing.QRCodeBitmap

class PrintQRCodeCompart(init: PrintElement.Init<*>) : PrintElement(init) {
    open class Builder(row: PrintRow?) : PrintElement.Init<Builder>(row) {
        private var mLocalBitmap: Bitmap? = null
        private var center = true

        fun center(center: Boolean): PrintQRCodeCompart.Builder {
            this.center = center
            return this
        }

        /**
         * Keeps the bitmap out of mBitmap, so the built element's bitmap stays unset unless
         * mBitmap was assigned directly.
         */
        override fun bitmap(value: Bitmap?): PrintQRCodeCompart.Builder {
            mLocalBitmap = value
            return this
        }

        override fun build(): PrintElement {
            try {
                val bitmap = mLocalBitmap ?: mBitmap
                raw(QRCodeBitmap.toEscStar(bitmap, center))
            } catch (f: Exception) {
                mRawBytes = null
                mValue = ""
            }

            return PrintQRCodeCompart(this)
        }

        override fun self(): PrintQRCodeCompart.Builder {
            return this
        }
    }
}
