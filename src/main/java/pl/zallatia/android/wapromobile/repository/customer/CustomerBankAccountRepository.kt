/*
 * Reads and writes customer bank accounts in dbo_CustomerBankAccount through a single database
 * connector held by each instance. The read methods run a parameterised select and turn each
 * reader row into a CustomerBankAccount through createEntity, marked Unchanged. modify is the
 * write entry point: it opens a transaction, takes a fresh id from the user pool when the account
 * has none, and then dispatches on the entity state to insertEntity, updateEntity or deleteEntity.
 * Before an insert or update of a default account, IsDefault is cleared on all of that customer's
 * accounts, so the saved account ends up as the only default.
 */
package pl.zallatia.android.wapromobile.repository.customer

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.customer.CustomerBankAccount
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class CustomerBankAccountRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Resolved once per instance from the DataBaseManager singleton for the configured database;
     * all reads, writes and transactions of this repository share it.
     */
    private var _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName()).getDbConnector()

    @Throws(Exception::class)
    private fun createEntity(r: IDataReader): CustomerBankAccount {
        val ordinalAccountId = r.getOrdinal("AccountId")
        val ordinalCustomerId = r.getOrdinal("CustomerId")
        val ordinalBankName = r.getOrdinal("BankName")
        val ordinalBankNumber = r.getOrdinal("BankNumber")
        val ordinalAccountNumber = r.getOrdinal("AccountNumber")
        val ordinalIsDefault = r.getOrdinal("IsDefault")
        val ordinalDescription = r.getOrdinal("Description")

        val accountId = r.getInt32(ordinalAccountId)
        val customerId = r.getInt32(ordinalCustomerId)
        val bankName = r.getString(ordinalBankName)
        val bankNumber: String? = if (r.isDBNull(ordinalBankNumber)) null else r.getString(ordinalBankNumber)
        val accountNumber = r.getString(ordinalAccountNumber)
        val isDefault = r.getBoolean(ordinalIsDefault)
        val description: String? = if (r.isDBNull(ordinalDescription)) null else r.getString(ordinalDescription)

        val customerBankAccount = CustomerBankAccount(
                accountId, customerId,
                bankName, bankNumber, accountNumber,
                isDefault, description)
        customerBankAccount.state = EntityState.Unchanged
        return customerBankAccount
    }

    @Throws(Exception::class)
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameters = arrayListOf<DbParameter>()
        // The template returned by bindParameters, which also fills the parameter list, becomes
        // the query, and that list is attached to it on the next line.
        query.setQueryTemplate(this.bindParameters(SelectQuery, entityIdentity, parameters))
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        var customerBankAccount: CustomerBankAccount? = null
        // Only the first row is turned into an entity; find returns null when nothing matches.
        if (reader.nextResult()) {
            customerBankAccount = createEntity(reader)
        }
        reader.close()
        return customerBankAccount
    }

    @Throws(Exception::class)
    override fun getEntityList(entityIdentity: EntityIdentity): MutableList<IEntityElement> {
        val entityList = arrayListOf<IEntityElement>()
        val query = DbExecuteSingleQuery()
        val parameters = arrayListOf<DbParameter>()
        query.setQueryTemplate(this.bindParameters(SelectQuery, entityIdentity, parameters))
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        while (reader.nextResult()) {
            val entity = createEntity(reader)
            entityList.add(entity)
        }
        reader.close()
        return entityList
    }

    companion object {
        private val SelectQuery = "select AccountId, CustomerId, BankName, BankNumber, AccountNumber, IsDefault, Description " +
                "from dbo_CustomerBankAccount "
        private val InsertQuery = "insert into dbo_CustomerBankAccount( AccountId, CustomerId, BankName, BankNumber, AccountNumber, IsDefault, Description ) " +
                "values( @AccountId, @CustomerId, @BankName, @BankNumber, @AccountNumber, @IsDefault, @Description) "
        private val UpdateQuery = "update dbo_CustomerBankAccount " +
                "set BankName = @BankName, BankNumber = @BankNumber, AccountNumber = @AccountNumber, " +
                "IsDefault = @IsDefault, Description = @Description " +
                "where AccountId = @AccountId and CustomerId = @CustomerId"
        private val DeleteQuery = "delete from dbo_CustomerBankAccount where AccountId = @AccountId and CustomerId = @CustomerId"
        /**
         * Clears the flag on every account of the customer, including the one being saved; the
         * insert or update that follows then writes that account's own flag.
         */
        private val UpdateAllCustomerBankAccountQuery = "update dbo_CustomerBankAccount set IsDefault = 0 where CustomerId = @CustomerId"
        private val SelectExistsDefaultBank = "Select AccountId, CustomerId, BankName, BankNumber, AccountNumber, IsDefault, Description " +
                "from dbo_CustomerBankAccount where IsDefault=1 And CustomerId=@CustomerId And AccountId<>coalesce(@AccountId, -1)"
    }

    /**
     * The id is a separate argument so that insertEntity can bind a freshly assigned id before it
     * is written to item.accountId. The seven parameter names serve both InsertQuery and
     * UpdateQuery.
     */
    private fun createParams(item: CustomerBankAccount, id: Int): MutableList<DbParameter> {
        val parameters = arrayListOf<DbParameter>()
        parameters.add(createParameter("@AccountId", DbType.Integer, id))
        parameters.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
        parameters.add(createParameter("@BankName", DbType.Text, item.bankName))
        parameters.add(createParameter("@BankNumber", DbType.Text, item.bankNumber))
        parameters.add(createParameter("@AccountNumber", DbType.Text, item.accountNumber))
        parameters.add(createParameter("@IsDefault", DbType.Boolean, item.isDefault))
        parameters.add(createParameter("@Description", DbType.Text, item.description))

        return parameters
    }

    // A customer has at most one default account, so clear the flag on the others first
    @Throws(LibraryException::class)
    private fun updateCustomerBankAccount(item: CustomerBankAccount) {
        // Comparing with true makes a null flag count as false, which leaves the other accounts
        // untouched.
        if (item.isDefault == true) {
            val updateAll = DbExecuteSingleQuery()
            val parametersUpdateAll = arrayListOf<DbParameter>()
            parametersUpdateAll.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
            updateAll.setParameterList(parametersUpdateAll)
            updateAll.setQueryTemplate(UpdateAllCustomerBankAccountQuery)
            _connector.executeNonQuery(updateAll)
        }
    }

    @Throws(Exception::class)
    protected fun insertEntity(item: CustomerBankAccount, id: Int): CustomerBankAccount {
        try {
            // The flag clearing and the insert share this transaction, so they are committed or
            // rolled back together.
            _connector.beginTransaction("CustomerBankAccountRepository/insertEntity")
            updateCustomerBankAccount(item);

            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(InsertQuery)
            query.setParameterList(createParams(item, id))
            _connector.executeNonQuery(query)
            // The id is written back to the entity only after the insert has run.
            item.accountId = id
            Logger.logMessage(Logger.LogType.Warning, id.toString());
            _connector.commitTransaction()
            item.state = EntityState.Unchanged

            return item
        } catch (e: Exception) {
            e.printStackTrace()
            // After the rollback the original exception is rethrown, so the caller still sees the
            // failure.
            _connector.rollbackTransaction()
            throw e
        }
    }

    @Throws(Exception::class)
    protected fun updateEntity(item: CustomerBankAccount): CustomerBankAccount {
        try {
            _connector.beginTransaction("CustomerBankAccountRepository/updateEntity")
            // A null accountId is bound as 0 in the where clause.
            val id = if (item.accountId == null) 0 else item.accountId
            updateCustomerBankAccount(item)

            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(UpdateQuery)
            query.setParameterList(createParams(item, id!!))
            _connector.executeNonQuery(query)

            item.state = EntityState.Unchanged
            _connector.commitTransaction()
            return item
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Deletes by both AccountId and CustomerId and always returns null, so modify returns null for
     * a deleted account. It opens no transaction of its own and runs inside the one started by
     * modify.
     */
    @Throws(Exception::class)
    protected fun deleteEntity(item: CustomerBankAccount): CustomerBankAccount? {
        var query = DbExecuteSingleQuery()
        val parameters = arrayListOf<DbParameter>()
        parameters.add(createParameter("@AccountId", DbType.Integer, item.accountId))
        parameters.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
        query.setParameterList(parameters)
        query.setQueryTemplate(DeleteQuery)
        _connector.executeNonQuery(query)
        return null
    }

    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        try {
            _connector.beginTransaction("CustomerBankAccountRepository/modify")
            // The cast throws for anything other than a CustomerBankAccount; that exception is
            // caught below, and the transaction is rolled back.
            var accountId = (item as CustomerBankAccount).accountId;
            // Accounts without an id take the next one from the user pool
            if (accountId == null) {
                val repository = UserPoolRepository(null)
                accountId = repository.getNextId(UserPoolType.BankAccount)
                // The pool counter is moved past the id it handed out, so the next request gets a
                // new one. For example, getNextId returns 40, this account uses 40 and the pool is
                // set to 41. The id is taken whenever accountId is null, whatever the state.
                repository.setNextId(UserPoolType.BankAccount, accountId + 1)
            }

            var result: EntityElement? = item
            // Any state other than the four handled here raises a translated LibraryException,
            // which the catch turns into a rollback.
            when (item.state) {
                EntityState.New ->
                    result = insertEntity(item, accountId)
                EntityState.Changed ->
                    result = updateEntity(item)
                EntityState.Deleted ->
                    result = deleteEntity(item)
                EntityState.Unchanged ->
                    result = item
                else -> {
                    throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                            "Nieobs\u0142ugiwany stan encji.", ContextType.Error))
                }
            }
            // This commit also covers the user pool update made above.
            _connector.commitTransaction()

            return result
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    @Throws(Exception::class)
    fun getDefaultBank(customerId: Int?, accountId: Int?): CustomerBankAccount? {
        val query = DbExecuteSingleQuery()
        val parameters = arrayListOf<DbParameter>()
        parameters.add(createParameter("@CustomerId", DbType.Integer, customerId))
        parameters.add(createParameter("@AccountId", DbType.Integer, accountId))
        query.setParameterList(parameters)
        query.setQueryTemplate(SelectExistsDefaultBank)
        val reader = _connector.executeReader(query)
        var entity: CustomerBankAccount? = null
        if (reader.nextResult()) {
            entity = createEntity(reader)
        }
        reader.close()
        return entity
    }
}
