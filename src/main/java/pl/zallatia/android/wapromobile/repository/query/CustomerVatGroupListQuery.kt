/*
 * Lists customers flagged as VAT groups, sorted by name, leaving out the customer currently held
 * in the entity data. The template is set first, and then one @ExcludeCustomerId parameter is
 * bound from the entity data for a Customer entity. Exceptions are not caught here.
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
 * Query for loading customers available as entries in a VAT group.
 */
class CustomerVatGroupListQuery @Throws(LibraryException::class) constructor(entityData: EntityData?) :
    DbExecuteSingleQuery() {

    init {
        prepareQuery(entityData)
    }

    @Throws(LibraryException::class)
    private fun prepareQuery(entityData: EntityData?) {
        val sb = StringBuilder()
        sb.append("SELECT CustomerId, Name ")
        sb.append("FROM dbo_Customer ")
        sb.append("WHERE IsVatGroup = 1 ")
        // A null @ExcludeCustomerId becomes -1, so the condition removes only a customer whose id
        // is -1 and otherwise keeps every VAT group.
        sb.append("AND CustomerId != coalesce(@ExcludeCustomerId, -1) ")
        sb.append("ORDER BY Name")
        val query = sb.toString()
        setQueryTemplate(query)

        // Get the current customer ID from the entity data to exclude it
        var excludeCustomerId: Any? = null
        if (entityData != null) {
            val customerEntity = Entity(EntityType.Customer.getValue())
            if (entityData.isEntityValueFromDataCollection("CustomerId", customerEntity)) {
                excludeCustomerId = entityData.getValue(customerEntity, "CustomerId")
            }
        }

        val parameters = listOf(
            DbParameterSingleValue("@ExcludeCustomerId", DbType.Integer, excludeCustomerId)
        )
        addParameterListWithValue(parameters)
    }
}
