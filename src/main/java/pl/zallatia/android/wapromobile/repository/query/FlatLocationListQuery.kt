/*
 * Lists flat locations, optionally narrowed to one exact name. The query object sets its SQL
 * template and binds @Name while it is constructed. The name comes from the given EntityData
 * through createParameterList when it holds one for the FlatLocation entity; otherwise @Name stays
 * null and every row is returned.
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

class FlatLocationListQuery(private val _entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // Name2 is the name with leading spaces trimmed, returned next to the untouched Name.
        var query =
            "SELECT FlatLocationId, WarehouseId, Name, LTRIM(Name) AS Name2, Description, Number FROM dbo_FlatLocation"
        // When @Name is null the OR branch is true for every row, so the filter drops out;
        // otherwise only exact matches are returned.
        query = "$query WHERE (Name = @Name OR @Name IS NULL)"

        setQueryTemplate(query)
        try {
            addParameterListWithValue(
                createParameterList(
                    listOf(QueryParameter("Name", null, DbType.Text)),
                    _entityData
                )
            )
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        /**
         * Prefixes each name with '@' and uses the FlatLocation value from entityData when one is
         * reported for that name.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val dbParameters: MutableList<DbParameterSingleValue> = ArrayList()
            val flatLocationEntity = Entity(EntityType.FlatLocation.value)
            for (parameter in parameters) {
                val parameterName = parameter.name
                var parameterValue = parameter.value
                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        parameterName,
                        flatLocationEntity
                    )
                ) {
                    parameterValue = entityData.getValue(flatLocationEntity, parameterName)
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
