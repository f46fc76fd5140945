/*
 * Printer model codes. getValue exposes the private code, and getType returns the model with that
 * code or None for an unknown code.
 */
package pl.zallatia.android.wapromobile.printing

  enum class PrinterModel (private val value : Int)
    {
        None(0),
        Default(1),
        Online(2);

    fun getValue(): Int = value


    companion object {

        @JvmStatic
        fun getType(value: Int): PrinterModel {
            var result = PrinterModel.None
            for (item in values()) {
                if (result != PrinterModel.None) break

                if (item.value == value) {
                    result = item
                    break
                }

            }
            return result
        }
    }
}
