/*
 * Holds the print settings that every document kind shares and persists them through
 * PrintOptionsPref, in the preferences file the subclass names. The init block loads the saved
 * values before any subclass constructor body runs, so subclasses can read their extra keys from
 * pref straight away. Save copies the fields back under fixed keys and commits them; subclasses
 * store their own keys first and then call it. Printer type, print-to-file and end empty lines are
 * not stored, so they start fresh on each instance.
 */
package pl.zallatia.android.wapromobile.printing.printOptions

import android.content.Context
import android.widget.Toast
import pl.zallatia.android.wapromobile.printing.IndexPrintMode
import pl.zallatia.android.wapromobile.printing.PrinterType
import pl.zallatia.android.wapromobile.utils.preferences.PrintOptionsPref

open class PrintOptionsBase(context: Context, preferencesFileName: String) {



    /**
     * Null until ReadPrefs fills it from the stored value, which defaults to KDontPrint's value
     * when the key is absent.
     */
    protected var _indexPrintMode: IndexPrintMode? = null

    fun getIndexPrintMode(): IndexPrintMode? {
        return _indexPrintMode
    }

    /**
     * ustawiamy indexPrintMode
     */
    fun setIndexPrintMode(iIndexPrintMode: IndexPrintMode) {
        _indexPrintMode = iIndexPrintMode
    }

    protected var _printProductName2: Boolean = false

    /**
     * Stored under the key PrintProductName, not PrintProductName2; renaming either side loses
     * saved settings.
     */
    var isPrintProductName2: Boolean
        get() = _printProductName2
        set(printProductName2) {
            _printProductName2 = printProductName2
        }

    protected var _documentRemarks: Boolean = false
    var isDocumentRemarks: Boolean
        get() = _documentRemarks
        set(documentRemarks) {
            _documentRemarks = documentRemarks
        }

    protected var _printDetailRemarks: Boolean = false
    var isPrintDetailRemarks: Boolean
        get() = _printDetailRemarks
        set(printDetailRemarks) {
            _printDetailRemarks = printDetailRemarks
        }

    protected var _numOfCopies: Int = 0
    var numOfCopies: Int
        get() = _numOfCopies
        set(numOfCopies) {
            _numOfCopies = numOfCopies
        }

    protected var _pauseAfterFormFeed: Boolean = false
    var isPauseAfterFormFeed: Boolean
        get() = _pauseAfterFormFeed
        set(pauseAfterFormFeed) {
            _pauseAfterFormFeed = pauseAfterFormFeed
        }

    protected var _useColors: Boolean = false
    /**
     * Not read or saved, so it is false on every new instance until set.
     */
    protected var _printToFile: Boolean = false

    var isPrintToFile: Boolean
        get() = _printToFile
        set(printToFile) {
            _printToFile = printToFile
        }

    /**
     * Read-only property; change it through setUseColor. Saved under UseColors and true when the
     * key is absent.
     */
    val isUseColors: Boolean
        get() = _useColors

    fun setUseColor(useColors: Boolean) {
        _useColors = useColors
    }

    /**
     * Defaults to 2 and lives only in memory; it is never written to preferences.
     */
    private var _countEndEmptyLine: Int = 2

    /**
     * ilość pustych linii na końcu całego wydruku
     */
    var countEndEmptyLine: Int
        get() = _countEndEmptyLine
        set(countEndEmptyLine) {
            _countEndEmptyLine = countEndEmptyLine
        }

    /**
     * Printing to file gives one copy; otherwise the stored count is used, e.g. numOfCopies 3 with
     * printToFile true gives 1. The range is checked only in Validate.
     */
    internal fun GetNumOfCopiesToPrint(): Int {
        return if (_printToFile) 1 else _numOfCopies
    }

    /**
     * Not persisted; null until setPrinterType is called, as StreamPdfGenerator does before it
     * builds a print.
     */
    protected var _printerType: PrinterType? = null

    fun getPrinterType(): PrinterType? {
        return _printerType
    }

    /**
     * ustawiamy typ drukarki do którego zostanie wysłana lista informacji do wydrukowania
     */
    fun setPrinterType(printerType: PrinterType) {
        _printerType = printerType
    }

    private var _printDeposit: Boolean = false;

    var isPrintDeposit: Boolean
        get() = _printDeposit
        set(printDeposit) {
            _printDeposit = printDeposit
        }

    private var _printKSeF : Boolean = false

    var isPrintKSeF: Boolean
        get() = _printKSeF
        set(printKSeF) {
            _printKSeF = printKSeF
        }

    private var _context: Context
    protected var pref: PrintOptionsPref? = null
    val context: Context
        get() = _context

    init {
        this._context = context;
        pref = PrintOptionsPref(_context, preferencesFileName);
        ReadPrefs()
    }

    /**
     * Absent keys fall back to the given defaults: one copy, colours on, index mode KDontPrint and
     * the other flags off.
     */
    private fun ReadPrefs() {
        _indexPrintMode = IndexPrintMode.getType(pref!!.getValue("IndexPrintMode", IndexPrintMode.KDontPrint.getValue()));
        _printProductName2 = pref!!.getValue("PrintProductName", false);
        _documentRemarks = pref!!.getValue("DocumentRemarks", false);
        _printDetailRemarks = pref!!.getValue("PrintDetailRemarks", false);
        _numOfCopies = pref!!.getValue("NumOfCopies", 1);
        _pauseAfterFormFeed = pref!!.getValue("PauseAfterFormFeed", false);
        _useColors = pref!!.getValue("UseColors", true);
        _printDeposit = pref!!.getValue("PrintDeposit", false);
        _printKSeF = pref!!.getValue("PrintKSeF", false);

    }

    open fun Save() {
        if (pref != null) {
            // A null index mode is saved as KDontPrint, so a value is always written for this key.
            pref!!.setValue("IndexPrintMode", (_indexPrintMode ?: IndexPrintMode.KDontPrint).getValue());
            pref!!.setValue("PrintProductName", _printProductName2);
            pref!!.setValue("DocumentRemarks", _documentRemarks);
            pref!!.setValue("PrintDetailRemarks", _printDetailRemarks);
            pref!!.setValue("NumOfCopies", _numOfCopies);
            pref!!.setValue("PauseAfterFormFeed", _pauseAfterFormFeed);
            pref!!.setValue("UseColors", _useColors);
            pref!!.setValue("PrintDeposit", _printDeposit);
            pref!!.setValue("PrintKSeF", _printKSeF);
            // Commits all values; subclasses set their keys before calling this, so those keys are
            // committed in the same call.
            pref!!.Save()
        }
    }


    /**
     * Accepts 1 to 6 copies inclusive. For 0 or 7 it shows a long Toast on the stored context and
     * returns false. A Toast must be shown from a thread with a Looper, normally the main thread.
     */
    open fun Validate(): Boolean {
        if (_numOfCopies < 1 || _numOfCopies > 6) {
            Toast.makeText(_context, msgNumOfCopies, Toast.LENGTH_LONG).show();
            return false
        }

        return true
    }

    companion object {
        private val msgNumOfCopies: CharSequence = "Liczba egzemplarzy musi zawierać się w przedziale od 1 do 6";
    }

}
