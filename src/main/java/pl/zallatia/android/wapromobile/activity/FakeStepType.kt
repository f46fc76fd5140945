/*
 * Defines the kinds of imitated wizard steps, each with an integer code, and a reverse lookup from
 * code to kind.
 */
package pl.zallatia.android.wapromobile.activity

import java.util.EnumSet
import java.util.HashMap

import kotlin.jvm.JvmStatic

enum class FakeStepType(@get:JvmName("value") val value: Int) {
    UNKNOWN(0),
    DOCUMENT_SUMMARY(1),
    FILE_CHOOSER(2),
    CUSTOMER_SUMMARY(3),
    CUSTOMER_CONTACT(4),
    PRODUCT_SUMMARY(5),
    ROUTE_CONTACT(6);
    fun getValue(): Int = value

    companion object {
        private val _lookup = HashMap<Int, FakeStepType>()

        init {
            for (d in EnumSet.allOf(FakeStepType::class.java))
                _lookup[d.value] = d
        }

        @JvmStatic
        fun getType(value: Int): FakeStepType {
            val lookup = _lookup[value]

            if (lookup == null) {
                return UNKNOWN
            } else {
                return lookup
            }
        }
    }
}
