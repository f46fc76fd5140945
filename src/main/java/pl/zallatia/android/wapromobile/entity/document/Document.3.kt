package pl.zallatia.android.wapromobile.entity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.ExceptionHandler
import pl.zallatia.android.wapromobile.Const
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import java.math.BigDecimal
import java.math.MathContext
import java.util.Date

/**
 * Base for all document kinds. It only holds header fields, and the overloads below differ only in
 * which optional fields they accept. Every path ends in the constructor that takes an Entity.
 */
abstract class Document : BasePersistanceEntityElement, Cloneable, Comparable<Document> {

    //region Variables

    companion object {
        /**
         * One Entity descriptor shared by every Document instance and passed to the main
         * constructor by all the shorter overloads.
         */
        private val _entity = Entity(EntityType.Document.value);

        @JvmStatic
        @Throws(Exception::class)
        fun find(documentId: Int): Document? {
            // Same lookup as the two-argument find, with DocumentContextType.NoContext.
            return find(documentId, DocumentContextType.NoContext)
        }

        @JvmStatic
        @Throws(Exception::class)
        fun findBySourceDocNumber(number: String?): Document? {
            // A fresh repository is built on every call. The number is passed through even when
            // null. If the repository returns an object that is not a Document, the cast throws
            // ClassCastException.
            return DocumentRepository(null).findBySourceDocNumber(number) as Document?
        }

        @JvmStatic
        @Throws(Exception::class)
        fun find(documentId: Int, documentContext: DocumentContextType?): Document? {
            // The key name "DocumentId" must match the one the main constructor uses for its
            // identity, or lookups and created entities will not agree.
            return DocumentRepository(null)
                    .find(EntityIdentity("DocumentId", documentId), documentContext) as Document?
        }
    }

    /**
     * Null means "not computed yet". It is only assigned in calculateMaxDiscount, which uses that
     * null as its cache check.
     */
    private var _maxDiscount: BigDecimal? = null
    /**
     * Derived in the main constructor from _currencySymbol and never taken as an argument.
     */
    private var _currencyId: Int? = null

    //region Additional
    private var _maximumCounterPartyDiscountOffsetParameter: Int = 0;
    private var _createRO: Boolean? = null;
    //#endregion

    private var _documentId: Int? = null
    private var _type: Int? = null
    private var _subType: Int? = null
    private var _status: Int? = null
    /**
     * Starts equal to _status. It keeps the status given at construction while _status may change
     * later.
     */
    private var _initialStatus: Int? = null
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
    /**
     * Never taken from an argument. Every constructor path starts it at zero.
     */
    private var _currentPayAmount: BigDecimal? = null
    private var _targetWarehouseId: Int? = null
    private var _prevDocumentId: Int? = null
    private var _version: Int? = null
    private var _deliveryAddressId: Int? = null
    private var _deliveryNumber: String? = null
    private var _shippingCompanyId: Int? = null
    private var _attributeValueBinarySignatureCustomerId: Int? = null
    private var _attributeValueBinarySignatureUserId: Int? = null
    private var _deliveryFormId: Int? = null
    private var _documentDirection: String? = null
    private var _customer: Customer? = null
    private var _creatorUserId: Int? = null
    private var _currencySymbol: String? = null
    private var _childDocId: Int? = null
    private var _childDocNumber: String? = null
    private var _currencyWorthNet: BigDecimal? = null
    private var _currencyWorthGross: BigDecimal? = null
    private var _currencyConverter: BigDecimal? = null

    //endregion


    //region Methods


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

        // The main constructor takes no currency or child-document fields, so they are set here
        // after it returns.
        _currencySymbol = currencySymbol;
        _childDocId = childDocId;
        _childDocNumber = childDocNumber;
        _currencyWorthNet = currencyWorthNet;
        _currencyWorthGross = currencyWorthGross;
        _currencyConverter = currencyConverter;

    }

    /**
     * The Int named discount lands in the main constructor's autoReservation slot. The BigDecimal
     * discountVal is the document discount. Besides the currency fields, this overload also
     * records creatorUserId.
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

        _currencySymbol = currencySymbol;
        _childDocId = childDocId;
        _childDocNumber = childDocNumber;
        _currencyWorthNet = currencyWorthNet;
        _currencyWorthGross = currencyWorthGross;
        _currencyConverter = currencyConverter;
        _creatorUserId = creatorUserId;

    }

    /**
     * No child-document or currency-worth arguments, so those fields stay null. Only the symbol
     * and the creator are set after delegation.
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

        _currencySymbol = currencySymbol;
        _creatorUserId = creatorUserId;

    }

    /**
     * Like the previous overload but without creatorUserId, which stays null.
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

        _currencySymbol = currencySymbol;

    }


    /**
     * No currency symbol here, so _currencySymbol and the currency-worth fields stay null.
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

        _creatorUserId = creatorUserId;

    }


    /**
     * Takes no techRemarks, so the document starts with null tech remarks.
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
                creatorUserId: Int?, deliveryFormId: Int?, documentDirection: String?, createRO: Boolean?
    ) : this(_entity, documentId, type, subType, status, warehouseId, customerId, payerId, userId,
            number, issueDate, sellDate, issuePlace, createDate, completionDate, priceForm, discount,
            priority, paymentFormId, paymentTerm, paymentDate, sourceDocId, sourceDocNumber, sourceDocDate,
            discountVal, discountMode, discountWorthNet, discountWorthGross, worthNet, worthGross, worthPayments,
            paid, remarks, null, contactId, remoteDelFlag, printCount, docStatusExtId, docStatusExtRemarks,
            numberValue, targetWarehouseId, prevDocumentId, version,
            deliveryAddressId, deliveryNumber, shippingCompanyId, attributeValueBinarySignatureCustomerId,
            attributeValueBinarySignatureUserId, deliveryFormId, documentDirection, createRO) {

        _creatorUserId = creatorUserId;

    }


    /**
     * Minimal overload. The creator, currency and child-document fields all stay null.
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
     * Every other constructor delegates here. The steps run in a fixed order: plain fields first,
     * then the currency id, then the customer lookup. The lookup needs _customerId to be set
     * already.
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

        // The same value also forms the entity identity in the delegated call above.
        this._documentId = documentId;

        this._type = type;

        this._subType = subType;

        this._status = status;

        // Seeded from the same argument as _status, so both are equal right after construction.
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

        // Fixed start value of zero (scale 0), whatever the arguments say.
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
        _currencyId = if (null != currencySymbol && "PLN" != currencySymbol) {
            // The lookup result is stored as returned. No fallback to 1 is applied here.
            FinancialDocument.findCurrencyId(currencySymbol)
        } else {
            1
        }

        // Without a customer id, no lookup happens and _customer stays null. calculateMaxDiscount
        // then does nothing.
        if (null != _customerId) {
            try {
                // _customerId is a mutable property, so Kotlin cannot smart-cast it. It is read
                // once into a local after the null check.
                val tmpCustomerId = _customerId!!
                _customer = Customer.find(tmpCustomerId)
                // Runs only if Customer.find did not throw.
                handleRouteKind()
            } catch (ex: Exception) {
                // Errors from the lookup or from handleRouteKind are reported and swallowed.
                // Construction still completes, possibly with _customer null.
                ExceptionHandler.handleException(ex)
            }
        }
    }


    /**
     * Reads the offset subtracted from the customer's default discount. A null parameter or any
     * exception while reading leaves 0, which means no offset.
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
     * Computes the maximum discount once, and only when a customer is loaded. Later changes to the
     * customer or the offset do not recompute it, because the null check fails after the first
     * run.
     */
    private fun calculateMaxDiscount() {
        if (null == _maxDiscount && null != _customer) {
            // Starting value, and also the result whenever the offset is negative, since the block
            // below is then skipped.
            _maxDiscount = Const.KMaxRabat;

            // Equivalent to offset >= 0. A negative offset leaves the starting value untouched.
            if (_maximumCounterPartyDiscountOffsetParameter == 0 || _maximumCounterPartyDiscountOffsetParameter > 0) {
                // A customer without a default discount keeps the value from the line above.
                if (null != _customer!!.defDiscount) {
                    _maxDiscount = _customer!!.defDiscount;
                }

                // Guards the subtraction below against a null starting value.
                if (null == _maxDiscount) {
                    _maxDiscount = BigDecimal.ZERO;
                }

                if (_maximumCounterPartyDiscountOffsetParameter > 0) {
                    // DECIMAL128 gives 34 significant digits with HALF_EVEN rounding. Example:
                    // default discount 15 with offset 5 gives 10.
                    _maxDiscount = _maxDiscount!!.subtract(BigDecimal(_maximumCounterPartyDiscountOffsetParameter), MathContext.DECIMAL128);
                }
            }

            // Acts as a lower bound: the result is never below Const.KMaxRabat. For example, a
            // default of 3 with offset 5 gives -2, which is raised to Const.KMaxRabat whenever
            // that is greater. compareTo ignores scale, so 10 and 10.00 count as equal.
            if (_maxDiscount!!.compareTo(Const.KMaxRabat) < 0) {
                _maxDiscount = Const.KMaxRabat;
            }
        }
    }

    //endregion

}
