package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Controls.Signature.SignatureFile
import android.widget.Toast
import java.util.Date
import kotlin.jvm.JvmStatic
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBL
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.utils.Cloner

abstract class Document : BasePersistanceEntityElement(), Cloneable,
    Comparable<Document> {

    protected var _copyDocument: Boolean = false

    private var _customerChange: OnValueChange? = null
    private var _numberChange: OnValueChange? = null
    private lateinit var _documentDetails: MutableList<DocumentDetail>
    private lateinit var _warehouseDocuments: List<Document>
    private var _signatureCustomerFile: SignatureFile? = null
    private var _signatureUserFile: SignatureFile? = null
    private var _isOfferContinue: Boolean = false
    private var _signatureAssignmentCustomerId: Int? = null
    private var _signatureAssignmentUserId: Int? = null
    private var _documentId: Int? = null
    private var _type: Int? = null
    private var _warehouseId: Int? = null
    private var _numberValue: Int? = null
    private var _targetWarehouseId: Int? = null
    private var _prevDocumentId: Int? = null
    private var _version: Int? = null
    private var _deliveryNumber: String? = null
    private var _shippingCompanyId: Int? = null
    private var _childDocId: Int? = null
    private var _childDocNumber: String? = null

    val isWarehouseDocumentsPossibleToRemove: Boolean
        get() {
            // A warehouse document with any status other than 0 blocks removal. An empty list
            // returns true. The list is lateinit, so reading it before it is assigned throws.
            for (document in _warehouseDocuments) {
                if (document.status != 0)
                    return false
            }
            return true
        }

    /**
     * Each linked warehouse document loses its trade-document links on every detail and its
     * source-document fields. It is then marked Changed, so the unlink is written when the entity
     * is persisted.
     */
    fun disconnectWarehouseDocuments() {

        for (d in _warehouseDocuments) {

            for (dd in d.documentDetailsList) {
                dd.tradeDocumentId = null
                // After this loop, selectedDocumentDetail holds the last detail of that document.
                d.selectedDocumentDetail = dd
            }

            d.sourceDocId = null
            d.sourceDocNumber = null
            d.sourceDocDate = null
            d.state = EntityState.Changed
        }
    }

    abstract fun createNewDocument(
        documentType: Int,
        customerId: Int?,
        hasCustomerContext: Boolean,
        routeId: Int?,
        documentsList: List<Document>,
        documentEntity: Document
    ): Boolean

    fun setCopyDocument(isCopyDocument: Boolean) {
        this._copyDocument = isCopyDocument
    }

    fun isCopyDocument(): Boolean {
        return _copyDocument
    }

    // Sorts by type, warehouse, number value and id, each descending with nulls first.
    override fun compareTo(document: Document): Int {

        var result = 0
        if (_type != null && document._type != null) {
            // The arguments are reversed to sort descending. For example, with this type 5 and the
            // other type 3, 3.compareTo(5) gives -1, so type 5 sorts first.
            result = document._type!!.compareTo(_type!!)
        } else if (document._type == null) {
            // When this side is the only non-null one, it sorts after the other document. A null
            // key therefore always comes before a set key.
            result = if (_type == null) 0 else 1
        } else {
            result = -1
        }

        if (result != 0)
            return result

        if (_warehouseId != null && document._warehouseId != null) {
            result = document._warehouseId!!.compareTo(_warehouseId!!)
        } else if (document._warehouseId == null) {
            result = if (_warehouseId == null) 0 else 1
        } else {
            result = -1
        }


        if (result != 0)
            return result

        if (_numberValue != null && document._numberValue != null) {
            result = document._numberValue!!.compareTo(_numberValue!!)
        } else if (document._numberValue == null) {
            result = if (_numberValue == null) 0 else 1
        } else {
            result = -1
        }

        if (result != 0)
            return result

        if (_documentId != null && document._documentId != null) {
            result = document._documentId!!.compareTo(_documentId!!)
        } else if (document._documentId == null) {
            result = if (_documentId == null) 0 else 1
        } else {
            result = -1
        }

        return result
    }

    fun canCreateVisit(visitDate: Date?, errorMessage: StringBuffer?): Boolean {

        // When either argument is null, this returns false before RouteDetail is reached, so
        // errorMessage gets no text.
        if (visitDate == null)
            return false

        if (errorMessage == null)
            return false

        return RouteDetail.canCreateVisit(visitDate, errorMessage)
    }

    fun UpdatePrintCount() {
        // Documents without an id are skipped, so an unsaved document never bumps a print count.
        if (this.documentId != null)
            DocumentRepository(null).NextPrintCount(this.documentId!!)
    }

    fun setOnCustomerChange(customerChange: OnValueChange?) {
        _customerChange = customerChange
    }

    fun setOnNumberChange(numberChange: OnValueChange?) {
        _numberChange = numberChange
    }

    // Accepts the value without storing it.
    fun setAdd(value: String?) {}

    protected abstract fun setDataAfterSetCustomer()

    protected abstract fun setDataAfterSetWarehouse()

    abstract fun setHeaderDataForNewDocument()

    protected abstract fun generateDocumentNumber()

    protected abstract fun manageTradeDocument()

    abstract fun deleteDocument()

    abstract fun editDocument(): Boolean

    abstract fun copyFrom(documentIdCopyFrom: Int?): Boolean

    abstract fun askExtraQuestion(): Boolean

    /**
     * Returns true when the type has no attribute card, no attributes, or no required attributes.
     * Otherwise it returns false if any non-zero-quantity detail lacks a value for a required
     * attribute.
     */
    fun validateRequiredAttribute(): Boolean {

        val attributeType = getAttributeType() ?: return true

        val attributeBL = AttributeBL(attributeType)
        val attributes = attributeBL.simpleAttributes

        if (attributes == null || attributes.size <= 0)
            return true

        val eligibleDocPosAttributes = ArrayList<Int>()
        for (attribute in attributes) {
            if (attribute.required == 1 && attribute.attributeId != null) {
                eligibleDocPosAttributes.add(attribute.attributeId!!)
            }
        }

        if (eligibleDocPosAttributes.size <= 0)
            return true

        var validated = true
        for (detail in _documentDetails) {

            // The flag is cleared on every detail first, so marks from an earlier run do not
            // linger. Zero-quantity details are skipped and stay unflagged.
            detail.setisFlag(false)

            if (detail.quantity.toDouble() == 0.0)
                continue

            val detailAttributes = detail.getDocAttributeValueList()
            for (reqAttrId in eligibleDocPosAttributes) {

                var exists = false
                if (detailAttributes != null && detailAttributes.size > 0) {
                    for (attr in detailAttributes) {
                        // An attribute entry with a null value counts as missing.
                        if (attr.getAttributeId() != null && attr.getAttributeId() == reqAttrId && attr.value != null) {
                            exists = true
                            break
                        }
                    }
                }

                if (!exists) {
                    detail.setisFlag(true)
                    validated = false
                    // Only the first missing attribute is needed to flag a detail. The outer loop
                    // keeps going, so every offending detail gets flagged.
                    break
                }

            }
        }

        return validated
    }

    fun getAttributeType(): AppCardIdentifier? {

        // A null type is looked up as -1, and the mapping below returns null unless
        // DocumentType.getType gives one of the listed types.
        val documentType = DocumentType.getType(type ?: -1)
        return when (documentType) {
            DocumentType.Faktura, DocumentType.Paragon -> AppCardIdentifier.DocTradeDetails
            DocumentType.Su, DocumentType.Wz, DocumentType.Mw, DocumentType.RW, DocumentType.PW,
            DocumentType.PZ, DocumentType.RO, DocumentType.REM -> AppCardIdentifier.DocWarhouseDetails
            DocumentType.ZamowienieDost, DocumentType.ZamowienieOdb -> AppCardIdentifier.DocOrderDetails
            DocumentType.Offer -> AppCardIdentifier.DocOfferDetails
            else -> null
        }
    }

    fun getAttributeMainType(): AppCardIdentifier? {

        var attributeType: AppCardIdentifier? = null
        val documentType = DocumentType.getType(type ?: -1)
        when (documentType) {
            DocumentType.ZamowienieDost, DocumentType.ZamowienieOdb -> attributeType = AppCardIdentifier.DocOrder
            else -> {}
        }

        return attributeType
    }

    fun WithoutDetails(): Boolean {
        var result = false
        val documentType = DocumentType.getType(_type ?: -1)
        when (documentType) {
            DocumentType.ZamowienieDost, DocumentType.ZamowienieOdb -> {
                // Only order types read this parameter. Every other type, or a missing parameter,
                // yields false.
                result = ParameterManager.getBoolean(ParameterType.CanAcceptOrderDocumentWithoutDetails, false)
            }
            else -> {}
        }

        return result
    }

    fun hasDetailsAttributeValue(): Boolean {

        for (detail in _documentDetails) {

            if (detail.hasAttributeValue())
                return true
        }

        return false
    }

    fun loadDocumentDetailsAttributeValue(document: Document, repository: AttributeValueRepository) {
        // This works on the passed document, not on this one. When the type has an attribute card,
        // documentId must be set or the !! throws.
        val attributeType = document.getAttributeType() ?: return

        document.setDocAttributeValueList(
            repository.getAttributeValueList(
                attributeType,
                document.documentId!!
            )
        )
    }

    internal fun recalculatePosition(sourceDocument: Document) {

        // The toast is shown even when the source has no details to rebuild.
        Toast.makeText(
            Application.getInstance().application.applicationContext,
            "Uwaga! Po zmianie kontrahenta, ceny na pozycjach zostały przeliczone.",
            Toast.LENGTH_LONG
        ).show()

        if (sourceDocument.documentDetailsList != null) {

            // Existing details are dropped before the new ones are built. The source is read only
            // through documentDetailsList.
            clearDocumentDetailsList()

            var documents = ArrayList<DocumentDetail>()

            for (dd in sourceDocument.documentDetailsList) {
                // Only product, unit, user quantity and discount carry over. Every other value is
                // left to initialize against this document and its visit date.
                val detail = DocumentTradeDetail(dd.productUniqueId, null)
                detail.initialize(this, this.visitDate, false)
                detail.unitId = Cloner.clone(dd.unitId)
                detail.userQuantity = Cloner.clone(dd.getUserQuantity())
                detail.discount = Cloner.clone(dd.getDiscount())

                documents.add(detail)
            }

            addAllDetails(documents)
        }
    }

    fun ifCorrectDocStatusExtId(): Boolean {
        val docStatusExtId = this.docStatusExtId
        // A null external status is accepted as well as UnrealizedExtStatus. That field is a
        // mutable static, so changing it changes this check for all documents.
        return docStatusExtId == null || UnrealizedExtStatus == docStatusExtId
    }

    fun getTargetWarehouseId(): Int? {
        return _targetWarehouseId
    }

    fun setTargetWarehouseId(targetWarehouseId: Int?) {
        _targetWarehouseId = targetWarehouseId
        onPropertyChange("TargetWarehouseId", targetWarehouseId)
        modified()
    }

    fun getPrevDocumentId(): Int? {
        return _prevDocumentId
    }

    internal fun setPrevDocumentId(prevDocumentId: Int?) {
        _prevDocumentId = prevDocumentId
        onPropertyChange("PrevDocumentId", prevDocumentId)
        modified()
    }

    fun getVersion(): Int? {
        return _version
    }

    fun setVersion(version: Int?) {
        _version = version
        onPropertyChange("Version", version)
        modified()
    }

    fun setIsOfferContinue(isOfferContinue: Boolean) {
        this._isOfferContinue = isOfferContinue
    }

    fun isOfferContinue(): Boolean {
        return _isOfferContinue
    }

    fun getChildDocId(): Int? {
        return _childDocId
    }

    fun setChildDocId(childDocId: Int?) {
        _childDocId = childDocId
        onPropertyChange("ChildDocId", childDocId)
        modified()
    }

    fun getChildDocNumber(): String? {
        return _childDocNumber
    }

    fun setChildDocNumber(childDocNumber: String?) {
        _childDocNumber = childDocNumber
        onPropertyChange("ChildDocNumber", childDocNumber)
        modified()
    }

    fun getDeliveryNumber(): String? {
        return _deliveryNumber
    }

    /**
     * Unlike the setters above, this one neither raises onPropertyChange nor calls modified(). The
     * same holds for the shipping company, the signature files and the copy and offer flags.
     */
    fun setDeliveryNumber(deliveryNumber: String?) {
        _deliveryNumber = deliveryNumber
    }

    fun getShippingCompanyId(): Int? {
        return _shippingCompanyId
    }

    fun setShippingCompanyId(shippingCompanyId: Int?) {
        _shippingCompanyId = shippingCompanyId
    }

    open fun getSignatureAssignmentCustomerId(): Int? {
        return _signatureAssignmentCustomerId
    }

    open fun setSignatureAssignmentCustomerId(signatureAssignmentCustomerId: Int?) {
        _signatureAssignmentCustomerId = signatureAssignmentCustomerId
        onPropertyChange("SignatureAssignmentCustomerId", signatureAssignmentCustomerId)
        modified()
    }

    fun getSignatureAssignmentUserId(): Int? {
        return _signatureAssignmentUserId
    }

    fun setSignatureAssignmentUserId(signatureAssignmentUserId: Int?) {
        _signatureAssignmentUserId = signatureAssignmentUserId
        onPropertyChange("SignatureAssignmentUserId", signatureAssignmentUserId)
        modified()
    }

    fun getSignatureCustomerFile(): SignatureFile? {
        return _signatureCustomerFile
    }

    fun setSignatureCustomerFile(signatureCustomerFile: SignatureFile?) {
        _signatureCustomerFile = signatureCustomerFile
    }

    fun getSignatureUserFile(): SignatureFile? {
        return _signatureUserFile
    }

    fun setSignatureUserFile(signatureUserFile: SignatureFile?) {
        _signatureUserFile = signatureUserFile
    }

    companion object {

        @JvmField
        var UnrealizedExtStatus = 1

        @JvmStatic
        fun find(documentId: Int): Document? {
            // Looks up the document with no document context.
            return find(documentId, DocumentContextType.NoContext)
        }

        @JvmStatic
        fun findBySourceDocNumber(number: String?): Document? {
            // The cast throws if the repository returns a non-null object that is not a Document.
            return DocumentRepository(null).findBySourceDocNumber(number) as Document?
        }


        @JvmStatic
        fun find(documentId: Int, documentContext: DocumentContextType?): Document? {
            val repository = DocumentRepository(null)

            return repository.find(EntityIdentity("DocumentId", documentId), documentContext) as Document?
        }
    }
}
