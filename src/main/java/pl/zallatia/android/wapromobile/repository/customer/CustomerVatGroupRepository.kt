/*
 * Stores customer-to-VAT-group assignments in the dbo_CustomerVatGroup table, reading rows into
 * CustomerVatGroup entities and writing them back keyed by CustomerGroupAssignmentId. Every query
 * goes through one IDbConnector, taken in the constructor from the DataBaseManager for the
 * configured database. All reads share createEntity, which marks each loaded item Unchanged, so
 * modify writes only after a caller sets the state to New, Changed or Deleted. New ids come from
 * the UserPool counter for UserPoolType.CustomerVatGroup, which modify and saveForCustomer read
 * and then advance. saveForCustomer replaces all of a customer's assignments with at most one
 * open-ended row, inside one transaction.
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
import java.util.Date
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.customer.CustomerVatGroup
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class CustomerVatGroupRepository : BaseDbEntityRepository<EntityElement> {

    /**
     * Set once in the constructor and used by every method, so the database reached is the one
     * Configuration names at construction time.
     */
    private val _connector: IDbConnector

    constructor(identity: RepositoryIdentity?) : super(identity) {
        val manager = DataBaseManager.getInstance(Application.getInstance().getApplication().applicationContext)
        val dbManager = manager.getDbManager(Configuration.getDatabaseName())
        _connector = dbManager.getDbConnector()
    }

    /**
     * Looks columns up by name, so the column order in the SELECT does not matter. Type, DateFrom,
     * DateTo and Role are checked with isDBNull and become null for NULL. The two ids and
     * CustomerGroupId are read with getInt32 directly. Marking the item Unchanged means passing it
     * straight to modify writes nothing.
     */
    private fun createEntity(reader: IDataReader): CustomerVatGroup {
        val ordCustomerGroupAssignmentId = reader.getOrdinal("CustomerGroupAssignmentId")
        val ordCustomerId = reader.getOrdinal("CustomerId")
        val ordType = reader.getOrdinal("Type")
        val ordCustomerGroupId = reader.getOrdinal("CustomerGroupId")
        val ordDateFrom = reader.getOrdinal("DateFrom")
        val ordDateTo = reader.getOrdinal("DateTo")
        val ordRole = reader.getOrdinal("Role")

        val customerGroupAssignmentId: Int? = reader.getInt32(ordCustomerGroupAssignmentId)
        val customerId: Int? = reader.getInt32(ordCustomerId)
        val type: String? = if (reader.isDBNull(ordType)) null else reader.getString(ordType)
        val customerGroupId: Int? = reader.getInt32(ordCustomerGroupId)
        val dateFrom: Date? = if (reader.isDBNull(ordDateFrom)) null else reader.getDateTime(ordDateFrom)
        val dateTo: Date? = if (reader.isDBNull(ordDateTo)) null else reader.getDateTime(ordDateTo)
        val role: Int? = if (reader.isDBNull(ordRole)) null else reader.getInt32(ordRole)

        val item = CustomerVatGroup(customerGroupAssignmentId, customerId, type, customerGroupId, dateFrom, dateTo, role)
        item.setState(EntityState.Unchanged)
        return item
    }

    /**
     * bindParameters completes the template and params from entityIdentity. Only the first
     * returned row becomes an entity, and the result is null when no row comes back. The reader is
     * closed in finally, even when createEntity throws.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var ret: EntityElement? = null

        var dbQuery = DbExecuteSingleQuery()
        val params = ArrayList<DbParameter>()
        var queryTemplate = "SELECT CustomerGroupAssignmentId, CustomerId, Type, CustomerGroupId, DateFrom, DateTo, Role FROM dbo_CustomerVatGroup "
        queryTemplate = bindParameters(queryTemplate, entityIdentity, params)
        dbQuery.setQueryTemplate(queryTemplate)
        dbQuery.setParameterList(params)
        var dr = _connector.executeReader(dbQuery)

        try {
            if (dr.nextResult()) {
                ret = createEntity(dr)
            }
        } finally {
            dr.close()
        }
        return ret
    }

    /**
     * Uses the same query as find, but every returned row becomes an entity. An identity that
     * matches nothing gives an empty list, not null.
     */
    override fun getEntityList(entityIdentity: EntityIdentity): MutableList<IEntityElement> {
        val ret = ArrayList<IEntityElement>()

        var dbQuery = DbExecuteSingleQuery()
        val params = ArrayList<DbParameter?>()
        var queryTemplate = "SELECT CustomerGroupAssignmentId, CustomerId, Type, CustomerGroupId, DateFrom, DateTo, Role FROM dbo_CustomerVatGroup "
        queryTemplate = bindParameters(queryTemplate, entityIdentity, params)

        dbQuery.setQueryTemplate(queryTemplate)
        dbQuery.setParameterList(params)
        val dr = _connector.executeReader(dbQuery)
        try {
            while (dr.nextResult()) {
                val cvg = createEntity(dr)
                ret.add(cvg)
            }
        } finally {
            dr.close()
        }
        return ret
    }

    /**
     * Unlike the other write methods, this does not call beginTransaction. An id with no row
     * simply deletes nothing.
     */
    fun deleteById(customerGroupAssignmentId: Int) {
        val deps = DbExecuteSingleQuery()
        deps.setQueryTemplate("DELETE FROM dbo_CustomerVatGroup WHERE CustomerGroupAssignmentId=@CustomerGroupAssignmentId")
        deps.setParameterList(listOf(createParameter("@CustomerGroupAssignmentId", DbType.Integer, customerGroupAssignmentId)))
        _connector.executeNonQuery(deps)
    }

    /**
     * Counts all rows for the customer, whatever their dates. The scalar is cast to Number, so any
     * numeric type the driver returns works. For example, a count of 0 gives false and a count of
     * 2 gives true.
     */
    fun hasVatGroup(customerId: Int): Boolean {
        val dbQuery = DbExecuteSingleQuery()
        dbQuery.setQueryTemplate("SELECT COUNT(*) FROM dbo_CustomerVatGroup WHERE CustomerId=@CustomerId")
        dbQuery.setParameterList(listOf(createParameter("@CustomerId", DbType.Integer, customerId)))
        val count = (_connector.executeScalar(dbQuery) as Number).toInt()
        return count > 0
    }

    fun getCustomerVatGroupList(customerId: Int): MutableList<CustomerVatGroup> {
        val ret = ArrayList<CustomerVatGroup>()

        var dbQuery = DbExecuteSingleQuery()
        val params = ArrayList<DbParameter>()
        var queryTemplate = "SELECT CustomerGroupAssignmentId, CustomerId, Type, CustomerGroupId, DateFrom, DateTo, Role FROM dbo_CustomerVatGroup "
        queryTemplate = bindParameters(queryTemplate, EntityIdentity("CustomerId", customerId), params)

        dbQuery.setQueryTemplate(queryTemplate)
        dbQuery.setParameterList(params)
        val dr = _connector.executeReader(dbQuery)

        try {
            while (dr.nextResult()) {
                val cvg = createEntity(dr)
                ret.add(cvg)
            }
        } finally {
            dr.close()
        }
        return ret
    }


    /**
     * Builds the seven parameters shared by the INSERT and UPDATE statements. The id is a separate
     * argument because on insert it comes from the counter, while the item's own field may still
     * be null.
     */
    private fun createParams(item: CustomerVatGroup, customerGroupAssignmentId: Int): MutableList<DbParameter?> {
        val params = ArrayList<DbParameter?>()
        params.add(createParameter("@CustomerGroupAssignmentId", DbType.Integer, customerGroupAssignmentId))
        params.add(createParameter("@CustomerId", DbType.Integer, item.getCustomerId()))
        params.add(createParameter("@Type", DbType.Text, item.getType()))
        params.add(createParameter("@CustomerGroupId", DbType.Integer, item.getCustomerGroupId()))
        params.add(createParameter("@DateFrom", DbType.DateTime, item.getDateFrom()))
        params.add(createParameter("@DateTo", DbType.DateTime, item.getDateTo()))
        params.add(createParameter("@Role", DbType.Integer, item.getRole()))
        return params
    }

    /**
     * The id is written into the item only after executeNonQuery succeeds, and the item is then
     * marked Unchanged. This opens its own transaction while modify's is already open, so on
     * failure rollbackTransaction runs here and again in modify after the rethrow.
     */
    private fun insertEntity(item: CustomerVatGroup, customerGroupAssignmentId: Int): CustomerVatGroup? {
        try {
            _connector.beginTransaction("CustomerVatGroupRepository/insertEntity")

            val dbQuery = DbExecuteSingleQuery()
            dbQuery.setQueryTemplate("INSERT INTO dbo_CustomerVatGroup (CustomerGroupAssignmentId, CustomerId, Type, CustomerGroupId, DateFrom, DateTo, Role) VALUES (@CustomerGroupAssignmentId, @CustomerId, @Type, @CustomerGroupId, @DateFrom, @DateTo, @Role)")
            dbQuery.setParameterList(createParams(item, customerGroupAssignmentId))
            _connector.executeNonQuery(dbQuery)
            item.setCustomerGroupAssignmentId(customerGroupAssignmentId)

            _connector.commitTransaction()
            item.setState(EntityState.Unchanged)
            return item
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Updates every column except the key, for the row whose id the item already carries. An item
     * without an id throws LibraryException inside the transaction, which is rolled back before
     * the exception is rethrown.
     */
    private fun updateEntity(item: CustomerVatGroup): CustomerVatGroup? {
        try {
            _connector.beginTransaction("CustomerVatGroupRepository/updateEntity")
            val customerGroupAssignmentId = item.getCustomerGroupAssignmentId()
                    ?: throw LibraryException("CustomerGroupAssignmentId is null")

            val dbQuery = DbExecuteSingleQuery()
            dbQuery.setQueryTemplate("UPDATE dbo_CustomerVatGroup SET CustomerId=@CustomerId, Type=@Type, CustomerGroupId=@CustomerGroupId, DateFrom=@DateFrom, DateTo=@DateTo, Role=@Role WHERE CustomerGroupAssignmentId=@CustomerGroupAssignmentId")
            dbQuery.setParameterList(createParams(item, customerGroupAssignmentId))
            _connector.executeNonQuery(dbQuery)

            _connector.commitTransaction()
            item.setState(EntityState.Unchanged)
            return item
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Deletes by the item's id inside modify's transaction. It always returns null, which modify
     * passes back as its result for a Deleted item.
     */
    private fun deleteEntity(item: CustomerVatGroup): EntityElement? {
        var ret: EntityElement? = null

        val dbQuery = DbExecuteSingleQuery()
        val params = ArrayList<DbParameter>()
        params.add(createParameter("@CustomerGroupAssignmentId", DbType.Integer, item.getCustomerGroupAssignmentId()))
        dbQuery.setParameterList(params)
        dbQuery.setQueryTemplate("DELETE FROM dbo_CustomerVatGroup WHERE CustomerGroupAssignmentId=@CustomerGroupAssignmentId")
        _connector.executeNonQuery(dbQuery)
        return ret
    }

    /**
     * A null customerGroupId leaves the customer with no rows at all. Because the delete and the
     * insert share one transaction, a failure during the insert also rolls back the delete.
     */
    fun saveForCustomer(customerId: Int, customerGroupId: Int?) {
        try {
            _connector.beginTransaction("CustomerVatGroupRepository/saveForCustomer")
            // Delete existing VAT group assignments for this customer
            val deleteQuery = DbExecuteSingleQuery()
            deleteQuery.setQueryTemplate("DELETE FROM dbo_CustomerVatGroup WHERE CustomerId=@CustomerId")
            deleteQuery.setParameterList(listOf(createParameter("@CustomerId", DbType.Integer, customerId)))
            _connector.executeNonQuery(deleteQuery)

            // Insert new assignment if group is selected
            if (customerGroupId != null) {
                // The new id is drawn from the UserPool counter, as modify does, and the counter
                // moves one past it, so it stays in this user's id range.
                val userRepository = UserPoolRepository(null)
                val newId = userRepository.getNextId(UserPoolType.CustomerVatGroup)
                userRepository.setNextId(UserPoolType.CustomerVatGroup, newId + 1)

                // Far-future end date for an open-ended assignment
                val cal = java.util.Calendar.getInstance()
                // Calendar.getInstance uses the default time zone, so the stored end is local
                // midnight. The next line clears the milliseconds, since set leaves them at the
                // current time's value.
                cal.set(2200, java.util.Calendar.JANUARY, 1, 0, 0, 0)
                cal.set(java.util.Calendar.MILLISECOND, 0)
                val dateTo = cal.time

                val insertQuery = DbExecuteSingleQuery()
                insertQuery.setQueryTemplate("INSERT INTO dbo_CustomerVatGroup (CustomerGroupAssignmentId, CustomerId, Type, CustomerGroupId, DateFrom, DateTo, Role) VALUES (@CustomerGroupAssignmentId, @CustomerId, @Type, @CustomerGroupId, @DateFrom, @DateTo, @Role)")
                val params = ArrayList<DbParameter>()
                params.add(createParameter("@CustomerGroupAssignmentId", DbType.Integer, newId))
                params.add(createParameter("@CustomerId", DbType.Integer, customerId))
                // Type and Role are fixed values here, and DateFrom is the current time, so the
                // assignment starts when it is saved.
                params.add(createParameter("@Type", DbType.Text, "k"))
                params.add(createParameter("@CustomerGroupId", DbType.Integer, customerGroupId))
                params.add(createParameter("@DateFrom", DbType.DateTime, Date()))
                params.add(createParameter("@DateTo", DbType.DateTime, dateTo))
                params.add(createParameter("@Role", DbType.Integer, 0))
                insertQuery.setParameterList(params)
                _connector.executeNonQuery(insertQuery)
            }
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Dispatches on the item's state inside its own transaction. When the item has no id, the next
     * counter value is taken and the counter moved one past it before the state is checked; only
     * insertEntity uses that id. Changed updates, Deleted returns null, and Unchanged returns the
     * item untouched. Any other state throws a translated LibraryException. A failure in any
     * branch rolls back and rethrows.
     */
    override fun modify(item: EntityElement): EntityElement? {
        try {
            _connector.beginTransaction("CustomerVatGroupRepository/modify")

            val cvg = item as CustomerVatGroup
            var customerGroupAssignmentId = cvg.getCustomerGroupAssignmentId()

            if (customerGroupAssignmentId == null) {
                val userRepository = UserPoolRepository(null)
                val tmpId = userRepository.getNextId(UserPoolType.CustomerVatGroup)
                customerGroupAssignmentId = tmpId
                userRepository.setNextId(UserPoolType.CustomerVatGroup, tmpId + 1)
            }
            var ret: EntityElement? = item

            when (cvg.getState()) {
                EntityState.New -> {
                    ret = insertEntity(cvg, customerGroupAssignmentId)
                }
                EntityState.Changed -> {
                    ret = updateEntity(cvg)
                }
                EntityState.Deleted -> {
                    ret = deleteEntity(cvg)
                }
                EntityState.Unchanged -> {
                }
                else -> {
                    throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))
                }
            }

            _connector.commitTransaction()
            return ret
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }
}
