/*
 * Numeric codes for how an item index is printed. getType returns the entry with the matching
 * code, or KDontPrint when none matches, so its nullable result is never null.
 */
package pl.zallatia.android.wapromobile.printing

enum class IndexPrintMode(@get:JvmName("value") val value: Int) {
    KDontPrint(0), KPrintCatalogueIndex(1), KPrintTradeIndex(2);
    fun getValue(): Int = value

    companion object {
        @JvmStatic
        fun getType(value: Int): IndexPrintMode? {
            var result = KDontPrint
            for (item in values()) {
                if (result != KDontPrint) break

                if (item.value == value) {
                    result = item
                    break
                }
            }
            return result
        }
    }
}
