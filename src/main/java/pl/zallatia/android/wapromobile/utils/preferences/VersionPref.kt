/*
 * Keeps one integer under the key AppVersion in its own preferences store. Callers choose the
 * fallback passed to each read.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

class VersionPref(context: Context) : BasePreferences(context, "WAPROMOBILE_PREFS_VERSION_CONFIG") {

    fun getVersion(defaultValue: Int): Int {
        return getValue("AppVersion", defaultValue)
    }

    fun setVersion(version: Int) {
        setValue("AppVersion", version)
    }
}
