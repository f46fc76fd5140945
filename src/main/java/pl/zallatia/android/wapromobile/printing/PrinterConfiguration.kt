/*
 * Holds a set of printer settings in memory, reads them from a PrinterConfigurationPref store when
 * constructed, and writes them back when save is called. Every setter except the two MAC address
 * setters stores its field and then reports the change through onPropertyChange and modified from
 * the base entity. Setters whose value changes what other settings mean also push fresh visibility
 * rules through onPropertyBehaviorChange. Those rules come from getBehaviors, which recomputes
 * them from the current printer type, protocol and connection type on each call. So a setter must
 * assign its field before asking for behaviours.
 */
package pl.zallatia.android.wapromobile.printing

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Validation.Behavior
import ZallaTia.Common.Validation.BehaviorType
import ZallaTia.Common.Validation.PropertyBehavior
import android.content.Context
import android.widget.ArrayAdapter
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.printing.printer.GraphicPrinterModelType
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinterModelType
import pl.zallatia.android.wapromobile.utils.connection.ConnectionType
import pl.zallatia.android.wapromobile.utils.preferences.PrinterConfigurationPref

/**
 * isFiscal is passed unchanged to the PrinterConfigurationPref constructor, so instances built
 * with different flags read and write through stores built with different flags.
 */
class PrinterConfiguration(context: Context, isFiscal: Boolean) : BasePersistanceEntityElement(null) {

    companion object {
        /**
         * This is mutable and exposed to Java as a plain static field. It is read only as the
         * fallback when no ConnectTimeout is stored, so changing it affects later loadPreferences
         * calls, not values already loaded.
         */
        @JvmField
        var DefaultConnectTimeout = 5
    }

    /**
     * loadPreferences sets this and replaces it on every reload. While it is unset, save does
     * nothing and getListOfPrinterIpAddressAdapter returns null.
     */
    private var _prefs: PrinterConfigurationPref? = null
    private var _context: Context? = null

    /**
     * These backing values stay null until loadPreferences fills them. The getters return them as
     * they are, so callers must handle null; the one exception is getDevicePort, which maps null
     * to 0.
     */
    private var _printerType: Int? = null
    private var _printerModel: Int? = null
    private var _printerGraphicModelType: Int? = null
    private var _printerThermalModelType: Int? = null
    private var _printerProtocol: Int? = null
    private var _PrintLengthA4: Boolean? = null
    private var _NoAskBeforePrintingFiscal: Boolean? = null
    private var _printSignFields: Boolean? = null
    private var _nipWarning: Boolean? = null
    private var _fiscalOptionsForFV: Boolean? = null
    private var _PrintAfterSaveFiscalDocument: Boolean? = null
    private var _PrintCopyFaktura: Int? = null
    private var _PositionBuyer: Int? = null
    private var _PositionNumber: Int? = null
    private var _codePage: Int? = null
    private var _connectionType: Int? = null
    private var _connectTimeout: Int? = null
    private var _deviceIpMacAddress: String? = null
    private var _deviceIpAddress: String? = null
    private var _devicePort: Int? = null
    private var _fiscalDeviceIpMacAddress: String? = null
    private var _blueToothCloseConnection: Boolean? = null

    /**
     * Kept so that a later loadPreferences call builds its store with the same fiscal flag the
     * constructor received.
     */
    private var _isFiscal: Boolean = false
    var printerType: Int?
        @JvmName("printerType_") get() = getPrinterType()
        @JvmName("printerType_") set(value) { setPrinterType(value) }
    val context: Context? @JvmName("context_") get() = getContext()
    val printerGraphicModelType: Int? @JvmName("printerGraphicModelType_") get() = getPrinterGraphicModelType()
    val printerThermalModelType: Int? @JvmName("printerThermalModelType_") get() = getPrinterThermalModelType()
    val codePage: Int? @JvmName("codePage_") get() = getCodePage()
    val printLengthA4: Boolean? @JvmName("printLengthA4_") get() = getPrintLengthA4()
    val connectionType: Int? @JvmName("connectionType_") get() = getConnectionType()
    val connectTimeout: Int? @JvmName("connectTimeout_") get() = getConnectTimeout()
    val deviceIpMacAddress: String? @JvmName("deviceIpMacAddress_") get() = getDeviceIpMacAddress()
    val deviceIpAddress: String? @JvmName("deviceIpAddress_") get() = getDeviceIpAddress()
    /**
     * This is non-null, unlike the other properties, because getDevicePort turns a missing port
     * into 0.
     */
    val devicePort: Int @JvmName("devicePort_") get() = getDevicePort()
    val fiscalDeviceIpMacAddress: String? @JvmName("fiscalDeviceIpMacAddress_") get() = getFiscalDeviceIpMacAddress()
    val fiscalOptionsForFV: Boolean? @JvmName("fiscalOptionsForFV_") get() = getFiscalOptionsForFV()

    /**
     * Both fields must be set before loadPreferences runs, because it returns early without a
     * context and hands the fiscal flag to the store.
     */
    init {
        _context = context
        _isFiscal = isFiscal
        loadPreferences()
    }

    /**
     * Builds a fresh store and copies every stored value into the fields, using the listed default
     * for any missing key. The key strings must match those in save exactly. Sign fields and the
     * NIP warning are stored under "_printSignFields" and "_nipWarning", which differ from the
     * names used for their change notifications.
     */
    fun loadPreferences() {
        val context = _context ?: return
        val prefs = PrinterConfigurationPref(context, _isFiscal)
        _prefs = prefs
        try {
            // Printer type goes through setPrinterType rather than a direct assignment, so loading
            // fires the same notifications and behaviour refresh as an edit. Because it runs
            // first, getBehaviors sees protocol and connection type still null and resolves them
            // to PrinterProtocol.None and ConnectionType.NONE. Any exception from the setter goes
            // to ExceptionHandler, so the remaining values still load.
            setPrinterType(prefs.getValue("PrinterType", PrinterType.KPrinterNone.getValue()))
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        _printerModel = prefs.getValue("PrinterModel", PrinterModel.Default.getValue())
        _printerProtocol = prefs.getValue("PrinterProtocol", PrinterProtocol.POSNET.getValue())
        _printerGraphicModelType = prefs.getValue("PrinterGraphicModelType", GraphicPrinterModelType.UNKNOWN.getValue())
        _printerThermalModelType = prefs.getValue("PrinterThermalModelType", ThermalPrinterModelType.UNKNOWN.getValue())
        // The code page is 3 when nothing is stored. save writes 0 instead if the field is null.
        _codePage = prefs.getValue("CodePage", 3)
        _PrintLengthA4 = prefs.getValue("PrintLengthA4", false)
        _blueToothCloseConnection = prefs.getValue("blueToothCloseConnection", false)
        _PrintAfterSaveFiscalDocument = prefs.getValue(
                "PrintAfterSaveFiscalDocument",
                false
        )
        _NoAskBeforePrintingFiscal = prefs.getValue("NoAskBeforePrintingFiscal", false)
        _PrintCopyFaktura = prefs.getValue("PrintCopyFaktura", 1)
        _PositionBuyer = prefs.getValue("PositionBuyer", 1)
        _PositionNumber = prefs.getValue("PositionNumber", 0)
        // Sign fields default to shown (true) on load, while save writes false for a null field.
        _printSignFields = prefs.getValue("_printSignFields", true)
        _fiscalOptionsForFV = prefs.getValue("FiscalOptionsForFV", false)
        _nipWarning = prefs.getValue("_nipWarning", false)

        _connectionType = prefs.getValue("ConnectionType", ConnectionType.NONE.getValue())
        // The default is read from DefaultConnectTimeout at call time, so it is 5 unless that
        // field has been changed.
        _connectTimeout = prefs.getValue("ConnectTimeout", DefaultConnectTimeout)
        _deviceIpMacAddress = prefs.getValue("DeviceIpMacAddress", null)
        _deviceIpAddress = prefs.getValue("DeviceIpAddress", null)
        // The port is 9100 when nothing is stored. getDevicePort falls back to 0 only if the field
        // itself is null.
        _devicePort = prefs.getValue("DevicePort", 9100)
        _fiscalDeviceIpMacAddress = prefs.getValue("FiscalDeviceIpMacAddress", null)
    }

    /**
     * Writes every field back under the keys loadPreferences reads, with null numbers saved as 0
     * and null flags as false. For example, a null _codePage is written as 0, and the next load
     * then reads 0 rather than the default 3. Nothing happens if no store has been built.
     */
    fun save() {
        val prefs: PrinterConfigurationPref? = _prefs
        if (prefs != null) {
            prefs.setValue("PrinterType", _printerType ?: 0)
            prefs.setValue("PrinterModel", _printerModel ?: 0)
            prefs.setValue("PrinterProtocol", _printerProtocol ?: 0)
            prefs.setValue("PrinterGraphicModelType", _printerGraphicModelType ?: 0)
            prefs.setValue("PrinterThermalModelType", _printerThermalModelType ?: 0)
            prefs.setValue("CodePage", _codePage ?: 0)
            prefs.setValue("PrintLengthA4", _PrintLengthA4 ?: false)
            prefs.setValue("blueToothCloseConnection", _blueToothCloseConnection ?: false)
            prefs.setValue(
                    "PrintAfterSaveFiscalDocument",
                    _PrintAfterSaveFiscalDocument ?: false
            )
            prefs.setValue("NoAskBeforePrintingFiscal", _NoAskBeforePrintingFiscal ?: false)
            prefs.setValue("_printSignFields", _printSignFields ?: false)
            prefs.setValue("FiscalOptionsForFV", _fiscalOptionsForFV ?: false)
            prefs.setValue("_nipWarning", _nipWarning ?: false)
            prefs.setValue("PrintCopyFaktura", _PrintCopyFaktura ?: 0)
            prefs.setValue("PositionBuyer", _PositionBuyer ?: 0)
            prefs.setValue("PositionNumber", _PositionNumber ?: 0)
            prefs.setValue("ConnectionType", _connectionType ?: 0)
            prefs.setValue("ConnectTimeout", _connectTimeout ?: 0)
            // The address strings are passed even when null; how null is kept depends on
            // PrinterConfigurationPref.
            prefs.setValue("DeviceIpMacAddress", _deviceIpMacAddress)
            prefs.setValue("DeviceIpAddress", _deviceIpAddress)
            // On every save the current IP is also passed to addAddressToList, or empty text when
            // no IP is set.
            prefs.addAddressToList(_deviceIpAddress ?: "")
            prefs.setValue("DevicePort", _devicePort ?: 0)
            prefs.setValue("FiscalDeviceIpMacAddress", _fiscalDeviceIpMacAddress)

            prefs.Save()
        }
    }

    fun getContext(): Context? {
        return _context
    }

    fun getPrinterType(): Int? {
        return _printerType
    }

    fun getPrinterModel(): Int? {
        return _printerModel
    }

    @Throws(Exception::class)
    fun setPrinterModel(pinterModel: Int?) {
        _printerModel = pinterModel
        onPropertyChange("PrinterModel", _printerModel)
        modified()
    }

    /**
     * The type is stored first so that getBehaviors, which rereads it, computes rules for the new
     * type. The method then republishes the visibility of each setting whose rule depends on the
     * printer type. A new setting whose rule reads the printer type must be added to this list, or
     * its visibility will not update when the type changes.
     */
    @Throws(Exception::class)
    fun setPrinterType(printerType: Int?) {
        _printerType = printerType
        onPropertyChange("PrinterType", _printerType)

        modified()
        onPropertyBehaviorChange(getBehaviors("PrinterGraphicModelType"))
        onPropertyBehaviorChange(getBehaviors("PrinterThermalModelType"))
        onPropertyBehaviorChange(getBehaviors("PrinterProtocol"))
        onPropertyBehaviorChange(getBehaviors("CodePage"))
        onPropertyBehaviorChange(getBehaviors("PrintLengthA4"))
        onPropertyBehaviorChange(getBehaviors("ConnectionType"))
        onPropertyBehaviorChange(getBehaviors("ConnectTimeout"))
        onPropertyBehaviorChange(getBehaviors("DeviceIpAddress"))
        onPropertyBehaviorChange(getBehaviors("DevicePort"))

        onPropertyBehaviorChange(getBehaviors("blueToothCloseConnection"))
        onPropertyBehaviorChange(getBehaviors("PrintAfterSaveFiscalDocument"))
        onPropertyBehaviorChange(getBehaviors("NoAskBeforePrintingFiscal"))
        onPropertyBehaviorChange(getBehaviors("PrintSignFields"))
        onPropertyBehaviorChange(getBehaviors("NipWarning"))
        onPropertyBehaviorChange(getBehaviors("FiscalOptionsForFV"))
        onPropertyBehaviorChange(getBehaviors("PrintCopyFaktura"))

        onPropertyBehaviorChange(getBehaviors("PositionBuyer"))
        onPropertyBehaviorChange(getBehaviors("PositionNumber"))

        onPropertyBehaviorChange(getBehaviors("PrinterModel"))
    }

    fun getPrinterGraphicModelType(): Int? {
        return _printerGraphicModelType
    }

    @Throws(Exception::class)
    fun setPrinterGraphicModelType(printergraphicModelType: Int?) {
        _printerGraphicModelType = printergraphicModelType
        onPropertyChange("PrinterGraphicModelType", _printerGraphicModelType)
        modified()
    }

    fun getPrinterThermalModelType(): Int? {
        return _printerThermalModelType
    }

    @Throws(Exception::class)
    fun setPrinterThermalModelType(printergraphicModelType: Int?) {
        _printerThermalModelType = printergraphicModelType
        onPropertyChange("PrinterThermalModelType", _printerThermalModelType)
        modified()
    }

    fun getCodePage(): Int? {
        return _codePage
    }

    @Throws(Exception::class)
    fun setCodePage(codePage: Int?) {
        _codePage = codePage
        onPropertyChange("CodePage", _codePage)
        modified()
    }

    fun getPrinterProtocol(): Int? {
        return _printerProtocol
    }

    /**
     * Only CodePage and PrintCopyFaktura are refreshed because they are the only rules in
     * getBehaviors that read the protocol.
     */
    @Throws(Exception::class)
    fun setPrinterProtocol(protocol: Int?) {
        _printerProtocol = protocol
        onPropertyChange("PrinterProtocol", _printerProtocol)
        modified()
        onPropertyBehaviorChange(getBehaviors("CodePage"))
        onPropertyBehaviorChange(getBehaviors("PrintCopyFaktura"))
    }

    fun getPrintLengthA4(): Boolean? {
        return _PrintLengthA4
    }

    @Throws(Exception::class)
    fun setPrintLengthA4(printLengthA4: Boolean?) {
        _PrintLengthA4 = printLengthA4
        onPropertyChange("PrintLengthA4", _PrintLengthA4)
        modified()
    }

    fun getNoAskBeforePrintingFiscal(): Boolean? {
        return _NoAskBeforePrintingFiscal
    }

    @Throws(Exception::class)
    fun setNoAskBeforePrintingFiscal(b: Boolean?) {
        _NoAskBeforePrintingFiscal = b
        onPropertyChange("NoAskBeforePrintingFiscal", _NoAskBeforePrintingFiscal)
        modified()
    }

    fun getPrintSignFields(): Boolean? {
        return _printSignFields
    }

    /**
     * The notification name "NipWarning" matches the getBehaviors branch, but the value is
     * persisted under the key "_nipWarning".
     */
    @Throws(Exception::class)
    fun setNipWarning(nipWarning: Boolean?) {
        _nipWarning = nipWarning
        onPropertyChange("NipWarning", _nipWarning)
        modified()
    }

    fun getNipWarning(): Boolean? {
        return _nipWarning
    }

    /**
     * Notifies under "PrintSignFields", while save and loadPreferences use the key
     * "_printSignFields".
     */
    @Throws(Exception::class)
    fun setPrintSignFields(printSignFields: Boolean?) {
        _printSignFields = printSignFields
        onPropertyChange("PrintSignFields", _printSignFields)
        modified()
    }

    fun getFiscalOptionsForFV(): Boolean? {
        return _fiscalOptionsForFV
    }

    @Throws(Exception::class)
    fun setFiscalOptionsForFV(fiscalOptionsForFV: Boolean?) {
        _fiscalOptionsForFV = fiscalOptionsForFV
        onPropertyChange("FiscalOptionsForFV", _fiscalOptionsForFV)
        modified()
    }

    fun getPrintAfterSaveFiscalDocument(): Boolean? {
        return _PrintAfterSaveFiscalDocument
    }

    @Throws(Exception::class)
    fun setPrintAfterSaveFiscalDocument(b: Boolean?) {
        _PrintAfterSaveFiscalDocument = b
        onPropertyChange("PrintAfterSaveFiscalDocument", _PrintAfterSaveFiscalDocument)
        modified()
    }

    fun getPositionBuyer(): Int? {
        return _PositionBuyer
    }

    @Throws(Exception::class)
    fun setPositionBuyer(integer: Int?) {
        _PositionBuyer = integer
        onPropertyChange("PositionBuyer", _PositionBuyer)
        modified()
    }

    fun getPositionNumber(): Int? {
        return _PositionNumber
    }

    @Throws(Exception::class)
    fun setPositionNumber(integer: Int?) {
        _PositionNumber = integer
        onPropertyChange("PositionNumber", _PositionNumber)
        modified()
    }

    fun getPrintCopyFaktura(): Int? {
        return _PrintCopyFaktura
    }

    @Throws(Exception::class)
    fun setPrintCopyFaktura(printCopyFaktura: Int?) {
        _PrintCopyFaktura = printCopyFaktura
        onPropertyChange("PrintCopyFaktura", _PrintCopyFaktura)
        modified()
    }

    fun getblueToothCloseConnection(): Boolean? {
        return _blueToothCloseConnection
    }

    @Throws(Exception::class)
    fun setblueToothCloseConnection(blueToothCloseConnection: Boolean?) {
        _blueToothCloseConnection = blueToothCloseConnection
        onPropertyChange("blueToothCloseConnection", _blueToothCloseConnection)
        modified()
    }

    fun getConnectionType(): Int? {
        return _connectionType
    }

    /**
     * Refreshes every rule that reads the connection type, plus DevicePort, which has no branch in
     * getBehaviors and so gets the base class behaviour.
     */
    @Throws(Exception::class)
    fun setConnectionType(connectionType: Int?) {
        _connectionType = connectionType
        onPropertyChange("ConnectionType", _connectionType)
        modified()
        onPropertyBehaviorChange(getBehaviors("DeviceIpAddress"))
        onPropertyBehaviorChange(getBehaviors("DevicePort"))
        onPropertyBehaviorChange(getBehaviors("blueToothCloseConnection"))
        onPropertyBehaviorChange(getBehaviors("PrintCopyFaktura"))
        onPropertyBehaviorChange(getBehaviors("PositionBuyer"))
        onPropertyBehaviorChange(getBehaviors("PositionNumber"))
    }

    fun getConnectTimeout(): Int? {
        return _connectTimeout
    }

    @Throws(Exception::class)
    fun setConnectTimeout(connectTimeout: Int?) {
        _connectTimeout = connectTimeout
        onPropertyChange("ConnectTimeout", _connectTimeout)
        modified()
    }

    fun getDeviceIpMacAddress(): String? {
        return _deviceIpMacAddress
    }

    /**
     * Unlike most setters, this only assigns the field, with no change notification and no
     * modified call. The value reaches storage only through a later save.
     */
    fun setDeviceIpMacAddress(deviceIpMacAddress: String?) {
        _deviceIpMacAddress = deviceIpMacAddress
    }

    fun getDeviceIpAddress(): String? {
        return _deviceIpAddress
    }

    @Throws(Exception::class)
    fun setDeviceIpAddress(ip: String?) {
        _deviceIpAddress = ip
        onPropertyChange("DeviceIpAddress", _deviceIpAddress)
        modified()
    }

    /**
     * Returns 0 rather than null for a missing port. After a normal load the field holds either
     * the stored value or 9100.
     */
    fun getDevicePort(): Int {
        return _devicePort ?: 0
    }

    /**
     * Takes a non-null port, so this setter cannot clear the value back to null.
     */
    @Throws(Exception::class)
    fun setDevicePort(port: Int) {
        _devicePort = port
        onPropertyChange("DevicePort", port)
        modified()
    }

    fun getFiscalDeviceIpMacAddress(): String? {
        return _fiscalDeviceIpMacAddress
    }

    /**
     * Like setDeviceIpMacAddress, this assigns silently and persists only when save is next
     * called.
     */
    fun setFiscalDeviceIpMacAddress(fiscalDeviceIpMacAddress: String?) {
        _fiscalDeviceIpMacAddress = fiscalDeviceIpMacAddress
    }

    /**
     * Returns null when no store has been built yet; otherwise the adapter comes straight from the
     * store.
     */
    fun getListOfPrinterIpAddressAdapter(): ArrayAdapter<*>? {
        return _prefs?.getListOfPrinterIpAddressAdapter()
    }

    // Visibility of each setting depends on the printer type, protocol and connection type
    @Throws(Exception::class)
    override fun getBehaviors(propertyName: String): PropertyBehavior? {
        var behaviors: ArrayList<Behavior?>? = null
        // A missing protocol, printer type or connection type resolves to None, KPrinterNone or
        // NONE, so every rule below evaluates without null checks. With KPrinterNone every branch
        // here returns false, so all of these settings are hidden.
        val protocol = getPrinterProtocol()?.let { PrinterProtocol.getType(it) } ?: PrinterProtocol.None
        val printerType = getPrinterType()?.let { PrinterType.getType(it) } ?: PrinterType.KPrinterNone
        val enablePrinterSettings = printerType != PrinterType.KPrinterNone
        val isOtherApp = printerType == PrinterType.KOtherApplication
        // Text and PDF file output share one flag because the connection rules below treat them
        // the same way.
        val isFileBased = (printerType == PrinterType.KTextFilePrintout
                || printerType == PrinterType.KPdfFilePrintout)
        val isGraphicA4 = (printerType == PrinterType.KGraphicA4)
        val isThermal = (printerType == PrinterType.KThermal)
        val isGoogleCloud = (printerType == PrinterType.KGoogleCloudPrint)
        val isKPosnetThermal = (printerType == PrinterType.KPosnetThermal)
        val connectionType =
            getConnectionType()?.let { ConnectionType.getType(it) } ?: ConnectionType.NONE
        // Each branch returns a single Visible behaviour. A property name with no branch falls
        // through to the base class.
        when (propertyName) {
            "PrinterGraphicModelType" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(isGraphicA4)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "PrinterThermalModelType" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(isThermal)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "PrinterProtocol" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    // Shown only for KPosnetThermal; every other printer type hides the protocol
                    // choice.
                    setValue(enablePrinterSettings && isKPosnetThermal)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "PrintLengthA4" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(isThermal)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "CodePage" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    // For example, a configured printer with protocol THERMAL hides the code page,
                    // while the same printer with POSNET shows it. The identity test !== works
                    // here because enum constants are singletons.
                    setValue(enablePrinterSettings && protocol !== PrinterProtocol.THERMAL)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "blueToothCloseConnection" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(
                            enablePrinterSettings && (connectionType === ConnectionType.BLUETOOTH || isKPosnetThermal)
                    )
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "PrintAfterSaveFiscalDocument" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(enablePrinterSettings && isKPosnetThermal)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "NoAskBeforePrintingFiscal" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(enablePrinterSettings && isKPosnetThermal)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "NipWarning" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(enablePrinterSettings && isKPosnetThermal)
                })
                return PropertyBehavior(propertyName, behaviors)
            }
            "PrintSignFields" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(enablePrinterSettings && (printerType === PrinterType.KPosnetThermal))
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "FiscalOptionsForFV" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(enablePrinterSettings && isKPosnetThermal)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "PrintCopyFaktura" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(
                            enablePrinterSettings && (connectionType === ConnectionType.BLUETOOTH || isKPosnetThermal) && protocol !== PrinterProtocol.THERMAL
                    )
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "PositionBuyer" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(
                            enablePrinterSettings && (connectionType === ConnectionType.BLUETOOTH || isKPosnetThermal)
                    )
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "PositionNumber" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(
                            enablePrinterSettings && (connectionType === ConnectionType.BLUETOOTH || isKPosnetThermal)
                    )
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "PrinterModel" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(enablePrinterSettings && printerType === PrinterType.KPosnetThermal)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "ConnectionType" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(
                            enablePrinterSettings && !isFileBased && !isGoogleCloud && !isKPosnetThermal && !isOtherApp
                    )
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "ConnectTimeout" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(enablePrinterSettings && !isFileBased && !isGoogleCloud && !isOtherApp)
                })
                return PropertyBehavior(propertyName, behaviors)
            }

            "DeviceIpAddress" -> {
                behaviors = ArrayList<Behavior?>()
                behaviors.add(Behavior().apply {
                    setBehaviorType(BehaviorType.Visible)
                    setValue(
                            enablePrinterSettings && connectionType === ConnectionType.WIFI && !isFileBased
                                    && !isGoogleCloud && !isKPosnetThermal && !isOtherApp
                    )
                })
                return PropertyBehavior(propertyName, behaviors)
            }
        }

        return super.getBehaviors(propertyName)
    }

    /**
     * True only for the five listed types. The second let runs even when the stored type is null;
     * then `it` is null, matches none of them, and the result is false.
     */
    val isBluetoothPaired: Boolean
        get() = getPrinterType()?.let { PrinterType.getType(it) }
            .let {
                it == PrinterType.KTextA4 ||
                        it == PrinterType.KGraphicA4 ||
                        it == PrinterType.KThermal ||
                        it == PrinterType.KBrotherPJ622 ||
                        it == PrinterType.KPosnetThermal
            }

    /**
     * Checks the same five types with the same null handling as isBluetoothPaired, recomputed on
     * every call. A change to one list does not affect the other.
     */
    fun canUseWifi(): Boolean {
        return getPrinterType()?.let { PrinterType.getType(it) }
            .let {
                it == PrinterType.KTextA4 ||
                        it == PrinterType.KGraphicA4 ||
                        it == PrinterType.KThermal ||
                        it == PrinterType.KBrotherPJ622 ||
                        it == PrinterType.KPosnetThermal
            }
    }
}
