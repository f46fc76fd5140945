/*
 * Builds the query that returns a product's purchase unit from its warehouse row at conversion
 * rate 1.0, with the unit name and a divisibility text: Divisible 0 gives NoButtonText, and any
 * other value, null included, gives YesButtonText. With @ProductUniqueId null, coalesce makes the
 * filter match every warehouse row, so the purchase units of all products are returned. Parameters
 * are bound through createParameterList from the ProductWarehouse entity of entity data, and
 * errors while binding are only printed.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.WaproDictionary.NoButtonText
import pl.zallatia.android.wapromobile.WaproDictionary.YesButtonText
import pl.zallatia.android.wapromobile.entity.EntityType

class ProductUnitPurchaseQuery(private val _entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val selectQuery =
            ("select pw.ProductUniqueId, u.UnitId as UnitId, " +
                    "1.0 as ConversionRate, u.Name as UnitName, " +
                    "case when u.Divisible = 0 then '" + NoButtonText + "' else '" + YesButtonText + "' end as DivisibleText " +
                    "from dbo_ProductWarehouse pw, dbo_Unit u " +
                    "where u.UnitId = pw.PurchaseUnitId and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) ")

        queryTemplate = selectQuery

        try {
            val paramList =
                ArrayList<QueryParameter>()
            paramList.add(QueryParameter("ProductUniqueId", null, DbType.Integer))
            // TradeOperation defaults to 1 and is bound even though this SQL reads only
            // @ProductUniqueId.
            paramList.add(QueryParameter("TradeOperation", 1, DbType.Integer))
            addParameterListWithValue(createParameterList(paramList, _entityData))
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {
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

                if (entityData != null) {
                    if (entityData.isEntityValueFromDataCollection(
                            paramName,
                            entity
                        )
                    ) {
                        paramValue = entityData.getValue(
                            entity,
                            paramName
                        )
                    }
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
