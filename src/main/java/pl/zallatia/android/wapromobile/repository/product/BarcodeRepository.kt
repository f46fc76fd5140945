/*
 * Reads and writes barcode rows in the dbo_Barcode table and keeps the matching product's BarCode
 * column, a ';'-separated list of codes, in step with them. Rows read by createEntity become
 * Barcode entities marked Unchanged. modify picks insertEntity, updateEntity or deleteEntity from
 * an entity's state; each changes the barcode row and then rewrites the product's list through
 * getBarcodeFromProduct and updBarcodeInProduct. All of this class's own statements run on
 * _connector, and modify, deleteBarcode, insertEntity and updateEntity each wrap their writes in a
 * transaction that is rolled back and rethrown on any exception. New ids come from the user pool
 * rather than from the table, and deleting only sets IsDeletedByMobUser to 1 instead of removing
 * the row.
 */
package pl.zallatia.android.wapromobile.repository.product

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
import kotlin.jvm.JvmStatic
import pl.ellafen.android.wapromobile.entity.barcode.Barcode
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.product.Product
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class BarcodeRepository : BaseDbEntityRepository<EntityElement> {
    @Throws(Exception::class)
    constructor(identity: RepositoryIdentity?) : super(identity)

    /**
     * Taken once per repository from the app-wide DataBaseManager for the configured database.
     * Every query, reader and transaction in this class runs on this connector, so a transaction
     * begun here also covers whatever other methods execute on it before commit or rollback.
     */
    private var _connector: IDbConnector =
            DataBaseManager.getInstance(Application.instance.application.applicationContext)
                    .getDbManager(Configuration.getDatabaseName()).dbConnector
    /**
     * Maps the reader's current row to a Barcode. Ordinals are looked up by column name, so the
     * select only has to contain these eight columns, in any order. The entity is marked Unchanged
     * so that passing it straight back to modify writes nothing.
     */
    private fun createEntity(reader: IDataReader): Barcode {
        var barcodeIdOrdinal:Int = reader.getOrdinal("BarcodeId")
        var warIdOrdinal:Int = reader.getOrdinal("WarId")
        var barcodeOrdinal:Int = reader.getOrdinal("BarCode")
        var productIdOrdinal:Int = reader.getOrdinal("ProductId")
        var unitIdOrdinal:Int = reader.getOrdinal("UnitId")
        var defQuantityOrdinal:Int = reader.getOrdinal("DefQuantity")
        var descriptionOrdinal:Int = reader.getOrdinal("Description")
        var isDeletedByMobUserOrdinal:Int = reader.getOrdinal("IsDeletedByMobUser")

        var barcodeId:Int? = reader.getInt32(barcodeIdOrdinal)
        var warId:String? = reader.getString(warIdOrdinal)
        var barcode:String? = reader.getString(barcodeOrdinal)
        var productId:Int? = reader.getInt32(productIdOrdinal)
        var unitId:Int? = reader.getInt32(unitIdOrdinal)
        var defQuantity: Double? = reader.getDouble(defQuantityOrdinal)
        var description:String? = reader.getString(descriptionOrdinal)
        var isDeletedByMobUser:Int? = reader.getInt32(isDeletedByMobUserOrdinal)

        var entity: Barcode = Barcode(barcodeId, warId, barcode, productId, unitId, defQuantity, description, isDeletedByMobUser)
        entity.state=EntityState.Unchanged;
        return entity
    }

    /**
     * Runs SelectQuery with the conditions that bindParameters builds from entityIdentity, filling
     * params as it goes. It maps only the first row and returns null when no row matches.
     */
    @Throws(Exception::class)
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val params = mutableListOf<DbParameter>()
        query.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, params))
        query.setParameterList(params)

        val reader: IDataReader = _connector.executeReader(query)
        var entity: Barcode? = null

        if (reader.nextResult()) {
            entity = createEntity(reader)
        }
        reader.close()

        return entity
    }

    /**
     * Returns every row of dbo_Barcode, including rows flagged IsDeletedByMobUser, because
     * SelectQuery has no filter. Each row becomes an Unchanged Barcode, and an empty table gives
     * an empty list.
     */
    @Throws(Exception::class)
    override fun getEntityList(): MutableList<IEntityElement> {
        val list = mutableListOf<IEntityElement>()

        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectQuery)
        val reader: IDataReader = _connector.executeReader(query)
        while (reader.nextResult()) {
            list.add(createEntity(reader))
        }
        reader.close()

        return list

    }

    /**
     * Each read takes the next id from the Barcode user pool and stores id + 1 back, so every
     * access consumes one id: a pool at 40 yields 40 and is left at 41.
     */
    val newId: Int
        @Throws(Exception::class)
        get() {
            val userPoolRepository = UserPoolRepository(null)
            val id = userPoolRepository.getNextId(UserPoolType.Barcode)
            userPoolRepository.setNextId(UserPoolType.Barcode, id + 1)
            return id
        }

    /**
     * Applies one entity's pending change inside a transaction: New inserts, Changed updates,
     * Deleted flags the row, and Unchanged leaves result as the item itself. Any exception,
     * including the translated one for an unhandled state, rolls the transaction back and is
     * rethrown. A Deleted item yields null because deleteEntity returns null.
     */
    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        var result: EntityElement? = item
        try {
            _connector.beginTransaction("BarcodeRepository/modify")
            // An item that is not a Barcode fails this cast, which rolls the transaction back like
            // any other exception.
            val entity: Barcode = item as Barcode
            // The elvis operator reads newId, and so uses up a pool id, only when barcodeId is
            // null. This happens before the state is checked, and an item that already has an id
            // keeps it.
            val id: Int = entity.barcodeId ?: newId
            when (item.getState()) {
                EntityState.New -> result = insertEntity(entity, id)
                EntityState.Changed -> result = updateEntity(entity)
                EntityState.Deleted -> result = deleteEntity(entity)
                EntityState.Unchanged -> {
                }
                else -> {
                    throw LibraryException(
                            Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error)
                    )
                }
            }
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return result
    }

    /**
     * Flags the row with this id as deleted by the mobile user in its own transaction. Unlike
     * deleteEntity, it leaves the product's BarCode list untouched. An id with no row updates
     * nothing and still commits.
     */
    @Throws(LibraryException::class)
    fun deleteBarcode(id: Int) {
        try {
            _connector.beginTransaction("BarcodeRepository/delete")

            val query = DbExecuteSingleQuery()
            val params = mutableListOf<DbParameter>()
            params.add(createParameter("@BarcodeId", DbType.Integer, id))
            query.setParameterList(params)
            query.setQueryTemplate(DeleteQuery)
            _connector.executeNonQuery(query)
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Returns the UnitId of the first row with this id, or 0 when there is none.
     */
    @Throws(LibraryException::class)
    fun getUnitId(barcodeId: Int): Int {
        val result = mutableListOf<DbParameter>()

        result.add(createParameter("@BarcodeId", DbType.Integer, barcodeId))
        val query = DbExecuteSingleQuery()
        query.setParameterList(result)
        query.setQueryTemplate(SelectUnitId)

        var unitId = 0
        val reader = _connector.executeReader(query)
        if (reader.nextResult()) {
            unitId = reader.getInt32(0)
        }
        reader.close()

        return unitId
    }

    /**
     * Returns the stored BarCode for this id, or an empty string when no row matches. updateEntity
     * calls it before overwriting the row.
     */
    @Throws(LibraryException::class)
    fun getOldCode(barcodeId: Int): String {
        var result: String = ""

        val parList = mutableListOf<DbParameter>()
        parList.add(createParameter("@BarcodeId", DbType.Integer, barcodeId))

        val query = DbExecuteSingleQuery()
        query.setParameterList(parList)
        query.setQueryTemplate(SelectOldCode)

        val reader = _connector.executeReader(query)
        if (reader.nextResult()) {
            result = reader.getString(0)
        }
        reader.close()

        return result
    }

    /**
     * True when a row, flagged as deleted or not, holds this exact code with a non-empty value.
     * Only the first returned row is checked.
     */
    @Throws(LibraryException::class)
    fun barcodeExists(barcode: String): Boolean {
        val parList = mutableListOf<DbParameter>()
        parList.add(createParameter("@BarCode", DbType.Text, barcode))

        val query = DbExecuteSingleQuery()
        query.setParameterList(parList)
        query.setQueryTemplate(BarCodeExists)

        val reader = _connector.executeReader(query)
        var result:Boolean = false;
        if (reader.nextResult()) {
            result = reader.getString(0) != null && reader.getString(0) != "";
        }
        reader.close()
        return result
    }

    /**
     * Same check, but rows with the given id are left out, so a barcode being edited does not
     * count as a duplicate of itself.
     */
    @Throws(LibraryException::class)
    fun barcodeExists(barcode: String, id: Int): Boolean {
        val parList = mutableListOf<DbParameter>()
        parList.add(createParameter("@BarCode", DbType.Text, barcode))
        parList.add(createParameter("@BarcodeId", DbType.Integer, id))



        val query = DbExecuteSingleQuery()
        query.setParameterList(parList)
        query.setQueryTemplate(BarCodeExistsId)

        val reader = _connector.executeReader(query)
        var result:Boolean = false;
        if (reader.nextResult()) {
            result = reader.getString(0) != null && reader.getString(0) != "";
        }
        reader.close()
        return result
    }

    /**
     * True only when the first row found for this code has IsDeletedByMobUser equal to 1. No row,
     * or a first row with another value, gives false.
     */
    @Throws(LibraryException::class)
    fun barcodeHided(barcode: String) : Boolean {
        val parList = mutableListOf<DbParameter>()
        parList.add(createParameter("@BarCode", DbType.Text, barcode))

        val query = DbExecuteSingleQuery()
        query.setParameterList(parList)
        query.setQueryTemplate(BarCodeHided)

        val reader = _connector.executeReader(query)
        var result:Boolean = false;
        if (reader.nextResult()) {
            result = reader.getInt32(0) == 1;
        }
        reader.close()
        return result
    }



    /**
     * Reads the product's BarCode list. A missing product and a null column both give an empty
     * string, so callers can split the result without a null check.
     */
    @Throws(LibraryException::class)
    fun getBarcodeFromProduct(productId: Int?): String {
        val result = mutableListOf<DbParameter>()

        result.add(createParameter("@ProductId", DbType.Integer, productId))
        val query = DbExecuteSingleQuery()
        query.setParameterList(result)
        query.setQueryTemplate(SelectBarcodeFromProduct)
        var value : String = ""
        val reader = _connector.executeReader(query)
        if (reader.nextResult()) {
            value = reader.getString(0) ?: ""
        }
        reader.close()

        return value
    }

    /**
     * Overwrites the product's whole BarCode list with code. It opens no transaction of its own,
     * so it runs within whatever transaction the caller has begun on the connector.
     */
    @Throws(Exception::class)
    protected fun updBarcodeInProduct(productId: Int?, code: String?) {
        val result = mutableListOf<DbParameter>()

        result.add(createParameter("@ProductId", DbType.Integer, productId))
        result.add(createParameter("@BarCode", DbType.Text, code))
        val query = DbExecuteSingleQuery()
        query.setParameterList(result)
        query.setQueryTemplate(UpdBarcodeInProduct)

        _connector.executeNonQuery(query)
    }

    /**
     * In one transaction, inserts the row with the given id, copies that id into the item, appends
     * the code to the product's list and marks the product returned by Product.find as Changed.
     * The item is set Unchanged only after commit. On failure the stack trace is printed, the
     * transaction is rolled back and the exception is rethrown, with the item's state as it was.
     */
    @Throws(Exception::class)
    protected fun insertEntity(item: Barcode, id: Int): Barcode {
        try {
            _connector.beginTransaction("BarcodeRepository/insertEntity")
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(InsertQuery)
            query.setParameterList(createParams(item, id))
            _connector.executeNonQuery(query)
            item.barcodeId = id
            Logger.logMessage(Logger.LogType.Warning, id.toString())
            // The product keeps its barcodes as a ';'-separated list
            var newBarcodes = getBarcodeFromProduct(item.productId)
            if (newBarcodes == null) {
                newBarcodes = ""
            }
            val code = item.barcode
            // The check matches whole entries, so a code already in the list is not
            // appended again. Otherwise "111;" plus "333" gives "111;333;".
            if (!newBarcodes.split(";").contains(code ?: "")) {
                newBarcodes = newBarcodes + code + ";"
            }
            updBarcodeInProduct(item.productId, newBarcodes)
            Product.find(item.productId)?.setState(EntityState.Changed)
            _connector.commitTransaction()
        } catch (e: Exception) {
            e.printStackTrace()
            _connector.rollbackTransaction()
            throw e
        }
        item.state = EntityState.Unchanged
        return item
    }

    private fun createParams(item: Barcode, id: Int): MutableList<DbParameter> {
        val params = mutableListOf<DbParameter>()
        params.add(createParameter("@BarcodeId", DbType.Integer, id))
        params.add(createParameter("@WarId", DbType.Integer, item.warId))
        params.add(createParameter("@BarCode", DbType.Text, item.barcode))
        params.add(createParameter("@UnitId", DbType.Integer, item.unitId))
        params.add(createParameter("@ProductId", DbType.Integer, item.productId))
        params.add(createParameter("@DefQuantity", DbType.Text, item.bdDefQuantity))
        params.add(createParameter("@Description", DbType.Text, item.description))
        params.add(createParameter("@IsDeletedByMobUser", DbType.Integer, item.isDeletedByMobUser))
        return params
    }

    /**
     * Removes the code from the product's list, then flags the row as deleted. It begins no
     * transaction itself, so it runs within the one modify has open. It always returns null.
     */
    @Throws(Exception::class)
    protected fun deleteEntity(item: Barcode): Barcode? {
        val query = DbExecuteSingleQuery()
        val params = mutableListOf<DbParameter>()
        params.add(createParameter("@BarcodeId", DbType.Integer, item.barcodeId))
        query.setParameterList(params)
        query.setQueryTemplate(DeleteQuery)

        var newBarcodes = getBarcodeFromProduct(item.productId)
        val code = item.barcode
        if (newBarcodes.split(";").contains(code ?: "")) {
            // Example: list "111;222;" with code "222" splits into 111, 222 and an empty last
            // entry. The filter keeps 111 and the empty entry, so the result is "111;", with its
            // trailing separator intact.
            newBarcodes = newBarcodes.split(";").filter { it.isEmpty() || it != code }.joinToString(";")
        }
        // When the code is not in the list, the list is written back unchanged.
        updBarcodeInProduct(item.productId, newBarcodes)
        _connector.executeNonQuery(query)

        return null
    }

    /**
     * In one transaction, writes all columns of the row keyed by barcodeId (0 when null), then
     * puts the new code in the product's list where the old one was. Any exception rolls the
     * transaction back and is rethrown.
     */
    @Throws(Exception::class)
    protected fun updateEntity(item: Barcode): Barcode {
        try {
            _connector.beginTransaction("UnitRepository/updateEntity")
            val entityId: Int = item.barcodeId ?: 0
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(UpdateQuery)
            query.setParameterList(createParams(item, entityId))
            // Read the stored code before it is overwritten
            val oldPc = getOldCode(item.barcodeId ?: 0)
            _connector.executeNonQuery(query)
            // The item is marked Unchanged here, before the product list is rewritten and before
            // commit.
            item.state = EntityState.Unchanged

            var newBarcodes = getBarcodeFromProduct(item.productId)
            val code = item.barcode

            // Example: list "111;222;" with old code "222" and new code "555" gives "111;555;". If
            // the old code was empty or is not in the list, the new code is appended instead, so
            // "111;" becomes "111;555;".
            if (oldPc.isNotEmpty() && newBarcodes.split(";").contains(oldPc)) {
                newBarcodes = newBarcodes.split(";").joinToString(";") { if (it == oldPc) code ?: "" else it }
            } else {
                newBarcodes = newBarcodes+code+";"
            }
            updBarcodeInProduct(item.productId, newBarcodes)

            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return item
    }

    companion object {

        /**
         * Has no filter; find passes it with the identity to bindParameters to narrow it.
         */
        private const val SelectQuery = "select BarcodeId, WarId, BarCode, ProductId, UnitId, DefQuantity, Description, IsDeletedByMobUser from dbo_Barcode"

        private const val InsertQuery = "insert into dbo_Barcode (BarcodeId, WarId, BarCode, ProductId, UnitId, DefQuantity, Description, IsDeletedByMobUser) values (@BarcodeId, @WarId, @BarCode, @ProductId, @UnitId, @DefQuantity, @Description, @IsDeletedByMobUser)"
        private const val UpdateQuery = "update dbo_Barcode set WarId = @WarId, BarCode = @BarCode, ProductId = @ProductId, UnitId = @UnitId, DefQuantity = @DefQuantity, Description = @Description, IsDeletedByMobUser = @IsDeletedByMobUser where BarcodeId = @BarcodeId"

        /**
         * Deletion is a soft delete: the row stays in dbo_Barcode with IsDeletedByMobUser set to
         * 1, so SelectQuery and the exists checks still see it.
         */
        private const val DeleteQuery = "update dbo_Barcode set IsDeletedByMobUser = 1 where BarcodeId = @BarcodeId"
        private const val SelectUnitId = "select UnitId from dbo_Barcode where BarcodeId = @BarcodeId"
        private const val SelectOldCode = "select BarCode from dbo_Barcode where BarcodeId = @BarcodeId"
        private const val SelectMaxId = "SELECT Max(BarcodeId) FROM dbo_Barcode"
        private const val SelectBarcodeFromProduct = "select BarCode from dbo_Product where ProductId = @ProductId"
        private const val UpdBarcodeInProduct = "update dbo_Product set BarCode = @BarCode where ProductId = @ProductId"
        private const val BarCodeExists = "select BarCode from dbo_Barcode where BarCode = @BarCode"
        private const val BarCodeExistsId = "select BarCode from dbo_Barcode where BarCode = @BarCode and BarcodeId <> @BarcodeId "
        private const val BarCodeHided = "select IsDeletedByMobUser from dbo_Barcode where BarCode = @BarCode "

        /**
         * Looks a barcode up by BarcodeId through a fresh repository, and so a fresh connector
         * lookup, on each call. It returns null when no row has that id.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun find(id: Int): Barcode? {
            val repository = BarcodeRepository(null)
            return repository.find(EntityIdentity("BarcodeId", id)) as Barcode?
        }
    }
}
