/*
 * Sorts part of an int array in place by quicksort, ordering elements with an IntComparator.
 * Unlike DualPivotQuicksort, end here is an inclusive index, and exceptions from the comparator
 * reach the caller.
 */
package pl.zallatia.android.opt.infrastructure.util

object Quicksort {
    @JvmStatic
    @Throws(Exception::class)
    fun sort(values: IntArray?, begin: Int, end: Int, c: IntComparator?) {
        if (values == null || values.size == 0 || c == null) {
            return
        }
        quicksort(values, begin, end, c)
    }

    @Throws(Exception::class)
    private fun quicksort(l: IntArray, low: Int, high: Int, c: IntComparator) {
        var i = low
        var j = high
        // The middle element is the pivot; for example, low 0 and high 9 pick index 4.
        val pivot = l[low + (high - low) / 2]
        while (i <= j) {
            while (c.compare(l[i], pivot) < 0) {
                i++
            }
            while (c.compare(l[j], pivot) > 0) {
                j--
            }
            if (i <= j) {
                exchange(l, i, j)
                i++
                j--
            }
        }
        // After the loop, j is below i: low..j holds elements not above the pivot and i..high
        // holds elements not below it. Each side is sorted only if it has at least two elements.
        if (low < j) {
            quicksort(l, low, j, c)
        }
        if (i < high) {
            quicksort(l, i, high, c)
        }
    }

    private fun exchange(l: IntArray, i: Int, j: Int) {
        val t = l[i]
        l[i] = l[j]
        l[j] = t
    }
}
