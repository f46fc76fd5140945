/*
 * Lists the id, name and symbol of every warehouse, with no join, filter or parameter.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

class WarehouseForDocWerifyListQuery(): DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val queryStr = "select w.WarehouseId, w.Name, w.Symbol from dbo_Warehouse w"
        queryTemplate = queryStr
    }
}
