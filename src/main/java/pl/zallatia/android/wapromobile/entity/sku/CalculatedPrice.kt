/*
 * Works out the price, discount and price source for one product line. It does this in two ways:
 * as a single chosen price held by an instance, or as a list of every candidate price for display,
 * built by the static getPriceList. An instance gets product and warehouse data through
 * initialize, which also resolves the base and target units and their ratio. calculate then tries
 * the price sources in a fixed priority and writes the result into shared fields such as _priceId,
 * _discount, _netPrice, _grossPrice and _priceType. The lookup helpers set some of these fields as
 * a side effect and report by their return value whether a source applied, so the order in which
 * calculate calls them decides which values survive. getPriceList runs one SQL query per source
 * through loadPrices, which scales each row by the unit ratio and rounds it to two decimal places.
 */
package pl.zallatia.android.wapromobile.entity.sku

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerGroup
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerGroupPrice
import pl.zallatia.android.wapromobile.entity.dictionary.IndividualPrice
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPrice
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPriceInfo
import pl.zallatia.android.wapromobile.entity.document.DocumentMath
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.Product
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CustomerGroupPriceRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.IndividualPriceRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.ProductPriceRepository
import pl.zallatia.android.wapromobile.repository.product.ProductUnitRepository
import pl.zallatia.android.wapromobile.utils.Cloner
import pl.zallatia.android.wapromobile.utils.DateComparator
import java.math.BigDecimal
import java.math.MathContext
import java.util.ArrayList
import java.util.Date

/**
 * Copies are made by the class's own clone, which builds a new instance through the private
 * constructor and fills it field by field instead of calling super.clone().
 */
class CalculatedPrice : Cloneable {
    @JvmName("setPriceType_") fun setPriceType(value: CalculatedPriceType?) { priceType = value }
    @JvmName("getPriceType_") fun getPriceType(): CalculatedPriceType? = priceType
    @JvmName("setDiscount_") fun setDiscount(value: BigDecimal?) { discount = value }
    @JvmName("setNetPrice_") fun setNetPrice(value: BigDecimal?) { netPrice = value }
    @JvmName("setGrossPrice_") fun setGrossPrice(value: BigDecimal?) { grossPrice = value }
    /**
     * Mirrors grPrice through isGrPrice(). The JvmName keeps this getter's JVM signature apart
     * from the isGrPrice() function, which would otherwise compile to the same name.
     */
    val isGrPrice: Boolean
        @JvmName("isGrPrice_") get() = isGrPrice()


    private var _productPriceQuery: DbExecuteSingleQuery? = null
    private var _priceId: Int? = null
    private var _discount: BigDecimal? = null
    private var _netPrice: BigDecimal? = null
    private var _grossPrice: BigDecimal? = null
    /**
     * Set in initialize from the argument or the target unit and copied by clone. The unit scaling
     * in calculate reads _multiplier, not this field.
     */
    private var _currConversionRate: BigDecimal? = null
    /**
     * Ratio of the target unit's conversion rate to the base unit's conversion rate. calculate
     * multiplies both prices by it only when its useUnitConversionRate argument is true.
     */
    private var _multiplier: BigDecimal? = null
    private var _productId: Int? = null
    private var _productUniqueId: Int? = null
    private var _productCategoryId: Int? = null
    private var _productDiscountable: Boolean? = null
    private var _productPromoDateBegin: Date? = null
    private var _productPromoDateEnd: Date? = null
    private var _productPromoNetPrice: BigDecimal? = null
    private var _productPromoGrossPrice: BigDecimal? = null
    private var _productPromoPriceDiscountable: Boolean? = null
    private var _promoDiscountPercent: BigDecimal? = null
    private var _productTaxSaleValue: BigDecimal? = null
    private var _productTaxPurchaseValue: BigDecimal? = null
    private var _productWarehouseUnitId: Int? = null
    private var _productWarehouseDefaultPriceId: Int? = null
    private var _productWarehousePurchaseNetPrice: BigDecimal? = null
    private var _productWarehousePurchaseGrossPrice: BigDecimal? = null
    /**
     * Each instance builds its own repositories, which initialize, calculate and the lookup
     * helpers query directly for unit, price and individual price rows.
     */
    private val _productPriceRepository = ProductPriceRepository(null)
    private val _indIndividualPriceRepository = IndividualPriceRepository(null)
    private val _cuCustomerGroupPriceRepository = CustomerGroupPriceRepository(null)
    private val _productUnitRepository = ProductUnitRepository(null)
    private var _productType: Int? = null
    /**
     * _baseProductUnit is the unit the warehouse record is kept in, and _newUnit is the unit the
     * price is wanted in. Both are resolved in initialize and read for unit conversions.
     */
    private var _baseProductUnit: ProductUnit? = null
    private var _newUnit: ProductUnit? = null
    /**
     * Set to true only when the chosen price comes from a customer group source (an individual
     * group price, a group category price or a group price list). Nothing in this class sets it
     * back to false.
     */
    var grPrice: Boolean = false
    var _priceType: CalculatedPriceType? = null
    private var _tradeOperation: TradeOperationType? = null
    private var _customer: Customer? = null

    /**
     * Stores only the customer and trade operation. Product, unit and price fields stay null until
     * initialize is called, and calculate reads those fields.
     */
    constructor(customer: Customer?, tradeOperation: TradeOperationType?) : this() {
        _tradeOperation = tradeOperation
        _customer = customer
    }

    /**
     * Takes product data from productWarehouse and its product. When the product is null, every
     * product-level value passed on to initialize is null.
     */
    constructor(customer: Customer?, tradeOperation: TradeOperationType?, productWarehouse: ProductWarehouse, newUnitId: Int?, currConversionRate: BigDecimal?) : this(customer, tradeOperation) {

        val product = productWarehouse.product
        initialize(
                productWarehouse.productId,
                productWarehouse.productUniqueId,
                product?.categoryId,
                product?.discountable,
                product?.promoDateBeg,
                product?.promoDateEnd,
                product?.promoNetPrice,
                product?.promoGrossPrice,
                product?.promoPriceDiscountable,
                product?.taxSaleValue,
                product?.taxPurchaseValue,
                productWarehouse.unitId,
                productWarehouse.defaultPriceId,
                productWarehouse.purchaseNetPrice,
                productWarehouse.purchaseGrossPrice,
                newUnitId,
                currConversionRate,
                product?.promoDiscountPercent,
                product?.productType)
    }


    /**
     * Used by the other constructors and by clone, so every instance starts with all fields at
     * their declared defaults.
     */
    private constructor()


    /**
     * Copies the product and warehouse values into fields, looks up the two units, resets the
     * price to "no price" with zero values, and derives the conversion rate and the multiplier. It
     * must run before calculate, because calculate reads the product fields and _multiplier that
     * are set here.
     */
    fun initialize(productId: Int?, productUniqueId: Int?, productCategoryId: Int?, productDiscountable: Boolean?, productPromoDateBeg: Date?, productPromoDateEnd: Date?,
                   productPromoNetPrice: BigDecimal?, productPromoGrossPrice: BigDecimal?, productPromoPriceDiscountable: Boolean?, productTaxSaleValue: BigDecimal?,
                   productTaxPurchaseValue: BigDecimal?, productWarehouseUnitId: Int?, productWarehouseDefaultPriceId: Int?,
                   productWarehousePurchaseNetPrice: BigDecimal?, productWarehousePurchaseGrossPrice: BigDecimal?, newUnitId: Int?, currConversionRate: BigDecimal?, promoDiscountPercent: BigDecimal?, productType: Int?) {

        _productId = productId
        _productUniqueId = productUniqueId
        _productCategoryId = productCategoryId
        _productDiscountable = productDiscountable
        _productPromoDateBegin = productPromoDateBeg
        _productPromoDateEnd = productPromoDateEnd
        _promoDiscountPercent = promoDiscountPercent
        _productPromoNetPrice = productPromoNetPrice
        _productPromoGrossPrice = productPromoGrossPrice
        _productPromoPriceDiscountable = productPromoPriceDiscountable
        _productTaxSaleValue = productTaxSaleValue
        _productTaxPurchaseValue = productTaxPurchaseValue
        _productType = productType
        _productWarehouseUnitId = productWarehouseUnitId
        _productWarehouseDefaultPriceId = productWarehouseDefaultPriceId
        _productWarehousePurchaseNetPrice = productWarehousePurchaseNetPrice
        _productWarehousePurchaseGrossPrice = productWarehousePurchaseGrossPrice

        // The base unit is keyed by the product's unique id and the warehouse unit id. A null unit
        // id is passed on as it is, not replaced by zero as getPriceList does.
        var entityIdentity = EntityIdentity()
        entityIdentity.addValue("ProductUniqueId", _productUniqueId)
        entityIdentity.addValue("UnitId", productWarehouseUnitId)
        _baseProductUnit = _productUnitRepository!!.find(entityIdentity) as ProductUnit?
        if (_baseProductUnit == null)
            // When no unit row exists, a fake unit is built for the same keys, so the conversion
            // rate lookups below still have a unit object to read.
            _baseProductUnit = ProductUnit.createFakeProductUnit(_productUniqueId, productWarehouseUnitId)

        entityIdentity = EntityIdentity()
        entityIdentity.addValue("ProductUniqueId", _productUniqueId)
        entityIdentity.addValue("UnitId", newUnitId)
        // The target unit is looked up the same way, by the newUnitId the caller asked for.
        _newUnit = _productUnitRepository!!.find(entityIdentity) as ProductUnit?
        if (_newUnit == null)
            _newUnit = ProductUnit.createFakeProductUnit(_productUniqueId, newUnitId)

        // Starts from a clean state, so values from an earlier initialize on the same instance
        // cannot leak into the next calculate.
        _priceType = CalculatedPriceType.PriceNoPrice
        _priceId = null
        _discount = BigDecimal.ZERO
        _netPrice = BigDecimal.ZERO
        _grossPrice = BigDecimal.ZERO

        // An explicit currConversionRate argument wins. Otherwise the target unit's rate is used,
        // and if that is null the value is 1.
        _currConversionRate = if (currConversionRate == null) if (_newUnit != null) if (_newUnit!!.conversionRate != null)
            _newUnit!!.conversionRate
        else
            BigDecimal.ONE
        else
            BigDecimal.ONE
        else
            currConversionRate

        _multiplier = BigDecimal.ONE
        // Example: target unit rate 12 and base unit rate 1 give a multiplier of 12, so a
        // base-unit price of 2.50 later becomes 30.00. A null rate on either side counts as 1.
        // DECIMAL128 limits the precision when the division does not terminate.
        _multiplier = (_newUnit?.conversionRate ?: BigDecimal.ONE).divide(_baseProductUnit?.conversionRate ?: BigDecimal.ONE, MathContext.DECIMAL128)
    }

    companion object {
        /**
         * Builds the list of every price that applies to the product for this customer and
         * operation, in this order: all price lists, group discount, group preferred price list,
         * group category price, individual group price, individual customer price, promotion,
         * purchase price, and the two last customer prices. Each source adds zero or more entries.
         * When customer is null, only the price lists, the promotion and the purchase price are
         * considered. Every amount is multiplied by the unit ratio and rounded to two decimal
         * places.
         */
        @JvmStatic
        fun getPriceList(customer: Customer?, productWarehouse: ProductWarehouse, tradeOperation: TradeOperationType, newUnitId: Int?, priceForm: PriceForm, forDate: Date?, withPurchase: Boolean, currentConversionRate: BigDecimal?, viewMode: Boolean): List<ProductPriceInfo> {
            val listaCen = ArrayList<ProductPriceInfo>()
            var sql: DbExecuteSingleQuery
            var parametry: ArrayList<DbParameterSingleValue>
            val product = productWarehouse.product
            var producer_PpPoduct_BazowyRodzaj: ProductUnit?
            var producer_PpPoduct_NowyRodzaj: ProductUnit?
            val TaxValue = getTaxValue(productWarehouse, tradeOperation)
            var mnoznik = BigDecimal.ONE

            // Unit scaling only happens when the DetailSaveMode parameter is missing or not 1.
            // When the parameter is 1, mnoznik stays 1 and prices are listed in the unit they are
            // stored in.
            val detailSaveMode = ParameterManager.getInteger(ParameterType.DetailSaveMode)
            if (detailSaveMode == null || detailSaveMode != 1) {

                var productWarehouseUnitId = productWarehouse.unitId
                // A missing warehouse unit id or product unique id is looked up as 0 here.
                productWarehouseUnitId = productWarehouseUnitId ?: 0

                producer_PpPoduct_BazowyRodzaj = ProductUnit.find(productWarehouse.productUniqueId
                        ?: 0, productWarehouseUnitId)
                if (producer_PpPoduct_BazowyRodzaj == null)
                    producer_PpPoduct_BazowyRodzaj = ProductUnit.createFakeProductUnit(productWarehouse.productUniqueId
                            ?: 0, productWarehouseUnitId)

                // An explicit newUnitId wins. Otherwise the sale unit is used for Sale operations
                // and the purchase unit for all other operations, and 0 is used when that unit is
                // null too.
                var productNewRodzajUnitId: Int? = 0
                if (newUnitId != null)
                    productNewRodzajUnitId = newUnitId
                else {
                    if (tradeOperation == TradeOperationType.Sale)
                        productNewRodzajUnitId = productWarehouse.saleUnitId
                    else
                        productNewRodzajUnitId = productWarehouse.purchaseUnitId

                    if (productNewRodzajUnitId == null)
                        productNewRodzajUnitId = 0
                }

                producer_PpPoduct_NowyRodzaj = ProductUnit.find(productWarehouse.productUniqueId
                        ?: 0, productNewRodzajUnitId)
                if (producer_PpPoduct_NowyRodzaj == null)
                    producer_PpPoduct_NowyRodzaj = ProductUnit.createFakeProductUnit(productWarehouse.productUniqueId
                            ?: 0, productNewRodzajUnitId)

                val przelicznik1 = producer_PpPoduct_BazowyRodzaj?.conversionRate ?: BigDecimal.ONE
                val przelicznik2 = producer_PpPoduct_NowyRodzaj?.conversionRate ?: BigDecimal.ONE

                // Example: base unit rate 1 and box unit rate 12 give mnoznik 12, so a catalogue
                // price of 3.00 per base unit is listed as 36.00 per box.
                mnoznik = przelicznik2.divide(przelicznik1, MathContext.DECIMAL128)

            }

            sql = DbExecuteSingleQuery()
            parametry = ArrayList()
            // Returns one row for every price list that has a price for the product, each with
            // zero discount and a fixed UnitId of 1, which loadPrices uses for its per-row unit
            // division.
            sql.setQueryTemplate("SELECT P.Name ,PP.NetPrice, PP.GrossPrice, 0.0 as Discount, 1 as UnitId FROM dbo_ProductPrice PP JOIN dbo_Price P ON PP.PriceId=P.PriceId WHERE PP.ProductUniqueId=@ProductUniqueId")
            parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productWarehouse.productUniqueId))
            sql.addParameterListWithValue(parametry)
            listaCen.addAll(
                    loadPrices(
                            sql, productWarehouse,
                            CalculatedPriceType.PriceDefault,
                            TaxValue,
                            mnoznik,
                            priceForm,
                            PriceDefaultDescription,
                            viewMode
                    )
            )

            if (customer != null) {
                sql = DbExecuteSingleQuery()
                parametry = ArrayList()
                // Applies only when the customer's group has no price list of its own (PriceId is
                // null) and has a non-zero discount. Every price list row of the product is then
                // repeated with that group discount.
                sql.setQueryTemplate("SELECT P.Name,PP.NetPrice,PP.GrossPrice, coalesce( CG.Discount, 0.0 ) as Discount, 1 as UnitId FROM dbo_ProductPrice PP JOIN dbo_Price P ON PP.PriceId=P.PriceId JOIN dbo_CustomerGroup CG ON CG.GroupId=@GroupId WHERE PP.ProductUniqueId=@ProductUniqueId AND CG.PriceId IS NULL AND CG.Discount<>0.0")
                parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productWarehouse.productUniqueId))
                parametry.add(DbParameterSingleValue("@GroupId", DbType.Integer, customer.groupId))
                sql.addParameterListWithValue(parametry)
                listaCen.addAll(
                        loadPrices(
                                sql, productWarehouse,
                                CalculatedPriceType.PriceCustomerGroup,
                                TaxValue,
                                mnoznik,
                                priceForm,
                                PriceCustomerGroupDescription,
                                viewMode
                        )
                )

            }

            if (customer != null) {
                sql = DbExecuteSingleQuery()
                parametry = ArrayList()
                // Returns only the price list the customer's group points to, carrying the group's
                // discount. It yields no row when the group has no price list or the product has
                // no price in it.
                sql.setQueryTemplate("SELECT P.Name, PP.NetPrice, PP.GrossPrice, coalesce( CG.Discount, 0.0 ) as Discount, 1 as UnitId FROM dbo_ProductPrice PP JOIN dbo_Price P ON PP.PriceId=P.PriceId JOIN dbo_CustomerGroup CG ON CG.GroupId=@GroupId AND CG.PriceId=PP.PriceId WHERE PP.ProductUniqueId=@ProductUniqueId ")
                parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productWarehouse.productUniqueId))
                parametry.add(DbParameterSingleValue("@GroupId", DbType.Integer, customer.groupId))
                sql.addParameterListWithValue(parametry)
                listaCen.addAll(
                        loadPrices(
                                sql, productWarehouse,
                                CalculatedPriceType.PriceCustomerGroup,
                                TaxValue,
                                mnoznik,
                                priceForm,
                                PriceCustomerGroupPrefDescription,
                                viewMode
                        )
                )

            }

            if (customer != null) {
                sql = DbExecuteSingleQuery()
                parametry = ArrayList()
                // Matches group price rows by the customer's group and the product's category, and
                // joins each one to the product's price in the price list that row names. A null
                // product gives a null category and so no match.
                sql.setQueryTemplate("SELECT P.Name, PP.NetPrice, PP.GrossPrice, coalesce( CGP.Discount, 0.0 ) as Discount, 1 as UnitId FROM dbo_ProductPrice PP JOIN dbo_Price P ON PP.PriceId=P.PriceId JOIN dbo_CustomerGroupPrice CGP ON CGP.GroupId = @GroupId AND CGP.CategoryId = @CategoryId WHERE PP.ProductUniqueId = @ProductUniqueId AND CGP.PriceId=PP.PriceId ")
                parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productWarehouse.productUniqueId))
                parametry.add(DbParameterSingleValue("@GroupId", DbType.Integer, customer.groupId))
                parametry.add(DbParameterSingleValue("@CategoryId", DbType.Integer, product?.categoryId))
                sql.addParameterListWithValue(parametry)
                listaCen.addAll(
                        loadPrices(
                                sql, productWarehouse,
                                CalculatedPriceType.PriceProductCategory,
                                TaxValue,
                                mnoznik,
                                priceForm,
                                PriceProductCategoryDescription,
                                viewMode
                        )
                )

            }

            if (customer != null) {
                sql = DbExecuteSingleQuery()
                parametry = ArrayList()
                // PriceMode 2 takes the individual row's own net and gross prices, while PriceMode
                // 1 takes the price list price plus the individual discount. Rows with PriceMode 0
                // or below are excluded. This query uses the customer's group as the source.
                sql.setQueryTemplate("SELECT P.Name, case IP.PriceMode when 2 then IP.NetPrice else PP.NetPrice end as NetPrice, case IP.PriceMode when 2 then IP.GrossPrice else PP.GrossPrice end as GrossPrice, case IP.PriceMode when 1 then coalesce( IP.Discount, 0.0 ) else 0.0 end as Discount, 1 as UnitId FROM dbo_IndividualPrice IP LEFT OUTER JOIN dbo_Price P ON P.PriceId = IP.PriceId LEFT OUTER JOIN dbo_ProductPrice PP ON PP.ProductUniqueId = IP.ProductUniqueId AND P.PriceId = PP.PriceId WHERE IP.SourceType = @SourceType AND IP.SourceId = @SourceId AND IP.ProductUniqueId = @ProductUniqueId AND IP.PriceMode>0")
                parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productWarehouse.productUniqueId))
                parametry.add(DbParameterSingleValue("@SourceType", DbType.Integer, PriceSourceType.AppCardCustomerPriceGroup.value))
                parametry.add(DbParameterSingleValue("@SourceId", DbType.Integer, customer.groupId))
                sql.addParameterListWithValue(parametry)
                listaCen.addAll(
                        loadPrices(
                                sql, productWarehouse,
                                CalculatedPriceType.PriceIndvCustomerGroup,
                                TaxValue,
                                mnoznik,
                                priceForm,
                                PriceIndvCustomerGroupDescription,
                                viewMode
                        )
                )

            }

            if (customer != null) {
                sql = DbExecuteSingleQuery()
                parametry = ArrayList()
                // Same rules as the group query above, but keyed by the customer's own id with the
                // customer source type.
                sql.setQueryTemplate("SELECT P.Name, case IP.PriceMode when 2 then IP.NetPrice else PP.NetPrice end as NetPrice, case IP.PriceMode when 2 then IP.GrossPrice else PP.GrossPrice end as GrossPrice, case IP.PriceMode when 1 then coalesce( IP.Discount, 0.0 ) else 0.0 end as Discount, 1 as UnitId FROM dbo_IndividualPrice IP LEFT OUTER JOIN dbo_Price P ON P.PriceId = IP.PriceId LEFT OUTER JOIN dbo_ProductPrice PP ON PP.ProductUniqueId = IP.ProductUniqueId AND P.PriceId = PP.PriceId WHERE IP.SourceType = @SourceType AND IP.SourceId = @SourceId AND IP.ProductUniqueId = @ProductUniqueId AND IP.PriceMode>0")
                parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productWarehouse.productUniqueId))
                parametry.add(DbParameterSingleValue("@SourceType", DbType.Integer, PriceSourceType.AppCardCustomer.value))
                parametry.add(DbParameterSingleValue("@SourceId", DbType.Integer, customer.customerId))
                sql.addParameterListWithValue(parametry)
                listaCen.addAll(
                        loadPrices(
                                sql, productWarehouse,
                                CalculatedPriceType.PriceIndvCustomer,
                                TaxValue,
                                mnoznik,
                                priceForm,
                                PriceIndvCustomerDescription,
                                viewMode
                        )
                )

            }

            // The promotion is listed only with a product and a date, and only when there is no
            // customer or the customer takes part in promotions.
            if (product != null && forDate != null && (customer == null || customer.isInPromotion)) {

                if (product.promoDateBeg != null && product.promoDateEnd != null) {
                    // Both bounds are inclusive and compared with Date.compareTo, so the time of
                    // day counts. calculate uses DateComparator instead.
                    if (forDate!!.compareTo(product.promoDateBeg) >= 0)
                        if (forDate.compareTo(product.promoDateEnd) <= 0) {
                            val cenaStruktura = ProductPriceInfo()
                            cenaStruktura.priceType = CalculatedPriceType.PricePromotional
                            cenaStruktura.name = PricePromotionalName
                            cenaStruktura.description = PricePromotionalDescription
                            // The promotional price is stored in the form the caller asked for
                            // (net or gross), scaled by mnoznik and rounded to two places. The tax
                            // rate is passed along with it.
                            if (priceForm == PriceForm.KNetto) {
                                val netPrice = product.promoNetPrice ?: BigDecimal.ZERO
                                cenaStruktura.setNetPrice(DocumentMath.roundToBigDecimal(netPrice.multiply(mnoznik, MathContext.DECIMAL128), 2), TaxValue)
                            } else {
                                val grossPrice = product.promoGrossPrice ?: BigDecimal.ZERO
                                cenaStruktura.setGrossPrice(DocumentMath.roundToBigDecimal(grossPrice.multiply(mnoznik, MathContext.DECIMAL128), 2), TaxValue)
                            }

                            // A promotion that is not marked discountable always gets zero
                            // discount. When it is discountable and has a non-zero discount
                            // percent, the percent becomes the discount and the price is replaced.
                            if (product.promoPriceDiscountable != true) {
                                cenaStruktura.discount = BigDecimal.ZERO
                            } else if (product.promoDiscountPercent != null && product.promoDiscountPercent!!.compareTo(BigDecimal.ZERO) != 0) {
                                // A promotional discount percent replaces the promo price with the default price
                                cenaStruktura.discount = product.promoDiscountPercent
                                cenaStruktura.description = PricePromotionalDiscountDescription
                                val productUniqueId = productWarehouse.productUniqueId
                                val defaultPriceId = productWarehouse.defaultPriceId


                                // The default price list price is looked up only when the
                                // warehouse record names a default price list. Without one, or
                                // without a matching row, the price becomes zero.
                                var productPrice: ProductPrice? = null
                                if (defaultPriceId != null) {
                                    val entityIdentity = EntityIdentity()
                                    entityIdentity.addValue("ProductUniqueId", productUniqueId)
                                    entityIdentity.addValue("PriceId", defaultPriceId)
                                    productPrice = ProductPriceRepository(null).find(entityIdentity) as ProductPrice?
                                }

                                val netPrice = if (productPrice != null) productPrice.netPrice
                                        ?: BigDecimal.ZERO else BigDecimal.ZERO
                                val grossPrice = if (productPrice != null) productPrice.grossPrice
                                        ?: BigDecimal.ZERO else BigDecimal.ZERO
                                if (priceForm == PriceForm.KNetto) {
                                    cenaStruktura.setNetPrice(DocumentMath.roundToBigDecimal(netPrice.multiply(mnoznik, MathContext.DECIMAL128), 2), TaxValue)
                                } else {
                                    cenaStruktura.setGrossPrice(DocumentMath.roundToBigDecimal(grossPrice.multiply(mnoznik, MathContext.DECIMAL128), 2), TaxValue)
                                }
                            }

                            if (cenaStruktura.netPrice !== BigDecimal.ZERO && cenaStruktura.grossPrice !== BigDecimal.ZERO) {
                                listaCen.add(cenaStruktura)
                            }
                        }
                }
            }

            // The purchase price entry needs both the caller's withPurchase flag and the
            // ViewPurchasePrices parameter. It uses the product's purchase tax rate whatever the
            // trade operation is, and it gets no discount.
            if (withPurchase && ParameterManager.getBoolean(ParameterType.ViewPurchasePrices)) {
                val cenaStruktura = ProductPriceInfo()
                cenaStruktura.name = PricePurchaseName
                cenaStruktura.description = PricePurchaseDescription
                if (priceForm == PriceForm.KNetto) {
                    val purchaseNetPrice = productWarehouse.purchaseNetPrice ?: BigDecimal.ZERO
                    cenaStruktura.setNetPrice(DocumentMath.roundToBigDecimal(purchaseNetPrice.multiply(mnoznik, MathContext.DECIMAL128), 2), if (productWarehouse.product != null) productWarehouse.product!!.taxPurchaseValue else null)
                } else {
                    val purchaseGrossPrice = productWarehouse.purchaseGrossPrice ?: BigDecimal.ZERO
                    cenaStruktura.setGrossPrice(DocumentMath.roundToBigDecimal(purchaseGrossPrice.multiply(mnoznik, MathContext.DECIMAL128), 2), if (productWarehouse.product != null) productWarehouse.product!!.taxPurchaseValue else null)
                }
                // Purchase entries are tagged PriceDefault, so their type alone does not tell them
                // apart from price list entries.
                cenaStruktura.priceType = CalculatedPriceType.PriceDefault
                listaCen.add(cenaStruktura)
            }

            if (customer != null) {
                sql = DbExecuteSingleQuery()
                parametry = ArrayList()
                // Finds the customer's most recent document (by IssueDate) of the three given
                // types that contains this product, then takes one line for the product from that
                // document. The row carries the line's own UnitId, so loadPrices converts by that
                // unit.
                sql.setQueryTemplate("SELECT null as Name, DD.NetPrice, DD.GrossPrice, coalesce( DD.Discount, 0.0 ) as Discount, DD.UnitId FROM dbo_DocumentDetail DD WHERE DD.ProductUniqueId = @ProductUniqueId AND DD.TradeDocumentId IN " + "  (SELECT D.DocumentId " + "     FROM dbo_Document D " + "    WHERE D.Type IN ( @Type1, @Type2, @Type3 ) " + "      AND D.CustomerId = @CustomerId " + "      AND D.DocumentId IN " + "      (SELECT DD2.TradeDocumentId " + "         FROM dbo_DocumentDetail DD2 " + "        WHERE DD2.ProductUniqueId = @ProductUniqueId " + "          AND DD2.TradeDocumentId = D.DocumentId ) " + "     ORDER BY D.IssueDate DESC limit 1)  limit 1")

                parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productWarehouse.productUniqueId))
                parametry.add(DbParameterSingleValue("@CustomerId", DbType.Integer, customer.customerId))
                parametry.add(DbParameterSingleValue("@Type1", DbType.Integer, DocumentType.Faktura.getValue()))
                parametry.add(DbParameterSingleValue("@Type2", DbType.Integer, DocumentType.Paragon.getValue()))
                parametry.add(DbParameterSingleValue("@Type3", DbType.Integer, DocumentType.ZamowienieOdb.getValue()))
                sql.addParameterListWithValue(parametry)
                listaCen.addAll(
                        loadPrices(
                                sql, productWarehouse,
                                CalculatedPriceType.PriceLastCustomerPrice,
                                TaxValue,
                                mnoznik,
                                priceForm,
                                PriceLastCustomerPriceDescription,
                                PriceLastCustomerPriceName,
                                viewMode
                        )
                )

                sql = DbExecuteSingleQuery()
                parametry = ArrayList()
                // Takes the customer's most recent warehouse document line for this product and
                // this trade operation, ordered by IssueDate. The fixed name passed to loadPrices
                // replaces the null Name column.
                sql.setQueryTemplate("SELECT null as Name, DD.NetPrice, DD.GrossPrice, coalesce( DD.Discount, 0.0 ) as Discount, DD.UnitId FROM dbo_WarehouseDocDetail DD WHERE DD.ProductUniqueId = @ProductUniqueId AND DD.CustomerId = @CustomerId AND DD.TradeOperationId = @TradeOperationId ORDER BY DD.IssueDate DESC limit 1")

                parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productWarehouse.productUniqueId))
                parametry.add(DbParameterSingleValue("@CustomerId", DbType.Integer, customer.customerId))
                parametry.add(DbParameterSingleValue("@TradeOperationId", DbType.Integer, tradeOperation.value))
                sql.addParameterListWithValue(parametry)
                listaCen.addAll(
                        loadPrices(
                                sql, productWarehouse,
                                CalculatedPriceType.PriceLastCustomerPrice,
                                TaxValue,
                                mnoznik,
                                priceForm,
                                PriceLastCustomerSalesPriceDescription,
                                PriceLastCustomerPriceSaleName,
                                viewMode
                        )
                )

            }
            // Entries appear in the order the sources were queried. The list is not sorted or
            // deduplicated, so one price list can appear under several sources.
            return listaCen
        }

        /**
         * Returns null when the warehouse record has no product. The null reaches the price
         * setters, which treat a null rate as they are written to.
         */
        private fun getTaxValue(productWarehouse: ProductWarehouse, tradeOperationType: TradeOperationType): BigDecimal? {
            if (tradeOperationType == TradeOperationType.Sale) {
                return if (productWarehouse.product != null) productWarehouse.product!!.taxSaleValue else null
            } else {
                return if (productWarehouse.product != null) productWarehouse.product!!.taxPurchaseValue else null
            }
        }

        /**
         * Overload for sources whose rows supply their own name; it passes null as the name
         * override.
         */
        private fun loadPrices(sql: DbExecuteSingleQuery, productWarehouse: ProductWarehouse, aPriceType: CalculatedPriceType, taxValue: BigDecimal?, mnoznik: BigDecimal, priceForm: PriceForm, opis: String, viewMode: Boolean): List<ProductPriceInfo> {
            return loadPrices(sql, productWarehouse, aPriceType, taxValue, mnoznik, priceForm, opis, null, viewMode)
        }

        /**
         * Runs the query and turns each result row into a ProductPriceInfo tagged with the given
         * type and description. Rows are read until nextResult returns false, so an empty result
         * gives an empty list. The reader is closed after the loop.
         */
        private fun loadPrices(sql: DbExecuteSingleQuery, productWarehouse: ProductWarehouse
                               , aPriceType: CalculatedPriceType
                               , taxValue: BigDecimal?
                               , mnoznik: BigDecimal
                               , priceForm: PriceForm
                               , opis: String
                               , name: String?
                               , viewMode: Boolean): List<ProductPriceInfo> {
            val listaCen = ArrayList<ProductPriceInfo>()
            // The database manager is fetched from the application context on every call, so
            // Application.instance and its application must already be set, or the !! throws.
            val dm = DataBaseManager.getInstance(Application.instance!!.application!!.applicationContext).getDbManager(Configuration.getDatabaseName())
            val reader = dm.dbConnector.executeReader(sql)
            while (reader.nextResult()) {
                val cenaStruktura = ProductPriceInfo()

                val nameField = reader.getOrdinal("Name")
                val netPriceField = reader.getOrdinal("NetPrice")
                val grossPriceField = reader.getOrdinal("GrossPrice")
                val discountField = reader.getOrdinal("Discount")
                val unitIdFild = reader.getOrdinal("UnitId")

                // A null Name column, which the last-price queries always return, is replaced by a
                // fixed placeholder name, so cenaName cannot be null at the later !!.
                var cenaName: String? = if (reader.isDBNull(nameField)) "Konkretna cena" else reader.getString(nameField)
                val cenaNetto = if (reader.isDBNull(netPriceField))BigDecimal.ZERO else reader.getReal(netPriceField)
                val cenaBrutto = if (reader.isDBNull(grossPriceField))BigDecimal.ZERO else reader.getReal(grossPriceField)
                val discount = if (reader.isDBNull(discountField)) BigDecimal.ZERO else reader.getReal(discountField)
                var newUnitId: Int? = if (reader.isDBNull(unitIdFild)) null else reader.getInt32(unitIdFild)

                // Each row's UnitId adjusts the scale factor. mnoznik is divided by that unit's
                // conversion rate. Example: mnoznik 12 and a row unit rate of 12 give 1, so a
                // price already stored per box is not scaled a second time. For the price list
                // queries UnitId is 1.
                var producer_Przelicznik = mnoznik
                if (newUnitId != null) {
                    // Despite its name, this local holds the product's unique id (0 when null),
                    // which is the first key of the unit lookup.
                    val productWarehouseUnitId = productWarehouse.productUniqueId ?: 0

                    var producer_Unit = ProductUnit.find(productWarehouseUnitId, newUnitId)
                    if (producer_Unit == null)
                        producer_Unit = ProductUnit.createFakeProductUnit(productWarehouseUnitId, newUnitId)
                    producer_Przelicznik = mnoznik.divide(producer_Unit.conversionRate, MathContext.DECIMAL128)
                }


                // A name passed by the caller overrides the row's name. Only the two last-price
                // sources pass one.
                cenaStruktura.name = if (name != null) name else cenaName!!
                cenaStruktura.discount = discount
                // When the RecountVAT parameter is false and the list is for viewing, both the net
                // and the gross amounts are taken from the row as they are, scaled and rounded,
                // with no tax recalculation. Otherwise only the requested form comes from the row
                // and is set together with the tax rate.
                if (!ParameterManager.getBoolean(ParameterType.RecountVAT, false) && viewMode) {

                    val NetPriceView = cenaNetto.multiply(producer_Przelicznik, MathContext.DECIMAL128)
                    val GrossPriceView = cenaBrutto.multiply(producer_Przelicznik, MathContext.DECIMAL128)
                    cenaStruktura.setViewPrice(DocumentMath.roundToBigDecimal(NetPriceView, 2)
                            , DocumentMath.roundToBigDecimal(GrossPriceView, 2))

                } else if (priceForm == PriceForm.KNetto) {
                    // The net form is used for PriceForm.KNetto, and the gross form in every other
                    // case.
                    cenaStruktura.setNetPrice(DocumentMath.roundToBigDecimal(cenaNetto.multiply(producer_Przelicznik, MathContext.DECIMAL128), 2), taxValue)
                } else {
                    cenaStruktura.setGrossPrice(DocumentMath.roundToBigDecimal(cenaBrutto.multiply(producer_Przelicznik, MathContext.DECIMAL128), 2), taxValue)
                }
                // The description and type are set after the price, so they describe the source
                // even when the prices are zero because of null columns.
                cenaStruktura.description = opis
                cenaStruktura.priceType = aPriceType

                listaCen.add(cenaStruktura)
            }
            reader.close()
            return listaCen
        }

        private fun loadPricesLight(sql: DbExecuteSingleQuery, aPriceType: CalculatedPriceType, mnoznik: BigDecimal, opis: String, name: String?): List<ProductPriceInfo> {
            val listaCen = ArrayList<ProductPriceInfo>()
            val dm = DataBaseManager.getInstance(Application.instance!!.application!!.applicationContext).getDbManager(Configuration.getDatabaseName())
            val reader = dm.dbConnector.executeReader(sql)
            while (reader.nextResult()) {
                val cenaStruktura = ProductPriceInfo()

                val nameField = reader.getOrdinal("Name")
                val netPriceField = reader.getOrdinal("NetPrice")
                val grossPriceField = reader.getOrdinal("GrossPrice")
                val discountField = reader.getOrdinal("Discount")
                val unitIdFild = reader.getOrdinal("UnitId")

                var cenaName: String? = if (reader.isDBNull(nameField)) "Konkretna cena" else reader.getString(nameField)
                val cenaNetto = if (reader.isDBNull(netPriceField)) BigDecimal.ZERO else reader.getReal(netPriceField)
                val cenaBrutto = if (reader.isDBNull(grossPriceField)) BigDecimal.ZERO else reader.getReal(grossPriceField)
                val discount = if (reader.isDBNull(discountField)) BigDecimal.ZERO else reader.getReal(discountField)
                var newUnitId: Int? = if (reader.isDBNull(unitIdFild)) null else reader.getInt32(unitIdFild)

                var producer_Przelicznik = mnoznik


                cenaStruktura.name = if (name != null) name else cenaName!!
                cenaStruktura.discount = discount

                val NetPriceView = cenaNetto.multiply(producer_Przelicznik, MathContext.DECIMAL128)
                val GrossPriceView = cenaBrutto.multiply(producer_Przelicznik, MathContext.DECIMAL128)

                cenaStruktura.setViewPrice(DocumentMath.roundToBigDecimal(NetPriceView, 2), DocumentMath.roundToBigDecimal(GrossPriceView, 2))

                cenaStruktura.description = opis
                cenaStruktura.priceType = aPriceType

                listaCen.add(cenaStruktura)
            }
            reader.close()
            return listaCen
        }

        private val PriceConcretePriceName = "Konkretna cena"
        /**
         * Display texts that getPriceList attaches to entries as descriptions or names. They are
         * shown to the user as they stand.
         */
        private val PriceDefaultDescription = "Cena z kartoteki"
        private val PriceCustomerGroupDescription = "Cena z kartoteki z rabatem dla grupy"
        private val PriceCustomerGroupPrefDescription = "Cena preferowana dla grupy cenowej"
        private val PriceIndvCustomerDescription = "Cena indywidualna kontrahenta"
        private val PriceIndvCustomerGroupDescription = "Cena indyw. grupy cenowej na artyku\u0142"
        private val PriceProductCategoryDescription = "Cena grupy cenowej dla kategorii"
        private val PriceLastCustomerPriceDescription = "Ostatnia cena i rabat udzielone kontrahentowi"
        private val PriceLastCustomerSalesPriceDescription = "Ostatnia cena i rabat kontrahenta (sprzeda\u017c w Mag)"
        private val PriceLastCustomerPriceName = "Ostatnia cena kontrahenta"
        private val PriceLastCustomerPriceSaleName = "Ostatnia cena kontrahenta (s.Mag)"
        private val PricePurchaseName = "Cena zakupu"
        private val PricePurchaseDescription = "Cena zakupu z kartoteki"
        private val PricePromotionalName = "Promocja"
        private val PricePromotionalDescription = "Cena promocyjna"
        private val PricePromotionalDiscountDescription = "Rabat promocyjny"
    }

    /**
     * Reads and writes the same field as the public _priceType. A null value is stored as it is.
     */
    var priceType: CalculatedPriceType?
        get() = _priceType
        set(value) {
            _priceType = value
        }

    /**
     * The setter turns null into zero, but internal code writes _discount directly. For example,
     * getIndividualPrice copies a row's discount as it is, so the getter can still return null.
     */
    var discount: BigDecimal?
        get() = _discount
        set(value) {
            this._discount = value ?: BigDecimal.ZERO
        }

    var netPrice: BigDecimal?
        get() = _netPrice
        set(value) {
            this._netPrice = value ?: BigDecimal.ZERO
        }

    /**
     * Stores the net price and derives the gross price from it through
     * DocumentMath.calculateGross. A null price or a null tax rate is treated as zero.
     */
    fun setNetPrice(netPrice: BigDecimal?, taxationRate: BigDecimal?) {
        _netPrice = netPrice ?: BigDecimal.ZERO
        val gross = DocumentMath.calculateGross(netPrice ?: BigDecimal.ZERO, taxationRate
                ?: BigDecimal.ZERO)
        _grossPrice = gross
    }

    var grossPrice: BigDecimal?
        get() = _grossPrice
        set(value) {
            _grossPrice = value ?: BigDecimal.ZERO
        }

    /**
     * The mirror of setNetPrice: stores the gross price and derives the net price through
     * DocumentMath.calculateNet, treating nulls as zero.
     */
    fun setGrossPrice(grossPrice: BigDecimal?, taxationRate: BigDecimal?) {
        _grossPrice = grossPrice ?: BigDecimal.ZERO
        val netto = DocumentMath.calculateNet(grossPrice ?: BigDecimal.ZERO, taxationRate
                ?: BigDecimal.ZERO)
        _netPrice = netto
    }

    val priceId: Int?
        get() = _priceId

    /**
     * Returns this, so a call can be chained after construction or clone.
     */
    fun setPriceId(priceId: Int?): CalculatedPrice {
        _priceId = priceId
        return this
    }

    /**
     * Reports whether the chosen price came from a customer group source, as recorded by
     * calculate.
     */
    fun isGrPrice(): Boolean {
        return grPrice
    }

    fun getProductPriceQuery(): DbExecuteSingleQuery? {
        return _productPriceQuery
    }

    fun setProductPriceQuery(query: DbExecuteSingleQuery?) {
        _productPriceQuery = query
    }

    internal fun PriceName(): String? {
        return null
    }



    /**
     * Chooses one price and writes it into this object. Purchase prices apply when the operation
     * is not a sale and purchase prices are shown, or when the product is a package. Otherwise,
     * with a customer, it tries an optional source set by the LastCustomerPrice parameter, then
     * the individual customer price, the individual group price, the group category price, the
     * group price list, and finally the default price list. Without a customer, it tries the
     * promotion, then the default price list. It returns false only when a customer reaches the
     * last step with no default price list.
     */
    fun calculate(forDate: Date?, useUnitConversionRate: Boolean): Boolean {

        // priceOption records how far the search got: -1 means nothing found, 1 means only a price
        // list id and discount are known so the price must still be loaded, 2 means the prices are
        // already set, and other positive values come from an individual price mode.
        var priceOption = -1
        var findCost = false

        // True when the operation is not Sale and the ViewPurchasePrices parameter is on, or when
        // the product type equals the Package value. In that case the warehouse purchase prices
        // are taken with zero discount, and null prices become zero.
        if (!(_tradeOperation == TradeOperationType.Sale || !ParameterManager.getBoolean(ParameterType.ViewPurchasePrices)) ||
                (_productType != null && _productType == ProductTypeType.Package.value)) {
            _priceType = CalculatedPriceType.PriceDefault
            _discount = BigDecimal.ZERO
            _netPrice = _productWarehousePurchaseNetPrice
            _grossPrice = _productWarehousePurchaseGrossPrice
            if (_netPrice == null) _netPrice = BigDecimal.ZERO
            if (_grossPrice == null) _grossPrice = BigDecimal.ZERO

        } else {

            // The local copy lets the compiler treat the customer as non-null inside the branch.
            val customer = _customer

            if (customer != null) {
                // The LastCustomerPrice parameter selects a price source tried before the individual and group prices
                val lCP = ParameterManager.getInteger(ParameterType.LastCustomerPrice, 1)
                // With the parameter at 2, a price from the customer's most recent warehouse
                // document line for this product is used. That lookup fills the prices and the
                // discount itself.
                if (lCP == 2) {
                    if (lastCustPriceExists(customer, _productUniqueId)) {
                        _priceType = CalculatedPriceType.PriceLastCustomerPrice
                        findCost = true
                        priceOption = 2
                    }
                } else if (lCP == 3) {
                    // With the parameter at 3, the most recent invoice-type document line is used
                    // instead. It also fills the prices and the discount itself.
                    if (lastCustPriceLocalExists(customer, _productUniqueId))
                    {
                        _priceType = CalculatedPriceType.PriceLastCustomerPrice
                        findCost = true
                        priceOption = 2
                    }
                } else if (lCP == 4) {
                    val dp = _productWarehouseDefaultPriceId
                    // With the parameter at 4, the default price list price with the group
                    // discount is loaded at once. priceOption 2 then stops the later steps from
                    // reloading the price or clearing the discount. A default price id of -1
                    // counts as none.
                    if (dp != null && dp != -1) {
                        _priceId = _productWarehouseDefaultPriceId
                        _priceType = CalculatedPriceType.PriceDefault
                        _discount = getGrDiscount(_productUniqueId, customer.groupId)
                        getPrice(_productUniqueId)
                        findCost = true
                        priceOption = 2
                    }
                } else if (lCP == 5) {
                    if (ParameterManager.getBoolean(ParameterType.ViewPurchasePrices)) {
                        // With the parameter at 5, the purchase price applies only when purchase
                        // prices are shown and the purchase net price is present and non-zero. A
                        // null purchase gross price becomes zero.
                        if (_productWarehousePurchaseNetPrice != null && _productWarehousePurchaseNetPrice!!.toDouble() != 0.0) {
                            _priceType = CalculatedPriceType.PriceDefault
                            _discount = BigDecimal.ZERO
                            _netPrice = _productWarehousePurchaseNetPrice
                            _grossPrice = _productWarehousePurchaseGrossPrice ?: BigDecimal.ZERO
                            findCost = true
                            priceOption = 2
                        }
                    }
                } else if (lCP == 6 && customer.isInPromotion) {
                    // With the parameter at 6, the promotion applies only to customers in
                    // promotions, and only when it supplies non-zero net and gross prices within
                    // its date range.
                    if (getPromotionalPrice(_productPromoDateBegin, _productPromoDateEnd, _productPromoNetPrice, _productPromoGrossPrice, _productPromoPriceDiscountable, forDate)) {
                        findCost = true
                        priceOption = 2
                    }
                }


                // getIndividualPrice returns the row's price mode, and any positive mode claims
                // the price for the customer's own individual price.
                if (!findCost) {
                    priceOption = getIndividualPrice(PriceSourceType.AppCardCustomer, customer.customerId, _productUniqueId)
                    if (priceOption > 0) {
                        _priceType = CalculatedPriceType.PriceIndvCustomer
                    }
                }

                if (priceOption <= 0) {
                    // The group's individual price is tried only when no earlier source claimed
                    // the price. It is keyed by the customer's group id.
                    priceOption = getIndividualPrice(PriceSourceType.AppCardCustomerPriceGroup, customer.groupId, _productUniqueId)

                    if (priceOption > 0) {
                        _priceType = CalculatedPriceType.PriceIndvCustomerGroup
                        grPrice = true
                    }
                }

                // 3
                if (priceOption <= 0) {

                    // A group price matched on the product's category gives only a price list id
                    // and a discount. priceOption 1 makes the price itself load later.
                    if (getGroupCategoryPrice(customer.groupId, _productCategoryId)) {
                        _priceType = CalculatedPriceType.PriceProductCategory
                        grPrice = true
                        priceOption = 1
                    }
                }
                //  4
                if (priceOption <= 0) {

                    // A group price list that has a row for this product also gives only an id and
                    // a discount, which are resolved below.
                    if (getGroupPrice(_productUniqueId, customer.groupId)) {
                        _priceType = CalculatedPriceType.PriceCustomerGroup
                        grPrice = true
                        priceOption = 1
                    }
                }
                //  5
                if (priceOption <= 0) {

                    val dp = _productWarehouseDefaultPriceId
                    // The last fallback needs a default price list. Without one (null or -1)
                    // calculate returns false at once and skips the unit scaling.
                    if (dp == null || dp == -1)
                        return false

                    // The default price list takes the discount from getGrDiscount, which is zero
                    // when the customer has no group or the group cannot be resolved.
                    _discount = getGrDiscount(_productUniqueId, customer.groupId)
                    _priceId = _productWarehouseDefaultPriceId
                    _priceType = CalculatedPriceType.PriceDefault
                    priceOption = 1
                }

                // For priceOption 1, a promotion can replace the price for customers in
                // promotions. Otherwise the price list row is loaded by _priceId.
                if (priceOption == 1) {

                    if (customer != null && customer.isInPromotion) {
                        findCost = getPromotionalPrice(_productPromoDateBegin, _productPromoDateEnd, _productPromoNetPrice, _productPromoGrossPrice, _productPromoPriceDiscountable, forDate)
                    }

                    if (!findCost) {
                        getPrice(_productUniqueId)
                        // A product that is not marked discountable drops any discount found by
                        // the group or category step. This applies only when the price was loaded
                        // from the price list.
                        if (_productDiscountable != true) {
                            _discount = BigDecimal.ZERO
                        }
                    }
                } else {
                    // Mode 2 keeps the discount that came with the individual or last-customer
                    // price. Any other value, such as a mode other than 1 or 2, clears it.
                    if (priceOption != 2) {
                        _discount = BigDecimal.ZERO
                    }
                }
            } else {
                // Without a customer the promotion is checked without any isInPromotion test, and
                // the default price list is used only when the promotion does not supply a full
                // price.
                findCost = getPromotionalPrice(_productPromoDateBegin, _productPromoDateEnd, _productPromoNetPrice, _productPromoGrossPrice, _productPromoPriceDiscountable, forDate)

                if (!findCost) {
                    val dp = _productWarehouseDefaultPriceId
                    if (dp != null && dp != -1) {
                        _priceType = CalculatedPriceType.PriceDefault
                        _discount = BigDecimal.ZERO
                        _priceId = _productWarehouseDefaultPriceId
                        getPrice(_productUniqueId)
                    }
                }
            }
        }

        // Unit scaling applies to whatever prices were chosen above, including purchase and
        // last-customer prices. Example: 2.50 with a multiplier of 12 becomes 30.00. Null prices
        // count as zero here.
        if (useUnitConversionRate) {
            val przelicznik = _multiplier ?: BigDecimal.ONE
            // setScale rounds to two places with the DocumentMath.Round mode after a DECIMAL128
            // multiply, so the precision is bounded before rounding.
            _netPrice = ((_netPrice ?: BigDecimal.ZERO).multiply(przelicznik, MathContext.DECIMAL128)) .setScale(2, DocumentMath.Round)
            _grossPrice = ((_grossPrice ?: BigDecimal.ZERO).multiply(przelicznik, MathContext.DECIMAL128)) .setScale(2, DocumentMath.Round)
        }

        // true is returned even when no source was found and the prices are still the zeros left
        // by initialize.
        return true

    }

    /**
     * Looks up an individual price row by source type, customer or group id, and product. When a
     * row is found, its price id, discount and prices are copied into this object at once, and the
     * returned mode lets calculate decide what to keep. Returns -1 when there is no row.
     */
    internal fun getIndividualPrice(priceSourceType: PriceSourceType, customerOrGroupId: Int?, productUniqueId: Int?): Int {

        var indPrice: IndividualPrice? = null

        var result = -1

        var entityIdentity = EntityIdentity()
        entityIdentity.addValue("SourceType", priceSourceType.value)
        entityIdentity.addValue("SourceId", customerOrGroupId)
        entityIdentity.addValue("ProductUniqueId", productUniqueId)

        indPrice = _indIndividualPriceRepository!!.find(entityIdentity) as IndividualPrice?

        if (indPrice != null) {

            // A null priceMode falls back to -1.
            result = indPrice.priceMode ?: -1
            // These writes happen for any mode, so a row with a mode of zero or below still
            // replaces the values that earlier steps had set.
            _priceId = indPrice.priceId
            _discount = indPrice.discount
            _netPrice = indPrice.netPrice
            _grossPrice = indPrice.grossPrice
        }


        return result

    }


    /**
     * Finds the group price row for a customer group and product category. On a match it takes
     * that row's price list id and discount and returns true. It does not check that the product
     * has a price in that list; the later getPrice sets zero prices when it does not.
     */
    internal fun getGroupCategoryPrice(groupId: Int?, categoryId: Int?): Boolean {
        var cgp: CustomerGroupPrice? = null

        val entityIdentity = EntityIdentity()
        entityIdentity.addValue("GroupId", groupId)
        entityIdentity.addValue("CategoryId", categoryId)

        cgp = _cuCustomerGroupPriceRepository!!.find(entityIdentity) as CustomerGroupPrice?
        if (cgp != null) {

            _priceId = cgp.priceId
            _discount = cgp.discount

            return true
        }

        return false
    }

    /**
     * Gives the discount a customer group grants on a default price. When the group has its own
     * price list, the group discount is returned. When it has none, the discount applies only if
     * find1 returns a price row for the product. A null group id, an unknown group or a null
     * discount give zero.
     */
    private fun getGrDiscount(productId: Int?, groupId: Int?): BigDecimal {

        var price: ProductPrice? = null
        var retRabat: BigDecimal? = BigDecimal.ZERO
        var cG: CustomerGroup? = null

        if (groupId != null)
            cG = CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.CustomerGroup, groupId) as CustomerGroup?

        if (cG != null && cG.priceId != null) {
            retRabat = if (cG.discount != null) cG.discount else BigDecimal.ZERO

        } else if (cG != null && cG.priceId == null) {

            val entityIdentity = EntityIdentity()
            entityIdentity.addValue("ProductUniqueId", productId)

            // find1 is keyed by the product alone, so any price row of the product is enough to
            // grant the discount.
            price = _productPriceRepository!!.find1(entityIdentity) as ProductPrice?

            if (price != null) {
                retRabat = if (cG.discount != null) cG.discount else BigDecimal.ZERO
            }
        }

        return retRabat ?: BigDecimal.ZERO
    }

    /**
     * Succeeds only when the customer's group names a price list and the product has a row in it.
     * It then takes that list's id and the group discount, which may be null, as the chosen
     * source.
     */
    internal fun getGroupPrice(productId: Int?, groupId: Int?): Boolean {
        var price: ProductPrice? = null
        var cG: CustomerGroup? = null

        if (groupId != null)
            cG = CachedDictionaryManager.getInstance().getDictionaryElement(EntityType.CustomerGroup, groupId) as CustomerGroup?

        if (cG != null && cG.priceId != null) {
            val entityIdentity = EntityIdentity()
            entityIdentity.addValue("ProductUniqueId", productId)
            entityIdentity.addValue("PriceId", cG.priceId)
            price = _productPriceRepository!!.find(entityIdentity) as ProductPrice?

            if (price != null) {
                _priceId = price.priceId
                _discount = cG.discount
                return true
            }
        }

        return false

    }

    /**
     * Convenience overload that reads the promotion dates and prices from a Product instead of
     * from the fields.
     */
    internal fun getPromotionalPrice(product: Product, forDate: Date?): Boolean {
        return getPromotionalPrice(product.promoDateBeg, product.promoDateEnd, product.promoNetPrice, product.promoGrossPrice, product.promoPriceDiscountable, forDate)
    }

    /**
     * Checks whether forDate falls inside the promotion, inclusive at both ends, using
     * DateComparator. Inside the range it sets the type to promotional. With a non-zero
     * promotional discount percent it keeps the percent as the discount and returns false, so the
     * caller loads the regular price. Otherwise it returns true only when both promotional prices
     * are non-zero.
     */
    internal fun getPromotionalPrice(promoDateBeg: Date?, promoDateEnd: Date?, promoNetPrice: BigDecimal?, promoGrossPrice: BigDecimal?, isPromoPriceDiscountable: Boolean?, forDate: Date?): Boolean {
        if (forDate != null && promoDateBeg != null && promoDateEnd != null) {
            if (DateComparator.compareDate(forDate, promoDateBeg, false) >= 0 && DateComparator.compareDate(forDate, promoDateEnd, false) <= 0) {
                _priceType = CalculatedPriceType.PricePromotional
                // The clone means that later changes to the stored percent cannot alter this
                // instance's discount through a shared reference.
                if (_promoDiscountPercent != null && _promoDiscountPercent!!.toDouble() != 0.0) {
                    _discount = Cloner.clone(_promoDiscountPercent)
                    return false
                }
                _netPrice = promoNetPrice
                _grossPrice = promoGrossPrice
                // The promotional prices are written before this check, so a promotion with a zero
                // or missing price leaves those values behind even though false is returned.
                if (_netPrice != null && _grossPrice != null
                        && _netPrice!!.toDouble() != 0.0 && _grossPrice!!.toDouble() != 0.0
                        ) {
                        if (isPromoPriceDiscountable != true) {
                            _discount = BigDecimal.ZERO
                        }
                        return true
                }
                return false
            }
        }
        return false
    }

    /**
     * Loads the net and gross prices for the product from the price list in _priceId. A null
     * _priceId or a missing row sets both prices to zero rather than leaving the earlier values.
     */
    private fun getPrice(productId: Int?) {
        var price: ProductPrice? = null

        if (_priceId != null) {

            val entityIdentity = EntityIdentity()
            entityIdentity.addValue("ProductUniqueId", productId)
            entityIdentity.addValue("PriceId", _priceId)
            price = _productPriceRepository!!.find(entityIdentity) as ProductPrice?

        }

        if (price != null) {

            _netPrice = price.netPrice
            _grossPrice = price.grossPrice

        } else {
            _netPrice = BigDecimal.ZERO
            _grossPrice = BigDecimal.ZERO
        }
    }

    /**
     * Builds the copy with the private constructor. The customer and trade operation are shared by
     * reference, the units are cloned, the price type is re-resolved from its value, and the
     * numeric and date fields go through Cloner.clone. Exceptions are printed and the partly built
     * or null result is returned through !!.
     */
    public override fun clone(): Any {
        var result: CalculatedPrice? = null
        try {
            result = CalculatedPrice()
            result._customer = _customer
            result._tradeOperation = _tradeOperation

            // The units are cloned so the conversion rates of the copy can be changed without
            // affecting this instance.
            result._baseProductUnit = _baseProductUnit?.clone() as ProductUnit?
            result._newUnit = _newUnit?.clone() as ProductUnit?

            result._priceType = if (_priceType != null) CalculatedPriceType.getProductPriceType(_priceType!!.value) else null
            result._priceId = Cloner.clone(_priceId)
            result._discount = Cloner.clone(_discount)
            result._netPrice = Cloner.clone(_netPrice)
            result._grossPrice = Cloner.clone(_grossPrice)
            result._currConversionRate = Cloner.clone(_currConversionRate)
            result._multiplier = Cloner.clone(_multiplier)
            result._productId = Cloner.clone(_productId)
            result._productCategoryId = Cloner.clone(_productCategoryId)
            result._productDiscountable = Cloner.clone(_productDiscountable)
            result._productPromoDateBegin = Cloner.clone(_productPromoDateBegin)
            result._productPromoDateEnd = Cloner.clone(_productPromoDateEnd)
            result._productPromoNetPrice = Cloner.clone(_productPromoNetPrice)
            result._productPromoGrossPrice = Cloner.clone(_productPromoGrossPrice)
            result._productPromoPriceDiscountable = Cloner.clone(_productPromoPriceDiscountable)
            result._productTaxSaleValue = Cloner.clone(_productTaxSaleValue)
            result._productTaxPurchaseValue = Cloner.clone(_productTaxPurchaseValue)
            result._productUniqueId = Cloner.clone(_productUniqueId)
            result._productWarehouseUnitId = Cloner.clone(_productWarehouseUnitId)
            result._productWarehouseDefaultPriceId = Cloner.clone(_productWarehouseDefaultPriceId)
            result._productWarehousePurchaseNetPrice = Cloner.clone(_productWarehousePurchaseNetPrice)
            result._productWarehousePurchaseGrossPrice = Cloner.clone(_productWarehousePurchaseGrossPrice)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return result!!

    }

    /**
     * Returns the warehouse purchase prices exactly as initialize stored them, before any unit
     * scaling by calculate.
     */
    fun getProductWarehousePurchaseNetPrice(): BigDecimal? {
        return _productWarehousePurchaseNetPrice
    }

    fun getProductWarehousePurchaseGrossPrice(): BigDecimal? {
        return _productWarehousePurchaseGrossPrice
    }

    /**
     * Checks for the customer's most recent warehouse document line for this product and, when
     * there is one, loads its price and discount into this object through readLastCustomerPrice.
     */
    private fun lastCustPriceExists(customer: Customer, productUniqueId: Int?): Boolean {
        val sql = DbExecuteSingleQuery()
        val parametry = ArrayList<DbParameterSingleValue>()
        sql.setQueryTemplate("SELECT null as Name, DD.NetPrice, DD.GrossPrice, coalesce( DD.Discount, 0.0 ) as Discount, DD.UnitId FROM dbo_WarehouseDocDetail DD WHERE DD.ProductUniqueId = @ProductUniqueId AND DD.CustomerId = @CustomerId AND DD.TradeOperationId = @TradeOperationId ORDER BY DD.IssueDate DESC limit 1")

        parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productUniqueId))
        parametry.add(DbParameterSingleValue("@CustomerId", DbType.Integer, customer.customerId))
        // Always matches Sale lines, whatever trade operation this instance was created with.
        parametry.add(DbParameterSingleValue("@TradeOperationId", DbType.Integer, TradeOperationType.Sale.value))
        sql.addParameterListWithValue(parametry)

        return readLastCustomerPrice(sql)

    }


    /**
     * Same as lastCustPriceExists, but reads the most recent document line of the three given
     * document types, taking the document with the latest IssueDate.
     */
    private fun lastCustPriceLocalExists(customer: Customer, productUniqueId: Int?): Boolean {
        val sql = DbExecuteSingleQuery()
        val parametry = ArrayList<DbParameterSingleValue>()
        sql.setQueryTemplate("SELECT null as Name, DD.NetPrice, DD.GrossPrice, coalesce( DD.Discount, 0.0 ) as Discount, DD.UnitId FROM dbo_DocumentDetail DD WHERE DD.ProductUniqueId = @ProductUniqueId AND DD.TradeDocumentId IN " +
                "  (SELECT D.DocumentId " +
                "     FROM dbo_Document D " +
                "    WHERE D.Type IN ( @Type1, @Type2, @Type3 ) " +
                "      AND D.CustomerId = @CustomerId " +
                "      AND D.DocumentId IN " +
                "      (SELECT DD2.TradeDocumentId " +
                "         FROM dbo_DocumentDetail DD2 " +
                "        WHERE DD2.ProductUniqueId = @ProductUniqueId " +
                "          AND DD2.TradeDocumentId = D.DocumentId ) " +
                "     ORDER BY D.IssueDate DESC limit 1)  limit 1")

        parametry.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, productUniqueId))
        parametry.add(DbParameterSingleValue("@CustomerId", DbType.Integer, customer.customerId))
        parametry.add(DbParameterSingleValue("@Type1", DbType.Integer, DocumentType.Faktura.getValue()))
        parametry.add(DbParameterSingleValue("@Type2", DbType.Integer, DocumentType.Paragon.getValue()))
        parametry.add(DbParameterSingleValue("@Type3", DbType.Integer, DocumentType.ZamowienieOdb.getValue()))
        sql.addParameterListWithValue(parametry)

        return readLastCustomerPrice(sql)

    }

    /**
     * Reads at most one row. On a hit it writes the discount, net price and gross price into this
     * object and returns true. With no row, nothing is changed and false is returned. Null columns
     * become zero, and the reader is closed either way.
     */
    private fun readLastCustomerPrice(sql: DbExecuteSingleQuery): Boolean {
        var result = false

        val dm = DataBaseManager.getInstance(Application.instance!!.application!!.applicationContext).getDbManager(Configuration.getDatabaseName())

        val reader = dm.dbConnector.executeReader(sql)
        // Only the first row is used, since both queries end with limit 1.
        if (reader.nextResult()) {


            val netPriceField = reader.getOrdinal("NetPrice")
            val grossPriceField = reader.getOrdinal("GrossPrice")
            val discountField = reader.getOrdinal("Discount")
            val unitIdFild = reader.getOrdinal("UnitId")

            var cenaNetto: BigDecimal = if (reader.isDBNull(netPriceField)) BigDecimal.ZERO else reader.getReal(netPriceField)
            var cenaBrutto: BigDecimal = if (reader.isDBNull(grossPriceField)) BigDecimal.ZERO else reader.getReal(grossPriceField)
            val discount: BigDecimal? = if (reader.isDBNull(discountField)) BigDecimal.ZERO else reader.getReal(discountField)
            val newUnitId: Int? = if (reader.isDBNull(unitIdFild)) null else reader.getInt32(unitIdFild)

            // Prices stored in another unit are recalculated to the base unit
            if (newUnitId != null) {

                val entityIdentity = EntityIdentity()
                entityIdentity.addValue("ProductUniqueId", _productUniqueId)
                entityIdentity.addValue("UnitId", newUnitId)
                var producer_Unit = _productUnitRepository!!.find(entityIdentity) as ProductUnit?


                if (producer_Unit == null)
                    producer_Unit = ProductUnit.createFakeProductUnit(_productUniqueId, newUnitId)

                // A missing conversion rate on either unit counts as 1, so the price passes
                // through unchanged.
                var durgiprzelicznik = BigDecimal.ONE
                if (producer_Unit!!.conversionRate != null)
                    durgiprzelicznik = producer_Unit.conversionRate!!

                var stary = BigDecimal.ONE

                if (_baseProductUnit != null) {
                    if (_baseProductUnit!!.conversionRate != null)
                        stary = _baseProductUnit!!.conversionRate!!
                }

                // Example: a line priced 120.00 in a unit of rate 12, with a base unit of rate 1,
                // becomes 120 × 1 / 12 = 10.00 per base unit.
                cenaNetto = cenaNetto.multiply(stary, MathContext.DECIMAL128).divide(durgiprzelicznik, MathContext.DECIMAL128)
                cenaBrutto = cenaBrutto.multiply(stary, MathContext.DECIMAL128).divide(durgiprzelicznik, MathContext.DECIMAL128)

            }

            // The discount is taken from the last line even when calculate later scales the prices
            // by the unit multiplier.
            _discount = discount
            _netPrice = cenaNetto
            _grossPrice = cenaBrutto


            result = true
        }
        reader.close()
        return result
    }

}
