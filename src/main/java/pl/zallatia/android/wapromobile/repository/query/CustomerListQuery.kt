/*
 * Builds the customer list query in one of two shapes, chosen from a stored preference at
 * construction time. The full shape reads many customer columns and joins each customer with a
 * summary of its payer's unpaid bills to pick a row color. It also filters by four parameters
 * taken from the entity data for a Customer entity. The reduced shape reads four columns with no
 * filter or parameters. In both shapes the template is set before any parameters.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager

/**
 * Query for loading the customer master data list.
 *
 * When the "customerListLowMemoryUsageMode" preference is set, loads only
 * the basic customer columns and uses no filter parameters.
 */
class CustomerListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    private val _entityData: EntityData? = entityData

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val context = Application.instance.application.applicationContext
        val prefs = SharedPreferencesManager(
            context, "appData")
        // The preference is read on every construction, so changing it affects only queries built
        // afterwards.
        val lowMemoryUsageMode = prefs.getBoolean("customerListLowMemoryUsageMode")

        val sb = StringBuilder()

        if (!lowMemoryUsageMode) {
            sb.append("select ")
            sb.append("c.CustomerId, ")
            sb.append("c.PayerId, ")
            sb.append("c.CustomerStatus, ")
            sb.append("c.GroupId, ")
            sb.append("c.ClassificationId, ")
            sb.append("c.Name, ")
            sb.append("c.FullName, ")
            sb.append("c.DistinguishFeature, ")
            sb.append("c.NIP, ")
            sb.append("c.NIPL, ")
            sb.append("c.REGON, ")
            sb.append("coalesce(c.Recipient,0) as Recipient, ")
            sb.append("coalesce(c.Supplier,0) as ")
            sb.append("Supplier, ")
            sb.append("coalesce(c.TaxPayer, 0) as TaxPayer, ")
            sb.append("c.PersDataAgreement, ")
            sb.append("c.RegionId, ")
            sb.append("c.PostalCode, ")
            sb.append("c.City, ")
            // Both address parts are coalesced to empty text, so Address is never null. For
            // example, a null Street with LocumNumber '5' gives ' 5'.
            sb.append("coalesce(c.Street,'') ")
            sb.append(" || ' '|| coalesce(c.LocumNumber,"
                    + "'"
                    + "'"
                    + ") as Address, ")
            sb.append("c.Homepage, ")
            sb.append("c.Email, ")
            sb.append("c.TradeCredit, ")
            sb.append("c.DaysDelay, ")
            sb.append("c.SaleLock, ")
            sb.append("c.DefDiscount, ")
            sb.append("c.DefPaymentForm, ")
            sb.append("c.TermReceivables, ")
            sb.append("c.TermLiabilities, ")
            sb.append("c.ShowWarning, ")
            sb.append("c.Warning, ")
            sb.append("c.Remarks, ")
            sb.append("c.UserId, ")
            sb.append("c.WarehouseLock, ")
            sb.append("c.RouteKindId, ")
            sb.append("c.PESEL, ")
            // The icon value is DeleteProposal plus 10, so 1 gives 11.
            sb.append("c.DeleteProposal + 10 as DeleteProposalIcon, ")
            // Color takes one of three values. The first applies when the earliest unpaid payment
            // date has already passed, the second when unpaid bills exist but none is overdue, and
            // the third otherwise. A customer with no unpaid bills has no x row, so both tests
            // compare null and fall through to the third value. x.przet reaches the Przet alias
            // because SQLite column names ignore case.
            sb.append("case when julianday(x.przet)-julianday('now') < 0 then -65536 else case when x.Paid=0 then -16776961 else -16777216 end end as Color ")

            sb.append("from dbo_Customer c ")
            // The subquery keeps only unpaid bills, so Paid is 0 for every payer present, and
            // Przet is the earliest PaymentDate per payer.
            sb.append("left outer join (")
            sb.append("select b.PayerId, min(b.Paid) as Paid, min(b.PaymentDate) as Przet ")
            sb.append("from dbo_Bill b ")
            sb.append("where b.Paid = 0 ")
            sb.append("group by b.PayerId ")
            sb.append(") as x ")
            sb.append(" on (case when c.CustomerId = c.PayerId then x.PayerId = c.CustomerId else x.PayerId = c.PayerId end) ")
            sb.append("where ")
            // A null parameter disables its filter. For ClassificationId and GroupId both sides
            // fall back to -1, so customers with a null value still match. DeleteProposal has no
            // such fallback. CustomerTypeId 1 keeps recipients, 2 keeps suppliers, and the default
            // 0 keeps all customers.
            sb.append("c.DeleteProposal = coalesce( @DeleteProposal, c.DeleteProposal) ")
            sb.append("and coalesce(c.ClassificationId,-1) = coalesce( @ClassificationId, coalesce(c.ClassificationId,-1) ) ")
            sb.append("and coalesce( c.GroupId, -1) = coalesce( @GroupId, coalesce(c.GroupId,-1) ) ")
            sb.append("and case when @CustomerTypeId = 1 then coalesce(c.Recipient,0) = 1 when @CustomerTypeId = 2 then coalesce(c.Supplier,0) = 1 else 1=1 end ")
        } else {
            sb.append("select ")
            sb.append("c.CustomerId, ")
            sb.append("c.PayerId, ")
            sb.append("c.Name, ")
            sb.append("c.FullName ")
            sb.append("from dbo_Customer c ")
        }

        val query = sb.toString()
        setQueryTemplate(query)

        // Parameters are bound only for the full shape, whose template contains the @
        // placeholders. Failures go to ExceptionHandler instead of escaping the constructor.
        if (!lowMemoryUsageMode) {
            try {
                val _parameters = ArrayList<QueryParameter>()
                _parameters.add(QueryParameter("DeleteProposal", null, DbType.Boolean))
                _parameters.add(QueryParameter("ClassificationId", null, DbType.Integer))
                _parameters.add(QueryParameter("CustomerTypeId", 0, DbType.Integer))
                _parameters.add(QueryParameter("GroupId", null, DbType.Integer))

                val parameterList = createParameterList(_parameters, _entityData)
                addParameterListWithValue(parameterList)
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
    }

    companion object {
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val result = ArrayList<DbParameterSingleValue>()
            // Each entry keeps its default unless the entity data holds that name for a Customer
            // entity. For example, GroupId 7 becomes @GroupId = 7.
            val tmpEntity = Entity(EntityType.Customer.getValue())
            for (param in parameters) {
                val name = param.name
                var value = param.value
                if (entityData != null && entityData.isEntityValueFromDataCollection(name, tmpEntity)) {
                    value = entityData.getValue(tmpEntity, name)
                }
                result.add(DbParameterSingleValue("@$name", param.type, value))
            }
            return result
        }
    }
}
