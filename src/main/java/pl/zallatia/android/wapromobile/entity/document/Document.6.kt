package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Validation.PropertyValidation
import java.math.BigDecimal
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import pl.zallatia.android.opt.domain.model.DocumentDetailAttributeService
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Const
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.utils.Cloner

abstract class Document : BasePersistanceEntityElement, Cloneable, Comparable<Document> {
    private var _DocType_docWh: Int? = null
    private var _attrServicelList: List<DocumentDetailAttributeService>? = null
    private var _attrs: List<Attribute>? = null
    private var _docNumberEditable = false
    private var _docOrderProducer: DocumentOrderProducer? = null
    private var _hasCustomerContext = false
    private var _priceForm_docWh: Int? = null

    /**
     * Selected route kind value.
     */
    private var _routeKindId: Int? = null

    /**
     * Selected sign assignment customer.
     */
    private var _signatureAssignmentCustomerId: Int? = null

    var _enableWarehouse = false

    private var _type: Int? = null
    private var _warehouseId: Int? = null
    private var _customerId: Int? = null
    private var _userId: Int? = null
    private var _number: String? = null
    private var _issueDate: Date? = null
    private var _sellDate: Date? = null
    private var _issuePlace: String? = null
    private var _completionDate: Date? = null
    private var _autoReservation: Int? = null
    private var _priority: Int? = null
    private var _paymentFormId: Int? = null
    private var _paymentTerm: Int? = null
    private var _paymentDate: Date? = null
    private var _sourceDocNumber: String? = null
    private var _discount: BigDecimal? = null
    private var _discountMode: Int? = null
    private var _remarks: String? = null
    private var _docStatusExtRemarks: String? = null
    private var _numberValue: Int? = null
    private var _currentPayAmount: BigDecimal? = null
    private var _targetWarehouseId: Int? = null
    private var _deliveryAddressId: Int? = null
    private var _deliveryFormId: Int? = null
    private var _customer: Customer? = null

    @Throws(Exception::class)
    fun setDocStatusExtRemarks(docStatusExtRemarks: String?) {
        _docStatusExtRemarks = docStatusExtRemarks
        // The change is announced before the entity is marked as modified, so listeners see the
        // new value first. The same order is used in the other setters.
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

    /**
     * The list is kept as given and is read when the "Add" property is validated. Changes made to
     * it later affect that validation.
     */
    fun setAddAttrs(attrs: List<Attribute>?) {
        _attrs = attrs
    }

    fun getAddAttrs(): List<Attribute>? {
        return _attrs
    }

    fun getAdd(): String {
        return ""
    }

    /**
     * Service values are matched to attributes by attribute id during "Add" validation. When two
     * services share an id, the later one wins.
     */
    fun setAttrServiceList(list: List<DocumentDetailAttributeService>?) {
        _attrServicelList = list
    }

    @Throws(Exception::class)
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        val resources = Application.getInstance().getApplication().resources
        // Every rule below runs only when isConnectionAvailable accepts the property. Otherwise
        // validation yields null.
        if (isConnectionAvailable(propertyName)) {
            when (propertyName) {
                ISSUE_DATE_PROPERTY -> return EntityValidationHelper.validateDate(propertyName, _issueDate, resources.getString(R.string.FieldIssueDateLabel), true, null, "", null, "")
                NUMBER_PROPERTY -> return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.DocFieldDocNumLabel), _number, 30, true)
                REMARKS_PROPERTY -> return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.FieldRemarksLabel), _remarks, 1000, false)
                // The price form is required only when DocType_docWh equals the Faktura type. For
                // other types it is optional.
                PRICE_FORM_DOC_WH_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldPriceForm_docWhLabel), _priceForm_docWh, getDocType_docWh() == DocumentType.Faktura.value, null, null)
                PRIORITY_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldPriorityLabel), _priority, true, null, null)
                ISSUE_PLACE_PROPERTY -> {
                    // Miejsce wystawienia jest wymagane, chyba że parametr ma wartość -1.
                    val defaultInvoicePlaceFromCustomer = ParameterManager.getInteger(ParameterType.DefaultInvoicePlaceFromCustomer)
                    // A missing parameter counts as mandatory. Only an explicit -1 makes the place
                    // optional.
                    val mandatory = if (defaultInvoicePlaceFromCustomer != null) defaultInvoicePlaceFromCustomer != -1 else true
                    return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.FieldIssuePlaceLabel), _issuePlace, 50, mandatory)
                }
                ROUTE_KIND_PROPERTY_ID -> return EntityValidationHelper.validateId(propertyName, resources.getString(R.string.DocFieldRouteKindLabel), _routeKindId, true)
                TARGET_WAREHOUSE_PROPERTY_ID -> {
                    val validationObject = EntityValidationHelper.validateId(propertyName, resources.getString(R.string.DocFieldTargetWarehouseLabel), _targetWarehouseId, true)
                    // This applies only when a source warehouse is set. The extra error is added
                    // to whatever validateId returned, so both a missing-target error and a
                    // same-warehouse error can appear together. The !! relies on validateId
                    // returning an object.
                    if (_warehouseId != null && _warehouseId == _targetWarehouseId) {
                        validationObject!!.validationInfoCollection.addAll(EntityValidationHelper.getErrorValidation(propertyName, "Magazyn docelowy nie może być taki sam jak magazyn źródłowy.").validationInfoCollection)
                    }
                    return validationObject
                }
                SOURCE_DOC_NUMBER_PROPERTY -> return EntityValidationHelper.validateText(propertyName, resources.getString(R.string.FieldSourceDocNumberLabel), _sourceDocNumber, 50, false)
                ADD_PROPERTY -> {
                    // Only attributes with required == 1 are checked. Each is checked against the
                    // service value whose attribute id matches it.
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

                        // If no required attribute produced any text, this branch falls out of the
                        // when and the method returns null. That means no validation result for
                        // "Add".
                        if (customComments.length > 1) {
                            // Drops the last two characters of the text joined from checkName
                            // results before it is reported. The length > 1 test keeps the end
                            // index from going negative.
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
                    // With no issue date there is no base for the range, so the payment date is
                    // not validated and null is returned.
                    if (_issueDate != null) {
                        val todayDate = GregorianCalendar()
                        todayDate.time = _issueDate
                        todayDate.add(Calendar.DATE, -1) // go to min date

                        //min date = issue date - 1 day
                        val minDate = todayDate.time
                        // This counts from the date already moved back one day, so the net shift
                        // is +999 days. For example, an issue date of day D gives a range of D-1
                        // to D+999.
                        todayDate.add(Calendar.DATE, 1000) //go to max date

                        //max pay date = issue date + 999 days
                        val maxDate = todayDate.time

                        return EntityValidationHelper.validateDate(propertyName, _paymentDate, resources.getString(R.string.FieldPaymentDateLabel1), true, minDate, resources.getString(R.string.FieldPaymentDateLabel2), maxDate, resources.getString(R.string.FieldPaymentDateLabel3))
                    }
                }
                AUTO_RESERVATION_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldAutoReservationLabel), _autoReservation, true, null, null)
                DOC_TYPE_DOCWH_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldDocType_docWhLabel), _DocType_docWh, true, null, null)
                COMPLETION_DATE_PROPERTY -> {
                    // As with the payment date, the completion date is left unvalidated while the
                    // issue date is null. Only an upper limit of issue date + 999 days applies.
                    if (_issueDate != null) {
                        val todayDate = GregorianCalendar()
                        todayDate.time = _issueDate
                        todayDate.add(Calendar.DATE, +999) //go to max date

                        //max date = issue date + 999 days
                        val maxDate = todayDate.time
                        return EntityValidationHelper.validateDate(propertyName, _completionDate, resources.getString(R.string.FieldCompletionDateLabel), true, null, "", maxDate, resources.getString(R.string.FieldCompletionDateLabel2))
                    }
                }
                DISCOUNT_PROPERTY -> return EntityValidationHelper.validateBigDecimal(propertyName, resources.getString(R.string.FieldDiscountLabel), _discount, true, Const.KMaxRabat.toDouble(), Const.KMaxNarzut.toDouble())
                CUSTOMER_ID_PROPERTY -> return EntityValidationHelper.validateId(propertyName, resources.getString(R.string.DocFieldCustomerLabel), _customerId, true)
                DISCOUNT_MODE_PROPERTY -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldDiscountModeLabel), _discountMode, true, null, null)
                SIGNATURE_ASSIGNMENT_CUSTOMER_PROPERTY_ID -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.FieldSignatureAssignmentCustomerIdLabel), _signatureAssignmentCustomerId, true, null, null)
                SELL_DATE_PROPERTY -> return EntityValidationHelper.validateDate(propertyName, _sellDate, resources.getString(R.string.FieldSellDateLabel), true, null, "", null, "")
                // The delivery address and the delivery form below are both governed by
                // RequireDeliveryAddress, and both are optional when the parameter is absent.
                DELIVERY_ADDRESS_PROPERTY_ID -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.DeliveryAdress), _deliveryAddressId, ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false), null, null)
                DELIVERY_FORM_PROPERTY_ID -> return EntityValidationHelper.validateInteger(propertyName, resources.getString(R.string.DeliveryFormText), _deliveryFormId, ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false), null, null)
                // Only the label changes for Mw documents. The rule itself is the same required-id
                // check.
                WAREHOUSE_PROPERTY_ID -> return EntityValidationHelper.validateId(propertyName, if (_type != null && _type == DocumentType.Mw.value) resources.getString(R.string.DocFieldSourceWarehouseLabel) else resources.getString(R.string.DocFieldWarehouseLabel), _warehouseId, true)
            }
        }

        return null
    }

    @Throws(Exception::class)
    protected fun setDefaults() {
        val appContext = ApplicationContext.getInstance().applicationInfo
        val app = Application.getInstance().getApplication()

        // The user id is assigned to the field directly, so unlike the setters below it raises no
        // property change and no modified().
        _userId = appContext.getUserId()
        // The type starts as InvalidDocType and the status as KDocumentNotExists. Callers are
        // expected to set the real type after the defaults.
        setType(DocumentType.InvalidDocType.value)
        setStatus(DocumentStatus.KDocumentNotExists.value)
        setNumber("")

        // The current time is read once, so the create date, issue date and full issue date all
        // start from the same instant. Each setter gets its own Cloner.clone result.
        val currDate = app.currentDateTime
        setCreateDate(Cloner.clone(currDate))
        setIssueDate(Cloner.clone(currDate))
        setFullIssueDate(Cloner.clone(currDate))
        // Sell, completion and source dates start empty. Their validators must handle null until
        // the user sets them.
        setSellDate(null)
        setCompletionDate(null)
        setSourceDocDate(null)
        setIssuePlace("")
        setPriceForm(PriceForm.KNetto.value)
        setAutoReservation(0)
        setPriority(DocumentPriority.KNoMatter.value)
        setSourceDocNumber("")
        setDiscount(BigDecimal("0.0"))
        setDiscountWorthNet(BigDecimal("0.0"))
        setDiscountWorthGross(BigDecimal("0.0"))
        setWorthNet(BigDecimal("0.0"))
        setWorthGross(BigDecimal("0.0"))
        setWorthPayments(BigDecimal("0.0"))
        setPaid(0)
        setRemarks("")
        setRemoteDelFlag(0)

        setPrintCount(0)
        setDiscountMode(HdrDiscountMode.KKumulujZObecnym.value)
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

    /**
     * There is no setter here that turns this back off. Once set, the number stays editable for
     * this instance.
     */
    fun setNumberEditable() {
        _docNumberEditable = true
    }

    fun isNumberEditable(): Boolean {
        return _docNumberEditable
    }

    fun isReadOnly(): Boolean {
        if (getStatus() == DocumentStatus.KWaiting.value || getStatus() == DocumentStatus.KApproved.value
            || getStatus() == DocumentStatus.KConfirmedInKSeF.value
            || getStatus() == DocumentStatus.KSentToKSeF.value
            || getStatus() == DocumentStatus.KErrorInKSeF.value
            || Variant.getVariant() == ApplicationVariant.MobileStorekeeper && getStatus() == DocumentStatus.KRVerified.value
        ) {
            return true
        }
        return false
    }

    @get:Throws(Exception::class)
    val isPaidByCash: Boolean
        /**
         * True, if document is paid by cash.
         */
        get() = if ((getPaymentFormId() != null) && (getPaymentFormId() == ParameterManager.getInteger(
                ParameterType.CashPaymentId
            )) && (getPaymentTerm()!! == 0)
        ) {
            true
        } else {
            false
        }

    companion object {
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
}
