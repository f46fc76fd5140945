/*
 * Lists user messages newest first, with a preview of each body, an optional Status filter and a
 * row cap. prepareQuery declares the defaults: Limit is 10000 and Status is null.
 * createParameterList then replaces each default with the value found in the entity data under the
 * UserMessage entity, matched by parameter name. Exceptions while binding are printed, so the
 * constructor does not throw.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue

import pl.zallatia.android.wapromobile.entity.EntityType

class UserMessageListQuery(private val entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // MessageShort holds the first 100 characters of the body. With @Status null, coalesce
        // compares Status with itself, which matches every row whose Status is not null.
        queryTemplate = "select MessageId, MessageDate, MessageBody,  substr(MessageBody,1,100) as MessageShort, Status from dbo_Message " +
                        "where Status = coalesce( @Status, Status ) " +
                        "order by MessageDate desc " +
                        "limit @Limit"

        try {
            val queryParameters: MutableList<QueryParameter> = ArrayList()
            // When the entity data gives no Limit, at most 10000 messages are returned.
            queryParameters.add(QueryParameter("Limit", 10000, DbType.Integer))
            queryParameters.add(QueryParameter("Status", null, DbType.Integer))
            addParameterListWithValue(createParameterList(queryParameters, entityData))
        }
        catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    companion object {

        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(parameters: List<QueryParameter>, entityData: EntityData?): List<DbParameterSingleValue> {
            val queryParameterList: MutableList<DbParameterSingleValue> = ArrayList()
            val documentEntity = Entity(EntityType.UserMessage.value)
            for (parameter in parameters) {
                var hasEntityParameterValue = false
                val parameterName = parameter.name
                var parameterValue = parameter.value

                if (entityData != null) {
                    // The key looked up is the bare parameter name, such as "Status", without the
                    // '@' prefix.
                    hasEntityParameterValue = entityData.isEntityValueFromDataCollection(parameterName, documentEntity)
                }
                if (hasEntityParameterValue) {
                    // This line is reached only when entityData was non-null, because the flag
                    // starts false and is set only inside that check.
                    parameterValue = entityData!!.getValue(documentEntity, parameterName)
                }

                queryParameterList.add(DbParameterSingleValue("@$parameterName", parameter.type, parameterValue))
            }
            return queryParameterList
        }

    }
}
