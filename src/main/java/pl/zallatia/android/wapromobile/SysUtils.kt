/*
 * Small shared helpers: decimal rounding, comparisons within an epsilon, an NRB account checksum,
 * removing the time from a date, and a numeric-string test.
 */
package pl.zallatia.android.wapromobile

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

object SysUtils {

    @JvmStatic
    fun zaokr(liczba: Double, poPrzecinku: Int): Double {
        val zaokr: Double

        val t = Math.pow(10.0, poPrzecinku.toDouble())
        liczba.let { zaokr = if (Greater(it, 0.0, 1 / t, true)) Math.floor(it * t + 0.50001) else Math.ceil(it * t - 0.50001) }

        return zaokr / t

    }

    fun Equals(left: Double, right: Double, epsilon: Double): Boolean {
        return Math.abs(left - right) < epsilon
    }

    /**
     * A difference below epsilon counts as equal and returns orequal; otherwise the values are
     * compared strictly. Greater works the same way.
     */
    fun Less(left: Double, right: Double, epsilon: Double, orequal: Boolean): Boolean {
        if (Math.abs(left - right) < epsilon) {
            return orequal
        } else {
            return left < right
        }
    }

    fun Greater(left: Double, right: Double, epsilon: Double, orequal: Boolean): Boolean {
        var result: Boolean

        if (Math.abs(left - right) < epsilon) {
            result = orequal
        } else {
            result = left > right
        }

        return result
    }

    @JvmStatic
    fun validateBankAccountNRB(accountNumber: String): Int {
        /**
         * Return values:
         * 0 - wrong format (not 26 digits)
         * 1 - correct NRB
         * 2 - wrong check digits
         */

        var result = 0

        val accountNumber_len = accountNumber.length

        // Any length other than 26 leaves this false, the loop is skipped, and the result stays 0.
        var correctCharacters = accountNumber_len == 26

        var i = 0
        while (i < accountNumber_len && correctCharacters) {
            correctCharacters = Character.isDigit(accountNumber[i])
            i++
        }

        if (correctCharacters) {
            val multipliers = intArrayOf(1, 10, 3, 30, 9, 90, 27, 76, 81, 34, 49, 5, 50, 15, 53, 45, 62, 38, 89, 17, 73, 51, 25, 56, 75, 71, 31, 19, 93, 57)
            // Moves the first two check digits to the end, with a fixed four-digit block in
            // between, to build the 30-digit number to check.
            val number = accountNumber.substring(2) + "2521" + accountNumber.substring(0, 2)
            var controlNumber = 0
            // Weight i multiplies the digit i places from the right end. The account is valid only
            // when the weighted sum modulo 97 equals 1.
            for (i in 0..29) {
                controlNumber += (number[29 - i] - '0') * multipliers[i]
            }

            result = if (controlNumber % 97 == 1) 1 else 2
        }

        return result
    }

    @JvmStatic
    fun getDateWithoutTime(date: Date?): Date {
        val temp = date ?: Date()

        val calendar = GregorianCalendar(temp.year + 1900, temp.month, temp.date, 0, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)

        return calendar.time
    }

    @JvmStatic
    fun isNumeric(str: String): Boolean {
      try {
        str.toFloat()
      } catch(e: NumberFormatException) {
        return false
      }
      return true
    }
}
