/*
 * Lists the payment forms for one chosen form, or all forms when none is chosen. It also adds the
 * cash payment form named by the CashPaymentId parameter. The constructor wraps prepareQuery, so
 * any failure goes to ExceptionHandler, including one while reading that parameter; in that case
 * the template is never set.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

class PaymentFormListAuditedQuery(private val _entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        try {
            prepareQuery()
        } catch (ex: java.lang.Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    @Throws(java.lang.Exception::class)
    private fun prepareQuery() {
        // This is read before the template is built because its value is written into the SQL text
        // rather than bound; a null id becomes 0.
        val cashPaymentId = ParameterManager.getInteger(ParameterType.CashPaymentId)
        // The union removes duplicate rows, so the cash form shows once even when the first branch
        // already returns it. Example: @PaymentFormId 5 and cash id 1 give forms 5 and 1; a null
        // @PaymentFormId gives every form.
        val query = "select distinct PaymentFormId, Name, TermReceivables, TermLiabilities" +
                " from dbo_PaymentForm" +
                " where PaymentFormId = coalesce( @PaymentFormId, PaymentFormId )" +
                " union select PaymentFormId, Name, TermReceivables, TermLiabilities" +
                " from dbo_PaymentForm" +
                " where PaymentFormId = " + String.format("%d", cashPaymentId ?: 0)
        setQueryTemplate(query)

        try {
            addParameterListWithValue(
                createParameterList(
                    listOf(QueryParameter("PaymentFormId", null, DbType.Integer)),
                    _entityData
                )
            )
        } catch (ex: java.lang.Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    companion object {
        /**
         * Each parameter gets an '@' name, its declared type, and the PaymentForm value from
         * entityData when one is reported for that name.
         */
        @JvmStatic
        @Throws(java.lang.Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val dbParameters = mutableListOf<DbParameterSingleValue>()

            val paymentFormEntity = Entity(EntityType.PaymentForm.value)

            for (parameter in parameters) {
                val parameterName = parameter.name
                var parameterValue = parameter.value

                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        parameterName,
                        paymentFormEntity
                    )
                ) {
                    parameterValue = entityData.getValue(paymentFormEntity, parameterName)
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
