/*
 * Holds the rules for trade documents of type DocumentType.Faktura and DocumentType.Paragon, built
 * on the shared Document base. A new document goes through createNewDocument, which checks
 * blockades and fills in the header. Setting a customer fills in the defaults that depend on the
 * customer. validateDocHeader checks payment and blockade rules. After a save, saveDocument
 * updates linked warehouse documents, RO documents, the settlement bill (through BillBL) and the
 * linked order documents, in that order. Several steps share state: orderDocuments and
 * _documentDetails decide payment forms and order statuses, and mSourceDocument with doCopy
 * carries copy state from copyFrom into setDataAfterSetCustomer. Once printCount is above zero,
 * editing and deleting are refused.
 */
package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Validation.Behavior
import ZallaTia.Common.Validation.BehaviorType
import ZallaTia.Common.Validation.PropertyBehavior

import android.os.Handler
import android.os.Looper
import android.widget.Toast

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.entity.dictionary.Company
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType
import pl.zallatia.android.wapromobile.entity.user.User
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessMsg
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.docNumeration.DocNumerationRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentCategory
import pl.zallatia.android.wapromobile.repository.docNumerationDef.DocNumerationDefRepository
import pl.zallatia.android.wapromobile.repository.document.QRCodeKSeFRepository
import pl.zallatia.android.wapromobile.utils.Cloner
import pl.zallatia.android.wapromobile.utils.Conversion

/**
 * Trade document whose overrides plug into the Document lifecycle. Only the members defined here
 * change its behavior; everything else is inherited.
 */
class DocumentTradeBL : Document {
    constructor() : super() {}

    /**
     * If date is null, visitDate keeps whatever value the base constructor gave it. Otherwise it
     * becomes the visit date, and later it seeds the issue, create and sell dates.
     */
    constructor(date: Date?) : super() {
        if (date != null) {
            visitDate = date
        }
    }

    /**
     * Passes every field straight on to the base constructor, with null for four base slots that
     * this class does not supply. The trade operation type is then forced to Sale, whatever the
     * arguments held.
     */
    constructor(
        intArg0: Int?, intArg1: Int?, intArg2: Int?, intArg3: Int?, intArg4: Int?,
        intArg5: Int?, intArg6: Int?, intArg7: Int?, textArg0: String?, dateArg0: Date?, dateArg1: Date?,
        textArg1: String?, dateArg2: Date?, dateArg3: Date?, intArg8: Int?, intArg9: Int?, intArg10: Int?,
        intArg11: Int?, intArg12: Int?, dateArg4: Date?, intArg13: Int?, textArg2: String?, dateArg5: Date?,
        amountArg0: BigDecimal?, intArg14: Int?, amountArg1: BigDecimal?, amountArg2: BigDecimal?,
        amountArg3: BigDecimal?, amountArg4: BigDecimal?, amountArg5: BigDecimal?, intArg15: Int?,
        textArg3: String?, intArg16: Int?, intArg17: Int?, intArg18: Int?, intArg19: Int?, textArg4: String?,
        intArg20: Int?, targetWarehouseId: Int?, prevDocumentId: Int?, version: Int?, deliveryAddressId: Int?,
        attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?,
        creatorUserId: Int?, deliveryFormId: Int?, createRO: Boolean?
    ) : super(
        intArg0, intArg1, intArg2, intArg3, intArg4, intArg5, intArg6, intArg7, textArg0, dateArg0, dateArg1,
        textArg1, dateArg2, dateArg3, intArg8, intArg9, intArg10, intArg11, intArg12, dateArg4, intArg13, textArg2,
        dateArg5, amountArg0, intArg14, amountArg1, amountArg2, amountArg3, amountArg4, amountArg5, intArg15,
        textArg3, intArg16, intArg17, intArg18, intArg19, textArg4, intArg20, targetWarehouseId, prevDocumentId,
        version, deliveryAddressId, null, null, attributeValueBinarySignatureCustomerId,
        attributeValueBinarySignatureUserId, creatorUserId, deliveryFormId, null, createRO
    ) {
        tradeOperationType = TradeOperationType.Sale
    }

    /**
     * The cast assumes that the base clone returns an instance of this same class. If it returned
     * anything else, the cast would throw ClassCastException.
     */
    override fun clone(): Any {
        return super.clone() as DocumentTradeBL
    }

    /**
     * The result is computed once from the document's link count and then cached in isOnlineMode.
     * It is true only when exactly one link exists: zero links gives false, and two or more also
     * give false. A document with no id is looked up as id 0. setOnlineMode can replace the cached
     * value at any time.
     */
    fun isOnlineMode(): Boolean {
        if (isOnlineMode == null) {
            var repo = QRCodeKSeFRepository(null)
            isOnlineMode =
                repo.getLinks(_documentId ?: 0).isNotEmpty() && repo.getLinks(_documentId ?: 0).size < 2
        }
        return isOnlineMode!!
    }

    /**
     * Not cached: it asks the repository on every call. It is true as soon as at least one link
     * exists for the document id, with 0 used when there is no id.
     */
    fun sentToKsef(): Boolean {
        var repo = QRCodeKSeFRepository(null)

        return repo.getLinks(_documentId ?: 0).isNotEmpty()
    }

    /**
     * Overrides the lazily computed value, so later calls to isOnlineMode() return this value
     * without asking the repository.
     */
    fun setOnlineMode(value: Boolean) {
        isOnlineMode = value;
    }

    /**
     * Null means the value has not been computed yet. The first call to isOnlineMode() fills it
     * in.
     */
    private var isOnlineMode: Boolean? = null

    /**
     * Exposed as a plain Java field. When set, rozrachunkiUpdate asks the bill to create a new KP
     * automatically before the financial documents are updated.
     */
    @JvmField
    var _automaticCreateNewKP: Boolean = false;

    /**
     * Document loaded by copyFrom. setDataAfterSetCustomer later uses it to recalculate copied
     * lines against their source.
     */
    private var mSourceDocument: Document? = null
    /**
     * True only while copyFrom runs. It stops setDataAfterSetCustomer from recalculating positions
     * in the middle of a copy.
     */
    private var doCopy: Boolean = false

    /**
     * Returns false, with message filled in, when canCreateVisit or a blockade check fails.
     * Faktura and Paragon also get their price form, their trade operation and header data. Any
     * other type only returns the canCreateVisit result, with no header setup.
     */
    override fun createNewDocument(
        documentType: Int,
        customerId: Int?,
        hasCustomerAdding: Boolean,
        routeId: Int?,
        mainDocuments: List<Document>?,
        selectedDocument: Document?
    ): Boolean {
        // Defaults are applied first so that the explicit type, customer and route set below are
        // not overwritten.
        setDefaults()
        this.type = documentType
        // Order documents are connected to selectedDocument, not to this instance. This happens
        // only when the first main document is an order and selectedDocument is a trade document.
        if (mainDocuments != null && mainDocuments.size > 0 && mainDocuments[0] is DocumentOrderBL && selectedDocument is DocumentTradeBL) {
            selectedDocument.connectOrderDocuments(mainDocuments, null)
        }
        // A null customerId leaves any customer already set by setDefaults untouched.
        if (customerId != null) this.customerId = customerId
        this.setHasCustomerContext(hasCustomerAdding)
        this.routeId = routeId
        var errors = StringBuffer()
        // canCreateVisit and the blockade checks append their reasons to errors, which becomes the
        // user message on failure.
        var result = super.canCreateVisit(visitDate, errors)
        if (result) {
            if (documentType == DocumentType.Faktura.value) {
                if (checkCustomerBlockade(visitDate, errors) && checkPayerBlockade(errors)) {
                    // Faktura takes the configured default price form, while Paragon is always
                    // gross (KBrutto).
                    priceForm = readDefaultPriceForm().value
                    tradeOperationType = TradeOperationType.Sale
                    result = doNewTradeDocument()
                } else {
                    message = errors.toString()
                    result = false
                }
            } else if (documentType == DocumentType.Paragon.value) {
                if (checkCustomerBlockade(visitDate, errors) && checkPayerBlockade(errors)) {
                    priceForm = PriceForm.KBrutto.value
                    tradeOperationType = TradeOperationType.Sale
                    result = doNewTradeDocument()
                } else {
                    message = errors.toString()
                    result = false
                }
            }
        } else {
            message = errors.toString()
        }
        return result
    }

    private fun doNewTradeDocument(): Boolean {
        setHeaderDataForNewDocument()
        return true
    }

    /**
     * Every header date is cloned from visitDate, which falls back to the application's current
     * date and time. fullIssueDate is the only one taken from the device clock at the moment of
     * the call.
     */
    override fun setHeaderDataForNewDocument() {
        this.userId = ApplicationContext.getInstance().getApplicationInfo().getUserId()
        if (visitDate == null) visitDate = Application.getInstance().getApplication().getCurrentDateTime()
        issueDate = Cloner.clone(visitDate)
        fullIssueDate = Date()
        createDate = Cloner.clone(visitDate)
        sellDate = Cloner.clone(visitDate)

        // Under either stocktaking variant, createRO is always false. Under every other variant it
        // depends on the packaging settlement parameter.
        val setFieldCreateRO: Boolean = !(Variant.getVariant() === ApplicationVariant.MobileStocktakingBest
        || Variant.getVariant() === ApplicationVariant.MobileStocktakingSoftlab)

        if (setFieldCreateRO) {
            if (type == DocumentType.Faktura.value || type == DocumentType.Paragon.value) {
                // The parameter defaults to 2 when unset. A value of 1 turns createRO on and 3
                // turns it off. Any other value, including the default 2, leaves createRO as it
                // was.
                if (ParameterManager.getInteger(
                        ParameterType.SettlementOfPackagings,
                        2
                    ) == 1
                ) {
                    createRO = true
                } else if (ParameterManager.getInteger(
                        ParameterType.SettlementOfPackagings,
                        2
                    ) == 3
                ) {
                    createRO = false
                }
            }
        } else {
            createRO = false
        }

        val _docNumerationDefRepository =
            DocNumerationDefRepository(null)
        // The number is made editable only when the numbering definition for trade documents of
        // this type allows it. A missing type is passed as -1.
        if (_docNumerationDefRepository.IsNumberEditable(
                DocumentCategory.TradeDocument,
                type ?: -1,
                0
            )
        ) setNumberEditable()
    }

    /**
     * A Faktura or Paragon counts as done once it has been printed at least once (printCount above
     * zero, with null treated as 0). Every other type always returns false.
     */
    fun ufiskalniono(): Boolean {
        if (type == DocumentType.Paragon.value || type == DocumentType.Faktura.value) {
            if ((printCount ?: 0) > 0) {
                return true
            }
        }
        return false
    }

    /**
     * The base rules come first. Only a document that passes them is then refused for having been
     * printed, with message set to MessageDocumentIsFicaled.
     */
    override fun checkIfCanBeDeleted(): Boolean {
        if (super.checkIfCanBeDeleted()) {
            if (ufiskalniono()) {
                message = MessageDocumentIsFicaled
                return false
            }
            return true
        } else return false
    }

    /**
     * Follow-up steps run only after a successful base save, and in a fixed order. Warehouse
     * documents come first, then RO documents, then the bill, and the linked orders last.
     */
    override fun saveDocument(): Boolean {
        val result = super.saveDocument()
        if (result) {
            manageWarehouseDocuments()
            val createdUpdatedRO = manageRODocuments()
            rozrachunkiUpdate()
            manageOrderDocuments()
            // manageRODocuments returns bit flags: 1 means an RO was created and 2 means one was
            // updated. The infix and binds tighter than !=, so each bit is tested on its own. A
            // value of 3 shows both toasts, each posted to the main thread 2500 ms later.
            if (createdUpdatedRO and 1 != 0) Handler(Looper.getMainLooper()).postDelayed(
                Runnable {
                    Toast.makeText(
                        Application.getInstance().getApplication()
                            .getApplicationContext(),
                        "Dokument RO został utworzony", Toast.LENGTH_LONG
                    ).show()
                },
                2500
            )
            if (createdUpdatedRO and 2 != 0) Handler(Looper.getMainLooper()).postDelayed(
                Runnable {
                    Toast.makeText(
                        Application.getInstance().getApplication()
                            .getApplicationContext(),
                        "Dokument RO został zaktualizowany", Toast.LENGTH_LONG
                    ).show()
                },
                2500
            )
        }
        return result
    }

    /**
     * For each linked order, the first matching line decides what happens. A matching line has a
     * non-zero quantity, is not deleted and points at this order. If the order already has an
     * external status other than unrealized, it is left alone. Otherwise it is marked realized,
     * with this document's number in remarks, and its payment form is copied here.
     */
    private fun manageOrderDocuments() {
        val orderDocuments = this.orderDocuments
        if (orderDocuments != null && orderDocuments.size > 0) {
            orders@ for (orderDoc in orderDocuments) {
                val orderDocId: Int? = orderDoc.documentId
                for (document in _documentDetails) {
                    if (0 != (document.quantity
                            ?: BigDecimal.ZERO).compareTo(BigDecimal.ZERO) && document.state != EntityState.Deleted && document.orderDocumentId == orderDocId
                    ) {
                        // an order with another external status is left as it is
                        if (orderDoc.docStatusExtId != null && orderDoc.docStatusExtId != Document.UnrealizedExtStatus) {
                            continue@orders
                        }
                        orderDoc.remarks = "Realizacja w systemie WAPRO Mobile na fakturę " + this.number
                        orderDoc.docStatusExtId = Document.RealizedExtStatus
                        orderDoc.state = EntityState.Changed;
                        if (orderDoc.paymentFormId != null) {
                            this.paymentFormId = orderDoc.paymentFormId;
                        }
                        // Only the first matching line of an order counts. The loop then moves on
                        // to the next order, so the unrealized step below is skipped.
                        continue@orders
                    }
                }
                // Reached only when no line refers to this order. The order is set to unrealized
                // and marked Changed, whatever its current external status is.
                orderDoc.docStatusExtId = Document.UnrealizedExtStatus
                orderDoc.state = EntityState.Changed;
            }
        }
    }

    /**
     * Applies only to Faktura, and uses the same line-matching rule as manageOrderDocuments. The
     * break ends the line scan for one order only. Later orders can therefore overwrite the
     * payment form, so the last order with a matching line and a non-null form wins.
     */
    private fun setPaymentFormIdFromOrder() {
        if (type != null && type == DocumentType.Faktura.value) {
            val orderDocuments = this.orderDocuments
            if (orderDocuments != null && orderDocuments.size > 0) {
                for (orderDoc in orderDocuments) {
                    val orderDocId: Int? = orderDoc.documentId

                    for (document in _documentDetails) {
                        if (0 != (document.quantity
                                ?: BigDecimal.ZERO).compareTo(BigDecimal.ZERO) && document.state != EntityState.Deleted && document.orderDocumentId == orderDocId) {
                            if (orderDoc.paymentFormId != null) {
                                this.paymentFormId = orderDoc.paymentFormId;
                            }
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the customer lazily before asking the numbering repository. With neither _customer nor
     * customerId set, it returns without assigning a number. The warehouse passed in comes from
     * the first user's reportWarehouseId.
     */
    override fun generateDocumentNumber() {
        val _docNumerationRepository = DocNumerationRepository(null)
        if (_customer == null) {
            if (customerId == null) return
            _customer = Customer.find(customerId!!)
        }
        setDocNumber(_docNumerationRepository.getNumber(
            _customer,
            DocumentCategory.TradeDocument,
            type ?: -1,
            User.findFirst().reportWarehouseId,
            visitDate,
            null,
            null
        ))
    }

    /**
     * A saved document (state other than New) locks CustomerId and CurrentPayAmount. A new
     * document locks CurrentPayAmount and CurrentPayCurrencyAmount only for cash payment with a
     * term of 0. Properties with no rule here fall through to the base behaviors.
     */
    override fun getBehaviors(propertyName: String): PropertyBehavior? {
        var behaviors: ArrayList<Behavior>? = null
        if (state != EntityState.New) {
            when (propertyName) {
                "CustomerId" -> {
                    behaviors = ArrayList()
                    val readOnlyCustomerIdBehavior = Behavior()
                    readOnlyCustomerIdBehavior.behaviorType = (BehaviorType.ReadOnly)
                    readOnlyCustomerIdBehavior.value = (true)
                    behaviors.add(readOnlyCustomerIdBehavior)
                }
                "CurrentPayAmount" -> {
                    behaviors = ArrayList()
                    val readOnlyCurrentPayAmount = Behavior()
                    readOnlyCurrentPayAmount.behaviorType = (BehaviorType.ReadOnly)
                    readOnlyCurrentPayAmount.value = (true)
                    behaviors.add(readOnlyCurrentPayAmount)
                }
            }
        } else {
            if (propertyName == "CurrentPayAmount" || propertyName == "CurrentPayCurrencyAmount") {
                behaviors = ArrayList()
                val readOnlyCurrentPayAmount = Behavior()
                readOnlyCurrentPayAmount.behaviorType = BehaviorType.ReadOnly
                // Example: when paymentFormId equals the CashPaymentId parameter and paymentTerm
                // is 0, the value is true and the field is read-only. When paymentTerm is 14, the
                // value is false.
                readOnlyCurrentPayAmount.value =
                    paymentFormId != null && paymentFormId == ParameterManager.getInteger(ParameterType.CashPaymentId) && paymentTerm != null && paymentTerm == 0
                behaviors.add(readOnlyCurrentPayAmount)
            }
        }

        // RouteKindId is editable only on a new document that already has a customer loaded. In
        // every other case it is read-only.
        if (propertyName == "RouteKindId") {
            behaviors = ArrayList()
            val readOnlyRouteKindId = Behavior()
            readOnlyRouteKindId.behaviorType = BehaviorType.ReadOnly
            readOnlyRouteKindId.value = state !== EntityState.New || _customer == null
            behaviors.add(readOnlyRouteKindId)
        }

        return if (behaviors == null) super.getBehaviors(propertyName) else PropertyBehavior(
            propertyName,
            behaviors
        )
    }

    /**
     * Marks the document as deleted, unless its status is KDocumentNotExists or it is read-only. A
     * null status still allows the deletion.
     */
    override fun deleteDocument() {
        if ((status == null || status != DocumentStatus.KDocumentNotExists.value) && !isReadOnly()) {
            state = EntityState.Deleted
        }
    }

    /**
     * Each check runs only while result is still true, so message holds the reason for the first
     * failure. Any exception is passed to ExceptionHandler, and the method then returns false.
     */
    override fun validateDocHeader(): Boolean {
        try {
            var result = super.validateDocHeader()

            if (result) {
                // A blank issue place (length zero) fails validation unless
                // DefaultInvoicePlaceFromCustomer is 0xffffffff.toInt(), which is -1 as an Int. A
                // null issue place is not checked here.
                if (issuePlace != null && issuePlace!!.length == 0) {
                    val type: Int? =
                        ParameterManager.getInteger(ParameterType.DefaultInvoicePlaceFromCustomer)
                    if (type == null || type != 0xffffffff.toInt()) {
                        result = false
                        message = FieldIssuePlacLabel
                    }
                }
            }

            if (result) {
                // Registering a payment above zero requires the right to add KP documents. Without
                // it, validation fails with FieldNoPermissionCashDocuments.
                if ((currentPayAmount?.toDouble() ?: 0.0) > 0) {
                    if (!AccessDefinitionRepository(null).CheckAccessDefinition(
                            DocumentType.Kp,
                            AccessRange.KDodawanie,
                            AccessMsg.KAccessMsgDontShow,
                            null
                        )
                    ) {
                        result = false
                        message = FieldNoPermissionCashDocuments
                    }
                }
            }

            if (result && !isPaidByCash()) {
                // Example: earlier payments of 50.00 plus a current payment of 60.00, against a
                // gross value of 100.00, give 10.00. That is at least 0.01, so validation fails.
                // Each sum is rounded to two places before the comparison.
                if (SysUtils.zaokr(
                        SysUtils.zaokr(
                            (worthPayments?.toDouble()
                                ?: 0.0) + (currentPayAmount?.toDouble() ?: 0.0), 2
                        ) - (worthGross?.toDouble() ?: 0.0), 2
                    ) >= 0.01
                ) {
                    result = false
                    message = FieldPaidByCashLabel
                }
            }

            if (result) {
                if (type != null && type == DocumentType.Paragon.value) {
                    // A Paragon must have a gross value of at least 0.01. A null value counts as 0
                    // and fails.
                    if ((worthGross?.toDouble() ?: 0.0) < 0.01) {
                        result = false
                        message = FieldWorthGrossLabel
                    }
                }
            }

            if (result) {
                val errorsBuilder = StringBuffer()
                // Customer blockade is checked against createDate here, while createNewDocument
                // checks it against visitDate.
                if (!checkCustomerBlockade(createDate, errorsBuilder) || !checkPayerBlockade(
                        errorsBuilder
                    )
                ) {
                    result = false
                    message = errorsBuilder.toString()
                }
            }

            return result
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        return false
    }

    /**
     * A printed document cannot be edited: message is set to MsgDocumentFiscale and the method
     * returns false. Otherwise the current payment is reset to 0.0, the operation type becomes
     * Sale and number editing is enabled when the numbering definition allows it.
     */
    override fun editDocument(): Boolean {
        if (!ufiskalniono()) {
            currentPayAmount = BigDecimal("0.0")
            tradeOperationType = TradeOperationType.Sale
            getBehaviors("CustomerId")
            val _docNumerationDefRepository = DocNumerationDefRepository(null)
            if (!isReadOnly() && _docNumerationDefRepository.IsNumberEditable(
                    DocumentCategory.TradeDocument,
                    type ?: -1,
                    0
                )
            ) setNumberEditable()
            return true
        } else {
            message = MsgDocumentFiscale
            return false
        }
    }

    /**
     * Does nothing without a loaded customer. The discount is taken from the customer unless a
     * copy is being made. The issue place, contact and payment data are then filled in from the
     * customer and the parameters.
     */
    override fun setDataAfterSetCustomer() {
        if (_customer != null) {
            if (!isCopyDocument()) discount = Cloner.clone(_customer!!.defDiscount)

            val defaultInvoicePlaceFromCustomer: Int? =
                ParameterManager.getInteger(ParameterType.DefaultInvoicePlaceFromCustomer)

            // With the parameter set to 0, the issue place is the first Company city. With 1, it
            // is the customer's city. Any other value, null, or -1 (0xffffffff.toInt()) gives a
            // null issue place.
            issuePlace = if (defaultInvoicePlaceFromCustomer != null && defaultInvoicePlaceFromCustomer != 0xffffffff.toInt()) {
                if (defaultInvoicePlaceFromCustomer == 0) {
                    val company = CachedDictionaryManager.getInstance()
                        .getFirstDictionaryElement(EntityType.Company) as Company?
                    Cloner.clone(
                        company?.city
                    )
                } else if (defaultInvoicePlaceFromCustomer == 1) {
                    Cloner.clone(_customer!!.city)
                } else {
                    null
                }
            } else {
                null
            }
            val firstDefaultContact = CustomerContact.GetFirstDefaultContact(
                _customer!!.customerId ?: 0
            )
            if (firstDefaultContact != null) contactId = Cloner.clone(firstDefaultContact.contactId)
            if (type == null || type != DocumentType.Paragon.value) {
                // This local value shadows the property of the same name. It holds the customer's
                // default, read before orders are applied.
                val paymentFormId: Int? =
                    Cloner.clone(_customer!!.defPaymentFormId)
                // A payment form taken from a linked order comes first. The customer default below
                // fills paymentFormId only when it is still null.
                setPaymentFormIdFromOrder()
                if (paymentFormId != null && paymentFormId > 0) {
                    val pf = this.paymentFormId
                    //nie zmieniamy jesli z zamowienia wzielismy
                    if (pf == null) {
                        this.paymentFormId = paymentFormId
                    }
                    // The payment term is taken from the customer whenever the customer default
                    // form is above zero, even if the form itself came from an order.
                    paymentTerm = Cloner.clone(_customer!!.termReceivables)
                }
            } else {
                // A Paragon always gets the cash payment form from the parameters, ignoring the
                // customer's default.
                paymentFormId =
                    Cloner.clone(ParameterManager.getInteger(ParameterType.CashPaymentId))
            }
            // Applies to copied documents outside copyFrom, that is, when the customer is set
            // afterwards. Existing lines are then recalculated against the source document, if one
            // was loaded.
            if (isCopyDocument() && !doCopy) {
                if (_documentDetails != null && _documentDetails.size > 0) {
                    if (mSourceDocument != null) recalculatePosition(mSourceDocument!!)
                }
            }
        } //if (_customer != null)
    }

    /**
     * Builds a BillBL for this document and adjusts the bill's payment from the document's state.
     * It then updates the financial documents and stores the resulting bill on the document.
     * Status is read as -1 when null.
     */
    fun rozrachunkiUpdate() {
        var billsDocBL = BillBL(this);
        var docStatus = DocumentStatus.getType(status ?: -1);

        // For a document that does not exist yet, a current payment above zero is added to the
        // bill. The amount added is a clone of the bill's own currPayAmount.
        if (docStatus === DocumentStatus.KDocumentNotExists) {
            if ((currentPayAmount?.toDouble() ?: 0.0) > 0.0) {
                var currPayAmount = Cloner.clone(billsDocBL.bill?.currPayAmount)
                billsDocBL.bill?.AddPayment(currPayAmount);
            }
        } else {
            if (isPaidByCash()) {
                // For an existing cash-paid document, the bill's current payment is set to the
                // amount still to pay, rounded to two places. Example: 123.456 becomes 123.46.
                // Amounts below 0.01 either way are ignored.
                var cashPayAmount = SysUtils.zaokr(
                    (billsDocBL.bill?.WorthToPay() ?: 0.0), 2
                );
                if (Math.abs(cashPayAmount) >= 0.01) {
                    billsDocBL.bill?.currPayAmount = BigDecimal.valueOf(cashPayAmount);
                }
            }
        }

        // This must come before updateFinancialDocument so that the update sees the request.
        if (_automaticCreateNewKP) billsDocBL.bill?.setAutomaticCreateNewKP();

        billsDocBL.updateFinancialDocument(docStatus, _routeId);
        bill = billsDocBL.bill;
    }

    /**
     * Returns true only for an existing, cash-paid document. With no KP yet, it does so when the
     * gross value is above 0. With more than one KP, it does so when at least 0.01 is still to
     * pay, and only in that case is message set to MsgAutomaticKp. Exactly one KP always gives
     * false.
     */
    override fun askExtraQuestion(): Boolean {
        if (DocumentStatus.getType(status ?: -1) !== DocumentStatus.KDocumentNotExists) {
            if (isPaidByCash()) {
                var billsDocBL = BillBL(this);
                var countKp = billsDocBL.getFinancialDocumentsCount(DocumentType.Kp);
                if (1 != countKp) {
                    if (0 == countKp) {
                        if ((worthGross?.toDouble() ?: 0.0) > 0.0) {
                            return true;
                        }
                    } else {
                        var billWorthToPay =
                            SysUtils.zaokr((billsDocBL.bill?.WorthToPay() ?: 0.0), 2);

                        if (Math.abs(billWorthToPay) >= 0.01) {
                            message = MsgAutomaticKp;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Builds "number + TEXT_WITH_DAY + date[, warehouse name]; " for each warehouse document, so
     * the result ends with "; ". A missing issue date is shown as the current date. The warehouse
     * name is added only when the warehouse dictionary entry and its name exist.
     */
    fun getWarehouseDocumentsDescription(): String {
        var result = ""
        val warehouseDocuments = warehouseDocuments
        if (warehouseDocuments != null) {
            for (d in warehouseDocuments) {
                val wh = CachedDictionaryManager.getInstance()
                    .getDictionaryElement(
                        EntityType.Warehouse,
                        d.warehouseId ?: 0
                    ) as Warehouse?
                result += d.number + TEXT_WITH_DAY + Conversion.DateToStr(
                    d.issueDate ?: Date()
                ) + (if (wh != null && wh.name != null) ", " + wh.name else "") + "; "
            }
        }
        return result
    }

    /**
     * Each warehouse document is added on its own. Its lines are marked Changed and added to this
     * document, so the lines are linked to it.
     */
    fun connectWarehouseDocuments(warehouseDocuments: List<Document>) {
        for (mainDoc in warehouseDocuments) {
            val documents: MutableList<Document> = ArrayList()
            documents.add(mainDoc)
            addAllWarehouseDocuments(documents)
            for (detail in mainDoc.documentDetailsList) {
                detail.state = EntityState.Changed
                addDetail(detail)
            }
        }
    }

    /**
     * Loads the source trade document and checks the right to add documents of its type. It then
     * copies the header fields and rebuilds the lines from the source. It returns false when
     * documentIdCopyFrom is null, the source is missing, access is denied or a line cannot be
     * copied.
     */
    override fun copyFrom(documentIdCopyFrom: Int?): Boolean {
        var result = true
        // Set for the whole copy, so that setDataAfterSetCustomer does not recalculate positions
        // while lines are being rebuilt.
        doCopy = true
        if (documentIdCopyFrom != null) {
            mSourceDocument = DocumentTradeBL.find(documentIdCopyFrom)
            if (mSourceDocument == null) {
                return false
            }
            val errors = StringBuffer()
            if (AccessDefinitionRepository(null).CheckAccessDefinition(
                    DocumentType.getType(
                        mSourceDocument!!.type ?: 0
                    ), AccessRange.KDodawanie, null, errors
                )
            ) {
                createDate = Date()
                type = mSourceDocument!!.type ?: 0
                subType = mSourceDocument!!.subType
                discountMode = Cloner.clone(mSourceDocument!!.discountMode)
                customerId = Cloner.clone(mSourceDocument!!.customerId)
                discount = Cloner.clone(mSourceDocument!!.discount)
                priceForm = Cloner.clone(mSourceDocument!!.priceForm)
                if (mSourceDocument != null && mSourceDocument!!.documentDetailsList != null) {
                    // Existing lines are cleared before any source line is checked. If the copy
                    // aborts, the document is left with no lines.
                    clearDocumentDetailsList()
                    var isAnyProductLocked = false
                    val detailsToCopy =
                        ArrayList<DocumentDetail>()
                    for (det in mSourceDocument!!.documentDetailsList) {
                        // A source line whose product has no ProductWarehouse record stops the
                        // copy. Because addAllDetails runs only when result is true, none of the
                        // lines built so far are added.
                        if (ProductWarehouse.find(det.productUniqueId) != null) {
                            val detail = DocumentTradeDetail(det.productUniqueId, null)
                            detail.initialize(this, visitDate, false)
                            detail.setUnitId(Cloner.clone(det.unitId))
                            detail.setUserQuantity(Cloner.clone(det.userQuantity))
                            // Only a KNetto price form copies the net price. A null form or any
                            // other value copies the gross price.
                            if (priceForm == null || priceForm != PriceForm.KNetto.value) detail.setGrossPrice(
                                Cloner.clone(
                                    det.grossPrice
                                )
                            ) else detail.setNetPrice(
                                Cloner.clone(det.netPrice)
                            )
                            detail.setDiscountForCopyDoc(
                                Cloner.clone(
                                    det.discount
                                )
                            )
                            // Lines whose product has warehouseLock set to true are skipped, not
                            // copied, and a single toast reports them after the loop. A line with
                            // no ProductWarehouse or product is still copied.
                            if (detail.productWarehouse == null || detail.productWarehouse!!.product == null || detail.productWarehouse!!.product!!.warehouseLock != true) {
                                detailsToCopy.add(detail)
                            } else {
                                isAnyProductLocked = true
                            }
                        } else {
                            result = false
                            message = "Ten dokument nie może być skopiowany."
                            break
                        }
                    }
                    if (result) addAllDetails(detailsToCopy)
                    if (isAnyProductLocked) {
                        Toast.makeText(
                            Application.getInstance().getApplication()
                                .getApplicationContext(), "Pominięto zablokowane artykuły.",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                result = false
                message = errors.toString()
            }
            doCopy = false
            return result
        }
        return false
    }

    /**
     * Intentionally empty overrides: choosing a warehouse or managing the trade document adds
     * nothing for this class.
     */
    override fun setDataAfterSetWarehouse() {}
    override fun manageTradeDocument() {}
    /**
     * Reads and writes the backing field directly, with no side effects.
     */
    override var deliveryAddressId: Int?
        get() = _deliveryAddressId
        set(value) {
            _deliveryAddressId = value
        }

    override fun getSignatureAssignmentCustomerId(): Int? {
        return _signatureAssignmentCustomerId;
    }

    override fun setSignatureAssignmentCustomerId(signatureAssignmentCustomerId: Int?) {
        _signatureAssignmentCustomerId = signatureAssignmentCustomerId;
    }

    /**
     * Formats issueDate as yyyy-MM-dd with the default locale, and gives an empty string when
     * there is no issue date.
     */
    fun getFormattedDate(): String {
        if (issueDate != null) {
            return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(issueDate)
        } else {
            return "";
        }
    }

    fun getHash(): String? {
        return _hash;
    }

    fun getSignedHash(): String? {
        return _signedHash;
    }

    private val FieldIssuePlacLabel: String =
        "Proszę podać miejsce wystawienia dokumentu.";


    private var _hash: String? = null;
    private var _signedHash: String? = null;

    companion object {
        /**
         * Looks the document up in the trade document context. The result may be null, as copyFrom
         * checks.
         */
        fun find(documentId: Int): Document? {
            return Document.find(documentId, DocumentContextType.TradeDocument)
        }

        /**
         * Messages returned to the user through message by the delete, edit and extra-question
         * checks. TEXT_WITH_DAY joins the number and the date in warehouse descriptions.
         */
        private const val MessageDocumentIsFicaled =
            "Dokument został ufiskalniony. Usuwanie zabronione."
        private const val MsgAutomaticKp =
            "Zostanie automatycznie wystawiony nowy dokument kasowy na pozostałą do rozliczenia kwotę."
        private const val MsgDocumentFiscale = "Dokument został ufiskalniony. Poprawianie zabronione."
        private const val TEXT_WITH_DAY = " z dnia "
    }

    private val FieldCurrPayAmountLabel: String =
        "Wartość zaliczki nie może przekraczać wartości zamówienia. Zaliczka zostanie wyrównana do wartości zamówienia."

    private val FieldWorthGrossLabel: String = "Nie można wystawić paragonu o zerowej wartości."

    private val FieldPaidByCashLabel: String = "Wartość wpłat nie może przekraczać wartości dokumentu."

    private val FieldNoPermissionCashDocuments: String =
        "Wpłata nie może być zarejestrowana ponieważ nie masz przyznanych uprawnień do wystawiania dokumentów kasowych."
}
