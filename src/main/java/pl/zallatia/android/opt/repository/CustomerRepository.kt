/*
 * Loads customers from the local SQLite database, optionally narrowed to one customer id, a
 * delete-proposal value, or recipients or suppliers. getData builds one SQL string whose shape
 * depends on a shared preference flag. Normally it joins each customer's earliest unpaid bill to
 * compute a display colour; in the flagged mode that join is left out and every colour is black.
 * Both shapes return the same thirty columns in the same order, which CustomerColumn relies on.
 * Rows become Customer objects, hidden ones are dropped, and getFirstOrDefault takes the first of
 * the result.
 */
package pl.zallatia.android.opt.repository

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ApplicationInfo
import ZallaTia.SQLite3.SQLite3
import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager

/**
 * The primary constructor filters by customer type and delete proposal and leaves customerId null.
 */
class CustomerRepository(private val customerTypeId: Int?,private val deleteProposal: Int?) {
    private val sqlite: SQLite3 = SQLite3.getInstance()
    private var customerId: Int? = null

    /**
     * Passing null for both leaves the type and delete-proposal filters off, so only the id
     * narrows the query. A null id returns every visible customer.
     */
    constructor(customerId: Int?) : this(null, null) {
        this.customerId = customerId
    }

    @SuppressLint("Range")
    fun getFirstOrDefault(): Customer? {
        // Runs the full query and keeps the first row, so with the id constructor it yields that
        // customer, or null when it is missing or hidden.
        val items = getData()
        return if (items.count() > 0) items[0] else null
    }

    @SuppressLint("Recycle")
    fun getData(): List<Customer> {
        var statement: Long = 0

        val queryString = StringBuilder()
        // The trailing space separates the user id from the next appended clause, because the join
        // line that uses it ends without one. A null applicationInfo falls back to a new
        // ApplicationInfo.
        val userId =  "${(ApplicationContext.getInstance().applicationInfo ?: ApplicationInfo()).userId} "
        val context: Context = Application.getInstance().application.applicationContext
        // When this flag is true the else branch is used, which skips the bill subquery.
        val openCustomersDocuments = SharedPreferencesManager(context, "appData")
                .getBoolean("customerListLowMemoryUsageMode")
        // A nonzero value makes the bill join below follow the customer's payer instead of the
        // customer itself.
        val showPayerBills = ParameterManager.getInteger(ParameterType.ShowPayerBills_ON_OFF,2)
        if(!openCustomersDocuments) {
            queryString.append("select c.CustomerId, uc.IsHided, c.CountryCode, c.ViesCheckDate, c.ViesStatus, c.GusStatus, c.GusAction, c.GusCheckDate, c.GusDateBegin, c.GusDateEnd, ")
            queryString.append("c.Name, c.FullName, c.NIP, c.PESEL, c.Warning, c.ShowWarning, c.DistinguishFeature, coalesce(c.RouteKindId,1) as RouteKindId, coalesce(c.GroupId,0) as GroupId, coalesce(c.ClassificationId,0) as ClassificationId, ")
            queryString.append("City, coalesce(c.Street,'')  || ' ' || coalesce(c.LocumNumber,'') as Address, coalesce(c.Recipient,0) as Recipient, coalesce(c.Supplier,0) as Supplier, c.DeleteProposal, ")
            // ARGB colours: red for overdue bills, blue for unpaid ones, black otherwise
            queryString.append("case when julianday(x.przet)-julianday('now') < 0 then -65536 when x.Paid=0 then -16776961 else -16777216 end as Color , ")
            queryString.append("c.SystemId, c.PhoneNumber, c.Email, c.LoyalPrg from dbo_Customer c ")
            queryString.append("left outer join dbo_UserCustomer uc ON c.CustomerId = uc.CustomerId and uc.UserId = $userId")
            // The subquery keeps only unpaid bills grouped per payer, so Paid is 0 and Przet is
            // the earliest payment date. A customer without unpaid bills gets nulls, julianday
            // gives null, neither case matches, and Color falls to black.
            queryString.append("left outer join (select b.PayerId, min(b.Paid) as Paid, min(b.PaymentDate) as Przet from dbo_Bill b where b.Paid = 0 group by b.PayerId ) as x")
            // A customer that is its own payer always matches on its own id. Otherwise, with
            // ShowPayerBills nonzero, customer 7 with PayerId 3 takes the bill state of payer 3;
            // with zero it takes its own.
            queryString.append(" on (case when c.CustomerId = c.PayerId then x.PayerId = c.CustomerId else x.PayerId = ${if(showPayerBills != 0){"c.PayerId"} else {"c.CustomerId"}} end) ")
            // This always-true condition lets each optional filter below start with AND whether or
            // not an earlier one was added.
            queryString.append(" WHERE 1=1 ")
            if (customerId != null)
                queryString.append(" AND c.CustomerId = ${customerId} ")
            if (deleteProposal != null)
                queryString.append(" AND c.DeleteProposal = ${deleteProposal} ")

            // 1 keeps recipients and 2 keeps suppliers. Null or any other value adds no type
            // filter.
            when (customerTypeId) {
                1 -> queryString.append(" AND coalesce(c.Recipient,0) = 1 ")
                2 -> queryString.append(" AND coalesce(c.Supplier,0) = 1 ")
            }
        } else {
            queryString.append("select c.CustomerId, uc.IsHided, c.CountryCode, c.ViesCheckDate, c.ViesStatus, c.GusStatus, c.GusAction, c.GusCheckDate, c.GusDateBegin, c.GusDateEnd, ")
            queryString.append("c.Name, c.FullName, c.NIP, c.PESEL, c.Warning, c.ShowWarning, c.DistinguishFeature, coalesce(c.RouteKindId,1) as RouteKindId, coalesce(c.GroupId,0) as GroupId, coalesce(c.ClassificationId,0) as ClassificationId, ")
            queryString.append("City, coalesce(c.Street,'')  || ' ' || coalesce(c.LocumNumber,'') as Address, coalesce(c.Recipient,0) as Recipient, coalesce(c.Supplier,0) as Supplier, c.DeleteProposal, ")
            // The fixed black value keeps Color at position 25, so CustomerColumn indexes match
            // the other branch.
            queryString.append("-16777216 as Color, c.SystemId, c.PhoneNumber, c.Email, c.LoyalPrg from dbo_Customer c ")
            queryString.append("left outer join dbo_UserCustomer uc ON c.CustomerId = uc.CustomerId and uc.UserId = $userId")
            queryString.append(" WHERE 1=1 ")
            if (customerId != null)
                queryString.append(" AND c.CustomerId = ${customerId} ")
            if (deleteProposal != null)
                queryString.append(" AND c.DeleteProposal = ${deleteProposal} ")
            when (customerTypeId) {
                1 -> queryString.append(" AND coalesce(c.Recipient,0) = 1 ")
                2 -> queryString.append(" AND coalesce(c.Supplier,0) = 1 ")
            }
        }

        var Customers: MutableList<Customer> = mutableListOf()
        try {
            statement = sqlite.prepareStatement(queryString.toString())

            while (sqlite.nextStep(statement)) {
                // STREET reads the Address expression, so street holds street and locum number
                // joined by a space. Main and 5 give Main 5, and two nulls give a single space.
                val cust = Customer.Build(
                    customerId = sqlite.getIntValue(statement, CustomerColumn.ID),
                    name = sqlite.getStringValue(statement, CustomerColumn.NAME),
                    warning = sqlite.getStringValue(statement, CustomerColumn.Warning),
                    showWarning = sqlite.getIntValue(statement, CustomerColumn.ShowWarning),
                    fullName = sqlite.getStringValue(statement, CustomerColumn.FULL_NAME),
                    nip = sqlite.getStringValue(statement, CustomerColumn.NIP),
                    pesel = sqlite.getStringValue(statement, CustomerColumn.PESEL),
                    distinguishFeat = sqlite.getStringValue(statement, CustomerColumn.DistinguishFeature),
                    routeKindId = sqlite.getIntValue(statement, CustomerColumn.RouteKindId),
                    city = sqlite.getStringValue(statement, CustomerColumn.CITY),
                    street = sqlite.getStringValue(statement, CustomerColumn.STREET),
                    systemId = sqlite.getStringValue(statement, CustomerColumn.SYSTEMID),
                    countryCode = sqlite.getStringValue(statement, CustomerColumn.COUNTRYCODE),
                    viesCheckDate = sqlite.getStringValue(statement, CustomerColumn.VIESCHECKDATE),
                    viesStatus = sqlite.getIntValue(statement, CustomerColumn.VIESSTATUS),
                    gusStatus = sqlite.getIntValue(statement, CustomerColumn.GUSSTATUS),
                    gusAction = sqlite.getStringValue(statement, CustomerColumn.GUSACTION),
                    gusCheckDate = sqlite.getStringValue(statement, CustomerColumn.GUSCHECKDATE),
                    gusDateBegin = sqlite.getStringValue(statement, CustomerColumn.GUSDATEBEGIN),
                    gusDateEnd = sqlite.getStringValue(statement, CustomerColumn.GUSDATEEND),
                    phoneNumber = sqlite.getStringValue(statement, CustomerColumn.PHONENUMBER),
                    email = sqlite.getStringValue(statement, CustomerColumn.EMAIL)
                )
                cust.classificationId = sqlite.getIntValue(statement, CustomerColumn.ClassificationId)
                cust.groupId = sqlite.getIntValue(statement, CustomerColumn.GroupId)
                cust.isRecipient = sqlite.getIntValue(statement, CustomerColumn.Recipient) == 1
                cust.isSupplier = sqlite.getIntValue(statement, CustomerColumn.Supplier) == 1
                cust.delProposal = sqlite.getIntValue(statement, CustomerColumn.DeleteProposal)
                cust.color = sqlite.getIntValue(statement, CustomerColumn.COLOR)
                // isNull is checked first so a missing loyalty value stays null instead of being
                // read as a number.
                cust.loyalPrg = if (sqlite.isNull(statement, CustomerColumn.LOYAL_PRG)) null else sqlite.getIntValue(statement, CustomerColumn.LOYAL_PRG)

                // Hidden customers are filtered here in code after the row is read, not in SQL.
                // Only a HIDDEN value read as 0 keeps the row.
                if (sqlite.getIntValue(statement, CustomerColumn.HIDDEN) == 0)
                    Customers.add(cust)
            }
        } catch (ex: Exception) {
            // Customers collected before the failure are still returned.
            logException(ex)
        } finally {
            // Runs on every path, including after an exception.
            closeStatement(statement)
        }
        return Customers
    }

    /**
     * Falls back to fixed text when the exception or its message is null, so a message is always
     * logged.
     */
    private fun logException(ex: Exception?) {
        val message = "${ex?.message ?: "empty Exception"}"
        Log.e("rep", message)
    }

    /**
     * Positions in the select list; both query branches must keep this order.
     */
    private object CustomerColumn {
        const val ID = 0
        const val HIDDEN = 1
        const val COUNTRYCODE = 2
        const val VIESCHECKDATE = 3
        const val VIESSTATUS = 4
        const val GUSSTATUS = 5
        const val GUSACTION = 6
        const val GUSCHECKDATE = 7
        const val GUSDATEBEGIN = 8
        const val GUSDATEEND = 9
        const val NAME = 10
        const val FULL_NAME = 11
        const val NIP = 12
        const val PESEL = 13
        const val Warning = 14
        const val ShowWarning = 15
        const val DistinguishFeature = 16
        const val RouteKindId = 17
        const val GroupId = 18
        const val ClassificationId = 19
        const val CITY = 20
        const val STREET = 21
        const val Recipient = 22
        const val Supplier = 23
        const val DeleteProposal = 24
        const val COLOR = 25
        const val SYSTEMID = 26
        const val PHONENUMBER = 27
        const val EMAIL = 28
        const val LOYAL_PRG = 29
    }

    /**
     * Zero is the initial value or a failed prepare and is not closed.
     */
    private fun closeStatement(statement: Long) {
        if (statement > 0)
            sqlite.closeStatement(statement)
    }
}
