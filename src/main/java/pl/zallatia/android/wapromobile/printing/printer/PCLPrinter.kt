/*
 * Prints a document on PCL printers: getExporter picks a PCL3 or PCL5 exporter from the configured
 * graphic model, and print sets its code page and copy count, exports, then either saves to the
 * given file or streams the byte chunks over the connection. A missing context or an unknown model
 * gives no exporter and a false result.
 */
package pl.zallatia.android.wapromobile.printing.printer

import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.export.PCL3Exporter
import pl.zallatia.android.wapromobile.printing.export.PCL5Exporter
import pl.zallatia.android.wapromobile.printing.export.PCLExporter
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase

class PCLPrinter(printerConfiguration: PrinterConfiguration) : BasePrinter(printerConfiguration) {
    private var mPClExporter: PCLExporter? = null

    @Throws(Exception::class)
    override fun print(print: PrintBase, printOptions: PrintOptionsBase, fileName: String): Boolean {
        var result = true

        mPClExporter = getExporter(print)

        if (mPClExporter != null) {
            val codePage = if (mPrinterConfiguration.codePage != null) mPrinterConfiguration.codePage!! else 0

            mPClExporter!!.setCodePage(codePage)

            mPClExporter!!.setNumberOfCopies(printOptions.numOfCopies)

            mPClExporter!!.export()

            if (printOptions.isPrintToFile)
                mPClExporter!!.saveToFile(fileName, codePage) // drukowanie do pliku
            else {
                val byteData = mPClExporter!!.getBytes(codePage)
                // When the exporter handles copies itself the data is sent once; otherwise it is
                // resent per copy, so 3 copies without multi-copy support gives 3 passes, and 0
                // copies sends nothing yet returns true.
                val iterationCount = if (mPClExporter!!.canPrintMultipleCopies()) 1 else printOptions.numOfCopies

                run {
                    var i = 0
                    // A failed send breaks the chunk loop, and the false result also stops any
                    // further copies.
                    while (i < iterationCount && result) {
                        for (bytes in byteData) {
                            result = mConnection!!.sendBytes(bytes, bytes.size)

                            if (!result)
                                break
                        }

                        // Waits 400 ms after each copy when the options ask for a pause after form
                        // feed.
                        if (printOptions.isPauseAfterFormFeed)
                            Thread.sleep(400)

                        i++
                    }
                }
            }
        } else
            result = false

        return result
    }

    private fun getExporter(print: PrintBase): PCLExporter? {
        var result: PCLExporter? = null

        // A null model number becomes 0, which maps to UNKNOWN and so to no exporter; a null code
        // page likewise falls back to 0 in print.
        val printerGraphicModelType = GraphicPrinterModelType.getModel(if (mPrinterConfiguration.printerGraphicModelType != null) mPrinterConfiguration.printerGraphicModelType!! else 0)
        val context = mPrinterConfiguration.context
        if (context != null) {
            when (printerGraphicModelType) {
                GraphicPrinterModelType.HP_DESKJET, GraphicPrinterModelType.PCL3 -> result = PCL3Exporter(print, context)

                GraphicPrinterModelType.PCL5 -> result = PCL5Exporter(print, context)

                else -> { result = null }
            }
        }

        return result
    }
}
