/*
 * Selects the payment forms flagged Active = 1 with their receivable and liability terms; the
 * template is set on construction and takes no parameters.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

class PaymentFormListActiveQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        setQueryTemplate("select PaymentFormId, Name, TermReceivables, TermLiabilities from dbo_PaymentForm where Active = 1")
    }
}
