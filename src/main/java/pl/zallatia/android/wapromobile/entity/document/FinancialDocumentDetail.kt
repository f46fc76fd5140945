/*
 * Holds one line of a financial document that settles a bill: base amount, title, bill and
 * document links, plus a currency amount, symbol and converter. Tracked setters store the backing
 * field and raise onPropertyChange, and most also call modified(). Writing currencyAmount
 * recomputes amount through FinancialDocument with the current converter, and setting currencyId
 * to null or 1 resets the symbol and converter to PLN and 1. The constructors and copy write
 * backing fields directly, so they raise no notifications.
 */
package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Validation.PropertyValidation
import ZallaTia.Common.ValueFormatter
import java.math.BigDecimal
import pl.zallatia.android.wapromobile.Const
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.repository.document.FinancialDocDetailRepository
import pl.zallatia.android.wapromobile.utils.Cloner

open class FinancialDocumentDetail : BasePersistanceEntityElement {
    /**
     * These route through the property setters, so notifications fire. A null currency amount
     * becomes zero because currencyAmount is non-nullable, and the write still recomputes amount.
     */
    @JvmName("setAmount_") fun setAmount(value: BigDecimal?) { amount = value }
    @JvmName("setCurrencyAmount_") fun setCurrencyAmount(value: BigDecimal?) { currencyAmount = value ?: BigDecimal.ZERO }

    /**
     * Plain field without notifications; createDetail sets it only when loading is requested, and
     * copy does not copy it.
     */
    public var bill: Bill? = null

    public var id: Int = 0

    public var tradeDocument: Document? = null

    private var _finDocDetailId: Int? = null
    public var finDocDetailId: Int?
        get() = _finDocDetailId
        set(value) {
            _finDocDetailId = value;
            onPropertyChange("FinDocDetailId", value)
            modified()
        }

    private var _finDocId: Int? = null
    public var finDocId: Int?
        get() = _finDocId
        set(value) {
            _finDocId = value
            onPropertyChange("FinDocId", value)
            modified()
        }

    private var _billId: Int? = null
    public var billId: Int?
        get() = _billId
        set(value) {
            _billId = value
            onPropertyChange("BillId", value)
            modified()
        }

    private var _documentId: Int? = null
    public var documentId: Int?
        get() = _documentId
        set(value) {
            _documentId = value
            onPropertyChange("DocumentId", value)
            modified()
        }

    private var _amount: BigDecimal? = null
    public var amount: BigDecimal?
        get() = _amount
        set(value) {
            _amount = value
            onPropertyChange("Amount", value)
            modified()
        }

    private var _title: String? = null
    public var title: String?
        get() = _title
        set(value) {
            _title = value
            onPropertyChange("Title", value)
            modified()
        }

    private var _currencyId: Int? = null
    /**
     * Stores the id without notifying or calling modified(). Ids other than null or 1 leave the
     * current symbol and converter unchanged.
     */
    public var currencyId: Int?
        get() = _currencyId
        set(value) {
            _currencyId = value
            setCurrencySymbol(value)
        }

    private var _currencyAmount: BigDecimal? = null
    /**
     * The recompute uses the converter in effect at write time, so set currencyConverter before
     * currencyAmount. modified() comes only from the amount write.
     */
    public var currencyAmount: BigDecimal
        get() {
            return _currencyAmount ?: 0.toBigDecimal()
        }
        set(value) {
            _currencyAmount = value
            onPropertyChange("CurrencyAmount", value)
            // The base amount is recalculated from the currency amount
            amount = FinancialDocument.getBackBaseValueFromCurrencyValue(
                amount ?: 0.toBigDecimal(),
                _currencyAmount ?: 0.toBigDecimal(),
                currencyConverter
            )
        }

    private var _currencySymbol: String? = null
    public var currencySymbol: String
        get() {
            return _currencySymbol ?: "PLN"
        }
        set(value) {
            _currencySymbol = value
            onPropertyChange("CurrencySymbol", value)

            modified()
        }

    /**
     * Chooses either the base text or the currency text, never both, unlike getAmountInformation.
     */
    public fun getAmountInfoForPrinter(): String {
        return if (FinancialDocument.isPLN(currencySymbol)) {
            getBaseAmountInformation()
        } else getCurrencyAmountInformation()
    }

    /**
     * The separator is used only when useSeparator is true, and falls back to a space if it is
     * null. PLN returns the base text alone; other symbols return currency text, separator, then
     * base text. For example, USD with " | " gives "$ " and the amount, " | ", then the amount
     * with " zł".
     */
    public fun getAmountInformation(useSeparator: Boolean, separator: String?): String {
        var s = " "
        if (useSeparator) {
            s = separator ?: " "
        }

        if ("PLN" == currencySymbol) {
            return getBaseAmountInformation()
        }

        return getCurrencyAmountInformation() + s + getBaseAmountInformation()
    }

    public fun getBaseAmountInformation(): String {
        return ValueFormatter.getStringValue(amount, "C") + " zł"
    }

    public fun getCurrencyAmountInformation(): String {
        val amount = currencyAmount;
        val currencySymbol = currencySymbol

        // EUR and USD get a sign prefix, PLN yields the fixed text 0.00 whatever currencyAmount
        // is, and any other symbol gets the bare formatted number.
        if ("EUR" == currencySymbol) {
            return "€ " + ValueFormatter.getStringValue(amount, "C")
        } else if ("USD" == currencySymbol) {
            return "$ " + ValueFormatter.getStringValue(amount, "C")
        } else if ("PLN" == currencySymbol) {
            return "0.00"
        }

        return ValueFormatter.getStringValue(amount, "C")
    }

    // Only an unset or base currency id resets the symbol and converter to PLN
    public fun setCurrencySymbol(value: Int?) {
        // Writes the backing field so the currencyId setter is not re-entered. The symbol and
        // converter writes each fire notifications and modified().
        if (value == null || value == 1) {
            _currencyId = value
            currencySymbol = "PLN"
            currencyConverter = 1.toBigDecimal()
        }
    }

    private var _currencyConverter: BigDecimal? = null
    public var currencyConverter: BigDecimal
        get() {
            // A null converter, or one numerically equal to 0 at any scale, reads as 1.
            return when {
                _currencyConverter == null -> 1.toBigDecimal()
                _currencyConverter?.signum() == 0 -> 1.toBigDecimal()
                else -> _currencyConverter ?: 1.toBigDecimal()
            }
        }
        set(value) {
            // Stores zero or null exactly as given; only the getter maps them to 1.
            _currencyConverter = value
            onPropertyChange("CurrencyConverter", value)

            modified()
        }

    private var _currencyConverterString: String? = null
    public var currencyConverterString: String?
        get() = _currencyConverterString
        set(value) {
            _currencyConverterString = value
            onPropertyChange("CurrencyConverterString", value)
        }

    /**
     * Snapshot of amount with no notification, set from amount by the full constructor, setDefault
     * and createDetail.
     */
    public var prevAmount: BigDecimal? = null

    /**
     * Runs through the setters, so each value fires notifications. currencyId = 1 precedes
     * currencyAmount so the converter is already 1 when that write recomputes amount.
     */
    internal fun setDefault() {
        amount = BigDecimal(0.0)
        prevAmount = BigDecimal(0.0)
        title = ""
        currencyId = 1
        currencyAmount = BigDecimal.ZERO
    }

    /**
     * Returns null for properties other than Title and Amount, and for every property whenever
     * isConnectionAvailable is false.
     */
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        if (isConnectionAvailable(propertyName)) {
            with(propertyName) {
                if ("Title" == this) {
                    return EntityValidationHelper.validateText(
                        propertyName,
                        FieldTitleLabel,
                        title,
                        100,
                        true
                    )
                }
                if ("Amount" == this) {
                    return EntityValidationHelper.validateBigDecimal(
                        propertyName,
                        FieldAmountLabel,
                        amount,
                        true,
                        0.01,
                        Const.KMaxKwota.toDouble()
                    )
                }
            }
        }
        return null
    }

    /**
     * Overwrites this detail by writing backing fields, so no notification or modified() fires.
     * Currency values are read through getters, so an unset currency amount copies as 0, the
     * symbol as PLN, and a null or zero converter as 1. state and tradeDocument are shared by
     * reference, while bill and currencyConverterString are not copied.
     */
    fun copy(_orginalDocDetail: FinancialDocumentDetail) {
        _finDocDetailId = Cloner.clone(_orginalDocDetail.finDocDetailId)
        _finDocId = Cloner.clone(_orginalDocDetail.finDocId)
        _billId = Cloner.clone(_orginalDocDetail.billId)
        _documentId = Cloner.clone(_orginalDocDetail.documentId)
        _amount = Cloner.clone(_orginalDocDetail.amount)
        _title = Cloner.clone(_orginalDocDetail.title)
        prevAmount = Cloner.clone(_orginalDocDetail.prevAmount)
        id = Cloner.clone(_orginalDocDetail.id)
        state = _orginalDocDetail.state
        tradeDocument = _orginalDocDetail.tradeDocument
        _currencyAmount = Cloner.clone(_orginalDocDetail.currencyAmount)
        _currencySymbol = Cloner.clone(_orginalDocDetail.currencySymbol)
        _currencyConverter = Cloner.clone(_orginalDocDetail.currencyConverter)
        // A positive original id is kept. A 0 or null id, like the 0 the full constructor sets, is
        // looked up from the copied symbol; for example, EUR gives findCurrencyId("EUR").
        _currencyId = if ((_orginalDocDetail.currencyId ?: 0) > 0)
            _orginalDocDetail.currencyId else
            FinancialDocument.findCurrencyId(_currencySymbol ?: "PLN")
    }

    /**
     * Uses the shared companion entity, then setDefault, so a new detail starts as zero PLN with
     * an empty title.
     */
    constructor() : super(_entity) {
        setDefault()
    }

    constructor(entity: Entity) : super(entity) {}

    constructor(entity: Entity, identity: EntityIdentity) : super(entity) {
        setIdentity(identity)
    }

    constructor(
        finDocDetailId: Int?,
        finDocId: Int?,
        billId: Int?,
        documentId: Int?,
        amount: BigDecimal?,
        title: String?,
        currencyAmount: BigDecimal?,
        currencySymbol: String?,
        currencyConverter: BigDecimal?
    ) : this(
        _entity,
        finDocDetailId,
        finDocId,
        billId,
        documentId,
        amount,
        title,
        currencyAmount,
        currencySymbol,
        currencyConverter
    ) {
    }

    /**
     * Writes backing fields without notifications. currencyId is forced to 0 whatever symbol is
     * passed, and prevAmount starts as a clone of amount.
     */
    constructor(
        entity: Entity,
        finDocDetailId: Int?,
        finDocId: Int?,
        billId: Int?,
        documentId: Int?,
        amount: BigDecimal?,
        title: String?,
        currencyAmount: BigDecimal?,
        currencySymbol: String?,
        currencyConverter: BigDecimal?
    ) : this(entity, EntityIdentity("FinDocDetailId", finDocDetailId)) {
        _finDocDetailId = finDocDetailId
        _finDocId = finDocId
        _billId = billId
        _documentId = documentId
        _amount = amount
        _title = title
        _currencyId = 0
        _currencyAmount = currencyAmount
        _currencySymbol = currencySymbol
        _currencyConverter = currencyConverter
        _currencyConverterString = "1.0 zł";
        this.prevAmount = Cloner.clone(amount)
    }

    companion object {
        private val _entity = Entity(EntityType.FinancialDocDetail.value)

        private const val FieldAmountLabel = "Kwota"
        private const val FieldTitleLabel = "Opis"

        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        public fun find(finDocDetailId: Int): FinancialDocumentDetail? {
            // Creates a new repository on each call. The nullable cast yields null when the lookup
            // returns null and throws ClassCastException if it returns another type.
            return FinancialDocDetailRepository(null)
                .find(EntityIdentity("FinDocDetailId", finDocDetailId)) as FinancialDocumentDetail?
        }
    }
}
