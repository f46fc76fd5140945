/*
 * Reads, updates and deletes producer order headers in the dbo_DocOrderProducer table, matched by
 * DocumentId, through one database connector obtained at construction. find builds a parameterised
 * SELECT through the inherited bindParameters, maps the first row with createEntity, attaches its
 * detail lines and marks the result Unchanged. modify dispatches on the entity's state inside one
 * transaction: Changed items go through updateEntity with createParams, and Deleted items go
 * through deleteEntity. On any failure the transaction is rolled back and the exception is
 * rethrown; New and Unchanged items are returned as given, with no statement run.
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
import ZallaTia.Data.SqlClient.IDbConnector

import java.util.ArrayList

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.document.DocumentOrderProducer
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class DocumentOrderProducerRepository(identity: RepositoryIdentity?)
    : BaseDbEntityRepository<EntityElement>(identity) {
    companion object {
        private val UpdateQuery = "UPDATE dbo_DocOrderProducer set DocumentId=@DocumentId, NumOrderProd=@NumOrderProd" +
                ", CustomerId=@CustomerId, OrderDate=@OrderDate, PaymentFormId=@PaymentFormId, PaymentTerm=@PaymentTerm" +
                ", Status=@Status, Remarks=@Remarks, WarehouseId=@WarehouseId, AlertPointer=@AlertPointer" +
                " WHERE DocumentId = @DocumentId"

        /**
         * Has no WHERE clause; find passes it to bindParameters, which returns the query actually
         * run for the requested identity.
         */
        private val SelectQuery = "SELECT DocumentId, NumOrderProd, CustomerId, OrderDate, PaymentFormId" +
                ", PaymentTerm, Status, Remarks, WarehouseId, AlertPointer FROM dbo_DocOrderProducer"

        private val DeleteQuery = "DELETE FROM dbo_DocOrderProducer WHERE DocumentId=@DocumentId"
    }

    /**
     * Resolved once in init from the application context and the configured database name, then
     * shared by every query and transaction of this instance.
     */
    private val _connector:IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().getApplication().getApplicationContext()).getDbManager(Configuration.getDatabaseName()).getDbConnector()
    }

    /**
     * Returns null when no row matches; if several rows match, only the first one the reader
     * yields is mapped. The state is set to Unchanged last, after the detail list has been
     * attached.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var documentOrderProducer: DocumentOrderProducer? = null

        val dbQuery = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter?>()
        val query = bindParameters(SelectQuery, entityIdentity, parameterList)
        dbQuery.setQueryTemplate(query)
        dbQuery.setParameterList(parameterList)

        val reader = _connector.executeReader(dbQuery)
        if (reader.nextResult()) {
            documentOrderProducer = this.createEntity(reader)
            this.loadaDetailList(documentOrderProducer)
            documentOrderProducer.setState(EntityState.Unchanged)
        }

        reader.close()

        return documentOrderProducer
    }

    /**
     * Ordinals are looked up by column name, so the mapping does not depend on the column order in
     * SelectQuery. Five columns are checked with isDBNull and become Kotlin null; DocumentId,
     * CustomerId, OrderDate, Status and AlertPointer are read directly, with no null check.
     */
    private fun createEntity(reader: IDataReader): DocumentOrderProducer {
        val ordinalDocumentId = reader.getOrdinal("DocumentId")
        val ordinalNumOrderProd = reader.getOrdinal("NumOrderProd")
        val ordinalCustomerId = reader.getOrdinal("CustomerId")
        val ordinalOrderDate = reader.getOrdinal("OrderDate")
        val ordinalPaymentFormId = reader.getOrdinal("PaymentFormId")
        val ordinalPaymentTerm = reader.getOrdinal("PaymentTerm")
        val ordinalStatus = reader.getOrdinal("Status")
        val ordinalRemarks = reader.getOrdinal("Remarks")
        val ordinalAlertPointer = reader.getOrdinal("AlertPointer")
        val ordinalWarehouseId = reader.getOrdinal("WarehouseId")

        val documentId = reader.getInt32(ordinalDocumentId)
        val numOrderProd = if (reader.isDBNull(ordinalNumOrderProd)) null else reader.getString(ordinalNumOrderProd)
        val customerId = reader.getInt32(ordinalCustomerId)
        val orderDate = reader.getDateTime(ordinalOrderDate)
        val paymentFormId = if (reader.isDBNull(ordinalPaymentFormId)) null else reader.getInt32(ordinalPaymentFormId)
        val paymentTerm = if (reader.isDBNull(ordinalPaymentTerm)) null else reader.getInt32(ordinalPaymentTerm)
        val status = reader.getInt32(ordinalStatus)
        val remarks = if (reader.isDBNull(ordinalRemarks)) null else reader.getString(ordinalRemarks)
        val alertPointer = reader.getInt32(ordinalAlertPointer)
        val warehouseId = if (reader.isDBNull(ordinalWarehouseId)) null else reader.getInt32(ordinalWarehouseId)

        // alertPointer comes before warehouseId here, unlike the SELECT order; the order must
        // match the DocumentOrderProducer constructor.
        return DocumentOrderProducer(documentId, numOrderProd, customerId, orderDate, paymentFormId,
                paymentTerm, status, remarks, alertPointer, warehouseId)
    }

    /**
     * Example: a Changed item is written by updateEntity, set to Unchanged and returned; a Deleted
     * item is removed and null is returned; a New item is returned untouched and nothing is
     * inserted.
     */
    override fun modify(item: EntityElement): EntityElement? {
        var result: EntityElement? = null

        try {
            _connector.beginTransaction("DocumentOrderProducerRepository/modify");
            result = item

            when (item.getState()) {
                EntityState.New -> {}
                EntityState.Changed -> result = updateEntity(item as DocumentOrderProducer)
                EntityState.Deleted -> result = deleteEntity(item as DocumentOrderProducer)
                EntityState.Unchanged -> {}
                else -> {
                    // Thrown inside the try, so the open transaction is rolled back before the
                    // exception propagates.
                    throw LibraryException(
                            Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                                    "Nieobsługiwany stan encji.", ContextType.Error))
                }
            }

            _connector.commitTransaction()
        }catch (ex: Exception ) {
            _connector.rollbackTransaction()
            throw ex
        }

        return result
    }

    /**
     * Deletes by DocumentId alone and leaves the item's state as it was; the null returned becomes
     * modify's result.
     */
    private fun deleteEntity(item: DocumentOrderProducer): EntityElement? {
        val dbExecuteQuery = DbExecuteSingleQuery()

        val params: MutableList<DbParameter?> = java.util.ArrayList<DbParameter?>()
        params.add(createParameter("@DocumentId", DbType.Integer, item.getDocumentId()))

        dbExecuteQuery.setParameterList(params)
        dbExecuteQuery.setQueryTemplate(DeleteQuery)
        _connector.executeNonQuery(dbExecuteQuery)

        return null
    }

    /**
     * If executeNonQuery throws, the item keeps its Changed state, because the reset to Unchanged
     * comes only after the statement succeeds.
     */
    private fun updateEntity(item: DocumentOrderProducer): EntityElement {
        val dbExecuteQuery = DbExecuteSingleQuery()

        dbExecuteQuery.setQueryTemplate(UpdateQuery)
        dbExecuteQuery.setParameterList(this.createParams(item))
        _connector.executeNonQuery(dbExecuteQuery)

        item.setState(EntityState.Unchanged)

        return item
    }

    /**
     * Parameter names must match the placeholders in UpdateQuery; nullable getters are passed as
     * they are, leaving null handling to createParameter.
     */
    private fun createParams(item: DocumentOrderProducer): MutableList<DbParameter?> {
        val params = ArrayList<DbParameter?>()
        params.add(createParameter("@DocumentId", DbType.Integer, item.getDocumentId()))
        params.add(createParameter("@NumOrderProd", DbType.Text, item.getNumOrderProd()))
        params.add(createParameter("@CustomerId", DbType.Integer, item.getCustomerId()))
        params.add(createParameter("@OrderDate", DbType.DateTime, item.getOrderDate()))
        params.add(createParameter("@PaymentFormId", DbType.Integer, item.getPaymentFormId()))
        params.add(createParameter("@PaymentTerm", DbType.Integer, item.getPaymentTerm()))
        params.add(createParameter("@Status", DbType.Integer, item.getStatus()))
        params.add(createParameter("@Remarks", DbType.Text, item.getRemarks()))
        params.add(createParameter("@AlertPointer", DbType.Integer, item.getAlertPointer()))
        params.add(createParameter("@WarehouseId", DbType.Integer, item.getWarehouseId()))

        return params
    }

    /**
     * Replaces the header's detail list with what DocumentOrderProducerDetailRepository returns
     * for an identity named DocumentDetailId that holds this header's DocumentId. find calls it
     * while its own reader is still open.
     */
    private fun loadaDetailList(docHeader: DocumentOrderProducer) {
        val width = DocumentOrderProducerDetailRepository(null)
                .getList(EntityIdentity("DocumentDetailId", docHeader.getDocumentId()))

        docHeader.setDetailList(width)
    }
}
