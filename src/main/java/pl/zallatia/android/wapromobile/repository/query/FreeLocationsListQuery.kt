/*
 * Lists the locations whose unit rows allow a given unit, either for any product or for the given
 * product. The constructor sets the join query and then binds @ProductId and @UnitId.
 * createParameterList reads their values from the given EntityData under the SignatureAssignment
 * entity and falls back to null.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.entity.EntityType

class FreeLocationsListQuery(private val _entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // A location is returned once per matching dbo_LocationUnit row, so several matching rows
        // repeat it. Rows with no ProductId count as open to any product. If @UnitId is null, the
        // equality test is never true in SQL and no rows come back. A null @ProductId still lets
        // the product-free rows through.
        var query = "SELECT l.LocationId, l.Name FROM dbo_Location l " +
                "INNER JOIN dbo_LocationUnit lu ON lu.LocationId = l.LocationId " +
                "WHERE (lu.ProductId IS NULL OR lu.ProductId = @ProductId) " +
                "AND lu.UnitId = @UnitId"

        setQueryTemplate(query)
        try {
            addParameterListWithValue(
                createParameterList(
                    listOf(
                        QueryParameter("ProductId", null, DbType.Integer),
                        QueryParameter("UnitId", null, DbType.Integer)
                    ), _entityData
                )
            )
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        /**
         * Builds the '@'-prefixed parameters in the given order, each value taken from entityData
         * when it is reported there.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val dbParameters: MutableList<DbParameterSingleValue> = ArrayList()
            val signatureAssignmentEntity = Entity(EntityType.SignatureAssignment.value)
            for (parameter in parameters) {
                val parameterName = parameter.name
                var parameterValue = parameter.value
                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        parameterName,
                        signatureAssignmentEntity
                    )
                ) {
                    parameterValue =
                        entityData.getValue(signatureAssignmentEntity, parameterName)
                }
                dbParameters.add(
                    DbParameterSingleValue(
                        "@$parameterName",
                        parameter.type,
                        parameterValue
                    )
                )
            }
            return dbParameters
        }
    }
}
