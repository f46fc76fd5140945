/*
 * Reads and updates users in dbo_User through a connector resolved once at construction. Every
 * read path builds a User from the current reader row through one mapper. The list, collection and
 * findFirst paths pick one of two select texts, depending on whether Updater reports the current
 * script version; the older text supplies a null ReportWarehouseId column. find always runs the
 * full select. The class also reads a user's ITextLicences value and writes it back inside a
 * transaction, and modify returns null.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import android.util.SparseArray
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.user.User
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.synchronize.Updater

class UserRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    companion object {
        private const val SelectQuery = "select UserId, Name, Login, Password, IsAdmin, SystemId, GlobalAutoincrement, ReportWarehouseId from dbo_User"
        /**
         * Same column list as SelectQuery, but with a literal null aliased as ReportWarehouseId.
         * This lets createEntity look up that column by name whichever text was run.
         */
        private const val SelectQueryWithoutReportWarehouseId = "select UserId, Name, Login, Password, IsAdmin, SystemId, GlobalAutoincrement, null as ReportWarehouseId from dbo_User"
        /**
         * ORDER BY with LIMIT 1 returns a single row even when several rows share the same UserId.
         */
        private const val SelectITextLicenceQuery = "select ITextLicences from dbo_User where UserId=@UserId order by UserId desc limit 1"
        private const val UpdateQuery = "update dbo_User set ITextLicences = @ITextLicences where UserId = @UserId"
    }

    private val _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    //region methodes
    private fun createEntity(reader: IDataReader): User {
        val userIdColumnIndex = reader.getOrdinal("UserId")
        val nameColumnIndex = reader.getOrdinal("Name")
        val loginColumnIndex = reader.getOrdinal("Login")
        val passwordColumnIndex = reader.getOrdinal("Password")
        val isAdminColumnIndex = reader.getOrdinal("IsAdmin")
        val systemIdColumnIndex = reader.getOrdinal("SystemId")
        val globalAutoincrementIndex = reader.getOrdinal("GlobalAutoincrement")
        val reportWarehouseIdIndex = reader.getOrdinal("ReportWarehouseId")
        val userId = reader.getInt32(userIdColumnIndex)
        val name = if (reader.isDBNull(nameColumnIndex)) null else reader.getString(nameColumnIndex)
        val login = if (reader.isDBNull(loginColumnIndex)) null else reader.getString(loginColumnIndex)
        val password = if (reader.isDBNull(passwordColumnIndex)) null else reader.getString(passwordColumnIndex)
        val isAdmin = reader.getBoolean(isAdminColumnIndex)
        val systemId = reader.getString(systemIdColumnIndex)
        val globalAutoincrement = reader.getInt32(globalAutoincrementIndex)
        val reportWarehouseId = reader.getInt32(reportWarehouseIdIndex)

        return User(userId, name, login, password, isAdmin, systemId, globalAutoincrement, reportWarehouseId)
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter>()
        // Unlike the list methods, this always uses SelectQuery, which selects ReportWarehouseId
        // from the table itself, so that column must exist in dbo_User.
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameterList)
        query.parameterList = parameterList
        val _reader = _connector.executeReader(query)
        var user: User? = null
        if (_reader.nextResult()) {
            user = createEntity(_reader)
        }
        _reader.close()
        return user
    }

    override fun getEntityList(): List<IEntityElement> {
        val result: MutableList<IEntityElement> = ArrayList()
        val query = DbExecuteSingleQuery()
        // The select is chosen once per call. Both texts yield the same column names, so
        // createEntity maps either.
        query.queryTemplate = if (Updater.isActualScriptVersion()) SelectQuery else SelectQueryWithoutReportWarehouseId
        val _reader = _connector.executeReader(query)
        while (_reader.nextResult()) {
            result.add(createEntity(_reader))
        }
        _reader.close()
        return result
    }

    override fun getEntityCollection(): SparseArray<IEntityElement> {
        val result = SparseArray<IEntityElement>()
        val query = DbExecuteSingleQuery()
        query.queryTemplate = if (Updater.isActualScriptVersion()) SelectQuery else SelectQueryWithoutReportWarehouseId
        val _reader = _connector.executeReader(query)
        while (_reader.nextResult()) {
            val entity = createEntity(_reader)
            // A user with a null id is stored under key 0, and SparseArray.put replaces an
            // existing key. So for duplicate keys only the last row read stays; two rows with null
            // ids leave one entry at 0.
            result.put(entity.userId ?: 0, entity)
        }
        _reader.close()
        return result
    }

    @Throws(LibraryException::class)
    fun updateLicenceType(type: Int, userId: Int) {
        try {
            _connector.beginTransaction("UserRepository/updateEntity")
            val query = DbExecuteSingleQuery()
            query.queryTemplate = UpdateQuery
            // type goes into @ITextLicences and userId into @UserId, matching the placeholders in
            // UpdateQuery.
            query.setParameterList(createParams(type, userId))
            _connector.executeNonQuery(query)
            _connector.commitTransaction()
            return
        } catch (exception: Exception) {
            _connector.rollbackTransaction()
            throw exception
        }
    }

    private fun createParams(type: Int, _userId: Int): MutableList<DbParameter> {
        val result = ArrayList<DbParameter>()
        result.add(createParameter("@ITextLicences", DbType.Integer, type))
        result.add(createParameter("@UserId", DbType.Integer, _userId))
        return result
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
    //endregion

    //region get methodes
    fun findFirst(): User? {
        val selectQuery = if (Updater.isActualScriptVersion()) SelectQuery else SelectQueryWithoutReportWarehouseId
        val reader = _connector.executeReader(selectQuery)
        var user: User? = null
        if (reader.nextResult()) {
            user = createEntity(reader)
        }
        reader.close()
        return user
    }

    /**
     * Reads column 0, the only column selected. A null result means no row exists for this user
     * id.
     */
    fun getITextLicence(userId: Int): Int? {
        var result: Int? = null
        val parameterList: MutableList<DbParameter> = ArrayList()
        parameterList.add(createParameter("@UserId", DbType.Integer, userId))
        val query = DbExecuteSingleQuery()
        query.parameterList = parameterList
        query.queryTemplate = SelectITextLicenceQuery
        val reader = _connector.executeReader(query)
        if (reader.nextResult()) {
            result = reader.getInt32(0)
        }
        reader.close()
        return result
    }
    //endregion
}
