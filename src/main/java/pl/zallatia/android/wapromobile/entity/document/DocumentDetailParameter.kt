/*
 * Plain mutable holder for one document line's stored values: ids, tax, prices, discounts,
 * quantities, currency worths, serial data and sync state. It has no constructor parameters or
 * checks, so a caller sets only the fields it has and the rest stay null.
 */
package pl.zallatia.android.wapromobile.entity.document

import java.math.BigDecimal
import java.util.Date

/**
 * Column values of a stored document line, handed to the DocumentDetail constructor.
 */
class DocumentDetailParameter {
    /**
     * Every property defaults to null, so a consumer must treat each one as possibly absent.
     */
    var _documentDetailId: Int? = null
    var _tradeDocumentId: Int? = null
    var _warehouseDocumentId: Int? = null
    var _orderDocumentId: Int? = null
    var _documentPos: Int? = null
    var _productUniqueId: Int? = null
    var _warehouseId: Int? = null
    var _productType: Int? = null
    var _stockChange: Boolean? = null
    var _taxCode: String? = null
    /**
     * Money and quantity values use BigDecimal, so their scale comes from whoever sets them;
     * nothing here rounds.
     */
    var _taxValue: BigDecimal? = null
    var _netPrice: BigDecimal? = null
    var _grossPrice: BigDecimal? = null
    var _discount: BigDecimal? = null
    var _discountTotal: BigDecimal? = null
    var _netPriceDiscount: BigDecimal? = null
    var _grossPriceDiscount: BigDecimal? = null
    var _baseQuantity: BigDecimal? = null
    var _quantity: BigDecimal? = null
    var _reserved: BigDecimal? = null
    var _unitId: Int? = null
    var _conversionRate: BigDecimal? = null
    var _worthNet: BigDecimal? = null
    var _worthGross: BigDecimal? = null
    var _remarks: String? = null
    var _priceType: Int? = null
    var _currencyPriceNet: BigDecimal? = null
    var _currencyPriceGross: BigDecimal? = null
    var _currencyWorthNet: BigDecimal? = null
    var _currencyWorthGross: BigDecimal? = null
    var _realised: BigDecimal? = null
    var _serialNum: String? = null
    var _expDate: Date? = null
    var _priceTag: String? = null
    var _detailType: String? = null
    var _packagingIn: BigDecimal? = null
    var _packagingOut: BigDecimal? = null
    var _synchState: Int? = null
}
