/*
 * Lists a customer's producer orders that have Status 0. The query object sets its template and
 * binds @CustomerId during construction. The customer id comes from the given EntityData when it
 * holds one under the DocumentList entity; otherwise it stays null.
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

class OrderProducerDocumentListQuery(private val _entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // DATE(OrderDate) returns only the date part, so the time of day is dropped. A null
        // @CustomerId makes CustomerId=@CustomerId unknown for each row, so nothing is returned.
        val query =
            "SELECT DocumentId, NumOrderProd, CustomerId, DATE(OrderDate) as OrderDate, PaymentFormId, PaymentTerm, Status, Remarks, WarehouseId, AlertPointer " +
                    "FROM dbo_DocOrderProducer WHERE CustomerId=@CustomerId AND Status=0"
        setQueryTemplate(query)
        try {
            addParameterListWithValue(
                createParameterList(
                    listOf(QueryParameter("CustomerId", null, DbType.Integer)),
                    _entityData
                )
            )
        } catch (e: java.lang.Exception) {
            // If reading values fails, no parameter is bound while the template stays set.
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        /**
         * Keeps the given parameter order and adds the '@' prefix the template uses. It prefers
         * the DocumentList value in entityData over the parameter's own value.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val dbParameters: MutableList<DbParameterSingleValue> = arrayListOf()

            val entityDocumentList = Entity(EntityType.DocumentList.value)
            for (parameter in parameters) {
                var parameterName = parameter.name
                var parameterValue = parameter.value
                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        parameterName,
                        entityDocumentList
                    )
                ) {
                    parameterValue = entityData.getValue(entityDocumentList, parameterName)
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
