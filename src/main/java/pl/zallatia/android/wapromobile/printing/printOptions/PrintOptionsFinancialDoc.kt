package pl.zallatia.android.wapromobile.printing.printOptions

import android.content.Context

class PrintOptionsFinancialDoc : PrintOptionsBase {

    private var _printDocDetails: Boolean = false

    var isPrintDocDetails: Boolean
        get() = _printDocDetails
        set(printDocDetails) {
            _printDocDetails = printDocDetails
        }

    /**
     * This runs after the base init, so pref is already set and the shared keys are already
     * loaded.
     */
    constructor(context: Context) : super(context, "WAPROMOBILE_PREFS_PRINT_FINANCIAL") {
        //add custom read prefs code
        _printDocDetails = pref!!.getValue("PrintDocDetails", false);

    }

    /**
     * The subclass key is written first, then base Save writes the shared keys.
     */
    override fun Save() {
        //add custom save prefs code
        pref!!.setValue("PrintDocDetails", _printDocDetails);

        //call super save prefs code
        super.Save();

    }

}
