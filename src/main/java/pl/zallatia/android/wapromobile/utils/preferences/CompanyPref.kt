/*
 * Typed getters and setters for the company contact fields and the agreement flags, each bound to
 * one key in the WAPROMOBILE_PREFS_COMPANY_CONFIG file. Setters only stage their value in the
 * shared editor, and nothing is written until Save is called on the same instance.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

class CompanyPref(context: Context) : BasePreferences(context, "WAPROMOBILE_PREFS_COMPANY_CONFIG") {
    fun getName(): String? {
        return getValue("Name", null)
    }

    fun getSurname(): String? {
        return getValue("Surname", null)
    }

    fun getPhone(): String? {
        return getValue("Phone", null)
    }

    fun getMobilePhone(): String? {
        return getValue("MobilePhone", null)
    }

    fun getFax(): String? {
        return getValue("Fax", null)
    }

    fun getEmail(): String? {
        return getValue("Email", null)
    }

    /**
     * Reads true until a value has been stored.
     */
    fun getIsAgreement(): Boolean {
        return getValue("IsAgreement", true)
    }

    fun setName(name: String?) {
        setValue("Name", name)
    }

    fun setSurname(surname: String?) {
        setValue("Surname", surname)
    }

    fun setPhone(phone: String?) {
        setValue("Phone", phone)
    }

    fun setMobilePhone(mobilePhone: String?) {
        setValue("MobilePhone", mobilePhone)
    }

    fun setFax(fax: String?) {
        setValue("Fax", fax)
    }

    fun setEmail(email: String?) {
        setValue("Email", email)
    }

    /**
     * A null argument is stored as false rather than removed, so after setIsAgreement(null) the
     * getter returns false, not its true default.
     */
    fun setIsAgreement(isAgreement: Boolean?) {
        setValue("IsAgreement", isAgreement ?: false)
    }

    fun getIsAgreementEmail(): Boolean {
        return getValue("IsAgreementEmail", true)
    }

    fun getEmailForAgreement(): String? {
        return getValue("EmailForAgreement", "agreements@company.example")
    }

    fun setIsAgreementEmail(isAgreementEmail: Boolean?) {
        setValue("IsAgreementEmail", isAgreementEmail ?: false)
    }

    /**
     * Passing null removes the key, so the getter then falls back to the built-in address again.
     */
    fun setEmailForAgreement(emailForAgreement: String?) {
        setValue("EmailForAgreement", emailForAgreement)
    }
}
