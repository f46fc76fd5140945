/*
 * Loads the contacts of one customer, optionally a single contact, with default contacts listed
 * first. The constructor sets the SQL template and then binds @CustomerId and @ContactId. Each
 * starts as null, and createParameterList replaces it with the matching value from the entity data
 * for a CustomerContact entity.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 * Query for loading CustomerContact records for a specific customer.
 */
class CustomerContactListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    private val _entityData: EntityData? = entityData

    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        val sb = StringBuilder()
        sb.append("select ")
        sb.append("CustomerId, ")
        sb.append("ContactId, ")
        // Name joins LastName, a space and FirstName. With SQLite's ||, a null in either part
        // gives a null Name.
        sb.append("LastName || ' ' || FirstName as Name, ")
        sb.append("FirstName, ")
        sb.append("LastName, ")
        sb.append("Position, ")
        sb.append("IsDefault, ")
        sb.append("PhoneNo, ")
        sb.append("CellPhoneNo, ")
        sb.append("Email, ")
        sb.append("Remarks, ")
        // This is 0 only when both PhoneNo and CellPhoneNo are null, and 1 otherwise.
        sb.append(" case when PhoneNo is null and CellPhoneNo is null then 0 else 1 end as GotPhoneNumber ")
        sb.append("from dbo_CustomerContact ")
        // Without a CustomerId the filter compares against -1 rather than returning every
        // customer's contacts. A null @ContactId reduces the second condition to ContactId =
        // ContactId.
        sb.append("where CustomerId = coalesce( @CustomerId, -1 ) ")
        sb.append("and ContactId = coalesce( @ContactId, ContactId ) ")
        sb.append("order by coalesce( IsDefault, 0 ) desc")
        val query = sb.toString()
        setQueryTemplate(query)

        // A failure while building parameters is only printed, leaving the template without bound
        // parameters.
        try {
            val _parameters = ArrayList<QueryParameter>()
            _parameters.add(QueryParameter("CustomerId", null, DbType.Integer))
            _parameters.add(QueryParameter("ContactId", null, DbType.Integer))

            val parameterList = createParameterList(_parameters, _entityData)
            addParameterListWithValue(parameterList)
        } catch (ex: Exception) {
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
            val result = ArrayList<DbParameterSingleValue>()
            val tmpEntity = Entity(EntityType.CustomerContact.getValue())
            for (param in parameters) {
                val name = param.name
                var value = param.value
                // The default value is kept unless the entity data provides this name for the
                // CustomerContact entity. Each result name gets an @ prefix, for example ContactId
                // becomes @ContactId.
                if (entityData != null && entityData.isEntityValueFromDataCollection(name, tmpEntity)) {
                    value = entityData.getValue(tmpEntity, name)
                }
                result.add(DbParameterSingleValue("@$name", param.type, value))
            }
            return result
        }
    }
}
