package pl.zallatia.android.wapromobile.repository.document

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
import ZallaTia.Data.SqlClient.IDbConnector

import java.math.BigDecimal
import java.math.MathContext
import java.util.ArrayList

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.document.Bill
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentDetail
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType
import pl.zallatia.android.wapromobile.utils.Cloner

/**
 * Stores rows of dbo_FinancialDocDetail as FinancialDocumentDetail entities. Each write runs in a
 * named transaction on one connector, and the same transaction pushes the change in amount onto
 * the linked trade document and bill as a payment.
 */
class FinancialDocDetailRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    companion object {
        /**
         * Writes all nine columns, including the three currency columns, and takes its values from
         * createParams.
         */
        private const val InsertQuery =
            "INSERT INTO dbo_FinancialDocDetail (FinDocDetailId, FinDocId, BillId, DocumentId, " +
                    "Amount, Title, CurrencyAmount, CurrencySymbol, CurrencyConverter) values " +
                    "(@FinDocDetailId, @FinDocId, @BillId, @DocumentId, @Amount, @Title, " +
                    "@CurrencyAmount, @CurrencySymbol, @CurrencyConverter)"
        /**
         * Sets only FinDocId, BillId, DocumentId, Amount and Title. Currency values changed after
         * the insert are not written by this statement, and the currency parameters that
         * createParams supplies are not referenced.
         */
        private const val UpdateQuery = "update dbo_FinancialDocDetail set " +
                "FinDocId=@FinDocId, " +
                "BillId=@BillId, " +
                "DocumentId=@DocumentId, " +
                "Amount=@Amount, " +
                "Title=@Title " +
                "WHERE FinDocDetailId=@FinDocDetailId "
        /**
         * Has no WHERE clause of its own. find passes it through bindParameters with the entity
         * identity and reads only the first row returned.
         */
        private const val SelectQuery =
            "SELECT FinDocDetailId, FinDocId, BillId, DocumentId, Amount, Title, CurrencyAmount, " +
                    "CurrencySymbol, CurrencyConverter FROM dbo_FinancialDocDetail"
        /**
         * When several details point at the same bill, only the smallest FinDocId comes back. For
         * example, rows with FinDocId 7 and 3 give 3.
         */
        private const val SelectMinIdQuery =
            "SELECT min(FinDocId) FROM dbo_FinancialDocDetail WHERE BillId=@BillId"
        private const val SelectCollectionQuery =
            "SELECT FinDocDetailId, FinDocId, BillId, DocumentId, Amount, Title, CurrencyAmount, " +
                    "CurrencySymbol, CurrencyConverter FROM dbo_FinancialDocDetail WHERE FinDocId=@FinDocId"
        private const val DeleteQuery = "DELETE FROM dbo_FinancialDocDetail WHERE FinDocDetailId=@FinDocDetailId"
    }

    /**
     * Set once per repository instance from the database named by Configuration. Every query and
     * transaction in this class goes through it.
     */
    private val _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.instance.getApplication().applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    /**
     * Loads only the row itself. No linked trade document or bill is fetched.
     */
    override fun find(entityIdentity: EntityIdentity?): EntityElement? {
        return find(entityIdentity, DocumentContextType.NoContext)
    }

    fun find(entityIdentity: EntityIdentity?, documentContextType: DocumentContextType): EntityElement? {
        var result: FinancialDocumentDetail? = null
        val query = DbExecuteSingleQuery()
        val paramList: MutableList<DbParameter> = ArrayList()
        // A null identity returns null before any query reaches the connector.
        if (entityIdentity == null) {
            return null
        }
        var sqlQuery = bindParameters(SelectQuery, entityIdentity, paramList)
        query.setQueryTemplate(sqlQuery)
        query.setParameterList(paramList)
        val reader = _connector.executeReader(query)
        try {
        // Only the first row is turned into an entity. With no rows, result stays null and is
        // returned as null.
        if (reader.nextResult()) {
            result = createEntity(reader)
            if (documentContextType != DocumentContextType.NoContext) {
                // Both flags are true only for FinancialDocument. Any other value except NoContext
                // loads neither link, so the entity comes back bare.
                val bLoadTradeDocumentContext =
                    documentContextType == DocumentContextType.FinancialDocument
                val bLoadBillDocumentContext =
                    documentContextType == DocumentContextType.FinancialDocument
                if (bLoadTradeDocumentContext) {
                    loadTradeDocument(result, documentContextType)
                }
                if (bLoadBillDocumentContext) {
                    loadBillDocument(result, documentContextType)
                }
            }
            // Set again after the linked documents are loaded, so the returned entity reports
            // Unchanged.
            result.state = EntityState.Unchanged
        }
        } finally {
            reader.close()
        }
        return result
    }

    /**
     * Loads the trade document with the same context type only when documentId is set. With a null
     * id the tradeDocument property is left as it is.
     */
    private fun loadTradeDocument(entity: FinancialDocumentDetail, documentContextType: DocumentContextType) {
        if (entity.documentId != null) {
            entity.tradeDocument = Document.find(entity.documentId!!, documentContextType)
        }
    }

    /**
     * Mirrors loadTradeDocument for the bill, keyed on billId.
     */
    private fun loadBillDocument(entity: FinancialDocumentDetail, documentContextType: DocumentContextType) {
        if (entity.billId != null) {
            entity.bill = Bill.find(entity.billId!!, documentContextType)
        }
    }

    /**
     * Yields every detail row whose FinDocId matches, ready for loadDocumentDetailCollection to
     * iterate.
     */
    private fun prepareCollectionDataReader(finDocId: Int): IDataReader? {
        val query = DbExecuteSingleQuery()
        val paramList: MutableList<DbParameter> = ArrayList()
        paramList.add(createParameter("@FinDocId", DbType.Integer, finDocId))
        query.setQueryTemplate(SelectCollectionQuery)
        query.setParameterList(paramList)
        return _connector.executeReader(query)
    }

    /**
     * Applies the same context rules as find to each row. It returns an empty list when the
     * financial document has no details.
     */
    fun loadDocumentDetailCollection(finDocId: Int, documentContextType: DocumentContextType): List<FinancialDocumentDetail> {
        val entityList: MutableList<FinancialDocumentDetail> = ArrayList()
        val reader = prepareCollectionDataReader(finDocId)
        while (reader!!.nextResult()) {
            val entity = createEntity(reader)
            if (documentContextType != DocumentContextType.NoContext) {
                val bLoadTradeDocumentContext =
                    documentContextType == DocumentContextType.FinancialDocument
                val bLoadBillDocumentContext =
                    documentContextType == DocumentContextType.FinancialDocument
                if (bLoadTradeDocumentContext) {
                    loadTradeDocument(entity, documentContextType)
                }
                if (bLoadBillDocumentContext) {
                    loadBillDocument(entity, documentContextType)
                }
            }
            entityList.add(entity)
        }
        // The reader is closed only after every row has been read and its links loaded.
        reader.close()
        return entityList
    }

    /**
     * Columns are looked up by name, so column order in the SELECT does not matter.
     * FinDocDetailId, FinDocId and Amount are read without a null check, while the other six may
     * be null.
     */
    private fun createEntity(reader: IDataReader): FinancialDocumentDetail {
        val index_BillId = reader.getOrdinal("BillId")
        val index_DocumentId = reader.getOrdinal("DocumentId")
        val index_Title = reader.getOrdinal("Title")
        val index_CurrencyAmount = reader.getOrdinal("CurrencyAmount")
        val index_CurrencySymbol = reader.getOrdinal("CurrencySymbol")
        val index_CurrencyConverter = reader.getOrdinal("CurrencyConverter")
        val finDocDetailId = reader.getInt32(reader.getOrdinal("FinDocDetailId"))
        val finDocId = reader.getInt32(reader.getOrdinal("FinDocId"))
        val billId = if (reader.isDBNull(index_BillId)) null else reader.getInt32(index_BillId)
        val documentId = if (reader.isDBNull(index_DocumentId)) null else reader.getInt32(index_DocumentId)
        val amount = reader.getReal(reader.getOrdinal("Amount"))
        val title: String? = if (reader.isDBNull(index_Title)) null else reader.getString(index_Title)
        val currencyAmount: BigDecimal? = if (reader.isDBNull(index_CurrencyAmount)) null else reader.getReal(index_CurrencyAmount)
        val currencySymbol: String? = if (reader.isDBNull(index_CurrencySymbol)) null else reader.getString(index_CurrencySymbol)
        val currencyConverter: BigDecimal? = if (reader.isDBNull(index_CurrencyConverter)) null else reader.getReal(index_CurrencyConverter)
        val result = FinancialDocumentDetail(finDocDetailId, finDocId, billId, documentId, amount, title, currencyAmount, currencySymbol, currencyConverter)
        // A freshly read entity counts as persisted, so modify writes nothing for it until its
        // state is changed.
        result.state = EntityState.Unchanged
        return result
    }

    /**
     * Outer transaction around the state-specific write. insertEntity, updateEntity and
     * deleteEntity each open their own named transaction inside it.
     */
    override fun modify(item: EntityElement): EntityElement? {
        var result: EntityElement? = item
        try {
            _connector.beginTransaction("FinancialDocDetailRepository/modify")
            val entity = item as FinancialDocumentDetail
            // A missing id is taken from the FinDocDetail user pool and the pool is advanced by
            // one. For example, a pool at 41 gives the entity 41 and stores 42. This happens for
            // any state, including Deleted and Unchanged.
            if (entity.finDocDetailId == null) {
                val userPoolRepository = UserPoolRepository(null)
                val nextId = userPoolRepository.getNextId(UserPoolType.FinDocDetail)
                userPoolRepository.setNextId(UserPoolType.FinDocDetail, nextId + 1)
                entity.finDocDetailId = nextId
            }
            // Unchanged writes nothing and returns the item. Deleted returns null, because
            // deleteEntity returns null.
            when (entity.state) {
                EntityState.Unchanged -> {
                }
                EntityState.New -> {
                    result = insertEntity(entity)
                }
                EntityState.Changed -> {
                    result = updateEntity(entity)
                }
                EntityState.Deleted -> {
                    result = deleteEntity(entity)
                }
                else -> throw LibraryException(
                    Dictionary.getInstance().translate(
                        "dc955ec5-c701-496c-83c2-6c669dd84658",
                        "Nieobsługiwany stan encji.",
                        ContextType.Error
                    )
                )
            }
            // Reached only when the chosen write finished without throwing.
            _connector.commitTransaction()
        } catch (e: Exception) {
            // Rolls back and rethrows the same exception. This also covers the unsupported-state
            // exception thrown above.
            _connector.rollbackTransaction()
            throw e
        }
        return result
    }

    /**
     * Applies the change in amount to the linked trade document as a payment. With prevAmount 100
     * and amount 150 the payment is 50. A Deleted item with prevAmount 100 gives -100.
     */
    private fun modifySourceDocument(item: FinancialDocumentDetail) {
        if (item.tradeDocument != null) {
            val _new = Cloner.clone(item.amount)
            val _old = Cloner.clone(item.prevAmount)
            var payment: BigDecimal? = null
            if (item.state == EntityState.Deleted) {
                payment = _old?.multiply(BigDecimal(-1), MathContext.DECIMAL128)
            } else if (_new != null) {
                payment = _new.subtract(_old, MathContext.DECIMAL128)
            }
            // A null payment, when the amount is null and the item is not deleted, is sent as
            // zero. The document is persisted straight after.
            item.tradeDocument?.AddPayment(payment ?: BigDecimal.ZERO)
            item.tradeDocument?.persist()
        }
    }

    /**
     * Uses the same delta rule as modifySourceDocument, but the payment is passed to the bill as
     * computed, null included, without defaulting to zero.
     */
    private fun modifyBillDocument(item: FinancialDocumentDetail) {
        if (item.bill != null) {
            val _new = Cloner.clone(item.amount)
            val _old = Cloner.clone(item.prevAmount)
            var payment: BigDecimal? = null
            if (item.state == EntityState.Deleted) {
                payment = _old?.multiply(BigDecimal(-1), MathContext.DECIMAL128)
            } else if (_new != null) {
                payment = _new.subtract(_old, MathContext.DECIMAL128)
            }
            item.bill?.AddPayment(payment)
            item.bill?.persist()
        }
    }

    /**
     * The row is inserted before the payments are applied. The bill is adjusted before the trade
     * document here, the reverse of the order used by updateEntity and deleteEntity.
     */
    private fun insertEntity(item: FinancialDocumentDetail): EntityElement {
        try {
            _connector.beginTransaction("FinancialDocDetailRepository/insertEntity")
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(InsertQuery)
            query.setParameterList(createParams(item))
            _connector.executeNonQuery(query)
            modifyBillDocument(item)
            modifySourceDocument(item)
            // Marked Unchanged before commit, so a later modify call with this entity does nothing
            // unless its state is changed again.
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return item
    }

    /**
     * The payment delta is prevAmount to amount, so the linked documents receive only the
     * difference written by this update.
     */
    private fun updateEntity(item: FinancialDocumentDetail): EntityElement {
        try {
            _connector.beginTransaction("FinancialDocDetailRepository/updateEntity")
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(UpdateQuery)
            query.setParameterList(createParams(item))
            _connector.executeNonQuery(query)
            // The trade document is adjusted before the bill, the reverse of insertEntity.
            modifySourceDocument(item)
            modifyBillDocument(item)
            item.state = EntityState.Unchanged
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return item
    }

    /**
     * Payments are reversed while the row still exists. Because the state is Deleted, each linked
     * document receives minus prevAmount.
     */
    private fun deleteEntity(item: FinancialDocumentDetail): EntityElement? {
        try {
            _connector.beginTransaction("FinancialDocDetailRepository/deleteEntity")
            modifySourceDocument(item)
            modifyBillDocument(item)
            val query = DbExecuteSingleQuery()
            val paramList: MutableList<DbParameter> = ArrayList()
            paramList.add(createParameter("@FinDocDetailId", DbType.Integer, item.finDocDetailId))
            query.setParameterList(paramList)
            query.setQueryTemplate(DeleteQuery)
            // Deletes by FinDocDetailId alone. The entity's state is left as Deleted.
            _connector.executeNonQuery(query)
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        // modify returns this null to its caller for deleted items.
        return null
    }

    /**
     * Builds all nine parameters for InsertQuery. UpdateQuery uses only six of them. Amount and
     * the currency fields are bound as DbType.Text, not as numbers.
     */
    private fun createParams(item: FinancialDocumentDetail): List<DbParameter> {
        val result: MutableList<DbParameter> = ArrayList()
        result.add(createParameter("@FinDocDetailId", DbType.Integer, item.finDocDetailId))
        result.add(createParameter("@FinDocId", DbType.Integer, item.finDocId))
        result.add(createParameter("@BillId", DbType.Integer, item.billId))
        result.add(createParameter("@DocumentId", DbType.Integer, item.documentId))
        result.add(createParameter("@Amount", DbType.Text, item.amount))
        result.add(createParameter("@Title", DbType.Text, item.title))
        result.add(createParameter("@CurrencyAmount", DbType.Text, item.currencyAmount))
        result.add(createParameter("@CurrencySymbol", DbType.Text, item.currencySymbol))
        result.add(createParameter("@CurrencyConverter", DbType.Text, item.currencyConverter))
        return result
    }

    /**
     * Returns the lowest FinDocId that references the bill.
     */
    fun getFinancialDocumentId(billId: Int): Int {
        val query = DbExecuteSingleQuery()
        val paramList: MutableList<DbParameter> = ArrayList()
        paramList.add(createParameter("@BillId", DbType.Integer, billId))
        query.setParameterList(paramList)
        query.setQueryTemplate(SelectMinIdQuery)
        val o = _connector.executeScalar(query)
        // Any scalar that is not an Int gives 0. This includes the null that MIN returns when no
        // row matches.
        return (o as? Int) ?: 0
    }
}
