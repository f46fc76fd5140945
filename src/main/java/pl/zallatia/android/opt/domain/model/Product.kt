/*
 * Holds one product's stock, price, promotion and location data for the domain layer, and
 * instances come only from the companion Build functions because the constructor is not public.
 * The entity-based Build looks up the warehouse, units and category, turns nullable numbers into
 * doubles with 0.0 for missing values, and passes everything to the long Build. The long Build
 * fills the private fields and always sets priceType to PriceNoPrice. After construction many
 * fields are exposed twice, as a property ending in Kt and as a get function, and a few setters
 * change the type, price type, location path, localisation, thumbnail and names.
 * updateLocationTreePath refreshes both location path fields from the lr repository shared in the
 * companion.
 */
package pl.zallatia.android.opt.domain.model

import android.graphics.Bitmap
import java.util.Date
import pl.zallatia.android.wapromobile.Const
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBinaryValue
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPriceType
import pl.zallatia.android.wapromobile.repository.location.LocationRepository
import pl.zallatia.android.wapromobile.repository.location.LocationTreeRepository
import pl.zallatia.android.wapromobile.utils.DateComparator

/**
 * Domain model reprezentujący produkt (stan magazynowy, ceny, promocje).
 */
class Product protected constructor() {

    // fields
    @get:JvmName("nameValue")
    var name: String? = null
        /**
         * Only this class writes name. Its JVM getter is renamed to nameValue because the explicit
         * getName() function below would otherwise clash with the property's generated getter.
         */
        private set
    /**
     * Optional longer name. A null or zero-length value makes getFullName and fullNameKt fall back
     * to name, which may itself be null.
     */
    private var _fullName: String? = null
    /**
     * Written only by SetIndexProducer and read only by GetIndexProducer. It is a separate store
     * from indexProducer, which Build fills and getProducerIndex returns, so setting one never
     * changes the other.
     */
    private var _indexProducerSet: String? = null
    private var _thumbnail: Bitmap? = null
    /**
     * setThumbnail sets this to true even when it is given a null bitmap, so it records that
     * loading was done, not that an image exists.
     */
    private var _thumbnailIsLoad: Boolean = false
    private var catalogIndex: String? = null
    private var tradeIndex: String? = null
    private var warehouse: Warehouse? = null
    private var saleUnit: Unit? = null
    private var purchaseUnit: Unit? = null
    private var unit: Unit? = null
    private var category: ProductCategory? = null
    /**
     * localStock and localReserved feed getAvailableStock and isAvailable. The separate stock
     * field below is the figure compared with stockMinimum and stockMaximum.
     */
    private var localStock: Double = 0.0
    private var localReserved: Double = 0.0
    /**
     * Compared with PRODUCT_TYPE_NULL by hasProductType and with ProductTypeType values by
     * isService and isDeposit.
     */
    private var productType: Int = 0
    private var stock: Double = 0.0
    private var stockMinimum: Double = 0.0
    private var stockMaximum: Double = 0.0
    private var productUniqueId: Int = 0
    /**
     * hasPromoNetPrice and hasPromoGrossPrice treat DOUBLE_NULL as the absent marker. The
     * entity-based Build turns a missing source price into 0.0 instead, so a product built that
     * way reports a zero price as present.
     */
    private var promoNetPrice: Double = 0.0
    private var promoGrossPrice: Double = 0.0
    private var promoDateBegin: Date? = null
    private var promoDateEnd: Date? = null
    private var defaultPriceId: Int = 0
    /**
     * Build always starts this at CalculatedPriceType.PriceNoPrice, and only setPriceType changes
     * it afterwards.
     */
    private var priceType: CalculatedPriceType? = null
    private var discountable: Boolean = false
    private var promoPriceDiscountable: Boolean = false
    private var taxSaleValue: Double = 0.0
    private var taxPurchaseValue: Double = 0.0
    private var purchaseNetPrice: Double = 0.0
    private var purchaseGrossPrice: Double = 0.0
    private var conversionRate: Double = 0.0
    @get:JvmName("barcodeValue")
    var barcode: String? = null
        /**
         * The JVM getter is renamed to barcodeValue so it does not clash with the explicit
         * getBarcode().
         */
        private set
    private var warning: String? = null
    private var showWarning: Boolean = false
    private var categoryTree: ProductCategoryTree? = null
    /**
     * Stored as given, possibly null. getLocalisation turns null into an empty string.
     */
    private var localisation: String? = null
    /**
     * Readable location path, filled by Build from fullPathNames or by updateLocationTreePath. It
     * stays null after the entity-based Build until the update runs.
     */
    private var locationTreePath: String? = null
    @get:JvmName("locationTreePathIdsValue")
    var locationTreePathIds: String? = null
        /**
         * Holds the ids that go with locationTreePath. Its getter is renamed to
         * locationTreePathIdsValue to avoid clashing with getLocationTreePathIds().
         */
        private set
    private var promoDiscountPercent: Double = 0.0
    private var productId: Int = 0
    /**
     * Build fills producerName, and getProducer() and producerKt return it. The separate producer
     * field further down is touched only by GetProducer and SetProducer.
     */
    private var producerName: String? = null
    private var indexProducer: String? = null
    private var loyalMode: Int? = null
    private var _attributeBinaryValue: AttributeBinaryValue? = null
    var locationManuallySet: Boolean = false

    /**
     * Each property ending in Kt returns the same field as the get function of the matching name
     * below, so either form gives the same value.
     */
    val productIdKt: Int get() = productId
    val nameKt: String? get() = name
    val name2Kt: String? get() = name2
    val catalogIndexKt: String? get() = catalogIndex
    val tradeIndexKt: String? get() = tradeIndex
    val warehouseKt: Warehouse? get() = warehouse
    val saleUnitKt: Unit? get() = saleUnit
    val purchaseUnitKt: Unit? get() = purchaseUnit
    val unitKt: Unit? get() = unit
    val categoryKt: ProductCategory? get() = category
    val productTypeKt: Int get() = productType
    /**
     * Build uses this setter. It and setProductType write the same field.
     */
    fun setProductTypeInternal(value: Int) { productType = value }
    val promoNetPriceKt: Double get() = promoNetPrice
    val promoGrossPriceKt: Double get() = promoGrossPrice
    val promoDateBeginKt: Date? get() = promoDateBegin
    val promoDateEndKt: Date? get() = promoDateEnd
    val defaultPriceIdKt: Int get() = defaultPriceId
    val taxSaleValueKt: Double get() = taxSaleValue
    val conversionRateKt: Double get() = conversionRate
    val barcodeKt: String? get() = barcode
    val categoryTreeKt: ProductCategoryTree? get() = categoryTree
    val locationTreePathKt: String? get() = locationTreePath
    /**
     * Writes the same field as setLocationTreePath, and Build uses this form.
     */
    fun setLocationTreePathInternal(value: String?) { locationTreePath = value }
    val promoDiscountPercentKt: Double get() = promoDiscountPercent
    val loyalModeKt: Int? get() = loyalMode
    val uniqueIdKt: Int get() = productUniqueId
    val producerIndexKt: String? get() = indexProducer
    val producerKt: String? get() = producerName

    val fullNameKt: String?
        get() {
            return if (_fullName != null && _fullName != "") _fullName else name
        }

    val thumbnail: Bitmap? get() = _thumbnail
    fun thumbnailIsLoad(): Boolean = _thumbnailIsLoad
    fun getProductId(): Int = productId
    fun getName(): String? = name
    fun getName2(): String? = name2
    fun getCatalogIndex(): String? = catalogIndex
    fun getTradeIndex(): String? = tradeIndex
    fun getProducerIndex(): String? = indexProducer
    fun getProducer(): String? = producerName
    fun getWarehouse(): Warehouse? = warehouse
    fun getSaleUnit(): Unit? = saleUnit
    fun getPurchaseUnit(): Unit? = purchaseUnit
    fun getUnit(): Unit? = unit
    fun getCategory(): ProductCategory? = category
    fun getCategoryTree(): ProductCategoryTree? = categoryTree
    fun getLocalStock(): Double = localStock
    fun getLocalReserved(): Double = localReserved
    fun getProductType(): Int = productType
    fun setProductType(productType: Int) { this.productType = productType }
    fun getStockMinimum(): Double = stockMinimum
    fun getStockMaximum(): Double = stockMaximum
    fun getStock(): Double = stock
    fun getPromoNetPrice(): Double = promoNetPrice
    fun getPromoGrossPrice(): Double = promoGrossPrice
    fun getPromoDateBegin(): Date? = promoDateBegin
    fun getPromoDateEnd(): Date? = promoDateEnd
    fun getDefaultPriceId(): Int = defaultPriceId
    fun getTaxSaleValue(): Double = taxSaleValue
    fun getTaxPurchaseValue(): Double = taxPurchaseValue
    fun getPurchaseNetPrice(): Double = purchaseNetPrice
    fun getPurchaseGrossPrice(): Double = purchaseGrossPrice
    fun getConversionRate(): Double = conversionRate
    fun getBarcode(): String? = barcode
    fun getPriceType(): CalculatedPriceType? = priceType
    fun setPriceType(priceType: CalculatedPriceType?) { this.priceType = priceType }
    fun getWarning(): String? = warning
    fun getLocationTreePath(): String? = locationTreePath
    fun setLocationTreePath(locationTreePath: String?) { this.locationTreePath = locationTreePath }
    fun getLocationTreePathIds(): String? = locationTreePathIds
    fun getPromoDiscountPercent(): Double = promoDiscountPercent
    fun getLoyalMode(): Int? = loyalMode
    fun getUniqueId(): Int = productUniqueId
    fun getAttributeBinaryValue(): AttributeBinaryValue? = _attributeBinaryValue
    fun setAttributeBinaryValue(value: AttributeBinaryValue?) { _attributeBinaryValue = value }

    /**
     * Ścieżka w drzewie lokalizacji przypisanej do produktu.
     * @return ścieżka lub pusty string jeśli brak przypisania
     */
    fun updateLocationTreePath(): String {
        // Looks up the location assigned to productId through the shared companion repository.
        // Both path fields are overwritten from the same result, so names and ids always describe
        // one location.
        val assignedLocation = lr.findAssignedLocation(productId)
        if (assignedLocation != null) {
            // locationTreePath takes fullPathNames even when it is null, but the return value maps
            // null to an empty string, so this method never returns null.
            val fullPathNames = assignedLocation.fullPathNames
            locationTreePath = fullPathNames
            locationTreePathIds = assignedLocation.fullPath
            return fullPathNames ?: ""
        }

        // When nothing is assigned, both fields are cleared to empty strings, replacing whatever
        // Build stored. A later getLocationTreePath then returns "" rather than an earlier path.
        locationTreePath = ""
        locationTreePathIds = ""
        return ""
    }

    /**
     * Capitalised alias that returns exactly what getFullName returns.
     */
    fun GetFullName(): String? {
        return getFullName()
    }

    fun getFullName(): String? {
        return if (_fullName != null && _fullName != "") _fullName else name
    }

    fun getFullNameWithParameterCheck(): String {
        // Cuts the name to the ProductNameLength parameter read through ParameterManager, with 80
        // passed as the second argument of that call.
        return getFullNameTruncated(ParameterManager.getInteger(ParameterType.ProductNameLength, 80))
    }

    /** Pełna nazwa skrócona do [maxLength] znaków, z dopiskiem ".." gdy ją obcięto. */
    fun getFullNameTruncated(maxLength: Int): String {
        // Falls through GetFullName, name, name2 and finally an empty string, so the text is never
        // null.
        val text = GetFullName() ?: getName() ?: getName2() ?: ""
        // Only text longer than maxLength is cut, and two dots are added after the cut, so the
        // result has maxLength + 2 characters. Example: maxLength 5 and "Hammer drill" (12
        // characters) give "Hamme..", while a 5-character name comes back unchanged. A negative
        // maxLength makes substring throw.
        if (text.length > maxLength) {
            return text.substring(0, Math.min(text.length, maxLength)) + ".."
        }
        return text
    }

    fun SetFullName(fullName: String?) {
        _fullName = fullName
    }

    fun GetIndexProducer(): String? {
        return _indexProducerSet
    }

    fun SetIndexProducer(indexProducer: String?) {
        _indexProducerSet = indexProducer
    }

    private var name2: String? = null
    private var cnCode: String? = null
    private var country: String? = null
    private var producer: String? = null

    /**
     * cnCode, country and producer are set only through their Set functions, and Build leaves all
     * three null.
     */
    fun GetCN_Code(): String? {
        return cnCode
    }

    fun SetCN_Code(cN_Code: String?) {
        cnCode = cN_Code
    }

    fun GetCountry(): String? {
        return country
    }

    fun SetCountry(country: String?) {
        this.country = country
    }

    fun GetProducer(): String? {
        return producer
    }

    fun SetProducer(producer: String?) {
        this.producer = producer
    }

    // logic

    fun getAvailableStock(): Double {
        // Can go negative when reservations exceed local stock. Example: localStock 10 and
        // localReserved 3 give 7, while 2 and 5 give -3.
        return localStock - localReserved
    }

    fun hasProductType(): Boolean {
        // Only the PRODUCT_TYPE_NULL marker counts as no type. Zero and every other value count as
        // a set type.
        return productType != PRODUCT_TYPE_NULL
    }

    val isService: Boolean
        get() {
            // Compares against ProductTypeType.Service.value, not against the PRODUCT_TYPE_
            // constants of this class; isDeposit works the same way.
            return productType == ProductTypeType.Service.value
        }

    val isDeposit: Boolean
        get() {
            return productType == ProductTypeType.Deposit.value
        }

    val isAvailable: Boolean
        get() {
            // The test is strictly positive: localStock 5 with localReserved 5 gives 0, so the
            // product counts as unavailable.
            return localStock - localReserved > 0.0
        }

    val isActivePromotion: Boolean
        get() {
            // Without both dates there is no active promotion, even when promo prices are set.
            // With both, today must compare at or after the begin date and at or before the end
            // date, so a day for which compareDate returns 0 still counts as inside.
            if (hasPromoDateBegin() && hasPromoDateEnd()) {
                // A new Date() is taken on every read, so the result can change between calls for
                // the same product.
                val today = Date()
                return DateComparator.compareDate(today, this.promoDateBegin!!, false) >= 0
                        && DateComparator.compareDate(today, this.promoDateEnd!!, false) <= 0
            } else {
                return false
            }
        }

    fun hasPromoNetPrice(): Boolean {
        // DOUBLE_NULL is Double.MAX_VALUE, and the comparison is exact. Any other value, zero
        // included, counts as a price.
        return promoNetPrice != DOUBLE_NULL
    }

    fun hasPromoGrossPrice(): Boolean {
        return promoGrossPrice != DOUBLE_NULL
    }

    fun hasPromoDateBegin(): Boolean {
        return promoDateBegin != null
    }

    fun hasPromoDateEnd(): Boolean {
        return promoDateEnd != null
    }

    fun hasDefaultPriceId(): Boolean {
        return getDefaultPriceId() != PRODUCT_TYPE_NULL
    }

    val isDiscountable: Boolean
        get() {
            return this.discountable
        }

    val isPromoPriceDiscountable: Boolean
        get() {
            return this.promoPriceDiscountable
        }

    fun MaximumStockExceeded(): Boolean {
        // A limit of 0.0, or one equal to Const.KMaxIlosc after rounding to float, is treated as
        // no limit. Otherwise the result is true only when stock is strictly above the limit.
        // Example: with stockMaximum 10, stock 12 gives true and stock 10 gives false.
        return stockMaximum != 0.0 && stockMaximum != java.lang.Float.valueOf(Const.KMaxIlosc.toFloat())
            .toDouble() && stock > stockMaximum
    }

    fun MinimumStockExceeded(): Boolean {
        // Works like the maximum check. With stockMinimum 3, stock 2 gives true and stock 3 gives
        // false, and a zero minimum never triggers.
        return stockMinimum != 0.0 && stockMinimum != java.lang.Float.valueOf(Const.KMaxIlosc.toFloat())
            .toDouble() && stock < stockMinimum
    }

    fun isShowWarning(): Boolean {
        return showWarning
    }

    fun getLocalisation(): String {
        return localisation ?: ""
    }

    fun setLocalisation(localisation: String?) {
        this.localisation = localisation
    }

    fun setThumbnail(value: Bitmap?) {
        _thumbnail = value
        // The flag is raised even for a null bitmap, so thumbnailIsLoad() stays true after an
        // empty load.
        _thumbnailIsLoad = true
    }

    companion object {
        // constants
        const val PRODUCT_TYPE_NULL: Int = -2147483488
        const val PRODUCT_TYPE_PRODUCT: Int = 0
        const val PRODUCT_TYPE_SERVICE: Int = 1
        const val PRODUCT_TYPE_PACKAGE: Int = 2
        const val PRODUCT_TYPE_PRODUCT2: Int = 3
        const val PRODUCT_TYPE_MATERIAL: Int = 4
        const val PRODUCT_TYPE_DEPOSIT: Int = 5
        /**
         * Marker for a missing double, read by hasPromoNetPrice and hasPromoGrossPrice.
         */
        const val DOUBLE_NULL: Double = Double.MAX_VALUE

        const val ProductName: String = "Name"
        const val ProductTradeIndex: String = "TradeIndex"
        const val ProductCatalogIndex: String = "CatalogIndex"
        const val ProductCategoryTreeId: String = "CategoryTreeId"
        const val ProductCategoryId: String = "CategoryId"
        const val ProductCategoryName: String = "ProductCategoryName"
        const val ProductDocumentPosition: String = "DocumentPos"
        const val ProductUnitName: String = "UnitName"
        const val ProductProducer: String = "Producer"
        const val ProductProducerIndex: String = "IndexProducer"
        const val ProductNetPrice: String = "NetPrice"
        const val ProductGrossPrice: String = "GrossPrice"
        const val ProductStockAvailable: String = "StockAvailable"
        const val ProductAvailable: String = "Available"
        const val ProductWarehouseName: String = "WarehouseName"
        const val ProductLocalisation: String = "Localisation"
        const val ProductDynamicLocalisation: String = "ProductDynamicLocalisation"
        const val ProductTypeId: String = "ProductTypeId"
        const val ProductTypeIcon: String = "ProductTypeIcon"
        const val ProductFavourite: String = "Favourite"
        const val ProductActivePromotion: String = "ActivePromotion"
        const val ProductLoyaltyFilter: String = "LoyaltyFilter"

        /** Repozytorium lokalizacji używane do wyznaczania ścieżek produktów. */
        @JvmField
        val lr: LocationRepository = try {
            // Created once with the companion and shared by every Product. Any exception from the
            // constructor is rethrown as a RuntimeException, which surfaces while Product is being
            // initialised.
            LocationRepository(null)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        /** Repozytorium drzewa lokalizacji. */
        @JvmField
        val ltr: LocationTreeRepository = try {
            // Built the same way as lr and follows the same failure rule.
            LocationTreeRepository(null)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        // builder
        @JvmStatic
        fun Build(
            productId: Int,
            productUniqueId: Int,
            name: String?,
            name2: String?,
            fullname: String?,
            catalogIndex: String?,
            tradeIndex: String?,
            warehouse: Warehouse?,
            saleUnit: Unit?,
            purchaseUnit: Unit?,
            unit: Unit?,
            category: ProductCategory?,
            localStock: Double,
            localReserved: Double,
            stock: Double,
            stockMinimum: Double,
            stockMaximum: Double,
            productType: Int,
            promoNetPrice: Double,
            promoGrossPrice: Double,
            promoDateBegin: Date?,
            promoDateEnd: Date?,
            defaultPriceId: Int,
            discountable: Boolean,
            promoPriceDiscountable: Boolean,
            taxSaleValue: Double,
            taxPurchaseValue: Double,
            purchaseNetPrice: Double,
            purchaseGrossPrice: Double,
            conversionRate: Double,
            barcode: String?,
            warning: String?,
            showWarning: Boolean,
            categoryTree: ProductCategoryTree?,
            localisation: String?,
            promoDiscountPercent: Double,
            locationId: Int,
            fullPathNames: String?,
            fullPath: String?,
            indexProducer: String?,
            producer: String? = null,
            loyalMode: Int? = null
        ): Product {
            // Every field is written from the arguments except priceType, which is fixed below.
            val product = Product()
            product.productId = productId
            product.productUniqueId = productUniqueId
            product.name = name
            product.name2 = name2
            product._fullName = fullname
            product.catalogIndex = catalogIndex
            product.tradeIndex = tradeIndex
            product.warehouse = warehouse
            product.saleUnit = saleUnit
            product.purchaseUnit = purchaseUnit
            product.unit = unit
            product.category = category
            product.localStock = localStock
            product.localReserved = localReserved
            product.setProductTypeInternal(productType)
            product.stock = stock
            product.stockMinimum = stockMinimum
            product.stockMaximum = stockMaximum
            product.promoNetPrice = promoNetPrice
            product.promoGrossPrice = promoGrossPrice
            product.promoDateBegin = promoDateBegin
            product.promoDateEnd = promoDateEnd
            product.defaultPriceId = defaultPriceId
            // Price type is not a parameter. Every new product starts at PriceNoPrice until
            // setPriceType changes it.
            product.priceType = CalculatedPriceType.PriceNoPrice
            product.discountable = discountable
            product.promoPriceDiscountable = promoPriceDiscountable
            product.promoDiscountPercent = promoDiscountPercent
            product.taxSaleValue = taxSaleValue
            product.taxPurchaseValue = taxPurchaseValue
            product.purchaseNetPrice = purchaseNetPrice
            product.purchaseGrossPrice = purchaseGrossPrice
            product.conversionRate = conversionRate
            product.barcode = barcode
            product.warning = warning
            product.showWarning = showWarning
            product.categoryTree = categoryTree
            product.localisation = localisation
            // The path fields are copied as given, without a repository lookup. If null is passed,
            // the path stays null until updateLocationTreePath runs.
            product.setLocationTreePathInternal(fullPathNames)
            product.locationTreePathIds = fullPath
            product.indexProducer = indexProducer
            product.producerName = producer
            product.loyalMode = loyalMode
            return product
        }

        @JvmStatic
        @Throws(Exception::class)
        fun Build(
            product: pl.zallatia.android.wapromobile.entity.product.Product,
            productWarehouse: ProductWarehouse
        ): Product {
            // The lookup uses 0 when the warehouse id is null, and a warehouse that is not found
            // still yields a Warehouse with an empty name.
            val pw: ProductWarehouse = productWarehouse
            val w: pl.zallatia.android.wapromobile.entity.dictionary.Warehouse? =
                pl.zallatia.android.wapromobile.entity.dictionary.Warehouse.find(
                    pw.warehouseId ?: 0
                )
            val warehouse: Warehouse = Warehouse.Build(
                pw.warehouseId ?: 0,
                w?.name ?: ""
            )
            // Each unit id falls back to 0 when it is null, before the lookup.
            val saleUnit: pl.zallatia.android.wapromobile.entity.unit.Unit? =
                pl.zallatia.android.wapromobile.entity.unit.Unit.find(
                    pw.saleUnitId ?: 0
                )
            val purchaseUnit: pl.zallatia.android.wapromobile.entity.unit.Unit? =
                pl.zallatia.android.wapromobile.entity.unit.Unit.find(
                    pw.purchaseUnitId ?: 0
                )
            val unit: pl.zallatia.android.wapromobile.entity.unit.Unit? =
                pl.zallatia.android.wapromobile.entity.unit.Unit.find(
                    pw.unitId ?: 0
                )
            val pc: pl.zallatia.android.wapromobile.entity.dictionary.ProductCategory? =
                pl.zallatia.android.wapromobile.entity.dictionary.ProductCategory.find(
                    product.categoryId ?: 0
                )
            // The four !! below make it a precondition that the sale unit, purchase unit, unit and
            // category are all found. If any lookup returns null, a NullPointerException is thrown
            // and no Product is built.
            val psaleUnit: Unit = Unit.Build(saleUnit!!.unitId ?: 0, saleUnit.name ?: "")
            val ppurchaseUnit: Unit =
                Unit.Build(purchaseUnit!!.unitId ?: 0, purchaseUnit.name ?: "")
            val punit: Unit = Unit.Build(unit!!.unitId ?: 0, unit.name ?: "")
            val pcate: ProductCategory =
                ProductCategory.Build(pc!!.categoryId ?: 0, pc.name ?: "", 0)
            val pStock: Double = pw.localStock?.toDouble() ?: 0.0
            val pReserved: Double = pw.localReserved?.toDouble() ?: 0.0
            val pStock2: Double = pw.stock?.toDouble() ?: 0.0
            val pStockMinimum: Double = pw.stockMinimum?.toDouble() ?: 0.0
            val pStockMaximum: Double = pw.stockMaximum?.toDouble() ?: 0.0
            val pNetPrice: Double = product.promoNetPrice?.toDouble() ?: 0.0
            val pGrossPrice: Double = product.promoGrossPrice?.toDouble() ?: 0.0
            val pTaxRale: Double =
                product.taxSaleValue?.toDouble() ?: 0.0
            val pTaxPurcValue: Double =
                product.taxPurchaseValue?.toDouble() ?: 0.0
            val pPurcNetPrice: Double = pw.purchaseNetPrice?.toDouble() ?: 0.0
            val pPurcGrossPrice: Double =
                pw.purchaseGrossPrice?.toDouble() ?: 0.0
            val promoDiscountPercent: Double =
                product.promoDiscountPercent?.toDouble() ?: 0.0
            // Values the entity does not supply are fixed: conversionRate 0.0, categoryTree null,
            // locationId 0 and both path strings null. loyalMode keeps its default of null.
            val obj: Product =
                Build(
                    product.productId ?: 0,
                    pw.productUniqueId ?: 0,
                    product.name,
                    product.name2,
                    product.fullName,
                    product.catalogIndex,
                    product.tradeIndex,
                    warehouse,
                    psaleUnit,
                    ppurchaseUnit,
                    punit,
                    pcate,
                    pStock,
                    pReserved,
                    pStock2,
                    pStockMinimum,
                    pStockMaximum,
                    product.productType ?: 0,
                    pNetPrice,
                    pGrossPrice,
                    product.promoDateBeg,
                    product.promoDateEnd,
                    pw.defaultPriceId ?: 0,
                    product.discountable ?: false,
                    product.promoPriceDiscountable ?: false,
                    pTaxRale,
                    pTaxPurcValue,
                    pPurcNetPrice,
                    pPurcGrossPrice,
                    0.0,
                    product.barCode,
                    product.warning,
                    product.showWarning ?: false,
                    null,
                    product.localisation,
                    promoDiscountPercent,
                    0,
                    null,
                    null,
                    product.indexProducer,
                    product.producer
                )

            return obj
        }
    }
}
