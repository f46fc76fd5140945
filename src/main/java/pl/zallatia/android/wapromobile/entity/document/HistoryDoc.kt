/*
 * Holds plain data for a past document, its header values and its warehouse detail lines, with no
 * notifications or validation.
 */
package pl.zallatia.android.wapromobile.entity.document

import java.math.BigDecimal
import java.util.ArrayList
import java.util.Date

class HistoryDoc {
    var historyDocId: Int? = null
    var userId: Int? = null
    var issueDate: Date? = null
    var type: Int? = null
    var number: String? = null
    var warehouseId: Int? = null
    var payerId: Int? = null
    var status: Int? = null
    var worthNet: BigDecimal? = null
    var discount: BigDecimal? = null
    var worthGross: BigDecimal? = null
    var remarks: String? = null
    var customerId: Int? = null
    var currencySymbol: String? = null
    var currencyConverter: BigDecimal? = null
    var details: List<WarehouseDocDetail> = ArrayList<WarehouseDocDetail>()

    /**
     * Casts details back to ArrayList, so it needs details to still hold an ArrayList such as the
     * initial one.
     */
    fun addDetail(detail: WarehouseDocDetail) {
        (details as ArrayList<WarehouseDocDetail>).add(detail)
    }
}
