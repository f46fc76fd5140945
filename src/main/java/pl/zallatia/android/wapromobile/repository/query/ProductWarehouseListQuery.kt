/*
 * Builds the product stock list for the warehouses assigned to the Warehouse app card, giving
 * stock and available quantities in the sale unit, with prices and unit columns zeroed or null.
 * The number of decimal places comes from the QuantityDecPlaces parameter and is written into the
 * SQL text before setQueryTemplate, so the template holds literal numbers rather than a bound
 * value. The warehouse, category and product type filters match every row when their parameter is
 * null, through coalesce.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

class ProductWarehouseListQuery(private val _entityData: EntityData?): DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // Stock is divided by the ProductUnit rate for the sale unit if such a row exists, else by
        // 1.0; ProductType 2 always shows 0.0. Available rounds stock and reserved separately
        // before subtracting, and is 0.0 when reserved exceeds stock. Example with 2 places: stock
        // 10, reserved 3, rate 4 gives 2.5 - 0.75 = 1.75.
        var query = "select p.ProductId, pw.ProductUniqueId, p.CategoryId, p.Name, p.CatalogIndex, p.TradeIndex, w.Name as WarehouseName, " +
                "case p.ProductType when 2 then 0.0 " +
                "else round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) " +
                "end as LocalStock, " +

                "case p.ProductType when 2 then 0.0 " +
                "else " +
                "case when coalesce(pw.LocalStock,0.0) - coalesce(pw.LocalReserved,0.0) < 0 then 0.0 " +
                "else round( coalesce(pw.LocalStock, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) " +
                "- round( coalesce(pw.LocalReserved, 0.0) / coalesce( pu.ConversionRate, 1.0 ), #decimalPlaces# ) " +
                "end " +
                "end as Available, " +
                "0.0 as NetPrice, " +
                "0.0 as GrossPrice, " +
                "u.Name as UnitName, pw.WarehouseId, p.ProductType as ProductTypeIcon, null as ConversionRate, null as UnitId, 0 as PriceCalculated, '' as StockAvailable " +
                "from dbo_ProductWarehouse pw join dbo_Product p on (pw.ProductId = p.ProductId) left outer join dbo_ProductUnit pu on (pu.ProductUniqueId = pw.ProductUniqueId and pu.UnitId = pw.SaleUnitId), " +
                "dbo_ResourceAssignment ra, dbo_Warehouse w, dbo_Unit u " +
                "where ra.AppCardId = " + AppCardIdentifier.Warehouse.value + " " +
                "and ra.SourceId = w.WarehouseId " +
                "and w.WarehouseId = pw.WarehouseId " +
                "and u.UnitId = pw.SaleUnitId " +
                "and pw.WarehouseId = coalesce( @WarehouseId, pw.WarehouseId ) " +
                "and p.CategoryId = coalesce( @CategoryId, p.CategoryId) " +
                "and p.ProductType = coalesce( @ProductTypeId, p.ProductType) " +
                "and (coalesce(pw.LocalStock, 0.0) - coalesce(pw.LocalReserved, 0.0)) > @Available ";

        // The value stays 2 when the parameter reads as null or the read throws; a
        // QuantityDecPlaces of 3, for example, yields round(..., 3).
        var decimalPlaces = 2;
        try {
            val dp = ParameterManager.getInteger(ParameterType.QuantityDecPlaces);
            if (dp != null) {
                decimalPlaces = dp;
            }
        } catch (ex: Exception) {
            // keeps the default number of decimal places
        }

        // Replaces all three placeholders, case-sensitively. It must run before setQueryTemplate,
        // which receives the string exactly as it is at that point.
        query = query.replace("#decimalPlaces#", decimalPlaces.toString(), false);
        setQueryTemplate(query);

        try {
            var parameters = ArrayList<QueryParameter>();
            parameters.add(QueryParameter("WarehouseId", null, DbType.Integer));
            parameters.add(QueryParameter("ProductTypeId", null, DbType.Integer));
            parameters.add(QueryParameter("CategoryId", null, DbType.Integer));
            // The @Available filter compares raw stock minus reserved, not divided by the
            // conversion rate. The default of -10000 drops only rows at or below that difference,
            // while a value of 0 from the entity data keeps only rows with positive free stock.
            parameters.add(QueryParameter("Available", -10000, DbType.Integer));

            // If building the list throws, the trace is printed and no parameters are added here.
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
            // Unlike the unit queries, values are looked up under the Product entity; each name
            // gets the @ prefix used in the SQL.
            val entity = Entity(EntityType.Product.value)

            for (parameter in parameters) {
                val name = parameter.name;
                var value = parameter.value;

                if (entityData != null && entityData.isEntityValueFromDataCollection(name, entity)) {
                    value = entityData.getValue(entity, name);
                }

                result.add(DbParameterSingleValue("@" + name, parameter.type, value))
            }

            return result;
        }
    }
}
