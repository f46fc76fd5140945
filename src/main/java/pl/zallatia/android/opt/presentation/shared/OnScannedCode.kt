package pl.zallatia.android.opt.presentation.shared

/** Obsługa zdarzenia po zeskanowaniu kodu kreskowego/QR
 * */
interface OnScannedCode {

  /**
   * Receives the scanned barcode or QR content as text.
   */
  fun scannedCode(code: String)

}
