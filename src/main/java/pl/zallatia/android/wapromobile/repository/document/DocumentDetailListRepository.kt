/*
 * Builds a table of product-warehouse rows for one document, each with stock figures and, once the
 * document has been saved, the matching document detail's quantity, prices and unit. getData takes
 * the Document from the EntityData and has preapreReader choose one of three SQL templates, based
 * on whether the document has an id and on its type. preapreReader fills in the decimal places,
 * appends warehouse and product-type filters and binds the parameters through createParameterList.
 * getData then walks the reader, adjusts available stock, derives flag columns and fills each row
 * using the index constants that mirror createColumns. The database connector is resolved once in
 * the init block and every query runs through it.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.DbType
import ZallaTia.Data.IData
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector

import android.os.SystemClock
import android.util.Log

import java.math.BigDecimal
import java.math.MathContext

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentMath
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository
import pl.zallatia.android.wapromobile.repository.query.QueryParameter
import pl.zallatia.android.wapromobile.utils.Conversion
import pl.zallatia.android.wapromobile.utils.Validate

/**
 * The identity passed in is registered through setIdentity in the init block, right before the
 * connector is obtained.
 */
class DocumentDetailListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {

    companion object {

        private val DOUBLE_INIT_VALUE = 0.0
        private val INTEGER_ZERO_VALUE = 0
        private val INTEGER_ONE_VALUE = 1

        /**
         * These are positions in the DataTable built by createColumns, not in the SQL result. The
         * reader is addressed by column alias, so the SELECT order in the templates need not match
         * these numbers.
         */
        private val ProductIdIndex = 0
        private val ProductUniqueIdIndex = 1
        private val ProductTypeIndex = 2
        private val CategoryIdIndex = 3
        private val NameIndex = 4
        private val CatalogIndexIndex = 5
        private val TradeIndexIndex = 6
        private val WarehouseNameIndex = 7
        private val LocalStockIndex = 8
        private val AvailableIndex = 9
        private val UnitNameIndex = 10
        private val WarehouseIdIndex = 11
        private val ProductTypeIconIndex = 12
        private val NetPriceIndex = 13
        private val GrossPriceIndex = 14
        private val DocumentDetailIdIndex = 15
        private val TradeDocumentIdIndex = 16
        private val WarehouseDocumentIdIndex = 17
        private val DocumentPosIndex = 18
        private val QuantityIndex = 19
        private val UserQuantityIndex = 20
        private val CanModifyIndex = 21
        private val FlagIndex = 22
        private val SelectedPositionIndex = 23
        private val UnitIdIndex = 24
        private val ConversionRateIndex = 25
        private val InStockIndex = 26
        private val PriceCalculatedIndex = 28

        private val StockIndex = 30
        private val StockMinimumIndex = 31
        private val StockMaximumIndex = 32
        private val SynchState = 33
        /**
         * Used while the document has no id, so there are no saved lines to join. Every detail
         * column is a NULL made by null+0 or null+'', and both prices are a literal 0.0. The
         * aliases stay the same as in the other two templates, so getData can read all three by
         * name. Rows are limited to products whose WarehouseLock is 0 and to warehouses that have
         * a non-read-only assignment for the warehouse card. Example with 2 places: LocalStock 10,
         * LocalReserved 4 and ConversionRate 2 give LocalStock 5.00 and Available 5.00 - 2.00 =
         * 3.00.
         */
        private val SelectNewDocumentDetailCollectionQuery = "select " +
                "p.ProductId, " +
                "pw.ProductUniqueId, " +
                "p.ProductType, " +
                "p.CategoryId, " +
                "p.Name, " +
                "p.CatalogIndex, " +
                "p.TradeIndex, " +
                "w.Name as WarehouseName, " +
                "round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) as LocalStock, " +
                "round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) - round( coalesce(pw.LocalReserved, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) as Available, " +
                "coalesce( pu.ConversionRate, 1.0 ) as BaseConversionRate, " +
                "null+0 as UnitId, " +
                "null+'' as UnitName, " +
                "pw.WarehouseId, " +
                "p.ProductType as ProductTypeIcon, " +
                "0.0 as NetPrice, " +
                "0.0 as GrossPrice, " +
                "null+0 as DocumentDetailId, " +
                "null+0 as TradeDocumentId, " +
                "null+0 as WarehouseDocumentId, " +
                "null+0 as DocumentPos, " +
                "null+0.0 as Quantity, " +
                "null+0.0 as ConversionRate, " +
                "null+0.0 as Reserved, " +
                "pw.LocalStock as Stock, " +
                "pw.StockMinimum, " +
                "pw.StockMaximum, " +
                "null+0 as SynchState " +
                "from " +
                "dbo_ProductWarehouse pw " +
                	"inner join dbo_Product p on ( " +
                		"p.ProductId = pw.ProductId" +
                	") left outer join dbo_ProductUnit pu on (" +
                    	"pu.ProductUniqueId = pw.ProductUniqueId and " +
                    	"pu.UnitId = pw.UnitId" +
                    "), " +
                "dbo_ResourceAssignment ra, " +
                "dbo_Warehouse w " +
                "where " +
                "ra.AppCardId = " + AppCardIdentifier.Warehouse.value + " and " +
                "ra.SourceId = w.WarehouseId and " +
                "ra.ReadOnly = 0 and " +
                "w.WarehouseId = pw.WarehouseId and " +
                "p.WarehouseLock = 0 "

        private val SelectTradeDocumentDetailCollectionQuery = "select " +
                "p.ProductId, " +
                "pw.ProductUniqueId, " +
                "p.ProductType, " +
                "p.CategoryId, " +
                "p.Name, " +
                "p.CatalogIndex, " +
                "p.TradeIndex, " +
                "w.Name as WarehouseName, " +
                "round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) as LocalStock, " +
                "round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) - round( coalesce(pw.LocalReserved, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) as Available, " +
                "coalesce( pu.ConversionRate, 1.0 ) as BaseConversionRate, " +
                "u.UnitId, " +
                "u.Name as UnitName, " +
                "pw.WarehouseId, " +
                "p.ProductType as ProductTypeIcon, " +
                "coalesce( dd.NetPrice, 0.0 ) as NetPrice, " +
                "coalesce( dd.GrossPrice, 0.0 ) as GrossPrice, " +
                "dd.DocumentDetailId, " +
                "dd.TradeDocumentId, " +
                "dd.WarehouseDocumentId, " +
                "dd.DocumentPos, " +
                "dd.Quantity, " +
                "dd.ConversionRate, " +
                "dd.Reserved, " +
                "pw.LocalStock as Stock, " +
                "pw.StockMinimum, " +
                "pw.StockMaximum, " +
                "dd.SynchState as SynchState " +
                "from " +
                "dbo_ProductWarehouse pw " +
                	"inner join dbo_Product p on ( " +
                    	"p.ProductId = pw.ProductId" +
                    ") left outer join dbo_DocumentDetail dd on ( " +
                    	"dd.TradeDocumentId = @TradeDocumentId and " +
                    	"dd.ProductUniqueId = pw.ProductUniqueId " +
                    ") left outer join dbo_Unit u on (" +
                        "u.UnitId = dd.UnitId" +
                    ") left outer join dbo_ProductUnit pu on (" +
                        "pu.ProductUniqueId = pw.ProductUniqueId and " +
                        "pu.UnitId = pw.UnitId" +
                    "), " +
                "dbo_ResourceAssignment ra, " +
                "dbo_Warehouse w " +
                "where " +
                "ra.AppCardId = " + AppCardIdentifier.Warehouse.value + " and " +
                "ra.SourceId = w.WarehouseId and " +
                "ra.ReadOnly = 0 and " +
                "w.WarehouseId = pw.WarehouseId and " +
                "p.WarehouseLock = 0 "

        private val SelectWarehouseDocumentDetailCollectionQuery = "select " +
                "p.ProductId, " +
                "pw.ProductUniqueId, " +
                "p.ProductType, " +
                "p.CategoryId, " +
                "p.Name, " +
                "p.CatalogIndex, " +
                "p.TradeIndex, " +
                "w.Name as WarehouseName, " +
                "round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) as LocalStock, " +
                "round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) - round( coalesce(pw.LocalReserved, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) as Available, " +
                "coalesce( pu.ConversionRate, 1.0 ) as BaseConversionRate, " +
                "u.UnitId, " +
                "u.Name as UnitName, " +
                "pw.WarehouseId, " +
                "p.ProductType as ProductTypeIcon, " +
                "coalesce( dd.NetPrice, 0.0 ) as NetPrice, " +
                "coalesce( dd.GrossPrice, 0.0 ) as GrossPrice, " +
                "dd.DocumentDetailId, " +
                "dd.TradeDocumentId, " +
                "dd.WarehouseDocumentId, " +
                "dd.DocumentPos, " +
                "dd.Quantity, " +
                "dd.ConversionRate, " +
                "dd.Reserved, " +
                "pw.LocalStock as Stock, " +
                "pw.StockMinimum, " +
                "pw.StockMaximum, " +
                "dd.SynchState as SynchState " +
                "from " +
                "dbo_ProductWarehouse pw " +
                    "inner join dbo_Product p on ( " +
                        "p.ProductId = pw.ProductId" +
                    ") left  outer join dbo_DocumentDetail dd on ( " +
                    	"dd.WarehouseDocumentId = @WarehouseDocumentId and " +
                    	"dd.ProductUniqueId = pw.ProductUniqueId " +
                    ") left outer join dbo_Unit u on (" +
                    	"u.UnitId = dd.UnitId" +
                    ") left outer join dbo_ProductUnit pu on (" +
                    	"pu.ProductUniqueId = pw.ProductUniqueId and " +
                    	"pu.UnitId = pw.UnitId" +
                    "), " +
                "dbo_ResourceAssignment ra, " +
                "dbo_Warehouse w " +
                "where " +
                "ra.AppCardId = " + AppCardIdentifier.Warehouse.value + " and " +
                "ra.SourceId = w.WarehouseId and " +
                "ra.ReadOnly = 0 and " +
                "w.WarehouseId = pw.WarehouseId and " +
                "p.WarehouseLock = 0 "

        /**
         * Turns each QueryParameter into a DB parameter whose name is prefixed with @, matching
         * the placeholders in the templates, and keeps the input order. If the DocumentDetail
         * entity in entityData holds a value under the same name, that value replaces the
         * parameter's own. Otherwise the parameter's own value is kept, which is null for every
         * parameter preapreReader builds. A null entityData leaves all values as given.
         */
        fun createParameterList(parameters: List<QueryParameter>, entityData: EntityData?): List<DbParameterSingleValue> {
            var parameterList = ArrayList<DbParameterSingleValue>()
            val documentDetailEntity = Entity(EntityType.DocumentDetail.value)

            for (queryParameter in parameters) {

                var parameterName = queryParameter.name
                var parameterValue = queryParameter.value

                if(entityData != null && entityData.isEntityValueFromDataCollection(parameterName, documentDetailEntity) ) {
                    parameterValue = entityData.getValue(documentDetailEntity, parameterName)
                }
                var dbParameterSingleValue = DbParameterSingleValue("@" + parameterName, queryParameter.type, parameterValue)
                parameterList.add(dbParameterSingleValue)
            }

            return parameterList
        }
    }

    /**
     * This order defines the DataTable positions that the companion index constants address, so
     * adding or moving a column means updating those constants. StockAvailable (27) and Color (29)
     * have no constant and getData never fills them, so they stay null in every row.
     */
    override fun createColumns(): DataColumnCollection {
        var dataColumnsCollection = DataColumnCollection()
        dataColumnsCollection.add(DataColumn("ProductId"))//0
        dataColumnsCollection.add(DataColumn("ProductUniqueId"))//1
        dataColumnsCollection.add(DataColumn("ProductType"))//2
        dataColumnsCollection.add(DataColumn("CategoryId"))//3
        dataColumnsCollection.add(DataColumn("Name"))//4
        dataColumnsCollection.add(DataColumn("CatalogIndex"))//5
        dataColumnsCollection.add(DataColumn("TradeIndex"))//6
        dataColumnsCollection.add(DataColumn("WarehouseName"))//7
        dataColumnsCollection.add(DataColumn("LocalStock"))//8
        dataColumnsCollection.add(DataColumn("Available"))//9
        dataColumnsCollection.add(DataColumn("UnitName"))//10
        dataColumnsCollection.add(DataColumn("WarehouseId"))//11
        dataColumnsCollection.add(DataColumn("ProductTypeIcon"))//12
        dataColumnsCollection.add(DataColumn("NetPrice"))//13
        dataColumnsCollection.add(DataColumn("GrossPrice"))//14
        dataColumnsCollection.add(DataColumn("DocumentDetailId"))//15
        dataColumnsCollection.add(DataColumn("TradeDocumentId"))//16
        dataColumnsCollection.add(DataColumn("WarehouseDocumentId"))//17
        dataColumnsCollection.add(DataColumn("DocumentPos"))//18
        dataColumnsCollection.add(DataColumn("Quantity"))//19
        dataColumnsCollection.add(DataColumn("UserQuantity"))//20
        dataColumnsCollection.add(DataColumn("CanModify"))//21
        dataColumnsCollection.add(DataColumn("Flag"))//22
        dataColumnsCollection.add(DataColumn("SelectedPosition"))//23
        dataColumnsCollection.add(DataColumn("UnitId"))//24
        dataColumnsCollection.add(DataColumn("ConversionRate"))//25
        dataColumnsCollection.add(DataColumn("InStock"))//26
        dataColumnsCollection.add(DataColumn("StockAvailable"))//27
        dataColumnsCollection.add(DataColumn("PriceCalculated"))//28
        dataColumnsCollection.add(DataColumn("Color"))//29
        dataColumnsCollection.add(DataColumn("Stock"))//30
        dataColumnsCollection.add(DataColumn("StockMinimum"))//31
        dataColumnsCollection.add(DataColumn("StockMaximum"))//32
        dataColumnsCollection.add(DataColumn("SynchState"))//33
        return dataColumnsCollection
    }

    /**
     * Returns null for a null entityData and an empty Data when no Document is found. Otherwise it
     * maps each result row into an array as wide as createColumns, computing the columns SQL does
     * not supply: UserQuantity, SelectedPosition, InStock, PriceCalculated, CanModify and Flag.
     * The reader is closed in a finally block even when mapping throws. The returned Data carries
     * the given dataSpecification.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData? {
        if (entityData == null) {
            return null
        }

        System.gc()

        val start = SystemClock.elapsedRealtime()
        val dataTable = DataTable()
        val dataColumnCollection = createColumns()

        // Only the first Document element in the entity data drives the query and the per-row
        // rules below.
        val document = entityData.getFirstElement(Entity(EntityType.Document.value)) as Document?

        Validate.notNull(document)

        // Returns an empty table here instead of passing a null document on to preapreReader.
        if (document == null) {
            return Data(DataTable())
        }

        // A null type is looked up as 0. The same lookup is repeated in preapreReader to choose
        // the template, so both see the same type.
        val documentType = DocumentType.getType(document.type ?: 0)
        val priceForm = PriceForm.getPriceForm(document.getPriceForm())
        var quantityDecPlaces = 2

        // Any failure reading the parameter is ignored and 2 places are kept. preapreReader reads
        // the same parameter again for the SQL rounding, so the SQL and Kotlin roundings agree
        // only while both reads return the same value.
        try {
            quantityDecPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces) ?: 2
        } catch (exc: Exception) {
        }

        dataTable.loadColumns(dataColumnCollection)
        val rowSize = dataColumnCollection.size

        // The reader is opened before the try, so a failure while preparing it leaves nothing for
        // the finally block to close.
        val dataReader = preapreReader(entityData, document)
        try {

        // Ordinals are resolved once, by alias, before the loop. Every alias read here must exist
        // in all three templates, because any of them can produce this reader.
        val productIdOrdinal = dataReader.getOrdinal("ProductId")
        val productUniqueIdOrdinal = dataReader.getOrdinal("ProductUniqueId")
        val productTypeOrdinal = dataReader.getOrdinal("ProductType")
        val categoryIdOrdinal = dataReader.getOrdinal("CategoryId")
        val nameOrdinal = dataReader.getOrdinal("Name")
        val catalogIndexOrdinal = dataReader.getOrdinal("CatalogIndex")
        val tradeIndexOrdinal = dataReader.getOrdinal("TradeIndex")
        val warehouseNameOrdinal = dataReader.getOrdinal("WarehouseName")
        val localStockOrdinal = dataReader.getOrdinal("LocalStock")
        val availableOrdinal = dataReader.getOrdinal("Available")
        val unitNameOrdinal = dataReader.getOrdinal("UnitName")
        val warehouseIdOrdinal = dataReader.getOrdinal("WarehouseId")
        val productTypeIconOrdinal = dataReader.getOrdinal("ProductTypeIcon")
        val netPriceOrdinal = dataReader.getOrdinal("NetPrice")
        val grossPriceOrdinal = dataReader.getOrdinal("GrossPrice")
        val documentDetailIdOrdinal = dataReader.getOrdinal("DocumentDetailId")
        val tradeDocumentIdOrdinal = dataReader.getOrdinal("TradeDocumentId")
        val warehouseDocumentIdOrdinal = dataReader.getOrdinal("WarehouseDocumentId")
        val documentPosOrdinal = dataReader.getOrdinal("DocumentPos")
        val quantityOrdinal = dataReader.getOrdinal("Quantity")
        val reservedOrdinal = dataReader.getOrdinal("Reserved")
        val unitIdOrdinal = dataReader.getOrdinal("UnitId")
        val conversionRateOrdinal = dataReader.getOrdinal("ConversionRate")
        val baseConversionRateOrdinal = dataReader.getOrdinal("BaseConversionRate")
        val stockOrdinal = dataReader.getOrdinal("Stock")
        val stockMinimumOrdinal = dataReader.getOrdinal("StockMinimum")
        val stockMaximumOrdinal = dataReader.getOrdinal("StockMaximum")
        val synchStateOrdinal = dataReader.getOrdinal("SynchState")

        var productType: Int
        var netPrice: Double
        var grossPrice: Double
        var quantity: BigDecimal?
        var reserved: BigDecimal
        var conversionRate: BigDecimal
        var baseConversionRate: BigDecimal
        var localStock: Double
        var available: BigDecimal
        var availableDouble: Double

        val serviceProductValue = ProductTypeType.Service.value

        val IsWithoutDetails = document.WithoutDetails()


        while (dataReader.nextResult()) {
            productType = dataReader.getInt32(productTypeOrdinal)
            netPrice = if (dataReader.isDBNull(netPriceOrdinal)) 0.0 else dataReader.getDouble(netPriceOrdinal)
            grossPrice = if (dataReader.isDBNull(grossPriceOrdinal)) 0.0 else dataReader.getDouble(grossPriceOrdinal)
            quantity = if (dataReader.isDBNull(quantityOrdinal)) null else dataReader.getReal(quantityOrdinal)
            reserved = if (dataReader.isDBNull(reservedOrdinal)) BigDecimal.ZERO else dataReader.getReal(reservedOrdinal) ?: BigDecimal.ZERO
            // A missing line rate or product-unit rate defaults to 1, so the divisions below
            // always receive a non-null divisor.
            conversionRate = if (dataReader.isDBNull(conversionRateOrdinal)) BigDecimal.ONE else dataReader.getReal(conversionRateOrdinal) ?: BigDecimal.ONE
            baseConversionRate = if (dataReader.isDBNull(baseConversionRateOrdinal)) BigDecimal.ONE else dataReader.getReal(baseConversionRateOrdinal) ?: BigDecimal.ONE
            localStock = dataReader.getDouble(localStockOrdinal)
            // Available arrives already rounded by the SQL. A null value becomes zero.
            available = dataReader.getReal(availableOrdinal) ?: BigDecimal.ZERO

            val dataRowArray = arrayOfNulls<Any>(rowSize)

            // This branch matches on the enum ordinal, so reordering DocumentType changes which
            // types take it. For those types, the quantity held by this document's line is added
            // back to the available stock. Example: available 3, quantity 10 and base rate 2 give
            // 3 + 5 = 8.
            when (documentType.ordinal) {
                1, 2, 8, 12 -> {
                    quantity?.let  {
                        // The quantity already on the document, converted to the stock unit, counts as available
                        var convertedQty = DocumentMath.roundToBigDecimal(it.divide(baseConversionRate, MathContext.DECIMAL128), quantityDecPlaces)

                        if(convertedQty.signum() != 0) {
                            available = available.add(convertedQty, MathContext.DECIMAL128)
                        }
                    }
                }
            }

            // Converted once here and reused for the table cell. The BigDecimal value is kept for
            // the InStock sign checks below.
            availableDouble = available.toDouble()

            dataRowArray[ProductIdIndex] = dataReader.getInt32(productIdOrdinal)
            dataRowArray[ProductUniqueIdIndex] = dataReader.getInt32(productUniqueIdOrdinal)
            dataRowArray[ProductTypeIndex] = productType
            dataRowArray[CategoryIdIndex] = if (dataReader.isDBNull(categoryIdOrdinal)) null else dataReader.getInt32(categoryIdOrdinal)
            dataRowArray[NameIndex] = dataReader.getString(nameOrdinal)
            dataRowArray[CatalogIndexIndex] = dataReader.getString(catalogIndexOrdinal)
            dataRowArray[TradeIndexIndex] = dataReader.getString(tradeIndexOrdinal)
            dataRowArray[WarehouseNameIndex] = dataReader.getString(warehouseNameOrdinal)
            dataRowArray[LocalStockIndex] = localStock
            dataRowArray[AvailableIndex] = availableDouble
            dataRowArray[UnitNameIndex] = if (dataReader.isDBNull(unitNameOrdinal)) null else dataReader.getString(unitNameOrdinal)
            dataRowArray[WarehouseIdIndex] = dataReader.getInt32(warehouseIdOrdinal)
            dataRowArray[ProductTypeIconIndex] = dataReader.getInt32(productTypeIconOrdinal)
            dataRowArray[NetPriceIndex] = netPrice
            dataRowArray[GrossPriceIndex] = grossPrice
            // PriceCalculated is 1 only when the price for the document's price form is positive:
            // net for KNetto, gross for any other form. Example: a gross form with net 10.0 and
            // gross 0.0 gives 0.
            if (priceForm == PriceForm.KNetto) {
                dataRowArray[PriceCalculatedIndex] = if (netPrice > 0) 1 else 0
            } else {
                dataRowArray[PriceCalculatedIndex] = if (grossPrice > 0) 1 else 0
            }
            dataRowArray[DocumentDetailIdIndex] = if (dataReader.isDBNull(documentDetailIdOrdinal)) null else dataReader.getInt32(documentDetailIdOrdinal)
            dataRowArray[TradeDocumentIdIndex] = if (dataReader.isDBNull(tradeDocumentIdOrdinal)) null else dataReader.getInt32(tradeDocumentIdOrdinal)
            dataRowArray[WarehouseDocumentIdIndex] = if (dataReader.isDBNull(warehouseDocumentIdOrdinal)) null else dataReader.getInt32(warehouseDocumentIdOrdinal)
            dataRowArray[DocumentPosIndex] = if (dataReader.isDBNull(documentPosOrdinal)) null else dataReader.getInt32(documentPosOrdinal)

            // quantity is non-null only when a document line joined and has a quantity, so this
            // branch covers products already on the document.
            quantity?.let {
                // Divides the quantity by the line's own conversion rate and rounds to 6 places.
                // The text form is then rounded to quantityDecPlaces and passed through
                // trimTrailingZeros. Example: quantity 12 with rate 4 gives 3 before formatting.
                // The Quantity column keeps the undivided value.
                var userQuantity = DocumentMath.roundToBigDecimal(it.divide(conversionRate, MathContext.DECIMAL128), 6)
                if (userQuantity == null) userQuantity = BigDecimal.ZERO
                dataRowArray[QuantityIndex] = it.toDouble()
                dataRowArray[UserQuantityIndex] = Conversion.trimTrailingZeros(DocumentMath.roundToText(userQuantity, quantityDecPlaces) ?: "")
                // A line is selected when its quantity is non-zero. On a document where
                // WithoutDetails is true, any joined line is selected, even one with zero
                // quantity.
                dataRowArray[SelectedPositionIndex] = if(it.signum()!=0 || IsWithoutDetails) "1" else "0"

                // Services are always flagged in stock. Other products need positive available
                // stock or a positive quantity on the line, so a line on the document is flagged
                // even when available is not positive.
                if(productType == serviceProductValue){
                    dataRowArray[InStockIndex] = "1"
                } else {
                    dataRowArray[InStockIndex] = if(available.signum() > 0 || it.signum() > 0) "1" else "0"
                }
            } ?: run {
                // No line joined, so nothing is selected, and a non-service product is in stock
                // only when available is positive.
                dataRowArray[QuantityIndex] = null
                dataRowArray[UserQuantityIndex] = null
                dataRowArray[SelectedPositionIndex] = "0"
                if(productType == serviceProductValue){
                    dataRowArray[InStockIndex] = "1"
                } else {
                    dataRowArray[InStockIndex] = if(available.signum() > 0) "1" else "0"
                }
            }

            // Every row starts editable and with Flag "0", whatever the document type.
            dataRowArray[CanModifyIndex] = true
            dataRowArray[FlagIndex] = "0"
            dataRowArray[UnitIdIndex] = if (dataReader.isDBNull(unitIdOrdinal)) null else dataReader.getInt32(unitIdOrdinal)
            dataRowArray[ConversionRateIndex] = conversionRate.toDouble()
            // Stock is the raw pw.LocalStock, unlike the LocalStock column, which is converted and
            // rounded. NULLs here become 0.0.
            dataRowArray[StockIndex] = if(dataReader.isDBNull(stockOrdinal)) 0.0 else dataReader.getDouble(stockOrdinal)
            dataRowArray[StockMinimumIndex] = if(dataReader.isDBNull(stockMinimumOrdinal)) 0.0 else dataReader.getDouble(stockMinimumOrdinal)
            dataRowArray[StockMaximumIndex] = if(dataReader.isDBNull(stockMaximumOrdinal)) 0.0 else dataReader.getDouble(stockMaximumOrdinal)
            // Rows without a joined line get SynchState 0.
            dataRowArray[SynchState] = if(dataReader.isDBNull(synchStateOrdinal)) 0 else dataReader.getInt32(synchStateOrdinal)

            dataTable.loadDataRow(dataRowArray)
        }

        } finally {
            // Runs whether the loop finishes or throws, releasing the reader opened by
            // preapreReader.
            dataReader.close()
        }

        val result = Data(dataTable)
        result.setSpecification(dataSpecification)

        val finish = SystemClock.elapsedRealtime();
        // The logged time covers preparing the query, executing it and mapping every row.
        Log.i("Product list", "Time = ${finish - start} ms")

        return result
    }

    /**
     * Assigned in the init block and used by preapreReader for every query this instance runs.
     */
    private val _connector : IDbConnector

    init {
        setIdentity(repositoryIdentity)
        // Looked up from the application context and the configured database name, once per
        // repository instance.
        _connector = DataBaseManager.getInstance(Application.getInstance().getApplication().getApplicationContext()).getDbManager(Configuration.databaseName).getDbConnector()
    }

    /**
     * Picks the template, fills in decimal places and filters, binds parameters and returns an
     * open reader. getData is responsible for closing it. The parameter values come from the
     * DocumentDetail entity in the given data, via createParameterList.
     */
    private fun preapreReader(data: EntityData, document: Document): IDataReader {
        var queryToExecute = DbExecuteSingleQuery()
        var quantityDecPlaces = 2
        try {
            quantityDecPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces) ?: quantityDecPlaces
        } catch (exc: Exception) {
        }

        var parameterList = ArrayList<QueryParameter>()
        var queryTemplate : String? = null
        var filterAdditional = ""
        var filterWarehouse = ""
        var warehouseFilterRequired = false
        var documentId: Int? =  document.documentId
        // A document without an id has no saved lines, so no document-id parameter is added for
        // it.
        if (documentId == null) {
            queryTemplate = SelectNewDocumentDetailCollectionQuery
        } else {
            // Trade-type documents join their lines by TradeDocumentId and warehouse-type
            // documents by WarehouseDocumentId. Each parameter is added with a null value, which
            // createParameterList fills from the entity data.
            when (DocumentType.getType(document.type ?: 0)) {
                DocumentType.Faktura, DocumentType.Paragon, DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost, DocumentType.Offer -> {
                    queryTemplate = SelectTradeDocumentDetailCollectionQuery
                    parameterList.add(QueryParameter("TradeDocumentId", null, DbType.Integer))
                }
                DocumentType.Wz, DocumentType.Mw, DocumentType.Su -> {
                    queryTemplate = SelectWarehouseDocumentDetailCollectionQuery
                    parameterList.add(QueryParameter("WarehouseDocumentId", null, DbType.Integer))
                }
                else -> {
                    queryTemplate = null
                }
            }
        }

        // These filters depend only on the type and apply whether or not the document has an id.
        // Wz excludes services and Su keeps only services. Wz, Su and both order types are limited
        // to one warehouse.
        when(DocumentType.getType(document.type ?: 0)){
            DocumentType.Wz -> {
                filterAdditional = "and p.ProductType != " + ProductTypeType.Service.value
                warehouseFilterRequired = true
            }
            DocumentType.Su -> {
                filterAdditional = "and p.ProductType = " + ProductTypeType.Service.value
                warehouseFilterRequired = true
            }
            DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost -> {
                warehouseFilterRequired = true
            }
            else -> {
            }
        }

        // The parameter's value comes from the WarehouseId field of the DocumentDetail entity,
        // through createParameterList.
        if (warehouseFilterRequired) {
            parameterList.add(QueryParameter("WarehouseId", null, DbType.Integer))
            filterWarehouse = "and pw.WarehouseId = @WarehouseId "
        }

        // The order of the pieces matters. Each template ends with a space, the warehouse filter
        // ends with a space and the product-type filter starts with "and", so the pieces join into
        // one WHERE clause. Example: an Su document with 3 places runs round(..., 3) and ends with
        // "p.WarehouseLock = 0 and pw.WarehouseId = @WarehouseId and p.ProductType = " followed by
        // the service value.
        queryToExecute.setQueryTemplate((queryTemplate ?: "").replace("#decimalPlaces#", quantityDecPlaces.toString()) + filterWarehouse + filterAdditional)
        // Binds every collected parameter with its value resolved from the passed entity data.
        queryToExecute.addParameterListWithValue(createParameterList(parameterList, data))


        // The reader is returned open and the caller must close it.
        return _connector.executeReader(queryToExecute)
    }
}
