/*
 * Holds replication connection settings in the WAPROMOBILE_PREFS_SETTINGS file, which it shares
 * with EmailPref and LangPref. The fallback values depend on the running package and on whether
 * the build is debuggable. BasePreferences opens the file first, then setDefault adjusts the
 * in-memory defaults used by getSerwerAdress and getPort. Setters only stage values; Save commits
 * them and then copies the port, address and timeout into Configuration.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import ZallaTia.Common.Exception.ExceptionHandler

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.widget.ArrayAdapter

import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.databaseInfo.DatabaseInfo
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

class ReplicationPref( context: Context ) : BasePreferences( context, "WAPROMOBILE_PREFS_SETTINGS" ) {
    /**
     * These fields are declared above the init block, so their initial values are set before
     * setDefault runs; if they came after it, their initializers would overwrite what setDefault
     * wrote. Release builds keep the empty address default.
     */
    private var _defaultServerAddressIfEmpty = ""
    private var _defaultPortIfEmpty: Int = 2450

    init {
        setDefault( context)
    }

    private fun setDefault( context: Context ) {
        try {
            val info = context.packageManager.getApplicationInfo(context.packageName, 0)
            // Only a debuggable build gets the built-in server address, and the port default is
            // 2450 either way.
            if (info.flags and ApplicationInfo.FLAG_DEBUGGABLE == ApplicationInfo.FLAG_DEBUGGABLE) {
                _defaultServerAddressIfEmpty = "169.254.26.240".replace("/", "")
                _defaultPortIfEmpty = 2450
            }
        } catch ( ex: PackageManager.NameNotFoundException ) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * JvmName gives these property getters their own JVM names so they don't clash with getLogin,
     * getPassword and getSystemId. Assigning null to systemId stores an empty string.
     */
    @get:JvmName("loginValue") val login: String? get() = getLogin()
    @get:JvmName("passwordValue") val password: String? get() = getPassword()
    var systemId: String?
        @JvmName("systemIdValue") get() = getSystemId()
        @JvmName("systemIdValue") set(value) = setSystemId(value ?: "")

    fun getLogin(): String? {
        return getValue("repl_userName", "")
    }

    fun setLogin(login: String) {
        setValue("repl_userName", login)
    }

    companion object {
        const val DefaultUserSystemIdMagazynier = "3000002"
        const val DefaultUserSystemIdInwentaryzator = "4000001"
        const val DefaultUserSystemIdInwentSoftlab = "9000001"
        const val DefaultUserSystemId = DefaultUserSystemIdMagazynier
        private const val _defaultIntervalTime = 30
        private const val regularExpression = ";"
    }

    /**
     * applicationId is the running package name, so the default follows the build variant it
     * names. indexOf must be greater than 0, so a match at position 0 is ignored. A
     * stored repl_systemId always wins.
     */
    fun getSystemId(): String? {
        val applicationId = _context?.packageName ?: ""
        var tmpId = DefaultUserSystemId
        if ( applicationId.indexOf( "wapromagazynier" ) > 0) { //If is Magazynier set DefaultUserSystemIdMagazynier as tmpId.
            tmpId = DefaultUserSystemIdMagazynier
        } else
            if ( applicationId.indexOf( "waproinwentaryzator" ) > 0) { //If is inwentaryzator set DefaultUserSystemIdInwentaryzator as tmpId.
                tmpId = DefaultUserSystemIdInwentaryzator
            } else
                if ( applicationId.indexOf( "softlab" ) > 0) { //If SOFTLAB inwentaryzator set DefaultUserSystemIdInwentSoftlab as tmpId.
                    tmpId = DefaultUserSystemIdInwentSoftlab
                }
        // The package-derived id is only a fallback. With nothing stored, a package like
        // x.waproinwentaryzator gets 4000001, and a package matching none of the names gets
        // 3000002.
        return getValue("repl_systemId", tmpId)

    }

    fun setSystemId(systemId: String) {
        setValue("repl_systemId", systemId)

    }

    fun getPassword(): String? {
        return getValue("repl_password", "")
    }

    fun setPassword(password: String) {
        setValue("repl_password", password)
    }

    /**
     * The value is in seconds, since Save multiplies it by 1000.
     */
    fun getTimeout(): Int {
        return getValue("repl_timeout", 90)
    }

    fun setTimeout(czas: Int) {
        setValue("repl_timeout", czas)
    }

    fun getSerwerAdress(): String? {
        return getValue("repl_address", _defaultServerAddressIfEmpty )
    }

    fun setSerwerAdress(serwerAdress: String) {
        setValue("repl_address", serwerAdress)
    }

    fun getPort(): Int {
        return getValue("repl_port", _defaultPortIfEmpty )
    }

    fun setPort(port: Int) {
        setValue("repl_port", port)
    }

    @Throws(Exception::class)
    fun getInterval(): Int {
        val repl_interval = "repl_interval"
        val defaultIntervalTime = 0
        // A stored non-zero value wins; otherwise the parameter is used, then 30. In mode 3 all
        // fallbacks are skipped and the result may be 0. For example, in mode 1 with no
        // repl_interval stored and a parameter of 0, the result stays 0, the second read returns
        // its default of 30, and 30 is returned.
        var result: Int = getValue(repl_interval, defaultIntervalTime)
        val optionInteger = ParameterManager.getInteger(ParameterType.AutoreplicationMode, 1)
        if (optionInteger != 3) {
            if (result == 0) {
                result = ParameterManager.getInteger(ParameterType.AutoreplicationcIntervalMinutes, defaultIntervalTime)
            }
            if (result == 0) {
                result = getValue(repl_interval, _defaultIntervalTime)
            }
            if (result == 0) {
                result = _defaultIntervalTime
            }
        }
        return result
    }

    @Throws(Exception::class)
    fun setInterval(intervalMinutes: Int) {
        if (!isReplicated()) {
            // Writes only when DatabaseInfo.find() returns a record whose isEmpty is false. With
            // no record, or an empty one, nothing happens, and a write still needs Save.
            setValue("repl_interval", intervalMinutes)
        }
    }

    @Throws(Exception::class)
    private fun isReplicated(): Boolean {
        val databaseInfo = DatabaseInfo.find()
        return if (databaseInfo != null) databaseInfo.isEmpty else
            true

    }

    fun getListOfServerAddressAdapter(): ArrayAdapter<*> {
        val sListofAddressess = getValue("repl_address_array", "")
        val listOfSpecifiedAddressess = (sListofAddressess ?: "" ).split(regularExpression).toTypedArray()
        return ArrayAdapter<String?>(_context!!, R.layout.auto_complete_text_box_list, listOfSpecifiedAddressess)
    }

    /**
     * New entries are appended: with "a;b" stored, adding " c " gives "a;b;c". An existing
     * non-blank entry is not added twice.
     */
    fun addAddressToList(address: String) {
        val trimmedAddress = address.trim()
        val tmpSplitedAddresses = getValue("repl_address_array", "") ?: ""
        val listOfSpecifiedAddressess = (tmpSplitedAddresses).split(regularExpression).toTypedArray()
        for (existingAddress in listOfSpecifiedAddressess) {
            if (existingAddress == trimmedAddress) {
                if (trimmedAddress.length > 0) return
            }
        }
        var result = ""
        result += tmpSplitedAddresses
        if (tmpSplitedAddresses.isNotEmpty()) {
            result += regularExpression
        }
        result += trimmedAddress
        setValue("repl_address_array", result)
    }

    /**
     * Commits first, so the values read back here are the saved ones. The timeout is passed in
     * milliseconds, so 90 becomes 90000.
     */
    override fun Save() {
        super.Save()
        Configuration.setReplicationServerPort(getPort())
        Configuration.setReplicationServerAddress(getSerwerAdress())
        Configuration.setConnectionTimeout(getTimeout() * 1000)
    }
}
