/*
 * Models one position of a document and keeps its prices, signed discount, quantities and row
 * worths consistent while the user edits them. initialize binds the line to a Document: it loads
 * the ProductWarehouse, the base and chosen ProductUnit and a CalculatedPrice. It must run before
 * the unit, quantity, price and discount setters, which rely on the repository, unit and current
 * price it creates. Those setters feed updateValues, which rebuilds the discounted prices and row
 * worths and notifies listeners. setHeaderDiscount then folds a document-level discount into the
 * all-discount figures, and ParameterManager settings such as DetailSaveMode and RecountVAT steer
 * most branches.
 */
package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import java.math.BigDecimal
import java.math.MathContext
import java.util.Date
import java.util.Objects
import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.wapromobile.Const
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPriceInfo
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPrice
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPriceType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType
import pl.zallatia.android.wapromobile.repository.product.ProductUnitRepository
import pl.zallatia.android.wapromobile.utils.Cloner
import pl.zallatia.android.wapromobile.utils.Conversion
import pl.zallatia.android.wapromobile.utils.Validate

/**
 * Base class for document positions; clone only knows the DocumentTradeDetail,
 * DocumentWarehouseDetail and DocumentOrderDetail subclasses. _discount is stored signed: its sign
 * comes from _discountModifier, which is -1 with DiscountLabel and 1 with AdditionLabel. Natural
 * ordering follows the DocumentDetailSortMode parameter, while sameAs compares identity by ids.
 */
open class DocumentDetail : BasePersistanceEntityElement, Cloneable, Comparable<DocumentDetail> {
    var isStockChange: Boolean?
        @JvmName("isStockChange_") get() = isStockChange()
        @JvmName("isStockChange_") set(value) { setisStockChange(value) }
    var isReservedChange: Boolean?
        @JvmName("isReservedChange_") get() = isReservedChange()
        @JvmName("isReservedChange_") set(value) { setisReservedChange(value) }
    var isAutoReservation: Boolean?
        @JvmName("isAutoReservation_") get() = isAutoReservation()
        @JvmName("isAutoReservation_") set(value) { setisAutoReservation(value) }
    var isFlag: Boolean
        @JvmName("isFlag_") get() = isFlag()
        @JvmName("isFlag_") set(value) { setisFlag(value) }
    var userQuantity: BigDecimal?
        @JvmName("userQuantity_") get() = getUserQuantity()
        @JvmName("userQuantity_") set(value) { setUserQuantity(value) }
    val worthNetAllDiscounts: BigDecimal?
        @JvmName("worthNetAllDiscounts_") get() = getWorthNetAllDiscounts()
    var worthGrossAllDiscounts: BigDecimal?
        @JvmName("worthGrossAllDiscounts_") get() = getWorthGrossAllDiscounts()
        @JvmName("worthGrossAllDiscounts_") set(value) { setWorthGrossAllDiscounts(value) }
    val netPriceAllDiscounts: BigDecimal
        @JvmName("netPriceAllDiscounts_") get() = getNetPriceAllDiscounts()
    val grossPriceAllDiscounts: BigDecimal?
        @JvmName("grossPriceAllDiscounts_") get() = getGrossPriceAllDiscounts()
    var userQuantityText: String?
        @JvmName("userQuantityText_") get() = getUserQuantityText()
        @JvmName("userQuantityText_") set(value) { setUserQuantityText(value) }
    @JvmName("getProductUniqueId_") fun getProductUniqueId(): Int? = productUniqueId
    @JvmName("getDocumentDetailId_") fun getDocumentDetailId(): Int? = documentDetailId
    @JvmName("getUnitId_") fun getUnitId(): Int? = unitId
    @JvmName("setPriceTag_") fun setPriceTag(value: String?) { priceTag = value }
    @JvmName("getProductWarehouse_") fun getProductWarehouse(): ProductWarehouse = productWarehouse
    @JvmName("getWarehouseId_") fun getWarehouseId(): Int? = warehouseId
    @JvmName("getDiscount_") fun getDiscount(): BigDecimal? = discount
    @JvmName("setDiscount_") fun setDiscount(value: BigDecimal?) { discount = value }
    @JvmName("getRemarks_") fun getRemarks(): String? = remarks
    @JvmName("getQuantity_") fun getQuantity(): BigDecimal? = quantity
    @JvmName("getProductType_") fun getProductType(): Int? = productType
    @JvmName("getDocAttributeValueList_") fun getDocAttributeValueList(): List<AttributeValue>? = docAttributeValueList
    @JvmName("getDocumentPos_") fun getDocumentPos(): Int? = documentPos
    @JvmName("getDocumentType_") fun getDocumentType(): Int? = documentType
    @JvmName("getTradeDocumentId_") fun getTradeDocumentId(): Int? = tradeDocumentId
    @JvmName("getWarehouseDocumentId_") fun getWarehouseDocumentId(): Int? = warehouseDocumentId
    @JvmName("getWarehouseName_") fun getWarehouseName(): String? = warehouseName
    @JvmName("setDiscountModifier_") fun setDiscountModifier(value: Int?) { discountModifier = value }
    @JvmName("setDocAttributeValueList_") fun setDocAttributeValueList(value: List<AttributeValue>?) { docAttributeValueList = value }
    @JvmName("setDuplicate_") fun setDuplicate(value: Boolean) { isDuplicate = value }
    @JvmName("setPriceIndex_") fun setPriceIndex(value: Int?) { priceIndex = value }
    @JvmName("getProductOpt_") fun getProductOpt(): Product? = productOpt
    @JvmName("setUnitId_") fun setUnitId(value: Int?) { unitId = value }
    @JvmName("getNetPrice_") fun getNetPrice(): BigDecimal? = netPrice
    @JvmName("setNetPrice_") fun setNetPrice(value: BigDecimal?) { netPrice = value }
    @JvmName("getGrossPrice_") fun getGrossPrice(): BigDecimal? = grossPrice
    @JvmName("setGrossPrice_") fun setGrossPrice(value: BigDecimal?) { grossPrice = value }
    @JvmName("setTradeDocumentId_") fun setTradeDocumentId(value: Int?) { tradeDocumentId = value }

    companion object {
        /**
         * _entity is shared by every instance and passed to the base class. EMPTY is built through
         * the no-arg constructor, so it reads the MaximumDocumentPositionDiscountOffset parameter
         * when the companion is first initialised.
         */
        private val _entity = Entity(EntityType.DocumentDetail.value)
        @JvmField
        val EMPTY = DocumentDetail()

        /**
         * Message passed to Validate.notNull in initialize when no ProductWarehouse matches
         * _productUniqueId.
         */
        private val ProductWarehouseNotFoundMessage = "Nie znaleziono produktu na magazynie."

        /**
         * The discountModifier setter assigns these to discountLabel: AdditionLabel for a positive
         * modifier and DiscountLabel otherwise. DiscountLabel is also the starting label.
         */
        private val DiscountLabel = "Rabat %"
        private val AdditionLabel = "Narzut %"

        /**
         * comparePosition returns this when the line has no position, and uses it in place of the
         * other line's position when that one is null.
         */
        private val INTEGER_MINUS_ONE = -1
    }

    protected var _documentDetailId: Int? = null
    protected var _tradeDocumentId: Int? = null
    protected var _warehouseDocumentId: Int? = null
    protected var _orderDocumentId: Int? = null
    protected var _documentPos: Int? = null
    protected var _productUniqueId: Int? = null
    protected var _warehouseId: Int? = null
    protected var _productType: Int? = null
    protected var _stockChange: Boolean? = null
    protected var _reservedChange: Boolean? = null
    /**
     * Starts as false rather than null. initialize replaces it with the document's autoReservation
     * flag; together with _reservedChange, it makes setUserQuantity mirror the quantity into
     * userReserved.
     */
    protected var _autoReservation: Boolean? = false
    protected var _taxCode: String? = null
    protected var _taxValue: BigDecimal? = null
    protected var _netPrice: BigDecimal? = null
    protected var _grossPrice: BigDecimal? = null
    protected var _discount: BigDecimal? = null
    /**
     * The line discount after setHeaderDiscount has folded in the header discount. Unlike
     * _discount, it is only rounded to two places and never checked against the discount limits.
     */
    protected var _discountTotal: BigDecimal? = null
    protected var _netPriceDiscount: BigDecimal? = null
    protected var _grossPriceDiscount: BigDecimal? = null
    protected var _unitId: Int? = null
    /**
     * Links user units and base quantity (quantity = userQuantity × rate). _oldConversionRate
     * keeps the previous rate so obliczCeneZaJM can rescale the unit price when the unit changes.
     */
    protected var _conversionRate: BigDecimal? = null
    protected var _worthNet: BigDecimal? = null
    protected var _worthGross: BigDecimal? = null
    protected var _remarks: String? = null
    protected var _priceType: Int? = null
    protected var _currencyPriceNet: BigDecimal? = null
    protected var _currencyPriceGross: BigDecimal? = null
    protected var _currencyWorthNet: BigDecimal? = null
    protected var _currencyWorthGross: BigDecimal? = null
    /**
     * Index into getPriceList(). The net and gross price setters and the discount setters clear
     * it. While it points at a valid entry, calculateMaxPositionDiscount takes the discount limit
     * from that entry.
     */
    protected var _priceIndex: Int? = null
    /**
     * Sign applied to the magnitude of every discount entered through the discount setter: -1 (the
     * default) for a discount and 1 for a surcharge.
     */
    protected var _discountModifier: Int? = -1
    protected var _discountLabel: String? = DiscountLabel
    protected var _priceForm: PriceForm? = null
    protected var _baseProductUnit: ProductUnit? = null
    protected var _oldConversionRate: BigDecimal? = null
    /**
     * _currentPrice holds the undiscounted unit price in the current unit. _currentPriceDiscount
     * receives the price after the line discount from updateValues, which then copies it into
     * _netPriceDiscount and _grossPriceDiscount.
     */
    protected var _currentPrice: CalculatedPrice? = null
    protected var _currentUnit: ProductUnit? = null
    protected var _currentPriceDiscount: CalculatedPrice? = null

    /**
     * Intermediate results of updateValues: the per-unit discount amounts and the row worths.
     * These are copied into _worthNet and _worthGross, and into the all-discount worths when
     * header discounts are switched off.
     */
    protected var _netDiscountWorth: BigDecimal? = null
    protected var _grossDiscountWorth: BigDecimal? = null
    protected var _rowNetWorth: BigDecimal? = null
    protected var _rowGrossWorth: BigDecimal? = null
    /**
     * The quantity the line held when it was loaded for editing (the reservation for
     * ZamowienieOdb), or zero for a new line. stockAvailable adds it back to the warehouse stock.
     */
    protected var _previousQuantity: BigDecimal? = null

    /**
     * Prices and worths after both the line and the header discount; only setHeaderDiscount fills
     * them. initialize resets the two worths to zero.
     */
    protected var _netPriceAllDiscounts: BigDecimal? = null
    protected var _grossPriceAllDiscounts: BigDecimal? = null
    protected var _worthNetAllDiscounts: BigDecimal? = null
    protected var _worthGrossAllDiscounts: BigDecimal? = null

    protected var _discountMode: HdrDiscountMode? = null
    protected var _detailType: String? = null
    protected var _flag: Boolean = false

    /**
     * While _paidWithPoints is true, the BeforePoints fields hold the prices and tag that are
     * restored when it is switched off.
     */
    protected var _paidWithPoints: Boolean = false
    protected var _netPriceBeforePoints: BigDecimal? = null
    protected var _grossPriceBeforePoints: BigDecimal? = null
    protected var _priceTagBeforePoints: String? = null

    protected var _sourceLoyaltyRedemptionDocumentId: Int? = null
    protected var _sourceLoyaltyRedemptionDetailId: Int? = null

    /**
     * Tells setStartupConditions whether it still has to calculate the price and pick the default
     * unit. The parameter constructor sets it, and the id constructor clears it again.
     */
    protected var _startupConditionsSet: Boolean = false
    protected var _emptyString: String? = null

    /**
     * Context captured from the document in initialize. It is passed to CalculatedPrice and to the
     * price-list lookup.
     */
    protected var _customer: Customer? = null
    protected var _forDate: Date? = null
    protected var _tradeOperation: TradeOperationType? = null
    protected var _priceInfoList: List<ProductPriceInfo>? = null

    protected var _docAttributeValueList: List<AttributeValue>? = null

    /**
     * _valueChanged fires at the end of every updateValues pass that completes. _onUnitIdChanged
     * fires from the unitId setter after the price list is rebuilt.
     */
    protected var _productWarehouse: ProductWarehouse? = null
    protected var _valueChanged: OnValueChange? = null
    protected var _onUnitIdChanged: OnValueChange? = null

    private var _documentType: Int? = null
    private var _documentStatus: Int? = null
    /**
     * Taken from the document in initialize, or shared by copyValues. initialize and the unitId
     * setter dereference it with !!, so they throw NullPointerException while it is unset.
     */
    private var _productUnitRepository: ProductUnitRepository? = null
    private var _isDuplicate: Boolean = false
    private var _isWarningShown: Boolean = false

    private var _maxPositionDiscount: BigDecimal? = null

    private var _userQuantity: BigDecimal? = null
    private var _userQuantityText: String? = null
    private var _userReserved: BigDecimal? = null

    /**
     * _valuesUpdated lets the unitId setter skip a second updateValues once its cascade has
     * completed one. _updateDocumentPos is only stored here and exposed through updateDocumentPos.
     */
    private var _valuesUpdated: Boolean = false
    private var _updateDocumentPos: Boolean = true

    /**
     * Packaging counts start at zero. Their setters derive detailType from whichever count is
     * larger.
     */
    private var _packagingIn: BigDecimal? = BigDecimal.ZERO
    private var _packagingOut: BigDecimal? = BigDecimal.ZERO

    /**
     * Holds -1 until loadParameters runs. loadParameters stores the parameter value, or 0 when
     * reading it throws.
     */
    private var _maximumDocumentPositionDiscountOffsetParameter: Int? = -1

    /**
     * updateValues reads this only when RecountVAT is on. When true, the second price is derived
     * from the leading one with the tax rate; when false, both prices are copied from
     * _currentPrice. The price, discount and quantity setters set it to false for the duration of
     * their updateValues call.
     */
    private var _recalculateNetPriceGrossPrice: Boolean = true

    private var _baseQuantity: BigDecimal? = null
    private var _reserved: BigDecimal? = null

    /**
     * Ids of the source document and line recorded by setSourceLoyaltyRedemptionInfo, which always
     * sets both together.
     */
    val sourceLoyaltyRedemptionDocumentId: Int?
        get() = _sourceLoyaltyRedemptionDocumentId

    val sourceLoyaltyRedemptionDetailId: Int?
        get() = _sourceLoyaltyRedemptionDetailId

    fun setSourceLoyaltyRedemptionInfo(documentId: Int?, documentDetailId: Int?) {
        _sourceLoyaltyRedemptionDocumentId = documentId
        _sourceLoyaltyRedemptionDetailId = documentDetailId
    }

    var updateDocumentPos: Boolean
        get() = _updateDocumentPos
        set(value) { _updateDocumentPos = value }

    /**
     * Switching on saves the current net and gross prices and the price tag. It then sets netPrice
     * to the product's loyalSurchargeNet (zero without a product) and tags the line "p". Because
     * netPrice goes through its setter, _currentPrice and the row worths are recalculated.
     */
    var paidWithPoints: Boolean
        get() = _paidWithPoints
        set(value) {
            // Returning on an unchanged value keeps a second switch-on from overwriting the saved
            // prices with the points price.
            if (value == _paidWithPoints) return

            if (value) {
                _netPriceBeforePoints = _netPrice
                _grossPriceBeforePoints = _grossPrice
                _priceTagBeforePoints = _priceTag

                val product = productWarehouse?.product
                netPrice = product?.loyalSurchargeNet ?: BigDecimal.ZERO
                priceTag = "p"
            } else {
                // Restoring goes through the netPrice and grossPrice setters, so each runs
                // updateValues. Without a saved value, the current price is passed back through
                // the setter instead.
                netPrice = _netPriceBeforePoints ?: _netPrice
                grossPrice = _grossPriceBeforePoints ?: _grossPrice
                priceTag = _priceTagBeforePoints

                _netPriceBeforePoints = null
                _grossPriceBeforePoints = null
                _priceTagBeforePoints = null
            }

            _paidWithPoints = value
        }

    /**
     * A missing parameter (default true) and any exception from ParameterManager both count as
     * enabled.
     */
    private val isLoyaltyProgramEnabled: Boolean
        get() = try {
            ParameterManager.getBoolean(ParameterType.LoyaltyProgramEnabled, true)
        } catch (_: Exception) {
            true
        }

    /**
     * Only one listener is held; setting a new one replaces the previous one.
     */
    fun setValueChanged(valueChanged: OnValueChange?) {
        _valueChanged = valueChanged
    }

    fun setOnUnitIdChanged(onUnitIdChanged: OnValueChange?) {
        _onUnitIdChanged = onUnitIdChanged
    }

    /**
     * Builds an empty line. Only the discount offset parameter is loaded, and
     * _startupConditionsSet stays false so that setStartupConditions will apply its defaults.
     */
    constructor() : super(_entity) {
        loadParameters()
    }

    /**
     * Restores a line from stored values, using an empty DocumentDetailParameter when given null.
     * Packaging counts default to zero. The line is marked as having its startup conditions set,
     * so setStartupConditions leaves the stored unit and price alone.
     */
    constructor(parameterObject: DocumentDetailParameter?) : super(_entity) {
        val p = parameterObject ?: DocumentDetailParameter()

        _documentDetailId = p._documentDetailId
        _tradeDocumentId = p._tradeDocumentId
        _warehouseDocumentId = p._warehouseDocumentId
        _orderDocumentId = p._orderDocumentId
        _documentPos = p._documentPos
        _productUniqueId = p._productUniqueId
        _warehouseId = p._warehouseId
        _productType = p._productType
        _stockChange = p._stockChange
        _taxCode = p._taxCode
        _taxValue = p._taxValue
        _netPrice = p._netPrice
        _grossPrice = p._grossPrice
        _discount = p._discount
        _discountTotal = p._discountTotal
        _netPriceDiscount = p._netPriceDiscount
        _grossPriceDiscount = p._grossPriceDiscount
        _baseQuantity = p._baseQuantity
        _quantity = p._quantity
        _reserved = p._reserved
        _unitId = p._unitId
        _conversionRate = p._conversionRate
        _worthNet = p._worthNet
        _worthGross = p._worthGross
        _remarks = p._remarks
        _priceType = p._priceType
        _currencyPriceNet = p._currencyPriceNet
        _currencyPriceGross = p._currencyPriceGross
        _currencyWorthNet = p._currencyWorthNet
        _currencyWorthGross = p._currencyWorthGross
        _realised = p._realised
        _serialNum = p._serialNum
        _expDate = p._expDate
        _priceTag = p._priceTag
        _detailType = p._detailType
        _packagingIn = p._packagingIn ?: BigDecimal.ZERO
        _packagingOut = p._packagingOut ?: BigDecimal.ZERO
        _synchState = p._synchState

        _startupConditionsSet = true

        loadParameters()
    }

    /**
     * Delegates to the parameter constructor, then sets the product and line ids and clears
     * _startupConditionsSet. setStartupConditions will therefore calculate the price and pick the
     * sale or purchase unit.
     */
    constructor(productUniqueId: Int?, documentDetailId: Int?) : this(DocumentDetailParameter()) {
        _productUniqueId = productUniqueId
        _startupConditionsSet = false
        _documentDetailId = documentDetailId
    }

    /**
     * A null return from getInteger is stored as null, and calculateMaxPositionDiscount treats
     * null as 0.
     */
    private fun loadParameters() {
        try {
            _maximumDocumentPositionDiscountOffsetParameter = ParameterManager.getInteger(ParameterType.MaximumDocumentPositionDiscountOffset)
        } catch (ex: Exception) {
            _maximumDocumentPositionDiscountOffsetParameter = 0
        }
    }

    /**
     * Works out the most negative discount the discount setters will accept and stores it in
     * _maxPositionDiscount, starting from Const.KMaxRabat. The final step never lets the limit
     * fall below KMaxRabat.
     */
    private fun calculateMaxPositionDiscount() {
        _maxPositionDiscount = Const.KMaxRabat

        // Only a zero or positive offset parameter applies the rules below. Null counts as 0, and
        // a negative offset keeps KMaxRabat.
        if (_maximumDocumentPositionDiscountOffsetParameter ?: 0 == 0 || _maximumDocumentPositionDiscountOffsetParameter ?: 0 > 0) {
            // When a price-list entry is selected, its discount becomes the limit, or zero if the
            // entry has none. An index outside the list leaves KMaxRabat.
            val priceIndex = _priceIndex
            val priceList = getPriceList()
            if (priceIndex != null && priceList != null) {
                if (priceIndex >= 0 && priceIndex < priceList.size) {
                    val discount = priceList[priceIndex].discount
                    if (discount != null) {
                        _maxPositionDiscount = discount
                    } else {
                        _maxPositionDiscount = BigDecimal.ZERO
                    }
                }
            } else {
                // Without a selected entry and with offset 0, the current price's own discount
                // sets the limit. Example: price-list discount -10, line discount -15 and modifier
                // -1 give (0 − (−10)) × −1 = −10, so -10 becomes the limit.
                val detailDiscount = _discount
                val currPriceDiscount: BigDecimal? = _currentPrice?.discount
                val discountModifier = _discountModifier ?: -1
                if (_maximumDocumentPositionDiscountOffsetParameter ?: 0 == 0 && discountModifier < 0) {
                    // Rabat pozycji mniejszy niż rabat z cennika ogranicza rabat maksymalny do rabatu z cennika
                    if (currPriceDiscount != null && detailDiscount != null && detailDiscount.compareTo(currPriceDiscount) < 0) {
                        _maxPositionDiscount = BigDecimal.ZERO
                        _maxPositionDiscount = _maxPositionDiscount?.subtract(currPriceDiscount, MathContext.DECIMAL128)
                        _maxPositionDiscount = _maxPositionDiscount?.multiply(BigDecimal.valueOf(discountModifier.toLong()))
                    } else {
                        _maxPositionDiscount = Const.KMaxRabat
                    }
                }

                // Cennik daje narzut, a użytkownik wybrał rabat
                if (_maximumDocumentPositionDiscountOffsetParameter ?: 0 == 0 && (currPriceDiscount?.compareTo(BigDecimal.ZERO)
                        ?: -1) > 0 && discountModifier < 0) {
                    // A limit of zero makes the discount setter raise any negative discount to
                    // zero.
                    _maxPositionDiscount = BigDecimal.ZERO
                }
            }

            // A positive offset replaces whatever the steps above produced: the limit becomes the
            // negative price-list discount (or zero) minus the offset. Example: price discount -10
            // with offset 5 gives -15, while a price discount of +8 is ignored and gives -5.
            if (_maximumDocumentPositionDiscountOffsetParameter ?: 0 > 0) {
                _maxPositionDiscount = BigDecimal.ZERO

                var currPriceDiscount: BigDecimal? = null
                if (_currentPrice != null) {
                    currPriceDiscount = _currentPrice!!.discount
                }

                // Rabat z cennika (wartość ujemna) jest punktem wyjścia
                if (currPriceDiscount != null && currPriceDiscount.compareTo(BigDecimal.ZERO) < 0) {
                    _maxPositionDiscount = currPriceDiscount
                }

                _maxPositionDiscount = _maxPositionDiscount!!.subtract(
                    BigDecimal(_maximumDocumentPositionDiscountOffsetParameter!!), MathContext.DECIMAL128
                )
            }
        }

        // Final floor: any limit below KMaxRabat is raised to it.
        if (_maxPositionDiscount != null && _maxPositionDiscount!!.compareTo(Const.KMaxRabat) < 0) {
            _maxPositionDiscount = Const.KMaxRabat
        }
    }

    /**
     * Creates a blank instance of the runtime subclass, checked in the order trade, warehouse,
     * order, and fills it with copyValues. Any other runtime type throws
     * CloneNotSupportedException. The blank instance goes through the no-arg constructor, so it
     * reads the offset parameter again.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        var detail: DocumentDetail? = null
        if (this is DocumentTradeDetail) {
            detail = DocumentTradeDetail()
        } else if (this is DocumentWarehouseDetail) {
            detail = DocumentWarehouseDetail()
        } else if (this is DocumentOrderDetail) {
            detail = DocumentOrderDetail()
        }

        if (detail == null)
            throw CloneNotSupportedException("Ta instancja pozycji dokumentu nie obsługuje kolonowania.")

        detail.copyValues(this)
        return detail
    }

    /**
     * Plain values go through Cloner.clone. The product warehouse, both units and both
     * CalculatedPrice objects go through their own clone(). The repository, customer, attribute
     * list and pre-points tag are shared by reference. Listeners, document status, discount mode,
     * detail type, packaging counts, label, duplicate flag and the all-discount prices are not
     * taken over.
     */
    open fun copyValues(documentDetail: DocumentDetail) {
        this._productUnitRepository = documentDetail._productUnitRepository
        this._documentDetailId = Cloner.clone(documentDetail._documentDetailId)
        this._documentType = Cloner.clone(documentDetail._documentType)
        this._tradeDocumentId = Cloner.clone(documentDetail._tradeDocumentId)
        this._warehouseDocumentId = Cloner.clone(documentDetail._warehouseDocumentId)
        this._orderDocumentId = Cloner.clone(documentDetail._orderDocumentId)
        this._documentPos = Cloner.clone(documentDetail._documentPos)
        this._productUniqueId = Cloner.clone(documentDetail._productUniqueId)
        this._warehouseId = Cloner.clone(documentDetail._warehouseId)
        this._productType = Cloner.clone(documentDetail._productType)
        this._stockChange = Cloner.clone(documentDetail._stockChange)
        this._taxCode = Cloner.clone(documentDetail._taxCode)
        this._taxValue = Cloner.clone(documentDetail._taxValue)
        this._netPrice = Cloner.clone(documentDetail._netPrice)
        this._grossPrice = Cloner.clone(documentDetail._grossPrice)
        this._discount = Cloner.clone(documentDetail._discount)
        this._discountTotal = Cloner.clone(documentDetail._discountTotal)
        this._netPriceDiscount = Cloner.clone(documentDetail._netPriceDiscount)
        this._grossPriceDiscount = Cloner.clone(documentDetail._grossPriceDiscount)
        this._quantity = Cloner.clone(documentDetail._quantity)
        this._baseQuantity = Cloner.clone(documentDetail._baseQuantity)
        this._reserved = Cloner.clone(documentDetail._reserved)
        this._unitId = Cloner.clone(documentDetail._unitId)
        this._conversionRate = Cloner.clone(documentDetail._conversionRate)
        this._worthNet = Cloner.clone(documentDetail._worthNet)
        this._worthGross = Cloner.clone(documentDetail._worthGross)
        this._currencyPriceNet = Cloner.clone(documentDetail._currencyPriceNet)
        this._currencyPriceGross = Cloner.clone(documentDetail._currencyPriceGross)
        this._currencyWorthNet = Cloner.clone(documentDetail._currencyWorthNet)
        this._currencyWorthGross = Cloner.clone(documentDetail._currencyWorthGross)
        this._remarks = Cloner.clone(documentDetail._remarks)
        this._priceType = Cloner.clone(documentDetail._priceType)
        // The trade operation and the price form are looked up again from their numeric values.
        this._tradeOperation =
                if (documentDetail._tradeOperation != null) TradeOperationType.getTradeOperationType(documentDetail._tradeOperation!!.value) else null
        this._customer = documentDetail._customer
        this._forDate = Cloner.clone(documentDetail._forDate)
        this._productWarehouse = documentDetail._productWarehouse?.clone() as ProductWarehouse?
        this._baseProductUnit = documentDetail._baseProductUnit?.clone() as ProductUnit?
        this._currentUnit = documentDetail._currentUnit?.clone() as ProductUnit?
        this._oldConversionRate = Cloner.clone(documentDetail._oldConversionRate)
        this._currentPrice = documentDetail._currentPrice?.clone() as CalculatedPrice?
        this._currentPriceDiscount = documentDetail._currentPriceDiscount?.clone() as CalculatedPrice?
        this._priceForm = if (documentDetail._priceForm != null) PriceForm.getPriceForm(documentDetail._priceForm!!.value) else null

        // Calling getPriceList() on the source may first build its list if it was still null. The
        // new list holds the same ProductPriceInfo objects.
        val list = mutableListOf<ProductPriceInfo>()
        documentDetail.getPriceList()?.let {
            for (info in it) {
                list.add(info)
            }
        }

        this._priceInfoList = list

        this._worthNetAllDiscounts = Cloner.clone(documentDetail._worthNetAllDiscounts)
        this._worthGrossAllDiscounts = Cloner.clone(documentDetail._worthGrossAllDiscounts)
        this._rowNetWorth = Cloner.clone(documentDetail._rowNetWorth)
        this._rowGrossWorth = Cloner.clone(documentDetail._rowGrossWorth)
        this._priceIndex = Cloner.clone(documentDetail._priceIndex)
        this._discountModifier = Cloner.clone(documentDetail._discountModifier)
        this._userQuantity = Cloner.clone(documentDetail._userQuantity)
        this._userReserved = Cloner.clone(documentDetail._userReserved)
        this._reservedChange = Cloner.clone(documentDetail._reservedChange)
        this._autoReservation = Cloner.clone(documentDetail._autoReservation)
        this._flag = documentDetail._flag
        this._paidWithPoints = documentDetail._paidWithPoints
        this._netPriceBeforePoints = Cloner.clone(documentDetail._netPriceBeforePoints)
        this._grossPriceBeforePoints = Cloner.clone(documentDetail._grossPriceBeforePoints)
        this._priceTagBeforePoints = documentDetail._priceTagBeforePoints
        this._previousQuantity = Cloner.clone(documentDetail._previousQuantity)
        this._userQuantityText = Cloner.clone(documentDetail._userQuantityText)
        this._realised = Cloner.clone(documentDetail._realised)
        this._docAttributeValueList = documentDetail._docAttributeValueList
        this._serialNum = Cloner.clone(documentDetail._serialNum)
        this._expDate = Cloner.clone(documentDetail._expDate)
        this._priceTag = Cloner.clone(documentDetail._priceTag)
        this._synchState = Cloner.clone(documentDetail._synchState)
    }

    protected var _productOpt: Product? = null
    open var productOpt: Product?
        get() = _productOpt
        set(value) { _productOpt = value }

    /**
     * Wartość pozycji dokumentu netto dla wszystkich rabatów
     */
    open fun getWorthNetAllDiscounts(): BigDecimal? {
        return _worthNetAllDiscounts
    }

    /**
     * Wartość pozycji dokumentu brutto dla wszystkich rabatów
     */
    open fun getWorthGrossAllDiscounts(): BigDecimal? {
        return _worthGrossAllDiscounts
    }

    open fun setWorthGrossAllDiscounts(value: BigDecimal?) {
        _worthGrossAllDiscounts = value
    }

    /**
     * Cena walutowa netto.
     */
    open var currencyPriceNet: BigDecimal?
        get() = _currencyPriceNet
        set(value) { _currencyPriceNet = value }

    /**
     * Cena walutowa brutto.
     */
    open var currencyPriceGross: BigDecimal?
        get() = _currencyPriceGross
        set(value) { _currencyPriceGross = value }

    /**
     * Wartość pozycji netto w walucie dokumentu.
     */
    open var currencyWorthNet: BigDecimal?
        get() = _currencyWorthNet
        set(value) { _currencyWorthNet = value }

    /**
     * Wartość pozycji brutto w walucie dokumentu.
     */
    open var currencyWorthGross: BigDecimal?
        get() = _currencyWorthGross
        set(value) { _currencyWorthGross = value }

    /**
     * Rebuilds the cached price list for the current unit and conversion rate; the unitId setter
     * calls it after a unit change. Unlike getPriceList, it always passes false for the
     * purchase-document flag. If the warehouse, trade operation or price form is missing, the old
     * list stays in place.
     */
    open fun setPriceList() {
        val productWarehouse = _productWarehouse
        val tradeOperation = _tradeOperation
        val priceForm = _priceForm
        if (productWarehouse != null && tradeOperation != null && priceForm != null) {
            _priceInfoList = CalculatedPrice.getPriceList(
                _customer, productWarehouse, tradeOperation, _unitId, priceForm, _forDate,
                false, _conversionRate, false
            )
        }
    }

    /**
     * Builds the price list on first use and caches it. The flag passed to
     * CalculatedPrice.getPriceList is true only for PZ, PW and ZamowienieDost documents. A failed
     * lookup is reported to ExceptionHandler and leaves the cache null, so the next call tries
     * again.
     */
    open fun getPriceList(): List<ProductPriceInfo>? {
        if (_priceInfoList == null) {
            try {
                val docType = documentType ?: 0
                val isSaleOrPurchase = docType == DocumentType.PZ.value
                        || docType == DocumentType.PW.value
                        || docType == DocumentType.ZamowienieDost.value
                val productWarehouse = _productWarehouse
                val tradeOperation = _tradeOperation
                val priceForm = _priceForm

                if (productWarehouse != null && tradeOperation != null && priceForm != null) {
                    _priceInfoList = CalculatedPrice.getPriceList(
                        _customer, productWarehouse, tradeOperation, _unitId, priceForm,
                        _forDate, isSaleOrPurchase, _conversionRate, false
                    )
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

        }
        return _priceInfoList
    }

    /**
     * Binds the line to a document and derives every computed field. It must run before the unit,
     * quantity, price and discount setters are used. setForEdit marks a line loaded from a saved
     * document; stockAvailable will add that line's stored quantity back.
     */
    open fun initialize(document: Document, forDate: Date?, setForEdit: Boolean) {
        _valuesUpdated = false

        if (_productUnitRepository == null) {
            _productUnitRepository = document.productUnitRepository
        }

        // RW and Mw documents are priced as purchases whatever the document reports. This must
        // happen before productTaxValue, getProductTaxCode and the unit choice below, because all
        // of them read _tradeOperation.
        _tradeOperation = document.getTradeOperationType()
        if (document.type == DocumentType.RW.value) {
            _tradeOperation = TradeOperationType.Purchase
        } else if (document.type == DocumentType.Mw.value) {
            _tradeOperation = TradeOperationType.Purchase
        }

        _customer = document.customer
        _forDate = forDate
        _priceForm = PriceForm.getPriceForm(document.priceForm)

        _productWarehouse = ProductWarehouse.find(_productUniqueId)
        // Every later step dereferences _productWarehouse with !!, so a line whose product cannot
        // be found cannot be initialised.
        Validate.notNull(_productWarehouse, ProductWarehouseNotFoundMessage)

        // The line changes stock only if both the document and the product do. A missing product,
        // or a product flag that is not true, yields false and never null.
        if (document.isStockChange == true) {
            val productWarehouse = _productWarehouse
            if (productWarehouse != null && productWarehouse.product != null) {
                if (productWarehouse.product!!.stockChange == true) {
                    _stockChange = true
                } else
                    _stockChange = false
            } else
                _stockChange = false
        } else
            _stockChange = false

        // Reservation change also needs the document flag, and it too is gated on the product's
        // stockChange flag.
        if (document.isReservedChange == true) {
            val productWarehouse = _productWarehouse
            if (productWarehouse != null && productWarehouse.product != null) {
                if (productWarehouse.product!!.stockChange == true) {
                    _reservedChange = true
                } else
                    _reservedChange = false
            } else
                _reservedChange = false
        } else
            _reservedChange = false

        _autoReservation = document.autoReservation == 1

        _productType = _productWarehouse!!.product?.productType
        _warehouseId = _productWarehouse!!.warehouseId
        _taxValue = productTaxValue
        _taxCode = getProductTaxCode()
        _documentType = document.type
        _documentStatus = document.status

        // A line being edited remembers the quantity it was saved with, or its reservation on
        // ZamowienieOdb documents, so stockAvailable does not count that amount twice. A new line
        // starts from zero.
        if (setForEdit) {
            if (document.type == DocumentType.ZamowienieOdb.value)
                _previousQuantity = Cloner.clone(_reserved)
            else
                _previousQuantity = Cloner.clone(_quantity)
        } else
            _previousQuantity = BigDecimal.ZERO

        val baseUnitId = _productWarehouse!!.unitId

        val identity = EntityIdentity()
        identity.addValue("ProductUniqueId", _productWarehouse!!.productUniqueId)
        identity.addValue("UnitId", baseUnitId)

        // The base unit is looked up by product id and the warehouse's base unit id. When the
        // repository has no row, createFakeProductUnit supplies one, so _baseProductUnit is not
        // null afterwards.
        _baseProductUnit = _productUnitRepository!!.find(identity) as ProductUnit?
        if (_baseProductUnit == null)
            _baseProductUnit = ProductUnit.createFakeProductUnit(_productUniqueId ?: 0, baseUnitId ?: 0)

        // When the line has no unit yet, DetailSaveMode picks one. Modes 2 and 3 use the base
        // unit. Mode 4 uses the sale unit for sales and the base unit otherwise, and mode 5 uses
        // the base unit for sales and the purchase unit otherwise. Other modes, or a null id from
        // these branches, fall through to the sale or purchase unit below.
        val detailSaveMode = ParameterManager.getInteger(ParameterType.DetailSaveMode) ?: 0

        if (_unitId == null) {
            when (detailSaveMode) {
                2, 3 -> // ZapamietujJM
                    _unitId = _productWarehouse!!.unitId
                4 -> // ZapamietujJMZak
                    _unitId = if (_tradeOperation == TradeOperationType.Sale) {
                        _productWarehouse!!.saleUnitId
                    } else {
                        _productWarehouse!!.unitId
                    }
                5 -> // ZapamietujJMPrz
                    _unitId = if (_tradeOperation == TradeOperationType.Sale) {
                        _productWarehouse!!.unitId
                    } else {
                        _productWarehouse!!.purchaseUnitId
                    }
            }
        }

        if (_unitId == null) {
            // Nie zapamietuj JM
            _unitId = if (_tradeOperation == TradeOperationType.Sale) {
                _productWarehouse!!.saleUnitId
            } else {
                _productWarehouse!!.purchaseUnitId
            }
        }

        val unitIdentity = EntityIdentity()
        unitIdentity.addValue("ProductUniqueId", _productWarehouse!!.productUniqueId)
        unitIdentity.addValue("UnitId", _unitId)

        _currentUnit = _productUnitRepository!!.find(unitIdentity) as ProductUnit?
        if (_currentUnit == null)
            _currentUnit = ProductUnit.createFakeProductUnit(_productUniqueId ?: 0, _unitId ?: 0)

        // A rate loaded with the line is kept; only a line without one takes the rate from the
        // current unit. _oldConversionRate starts equal to it, so the first unit change rescales
        // from this rate.
        if (_conversionRate == null)
            _conversionRate = _currentUnit?.conversionRate

        _oldConversionRate = Cloner.clone(_conversionRate)

        if (document.type == DocumentType.RW.value) {
            _tradeOperation = TradeOperationType.Purchase
        } else if (document.type == DocumentType.Mw.value) {
            _tradeOperation = TradeOperationType.Purchase
        }

        // _currentPrice is seeded with the stored price type, prices and discount.
        // _currentPriceDiscount starts without prices and is filled by updateValues.
        _currentPrice = CalculatedPrice(
            _customer, _tradeOperation, _productWarehouse!!, Cloner.clone(_unitId),
            Cloner.clone(_conversionRate)
        )
        _currentPrice!!.setPriceType(CalculatedPriceType.getProductPriceType(_priceType ?: 0))
        _currentPrice!!.setNetPrice(Cloner.clone(_netPrice))
        _currentPrice!!.setGrossPrice(Cloner.clone(_grossPrice))
        _currentPrice!!.setDiscount(Cloner.clone(_discount))

        _currentPriceDiscount = CalculatedPrice(
            _customer, _tradeOperation, _productWarehouse!!, Cloner.clone(_unitId),
            Cloner.clone(_conversionRate)
        )

        // A line whose price type is PriceNoPrice gets its price calculated now for forDate. The
        // side matching the price form is taken from the calculation. The other side is recomputed
        // from the tax rate when RecountVAT is on or the calculation gave none; otherwise it is
        // taken as calculated. A calculated discount replaces the stored one, and the price type
        // is taken from the calculation.
        if (_priceType ?: 0 == CalculatedPriceType.PriceNoPrice.value) {
            _currentPrice!!.calculate(forDate, true)

            if (_priceForm == PriceForm.KNetto) {
                _netPrice = Cloner.clone(_currentPrice!!.netPrice)

                if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                    _grossPrice = DocumentMath.calculateGross(_netPrice ?: BigDecimal.ZERO, _taxValue ?: BigDecimal.ZERO)
                } else {
                    if (_currentPrice!!.grossPrice == null)
                        _grossPrice = DocumentMath.calculateGross(_netPrice ?: BigDecimal.ZERO, _taxValue ?: BigDecimal.ZERO)
                    else
                        _grossPrice = Cloner.clone(_currentPrice!!.grossPrice)
                }
            } else {
                _grossPrice = Cloner.clone(_currentPrice!!.grossPrice)

                if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                    _netPrice = DocumentMath.calculateNet(_grossPrice ?: BigDecimal.ZERO, _taxValue ?: BigDecimal.ZERO)
                } else {
                    if (_currentPrice!!.netPrice == null)
                        _netPrice = DocumentMath.calculateNet(_grossPrice ?: BigDecimal.ZERO, _taxValue ?: BigDecimal.ZERO)
                    else
                        _netPrice = Cloner.clone(_currentPrice!!.netPrice)
                }
            }

            _discount = if (_currentPrice!!.discount != null) Cloner.clone(_currentPrice!!.discount) else _discount
            _priceType = Cloner.clone(if (_currentPrice!!.priceType != null) _currentPrice!!.priceType!!.value else null)
        } else if (_priceForm == PriceForm.KNetto) {
            if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                _currentPrice!!.setNetPrice(DocumentMath.roundToBigDecimal(_netPrice, 2), _taxValue)
            } else {
                if (_currentPrice!!.grossPrice == null)
                    _currentPrice!!.setNetPrice(DocumentMath.roundToBigDecimal(_netPrice, 2), _taxValue)
            }
        } else {
            if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                _currentPrice!!.setGrossPrice(DocumentMath.roundToBigDecimal(_grossPrice, 2), _taxValue)
            } else {
                if (_currentPrice!!.netPrice == null)
                    _currentPrice!!.setGrossPrice(DocumentMath.roundToBigDecimal(_grossPrice, 2), _taxValue)
            }
        }

        // Lines for products with loyalMode 2, or lines already tagged "p", are switched to points
        // on Faktura, Paragon and ZamowienieOdb documents, provided the loyalty parameter allows
        // it.
        val loyalMode = _productWarehouse?.product?.loyalMode == 2

        if ((loyalMode || _priceTag == "p") && isLoyaltyProgramEnabled) {
            if (_documentType == DocumentType.Faktura.value) {
                paidWithPoints = true
            } else if (_documentType == DocumentType.Paragon.value) {
                paidWithPoints = true
            } else if (_documentType == DocumentType.ZamowienieOdb.value) {
                paidWithPoints = true
            }
        }

        // User-unit amounts are the base amounts divided by the conversion rate and rounded to six
        // places. Example: quantity 24 at rate 12 gives userQuantity 2, and reserved 6 gives
        // userReserved 0.5.
        val conversionRate = _conversionRate ?: BigDecimal.ONE
        _userQuantity = DocumentMath.roundToBigDecimal(
            (_quantity ?: BigDecimal.ZERO).divide(conversionRate, MathContext.DECIMAL128),
            6
        )
        _userReserved = DocumentMath.roundToBigDecimal(
            (_reserved ?: BigDecimal.ZERO).divide(conversionRate, MathContext.DECIMAL128),
            6
        )

        // Only the displayed text is negated for a type R line on an RO document; _userQuantity
        // keeps the sign it was computed with.
        _userQuantityText =
                if (_userQuantity == null) null
                // W paragonie (RO) pozycja typu R ma ilość ze znakiem minus
                else if (_documentType == DocumentType.RO.value && Objects.equals(_detailType, "R")) {
                    Conversion.trimTrailingZeros(BigDecimal.ZERO.subtract(_userQuantity).toPlainString())
                } else {
                    Conversion.trimTrailingZeros(_userQuantity!!.toPlainString())
                }

        // Worths after all discounts stay zero until setHeaderDiscount runs. updateValues runs
        // here only when both prices and a discount are known; otherwise the stored row worths are
        // left as loaded.
        _worthNetAllDiscounts = BigDecimal.ZERO
        _worthGrossAllDiscounts = BigDecimal.ZERO

        if (_currentPrice!!.netPrice != null && _currentPrice!!.grossPrice != null && _discount != null) {
            updateValues()
        }

        // The sign of a loaded discount sets the modifier: positive gives 1, while zero or
        // negative gives -1. A null discount keeps the current modifier.
        if (_discount != null) {
            if (_discount!!.compareTo(BigDecimal.ZERO) > 0) {
                _discountModifier = 1
            } else
                _discountModifier = -1
        }

        // A price flagged isGrPrice tags the line "g", and _flag is cleared on every
        // initialisation.
        if (_currentPrice!!.isGrPrice) {
            priceTag = "g"
        }
        _flag = false
    }

    /**
     * Runs at most once, while _startupConditionsSet is false. It recalculates the current price
     * for _forDate, then assigns the sale or purchase unit through the unitId setter, which
     * triggers that setter's full unit-change cascade. initialize must have run first so that the
     * repository exists.
     */
    open fun setStartupConditions() {
        if (!_startupConditionsSet) {
            _currentPrice?.calculate(_forDate, true)
            unitId = if (_tradeOperation === TradeOperationType.Sale) {
                _productWarehouse?.saleUnitId
            } else {
                _productWarehouse?.purchaseUnitId
            }
            _startupConditionsSet = true
        }
    }

    /**
     * Stawka podatku VAT przypisana do towaru.
     */
    protected open val productTaxValue: BigDecimal?
        get() {
            // Sale lines use the product's sale VAT rate, and every other trade operation,
            // including null, uses the purchase rate. The value is null when no product is bound.
            if (_productWarehouse != null && _productWarehouse!!.product != null) {
                return if (_tradeOperation === TradeOperationType.Sale) {
                    _productWarehouse!!.product!!.taxSaleValue
                } else {
                    _productWarehouse!!.product!!.taxPurchaseValue
                }
            }
            return null
        }

    /**
     * Makes the same sale/purchase choice as productTaxValue, for the tax code.
     */
    protected open fun getProductTaxCode(): String? {
        if (_productWarehouse != null && _productWarehouse!!.product != null) {
            return if (_tradeOperation === TradeOperationType.Sale) {
                _productWarehouse!!.product!!.taxSale
            } else {
                _productWarehouse!!.product!!.taxPurchase
            }
        }
        return null
    }

    /**
     * Rescales the current unit price after a unit change by the ratio of the new rate to the old
     * one, and rounds the result to two places. Example: 5.00 at old rate 1 and new rate 12
     * becomes 60.00. Only the side matching the price form is set, and it is passed with the
     * product tax rate.
     */
    protected open fun obliczCeneZaJM() {
        val detailSaveMode = ParameterManager.getInteger(ParameterType.DetailSaveMode)
        if (detailSaveMode == null || detailSaveMode != 0) {
            ParameterManager.getInteger(ParameterType.DetailSaveMode)
        }
        // The rates are shifted before the early returns below, so even when no price is known the
        // line already carries the new rate.
        _oldConversionRate = Cloner.clone(_conversionRate)
        _conversionRate = Cloner.clone(_currentUnit?.conversionRate)
        val taxValue = productTaxValue

        val conversionRate = (_conversionRate ?: BigDecimal.ONE).divide(
            _oldConversionRate ?: BigDecimal.ONE,
            MathContext.DECIMAL128
        )

        if (_priceForm == PriceForm.KNetto) {
            val priceVal = _currentPrice?.netPrice ?: return
            _currentPrice!!.setNetPrice(
                DocumentMath.roundToBigDecimal(
                    priceVal.multiply(conversionRate, MathContext.DECIMAL128),
                    2
                ), taxValue
            )
        } else {
            val priceVal = _currentPrice?.grossPrice ?: return
            _currentPrice!!.setGrossPrice(
                DocumentMath.roundToBigDecimal(
                    priceVal.multiply(conversionRate, MathContext.DECIMAL128),
                    2
                ), taxValue
            )
        }
    }

    /**
     * Recomputes the discounted prices and row worths from _currentPrice, _discount and
     * _userQuantity. It then copies the resulting prices into the line and fires property
     * notifications and the _valueChanged listener. It returns without changing anything when the
     * current price, the discount or either price side is null.
     */
    protected open fun updateValues() {
        var unitRatio: BigDecimal = BigDecimal.ONE
        val taxValue: BigDecimal = productTaxValue ?: BigDecimal.ZERO

        // With DetailSaveMode above 0 and other than 2, quantities are scaled from the current
        // unit to the base unit by the rate ratio. Example: current rate 12, base rate 1 and
        // userQuantity 3 put 36 units into the worth.
        val detailSaveMode = ParameterManager.getInteger(ParameterType.DetailSaveMode) ?: 0
        if (detailSaveMode > 0 && detailSaveMode != 2) {
            val baseUnitConversionRate = _baseProductUnit?.conversionRate ?: BigDecimal.ONE
            unitRatio = (_conversionRate ?: BigDecimal.ONE).divide(
                baseUnitConversionRate,
                MathContext.DECIMAL128
            )
        }

        val price = _currentPrice ?: return
        val discount = _discount ?: return

        val userQuantity = (_userQuantity ?: BigDecimal.ZERO)

        // In net form the discount amount is taken on the net price, and the gross amount adds VAT
        // to it. Example with OneHundredth at 0.01: net 100.00 and discount -10 give -10.00, so
        // the discounted net price is 90.00. The row worth is that price times the quantity
        // rounded to six places, then rounded to two.
        if (_priceForm == PriceForm.KNetto) {
            val netPriceVal: BigDecimal = price.netPrice ?: return
            val grossPriceVal: BigDecimal = price.grossPrice ?: return

            val netDiscountWorth: BigDecimal =
                DocumentMath.roundToBigDecimal(
                    netPriceVal.multiply(discount, MathContext.DECIMAL128)
                        .multiply(DocumentMath.OneHundredth, MathContext.DECIMAL128),
                    2
                )

            _netDiscountWorth = netDiscountWorth
            _grossDiscountWorth = netDiscountWorth.add(
                DocumentMath.vatN(
                    netDiscountWorth,
                    taxValue
                ), MathContext.DECIMAL128
            )

            val netPriceDiscValue: BigDecimal = netPriceVal.add(_netDiscountWorth, MathContext.DECIMAL128)
            val grossPriceDiscValue: BigDecimal = grossPriceVal.add(_grossDiscountWorth, MathContext.DECIMAL128)
            _currentPriceDiscount?.setNetPrice(netPriceDiscValue)
            _currentPriceDiscount?.setGrossPrice(grossPriceDiscValue)

            _rowNetWorth = DocumentMath.roundToBigDecimal(
                netPriceDiscValue.multiply(
                    DocumentMath.roundToBigDecimal(
                        userQuantity.multiply(unitRatio, MathContext.DECIMAL128),
                        6
                    ), MathContext.DECIMAL128
                ),
                2
            )

            // With RecountVAT, the gross row worth is the net row worth plus its VAT instead of a
            // second multiplication, which ties both worths to the tax rate.
            if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                _rowGrossWorth = _rowNetWorth!!.add(
                    DocumentMath.vatN(_rowNetWorth!!, taxValue),
                    MathContext.DECIMAL128
                )
            } else {
                _rowGrossWorth = DocumentMath.roundToBigDecimal(
                    grossPriceDiscValue.multiply(
                        DocumentMath.roundToBigDecimal(
                            userQuantity.multiply(unitRatio, MathContext.DECIMAL128),
                            6
                        ), MathContext.DECIMAL128
                    ),
                    2
                )
            }
        } else {
            // Gross form mirrors the net branch: the discount is taken on the gross price, and the
            // net amounts come from subtracting the VAT contained in them with vatB.
            val netPriceVal: BigDecimal = price.netPrice ?: return
            val grossPriceVal: BigDecimal = price.grossPrice ?: return

            val grossDiscountWorth = DocumentMath.roundToBigDecimal(
                grossPriceVal.multiply(discount, MathContext.DECIMAL128)
                    .multiply(DocumentMath.OneHundredth, MathContext.DECIMAL128),
                2
            )

            _grossDiscountWorth = grossDiscountWorth
            _netDiscountWorth = grossDiscountWorth.subtract(
                DocumentMath.vatB(
                    grossDiscountWorth,
                    taxValue
                ), MathContext.DECIMAL128
            )

            val grossPriceDiscValue: BigDecimal = grossPriceVal.add(_grossDiscountWorth, MathContext.DECIMAL128)
            val netPriceDiscValue: BigDecimal = netPriceVal.add(_netDiscountWorth, MathContext.DECIMAL128)
            _currentPriceDiscount?.setGrossPrice(grossPriceDiscValue)
            _currentPriceDiscount?.setNetPrice(netPriceDiscValue)

            _rowGrossWorth = DocumentMath.roundToBigDecimal(
                grossPriceDiscValue.multiply(
                    DocumentMath.roundToBigDecimal(
                        userQuantity.multiply(unitRatio, MathContext.DECIMAL128),
                        6
                    ), MathContext.DECIMAL128
                ),
                2
            )

            if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                _rowNetWorth = _rowGrossWorth!!.subtract(
                    DocumentMath.vatB(_rowGrossWorth!!, taxValue),
                    MathContext.DECIMAL128
                )
            } else {
                _rowNetWorth = DocumentMath.roundToBigDecimal(
                    netPriceDiscValue.multiply(
                        DocumentMath.roundToBigDecimal(
                            userQuantity.multiply(unitRatio, MathContext.DECIMAL128),
                            6
                        ), MathContext.DECIMAL128
                    ),
                    2
                )
            }
        }

        _worthNet = Cloner.clone(_rowNetWorth)
        _worthGross = Cloner.clone(_rowGrossWorth)

        _currentPriceDiscount?.setPriceType(price.getPriceType())

        // With RecountVAT and _recalculateNetPriceGrossPrice set, the leading side is copied and
        // the other side is derived from taxValue. In every other case both sides are copied from
        // _currentPrice as the caller left it.
        if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
            if (_recalculateNetPriceGrossPrice) {
                if (_priceForm == PriceForm.KNetto) {
                    _netPrice = Cloner.clone(price.netPrice)
                    _grossPrice = DocumentMath.calculateGross((_netPrice ?: BigDecimal.ZERO), taxValue)
                } else {
                    _grossPrice = Cloner.clone(price.grossPrice)
                    _netPrice = DocumentMath.calculateNet((_grossPrice ?: BigDecimal.ZERO), taxValue)
                }
            } else {
                _netPrice = Cloner.clone(price.netPrice)
                _grossPrice = Cloner.clone(price.grossPrice)
            }
        } else {
            _netPrice = Cloner.clone(price.netPrice)
            _grossPrice = Cloner.clone(price.grossPrice)
        }

        // Notifications go out for the plain prices first and then for the discounted prices.
        // _valuesUpdated tells the unitId setter that a full pass has happened.
        onPropertyChange("NetPrice", _netPrice)
        onPropertyChange("GrossPrice", _grossPrice)

        _netPriceDiscount = Cloner.clone(_currentPriceDiscount?.netPrice)
        _grossPriceDiscount = Cloner.clone(_currentPriceDiscount?.grossPrice)

        onPropertyChange("NetPriceDiscount", _netPriceDiscount)
        onPropertyChange("GrossPriceDiscount", _grossPriceDiscount)

        _valueChanged?.changed()

        _valuesUpdated = true
    }

    /**
     * Ustawia rabat narzucony.
     */
    open fun setHeaderDiscount(discountMode: HdrDiscountMode, hdrDiscountArg: BigDecimal?) {
        // Folds the header discount into this line and fills the all-discount prices and worths.
        // Only products marked discountable take the header discount, according to discountMode;
        // other products use their own discount as the total. A null header discount counts as
        // zero.
        var hdrDiscount = hdrDiscountArg
        val setHdrDiscounts = ParameterManager.getBoolean(ParameterType.DiscountHeader)

        if (hdrDiscount == null) {
            hdrDiscount = BigDecimal.ZERO
        }

        // With DiscountHeader off, the all-discount values are just the line's own discounted
        // prices and row worths. The method then ends without setting _discountMode or marking the
        // entity modified.
        if (!setHdrDiscounts) {
            _netPriceAllDiscounts = Cloner.clone(_currentPriceDiscount?.netPrice)
            _grossPriceAllDiscounts = Cloner.clone(_currentPriceDiscount?.grossPrice)
            _worthNetAllDiscounts = Cloner.clone(_rowNetWorth)
            _worthGrossAllDiscounts = Cloner.clone(_rowGrossWorth)
            return
        }

        // Unit scaling applies only for DetailSaveMode above 0 other than 2, and never while the
        // document status is KReceivedForEdit. The worth formulas below use the ratio only for
        // modes 0, 2 and 3, so in practice only mode 3 is scaled by it.
        val detailSaveMode = ParameterManager.getInteger(ParameterType.DetailSaveMode) ?: 0
        val setUnitDeductions = detailSaveMode > 0 &&
                detailSaveMode != 2 && _documentStatus != DocumentStatus.KReceivedForEdit.value

        val taxValue: BigDecimal = productTaxValue ?: BigDecimal.ZERO

        _discountMode = discountMode

        if (_productWarehouse?.product?.discountable == true) {

            val discountValue: BigDecimal = _discount ?: BigDecimal.ZERO

            when (discountMode) {
                // Replaces the line discount with the header discount and zeroes _discount; in
                // this mode saveDiscount also reports zero.
                HdrDiscountMode.KZmienNaWszystkichPozycjach -> {
                    _discountTotal = DocumentMath.roundToBigDecimal(hdrDiscount, 2)
                    _discount = BigDecimal.ZERO
                }
                // The header discount reaches only lines whose own discount is zero; other lines
                // keep theirs as the total.
                HdrDiscountMode.KZmienGdyObecnyZerowy ->
                    _discountTotal = if (discountValue.compareTo(BigDecimal.ZERO) == 0)
                        DocumentMath.roundToBigDecimal(hdrDiscount, 2)
                    else
                        DocumentMath.roundToBigDecimal(discountValue, 2)
                // Compounds both discounts as d + h + d × h × OneHundredth. Example with
                // OneHundredth at 0.01: line -10 and header -5 give -15 + 0.5 = -14.50. Any mode
                // not listed leaves _discountTotal unchanged.
                HdrDiscountMode.KKumulujZObecnym -> {
                    _discountTotal = discountValue.add(hdrDiscount, MathContext.DECIMAL128)
                        .add(
                            discountValue.multiply(hdrDiscount, MathContext.DECIMAL128)
                                .multiply(DocumentMath.OneHundredth, MathContext.DECIMAL128),
                            MathContext.DECIMAL128
                        )

                    _discountTotal = DocumentMath.roundToBigDecimal(_discountTotal, 2)
                }
                else -> {}
            }
        } else {
            _discountTotal = DocumentMath.roundToBigDecimal(_discount, 2)
        }

        // Factor applied to the undiscounted prices: 1 + total × OneHundredth. Example with
        // OneHundredth at 0.01: a total of -14.50 gives 0.855, so a net price of 100.00 becomes
        // 85.50.
        val discountTotalVal: BigDecimal = _discountTotal ?: BigDecimal.ZERO
        val discountTotalAndOneValue: BigDecimal =
            BigDecimal.ONE.add(discountTotalVal.multiply(DocumentMath.OneHundredth, MathContext.DECIMAL128), MathContext.DECIMAL128)
        var conversionRatioVal = BigDecimal.ONE

        if (setUnitDeductions) {
            conversionRatioVal = (_currentUnit?.conversionRate ?: BigDecimal.ONE).divide(
                _baseProductUnit?.conversionRate ?: BigDecimal.ONE, MathContext.DECIMAL128
            )
        }

        if (_priceForm == PriceForm.KNetto) {
            val priceVal: BigDecimal = _currentPrice?.netPrice ?: return
            val grossPriceVal: BigDecimal = _currentPrice?.grossPrice ?: return
            val userQuantity = _userQuantity ?: BigDecimal.ZERO

            // With RecountVAT, only the net price after all discounts is multiplied out. The gross
            // price and the gross worth are derived by adding VAT to the net figures.
            if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                _netPriceAllDiscounts = DocumentMath.roundToBigDecimal(
                    priceVal.multiply(discountTotalAndOneValue, MathContext.DECIMAL128),
                    2
                )
                _grossPriceAllDiscounts =
                        _netPriceAllDiscounts!!.add(DocumentMath.vatN(_netPriceAllDiscounts!!, taxValue), MathContext.DECIMAL128)

                _worthNetAllDiscounts = if (detailSaveMode == 0 || detailSaveMode == 3 || detailSaveMode == 2)
                    DocumentMath.roundToBigDecimal(
                        _netPriceAllDiscounts!!.multiply(
                            DocumentMath.roundToBigDecimal(
                                userQuantity.multiply(conversionRatioVal, MathContext.DECIMAL128),
                                6
                            ), MathContext.DECIMAL128
                        ), 2
                    )
                else
                    DocumentMath.roundToBigDecimal(
                        _netPriceAllDiscounts!!.multiply(DocumentMath.roundToBigDecimal(userQuantity, 6), MathContext.DECIMAL128),
                        2
                    )

                _worthGrossAllDiscounts =
                        _worthNetAllDiscounts!!.add(DocumentMath.vatN(_worthNetAllDiscounts!!, taxValue), MathContext.DECIMAL128)
            } else {
                // Without RecountVAT, both price sides are discounted and multiplied out
                // separately, and each result is rounded to two places.
                _netPriceAllDiscounts = DocumentMath.roundToBigDecimal(
                    priceVal.multiply(discountTotalAndOneValue, MathContext.DECIMAL128),
                    2
                )
                _grossPriceAllDiscounts = DocumentMath.roundToBigDecimal(
                    grossPriceVal.multiply(discountTotalAndOneValue, MathContext.DECIMAL128),
                    2
                )

                if (detailSaveMode != 0 && detailSaveMode != 3 && detailSaveMode != 2) {
                    _worthNetAllDiscounts = DocumentMath.roundToBigDecimal(
                        _netPriceAllDiscounts!!.multiply(DocumentMath.roundToBigDecimal(userQuantity, 6), MathContext.DECIMAL128),
                        2
                    )
                    _worthGrossAllDiscounts = DocumentMath.roundToBigDecimal(
                        _grossPriceAllDiscounts!!.multiply(DocumentMath.roundToBigDecimal(userQuantity, 6), MathContext.DECIMAL128),
                        2
                    )
                } else {
                    _worthNetAllDiscounts = DocumentMath.roundToBigDecimal(
                        _netPriceAllDiscounts!!.multiply(
                            DocumentMath.roundToBigDecimal(
                                userQuantity.multiply(conversionRatioVal, MathContext.DECIMAL128),
                                6
                            ), MathContext.DECIMAL128
                        ),
                        2
                    )
                    _worthGrossAllDiscounts = DocumentMath.roundToBigDecimal(
                        _grossPriceAllDiscounts!!.multiply(
                            DocumentMath.roundToBigDecimal(
                                userQuantity.multiply(conversionRatioVal, MathContext.DECIMAL128),
                                6
                            ), MathContext.DECIMAL128
                        ),
                        2
                    )
                }
            }
        } else {
            // Gross form mirrors the net form, with the gross side leading and net values obtained
            // through vatB when RecountVAT is on.
            val priceVal: BigDecimal = _currentPrice?.netPrice ?: return
            val grossPriceVal: BigDecimal = _currentPrice?.grossPrice ?: return
            val userQuantity = _userQuantity ?: BigDecimal.ZERO

            if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                _grossPriceAllDiscounts = DocumentMath.roundToBigDecimal(
                    grossPriceVal.multiply(discountTotalAndOneValue, MathContext.DECIMAL128),
                    2
                )
                _netPriceAllDiscounts =
                        _grossPriceAllDiscounts!!.subtract(DocumentMath.vatB(_grossPriceAllDiscounts!!, taxValue), MathContext.DECIMAL128)

                _worthGrossAllDiscounts = if (detailSaveMode != 0 && detailSaveMode != 3 && detailSaveMode != 2)
                    DocumentMath.roundToBigDecimal(
                        _grossPriceAllDiscounts!!.multiply(DocumentMath.roundToBigDecimal(userQuantity, 6), MathContext.DECIMAL128),
                        2
                    )
                else
                    DocumentMath.roundToBigDecimal(
                        _grossPriceAllDiscounts!!.multiply(
                            DocumentMath.roundToBigDecimal(
                                userQuantity.multiply(conversionRatioVal, MathContext.DECIMAL128),
                                6
                            ), MathContext.DECIMAL128
                        ),
                        2
                    )

                _worthNetAllDiscounts =
                        _worthGrossAllDiscounts!!.subtract(DocumentMath.vatB(_worthGrossAllDiscounts!!, taxValue), MathContext.DECIMAL128)
            } else {
                _grossPriceAllDiscounts = DocumentMath.roundToBigDecimal(
                    grossPriceVal.multiply(discountTotalAndOneValue, MathContext.DECIMAL128),
                    2
                )
                _netPriceAllDiscounts = DocumentMath.roundToBigDecimal(
                    priceVal.multiply(discountTotalAndOneValue, MathContext.DECIMAL128),
                    2
                )

                if (detailSaveMode != 0 && detailSaveMode != 3 && detailSaveMode != 2) {
                    _worthGrossAllDiscounts = DocumentMath.roundToBigDecimal(
                        _grossPriceAllDiscounts!!.multiply(DocumentMath.roundToBigDecimal(userQuantity, 6), MathContext.DECIMAL128),
                        2
                    )
                    _worthNetAllDiscounts = DocumentMath.roundToBigDecimal(
                        _netPriceAllDiscounts!!.multiply(DocumentMath.roundToBigDecimal(userQuantity, 6), MathContext.DECIMAL128),
                        2
                    )
                } else {
                    _worthGrossAllDiscounts = DocumentMath.roundToBigDecimal(
                        _grossPriceAllDiscounts!!.multiply(
                            DocumentMath.roundToBigDecimal(
                                userQuantity.multiply(conversionRatioVal, MathContext.DECIMAL128),
                                6
                            ), MathContext.DECIMAL128
                        ),
                        2
                    )
                    _worthNetAllDiscounts = DocumentMath.roundToBigDecimal(
                        _netPriceAllDiscounts!!.multiply(
                            DocumentMath.roundToBigDecimal(
                                userQuantity.multiply(conversionRatioVal, MathContext.DECIMAL128),
                                6
                            ), MathContext.DECIMAL128
                        ),
                        2
                    )
                }
            }
        }

        // Currency worths are recomputed only when a currency gross price exists and the factor
        // differs from ONE. Objects.equals uses BigDecimal.equals here, which also compares scale.
        val taxValueForCurrencyWorth: BigDecimal = productTaxValue ?: BigDecimal.ZERO

        if (_currencyPriceGross != null && !Objects.equals(discountTotalAndOneValue, BigDecimal.ONE)) {
            _currencyWorthGross = DocumentMath.roundToBigDecimal(
                _currencyPriceGross!!.multiply(discountTotalAndOneValue, MathContext.DECIMAL128),
                2
            )

            _currencyWorthNet =
                    _currencyWorthGross!!.subtract(DocumentMath.vatB(_currencyWorthGross!!, taxValueForCurrencyWorth), MathContext.DECIMAL128)
        }

        // A currency worth equal to ONE in both value and scale is replaced by the matching
        // currency price.
        if (Objects.equals(_currencyWorthGross, BigDecimal.ONE)) _currencyWorthGross = _currencyPriceGross
        if (Objects.equals(_currencyWorthNet, BigDecimal.ONE)) _currencyWorthNet = _currencyPriceNet

        onPropertyChange("CurrencyWorthNet", _currencyWorthNet)
        onPropertyChange("CurrencyWorthGross", _currencyWorthGross)

        // Reached only on the full path; the early returns above for a missing current price skip
        // the currency update and this call.
        modified()
    }

    /**
     * Sets the undiscounted unit price on the side chosen by aPriceForm, passing the product tax
     * rate, then recalculates through updateValues. Any form other than KNetto, including null,
     * sets the gross side.
     */
    open fun setCurrentPrice(aPriceForm: PriceForm?, aCurrPrice: BigDecimal?) {
        val taxValue = productTaxValue

        if (aPriceForm == PriceForm.KNetto)
            _currentPrice?.setNetPrice(aCurrPrice, taxValue)
        else
            _currentPrice?.setGrossPrice(aCurrPrice, taxValue)

        updateValues()
    }

    /**
     * Builds a CalculatedPrice that carries the all-discount net and gross prices, tied to the
     * line's customer, trade operation, unit id and previous conversion rate. Without a product
     * warehouse, only the customer and trade operation are passed.
     */
    open fun sSavePriceDiscounted(): CalculatedPrice {
        val productWarehouse = _productWarehouse

        return if (productWarehouse != null) {
            CalculatedPrice(
                _customer, _tradeOperation, productWarehouse, Cloner.clone(_unitId),
                Cloner.clone(_oldConversionRate)
            )
        } else {
            CalculatedPrice(_customer, _tradeOperation)
        }.apply {
            netPrice = Cloner.clone(_netPriceAllDiscounts)
            grossPrice = Cloner.clone(_grossPriceAllDiscounts)
        }
    }

    /**
     * Multiplies _quantity by the current unit's conversion rate (1 when the unit has none) and
     * rounds to six places. Returns zero when no current unit is set.
     */
    open fun saveQuantity(): BigDecimal {
        val productUnit = _currentUnit ?: return BigDecimal.ZERO
        val quantity = (_quantity ?: BigDecimal.ZERO)
            .multiply(productUnit.conversionRate ?: BigDecimal.ONE)

        return DocumentMath.roundToBigDecimal(quantity, 6) ?: BigDecimal.ZERO
    }

    /**
     * Applies the same conversion as saveQuantity to the reserved amount.
     */
    open fun saveReserved(): BigDecimal {
        val productUnit = _currentUnit ?: return BigDecimal.ZERO
        val reserved = (_reserved ?: BigDecimal.ZERO)
            .multiply(productUnit.conversionRate ?: BigDecimal.ONE)

        return DocumentMath.roundToBigDecimal(reserved, 6) ?: BigDecimal.ZERO
    }

    /**
     * In KZmienNaWszystkichPozycjach mode the header discount already lives in _discountTotal, so
     * the line's own discount is reported as zero.
     */
    open fun saveDiscount(): BigDecimal? {
        return if (_discountMode == HdrDiscountMode.KZmienNaWszystkichPozycjach) BigDecimal.ZERO else _discount
    }

    /**
     * Stan pozycji dokumentu na danym magazynie.
     */
    open fun stockAvailable(): BigDecimal {
        // The result is divided by the base unit's rate, rounded to QuantityDecPlaces (2 when
        // unset) and never negative. Example: stock 10, previous quantity 3, reserved 4 and base
        // rate 1 give 9; with reserved 20, the -7 becomes 0.
        val precision = ParameterManager.getInteger(ParameterType.QuantityDecPlaces) ?: 2
        val productWarehouse = _productWarehouse ?: return BigDecimal.ZERO

        val conversionRate = _baseProductUnit?.conversionRate ?: BigDecimal.ONE
        val prevQuantity = _previousQuantity ?: BigDecimal.ZERO
        val localStock = productWarehouse.localStock ?: BigDecimal.ZERO
        val localReserved = productWarehouse.localReserved ?: BigDecimal.ZERO

        // Liczymy stan przed wprowadzeniem zmian bieżącego dokumentu.
        var stockAvailable = DocumentMath.roundToBigDecimal(
            (localStock.add(prevQuantity))
                .subtract(localReserved)
                .divide(conversionRate, MathContext.DECIMAL128), precision
        )

        if (stockAvailable.signum() < 0) stockAvailable = BigDecimal.ZERO
        return stockAvailable
    }

    /**
     * Local reserved and local stock both read from the bound product warehouse and are floored at
     * zero; without a warehouse, both are zero.
     */
    open fun localReservedAvailable(): BigDecimal {
        val productWarehouse = _productWarehouse ?: return BigDecimal.ZERO
        val localReserved = productWarehouse.localReserved ?: BigDecimal.ZERO
        return if (localReserved.signum() < 0) BigDecimal.ZERO else localReserved
    }

    open fun localStockAvailable(): BigDecimal {
        val productWarehouse = _productWarehouse ?: return BigDecimal.ZERO
        val localStockAvailable = productWarehouse.localStock ?: BigDecimal.ZERO
        return if (localStockAvailable.signum() < 0) BigDecimal.ZERO else localStockAvailable
    }

    /**
     * Never returns null. Without a bound warehouse, every read creates a new empty
     * ProductWarehouse, so changes made to it are not kept.
     */
    open var productWarehouse: ProductWarehouse
        get() = _productWarehouse ?: ProductWarehouse()
        set(value) { _productWarehouse = value }

    open val customer: Customer?
        get() = _customer

    open val tradeOperationType: TradeOperationType?
        get() = _tradeOperation

    /**
     * Only an actual change of form triggers updateValues, which then takes the discount on the
     * new leading side.
     */
    open var priceForm: PriceForm?
        get() = _priceForm
        set(value) {
            if (_priceForm != value) {
                _priceForm = value
                updateValues()
            }
        }

    open val forDate: Date?
        get() = _forDate

    /**
     * Resolves the name from the cached dictionary by warehouse id, using 0 when the id is null.
     * With no warehouse or no dictionary entry it returns _emptyString.
     */
    open val warehouseName: String?
        get() {
            val productWarehouse = _productWarehouse ?: return _emptyString
            val entity = CachedDictionaryManager.getInstance()
                .getDictionaryElement(EntityType.Warehouse, productWarehouse.warehouseId ?: 0)

            return if (entity != null) (entity as Warehouse).name else _emptyString
        }

    /**
     * Setting the document ids or the position marks the entity modified; productUniqueId and
     * warehouseId below only store the value.
     */
    open var documentDetailId: Int?
        get() = _documentDetailId
        set(value) {
            _documentDetailId = value
            modified()
        }

    open var tradeDocumentId: Int?
        get() = _tradeDocumentId
        set(value) {
            _tradeDocumentId = value
            modified()
        }

    open var warehouseDocumentId: Int?
        get() = _warehouseDocumentId
        set(value) {
            _warehouseDocumentId = value
            modified()
        }

    open var orderDocumentId: Int?
        get() = _orderDocumentId
        set(value) {
            _orderDocumentId = value
            modified()
        }

    open var documentPos: Int?
        get() = _documentPos
        set(value) {
            _documentPos = value
            modified()
        }

    open var productUniqueId: Int?
        get() = _productUniqueId
        set(value) { _productUniqueId = value }

    open var warehouseId: Int?
        get() = _warehouseId
        set(value) { _warehouseId = value }

    /**
     * Read and written through setsynchState/getsynchState, and carried over by the parameter
     * constructor and copyValues.
     */
    protected var _synchState: Int? = null

    open fun setsynchState(value: Int?)
    {
        _synchState = value
    }

    open fun getsynchState(): Int?
    {
        return _synchState
    }

    open var productType: Int?
        get() = _productType
        set(value) { _productType = value }

    open fun isStockChange(): Boolean? {
        return _stockChange
    }

    /**
     * Passing true does not force true: it takes the product's stockChange flag, which is null
     * when no product is bound. Any other value stores false.
     */
    open fun setisStockChange(value: Boolean?) {
        if (value == true) {
            _stockChange = _productWarehouse?.product?.stockChange
        } else {
            _stockChange = false
        }
    }

    open fun isReservedChange(): Boolean? {
        return _reservedChange
    }

    /**
     * Unlike setisStockChange, this stores the value as given, with no product check.
     */
    open fun setisReservedChange(value: Boolean?) {
        _reservedChange = value
    }

    open fun isAutoReservation(): Boolean? {
        return _autoReservation
    }

    open fun setisAutoReservation(value: Boolean?) {
        _autoReservation = value
    }

    open var taxCode: String?
        get() = _taxCode
        set(value) { _taxCode = value }

    /**
     * Reads as zero when no rate is stored, while the setter keeps null.
     */
    open var taxValue: BigDecimal?
        get() = _taxValue ?: BigDecimal.ZERO
        set(value) { _taxValue = value }

    /**
     * Only non-null arguments overwrite their field and send a notification, so null means "keep
     * the current value". The entity is marked modified in every case.
     */
    open fun setCurrencyPrices(
        currencyPriceNet: BigDecimal?, currencyPriceGross: BigDecimal?,
        currencyWorthNet: BigDecimal?, currencyWorthGross: BigDecimal?
    ) {
        if (currencyPriceNet != null) {
            _currencyPriceNet = currencyPriceNet
            onPropertyChange("CurrencyPriceNet", currencyPriceNet)
        }

        if (currencyPriceGross != null) {
            _currencyPriceGross = currencyPriceGross
            onPropertyChange("CurrencyPriceGross", currencyPriceGross)
        }

        if (currencyWorthNet != null) {
            _currencyWorthNet = currencyWorthNet
            onPropertyChange("CurrencyWorthNet", currencyWorthNet)
        }

        if (currencyWorthGross != null) {
            _currencyWorthGross = currencyWorthGross
            onPropertyChange("CurrencyWorthGross", currencyWorthGross)
        }

        modified()
    }

    /**
     * A net price entered by hand detaches the line from its price-list entry and, when a current
     * price exists, becomes the net side of it. Because the flag is false during that pass, both
     * prices are then copied back from _currentPrice. The GrossPrice notification carries the
     * resulting gross price.
     */
    open var netPrice: BigDecimal?
        get() = _netPrice
        set(value) {
            _netPrice = value
            _priceIndex = null
            onPropertyChange("NetPrice", value)

            _recalculateNetPriceGrossPrice = false

            if (_currentPrice != null) {
                setCurrentPrice(PriceForm.KNetto, _netPrice)
            }

            _recalculateNetPriceGrossPrice = true

            onPropertyChange("GrossPrice", _grossPrice)


            modified()
        }

    /**
     * Mirrors the netPrice setter for the gross side; the NetPrice notification carries the net
     * price after updateValues.
     */
    open var grossPrice: BigDecimal?
        get() = _grossPrice
        set(value) {
            _grossPrice = value
            _priceIndex = null
            onPropertyChange("GrossPrice", value)

            _recalculateNetPriceGrossPrice = false

            if (_currentPrice != null) {
                setCurrentPrice(PriceForm.KBrutto, _grossPrice)
            }
            _recalculateNetPriceGrossPrice = true

            onPropertyChange("NetPrice", _netPrice)

            modified()
        }

    /**
     * Reads as zero when unset, unlike grossPriceDiscount below, which can return null.
     */
    open var netPriceDiscount: BigDecimal?
        get() = _netPriceDiscount ?: BigDecimal.ZERO
        set(value) { _netPriceDiscount = value }

    open var grossPriceDiscount: BigDecimal?
        get() = _grossPriceDiscount
        set(value) { _grossPriceDiscount = value }

    open var discount: BigDecimal?
        get() = _discount
        set(value) {
            // Null is ignored. Only the magnitude of value counts, with the sign taken from
            // _discountModifier; the result is raised to the calculateMaxPositionDiscount limit
            // and capped at Const.KMaxNarzut. Example: 12 with modifier -1 gives -12, which
            // becomes -10 under a limit of -10.
            if (value == null) {
                return
            }

            val discountModifier = _discountModifier ?: -1
            _discount = value.abs(MathContext.DECIMAL128).multiply(BigDecimal(discountModifier), MathContext.DECIMAL128)

            calculateMaxPositionDiscount()

            val maxPositionDiscount1 = _maxPositionDiscount
            if (maxPositionDiscount1 != null && _discount!!.compareTo(maxPositionDiscount1) < 0) {
                _discount = maxPositionDiscount1
            }
            if (_discount!!.compareTo(Const.KMaxNarzut) > 0) {
                _discount = Const.KMaxNarzut
            }

            _priceIndex = null
            onPropertyChange("Discount", _discount)

            _recalculateNetPriceGrossPrice = false

            updateValues()

            _recalculateNetPriceGrossPrice = true

            modified()
        }

    /**
     * Keeps the sign of the given discount instead of applying _discountModifier. Null is stored
     * as is, and the limit and cap checks only act on a non-null value.
     */
    open fun setDiscountForCopyDoc(discount: BigDecimal?) {
        _discount = discount

        calculateMaxPositionDiscount()

        val maxPositionDiscount: BigDecimal? = _maxPositionDiscount

        if (_discount != null && maxPositionDiscount != null && _discount!!.compareTo(maxPositionDiscount) < 0)
            _discount = maxPositionDiscount

        if (_discount != null && _discount!!.compareTo(Const.KMaxNarzut) > 0)
            _discount = Const.KMaxNarzut

        _priceIndex = null
        onPropertyChange("Discount", _discount)

        _recalculateNetPriceGrossPrice = false

        updateValues()

        _recalculateNetPriceGrossPrice = true

        modified()
    }

    open val discountTotal: BigDecimal?
        get() = _discountTotal

    open var baseQuantity: BigDecimal?
        get() = _baseQuantity
        set(value) { _baseQuantity = value }

    private var _quantity: BigDecimal? = null
    /**
     * Base-unit quantity, read as zero when unset. setUserQuantity and setUserQuantityText keep it
     * in step with userQuantity; assigning it directly does not.
     */
    open var quantity: BigDecimal?
        get() = _quantity ?: BigDecimal.ZERO
        set(value) { _quantity = value }

    /**
     * Storing a count compares it with packagingOut: more in sets detailType "P", more out sets
     * "R", and equal counts leave detailType unchanged.
     */
    open var packagingIn: BigDecimal
        get() = _packagingIn ?: BigDecimal.ZERO
        set(value) {
            _packagingIn = value

            val packagingOut: BigDecimal = packagingOut

            when {
                _packagingIn!!.compareTo(packagingOut) > 0 -> detailType = "P"
                _packagingIn!!.compareTo(packagingOut) < 0 -> detailType = "R"
            }
        }

    open var packagingOut: BigDecimal
        get() = _packagingOut ?: BigDecimal.ZERO
        set(value) {
            _packagingOut = value

            val packagingIn: BigDecimal = packagingIn

            when {
                packagingIn.compareTo(_packagingOut) > 0 -> detailType = "P"
                packagingIn.compareTo(_packagingOut) < 0 -> detailType = "R"
            }
        }

    open var detailType: String?
        get() = _detailType
        set(value) { _detailType = value }

    /**
     * _realised, _serialNum, _expDate and _priceTag are filled by the parameter constructor and
     * copyValues.
     */
    private var _realised: BigDecimal? = null
    private var _serialNum: String? = null
    private var _expDate: Date? = null
    private var _priceTag: String? = null

    open fun getUserQuantity(): BigDecimal? {
        return _userQuantity
    }

    /**
     * Null when no productOpt is set.
     */
    open val fullName: String?
        get() = _productOpt?.GetFullName()

    open fun setUserQuantity(value: BigDecimal?) {
        setUserQuantity(value, true)
    }

    open fun setUserQuantity(userQuantityArg: BigDecimal?, updateQuantityText: Boolean) {
        // Null counts as zero. A negative amount is stored as its absolute value when
        // canAddMinus() is true, and on RO documents; otherwise it keeps its sign. Any negative
        // input marks the line type R, even when the sign is dropped.
        val userQuantity = userQuantityArg ?: BigDecimal.ZERO

        if (canAddMinus() && userQuantity.toDouble() < 0) {
            _userQuantity = userQuantity.abs()
        } else if (_documentType == DocumentType.RO.value) {
            _userQuantity = userQuantity.abs()
        } else {
            _userQuantity = userQuantity
        }

        if (userQuantity.compareTo(BigDecimal.ZERO) < 0) {
            detailType = "R"
        }

        onPropertyChange("UserQuantity", _userQuantity)
        modified()

        // updateValues runs before _quantity is rebuilt because it works from _userQuantity.
        // _quantity is then userQuantity × rate rounded to six places, so 2.5 at rate 12 gives 30.
        _recalculateNetPriceGrossPrice = false

        updateValues()

        _recalculateNetPriceGrossPrice = true

        val conversionRate = _conversionRate ?: BigDecimal.ONE
        _quantity = DocumentMath.roundToBigDecimal((_userQuantity
            ?: BigDecimal.ZERO).multiply(conversionRate), 6)

        // With both reservation change and auto-reservation on, the reservation follows the
        // quantity through the userReserved setter.
        if (_reservedChange == true && _autoReservation == true) {
            userReserved = Cloner.clone(_userQuantity)
        }

        // setUserQuantityText passes false here so the text the user typed survives.
        if (updateQuantityText) {
            if (_userQuantity != null) {
                _userQuantityText = Conversion.trimTrailingZeros(_userQuantity!!.toPlainString())
            } else {
                _userQuantityText = null
            }
        }
    }

    /**
     * Zwraca true, gdy ujemna ilość ma być zamieniana na wartość bezwzględną.
     */
    open fun canAddMinus(): Boolean {
        // Returns false only for RO documents, and for Faktura, Paragon, Wz, RW, PW, PZ and Mw
        // documents whose product type is Package. With no document type it returns true.
        var result = false

        if (_documentType != null) {
            result = when (_documentType) {
                DocumentType.Faktura.value,
                DocumentType.Paragon.value,
                DocumentType.Wz.value,
                DocumentType.RW.value,
                DocumentType.PW.value,
                DocumentType.PZ.value,
                DocumentType.Mw.value -> _productType == ProductTypeType.Package.value
                else -> false
            }
        }

        when (_documentType) {
            DocumentType.RO.value -> result = true
        }

        return result.not()
    }

    open fun getUserQuantityText(): String? {
        return _userQuantityText
    }

    open fun setUserQuantityText(userQuantityText: String?): Boolean {
        var succesed = false
        var qtyText: String? = userQuantityText
        try {
            // Accepts a comma as the decimal separator, and empty or null text means zero. With a
            // bound warehouse the value goes through setUserQuantity without rebuilding the text.
            // Otherwise it is stored directly as both _userQuantity and _quantity, with no
            // conversion rate and no updateValues.
            val quantity: BigDecimal = if (userQuantityText != null && userQuantityText.length > 0) {
                BigDecimal(userQuantityText.replace(',', '.'))
            } else {
                BigDecimal.ZERO
            }

            if (_productWarehouse != null) {
                setUserQuantity(quantity, false)
            } else {
                if (canAddMinus() && quantity.toDouble() < 0) {
                    _userQuantity = quantity.abs()
                } else {
                    _userQuantity = quantity
                }

                onPropertyChange("UserQuantity", _userQuantity)
                modified()
                _quantity = quantity
            }

            // Dla paragonów (RO)
            if (_documentType == DocumentType.RO.value) {
                // RO documents also split the entered amount into the packaging in and out counts.
                setPackaging(quantity)
            }

            succesed = true
        } catch (ex: NumberFormatException) {
            // Only a NumberFormatException yields false. No quantity changes in that case, but the
            // raw text is still stored below.
            succesed = false
        }

        val stringNumber =
            (if (userQuantityText == null) "" else qtyText)!!.replace(".", ",")
        var precision = 2
        try {
            precision = ParameterManager.getInteger(ParameterType.QuantityDecPlaces) ?: 2
        } catch (ex: Exception) {
        }

        // With QuantityDecPlaces below 1, only the part before the separator is kept, so "2.5"
        // becomes "2". The precision is 2 when the parameter is unset or unreadable; otherwise the
        // text is stored as typed.
        if (precision < 1) {
            val num = stringNumber.split(",").toTypedArray()
            _userQuantityText = num[0]
        } else {
            _userQuantityText = userQuantityText
        }

        return succesed
    }

    /**
     * Adjusts the packaging counts so that in minus out equals the signed quantity, then stores
     * them through the setters, which also set detailType. Example: in 5, out 2 and quantity 4
     * give in 5 + (4 − 3) = 6; quantity -4 gives out 2 + (4 + 3) = 9, so 5 − 9 = −4.
     */
    private fun setPackaging(userQuantity: BigDecimal) {
        var packagingIn = packagingIn
        var packagingOut = packagingOut
        val isRWExists = packagingIn.compareTo(BigDecimal.ZERO) > 0 && packagingOut.compareTo(BigDecimal.ZERO) > 0

        if (userQuantity.compareTo(BigDecimal.ZERO) < 0) {
            if (packagingIn.compareTo(BigDecimal.ZERO) == 0) {
                packagingOut = userQuantity.abs()
            } else if (packagingIn.compareTo(BigDecimal.ZERO) > 0 && packagingOut.compareTo(BigDecimal.ZERO) == 0) {
                packagingOut = userQuantity.abs().add(packagingIn)
            } else if (isRWExists) {
                packagingOut = packagingOut.add(userQuantity.abs().add(packagingIn.subtract(packagingOut)))
            }
        } else if (userQuantity.compareTo(BigDecimal.ZERO) > 0) {
            if (packagingOut.compareTo(BigDecimal.ZERO) == 0) {
                packagingIn = userQuantity.abs()
            } else if (packagingIn.compareTo(BigDecimal.ZERO) == 0 && packagingOut.compareTo(BigDecimal.ZERO) > 0) {
                packagingIn = userQuantity.add(packagingOut)
            } else if (isRWExists) {
                packagingIn = packagingIn.add(userQuantity.abs().subtract(packagingIn.subtract(packagingOut)))
            }
        } else {
            // A zero quantity clears both counts if either one is zero; otherwise it lowers the
            // larger count to the smaller one, so they cancel out.
            if (packagingIn.compareTo(BigDecimal.ZERO) == 0 || packagingOut.compareTo(BigDecimal.ZERO) == 0) {
                packagingIn = BigDecimal.ZERO
                packagingOut = BigDecimal.ZERO
            } else if (packagingIn.compareTo(packagingOut) > 0) {
                packagingIn = packagingOut
            } else {
                packagingOut = packagingIn
            }
        }

        this.packagingIn = packagingIn
        this.packagingOut = packagingOut
    }

    /**
     * Stores the reservation in user units and rebuilds _reserved in base units as userReserved ×
     * rate, rounded to six places. Notifies and marks modified before _reserved is updated.
     */
    open var userReserved: BigDecimal?
        get() = _userReserved
        set(value) {
            _userReserved = value

            onPropertyChange("UserReserved", value)
            modified()

            val conversionRate = _conversionRate ?: BigDecimal.ONE
            _reserved = DocumentMath.roundToBigDecimal((_userReserved
                ?: BigDecimal.ZERO).multiply(conversionRate), 6)
        }

    open var realised: BigDecimal?
        get() = _realised ?: BigDecimal.ZERO
        set(value) {
            _realised = value
            onPropertyChange("Realised", value)
            modified()
        }

    open var expDate: Date?
        get() = _expDate
        set(value) {
            _expDate = value
        }

    open var priceTag: String?
        get() = _priceTag
        set(value) {
            _priceTag = value
        }

    open var serialNum: String?
        get() = _serialNum
        set(value) {
            _serialNum = value
        }

    /**
     * Base-unit reservation, read as zero when unset. Setting it directly does not update
     * userReserved.
     */
    open var reserved: BigDecimal?
        get() = _reserved ?: BigDecimal.ZERO
        set(value) { _reserved = value }

    open val previousQuantity: BigDecimal?
        get() = _previousQuantity

    /**
     * Changing the unit runs a cascade: look up the unit by _productUniqueId (a fake unit if none
     * exists), rescale the price in obliczCeneZaJM, and re-apply the user quantity so that
     * _quantity uses the new rate. It then rebuilds the price list, notifies _onUnitIdChanged, and
     * runs updateValues only if no pass has completed yet.
     */
    open var unitId: Int?
        get() = _unitId
        set(value) {
            _valuesUpdated = false

            _unitId = value
            onPropertyChange("UnitId", value)

            val identity = EntityIdentity()
            identity.addValue("ProductUniqueId", _productUniqueId)
            identity.addValue("UnitId", _unitId)

            _currentUnit = _productUnitRepository!!.find(identity) as ProductUnit?

            if (_currentUnit == null)
                _currentUnit = ProductUnit.createFakeProductUnit(_productUniqueId ?: 0, _unitId ?: 0)

            obliczCeneZaJM()

            setUserQuantity(if (_userQuantity != null) _userQuantity else BigDecimal.ZERO, false)

            setPriceList()
            _onUnitIdChanged?.changed()

            if (!_valuesUpdated) {
                updateValues()
            }

            modified()
        }

    open val productUnit: ProductUnit?
        get() = _currentUnit

    open val saveUnitId: Int?
        get() = _unitId

    open val oldConversionRate: BigDecimal?
        get() = _oldConversionRate

    /**
     * Reads as 1 when unset, whereas saveConversionRate below returns the raw, possibly null,
     * value.
     */
    open var conversionRate: BigDecimal?
        get() = _conversionRate ?: BigDecimal.ONE
        set(value) { _conversionRate = value }

    open val saveConversionRate: BigDecimal?
        get() = _conversionRate

    open var worthNet: BigDecimal?
        get() = _worthNet
        set(value) { _worthNet = value }

    open var worthGross: BigDecimal?
        get() = _worthGross
        set(value) { _worthGross = value }

    open var remarks: String?
        get() = _remarks
        set(value) {
            _remarks = value
            onPropertyChange("Remarks", value)
            modified()
        }

    open var priceType: Int?
        get() = _priceType
        set(value) {
            _priceType = value
            onPropertyChange("PriceType", value)
            modified()
        }

    /**
     * Applies the selected price-list entry: its price type and discount go into the line and
     * _currentPrice, and the modifier follows the discount's sign. The entry's net or gross price
     * is then installed according to the price form. A null or out-of-range index only stores the
     * value and marks modified.
     */
    open var priceIndex: Int?
        get() = _priceIndex
        set(value) {
            _priceIndex = value
            onPropertyChange("PriceIndex", value)

            val priceIndex = _priceIndex
            val priceList = getPriceList()

            if (priceIndex != null && priceList != null) {
                if (priceIndex >= 0 && priceIndex < priceList.size) {
                    val priceInfo = priceList[priceIndex]
                    if (_currentPrice != null) {
                        _priceType = priceInfo.priceType?.value

                        _currentPrice?.setPriceType(CalculatedPriceType.getProductPriceType(_priceType ?: 0))
                        _currentPrice?.setDiscount(priceInfo.discount)

                        _discount = priceInfo.discount
                        // Assigning the modifier re-applies the discount through the discount
                        // setter, whose limit check still sees the entry just selected.
                        discountModifier = if ((_discount?.compareTo(BigDecimal.ZERO) ?: -1) > 0) 1 else -1

                        if (_priceForm == PriceForm.KNetto)
                            setCurrentPrice(_priceForm, priceInfo.netPrice)
                        else
                            setCurrentPrice(_priceForm, priceInfo.grossPrice)

                        onPropertyChange("Discount", _discount)
                    }
                }
            }

            modified()
        }

    open var discountModifier: Int?
        get() = _discountModifier
        set(value) {
            // Re-assigns an existing discount so that its sign matches the new modifier, which
            // applies the limits and updateValues again; a null modifier counts as -1. The label
            // then switches to AdditionLabel for a positive modifier and DiscountLabel otherwise.
            _discountModifier = value

            onPropertyChange("DiscountModifier", value)

            val discountAbs = _discount
            val modifier = _discountModifier ?: -1

            if (discountAbs != null)
                discount = discountAbs.abs(MathContext.DECIMAL128).multiply(BigDecimal(modifier), MathContext.DECIMAL128)

            discountLabel = if ((_discountModifier
                    ?: -1).compareTo(0) > 0
            ) AdditionLabel else DiscountLabel

            modified()
        }

    open var discountLabel: String?
        get() = _discountLabel
        set(value) {
            _discountLabel = value
            onPropertyChange("DiscountLabel", value)
        }

    /**
     * Never null: falls back to a fake unit built from the product id and the current unit id,
     * without storing it.
     */
    open val baseProductUnit: ProductUnit
        get() = _baseProductUnit ?: ProductUnit.createFakeProductUnit(_productUniqueId ?: 0, _unitId ?: 0)

    open fun isFlag(): Boolean {
        return _flag
    }

    /**
     * Unlike the other plain setters, this one also sends a Flag notification.
     */
    open fun setisFlag(value: Boolean) {
        _flag = value
        onPropertyChange("Flag", value)
    }

    /**
     * The DocumentDetailSortMode parameter (default 1) is read on every comparison. An unmatched
     * mode sorts by position. If reading the parameter throws, the error is reported and every
     * comparison returns 0.
     */
    override fun compareTo(detail: DocumentDetail): Int {
        var result = 0
        var sortMode: Int? = null
        try {
            sortMode = ParameterManager.getInteger(ParameterType.DocumentDetailSortMode, 1)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        if (sortMode != null) {
            when (DocumentDetailSortMode.getSortMode(sortMode)) {
                DocumentDetailSortMode.Entry -> result = comparePosition(detail)
                DocumentDetailSortMode.Alphabetically -> result = compareAlphabetically(detail)
                DocumentDetailSortMode.TradeIndex -> result = compareTradeIndex(detail)
                DocumentDetailSortMode.CatalogIndex -> result = compareCatalogIndex(detail)
                DocumentDetailSortMode.IndexProducer -> result = compareIndexProducer(detail)
                DocumentDetailSortMode.Location -> result = compareLocation(detail)
                DocumentDetailSortMode.DynamicLocation -> result = compareDynamicLocation(detail)
                else -> result = comparePosition(detail)
            }
        }
        return result
    }

    /**
     * Compares full names first, with a missing name treated as empty, then second names, where a
     * null sorts after any value. After that it compares warehouse id, product id and line id, and
     * each of these decides only when both sides have a value.
     */
    private fun compareAlphabetically(detail: DocumentDetail?): Int {
        val element = detail?.productWarehouse
        val myElementName = this@DocumentDetail._productWarehouse?.product?.fullName ?: ""
        val elementName = element?.product?.fullName ?: ""

        var result = myElementName.compareTo(elementName)

        if (result == 0) {
            val myElementAdditionName = this@DocumentDetail._productWarehouse?.product?.name2
            val elementAdditionName = element?.product?.name2
            result = if (myElementAdditionName != null && elementAdditionName != null) {
                myElementAdditionName.compareTo(elementAdditionName)
            } else if (myElementAdditionName == null) {
                if (elementAdditionName == null)
                    0
                else
                    1
            } else {
                -1
            }

            if (result == 0) {
                val myElementDocumentId = this@DocumentDetail._productWarehouse?.warehouseId
                val elementDocumentId = element?.warehouseId

                if (myElementDocumentId != null && elementDocumentId != null) {
                    result = myElementDocumentId.compareTo(elementDocumentId)
                }

                if (result == 0) {
                    val myProductUniqueId = this@DocumentDetail._productWarehouse?.productUniqueId
                    val productUniqueId = element?.productUniqueId

                    if (myProductUniqueId != null && productUniqueId != null) {
                        result = myProductUniqueId.compareTo(productUniqueId)
                    }

                    if (result == 0) {
                        if (this@DocumentDetail._documentDetailId != null && detail?._documentDetailId != null) {
                            result = this@DocumentDetail._documentDetailId!!.compareTo(detail?._documentDetailId!!)
                        }
                    }
                }
            }
        }

        return result
    }

    /**
     * The single-key comparisons treat a missing product field as the empty string. Both the
     * location and the dynamic location modes read localisation.
     */
    private fun compareTradeIndex(detail: DocumentDetail?): Int {
        val myElementTradeIndex = this@DocumentDetail._productWarehouse?.product?.tradeIndex ?: ""
        val elementTradeIndex = detail?.productWarehouse?.product?.tradeIndex ?: ""

        return myElementTradeIndex.compareTo(elementTradeIndex)
    }

    private fun compareCatalogIndex(detail: DocumentDetail?): Int {
        val myElementCatalogIndex = this@DocumentDetail._productWarehouse?.product?.catalogIndex ?: ""
        val elementCatalogIndex = detail?.productWarehouse?.product?.catalogIndex ?: ""

        return myElementCatalogIndex.compareTo(elementCatalogIndex)
    }

    private fun compareIndexProducer(detail: DocumentDetail?): Int {
        val myElementProductIndex = this@DocumentDetail._productWarehouse?.product?.indexProducer ?: ""
        val elementProductIndex = detail?.productWarehouse?.product?.indexProducer ?: ""

        return myElementProductIndex.compareTo(elementProductIndex)
    }

    private fun compareLocation(detail: DocumentDetail?): Int {
        val myElementLocalisation = this@DocumentDetail._productWarehouse?.product?.localisation ?: ""
        val elementLocalisation = detail?.productWarehouse?.product?.localisation ?: ""

        return myElementLocalisation.compareTo(elementLocalisation)
    }

    private fun compareDynamicLocation(detail: DocumentDetail?): Int {
        val myElementDynamicLocalisation = this@DocumentDetail._productWarehouse?.product?.localisation ?: ""
        val elementDynamicLocalisation = detail?.productWarehouse?.product?.localisation ?: ""

        return myElementDynamicLocalisation.compareTo(elementDynamicLocalisation)
    }

    /**
     * A line without a position always reports -1. When only the other line lacks a position, that
     * position is taken as -1, so this line sorts after it.
     */
    private fun comparePosition(detail: DocumentDetail?): Int {
        return if (_documentPos != null) {
            _documentPos!!.compareTo(detail?._documentPos ?: INTEGER_MINUS_ONE)
        } else INTEGER_MINUS_ONE
    }

    /**
     * Cena pozycji dokumentu na dokumencie według rabatów.
     */
    open fun getNetPriceAllDiscounts(): BigDecimal {
        // Reads as zero until setHeaderDiscount has run, whereas the gross counterpart below can
        // return null.
        return _netPriceAllDiscounts ?: BigDecimal.ZERO
    }

    open fun getGrossPriceAllDiscounts(): BigDecimal? {
        return _grossPriceAllDiscounts
    }

    /**
     * Lines with an id match only on that id. Lines without one match on product id, and two lines
     * lacking both ids count as the same. A line with an id never matches one without.
     */
    open fun sameAs(other: DocumentDetail?): Boolean {
        if (other == null) return false

        if (this === other) return true

        return if (_documentDetailId == null) {
            if (other._documentDetailId == null) {
                if (_productUniqueId == null) {
                    other._productUniqueId == null
                } else {
                    if (other._productUniqueId == null) {
                        false
                    } else _productUniqueId == other._productUniqueId
                }
            } else {
                false
            }
        } else {
            if (other._documentDetailId == null) {
                false
            } else _documentDetailId == other._documentDetailId
        }
    }

    open var docAttributeValueList: List<AttributeValue>?
        get() = _docAttributeValueList
        set(value) {
            _docAttributeValueList = value
        }

    /**
     * True when any attribute value has non-empty text; a null list or only empty values give
     * false.
     */
    open fun hasAttributeValue(): Boolean {
        return if (_docAttributeValueList != null) {
            for (attValue in _docAttributeValueList!!) {
                val value = attValue.value
                if (value != null && value.length > 0)
                    return true
            }
            false
        } else {
            false
        }
    }

    open var isDuplicate : Boolean
        get() = _isDuplicate
        set(value) {_isDuplicate = value }

    open fun isWarningShown(): Boolean {
        return _isWarningShown
    }

    open fun setIsWarningShown(value: Boolean) {
        _isWarningShown = value
    }

    /**
     * initialize sets it from the document. It drives canAddMinus, the RO quantity rules and the
     * purchase-document flag in getPriceList.
     */
    open var documentType: Int?
        get() = _documentType
        set(value) {_documentType = value }
}
