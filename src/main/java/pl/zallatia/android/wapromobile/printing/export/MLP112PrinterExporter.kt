/*
 * Printer variant built on ThermalPrinterExporter80sign that swaps in its own double-width command
 * pair and produces empty strings for bold and italic.
 */
package pl.zallatia.android.wapromobile.printing.export

import android.content.Context
import pl.zallatia.android.wapromobile.printing.printbuilder.PrintBase

class MLP112PrinterExporter(print: PrintBase, context: Context, isPrintLengthA4: Boolean) :
    ThermalPrinterExporter80sign(print, context, isPrintLengthA4) {

    override fun setDoubleWide(enable: Boolean): String {
        val bytes = if (enable)
            DOUBLE_WIDTH_ON
        else
            DOUBLE_WIDTH_OFF
        return String(bytes)
    }

    /**
     * Bold and italic requests produce no bytes for this printer.
     */
    override fun setBold(enable: Boolean): String {
        return ""
    }

    override fun setItalic(enable: Boolean): String {
        return ""
    }

    private companion object {
        val DOUBLE_WIDTH_ON = byteArrayOf(0x1b, 0x21, 0x20)
        val DOUBLE_WIDTH_OFF = byteArrayOf(0x1b, 0x21, 0x00)
    }
}
