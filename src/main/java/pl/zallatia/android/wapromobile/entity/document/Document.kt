/*
 * Models a document header together with its rows, its per-tax-code totals and its linked order
 * and warehouse documents, as an abstract base that DocumentTradeBL, DocumentOrderBL and
 * DocumentWarehouseBL extend. Most setters store the value, notify listeners by property name and
 * call modified(). Several also cascade: a customer change loads the payer, payment form and route
 * kind, and payment term and payment date recompute each other. calculateValue rebuilds the taxes
 * and header totals from the rows whenever discounts, price form or rows change. The validation
 * methods clear and set row flags, and the RO and warehouse methods derive WZ, Su and RO documents
 * from the rows and register them in _warehouseDocuments.
 */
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
import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Common.Validation.PropertyValidation
import ZallaTia.Common.ValueFormatter
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.widget.Toast
import java.math.MathContext
import java.math.RoundingMode
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashSet
import java.util.Objects
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Const
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarks
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBL
import pl.zallatia.android.wapromobile.entity.customer.CustomerBlockade
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit
import pl.zallatia.android.wapromobile.entity.dictionary.PaymentForm
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductAssignment
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.CalculatedPriceType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.datarepository.currency.CurrencyListRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.MeasureUnitRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentNumber
import pl.zallatia.android.wapromobile.repository.loyalty.LoyaltyRedemptionRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.utils.Cloner
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

/**
 * Base for all document kinds. It only holds header fields, and the overloads below differ only in
 * which optional fields they accept. Every path ends in the constructor that takes an Entity.
 *
 * Base for documents. Setters notify bound listeners by property name and mark the entity
 * modified, and several of them recalculate related payment and currency fields.
 *
 * Base for all documents: saving, visit handling, copying order positions, and creating or
 * updating the RO documents tied to warehouse documents.
 *
 * Base for documents whose line checks, payment state and profit summary all work on
 * _documentDetails.
 */
@Suppress("KotlinConstantConditions", "DEPRECATION", "UNCHECKED_CAST")
abstract class Document : BasePersistanceEntityElement, Cloneable, Comparable<Document> {
    /**
     * These _-suffixed JVM names keep the explicit accessors from clashing with the getters and
     * setters Kotlin generates for properties of the same name. Each setter here writes through
     * the property, not the backing field, so the full setter runs. For example, setDiscount
     * clamps the value and recalculates the totals, setCustomerId reloads the customer and payer
     * on a real change, setIssueDate moves the sell and payment dates, and setPriceForm reprices
     * every row.
     */
    @JvmName("setDiscount_") fun setDiscount(value: BigDecimal?) { discount = value }
    @JvmName("getTradeOperationType_") fun getTradeOperationType(): TradeOperationType? = tradeOperationType
    @JvmName("setCustomerId_") fun setCustomerId(value: Int?) { customerId = value }
    @JvmName("getCustomer_") fun getCustomer(): Customer? = customer
    @JvmName("setRouteId_") fun setRouteId(value: Int?) { routeId = value }
    @JvmName("setUserId_") fun setUserId(value: Int?) { userId = value }
    @JvmName("setFullIssueDate_") fun setFullIssueDate(value: Date?) { fullIssueDate = value }
    @JvmName("setPriceForm_") fun setPriceForm(value: Int?) { priceForm = value }
    @JvmName("getDocType_docWh_") fun getDocType_docWh(): Int? = docType_docWh
    @JvmName("setDocType_docWh_") fun setDocType_docWh(value: Int?) { docType_docWh = value }
    @JvmName("setCreateRO_") fun setCreateRO(value: Boolean?) { createRO = value }
    @JvmName("getWorthNet_") fun getWorthNet(): BigDecimal? = worthNet
    @JvmName("getWorthGross_") fun getWorthGross(): BigDecimal? = worthGross
    @JvmName("getWorthPayments_") fun getWorthPayments(): BigDecimal? = worthPayments
    @JvmName("getSubType_") fun getSubType(): Int? = subType
    @JvmName("setSubType_") fun setSubType(value: Int?) { subType = value }
    @JvmName("setDiscountMode_") fun setDiscountMode(value: Int?) { discountMode = value }
    /**
     * Wraps getIsPostponeDocument. The flag is written only through setIsPostponeDocument, which
     * also changes the status, so reading this tells whether the document is parked.
     */
    val isPostponeDocument: Boolean?
        @JvmName("isPostponeDocument_") get() = getIsPostponeDocument()
    @JvmName("getAutoReservation_") fun getAutoReservation(): Int? = autoReservation
    @JvmName("setAutoReservation_") fun setAutoReservation(value: Int?) { autoReservation = value }
    @JvmName("getPriority_") fun getPriority(): Int? = priority
    @JvmName("setPriority_") fun setPriority(value: Int?) { priority = value }
    @JvmName("getCompletionDate_") fun getCompletionDate(): Date? = completionDate
    /**
     * Returns the currencyConverter property, which substitutes one for a missing rate or a rate
     * equal to BigDecimal.ZERO, so callers can divide by it.
     */
    @JvmName("getCurrencyConverter_") fun getCurrencyConverter(): BigDecimal = currencyConverter
    @JvmName("getCurrencyWorthGross_") fun getCurrencyWorthGross(): BigDecimal? = currencyWorthGross
    @JvmName("getCurrencyWorthNet_") fun getCurrencyWorthNet(): BigDecimal? = currencyWorthNet
    @JvmName("getDeliveryAddressId_") fun getDeliveryAddressId(): Int? = deliveryAddressId
    @JvmName("getDeliveryFormId_") fun getDeliveryFormId(): Int? = deliveryFormId
    @JvmName("getIssueDate_") fun getIssueDate(): Date? = issueDate
    @JvmName("getIssuePlace_") fun getIssuePlace(): String? = issuePlace
    @JvmName("getPaymentDate_") fun getPaymentDate(): java.util.Date? = paymentDate
    @JvmName("getPaymentFormId_") fun getPaymentFormId(): Int? = paymentFormId
    @JvmName("getPaymentTerm_") fun getPaymentTerm(): Int? = paymentTerm
    @JvmName("setContactId_") fun setContactId(value: Int?) { contactId = value }
    @JvmName("setRemarks_") fun setRemarks(value: String?) { remarks = value }
    @JvmName("setStatus_") fun setStatus(value: Int?) { status = value }
    @JvmName("setTechRemarks_") fun setTechRemarks(value: String?) { techRemarks = value }
    /**
     * Property view of isReadOnly(). It is recomputed from the status and the variant on every
     * read, and nothing caches it.
     */
    val isReadOnly: Boolean
        @JvmName("isReadOnly_") get() = isReadOnly()
    val isCopyDocument: Boolean
        @JvmName("isCopyDocument_") get() = isCopyDocument()
    val isOfferContinue: Boolean
        @JvmName("isOfferContinue_") get() = isOfferContinue()
    val isDocumentForVerify: Boolean
        @JvmName("isDocumentForVerify_") get() = isDocumentForVerify()
    val isNumberEditable: Boolean
        @JvmName("isNumberEditable_") get() = isNumberEditable()
    val hasCustomerContext: Boolean
        @JvmName("hasCustomerContext_") get() = hasCustomerContext()
    /**
     * isPaidByCash reads the CashPaymentId parameter on each call. It throws if the payment form
     * matches that id while the payment term is still null.
     */
    @JvmName("isPaidByCash_") fun isPaidByCash(): Boolean = isPaidByCash
    @JvmName("isWarehouseDocumentsPossibleToRemove_") fun isWarehouseDocumentsPossibleToRemove(): Boolean = isWarehouseDocumentsPossibleToRemove
    /**
     * The setter asserts non-null, so assigning null throws. The getter returns an empty string
     * until setMessage is called. validateDocHeader, checkIfCanBeDeleted and canDocumentEdit leave
     * their failure reasons here.
     */
    var message: String?
        @JvmName("message_") get() = getMessage()
        @JvmName("message_") set(value) { setMessage(value!!) }
    /**
     * Each read sorts the live row list in place with the details comparator and hands out that
     * same list. Changes made through it therefore change the document directly.
     */
    val documentDetailsList: MutableList<DocumentDetail>
        @JvmName("documentDetailsList_") get() = getDocumentDetailsList()
    var currentPayAmount: BigDecimal?
        @JvmName("currentPayAmount_") get() = getCurrentPayAmount()
        @JvmName("currentPayAmount_") set(value) { setCurrentPayAmount(value) }
    var numberValue: Int?
        @JvmName("numberValue_") get() = getNumberValue()
        @JvmName("numberValue_") set(value) { setNumberValue(value) }
    var docOrderProducer: DocumentOrderProducer?
        @JvmName("docOrderProducer_") get() = getDocOrderProducer()
        @JvmName("docOrderProducer_") set(value) { setDocOrderProducer(value) }
    var signatureCustomerFile: SignatureFile?
        @JvmName("signatureCustomerFile_") get() = getSignatureCustomerFile()
        @JvmName("signatureCustomerFile_") set(value) { setSignatureCustomerFile(value) }
    var signatureUserFile: SignatureFile?
        @JvmName("signatureUserFile_") get() = getSignatureUserFile()
        @JvmName("signatureUserFile_") set(value) { setSignatureUserFile(value) }
    var childDocNumber: String?
        @JvmName("childDocNumber_") get() = getChildDocNumber()
        @JvmName("childDocNumber_") set(value) { setChildDocNumber(value) }
    var childDocId: Int?
        @JvmName("childDocId_") get() = getChildDocId()
        @JvmName("childDocId_") set(value) { setChildDocId(value) }
    var version: Int?
        @JvmName("version_") get() = getVersion()
        @JvmName("version_") set(value) { setVersion(value) }
    var signatureAssignmentCustomerId: Int?
        @JvmName("signatureAssignmentCustomerId_") get() = getSignatureAssignmentCustomerId()
        @JvmName("signatureAssignmentCustomerId_") set(value) { setSignatureAssignmentCustomerId(value) }
    var signatureAssignmentUserId: Int?
        @JvmName("signatureAssignmentUserId_") get() = getSignatureAssignmentUserId()
        @JvmName("signatureAssignmentUserId_") set(value) { setSignatureAssignmentUserId(value) }
    var prevDocumentId: Int?
        @JvmName("prevDocumentId_") get() = getPrevDocumentId()
        @JvmName("prevDocumentId_") set(value) { setPrevDocumentId(value) }
    /**
     * Both lists are sorted in place on every read using compareTo. Readers therefore see them
     * ordered by type, warehouse, number value and id, each descending.
     */
    val orderDocuments: List<Document>
        @JvmName("orderDocuments_") get() = getOrderDocuments()
    val warehouseDocuments: List<Document>
        @JvmName("warehouseDocuments_") get() = getWarehouseDocuments()
    var targetWarehouseId: Int?
        @JvmName("targetWarehouseId_") get() = getTargetWarehouseId()
        @JvmName("targetWarehouseId_") set(value) { setTargetWarehouseId(value) }
    var visitDate: Date?
        @JvmName("visitDate_") get() = getVisitDate()
        /**
         * The setter asserts non-null. setVisitDate may strip the time part, so a later read can
         * differ from the value that was assigned.
         */
        @JvmName("visitDate_") set(value) { setVisitDate(value!!) }
    /**
     * Unlike documentDetailsList, this returns a sorted copy, so adding to the result does not
     * touch the document.
     */
    val documentDetailsEntityList: List<IEntityElement>
        @JvmName("documentDetailsEntityList_") get() = getDocumentDetailsEntityList()
    /**
     * Counts only rows that are not Deleted and whose user quantity is non-zero, with null
     * counting as zero. For example, rows with 2, 0 and a Deleted 5 count as 1.
     */
    val documentDetailsListCount: Int
        @JvmName("documentDetailsListCount_") get() = getDocumentDetailsListCount()
    var deliveryNumber: String?
        @JvmName("deliveryNumber_") get() = getDeliveryNumber()
        @JvmName("deliveryNumber_") set(value) { setDeliveryNumber(value) }
    var shippingCompanyId: Int?
        @JvmName("shippingCompanyId_") get() = getShippingCompanyId()
        @JvmName("shippingCompanyId_") set(value) { setShippingCompanyId(value) }
    val documentTaxList: List<DocumentTax>
        @JvmName("documentTaxList_") get() = getDocumentTaxList()
    val attributeType: AppCardIdentifier?
        @JvmName("attributeType_") get() = getAttributeType()
    @JvmName("getType_") fun getType(): Int? = type
    @JvmName("getStatus_") fun getStatus(): Int? = status
    @JvmName("getCustomerId_") fun getCustomerId(): Int? = customerId
    @JvmName("getDocumentId_") fun getDocumentId(): Int? = documentId
    /**
     * Falls back to PLN when no symbol has been set, so callers never receive null.
     */
    @JvmName("getCurrencySymbol_") fun getCurrencySymbol(): String = currencySymbol
    @JvmName("getWarehouseId_") fun getWarehouseId(): Int? = warehouseId
    @JvmName("getNumber_") fun getNumber(): String? = number
    @JvmName("getPriceForm_") fun getPriceForm(): Int? = priceForm
    @JvmName("getSourceDocNumber_") fun getSourceDocNumber(): String? = sourceDocNumber
    @JvmName("getDiscount_") fun getDiscount(): BigDecimal? = discount
    @JvmName("setDocAttributeValueList_") fun setDocAttributeValueList(value: List<AttributeValue>?) { docAttributeValueList = value }
    @JvmName("getDocAttributeValueList_") fun getDocAttributeValueList(): List<AttributeValue>? = docAttributeValueList
    @JvmName("getContactId_") fun getContactId(): Int? = contactId
    /**
     * orRemarks queries the AIRemarks repository on every call; nothing is cached here.
     */
    @JvmName("getOrRemarks_") fun getOrRemarks(): String = orRemarks
    @JvmName("getDiscountMode_") fun getDiscountMode(): Int? = discountMode
    @JvmName("getTechRemarks_") fun getTechRemarks(): String? = techRemarks
    @JvmName("setType_") fun setType(value: Int?) { type = value }
    @JvmName("setCreateDate_") fun setCreateDate(value: Date?) { createDate = value }
    @JvmName("setIssueDate_") fun setIssueDate(value: Date?) { issueDate = value }
    @JvmName("getRemarks_") fun getRemarks(): String? = remarks
    /**
     * manageVisit builds a visit only while this is true. manageWarehouseDocuments clears it on
     * every linked warehouse document, so those documents never create visits of their own.
     */
    private var _createVisit: Boolean = true
    protected var _financialDocument: FinancialDocument? = null

    /**
     * Hold document attibutes and values by document
     */
    protected var _docAttributeValueList: List<AttributeValue>? = null

    /**
     * List of [DocumentTax]
     */
    protected var _documentTaxList: MutableList<DocumentTax> = ArrayList()

    /**
     * List of [Attribute]
     */
    private var _attrs: List<Attribute>? = null

    /**
     * Attribute services are set from outside through setAttrServiceList. The Add validation takes
     * each required attribute's value from here, and the last matching service wins.
     */
    private var _attrServicelList: List<DocumentDetailAttributeService>? = null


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
     * Writes the backing fields directly. Unlike the customerId setter, it loads no customer,
     * regenerates no number and sends no notification. Both ids become 0 rather than null.
     */
    internal fun setEmptyCustomer() {
        _customerId = 0
        _payerId = 0
    }

    fun getIsPostponeDocument(): Boolean? {
        return _isPostponeDocument
    }

    /**
     * Turning postponement on parks the document: a PZ first saves its current status in
     * initialStatus, then the status becomes KPostponed and the extended status is looked up by
     * the PostponedExtStatus name. Turning it off clears the extended status and picks the next
     * status from the variant, the type and the current status, as traced in the branches below.
     * The property change is sent before the status is touched.
     */
    @Throws(Exception::class)
    fun setIsPostponeDocument(isPostponeDocument: Boolean?) {
        _isPostponeDocument = isPostponeDocument
        this.onPropertyChange("IsPostponeDocument", isPostponeDocument)

        // Only PZ takes a snapshot of its status, because only the PZ branches below consult
        // initialStatus when the document comes back.
        if (_isPostponeDocument == true) {
            if (type != null && type == DocumentType.PZ.value) {
                initialStatus = status
            }
            status = DocumentStatus.KPostponed.value
            //find postponed ext status
            docStatusExtId = DocStatusExtRepository(null).getIdByName(PostponedExtStatus)
        } else {
            // 0 replaces whatever extended status the postponement had set, so un-postponing never
            // leaves the postponed extended status behind.
            docStatusExtId = 0
            val isMobileStorekeeper = Variant.getVariant() === ApplicationVariant.MobileStorekeeper
            val statusIsKPostponed = status != null && status == DocumentStatus.KPostponed.value
            val statusIsKReceivedForEdit = status != null && status == DocumentStatus.KReceivedForEdit.value

            // && binds tighter than ||, so the null check guards only the first comparison. A null
            // type simply fails all the other comparisons, which gives false overall.
            val typeReservationCheck = type != null && type == DocumentType.ZamowienieDost.value
            || type == DocumentType.ZamowienieOdb.value
            || type == DocumentType.Wz.value
            || type == DocumentType.PZ.value
            || type == DocumentType.PW.value
            || type == DocumentType.RW.value

            // In the storekeeper variant, a listed type whose status is already KReceivedForEdit
            // keeps its status unchanged.
            if (typeReservationCheck && isMobileStorekeeper && statusIsKReceivedForEdit) {
                // nothing to do here - keep existing status
            } else if (isMobileStorekeeper && typeReservationCheck && statusIsKPostponed) {
                // For a storekeeper returning a listed type from KPostponed, a non-PZ document
                // goes back to KReceivedForEdit. A PZ does so only if its saved initialStatus was
                // KReceivedForEdit; otherwise it becomes KNew.
                if (type == null || type != DocumentType.PZ.value) {
                    status = DocumentStatus.KReceivedForEdit.value
                } else {
                    if (initialStatus == null || initialStatus != DocumentStatus.KReceivedForEdit.value) {
                        status = DocumentStatus.KNew.value
                    } else {
                        status = DocumentStatus.KReceivedForEdit.value
                    }
                }
            } else {
                // In every other case a non-PZ document becomes KNew. A PZ follows the same
                // initialStatus rule: an initialStatus of KReceivedForEdit gives KReceivedForEdit,
                // while null or any other saved status gives KNew.
                if (type == null || type != DocumentType.PZ.value) {
                    status = DocumentStatus.KNew.value
                } else {
                    if (initialStatus == null || initialStatus != DocumentStatus.KReceivedForEdit.value) {
                        status = DocumentStatus.KNew.value
                    } else {
                        status = DocumentStatus.KReceivedForEdit.value
                    }
                }
            }
        }
    }

    /**
     * Set from status by the full constructor and again when a PZ is postponed; nothing else
     * writes it. It therefore remembers the status the document had before postponement, or the
     * status it was loaded with.
     */
    var initialStatus: Int?
        get() = _initialStatus
        private set(status) {
            _initialStatus = status
        }


    /**
     * _stockChange and _reservedChange default to false and are copied by clone. Nothing in this
     * class sets them.
     */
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

    /**
     * These backing fields are public. Writing them directly skips whatever the matching property
     * or setter does, such as notifications and modified().
     */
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

    /**
     * manageSingleRODocument reads this flag: true forces RO creation regardless of the
     * SettlementOfPackagings parameter. The constructors store their argument directly, without
     * notifying.
     */
    var createRO: Boolean?
        get() = _createRO
        @Throws(Exception::class)
        set(createRO) {
            _createRO = createRO
            this.onPropertyChange("CreateRO", createRO)
        }

    /**
     * Defaults to null, not false, so listeners can see three states: unset, true and false.
     */
    var sendToKsef: Boolean?
        get() = _sendToKsef
        @Throws(Exception::class)
        set(sendToKsef) {
            _sendToKsef = sendToKsef
            this.onPropertyChange("SendToKsef", sendToKsef)
        }

    /**
     * Maps warehouse document number to warehouse id for documents created while this is an RO
     * with a source document. setWarehouseId replaces it with a copy of the map it is given.
     */
    protected var _sourceDocumentNumbers: MutableMap<String, Int> = HashMap()

    /**
     * Created in the init block, and it stays null if that creation throws.
     */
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

    /**
     * Maps document number to warehouse id for the warehouse documents this document creates.
     * initAndAddWarehouseDocument adds one entry per document and passes the map on to that
     * document's setWarehouseId.
     */
    private var _documentNumbers: MutableMap<String, Int> = HashMap()

    /**
     * Stores the caller's map itself, not a copy. initAndAddWarehouseDocument relies on this to
     * give the source document the same map instance that it keeps filling.
     */
    fun setDocumentNumbers(documentNumbers: MutableMap<String, Int>) {
        _documentNumbers = documentNumbers
    }

    /**
     * Normally written by the worthNet setter as the C-formatted net value, with a comma as
     * decimal separator.
     */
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

    /**
     * Written by the discount setter and by calculateValue as the discount rounded to two places,
     * with a comma separator. The setter is private, so the text always follows the numeric
     * discount.
     */
    var discountText: String?
        get() = _discountText
        @Throws(Exception::class)
        private set(discountText) {
            _discountText = discountText
            this.onPropertyChange("DiscountText", discountText)
        }


    /**
     * Loaded from customerId by the full constructor and by the customerId setter. There is no
     * setter of its own.
     */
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
    /**
     * The database-mapped backing fields below are filled directly by the full constructor and by
     * clone, which bypass the setters. Loading or cloning a document therefore fires no change
     * notifications and starts no cascades.
     */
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
    /**
     * _paid holds 0 or 1. AddPayment sets it to 1 when the payments reach the gross value.
     */
    private var _paid: Int? = null
    private var _remarks: String? = null
    private var _techRemarks: String? = null
    private var _contactId: Int? = null
    private var _remoteDelFlag: Int? = null
    private var _printCount: Int? = null
    private var _docStatusExtId: Int? = null
    private var _docStatusExtRemarks: String? = null
    /**
     * _numberValue is the third key of compareTo, after type and warehouse.
     */
    private var _numberValue: Int? = null
    /**
     * The full constructor always starts this at zero, whatever arguments it receives.
     */
    private var _currentPayAmount: BigDecimal? = null
    private var _prevDocumentId: Int? = null
    private var _version: Int? = null
    private var _currencySymbol: String? = null
    private var _childDocId: Int? = null
    private var _childDocNumber: String? = null


    /**
     * _DocType_docWh and _priceForm_docWh back the docType_docWh and priceForm_docWh properties.
     * The priceForm_docWh getter overwrites _priceForm_docWh from priceForm on every read.
     */
    private var _DocType_docWh: Int? = null
    private var _priceForm_docWh: Int? = null
    /**
     * _routeKindId is set through routeKindId by handleRouteKind, and manageVisit copies it onto
     * the visit.
     */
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
     * Defaults to false, so a fresh document is not postponed until setIsPostponeDocument(true) is
     * called.
     */
    protected var _isPostponeDocument: Boolean? = false

    protected var _stockChange: Boolean? = false
    protected var _reservedChange: Boolean? = false
    private var _routeDetail: RouteDetail? = null
    protected var _customer: Customer? = null
    private var _bill: Bill? = null
    protected var _tradeOperationType: TradeOperationType? = null
    /**
     * This list is public and mutable. The getters sort it in place, calculateValue walks it, and
     * the validation methods flag its rows.
     */
    var _documentDetails: MutableList<DocumentDetail> = ArrayList()
    var _tradeDocument: Document? = null
    /**
     * The RO paths in initAndAddWarehouseDocument check this field to decide whether numbers and
     * source data come from the source document.
     */
    private var _sourceDocument: Document? = null
    private var _wzWithoutTradeDocument: Boolean? = false

    /**
     * Set only by subclasses, through setHasCustomerContext.
     */
    private var _hasCustomerContext: Boolean = false

    /**
     * Holds the warehouse documents collected or created by manageWarehouseDocuments and the RO
     * methods. Code that loops over this list while the loop body can add to it must iterate a
     * copy, as manageRODocuments does.
     */
    protected var _warehouseDocuments: MutableList<Document> = ArrayList()
    protected var _orderDocuments: MutableList<Document> = ArrayList()

    /**
     * Computed once by calculateMaxDiscount, on the first discount assignment that finds a
     * customer loaded, and reused afterwards. A later customer change does not recompute it.
     */
    private var _maxDiscount: java.math.BigDecimal? = null

    /**
     * Defaults to false, but the constructors overwrite it with their createRO argument, which may
     * be null.
     */
    protected var _createRO: Boolean? = false
    protected var _sendToKsef: Boolean? = null
    private var _ksefId: String? = null
    private var _ksefRequestDate: Date? = null

    //currency
    private var _currencySymbol_toShow: String? = null
    private var _currencyWorthPayments: java.math.BigDecimal? = null
    private var _currentPayCurrencyAmount: java.math.BigDecimal? = null
    /**
     * _currencyId_toShow and _currencyConverter_toShow are read through getters that fall back to
     * 1 and to one respectively.
     */
    private var _currencyId_toShow: Int? = null
    private var _currencyConverter_toShow: java.math.BigDecimal? = null

    protected var _discountText: String? = null


    companion object {
        private const val EmptyCustomerId = 0

        const val messageCannotCopy = "Ten dokument nie może być skopiowany."
        const val messageResourceAssignment = "Nie masz uprawnień do wystawiania dokumentów z magazynu"

        /**
         * One shared Entity descriptor of the Document type, passed by every constructor that does
         * not receive an entity of its own.
         */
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
         * setIsPostponeDocument looks up the extended status id by this exact name, so it must
         * match the stored status name.
         */
        @JvmField
        val PostponedExtStatus = "Odłożony w czasie"

        /**
         * Loads the document without a document context.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun find(documentId: Int): Document? {
            return find(documentId, DocumentContextType.NoContext)
        }

        /**
         * The repository result is cast, so the repository must return a Document or null.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun findBySourceDocNumber(number: String?): Document? {
            return DocumentRepository(null).findBySourceDocNumber(number) as Document?
        }

        /**
         * Looks the document up by its DocumentId identity in the given context. The cast yields
         * null when nothing is found.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun find(documentId: Int, documentContext: DocumentContextType?): Document? {
            return DocumentRepository(null)
                    .find(EntityIdentity("DocumentId", documentId), documentContext) as Document?
        }
        /**
         * getValidateInfo matches on these names, so they must equal the property names the bound
         * views ask to validate.
         */
        private const val WAREHOUSE_PROPERTY_ID = "WarehouseId"
        private const val ROUTE_KIND_PROPERTY_ID = "RouteKindId"
        private const val SIGNATURE_ASSIGNMENT_CUSTOMER_PROPERTY_ID = "SignatureAssignmentCustomerId"
        private const val DELIVERY_ADDRESS_PROPERTY_ID = "DeliveryAddressId"
        private const val TARGET_WAREHOUSE_PROPERTY_ID = "TargetWarehouseId"
        private const val DELIVERY_FORM_PROPERTY_ID = "DeliveryFormId"
        private const val DISCOUNT_MODE_PROPERTY = "DiscountMode"
        private const val NUMBER_VALUE_PROPERTY = "NumberValue"
        private const val CURRENT_PAY_AMOUNT_PROPERTY = "CurrentPayAmount"
        private const val NUMBER_PROPERTY = "Number"
        private const val ISSUE_DATE_PROPERTY = "IssueDate"
        private const val SELL_DATE_PROPERTY = "SellDate"
        private const val ISSUE_PLACE_PROPERTY = "IssuePlace"
        private const val COMPLETION_DATE_PROPERTY = "CompletionDate"
        private const val PRIORITY_PROPERTY = "Priority"
        private const val PAYMENT_FORM_ID_PROPERTY = "PaymentFormId"
        private const val PAYMENT_TERM_PROPERTY = "PaymentTerm"
        private const val PAYMENT_DATE_PROPERTY = "PaymentDate"
        private const val AUTO_RESERVATION_PROPERTY = "AutoReservation"
        private const val CUSTOMER_ID_PROPERTY = "CustomerId"
        private const val PRICE_FORM_DOC_WH_PROPERTY = "PriceForm_docWh"
        private const val DOC_TYPE_DOCWH_PROPERTY = "DocType_docWh"
        private const val REMARKS_PROPERTY = "Remarks"
        private const val SOURCE_DOC_NUMBER_PROPERTY = "SourceDocNumber"
        private const val DISCOUNT_PROPERTY = "Discount"
        private const val ADD_PROPERTY = "Add"
    }

    private var _copyDocument: Boolean = false
    private var _runBehavior: Boolean = false

    /**
     * Notifies under RouteKindId. The customerId setter also refreshes the behaviors bound to this
     * name, because handleRouteKind may have changed it.
     */
    var routeKindId: Int?
        get() {
            return _routeKindId
        }
        @Throws(Exception::class)
        set(routeKindId) {
            this._routeKindId = routeKindId
            this.onPropertyChange("RouteKindId", routeKindId)
        }

    /**
     * Backed by _routeDetail, which handleRouteKind and manageVisit also fill.
     */
    var visit: RouteDetail?
        get() = _routeDetail
        set(routeDetail) {
            _routeDetail = routeDetail
        }


    private var _worthNetText: String? = null
    private var _worthGrossText: String? = null

    /**
     * Called once at the end of each calculateValue, after all totals, currency values and texts
     * are written.
     */
    private var _onValueChange: OnValueChange? = null

    /**
     * Called by handleCustomerIdChange after the number is regenerated and before
     * setDataAfterSetCustomer.
     */
    private var _customerChange: OnValueChange? = null

    /**
     * Called by the number setter after its notification.
     */
    private var _numberChange: OnValueChange? = null

    /**
     * Only setNumberEditable writes this flag, and only ever to true.
     */
    private var _docNumberEditable: Boolean = false

    /**
     * Derived from the currency symbol during construction and never taken as an argument.
     */
    private var _currencyId: Int? = null

    private var _initialStatus: Int? = null

    private var _fullIssueDate: Date? = null
    private var _visitDate: Date? = null

    /**
     * DetailsComparator orders the rows for the in-place sorts in getDocumentDetailsList and
     * getDocumentDetailsEntityList.
     */
    private val _detailsComparator = DetailsComparator() as Comparator<DocumentDetail>
    /**
     * -1 marks the parameter as not loaded. This field is declared above the init block, so its
     * initializer runs before loadParameters, which then replaces it with the parameter value or
     * 0. It keeps -1 only if the repository creation throws first; calculateMaxDiscount then skips
     * the customer discount entirely.
     */
    private var _maximumCounterPartyDiscountOffsetParameter: Int = -1

    private var _createAdditionalDocumentsAfterVerification: Int? = DocumentType.InvalidDocType.value

    private var _isOfferContinue: Boolean = false

    private var _currencyWorthNetText: String? = null
    private var _currencyWorthGrossText: String? = null

    /**
     * Null, or a zero equal to BigDecimal.ZERO, reads as one through currencyConverter.
     */
    private var _currencyConverter: java.math.BigDecimal? = null
    private var _currencyWorthNet: java.math.BigDecimal? = null
    private var _currencyWorthGross: java.math.BigDecimal? = null

    /**
     * null means not loaded. calculateValue resets it through refreshAvailableLoyaltyPointsCache,
     * and availableLoyaltyPoints loads it lazily otherwise.
     */
    private var _cachedAvailableLoyaltyPoints: java.math.BigDecimal? = null
    private var _docOrderProducer: DocumentOrderProducer? = null
    /**
     * Set by validateBelowMinMarkUpSaleOrRequest; it is null when no row produced a message.
     */
    private var _validationText: StringBuilder? = null
    private var _verificationDate: Date? = null
    private var _verificationEnded: Boolean? = null
    private var _worthGrossDeposit: java.math.BigDecimal? = null
    private var _worthNetDeposit: java.math.BigDecimal? = null

    private var _enableWarehouse: Boolean = true
    private val FieldReadOnlyMessage = "Dokument zablokowany. Usuwanie zabronione."
    private var _message: String = ""

    /**
     * Sorting happens on every call, so an index taken from an earlier call can point at a
     * different row once rows have been added.
     */
    fun getDocumentDetailsList(): MutableList<DocumentDetail> {
        Collections.sort(_documentDetails, _detailsComparator)
        return _documentDetails
    }

    /**
     * Runs after the superclass constructor and before any secondary constructor body. A failure
     * goes to ExceptionHandler and the object is still built. If the repository creation throws,
     * loadParameters is never reached.
     */
    init {
        try {
            _productUnitRepository = ProductUnitRepository(null)
            loadParameters()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }


    /**
     * A null user quantity counts as zero, so such rows are never counted.
     */
    fun getDocumentDetailsListCount(): Int {
        var listCount = 0;

        for (nextValue in _documentDetails) {
            val userQty = safeBigDecimal(nextValue.userQuantity)
            if (userQty.compareTo(BigDecimal.ZERO) != 0) {
                if (nextValue.state != EntityState.Deleted) {
                    listCount++;
                }
            }
        }

        return listCount;
    }

    /**
     * Returns the live list, with Deleted entries included.
     */
    fun getDocumentTaxList(): List<DocumentTax> {
        return _documentTaxList;
    }

    fun clearDocumentTaxList() {
        _documentTaxList.clear();
    }

    fun getDocumentDetailsEntityList(): List<IEntityElement> {
        Collections.sort(_documentDetails, _detailsComparator);
        return ArrayList(_documentDetails);
    }

    fun clearDocumentDetailsList() {
        _documentDetails.clear();
    }

    /**
     * Reassigning the same warehouse would not count as a change. The warehouse is therefore set
     * to null, which only notifies, and then back again, so the setter regenerates the number and
     * reruns setDataAfterSetWarehouse. This happens only when an order producer is attached. Both
     * calls also replace _sourceDocumentNumbers with a copy of _documentNumbers.
     */
    @Throws(Exception::class)
    fun reloadWarehouse() {
        if (getDocOrderProducer() != null) {
            val warehouseId: Int? = warehouseId
            setWarehouseId(null, _documentNumbers)
            setWarehouseId(warehouseId, _documentNumbers)
        }
    }

    /**
     * Matches on documentDetailId. A null id matches the first row that has no id yet, so among
     * several unsaved rows only the first can ever be found.
     */
    fun getDocumentDetailByIndex(detailId: Int?): DocumentDetail? {
        for (nextValue in _documentDetails) {
            val nextDetailId = nextValue.documentDetailId
            if ((detailId == null && nextDetailId == null) ||
                (detailId != null && nextDetailId != null && nextDetailId == detailId)
            ) {
                return nextValue
            }
        }

        return null
    }

    /**
     * Among rows of the given product, -1 returns the first one regardless of id. Otherwise both
     * ids must be non-null and equal, so a null detailId finds nothing.
     */
    fun getDocumentDetail(productUniqueId: Int?, detailId: Int?): DocumentDetail? {
        for (nextValue in _documentDetails) {
            if (nextValue.productUniqueId == productUniqueId) {
                val nextDetailId = nextValue.documentDetailId
                if (detailId == -1) {
                    return nextValue
                }

                if (detailId != null && nextDetailId != null) {
                    if (nextDetailId == detailId) {
                        return nextValue
                    }
                }
            }
        }

        return null
    }

    /**
     * The factory picks the row class from the document type. A document without an issue date
     * gets no row: the created row is dropped and null is returned. Otherwise the row is
     * initialized against this document and its issue date, added, and the totals are
     * recalculated.
     */
    @Throws(Exception::class)
    fun createNewDocumentDetail(productUniqueId: Int?, documentDetailId: Int?): DocumentDetail? {

        val documentDetail: DocumentDetail? =
            DocumentDetailFactory().createDocumentDetail(type, productUniqueId, documentDetailId)

        if (documentDetail == null) {
            return null
        }

        val issueDate = _issueDate

        if (issueDate == null) {
            return null
        }

        documentDetail.initialize(this, issueDate, false)

        addDetail(documentDetail)

        return documentDetail
    }

    fun setSelectedDocumentDetail(documentDetail: DocumentDetail?) {
        _selectedDocumentDetail = documentDetail
    }

    fun getSelectedDocumentDetail(): DocumentDetail? {
        return _selectedDocumentDetail
    }

    /**
     * With calculateValue false, the caller must run calculateValue later. addAllDetails instead
     * adds a whole batch and recalculates once.
     */
    @Throws(Exception::class)
    fun addDetail(detail: DocumentDetail, calculateValue: Boolean) {
        _documentDetails.add(detail)

        if (calculateValue) {
            calculateValue()
        }
    }

    @Throws(Exception::class)
    fun addDetail(detail: DocumentDetail) {
        addDetail(detail, true);
    }

    /**
     * Totals are recalculated once for the batch, and loyalty reconciliation runs afterwards.
     * Reconciliation can clear paidWithPoints on rows after the totals have already been computed.
     */
    @Throws(Exception::class)
    fun addAllDetails(details: List<DocumentDetail>) {
        _documentDetails.addAll(details);

        calculateValue();

        reconcileLoyaltyPointsOnLoad()
    }

    /**
     * Taxes added here survive only until the next calculateValue. That call zeroes every tax,
     * then drops or marks Deleted those that no row matches.
     */
    @Throws(Exception::class)
    fun addAllTaxes(taxList: List<DocumentTax>) {
        _documentTaxList.addAll(taxList);

        calculateValue();
    }

    fun addTradeDocument(document: Document?) {
        _tradeDocument = document
    }

    val tradeDocument: Document?
        get() {
            return this._tradeDocument
        }

    /**
     * Appends without checking for duplicates.
     */
    fun addAllWarehouseDocuments(warehouseDocuments: List<Document>) {
        _warehouseDocuments.addAll(warehouseDocuments);
    }

    fun addAllOrderDocuments(orderDocuments: List<Document>) {
        _orderDocuments.addAll(orderDocuments);
    }

    fun getOrderDocuments(): List<Document> {
        Collections.sort(_orderDocuments);
        return _orderDocuments;
    }

    fun getWarehouseDocuments(): List<Document> {
        Collections.sort(_warehouseDocuments);
        return _warehouseDocuments;
    }

    /**
     * This property is open, and unlike most header fields it neither notifies nor calls
     * modified(). The same holds for deliveryFormId and documentDirection.
     */
    open var deliveryAddressId: Int?
        get() {
            return this._deliveryAddressId
        }
        set(deliveryAddressId) {
            this._deliveryAddressId = deliveryAddressId
        }

    var deliveryFormId: Int?
        get() {
            return this._deliveryFormId
        }
        set(deliveryFormId) {
            this._deliveryFormId = deliveryFormId
        }

    var documentDirection: String?
        get() {
            return this._documentDirection
        }
        set(documentDirection) {
            this._documentDirection = documentDirection
        }

    /**
     * Zeroes every tax total, then drops the taxes that were never saved and marks the saved ones
     * Deleted. calculateValue revives a Deleted tax to Changed when a row with its code appears.
     * Only codes with no live rows stay Deleted, and those are left out of the totals.
     */
    @Throws(Exception::class)
    private fun clearDocumentTax() {
        val temporaryTaxList: MutableList<DocumentTax> = ArrayList()
        for (tax in _documentTaxList) {
            tax.setWorthNet(BigDecimal.ZERO)
            tax.setWorthGross(BigDecimal.ZERO)
            tax.setWorthTax(BigDecimal.ZERO)
            tax.setTaxValue(BigDecimal.ZERO)

            if (tax.state == EntityState.New) {
                temporaryTaxList.add(tax)
            } else {
                tax.state = EntityState.Deleted
            }
        }

        // taxes that were never saved are dropped, saved ones are only marked as deleted
        _documentTaxList.removeAll(temporaryTaxList)
    }

    /**
     * Rebuilds the header totals from the rows in three passes. First the taxes are cleared. Next
     * each live row's fully discounted worth is added to the DocumentTax of its tax code. Then
     * each New or Changed tax gets the header discount or a VAT recount and is summed into the
     * header. Currency values and texts follow, and the value listener is told last. Rows with
     * zero user quantity or Deleted state contribute nothing.
     */
    @Throws(Exception::class)
    fun calculateValue() {
        var documentWorthNet = BigDecimal.ZERO
        var documentWorthGross = BigDecimal.ZERO
        var documentWorthNetDeposit = BigDecimal.ZERO
        var documentWorthGrossDeposit = BigDecimal.ZERO
        var documentDiscountWorthNet = BigDecimal.ZERO
        var documentDiscountWorthGross = BigDecimal.ZERO
        clearDocumentTax()

        // Runs before the rows are read, so later loyalty checks use a balance refreshed for this
        // pass.
        refreshAvailableLoyaltyPointsCache()

        for (documentDetail in _documentDetails) {
            if (safeBigDecimal(documentDetail.userQuantity)
                    .compareTo(BigDecimal.ZERO) != 0
                && documentDetail.state != EntityState.Deleted
            ) {
                // The header discount must reach the row before its worth values are read below. A
                // null mode is passed as mode 0.
                documentDetail.setHeaderDiscount(
                    HdrDiscountMode.getType(_discountMode ?: 0), _discount
                )
                val documentDetailTaxValue = documentDetail.taxCode

                var documentTax: DocumentTax? = null
                // Tax codes match case-insensitively and the first match wins. A tax marked
                // Deleted by clearDocumentTax is revived as Changed because a row still uses it.
                for (tax in _documentTaxList) {
                    val taxCode = tax.taxCode
                    if (taxCode != null && taxCode.equals(
                            documentDetailTaxValue,
                            ignoreCase = true
                        )
                    ) {
                        if (tax.state == EntityState.Deleted) {
                            tax.state = EntityState.Changed
                        }

                        documentTax = tax;
                        break
                    }
                }

                // This is the first row with this code, so a new tax entry is created and tied to
                // this document's id.
                if (documentTax == null) {
                    documentTax = DocumentTax()
                    _documentTaxList.add(documentTax)
                    documentTax.setDocumentId(_documentId)
                    documentTax.setTaxCode(documentDetailTaxValue)
                }
                // Once a tax group is marked as deposit it stays so: the flag is recomputed only
                // while it is false or unset. One deposit row therefore makes the whole group a
                // deposit group, and clearDocumentTax does not reset the flag.
                if (documentTax._isDeposit != null) {
                    if (!documentTax._isDeposit!!) {
                        documentTax.deposit = documentDetail.productType != null &&
                                documentDetail.productType == ProductTypeType.Deposit.value
                    }
                } else {
                    documentTax.deposit =
                        documentDetail.productType != null &&
                                documentDetail.productType == ProductTypeType.Deposit.value
                }

                // Always update taxValue from the document detail
                documentTax.setTaxValue(documentDetail.taxValue)

                // With RecountVAT, only one side is summed: gross unless the price form is KNetto,
                // and net otherwise. The other side is derived from the tax group total further
                // down.
                if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                    //nalezy przeliczac brutto dla nettto i netto dla brutto
                    if (_priceForm == null ||
                        _priceForm != PriceForm.KNetto.value
                    ) {
                        documentTax.addWorthGross(documentDetail.worthGrossAllDiscounts)
                    } else {
                        documentTax.addWorthNet(documentDetail.worthNetAllDiscounts)
                    }
                } else {
                    documentTax.addWorthNet(documentDetail.worthNetAllDiscounts)
                    documentTax.addWorthGross(documentDetail.worthGrossAllDiscounts)
                }

                // Deposit rows are also summed separately, whatever the RecountVAT setting.
                if (documentDetail.productType != null &&
                    (documentDetail.productType == ProductTypeType.Deposit.value)
                ) {
                    documentTax.addWorthNetDeposit(documentDetail.worthNetAllDiscounts)
                    documentTax.addWorthGrossDeposit(documentDetail.worthGrossAllDiscounts)
                }
            }
        }

        val isDocumentHeaderDiscountEnabled =
            ParameterManager.getBoolean(ParameterType.DiscountHeader)

        // Taxes still Deleted at this point had no live row and are left out of the totals.
        for (tax in _documentTaxList) {
            if (tax.state == EntityState.New || tax.state == EntityState.Changed) {
                var worthNet = tax.getWorthNet()
                if (worthNet == null) {
                    worthNet = BigDecimal.ZERO
                }

                var worthGross = tax.getWorthGross()
                if (worthGross == null) {
                    worthGross = BigDecimal.ZERO
                }

                var worthNetDeposit = tax.getWorthNetDeposit()
                if (worthNetDeposit == null) {
                    worthNetDeposit = BigDecimal.ZERO
                }

                var worthGrossDeposit = tax.getWorthGrossDeposit()
                if (worthGrossDeposit == null) {
                    worthGrossDeposit = BigDecimal.ZERO
                }

                var discountWorthNet = BigDecimal.ZERO
                var discountWorthGross = BigDecimal.ZERO

                // When the DiscountHeader parameter is off, the header percentage _discount is
                // applied to each tax group here, so _discount must not be null. For a gross price
                // form, with OneHundredth at 0.01: a gross of 123.00 and a discount of -10 give a
                // discount of -12.30 and a gross of 110.70. The net is 110.70 less
                // DocumentMath.vatB of it at the group's rate.
                if (!isDocumentHeaderDiscountEnabled) {
                    if (_priceForm == null ||
                        _priceForm != PriceForm.KNetto.value
                    ) {
                        discountWorthGross = worthGross.multiply(
                            _discount!!.multiply(
                                DocumentMath.OneHundredth, MathContext.DECIMAL128
                            ), MathContext.DECIMAL128
                        )
                        discountWorthGross = DocumentMath.roundToBigDecimal(discountWorthGross, 2)

                        worthGross = worthGross.add(discountWorthGross, MathContext.DECIMAL128)
                        worthNet = worthGross.subtract(
                            DocumentMath.vatB(
                                worthGross, tax.getTaxValue() ?: BigDecimal.ZERO
                            )
                        )

                        discountWorthNet = discountWorthGross.subtract(
                            DocumentMath.vatB(
                                discountWorthGross,
                                tax.getTaxValue() ?: BigDecimal.ZERO
                            ), MathContext.DECIMAL128
                        )
                    } else {
                        // For a net price form, the same percentage is applied to the net total.
                        // Gross is rebuilt as net plus DocumentMath.vatN, and the gross discount
                        // is derived from the net discount in the same way.
                        discountWorthNet = worthNet.multiply(
                            _discount!!.multiply(
                                DocumentMath.OneHundredth, MathContext.DECIMAL128
                            ), MathContext.DECIMAL128
                        )
                        discountWorthNet = DocumentMath.roundToBigDecimal(discountWorthNet, 2)

                        worthNet = worthNet.add(discountWorthNet, MathContext.DECIMAL128)

                        worthGross = worthNet.add(
                            DocumentMath.vatN(
                                worthNet, tax.getTaxValue() ?: BigDecimal.ZERO
                            )
                        )

                        discountWorthGross = discountWorthNet.add(
                            DocumentMath.vatN(
                                discountWorthNet,
                                tax.getTaxValue() ?: BigDecimal.ZERO
                            ), MathContext.DECIMAL128
                        )
                    }
                } else if (ParameterManager.getBoolean(ParameterType.RecountVAT, false)) {
                    if (_priceForm == null ||
                        _priceForm != PriceForm.KNetto.value
                    ) {
                        worthNet = worthGross.subtract(
                            DocumentMath.vatB(
                                worthGross, tax.getTaxValue() ?: BigDecimal.ZERO
                            )
                        )
                    } else {
                        worthGross = worthNet.add(
                            DocumentMath.vatN(
                                worthNet, tax.getTaxValue() ?: BigDecimal.ZERO
                            )
                        )
                    }
                }

                // The tax is whatever remains between gross and net, rounded to two places, so it
                // follows from the two totals and not directly from the rate.
                var getWorthTax = worthGross.subtract(worthNet, MathContext.DECIMAL128)
                getWorthTax = DocumentMath.roundToBigDecimal(getWorthTax, 2)

                tax.setWorthNet(worthNet)
                tax.setWorthGross(worthGross)
                tax.setWorthTax(getWorthTax)

                documentWorthNet = documentWorthNet.add(worthNet, MathContext.DECIMAL128)
                documentWorthGross = documentWorthGross.add(worthGross, MathContext.DECIMAL128)
                // Deposit totals count only for groups flagged as deposit.
                if (tax.getDeposit() != null && tax.getDeposit()!!) {
                    documentWorthNetDeposit =
                        documentWorthNetDeposit.add(worthNetDeposit, MathContext.DECIMAL128)
                    documentWorthGrossDeposit =
                        documentWorthGrossDeposit.add(worthGrossDeposit, MathContext.DECIMAL128)
                }

                documentDiscountWorthNet =
                    documentDiscountWorthNet.add(discountWorthNet, MathContext.DECIMAL128)
                documentDiscountWorthGross =
                    documentDiscountWorthGross.add(discountWorthGross, MathContext.DECIMAL128)
            }
        }

        // These assignments go through the setters. Each one notifies, worthNet and worthGross
        // refresh their texts, and worthGross reruns updateWplataBiezaca(false).
        worthNet = documentWorthNet
        worthGross = documentWorthGross
        worthNetDeposit = documentWorthNetDeposit
        worthGrossDeposit = documentWorthGrossDeposit

        // Applies to foreign currency only. Kotlin != uses BigDecimal.equals, which also compares
        // scale, so a rate of 1.00 still takes this path, and dividing by it leaves the value
        // unchanged. Example: a net of 430.00 at a rate of 4.30 gives 100.00. Setting
        // currencyWorthGross also rebuilds worthGross from the currency value through
        // getBackBaseValueFromCurrencyValue.
        if (!FinancialDocument.isPLN(currencySymbol)) {
            val currencyConverter = currencyConverter
            if (currencyConverter != null && currencyConverter != BigDecimal(1)) {
                val currencyDocumentWorthNet =
                    documentWorthNet.divide(currencyConverter, 2, RoundingMode.HALF_UP)
                currencyWorthNet = currencyDocumentWorthNet

                val currencyDocumentWorthGross =
                    documentWorthGross.divide(currencyConverter, 2, RoundingMode.HALF_UP)
                currencyWorthGross = currencyDocumentWorthGross
            }
        }

        // The texts are computed whenever the rate is known, even at rate one, and use a comma as
        // decimal separator.
        if (!FinancialDocument.isPLN(currencySymbol)) {
            val currencyConverter = currencyConverter
            if (currencyConverter != null) {
                val currencyDocumentWorthNet = documentWorthNet.divide(
                    currencyConverter,
                    2,
                    RoundingMode.HALF_UP
                )
                val currencyDocumentWorthNetText = ValueFormatter.formatBigDecimalValue(
                    currencyDocumentWorthNet,
                    "C"
                )
                currencyWorthNetText = currencyDocumentWorthNetText!!.replace(".", ",")

                val currencyDocumentWorthGross = documentWorthGross.divide(
                    currencyConverter,
                    2,
                    RoundingMode.HALF_UP
                )
                val currencyDocumentWorthGrossText = ValueFormatter.formatBigDecimalValue(
                    currencyDocumentWorthGross,
                    "C"
                )
                currencyWorthGrossText = currencyDocumentWorthGrossText!!.replace(".", ",")
            }
        }

        // The header discount totals are sums over the tax groups. They stay zero when the
        // DiscountHeader parameter is on.
        discountWorthNet = documentDiscountWorthNet
        discountWorthGross = documentDiscountWorthGross

        // discountText is refreshed here too, so it matches the discount even when the discount
        // setter was bypassed.
        if (_discount != null) {
            var discountText = DocumentMath.roundToText(_discount!!, 2)
            discountText = if (discountText != null) discountText.replace(".", ",") else ""
            this.discountText = discountText
        }

        if (_onValueChange != null) {
            _onValueChange!!.changed()
        }
    }

    fun getVisitDate(): Date? {
        return _visitDate;
    }

    /**
     * Uses the deprecated local-time hour and minute accessors. A date whose hour and minute are
     * both zero goes through SysUtils.getDateWithoutTime, and any other date is stored as given.
     * For example, 08:15 is kept, while 00:00:30 is passed on.
     */
    fun setVisitDate(visitDate: Date) {
        if (visitDate.hours != 0 || visitDate.minutes != 0) {
            _visitDate = visitDate;
        } else {
            _visitDate = SysUtils.getDateWithoutTime(visitDate);
        }
    }

    /**
     * Adds the MoveOrderDate parameter (default 1) in days to the visit date. For example, a visit
     * on day 10 with the parameter at 3 yields day 13 at the same time of day. The visit date must
     * be set first, because Calendar.setTime cannot take null.
     */
    fun initCompletionDate(): Date {
        val visitDate = _visitDate

        val plannedOrderDeliveryDateDays = ParameterManager.getInteger(
            ParameterType.MoveOrderDate, 1
        )

        val calendar = Calendar.getInstance()
        calendar.time = visitDate
        calendar.add(Calendar.DAY_OF_MONTH, plannedOrderDeliveryDateDays)

        return calendar.time
    }

    /**
     * Sets PLN at rate one through setCurrencySymbol(1). If that throws, only the currency id is
     * set to 1.
     */
    constructor() : this(_entity) {
        try {
            setCurrencySymbol(1)
        } catch (exc: Exception) {
            _currencyId = 1
        }
    }

    /**
     * The identity is applied after the base constructor has reset the collections.
     */
    constructor(entity: Entity, identity: EntityIdentity?) : this(entity) {
        super.setIdentity(identity)
    }

    /**
     * Every public constructor ends here. The collections already have empty initial values, and
     * these lines give each instance fresh ones again.
     */
    private constructor(entity: Entity) : super(entity) {
        _documentDetails = ArrayList()
        _documentTaxList = ArrayList()
        _warehouseDocuments = ArrayList()
        _orderDocuments = ArrayList()
        _documentNumbers = HashMap()
    }



    //region Variables

    constructor(documentId: Int?, type: Int?, subType: Int?, status: Int?,
                warehouseId: Int?, customerId: Int?, payerId: Int?,
                userId: Int?, number: String?, issueDate: Date?,
                sellDate: Date?, issuePlace: String?, createDate: Date?,
                completionDate: Date?, priceForm: Int?, autoReservation: Int?,
                priority: Int?, paymentFormId: Int?, paymentTerm: Int?,
                paymentDate: Date?, sourceDocId: Int?, sourceDocNumber: String?,
                sourceDocDate: Date?, discount: BigDecimal?, discountMode: Int?,
                discountWorthNet: BigDecimal?, discountWorthGross: BigDecimal?, worthNet: BigDecimal?,
                worthGross: BigDecimal?, worthPayments: BigDecimal?, paid: Int?,
                remarks: String?, techRemarks: String?, contactId: Int?, remoteDelFlag: Int?,
                printCount: Int?, docStatusExtId: Int?, docStatusExtRemarks: String?,
                numberValue: Int?, targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?,
                currencySymbol: String?, currencyWorthNet: BigDecimal?, currencyWorthGross: BigDecimal?,
                currencyConverter: BigDecimal?, childDocId: Int?, childDocNumber: String?,
                deliveryAddressId: Int?, deliveryNumber: String?, shippingCompanyId: Int?,
                attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?,
                deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?
    ) : this(_entity, documentId, type, subType, status, warehouseId, customerId, payerId, userId,
            number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm, autoReservation,
            priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber, sourceDocDate,
            discount, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross, worthPayments,
            paid, remarks, techRemarks, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks,
            numberValue, targetWarehouseId, prevDocumentId, version,
            deliveryAddressId, deliveryNumber, shippingCompanyId, attributeValueBinarySignatureCustomerId,
            attributeValueBinarySignatureUserId, deliveryFormId, documentDirection, createRO) {

        // The full constructor cannot see the symbol, so the symbol is stored here and the
        // currency id is recomputed from it: null or PLN gives 1, and any other symbol is looked
        // up.
        _currencySymbol = currencySymbol;
        _currencyId = if (null != currencySymbol && "PLN" != currencySymbol) FinancialDocument.findCurrencyId(currencySymbol) else 1;
        _childDocId = childDocId;
        _childDocNumber = childDocNumber;
        _currencyWorthNet = currencyWorthNet;
        _currencyWorthGross = currencyWorthGross;
        _currencyConverter = currencyConverter;

    }

    constructor(documentId: Int?, type: Int?, subType: Int?, status: Int?,
                warehouseId: Int?, customerId: Int?, payerId: Int?,
                userId: Int?, number: String?, issueDate: Date?,
                sellDate: Date?, issuePlace: String?, createDate: Date?,
                completionDate: Date?, priceForm: Int?, discount: Int?,
                priority: Int?, paymentFormId: Int?, paymentTerm: Int?,
                paymentDate: Date?, sourceDocId: Int?, sourceDocNumber: String?,
                sourceDocDate: Date?, discountVal: BigDecimal?, discountMode: Int?,
                discountWorthNet: BigDecimal?, discountWorthGross: BigDecimal?, worthNet: BigDecimal?,
                worthGross: BigDecimal?, worthPayments: BigDecimal?, paid: Int?,
                remarks: String?, techRemarks: String?, contactId: Int?, remoteDelFlag: Int?,
                printCount: Int?, docStatusExtId: Int?, docStatusExtRemarks: String?,
                numberValue: Int?, targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?,
                currencySymbol: String?, currencyWorthNet: BigDecimal?, currencyWorthGross: BigDecimal?,
                currencyConverter: BigDecimal?, childDocId: Int?, childDocNumber: String?,
                deliveryAddressId: Int?, deliveryNumber: String?, shippingCompanyId: Int?,
                attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?,
                creatorUserId: Int?, deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?
    ) : this(_entity, documentId, type, subType, status, warehouseId, customerId, payerId, userId,
            number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm, discount,
            priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber, sourceDocDate,
            discountVal, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross, worthPayments,
            paid, remarks, techRemarks, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks,
            numberValue, targetWarehouseId, prevDocumentId, version,
            deliveryAddressId, deliveryNumber, shippingCompanyId, attributeValueBinarySignatureCustomerId,
            attributeValueBinarySignatureUserId, deliveryFormId, documentDirection, createRO) {

        // Same currency handling as above, plus the creator user id, which the full constructor
        // does not take.
        _currencySymbol = currencySymbol;
        _childDocId = childDocId;
        _childDocNumber = childDocNumber;
        _currencyWorthNet = currencyWorthNet;
        _currencyWorthGross = currencyWorthGross;
        _currencyConverter = currencyConverter;
        _creatorUserId = creatorUserId;
        _currencyId = if (null != currencySymbol && "PLN" != currencySymbol) FinancialDocument.findCurrencyId(currencySymbol) else 1;

    }

    constructor(documentId: Int?, type: Int?, subType: Int?, status: Int?,
                warehouseId: Int?, customerId: Int?, payerId: Int?,
                userId: Int?, number: String?, issueDate: Date?,
                sellDate: Date?, issuePlace: String?, createDate: Date?,
                completionDate: Date?, priceForm: Int?, discount: Int?,
                priority: Int?, paymentFormId: Int?, paymentTerm: Int?,
                paymentDate: Date?, sourceDocId: Int?, sourceDocNumber: String?,
                sourceDocDate: Date?, discountVal: BigDecimal?, discountMode: Int?,
                discountWorthNet: BigDecimal?, discountWorthGross: BigDecimal?, worthNet: BigDecimal?,
                worthGross: BigDecimal?, worthPayments: BigDecimal?, paid: Int?,
                remarks: String?, techRemarks: String?, contactId: Int?, remoteDelFlag: Int?,
                printCount: Int?, docStatusExtId: Int?, docStatusExtRemarks: String?,
                numberValue: Int?, targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?,
                currencySymbol: String?,
                deliveryAddressId: Int?, deliveryNumber: String?, shippingCompanyId: Int?,
                attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?,
                creatorUserId: Int?, deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?
    ) : this(_entity, documentId, type, subType, status, warehouseId, customerId, payerId, userId,
            number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm, discount,
            priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber, sourceDocDate,
            discountVal, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross, worthPayments,
            paid, remarks, null, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks,
            numberValue, targetWarehouseId, prevDocumentId, version,
            deliveryAddressId, deliveryNumber, shippingCompanyId, attributeValueBinarySignatureCustomerId,
            attributeValueBinarySignatureUserId, deliveryFormId, documentDirection, createRO) {

        // This overload has no currency amounts or rate, so only the symbol and its id are set,
        // and currencyConverter then reads as one.
        _currencySymbol = currencySymbol;
        _currencyId = if (null != currencySymbol && "PLN" != currencySymbol) FinancialDocument.findCurrencyId(currencySymbol) else 1;
        _creatorUserId = creatorUserId;

    }

    constructor(documentId: Int?, type: Int?, subType: Int?, status: Int?,
                warehouseId: Int?, customerId: Int?, payerId: Int?,
                userId: Int?, number: String?, issueDate: Date?,
                sellDate: Date?, issuePlace: String?, createDate: Date?,
                completionDate: Date?, priceForm: Int?, discount: Int?,
                priority: Int?, paymentFormId: Int?, paymentTerm: Int?,
                paymentDate: Date?, sourceDocId: Int?, sourceDocNumber: String?,
                sourceDocDate: Date?, discountVal: BigDecimal?, discountMode: Int?,
                discountWorthNet: BigDecimal?, discountWorthGross: BigDecimal?, worthNet: BigDecimal?,
                worthGross: BigDecimal?, worthPayments: BigDecimal?, paid: Int?,
                remarks: String?, techRemarks: String?, contactId: Int?, remoteDelFlag: Int?,
                printCount: Int?, docStatusExtId: Int?, docStatusExtRemarks: String?,
                numberValue: Int?, targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?,
                currencySymbol: String?,
                deliveryAddressId: Int?, deliveryNumber: String?, shippingCompanyId: Int?,
                attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?,
                deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?
    ) : this(_entity, documentId, type, subType, status, warehouseId, customerId, payerId, userId,
            number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm, discount,
            priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber, sourceDocDate,
            discountVal, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross, worthPayments,
            paid, remarks, null, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks,
            numberValue, targetWarehouseId, prevDocumentId, version,
            deliveryAddressId, deliveryNumber, shippingCompanyId, attributeValueBinarySignatureCustomerId,
            attributeValueBinarySignatureUserId, deliveryFormId, documentDirection, createRO) {

        // Same as the previous overload, but without a creator user id.
        _currencySymbol = currencySymbol;
        _currencyId = if (null != currencySymbol && "PLN" != currencySymbol) FinancialDocument.findCurrencyId(currencySymbol) else 1;

    }

    constructor(documentId: Int?, type: Int?, subType: Int?, status: Int?,
                warehouseId: Int?, customerId: Int?, payerId: Int?,
                userId: Int?, number: String?, issueDate: Date?,
                sellDate: Date?, issuePlace: String?, createDate: Date?,
                completionDate: Date?, priceForm: Int?, discount: Int?,
                priority: Int?, paymentFormId: Int?, paymentTerm: Int?,
                paymentDate: Date?, sourceDocId: Int?, sourceDocNumber: String?,
                sourceDocDate: Date?, discountVal: BigDecimal?, discountMode: Int?,
                discountWorthNet: BigDecimal?, discountWorthGross: BigDecimal?, worthNet: BigDecimal?,
                worthGross: BigDecimal?, worthPayments: BigDecimal?, paid: Int?,
                remarks: String?, techRemarks: String?, contactId: Int?, remoteDelFlag: Int?,
                printCount: Int?, docStatusExtId: Int?, docStatusExtRemarks: String?,
                numberValue: Int?, targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?,
                deliveryAddressId: Int?, deliveryNumber: String?, shippingCompanyId: Int?,
                attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?,
                creatorUserId: Int?, deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?
    ) : this(_entity, documentId, type, subType, status, warehouseId, customerId, payerId, userId,
            number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm, discount,
            priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber, sourceDocDate,
            discountVal, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross, worthPayments,
            paid, remarks, null, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks,
            numberValue, targetWarehouseId, prevDocumentId, version,
            deliveryAddressId, deliveryNumber, shippingCompanyId, attributeValueBinarySignatureCustomerId,
            attributeValueBinarySignatureUserId, deliveryFormId, documentDirection, createRO) {

        // There is no currency symbol here, so the symbol stays null and reads as PLN, and the id
        // stays 1 as set by the full constructor.
        _creatorUserId = creatorUserId;

    }

    constructor(documentId: Int?, type: Int?, subType: Int?, status: Int?,
                warehouseId: Int?, customerId: Int?, payerId: Int?,
                userId: Int?, number: String?, issueDate: Date?,
                sellDate: Date?, issuePlace: String?, createDate: Date?,
                completionDate: Date?, priceForm: Int?, discount: Int?,
                priority: Int?, paymentFormId: Int?, paymentTerm: Int?,
                paymentDate: Date?, sourceDocId: Int?, sourceDocNumber: String?,
                sourceDocDate: Date?, discountVal: BigDecimal?, discountMode: Int?,
                discountWorthNet: BigDecimal?, discountWorthGross: BigDecimal?, worthNet: BigDecimal?,
                worthGross: BigDecimal?, worthPayments: BigDecimal?, paid: Int?,
                remarks: String?, contactId: Int?, remoteDelFlag: Int?,
                printCount: Int?, docStatusExtId: Int?, docStatusExtRemarks: String?,
                numberValue: Int?, targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?,
                deliveryAddressId: Int?, deliveryNumber: String?, shippingCompanyId: Int?,
                attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?,
                creatorUserId: Int?, deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?
    ) : this(_entity, documentId, type, subType, status, warehouseId, customerId, payerId, userId,
            number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm, discount,
            priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber, sourceDocDate,
            discountVal, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross, worthPayments,
            paid, remarks, null, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks,
            numberValue, targetWarehouseId, prevDocumentId, version,
            deliveryAddressId, deliveryNumber, shippingCompanyId, attributeValueBinarySignatureCustomerId,
            attributeValueBinarySignatureUserId, deliveryFormId, documentDirection, createRO) {

        // Currency stays PLN with id 1, as in the previous overload; only the creator user is
        // added.
        _creatorUserId = creatorUserId;

    }

    /**
     * This overload sets nothing beyond the full constructor: no creator user, and currency PLN
     * with id 1.
     */
    constructor(documentId: Int?, type: Int?, subType: Int?, status: Int?,
                warehouseId: Int?, customerId: Int?, payerId: Int?,
                userId: Int?, number: String?, issueDate: Date?,
                sellDate: Date?, issuePlace: String?, createDate: Date?,
                completionDate: Date?, priceForm: Int?, discount: Int?,
                priority: Int?, paymentFormId: Int?, paymentTerm: Int?,
                paymentDate: Date?, sourceDocId: Int?, sourceDocNumber: String?,
                sourceDocDate: Date?, discountVal: BigDecimal?, discountMode: Int?,
                discountWorthNet: BigDecimal?, discountWorthGross: BigDecimal?, worthNet: BigDecimal?,
                worthGross: BigDecimal?, worthPayments: BigDecimal?, paid: Int?,
                remarks: String?, contactId: Int?, remoteDelFlag: Int?,
                printCount: Int?, docStatusExtId: Int?, docStatusExtRemarks: String?,
                numberValue: Int?, targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?,
                deliveryAddressId: Int?, deliveryNumber: String?, shippingCompanyId: Int?,
                attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?,
                deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?
    ) : this(_entity, documentId, type, subType, status, warehouseId, customerId, payerId, userId,
            number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm, discount,
            priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber, sourceDocDate,
            discountVal, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross, worthPayments,
            paid, remarks, null, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks,
            numberValue, targetWarehouseId, prevDocumentId, version,
            deliveryAddressId, deliveryNumber, shippingCompanyId, attributeValueBinarySignatureCustomerId,
            attributeValueBinarySignatureUserId, deliveryFormId, documentDirection, createRO) {

    }

    /**
     * Builds the identity from documentId before any field is set. The status also seeds
     * initialStatus, and the current pay amount always starts at zero whatever the arguments.
     */
    constructor(entity: Entity, documentId: Int?, type: Int?, subType: Int?, status: Int?,
                warehouseId: Int?, customerId: Int?, payerId: Int?,
                userId: Int?, number: String?, issueDate: Date?,
                sellDate: Date?, issuePlace: String?, createDate: Date?,
                completionDate: Date?, priceForm: Int?, autoReservation: Int?,
                priority: Int?, paymentFormId: Int?, paymentTerm: Int?,
                paymentDate: Date?, sourceDocId: Int?, sourceDocNumber: String?,
                sourceDocDate: Date?, discount: BigDecimal?, discountMode: Int?,
                discountWorthNet: BigDecimal?, discountWorthGross: BigDecimal?, worthNet: BigDecimal?,
                worthGross: BigDecimal?, worthPayments: BigDecimal?, paid: Int?,
                remarks: String?, techRemarks: String?, contactId: Int?, remoteDelFlag: Int?,
                printCount: Int?, docStatusExtId: Int?, docStatusExtRemarks: String?,
                numberValue: Int?, targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?,
                deliveryAddressId: Int?, deliveryNumber: String?, shippingCompanyId: Int?,
                attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?,
                deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?

    ) : this(entity, EntityIdentity("DocumentId", documentId)) {

        this._documentId = documentId;

        this._type = type;

        this._subType = subType;

        this._status = status;

        // A PZ loaded already postponed has initialStatus KPostponed. Un-postponing it without
        // postponing it first therefore gives KNew.
        this._initialStatus = status;

        this._warehouseId = warehouseId;

        this._customerId = customerId;

        this._payerId = payerId;

        this._userId = userId;

        this._number = number;

        this._issueDate = issueDate;

        this._sellDate = sellDate;

        this._issuePlace = issuePlace;

        this._createDate = createDate;

        this._completionDate = completionDate;

        this._priceForm = priceForm;

        this._autoReservation = autoReservation;

        this._priority = priority;

        this._paymentFormId = paymentFormId;

        this._paymentTerm = paymentTerm;

        this._paymentDate = paymentDate;

        this._sourceDocId = sourceDocId;

        this._sourceDocNumber = sourceDocNumber;

        this._sourceDocDate = sourceDocDate;

        this._discount = discount;

        this._discountMode = discountMode;

        this._discountWorthNet = discountWorthNet;

        this._discountWorthGross = discountWorthGross;

        this._worthNet = worthNet;

        this._worthGross = worthGross;

        this._worthPayments = worthPayments;

        this._paid = paid;

        this._remarks = remarks;

        this._techRemarks = techRemarks;

        this._contactId = contactId;

        this._remoteDelFlag = remoteDelFlag;

        this._printCount = printCount;

        this._docStatusExtId = docStatusExtId;

        this._docStatusExtRemarks = docStatusExtRemarks;

        this._numberValue = numberValue;

        // BigDecimal(0.0) is exactly zero.
        this._currentPayAmount = BigDecimal(0.0);

        this._targetWarehouseId = targetWarehouseId;

        this._prevDocumentId = prevDocumentId;

        this._version = version;

        this._deliveryAddressId = deliveryAddressId;

        this._deliveryNumber = deliveryNumber;

        this._shippingCompanyId = shippingCompanyId;

        this._attributeValueBinarySignatureCustomerId = attributeValueBinarySignatureCustomerId;

        this._attributeValueBinarySignatureUserId = attributeValueBinarySignatureUserId;

        this._deliveryFormId = deliveryFormId;

        this._documentDirection = documentDirection;

        this._createRO = createRO;

        // No symbol or PLN maps to currency id 1; other symbols are looked up
        val currencySymbol = _currencySymbol
        // This constructor never sets _currencySymbol, so here it is still null and the result is
        // always 1. The overloads that take a symbol set the id again afterwards.
        _currencyId = if (null != currencySymbol && "PLN" != currencySymbol) {
            FinancialDocument.findCurrencyId(currencySymbol)
        } else {
            1
        }

        // The customer is loaded eagerly so that handleRouteKind can take the route kind from the
        // visit on the create date, which was stored above. A failure is reported and construction
        // continues.
        if (null != _customerId) {
            try {
                val tmpCustomerId = _customerId!!
                _customer = Customer.find(tmpCustomerId)
                handleRouteKind()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
    }

    /**
     * A missing parameter and a failed read both give 0. calculateMaxDiscount treats 0 as using
     * the customer discount with no offset.
     */
    private fun loadParameters() {
        try {

            val tmpMaximumCounterPartyDiscountOffsetParameter =
                    ParameterManager.getInteger(ParameterType.MaximumCounterPartyDiscountOffset)
            _maximumCounterPartyDiscountOffsetParameter = tmpMaximumCounterPartyDiscountOffsetParameter ?: 0
        } catch (ex: Exception) {
            _maximumCounterPartyDiscountOffsetParameter = 0
        }
    }

    /**
     * Starts from Const.KMaxRabat. When the offset parameter is 0 or more, the customer's default
     * discount (or zero) is taken and a positive offset is subtracted. The result is raised back
     * to KMaxRabat if it fell below it. Example: a default discount of 10 and an offset of 3 give
     * 7, which is kept unless KMaxRabat is above 7. This runs only while _maxDiscount is unset and
     * a customer is loaded.
     */
    private fun calculateMaxDiscount() {
        if (null == _maxDiscount && null != _customer) {
            _maxDiscount = Const.KMaxRabat;

            if (_maximumCounterPartyDiscountOffsetParameter == 0 || _maximumCounterPartyDiscountOffsetParameter > 0) {
                if (null != _customer!!.defDiscount) {
                    _maxDiscount = _customer!!.defDiscount;
                }

                if (null == _maxDiscount) {
                    _maxDiscount = BigDecimal.ZERO;
                }

                if (_maximumCounterPartyDiscountOffsetParameter > 0) {
                    _maxDiscount = _maxDiscount!!.subtract(BigDecimal(_maximumCounterPartyDiscountOffsetParameter), MathContext.DECIMAL128);
                }
            }

            if (_maxDiscount!!.compareTo(Const.KMaxRabat) < 0) {
                _maxDiscount = Const.KMaxRabat;
            }
        }
    }

    //endregion



    public override fun clone(): Any {
        // The copy's class follows this instance's subclass, and any other subclass throws
        // CloneNotSupportedException. Header fields go through Cloner.clone, rows and taxes are
        // cloned one by one, and the customer object is shared with the original. Currency fields,
        // linked order and warehouse documents, listeners and attribute values are not copied
        // here.
        val documentClone: Document
        if (this is DocumentTradeBL)
            documentClone = DocumentTradeBL()
        else if (this is DocumentOrderBL)
            documentClone = DocumentOrderBL()
        else if (this is DocumentWarehouseBL)
            documentClone = DocumentWarehouseBL()
        else
            throw CloneNotSupportedException("Ta instancja dokumentu nie obsługuje kolonowania.")

        documentClone._documentId = Cloner.clone(this._documentId)
        documentClone._type = Cloner.clone(this._type)
        documentClone._subType = Cloner.clone(this._subType)
        documentClone._status = Cloner.clone(this._status)
        documentClone._warehouseId = Cloner.clone(this._warehouseId)
        documentClone._targetWarehouseId = Cloner.clone(this._targetWarehouseId)
        documentClone._prevDocumentId = Cloner.clone(this._prevDocumentId)
        documentClone._customerId = Cloner.clone(this._customerId)
        documentClone._payerId = Cloner.clone(this._payerId)
        documentClone._userId = Cloner.clone(this._userId)
        documentClone._number = Cloner.clone(this._number)
        documentClone._issueDate = Cloner.clone(this._issueDate)
        documentClone._fullIssueDate = Cloner.clone(this._fullIssueDate)
        documentClone._sellDate = Cloner.clone(this._sellDate)
        documentClone._createDate = Cloner.clone(this._createDate)
        documentClone._completionDate = Cloner.clone(this._completionDate)
        documentClone._issuePlace = Cloner.clone(this._issuePlace)
        documentClone._priceForm = Cloner.clone(this._priceForm)
        documentClone._autoReservation = Cloner.clone(this._autoReservation)
        documentClone._priority = Cloner.clone(this._priority)
        documentClone._paymentFormId = Cloner.clone(this._paymentFormId)
        documentClone._paymentTerm = Cloner.clone(this._paymentTerm)
        documentClone._paymentDate = Cloner.clone(this._paymentDate)
        documentClone._sourceDocId = Cloner.clone(this._sourceDocId)
        documentClone._sourceDocNumber = Cloner.clone(this._sourceDocNumber)
        documentClone._sourceDocDate = Cloner.clone(this._sourceDocDate)
        documentClone._discount = Cloner.clone(this._discount)
        documentClone._discountMode = Cloner.clone(this._discountMode)
        documentClone._discountWorthNet = Cloner.clone(this._discountWorthNet)
        documentClone._discountWorthGross = Cloner.clone(this._discountWorthGross)
        documentClone._worthNet = Cloner.clone(this._worthNet)
        documentClone._worthGross = Cloner.clone(this._worthGross)
        documentClone._worthPayments = Cloner.clone(this._worthPayments)
        documentClone._paid = Cloner.clone(this._paid)
        documentClone._remarks = Cloner.clone(this._remarks)
        documentClone._techRemarks = Cloner.clone(this._techRemarks)
        documentClone._contactId = Cloner.clone(this._contactId)
        documentClone._remoteDelFlag = Cloner.clone(this._remoteDelFlag)
        documentClone._printCount = Cloner.clone(this._printCount)
        documentClone._docStatusExtId = Cloner.clone(this._docStatusExtId)
        documentClone._docStatusExtRemarks = Cloner.clone(this._docStatusExtRemarks)
        documentClone._numberValue = Cloner.clone(this._numberValue)
        documentClone._version = Cloner.clone(this._version)
        documentClone._customer = this._customer

        documentClone._worthNetText = Cloner.clone(this._worthNetText)
        documentClone._worthGrossText = Cloner.clone(this._worthGrossText)
        documentClone._discountText = Cloner.clone(this._discountText)

        documentClone._documentDetails = ArrayList()
        this._documentDetails?.let {
            for (documentDetail in it)
                documentClone._documentDetails!!.add(documentDetail.clone() as DocumentDetail)
        }

        documentClone._documentTaxList = ArrayList()
        this._documentTaxList?.let {
            for (documentTax in it)
                documentClone._documentTaxList!!.add(documentTax.clone() as DocumentTax)
        }

        // The trade operation type is re-resolved from its value, so it must be set on the
        // original.
        documentClone._tradeOperationType = TradeOperationType.getTradeOperationType(this._tradeOperationType!!.value)
        documentClone._visitDate = Cloner.clone(this._visitDate)

        documentClone._stockChange = Cloner.clone(this._stockChange)
        documentClone._reservedChange = Cloner.clone(this._reservedChange)

        return documentClone
    }

    var docAttributeValueList: List<AttributeValue>?
        get() = _docAttributeValueList
        set(value) {
            _docAttributeValueList = value
        }

    /**
     * Returns true as soon as any attribute value is a non-empty string. Null values and an unset
     * list count as no value.
     */
    fun hasAttributeValue(): Boolean {
        docAttributeValueList?.let { attributeValueList ->
            attributeValueList.forEach { attributeValue ->
                attributeValue.value?.let { attrValue ->
                    if (attrValue.isNotEmpty())
                        return true
                }

            }
        }

        return false;
    }

    var documentId: Int?
        get() = _documentId
        set(value) {
            _documentId = value
            onPropertyChange("DocumentId", value)
            modified()
        }

    var type: Int?
        get() = _type
        set(value) {
            _type = value
            onPropertyChange("Type", value)
            modified()
        }

    var subType: Int?
        get() = _subType
        set(value) {
            _subType = value
            onPropertyChange("SubType", value)
            modified()
        }

    var status: Int?
        get() = _status
        set(value) {
            _status = value
            onPropertyChange("Status", value)
            modified()
        }

    var verificationDate: Date?
        get() = _verificationDate
        set(value) {
            _verificationDate = value
            onPropertyChange("VerificationDate", value)
            modified()
        }

    var fullIssueDate: Date?
        get() = _fullIssueDate
        set(value) {
            _fullIssueDate = value
            onPropertyChange("FullIssueDate", value)
            modified()
        }

    /**
     * The change is measured before the value is stored. handleWarehouseIdChange runs before the
     * notification, so any number regeneration and setDataAfterSetWarehouse finish before
     * listeners hear of WarehouseId.
     */
    var warehouseId: Int?
        get() = _warehouseId
        set(value) {
            val changed = _warehouseId != value
            _warehouseId = value
            handleWarehouseIdChange(changed)
            onPropertyChange("WarehouseId", _warehouseId)
            modified()
        }

    /**
     * Zapamiętuje numery dokumentów źródłowych i ustawia magazyn.
     */
    fun setWarehouseId(warehouseId: Int?, sourceDocumentNumbers: Map<String, Int>) {
        // toMutableMap makes a copy, so later additions to the caller's map are not seen here. The
        // map is stored before the assignment, so it is in place when the setter regenerates the
        // number.
        _sourceDocumentNumbers = sourceDocumentNumbers.toMutableMap()
        this.warehouseId = warehouseId
    }

    private fun handleWarehouseIdChange(changed: Boolean) {
        // Clearing the warehouse, or setting the same one again, does nothing here.
        if (this.warehouseId != null && changed) {
            generateDocumentNumber()
            setDataAfterSetWarehouse()
        }
    }

    /**
     * After the change is handled, the behaviors bound to RouteKindId are refreshed, because
     * handleRouteKind may have changed the route kind.
     */
    var customerId: Int?
        get() = _customerId
        set(value) {
            val changed = _customerId != value
            _customerId = value
            handleCustomerIdChange(changed)
            onPropertyChange("CustomerId", _customerId)
            modified()
            onPropertyBehaviorChange(getBehaviors("RouteKindId"))
        }

    /**
     * Only a real change to a non-null id reloads the customer. The payer becomes the customer's
     * payer or, if it has none, the customer itself; an unknown customer leaves payer 0. The
     * number is then regenerated, the customer listener is told, and setDataAfterSetCustomer runs,
     * in that order.
     */
    private fun handleCustomerIdChange(changed: Boolean) {
        val customerId = _customerId
        if (customerId != null && changed) {
            _customer = Customer.find(customerId)
            _customer?.let {
                _payerId = it.payerId
                if (payerId == null)
                    _payerId = customerId
                // The default payment form is read before the order lookup, because that lookup
                // may set paymentFormId itself.
                val defPaymentFormId = Cloner.clone(it.defPaymentFormId)
                setPaymentFormIdFromOrder()
                // The default is used only while paymentFormId is still null. A form set earlier,
                // whether by an order or before the customer change, is kept.
                if (paymentFormId == null)
                    paymentFormId = defPaymentFormId
                handleRouteKind()
            } ?: run {
                _payerId = 0
            }
            generateDocumentNumber()
            _customerChange?.changed()
            setDataAfterSetCustomer()
        }
    }

    /**
     * Applies to invoices only. For each linked order in sorted order, the first live row with
     * non-zero quantity that refers to that order copies the order's payment form. A later order
     * overwrites an earlier one, so the last order with a linked row decides. Row quantities must
     * not be null.
     */
    private fun setPaymentFormIdFromOrder() {
        if (_type != null && _type == DocumentType.Faktura.value) {
            getOrderDocuments()?.let { orders ->
                if (orders.size > 0) {
                    for (orderDocument in orders) {
                        val documentId = orderDocument.documentId
                        for (documentDetail in _documentDetails!!) {
                            if (documentDetail.quantity!!.compareTo(BigDecimal.ZERO) != 0 &&
                                documentDetail.getState() !== EntityState.Deleted &&
                                documentDetail.orderDocumentId == documentId
                            ) {
                                orderDocument.paymentFormId?.let { paymentFormId = it }
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Needs both a customer and a create date. The route kind comes from the customer's visit for
     * the create date when one is found, and otherwise from the customer. Either way it goes
     * through the notifying routeKindId setter.
     */
    private fun handleRouteKind() {
        _customer?.let { customer ->
            _createDate?.let {
                _routeDetail = RouteDetail.getVisit(it, customer, false)
                if (_routeDetail != null)
                    routeKindId = _routeDetail!!.routeKindId
                else
                    routeKindId = customer.routeKindId
            }
        }
    }

    var payerId: Int?
        get() = _payerId
        set(value) {
            _payerId = value
            onPropertyChange("PayerId", _payerId)
            modified()
        }

    var creatorUserId: Int?
        get() = _creatorUserId
        set(value) {
            _creatorUserId = value
            onPropertyChange("CreatorUserId", _creatorUserId)
            modified()
        }

    var userId: Int?
        get() = _userId
        set(value) {
            _userId = value
            onPropertyChange("UserId", _userId)
            modified()
        }

    var number: String?
        get() = _number
        set(value) {
            _number = value
            onPropertyChange("Number", _number)
            modified()
            _numberChange?.changed()
        }

    /**
     * Dates compare by value. Null to null is no change, while null to a date, or a date to null,
     * is a change.
     */
    var issueDate: Date?
        get() = _issueDate
        set(value) {
            val changed = _issueDate?.let { value == null || it.compareTo(value) != 0 } ?: (value != null)
            _issueDate = value
            handleIssueDateChange(changed)
            onPropertyChange("IssueDate", _issueDate)
            modified()
        }

    /**
     * A new issue date is copied into sellDate, and paymentDate is set to the issue date plus
     * paymentTerm days. The paymentDate setter then recomputes the term from the dates; with a
     * term of 14 it normally gets 14 again, the term setter sees no change, and the chain stops.
     * With a null term, the payment date equals the issue date and the term becomes 0. The date
     * that the term setter then sets is equal to the current one, which ends the chain too.
     */
    private fun handleIssueDateChange(changed: Boolean) {
        if (issueDate != null && changed) {
            sellDate = Cloner.clone(issueDate!!)
            val date = Cloner.clone(_issueDate!!)
            val calendar = GregorianCalendar()
            calendar.time = date
            _paymentTerm?.let {
                calendar.add(Calendar.DATE, it)
            }
            paymentDate = calendar.time
        }
    }

    var sellDate: Date?
        get() = _sellDate
        set(value) {
            _sellDate = value
            onPropertyChange("SellDate", _sellDate)
            modified()
        }

    var issuePlace: String?
        get() = _issuePlace
        set(value) {
            _issuePlace = value
            onPropertyChange("IssuePlace", _issuePlace)
            modified()
        }

    /**
     * Stored without notification.
     */
    var createDate: Date?
        get() = _createDate
        set(value) {
            _createDate = value
            modified()
        }

    var completionDate: Date?
        get() = _completionDate
        set(value) {
            _completionDate = value
            onPropertyChange("CompletionDate", _completionDate)
            modified()
        }

    /**
     * Every row gets the same price form before the totals are rebuilt. Listeners are notified
     * under the name PriceFrom.
     */
    var priceForm: Int?
        get() = _priceForm
        set(value) {
            _priceForm = value
            for (documentDetail in _documentDetails!!)
                documentDetail.priceForm = PriceForm.getPriceForm(value)
            onPropertyChange("PriceFrom", _priceForm)
            calculateValue()
            modified()
        }

    var autoReservation: Int?
        get() = _autoReservation
        set(value) {
            _autoReservation = value
            onPropertyChange("AutoReservation", _autoReservation)
            changeDetailReservation()
            modified()
        }

    /**
     * A null mode changes nothing. Any non-zero mode turns each row's auto-reservation on and
     * copies its user quantity into its reserved quantity. Mode 0 only turns the flag off and
     * leaves reserved quantities as they were.
     */
    private fun changeDetailReservation() {
        var tempAutoReservation = this.autoReservation
        tempAutoReservation?.let {
            val isReservation = it != 0
            for (documentDetail in _documentDetails!!) {
                documentDetail.setisAutoReservation(isReservation)
                if (isReservation)
                    documentDetail.userReserved = documentDetail.userQuantity
            }
        }
    }

    var priority: Int?
        get() = _priority
        set(value) {
            _priority = value
            onPropertyChange("Prioryty", _priority)
            modified()
        }

    var paymentFormId: Int?
        get() = _paymentFormId
        set(value) {
            val changed = _paymentFormId != value
            _paymentFormId = value
            handlePaymentFormIdChange(changed)
            onPropertyChange("PaymentFormId", _paymentFormId)
            modified()
        }

    /**
     * A new payment form's receivables term is copied into paymentTerm, which in turn moves the
     * payment date. The current payment is then reset by updateWplataBiezaca(true). Clearing the
     * form does nothing, and a form missing from the dictionary keeps the old term.
     */
    private fun handlePaymentFormIdChange(changed: Boolean) {
        if (changed) {
            _paymentFormId?.let { paymentFormId ->
                val paymentFormDE = CachedDictionaryManager.getInstance()
                    .getDictionaryElement(EntityType.PaymentForm, paymentFormId) as PaymentForm?

                if (paymentFormDE != null) {
                    paymentTerm = Cloner.clone(paymentFormDE.termReceivables)
                }

                updateWplataBiezaca(true)
            }
        }
    }


    var sourceDocId: Int?
        get() = _sourceDocId
        set(value) {
            _sourceDocId = value
            onPropertyChange("SourceDocId", _sourceDocId)
            modified()

        }

    /**
     * Neither persisted nor notified; the RO paths read it.
     */
    var sourceDocument: Document?
        get() = _sourceDocument
        set(value) {
            _sourceDocument = value
        }
    var sourceDocNumber: String?
        get() = _sourceDocNumber
        set(value) {
            _sourceDocNumber = value
            onPropertyChange("SourceDocNumber", _sourceDocNumber)
            modified()
        }

    var sourceDocDate: java.util.Date?
        get() = _sourceDocDate
        set(value) {
            _sourceDocDate = value
            onPropertyChange("SourceDocDate", _sourceDocDate)
            modified()
        }
    /**
     * The payment date is the issue date plus the term, so the issue date must be set. Afterwards
     * the current payment is reset, as it is for a new payment form.
     */
    private fun handlePaymentTermChange(change: Boolean) {
        if (paymentTerm != null && change) {
            val calendar = GregorianCalendar()
            calendar.time = Cloner.clone(this._issueDate)
            calendar.add(GregorianCalendar.DAY_OF_MONTH, paymentTerm!!)
            paymentDate = calendar.time
            updateWplataBiezaca(true)
        }
    }

    // Recalculates the current payment amounts of a trade document; when wyzerujWplate is set
    // a non-cash payment of a new document is reset to zero.
    private fun updateWplataBiezaca(wyzerujWplate: Boolean) {
        // Applies to trade documents only, and only when both payment form and term are set. In
        // the cash case, an unsaved document pays its full gross and currency gross, and the
        // behaviors are refreshed for saved ones too. In the non-cash case, only unsaved documents
        // change: wyzerujWplate true zeroes both amounts, while false keeps the entered amounts
        // capped at the gross values. For example, 120 entered against a gross of 100 becomes 100.
        if (this is DocumentTradeBL) {

            if (this.paymentFormId != null && paymentTerm != null) {
                val documentTradeBL = this
                if (this.isPaidByCash) {
                    if (this.documentId == null) {
                        this.setCurrentPayAmount(Cloner.clone(this.worthGross))
                        this.currentPayCurrencyAmount = Cloner.clone(this.currencyWorthGross)
                    }
                    onPropertyBehaviorChange(documentTradeBL.getBehaviors("CurrentPayAmount"))
                    onPropertyBehaviorChange(documentTradeBL.getBehaviors("CurrentPayCurrencyAmount"))
                } else {
                    if (this.documentId == null) {

                        var wartoscWplataReczna: BigDecimal? = BigDecimal.ZERO
                        var wartoscWplataReczna2: BigDecimal? = BigDecimal.ZERO
                        if (!wyzerujWplate) {
                            wartoscWplataReczna = Cloner.clone(this.getCurrentPayAmount())
                            if (wartoscWplataReczna == null) {
                                wartoscWplataReczna = BigDecimal.ZERO
                            }

                            val wartoscBrutto = Cloner.clone(this.worthGross)
                            // Both the gross and the currency gross must be set here.
                            if (wartoscWplataReczna!!.compareTo(wartoscBrutto!!) > 0) {
                                wartoscWplataReczna = wartoscBrutto

                            }
                            wartoscWplataReczna2 = Cloner.clone(this.currentPayCurrencyAmount)
                            if (wartoscWplataReczna2 == null) {
                                wartoscWplataReczna2 = BigDecimal.ZERO
                            }

                            val wartoscBruttoWaluta = Cloner.clone(this.currencyWorthGross)
                            if (wartoscWplataReczna2!!.compareTo(wartoscBruttoWaluta!!) > 0) {
                                wartoscWplataReczna2 = wartoscBruttoWaluta

                            }

                        }

                        this.setCurrentPayAmount(wartoscWplataReczna)
                        this.currentPayCurrencyAmount = wartoscWplataReczna2
                        onPropertyBehaviorChange(documentTradeBL.getBehaviors("CurrentPayAmount"))
                        onPropertyBehaviorChange(documentTradeBL.getBehaviors("CurrentPayCurrencyAmount"))
                    }
                }

            }
        }
    }

    /**
     * Any difference counts as a change, including null to a number and back.
     */
    var paymentTerm: Int?
        get() = _paymentTerm
        set(value) {
            var isChanged: Boolean = false
            if (this._paymentTerm == null)
                isChanged = value != null
            else if (value != null)
                isChanged = this._paymentTerm != value
            else
                isChanged = true

            this._paymentTerm = value
            handlePaymentTermChange(isChanged)
            onPropertyChange("PaymentTerm", this._paymentTerm)
            modified()
        }
    // The payment term is the number of whole days between the issue date and the payment date.
    private fun handlePaymentDateChange(change: Boolean) {
        // Both dates must be set. Each is turned into a count of days since the epoch by integer
        // division, which drops the time of day first; day 24 minus day 10 gives a term of 14. The
        // term setter then moves the payment date only if the term really changed.
        if (paymentDate != null && change) {
            paymentTerm =
                ((paymentDate!!.time / 86400000L) - (issueDate!!.time / 86400000L)).toInt()
        }
    }

    var paymentDate: java.util.Date?
        get() = _paymentDate
        set(value) {
            var isChanged: Boolean = false
            if (_paymentDate == null)
                isChanged = value != null
            else if (value != null)
                isChanged = _paymentDate!!.compareTo(value) != 0
            else isChanged = true
            _paymentDate = value
            handlePaymentDateChange(isChanged)
            onPropertyChange("PaymentDate", _paymentDate)
            modified()

        }

    var worthNetDeposit: BigDecimal?
        get() = _worthNetDeposit
        set(value) {
            _worthNetDeposit = value
            onPropertyChange("WorthNetDeposit", _worthNetDeposit)
            modified()
        }
    var worthGrossDeposit: BigDecimal?
        get() = _worthGrossDeposit
        set(value) {
            _worthGrossDeposit = value
            onPropertyChange("WorthGrossDeposit", _worthGrossDeposit)
            modified()
        }

    /**
     * Listeners hear WorthNet before the text changes. The text uses the C format with commas.
     */
    var worthNet: BigDecimal?
        get() = _worthNet
        set(value) {
            _worthNet = value
            onPropertyChange("WorthNet", _worthNet)
            val strValue =
                ValueFormatter.formatBigDecimalValue(value, "C")
                    .replace(".", ",")

            worthNetText = strValue
            modified()
        }
    /**
     * Besides updating the text, a new gross recomputes the current payment through
     * updateWplataBiezaca(false). That call fills a cash document's payment and caps the entered
     * amounts of a non-cash one.
     */
    var worthGross: BigDecimal?
        get() = _worthGross
        set(value) {
            _worthGross = value
            onPropertyChange("WorthGross", _worthGross)
            val strValue =
                ValueFormatter.formatBigDecimalValue(value, "C")
            updateWplataBiezaca(false)
            worthGrossText = strValue.replace(".", ",")
            modified()
        }

    var paid: Int?
        get() = _paid
        set(value) {
            _paid = value
            onPropertyChange("Paid", _paid)
            modified()
        }
    var remarks: String?
        get() = _remarks
        set(value) {
            _remarks = value
            onPropertyChange("Remarks", _remarks)
            modified()
        }

    /**
     * Stores the remarks and marks the document modified without a property notification, so bound
     * views are not refreshed.
     */
    fun setRemarksWithNoProperty(rems: String?) {
        _remarks = rems
        modified()
    }

    var techRemarks: String?
        get() = _techRemarks
        set(value) {
            _techRemarks = value
            onPropertyChange("TechRemarks", _techRemarks)
            modified()
        }

    /**
     * Each read queries the AIRemarks repository for source id -1. It returns that record's
     * original remarks, or an empty string when there are none.
     */
    val orRemarks: String
        get() {
            val repository = AIRemarksRepository(null)
            val sourceRemarks = ""
            if (sourceRemarks.isEmpty()) {
                val aiRemarks: AIRemarks? = repository.getAIRemarksBySourceId(-1)
                val remarksOriginal = aiRemarks?.remarksOriginal
                if (remarksOriginal != null) {
                    return remarksOriginal
                }
            }
            return ""
        }

    var contactId: Int?
        get() = _contactId
        set(value) {
            _contactId = value
            onPropertyChange("ContactId", _contactId)
            modified()
        }
    var remoteDelFlag: Int?
        get() = _remoteDelFlag
        set(value) {
            _remoteDelFlag = value
            onPropertyChange("RemoteDelFlag", _remoteDelFlag)
            modified()
        }

    var printCount: Int?
        get() = _printCount
        set(value) {
            _printCount = value
            onPropertyChange("PrintCount", _printCount)
            modified()
        }

    var docStatusExtId: Int?
        get() = _docStatusExtId
        set(value) {
            _docStatusExtId = value
            onPropertyChange("DocStatusExtId", _docStatusExtId)
            modified()
        }

    val docStatusExtRemarks: String?
        get() {
            return this._docStatusExtRemarks
        }

    /**
     * Clamps the value between _maxDiscount (or KMaxRabat when there is none) and KMaxNarzut, then
     * refreshes the text and the totals. A null value throws at the first comparison. For example,
     * with _maxDiscount at 7, assigning 3 stores 7.
     */
    var discount: BigDecimal?
        get() = _discount
        set(value) {
            _discount = value

            calculateMaxDiscount()

            var maxLimitRab: BigDecimal? = _maxDiscount
            if (maxLimitRab == null) {
                maxLimitRab = Const.KMaxRabat
            }

            if (_discount!!.compareTo(maxLimitRab) < 0) {
                _discount = maxLimitRab
            }

            if (_discount!!.compareTo(Const.KMaxNarzut) > 0) {
                _discount = Const.KMaxNarzut
            }

            onPropertyChange("Discount", _discount)
            val strValue =
                DocumentMath.roundToText(_discount, 2)?.replace(".", ",") ?: ""
            discountText = strValue
            calculateValue()
            modified()
        }

    /**
     * Rows receive the mode in calculateValue, so the recalculation here applies it.
     */
    var discountMode: Int?
        get() = _discountMode
        set(value) {
            _discountMode = value
            onPropertyChange("DiscountMode", value)
            calculateValue()
            modified()
        }

    var discountWorthNet: BigDecimal?
        get() = _discountWorthNet
        set(value) {
            _discountWorthNet = value
            onPropertyChange("DiscountWorthNet", value)
            modified()
        }

    var discountWorthGross: BigDecimal?
        get() = _discountWorthGross
        set(value) {
            _discountWorthGross = value
            onPropertyChange("DiscountWorthGross", value)
            modified()
        }

    var worthPayments: BigDecimal?
        get() = _worthPayments
        set(value) {
            _worthPayments = value
            onPropertyChange("WorthPayments", value)
            modified()
        }

    val currencyId_toShow: Int
        get() {

            return if (_currencyId_toShow == null) 1
            else _currencyId_toShow!!
        }

    /**
     * The id is stored first. The Int overload of setCurrencySymbol_toShow then sets the symbol
     * and rate, and for null or 1 it also rewrites the id and uses PLN at rate one.
     */
    fun setCurrencyId_toShow(value: Int?) {
        _currencyId_toShow = value
        setCurrencySymbol_toShow(value)
    }

    /**
     * For other ids the currency list is scanned, and every match sets the symbol and rate. An id
     * with no match leaves the previous symbol and rate in place.
     */
    fun setCurrencySymbol_toShow(currencyID: Int?) {
        if (currencyID == null || currencyID == 1) {
            _currencyId_toShow = currencyID
            setCurrencySymbol_toShow("PLN")
            setCurrencyConverter_toShow(BigDecimal.ONE)
            return
        } else {
            val symbols = CurrencyListRepository(null).currencyList
            for (curr in symbols) {
                if (currencyID == curr.currencyId) {
                    setCurrencySymbol_toShow(curr.symbol)
                    setCurrencyConverter_toShow(curr.rate)
                }
            }
        }
    }

    val currencySymbol_toShow: String
        get() {
            return if (_currencySymbol_toShow == null) "PLN"
            else _currencySymbol_toShow!!
        }

    fun setCurrencySymbol_toShow(value: String?) {
        _currencySymbol_toShow = value
        onPropertyChange("CurrencySymbol_toShow", _currencySymbol_toShow)
    }

    val currencyConverter_toShow: BigDecimal
        get() {

            return if (_currencyConverter_toShow == null || _currencyConverter_toShow == BigDecimal.ZERO) BigDecimal.ONE
            else _currencyConverter_toShow!!
        }

    fun setCurrencyConverter_toShow(value: BigDecimal?) {
        _currencyConverter_toShow = value
        onPropertyChange("CurrencyConverter_toShow", _currencyConverter_toShow)
    }

    /**
     * The getter reads null as zero. In a foreign currency, the setter recomputes the
     * base-currency current payment from the document gross, this amount and the rate, through
     * FinancialDocument.getBackBaseValueFromCurrencyValue.
     */
    var currentPayCurrencyAmount: BigDecimal?
        get() {
            if (this._currentPayCurrencyAmount == null)
                return BigDecimal.ZERO
            return _currentPayCurrencyAmount

        }
        set(value) {
            _currentPayCurrencyAmount = value
            onPropertyChange("CurrentPayCurrencyAmount", _currentPayCurrencyAmount)

            if (!FinancialDocument.isPLN(this.currencySymbol)) {
                var wartoscDokBrutto = worthGross
                if (wartoscDokBrutto == null)
                    wartoscDokBrutto = BigDecimal.ZERO
                var wartoscWaluta = _currentPayCurrencyAmount
                if (wartoscWaluta == null)
                    wartoscWaluta = BigDecimal.ZERO
                setCurrentPayAmount(FinancialDocument.getBackBaseValueFromCurrencyValue(
                    wartoscDokBrutto!!, wartoscWaluta!!, currencyConverter
                ))
            }

            modified()
        }

    var currencyWorthNet: BigDecimal?
        get() = if (_currencyWorthNet == null) BigDecimal.ZERO else _currencyWorthNet
        set(value) {
            _currencyWorthNet = value
            onPropertyChange("CurrencyWorthNet", _currencyWorthNet)
            modified()
        }
    /**
     * In a foreign currency, the gross is rebuilt from the currency gross through
     * getBackBaseValueFromCurrencyValue. The worthGross setter runs updateWplataBiezaca, and it
     * runs once more below.
     */
    var currencyWorthGross: BigDecimal?
        get() = if (_currencyWorthGross == null) BigDecimal.ZERO else _currencyWorthGross
        set(value) {
            _currencyWorthGross = value
            onPropertyChange("CurrencyWorthGross", _currencyWorthGross)

            if (!FinancialDocument.isPLN(this.currencySymbol)) {
                var wartoscDokBrutto = worthGross
                if (wartoscDokBrutto == null)
                    wartoscDokBrutto = BigDecimal.ZERO
                var wartoscWaluta = _currencyWorthGross
                if (wartoscWaluta == null)
                    wartoscWaluta = BigDecimal.ZERO
                worthGross = FinancialDocument.getBackBaseValueFromCurrencyValue(
                    wartoscDokBrutto!!, wartoscWaluta!!, currencyConverter
                )
            }
            updateWplataBiezaca(false)
            modified()
        }

    var currencyWorthNetText: String?
        get() = _currencyWorthNetText
        set(value) {
            _currencyWorthNetText = value
            onPropertyChange("CurrencyWorthNetText", _currencyWorthNetText);

        }
    var currencyWorthGrossText: String?
        get() = _currencyWorthGrossText
        set(value) {
            _currencyWorthGrossText = value
            onPropertyChange("CurrencyWorthGrossText", _currencyWorthGrossText);
        }

    val currencyWorthPayments: BigDecimal?
        get() = if (this._currencyWorthPayments == null) BigDecimal.ZERO else this._currencyWorthPayments

    var ksefId: String?
        get() = _ksefId
        set(value) {
            _ksefId = value
            onPropertyChange("KsefId", _ksefId);
            modified()
        }

    var ksefRequestDate: java.util.Date?
        get() = _ksefRequestDate
        private set(value) {
            _ksefRequestDate = value
            onPropertyChange("KsefRequestDate", _ksefRequestDate);
            modified()
        }

    fun setCurrencyWorthPayments(currencyWorthPayments: BigDecimal?) {
        _currencyWorthPayments = currencyWorthPayments
        onPropertyChange("CurrencyWorthPayments", _currencyWorthPayments)
        modified()
    }

    /**
     * The id is stored first, then setCurrencySymbol loads the symbol and rate for it.
     */
    var currencyId: Int?
        get() = _currencyId
        set(value) {
            _currencyId = value
            setCurrencySymbol(value)
        }

    /**
     * null or 1 means PLN at rate one. Any other id is looked up in the currency list. If nothing
     * matches, the id stays set while the symbol and rate keep their old values.
     */
    fun setCurrencySymbol(currencyID: Int?) {
        if (currencyID == null || currencyID == 1) {
            _currencyId = currencyID
            setCurrencySymbol("PLN")
            setCurrencyConverter(BigDecimal.ONE)
            return
        } else {
            val symbols = CurrencyListRepository(null).currencyList
            for (curr in symbols) {
                if (currencyID == curr.currencyId) {
                    setCurrencySymbol(curr.symbol)
                    setCurrencyConverter(curr.rate)
                }
            }
        }

    }

    fun setCurrencySymbol(value: String?) {
        _currencySymbol = value
        onPropertyChange("CurrencySymbol", _currencySymbol)
        modified()
    }

    val currencySymbol: String
        get() {
            if (_currencySymbol == null) return "PLN"
            return _currencySymbol!!
        }

    fun setCurrencyConverter(value: BigDecimal?) {
        _currencyConverter = value
        onPropertyChange("CurrencyConverter", _currencyConverter)
        modified()
    }

    val currencyConverter: BigDecimal
        get() {

            return if (_currencyConverter == null || _currencyConverter == BigDecimal.ZERO) BigDecimal.ONE
            else _currencyConverter!!
        }

    @Throws(Exception::class)
    fun setDocStatusExtRemarks(docStatusExtRemarks: String?) {
        _docStatusExtRemarks = docStatusExtRemarks
        onPropertyChange("DocStatusExtRemarks", docStatusExtRemarks)
        modified()
    }

    fun getNumberValue(): Int? {
        return _numberValue
    }

    @Throws(Exception::class)
    fun setNumberValue(numberValue: Int?) {
        _numberValue = numberValue
        onPropertyChange(NUMBER_VALUE_PROPERTY, numberValue)
        modified()
    }

    fun getCurrentPayAmount(): BigDecimal? {
        return _currentPayAmount
    }

    @Throws(Exception::class)
    fun setCurrentPayAmount(currentPayAmount: BigDecimal?) {
        _currentPayAmount = currentPayAmount
        onPropertyChange(CURRENT_PAY_AMOUNT_PROPERTY, currentPayAmount)
        modified()
    }

    fun setAddAttrs(attrs: List<Attribute>?) {
        _attrs = attrs
    }

    fun getAddAttrs(): List<Attribute>? {
        return _attrs
    }

    /**
     * Always empty, so a bound Add field shows nothing. Required Add attributes are checked in
     * getValidateInfo instead.
     */
    fun getAdd(): String {
        return ""
    }

    fun setAttrServiceList(list: List<DocumentDetailAttributeService>?) {
        _attrServicelList = list
    }

    /**
     * Nothing is validated unless isConnectionAvailable approves the property. Each known property
     * gets a label from the app resources plus a length, range or requirement. Unknown properties,
     * and the cases below whose guard fails, return null.
     */
    @Throws(Exception::class)
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        val resources = Application.getInstance().getApplication().resources
        if (isConnectionAvailable(propertyName)) {
            when (propertyName) {
                ISSUE_DATE_PROPERTY -> return EntityValidationHelper.validateDate(propertyName, _issueDate, resources.getString(R.string.FieldIssueDateLabel), true, null, "", null, "")
                NUMBER_PROPERTY -> return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.DocFieldDocNumLabel), _number, 30, true)
                REMARKS_PROPERTY -> return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.FieldRemarksLabel), _remarks, 1000, false)
                // The price form is required only when the sub-document type is an invoice.
                PRICE_FORM_DOC_WH_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldPriceForm_docWhLabel), _priceForm_docWh, docType_docWh == DocumentType.Faktura.value, null, null)
                PRIORITY_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldPriorityLabel), _priority, true, null, null)
                ISSUE_PLACE_PROPERTY -> {
                    // Miejsce wystawienia jest wymagane, chyba że parametr ma wartość -1.
                    val defaultInvoicePlaceFromCustomer = ParameterManager.getInteger(ParameterType.DefaultInvoicePlaceFromCustomer)
                    // A missing parameter makes the issue place required.
                    val mandatory = if (defaultInvoicePlaceFromCustomer != null) defaultInvoicePlaceFromCustomer != -1 else true
                    return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.FieldIssuePlaceLabel), _issuePlace, 50, mandatory)
                }
                ROUTE_KIND_PROPERTY_ID -> return EntityValidationHelper.validateId(propertyName, resources.getString(R.string.DocFieldRouteKindLabel), _routeKindId, true)
                TARGET_WAREHOUSE_PROPERTY_ID -> {
                    val validationObject = EntityValidationHelper.validateId(propertyName, resources.getString(R.string.DocFieldTargetWarehouseLabel), _targetWarehouseId, true)
                    // Choosing the source warehouse as the target adds an extra error to the id
                    // result.
                    if (_warehouseId != null && _warehouseId == _targetWarehouseId) {
                        validationObject!!.validationInfoCollection.addAll(EntityValidationHelper.getErrorValidation(propertyName, "Magazyn docelowy nie może być taki sam jak magazyn źródłowy.").validationInfoCollection)
                    }
                    return validationObject
                }
                SOURCE_DOC_NUMBER_PROPERTY -> return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.FieldSourceDocNumberLabel), _sourceDocNumber, 50, false)
                ADD_PROPERTY -> {
                    // Runs checkName for every required attribute, using the value from the last
                    // matching service or an empty one. The last two characters of the joined text
                    // are dropped before it is returned, and a text of at most one character means
                    // no error.
                    if (_attrs != null && _attrs!!.isNotEmpty()) {
                        var customComments = StringBuilder()
                        for (i in 0 until _attrs!!.size) {
                            if (_attrs!![i].required == 1) {
                                // the last matching service value is taken
                                var addValue = ""
                                if (_attrServicelList != null && _attrServicelList!!.isNotEmpty()) {
                                    for (service in _attrServicelList!!) {
                                        val value = service.attribute?.attributeId
                                        if (value == _attrs!![i].attributeId) {
                                            addValue = service.attributeValue.value ?: ""
                                        }
                                    }
                                }
                                val ficolumn = _attrs!![i].name ?: ""
                                customComments.append(EntityValidationHelper.checkName(ficolumn, addValue))
                            }
                        }

                        if (customComments.length > 1) {
                            customComments = StringBuilder(customComments.toString().substring(0, customComments.toString().length - 2))
                            return EntityValidationHelper.getReqValidationObj(customComments.toString())
                        }
                    }
                }

                PAYMENT_FORM_ID_PROPERTY -> return EntityValidationHelper.validateId(propertyName, resources.getString(R.string.FieldPaymentFormIdLabel), _paymentFormId, true)
                PAYMENT_TERM_PROPERTY -> {
                    // górna granica terminu płatności
                    val acceptValue = if (ParameterManager.getBoolean(ParameterType.AuditOfPayments)) if (_customer!!.termReceivables != null) _customer!!.termReceivables else 0 else 999
                    return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldPaymentTermLabel), _paymentTerm, true, 0, acceptValue)
                }
                PAYMENT_DATE_PROPERTY -> {
                    // Without an issue date nothing is checked, and null is returned.
                    if (_issueDate != null) {
                        val todayDate = GregorianCalendar()
                        todayDate.time = _issueDate
                        todayDate.add(Calendar.DATE, -1) // go to min date

                        //min date = issue date - 1 day
                        val minDate = todayDate.time
                        todayDate.add(Calendar.DATE, 1000) //go to max date

                        //max pay date = issue date + 999 days
                        val maxDate = todayDate.time

                        return EntityValidationHelper.validateDate(propertyName, _paymentDate, resources.getString(R.string.FieldPaymentDateLabel1), true, minDate, resources.getString(R.string.FieldPaymentDateLabel2), maxDate, resources.getString(R.string.FieldPaymentDateLabel3))
                    }
                }
                AUTO_RESERVATION_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldAutoReservationLabel), _autoReservation, true, null, null)
                DOC_TYPE_DOCWH_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldDocType_docWhLabel), _DocType_docWh, true, null, null)
                COMPLETION_DATE_PROPERTY -> {
                    // There is no lower bound. Without an issue date the check is skipped.
                    if (_issueDate != null) {
                        val todayDate = GregorianCalendar()
                        todayDate.time = _issueDate
                        todayDate.add(Calendar.DATE, +999) //go to max date

                        //max date = issue date + 999 days
                        val maxDate = todayDate.time
                        return EntityValidationHelper.validateDate(propertyName, _completionDate, resources.getString(R.string.FieldCompletionDateLabel), true, null, "", maxDate, resources.getString(R.string.FieldCompletionDateLabel2))
                    }
                }
                // KMaxRabat and KMaxNarzut are the same bounds the discount setter clamps to, so
                // only a value written around that setter can fail here.
                DISCOUNT_PROPERTY -> return EntityValidationHelper.validateBigDecimal(propertyName, resources.getString(R.string.FieldDiscountLabel), _discount, true, Const.KMaxRabat.toDouble(), Const.KMaxNarzut.toDouble())
                CUSTOMER_ID_PROPERTY -> return EntityValidationHelper.validateId(propertyName, resources.getString(R.string.DocFieldCustomerLabel), _customerId, true)
                DISCOUNT_MODE_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldDiscountModeLabel), _discountMode, true, null, null)
                SIGNATURE_ASSIGNMENT_CUSTOMER_PROPERTY_ID -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldSignatureAssignmentCustomerIdLabel), _signatureAssignmentCustomerId, true, null, null)
                SELL_DATE_PROPERTY -> return EntityValidationHelper.validateDate(propertyName, _sellDate, resources.getString(R.string.FieldSellDateLabel), true, null, "", null, "")
                // Both delivery fields become mandatory together under RequireDeliveryAddress.
                DELIVERY_ADDRESS_PROPERTY_ID -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.DeliveryAdress), _deliveryAddressId, ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false), null, null)
                DELIVERY_FORM_PROPERTY_ID -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.DeliveryFormText), _deliveryFormId, ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false), null, null)
                // For MW only the label changes, naming the warehouse as the source.
                WAREHOUSE_PROPERTY_ID -> return EntityValidationHelper.validateId(propertyName, if (_type != null && _type == DocumentType.Mw.value) resources.getString(R.string.DocFieldSourceWarehouseLabel) else resources.getString(R.string.DocFieldWarehouseLabel), _warehouseId, true)
            }
        }

        return null
    }

    /**
     * Fills a new document through the setters, so each default fires its notification and
     * cascade. issueDate sets sellDate and paymentDate, while priceForm and discount recalculate
     * the totals. The order matters, as the sellDate line below shows. _userId is written directly
     * and sends no notification.
     */
    @Throws(Exception::class)
    protected fun setDefaults() {
        val appContext = ApplicationContext.getInstance().applicationInfo
        val app = Application.getInstance().getApplication()

        _userId = appContext.getUserId()
        type = DocumentType.InvalidDocType.value
        status = DocumentStatus.KDocumentNotExists.value
        number = ""

        val currDate = app.currentDateTime
        createDate = Cloner.clone(currDate)
        issueDate = Cloner.clone(currDate)
        fullIssueDate = Cloner.clone(currDate)
        // The issueDate setter has just filled sellDate from the issue date, so it is cleared
        // again here.
        sellDate = null
        completionDate = null
        sourceDocDate = null
        issuePlace = ""
        priceForm = PriceForm.KNetto.value
        autoReservation = 0
        priority = DocumentPriority.KNoMatter.value
        sourceDocNumber = ""
        // The discount setter also tries to compute the maximum discount. With no customer yet, it
        // stays unset and the lower bound is KMaxRabat.
        discount = BigDecimal("0.0")
        discountWorthNet = BigDecimal("0.0")
        discountWorthGross = BigDecimal("0.0")
        worthNet = BigDecimal("0.0")
        worthGross = BigDecimal("0.0")
        worthPayments = BigDecimal("0.0")
        paid = 0
        remarks = ""
        remoteDelFlag = 0

        printCount = 0
        discountMode = HdrDiscountMode.KKumulujZObecnym.value
        setCurrentPayAmount(BigDecimal("0.0"))
    }

    protected fun setHasCustomerContext(hasCustomerContext: Boolean) {
        _hasCustomerContext = hasCustomerContext
    }

    fun hasCustomerContext(): Boolean {
        return _hasCustomerContext
    }

    fun getDocOrderProducer(): DocumentOrderProducer? {
        return _docOrderProducer
    }

    fun setDocOrderProducer(docOrderProducer: DocumentOrderProducer?) {
        _docOrderProducer = docOrderProducer
    }

    /**
     * określa czy dokument wymaga magazynu
     */
    var isEnableWarehouse: Boolean
        get() = _enableWarehouse
        set(enableWarehouse) {
            _enableWarehouse = enableWarehouse
        }

    fun setNumberEditable() {
        _docNumberEditable = true
    }

    fun isNumberEditable(): Boolean {
        return _docNumberEditable
    }

    /**
     * checkIfCanBeDeleted and canDocumentEdit rely on this. KRVerified counts as read-only only in
     * the storekeeper variant.
     */
    fun isReadOnly(): Boolean {
        if (status == DocumentStatus.KWaiting.value || status == DocumentStatus.KApproved.value
            || status == DocumentStatus.KConfirmedInKSeF.value
            || status == DocumentStatus.KSentToKSeF.value
            || status == DocumentStatus.KErrorInKSeF.value
            || Variant.getVariant() == ApplicationVariant.MobileStorekeeper && status == DocumentStatus.KRVerified.value
        ) {
            return true
        }
        return false
    }

    /**
     * Cash means the payment form equals the CashPaymentId parameter and the term is exactly 0.
     * With a matching form and a null term, the !! throws. The parameter is read on every access.
     */
    @get:Throws(Exception::class)
    val isPaidByCash: Boolean
        /**
         * True, if document is paid by cash.
         */
        get() = if ((paymentFormId != null) && (paymentFormId == ParameterManager.getInteger(
                ParameterType.CashPaymentId
            )) && (paymentTerm!! == 0)
        ) {
            true
        } else {
            false
        }



    /**
     * Always returns true. Any failure is logged and shown in a toast, and operacja names the step
     * that failed. The default price form is stored first. Outside the storekeeper variant and for
     * non-REM documents, a visit is managed and a document for verification returns to KNew.
     * Otherwise a KReceivedForEdit document becomes KRVerified with a verification date in the
     * storekeeper variant, or KNew elsewhere. This body does not persist anything.
     */
    @Throws(Exception::class)
    open fun saveDocument(): Boolean {
        var operacja = "Zapis domyśnej formy płatnośi"
        try {
            if (fullIssueDate == null)
                fullIssueDate = Date()

            saveDefaultPriceForm()

            if (Variant.getVariant() !== ApplicationVariant.MobileStorekeeper
                && (_type == null || _type != DocumentType.REM.value)
            ) {
                if (_customer != null && _customer!!.customerId != null && _customer!!.customerId != 0) {
                    operacja = "Zarządzanie wizytą"
                    manageVisit()
                }

                if (isDocumentForVerify() && DocumentStatus.getType(
                        status ?: -1
                    ) != DocumentStatus.KPostponed
                ) {
                    operacja = "Ustawienie statusu dokumentu"
                    status = DocumentStatus.KNew.value
                }
            } else {
                if (DocumentStatus.getType(status ?: -1) === DocumentStatus.KReceivedForEdit) {
                    if (Variant.getVariant() === ApplicationVariant.MobileStorekeeper) {
                        operacja = "Ustawienie numeru dokumentu"
                        status = DocumentStatus.KRVerified.value
                        verificationDate = Date()
                    } else {
                        operacja = "Ustawienie statusu nowego dokumentu"
                        status = DocumentStatus.KNew.value
                    }
                }
            }
            Thread.sleep(100)
        } catch (ex: java.lang.Exception) {
            val msg = "Błąd w trakcie zapisu dokumentu ($operacja+)" + ex.message
            Logger.logMessage(Logger.LogType.Error, "Document/saveDocument $msg")
            Toast.makeText(
                Application.getInstance().application.applicationContext,
                msg,
                Toast.LENGTH_LONG
            ).show()
        }

        return true
    }

    /**
     * Applies only to new documents with visit creation enabled. Without a visit, one is obtained
     * for the create date and customer, passing true. With a visit, a missing start hour is filled
     * from the create date. The route kind is copied onto the visit either way. Errors are logged
     * and shown, not thrown.
     */
    private fun manageVisit() {
        try {
            if (_createVisit && state === EntityState.New) {
                if (_routeDetail == null) {
                    if (_createDate == null || _customer == null) {
                        return
                    } else {
                        _routeDetail = RouteDetail.getVisit(_createDate!!, _customer!!, true)
                    }
                } else {
                    if (_routeDetail!!.hourBeg == null) {
                        _routeDetail!!.hourBeg = _createDate!!.clone() as Date
                    }
                }
                _routeDetail!!.routeKindId = _routeKindId
            }
        } catch (ex: java.lang.Exception) {
            val msg = "Błąd w trakcie zakładania wizyty " + ex.message
            Logger.logMessage(Logger.LogType.Error, "Document/manageVisit $msg")
            Toast.makeText(
                Application.getInstance().application.applicationContext,
                msg,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Order documents are skipped entirely. Each source order is linked, and each of its rows is
     * cloned into this document as a new unsaved row, with the order id taken from the row's
     * tradeDocumentId. Every source row's realised quantity is set to its quantity, even for rows
     * then skipped for zero quantity. Rows paid with points remember their source. Each addDetail
     * reruns calculateValue.
     */
    @Throws(Exception::class)
    fun connectOrderDocuments(documentsList: List<Document>, context: Context?) {
        if (this !is DocumentOrderBL) {

            var skippedPositionsCount = 0

            for (doc in documentsList) {
                val docList: MutableList<Document> = ArrayList()
                docList.add(doc)
                this.addAllOrderDocuments(docList)

                for (col in doc.getDocumentDetailsList()) {
                    val detail = col.clone() as DocumentDetail

                    if (col.paidWithPoints) {
                        detail.setSourceLoyaltyRedemptionInfo(doc.documentId, col.documentDetailId)
                    }
                    col.realised = col.quantity

                    // Pozycje z zerową ilością są pomijane
                    if (detail.quantity!!.compareTo(BigDecimal.valueOf(0)) == 0) {
                        skippedPositionsCount++
                        continue
                    }

                    detail.state = EntityState.New
                    detail.documentDetailId = null

                    // Warehouse documents also clear warehouseDocumentId on the copy.
                    if (this is DocumentWarehouseBL) {
                        detail.orderDocumentId = detail.tradeDocumentId
                        detail.tradeDocumentId = null
                        detail.warehouseDocumentId = null
                    } else {
                        detail.orderDocumentId = detail.tradeDocumentId
                        detail.tradeDocumentId = null
                    }
                    addDetail(detail)
                }
            }

            // When a context is given, a toast reports how many zero-quantity rows were skipped.
            if (context != null && skippedPositionsCount > 0) {
                Toast.makeText(context, "Pominięte pozycje: $skippedPositionsCount", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Asks the repository once per row, passing in the list gathered so far and keeping the list
     * it returns.
     */
    private fun getAssignedPackagings(document: Document): ArrayList<ProductAssignment> {
        val productRepository = ProductRepository(null)
        var assignedPackagingsList = ArrayList<ProductAssignment>()
        for (detail in document.getDocumentDetailsList()) {
            assignedPackagingsList = productRepository.getAssignedPackagings(
                detail.productUniqueId,
                assignedPackagingsList
            )
        }
        return assignedPackagingsList
    }

    /**
     * Mutates its argument: assignments whose packaging lives in a warehouse other than the
     * document's are removed from assignedPackagings and returned, leaving the caller with the
     * same-warehouse ones. A packaging whose warehouse lookup finds nothing counts as different
     * unless the document has no warehouse either. A failing lookup is reported, and the
     * assignment stays.
     */
    private fun getAssignmentsFromDifferentWarehouses(
        assignedPackagings: ArrayList<ProductAssignment>,
        document: Document
    ): ArrayList<ProductAssignment> {
        if (!assignedPackagings.isEmpty()) {
            var assignmentsFromDifferentWarehouse = ArrayList<ProductAssignment>()
            // Przypisania z innego magazynu są przenoszone do osobnej listy
            assignedPackagings.removeIf { assignment ->
                try {
                    val warehouse = ProductWarehouse.find(assignment.productAssignedId)
                    val warehouseIsTheSame = Objects.equals(warehouse?.warehouseId, document.warehouseId)
                    if (!warehouseIsTheSame) {
                        assignmentsFromDifferentWarehouse.add(assignment)
                    }
                    !warehouseIsTheSame
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e);
                    false
                }
            }
            return assignmentsFromDifferentWarehouse;
        }
        return ArrayList()
    }

    /**
     * Creates ROs only for the packagings assigned in other warehouses. The same-warehouse ones
     * are removed by the split and left out.
     */
    private fun createROForOtherWarehouses(document: Document, includeExistingDetails: Boolean) {
        if (document.getDocumentDetailsList() == null || document.getDocumentDetailsList().isEmpty()) {
            return
        }

        val assignedPackagings = getAssignedPackagings(document)

        if (assignedPackagings.isEmpty()) {
            return
        }

        var assignmentsFromDifferentWarehouse = getAssignmentsFromDifferentWarehouses(assignedPackagings, document)

        if (!assignmentsFromDifferentWarehouse.isEmpty()) {
            manageAssignedPackagingsFromDifferentWarehouse(assignmentsFromDifferentWarehouse, document, includeExistingDetails)
        }
    }

    /**
     * Iterates a copy because the called methods add documents to _warehouseDocuments. The results
     * are ORed together: 1 means an RO was created and 2 that existing ones were updated, so one
     * of each gives 3.
     */
    @Throws(Exception::class)
    protected fun manageRODocuments(): Int {
        var result = 0;
        for (warehouseDocument in ArrayList(_warehouseDocuments)) {
            val singleResut = manageSingleRODocument(warehouseDocument)
            result = result or singleResut
        }
        return result
    }

    /**
     * A document that already has an RO goes to the update path, which returns 2 or 0. Otherwise
     * the loop looks only for the first qualifying row and breaks after it. RO creation therefore
     * runs at most once per warehouse document and covers all of its rows.
     */
    @Throws(Exception::class)
    protected fun manageSingleRODocument(warehouseDocument: Document): Int {
        // 1. Jeśli istnieje już RO → aktualizuj dla wszystkich magazynów
        //    (zarówno z tego samego jak i z różnych)
        val wzHasRO = hasExistingRODocument(warehouseDocument);
        if (wzHasRO) {
            return if (updateExistingRODocumentsForWZ(warehouseDocument)) {
                2;
            } else {
                0;
            }
        }

        // 2. Jeśli nie ma RO → logika tworzenia
        var result = 0;
        for (detail in warehouseDocument.getDocumentDetailsList()) {
            if (!isDetailForRO(detail, true)) {
                continue
            }

            // The stocktaking variants never create ROs.
            if (Variant.getVariant() === ApplicationVariant.MobileStocktakingBest
                || Variant.getVariant() === ApplicationVariant.MobileStocktakingSoftlab
            ) {
                break;
            }

            // RO creation is wanted when the document's createRO flag is set or
            // SettlementOfPackagings is 1. The parameter defaults to 2.
            val manageRO = if (_createRO != null && _createRO!!) {
                true;
            } else if (
                ParameterManager.getInteger(ParameterType.SettlementOfPackagings, 2) == 1
            ) {
                true
            } else {
                false
            }

            if (manageRO) {
                val productRepository: ProductRepository = ProductRepository(null);
                // verifyDocumentAssignedPackagings decides whether the document has packagings at
                // all.
                val belongToDocument = productRepository.verifyDocumentAssignedPackagings(warehouseDocument);
                if (belongToDocument) {

                    // 3. Nowe RO → rozróżnij magazyny
                    if (warehouseDocument.hasPackagingsInSameWarehouse()) {
                        // ===== MAGAZYN ZGODNY: całe RO =====
                        val documentPW = DocumentWarehouseBL(_issueDate ?: return 0);
                        // Without an issue date, the method has already returned 0 before creating
                        // anything. The new RO takes the WZ's warehouse and source, then
                        // addRODetails fills it from the WZ's rows.
                        val creationSuccess = documentPW.createNewDocument(
                            DocumentType.RO.value,
                            _customerId,
                            false,
                            null,
                            null,
                            null
                        );
                        if (!creationSuccess) {
                            throw LibraryException("Nie udało się utworzyć dokumentu magazynowego.");
                        }

                        initAndAddWarehouseDocument(documentPW, warehouseDocument.warehouseId, true, warehouseDocument);
                        documentPW.addRODetails(warehouseDocument, true);
                    } else {
                        // ===== RÓŻNE MAGAZYNY → grupuj per magazyn =====
                        createROForOtherWarehouses(warehouseDocument, true);
                    }
                    result = 1
                }
            }

            // Every RO in this document's list that is still in New state is persisted, including
            // those created by createROForOtherWarehouses.
            if (result != 0) {
                for (warehouseDocument in ArrayList(this._warehouseDocuments)) {
                    if (warehouseDocument.type != null && warehouseDocument.type == DocumentType.RO.value && warehouseDocument.state === EntityState.New) {
                        warehouseDocument.persist()
                    }
                }
            }
            break
        }
        return result
    }

    /**
     * Aktualizuje istniejące dokumenty RO lub tworzy nowe, jeśli nie istnieją,
     * na podstawie dokumentu WZ.
     * Przepakowane produkty nie występujące w dokumentach RO zostają dodane do istniejących dokumentów RO.
     * Przepakowane produkty z innych magazynów, dla których nie ma dokumentu RO, tworzą nowe dokumenty RO.
     */
    private fun updateExistingRODocumentsForWZ(wzDocument: Document?): Boolean {

        // Returns false when the WZ is unsaved, has no packagings or no warehouse, or when there
        // is no customer. Otherwise the existing ROs of the WZ's warehouse are updated with
        // recomputed quantities, and the other-warehouse assignments go to
        // updateDifferentWarehouseROs. Returns true if any RO was touched.
        if (wzDocument == null || wzDocument.documentId == null) {
            return false;
        }

        // Pobierz opakowania przypisane do produktów w dokumencie WZ
        val assignedPackagings = getAssignedPackagings(wzDocument);

        if (assignedPackagings.isEmpty()) {
            return false;
        }

        // This call strips the other-warehouse assignments out of assignedPackagings, so the
        // quantities computed below cover only the WZ's own warehouse.
        val assignmentsFromDifferentWarehouse = getAssignmentsFromDifferentWarehouses(assignedPackagings, wzDocument);
        val documentRepository = DocumentRepository(null);

        // 1. Purpose: Find existing RO documents for the warehouse
        val targetWarehouseId = wzDocument.warehouseId ?: return false
        val targetCustomerId = _customerId ?: return false
        val documentId = wzDocument.documentId ?: return false
        val roDocumentIds = documentRepository.getRODocumentIdsForWarehouse(
            targetWarehouseId,
            targetCustomerId,
            documentId
        )

        // There is nothing to update here and nothing to create elsewhere.
        if (roDocumentIds.isEmpty() && assignmentsFromDifferentWarehouse.isEmpty()) {
            return false
        }

        // 1. Obliczenie sumaryczne, ile ilości ma być dla każdego opakowania
        val newQuantities = computePackagingQuantities(assignedPackagings, wzDocument);
        var documentUpdated = false

        // 2. Aktualizacja istniejących dokumentów RO
        for (roDocId in roDocumentIds) {
            // An id that no longer loads is skipped.
            val roDocument: Document = find(roDocId.toInt(), DocumentContextType.WarehouseDocument) ?: continue;
            updateSingleRODetails(roDocument, newQuantities);
            documentUpdated = true;
        }

        if (!assignmentsFromDifferentWarehouse.isEmpty()) {
            return updateDifferentWarehouseROs(wzDocument, assignmentsFromDifferentWarehouse, documentRepository) ||
                    documentUpdated;
        } else {
            return documentUpdated;
        }
    }

    /**
     * Update the details of a single RO document based on the new quantities.
     * Dodaje przepakowane produkty, które nie są w oryginalnym RO, oraz aktualizuje istniejące.
     */
    private fun updateSingleRODetails(roDocument: Document, newQuantities: HashMap<Int, BigDecimal>) {
        // Rows whose packaging has a new total get it as quantity, packaging-out and user
        // quantity, and become Changed. Rows whose packaging is missing from the totals become
        // Deleted. Totals for packagings without a row become new rows. Example: totals {A:10,
        // B:4} against rows A and C update A to 10, delete C and add a row for B. The RO is marked
        // Changed and appended to _warehouseDocuments, but not persisted.
        val processedPackagings = HashSet<Int>();

        // 1. Update existing details
        for (detail in roDocument.getDocumentDetailsList()) {
            val newQuantity = newQuantities[detail.productUniqueId];

            if (newQuantity != null) {
                detail.productUniqueId?.let { processedPackagings.add(it) };

                // Update quantity
                detail.quantity = newQuantity;
                detail.packagingOut = newQuantity;
                detail.userQuantity = newQuantity;

                // Mark as changed
                detail.state = EntityState.Changed;
            } else {
                // This repackaged item is no longer present in the WZ, so delete it from RO
                detail.state = EntityState.Deleted;
            }
        }

        // 2. Add new repackaged items that weren't in the original RO
        val newRepackagedItems: HashMap<Int, BigDecimal> = HashMap<Int, BigDecimal>()
        for ((key, value) in newQuantities) {
            if (!processedPackagings.contains(key)) {
                newRepackagedItems[key] = value
            }
        }

        // 3. Dodaj nowe przepakowane produkty (jeśli RO)
        if (!newRepackagedItems.isEmpty()) {
            val newDetails = roDocument.getAssignedPackagings(newRepackagedItems)
            roDocument.addAllDetails(newDetails);

            // Update direction
            (roDocument as DocumentWarehouseBL).calculateDocumentDirection();
        }

        roDocument.state = EntityState.Changed

        _warehouseDocuments.add(roDocument)
    }

    /**
     * Groups the assignments by the packaging's warehouse and drops packagings with no warehouse.
     * For each warehouse, existing ROs are updated as above; if none exist, a new RO is created,
     * filled, given its direction and persisted at once. Needs a customer and a saved WZ. Without
     * an issue date it stops and returns false.
     */
    private fun updateDifferentWarehouseROs(
        wzDocument: Document,
        differentWarehouseAssignments: ArrayList<ProductAssignment>,
        documentRepository: DocumentRepository
    ): Boolean {
        // 1. Grupowanie przepakowań per magazyn
        val packagingsByWarehouse = HashMap<Int, ArrayList<ProductAssignment>>();
        for (assignment in differentWarehouseAssignments) {
            val warehouse = ProductWarehouse.find(assignment.productAssignedId);
            warehouse?.warehouseId?.let { warehouseId ->
                packagingsByWarehouse
                    .getOrPut(warehouseId) { ArrayList() }
                    .add(assignment);
            }
        }

        var anyUpdated = false;
        for ((warehouseId, warehouseAssignments) in packagingsByWarehouse) {
            val newQuantities = computePackagingQuantities(warehouseAssignments, wzDocument);

            // 2. Szukaj istniejących RO dla każdego magazynu
            val customerIdValue = _customerId!!
            val documentIdValue = wzDocument.documentId!!
            val roDocumentIds = documentRepository.getRODocumentIdsForWarehouse(
                warehouseId,
                customerIdValue,
                documentIdValue
            );

            if (!roDocumentIds.isEmpty()) {
                // 4a. Istnieją RO dla tego magazynu – zaktualizuj
                for (roDocId in roDocumentIds) {
                    val roDocument: Document = find(roDocId.toInt(), DocumentContextType.WarehouseDocument) ?: continue;
                    updateSingleRODetails(roDocument, newQuantities);
                    anyUpdated = true;
                }
            } else {
                // No quantities means no RO is created for this warehouse.
                if (newQuantities.isEmpty()) {
                    continue
                }
                // 4b. Nie ma RO dla tego magazynu – utwórz nowy dokument
                val roDocBl = DocumentWarehouseBL(_issueDate ?: return false);
                val roCreated = roDocBl.createNewDocument(
                    DocumentType.RO.value,
                    _customerId,
                    false,
                    null,
                    null,
                    null
                );
                if (roCreated) {
                    initAndAddWarehouseDocument(roDocBl, warehouseId, true, wzDocument);

                    // Dodaj szczegóły RO
                    val roDetails = roDocBl.getAssignedPackagings(newQuantities);
                    roDocBl.addAllDetails(roDetails);

                    roDocBl.calculateDocumentDirection(); // Ustaw kierunek dla nowego RO
                    roDocBl.persist();
                    anyUpdated = true;
                }
            }
        }
        return anyUpdated;
    }

    /**
     * Calculates the total quantity to be allocated for each packaging item
     * based on all required packagings for the products in the warehouse document
     * and the product quantities in the warehouse document.
     */
    private fun computePackagingQuantities(
        assignments: MutableList<ProductAssignment>,
        wzDocument: Document
    ): HashMap<Int, BigDecimal> {
        // Each live WZ row of the assigned product adds its quantity times the assignment amount
        // to that packaging's total. Example: rows of product P with 5 and 3, with P assigned 2 of
        // packaging K, give K = 16. A missing quantity or amount counts as zero, and an assignment
        // without a packaging id is skipped.
        val newQuantities: HashMap<Int, BigDecimal> = HashMap<Int, BigDecimal>()
        for (assignment in assignments) {
            for (warehouseDocumentDetail in wzDocument.getDocumentDetailsList()) {
                // Jeśli pozycja została usunięta, pomiń ją
                if (warehouseDocumentDetail.state === EntityState.Deleted) {
                    continue
                }
                // Jeśli ProductId pozycji dokumentu jest zgodne z ProductId przypisania
                if (Objects.equals(assignment.productId, warehouseDocumentDetail.productUniqueId)) {
                    var packagingQuantity = warehouseDocumentDetail.quantity ?: BigDecimal.ZERO
                    val assignedKey = assignment.productAssignedId ?: continue
                    val productAmount = assignment.amountAssignment ?: BigDecimal.ZERO
                    packagingQuantity = packagingQuantity.multiply(productAmount)
                    newQuantities.merge(assignedKey, packagingQuantity) { obj, addend -> obj.add(addend) }
                }
            }
        }

        return newQuantities
    }

    /**
     * Needs the source's warehouse and this document's customer. An unsaved source has no RO.
     */
    private fun hasExistingRODocument(sourceDocument: Document?): Boolean {
        if (sourceDocument == null || sourceDocument.documentId == null) {
            return false
        }

        val documentRepository = DocumentRepository(null)
        val warehouseId = sourceDocument.warehouseId!!
        val customerId = _customerId!!
        val documentId = sourceDocument.documentId!!
        return documentRepository.hasRODocumentForWarehouse(
            warehouseId,
            customerId,
            documentId
        )
    }

    /**
     * Deleted rows never qualify. With includeExistingDetails false, only New rows do. In every
     * case the quantity must be non-zero.
     */
    private fun isDetailForRO(detail: DocumentDetail, includeExistingDetails: Boolean): Boolean {
        if (detail.state === EntityState.Deleted) {
            return false
        }

        if (!includeExistingDetails && detail.state !== EntityState.New) {
            return false
        }

        return (detail.quantity ?: BigDecimal.ZERO).compareTo(BigDecimal.ZERO) != 0
    }



    /**
     * Checks this document's own rows, so it must be called on the WZ itself.
     */
    @Throws(Exception::class)
    private fun hasPackagingsInSameWarehouse(): Boolean {
        return ProductRepository(null).hasPackagingsInSameWarehouse(_documentDetails)
    }

    /**
     * Called on the RO being filled, with the WZ as document. Quantities come only from the
     * same-warehouse assignments, because the split removes the rest, and they become new rows.
     * Other-warehouse assignments get their own ROs, which are added to this RO's own warehouse
     * list.
     */
    @Throws(Exception::class)
    protected open fun addRODetails(document: Document, includeExistingDetails: Boolean) {
        if (document.getDocumentDetailsList().isNotEmpty()) {
            val assignedPackagings = getAssignedPackagings(document)
            if (assignedPackagings.isNotEmpty()) {
                val assignmentsFromOtherWhs = getAssignmentsFromDifferentWarehouses(assignedPackagings, document)

                val quantityByPackagingId = hashMapOf<Int, BigDecimal>()
                for (assignmentItem in assignedPackagings) {
                    for (detail in document.getDocumentDetailsList()) {
                        if (!isDetailForRO(detail, includeExistingDetails)) continue
                        if (assignmentItem.productId == detail.productUniqueId) {
                            var detailQantity = detail.quantity ?: BigDecimal.ZERO

                            val currentAmountAssignment = assignmentItem.amountAssignment ?: BigDecimal.ZERO
                            val result = detailQantity.multiply(currentAmountAssignment)
                            val id = assignmentItem.productAssignedId?.toInt()
                            if (id != null) {
                                quantityByPackagingId.merge(id, result) { a, b -> a.add(b) }
                            }
                        }
                    }
                }

                if (quantityByPackagingId.isNotEmpty()) {
                    val assignedPackagings = getAssignedPackagings(quantityByPackagingId)
                    // -1 is not a real sub-document type, so the setter's price-form rule skips
                    // it, though its bound behaviors are still refreshed.
                    docType_docWh = -1
                    addAllDetails(assignedPackagings)
                    if (this is DocumentWarehouseBL) {
                        this.calculateDocumentDirection()
                    }
                }

                if(assignmentsFromOtherWhs.isNotEmpty()) {
                    // Packagings assigned in other warehouses get separate RO documents, one per warehouse.
                    manageAssignedPackagingsFromDifferentWarehouse(assignmentsFromOtherWhs, document, includeExistingDetails)
                }
            }
        }
    }

    /**
     * Creates one RO row per packaging id, with quantity, packaging-out and user quantity all
     * equal to the total, initialized against this document's issue date.
     */
    @Throws(Exception::class)
    internal fun getAssignedPackagings(quantityByPackagingId: HashMap<Int, BigDecimal>): ArrayList<DocumentDetail> {
        val assignedPackagings = ArrayList<DocumentDetail>()
        for ((key, value) in quantityByPackagingId) {
            val documentDetail = DocumentDetail(key, null)
            documentDetail.initialize(this, issueDate, false)

            documentDetail.packagingOut = value
            documentDetail.quantity = value
            documentDetail.documentType = DocumentType.RO.value
            documentDetail.userQuantity = value
            assignedPackagings.add(documentDetail)
        }
        return assignedPackagings
    }

    /**
     * RO
     *
     * Dla każdego magazynu, w którym znajdują się przypisane opakowania, tworzy osobny dokument RO
     * i dodaje do niego pozycje tych opakowań.
     *
     */
    @Throws(Exception::class)
    private fun manageAssignedPackagingsFromDifferentWarehouse(
        assignments: ArrayList<ProductAssignment>,
        document: Document, includeExistingDetails: Boolean
    ) {
        // Collects the packagings' warehouses, skipping failed or empty lookups, and creates one
        // RO per distinct warehouse on this document. Each RO gets rows only for assignments in
        // its warehouse and only from qualifying rows. An RO with nothing to add keeps no rows but
        // stays in the list. Nothing is persisted here.
        val whsId = ArrayList<Int?>()
        for (assignItem in assignments) {
            var productWhsId: Int? = null
            try {
                productWhsId = ProductWarehouse.find(assignItem.productAssignedId)?.warehouseId
            }catch(ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
            if(productWhsId != null) {
                whsId.add(productWhsId)
            }
        }
        val distinctWhsId = whsId.distinct()

        for (warehouseId in distinctWhsId) {
            val newDocument = DocumentWarehouseBL(_issueDate?:throw LibraryException("Nie udało się utworzyć dokumentu magazynowego."))
            if (!newDocument.createNewDocument(
                    DocumentType.RO.value, _customerId, false, null, null, null)){
                    throw LibraryException("Nie udało się utworzyć dokumentu magazynowego.")
            }

            initAndAddWarehouseDocument(newDocument, warehouseId, true, document)
            val quantityByPackagingId = hashMapOf<Int, BigDecimal>()
            for (assignmentItem in assignments) {
                // The warehouse is looked up again for each RO, and this lookup is not wrapped, so
                // a failure here propagates.
                val productWhsId = ProductWarehouse.find(assignmentItem.productAssignedId)?.warehouseId
                if(productWhsId != warehouseId)continue
                for (detail in document.getDocumentDetailsList()) {
                    if (!isDetailForRO(detail, includeExistingDetails)) continue
                    if (detail.productUniqueId == assignmentItem.productId) {
                        var detailQantity = detail.quantity ?: BigDecimal.ZERO

                        val currentAmountAssignment = assignmentItem.amountAssignment ?: BigDecimal.ZERO
                        val result = detailQantity.multiply(currentAmountAssignment)
                        val id = assignmentItem.productAssignedId?.toInt()
                        if (id != null) {
                            quantityByPackagingId.merge(id, result) { a, b -> a.add(b) }
                        }
                    }
                }
            }
            if (quantityByPackagingId.isNotEmpty()) {
                val packagings = getAssignedPackagings(quantityByPackagingId)
                newDocument.addAllDetails(packagings)
                newDocument.calculateDocumentDirection()
            }
        }

    }

    /**
     * Przeniesienie zmian pozycji do dokumentów magazynowych WZ lub Su
     * oraz uzupełnienie ich danych o dokument źródłowy
     *
     */
    @Throws(Exception::class)
    internal fun manageWarehouseDocuments() {
        // Mirrors changes to this document's rows into its WZ or Su documents. A new row with
        // non-zero quantity is added, as the same object, to the first matching warehouse
        // document. A changed row copies its values into the matching warehouse row, which becomes
        // Deleted at zero quantity, and a deleted row deletes it. Afterwards every warehouse
        // document gets this document as source, its discount and no visit creation, and is marked
        // Deleted if no live row remains.
        for (detail in _documentDetails) {
            val productType = detail.productType
            val warehouseId = detail.warehouseId
            if ((detail.state == EntityState.New
                            && detail.quantity!!.compareTo(BigDecimal.ZERO) != 0)
                    || detail.state == EntityState.Changed
                    || detail.state == EntityState.Deleted) {
                var addNewDetailToDocument = false
                // This lookup creates a warehouse document when none fits, even for a Changed or
                // Deleted row.
                for (warehouseDocument in getWarehouseDocumentsList(warehouseId, productType)) {
                    if (addNewDetailToDocument) {
                        break
                    }
                    if (detail.state == EntityState.New) {
                        addNewDetailToDocument = true
                        warehouseDocument.addDetail(detail)
                        continue
                    }
                    for (whdd in warehouseDocument.getDocumentDetailsList()!!) {
                        // A warehouse row matches on product and on id, where two null ids also
                        // count as a match.
                        if (whdd.productUniqueId == detail.productUniqueId
                            && (detail.documentDetailId == null
                                    && whdd.documentDetailId == null
                                    || detail.documentDetailId != null
                                    && whdd.documentDetailId != null
                                    && whdd.documentDetailId == detail.documentDetailId)) {
                            when (detail.state) {
                                EntityState.Changed -> {
                                    whdd.copyValues(detail)
                                    whdd.warehouseDocumentId = warehouseDocument.documentId
                                    if ((detail.quantity ?: BigDecimal.ZERO).compareTo(BigDecimal.ZERO) == 0) {
                                        whdd.state = EntityState.Deleted
                                    } else {
                                        whdd.state = EntityState.Changed
                                    }
                                    addNewDetailToDocument = true
                                }
                                EntityState.Deleted -> {
                                    whdd.state = EntityState.Deleted
                                    addNewDetailToDocument = true
                                }
                                else -> {
                                }
                            }
                            break
                        }
                    }
                }
            }
        }
        for (warehouseDocument in _warehouseDocuments) {
            warehouseDocument.setIsCreateVisit(false)
            warehouseDocument.sourceDocId = _documentId
            warehouseDocument.sourceDocNumber = _number
            warehouseDocument.sourceDocDate = Cloner.clone(_issueDate)
            // The discount setter on the warehouse document clamps the value and recalculates that
            // document's totals.
            warehouseDocument.discount = _discount
            if (!warehouseDocument.hasDetails()) {
                warehouseDocument.state = EntityState.Deleted
            }
        }
    }

    /**
     * Service rows go to Su, and everything else, including a null product type, goes to WZ. Only
     * documents of this warehouse and type are returned. If there are none, a new one is created,
     * set up and registered, so the result is never empty.
     */
    @Throws(Exception::class)
    private fun getWarehouseDocumentsList(warehouseId: Int?, productType: Int?): List<Document> {
        val warehouseDocuments = ArrayList<Document>()
        val wzDocumentType = DocumentType.Wz.value
        val currentWarehouseDocumentType = if (ProductTypeType.getProductType(productType ?: 0) == ProductTypeType.Service) {
            DocumentType.Su.value
        } else {
            wzDocumentType
        }
        for (warehouseDocument in _warehouseDocuments) {
            if (warehouseDocument.warehouseId == warehouseId && warehouseDocument.type == currentWarehouseDocumentType) {
                warehouseDocuments.add(warehouseDocument)
            }
        }
        if (warehouseDocuments.size == 0) {
            val newDocument = DocumentWarehouseBL(_issueDate?:throw LibraryException("Nie udało się utworzyć dokumentu magazynowego."))

            if(!newDocument.createNewDocument(
                currentWarehouseDocumentType, _customerId, false, null, null, null)){
                throw LibraryException("Nie udało się utworzyć dokumentu magazynowego.")
            }

            initAndAddWarehouseDocument(newDocument, warehouseId, true, null)
            warehouseDocuments.add( newDocument)
        }
        return warehouseDocuments
    }

    /**
     * Only DocumentWarehouseBL instances are handled; others are ignored. Setting the warehouse
     * with the right number map generates the document's number, which is then recorded against
     * the warehouse, so both must be set. Header data is copied over. With setSourceDoc, the
     * source becomes this document's own source (an RO with a source document), the given WZ (an
     * RO for a Faktura or Paragon), or this document.
     */
    @Throws(Exception::class)
    fun initAndAddWarehouseDocument(warehouseDocument: Document,
                                    warehouseId: Int?,
                                    setSourceDoc: Boolean,
                                    sourceDoc: Document?) {
        if (warehouseDocument !is DocumentWarehouseBL) {
            return
        }
        warehouseDocument.setWarehouseId(warehouseId,
                if (_type == DocumentType.RO.value && _sourceDocument != null) {
                    _sourceDocumentNumbers
                } else {
                    _documentNumbers
                }
        )
        if (_type == DocumentType.RO.value && _sourceDocument != null) {
            _sourceDocumentNumbers[warehouseDocument.number!!] = warehouseId!!
            _sourceDocument!!.setDocumentNumbers(_sourceDocumentNumbers)
        } else {
            _documentNumbers[warehouseDocument.number!!] = warehouseId!!
        }
        // These are setters on the warehouse document, so its own customer load, cascades and
        // total recalculation run.
        warehouseDocument.customerId = _customerId
        warehouseDocument.payerId = _payerId
        warehouseDocument.issueDate = Cloner.clone(_issueDate)
        warehouseDocument.fullIssueDate = Cloner.clone(_fullIssueDate)
        warehouseDocument.createDate = Cloner.clone(_createDate)
        warehouseDocument.priceForm = _priceForm
        if (setSourceDoc) {
            if (_type == DocumentType.RO.value && _sourceDocument != null) {
                warehouseDocument.sourceDocId = _sourceDocId
                warehouseDocument.sourceDocNumber = _sourceDocNumber
                warehouseDocument.sourceDocDate = _sourceDocDate
                warehouseDocument.sourceDocument = _sourceDocument
            } else {
                if (((_type == DocumentType.Faktura.value
                                || _type == DocumentType.Paragon.value)
                                && warehouseDocument.type == DocumentType.RO.value
                        ) && sourceDoc != null) {

                    // This is an early return: the RO points at the given WZ, and the common tail
                    // below does not run.
                    warehouseDocument.sourceDocId = sourceDoc.documentId
                    warehouseDocument.sourceDocNumber = sourceDoc.number
                    warehouseDocument.sourceDocDate = sourceDoc.issueDate
                    warehouseDocument.sourceDocument = sourceDoc
                    warehouseDocument.discount = _discount
                    _warehouseDocuments.add(warehouseDocument)
                    return
                }
                warehouseDocument.sourceDocId = _documentId
                warehouseDocument.sourceDocNumber = _number
                warehouseDocument.sourceDocDate = Cloner.clone(_issueDate)
                warehouseDocument.sourceDocument = this
            }
        }
        warehouseDocument.discount = _discount

        _warehouseDocuments.add(warehouseDocument)
    }

    /**
     * Same as initAndAddWarehouseDocument with no explicit source document.
     */
    @Throws(Exception::class)
    fun initAndAddWarehouseDocument2(warehouseDocument: Document,
                                     warehouseId: Int?,
                                     setSourceDoc: Boolean) {
        if (warehouseDocument !is DocumentWarehouseBL) {
            return
        }
        initAndAddWarehouseDocument(warehouseDocument, warehouseId, setSourceDoc, null)
    }

    /**
     * Net and gross must be set and not above KMaxWorth, and the number must be set and non-empty.
     * The reason for a failure goes to setMessage.
     */
    @Throws(Exception::class)
    open fun validateDocHeader(): Boolean {
        if (worthNet!!.compareTo(Const.KMaxWorth) > 0
                || worthGross!!.compareTo(Const.KMaxWorth) > 0) {
            setMessage("Dokument nie może być zapisany, ponieważ jego wartość przekracza maksymalny limit.")
            return false
        }
        if (number!!.isEmpty()) {
            setMessage("Proszę podać numer dokumentu.")
            return false
        }
        return true
    }

    var isRunBehavior: Boolean
        get() = this._runBehavior
        set(value) {
            this._runBehavior = value
        }

    /**
     * Returns true when the payer can be used; no customer, no payer id, or an unknown payer also
     * give true. A payer with a warehouse lock or a BlockAlways sale lock gives false, with a
     * message naming which locks are set.
     */
    @Throws(Exception::class)
    fun checkPayerBlockade(message: StringBuffer): Boolean {
        var customerBlockadeTemp = true
        _customer?.let {
            _customer!!.payerId?.let { payerId ->
                Customer.find(payerId)?.also { payer ->
                    val hasWarehouseBlockade = payer.isWarehouseLock ?: false
                    val hasSaleBlockade = CustomerBlockade.getCustomerBlockade(payer.saleLock ?: 0) == CustomerBlockade.BlockAlways
                    customerBlockadeTemp = !(hasWarehouseBlockade || hasSaleBlockade)
                    if (hasWarehouseBlockade && hasSaleBlockade) {
                        message.append("Na płatniku kontrahenta założona jest blokada na obrót magazynowy oraz blokada sprzedaży.")
                    } else if (hasWarehouseBlockade) {
                        message.append("Na płatniku kontrahenta założona jest blokada na obrót magazynowy.")
                    } else if (hasSaleBlockade) {
                        message.append("Na płatniku kontrahenta założona jest blokada sprzedaży.")
                    }
                }
            }
        }
        return customerBlockadeTemp
    }



    /*Sprawdza czy kontrahent nie ma banowanych należnosci , wartości dokumentu przekraczają limity itd*/
    fun checkCustomerBlockade(currDate: Date?, message: StringBuffer): Boolean {

        // Returns false and appends a reason when the customer cannot receive this document. A
        // missing customer passes every check. A warehouse lock fails at once; otherwise the sale
        // lock decides, as below.
        val customerMissing = this._customer == null
        var result = true

        // sprawdzenie blokady obrotu magazynowego
        if (!customerMissing) {
            if (_customer!!.isWarehouseLock == true) {
                result = false
                message.append("Tego dokumentu nie można wystawić z powodu " + "istniejącej blokady obrotu magazynowego kontrahenta.")
            }
        }

        // dokumenty, dla których nie sprawdza się należności
        val isTradeDoc = result && !customerMissing
                && (if (DocumentType.getType(this._type?:-1) == DocumentType.Offer) true else (if (DocumentType.getType(this._type?:-1) == DocumentType.ZamowienieOdb) !ParameterManager.getBoolean(ParameterType.BlockOrderFromBlockedCustomer) else false))

        // Offers are never checked against the sale lock, and customer orders only when
        // BlockOrderFromBlockedCustomer is on. Every other type is checked.
        if (result && !customerMissing && !isTradeDoc) {
            val customerBlockade = CustomerBlockade.getCustomerBlockade(
                _customer!!.saleLock
                        ?: 0
            )

            when (customerBlockade) {
                CustomerBlockade.BlockAlways -> {
                    // sprzedaż zablokowana bez warunków
                    result = false
                    message.append("Tego dokumentu nie można wystawić ponieważ sprzedaż dla kontrahenta została zablokowana.")
                }

                CustomerBlockade.BlockOverdue, CustomerBlockade.BlockOverdueLimit -> {
                    // sprawdź przeterminowane należności
                    val overdueWorth = _customer!!.calcOverdueWorth(currDate)

                    // BlockOverdue fails on any overdue amount. BlockOverdueLimit fails only when
                    // the overdue amount exceeds the trade credit, with a missing credit counting
                    // as zero.
                    if (customerBlockade == (CustomerBlockade.BlockOverdue)) {
                        if (overdueWorth > BigDecimal.ZERO) {
                            result = false
                            message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                        }
                    } else {
                        // przeterminowane należności ponad limit kupiecki
                        if (overdueWorth > (_customer!!.tradeCredit ?: BigDecimal.ZERO)) {
                            result = false
                            message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                        }
                    }
                }

                CustomerBlockade.BlockAllOverLimit, CustomerBlockade.BlockAllOverLimitOrOverdue -> {
                    // sprawdź limit

                    var paymentValue = BigDecimal.ZERO
                    val wPaymentTerm = _paymentTerm ?: 0
                    val wTypeDocument = DocumentType.getType(
                        this._type
                                ?: -1
                    )

                    // wartość dokumentów magazynowych
                    val wWarehouseWorth: BigDecimal = calcWarhehouseDocumentsWorth()

                    // docelowy limit kupiecki
                    var limit =   _customer!!.tradeCredit.safeBigDecimal()

                    // This document's unpaid amount counts only with a payment term or for a
                    // warehouse type. A trade document with term 0 adds nothing.
                    if ( wPaymentTerm > 0
                        || (wTypeDocument == DocumentType.Wz
                                || wTypeDocument == DocumentType.RW
                                || wTypeDocument == DocumentType.PW
                                || wTypeDocument == DocumentType.PZ
                                || wTypeDocument == DocumentType.Su
                                || wTypeDocument == DocumentType.Mw)
                    ) {

                        paymentValue =
                            (this._worthGross ?: BigDecimal.ZERO).subtract(_worthPayments ?: BigDecimal.ZERO, MathContext.DECIMAL128)
                    }

                    // Example: a gross of 500, payments of 100, an overdue amount of 200 and
                    // linked warehouse documents worth 0 give 600. That fails against a limit of
                    // 600, because the check below is >=. The overdue part here comes from the
                    // repository, not from the customer's calcOverdueWorth.
                    val blockValue = paymentValue.add(calcOverdueWorth(),MathContext.DECIMAL128)
                        .add(wWarehouseWorth,MathContext.DECIMAL128)

                    if (customerBlockade == (CustomerBlockade.BlockAllOverLimit)) {
                        // sprawdz limit
                        if (blockValue >= limit) {
                            result = false
                            message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                        }
                    } else {
                        // sprawdz limit ALBO przeterminowane należności

                        if (blockValue >= limit) {
                            result = false
                            // A zero limit adds the zero-limit line. With a null trade credit the
                            // limit is zero, so any block value lands here.
                            if (limit.compareTo(BigDecimal.ZERO) == 0) {
                                message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.\nZerowa wartość limitu kupieckiego.")
                            } else {
                                message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                            }

                        } else if (_customer!!.calcOverdueWorth(currDate) > BigDecimal.ZERO) {
                            // Even under the limit, any overdue amount on the customer still
                            // blocks the sale.
                            result = false
                            message.append("Przekroczono limit kupiecki.\nSprzedaż zablokowana.")
                        }
                    }
                }

                else -> {}
            }
        }

        return result
    }

    /*WARTOŚĆ DOKUMENTÓW POWIĄZANYCH*/
    fun calcWarhehouseDocumentsWorth(): BigDecimal {

        // The ids of the linked warehouse documents that have one are joined with commas, for
        // example "12,15", and the repository sums their value.
        val notDeleletedWarehouseDocuments =
            _warehouseDocuments
        val documentRepository = DocumentRepository(null)

        var wIds = ""

        for (warehouseDocument in notDeleletedWarehouseDocuments) {
            val documentId = warehouseDocument.documentId
            if (documentId != null) {
                wIds += (if (wIds.length > 0) "," else "") + documentId
            }
        }

        return documentRepository.calcWarhehouseDocumentsWorth(this, wIds)
    }

    fun calcOverdueWorth(): BigDecimal {
        return DocumentRepository(null).calcOverdueWorth(this)
    }

    /**
     * Read-only documents are refused at once. Otherwise the deletion right for the type is
     * checked, and a refusal's reason goes to setMessage.
     */
    open fun checkIfCanBeDeleted(): Boolean {

        if (isReadOnly()) {
            setMessage(FieldReadOnlyMessage)
            return false
        }
        val message = StringBuffer();

        val accessDefinitionRepository = AccessDefinitionRepository(null)

        if (!accessDefinitionRepository.CheckAccessDefinition(DocumentType.getType(this.type
            ?: -1), AccessRange.KUsuwanie, null, message)
        ) {
            setMessage(message.toString())
            return false
        }
        return true
    }

    /*Ustawia wartość i numer dokumentu */
    fun setDocNumber(docNumber: DocumentNumber) {
        // number goes through its setter, which fires the number listener, before the counter
        // value is set.
        this.number = docNumber.number
        this.setNumberValue(docNumber.nextNumber)
    }

    // odczytaj ostatnio wybrana i zapamietana forme platnosci
    internal fun readDefaultPriceForm(): PriceForm {

        // Each listed type has its own preference key. A missing key keeps KNetto, and a stored
        // value that PriceForm does not recognise also gives KNetto.
        var result = PriceForm.KNetto;

        val wAppCfg: AppConfigurationPref = Application.instance.application.appConfigurationPrefs

        when (DocumentType.getType(this._type ?: -1)) {
            DocumentType.Faktura -> result = PriceForm.getPriceForm(wAppCfg.getValue("FV_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.Paragon -> result = PriceForm.getPriceForm(wAppCfg.getValue("PA_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.Su -> result = PriceForm.getPriceForm(wAppCfg.getValue("SU_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.Wz -> result = PriceForm.getPriceForm(wAppCfg.getValue("WZ_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.Mw -> result = PriceForm.getPriceForm(wAppCfg.getValue("MW_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.ZamowienieDost -> result = PriceForm.getPriceForm(wAppCfg.getValue("ZD_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            DocumentType.ZamowienieOdb -> result = PriceForm.getPriceForm(wAppCfg.getValue("ZO_DefPriceForm", result.value))
                ?: PriceForm.KNetto
            else -> {}
        }

        return result;
    }

    /**
     * Writes the current price form under the type's key, as the counterpart of
     * readDefaultPriceForm. Save is called whenever a price form is set, even for a type with no
     * key. Errors are logged and shown, not thrown.
     */
    private fun saveDefaultPriceForm() {

        try {

            var key = ""

            val wAppCfg: AppConfigurationPref = Application.instance.application.appConfigurationPrefs

            val currentPriceForm = priceForm
            if (currentPriceForm != null) {
                val value: Int = currentPriceForm

                when (DocumentType.getType(this._type ?: -1)) {
                    DocumentType.Faktura -> key = "FV_DefPriceForm"
                    DocumentType.Paragon -> key = "PA_DefPriceForm"
                    DocumentType.Su -> key = "SU_DefPriceForm"
                    DocumentType.Wz -> key = "WZ_DefPriceForm"
                    DocumentType.Mw -> key = "MW_DefPriceForm"
                    DocumentType.ZamowienieDost -> key = "ZD_DefPriceForm"
                    DocumentType.ZamowienieOdb -> key = "ZO_DefPriceForm"
                    else -> {}
                }

                if (!key.isEmpty()) {
                    wAppCfg.setValue(key, value)
                }
                wAppCfg.Save()
            }
        } catch (ex: Exception) {
            val message = "Błąd w trakcie zapisu domyślnej formy płatności ${ex.message}"
            Logger.logMessage(Logger.LogType.Error, "Document/saveDefaultPriceForm ${message}");

            val toast = Toast.makeText(
                Application.instance.application.applicationContext,
                message,
                Toast.LENGTH_LONG
            )
            toast.show()
        }
    }

    fun getMessage(): String? {
        return _message
    }

    fun setMessage(message: String) {
        _message = message
    }

    /**
     * Forma ceny
     */
    var priceForm_docWh: Int?

        get() {
            // Every read copies priceForm into the backing field, so this always reports the
            // header price form.
            _priceForm_docWh = this.priceForm;
            return _priceForm_docWh
        }
        set(value) {

            // changed holds whether the value equals the current price form. A different value is
            // pushed into priceForm, which reprices the rows and totals, and a warning toast is
            // shown. A null _priceForm throws.
            val changed = _priceForm!! == value

            _priceForm_docWh = value

            if (!changed) {

                priceForm = value
                showWarningRecalculateValues()
            }

            onPropertyChange("PriceForm_docWh", _priceForm_docWh)
            modified()
        }

    private fun showWarningRecalculateValues() {

        val toast = Toast.makeText(
            Application.instance.application.applicationContext,
            "Uwaga! Nastąpiło przeliczenie pozycji dokumentu wg. wybranego algorytmu.",
            Toast.LENGTH_LONG
        )
        toast.show()
    }

    var docType_docWh: Int?
        get() = this._DocType_docWh
        set(value) {

            val isChanged: Boolean

            if (_DocType_docWh == null) {

                isChanged = value != null

            } else if (value != null) {

                isChanged = _DocType_docWh != value

            } else {

                isChanged = true
            }

            this._DocType_docWh = value

            handleDocTypem_docWhChange(isChanged);

            onPropertyChange("DocType_docWh", _DocType_docWh)
            modified()
        }

    /**
     * Acts only for New documents and a real change. A Paragon sub-type sets priceForm_docWh to
     * KBrutto and any other real type to KNetto, which reprices through priceForm if the form
     * differs. -1 and null change nothing. The behaviors bound to PriceForm_docWh are refreshed
     * regardless.
     */
    private fun handleDocTypem_docWhChange(isChanged: Boolean) {

        if (this.state == EntityState.New && docType_docWh != null && isChanged) {
            if (_DocType_docWh != null && _DocType_docWh != -1) {
                if (_DocType_docWh == DocumentType.Paragon.value) {
                    priceForm_docWh = PriceForm.KBrutto.value
                } else {
                    priceForm_docWh = PriceForm.KNetto.value
                }
            }
        }

        val behaviors = this.getBehaviors("PriceForm_docWh")
        onPropertyBehaviorChange(behaviors)

    }

    var verificationEnded: Boolean?
        get() = this._verificationEnded
        set(value) {

            this._verificationEnded = value
        }

    // czy automatycznie generowac dokumenty po weryfikacji
    var createAdditionalDocumentsAfterVerification: Int?
        get() = this._createAdditionalDocumentsAfterVerification
                ?: DocumentType.InvalidDocType.value
        set(value) {

            this._createAdditionalDocumentsAfterVerification = value
        }

    // cecha WZ czy wystawiac go bez dokumentu handlowego
    var wzWithoutTradeDocument: Boolean?
        get() = this._wzWithoutTradeDocument
        set(value) {

            _wzWithoutTradeDocument = value
        }

    /*METODY*/
    // zwraca informacje czy dokument ma wlaściwy status do weryfikacji i czy jego typ jest obslużony podczas weryfikacji
    fun isDocumentForVerify(): Boolean {
        // Only the listed types in status KReceivedForEdit qualify. REM and every other type are
        // never for verification.
        val type = DocumentType.getType(this.type ?: -1);

        if (type != DocumentType.REM) {

            if (type == DocumentType.ZamowienieOdb
                || type == DocumentType.ZamowienieDost
                || type == DocumentType.Offer
                || type == DocumentType.Wz
                || type == DocumentType.PZ
                || type == DocumentType.Mw
                || type == DocumentType.MP
                || type == DocumentType.RW
                || type == DocumentType.PW
            ) {

                val docStatus = DocumentStatus.getType(this.status ?: -1)

                if (docStatus != DocumentStatus.KReceivedForEdit) return false
                return true
            }

        }
        return false
    }

    /**
     * A live row counts when its user quantity is non-zero. For REM and for documents for
     * verification, a live row counts at any quantity.
     */
    fun hasDetails(): Boolean {

        val type = DocumentType.getType(this.type ?: -1)
        val isRem = type == DocumentType.REM

        for (documentDetail in _documentDetails) {

            if (documentDetail.state != EntityState.Deleted) {

                if (isRem || isDocumentForVerify() || (documentDetail.userQuantity.safeBigDecimal().compareTo(BigDecimal.ZERO) != 0)) {
                    return true
                }

            }
        }
        return false
    }

    // pozycje z zerową ilością (indeks katalogowy lub identyfikator towaru)
    fun zeroQuantityPositions(): List<String> {
        // REM documents report nothing. Only rows that are not New are listed, including Deleted
        // ones, each by catalog index or, without a product, by product id.
        val result = mutableListOf<String>()

        val type = DocumentType.getType(this.type ?: -1)
        val isRem = type == DocumentType.REM

        if (isRem) return result

        _documentDetails.forEach {

            if (it.state != EntityState.New) {
                if (it.userQuantity.safeBigDecimal().compareTo(BigDecimal.ZERO) == 0) {

                    result.add(it.productOpt?.getCatalogIndex() ?: "${it.productUniqueId}")
                }
            }

        }
        return result
    }

    // sprawdz czy istnieja pozycje dokumentu dla tego samego indeksu
    fun hasDuplicatedDetails(): Boolean {
        // Compares every pair of live non-zero rows by product, and two distinct row objects of
        // the same product are a duplicate. The cost grows with the square of the row count.
        for (documentDetail in _documentDetails) {

            if (documentDetail.state != EntityState.Deleted && documentDetail.userQuantity.safeBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
                for (detail in _documentDetails) {

                    if (detail.state != EntityState.Deleted && detail.userQuantity.safeBigDecimal().compareTo(BigDecimal.ZERO) != 0 && documentDetail !== detail) {
                        if (documentDetail.productUniqueId == detail.productUniqueId) {
                            return true
                        }
                    }
                }
            }
        }
        return false
    }

    /*
       zwraca informacje czy w pozycjach istnieje powiazanie z dokumentem handlowym
    */
    fun isConnectedToTradeDocument(): Boolean {
        for (documentDetail in _documentDetails) {
            if (documentDetail.tradeDocumentId != null) {
                return true
            }
        }
        return false
    }

    // zwraca true jeżeli istnieje powiązany dokument handlowy
    fun ifExistsRelatedTradeDocument(): Boolean {

        return DocumentRepository(null).ifExistsTradeDocument(this._documentId)
    }

    // zwraca true jeżeli istnieje powiązany dokument magazynowy
    fun ifExistsRelatedWarehouseDocument(): Boolean {

        return DocumentRepository(null).ifExistsWarehouseDocument(this._documentId)
    }

    /**
     * Null-to-zero helper used by the quantity checks.
     */
    private fun BigDecimal?.safeBigDecimal(): BigDecimal {
        return this ?: BigDecimal.ZERO
    }

    @JvmName("safeBigDecimal_") private fun safeBigDecimal(value: BigDecimal?): BigDecimal = value.safeBigDecimal()

    @JvmName("safeConversionRate_") private fun safeConversionRate(value: BigDecimal?): BigDecimal = value.safeConversionRate()

    /**
     * Null or zero conversion rates become one, so dividing by them cannot fail.
     */
    private fun BigDecimal?.safeConversionRate(): BigDecimal {
        if (this == null || this.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ONE
        return this
    }


	//endregion

	// Helper: check if product type is Service or Deposit by raw type int
	private fun isServiceOrDeposit(productType: Int?): Boolean {
		// Null product types count as neither.
		val pt = if (productType == null) null else ProductTypeType.getProductType(productType)
		return pt == ProductTypeType.Service || pt == ProductTypeType.Deposit
	}

	//region Document data validation methods

	@Throws(Exception::class)
	fun validateBaseQuantity(): Boolean {
		// Flags rows whose user quantity exceeds the base quantity expressed in the row's unit.
		// Example: a base of 12 at conversion rate 6 allows 2, so 3 is flagged. A null base
		// quantity is never flagged.
		var result = true
		for (detail in _documentDetails) {
			// Every validate method clears the flag on all rows first, so the flags show only the
			// result of the last check run.
			detail.setisFlag(false)

			// Jeśli ilość główna jest większa od ilosości bazowej
			val baseConversionRate: BigDecimal = safeConversionRate(detail.conversionRate)
			val baseQuantity: BigDecimal? = detail.baseQuantity
			val userQuantity: BigDecimal = safeBigDecimal(detail.userQuantity)
			if (baseQuantity != null &&
				userQuantity > baseQuantity.divide(baseConversionRate, MathContext.DECIMAL128)
			) {
				detail.setisFlag(true)
				result = false
			}
		}
		return result
	}

	@Throws(Exception::class)
	fun validateBelowOnStock(): Boolean {
		// Compares against localStockAvailable. Services and deposits are exempt, and a missing
		// stock counts as zero, so any positive quantity is then flagged.
		var result = true
		for (detail in _documentDetails) {
			detail.setisFlag(false)
			val userQty = detail.userQuantity ?: BigDecimal.ZERO
			val stockAvailable = detail.localStockAvailable() ?: BigDecimal.ZERO
			if (userQty > stockAvailable && !isServiceOrDeposit(detail.productType)) {
				detail.setisFlag(true)
				result = false
			}
		}
		return result
	}

	@Throws(Exception::class)
	fun validateBelowOnAvailable(): Boolean {
		// Runs the same check against stockAvailable.
		var result = true
		for (detail in _documentDetails) {
			detail.setisFlag(false)
			val userQty = detail.userQuantity ?: BigDecimal.ZERO
			val stockAvailable = detail.stockAvailable() ?: BigDecimal.ZERO
			if (userQty > stockAvailable && !isServiceOrDeposit(detail.productType)) {
				detail.setisFlag(true)
				result = false
			}
		}
		return result
	}

	@Throws(Exception::class)
	fun validateQuantityRealised(): Boolean {
		// Flags rows whose user quantity is below what was already realised, in the row's unit.
		// Example: realised 12 at rate 6 is 2, so a user quantity of 1 is flagged.
		var result = true
		for (detail in _documentDetails) {
			detail.setisFlag(false)
			val quantity =
				(detail.userQuantity ?: BigDecimal.ZERO) ?: BigDecimal.ZERO
			if (quantity < (detail.realised?.divide(
					safeConversionRate(detail.conversionRate),
					MathContext.DECIMAL128
				)
					?: BigDecimal.ZERO)
			) {
				detail.setisFlag(true)
				result = false
			}
		}
		return result
	}

	@Throws(Exception::class)
	fun validateSaleBelowPurchasePrice(): Boolean {
		// Checks only live rows with non-zero quantity that are neither promotional nor paid with
		// points. Unless DetailSaveMode is 3, the purchase price is scaled by the row's rate over
		// the base unit's rate. A row is flagged when the purchase price minus the discounted net
		// price is at least DocumentMath.OneHundredth. Example, with that value at 0.01: a
		// purchase price of 10.00 per base unit at rates 6 over 1 gives 60.00, and a price of
		// 59.50 leaves 0.50, so the row is flagged.
		val documentType = DocumentType.getType(type ?: -1)
		// W przypadku dokumentów PZ i PW nie sprawdzamy sprzedaży poniżej ceny zakupu
		if ((documentType == DocumentType.PW) || (documentType == DocumentType.PZ)) {
			return true
		}
		var result = true
		for (detail in _documentDetails) {
			detail.setisFlag(false)
			val priceType: Int = detail.priceType ?: -1
			val userQuantity: BigDecimal = detail.userQuantity ?: BigDecimal.ZERO

			if (detail.state != EntityState.Deleted && userQuantity.compareTo(BigDecimal.ZERO) != 0) { //Sprawdzenie sprzedaży poniżej ceny zakupu
				if (priceType != CalculatedPriceType.PricePromotional.value && !detail.paidWithPoints
				) {

					var convertFactor = BigDecimal.ONE

					val detailMode: Int? =
						ParameterManager.getInteger(ParameterType.DetailSaveMode)

					if (detailMode == null || detailMode != 3) {

						// Mnożnik do przeliczenia ceny 
						convertFactor = detail
							.conversionRate!!
							.divide(
								detail.baseProductUnit.conversionRate,
								MathContext.DECIMAL128
							)
					}

					// Sprawdzenie czy cena sprzedaży nie jest niższa niż cena zakupu
					val purchasePrice = detail.productWarehouse.purchaseNetPrice ?: BigDecimal.ZERO

					//Cena zakupu obliczona do jednostki, w której sprzedajemy
					val convertedPurchasePrice = DocumentMath.roundToBigDecimal(
						purchasePrice.multiply(
							convertFactor,
							MathContext.DECIMAL128
						),
						2
					)
					val discountProduct = (detail.netPriceDiscount)
					if (DocumentMath.roundToBigDecimal(
							convertedPurchasePrice.subtract(
								discountProduct,
								MathContext.DECIMAL128
							),
							2
						).compareTo(
							DocumentMath.OneHundredth
						) >= 0
					) {

						detail.setisFlag(true)
						result = false
					}
				}
			}
		}
		return result
	}

	/**
	 * Pobiera wartość parametru globalnego programu lojalnościowego z ParameterManager.
	 * Domyślna wartość true. Błędy ParameterManager są pomijane.
	 */
	private fun isLoyaltyProgramEnabled(): Boolean {
		// A failing parameter read counts as enabled.
		return try {
			ParameterManager.getBoolean(ParameterType.LoyaltyProgramEnabled, true)
		} catch (e: Exception) {
			true
		}
	}

	/**
	 * Odświeża cache dostępnych punktów lojalnościowych klienta pomniejszonych
	 * o punkty oczekujące na realizację (LoyaltyRedemptionRepository).
	 */
	private fun refreshAvailableLoyaltyPointsCache() {
		// Resets the cache to zero. It stays zero unless the program is on, the type is Faktura,
		// Paragon or ZamowienieOdb, and the customer takes part with a positive balance. In that
		// case pending redemptions for this customer and document are subtracted. Example: a
		// balance of 500 with 120 pending gives 380, and the result may be negative.
		_cachedAvailableLoyaltyPoints = BigDecimal.ZERO
		if (!isLoyaltyProgramEnabled()) return

		val documentType = DocumentType.getType(type ?: -1)
		if (documentType != DocumentType.Faktura &&
			documentType != DocumentType.Paragon &&
			documentType != DocumentType.ZamowienieOdb
		) return

		val customerId = customer?.customerId ?: return
		if (customer?.loyalPrg != true) return
		val balance = BigDecimal(customer?.loyalPoints ?: 0)
		if (balance <= BigDecimal.ZERO) return

		val repo = LoyaltyRedemptionRepository()
		val pending = repo.getPendingRedeemedPoints(customerId, documentId)
		_cachedAvailableLoyaltyPoints = balance.subtract(pending)
	}

	/**
	 * Dostępne saldo punktów lojalnościowych klienta dla tego dokumentu,
	 * pomniejszone o punkty oczekujące na realizację.
	 * Zwraca ZERO, gdy program wyłączony, niedostępny dla typu dokumentu lub klient nie ma loyalPrg==true.
	 *
	 * Wynik jest cachowany.
	 */
	val availableLoyaltyPoints: BigDecimal
		get() {
			if (_cachedAvailableLoyaltyPoints == null) {
				refreshAvailableLoyaltyPointsCache()
			}
			return _cachedAvailableLoyaltyPoints ?: BigDecimal.ZERO
		}

	/**
	 * Suma kosztu w punktach ze wszystkich pozycji opłacanych punktami i nieusuniętych,
	 * z opcjonalnym wykluczeniem konkretnej pozycji.
	 */
	fun getLoyaltyPointsCommittedInDocument(excludeDetail: DocumentDetail?): BigDecimal {
		// Example: two live rows paid with points, one costing 50 with quantity 3 and one costing
		// 20 with quantity 1, commit 170. Rows without a product cost nothing.
		var committed = BigDecimal.ZERO
		for (otherDetail in _documentDetails) {
			if (otherDetail === excludeDetail) continue
			if (otherDetail.state == EntityState.Deleted) continue
			if (!otherDetail.paidWithPoints) continue
			val qty = otherDetail.userQuantity ?: BigDecimal.ZERO
			val cost = otherDetail.productWarehouse.product?.loyalPointsCost ?: 0
			committed = committed.add(BigDecimal(cost).multiply(qty))
		}
		return committed
	}

	/**
	 * Sprawdza, czy suma kosztu punktów ze wszystkich pozycji opłacanych punktami
	 * nie przekracza dostępnego salda. Przy przekroczeniu oznacza te pozycje flagą.
	 * Zwraca true, gdy całkowita suma <= dostępne saldo punktów.
	 */
	@Throws(Exception::class)
	fun validateLoyaltyPointsBalance(): Boolean {
		// Wyczyść poprzednie flagi niezależnie czy walidacja przejdzie
		for (detailFlag in _documentDetails) {
			detailFlag.setisFlag(false)
		}

		// Outside the loyalty types, or with nothing committed, the check passes. Over budget,
		// every live row paid with points is flagged, not only the rows that broke it.
		if (!isLoyaltyProgramEnabled()) return true

		val docType = DocumentType.getType(type ?: -1)
		if (docType != DocumentType.Faktura &&
			docType != DocumentType.Paragon &&
			docType != DocumentType.ZamowienieOdb
		) return true

		val committed = getLoyaltyPointsCommittedInDocument(null)
		if (committed.compareTo(BigDecimal.ZERO) == 0) return true

		if (committed > availableLoyaltyPoints) {
			for (detail in _documentDetails) {
				if (detail.state == EntityState.Deleted) continue
				if (detail.paidWithPoints) {
					detail.setisFlag(true)
				}
			}
			return false
		}
		return true
	}

	/**
	 * Gdy suma punktów w dokumencie przekracza dostępne saldo:
	 *   tryb lojalnościowy produktu 2 = pozycja pozostaje bez zmian,
	 *   pozostałe tryby = pozycja przestaje być opłacana punktami.
	 * Zwraca 0=brak zmiany, 1=wyłączono płatność punktami, 2=pozostawiono pozycję mimo przekroczenia.
	 */
	@Throws(Exception::class)
	fun reconcileLoyaltyPointsBalance(editedDetail: DocumentDetail?): Int {
		// otherRowsCommitted covers every row, including the edited one. Example: with 100 points
		// available, rows committing 80 and 40 exceed it, so the edited row stops being paid with
		// points (result 1), unless its product's mode is 2 (result 2).
		if (editedDetail == null ||
			editedDetail.state == EntityState.Deleted ||
			!editedDetail.paidWithPoints
		) return 0

		if (!isLoyaltyProgramEnabled()) return 0

		val docType = DocumentType.getType(type ?: -1)
		if (docType != DocumentType.Faktura &&
			docType != DocumentType.Paragon &&
			docType != DocumentType.ZamowienieOdb
		) return 0

		val otherRowsCommitted = getLoyaltyPointsCommittedInDocument(null)
		if (otherRowsCommitted <= availableLoyaltyPoints) return 0 // Mieści się w budżecie, brak potrzeby redukcji

		// Przekroczono budżet: w trybie 2 pozycja pozostaje bez zmian
		val loyalMode = editedDetail.productWarehouse.product?.loyalMode
		if (loyalMode == 2) return 2

		// W pozostałych trybach pozycja przestaje być opłacana punktami
		editedDetail.paidWithPoints = false
		return 1
	}

	/**
	 * Ładowanie dokumentu: wykonuje uzgodnienie punktów dla pozycji opłacanych punktami
	 * z ilością większą niż zero. Wynik uzgodnienia jest pomijany.
	 */
	@Throws(Exception::class)
	private fun reconcileLoyaltyPointsOnLoad() {
		// Rows are reconciled in list order, and each row that loses points payment lowers the
		// total seen by the rows after it.
		for (detail in _documentDetails) {
			if (detail.state == EntityState.Deleted) continue
			if (!detail.paidWithPoints) continue
			val qty = detail.userQuantity ?: BigDecimal.ZERO
			if (qty > BigDecimal.ZERO) reconcileLoyaltyPointsBalance(detail)
		}
	}

	/**
	 * Czy ukryć produkty lojalnościowe w katalogu. Ukrywaj tylko gdy program jest włączony,
	 * dla typu dokumentu obsługującego punkty i klient nie ma loyalPrg==true.
	 * Dla typów bez punktów zawsze false.
	 */
	fun shouldHideLoyaltyPointsOnlyProducts(): Boolean {
		// Outside the loyalty types this is false. Inside them, it is true unless the customer
		// takes part.
		val enabled = isLoyaltyProgramEnabled()
		if (!enabled) return false

		val docType = DocumentType.getType(type ?: -1)
		if (docType != DocumentType.Faktura &&
			docType != DocumentType.Paragon &&
			docType != DocumentType.ZamowienieOdb
		) return false

		return customer?.loyalPrg != true
	}
	//region Minimalny narzut przy sprzedaży
	private fun isSaleDocumentForMinimalMarkupValidation(): Int {
		//Zwraca -1 jeśli typ dokumentu nie podlega sprawdzeniu
		//Zwraca 1 jeśli sprawdzamy dokument sprzedaży lub magazynowy (FA,PA,WZ,SU,MW,RW,PZ,PW)
		//Zwraca 0 jeśli sprawdzamy dokument zamówienia odbiorcy
		val documentType = DocumentType.getType(type ?: -1)

		return when (documentType) {
			DocumentType.Wz -> 1
			DocumentType.Faktura -> 1
			DocumentType.Paragon -> 1
			DocumentType.Su -> 1
			DocumentType.Mw -> 1
			DocumentType.RW -> 1
			DocumentType.ZamowienieOdb -> 0
			DocumentType.PZ -> 1
			DocumentType.PW -> 1
			else -> -1
		}
	}

	/**
	 * Walidacja minimalnego narzutu przy sprzedaży lub zamówieniu
	 */
	@Throws(Exception::class)
	fun validateBelowMinMarkUpSaleOrRequest(): Boolean {

		// Sale and warehouse types use MinimalMarkupOnSale, and customer orders use
		// MinimalMarkupOnRequest. Other types, and a parameter read as false, pass without checks.
		val documentMode: Int = isSaleDocumentForMinimalMarkupValidation()

		//Jeśli dokument niezwiązany ze sprzedażą to nie sprawdzamy
		if (documentMode != 0 && documentMode != 1) {
			return true
		}

		//Pobranie parametru mówiącego czy należy sprawdzać minimalny narzut na sprzedaży lub zamówieniu
		val minimalMarkupEnabled: Boolean? =
			ParameterManager.getBoolean(
				if (documentMode == 1) ParameterType.MinimalMarkupOnSale else ParameterType.MinimalMarkupOnRequest,
				false
			)

		//Jeśli parametr nie jest włączony to nie sprawdzamy
		if (minimalMarkupEnabled == false) return true

		// Markup is the discounted net price over the converted purchase price, as a percentage
		// rounded to two places, and a zero purchase price divides by 1 instead. Example: a price
		// of 100.00 and a purchase price of 80.00 give 25.00%, so a minimum of 30 flags the row.
		// Rows are flagged even without a product, but only rows with a product add a message
		// line.
		var result = true
		var messageBuilder: StringBuilder? = null
		for (detail in _documentDetails) {

			detail.setisFlag(false)

			val usrQuantity: BigDecimal = detail.userQuantity ?: BigDecimal.ZERO

			// Pomijamy pozycje usunięte i z zerową ilością
			if (detail.state != EntityState.Deleted && usrQuantity.compareTo(BigDecimal.ZERO) != 0) {
				/* Stosujemy minimalny narzut z produktu magazynowego */
				val minimalMarkup =
					detail.productWarehouse.minMarkUp

				if (minimalMarkup != null && minimalMarkup.compareTo(BigDecimal.ZERO) != 0) {

					var detailMode: Int? =
						ParameterManager.getInteger(
							ParameterType.DetailSaveMode
						)

					var convertFactor: BigDecimal = BigDecimal("1.0")

					if (detailMode == null || detailMode != 3) {
						// Mnożnik do przeliczenia ceny 
						val detailConvRate =
							detail.conversionRate!!
						val baseUnitConvRate =
							detail.baseProductUnit.conversionRate

						convertFactor =
							detailConvRate.divide(
								baseUnitConvRate,
								MathContext.DECIMAL128
							)
					}

					val warehousePrice = detail.productWarehouse.purchaseNetPrice ?: BigDecimal.ZERO

					val convertedPurchasePrice =
						DocumentMath.roundToBigDecimal(
							warehousePrice.multiply(
								convertFactor,
								MathContext.DECIMAL128
							),
							2
						)

					val detailTotalsAllDiscount = (detail.netPriceAllDiscounts).subtract(
						convertedPurchasePrice,
						MathContext.DECIMAL128
					)

					val minMarkUpPercent =
						DocumentMath.roundToBigDecimal(
							detailTotalsAllDiscount.divide(
								if (BigDecimal.ZERO.compareTo(convertedPurchasePrice) == 0) DocumentMath.roundToBigDecimal(
									BigDecimal.ONE,
									2
								) else convertedPurchasePrice,
								MathContext.DECIMAL128
							)
								.multiply(
									BigDecimal(100),
									MathContext.DECIMAL128
								), 2
						)

					if (minMarkUpPercent < minimalMarkup) {
						detail.setisFlag(true)
						if (detail.productOpt != null) {
							if (messageBuilder == null) {
								messageBuilder = StringBuilder()
							}
							messageBuilder.append("- ")
							messageBuilder.append(
								String.format(
									"Minimalny narzut dla artykułu \"%s\" wynosi %.2f %% i jest większy niż prognozowany dla zatwierdzanej pozycji %.2f %%.",
									detail.productOpt?.getName()
										?: "", minimalMarkup, minMarkUpPercent
								)
							)
							messageBuilder.append("\n")
						}
						result = false
					}
				}
			}
		}
		// The text is replaced on every run, and it is null when no message was built.
		setValidationText(messageBuilder)
		return result
	}

	private fun setValidationText(message: StringBuilder?) {
		_validationText = message
	}

	fun getValidationText(): StringBuilder? {
		return _validationText
	}
	//endregion

	@Throws(Exception::class)
	fun validateReservedUnitDivisible(): Boolean {

		// When quantity decimals are set, rows whose unit is missing or not divisible must reserve
		// whole numbers: the fraction times 10^places, rounded to two places, must be zero.
		// Example: 2 places and 1.5 reserved give 50, so the row is flagged. With 0 places nothing
		// is checked.
		val qtyDecParmVal: Int = ParameterManager.getInteger(
			ParameterType.QuantityDecPlaces
		) ?: 0

		if (qtyDecParmVal > 0) {
			val decimalPlaces: BigDecimal =
				BigDecimal(10).pow(qtyDecParmVal, MathContext.DECIMAL128)

			var result = true
			for (detail in _documentDetails) {

				detail.setisFlag(false)
				// Jeśli jednostka podstawowa pozycji jest niepodzielna
				val detailBaseUnit: ProductUnit? = detail.productUnit

				if (detailBaseUnit == null || detailBaseUnit.divisible != true) {
					val reservedQuantity = detail.userReserved
					if (reservedQuantity != null) {

						val remainder =
							reservedQuantity.remainder(BigDecimal.ONE).multiply(
								decimalPlaces,
								MathContext.DECIMAL128
							)
						if (DocumentMath.roundToBigDecimal(remainder, 2).compareTo(
								BigDecimal.ZERO
							) > 0
						) {
							detail.setisFlag(true)
							result = false
						}
					}
				}
			}
			return result
		}
		return true
	}

	/**
	 * Applies the same whole-number rule to user quantities. Divisibility comes from the row's
	 * unit or, without one, from the measure unit found by unitId, and an unknown unit counts as
	 * not divisible.
	 */
	@Throws(Exception::class)
	fun validateUnitDivisible(): Boolean {

		// Pobranie liczby miejsc po przecinku
		val qtyDecParmVal: Int? =
			ParameterManager.getInteger(ParameterType.QuantityDecPlaces)
		var result: Boolean = true

		var bmu: MeasureUnitRepository = MeasureUnitRepository(null)

		if (qtyDecParmVal != null && qtyDecParmVal > 0) {
			// Mnożnik do sprawdzania poprawności ilość po przecinku
			val decimalPlaces: BigDecimal =
				BigDecimal(10).pow(qtyDecParmVal, MathContext.DECIMAL128)
			// Pętla po pozycjach dokumentu

			for (detail in _documentDetails) {

				detail.setisFlag(false)

				// Jeśli jednostka podstawowa pozycji jest niepodzielna

				val isDivisible = if (detail.productUnit != null)
					detail.productUnit?.divisible ?: false
				else
					detail.unitId?.let { unitId ->
						(bmu.find(
							EntityIdentity(
								"UnitId",
								unitId
							)
						) as MeasureUnit?)
							?.divisible ?: false
					} ?: false

				// !isDivisible == true parses as (!isDivisible) == true, so the body runs for
				// units that are not divisible.
				if (!isDivisible == true) {
					val userQuantity = detail.userQuantity
					if (userQuantity != null) {

						val remainder = userQuantity.remainder(BigDecimal.ONE).multiply(
							decimalPlaces,
							MathContext.DECIMAL128
						)

						if (DocumentMath.roundToBigDecimal(
								remainder,
								2
							).signum() > 0
						) {
							detail.setisFlag(true)
							result = false
						}
					}
				}
			}
		}
		return result
	}

	/**
	 * Cuts the text before the first separator and trims it. Example: "ok ## extra" with "##"
	 * gives "ok". A separator at position 0, or no separator, leaves the text as it is, and null
	 * gives an empty string.
	 */
	fun removeFromDescriptionValidationText(validText: String?, separatorInRemarks: String): String {

		var txt = validText ?: return ""

		if (txt.length > 0) {
			var section = 0
			section = txt.indexOf(separatorInRemarks)

			if (section > 0) {
				txt = txt.substring(0, section - 0)
				txt = txt.trim()
			}

		}
		return txt
	}
	//endregion


    fun canCreateWZorFV(): Boolean {
        // With SaleBelowStock off, the first row above available stock shows a toast and fails the
        // check. Otherwise, rows whose base and user quantities differ add user quantity times
        // rate minus base to a per-product total, and any non-zero total fails with a toast per
        // product. Example: base 12 and user 1 at rate 6 give -6, and base 0 and user 1 at rate 6
        // for the same product give +6, so the total is 0 and creation is allowed.
        val context = Application.getInstance().getApplication().getApplicationContext()
        val packedOrderValidation = ParameterManager.getBoolean(ParameterType.SaleBelowStock)

        var canCreate = true
        val quantityDifferences = HashMap<String, BigDecimal>()
        val zapLine = "Ilość pozycji powyżej stanu, możliwość realizacji na inny dokument zablokowana."
        for (documentDetail in _documentDetails) {
            val userQuantity = safeBigDecimal(documentDetail.getUserQuantity())
            val stock = safeBigDecimal(documentDetail.stockAvailable())

            if (!packedOrderValidation && userQuantity > stock) {
                Toast.makeText(context, zapLine, Toast.LENGTH_SHORT).show()
                return false
            } else if (safeBigDecimal(documentDetail.baseQuantity).compareTo(userQuantity) != 0) {
                val quantityDifference = safeBigDecimal(documentDetail.baseQuantity).subtract(userQuantity.multiply(safeConversionRate(documentDetail.conversionRate), MathContext.DECIMAL128)).negate()
                val catalogIndex = documentDetail.productWarehouse?.product?.catalogIndex ?: documentDetail.productUniqueId.toString()
                if(quantityDifferences.containsKey(catalogIndex))
                    quantityDifferences.put(catalogIndex, (quantityDifferences[catalogIndex]!!.subtract(quantityDifference.negate())))
                else
                    quantityDifferences.put(catalogIndex!!, quantityDifference)
            }
        }
        for(productInfo: MutableMap.MutableEntry<String, BigDecimal> in quantityDifferences.entries){
            if(productInfo.value.compareTo(BigDecimal.valueOf(0.0)) != 0){
                canCreate = false
                Toast.makeText(context, "Niezgodności produktów, możliwość realizacji na inny dokument zablokowana.", Toast.LENGTH_SHORT).show()
            }
        }
        return canCreate
    }

    /**
     * Returns only the new remark text, not the merged description. Differences are converted back
     * to the row's unit and summed per product. Each non-zero sum is written with its sign, one
     * decimal rounded down and the unit name, after a single header. Example: user 3 at rate 6
     * against base 12 gives +6 base units, shown as +1.0. With no difference, the all-matching
     * line is returned unless the description already has it.
     */
    fun validateToMuchOrderForDescription(description: String?, separatorInRemarks: String): String {
        val messageBuilder = StringBuilder()
        val quantityDifferences = HashMap<String, BigDecimal>()
        val productsUnit = HashMap<String, String>()
        val originalDesc = resetOldMessages((description ?: ""))
        for (documentDetail in _documentDetails) {
            val baseQuantity = safeBigDecimal(documentDetail.baseQuantity)
            val userQuantity = safeBigDecimal(documentDetail.getUserQuantity())
            if (baseQuantity.compareTo(userQuantity) != 0) {
                val quantityDifference = baseQuantity.subtract(userQuantity.multiply(safeConversionRate(documentDetail.conversionRate), MathContext.DECIMAL128)).negate()
                val catalogIndex = documentDetail.productWarehouse?.product?.catalogIndex ?: documentDetail.productUniqueId.toString()
                val actualConversionRate = safeConversionRate(documentDetail.conversionRate)
                val productName = documentDetail.productUnit?.name ?: ""
                val productDifference = quantityDifference.divide(actualConversionRate, MathContext.DECIMAL128)
                if (quantityDifferences.containsKey(catalogIndex))
                    quantityDifferences[catalogIndex] = quantityDifferences[catalogIndex]!!.subtract(productDifference.negate())
                else
                    quantityDifferences[catalogIndex] = productDifference

                if (!productsUnit.containsKey(catalogIndex))
                    productsUnit[catalogIndex] = productName
            }
        }
        for (productInfo: MutableMap.MutableEntry<String, BigDecimal> in quantityDifferences.entries) {
            val catalogIndex = productInfo.key
            val difference = productInfo.value
            if (difference.compareTo(BigDecimal.valueOf(0.0)) != 0) {
                if(!messageBuilder.toString().contains("Niezgodności produktów:"))
                    messageBuilder.append(separatorInRemarks + " " + "Niezgodności produktów:\n")
                messageBuilder.append(catalogIndex)
                        .append(if (difference.compareTo(BigDecimal.valueOf(0.0)) > 0) " +" else " -")
                        .append(difference.setScale(1, RoundingMode.DOWN).abs())
                        .append(if(productsUnit[catalogIndex] != null) " " + productsUnit[catalogIndex] else "")
                        .append("; ")
            }
        }
        if(messageBuilder.toString().isEmpty() && originalDesc.contains("Wszystkie pozycje zgodne ilościowo.") == false)
            messageBuilder.append(separatorInRemarks + "Wszystkie pozycje zgodne ilościowo.")
        return messageBuilder.toString()
    }

    // Removes as many old messages as were found in the text, taken in list order.
    private fun resetOldMessages(originalDesc: String): String{
        val listOfOldMessages: ArrayList<String> = ArrayList<String>()
        listOfOldMessages.add("Niezgodności produktów:")
        listOfOldMessages.add("Wszystkie pozycje zgodne ilościowo.")
        // Example: with both messages present, both are removed. With only the second present, the
        // count is 1, so only the first message, which is absent, is replaced and the text stays
        // as it was.
        var oldMessagesCount = if (originalDesc.contains(listOfOldMessages[0])) 1 else 0
        if (originalDesc.contains(listOfOldMessages[1]))
            oldMessagesCount++
        var oldMessegesInString = originalDesc
        for(i in 0 until oldMessagesCount){
            oldMessegesInString = oldMessegesInString.replace(listOfOldMessages[i], "")
        }
        return oldMessegesInString
    }

    /**
     * Skips services and deposits, judged first by the row's type and then by its product's.
     * Available stock is local stock minus local reserved plus the row's previous quantity.
     * Example: stock 10, reserved 4 and previous 2 give 8, so a quantity of 9 is flagged. Deleted
     * and zero-quantity rows pass.
     */
    fun validateBelowStock(): Boolean {
        val type = DocumentType.getType(_type ?: -1)

        // Document types that are not checked against the stock
        when (type.ordinal) {
            9, 4, 3 -> return true
            11, 15, 7 -> return true
        }
        ParameterManager.getInteger(ParameterType.QuantityDecPlaces)
        var validateSuccessful = true
        for (documentDetail in _documentDetails) {
            documentDetail.setisFlag(false)
            var productType = documentDetail.productType
            if (isServiceOrDeposit(productType))
                continue

            val previousQuantity = documentDetail.previousQuantity ?: BigDecimal.ZERO
            val productWarehouse = documentDetail.productWarehouse
            productType = productWarehouse?.getProduct()?.productType ?: documentDetail.productType
            val isServiceOrDeposit = isServiceOrDeposit(productType)
            val quantity = documentDetail.quantity ?: BigDecimal.ZERO
            if (documentDetail.getState() != EntityState.Deleted) {
                if (isServiceOrDeposit || quantity.compareTo(BigDecimal.ZERO) == 0)
                    continue

                val localStock = productWarehouse?.getLocalStock() ?: BigDecimal.ZERO
                val localReserved = productWarehouse?.getLocalReserved() ?: BigDecimal.ZERO
                val value = localStock
                        .subtract(localReserved, MathContext.DECIMAL128)
                        .add(previousQuantity, MathContext.DECIMAL128)

                if (value.compareTo(quantity) < 0) {
                    documentDetail.setisFlag(true)
                    validateSuccessful = false
                }
            }
        }
        return validateSuccessful
    }

    /**
     * Flags rows of unavailable products that have zero quantity.
     */
    fun validateProductsUnavailable(): Boolean {
        var validationSucceeded = true
        for (documentDetail in _documentDetails) {
            documentDetail.setisFlag(false)
            val product = documentDetail.productOpt
            if (product != null && !product.isAvailable && safeBigDecimal(documentDetail.quantity).compareTo(BigDecimal.ZERO) == 0) {
                documentDetail.setisFlag(true)
                validationSucceeded = false
            }
        }
        return validationSucceeded
    }

    /**
     * Read-only documents need read access for their type, and all others need modify access. A
     * refusal leaves its reason in setMessage.
     */
    fun canDocumentEdit(): Boolean {
        val accessDefinition = AccessDefinitionRepository(null)
        val code = StringBuffer()
        if (accessDefinition!!.CheckAccessDefinition(DocumentType.getType(if (type != null) type!! else -1), if (isReadOnly()) AccessRange.KOdczyt else AccessRange.KModyfikacja, null, code))
            return true
        else {
            setMessage(code.toString())
            return false
        }
    }

    /**
     * Adds the amount to worthPayments, which must already be set, and converts the payments for a
     * foreign currency. paid becomes 1 when payments and gross differ by less than 0.01 after
     * SysUtils.zaokr. Example: a gross of 100 with payments of 60, plus 40 added, gives 100 and
     * paid 1.
     */
    fun AddPayment(aAmount: BigDecimal?) {
        worthPayments = worthPayments!!.add(aAmount, MathContext.DECIMAL64)
        if (!FinancialDocument.isPLN(currencySymbol)) {
            setCurrencyWorthPayments(worthPayments!!.divide(currencyConverter, 2, RoundingMode.HALF_UP))
        }
        paid = if(abs(SysUtils.zaokr(worthPayments!!.toDouble() - worthGross!!.toDouble(), 2)) < 0.01) 1 else 0
    }

    fun getOnValueChange(): OnValueChange? {
        return _onValueChange
    }

    fun setOnValueChange(onValueChange: OnValueChange?) {
        _onValueChange = onValueChange
    }

    /**
     * Builds a text of three blocks: profit on the selected row, profit over the document, and
     * margin. Row profit is quantity times the discounted net price minus the purchase price in
     * the row's unit, rounded to two places, and gross adds vatN. Only rows with positive quantity
     * count towards the totals. The margin is sales minus purchase over sales, so sales of 200 and
     * purchases of 150 give 25. toString drops the styling spans.
     */
    fun getProfitText(selectedDetail: DocumentDetail?): String {
        var profitDiff: BigDecimal = BigDecimal.ONE;
        var pozProfitNetto:Double = 0.0;
        var pozProfitBrutto:Double = 0.0;
        var pozProfitDifferenceNetto = BigDecimal.ZERO;
        var pozProfitDifferenceBrutto = BigDecimal.ZERO;
        var documentationProfitDifferenceNetto = BigDecimal.ZERO;
        var documentationProfitDifferenceBrutto = BigDecimal.ZERO;
        val isSimpleSaving = 3;

        if(selectedDetail != null && !selectedDetail.sameAs(DocumentDetail.EMPTY) ){
            val productWarehouse = selectedDetail.productWarehouse

            val mode =  ParameterManager.getInteger(ParameterType.DetailSaveMode);
            if (mode == null || mode != isSimpleSaving)
            {
                var quantity = BigDecimal.ONE;

                val unitId = productWarehouse.unitId  ?: 0;
                var productUnit = ProductUnit.find(productWarehouse.productUniqueId ?: 0, unitId);
                if(productUnit == null)
                    productUnit = ProductUnit.createFakeProductUnit(productWarehouse.productUniqueId ?: 0, unitId);

                quantity = productUnit?.conversionRate ?: BigDecimal.ONE;

                val detailConversionRate = selectedDetail.conversionRate ?: BigDecimal.ONE;
                profitDiff = detailConversionRate.divide(quantity, MathContext.DECIMAL128);

            }

            val purchaseNetPrice  = productWarehouse.purchaseNetPrice ?: BigDecimal.ZERO;
            val diffPurchaseNetPrice = DocumentMath.roundToBigDecimal(purchaseNetPrice.multiply(profitDiff, MathContext.DECIMAL128), 2);

            val netPriceDiscount = selectedDetail.netPriceDiscount!!;
            val quant = selectedDetail.userQuantity ?: BigDecimal.ZERO
            pozProfitDifferenceNetto = DocumentMath.roundToBigDecimal(
                    quant.multiply(netPriceDiscount.subtract(diffPurchaseNetPrice, MathContext.DECIMAL128)), 2);
            val vat = DocumentMath.vatN(pozProfitDifferenceNetto, selectedDetail.taxValue!!);
            pozProfitDifferenceBrutto = pozProfitDifferenceNetto.add(vat);
        }

        for (documentDetail in _documentDetails) {
            val productWarehouse = documentDetail.productWarehouse

            val quant = documentDetail.userQuantity ?: BigDecimal.ZERO
            if(quant.compareTo(BigDecimal.ZERO) <= 0)
                continue

            var profitDiff = BigDecimal.ONE;

            val mode =  ParameterManager.getInteger(ParameterType.DetailSaveMode);
            if (mode == null || mode != isSimpleSaving)
            {
                var quantity = BigDecimal.ONE;

                val unitId = productWarehouse.unitId  ?: 0;
                var productUnit = ProductUnit.find(productWarehouse.productUniqueId ?: 0, unitId);
                if(productUnit == null)
                    productUnit = ProductUnit.createFakeProductUnit(productWarehouse.productUniqueId ?: 0, unitId);

                quantity = productUnit?.conversionRate ?: BigDecimal.ONE;

                val detailConversionRate = documentDetail.conversionRate ?: BigDecimal.ONE;
                profitDiff = detailConversionRate.divide(quantity, MathContext.DECIMAL128);

            }

            val purchaseNetPrice = productWarehouse.purchaseNetPrice ?: BigDecimal.ZERO
            val netPriceDiscount = documentDetail.netPriceDiscount!!

            val diffPurchaseNetPrice = DocumentMath.roundToBigDecimal(purchaseNetPrice.multiply(profitDiff, MathContext.DECIMAL128), 2);

            val purchaseNetto = diffPurchaseNetPrice.toDouble() * quant.toDouble();
            val purchaseBrutto = netPriceDiscount.toDouble() * quant.toDouble();

            val profitNetto = DocumentMath.roundToBigDecimal(
                    quant.multiply(netPriceDiscount.subtract(diffPurchaseNetPrice, MathContext.DECIMAL128)), 2);

            val vat = DocumentMath.vatN(profitNetto, documentDetail.taxValue!!);
            val profitBrutto = profitNetto.add(vat);

            // pozProfitNetto sums the converted purchase price times quantity, and pozProfitBrutto
            // sums the discounted net price times quantity; the margin below is built from these
            // two sums.
            pozProfitNetto += purchaseNetto;
            pozProfitBrutto += purchaseBrutto;

            documentationProfitDifferenceNetto = documentationProfitDifferenceNetto.add(profitNetto, MathContext.DECIMAL128);
            documentationProfitDifferenceBrutto = documentationProfitDifferenceBrutto.add(profitBrutto, MathContext.DECIMAL128);
        }

        var profitPercentage:Double = if(pozProfitBrutto == 0.0) 0.0 else {
             ((pozProfitBrutto - pozProfitNetto) / pozProfitBrutto) * 100.0;
        }

        val labelText = SpannableStringBuilder();

        labelText.append(SpannableTextUtils.createFormatedText("Zysk na pozycji\n", Color.BLACK, 9.8f, Typeface.NORMAL));

        labelText.append(SpannableTextUtils.createFormatedText(
                "\t\tnetto: ${ValueFormatter.formatBigDecimalValue(pozProfitDifferenceNetto, "C")} zł" + "\n",
                Color.BLACK, 9.8f, Typeface.BOLD));
        labelText.append(SpannableTextUtils.createFormatedText(
                "\t\tbrutto: ${ValueFormatter.formatBigDecimalValue(pozProfitDifferenceBrutto, "C")} zł" + "\n\n",
                Color.BLACK, 9.8f, Typeface.BOLD));

        labelText.append(SpannableTextUtils.createFormatedText("Zysk razem\n", Color.BLACK, 9.8f, Typeface.NORMAL))

        labelText.append(SpannableTextUtils.createFormatedText(
                "\t\tnetto: ${ValueFormatter.formatBigDecimalValue(documentationProfitDifferenceNetto, "C")} zł" + "\n",
                Color.BLACK, 9.8f ,Typeface.BOLD));
        labelText.append(SpannableTextUtils.createFormatedText(
                "\t\tbrutto: ${ValueFormatter.formatBigDecimalValue(documentationProfitDifferenceBrutto, "C")} zł" + "\n\n",
                Color.BLACK, 9.8f, Typeface.BOLD));

        labelText.append(SpannableTextUtils.createFormatedText("Marża\n", Color.BLACK, 9.8f, Typeface.NORMAL));

        labelText.append(SpannableTextUtils.createFormatedText("\t\t" + ValueFormatter.formatBigDecimalValue (BigDecimal(profitPercentage) ,"C")
                + " %\n", Color.BLACK, 9.8f, Typeface.BOLD));

        return labelText.toString();
    }


    /**
     * Returns true only while every linked warehouse document is still KNew. No linked documents
     * also give true.
     */
    val isWarehouseDocumentsPossibleToRemove: Boolean
        get() {
            for (document in _warehouseDocuments) {
                if (document.status != DocumentStatus.KNew.value)
                    return false
            }
            return true
        }

    /**
     * Unlinks every row from its trade document and every document from its source, marking the
     * documents Changed for saving. Each row becomes the selected one in turn, so the last row
     * stays selected.
     */
    fun disconnectWarehouseDocuments() {

        for (d in _warehouseDocuments) {

            for (dd in d.getDocumentDetailsList()) {
                dd.tradeDocumentId = null
                d.setSelectedDocumentDetail(dd)
            }

            d.sourceDocId = null
            d.sourceDocNumber = null
            d.sourceDocDate = null
            d.state = EntityState.Changed
        }
    }

    /**
     * Implemented by subclasses. The RO and warehouse paths call it and throw when it returns
     * false.
     */
    abstract fun createNewDocument(
        documentType: Int,
        customerId: Int?,
        hasCustomerContext: Boolean,
        routeId: Int?,
        documentsList: List<Document>?,
        documentEntity: Document?
    ): Boolean

    fun setCopyDocument(isCopyDocument: Boolean) {
        this._copyDocument = isCopyDocument
    }

    fun isCopyDocument(): Boolean {
        return _copyDocument
    }

    // Sorts by type, warehouse, number value and id, each descending with nulls first.
    override fun compareTo(document: Document): Int {

        // Example: types 7 and 3 sort 7 before 3, and a document with no type comes before one
        // with a type. Equal types fall through to warehouse, number value and id.
        var result = 0
        if (_type != null && document._type != null) {
            result = document._type!!.compareTo(_type!!)
        } else if (document._type == null) {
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

    /**
     * A missing date or message buffer gives false without asking RouteDetail.
     */
    fun canCreateVisit(visitDate: Date?, errorMessage: StringBuffer?): Boolean {

        if (visitDate == null)
            return false

        if (errorMessage == null)
            return false

        return RouteDetail.canCreateVisit(visitDate, errorMessage)
    }

    /**
     * Only the stored counter is advanced; the in-memory printCount is not updated.
     */
    fun UpdatePrintCount() {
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

    /**
     * Called last by handleCustomerIdChange, after the payer, payment form, route kind and number
     * are set.
     */
    protected abstract fun setDataAfterSetCustomer()

    /**
     * Called by handleWarehouseIdChange after the number is regenerated.
     */
    protected abstract fun setDataAfterSetWarehouse()

    abstract fun setHeaderDataForNewDocument()

    /**
     * Runs on every real change of a non-null customer or warehouse.
     */
    protected abstract fun generateDocumentNumber()

    protected abstract fun manageTradeDocument()

    abstract fun deleteDocument()

    abstract fun editDocument(): Boolean

    abstract fun copyFrom(documentIdCopyFrom: Int?): Boolean

    abstract fun askExtraQuestion(): Boolean

    /**
     * Only the required attributes of the card for this type matter. Each row with non-zero
     * quantity needs a non-null value for every one of them. The first missing attribute flags the
     * row and moves on to the next row. Row quantities must be set.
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

            detail.setisFlag(false)

            if (detail.quantity!!.toDouble() == 0.0)
                continue

            val detailAttributes = detail.docAttributeValueList
            for (reqAttrId in eligibleDocPosAttributes) {

                var exists = false
                if (detailAttributes != null && detailAttributes.size > 0) {
                    for (attr in detailAttributes) {
                        if (attr.getAttributeId() != null && attr.getAttributeId() == reqAttrId && attr.value != null) {
                            exists = true
                            break
                        }
                    }
                }

                if (!exists) {
                    detail.setisFlag(true)
                    validated = false
                    break
                }

            }
        }

        return validated
    }

    /**
     * The card decides which attribute set applies. Types not listed have none, and
     * validateRequiredAttribute then passes.
     */
    fun getAttributeType(): AppCardIdentifier? {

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

    /**
     * Only orders can be accepted without rows, and only when the parameter allows it.
     */
    fun WithoutDetails(): Boolean {
        var result = false
        val documentType = DocumentType.getType(_type ?: -1)
        when (documentType) {
            DocumentType.ZamowienieDost, DocumentType.ZamowienieOdb -> {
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

    /**
     * Loads the header attribute values of the given document, which must be saved. Types without
     * a card are skipped.
     */
    fun loadDocumentDetailsAttributeValue(document: Document, repository: AttributeValueRepository) {
        val attributeType = document.getAttributeType() ?: return

        document.setDocAttributeValueList(
            repository.getAttributeValueList(
                attributeType,
                document.documentId!!
            )
        )
    }

    /**
     * Shows the warning first, then rebuilds this document's rows from the source. The new trade
     * rows keep product, unit, quantity and discount, and are initialized against this document's
     * visit date. One recalculation runs at the end, through addAllDetails.
     */
    internal fun recalculatePosition(sourceDocument: Document) {

        Toast.makeText(
            Application.getInstance().application.applicationContext,
            "Uwaga! Po zmianie kontrahenta, ceny na pozycjach zostały przeliczone.",
            Toast.LENGTH_LONG
        ).show()

        if (sourceDocument.getDocumentDetailsList() != null) {

            clearDocumentDetailsList()

            var documents = ArrayList<DocumentDetail>()

            for (dd in sourceDocument.getDocumentDetailsList()) {
                val detail = DocumentTradeDetail(dd.productUniqueId, null)
                detail.initialize(this, this.getVisitDate(), false)
                detail.unitId = Cloner.clone(dd.unitId)
                detail.userQuantity = Cloner.clone(dd.getUserQuantity())
                detail.discount = Cloner.clone(dd.getDiscount())

                documents.add(detail)
            }

            addAllDetails(documents)
        }
    }

    /**
     * No extended status also counts as correct.
     */
    fun ifCorrectDocStatusExtId(): Boolean {
        val docStatusExtId = this.docStatusExtId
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
     * The delivery number and the shipping company are stored without notification.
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

    /**
     * This method is open, so subclasses may change how this id is read or written.
     */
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

    /**
     * Signature files are stored without notification and are not marked modified.
     */
    fun setSignatureCustomerFile(signatureCustomerFile: SignatureFile?) {
        _signatureCustomerFile = signatureCustomerFile
    }

    fun getSignatureUserFile(): SignatureFile? {
        return _signatureUserFile
    }

    fun setSignatureUserFile(signatureUserFile: SignatureFile?) {
        _signatureUserFile = signatureUserFile
    }

}
