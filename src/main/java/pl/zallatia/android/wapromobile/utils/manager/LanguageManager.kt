/*
 * Turns the language code number stored under "AppLangCode" in the "logData" preferences into a
 * language tag and applies it as the app's locale. activeLang and updateLang both read the
 * preference again on each call and use getLangStringCode for the mapping.
 */
package pl.zallatia.android.wapromobile.utils.manager

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

import pl.zallatia.android.wapromobile.Application

class LanguageManager {
    //region public methods
    val activeLang: String
        get() {
            val context = Application.getInstance().application.applicationContext
            val sharedPref = SharedPreferencesManager(context, "logData")
            // A missing value reads as 0, meaning no choice was saved, and Polish is then
            // reported.
            val activeLangCode = sharedPref.getInt("AppLangCode", 0)
            return if (activeLangCode != 0) {
                getLangStringCode(activeLangCode)
            } else "pl"
        }

    fun updateLang() {
        val context = Application.getInstance().application.applicationContext
        val prefs = SharedPreferencesManager(context, "logData")
        val activeLang = prefs.getInt("AppLangCode", 0)
        // With no saved choice, the current locale is left untouched.
        if (activeLang != 0) {
            val lang = getLangStringCode(activeLang)
            // The table stores Ukrainian as "ua", but Locale expects the ISO language code "uk".
            val locale = Locale(if (lang == "ua") "uk" else lang)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            val mainContext = Application.getInstance().application.baseContext
            mainContext.resources.updateConfiguration(
                config,
                mainContext.resources.displayMetrics
            )
        }
    }

    /**
     * Unknown codes, including 1, fall back to "pl".
     */
    fun getLangStringCode(langCode: Int): String {
        return when (langCode) {
            4 -> "ru"
            2 -> "en"
            5 -> "de"
            7 -> "es"
            3 -> "ua"
            6 -> "ce"
            else -> "pl"
        }
    } //endregion
}
