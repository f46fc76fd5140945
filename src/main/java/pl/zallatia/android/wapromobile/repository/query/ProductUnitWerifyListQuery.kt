/*
 * Builds the list of units a product can be counted in during verification, and picks one of two
 * SQL texts when the object is constructed. canShowFullList reads the CanChangeUnitWhileWerify
 * parameter once, so a later change to that setting affects only queries built afterwards. The
 * short text returns the warehouse row's own unit at rate 1.0. The full text merges ProductUnit
 * rows with fallback warehouse units and orders the result by UnitId. Parameters are bound after
 * the template, and their defaults are replaced from the entity data.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

class ProductUnitWerifyListQuery(private val _entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    /**
     * Returns true only when the parameter reads as the integer 1; a null value, any other number
     * or an exception during the read all give false.
     */
    private fun canShowFullList(): Boolean {
        try {
            val canChange = ParameterManager.getInteger(ParameterType.CanChangeUnitWhileWerify);
            if (canChange != null && canChange == 1) {
                return true
            }
        } catch (ex: Exception) {
            // an unreadable parameter means the short list
        }

        return false;
    }

    private fun prepareQuery() {
        // In the full list, part one gives every ProductUnit row with its own rate and
        // divisibility, using the unit's flag when the row's flag is null. Part two adds the sale
        // unit (@TradeOperation 1) or the purchase unit at rate 1.0 if no ProductUnit row holds
        // it. Part three adds pw.UnitId at rate 1.0 if no ProductUnit row holds it and the last
        // not exists finds no uncovered trade unit. Example: ProductUnit units 5 and 3, sale unit
        // 3 and pw.UnitId 7 give 3 and 5, then nothing, then 7.
        setQueryTemplate(
            if (!canShowFullList()) {
                "select pw.ProductUniqueId, u.UnitId as UnitId, 1.0 as ConversionRate, u.Name as UnitName, " +
                        "case when u.Divisible = 0 then '" + WaproDictionary.NoButtonText + "' " +
                        "else '" + WaproDictionary.YesButtonText + "' end as DivisibleText " +
                        "from dbo_ProductWarehouse pw, dbo_Unit u " +
                        "where u.UnitId = pw.UnitId and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) "
            } else {
                "select pu.ProductUniqueId, pu.UnitId as UnitId, pu.ConversionRate as ConversionRate, u.Name as UnitName, " +
                        "case when coalesce( pu.Divisible, u.Divisible ) = 0 then '" + WaproDictionary.NoButtonText + "' " +
                        "else '" + WaproDictionary.YesButtonText + "' end as DivisibleText " +
                        "from dbo_ProductUnit pu, dbo_Unit u " +
                        "where u.UnitId = pu.UnitId and pu.ProductUniqueId = coalesce( @ProductUniqueId, pu.ProductUniqueId ) " +
                        "union all " +
                        "select pw.ProductUniqueId, u.UnitId as UnitId, 1.0 as ConversionRate, u.Name as UnitName, " +
                        "case when u.Divisible = 0 then '" + WaproDictionary.NoButtonText + "' " +
                        "else '" + WaproDictionary.YesButtonText + "' end as DivisibleText " +
                        "from dbo_ProductWarehouse pw, dbo_Unit u " +
                        "where u.UnitId = case when @TradeOperation = 1 then pw.SaleUnitId else pw.PurchaseUnitId end and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) " +
                        "and not exists (select null " +
                        "                  from dbo_ProductUnit pu1 " +
                        "                  where pu1.ProductUniqueId = pw.ProductUniqueId " +
                        "                and pu1.UnitId = (case when @TradeOperation = 1 then pw.SaleUnitId else pw.PurchaseUnitId end) ) " +
                        "union all " +
                        "select pw.ProductUniqueId, u.UnitId as UnitId, 1.0 as ConversionRate, u.Name as UnitName, " +
                        "case when u.Divisible = 0 then '" + WaproDictionary.NoButtonText + "' " +
                        "else '" + WaproDictionary.YesButtonText + "' end as DivisibleText " +
                        "from dbo_ProductWarehouse pw, dbo_Unit u " +
                        "where u.UnitId = pw.UnitId and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) " +
                        "and not exists (select null " +
                        "                  from dbo_ProductUnit pu1 " +
                        "                  where pu1.ProductUniqueId = pw.ProductUniqueId " +
                        "                and pu1.UnitId = pw.UnitId ) " +
                        "and not exists (select null " +
                        "                 from dbo_ProductWarehouse pw, dbo_Unit u " +
                        "                 where u.UnitId = case when @TradeOperation = 1 then pw.SaleUnitId else pw.PurchaseUnitId end " +
                        "                 and pw.ProductUniqueId = coalesce( @ProductUniqueId, pw.ProductUniqueId ) " +
                        "                 and not exists (select null " +
                        "                                 from dbo_ProductUnit pu1 " +
                        "                                 where pu1.ProductUniqueId = pw.ProductUniqueId " +
                        "                                 and pu1.UnitId = (case when @TradeOperation = 1 then pw.SaleUnitId else pw.PurchaseUnitId end) ) " +
                        "                ) " +
                        "order by UnitId";
            }
        )


        // A failure while building the list is only printed, and addParameterListWithValue is then
        // not reached.
        try {
            var parameters = ArrayList<QueryParameter>();
            parameters.add(QueryParameter("ProductUniqueId", null, DbType.Integer));
            // TradeOperation 1 selects the sale unit in the full list's case expressions; any
            // other value from the entity data switches them to the purchase unit.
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

                // Values are looked up under the ProductWarehouse entity. A parameter keeps its
                // default when entity data is null or the check for its name fails, and every name
                // is sent with an @ prefix.
                if (entityData != null && entityData.isEntityValueFromDataCollection(name, entity)) {
                    value = entityData.getValue(entity, name);
                }

                result.add(DbParameterSingleValue("@" + name, parameter.type, value))
            }

            return result;
        }
    }
}
