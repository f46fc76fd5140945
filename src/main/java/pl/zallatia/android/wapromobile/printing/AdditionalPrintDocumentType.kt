/*
 * Numeric codes for the extra document kinds a printout can carry.
 */
package pl.zallatia.android.wapromobile.printing

enum class AdditionalPrintDocumentType(val value: Int) {
    None(0),
    Offer(1),
    ProformaInvoice(2)
}
