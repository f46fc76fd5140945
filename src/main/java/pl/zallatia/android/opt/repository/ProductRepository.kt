/*
 * Loads products from the local SQLite database as Product objects, one per product-warehouse row
 * that passes the configured filters. The constructors and the chainable setters set the filter
 * state, and getData then builds a SQL string from that state and from cached parameters, runs it,
 * and maps each row through the ProductColumn indices. Before stepping through the rows, getData
 * loads warehouses, units, categories and category trees into SparseArrays keyed by id, so each
 * row resolves its references by lookup instead of by extra queries. Each query method catches and
 * logs exceptions, closes its statement, and returns whatever it had collected.
 */
package pl.zallatia.android.opt.repository

import ZallaTia.Common.SqlDateFormatter
import ZallaTia.SQLite3.SQLite3
import android.util.Log
import android.util.SparseArray
import java.util.Date
import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.domain.model.ProductCategory
import pl.zallatia.android.opt.domain.model.ProductCategoryTree
import pl.zallatia.android.opt.domain.model.Unit
import pl.zallatia.android.opt.domain.model.Warehouse
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

/**
 * Holds filter settings that live for the lifetime of the instance. Set them through a constructor
 * or setter before calling getData, because getData reads them only when it builds its query.
 */
class ProductRepository(){

    /**
     * Zero-based column positions in the SELECT list built by getData. They must follow the exact
     * order of that list, so adding or moving a selected column means shifting every later index.
     * LOCAL_STOCK and LOCAL_RESERVED point at the rounded, unit-converted expressions, while STOCK
     * points at the raw pw.LocalStock.
     */
    private object ProductColumn {
        const val ID = 0
        const val UNIQUE_ID = 1
        const val NAME = 2
        const val NAME2 = 3
        const val FULLNAME = 4
        const val WAREHOUSE_ID = 5
        const val CATALOG_INDEX = 6
        const val TRADE_INDEX = 7
        const val SALE_UNIT_ID = 8
        const val CATEGORY_ID = 9
        const val LOCAL_STOCK = 10
        const val LOCAL_RESERVED = 11
        const val PRODUCT_TYPE = 12
        const val STOCK = 13
        const val STOCK_MIN = 14
        const val STOCK_MAX = 15
        const val PROMO_NET_PRICE = 16
        const val PROMO_GROSS_PRICE = 17
        const val PROMO_DATE_BEGIN = 18
        const val PROMO_DATE_END = 19
        const val DEFAULT_PRICE_ID = 20
        const val UNIT_ID = 21
        const val PURCHASE_UNIT_ID = 22
        const val DISCOUNTABLE = 23
        const val PROMO_PRICE_DISCOUNTABLE = 24
        const val TAX_SALE_VALUE = 25
        const val TAX_PURCHASE_VALUE = 26
        const val PURCHASE_NET_PRICE = 27
        const val PURCHASE_GROSS_PRICE = 28
        const val CONVERSION_RATE = 29
        const val BARCODE = 30
        const val WARNING = 31
        const val SHOW_WARNING = 32
        const val CATEGORY_TREE_ID = 33
        const val LOCALISATION = 34
        const val PROMO_DISCOUNT_PERCENT = 35
        const val FULL_PATH_NAMES = 36
        const val FULL_PATH = 37
        const val LOCATION_ID = 38
        const val PRODUCER_INDEX = 39
        const val PRODUCER = 40
        const val LOYAL_MODE = 41
    }

    /**
     * Column positions shared by the dictionary loaders. Each loader's SELECT must list id and
     * name first, then parent and warehouse where it reads them.
     */
    private object DictionaryColumn {
        const val ID = 0
        const val NAME = 1
        const val PARENT_ID =2
        const val WAREHOUSE_ID = 3
    }

    /**
     * A single shared database handle. Every statement prepared here is closed through
     * closeStatement.
     */
    private val sqlite: SQLite3 = SQLite3.getInstance()
    /**
     * When set, getData restricts the result to the one ProductWarehouse row with this
     * ProductUniqueId.
     */
    private var productUniqueId: Int? = null


    /**
     * Returns this so it can be chained onto a constructor. When true, getData skips the
     * ProductType 5 include or exclude clause that DepositSale mode 3 would otherwise add.
     */
    fun setIgnoreProductTypeFilter(ignore: Boolean): ProductRepository {
        this.ignoreProductTypeFilter = ignore
        return this
    }

    private var ignoreProductTypeFilter: Boolean = false

    /**
     * Do not read products with LoyalMode = 2 (Wyłącznie za punkty lojalnościowe).
     */
    private var excludeLoyaltyPointsOnlyProducts: Boolean = false

    /**
     * Returns this for chaining. When true, getData adds a LoyalMode clause that keeps rows where
     * LoyalMode is NULL or not 2.
     */
    fun setExcludeLoyaltyPointsOnlyProducts(exclude: Boolean): ProductRepository {
        this.excludeLoyaltyPointsOnlyProducts = exclude
        return this
    }

    /**
     * Defaults to 0, which leaves the assignment join and its clause out of the query. Only a
     * positive value turns them on.
     */
    private var assignmentsForProductId:Int? = 0

    private var warehouseId: Int? = null
    private var categoryId: Int? = null
    private var productType: Int? = null
    private var available: Double? = null
    private var getNotReadOnlyWarehouses: Boolean = false
    private var onlyDeposits: Boolean = false

    /**
     * Selects one product-warehouse row by its unique id. All other filters keep their defaults.
     */
    constructor(productUniqueId: Int?):this() {
        this.productUniqueId = productUniqueId
    }

    /**
     * Sets only the product whose assignments are listed. The onlyassigned flag is not stored.
     */
    constructor(assignmentsForProductId: Int?, onlyassigned: Boolean): this() {
        this.assignmentsForProductId = assignmentsForProductId
    }

    /**
     * warehouseId and categoryId narrow the result by equality when they are non-null. productType
     * uses the signed encoding explained in getData. available sets a minimum free quantity.
     * getNotReadOnlyWarehouses removes warehouses assigned as read-only.
     */
    constructor(warehouseId: Int?,
                categoryId: Int?,
                productType: Int?,
                available: Double?,
                getNotReadOnlyWarehouses: Boolean):this(){
        this.warehouseId = warehouseId
        this.categoryId = categoryId
        this.productType = productType
        this.available = available
        this.getNotReadOnlyWarehouses = getNotReadOnlyWarehouses
    }

    /**
     * Same filters as the five-argument constructor. odep picks which side of the ProductType 5
     * split getData keeps when DepositSale mode is 3.
     */
    constructor(warehouseId: Int?,
                categoryId: Int?,
                productType: Int?,
                available: Double?,
                getNotReadOnlyWarehouses: Boolean,
                odep: Boolean): this(warehouseId,
            categoryId,
            productType,
            available,
            getNotReadOnlyWarehouses){
        this.onlyDeposits = odep;
    }


    /**
     * Builds one SELECT from the instance filters and the Bundling, DepositSale and
     * QuantityDecPlaces parameters, then turns each row into a Product. On any exception the error
     * is logged and the list is returned with the rows read so far, so callers cannot tell a
     * failure from a shorter result.
     */
    fun getData(): List<Product> {

        val selectQuery = StringBuilder()

        // Sets the number of decimals used to round the converted stock and reserved values, with
        // a default of 2. For example, LocalStock 10 with ConversionRate 3 gives ROUND(3.333…, 2)
        // = 3.33.
        val priceRound = pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager.getInteger(ParameterType.QuantityDecPlaces,2)

        // Copied into a local so the join and the later clause test the same value.
        val assignMode:Int? = assignmentsForProductId

        // Stock and reserved are divided by the product unit's ConversionRate, or by 1.0 when no
        // ProductUnit row matches, and their NULLs become 0.0. The comma join to
        // dbo_ResourceAssignment is tied to the warehouse only by the filter built below. The
        // assignment join is added only for a positive assignMode, which matters because the later
        // pa clause needs that alias.
        selectQuery.append("SELECT p.ProductId, pw.ProductUniqueId, p.Name, p.Name2, p.FullName, pw.WarehouseId," +
                " p.CatalogIndex, p.TradeIndex, pw.SaleUnitId, p.CategoryId," +
                "ROUND(COALESCE(pw.LocalStock,0.0)/COALESCE(pu.ConversionRate,1.0),$priceRound),")

                .append("ROUND(COALESCE(pw.LocalReserved,0.0)/COALESCE(pu.ConversionRate,1.0),$priceRound),")
                .append("p.ProductType, pw.LocalStock as Stock, pw.StockMinimum, pw.StockMaximum," +
                        " p.PromoNetPrice, p.PromoGrossPrice, p.PromoDateBeg, p.PromoDateEnd,"  +
                        "pw.DefaultPriceId, pw.UnitId, pw.PurchaseUnitId, p.Discountable, " +
                        "p.PromoPriceDiscountable, p.TaxSaleValue, p.TaxPurchaseValue, " +
                        "pw.PurchaseNetPrice, pw.PurchaseGrossPrice, COALESCE(pu.ConversionRate,1.0), p.BarCode, p.Warning, " +
                        "p.ShowWarning, p.CategoryTreeId, " +
                        "p.Localisation, p.PromoDiscountPercent, l.FullPathNames, l.FullPath, l.LocationId, p.IndexProducer," +
                        " p.Producer, p.LoyalMode" +
                        " FROM dbo_ProductWarehouse pw INNER JOIN dbo_Product p ON (pw.ProductId = p.ProductId) " +
                (if(assignMode !=null  &&  assignMode >0)  "LEFT OUTER JOIN dbo_ProductAssignment pa on pa.ProductAssignedId =p.ProductId " else "") +
                "LEFT JOIN dbo_Locationunit lu ON p.ProductId = lu.ProductId " +
                "LEFT JOIN dbo_Location l ON lu.LocationId = l.LocationId " +
                "LEFT OUTER JOIN dbo_ProductUnit pu ON (pu.ProductUniqueId = pw.ProductUniqueId and pu.UnitId = pw.UnitId), " +
                "dbo_ResourceAssignment ra WHERE ");

        // The filter is kept separate because it is appended twice: once as the main condition and
        // once inside the branch for products without a location.
        val filter = StringBuilder();

        // Keeps only warehouses that have a warehouse resource assignment and products whose
        // WarehouseLock is 0. Every later fragment starts with AND, so this base condition must
        // come first.
        filter.append("ra.AppCardId = ").append(AppCardIdentifier.Warehouse.value)
            .append(" AND ra.SourceId = pw.WarehouseId AND p.WarehouseLock = 0 ")

        // The id list comes from getReadOnlyWarehousesId. When it is null, meaning no read-only
        // warehouses or a failed query, no NOT IN clause is added.
        if (getNotReadOnlyWarehouses)
        {
            val readOnlyWarehouses = getReadOnlyWarehousesId()

            if(readOnlyWarehouses != null)
                filter.append("AND pw.WarehouseId NOT IN (").append(readOnlyWarehouses).append(") ")

        }

        if (warehouseId != null)
            filter.append("AND pw.WarehouseId = ").append(warehouseId).append(" ")

        if (categoryId != null)
            filter.append("AND p.CategoryId = ").append(categoryId).append(" ")

        // Uses a signed encoding. A value of zero or more means equals, and a negative value n
        // means "not equal to -n-1". For example, 3 gives "= 3", -6 gives "!= 5", and -1 gives "!=
        // 0".
        productType?.let {
        if (it >= 0)
            filter.append("AND p.ProductType = ").append(productType).append(" ")
            else
            filter.append("AND p.ProductType != ").append(-it-1).append(" ")
        }

        // Compares free quantity in raw units, without dividing by the conversion rate. For
        // example, with available = 0.0, a row with LocalStock 3 and LocalReserved 1 passes
        // because 2 > 0.
        available?.let{
            filter.append("AND (coalesce(pw.LocalStock, 0.0) - coalesce(pw.LocalReserved, 0.0)) > ").append(it).append(" ")
        }

        // The let call skips this clause when no unique id was given.
        productUniqueId?.let {
            filter.append("AND pw.ProductUniqueId = ").append(it).append(" ")
        }

        if (excludeLoyaltyPointsOnlyProducts) {
            filter.append("AND (p.LoyalMode IS NULL OR p.LoyalMode <> 2) ")
        }
        // Builds the IN list for pa.Type. Bundling mode 2 adds 'T' and DepositSale mode 2 adds
        // 'K'. With neither in mode 2, the list holds a single empty string literal.
        var typeList:String =" "

        // Both parameters default to 1, which takes the last branch below.
        val bundlingP = pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager.getInteger(ParameterType.Bundling,1)
        val depositP = pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager.getInteger(ParameterType.DepositSale,1)

        val isBundlingT =(bundlingP==2)
        val isDepositK = (depositP ==2)

        if(isBundlingT ==true && isDepositK ==false)
            typeList="('T')"
        else if(isDepositK ==true && isBundlingT ==false)
            typeList="('K')"
        else if(isBundlingT ==true && isDepositK ==true)
            typeList=" ('T', 'K') "
        else
            typeList=" ('') "

        val isBundling3 =(bundlingP==3)
        val isDeposit3 = (depositP ==3)

        // A product can join several location rows. This keeps only the row whose LocationId is
        // the smallest one in dbo_Locationunit for that product, or a row with no location, where
        // the filter is checked again. As a result, each product-warehouse pair appears once with
        // its lowest location.
        selectQuery.append(filter)
                .append("AND (l.LocationId = (SELECT MIN(lu_inner.LocationId) FROM dbo_Locationunit lu_inner WHERE lu_inner.ProductId = p.ProductId) " +
                        "OR (IFNULL(l.LocationId, 0) = 0 AND ").append(filter).append(")) ")

        // With a positive assignMode, keeps only products assigned to that product id with a Type
        // in typeList. In DepositSale mode 3, unless the filter is ignored, onlyDeposits false
        // removes ProductType 5 and true keeps only ProductType 5.
        selectQuery.append(
            ((if (assignMode != null && assignMode >0)
                (" and pa.ProductId = " + assignMode + " AND pa.Type in" + typeList + " ") else ("")))
        )

        .append(((if (ignoreProductTypeFilter == false && onlyDeposits ==false && isDeposit3) ("AND p.ProductType != 5 ") else (""))))
        .append((if (ignoreProductTypeFilter == false && onlyDeposits ==true && isDeposit3) ("AND p.ProductType == 5 ") else ("")))

        // Starts at 0 so closeStatement in finally skips the close if prepareStatement threw.
        var statement: Long = 0
        var sQuery: String = selectQuery.toString()

        val result = ArrayList<Product>()

        try {
            statement = sqlite.prepareStatement(sQuery)

            // Each dictionary is loaded in full once per getData call, before the row loop. Every
            // loader handles its own errors and may return a partial or empty map.
            val productCategories = getProductCategories()
            val productCategoriesTree = getProductCategoriesTree()
            val warehouses = getWarehouses()
            val units = getUnits()

            while (sqlite.nextStep(statement)) {

                val warehouseId_inner = sqlite.getIntValue(statement,ProductColumn.WAREHOUSE_ID);
                // SparseArray.get with a default returns Warehouse.Empty when the id is missing
                // from the map. The unit and category lookups below work the same way, so Product
                // never receives a null reference.
                val warehouse   = warehouses.get(warehouseId_inner, Warehouse.Empty)

                val saleUnitId = sqlite.getIntValue(statement, ProductColumn.SALE_UNIT_ID)
                val saleUnit = units.get(saleUnitId, Unit.Empty)

                val purchaseUnitId = sqlite.getIntValue(statement, ProductColumn.PURCHASE_UNIT_ID)
                val purchaseUnit = units.get(purchaseUnitId, Unit.Empty)

                val unitId = sqlite.getIntValue(statement, ProductColumn.UNIT_ID)
                val unit = units.get(unitId, Unit.Empty)

                val categoryId_inner = sqlite.getIntValue(statement, ProductColumn.CATEGORY_ID)

                val selectedProductCategory = productCategories.get(categoryId_inner, ProductCategory.Empty)


                // A NULL ProductType is replaced by a fixed constant so that pType stays a
                // non-null Int for Product.Build.
                val pTypeInner  : Int
                val pType : Int
                if (!sqlite.isNull(statement,ProductColumn.PRODUCT_TYPE)) {
                    pTypeInner = sqlite.getIntValue(statement,ProductColumn.PRODUCT_TYPE)
                    pType =pTypeInner
                }
                else
                {
                    pTypeInner = -2147483488
                    pType = pTypeInner

                }

                // A NULL promo price becomes Double.MAX_VALUE. This keeps it distinct from a real
                // promo price of 0.0.
                var promoNetPrice: Double
                val promoNetPriceIsNull= sqlite.isNull(statement, ProductColumn.PROMO_NET_PRICE)

                if (!promoNetPriceIsNull) {
                    promoNetPrice = sqlite.getDoubleValue(statement, ProductColumn.PROMO_NET_PRICE)
                }
                else{
                    promoNetPrice = Double.MAX_VALUE
                }

                var promoGrossPrice: Double = Double.MAX_VALUE
                if (!sqlite.isNull(statement, ProductColumn.PROMO_GROSS_PRICE))
                    promoGrossPrice = sqlite.getDoubleValue(statement, ProductColumn.PROMO_GROSS_PRICE)

                // Promo dates stay null when the column is NULL. Otherwise the stored string is
                // parsed with SqlDateFormatter.
                var promoDateBegin: Date? = null
                if (!sqlite.isNull(statement, ProductColumn.PROMO_DATE_BEGIN)) {
                    val dateStr = sqlite.getStringValue(statement, ProductColumn.PROMO_DATE_BEGIN)
                    promoDateBegin = SqlDateFormatter.parse(dateStr)
                }

                var promoDateEnd: Date? = null
                if (!sqlite.isNull(statement, ProductColumn.PROMO_DATE_END)) {
                    val dateStr = sqlite.getStringValue(statement, ProductColumn.PROMO_DATE_END)
                    promoDateEnd = SqlDateFormatter.parse(dateStr)
                }

                // defaultPriceId
                var defaultPriceId: Int = -1
                // The value is -1 when no default price is stored.
                if (!sqlite.isNull(statement, ProductColumn.DEFAULT_PRICE_ID))
                    defaultPriceId = sqlite.getIntValue(statement, ProductColumn.DEFAULT_PRICE_ID)

                // taxSaleValue
                var taxSaleValue: Double = 0.0
                // NULL tax and purchase price columns default to 0.0, unlike the promo prices,
                // which default to Double.MAX_VALUE.
                if (!sqlite.isNull(statement, ProductColumn.TAX_SALE_VALUE))
                    taxSaleValue = sqlite.getDoubleValue(statement, ProductColumn.TAX_SALE_VALUE)

                // taxPurchaseValue
                var taxPurchaseValue: Double = 0.0
                if (!sqlite.isNull(statement, ProductColumn.TAX_PURCHASE_VALUE))
                    taxPurchaseValue = sqlite.getDoubleValue(statement, ProductColumn.TAX_PURCHASE_VALUE)

                // purchaseNetPrice
                var purchaseNetPrice: Double = 0.0
                if (!sqlite.isNull(statement, ProductColumn.PURCHASE_NET_PRICE))
                    purchaseNetPrice = sqlite.getDoubleValue(statement, ProductColumn.PURCHASE_NET_PRICE)

                // purchaseGrossPrice
                var purchaseGrossPrice: Double = 0.0
                if (!sqlite.isNull(statement, ProductColumn.PURCHASE_GROSS_PRICE))
                    purchaseGrossPrice = sqlite.getDoubleValue(statement, ProductColumn.PURCHASE_GROSS_PRICE)

                var promoDiscountPercent: Double = 0.0
                if (!sqlite.isNull(statement, ProductColumn.PROMO_DISCOUNT_PERCENT))
                    promoDiscountPercent = sqlite.getDoubleValue(statement, ProductColumn.PROMO_DISCOUNT_PERCENT)

                // Read without a null check. The lookup falls back to ProductCategoryTree.Empty
                // when the id is not in the tree map.
                val productCategoryTreeId= sqlite.getIntValue(statement,ProductColumn.CATEGORY_TREE_ID);
                val productCategoryTree  = productCategoriesTree.get(productCategoryTreeId, ProductCategoryTree.Empty)

                // Stays null when the column is NULL, so Product can tell "unset" apart from mode
                // 0.
                var loyalMode: Int? = null
                if (!sqlite.isNull(statement, ProductColumn.LOYAL_MODE)) {
                    loyalMode = sqlite.getIntValue(statement, ProductColumn.LOYAL_MODE)
                }

                // The argument order must match Product.Build's parameters. The Discountable,
                // PromoPriceDiscountable and ShowWarning integers become true only when they are
                // greater than 0. CONVERSION_RATE is already 1.0 when no product unit matched.
                result.add(
                    Product.Build(
                        sqlite.getIntValue(statement, ProductColumn.ID),
                        sqlite.getIntValue(statement, ProductColumn.UNIQUE_ID),
                        sqlite.getStringValue(statement, ProductColumn.NAME),
                        sqlite.getStringValue(statement, ProductColumn.NAME2),
                        sqlite.getStringValue(statement, ProductColumn.FULLNAME),
                        sqlite.getStringValue(statement, ProductColumn.CATALOG_INDEX),
                        sqlite.getStringValue(statement, ProductColumn.TRADE_INDEX),
                        warehouse,
                        saleUnit,
                        purchaseUnit,
                        unit,
                        selectedProductCategory,
                        sqlite.getDoubleValue(statement, ProductColumn.LOCAL_STOCK),
                        sqlite.getDoubleValue(statement, ProductColumn.LOCAL_RESERVED),
                        sqlite.getDoubleValue(statement, ProductColumn.STOCK),
                        sqlite.getDoubleValue(statement, ProductColumn.STOCK_MIN),
                        sqlite.getDoubleValue(statement, ProductColumn.STOCK_MAX),
                        pType,
                        promoNetPrice,
                        promoGrossPrice,
                        promoDateBegin,
                        promoDateEnd,
                        defaultPriceId,
                        sqlite.getIntValue(statement, ProductColumn.DISCOUNTABLE) > 0,
                        sqlite.getIntValue(statement, ProductColumn.PROMO_PRICE_DISCOUNTABLE) > 0,
                        taxSaleValue,
                        taxPurchaseValue,
                        purchaseNetPrice,
                        purchaseGrossPrice,
                        sqlite.getDoubleValue(statement, ProductColumn.CONVERSION_RATE),
                        sqlite.getStringValue(statement, ProductColumn.BARCODE),
                        sqlite.getStringValue(statement, ProductColumn.WARNING),
                        sqlite.getIntValue(statement, ProductColumn.SHOW_WARNING) > 0,
                        productCategoryTree,
                        sqlite.getStringValue(statement, ProductColumn.LOCALISATION),
                        promoDiscountPercent,
                        sqlite.getIntValue(statement, ProductColumn.LOCATION_ID),
                        sqlite.getStringValue(statement, ProductColumn.FULL_PATH_NAMES),
                        sqlite.getStringValue(statement, ProductColumn.FULL_PATH),
                        sqlite.getStringValue(statement, ProductColumn.PRODUCER_INDEX),
                        sqlite.getStringValue(statement, ProductColumn.PRODUCER),
                        loyalMode
                    )
                )
            }

        }  catch (ex: Exception) {
            // The exception is logged and swallowed. Products added before the failure remain in
            // the result.
            logException(ex)

        } finally {
            // Runs on both success and failure, so the prepared statement is released either way.
            closeStatement(statement)
        }

        return result
    }

    /**
     * Logs under the tag "rep" at error level. When the exception or its message is null, the
     * fixed text "empty Exception" is logged instead.
     */
    private fun logException(ex: Exception?) {
        val message: String?

        if (ex != null && ex.message != null)
            message = ex.message
        else message = "empty Exception"

        Log.e("rep", message ?: "")
    }


    /**
     * A handle of 0 or less means nothing was prepared, so there is nothing to close.
     */
    private fun closeStatement(statement: Long) {
        if (statement > 0)
            sqlite.closeStatement(statement)
    }

    /**
     * Returns the ids of warehouses assigned with ReadOnly=1 as a comma-separated string, such as
     * "3,7", ready to drop into a SQL IN list. Returns null when none are found or the query fails
     * before the first row.
     */
    private fun getReadOnlyWarehousesId(): String? {
        var statement: Long = 0
        var sQuery: String = ""
        val sb = StringBuilder()

        sQuery = "SELECT W.WarehouseId FROM dbo_Warehouse W " +
                "JOIN dbo_ResourceAssignment RA ON RA.AppCardId=" + AppCardIdentifier.Warehouse.value + " AND RA.SourceId=W.WarehouseId AND RA.ReadOnly=1"

        try {
            statement = sqlite.prepareStatement(sQuery)

            while (sqlite.nextStep(statement)) {
                val id = sqlite.getIntValue(statement, 0)

                // The comma goes before every id except the first, so the list has no leading or
                // trailing separator.
                if (sb.isEmpty())
                    sb.append(id)
                else
                    sb.append(",").append(id)
            }

        } catch (ex: Exception) {
            logException(ex)

        } finally {
            closeStatement(statement)
        }

        return if (sb.isEmpty()) null else sb.toString()
    }


    /**
     * Returns a map of categories keyed by categoryId. A duplicate id keeps the last row read.
     * When nothing is loaded, the caller falls back to ProductCategory.Empty for every row.
     */
    private fun getProductCategories(): SparseArray<ProductCategory> {

        var statement: Long = 0
        var sQuery: String = ""
        val warehouseTable = "dbo_ProductCategory"

        sQuery = "SELECT categoryId, name FROM $warehouseTable"

        val result = SparseArray<ProductCategory>()

        try {
            statement = sqlite.prepareStatement(sQuery)

            while (sqlite.nextStep(statement)) {

                var parentId: Int = -1
                if (!sqlite.isNull(statement, DictionaryColumn.PARENT_ID))
                    parentId = sqlite.getIntValue(statement, DictionaryColumn.PARENT_ID)

                val categoryId = sqlite.getIntValue(statement, DictionaryColumn.ID)

                val productCategory = ProductCategory.Build(
                    categoryId,
                    sqlite.getStringValue(statement, DictionaryColumn.NAME),
                    parentId
                )

                result.put(categoryId, productCategory)
            }

        } catch (ex: Exception) {
            logException(ex)

        } finally {
            closeStatement(statement)
        }

        return result
    }



    /**
     * Loads tree categories keyed by categoryId. Each one carries its warehouseId and a parentId,
     * which is -1 when the column is NULL.
     */
    private fun getProductCategoriesTree(): SparseArray<ProductCategoryTree> {

        var statement: Long = 0
        var sQuery: String = ""
        val warehouseTable = "dbo_ProductCategoryTree"

        sQuery = "SELECT categoryId, name, parentCategoryId, warehouseId FROM $warehouseTable"

        val result = SparseArray<ProductCategoryTree>()

        try {
            statement = sqlite.prepareStatement(sQuery)

            while (sqlite.nextStep(statement)) {

                var parentId: Int = -1
                if (!sqlite.isNull(statement, DictionaryColumn.PARENT_ID))
                    parentId = sqlite.getIntValue(statement, DictionaryColumn.PARENT_ID)

                // Position 3 matches warehouseId, the fourth column of this SELECT.
                val whtId = sqlite.getIntValue(statement, DictionaryColumn.WAREHOUSE_ID)
                val categoryId = sqlite.getIntValue(statement, DictionaryColumn.ID)

                val productCategory = ProductCategoryTree.Build(
                    categoryId,
                    whtId,
                    sqlite.getStringValue(statement, DictionaryColumn.NAME),
                    parentId
                )

                result.put(categoryId, productCategory)
            }

        } catch (ex: Exception) {
            logException(ex)

        } finally {
            closeStatement(statement)
        }

        return result
    }


    /**
     * Maps warehouseId to a Warehouse built from its id and name. getData uses it to resolve each
     * row's warehouse.
     */
    private fun getWarehouses(): SparseArray<Warehouse> {

        var statement: Long = 0
        var sQuery: String = ""
        val warehouseTable = "dbo_Warehouse"

        sQuery = "SELECT warehouseId, name FROM $warehouseTable"

        val result = SparseArray<Warehouse>()

        try {
            statement = sqlite.prepareStatement(sQuery)

            while (sqlite.nextStep(statement)) {

                val warehouseId = sqlite.getIntValue(statement, DictionaryColumn.ID)

                val warehouse = Warehouse.Build(
                    warehouseId,
                    sqlite.getStringValue(statement, DictionaryColumn.NAME)
                )

                result.put(warehouseId, warehouse)
            }

        } catch (ex: Exception) {
            logException(ex)

        } finally {
            closeStatement(statement)

        }

        return result
    }


    /**
     * Maps unitId to a Unit built from its id and name. getData looks up the sale, purchase and
     * base units of each row in this one map.
     */
    protected fun getUnits(): SparseArray<Unit> {

        var statement: Long = 0
        var sQuery: String = ""
        val warehouseTable = "dbo_Unit"

        sQuery = "SELECT unitId, name FROM $warehouseTable"

        val result = SparseArray<Unit>()

        try {
            statement = sqlite.prepareStatement(sQuery)

            while (sqlite.nextStep(statement)) {
                val id = sqlite.getIntValue(statement, DictionaryColumn.ID)

                val unit = Unit.Build(id, sqlite.getStringValue(statement, DictionaryColumn.NAME))

                result.put(id, unit)
            }

        } catch (ex: Exception) {
            logException(ex)

        } finally {
            closeStatement(statement)
        }

        return result
    }
}
