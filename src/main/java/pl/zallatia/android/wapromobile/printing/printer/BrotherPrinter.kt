/*
 * Printer for the Brother configuration; its print ignores the document, options and file name and
 * returns false without touching the connection.
 */
package pl.zallatia.android.wapromobile.printing.printer

import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase

class BrotherPrinter(printerConfiguration: PrinterConfiguration) : BasePrinter(printerConfiguration) {
    @Throws(Exception::class)
    override fun print(print: PrintBase, printOptions: PrintOptionsBase, fileName: String): Boolean {
        return false
    }
}
