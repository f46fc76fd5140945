/*
 * Saves the application version to preferences and reads it back. Bussines is used when nothing is
 * stored or the stored value is not recognized. Each call opens a new VersionPref.
 */
package pl.zallatia.android.wapromobile

import pl.zallatia.android.wapromobile.utils.preferences.VersionPref

object Version {
    private var version: ApplicationVersion = ApplicationVersion.Bussines

    @JvmStatic
    fun setVersion(version: ApplicationVersion) {
        val pref = VersionPref(Application.getInstance().application.applicationContext)
        pref.setVersion(version.value)
        pref.Save()
    }

    @JvmStatic
    fun getVersion(): ApplicationVersion {
        val pref = VersionPref(Application.getInstance().application.applicationContext)
        return ApplicationVersion.getApplicationVersion(pref.getVersion(this.version.value)) ?: version
    }


}
