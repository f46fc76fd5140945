package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Signature.SignatureFile
import pl.zallatia.android.opt.domain.model.DocumentDetailAttributeService
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.docstatusext.DocStatusExtRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.repository.product.ProductUnitRepository
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.HashMap

abstract class Document(entity: Entity) : BasePersistanceEntityElement(entity), Cloneable, Comparable<Document> {
    private var _createVisit: Boolean = true
    protected var _financialDocument: FinancialDocument? = null

    /**
     * Hold document attibutes and values by document
     */
    protected var _docAttributeValueList: MutableList<AttributeValue>? = null

    /**
     * List of [DocumentTax]
     */
    protected var _documentTaxList: MutableList<DocumentTax> = ArrayList()

    /**
     * List of [Attribute]
     */
    private var _attrs: MutableList<Attribute>? = null

    private var _attrServicelList: MutableList<DocumentDetailAttributeService>? = null


    var routeId: Int?
        get() = _routeId
        set(routeId) {
            _routeId = routeId
        }

    var attributeValueBinarySignatureCustomerId: Int?
        get() = _attributeValueBinarySignatureCustomerId
        set(id) {
            _attributeValueBinarySignatureCustomerId = id
        }

    var attributeValueBinarySignatureUserId: Int?
        get() = _attributeValueBinarySignatureUserId
        set(id) {
            _attributeValueBinarySignatureUserId = id
        }


    /**
     * This uses 0 (EmptyCustomerId) rather than null to mean "no customer", for both the customer
     * and the payer.
     */
    internal fun setEmptyCustomer() {
        _customerId = 0
        _payerId = 0
    }

    fun getIsPostponeDocument(): Boolean? {
        return _isPostponeDocument
    }

    @Throws(Exception::class)
    fun setIsPostponeDocument(isPostponeDocument: Boolean?) {
        _isPostponeDocument = isPostponeDocument
        // Listeners are told about the new flag before status and the extended status change, so
        // they still see the old status at that point.
        this.onPropertyChange("IsPostponeDocument", isPostponeDocument)

        // Only a PZ keeps its pre-postpone status in initialStatus, so that a later un-postpone
        // can tell whether it had been KReceivedForEdit. Other types are restored by type and
        // variant alone.
        if (_isPostponeDocument == true) {
            if (getType() != null && getType() == DocumentType.PZ.value) {
                initialStatus = getStatus()
            }
            setStatus(DocumentStatus.KPostponed.value)
            //find postponed ext status
            setDocStatusExtId(DocStatusExtRepository(null).getIdByName(PostponedExtStatus))
        } else {
            // Un-postponing always clears the extended status to 0, whatever status is chosen
            // below.
            setDocStatusExtId(0)
            // Only the MobileStorekeeper variant can keep or restore KReceivedForEdit here.
            val isMobileStorekeeper = Variant.getVariant() === ApplicationVariant.MobileStorekeeper
            val statusIsKPostponed = getStatus() != null && getStatus() == DocumentStatus.KPostponed.value
            val statusIsKReceivedForEdit = getStatus() != null && getStatus() == DocumentStatus.KReceivedForEdit.value

            // These are the order and warehouse types whose received-for-edit status
            // MobileStorekeeper keeps or restores. Any other type always goes back to KNew, except
            // a PZ whose saved initialStatus was KReceivedForEdit.
            val typeReservationCheck = getType() != null && getType() == DocumentType.ZamowienieDost.value
            || getType() == DocumentType.ZamowienieOdb.value
            || getType() == DocumentType.Wz.value
            || getType() == DocumentType.PZ.value
            || getType() == DocumentType.PW.value
            || getType() == DocumentType.RW.value

            // A MobileStorekeeper document of a listed type that is already KReceivedForEdit keeps
            // its status unchanged.
            if (typeReservationCheck && isMobileStorekeeper && statusIsKReceivedForEdit) {
                // nothing to do here - keep existing status
            } else if (isMobileStorekeeper && typeReservationCheck && statusIsKPostponed) {
                // A postponed non-PZ of a listed type returns to KReceivedForEdit. A PZ returns to
                // KReceivedForEdit only if that was its status when it was postponed, otherwise to
                // KNew.
                if (getType() == null || getType() != DocumentType.PZ.value) {
                    setStatus(DocumentStatus.KReceivedForEdit.value)
                } else {
                    if (initialStatus == null || initialStatus != DocumentStatus.KReceivedForEdit.value) {
                        setStatus(DocumentStatus.KNew.value)
                    } else {
                        setStatus(DocumentStatus.KReceivedForEdit.value)
                    }
                }
            } else {
                // Outside the MobileStorekeeper branches, the same PZ rule applies and every other
                // document becomes KNew. For example, a postponed PZ saved as KReceivedForEdit
                // goes back to KReceivedForEdit.
                if (getType() == null || getType() != DocumentType.PZ.value) {
                    setStatus(DocumentStatus.KNew.value)
                } else {
                    if (initialStatus == null || initialStatus != DocumentStatus.KReceivedForEdit.value) {
                        setStatus(DocumentStatus.KNew.value)
                    } else {
                        setStatus(DocumentStatus.KReceivedForEdit.value)
                    }
                }
            }
        }
    }

    var initialStatus: Int?
        get() = _initialStatus
        /**
         * Within this class it is written only when a PZ is postponed, and it is never cleared, so
         * it keeps the last saved value.
         */
        private set(status) {
            _initialStatus = status
        }


    val isStockChange: Boolean?
        get() = _stockChange

    val isReservedChange: Boolean?
        get() = _reservedChange


    var financialDocument: FinancialDocument?
        get() = _financialDocument
        set(value) {
            _financialDocument = value
        }

    protected var _targetWarehouseId: Int? = null

    var _deliveryAddressId: Int? = null

    var _deliveryFormId: Int? = null

    var _documentDirection: String? = null

    var _signatureAssignmentCustomerId: Int? = null

    var _signatureAssignmentUserId: Int? = null

    var _signatureCustomerFile: SignatureFile? = null

    var _signatureUserFile: SignatureFile? = null

    var _deliveryNumber: String? = null

    var _shippingCompanyId: Int? = null

    var _creatorUserId: Int? = null

    var createRO: Boolean?
        get() = _createRO
        /**
         * The value is stored before onPropertyChange runs, so it stays set even if the
         * notification throws.
         */
        @Throws(Exception::class)
        set(createRO) {
            _createRO = createRO
            this.onPropertyChange("CreateRO", createRO)
        }

    var sendToKsef: Boolean?
        get() = _sendToKsef
        @Throws(Exception::class)
        set(sendToKsef) {
            _sendToKsef = sendToKsef
            this.onPropertyChange("SendToKsef", sendToKsef)
        }

    protected var _sourceDocumentNumbers: MutableMap<String, Int> = HashMap()

    private var _productUnitRepository: ProductUnitRepository? = null

    val productUnitRepository: ProductUnitRepository?
        get() = _productUnitRepository

    val isCreateVisit: Boolean
        get() = _createVisit

    fun setIsCreateVisit(createVisit: Boolean) {
        _createVisit = createVisit
    }

    var bill: Bill?
        get() = _bill
        set(bill) {
            _bill = bill
        }

    private var _documentNumbers: MutableMap<String, Int> = HashMap()

    /**
     * The caller's map is stored by reference, so later changes to it are seen here.
     */
    fun setDocumentNumbers(documentNumbers: MutableMap<String, Int>) {
        _documentNumbers = documentNumbers
    }

    var worthNetText: String?
        get() = _worthNetText
        @Throws(Exception::class)
        set(wortNetText) {
            _worthNetText = wortNetText
            this.onPropertyChange("WorthNetText", wortNetText)
        }

    var worthGrossText: String?
        get() = _worthGrossText
        @Throws(Exception::class)
        set(wortGrossText) {
            _worthGrossText = wortGrossText
            this.onPropertyChange("WorthGrossText", wortGrossText)
        }

    var discountText: String?
        get() = _discountText
        /**
         * Only this class can set it, and every set raises a DiscountText change notification.
         */
        @Throws(Exception::class)
        private set(discountText) {
            _discountText = discountText
            this.onPropertyChange("DiscountText", discountText)
        }


    val customer: Customer?
        get() = _customer

    var tradeOperationType: TradeOperationType?
        get() = _tradeOperationType
        set(tradeOperationType) {
            _tradeOperationType = tradeOperationType
        }

    protected var _selectedDocumentDetail: DocumentDetail? = null

    /*
     * DATABASE mapped fields
     */
    protected var _documentId: Int? = null
    private var _type: Int? = null
    private var _subType: Int? = null
    private var _status: Int? = null
    private var _warehouseId: Int? = null
    private var _customerId: Int? = null
    private var _payerId: Int? = null
    private var _userId: Int? = null
    private var _number: String? = null
    private var _issueDate: Date? = null
    private var _sellDate: Date? = null
    private var _issuePlace: String? = null
    private var _createDate: Date? = null
    private var _completionDate: Date? = null
    private var _priceForm: Int? = null
    private var _autoReservation: Int? = null
    private var _priority: Int? = null
    private var _paymentFormId: Int? = null
    private var _paymentTerm: Int? = null
    private var _paymentDate: Date? = null
    private var _sourceDocId: Int? = null
    private var _sourceDocNumber: String? = null
    private var _sourceDocDate: Date? = null
    private var _discount: BigDecimal? = null
    private var _discountMode: Int? = null
    private var _discountWorthNet: BigDecimal? = null
    private var _discountWorthGross: BigDecimal? = null
    private var _worthNet: BigDecimal? = null
    private var _worthGross: BigDecimal? = null
    private var _worthPayments: BigDecimal? = null
    private var _paid: Int? = null
    private var _remarks: String? = null
    private var _techRemarks: String? = null
    private var _contactId: Int? = null
    private var _remoteDelFlag: Int? = null
    private var _printCount: Int? = null
    private var _docStatusExtId: Int? = null
    private var _docStatusExtRemarks: String? = null
    private var _numberValue: Int? = null
    private var _currentPayAmount: BigDecimal? = null
    private var _prevDocumentId: Int? = null
    private var _version: Int? = null
    private var _currencySymbol: String? = null
    private var _childDocId: Int? = null
    private var _childDocNumber: String? = null


    private var _DocType_docWh: Int? = null
    private var _priceForm_docWh: Int? = null
    private var _routeKindId: Int? = null
    protected var _routeId: Int? = null

    private var _attributeValueBinarySignatureCustomerId: Int? = null
    private var _attributeValueBinarySignatureUserId: Int? = null

    private var _lackReasonCustomer: String? = null
    private var _lackReasonUser: String? = null

    var lackReasonCustomer: String?
        get() = _lackReasonCustomer
        set(lackReasonCustomer) {
            _lackReasonCustomer = lackReasonCustomer
        }

    var lackReasonUser: String?
        get() = _lackReasonUser
        set(lackReasonUser) {
            _lackReasonUser = lackReasonUser
        }

    /**
     * Null and false both count as not postponed in setIsPostponeDocument, because only an
     * explicit true takes the postpone path.
     */
    protected var _isPostponeDocument: Boolean? = false

    protected var _stockChange: Boolean? = false
    protected var _reservedChange: Boolean? = false
    private var _routeDetail: RouteDetail? = null
    protected var _customer: Customer? = null
    private var _bill: Bill? = null
    protected var _tradeOperationType: TradeOperationType? = null
    var _documentDetails: MutableList<DocumentDetail> = ArrayList()
    var _tradeDocument: Document? = null
    private var _sourceDocument: Document? = null
    private var _wzWithoutTradeDocument: Boolean? = false

    private var _hasCustomerContext: Boolean = false

    protected var _warehouseDocuments: MutableList<Document> = ArrayList()
    protected var _orderDocuments: MutableList<Document> = ArrayList()

    private var _maxDiscount: java.math.BigDecimal? = null

    protected var _createRO: Boolean? = false
    protected var _sendToKsef: Boolean? = null
    private var _ksefId: String? = null
    private var _ksefRequestDate: Date? = null

    //currency
    private var _currencySymbol_toShow: String? = null
    private var _currencyWorthPayments: java.math.BigDecimal? = null
    private var _currentPayCurrencyAmount: java.math.BigDecimal? = null
    private var _currencyId_toShow: Int? = null
    private var _currencyConverter_toShow: java.math.BigDecimal? = null

    protected var _discountText: String? = null


    companion object {
        private const val EmptyCustomerId = 0

        const val messageCannotCopy = "Ten dokument nie może być skopiowany."
        const val messageResourceAssignment = "Nie masz uprawnień do wystawiania dokumentów z magazynu"

        private val _entity = Entity(EntityType.Document.value)

        /**
         * Obsługiwane dodatkowe statusu
         */
        @JvmField
        var RealizedExtStatus = 5
        @JvmField
        var ClosedExtStatus = 6
        @JvmField
        var UnrealizedExtStatus = 1
        /**
         * This is a status name used for a repository lookup, unlike the integer extended-status
         * ids above.
         */
        @JvmField
        val PostponedExtStatus = "Odłożony w czasie"

        /**
         * JvmOverloads gives Java callers a one-argument form that uses NoContext. A null result
         * is passed through. A non-Document result fails the cast.
         */
        @JvmStatic
        @JvmOverloads
        fun find(documentId: Int, context: DocumentContextType? = DocumentContextType.NoContext): Document? {
            val targetDocument = DocumentRepository(null).find(
                    EntityIdentity("DocumentId", documentId), context)

            return targetDocument as Document?
        }

        /**
         * This returns null when the repository returns null. Any other non-Document result fails
         * the cast.
         */
        @JvmStatic
        fun findBySourceDocNumber(number: String): Document? {
            val sourceDocument = DocumentRepository(null).findBySourceDocNumber(number)

            return sourceDocument as Document?
        }
    }

    private var _copyDocument: Boolean = false
    private var _runBehavior: Boolean = false

    var routeKindId: Int?
        get() {
            return _routeKindId
        }
        @Throws(Exception::class)
        set(routeKindId) {
            this._routeKindId = routeKindId
            this.onPropertyChange("RouteKindId", routeKindId)
        }

    var visit: RouteDetail?
        get() = _routeDetail
        set(routeDetail) {
            _routeDetail = routeDetail
        }


    private var _worthNetText: String? = null
    private var _worthGrossText: String? = null

    private var _onValueChange: OnValueChange? = null

    private var _customerChange: OnValueChange? = null

    private var _numberChange: OnValueChange? = null

    private var _docNumberEditable: Boolean = false

    private var _currencyId: Int? = null

    private var _initialStatus: Int? = null

    private var _fullIssueDate: Date? = null
    private var _visitDate: Date? = null

    /**
     * Defines the order used by getDocumentDetailsList.
     */
    private val _detailsComparator = DetailsComparator() as Comparator<DocumentDetail>
    private var _maximumCounterPartyDiscountOffsetParameter: Int = -1

    /**
     * This starts at InvalidDocType, which means no additional document type is set.
     */
    private var _createAdditionalDocumentsAfterVerification: Int? = DocumentType.InvalidDocType.value

    private var _isOfferContinue: Boolean = false

    private var _currencyWorthNetText: String? = null
    private var _currencyWorthGrossText: String? = null

    private var _currencyConverter: java.math.BigDecimal? = null
    private var _currencyWorthNet: java.math.BigDecimal? = null
    private var _currencyWorthGross: java.math.BigDecimal? = null

    private var _cachedAvailableLoyaltyPoints: java.math.BigDecimal? = null
    private var _docOrderProducer: DocumentOrderProducer? = null
    private var _validationText: StringBuilder? = null
    private var _verificationDate: Date? = null
    private var _verificationEnded: Boolean? = null
    private var _worthGrossDeposit: java.math.BigDecimal? = null
    private var _worthNetDeposit: java.math.BigDecimal? = null

    private var _enableWarehouse: Boolean = true
    private val FieldReadOnlyMessage = "Dokument zablokowany. Usuwanie zabronione."
    private var _message: String = ""

    /**
     * This sorts the backing list in place on every call and returns that same list. Changes made
     * by callers go straight into the document's details.
     */
    fun getDocumentDetailsList(): MutableList<DocumentDetail> {
        Collections.sort(_documentDetails, _detailsComparator)
        return _documentDetails
    }

    /**
     * Any failure is passed to ExceptionHandler and construction continues. The repository is
     * created first, so it is still set if loadParameters throws, but parameters may then stay at
     * their defaults.
     */
    init {
        try {
            _productUnitRepository = ProductUnitRepository(null)
            loadParameters()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

}
