/*
 * Holds one customer record as a persistence entity. The data lives in private backing fields.
 * Most property setters store the value, raise onPropertyChange with a string key and call
 * modified(). getValidateInfo builds a PropertyValidation per property key through
 * EntityValidationHelper. getBehaviors makes the trade-credit and days-delay fields read-only
 * according to the sale lock, and zeroes them when it does. The constructors, clone and prepareNew
 * write backing fields directly instead of going through setters. Lookups, payer and overdue
 * checks, uniqueness checks and the deletion check each create a new repository per call.
 */
package pl.zallatia.android.wapromobile.entity.customer

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ApplicationInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Validation.Behavior
import ZallaTia.Common.Validation.BehaviorType
import ZallaTia.Common.Validation.PropertyBehavior
import ZallaTia.Common.Validation.PropertyValidation

import android.content.res.Resources

import java.math.BigDecimal
import java.util.Date

import kotlin.jvm.JvmStatic

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.route.RouteDetailStatus
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.customer.CustomerRepository
import pl.zallatia.android.wapromobile.repository.route.RouteDetailRepository
import pl.zallatia.android.wapromobile.utils.Cloner

/**
 * The primary constructor only hands the entity to the base class. Every other constructor
 * delegates to it. Those without an entity parameter pass the single Entity held in the companion
 * object, so customers built that way share that one object.
 */
class Customer(entity: Entity) : BasePersistanceEntityElement(entity), Cloneable {
    /**
     * These functions mirror the properties for callers that use method syntax. Each is renamed on
     * the JVM with a trailing underscore so its signature does not clash with the accessor the
     * property itself generates.
     */
    @JvmName("getRemarks_") fun getRemarks(): String? = remarks
    @JvmName("getStatus_") fun getStatus(): Int? = status
    @JvmName("getCountryCode_") fun getCountryCode(): String? = countryCode
    @JvmName("getGusAction_") fun getGusAction(): String? = gusAction
    @JvmName("getGusCheckDate_") fun getGusCheckDate(): String? = gusCheckDate
    @JvmName("getGusDateBegin_") fun getGusDateBegin(): String? = gusDateBegin
    @JvmName("getGusDateEnd_") fun getGusDateEnd(): String? = gusDateEnd
    @JvmName("getGusStatus_") fun getGusStatus(): Int = gusStatus
    @JvmName("getNip_") fun getNip(): String? = nip
    @JvmName("getNipl_") fun getNipl(): String? = nipl
    @JvmName("getViesCheckDate_") fun getViesCheckDate(): String? = viesCheckDate
    @JvmName("getViesStatus_") fun getViesStatus(): Int = viesStatus
    /**
     * These setters assign through the properties, so each triggers whatever that property's
     * setter does. setGroupId raises a GroupId change and calls modified(), while setCostCustomer
     * only stores the value.
     */
    @JvmName("setClassificationId_") fun setClassificationId(value: Int?) { classificationId = value }
    @JvmName("setGroupId_") fun setGroupId(value: Int?) { groupId = value }
    @JvmName("setGusAction_") fun setGusAction(value: String?) { gusAction = value }
    @JvmName("setGusCheckDate_") fun setGusCheckDate(value: String?) { gusCheckDate = value }
    @JvmName("setGusDateBegin_") fun setGusDateBegin(value: String?) { gusDateBegin = value }
    @JvmName("setGusDateEnd_") fun setGusDateEnd(value: String?) { gusDateEnd = value }
    @JvmName("setGusStatus_") fun setGusStatus(value: Int) { gusStatus = value }
    @JvmName("setViesStatus_") fun setViesStatus(value: Int) { viesStatus = value }
    @JvmName("setCollectivePayments_") fun setCollectivePayments(value: Boolean?) { collectivePayments = value }
    @JvmName("setCostCustomer_") fun setCostCustomer(value: Boolean?) { costCustomer = value }
    @JvmName("setImporterGPSR_") fun setImporterGPSR(value: Boolean?) { importerGPSR = value }
    @JvmName("setInternal_") fun setInternal(value: Boolean?) { internal = value }
    @JvmName("setLoyalPrg_") fun setLoyalPrg(value: Boolean?) { loyalPrg = value }
    @JvmName("setProducerGPSR_") fun setProducerGPSR(value: Boolean?) { producerGPSR = value }
    @JvmName("setStopSendingNotifications_") fun setStopSendingNotifications(value: Boolean?) { stopSendingNotifications = value }
    @JvmName("setSugarTaxPayer_") fun setSugarTaxPayer(value: Boolean?) { sugarTaxPayer = value }
    @JvmName("getLoyalPoints_") fun getLoyalPoints(): Int? = loyalPoints
    @JvmName("getLoyalPrg_") fun getLoyalPrg(): Boolean? = loyalPrg
    @JvmName("getDateSendKSeF_") fun getDateSendKSeF(): Date? = dateSendKSeF
    @JvmName("getDateReceiveKSeF_") fun getDateReceiveKSeF(): Date? = dateReceiveKSeF
    @JvmName("getStopSendingNotifications_") fun getStopSendingNotifications(): Boolean? = stopSendingNotifications
    @JvmName("getCollectivePayments_") fun getCollectivePayments(): Boolean? = collectivePayments
    @JvmName("getInternal_") fun getInternal(): Boolean? = internal
    @JvmName("getCostCustomer_") fun getCostCustomer(): Boolean? = costCustomer
    @JvmName("getSugarTaxPayer_") fun getSugarTaxPayer(): Boolean? = sugarTaxPayer
    @JvmName("getProducerGPSR_") fun getProducerGPSR(): Boolean? = producerGPSR
    @JvmName("getImporterGPSR_") fun getImporterGPSR(): Boolean? = importerGPSR
    @JvmName("getExciseData_") fun getExciseData(): Int? = exciseData
    @JvmName("getEmailKsef_") fun getEmailKsef(): Int? = emailKsef
    @JvmName("getLoyalAmount_") fun getLoyalAmount(): BigDecimal? = loyalAmount
    @JvmName("getLoyalPrgAmount_") fun getLoyalPrgAmount(): BigDecimal? = loyalPrgAmount
    @JvmName("getTermReceivables_") fun getTermReceivables(): Int? = termReceivables
    @JvmName("getTermLiabilities_") fun getTermLiabilities(): Int? = termLiabilities
    /**
     * The property setters of isRecipient and isSupplier already carry the JVM names
     * setisRecipient and setisSupplier, so these wrappers take the underscore names. Both routes
     * end in the same property setter.
     */
    @JvmName("setisRecipient_") fun setisRecipient(value: Boolean?) { isRecipient = value }
    @JvmName("setisSupplier_") fun setisSupplier(value: Boolean?) { isSupplier = value }

    /**
     * These backing fields start as null and are not parameters of the main constructors. They are
     * filled through their properties, setCustomerAttrs or clone.
     */
    private var _bdoNumber: String? = null
    private var _collectivePayments: Boolean? = null
    private var _costCustomer: Boolean? = null
    /**
     * Read only by the "Add" case of getValidateInfo. It is set through setCustomerAttrs.
     */
    private var _customerAttributes: CustomerAttributes? = null
    private var _dateReceiveKSeF: Date? = null
    private var _dateSendKSeF: Date? = null
    private var _emailKsef: Int? = null
    private var _exciseData: Int? = null
    private var _idCustomerJst: Int? = null
    private var _importerGPSR: Boolean? = null
    private var _internal: Boolean? = null
    private var _isVatGroup: Boolean? = null
    /**
     * Nullable store behind the non-null isViesCheckedWhileEdit property. A null value reads as
     * false.
     */
    private var _isViesCheckedWhileEdit: Boolean? = null
    private var _kSeFId: String? = null
    private var _loyalAmount: BigDecimal? = null
    private var _loyalPoints: Int? = null
    private var _loyalPrg: Boolean? = null
    private var _loyalPrgAmount: BigDecimal? = null
    private var _producerGPSR: Boolean? = null
    private var _splitPayment: Int? = null
    private var _stopSendingNotifications: Boolean? = null
    private var _sugarTaxPayer: Boolean? = null
    private var _synchState: Int? = null

    /**
     * Like phoneNumber, kSeFId, emailKsef, the GPSR, loyalty and payment flags and synchState,
     * this setter only stores the value. It raises no change event and does not call modified().
     */
    var bdoNumber: String?
        get() = _bdoNumber
        set(value) {
            _bdoNumber = value
        }

    var customerId: Int?
        get() = _customerId
        set(value) {
            _customerId = value
            // The event key is a fixed string. A listener must use the key exactly as written in
            // each setter, which is not always the Kotlin property name.
            onPropertyChange("CustomerId", value)
            modified()
        }

    var name: String?
        get() = _name
        set(value) {
            _name = value
            onPropertyChange("Name", value)
            modified()
        }

    var payerId: Int?
        get() = _payerId
        set(value) {
            _payerId = value
            onPropertyChange("PayerId", value)
            modified()
        }

    var status: Int?
        get() = _status
        set(value) {
            _status = value
            onPropertyChange("Status", value)
            modified()
        }

    var groupId: Int?
        get() = _groupId
        set(value) {
            _groupId = value
            onPropertyChange("GroupId", value)
            modified()
        }

    var classificationId: Int?
        get() = _classificationId
        set(value) {
            _classificationId = value
            onPropertyChange("ClassificationId", value)
            modified()
        }

    var fullName: String?
        get() = _fullName
        set(value) {
            _fullName = value
            onPropertyChange("FullName", value)
            modified()
        }

    var distinguishFeat: String?
        get() = _distinguishFeat
        set(value) {
            _distinguishFeat = value
            // The key here is DistinguishFeature, not the property name distinguishFeat.
            onPropertyChange("DistinguishFeature", value)
            modified()
        }

    var nip: String?
        get() = _nip
        set(value) {
            _nip = value
            // The change event uses FieldNipLabel, "NIP". getValidateInfo and the taxPayer setter
            // refer to the same field as "Nip".
            onPropertyChange(FieldNipLabel, value)
            modified()


            // Rebuilds _nipl from only the digit characters of the new NIP. It writes the backing
            // field, so no NIPL event and no second modified() call follow. For example,
            // "123-456-32-18" gives "1234563218". A null NIP skips the apply block and leaves
            // _nipl empty, which isNipValid accepts.
            _nipl = ""

            _nip?.apply {
                indices.forEach {
                    if (Character.isDigit(this[it]))
                        _nipl += this[it]
                }
            }
        }

    /**
     * Stores the value as given, without filtering to digits. The next write to nip overwrites it.
     */
    var nipl: String?
        get() = _nipl
        set(value) {
            _nipl = value
            onPropertyChange("NIPL", value)
            modified()
        }

    var regon: String?
        get() = _regon
        set(value) {
            _regon = value
            onPropertyChange("REGON", value)
            modified()
        }

    var pesel: String?
        get() = _pesel
        set(value) {
            _pesel = value
            onPropertyChange("PESEL", value)
            modified()
        }

    var isRecipient: Boolean?
        get() = _recipient
        /**
         * The setter raises "Recipient", but getValidateInfo checks this flag under the key
         * "isRecipient".
         */
        @JvmName("setisRecipient")
        set(value) {
            _recipient = value
            onPropertyChange("Recipient", value)
            modified()
        }

    /**
     * Non-null view over a nullable field: unset reads as false. The setter raises no event and
     * does not call modified().
     */
    var isViesCheckedWhileEdit: Boolean
        get() = _isViesCheckedWhileEdit ?: false
        @JvmName("setIsViesCheckedWhileEdit")
        set(value) {
            _isViesCheckedWhileEdit = value
        }

    var isSupplier: Boolean?
        get() = _supplier
        @JvmName("setisSupplier")
        set(value) {
            _supplier = value
            onPropertyChange("Supplier", value)
            modified()
        }

    /**
     * Before raising its own event, the setter asks listeners to refresh the behaviors of Pesel
     * and Nip. getBehaviors in this class handles only TradeCredit and DaysDelay, so those two
     * come from super.getBehaviors.
     */
    var taxPayer: Int?
        get() = _taxPayer
        set(value) {
            _taxPayer = value
            onPropertyBehaviorChange(this.getBehaviors("Pesel"))
            onPropertyBehaviorChange(this.getBehaviors("Nip"))
            onPropertyChange("TaxPayer", _taxPayer)
            modified()
        }

    var isPersDataAgreement: Boolean?
        get() = _persDataAgreement
        @JvmName("setisPersDataAgreement")
        set(value) {
            _persDataAgreement = value
            onPropertyChange("PersDataAgreement", value)
            modified()
        }

    var regionId: Int?
        get() = _regionId
        set(value) {
            _regionId = value
            onPropertyChange("RegionId", value)
            modified()
        }

    var postalCode: String?
        get() = _postalCode
        set(value) {
            _postalCode = value
            onPropertyChange("PostalCode", value)
            modified()
        }

    var city: String?
        get() = _city
        set(value) {
            _city = value
            onPropertyChange("City", value)
            modified()
        }

    var street: String?
        get() = _street
        set(value) {
            _street = value
            onPropertyChange("Street", value)
            modified()
        }

    var locumNumber: String?
        get() = _locumNumber
        set(value) {
            _locumNumber = value
            onPropertyChange("LocumNumber", value)
            modified()
        }

    var homepage: String?
        get() = _homepage
        set(value) {
            _homepage = value
            onPropertyChange("Homepage", value)
            modified()
        }

    var email: String?
        get() = _email
        set(value) {
            _email = value
            onPropertyChange("Email", value)
            modified()
        }

    /**
     * Stored only. Its backing field _phoneNumber is declared next to the constructors.
     */
    var phoneNumber: String?
        get() = _phoneNumber
        set(value) {
            _phoneNumber = value
        }

    var dateSendKSeF: Date?
        get() = _dateSendKSeF
        set(value) {
            _dateSendKSeF = value
            onPropertyChange("DateSendKSeF", value)
            modified()
        }

    var dateReceiveKSeF: Date?
        get() = _dateReceiveKSeF
        set(value) {
            _dateReceiveKSeF = value
            onPropertyChange("DateReceiveKSeF", value)
            modified()
        }

    var stopSendingNotifications: Boolean?
        get() = _stopSendingNotifications
        set(value) {
            _stopSendingNotifications = value
        }

    var collectivePayments: Boolean?
        get() = _collectivePayments
        set(value) {
            _collectivePayments = value
        }

    var internal: Boolean?
        get() =_internal
        set(value) {
            _internal = value
        }

    var costCustomer: Boolean?
        get() = _costCustomer
        set(value) {
            _costCustomer = value
        }

    var sugarTaxPayer: Boolean?
        get() = _sugarTaxPayer
        set(value) {
            _sugarTaxPayer = value
        }

    var producerGPSR: Boolean?
        get() = _producerGPSR
        set(value) {
            _producerGPSR = value
        }

    var importerGPSR: Boolean?
        get() = _importerGPSR
        set(value) {
            _importerGPSR = value
        }

    var splitPayment: Int?
        get() = _splitPayment
        set(value) {
            _splitPayment = value
        }

    var exciseData: Int?
        get() = _exciseData
        set(value) {
            _exciseData = value
        }

    var emailKsef: Int?
        get() = _emailKsef
        set(value) {
            _emailKsef = value
        }

    var idCustomerJst: Int?
        get() = _idCustomerJst
        set(value) {
            _idCustomerJst = value
        }

    /**
     * Reads the same field as the isVatGroup property, giving callers a getIsVatGroup method name
     * as well.
     */
    fun getIsVatGroup(): Boolean? {
        return _isVatGroup
    }

    /**
     * This setter only stores the value. setIsViesCheckedWhileEditsVatGroup writes the same field
     * and also raises an "isVatGroup" event. Neither calls modified().
     */
    var isVatGroup: Boolean?
        @JvmName("setIsVatGroup")
        set(value) {
            _isVatGroup = value
        }
        get() = _isVatGroup

    var kSeFId: String?
        get() = _kSeFId
        set(value) {
            _kSeFId = value
        }

    var loyalPoints: Int?
        get() = _loyalPoints
    set(value) {
        _loyalPoints = value
    }

    var loyalAmount: BigDecimal?
        get() = _loyalAmount
    set(value) {
        _loyalAmount = value
    }

    var loyalPrg: Boolean?
        get() = _loyalPrg
        set(value) {
            _loyalPrg = value
        }

    var loyalPrgAmount: BigDecimal?
        get() = _loyalPrgAmount
        set(value) {
            _loyalPrgAmount = value
        }

    /**
     * Despite its name, this writes _isVatGroup, not _isViesCheckedWhileEdit. It raises
     * "isVatGroup" with the stored value and skips modified().
     */
    fun setIsViesCheckedWhileEditsVatGroup(vatGroup: Boolean?) {
        _isVatGroup = vatGroup
        onPropertyChange("isVatGroup", _isVatGroup)
    }

    var tradeCredit: BigDecimal?
        get() = _tradeCredit
        set(value) {
            _tradeCredit = value
            onPropertyChange("TradeCredit", value)
            modified()
        }

    var daysDelay: Int?
        get() = _daysDelay
        set(value) {
            _daysDelay = value
            onPropertyChange("DaysDelay", value)
            modified()
        }

    /**
     * After storing the lock and marking the entity modified, the setter re-queries behaviors for
     * TradeCredit and DaysDelay. getBehaviors zeroes whichever of the two the new lock makes
     * read-only, through its setter, so one lock change can raise further TradeCredit or DaysDelay
     * events and modified() calls.
     */
    var saleLock: Int?
        get() = _saleLock
        set(value) {
            _saleLock = value
            onPropertyChange("SaleLock", value)
            modified()

            onPropertyBehaviorChange(this.getBehaviors("TradeCredit"))
            onPropertyBehaviorChange(this.getBehaviors("DaysDelay"))
        }

    var defDiscount: BigDecimal?
        get() = _defDiscount
        set(value) {
            _defDiscount = value
            onPropertyChange("DefDiscount", value)
            modified()
        }

    var defPaymentFormId: Int?
        get() = _defPaymentFormId
        set(value) {
            _defPaymentFormId = value
            onPropertyChange("DefPaymentForm", value)
            modified()
        }

    var termReceivables: Int?
        get() = _termReceivables
        set(value) {
            _termReceivables = value
            onPropertyChange("TermReceivables", value)
            modified()
        }

    var termLiabilities: Int?
        get() = _termLiabilities
        set(value) {
            _termLiabilities = value
            onPropertyChange("TermLiabilities", value)
            modified()
        }

    var isShowWarning: Boolean?
        get() = _showWarning
        @JvmName("setisShowWarning")
        set(value) {
            _showWarning = value
            onPropertyChange("ShowWarning", value)
            modified()
        }

    var warning: String?
        get() = _warning
        set(value) {
            _warning = value
            onPropertyChange("Warning", value)
            modified()
        }

    var remarks: String?
        get() = _remarks
        set(value) {
            _remarks = value
            onPropertyChange("Remarks", value)
            modified()
        }

    var delProposal: Int?
        get() = _delProposal
        set(value) {
            _delProposal = value
            onPropertyChange("DeleteProposal", value)
            modified()
        }

    /**
     * Calls modified() but raises no change event.
     */
    var userId: Int?
        get() = _userId
        set(value) {
            _userId = value
            modified()
        }

    var isWarehouseLock: Boolean?
        get() = _warehouseLock
        @JvmName("setisWarehouseLock")
        set(value) {
            _warehouseLock = value
            onPropertyChange("WarehouseLock", value)
            modified()
        }

    var routeKindId: Int?
        get() = _routeKindId
        set(value) {
            _routeKindId = value
            onPropertyChange("RouteKindId", value)
            modified()
        }

    /**
     * Holds no state: writes are discarded and each read builds a new String. The "Add" validation
     * key checks customer attributes, not this value.
     */
    var add: String
        get() = String()
        set(value) {}

    /**
     * Returns the validation for one property key. It returns null when isConnectionAvailable
     * reports false for that key, or when the key has no case below. Each case passes the current
     * backing field, a label (a resource string or a companion constant) and fixed limits to
     * EntityValidationHelper. Keys match case-sensitively, so a key must be spelled exactly as in
     * the cases.
     */
    override fun getValidateInfo(propertyName: String): PropertyValidation? {

        // Stays null unless a case below assigns it.
        var validation: PropertyValidation? = null

        if (!isConnectionAvailable(propertyName)) {
            return null
        }

        // The recipient and supplier cases pass, as their last argument, whether the opposite flag
        // is not true. So each check also depends on the other flag. With isSupplier true, the
        // recipient check receives false. With isSupplier null or false, it receives true.
        when (propertyName) {
            "ClassificationId" -> validation = EntityValidationHelper.validateId(propertyName, res.getString(R.string.FieldClassificationLabel), _classificationId, true)
            "Nip" -> validation = EntityValidationHelper.validateCode(propertyName, FieldNipLabel, _nip, 20, false)
            "TaxPayer" -> validation = EntityValidationHelper.validateInteger(propertyName, res.getString(R.string.FieldTaxPayerLabel), _taxPayer, true, null, null)
            "City" -> validation = EntityValidationHelper.validateText(propertyName, res.getString(R.string.FieldCityLabel), _city, 50, false)
            "Name" -> validation = EntityValidationHelper.validateText(propertyName, res.getString(R.string.FieldNameLabel), _name, 50, true)
            "LocumNumber" -> validation = EntityValidationHelper.validateText(propertyName, res.getString(R.string.FieldLocumNumberLabel), _locumNumber, 50, false)
            "Email" -> validation = EntityValidationHelper.validateEMail(propertyName, FieldEmailLabel, _email, 100, false)
            "RegionId" -> validation = EntityValidationHelper.validateId(propertyName, res.getString(R.string.FieldRegionLabel), _regionId, true)
            "CountryCode" -> validation = EntityValidationHelper.validateText(propertyName, res.getString(R.string.FieldCountryCodeLabel), _countryCode, 50, false)
            "isRecipient" -> validation = EntityValidationHelper.validateBooleanValue(propertyName, _recipient, res.getString(R.string.RecipientSupplierRequirementErrorMessage), true, isSupplier != true)
            "FullName" -> validation = EntityValidationHelper.validateText(propertyName, res.getString(R.string.FieldFullNameLabel), this._fullName, 200, true)
            "Street" -> validation = EntityValidationHelper.validateText(propertyName, res.getString(R.string.FieldStreetLabel), this._street, 50, false)
            "DefPaymentFormId" -> validation = EntityValidationHelper.validateId(propertyName, res.getString(R.string.FieldPaymentFormLabel), this._defPaymentFormId, true)
            "PostalCode" -> validation = EntityValidationHelper.validateCode(propertyName, res.getString(R.string.FieldPostalCodeLabel), this._postalCode, 10, false)
            "Homepage" -> validation = EntityValidationHelper.validateWebAddress(propertyName, FieldHomepageLabel, _homepage, 100, false)
            "TermLiabilities" -> validation = EntityValidationHelper.validateInteger(propertyName, res.getString(R.string.FieldTermLiabilitiesLabel), _termLiabilities, false, 0, null)
            "isViesCheckedWhileEdit" -> validation = EntityValidationHelper.validateBooleanValue(propertyName, _isViesCheckedWhileEdit, "", false, false)
            "TermReceivables" -> validation = EntityValidationHelper.validateInteger(propertyName, res.getString(R.string.FieldTermReceivablesLabel), _termReceivables, false, 0, null)
            "isSupplier" -> validation = EntityValidationHelper.validateBooleanValue(propertyName, _supplier, res.getString(R.string.RecipientSupplierRequirementErrorMessage), true, isRecipient != true)
            "GroupId" -> validation = EntityValidationHelper.validateId(propertyName, res.getString(R.string.FieldGroupLabel), _groupId, true)
            "Add" ->
                _customerAttributes?.let {
                        // Only attributes that are both required and modifiable by the user are
                        // checked. The access code for index i comes from i + 101, so index 0
                        // queries code 101 and index 2 queries code 103. Each index creates a new
                        // AccessDefinitionRepository. Null or empty attributes leave validation
                        // null.
                        if (it.size > 0) {
                            val sb = StringBuilder()
                            for (i in 0 until it.size) {
                                val required: Boolean = it.getIsRequired(i)
                                val canModifyAttributes: Boolean = AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.getType(i + 101), AccessRange.KModyfikacja, null, null)
                                if (required && canModifyAttributes) {
                                    val name: String = it.getName(i) ?: "";
                                    // The value passed is read again through _customerAttributes
                                    // at the same index. Results are appended in index order.
                                    sb.append(EntityValidationHelper.checkName(name, _customerAttributes?.getValue(i)))
                                }
                            }
                            // When more than one character was collected, the last two are cut off
                            // before the required-field validation object is built. Otherwise
                            // validation stays null for this key.
                            if (sb.length > 1)
                                validation = EntityValidationHelper.getReqValidationObj(sb.toString().substring(0, sb.toString().length - 2))

                        }
                }

        }

        // Unmatched keys, an unavailable connection and attributes that produced no text all end
        // with null.
        return validation
    }

    /**
     * For "TradeCredit" and "DaysDelay" it returns one ReadOnly behavior whose value comes from
     * the sale lock; every other key goes to super.getBehaviors. Asking for behaviors has a side
     * effect. A read-only field is reset through its setter, so a change event and modified()
     * follow even when the value was already zero.
     */
    override fun getBehaviors(propertyName: String): PropertyBehavior? {

        var propertyBehaviors: MutableList<Behavior>? = null

        // A null sale lock is mapped as 0 before getCustomerBlockade converts it to a
        // CustomerBlockade kind.
        val tradeCreditSaleLock = CustomerBlockade.getCustomerBlockade(_saleLock ?: 0)

        // The kind of sale lock decides which credit fields are read-only
        var tradeCreditReadOnly = true
        // Assigned in every branch of the when below, so it needs no initial value.
        // tradeCreditReadOnly starts true and is cleared by only two branches.
        var daysDelayReadOnly: Boolean

        // The mapping works out as follows. BlockOverdue leaves only DaysDelay editable.
        // BlockOverdueLimit and BlockAllOverLimitOrOverdue leave both fields editable.
        // BlockAllOverLimit leaves only TradeCredit editable. Any other kind makes both fields
        // read-only.
        when (tradeCreditSaleLock) {
            CustomerBlockade.BlockOverdue -> daysDelayReadOnly = false
            CustomerBlockade.BlockOverdueLimit, CustomerBlockade.BlockAllOverLimitOrOverdue -> {
                daysDelayReadOnly = false
                tradeCreditReadOnly = false
            }
            CustomerBlockade.BlockAllOverLimit -> {
                daysDelayReadOnly = true
                tradeCreditReadOnly = false
            }
            else -> daysDelayReadOnly = true
        }

        if (propertyName == "TradeCredit") {
            propertyBehaviors = arrayListOf()
            val behavior = Behavior()
            behavior.behaviorType = BehaviorType.ReadOnly
            behavior.value = tradeCreditReadOnly
            propertyBehaviors.add(behavior)

            // The reset goes through the property setter so listeners see the zeroed credit. That
            // setter does not call getBehaviors, so no loop arises.
            if (tradeCreditReadOnly)
                tradeCredit = BigDecimal.ZERO
        } else if (propertyName == "DaysDelay") {
            propertyBehaviors = arrayListOf()
            val behavior = Behavior()
            behavior.behaviorType = BehaviorType.ReadOnly
            behavior.value = daysDelayReadOnly
            propertyBehaviors.add(behavior)

            // Same rule for days delay: a read-only delay is forced to 0 through its setter.
            if (daysDelayReadOnly)
                daysDelay = 0
        }

        // propertyBehaviors is non-null only for the two handled keys. That decides whether this
        // class or the base class answers.
        return if (propertyBehaviors == null) super.getBehaviors(propertyName) else PropertyBehavior(propertyName, propertyBehaviors)
    }

    /**
     * Applies the given identity after the primary constructor has passed the entity to the base
     * class.
     */
    constructor(entity: Entity, identity: EntityIdentity): this(entity) {
        setIdentity(identity)
    }

    /**
     * Resources are fetched from the application instance once per Customer created. They supply
     * the validation labels and the canDelete messages.
     */
    private val res: Resources = Application.instance.application.resources

    private var _customerId: Int? = null
    private var _payerId: Int? = null
    private var _status: Int? = null
    private var _groupId: Int? = null
    private var _classificationId: Int? = null
    private var _name: String? = null
    private var _fullName: String? = null
    private var _distinguishFeat: String? = null
    private var _nip: String? = null
    private var _nipl: String? = null
    private var _regon: String? = null
    private var _pesel: String? = null
    private var _recipient: Boolean? = null
    private var _supplier: Boolean? = null
    private var _taxPayer: Int? = null
    private var _persDataAgreement: Boolean? = null
    private var _regionId: Int? = null
    private var _postalCode: String? = null
    private var _city: String? = null
    private var _street: String? = null
    private var _locumNumber: String? = null
    private var _homepage: String? = null
    private var _email: String? = null
    private var _tradeCredit: BigDecimal? = null
    private var _daysDelay: Int? = null
    private var _saleLock: Int? = null
    private var _defDiscount: BigDecimal? = null
    private var _defPaymentFormId: Int? = null
    private var _termReceivables: Int? = null
    private var _termLiabilities: Int? = null
    private var _showWarning: Boolean? = null
    private var _warning: String? = null
    private var _remarks: String? = null
    private var _delProposal: Int? = null
    private var _userId: Int? = null
    private var _warehouseLock: Boolean? = null
    private var _routeKindId: Int? = null
    /**
     * Coordinates are kept as Float. The main constructor converts them from BigDecimal.
     */
    private var _latitude: Float? = null
    private var _longitude: Float? = null
    private var _systemId: String? = null
    private var _inPromotion: Boolean? = null
    private var _countryCode: String? = null

    var latitude: Float?
        get() = _latitude
        set(value) {
            _latitude = value
            onPropertyChange("Latitude", value)
            modified()
        }

    var longitude: Float?
        get() = _longitude
        set(value) {
            _longitude = value
            onPropertyChange("Longitude", value)
            modified()
        }

    /**
     * True only when both coordinates are set. A customer with just one coordinate is not
     * localized.
     */
    val isLocalized: Boolean
        get() = _latitude != null && _longitude != null

    val systemId: String?
        get() = _systemId

    var synchState: Int?
        get() = _synchState
        set(value) {
            _synchState = value
        }

    /**
     * An unset promotion flag reads as true.
     */
    val isInPromotion: Boolean
        get() = _inPromotion ?: true

    var countryCode: String?
        get() = _countryCode
        set(value) {
            // Null or empty input becomes "PL". A value containing " - " keeps only the text
            // before the first separator, so "DE - Germany" is stored as "DE". Any other value is
            // stored unchanged. The event carries the normalized code, not the raw input.
            _countryCode = if (value.isNullOrEmpty()) "PL" else {
                if (value.contains(" - ")) {
                    value.split(" - ")[0]
                } else value
            }
            onPropertyChange("CountryCode", _countryCode)
            modified()
        }

    private var _viesCheckDate: String? = null
    var viesCheckDate: String?
        get() = _viesCheckDate
        /**
         * The JVM name of this setter is setViesCheckDateCode. The explicit getViesCheckDate_
         * above reads the same field.
         */
        @JvmName("setViesCheckDateCode")
        set(value) {
            _viesCheckDate = value
            onPropertyChange("ViesCheckDate", value)
            modified()
        }

    /**
     * Non-null with default 0. The main constructor maps a null status to 0 as well; _gusStatus
     * below follows the same rule.
     */
    private var _viesStatus: Int = 0
    var viesStatus: Int
        get() = _viesStatus
        set(value) {
            _viesStatus = value
            onPropertyChange("ViesStatus", value)
            modified()
        }

    private var _gusStatus: Int = 0
    var gusStatus: Int
        get() = _gusStatus
        set(value) {
            _gusStatus = value
            onPropertyChange("GusStatus", value)
            modified()
        }

    private var _gusCheckDate: String? = null
    var gusCheckDate: String?
        get() = _gusCheckDate
        set(value) {
            _gusCheckDate = value
            onPropertyChange("GusCheckDate", value)
            modified()
        }

    private var _gusAction: String? = null
    var gusAction: String?
        get() = _gusAction
        set(value) {
            _gusAction = value
            onPropertyChange("GusAction", value)
            modified()
        }

    private var _gusDateBegin: String? = null
    var gusDateBegin: String?
        get() = _gusDateBegin
        set(value) {
            _gusDateBegin = value
            onPropertyChange("GusDateBegin", value)
            modified()
        }

    private var _gusDateEnd: String? = null
    var gusDateEnd: String?
        get() = _gusDateEnd
        set(value) {
            _gusDateEnd = value
            onPropertyChange("GusDateEnd", value)
            modified()
        }

    private var _phoneNumber: String? = null

    /**
     * Takes the same fields as the main constructor but no entity. It delegates with the
     * companion's shared _entity.
     */
    constructor(customerId: Int?,
                payerId: Int?,
                status: Int?,
                groupId: Int?,
                classificationId: Int?,
                name: String?,
                fullName: String?,
                distinguishFeat: String?,
                nip: String?,
                nipl: String?,
                regon: String?,
                pesel: String?,
                recipient: Boolean?,
                supplier: Boolean?,
                taxPayer: Int?,
                persDataAgreement: Boolean?,
                regionId: Int?,
                postalCode: String?,
                city: String?,
                street: String?,
                locumNumber: String?,
                homepage: String?,
                email: String?,
                tradeCredit: BigDecimal?,
                daysDelay: Int?,
                saleLock: Int?,
                defDiscount: BigDecimal?,
                defPaymentFormId: Int?,
                termReceivables: Int?,
                termLiabilities: Int?,
                showWarning: Boolean?,
                warning: String?,
                remarks: String?,
                delProposal: Int?,
                userId: Int?,
                warehouseLock: Boolean?,
                routeKindId: Int?,
                latitude: BigDecimal?,
                longitude: BigDecimal?,
                systemId: String?,
                inPromotion: Boolean?,
                countryCode: String?,
                viesCheckDate: String?,
                viesStatus: Int?,
                gusStatus:Int?,
                gusAction: String?,
                gusCheckDate: String?,
                gusDateBegin: String?,
                gusDateEnd: String?,
                phoneNumber: String?): this(_entity, customerId, payerId, status, groupId,
                                            classificationId, name, fullName, distinguishFeat,
                                            nip, nipl, regon, pesel, recipient, supplier,
                                            taxPayer, persDataAgreement, regionId, postalCode,
                                            city, street, locumNumber, homepage, email,
                                            tradeCredit, daysDelay, saleLock, defDiscount,
                                            defPaymentFormId, termReceivables, termLiabilities,
                                            showWarning, warning, remarks, delProposal,
                                            userId, warehouseLock, routeKindId, latitude,
                                            longitude, systemId, inPromotion, countryCode,
                                            viesCheckDate, viesStatus, gusStatus, gusAction, gusCheckDate, gusDateBegin, gusDateEnd, phoneNumber) {
    }

    /**
     * Builds an identity keyed "CustomerId" from customerId, which may be null, and then assigns
     * every backing field directly. Because setters are bypassed, nip does not rebuild nipl,
     * countryCode is not normalized, and no change events or modified() calls occur. nipl is taken
     * exactly as passed.
     */
    constructor(entity: Entity, customerId: Int?,
                payerId: Int?,
                status: Int?,
                groupId: Int?,
                classificationId: Int?,
                name: String?,
                fullName: String?,
                distinguishFeat: String?,
                nip: String?,
                nipl: String?,
                regon: String?,
                pesel: String?,
                recipient: Boolean?,
                supplier: Boolean?,
                taxPayer: Int?,
                persDataAgreement: Boolean?,
                regionId: Int?,
                postalCode: String?,
                city: String?,
                street: String?,
                locumNumber: String?,
                homepage: String?,
                email: String?,
                tradeCredit: BigDecimal?,
                daysDelay: Int?,
                saleLock: Int?,
                defDiscount: BigDecimal?,
                defPaymentFormId: Int?,
                termReceivables: Int?,
                termLiabilities: Int?,
                showWarning: Boolean?,
                warning: String?,
                remarks: String?,
                delProposal: Int?,
                userId: Int?,
                warehouseLock: Boolean?,
                routeKindId: Int?,
                latitude: BigDecimal?,
                longitude: BigDecimal?,
                systemId: String?,
                inPromotion: Boolean?,
                countryCode: String?,
                viesCheckDate: String?,
                viesStatus: Int?,
                gusStatus: Int?,
                gusAction: String?,
                gusCheckDate: String?,
                gusDateBegin: String?,
                gusDateEnd: String?,
                phoneNumber: String?): this(entity, EntityIdentity("CustomerId", customerId)) {

        _customerId = customerId
        _payerId = payerId
        _status = status
        _groupId = groupId
        _classificationId = classificationId
        _name = name
        _fullName = fullName
        _distinguishFeat = distinguishFeat
        _nip = nip
        _nipl = nipl
        _regon = regon
        _pesel = pesel
        _recipient = recipient
        _supplier = supplier
        _taxPayer = taxPayer
        _persDataAgreement = persDataAgreement
        _regionId = regionId
        _postalCode = postalCode
        _city = city
        _street = street
        _locumNumber = locumNumber
        _homepage = homepage
        _email = email
        _tradeCredit = tradeCredit
        _daysDelay = daysDelay
        _saleLock = saleLock
        _defDiscount = defDiscount
        _defPaymentFormId = defPaymentFormId
        _termReceivables = termReceivables
        _termLiabilities = termLiabilities
        _showWarning = showWarning
        _warning = warning
        _remarks = remarks
        _delProposal = delProposal
        _userId = userId
        _warehouseLock = warehouseLock
        _routeKindId = routeKindId
        // BigDecimal coordinates are narrowed with toFloat. A null coordinate stays null.
        _latitude = latitude?.toFloat()
        _longitude = longitude?.toFloat()
        _systemId = systemId
        _inPromotion = inPromotion
        _countryCode = countryCode
        _viesCheckDate = viesCheckDate
        // A null status becomes 0 to fit the non-null fields.
        _viesStatus = viesStatus ?: 0
        _gusStatus = gusStatus ?: 0
        _gusAction = gusAction
        _gusCheckDate = gusCheckDate
        _gusDateBegin = gusDateBegin
        _gusDateEnd = gusDateEnd
        _phoneNumber = phoneNumber
    }

    /**
     * Returns a new Customer whose backing fields are filled from Cloner.clone of this customer's
     * fields.
     */
    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {

        // The copy starts from the no-argument constructor, so it uses the companion's shared
        // entity and gets no identity here.
        val customer = Customer()

        // The copy's backing fields are written directly, so no events or modified() calls occur
        // on it. Fields not listed here, such as _customerAttributes, _bdoNumber, _synchState and
        // the GPSR and payment flags, keep their defaults in the copy. A new field must be added
        // here to be copied.
        customer._customerId =  Cloner.clone(_customerId)
        customer._payerId = Cloner.clone(_payerId)
        customer._status = Cloner.clone(_status)
        customer._groupId = Cloner.clone(_groupId)
        customer._classificationId = Cloner.clone(_classificationId)
        customer._name = Cloner.clone(_name)
        customer._fullName = Cloner.clone(_fullName)
        customer._distinguishFeat = Cloner.clone(_distinguishFeat)
        customer._nip = Cloner.clone(_nip)
        customer._nipl =  Cloner.clone(_nipl)
        customer._regon =  Cloner.clone(_regon)
        customer._pesel =  Cloner.clone(_pesel)
        customer._recipient =  Cloner.clone(_recipient)
        customer._supplier =  Cloner.clone(_supplier)
        customer._taxPayer =  Cloner.clone(_taxPayer)
        customer._persDataAgreement =  Cloner.clone(_persDataAgreement)
        customer._regionId =  Cloner.clone(_regionId)
        customer._postalCode =  Cloner.clone(_postalCode)
        customer._city =  Cloner.clone(_city)
        customer._street =  Cloner.clone(_street)
        customer._locumNumber =  Cloner.clone(_locumNumber)
        customer._homepage =  Cloner.clone(_homepage)
        customer._email =  Cloner.clone(_email)
        customer._tradeCredit =  Cloner.clone(_tradeCredit)
        customer._daysDelay =  Cloner.clone(_daysDelay)
        customer._saleLock =  Cloner.clone(_saleLock)
        customer._defDiscount =  Cloner.clone(_defDiscount)
        customer._defPaymentFormId =  Cloner.clone(_defPaymentFormId)
        customer._termReceivables =  Cloner.clone(_termReceivables)
        customer._termLiabilities =  Cloner.clone(_termLiabilities)
        customer._showWarning =  Cloner.clone(_showWarning)
        customer._warning =  Cloner.clone(_warning)
        customer._remarks =  Cloner.clone(_remarks)
        customer._delProposal =  Cloner.clone(_delProposal)
        customer._userId =  Cloner.clone(_userId)
        customer._warehouseLock =  Cloner.clone(_warehouseLock)
        customer._routeKindId =  Cloner.clone(_routeKindId)
        customer._latitude =  Cloner.clone(_latitude)
        customer._longitude =  Cloner.clone(_longitude)
        customer._systemId =  Cloner.clone(_systemId)
        customer._inPromotion =  Cloner.clone(_inPromotion)
        customer._countryCode =  Cloner.clone(_countryCode)
        customer._viesCheckDate =  Cloner.clone(_viesCheckDate)
        customer._viesStatus =  Cloner.clone(_viesStatus)
        customer._gusStatus =  Cloner.clone(_gusStatus)
        customer._gusAction =  Cloner.clone(_gusAction)
        customer._gusCheckDate =  Cloner.clone(_gusCheckDate)
        customer._gusDateBegin =  Cloner.clone(_gusDateBegin)
        customer._gusDateEnd =  Cloner.clone(_gusDateEnd)
        customer._phoneNumber = Cloner.clone(_phoneNumber)
        customer._dateSendKSeF = Cloner.clone(_dateSendKSeF)
        customer._dateReceiveKSeF = Cloner.clone(_dateReceiveKSeF)
        customer._stopSendingNotifications = Cloner.clone(_stopSendingNotifications)
        customer._splitPayment = Cloner.clone(_splitPayment)
        customer._exciseData = Cloner.clone(_exciseData)
        customer._emailKsef = Cloner.clone(_emailKsef)
        customer._idCustomerJst = Cloner.clone(_idCustomerJst)
        customer._isVatGroup = Cloner.clone(_isVatGroup)
        customer._kSeFId = Cloner.clone(_kSeFId)
        customer._loyalPoints = Cloner.clone(_loyalPoints)
        customer._loyalAmount = Cloner.clone(_loyalAmount)
        customer._loyalPrg = Cloner.clone(_loyalPrg)
        customer._loyalPrgAmount = Cloner.clone(_loyalPrgAmount)


        return customer
    }

    /**
     * Fills defaults for a new customer by writing backing fields, so no change events or
     * modified() calls occur. Calling it after edits overwrites the fields it sets. The status
     * comes from CustomerStatus.CustomerNew and the user from the current ApplicationInfo.
     */
    fun prepareNew() {
        val applicationInfo: ApplicationInfo = ApplicationContext.getInstance().applicationInfo

        _status = CustomerStatus.CustomerNew.value
        _userId = applicationInfo.userId
        _routeKindId = 1 // Typ uzupelniany domyslnymi warotsciami
        _taxPayer = 1
        _termReceivables = 0
        _termLiabilities = 0
        _defDiscount = BigDecimal(0)
        _tradeCredit = BigDecimal(0)
        _saleLock = 0
        _daysDelay = 0
        _persDataAgreement = false
        _delProposal = 0
        _warehouseLock = false
        // The default payment form is read from the cached CashPaymentId parameter at the time of
        // the call.
        _defPaymentFormId = ParameterManager.getInteger(ParameterType.CashPaymentId)
        _recipient = true
        _regionId = 17
    }

    /**
     * Uses the given id only when no payer is set yet. An existing payer is kept.
     */
    fun prepareToSave(id: Int?) {
        if (_payerId == null) {
            _payerId = id
        }
    }

    /**
     * Creates a repository per call and asks it about this customer's _customerId. Repository
     * exceptions propagate to the caller.
     */
    @Throws(LibraryException::class, Exception::class)
    fun isPayer(): Boolean {
        return CustomerRepository(null).isPayer(_customerId)
    }

    /**
     * Compares the deletion proposal with 1. An unset proposal gives false; IsAnonymisated below
     * applies the same rule with 4.
     */
    fun IsDeleted(): Boolean {
        return _delProposal == 1
    }

    fun IsAnonymisated(): Boolean{
        return _delProposal == 4
    }

    /**
     * Passes the whole entity and the given date to the repository. The result is whatever the
     * repository computes.
     */
    @Throws(LibraryException::class, Exception::class)
    fun calcOverdueWorth(date: Date?): BigDecimal {
        return CustomerRepository(null).calcOverdueWorth(this, date)
    }

    /**
     * Passes this customer's id along with the column, value and remove arguments. The Int result
     * comes straight from the repository.
     */
    fun isUniqueTextValue(columnName: String?, value: String?, remove: String?): Int {
        return CustomerRepository(null).isUniqueTextValue(_customerId, columnName, value, remove)
    }

    /**
     * Checks the digit-only NIP. An unset or empty value counts as valid. Otherwise it must be
     * exactly 10 characters, with the tenth equal to the weighted sum of the first nine modulo 11.
     * Worked example with 1234563218: 1·6+2·5+3·7+4·2+5·3+6·4+3·5+2·6+1·7 = 118, and 118 mod 11 =
     * 8, which matches the last digit.
     */
    val isNipValid: Boolean
        get() {
            if (_nipl != null && _nipl!!.isNotEmpty()) {

                val wages = intArrayOf(6, 5, 7, 2, 3, 4, 5, 6, 7)

                /**
                 * NIP ma dziesięć cyfr oddzielonych zwykle myślnikami w grupy 3-3-2-2.
                 */
                if (_nipl!!.length != 10)
                    return false


                var sum = 0
                for (i in 0..8)
                    // Each character is turned into a number by subtracting '0', with the weight
                    // at the same position.
                    sum += (_nipl!![i] - '0') * wages[i]

                // A remainder of 10 can never equal a single digit, so such a NIP is rejected.
                val ctrlDigit = sum % 11

                if (ctrlDigit == _nipl!![9] - '0')
                    return true
                else
                    return false

            } else
                return true
        }

    /**
     * Returns the deletion verdict and writes the reasons into the caller's buffer. Access rights
     * are checked first, then payer status, then route details.
     */
    @Throws(LibraryException::class, Exception::class)
    fun canDelete(message: StringBuffer): Int {

        var canDelete = 0 // 0 - można, 1 - nie, 2 - uwaga

        val accessDefinitionRepository = AccessDefinitionRepository(null)
        // Clearing the buffer first means it holds only this call's text. CheckAccessDefinition
        // receives the buffer and may write into it.
        message.setLength(0)
        val canDeleteByAccess = accessDefinitionRepository.CheckAccessDefinition(AccessCode.KKontrahenci, AccessRange.KUsuwanie, null, message)
        // When access is denied, the method returns 1 at once and skips the payer and route
        // queries.
        return if (canDeleteByAccess) {

            // Every later check runs only while canDelete is still 0. So the first failing rule
            // decides the result, and at most one of these messages is appended.
            if (isPayer()) {
                canDelete = 1
                message.append(res.getString(R.string.ErrorCustomerIsPayer))
            }

            val routeDetailRepository = RouteDetailRepository(null)

            // The route checks use _customerId with a route status and a third argument of 1 or 0.
            if (canDelete == 0 && routeDetailRepository.isRouteDetailExists(_customerId, RouteDetailStatus.NotCommenced.value, 1)) {
                canDelete = 1
                message.append(res.getString(R.string.ErrorApprovedNotCommencedVisits))
            }

            if (canDelete == 0 && routeDetailRepository.isRouteDetailExists(_customerId, RouteDetailStatus.Commenced.value, 1)) {
                canDelete = 1
                message.append(res.getString(R.string.ErrorApprovedCommencedVisits))
            }

            // The not-commenced status queried with 0 yields 2 rather than 1, so this case alone
            // does not block with the hard code.
            if (canDelete == 0 && routeDetailRepository.isRouteDetailExists(_customerId, RouteDetailStatus.NotCommenced.value, 0)) {
                canDelete = 2
                message.append(res.getString(R.string.ErrorNotApprovedNotCommencedVisits))
            }

            canDelete

        } else 1
    }

    /**
     * Uses the companion's shared entity and sets no identity. clone builds its copies this way.
     */
    constructor() : this(_entity)

    /**
     * Stores the reference as given. A null value makes the "Add" validation return null.
     */
    fun setCustomerAttrs(customerAttributes: CustomerAttributes?) {
        this._customerAttributes = customerAttributes
    }

    companion object {

        /**
         * These labels are fixed strings, while the other fields take their labels from resources.
         */
        private const val FieldEmailLabel = "email"
        private const val FieldHomepageLabel = "www"
        private const val FieldNipLabel = "NIP"

        /**
         * Looks up by a "CustomerId" identity. The result is cast to Customer?, so a null result
         * stays null.
         */
        @JvmStatic
        fun find(customerId: Int): Customer? {
            return CustomerRepository(null).find(EntityIdentity("CustomerId", customerId)) as Customer?
        }

        /**
         * Looks up by an identity keyed "Name" with the given value, which may be null.
         */
        @JvmStatic
        fun findByName(name: String?): Customer? {
            return CustomerRepository(null).find(EntityIdentity("Name", name)) as Customer?
        }

        /**
         * Same identity as find, but routed to the repository's findOld.
         */
        @JvmStatic
        fun findOld(customerId: Int): Customer? {
            return CustomerRepository(null).findOld(EntityIdentity("CustomerId", customerId)) as Customer?
        }

        /**
         * Created once with the companion object and shared by every Customer made through the
         * constructors without an entity parameter.
         */
        private val _entity = Entity(EntityType.Customer.value)
    }
}
