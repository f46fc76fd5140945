/*
 * Stores price-list entries (ID and name) in dbo_Price and answers two price lookups. Reads build
 * a DbExecuteSingleQuery, run it on the connector fixed at construction, map rows with
 * createEntity and close the reader. Writes enter through modify, which opens a transaction and
 * assigns an ID from the user pool when the entity has none. It then dispatches on the entity
 * state to insertEntity, updateEntity or deleteEntity, and commits or rolls back.
 * getLastCustPriceText finds the latest price a customer paid for a product and formats it as text
 * according to a display setting.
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
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector
import android.util.SparseArray
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.Price
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class PriceRepository(identity: RepositoryIdentity?)
    : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Set in init and used by every query and transaction in this class.
     */
    private var _connector: IDbConnector

    companion object {
        private const val SelectQuery = "select PriceId, Name from dbo_Price"
        private const val InsertQuery = "insert into dbo_Price (PriceId, Name) values (@PriceId, @Name)"
        private const val UpdateQuery = "update dbo_Price set Name = @Name where PriceId = @PriceId"
        private const val DeleteQuery = "delete from dbo_Price where PriceId = @PriceId"
        private const val SelectDetalId = "SELECT PriceId from dbo_Price where Name like '%Detaliczna%'"
    }

    init {
        val dbMgr = DataBaseManager.getInstance(Application.instance.application.applicationContext)
        _connector = dbMgr.getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    /**
     * The identity and an empty list go to bindParameters, which returns the query text and fills
     * the parameters. The first row is mapped, and null is returned when there are no rows.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var entity: EntityElement? = null

        val dbExQry = DbExecuteSingleQuery()
        val lstParam: MutableList<DbParameter> = mutableListOf()
        dbExQry.queryTemplate = bindParameters(SelectQuery, entityIdentity, lstParam)
        dbExQry.parameterList = lstParam

        val dbRdr: IDataReader = _connector.executeReader(dbExQry)

        while (dbRdr.nextResult()) {
            entity = createEntity(dbRdr)
            break
        }

        dbRdr.close()

        return entity
    }

    override fun getEntityList(): MutableList<IEntityElement> {
        val result: MutableList<IEntityElement> = mutableListOf()

        val dbExQry = DbExecuteSingleQuery()
        dbExQry.queryTemplate = SelectQuery

        val dbRdr: IDataReader = _connector.executeReader(dbExQry)

        while (dbRdr.nextResult()) {
            val price: Price = createEntity(dbRdr)
            result.add(price)
        }

        dbRdr.close()

        return result
    }

    override fun getEntityCollection(): SparseArray<IEntityElement> {
        val result: SparseArray<IEntityElement> = SparseArray()

        val dbExQry = DbExecuteSingleQuery()
        dbExQry.queryTemplate = SelectQuery

        val dbRdr: IDataReader = _connector.executeReader(dbExQry)

        while (dbRdr.nextResult()) {
            val price: Price = createEntity(dbRdr)
            // Prices with a null PriceId are keyed 0, and a later row with the same key replaces
            // the earlier one in the SparseArray.
            result.append(price.priceId ?: 0, price)
        }

        dbRdr.close()

        return result
    }

    /**
     * Returns the stored item for New and Changed, null for Deleted and the input itself for
     * Unchanged. Any exception, including the one for an unsupported state, rolls back the
     * transaction opened here and is rethrown to the caller.
     */
    override fun modify(item: EntityElement): EntityElement? {
        var entity: EntityElement? = item
        try {
            _connector.beginTransaction(this::class.java.simpleName + "/modify")

            val priceEntity: Price = item as Price
            var priceId: Int? = priceEntity.priceId

            // A missing ID is taken from the user pool and the pool is advanced by one. For
            // example, a pool value of 15 gives this price ID 15 and leaves 16 for the next one.
            if (priceId == null) {
                /* -- prepare ID -- */
                val userPoolRepository = UserPoolRepository(null)
                priceId = userPoolRepository.getNextId(UserPoolType.Price)
                userPoolRepository.setNextId(UserPoolType.Price, priceId + 1)
            }

            when (item.state) {
                EntityState.New -> {
                    // priceId is non-null here because the block above fills it whenever it was
                    // null.
                    entity = insertEntity(priceEntity, priceId!!)
                }

                EntityState.Changed -> {
                    entity = updateEntity(priceEntity)
                }

                EntityState.Deleted -> {
                    entity = deleteEntity(priceEntity)
                }

                EntityState.Unchanged -> {
                }

                else -> {
                    // States other than the four above are rejected with a translated message,
                    // which the catch below turns into a rollback.
                    var txt = Dictionary.getInstance()
                        .translate(
                            "dc955ec5-c701-496c-83c2-6c669dd84658",
                            "Nieobsługiwany stan encji.",
                            ContextType.Error
                        )

                    throw LibraryException(txt)
                }
            }

            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }

        return entity
    }

    /**
     * Runs the insert in a transaction of its own, opened while the one from modify is still
     * active. It writes the ID back into the item and marks it Unchanged only after the commit
     * succeeds.
     */
    protected fun insertEntity(item: Price, id: Int): Price {
        try {
            _connector.beginTransaction(this::class.java.simpleName + "/insertEntity")

            var dbExQry = DbExecuteSingleQuery()
            dbExQry.queryTemplate = InsertQuery
            dbExQry.parameterList = this.createParams(item, id)

            _connector.executeNonQuery(dbExQry)
            item.priceId = id

            Logger.logMessage(Logger.LogType.Warning, id.toString())

            _connector.commitTransaction()
            item.state = EntityState.Unchanged
        } catch (e: Exception) {
            e.printStackTrace()
            _connector.rollbackTransaction()
            throw e
        }

        return item
    }

    /**
     * Updates the name of the row matching the item's PriceId inside its own transaction and marks
     * the item Unchanged.
     */
    protected fun updateEntity(item: Price): Price {
        try {
            _connector.beginTransaction(this::class.java.simpleName + "/updateEntity")
            // A null PriceId becomes 0, so the update then matches no row unless a price with ID 0
            // exists.
            var priceId: Int? = item.priceId ?: 0

            var dbExQry = DbExecuteSingleQuery()
            dbExQry.queryTemplate = UpdateQuery
            dbExQry.parameterList = this.createParams(item, priceId as Int)

            _connector.executeNonQuery(dbExQry)
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }

        return item
    }

    /**
     * Deletes the row with the item's PriceId and opens no transaction itself. It always returns
     * null, which modify passes on as its result for deleted items.
     */
    protected fun deleteEntity(item: Price): Price? {
        val dbExQry = DbExecuteSingleQuery()
        val lstParams: MutableList<DbParameter> = mutableListOf()
        lstParams.add(createParameter("@PriceId", DbType.Integer, item.priceId))
        dbExQry.parameterList = lstParams

        dbExQry.queryTemplate = DeleteQuery
        _connector.executeNonQuery(dbExQry)

        return null
    }

    /**
     * Returns the PriceId of a price whose name contains Detaliczna, or null when none does. If
     * several rows match, the loop keeps overwriting result, so the last row read is returned.
     */
    fun getDetalId(): Int? {
        val dbExQry = DbExecuteSingleQuery()
        dbExQry.queryTemplate = SelectDetalId

        var result: Int? = null
        val dbRdr: IDataReader = _connector.executeReader(dbExQry)

        while (dbRdr.nextResult()) {
            result = dbRdr.getInt32(dbRdr.getOrdinal("PriceId"))
        }

        dbRdr.close()

        return result
    }

    /**
     * Finds the net and gross price from the customer's most recent matching record for the
     * product and renders them as text. parLastCustPriceValue chooses which table is searched, and
     * parDisplayPriceValue chooses the wording.
     */
    fun getLastCustPriceText(custId: Int?, prUniqueId: Int?, parDisplayPriceValue: Int?, parLastCustPriceValue: Int?): String? {
        val dbExQry = DbExecuteSingleQuery()
        var result = ""
        val lsParams = mutableListOf<DbParameterSingleValue>()

        // Any value other than 6, including null, searches trade documents. The subquery picks the
        // newest document of type Faktura, Paragon or ZamowienieOdb for this customer that
        // contains the product, and the outer query takes one of that document's lines for the
        // product.
        if (parLastCustPriceValue == null || parLastCustPriceValue != 6) {
            dbExQry.queryTemplate = "SELECT DD.NetPrice as NetPrice, DD.GrossPrice as GrossPrice " +
                    "FROM dbo_DocumentDetail DD " +
                    "WHERE DD.ProductUniqueId = @ProductUniqueId " +
                    "AND DD.TradeDocumentId IN " +
                    "  (SELECT D.DocumentId " +
                    "     FROM dbo_Document D " +
                    "    WHERE D.Type IN ( @Type1, @Type2, @Type3 ) " +
                    "      AND D.CustomerId = @CustomerId " +
                    "      AND D.DocumentId IN " +
                    "      (SELECT DD2.TradeDocumentId " +
                    "         FROM dbo_DocumentDetail DD2 " +
                    "        WHERE DD2.ProductUniqueId = @ProductUniqueId " +
                    "          AND DD2.TradeDocumentId = D.DocumentId ) " +
                    "     ORDER BY D.IssueDate DESC limit 1) " +
                    " limit 1"
            lsParams.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, prUniqueId))
            lsParams.add(DbParameterSingleValue("@CustomerId", DbType.Integer, custId))
            lsParams.add(DbParameterSingleValue("@Type1", DbType.Integer, DocumentType.Faktura.value))
            lsParams.add(DbParameterSingleValue("@Type2", DbType.Integer, DocumentType.Paragon.value))
            lsParams.add(DbParameterSingleValue("@Type3", DbType.Integer, DocumentType.ZamowienieOdb.value))
            dbExQry.addParameterListWithValue(lsParams)
        } else {
            // With the value 6, the price comes instead from the newest warehouse document line
            // for this customer and product whose trade operation is a sale.
            dbExQry.queryTemplate = "SELECT DD.NetPrice as NetPrice, DD.GrossPrice as GrossPrice " +
                    "FROM dbo_WarehouseDocDetail DD " +
                    "WHERE DD.ProductUniqueId = @ProductUniqueId " +
                    "AND DD.CustomerId = @CustomerId " +
                    "AND DD.TradeOperationId = @TradeOperationId " +
                    "ORDER BY DD.IssueDate DESC limit 1"
            lsParams.add(DbParameterSingleValue("@ProductUniqueId", DbType.Integer, prUniqueId))
            lsParams.add(DbParameterSingleValue("@CustomerId", DbType.Integer, custId))
            lsParams.add(DbParameterSingleValue("@TradeOperationId", DbType.Integer, TradeOperationType.Sale.value))
        }
        dbExQry.addParameterListWithValue(lsParams)

        val dbRdr: IDataReader = _connector.executeReader(dbExQry)
        var txtNet = ""
        var txtBr = ""

        // At most one row comes back because both queries end in limit 1. A null price is kept as
        // an empty string so the formatting below can replace it.
        while (dbRdr.nextResult()) {
            val ordNetPrice = dbRdr.getOrdinal("NetPrice")
            val ordGrossPrice = dbRdr.getOrdinal("GrossPrice")
            val valNetPrice = dbRdr.getReal(ordNetPrice)
            txtNet = valNetPrice?.toString() ?: ""
            val valGrossPrice = dbRdr.getReal(ordGrossPrice)
            txtBr = valGrossPrice?.toString() ?: ""
        }

        dbRdr.close()

        // A parDisplayPriceValue of 1 shows both prices, 2 only the net price and 3 only the gross
        // price; any other value, null included, returns the empty string. An empty price prints
        // as brak. For example, value 1 with net 10.0 and a null gross gives "netto: 10.0 /
        // brutto: brak", and with no row at all it gives "netto: brak / brutto: brak".
        if (parDisplayPriceValue == null || parDisplayPriceValue != 1) {
            if (parDisplayPriceValue == null || parDisplayPriceValue != 2) {
                if (parDisplayPriceValue == null || parDisplayPriceValue != 3) {
                } else {
                    if (txtBr != null && (txtBr as? String ?: "").length > 0)
                        txtBr = txtBr
                    else txtBr = "brak"

                    result = StringBuilder().append("brutto: ").append(txtBr).toString()
                }
            } else {
                if (txtNet != null && (txtNet as? String ?: "").length > 0)
                    txtNet = txtNet
                else txtNet = "brak"

                result = StringBuilder().append("netto: ").append(txtNet).toString()
            }
        } else {
            if (txtNet != null && (txtNet as? String ?: "").length > 0)
                txtNet = txtNet
            else txtNet = "brak"

            if (txtBr != null && (txtBr as? String ?: "").length > 0)
                txtBr = txtBr
            else txtBr = "brak"

            result = StringBuilder().append("netto: ").append(txtNet).append(" / brutto: ").append(txtBr).toString()
        }

        return result
    }

    /**
     * Column positions are looked up by name. The new Price is marked Unchanged, so modify leaves
     * it alone until its state is changed.
     */
    private fun createEntity(reader: IDataReader): Price {
        var priceIdId = reader.getOrdinal("PriceId")
        var nameId = reader.getOrdinal("Name")

        var priceId = reader.getInt32(priceIdId)
        var name = reader.getString(nameId)

        var price = Price(priceId, name)
        price.state = EntityState.Unchanged

        return price
    }

    private fun createParams(item: Price, id: Int): MutableList<DbParameter> {
        var lstParams = mutableListOf<DbParameter>()

        lstParams.add(createParameter("@PriceId", DbType.Integer, id))
        lstParams.add(createParameter("@Name", DbType.Text, item.name))

        return lstParams
    }
}
