/*
 * Pairs Start and Bussines with codes 1 and 2. getApplicationVersion returns the matching
 * constant, or null for any other code such as 3.
 */
package pl.zallatia.android.wapromobile

enum class ApplicationVersion(private val _value: Int) {
    Start(1),
    Bussines(2);

    val value: Int
        get() = _value

    companion object {
        @JvmStatic
        fun getApplicationVersion(value: Int): ApplicationVersion? {
            for (item in values()) {
                if (item.value == value) {
                    return item
                }
            }
            return null
        }
    }
}
