/*
 * Reads one stored history document and its line items from the app's local database and turns the
 * rows into HistoryDoc and WarehouseDocDetail objects. Both public methods follow the same path:
 * they build a single-query object with one @HistoryDocId parameter, run it through the shared
 * connector, pass each row to a private mapper, and close the reader before returning. The
 * line-item query matches rows on their TradeDocumentId column. The same id value therefore
 * selects both the header row and its line items. No state is kept between calls apart from the
 * connector.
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
import pl.zallatia.android.wapromobile.entity.document.HistoryDoc
import pl.zallatia.android.wapromobile.entity.document.WarehouseDocDetail

class HistoryDocRepository
{

    // Resolved once when the repository is built; both queries run through this same connector.
    private val connector : IDbConnector

    init
    {
        // The lookup goes through the Application singleton, so the repository can only be built
        // once that singleton can supply its application context. The database is chosen by the
        // name that Configuration returns.
        connector = DataBaseManager.getInstance(Application.getInstance().getApplication().applicationContext).getDbManager(Configuration.getDatabaseName()).getDbConnector()
    }

    // Returns the header mapped from the first row of the result, or null when the query yields no
    // row.
    fun findDoc(historyDocId: Int?): HistoryDoc?
    {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        // The parameter name must match the @HistoryDocId placeholder in SelectQuery, or the value
        // will not be bound.
        list.add(DbParameterSingleValue("@HistoryDocId", DbType.Integer, historyDocId))
        query.setQueryTemplate(SelectQuery)
        query.setParameterList(list)
        val reader = connector.executeReader(query)
        val doc =
                if (reader.nextResult())
                    createEntity(reader = reader)
                else
                    null
        // The reader is closed only after mapping, because createEntity still reads from it.
        reader.close()
        return  doc
    }

    // Returns every line whose TradeDocumentId equals the given id, in the order the database
    // yields them, because the query has no ORDER BY. An id with no matching lines gives an empty
    // list, not null.
    fun loadDetailCollection(historyDocId : Int?): List<WarehouseDocDetail>
    {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(DbParameterSingleValue("@HistoryDocId", DbType.Integer, historyDocId))
        query.setQueryTemplate(SelectDetailCollectionQuery)
        query.setParameterList(list)
        val reader = connector.executeReader(query)
        val details = ArrayList<WarehouseDocDetail>()

        // Each nextResult call moves to the next row and returns false once the rows run out, so
        // the loop maps each row exactly once.
        while (reader.nextResult())
        {
            details.add(createDetailEntity(reader))
        }

        reader.close()

        return details
    }

    // Maps the row the reader currently points at. Ordinals are looked up by column name, so every
    // name here must match a column selected in SelectQuery. The statement order does not matter.
    private fun createEntity(reader: IDataReader): HistoryDoc
    {
        val historyDocIdOrdinal = reader.getOrdinal("HistoryDocId")
        val typeOrdinal = reader.getOrdinal("Type")
        val statusOrdinal = reader.getOrdinal("Status")
        val warehouseIdOrdinal = reader.getOrdinal("WarehouseId")
        val customerIdOrdinal = reader.getOrdinal("CustomerId")
        val payerIdOrdinal = reader.getOrdinal("PayerId")
        val userIdOrdinal = reader.getOrdinal("UserId")
        val numberOrdinal = reader.getOrdinal("Number")
        val issueDateOrdinal = reader.getOrdinal("IssueDate")
        val discountOrdinal = reader.getOrdinal("Discount")
        val worthNetOrdinal = reader.getOrdinal("WorthNet")
        val worthGrossOrdinal = reader.getOrdinal("WorthGross")
        val remarksOrdinal = reader.getOrdinal("Remarks")
        val currencySymbolOrdinal = reader.getOrdinal("CurrencySymbol")
        val currencyConverterOrdinal = reader.getOrdinal("CurrencyConverter")

        val entity = HistoryDoc()

        // The id is read without a null check. The row was matched by HistoryDocId =
        // @HistoryDocId, and an SQL equality never matches NULL, so this column cannot be NULL in
        // a returned row.
        entity.historyDocId = reader.getInt32(historyDocIdOrdinal)
        // Every other column is tested for database NULL first. A missing value then becomes
        // Kotlin null instead of whatever default the typed getter would return.
        entity.type = if(reader.isDBNull(typeOrdinal)) null else reader.getInt32(typeOrdinal)
        entity.status = if(reader.isDBNull(statusOrdinal)) null else reader.getInt32(statusOrdinal)
        entity.warehouseId = if(reader.isDBNull(warehouseIdOrdinal)) null else reader.getInt32(warehouseIdOrdinal)
        entity.customerId = if(reader.isDBNull(customerIdOrdinal)) null else reader.getInt32(customerIdOrdinal)
        entity.payerId = if(reader.isDBNull(payerIdOrdinal)) null else reader.getInt32(payerIdOrdinal)
        entity.userId = if(reader.isDBNull(userIdOrdinal)) null else reader.getInt32(userIdOrdinal)
        entity.number = if(reader.isDBNull(numberOrdinal)) null else reader.getString(numberOrdinal)
        entity.issueDate = if(reader.isDBNull(issueDateOrdinal)) null else reader.getDateTime(issueDateOrdinal)
        // Discount, both worth columns and the currency converter are read as floating-point
        // values through getReal.
        entity.discount = if(reader.isDBNull(discountOrdinal)) null else reader.getReal(discountOrdinal)
        entity.worthNet = if(reader.isDBNull(worthNetOrdinal)) null else reader.getReal(worthNetOrdinal)
        entity.worthGross = if(reader.isDBNull(worthGrossOrdinal)) null else reader.getReal(worthGrossOrdinal)
        entity.remarks = if(reader.isDBNull(remarksOrdinal)) null else reader.getString(remarksOrdinal)
        entity.currencySymbol = if(reader.isDBNull(currencySymbolOrdinal)) null else reader.getString(currencySymbolOrdinal)
        entity.currencyConverter = if(reader.isDBNull(currencyConverterOrdinal)) null else reader.getReal(currencyConverterOrdinal)

        return entity
    }

    // Maps the current row to a line item in the same way as createEntity. For example, a row with
    // TaxCode NULL and Quantity 2.5 yields taxCode null and quantity 2.5.
    private fun createDetailEntity(reader : IDataReader): WarehouseDocDetail
    {
        // mapowanie kolumn
        val warehouseDocDetailIdOrdinal = reader.getOrdinal("WarehouseDocDetailId")
        val tradeDocumentIdOrdinal = reader.getOrdinal("TradeDocumentId")
        val warehouseDocumentIdOrdinal= reader.getOrdinal("WarehouseDocumentId")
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

        // wypełnienie encji
        val entity = WarehouseDocDetail()
        // This is the only column read without a null check, so the mapping treats the detail id
        // as always present.
        entity.warehouseDocDetailId = reader.getInt32(warehouseDocDetailIdOrdinal)
        // The mapping allows null here, but in rows returned by SelectDetailCollectionQuery this
        // column always equals the requested id, because the query filters on it.
        entity.tradeDocumentId = if(reader.isDBNull(tradeDocumentIdOrdinal)) null else reader.getInt32(tradeDocumentIdOrdinal)
        entity.warehouseDocumentId = if(reader.isDBNull(warehouseDocumentIdOrdinal)) null else reader.getInt32(warehouseDocumentIdOrdinal)
        entity.productUniqueId = if(reader.isDBNull(productUniqueIdOrdinal)) null else reader.getInt32(productUniqueIdOrdinal)
        entity.warehouseId = if(reader.isDBNull(warehouseIdOrdinal)) null else reader.getInt32(warehouseIdOrdinal)
        entity.taxCode = if(reader.isDBNull(taxCodeOrdinal)) null else reader.getString(taxCodeOrdinal)
        entity.taxValue = if(reader.isDBNull(taxValueOrdinal)) null else reader.getReal(taxValueOrdinal)
        entity.netPrice = if(reader.isDBNull(netPriceOrdinal)) null else reader.getReal(netPriceOrdinal)
        entity.grossPrice = if(reader.isDBNull(grossPriceOrdinal)) null else reader.getReal(grossPriceOrdinal)
        entity.discount = if(reader.isDBNull(discountOrdinal)) null else reader.getReal(discountOrdinal)
        entity.quantity = if(reader.isDBNull(quantityOrdinal)) null else reader.getReal(quantityOrdinal)
        entity.unitId = if(reader.isDBNull(unitIdOrdinal)) null else reader.getInt32(unitIdOrdinal)
        entity.conversionRate = if(reader.isDBNull(conversionRateOrdinal)) null else reader.getReal(conversionRateOrdinal)
        entity.worthNet = if(reader.isDBNull(worthNetOrdinal)) null else reader.getReal(worthNetOrdinal)
        entity.worthGross = if(reader.isDBNull(worthGrossOrdinal)) null else reader.getReal(worthGrossOrdinal)
        entity.remarks = if(reader.isDBNull(remarksOrdinal)) null else reader.getString(remarksOrdinal)
        entity.currencyPriceNet = if(reader.isDBNull(currencyPriceNetOrdinal)) null else reader.getReal(currencyPriceNetOrdinal)
        entity.currencyPriceGross = if(reader.isDBNull(currencyPriceGrossOrdinal)) null else reader.getReal(currencyPriceGrossOrdinal)
        entity.currencyWorthNet = if(reader.isDBNull(currencyWorthNetOrdinal)) null else reader.getReal(currencyWorthNetOrdinal)
        entity.currencyWorthGross = if(reader.isDBNull(currencyWorthGrossOrdinal)) null else reader.getReal(currencyWorthGrossOrdinal)
        entity.baseQuantity = if(reader.isDBNull(baseQuantityOrdinal)) null else reader.getReal(baseQuantityOrdinal)
        entity.realised = if(reader.isDBNull(realisedOrdinal)) null else reader.getReal(realisedOrdinal)
        entity.customerId = if(reader.isDBNull(customerIdOrdinal)) null else reader.getInt32(customerIdOrdinal)
        entity.tradeOperationId = if(reader.isDBNull(tradeOperationIdOrdinal)) null else reader.getInt32(tradeOperationIdOrdinal)
        entity.issueDate = if(reader.isDBNull(issueDateOrdinal)) null else reader.getDateTime(issueDateOrdinal)

        return entity
    }

    // The SQL text is shared by all instances. The placeholders are bound per call through the
    // parameter lists built in findDoc and loadDetailCollection.
    companion object
    {
        // The selected column names double as the lookup keys in createEntity, so renaming or
        // removing one here makes the ordinal lookup there fail.
        private val SelectQuery : String =
                "SELECT " +
                        "H.HistoryDocId, " +
                        "H.Type, " +
                        "H.Status, " +
                        "H.WarehouseId, " +
                        "H.CustomerId, " +
                        "H.PayerId, " +
                        "H.UserId, " +
                        "H.Number, " +
                        "H.IssueDate, " +
                        "H.Discount, " +
                        "H.WorthNet, " +
                        "H.WorthGross, " +
                        "H.Remarks, " +
                        "H.CurrencySymbol, " +
                        "H.CurrencyConverter " +
                        "FROM dbo_HistoryDoc H " +
                        "WHERE H.HistoryDocId = @HistoryDocId"

        // The line items are filtered on TradeDocumentId, not on a column named after the history
        // document, and the history id is bound to that filter.
        private val SelectDetailCollectionQuery : String =
                "SELECT " +
                        "WD.WarehouseDocDetailId, " +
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

    }
}
