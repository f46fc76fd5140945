/*
 * Builds named SQL client parameters for repository queries. The single-value builders set
 * direction, name, type and one value, while the multi-value builders return a named, typed
 * parameter with no values. Each shorter overload delegates to its full form with Input as the
 * direction, and BuildDbParameterWithDefault substitutes a procedure parameter's default for a
 * missing value before delegating the same way.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbParameterMultiValue
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.ParameterDirection

import pl.zallatia.android.wapromobile.repository.query.RepositoryQueryParameter

class RepositoryHelper {
    companion object {

        @JvmStatic
        fun BuildDbParameter(
            parameter: String,
            value: Any?,
            type: DbType
        ): DbParameterSingleValue{
            return BuildDbParameter(parameter, value, type, ParameterDirection.Input)
        }

        @JvmStatic
        fun BuildDbParameter(
            parameter: String,
            value: Any?,
            type: DbType,
            direction: ParameterDirection
        ): DbParameterSingleValue{
            val dbParameter: DbParameterSingleValue = DbParameterSingleValue()
            dbParameter.setDirection(direction)
            dbParameter.setName(parameter)
            dbParameter.setType(type)
            // addValue is called with the value even when it is null; no null check happens at
            // this level.
            dbParameter.addValue(value)
            return dbParameter
        }

        @JvmStatic
        fun BuildDbParameterMulti(
            parameter: String,
            type: DbType
        ): DbParameterMultiValue{
            return BuildDbParameterMulti(parameter, type, ParameterDirection.Input)
        }


        @JvmStatic
        fun BuildDbParameterMulti(
            parameter: String,
            type: DbType,
            direction: ParameterDirection
        ): DbParameterMultiValue{
            // Name and type go through the constructor and only the direction is set afterwards;
            // no values are added here.
            val dbParameter: DbParameterMultiValue = DbParameterMultiValue(parameter, type)
            dbParameter.setDirection(direction)
            return dbParameter
        }

        // Without a value, falls back to the default of the procedure parameter mapped to this name.
        @JvmStatic
        fun BuildDbParameterWithDefault(
            parameter: String,
            value: Any?,
            type: DbType,
            procedureParams: Iterator<RepositoryQueryParameter>,
            direction: ParameterDirection
        ): DbParameterSingleValue{
            // The procedure parameters are searched only when no value was given, so an explicit
            // value always wins over any default.
            var actualValue: Any? = value
            if (actualValue == null) {
                var procedureParam: RepositoryQueryParameter? = null
                // Consumes the iterator only up to the first element whose entity mapping equals
                // the parameter name; a shared iterator is left positioned after that element, so
                // a later lookup on it cannot see earlier entries.
                while (procedureParams.hasNext() && procedureParam == null) {
                    val next: RepositoryQueryParameter = procedureParams.next()
                    if (next.getEntityMapping() == parameter) {
                        procedureParam = next
                    }
                }

                // With no match, or a match whose default is null, the parameter is built with
                // null. Example: value null and procedure parameters mapped to A and B; name B
                // gives B's default, and name C gives null.
                if (procedureParam != null) {
                    actualValue = procedureParam.getDefaultValue()
                }
            }

            return BuildDbParameter(parameter, actualValue, type, direction)
        }

    }
}
