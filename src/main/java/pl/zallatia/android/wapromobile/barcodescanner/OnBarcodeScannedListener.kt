/*
 * Callback through which a receiver delivers each scanned barcode string.
 */
package pl.zallatia.android.wapromobile.barcodescanner

interface OnBarcodeScannedListener {
    fun onBarcodeScanned(barcode: String)
}
