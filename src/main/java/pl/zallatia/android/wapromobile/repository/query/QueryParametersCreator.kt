/*
 * Builds the bound input parameters for a RepositoryQuery. createParameterList walks the query's
 * RepositoryQueryParameter entries in their stored order and resolves a value for each one. Global
 * parameters get their value from a fixed set of application-wide values, and the others get it
 * from the supplied EntityData. Each value then goes to createParameter with the parameter's
 * mapping name, required flag, default and field type, and the result holds one
 * DbParameterSingleValue per query parameter.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FieldType
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.ParameterDirection
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.Configuration

class QueryParametersCreator
{
    companion object
    {
        // String and Guid both become Text. Any FieldType not listed falls through to DbType.NULL
        // rather than throwing.
        @JvmStatic
        private fun convertFieldTypeToDbType(fieldType: FieldType): DbType
        {
            var dbType = DbType.NULL

            when (fieldType)
            {
                FieldType.Bool -> dbType = DbType.Boolean
                FieldType.Image -> dbType = DbType.Blob
                FieldType.Int -> dbType = DbType.Integer
                FieldType.Decimal -> dbType = DbType.Real
                FieldType.Datetime -> dbType = DbType.DateTime
                FieldType.String, FieldType.Guid -> dbType = DbType.Text
                else ->
                {
                }
            }
            return dbType
        }

        // Every parameter produced here has Input direction, carries a single value, and is named
        // exactly by the given mapping.
        @JvmStatic
        @Throws(LibraryException::class)
        private fun createParameter(name: String, value: Any?, isRequired: Boolean, defaultValue: Any?, fieldType: FieldType): DbParameterSingleValue
        {
            var parameterValue = value
            val param = DbParameterSingleValue()

            // The default replaces the value only when the parameter is required, has a default
            // and received null. For example, required with default 0 and value null binds 0,
            // while an optional parameter keeps null.
            if (isRequired && defaultValue != null && value == null)
            {
                parameterValue = defaultValue
            }

            val dbType = convertFieldTypeToDbType(fieldType)
            param.direction = ParameterDirection.Input
            param.name = name
            param.type = dbType
            param.addValue(parameterValue)

            return param
        }

        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(query: RepositoryQuery, entityData: EntityData?): List<DbParameterSingleValue>
        {
            val queryParameters = ArrayList<DbParameterSingleValue>()
            val queryParameterIterator = query.getRepositoryQueryParameterIterator()
            while (queryParameterIterator.hasNext())
            {
                var value: Any? = null
                val parameter = queryParameterIterator.next()
                val entityId = parameter.getEntityId()
                val entity = Entity(entityId)
                var entityMapping = parameter.getEntityMapping()

                var isEntityValueFromDataCollection = false
                // Global parameters ignore entityData and are looked up by entity mapping alone. A
                // null mapping becomes an empty string, which matches no global key and so yields
                // null.
                if (parameter.isGlobal())
                {
                    if (entityMapping == null)
                    {
                        entityMapping = ""
                    }
                    value = getFromGlobalEntities(entityMapping, entity)

                    if (value != null)
                    {
                        isEntityValueFromDataCollection = true
                    }
                }
                else
                {
                    // With no entityData, a non-global parameter keeps a null value and the flag
                    // stays false, so a required default can still apply.
                    if (entityData != null)
                    {
                        isEntityValueFromDataCollection = entityData.isEntityValueFromDataCollection(entityMapping
                                ?: "", entity)
                        if (entityMapping == null)
                        {
                            entityMapping = ""
                        }
                        value = entityData.getEntityValueFromDataCollection(entityMapping, entity)
                    }
                }

                val mapping = parameter.getMapping() ?: ""
                val isRequired = parameter.isRequired()
                var defaultValue = parameter.getDefaultValue()

                // A value found in the data collection suppresses the default, so createParameter
                // keeps it even when it is null. For globals the flag is set only for non-null
                // values, so clearing the default there changes nothing.
                if (isEntityValueFromDataCollection)
                {
                    defaultValue = null
                }

                // A parameter without a field type is bound as String, which maps to DbType.Text.
                val fieldType = parameter.getFieldType() ?: FieldType.String

                queryParameters.add(createParameter(mapping, value, isRequired, defaultValue, fieldType))
            }
            return queryParameters
        }

        // Resolves values by mapping name. Any other name, including the empty string, returns
        // null.
        @JvmStatic
        private fun getFromGlobalEntities(mapping: String, entity: Entity): Any?
        {
            return when (mapping)
            {
                "UserId" -> ApplicationContext.getInstance().applicationInfo.userId
                "ApplicationId" -> Configuration.getApplicationId()
                "VersionId" -> Configuration.getApplicationVersionName()
                "IsSystem" -> 2
                else -> null
            }
        }
    }
}
