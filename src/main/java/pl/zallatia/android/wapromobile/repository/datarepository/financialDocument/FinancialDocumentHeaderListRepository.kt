/*
 * Builds a property sheet for one financial document as label/value rows, each tagged with a group
 * id and a group name. The first FinancialDocument in EntityData is read, and a LibraryException
 * is thrown when there is none. Rows are added in a fixed order. Amount and currency go in the
 * worth group. Type, number, customer, status, issue date and remarks follow in the basic group,
 * then signature markers and any non-empty attribute values. Attribute definitions come for the
 * card chosen by getCardByDocType, and their values come from the document itself or, if it
 * carries none, from AttributeValueRepository.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.financialDocument

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Common.ValueFormatter
import ZallaTia.Data.Data
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.DataTable
import ZallaTia.Data.IData
import android.content.res.Resources
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueBinarySignatureRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.datarepository.BaseListDbDataRepository

class FinancialDocumentHeaderListRepository(repositoryIdentity: RepositoryIdentity) : BaseListDbDataRepository() {

    /**
     * Resources are taken once from the application instance and supply every label and group
     * name.
     */
    private val res: Resources = Application.instance.application.resources;

    init{
        setIdentity(repositoryIdentity)
    }

    companion object{

        /**
         * Group ids that split the rows into two sections: 1 for worth and 2 for basic.
         */
        private val _worthGroupId = 1

        private val _basicGroupId = 2
    }

    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    /**
     * orders and filterManager are accepted but not used.
     */
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {

        // A null entityData or a missing element both give null here, which leads to the exception
        // on the next line.
        val finDocument : FinancialDocument? = entityData?.getFirstElement(Entity(EntityType.FinancialDocument.value)) as FinancialDocument?

        if(finDocument == null) throw LibraryException(Dictionary.getInstance().translate( "c3bd0b33-3909-4d4c-bea6-862934925aff",res.getString( R.string.NoDocFiundEnc), ContextType.Error))

        val dataTable : DataTable = DataTable()
        dataTable.loadColumns(createColumns())

        // The " / " separator joins the amount parts into one cell.
        createRow(dataTable, res.getString(R.string.amount), finDocument.getAmountInformation(true, " / "), _worthGroupId, res.getString(R.string.Fd_worthGroupName))
        createRow(dataTable, res.getString(R.string.DHColumnCurrencySymbolName), finDocument.currencySymbol, _worthGroupId, res.getString(R.string.Fd_worthGroupName))

        // The customer row is still added with a null value when there is no customerId or no
        // matching customer.
        var customer: String? = null
        val customerId = finDocument.customerId
        if (customerId != null) {
            customer = Customer.find(customerId)?.name
        }

        var documentStatus: Int? = finDocument.status;
        // A missing status or KDocumentNotExists (a document not saved yet) is shown as KNew, the
        // status it is saved with, so getStatusName always gets a number.
        if (documentStatus == null || documentStatus == DocumentStatus.KDocumentNotExists.value)
            documentStatus = DocumentStatus.KNew.value

        // Kp is the default label, and only the Kw value switches it. Any other type code is also
        // shown as Kp.
        var documentType = res.getString(R.string.FdDocTypeKp);
        if (finDocument.type == DocumentType.Kw.value)
            documentType = res.getString(R.string.FdDocTypeKw);

        createRow(dataTable, res.getString(R.string.FdColumnTypeName), documentType, _basicGroupId, res.getString(R.string.Fd_basicGroupName))
        createRow(dataTable, res.getString(R.string.FdColumnDocumentNumberName), finDocument.number, _basicGroupId, res.getString(R.string.Fd_basicGroupName))
        createRow(dataTable, res.getString(R.string.FdColumnCustomerName), customer, _basicGroupId, res.getString(R.string.Fd_basicGroupName))
        createRow(dataTable, res.getString(R.string.FdColumnStatusName), DocumentStatus.getStatusName(documentStatus), _basicGroupId, res.getString(R.string.Fd_basicGroupName))
        // "DSD" is the format key passed to formatDateValue.
        createRow(dataTable, res.getString(R.string.FdColumnIssueDateName), ValueFormatter.formatDateValue(finDocument.issueDate, "DSD"), _basicGroupId, res.getString(R.string.Fd_basicGroupName))
        createRow(dataTable, res.getString(R.string.FdColumnRemarksName), finDocument.remarks, _basicGroupId, res.getString(R.string.Fd_basicGroupName))


        // getThumbnail is called with true for the customer signature and false for the user
        // signature. A row is added when either the document holds the file or a stored thumbnail
        // exists. Both rows get the same zlozony value.
        val signaturerep = AttributeValueBinarySignatureRepository(null)
        var thumb = signaturerep.getThumbnail(finDocument.finDocId, true)
        if(finDocument.signatureCustomerFile != null || thumb != null)
            createRow(dataTable, res.getString(R.string.signText1), res.getString(R.string.zlozony), _basicGroupId, res.getString(R.string.Fd_basicGroupName))
        thumb = signaturerep.getThumbnail(finDocument.finDocId, false)
        if(finDocument.signatureUserFile != null || thumb != null)
            createRow(dataTable, res.getString(R.string.signText2), res.getString(R.string.zlozony), _basicGroupId, res.getString(R.string.Fd_basicGroupName))


        val attributeRepository : AttributeRepository = AttributeRepository(null)
        val attributeList : MutableList<Attribute> = ArrayList<Attribute>();

        // A null type becomes 0, which getCardByDocType maps to None.
        attributeRepository.getAttributeListForCardType(getCardByDocType(finDocument.type?:0).value.toString()).toCollection(attributeList);
        var docAttribValList : List<AttributeValue>? = finDocument.docAttributeValueList
        // Values are loaded from the repository only when the document does not already carry
        // them.
        if(docAttribValList == null){
            val aRep : AttributeValueRepository = AttributeValueRepository(null)
            docAttribValList = aRep.getAttributeValueList(getCardByDocType(finDocument.type?:0), finDocument.finDocId)
        }
            // Rows follow the order of attributeList. Each value whose attributeId matches adds
            // its own row, so two values for one attribute give two rows. Null and empty-string
            // values are skipped.
            if (attributeList.size > 0) {
            if (docAttribValList.size > 0) {

                var title :String = ""
                for (attr in attributeList) {
                    for (attrVal in docAttribValList) {
                        if (attr.attributeId == attrVal.attributeId) {
                            if(attrVal.value != null && attrVal.value != ""){
                                // title is reset for each row so that a null name never keeps the
                                // previous attribute's label.
                                title = "";
                                if (attr.name != null) {
                                    title = attr.name ?: "";
                                }
                                // Attribute rows share group id 2 but take their group name from
                                // the DHBasicGroupName string.
                                createRow(dataTable, title, attrVal.value, _basicGroupId, res.getString(R.string.DHBasicGroupName))
                            }
                        }
                    }
                }
            }
        }
        var dataObj = Data(dataTable);
        dataObj.setSpecification(dataSpecification)

        return dataObj;
    }

    // Maps a document type code to the attribute card it belongs to
    private fun getCardByDocType(documentType: Int): AppCardIdentifier{
            // Any code not listed, including the 0 used for a null type, falls back to None. Both
            // callers pass the same type, so definitions and values are read from the same card.
            return when (documentType){
                3, 4, 7 -> {
                    AppCardIdentifier.DocOrder
                }
                11, 12, 18 -> {
                    AppCardIdentifier.DocWarehouse
                }
                21, 22 -> {
                    AppCardIdentifier.DocFinanse
                }
                1, 2 -> {
                    AppCardIdentifier.DocTrade
                }
                else -> {
                    AppCardIdentifier.None
                }
            }
    }
}
