package pl.zallatia.android.wapromobile.printing.printer

import kotlin.jvm.JvmStatic

//region enums
/**
 * Modele drukarek termicznych
 */
enum class ThermalPrinterModelType(
        /**
         * Pobiera wartość modelu drukarki termicznej
         */
        @get:JvmName("value") val value: Int,
        /**
         * Pobiera nazwę modelu drukarki termicznej
         */
        @get:JvmName("getName")
        val mName: String) {
    UNKNOWN(0, "- brak -"),
    /**
     * The MEFA.
     */
    MEFA(1, "MEFA"),
    /**
     * The MEFAIMPRIMANTA.
     */
    MEFA_IMPRIMANTA(2, "MEFA IMPRIMANTA"),
    VLINE(3, "VLine"),
    /**
     * The EXTECH.
     */
    EXTECH(4, "EXTECH"),
/**
 * The Compart.
 */
COMPART(5, "COMPART MLP-112i");
    fun getValue(): Int = value




    companion object {

        /**
         * Pobiera drukarke po wartości
         *
         * @param value the value
         * @return the model
         */
        @JvmStatic
        fun getModel(value: Int): ThermalPrinterModelType {
            var printerThermalModelType = UNKNOWN
            for (i in 0 until values().size) {
                if (printerThermalModelType != UNKNOWN)
                    break

                val thermalPrinterModelType = values()[i]
                if (thermalPrinterModelType.value == value) {
                    printerThermalModelType = thermalPrinterModelType
                }
            }
            return printerThermalModelType
        }

        /**
         * Pobiera ilosc
         *
         * @return the count
         */
        @JvmStatic
        val count: Int
            get() = values().size
    }
    //endregion
}
