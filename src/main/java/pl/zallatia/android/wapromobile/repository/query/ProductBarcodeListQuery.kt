/*
 * Builds the SQL that lists one product's barcodes with unit, default quantity, description,
 * barcode id and warehouse name, and binds the product id to it. The constructor runs prepareQuery
 * once: it sets queryTemplate, then adds the single @ProductId parameter. A LibraryException
 * raised there is only printed, so the object is still built, possibly without its parameter.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.entity.EntityType

class ProductBarcodeListQuery(entityData: EntityData?) :
    DbExecuteSingleQuery() {


    init {
        try {
            prepareQuery(entityData)
        } catch (ex: LibraryException) {
            ex.printStackTrace()
        }
    }

    @Throws(LibraryException::class)
    private fun prepareQuery(entityData: EntityData?) {
        // Left joins keep a barcode even when its unit, warehouse row or warehouse is missing.
        // Unit falls back to the warehouse row's unit when the barcode's own unit name is null or
        // the text 'null'. A null IsDeletedByMobUser counts as not deleted.
        val query =
                    "select " +
                    "B.BarCode as Name, " +
                    "case " +
                    "when ifnull(U.Name,'null') = 'null' then U2.Name " +
                    "else U.Name " +
                    "end as Unit, " +
                    "B.DefQuantity as DefQuantity, " +
                    "B.Description as Description, " +
                    "B.BarcodeId as BarcodeId, " +
                    "w.Name as WarName " +
                    "from dbo_Barcode B " +
                    "left join dbo_ProductWarehouse P on " +
                    "P.ProductId = B.ProductId AND " +
                    "P.WarehouseId = B.WarId " +
                    "left join dbo_unit U on "+
                    "U.UnitId = B.UnitId "+
                    "left join dbo_unit U2 on "+
                    "U2.UnitId = P.UnitId "+
                    "left join dbo_Warehouse w on " +
                    "B.WarId = w.WarehouseId " +
                    "where B.ProductId = @ProductId and " +
                    "IFNULL(B.IsDeletedByMobUser,0) = 0 "

        queryTemplate = query

        // Null entity data binds 0; otherwise the ProductId value of the ProductWarehouse entity
        // is cast, so it must be an Int or null.
        val _productId : Int?   = if (entityData != null) entityData.getValue( Entity( EntityType.ProductWarehouse.getValue()), "ProductId" ) as Int? else 0
        val parameterList: MutableList<DbParameterSingleValue> =
                ArrayList<DbParameterSingleValue>()
        parameterList.add(
                DbParameterSingleValue(
                        "@ProductId",
                        DbType.Integer,
                        _productId
                )
        )

        addParameterListWithValue(parameterList)
    }
}
