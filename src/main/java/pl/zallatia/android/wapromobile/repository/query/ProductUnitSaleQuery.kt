/*
 * Builds a single query that returns each warehouse product row's sale unit, with a fixed
 * conversion rate of 1.0, the unit name and a yes/no text for whether the unit is divisible. The
 * constructor sets the SQL template first and then binds the parameters. A null @ProductUniqueId
 * turns the coalesce into pw.ProductUniqueId = pw.ProductUniqueId, which matches every row.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.entity.EntityType

class ProductUnitSaleQuery(private val _entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        setQueryTemplate(
                "select pw.ProductUniqueId, u.UnitId as UnitId, 1.0 as ConversionRate, u.Name as UnitName, " +
                        "case when u.Divisible = 0 then '" + WaproDictionary.NoButtonText + "' " +
                        "else '" + WaproDictionary.YesButtonText + "' end as DivisibleText " +
                        "from dbo_ProductWarehouse pw, dbo_Unit u " +
                        "where u.UnitId = pw.saleUnitId and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) "
        )

        // If building the list throws, the stack trace is printed and addParameterListWithValue is
        // not reached, so no parameters are added.
        try {
            var parameters = ArrayList<QueryParameter>();
            parameters.add(QueryParameter("ProductUniqueId", null, DbType.Integer));
            parameters.add(QueryParameter("TradeOperation", 1, DbType.Integer));

            addParameterListWithValue(createParameterList(parameters, _entityData));
        } catch (ex: Exception) {
            ex.printStackTrace();
        }
    }

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(parameters: List<QueryParameter>, entityData: EntityData?): List<DbParameterSingleValue>  {
            var result = java.util.ArrayList<DbParameterSingleValue>();
            val entity = Entity(EntityType.ProductWarehouse.value)

            for (parameter in parameters) {
                val name = parameter.name;
                var value = parameter.value;

                // A default is replaced only when entity data is present and its check for that
                // name under the ProductWarehouse entity passes; each name gets the @ prefix used
                // in the SQL.
                if (entityData != null && entityData.isEntityValueFromDataCollection(name, entity)) {
                    value = entityData.getValue(entity, name);
                }

                result.add(DbParameterSingleValue("@" + name, parameter.type, value))
            }

            return result;
        }
    }
}
