/*
 * Maps numeric language codes to enum constants. getType scans every constant and returns null for
 * an unknown code such as 0.
 */
package pl.zallatia.android.wapromobile.synchronize

enum class LanguageType private constructor(private val _value: Int) {
    Polish(1),
    English(2),
    Deutch(3);

    val value: Int
        get() = _value

    companion object {
        @JvmStatic
        fun getType(value: Int): LanguageType? {
            for (type in LanguageType.values()) {
                if (type.value == value) {
                    return type
                }
            }

            return null
        }
    }
}
