/*
 * Returns a fixed list of six product types with ids 0 to 5, built from literal rows joined by
 * union all inside a derived table, so it needs no database table or parameter and ignores
 * entityData.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

class ProductTypeListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        queryTemplate = SelectQuery
    }

    companion object {
        private const val SelectQuery = "select ProductTypeId, Name from ( " +
                "select 0 as ProductTypeId, 'Towar' as Name " +
                "union all select 1, 'Usługa' " +
                "union all select 2, 'Opakowanie' " +
                "union all select 3, 'Produkt' " +
                "union all select 4, 'Materiał' " +
                "union all select 5, 'Kaucja' " +
                ") dbo_ProductType"
    }
}
