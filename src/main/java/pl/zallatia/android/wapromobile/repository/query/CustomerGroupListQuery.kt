/*
 * Builds a select of GroupId, PriceId, Discount and Name from dbo_CustomerGroup ordered by Name
 * and sets it as the query template during construction. No parameters are bound, so every group
 * row is returned.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

/**
 * Query for loading CustomerGroup records.
 */
class CustomerGroupListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val sb = StringBuilder()
        sb.append("select ")
        sb.append("GroupId, ")
        sb.append("PriceId, ")
        sb.append("Discount, ")
        sb.append("Name ")
        sb.append("from dbo_CustomerGroup ")
        sb.append("order by Name")
        val query = sb.toString()
        setQueryTemplate(query)
    }
}
