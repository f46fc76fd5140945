/*
 * Keeps one integer under the key AppVariant in its own preferences store. Callers choose the
 * fallback passed to each read.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

class VariantPref(context: Context) : BasePreferences(context, "WAPROMOBILE_PREFS_VARIANT_CONFIG") {

    fun getVariant(defaultValue: Int): Int {
        return getValue("AppVariant", defaultValue)
    }

    fun setVariant(version: Int) {
        setValue("AppVariant", version)
    }
}
