/*
 * Selects the active tax rates, ordered by Sort, as a fixed query that binds no parameters.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

class TaxListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    private val queryStr = "select TaxId, VatCode, Name, Rate, Active, Sort from dbo_StawkaVat where Active = 1 order by Sort"

    init {
        queryTemplate = queryStr
    }

}
