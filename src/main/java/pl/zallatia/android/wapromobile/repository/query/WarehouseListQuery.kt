/*
 * Lists warehouses that have a resource assignment under the Warehouse app card identifier,
 * optionally limited by the assignment's ReadOnly flag. prepareQuery concatenates the identifier
 * into the SQL and declares ReadOnly with a null default. createParameterList replaces that
 * default with the entity data value under the Warehouse entity when one is present. Exceptions
 * while binding are printed rather than thrown.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue

import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier

class WarehouseListQuery(private val entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // The ReadOnly test sits in the ON clause of an inner join, so it filters rows just as a
        // WHERE would. With @ReadOnly null, a warehouse with two assignments, one read-only and
        // one not, appears twice.
        queryTemplate =
            "select w.WarehouseId, w.Name, w.Symbol from dbo_Warehouse w join dbo_ResourceAssignment ra on " +
                    "( ra.AppCardId = " + AppCardIdentifier.Warehouse.value +
                    " and rA.SourceId = w.WarehouseId and ra.ReadOnly = coalesce( @ReadOnly, ra.ReadOnly ) )"

        try {
            val queryParameters: MutableList<QueryParameter> = ArrayList()
            // The explicit cast gives the null default the nullable value type expected by
            // QueryParameter.
            queryParameters.add(QueryParameter("ReadOnly", null as Any?, DbType.Integer))
            addParameterListWithValue(createParameterList(queryParameters, entityData))
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

        companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val queryParameterList: MutableList<DbParameterSingleValue> = ArrayList()
            val documentEntity = Entity(EntityType.Warehouse.value)
            for (parameter in parameters) {
                var hasEntityParameterValue = false
                val parameterName = parameter.name
                var parameterValue = parameter.value
                // The key looked up is the bare name "ReadOnly", without the '@' prefix. Without
                // entity data, or without that key, the null default is kept.
                if (entityData != null) hasEntityParameterValue =
                    entityData.isEntityValueFromDataCollection(parameterName, documentEntity)
                if (hasEntityParameterValue) parameterValue =
                    entityData!!.getValue(documentEntity, parameterName)
                queryParameterList.add(
                    DbParameterSingleValue(
                        "@$parameterName",
                        parameter.type,
                        parameterValue
                    )
                )
            }
            // Parameters come back in the same order in which they were declared.
            return queryParameterList
        }
    }
}
