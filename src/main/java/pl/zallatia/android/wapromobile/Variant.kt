package pl.zallatia.android.wapromobile

import pl.zallatia.android.wapromobile.utils.preferences.VariantPref

object Variant {
    private var variant: ApplicationVariant = ApplicationVariant.MobileTrader

    @JvmStatic
    fun setVariant(variant: ApplicationVariant) {
        val pref = VariantPref(Application.getInstance().application.applicationContext)
        pref.setVariant(variant.value)
        pref.Save()
    }

    @JvmStatic
    fun getVariant(): ApplicationVariant {
        val pref = VariantPref(Application.getInstance().application.applicationContext)
        return ApplicationVariant.getApplicationVariant(pref.getVariant(this.variant.value)) ?: variant
    }


}
