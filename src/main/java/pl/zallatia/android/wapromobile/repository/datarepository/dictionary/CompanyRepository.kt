/*
 * Reads and writes company records in the dbo_Company table through one database connector.
 * Lookups run SelectQuery, bound to an identity for find, and map each reader row to a Company in
 * createEntity, closing the reader in every case. modify is the write entry point: inside a
 * transaction it allocates a missing id from the user pool, then dispatches on the entity state to
 * insertEntity or updateEntity. Both of those use the parameter list built by createParams.
 * Entities built from rows or written by insert and update come out marked Unchanged.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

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
import android.util.SparseArray
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.Company
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class CompanyRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Returns the Company from the first row only, or null when the query yields no row;
     * dbParameterList is handed to bindParameters and then used as the query's parameter list.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val dbParameterList = ArrayList<DbParameter>()
        val _dbExecuteQuery = DbExecuteSingleQuery()
        _dbExecuteQuery.queryTemplate = bindParameters(SelectQuery, entityIdentity, dbParameterList)
        _dbExecuteQuery.parameterList = dbParameterList

        val reader = _connector.executeReader(_dbExecuteQuery)
        var entity: Company? = null

        try {
            // Any further rows are ignored, and the finally block closes the reader even when
            // mapping throws.
            if (reader.nextResult())
                entity = createEntity(reader)
        } finally {
            reader.close()
        }
        return entity
    }

    /**
     * Column positions are looked up by name on each call, so the mapping does not depend on the
     * column order in the query.
     */
    private fun createEntity(reader: IDataReader) : Company
    {
        val companyIdPropOrdinal = reader.getOrdinal("CompanyId")
        val companyNamePropOrdinal = reader.getOrdinal("Name")
        val companyFullNamePropOrdinal = reader.getOrdinal("FullName")
        val nipPropOrdinal = reader.getOrdinal("Nip")
        val regonPropOrdinal = reader.getOrdinal("Regon")
        val postalCodePropOrdinal = reader.getOrdinal("PostalCode")
        val cityPropOrdinal = reader.getOrdinal("City")
        val streetPropOrdinal = reader.getOrdinal("Street")
        val locumNumberPropOrdinal = reader.getOrdinal("LocumNumber")
        val remarksPropOrdinal = reader.getOrdinal("Remarks")
        val bankNamePropOrdinal = reader.getOrdinal("BankName")
        val accountNumberPropOrdinal = reader.getOrdinal("AccountNumber")
        val defaultTillIdPropOrdinal = reader.getOrdinal("DefaultTillId")
        val printHeaderPropOrdinal = reader.getOrdinal("PrintHeader")
        val printFooterPropOrdinal = reader.getOrdinal("PrintFooter")
        val bdoNumberPropOrdinal =  reader.getOrdinal("BdoNumber")

        // CompanyId and Name are read without a NULL check; each of the other columns here becomes
        // null when its database value is NULL.
        val companyId = reader.getInt32(companyIdPropOrdinal)
        val companyName = reader.getString(companyNamePropOrdinal)
        val companyFullName = if (reader.isDBNull(companyFullNamePropOrdinal)) null else reader.getString(companyFullNamePropOrdinal)
        val nip = if (reader.isDBNull(nipPropOrdinal)) null else reader.getString(nipPropOrdinal)
        val regon = if (reader.isDBNull(regonPropOrdinal)) null else reader.getString(regonPropOrdinal)
        val postalCode = if (reader.isDBNull(postalCodePropOrdinal)) null else reader.getString(postalCodePropOrdinal)
        val city = if (reader.isDBNull(cityPropOrdinal)) null else reader.getString(cityPropOrdinal)
        val street = if (reader.isDBNull(streetPropOrdinal)) null else reader.getString(streetPropOrdinal)
        val locumNumber = if (reader.isDBNull(locumNumberPropOrdinal)) null else reader.getString(locumNumberPropOrdinal)
        val remarks = if (reader.isDBNull(remarksPropOrdinal)) null else reader.getString(remarksPropOrdinal)
        val bankName = if (reader.isDBNull(bankNamePropOrdinal)) null else reader.getString(bankNamePropOrdinal)
        val accountNumber = if (reader.isDBNull(accountNumberPropOrdinal)) null else reader.getString(accountNumberPropOrdinal)
        val defaultTillId = if (reader.isDBNull(defaultTillIdPropOrdinal)) null else reader.getInt32(defaultTillIdPropOrdinal)
        // CR LF line breaks are turned into '#', e.g. "Shop\r\nMain St" becomes "Shop#Main St"; a
        // lone LF is left as is.
        val printHeader = if (reader.isDBNull(printHeaderPropOrdinal)) null else reader.getString(printHeaderPropOrdinal).replace("\r\n","#")
        val printFooter = if (reader.isDBNull(printFooterPropOrdinal)) null else reader.getString(printFooterPropOrdinal).replace("\r\n","#")
        val bdoNumber = if (reader.isDBNull(bdoNumberPropOrdinal)) null else reader.getString(bdoNumberPropOrdinal)

        val company =  Company(companyId, companyName, companyFullName, nip, regon, postalCode, city, street, locumNumber, remarks, bankName, accountNumber, defaultTillId, printHeader, printFooter, bdoNumber)
        // Freshly read companies are Unchanged, so passing one straight back to modify writes
        // nothing.
        company.state = EntityState.Unchanged
        return company
    }

    /**
     * Returns every row of dbo_Company in reader order; an empty table yields an empty list.
     */
    override fun getEntityList(): List<IEntityElement> {
        val entityElements = ArrayList<IEntityElement>()
        val _executeQuery = DbExecuteSingleQuery()
        _executeQuery.queryTemplate = SelectQuery
        val reader = _connector.executeReader(_executeQuery)
        var entity: IEntityElement?

        try {
            while (reader.nextResult())
            {
                entity = this.createEntity(reader)
                entityElements.add(entity)
            }
        } finally {
            reader.close()
        }
        return entityElements
    }

    override fun getEntityCollection(): SparseArray<IEntityElement> {
        val entityElements = SparseArray<IEntityElement>()

        val _executeQuery = DbExecuteSingleQuery()
        _executeQuery.queryTemplate = SelectQuery
        val reader =  _connector.executeReader(_executeQuery)
        var entity: IEntityElement?

        try {
            while (reader.nextResult())
            {
                entity = this.createEntity(reader)
                // Keyed by company id, with a null id keyed as 0; SparseArray.put replaces an
                // existing key, so for a repeated id the later row wins.
                entityElements.put(entity.companyId ?: 0, entity)
            }
        } finally {
            reader.close()
        }
        return entityElements
    }

    override fun modify(item: EntityElement): EntityElement {
        try
        {
            // Outer transaction covering id allocation and the state-specific write; any
            // exception, including a failed cast below, rolls it back and is rethrown unchanged.
            _connector.beginTransaction("CompanyRepository/modify")
            val company = item as Company

            var id = company.companyId
            // An item without an id gets the next value from the Company user pool, whatever its
            // state, and the pool is advanced by one; e.g. a pool value of 7 gives id 7 and stores
            // 8.
            if (id == null)
            {
                val uRepo = UserPoolRepository(null)
                id = uRepo.getNextId(UserPoolType.Company)
                uRepo.setNextId(UserPoolType.Company, id + 1)
            }

            // New items are inserted with the chosen id and Changed items are updated. Unchanged
            // and Deleted items are returned untouched, so deletion writes nothing here. Any other
            // state raises a translated LibraryException, which triggers the rollback.
            val item: EntityElement = when(item.state) {
                EntityState.New -> insertEntity(company, id) // dodać do tabeli
                EntityState.Changed -> updateEntity(company) // uaktualnić
                EntityState.Unchanged,
                EntityState.Deleted -> item // nie robisz nic
                else ->
                    throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))
            }
            _connector.commitTransaction()
            return item
        }
        catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Runs InsertQuery under its own named transaction, begun while the one opened by modify is
     * still open. The id is written into the item only after the insert succeeds, and it is logged
     * at Warning level.
     */
    protected fun insertEntity(item : Company, id: Int): Company {
        try {
            _connector.beginTransaction("CompanyRepository/insertEntity")
            val dbQuery = DbExecuteSingleQuery()
            dbQuery.queryTemplate = InsertQuery
            dbQuery.parameterList = this.createParams(item, id)
            _connector.executeNonQuery(dbQuery)
            item.companyId = id
            Logger.logMessage( Logger.LogType.Warning, id.toString())
            _connector.commitTransaction()
            // State is reset after the commit, so an item whose commit fails keeps its New state.
            item.state = EntityState.Unchanged
            return item
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            _connector.rollbackTransaction()
            throw e
        }
    }

    protected fun updateEntity(item: Company): Company {
        try {
            _connector.beginTransaction("CompanyRepository/updateEntity")
            // A null companyId is sent as 0, so the WHERE clause then targets id 0.
            val id = item.companyId ?: 0
            val dbQuery = DbExecuteSingleQuery()
            dbQuery.queryTemplate = UpdateQuery
            dbQuery.parameterList = this.createParams(item, id)
            _connector.executeNonQuery(dbQuery)
            // Unlike insertEntity, the state is set to Unchanged before the commit, so a failing
            // commit leaves the item marked Unchanged.
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
            return item
        }
        catch (e: Exception)
        {
            _connector.rollbackTransaction()
            throw e
        }
    }

    private fun createParams(item: Company, id: Int): MutableList<DbParameter> {
        val parameters = ArrayList<DbParameter>()
        parameters.add(createParameter("@CompanyId", DbType.Integer, id))
        parameters.add(createParameter("@Name", DbType.Text, item.companyName))
        parameters.add(createParameter("@FullName", DbType.Text, item.companyFullName))
        parameters.add(createParameter("@Nip", DbType.Text, item.nip))
        parameters.add(createParameter("@Regon", DbType.Text, item.regon))
        parameters.add(createParameter("@PostalCode", DbType.Text, item.postalCode))
        parameters.add(createParameter("@City", DbType.Text, item.city))
        parameters.add(createParameter("@Street", DbType.Text, item.street))
        parameters.add(createParameter("@LocumNumber", DbType.Text, item.locumNumber))
        parameters.add(createParameter("@BankName", DbType.Text, item.bankName))
        parameters.add(createParameter("@AccountNumber", DbType.Text, item.accountNumber))
        parameters.add(createParameter("@DefaultTillId", DbType.Integer, item.defaultTillId))
        parameters.add(createParameter("@PrintHeader", DbType.Text, item.printHeader))
        parameters.add(createParameter("@PrintFooter", DbType.Text, item.printFooter))
        parameters.add(createParameter("@BdoNumber", DbType.Text, item.bdoNumber))

        return parameters
    }

    /**
     * Smallest CompanyId in the table, queried afresh on each access; MIN over an empty table
     * returns one row holding NULL, which gives the null result.
     */
    val firstId: Int? get() {
        var firstId : Int? = null
        val _executeQuery = DbExecuteSingleQuery()
        _executeQuery.queryTemplate = SelectFirstIdQuery
        val reader = _connector.executeReader(_executeQuery)

        // Returns null when the query yields no row or the value is NULL. Otherwise the first column
        // of the first row is returned.
        try {
            if (reader.nextResult() && !reader.isDBNull(0))
                firstId = reader.getInt32(0)
        } finally {
            reader.close()
        }
        return firstId
    }

    companion object {
        private const val InsertQuery = "insert into dbo_Company (CompanyId, Name ,FullName ,Nip, Regon, PostalCode, City, Street, LocumNumber, BankName, AccountNumber, DefaultTillId, PrintHeader, PrintFooter, BdoNumber) values (@CompanyId, @Name ,@FullName ,@Nip, @Regon, @PostalCode, @City, @Street, @LocumNumber, @BankName, @AccountNumber, @DefaultTillId, @PrintHeader, @PrintFooter, @BdoNumber)"
        private const val SelectQuery = "SELECT CompanyId, Name ,FullName ,Nip, Regon, PostalCode, City, Street, LocumNumber, BankName, AccountNumber, DefaultTillId, PrintHeader, PrintFooter, BdoNumber FROM dbo_Company"
        /**
         * MIN gives the lowest id, not necessarily the first inserted row.
         */
        private const val SelectFirstIdQuery = "SELECT MIN(CompanyId) FROM dbo_Company"
        private const val UpdateQuery = "update dbo_Company set CompanyId=@CompanyId, Name=@Name, FullName=@FullName, Nip=@Nip, Regon=@Regon, PostalCode=@PostalCode, City=@City, Street=@Street, LocumNumber=@LocumNumber, BankName=@BankName, AccountNumber=@AccountNumber, DefaultTillId=@DefaultTillId, PrintHeader=@PrintHeader, PrintFooter=@PrintFooter, BdoNumber=@BdoNumber where CompanyId = @CompanyId"
    }

    /**
     * Connector for the configured database, obtained once per repository instance from the
     * DataBaseManager singleton and shared by every query and transaction in this class.
     */
    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
                .getDbManager(Configuration.databaseName)
                .dbConnector
}
