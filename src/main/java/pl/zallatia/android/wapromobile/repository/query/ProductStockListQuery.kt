/*
 * Builds the stock query that lists, per product and warehouse, local stock, reserved and
 * available quantities in the sale unit, with warehouse and unit names. The number of rounding
 * places comes from the QuantityDecPlaces parameter and is written into the SQL text before
 * queryTemplate is set. The optional WarehouseId, ProductUniqueId and ProductId filters are bound
 * through createParameterList from the ProductWarehouse entity of entity data; each filter left
 * null matches every row through coalesce.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

class ProductStockListQuery(private val _entityData: EntityData?) :
    DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // Stays 2 when reading the parameter throws; a null result is turned into 2 below.
        var _quantityDecimalPlaces : Int? = 2

        try {
            _quantityDecimalPlaces = ParameterManager.getInteger(ParameterType.QuantityDecPlaces)
        } catch (e: Exception) {
        }

        val placesstr = (_quantityDecimalPlaces ?: 2).toString()

        // Quantities are converted by the conversion rate of the sale unit, and a missing
        // rate counts as 1.0. Available subtracts the already rounded values. For example, stock
        // 10, reserved 3, rate 3 and 2 places give 3.33 - 1.0 = 2.33. The where clause tests pw
        // columns, so products without a warehouse row are not listed.
        val selectQuery =
                "select p.ProductId, pw.ProductUniqueId, w.Name as WarehouseName, " +
                "round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) as LocalStock, " +
                "round( coalesce(pw.LocalReserved, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) as LocalReserved, " +
                "round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) - " +
                "round( coalesce(pw.LocalReserved, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) as Available, " +
                "u.Name as UnitName, pw.WarehouseId from dbo_Product p left outer join dbo_ProductWarehouse pw on (pw.ProductId = p.ProductId) " +
                "left outer join dbo_ProductUnit pu on (pu.ProductUniqueId = pw.ProductUniqueId and pu.UnitId = pw.SaleUnitId), dbo_Warehouse w, dbo_Unit u " +
                "where w.WarehouseId = pw.WarehouseId and u.UnitId = pw.SaleUnitId " +
                "and pw.WarehouseId = coalesce( @WarehouseId, pw.WarehouseId ) " +
                "and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) " +
                "and p.ProductId = coalesce( @ProductId, p.ProductId )"

        // All four #decimalPlaces# markers are replaced, so with QuantityDecPlaces 3 each round
        // call gets 3 places; the raw text with markers is never used as SQL.
        queryTemplate = selectQuery.replace("#decimalPlaces#", placesstr)

        try {
            val paramList = ArrayList<QueryParameter>()
            // Every filter defaults to null, so a key missing from entity data leaves that filter
            // open; for example, only WarehouseId 5 lists all products in warehouse 5.
            paramList.add(QueryParameter("WarehouseId", null, DbType.Integer))
            paramList.add(QueryParameter("ProductUniqueId", null, DbType.Integer))
            paramList.add(QueryParameter("ProductId", null, DbType.Integer))
            addParameterListWithValue(createParameterList(paramList, _entityData))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {

        /**
         * Copies each parameter to an @-prefixed DbParameterSingleValue in list order, replacing
         * the default only when entity data reports the name in the ProductWarehouse entity;
         * exceptions from entity data reach prepareQuery, which prints them.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
                parameters: MutableList<QueryParameter>,
                entityData: EntityData?
        ): List<DbParameterSingleValue> {

            val dbParameterList = ArrayList<DbParameterSingleValue>()

            val entity = Entity( EntityType.ProductWarehouse.value)

            for (param: QueryParameter in parameters)
            {
                val paramName = param.name
                var paramValue = param.value

                if (entityData != null) {
                    if (entityData.isEntityValueFromDataCollection(paramName, entity)) {
                        paramValue = entityData.getValue(entity, paramName)
                    }
                }
                dbParameterList.add(DbParameterSingleValue("@$paramName", param.type, paramValue))
            }

            return dbParameterList
        }
    }
}
