/*
 * Opens the WAPROMOBILE_PREFS_SETTINGS file, the same file LangPref and ReplicationPref use.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

class EmailPref (context: Context) : BasePreferences( context, "WAPROMOBILE_PREFS_SETTINGS")
{
}
