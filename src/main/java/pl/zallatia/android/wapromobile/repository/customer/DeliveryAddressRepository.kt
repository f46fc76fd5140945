/*
 * Reads and writes customers' delivery addresses with hand-written SQL over the app database
 * connector. Reads go through createEntity, which maps one row and marks it Unchanged, and
 * readFirst, which returns only the first row. modify dispatches on the entity state inside one
 * transaction: new rows get the next free id, changed rows are updated by id and customer, and a
 * default address first clears the flag on its customer's other rows. Separate calls move or drop
 * the rows held under CustomerId -1.
 */
package pl.zallatia.android.wapromobile.repository.customer

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

/**
 * Delivery addresses of customers (dbo_DeliveryAddress). Addresses added while a new customer is
 * being created are stored with CustomerId -1 until the customer is saved.
 */
class DeliveryAddressRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Fetched once per repository instance from the database manager of the configured database;
     * every query here runs through it.
     */
    private val _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.databaseName).dbConnector

    /**
     * Text columns go through text(), which turns SQL NULL into null; a NULL IsDefault counts as
     * false, while both id columns are read without a null check.
     */
    private fun createEntity(reader: IDataReader): DeliveryAddress {
        fun text(column: String): String? = reader.getOrdinal(column).let { if (reader.isDBNull(it)) null else reader.getString(it) }
        val isDefaultOrdinal = reader.getOrdinal("IsDefault")
        val item = DeliveryAddress(
            reader.getInt32(reader.getOrdinal("DeliveryAddressId")),
            reader.getInt32(reader.getOrdinal("CustomerId")),
            text("FirmName"), text("CountryCode"), text("PostalCode"), text("City"), text("Street"), text("LocumNumber"),
            !reader.isDBNull(isDefaultOrdinal) && reader.getBoolean(isDefaultOrdinal))
        item.firstName = text("FirstName")
        item.lastName = text("LastName")
        item.phoneNo = text("PhoneNo")
        item.email = text("Email")
        item.remarks = text("Remarks")
        // Marking the row Unchanged makes modify return it untouched until its state is changed.
        item.state = EntityState.Unchanged
        return item
    }

    /**
     * Only the first row is read; the reader is closed before returning, and no row gives null.
     */
    private fun readFirst(query: DbExecuteSingleQuery): DeliveryAddress? {
        val reader = _connector.executeReader(query)
        val item = if (reader.nextResult()) createEntity(reader) else null
        reader.close()
        return item
    }

    private fun query(template: String, vararg parameters: DbParameter): DbExecuteSingleQuery {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = template
        // The varargs array is copied into a mutable list for the parameter list.
        query.parameterList = parameters.toMutableList()
        return query
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val parameters = ArrayList<DbParameter>()
        val query = DbExecuteSingleQuery()
        // The template is built by bindParameters from SelectQuery and the identity, which also
        // fills the parameter list used next.
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameters)
        query.parameterList = parameters
        return readFirst(query)
    }

    /** The customer's default address, or null. */
    fun findDefault(customerId: Int): DeliveryAddress? =
        readFirst(query(SelectDefaultQuery, createParameter("@CustomerId", DbType.Integer, customerId)))

    /**
     * True when executeOneRow returns a row for the customer, that is, when it has at least one
     * address.
     */
    fun existsDeliveryAddressForCustomer(customerId: Int): Boolean =
        _connector.executeOneRow(query(SelectExistsQuery, createParameter("@CustomerId", DbType.Integer, customerId))) != null

    /** Moves the addresses added during customer creation (CustomerId -1) to the saved customer. */
    fun pinNewDAsToCustomer(customerId: Int) {
        // Rows with CustomerId -1 all go to this customer; with none, nothing changes.
        _connector.executeNonQuery(query(PinNewQuery, createParameter("@CustomerId", DbType.Integer, customerId)))
    }

    /** Drops the addresses of a customer creation that was cancelled (CustomerId -1). */
    fun deleteZeroDAs() {
        _connector.executeNonQuery(query(DeleteNewQuery))
    }

    /**
     * The id comes as an argument so insert and update share this list; a null isDefault is
     * written as false.
     */
    private fun createParams(item: DeliveryAddress, id: Int): Array<DbParameter> = arrayOf(
        createParameter("@DeliveryAddressId", DbType.Integer, id),
        createParameter("@CustomerId", DbType.Integer, item.customerId),
        createParameter("@FirmName", DbType.Text, item.name),
        createParameter("@CountryCode", DbType.Text, item.countryCode),
        createParameter("@PostalCode", DbType.Text, item.postalCode),
        createParameter("@City", DbType.Text, item.city),
        createParameter("@Street", DbType.Text, item.street),
        createParameter("@LocumNumber", DbType.Text, item.locumNumber),
        createParameter("@FirstName", DbType.Text, item.firstName),
        createParameter("@LastName", DbType.Text, item.lastName),
        createParameter("@PhoneNo", DbType.Text, item.phoneNo),
        createParameter("@Email", DbType.Text, item.email),
        createParameter("@Remarks", DbType.Text, item.remarks),
        createParameter("@IsDefault", DbType.Boolean, item.isDefault == true))

    /** A default address clears the default flag of the customer's other addresses. */
    private fun write(template: String, item: DeliveryAddress, id: Int) {
        // Clearing runs before the write, so the written row ends as the customer's only default;
        // e.g. customer 7 with default address 3: saving address 4 as default clears 3 and then
        // sets 4.
        if (item.isDefault == true)
            _connector.executeNonQuery(query(ClearDefaultQuery, createParameter("@CustomerId", DbType.Integer, item.customerId)))
        _connector.executeNonQuery(query(template, *createParams(item, id)))
        // Setting the id afterwards gives a new entity the id it was inserted with.
        item.deliveryAddressId = id
        item.state = EntityState.Unchanged
    }

    /**
     * All writes of one call share a transaction; any exception rolls it back and is rethrown, and
     * the cast fails for items that are not DeliveryAddress.
     */
    override fun modify(item: EntityElement): EntityElement? {
        val entity = item as DeliveryAddress
        try {
            _connector.beginTransaction("DeliveryAddressRepository/modify")
            val result: EntityElement? = when (entity.state) {
                EntityState.New -> entity.also {
                    // The new id is read inside the same transaction as the insert; e.g. an empty
                    // table gives 1, a highest id of 12 gives 13.
                    write(InsertQuery, it, (_connector.executeScalar(query(SelectNewIdQuery)) as Number).toInt())
                }
                // A null id becomes 0. The update matches on both id and CustomerId and never
                // rewrites CustomerId.
                EntityState.Changed -> entity.also { write(UpdateQuery, it, it.deliveryAddressId ?: 0) }
                EntityState.Deleted -> {
                    _connector.executeNonQuery(query(DeleteQuery, createParameter("@DeliveryAddressId", DbType.Integer, entity.deliveryAddressId)))
                    // A deleted address returns null to the caller.
                    null
                }
                // An unchanged address is returned as is, and the transaction commits without
                // writes.
                EntityState.Unchanged -> entity
                else -> throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))
            }
            _connector.commitTransaction()
            return result
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    companion object {
        private const val SelectQuery = "select DeliveryAddressId, CustomerId, FirmName, CountryCode, PostalCode, City, Street, LocumNumber, IsDefault, FirstName, LastName, PhoneNo, Email, Remarks from dbo_DeliveryAddress "
        private const val SelectDefaultQuery = SelectQuery + "where CustomerId = @CustomerId and IsDefault = 1"
        private const val SelectExistsQuery = "select 1 from dbo_DeliveryAddress where CustomerId = @CustomerId"
        private const val SelectNewIdQuery = "select coalesce(max(DeliveryAddressId), 0) + 1 from dbo_DeliveryAddress"
        private const val InsertQuery = "insert into dbo_DeliveryAddress (DeliveryAddressId, CustomerId, FirmName, CountryCode, PostalCode, City, Street, LocumNumber, IsDefault, FirstName, LastName, PhoneNo, Email, Remarks) values (@DeliveryAddressId, @CustomerId, @FirmName, @CountryCode, @PostalCode, @City, @Street, @LocumNumber, @IsDefault, @FirstName, @LastName, @PhoneNo, @Email, @Remarks)"
        private const val UpdateQuery = "update dbo_DeliveryAddress set FirmName = @FirmName, CountryCode = @CountryCode, PostalCode = @PostalCode, City = @City, Street = @Street, LocumNumber = @LocumNumber, IsDefault = @IsDefault, FirstName = @FirstName, LastName = @LastName, PhoneNo = @PhoneNo, Email = @Email, Remarks = @Remarks where DeliveryAddressId = @DeliveryAddressId and CustomerId = @CustomerId"
        private const val ClearDefaultQuery = "update dbo_DeliveryAddress set IsDefault = 0 where CustomerId = @CustomerId"
        private const val DeleteQuery = "delete from dbo_DeliveryAddress where DeliveryAddressId = @DeliveryAddressId"
        /**
         * -1 marks addresses of a customer not yet saved; this query and DeleteNewQuery act on all
         * such rows at once.
         */
        private const val PinNewQuery = "update dbo_DeliveryAddress set CustomerId = @CustomerId where CustomerId = -1"
        private const val DeleteNewQuery = "delete from dbo_DeliveryAddress where CustomerId = -1"
    }
}
