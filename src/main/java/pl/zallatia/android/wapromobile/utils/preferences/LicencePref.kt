/*
 * Stores one flag under IsLicenced, which reads false until it is set; setIsLicenced needs Save
 * before the value is persisted.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

class LicencePref(context: Context) : BasePreferences(context, "WAPROMOBILE_PREFS_LICENCE_CONFIG") {
    fun isLicenced(): Boolean {
        return getValue("IsLicenced", false)
    }

    fun setIsLicenced(isLicenced: Boolean) {
        setValue("IsLicenced", isLicenced)
    }
}
