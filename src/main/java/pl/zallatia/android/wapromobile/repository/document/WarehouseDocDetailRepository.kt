/*
 * Loads the detail lines kept in dbo_WarehouseDocDetail for one trade document. loadCollection
 * binds the given id to @HistoryDocId, matches it against TradeDocumentId, runs the query through
 * the connector obtained at construction and turns each returned row into a WarehouseDocDetail
 * through createEntity, in the order the reader yields them. createEntity first resolves every
 * column's ordinal by name, then copies the values, turning database NULL into Kotlin null for
 * every column except the row's own id. The class keeps no state besides the connector, so
 * loadCollection may be called repeatedly.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.document.WarehouseDocDetail

class WarehouseDocDetailRepository @Throws(Exception::class) constructor() {
    /**
     * Obtained once when the repository is built; every loadCollection call reuses it.
     */
    private val _connector: IDbConnector =
        DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName()).dbConnector

    /**
     * A null id is still bound as the parameter value; under SQL equality a NULL compares equal to
     * nothing, so such a call is expected to return an empty list.
     */
    @Throws(Exception::class)
    fun loadCollection(historyDocId: Int?): List<WarehouseDocDetail> {
        val query = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList()
        // The name, including the @, must match the placeholder in the WHERE clause exactly.
        parameters.add(
            DbParameterSingleValue(
                "@HistoryDocId",
                DbType.Integer,
                historyDocId
            )
        )
        // Every column createEntity looks up by name must be selected here; dropping one breaks
        // that lookup for each row. The id passed in is compared with TradeDocumentId, not
        // WarehouseDocumentId.
        query.queryTemplate = "SELECT WD.WarehouseDocDetailId, " +
                "WD.TradeDocumentId, " +
                "WD.WarehouseDocumentId, " +
                "WD.ProductUniqueId, " +
                "WD.WarehouseId, " +
                "WD.TaxCode, " +
                "WD.TaxValue, " +
                "WD.NetPrice, " +
                "WD.GrossPrice, " +
                "WD.Discount, " +
                "WD.Quantity, " +
                "WD.UnitId, " +
                "WD.ConversionRate, " +
                "WD.WorthNet, " +
                "WD.WorthGross, " +
                "WD.Remarks, " +
                "WD.CurrencyPriceNet, " +
                "WD.CurrencyPriceGross, " +
                "WD.CurrencyWorthNet, " +
                "WD.CurrencyWorthGross, " +
                "WD.BaseQuantity, " +
                "WD.Realised, " +
                "WD.CustomerId, " +
                "WD.TradeOperationId, " +
                "WD.IssueDate " +

                "FROM dbo_WarehouseDocDetail WD " +
                "WHERE WD.TradeDocumentId = @HistoryDocId"
        query.parameterList = parameters
        val dataReader = _connector.executeReader(query)
        // With no matching rows the loop never runs and an empty list, never null, is returned.
        val items: MutableList<WarehouseDocDetail> = ArrayList()
        // Each step of nextResult moves to the next row, which createEntity reads at its current
        // position.
        while (dataReader.nextResult()) {
            items.add(createEntity(dataReader))
        }
        // The reader is closed only after all rows have been mapped.
        dataReader.close()
        return items
    }

    @Throws(Exception::class)
    private fun createEntity(reader: IDataReader): WarehouseDocDetail {
        // Ordinals are resolved again for every row; each name must equal a column name in the
        // SELECT of loadCollection.
        val warehouseDocDetailIdOrdinal = reader.getOrdinal("WarehouseDocDetailId")
        val tradeDocumentIdOrdinal = reader.getOrdinal("TradeDocumentId")
        val warehouseDocumentIdOrdinal = reader.getOrdinal("WarehouseDocumentId")
        val productUniqueIdOrdinal = reader.getOrdinal("ProductUniqueId")
        val warehouseIdOrdinal = reader.getOrdinal("WarehouseId")
        val taxCodeOrdinal = reader.getOrdinal("TaxCode")
        val taxValueOrdinal = reader.getOrdinal("TaxValue")
        val netPriceOrdinal = reader.getOrdinal("NetPrice")
        val grossPriceOrdinal = reader.getOrdinal("GrossPrice")
        val discountOrdinal = reader.getOrdinal("Discount")
        val quantityOrdinal = reader.getOrdinal("Quantity")
        val unitIdOrdinal = reader.getOrdinal("UnitId")
        val conversionRateOrdinal = reader.getOrdinal("ConversionRate")
        val worthNetOrdinal = reader.getOrdinal("WorthNet")
        val worthGrossOrdinal = reader.getOrdinal("WorthGross")
        val remarksOrdinal = reader.getOrdinal("Remarks")
        val currencyPriceNetOrdinal = reader.getOrdinal("CurrencyPriceNet")
        val currencyPriceGrossOrdinal = reader.getOrdinal("CurrencyPriceGross")
        val currencyWorthNetOrdinal = reader.getOrdinal("CurrencyWorthNet")
        val currencyWorthGrossOrdinal = reader.getOrdinal("CurrencyWorthGross")
        val baseQuantityOrdinal = reader.getOrdinal("BaseQuantity")
        val realisedOrdinal = reader.getOrdinal("Realised")
        val customerIdOrdinal = reader.getOrdinal("CustomerId")
        val tradeOperationIdOrdinal = reader.getOrdinal("TradeOperationId")
        val issueDateOrdinal = reader.getOrdinal("IssueDate")

        // The entity starts empty and is filled field by field below.
        val warehouseDocDetail = WarehouseDocDetail()

        // The id is read without a DBNull check, so this column is assumed never to be NULL.
        warehouseDocDetail.warehouseDocDetailId = reader.getInt32(warehouseDocDetailIdOrdinal)
        // The isDBNull test comes first so a NULL becomes Kotlin null instead of being read as a
        // number; the same pattern follows for each remaining column.
        warehouseDocDetail.tradeDocumentId = if (reader.isDBNull(tradeDocumentIdOrdinal)) null else reader.getInt32(tradeDocumentIdOrdinal)
        warehouseDocDetail.warehouseDocumentId = if (reader.isDBNull(warehouseDocumentIdOrdinal)) null else reader.getInt32(warehouseDocumentIdOrdinal)
        warehouseDocDetail.productUniqueId = if (reader.isDBNull(productUniqueIdOrdinal)) null else reader.getInt32(productUniqueIdOrdinal)
        warehouseDocDetail.warehouseId = if (reader.isDBNull(warehouseIdOrdinal)) null else reader.getInt32(warehouseIdOrdinal)
        // Text columns such as TaxCode and Remarks go through getString.
        warehouseDocDetail.taxCode = if (reader.isDBNull(taxCodeOrdinal)) null else reader.getString(taxCodeOrdinal)
        // Prices, amounts, rates and quantities are all read with getReal as floating-point
        // values.
        warehouseDocDetail.taxValue = if (reader.isDBNull(taxValueOrdinal)) null else reader.getReal(taxValueOrdinal)
        warehouseDocDetail.netPrice = if (reader.isDBNull(netPriceOrdinal)) null else reader.getReal(netPriceOrdinal)
        warehouseDocDetail.grossPrice = if (reader.isDBNull(grossPriceOrdinal)) null else reader.getReal(grossPriceOrdinal)
        warehouseDocDetail.discount = if (reader.isDBNull(discountOrdinal)) null else reader.getReal(discountOrdinal)
        warehouseDocDetail.quantity = if (reader.isDBNull(quantityOrdinal)) null else reader.getReal(quantityOrdinal)
        warehouseDocDetail.unitId = if (reader.isDBNull(unitIdOrdinal)) null else reader.getInt32(unitIdOrdinal)
        warehouseDocDetail.conversionRate = if (reader.isDBNull(conversionRateOrdinal)) null else reader.getReal(conversionRateOrdinal)
        warehouseDocDetail.worthNet = if (reader.isDBNull(worthNetOrdinal)) null else reader.getReal(worthNetOrdinal)
        warehouseDocDetail.worthGross = if (reader.isDBNull(worthGrossOrdinal)) null else reader.getReal(worthGrossOrdinal)
        warehouseDocDetail.remarks = if (reader.isDBNull(remarksOrdinal)) null else reader.getString(remarksOrdinal)
        warehouseDocDetail.currencyPriceNet = if (reader.isDBNull(currencyPriceNetOrdinal)) null else reader.getReal(currencyPriceNetOrdinal)
        warehouseDocDetail.currencyPriceGross = if (reader.isDBNull(currencyPriceGrossOrdinal)) null else reader.getReal(currencyPriceGrossOrdinal)
        warehouseDocDetail.currencyWorthNet = if (reader.isDBNull(currencyWorthNetOrdinal)) null else reader.getReal(currencyWorthNetOrdinal)
        warehouseDocDetail.currencyWorthGross = if(reader.isDBNull(currencyWorthGrossOrdinal)) null else reader.getReal(currencyWorthGrossOrdinal)
        warehouseDocDetail.baseQuantity = if (reader.isDBNull(baseQuantityOrdinal)) null else reader.getReal(baseQuantityOrdinal)
        warehouseDocDetail.realised = if (reader.isDBNull(realisedOrdinal)) null else reader.getReal(realisedOrdinal)
        warehouseDocDetail.customerId = if (reader.isDBNull(customerIdOrdinal)) null else reader.getInt32(customerIdOrdinal)
        warehouseDocDetail.tradeOperationId = if (reader.isDBNull(tradeOperationIdOrdinal)) null else reader.getInt32(tradeOperationIdOrdinal)
        // The issue date is the only column read through getDateTime.
        warehouseDocDetail.issueDate = if (reader.isDBNull(issueDateOrdinal)) null else reader.getDateTime(issueDateOrdinal)

        return warehouseDocDetail
    }
}
