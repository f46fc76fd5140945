/*
 * Plain BasePreferences over a file named by the caller, adding no keys.
 */
package pl.zallatia.android.wapromobile.utils.preferences

import android.content.Context

class PrintOptionsPref( context: Context, preferencesFileName: String) : BasePreferences(context, preferencesFileName) {

}
