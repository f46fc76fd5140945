/*
 * Returns a fixed two-row list of individual price sources, each a label with its SourceType code,
 * from literal selects.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

class IndividualPriceSourceListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // Ordering by Name descending puts the customer row before the customer-group row.
        val query = "select 'Cena indywidualna kontrahenta' as Name, 2 as SourceType " +
                " union select 'Cena indywidualna grupy kontrahenta' as Name, 32 as SourceType" +
                " order by Name desc"
        setQueryTemplate(query)
    }
}
