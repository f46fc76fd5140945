/*
 * Adds nothing to BasePreferences and opens the WAPROMOBILE_PREFS_SETTINGS file shared with
 * EmailPref and ReplicationPref.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

class LangPref (context: Context) : BasePreferences( context, "WAPROMOBILE_PREFS_SETTINGS")
{
}
