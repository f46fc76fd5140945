/*
 * Order print options that add price, PKWiU and CN code flags on top of the base settings, kept in
 * their own preferences file.
 */
package pl.zallatia.android.wapromobile.printing.printOptions

import android.content.Context

class PrintOptionsOrderDoc : PrintOptionsBase {

    //Protected
    protected var _printPrices: Boolean = false

    private var _printPKWiU: Boolean = false
    var isPrintPKWiU: Boolean
        get() = _printPKWiU
        set(printPKWiU) {
            _printPKWiU = printPKWiU
        }

    private var _printCNCode: Boolean = false
    var isPrintCNCode: Boolean
        get() = _printCNCode
        set(printCNCode) {
            _printCNCode = printCNCode
        }


    var isPrintPrices: Boolean
        get() = _printPrices
        set(printPrices) {
            _printPrices = printPrices
        }

    /**
     * Absent keys give prices on, and PKWiU and CN code off.
     */
    constructor(context: Context) : super(context, "WAPROMOBILE_PREFS_PRINT_ORDER") {
        //add custom read prefs code
        _printPrices = pref!!.getValue("PrintPrices", true)
        _printPKWiU = pref!!.getValue("PrintPKWiU", false)
        _printCNCode = pref!!.getValue("PrintCNCode", false)
    }

    /**
     * Keys are set first so that the pref.Save() at the end of super.Save includes them.
     */
    override fun Save() {
        //add custom save prefs code
        pref!!.setValue("PrintPrices", _printPrices)
        pref!!.setValue("PrintPKWiU", _printPKWiU)
        pref!!.setValue("PrintCNCode", _printCNCode)

        //call super save prefs code
        super.Save()
    }

}
