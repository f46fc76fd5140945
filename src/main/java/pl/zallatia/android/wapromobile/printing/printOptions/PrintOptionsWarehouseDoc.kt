/*
 * Holds the warehouse document print options: four on/off flags (prices, PKWiU, CN code, barcode)
 * loaded from preferences when constructed and written back by Save. Setters change only the
 * in-memory fields, so Save must be called for a change to persist.
 */
package pl.zallatia.android.wapromobile.printing.printOptions

import android.content.Context
import pl.zallatia.android.wapromobile.printing.IndexPrintMode

class PrintOptionsWarehouseDoc(context: Context) : PrintOptionsBase(context, "WAPROMOBILE_PREFS_PRINT_WAREHOUSE") {
    protected var _printPrices: Boolean = false
    private var _printPKWiU: Boolean = false
    private var _printCNCode: Boolean = false
    private var _printBarcode: Boolean = false

    init {
        // A stored KDontPrint index mode is replaced with KPrintCatalogueIndex on every
        // construction.
        if (getIndexPrintMode() == IndexPrintMode.KDontPrint) {
            setIndexPrintMode(IndexPrintMode.KPrintCatalogueIndex)
        }

        // Prices default to printed when no value is stored; the other three flags default to off.
        this._printPrices = pref!!.getValue("PrintPrices", true)
        _printPKWiU = pref!!.getValue("PrintPKWiU", false)
        _printCNCode = pref!!.getValue("PrintCNCode", false)
        _printBarcode = pref!!.getValue("PrintBarcode", false)
    }

    var isPrintPrice: Boolean
        get() = _printPrices
        set(printPrice) {
            this._printPrices = printPrice
        }

    var isPrintCNCode: Boolean
        get() = this._printCNCode
        set(printCNCode) {
            this._printCNCode = printCNCode
        }

    var isPrintPKWiU: Boolean
        get() = this._printPKWiU
        set(printPKWiU) {
            this._printPKWiU = printPKWiU
        }

    fun setPrintBarcode(printBarcode: Boolean) {
        this._printBarcode = printBarcode
    }

    fun isPrintBarcode(): Boolean {
        return this._printBarcode
    }


    /**
     * Writes its own four keys before the base class's Save runs.
     */
    override fun Save() {
        pref!!.setValue("PrintPrices", this._printPrices)
        pref!!.setValue("PrintPKWiU", this._printPKWiU)
        pref!!.setValue("PrintCNCode", this._printCNCode)
        pref!!.setValue("PrintBarcode", this._printBarcode)
        super.Save()
    }
}
