/*
 * Returns copies of values. Date and String get new objects with the same content, and BigDecimal
 * gets a value equal to the input; the boxed and primitive overloads return their argument
 * unchanged, since those types are immutable. A null input gives null.
 */
package pl.zallatia.android.wapromobile.utils

import java.math.BigDecimal
import java.util.Date

object Cloner {

    @JvmStatic
    fun clone(obj: Date?): Date? {

        if (obj != null)
            return obj.clone() as Date

        return null
    }

    @JvmStatic
    fun clone(obj: String?): String? {

        if (obj != null) {
            val charArr = obj.toCharArray()
            // Building from the char array gives a distinct String object with the same
            // characters.
            return String(charArr)
        }

        return null
    }

    @JvmStatic
    fun clone(obj: BigDecimal?): BigDecimal? {

        if (obj != null)
            // Adding to ZERO keeps the value and takes the larger of the two scales, so 1E+2
            // (scale -2) comes back as 100 (scale 0).
            return BigDecimal.ZERO.add(obj)

        return null
    }

    @JvmStatic
    fun clone(integer: Int?): Int? {
        return integer
    }

    @JvmStatic
    fun clone(integer: Int): Int {
        return integer
    }

    @JvmStatic
    fun clone(value: Float?): Float? {
        return value
    }

    @JvmStatic
    fun clone(value: Float): Float {
        return value
    }

    @JvmStatic
    fun clone(bool: Boolean?): Boolean? {
        return bool
    }

    @JvmStatic
    fun clone(bool: Boolean): Boolean {
        return bool
    }
}
