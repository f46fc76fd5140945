/*
 * Builds the SQL for a list of history documents of type 1 that have a named customer. Optional
 * filters limit it by customer and by a product appearing in the document's warehouse detail rows.
 * prepareQuery, run from the constructor, sets the template, then binds @CustomerId and
 * @ProductUniqueId through createParameterList, which reads each value from EntityData when it
 * holds one for the DocumentList entity. Several columns are aliased or constant, such as
 * DocumentId copied from HistoryDocId and an empty StatusOpis.
 */
package pl.zallatia.android.wapromobile.repository.document.historyDoc

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.repository.query.QueryParameter

class HistoryDocumentListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    private val _entityData: EntityData? = entityData
    /**
     * Both labels are read inside prepareQuery, so they must stay declared above the init block.
     * Initializers run in declaration order, so a label placed after the block would still be null
     * when the SQL is built.
     */
    private val DocTypeFaktura = "Faktura"
    private val DocTypeParagon = "Paragon"

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // Since WHERE keeps only H.Type = 1, TypeDescription shows the label of whichever branch
        // value equals 1, or '' if neither does. The LEFT JOIN combined with the non-empty name
        // test drops every document lacking a named customer. The product filter matches when any
        // dbo_WarehouseDocDetail row has TradeDocumentId equal to HistoryDocId and the requested
        // ProductUniqueId.
        val queryTemplate =
            "SELECT H.HistoryDocId, H.HistoryDocId as DocumentId, H.CustomerId, H.Type" +
                    ", H.Status, H.Number, DATE(H.IssueDate) as IssueDate, DATE(H.IssueDate) as CreateDate" +
                    ", coalesce(C.Name, '') as Name, H.WorthNet, H.WorthGross, '' as StatusOpis, " +
                    "case H.Type when ${DocumentType.Faktura.value} then '$DocTypeFaktura' " +
                    " when ${DocumentType.Paragon.value} then '$DocTypeParagon' " +
                    "else '' end as TypeDescription, null as Color" +
                    " FROM dbo_HistoryDoc H" +
                    " LEFT JOIN dbo_Customer C ON H.CustomerId = C.CustomerId" +
                    " WHERE H.Type = 1 AND (C.Name IS NOT NULL AND C.Name != '')" + // Only type 1 and only when the customer has a name
                    " AND (@CustomerId IS NULL OR H.CustomerId = @CustomerId)" + // Filter by customer if provided
                    " AND (@ProductUniqueId IS NULL OR EXISTS (" +
                    "SELECT 1 FROM dbo_WarehouseDocDetail WD WHERE WD.TradeDocumentId = H.HistoryDocId" +
                    " AND WD.ProductUniqueId = @ProductUniqueId))"
        setQueryTemplate(queryTemplate)

        try {
            val filterParamList = listOfNotNull(
                QueryParameter("CustomerId", null, DbType.Integer),
                QueryParameter("ProductUniqueId", null, DbType.Integer)
            ).toMutableList()
            addParameterListWithValue(
                createParameterList(filterParamList, _entityData)
            )
        } catch (e: Exception) {
            // A failure in createParameterList is reported, not thrown, and leaves the template
            // with no parameters bound.
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val entity =
                Entity(EntityType.DocumentList.value)
            return parameters.map { queryParameter ->
                val parameterName = queryParameter.name
                var parameterValue = queryParameter.value

                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        parameterName,
                        entity
                    )
                )
                    // Without EntityData, or without a value for the name, the null default stays
                    // and that filter's IS NULL branch admits every row.
                    parameterValue = entityData.getValue(entity, parameterName)

                DbParameterSingleValue(
                    "@$parameterName",
                    queryParameter.type,
                    parameterValue
                )
            }
        }
    }
}
