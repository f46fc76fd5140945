/*
 * Reads and writes customer contact rows in the dbo_CustomerContact table through one database
 * connector taken from the app-wide database manager. Every read runs SelectQuery or one of its
 * variants and turns each row into a CustomerContact through createEntity, marked Unchanged.
 * Writes go through modify, which opens a transaction, takes a new id from the user pool when
 * contactId is null, then dispatches on the entity state to insertEntity, updateEntity or
 * deleteEntity and commits, or rolls back and rethrows. Insert and update first clear IsDefault
 * for the whole customer when the item is default, so the item's row ends up as that customer's
 * only default.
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
import ZallaTia.Data.SqlClient.DbParameterSingleValue

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class CustomerContactRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Resolved once per repository instance for the database named in Configuration; every query
     * and transaction in this class runs on this connector.
     */
    private val _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.databaseName).dbConnector


    /**
     * Tworzy encję kontaktu na podstawie danych z czytnika wiersza.
     */
    private fun createEntity(reader: IDataReader): CustomerContact {
        // Ordinals are looked up by column name, so column order in the query does not matter, but
        // any query read through here must return all eleven columns.
        val contactIdOrdinal = reader.getOrdinal("ContactId")
        val customerIdOrdinal = reader.getOrdinal("CustomerId")
        val isDefaultOrdinal = reader.getOrdinal("IsDefault")
        val positionOrdinal = reader.getOrdinal("Position")
        val firstNameOrdinal = reader.getOrdinal("FirstName")
        val lastNameOrdinal = reader.getOrdinal("LastName")
        val phoneNoOrdinal = reader.getOrdinal("PhoneNo")
        val cellPhoneNoOrdinal = reader.getOrdinal("CellPhoneNo")
        val faxOrdinal = reader.getOrdinal("Fax")
        val emailOrdinal = reader.getOrdinal("Email")
        val remarksOrdinal = reader.getOrdinal("Remarks")

        // ContactId, CustomerId and IsDefault are read without a null check; each text column
        // below is checked with isDBNull and becomes null when the database holds NULL.
        val contactId: Int = reader.getInt32(contactIdOrdinal)
        val customerId: Int = reader.getInt32(customerIdOrdinal)
        val isDefault: Boolean = reader.getBoolean(isDefaultOrdinal)
        val position: String? = if (reader.isDBNull(positionOrdinal)) null else reader.getString(positionOrdinal)
        val firstName: String? = if (reader.isDBNull(firstNameOrdinal)) null else reader.getString(firstNameOrdinal)
        val lastName: String? = if (reader.isDBNull(lastNameOrdinal)) null else reader.getString(lastNameOrdinal)
        val phoneNo: String? = if (reader.isDBNull(phoneNoOrdinal)) null else reader.getString(phoneNoOrdinal)
        val cellPhoneNo: String? = if (reader.isDBNull(cellPhoneNoOrdinal)) null else reader.getString(cellPhoneNoOrdinal)
        val fax: String? = if (reader.isDBNull(faxOrdinal)) null else reader.getString(faxOrdinal)
        val email: String? = if (reader.isDBNull(emailOrdinal)) null else reader.getString(emailOrdinal)
        val remarks: String? = if (reader.isDBNull(remarksOrdinal)) null else reader.getString(remarksOrdinal)

        val contact = CustomerContact(contactId, customerId, isDefault, position, firstName, lastName, phoneNo, cellPhoneNo, fax, email, remarks)
        // A freshly loaded contact passed straight to modify falls into the Unchanged branch and
        // is returned as is.
        contact.state = EntityState.Unchanged
        return contact
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement?
    {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()
        // Any filtering comes from bindParameters, which gets SelectQuery, the identity and the
        // empty list it fills with parameters.
        query.queryTemplate = bindParameters(CustomerContactRepository.SelectQuery, entityIdentity, parameters)
        query.parameterList = parameters
        val reader = _connector.executeReader(query)

        var item: CustomerContact? = null
        // Only the first row is read; further matching rows are ignored.
        if(reader.nextResult())
        {
            item = createEntity(reader)
        }
        reader.close()

        return item
    }

    /**
     * Runs the same query as getCustomerContactList; the two differ only in the declared element
     * type of the returned list.
     */
    override fun getEntityList(entityIdentity: EntityIdentity): List<IEntityElement> {
        val items = mutableListOf<IEntityElement>()

        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameters)
        query.parameterList = parameters

        val reader = _connector.executeReader(query)

        while (reader.nextResult()) {
            val item = createEntity(reader)
            items.add(item)
        }

        reader.close()

        return items
    }

    fun getCustomerContactList(entityIdentity: EntityIdentity): List<CustomerContact> {
        val items = mutableListOf<CustomerContact>()

        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameters)
        query.parameterList = parameters

        val reader = _connector.executeReader(query)
        while (reader.nextResult()) {
            val item = createEntity(reader)
            items.add(item)
        }
        reader.close()

        return items
    }
    /**
     * Each access runs an unfiltered select over the whole table and groups the contacts by
     * customer id, e.g. rows (contact 1, customer 5), (2, 5), (3, 7) give {5: [1, 2], 7: [3]}.
     */
    val allCustomerContactsMap: Map<Int, List<CustomerContact>> get() {
        val map = HashMap<Int, MutableList<CustomerContact>>()
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectQuery
        query.parameterList = ArrayList()

        val reader = _connector.executeReader(query)
        while (reader.nextResult()) {
            val item = createEntity(reader)
            // customerId is nullable on the entity, but rows read here always carry an Int, so key
            // 0 is only a type fallback.
            val key = item.customerId ?: 0

            if (!map.containsKey(key)) {
                map[key] = mutableListOf()
            }
            map[key]?.add(item)
        }
        reader.close()
        return map
    }

    private fun createParams(item: CustomerContact, id: Int): ArrayList<DbParameter> {
        val parameters = ArrayList<DbParameter>()
        parameters.add(createParameter("@ContactId", DbType.Integer, id))
        parameters.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
        parameters.add(createParameter("@IsDefault", DbType.Boolean, item.isDefault))
        parameters.add(createParameter("@Position", DbType.Text, item.position))
        parameters.add(createParameter("@FirstName", DbType.Text, item.firstName))
        parameters.add(createParameter("@LastName", DbType.Text, item.lastName))
        parameters.add(createParameter("@PhoneNo", DbType.Text, item.phoneNo))
        parameters.add(createParameter("@CellPhoneNo", DbType.Text, item.cellPhoneNo))
        parameters.add(createParameter("@Fax", DbType.Text, item.fax))
        parameters.add(createParameter("@Email", DbType.Text, item.email))
        parameters.add(createParameter("@Remarks", DbType.Text, item.remarks))

        return parameters
    }

    /**
     * When the item is default, sets IsDefault to 0 for every contact of that customer, the item's
     * own row included; the insert or update that follows writes 1 for the item, leaving it the
     * only default. A false or null isDefault leaves the other contacts' flags alone.
     */
    private fun updateCustomerContact(item: CustomerContact) {
        if(item.isDefault == true) {
            val query = DbExecuteSingleQuery()
            val parameters = ArrayList<DbParameter>()
            parameters.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
            query.parameterList = parameters
            query.queryTemplate = CustomerContactRepository.UpdateAllCustomerContactQuery
            _connector.executeNonQuery(query)
        }
    }

    protected fun insertEntity(item: CustomerContact, id: Int): CustomerContact {
        try {
            // Begins its own transaction even when called from modify, which has already begun one
            // on the same connector.
            _connector.beginTransaction("CustomerContactRepository/insertEntity")

            // Must run before the insert; run after it, it would reset the new row's IsDefault to
            // 0 as well.
            updateCustomerContact(item)

            val query = DbExecuteSingleQuery()
            query.queryTemplate = CustomerContactRepository.InsertQuery
            query.parameterList = createParams(item, id)
            _connector.executeNonQuery(query)

            // contactId is set on the entity only after the insert has executed.
            item.contactId = id

            Logger.logMessage(Logger.LogType.Warning, "$id")

            _connector.commitTransaction()
            // Set after the commit, so if the commit throws the entity keeps its previous state.
            item.state = EntityState.Unchanged

            return item
        } catch (ex: Exception) {
            ex.printStackTrace()
            _connector.rollbackTransaction()
            throw ex
        }
    }

    protected fun updateEntity(item: CustomerContact): CustomerContact {
        try  {
            _connector.beginTransaction("CustomerContactRepository/updateEntity")

            // A null contactId is sent as 0, so the where clause then matches only a row with
            // ContactId 0.
            val id: Int = item.contactId ?: 0

            // Runs before the update for the same reason as in insertEntity.
            updateCustomerContact(item)

            val query = DbExecuteSingleQuery()
            query.queryTemplate = CustomerContactRepository.UpdateQuery
            query.parameterList = createParams(item, id)
            _connector.executeNonQuery(query)

            item.state = EntityState.Unchanged
            _connector.commitTransaction()

            return item
        }catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Deletes by both ContactId and CustomerId, so the entity's customerId must match the stored
     * row. Opens no transaction of its own and always returns null, which modify passes back for
     * Deleted entities.
     */
    protected fun deleteEntity(item: CustomerContact): CustomerContact? {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()

        parameters.add(createParameter("@ContactId", DbType.Integer, item.contactId))
        parameters.add(createParameter("@CustomerId", DbType.Integer, item.customerId))

        query.parameterList = parameters
        query.queryTemplate = CustomerContactRepository.DeleteQuery
        _connector.executeNonQuery(query)

        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        try  {
            _connector.beginTransaction("CustomerContactRepository/modify")

            // A different EntityElement type makes this cast throw inside the try, so the
            // transaction is rolled back.
            val entity = item as CustomerContact

            var id: Int = entity.contactId ?: 0

            // Allocation happens before the state dispatch, so a null contactId uses up a pool id
            // whatever the state. Example: getNextId returns 120, the pool is advanced to 121 and
            // a New entity is inserted with id 120.
            if (entity.contactId == null) {
                val userPoolRepository = UserPoolRepository(null)

                id = userPoolRepository.getNextId(UserPoolType.Contact)
                userPoolRepository.setNextId(UserPoolType.Contact, id + 1)
            }

            // Unchanged returns the item untouched; any other unlisted state throws a translated
            // LibraryException, which the catch rolls back and rethrows.
            val result = when (entity.state) {
                EntityState.New -> insertEntity(entity, id)
                EntityState.Changed -> updateEntity(entity)
                EntityState.Deleted -> deleteEntity(entity)
                EntityState.Unchanged -> item
                else -> throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))
            }

            _connector.commitTransaction()

            return result
        }catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    /**
     * Returns the first default contact the reader yields for the customer, or null when it has
     * none.
     */
    fun findDefault(customerId: Int): CustomerContact? {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()

        parameters.add(createParameter("@CustomerId", DbType.Integer, customerId))
        query.parameterList = parameters
        query.queryTemplate = CustomerContactRepository.SelectFirstDefault

        val reader = _connector.executeReader(query)

        var item: CustomerContact? = null
        if(reader.nextResult()){
            item = createEntity(reader)
        }

        reader.close()

        return item
    }

    /**
     * True when the customer has a default contact other than contactId. With contactId null,
     * coalesce compares against -1, so any default contact counts. Example: customer 5 whose
     * default is contact 12 gives false for (5, 12), true for (5, 3) and true for (5, null).
     */
    fun existsDefaultContact(customerId: Int, contactId: Int?): Boolean {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()
        parameters.add(createParameter("@CustomerId", DbType.Integer, customerId))
        parameters.add(createParameter("@ContactId", DbType.Integer, contactId))

        query.parameterList = parameters
        query.queryTemplate = CustomerContactRepository.SelectExistsDefaultContact

        val result = _connector.executeOneRow(query)

        // Existence is judged only by executeOneRow returning a non-null row.
        return result != null
    }

    /**
     * Same row mapping as the other list methods, filtered by customer id. A null customerId is
     * bound as NULL, and the SQL comparison CustomerId = NULL matches no rows.
     */
    fun getCustomerContactsForCustomer(customerId: Int?): MutableList<CustomerContact> {
        val items = mutableListOf<CustomerContact>()

        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()

        query.queryTemplate = SelectContactsForCustomer
        parameters.add(DbParameterSingleValue("@CustomerId", DbType.Integer, customerId))

        query.parameterList = parameters
        val reader = _connector.executeReader(query)

        while (reader.nextResult()) {
            val item = createEntity(reader)
            items.add(item)
        }

        reader.close()

        return items
    }

    /**
     * Moves every contact stored with CustomerId -1 to the given customer. The result only tells
     * whether executeOneRow returned a non-null value, not how many rows changed.
     */
    fun pinNewCCsToCustomer(customerId: Int): Boolean {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()

        parameters.add(createParameter("@CustomerId", DbType.Integer, customerId))
        query.parameterList = parameters
        query.queryTemplate = "Update dbo_CustomerContact set CustomerId = @CustomerId where CustomerId = -1"

        val result = _connector.executeOneRow(query)

        return result != null
    }

    /**
     * Deletes every contact stored with CustomerId -1; the result follows the same non-null
     * convention as pinNewCCsToCustomer.
     */
    fun deleteZeroCCs(): Boolean {
        val query = DbExecuteSingleQuery()
        query.parameterList = ArrayList()
        query.queryTemplate = "delete from dbo_CustomerContact where CustomerId = -1"

        val result = _connector.executeOneRow(query)
        return result != null
    }
    /**
     * Returns first and last name joined by one space, with IFNULL turning a missing part into an
     * empty string, so a contact with only FirstName "Jan" gives "Jan " with a trailing space. A
     * null scalar yields an empty string.
     */
    fun getName(contactId: Int): String {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()

        parameters.add(createParameter("@ContactId", DbType.Integer, contactId))
        query.parameterList = parameters
        query.queryTemplate = SelectNameQuery

        val value = _connector.executeScalar(query)

        val result =  if (value != null) {
            value as String
        } else {
            ""
        }
        return result
    }

    companion object {
        /**
         * Ends with a space so the variants below can append their where clause directly.
         */
        private const val SelectQuery = "select ContactId, CustomerId, IsDefault, Position, FirstName, LastName, PhoneNo, CellPhoneNo, Fax, Email, Remarks from dbo_CustomerContact "
        private const val SelectFirstDefault = SelectQuery + "where CustomerId = @CustomerId and IsDefault = 1"
        private const val InsertQuery = "insert into dbo_CustomerContact( ContactId, CustomerId, IsDefault, Position, FirstName, LastName, PhoneNo, CellPhoneNo, Fax, Email, Remarks ) values( @ContactId, @CustomerId, @IsDefault, @Position, @FirstName, @LastName, @PhoneNo, @CellPhoneNo, @Fax, @Email, @Remarks) "
        private const val UpdateQuery = "update dbo_CustomerContact set IsDefault = @IsDefault, Position = @Position, FirstName = @FirstName, LastName = @LastName, PhoneNo = @PhoneNo, CellPhoneNo = @CellPhoneNo, Fax = @Fax, Email = @Email, Remarks = @Remarks where ContactId = @ContactId and CustomerId = @CustomerId"
        private const val UpdateAllCustomerContactQuery = "update dbo_CustomerContact set IsDefault = 0 where CustomerId = @CustomerId"
        private const val DeleteQuery = "delete from dbo_CustomerContact where ContactId = @ContactId and CustomerId = @CustomerId"
        private const val SelectExistsDefaultContact = "Select 1 from dbo_CustomerContact where IsDefault=1 And CustomerId=@CustomerId And ContactId<>coalesce(@ContactId, -1)"
        private const val SelectContactsForCustomer = SelectQuery + "where CustomerId = @CustomerId"
        private const val SelectNameQuery = "SELECT IFNULL(FirstName, '') || ' ' || IFNULL(LastName, '') AS FullName FROM dbo_CustomerContact WHERE ContactId = @ContactId"
    }
}
