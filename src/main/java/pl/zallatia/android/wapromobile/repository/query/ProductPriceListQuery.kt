/*
 * Builds the query for a product's net and gross prices under each price definition, with the
 * price name and a Description column that is always null. The @ProductUniqueId parameter is taken
 * from entity data when present; left null, coalesce turns the filter into a comparison of the
 * column with itself, so prices of all products are listed. Errors while binding are only printed.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 *
 * Klasa do pobierania listy cen dla towarów na magazynie
 *
 */
class ProductPriceListQuery(private val _entityData : EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {

        val selectQuery =
                "select pp.ProductUniqueId, pp.PriceId, pp.NetPrice, pp.GrossPrice, p.Name as PriceName, null as Description " +
                "from dbo_ProductPrice pp, dbo_Price p " +
                "where p.PriceId = pp.PriceId and pp.ProductUniqueId = coalesce( @ProductUniqueId, ProductUniqueId )"

        queryTemplate = selectQuery
        try
        {
            val paramList = ArrayList<QueryParameter>()
            paramList.add(QueryParameter("ProductUniqueId", null, DbType.Integer))
            addParameterListWithValue(createParameterList(paramList, _entityData))
        }
        catch ( ex : Exception )
        {
            ex.printStackTrace()
        }
    }

    companion object {

        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(parameters: MutableList<QueryParameter>,
                                entityData : EntityData?): List<DbParameterSingleValue> {

            val dbParameterList = ArrayList<DbParameterSingleValue>()

            val entity = Entity( EntityType.ProductWarehouse.value)

            for (param : QueryParameter in parameters)
            {
                val paramName = param.name
                var paramValue = param.value

                if (entityData != null) {
                    if (entityData.isEntityValueFromDataCollection( paramName, entity )) {
                        paramValue = entityData.getValue( entity, paramName )
                    }
                }

                dbParameterList.add( DbParameterSingleValue( "@" + paramName, param.type, paramValue))
            }

            return dbParameterList
        }
    }
}
