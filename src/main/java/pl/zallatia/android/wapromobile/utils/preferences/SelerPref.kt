/*
 * Keeps the seller's name, contact, tax, address and locum details as nullable strings, plus one
 * boolean flag, in the preferences store named WAPROMOBILE_PREFS_SELER_CONFIG. Each getter and
 * setter pair shares one string key, passed to the inherited getValue and setValue. Every string
 * getter passes null as its fallback.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

class SelerPref(context: Context) : BasePreferences(context, "WAPROMOBILE_PREFS_SELER_CONFIG") {

    fun getName(): String? {
        return getValue("Name", null)
    }

    fun setName(name: String?) {
        setValue("Name", name)
    }

    fun getSurname(): String? {
        return getValue("Surname", null)
    }

    fun setSurname(surname: String?) {
        setValue("Surname", surname)
    }

    fun getPhone(): String? {
        return getValue("Phone", null)
    }

    fun setPhone(phone: String?) {
        setValue("Phone", phone)
    }

    fun getFax(): String? {
        return getValue("Fax", null)
    }

    fun setFax(fax: String?) {
        setValue("Fax", fax)
    }

    fun getEmail(): String? {
        return getValue("Email", null)
    }

    fun setEmail(email: String?) {
        setValue("Email", email)
    }

    fun getSelerName(): String? {
        return getValue("SelerName", null)
    }

    fun setSelerName(selerName: String?) {
        setValue("SelerName", selerName)
    }

    fun getNip(): String? {
        return getValue("Nip", null)
    }

    fun setNip(nip: String?) {
        setValue("Nip", nip)
    }

    fun getPostalCode(): String? {
        return getValue("PostalCode", null)
    }

    fun setPostalCode(postalCode: String?) {
        setValue("PostalCode", postalCode)
    }

    fun getCity(): String? {
        return getValue("City", null)
    }

    fun setCity(city: String?) {
        setValue("City", city)
    }

    /**
     * The getter and setter both use the key LocumNuber. Changing the key on only one side would
     * stop reads from finding values already written.
     */
    fun getLocumNumber(): String? {
        return getValue("LocumNuber", null)
    }

    fun setLocumNuber(locumNumber: String?) {
        setValue("LocumNuber", locumNumber)
    }

    /**
     * The fallback is true, so a flag that was never written reads as true.
     */
    fun isSaleInAsseco(): Boolean {
        return getValue("IsSaleInAsseco", true)
    }

    fun setIsSaleInAsseco(saleInAsseco: Boolean?) {
        // A null argument is written as false, so after setIsSaleInAsseco(null) the flag reads
        // false, not the true fallback that an unset flag gives.
        setValue("IsSaleInAsseco", saleInAsseco ?: false)
    }

    fun setStrret(street: String?) {
        // Writes the key Street, the same key that getStreet reads.
        setValue("Street", street)
    }

    fun getStreet(): String? {
        return getValue("Street", null)
    }
}
