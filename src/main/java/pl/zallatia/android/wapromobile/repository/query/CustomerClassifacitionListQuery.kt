/*
 * Builds a select of ClassificationId and Name from dbo_CustomerClassification sorted by Name and
 * sets it as the query template from the init block. No parameters are added, so every
 * classification row is returned.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

/**
 * Query for loading CustomerClassification records.
 */
class CustomerClassifacitionListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val sb = StringBuilder()
        sb.append("select ")
        sb.append("ClassificationId, ")
        sb.append("Name ")
        sb.append("from dbo_CustomerClassification ")
        sb.append("order by Name")
        val query = sb.toString()
        setQueryTemplate(query)
    }
}
