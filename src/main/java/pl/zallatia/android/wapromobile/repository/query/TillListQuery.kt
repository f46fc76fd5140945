/*
 * Lists tills that have a resource assignment under the Till app card identifier. The identifier
 * is concatenated into the SQL text, so nothing is bound.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier

class TillListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // There is no DISTINCT, so a till with several matching assignments appears once per
        // assignment.
        queryTemplate =
            "SELECT T.TillId, T.Name, T.Symbol FROM dbo_Till T JOIN dbo_ResourceAssignment RA ON RA.AppCardId=" +
             AppCardIdentifier.Till.value + " AND RA.SourceId=T.TillId"
    }

}
