/*
 * Sets a fixed select of CurrencyId, Symbol and Rate over every dbo_Currency row as the query
 * template during construction, with no parameters or ordering.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

/**
 * Query for loading Currency records.
 */
class CurrencyListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val sb = StringBuilder()
        sb.append("SELECT CurrencyId, Symbol, Rate FROM dbo_Currency")
        val query = sb.toString()
        setQueryTemplate(query)
    }
}
