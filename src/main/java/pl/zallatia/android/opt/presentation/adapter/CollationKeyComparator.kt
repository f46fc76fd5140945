/*
 * Orders integer indexes by the collation keys held at those indexes, reversing the result when
 * asc is false.
 */
package pl.zallatia.android.opt.presentation.adapter

import java.text.CollationKey
import pl.zallatia.android.opt.infrastructure.util.IntComparator

internal class CollationKeyComparator(
    private val nameKeys: Array<CollationKey?>,
    private val fallbackKey: CollationKey,
    private val asc: Boolean
) :
    IntComparator() {
    override fun compare(lhs: Int, rhs: Int): Int {
        // Null keys compare as fallbackKey, so they all tie with one another.
        val result = (nameKeys[lhs] ?: fallbackKey).compareTo(nameKeys[rhs] ?: fallbackKey)

        return if (asc) result else -result
    }
}
