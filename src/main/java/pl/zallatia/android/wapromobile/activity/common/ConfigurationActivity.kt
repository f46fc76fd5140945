/*
 * Builds a tabbed settings screen in which every editable control registers a Field pairing a
 * reader of its current value with an action that writes it into one of the settings objects. The
 * values read right after building form a snapshot, and comparing a fresh reading with it tells
 * whether anything changed. Save checks the replication port, runs every Field's save action and
 * then commits each settings object, so nothing is stored before that. Back, the home button and
 * leaving with no replication server go through confirmation dialogs, and results from the device,
 * discovery and file pickers fill the matching boxes or import a settings file.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.KeyboardType
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.TextBox.TextBox
import ZallaTia.Data.SqlClient.DataBaseManager

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner

import java.io.File

import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.printing.DeviceListActivity
import pl.zallatia.android.wapromobile.activity.printing.DnssdDiscoveryActivity
import pl.zallatia.android.wapromobile.barcodescanner.BarcodeScannerConfiguration
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.databaseInfo.DatabaseInfo
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.printing.PrinterType
import pl.zallatia.android.wapromobile.printing.printer.GraphicPrinterModelType
import pl.zallatia.android.wapromobile.printing.printer.ThermalPrinterModelType
import pl.zallatia.android.wapromobile.utils.CrashReportDumper
import pl.zallatia.android.wapromobile.utils.DatabaseDumper
import pl.zallatia.android.wapromobile.utils.connection.ConnectionType
import pl.zallatia.android.wapromobile.utils.preferences.EmailPref
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref

/**
 * Settings: replication server, printers, mail, scanner and application options on tabs 0 to 4.
 * Callers pick the tab with "Tab" (Parameter entity) in the container data. Changes are written
 * only by Save, or when leaving confirms saving them.
 */
class ConfigurationActivity : BaseActivity() {
    /**
     * current gives the value compared against the snapshot; save writes the control's value into
     * its settings object without committing it.
     */
    private class Field(val current: () -> Any?, val save: () -> Unit)

    private lateinit var _app: WaproMobileApplication
    private lateinit var _replication: ReplicationPref
    private lateinit var _email: EmailPref
    private lateinit var _printer: PrinterConfiguration
    private lateinit var _fiscal: PrinterConfiguration
    private lateinit var _scanner: BarcodeScannerConfiguration
    /**
     * Filled in creation order by text, number, check and choice; createView clears and refills
     * it.
     */
    private val _fields = ArrayList<Field>()
    /**
     * Readings of every Field taken after building and after each successful save; isChanged
     * compares a fresh reading against it.
     */
    private var _snapshot: List<Any?> = emptyList()
    /**
     * True between showing the save-changes question and handling the answer, so the next
     * handleBackKey call saves instead of asking again, and onBackPressed skips the close-app
     * question meanwhile.
     */
    private var _askedOnBack = false
    /**
     * Boxes kept so onActivityResult and isServerMissing can read or fill them after creation.
     */
    private var _serverBox: EditText? = null
    private var _macBox: EditText? = null
    private var _fiscalMacBox: EditText? = null
    private var _ipBox: EditText? = null
    private var _portBox: EditText? = null
    /**
     * Port taken from the port box; save sets it before the range check, and the port field's save
     * action sets it again.
     */
    private var _typedPort = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _app = application as WaproMobileApplication
        setWindowTitle(resources.getString(R.string.AppSettings))
        setDisplayHomeAsUpEnabled(true)
        try {
            // Missing container data or a missing Tab value opens tab 0.
            val data = _app.getContainerData(WindowType.Configuration.value) as EntityData?
            val tabIndex = data?.getValue(Entity(EntityType.Parameter.value), "Tab") as Int? ?: 0
            createView(tabIndex)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun createView(tabIndex: Int) {
        // createView also runs from importSettings, so the old controls' Fields are dropped here;
        // otherwise they would be saved and compared alongside the new ones.
        _fields.clear()
        // Each settings object is created anew, so a rebuild shows whatever its backing store
        // holds at that moment.
        _replication = ReplicationPref(this)
        _email = EmailPref(this)
        _printer = PrinterConfiguration(this, false)
        _fiscal = PrinterConfiguration(this, true)
        _scanner = BarcodeScannerConfiguration(this)
        val config = _app.appConfigurationPrefs
        val tab = Tab(this)

        val repl = page(tab, resources.getString(R.string.ReplicationTitleText))
        // Saving the server address also adds it to the list that feeds this box's suggestions.
        _serverBox = text(repl, "Adres serwera", _replication.getSerwerAdress(), adapter = _replication.getListOfServerAddressAdapter()) { _replication.setSerwerAdress(it); _replication.addAddressToList(it) }
        _portBox = text(repl, "Port serwera", _replication.getPort().toString(), KeyboardType.Numeric) { _typedPort = it.toIntOrNull() ?: 0; _replication.setPort(_typedPort) }
        text(repl, "Użytkownik", _replication.getLogin()) { _replication.setLogin(it) }
        // The box shows the decrypted password; the typed one is encrypted on save, and a null
        // result is stored as an empty string.
        text(repl, "Hasło", _replication.decryptValue(_replication.getPassword()), KeyboardType.Password) { _replication.setPassword(_replication.encryptValue(it) ?: "") }
        text(repl, resources.getString(R.string.ColumnSystemName), _replication.getSystemId()) { _replication.setSystemId(it) }
        number(repl, "Limit czasu połączenia [s]", _replication.getTimeout()) { _replication.setTimeout(it) }
        number(repl, "Interwał autoreplikacji [min]", _replication.getInterval()) { _replication.setInterval(it) }

        val print = page(tab, "Drukarka")
        // The selection is the index in PrinterType.values(); a stored type with no match gives
        // -1, which choice clamps to 0, the first entry.
        choice(print, "Typ drukarki", PrinterTypes, PrinterType.values().indexOfFirst { it.value == (_printer.getPrinterType() ?: 0) }) { _printer.setPrinterType(PrinterType.values()[it].value) }
        choice(print, "Model drukarki graficznej", GraphicPrinterModelType.values().map { it.getName() }, _printer.getPrinterGraphicModelType() ?: 0) { _printer.setPrinterGraphicModelType(it) }
        choice(print, "Model drukarki termicznej", ThermalPrinterModelType.values().map { it.mName }, _printer.getPrinterThermalModelType() ?: 0) { _printer.setPrinterThermalModelType(it) }
        connection(print, _printer)
        // An empty address is stored as null rather than as an empty string; the IP address and
        // the fiscal address are handled the same way.
        _macBox = text(print, "Adres Bluetooth drukarki", _printer.getDeviceIpMacAddress()) { _printer.setDeviceIpMacAddress(it.ifEmpty { null }) }
        button(print, "Wybierz urządzenie Bluetooth") { _app.startActivityForResult(this, WindowType.DeviceList, REQUEST_DEVICE) }
        _ipBox = text(print, "Adres IP drukarki", _printer.getDeviceIpAddress(), adapter = _printer.getListOfPrinterIpAddressAdapter()) { _printer.setDeviceIpAddress(it.ifEmpty { null }) }
        button(print, "Wyszukaj drukarki Wi-Fi") { _app.startActivityForResult(this, WindowType.WifiDevicesDiscovery, DnssdDiscoveryActivity.DNSSD_DISCOVERY_CODE) }
        number(print, "Port drukarki", _printer.getDevicePort()) { _printer.setDevicePort(it) }
        number(print, "Strona kodowa", _printer.getCodePage() ?: 0) { _printer.setCodePage(it) }
        print.addView(Label(this).apply { text = "Drukarka fiskalna"; setTypeface(typeface, Typeface.BOLD); setPadding(0, 24, 0, 0) })
        // Only two fiscal types are offered: index 1 maps to KPosnetThermal and anything else to
        // KPrinterNone, while any stored type other than KPosnetThermal shows as index 0.
        choice(print, "Typ drukarki fiskalnej", FiscalTypes, if (_fiscal.getPrinterType() == PrinterType.KPosnetThermal.value) 1 else 0) { _fiscal.setPrinterType((if (it == 1) PrinterType.KPosnetThermal else PrinterType.KPrinterNone).value) }
        choice(print, "Protokół drukarki fiskalnej", FiscalProtocols, _fiscal.getPrinterProtocol() ?: 0) { _fiscal.setPrinterProtocol(it) }
        choice(print, "Model drukarki fiskalnej", FiscalModels, _fiscal.getPrinterModel() ?: 0) { _fiscal.setPrinterModel(it) }
        _fiscalMacBox = text(print, "Adres Bluetooth drukarki fiskalnej", _fiscal.getFiscalDeviceIpMacAddress()) { _fiscal.setFiscalDeviceIpMacAddress(it.ifEmpty { null }) }
        button(print, "Wybierz drukarkę fiskalną") { _app.startActivityForResult(this, WindowType.DeviceList, REQUEST_FISCAL_DEVICE) }
        check(print, "Nie pytaj przed wydrukiem fiskalnym", _fiscal.getNoAskBeforePrintingFiscal() ?: false) { _fiscal.setNoAskBeforePrintingFiscal(it) }
        check(print, "Drukuj po zapisie dokumentu fiskalnego", _fiscal.getPrintAfterSaveFiscalDocument() ?: false) { _fiscal.setPrintAfterSaveFiscalDocument(it) }
        check(print, "Drukuj faktury na drukarce fiskalnej", _fiscal.getFiscalOptionsForFV() ?: false) { _fiscal.setFiscalOptionsForFV(it) }

        val mail = page(tab, "Poczta")
        check(mail, "Wysyłaj aplikacją pocztową urządzenia", config.getValue("UseGMail", true)) { config.setValue("UseGMail", it) }
        text(mail, "Serwer SMTP", _email.getValue("mail_server", "")) { _email.setValue("mail_server", it) }
        text(mail, "Port", _email.getValue("mail_port", ""), KeyboardType.Numeric) { _email.setValue("mail_port", it) }
        text(mail, "Użytkownik", _email.getValue("mail_login", "")) { _email.setValue("mail_login", it) }
        text(mail, "Hasło", _email.decryptValue(_email.getValue("mail_haslo", "")), KeyboardType.Password) { _email.setValue("mail_haslo", _email.encryptValue(it)) }
        text(mail, "Nadawca", _email.getValue("mail_from", "")) { _email.setValue("mail_from", it) }
        text(mail, "Adres e-mail nadawcy", _email.getValue("mail_emailFrom", ""), KeyboardType.Email) { _email.setValue("mail_emailFrom", it) }

        val scan = page(tab, "Skaner")
        // A stored reader code missing from ReaderCodes gives indexOf -1, clamped to 0, while a
        // stored -1 selects the last entry.
        choice(scan, "Czytnik kodów", ReaderNames, ReaderCodes.indexOf(_scanner.UseReader ?: 0).coerceAtLeast(0)) { _scanner.UseReader = ReaderCodes[it] }
        check(scan, "Dźwięk po odczycie", _scanner.SoundConfirm ?: true) { _scanner.SoundConfirm = it }
        text(scan, "Akcja rozgłoszenia czytnika", _scanner.BroadcastAction) { _scanner.BroadcastAction = it }
        text(scan, "Klucz danych rozgłoszenia", _scanner.BroadcastExtra) { _scanner.BroadcastExtra = it }
        // Each scanner option is a check box over its configuration key, unticked when the key has
        // no value.
        for ((key, caption) in ScannerOptions) check(scan, caption, config.getValue(key, false)) { config.setValue(key, it) }

        val options = page(tab, "Aplikacja")
        // The fingerprint option is left out from API level P upwards; every other option defaults
        // to ticked only when its key is in TrueByDefault.
        for ((key, caption) in AppOptions) if (key != "_EnableFingerprintLogin" || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) check(options, caption, config.getValue(key, key in TrueByDefault)) { config.setValue(key, it) }
        button(options, "Wczytaj ustawienia z pliku") { _app.startActivityForResult(this, WindowType.ChooseFile, REQUEST_FILE) }
        button(options, "Zapisz kopię bazy danych") { showToast(DatabaseDumper.dumpDatabase(this)) }
        button(options, "Przywróć bazę danych z kopii") {
            // The database connection is closed before the copy is restored, and the application
            // is reloaded afterwards.
            DataBaseManager.getInstance(applicationContext).getDbManager(Configuration.databaseName).destroyDbConnector()
            DatabaseDumper.revertDatabase(this)
            _app.reloadApplication()
        }
        button(options, "Zapisz raport błędów") { CrashReportDumper.dumpCrashReport(this, _app.getCrashReportFile()) }
        if (_app.isDemoVersion) button(options, "Przywróć dane demonstracyjne") {
            _app.restoreDemoDatabase()
            _app.reloadApplication()
        }

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        // Height 0 with weight 1 lets the tabs fill the space left above the save button.
        layout.addView(tab, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val save = Button(this)
        save.setButtonStyle(ButtonStyle.Navy)
        save.setTextValue(resources.getString(R.string.save))
        // The screen closes only when save returns true.
        save.setOnClickListener { if (save()) finish() }
        layout.addView(save, match())
        setContentView(layout)
        tab.setCurrentTab(tabIndex)
        // Taken last, after every control holds its initial value, so a freshly opened screen
        // reports no change.
        _snapshot = _fields.map { it.current() }
    }

    /**
     * Adds a titled tab page holding a padded vertical panel inside a ScrollView and returns that
     * panel, which receives the controls.
     */
    private fun page(tab: Tab, title: String): Panel {
        val page = TabPage(this)
        page.setTitle(title)
        page.setIndicator(title)
        val panel = Panel(this)
        panel.orientation = LinearLayout.VERTICAL
        val padding = DisplayMeasure.getInstance().scalePixelLength(12)
        panel.setPadding(padding, padding, padding, padding)
        val scroll = ScrollView(this)
        scroll.addView(panel)
        page.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        tab.addPage(title, page)
        return panel
    }

    private fun match() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    private fun caption(panel: Panel, text: String) = panel.addView(Label(this).apply { this.text = text; setPadding(0, 12, 0, 2) })

    /**
     * With an adapter the box is an AutoCompleteTextView that suggests after one typed character,
     * and the keyboard type is applied as its input type; otherwise it is a TextBox given the
     * keyboard type. The save action receives the trimmed text, while the Field's reader returns
     * it untrimmed.
     */
    private fun text(panel: Panel, caption: String, value: String?, keyboard: KeyboardType = KeyboardType.Standard, adapter: ArrayAdapter<*>? = null, save: (String) -> Unit): EditText {
        caption(panel, caption)
        val box: EditText = if (adapter != null) AutoCompleteTextView(this).apply { setAdapter(adapter); threshold = 1 }
            else TextBox(this).apply { setKeyboardType(keyboard) }
        if (adapter != null) box.inputType = keyboard.value
        box.setSingleLine()
        box.setText(value ?: "")
        panel.addView(box, match())
        _fields.add(Field({ box.text.toString() }, { save(box.text.toString().trim()) }))
        return box
    }

    private fun number(panel: Panel, caption: String, value: Int, save: (Int) -> Unit) {
        // The text field's own save is a no-op, and its Field is replaced with one that parses the
        // trimmed text; text that is not a number keeps the value shown at creation, so a box
        // holding abc over an initial 30 saves 30.
        val box = text(panel, caption, value.toString(), KeyboardType.Numeric) {}
        _fields[_fields.size - 1] = Field({ box.text.toString() }, { save(box.text.toString().trim().toIntOrNull() ?: value) })
    }

    private fun check(panel: Panel, caption: String, value: Boolean, save: (Boolean) -> Unit) {
        val box = CheckBox(this)
        box.text = caption
        box.setChecked(value)
        panel.addView(box, match())
        _fields.add(Field({ box.isChecked() }, { save(box.isChecked()) }))
    }

    private fun choice(panel: Panel, caption: String, items: List<String>, selected: Int, save: (Int) -> Unit) {
        caption(panel, caption)
        val spinner = Spinner(this)
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
        // An out-of-range selection is clamped, so -1 selects the first item.
        spinner.setSelection(selected.coerceIn(0, items.size - 1))
        panel.addView(spinner, match())
        _fields.add(Field({ spinner.selectedItemPosition }, { save(spinner.selectedItemPosition) }))
    }

    /**
     * The selection index is the ConnectionType value, which must match the order of
     * ConnectionNames.
     */
    private fun connection(panel: Panel, printer: PrinterConfiguration) =
        choice(panel, "Połączenie", ConnectionNames, ConnectionType.getType(printer.getConnectionType() ?: 0).value) { printer.setConnectionType(it) }

    /**
     * Exceptions from the action are reported instead of escaping the click handler.
     */
    private fun button(panel: Panel, text: String, action: () -> Unit) {
        val button = Button(this)
        button.setButtonStyle(ButtonStyle.Grey)
        button.setTextValue(text)
        button.setOnClickListener {
            try {
                action()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
        panel.addView(button, match())
    }

    /**
     * Compares raw readings, so typing and then restoring the original text counts as unchanged.
     */
    private fun isChanged() = _fields.map { it.current() } != _snapshot

    /**
     * Writes every field and commits each settings file. A typed port that is not a number in 1-65535 stops the save.
     */
    private fun save(): Boolean {
        try {
            // An empty or non-numeric port box gives 0, which fails the range check, so nothing is
            // written.
            _typedPort = _portBox?.text.toString().trim().toIntOrNull() ?: 0
            if (_typedPort !in 1..65535) {
                showMessageDialog(resources.getString(R.string.AttensionDialogTitle), "Nieprawidłowy port serwera replikacji.")
                return false
            }
            // Field actions only fill the settings objects; the commits that follow store them,
            // and the snapshot is then retaken so leaving afterwards asks nothing.
            for (field in _fields) field.save()
            _replication.Save()
            _email.Save()
            _app.appConfigurationPrefs.Save()
            _printer.save()
            _fiscal.save()
            _scanner.save()
            _snapshot = _fields.map { it.current() }
            showToast("Zapisano ustawienia.")
            return true
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return false
        }
    }

    /**
     * With unsaved changes the first call asks whether to save them; the answer's listener calls
     * this again, which then saves.
     */
    override fun handleBackKey(): Boolean {
        // A false result from the base class stops leaving here too.
        if (!super.handleBackKey()) return false
        if (!isChanged()) return true
        if (_askedOnBack) {
            _askedOnBack = false
            // Second call, after the question: the flag is cleared and leaving depends on the save
            // succeeding.
            return save()
        }
        _askedOnBack = true
        // Answering no clears the flag and closes without saving; the yes listener is given this
        // activity.
        showMessageDialog(
            resources.getString(R.string.AttensionDialogTitle), "Zapisać zmienione ustawienia?",
            ConfigurationActivityOnBackPressedListener(this), resources.getString(R.string.TAK),
            { _ -> _askedOnBack = false; finish(); true }, resources.getString(R.string.NIE), null
        )
        // False keeps the screen open until the question is answered.
        return false
    }

    /**
     * Without a replication server and data the application cannot work, so leaving offers to
     * close it.
     */
    private val isServerMissing: Boolean
        get() = _serverBox?.text.isNullOrBlank() && DatabaseInfo.find()?.isEmpty() != false

    override fun onBackPressed() {
        try {
            // The close-app question is skipped while the keyboard is open or while the save
            // question is pending; an exception while checking is reported and the back press goes
            // ahead.
            if (!isKeyboardOpen() && !_askedOnBack && isServerMissing) {
                showMessageDialog(
                    resources.getString(R.string.AttensionDialogTitle), CloseAppText,
                    ConfigurationActivityOnBackPressedCloseAppListener(this), resources.getString(R.string.TAK),
                    null, resources.getString(R.string.NIE), null
                )
                return
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            try {
                // The home button asks about closing the application whenever the server is
                // missing, and otherwise goes through handleBackKey, whose false result consumes
                // the click because a question was shown or the save failed.
                if (isServerMissing) {
                    showMessageDialog(
                        resources.getString(R.string.AttensionDialogTitle), CloseAppText,
                        ConfigurationActivityOnOptionsItemSelectedCloseAppListener(this), resources.getString(R.string.TAK),
                        null, resources.getString(R.string.NIE), null
                    )
                    return true
                }
                if (!handleBackKey()) return true
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled pickers and results without data change nothing.
        if (resultCode != RESULT_OK || data == null) return
        try {
            when (requestCode) {
                REQUEST_DEVICE -> _macBox?.setText(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS))
                REQUEST_FISCAL_DEVICE -> _fiscalMacBox?.setText(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS))
                DnssdDiscoveryActivity.DNSSD_DISCOVERY_CODE -> _ipBox?.setText(data.getStringExtra("PrinterIp"))
                // A file result without a path is ignored.
                REQUEST_FILE -> importSettings(data.getStringExtra("chooseFile") ?: return)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Replaces the replication and mail settings file in the app's own folder with the chosen one;
     * the settings reread it (they are opened with MODE_MULTI_PROCESS), so its values are shown and used.
     */
    private fun importSettings(path: String) {
        // The chosen file overwrites the settings file, then the whole screen is rebuilt on tab 0
        // from the reread settings, which also retakes the snapshot.
        File(path).copyTo(getSharedPreferencesPath("WAPROMOBILE_PREFS_SETTINGS"), true)
        createView(0)
        _replication.Save()
        showToast("Wczytano ustawienia z pliku.")
    }

    companion object {
        /**
         * 1 while a scan for a single QR code is running (set by the warehouse list, read by the
         * capture screen).
         */
        @JvmField
        var SingleScan: Int = 0

        /**
         * Request codes telling onActivityResult which box a picker result fills.
         */
        private const val REQUEST_DEVICE = 2501
        private const val REQUEST_FISCAL_DEVICE = 2502
        private const val REQUEST_FILE = 2503
        private const val CloseAppText = "Nie skonfigurowano serwera replikacji. Czy zamknąć aplikację?"
        /**
         * Order and count must match PrinterType.values(), because the selected index is used to
         * look up the type.
         */
        private val PrinterTypes = listOf("Brak", "Graficzna A4", "Tekstowa A4", "Mefa Imprimanta", "Termiczna", "Wydruk do pliku tekstowego",
            "Wydruk do pliku PDF", "Google Cloud Print", "Brother PJ-622", "Posnet termiczna", "Inna aplikacja")
        private val ConnectionNames = listOf("Brak", "Bluetooth", "Wi-Fi")
        private val FiscalTypes = listOf("Brak", "Posnet termiczna")
        /** By value: PrinterProtocol None, THERMAL, POSNET and PrinterModel None, Default, Online. */
        private val FiscalProtocols = listOf("Brak", "THERMAL", "POSNET")
        private val FiscalModels = listOf("Brak", "Standardowy", "Online")
        /**
         * Parallel to ReaderNames: the selected index picks the code stored in UseReader.
         */
        private val ReaderCodes = listOf(0, BarcodeScannerConfiguration.BARCODESCANNER_HONEYWELL_EDA50k, BarcodeScannerConfiguration.BARCODESCANNER_G2W_RP1600, -1)
        private val ReaderNames = listOf("Aparat urządzenia", BarcodeScannerConfiguration.BARCODESCANNER_HONEYWELL_EDA50k_NAME,
            BarcodeScannerConfiguration.BARCODESCANNER_G2W_RP1600_NAME, "Czytnik wysyłający rozgłoszenia")
        private val ScannerOptions = listOf("UseQRCodeScanner" to "Skaner kodów QR", "preferences_camera_portrait" to "Aparat w orientacji poziomej",
            "preferences_front_light" to "Latarka przy skanowaniu", "preferences_alike_barcodes" to "Podobne kody kreskowe",
            "preferences_fright_bills" to "Wyszukiwanie listów przewozowych")
        /**
         * Pairs of configuration key and check-box caption.
         */
        private val AppOptions = listOf("LowMemoryWarning" to "Ostrzegaj o małej ilości pamięci", "_EnableFingerprintLogin" to "Logowanie odciskiem palca",
            "SearchFilterBarcode" to "Wyszukiwanie po kodzie kreskowym", "SortByDocumentPos" to "Sortuj pozycje jak w dokumencie",
            "ShowRemarksPanelOnVisit" to "Panel uwag na wizycie", "UseIndexPanelOnDocumentPositions" to "Panel indeksów na pozycjach dokumentu",
            "Open_Document_List_Options_Menu" to "Menu opcji na liście dokumentów",
            "Open_ConsumerAndProduct_List_Options_Menu" to "Menu opcji na listach kontrahentów i produktów",
            "FavouriteSortFirst" to "Ulubione na początku listy")
        /**
         * Keys whose check box is ticked when the configuration holds no value for them.
         */
        private val TrueByDefault = setOf("SortByDocumentPos", "FavouriteSortFirst")
    }
}
