/*
 * Picks the printer driver object for a configured printer type, taking into account whether
 * output goes to a file. The text, graphic, thermal, Brother and Posnet types get their own driver
 * only when not printing to file. The file, PDF, other-application and cloud types always get
 * TextFilePrinter. After the type switch, any file request still without a driver falls back to
 * TextFilePrinter, so with printToFile set the result is never null.
 */
package pl.zallatia.android.wapromobile.printing

import pl.zallatia.android.wapromobile.printing.printer.BrotherPrinter
import pl.zallatia.android.wapromobile.printing.printer.IPrinter
import pl.zallatia.android.wapromobile.printing.printer.PCLPrinter
import pl.zallatia.android.wapromobile.printing.printer.PosnetThermalPrinter
import pl.zallatia.android.wapromobile.printing.printer.TextFilePrinter
import pl.zallatia.android.wapromobile.printing.printer.TextPrinter
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinter

class PrinterFactory {

    companion object {
        @JvmStatic
        fun getPrinter(printerConfiguration: PrinterConfiguration, printToFile: Boolean): IPrinter? {
            var printer: IPrinter? = null
            // A null printer type is looked up as 0. With printToFile false, an unmatched type
            // returns null.
            when (PrinterType.getType(printerConfiguration.getPrinterType() ?: 0)) {
                PrinterType.KTextA4 ->
                    if (!printToFile)
                        printer = TextPrinter(printerConfiguration)
                PrinterType.KGraphicA4 ->
                    if (!printToFile)
                        printer = PCLPrinter(printerConfiguration)
                PrinterType.KThermal ->
                    if (!printToFile)
                        printer = ThermalPrinter(printerConfiguration)
                PrinterType.KBrotherPJ622 ->
                    if (!printToFile)
                        printer = BrotherPrinter(printerConfiguration)
                PrinterType.KPosnetThermal ->
                    if (!printToFile)
                        printer = PosnetThermalPrinter(printerConfiguration)
                PrinterType.KTextFilePrintout,
                PrinterType.KPdfFilePrintout,
                PrinterType.KOtherApplication,
                PrinterType.KGoogleCloudPrint ->
                    printer = TextFilePrinter(printerConfiguration)
                else -> printer = null
            }
            // This fallback gives device types a file printer when printToFile is true.
            if (printToFile && printer == null)
                return TextFilePrinter(printerConfiguration)
            return printer
        }
    }
}
