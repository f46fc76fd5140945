/*
 * Maps stored integer codes to chart kinds: getType returns the first constant whose value
 * matches, and falls back to PIE for unknown codes.
 */
package pl.zallatia.android.wapromobile.charts

enum class ChartKind(val value: Int) {
        PIE(0),
        BAR(1);

        companion object {
            @JvmStatic
            fun getType(value: Int): ChartKind {
                var result: ChartKind? = null
                for (item in ChartKind.values()) {
                    if (result != null) break
                    if (item.value == value) result = item
                }
                return result ?: PIE
            }

        }
}
