/*
 * Lists the operation ranges that access checks bind as @Range. getType returns the constant with
 * the given value, and KOdczyt both for 1 and for any value outside 1 to 6.
 */
package pl.zallatia.android.wapromobile.repository.accessDefinition

enum class AccessRange(val value: Int) {
    KOdczyt(1),
    KModyfikacja(2),
    KUsuwanie(3),
    KDodawanie(4),
    KZatwierdzanie(5),
    KKopiowanie(6);

    companion object {
        @JvmStatic
        fun getType(value: Int): AccessRange {
            var type = AccessRange.KOdczyt

            val length = values().size
            var ix = 0
            while (ix < length && type == AccessRange.KOdczyt) {
                val type1 = values()[ix]
                if (type1.value == value) {
                    type = type1
                }
                ++ix
            }
            return type
        }
    }
}
