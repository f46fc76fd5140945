package pl.zallatia.android.opt.presentation.shared

/**
 * Powinien być wywoływany po zeskanowaniu kodu kreskowego / QR, który nie jest znaleziony np. w słowniku artykułów
*/
interface OnScannedCodeNotFound {
  /**
   * Powinien być wywoływany po zeskanowaniu kodu kreskowego / QR, który nie jest znaleziony np. w słowniku artykułów
  */
  @Throws(Exception::class)
  fun scannedCodeNotFound(code: String): Boolean
}
