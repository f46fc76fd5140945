package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.OnValueChange
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.PaymentForm
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.entity.sku.TradeOperationType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.utils.Cloner

abstract class Document :
    BasePersistanceEntityElement(), Cloneable, Comparable<Document> {
    private var _documentId: Int? = null
    private var _type: Int? = null
    private var _subType: Int? = null
    private var _status: Int? = null
    private var _warehouseId: Int? = null
    private var _customerId: Int? = null
    private var _payerId: Int? = null
    private var _userId: Int? = null
    private var _number: String? = null
    private var _issueDate: Date? = null
    private var _fullIssueDate: Date? = null
    private var _verificationDate: Date? = null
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
    private var _targetWarehouseId: Int? = null
    private var _prevDocumentId: Int? = null
    private var _version: Int? = null
    private var _customer: Customer? = null
    private var _worthNetText: String? = null
    private var _worthGrossText: String? = null
    private var _discountText: String? = null
    private var _documentDetails: MutableList<DocumentDetail>? = null
    private var _documentTaxList: MutableList<DocumentTax>? = null
    private var _tradeOperationType: TradeOperationType? = null
    private var _visitDate: Date? = null
    private var _stockChange: Boolean? = null
    private var _reservedChange: Boolean? = null
    private var _numberChange: OnValueChange? = null
    private var _customerChange: OnValueChange? = null
    private var _routeDetail: RouteDetail? = null
    private var _creatorUserId: Int? = null

    /**
     * Atrybuty dokumentu
     */
    private var _docAttributeValueList: List<AttributeValue>? = null
    private var _sourceDocumentNumbers: Map<String, Int>? = null

    companion object {
        @JvmStatic
        fun find(documentId: Int): Document? {
            // Looks the document up with no document context.
            return find(documentId, DocumentContextType.NoContext)
        }

        @JvmStatic
        fun findBySourceDocNumber(number: String?): Document? {
            return DocumentRepository(null).findBySourceDocNumber(number) as Document?
        }

        @JvmStatic
        fun find(documentId: Int, documentContext: DocumentContextType?): Document? {
            return DocumentRepository(null)
                .find(EntityIdentity("DocumentId", documentId), documentContext) as Document?
        }
    }

    /**
     * Only DocumentTradeBL, DocumentOrderBL and DocumentWarehouseBL can be cloned; any other
     * subclass throws CloneNotSupportedException. Backing fields are written directly, so no
     * setter runs: no property-change events, no modified() calls and no number regeneration.
     */
    public override fun clone(): Any {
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
        // The clone shares this Customer instance with the original rather than getting its own
        // copy.
        documentClone._customer = this._customer

        documentClone._worthNetText = Cloner.clone(this._worthNetText)
        documentClone._worthGrossText = Cloner.clone(this._worthGrossText)
        documentClone._discountText = Cloner.clone(this._discountText)

        // The clone always gets its own list, empty when the source list is null, and each detail
        // is cloned, so editing the clone's lines leaves the original untouched.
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

        // Requires _tradeOperationType to be set; a null value throws here. The clone gets the
        // instance returned for the same value, not a copy.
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

    fun hasAttributeValue(): Boolean {
        // True only if some attribute has a non-null, non-empty value. A null list, or values that
        // are all null or empty, gives false.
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

    var warehouseId: Int?
        get() = _warehouseId
        set(value) {
            // "changed" must be computed before the assignment. Re-setting the same id, or setting
            // null, does not regenerate the number.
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
        // Stored before the warehouse is set so the numbers are already in place when the setter's
        // handlers run.
        _sourceDocumentNumbers = sourceDocumentNumbers
        this.warehouseId = warehouseId
    }

    private fun handleWarehouseIdChange(changed: Boolean) {
        if (this.warehouseId != null && changed) {
            generateDocumentNumber()
            setDataAfterSetWarehouse()
        }
    }

    var customerId: Int?
        get() = _customerId
        set(value) {
            val changed = _customerId != value
            _customerId = value
            handleCustomerIdChange(changed)
            onPropertyChange("CustomerId", _customerId)
            modified()
            // Runs after the customer handler because handleRouteKind may have changed
            // routeKindId.
            onPropertyBehaviorChange(getBehaviors("RouteKindId"))
        }

    private fun handleCustomerIdChange(changed: Boolean) {
        val customerId = _customerId
        if (customerId != null && changed) {
            _customer = Customer.find(customerId)
            _customer?.let {
                _payerId = it.payerId
                // With no payer of its own, the customer pays for itself. If the customer is not
                // found, the payer becomes 0. _payerId is written directly, so no PayerId event
                // fires.
                if (payerId == null)
                    _payerId = customerId
                // The customer's default is captured first and applied only if neither a linked
                // order nor an earlier value has set paymentFormId.
                val defPaymentFormId = Cloner.clone(it.defPaymentFormId)
                setPaymentFormIdFromOrder()
                if (paymentFormId == null)
                    paymentFormId = defPaymentFormId
                handleRouteKind()
            } ?: run {
                _payerId = 0
            }
            // The number is regenerated and listeners are notified even when the customer lookup
            // returns null.
            generateDocumentNumber()
            _customerChange?.changed()
            setDataAfterSetCustomer()
        }
    }

    private fun setPaymentFormIdFromOrder() {
        // Only invoices (DocumentType.Faktura) take the payment form from linked orders.
        if (_type != null && _type == DocumentType.Faktura.value) {
            orderDocuments?.let { orders ->
                if (orders.size > 0) {
                    // The break only leaves the inner loop, so every order is checked and the last
                    // order with a matching line wins. An order with a null payment form leaves
                    // the current value in place. Orders require _documentDetails to be non-null.
                    for (orderDocument in orders) {
                        val documentId = orderDocument.documentId
                        for (documentDetail in _documentDetails!!) {
                            if (documentDetail.quantity.compareTo(BigDecimal.ZERO) != 0 &&
                                documentDetail.getState() !== EntityState.Deleted &&
                                documentDetail.getOrderDocumentId() == documentId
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
            // The number listener fires after the change is stored and marked as modified.
            _numberChange?.changed()
        }

    var issueDate: Date?
        get() = _issueDate
        set(value) {
            // Dates are compared by value with compareTo. Null to null counts as unchanged.
            // Setting a date to null counts as changed, but the handler then skips because the new
            // date is null.
            val changed = _issueDate?.let { value == null || it.compareTo(value) != 0 } ?: (value != null)
            _issueDate = value
            handleIssueDateChange(changed)
            onPropertyChange("IssueDate", _issueDate)
            modified()
        }

    private fun handleIssueDateChange(changed: Boolean) {
        if (issueDate != null && changed) {
            // The sell date follows the issue date. The payment date is the issue date plus
            // paymentTerm days, e.g. issued on the 10th with a term of 14 gives the 24th. With a
            // null term, the payment date equals the issue date.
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

    var createDate: Date?
        get() = _createDate
        set(value) {
            // Unlike the other setters, this one raises no property-change event.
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

    var priceForm: Int?
        get() = _priceForm
        set(value) {
            _priceForm = value
            // Every line takes the new price form before totals are recalculated. Requires
            // _documentDetails to be non-null.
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

    private fun changeDetailReservation() {
        var tempAutoReservation = this.autoReservation
        tempAutoReservation?.let {
            // Any non-zero value turns reservation on. When it is on, each line reserves its full
            // user quantity. When it is off, existing reservations are left as they are. A null
            // value leaves the lines untouched.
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

    private fun handlePaymentFormIdChange(changed: Boolean) {
        if (changed) {
            // Only a new, non-null id has an effect. The term is copied from the dictionary entry
            // when one exists and is otherwise kept. updateWplataBiezaca(true) runs even when the
            // entry is not found.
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

}
