/*
 * Builds a fixed select of seven barcode columns from dbo_Barcode, with no where clause,
 * parameters or ordering, and registers it through setQueryTemplate from the init block, so the
 * query is ready as soon as the object exists.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

/**
 * Query for loading Barcode records.
 */
class BarcodeListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    private val _entityData: EntityData? = entityData

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val sb = StringBuilder()
        sb.append("select ")
        sb.append("BarcodeId, ")
        sb.append("WarId, ")
        sb.append("BarCode, ")
        sb.append("ProductId, ")
        sb.append("UnitId, ")
        sb.append("DefQuantity, ")
        sb.append("Description ")
        sb.append("from dbo_Barcode")
        val query = sb.toString()
        setQueryTemplate(query)
    }
}
