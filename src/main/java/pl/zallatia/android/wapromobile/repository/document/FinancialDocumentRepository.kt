/*
 * Reads and writes financial documents in dbo_FinancialDocument through one database connector,
 * together with their detail rows, attribute values, route visit, signature records and document
 * numbering. find selects one row, turns it into a FinancialDocumentBL in createEntity and
 * attaches its details. modify runs in a transaction: it gives a new document an id from the user
 * pool, updates the visit, then picks insertEntity, updateEntity, deleteEntity or a
 * signatures-only path by entity state, and commits or rolls back. Each write path persists the
 * detail rows before it writes the document row. Separate helpers count detail rows per bill,
 * raise the print counter and sum one day's amounts.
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

import android.graphics.Bitmap

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValueBinarySignature
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentBL
import pl.zallatia.android.wapromobile.entity.route.RouteDetailStatus
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueBinarySignatureRepository
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocNumerationRepository
import pl.zallatia.android.wapromobile.repository.route.RouteDetailRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

/**
 * Repository for FinancialDocument entities; the identity goes to the base repository, and the
 * connector and signature repository are set up in init.
 */
class FinancialDocumentRepository(hRepositoryIdentity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(hRepositoryIdentity)
{
    /**
     * Loads without a document context by delegating to the two-argument find.
     */
    override fun find(identity: EntityIdentity): EntityElement? 
    {
        return find(identity, DocumentContextType.NoContext)
    }
    /**
     * Loads the document together with its details in the given context.
     */
    public fun find(entityIdentity: EntityIdentity, documentContextType: DocumentContextType): EntityElement?
    {
        var hDocContextType = documentContextType

        var document:FinancialDocument? =null

        val dbQuery = DbExecuteSingleQuery()

        val parameters=ArrayList<DbParameter>()

        // The empty parameters list is handed to bindParameters before it is attached, so whatever
        // that call adds travels with the query template it returns.
        dbQuery.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, parameters))
        dbQuery.setParameterList(parameters)

        val gdsRdr = _connector.executeReader(dbQuery)

        // Only the first row is read; when the query yields no row, document stays null and null
        // is returned.
        if(gdsRdr.nextResult())
        {
            document=createEntity(gdsRdr)
            // Details are added before the state is reset, so a later modify call on an untouched
            // document takes the Unchanged branch, which only writes signatures.
            loadDocumentDetail(document, hDocContextType)

            document?.state = EntityState.Unchanged
        }

        gdsRdr.close()

        return document
    }

    /**
     * Shared by every query in the class; modify and NextPrintCount open and close their
     * transactions on it.
     */
    private val _connector: IDbConnector

    /**
     * Created once per repository and reused for every signature record written by
     * modifyAttributeValueBinarySignature.
     */
    private val _attributeValueBinarySignatureRepository: AttributeValueBinarySignatureRepository

    init
    {
        _connector= DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).getDbConnector()
        _attributeValueBinarySignatureRepository = AttributeValueBinarySignatureRepository(null)
    }

    companion object
    {
        // Has no WHERE clause of its own; find passes it through bindParameters with the identity.
        // Its column list is the set createEntity reads by name; RouteId is written on insert but
        // not read back here.
        private const val SelectQuery = "SELECT FinDocId, Type, Status, CustomerId, PayerId, UserId, TillId, Number, IssueDate, CreateDate ," +
                "Amount, Remarks, RemoteDelFlag, PrintCount, NumberValue, CurrencyAmount, CurrencySymbol, CurrencyConverter," +
                " AttributeValueBinarySignatureCustomerId, AttributeValueBinarySignatureUserId, FullIssueDate " +
                 "FROM dbo_FinancialDocument"

        // Every named parameter here and in UpdateQuery is supplied by createParams.
        private const val InsertQuery = "INSERT INTO dbo_FinancialDocument(FinDocId,Type,Status,CustomerId,PayerId,UserId,TillId,Number,IssueDate,CreateDate,Amount,Remarks,RemoteDelFlag,PrintCount,NumberValue,CurrencyAmount,CurrencySymbol,CurrencyConverter,AttributeValueBinarySignatureCustomerId,AttributeValueBinarySignatureUserId,RouteId,FullIssueDate) VALUES(@FinDocId,@Type,@Status,@CustomerId,@PayerId,@UserId,@TillId,@Number,@IssueDate,@CreateDate,@Amount,@Remarks,@RemoteDelFlag,@PrintCount,@NumberValue,@CurrencyAmount,@CurrencySymbol,@CurrencyConverter,@AttributeValueBinarySignatureCustomerId,@AttributeValueBinarySignatureUserId,@RouteId,@FullIssueDate)"
        // RouteId and the two signature id columns are not updated here; the signature ids change
        // only through UpdateSignatureCustomerId and UpdateSignatureUserId.
        private const val UpdateQuery: String = "UPDATE dbo_FinancialDocument SET Type=@Type, Status=@Status, CustomerId=@CustomerId, PayerId=@PayerId, UserId=@UserId, TillId=@TillId, Number=@Number, IssueDate=@IssueDate, CreateDate=@CreateDate, Amount=@Amount, Remarks=@Remarks, RemoteDelFlag=@RemoteDelFlag, PrintCount=@PrintCount, NumberValue=@NumberValue, CurrencyAmount=@CurrencyAmount, CurrencySymbol=@CurrencySymbol, CurrencyConverter=@CurrencyConverter, FullIssueDate=@FullIssueDate WHERE FinDocId = @FinDocId"
        private const val DeleteQuery: String = "DELETE FROM dbo_FinancialDocument WHERE FinDocId=@FinDocId"
        // Counts detail rows, not documents: rows of documents of the given type that point at the
        // bill.
        private const val CountQuery: String = "SELECT count(1) FROM dbo_FinancialDocDetail FDD JOIN dbo_FinancialDocument FD ON FDD.FinDocId=FD.FinDocId WHERE FD.Type=@Type AND FDD.BillId=@BillId";
        private const val UpdateSignatureCustomerId: String = "UPDATE dbo_FinancialDocument SET AttributeValueBinarySignatureCustomerId = @AttributeValueBinarySignatureCustomerId WHERE FinDocId = @DocumentId"
        private const val UpdateSignatureUserId: String = "UPDATE dbo_FinancialDocument SET AttributeValueBinarySignatureUserId = @AttributeValueBinarySignatureUserId WHERE FinDocId = @DocumentId"
        // coalesce turns a NULL counter into 1, because NULL+1 is NULL; a stored 2 becomes 3.
        private const val UpdatePrintCountQuery: String = "UPDATE dbo_FinancialDocument SET PrintCount = coalesce(PrintCount+1,1) WHERE FinDocId=@FinDocId"

        // A String.format template: %d takes the document type and %s the day as yyyy-MM-dd. The
        // text ends in "= ", and getDocumentSum appends the right-hand side. The join keeps only
        // documents whose TillId exists in dbo_Till.
        private const val SelectQuerySumValue:String = "SELECT SUM(D.Amount) FROM dbo_FinancialDocument D, dbo_Till T WHERE D.TillId=T.TillId AND D.Type = %d And '%s' = "

    }

    @Throws(Exception::class)
    private fun modifyAttributeValue(document: FinancialDocument)
    {
        val hFinancialDocId = document.finDocId

          /* AttributeValue */
        val hDocAttributeValueList = document.getDocAttributeValueList()

        if ((hDocAttributeValueList != null) && (hDocAttributeValueList.size > 0))
        {
            for (hDocAttributeValue in hDocAttributeValueList)
            {
                // A Deleted document deletes its values; New, Changed and Unchanged persist them
                // as they are; any other document state skips the value entirely.
                when (document.state)
                {
                    EntityState.Deleted ->
                    {
                        hDocAttributeValue.setState(EntityState.Deleted)
                    }

                    EntityState.New, EntityState.Changed, EntityState.Unchanged ->
                    {
                    }

                    else -> continue
                }

                // A null or 0 sourceId is taken as not yet linked and receives the document id; a
                // value already pointing elsewhere is kept.
                if (hDocAttributeValue.sourceId != null)
                {
                    if (hDocAttributeValue.sourceId == 0)
                        hDocAttributeValue.sourceId = hFinancialDocId
                }
                else
                    hDocAttributeValue.sourceId = hFinancialDocId

                hDocAttributeValue.persist()
            }
        }
    }

    @Throws(Exception::class)
    private fun loadDocumentDetail(entity: FinancialDocument, documentContextType: DocumentContextType)
    {
        val detailRepository = FinancialDocDetailRepository(null)

        entity.addAllDetails(detailRepository.loadDocumentDetailCollection(entity.finDocId ?: 0, documentContextType))
    }

    private fun createEntity(dataReader: IDataReader): FinancialDocument
    {
        val ordinalFinDocId = dataReader.getOrdinal("FinDocId")
        val ordinalType = dataReader.getOrdinal("Type")
        val ordinalStatus = dataReader.getOrdinal("Status")
        val ordinalCustomerId = dataReader.getOrdinal("CustomerId")
        val ordinalPayerId = dataReader.getOrdinal("PayerId")
        val ordinalUserId = dataReader.getOrdinal("UserId")
        val ordinalTillId = dataReader.getOrdinal("TillId")
        val ordinalNumber = dataReader.getOrdinal("Number")
        val ordinalIssueDate = dataReader.getOrdinal("IssueDate")
        val ordinalCreateDate = dataReader.getOrdinal("CreateDate")
        val ordinalAmount = dataReader.getOrdinal("Amount")
        val ordinalRemarks = dataReader.getOrdinal("Remarks")
        val ordinalRemoteDelFlag = dataReader.getOrdinal("RemoteDelFlag")
        val ordinalPrintCount = dataReader.getOrdinal("PrintCount")
        val ordinalNumberValue = dataReader.getOrdinal("NumberValue")
        val ordinalCurrencyAmount = dataReader.getOrdinal("CurrencyAmount")
        val ordinalCurrencySymbol = dataReader.getOrdinal("CurrencySymbol")
        val ordinalCurrencyConverter = dataReader.getOrdinal("CurrencyConverter")
        val ordinalAttributeValueBinarySignatureCustomerId = dataReader.getOrdinal("AttributeValueBinarySignatureCustomerId")
        val ordinalAttributeValueBinarySignatureUserId = dataReader.getOrdinal("AttributeValueBinarySignatureUserId")
        val ordinalFullIssueDate = dataReader.getOrdinal("FullIssueDate")

        val hFinDocId = dataReader.getInt32(ordinalFinDocId)
        val hType = dataReader.getInt32(ordinalType)
        val hStatus = dataReader.getInt32(ordinalStatus)
        val hCustomerId = dataReader.getInt32(ordinalCustomerId)
        val hPayerId = dataReader.getInt32(ordinalPayerId)
        val hUserId = dataReader.getInt32(ordinalUserId)
        val hTillId = dataReader.getInt32(ordinalTillId)
        val hNumber = dataReader.getString(ordinalNumber)
        val hIssueDate = if (dataReader.isDBNull(ordinalIssueDate))
            null
        else
            dataReader.getDateTime(ordinalIssueDate)
        val hCreateDate = if (dataReader.isDBNull(ordinalCreateDate))
            null
        else
            dataReader.getDateTime(ordinalCreateDate)
        val hAmount = dataReader.getReal(ordinalAmount)
        val hRemarks = if (dataReader.isDBNull(ordinalRemarks))
            null
        else
            dataReader.getString(ordinalRemarks)
        val hRemoteDelFlag = dataReader.getInt32(ordinalRemoteDelFlag)
        val hPrintCount = dataReader.getInt32(ordinalPrintCount)
        val hNumberValue = if (dataReader.isDBNull(ordinalNumberValue))
            null
        else
            dataReader.getInt32(ordinalNumberValue)
        val hCurrencyAmount = if (dataReader.isDBNull(ordinalCurrencyAmount))
            null
        else
            dataReader.getReal(ordinalCurrencyAmount)
        val hCurrencySymbol = if (dataReader.isDBNull(ordinalCurrencySymbol))
            null
        else
            dataReader.getString(ordinalCurrencySymbol)
        val hCurrencyConverter = if (dataReader.isDBNull(ordinalCurrencyConverter))
            null
        else
            dataReader.getReal(ordinalCurrencyConverter)
        val hAttributeValueBinarySignatureCustomerId = if (dataReader.isDBNull(ordinalAttributeValueBinarySignatureCustomerId))
            null
        else
            dataReader.getInt32(ordinalAttributeValueBinarySignatureCustomerId)
        val hAttributeValueBinarySignatureUserId = if (dataReader.isDBNull(ordinalAttributeValueBinarySignatureUserId))
            null
        else
            dataReader.getInt32(ordinalAttributeValueBinarySignatureUserId)

        // FullIssueDate is not a constructor argument, so it is set after the object is built.
        var hFullIssueDate:Date?=null

        if(!dataReader.isDBNull(ordinalFullIssueDate))
            hFullIssueDate=dataReader.getDateTime(ordinalFullIssueDate)

        val hFinancialDocument = FinancialDocumentBL(hFinDocId, hType, hStatus, hCustomerId, hPayerId, hUserId, hTillId, hNumber, hIssueDate,
                    hCreateDate, hAmount, hRemarks, hRemoteDelFlag, hPrintCount, hNumberValue, hCurrencyAmount, hCurrencySymbol,
                    hCurrencyConverter, hAttributeValueBinarySignatureCustomerId, hAttributeValueBinarySignatureUserId)
        // An exception from setFullIssueDate is swallowed, so the document is still returned, only
        // without its full issue date.
        try
        {
            hFinancialDocument.setFullIssueDate(hFullIssueDate)
        }
        catch (ex: Exception)
        {
        }
        return hFinancialDocument
    }

    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement?
    {
        try
        {
            _connector.beginTransaction("FinancialDocumentRepository/modify")

            var result: EntityElement? = item
            var hFinancialDocument= item as FinancialDocument

            // A document without id takes the FinDoc pool's next value and moves the pool one past
            // it: next id 57 gives the document 57 and leaves 58. This must happen before the
            // state switch, because details, attribute values and signatures all copy finDocId.
            if(hFinancialDocument.finDocId==null)
            {
                val userPoolRepository= UserPoolRepository(null)
                val hNextId= userPoolRepository.getNextId(UserPoolType.FinDoc)
                userPoolRepository.setNextId(UserPoolType.FinDoc,hNextId+1)

                hFinancialDocument.finDocId=hNextId
            }

            // Runs for every state; it only changes the visit for a New document with
            // isCreateVisit set.
            modifyVisit(hFinancialDocument)

            when(item.getState())
            {
                EntityState.New->
                {
                    // On insert, a status of KDocumentNotExists or KIncorrect becomes KNew; any
                    // other status is written unchanged.
                    if (hFinancialDocument.status == DocumentStatus.KDocumentNotExists.value)
                        hFinancialDocument.status = DocumentStatus.KNew.value
                    else if (hFinancialDocument.status == DocumentStatus.KIncorrect.value)
                        hFinancialDocument.status = DocumentStatus.KNew.value

                    result = insertEntity(hFinancialDocument)
                }

                EntityState.Deleted->
                {
                    // deleteEntity returns null, so modify returns null for a deleted document.
                    result = deleteEntity(hFinancialDocument)
                }

                EntityState.Changed ->
                {
                    result = updateEntity(hFinancialDocument)
                }

                EntityState.Unchanged->
                {
                    // No document row is written for an unchanged document; only signature ids and
                    // signature records added since loading are saved.
                    modifyAttributeValueBinarySignatures(hFinancialDocument)
                }
                else -> throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                                                    "Nieobs\u0142ugiwany stan encji.", ContextType.Error))
            }

            _connector.commitTransaction()

            return result

        }
        catch (ex: Exception)
        {
            // Every failure in the block, including one from a helper, undoes the transaction and
            // rethrows the same exception to the caller.
            _connector.rollbackTransaction()
            throw ex
        }

    }

    @Throws(Exception::class)
    private fun modifyAttributeValueBinarySignatures(item: FinancialDocument)
    {
        val userPoolRepository = UserPoolRepository(null)

        if ((item.signatureCustomerFile != null || item.lackReasonCustomer != null) && item.attributeValueBinarySignatureCustomerId == null)
        {
            val hNextId = userPoolRepository.getNextId(UserPoolType.AttributeBinaryValueSignature)
            userPoolRepository.setNextId(UserPoolType.AttributeBinaryValueSignature, hNextId + 1)
            item.attributeValueBinarySignatureCustomerId = hNextId
            updateAttributeValueBinarySignatureCustomerId(hNextId, item.finDocId) /* save Id's in document. */
        }

        if ((item.signatureUserFile != null || item.lackReasonUser != null) && item.attributeValueBinarySignatureUserId == null)
        {
            val hNextId = userPoolRepository.getNextId(UserPoolType.AttributeBinaryValueSignature)
            userPoolRepository.setNextId(UserPoolType.AttributeBinaryValueSignature, hNextId + 1)
            item.attributeValueBinarySignatureUserId = hNextId
            updateAttributeValueBinarySignatureUserId(hNextId, item.finDocId)
        }

        if (item.signatureCustomerFile != null || item.lackReasonCustomer != null)
        {
            modifyAttributeValueBinarySignature(item.signatureCustomerFile, item, item.signatureAssignmentCustomerId, true)
        }

        if (item.signatureUserFile != null || item.lackReasonUser != null)
        {
            modifyAttributeValueBinarySignature(item.signatureUserFile, item, item.signatureAssignmentUserId, false)
        }
    }

    @Throws(LibraryException::class)
    private fun updateAttributeValueBinarySignatureCustomerId(attributeValueBinarySignatureId: Int?, documentId: Int?)
    {
        val hQuery = DbExecuteSingleQuery()
        hQuery.setQueryTemplate(UpdateSignatureCustomerId)
        val hParameters = ArrayList<DbParameter>()
        hParameters.add(createParameter("@AttributeValueBinarySignatureCustomerId", DbType.Integer, attributeValueBinarySignatureId))
        hParameters.add(createParameter("@DocumentId", DbType.Integer, documentId))
        hQuery.setParameterList(hParameters)

        _connector.executeNonQuery(hQuery)
    }

    @Throws(LibraryException::class)
    private fun updateAttributeValueBinarySignatureUserId(attributeValueBinarySignatureId: Int?, documentId: Int?)
    {
        val hQuery = DbExecuteSingleQuery()
        hQuery.setQueryTemplate(UpdateSignatureUserId)
        val hParameters = ArrayList<DbParameter>()
        hParameters.add(createParameter("@AttributeValueBinarySignatureUserId", DbType.Integer, attributeValueBinarySignatureId))
        hParameters.add(createParameter("@DocumentId", DbType.Integer, documentId))
        hQuery.setParameterList(hParameters)

        _connector.executeNonQuery(hQuery)
    }

    @Throws(Exception::class)
    private fun rollbackDocumentNumeration(item: FinancialDocument)
    {
        val repository = DocNumerationRepository(null)
        val hType = item.type ?: 0
        val tillId = item.tillId?:0

        repository.rollback(hType, tillId, item.createDate, item.numberValue, item.numberValue)
    }

    private fun createParams(item: FinancialDocument): List<DbParameter>
    {
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@FinDocId", DbType.Integer, item.finDocId))
        list.add(createParameter("@Type", DbType.Integer, item.type))
        list.add(createParameter("@Status", DbType.Integer, item.status))
        list.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
        list.add(createParameter("@PayerId", DbType.Integer, item.payerId))
        list.add(createParameter("@UserId", DbType.Integer, item.userId))
        list.add(createParameter("@TillId", DbType.Integer, item.tillId))
        list.add(createParameter("@Number", DbType.Text, item.number))
        list.add(createParameter("@IssueDate", DbType.DateTime, item.issueDate))
        list.add(createParameter("@CreateDate", DbType.DateTime, item.createDate))
        list.add(createParameter("@Amount", DbType.Text, item.amount))
        list.add(createParameter("@Remarks", DbType.Text, item.remarks))
        list.add(createParameter("@RemoteDelFlag", DbType.Integer, item.remoteDelFlag))
        list.add(createParameter("@PrintCount", DbType.Integer, item.printCount))
        list.add(createParameter("@NumberValue", DbType.Integer, item.numberValue))
        list.add(createParameter("@CurrencyAmount", DbType.Text, item.currencyAmount))
        list.add(createParameter("@CurrencySymbol", DbType.Text, item.currencySymbol))
        list.add(createParameter("@CurrencyConverter", DbType.Text, item.currencyConverter))
        list.add(createParameter("@AttributeValueBinarySignatureCustomerId", DbType.Integer, item.attributeValueBinarySignatureCustomerId))
        list.add(createParameter("@AttributeValueBinarySignatureUserId", DbType.Integer, item.attributeValueBinarySignatureUserId))

        // Without a routeId on the item, the customer's active route from RouteDetailRepository is
        // used.
        var routeId:Int?=item.routeId

        if(routeId==null)
        {
            try
            {
                val detailRepository = RouteDetailRepository(null)
                routeId=detailRepository.getActiveRouteId(item.customerId)
            }
            catch (ex:Exception)
            {
                // A failure in that lookup is only reported to ExceptionHandler; routeId stays
                // null and the save goes on.
                ExceptionHandler.handleException(ex)
            }
        }

        list.add(createParameter("@RouteId", DbType.Integer, routeId))
        list.add(createParameter("@FullIssueDate", DbType.DateTime, item.fullIssueDate))

        return list
    }

    @Throws(Exception::class)
    private fun insertEntity(item: FinancialDocument): EntityElement?
    {
        modifyFinancialDocDetail(item)

        val hQuery = DbExecuteSingleQuery()
        hQuery.setQueryTemplate(InsertQuery)

        val userPoolRepository = UserPoolRepository(null)

        // A customer id is drawn for a file that has an assignment id, or for a lack reason alone;
        // the user side below uses the same rule.
        if ((item.signatureCustomerFile != null && item.signatureAssignmentCustomerId != null) || item.lackReasonCustomer != null)
        {
            val hNextId = userPoolRepository.getNextId(UserPoolType.AttributeBinaryValueSignature)
            userPoolRepository.setNextId(UserPoolType.AttributeBinaryValueSignature, hNextId + 1)
            item.attributeValueBinarySignatureCustomerId = hNextId
        }

        if ((item.signatureUserFile != null && item.signatureAssignmentUserId != null) || item.lackReasonUser != null)
        {
            val hNextId = userPoolRepository.getNextId(UserPoolType.AttributeBinaryValueSignature)
            userPoolRepository.setNextId(UserPoolType.AttributeBinaryValueSignature, hNextId + 1)
            item.attributeValueBinarySignatureUserId = hNextId
        }

        hQuery.setParameterList(createParams(item))

        _connector.executeNonQuery(hQuery)

        // Attribute values are persisted after the INSERT, once the document row exists.
        modifyAttributeValue(item)

        if(item.signatureCustomerFile != null || item.lackReasonCustomer != null)
        {
            modifyAttributeValueBinarySignature(item.signatureCustomerFile, item, item.signatureAssignmentCustomerId, true)
        }

        if(item.signatureUserFile != null || item.lackReasonUser != null)
        {
            modifyAttributeValueBinarySignature(item.signatureUserFile, item, item.signatureAssignmentUserId, false)
        }

        pushDocumentNumeration(item)

        // Reset so a second modify call on the same object does not insert it again.
        item.state=EntityState.Unchanged

        return item
    }

    @Throws(Exception::class)
    private fun updateEntity(item: FinancialDocument): EntityElement?
    {
        modifyFinancialDocDetail(item)

        val hQuery = DbExecuteSingleQuery()
        hQuery.setQueryTemplate(UpdateQuery)

        hQuery.setParameterList(createParams(item))

        _connector.executeNonQuery(hQuery)

        modifyAttributeValueBinarySignatures(item)

        modifyAttributeValue(item)

        item.state=EntityState.Unchanged

        return item
    }

    @Throws(Exception::class)
    private fun deleteEntity(item: FinancialDocument): EntityElement?
    {
        modifyFinancialDocDetail(item)

        val hQuery = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(createParameter("@FinDocId", DbType.Integer, item.finDocId))
        hQuery.setParameterList(list)

        hQuery.setQueryTemplate(DeleteQuery)

        modifyAttributeValue(item)
        rollbackDocumentNumeration(item)

        _connector.executeNonQuery(hQuery)

        return null
    }

    @Throws(Exception::class)
    private fun pushDocumentNumeration(item: FinancialDocument)
    {
        val repository = DocNumerationRepository(null)
        val hNumberValue = item.numberValue
        val hType = item.type
        val hDocType = DocumentType.Companion.getType(hType ?: 0)
        val type = item.type ?: 0
        val tillId = item.tillId ?: 0

        repository.commit(hDocType, type, tillId, item.createDate, hNumberValue ?: 0)
    }

    @Throws(Exception::class)
    private fun modifyFinancialDocDetail(document: FinancialDocument)
    {
        for (financialDocDetail in document.documentDetailsList!!)
        {
            // For a deleted document, details that were never stored (New) are set to Unchanged
            // and skipped; all others are marked Deleted.
            if (document.state == EntityState.Deleted)
            {
                if (financialDocDetail.state == EntityState.New)
                {
                    financialDocDetail.state = EntityState.Unchanged
                    continue
                }
                else
                    financialDocDetail.state = EntityState.Deleted
            }

            // New details inherit the document's baseDocumentId when they have no documentId, and
            // its billId when they have none.
            if (financialDocDetail.state == EntityState.New)
            {
                if (financialDocDetail.documentId == null && document.baseDocumentId != null)
                    financialDocDetail.documentId = document.baseDocumentId

                if (financialDocDetail.billId == null)
                    financialDocDetail.billId = document.billId
            }
            // Each persisted detail is linked to the document id, which modify has set by this
            // point.
            financialDocDetail.finDocId = document.finDocId

            financialDocDetail.persist()
        }
    }

    @Throws(Exception::class)
    private fun modifyVisit(document: FinancialDocument)
    {
        if (document.isCreateVisit)
        {
            val visit = document.visit
            if ((visit != null) && (document.state == EntityState.New))
            {
                visit.status = RouteDetailStatus.Finished.value

                val hTimeCalendar = GregorianCalendar.getInstance()

                val hDocumentPlanVisit = document.visitDate

                if (hDocumentPlanVisit != null)
                    hTimeCalendar.time = hDocumentPlanVisit.clone() as Date

                hTimeCalendar.set(Calendar.MILLISECOND, 0)
                hTimeCalendar.set(Calendar.SECOND, 0)
                visit.hourEnd = hTimeCalendar.time
                visit.persist()
            }
        }
    }

    @Throws(Exception::class)
    private fun modifyAttributeValueBinarySignature(signatureFile: SignatureFile?, item: FinancialDocument, signatureAssignmentId: Int?, isCustomerSignature: Boolean)
    {
        val signatureImage = signatureFile?.thumbnail
        val fullSignatureImage = signatureFile?.value
        val imageType = signatureFile?.fileType ?: "null"
        val imageLength = signatureFile?.fileSize?.toInt() ?: -1
        val imageName = signatureFile?.path
        val todayDate = item.createDate
        val attributeId = item.finDocId
        val state = signatureFile?.state ?: EntityState.New

        val hReasonLack = if (isCustomerSignature) item.lackReasonCustomer else item.lackReasonUser
        // A lack reason forces the assignment id to -1, whatever assignment id was passed in.
        val hSignatureAssignmentId = if (hReasonLack != null) -1 else signatureAssignmentId /* classAssignemtId for lack reason = -1 */
        var hAttributeValueBinarySignatureId: Int? = null

        if (isCustomerSignature)
        {
            if (item.attributeValueBinarySignatureCustomerId != null)
            {
                hAttributeValueBinarySignatureId = item.attributeValueBinarySignatureCustomerId
            }
        }
        else
        {
            if (item.attributeValueBinarySignatureUserId != null)
            {
                hAttributeValueBinarySignatureId = item.attributeValueBinarySignatureUserId
            }
        }

        val hAttributeValueBinarySignature = AttributeValueBinarySignature(
                hAttributeValueBinarySignatureId,
                attributeId,
                1,
                hSignatureAssignmentId,
                1,
                "null",
                null,
                imageType,
                imageLength,
                signatureImage,
                fullSignatureImage,
                todayDate,
                imageName,
                Bitmap.CompressFormat.PNG,
                hReasonLack,
                isCustomerSignature)

        hAttributeValueBinarySignature.state=state

        _attributeValueBinarySignatureRepository.modify(hAttributeValueBinarySignature)
    }


    @Throws(LibraryException::class)
    fun getFinancialDocumentsCount(docType: DocumentType?, billId:Int):Int
    {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(createParameter("@Type", DbType.Integer, docType?.value))
        list.add(createParameter("@BillId", DbType.Integer, billId))
        query.setParameterList(list)
        query.setQueryTemplate(CountQuery)

        val hResult = _connector.executeScalar(query)

        return (hResult as Int)
    }

    @Throws(Exception::class)
    fun NextPrintCount(documentId: Int)
    {
        try
        {
            _connector.beginTransaction("FinancialDocumentRepository/NextPrintCount")

            val query = DbExecuteSingleQuery()
            val list = ArrayList<DbParameter>()
            list.add(createParameter("@FinDocId", DbType.Integer, documentId))
            query.setParameterList(list)
            query.setQueryTemplate(UpdatePrintCountQuery)

            _connector.executeNonQuery(query)

            _connector.commitTransaction()
        }
        catch (ex: Exception)
        {
            _connector.rollbackTransaction()
            throw ex
        }
    }

    @Throws(LibraryException::class)
    fun getDocumentSum(documetType: Int, date: Date): Double
    {
        val hStringFormat = SimpleDateFormat("yyyy-MM-dd")
        val params = arrayOf<Any>(documetType, hStringFormat.format(date))

        // The strftime pattern is appended after String.format, because its %Y, %m and %d would
        // otherwise be read as format specifiers.
        var sql = java.lang.String.format(SelectQuerySumValue, *params) + " strftime('%Y-%m-%d', D.IssueDate)"

        val result = _connector.executeScalar(sql)

        // SUM over no matching rows yields NULL, so a day with no documents returns 0.0.
        if(result!=null)
            return (result as Double)

        return  0.0
    }


}
