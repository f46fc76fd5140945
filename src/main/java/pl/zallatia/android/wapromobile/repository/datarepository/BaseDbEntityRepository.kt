/*
 * Builds SQL equality conditions and typed query parameters from the key values of an
 * EntityIdentity, for repository subclasses that read entities from a database. bindParameters
 * appends "key = @key" terms to a query string and adds one parameter per term to the caller's
 * list. prepareParameters adds the same parameters but leaves the SQL alone. Both map each value
 * to a DbType in the same way. The list is filled in key order, so it lines up with the conditions
 * in the returned text.
 */
package pl.zallatia.android.wapromobile.repository.datarepository

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterMultiValue
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Repository.DbEntityRepository
import android.util.SparseArray
import java.math.BigDecimal
import java.util.Date

/**
 * Rozszerza klasę ZallaTia.Repository.DbEntityRepository
 */
abstract class BaseDbEntityRepository<TEntity>  : DbEntityRepository<TEntity> {

    constructor(identity: RepositoryIdentity?) { setIdentity(identity) }

    override fun getEntityList(): List<IEntityElement>? {
        return null
    }

    override fun getEntityList(identity: EntityIdentity): List<IEntityElement>? {
        return null
    }

    /**
     * Funkcja podstawia za parametry aktualne wartości.
     */
    protected fun bindParameters(queryString: String, entityIdentity: EntityIdentity, parameterList: MutableList<in DbParameter>): String {
        // Shorthand that starts a new where clause and puts no alias before the column names.
        return bindParameters(queryString, entityIdentity, parameterList, true, null)
    }

    /**
     * Funkcja podstawia za parametry aktualne wartości.
     */
    protected fun bindParameters(queryString: String, entityIdentity: EntityIdentity, parameterList: MutableList<in DbParameter>, addWhere: Boolean, aliasName: String?): String {

        val query = StringBuilder(queryString)

        // With addWhere false the text is taken to end inside an existing where clause, so even
        // the first condition is prefixed with " and ".
        var useAnd = !addWhere
        val stringBuilder = StringBuilder()
        val keys = entityIdentity.keys

        // For an identity without keys the query comes back unchanged, with no " where " added and
        // no parameters.
        if (keys.size > 0) {

            if (addWhere) {
                query.append(" where ")
            }

            // Example: keys Id=5 and Code="A" with addWhere true and alias "t" give " where t.Id =
            // @Id and t.Code = @Code", plus parameters @Id (Integer, 5) and @Code (Text, "A").
            for ((key1, value) in keys) {
                stringBuilder.setLength(0)
                // Keys must be strings for this cast to succeed; the parameter name is built from
                // the same key, so column and placeholder always share it.
                val key = key1 as String
                val parameterName = "@$key1"
                if (aliasName != null) {
                    stringBuilder.append(aliasName)
                    stringBuilder.append(".")
                }
                stringBuilder.append(key)
                stringBuilder.append(" = ")
                stringBuilder.append(parameterName)

                if (useAnd)
                    query.append(" and ")

                query.append(stringBuilder.toString())

                var objValue: Any? = value
                var dbType: DbType = DbType.Text

                // Only Date, Int, BigDecimal and Boolean keep their own type. Anything else, such
                // as a Long, is sent as Text through toString, and a null value stays null with
                // type Text.
                if (value is Date) {
                    dbType = DbType.DateTime
                } else if (value is Int) {
                    dbType = DbType.Integer
                } else if (value is BigDecimal) {
                    dbType = DbType.Real
                } else if (value is Boolean) {
                    dbType = DbType.Boolean
                } else {
                    dbType = DbType.Text
                    objValue = value?.toString()
                }

                parameterList.add(createParameter(parameterName, dbType, objValue))
                // After the first condition, every later one needs a joining " and ".
                useAnd = true
            }
        }
        return query.toString()
    }

    /**
     * Funkcja przygotowuje parametry zapytania SQL
     */
    protected fun prepareParameters(entityIdentity: EntityIdentity, parameterList: MutableList<in DbParameter>) {

        val keys = entityIdentity.keys

        if (keys.size > 0) {

            // Produces the same names, types and values, in the same order, as bindParameters
            // would for these keys, for query text that already contains the @-placeholders.
            for ((key1, value1) in keys) {

                val parameterName = "@$key1"

                var objValue: Any? = value1
                var dbType: DbType = DbType.Text

                if (value1 is Date) {
                    dbType = DbType.DateTime
                } else if (value1 is Int) {
                    dbType = DbType.Integer
                } else if (value1 is BigDecimal) {
                    dbType = DbType.Real
                } else if (value1 is Boolean) {
                    dbType = DbType.Boolean
                } else {
                    dbType = DbType.Text
                    objValue = value1?.toString()
                }

                parameterList.add(createParameter(parameterName, dbType, objValue))
            }
        }
    }

    /**
     * Create single parameter
     */
    protected fun createParameter(name: String, type: DbType, value: Any?): DbParameterSingleValue {
        return DbParameterSingleValue(name, type, value)
    }

    /**
     * Create collection parameter
     */
    protected fun createParameter(name: String, type: DbType): DbParameterMultiValue {
        return DbParameterMultiValue(name, type)
    }

    override fun getEntityCollection(): SparseArray<IEntityElement>? {
        return null
    }

    /**
     * Nie zaimplementowana
     */
    protected fun getUniqueId(tableName: String): Int {
        //todo: nie zaimplementowana
        return 0
    }

}
