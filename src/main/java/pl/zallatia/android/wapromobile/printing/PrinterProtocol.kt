/*
 * Printer communication protocol codes. getType returns the matching protocol or None for unknown
 * codes, and @get:JvmName lets the property getter coexist with getValue().
 */
package pl.zallatia.android.wapromobile.printing

enum class PrinterProtocol(@get:JvmName("value") val value: Int) {
    None(0),
    THERMAL(1),
    POSNET(2);
    fun getValue(): Int = value

    companion object {

        @JvmStatic
        fun getType(value: Int): PrinterProtocol {
            var result = None
            for (item in values()) {
                if (result != None) break

                if (item.value == value) {
                    result = item
                    break
                }
            }
            return result
        }
    }
}
