/*
 * Selects every delivery form's id, company id and name, with no filter, parameters or ordering,
 * and sets the template once on construction.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

class DeliveryFormListQuery(private val _entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val query = "select DeliveryFormId, CompanyId, Name from dbo_DeliveryForm"
        setQueryTemplate(query)
    }
}
