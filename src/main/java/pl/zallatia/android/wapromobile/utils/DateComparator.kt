package pl.zallatia.android.wapromobile.utils

import java.util.Calendar
import java.util.Date

object DateComparator {
    /**
     * Compares two dates like compareTo; without time only the calendar days are compared, so
     * 10:00 and 18:00 of one day give 0.
     */
    @JvmStatic
    fun compareDate(first: Date, second: Date, withTime: Boolean): Int =
        if (withTime) first.compareTo(second) else dayOf(first).compareTo(dayOf(second))

    private fun dayOf(date: Date): Date = Calendar.getInstance().apply {
        time = date
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time
}
