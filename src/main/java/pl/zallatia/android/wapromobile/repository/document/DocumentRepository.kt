/*
 * Reads and writes document headers in dbo_Document and keeps the rows linked to each document in
 * step: details, taxes, bill, financial document, warehouse, order and trade documents, attribute
 * values, signatures and numeration. Reading goes through find, which builds the header from one
 * row with createEntity and then, depending on the context type and the document's runtime class,
 * loads related entities. Saving goes through modify, which reserves an id from the user pool,
 * normalises the status and dispatches on entity state to insertEntity, updateEntity or
 * deleteEntity. Those write the header with parameters from createParams and then cascade through
 * the modify* helpers, most of which read the parent's state to decide whether a child is
 * persisted, skipped or marked Deleted. The remaining public methods are single-query lookups,
 * counts and sums used for numbering, credit totals and RO checks.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Controls.Signature.SignatureFile
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import ZallaTia.Replication.DBExecutor

import android.graphics.Bitmap
import android.util.Pair
import android.util.SparseArray

import java.math.BigDecimal
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.Random

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVersion
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.Version
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValueBinarySignature
import pl.zallatia.android.wapromobile.entity.document.Bill
import pl.zallatia.android.wapromobile.entity.document.BillType
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentFactory
import pl.zallatia.android.wapromobile.entity.document.DocumentMath
import pl.zallatia.android.wapromobile.entity.document.DocumentOrderBL
import pl.zallatia.android.wapromobile.entity.document.DocumentOrderProducer
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentTradeBL
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.DocumentWarehouseBL
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.priceHistory.PriceHistory
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.entity.route.RouteDetailStatus
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueBinarySignatureRepository
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocNumerationRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentCategory
import pl.zallatia.android.wapromobile.repository.docNumerationDef.DocNumerationDefRepository
import pl.zallatia.android.wapromobile.repository.loyalty.LoyaltyRedemptionRepository
import pl.zallatia.android.wapromobile.repository.priceHistory.PriceHistoryRepository
import pl.zallatia.android.wapromobile.repository.route.RouteDetailRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper

/**
 * Repository for Document entities, exposed to the base class as EntityElement; the helper
 * repositories below are created once per repository instance and reused by every load.
 */
class DocumentRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    /**
     * Connector for the configured database, looked up through the application context when the
     * repository is built. Queries, transaction begins, commits and rollbacks in this class run on
     * it, except the DatabaseQueryHelper.ExecuteScalar calls, so insertEntity, updateEntity and
     * deleteEntity open their transactions on the same connector that modify has already opened
     * one on.
     */
    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().getApplication().applicationContext).getDbManager(Configuration.getDatabaseName()).getDbConnector()
    /**
     * Used only for reading details in find; details are written through each detail's own persist
     * in modifyDocumentDetail.
     */
    private val _detailRepository: DocumentDetailRepository = DocumentDetailRepository(null)
    /**
     * Receives the signature attribute rows built in modifyAttributeValueBinarySignature for both
     * the customer and the user side.
     */
    private val _attributeValueBinarySignatureRepository: AttributeValueBinarySignatureRepository =
        AttributeValueBinarySignatureRepository(null)
    /**
     * Used only for reading taxes in find; taxes are written through each tax's persist in
     * modifyDocumentTax.
     */
    private val _taxRepository: DocumentTaxRepository = DocumentTaxRepository(null)

    companion object {
        private const val CountDocsByNumberQuery = "select count(*) from dbo_Document where Number = @Number"
        private const val CountDocsQuery = "select count(*) from dbo_Document"
        private const val CountDocsByStatusQuery = "select count(*) from dbo_Document where Status = @Status"
        private const val OfferCopyContinueCountQuery =
            "select count(*) from dbo_Document where Type = @Type and NumberValue = @NumberValue "

        // @TypeCollection and @DocumentIdCollection are replaced as plain text by
        // calcWarhehouseDocumentsWorth before execution; only @CustomerId and @PayerId are bound
        // as parameters. The sum covers unpaid documents of the listed types that have no source
        // document and whose payer is either the customer or the customer's payer.
        private const val SelectWarehouseDocumentsWorthQuery =
            "select sum( d.WorthGross ) from dbo_Document d where d.Type in (@TypeCollection) and d.SourceDocId is null and d.PayerId in ( @CustomerId, @PayerId ) and d.DocumentId not in ( @DocumentIdCollection ) and d.Paid = 0 "

        // Each unpaid income bill adds WorthGross minus WorthPayments with NULLs counted as 0,
        // e.g. a bill of 500 with 120 paid adds 380. Bills of the current document are excluded,
        // and the query has no due-date condition, so every unpaid bill of the customer or payer
        // counts.
        private const val SelectOverdueWorthQuery =
            "select sum( coalesce( b.WorthGross, 0 ) - coalesce( b.WorthPayments, 0 ) ) from dbo_Bill b where b.Type = @Type and b.Paid = 0 and ( b.PayerId = @CustomerId or b.PayerId = @PayerId ) and b.DocumentId <> @DocumentId "

        // Has no WHERE clause: find passes it to bindParameters together with the entity identity.
        // The column list must contain every name createEntity asks getOrdinal for; RouteId and
        // VerificationDate are written by the insert and update but are not selected here.
        private const val SelectQuery =
            "SELECT DocumentId, Type, SubType, Status, WarehouseId, CustomerId, PayerId, UserId, Number, IssueDate, SellDate, IssuePlace, CreateDate, CompletionDate, PriceForm, AutoReservation, Priority, PaymentFormId, PaymentTerm, PaymentDate, SourceDocId, SourceDocNumber, SourceDocDate, Discount, DiscountMode, DiscountWorthNet, DiscountWorthGross, WorthNet, WorthGross, WorthPayments, Paid, Remarks, ContactId, RemoteDelFlag, PrintCount, DocStatusExtId, DocStatusExtRemarks, NumberValue, TargetWarehouseId, PrevDocumentId, Version, CurrencyWorthNet, CurrencyWorthGross, CurrencyWorthPayments, CurrencySymbol, CurrencyConverter, KsefId, KsefRequestDate, TechRemarks, ChildDocId, ChildDocNumber, DeliveryAddressId, DeliveryNumber, ShippingCompanyId, AttributeValueBinarySignatureCustomerId, AttributeValueBinarySignatureUserId, CreatorUserId, DeliveryFormId, DocumentDirection, CreateRO, SendToKsef, FullIssueDate FROM  dbo_Document"

        private const val DeleteQuery = "DELETE from dbo_Document where DocumentId = @DocumentId"

        // Every @name here has to be added by createParams, which is shared with UpdateQuery;
        // RouteId is written only by this statement.
        private const val InsertQuery =
            "INSERT INTO  dbo_Document ( DocumentId, Type, SubType, Status, WarehouseId, CustomerId, PayerId, UserId, Number, IssueDate, SellDate, IssuePlace, CreateDate, CompletionDate, PriceForm, AutoReservation, Priority, PaymentFormId, PaymentTerm, PaymentDate, SourceDocId, SourceDocNumber, SourceDocDate, Discount, DiscountMode, DiscountWorthNet, DiscountWorthGross, WorthNet, WorthGross, WorthPayments, Paid, Remarks, ContactId, RemoteDelFlag, PrintCount, DocStatusExtId, DocStatusExtRemarks, NumberValue, TargetWarehouseId, PrevDocumentId, Version, CurrencyWorthNet, CurrencyWorthGross, CurrencyWorthPayments, CurrencySymbol, CurrencyConverter, KsefId, KsefRequestDate, TechRemarks, ChildDocId, ChildDocNumber, DeliveryAddressId, DeliveryNumber, ShippingCompanyId, AttributeValueBinarySignatureCustomerId, AttributeValueBinarySignatureUserId, CreatorUserId, RouteId, DeliveryFormId, DocumentDirection, VerificationDate, CreateRO, SendToKsef, FullIssueDate ) VALUES ( @DocumentId, @Type, @SubType, @Status, @WarehouseId, @CustomerId, @PayerId, @UserId, @Number, @IssueDate, @SellDate, @IssuePlace, @CreateDate, @CompletionDate, @PriceForm, @AutoReservation, @Priority, @PaymentFormId, @PaymentTerm, @PaymentDate, @SourceDocId, @SourceDocNumber, @SourceDocDate, @Discount, @DiscountMode, @DiscountWorthNet, @DiscountWorthGross, @WorthNet, @WorthGross, @WorthPayments, @Paid, @Remarks, @ContactId, @RemoteDelFlag, @PrintCount, @DocStatusExtId, @DocStatusExtRemarks, @NumberValue, @TargetWarehouseId, @PrevDocumentId, @Version, @CurrencyWorthNet, @CurrencyWorthGross, @CurrencyWorthPayments, @CurrencySymbol, @CurrencyConverter, @KsefId, @KsefRequestDate, @TechRemarks, @ChildDocId, @ChildDocNumber, @DeliveryAddressId, @DeliveryNumber, @ShippingCompanyId, @AttributeValueBinarySignatureCustomerId, @AttributeValueBinarySignatureUserId, @CreatorUserId, @RouteId, @DeliveryFormId, @DocumentDirection, @VerificationDate, @CreateRO, @SendToKsef, @FullIssueDate ) "
        // Returns the whole newest row of the given type by highest DocumentId; select * is used
        // because loadLastSelectedWarehouse hands the row to createEntity, which needs all header
        // columns by name.
        private const val SelectLastSelectedWarehouseQuery =
            "select * from dbo_Document where Type = @Type order by DocumentId desc limit 1"
        // Picks the greatest Number among documents of a type sharing one NumberValue; Number is
        // text, so the order is textual.
        private const val SelectAllCopyContinueOfferDocumentQuery =
            "select Number from dbo_Document where Type = @Type and NumberValue = @NumberValue order by Number desc limit 1"
        // Sets every header column except DocumentId; RouteId is absent from the SET list, so the
        // route stored at insert is not changed by later updates.
        private const val UpdateQuery =
            "UPDATE dbo_Document SET Type = @Type, SubType = @SubType, Status = @Status, WarehouseId = @WarehouseId, CustomerId = @CustomerId, PayerId = @PayerId, UserId = @UserId, Number = @Number, IssueDate = @IssueDate, SellDate = @SellDate, IssuePlace = @IssuePlace, CreateDate = @CreateDate, CompletionDate = @CompletionDate, PriceForm = @PriceForm, AutoReservation = @AutoReservation, Priority = @Priority, PaymentFormId = @PaymentFormId, PaymentTerm = @PaymentTerm, PaymentDate = @PaymentDate, SourceDocId = @SourceDocId, SourceDocNumber = @SourceDocNumber, SourceDocDate = @SourceDocDate, Discount = @Discount, DiscountMode = @DiscountMode, DiscountWorthNet = @DiscountWorthNet, DiscountWorthGross = @DiscountWorthGross, WorthNet = @WorthNet, WorthGross = @WorthGross, WorthPayments = @WorthPayments, Paid = @Paid, Remarks = @Remarks, ContactId = @ContactId, RemoteDelFlag = @RemoteDelFlag, PrintCount = @PrintCount, DocStatusExtId = @DocStatusExtId, DocStatusExtRemarks = @DocStatusExtRemarks, NumberValue = @NumberValue, TargetWarehouseId = @TargetWarehouseId, PrevDocumentId = @PrevDocumentId, Version = @Version, CurrencyWorthNet = @CurrencyWorthNet, CurrencyWorthGross = @CurrencyWorthGross, CurrencyWorthPayments = @CurrencyWorthPayments, CurrencySymbol = @CurrencySymbol, CurrencyConverter = @CurrencyConverter, KsefId = @KsefId, KsefRequestDate = @KsefRequestDate, TechRemarks = @TechRemarks, ChildDocId = @ChildDocId, ChildDocNumber = @ChildDocNumber, DeliveryAddressId = @DeliveryAddressId, DeliveryNumber = @DeliveryNumber, ShippingCompanyId = @ShippingCompanyId, AttributeValueBinarySignatureCustomerId = @AttributeValueBinarySignatureCustomerId, AttributeValueBinarySignatureUserId = @AttributeValueBinarySignatureUserId, CreatorUserId = @CreatorUserId, DeliveryFormId = @DeliveryFormId, DocumentDirection = @DocumentDirection, VerificationDate = @VerificationDate, CreateRO = @CreateRO, SendToKsef = @SendToKsef, FullIssueDate = @FullIssueDate WHERE DocumentId = @DocumentId"

        // Links between documents live on detail rows: a detail carries the ids of its order,
        // trade and warehouse documents, so these queries derive a document's related documents
        // from the details that point at it.
        private const val SelectOrderDocumentQuery =
            "select distinct dd.OrderDocumentId from dbo_DocumentDetail dd where dd.OrderDocumentId is not null and dd.TradeDocumentId = @DocumentId "
        private const val SelectFinancialDocumentQuery =
            "select distinct f.FinDocId from dbo_FinancialDocDetail f where f.DocumentId = @DocumentId "
        private const val SelectWarehouseDocumentQuery =
            "select distinct dd.WarehouseDocumentId from dbo_DocumentDetail dd where dd.WarehouseDocumentId is not null and dd.TradeDocumentId = @DocumentId "
        private const val SelectIfExistsWarehouseDocumentQuery =
            "select distinct dd.WarehouseDocumentId from dbo_DocumentDetail dd where dd.WarehouseDocumentId is not null and dd.OrderDocumentId = @DocumentId "
        private const val SelectIfExistsTradeDocumentQuery =
            "select distinct dd.TradeDocumentId from dbo_DocumentDetail dd where dd.TradeDocumentId is not null and dd.OrderDocumentId = @DocumentId "
        // Increments the counter and treats a NULL counter as 0 before the increment: NULL becomes
        // 1, 4 becomes 5.
        private const val UpdatePrintCountQuery =
            "UPDATE dbo_Document SET PrintCount = coalesce(PrintCount+1,1) WHERE DocumentId=@DocumentId"
        private const val SelectCurrencySymbolQuery =
            "select currencySymbol from dbo_Document where DocumentId = @DocumentId"
        private const val SelectExistsDeliveryAddressForDocument =
            "select 1 from dbo_Document where DeliveryAddressId = @DeliveryAddressId"
        private const val SelectDocumentsByDeliveryNumber = "select DocumentId from dbo_Document where DeliveryNumber = @DeliveryNumber"
        private const val GetChildDocIdQuery = "select DocumentId from dbo_Document where Number = @ChildDocNumber and WarehouseId = @WarehouseId"
    }

    /**
     * Returns the ids of all documents whose DeliveryNumber equals code, in reader order; rows
     * whose DocumentId is NULL are skipped, and an empty list comes back when nothing matches.
     */
    fun findDocumentByDeliveryNumber(code: String?): List<Int> {
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectDocumentsByDeliveryNumber)
        val res: MutableList<Int> = ArrayList()
        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@DeliveryNumber", DbType.Text, code))
        query.setParameterList(parameters)
        val reader: IDataReader = _connector.executeReader(query)
        while (reader.nextResult()) {
            val idColumnIndex = reader.getOrdinal("DocumentId")
            val documentId = if (reader.isDBNull(idColumnIndex)) null else reader.getInt32(idColumnIndex)
            if (documentId != null) {
                res.add(documentId)
            }
        }
        reader.close()
        return res
    }

    //region Details

    private fun loadDocumentDetail(entity: Document) {
        // Attaches the details DocumentDetailRepository loads for this document; find calls it for
        // every context except NoContext, before any linked documents are loaded.
        entity.addAllDetails(_detailRepository.loadDocumentDetailCollection(entity))
    }

    //endregion

    //region Taxes

    private fun loadDocumentTax(entity: Document) {
        // Attaches the taxes loaded for this document; find calls it first among the loaders.
        entity.addAllTaxes(_taxRepository.loadDocumentTaxCollection(entity))
    }

    //endregion

    //region TradeDocument

    private fun loadTradeDocument(document: Document, documentContextType: DocumentContextType?) {
        // Finds the trade document through this document's detail rows: in OrderDocument context
        // details are matched on OrderDocumentId, otherwise on WarehouseDocumentId. Several
        // distinct trade ids may come back; each is loaded with Document.find in the same context
        // and the last one read replaces earlier ones, so at most one trade document is attached,
        // and addTradeDocument receives null when none is found.
        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@DocumentId", DbType.Integer, document.documentId))

        val queryBuilder = StringBuilder()
        queryBuilder.append("select distinct dd.TradeDocumentId from dbo_DocumentDetail dd where dd.TradeDocumentId is not null and ")
        if (documentContextType == DocumentContextType.OrderDocument) {
            queryBuilder.append("dd.OrderDocumentId")
        } else {
            queryBuilder.append("dd.WarehouseDocumentId")
        }
        queryBuilder.append(" = @DocumentId ")

        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(queryBuilder.toString())
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        var tradeDocument: Document? = null

        while (reader.nextResult()) {
            val tradeDocumentIdOrdinal = reader.getOrdinal("TradeDocumentId")
            val tradeDocumentId =
                if (reader.isDBNull(tradeDocumentIdOrdinal)) null else reader.getInt32(tradeDocumentIdOrdinal)
            if (tradeDocumentId != null) {
                tradeDocument = Document.find(
                    tradeDocumentId,
                    documentContextType
                )
            }
        }
        reader.close()

        document.addTradeDocument(tradeDocument)
    }

    private fun loadOrderDocumentsCollection(document: Document, documentContextType: DocumentContextType?) {
        // Every distinct OrderDocumentId on details whose TradeDocumentId is this document becomes
        // one loaded order; ids that Document.find cannot resolve are dropped instead of being
        // added as null.
        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@DocumentId", DbType.Integer, document.documentId))

        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectOrderDocumentQuery)
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        val orderDocuments: MutableList<Document> = ArrayList()

        while (reader.nextResult()) {
            val tradeDocumentIdOrdinal = reader.getOrdinal("OrderDocumentId")
            val orderDocumentId =
                if (reader.isDBNull(tradeDocumentIdOrdinal)) null else reader.getInt32(tradeDocumentIdOrdinal)
            if (orderDocumentId != null) {
                val tradeDocument =
                    Document.find(orderDocumentId, documentContextType)
                if (tradeDocument != null) {
                    orderDocuments.add(tradeDocument)
                }
            }
        }
        reader.close()

        document.addAllOrderDocuments(orderDocuments)
    }

    fun ifExistsTradeDocument(orederDocumentId: Int?): Boolean {
        // True when at least one detail of the given order already points to a trade document;
        // only the existence of a first row is tested, and the reader is closed before returning.
        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@DocumentId", DbType.Integer, orederDocumentId))

        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectIfExistsTradeDocumentQuery)
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        val isDocumentExists = reader.nextResult()
        reader.close()

        return isDocumentExists
    }

    fun ifExistsWarehouseDocument(orderDocumentId: Int?): Boolean {
        // Same test as ifExistsTradeDocument but for warehouse documents: true when any detail of
        // the given order carries a WarehouseDocumentId.
        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@DocumentId", DbType.Integer, orderDocumentId))

        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectIfExistsWarehouseDocumentQuery)
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        val isDocumentExists = reader.nextResult()
        reader.close()

        return isDocumentExists
    }

    //endregion

    //region WarehhouseDocument

    private fun loadWarehouseDocumentsCollection(document: Document, documentContextType: DocumentContextType?) {
        // Every distinct warehouse document id found on details whose TradeDocumentId is this
        // document is loaded in the same context and added; unresolved ids are skipped.
        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@DocumentId", DbType.Integer, document.documentId))

        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectWarehouseDocumentQuery)
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        val warehouseDocuments: MutableList<Document> =
            ArrayList()

        while (reader.nextResult()) {
            val warehouseDocumentIdOrdinal = reader.getOrdinal("WarehouseDocumentId")
            val warehouseDocumentId =
                if (reader.isDBNull(warehouseDocumentIdOrdinal)) null else reader.getInt32(
                    warehouseDocumentIdOrdinal
                )
            if (warehouseDocumentId != null) {
                val warehouseDocument =
                    Document.find(warehouseDocumentId, documentContextType)
                if (warehouseDocument != null) {
                    warehouseDocuments.add(warehouseDocument)
                }
            }
        }
        reader.close()

        document.addAllWarehouseDocuments(warehouseDocuments)
    }

    //endregion

    //region Bill

    private fun loadBill(document: Document, documentContext: DocumentContextType?) {
        // A document without an id has no bill to look up. Bill.getBillId maps the document id to
        // a bill id, and the context-aware Bill.find is used when a context is given, otherwise
        // the plain one; no bill id leaves document.bill untouched.
        val documentId = document.documentId ?: return
        val billId = Bill.getBillId(documentId)
        if (billId != null) {
            document.bill =
                if (documentContext != null) Bill.find(billId, documentContext) else Bill.find(
                    billId
                )
        }
    }

    //endregion

    //region FinancialDocument

    private fun loadFinancialDocument(document: Document, documentContext: DocumentContextType?) {
        // Loads the financial document through dbo_FinancialDocDetail rows of this document; if
        // several FinDocIds come back the last one read wins, and when no row is found null is
        // assigned, clearing any financial document set earlier.
        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@DocumentId", DbType.Integer, document.documentId))

        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectFinancialDocumentQuery)
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)

        var financialDocument: FinancialDocument? = null
        while (reader.nextResult()) {
            val documentIdOrdinal = reader.getOrdinal("FinDocId")
            val finDocId =
                if (reader.isDBNull(documentIdOrdinal)) null else reader.getInt32(documentIdOrdinal)
            if (finDocId != null) {
                financialDocument =
                    if (documentContext != null) FinancialDocument.find(
                        finDocId,
                        documentContext
                    ) else FinancialDocument.find(finDocId)
            }
        }
        reader.close()

        document.financialDocument = financialDocument
    }

    //endregion

    private fun createEntity(reader: IDataReader): Document {

        // Builds a Document from the reader's current row, so the caller must already have
        // advanced the reader with nextResult. Ordinals are looked up by column name, which makes
        // column order in the select irrelevant but requires every listed name in the result set.
        val documentIdOrdinal = reader.getOrdinal("DocumentId")
        val typeOrdinal = reader.getOrdinal("Type")
        val subTypeOrdinal = reader.getOrdinal("SubType")
        val statusOrdinal = reader.getOrdinal("Status")
        val warehouseIdOrdinal = reader.getOrdinal("WarehouseId")
        val customerIdOrdinal = reader.getOrdinal("CustomerId")
        val payerIdOrdinal = reader.getOrdinal("PayerId")
        val userIdOrdinal = reader.getOrdinal("UserId")
        val numberOrdinal = reader.getOrdinal("Number")
        val issueDateOrdinal = reader.getOrdinal("IssueDate")
        val sellDateOrdinal = reader.getOrdinal("SellDate")
        val issuePlaceOrdinal = reader.getOrdinal("IssuePlace")
        val createDateOrdinal = reader.getOrdinal("CreateDate")
        val completionDateOrdinal = reader.getOrdinal("CompletionDate")
        val priceFormOrdinal = reader.getOrdinal("PriceForm")
        val autoReservationOrdinal = reader.getOrdinal("AutoReservation")
        val priorityOrdinal = reader.getOrdinal("Priority")
        val paymentFormIdOrdinal = reader.getOrdinal("PaymentFormId")
        val paymentTermOrdinal = reader.getOrdinal("PaymentTerm")
        val paymentDateOrdinal = reader.getOrdinal("PaymentDate")
        val sourceDocIdOrdinal = reader.getOrdinal("SourceDocId")
        val sourceDocNumberOrdinal = reader.getOrdinal("SourceDocNumber")
        val sourceDocDateOrdinal = reader.getOrdinal("SourceDocDate")
        val discountOrdinal = reader.getOrdinal("Discount")
        val discountModeOrdinal = reader.getOrdinal("DiscountMode")
        val discountWorthNetOrdinal = reader.getOrdinal("DiscountWorthNet")
        val discountWorthGrossOrdinal = reader.getOrdinal("DiscountWorthGross")
        val worthNetOrdinal = reader.getOrdinal("WorthNet")
        val worthGrossOrdinal = reader.getOrdinal("WorthGross")
        val worthPaymentsOrdinal = reader.getOrdinal("WorthPayments")
        val paidOrdinal = reader.getOrdinal("Paid")
        val remarksOrdinal = reader.getOrdinal("Remarks")
        val contactIdOrdinal = reader.getOrdinal("ContactId")
        val remoteDelFlagOrdinal = reader.getOrdinal("RemoteDelFlag")
        val printCountOrdinal = reader.getOrdinal("PrintCount")
        val docStatusExtIdOrdinal = reader.getOrdinal("DocStatusExtId")
        val docStatusExtRemarksOrdinal = reader.getOrdinal("DocStatusExtRemarks")
        val numberValueOrdinal = reader.getOrdinal("NumberValue")
        val targetWarehouseIdOrdinal = reader.getOrdinal("TargetWarehouseId")
        val prevDocumentIdOrdinal = reader.getOrdinal("PrevDocumentId")
        val versionOrdinal = reader.getOrdinal("Version")
        val currencySymbolOrdinal = reader.getOrdinal("CurrencySymbol")
        val currencyWorthNetOrdinal = reader.getOrdinal("CurrencyWorthNet")
        val currencyWorthGrossOrdinal = reader.getOrdinal("CurrencyWorthGross")
        val currencyConverterOrdinal = reader.getOrdinal("CurrencyConverter")
        val techRemarksOrdinal = reader.getOrdinal("TechRemarks")
        val childDocIdOrdinal = reader.getOrdinal("ChildDocId")
        val childDocNumberOrdinal = reader.getOrdinal("ChildDocNumber")
        val deliveryAddressIdOrdinal = reader.getOrdinal("DeliveryAddressId")
        val deliveryNumberOrdinal = reader.getOrdinal("DeliveryNumber")
        val shippingCompanyIdOrdinal = reader.getOrdinal("ShippingCompanyId")
        val attributeSignatureCustomerIdOrdinal =
            reader.getOrdinal("AttributeValueBinarySignatureCustomerId")
        val attributeSignatureUserIdOrdinal = reader.getOrdinal("AttributeValueBinarySignatureUserId")
        val creatorUserIdOrdinal = reader.getOrdinal("CreatorUserId")
        val deliveryFormIdOrdinal = reader.getOrdinal("DeliveryFormId")
        val documentDirectionOrdinal = reader.getOrdinal("DocumentDirection")
        val createROOrdinal = reader.getOrdinal("CreateRO")
        val sendToKsefOrdinal = reader.getOrdinal("SendToKsef")
        val fullIssueDateOrdinal = reader.getOrdinal("FullIssueDate")

        // The columns read here without an isDBNull check are DocumentId, Type, Status,
        // CustomerId, PayerId, UserId, Number, IssueDate, CreateDate, PriceForm, DiscountMode,
        // Paid, RemoteDelFlag, PrintCount, CreatorUserId and the amounts read with getReal; every
        // other column maps a database NULL to a Kotlin null.
        val documentId = reader.getInt32(documentIdOrdinal)
        val type = reader.getInt32(typeOrdinal)
        val subType = if (reader.isDBNull(subTypeOrdinal)) null else reader.getInt32(subTypeOrdinal)
        val status = reader.getInt32(statusOrdinal)
        val warehouseId = if (reader.isDBNull(warehouseIdOrdinal)) null else reader.getInt32(warehouseIdOrdinal)
        val customerId = reader.getInt32(customerIdOrdinal)
        val payerId = reader.getInt32(payerIdOrdinal)
        val userId = reader.getInt32(userIdOrdinal)
        val number = reader.getString(numberOrdinal)
        val issueDate = reader.getDateTime(issueDateOrdinal)
        val sellDate = if (reader.isDBNull(sellDateOrdinal)) null else reader.getDateTime(sellDateOrdinal)
        val issuePlace = if (reader.isDBNull(issuePlaceOrdinal)) null else reader.getString(issuePlaceOrdinal)
        val createDate = reader.getDateTime(createDateOrdinal)
        val completionDate =
            if (reader.isDBNull(completionDateOrdinal)) null else reader.getDateTime(completionDateOrdinal)
        val priceForm = reader.getInt32(priceFormOrdinal)
        val autoReservation =
            if (reader.isDBNull(autoReservationOrdinal)) null else reader.getInt32(autoReservationOrdinal)
        val priority = if (reader.isDBNull(priorityOrdinal)) null else reader.getInt32(priorityOrdinal)
        val paymentFormId = if (reader.isDBNull(paymentFormIdOrdinal)) null else reader.getInt32(paymentFormIdOrdinal)
        val paymentTerm = if (reader.isDBNull(paymentTermOrdinal)) null else reader.getInt32(paymentTermOrdinal)
        val paymentDate = if (reader.isDBNull(paymentDateOrdinal)) null else reader.getDateTime(paymentDateOrdinal)
        val sourceDocId = if (reader.isDBNull(sourceDocIdOrdinal)) null else reader.getInt32(sourceDocIdOrdinal)
        val sourceDocNumber =
            if (reader.isDBNull(sourceDocNumberOrdinal)) null else reader.getString(sourceDocNumberOrdinal)
        val sourceDocDate =
            if (reader.isDBNull(sourceDocDateOrdinal)) null else reader.getDateTime(sourceDocDateOrdinal)
        val discount = reader.getReal(discountOrdinal)
        val discountMode = reader.getInt32(discountModeOrdinal)
        val discountWorthNet = reader.getReal(discountWorthNetOrdinal)
        val discountWorthGross = reader.getReal(discountWorthGrossOrdinal)
        val worthNet = reader.getReal(worthNetOrdinal)
        val worthGross = reader.getReal(worthGrossOrdinal)
        val worthPayments = reader.getReal(worthPaymentsOrdinal)
        val paid = reader.getInt32(paidOrdinal)
        val remarks = if (reader.isDBNull(remarksOrdinal)) null else reader.getString(remarksOrdinal)
        val contactId = if (reader.isDBNull(contactIdOrdinal)) null else reader.getInt32(contactIdOrdinal)
        val remoteDelFlag = reader.getInt32(remoteDelFlagOrdinal)
        val printCount = reader.getInt32(printCountOrdinal)
        val docStatusExtId =
            if (reader.isDBNull(docStatusExtIdOrdinal)) null else reader.getInt32(docStatusExtIdOrdinal)
        val docStatusExtRemarks =
            if (reader.isDBNull(docStatusExtRemarksOrdinal)) null else reader.getString(docStatusExtRemarksOrdinal)
        val numberValue =
            if (reader.isDBNull(numberValueOrdinal)) null else reader.getInt32(numberValueOrdinal)
        val targetWarehouseId =
            if (reader.isDBNull(targetWarehouseIdOrdinal)) null else reader.getInt32(targetWarehouseIdOrdinal)
        val prevDocumentId =
            if (reader.isDBNull(prevDocumentIdOrdinal)) null else reader.getInt32(prevDocumentIdOrdinal)
        val version =
            if (reader.isDBNull(versionOrdinal)) null else reader.getInt32(versionOrdinal)
        // A NULL CurrencySymbol is read as PLN instead of null, unlike getDocCurrencySymbol, which
        // returns the stored value as is.
        val currencySymbol =
            if (reader.isDBNull(currencySymbolOrdinal)) "PLN" else reader.getString(currencySymbolOrdinal)
        val currencyWorthNet = reader.getReal(currencyWorthNetOrdinal)
        val currencyWorthGross = reader.getReal(currencyWorthGrossOrdinal)
        val currencyConverter = reader.getReal(currencyConverterOrdinal)
        val techRemarks = if (reader.isDBNull(techRemarksOrdinal)) null else reader.getString(techRemarksOrdinal)
        val childDocId = if (reader.isDBNull(childDocIdOrdinal)) null else reader.getInt32(childDocIdOrdinal)
        val childDocNumber =
            if (reader.isDBNull(childDocNumberOrdinal)) null else reader.getString(childDocNumberOrdinal)
        val deliveryAddressId =
            if (reader.isDBNull(deliveryAddressIdOrdinal)) null else reader.getInt32(deliveryAddressIdOrdinal)
        val deliveryNumber =
            if (reader.isDBNull(deliveryNumberOrdinal)) null else reader.getString(deliveryNumberOrdinal)
        val shippingCompanyId =
            if (reader.isDBNull(shippingCompanyIdOrdinal)) null else reader.getInt32(shippingCompanyIdOrdinal)
        val attributeSignatureCustomerId =
            if (reader.isDBNull(attributeSignatureCustomerIdOrdinal)) null else reader.getInt32(
                attributeSignatureCustomerIdOrdinal
            )
        val attributeSignatureUserId =
            if (reader.isDBNull(attributeSignatureUserIdOrdinal)) null else reader.getInt32(
                attributeSignatureUserIdOrdinal
            )
        val creatorUserId = reader.getInt32(creatorUserIdOrdinal)
        val deliveryFormId = if (reader.isDBNull(deliveryFormIdOrdinal)) null else reader.getInt32(deliveryFormIdOrdinal)
        val documentDirection = if (reader.isDBNull(documentDirectionOrdinal)) null else reader.getString(documentDirectionOrdinal)
        val createRO = if (reader.isDBNull(createROOrdinal)) null else reader.getBoolean(createROOrdinal)
        val sendToKsef = if (reader.isDBNull(sendToKsefOrdinal)) null else reader.getBoolean(sendToKsefOrdinal)
        val fullIssueDate = if (reader.isDBNull(fullIssueDateOrdinal)) null else reader.getDateTime(fullIssueDateOrdinal)

        // The factory decides the runtime class of the document, which find later tests against
        // DocumentWarehouseBL, DocumentTradeBL and DocumentOrderBL to choose what to load; a null
        // from the factory is turned into a RuntimeException.
        val document = DocumentFactory().CreateDocument(documentId, type, subType, status, warehouseId, customerId,
            payerId, userId, number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm,
            autoReservation, priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber,
            sourceDocDate, discount, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross,
            worthPayments, paid, remarks, techRemarks, contactId, remoteDelFlag, printCount, docStatusExtId,
            docStatusExtRemarks, numberValue, targetWarehouseId, prevDocumentId, version, currencySymbol,
            currencyWorthNet, currencyWorthGross, currencyConverter, childDocId, childDocNumber, deliveryAddressId,
            deliveryNumber, shippingCompanyId, attributeSignatureCustomerId, attributeSignatureUserId, creatorUserId,
            deliveryFormId, documentDirection, createRO)
            ?: throw RuntimeException("DocumentFactory.CreateDocument returned null")
        // sendToKsef and fullIssueDate are set after construction; an exception from either setter
        // is swallowed, so the row still yields a document and that property keeps whatever the
        // factory gave it.
        try {
            document.sendToKsef = sendToKsef
        } catch (_: Exception) { }
        try {
            document.fullIssueDate = fullIssueDate
        } catch (_: Exception) { }
        // Marked Unchanged so a document just read is not treated as new or changed if it is
        // passed back to modify untouched.
        document.state = EntityState.Unchanged
        return document
    }

    private fun createParams(item: Document): MutableList<DbParameter> {

        // Builds the named parameters shared by InsertQuery and UpdateQuery, so every @name in
        // either statement must be added here. Money amounts go through DocumentMath.roundToText
        // and are bound as text; Discount, Paid and CurrencyConverter are bound as Text without
        // that rounding, and CreateRO as Boolean.
        val parameters : MutableList<DbParameter> = ArrayList()

        parameters.add(createParameter("@DocumentId", DbType.Integer, item.documentId))
        parameters.add(createParameter("@Type", DbType.Integer, item.type))
        parameters.add(createParameter("@SubType", DbType.Integer, item.subType))
        parameters.add(createParameter("@Status", DbType.Integer, item.status))
        parameters.add(createParameter("@WarehouseId", DbType.Integer, item.warehouseId))
        parameters.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
        parameters.add(createParameter("@PayerId", DbType.Integer, item.payerId))
        parameters.add(createParameter("@UserId", DbType.Integer, item.userId))
        parameters.add(createParameter("@Number", DbType.Text, item.number))
        parameters.add(createParameter("@IssueDate", DbType.DateTime, item.issueDate))
        parameters.add(createParameter("@SellDate", DbType.DateTime, item.sellDate))
        parameters.add(createParameter("@IssuePlace", DbType.Text, item.issuePlace))
        parameters.add(createParameter("@CreateDate", DbType.DateTime, item.createDate))
        parameters.add(createParameter("@CompletionDate", DbType.DateTime, item.completionDate))
        parameters.add(createParameter("@PriceForm", DbType.Integer, item.priceForm))
        parameters.add(createParameter("@AutoReservation", DbType.Integer, item.autoReservation))
        parameters.add(createParameter("@Priority", DbType.Integer, item.priority))
        parameters.add(createParameter("@PaymentFormId", DbType.Integer, item.paymentFormId))
        parameters.add(createParameter("@PaymentTerm", DbType.Integer, item.paymentTerm))
        parameters.add(createParameter("@PaymentDate", DbType.DateTime, item.paymentDate))
        parameters.add(createParameter("@SourceDocId", DbType.Integer, item.sourceDocId))
        parameters.add(createParameter("@SourceDocNumber", DbType.Text, item.sourceDocNumber))
        parameters.add(createParameter("@SourceDocDate", DbType.DateTime, item.sourceDocDate))
        parameters.add(createParameter("@Discount", DbType.Text, item.discount))
        parameters.add(createParameter("@DiscountMode", DbType.Integer, item.discountMode))
        parameters.add(createParameter("@DiscountWorthNet", DbType.Text, DocumentMath.roundToText(item.discountWorthNet)))
        parameters.add(createParameter("@DiscountWorthGross", DbType.Text, DocumentMath.roundToText(item.discountWorthGross)))
        parameters.add(createParameter("@WorthNet", DbType.Text, DocumentMath.roundToText(item.worthNet)))
        parameters.add(createParameter("@WorthGross", DbType.Text, DocumentMath.roundToText(item.worthGross)))
        parameters.add(createParameter("@WorthPayments", DbType.Text, DocumentMath.roundToText(item.worthPayments)))
        parameters.add(createParameter("@Paid", DbType.Text, item.paid))
        parameters.add(createParameter("@Remarks", DbType.Text, item.remarks))
        parameters.add(createParameter("@ContactId", DbType.Integer, item.contactId))
        parameters.add(createParameter("@RemoteDelFlag", DbType.Integer, item.remoteDelFlag))
        parameters.add(createParameter("@PrintCount", DbType.Integer, item.printCount))
        parameters.add(createParameter("@DocStatusExtId", DbType.Integer, item.docStatusExtId))
        parameters.add(createParameter("@DocStatusExtRemarks", DbType.Text, item.docStatusExtRemarks))
        parameters.add(createParameter("@NumberValue", DbType.Integer, item.numberValue))
        parameters.add(createParameter("@TargetWarehouseId", DbType.Integer, item.targetWarehouseId))
        parameters.add(createParameter("@PrevDocumentId", DbType.Integer, item.prevDocumentId))
        parameters.add(createParameter("@Version", DbType.Integer, item.version))
        parameters.add(createParameter("@CurrencyWorthNet", DbType.Text, DocumentMath.roundToText(item.currencyWorthNet)))
        parameters.add(createParameter("@CurrencyWorthGross", DbType.Text, DocumentMath.roundToText(item.currencyWorthGross)))
        parameters.add(createParameter("@CurrencyWorthPayments", DbType.Text, DocumentMath.roundToText(item.currencyWorthPayments)))
        parameters.add(createParameter("@CurrencySymbol", DbType.Text, item.currencySymbol))
        parameters.add(createParameter("@CurrencyConverter", DbType.Text, item.currencyConverter))
        parameters.add(createParameter("@KsefId", DbType.Text, item.ksefId))
        parameters.add(createParameter("@KsefRequestDate", DbType.DateTime, item.ksefRequestDate))
        parameters.add(createParameter("@TechRemarks", DbType.Text, item.techRemarks))
        parameters.add(createParameter("@DeliveryAddressId", DbType.Integer, item.deliveryAddressId))
        parameters.add(createParameter("@ChildDocId", DbType.Integer, item.childDocId))
        parameters.add(createParameter("@ChildDocNumber", DbType.Text, item.childDocNumber))
        parameters.add(createParameter("@DeliveryNumber", DbType.Text, item.deliveryNumber))
        parameters.add(createParameter("@ShippingCompanyId", DbType.Integer, item.shippingCompanyId))
        parameters.add(
            createParameter(
                "@AttributeValueBinarySignatureCustomerId",
                DbType.Integer,
                item.attributeValueBinarySignatureCustomerId
            )
        )
        parameters.add(
            createParameter(
                "@AttributeValueBinarySignatureUserId",
                DbType.Integer, item.attributeValueBinarySignatureUserId
            )
        )
        parameters.add(createParameter("@CreatorUserId", DbType.Integer, item.creatorUserId))
        parameters.add(createParameter("@DeliveryFormId", DbType.Integer, item.deliveryFormId))
        parameters.add(createParameter("@DocumentDirection", DbType.Text, item.documentDirection))
        parameters.add(createParameter("@VerificationDate", DbType.DateTime, item.verificationDate))
        parameters.add(createParameter("@FullIssueDate", DbType.DateTime, item.fullIssueDate))
        parameters.add(createParameter("@CreateRO", DbType.Boolean, item.createRO))

            // Oblicz SendToKsef w zależności od ParameterType.SendToKsef i item.sendToKsef
            val sendToKsefMode = ParameterManager.getInteger(ParameterType.SendToKsef, 3)
            var sendToKsefValue = false
            when (sendToKsefMode) {
                1 -> sendToKsefValue = true // Zawsze
                2 -> sendToKsefValue = item.sendToKsef == true
                3 -> sendToKsefValue = false // Nigdy
            }

            parameters.add(createParameter("@SendToKsef", DbType.Integer, if (sendToKsefValue) 1 else 0))

            // A document without a route takes the customer's active route from
            // RouteDetailRepository; if that lookup throws, the exception goes to ExceptionHandler
            // and @RouteId is bound as null instead of failing the save. The resolved id is only
            // bound, not written back to item.routeId.
            var routeId : Int? = item.routeId

            if (routeId == null) {
                try {
                    routeId = RouteDetailRepository(null).getActiveRouteId(item.customerId)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)

                }
            }

            parameters.add(createParameter("@RouteId", DbType.Integer, routeId))

        return parameters
    }

    /**
     * Inserts the header and cascades to all linked rows inside a transaction on the shared
     * connector. On any exception the transaction is rolled back, the exception is passed to
     * ExceptionHandler and the item is returned with its state left as it was, so after a failure
     * its state is not Unchanged.
     */
    @Throws(Exception::class)
    protected fun insertEntity(item: Document): Document {

        try {
            // For REM documents whose payment date has hours, minutes and seconds all 0, a random
            // offset of 0 to 1,999,999 ms is added, at most about 33 min 20 s; other types, and
            // dates with any time of day set, are left as they are.
            val paymentDate = item.paymentDate
            if (paymentDate != null && paymentDate.hours == 0
                && paymentDate.minutes == 0
                && paymentDate.seconds == 0
            ) {
                val remType = DocumentType.REM.value
                val nItemType = item.type
                if (nItemType != null && remType == nItemType) {
                    val random = Random()
                    val milisToAdd = random.nextInt(2000000)
                    item.paymentDate = Date(paymentDate.time + milisToAdd)
                }
            }

            _connector.beginTransaction("DocumentRepository/insertEntity")

            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(InsertQuery)

            val repo = UserPoolRepository(null)

            // Normal signature
            if ((item.signatureCustomerFile != null && item.signatureAssignmentCustomerId != null)
                || item.lackReasonCustomer != null
            ) {
                // Each signature slot that will be written, meaning a file with an assignment or a
                // lack reason, takes the next id from the AttributeBinaryValueSignature pool, and
                // the pool is advanced by one. With the pool at 40, the customer signature gets
                // 40, the user signature 41, and the pool ends at 42. A null from getNextId throws
                // on !! and ends in the rollback below.
                val customerSignatureId: Int? =
                    repo.getNextId(UserPoolType.AttributeBinaryValueSignature)
                repo.setNextId(
                    UserPoolType.AttributeBinaryValueSignature,
                    customerSignatureId!! + 1
                )
                item.attributeValueBinarySignatureCustomerId = customerSignatureId
            }

            if ((item.signatureUserFile != null && item.signatureAssignmentUserId != null)
                || item.lackReasonUser != null
            ) {
                val userSignatureId: Int? =
                    repo.getNextId(UserPoolType.AttributeBinaryValueSignature)
                repo.setNextId(
                    UserPoolType.AttributeBinaryValueSignature, userSignatureId!! + 1
                )
                item.attributeValueBinarySignatureUserId = userSignatureId
            }
            // For a new document, sourceDocId is set from the warehouse documents in list order,
            // so the id of the last one remains; e.g. warehouse documents 10 then 11 leave
            // sourceDocId 11. A document in any other state keeps its sourceDocId.
            run {
                val documents = item.warehouseDocuments
                if (documents.size > 0) {
                    for (document in documents) {
                        if (item.state === EntityState.New) {
                            item.sourceDocId = document.documentId
                        }
                    }
                }
            }
            // The creator is set to the document's current user on insert; updateEntity writes
            // whatever creatorUserId the item holds and does not reassign it.
            item.creatorUserId = item.userId
            query.setParameterList(createParams(item))
            // The header row is written before any child, so each child helper below can use
            // item.documentId, which modify has already filled in.
            _connector.executeNonQuery(query)

            modifyDocumentDetail(item)

            // Taxes are written inline as in updateEntity. An exception there reaches the
            // rollback below.
            modifyDocumentTax(item)

            modifyWarehouseDocuments(item)
            modifyOrderDocuments(item)
            modifyTradeDocument(item)
            modifyBill(item)
            modifyFinancialDocument(item)
            modifyDocOrderProducer(item)
            modifyAttributeValue(item)
            modifyAIRemarks(item.documentId)

            // Signature rows come after the attribute values and use the ids reserved above; a
            // lack reason alone is enough to write a row without a file.
            if (item.signatureCustomerFile != null || item.lackReasonCustomer != null) {
                modifyAttributeValueBinarySignature(
                    item.signatureCustomerFile,
                    item,
                    item.signatureAssignmentCustomerId,
                    true
                )
            }
            if (item.signatureUserFile != null || item.lackReasonUser != null) {
                modifyAttributeValueBinarySignature(
                    item.signatureUserFile,
                    item,
                    item.signatureAssignmentUserId,
                    false
                )
            }

            // Numeration is committed as the last step before the transaction commit, so it runs
            // only when every write above has succeeded.
            pushDocumentNumeration(item)

            _connector.commitTransaction()
            item.state = EntityState.Unchanged

            return item

        } catch (e: java.lang.Exception) {
            _connector.rollbackTransaction()
            ExceptionHandler.handleException(e)
        }

        return item
    }

    /**
     * Does nothing for a document without an id; otherwise registers the id with
     * AIRemarksRepository and then calls deleteRubbishEntity on that same repository instance.
     */
    private fun modifyAIRemarks(id: Int?) {
        val airemarksRepository = AIRemarksRepository(null)
        if (id != null) {
            airemarksRepository.addSourceId(id)
            airemarksRepository.deleteRubbishEntity()
        }
    }

    /**
     * Resolves a document number to its id within one warehouse; if several rows match, the first
     * one the reader returns is used, and null comes back when none does.
     */
    private fun getChildDocId(childDocNumber: String?, warehouseId: Int?): Int? {
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(GetChildDocIdQuery)
        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@ChildDocNumber", DbType.Text, childDocNumber))
        parameters.add(createParameter("@WarehouseId", DbType.Integer, warehouseId))
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        var id: Int? = null
        if (reader.nextResult()) {
            id = reader.getInt32(0)
        }
        reader.close()
        return id
    }

    /**
     * Same transaction and error handling as insertEntity. Unlike insert, it reserves signature
     * ids only for slots that have none yet, re-resolves childDocId, and does not shift the
     * payment date, write the order producer link, touch AI remarks or commit numeration.
     */
    @Throws(Exception::class)
    protected fun updateEntity(item: Document): Document {
        try {
            _connector.beginTransaction("DocumentRepository/updateEntity")

            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(UpdateQuery)

            // Normal signature
            val repo = UserPoolRepository(null)
            if (item.attributeValueBinarySignatureCustomerId == null && ((item.signatureCustomerFile != null && item.signatureAssignmentCustomerId != null)
                        || item.lackReasonCustomer != null)
            ) {
                val customerSignatureId: Int? =
                    repo.getNextId(UserPoolType.AttributeBinaryValueSignature)
                repo.setNextId(
                    UserPoolType.AttributeBinaryValueSignature,
                    customerSignatureId!! + 1
                )
                item.attributeValueBinarySignatureCustomerId = customerSignatureId
            }

            if (item.attributeValueBinarySignatureUserId == null && ((item.signatureUserFile != null && item.signatureAssignmentUserId != null)
                        || item.lackReasonUser != null)
            ) {
                val userSignatureId: Int? =
                    repo.getNextId(UserPoolType.AttributeBinaryValueSignature)
                repo.setNextId(
                    UserPoolType.AttributeBinaryValueSignature, userSignatureId!! + 1
                )
                item.attributeValueBinarySignatureUserId = userSignatureId
            }
            // childDocId follows childDocNumber on every update; if the number no longer matches a
            // document in this warehouse, childDocId becomes null. A null childDocNumber leaves
            // childDocId as it is.
            if (item.childDocNumber != null) {
                item.childDocId = getChildDocId(item.childDocNumber, item.warehouseId)
            }
            query.setParameterList(createParams(item))

            _connector.executeNonQuery(query)

            modifyDocumentDetail(item)
            modifyDocumentTax(item)
            modifyWarehouseDocuments(item)
            modifyOrderDocuments(item)
            modifyTradeDocument(item)
            modifyBill(item)
            modifyFinancialDocument(item)
            modifyAttributeValue(item)

            if (item.signatureCustomerFile != null || item.lackReasonCustomer != null) {
                modifyAttributeValueBinarySignature(
                    item.signatureCustomerFile,
                    item,
                    item.signatureAssignmentCustomerId,
                    true
                )
            }
            if (item.signatureUserFile != null || item.lackReasonUser != null) {
                modifyAttributeValueBinarySignature(
                    item.signatureUserFile,
                    item,
                    item.signatureAssignmentUserId,
                    false
                )
            }
            _connector.commitTransaction()

            item.state = EntityState.Unchanged

            return item
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            ExceptionHandler.handleException(e)
        }
        return item
    }

    /**
     * Cascades the deletion to the children first, marking stored ones Deleted and dropping new
     * ones, then deletes the header row. Unlike insert and update it rethrows after rollback, and
     * it returns null, which modify passes on to its caller.
     */
    @Throws(Exception::class)
    protected fun deleteEntity(item: Document): Document? {
        try {
            _connector.beginTransaction("DocumentRepository/deleteEntity")

            modifyDocumentDetail(item)

            modifyDocumentTax(item)
            modifyWarehouseDocuments(item)
            modifyOrderDocuments(item)
            modifyTradeDocument(item)
            modifyBill(item)
            modifyFinancialDocument(item)

            // Only for orders: removes the link rows where this document is the producer or the order side.
            deleteDocOrderProducer_Order(item)

            modifyAttributeValue(item)

            // Loyalty redemptions recorded for this document id are removed before the header row
            // is deleted.
            LoyaltyRedemptionRepository().deleteByDocumentId(item.documentId)

            val query = DbExecuteSingleQuery()

            val parameters: MutableList<DbParameter> = ArrayList()

            parameters.add(createParameter("@DocumentId", DbType.Integer, item.documentId))

            query.setParameterList(parameters)
            query.setQueryTemplate(DeleteQuery)

            // The number reserved for this document is released through DocNumerationRepository
            // before the header delete runs.
            rollbackDocumentNumeration(item)

            _connector.executeNonQuery(query)

            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return null
    }

    //region Bill

    private fun modifyBill(document: Document) {
        // When the parent is being deleted, a bill that was never stored is set Unchanged and
        // skipped, while a stored one is marked Deleted before persist. Otherwise the bill is
        // linked to the parent id if it has none and persisted in its own state.
        val bill = document.bill ?: return

        if (document.state === EntityState.Deleted) {
            if (bill.state === EntityState.New) {
                bill.state = EntityState.Unchanged
                return
            } else {
                bill.state = EntityState.Deleted
            }
        }

        if (bill.documentId == null) {
            bill.documentId = document.documentId
        }
        bill.persist()
    }

    //endregion

    //region FinancialDocument

    private fun modifyFinancialDocument(document: Document) {
        // Same delete rule as modifyBill. For a new financial document every detail's documentId
        // is set to the parent id, overwriting any value it had, before the financial document is
        // persisted.
        val financialDocument = document.financialDocument ?: return

        if (document.state === EntityState.Deleted) {
            if (financialDocument.state === EntityState.New) {
                financialDocument.state = EntityState.Unchanged
                return
            } else {
                financialDocument.state = EntityState.Deleted
            }
        }

        if (financialDocument.state === EntityState.New) {
            for (detail in financialDocument.documentDetailsList) {
                detail.documentId = document.documentId
            }
        }
        financialDocument.persist()
    }

    //endregion

    //region Numeration

    private fun pushDocumentNumeration(item: Document) {

        // Skipped for documents flagged isOfferContinue. Otherwise the number value is committed
        // for the document's type, warehouse and create date; a null type is passed as 0 and a
        // null number value as 0.
        if (!item.isOfferContinue) {
            val repository = DocNumerationRepository(null)

            val nItemNumberValue = item.numberValue
            val type = DocumentType.getType(item.type ?: 0)

            repository.commit(
                type, item.type ?: 0,
                item.warehouseId,
                item.createDate,
                nItemNumberValue ?: 0
            )
        }
    }

    private fun rollbackDocumentNumeration(item: Document) {

        // Passes the number value as both of the last two arguments, or null for both when the
        // document has no number value; a null type becomes 0.
        val repository = DocNumerationRepository(null)

        if (item.numberValue != null) {
            repository.rollback(
                item.type ?: 0, item.warehouseId, item.createDate,
                item.numberValue, item.numberValue
            )
        } else {
            repository.rollback(item.type ?: 0, item.warehouseId, item.createDate, null, null)
        }
    }

    //endregion

    //region Properties

    fun findBySourceDocNumber(number: String?): EntityElement? {
        // Looks up by the SourceDocNumber column through the no-context find, so only the header
        // is loaded, and only the first matching row is used.
        return find(EntityIdentity("SourceDocNumber", number))
    }

    fun findBySourceDocId(id: Int?): EntityElement? {
        // The identity targets the DocumentId column, so this returns the document whose own id
        // equals id, loaded without related entities.
        return find(EntityIdentity("DocumentId", id))
    }

    //endregion

    override fun find(entityIdentity: EntityIdentity?): EntityElement? {
        // NoContext makes find return the header only, with no details, taxes or linked documents.
        return find(entityIdentity, DocumentContextType.NoContext)
    }

    /**
     * Reads at most one document: the first row matching the identity is built with createEntity
     * and further rows are ignored; a null identity or no row gives null. Any context other than
     * NoContext, including null, also loads taxes and details and then linked documents chosen by
     * runtime class and context.
     */
    fun find(entityIdentity: EntityIdentity?, documentContext: DocumentContextType?): EntityElement? {

        if (entityIdentity == null) {
            return null
        }

        val parameters: MutableList<DbParameter> = ArrayList()

        val queryText = bindParameters(SelectQuery, entityIdentity, parameters)
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(queryText)
        query.setParameterList(parameters)
        val reader = _connector.executeReader(query)
        var document : Document? = null

        if (reader.nextResult()) {
            document = createEntity(reader)
        }
        reader.close()

        document?.let {

            // E.g. a DocumentTradeBL opened in TradeDocument context loads its orders, warehouse
            // documents and bill; opened in FinancialDocument context it loads neither warehouse
            // documents nor bill. A DocumentWarehouseBL loads its trade document unless the
            // context is TradeDocument, and a DocumentOrderBL loads its financial document only in
            // OrderDocument context.
            if (documentContext != DocumentContextType.NoContext) {

                val isWarehouseDoc = it is DocumentWarehouseBL

                val loadTradeDocument =
                    isWarehouseDoc && documentContext != DocumentContextType.TradeDocument

                val isTradeDoc = it is DocumentTradeBL

                val loadOrderDocument =
                    isTradeDoc && documentContext == DocumentContextType.TradeDocument

                val loadWarehouseDocumentsCollection =
                    isTradeDoc && documentContext != DocumentContextType.WarehouseDocument && documentContext != DocumentContextType.FinancialDocument

                val loadBill =
                    isTradeDoc && documentContext != DocumentContextType.BillDocument && documentContext != DocumentContextType.FinancialDocument

                val loadFinancialDocument =
                    it is DocumentOrderBL && documentContext == DocumentContextType.OrderDocument

                loadDocumentTax(it)

                loadDocumentDetail(it)

                if (loadTradeDocument) {
                    loadTradeDocument(it, documentContext)
                }

                if (loadWarehouseDocumentsCollection) {
                    loadWarehouseDocumentsCollection(it, documentContext)
                }

                if (loadOrderDocument) {
                    loadOrderDocumentsCollection(it, documentContext)
                }

                if (loadBill) {
                    loadBill(it, documentContext)
                }

                if (loadFinancialDocument) {
                    loadFinancialDocument(it, documentContext)
                }
            }
            // Set after the loaders ran, so the document is returned as Unchanged whatever they
            // did to its state.
            it.state = EntityState.Unchanged
        }

        return document
    }

    /**
     * Entry point for saving; an element that is not a Document is returned as passed. A document
     * without an id takes the next Document id from the user pool, which is advanced by one,
     * before modifyVisit and the state dispatch, so every child write sees the final id. Any
     * exception is rolled back and handed to ExceptionHandler, and the element passed in is
     * returned.
     */
    @Throws(Exception::class)
    override fun modify(item: EntityElement?): EntityElement? {
        var element: EntityElement? = item
        try {
            _connector.beginTransaction("DocumentRepository/modify")


            var document = element
            val doc = document as? Document ?: return element

            if (doc.documentId == null) {
                val repo = UserPoolRepository(null)
                val nextId: Int? = repo.getNextId(UserPoolType.Document)
                repo.setNextId(UserPoolType.Document, nextId!! + 1)
                doc.documentId = nextId
            }

            modifyVisit(doc)

            // New documents in status KDocumentNotExists and changed documents in status
            // KIncorrect are saved as KNew; other statuses are kept. Unchanged documents write
            // nothing but the transaction still commits, Deleted returns null from deleteEntity,
            // and any other state raises a LibraryException that the catch below rolls back and
            // handles.
            when (doc.state) {
                EntityState.New -> {
                    val status = doc.status
                    if (status != null && status == DocumentStatus.KDocumentNotExists.value) {
                        doc.status = DocumentStatus.KNew.value
                    }
                    document = insertEntity(doc)
                }
                EntityState.Changed -> {
                    val status = doc.status
                    if (status != null && status == DocumentStatus.KIncorrect.value) {
                        doc.status = DocumentStatus.KNew.value
                    }
                    document = updateEntity(doc)
                }
                EntityState.Unchanged -> {}
                EntityState.Deleted -> document = deleteEntity(doc)
                else -> {
                    throw LibraryException(
                        Dictionary.getInstance().translate(
                            "dc955ec5-c701-496c-83c2-6c669dd84658",
                            "Nieobs\u0142ugiwany stan encji.",
                            ContextType.Error
                        )
                    )
                }
            }

            _connector.commitTransaction()

            element = document

            return element
        } catch (ex: Exception) {
            _connector.rollbackTransaction()

            ExceptionHandler.handleException(ex)
        }
        return element
    }

    //region DocOrderProducer>Order

    private fun modifyDocOrderProducer(document: Document) {
        // Persists the linked order-producer document, if any, and for status 1 adds the
        // dbo_DocOrderProducer_Order row pairing it with this document unless that pair already
        // exists. The count is acted on only when ExecuteScalar returns an Int, and both ids are
        // concatenated into the SQL text. It opens its own transaction, rethrows after rollback,
        // and is called only from insertEntity.
        try {
            _connector.beginTransaction("DocumentRepository/modifyDocOrderProducer")

            val orderProducer: DocumentOrderProducer? = document.docOrderProducer

            if (orderProducer != null) {
                orderProducer.persist()
                if (orderProducer.status == 1) {
                    // Check existence
                    val res: Any? =
                        DatabaseQueryHelper.ExecuteScalar(
                            "SELECT count(1) FROM dbo_DocOrderProducer_Order WHERE DocOrderProducerId = " + orderProducer.documentId + " AND OrderId = " + document.documentId
                        )
                    if (res is Int) {
                        val result: Int = res
                        if (result == 0) {
                            _connector.executeNonQuery("INSERT INTO dbo_DocOrderProducer_Order(DocOrderProducerId, OrderId) VALUES (" + orderProducer.documentId + ", " + document.documentId + ")")
                        }
                    }
                }
            }

            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    //endregion

    //region DocumentAttributeBinarySignature

    private fun modifyAttributeValueBinarySignature(
        signatureFile: SignatureFile?,
        item: Document,
        signatureAssignmentId: Int?,
        isCustomerSignature: Boolean
    ) {

        // Builds one signature attribute row for the customer or the user side and passes it to
        // the signature repository. Without a file the row carries type "null", size -1, no images
        // and state New; with a file, the file's state is copied to the row. When a lack reason
        // exists the assignment is stored as -1 instead of signatureAssignmentId. The row id is
        // the one reserved in insertEntity or updateEntity, and the signature date is the
        // document's payment date.
        val personNumber = 0
        val attributeId = 1
        val payload: String? = "null"

        val thumbnail: Bitmap? = signatureFile?.thumbnail
        val picture: Bitmap? = signatureFile?.value

        val signatureType =
            signatureFile?.fileType ?: "null"

        val signatureSize = signatureFile?.fileSize?.toInt() ?: -1
        val fileName = signatureFile?.path

        val signatureDate = item.paymentDate
        val state = if (signatureFile != null) signatureFile.state else EntityState.New

        val lackReason = if (isCustomerSignature)
            item.lackReasonCustomer
        else
            item.lackReasonUser

        val assignment: Int? = if (lackReason != null) -1 else signatureAssignmentId

        var attributeValueBinarySignatureId: Int? = if (isCustomerSignature) {
            item.attributeValueBinarySignatureCustomerId
        } else item.attributeValueBinarySignatureUserId

        val atrbvaluebinarys = AttributeValueBinarySignature(
            attributeValueBinarySignatureId,
            item.documentId,
            personNumber,
            assignment,
            attributeId,
            payload,
            null,
            signatureType,
            signatureSize,
            thumbnail,
            picture,
            signatureDate,
            fileName,
            Bitmap.CompressFormat.PNG,
            lackReason,
            isCustomerSignature
        )

        atrbvaluebinarys.state = state

        _attributeValueBinarySignatureRepository.modify(atrbvaluebinarys)
    }

    //endregion

    //region DocOrderProducer_Order

    private fun deleteDocOrderProducer_Order(document: Document) {
        // The producer side is deleted with the id concatenated into the SQL, the order side with
        // the id bound as @DocumentId; both run on the shared connector within the delete
        // transaction.
        if (document is DocumentOrderBL) {
            _connector.executeNonQuery("DELETE FROM dbo_DocOrderProducer_Order WHERE DocOrderProducerId = " + document.documentId)
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate("DELETE FROM dbo_DocOrderProducer_Order WHERE OrderId = @DocumentId")
            query.setParameterList(mutableListOf<DbParameter>(createParameter("@DocumentId", DbType.Integer, document.documentId)))
            _connector.executeNonQuery(query)
        }
    }

    //endregion

    //region 'isStockChange' (WarehouseDocuments)

    private fun GetMaxPos(list: List<DocumentDetail>): Int {

        // Highest documentPos in the list, ignoring details without one; 0 for an empty list or
        // when none has a position, so numbering then starts at 1. E.g. positions 1, null, 4 give
        // 4.
        var maxPos = 0
        for (detail in list) {
            if (detail.documentPos != null) {
                maxPos =  Math.max(maxPos, detail.documentPos!!)
            }
        }
        return maxPos
    }

    private fun modifyDocumentDetail(document: Document) {

        // Pobranie szczegółów dokumentu
        val documentDetails = document.documentDetailsList

        // Prepares and persists every detail of the document: chooses per-type flags, numbers
        // positions, sets stock-change marks, links each line to the document as trade or
        // warehouse document, drops or skips zero-quantity lines and, for Paragon and Faktura in
        // the Start version, keeps the price history per product in step. The map holds that
        // history keyed by product unique id.
        val priceHistory: SparseArray<PriceHistory> = SparseArray()

        val documentType = DocumentType.getType(document.type ?: 0)

        var tradeDocumentId: Int? = null
        var warehouseDocumentId: Int? = null

        var rewriteTradeDocPos = false // czy przypisać kolejne numery pozycji
        var trackPrice = false // czy zapamiętać ceny dokumentu (historia cen)
        var markAsStockChange = false // czy oznaczyć jako zmieniające stan magazynu
        var clearStockChange = false // czy odznaczyć zmianę stanu magazynu
        var keepChangedZeroQuantity = false // czy zachować zmienione pozycje z zerową ilością
        var updateDocumentPos = true // flaga updateDocumentPos dla pozycji z dokumentem handlowym

        // Orders and offers link lines as trade lines and renumber them 1..n; Paragon and Faktura
        // do the same and also clear the stock-change mark. Wz, REM, RW, PW, PZ, Mw and RO link
        // lines as warehouse lines and mark them as stock changes; Su links without marking. For
        // these warehouse types positions are renumbered only when the document has no source
        // document. Other types link nothing and number only lines without a position.
        when (documentType) {
            DocumentType.ZamowienieDost, DocumentType.ZamowienieOdb, DocumentType.Offer -> {
                tradeDocumentId = document.documentId
                rewriteTradeDocPos = true
            }
            DocumentType.Paragon, DocumentType.Faktura -> {
                tradeDocumentId = document.documentId
                // Price history is tracked only when the running version is
                // ApplicationVersion.Start; the existing entries of this document are copied into
                // the local map so each product can be matched below.
                trackPrice = Version.getVersion() === ApplicationVersion.Start
                if (trackPrice) {
                    val docPriceHistory: SparseArray<PriceHistory> =
                        PriceHistoryRepository(null).findPriceHistoryCollection(tradeDocumentId)
                    var count = docPriceHistory.size()
                    for (i in 0 until count) {
                        priceHistory.put(
                            docPriceHistory.keyAt(i),
                            docPriceHistory.valueAt(i)
                        )
                    }
                }
                rewriteTradeDocPos = true
                clearStockChange = true
            }
            DocumentType.Wz -> {
                warehouseDocumentId = document.documentId
                rewriteTradeDocPos = document.sourceDocId == null
                markAsStockChange = true
                // Wz is the only type that sets updateDocumentPos to false on lines that carry a
                // trade document id; every other type sets it to true.
                updateDocumentPos = false
            }
            DocumentType.REM -> {
                warehouseDocumentId = document.documentId
                rewriteTradeDocPos = document.sourceDocId == null
                keepChangedZeroQuantity =
                    !ParameterManager.getBoolean(ParameterType.DeleteDocDetailsREM, true)
                markAsStockChange = true
            }
            DocumentType.RW, DocumentType.PW, DocumentType.PZ, DocumentType.Mw, DocumentType.RO -> {
                warehouseDocumentId = document.documentId
                rewriteTradeDocPos = document.sourceDocId == null
                markAsStockChange = true
            }
            DocumentType.Su -> {
                warehouseDocumentId = document.documentId
                rewriteTradeDocPos = document.sourceDocId == null
            }
            else -> {}
        }

        val documentSource: Document? = document.tradeDocument
        var docPos = if (!rewriteTradeDocPos && documentSource != null)
            GetMaxPos(documentSource.documentDetailsList)
        else
            0

        // One timestamp is used for every price history change in this call, so all products
        // updated here get the same date.
        val priceDate = Date()

        for (detail in documentDetails) {

            if (clearStockChange) {
                detail.setisStockChange(false)
            }

            if (markAsStockChange) {
                // A postponed document leaves PW and PZ lines unmarked and marks every other line,
                // including one with no documentType; when isPostponeDocument is false or null all
                // lines are marked.
                if (document.isPostponeDocument == true) {
                    val pwValue = DocumentType.PW.value
                    val pzValue = DocumentType.PZ.value
                    if (detail.documentType == null || detail.documentType != pwValue) {
                        if (detail.documentType == null || detail.documentType != pzValue) {
                            detail.setisStockChange(true)
                        }
                    }
                } else {
                    detail.setisStockChange(true)
                }
            }

            // Jeśli dokument jest usuwany

            if (document.state === EntityState.Deleted) {

                // On delete, a line that was never stored is set Unchanged and skipped entirely,
                // including numbering and price history; a stored line is marked Deleted.
                if (detail.state === EntityState.New) {
                    detail.state = EntityState.Unchanged
                    continue
                } else {
                    detail.state = EntityState.Deleted
                }
            } else {
                // A null quantity counts as zero. For zero quantity: in WithoutDetails mode a line
                // with attribute values is kept with both discounted prices set to 0; on non-REM
                // documents a changed line is marked Deleted when keepChangedZeroQuantity is false
                // and its baseQuantity is zero or null, and a new line is set Unchanged and
                // skipped; on REM documents the line is kept with both discounted prices set to 0.
                val quantity = detail.quantity ?: BigDecimal.ZERO

                if (quantity.compareTo(BigDecimal.ZERO) == 0) {

                    if (document.WithoutDetails() && detail.hasAttributeValue()) {

                        detail.grossPriceDiscount = BigDecimal.ZERO
                        detail.netPriceDiscount = BigDecimal.ZERO
                    } else if (document.type == null
                        || (document.type != DocumentType.REM.value)
                    ) {

                        if (detail.state === EntityState.Changed) {

                            if (!keepChangedZeroQuantity) {

                                val baseQuantity = detail.baseQuantity

                                if (baseQuantity != null) {

                                    if (baseQuantity.compareTo(BigDecimal.ZERO) == 0) {

                                        detail.state = EntityState.Deleted
                                    }
                                } else {
                                    detail.state = EntityState.Deleted
                                }
                            }
                        } else if (detail.state === EntityState.New) {

                            detail.state = EntityState.Unchanged
                            continue
                        }
                    } else {

                        detail.grossPriceDiscount = BigDecimal.ZERO
                        detail.netPriceDiscount = BigDecimal.ZERO
                    }
                }
            }

            // Lines that are not deleted get their position, the link to this document and the
            // updateDocumentPos flag before persist; deleted lines skip these steps but are still
            // passed to persist.
            if (detail.state != EntityState.Deleted) {
                if (rewriteTradeDocPos) {
                    docPos += 1
                    detail.documentPos = docPos
                } else if (detail.documentPos == null) {
                    docPos += 1
                    detail.documentPos = docPos
                }
                // A line is linked to this document only where that id is still empty, so ids set
                // elsewhere are not overwritten; the trade id takes precedence, and when neither
                // id was chosen nothing is linked.
                if (tradeDocumentId != null) {
                    if (detail.tradeDocumentId == null) {
                        detail.tradeDocumentId = tradeDocumentId
                    }
                } else if (warehouseDocumentId != null) {
                    if (detail.warehouseDocumentId == null) {
                        detail.warehouseDocumentId = warehouseDocumentId
                    }
                }

                if (detail.tradeDocumentId != null) {
                    detail.updateDocumentPos = updateDocumentPos
                }

                detail.persist()

                // For Paragon and Faktura, a kept line without a warehouse document is switched
                // back to Changed by a task queued on the database write executor, which runs
                // after persist and not necessarily before this method returns.
                if (clearStockChange) {

                    if (detail.warehouseDocumentId == null) {
                        DBExecutor.getDatabaseWriteExecutor().execute(Runnable {
                            detail.state = EntityState.Changed
                        })
                    }
                }
            } else {
                detail.persist()
            }

            // Historia cen
            if (trackPrice) {
                // Lines without a product unique id are not tracked. With no entry for the
                // product, a kept line creates a New entry with its net price and priceDate; an
                // existing entry is marked Deleted when the line is deleted, or gets the new price
                // and date when the net price differs. Every entry created or found here is
                // persisted.
                val nUniqueProductId = detail.productUniqueId
                if (nUniqueProductId != null) {
                    var historyEntity: PriceHistory? =
                        priceHistory[nUniqueProductId]
                    val price = detail.netPrice
                    if (historyEntity == null) {
                        if (detail.state !== EntityState.Deleted) {
                            historyEntity = PriceHistory(
                                null,
                                tradeDocumentId ?: 0,
                                nUniqueProductId, price, priceDate
                            )
                            historyEntity.state = EntityState.New
                        }
                    } else if (detail.state === EntityState.Deleted) {
                        historyEntity.state = EntityState.Deleted
                    } else {
                        val lastPrice = historyEntity.price
                        if (price != lastPrice) {
                            historyEntity.price = price
                            historyEntity.date = priceDate
                        }
                    }
                    historyEntity?.persist()
                }
            }
        }
    }

    //endregion

    private fun modifyDocumentTax(document: Document) {

        // Uses the same delete rule as the details: taxes never stored are set Unchanged and
        // skipped, stored ones are marked Deleted. Each remaining tax gets the parent id if it has
        // none and is persisted.
        val documentTaxes = document.documentTaxList

        for (tax in documentTaxes) {

            if (document.state === EntityState.Deleted) {
                if (tax.state === EntityState.New) {
                    tax.state = EntityState.Unchanged
                    continue
                } else {
                    tax.state = EntityState.Deleted
                }
            }
            if (tax.documentId == null) {
                tax.documentId = document.documentId
            }
            tax.persist()
        }
    }

    private fun modifyWarehouseDocuments(document: Document) {

        val documentWarehouses = document.warehouseDocuments

        if (documentWarehouses.isNotEmpty()) {

            // Dokumenty RO zapisywane na końcu
            if (documentWarehouses.size > 1 &&
                documentWarehouses.any { it.type == DocumentType.RO.value }
            ) {
                // Collections.sort is stable, so sorting on "is RO" with false before true moves
                // RO documents to the end and keeps the others in their order: [RO, Wz, RO, PZ]
                // becomes [Wz, PZ, RO, RO]. That way a Wz is persisted, and has its id, before the
                // RO documents the loop below attaches to it.
                Collections.sort(documentWarehouses) { o1, o2 ->
                    java.lang.Boolean.valueOf(o1.type == DocumentType.RO.value)
                        .compareTo(o2.type == DocumentType.RO.value)
                }
            }

            for (documentWarehouse in documentWarehouses) {

                var persist = true

                // On parent delete, a new warehouse document is set Unchanged and not persisted; a
                // stored one is marked Deleted only if it has a source document, otherwise it is
                // persisted in its current state.
                if (document.state === EntityState.Deleted) {
                    if (documentWarehouse.state === EntityState.New) {
                        documentWarehouse.state = EntityState.Unchanged
                        persist = false
                    } else {
                        if (documentWarehouse.sourceDocId != null) {
                            documentWarehouse.state = EntityState.Deleted
                        }
                    }
                } else if (document.state === EntityState.New) {

                    // RO do faktury lub paragonu - bez przypisania źródła
                    val matchROToREM = documentWarehouse.type == DocumentType.RO.value
                            && (document.type == DocumentType.Faktura.value
                            || document.type == DocumentType.Paragon.value)

                    // For a new parent the warehouse document's source becomes the parent, with
                    // two exceptions: an RO under a Faktura or Paragon gets no source here, and
                    // under an RO parent another RO takes the parent's own sourceDocId instead.
                    if (!matchROToREM) {

                        // Przypisanie źródła
                        if (document.type == DocumentType.RO.value) {
                            if (documentWarehouse.type == DocumentType.RO.value) {
                                documentWarehouse.sourceDocId = document.sourceDocId
                            } else {
                                documentWarehouse.sourceDocId = document.documentId
                            }
                        } else {
                            documentWarehouse.sourceDocId = document.documentId
                        }
                    }
                }
                // The warehouse document whose number equals the parent's childDocNumber is not
                // persisted from here; since null equals null in Kotlin, this also applies when
                // both are null.
                if (document.childDocNumber == documentWarehouse.number) {
                    persist = false
                }

                if (persist) {

                    documentWarehouse.persist()

                    // Jeśli to WZ to podepnij pod niego RO

                    if (documentWarehouse.type == DocumentType.Wz.value
                        && documentWarehouse.documentId != null
                    ) {
                        // After a Wz is stored, each RO in the same list that still has no source
                        // is attached to it when the RO's sourceDocument is that very Wz object or
                        // the two share a warehouse; because RO documents are sorted last, they
                        // are persisted afterwards with this source.
                        for (ro in documentWarehouses) {
                            // Jeśli to RO
                            if (ro.type == DocumentType.RO.value) {
                                if (ro.sourceDocId == null) {
                                    if (ro.sourceDocument === documentWarehouse) {
                                        // A jego źródłem jest ten WZ

                                        ro.sourceDocId = documentWarehouse.documentId

                                    } else if (ro.warehouseId == documentWarehouse.warehouseId) {
                                        // Albo WZ i RO są wystawione do tego samego magazynu
                                        ro.sourceDocId = documentWarehouse.documentId
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun modifyOrderDocuments(document: Document) {

        // Every order linked to the document is persisted on each save; when the document is
        // deleted, each order first gets Document.UnrealizedExtStatus as its external status and
        // is marked Changed so the new status is written.
        val documentOrders = document.orderDocuments

        if (documentOrders.size > 0) {

            for (documentOrder in documentOrders) {

                if (document.state === EntityState.Deleted) {

                    documentOrder.docStatusExtId = Document.UnrealizedExtStatus
                    documentOrder.state = EntityState.Changed
                }
                documentOrder.persist()
            }
        }
    }

    private fun modifyAttributeValue(document: Document) {

        // Does nothing for a document without an id. Values of a deleted document are marked
        // Deleted, values of Unchanged, Changed or New documents keep their own state, and any
        // other document state skips every value. A value's sourceId is replaced by the document
        // id only when null or 0, e.g. 0 becomes the id and 57 stays 57.
        val documentId = document.documentId ?: return
        val docId: Int = documentId

        val docAttributeValues = document.docAttributeValueList

        if (docAttributeValues != null && docAttributeValues.size > 0) {


            for (docAttributeValue in docAttributeValues) {

                when (document.state) {

                    EntityState.Unchanged, EntityState.Changed, EntityState.New -> {}

                    EntityState.Deleted -> docAttributeValue.state = EntityState.Deleted

                    else -> continue
                }

                // Źródło przypisywane tylko, gdy brak lub równe 0
                if (docAttributeValue.sourceId != null) {

                    val nSourceId = docAttributeValue.sourceId
                    if (nSourceId != null && nSourceId == 0) {
                        docAttributeValue.sourceId = docId
                    }
                } else {
                    docAttributeValue.sourceId = docId
                }

                docAttributeValue.persist()
            }
        }
    }

    private fun modifyTradeDocument(document: Document) {

        // The linked trade document is cast with as, so anything other than a DocumentTradeBL
        // throws; it is recalculated with rozrachunkiUpdate and persisted on every save and delete
        // of this document.
        val tradeDocument = document.tradeDocument

        if (tradeDocument != null) {

            val order = tradeDocument as DocumentTradeBL

            // Za każdym razem przelicza
            order.rozrachunkiUpdate()

            order.persist()
        }
    }

    //region Visit

    private fun modifyVisit(document: Document) {

        // Jeśli zaznaczono pole wizyty, a wizyta nie została zapisana
        if (document.isCreateVisit && (document.routeId == null)) {
            // Pozycja wizyt
            val visit: RouteDetail? = document.visit

            // Runs from modify before the state dispatch. It acts only for a new document that
            // asks for a visit, has no route and carries a visit entry: the visit is set Finished
            // and its end time is the visit date, or now when there is none, cut to whole minutes,
            // e.g. 14:07:39.512 becomes 14:07:00.000.
            if (visit != null && document.state == EntityState.New) {
                // Status
                visit.status = RouteDetailStatus.Finished.value
                // Godzina zakończenia
                val calendar = GregorianCalendar.getInstance()
                if (document.visitDate != null) {
                    val date: Date = document.visitDate?.clone() as Date
                    calendar.time = date
                }
                calendar[Calendar.MILLISECOND] = 0
                calendar[Calendar.SECOND] = 0
                visit.hourEnd = calendar.time
                // Zapis
                visit.persist()
            }
        }
    }

    //endregion

    fun calcWarhehouseDocumentsWorth(document: Document?, documentIdCollection: String?): BigDecimal {

        // Returns zero when the document or its customer is missing, or when nothing matches,
        // since SUM then gives NULL. documentIdCollection is inserted verbatim into the NOT IN
        // list, so it has to be comma-separated ids such as "12,15"; null becomes an empty string.
        // The cast accepts only a Double scalar.
        var worth = BigDecimal.ZERO

        val customer = document?.customer

        if (customer != null) {

            val query =
                SelectWarehouseDocumentsWorthQuery.replace(
                    "@TypeCollection",
                    DocumentType.Wz.value.toString() + ","
                            + DocumentType.RW.value.toString() + ","
                            + DocumentType.PW.value.toString() + ","
                            + DocumentType.PZ.value.toString() + ","
                            + DocumentType.Su.value.toString() + ","
                            + DocumentType.Mw.value.toString()
                ).replace("@DocumentIdCollection", documentIdCollection ?: "")

            val parameters: MutableList<DbParameter> = ArrayList()
            parameters.add(createParameter("@CustomerId", DbType.Integer, customer.customerId))
            parameters.add(createParameter("@PayerId", DbType.Integer, customer.payerId))

            val dbQuery = DbExecuteSingleQuery()
            dbQuery.setQueryTemplate(query)
            dbQuery.setParameterList(parameters)

            var res = _connector.executeScalar(dbQuery)

            if (res != null) {
                worth = BigDecimal.valueOf(res as Double)
            }
        }

        return worth
    }

    fun calcOverdueWorth(document: Document?): BigDecimal {

        // Returns zero when there is no customer or nothing is unpaid. A document without an id is
        // bound as -1 in the exclusion condition, and, as above, the scalar must be a Double.
        var worth = BigDecimal.ZERO

        val customer = document?.customer

        if (customer != null) {

            val parameters: MutableList<DbParameter> = ArrayList()
            parameters.add(createParameter("@Type", DbType.Integer, BillType.KBillTypeIncome.value))
            parameters.add(createParameter("@CustomerId", DbType.Integer, customer.customerId))
            parameters.add(createParameter("@PayerId", DbType.Integer, customer.payerId))
            parameters.add(
                createParameter(
                    "@DocumentId",
                    DbType.Integer,
                    document?.documentId ?: -1
                )
            )


            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(SelectOverdueWorthQuery)
            query.setParameterList(parameters)

            var res = _connector.executeScalar(query)

            if (res != null) {
                worth = BigDecimal.valueOf(res as Double)
            }
        }

        return worth
    }

    /**
     * Increments the stored print counter in its own transaction and rethrows after rollback; the
     * printCount of any Document already in memory is not changed.
     */
    fun NextPrintCount(documentId: Int){

        try {

            _connector.beginTransaction("DocumentRepository/NextPrintCount")

            val parameters: MutableList<DbParameter> = ArrayList()
            parameters.add(createParameter("@DocumentId", DbType.Integer, documentId))

            val query = DbExecuteSingleQuery()
            query.setParameterList(parameters)
            query.setQueryTemplate(UpdatePrintCountQuery)

            _connector.executeNonQuery(query)

            _connector.commitTransaction()

        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Returns [warehouseId, targetWarehouseId] of the Mw document with the highest DocumentId, or
     * [null, null] when there is none.
     */
    fun loadLastSelectedWarehouse(): Array<Int?> {

        val parameters: MutableList<DbParameter> = ArrayList()

        parameters.add(createParameter("@Type", DbType.Integer, DocumentType.Mw.value))

        val query = DbExecuteSingleQuery()
        query.setParameterList(parameters)

        query.setQueryTemplate(SelectLastSelectedWarehouseQuery)
        val reader = _connector.executeReader(query)

        val result = arrayOfNulls<Int>(2)

        if (reader.nextResult()) {
            var document = createEntity(reader)
            result[0] = document.warehouseId
            result[1] = document.targetWarehouseId
        }
        reader.close()
        return result
    }

    /**
     * Number of the document of the given type with this NumberValue, the greatest in text order
     * when several exist; null when none matches, and also for a null documentType, because Type =
     * NULL matches no row in SQL.
     */
    fun getDocNumber(numberVal: Int?, documentType: DocumentType?): String? {

        val parameters: MutableList<DbParameter> = ArrayList()

        parameters.add(createParameter("@Type", DbType.Integer, documentType?.value))
        parameters.add(createParameter("@NumberValue", DbType.Integer, numberVal))


        val query = DbExecuteSingleQuery()
        query.setParameterList(parameters)
        query.setQueryTemplate(SelectAllCopyContinueOfferDocumentQuery)

        val reader = _connector.executeReader(query)

        var docNumber: String? = null
        if (reader.nextResult()) {
            docNumber = reader.getString(0)
        }
        reader.close()
        return docNumber
    }

    /**
     * Returns the stored currency symbol of the document, or null when no document has this id;
     * unlike createEntity, no PLN default is applied.
     */
    fun getDocCurrencySymbol(id: Int?): String? {

        val parameters: MutableList<DbParameter> = ArrayList()

        parameters.add(createParameter("@DocumentId", DbType.Integer, id))


        val query = DbExecuteSingleQuery()
        query.setParameterList(parameters)
        query.setQueryTemplate(SelectCurrencySymbolQuery)

        val reader = _connector.executeReader(query)

        var docCurrencySymbol: String? = null
        if (reader.nextResult()) {
            docCurrencySymbol = reader.getString(0)
        }
        reader.close()
        return docCurrencySymbol
    }

    /**
     * Derives the next continuation number for an offer: the digit run that the numeration
     * definition's mask marks with '&' is taken from the stored number, incremented and written
     * back at the same width. E.g. mask "AB&&&&" and stored number "AB0041" give digits "0041", so
     * the result is ("AB0042", 42). With no stored number both values are null; with no '&' in the
     * mask the stored number comes back with a null value.
     */
    fun getNewContinueOfferDocumentNumber(numberVal: Int?, typeId: Int?, warehouseId: Int?): Pair<String?, Int?> {
        val offerType: DocumentType = DocumentType.Offer
        val documentNumber: String

        // Gets generated and saved document number
        documentNumber = getDocNumber(numberVal, offerType)
            ?: // No document with such NumberValue
            return Pair<String?, Int?>(null, null)
        // Read numeration definition for offer type
        val definitionRepository = DocNumerationDefRepository(null)
        val definition = definitionRepository.getNumerationDef(
            DocumentCategory.Order,
            typeId ?: 0,
            warehouseId
        )
        val masker: String? = definition.templateMask

        val maskerSB = StringBuilder(masker ?: "")
        val maskerBegin = maskerSB.indexOf("&")
        var maskerEnd = maskerSB.lastIndexOf("&") + 1

        // Preventing from out of bounds exception caused by wrong format of number
        if (maskerEnd > documentNumber.length) {
            maskerEnd = documentNumber.length
        }
        // Check if masker is valid - skipping these cases: 1) does not contain '&', 2) ends before &
        if (maskerBegin == -1 || maskerEnd == -1) {
            return Pair<String?, Int?>(documentNumber, null)
        }

        // Extract current number and increment it
        val stringNumber = documentNumber.substring(maskerBegin, maskerEnd)
        // The extracted part must parse as an Int; any non-digit character in it makes toInt
        // throw.
        val valueInt: Int? = stringNumber.toInt() + 1

        // Construct new number
        val newValueOfOfferNumberMask = String.format("%%0%dd", stringNumber.length)
        val stringbuilder = StringBuilder(documentNumber)
        stringbuilder.delete(maskerBegin, maskerEnd)
        stringbuilder.insert(maskerBegin, String.format(newValueOfOfferNumberMask, valueInt))
        return Pair<String?, Int?>(stringbuilder.toString(), valueInt)
    }

    /**
     * True only when more than one offer shares this NumberValue.
     */
    fun offerHaveContinueCopy(numberVal: Int?): Boolean {

        val parameters: MutableList<DbParameter> = ArrayList()

        parameters.add(createParameter("@Type", DbType.Integer, DocumentType.Offer.value))
        parameters.add(createParameter("@NumberValue", DbType.Integer, numberVal))


        val query = DbExecuteSingleQuery()
        query.setParameterList(parameters)
        query.setQueryTemplate(OfferCopyContinueCountQuery)

        val reader = _connector.executeReader(query)
        var result = 1
        if (reader.nextResult()) {
            result = reader.getInt32(0)
        }
        reader.close()
        return result > 1
    }

    /**
     * count(*) always returns one row, so the result is the number of documents in that status; a
     * null status matches no row and gives 0.
     */
    fun countDocumentByStatus(statusValue: Int?): Int {

        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@Status", DbType.Integer, statusValue))

        val query = DbExecuteSingleQuery()
        query.setParameterList(parameters)
        query.setQueryTemplate(CountDocsByStatusQuery)

        val reader = _connector.executeReader(query)
        var sum = 1
        if (reader.nextResult()) {
            sum = reader.getInt32(0)
        }
        reader.close()
        return sum
    }

    /**
     * Number of documents whose Number equals the given text; a null number gives 0.
     */
    fun countDocumentByNumber(number: String?): Int {

        val parameters: MutableList<DbParameter> = ArrayList()

        parameters.add(createParameter("@Number", DbType.Text, number))

        val query = DbExecuteSingleQuery()
        query.setParameterList(parameters)
        query.setQueryTemplate(CountDocsByNumberQuery)

        val reader = _connector.executeReader(query)
        var sum = 0
        if (reader.nextResult()) {
            sum = reader.getInt32(0)
        }
        reader.close()
        return sum
    }

    /**
     * Total number of document rows in the table.
     */
    fun countDocuments(): Int {

        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(CountDocsQuery)

        val reader = _connector.executeReader(query)
        var sum = 1
        if (reader.nextResult()) {
            sum = reader.getInt32(0)
        }
        reader.close()
        return sum
    }

    /**
     * True when any document row uses the delivery address; a null from executeOneRow means no row
     * matched.
     */
    fun existsDeliveryAddressForDocument(deliveryAddressId: Int): Boolean {

        val parameters: MutableList<DbParameter> = ArrayList()
        parameters.add(createParameter("@DeliveryAddressId", DbType.Integer, deliveryAddressId))

        val query = DbExecuteSingleQuery()
        query.setParameterList(parameters)
        query.setQueryTemplate(SelectExistsDeliveryAddressForDocument)

        val result = _connector.executeOneRow(query)

        return result != null
    }

    fun hasRODocumentForWarehouse(warehouseId: Int, customerId: Int, sourceDocId: Int): Boolean {
        // Counts RO documents of the warehouse and customer whose source is the given document or
        // which have no source yet; the ids are concatenated into the SQL, and only a Number
        // result above 0 gives true.
        val query = "SELECT count(1) FROM dbo_Document WHERE Type = " + DocumentType.RO.value +
                " AND WarehouseId = " + warehouseId +
                " AND CustomerId = " + customerId +
                " AND (SourceDocId = " + sourceDocId + " OR SourceDocId IS NULL)"
        val result = DatabaseQueryHelper.ExecuteScalar(query)
        return result is Number && result.toInt() > 0
    }

    /**
     * Gets all RO document ids for warehouse and customer (including ROs without SourceDocId).
     */
    fun getRODocumentIdsForWarehouse(warehouseId: Int, customerId: Int, sourceDocId: Int): List<Int> {
        val ids: MutableList<Int> = ArrayList()
        // GROUP_CONCAT returns the matching ids as one comma-separated string, e.g. "12,15"
        // becomes [12, 15]; a NULL or empty result, meaning no match, leaves the list empty.
        val idsStr = "SELECT GROUP_CONCAT(DocumentId) FROM dbo_Document WHERE Type = " + DocumentType.RO.value +
                " AND WarehouseId = " + warehouseId +
                " AND CustomerId = " + customerId +
                " AND (SourceDocId = " + sourceDocId + " OR SourceDocId IS NULL)"
        val result = DatabaseQueryHelper.ExecuteScalar(idsStr)
        if (result != null && result.toString().isNotEmpty()) {
            for (id in result.toString().split(",")) {
                ids.add(id.trim().toInt())
            }
        }
        return ids
    }
}
