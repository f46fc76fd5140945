/*
 * Lists payments with a display amount and a status colour from one fixed template.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import android.graphics.Color

class PaymentListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        setQueryTemplate(SelectQuery)
    }

    companion object {
        /**
         * Amount is divided by 100.0, which gives a decimal result. The colours are packed ARGB
         * ints written into the SQL as numbers: green for Status 1, red otherwise.
         */
        private val SelectQuery = "select DocumentNumber, CurrencySymbol, PaymentDate, Amount / 100.0 as Amount, " +
                "CASE Status WHEN 1 THEN " + Color.rgb(
            0,
            128,
            0
        ) + " ELSE " + Color.RED + " END as Color " +
                " from dbo_Payment"
    }
}
