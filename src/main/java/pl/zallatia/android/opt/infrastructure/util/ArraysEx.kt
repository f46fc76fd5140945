package pl.zallatia.android.opt.infrastructure.util

/**
 * Sorts values[begin, end) by the comparator.
 */
object ArraysEx {
    @JvmStatic
    fun sort(values: IntArray?, begin: Int, end: Int, c: IntComparator?) {
        DualPivotQuicksort.sort(values, begin, end, c)
    }
}
