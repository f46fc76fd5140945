package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.ValueFormatter
import java.math.BigDecimal
import java.util.GregorianCalendar
import pl.zallatia.android.wapromobile.Const
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarks
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksRepository
import pl.zallatia.android.wapromobile.repository.datarepository.currency.CurrencyListRepository
import pl.zallatia.android.wapromobile.utils.Cloner

/**
 * Base for documents. Setters notify bound listeners by property name and mark the entity
 * modified, and several of them recalculate related payment and currency fields.
 */
abstract class Document : BasePersistanceEntityElement(), Cloneable, Comparable<Document> {
    private var _sourceDocument: Document? = null

    private var _sourceDocId: Int? = null
    private var _currencyId: Int? = null
    private var _currencySymbol: String? = null
    private var _currencyConverter: BigDecimal? = null
    private var _currencyConverter_toShow: BigDecimal? = null

    private var _currencySymbol_toShow: String? = null
    private var _currencyId_toShow: Int? = null

    var sourceDocId: Int?
        get() = _sourceDocId
        set(value) {
            _sourceDocId = value
            onPropertyChange("SourceDocId", _sourceDocId)
            modified()

        }

    var sourceDocument: Document?
        get() = _sourceDocument
        set(value) {
            // Unlike sourceDocId, this raises no property change and does not mark the document
            // modified.
            _sourceDocument = value
        }
    private var _sourceDocNumber: String? = null

    var sourceDocNumber: String?
        get() = _sourceDocNumber
        set(value) {
            _sourceDocNumber = value
            onPropertyChange("SourceDocNumber", _sourceDocNumber)
            modified()
        }

    private var _sourceDocDate: java.util.Date? = null

    var sourceDocDate: java.util.Date?
        get() = _sourceDocDate
        set(value) {
            _sourceDocDate = value
            onPropertyChange("SourceDocDate", _sourceDocDate)
            modified()
        }
    private var _issueDate: java.util.Date? = null

    private var _paymentTerm: Int? = null

    /**
     * Keeps paymentDate equal to the issue date plus the term in days. Setting paymentDate
     * re-enters handlePaymentDateChange, which writes the term back. The loop stops when the term
     * setter sees an equal value and skips this step. Example: issue day 10 with term 14 gives
     * payment day 24, which recomputes to 14.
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
        if (this is DocumentTradeBL) {

            // Nothing is recalculated until both a payment form and a payment term are set.
            if (this.getPaymentFormId() != null && paymentTerm != null) {
                val documentTradeBL = this as DocumentTradeBL
                if (this.isPaidByCash()) {
                    // A new cash document (no id yet) is taken as paid in full, in base and in
                    // document currency. Stored documents keep their amounts and only have their
                    // field behaviors refreshed.
                    if (this.getDocumentId() == null) {
                        this.setCurrentPayAmount(Cloner.clone(this.worthGross))
                        this.setCurrentPayCurrencyAmount(Cloner.clone(this.currencyWorthGross))
                    }
                    onPropertyBehaviorChange(documentTradeBL.getBehaviors("CurrentPayAmount"))
                    onPropertyBehaviorChange(documentTradeBL.getBehaviors("CurrentPayCurrencyAmount"))
                } else {
                    if (this.getDocumentId() == null) {

                        var wartoscWplataReczna: BigDecimal? = BigDecimal.ZERO
                        var wartoscWplataReczna2: BigDecimal? = BigDecimal.ZERO
                        // When not resetting, a manually entered payment is kept, with null read
                        // as zero, but capped at the gross value. Example: gross 100 with 120
                        // entered becomes 100. The currency amount is capped the same way.
                        if (!wyzerujWplate) {
                            wartoscWplataReczna = Cloner.clone(this.currentPayAmount)
                            if (wartoscWplataReczna == null) {
                                wartoscWplataReczna = BigDecimal.ZERO
                            }

                            val wartoscBrutto = Cloner.clone(this.worthGross)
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
                        this.setCurrentPayCurrencyAmount(wartoscWplataReczna2)
                        onPropertyBehaviorChange(documentTradeBL.getBehaviors("CurrentPayAmount"))
                        onPropertyBehaviorChange(documentTradeBL.getBehaviors("CurrentPayCurrencyAmount"))
                    }
                }

            }
        }
    }

    var paymentTerm: Int?
        get() = _paymentTerm
        set(value) {
            // A change means null to value, value to null, or a different number. Setting the same
            // term again does not recalculate the payment date, and that is what ends the round
            // trip with paymentDate.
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
    private var _paymentDate: java.util.Date? = null

    // The payment term is the number of whole days between the issue date and the payment date.
    private fun handlePaymentDateChange(change: Boolean) {
        if (paymentDate != null && change) {
            // Each timestamp is divided by 86400000 (milliseconds per day) before subtracting, so
            // both are truncated to whole days and the time of day never yields a fraction.
            // Example: payment day 24 minus issue day 10 gives a term of 14. When the term
            // changes, its setter rewrites paymentDate as the issue date plus 14 days.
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

    private var _worthNetDeposit: BigDecimal? = null

    var worthNetDeposit: BigDecimal?
        get() = _worthNetDeposit
        set(value) {
            _worthNetDeposit = value
            onPropertyChange("WorthNetDeposit", _worthNetDeposit)
            modified()
        }
    private var _worthGrossDeposit: BigDecimal? = null

    var worthGrossDeposit: BigDecimal?
        get() = _worthGrossDeposit
        set(value) {
            _worthGrossDeposit = value
            onPropertyChange("WorthGrossDeposit", _worthGrossDeposit)
            modified()
        }



    private var _worthNet: BigDecimal? = null
    var worthNet: BigDecimal?
        get() = _worthNet
        set(value) {
            _worthNet = value
            onPropertyChange("WorthNet", _worthNet)
            // The formatted value is shown with a comma as the decimal separator.
            val strValue =
                ValueFormatter.formatBigDecimalValue(value, "C")
                    .replace(".", ",")

            setWorthNetText(strValue)
            modified()
        }
    private var _worthGross: BigDecimal? = null
    var worthGross: BigDecimal?
        get() = _worthGross
        set(value) {
            _worthGross = value
            onPropertyChange("WorthGross", _worthGross)
            val strValue =
                ValueFormatter.formatBigDecimalValue(value, "C")
            // Runs before the text is set, so a gross change caps an existing manual payment
            // without resetting it.
            updateWplataBiezaca(false)
            setWorthGrossText(strValue.replace(".", ","))
            modified()
        }



    private var _paid: Int? = null

    var paid: Int?
        get() = _paid
        set(value) {
            _paid = value
            onPropertyChange("Paid", _paid)
            modified()
        }
    private var _remarks: String? = null

    var remarks: String?
        get() = _remarks
        set(value) {
            _remarks = value
            onPropertyChange("Remarks", _remarks)
            modified()
        }

    /**
     * Marks the document modified without raising a property change, so bound listeners keep
     * showing the old remarks.
     */
    fun setRemarksWithNoProperty(rems: String?) {
        _remarks = rems
        modified()
    }

    private var _techRemarks: String? = null

    var techRemarks: String?
        get() = _techRemarks
        set(value) {
            _techRemarks = value
            onPropertyChange("TechRemarks", _techRemarks)
            modified()
        }

    /**
     * Returns remarksOriginal of the record stored under source id -1, or an empty string when
     * there is none.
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


    private var _contactId: Int? = null

    var contactId: Int?
        get() = _contactId
        set(value) {
            _contactId = value
            onPropertyChange("ContactId", _contactId)
            modified()
        }
    private var _remoteDelFlag: Int? = null

    var remoteDelFlag: Int?
        get() = _remoteDelFlag
        set(value) {
            _remoteDelFlag = value
            onPropertyChange("RemoteDelFlag", _remoteDelFlag)
            modified()
        }

    private var _printCount: Int? = null

    var printCount: Int?
        get() = _printCount
        set(value) {
            _printCount = value
            onPropertyChange("PrintCount", _printCount)
            modified()
        }


    private var _docStatusExtId: Int? = null

    var docStatusExtId: Int?
        get() = _docStatusExtId
        set(value) {
            _docStatusExtId = value
            onPropertyChange("DocStatusExtId", _docStatusExtId)
            modified()
        }


    private var _docStatusExtRemarks: String? = null

    val docStatusExtRemarks: String?
        get() {
            return this._docStatusExtRemarks
        }


    private var _discount: BigDecimal? = null

    private var _maxDiscount: BigDecimal? = null

    var discount: BigDecimal?
        get() = _discount
        set(value) {
            _discount = value

            // The clamp below reads _maxDiscount, so the limit must be recalculated first.
            // KMaxRabat is used when no limit is available.
            calculateMaxDiscount()

            var maxLimitRab: BigDecimal? = _maxDiscount
            if (maxLimitRab == null) {
                maxLimitRab = Const.KMaxRabat
            }

            // The discount limit acts as the lower bound and KMaxNarzut as the upper bound. The
            // notification, the text and calculateValue all see the clamped value.
            if (_discount!!.compareTo(maxLimitRab) < 0) {
                _discount = maxLimitRab
            }

            if (_discount!!.compareTo(Const.KMaxNarzut) > 0) {
                _discount = Const.KMaxNarzut
            }

            onPropertyChange("Discount", _discount)
            val strValue =
                DocumentMath.roundToText(_discount, 2)?.replace(".", ",") ?: ""
            setDiscountText(strValue)
            calculateValue()
            modified()
        }



    private var _discountMode: Int? = null

    var discountMode: Int?
        get() = _discountMode
        set(value) {
            _discountMode = value
            onPropertyChange("DiscountMode", value)
            calculateValue()
            modified()
        }

    private var _discountWorthNet: BigDecimal? = null

    var discountWorthNet: BigDecimal?
        get() = _discountWorthNet
        set(value) {
            _discountWorthNet = value
            onPropertyChange("DiscountWorthNet", value)
            modified()
        }

    private var _discountWorthGross: BigDecimal? = null

    var discountWorthGross: BigDecimal?
        get() = _discountWorthGross
        set(value) {
            _discountWorthGross = value
            onPropertyChange("DiscountWorthGross", value)
            modified()
        }

    private var _worthPayments: BigDecimal? = null

    var worthPayments: BigDecimal?
        get() = _worthPayments
        set(value) {
            _worthPayments = value
            onPropertyChange("WorthPayments", value)
            modified()
        }

    val currencyId_toShow: Int
        get() {

            // A missing display id reads as 1, which the symbol lookup treats as PLN.
            return if (_currencyId_toShow == null) 1
            else _currencyId_toShow!!
        }

    fun setCurrencyId_toShow(value: Int?) {
        _currencyId_toShow = value
        setCurrencySymbol_toShow(value)
    }

    /**
     * An id of null or 1 means PLN with rate 1. Any other id is looked up in the currency list. An
     * unknown id leaves the previous symbol and rate in place, and if the list holds the same id
     * twice, the last match wins.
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

    /**
     * Display-only state: a change notifies listeners but does not mark the document modified.
     */
    fun setCurrencySymbol_toShow(value: String?) {
        _currencySymbol_toShow = value
        onPropertyChange("CurrencySymbol_toShow", _currencySymbol_toShow)
    }

    val currencyConverter_toShow: BigDecimal
        get() {

            // A missing or zero display rate reads as 1.
            return if (_currencyConverter_toShow == null || _currencyConverter_toShow == BigDecimal.ZERO) BigDecimal.ONE
            else _currencyConverter_toShow!!
        }

    /**
     * Display-only: a change notifies listeners but does not mark the document modified.
     */
    fun setCurrencyConverter_toShow(value: BigDecimal?) {
        _currencyConverter_toShow = value
        onPropertyChange("CurrencyConverter_toShow", _currencyConverter_toShow)
    }



    var currentPayCurrencyAmount: BigDecimal?
        get() {
            if (this._currentPayCurrencyAmount == null)
                return BigDecimal.ZERO
            return _currentPayCurrencyAmount

        }
        set(value) {
            _currentPayCurrencyAmount = value
            onPropertyChange("CurrentPayCurrencyAmount", _currentPayCurrencyAmount)

            // For a non-PLN document the base-currency payment is derived from the currency
            // amount, the gross value and the rate. For PLN the base amount is left as it was set.
            // Null amounts count as zero.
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

    private var _currentPayCurrencyAmount: BigDecimal? = null


    private var _currencyWorthNet: BigDecimal? = null

    var currencyWorthNet: BigDecimal?
        get() = if (_currencyWorthNet == null) BigDecimal.ZERO else _currencyWorthNet
        set(value) {
            _currencyWorthNet = value
            onPropertyChange("CurrencyWorthNet", _currencyWorthNet)
            modified()
        }
    private var _currencyWorthGross: BigDecimal? = null

    var currencyWorthGross: BigDecimal?
        get() = if (_currencyWorthGross == null) BigDecimal.ZERO else _currencyWorthGross
        set(value) {
            _currencyWorthGross = value
            onPropertyChange("CurrencyWorthGross", _currencyWorthGross)

            // For a foreign currency, assigning worthGross also refreshes the gross text and the
            // current payments through its own setter.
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

    private var _currencyWorthNetText: String? = null

    var currencyWorthNetText: String?
        get() = _currencyWorthNetText
        set(value) {
            // Text mirror of a value: it notifies but does not mark the document modified.
            _currencyWorthNetText = value
            onPropertyChange("CurrencyWorthNetText", _currencyWorthNetText);

        }
    private var _currencyWorthGrossText: String? = null

    var currencyWorthGrossText: String?
        get() = _currencyWorthGrossText
        set(value) {
            _currencyWorthGrossText = value
            onPropertyChange("CurrencyWorthGrossText", _currencyWorthGrossText);
        }

    private var _currencyWorthPayments: BigDecimal? = null

    val currencyWorthPayments: BigDecimal?
        get() = if (this._currencyWorthPayments == null) BigDecimal.ZERO else this._currencyWorthPayments

    private var _ksefId: String? = null
    var ksefId: String?
        get() = _ksefId
        set(value) {
            _ksefId = value
            onPropertyChange("KsefId", _ksefId);
            modified()
        }

    private var _ksefRequestDate: java.util.Date? = null
    var ksefRequestDate: java.util.Date?
        get() = _ksefRequestDate
        /**
         * Only this class can assign the request date. Outside code can only read it.
         */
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
     * No property change is raised for the id itself; only the symbol and rate setters notify.
     */
    var currencyId: Int?
        get() = _currencyId
        set(value) {
            _currencyId = value
            setCurrencySymbol(value)
        }

    /**
     * Same rules as the display variant: null or 1 is PLN with rate 1, and an unknown id keeps the
     * previous symbol and rate. This variant also marks the document modified.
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
            // An unset symbol reads as PLN, so the isPLN checks treat a document without a
            // currency as base currency.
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

            // A missing or zero rate reads as 1, so base-currency amounts derived from it stay
            // defined.
            return if (_currencyConverter == null || _currencyConverter == BigDecimal.ZERO) BigDecimal.ONE
            else _currencyConverter!!
        }
}
