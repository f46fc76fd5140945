package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

/**
 * Holds application settings in their own preferences file.
 */
class AppConfigurationPref (context: Context) : BasePreferences( context, "WAPROMOBILE_PREFS_APP_CONFIG")
{
}
