/*
 * Writes a document to a file instead of a device: PDF-type printer types go through
 * PDFFileExporter with the options' colour setting, and all other types go through
 * TextFileExporter, each exporting and then saving to fileName with the configured code page.
 */
package pl.zallatia.android.wapromobile.printing.printer

import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.PrinterType
import pl.zallatia.android.wapromobile.printing.export.PDFFileExporter
import pl.zallatia.android.wapromobile.printing.export.TextFileExporter
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase

class TextFilePrinter(printerConfiguration: PrinterConfiguration) : BasePrinter(printerConfiguration) {
    private var mExporter: TextFileExporter? = null
    private var mPDFExporter: PDFFileExporter? = null

    @Throws(Exception::class)
    override fun print(print: PrintBase, printOptions: PrintOptionsBase, fileName: String): Boolean {
        var result = true
        // Null code page and printer type settings both fall back to 0 before use.
        val codePage = if (mPrinterConfiguration.codePage != null) mPrinterConfiguration.codePage!! else 0
        val printerType = PrinterType.getType(if (mPrinterConfiguration.printerType != null) mPrinterConfiguration.printerType!! else 0)

        // PDF file for PDF-based printer types, plain text file otherwise
        when(printerType) {
            // This branch reports true whenever no exception is thrown, since the exporter returns
            // no result here.
            PrinterType.KPdfFilePrintout, PrinterType.KOtherApplication, PrinterType.KGoogleCloudPrint -> {
                mPDFExporter = PDFFileExporter(print, mPrinterConfiguration.context)
                mPDFExporter!!.setUseColors(printOptions.isUseColors)
                mPDFExporter!!.export()
                mPDFExporter!!.saveToFile(fileName, codePage)
            }

            else -> {
                val context = mPrinterConfiguration.context

                // Only the text path checks the context, returning false without writing anything
                // when it is missing.
                if (context != null) {
                    mExporter = TextFileExporter(print, context)

                    mExporter!!.export()
                    mExporter!!.saveToFile(fileName, codePage)
                } else
                    result = false
            }
        }

        return result
    }
}
