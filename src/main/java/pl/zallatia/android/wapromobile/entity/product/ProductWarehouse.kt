/*
 * Holds one product's data for one warehouse: ids, stock figures, stock limits, minimum markup and
 * the purchase net and gross prices. Most setters store the value, raise a named property change
 * and mark the entity modified. Net and gross prices are kept in step through the linked product's
 * purchase tax rate: setting either one recomputes the other, and a tax change on the product
 * recomputes gross from net. The shared isUpdatePrice flag stops those two updates from calling
 * each other in a loop. Unit, price and individual price lists load from their repositories on
 * first read and then stay in memory.
 */
package pl.zallatia.android.wapromobile.entity.product

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Validation.PropertyValidation
import java.math.BigDecimal
import java.math.MathContext
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.dictionary.IndividualPrice
import pl.zallatia.android.wapromobile.entity.dictionary.Price
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPrice
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.unit.Unit
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.IndividualPriceRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.ProductPriceRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.WarehouseRepository
import pl.zallatia.android.wapromobile.repository.product.ProductUnitRepository
import pl.zallatia.android.wapromobile.repository.product.ProductWarehouseRepository
import pl.zallatia.android.wapromobile.utils.Cloner

class ProductWarehouse : BasePersistanceEntityElement, Cloneable {
    @JvmName("getPurchaseUnitId_") fun getPurchaseUnitId(): Int? = purchaseUnitId
    @JvmName("getSaleUnitId_") fun getSaleUnitId(): Int? = saleUnitId
    @JvmName("getWarehouseId_") fun getWarehouseId(): Int? = warehouseId
    @JvmName("getUnitId_") fun getUnitId(): Int? = unitId
    @JvmName("getProductUniqueId_") fun getProductUniqueId(): Int? = productUniqueId
    @JvmName("getProduct_") fun getProduct(): Product? = product
    /**
     * Goes through the localStock property, so a null backing value reads as zero here.
     */
    @JvmName("getLocalStock_") fun getLocalStock(): BigDecimal? = localStock
    @JvmName("getLocalReserved_") fun getLocalReserved(): BigDecimal? = localReserved
    /**
     * Reading any of these three properties runs the matching lazy loader on first access. The
     * JvmName keeps the generated getter from clashing with the getPriceList, getUnitList and
     * getIndividualPriceList functions below.
     */
    val priceList: List<ProductPrice>
        @JvmName("priceList_") get() = getPriceList()
    val unitList: List<ProductUnit>
        @JvmName("unitList_") get() = getUnitList()
    val individualPriceList: List<IndividualPrice>
        @JvmName("individualPriceList_") get() = getIndividualPriceList()

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // The copy is built with the no-argument constructor, so its lists are empty and its load
        // flags false. The lists therefore load again from the repositories when the copy first
        // reads them.
        val clonedEntity = ProductWarehouse()
        // The state is looked up again from its numeric value rather than assigned as the same
        // reference.
        clonedEntity.state = EntityState.getType(this.state.value)
        clonedEntity._productUniqueId = Cloner.clone(this._productUniqueId)
        clonedEntity._productId = Cloner.clone(this._productId)
        clonedEntity._warehouseId = Cloner.clone(this._warehouseId)
        clonedEntity._stock = Cloner.clone(this._stock)
        clonedEntity._localStock = Cloner.clone(this._localStock)
        clonedEntity._localReserved = Cloner.clone(this._localReserved)
        clonedEntity._defaultPriceId = Cloner.clone(this._defaultPriceId)
        clonedEntity._unitId = Cloner.clone(this._unitId)
        clonedEntity._purchaseUnitId = Cloner.clone(this._purchaseUnitId)
        clonedEntity._saleUnitId = Cloner.clone(this._saleUnitId)
        clonedEntity._purchaseNetPrice = Cloner.clone(this._purchaseNetPrice)
        clonedEntity._purchaseGrossPrice = Cloner.clone(this._purchaseGrossPrice)
        clonedEntity._stockMinimum = Cloner.clone(this._stockMinimum)
        clonedEntity._stockMaximum = Cloner.clone(this._stockMaximum)
        clonedEntity._minMarkUp = Cloner.clone(this._minMarkUp)
        // The product is shared with the original, not copied, so tax changes and edits made
        // through either object reach the same Product.
        clonedEntity._product = _product
        return clonedEntity;
    }


    private var _reserved : BigDecimal? = null;

    private var _unitLoaded: Boolean = false
    private var _priceLoaded: Boolean = false
    private var _individualPriceLoaded: Boolean = false
    /**
     * Guard for the net/gross recomputation. It is true while updatePurchaseGrossPrice or
     * updatePurchaseNetPrice runs, so the setter each one calls does not start the opposite update
     * again.
     */
    var isUpdatePrice: Boolean = false
    /**
     * True only while one of the price string setters runs. The update helpers read it to decide
     * whether to zero a price when no tax rate is available.
     */
    private var _adding: Boolean = false
    private var _unitList : MutableList<ProductUnit> = ArrayList()

    private var _priceList : MutableList<ProductPrice> = ArrayList()

    private var _individualPriceList : MutableList<IndividualPrice> = ArrayList()

    /**
     * Display labels passed to EntityValidationHelper.validateId in getValidateInfo.
     */
    private val UnitLabel = "Jednostka podstawowa"
    private val SalesUnitLabel = "Podstawowa jednostka sprzedażowa"
    private val PurchaseUnitLabel = "Podstawowa jednostka zakupu"
    private val WarehouseLabel = "Magazyn"

    /**
     * Builds the listener that is registered on the product, so a change of its purchase tax
     * recomputes the gross price from the current net price. Each call returns a new listener
     * object.
     */
    private fun _purchaseTaxChanged(): OnValueChange {
        return object : OnValueChange {
            override fun changed() {
                updatePurchaseGrossPrice()
            }
        }
    }
    private var _productUniqueId: Int? = null
    /**
     * Unlike the other id setters, this one neither raises a property change nor marks the entity
     * modified.
     */
    var productUniqueId: Int?
        get() = _productUniqueId
        set(value) {
            _productUniqueId = value
        }

    private var _productId: Int? = null
    var productId: Int?
        get() = _productId
        set(value) {
            _productId = value
            onPropertyChange("ProductId", value)
            modified()
        }

    private var _warehouseId: Int? = null
    var warehouseId: Int?
        get() = _warehouseId
        set(value) {
            _warehouseId = value
            onPropertyChange("WarehouseId", value)
            modified()
        }

    private var _localStock: BigDecimal? = null
    var localStock: BigDecimal?
        get() = _localStock ?: BigDecimal.ZERO
        set(value) {
            val newValue = value ?: BigDecimal.ZERO
            _localStock = newValue
            onPropertyChange("LocalStock", newValue)
            modified()
        }

    private var _localReserved: BigDecimal? = null
    var localReserved: BigDecimal?
        get() = _localReserved
        set(value) {
            _localReserved = value
            onPropertyChange("LocalReserved", value)
            modified()
        }

    /**
     * The getter returns an empty string when nothing is set. The setter parses with the
     * BigDecimal constructor, which throws NumberFormatException for empty or non-numeric text.
     */
    var reservedString: String
        get() = if (_reserved == null) "" else _reserved.toString()
        set(value) {
            _reserved = BigDecimal(value)
            onPropertyChange("Reserved", _reserved)
            modified()
        }

    private var _defaultPriceId: Int? = null
    var defaultPriceId: Int?
        get() = _defaultPriceId
        set(value) {
            _defaultPriceId = value
            onPropertyChange("DefaultPriceId", value)
            modified()
        }

    private var _unitId: Int? = null
    var unitId: Int?
        get() = _unitId
        set(value) {
            _unitId = value
            onPropertyChange("UnitId", value)
            modified()
        }

    private var _purchaseUnitId: Int? = null
    var purchaseUnitId: Int?
        get() = _purchaseUnitId
        set(value) {
            _purchaseUnitId = value
            onPropertyChange("PurchaseUnitId", value)
            modified()
        }

    private var _saleUnitId: Int? = null
    var saleUnitId: Int?
        get() = _saleUnitId
        set(value) {
            _saleUnitId = value
            onPropertyChange("SaleUnitId", value)
            modified()
        }

    private var _purchaseNetPrice: BigDecimal? = null
    var purchaseNetPrice: BigDecimal?
        get() = _purchaseNetPrice ?: BigDecimal.ZERO
        set(value) {
            val oldPrice = _purchaseNetPrice
            _purchaseNetPrice = value ?: BigDecimal.ZERO

            // After this check the gross price is recomputed from the net price, unless a
            // recomputation is already running.
            if (oldPrice !== value) {
                updatePurchaseGrossPrice()
            }
            onPropertyChange("PurchaseNetPrice", _purchaseNetPrice)
            modified()
        }
    /**
     * Text bridge for the net price. Null or empty input is treated as "0.0" before parsing, and
     * the typed setter does the gross recomputation.
     */
    var purchaseNetPriceString: String?
        get() = if (_purchaseNetPrice == null)
            ""
        else
            _purchaseNetPrice.toString()
        set(value) {
            _adding = true
            var taxString: String
            if (!value.isNullOrEmpty())
                taxString = value
            else
                taxString = "0.0"
            // Goes through the typed setter so the gross price is recomputed and a modification is
            // recorded.
            purchaseNetPrice = BigDecimal(taxString)

            onPropertyChange("PurchaseNetPriceString", taxString)
            _adding = false;
        }

    private var _purchaseGrossPrice: BigDecimal? = null

    /**
     * Null when no product is linked or the product has no purchase tax, and the price sync then
     * takes its else branch.
     */
    private val taxPurchaseValue: BigDecimal?
        get() {
            return    _product?.taxPurchaseValue
        }

    /**
     * Computes gross as net plus the tax part, with the tax part computed in float arithmetic and
     * passed through SysUtils.zaokr with 2. For net 100 and tax 23 the tax part is zaokr(23.0, 2),
     * and the sum is stored through the purchaseGrossPrice setter.
     */
    private fun updatePurchaseGrossPrice() {
        if (!isUpdatePrice) {
            isUpdatePrice = true
            val taxPurchase = taxPurchaseValue
            if (_purchaseNetPrice != null && taxPurchase != null) {
                // The sum is taken as a float, so prices with many significant digits lose
                // precision before they reach BigDecimal.
                val purchaseGrossPricef = (_purchaseNetPrice!!.toFloat() +
                        SysUtils.zaokr((_purchaseNetPrice!!.toFloat() * (0.01f * taxPurchase.toFloat())).toDouble(), 2).toFloat()).toDouble()
                // The BigDecimal is built from a double. The gross setter then cuts it to two
                // decimals: 123.0 becomes "123", then 123.0.
                purchaseGrossPrice = BigDecimal(purchaseGrossPricef)
            } else {
                // With no tax rate, the net price is reset to zero unless the change came from a
                // string setter.
                if (!_adding)
                    _purchaseNetPrice = BigDecimal.ZERO
            }
            isUpdatePrice = false;
        }
    }

    /**
     * Reverse of updatePurchaseGrossPrice: net = gross / zaokr(1 + tax/100, 2), divided with
     * DECIMAL128 precision. For tax 23 the divisor comes from zaokr(1.23, 2). The quotient carries
     * the binary expansion of the float and double inputs, so it is not a two-place decimal.
     */
    private fun updatePurchaseNetPrice() {
        if (!isUpdatePrice) {
            isUpdatePrice = true
            val taxPurchase = taxPurchaseValue
            if (_purchaseGrossPrice != null && taxPurchase != null) {
               val taxMultiplier = SysUtils.zaokr((1 + taxPurchase.toFloat() * 0.01f).toDouble(), 2);
                val decimalValue = BigDecimal(taxMultiplier)
                // The result goes through the purchaseNetPrice setter. Its call to
                // updatePurchaseGrossPrice returns at once because isUpdatePrice is still true.
                purchaseNetPrice = BigDecimal(_purchaseGrossPrice!!.toFloat().toDouble()).divide(decimalValue, MathContext.DECIMAL128)
            } else {
                if (!_adding)
                    _purchaseGrossPrice = BigDecimal.ZERO
            }
            isUpdatePrice = false;
        }
    }

    var purchaseGrossPrice: BigDecimal?
        get() = _purchaseGrossPrice ?: BigDecimal.ZERO
        set(value) {
            val oldPrice = _purchaseGrossPrice
            // Input is cut to two decimals before it is stored; null becomes zero.
            _purchaseGrossPrice = if (value != null) checkDigitNumbers(value) else BigDecimal.ZERO

            // BigDecimal equality also compares scale, so 5.0 and 5.00 count as a change and
            // trigger the net recomputation.
            if (oldPrice != _purchaseGrossPrice) {
                updatePurchaseNetPrice()
            }
            onPropertyChange("PurchaseGrossPrice", _purchaseGrossPrice)
            modified()
        }

    // Cuts the value to at most two decimal places; whole numbers get a ".0" scale.
    private fun checkDigitNumbers(number: BigDecimal): BigDecimal {
        // Cuts digits rather than rounding. "12.345" becomes 12.34, "12.3" is returned unchanged,
        // and "12" becomes 12.0. The dot index also counts the dot, so a length over 2 means two
        // or more digits follow it.
        var numberString = number.toString()
        if (numberString.contains(".")) {
            val afterComma = numberString.substring(numberString.indexOf("."))
            if (afterComma.length > 2) {
                numberString = numberString.substring(0, numberString.indexOf(".") + 3);
                return BigDecimal(numberString)
            } else {
                return number
            }
        } else {
            numberString = numberString + ".0"
            return BigDecimal(numberString)
        }
    }

    /**
     * Text bridge for the gross price, with the same empty-to-"0.0" rule as the net string. While
     * it runs, _adding keeps a missing tax rate from zeroing the net price.
     */
    var purchaseGrossPriceString: String?
        get() = if (_purchaseGrossPrice == null)
            ""
        else
            _purchaseGrossPrice.toString()
        set(value) {
            _adding = true
            var taxString: String
            if (!value.isNullOrEmpty())
                taxString = value
            else
                taxString = "0.0"
            purchaseGrossPrice = BigDecimal(taxString)
            onPropertyChange("PurchaseGrossPriceString", taxString)
            _adding = false;
        }

    private var _stockMinimum: BigDecimal? = null
    var stockMinimum: BigDecimal?
        get() = _stockMinimum ?: BigDecimal.ZERO
        set(value) {
            val newValue = value ?: BigDecimal.ZERO
            _stockMinimum = newValue;
            onPropertyChange("StockMinimum", newValue)
            modified()
        }

    /**
     * The stock-limit and markup string setters map null or empty text to "0.0" and delegate to
     * the typed setters, which raise the change events. Non-numeric text makes BigDecimal throw.
     */
    var stockMinimumString: String?
        get() = if (_stockMinimum == null)
                     ""
                else
                     _stockMinimum.toString()
        set(value) {
            val minStock: String
            if (!value.isNullOrEmpty())
                minStock = value
            else
                minStock = "0.0"
            stockMinimum = BigDecimal(minStock)
        }

    private var _stockMaximum: BigDecimal? = null
    var stockMaximum: BigDecimal?
        get() = _stockMaximum ?: BigDecimal.ZERO
        set(value) {
            val newValue = value ?: BigDecimal.ZERO
            _stockMaximum = newValue;
            onPropertyChange("StockMaximum", newValue)
            modified()
        }

    var stockMaximumString: String?
        get() = if (_stockMaximum == null)
                    ""
                else
                    _stockMaximum.toString()
        set(value) {
            val maxStock: String
            if (!value.isNullOrEmpty())
                maxStock = value
            else
                maxStock = "0.0"
            stockMaximum = BigDecimal(maxStock)
        }

    private var _minMarkUp: BigDecimal? = null
    var minMarkUp: BigDecimal?
        get() = _minMarkUp ?: BigDecimal.ZERO
        set(value) {
            val newValue = value ?: BigDecimal.ZERO

            _minMarkUp = newValue;

            onPropertyChange("MinMarkUp", newValue)
            modified()
        }

    var minMarkUpString: String?
        get() = if (_minMarkUp == null)
            ""
        else
            _minMarkUp.toString()
        set(value) {
            val minMarkUp: String
            if (!value.isNullOrEmpty())
                minMarkUp = value
            else
                minMarkUp = "0.0"
            this.minMarkUp = BigDecimal(minMarkUp)
        }

    private var _product: Product? = null
    /**
     * Read-only here. It is set by the full constructor and by preperNew, and is shared by clone.
     */
    val product : Product?
        get() = _product

    private var _stock : BigDecimal? = null
    var stock: BigDecimal?
        get() = _stock
        set(value) {
            _stock = value
            onPropertyChange("Stock", value)
            modified()
        }

    companion object {
        /**
         * One Entity descriptor shared by every instance built with the no-argument or full
         * constructor.
         */
        private val _entity = Entity(EntityType.ProductWarehouse.value)

        @JvmStatic
        fun find(productUniqueId: Int?): ProductWarehouse? {
            val rep = ProductWarehouseRepository(null)
            val productWarehouse = rep.find(EntityIdentity("ProductUniqueId", productUniqueId))
            return productWarehouse as ProductWarehouse?
        }
    }

    constructor() : super(_entity)

    constructor(entity: Entity?) : super(entity)

    constructor(entity: Entity?, identity: EntityIdentity) : super(entity) {
        setIdentity(identity)
    }


    /**
     * Assigns the backing fields directly, so no property changes, modified marks, price
     * recomputation or two-decimal cutting happen during construction.
     */
    constructor(productUniqueId: Int?,
                productId: Int?,
                warehouseId: Int?,
                stock: BigDecimal?,
                localStock: BigDecimal?,
                localReserved: BigDecimal?,
                defaultPriceId: Int?,
                unitId: Int?,
                purchaseUnitId: Int?,
                saleUnitId: Int?,
                purchaseNetPrice: BigDecimal?,
                purchaseGrossPrice: BigDecimal?,
                stockMinimum: BigDecimal?,
                stockMaximum: BigDecimal?,
                minMarkUp: BigDecimal?) : this(_entity, EntityIdentity("ProductUniqueId", productUniqueId))
    {
        _productUniqueId = productUniqueId;
        _productId = productId;
        _warehouseId = warehouseId;
        _localStock = localStock;
        _stock = stock;
        _localReserved = localReserved;
        _defaultPriceId = defaultPriceId;
        _unitId = unitId;
        _purchaseUnitId = purchaseUnitId;
        _saleUnitId = saleUnitId;
        _purchaseNetPrice = purchaseNetPrice;
        _purchaseGrossPrice = purchaseGrossPrice;
        _stockMinimum = stockMinimum;
        _stockMaximum = stockMaximum;
        _minMarkUp = minMarkUp;

        try {
            // If the product lookup fails, the exception is passed to ExceptionHandler and
            // _product stays null. The price sync then finds no tax rate.
            _product = Product.find(productId)
            _product?.setOnChangePurchaseTax(_purchaseTaxChanged())
        }
        catch (e : Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    /**
     * Checks only the four id properties, each marked required through the true flag, and only
     * when isConnectionAvailable allows that property. Any other property returns null.
     */
    override fun getValidateInfo(propertyName : String): PropertyValidation? {
        if(isConnectionAvailable(propertyName)){
            when(propertyName){
                "UnitId" -> return EntityValidationHelper.validateId(propertyName,UnitLabel,_unitId,true)
                "SaleUnitId" -> return EntityValidationHelper.validateId(propertyName,SalesUnitLabel,_saleUnitId,true)
                "PurchaseUnitId" -> return EntityValidationHelper.validateId(propertyName,PurchaseUnitLabel,_purchaseUnitId,true)
                "WarehouseId" -> return EntityValidationHelper.validateId(propertyName,WarehouseLabel,_warehouseId,true)
            }

        }
        return null
    }

    /**
     * Sets up a new record with a fresh product, the tax listener and zero stock and reserve
     * figures. These fields are assigned directly, so no change events fire.
     */
    fun preperNew(){
        state = EntityState.New
        _product = Product()
        _product!!.prepareNew()
        _product!!.setOnChangePurchaseTax(_purchaseTaxChanged())
        _localStock = BigDecimal.valueOf(0)
        _localReserved = BigDecimal.valueOf(0)
        _stock = BigDecimal.valueOf(0)
        _reserved = BigDecimal.valueOf(0)

        // Defaults to the first warehouse the repository returns. A null or empty list, a failed
        // cast or any other exception falls back to warehouse id 1.
        try {
            val warehouseList = WarehouseRepository(null).getEntityList()
            val warehouse = warehouseList!!.get(0) as Warehouse
            _warehouseId = warehouse.warehouseId
        }catch (e: Exception){
            _warehouseId = 1
        }
    }

    /**
     * Appends to _unitList, so units added through addUnitToList before the first read stay ahead
     * of the loaded ones. Rows without a unit id are skipped. The flag is set even when
     * _productUniqueId is null, so no retry happens later.
     */
    private fun loadUnitList(){
        if(_productUniqueId != null){
            val identity = EntityIdentity()
            identity.addValue("ProductUniqueId", _productUniqueId)
            val idList = ProductUnitRepository(null).getEntityList(identity) ?: emptyList()
            for (entity in idList) {
                val productUnit = entity as ProductUnit
                val unitId = productUnit.unitId ?: continue
                val unit = Unit.find(unitId)
                if (unit != null) {
                    productUnit.name = unit.name
                }
                _unitList.add(productUnit)
            }
        }
        _unitLoaded = true
    }

    /**
     * Loads the product's prices, names each one from its Price record and links it to the
     * product. It flags the entry whose priceId equals defaultPriceId as the default. Unlike
     * units, an entry whose Price cannot be found is dropped.
     */
    private fun loadPriceList() {
        if (_productUniqueId != null) {
            val identity = EntityIdentity()
            identity.addValue("ProductUniqueId", _productUniqueId)

            val idList = ProductPriceRepository(null).getEntityList(identity) ?: emptyList()
            for (entity in idList) {
                val productPrice = entity as ProductPrice
                val priceId = productPrice.priceId ?: continue
                val price = Price.find(priceId)
                if (price != null) {

                    productPrice.name = price.name
                    if (_product != null)
                        productPrice.product = _product!!
                    if (_defaultPriceId != null && productPrice.priceId == _defaultPriceId)
                        productPrice.isDefault = true
                    _priceList.add(productPrice)
                }
            }
        }
        _priceLoaded = true
    }

    /**
     * Hands each individual price the current _priceList without loading it first. Read the price
     * list before this one so that updateProductPrice sees the loaded prices. Entries without a
     * priceId are still kept, just not updated.
     */
    private fun loadIndividualPriceList() {
        if (_productUniqueId != null) {
            val identity = EntityIdentity()
            identity.addValue("ProductUniqueId",_productUniqueId)
            val idList  = IndividualPriceRepository(null).getEntityList(identity) ?: emptyList()
            for(entity in idList){
                val individualPrice = entity as IndividualPrice
                if(_product != null)
                    individualPrice.product = _product!!
                if(individualPrice.priceId != null) {
                    individualPrice.priceList = _priceList
                    individualPrice.updateProductPrice()
                }
                _individualPriceList.add(individualPrice)
            }
        }
        _individualPriceLoaded = true
    }

    /**
     * A new default clears the default flag on every price already in the list. It sets
     * defaultPriceId through its setter, which raises a change and marks the entity modified.
     * Adding does not trigger the lazy load.
     */
    fun addPriceToList(price : ProductPrice){
         if(price.isDefault == true) {
        	 for (pPrice in _priceList) {
                 pPrice.isDefault = false
             }
        	 defaultPriceId = price.priceId
         }
        _priceList.add(price)
    }
    fun addIndividualPriceToList(price : IndividualPrice){
        _individualPriceList.add(price)
    }

    fun addUnitToList(unit : ProductUnit){
        _unitList.add(unit)
    }

    /**
     * Each getter returns the internal mutable list itself, so entries added later through the add
     * methods show up in lists already handed out.
     */
    fun getUnitList(): List<ProductUnit> {
        if (!_unitLoaded) {
            loadUnitList()
        }
        return _unitList
    }

    fun getPriceList(): List<ProductPrice> {
        if (!_priceLoaded) {
            loadPriceList()
        }
        return _priceList
    }

    fun getIndividualPriceList() : List<IndividualPrice>{
        if (!_individualPriceLoaded) {
            loadIndividualPriceList()
        }
        return _individualPriceList
    }
}
