/*
 * Lets the user adjust print options for a batch of checked documents and then sends them down one
 * of several output paths. load() picks a printer configuration, derives the fiscal and cloud
 * flags, creates a Bluetooth or Wi-Fi helper and the options object, and builds the view; the
 * button then runs checks and calls handlePrintButton, which validates and confirms before
 * continuePrint opens a connection and starts a print task. Device setup runs through permission
 * requests, system screens and background tasks whose callbacks re-enter chooseDeviceMethod or
 * handlePrintButton, carrying the print intent in _print or in the request code. _connection,
 * _progressBar and the Wi-Fi attempt guards are shared across these steps, and background results
 * come back as HandlerMessage codes on three main-looper handlers. Mail-only mode first creates
 * attachments, then sends them through the system mail app or ExecMailSenderTask.
 */
package pl.zallatia.android.wapromobile.activity.printing

import ZallaTia.Common.Component.IComponentData
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.RadioButtons.RadioButton
import ZallaTia.Controls.RadioButtons.SegmentedControl
import ZallaTia.Controls.TextBox.NumericTextBox
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MenuItem.OnMenuItemClickListener
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.printing.ExecPrintingTask
import pl.zallatia.android.wapromobile.printing.IndexPrintMode
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.PrinterType
import pl.zallatia.android.wapromobile.printing.fiskalPrinter.ExecFiscalPrintingTask
import pl.zallatia.android.wapromobile.printing.googleCloudPrint.CloudPrintManager
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsBase
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsFinancialDoc
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsOfferDoc
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsOrderDoc
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsTradeDoc
import pl.zallatia.android.wapromobile.printing.printOptions.PrintOptionsWarehouseDoc
import pl.zallatia.android.wapromobile.printing.printer.GraphicPrinterModelType
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinterModelType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.service.Connectivity
import pl.zallatia.android.wapromobile.utils.AndroidOsVersions
import pl.zallatia.android.wapromobile.utils.HandlerMessage
import pl.zallatia.android.wapromobile.utils.Mail.DocumentCube
import pl.zallatia.android.wapromobile.utils.Mail.ExecCreateAttachmentTask
import pl.zallatia.android.wapromobile.utils.Mail.ExecMailSenderTask
import pl.zallatia.android.wapromobile.utils.Mail.MailSenderManager
import pl.zallatia.android.wapromobile.utils.Mail.MailValidate
import pl.zallatia.android.wapromobile.utils.bluetooth.BluetoothManager
import pl.zallatia.android.wapromobile.utils.connection.BluetoothConnection
import pl.zallatia.android.wapromobile.utils.connection.ConnectionType
import pl.zallatia.android.wapromobile.utils.connection.ExecConnectionTask
import pl.zallatia.android.wapromobile.utils.connection.ExecWifiNetworkConnectionTask
import pl.zallatia.android.wapromobile.utils.connection.ExecWifiTurnOnTask
import pl.zallatia.android.wapromobile.utils.connection.IConnection
import pl.zallatia.android.wapromobile.utils.connection.WifiConnection
import pl.zallatia.android.wapromobile.utils.connection.WifiWorkTask
import pl.zallatia.android.wapromobile.utils.manager.EmailManager

/**
 * Print options screen for one or more checked documents of a single type. It prints them,
 * fiscalizes receipts and invoices on a KPosnetThermal printer, sends them to cloud print, or
 * mails them as attachments. Input arrives as container data under WindowType.PrinterOptions, and
 * after recreation the document type and the mail flag come back from the bundle and the checked
 * document list from the retained instance.
 */
class PrintOptionsActivity : BaseActivity() {
    /**
     * Looked up lazily from R.id.btn_back by initToolbarNavigateButtons; stays null when the
     * current layout has no such view.
     */
    private var btnBack: AppCompatImageButton? = null
    /**
     * Holds the last checked radio id. Radio ids are set to IndexPrintMode values, so this is
     * always a mode value, starting at KDontPrint.
     */
    private var _selectedSegmentId: Int = IndexPrintMode.KDontPrint.value

    /**
     * Set by showConfiguration. The next onStart re-runs load once so edited printer or mail
     * settings take effect, and then clears it.
     */
    private var _reloadActivity = false
    /**
     * Set once the system mail app has been launched. The next onStart finishes the activity, so
     * returning from the mail app closes this screen.
     */
    private var _closeActivityIfOnStart = false
    /**
     * Raised with each reload in onStart and consumed by onWindowFocusChanged, which reapplies
     * system bar padding to the rebuilt root only when this is set.
     */
    private var _pendingInsetsReapply = false
    /**
     * Root RelativeLayout from the latest createView; each reload replaces it.
     */
    private var _contentContainer: View? = null
    private var _context: Context? = null
    /**
     * One progress dialog shared by the mail, connection and print steps. showProgressDialog
     * retitles an existing one instead of stacking a second, and the error paths dismiss it and
     * null the field.
     */
    private var _progressBar: ProgressDialog? = null
    /**
     * Set only by load when a non-fiscal Wi-Fi connection is configured; closeConnection does not
     * clear it, so it stays set after a later load.
     */
    private var _wifiManager: WifiManager? = null

    /**
     * Printer link built lazily by continuePrint and reused by later prints until closeConnection
     * disconnects and drops it.
     */
    private var _connection: IConnection? = null
    /**
     * One-shot guards for chooseDeviceMethod: it tries to switch Wi-Fi on, and to join a saved
     * network, at most once each before it falls back to Wi-Fi settings. handlePrintInnerMethod
     * resets both at the start of each print.
     */
    private var _triedToEnableWifi: Boolean = false
    private var _triedToConnectWifiNetwork: Boolean = false
    /**
     * Whether the pending device flow should end in printing. Permission callbacks carry only a
     * request code, so onRequestPermissionsResult reads this to resume with the same intent.
     */
    private var _print: Boolean = false
    /**
     * Created by load for fiscal printing or a Bluetooth connection. When it is set,
     * handlePrintInnerMethod and chooseDeviceMethod take their Bluetooth branch first.
     */
    private var _blueToothManager: BluetoothManager? = null

    /**
     * The controls below are created per document type in createControl, so any of them may stay
     * null. fillControlsValue, setOptions and the view builders check the optional ones before
     * use.
     */
    private var _segmentControl: SegmentedControl? = null
    private var _radioNoPrint: RadioButton? = null
    private var _radioKatalog: RadioButton? = null
    private var _radioHandl: RadioButton? = null
    private var _checkBoxName: CheckBox? = null
    private var _checkBoxRemarks: CheckBox? = null
    private var _checkBoxCNCode: CheckBox? = null
    private var _checkBoxPKWiU: CheckBox? = null
    private var _checkBoxPauseAfterFormFeed: CheckBox? = null
    private var _checkBoxPrintToFile: CheckBox? = null
    private var _checkBoxUseColors: CheckBox? = null
    private var _saveButton: Button? = null
    /**
     * Integer type code taken from the first checked document. Every type switch decodes it with
     * DocumentType.getType.
     */
    private var _documentTyp: Int? = null
    /**
     * True for PDF-file and other-application printers and for cloud print; only then is the
     * colour checkbox added to the options view.
     */
    private var _showUseColors: Boolean = false
    /**
     * Mail-only mode, read from the PrintToTextFile entry. It forces print-to-file, suppresses
     * connection setup and device menu items, and turns the button into Send.
     */
    private var _onlyMailOption: Boolean = false
    private var _checkBoxCustomOptions: CheckBox? = null
    private var _checkBoxDetailRemarks: CheckBox? = null
    private var _checkBoxDiscountOptions: CheckBox? = null
    private var _checkBoxWarehouseDocument: CheckBox? = null
    private var _checkBoxTitleOrginalOrCopy: CheckBox? = null
    private var _checkBoxPrintDeposit: CheckBox? = null
    private var _checkBoxBarcode: CheckBox? = null
    /**
     * Options object matching the document type, created by initializeDocumentOptions; null for
     * types that method does not map.
     */
    private var _options: PrintOptionsBase? = null
    /**
     * Documents to process; the screen treats them as one type, the first one's. Survives
     * configuration changes through onRetainCustomNonConfigurationInstance.
     */
    private var _listCheckedDocuments: MutableList<DocumentCube>? = null

    private var _checkBoxPrintPosDoc: CheckBox? = null
    private var _checkBoxKSeF: CheckBox? = null

    /**
     * True only for a Paragon or Faktura on a KPosnetThermal printer. It switches device selection
     * to the fiscal address, forces a Bluetooth connection and sends printing to
     * ExecFiscalPrintingTask.
     */
    private var _runFiskalPrintOption: Boolean = false

    private var _textBoxNumOfCopies: NumericTextBox? = null

    /**
     * Replaced by each load, possibly twice, depending on the document type and the fiscal
     * settings read from the first set.
     */
    private var _printerConfig: PrinterConfiguration? = null
    /**
     * Cloud print for non-Paragon documents when the printer type is KGoogleCloudPrint outside
     * mail-only mode; continuePrint hands off to CloudPrintManager before any connection work.
     */
    private var _runGoogleCloudPrintOption: Boolean = false

    /**
     * Asked on button presses that may print to a device. On API 31+ it requests any missing scan,
     * connect or advertise permission under REQUEST_PRINT_BT_PERMISSIONS and reports false. The
     * grant callback then re-clicks the save button so the full flow restarts. Below API 31 it is
     * always true.
     */
    private val checkPerms: Boolean
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val missingPermissions: MutableList<String?> = ArrayList<String?>()
                if (ActivityCompat.checkSelfPermission(_context!!, Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
                }
                if (ActivityCompat.checkSelfPermission(_context!!, Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                }
                if (ActivityCompat.checkSelfPermission(_context!!, Manifest.permission.BLUETOOTH_ADVERTISE)
                    != PackageManager.PERMISSION_GRANTED
                ) {
                    missingPermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE)
                }

                // An empty list means all three are already granted, so the click goes on in the
                // same call.
                if (!missingPermissions.isEmpty()) {
                    ActivityCompat.requestPermissions(
                        this as Activity,
                        missingPermissions.toTypedArray<String?>(),
                        REQUEST_PRINT_BT_PERMISSIONS
                    )
                    return false
                }
            }
            return true
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setWindowTitle(PrintOptionsTitleText)
        this.setDisplayHomeAsUpEnabled(true)
        _context = this
        MailSenderManager.deleteMailTemp()
        try {
            // A fresh start comes with EntityData under WindowType.PrinterOptions; when none is
            // found, the bundle path below is tried instead.
            val controller =
                (application as WaproMobileApplication).getContainerData(
                    WindowType.PrinterOptions.value
                ) as EntityData?
            if (controller != null) {
                val entity: Entity = Entity(EntityType.Document.value)
                // Without a ListCheckedDoc entry nothing is loaded and the screen stays empty.
                if (controller.isEntityValueFromDataCollection(
                        "ListCheckedDoc",
                        entity
                    )
                ) {
                    if (controller.isEntityValueFromDataCollection(
                            "PrintToTextFile",
                            entity
                        )
                    ) {
                        // A missing or null PrintToTextFile value counts as false, which means
                        // normal printing.
                        val onlyMailOption: Boolean =
                            (controller.getValue(entity, "PrintToTextFile") as Boolean?) ?: false
                        this._onlyMailOption = onlyMailOption
                    }


                    // The type comes from element 0 only. An empty or null list throws here, and
                    // the outer catch reports it before load runs, so the screen stays empty.
                    _listCheckedDocuments =
                        controller.getValue(
                            entity,
                            "ListCheckedDoc"
                        ) as MutableList<DocumentCube>?
                    _documentTyp = _listCheckedDocuments!![0].documentType


                    // load must come after the type is known, because the configuration choice,
                    // the options class and the view all branch on _documentTyp.
                    load()
                }
            } else {
                // The bundle carries the type and the mail flag; the checked document list is the
                // one the previous instance retained.
                if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DOCUMENT_TYPE)) {
                    _documentTyp = savedInstanceState.getInt(KEY_DOCUMENT_TYPE)
                    _onlyMailOption = savedInstanceState.getBoolean(KEY_ONLY_MAIL_OPTION)
                    // This is null after the process was killed, because a retained object
                    // survives only a configuration-change recreation.
                    _listCheckedDocuments = lastCustomNonConfigurationInstance as MutableList<DocumentCube>?
                    try {
                        load()
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
            }
        } catch (lex: LibraryException) {
            ExceptionHandler.handleException(lex)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Handles two returns to this screen: from the configuration screen, which needs a full
     * reload, and from the mail app, which ends the activity. Both flags are set elsewhere in this
     * class.
     */
    override fun onStart() {
        if (_reloadActivity) {
            _reloadActivity = false
            // The rebuilt view needs its inset padding, which onWindowFocusChanged applies on API
            // 35 and later.
            _pendingInsetsReapply = true
            try {
                this.load()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
        if (_closeActivityIfOnStart) {
            // finish is only requested here; super.onStart still runs and this start completes.
            this.finish()
        }
        super.onStart()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is written until _documentTyp is set, so a screen that never loaded also
        // restores to nothing.
        if (_documentTyp != null) {
            outState.putInt(KEY_DOCUMENT_TYPE, _documentTyp as Int)
            outState.putBoolean(KEY_ONLY_MAIL_OPTION, _onlyMailOption)
        }
    }

    /**
     * Becomes lastCustomNonConfigurationInstance of the next instance; it survives configuration
     * changes, not process death.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? {
        return _listCheckedDocuments
    }

    /**
     * On API 35+, when focus returns after a reload, pads the root by the system bar insets,
     * adding the action bar height on top. For example, a 24 px status bar and a 56 px action bar
     * give a top padding of 80, while left, right and bottom take the bar insets unchanged.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && Build.VERSION.SDK_INT >= 35) {
            // No container yet means createView has not run, so there is nothing to pad.
            val container = _contentContainer ?: return
            if (_pendingInsetsReapply) {
                _pendingInsetsReapply = false
                // The pending flag is cleared before the insets are read, so a null insets result
                // skips padding for this reload rather than retrying on a later focus change.
                val insets = ViewCompat.getRootWindowInsets(container) ?: return
                val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                var topInset = sysBars.top
                val actionBar = supportActionBar
                if (actionBar != null) {
                    topInset += actionBar.height
                }
                container.setPadding(sysBars.left, topInset, sysBars.right, sysBars.bottom)
            }
        }
    }

    /**
     * True for Paragon and Faktura whatever printer is configured; load uses it to decide which
     * configuration set applies.
     */
    private fun isFiscal(): Boolean {
        return (DocumentType.Companion.getType(_documentTyp!!) == DocumentType.Paragon) || (DocumentType.Companion.getType(
            _documentTyp!!
        ) == DocumentType.Faktura)
    }

    /**
     * Rebuilds all printer state. It drops any connection, picks a configuration, derives the
     * fiscal and cloud flags, creates the Bluetooth or Wi-Fi helper, makes the options object and
     * finally builds the view. Called from onCreate and after each return from configuration.
     */
    @Throws(Exception::class)
    private fun load() {
        // Runs before _printerConfig is replaced, because closeConnection reads the old
        // configuration's Bluetooth close setting.
        this.closeConnection()

        var isNeedApplyConfiguration: Boolean = false
        val ctx: Context = this
        // The set built with true is kept unless one of the three checks below switches to the set
        // built with false; each set is filled by loadPreferences.
        _printerConfig = PrinterConfiguration(ctx, true)
        _printerConfig!!.loadPreferences()


        // A Paragon or Faktura with no printer in the first set falls back to the second set.
        if (isFiscal()) {
            val printerType: Int? = _printerConfig!!.printerType

            val printerNone: Int = PrinterType.KPrinterNone.value
            if (printerType != null && printerType == printerNone) {
                _printerConfig = PrinterConfiguration(ctx, false)
                _printerConfig!!.loadPreferences()
                isNeedApplyConfiguration = true
            }
        }
        // Any other document type keeps the first set only when fiscalOptionsForFV is true; false
        // or null switches to the second.
        if (!isNeedApplyConfiguration && !isFiscal()) {
            if (_printerConfig!!.fiscalOptionsForFV != true) {
                _printerConfig = PrinterConfiguration(ctx, false)
                _printerConfig!!.loadPreferences()
                isNeedApplyConfiguration = true
            }
        }
        // A Faktura that still has the first set switches when fiscalOptionsForFV is not true.
        // Example: Faktura, first set KPosnetThermal, fiscalOptionsForFV false; the first check
        // passes because a printer is set, the second is skipped because the type is fiscal, and
        // this one loads the second set.
        if (!isNeedApplyConfiguration && DocumentType.Companion.getType(_documentTyp!!) == DocumentType.Faktura && _printerConfig!!.fiscalOptionsForFV != true) {
            _printerConfig = PrinterConfiguration(ctx, false)
            _printerConfig!!.loadPreferences()
        }

        // printerType is asserted non-null in the chosen set; a null here throws out of load.
        val printerType: PrinterType =
            PrinterType.Companion.getType(_printerConfig!!.printerType!!)

        // Fiscal printing needs both a KPosnetThermal printer and a Paragon or Faktura. A Wz on
        // KPosnetThermal stays non-fiscal and is refused later in handlePrintButton.
        _runFiskalPrintOption =
            ((printerType == PrinterType.KPosnetThermal) &&
                    DocumentType.Companion.getType(_documentTyp!!) == DocumentType.Paragon) ||
                    ((printerType == PrinterType.KPosnetThermal) &&
                            DocumentType.Companion.getType(_documentTyp!!) == DocumentType.Faktura)

        var isConnection: Boolean = false
        // Only these device printers need a link, and never in mail-only mode; file,
        // other-application and cloud printers get none.
        when (printerType) {
            PrinterType.KTextA4,
            PrinterType.KThermal,
            PrinterType.KBrotherPJ622,
            PrinterType.KGraphicA4,
            PrinterType.KPosnetThermal -> {
                isConnection = !_onlyMailOption
            }

            else -> isConnection = false
        }
        // Fiscal printing always gets a Bluetooth helper, whatever connection type is configured;
        // otherwise the helper follows the configured type, and other types get neither.
        if (_runFiskalPrintOption) {
            _blueToothManager = BluetoothManager(ctx)
        } else if (isConnection) {
            when (ConnectionType.Companion.getType(_printerConfig!!.connectionType!!)) {
                ConnectionType.BLUETOOTH -> _blueToothManager = BluetoothManager(ctx)
                ConnectionType.WIFI -> _wifiManager =
                    applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
                else -> {}
            }
        }

        // For fiscal printing the cloud flag keeps its previous value, which is false unless an
        // earlier load set it.
        if (!_runFiskalPrintOption) {
            _runGoogleCloudPrintOption =
                (PrinterType.Companion.getType(_printerConfig!!.printerType!!) == PrinterType.KGoogleCloudPrint) && (DocumentType.Companion.getType(
                    _documentTyp!!
                ) != DocumentType.Paragon) && !_onlyMailOption
        }

        // Options must exist before createView, because fillControlsValue reads them.
        initializeDocumentOptions()
        this.createView(_documentTyp)
    }

    /**
     * Icons are cached across menu preparations; the Wi-Fi settings icon is loaded anew each time.
     */
    private var _icoConfiguration: Drawable? = null
        private var _icoConnectDevice: Drawable? = null
        /**
         * Adds the configuration item every time, labelled for mail or printer setup. The device
         * item needs Bluetooth plus a paired device or fiscal printing; the Wi-Fi item needs a
         * non-fiscal Wi-Fi printer that canUseWifi allows. Neither device item appears in
         * mail-only mode. Reads _printerConfig, so load must have run.
         */
        override fun onPrepareOptionsMenu(menu: Menu): Boolean {
            super.onPrepareOptionsMenu(menu)

            if (_icoConfiguration == null) _icoConfiguration =
                ResourcesCompat.getDrawable(resources, R.drawable.ico_settings_double, null)
            val menuItemConfiguration: MenuItem =
                menu.add(0, 0, 1, (if (!_onlyMailOption) menuLabelPrinters else menuLabelEmail))
            menuItemConfiguration.setOnMenuItemClickListener(_menuItemConfigurationClickListener)
            menuItemConfiguration.setIcon(_icoConfiguration)

            val connectionType: ConnectionType =
                ConnectionType.Companion.getType(_printerConfig!!.connectionType!!)

            if (!_onlyMailOption && (_printerConfig!!.isBluetoothPaired || _runFiskalPrintOption) && (connectionType == ConnectionType.BLUETOOTH)) {
                if (_icoConnectDevice == null) _icoConnectDevice = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ico_smartphone_bluetooth,
                    null
                )
                val menuItemConnectDevice: MenuItem =
                    menu.add(0, 0, 1, menuLabelConnectDevice)
                menuItemConnectDevice.setOnMenuItemClickListener(
                    _menuItemConnectDeviceClickListener
                )
                menuItemConnectDevice.setIcon(_icoConnectDevice)
            }

            if (!_onlyMailOption && _printerConfig!!.canUseWifi() && !_runFiskalPrintOption && (connectionType == ConnectionType.WIFI)) {
                val menuItemWifiSettings: MenuItem =
                    menu.add(0, 0, 1, menuLabelWifiSettings)
                val icoConfigure: Drawable? =
                    ResourcesCompat.getDrawable(resources, R.drawable.ico_configure, null)
                menuItemWifiSettings.setOnMenuItemClickListener(
                    _menuItemWifiSettingsClickListener
                )
                menuItemWifiSettings.setIcon(icoConfigure)
            }

            return true
        }

        /**
         * Menu listeners return false, so the click is not consumed here. This one opens Wi-Fi
         * settings without printing afterwards.
         */
        private val _menuItemWifiSettingsClickListener: OnMenuItemClickListener =
            object : OnMenuItemClickListener {
                override fun onMenuItemClick(v: MenuItem): Boolean {
                    showWifiSettings(false)
                    return false
                }
            }

        /**
         * Opens configuration; the reload flag makes onStart rebuild the screen on return.
         */
        private val _menuItemConfigurationClickListener: OnMenuItemClickListener =
            object : OnMenuItemClickListener {
                override fun onMenuItemClick(v: MenuItem): Boolean {
                    showConfiguration()
                    return false
                }
            }

        /**
         * Starts device selection with print false, so a chosen device is only saved, not printed
         * to.
         */
        private val _menuItemConnectDeviceClickListener: OnMenuItemClickListener =
            object : OnMenuItemClickListener {
                override fun onMenuItemClick(v: MenuItem): Boolean {
                    chooseDevice(false)
                    return false
                }
            }

        private fun showConfiguration() {
            val app: WaproMobileApplication =
                Application.getInstance().getApplication()
            val dataController: EntityData = EntityData()
            val entityParam: Entity = Entity(EntityType.Parameter.value)

            // Tab selects the configuration page: 2 for mail settings in mail-only mode, 1
            // otherwise.
            dataController.setValue(
                entityParam,
                "Tab",
                (if (_onlyMailOption) 2 else 1)
            )
            val controller: IComponentData = dataController
            app.addContainerData(WindowType.Configuration.value, controller)
            app.startActivity(WindowType.Configuration)
            // Set after the screen is started; it is read in this activity's next onStart.
            _reloadActivity = true
        }

        /**
         * Decides whether printing must detour through device setup. It returns true after
         * starting chooseDevice(true) when Bluetooth is off, no address is stored, the stored
         * address is not bonded, or Wi-Fi is off or not associated. False lets continuePrint open
         * the connection. The detour ends in handlePrintButton, which runs these checks again.
         */
        private fun handlePrintInnerMethod(): Boolean {
            val showChooseDevice: Boolean = false
            if (_blueToothManager != null) {
                if (!_blueToothManager!!.isBluetoothEnabled() || getDeviceIpMACAddress() == null) {
                    chooseDevice(true)
                    return true
                } else {
                    val mac2: String? = getDeviceIpMACAddress()
                    if (!existsInBondedDevices(mac2!!)) {
                        chooseDevice(true)
                        return true
                    }
                }
            }
            // Resetting both guards gives chooseDeviceMethod a fresh attempt to enable Wi-Fi and
            // join a network for this print.
            if (_wifiManager != null) {
                val wifiOn = _wifiManager!!.isWifiEnabled
                val wifiInfo: WifiInfo? = _wifiManager!!.connectionInfo
                _triedToConnectWifiNetwork = false
                _triedToEnableWifi = _triedToConnectWifiNetwork
                // networkId -1 means no current network, and only SupplicantState.COMPLETED counts
                // as connected.
                if (!wifiOn || wifiInfo == null || wifiInfo.networkId == -1 || wifiInfo.supplicantState != SupplicantState.COMPLETED) {
                    chooseDevice(true)
                    return true
                }
            }
            return showChooseDevice
        }

        /**
         * Leaves out connection types that have no device flow. Fiscal printing goes ahead
         * whatever type is configured, because it always uses Bluetooth.
         */
        private fun chooseDevice(print: Boolean) {
            if (_runFiskalPrintOption) {
                chooseDeviceMethod(print)
            } else {
                when (ConnectionType.Companion.getType(_printerConfig!!.connectionType!!)) {
                    ConnectionType.BLUETOOTH, ConnectionType.WIFI -> chooseDeviceMethod(print)
                    else -> {}
                }
            }
        }

        /**
         * Walks the setup steps one at a time and returns after starting each asynchronous step;
         * the step's callback re-enters here or calls handlePrintButton. The Bluetooth helper is
         * checked before the Wi-Fi one, so when both exist only the Bluetooth path runs.
         */
        private fun chooseDeviceMethod(print: Boolean) {
            if (_blueToothManager != null) {
                // Stored before any permission request, so onRequestPermissionsResult can resume
                // with the same intent.
                _print = print
                // API 31+ needs connect and scan at runtime, older versions need fine location for
                // discovery. Grants come back under REQUEST_BT_PERMISSIONS or
                // REQUEST_ACCESS_FINE_LOCATION, and both re-enter this method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val missingPermissions: MutableList<String?> = ArrayList<String?>()
                    if (ActivityCompat.checkSelfPermission(
                            this as Context,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                    }
                    if (ActivityCompat.checkSelfPermission(
                            this as Context,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
                    }
                    if (!missingPermissions.isEmpty()) {
                        ActivityCompat.requestPermissions(
                            this as Activity,
                            missingPermissions.toTypedArray<String?>(),
                            REQUEST_BT_PERMISSIONS
                        )
                        return
                    }
                } else if (ActivityCompat.checkSelfPermission(
                        this as Context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this as Activity,
                        arrayOf<String?>(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_ACCESS_FINE_LOCATION
                    )
                    return
                }

                // The enable request carries the print intent in its request code;
                // onActivityResult maps REQUEST_ENABLE_BT_AND_PRINT back to printing.
                if (!_blueToothManager!!.isBluetoothEnabled()) {
                    val enableBtIntent: Intent =
                        Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(
                        enableBtIntent,
                        (if (print) REQUEST_ENABLE_BT_AND_PRINT else REQUEST_ENABLE_BT)
                    )
                    return
                }
                showChooseDevice(print)
                return
            }

            // Wi-Fi order: enable once, then join a saved network once, then print if associated,
            // else open Wi-Fi settings. Example: Wi-Fi off and not yet tried, so turnOnWifi runs;
            // its doAfter sets the guard and calls back here, which now goes on to the network
            // step.
            if (_wifiManager != null) {
                if (!_wifiManager!!.isWifiEnabled && !_triedToEnableWifi) {
                    turnOnWifi(print)
                    return
                }

                val wifiInfo: WifiInfo? = _wifiManager!!.connectionInfo
                // configuredNetworks counts saved networks; with none, the join step is skipped.
                val count: Int = _wifiManager!!.configuredNetworks.size
                if (_wifiManager!!.isWifiEnabled && (count > 0) && !_triedToConnectWifiNetwork) {
                    turnOnWifiNetwork(print)
                    return
                }

                if (_wifiManager!!.isWifiEnabled) {
                    if ((wifiInfo!!.networkId != -1) && (wifiInfo.supplicantState == SupplicantState.COMPLETED)) {
                        // With print false a connected Wi-Fi needs nothing more; with print true
                        // the whole print flow starts again from handlePrintButton.
                        if (print) {
                            try {
                                handlePrintButton()
                            } catch (e: Exception) {
                                ExceptionHandler.handleException(e)
                            }
                        }
                        return
                    }
                }

                // Reached when Wi-Fi could not be enabled or associated; the settings result
                // decides whether to print.
                showWifiSettings(print)
            }
        }

        /**
         * The request code carries the print flag; onActivityResult prints on return if Wi-Fi is
         * then ready. A missing settings activity is passed to ExceptionHandler.
         */
        private fun showWifiSettings(print: Boolean) {
            try {
                val settingsIntent: Intent =
                    Intent(Settings.ACTION_WIFI_SETTINGS)
                startActivityForResult(
                    settingsIntent,
                    (if (print) REQUEST_ENABLE_WIFI_AND_PRINT else REQUEST_ENABLE_WIFI)
                )
            } catch (e: ActivityNotFoundException) {
                ExceptionHandler.handleException(e)
            }
        }

        /**
         * Runs the enable task with a progress message. doAfter marks the attempt and re-enters
         * chooseDeviceMethod with the same print flag, whether or not Wi-Fi came on.
         */
        private fun turnOnWifi(print: Boolean) {
            ExecWifiTurnOnTask(this as Activity, object : WifiWorkTask() {
                override fun doBefore() {
                }

                override fun doAfter() {
                    _triedToEnableWifi = true
                    chooseDeviceMethod(print)
                }
            }, _wifiManager!!, "", "Trwa w\u0142\u0105czanie Wi-Fi...").execute()
        }

        /**
         * Same pattern for joining a saved network: the guard is set in doAfter, so the next pass
         * goes on to the connected check or to settings.
         */
        private fun turnOnWifiNetwork(print: Boolean) {
            ExecWifiNetworkConnectionTask(this as Activity, object : WifiWorkTask() {
                override fun doBefore() {
                }

                override fun doAfter() {
                    _triedToConnectWifiNetwork = true
                    chooseDeviceMethod(print)
                }
            }, _wifiManager!!, "", "Trwa \u0142\u0105czenie z sieci\u0105 Wi-Fi...").execute()
        }

        /**
         * Only Bluetooth, or fiscal printing, has a device list; other types do nothing here.
         */
        private fun showChooseDevice(print: Boolean) {
            if (_runFiskalPrintOption) {
                showDeviceListActivity(print)
            } else {
                when (ConnectionType.Companion.getType(_printerConfig!!.connectionType!!)) {
                    ConnectionType.BLUETOOTH -> showDeviceListActivity(print)
                    else -> {}
                }
            }
        }

        /**
         * Opens the device list after a second permission check, which on API 31+ also asks for
         * advertise. Grants return under REQUEST_BT_PERMISSIONS and resume through
         * chooseDeviceMethod, which reaches this method again. The request code tells
         * onActivityResult whether to print after saving the address.
         */
        private fun showDeviceListActivity(print: Boolean) {
            _print = print
            // Fiscal printing with a non-Bluetooth configured type skips these checks and opens
            // the list directly.
            if (ConnectionType.Companion.getType(_printerConfig!!.connectionType!!) == ConnectionType.BLUETOOTH) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val missingPermissions: MutableList<String?> = ArrayList<String?>()
                    if (ActivityCompat.checkSelfPermission(
                            this as Context,
                            Manifest.permission.BLUETOOTH_SCAN
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN)
                    }
                    if (ActivityCompat.checkSelfPermission(
                            this as Context,
                            Manifest.permission.BLUETOOTH_CONNECT
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT)
                    }
                    if (ActivityCompat.checkSelfPermission(
                            this as Context,
                            Manifest.permission.BLUETOOTH_ADVERTISE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        missingPermissions.add(Manifest.permission.BLUETOOTH_ADVERTISE)
                    }
                    if (!missingPermissions.isEmpty()) {
                        ActivityCompat.requestPermissions(
                            this as Activity,
                            missingPermissions.toTypedArray<String?>(),
                            REQUEST_BT_PERMISSIONS
                        )
                        return
                    }
                } else if (ActivityCompat.checkSelfPermission(
                        this as Context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    ActivityCompat.requestPermissions(
                        this as Activity,
                        arrayOf<String?>(Manifest.permission.ACCESS_FINE_LOCATION),
                        REQUEST_ACCESS_FINE_LOCATION
                    )
                    return
                }
            }
            Application.getInstance().getApplication()
                .startActivityForResult(
                    _context!!, WindowType.DeviceList,
                    (if (print) REQUEST_CONNECT_DEVICE_AND_PRINT else REQUEST_CONNECT_DEVICE)
                )
        }

        /**
         * Any denial, or the empty result array of an interrupted request, shows a dialog offering
         * the app settings and ends the flow. Otherwise the flow resumes by request code.
         */
        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ) {
            // Starts true only for a non-empty array, then ANDs in each result; for example
            // [GRANTED, DENIED] gives false.
            var allowed: Boolean = grantResults.size > 0
            for (res in grantResults) {
                allowed = allowed and (res == PackageManager.PERMISSION_GRANTED)
            }
            if (!allowed) {
                val dialog: QuestionDialog = QuestionDialog()
                try {
                    dialog.showDialog(
                        this as Context,
                        "Nadawanie uprawnie\u0144",
                        "Do prawid\u0142owej pracy aplikacji, nale\u017cy nada\u0107 niezb\u0119dne uprawnienia.\n" +
                                "Zakres wymaganych uprawnie\u0144 dotyczy:\n\n" +
                                "Bluetooth \u2013 po\u0142\u0105czenia\n" +
                                "Bluetooth \u2013 urz\u0105dzenia w pobli\u017cu.\n\n" +
                                "Czy wy\u015bwietli\u0107 ustawienia aplikacji?", _yesClick, _noClick
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return
            }
            try {
                when (requestCode) {
                    REQUEST_BT_CONNECT_PERMISSION, REQUEST_BT_SCAN_PERMISSION, REQUEST_BT_ADVERTISE_PERMISSION -> showDeviceListActivity(
                        _print
                    )

                    // Both device-permission codes re-enter chooseDeviceMethod with the saved
                    // _print; it checks permissions again and goes on to enabling Bluetooth or the
                    // device list.
                    REQUEST_ACCESS_FINE_LOCATION, REQUEST_BT_PERMISSIONS -> chooseDeviceMethod(_print)

                    // The print-button grant replays the click, so the click listener runs its
                    // whole check sequence again.
                    REQUEST_PRINT_BT_PERMISSIONS -> {
                        _saveButton!!.performClick()
                    }

                    else -> {}
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        /**
         * Opens this package's details page in system settings so the user can grant the
         * permissions by hand.
         */
        private val _yesClick: OnClickListener = object : OnClickListener {
            override fun onClick(view: View): Boolean {
                val appSettings = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())
                )
                appSettings.addCategory(Intent.CATEGORY_DEFAULT)
                appSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(appSettings)
                return true
            }
        }

        /**
         * Declining only closes the dialog; the pending print is dropped.
         */
        private val _noClick: OnClickListener = NoClickListener()
        private class NoClickListener : OnClickListener {
            override fun onClick(view: View): Boolean {
                return false
            }
        }

        /**
         * Resumes flows started with startActivityForResult. For each print variant of a request
         * code, a successful return calls handlePrintButton, which repeats validation and the
         * device checks from the start. A cancelled result ends the flow silently, except after
         * Wi-Fi settings.
         */
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            try {
                when (requestCode) {
                    REQUEST_CONNECT_DEVICE_AND_PRINT, REQUEST_CONNECT_DEVICE -> {
                        val needToPrint: Boolean =
                            requestCode == REQUEST_CONNECT_DEVICE_AND_PRINT
                        if (resultCode == Activity.RESULT_OK) {
                            // A RESULT_OK from the device list is expected to carry
                            // EXTRA_DEVICE_ADDRESS. The address goes into the fiscal slot when
                            // fiscal printing is on, so fiscal and regular printers keep separate
                            // addresses.
                            val extras: Bundle = data!!.getExtras()!!
                            val deviceMAC: String? =
                                extras.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS)
                            if (_runFiskalPrintOption) {
                                _printerConfig!!.setFiscalDeviceIpMacAddress(deviceMAC)
                            } else {
                                _printerConfig!!.setDeviceIpMacAddress(deviceMAC)
                            }
                            // Saved before printing, so the new address is kept even if printing
                            // fails.
                            _printerConfig!!.save()
                            if (needToPrint) {
                                handlePrintButton()
                            }
                        }
                    }

                    REQUEST_ENABLE_BT,
                    REQUEST_ENABLE_BT_AND_PRINT -> {
                        val needToPrint: Boolean =
                            requestCode == REQUEST_ENABLE_BT_AND_PRINT
                        if (resultCode == Activity.RESULT_OK) {
                            if (needToPrint) {
                                handlePrintButton()
                            } else {
                                // Enabling Bluetooth outside a print leads straight to the device
                                // list. The print variant instead lets handlePrintButton decide
                                // whether a device still has to be chosen.
                                showChooseDevice(needToPrint)
                            }
                        }
                    }

                    REQUEST_ENABLE_WIFI,
                    REQUEST_ENABLE_WIFI_AND_PRINT -> {
                        val needToPrint: Boolean =
                            requestCode == REQUEST_ENABLE_WIFI_AND_PRINT
                        // isWifiReady lets a return from settings print without RESULT_OK, as long
                        // as Wi-Fi is now associated.
                        if (resultCode == Activity.RESULT_OK || isWifiReady()) {
                            if (needToPrint) {
                                handlePrintButton()
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        override fun onDestroy() {
            // Drops the printer link and, when configured, switches Bluetooth off before the
            // activity goes away.
            this.closeConnection()
            super.onDestroy()
        }

        /**
         * Same connected test as handlePrintInnerMethod, but null-safe: without a Wi-Fi helper it
         * gives false.
         */
        private fun isWifiReady(): Boolean {
            val wifiInfo: WifiInfo? = _wifiManager?.connectionInfo
            return _wifiManager?.isWifiEnabled == true && wifiInfo != null &&
                    wifiInfo.networkId != -1 && wifiInfo.supplicantState == SupplicantState.COMPLETED
        }

        @SuppressLint("MissingPermission")
        private fun closeConnection() {
            if (_connection != null) {
                _connection!!.disconnect()
                _connection = null
            }
            if (_blueToothManager != null) {
                if (_blueToothManager!!.isBluetoothEnabled()) {
                    // _printerConfig is read only when a Bluetooth helper exists, which means an
                    // earlier load has already set the configuration.
                    if (_printerConfig!!.getblueToothCloseConnection() == true) {
                        _blueToothManager!!.BluetoothOff()
                    }
                }
                _blueToothManager = null
            }
        }

        /**
         * Maps the type to its options class: trade for Paragon, Faktura and pro forma, warehouse
         * for the stock documents, order, offer, and financial for Kp and Kw. Other types leave
         * _options as it was, which is null on the first load.
         */
        private fun initializeDocumentOptions() {
            when (DocumentType.Companion.getType(_documentTyp!!)) {
                DocumentType.Paragon, DocumentType.Faktura, DocumentType.ProformaInvoice -> {
                    val options: PrintOptionsTradeDoc = PrintOptionsTradeDoc(this)
                    _options = options
                }

                DocumentType.Wz, DocumentType.Su, DocumentType.Mw, DocumentType.RW,
                DocumentType.PW,
                DocumentType.PZ,
                DocumentType.RO,
                DocumentType.REM -> {
                    val options: PrintOptionsWarehouseDoc = PrintOptionsWarehouseDoc(this)
                    _options = options
                }

                DocumentType.ZamowienieOdb,
                DocumentType.ZamowienieDost -> {
                    val options: PrintOptionsOrderDoc = PrintOptionsOrderDoc(this)
                    _options = options
                }

                DocumentType.Offer -> {
                    val options: PrintOptionsOfferDoc = PrintOptionsOfferDoc(this)
                    _options = options
                }

                DocumentType.Kp, DocumentType.Kw -> {
                    val options: PrintOptionsFinancialDoc = PrintOptionsFinancialDoc(this)
                    _options = options
                }

                else -> {}
            }
            if (_options != null) {
                val printType: PrinterType =
                    PrinterType.Companion.getType(_printerConfig!!.printerType!!)
                _options!!.setPrinterType(printType)
                // Print-to-file is preset in mail-only mode, and for text-file or PDF-file
                // printers when not fiscal. Example: a Wz with KPdfFilePrintout gives true, a
                // Paragon on KPosnetThermal gives false.
                _options!!.isPrintToFile = (
                    _onlyMailOption || (!_onlyMailOption && !_runFiskalPrintOption
                            && ((printType == PrinterType.KTextFilePrintout) || (printType == PrinterType.KPdfFilePrintout)))
                )
            }
        }

        /**
         * Builds the root layout: the button bar at the bottom and a content panel above it,
         * holding options controls, a fiscal message, or financial options depending on the type.
         * Controls are created and filled before the type switch, which then hides those that do
         * not apply. Ends by setting the root as the content view.
         */
        private fun createView(documentTyp: Int?) {
            val ctx: Context = this
            _contentContainer =
                RelativeLayout(ctx).apply {
                    layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    addView(addStandardButton())
                    val contentPanel: Panel =
                        Panel(ctx).apply {
                            layoutParams = RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                            ).apply {
                                // 1 is _BUTTONS_ID, the id addStandardButton gives the bar, so the
                                // content stays above the buttons.
                                addRule(RelativeLayout.ABOVE, 1)
                            }
                            setPadding(3, 1, 3, 1)
                            // createControl must run before the type switch below, which
                            // dereferences the checkboxes it creates.
                            createControl(DocumentType.Companion.getType(_documentTyp!!))
                            fillControlsValue()
                        }

                    val printType: PrinterType =
                        PrinterType.Companion.getType(_printerConfig!!.printerType!!)
                    // Must be set before createPrintOptionsView reads it.
                    _showUseColors =
                        (printType == PrinterType.KPdfFilePrintout) || (printType == PrinterType.KOtherApplication) || _runGoogleCloudPrintOption

                    when (DocumentType.Companion.getType(_documentTyp!!)) {
                        DocumentType.Paragon -> {
                            // The fiscal message replaces all options only for a KPosnetThermal
                            // printer outside mail-only mode; the controls still exist, they are
                            // just not shown.
                            if (_onlyMailOption || (printType != PrinterType.KPosnetThermal)) {
                                contentPanel.addView(createPrintOptionsView())
                            } else {
                                setWindowTitle(ReceiptTitleText)
                                contentPanel.addView(
                                    createFiscalPrintView(
                                        textLabelPrintReceipt
                                    )
                                )
                                // With the no-ask setting, printing starts straight from view
                                // creation, that is during onCreate or a reload.
                                if (_printerConfig!!.getNoAskBeforePrintingFiscal() == true) {
                                    handlePrintButton()
                                }
                            }
                        }

                        DocumentType.Faktura -> {
                            if (_onlyMailOption || (printType != PrinterType.KPosnetThermal)) {
                                contentPanel.addView(createPrintOptionsView())
                            } else {
                                setWindowTitle(InovoiceTitleText)
                                contentPanel.addView(
                                    createFiscalPrintView(
                                        textLabelPrintInvoice
                                    )
                                )
                            }
                        }

                        DocumentType.ProformaInvoice -> {
                            contentPanel.addView(createPrintOptionsView())
                            // Pro forma documents keep the original/copy box but hide the
                            // warehouse document box.
                            _checkBoxWarehouseDocument!!.setVisible(false)
                        }

                        DocumentType.Su, DocumentType.Wz, DocumentType.Mw, DocumentType.RW,
                        DocumentType.PW,
                        DocumentType.PZ, DocumentType.RO,
                        DocumentType.REM -> {
                            // Warehouse documents hide the no-print index choice, original/copy
                            // and warehouse document, and show the barcode box that createControl
                            // created hidden.
                            _radioNoPrint!!.setVisible(false)
                            _checkBoxTitleOrginalOrCopy!!.setVisible(false)
                            _checkBoxWarehouseDocument!!.setVisible(false)
                            _checkBoxBarcode!!.setVisible(true)
                            if (_checkBoxBarcode != null) {
                                _checkBoxBarcode!!.setVisible(true)
                            }
                            contentPanel.addView(createPrintOptionsView())
                        }

                        DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost, DocumentType.Offer -> {
                            _checkBoxTitleOrginalOrCopy!!.setVisible(false)
                            _checkBoxWarehouseDocument!!.setVisible(false)
                            contentPanel.addView(createPrintOptionsView())
                        }

                        DocumentType.Kp, DocumentType.Kw -> {
                            _checkBoxTitleOrginalOrCopy!!.setVisible(false)
                            _checkBoxWarehouseDocument!!.setVisible(false)
                            contentPanel.addView(createPrintOptionsFinancialView())
                        }

                        else -> {}
                    }

                    // File-type printers, other-application printers and mail-only mode fix output
                    // to one copy with print-to-file locked on. Cloud print locks it off, also
                    // with one copy. Other printers leave both editable.
                    if (!_onlyMailOption && (printType != PrinterType.KTextFilePrintout) &&
                        (printType != PrinterType.KPdfFilePrintout) &&
                        (printType != PrinterType.KOtherApplication)
                    ) {
                        if (_runGoogleCloudPrintOption) {
                            _checkBoxPrintToFile!!.setChecked(false)
                            _checkBoxPrintToFile!!.setEnabled(false)
                            _textBoxNumOfCopies!!.setTextValue("1")
                            _textBoxNumOfCopies!!.setEnabled(false)
                        }
                    } else {
                        _checkBoxPrintToFile!!.setChecked(true)
                        _checkBoxPrintToFile!!.setEnabled(false)
                        _textBoxNumOfCopies!!.setTextValue("1")
                        _textBoxNumOfCopies!!.setEnabled(false)
                    }

                    addView(contentPanel)
                    setContentView(this)
                }
        }

        /**
         * Creates the control objects for the current type without laying them out. Which fields
         * stay null depends on the type, and later code checks for null where a control is
         * optional. On a reload, only the controls created here replace earlier ones.
         */
        fun createControl(documentType: DocumentType?) {
            val documentTypeCurr: DocumentType? = DocumentType.Companion.getType(_documentTyp!!)
            when (documentTypeCurr) {
                DocumentType.Paragon, DocumentType.Faktura, DocumentType.ProformaInvoice,

                DocumentType.Su, DocumentType.Wz, DocumentType.Mw, DocumentType.RW,
                DocumentType.PW, DocumentType.PZ,
                DocumentType.RO,
                DocumentType.REM,

                DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost, DocumentType.Offer -> {
                    _segmentControl = SegmentedControl(this)
                    _segmentControl!!.setOrientation(LinearLayout.VERTICAL)
                    _segmentControl!!.setGravity(Gravity.START)
                    _segmentControl!!.setPadding(10, 5, 5, 5)
                    _radioNoPrint = RadioButton(this)
                    // Radio ids equal IndexPrintMode values, so the segment's checked id converts
                    // straight back to a mode.
                    _radioNoPrint!!.setId(IndexPrintMode.KDontPrint.value)
                    _radioKatalog = RadioButton(this)
                    _radioKatalog!!.setId(IndexPrintMode.KPrintCatalogueIndex.value)
                    _radioHandl = RadioButton(this)
                    _radioHandl!!.setId(IndexPrintMode.KPrintTradeIndex.value)
                    _checkBoxName = CheckBox(this)
                    _checkBoxRemarks = CheckBox(this)
                    _checkBoxDetailRemarks = CheckBox(this)
                    _checkBoxCustomOptions = CheckBox(this)
                    _checkBoxTitleOrginalOrCopy = CheckBox(this)
                    _checkBoxWarehouseDocument = CheckBox(this)
                    _checkBoxPrintDeposit = CheckBox(this)

                    // The barcode box exists only with warehouse options and starts hidden;
                    // createView shows it for warehouse types.
                    if (_options is PrintOptionsWarehouseDoc) {
                        _checkBoxBarcode = CheckBox(this)
                        _checkBoxBarcode!!.setVisible(false)
                    }

                    // Paragon and REM get neither a CN nor a PKWiU box; all other types in this
                    // group get both.
                    if ((DocumentType.Companion.getType(_documentTyp!!) != DocumentType.REM) && (DocumentType.Companion.getType(
                            _documentTyp!!
                        ) != DocumentType.Paragon)
                    ) {
                        _checkBoxCNCode = CheckBox(this)
                        _checkBoxPKWiU = CheckBox(this)
                        // CN and PKWiU codes exclude each other
                        _checkBoxPKWiU!!.setOnCheckedChangeListener(object :
                            OnCheckedChangeListener {
                            override fun onCheckedChanged(
                                buttonView: CompoundButton,
                                isChecked: Boolean
                            ) {
                                if (isChecked) {
                                    _checkBoxCNCode!!.setChecked(false)
                                }
                            }
                        })
                        _checkBoxCNCode!!.setOnCheckedChangeListener(object :
                            OnCheckedChangeListener {
                            override fun onCheckedChanged(
                                buttonView: CompoundButton,
                                isChecked: Boolean
                            ) {
                                if (isChecked) {
                                    _checkBoxPKWiU!!.setChecked(false)
                                }
                            }
                        })
                    }
                    _checkBoxPauseAfterFormFeed = CheckBox(this)
                    // Discount is a separate box only for offers; trade documents show discount
                    // through the custom box instead.
                    if (DocumentType.Companion.getType(_documentTyp!!) == DocumentType.Offer) {
                        _checkBoxDiscountOptions = CheckBox(this)
                    }

                    // The KSeF box exists only for invoices.
                    if (DocumentType.Companion.getType(_documentTyp!!) == DocumentType.Faktura) {
                        _checkBoxKSeF = CheckBox(this)
                    }

                    // Pause after form feed is visible only with a KThermal printer.
                    _checkBoxPauseAfterFormFeed!!.setVisible(
                        PrinterType.Companion.getType(_printerConfig!!.printerType!!) == PrinterType.KThermal
                    )
                }

                // Financial documents get remarks, positions, original/copy and warehouse document
                // boxes; createView hides the last two.
                DocumentType.Kp, DocumentType.Kw -> {
                    _checkBoxRemarks = CheckBox(this)
                    _checkBoxPrintPosDoc = CheckBox(this)
                    _checkBoxTitleOrginalOrCopy = CheckBox(this)
                    _checkBoxWarehouseDocument = CheckBox(this)
                }

                else -> {}
            }
            // Copies, colours and print-to-file are created for every type, so createView can lock
            // them without null checks.
            _textBoxNumOfCopies = NumericTextBox(this)
            _checkBoxUseColors = CheckBox(this)
            _checkBoxPrintToFile = CheckBox(this)
        }

        /**
         * Copies stored option values into whichever controls exist; setOptions does the reverse.
         * The custom box means discount for trade documents and prices for warehouse, order and
         * offer documents, so its label is set here along with its value.
         */
        private fun fillControlsValue() {
            if (_segmentControl != null) {
                // Exactly one radio is checked for the three known modes; any other mode leaves
                // all unchecked.
                when (_options!!.getIndexPrintMode()) {
                    IndexPrintMode.KDontPrint -> _radioNoPrint!!.setChecked(true)
                    IndexPrintMode.KPrintCatalogueIndex -> _radioKatalog!!.setChecked(true)
                    IndexPrintMode.KPrintTradeIndex -> _radioHandl!!.setChecked(true)
                    else -> {}
                }
            }
            if (_checkBoxName != null) {
                _checkBoxName!!.setChecked(_options!!.isPrintProductName2)
            }
            if (_checkBoxRemarks != null) {
                _checkBoxRemarks!!.setChecked(_options!!.isDocumentRemarks)
            }
            if (_checkBoxDetailRemarks != null) {
                _checkBoxDetailRemarks!!.setChecked(_options!!.isPrintDetailRemarks)
            }
            if (_checkBoxCustomOptions != null) {
                if (_options is PrintOptionsTradeDoc) {
                    _checkBoxCustomOptions!!.setLabelText(textLabelDiscount)
                    _checkBoxCustomOptions!!.setChecked((_options as PrintOptionsTradeDoc).isPrintDiscount)
                } else if (_options is PrintOptionsWarehouseDoc) {
                    _checkBoxCustomOptions!!.setLabelText(textLabelPrice)
                    _checkBoxCustomOptions!!.setChecked((_options as PrintOptionsWarehouseDoc).isPrintPrice)
                } else if (_options is PrintOptionsOrderDoc) {
                    _checkBoxCustomOptions!!.setLabelText(textLabelPrice)
                    _checkBoxCustomOptions!!.setChecked((_options as PrintOptionsOrderDoc).isPrintPrices)
                } else if (_options is PrintOptionsOfferDoc) {
                    _checkBoxCustomOptions!!.setLabelText(textLabelPrice)
                    _checkBoxCustomOptions!!.setChecked((_options as PrintOptionsOfferDoc).isPrintPrices)
                }
            }
            if (_checkBoxDiscountOptions != null && _options is PrintOptionsOfferDoc) {
                _checkBoxDiscountOptions!!.setLabelText(textLabelDiscount)
                _checkBoxDiscountOptions!!.setChecked((_options as PrintOptionsOfferDoc).isPrintDiscount)
            }
            if (_checkBoxTitleOrginalOrCopy != null && _options is PrintOptionsTradeDoc) {
                _checkBoxTitleOrginalOrCopy!!.setChecked((_options as PrintOptionsTradeDoc).isPrintTitleOrginalOrCopyt())
            }
            if (_checkBoxWarehouseDocument != null && _options is PrintOptionsTradeDoc) {
                _checkBoxWarehouseDocument!!.setChecked((_options as PrintOptionsTradeDoc).isPrintWarehouseDocument)
            }
            if (_checkBoxPrintDeposit != null) {
                _checkBoxPrintDeposit!!.setChecked(_options!!.isPrintDeposit)
            }
            if (_checkBoxCNCode != null) {
                if (_options is PrintOptionsTradeDoc) {
                    _checkBoxCNCode!!.setChecked((_options as PrintOptionsTradeDoc).isPrintCNCode)
                } else if (_options is PrintOptionsOrderDoc) {
                    _checkBoxCNCode!!.setChecked((_options as PrintOptionsOrderDoc).isPrintCNCode)
                } else if (_options is PrintOptionsWarehouseDoc) {
                    _checkBoxCNCode!!.setChecked((_options as PrintOptionsWarehouseDoc).isPrintCNCode)
                } else if (_options is PrintOptionsOfferDoc) {
                    _checkBoxCNCode!!.setChecked((_options as PrintOptionsOfferDoc).isPrintCNCode)
                }
            }
            if (_checkBoxPKWiU != null) {
                if (_options is PrintOptionsTradeDoc) {
                    _checkBoxPKWiU!!.setChecked((_options as PrintOptionsTradeDoc).isPrintPKWiU)
                } else if (_options is PrintOptionsOrderDoc) {
                    _checkBoxPKWiU!!.setChecked((_options as PrintOptionsOrderDoc).isPrintPKWiU)
                } else if (_options is PrintOptionsWarehouseDoc) {
                    _checkBoxPKWiU!!.setChecked((_options as PrintOptionsWarehouseDoc).isPrintPKWiU)
                } else if (_options is PrintOptionsOfferDoc) {
                    _checkBoxPKWiU!!.setChecked((_options as PrintOptionsOfferDoc).isPrintPKWiU)
                }
            }
            if (_checkBoxPauseAfterFormFeed != null) {
                _checkBoxPauseAfterFormFeed!!.setChecked(_options!!.isPauseAfterFormFeed)
            }
            if (_textBoxNumOfCopies != null) {
                _textBoxNumOfCopies!!.setTextValue(Integer.toString(_options!!.numOfCopies))
            }
            if (_checkBoxUseColors != null) {
                _checkBoxUseColors!!.setChecked(_options!!.isUseColors)
            }
            // The casts rely on pairings made by type: the positions box exists only with
            // financial options, barcode only with warehouse options, and KSeF only with trade
            // options.
            if (_checkBoxPrintPosDoc != null) {
                _checkBoxPrintPosDoc!!.setChecked((_options as PrintOptionsFinancialDoc).isPrintDocDetails)
            }
            if (_checkBoxBarcode != null) {
                _checkBoxBarcode!!.setChecked((_options as PrintOptionsWarehouseDoc).isPrintBarcode())
            }
            if (_checkBoxKSeF != null) {
                _checkBoxKSeF!!.setChecked((_options as PrintOptionsTradeDoc).isPrintKSeF)
            }
        }

        /**
         * Builds the bottom bar with one button whose text reflects the mode: Send for mail-only,
         * the cloud label for cloud print, Print otherwise. The wrapping layout gets _BUTTONS_ID
         * and bottom alignment so createView can place the content above it.
         */
        private fun addStandardButton(): View {
            val panelButtons: Panel = Panel(this)
            panelButtons.setOrientation(LinearLayout.HORIZONTAL)
            panelButtons.setPadding(3, 10, 3, 0)
            panelButtons.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            )
            panelButtons.setGravity(Gravity.BOTTOM)


            _saveButton = Button(this)
            _saveButton!!.setButtonStyle(ButtonStyle.Navy)
            // Reads _onlyMailOption and _runGoogleCloudPrintOption, so load must set them before
            // createView runs.
            _saveButton!!.setText(if (_onlyMailOption) SendBtnText else (if (_runGoogleCloudPrintOption) CloudBtnText else PrintBtnText))
            _saveButton!!.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0.5f
                )
            )
            _saveButton!!.setOnClickListener(_onPrintBtnClickListener)

            panelButtons.addControl(_saveButton, ControlLayoutInfo(0, null))

            val layoutButtons = LinearLayout(this)
            val relLayoutButtons =
                RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
            relLayoutButtons.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            relLayoutButtons.addRule(RelativeLayout.CENTER_HORIZONTAL)
            layoutButtons.setLayoutParams(relLayoutButtons)
            layoutButtons.setId(_BUTTONS_ID)

            layoutButtons.addView(panelButtons)

            return layoutButtons
        }

        /**
         * Bluetooth permissions are checked first unless mailing or printing to file. Mail needs a
         * valid mail setup and network connectivity,
         * and printing needs a printer type and model.
         */
        private val _onPrintBtnClickListener: View.OnClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                // The || short-circuits, so checkPerms, which may launch a permission request,
                // runs only when neither mail-only nor print-to-file applies. A request ends this
                // click, and its grant replays it.
                if (_onlyMailOption || _checkBoxPrintToFile?.isChecked() == true || checkPerms) {
                    try {
                        if (_onlyMailOption) {
                            // existsConnection may open system settings and return false; the user
                            // must press again afterwards.
                            if (checkMailConfig() && existsConnection()) {
                                handleCreateFileAndSendButton()
                            }
                        } else {
                            if (!checkPrinterConfig()) {
                                return
                            }

                            handlePrintButton()
                        }
                    } catch (lex: Exception) {
                        ExceptionHandler.handleException(lex)
                    }
                }
            }
        }

        /**
         * Checks the stored configuration before printing. No printer type, or a graphic A4 or
         * thermal printer without a known model, shows a configuration error. A missing type
         * counts as KPrinterNone and a missing model as UNKNOWN, so KThermal with a null thermal
         * model fails. Returns false if any check failed.
         */
        private fun checkPrinterConfig(): Boolean {
            val printType: PrinterType? =
                if (_printerConfig!!.printerType != null) PrinterType.Companion.getType(_printerConfig!!.printerType!!) else PrinterType.KPrinterNone

            val graphicModelType: GraphicPrinterModelType =
                if (_printerConfig!!.printerGraphicModelType != null) GraphicPrinterModelType.getModel(
                    _printerConfig!!.printerGraphicModelType!!
                ) else GraphicPrinterModelType.UNKNOWN
            val thermalModelType: ThermalPrinterModelType? =
                if (_printerConfig!!.printerThermalModelType != null) ThermalPrinterModelType.getModel(
                    _printerConfig!!.printerThermalModelType!!
                ) else ThermalPrinterModelType.UNKNOWN

            var result: Boolean = true

            if (printType == PrinterType.KPrinterNone) {
                showMessageDialog(
                    ConfigErrorDialogTitle,
                    ErrorTextNoPrinter,
                    null,
                    resources.getString(R.string.OKButtonText),
                    null
                )
                result = false
            }

            if ((printType == PrinterType.KGraphicA4 && graphicModelType == GraphicPrinterModelType.UNKNOWN) ||
                (printType == PrinterType.KThermal) && thermalModelType == ThermalPrinterModelType.UNKNOWN
            ) {
                showMessageDialog(
                    ConfigErrorDialogTitle,
                    ErrorTextNoPrinterModel, null,
                    resources.getString(R.string.OKButtonText),
                    null
                )
                result = false
            }

            return result
        }

        private fun checkMailConfig(): Boolean {
            val validate: MailValidate = MailValidate()
            // With UseGMail on, the mail settings are not checked, since sending goes through the
            // system mail app; otherwise MailValidate's message is shown on failure.
            if (!useGMail() && !validate.checkMailConfiguration()) {
                val error: String? = validate.getMessage()
                showMessageDialog(
                    MailConfigErrorDialogTitle,
                    error, null,
                    resources.getString(R.string.OKButtonText),
                    null
                )
                return false
            }
            return true
        }

        /**
         * Copies control states back into _options before printing or attachment creation. The
         * index mode is not read here, because handleOnRadioSelecteChange writes it on each
         * change.
         */
        private fun setOptions() {
            _options!!.setPrinterType(
                if (_printerConfig!!.printerType != null) PrinterType.Companion.getType(
                    _printerConfig!!.printerType!!
                ) else PrinterType.KPrinterNone
            )
            if (_checkBoxName != null) {
                _options!!.isPrintProductName2 = _checkBoxName!!.isChecked()
            }
            if (_checkBoxRemarks != null) {
                _options!!.isDocumentRemarks = _checkBoxRemarks!!.isChecked()
            }
            if (_checkBoxDetailRemarks != null) {
                _options!!.isPrintDetailRemarks = _checkBoxDetailRemarks!!.isChecked()
            }
            if (_textBoxNumOfCopies != null) {
                // Integer.valueOf throws on empty or non-numeric text; the callers pass the
                // exception to ExceptionHandler, so nothing prints. Text "3" gives 3 copies.
                _options!!.numOfCopies = (if ((_textBoxNumOfCopies!!.getText() != null)) Integer.valueOf(
                    _textBoxNumOfCopies!!.getText().toString()
                ) else 0)
            }
            if (_checkBoxPauseAfterFormFeed != null) {
                _options!!.isPauseAfterFormFeed = _checkBoxPauseAfterFormFeed!!.isChecked()
            }
            if (_checkBoxUseColors != null) {
                _options!!.setUseColor(_checkBoxUseColors!!.isChecked())
            }
            if (_checkBoxPrintToFile != null) {
                _options!!.isPrintToFile = _checkBoxPrintToFile!!.isChecked()
            }
            if (_checkBoxPrintDeposit != null) {
                _options!!.isPrintDeposit = _checkBoxPrintDeposit!!.isChecked()
            }
            // The non-null assertions on the custom, original/copy and warehouse document boxes
            // hold because createControl makes them for every type mapped to the trade options.
            if (_options is PrintOptionsTradeDoc) {
                (_options as PrintOptionsTradeDoc).isPrintDiscount = _checkBoxCustomOptions!!.isChecked()
                (_options as PrintOptionsTradeDoc).setPrintTitleOrginalOrCopy(_checkBoxTitleOrginalOrCopy!!.isChecked())
                (_options as PrintOptionsTradeDoc).isPrintWarehouseDocument = _checkBoxWarehouseDocument!!.isChecked()
                if (_checkBoxCNCode != null) {
                    (_options as PrintOptionsTradeDoc).isPrintCNCode = _checkBoxCNCode!!.isChecked()
                }

                if (_checkBoxPKWiU != null) {
                    (_options as PrintOptionsTradeDoc).isPrintPKWiU = _checkBoxPKWiU!!.isChecked()
                }
                if (_checkBoxKSeF != null) {
                    (_options as PrintOptionsTradeDoc).isPrintKSeF = _checkBoxKSeF!!.isChecked()
                }
            } else if (_options is PrintOptionsWarehouseDoc) {
                (_options as PrintOptionsWarehouseDoc).isPrintPrice = _checkBoxCustomOptions!!.isChecked()
                if (_checkBoxCNCode != null) {
                    (_options as PrintOptionsWarehouseDoc).isPrintCNCode = _checkBoxCNCode!!.isChecked()
                }
                if (_checkBoxPKWiU != null) {
                    (_options as PrintOptionsWarehouseDoc).isPrintPKWiU = _checkBoxPKWiU!!.isChecked()
                }
                if (_checkBoxBarcode != null) {
                    (_options as PrintOptionsWarehouseDoc).setPrintBarcode(_checkBoxBarcode!!.isChecked())
                }

                if (_checkBoxPrintDeposit != null) {
                    (_options as PrintOptionsWarehouseDoc).isPrintDeposit = _checkBoxPrintDeposit!!.isChecked()
                }
            } else if (_options is PrintOptionsOrderDoc) {
                (_options as PrintOptionsOrderDoc).isPrintPrices = _checkBoxCustomOptions!!.isChecked()
                if (_checkBoxCNCode != null) {
                    (_options as PrintOptionsOrderDoc).isPrintCNCode = _checkBoxCNCode!!.isChecked()
                }
                if (_checkBoxPKWiU != null) {
                    (_options as PrintOptionsOrderDoc).isPrintPKWiU = _checkBoxPKWiU!!.isChecked()
                }
            } else if (_options is PrintOptionsOfferDoc) {
                (_options as PrintOptionsOfferDoc).isPrintPrices = _checkBoxCustomOptions!!.isChecked()
                (_options as PrintOptionsOfferDoc).isPrintDiscount = _checkBoxDiscountOptions!!.isChecked()
                if (_checkBoxCNCode != null) {
                    (_options as PrintOptionsOfferDoc).isPrintCNCode = _checkBoxCNCode!!.isChecked()
                }
                if (_checkBoxPKWiU != null) {
                    (_options as PrintOptionsOfferDoc).isPrintPKWiU = _checkBoxPKWiU!!.isChecked()
                }
            } else if (_options is PrintOptionsFinancialDoc) {
                (_options as PrintOptionsFinancialDoc).isPrintDocDetails = _checkBoxPrintPosDoc!!.isChecked()
            }
        }

        /**
         * Reads the UseGMail preference, defaulting to true when unset, so the system mail app is
         * the default send path.
         */
        private fun useGMail(): Boolean {
            return Application.getInstance().getApplication().getAppConfigurationPrefs().getValue(
                "UseGMail",
                true
            )
        }

        private fun SendMail() {
            // An empty list sends nothing.
            if (!_listCheckedDocuments!!.isEmpty()) {
                if (useGMail()) {
                    sendMailSystemApplication()
                } else {
                    sendMailNativeMethod()
                }
            }
        }

        /**
         * Collects recipients from all documents without duplicates, in first-seen order, plus one
         * attachment path per document, then hands them to EmailManager. Example: documents with
         * addresses [a, b] and [b, c] give "a b c " with a trailing space. A missing file path
         * becomes an empty string, so there is still one entry per document.
         */
        private fun sendMailSystemApplication() {
            if (_progressBar != null) {
                _progressBar!!.dismiss()
                _progressBar = null
            }
            val mails: MutableList<String?> = ArrayList<String?>()
            val attachment: MutableList<String> = ArrayList<String>()
            for (cube: DocumentCube in _listCheckedDocuments!!) {
                for (mail: String? in cube.mails!!) {
                    if (!mails.contains(mail)) {
                        mails.add(mail)
                    }
                }
                var filePath: String? = cube.filePathWithExtension
                if (filePath == null) {
                    filePath = ""
                }
                attachment.add(filePath)
            }
            var emailAddress: String = ""
            for (email: String? in mails) {
                emailAddress += email + " "
            }
            val emailManager: EmailManager = EmailManager(_context!!, emailAddress)
            emailManager.setEmailSubject(EMAIL_SUBJECT)
            emailManager.setEmailText(EMAIL_TEXT)
            emailManager.setAttachments(attachment)
            emailManager.send()
            // The activity closes on the next onStart, which comes when the user returns from the
            // mail app.
            _closeActivityIfOnStart = true
        }

        /**
         * Sends through ExecMailSenderTask and retitles the attachment progress dialog. Results
         * arrive on _mesageHandler, whose Success closes the screen in mail-only mode.
         */
        private fun sendMailNativeMethod() {
            showProgressDialog(MsgSending, false)

            val task: ExecMailSenderTask = ExecMailSenderTask()
            try {
                task.setListCheckedDocuments(_listCheckedDocuments!!)
                task.setHandler(_mesageHandler)

                task.execute()
            } catch (e: Exception) {
                if (_progressBar != null) {
                    _progressBar!!.dismiss()
                    _progressBar = null
                }

                ExceptionHandler.handleException(e)
            }
        }

        /**
         * First step of mail-only sending: shows progress, captures the options, and starts
         * ExecCreateAttachmentTask with the configuration, options and list. Its Success message
         * on _createFileHandler calls SendMail.
         */
        private fun handleCreateFileAndSendButton() {
            try {
                _progressBar = ProgressDialog.show(
                    _context,
                    MsgSending, msgCreateAttachment, false, false
                )

                setOptions()
                val task: ExecCreateAttachmentTask = ExecCreateAttachmentTask()
                try {
                    task.setPrinterConfig(_printerConfig!!)
                    task.setPrintOptions(_options!!)
                    task.setListCheckedDocuments(_listCheckedDocuments!!)
                    task.setHandler(_createFileHandler)

                    task.execute()
                } catch (e: Exception) {
                    if (_progressBar != null) {
                        _progressBar!!.dismiss()
                        _progressBar = null
                    }
                    ExceptionHandler.handleException(e)
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        /**
         * Runs on the main looper; Progress and Start copy the TEXT extra into the dialog. Success
         * keeps the dialog open for the send step, while Error shows the text and dismisses it.
         */
        private val _createFileHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val state: HandlerMessage? =
                    HandlerMessage.getType(msg.what)
                when (state) {
                    HandlerMessage.Progress -> _progressBar?.setMessage(
                        msg.getData().getString("TEXT")
                    )

                    HandlerMessage.Start -> _progressBar?.setMessage(
                        msg.getData().getString("TEXT")
                    )

                    HandlerMessage.Success -> SendMail()

                    HandlerMessage.Error -> {
                        try {
                            val dialogTitle: String = (if (_onlyMailOption) MailSendErrorDialogTitle else PrintErrorDialogTitle)
                            showMessageDialog(
                                dialogTitle,
                                msg.getData().getString("TEXT"),
                                null,
                                resources.getString(R.string.OKButtonText),
                                null
                            )

                            _progressBar?.dismiss()
                            _progressBar = null
                        } catch (e: Exception) {
                            _progressBar?.dismiss()
                            _progressBar = null
                            e.printStackTrace()
                        }
                    }

                    else -> {}
                }
            }
        }

        /**
         * Returns false and opens system settings when Connectivity reports no network: the
         * general settings screen on ICE_CREAM_SANDWICH or later, wireless settings before it.
         */
        private fun existsConnection(): Boolean {
            if (!Connectivity.isConnected(this)) {
                if (Build.VERSION.SDK_INT >= AndroidOsVersions.ICE_CREAM_SANDWICH) {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                } else {
                    startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
                }

                return false
            }
            return true
        }

        private fun getDeviceIpMACAddress(): String? {
            var macAddress: String? = null
            if (_runFiskalPrintOption) {
                macAddress = _printerConfig!!.fiscalDeviceIpMacAddress
            } else {
                when (ConnectionType.Companion.getType(_printerConfig!!.connectionType!!)) {
                    ConnectionType.BLUETOOTH -> macAddress =
                        _printerConfig!!.deviceIpMacAddress

                    ConnectionType.WIFI -> {
                        val host: String? = _printerConfig!!.deviceIpAddress
                        val port = _printerConfig!!.devicePort

                        macAddress = "$host:$port"
                    }

                    else -> {}
                }
            }
            return macAddress
        }

        /**
         * Entry point for printing, reached from the button and after each device-setup step. It
         * captures, validates and saves the options, refuses non-invoice documents on a fiscal
         * printer, runs the fiscal pre-checks and confirmation, and otherwise goes on to
         * continuePrint. When Validate fails nothing further happens here.
         */
        protected fun handlePrintButton() {
            setOptions()

            if (_options!!.Validate()) {
                _options!!.Save()
                // KPosnetThermal without fiscal printing means some other document type, which
                // cannot print on it. Example: a Wz on KPosnetThermal shows ErrorTextOnlyInvoice.
                if (!_options!!.isPrintToFile && !_runFiskalPrintOption && PrinterType.Companion.getType(
                        _printerConfig!!.printerType!!
                    ) == PrinterType.KPosnetThermal
                ) {
                    if (DocumentType.Companion.getType(_documentTyp!!) != DocumentType.Faktura && DocumentType.Companion.getType(
                            _documentTyp!!
                        ) != DocumentType.Paragon
                    ) {
                        try {
                            showMessageDialog(
                                PrintErrorDialogTitle, ErrorTextOnlyInvoice, null,
                                resources.getString(R.string.OKButtonText),
                                null
                            )
                        } catch (e: Exception) {
                            ExceptionHandler.handleException(e)
                        }
                        return
                    }
                }
                if (!_options!!.isPrintToFile && _runFiskalPrintOption && PrinterType.Companion.getType(
                        _printerConfig!!.printerType!!
                    ) == PrinterType.KPosnetThermal
                ) {
                    if (DocumentType.Companion.getType(_documentTyp!!) == DocumentType.Faktura || DocumentType.Companion.getType(
                            _documentTyp!!
                        ) == DocumentType.Paragon
                    ) {
                        var noNipCustomer: Boolean = false
                        var docNum: String = ""
                        // Looks up documents until the first customer without a NIP; docNum ends
                        // as that document's number, or the last one's if every customer has a
                        // NIP. Every document is still checked for net price form.
                        for (docCube: DocumentCube in _listCheckedDocuments!!) {
                            if (!noNipCustomer) {
                                val document: Document? = Document.Companion.find(
                                    docCube.documentId!!,
                                    DocumentContextType.TradeDocument
                                )
                                val cust: Customer? = document!!.customer
                                val nip: String? = cust!!.nip
                                docNum = document.number ?: ""
                                if (nip == null || nip.length == 0) {
                                    noNipCustomer = true
                                }
                            }

                            if (docCube.priceForm != null) {
                                // A single net-priced document stops the whole batch, with its
                                // number in the message.
                                if (docCube.priceForm == PriceForm.KNetto) {
                                    try {
                                        val msg: String = String.format(
                                            MsgWrongPriceForm,
                                            docCube.number
                                        )
                                        showMessageDialog(
                                            PrintErrorDialogTitle,
                                            msg, null,
                                            resources.getString(R.string.OKButtonText),
                                            null
                                        )
                                    } catch (e: Exception) {
                                        ExceptionHandler.handleException(e)
                                    }
                                    return
                                }
                            }
                        }
                        // For batches the window title shows the count with a plural noun matching
                        // invoices or receipts.
                        if (_listCheckedDocuments!!.size > 1) {
                            setWindowTitle(
                                "Wydruk " + _listCheckedDocuments!!
                                    .size + if ((DocumentType.Companion.getType(_documentTyp!!) == DocumentType.Faktura)) " faktur" else " paragon\u00f3w"
                            )
                        }
                        val showNipWarning: Boolean? = _printerConfig!!.getNipWarning()
                        // The no-NIP text is used only when getNipWarning is not true.
                        noNipCustomer = noNipCustomer && (showNipWarning != true)
                        // a receipt may skip the question when configured so and no NIP notice is due
                        if (DocumentType.Companion.getType(_documentTyp!!) != DocumentType.Paragon
                            || _printerConfig!!.getNoAskBeforePrintingFiscal() != true || noNipCustomer
                        ) {
                            // FiskalizeMessage has one placeholder, filled with the count phrase;
                            // the extra argument is ignored. The no-NIP text also takes docNum.
                            // Yes leads to the date check, No finishes the activity.
                            showMessageDialog(
                                WaproDictionary.WarningDialogTitle,
                                String.format(
                                    if (noNipCustomer) FiskalizeMessageNoNip else FiskalizeMessage,
                                    if (_listCheckedDocuments!!.size > 1) _listCheckedDocuments!!
                                        .size.toString() + " dokument\u00f3w" else "dokumentu",
                                    docNum
                                ),
                                _fiskalizeButonListener,
                                WaproDictionary.YesButtonText,
                                _noFiskalizeButonListener,
                                resources.getString(R.string.NIE),
                                R.drawable.toast_warning_ico
                            )
                            return
                        }
                    }
                }
                continuePrint()
            }
        }

        /**
         * Compares each document's issue date with today's system date at day precision, by
         * formatting and reparsing through dd/MM/yyyy, which drops the time of day. If any date
         * differs a second confirmation follows; otherwise printing goes on.
         */
        private val _fiskalizeButonListener: OnClickListener = object : OnClickListener {
            override fun onClick(view: View): Boolean {
                val app: WaproMobileApplication =
                    ((application) as WaproMobileApplication?)!!
                val dateFormat: SimpleDateFormat = SimpleDateFormat("dd/MM/yyyy")
                dateFormat.parse(dateFormat.format(app.currentDate))
                val processDate: Date = dateFormat.parse(dateFormat.format(Date()))!!

                val handler = Handler(Looper.getMainLooper())

                var datesDiffer: Boolean = false
                for (docCube: DocumentCube in _listCheckedDocuments!!) {
                    val document: Document? = Document.Companion.find(
                        docCube.documentId!!,
                        DocumentContextType.TradeDocument
                    )

                    val docDtate: Date =
                        dateFormat.parse(dateFormat.format(document!!.issueDate))!!
                    datesDiffer = datesDiffer or (processDate.time != docDtate.time)
                }

                if (datesDiffer) {
                    // Posted to the main looper 100 ms later, so the new dialog is shown after
                    // this click handler has returned.
                    handler.postDelayed({
                        try {
                            showMessageDialog(
                                WaproDictionary.WarningDialogTitle,
                                "Data w programie niezgodna z dat\u0105 systemu, kontynuowa\u0107?" as CharSequence,
                                _fiskalizeNextButonListener,
                                WaproDictionary.YesButtonText,
                                _noFiskalizeButonListener,
                                resources.getString(R.string.NIE),
                                R.drawable.toast_warning_ico
                            )
                        } catch (e: Exception) {
                            ExceptionHandler.handleException(e)
                        }
                    }, 100)
                } else {
                    continuePrint()
                }

                return true
            }
        }

        /**
         * The second Yes, after the date warning, goes straight to continuePrint.
         */
        private val _fiskalizeNextButonListener: OnClickListener = object : OnClickListener {
            override fun onClick(view: View): Boolean {
                continuePrint()
                return true
            }
        }

        /**
         * No in either fiscal question closes the screen.
         */
        private val _noFiskalizeButonListener: OnClickListener = object : OnClickListener {
            override fun onClick(view: View): Boolean {
                finish()
                return true
            }
        }

        /**
         * Receives ExecConnectionTask messages. On Success an optional TEXT is toasted and
         * printing starts on the open connection, keeping the progress dialog for runPrintTask to
         * retitle; on Error the dialog is dismissed.
         */
        private val _connectionHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val state: HandlerMessage? =
                    HandlerMessage.getType(msg.what)
                when (state) {
                    HandlerMessage.Progress -> _progressBar?.setMessage(
                        msg.getData().getString("TEXT")
                    )

                    HandlerMessage.Start -> _progressBar?.setMessage(
                        msg.getData().getString("TEXT")
                    )

                    HandlerMessage.Success -> {
                        var messageText: String = msg.getData().getString("TEXT")
                            ?: ""

                        // Whitespace-only text is trimmed to empty, so no toast is shown for it.
                        messageText = messageText.trim()
                        if (messageText.length > 0) {
                            showToast(messageText)
                        }
                        // true asks ExecPrintingTask to start another printing app when the type
                        // is KOtherApplication.
                        runPrintTask(
                            _printerConfig!!.printerType!! == PrinterType.KOtherApplication.value
                        )
                    }

                    HandlerMessage.Error -> {
                        try {
                            showMessageDialog(
                                ConnectionErrorDialogTitle,
                                msg.getData().getString("TEXT"),
                                null,
                                resources.getString(R.string.OKButtonText),
                                null
                            )

                            _progressBar?.dismiss()
                            _progressBar = null
                        } catch (e: Exception) {
                            _progressBar?.dismiss()
                            _progressBar = null
                            e.printStackTrace()
                        }
                    }

                    else -> {}
                }
            }
        }

        /**
         * Shared by the mail sender and both print tasks. Success toasts TEXT and dismisses
         * progress; the activity finishes only in mail-only or fiscal mode, so ordinary printing
         * stays open for another run. Error titles its dialog for mail or print.
         */
        private val _mesageHandler: Handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                val state: HandlerMessage? =
                    HandlerMessage.getType(msg.what)
                when (state) {
                    HandlerMessage.Progress -> _progressBar?.setMessage(
                        msg.getData().getString("TEXT")
                    )

                    HandlerMessage.Start -> _progressBar?.setMessage(
                        msg.getData().getString("TEXT")
                    )

                    HandlerMessage.Success -> {
                        showToast(msg.getData().getString("TEXT"))
                        _progressBar?.dismiss()
                        _progressBar = null
                        if (_onlyMailOption || _runFiskalPrintOption) {
                            finish()
                        }
                    }

                    HandlerMessage.Error -> {
                        try {
                            val dialogTitle: String = (if (_onlyMailOption) MailSendErrorDialogTitle else PrintErrorDialogTitle)
                            showMessageDialog(
                                dialogTitle,
                                msg.getData().getString("TEXT"),
                                null,
                                resources.getString(R.string.OKButtonText),
                                null
                            )

                            if (_progressBar != null && _progressBar!!.isShowing()) {
                                _progressBar!!.dismiss()
                            }
                            _progressBar = null
                        } catch (e: Exception) {
                            _progressBar?.dismiss()
                            _progressBar = null
                            ExceptionHandler.handleException(e)
                        }
                    }

                    else -> {}
                }
            }
        }

        /**
         * Routes a validated print. Cloud print goes first; device printing checks the device
         * through handlePrintInnerMethod, creates the connection lazily and starts the connection
         * task; print-to-file skips all of that and goes straight to the print task.
         */
        private fun continuePrint() {
            try {
                if (_runGoogleCloudPrintOption) {
                    runGoogleCloudPrint()
                    return
                }
                if (!_options!!.isPrintToFile) {
                    when (ConnectionType.Companion.getType(_printerConfig!!.connectionType!!)) {
                        // A true result means device setup was started, and it will call
                        // handlePrintButton again later.
                        ConnectionType.BLUETOOTH, ConnectionType.WIFI -> if (handlePrintInnerMethod()) {
                            return
                        }

                        else -> {
                            if (_runFiskalPrintOption) {
                                if (handlePrintInnerMethod()) {
                                    return
                                }
                            } else {
                                // Without a supported connection type only the message is shown:
                                // no connection is created, and since print-to-file is off nothing
                                // prints.
                                showMessageDialog(
                                    PrintErrorDialogTitle,
                                    MSG_CHOOSE_CON_TYPE, null,
                                    resources.getString(R.string.OKButtonText),
                                    null
                                )
                            }
                        }
                    }
                }

                // Fiscal printing always uses Bluetooth; otherwise the configured type picks the
                // class. An existing connection is reused.
                if (!_options!!.isPrintToFile && (_connection == null)) {
                    if (_runFiskalPrintOption) {
                        _connection = BluetoothConnection(_context!!)
                    } else {
                        when (ConnectionType.Companion.getType(_printerConfig!!.connectionType!!)) {
                            ConnectionType.BLUETOOTH -> _connection =
                                BluetoothConnection(_context!!)

                            ConnectionType.WIFI -> _connection = WifiConnection(_context!!)
                            else -> {}
                        }
                    }
                }
                if (!_options!!.isPrintToFile && (_connection != null) && (getDeviceIpMACAddress() != null)) {
                    // connectTimeout is applied on every print, so a changed timeout takes effect
                    // after the reload.
                    _connection!!.setConnectTimeout(_printerConfig!!.connectTimeout!!)
                    runConnectionTask()
                    return
                }

                // File output needs no connection; the print task receives a null _connection.
                if (_options!!.isPrintToFile) {
                    runPrintTask(
                        _printerConfig!!.printerType!! == PrinterType.KOtherApplication.value
                    )
                }
            } catch (e: Exception) {
                if (_progressBar != null) {
                    _progressBar!!.dismiss()
                    _progressBar = null
                }

                ExceptionHandler.handleException(e)
            }
        }


        /**
         * Exact, case-sensitive match of the stored address against each bonded device's address;
         * with no bonded devices the result is false.
         */
        private fun existsInBondedDevices(deviceMACAddress: String): Boolean {
            val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            val pairedDevices: MutableSet<BluetoothDevice> = adapter.getBondedDevices()
            if (pairedDevices.size > 0) {
                for (device: BluetoothDevice in pairedDevices) {
                    if (deviceMACAddress == device.address) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Needs network connectivity; without it settings open and nothing is sent.
         */
        private fun runGoogleCloudPrint() {
            if (existsConnection()) {
                CloudPrintManager(
                    this,
                    _options!!,
                    _printerConfig!!,
                    _listCheckedDocuments!!
                ).run()
            }
        }

        /**
         * Keeps a single dialog: an existing one is retitled, its cancelable flag updated and its
         * message cleared; otherwise a new indeterminate one is shown.
         */
        private fun showProgressDialog(title: CharSequence?, cancelable: Boolean) {
            if (_progressBar != null) {
                _progressBar!!.setTitle(title)
                _progressBar!!.setCancelable(cancelable)
                _progressBar!!.setMessage("")
            } else {
                _progressBar = ProgressDialog.show(
                    _context,
                    title, "", false, cancelable
                )
            }
        }

        /**
         * Opens the connection in the background against getDeviceIpMACAddress, and
         * _connectionHandler carries on with printing on success. If execute throws, the dialog is
         * dismissed and the task shut down.
         */
        private fun runConnectionTask() {
            showProgressDialog(MsgConneting, false)
            val task: ExecConnectionTask = ExecConnectionTask(
                _connection!!,
                getDeviceIpMACAddress()!!,
                _connectionHandler
            )
            try {
                task.execute()
            } catch (e: Exception) {
                if (_progressBar != null) {
                    _progressBar!!.dismiss()
                    _progressBar = null
                }
                task.shutdown()
                e.fillInStackTrace()
            }
        }

        /**
         * Switches the dialog to the printing message, then picks fiscal or document printing.
         */
        private fun runPrintTask(startOtherPrintingApp: Boolean) {
            showProgressDialog(MsgPrinting, false)
            if (_runFiskalPrintOption) {
                runPrintFiscalTask()
            } else {
                runPrintDocTask(startOtherPrintingApp)
            }
        }

        /**
         * Hands options, configuration, connection and list to ExecPrintingTask; its results go to
         * _mesageHandler.
         */
        private fun runPrintDocTask(startOtherPrintingApp: Boolean) {
            val task: ExecPrintingTask =
                ExecPrintingTask(_options, _printerConfig)
            try {
                task.setStartOtherPrintingApp(startOtherPrintingApp)
                task.setConnection(_connection)
                task.setListCheckedDocuments(_listCheckedDocuments)
                task.setHandler(_mesageHandler)
                task.execute()
            } catch (e: Exception) {
                if (_progressBar != null) {
                    _progressBar!!.dismiss()
                    _progressBar = null
                }
                task.shutdown()
                e.fillInStackTrace()
            }
        }

        /**
         * Fiscal printing takes only the configuration, connection and list; the on-screen print
         * options are not passed.
         */
        private fun runPrintFiscalTask() {
            val task: ExecFiscalPrintingTask =
                ExecFiscalPrintingTask(_printerConfig)

            try {
                task.setConnection(_connection)
                task.setHandler(_mesageHandler)
                task.setListCheckedDocuments(_listCheckedDocuments)
                task.execute()
            } catch (e: Exception) {
                if (_progressBar != null) {
                    _progressBar!!.dismiss()
                    _progressBar = null
                }
                task.shutdown()
                e.fillInStackTrace()
            }
        }

        /**
         * Writes the chosen index mode into _options at once; getType converts the radio id back,
         * since ids were set to mode values.
         */
        protected fun handleOnRadioSelecteChange() {
            _selectedSegmentId = _segmentControl!!.getCheckedRadioButtonId()
            _options!!.setIndexPrintMode(
                IndexPrintMode.Companion.getType(_selectedSegmentId)!!
            )
            when (IndexPrintMode.Companion.getType(_selectedSegmentId)!!) {
                IndexPrintMode.KDontPrint -> {}
                IndexPrintMode.KPrintTradeIndex -> {}
                IndexPrintMode.KPrintCatalogueIndex -> {}
            }
        }

        /**
         * Registered on the segment control in createPrintOptionsView.
         */
        private val onSelectedChanged: OnSelectedChanged = object : OnSelectedChanged {
            override fun selectedChanged() {
                handleOnRadioSelecteChange()
            }
        }

        /**
         * Lays out the existing controls in four groups inside a scroll view: index mode, document
         * content options, number of copies, and printer options. Optional boxes are added only
         * when createControl made them. An error while building is reported and the scroll view
         * may come back partly filled.
         */
        private fun createPrintOptionsView(): View {
            val layoutDetailsPanel: LinearLayout = Panel(this)
            layoutDetailsPanel.orientation = LinearLayout.VERTICAL
            layoutDetailsPanel.gravity = Gravity.FILL_VERTICAL
            layoutDetailsPanel.layoutParams =
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )

            layoutDetailsPanel.setFocusable(true)
            layoutDetailsPanel.setFocusableInTouchMode(true)

            val options: Panel = Panel(this)
            options.setOrientation(LinearLayout.VERTICAL)

            try {
                val panelIndex: Panel = WizardHelper.createGroupPanel(this)

                val indexLabel: Label = Label(this)
                indexLabel.setText(textLabelIndex)
                indexLabel.setTypeface(null, Typeface.BOLD)
                indexLabel.setGravity(Gravity.CENTER_HORIZONTAL)
                indexLabel.setTextColor(textColor)

                _radioNoPrint!!.setText(textRadioNoPrint)
                _radioNoPrint!!.setTextColor(textColor)
                _radioKatalog!!.setText(textRadioKatalogowy)
                _radioKatalog!!.setTextColor(textColor)
                _radioHandl!!.setText(textRadioHandlowy)
                _radioHandl!!.setTextColor(textColor)

                _segmentControl!!.addView(_radioNoPrint)
                _segmentControl!!.addView(_radioKatalog)
                _segmentControl!!.addView(_radioHandl)
                _segmentControl!!.setBackgroundColor(0)
                // Attached after the radios are added, so checking them earlier in
                // fillControlsValue does not go through this listener.
                _segmentControl!!.addOnSelectedChanged(onSelectedChanged)


                panelIndex.addControl(indexLabel, ControlLayoutInfo(1, null))
                panelIndex.addControl(_segmentControl, ControlLayoutInfo(2, null))
                val groupProduct: Panel = WizardHelper.createGroupPanel(this)

                _checkBoxName!!.setLabelText(textLabelName)
                // -2 is WRAP_CONTENT for both dimensions; the copies box below uses -1,
                // MATCH_PARENT, for its width.
                _checkBoxName!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))

                _checkBoxRemarks!!.setLabelText(textLabelRemarks)
                _checkBoxRemarks!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))

                _checkBoxDetailRemarks!!.setLabelText(textLabelDetailRemarks)
                _checkBoxDetailRemarks!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))

                _checkBoxCustomOptions!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                // for offers, discounts can only be printed together with prices
                _checkBoxCustomOptions!!.setOnClickListener(View.OnClickListener {
                    if (DocumentType.Companion.getType(_documentTyp!!) == DocumentType.Offer) {
                        if (!_checkBoxCustomOptions!!.isChecked()) {
                            _checkBoxDiscountOptions!!.setChecked(false)
                            _checkBoxDiscountOptions!!.setEnabled(false)
                        } else {
                            _checkBoxDiscountOptions!!.setEnabled(true)
                        }
                    }
                })

                if (_checkBoxDiscountOptions != null) {
                    _checkBoxDiscountOptions!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                }

                _checkBoxTitleOrginalOrCopy!!.setLabelText(textTitleOrginalOrCopy)
                _checkBoxTitleOrginalOrCopy!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))

                _checkBoxWarehouseDocument!!.setLabelText(textTitleWarehouseDocument)
                _checkBoxWarehouseDocument!!
                    .setLayoutParams(ViewGroup.LayoutParams(-2, -2))

                if (_checkBoxBarcode != null) {
                    _checkBoxBarcode!!.setLabelText(textLabelBarcode)
                    _checkBoxBarcode!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                }
                if (_checkBoxCNCode != null) {
                    _checkBoxCNCode!!.setLabelText(textLabelCNCode)
                    _checkBoxCNCode!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                }
                if (_checkBoxPKWiU != null) {
                    // Warehouse documents label this box SWWKU, other types PKWiU.
                    _checkBoxPKWiU!!.setLabelText(if ((_options is PrintOptionsWarehouseDoc)) textLabelSWWKU else textLabelPKWiU)
                    _checkBoxPKWiU!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                }
                if (_checkBoxPrintDeposit != null) {
                    _checkBoxPrintDeposit!!.setLabelText(textLabelPrintDeposit)
                    _checkBoxPrintDeposit!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                }

                if (_checkBoxKSeF != null) {
                    _checkBoxKSeF!!.setLabelText(textKSeF)
                    _checkBoxKSeF!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                }

                groupProduct.addControl(_checkBoxName, ControlLayoutInfo(1, null))
                groupProduct.addControl(_checkBoxRemarks, ControlLayoutInfo(2, null))
                groupProduct.addControl(_checkBoxDetailRemarks, ControlLayoutInfo(3, null))
                groupProduct.addControl(_checkBoxCustomOptions, ControlLayoutInfo(4, null))
                if (_checkBoxDiscountOptions != null) {
                    groupProduct.addControl(_checkBoxDiscountOptions, ControlLayoutInfo(5, null))
                }
                groupProduct.addControl(_checkBoxTitleOrginalOrCopy, ControlLayoutInfo(6, null))
                groupProduct.addControl(_checkBoxWarehouseDocument, ControlLayoutInfo(7, null))

                if (_checkBoxBarcode != null) {
                    groupProduct.addControl(_checkBoxBarcode, ControlLayoutInfo(8, null))
                }
                if (_checkBoxCNCode != null) {
                    groupProduct.addControl(_checkBoxCNCode, ControlLayoutInfo(9, null))
                }
                if (_checkBoxPKWiU != null) {
                    groupProduct.addControl(_checkBoxPKWiU, ControlLayoutInfo(10, null))
                }
                if (_checkBoxPrintDeposit != null) {
                    groupProduct.addControl(_checkBoxPrintDeposit, ControlLayoutInfo(11, null))
                }
                if (_checkBoxKSeF != null) {
                    groupProduct.addControl(_checkBoxKSeF, ControlLayoutInfo(12, null))
                }

                val groupNumber: Panel = WizardHelper.createGroupPanel(this)

                _textBoxNumOfCopies!!.setIsDecimal(false)
                _textBoxNumOfCopies!!.setLabelText(textLabelNumOfCopies)
                _textBoxNumOfCopies!!.setLayoutParams(ViewGroup.LayoutParams(-1, -2))
                _textBoxNumOfCopies!!.setSingleLine(true)

                groupNumber.addControl(_textBoxNumOfCopies, ControlLayoutInfo(1, null))

                val groupPrinterOptions: Panel = WizardHelper.createGroupPanel(this)

                _checkBoxPauseAfterFormFeed!!.setLabelText(textLabelPauseAfterFormFeed)
                _checkBoxPauseAfterFormFeed!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))

                groupPrinterOptions.addControl(_checkBoxPauseAfterFormFeed, ControlLayoutInfo(2, null))
                // Colour output is offered only when createView set _showUseColors.
                if (_showUseColors) {
                    _checkBoxUseColors!!.setLabelText(textLabelUseColors)
                    _checkBoxUseColors!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                    groupPrinterOptions.addControl(_checkBoxUseColors, ControlLayoutInfo(1, null))
                }
                _checkBoxPrintToFile!!.setLabelText(textLabelPrintToFile)
                _checkBoxPrintToFile!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                groupPrinterOptions.addControl(_checkBoxPrintToFile, ControlLayoutInfo(3, null))

                options.addControl(panelIndex, ControlLayoutInfo(1, null))
                options.addControl(groupProduct, ControlLayoutInfo(2, null))
                options.addControl(groupNumber, ControlLayoutInfo(3, null))
                options.addControl(groupPrinterOptions, ControlLayoutInfo(4, null))
                layoutDetailsPanel.addView(options)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            val groupMainPanel: ScrollView = ScrollView(this)

            groupMainPanel.addView(layoutDetailsPanel)
            groupMainPanel.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )

            return groupMainPanel
        }

        /**
         * Shows a single centred message in size 22 text, with a bold span covering the whole text
         * from 0 to its length.
         */
        private fun createFiscalPrintView(message: String): View {
            val layoutFiscalPrintPanel: LinearLayout = Panel(this)
            layoutFiscalPrintPanel.setOrientation(LinearLayout.VERTICAL)
            layoutFiscalPrintPanel.setGravity(Gravity.CENTER)
            layoutFiscalPrintPanel.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )

            layoutFiscalPrintPanel.setFocusable(true)
            layoutFiscalPrintPanel.setFocusableInTouchMode(true)

            val fiscalPanelRoot: Panel = Panel(this)
            fiscalPanelRoot.setOrientation(LinearLayout.VERTICAL)
            fiscalPanelRoot.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )

            try {
                val messageLabel: Label = Label(this)
                messageLabel.setTextSize(22f)
                val text: SpannableString = SpannableString(message)
                text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
                messageLabel.setText(text)
                messageLabel.setGravity(Gravity.CENTER)
                messageLabel.setLayoutParams(
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                )
                messageLabel.setPadding(10, 10, 10, 10)
                fiscalPanelRoot.addControl(messageLabel, ControlLayoutInfo(1, null))
                layoutFiscalPrintPanel.addView(fiscalPanelRoot)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            return layoutFiscalPrintPanel
        }

        /**
         * Financial variant of createPrintOptionsView: document positions and remarks, number of
         * copies, and the colour and print-to-file options, with no index or pause controls.
         */
        private fun createPrintOptionsFinancialView(): View {
            val layoutDetailsPanel: LinearLayout = Panel(this)
            layoutDetailsPanel.setOrientation(LinearLayout.VERTICAL)
            layoutDetailsPanel.setGravity(Gravity.FILL_VERTICAL)
            layoutDetailsPanel.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )

            layoutDetailsPanel.setFocusable(true)
            layoutDetailsPanel.setFocusableInTouchMode(true)

            val options: Panel = Panel(this)
            options.setOrientation(LinearLayout.VERTICAL)

            try {
                val groupProduct: Panel = WizardHelper.createGroupPanel(this)

                _checkBoxPrintPosDoc!!.setLabelText(textLabelPrintDocPosition)
                _checkBoxPrintPosDoc!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))

                groupProduct.addControl(_checkBoxPrintPosDoc, ControlLayoutInfo(1, null))

                _checkBoxRemarks!!.setLabelText(textLabelRemarks)
                _checkBoxRemarks!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                groupProduct.addControl(_checkBoxRemarks, ControlLayoutInfo(2, null))

                val groupNumber: Panel = WizardHelper.createGroupPanel(this)

                _textBoxNumOfCopies!!.setIsDecimal(false)
                _textBoxNumOfCopies!!.setLabelText(textLabelNumOfCopies)
                _textBoxNumOfCopies!!.setLayoutParams(ViewGroup.LayoutParams(-1, -2))
                _textBoxNumOfCopies!!.setSingleLine(true)

                groupNumber.addControl(_textBoxNumOfCopies, ControlLayoutInfo(1, null))

                val groupPrinterOptions: Panel = WizardHelper.createGroupPanel(this)

                if (_showUseColors) {
                    _checkBoxUseColors!!.setLabelText(textLabelUseColors)
                    _checkBoxUseColors!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                    groupPrinterOptions.addControl(_checkBoxUseColors, ControlLayoutInfo(1, null))
                }

                _checkBoxPrintToFile!!.setLabelText(textLabelPrintToFile)
                _checkBoxPrintToFile!!.setLayoutParams(ViewGroup.LayoutParams(-2, -2))
                groupPrinterOptions.addControl(_checkBoxPrintToFile, ControlLayoutInfo(2, null))

                options.addControl(groupProduct, ControlLayoutInfo(1, null))
                options.addControl(groupNumber, ControlLayoutInfo(2, null))
                options.addControl(groupPrinterOptions, ControlLayoutInfo(3, null))
                layoutDetailsPanel.addView(options)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            val groupMainPanel: ScrollView = ScrollView(this)

            groupMainPanel.addView(layoutDetailsPanel)
            groupMainPanel.setLayoutParams(
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )

            return groupMainPanel
        }

        /**
         * Wires the toolbar back button, if the layout contains one, to onBackPressed and reports
         * any error.
         */
        private fun initToolbarNavigateButtons() {
            if (btnBack == null) btnBack = findViewById(R.id.btn_back)
            if (btnBack != null) {
                btnBack!!.setVisibility(View.VISIBLE)
                btnBack!!.setOnClickListener(View.OnClickListener {
                    try {
                        onBackPressed()
                    } catch (lex: Exception) {
                        ExceptionHandler.handleException(lex)
                    }
                })
            }
        }

        /**
         * Request codes: the first nine chain upward from 1, so REQUEST_CONNECT_DEVICE is 1 and
         * REQUEST_BT_ADVERTISE_PERMISSION is 9, while the three permission codes are fixed at 12,
         * 13 and 14; all of them are distinct.
         */
        companion object {
            private val KEY_DOCUMENT_TYPE = "documentType"
            private val KEY_ONLY_MAIL_OPTION = "onlyMailOption"

            private val REQUEST_CONNECT_DEVICE = 1
            private val REQUEST_ENABLE_BT = REQUEST_CONNECT_DEVICE + 1
            private val REQUEST_ENABLE_BT_AND_PRINT = REQUEST_ENABLE_BT + 1
            private val REQUEST_CONNECT_DEVICE_AND_PRINT = REQUEST_ENABLE_BT_AND_PRINT + 1
            private val REQUEST_ENABLE_WIFI = REQUEST_CONNECT_DEVICE_AND_PRINT + 1
            private val REQUEST_ENABLE_WIFI_AND_PRINT = REQUEST_ENABLE_WIFI + 1
            private val REQUEST_BT_CONNECT_PERMISSION = REQUEST_ENABLE_WIFI_AND_PRINT + 1
            private val REQUEST_BT_SCAN_PERMISSION = REQUEST_BT_CONNECT_PERMISSION + 1
            private val REQUEST_BT_ADVERTISE_PERMISSION = REQUEST_BT_SCAN_PERMISSION + 1
            private val REQUEST_ACCESS_FINE_LOCATION = 13
            private val REQUEST_BT_PERMISSIONS = 12
            private val REQUEST_PRINT_BT_PERMISSIONS = 14

            private val NEARBY_WIFI_DEVICES = 10

            private val msgCreateAttachment: String = "Tworzenie za\u0142\u0105cznik\u00f3w..."

            /**
             * Must match the ABOVE rule target in createView.
             */
            private val _BUTTONS_ID = 1

            private val PrintBtnText: CharSequence = "Drukuj"
            private val SendBtnText: CharSequence = "Wy\u015blij"
            private val CloudBtnText: CharSequence = "Google Cloud Print"

            private val menuLabelPrinters: CharSequence = "Konfiguracja drukarki"
            private val menuLabelEmail: CharSequence = "Konfiguracja e-mail"
            private val menuLabelConnectDevice: CharSequence = "Parowanie urz\u0105dzenia"
            private val menuLabelWifiSettings: CharSequence = "Ustawienia Wi-Fi"
            private val MsgPrinting: CharSequence = "Drukowanie..."
            private val MsgSending: CharSequence = "Wysy\u0142anie..."
            private val MsgConneting: CharSequence = "\u0141\u0105czenie..."
            private val EMAIL_SUBJECT: String = "Dokumenty wys\u0142ane z programu WAPRO Mobile"
            private val EMAIL_TEXT: String = "Dokumenty w za\u0142\u0105czniku."

            private val textRadioNoPrint: CharSequence = "nie drukuj"
            private val textRadioKatalogowy: CharSequence = "katalogowy"
            private val textRadioHandlowy: CharSequence = "handlowy"
            private val textLabelIndex: CharSequence = "Drukuj indeks"
            private val textLabelName: String = "drukuj nazw\u0119 c.d. produktu"
            private val textLabelRemarks: String = "drukuj uwagi do dokumentu"
            private val textLabelDetailRemarks: String = "drukuj opis pozycji"
            private val textLabelNumOfCopies: String = "Ilo\u015b\u0107 egzemplarzy:"
            private val textLabelPauseAfterFormFeed: String = "wydruk stronicowy"
            private val textLabelUseColors: String = "Wydruk kolorowy"
            private val textLabelPrintToFile: String = "drukuj do pliku"
            private val textLabelPrice: String = "drukuj ceny"
            private val textLabelDiscount: String = "drukuj rabaty"
            private val textLabelPrintDeposit: String = "drukuj kaucje"
            private val textTitleOrginalOrCopy: String =
                "drukuj \"Orygina\u0142/Kopia\""
            private val textTitleWarehouseDocument: String = "drukuj nr. dok. wydania"
            private val textLabelBarcode: String = "drukuj kod kreskowy"
            private val textLabelCNCode: String = "drukuj kod CN"
            private val textLabelPKWiU: String = "drukuj kod PKWiU"
            private val textLabelSWWKU: String = "drukuj kod SWWKU"
            private val textLabelPrintDocPosition: String = "drukuj pozycje dokumentu"
            private val textKSeF: String = "potwierdzenie transakcji przed wys\u0142aniem do KSeF"
            private val textLabelPrintReceipt: String =
                "Wci\u015bnij Drukuj aby wydrukowa\u0107 paragon fiskalny."
            private val textLabelPrintInvoice: String = "Wci\u015bnij Drukuj aby wydrukowa\u0107 faktur\u0119."

            private val MailSendErrorDialogTitle: String = "B\u0142\u0105d wysy\u0142ania maila"
            private val MailConfigErrorDialogTitle: String = "B\u0142\u0105d konfiguracji email"
            private val PrintErrorDialogTitle: String = "B\u0142\u0105d wydruku"
            private val ConfigErrorDialogTitle: String = "B\u0142\u0105d konfiguracji"
            private val ErrorTextNoPrinter: String =
                "Prosz\u0119 wybra\u0107 rodzaj drukarki w panelu konfiguracyjnym (zak\u0142adka Drukarka)."
            private val ErrorTextNoPrinterModel: String =
                "Prosz\u0119 wybra\u0107 model drukarki w panelu konfiguracyjnym (zak\u0142adka Drukarka)."
            private val ErrorTextOnlyInvoice: String =
                "Na wybranej drukarce mo\u017cna drukowa\u0107 tylko faktury i paragony."
            private val MSG_CHOOSE_CON_TYPE: String =
                "Prosz\u0119 wybra\u0107 typ po\u0142\u0105czenia w panelu konfiguracyjnym (zak\u0142adka Drukarka)."
            private val InovoiceTitleText: String = "Wydruk faktury"
            private val ReceiptTitleText: String = "Wydruk paragonu"
            private val PrintOptionsTitleText: String = "Parametry wydruku"
            private val ConnectionErrorDialogTitle: String = "B\u0142\u0105d po\u0142\u0105czenia"
            private val textColor: Int = Color.BLACK
            private val MsgWrongPriceForm: String =
                "Dokument %s zosta\u0142 wyliczony wg warto\u015bci netto. Nie mo\u017cna wydrukowa\u0107 go na wybranej drukarce."
            /**
             * One %s placeholder, for the document count phrase.
             */
            private val FiskalizeMessage: String = "Fiskalizacja %s!\n" +
                    "Kontynuowa\u0107?"

            /**
             * Two %s placeholders: the count phrase, then the document number.
             */
            private val FiskalizeMessageNoNip: String = "Fiskalizacja %s!\n\n" +
                    "W dokumencie %s brak NIP Kontrahenta (paragon bez faktury)\n\n" +
                    "Kontynuowa\u0107?"
        }
    }
