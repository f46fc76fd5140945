/*
 * Builds the category list query: all categories by name by default, or, once entity data holds a
 * WarehouseId, a query narrowed to that warehouse with bound parameters. The default template is
 * set first, so null entity data or a missing WarehouseId returns with a working query that has no
 * parameters. A LibraryException goes to ExceptionHandler, leaving whichever template was set
 * last.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.entity.EntityType

class ProductCategoryListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery(entityData)
    }

    private fun prepareQuery(entityData: EntityData?) {

        var query = "select CategoryId, Name from dbo_ProductCategory order by Name"
        setQueryTemplate(query)

        if (entityData == null)
            return

        try
        {
            val entity = Entity( EntityType.ProductCategory.value)
            val warehouseId : Int? = entityData.getValue( entity, "WarehouseId" ) as Int?
            val parameterValue : Int? = entityData.getValue( entity, "ParameterValue" ) as Int?
            val productCategoryId : Int?  = entityData.getValue( entity, "ProductCategoryId" ) as Int?

            if (warehouseId == null ) return

            val parameterList: MutableList<DbParameterSingleValue> = ArrayList<DbParameterSingleValue>()
            if ( productCategoryId != null )
            {
                // Example: category 7 and warehouse 3 give category 7 plus every default category
                // of warehouse 3 or of no warehouse; this branch has no order by.
                query = "select CategoryId, Name from dbo_ProductCategory where CategoryId = @ProductCategoryId OR (IsDefault = 1 AND (WarehouseId = @WarehouseId OR WarehouseId IS NULL))"
                parameterList.add(DbParameterSingleValue("@ProductCategoryId", DbType.Integer, productCategoryId))
                parameterList.add(DbParameterSingleValue("@WarehouseId", DbType.Integer, warehouseId))
            }
            else
            {
                parameterList.add(DbParameterSingleValue("@WarehouseId", DbType.Integer, warehouseId))
                parameterList.add(DbParameterSingleValue("@ParameterValue", DbType.Integer, parameterValue))
                // ParameterValue 0 lists every category of the warehouse or of no warehouse; any
                // other value, or null, keeps only the default ones.
                query = "select CategoryId, Name from dbo_ProductCategory where (WarehouseId = @WarehouseId OR WarehouseId IS NULL) and (@ParameterValue = 0 OR IsDefault = 1) order by Name"
            }

            setQueryTemplate(query)
            addParameterListWithValue(parameterList)
        }
        catch (e: LibraryException)
        {
            ExceptionHandler.handleException(e)
        }

    }
}
