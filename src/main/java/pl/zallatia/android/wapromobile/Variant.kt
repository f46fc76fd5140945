/*
 * Stores the application variant in preferences and reads it back. When no value is saved, or the
 * saved value maps to no ApplicationVariant, MobileTrader is returned. Both calls create a fresh
 * VariantPref and need the Application instance to be ready.
 */
package pl.zallatia.android.wapromobile

import pl.zallatia.android.wapromobile.utils.preferences.VariantPref

object Variant {
    private var _variant: ApplicationVariant = ApplicationVariant.MobileTrader
    val variant: ApplicationVariant
        @JvmName("variant") get() = getVariant()

    @JvmStatic
    fun setVariant(variant: ApplicationVariant) {
        val pref = VariantPref(Application.getInstance().application.applicationContext)
        pref.setVariant(variant.value)
        pref.Save()
    }

    @JvmStatic
    fun getVariant(): ApplicationVariant {
        val pref = VariantPref(Application.getInstance().application.applicationContext)
        return ApplicationVariant.getApplicationVariant(pref.getVariant(_variant.value)) ?: _variant
    }


}
