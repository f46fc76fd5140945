/*
 * Builds and prepares the printout object for a stored document, chosen by document kind and paper
 * width. getDocumentPrint maps the numeric type through DocumentType.getType to one of seven print
 * families. It then takes the wide, 80-sign or 59-sign variant of that family from pageSize, and
 * printing to a file always takes the wide variant. create is called with the document id before
 * the object is returned, so callers get a prepared print, or null when the kind has no print.
 */
package pl.zallatia.android.wapromobile.printing

import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.printing.prints.FinancialDocumentPrint
import pl.zallatia.android.wapromobile.printing.prints.FinancialDocumentPrint59sign
import pl.zallatia.android.wapromobile.printing.prints.FinancialDocumentPrint80sign
import pl.zallatia.android.wapromobile.printing.prints.OfferDocumentPrint
import pl.zallatia.android.wapromobile.printing.prints.OfferDocumentPrint59sign
import pl.zallatia.android.wapromobile.printing.prints.OfferDocumentPrint80sign
import pl.zallatia.android.wapromobile.printing.prints.OrderDocumentPrint
import pl.zallatia.android.wapromobile.printing.prints.OrderDocumentPrint59sign
import pl.zallatia.android.wapromobile.printing.prints.OrderDocumentPrint80sign
import pl.zallatia.android.wapromobile.printing.prints.ProformaInvoiceDocumentPrint
import pl.zallatia.android.wapromobile.printing.prints.ProformaInvoiceDocumentPrint59sign
import pl.zallatia.android.wapromobile.printing.prints.ProformaInvoiceDocumentPrint80sign
import pl.zallatia.android.wapromobile.printing.prints.TradeDocumentPrint
import pl.zallatia.android.wapromobile.printing.prints.TradeDocumentPrint59sign
import pl.zallatia.android.wapromobile.printing.prints.TradeDocumentPrint80sign
import pl.zallatia.android.wapromobile.printing.prints.WarehouseDocumentPrint
import pl.zallatia.android.wapromobile.printing.prints.WarehouseDocumentPrint59sign
import pl.zallatia.android.wapromobile.printing.prints.WarehouseDocumentPrint80sign

class DocumentPrintFactory {
    companion object {

        @JvmStatic
        @JvmOverloads
        @Throws(Exception::class)
        fun getDocumentPrint(documentId: Int?, documentType: Int?, printOptions: PrintOptionsBase?, pageSize: PageSize = PageSize.Page136Sign): PrintBase? {
            var printBase: PrintBase? = null
            // A null printOptions counts as not printing to file, and it is still passed on
            // unchanged to the chosen print's constructor.
            val printToFile = if (printOptions != null) printOptions.isPrintToFile else false
            // A null documentType is looked up as 0.
            when (DocumentType.getType(documentType ?: 0)) {
                DocumentType.Faktura -> {
                    printBase = when {
                        // The printToFile test sits in the first branch, so file output wins over
                        // an 80-sign or 59-sign pageSize.
                        pageSize == PageSize.Page136Sign || printToFile -> TradeDocumentPrint(printOptions, false)
                        pageSize == PageSize.Page80Sign -> TradeDocumentPrint80sign(printOptions, false)
                        pageSize == PageSize.Page59Sign -> TradeDocumentPrint59sign(printOptions, false)
                        else -> null
                    }
                }
                DocumentType.Paragon -> {
                    printBase = when {
                        // Receipts use the same three classes as invoices and differ only in the
                        // true flag passed to each constructor.
                        pageSize == PageSize.Page136Sign || printToFile -> TradeDocumentPrint(printOptions, true)
                        pageSize == PageSize.Page80Sign -> TradeDocumentPrint80sign(printOptions, true)
                        pageSize == PageSize.Page59Sign -> TradeDocumentPrint59sign(printOptions, true)
                        else -> null
                    }
                }
                // Both order directions share one print family.
                DocumentType.ZamowienieOdb,
                DocumentType.ZamowienieDost -> {
                    printBase = when {
                        pageSize == PageSize.Page136Sign || printToFile -> OrderDocumentPrint(printOptions)
                        pageSize == PageSize.Page80Sign -> OrderDocumentPrint80sign(printOptions)
                        pageSize == PageSize.Page59Sign -> OrderDocumentPrint59sign(printOptions)
                        else -> null
                    }
                }
                // Kw and Kp documents share the financial print family.
                DocumentType.Kw,
                DocumentType.Kp -> {
                    printBase = when {
                        pageSize == PageSize.Page136Sign || printToFile -> FinancialDocumentPrint(printOptions)
                        pageSize == PageSize.Page80Sign -> FinancialDocumentPrint80sign(printOptions)
                        pageSize == PageSize.Page59Sign -> FinancialDocumentPrint59sign(printOptions)
                        else -> null
                    }
                }
                // These eight warehouse kinds share one print family, so a new warehouse kind must
                // be added to this list before it can be printed.
                DocumentType.Su,
                DocumentType.Wz,
                DocumentType.Mw,
                DocumentType.RO,
                DocumentType.RW,
                DocumentType.PW,
                DocumentType.PZ,
                DocumentType.REM -> {
                    printBase = when {
                        pageSize == PageSize.Page136Sign || printToFile -> WarehouseDocumentPrint(printOptions)
                        pageSize == PageSize.Page80Sign -> WarehouseDocumentPrint80sign(printOptions)
                        pageSize == PageSize.Page59Sign -> WarehouseDocumentPrint59sign(printOptions)
                        else -> null
                    }
                }
                DocumentType.Offer -> {
                    printBase = when {
                        pageSize == PageSize.Page136Sign || printToFile -> OfferDocumentPrint(printOptions)
                        pageSize == PageSize.Page80Sign -> OfferDocumentPrint80sign(printOptions)
                        pageSize == PageSize.Page59Sign -> OfferDocumentPrint59sign(printOptions)
                        else -> null
                    }
                }
                DocumentType.ProformaInvoice -> {
                    printBase = when {
                        pageSize == PageSize.Page136Sign || printToFile -> ProformaInvoiceDocumentPrint(printOptions)
                        pageSize == PageSize.Page80Sign -> ProformaInvoiceDocumentPrint80sign(printOptions)
                        pageSize == PageSize.Page59Sign -> ProformaInvoiceDocumentPrint59sign(printOptions)
                        else -> null
                    }
                }
                else -> printBase = null
            }

            // This step is skipped when no print matched, so a null result means create was never
            // called. Any exception from create propagates and nothing is returned.
            printBase?.create(documentId)

            return printBase
        }
    }
}
