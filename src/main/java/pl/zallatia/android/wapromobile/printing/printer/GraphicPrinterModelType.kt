/*
 * Numbered graphic printer models with display names; getModel maps a stored number back to its
 * model.
 */
package pl.zallatia.android.wapromobile.printing.printer

enum class GraphicPrinterModelType private constructor(@get:JvmName("value") val value: Int, private val mName: String) {
    UNKNOWN(0, "- brak -"),
    HP_DESKJET(1, "HP Deskjet"),
    PCL3(2, "HP PCL3"),
    PCL5(3, "HP PCL5");
    fun getValue(): Int = value

    fun getName(): String {
        return mName
    }

    companion object {
        @JvmStatic
        fun getCount(): Int {
            return MODEL_COUNT
        }

        @JvmStatic
        fun getModel(value: Int): GraphicPrinterModelType {
            // Linear search that stops after the first match; an unmatched number such as 7 leaves
            // UNKNOWN, while 3 yields PCL5.
            var printerModelType: GraphicPrinterModelType = UNKNOWN

            val count = entries.size
            var i = 0
            while (i < count && printerModelType == UNKNOWN) {
                val g = entries[i]
                if (g.value == value) {
                    printerModelType = g
                }
                i++
            }

            return printerModelType
        }

        /**
         * Fixed count equal to the four entries, so it must change when entries are added or
         * removed.
         */
        private const val MODEL_COUNT = 4
    }
}
