/*
 * Lists the products assigned to one product in AssOrder order, with amounts, unit and a highlight
 * colour. The constructor sets the template and binds @ProductId in one step. A LibraryException
 * while reading the id is only printed, and the parameter stays unbound.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import android.graphics.Color
import pl.zallatia.android.wapromobile.entity.EntityType

class ProductAssignmentListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        try {
            prepareQuery(entityData)
        } catch (e: LibraryException) {
            e.printStackTrace()
        }
    }

    @Throws(LibraryException::class)
    private fun prepareQuery(entityData: EntityData?) {
        // The left join keeps assignments whose assigned product is missing, with a null Name.
        // Rows of type 'K' get a dark red ARGB colour, others black.
        val query =
            "select P.Name as Name, " + "PA.Amount as Amount, " + "PA.MinAmount as MinAmount, " + "PA.Unit as Unit, PA.AmountAssignment as AmountAssignment, " + "case when PA.Type = 'K' then " + Color.rgb(
                168,
                25,
                29
            ) + " else " + Color.BLACK + " end as HighlightColor " + "from dbo_ProductAssignment PA " + "left join dbo_Product P on P.ProductId = PA.ProductAssignedId " + "where PA.ProductId = @ProductId " + "order by PA.AssOrder"
        setQueryTemplate(query)

        // Without entityData the id is 0.
        val productId = if (entityData != null)
            entityData.getValue(Entity(EntityType.ProductWarehouse.value), "ProductId") as Int?
        else
            0

        val dbParameters = ArrayList<DbParameterSingleValue>()
        dbParameters.add(DbParameterSingleValue("@ProductId", DbType.Integer, productId))

        addParameterListWithValue(dbParameters)
    }
}
