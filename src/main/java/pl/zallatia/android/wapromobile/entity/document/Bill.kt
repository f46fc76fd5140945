/*
 * Holds a persisted bill entity: each property setter stores its backing field, reports the change
 * under a column-style name and calls modified(). The companion looks bills up through
 * BillRepository by a BillId identity, using the BillDocument context by default. Paid status is
 * derived, not stored independently: setting worthPayments, or calling AddPayment, recomputes
 * isPaid from payments against gross worth. The bill also carries a list of financial documents
 * and three flags for financial-document handling, which this class can only switch on. The no-arg
 * constructor applies defaults through the setters, so they report changes, while the full
 * constructor writes the backing fields silently.
 */
package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity

import java.math.BigDecimal
import java.math.MathContext
import java.util.Date

import kotlin.math.abs

import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.document.BillRepository
import pl.zallatia.android.wapromobile.utils.Cloner

class Bill : BasePersistanceEntityElement
{
    companion object {

        @JvmStatic
        fun find(billId: Int): Bill?
        {
            return find(billId, DocumentContextType.BillDocument)
        }

        @JvmStatic
        fun find(billId: Int, documentContext: DocumentContextType): Bill?
        {
            // The cast to Bill? throws ClassCastException if the repository returns a non-null
            // object of another type.
            return BillRepository(null).find(EntityIdentity("BillId", billId), documentContext) as Bill?
        }

        @JvmStatic
        fun getBillId(documentId: Int): Int?
        {
            return BillRepository(null).getBillId(documentId)
        }

        /**
         * Shared Entity descriptor for every Bill made by the no-arg or full constructor.
         */
        private val _entity = Entity(EntityType.Bill.value)
    }
    // The same pattern holds for every property below: store, then onPropertyChange with the
    // column name, then modified().
    var billId: Int?
        get() = _billId
        set(value) {
            _billId = value
            onPropertyChange("BillId", value)
            modified()
        }

    var type: Int?
        get() = _type
        set(value) {
            _type = value
            onPropertyChange("Type", value)
            modified()
        }

    var payerId: Int?
        get() = _payerId
        set(value) {
            _payerId = value
            onPropertyChange("PayerId", value)
            modified()
        }

    var documentId: Int?
        get() = _documentId
        set(value) {
            _documentId = value
            onPropertyChange("DocumentId", value)
            modified()
        }

    var number: String?
        get() = _number
        set(value) {
            _number = value
            onPropertyChange("Number", value)
            modified()
        }

    var issueDate: Date?
        get() = _issueDate
        set(value) {
            _issueDate = value
            onPropertyChange("IssueDate", value)
            modified()
        }

    var createDate: Date?
        get() = _createDate
        set(value) {
            _createDate = value
            onPropertyChange("CreateDate", value)
            modified()
        }

    var paymentDate: Date?
        get() = _paymentDate
        set(value) {
            _paymentDate = value
            onPropertyChange("PaymentDate", value)
            modified()
        }

    var worthGross: BigDecimal?
        get() = _worthGross
        set(value) {
            _worthGross = value
            onPropertyChange("WorthGross", value)
            modified()
        }

    var worthPayments: BigDecimal?
        get() = _worthPayments
        set(value) {
            _worthPayments = value
            onPropertyChange("WorthPayments", value)
            // Both worthPayments and worthGross must be non-null here, or the !! throws. The
            // difference is rounded by SysUtils.zaokr to 2 places, and the bill counts as paid
            // when its absolute value is below 0.01. Assigning isPaid fires its own Paid change
            // and modified() before this setter's modified().
            isPaid = abs(SysUtils.zaokr(worthPayments!!.toDouble() - worthGross!!.toDouble(), 2)) < 0.01
            modified()
        }

    var currencyWorthGross: BigDecimal?
        get() = _currencyWorthGross
        set(value) {
            _currencyWorthGross = value
            onPropertyChange("CurrencyWorthGross", value)
            modified()
        }

    var currencyWorthPayments: BigDecimal?
        get() = _currencyWorthPayments
        set(value) {
            _currencyWorthPayments = value
            onPropertyChange("CurrencyWorthPayments", value)
            modified()
        }

    var currencySymbol: String?
        get() = _currencySymbol
        set(value) {
            _currencySymbol = value
            onPropertyChange("CurrencySymbol", value)
            modified()
        }

    var currencyConverter: BigDecimal?
        get() = _currencyConverter
        set(value) {
            _currencyConverter = value
            onPropertyChange("CurrencyConverter", value)
            modified()
        }

    var isPaid: Boolean?
        get() = _paid
        // Java sees the setter as setisPaid instead of the default setPaid.
        @JvmName("setisPaid")
        set(value) {
            _paid = value
            onPropertyChange("Paid", value)
            modified()
        }

    var userId: Int?
        get() = _userId
        set(value) {
            _userId = value
            onPropertyChange("UserId", value)
            modified()
        }

    var customerId: Int?
        get() = _customerId
        set(value) {
            _customerId = value
            onPropertyChange("CustomerId", value)
            modified()
        }

    var currentPayCurrencyAmount: BigDecimal?
        get() = _currentPayCurrencyAmount
        set(value) {
            _currentPayCurrencyAmount = value
            onPropertyChange("CurrentPayCurrencyAmount", value)
            modified()
        }

    var currPayAmount: BigDecimal?
        get() = _currPayAmount
        set(value) {
            _currPayAmount = value
            onPropertyChange("CurrPayAmount", value)
            modified()
        }

    var overdue: Int?
        get() = _overdue
        set(value) {
            _overdue = value
            onPropertyChange("Overdue", value)
            modified()
        }

    private var _billId: Int? = null
    private var _type: Int? = null
    private var _payerId: Int? = null
    private var _documentId: Int? = null
    private var _number: String? = null
    private var _issueDate: Date? = null
    private var _createDate: Date? = null
    private var _paymentDate: Date? = null
    private var _worthGross: BigDecimal? = null
    private var _worthPayments: BigDecimal? = null
    private var _paid: Boolean? = null
    private var _userId: Int? = null
    private var _customerId: Int? = null
    private var _currPayAmount: BigDecimal? = null
    private var _overdue: Int? = null

    private var _currencyWorthGross: BigDecimal? = null
    private var _currencyWorthPayments: BigDecimal? = null
    private var _currencyConverter: BigDecimal? = null
    private var _currencySymbol: String? = null
    private var _currentPayCurrencyAmount: BigDecimal? = null

    // All three flags start false, and the only methods shown set them to true; none resets them.
    private var _createFinDoc = false
    private var _automaticCreateNewKP = false
    private var _modifyFinDoc = false

    val isCreateFinDoc: Boolean
        get() = _createFinDoc

    fun setCreateFinDoc()
    {
        _createFinDoc = true
    }

    val isModifyFinDoc: Boolean
        get() = _modifyFinDoc

    fun setModifyFinDoc()
    {
        _modifyFinDoc = true
    }

    val isAutomaticCreateNewKP: Boolean
        get() = _automaticCreateNewKP

    fun setAutomaticCreateNewKP()
    {
        _automaticCreateNewKP = true
    }

    // Defaults go through the setters, so each one reports a property change and marks the bill
    // modified.
    constructor() : super(_entity)
    {
        setDefaults()
    }

    // Leaves every field null and applies no defaults.
    constructor(entity: Entity?) : super(entity)
    {
    }

    constructor(entity: Entity?, identity: EntityIdentity?) : super(entity)
    {
        super.setIdentity(identity)
    }

    // Writes the backing fields directly, so no change is reported, modified() is not called, and
    // paid is taken as given rather than derived from the amounts.
    constructor(billId: Int?, type: Int?, payerId: Int?, documentId: Int?, number: String?, issueDate: Date?, createDate: Date?, paymentDate: Date?, worthGross: BigDecimal?, worthPayments: BigDecimal?, paid: Boolean?, userId: Int?, customerId: Int?) : this(_entity, EntityIdentity("BillId", billId))
    {
        _billId = billId
        _type = type
        _payerId = payerId
        _documentId = documentId
        _number = number
        _issueDate = issueDate
        _createDate = createDate
        _paymentDate = paymentDate
        _worthGross = worthGross
        _worthPayments = worthPayments
        _paid = paid
        _userId = userId
        _customerId = customerId
    }

    private fun setDefaults()
    {
        type = BillType.KBillTypeAll.value
        number = ""
        val date = Date()
        // The three dates are all built from the same instant via Cloner.clone.
        issueDate = Cloner.clone(date)
        createDate = Cloner.clone(date)
        paymentDate = Cloner.clone(date)
        // worthGross must be set before worthPayments, because the worthPayments setter
        // dereferences worthGross to compute isPaid.
        worthGross = BigDecimal(0.0)
        worthPayments = BigDecimal(0.0)
        isPaid = false
        currPayAmount = BigDecimal(0.0)
        overdue = 0
    }

    protected var _financialDocument: MutableList<FinancialDocument> = mutableListOf()

    var financialDocument: List<FinancialDocument>
        get() = _financialDocument
        set(value)
        {
            // The given list is stored by reference, so later add and clear calls change the
            // caller's list too.
            _financialDocument = value as MutableList<FinancialDocument>
        }

    fun clearFinancialDocumentList()
    {
        _financialDocument.clear()
    }

    fun addFinancialDocument(financialDocument: FinancialDocument)
    {
        _financialDocument.add(financialDocument)
    }

    fun addAllFinancialDocument(financialDocument: List<FinancialDocument>)
    {
        // Appends in order and does not filter duplicates.
        for (fd in financialDocument)
            _financialDocument.add(fd)
    }

    // Gross minus payments as a Double: gross 120 and payments 20 give 100.0, and an overpayment
    // gives a negative value; both amounts must be non-null.
    fun WorthToPay(): Double
    {
        return worthGross!!.toDouble() - worthPayments!!.toDouble()
    }

    fun AddPayment(aAmount: BigDecimal?)
    {
        // Adds with DECIMAL64 precision of 16 digits; a null amount makes BigDecimal.add throw
        // NullPointerException. The setter has already recomputed isPaid by the time the next line
        // runs.
        worthPayments = worthPayments!!.add(aAmount, MathContext.DECIMAL64)
        isPaid = abs(SysUtils.zaokr(worthPayments!!.toDouble() - worthGross!!.toDouble(), 2)) < 0.01
    }
}
