/*
 * Offer print options that add price, discount, PKWiU and CN code flags. They are stored in their
 * own preferences file, so the same key names do not clash with other document kinds.
 */
package pl.zallatia.android.wapromobile.printing.printOptions

import android.content.Context

class PrintOptionsOfferDoc : PrintOptionsBase {

    //Protected
    protected var _printPrices: Boolean = false
    protected var _printDiscount:Boolean = false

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

    var isPrintDiscount: Boolean
        get() = _printDiscount
        set(printDiscount) {
            _printDiscount = printDiscount
        }

    /**
     * The base init has already created and filled pref; absent keys give prices on and the other
     * three flags off.
     */
    constructor(context: Context) : super(context, "WAPROMOBILE_PREFS_PRINT_OFFER") {
        //add custom read prefs code
        _printPrices = pref!!.getValue("PrintPrices", true)
        _printDiscount = pref!!.getValue("PrintDiscount", false)
        _printPKWiU = pref!!.getValue("PrintPKWiU", false)
        _printCNCode = pref!!.getValue("PrintCNCode", false)
    }

    /**
     * Keys are set before super.Save because the base ends with pref.Save(), which commits them
     * together with the shared settings.
     */
    override fun Save() {
        //add custom save prefs code
        pref!!.setValue("PrintPrices", _printPrices)
        pref!!.setValue("PrintPKWiU", _printPKWiU)
        pref!!.setValue("PrintCNCode", _printCNCode)
        pref!!.setValue("PrintDiscount", _printDiscount)

        //call super save prefs code
        super.Save()
    }

}
