package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.ValueFormatter
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm

abstract class Document : BasePersistanceEntityElement, Cloneable, Comparable<Document> {
    fun getDocumentDetailsListCount(): Int {
        var listCount = 0;

        for (nextValue in _documentDetails) {
            val userQty = safeBigDecimal(nextValue.userQuantity)
            // Only details with a non-zero quantity that are not Deleted are counted.
            // calculateValue applies the same filter.
            if (userQty.compareTo(BigDecimal.ZERO) != 0) {
                if (nextValue.state != EntityState.Deleted) {
                    listCount++;
                }
            }
        }

        return listCount;
    }

    fun getDocumentTaxList(): List<DocumentTax> {
        return _documentTaxList;
    }

    fun clearDocumentTaxList() {
        _documentTaxList.clear();
    }

    fun getDocumentDetailsEntityList(): List<IEntityElement> {
        // The live list is sorted in place, and callers get a copy, so changes to the result do
        // not reach the document.
        Collections.sort(_documentDetails, _detailsComparator);
        return ArrayList(_documentDetails);
    }

    fun clearDocumentDetailsList() {
        _documentDetails.clear();
    }

    @Throws(Exception::class)
    fun reloadWarehouse() {
        if (getDocOrderProducer() != null) {
            val warehouseId: Int? = getWarehouseId()
            // Clearing the warehouse before restoring the same id makes setWarehouseId run twice
            // with _documentNumbers, instead of once with an unchanged id.
            setWarehouseId(null, _documentNumbers)
            setWarehouseId(warehouseId, _documentNumbers)
        }
    }

    fun getDocumentDetailByIndex(detailId: Int?): DocumentDetail? {
        for (nextValue in _documentDetails) {
            val nextDetailId = nextValue.documentDetailId
            // Null matches only null; otherwise ids must be equal. Despite the name, no list index
            // is used.
            if ((detailId == null && nextDetailId == null) ||
                (detailId != null && nextDetailId != null && nextDetailId == detailId)
            ) {
                return nextValue
            }
        }

        return null
    }

    fun getDocumentDetail(productUniqueId: Int?, detailId: Int?): DocumentDetail? {
        for (nextValue in _documentDetails) {
            if (nextValue.productUniqueId == productUniqueId) {
                val nextDetailId = nextValue.documentDetailId
                // -1 acts as a wildcard: the first detail for the product is returned whatever its
                // id. A null detailId never matches here.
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

    @Throws(Exception::class)
    fun createNewDocumentDetail(productUniqueId: Int?, documentDetailId: Int?): DocumentDetail? {

        val documentDetail: DocumentDetail? =
            DocumentDetailFactory().createDocumentDetail(getType(), productUniqueId, documentDetailId)

        // On either null return the detail has not been added, so the document and its totals stay
        // unchanged.
        if (documentDetail == null) {
            return null
        }

        val issueDate = _issueDate

        if (issueDate == null) {
            return null
        }

        // The detail is initialized before it is added, because addDetail recalculates the totals
        // straight away.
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

    @Throws(Exception::class)
    fun addAllDetails(details: List<DocumentDetail>) {
        _documentDetails.addAll(details);

        // Totals are recalculated before loyalty points are reconciled, so the reconciliation sees
        // the new totals.
        calculateValue();

        reconcileLoyaltyPointsOnLoad()
    }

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

    fun addAllWarehouseDocuments(warehouseDocuments: List<Document>) {
        _warehouseDocuments.addAll(warehouseDocuments);
    }


    fun addAllOrderDocuments(orderDocuments: List<Document>) {
        _orderDocuments.addAll(orderDocuments);
    }

    fun getOrderDocuments(): List<Document>? {
        // Sorted in place by the documents' natural order. The live list itself is returned, so
        // callers can change it.
        Collections.sort(_orderDocuments);
        return _orderDocuments;
    }

    fun getWarehouseDocuments(): List<Document>? {
        Collections.sort(_warehouseDocuments);
        return _warehouseDocuments;
    }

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

    @Throws(Exception::class)
    fun calculateValue() {
        var documentWorthNet = BigDecimal.ZERO
        var documentWorthGross = BigDecimal.ZERO
        var documentWorthNetDeposit = BigDecimal.ZERO
        var documentWorthGrossDeposit = BigDecimal.ZERO
        var documentDiscountWorthNet = BigDecimal.ZERO
        var documentDiscountWorthGross = BigDecimal.ZERO
        clearDocumentTax()

        // The loyalty points cache is refreshed before the details are summed.
        refreshAvailableLoyaltyPointsCache()

        for (documentDetail in _documentDetails) {
            if (safeBigDecimal(documentDetail.userQuantity)
                    .compareTo(BigDecimal.ZERO) != 0
                && documentDetail.state != EntityState.Deleted
            ) {
                // A null discount mode is passed as 0. The detail gets the header discount on
                // every recalculation.
                documentDetail.setHeaderDiscount(
                    HdrDiscountMode.getType(_discountMode ?: 0), _discount
                )
                val documentDetailTaxValue = documentDetail.taxCode

                var documentTax: DocumentTax? = null
                for (tax in _documentTaxList) {
                    val taxCode = tax.taxCode
                    // Codes match ignoring case, giving one DocumentTax per code. A detail with a
                    // null tax code never matches, so each such detail gets its own new
                    // DocumentTax.
                    if (taxCode != null && taxCode.equals(
                            documentDetailTaxValue,
                            ignoreCase = true
                        )
                    ) {
                        // clearDocumentTax marked saved taxes Deleted. Reviving a matched one as
                        // Changed keeps it in the totals loop below, which reads only New and
                        // Changed taxes.
                        if (tax.state == EntityState.Deleted) {
                            tax.state = EntityState.Changed
                        }

                        documentTax = tax;
                        break
                    }
                }

                if (documentTax == null) {
                    documentTax = DocumentTax()
                    _documentTaxList.add(documentTax)
                    documentTax.setDocumentId(_documentId)
                    documentTax.setTaxCode(documentDetailTaxValue)
                }
                // The deposit flag only ever goes from false to true. Once one deposit detail sets
                // it for a tax code, later ordinary details with the same code leave it true.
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

                // With RecountVAT only one side is summed per tax: gross for any price form but
                // KNetto (null included), net for KNetto. The other side is derived from it after
                // the loop.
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

                // Deposit sums follow each detail's own product type, not the tax's sticky deposit
                // flag.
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

        for (tax in _documentTaxList) {
            // Taxes still Deleted here had no counted detail left. They stay zeroed from
            // clearDocumentTax and add nothing to the document totals.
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

                // The header discount is applied per tax only when the DiscountHeader parameter is
                // off. Here _discount must be non-null, or !! throws. Example: gross 200.00 with
                // _discount -10 gives 200.00 × (-10 × OneHundredth) = -20.00, added to give
                // 180.00.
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
                        // Net is derived back from the discounted gross, so it never holds a
                        // separately summed value on this branch.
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

                // Tax is whatever remains after net and gross are set, rounded to two places.
                // Example: gross 123.00, net 100.00 gives 23.00.
                var getWorthTax = worthGross.subtract(worthNet, MathContext.DECIMAL128)
                getWorthTax = DocumentMath.roundToBigDecimal(getWorthTax, 2)

                tax.setWorthNet(worthNet)
                tax.setWorthGross(worthGross)
                tax.setWorthTax(getWorthTax)

                documentWorthNet = documentWorthNet.add(worthNet, MathContext.DECIMAL128)
                documentWorthGross = documentWorthGross.add(worthGross, MathContext.DECIMAL128)
                // Document deposit totals take only taxes whose deposit flag is true.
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

        setWorthNet(documentWorthNet)
        setWorthGross(documentWorthGross)
        setWorthNetDeposit(documentWorthNetDeposit)
        setWorthGrossDeposit(documentWorthGrossDeposit)

        // Kotlin != calls BigDecimal.equals, which also compares scale, so only a converter of
        // exactly 1 skips these values; 1.00 still converts. Example: net 246.00 with converter
        // 4.0 gives 61.50, HALF_UP to two places.
        if (!FinancialDocument.isPLN(getCurrencySymbol())) {
            val currencyConverter = getCurrencyConverter()
            if (currencyConverter != null && currencyConverter != BigDecimal(1)) {
                val currencyDocumentWorthNet =
                    documentWorthNet.divide(currencyConverter, 2, RoundingMode.HALF_UP)
                setCurrencyWorthNet(currencyDocumentWorthNet)

                val currencyDocumentWorthGross =
                    documentWorthGross.divide(currencyConverter, 2, RoundingMode.HALF_UP)
                setCurrencyWorthGross(currencyDocumentWorthGross)
            }
        }

        // The text versions are set whenever a converter exists, even when it is exactly 1, with
        // '.' swapped for ','. A zero converter makes divide throw ArithmeticException.
        if (!FinancialDocument.isPLN(getCurrencySymbol())) {
            val currencyConverter = getCurrencyConverter()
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
                setCurrencyWorthNetText(currencyDocumentWorthNetText!!.replace(".", ","))

                val currencyDocumentWorthGross = documentWorthGross.divide(
                    currencyConverter,
                    2,
                    RoundingMode.HALF_UP
                )
                val currencyDocumentWorthGrossText = ValueFormatter.formatBigDecimalValue(
                    currencyDocumentWorthGross,
                    "C"
                )
                setCurrencyWorthGrossText(currencyDocumentWorthGrossText!!.replace(".", ","))
            }
        }

        setDiscountWorthNet(documentDiscountWorthNet)
        setDiscountWorthGross(documentDiscountWorthGross)

        if (_discount != null) {
            var discountText = DocumentMath.roundToText(_discount!!, 2)
            discountText = if (discountText != null) discountText.replace(".", ",") else ""
            setDiscountText(discountText)
        }

        // The listener fires last, after every total and text has been set.
        if (_onValueChange != null) {
            _onValueChange!!.changed()
        }
    }

    fun getVisitDate(): Date? {
        return _visitDate;
    }

    fun setVisitDate(visitDate: Date) {
        // A visit date with a non-zero hour or minute is kept as given. A midnight value is
        // normalized through getDateWithoutTime. The check uses the local time zone.
        if (visitDate.hours != 0 || visitDate.minutes != 0) {
            _visitDate = visitDate;
        } else {
            _visitDate = SysUtils.getDateWithoutTime(visitDate);
        }
    }

    /**
     * Requires _visitDate to be set; Calendar.setTime throws on null. Adds MoveOrderDate days (1
     * by default), and Calendar rolls day 31 plus 1 into the next month.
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
     * If setCurrencySymbol fails, the currency id is still set to 1 directly.
     */
    constructor() : this(_entity) {
        try {
            setCurrencySymbol(1)
        } catch (exc: Exception) {
            _currencyId = 1
        }
    }

    constructor(entity: Entity, identity: EntityIdentity?) : this(entity) {
        super.setIdentity(identity)
    }

    /**
     * Every public constructor passes through here, so the collections are never null.
     */
    private constructor(entity: Entity) : super(entity) {
        _documentDetails = ArrayList()
        _documentTaxList = ArrayList()
        _warehouseDocuments = ArrayList()
        _orderDocuments = ArrayList()
        _documentNumbers = HashMap()
    }

    protected var _onValueChange: OnValueChange? = null
    private var _selectedDocumentDetail: DocumentDetail? = null
    private var _tradeDocument: Document? = null
    private var _visitDate: Date? = null
    private var _currencyId: Int? = null

    private val _detailsComparator: Comparator<DocumentDetail> = DetailsComparator()
    private var _documentNumbers: MutableMap<String, Int>
    protected var _documentDetails: MutableList<DocumentDetail>
    private var _documentTaxList: MutableList<DocumentTax>
    private var _warehouseDocuments: MutableList<Document>
    private var _orderDocuments: MutableList<Document>

    private var _documentId: Int? = null
    private var _issueDate: Date? = null
    protected var _priceForm: Int? = null
    private var _discount: BigDecimal? = null
    private var _discountMode: Int? = null
    private var _deliveryAddressId: Int? = null
    private var _deliveryFormId: Int? = null
    private var _documentDirection: String? = null

    companion object {
        /**
         * One Entity instance is shared by every document built with the no-argument constructor.
         */
        private val _entity = Entity(EntityType.Document.value)
    }

}
