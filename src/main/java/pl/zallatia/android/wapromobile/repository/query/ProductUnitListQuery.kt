/*
 * Builds the query for the units a product can be entered in, with conversion rate and a yes/no
 * divisibility text from WaproDictionary. The DetailSaveMode parameter chooses between a short
 * list, holding only the warehouse unit, and a full list that also holds the product's extra units
 * and its sale or purchase unit. Both forms filter by @ProductUniqueId, and the full one also
 * reads @TradeOperation. Both values come from the ProductWarehouse entity of entity data, with
 * defaults null and 1.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.WaproDictionary.NoButtonText
import pl.zallatia.android.wapromobile.WaproDictionary.YesButtonText
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

class ProductUnitListQuery (private val _entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    // Full list only for save modes 0 and 2; a missing or unreadable parameter gives the short list
    private val canShowFullList: Boolean
        get() {

            // The value is computed on every read and has no backing field, so it works from init
            // even though it is declared below it; -1 stands for no usable mode.
            var saveMode = -1
            try {
                val parameter =
                    ParameterManager.getInteger(ParameterType.DetailSaveMode)
                if (parameter != null) saveMode = parameter
            } catch (ex: Exception) {
            }
            return saveMode == 0 || saveMode == 2
        }

    private fun prepareQuery() {
        val selectQuery: String
        // The short list has one row: the warehouse unit at rate 1.0. Divisible 0 gives
        // NoButtonText; any other value, null included, gives YesButtonText.
        if (!this.canShowFullList) {
            selectQuery =
                ("select pw.ProductUniqueId, u.UnitId as UnitId, " +
                        "1.0 as ConversionRate, u.Name as UnitName, " +
                        "case when u.Divisible = 0 then '" + NoButtonText + "' else '" + YesButtonText + "' end as DivisibleText " +
                        "from dbo_ProductWarehouse pw, dbo_Unit u " +
                        "where u.UnitId = pw.UnitId and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) ")
        } else {
            // The full list, sorted by UnitId, has three union parts. The first holds every
            // ProductUnit row, whose divisible flag falls back to the unit's. The second holds the
            // sale unit when TradeOperation is 1, else the purchase unit, at 1.0 if that unit has
            // no ProductUnit row. The third holds the warehouse unit at 1.0 if it has no
            // ProductUnit row and the second part is empty. Example: base unit 1 and sale unit 5
            // stored at 12 give unit 1 at 1.0 and unit 5 at 12.
            selectQuery =
                ("select pu.ProductUniqueId, pu.UnitId as UnitId, " +
                        "pu.ConversionRate as ConversionRate, u.Name as UnitName, " +
                        "case when coalesce( pu.Divisible, u.Divisible ) = 0 then '" + NoButtonText + "' else '" + YesButtonText + "' end as DivisibleText " +
                        "from dbo_ProductUnit pu, dbo_Unit u where u.UnitId = pu.UnitId and pu.ProductUniqueId = coalesce( @ProductUniqueId, pu.ProductUniqueId ) " +
                        "union all " +
                        "select pw.ProductUniqueId, u.UnitId as UnitId, 1.0 as ConversionRate, u.Name as UnitName, " +
                        "case when u.Divisible = 0 then '" + NoButtonText + "' else '" + YesButtonText + "' end as DivisibleText " +
                        "from dbo_ProductWarehouse pw, dbo_Unit u where u.UnitId = case when @TradeOperation = 1 then pw.SaleUnitId " +
                        "else pw.PurchaseUnitId end and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) " +
                        "and not exists (select null from dbo_ProductUnit pu1 where pu1.ProductUniqueId = pw.ProductUniqueId " +
                        "and pu1.UnitId = (case when @TradeOperation = 1 then pw.SaleUnitId else pw.PurchaseUnitId end) ) " +
                        "union all select pw.ProductUniqueId, u.UnitId as UnitId, 1.0 as ConversionRate, u.Name as UnitName, " +
                        "case when u.Divisible = 0 then '" + NoButtonText + "' else '" + YesButtonText + "' end as DivisibleText " +
                        "from dbo_ProductWarehouse pw, dbo_Unit u where u.UnitId = pw.UnitId and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) " +
                        "and not exists (select null from dbo_ProductUnit pu1 where pu1.ProductUniqueId = pw.ProductUniqueId " +
                        "and pu1.UnitId = pw.UnitId ) " +
                        "and not exists (select null from dbo_ProductWarehouse pw, dbo_Unit u " +
                        "where u.UnitId = case when @TradeOperation = 1 then pw.SaleUnitId else pw.PurchaseUnitId end " +
                        "and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) " +
                        "and not exists (select null from dbo_ProductUnit pu1 where pu1.ProductUniqueId = pw.ProductUniqueId " +
                        "and pu1.UnitId = (case when @TradeOperation = 1 then pw.SaleUnitId else pw.PurchaseUnitId end) ) ) " +
                        "order by UnitId")
        }

        queryTemplate = selectQuery

        try {
            val paramList =
                ArrayList<QueryParameter>()
            paramList.add(QueryParameter("ProductUniqueId", null, DbType.Integer))
            // TradeOperation defaults to 1, which picks the sale unit in the full list unless
            // entity data holds another value; it is bound for the short query too, whose SQL does
            // not read it.
            paramList.add(QueryParameter("TradeOperation", 1, DbType.Integer))
            addParameterListWithValue(createParameterList(paramList, _entityData))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
        /**
         * Same mapping as the stock and price queries: each parameter becomes an @-prefixed value,
         * taken from the ProductWarehouse entity of entity data when that entity holds the name,
         * else the default; null entity data keeps every default.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(parameters: List<QueryParameter>, entityData: EntityData?): List<DbParameterSingleValue> {
            val dbParameterList =
                ArrayList<DbParameterSingleValue>()
            val entity = Entity(
                EntityType.ProductWarehouse.value
            )
            for (param in parameters) {
                val paramName = param.name
                var paramValue: Any? = param.value
                entityData?.let {
                    if (it.isEntityValueFromDataCollection(paramName, entity))
                        paramValue = it.getValue(entity, paramName)
                }
                dbParameterList.add(
                    DbParameterSingleValue(
                        "@$paramName",
                        param.type,
                        paramValue
                    )
                )
            }
            return dbParameterList
        }
    }
}
