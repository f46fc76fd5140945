/*
 * Lists prices from the dbo_Price table, or from an in-memory ProductPriceList turned into literal
 * selects when the given EntityData carries one. The constructor reads the list first. It calls
 * createStaticQuery when the list is present and prepareQuery otherwise.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPrice

class PriceListQuery(_entityData: EntityData?) : DbExecuteSingleQuery() {
    private var _priceList: List<ProductPrice>? = null

    init {
        if (_entityData != null) {
            val productPriceEntity = Entity(EntityType.ProductPrice.value)

            if (_entityData.isEntityValueFromDataCollection("ProductPriceList", productPriceEntity))
                try {
                    _priceList = _entityData.getValue(
                        productPriceEntity,
                        "ProductPriceList"
                    ) as List<ProductPrice>?
                } catch (e: LibraryException) {
                    // A failed read leaves the list null, so the table query is used.
                    e.printStackTrace()
                }
        }

        if (_priceList != null) {
            createStaticQuery()
        } else {
            prepareQuery()
        }
    }

    private fun prepareQuery() {
        val query = "select PriceId, Name from dbo_Price order by Name"
        setQueryTemplate(query)
    }

    private fun createStaticQuery() {
        // Matches no row unless at least one price is left to list
        var query = "select PriceId, Name from dbo_Price where PriceId=-999"
        var i = 0

        if (_priceList != null && !_priceList!!.isEmpty()) {
            val sb = StringBuilder()
            for (productPriceData in _priceList!!) {
                // Deleted entries are skipped and not counted, so the first kept entry gets no
                // leading union.
                if (productPriceData.state === EntityState.Deleted)
                    continue
                i++
                if (i != 1)
                    sb.append(" union ")
                sb.append(" select ")
                // A null id is written as 0, and single quotes in the name are doubled for the SQL
                // literal. Example: entries (1, A) and (2, B's) give select 1 as PriceId, 'A' as
                // Name union select 2 as PriceId, 'B''s' as Name order by Name.
                sb.append(productPriceData.priceId ?: 0)
                sb.append(" as PriceId, '")
                sb.append(productPriceData.name?.replace("'", "''"))
                sb.append("' as Name ")
            }

            if (sb.isNotEmpty()) query = sb.append(" order by Name ").toString()
        }

        setQueryTemplate(query)
    }
}
