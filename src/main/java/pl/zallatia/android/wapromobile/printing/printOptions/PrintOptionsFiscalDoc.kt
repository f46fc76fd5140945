/*
 * Fiscal print options that load the base settings from their own file but never save changes and
 * accept any copy count.
 */
package pl.zallatia.android.wapromobile.printing.printOptions

import android.content.Context

class PrintOptionsFiscalDoc(context: Context) : PrintOptionsBase(context, "WAPROMOBILE_PREFS_PRINT_FISKAL") {
    override fun Save() {
        //ustawienia nie są zapisywane
    }

    override fun Validate(): Boolean {
        return true
    }
}
