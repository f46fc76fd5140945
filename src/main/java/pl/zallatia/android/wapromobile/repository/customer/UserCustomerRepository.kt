/*
 * Reads rows of dbo_UserCustomer, each pairing a UserId with a CustomerId and carrying an IsHided
 * value, and writes back only that value. find and getEntityList run the fixed SelectQuery (find
 * first filters it through bindParameters) and map rows with createEntity, which marks items
 * Unchanged. modify writes only for Changed items, through updateEntity. New, Unchanged and
 * Deleted items come back as they were, with nothing stored. Every query uses one IDbConnector
 * taken at construction for the configured database.
 */
package pl.zallatia.android.wapromobile.repository.customer

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.customer.UserCustomer
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class UserCustomerRepository : BaseDbEntityRepository<EntityElement> {

    private var _connector: IDbConnector

    constructor(repositoryIdentity: RepositoryIdentity?): super(repositoryIdentity) {
        val manager: DataBaseManager? = DataBaseManager.getInstance(Application.getInstance().getApplication().applicationContext)
        val databaseName: String? = Configuration.getDatabaseName()
        val dbManager = manager!!.getDbManager(databaseName)
        _connector = dbManager.getDbConnector()
    }

    /**
     * Looks columns up by name and marks the result Unchanged, so modify leaves the item alone
     * until its state changes.
     */
    private fun createEntity(reader: IDataReader): UserCustomer {
        val userId = reader.getOrdinal("UserId")
        val customerId = reader.getOrdinal("CustomerId")
        val isHided = reader.getOrdinal("IsHided")

        var item: UserCustomer = UserCustomer(reader.getInt32(userId), reader.getInt32(customerId), reader.getValue(isHided) as Int?)
        item.setState(EntityState.Unchanged)
        return item
    }

    /**
     * Returns the first row that matches the identity, or null when none does. The filter comes
     * from running bindParameters on SelectQuery.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var ret: EntityElement? = null
        val dbQuery = DbExecuteSingleQuery()
        val params = ArrayList<DbParameter>()
        var query = SelectQuery
        query = bindParameters(query, entityIdentity, params)
        dbQuery.setQueryTemplate(query)
        dbQuery.setParameterList(params)
        val dr = _connector.executeReader(dbQuery)
        if (dr.nextResult()) {
            ret = createEntity(dr)
        }
        dr.close()
        return ret
    }

    /**
     * Returns every row of the table, since no identity or parameters are applied; an empty table
     * gives an empty list. Rows are advanced with read(), while find uses nextResult().
     */
    override fun getEntityList(): MutableList<IEntityElement> {
        val ret = ArrayList<IEntityElement>()
        var dbQuery = DbExecuteSingleQuery()
        dbQuery.setQueryTemplate(SelectQuery)
        val dr = _connector.executeReader(dbQuery)
        while (dr.read()) {
            val item = createEntity(dr)
            ret.add(item)
        }
        dr.close()
        return ret
    }

    /**
     * Only Changed leads to a write. updateEntity opens a second transaction inside this one, so a
     * failure there calls rollbackTransaction in both methods before the exception leaves modify.
     */
    override fun modify(item: EntityElement): EntityElement? {
        try {
            _connector!!.beginTransaction("UserCustomerRepository/modify")
            val userCustomer = item as UserCustomer
            if (userCustomer.getUserId() == null) {
                val userRepository = UserPoolRepository(null)
                val tmpUserId = userRepository.getNextId(UserPoolType.UserCustomer)
                userRepository.setNextId(UserPoolType.UserCustomer, tmpUserId + 1)
            }
            var ret: EntityElement? = item
            val state = item.getState()

            when (state) {
                EntityState.New -> {
                }
                EntityState.Changed -> ret = updateEntity(userCustomer)
                EntityState.Unchanged -> {
                }
                EntityState.Deleted -> {
                }
                else -> {throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))}
            }
            _connector!!.commitTransaction()
            return ret
        } catch (e: Exception) {
            _connector!!.rollbackTransaction()
            throw e
        }
    }

    /**
     * This method is public, so it can be called without modify, and it opens its own transaction
     * either way. Only IsHided changes, on the row matched by both UserId and CustomerId. The item
     * is marked Unchanged before the commit.
     */
    fun updateEntity(item: UserCustomer): UserCustomer {
        try {
            _connector!!.beginTransaction("UserCustomerRepository/updateEntity")
            val dbQuery = DbExecuteSingleQuery()
            dbQuery.setQueryTemplate(UpdateQuery)
            dbQuery.setParameterList(createParams(item))
            _connector.executeNonQuery(dbQuery)
            item.setState(EntityState.Unchanged)
            _connector.commitTransaction()
            return item
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Supplies the three placeholders that UpdateQuery uses: the key pair and the new IsHided
     * value.
     */
    private fun createParams(item: UserCustomer): MutableList<DbParameter> {
        val params = ArrayList<DbParameter>()
        params.add(createParameter("@IsHided", DbType.Integer, item.getIsHided()))
        params.add(createParameter("@UserId", DbType.Integer, item.getUserId()))
        params.add(createParameter("@CustomerId", DbType.Integer, item.getCustomerId()))
        return params
    }

    companion object {
        /**
         * The query has no WHERE clause, so getEntityList returns the whole table, while find
         * relies on bindParameters to narrow it.
         */
        private const val SelectQuery = "select UserId, CustomerId, IsHided from dbo_UserCustomer"
        private const val UpdateQuery = "update dbo_UserCustomer set IsHided = @IsHided where UserId = @UserId and CustomerId = @CustomerId"
    }


}
