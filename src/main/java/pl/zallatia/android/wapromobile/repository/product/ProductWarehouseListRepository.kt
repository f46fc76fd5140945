/*
 * Builds a read-only table of per-warehouse stock for products, for a product list screen. getData
 * asks preapreReader for a reader over SelectProductWarehouseDataQuery, filtered by category,
 * product type and available quantity taken from EntityData. Each row is copied into an array
 * whose slots follow the *Index constants, so those constants must match the column order in
 * createColumns. Price and stock-state columns that the query does not return get fixed
 * placeholder values. The elapsed time of each load is logged.
 */
package pl.zallatia.android.wapromobile.repository.product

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

import kotlin.jvm.JvmStatic

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository
import pl.zallatia.android.wapromobile.repository.query.QueryParameter

class ProductWarehouseListRepository(repositoryIdentity: RepositoryIdentity) :BaseListDbDataRepository(){

    init {
        identity = repositoryIdentity
    }

    /**
     * Resolved once per instance from the configured database; preapreReader runs its query
     * through it.
     */
    private val _connector: IDbConnector =
        DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName()).dbConnector

    /**
     * The order here fixes each column's position, and the *Index constants in the companion
     * object must match it. Color, at position 18, has no index constant and is never filled, so
     * it stays null.
     */
    override fun createColumns(): DataColumnCollection {
        val columns = DataColumnCollection()

        columns.add(DataColumn("ProductId"))
        columns.add(DataColumn("ProductUniqueId"))
        columns.add(DataColumn("CategoryId"))
        columns.add(DataColumn("Name"))
        columns.add(DataColumn("CatalogIndex"))
        columns.add(DataColumn("TradeIndex"))
        columns.add(DataColumn("WarehouseName"))
        columns.add(DataColumn("LocalStock"))
        columns.add(DataColumn("Available"))
        columns.add(DataColumn("UnitName"))
        columns.add(DataColumn("WarehouseId"))
        columns.add(DataColumn("ProductTypeIcon"))

        columns.add(DataColumn("NetPrice"))
        columns.add(DataColumn("GrossPrice"))
        columns.add(DataColumn("UnitId"))
        columns.add(DataColumn("StockAvailable"))
        columns.add(DataColumn("PriceCalculated"))
        columns.add(DataColumn("InStock"))
        columns.add(DataColumn("Color"))

        columns.add(DataColumn("Stock"))
        columns.add(DataColumn("StockMinimum"))
        columns.add(DataColumn("StockMaximum"))

        return columns
    }

    /**
     * Reads all rows at once into a DataTable wrapped in Data with the given specification.
     * clientInformation is not used.
     */
    override fun getData(
        clientInformation: ClientRequestInfo,
        entityData: EntityData?,
        dataSpecification: DataSpecification
    ): IData {

        val startTime = SystemClock.elapsedRealtime()

        val dataTable = DataTable()
        val columns: DataColumnCollection = createColumns()
        dataTable.loadColumns(columns)

        // One array slot per column; slots that are not assigned stay null.
        val length = columns.size

        val reader = preapreReader(entityData)

        // Ordinals are looked up once before the loop, not on every row.
        val productIdOrdinal = reader.getOrdinal("ProductId")
        val productUniqueIdOrdinal = reader.getOrdinal("ProductUniqueId")
        val categoryIdOrdinal = reader.getOrdinal("CategoryId")
        val nameOrdinal = reader.getOrdinal("Name")
        val catalogIndexOrdinal = reader.getOrdinal("CatalogIndex")
        val tradeIndexOrdinal = reader.getOrdinal("TradeIndex")
        val warehouseNameOrdinal = reader.getOrdinal("WarehouseName")
        val localStockOrdinal = reader.getOrdinal("LocalStock")
        val availableOrdinal = reader.getOrdinal("Available")
        val unitNameOrdinal = reader.getOrdinal("UnitName")
        val warehouseIdOrdinal = reader.getOrdinal("WarehouseId")
        val productTypeIconOrdinal = reader.getOrdinal("ProductTypeIcon")

        val stockOrdinal = reader.getOrdinal("Stock")
        val stockMinimumOrdinal = reader.getOrdinal("StockMinimum")
        val stockMaximumOrdinal = reader.getOrdinal("StockMaximum")

        while (reader.nextResult()) {

            val rowValues: Array<Any?> = Array(length) { null }

            rowValues[ProductIdIndex] = reader.getInt32(productIdOrdinal)
            rowValues[ProductUniqueIdIndex] = reader.getInt32(productUniqueIdOrdinal)
            rowValues[CategoryIdIndex] =
                if (reader.isDBNull(categoryIdOrdinal)) null else reader.getInt32(
                    categoryIdOrdinal
                )
            rowValues[NameIndex] =
                if (reader.isDBNull(categoryIdOrdinal)) null else reader.getString(nameOrdinal)
            rowValues[CatalogIndexIndex] =
                if (reader.isDBNull(categoryIdOrdinal)) null else reader.getString(
                    catalogIndexOrdinal
                )
            rowValues[TradeIndexIndex] =
                if (reader.isDBNull(categoryIdOrdinal)) null else reader.getString(tradeIndexOrdinal)
            rowValues[WarehouseNameIndex] = reader.getString(warehouseNameOrdinal)
            rowValues[LocalStockIndex] = reader.getDouble(localStockOrdinal)
            rowValues[AvailableIndex] = reader.getDouble(availableOrdinal)
            rowValues[UnitNameIndex] =
                if (reader.isDBNull(categoryIdOrdinal)) null else reader.getString(unitNameOrdinal)
            rowValues[WarehouseIdIndex] = reader.getInt32(warehouseIdOrdinal)
            rowValues[ProductTypeIconIndex] = reader.getInt32(productTypeIconOrdinal)

            // Columns with no source in the query are given fixed values: zero prices,
            // PriceCalculated 0, InStock "1", and no unit id or stock availability.
            rowValues[NetPriceIndex] = 0.0F
            rowValues[GrossPriceIndex] = 0.0F
            rowValues[UnitIdIndex] = null
            rowValues[StockAvailableIndex] = null
            rowValues[PriceCalculatedIndex] = 0
            rowValues[InStockIndex] = "1"

            // Stock is the raw pw.LocalStock, not converted by the unit rate like LocalStock and
            // Available. A null becomes zero.
            rowValues[StockIndex] =
                if (reader.isDBNull(stockOrdinal)) 0.0F else reader.getDouble(stockOrdinal)

            rowValues[StockMinimumIndex] =
                if (reader.isDBNull(stockMinimumOrdinal)) 0.0F else reader.getDouble(
                    stockMinimumOrdinal
                )

            rowValues[StockMaximumIndex] =
                if (reader.isDBNull(stockMaximumOrdinal)) 0.0F else reader.getDouble(
                    stockMaximumOrdinal
                )


            dataTable.loadDataRow(rowValues)
        }

        reader.close()

        val data = Data(dataTable)
        data.specification = dataSpecification

        val endTime = SystemClock.elapsedRealtime()

        // Load time in milliseconds, measured with the monotonic elapsedRealtime clock.
        Log.i("Product list", "Time = " + (endTime - startTime) + " ms")

        return data
    }

    /**
     * Puts the configured number of decimal places into the query text, then adds three filter
     * parameters whose defaults EntityData can override.
     */
    private fun preapreReader(entityData: EntityData?): IDataReader {
        val query = DbExecuteSingleQuery()

        // Falls back to 2 places both when the parameter is missing and when reading it throws.
        var decimalPlaces = 2
        try {
            decimalPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces) ?: 2
        } catch (_: Exception) {
        }

        // The precision is written into the SQL text rather than bound as a parameter, in all
        // three round calls.
        query.queryTemplate = SelectProductWarehouseDataQuery.replace(
            "#decimalPlaces#",
            decimalPlaces.toString()
        )


        val parameters = mutableListOf<QueryParameter>()
        // A null value makes coalesce(@X, column) compare the column with itself, so no filter is
        // applied to rows where that column is non-null.
        parameters.add(QueryParameter("ProductTypeId", null, DbType.Integer))
        parameters.add(QueryParameter("CategoryId", null, DbType.Integer))
        // The default lets nearly every row through. For example, LocalStock 5 and LocalReserved 2
        // gives 3 > -10000. The filter uses raw stock, before dividing by the conversion rate.
        parameters.add(QueryParameter("Available", -10000, DbType.Integer))

        val params = createParameterList(parameters, entityData)
        query.addParameterListWithValue(params)

        return _connector.executeReader(query)
    }

    companion object {
        /**
         * Quantities are divided by the product unit's conversion rate, or by 1.0 when the left
         * join finds none. For example, LocalStock 10, LocalReserved 4, rate 4 and 2 places give
         * LocalStock 2.5 and Available 2.5 - 1.0 = 1.5. Only warehouses assigned under the
         * Warehouse card, products with WarehouseLock 0, and the sale unit's name are returned.
         */
        private val SelectProductWarehouseDataQuery =
            "select p.ProductId, pw.ProductUniqueId, p.CategoryId, p.Name, p.CatalogIndex, p.TradeIndex, w.Name as WarehouseName, round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), " +
                    "#decimalPlaces#" +
                    " ) as LocalStock, round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), " +
                    "#decimalPlaces#" +
                    " ) - round( coalesce(pw.LocalReserved, 0.0) / coalesce( pu.ConversionRate, 1.0 ), " +
                    "#decimalPlaces#" +
                    " ) as Available, u.Name as UnitName, pw.WarehouseId, p.ProductType as ProductTypeIcon, pw.LocalStock as Stock, pw.StockMinimum, pw.StockMaximum from dbo_ProductWarehouse pw join dbo_Product p on (pw.ProductId = p.ProductId) left outer join dbo_ProductUnit pu on (pu.ProductUniqueId = pw.ProductUniqueId and pu.UnitId = pw.UnitId), dbo_ResourceAssignment ra, dbo_Warehouse w, dbo_Unit u where ra.AppCardId = ${AppCardIdentifier.Warehouse.value} and ra.SourceId = w.WarehouseId and w.WarehouseId = pw.WarehouseId and p.WarehouseLock = 0 and u.UnitId = pw.SaleUnitId and p.CategoryId = coalesce( @CategoryId, p.CategoryId) and p.ProductType = coalesce( @ProductTypeId, p.ProductType) and (coalesce(pw.LocalStock, 0.0) - coalesce(pw.LocalReserved, 0.0)) > @Available "

        /**
         * Turns each QueryParameter into a bound parameter named with a leading @. The value comes
         * from entityData when it holds one for that name on a Product entity; otherwise the
         * parameter's default is used. With null entityData, every default is kept.
         */
        @JvmStatic
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): MutableList<DbParameterSingleValue> {
            val params = mutableListOf<DbParameterSingleValue>()
            // A Product entity used only as the key for looking up values in entityData.
            val entity = Entity(EntityType.Product.value)

            for (parameter in parameters) {
                val parameterName = parameter.name
                var parameterValue = parameter.value
                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        parameterName,
                        entity
                    )
                ) {
                    parameterValue = entityData.getValue(entity, parameterName)
                }

                params.add(
                    DbParameterSingleValue(
                        "@" + parameterName,
                        parameter.type,
                        parameterValue
                    )
                )
            }

            return params
        }

        /**
         * Array positions in each row; each must equal its column's position in createColumns.
         */
        private const val ProductIdIndex = 0
        private const val ProductUniqueIdIndex = 1
        private const val CategoryIdIndex = 2
        private const val NameIndex = 3
        private const val CatalogIndexIndex = 4
        private const val TradeIndexIndex = 5
        private const val WarehouseNameIndex = 6
        private const val LocalStockIndex = 7
        private const val AvailableIndex = 8
        private const val UnitNameIndex = 9
        private const val WarehouseIdIndex = 10
        private const val ProductTypeIconIndex = 11
        private const val NetPriceIndex = 12;
        private const val GrossPriceIndex = 13;
        private const val UnitIdIndex = 14;
        private const val StockAvailableIndex = 15;
        private const val PriceCalculatedIndex = 16;
        private const val InStockIndex = 17;
        /**
         * 19, not 18, because position 18 is the Color column.
         */
        private const val StockIndex = 19;
        private const val StockMinimumIndex = 20;
        private const val StockMaximumIndex = 21;

        private const val FLOAT_INIT_VALUE = 0.0F;
    }
}
