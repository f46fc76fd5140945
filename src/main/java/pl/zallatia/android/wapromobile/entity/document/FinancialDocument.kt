/*
 * Abstract base for a cash-document entity: it holds header fields, a list of detail lines and the
 * document's currency, and derives header totals from the lines. Most header setters store the
 * value, raise a property-change notification and mark the entity modified. Changing the customer
 * or till regenerates the document number through subclass hooks. Changing the currency pushes the
 * symbol, id and converter onto every line and then recomputes the totals. saveDocument fills the
 * full issue date and attaches a route visit for new entities, while subclasses supply validation,
 * creation, editing, deletion and numbering.
 */
package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ApplicationInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Validation.PropertyValidation
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.Signature.SignatureFile

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import java.util.Locale

import kotlin.jvm.JvmStatic
import kotlin.math.abs

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.currency.Currency
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.datarepository.currency.CurrencyListRepository
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentCategory
import pl.zallatia.android.wapromobile.repository.docNumeration.DocumentNumber
import pl.zallatia.android.wapromobile.repository.docNumerationDef.DocNumerationDefRepository
import pl.zallatia.android.wapromobile.repository.document.FinancialDocumentRepository
import pl.zallatia.android.wapromobile.utils.Cloner

// klasa podstawowa dla dokumentu ogólnego Kasowego
abstract class FinancialDocument : BasePersistanceEntityElement {
    /**
     * Each JvmName gives the property getter a distinct JVM name, so it does not clash with the
     * explicit function of the same signature. Here the getter reports true only for the waiting
     * or approved status.
     */
    val isReadOnly: Boolean
        @JvmName("isReadOnly_") get() = isReadOnly()
    val isCreateVisit: Boolean
        @JvmName("isCreateVisit_") get() = isCreateVisit()
    val documentDetailsList: List<FinancialDocumentDetail>
        @JvmName("documentDetailsList_") get() = getDocumentDetailsList()
    /**
     * These explicit accessors call the property setters, so they raise the same notifications and
     * modified() calls as direct property assignment.
     */
    @JvmName("setType_") fun setType(value: Int?) { type = value }
    @JvmName("setIssueDate_") fun setIssueDate(value: Date?) { issueDate = value }
    @JvmName("setCreateDate_") fun setCreateDate(value: Date?) { createDate = value }
    @JvmName("setTillId_") fun setTillId(value: Int?) { tillId = value }
    @JvmName("setCustomerId_") fun setCustomerId(value: Int?) { customerId = value }
    @JvmName("setRouteId_") fun setRouteId(value: Int?) { routeId = value }
    @JvmName("setVisitDate_") fun setVisitDate(value: Date?) { visitDate = value }
    @JvmName("getStatus_") fun getStatus(): Int? = status
    @JvmName("getCurrencySymbol_") fun getCurrencySymbol(): String? = currencySymbol
    /**
     * This goes through the currencyAmount setter, which also recomputes amount from the
     * converter.
     */
    @JvmName("setCurrencyAmount_") fun setCurrencyAmount(value: BigDecimal) { currencyAmount = value }
    @JvmName("getType_") fun getType(): Int? = type
    @JvmName("getCustomerId_") fun getCustomerId(): Int? = customerId
    @JvmName("getNumber_") fun getNumber(): String? = number
    /**
     * Holds the text left by the last refused access check in canDocumentEdit, or whatever
     * setMessage last stored; it is empty until then.
     */
    val message: String
        @JvmName("message_") get() = getMessage()
    val documentDetailsEntityList: List<IEntityElement>
        @JvmName("documentDetailsEntityList_") get() = getDocumentDetailsEntityList()
    @JvmName("getAmount_") fun getAmount(): BigDecimal? = amount
    @JvmName("getDocumentDetailsListCount_") fun getDocumentDetailsListCount(): Int = documentDetailsListCount
    @JvmName("getFinDocId_") fun getFinDocId(): Int? = finDocId
    @JvmName("setRemarks_") fun setRemarks(value: String?) { remarks = value }
    @JvmName("getCustomer_") fun getCustomer(): Customer? = customer
    @JvmName("setFullIssueDate_") fun setFullIssueDate(value: Date?) { fullIssueDate = value }
    @JvmName("getRemarks_") fun getRemarks(): String? = remarks
    @JvmName("setDocAttributeValueList_") fun setDocAttributeValueList(value: List<AttributeValue>?) { docAttributeValueList = value }
    @JvmName("getDocAttributeValueList_") fun getDocAttributeValueList(): List<AttributeValue>? = docAttributeValueList
    /**
     * Labels passed to EntityValidationHelper; the issue-date one is a full sentence rather than a
     * field name.
     */
    private val FieldCustomerLabel = "Kontrahent"
    private val FieldIssueDateLabel = "Pole Data wystawienia jest wymagane."
    private val FieldDocNumLabel = "Numer dokumentu"
    private val FieldTillIdLabel = "Kasa"
    /**
     * These are the two captions returned by typeName.
     */
    private val strKp = "Kasa przyjmie"
    private val strKw = "Kasa wyda"

    /**
     * This constructor leaves the identity as the base class sets it; the next one assigns an
     * explicit identity after the base call.
     */
    constructor(entity: Entity?) : super(entity) {}
    constructor(entity: Entity?, identity: EntityIdentity) : super(entity) {
        super.setIdentity(identity)
    }

    /**
     * Signature data is plain storage: its setters raise no notifications and do not mark the
     * entity modified.
     */
    private var _signatureAssignmentCustomerId: Int? = null
    private var _signatureAssignmentUserId: Int? = null
    private var _signatureCustomerFile: SignatureFile? = null
    private var _signatureUserFile: SignatureFile? = null
    private var _routeId: Int? = null
    private var _baseDocumentId: Int? = null
    private var _billId: Int? = null

    /**
     * This list also keeps lines whose state is Deleted; totals, counts and hasDetails skip them,
     * but currency propagation and the entity list copy include them.
     */
    protected var _documentDetails: MutableList<FinancialDocumentDetail> = ArrayList()

    /**
     * manageVisit does nothing unless this is true; it defaults to true for every instance.
     */
    protected var _createVisit = true
    protected var _visitDate: Date? = null
    protected var _routeDetail: RouteDetail? = null
    /**
     * This becomes true only through SetNumberEditable, and nothing in this class sets it back to
     * false.
     */
    private var _docNumberEditable = false
    /**
     * Invoked after every assignment to number, once the notification and modified() have run.
     */
    private var _numberChange: OnValueChange? = null


    private var _message  // komunikat
            = ""

    /**
     * Uses the shared companion Entity, so every instance built this way refers to the same Entity
     * object.
     */
    constructor():this(_entity) {
    }
    /**
     * This constructor has the same fields as the next one and passes the shared companion Entity
     * in place of an explicit one.
     */
    constructor(
        _finDocId: Int?,
        _type: Int?,
        _status: Int?,
        _customerId: Int?,
        _payerId: Int?,
        _userId: Int?,
        _tillId: Int?,
        _number: String?,
        _issueDate: Date?,
        _createDate: Date?,
        _amount: BigDecimal?,
        _remarks: String?,
        _remoteDelFlag: Int?,
        _printCount: Int?,
        _numberValue: Int?,
        currencyAmount: BigDecimal?, currencySymbol: String?, currencyConverter: BigDecimal?,
         attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?
    ) : this(
        _entity,
        _finDocId,
        _type,
        _status,
        _customerId,
        _payerId,
        _userId,
        _tillId,
        _number,
        _issueDate,
        _createDate,
        _amount,
        _remarks,
        _remoteDelFlag,
        _printCount,
        _numberValue,
        currencyAmount,
        currencySymbol,
        currencyConverter,
        attributeValueBinarySignatureCustomerId,
        attributeValueBinarySignatureUserId
    )

    /**
     * The identity is built from the FinDocId key and the given id. The fields below are assigned
     * to backing fields directly, bypassing the setters, so no change notifications, modified()
     * calls, number generation or currency propagation happen while loading.
     */
    constructor(
        entity: Entity?,
        _finDocId: Int?,
        _type: Int?,
        _status: Int?,
        _customerId: Int?,
        _payerId: Int?,
        _userId: Int?,
        _tillId: Int?,
        _number: String?,
        _issueDate: Date?,
        _createDate: Date?,
        _amount: BigDecimal?,
        _remarks: String?,
        _remoteDelFlag: Int?,
        _printCount: Int?,
        _numberValue: Int?,
        currencyAmount: BigDecimal?, currencySymbol: String?, currencyConverter: BigDecimal?, attributeValueBinarySignatureCustomerId: Int?, attributeValueBinarySignatureUserId: Int?) :
        this(
            entity, EntityIdentity("FinDocId", _finDocId)
        ) {
        this._finDocId = _finDocId
        this._type = _type
        this._status = _status
        this._customerId = _customerId
        this._payerId = _payerId
        this._userId = _userId
        this._tillId = _tillId
        this._number = _number
        this._issueDate = _issueDate
        this._createDate = _createDate
        this._amount = _amount
        this._remarks = _remarks
        this._remoteDelFlag = _remoteDelFlag
        this._printCount = _printCount
        this._numberValue = _numberValue
        this._currencyAmount = currencyAmount
        this._currencySymbol = currencySymbol
        // Next, the currency id is derived: a null symbol or exactly "PLN" gives 1, and any other
        // symbol goes through findCurrencyId, which also yields 1 when nothing matches. The
        // comparison is case-sensitive, unlike isPLN.
        this._currencyConverter = currencyConverter
        // currencyId
        _currencyId = if (currencySymbol != null && "PLN" != currencySymbol) findCurrencyId(
            currencySymbol
        ) else 1
        // The converter text is set to this value whatever currency symbol was passed in.
        _currencyConverterString = "1.0 zł"
        // binarneAtrybutyPodpisu
        this._attributeValueBinarySignatureCustomerId = attributeValueBinarySignatureCustomerId
        this._attributeValueBinarySignatureUserId = attributeValueBinarySignatureUserId
        // The customer is loaded only for a non-null id. If the lookup or route-kind handling
        // throws, the exception goes to ExceptionHandler and construction still completes,
        // possibly with _customer null. The create date is already assigned, so handleRouteKind
        // can use it.
        if (_customerId != null) {
            try {
                this._customer = Customer.find(_customerId)
                //przypisanie do routeDetail i RouteKind
                handleRouteKind()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Ids of the binary signature attribute values; plain storage without notifications.
     */
    private var _attributeValueBinarySignatureCustomerId: Int? = null
    var attributeValueBinarySignatureCustomerId: Int?
        get() = _attributeValueBinarySignatureCustomerId
        set(attributeValueBinarySignatureCustomerId) {
            _attributeValueBinarySignatureCustomerId = attributeValueBinarySignatureCustomerId
        }

    /**
     * Document attribute values; the setter stores the list reference without notifying or marking
     * the entity modified.
     */
    protected var _docAttributeValueList: List<AttributeValue>? = null

    var docAttributeValueList: List<AttributeValue>?
        get() = this._docAttributeValueList
        set(value) {
            _docAttributeValueList=value
        }

    private var _attributeValueBinarySignatureUserId: Int? = null
    var attributeValueBinarySignatureUserId: Int?
        get() = _attributeValueBinarySignatureUserId
        set(attributeValueBinarySignatureUserId) {
            _attributeValueBinarySignatureUserId = attributeValueBinarySignatureUserId
        }

    /**
     * The setter notifies listeners but does not call modified(), so changing the route kind alone
     * does not mark the document changed.
     */
    protected var _routeKindId: Int? = null
     var routeKindId: Int?
        get() = _routeKindId
        set(aValue) {
            _routeKindId = aValue
            onPropertyChange("RouteKindId", _routeKindId)
        }


    /**
     * The database id; setting it does not rebuild the EntityIdentity created in the constructor.
     */
    private var _finDocId: Int? = null
     var finDocId: Int?
        get() = _finDocId
        set(aValue) {
            _finDocId = aValue
            onPropertyChange("FinDocId", _finDocId)
            modified()
        }

    private var _type: Int? = null
     var type: Int?
        get() = _type
        set(aValue) {
            _type = aValue
            onPropertyChange("Type", _type)
            modified()
        }

    /**
     * Plain storage with no notification.
     */
    var routeId: Int?
        get() = _routeId
        set(value) {
            _routeId = value
        }

    private var _status: Int? = null
     var status: Int?
        get() = _status
        set(aValue) {
            _status = aValue
            onPropertyChange("Status", _status)
            modified()
        }

    /**
     * Change detection must happen before the assignment. The side effects (customer load, payer,
     * number) run before the CustomerId notification. Behaviours for RouteKindId are refreshed
     * last because handleRouteKind may have changed the route kind.
     */
    private var _customerId: Int? = null
     var customerId: Int?
        get() = _customerId
        set(aValue) {
            val changed = _customerId != aValue
            _customerId = aValue
            handleCustomerIdChange(changed)
            onPropertyChange("CustomerId", _customerId)
            modified()
            onPropertyBehaviorChange(getBehaviors("RouteKindId"))
        }

    /**
     * Acts only for a non-null id that differs from the previous one. The payer comes from the
     * customer's payerId, falling back to the customer id itself. For example, customer 10 with no
     * payer gives payer 10. It is set on the backing field, so no PayerId notification fires.
     * Number generation and the subclass hook run even when Customer.find returns null.
     */
    private fun handleCustomerIdChange(changed: Boolean) {
        if (_customerId != null && changed) {
            _customer = Customer.find(_customerId!!)
            if (_customer != null) {
                _payerId = if (_customer != null) _customer!!.payerId else null
                if (_payerId == null) {
                    _payerId = _customerId
                }
                //przypisanie do routeDetail i RouteKind
                handleRouteKind()
            }
            // generateDocumentNumber is a subclass hook and runs before setDataAfterSetCustomer.
            generateDocumentNumber()
            setDataAfterSetCustomer()
        }
    }

    private var _payerId: Int? = null
     var payerId: Int?
        get() = _payerId
        set(aValue) {
            _payerId = aValue
            onPropertyChange("PayerId", _payerId)
            modified()
        }

    private var _userId: Int? = null
     var userId: Int?
        get() = _userId
        set(aValue) {
            _userId = aValue
            onPropertyChange("UserId", _userId)
            modified()
        }

    /**
     * As with the customer, the change flag is taken before assignment, and the number is
     * regenerated before the TillId notification.
     */
    private var _tillId: Int? = null
     var tillId: Int?
        get() = _tillId
        set(aValue) {
            val changed = _tillId != aValue
            _tillId = aValue
            handleTillIdChange(changed)
            onPropertyChange("TillId", _tillId)
            modified()
        }

    private fun handleTillIdChange(changed: Boolean) {
        // Reads the property, which already holds the new value; a null till never triggers
        // renumbering.
        if (tillId != null && changed) {
            generateDocumentNumber()
            // Refreshes the behaviours bound to Number, since the new number may differ.
            onPropertyBehaviorChange(getBehaviors("Number"))
        }
    }

    private var _number: String? = null
     /**
      * The getter turns null into "", but validation reads _number, so a never-set number still
      * fails the required check as null.
      */
     var number: String?
        get() = _number ?: ""
        set(aValue) {
            _number = aValue
            onPropertyChange("Number", _number)
            modified()
            if (_numberChange != null) _numberChange!!.changed()
        }

    private var _issueDate: Date? = null
     var issueDate: Date?
        get() = _issueDate
        set(aValue) {
            _issueDate = aValue
            onPropertyChange("IssueDate", _issueDate)
            modified()
        }

    private var _fullIssueDate: Date? = null
     var fullIssueDate: Date?
        get() = _fullIssueDate
        set(aValue) {
            _fullIssueDate = aValue
            onPropertyChange("FullIssueDate", _fullIssueDate)
            modified()
        }

    private var _createDate: Date? = null
     var createDate: Date?
        get() = _createDate
        set(aValue) {
            _createDate = aValue
            onPropertyChange("CreateDate", _createDate)
            modified()
        }

    private var _amount: BigDecimal? = null
     var amount: BigDecimal?
        get() = _amount
        set(aValue) {
            _amount = aValue
            onPropertyChange("Amount", _amount)
            modified()
        }

    /**
     * The getter returns zero for null. The setter notifies, then assigns amount = value ×
     * converter rounded HALF_UP to 2 places through the amount setter, which also calls
     * modified(). For example, 100 with converter 4.3215 gives 432.15. A raw 10.005 with converter
     * 1 gives 10.01.
     */
    private var _currencyAmount: BigDecimal? = null
     var currencyAmount: BigDecimal
        get() = if (_currencyAmount == null) BigDecimal.ZERO else (_currencyAmount)!!
        set(value) {
            _currencyAmount = value
            onPropertyChange("CurrencyAmount", _currencyAmount)
            amount = _currencyAmount!!.multiply(currencyConverter)
                .setScale(2, RoundingMode.HALF_UP)
        }

    /**
     * A null symbol reads back as "PLN", while getAmountInformation reads the raw field, where
     * null is also treated as PLN by isPLN.
     */
    private var _currencySymbol: String? = null
     var currencySymbol: String?
        get() = _currencySymbol ?: "PLN"
        set(value) {
            _currencySymbol = value
            onPropertyChange("CurrencySymbol", _currencySymbol)
            modified()
        }

    /**
     * For an id other than null or 1, the whole currency list is scanned without stopping. Every
     * item with that id sets the symbol and rate, so the last match wins, and no match leaves both
     * unchanged. This branch does not assign _currencyId; the currencyId setter has already stored
     * it. For null or 1, the id, "PLN" and a converter of 1 are set directly. Both paths then
     * update the lines and totals.
     */
    fun setCurrencySymbol(currencyId: Int?) {
        if (currencyId != null && currencyId != 1) {
            val currencyRepository = CurrencyListRepository(null)
            val currencyList = currencyRepository.currencyList
            var currencyItem: Currency
            val currencyItemIterator: Iterator<Currency> = currencyList.iterator()
            while (currencyItemIterator.hasNext()) {
                currencyItem = currencyItemIterator.next()
                if (currencyId == currencyItem.currencyId) {
                    currencySymbol = currencyItem.symbol
                    currencyConverter = currencyItem.rate
                }
            }
        } else {
            _currencyId = currencyId
            currencySymbol = "PLN"
            currencyConverter = BigDecimal.ONE
        }
        updateCurrencySymbolOnPositions()
    }

    private fun updateCurrencySymbolOnPositions() {
        // Every line, including Deleted ones, receives the header currency id, symbol and
        // converter. Then the line currency amounts are rederived from the line PLN amounts.
        var amount: BigDecimal?
        val curSymbol = currencySymbol
        val curId = currencyId
        val curConv = currencyConverter
        var curValue: BigDecimal?
        var position: FinancialDocumentDetail
        val _documentDetailsCount = _documentDetails.size
        for (idx in 0 until _documentDetailsCount) {
            position = _documentDetails[idx]
            position.currencyId = curId
            position.currencySymbol = curSymbol ?: "PLN"
            position.currencyConverter = curConv
            amount = position.amount
            // In PLN the line currency amount becomes zero and the PLN amount is reassigned
            // unchanged. Otherwise currencyAmount = amount ÷ converter to 2 places HALF_UP. For
            // example, 43.21 ÷ 4.3215 = 9.9988… gives 10.00, and a null amount gives zero.
            if (isPLN(curSymbol)) {
                position.currencyAmount = BigDecimal.ZERO
                position.amount = amount
            } else {
                curValue = amount
                position.currencyAmount = curValue?.divide(curConv, 2, RoundingMode.HALF_UP) ?: BigDecimal.ZERO
            }
        }
        // Header totals are rebuilt from the updated lines, which also refreshes the amount text.
        calculateValue()
    }

    /**
     * Builds the display text. EUR prefixes "€ " and USD prefixes "$ " to the formatted currency
     * amount. Other non-PLN symbols show the currency amount with no sign, and PLN shows no
     * currency part at all. The separator follows the currency part, and the PLN amount with " zł"
     * comes last. With useSeparator false the separator becomes a space, for example "€ <currency
     * amount> <amount> zł".
     */
    fun getAmountInformation(useSeparator: Boolean, separator: String): String {
        var separator = separator
        if (!useSeparator) separator = " "
        var currencyPart: String? = ""
        if ("EUR" == _currencySymbol) currencyPart =
            "€ " + ValueFormatter.getStringValue(_currencyAmount, "C") + separator else if ("USD" == _currencySymbol) currencyPart = "$ " + ValueFormatter.getStringValue(_currencyAmount, "C") + separator else if (!isPLN(_currencySymbol)) currencyPart =
            ValueFormatter.getStringValue(_currencyAmount, "C") + separator
        return currencyPart + ValueFormatter.getStringValue(_amount, "C") + " zł"
    }

    /**
     * Assigning an id triggers the full setCurrencySymbol path, including line updates and
     * recalculation. No CurrencyId notification is raised here.
     */
    private var _currencyId: Int? = null
     var currencyId: Int?
        get() = _currencyId
        set(aValue) {
            _currencyId = aValue
            setCurrencySymbol(_currencyId)
        }

    /**
     * Display text only; nothing in this class derives it from the converter apart from the
     * constructor's fixed value.
     */
    private var _currencyConverterString: String? = null
     var currencyConverterString: String?
        get() = _currencyConverterString
        set(value) {
            _currencyConverterString = value
            onPropertyChange("CurrencyConverterString", _currencyConverterString);
        }

    private var _currencyConverter: BigDecimal? = null
     /**
      * A null or zero converter reads as 1, so the multiplication in the currencyAmount setter and
      * the division on lines never use a missing rate.
      */
     var currencyConverter: BigDecimal
        get() = if (_currencyConverter == null || _currencyConverter == BigDecimal.ZERO) BigDecimal.ONE else (_currencyConverter)!!;
        set(aValue) {
            _currencyConverter = aValue
            onPropertyChange("CurrencyConverter", _currencyConverter)
            modified()
        }

    private var _remarks: String? = null
     var remarks: String?
        get() = _remarks
        set(aValue) {
            _remarks = aValue
            onPropertyChange("Remarks", _remarks)
            modified()
        }

    /**
     * Like most header setters, remoteDelFlag, printCount and numberValue notify and call
     * modified() on every assignment, even when the value is unchanged.
     */
    private var _remoteDelFlag: Int? = null
     var remoteDelFlag: Int?
        get() = _remoteDelFlag
        set(aValue) {
            _remoteDelFlag = aValue
            onPropertyChange("RemoteDelFlag", _remoteDelFlag)
            modified()
        }

    private var _printCount: Int? = null
     var printCount: Int?
        get() = _printCount
        set(aValue) {
            _printCount = aValue
            onPropertyChange("PrintCount", _printCount)
            modified()
        }

    private var _numberValue: Int? = null
     var numberValue: Int?
        get() = _numberValue
        set(aValue) {
            _numberValue = aValue
            onPropertyChange("NumberValue", _numberValue)
            modified()
        }

    // powiązanie do kontrahenta
    protected var _customer: Customer? = null
    /**
     * Read-only from outside; it is filled only by the constructor and by handleCustomerIdChange.
     */
    val customer: Customer?
        get() = _customer



     var visitDate: Date?
        get() = _visitDate
        set(value) {
            _visitDate = value
        }

    /**
     * The number goes through its setter, so listeners and the number-change callback fire, and
     * numberValue stores the repository's next number.
     */
    fun setDocNumber(_docNumber: DocumentNumber) {
        number = _docNumber.number
        numberValue = _docNumber.nextNumber
    }

    /**
     * Only the Kp type value yields strKp; any other value, including null or the invalid type set
     * by setDefaults, yields strKw.
     */
    val typeName: String
        get() {
            val curType = this.type

            var value = DocumentType.Kp.value;
            return if (curType == value)
                strKp
            else
                strKw
        }

    fun SetNumberEditable() {
        _docNumberEditable = true
    }

    fun IsNumberEditable(): Boolean {
        return _docNumberEditable
    }

    fun getMessage(): String {
        return _message;
    }

    fun setMessage(message: String) {
        _message = message
    }



    /**
     * Local line ids start at 1 and are handed out by post-increment: the first generated id is 1,
     * the next 2, and so on.
     */
    private var _maxlocalId = 1

    // metoda inicjuje domyslne wartosci dla obiektu nowego
    fun setDefaults() {
        // Defaults go through the property setters, so each raises its notification and marks the
        // entity modified. Customer and till are not set here, so no number generation happens.
        val applicationInfo: ApplicationInfo = ApplicationContext.getInstance().applicationInfo
        val application: WaproMobileApplication = Application.getInstance().application

        userId = applicationInfo.userId
        type = DocumentType.InvalidDocType.value
        status = DocumentStatus.KDocumentNotExists.value
        number = ""
        val currentDateTime = application.currentDateTime
        // Each date comes from its own Cloner.clone call on the same current date-time value.
        createDate = Cloner.clone(currentDateTime)
        issueDate = Cloner.clone(currentDateTime)
        fullIssueDate = Cloner.clone(currentDateTime)
        // Id 1 selects PLN with converter 1 and also runs line propagation and recalculation.
        // Setting currencyAmount to zero afterwards makes amount 0.00.
        setCurrencySymbol(1)
        currencyAmount = BigDecimal.ZERO
        remarks = ""
        remoteDelFlag = 0
        printCount = 0
    }

    /**
     * Returns null when isConnectionAvailable is false for the property, or for any property not
     * listed. The checks read the raw backing fields. Number is required with at most 30
     * characters, Remarks is optional with at most 500, and till, customer and currency ids are
     * required.
     */
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        var result: PropertyValidation? = null
        if (!isConnectionAvailable(propertyName))
            result = null
        else
            when (propertyName) {
                "IssueDate" -> {
                    result = EntityValidationHelper.validateDate(
                        propertyName,
                        _issueDate,FieldIssueDateLabel,
                        true,
                        null,
                        "",
                        null,
                        ""
                    )
                }

                "Number" -> {
                    result = EntityValidationHelper.validateText(
                        propertyName,FieldDocNumLabel,
                        _number,
                        30,
                        true
                    )
                }
                "TillId" -> {
                    result = EntityValidationHelper.validateId(
                        propertyName,FieldTillIdLabel,
                        _tillId,
                        true
                    )
                }
                "Remarks" -> {
                    result = EntityValidationHelper.validateText(
                        propertyName,"Uwagi",
                        _remarks,
                        500,
                        false
                    )
                }
                "CustomerId" -> {
                    result = EntityValidationHelper.validateId(
                        propertyName,FieldCustomerLabel,
                        _customerId,
                        true
                    )
                }
                "CurrencyId" -> {
                    result = EntityValidationHelper.validateId(
                        propertyName,"Waluta",
                        _currencyId,
                        true
                    )
                }
            }
        return result
    }

    /**
     * The access check uses the document type (null maps to 0) and asks for read access when the
     * document is read-only, modify access otherwise. On refusal the repository's text is kept as
     * the message and false is returned.
     */
    fun canDocumentEdit(): Boolean {
        val accessDefinitionRepository = AccessDefinitionRepository(null)
        val sb = StringBuffer()
        val ret = accessDefinitionRepository.CheckAccessDefinition(
            DocumentType.Companion.getType(if (type!= null) type!! else 0),
            if (isReadOnly()) AccessRange.KOdczyt else AccessRange.KModyfikacja,
            null,
            sb
        )
        // jest jakiś komunikat o błędzie
        if (!ret) {
            setMessage(sb.toString())
            return false
        }
        // nie ma komunikatu o błędzie
        return true
    }

    fun isReadOnly() = (status == DocumentStatus.KWaiting.value) || (status == DocumentStatus.KApproved.value)

    /**
     * Null type or till is passed as 0 to the numbering-definition lookup.
     */
    protected fun ifNumberEditable() : Boolean {

        val _docNumerationRepository = DocNumerationDefRepository(null)

        // sprawdzanie czy numer może być edytowany
        return _docNumerationRepository.IsNumberEditable(
            DocumentCategory.FinancialDocument,
            if (type!= null) type!! else 0,
            if (tillId != null) tillId!! else 0
        )
    }

    //Operacje na bazie danych
    abstract fun validateDocHeader() : Boolean
    abstract fun validateDocPosition() : Boolean
    abstract fun checkIfCanBeDeleted(): Boolean

    /**
     * Subclass hooks. generateDocumentNumber runs on customer and till changes, and
     * setDataAfterSetCustomer runs right after it on a customer change.
     */
    abstract fun createNewDocument(documentType: Int, routeId: Int) : Boolean
    abstract fun setHeaderDataForNewDocument()
    protected abstract fun setDataAfterSetCustomer()
    protected abstract fun setDataAfterSetWarehouse()
    protected abstract fun generateDocumentNumber()

    abstract fun editDocument()
    abstract fun deleteDocument()

     /**
      * Overrides that skip this base call lose the full-issue-date fallback to the current Date
      * and the visit handling.
      */
     open fun saveDocument()  {
        if (fullIssueDate == null)
            fullIssueDate = Date()
        manageVisit()
    }

    /**
     * Acts only for New entities with visit creation enabled. Without a visit, one is fetched by
     * create date and customer with the flag true, whereas handleRouteKind passes false. An
     * existing visit without a start hour gets the create date, and the type check is needed
     * because Date.clone returns Object. Finally the document's route kind is copied onto the
     * visit.
     */
    private fun manageVisit() {
        if (!_createVisit || state != EntityState.New) return

        if (_routeDetail == null) {
            if (_createDate != null && _customer != null) {
                _routeDetail = RouteDetail.getVisit(_createDate!!, _customer!!, true);
            }
        } else if (_routeDetail!!.hourBeg == null) {
            val tempDate = if (_createDate != null) _createDate!!.clone() else null
            _routeDetail!!.hourBeg=if (tempDate is Date) tempDate else null
        }

        if (_routeDetail != null) {
            _routeDetail!!.routeKindId=_routeKindId
        }
    }

    /**
     * Returns a new ArrayList holding the same line objects, Deleted ones included.
     */
    fun getDocumentDetailsEntityList(): List<IEntityElement> {
        return ArrayList<IEntityElement>(_documentDetails)
    }

    /**
     * Counts only lines not marked Deleted; an empty list gives 0.
     */
    val documentDetailsListCount: Int
        get() {
            var linesCount = 0
            for (documentDetail in _documentDetails) {
                if (documentDetail.state !== EntityState.Deleted) linesCount++
            }
            return linesCount
        }

    /**
     * Returns the internal list itself, so callers adding to it bypass local id assignment and
     * recalculation.
     */
    fun getDocumentDetailsList(): List<FinancialDocumentDetail> {
        return _documentDetails
    }


    /**
     * Linear search by local id; the first match is returned, or null when none matches.
     */
    fun getDocumentDetail(localId: Int): FinancialDocumentDetail? {
        var detail: FinancialDocumentDetail? = null
        for (documentDetail in _documentDetails) {
            if (localId == documentDetail.id) {
                detail = documentDetail
                break
            }
        }
        return detail
    }

    /**
     * Every incoming line receives a fresh local id, overwriting any id it had. Totals are
     * recomputed once after the whole batch.
     */
    fun addAllDetails(details: List<FinancialDocumentDetail>) {
        for (detail in details) {
            detail.id = generateMaxLocalId()
            _documentDetails.add(detail)
        }
        calculateValue()
    }

    private fun generateMaxLocalId(): Int {
        return _maxlocalId++
    }

    fun addDetail(detail: FinancialDocumentDetail) {
        // A line with a non-zero id replaces the stored line with that id. The old entry is
        // removed and the new one is appended at the end, so its position moves. If no stored line
        // matches, it is simply appended with its own id.
        if (detail.id != 0) {
            var i = -1
            for (det in _documentDetails) {
                i++
                if (det.id == detail.id) {
                    _documentDetails.removeAt(i)
                    break
                }
            }
        } else
            detail.id = generateMaxLocalId()

        _documentDetails.add(detail)
        calculateValue()
    }

    // metoda przelicza waroych przy usuwaniu, czy nowej pozycji
    fun calculateValue()
    {
        // Worked example: lines of 43.21/10.00 and 21.61/5.00 plus a Deleted line give a
        // currencyAmount of 15.00 and an amount of 64.82.
        var amountSum = BigDecimal.ZERO
        // The order matters here. The currencyAmount setter first recomputes amount from the
        // converter, and only then is amount overwritten with the plain sum of detail amounts. The
        // header PLN total is therefore the sum of the lines, not currency total × converter.
        // Deleted lines are skipped, and both sums are taken as BigDecimal.
        var currencyAmountSum = BigDecimal.ZERO
        for (detail in _documentDetails) {
            if (detail.state !== EntityState.Deleted) {
                val detailAmount: BigDecimal? = detail.amount
                amountSum = amountSum.add(detailAmount ?: BigDecimal.ZERO)
                val detailCurrencyAmount: BigDecimal? = detail.currencyAmount
                currencyAmountSum = currencyAmountSum.add(detailCurrencyAmount ?: BigDecimal.ZERO)
            }
        }
        currencyAmount = currencyAmountSum
        amount = amountSum
        // The amount text is rebuilt from the current header fields with a newline separator.
        setAmountText(_amount)
    }
    /**
     * The text comes from getAmountInformation with the newline separator, not from the value
     * argument, and listeners of AmountText are notified.
     */
    fun setAmountText(value: BigDecimal?)
    {
        _amountText = getAmountInformation(true, "\n")
        onPropertyChange( "AmountText", _amountText)
    }

    /**
     * Stays "0.00" until calculateValue or setAmountText first runs.
     */
    private var _amountText = "0.00"
    fun getAmountText() : String
    {
        return _amountText;
    }

    /**
     * billId and baseDocumentId are plain storage with no notifications.
     */
    var billId: Int?
        get() = _billId
        set(value) {
            _billId = value
        }

    var baseDocumentId: Int?
    get() = _baseDocumentId
    set(aValue) {
        _baseDocumentId = aValue
    }



    fun isCreateVisit(): Boolean {
        return _createVisit
    }

    fun setIsCreateVisit(value: Boolean) {
        _createVisit = value
    }


     /**
      * Exposes the visit that handleRouteKind and manageVisit fill; assigning it here makes
      * manageVisit reuse that visit.
      */
     var visit: RouteDetail?
        get() = _routeDetail
        set(fsv) {
            _routeDetail = fsv
        }


    /**
     * True as soon as one line is not Deleted; an empty list or one with only Deleted lines gives
     * false.
     */
    fun hasDetails(): Boolean {
        for (documentDetail in _documentDetails) {
            if (documentDetail.state !== EntityState.Deleted) {
                return true
            }
        }
        return false
    }

    fun canCreateVisit(visitDate: Date?, errorMessage: StringBuffer): Boolean {
        // A null date returns false without writing anything into errorMessage.
        if (visitDate == null) return false
        return RouteDetail.canCreateVisit(visitDate, errorMessage)
    }

    /**
     * With a create date, the visit is looked up with the flag false and its route kind is used.
     * With no create date or no visit found, the visit is cleared and the customer's route kind is
     * taken instead. Each assignment goes through the notifying routeKindId setter.
     */
    private fun handleRouteKind() {
        if (_customer != null) {
            _routeDetail = if (_createDate != null) {
                RouteDetail.getVisit(_createDate!!, _customer!!, false)
            } else null
            if (_routeDetail != null) {
                routeKindId=_routeDetail!!.routeKindId
            } else
                routeKindId=_customer!!.routeKindId

        }
    }

    // zwiekszam licznik drukowan dla dokumentu
    fun UpdatePrintCount() {
        // Runs only for a document with an id; the repository increments the stored count, and the
        // local printCount is left unchanged.
        val curFinDocId = _finDocId
        if (curFinDocId != null) {
            val _finDocRepository =
                FinancialDocumentRepository(null)
            _finDocRepository.NextPrintCount(curFinDocId)
        }
    }

    /**
     * Holds a single callback that each call replaces; passing null removes it.
     */
    fun setOnNumberChange(numberChange: OnValueChange?) {
        _numberChange = numberChange
    }

    var signatureAssignmentCustomerId: Int?
        get() = _signatureAssignmentCustomerId
        set(aValue) {
            _signatureAssignmentCustomerId = aValue
        }

    var signatureAssignmentUserId: Int?
        get() = _signatureAssignmentUserId
        set(aValue) {
            _signatureAssignmentUserId = aValue
        }

    var signatureCustomerFile: SignatureFile?
        get() = _signatureCustomerFile
        set(aValue) {
            _signatureCustomerFile = aValue
        }

    var signatureUserFile: SignatureFile?
        get() = _signatureUserFile
        set(aValue) {
            _signatureUserFile = aValue
        }


    /**
     * Lack-reason texts are plain storage with no notifications.
     */
    private var _lackReasonCustomer: String? = null
    var  lackReasonCustomer: String?
        get() = _lackReasonCustomer
        set(value) {
            _lackReasonCustomer = value
        }

    private var _lackReasonUser: String? = null
    var  lackReasonUser: String?
        get() = _lackReasonUser
        set(value) {
            _lackReasonUser = value
        }



    companion object {

        /**
         * A single Entity shared by every instance made through the constructors that pass
         * _entity.
         */
        private val _entity = Entity(EntityType.FinancialDocument.value)

        @JvmStatic
        fun find(finDocId: Int) : FinancialDocument? {
            // Delegates with the FinancialDocument context.
            return find(finDocId, DocumentContextType.FinancialDocument)
        }

        /**
         * The repository result is cast to a non-null FinancialDocument, so a null or differently
         * typed result throws instead of returning null.
         */
        @JvmStatic
        fun find(finDocId: Int, documentContextType: DocumentContextType): FinancialDocument{
            val repository: FinancialDocumentRepository = FinancialDocumentRepository(null)
            return repository.find(EntityIdentity("FinDocId", finDocId), documentContextType) as FinancialDocument
        }

        /**
         * Converts the currency value to PLN at 2 places HALF_UP. If it is within 0.03 of the
         * original PLN value (the difference passed through SysUtils.zaokr with 2), the original
         * is kept. For example, 10.00 × 4.3215 = 43.22 against an original 43.20 returns 43.20;
         * against 43.10 it returns 43.22.
         */
        @JvmStatic
        fun getBackBaseValueFromCurrencyValue(
            org_plnValue: BigDecimal,
            org_currencyValue: BigDecimal,
            currencyConverter: BigDecimal
        ): BigDecimal {
            // przeliczenie wartości na waluty obcej na PLN
            var calcPlnVal = org_currencyValue.multiply(currencyConverter)
                .setScale(2, RoundingMode.HALF_UP)
            if (abs(
                    SysUtils.zaokr(
                        org_plnValue.toDouble() - calcPlnVal.toDouble(),
                        2
                    )
                ) < 0.03
            ) {
                calcPlnVal = org_plnValue
            }
            // zwracam przeliczoną wartość na PLN
            return calcPlnVal;
        }

        /**
         * The symbol match is case-sensitive and the first match decides. A match with a null id,
         * no match, or any exception while reading the list all give 1.
         */
        @JvmStatic
        fun findCurrencyId(symbol: String): Int {
            try {
                val currencyRepository = CurrencyListRepository(null)
                val currencyList = currencyRepository.currencyList
                for (currencyItem in currencyList) {
                    if (symbol != currencyItem.symbol) continue
                    val tempId = currencyItem.currencyId
                    if (tempId != null) {
                        return tempId
                    }
                    break
                }
            } catch (e: Exception) {}
            return 1
        }

        /**
         * A null value counts as PLN, and the comparison ignores case through Locale.ROOT, so
         * "pln" and "Pln" are PLN too.
         */
        @JvmStatic
        fun isPLN(value: String?): Boolean {
            return value == null || "PLN" == value.uppercase(locale= Locale.ROOT)
        }

        /**
         * Only exact "EUR" and "USD" map to signs; PLN, null and any other symbol give null.
         */
        @JvmStatic
        fun readCurrencySymbol(symbol: String?): String? {
            if (isPLN(symbol)) {
                return null
            } else if ("EUR" == symbol) {
                return "€"
            } else if ("USD" == symbol) {
                return "$"
            }
            return null
        }
    }

}
