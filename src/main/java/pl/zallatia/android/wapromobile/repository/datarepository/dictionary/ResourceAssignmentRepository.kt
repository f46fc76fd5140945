/*
 * Answers whether a resource assignment, keyed by an app card identifier and a source id, is
 * read-only, using one scalar query against the app's configured database. The connector is
 * resolved once at construction, and IsReadOnly binds both keys as integer parameters. The find
 * and modify overrides return null, so this class serves only that check.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class ResourceAssignmentRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    companion object {
        private const val SelectQuery = "SELECT ReadOnly FROM dbo_ResourceAssignment WHERE AppCardId=@AppCardId AND SourceId=@SourceId"
    }

    /**
     * Every query of this instance uses this connector. It is resolved in init from the database
     * manager singleton, using the application context and the configured database name.
     */
    private val _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    //region methodes
    fun IsReadOnly(appCardId: AppCardIdentifier, sourceId: Int): Boolean {
        val parameterList: MutableList<DbParameterSingleValue> = ArrayList()
        parameterList.add(createParameter("@AppCardId", DbType.Integer, appCardId.value))
        parameterList.add(createParameter("@SourceId", DbType.Integer, sourceId))
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectQuery
        query.addParameterListWithValue(parameterList)
        // Library errors go to ExceptionHandler and become null, so a failing query reads as not
        // read-only instead of throwing. Only an Int equal to 1 gives true; null, 0 or a value of
        // any other type gives false.
        return (try {
            _connector.executeScalar(query)
        } catch (exception: LibraryException) {
            ExceptionHandler.handleException(exception)
            null
        }) as? Int == 1
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
    //endregion
}
