/*
 * Trade document print options that add discount, PKWiU, CN code, original/copy title and
 * warehouse document flags, loaded from and saved to their own preferences file. The constructor
 * reads these flags after the base init has loaded the shared settings. Save writes them before
 * handing off to the base commit.
 */
package pl.zallatia.android.wapromobile.printing.printOptions

import android.content.Context

class PrintOptionsTradeDoc : PrintOptionsBase {

    //Protected
    protected var _printDiscount: Boolean = false

    protected var _printPKWiU: Boolean = false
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

    protected var _printTitleOrginalOrCopy: Boolean = false

    /**
     * Stored under the key PrintTitleOrginalOrCopy, spelled as here; renaming the key loses saved
     * values.
     */
    fun setPrintTitleOrginalOrCopy(printTitleOrginalOrCopyt: Boolean) {
        _printTitleOrginalOrCopy = printTitleOrginalOrCopyt
    }

    fun isPrintTitleOrginalOrCopyt(): Boolean {
        return _printTitleOrginalOrCopy
    }

    protected var _printWarehouseDocument: Boolean = false
    var isPrintWarehouseDocument: Boolean
        get() = _printWarehouseDocument
        set(printWarehouseDocument) {
            _printWarehouseDocument = printWarehouseDocument
        }

    var isPrintDiscount: Boolean
        get() = _printDiscount
        set(printDiscount) {
            _printDiscount = printDiscount
        }

    /**
     * Absent keys give discount on and the other four flags off, unlike offers, where discount
     * defaults to off.
     */
    constructor(context: Context) : super(context, "WAPROMOBILE_PREFS_PRINT_TRADE") {
        //add custom read prefs code
        _printDiscount = pref!!.getValue("PrintDiscount", true)
        _printPKWiU = pref!!.getValue("PrintPKWiU", false)
        _printTitleOrginalOrCopy = pref!!.getValue("PrintTitleOrginalOrCopy", false)
        _printWarehouseDocument = pref!!.getValue("PrintWarehouseDocument", false)
        _printCNCode = pref!!.getValue("PrintCNCode", false)
    }

    /**
     * Same order rule as the other options: set the keys, then super.Save commits them with the
     * base values.
     */
    override fun Save() {
        //add custom save prefs code
        pref!!.setValue("PrintDiscount", _printDiscount)
        pref!!.setValue("PrintPKWiU", _printPKWiU)
        pref!!.setValue("PrintCNCode", _printCNCode)
        pref!!.setValue("PrintTitleOrginalOrCopy", _printTitleOrginalOrCopy)
        pref!!.setValue("PrintWarehouseDocument", _printWarehouseDocument)

        //call super save prefs code
        super.Save()
    }

}
