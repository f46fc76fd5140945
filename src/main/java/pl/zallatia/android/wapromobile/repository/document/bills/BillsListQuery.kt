/*
 * Builds the SQL that lists one customer's bills from dbo_Bill together with their days overdue
 * and the amount still to pay. The constructor runs prepareQuery, which reads the
 * ShowPayerBills_ON_OFF parameter to decide which bills count as the customer's, sets the template
 * and then binds @CustomerId and @Type through createParameterList. createParameterList gives each
 * parameter its own default value and replaces it with the value found under the DocumentList
 * entry of the entity data when that entry supplies the name. Exceptions raised while binding go
 * to ExceptionHandler instead of leaving the constructor.
 */
package pl.zallatia.android.wapromobile.repository.document.bills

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
import pl.zallatia.android.wapromobile.repository.query.QueryParameter

class BillsListQuery(entityData: EntityData?) :
    DbExecuteSingleQuery() {
    /**
     * Declared above the init block, so it already holds the constructor argument when
     * prepareQuery runs; Kotlin runs initializers in declaration order.
     */
    private val _entityData: EntityData? = entityData

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // The value 2 is passed alongside the type; any result other than 0 or 1, 2 included,
        // takes the else branch below.
        val showPayerBills: Int =
            ParameterManager.getInteger(ParameterType.ShowPayerBills_ON_OFF, 2)

        // Overdue is the whole number of days from PaymentDate to today, clamped at 0, with " dni"
        // appended: due ten days ago gives "10 dni", due tomorrow gives a difference of -1 and so
        // "0 dni". WorthToPay is WorthGross minus WorthPayments, e.g. 100 - 40 = 60. A null @Type
        // makes coalesce compare b.Type with itself, so every type passes.
        queryTemplate =
            "select b.BillId, b.Type, b.PayerId, b.DocumentId, b.Number, DATE(b.IssueDate) as IssueDate, DATE(b.CreateDate) as CreateDate, " +
                    "DATE(b.PaymentDate) as PaymentDate, b.WorthGross, b.WorthPayments, b.UserId, cast( b.Paid as text) as Paid, " +
                    "cast( cast( round( case when ( julianday(Date('now')) - julianday(Date(b.PaymentDate)) ) <= 0 then 0 " +
                    "else ( julianday(Date('now')) - julianday(Date(b.PaymentDate)) ) end, 0 ) as INTEGER ) as TEXT )|| ' dni' as Overdue, " +
                    "(b.WorthGross - b.WorthPayments) as WorthToPay " +
                    "from dbo_Bill b, dbo_Customer c where ((b.PayerId = c.CustomerId " +
                    when (showPayerBills) {
                        // With 0 only bills whose payer is the customer itself are listed.
                        0 -> ""
                        // With 1, bills issued to the customer are listed as well, even when
                        // someone else pays them.
                        1 -> " or b.CustomerId = @CustomerId"
                        else -> " or b.PayerId = c.PayerId"
                    } +
                    ") and b.Type = coalesce(@Type, b.Type)" +
                    " and c.CustomerId = @CustomerId)"
        try {
            val list: MutableList<QueryParameter> = ArrayList<QueryParameter>()
            // Both defaults are null; unless the entity data supplies CustomerId, c.CustomerId =
            // NULL matches no customer and the list comes back empty.
            list.add(QueryParameter("CustomerId", null, DbType.Integer))
            list.add(QueryParameter("Type", null, DbType.Integer))
            addParameterListWithValue(createParameterList(list, _entityData))
        } catch (ex: java.lang.Exception) {
            // If createParameterList throws, the template stays set but no parameters are added.
            ExceptionHandler.handleException(ex)
        }
    }

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val result: MutableList<DbParameterSingleValue> = ArrayList<DbParameterSingleValue>()
            // The same DocumentList key is used for every parameter lookup.
            val documentListKey: Entity = Entity(EntityType.DocumentList.value)
            for (parameter in parameters) {
                val name: String? = parameter.name
                var value: Any? = parameter.value
                // The default value is kept unless entityData exists and reports a value for this
                // name under the DocumentList key.
                if ((entityData != null) && entityData.isEntityValueFromDataCollection(
                        name,
                        documentListKey
                    )
                ) {
                    value = entityData.getValue(documentListKey, name)
                }
                // The "@" prefix makes the name match the placeholder in the template; output
                // order follows the input list.
                result.add(
                    DbParameterSingleValue(
                        "@" + name,
                        parameter.type,
                        value
                    )
                )
            }
            return result
        }
    }
}
