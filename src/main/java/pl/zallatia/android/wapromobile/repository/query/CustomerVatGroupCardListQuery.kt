/*
 * Lists the VAT group assignments of one customer, newest start date first, with each group's name
 * looked up from dbo_Customer. The constructor sets the template first and then binds a single
 * @CustomerId read from the entity data for a CustomerVatGroup entity. Nothing is caught, so
 * exceptions propagate out of the constructor.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 * Query for loading CustomerVatGroup records for a specific customer.
 */
class CustomerVatGroupCardListQuery @Throws(LibraryException::class) constructor(entityData: EntityData?) :
    DbExecuteSingleQuery() {

    init {
        prepareQuery(entityData)
    }

    @Throws(LibraryException::class)
    private fun prepareQuery(entityData: EntityData?) {
        val sb = StringBuilder()
        sb.append("SELECT cvg.CustomerGroupAssignmentId, ")
        // The left join keeps assignments whose group has no dbo_Customer row and shows the group
        // id as text instead. Dates are cut to year-month-day, and Role 1 shows 'Tak' while any
        // other value shows 'Nie'.
        sb.append("COALESCE(c.Name, CAST(cvg.CustomerGroupId AS TEXT)) AS GroupName, ")
        sb.append("strftime('%Y-%m-%d', cvg.DateFrom) AS DateFrom, ")
        sb.append("strftime('%Y-%m-%d', cvg.DateTo) AS DateTo, ")
        sb.append("CASE WHEN cvg.Role = 1 THEN 'Tak' ELSE 'Nie' END AS Role ")
        sb.append("FROM dbo_CustomerVatGroup cvg ")
        sb.append("LEFT JOIN dbo_Customer c ON c.CustomerId = cvg.CustomerGroupId ")
        sb.append("WHERE cvg.CustomerId = COALESCE(@CustomerId, -1) ")
        sb.append("ORDER BY cvg.DateFrom DESC")
        val query = sb.toString()
        setQueryTemplate(query)

        // CustomerId taken from the entity data, if present
        var customerId: Any? = null
        // With no entity data, or no CustomerId in it, the parameter stays null and the where
        // clause compares against -1.
        if (entityData != null) {
            val customerEntity = Entity(EntityType.CustomerVatGroup.getValue())
            if (entityData.isEntityValueFromDataCollection("CustomerId", customerEntity)) {
                customerId = entityData.getValue(customerEntity, "CustomerId")
            }
        }

        val parameters = listOf(
            DbParameterSingleValue("@CustomerId", DbType.Integer, customerId)
        )
        addParameterListWithValue(parameters)
    }
}
