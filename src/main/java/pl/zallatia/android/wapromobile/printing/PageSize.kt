/*
 * Printout paper widths with numeric codes. getType returns the width whose code matches and falls
 * back to Page136Sign for any unknown code.
 */
package pl.zallatia.android.wapromobile.printing

enum class PageSize(val value: Int) {
    Page136Sign(0),
    Page80Sign(1),
    Page59Sign(2);

    companion object {
        @JvmStatic
        fun getType(value: Int): PageSize {
            var result = Page136Sign
            for (item in PageSize.values()) {
                if (result != Page136Sign) break

                if (item.value == value) {
                    result = item
                    break
                }
            }
            return result
        }
    }
}
