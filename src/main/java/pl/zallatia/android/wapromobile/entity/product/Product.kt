/*
 * Models a product record whose setters mostly store the value, raise a named property-change
 * event and call modified(), so bound views and persistence see each edit. Catalog and trade
 * indexes come either from the category name plus a zero-padded counter, or from the category's
 * catalog and trade masks. In both cases ProductRepository supplies the last used number or
 * reports clashes within the category's warehouse. Sale tax rate, promo net price and promo gross
 * price are kept in step: a new rate or net price recomputes gross, a new gross recomputes net,
 * and a shared flag stops the two from calling each other again. Callers can register listeners
 * for sale tax, purchase tax and category changes.
 */
package pl.zallatia.android.wapromobile.entity.product

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Validation.PropertyValidation
import ZallaTia.Common.Validation.ValidationInfo
import ZallaTia.Common.Validation.ValidationType
import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.dictionary.ProductCategory
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.product.FlatLocationRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.repository.product.TaxRepository

class Product : BasePersistanceEntityElement
{
    // Java-facing getters: each is renamed on the JVM with a trailing underscore so it does not
    // clash with the accessor the matching Kotlin property generates. Each one reads the property,
    // so that property's normalisation applies; for example getName2 gives "" rather than null.
    @JvmName("getBarCode_") fun getBarCode(): String? = barCode
    @JvmName("getCN_Code_") fun getCN_Code(): String? = cN_Code
    @JvmName("getCatalogIndex_") fun getCatalogIndex(): String? = catalogIndex
    @JvmName("getCategoryId_") fun getCategoryId(): Int? = categoryId
    @JvmName("getCountry_") fun getCountry(): String? = country
    @JvmName("getDescription_") fun getDescription(): String? = description
    @JvmName("getDiscountable_") fun getDiscountable(): Boolean? = discountable
    @JvmName("getFullName_") fun getFullName(): String? = fullName
    @JvmName("getIndexProducer_") fun getIndexProducer(): String? = indexProducer
    @JvmName("getLocalisation_") fun getLocalisation(): String? = localisation
    @JvmName("getLoyalMode_") fun getLoyalMode(): Int? = loyalMode
    @JvmName("getLoyalPointsCost_") fun getLoyalPointsCost(): Int? = loyalPointsCost
    @JvmName("getLoyalPrg_") fun getLoyalPrg(): Int? = loyalPrg
    @JvmName("getLoyalPrgQuantity_") fun getLoyalPrgQuantity(): BigDecimal? = loyalPrgQuantity
    @JvmName("getLoyalSurchargeNet_") fun getLoyalSurchargeNet(): BigDecimal? = loyalSurchargeNet
    @JvmName("getName_") fun getName(): String? = name
    @JvmName("getName2_") fun getName2(): String? = name2
    @JvmName("getOriginalName_") fun getOriginalName(): String? = originalName
    @JvmName("getPKWIU_") fun getPKWIU(): String? = pKWIU
    @JvmName("getPLU_") fun getPLU(): String? = PLU
    @JvmName("getProducer_") fun getProducer(): String? = producer
    @JvmName("getProductId_") fun getProductId(): Int? = productId
    @JvmName("setProductId_") fun setProductId(value: Int?) { productId = value }
    @JvmName("getProductType_") fun getProductType(): Int? = productType
    @JvmName("getPromoDateBeg_") fun getPromoDateBeg(): Date? = promoDateBeg
    @JvmName("getPromoDateEnd_") fun getPromoDateEnd(): Date? = promoDateEnd
    @JvmName("getPromoDiscountPercent_") fun getPromoDiscountPercent(): BigDecimal? = promoDiscountPercent
    @JvmName("getPromoGrossPrice_") fun getPromoGrossPrice(): BigDecimal? = promoGrossPrice
    @JvmName("getPromoNetPrice_") fun getPromoNetPrice(): BigDecimal? = promoNetPrice
    @JvmName("getPromoPriceDiscountable_") fun getPromoPriceDiscountable(): Boolean? = promoPriceDiscountable
    @JvmName("getRemarks_") fun getRemarks(): String? = remarks
    @JvmName("getSWWKU_") fun getSWWKU(): String? = sWWKU
    @JvmName("getShowWarning_") fun getShowWarning(): Boolean? = showWarning
    @JvmName("getStockChange_") fun getStockChange(): Boolean? = stockChange
    @JvmName("getTaxPurchase_") fun getTaxPurchase(): String? = taxPurchase
    @JvmName("getTaxPurchaseValue_") fun getTaxPurchaseValue(): BigDecimal? = taxPurchaseValue
    @JvmName("getTaxSale_") fun getTaxSale(): String? = taxSale
    @JvmName("getTaxSaleValue_") fun getTaxSaleValue(): BigDecimal? = taxSaleValue
    @JvmName("getTradeIndex_") fun getTradeIndex(): String? = tradeIndex
    @JvmName("getWarehouseLock_") fun getWarehouseLock(): Boolean? = warehouseLock
    @JvmName("getWarning_") fun getWarning(): String? = warning
    // True only while promoNetPriceString or promoGrossPriceString is being set. While it is true,
    // the price updaters do not reset the opposite price to zero when no sale tax rate is known.
    private var _adding: Boolean = false

    private var _productAttributes: ProductAttributes? = null

    // Single listener set by setOnChangePurchaseTax; a later call replaces it. It fires on every
    // taxPurchaseValue assignment.
    private var _purchaseTaxChanged: OnValueChange? = null

    // Sale-tax listeners, created on first registration. They fire in registration order on every
    // taxSaleValue assignment, whether or not the rate changed.
    private var _saleaxChangedList: MutableList<OnValueChange>? = null

    // Notified by the categoryId setter when the category changes but existing indexes are kept
    // rather than regenerated.
    private var _productCategoryChanged: OnValueChange? = null

    // When true, a new category always regenerates both indexes from the category masks, even if
    // indexes are already filled.
    private var _resetIndexes: Boolean = false

    private val _askexistindexListener = object : OnClickListener
    {
        override fun onClick(view: View): Boolean
        {
            return true
        }
    }

    // Wraps an existing Entity; every other constructor ends up here.
    constructor(entity: Entity?) : super(entity)
    {

    }

    // Builds the validation result for one property name by passing a display label, the current
    // value, a maximum length where relevant and a required flag to EntityValidationHelper. An
    // unknown name gives null. The FullName case checks the private FullName field, so it does not
    // see the getter's fallback to name.
    override fun getValidateInfo(propertyName: String): PropertyValidation?
    {
        if (isConnectionAvailable(propertyName))
        {
            return when (propertyName)
            {
                "TaxPurchaseId" -> EntityValidationHelper.validateId(
                        propertyName,
                        PurchaseTaxValueLabel,
                        _taxPurchaseId,
                        true
                )
                "Remarks" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldRemarksLabel,
                        _remarks,
                        1000,
                        false
                )
                "Warning" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldWarningLabel,
                        _warning,
                        500,
                        false
                )
                "CategoryId" -> EntityValidationHelper.validateId(
                        propertyName,
                        FieldCategoryIdLabel,
                        _categoryId,
                        true
                )
                "CatalogIndex" ->
                {

                    // Stocktaking variants keep the trade index equal to the catalog index
                    if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab || Variant.getVariant() == ApplicationVariant.MobileStocktakingBest)
                        // Goes through the tradeIndex setter, so validating CatalogIndex also
                        // raises a TradeIndex property-change event and marks the entity modified.
                        tradeIndex = _catalogIndex

                    val validation = EntityValidationHelper.validateText(
                            propertyName, FieldCatalogIndexLabel, _catalogIndex, 50,
                            true
                    )

                    // A positive result means another product in the category's warehouse already
                    // uses this catalog index. Any exception from the repository lookup is not
                    // caught here and propagates to the caller.
                    val isCatalogIndexExist = isCatalogIndexExist()
                    if (isCatalogIndexExist > 0)
                    {
                        // Relies on the helper having returned a result, because CatalogIndex is
                        // validated as required. The uniqueness error is appended to the same
                        // collection the helper filled, so it is reported next to any length or
                        // required errors.
                        val list = validation!!.validationInfoCollection as MutableList<ValidationInfo>
                        val newInfo = ZallaTia.Common.Validation.ValidationInfo()
                        newInfo.validationType = ValidationType.Error

                        // Only the MobileStocktakingSoftlab variant adds a second paragraph to the
                        // message after a blank line; every other variant gets the plain
                        // uniqueness message.
                        if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab)
                            newInfo.message = String.format(
                                    FieldCatalogIndexLabelMessage + "\n\n" + "Lub kliknij Dalej, aby wybrać istniejący artykuł",
                                    FieldCatalogIndexLabel
                            )
                        else
                            newInfo.message = String.format(
                                    FieldCatalogIndexLabelMessage,
                                    FieldCatalogIndexLabel
                            )

                        list.add(newInfo)
                    }

                    validation
                }
                "Localisation" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldLocalisationLabel,
                        _localisation,
                        50,
                        false
                )
                "TradeIndex" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldTradeIndexLabel,
                        _tradeIndex,
                        50,
                        true
                )
                "Description" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldDescriptionLabel,
                        _description,
                        500,
                        false
                )
                "Name" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldNameLabel,
                        _name,
                        50,
                        true
                )
                "Name2" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldName2Label,
                        _name2,
                        50,
                        false
                )
                "PKWIU" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldPKWIULabel,
                        _pKWIU,
                        50,
                        false
                )
                "SWWKU" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldSWWKULabel,
                        _sWWKU,
                        50,
                        false
                )
                "BarCode" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldBarCodeLabel,
                        _barCode,
                        500,
                        false
                )
                "FullName" -> EntityValidationHelper.validateText(
                        propertyName,
                        FieldFullNameLabel,
                        FullName,
                        500,
                        true
                )
                "TaxSaleId" -> EntityValidationHelper.validateId(
                        propertyName,
                        SalesTaxValueLabel,
                        _taxSaleId,
                        true
                )
                else -> null
            }
        }

        // Reached when isConnectionAvailable is false for the property; no validation is reported
        // then.
        return null
    }

    // Uses the companion's shared Product Entity descriptor.
    constructor() : this(_entity)
    {
    }

    // Sets the identity once the base entity exists, so repository code can build a Product with a
    // key already attached.
    constructor(entity: Entity?, identity: EntityIdentity) : super(entity)
    {
        super.setIdentity(identity)
    }

    // Loads every field by writing the backing fields directly. As a result, no property-change
    // events fire, modified() is not called and promo prices are not recalculated. Listeners
    // registered later therefore see only later edits.
    constructor(
            productId: Int?,
            categoryId: Int?,
            taxSale: String?,
            taxSaleValue: BigDecimal?,
            taxPurchase: String?,
            taxPurchaseValue: BigDecimal?,
            productType: Int?,
            name: String?,
            name2: String?,
            originalName: String?,
            catalogIndex: String?,
            tradeIndex: String?,
            sWWKU: String?,
            pKWIU: String?,
            localisation: String?,
            stockChange: Boolean?,
            discountable: Boolean?,
            promoDateBeg: Date?,
            promoDateEnd: Date?,
            promoNetPrice: BigDecimal?,
            promoGrossPrice: BigDecimal?,
            promoPriceDiscountable: Boolean?,
            warning: String?,
            showWarning: Boolean?,
            description: String?,
            remarks: String?,
            warehouseLock: Boolean?,
            barCode: String?,
            promoDiscountPercent: BigDecimal?,
            fullName: String?,
            indexProducer: String?,
            cN_Code: String?,
            country: String?,
            producerName: String?,

            plu: Int? = null,
            loyalMode: Int? = null,
            loyalPointsCost: Int? = null,
            loyalPrg: Int? = null,
            loyalPrgQuantity: BigDecimal? = null,
            loyalSurchargeNet: BigDecimal? = null


    ) : this(_entity, EntityIdentity("ProductId", productId))
    {
        this._productId = productId
        this._categoryId = categoryId
        this._taxSale = taxSale
        this._taxSaleValue = taxSaleValue
        this._taxPurchase = taxPurchase
        this._taxPurchaseValue = taxPurchaseValue
        this._productType = productType
        this._name = name
        this._name2 = name2
        this._originalName = originalName
        this._catalogIndex = catalogIndex

        // Stocktaking variants discard the given trade index and copy the catalog index instead,
        // matching what getValidateInfo does on validation.
        if (Variant.getVariant() === ApplicationVariant.MobileStocktakingSoftlab || Variant.getVariant() === ApplicationVariant.MobileStocktakingBest)
            this._tradeIndex = catalogIndex
        else
            this._tradeIndex = tradeIndex

        this._sWWKU = sWWKU
        this._pKWIU = pKWIU
        this._localisation = localisation
        this._stockChange = stockChange
        this._discountable = discountable
        this._promoDateBeg = promoDateBeg
        this._promoDateEnd = promoDateEnd
        this._promoNetPrice = promoNetPrice
        this._promoGrossPrice = promoGrossPrice
        this._promoPriceDiscountable = promoPriceDiscountable
        this._warning = warning
        this._showWarning = showWarning
        this._description = description
        this._remarks = remarks
        this._warehouseLock = warehouseLock
        this._barCode = barCode
        this._promoDiscountPercent = promoDiscountPercent
        // These four are the private backing fields behind fullName, indexProducer, cN_Code and
        // country. Unlike their setters, assigning them here keeps null as null.
        this.FullName = fullName
        this.IndexProducer = indexProducer
        this.CN_Code = cN_Code
        this.Country = country
        this.Producer = producerName

        _plu = plu
        _loyalMode = loyalMode
        _loyalPointsCost = loyalPointsCost
        _loyalPrg = loyalPrg
        _loyalPrgQuantity = loyalPrgQuantity
        _loyalSurchargeNet = loyalSurchargeNet

        // Resolves both tax ids from the code and rate pair. If a lookup throws, the error goes to
        // ExceptionHandler, construction still completes, and any id not yet resolved stays null.
        try
        {
            _taxSaleId = Tax.find(taxSale, taxSaleValue)
            _taxPurchaseId = Tax.find(taxPurchase, taxPurchaseValue)
        }
        catch (e: Exception)
        {
            ExceptionHandler.handleException(e)
        }

    }

    private var _productId: Int? = null
    var productId: Int?
        get() = _productId
        set(productId) { this._productId = productId }

    // Only stores the flag; it takes effect on the next categoryId change.
    fun resetIndexes(resetIndexes: Boolean)
    {
        _resetIndexes = resetIndexes
    }

    private var _categoryId: Int? = null
    // modified is true when the new id differs by equality from the stored one.
    var categoryId: Int?
        get() = _categoryId
        set(categoryId)
        {
            val modified = this._categoryId != categoryId
            this._categoryId = categoryId

            if (modified && categoryId != null)
            {
                // Indexes are generated from the category masks only when both are still empty or
                // reset was requested. Otherwise the current indexes stay and the category
                // listener, if any, is notified.
                if ((_catalogIndex == null && _tradeIndex == null) || _resetIndexes)
                    generateIndexesFromCategory(false)
                else
                    _productCategoryChanged?.changed()
            }

            // Runs on every assignment, including null and an unchanged id.
            onPropertyChange("CategoryId", categoryId)
            modified()
        }

    // Generates a prefix-plus-counter index and, unless notset is true, writes it to both
    // catalogIndex and tradeIndex through their setters. It returns the index either way, so
    // callers can preview the value without applying it.
    fun generateIndexes(notset: Boolean): String
    {
        val index = generateIndex(true)
        if (!notset)
        {
            catalogIndex = index
            tradeIndex = index
        }
        return index
    }

    // Computes both mask-based indexes and assigns them unless notSet is true. A category without
    // a mask yields "" for that index; when applied, that clears the field.
    fun generateIndexesFromCategory(notSet: Boolean)
    {
        val catalogIndex = generateCatalogIndexFromCategory()
        val tradeIndex = generateTradeIndexFromCategory()
        if (!notSet)
        {
            this.catalogIndex = catalogIndex
            this.tradeIndex = tradeIndex
        }
    }

    // Returns "" when no category is set. Otherwise it builds candidates from up to three leading
    // letters of the category name and a six-digit counter, and returns the first one the
    // repository does not report as used. Example: category "Drinks" gives prefix "Dri"; if
    // counters 1 and 2 are taken, the result is "Dri000003".
    private fun generateIndex(ifCatalogIndex: Boolean): String
    {
        if (_categoryId != null)
        {
            var index = ""

            val productCategory = ProductCategory.find(_categoryId!!)

            var categoryName: String
            categoryName = productCategory?.name ?: ""

            // A name shorter than three characters is used whole, and a missing category gives an
            // empty prefix.
            val categoryNamePrefix = categoryName.substring(0, if (categoryName.length < 3) categoryName.length else 3)
            val productRepository = ProductRepository(null)
            var i = 1
            var catalogNumber = 1

            val categoryId = categoryId

            // Increase the zero-padded counter until the index is not used yet in the category's warehouse
            while (i > 0)
            {
                val stringBuilder = StringBuilder(categoryNamePrefix)

                // Zeros are inserted on the left up to six characters, so 7 becomes "000007". A
                // counter that already has more than six digits is appended unchanged.
                val builder = StringBuilder(Integer.toString(catalogNumber))
                catalogNumber++
                while (builder.length < 6)
                    builder.insert(0, "0")

                index = stringBuilder.append(builder).toString()
                val category = ProductCategory.find(categoryId!!)
                val warehouse: Warehouse?

                if (category?.warehouseId != null)
                    warehouse = Warehouse.find(category.warehouseId!!)
                else
                    warehouse = null

                // Without a warehouse the loop ends at once, so the first candidate, counter 1, is
                // returned unchecked.
                if (warehouse != null)
                {
                    i = productRepository.isCatalogIndexExist(index, _productId, warehouse.synchronizeSymbol)
                }
                else
                {
                    i = 0
                }

            }

            return index
        }
        else
        {
            return ""
        }
    }

    // Builds the catalog index from the category's catalog mask: the text before the first '#'
    // stays fixed, and the repository's last number for that prefix plus one fills the '#'
    // positions with left zeros. Example: mask "ABC-####" has four '#'; if the last number is 41,
    // counter 42 has two digits, so two zeros go in and the result is "ABC-0042". Mask characters
    // after the first '#' other than '#' are not copied.
    private fun generateCatalogIndexFromCategory(): String
    {
        if (_categoryId != null)
        {
            val productCategory = ProductCategory.find(_categoryId!!)
            val catalogMask = productCategory?.catalogMask
            val warehouse: Warehouse?

            if (productCategory?.warehouseId != null)
                warehouse = Warehouse.find(productCategory.warehouseId!!)
            else
                warehouse = null


            if (catalogMask != null)
            {
                val firstDelimiterIndex = catalogMask.indexOf("#")
                val fixedNameInCatalogMask = catalogMask.substring(0, firstDelimiterIndex)
                val productRepository = ProductRepository(null)
                val i: Int
                // The warehouse symbol is null when the category has no warehouse; the repository
                // receives it as given.
                val lastCatalogNumber = productRepository.getLastCatalogNumber(fixedNameInCatalogMask, warehouse?.synchronizeSymbol)

                val counter = lastCatalogNumber + 1
                // Counts the decimal digits of the counter: 42 gives log10 1.62, truncated to 1,
                // plus 1 is 2; 100 gives exactly 2, so 3. If the counter has more digits than the
                // mask has '#', i is negative, no zeros are added and the number is appended in
                // full.
                val catalogNumberLength = Math.log10(counter.toDouble()).toInt() + 1

                // Number of zeros needed to fill the '#' positions of the mask
                i = catalogMask.length -
                        catalogMask.replace(Regex("[#]"), "").length -
                        catalogNumberLength

                val builder = StringBuilder()
                builder.append(fixedNameInCatalogMask)
                for (j in 0 until i)
                    builder.append("0")
                return builder.append(counter).toString()
            }
        }
        return ""
    }

    // Same scheme as the catalog mask, applied to the trade mask with the repository's last trade
    // number for that prefix.
    private fun generateTradeIndexFromCategory(): String
    {
        if (_categoryId != null)
        {
            val productCategory = ProductCategory.find(_categoryId!!)
            val tradeMask = productCategory?.tradeMask
            val warehouse: Warehouse?

            if (productCategory?.warehouseId != null)
                warehouse = Warehouse.find(productCategory.warehouseId!!)
            else
                warehouse = null

            if (tradeMask != null)
            {
                val firstDelimiterIndex = tradeMask.indexOf("#")
                val fixedNameInTradeMask = tradeMask.substring(0, firstDelimiterIndex)
                val productRespository = ProductRepository(null)
                val i: Int
                val lastTradeNumber = productRespository.getLastTradeNumber(fixedNameInTradeMask, warehouse?.synchronizeSymbol)

                val counter = lastTradeNumber + 1
                val tradeNumberLength = Math.log10(counter.toDouble()).toInt() + 1

                // Number of zeros needed to fill the '#' positions of the mask
                i = tradeMask.length -
                        tradeMask.replace(Regex("[#]"), "").length -
                        tradeNumberLength

                val builder = StringBuilder()
                builder.append(fixedNameInTradeMask)
                for (j in 0 until i)
                    builder.append("0")
                return builder.append(counter).toString()
            }
        }
        return ""
    }

    // Registers the single listener told about category changes that keep existing indexes; null
    // removes it.
    fun setGenerateIndex(event: OnValueChange?)
    {
        _productCategoryChanged = event
    }

    private var _taxSale: String? = null
    var taxSale: String?
        get() = _taxSale
        set(taxSale)
        {
            this._taxSale = taxSale
            onPropertyChange("TaxSale", taxSale)
            modified()
        }

    private var _taxSaleValue: BigDecimal? = null

    // A detected change first recomputes the promo gross price from the stored promo net price.
    // Then every sale-tax listener fires, then the property-change event and modified().
    var taxSaleValue: BigDecimal?
        get() = _taxSaleValue
        set(taxSaleValue)
        {
            val modified = this._taxSaleValue !== taxSaleValue

            this._taxSaleValue = taxSaleValue

            if (modified)
                updatePrice()

            _saleaxChangedList?.forEach { valueChange ->
                run {
                    valueChange.changed()
                }
            }

            onPropertyChange("TaxSaleValue", this._taxSaleValue)
            modified()
        }

    // Exposes the rate as a whole number for combo controls; the getter truncates, so 23.00 shows
    // as 23 and 8.5 as 8.
    var taxSaleValueCombo: Int?
        get()
        {
            return if (_taxSaleValue != null) _taxSaleValue!!.toInt() else null
        }
        set(value)
        {
            // An id the repository does not resolve leaves both fields untouched. Otherwise the
            // rate is set first, which triggers recalculation and listeners, and the code becomes
            // the rate's integer part as text, e.g. 23.00 gives "23".
            val tax = TaxRepository(null).getValueById(value)
            if (tax != null)
            {
                taxSaleValue = tax
                taxSale = tax.toBigInteger().toString()
            }
        }

    // Only the promo gross price depends on the sale rate.
    private fun updatePrice()
    {
        updatePromoGrossPrice();
    }

    private var _taxPurchase: String? = null
    var taxPurchase: String?
        get() = _taxPurchase
        set(taxPurchase)
        {
            this._taxPurchase = taxPurchase
            onPropertyChange("TaxPurchase", taxPurchase)
            modified()
        }

    private var _taxPurchaseValue: BigDecimal? = null
    // The purchase rate drives no price; it only notifies the single purchase-tax listener, if
    // any, on every assignment.
    var taxPurchaseValue: BigDecimal?
        get() = _taxPurchaseValue
        set(taxPurchaseValue)
        {
            this._taxPurchaseValue = taxPurchaseValue

            _purchaseTaxChanged?.changed()

            onPropertyChange("TaxPurchaseValue", this._taxPurchaseValue)
            modified()
        }

    // Purchase-side counterpart of taxSaleValueCombo, with the same truncation and the same
    // rate-then-code order.
    var taxPurchaseValueCombo: Int?
        get()
        {
            return if (_taxPurchaseValue != null) _taxPurchaseValue!!.toInt() else null
        }
        set(value)
        {
            val tax = TaxRepository(null).getValueById(value)
            if (tax != null)
            {
                taxPurchaseValue = tax
                taxPurchase = tax.toBigInteger().toString()
            }
        }

    // A later call replaces the previous listener; passing null removes it.
    fun setOnChangePurchaseTax(event: OnValueChange?)
    {
        _purchaseTaxChanged = event
    }

    // null is ignored, and a listener already in the list, compared with equals, is not added
    // twice, so each registered listener fires once per rate assignment.
    fun setOnChangeSaleTax(event: OnValueChange?)
    {
        if (_saleaxChangedList == null)
        {
            _saleaxChangedList = mutableListOf()
        }

        if (event != null && !_saleaxChangedList!!.contains(event))
            _saleaxChangedList?.add(event)
    }

    private var _productType: Int? = null
    var productType: Int?
        get() = _productType
        set(productType)
        {
            this._productType = productType
            onPropertyChange("ProductType", productType)
            modified()
        }

    private var _name: String? = null
    var name: String?
        get() = _name
        set(name)
        {
            this._name = name
            onPropertyChange("Name", name)
            modified()
        }

    private var _name2: String? = null
    // Null is stored and returned as "". The same normalisation applies to originalName, sWWKU,
    // pKWIU, localisation and barCode, so their readers never get null.
    var name2: String?
        get() = _name2 ?: ""
        set(name2)
        {
            this._name2 = name2 ?: ""
            onPropertyChange("Name2", this._name2)
            modified()
        }

    private var _originalName: String? = null
    var originalName: String?
        get() = _originalName ?: ""
        set(originalName)
        {
            this._originalName = originalName ?: ""
            onPropertyChange("OriginalName", this._originalName)
            modified()
        }

    private var _catalogIndex: String? = null
    var catalogIndex: String?
        get() = _catalogIndex
        set(catalogIndex)
        {
            this._catalogIndex = catalogIndex
            onPropertyChange("CatalogIndex", catalogIndex)
            modified()
        }

    private var _tradeIndex: String? = null
    var tradeIndex: String?
        get() = _tradeIndex
        set(tradeIndex)
        {
            this._tradeIndex = tradeIndex
            onPropertyChange("TradeIndex", tradeIndex)
            modified()
        }

    private var _sWWKU: String? = null
    var sWWKU: String?
        get() = _sWWKU ?: ""
        set(sWWKU)
        {
            this._sWWKU = sWWKU ?: ""
            onPropertyChange("SWWKU", this._sWWKU)
            modified()
        }

    private var _pKWIU: String? = null
    var pKWIU: String?
        get() = _pKWIU ?: ""
        set(pKWIU)
        {
            this._pKWIU = pKWIU ?: ""
            onPropertyChange("PKWIU", this._pKWIU)
            modified()
        }

    private var _localisation: String? = null
    var localisation: String?
        get() = _localisation ?: ""
        set(localisation)
        {
            this._localisation = localisation ?: ""
            onPropertyChange("Localisation", this._localisation)
            modified()
        }

    private var _stockChange: Boolean? = null
    var stockChange: Boolean?
        get() = _stockChange
        set(stockChange)
        {
            this._stockChange = stockChange
            onPropertyChange("StockChange", stockChange)
            modified()
        }

    private var _discountable: Boolean? = null
    var discountable: Boolean?
        get()
        {
            // Deposit products are never discountable
            if (productType != null && (productType?.equals(ProductTypeType.Deposit.value) == true))
                // Checked on every read, so a stored true is hidden for as long as the type stays
                // Deposit.
                return false

            return _discountable
        }
        set(discountable)
        {
            this._discountable = discountable
            onPropertyChange("Discountable", discountable)
            modified()
        }

    private var _promoDateBeg: Date? = null
    // Null is replaced by the PROMO_DATE_EMPTY sentinel both on store and on read, so callers
    // always get a Date. promoDateEnd follows the same rule.
    var promoDateBeg: Date?
        get() = _promoDateBeg ?: PROMO_DATE_EMPTY
        set(promoDateBeg)
        {
            if (promoDateBeg == null)
                this._promoDateBeg = PROMO_DATE_EMPTY
            else
                this._promoDateBeg = promoDateBeg

            onPropertyChange("PromoDateBeg", this._promoDateBeg)
            modified()
        }

    private var _promoDateEnd: Date? = null
    var promoDateEnd: Date?
        get() = _promoDateEnd ?: PROMO_DATE_EMPTY
        set(promoDateEnd)
        {
            if (promoDateEnd == null)
                this._promoDateEnd = PROMO_DATE_EMPTY
            else
                this._promoDateEnd = promoDateEnd

            onPropertyChange("PromoDateEnd", this._promoDateEnd)
            modified()
        }

    private var _promoNetPrice: BigDecimal? = null
    // Null is stored as zero. Setting the net price recomputes the gross price through its setter.
    // That setter's own call to updatePromoNetPrice returns at once because isUpdatePrice is
    // already set, so each edit converts between the prices only once.
    var promoNetPrice: BigDecimal?
        get() = _promoNetPrice ?: java.math.BigDecimal.ZERO
        set(promoNetPrice)
        {
            val modified = this._promoNetPrice !== promoNetPrice

            this._promoNetPrice = promoNetPrice ?: BigDecimal.ZERO
            if (modified)
                updatePromoGrossPrice()

            onPropertyChange("PromoNetPrice", this._promoNetPrice)
            modified()
        }

    // Parses text from an input field; null or empty text counts as "0.0". Text BigDecimal cannot
    // parse throws NumberFormatException to the caller, and _adding is still cleared by the
    // finally block.
    var promoNetPriceString: String?
        get() = if (_promoNetPrice != null) _promoNetPrice.toString() else ""
        set(promoNetPriceString)
        {
            _adding = true
            try
            {
                val promoNetPriceStringLocal = if (promoNetPriceString.isNullOrEmpty()) "0.0" else promoNetPriceString
                promoNetPrice = BigDecimal(promoNetPriceStringLocal)
                onPropertyChange("PromoNetPriceString", promoNetPriceStringLocal)
            }
            finally
            {
                _adding = false
            }
        }

    // Guards against the net and gross price setters updating each other endlessly
    private var isUpdatePrice = false

    // Adds to the net price the sale VAT, rounded to two places. Example: net 10.00 at rate 23
    // gives VAT 2.30 and a float sum of 12.3. Its double form, 12.300000190734863, is rounded to
    // 12.30 before it reaches the gross setter.
    private fun updatePromoGrossPrice()
    {
        // The flag is set before the gross setter runs and cleared afterwards. That lets the
        // setter's call back into updatePromoNetPrice see the flag and skip.
        if (!isUpdatePrice)
        {
            isUpdatePrice = true

            if (_promoNetPrice != null && _taxSaleValue != null)
            {
                val promoNetValue: Float = _promoNetPrice?.toFloat() ?: 0f
                val vatValue: Float = promoNetValue * (_taxSaleValue?.toFloat()!! * 0.01f)
                val promoGrossVal: Double = (promoNetValue + SysUtils.zaokr(vatValue.toDouble(), 2).toFloat()).toDouble()
                promoGrossPrice = BigDecimal(promoGrossVal).setScale(2, RoundingMode.HALF_UP)
            }
            else if (!_adding && _promoNetPrice != null)
                _promoNetPrice = java.math.BigDecimal.ZERO

            isUpdatePrice = false
        }
    }

    private var _promoGrossPrice: BigDecimal? = null

    // The value is truncated, not rounded, to two decimals, and null becomes zero. A change
    // recomputes the net price, unless the update started from the net side.
    var promoGrossPrice: BigDecimal?
        get() = _promoGrossPrice ?: java.math.BigDecimal.ZERO
        set(promoGrossPrice)
        {
            val promoGrossPriceLocal: BigDecimal = promoGrossPrice?.let { checkDigitNumbers(it) } ?: BigDecimal.ZERO
            // BigDecimal equality includes scale, so 12.3 and 12.30 count as different and trigger
            // a recomputation.
            val modified = this._promoGrossPrice != promoGrossPriceLocal

            this._promoGrossPrice = promoGrossPriceLocal
            if (modified)
                updatePromoNetPrice()

            onPropertyChange("PromoGrossPrice", this._promoGrossPrice)
            modified()
        }

    // Same parsing and _adding handling as promoNetPriceString, but for the gross price.
    var promoGrossPriceString: String?
        get() = if (_promoGrossPrice != null) _promoGrossPrice.toString() else ""
        set(promoGrossPriceString)
        {
            _adding = true
            try
            {
                val promoGrossPriceStringLocal = if (promoGrossPriceString.isNullOrEmpty()) "0.0" else promoGrossPriceString
                promoGrossPrice = BigDecimal(promoGrossPriceStringLocal)
                onPropertyChange("PromoGrossPriceString", promoGrossPriceStringLocal)
            }
            finally
            {
                _adding = false
            }
        }

    // Inverse of updatePromoGrossPrice: divides the gross price by 1 + rate/100, rounded to two
    // places. Example: gross 12.30 at rate 23 is divided by 1.23, giving 10.00. The quotient is
    // rounded half up to two places.
    private fun updatePromoNetPrice()
    {
        // Guarded by the same flag as updatePromoGrossPrice, so the promoNetPrice setter it calls
        // does not recompute gross again.
        if (!isUpdatePrice)
        {
            isUpdatePrice = true

            if (_promoGrossPrice != null && _taxSaleValue != null)
            {
                val val100x = BigDecimal(SysUtils.zaokr((1 + _taxSaleValue!!.toFloat() * 0.01f).toDouble(), 2))
                promoNetPrice = _promoGrossPrice!!.divide(val100x, 2, RoundingMode.HALF_UP)
            }
            else if (!_adding)
                // With no sale rate and no typing in progress, the gross price is zeroed on the
                // backing field without an event.
                _promoGrossPrice = java.math.BigDecimal.ZERO

            isUpdatePrice = false
        }
    }

    private var _promoPriceDiscountable: Boolean? = null

    var promoPriceDiscountable: Boolean?
        get() = _promoPriceDiscountable
        set(promoPriceDiscountable)
        {
            this._promoPriceDiscountable = promoPriceDiscountable
            onPropertyChange("PromoPriceDiscountable", promoPriceDiscountable)
            modified()
        }

    private var _warning: String? = null

    var warning: String?
        get() = _warning
        set(warning)
        {
            this._warning = warning
            onPropertyChange("Warning", warning)
            modified()
        }

    private var _showWarning: Boolean? = null

    var showWarning: Boolean?
        get() = _showWarning
        set(showWarning)
        {
            this._showWarning = showWarning
            onPropertyChange("ShowWarning", showWarning)
            modified()
        }

    private var _description: String? = null
    var description: String?
        get() = _description
        set(description)
        {
            this._description = description
            onPropertyChange("Description", description)
            modified()
        }

    private var _remarks: String? = null

    var remarks: String?
        get() = _remarks
        set(remarks)
        {
            this._remarks = remarks
            onPropertyChange("Remarks", remarks)
            modified()
        }

    private var _warehouseLock: Boolean? = null

    var warehouseLock: Boolean?
        get() = _warehouseLock
        set(warehouseLock)
        {
            this._warehouseLock = warehouseLock
            onPropertyChange("WarehouseLock", warehouseLock)
            modified()
        }

    private var _barCode: String? = null

    var barCode: String?
        get() = _barCode ?: ""
        set(barCode)
        {
            this._barCode = barCode ?: ""

            onPropertyChange("BarCode", this._barCode)
            modified()
        }

    private var _taxSaleId: Int? = null

    // Stores the id, then copies the found tax's code and rate through their setters. Setting the
    // rate recomputes the promo gross price and fires the sale-tax listeners. An id with no
    // matching tax keeps the previous code and rate.
    var taxSaleId: Int?
        get() = _taxSaleId
        set(taxSaleId)
        {
            this._taxSaleId = taxSaleId

            val tax = Tax.find(taxSaleId)

            if (tax != null)
            {
                taxSale = tax.vatCodeId
                taxSaleValue = tax.rate
            }

            this.onPropertyChange("TaxSaleId", taxSaleId)
            modified()
        }

    private var _taxPurchaseId: Int? = null

    // Purchase-side counterpart: copies the tax code and rate, which fires the purchase-tax
    // listener.
    var taxPurchaseId: Int?
        get() = _taxPurchaseId
        set(taxPurchaseId)
        {
            this._taxPurchaseId = taxPurchaseId

            val tax = Tax.find(taxPurchaseId)

            if (tax != null)
            {
                taxPurchase = tax.vatCodeId
                taxPurchaseValue = tax.rate
            }

            this.onPropertyChange("TaxPurchaseId", taxPurchaseId)
            modified()
        }

    // Maps between the localisation text and a location id. The getter looks up the id for the
    // current text. The setter ignores null and otherwise stores the location's name through the
    // localisation setter. Exceptions thrown in the setter go to ExceptionHandler.
    var test: Int?
        get()
        {
            return FlatLocationRepository(null).getLocationId(_localisation)
        }
        set(locationId)
        {
            try
            {
                val flatLocationRepository = FlatLocationRepository(null)
                if (locationId != null)
                {
                    val locationName = flatLocationRepository.getNameById(locationId)
                    localisation = locationName
                }
            }
            catch (e: Exception)
            {
                ExceptionHandler.handleException(e)
            }
        }


    private var _plu: Int? = null

    // Stored as an Int but exposed as text. A missing value reads as "0", and text that is not an
    // integer, such as "12a", is stored as 0.
    var PLU: String?
        get() = _plu?.toString() ?: "0"
        set(plu)
        {
            val number = plu?.toIntOrNull()
            _plu = number ?: 0

            onPropertyChange("PLU", PLU)
            modified()
        }

    private var _loyalMode: Int? = null

    var loyalMode: Int?
        get() = _loyalMode
        set(loyalMode)
        {
            this._loyalMode = loyalMode

            onPropertyChange("LoyalMode", loyalMode)
            modified()
        }


    private var _loyalPointsCost: Int? = null

    var loyalPointsCost: Int?
        get() = _loyalPointsCost
        set(loyalPointsCost)
        {
            this._loyalPointsCost = loyalPointsCost

            onPropertyChange("LoyalPointsCost", loyalPointsCost)
            modified()
        }


    private var _loyalPrg: Int? = null

    var loyalPrg: Int?
        get() = _loyalPrg
        set(loyalPrg)
        {
            this._loyalPrg = loyalPrg

            onPropertyChange("LoyalPrg", loyalPrg)
            modified()
        }

    private var _loyalPrgQuantity: BigDecimal? = null

    var loyalPrgQuantity: BigDecimal?
        get() = _loyalPrgQuantity
        set(loyalPrgQuantity)
        {
            this._loyalPrgQuantity = loyalPrgQuantity

            onPropertyChange("LoyalPrgQuantity", loyalPrgQuantity)
            modified()
        }


    // The 0.01 start value only survives in constructors that do not assign this field. The full
    // constructor overwrites it with its loyalSurchargeNet argument, which defaults to null.
    private var _loyalSurchargeNet: BigDecimal? = BigDecimal.valueOf(0.01)
    var loyalSurchargeNet: BigDecimal?
        get() = _loyalSurchargeNet
        set(loyalSurchargeNet)
        {
            this._loyalSurchargeNet = loyalSurchargeNet

            onPropertyChange("LoyalSurchargeNet", loyalSurchargeNet)
            modified()
        }

    // Marks the entity New and writes type and flag defaults straight to the backing fields, with
    // no events. The tax ids then go through their setters, so codes and rates are filled in and
    // the dependent prices and listeners update.
    fun prepareNew()
    {
        setState(EntityState.New)

        _productType = ProductTypeType.Product.value
        _stockChange = false
        _discountable = true
        _warehouseLock = false

        val defaultTaxId = 6

        taxSaleId = defaultTaxId
        taxPurchaseId = defaultTaxId
    }

    // Returns 0 when there is no category or the category has no warehouse. Otherwise it returns
    // the repository's result for the current catalog index within that warehouse's symbol,
    // passing this product's id; callers treat a positive value as a clash.
    @Throws(LibraryException::class, Exception::class)
    fun isCatalogIndexExist(): Int
    {
        if (_categoryId != null)
        {
            val productRespository = ProductRepository(null)

            var warehouse: Warehouse? = null
            val productCategory = ProductCategory.find(_categoryId!!)
            if (productCategory?.warehouseId != null)
                warehouse = Warehouse.find(productCategory.warehouseId!!)

            if (warehouse == null)
                return 0

            return productRespository.isCatalogIndexExist(_catalogIndex, productId, warehouse.synchronizeSymbol)
        }
        else
        {
            return 0
        }
    }


    // Asks the repository about the current catalog index; repository errors propagate to the
    // caller.
    @Throws(LibraryException::class, Exception::class)
    fun ProductNameIndex(): String?
    {
        return ProductRepository(null).ProductNameCatalogIndex(_catalogIndex)
    }

    // Checked with the raw name, the normalised name2 and the product id on every read; each read
    // builds a new repository and may throw.
    val isProductNameExist: Boolean
        @Throws(LibraryException::class, Exception::class)
        get() = ProductRepository(null).isProductNameExist(_name, name2, productId)

    private var _promoDiscountPercent: BigDecimal? = null

    var promoDiscountPercent: BigDecimal?
        get()
        {
            return if (_promoDiscountPercent != null) _promoDiscountPercent
            else java.math.BigDecimal.ZERO
        }
        set(promoDiscountPercent)
        {
            if (promoDiscountPercent == null)
                this._promoDiscountPercent = java.math.BigDecimal.ZERO
            else
                this._promoDiscountPercent = promoDiscountPercent

            onPropertyChange("PromoDiscountPercent", this._promoDiscountPercent)
            modified()
        }

    private var FullName: String? = null

    var fullName: String?
        get()
        {
            // Falls back to the short name when no full name is set
            if (!FullName.isNullOrEmpty())
                return FullName
            return _name ?: ""
        }
        set(value)
        {
            FullName = value ?: ""
            onPropertyChange("FullName", FullName)
            modified()
        }

    // Caps the display name at the ProductNameLength parameter, defaulting to 80. A longer name is
    // cut to that length and ".." is added, so a 90-character name becomes 80 characters plus
    // "..", 82 in total.
    val fullNameWithParameterCheck: String
        get()
        {
            var fullName = this.fullName
            var maxLength = ParameterManager.getInteger(ParameterType.ProductNameLength, 80)
            if (fullName == null)
            {
                fullName = name
            }
            if (fullName == null)
            {
                fullName = name2
            }

            if (fullName != null && fullName.length > maxLength)
            {
                fullName = fullName.substring(0, Math.min(fullName.length, maxLength))
                fullName += ".."
            }

            return fullName ?: ""
        }

    private var IndexProducer: String? = null

    var indexProducer: String?
        get()
        {
            return IndexProducer ?: ""
        }
        set(value)
        {
            IndexProducer = value ?: ""
            onPropertyChange("IndexProducer", IndexProducer)
            modified()
        }

    private var CN_Code: String? = null

    // Null is stored as "". Unlike most setters here, this one raises no property-change event and
    // does not call modified(); country and producer behave the same way.
    var cN_Code: String?
        get()
        {
            return CN_Code ?: ""
        }
        set(value)
        {
            CN_Code = value ?: ""
        }

    private var Country: String? = null

    var country: String?
        get()
        {
            // The setter splits on the first " - ", so "AB - text" is stored as "AB" and text
            // without that separator is kept whole.
            return Country ?: ""
        }
        set(value)
        {
            // Keeps only the part before " - " (e.g. a code followed by a description)
            var country = value ?: ""
            if (country.contains(" - "))
            {
                country = country.split(" - ")[0]
            }
            Country = country
        }


    private var Producer: String? = null

    var producer: String?
        get()
        {
            return Producer ?: ""
        }
        set(value)
        {
            Producer = value ?: ""
        }

    // Only stores the reference; nothing else in this class reads it.
    fun setProductAttrs(attrs: ProductAttributes?)
    {
        _productAttributes = attrs
    }

    // Truncates the price to at most two decimal places
    private fun checkDigitNumbers(price: BigDecimal) : BigDecimal
    {
        // Works on the decimal text. If the fraction, counted with its dot, is longer than two
        // characters, everything after the second digit is cut, so 12.349 becomes 12.34 with no
        // rounding. 12.3 is returned as it is, and a value without a dot gets ".0" appended, so 12
        // becomes 12.0.
        var priceString = price.toString()
        if (priceString.contains("."))
        {
            val decimalPart = priceString.substring(priceString.indexOf("."))

            return if (decimalPart.length > 2) BigDecimal(priceString.substring(0, priceString.indexOf(".") + 3)) else price
        }
        else
            return BigDecimal("${price}.0")
    }

    // Labels and the message pattern feed the validation messages; the message pattern takes a
    // label through String.format.
    companion object
    {
        private const val SalesTaxValueLabel = "VAT sprzedaży"
        private const val PurchaseTaxValueLabel = "VAT zakupu"
        private const val FieldPKWIULabel = "PKWiU"
        private const val FieldSWWKULabel = "SWWKU"
        private const val FieldBarCodeLabel = "Kody kreskowe (oddzielone średnikiem ';')"
        private const val FieldCategoryIdLabel = "Kategoria produktowa"
        private const val FieldNameLabel = "Nazwa"
        private const val FieldName2Label = "Nazwa artykułu c.d."
        private const val FieldCatalogIndexLabel = "Indeks katalogowy"
        private const val FieldCatalogIndexLabelMessage = "Pole %s musi być unikalne."
        private const val FieldFullNameLabel = "Nazwa pełna"
        private const val FieldTradeIndexLabel = "Indeks handlowy"
        private const val FieldDescriptionLabel = "Opis"
        private const val FieldLocalisationLabel = "Lokalizacja"
        private const val FieldWarningLabel = "Tekst ostrzeżenia"
        private const val FieldRemarksLabel = "Uwagi"

        // One Entity descriptor for the Product type, built once and shared by every product
        // created through the no-argument or full constructor.
        private val _entity = Entity(EntityType.Product.getValue())

        // Loads a product by id through the repository. A null result stays null, and a
        // non-Product result fails the cast with ClassCastException.
        @JvmStatic
        fun find(productId: Int?): Product?
        {
            return ProductRepository(null).find(EntityIdentity("ProductId", productId)) as Product?
        }

        // Built once on first use and shared. Calendar months count from zero, so 11 is the last
        // month of the year. Milliseconds are cleared so that equality checks against the sentinel
        // are exact.
        val PROMO_DATE_EMPTY: Date by lazy {
            val calendar = Calendar.getInstance()
            calendar.set(1800, 11, 28, 0, 0, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.time
        }
    }
}
