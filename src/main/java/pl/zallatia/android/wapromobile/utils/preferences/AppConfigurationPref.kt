package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

/**
 * Holds application settings in their own preferences file.
 */
class AppConfigurationPref (context: Context) : BasePreferences( context, "WAPROMOBILE_PREFS_APP_CONFIG")
{
	/** Addresses of the outside services; a setting points one at another machine (e.g. a stand-in on this one). */
	fun getGusUrl(): String = getValue("gus_url", "https://wyszukiwarkaregon.stat.gov.pl/wsBIR/UslugaBIRzewnPubl.svc")!!
	fun getViesUrl(): String = getValue("vies_url", "https://ec.europa.eu/taxation_customs/vies/services/checkVatService")!!
	fun getAiUrl(): String = getValue("ai_url", "https://api.openai.com/v1/chat/completions")!!
	fun getTouchUrl(): String = getValue("touch_url", "https://touchinit.example/touchdata/")!!
}
