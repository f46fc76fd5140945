/*
 * Reads, writes and deletes rows of dbo_Bill, and keeps the financial documents linked to a bill
 * in step with it. Reads go through find or getBillList, which map each row with createEntity;
 * find can also attach the bill's financial documents when called with a trade or warehouse
 * document context. Writes go through modify, which opens a transaction on the shared connector,
 * gives a new bill an id from the user pool, then dispatches on the entity state to insert, update
 * or delete. Each of those also runs modifyFinancialDocument, and any exception rolls the
 * transaction back and is rethrown.
 */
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
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector

import java.util.ArrayList

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.document.Bill
import pl.zallatia.android.wapromobile.entity.document.BillType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class BillRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Single connector used by every query here, including the transaction opened in modify;
     * resolved once in init from the configured database.
     */
    private val _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
                .getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    /**
     * Columns are located by name with getOrdinal, so the SELECT column order can change as long
     * as the names stay. DocumentId, IssueDate, UserId and CustomerId are checked with isDBNull
     * and map to null; the other columns are read directly, so the result set must contain all
     * thirteen names.
     */
    @Throws(Exception::class)
    private fun createEntity(reader: IDataReader): Bill {
        val indexBillId = reader.getOrdinal("BillId")
        val indexType = reader.getOrdinal("Type")
        val indexPayerId = reader.getOrdinal("PayerId")
        val indexDocumentId = reader.getOrdinal("DocumentId")
        val indexNumber = reader.getOrdinal("Number")
        val indexIssueDate = reader.getOrdinal("IssueDate")
        val indexCreateDate = reader.getOrdinal("CreateDate")
        val indexPaymentDate = reader.getOrdinal("PaymentDate")
        val indexWorthGross = reader.getOrdinal("WorthGross")
        val indexWorthPayments = reader.getOrdinal("WorthPayments")
        val indexPaid = reader.getOrdinal("Paid")
        val indexUserId = reader.getOrdinal("UserId")
        val indexCustomerId = reader.getOrdinal("CustomerId")
        return Bill(reader.getInt32(indexBillId),
                reader.getInt32(indexType),
                reader.getInt32(indexPayerId),
                if (reader.isDBNull(indexDocumentId)) null else reader.getInt32(indexDocumentId),
                reader.getString(indexNumber),
                if (reader.isDBNull(indexIssueDate)) null else reader.getDateTime(indexIssueDate),
                reader.getDateTime(indexCreateDate),
                reader.getDateTime(indexPaymentDate),
                reader.getReal(indexWorthGross),
                reader.getReal(indexWorthPayments),
                reader.getBoolean(indexPaid),
                if (reader.isDBNull(indexUserId)) null else reader.getInt32(indexUserId),
                if (reader.isDBNull(indexCustomerId)) null else reader.getInt32(indexCustomerId))
    }

    /**
     * Builds the seventeen named parameters shared by InsertQuery and UpdateQuery; every name used
     * in those statements must be present here. The four currency values are written, but
     * SelectQuery does not read them back, so createEntity never fills them.
     */
    private fun createParams(item: Bill): List<DbParameter> {
        val params: MutableList<DbParameter> = ArrayList<DbParameter>()
        params.add(createParameter("@BillId", DbType.Integer, item.billId))
        params.add(createParameter("@Type", DbType.Integer, item.type))
        params.add(createParameter("@PayerId", DbType.Integer, item.payerId))
        params.add(createParameter("@DocumentId", DbType.Integer, item.documentId))
        params.add(createParameter("@Number", DbType.Text, item.number))
        params.add(createParameter("@IssueDate", DbType.DateTime, item.issueDate))
        params.add(createParameter("@CreateDate", DbType.DateTime, item.createDate))
        params.add(createParameter("@PaymentDate", DbType.DateTime, item.paymentDate))
        params.add(createParameter("@WorthGross", DbType.Text, item.worthGross))
        params.add(createParameter("@WorthPayments", DbType.Text, item.worthPayments))
        params.add(createParameter("@Paid", DbType.Boolean, item.isPaid))
        params.add(createParameter("@UserId", DbType.Integer, item.userId))
        params.add(createParameter("@CurrencyWorthGross", DbType.Text, item.currencyWorthGross))
        params.add(createParameter("@CurrencyWorthPayments", DbType.Text, item.currencyWorthPayments))
        params.add(createParameter("@CurrencySymbol", DbType.Text, item.currencySymbol))
        params.add(createParameter("@CurrencyConverter", DbType.Text, item.currencyConverter))
        params.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
        return params
    }

    /**
     * Base-class entry point; loads the bill row only, without financial documents.
     */
    @Throws(Exception::class)
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return find(entityIdentity, DocumentContextType.NoContext)
    }

    @Throws(Exception::class)
    fun find(entityIdentity: EntityIdentity, documentContext: DocumentContextType): EntityElement? {
        val executeQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList<DbParameter>()
        // The query text comes from bindParameters, given SelectQuery, the identity and the list
        // it fills; only the first row returned is turned into a Bill.
        executeQuery.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameters)
        executeQuery.parameterList = parameters
        val dataReader = _connector.executeReader(executeQuery)
        var result: Bill? = null
        if (dataReader.nextResult()) {
            result = createEntity(dataReader)
        }
        dataReader.close()
        if (result != null) {
            // Financial documents are attached only for the TradeDocument or WarehouseDocument
            // contexts; NoContext and any other context leave the list empty.
            if (documentContext != DocumentContextType.NoContext && (documentContext == DocumentContextType.TradeDocument || documentContext == DocumentContextType.WarehouseDocument)) {
                loadFinancialDocument(result, documentContext)
            }
            // Marking the loaded bill Unchanged means a later modify call without edits takes the
            // Unchanged branch and writes nothing.
            result.state = EntityState.Unchanged
        }
        return result
    }

    /**
     * Collects the distinct non-null FinDocId values recorded in dbo_FinancialDocDetail for this
     * bill, loads each through FinancialDocument.find with NoContext, and hands the ones found to
     * the bill in one addAllFinancialDocument call. A bill without an id gets nothing added.
     */
    @Throws(Exception::class)
    private fun loadFinancialDocument(bill: Bill, context: DocumentContextType?) {
        val financialDocuments: MutableList<FinancialDocument> = ArrayList<FinancialDocument>()
        val billId = bill.billId
        if (billId != null) {
            val executeQuery = DbExecuteSingleQuery()
            val parameters: MutableList<DbParameter> = ArrayList<DbParameter>()
            parameters.add(createParameter("@BillId", DbType.Integer, billId))
            executeQuery.queryTemplate = SelectFinancialDocumentQuery
            executeQuery.parameterList = parameters
            val reader = _connector.executeReader(executeQuery)
            while (reader.nextResult()) {
                val indexFinDocId = reader.getOrdinal("FinDocId")
                val finDocId = if (reader.isDBNull(indexFinDocId)) null else reader.getInt32(indexFinDocId)
                if (finDocId != null) {
                    val fd = FinancialDocument.find(finDocId, DocumentContextType.NoContext)
                    // Ids whose document cannot be found are skipped rather than failing the load.
                    if (fd != null) {
                        financialDocuments.add(fd)
                    }
                }
            }
            reader.close()
            bill.addAllFinancialDocument(financialDocuments)
        }
    }

    /**
     * Everything from id allocation to the state-specific write runs inside one transaction; on
     * any exception the transaction is rolled back and the same exception is rethrown to the
     * caller.
     */
    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        try {
            _connector.beginTransaction("BillRepository/modify")
            var result: EntityElement?
            val bill: Bill = item as Bill
            // A bill without an id takes the pool's current next id, and the pool is advanced by
            // one; for example, a stored next id of 41 gives this bill 41 and leaves 42 for the
            // next bill.
            if (bill.billId == null) {
                val repoUserPool = UserPoolRepository(null)
                val nextId = repoUserPool.getNextId(UserPoolType.Bill)
                repoUserPool.setNextId(UserPoolType.Bill, nextId + 1)
                bill.billId = nextId
            }
            when (item.state) {
                EntityState.New -> result = insertEntity(item)
                EntityState.Changed -> result = updateEntity(item)
                EntityState.Deleted -> result = deleteEntity(item)
                // Unchanged bills are returned as they are, without any query or
                // financial-document processing.
                EntityState.Unchanged -> result = item
                else -> throw LibraryException(Dictionary.getInstance().translate(
                        "dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.",
                        ContextType.Error))
            }
            _connector.commitTransaction()
            return result
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Propagates a bill save to each financial document attached to it and persists each one,
     * except new documents of a deleted bill. For a deleted bill, detail lines that point at it
     * are marked Deleted. The document is then marked Deleted when hasDetails is false, or
     * recalculated with calculateValue otherwise.
     */
    @Throws(Exception::class)
    private fun modifyFinancialDocument(bill: Bill) {
        val financialDocuments: List<FinancialDocument> = bill.financialDocument
        for (fd in financialDocuments) {
            if (bill.state == EntityState.Deleted) {
                // Marked Unchanged and skipped, so persist is never called for it.
                if (fd.state == EntityState.New) {
                    // a document created together with the deleted bill is not saved
                    fd.state = EntityState.Unchanged
                    continue
                } else {
                    for (fdd in fd.documentDetailsList) {
                        // The elvis operator binds tighter than ==, so this compares against
                        // bill.billId ?: 0; with a bill id of 7, details holding 7 are marked
                        // Deleted and details holding another id keep their state.
                        if (fdd.billId != null && fdd.billId == bill.billId ?: 0) {
                            fdd.state = EntityState.Deleted
                        }
                    }

                    if (!fd.hasDetails()) {
                        fd.state = EntityState.Deleted
                    } else {
                        fd.calculateValue()
                    }
                }
            }
            // Runs for every bill state: detail lines not yet tied to a bill take this bill's id
            // and document id before the document is persisted.
            for (fdd in fd.documentDetailsList) {
                if (fdd.billId == null) {
                    fdd.billId = bill.billId
                    fdd.documentId = bill.documentId
                }
            }
            fd.persist()
        }
    }

    /**
     * The bill row is inserted before its financial documents are persisted, so detail lines given
     * this BillId refer to a row already written in the same transaction.
     */
    @Throws(Exception::class)
    private fun insertEntity(item: EntityElement): EntityElement {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = InsertQuery
        query.parameterList = createParams(item as Bill)
        _connector.executeNonQuery(query)
        modifyFinancialDocument(item)
        // Resetting the state to Unchanged lets a repeated modify call pass through without
        // writing the bill again.
        item.state = EntityState.Unchanged
        return item
    }

    /**
     * Same order as insertEntity: the row is updated first, then the linked financial documents
     * are persisted.
     */
    @Throws(Exception::class)
    private fun updateEntity(item: EntityElement): EntityElement {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = UpdateQuery
        query.parameterList = createParams(item as Bill)
        _connector.executeNonQuery(query)
        modifyFinancialDocument(item)
        item.state = EntityState.Unchanged
        return item
    }

    /**
     * Financial documents are processed before the bill row is deleted, so details pointing at
     * this bill are marked while the row still exists. Unlike insert and update, the state is left
     * as Deleted.
     */
    @Throws(Exception::class)
    private fun deleteEntity(item: EntityElement): EntityElement {
        modifyFinancialDocument(item as Bill)
        val query = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList<DbParameter>()
        parameters.add(createParameter("@BillId", DbType.Integer, item.billId))
        query.parameterList = parameters
        query.queryTemplate = DeleteQuery
        _connector.executeNonQuery(query)
        return item
    }

    @Throws(LibraryException::class)
    fun getBillId(documentId: Int): Int? {
        // Looks up the bill tied to a document by its DocumentId through SelectQueryBillId,
        // reading a single value with executeScalar.
        val parameterList: MutableList<DbParameterSingleValue?> = mutableListOf<DbParameterSingleValue?>()
        parameterList.add(createParameter("@DocumentId", DbType.Integer, documentId))
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectQueryBillId
        query.addParameterListWithValue(parameterList)
        return _connector.executeScalar(query) as Int?
    }

    /**
     * Returns every bill matching SelectBillList for the customer and bill type, in the order the
     * database returns them. The finally block closes the reader even when mapping a row throws.
     * Bills keep whatever state the Bill constructor sets, since this method does not set
     * Unchanged as find does.
     */
    @Throws(Exception::class)
    fun getBillList(customerId: Int?, type: BillType): ArrayList<Bill> {
        val query = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = ArrayList()
        parameterList.add(createParameter("@CustomerId", DbType.Integer, customerId))
        parameterList.add(createParameter("@Type", DbType.Integer, type.getValue()))
        query.queryTemplate = SelectBillList
        query.parameterList = parameterList
        val dataReader = _connector.executeReader(query)
        val bills = ArrayList<Bill>()
        try {
            while (dataReader.nextResult()) {
                bills.add(createEntity(dataReader))
            }
        } finally {
            dataReader.close()
        }
        return bills
    }

    /**
     * Reads the count from the first column of the first row of CountBillsQuery.
     */
    @Throws(Exception::class)
    fun countBills(): Int? {
        val executeQuery = DbExecuteSingleQuery()
        executeQuery.queryTemplate = CountBillsQuery
        val dataReader = _connector.executeReader(executeQuery)
        val count: Int?
        count = if (dataReader.nextResult()) {
            dataReader.getInt32(0)
        } else 1
        dataReader.close()
        return count
    }

    companion object {
        private const val SelectQuery = "SELECT BillId, Type, PayerId, DocumentId, Number, IssueDate, CreateDate, PaymentDate, WorthGross, WorthPayments, Paid, UserId, CustomerId FROM dbo_Bill"
        /**
         * The distinct keyword collapses repeated FinDocId values, so a financial document with
         * several detail lines for one bill is loaded once.
         */
        private const val SelectFinancialDocumentQuery = "select distinct FinDocId from dbo_FinancialDocDetail where FinDocId is not null and BillId = @BillId "
        /**
         * Column and parameter names must match the parameters built in createParams.
         */
        private const val InsertQuery = "INSERT INTO dbo_Bill(" +
                "BillId, " +
                "Type, " +
                "PayerId, " +
                "DocumentId, " +
                "Number, " +
                "IssueDate, " +
                "CreateDate, " +
                "PaymentDate, " +
                "WorthGross, " +
                "WorthPayments, " +
                "Paid, " +
                "UserId, " +
                "CurrencyWorthGross, " +
                "CurrencyWorthPayments, " +
                "CurrencySymbol, " +
                "CurrencyConverter, " +
                "CustomerId) VALUES(" +
                "@BillId, " +
                "@Type, " +
                "@PayerId, " +
                "@DocumentId, " +
                "@Number, " +
                "@IssueDate, " +
                "@CreateDate, " +
                "@PaymentDate, " +
                "@WorthGross, " +
                "@WorthPayments, " +
                "@Paid, " +
                "@UserId, " +
                "@CurrencyWorthGross, " +
                "@CurrencyWorthPayments, " +
                "@CurrencySymbol, " +
                "@CurrencyConverter, " +
                "@CustomerId)"
        /**
         * BillId appears only in the WHERE clause, so an update never changes a bill's id.
         */
        private const val UpdateQuery = "UPDATE dbo_Bill SET " +
                "Type=@Type, " +
                "PayerId=@PayerId, " +
                "DocumentId=@DocumentId, " +
                "Number=@Number, " +
                "IssueDate=@IssueDate, " +
                "CreateDate=@CreateDate, " +
                "PaymentDate=@PaymentDate, " +
                "WorthGross=@WorthGross, " +
                "WorthPayments=@WorthPayments, " +
                "Paid=@Paid, " +
                "UserId=@UserId, " +
                "CurrencyWorthGross=@CurrencyWorthGross, " +
                "CurrencyWorthPayments=@CurrencyWorthPayments, " +
                "CurrencySymbol=@CurrencySymbol, " +
                "CurrencyConverter=@CurrencyConverter, " +
                "CustomerId=@CustomerId WHERE BillId=@BillId"
        private const val DeleteQuery = "DELETE FROM dbo_Bill WHERE BillId=@BillId"
        private const val SelectQueryBillId = "SELECT BillId FROM dbo_Bill WHERE DocumentId=@DocumentId"
        private val SelectBillList = StringBuilder("Select b.BillId, b.Type, b.PayerId, b.DocumentId, b.Number, b.IssueDate, b.CreateDate, b.PaymentDate, b.WorthGross, b.WorthPayments, b.Paid, b.UserId, b.CustomerId from dbo_Bill b, dbo_Customer c where (b.PayerId = c.CustomerId")
                .append(if (ParameterManager.getInteger(ParameterType.ShowPayerBills_ON_OFF, 2) == 2) " or b.PayerId = c.PayerId) " else if (ParameterManager.getInteger(ParameterType.ShowPayerBills_ON_OFF, 2) == 1) " or b.CustomerId = @CustomerId) " else ")")
                .append("and b.Type = coalesce( @Type, b.Type) and c.CustomerId = @CustomerId").toString()
        /**
         * Counts only rows with a non-null billId.
         */
        private const val CountBillsQuery = "select count(billId) from dbo_Bill"
    }
}
