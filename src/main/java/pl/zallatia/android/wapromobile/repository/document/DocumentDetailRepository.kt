/*
 * Loads, writes and deletes document line rows in dbo_DocumentDetail, and keeps product warehouse
 * stock and reservation totals in step with those rows. Reading starts in
 * prepareCollectionDataReader, which picks a trade or a warehouse select by document type.
 * createEntity then turns each row into a DocumentDetail through DocumentDetailFactory, and
 * attribute values are attached to it. Writing goes through modify, which opens a transaction,
 * takes an id from the user pool for lines not yet saved, adjusts reservation, stock and attribute
 * values, and then dispatches on entity state to insert, update or delete. Those helpers reset the
 * state to Unchanged, so the adjustments have to run before them.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import java.math.BigDecimal
import java.math.MathContext
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentDetailFactory
import pl.zallatia.android.wapromobile.entity.document.DocumentDetailParameter
import pl.zallatia.android.wapromobile.entity.document.DocumentMath
import pl.zallatia.android.wapromobile.entity.document.DocumentTradeDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

/**
 * The identity is only handed to the base repository; find returns null for any identity, so
 * callers work through loadDocumentDetailCollection and modify.
 */
class DocumentDetailRepository(identity : RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    companion object {
        private const val InsertQuery = "insert into dbo_DocumentDetail ( " +
                "DocumentDetailId, " +
                "TradeDocumentId, " +
                "WarehouseDocumentId, " +
                "DocumentPos, " +
                "ProductUniqueId, " +
                "WarehouseId, " +
                "ProductType, " +
                "StockChange, " +
                "TaxCode, " +
                "TaxValue, " +
                "NetPrice, " +
                "GrossPrice, " +
                "Discount, " +
                "DiscountTotal, " +
                "NetPriceDiscount, " +
                "GrossPriceDiscount, " +
                "Quantity, " +
                "Reserved, " +
                "UnitId, " +
                "ConversionRate, " +
                "WorthNet, " +
                "WorthGross, " +
                "Remarks, " +
                "PriceType, " +
                "CurrencyPriceNet, " +
                "CurrencyPriceGross, " +
                "CurrencyWorthNet, " +
                "CurrencyWorthGross, " +
                "OrderDocumentId, " +
                "BaseQuantity, " +
                "Realised, " +
                "SerialNum, " +
                "ExpDate, " +
                "PriceTag, " +
                "DetailType, " +
                "PackagingIn, " +
                "PackagingOut ) " +
                "values ( " +
                "@DocumentDetailId, " +
                "@TradeDocumentId, " +
                "@WarehouseDocumentId, " +
                "@DocumentPos, " +
                "@ProductUniqueId, " +
                "@WarehouseId, " +
                "@ProductType, " +
                "@StockChange, " +
                "@TaxCode, " +
                "@TaxValue, " +
                "@NetPrice, " +
                "@GrossPrice, " +
                "@Discount, " +
                "@DiscountTotal, " +
                "@NetPriceDiscount, " +
                "@GrossPriceDiscount, " +
                "@Quantity, " +
                "@Reserved, " +
                "@UnitId, " +
                "@ConversionRate, " +
                "@WorthNet, " +
                "@WorthGross, " +
                "@Remarks, " +
                "@PriceType, " +
                "@CurrencyPriceNet, " +
                "@CurrencyPriceGross, " +
                "@CurrencyWorthNet, " +
                "@CurrencyWorthGross, " +
                "@OrderDocumentId, " +
                "@BaseQuantity, " +
                "@Realised, " +
                "@SerialNum, " +
                "@ExpDate, " +
                "@PriceTag, " +
                "@DetailType, " +
                "@PackagingIn, " +
                "@PackagingOut )"
        /**
         * Used for trade documents: lines are joined through TradeDocumentId. Compared with the
         * warehouse select, it also returns the currency price and worth columns and Realised.
         * Inner joins and the comma joins filtered in the where clause drop any line whose product
         * has no ProductWarehouse row, no Warehouse row or no sale Unit. A stored line price wins
         * over the default product price. For example, a null dd.NetPrice with a default price of
         * 5 gives 5, and both null gives 0.0. Available is stock minus reserved, clamped at zero:
         * stock 10 with 12 reserved gives 0, and stock 10 with 3 reserved gives 7.
         */
        private const val SelectTradeCollectionQuery = "select dd.DocumentDetailId, " +
                "dd.TradeDocumentId, " +
                "dd.WarehouseDocumentId, " +
                "dd.DocumentPos, " +
                "dd.ProductUniqueId, " +
                "dd.WarehouseId, " +
                "dd.ProductType, " +
                "dd.StockChange, " +
                "dd.TaxCode, " +
                "dd.TaxValue, " +
                "dd.Discount, " +
                "dd.DiscountTotal, " +
                "dd.NetPriceDiscount, " +
                "dd.GrossPriceDiscount, " +
                "dd.BaseQuantity, " +
                "dd.Quantity, " +
                "dd.Reserved, " +
                "dd.UnitId, " +
                "dd.ConversionRate, " +
                "dd.WorthNet, " +
                "dd.WorthGross, " +
                "dd.Remarks, " +
                "dd.PriceType, " +
                "dd.CurrencyPriceNet, " +
                "dd.CurrencyPriceGross, " +
                "dd.CurrencyWorthNet, " +
                "dd.CurrencyWorthGross, " +
                "dd.Realised, " +
                "dd.OrderDocumentId, " +
                "dd.PriceTag as PriceTag, " +
                "coalesce( dd.NetPrice, coalesce( pc.NetPrice, 0.0 ) ) as NetPrice, " +
                "coalesce( dd.GrossPrice, coalesce( pc.GrossPrice, 0.0 ) ) as GrossPrice, " +
                "coalesce(pw.LocalStock, 0.0) as LocalStock, " +
                "case when coalesce(pw.LocalStock,0.0) - coalesce(pw.LocalReserved,0.0) < 0.0 then 0.0 else coalesce(pw.LocalStock,0.0) - coalesce(pw.LocalReserved,0.0) end as Available, " +
                "u.Name as UnitName, " +
                "pw.WarehouseId, " +
                "p.ProductType as ProductTypeIcon " +
                "from dbo_DocumentDetail dd " +
                "inner join dbo_Document d on ( d.DocumentId = dd.TradeDocumentId ) " +
                "inner join dbo_ProductWarehouse pw on ( pw.ProductUniqueId = dd.ProductUniqueId ) " +
                "left outer join dbo_Product p on ( pw.ProductId = p.ProductId ) " +
                "left outer join dbo_ProductPrice pc on ( pc.PriceId = pw.DefaultPriceId and pc.ProductUniqueId = pw.ProductUniqueId ), " +
                "dbo_Warehouse w, " +
                "dbo_Unit u " +
                "where w.WarehouseId = pw.WarehouseId and u.UnitId = pw.SaleUnitId and d.DocumentId = @DocumentId"
        /**
         * Used for warehouse documents: lines are joined through WarehouseDocumentId instead.
         * Instead of the currency columns and Realised, it adds serial number, expiry date, detail
         * type and packaging in/out. Price fallback, the Available clamp and the join filtering
         * work the same as in the trade select.
         */
        private const val SelectWarehouseCollectionQuery = "select dd.DocumentDetailId, " +
                "dd.TradeDocumentId, " +
                "dd.WarehouseDocumentId, " +
                "dd.DocumentPos, " +
                "dd.ProductUniqueId, " +
                "dd.WarehouseId, " +
                "dd.ProductType, " +
                "dd.StockChange, " +
                "dd.TaxCode, " +
                "dd.TaxValue, " +
                "dd.Discount, " +
                "dd.DiscountTotal, " +
                "dd.NetPriceDiscount, " +
                "dd.GrossPriceDiscount, " +
                 "dd.BaseQuantity, " +
                "dd.Quantity, " +
                "dd.Reserved, " +
                "dd.UnitId, " +
                "dd.ConversionRate, " +
                "dd.WorthNet, " +
                "dd.WorthGross, " +
                "dd.Remarks, " +
                "dd.PriceType, " +
                "dd.OrderDocumentId, " +
                "coalesce( dd.NetPrice, coalesce( pc.NetPrice, 0.0 ) ) as NetPrice, " +
                "coalesce( dd.GrossPrice, coalesce( pc.GrossPrice, 0.0 ) ) as GrossPrice, " +
                "coalesce(pw.LocalStock, 0.0) as LocalStock, " +
                "case when coalesce(pw.LocalStock,0.0) - coalesce(pw.LocalReserved,0.0) < 0.0 then 0.0 else coalesce(pw.LocalStock,0.0) - coalesce(pw.LocalReserved,0.0) end as Available, " +
                "u.Name as UnitName, " +
                "pw.WarehouseId, " +
                "p.ProductType as ProductTypeIcon, " +
                "dd.SerialNum, " +
                "dd.ExpDate, " +
                "dd.PriceTag, " +
                "dd.DetailType, " +
                "dd.PackagingIn, " +
                "dd.PackagingOut " +
                "from dbo_DocumentDetail dd " +
                "inner join dbo_Document d on ( d.DocumentId = dd.WarehouseDocumentId ) " +
                "inner join dbo_ProductWarehouse pw on ( pw.ProductUniqueId = dd.ProductUniqueId ) " +
                "left outer join dbo_Product p on ( pw.ProductId = p.ProductId ) " +
                "left outer join dbo_ProductPrice pc on ( pc.PriceId = pw.DefaultPriceId and pc.ProductUniqueId = pw.ProductUniqueId ), " +
                "dbo_Warehouse w, " +
                "dbo_Unit u " +
                "where w.WarehouseId = pw.WarehouseId and u.UnitId = pw.SaleUnitId and d.DocumentId = @DocumentId"
        /**
         * Removes the row outright; deleteEntity uses it for every detail that is not a
         * DocumentTradeDetail.
         */
        private const val DeleteQuery = "delete from dbo_DocumentDetail " +
                "where DocumentDetailId = @DocumentDetailId"
        /**
         * Keeps the row but clears its link to the trade document; any WarehouseDocumentId on the
         * row is left as it was.
         */
        private const val DisconnectQuery = "update dbo_DocumentDetail set TradeDocumentId = null " +
                "where DocumentDetailId = @DocumentDetailId"
        /**
         * The placeholder is not a bound parameter: deleteLineCollection replaces it with literal
         * text. For example, "3,7,9" yields "where DocumentId in (3,7,9)".
         */
        private const val DeleteCollectionQuery = "delete from dbo_DocumentDetail " +
                "where DocumentId in (@DocumentIdCollection)"
        private const val UpdateQueryWithoutDocumentPos = "update dbo_DocumentDetail set " +
                "TradeDocumentId = @TradeDocumentId, " +
                "WarehouseDocumentId = @WarehouseDocumentId, " +
                "ProductUniqueId = @ProductUniqueId, " +
                "WarehouseId = @WarehouseId, " +
                "ProductType = @ProductType, " +
                "StockChange = @StockChange, " +
                "TaxCode = @TaxCode, " +
                "TaxValue = @TaxValue, " +
                "NetPrice = @NetPrice, " +
                "GrossPrice = @GrossPrice, " +
                "Discount = @Discount, " +
                "DiscountTotal = @DiscountTotal, " +
                "NetPriceDiscount = @NetPriceDiscount, " +
                "GrossPriceDiscount = @GrossPriceDiscount, " +
                "Quantity = @Quantity, " +
                "Reserved = @Reserved, " +
                "UnitId = @UnitId, " +
                "ConversionRate = @ConversionRate, " +
                "WorthNet = @WorthNet, " +
                "WorthGross = @WorthGross, " +
                "Remarks = @Remarks, " +
                "PriceType = @PriceType, " +
                "CurrencyPriceNet = @CurrencyPriceNet, " +
                "CurrencyPriceGross=@CurrencyPriceGross, " +
                "CurrencyWorthNet = @CurrencyWorthNet, " +
                "CurrencyWorthGross = @CurrencyWorthGross, " +
                "OrderDocumentId = @OrderDocumentId, " +
                "BaseQuantity = @BaseQuantity, " +
                "Realised = @Realised, " +
                "SerialNum = @SerialNum, " +
                "ExpDate = @ExpDate, " +
                "PriceTag = @PriceTag, " +
                "DetailType = @DetailType, " +
                "PackagingIn = @PackagingIn, " +
                "PackagingOut = @PackagingOut " +
                "where DocumentDetailId = @DocumentDetailId"
        /**
         * Same update as the variant without DocumentPos, except that it also rewrites
         * DocumentPos. It is chosen when updateDocumentPos is true.
         */
        private const val UpdateQueryWithDocumentPos = "update dbo_DocumentDetail set " +
                "TradeDocumentId = @TradeDocumentId, " +
                "WarehouseDocumentId = @WarehouseDocumentId, " +
                "DocumentPos = @DocumentPos, " +
                "ProductUniqueId = @ProductUniqueId, " +
                "WarehouseId = @WarehouseId, " +
                "ProductType = @ProductType, " +
                "StockChange = @StockChange, " +
                "TaxCode = @TaxCode, " +
                "TaxValue = @TaxValue, " +
                "NetPrice = @NetPrice, " +
                "GrossPrice = @GrossPrice, " +
                "Discount = @Discount, " +
                "DiscountTotal = @DiscountTotal, " +
                "NetPriceDiscount = @NetPriceDiscount, " +
                "GrossPriceDiscount = @GrossPriceDiscount, " +
                "Quantity = @Quantity, " +
                "Reserved = @Reserved, " +
                "UnitId = @UnitId, " +
                "ConversionRate = @ConversionRate, " +
                "WorthNet = @WorthNet, " +
                "WorthGross = @WorthGross, " +
                "Remarks = @Remarks, " +
                "PriceType = @PriceType, " +
                "CurrencyPriceNet = @CurrencyPriceNet, " +
                "CurrencyPriceGross=@CurrencyPriceGross, " +
                "CurrencyWorthNet = @CurrencyWorthNet, " +
                "CurrencyWorthGross = @CurrencyWorthGross, " +
                "OrderDocumentId = @OrderDocumentId, " +
                "BaseQuantity = @BaseQuantity, " +
                "Realised = @Realised, " +
                "SerialNum = @SerialNum, " +
                "ExpDate = @ExpDate, " +
                "PriceTag = @PriceTag, " +
                "DetailType = @DetailType, " +
                "PackagingIn = @PackagingIn, " +
                "PackagingOut = @PackagingOut " +
                "where DocumentDetailId = @DocumentDetailId"
    }

    /**
     * Fixed in the constructor and used for every read and write here, including the nested
     * transactions opened by modify and the insert, update and delete helpers.
     */
    private val _connector: IDbConnector
    /**
     * Number of decimal places applied to Quantity, Reserved, BaseQuantity and Realised when they
     * are turned into text for the database.
     */
    private var _decimalPlaces = 2

    init {
        // Takes the manager for the configured database from the application-wide DataBaseManager;
        // the !! makes construction throw if no manager exists for that name.
        _connector = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.getDatabaseName())!!.dbConnector
        try {
            // A null parameter value or any exception while reading it leaves the precision at 2
            // places.
            _decimalPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces)?.toInt() ?: 2
        }
        catch (_ : Exception) {
            _decimalPlaces = 2
        }
    }

    /**
     * Binds the document id, chooses the select by document type and returns an open reader; the
     * caller must close it.
     */
    private fun prepareCollectionDataReader(documentId: Int?, documentType: Int?): IDataReader {
        val query = DbExecuteSingleQuery()
        val params = ArrayList<DbParameter>().apply {
            this.add(createParameter("@DocumentId", DbType.Integer, documentId))
        }
        // A null document type is looked up as type 0. Types not named in either branch give a
        // null template.
        val querySql: String? = when (DocumentType.getType(documentType ?: 0)) {
            // Invoices, receipts, customer and supplier orders and offers read their lines through
            // TradeDocumentId.
            DocumentType.Faktura,
            DocumentType.Paragon,
            DocumentType.ZamowienieOdb,
            DocumentType.ZamowienieDost,
            DocumentType.Offer -> SelectTradeCollectionQuery
            // Warehouse movement types, including REM, read their lines through
            // WarehouseDocumentId.
            DocumentType.Wz,
            DocumentType.RW,
            DocumentType.PW,
            DocumentType.PZ,
            DocumentType.Su,
            DocumentType.Mw,
            DocumentType.RO,
            DocumentType.REM -> SelectWarehouseCollectionQuery
            else -> null
        }
        query.setQueryTemplate(querySql)
        query.parameterList = params
        return _connector.executeReader(query)
    }

    /**
     * Returns the lines of the given document in reader order, each fully initialised. An empty
     * result set yields an empty list, and rows the factory cannot map are skipped.
     */
    @Throws(Exception::class)
    fun loadDocumentDetailCollection(document: Document): List<DocumentDetail> {
        val result = mutableListOf<DocumentDetail>()
        val reader = prepareCollectionDataReader(document.documentId, document.type)
        // One attribute repository is shared by every line of the document instead of one being
        // created per row.
        val attributeValueRepository = AttributeValueRepository(null)

        while (reader.nextResult()) {
            // createEntity returns null when the factory has no detail class for the document
            // type; such rows are skipped without attribute loading.
            val documentDetail = createEntity(document, reader) ?: continue
            this.loadDocumentDetailsAttributeValue(documentDetail, document, attributeValueRepository)

            // Attributes are loaded before initialize, so the initialisation already sees the
            // line's attribute values. The document's issue date is passed along with the document
            // itself.
            documentDetail.initialize(document, document.issueDate, true)
            result.add(documentDetail)
        }

        // The reader is closed only after the loop has finished normally.
        reader.close()
        return result
    }

    /**
     * Does nothing when the document has no attribute type. Otherwise it replaces the line's
     * attribute list with the values stored for this line's id under that type.
     */
    @Throws(Exception::class)
    private fun loadDocumentDetailsAttributeValue(documentDetail: DocumentDetail, document: Document, attributeValueRepository: AttributeValueRepository) {
        if (document.attributeType == null) {
            return
        }

        documentDetail.docAttributeValueList = attributeValueRepository.getAttributeValueList(document.attributeType!!, documentDetail.documentDetailId)
    }

    /**
     * Resolves every column by name and then copies one row into a DocumentDetailParameter.
     * Columns that may be null are guarded with isDBNull; the rest are read directly. The concrete
     * detail class is chosen by the factory from document.type. The result is marked Unchanged, so
     * a later modify writes nothing until the entity changes its state.
     */
    @Throws(Exception::class)
    private fun createEntity(document: Document, reader: IDataReader): DocumentDetail? {
        // Ordinals are looked up by column name, so each name here must appear among the select's
        // output columns.
        val documentDetailIdOrdinal = reader.getOrdinal("DocumentDetailId")
        val tradeDocumentIdOrdinal = reader.getOrdinal("TradeDocumentId")
        val warehouseDocumentIdOrdinal = reader.getOrdinal("WarehouseDocumentId")
        val documentPosOrdinal = reader.getOrdinal("DocumentPos")
        val productUniqueIdOrdinal = reader.getOrdinal("ProductUniqueId")
        val warehouseIdOrdinal = reader.getOrdinal("WarehouseId")
        val productTypeOrdinal = reader.getOrdinal("ProductType")
        val stockChangeOrdinal = reader.getOrdinal("StockChange")

        val taxCodeOrdinal = reader.getOrdinal("TaxCode")
        val taxValueOrdinal = reader.getOrdinal("TaxValue")
        val netPriceOrdinal = reader.getOrdinal("NetPrice")
        val grossPriceOrdinal = reader.getOrdinal("GrossPrice")
        val discountOrdinal = reader.getOrdinal("Discount")
        val discountTotalOrdinal = reader.getOrdinal("DiscountTotal")
        val netPriceDiscountOrdinal = reader.getOrdinal("NetPriceDiscount")
        val grossPriceDiscountOrdinal = reader.getOrdinal("GrossPriceDiscount")

        val baseQuantityOrdinal = reader.getOrdinal("BaseQuantity")
        val quantityOrdinal = reader.getOrdinal("Quantity")
        val reservedOrdinal = reader.getOrdinal("Reserved")

        val unitIdOrdinal = reader.getOrdinal("UnitId")
        val conversionRateOrdinal = reader.getOrdinal("ConversionRate")

        val worthNetOrdinal = reader.getOrdinal("WorthNet")
        val worthGrossOrdinal = reader.getOrdinal("WorthGross")
        val remarksOrdinal = reader.getOrdinal("Remarks")
        val priceTypeOrdinal = reader.getOrdinal("PriceType")
        val currencyPriceNetOrdinal = reader.getOrdinal("CurrencyPriceNet")
        val currencyPriceGrossOrdinal = reader.getOrdinal("CurrencyPriceGross")
        val currencyWorthNetOrdinal = reader.getOrdinal("CurrencyWorthNet")
        val currencyWorthGrossOrdinal = reader.getOrdinal("CurrencyWorthGross")
        val realisedOrdinal = reader.getOrdinal("Realised")
        val serialNumOrdinal = reader.getOrdinal("SerialNum")
        val expDateOrdinal = reader.getOrdinal("ExpDate")
        val priceTagOrdinal = reader.getOrdinal("PriceTag")
        val detailTypeOrdinal = reader.getOrdinal("DetailType")
        val packagingInOrdinal = reader.getOrdinal("PackagingIn")
        val packagingOutOrdinal = reader.getOrdinal("PackagingOut")

        val orderDocumentIdOrdinal = reader.getOrdinal("OrderDocumentId")

        val parameter = DocumentDetailParameter().apply {
            _documentDetailId = reader.getInt32(documentDetailIdOrdinal)
            // Either document link may be empty: a line can belong to a trade document, a
            // warehouse document or both.
            _tradeDocumentId = if (reader.isDBNull(tradeDocumentIdOrdinal)) null else reader.getInt32(tradeDocumentIdOrdinal)
            _warehouseDocumentId = if (reader.isDBNull(warehouseDocumentIdOrdinal)) null else reader.getInt32(warehouseDocumentIdOrdinal)
            // Id, position, product, warehouse, product type and stock flag are read without a
            // null check.
            _documentPos = reader.getInt32(documentPosOrdinal)
            _productUniqueId = reader.getInt32(productUniqueIdOrdinal)
            _warehouseId = reader.getInt32(warehouseIdOrdinal)
            _productType = reader.getInt32(productTypeOrdinal)
            _stockChange = reader.getBoolean(stockChangeOrdinal)

            _taxCode = reader.getString(taxCodeOrdinal)
            _taxValue = reader.getReal(taxValueOrdinal)
            _netPrice = reader.getReal(netPriceOrdinal)
            _grossPrice = reader.getReal(grossPriceOrdinal)
            _discount = reader.getReal(discountOrdinal)
            _discountTotal = reader.getReal(discountTotalOrdinal)
            // Discounted prices, base quantity, remarks, price type, currency values and Realised
            // keep null when the column is null, while the plain prices, quantity, reserved and
            // worths are read directly.
            _netPriceDiscount = if (reader.isDBNull(netPriceDiscountOrdinal)) null else reader.getReal(netPriceDiscountOrdinal)
            _grossPriceDiscount = if (reader.isDBNull(grossPriceDiscountOrdinal)) null else reader.getReal(grossPriceDiscountOrdinal)

            _baseQuantity = if (reader.isDBNull(baseQuantityOrdinal)) null else reader.getReal(baseQuantityOrdinal)
            _quantity = reader.getReal(quantityOrdinal)
            _reserved = reader.getReal(reservedOrdinal)

            _unitId = reader.getInt32(unitIdOrdinal)
            _conversionRate = reader.getReal(conversionRateOrdinal)

            _worthNet = reader.getReal(worthNetOrdinal)
            _worthGross = reader.getReal(worthGrossOrdinal)
            _remarks = if (reader.isDBNull(remarksOrdinal)) null else reader.getString(remarksOrdinal)
            _priceType = if (reader.isDBNull(priceTypeOrdinal)) null else reader.getInt32(priceTypeOrdinal)
            _currencyPriceNet = if (reader.isDBNull(currencyPriceNetOrdinal)) null else reader.getReal(currencyPriceNetOrdinal)
            _currencyPriceGross = if (reader.isDBNull(currencyPriceGrossOrdinal)) null else reader.getReal(currencyPriceGrossOrdinal)
            _currencyWorthNet = if (reader.isDBNull(currencyWorthNetOrdinal)) null else reader.getReal(currencyWorthNetOrdinal)
            _currencyWorthGross = if (reader.isDBNull(currencyWorthGrossOrdinal)) null else reader.getReal(currencyWorthGrossOrdinal)
            _realised = if (reader.isDBNull(realisedOrdinal)) null else reader.getReal(realisedOrdinal)

            // The serial number is read without a null check, unlike the other optional text
            // columns that follow.
            _serialNum = reader.getString(serialNumOrdinal)
            _expDate = if (reader.isDBNull(expDateOrdinal)) null else reader.getDateTime(expDateOrdinal)
            _priceTag = if (reader.isDBNull(priceTagOrdinal)) null else reader.getString(priceTagOrdinal)
            _detailType = if (reader.isDBNull(detailTypeOrdinal)) null else reader.getString(detailTypeOrdinal)
            _packagingIn = if (reader.isDBNull(packagingInOrdinal)) null else reader.getReal(packagingInOrdinal)
            _packagingOut = if (reader.isDBNull(packagingOutOrdinal)) null else reader.getReal(packagingOutOrdinal)

            _orderDocumentId = if (reader.isDBNull(orderDocumentIdOrdinal)) null else reader.getInt32(orderDocumentIdOrdinal)
        }

        // May return null for a document type the factory does not handle; the safe call on
        // setState covers that case.
        val result = DocumentDetailFactory().createDocumentDetail(document.type, parameter)
        result?.setState(EntityState.Unchanged)

        return result
    }

    private fun createParams(item: DocumentDetail, id: Int, addDocumentPos: Boolean): List<DbParameter> {
        return ArrayList<DbParameter>().apply {
            // Id
            this.add(createParameter("@DocumentDetailId", DbType.Integer, id))
            this.add(createParameter("@TradeDocumentId", DbType.Integer, item.tradeDocumentId))
            this.add(createParameter("@WarehouseDocumentId", DbType.Integer, item.warehouseDocumentId))
            if (addDocumentPos) {
                this.add(createParameter("@DocumentPos", DbType.Integer, item.documentPos))
            }
            this.add(createParameter("@ProductUniqueId", DbType.Integer, item.productUniqueId))

            this.add(createParameter("@WarehouseId", DbType.Integer, item.warehouseId))
            this.add(createParameter("@ProductType", DbType.Integer, item.productType))
            this.add(createParameter("@StockChange", DbType.Boolean, item.isStockChange))
            this.add(createParameter("@TaxCode", DbType.Text, item.taxCode))
            // Money, tax and discount values are stored as text rounded by DocumentMath's default
            // rule.
            this.add(createParameter("@TaxValue", DbType.Text, DocumentMath.roundToText(item.taxValue)))
            this.add(createParameter("@NetPrice", DbType.Text, DocumentMath.roundToText(item.netPrice)))

            this.add(createParameter("@GrossPrice", DbType.Text, DocumentMath.roundToText(item.grossPrice)))
            this.add(createParameter("@Discount", DbType.Text, DocumentMath.roundToText(item.discount)))
            this.add(createParameter("@DiscountTotal", DbType.Text, DocumentMath.roundToText(item.discountTotal)))
            // The price after all discounts is stored; a null value is written as zero rather than
            // left empty.
            this.add(createParameter("@NetPriceDiscount", DbType.Text, DocumentMath.roundToText(item.getNetPriceAllDiscounts() ?: BigDecimal.ZERO)))
            this.add(createParameter("@GrossPriceDiscount", DbType.Text, DocumentMath.roundToText(item.getGrossPriceAllDiscounts() ?: BigDecimal.ZERO)))
            // Reserved and Quantity use the precision read from the QuantityDecPlaces parameter (2
            // by default).
            this.add(createParameter("@Reserved", DbType.Text, DocumentMath.roundToText(item.reserved, _decimalPlaces)))
            this.add(createParameter("@Quantity", DbType.Text, DocumentMath.roundToText(item.quantity, _decimalPlaces)))

            // The unit id and conversion rate come from the item's save-side unit values; the rate
            // is kept to 4 decimal places.
            this.add(createParameter("@UnitId", DbType.Integer, item.saveUnitId))
            this.add(createParameter("@ConversionRate", DbType.Text, DocumentMath.roundToText(item.saveConversionRate, 4)))
            // The stored worths are the values after all discounts, not the worths before
            // discount.
            this.add(createParameter("@WorthNet", DbType.Text, DocumentMath.roundToText(item.worthNetAllDiscounts)))
            this.add(createParameter("@WorthGross", DbType.Text, DocumentMath.roundToText(item.worthGrossAllDiscounts)))
            this.add(createParameter("@Remarks", DbType.Text, item.remarks))
            this.add(createParameter("@PriceType", DbType.Integer, item.priceType))
            // Missing currency values are stored as zero.
            this.add(createParameter("@CurrencyPriceNet", DbType.Text, DocumentMath.roundToText(item.currencyPriceNet ?: BigDecimal.ZERO)))
            this.add(createParameter("@CurrencyPriceGross", DbType.Text, DocumentMath.roundToText(item.currencyPriceGross ?: BigDecimal.ZERO)))
            this.add(createParameter("@CurrencyWorthNet", DbType.Text, DocumentMath.roundToText(item.currencyWorthNet ?: BigDecimal.ZERO)))
            this.add(createParameter("@CurrencyWorthGross", DbType.Text, DocumentMath.roundToText(item.currencyWorthGross ?: BigDecimal.ZERO)))
            // A null base quantity is bound as BigDecimal.ZERO itself rather than as rounded text.
            this.add(createParameter("@BaseQuantity", DbType.Text, if (item.baseQuantity != null) DocumentMath.roundToText(item.baseQuantity, _decimalPlaces) else BigDecimal.ZERO ))
            this.add(createParameter("@Realised", DbType.Text, DocumentMath.roundToText(item.realised, _decimalPlaces)))

            this.add(createParameter("@OrderDocumentId", DbType.Integer, item.orderDocumentId))
            this.add(createParameter("@SerialNum", DbType.Text, item.serialNum))
            this.add(createParameter("@ExpDate", DbType.DateTime, item.expDate))
            this.add(createParameter("@PriceTag", DbType.Text, item.priceTag))
            this.add(createParameter("@DetailType", DbType.Text, item.detailType))
            // Packaging values are passed through without rounding.
            this.add(createParameter("@PackagingIn", DbType.Text, item.packagingIn))
            this.add(createParameter("@PackagingOut", DbType.Text, item.packagingOut))
        }
    }

    /**
     * Writes a new row under the given id, sets that id on the item and marks it Unchanged. On any
     * failure the transaction is rolled back and the exception is rethrown, and the item's id and
     * state are left as they were.
     */
    @Throws(Exception::class)
    protected fun insertEntity(item: DocumentDetail, id: Int): DocumentDetail {
        try {
            // This transaction is opened inside the one that modify has already started.
            _connector.beginTransaction("DocumentDetailRepository/insertEntity")

            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(InsertQuery)
            // Insert always binds @DocumentPos because InsertQuery lists that column.
            query.parameterList = createParams(item, id, true)
            _connector.executeNonQuery(query)

            // The id is assigned only after the statement has run, so a failed insert leaves
            // documentDetailId null.
            item.documentDetailId = id
            _connector.commitTransaction()

            item.setState(EntityState.Unchanged)
            return item
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Rewrites every column of an existing row, and DocumentPos only when the item asks for it. It
     * then marks the item Unchanged and returns that same instance.
     */
    @Throws(Exception::class)
    protected fun updateEntity(item: DocumentDetail): DocumentDetail {
        try {
            _connector.beginTransaction("DocumentDetailRepository/updateEntity")

            // A null id becomes 0 in the where clause.
            val id = item.documentDetailId ?: 0
            val query = DbExecuteSingleQuery()
            // updateDocumentPos controls both the statement and the parameter list, keeping the
            // two in agreement.
            if (item.updateDocumentPos) {
                query.setQueryTemplate(UpdateQueryWithDocumentPos)
            }
            else {
                query.setQueryTemplate(UpdateQueryWithoutDocumentPos)
            }
            query.parameterList = createParams(item, id, item.updateDocumentPos)
            _connector.executeNonQuery(query)
            // The state is reset before the commit, inside the try block.
            item.setState(EntityState.Unchanged)

            _connector.commitTransaction()
            return item
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Always returns null on success, which modify passes back to its caller as the result for a
     * deleted line.
     */
    @Throws(Exception::class)
    protected fun deleteEntity(item: DocumentDetail): DocumentDetail? {
        try {
            _connector.beginTransaction("DocumentDetailRepository/deleteEntity")

            val query = DbExecuteSingleQuery()
            // Trade details are only detached from their trade document, not removed
            if (item is DocumentTradeDetail) {
                query.setQueryTemplate(DisconnectQuery)
            }
            else {
                query.setQueryTemplate(DeleteQuery)
            }
            query.parameterList = ArrayList<DbParameter>().apply {
                // Only the id is bound, since both the delete and the detach statements filter on
                // DocumentDetailId alone.
                this.add(createParameter("@DocumentDetailId", DbType.Integer, item.documentDetailId))
            }
            _connector.executeNonQuery(query)

            _connector.commitTransaction()
            return null
        }
        catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Marks each line Deleted and sends it through modify one at a time. Each line therefore gets
     * its own stock and reservation reversal and its own transaction, and a failure stops the
     * loop, leaving earlier lines already processed.
     */
    fun deleteCollection(collection: List<DocumentDetail>) {
        for (item in collection) {
            item.setState(EntityState.Deleted)
            this.modify(item)
        }
    }

    /**
     * Expects a comma-separated list of document ids as text. It runs without opening a
     * transaction and without any stock, reservation or attribute handling.
     */
    fun deleteLineCollection(documentIds: String) {
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(DeleteCollectionQuery.replace("@DocumentIdCollection", documentIds))
        _connector.executeNonQuery(query)
    }

    /**
     * Single entry point for saving one line. It allocates an id when needed, then adjusts
     * reservation, stock and attributes while the line still carries its pending state, and only
     * then runs the row statement. The row helpers reset the state to Unchanged, so doing the
     * adjustments afterwards would skip them. Everything runs in one transaction that is rolled
     * back and rethrown on any error.
     */
    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        try {
            _connector.beginTransaction("DocumentDetailRepository/modify")

            // The cast throws for any element that is not a DocumentDetail, which lands in the
            // rollback path.
            val documentDetail = item as DocumentDetail

            var id = documentDetail.documentDetailId
            if (id == null) {
                val rep = UserPoolRepository(null)
                id = rep.getNextId(UserPoolType.DocDetail)
                // The pool is advanced before the row is written, so a rolled-back save still
                // consumes the id unless the pool change is rolled back with it.
                rep.setNextId(UserPoolType.DocDetail, (id ?: 0) + 1)
            }

            // Order matters only in that all three read the current state and previousQuantity
            // before insert, update or delete reset the state.
            this.modifyReserved(documentDetail)
            this.modifyStock(documentDetail)
            // The freshly allocated id is passed here so that new attribute values can be linked
            // to a line that is not yet saved.
            this.modifyAttributeValue(documentDetail, id)

            // Unchanged lines keep the item itself as the result and issue no row statement; their
            // reservation, stock and attribute steps have already run above.
            var result: EntityElement? = item
            when (item.getState()) {
                EntityState.New -> result = insertEntity(documentDetail, id)
                EntityState.Changed -> result = updateEntity(documentDetail)
                EntityState.Deleted -> result = deleteEntity(documentDetail)
                // Any other state aborts the save with a translated LibraryException, which the
                // catch turns into a rollback.
                EntityState.Unchanged -> { }
                else -> { throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error)) }
            }

            _connector.commitTransaction()
            return result
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Persists each attribute value of the line. Values of a deleted line are marked Deleted
     * first, and the others keep whatever state they already have. A null or empty list does
     * nothing.
     */
    private fun modifyAttributeValue(documentDetail: DocumentDetail, documentDetailId: Int?) {
        val attributeList = documentDetail.docAttributeValueList
        if (attributeList == null || attributeList.count() <= 0) {
            return
        }

        for (attribute in attributeList) {
            // Line states other than the four listed skip the attribute instead of persisting it.
            when (documentDetail.getState()) {
                EntityState.New,
                EntityState.Changed,
                EntityState.Unchanged -> { }
                EntityState.Deleted -> {
                    attribute.setState(EntityState.Deleted)
                }
                else -> continue
            }
            // An existing sourceId is kept. Only unlinked values take the line's id, which for a
            // new line is the id just allocated in modify.
            if (attribute.sourceId == null) {
                attribute.sourceId = documentDetailId
            }
            attribute.persist()
        }
    }

    /**
     * Applies the change in this line's reserved amount to the product warehouse's localReserved.
     * It runs only when isReservedChange is true and a ProductWarehouse exists for the product.
     */
    private fun modifyReserved(documentDetail: DocumentDetail) {
        var operationNeeded = documentDetail.isReservedChange ?: false
        if (!operationNeeded) {
            return
        }

        // No matching product warehouse means no reservation change, without any error.
        val productWarehouse = ProductWarehouse.find(documentDetail.productUniqueId) ?: return
        // Both totals treat null as zero before any arithmetic.
        var reserved = productWarehouse.localReserved ?: BigDecimal.ZERO
        val itemReserved = documentDetail.reserved ?: BigDecimal.ZERO

        when (documentDetail.getState()) {
            // A new line adds its whole reservation; for example, a total of 20 with 5 reserved
            // becomes 25.
            EntityState.New -> {
                reserved = reserved.add(itemReserved, MathContext.DECIMAL128)
                operationNeeded = true
            }
            // previousQuantity serves as the earlier reserved amount. For example, reserving 8
            // after 5 adds 3, taking 20 to 23.
            EntityState.Changed -> {
                val previousQuantity = documentDetail.previousQuantity ?: BigDecimal.ZERO
                val currentChange = (itemReserved.subtract(previousQuantity, MathContext.DECIMAL128))
                reserved = reserved.add(currentChange, MathContext.DECIMAL128)
                // When the new amount equals the previous one, nothing is persisted.
                operationNeeded = currentChange.compareTo(BigDecimal.ZERO) != 0
            }
            // A deleted line releases its previous amount; for example, 20 with 5 previously
            // reserved becomes 15.
            EntityState.Deleted -> {
                val previousQuantity = documentDetail.previousQuantity ?: BigDecimal.ZERO
                reserved = reserved.subtract(previousQuantity, MathContext.DECIMAL128)
                operationNeeded = true
            }
            else -> { operationNeeded = false }
        }

        // The warehouse row is saved at most once per call, after the new total has been computed.
        if (operationNeeded) {
            productWarehouse.localReserved = reserved
            productWarehouse.persist()
        }
    }

    /**
     * Moves the product warehouse's localStock by this line's quantity. It adds for receipt
     * documents and subtracts for all other documents. Lines without the stock-change flag, and
     * REM documents, are left out.
     */
    private fun modifyStock(documentDetail: DocumentDetail) {
        var docDetail = documentDetail
        // A null stock-change flag counts as false.
        var operationNeeded = (documentDetail.isStockChange ?: false)
                && (documentDetail.documentType != DocumentType.REM.value)
        if (!operationNeeded) {
            return
        }

        // No matching product warehouse means no stock change.
        val productWarehouse = ProductWarehouse.find(docDetail.productUniqueId) ?: return
        var value = productWarehouse.localStock ?: BigDecimal.ZERO
        val itemStock = docDetail.quantity ?: BigDecimal.ZERO

        // Receipt documents (PW, PZ) increase the stock, all others decrease it
        var isPW = documentDetail.warehouseDocumentId?.let {
            Document.find(it)?.let { document ->
                (DocumentType.PW == DocumentType.getType(document.type ?: 0))
                        || (DocumentType.PZ == DocumentType.getType(document.type ?: 0))
            }
        } ?: false

        // Only the sign differs between receipts and other documents. For example, from a stock of
        // 100, a new line of 4 gives 104 on a receipt and 96 otherwise.
        when (docDetail.getState()) {
            EntityState.New -> {
                value = if (isPW) {
                    value.add(itemStock, MathContext.DECIMAL128)
                } else {
                    value.subtract(itemStock, MathContext.DECIMAL128)
                }
                operationNeeded = true
            }
            // Only the difference from previousQuantity is applied. For example, 6 after 4 is a
            // change of 2, giving 102 on a receipt and 98 otherwise; a change of zero is not
            // persisted.
            EntityState.Changed -> {
                val previousQuantity = docDetail.previousQuantity ?: BigDecimal.ZERO
                val currentChange = (itemStock.subtract(previousQuantity, MathContext.DECIMAL128))

                value = if (isPW) {
                    value.add(currentChange, MathContext.DECIMAL128)
                } else {
                    value.subtract(currentChange, MathContext.DECIMAL128)
                }
                operationNeeded = currentChange.compareTo(BigDecimal.ZERO) != 0
            }
            // Deleting reverses the previous quantity. For example, with 4 previously, a receipt
            // goes from 100 to 96 and any other document goes back up to 104.
            EntityState.Deleted -> {
                val previousQuantity = docDetail.previousQuantity ?: BigDecimal.ZERO
                value = if (isPW) {
                    value.subtract(previousQuantity, MathContext.DECIMAL128)
                } else {
                    value.add(previousQuantity, MathContext.DECIMAL128)
                }
                operationNeeded = true
            }
            else -> { operationNeeded = false }
        }

        // The warehouse row is saved at most once per call, after the new stock has been computed.
        if (operationNeeded) {
            productWarehouse.localStock = value
            productWarehouse.persist()
        }
    }

    /**
     * Returns null for every identity; this repository offers no lookup of a single line.
     */
    override fun find(entityIdentity: EntityIdentity?): EntityElement? {
        return null
    }
}
