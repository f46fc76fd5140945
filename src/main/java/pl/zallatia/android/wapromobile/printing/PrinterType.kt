/*
 * Maps printer kinds to integer codes and back: value gives a kind's code and getType finds the
 * kind for a code.
 */
package pl.zallatia.android.wapromobile.printing

enum class PrinterType(@get:JvmName("value") val value: Int) {
    KPrinterNone(0),
    KGraphicA4(1),
    KTextA4(2),
    KMefaImprimanta(3),
    KThermal(4),
    KTextFilePrintout(5),
    KPdfFilePrintout(6),
    KGoogleCloudPrint(7),
    KBrotherPJ622(8),
    KPosnetThermal(9),
    KOtherApplication(10);
    fun getValue(): Int = value

    companion object {

        @JvmStatic
        fun getType(value: Int): PrinterType {
            var type = KPrinterNone
            for (printerType in values()) {
                // Keeps the first constant whose code matches, so getType(4) returns KThermal and
                // an unknown code such as 42 returns KPrinterNone.
                if (type == KPrinterNone && printerType.value == value) {
                    type = printerType
                }
            }
            return type
        }
    }
}
