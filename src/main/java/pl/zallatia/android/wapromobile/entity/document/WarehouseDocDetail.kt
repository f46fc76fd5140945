/*
 * Holds one warehouse document line as a plain mutable record. Every field is nullable, starts as
 * null and has no checks or logic, so any code that reads it must handle a missing value in each
 * field.
 */
package pl.zallatia.android.wapromobile.entity.document

import java.math.BigDecimal
import java.util.Date

class WarehouseDocDetail {

    var warehouseDocDetailId: Int? = null
    var warehouseDocumentId: Int? = null
    var unitId: Int? = null
    var warehouseId: Int? = null
    var quantity: BigDecimal? = null
    var realised: BigDecimal? = null
    var tradeDocumentId: Int? = null
    var tradeOperationId: Int? = null
    var issueDate: Date? = null
    var baseQuantity: BigDecimal? = null
    /**
     * Stored as given; nothing here derives baseQuantity from quantity and this rate.
     */
    var conversionRate: BigDecimal? = null
    var customerId: Int? = null
    var productUniqueId: Int? = null
    var netPrice: BigDecimal? = null
    var grossPrice: BigDecimal? = null
    var worthNet: BigDecimal? = null
    var worthGross: BigDecimal? = null
    var discount: BigDecimal? = null
    var taxCode: String? = null
    var taxValue: BigDecimal? = null
    var currencyPriceNet: BigDecimal? = null
    var currencyPriceGross: BigDecimal? = null
    var currencyWorthNet: BigDecimal? = null
    var currencyWorthGross: BigDecimal? = null
    var remarks: String? = null
}
