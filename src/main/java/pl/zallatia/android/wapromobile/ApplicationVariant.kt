/*
 * Gives each of the four application variants an integer code from 1 to 4. getApplicationVariant
 * maps a code back by linear search, e.g. 2 gives MobileStorekeeper and 5 gives null.
 */
package pl.zallatia.android.wapromobile

enum class ApplicationVariant(private val _value: Int) {
    MobileTrader(1),
    MobileStorekeeper(2),
    MobileStocktakingBest(3),
    MobileStocktakingSoftlab(4);

    val value: Int
        get() = _value

    companion object {
        @JvmStatic
        fun getApplicationVariant(value: Int): ApplicationVariant? {
            for (item in values()) {
                if (item.value == value) {
                    return item
                }
            }
            return null
        }
    }
}
