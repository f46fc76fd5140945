/*
 * Models the seller company as a persistent entity whose data is kept in two places. Registry
 * fields such as names, tax numbers, address, bank details, till and print texts come in through
 * the constructor and are saved by the base class. The contact person, phone, e-mail and agreement
 * fields are read from and written to CompanyPref. Most setters store the value, then call
 * onPropertyChange and modified so the base class can track edits, and persist saves the base
 * record first, then the preferences, then the attached SelerDetails.
 */
package pl.zallatia.android.wapromobile.entity.dictionary

import ZallaTia.Common.Debug
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Validation.PropertyValidation

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.CompanyRepository
import pl.zallatia.android.wapromobile.utils.preferences.CompanyPref

class Company : BasePersistanceEntityElement {
    var isAgreementEmail: Boolean?
        @JvmName("isAgreementEmail_") get() = isAgreementEmail()
        @JvmName("isAgreementEmail_") set(value) { setisAgreementEmail(value) }
    var isAgreement: Boolean?
        @JvmName("isAgreement_") get() = isAgreement()
        @JvmName("isAgreement_") set(value) { setisAgreement(value) }
    /**
     * Has no setter, so the same SelerDetails object stays with the Company for its whole life.
     */
    val selerDetails: SelerDetails
        @JvmName("selerDetails_") get() = getSelerDetails()
    var name: String?
        @JvmName("name_") get() = getName()
        @JvmName("name_") set(value) { setName(value) }
    var companyFullName: String?
        @JvmName("companyFullName_") get() = getCompanyFullName()
        @JvmName("companyFullName_") set(value) { setCompanyFullName(value) }
    var city: String?
        @JvmName("city_") get() = getCity()
        @JvmName("city_") set(value) { setCity(value) }
    /**
     * Its setter, unlike the others here, only stores the value, with no onPropertyChange or
     * modified call. The identity built at construction keeps the old id.
     */
    var companyId: Int?
        @JvmName("companyId_") get() = getCompanyId()
        @JvmName("companyId_") set(value) { setCompanyId(value) }
    var companyName: String?
        @JvmName("companyName_") get() = getCompanyName()
        @JvmName("companyName_") set(value) { setCompanyName(value) }
    var postalCode: String?
        @JvmName("postalCode_") get() = getPostalCode()
        @JvmName("postalCode_") set(value) { setPostalCode(value) }
    var street: String?
        @JvmName("street_") get() = getStreet()
        @JvmName("street_") set(value) { setStreet(value) }
    var locumNumber: String?
        @JvmName("locumNumber_") get() = getLocumNumber()
        @JvmName("locumNumber_") set(value) { setLocumNumber(value) }
    var nip: String?
        @JvmName("nip_") get() = getNip()
        @JvmName("nip_") set(value) { setNip(value) }
    var email: String?
        @JvmName("email_") get() = getEmail()
        @JvmName("email_") set(value) { setEmail(value) }
    var surname: String?
        @JvmName("surname_") get() = getSurname()
        @JvmName("surname_") set(value) { setSurname(value) }
    var phone: String?
        @JvmName("phone_") get() = getPhone()
        @JvmName("phone_") set(value) { setPhone(value) }
    var mobilePhone: String?
        @JvmName("mobilePhone_") get() = getMobilePhone()
        @JvmName("mobilePhone_") set(value) { setMobilePhone(value) }
    var fax: String?
        @JvmName("fax_") get() = getFax()
        @JvmName("fax_") set(value) { setFax(value) }
    var emailForAgreement: String?
        @JvmName("emailForAgreement_") get() = getEmailForAgreement()
        @JvmName("emailForAgreement_") set(value) { setEmailForAgreement(value) }
    var regon: String?
        @JvmName("regon_") get() = getRegon()
        @JvmName("regon_") set(value) { setRegon(value) }
    var bankName: String?
        @JvmName("bankName_") get() = getBankName()
        @JvmName("bankName_") set(value) { setBankName(value) }
    var accountNumber: String?
        @JvmName("accountNumber_") get() = getAccountNumber()
        @JvmName("accountNumber_") set(value) { setAccountNumber(value) }
    var defaultTillId: Int?
        @JvmName("defaultTillId_") get() = getDefaultTillId()
        @JvmName("defaultTillId_") set(value) { setDefaultTillId(value) }
    var printHeader: String?
        @JvmName("printHeader_") get() = getPrintHeader()
        @JvmName("printHeader_") set(value) { setPrintHeader(value) }
    var printFooter: String?
        @JvmName("printFooter_") get() = getPrintFooter()
        @JvmName("printFooter_") set(value) { setPrintFooter(value) }
    var bdoNumber: String?
        @JvmName("bdoNumber_") get() = getBdoNumber()
        @JvmName("bdoNumber_") set(value) { setBdoNumber(value) }


    /**
     * Uses the companion's shared Entity. The shorter constructors do not load preferences, so the
     * contact and agreement fields start as null, and persist would write those nulls to
     * CompanyPref unless they are set first.
     */
    constructor() : super(_entity)

    constructor(entity: Entity) : super(entity)

    constructor(entity: Entity, identity: EntityIdentity) : super(entity) {
        setIdentity(identity)
    }


    /**
     * Created on first use by either loadDataFromPreferences or saveDataToPreferences and then
     * reused, so loading and saving work on one CompanyPref instance per Company.
     */
    private var _companyPref: CompanyPref? = null

    private var _name: String? = null
    private var _surname: String? = null
    private var _phone: String? = null
    private var _mobilePhone: String? = null
    private var _fax: String? = null
    private var _email: String? = null
    private var _isAgreement: Boolean? = null
    private var _isAgreementEmail: Boolean? = null
    private var _emailForAgreement: String? = null

    /**
     * Built from the companion's Company Entity even when a constructor was given a different
     * entity.
     */
    private val _selerDetails: SelerDetails = SelerDetails(_entity)

    private var _companyId: Int? = null
    private var _companyName: String? = null
    private var _companyFullName: String? = null
    private var _nip: String? = null
    private var _regon: String? = null
    private var _postalCode: String? = null
    private var _city: String? = null
    private var _street: String? = null
    private var _locumNumber: String? = null
    private var _remarks: String? = null
    private var _bankName: String? = null
    private var _accountNumber: String? = null
    private var _defaultTillId: Int? = null
    private var _printHeader: String? = null
    private var _printFooter: String? = null
    private var _bdoNumber: String? = null

    /**
     * Delegation runs the base constructor and then the field initializers, which set every
     * backing field to null, before this body, so the assignments below are not overwritten. The
     * fields are written directly rather than through setters, so loading raises no property
     * changes and does not mark the object modified. The name parameter goes to _companyName, not
     * to the contact-person _name.
     */
    constructor(companyId: Int?, name: String?, fullName: String?,
                nip: String?, regon: String?, postalCode: String?,
                city: String?, street: String?, locumNumber: String?,
                remarks: String?, bankName: String?,
                accountNumber: String?, defaultTillId: Int?,
                printHeader: String?, printFooter: String?, bdoNumber: String?)
        : this(_entity, EntityIdentity("CompanyId", companyId)) {

        _companyId = companyId
        _companyName = name
        _companyFullName = fullName
        _nip = nip
        _regon = regon
        _postalCode = postalCode
        _city = city
        _street = street
        _locumNumber = locumNumber
        _remarks = remarks
        _bankName = bankName
        _accountNumber = accountNumber
        _defaultTillId = defaultTillId
        _printHeader = printHeader
        _printFooter = printFooter
        _bdoNumber = bdoNumber

        // The contact and agreement fields are not parameters; they take whatever CompanyPref
        // currently holds.
        loadDataFromPreferences()
    }


    /**
     * Overwrites the nine contact and agreement fields with the CompanyPref values, null ones
     * included. It needs the Application singleton to provide a context.
     */
    private fun loadDataFromPreferences() {
        if (_companyPref == null) {
            val context = Application.getInstance().application.applicationContext
            this._companyPref = CompanyPref(context)
        }
        this._name = _companyPref!!.getName()
        this._surname = _companyPref!!.getSurname()
        this._phone = _companyPref!!.getPhone()
        this._mobilePhone = _companyPref!!.getMobilePhone()
        this._fax = _companyPref!!.getFax()
        this._email = _companyPref!!.getEmail()
        this._isAgreement = _companyPref!!.getIsAgreement()
        this._isAgreementEmail = _companyPref!!.getIsAgreementEmail()
        this._emailForAgreement = _companyPref!!.getEmailForAgreement()
    }


    /**
     * The order matters here. If super.persist throws, neither the preferences nor the seller
     * details are saved. If _selerDetails.persist throws, the preferences have already been
     * written.
     */
    @Throws(Exception::class)
    override fun persist() {
        super.persist()

        saveDataToPreferences()
        _selerDetails.persist()
    }

    /**
     * Mirrors loadDataFromPreferences field for field. Save() is called once, after all nine
     * setters have been given the current values.
     */
    private fun saveDataToPreferences() {
        if (_companyPref == null) {
            val context = Application.getInstance().application.applicationContext
            _companyPref = CompanyPref(context)
        }
        _companyPref!!.setName(_name)
        _companyPref!!.setSurname(_surname)
        _companyPref!!.setPhone(_phone)
        _companyPref!!.setMobilePhone(_mobilePhone)
        _companyPref!!.setFax(_fax)
        _companyPref!!.setEmail(_email)
        _companyPref!!.setIsAgreement(_isAgreement)
        _companyPref!!.setIsAgreementEmail(_isAgreementEmail)
        _companyPref!!.setEmailForAgreement(_emailForAgreement)
        _companyPref!!.Save()
    }


    fun getCompanyId(): Int? {
        return _companyId
    }

    fun setCompanyId(companyId: Int?) {
        this._companyId = companyId
    }

    fun getCompanyName(): String? {
        return _companyName
    }

    /**
     * Setters of this shape assign the field before calling onPropertyChange, so a listener that
     * reads the getter sees the new value. modified() comes last.
     */
    @Throws(Exception::class)
    fun setCompanyName(name: String?) {
        this._companyName = name

        onPropertyChange("CompanyName", name)
        modified()
    }

    fun getCompanyFullName(): String? {
        return _companyFullName
    }

    @Throws(Exception::class)
    fun setCompanyFullName(fullName: String?) {
        this._companyFullName = fullName

        onPropertyChange("CompanyFullName", fullName)
        modified()
    }

    fun getNip(): String? {
        return _nip
    }

    @Throws(Exception::class)
    fun setNip(nip: String?) {
        this._nip = nip

        onPropertyChange("Nip", nip)
        modified()
    }

    fun getRegon(): String? {
        return _regon
    }

    @Throws(Exception::class)
    fun setRegon(regon: String?) {
        this._regon = regon

        onPropertyChange("Regon", regon)
        modified()
    }

    fun getPostalCode(): String? {
        return _postalCode
    }

    @Throws(Exception::class)
    fun setPostalCode(postalCode: String?) {
        this._postalCode = postalCode

        onPropertyChange("PostalCode", postalCode)
        modified()
    }

    fun getCity(): String? {
        return _city
    }

    @Throws(Exception::class)
    fun setCity(city: String?) {
        this._city = city

        onPropertyChange("City", city)
        modified()
    }

    fun getStreet(): String? {
        return _street
    }

    @Throws(Exception::class)
    fun setStreet(street: String?) {
        this._street = street

        onPropertyChange("Street", street)
        modified()
    }

    fun getLocumNumber(): String? {
        return _locumNumber
    }

    @Throws(Exception::class)
    fun setLocumNumber(locumNumber: String?) {
        this._locumNumber = locumNumber

        onPropertyChange("LocumNumber", locumNumber)
        modified()
    }

    /**
     * Remarks has a getter and setter but no Kotlin property and no validation branch, so
     * getValidateInfo returns null for "Remarks".
     */
    fun getRemarks(): String? {
        return _remarks
    }

    @Throws(Exception::class)
    fun setRemarks(remarks: String?) {
        this._remarks = remarks

        onPropertyChange("Remarks", remarks)
        modified()
    }

    fun getBankName(): String? {
        return _bankName
    }

    @Throws(Exception::class)
    fun setBankName(bankName: String?) {
        this._bankName = bankName

        onPropertyChange("BankName", bankName)
        modified()
    }

    fun getAccountNumber(): String? {
        return _accountNumber
    }

    @Throws(Exception::class)
    fun setAccountNumber(accountNumber: String?) {
        this._accountNumber = accountNumber

        onPropertyChange("AccountNumber", accountNumber)
        modified()
    }

    fun getDefaultTillId(): Int? {
        return _defaultTillId
    }

    @Throws(Exception::class)
    fun setDefaultTillId(defaultTillId: Int?) {
        this._defaultTillId = defaultTillId

        onPropertyChange("DefaultTillId", defaultTillId)
        modified()
    }

    fun getPrintHeader(): String? {
        return _printHeader
    }

    @Throws(Exception::class)
    fun setPrintHeader(printHeader: String?) {
        this._printHeader = printHeader

        onPropertyChange("PrintHeader", printHeader)
        modified()
    }

    fun getPrintFooter(): String? {
        return _printFooter
    }

    @Throws(Exception::class)
    fun setPrintFooter(printFooter: String?) {
        this._printFooter = printFooter

        onPropertyChange("PrintFooter", printFooter)
        modified()
    }

    /**
     * Checks only for null, so an empty string still counts. Example: company name "A", full name
     * "" and till 3 give true; a null till gives false.
     */
    fun isReady(): Boolean {
        return this._companyName != null && this._companyFullName != null && this._defaultTillId != null
    }

    /**
     * Returns null when isConnectionAvailable rejects the property. It also returns null for any
     * name without a branch, such as "MobilePhone", "Fax", "Remarks", "Agreement",
     * "IsAgreementEmail" or "EmailForAgreement". Names are matched case-sensitively against the
     * strings the setters pass to onPropertyChange.
     */
    @Throws(Exception::class)
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        if (!isConnectionAvailable(propertyName))
            return null

        var result: PropertyValidation? = null

        // The numeric argument differs per field, for example 50 for CompanyName, 20 for Nip and
        // 500 for PrintHeader. The Name, Surname, Phone, Email and BdoNumber branches call an
        // overload without it.
        when (propertyName) {
            "CompanyName" -> result = EntityValidationHelper.validateText(propertyName, FieldCompanyNameLabel, _companyName, 50, true)
            "CompanyFullName" -> result = EntityValidationHelper.validateText(propertyName, FieldCompanyFullNameLabel, _companyFullName, 200, true)
            "Nip" -> {
                // The checksum test runs before validateCode, so a NIP that fails it returns the
                // WrongNipLabel error at once without reaching validateCode. When Debug.isDebug()
                // is true, the checksum is skipped and only validateCode applies.
                if (!this.isNipValid() && !Debug.isDebug()) {
                    return EntityValidationHelper.getErrorValidation(propertyName, WrongNipLabel)
                }

                result = EntityValidationHelper.validateCode(propertyName, FieldNipLabel, _nip, 20, true)
            }
            "Regon" -> result = EntityValidationHelper.validateText(propertyName, FieldRegonLabel, _regon, 30, false)
            "PostalCode" -> result = EntityValidationHelper.validateCode(propertyName, FieldPostalCodeLabel, _postalCode, 10, true)
            "City" -> result = EntityValidationHelper.validateText(propertyName, FieldCityLabel, _city, 50, true)
            "Street" -> result = EntityValidationHelper.validateText(propertyName, FieldStreetLabel, _street, 50, true)
            "LocumNumber" -> result = EntityValidationHelper.validateText(propertyName, FieldLocumNumberLabel, _locumNumber, 50, true)
            "BankName" -> result = EntityValidationHelper.validateText(propertyName, FieldBankNameLabel, _bankName, 200, false)
            "AccountNumber" -> result = EntityValidationHelper.validateText(propertyName, FieldAccountNumberLabel, _accountNumber, 200, false)
            "DefaultTillId" -> result = EntityValidationHelper.validateId(propertyName, FieldDefaultTillIdLabel, _defaultTillId, true)
            "PrintHeader" -> result = EntityValidationHelper.validateText(propertyName, FieldPrintHeaderLabel, _printHeader, 500, false)
            "PrintFooter" -> result = EntityValidationHelper.validateText(propertyName, FieldPrintFooterLabel, _printFooter, 500, false)
            "Name" -> result = EntityValidationHelper.validateText(propertyName, FieldNameLabel, _name, true)
            "Surname" -> result = EntityValidationHelper.validateText(propertyName, FieldSurnameLabel, _surname, true)
            "Phone" -> result = EntityValidationHelper.validateText(propertyName, FieldPhoneLabel, _phone, true)
            "Email" -> result = EntityValidationHelper.validateText(propertyName, FieldEmailLabel, _email, true)
            "BdoNumber" -> result = EntityValidationHelper.validateText(propertyName, FieldBdoNumberLabel, _bdoNumber, true)
        }
        return result
    }

    // NIP checksum: weighted sum of the first nine digits modulo 11 must equal the tenth digit
    private fun isNipValid(): Boolean {
        // A null or empty NIP passes the checksum here, which leaves it to validateCode to judge.
        if (_nip == null || _nip!!.isEmpty()) {
            return true
        }
        // Dashes and spaces are removed before the length test, so "123-456-78-90" is checked as
        // ten characters.
        val nip = _nip!!.replace("-", "").replace(" ", "")
        val weights = intArrayOf(6, 5, 7, 2, 3, 4, 5, 6, 7)
        if (nip.length != 10) {
            return false
        }

        var checkSum = 0

        // Example: for "0000000017", the only non-zero product among the first nine digits is 1*7
        // at index 8, so checkSum is 7, and 7 % 11 equals the last digit 7, which makes it valid.
        // When the sum modulo 11 is 10, as for "123456789" followed by any digit (sum 230, and 230
        // % 11 = 10), no single digit can match, so every such number is rejected.
        for (c in 0..8) {
            checkSum += (nip[c] - '0') * weights[c]
        }

        return checkSum % 11 == nip[9] - '0'
    }

    fun getSurname(): String? {
        return _surname
    }

    @Throws(Exception::class)
    fun setSurname(surname: String?) {
        this._surname = surname

        onPropertyChange("Surname", surname)
        modified()
    }

    fun getName(): String? {
        return _name
    }

    @Throws(Exception::class)
    fun setName(name: String?) {
        this._name = name

        onPropertyChange("Name", name)
        modified()
    }

    fun getPhone(): String? {
        return _phone
    }

    @Throws(Exception::class)
    fun setPhone(phone: String?) {
        this._phone = phone

        onPropertyChange("Phone", phone)
        modified()
    }

    fun getMobilePhone(): String? {
        return _mobilePhone
    }

    @Throws(Exception::class)
    fun setMobilePhone(mobilePhone: String?) {
        this._mobilePhone = mobilePhone

        onPropertyChange("MobilePhone", mobilePhone)
        modified()
    }

    fun getFax(): String? {
        return _fax
    }

    @Throws(Exception::class)
    fun setFax(fax: String?) {
        this._fax = fax

        onPropertyChange("Fax", fax)
        modified()
    }

    fun getEmail(): String? {
        return _email
    }

    @Throws(Exception::class)
    fun setEmail(email: String?) {
        this._email = email

        onPropertyChange("Email", email)
        modified()
    }

    fun isAgreement(): Boolean? {
        return _isAgreement
    }

    @Throws(Exception::class)
    fun setisAgreement(isAgreement: Boolean?) {
        this._isAgreement = isAgreement

        // The change is reported as "Agreement", while setisAgreementEmail reports
        // "IsAgreementEmail", so a listener must match those exact strings.
        onPropertyChange("Agreement", isAgreement)
        modified()
    }

    fun isAgreementEmail(): Boolean? {
        return _isAgreementEmail
    }

    @Throws(Exception::class)
    fun setisAgreementEmail(isAgreementEmail: Boolean?) {
        this._isAgreementEmail = isAgreementEmail

        onPropertyChange("IsAgreementEmail", isAgreementEmail)
        modified()
    }

    fun getEmailForAgreement(): String? {
        return _emailForAgreement
    }

    @Throws(Exception::class)
    fun setEmailForAgreement(emailForAgreement: String?) {
        this._emailForAgreement = emailForAgreement

        onPropertyChange("EmailForAgreement", emailForAgreement)
        modified()
    }

    /**
     * Returns the held instance itself, so changes made through it are saved when Company.persist
     * runs.
     */
    fun getSelerDetails(): SelerDetails {
        return _selerDetails
    }

    fun getBdoNumber(): String? {
        return _bdoNumber
    }

    @Throws(Exception::class)
    fun setBdoNumber(bdoNumber: String?) {
        _bdoNumber = bdoNumber

        onPropertyChange("BdoNumber", bdoNumber)
        modified()
    }

    companion object {

        /**
         * Polish labels passed to EntityValidationHelper together with the property name.
         * WrongNipLabel is the whole error text used when the NIP checksum fails.
         */
        private val FieldCompanyNameLabel = "Nazwa"
        private val FieldCompanyFullNameLabel = "Pełna nazwa"
        private val WrongNipLabel = "Podany numer Nip jest niepoprawny"
        private val FieldNipLabel = "Nip"
        private val FieldRegonLabel = "Regon"
        private val FieldPostalCodeLabel = "Kod pocztowy"
        private val FieldCityLabel = "Miasto"
        private val FieldStreetLabel = "Ulica"
        private val FieldLocumNumberLabel = "Numer lokalu"
        private val FieldBankNameLabel = "Nazwa banku"
        private val FieldAccountNumberLabel = "Numer rachunku"
        private val FieldDefaultTillIdLabel = "Kasa"
        private val FieldPrintHeaderLabel = "Nagłowek na wydruku"
        private val FieldPrintFooterLabel = "Stopka na wydruku"
        private val FieldNameLabel = "Imie"
        private val FieldSurnameLabel = "Nazwisko"
        private val FieldPhoneLabel = "Numer telefonu"
        private val FieldEmailLabel = "E-mail"
        private val FieldBdoNumberLabel = "Numer BDO"

        /**
         * One Entity per class, shared by every Company built without an explicit entity and by
         * each Company's SelerDetails.
         */
        private val _entity = Entity(EntityType.Company.value)

        @JvmStatic
        @Throws(Exception::class)
        fun find(companyId: Int): Company? {
            val identity = EntityIdentity("CompanyId", companyId)
            return CompanyRepository(null).find(identity) as Company?
        }

        @JvmStatic
        @Throws(Exception::class)
        fun findFirst(): Company? {
            return CompanyRepository(null).firstId?.let {
                find(it)
            }
        }
    }
}
