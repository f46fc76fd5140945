/*
 * Builds an unfiltered, unordered select of RegionId and Name from dbo_Region and sets it as the
 * query template during construction. No parameters are added, so every region row is returned.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

/**
 * Query for loading Region records.
 * Notice: this uses dbo_Region, NOT dbo_Country!
 */
class CountryRegionListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val sb = StringBuilder()
        sb.append("select ")
        sb.append("RegionId, ")
        sb.append("Name ")
        sb.append("from dbo_Region")
        val query = sb.toString()
        setQueryTemplate(query)
    }
}
