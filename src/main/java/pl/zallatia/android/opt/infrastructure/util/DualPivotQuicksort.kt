/*
 * Sorts part of an int array in place by dual-pivot quicksort, using the order that an
 * IntComparator defines. The public sort takes an exclusive end and starts the recursion with
 * divisor 3. For each range, the recursive routine either insertion-sorts it when it is short, or
 * takes two sample elements as pivots, splits the range into three parts and recurses into each
 * part. Any exception from the comparator is caught in sort and passed to ExceptionHandler, so the
 * array can be left partly sorted.
 */
package pl.zallatia.android.opt.infrastructure.util

import ZallaTia.Common.Exception.ExceptionHandler

object DualPivotQuicksort {
    private const val INSERTION_SORT_THRESHOLD = 27

    @JvmStatic
    fun sort(values: IntArray?, begin: Int, end: Int, c: IntComparator?) {
        try {
            if (values == null || values.size == 0 || c == null) {
                return
            }
            // Subtracting one makes the range inclusive, so sort(a, 0, a.size, c) sorts indices 0
            // through a.size - 1.
            dualPivotQuicksort(values, begin, end - 1, 3, c)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun swap(a: IntArray, i: Int, j: Int) {
        val t = a[i]
        a[i] = a[j]
        a[j] = t
    }

    @Throws(Exception::class)
    private fun dualPivotQuicksort(values: IntArray, begin: Int, end: Int, divIn: Int, c: IntComparator) {
        var divIn = divIn
        // Because end is inclusive, len is one less than the number of elements.
        val len = end - begin
        // Small ranges are sorted by insertion
        if (len < INSERTION_SORT_THRESHOLD) {
            // Insertion sort handles ranges of at most 27 elements: each new element is swapped
            // left until its left neighbour is not greater.
            var i = begin + 1
            while (i <= end) {
                var j = i
                while (j > begin && c.compare(values[j], values[j - 1]) < 0) {
                    swap(values, j, j - 1)
                    j--
                }
                i++
            }
            return
        }

        // The two samples sit seventh positions in from each end. For example, begin 0, end 99 and
        // divIn 3 give seventh 33, e3 33 and e4 66.
        val seventh = len / divIn
        var e3 = begin + seventh
        var e4 = end - seventh

        // Clamping keeps both samples strictly inside the range, so neither can be begin or end.
        if (e3 <= begin)
            e3 = begin + 1

        if (e4 >= end)
            e4 = end - 1

        // The smaller sample goes to begin and the larger one to end, so pivot1 never compares
        // greater than pivot2.
        if (c.compare(values[e3], values[e4]) < 0) {
            swap(values, e3, begin)
            swap(values, e4, end)
        } else {
            swap(values, e3, end)
            swap(values, e4, begin)
        }

        val pivot1 = values[begin]
        val pivot2 = values[end]

        // During partitioning, begin+1 up to less holds elements below pivot1, less up to k holds
        // elements between the pivots, and great+1 up to end-1 holds elements above pivot2.
        var less = begin + 1
        var great = end - 1

        // Partition into parts below pivot1, between the pivots and above pivot2
        var k = less
        while (k <= great) {
            if (c.compare(values[k], pivot1) < 0) {
                swap(values, k, less++)
            } else if (c.compare(values[k], pivot2) > 0) {
                // Elements at the top that are already above pivot2 are skipped, and the element
                // found is swapped into k. That element can still be below pivot1, so it is
                // checked again.
                while (k < great && c.compare(values[great], pivot2) > 0) {
                    great--
                }

                swap(values, k, great--)

                if (c.compare(values[k], pivot1) < 0) {
                    swap(values, k, less++)
                }
            }
            k++
        }

        val dist = great - less

        // A small middle part raises divIn for the recursive calls below, which moves their
        // samples closer to the range ends.
        if (dist < 13)
            divIn++

        swap(values, less - 1, begin)
        swap(values, great + 1, end)

        dualPivotQuicksort(values, begin, less - 2, divIn, c)

        dualPivotQuicksort(values, great + 2, end, divIn, c)

        // A large middle part: move elements equal to the pivots out of it
        if (dist > len - 13 && c.compare(pivot1, pivot2) != 0) {
            var k = less
            while (k <= great) {
                if (c.compare(values[k], pivot1) == 0) {
                    swap(values, k, less++)
                } else if (c.compare(values[k], pivot2) == 0) {
                    swap(values, k, great--)
                    if (c.compare(values[k], pivot1) == 0) {
                        swap(values, k, less++)
                    }
                }
                k++
            }
        }

        // When the pivots compare equal, every middle element compares equal to both, so the
        // middle part is already in order.
        if (c.compare(pivot1, pivot2) < 0) {
            dualPivotQuicksort(values, less, great, divIn, c)
        }
    }
}
