/*
 * Selects every payment form with its receivable and liability terms, unfiltered and unordered,
 * and sets this fixed template once on construction.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

class PaymentFromListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val query = "select PaymentFormId, Name, TermReceivables, TermLiabilities from dbo_PaymentForm"

        setQueryTemplate(query)
    }
}
