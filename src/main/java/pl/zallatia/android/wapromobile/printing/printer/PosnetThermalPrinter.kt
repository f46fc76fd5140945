/*
 * Prints fiscal invoices: print builds a new FiscalDocumentPrint over the current connection using
 * the POSNET protocol and prints the invoice for the document's id, returning that call's result.
 */
package pl.zallatia.android.wapromobile.printing.printer

import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.PrinterProtocol
import pl.zallatia.android.wapromobile.printing.export.TextPrinterExporter
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.printing.prints.FiscalDocumentPrint

class PosnetThermalPrinter(printerConfiguration: PrinterConfiguration) : BasePrinter(printerConfiguration) {
    var mExporter: TextPrinterExporter? = null
    var printer: FiscalDocumentPrint? = null

    @Throws(Exception::class)
    override fun print(print: PrintBase, printOptions: PrintOptionsBase, fileName: String): Boolean {
        // A fresh instance replaces the stored one on every call; the options and file name are
        // not used.
        printer = FiscalDocumentPrint(mConnection, PrinterProtocol.POSNET)
        return printer!!.printInvoice(print.documentId, null)
    }
}
