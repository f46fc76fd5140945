/*
 * Compares two ints for the sort routines here; the callers only use the sign of the result.
 */
package pl.zallatia.android.opt.infrastructure.util

abstract class IntComparator {
    @Throws(Exception::class)
    abstract fun compare(lhs: Int, rhs: Int): Int
}
