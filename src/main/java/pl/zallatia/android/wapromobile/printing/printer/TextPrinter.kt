package pl.zallatia.android.wapromobile.printing.printer

import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.export.TextPrinterExporter
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.utils.Validate

/***
 * Drukuje na drukarkach tekstowych (głównie alfanumerycznych)
 * @param printerConfiguration konfiguracja do wydruku
 */
class TextPrinter(printerConfiguration: PrinterConfiguration) : BasePrinter(printerConfiguration) {

    private var mExporter: TextPrinterExporter? = null
    /**
     * Drukuje wiadomość (generuje i wysyła plik wydruku do drukarki lub do ściezki pliku txt)
     *
     * @param print obiekt wiadomości do wydrukowania
     * @param printOptions opcje druku
     * @param fileName nazwa pliku do wydruku
     * @throws Exception
     */
    @Throws(Exception::class)
    override fun print(print: PrintBase, printOptions: PrintOptionsBase, fileName: String): Boolean {
        Validate.notNull(print)
        val outputCP = mPrinterConfiguration.codePage ?: 0
        var allSent = false
        val context = mPrinterConfiguration.context ?: return false
        mExporter = TextPrinterExporter(print, context)

        mExporter?.export()
        if(printOptions.isPrintToFile) {
            mExporter?.saveToFile(fileName, outputCP)
            allSent = true
        } else {
            val bytes = mExporter?.getBytes(outputCP)
            allSent = true
            for (i in 0 until printOptions.numOfCopies) {
                if (!allSent)
                    break
                var j = 0
                val sz = bytes!!.size
                for (data in bytes) {
                    allSent = mConnection?.sendBytes(data, data.size)!!
                    if (!allSent)
                        break

                    if (j < sz - 1) {
                        try {
                            Thread.sleep(400)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }

                    }
                    j++
                }
            }
        }
        return allSent
    }
}
