/*
 * Builds a parameterised select of one customer's delivery addresses. Each row has a display line,
 * a default marker and contact fields, and the default address is sorted first. The constructor
 * runs prepareQuery, which sets the SQL template and then binds @CustomerId and @DeliveryAddressId
 * through createParameterList. Each value comes from the given EntityData when it holds one under
 * the DeliveryAddress entity.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.entity.EntityType

class DeliveryAddressListQuery(private val _entityData: EntityData?) : DbExecuteSingleQuery() {
    init {
        prepareQuery()
    }

    private fun prepareQuery() {
        // A null @CustomerId becomes -1 in the filter. A null @DeliveryAddressId compares the
        // column with itself, which drops that filter. Name joins country, city and street, and
        // adds a space and LocumNumber only when LocumNumber is present. IsDefault comes back as a
        // text label or null.
        val query = "select DeliveryAddressId, CountryCode || ', ' || City || ', ' || Street || " +
                "case when LocumNumber is not null then ' ' || LocumNumber else '' end as Name, " +
                "CustomerId, " +
                "case when IsDefault = 1 then '(domyślny)' else null end as IsDefault, " +
                "FirstName, " +
                "LastName, " +
                "FirstName || ' ' || LastName as FullName, " +
                "FirmName, " +
                "PhoneNo, " +
                "Street, " +
                "LocumNumber, " +
                "PostalCode, " +
                "City, " +
                "CountryCode, " +
                "Email, " +
                "Remarks, " +
                "RODOanonimized " +
                "from dbo_DeliveryAddress " +
                "where CustomerId = coalesce( @CustomerId, -1 ) and " +
                "DeliveryAddressId = coalesce( @DeliveryAddressId, DeliveryAddressId ) " +
                "order by coalesce( IsDefault, 0 ) desc"
        setQueryTemplate(query)
        try {
            addParameterListWithValue(
                createParameterList(
                    listOf(
                        QueryParameter("CustomerId", null, DbType.Integer),
                        QueryParameter("DeliveryAddressId", null, DbType.Integer)
                    ), _entityData
                )
            )
        } catch (e: Exception) {
            // If building the parameters fails, the template stays set but no parameters are
            // added.
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Turns each QueryParameter into a DbParameterSingleValue with an '@' prefix, keeping its
         * type. Its value is replaced by the one entityData reports for that name under the
         * DeliveryAddress entity, otherwise the parameter's own value is kept. Exceptions from
         * entityData pass to the caller.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val dbParameters = mutableListOf<DbParameterSingleValue>()
            val deliveryAddressEntity = Entity(EntityType.DeliveryAddress.value)
            for (parameter in parameters) {
                val parameterName = parameter.name
                var parameterValue = parameter.value

                if (entityData != null && entityData.isEntityValueFromDataCollection(
                        parameterName,
                        deliveryAddressEntity
                    )
                ) {
                    parameterValue = entityData.getValue(deliveryAddressEntity, parameterName)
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
