/*
 * Stores and reads payment records in the dbo_Payment table of the local database. An insert maps
 * a Payment to seven typed parameters, runs the statement, and then marks the entity Unchanged.
 * Reads map rows back to Payment objects through createEntity. New ids come from getNewId, which
 * takes the current maximum id plus one, so a caller gets an id first and then sets it on the
 * Payment before inserting. The base repository's find and modify are overridden to return null.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.document.Payment
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class PaymentRepository(identity : RepositoryIdentity?) :  BaseDbEntityRepository<EntityElement>(identity)
{
    private val connector : IDbConnector

    init {
        connector = DataBaseManager.getInstance(Application.getInstance().getApplication().applicationContext).getDbManager(Configuration.getDatabaseName()).getDbConnector()
    }

    /**
     * Every column is read without a database NULL check, so each selected column is expected to
     * hold a value.
     */
    private fun createEntity(reader : IDataReader) : Payment
    {
        // mapowanie kolumn
        val paymentIdOrdinal = reader.getOrdinal("PaymentId")
        val documentIdOrdinal = reader.getOrdinal("DocumentId")
        val documentNumberOrdinal = reader.getOrdinal("DocumentNumber")
        val amountOrdinal = reader.getOrdinal("Amount")
        val currencySymbolOrdinal = reader.getOrdinal("CurrencySymbol")
        val statusOrdinal = reader.getOrdinal("Status")
        val paymentDateOrdinal = reader.getOrdinal("PaymentDate")


        // wypełnienie encji
        val paymentId = reader.getInt32(paymentIdOrdinal)
        val documentId = reader.getInt32(documentIdOrdinal)
        val documentNumber = reader.getString(documentNumberOrdinal)
        // Amount is read as a 32-bit integer, matching the DbType.Integer used for it in
        // createParams.
        val amount = reader.getInt32(amountOrdinal)
        val currencySymbol = reader.getString(currencySymbolOrdinal)
        val status = reader.getInt32(statusOrdinal)
        val paymentDate = reader.getDateTime(paymentDateOrdinal)

        return Payment(paymentId, documentId, documentNumber, amount, currencySymbol, status, paymentDate)
    }

    /**
     * Each parameter name matches a placeholder in InsertQuery. A missing or renamed one would
     * leave that value unbound.
     */
    private fun createParams(item: Payment): List<DbParameter>
    {
        val list = ArrayList<DbParameter>()
        list.add(createParameter("@PaymentId", DbType.Integer, item.paymentId))
        list.add(createParameter("@DocumentId", DbType.Integer, item.documentId))
        list.add(createParameter("@DocumentNumber", DbType.Text, item.documentNumber))
        list.add(createParameter("@Amount", DbType.Integer, item.amount))
        list.add(createParameter("@CurrencySymbol", DbType.Text, item.currencySymbol))
            list.add(createParameter("@Status", DbType.Integer, item.status))
            list.add(createParameter("@PaymentDate", DbType.DateTime, item.paymentDate))

        return list
    }

    /**
     * The state is set only after executeNonQuery returns, so if the insert throws, the item keeps
     * its previous state. The same object is returned.
     */
    fun insertEntity(item: Payment): EntityElement
    {
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(InsertQuery)
        query.setParameterList(createParams(item))
        connector.executeNonQuery(query)
        item.setState(EntityState.Unchanged)
        return item
    }

    /**
     * The loop overwrites the result with each row, so this returns the last matching row when
     * there are several and null when there are none.
     */
    fun getPaymentByDocumentId(documentId: Int?): Payment? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(DbParameterSingleValue("@DocumentId", DbType.Integer, documentId))

        query.setQueryTemplate(SelectByDocIdQuery)
        query.setParameterList(list)
        val reader = connector.executeReader(query)
        var payment: Payment? = null

        while (reader.nextResult()) {
            payment = createEntity(reader)
        }
        reader.close()
        return payment
    }

    /**
     * Reserves nothing. Two calls with no insert between them return the same value. For example,
     * if the current maximum is 41, it returns 42, and if the reader yields no row, i stays 0 and
     * the result is 1.
     */
    fun getNewId(): Int {
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectMaxId)
        val reader = connector.executeReader(query)
        var i = 0
        if (reader.nextResult())
        {
            i  = reader.getInt32(0)
        }

        reader.close()

        i++
        return i
    }
    /**
     * Returns null for every identity; payments are looked up through getPaymentByDocumentId
     * instead.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement?
    {
        return null
    }
    /**
     * Returns null without changing anything; only inserts are performed in this class.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
    companion object
    {
        private val SelectQuery =
                "SELECT PaymentId, DocumentId, DocumentNumber, Amount, CurrencySymbol, Status, PaymentDate FROM dbo_Payment"

        private val SelectByDocIdQuery =
                "SELECT PaymentId, DocumentId, DocumentNumber, Amount, CurrencySymbol, Status, PaymentDate FROM dbo_Payment " +
                        "WHERE DocumentId = @DocumentId "

        private val SelectMaxId =
            "SELECT Max(PaymentId) FROM dbo_Payment"
        // The column list and the VALUES placeholders follow the same order as the parameters
        // built in createParams.
        private val InsertQuery =
            "INSERT INTO dbo_Payment(PaymentId, DocumentId, DocumentNumber, Amount, CurrencySymbol, Status, PaymentDate)" +
                    " VALUES(@PaymentId, @DocumentId, @DocumentNumber, @Amount, @CurrencySymbol, @Status, @PaymentDate)"

    }
}
