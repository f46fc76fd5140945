/*
 * Prints a PrintBase on a thermal receipt printer. The configured model number picks an exporter,
 * which renders the document and then either saves it to a file or yields byte chunks. In the byte
 * case, print sends those chunks over mConnection once per copy. The same model number also sets
 * the page width reported by pageSize and the end-line count. A model number that matches no enum
 * entry gives no exporter, so print returns false, and it falls back to the widest page size.
 */
package pl.zallatia.android.wapromobile.printing.printer

import pl.zallatia.android.wapromobile.printing.PageSize
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.export.ExtechExporter
import pl.zallatia.android.wapromobile.printing.export.MLP112PrinterExporter
import pl.zallatia.android.wapromobile.printing.export.MefaImprimantaExporter
import pl.zallatia.android.wapromobile.printing.export.TextFileExporter
import pl.zallatia.android.wapromobile.printing.export.ThermalPrinterExporter
import pl.zallatia.android.wapromobile.printing.export.ThermalPrinterExporter80sign
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase
import pl.zallatia.android.wapromobile.utils.Validate

/**
 * Drukuje na drukarkach termicznych (paragonowych)
 * @param printerConfiguration konfiguracja do wydruku
 */
class ThermalPrinter(printerConfiguration: PrinterConfiguration) : BasePrinter(printerConfiguration) {

    private var mExporter: ThermalPrinterExporter? = null
    /**
     * Recomputed from the configuration on every read. EXTECH and VLINE give 4, and every other
     * model, UNKNOWN included, gives 2.
     */
    private val mCountEndLine: Int
        get() {
            val printerThermal = ThermalPrinterModelType
                    .getModel(mPrinterConfiguration.printerThermalModelType ?: 0)
            return when (printerThermal) {
                ThermalPrinterModelType.MEFA, ThermalPrinterModelType.MEFA_IMPRIMANTA, ThermalPrinterModelType.COMPART -> 2
                ThermalPrinterModelType.EXTECH,ThermalPrinterModelType.VLINE -> 4
                else -> 2
            }
        }

    /**
     * Drukuje wiadomość (generuje i wysyła plik wydruku do drukarki lub do ściezki pliku txt)
     *
     * @param print Obiekt wiadomości do wydrukowania
     * @param printOptions opcje druku
     * @param fileName nazwa pliku do wydruku
     * @throws Exception
     */
    @Throws(Exception::class)
    override fun print(print: PrintBase, printOptions: PrintOptionsBase, fileName: String): Boolean {
        var allSent: Boolean
        allSent = true


        Validate.notNull(print)
        mExporter = getExporter(print)
        // The code page is set only when the exporter is a TextFileExporter. A null exporter
        // simply fails this is-check and is rejected just below.
        if(mExporter is TextFileExporter) {
            (mExporter as TextFileExporter).setOutputCodePage(mPrinterConfiguration.codePage ?: 0)
        }

        if (null == mExporter)
            return false

        mExporter?.export()
        if (printOptions.isPrintToFile) {
            mExporter?.saveToFile(fileName, mPrinterConfiguration.codePage ?: 0)
        } else {
            val bytes = mExporter?.getBytes(mPrinterConfiguration.codePage ?: 0)

            // Every copy resends the same chunk list. The first failed send stops all later
            // copies, so print returns false. With numOfCopies at zero or below, nothing is sent
            // and true is returned.
            for (i in 0 until printOptions.numOfCopies) {
                if (!allSent)
                    break
                // Only the COMPART model yields an MLP112PrinterExporter. For it, each copy starts
                // with a sendBytes call passing an empty array and length 3.
                if (mExporter is MLP112PrinterExporter) {
                    mConnection?.sendBytes(ByteArray(0), 3)
                    Thread.sleep(5)
                }

                var j = 0
                val sz = bytes!!.size
                var data: ByteArray?
                val iterator = bytes!!.iterator()
                while (iterator.hasNext()) {
                    data = iterator.next()
                    // Null or empty chunks are skipped without a send but still advance j, so the
                    // delay test below uses the position in the whole list.
                    if (data != null && data.isNotEmpty()) {
                        allSent = mConnection?.sendBytes(data, data.size) ?: false

                        if (!allSent) {
                            break
                        }
                        // Delay zostaj jeśli nie jest to drukarka MLP112
                        if (mExporter !is MLP112PrinterExporter) {
                            // The 100 ms pause falls only between chunks, not after the last one.
                            // For example, with sz 3 the pauses follow chunks at j 0 and 1.
                            if (j < sz - 1) {
                                Thread.sleep(100)
                            }
                        }
                    }
                    j++
                }
                // The closing call for MLP112 is sent only when the whole copy went out.
                if (allSent && (mExporter is MLP112PrinterExporter)) {
                    mConnection?.sendBytes(ByteArray(0), 3)
                }
                // The 5-second pause follows every copy, including the last one.
                if (printOptions.isPauseAfterFormFeed) {
                    Thread.sleep(5000)
                }
            }
        }
        // In file mode allSent stays true, because nothing checks what saveToFile did.
        return allSent
    }

    //region getters
    /**
     * Pobiera eksporter do formatu wydruku
     *
     * @param print obiekt wiadomości do wydrukowania
     * @return Eksporter odpowiedniego typu
     */
    private fun getExporter(print: PrintBase): ThermalPrinterExporter? {
        // A model number of 0 or any unmatched value maps to UNKNOWN, which reaches the else
        // branch and returns null. A missing context also returns null.
        val thermalPrinterModelType = ThermalPrinterModelType.getModel(mPrinterConfiguration.printerThermalModelType ?: 0)
        val context = mPrinterConfiguration.context
                ?: return null
        val printLengthA4 = mPrinterConfiguration.printLengthA4 ?: false
        when (thermalPrinterModelType) {
            ThermalPrinterModelType.EXTECH -> return ExtechExporter(print, context, printLengthA4)
            ThermalPrinterModelType.MEFA_IMPRIMANTA -> return MefaImprimantaExporter(print, context, mPrinterConfiguration?.codePage ?: 0, printLengthA4)
            ThermalPrinterModelType.COMPART -> {
                // COMPART is the only model built on the MLP112 exporter. That type is what
                // switches print to the framed, delay-free sending path.
                val exporter = MLP112PrinterExporter(print, context, printLengthA4)
                exporter.setIsCompart(true)
                return exporter
            }
            ThermalPrinterModelType.MEFA, ThermalPrinterModelType.VLINE -> return ThermalPrinterExporter80sign(print, context, printLengthA4)
            else -> return null
        }
    }

    /**
     * Pobiera wielkość stron
     *
     * @return the page size
     */
    override val pageSize: PageSize get() {
        val thermalPrinterModelType = ThermalPrinterModelType.getModel(mPrinterConfiguration.printerThermalModelType ?: 0)
        when (thermalPrinterModelType) {
            // These four models share the 80-sign width. MEFA_IMPRIMANTA gets 59 signs, and
            // UNKNOWN falls through to 136 signs.
            ThermalPrinterModelType.EXTECH, ThermalPrinterModelType.MEFA, ThermalPrinterModelType.COMPART, ThermalPrinterModelType.VLINE -> return PageSize.Page80Sign
            ThermalPrinterModelType.MEFA_IMPRIMANTA -> return PageSize.Page59Sign
            else -> return PageSize.Page136Sign
        }
    }

    fun getmCountEndLine(): Int {
        return mCountEndLine
    }

}
