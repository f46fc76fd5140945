/*
 * Maps the stored integer codes 0 to 4 onto favourite-product modes.
 */
package pl.zallatia.android.wapromobile.entity.favourite

enum class FavouriteMode(val value: Int) {

    DISABLED(0),
    SHARED(1),
    BY_CUSTOMER(2),
    BY_DOC_TYPE(3),
    BY_CUSTOMER_AND_DOC_TYPE(4);

    companion object {

        // Unknown values fall back to SHARED
        @JvmStatic
        fun fromValue(value: Int): FavouriteMode {
            // For example, fromValue(9) returns SHARED, not DISABLED.
            return FavouriteMode.values().firstOrNull { it.value == value } ?: SHARED
        }
    }
}
