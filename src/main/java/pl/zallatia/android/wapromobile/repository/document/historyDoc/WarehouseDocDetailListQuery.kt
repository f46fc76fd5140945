/*
 * Builds the SQL for warehouse document detail rows with their unit name, optionally limited to
 * one trade document. Detail rows belong to a document through TradeDocumentId, the same link the
 * history document query uses for its product filter. prepareQuery, run from the constructor, sets
 * the template and binds @TradeDocumentId via createParameterList. That method takes the value
 * from EntityData when it holds one for the DocumentList entity.
 */
package pl.zallatia.android.wapromobile.repository.document.historyDoc

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.query.QueryParameter

class WarehouseDocDetailListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {
    private val _entityData: EntityData? = entityData

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // When @TradeDocumentId is null every detail row is returned. The LEFT JOIN keeps rows
        // without a unit, with UnitName as ''. Number is the detail id as text, and StatusOpis,
        // Color and NumberColor are constants.
        val queryTemplate =
            "SELECT WD.WarehouseDocDetailId, WD.WarehouseDocDetailId as DocumentId, WD.TradeDocumentId" +
                    ", WD.ProductUniqueId, WD.Quantity, WD.NetPrice, WD.GrossPrice" +
                    ", WD.WorthNet, WD.WorthGross, WD.TaxCode, WD.Discount" +
                    ", DATE(WD.IssueDate) as IssueDate, DATE(WD.IssueDate) as CreateDate" +
                    ", cast(WD.WarehouseDocDetailId as text) as Number" +
                    ", '' as StatusOpis, 0 as Color, null as NumberColor" +
                    ", coalesce(U.Name, '') as UnitName" +
                    " FROM dbo_WarehouseDocDetail WD" +
                    " LEFT JOIN dbo_Unit U ON WD.UnitId = U.UnitId" +
                    " WHERE (@TradeDocumentId IS NULL OR WD.TradeDocumentId = @TradeDocumentId)"
        setQueryTemplate(queryTemplate)

        try {
            val filterParamList = listOfNotNull(
                QueryParameter("TradeDocumentId", null, DbType.Integer)
            ).toMutableList()
            addParameterListWithValue(
                createParameterList(filterParamList, _entityData)
            )
        } catch (e: Exception) {
            // A failure while building the parameter is reported here and leaves the query without
            // it bound.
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
                    // Without EntityData, or when it holds no TradeDocumentId, the null default
                    // stays and the filter admits all rows.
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
