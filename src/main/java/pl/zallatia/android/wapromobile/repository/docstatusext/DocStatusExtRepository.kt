/*
 * Looks up the id of a row in dbo_DocStatusExt by its name, using the database connector that the
 * init block takes from DataBaseManager for the configured database. The base-class operations
 * find and modify return null, so getIdByName is the only call here that reaches the database.
 */
package pl.zallatia.android.wapromobile.repository.docstatusext

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import java.util.ArrayList

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class DocStatusExtRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    private val _connector: IDbConnector

    /**
     * The connector is resolved once per repository instance, from the application context and
     * Configuration.getDatabaseName().
     */
    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
                .getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    @Throws(LibraryException::class)
    fun getIdByName(name: String): Int? {
        // Stays null when no row matches the name; when several rows match, only the first one
        // read is returned.
        var docStatusExtId: Int? = null
        val parameterList: MutableList<DbParameter> = ArrayList()
        parameterList.add(createParameter("@Name", DbType.Text, name))
        val query = DbExecuteSingleQuery()
        query.parameterList = parameterList
        query.queryTemplate = GetIdByNameQuery
        val reader = _connector.executeReader(query)
        if (reader.nextResult()) {
            docStatusExtId = reader.getInt32(0)
        }
        reader.close()
        return docStatusExtId
    }

    /**
     * Returns null for every identity without running a query.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    companion object {
        const val GetIdByNameQuery = "select DocStatusExtId from dbo_DocStatusExt where Name = @Name"
    }
}
