/*
 * Records in dbo_FlatLocationChangeLog each time a product is attached to or removed from a flat
 * location, one row per call. Both public add methods build the same six parameters through
 * createParams and run the single INSERT template on a connector obtained once at construction.
 * createParams takes a fresh row id from the user pool via getNewId. The rows differ only in
 * OperationType: 1 for added and 0 for deleted. The generic find and modify just return null.
 */
package pl.zallatia.android.wapromobile.repository.product

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class FlatLocationChangeLogRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Resolved once when the repository is built. Each !! makes construction throw if the
     * application, its context or the manager for the configured database is not available.
     */
    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance()!!.getApplication()!!.applicationContext!!)!!.getDbManager(Configuration.getDatabaseName())!!.dbConnector

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    fun addFlatLocationChangeLogAdded(flatLocationId : Int?, productId: Int?) {
        val query = DbExecuteSingleQuery();
        // OperationType 1 marks an addition. The deleted variant below passes 0, with otherwise
        // identical parameters.
        val list = this.createParams(flatLocationId,productId,1)
        query.setQueryTemplate(InsertQuery);
        query.setParameterList(list);
        _connector.executeNonQuery(query);
    }
    fun addFlatLocationChangeLogDeleted(flatLocationId : Int?, productId: Int?) {
        val query = DbExecuteSingleQuery();
        val list = this.createParams(flatLocationId,productId,0)
        query.setQueryTemplate(InsertQuery);
        query.setParameterList(list);
        _connector.executeNonQuery(query);
    }
    private fun createParams(flatLocationId : Int?, productId : Int?, operationType : Int?): ArrayList<DbParameter> {
        val list = ArrayList<DbParameter>()

        // Each call to createParams consumes a new id from the pool, so building the list twice
        // would skip an id.
        list.add(this.createParameter("@FlatLocationChangeLogId", DbType.Integer, this.getNewId()))
        list.add(this.createParameter("@ProductId", DbType.Integer, productId))
        list.add(this.createParameter("@FlatLocationId", DbType.Integer, flatLocationId))
        list.add(this.createParameter("@UserId", DbType.Integer, ApplicationContext.getInstance()!!.applicationInfo!!.getUserId()
        ))
        list.add(this.createParameter("@OperationType", DbType.Integer, operationType))
        list.add(this.createParameter("@CreationDate", DbType.DateTime, Application.getInstance()!!.getApplication()!!.getCurrentDateTime(true)))

        return list
    }
    /**
     * Reads the next free id for this log from the user pool and writes back that id plus one, so
     * the returned value is reserved. For example, a pool at 12 yields 12 and is left at 13. The
     * read and the write are two separate repository calls.
     */
    @Throws(java.lang.Exception::class)
    fun getNewId(): Int {
        val repository = UserPoolRepository(null);

        val nextId = repository.getNextId(UserPoolType.FlatLocationChangeLog);
        repository.setNextId(UserPoolType.FlatLocationChangeLog, nextId + 1);

        return nextId;
    }
    companion object {
        private const val InsertQuery = "INSERT INTO dbo_FlatLocationChangeLog (FlatLocationChangeLogId, ProductId, FlatLocationId, UserId, OperationType, CreationDate) VALUES (@FlatLocationChangeLogId, @ProductId, @FlatLocationId, @UserId, @OperationType, @CreationDate)"
    }
}
