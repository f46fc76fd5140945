/*
 * Builds the shared document-list screen: the list view, its bottom menu items and columns, a
 * Honeywell hardware reader or camera scanner for freight-bill and document lookups, and the
 * actions that open edit, payment, print, email and copy windows. Each action puts an EntityData
 * into the application's container under a WindowType key and then starts that window. The actions
 * also set _isDataChanged and reloadList, and onResume reads both on return to reload the list,
 * print a newly saved receipt, or restart the activity. The Honeywell reader is held in a
 * companion field that every instance shares, plus a per-instance copy that onResume restores and
 * onDestroy releases. getDocumentTypeList, setDocumentTypeList and prepareBusinessFilters supply
 * the document types used by the type filter and by addDocument.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnType
import ZallaTia.Common.ColumnsData
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.FieldType
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.IControl
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Controls.ColumnAttributeType
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.ComboBox.ComboBoxContentFactory
import ZallaTia.Controls.ComboBox.ComboBoxManager
import ZallaTia.Controls.ContextMenu.ContextMenuItem
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.IApplication
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataRow
import ZallaTia.Data.DataTable
import ZallaTia.DataSource.DataSource
import ZallaTia.Replication.DBExecutor

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.honeywell.aidc.AidcManager
import com.honeywell.aidc.BarcodeReadEvent
import com.honeywell.aidc.BarcodeReader
import com.honeywell.aidc.ScannerUnavailableException
import com.honeywell.aidc.UnsupportedPropertyException

import java.sql.Date
import java.util.ArrayList
import java.util.HashMap

import pl.zallatia.android.opt.presentation.control.BarcodeFinderGetItemsListener
import pl.zallatia.android.opt.presentation.control.BarcodeFinderPanel
import pl.zallatia.android.opt.presentation.control.DocumentDetailListComponent
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.ApplicationVersion
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.Version
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.barcodescanner.BarcodeScannerConfiguration
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.printing.AdditionalPrintDocumentType
import pl.zallatia.android.wapromobile.printing.PrinterConfiguration
import pl.zallatia.android.wapromobile.repository.ColumnsDataCreator
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.repository.document.QRCodeKSeFRepository
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper
import pl.zallatia.android.wapromobile.utils.Mail.DocumentCube
import pl.zallatia.android.wapromobile.utils.Mail.MailValidate
import pl.zallatia.android.wapromobile.utils.manager.LanguageManager
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

/**
 * Abstract list screen. Type checks on _context against the trade, order, warehouse and financial
 * list activities choose which id column, menus and print rules apply.
 */
@SuppressLint("NewApi")
abstract class BaseListDocumentActivity : BaseListActivity() {
    
    /**
     * Bottom-bar items are created in onCreate and stay null until then. The setVisible and
     * setEnabled helpers below check for null, so calling them before onCreate does nothing.
     */
    private var _addDocumentMenuItem: MenuItem? = null
    private var _printDocumentMenuItem: MenuItem? = null
    private var _copyDocumentMenuItem: MenuItem? = null
    private var _payDocumentMenuItem: MenuItem? = null
    private var _summariseMenuItem: MenuItem? = null
    private var _mailDocumentMenuItem: MenuItem? = null
    /**
     * Receives barcodes that no subclass hook consumed and turns a freight-bill code into document
     * ids through findOrdersByFreightBillCode.
     */
    private var _barcodeFinderPanel: BarcodeFinderPanel? = null
    /**
     * Created in onCreate. Its getUseReader value decides whether onCreate activates the Honeywell
     * reader and whether onResume claims it again.
     */
    private var _barcodeScannerConf: BarcodeScannerConfiguration? = null
    /**
     * Combo created by prepareBusinessFilters. Its manager's selected value becomes the
     * DocumentTypeId filter and is saved to preferences.
     */
    private var _documentTypeFilter: ComboBox? = null
    /**
     * lateinit, set in onCreate. prepareBusinessFilters reads and writes the saved type filter
     * through it, so it must run after onCreate.
     */
    protected lateinit var pManager: SharedPreferencesManager
    /**
     * Created lazily by addDocument or onResume. Its print-after-save-fiscal-document setting
     * turns on the receipt auto-print path.
     */
    private var _printerConfig: PrinterConfiguration? = null
    /**
     * Reset to false on every onResume.
     */
    @JvmField
    var cardWasOpened = false
    /**
     * Makes sure the options menu opens automatically at most once for this instance, however many
     * times onResume runs.
     */
    @JvmField
    var menuWasOpened = false
    /**
     * When true, the next onResume clears it, finishes this activity and starts it again with the
     * same intent. addDocument sets it when payments are enabled, and paySelectedDocument sets it
     * too.
     */
    @JvmField
    var reloadList = false
    /**
     * Each entry is [document type id as a decimal string, display label], as built by
     * getDocumentTypeList. prepareBusinessFilters adds the type filter only when this list has
     * entries.
     */
    @JvmField var documentTypeList: ArrayList<Array<String>> = ArrayList()
    fun setDocumentTypeList(list: ArrayList<Array<String>>) { documentTypeList = list }
    /**
     * Types offered by addDocument. If it is empty when the user adds a document, it is replaced
     * by documentTypeList, so both names then refer to one list.
     */
    var documentTypeListShort: ArrayList<Array<String>> = ArrayList()
    /**
     * Customer taken from the pre-filter in initializeList. It is passed on to add and copy and to
     * the type-filter refresh.
     */
    @JvmField
    protected var _customerId: Int? = null
    /**
     * Route id from the pre-filter, passed to the new-document and copy windows.
     */
    @JvmField
    protected var _routeId: Int? = null
    /**
     * Read from the pre-filter's HasCustomerContext value (missing counts as false) and passed on
     * when a document is copied.
     */
    @JvmField
    protected var _hasCustomerContext = false
    /**
     * Set to 1 by every action that opens another window and to 2 by addDocument when a receipt
     * may be auto-printed. onResume acts on any value above 0 and then resets it to 0.
     */
    @JvmField
    protected var _isDataChanged = 0 //0 - false, 1 - true, 2 - zmiana + wydruk paragonu
    
    /**
     * Icons are loaded on first use and reused afterwards.
     */
    private var icoNewDocument: Drawable? = null
    private var icoPrintDocument: Drawable? = null
    private var icoMailDocument: Drawable? = null
    private var icoCopyDocument: Drawable? = null
    private var icoServerDoc: Drawable? = null
    private var icoSummarise: Drawable? = null
    private var icoFreightBill: Drawable? = null
    /**
     * Starts true. setVisibleDeleteDocServMenuItem or onPrepareOptionsMenu can turn it off, and
     * onPrepareOptionsMenu never turns it back on.
     */
    private var _visibleDeleteDocServMenuItem = true
    /**
     * Mode set by the server-delete submenu item tapped last. The confirmation in askForDelete
     * reads it only when the user confirms.
     */
    private var sevDocDelMode = SrvDocDelMode.None
    @JvmField
    protected var _isOfferContinue = false
    
    /**
     * Manager handed over by the asynchronous AidcManager.create callback; closed and cleared in
     * onDestroy.
     */
    private var managerAidc: AidcManager? = null
    /**
     * This instance's reader, kept apart from the companion _barcodeReader that all instances
     * share. onResume can then put it back after another list replaced the shared one, and
     * onDestroy closes only its own.
     */
    private var _ownBarcodeReader: BarcodeReader? = null
    /**
     * Item of the server-documents submenu, used by onPrepareOptionsMenu to see whether the
     * submenu is already in the menu.
     */
    private var _servDocSubMenuItem: android.view.MenuItem? = null
    
    /**
     * JvmName makes the Kotlin getter appear to Java as columnsCreator(). get_columnsCreator
     * returns the same object. The field is created in onCreate, so reading it earlier throws.
     */
    @get:JvmName("columnsCreator") protected lateinit var _columnsCreator: ColumnsDataCreator
    protected fun get_columnsCreator() = _columnsCreator
    
    /**
     * Set to this in onCreate once the menu items exist. It stays null if onCreate fails earlier,
     * and then every type check on it is false.
     */
    private var _context: Context? = null
    
    @JvmField
    protected var _stepsCount = 4
    /**
     * Computed once at construction from the initial _stepsCount, so it stays 3 even if a subclass
     * later changes _stepsCount.
     */
    @JvmField
    protected var _fakeSummaryStepIndex = _stepsCount - 1

    @JvmField
    protected var _application: WaproMobileApplication = Application.getInstance().getApplication()
    @JvmField
    protected var _activityName: String = BaseListDocumentActivity::class.java.simpleName

    protected open fun setActivityName() {
        // Uses the runtime class name. For a subclass named OrderDocumentListActivity the saved
        // filter is stored under "OrderDocumentListActivityFilterDocumentType".
        _activityName = this::class.java.simpleName
    }

    @JvmField
    protected var _savedFilterMap: MutableMap<String, Map<FilterOperation, FilterValue?>> = HashMap()

    @JvmField
    var LastDocumentIdParagon: Int? = 0

    /**
     * Outside multi-selection mode a tap opens the document card. In multi-selection mode the copy
     * item is enabled unless some selected row has an order type (customer or supplier order) at
     * value index 3. The adapter is refreshed so the disabled state shows. Example: three rows
     * selected, the second one a customer order, gives copy disabled and the loop stops there.
     */
    private val _onItemClicked = OnItemClicked {
        if (!isMultiSelectionMode) {
            showCard()
            return@OnItemClicked
        }
        // An empty selection shows the no-documents warning and yields null. The loop is then
        // skipped and copy ends up enabled.
        val selectedItems = getSelectedItems()
        if (selectedItems != null) {
            for (item in selectedItems) {
                val type = item.getValueAsInt(3)
                // orders in the selection disable copying
                if (type == DocumentType.ZamowienieOdb.getValue() || type == DocumentType.ZamowienieDost.getValue()) {
                    _copyDocumentMenuItem?.setEnabled(false)
                    _listView?.refreshAdapter()
                    return@OnItemClicked
                }
            }
        }
        _copyDocumentMenuItem?.setEnabled(true)
    }

    /**
     * Asks the subclass for a summary. A null summary means nothing to summarise and shows a toast
     * instead of the dialog.
     */
    private val _itemResultClick = View.OnClickListener {
        try {
            val summary = summarize()
            if (summary == null) {
                Toast.makeText(
                    _context,
                    resources.getString(R.string.NoDocumentsOnListText),
                    Toast.LENGTH_LONG
                ).show()
                return@OnClickListener
            }
            showMessageDialog(getString(R.string.Summary), summary)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Add listener. Failures in addDocument go to the shared handler instead of escaping the
     * click.
     */
    private val _newClicked = View.OnClickListener {
        try {
            addDocument()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Base setup must come first because everything below uses the inflated layout and
        // resources.
        super.onCreate(savedInstanceState)

        val langManager = LanguageManager()
        // Runs before any resource strings are read below.
        langManager.updateLang()
        
        try {
            // Clean-up failures are ignored so that a problem there cannot stop the list from
            // opening.
            val airRepository = AIRemarksRepository(null)
            airRepository.deleteRubbishEntity()
        } catch (ex: Exception) {
        }
        pManager = SharedPreferencesManager(applicationContext)
        // Barcode for Honeywell
        _barcodeScannerConf = BarcodeScannerConfiguration(Application.getInstance().getApplication().applicationContext)
        try {
            // Everything from here runs in one try block. An exception skips all the remaining
            // steps, including setting _context and activating the reader, and is passed to
            // ExceptionHandler.
            this._columnsCreator = ColumnsDataCreator()

            val variant = Variant.getVariant()
            // True only for MobileTrader or MobileStorekeeper; only these variants get the add and
            // summary items on the list.
            val busStorekeeper = variant == ApplicationVariant.MobileTrader || variant == ApplicationVariant.MobileStorekeeper
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.document_list, null)
            setContentView(view)
            _listView = findViewById<MultiRowList>(R.id.documentListView)
            // Item clicks go through _onItemClicked, which splits card opening from
            // multi-selection handling.
            _listView?.setOnItemClicked(_onItemClicked)

            // Add item starts visible and enabled. initializeList can disable it later from a
            // parameter or a deleted customer.
            _addDocumentMenuItem = MenuItem()
            if (icoNewDocument == null) {
                icoNewDocument = ResourcesCompat.getDrawable(this.resources, R.drawable.ico_add_document, null)
            }
            _addDocumentMenuItem!!.setImage(icoNewDocument)
            _addDocumentMenuItem!!.setName(getString(R.string.menu_add))
            _addDocumentMenuItem!!.setEnabled(true)
            _addDocumentMenuItem!!.setVisible(true)
            _addDocumentMenuItem!!.setOnClickListener(_newClicked)
            if (busStorekeeper) {
                _listView?.addControl(_addDocumentMenuItem as IControl, ControlLayoutInfo(5, 1))
            }

            // Print, mail, copy and pay are created hidden, and the setVisible helpers show them.
            // Each item gets its own first ControlLayoutInfo argument, from 5 up to 11.
            _printDocumentMenuItem = MenuItem()
            if (icoPrintDocument == null) {
                icoPrintDocument = ResourcesCompat.getDrawable(this.resources, R.drawable.ico_print, null)
            }
            _printDocumentMenuItem!!.setImage(icoPrintDocument)
            _printDocumentMenuItem!!.setName(getString(R.string.menu_print))
            _printDocumentMenuItem!!.setEnabled(true)
            _printDocumentMenuItem!!.setVisible(false)
            // null document id means print the selected rows, after the storage-permission check.
            _printDocumentMenuItem!!.setOnClickListener { printSelectedDocuments(null) }
            _listView?.addControl(_printDocumentMenuItem as IControl, ControlLayoutInfo(6, 1))

            _mailDocumentMenuItem = MenuItem()
            if (icoMailDocument == null) {
                icoMailDocument = ResourcesCompat.getDrawable(this.resources, R.drawable.ico_mail_send, null)
            }
            _mailDocumentMenuItem!!.setImage(icoMailDocument)
            _mailDocumentMenuItem!!.setName(getString(R.string.menu_send))
            _mailDocumentMenuItem!!.setEnabled(true)
            _mailDocumentMenuItem!!.setVisible(false)
            _mailDocumentMenuItem!!.setOnClickListener { emailSelectedDocuments() }
            _listView?.addControl(_mailDocumentMenuItem as IControl, ControlLayoutInfo(7, 1))

            // Copy also starts disabled. In multi-selection mode _onItemClicked decides whether to
            // enable it.
            _copyDocumentMenuItem = MenuItem()
            if (icoCopyDocument == null) {
                icoCopyDocument = ResourcesCompat.getDrawable(this.resources, R.drawable.ico_copy_document, null)
            }
            _copyDocumentMenuItem!!.setImage(icoCopyDocument)
            _copyDocumentMenuItem!!.setName(getString(R.string.menu_copy))
            _copyDocumentMenuItem!!.setEnabled(false)
            _copyDocumentMenuItem!!.setVisible(false)
            _copyDocumentMenuItem!!.setOnClickListener { copySelectedDocument() }
            _listView?.addControl(_copyDocumentMenuItem as IControl, ControlLayoutInfo(8, 1))

            _payDocumentMenuItem = MenuItem()
            // Pay reuses the copy icon, which is only loaded just above, and starts hidden and
            // disabled.
            _payDocumentMenuItem!!.setImage(icoCopyDocument)
            _payDocumentMenuItem!!.setName(getString(R.string.menu_pay))
            _payDocumentMenuItem!!.setEnabled(false)
            _payDocumentMenuItem!!.setVisible(false)
            _payDocumentMenuItem!!.setOnClickListener { paySelectedDocument() }
            _listView?.addControl(_payDocumentMenuItem as IControl, ControlLayoutInfo(9, 1))

            // Summary shows the text from the subclass's summarize through _itemResultClick.
            _summariseMenuItem = MenuItem()
            if (icoSummarise == null) {
                icoSummarise = ResourcesCompat.getDrawable(this.resources, R.drawable.ico_summary, null)
            }
            _summariseMenuItem!!.setImage(icoSummarise)
            _summariseMenuItem!!.setName(getString(R.string.Summary))
            _summariseMenuItem!!.setVisible(true)
            _summariseMenuItem!!.setOnClickListener(_itemResultClick)
            if (busStorekeeper)
                _listView?.addControl(_summariseMenuItem as IControl, ControlLayoutInfo(10, 1))

            // Always built, but placed on the list only when the freight-bills preference is on,
            // as checked further down.
            val barcodeScannerMenuItem = MenuItem()
            if (icoFreightBill == null) {
                icoFreightBill = ResourcesCompat.getDrawable(this.resources, R.drawable.freight_bill, null)
            }
            barcodeScannerMenuItem.setImage(icoFreightBill)
            barcodeScannerMenuItem.setName(getString(R.string.FreightBill))
            barcodeScannerMenuItem.setVisible(true)
            barcodeScannerMenuItem.setOnClickListener { this.handleBarcodeScannerClicked() }

            // The panel asks for document ids matching a scanned code. The listener fills the
            // given list and filters the view, and failures are reported rather than thrown back
            // into the panel.
            _barcodeFinderPanel = BarcodeFinderPanel(this)
            _barcodeFinderPanel!!.setGetItemsListener(object : BarcodeFinderGetItemsListener {
                override fun getItems(barcode: String, itemsIdsList: MutableList<Int>) {
                    try {
                        findOrdersByFreightBillCode(barcode, itemsIdsList)
                    } catch (ex: Exception) {
                        ExceptionHandler.handleException(ex)
                    }
                }
            })

            val number = resources.getString(R.string.NumerHeader)
            val isueDate = resources.getString(R.string.ColumnIsueDateName)
            val status = resources.getString(R.string.StatusHeader)
            val createDate = resources.getString(R.string.CreateDateHeader)

            // Number column. Its text colour comes from the row value named NumberColor.
            _columnsCreator.addTextColumn(
                "Number",
                number,
                1,
                FieldType.String,
                -1,
                null,
                false,
                false,
                null,
                9.8f,
                1,
                false,
                true,
                null,
                ColumnType.Text
            ).getColumnAttributes().add(
                ColumnAttribute(
                    ColumnAttributeType.TextColorValueMapping.getValue(),
                    "NumberColor"
                )
            )

            // Issue date, aligned to the end of its cell.
            _columnsCreator.addTextColumn(
                "IssueDate",
                isueDate,
                1,
                FieldType.Datetime,
                -2,
                "Number",
                false,
                false,
                null,
                9.0f,
                0,
                false,
                true,
                "DS",
                ColumnType.Date
            ).getColumnAttributes().add(
                ColumnAttribute(
                    ColumnAttributeType.HorizontalGravity.getValue(),
                    Gravity.END.toString()
                )
            )

            // Status text. Both the header colour and the text colour are taken from the row's
            // Color value.
            val statusAttributes = _columnsCreator.addTextColumn(
                "StatusOpis",
                status,
                2,
                FieldType.String,
                -2,
                "Number",
                false,
                false,
                null,
                8.0f,
                1,
                false,
                true,
                null,
                ColumnType.ChooseFromTheList
            ).getColumnAttributes()
            statusAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.ColumnHeaderTextColorMapping.getValue(),
                    "Color"
                )
            )
            statusAttributes.add(
                ColumnAttribute(
                    ColumnAttributeType.TextColorValueMapping.getValue(),
                    "Color"
                )
            )

            // Create date. The user can sort and filter on it.
            val createDateColumn = _columnsCreator.addTextColumn(
                "CreateDate",
                createDate,
                2,
                FieldType.Datetime,
                -2,
                "Number",
                false,
                false,
                null,
                null,
                null,
                true,
                true,
                "DS",
                ColumnType.Date
            )
            createDateColumn.setCanUserSort(true)
            createDateColumn.setCanUserFilter(true)

            // Document id column, filterable. findOrdersByFreightBillCode filters on this
            // DocumentId key.
            _columnsCreator.addTextColumn(
                "DocumentId",
                resources.getString(R.string.IdDocHeader),
                3,
                FieldType.Int,
                -2,
                "Number",
                false,
                false,
                null,
                8.0f,
                1,
                true,
                true,
                null
            ).setCanUserFilter(true)

            // Set only after the menu items exist. The freight-bill checks below and later
            // context-menu items depend on it.
            _context = this

            // Freight bills: button shown on order lists, and on warehouse lists in the MobileStorekeeper variant
            if (Application.getInstance().getApplication().getAppConfigurationPrefs()
                    .getValue("preferences_fright_bills", false) == true
            ) {
                // Order lists always get the freight-bill button when the preference is on.
                // Warehouse lists get it only in the MobileStorekeeper variant.
                if (_context is OrderDocumentListActivity)
                    _listView?.addControl(barcodeScannerMenuItem as IControl, ControlLayoutInfo(11, 1))
                else if (_context is WarehouseDocumentListActivity && Variant.getVariant() == ApplicationVariant.MobileStorekeeper)
                    _listView?.addControl(barcodeScannerMenuItem as IControl, ControlLayoutInfo(11, 1))
            }

            // The reader is activated only when the configuration names the Honeywell reader.
            // Otherwise barcodes come only from the camera scanner.
            val config = _barcodeScannerConf
            if (config != null) {
                val useReader = config.getUseReader()
                // -6: Honeywell reader
                if (useReader != null && useReader == -6) {
                    activateHoneywellReader()
                }
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for request code 666 go to barcodeScannerClosed, and nothing else is done for
        // them.
        if (requestCode == 666) {
            try {
                barcodeScannerClosed(resultCode, data)
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

            return
        }
        if (resultCode == RESULT_OK && data != null && data.hasExtra("h_product_unique_ids")) {
            // The pending history handler is a static slot. It is cleared before being called, so
            // one result reaches it at most once and a later result cannot reuse it.
            val pendingHandler = DocumentDetailListComponent.sPendingHistoryResultHandler
            DocumentDetailListComponent.sPendingHistoryResultHandler = null
            if (pendingHandler != null) {
                try {
                    pendingHandler.historyAddClosed(data)
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }

            }
        }
    }

    override fun onBarcodeEvent(event: BarcodeReadEvent) {
        // Reader events arrive off the UI thread, so handling is posted to the UI thread before
        // any views are touched.
        runOnUiThread(Runnable {
            var code: String? = event.getBarcodeData()
            this@BaseListDocumentActivity.onBarcodeScannedByApi(code)
        })
    }

    private fun onBarcodeScannedByApi(code: String?) {
        try {
            // The subclass hook gets the code first. Only when it returns false does the
            // freight-bill panel handle it.
            if (!onDocumentBarcodeScanned(code))
                _barcodeFinderPanel?.handleBarcodeScanned(true, code, null)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

    }

    /**
     * Subclasses return true when they consumed the code as a document barcode; the default
     * consumes nothing.
     */
    protected open fun onDocumentBarcodeScanned(code: String?): Boolean {
        return false
    }

    /**
     * Called when the camera scanner returns without data.
     */
    protected open fun onDocumentBarcodeScannerCancelled() {
        // do nothing by default
    }

    /**
     * Returning true makes activateHoneywellReader claim the reader even when the freight-bills
     * preference is off.
     */
    protected open fun supportsDocumentAssignmentScanning(): Boolean {
        return false
    }

    fun activateHoneywellReader() {
        // The reader is set up inside the callback that AidcManager.create invokes, so it stays
        // null for some time after this method returns. If createBarcodeReader throws, the
        // exception is ignored and the reader stays null.
        val barcodeReaderCallback =
            AidcManager.CreatedCallback { aidcManager ->
                managerAidc = aidcManager
                try {
                    _barcodeReader =
                        if (aidcManager != null) aidcManager!!.createBarcodeReader() else null
                    // Stored in both the shared field and this instance's field, so this instance
                    // can restore and close its own reader later.
                    _ownBarcodeReader = _barcodeReader
                } catch (e: Exception) {
                }

                if (_barcodeReader != null) {
                    if (_barcodeReader != null) {
                        // This activity receives both barcode and trigger events from the reader.
                        _barcodeReader!!.addBarcodeListener(this)
                    }

                    // set the trigger mode to auto control
                    try {
                        if (_barcodeReader != null) {
                            // Auto-control trigger mode. A reader that does not support the
                            // property keeps its default, and setup continues.
                            _barcodeReader!!.setProperty(
                                BarcodeReader.PROPERTY_TRIGGER_CONTROL_MODE,
                                BarcodeReader.TRIGGER_CONTROL_MODE_AUTO_CONTROL
                            )
                        }
                    } catch (e: UnsupportedPropertyException) {
                    }

                    // register trigger state change listener
                    if (_barcodeReader != null) {
                        _barcodeReader!!.addTriggerListener(this)
                    }

                    // Applies the property set defined for this application's scanner settings.
                    val aidcProperties = honeywellScannerProperties
                    if (_barcodeReader != null) {
                        _barcodeReader!!.setProperties(aidcProperties)
                    }
                }

                val preferences: AppConfigurationPref = Application.getInstance().getApplication().getAppConfigurationPrefs()

                if (_barcodeReader != null) {
                    // Claiming gives this activity the scans. It happens only for freight-bill
                    // lookups or subclasses that support document assignment scanning.
                    if (preferences.getValue("preferences_fright_bills", false)!! || supportsDocumentAssignmentScanning()) {
                        try {
                            _barcodeReader!!.claim()
                        } catch (e: ScannerUnavailableException) {
                            ExceptionHandler.handleException(e)
                        }

                    }
                }
            }

        AidcManager.create(this, barcodeReaderCallback)
    }

    private fun barcodeScannerClosed(resultCode: Int, intent: Intent?) {
        // A null intent is treated as a cancelled scan and goes to the subclass hook.
        if (intent == null) {
            onDocumentBarcodeScannerCancelled()
            return
        }

        val barcodeId = intent.getStringExtra("BarcodeId")

        // As with hardware scans, the subclass hook wins and the panel sees only codes it did not
        // take.
        if (onDocumentBarcodeScanned(barcodeId))
            return

        if (_barcodeFinderPanel != null) {
            // When the panel reports true the camera scanner is opened again, so the user can scan
            // several codes one after another.
            if (_barcodeFinderPanel!!.handleBarcodeScannerClosed(resultCode, intent)) {
                this.handleBarcodeScannerClicked()
            }
        }
    }

    private fun findOrdersByFreightBillCode(barcode: String?, itemsIdsList: List<Int>?) {
        // A null or empty code only shows the no-such-delivery-number toast. The list is left
        // unchanged.
        if (barcode != null && barcode.length > 0) {
            val orderRepository = DocumentRepository(null)
            // The panel's list is cast to a mutable list and extended in place, so ids it already
            // held stay and repository matches are added after them.
            val ordersIdList = itemsIdsList as MutableList<Int>
            val result = orderRepository.findDocumentByDeliveryNumber(barcode)
            if (result != null && result.isNotEmpty()) {
                ordersIdList.addAll(result)
            }

            // Earlier filters are cleared first, so the result shows exactly the documents whose
            // DocumentId is in the collected list. If nothing matched, the filter is applied with
            // an empty list.
            _listView?.clearFilters()
            val filterOperationMap = HashMap<FilterOperation, FilterValue>()

            val filterMap = HashMap<String, Map<FilterOperation, FilterValue>>()
            val documentIdList = ArrayList<String>()
            for (id in ordersIdList) {
                documentIdList.add(id.toString())
            }
            filterOperationMap[FilterOperation.IsContainedInEquals] =
                FilterValue(
                    documentIdList
                )
            filterMap["DocumentId"] = filterOperationMap
            _listView?.filterDataSource(filterMap)
        } else {
            Toast.makeText(
                this,
                resources.getString(R.string.NoDocumentsWithSuchDeliveryNumber),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    private fun handleBarcodeScannerClicked() {
        // Without camera permission this only requests it and returns. onRequestPermissionsResult
        // does not handle REQUEST_CAMERA, so the user has to tap again after granting.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            val requestedPermissions = arrayOf(Manifest.permission.CAMERA)

            ActivityCompat.requestPermissions(
                this,
                requestedPermissions,
                REQUEST_CAMERA
            )
            return
        }

        val application = applicationContext as IApplication
        application.showBarcodeScanner(this)
    }

    /**
     * Lets subclasses open the same camera scanner; its result comes back through onActivityResult
     * and barcodeScannerClosed.
     */
    protected fun showDocumentAssignmentScanner() {
        this.handleBarcodeScannerClicked()
    }

    protected open fun createDocumentsContextMenu(menuItems: Int) {
        // menuItems is a bit mask of the MENU_ITEM constants, and 0 adds no menu at all. Example:
        // 6 (email and copy) adds Send, and adds Copy only in the MobileTrader or
        // MobileStorekeeper variant. Print and Pay are left out because 6 and 1 is 0 and 6 and 5
        // is 4.
        if (menuItems > 0) {
            val title = resources.getString(R.string.DocTitleTxt)
            this.createContextMenu(title)

            if ((menuItems and MENU_ITEM_PRINT) == MENU_ITEM_PRINT) {
                val tmI1 = ContextMenuItem(_context)
                tmI1.setText(getString(R.string.menu_print))
                tmI1.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
                tmI1.setOnItemClicked { printSelectedDocuments(null) }
                addContextMenuItem(tmI1)
            }

            if ((menuItems and MENU_ITEM_EMAIL) == MENU_ITEM_EMAIL) {
                val tmI1 = ContextMenuItem(_context)
                tmI1.setText(getString(R.string.menu_send))
                tmI1.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
                tmI1.setOnItemClicked { emailSelectedDocuments() }
                addContextMenuItem(tmI1)
            }
            val variant = Variant.getVariant()
            if ((variant == ApplicationVariant.MobileTrader || variant == ApplicationVariant.MobileStorekeeper) &&
                (menuItems and MENU_ITEM_COPY) == MENU_ITEM_COPY
            ) {
                val tmI1 = ContextMenuItem(_context)
                tmI1.setText(getString(R.string.menu_copy))
                tmI1.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
                tmI1.setOnItemClicked { copySelectedDocument() }
                addContextMenuItem(tmI1)
            }

            if ((menuItems and MENU_ITEM_PAY) == MENU_ITEM_PAY) {
                val tmI1 = ContextMenuItem(_context)
                tmI1.setText(getString(R.string.menu_pay))
                tmI1.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
                tmI1.setOnItemClicked { paySelectedDocument() }
                addContextMenuItem(tmI1)
            }
        }
    }

    fun setVisibleNewMenuItem(visible: Boolean) {
        // Does nothing before onCreate has created the item.
        if (_addDocumentMenuItem != null) {
            _addDocumentMenuItem!!.setVisible(visible!!)
        }
    }

    fun setVisibleDeleteDocServMenuItem(visible: Boolean) {
        // Takes effect the next time onPrepareOptionsMenu runs, and only if the submenu has not
        // already been added.
        _visibleDeleteDocServMenuItem = visible!!
    }

    fun setVisibleSummariseMenuItem(visible: Boolean) {
        if (_summariseMenuItem != null) {
            _summariseMenuItem!!.setVisible(visible!!)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Turning the flag off here is permanent for this instance: it hides the submenu in the
        // MobileStocktakingSoftlab variant, and wherever the DeleteServerDocuments parameter
        // (default true) is false.
        super.onPrepareOptionsMenu(menu)

        if (Variant.getVariant() === ApplicationVariant.MobileStocktakingSoftlab) {
            _visibleDeleteDocServMenuItem = false
        }
        if (_visibleDeleteDocServMenuItem && !ParameterManager.getBoolean(
                ParameterType.DeleteServerDocuments,
                true
            )
        ) {
            _visibleDeleteDocServMenuItem = false
        }
        // The menu is scanned for the saved submenu item so that repeated calls do not add the
        // submenu a second time.
        if (_visibleDeleteDocServMenuItem && !(0 until menu.size()).any { menu.getItem(it) === _servDocSubMenuItem }) {
            if (icoServerDoc == null) {
                icoServerDoc =
                    ResourcesCompat.getDrawable(this.resources, R.drawable.ico_server_documents, null)
            }
            // Every entry uses id 0, so the submenu items are told apart only by their own click
            // listeners.
            val mnuServDoc = menu.addSubMenu(
                0,
                0,
                0,
                this.resources.getString(R.string.ServerDocs)
            )
            mnuServDoc.setIcon(icoServerDoc)
            _servDocSubMenuItem = mnuServDoc.item
            // Each listener returns false, so the click is not consumed and normal menu handling
            // still follows.
            mnuServDoc.add(0, 0, 0, this.resources.getString(R.string.DeleteAll)).setOnMenuItemClickListener { item ->
                deleteAllServerDocuments()
                false
            }
            mnuServDoc.add(0, 0, 0, this.resources.getString(R.string.Delete1M)).setOnMenuItemClickListener { item ->
                deleteServerDocuments1()
                false
            }
            mnuServDoc.add(0, 0, 0, this.resources.getString(R.string.Delete2M)).setOnMenuItemClickListener { item ->
                deleteServerDocuments2()
                false
            }
            mnuServDoc.add(0, 0, 0, this.resources.getString(R.string.Delete3M)).setOnMenuItemClickListener { item ->
                deleteServerDocuments3()
                false
            }
        }
        return true
    }

    /**
     * Subclasses return the DELETE statement for their document table. deleteServerDocuments
     * appends the date condition to it for every mode except DeleteAll, so the statement must end
     * where another AND clause can follow.
     */
    protected abstract fun PrepareSrvDocDelQuery(aMode: SrvDocDelMode): String

    /**
     * Builds the subclass's delete statement. For every mode except DeleteAll it keeps only
     * documents issued on or before the date aMode.value months back. The statement runs on the
     * database write executor, so this returns before any rows are gone. A failure is reported on
     * the UI thread, and after success the list is reloaded.
     */
    protected fun deleteServerDocuments(aMode: SrvDocDelMode) {
        var Query = this.PrepareSrvDocDelQuery(aMode)
        if (aMode != SrvDocDelMode.DeleteAll) {
            // Time.month is zero-based, like the month argument of java.sql.Date, and the year is
            // shifted by 1900 to match that constructor.
            var CurTime = android.text.format.Time(android.text.format.Time.getCurrentTimezone())
            CurTime.setToNow()
            val Year = CurTime.year
            val Month = CurTime.month
            val Day = CurTime.monthDay

            // The Date constructor is lenient, so months below zero roll back into the previous
            // year. Example: month index 1 with aMode.value 3 gives -2, which becomes month index
            // 10 of the year before. Day 31 in a shorter target month rolls forward into the next
            // month. The date prints as yyyy-mm-dd.
            var DelString = String.format(
                " AND DATE(IssueDate)<='%s'",
                Date(Year - 1900, Month - aMode.value, Day)
            )
            Query += DelString
        }
        val query = Query
        // The write runs on the database executor. Both the list reload and any error report are
        // posted back to the UI thread.
        DBExecutor.getDatabaseWriteExecutor().execute {
            try {
                DatabaseQueryHelper.ExecuteUpdate(query)
                runOnUiThread {
                    try {
                        reloadList()
                    } catch (ex: Exception) {
                        ExceptionHandler.handleException(ex)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                runOnUiThread { ExceptionHandler.handleException(e) }
            }
        }
    }

    private val _yesClick: OnClickListener = OnClickListener {
        // Positive answer of the permission dialog opens this application's system settings page,
        // where the user can grant storage access.
        val intent = Intent(
            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")
        )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        true
    }

    private val _noClick: OnClickListener = OnClickListener {
        true
    }

    /**
     * Confirmation before deleting. The OK listener reads sevDocDelMode when it is clicked, not
     * when the dialog is built.
     */
    private fun askForDelete() {
        val title = this.resources.getString(R.string.DocDeleteTitle)
        val msg = this.resources.getString(R.string.DocumentDeleteMessage)
        val okListener = OnClickListener {
            try {
                deleteServerDocuments(sevDocDelMode)
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
            true
        }
        val yesBtnText = WaproDictionary.YesDeleteButtonText
        val noBtnText = this.resources.getString(R.string.NIE)
        QuestionDialog(yesBtnText, noBtnText).showDialog(this, title, msg, okListener, null)
    }

    private fun deleteAllServerDocuments() {
        // Each of the four entry points only records its mode and then asks for confirmation.
        sevDocDelMode = SrvDocDelMode.DeleteAll
        try {
            askForDelete()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

    }

    private fun deleteServerDocuments1() {
        sevDocDelMode = SrvDocDelMode.DeleteMc1
        try {
            askForDelete()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

    }

    private fun deleteServerDocuments2() {
        sevDocDelMode = SrvDocDelMode.DeleteMc2
        try {
            askForDelete()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

    }

    private fun deleteServerDocuments3() {
        sevDocDelMode = SrvDocDelMode.DeleteMc3
        try {
            askForDelete()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

    }

    public override fun initializeList(identity: RepositoryIdentity?, sourceId: Int, columnsData: ColumnsData?, preFilterData: EntityData?) {
        // The base class sets up the list first. The pre-filter then decides whether the add item
        // depends on a parameter or on customer context.
        super.initializeList(identity, sourceId, columnsData, preFilterData)
        if (preFilterData == null) {
            try {
                // Without a pre-filter, adding is allowed only if the CreateNewDocumentFromBrowser
                // parameter is true.
                setEnabledAddDocumentMenuItem(
                    ParameterManager.getBoolean(
                        ParameterType.CreateNewDocumentFromBrowser
                    )
                )
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        } else {
            val customerEntity = Entity(EntityType.DocumentList.getValue())
            // With a customer in the pre-filter, the customer, the customer-context flag and the
            // route are kept for later actions. A customer marked deleted disables adding.
            if (preFilterData.isEntityValueFromDataCollection("CustomerId", customerEntity)) {
                try {
                    _customerId = preFilterData.getValue(customerEntity, "CustomerId") as Int?
                    _hasCustomerContext = (preFilterData.getValue(customerEntity, "HasCustomerContext") as Boolean?) == true
                    val routeIdObject = preFilterData.getValue(customerEntity, "RouteId")
                    _routeId = routeIdObject as Int?
                    if (_customerId != null) {
                        val customer = Customer.find(_customerId!!)
                        if (customer != null && customer.IsDeleted()) {
                            if (_addDocumentMenuItem != null) {
                                setEnabledAddDocumentMenuItem(false)
                            }
                        }
                    }
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Cleared on each return to this screen.
        cardWasOpened = false

        val preferences: AppConfigurationPref = Application.getInstance().getApplication().getAppConfigurationPrefs( )
        // Restores this instance's reader into the shared field, in case another list replaced it
        // while this one was in the background.
        _ownBarcodeReader?.let { _barcodeReader = it }
        if (_barcodeReader != null) {
            val config = _barcodeScannerConf
            if (config != null) {
                val useReader = config.getUseReader()
                // -6: Honeywell reader
                if (useReader != null && useReader == -6) {
                    var isUseBarcodeScanner = false
                    // On resume the reader is claimed again only under the freight-bills
                    // preference. supportsDocumentAssignmentScanning is not checked here, unlike
                    // in activateHoneywellReader.
                    if (preferences.getValue("preferences_fright_bills", false) == true) {
                        isUseBarcodeScanner = true
                    }
                    if (isUseBarcodeScanner) {
                        try {
                            _barcodeReader!!.claim()
                        } catch (e: ScannerUnavailableException) {
                            ExceptionHandler.handleException(e)
                        }

                    }
                }
            }
        }

        var valuePrint: Int? = null
        if (_isDataChanged > 0) {
            // Receipt auto-print path. addDocument set 2 and recorded the highest receipt id.
            // Example: the recorded id is 120 and the user saves receipt 121, so the query returns
            // 121 and it is printed instead of the list being reloaded.
            if (_isDataChanged == 2) {
                if (_printerConfig == null) {
                    _printerConfig = PrinterConfiguration(this, true)
                }
                if (_printerConfig != null && _printerConfig!!.getPrintAfterSaveFiscalDocument() == true) {
                    try {
                        if (LastDocumentIdParagon != null)
                            // Finds the newest receipt saved since addDocument recorded
                            // LastDocumentIdParagon. A query error is only logged, and the list is
                            // reloaded instead.
                            valuePrint = DatabaseQueryHelper.ExecuteScalar(
                                ("SELECT max(DocumentId) FROM dbo_Document WHERE Type=" + DocumentType.Paragon.getValue() +
                                        " and DocumentId>" + LastDocumentIdParagon)
                            ) as Int?
                    } catch (ex: Exception) {
                        Log.i("printSelectedDocuments", "onResume() ex.getMessage()=" + ex.message)
                    }
                }
            }
            // Reset before printing or reloading, so an exception below cannot make the next
            // resume repeat the work.
            _isDataChanged = 0
            try {
                if (valuePrint != null) {
                    printSelectedDocuments(valuePrint)
                } else {
                    reloadList()
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        val task = Handler()
        // The 100 ms delay lets the screen finish resuming before the options menu opens. The
        // preference defaults to true only in the two stocktaking variants.
        task.postDelayed({
            if (preferences.getValue(
                    "Open_Document_List_Options_Menu",
                    Variant.getVariant() == ApplicationVariant.MobileStocktakingBest ||
                            Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab
                )
                && !menuWasOpened
            ) {
                openOptionsMenu()
                menuWasOpened = true
            }
        }, 100)

        // The flag is cleared before restarting so the new instance does not restart again.
        // Failures here are ignored.
        if (reloadList) {
            try {
                reloadList = false
                val intent = intent
                finish()
                startActivity(intent)
            } catch (ignored: Exception) {
            }

        }
    }

    override fun onRestart() {
        super.onRestart()

        // Coming back to the list restarts the repeating replication service if it is not running.
        if (!_application.isRepeatingReplicationService()) {
            try {
                _application.startRepeatingReplicationService()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
    }

    override fun onDestroy() {
        // Only this instance's reader is released. The shared field is cleared only if it still
        // points to that reader, so another list's reader stays in place.
        val reader = _ownBarcodeReader
        if (reader != null) {
            reader.removeBarcodeListener(this)
            reader.removeTriggerListener(this)
            reader.close()
            if (_barcodeReader === reader) _barcodeReader = null
            _ownBarcodeReader = null
        }
        managerAidc?.close()
        managerAidc = null
        super.onDestroy()
    }

    private fun reloadList() {
        // Reloads with the previous context data and then restores the sort order.
        _listView?.refreshWithOldContextData()
        _listView?.sort()
    }

    fun addDocument() {
        val application = application as WaproMobileApplication
        val entityData = EntityData()
        
        val customerEntity = Entity(EntityType.Customer.getValue())
        // A null customer or route is still set, so the edit window receives the key either way.
        entityData.setValue(customerEntity, "CustomerId", _customerId)
        entityData.setValue(customerEntity, "RouteId", _routeId)
        LastDocumentIdParagon = null
        if (documentTypeListShort.isEmpty() && !documentTypeList.isEmpty())
            documentTypeListShort = documentTypeList
        //Payments
        if (ParameterManager.getInteger(ParameterType.EnablePayments, 0) == 1)
            reloadList = true
        // Exactly one type goes straight to the editor for that type. Two or more show a chooser
        // dialog, and none shows a toast.
        if (documentTypeListShort.size == 1) {
            //Only one document type - no need for choose DocumentType
            val docCreateEntity = Entity(EntityType.DocumentCreate.getValue())
            entityData.setValue(docCreateEntity, "DocumentCreate", documentTypeListShort[0])
            entityData.setValue(docCreateEntity, "OnlyHeader", false)
            // The first entry element is the type id as a decimal string.
            var typeValue = documentTypeListShort[0][0].toInt()
            if (_context is WarehouseDocumentListActivity) {
                // In picking mode, a REM document is created as picking and the speech service is
                // stopped before leaving the screen.
                if ((_context as WarehouseDocumentListActivity).isPickingMode && typeValue == DocumentType.REM.getValue()) {
                    entityData.setValue(docCreateEntity, "Picking", 1)
                    _isDataChanged = 1
                    (_context as WarehouseDocumentListActivity).stopSpeechService()
                }
            }
            val message = StringBuffer()
            try {
                // Access check for this type. A refusal shows the message it filled in, and no
                // window opens.
                if (DocumentAccess.canCreateNewDocument(typeValue, message)) {
                    val docType = DocumentType.getType(typeValue)
                    // Trade, warehouse, order and offer types open the document editor, KP and KW
                    // open the financial editor, and any other type opens nothing.
                    when (docType) {
                        DocumentType.Faktura, DocumentType.Paragon, DocumentType.Su, DocumentType.Wz, DocumentType.RW, DocumentType.PW, DocumentType.PZ,
                        DocumentType.Mw, DocumentType.REM, DocumentType.RO, DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost, DocumentType.Offer -> {
                            application.addContainerData(WindowType.DocumentEdit.getValue(), entityData)
                            application.startActivity(WindowType.DocumentEdit)
                        }
                        DocumentType.Kp, DocumentType.Kw -> {
                            application.addContainerData(WindowType.FinDocumentEdit.getValue(), entityData)
                            application.startActivity(WindowType.FinDocumentEdit)
                        }
                        else -> {}
                    }
                } else {
                    showToast(message.toString())
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        } else if (documentTypeListShort.size > 1) {
            // In documentListEntity add DocumentType Entity
            val docCreateEntity = Entity(EntityType.DocumentType.getValue())
            entityData.setValue(docCreateEntity, "DocumentType", documentTypeListShort)
            entityData.setValue(docCreateEntity, "RouteId", _routeId)
            if (_context is WarehouseDocumentListActivity) {
                    // In picking mode every type choice is marked as picking.
                    if ((_context as WarehouseDocumentListActivity).isPickingMode) {
                    entityData.setValue(docCreateEntity, "Picking", 1)
                    _isDataChanged = 1
                    (_context as WarehouseDocumentListActivity).stopSpeechService()
                }
            }
            // show a dialog to select between a couple Document Types
            if (_printerConfig == null) _printerConfig = PrinterConfiguration(this, true)
            // If any offered type is a receipt and printing after save is on, the current highest
            // receipt id is recorded, or 0 when there are none. onResume then prints the receipt
            // saved after it.
            if (_printerConfig != null && _printerConfig!!.getPrintAfterSaveFiscalDocument() == true) {
                val countDocs = documentTypeListShort.size
                for (i in 0..countDocs-1) {
                    if (DocumentType.getType(documentTypeListShort[i][0].toInt()) == DocumentType.Paragon) {
                        _isDataChanged = 2
                        try {
                            LastDocumentIdParagon = DatabaseQueryHelper.ExecuteScalar(
                                ("SELECT IfNull(max(DocumentId),0) FROM dbo_Document WHERE Type=" + DocumentType.Paragon.getValue())
                            ) as Int?
                        } catch (ex: Exception) {
                            Log.i("printSelectedDocuments", "onResume() ex.getMessage()=" + ex.message)
                        }
                        break
                    }
                }
            }
            application.addContainerData(WindowType.ContainerDialog.getValue(), entityData)
            application.startActivity(WindowType.ContainerDialog)
        } else
            showToast("NO DOCUMENT TYPE")
        // Every path, including the empty-list toast, leaves at least 1 so that onResume reloads
        // the list. 2 is kept for the receipt auto-print path.
        if (_isDataChanged != 2) _isDataChanged = 1
    }

    protected fun paySelectedDocument() {
        try {
            val selectedItems = getSelectedItems()
            if (selectedItems == null) {
                return
            }
            // Exactly one selected document is required. Its id, type and gross worth go to the
            // payment window, and the list restarts on return.
            if (selectedItems.size == 1) {
                val item = selectedItems.get(0)
                val documentId = item.getValueAsInt("DocumentId")
                val documentType = item.getValueAsInt("Type")
                val application = application as WaproMobileApplication
                val entityData = EntityData()
                val paymentDocumentEntity = Entity(EntityType.Document.getValue())
                entityData.setValue(paymentDocumentEntity, "DocumentId", documentId)
                entityData.setValue(paymentDocumentEntity, "Type", documentType)
                entityData.setValue(paymentDocumentEntity, "Amount", item.getValueAsString("WorthGross"))
                application.addContainerData(WindowType.PaymentEdit.getValue(), entityData)
                application.startActivity(WindowType.PaymentEdit)
                _isDataChanged = 1
                reloadList = true
            } else {
                // Only one document may be selected.
                this.showWarningDialog(resources.getString(R.string.selectOnly1DocMsg))
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Same as the two-argument form with shortDoc false, which keeps orders and offers in the
     * storekeeper warehouse list.
     */
    fun getDocumentTypeList(listType: DocumentListType): ArrayList<Array<String>> {
        return getDocumentTypeList(listType, false)
    }

    fun getDocumentTypeList(listType: DocumentListType, shortDoc: Boolean): ArrayList<Array<String>> {
        // Each type is added only if the access definition allows adding it, so the list can be
        // empty. An exception stops at that point and returns what was collected so far.
        val documentTypeList = ArrayList<Array<String>>()
        try {
            val accessDefinitionRepository = AccessDefinitionRepository(null)
            when (listType) {
                DocumentListType.TradeList -> {
                    if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccParagony, AccessRange.KDodawanie, null, null)) {
                        documentTypeList.add(arrayOf(DocumentType.Paragon.getValue().toString(), WaproDictionary.DocTypeParagon))
                    }
                    if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccFaktury, AccessRange.KDodawanie, null, null)) {
                        documentTypeList.add(arrayOf(DocumentType.Faktura.getValue().toString(), WaproDictionary.DocTypeFaktura))
                    }
                }
                DocumentListType.WarehouseList -> {

                    // MobileTrader warehouse list. WZ is offered only in the Business version,
                    // followed by SU, MW, PW, PZ, RW and RO.
                    if (Variant.getVariant() == ApplicationVariant.MobileTrader) {
                        // Magazynier w wersji Business
                        if (Version.getVersion() == ApplicationVersion.Bussines) {
                            if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagWZ, AccessRange.KDodawanie, null, null)) {
                                documentTypeList.add(arrayOf(DocumentType.Wz.getValue().toString(), WaproDictionary.DocTypeKWz + " (WZ)"))
                            }
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagSU, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.Su.getValue().toString(), WaproDictionary.DocTypeKSu + " (SU)"))
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagMW, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.Mw.getValue().toString(), WaproDictionary.DocTypeKWm + " (MW)"))
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagPW, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.PW.getValue().toString(), WaproDictionary.DocTypePW + " (PW)"))
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagPZ, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.PZ.getValue().toString(), WaproDictionary.DocTypePZ + " (PZ)"))
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagRW, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.RW.getValue().toString(), WaproDictionary.DocTypeRW + " (RW)"))
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagRO, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.RO.getValue().toString(), WaproDictionary.DocTypeRO + " (RO)"))
                        }
                    } else if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper) {
                        // Magazynier w wersji Mobile
                        if (!shortDoc && accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccZamOdb, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.ZamowienieOdb.getValue().toString(), WaproDictionary.DocTypeZamOdb + " (ZO)"))
                        }
                        if (!shortDoc && accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccZamDost, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.ZamowienieDost.getValue().toString(), WaproDictionary.DocTypeZamDost + " (ZD)"))
                        }
                        if (!shortDoc &&  accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccOffer, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.Offer.getValue().toString(), WaproDictionary.Offer + " (OF)"))
                        }
                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagWZ, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.Wz.getValue().toString(), WaproDictionary.DocTypeKWz + " (WZ)"))
                        }
                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagRW, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.RW.getValue().toString(), WaproDictionary.DocTypeRW + " (RW)"))
                        }
                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagPW, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.PW.getValue().toString(), WaproDictionary.DocTypePW + " (PW)"))
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagPZ, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.PZ.getValue().toString(), WaproDictionary.DocTypePZ + " (PZ)"))
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagMW, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.Mw.getValue().toString(), WaproDictionary.DocTypeKWm + " (MW)"))
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagREM, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(
                                arrayOf(
                                    DocumentType.REM.getValue().toString(),
                                    WaproDictionary.DocTypeREM + " (REM)"
                                )
                            )
                        }
                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagRO, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(arrayOf(DocumentType.RO.getValue().toString(), WaproDictionary.DocTypeRO + " (RO)"))
                        }
                    } else {
                        // Every other variant offers only REM on the warehouse list.
                        if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccMagREM, AccessRange.KDodawanie, null, null)) {
                            documentTypeList.add(
                                arrayOf(
                                    DocumentType.REM.getValue()
                                        .toString(), WaproDictionary.DocTypeREM + " (REM)"
                                )
                            )
                        }
                    }
                }
                // Order lists and finance lists ignore shortDoc.
                DocumentListType.OrderList -> {
                    if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccZamOdb, AccessRange.KDodawanie, null, null)) {
                        documentTypeList.add(arrayOf(DocumentType.ZamowienieOdb.getValue().toString(), WaproDictionary.DocTypeZamOdb))
                    }

                    if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccZamDost, AccessRange.KDodawanie, null, null)) {
                        documentTypeList.add(arrayOf(DocumentType.ZamowienieDost.getValue().toString(), WaproDictionary.DocTypeZamDost))
                    }
                    if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccOffer, AccessRange.KDodawanie, null, null)) {
                        documentTypeList.add(arrayOf(DocumentType.Offer.getValue().toString(), WaproDictionary.Offer))
                    }
                }
                DocumentListType.FinanceList -> {
                    if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccFinKP, AccessRange.KDodawanie, null, null)) {
                        documentTypeList.add(arrayOf(DocumentType.Kp.getValue().toString(), WaproDictionary.DocTypeKp))
                    }
                    if (accessDefinitionRepository.CheckAccessDefinition(AccessCode.KAccFinKW, AccessRange.KDodawanie, null, null)) {
                        documentTypeList.add(arrayOf(DocumentType.Kw.getValue().toString(), WaproDictionary.DocTypeKw))
                    }
                }
                else -> {}
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        return documentTypeList
    }

    protected fun prepareBusinessFilters() {
        // Without document types no filter is built and no apply-filter handler is installed.
        if (documentTypeList.size > 0) {
            try {
                var manager: ComboBoxManager? = null

                _documentTypeFilter = createDocumentTypeFilter(documentTypeList)
                _listView?.addControl(
                    _documentTypeFilter as IControl, ControlLayoutInfo(
                        0,
                        2
                    )
                )
                // pobranie i przypisanie wartości w filtrze
                val filterDocumentType = pManager.getInt(this._activityName + "FilterDocumentType")
                if (filterDocumentType != -1) {
                    manager = if (_documentTypeFilter == null) null else _documentTypeFilter!!.getManager()
                    manager?.setSelectedValue(filterDocumentType)
                    _listView?.applyFilters()
                }

            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

            // On every apply, the chosen type id is saved and added as DocumentTypeId. No
            // selection saves -1. The list is refreshed from this entity data, with the customer
            // added when known.
            _listView?.setOnApplyFilter {
                val entityData = EntityData()
                val documentListEntity = Entity(EntityType.DocumentList.getValue())
                val manager = if (_documentTypeFilter == null) null else _documentTypeFilter!!.getManager()
                val selectedDocumentType = manager?.getSelectedObject()
                if (_customerId != null) {
                    entityData.setValue(documentListEntity, "CustomerId", _customerId)
                }
                // The selection -1 is not saved, and the list is left unfiltered by type.
                val dTypeId = selectedDocumentType as? Int
                if (dTypeId != null && dTypeId != -1) {
                    pManager.putInt(_activityName + "FilterDocumentType", dTypeId)
                    entityData.setValue(
                        documentListEntity,
                        "DocumentTypeId",
                        selectedDocumentType
                    )
                }
                if (manager?.getSelectedObject() == null)
                    pManager.putInt(_activityName + "FilterDocumentType", -1);
                _listView?.refresh(entityData)
            }
        }
    }

    /**
     * Builds a dialog-mode combo whose list shows the Type column and returns DocumentTypeId as
     * its value.
     */
    private fun createDocumentTypeFilter(documentTypeList: ArrayList<Array<String>>): ComboBox {
        val comboBox = ComboBox(this)
        comboBox.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        comboBox.setLabelText(resources.getString(R.string.DocTypettxt))
        comboBox.setDialogMode(true)
        comboBox.setEnabled(true)

        val manager = comboBox.getManager()
        manager!!.setListType(ComboBoxContentFactory.ListType.List)
        manager.setColumnMapping("Type")
        manager.setValueMapping("DocumentTypeId")

        val table = DataTable()
        val columns = DataColumnCollection()
        columns.add(DataColumn("Type"))
        columns.add(DataColumn("DocumentTypeId"))
        table.loadColumns(columns)
        for (item in documentTypeList) {
            // Each entry [id string, label] becomes a row (label, id as Int). An id that is not
            // numeric throws, and prepareBusinessFilters reports it.
            table.loadDataRow(arrayOf<Any>(item[1], item[0].toInt()))
        }

        val data = Data(table)
        // The data source wraps only this in-memory table.
        val dataSource = DataSource(RepositoryIdentity(0), 0, null, null, null)
        dataSource.setItems(data)
        manager.setDataSource(dataSource)

        return comboBox
    }

    fun setEnabledAddDocumentMenuItem(enabled: Boolean) {
        // Like the other setters, it does nothing before onCreate.
        if (_addDocumentMenuItem != null) {
            _addDocumentMenuItem!!.setEnabled(enabled!!)
        }
    }

    fun setVisibleCopyMenuItem(visible: Boolean) {
        if (_copyDocumentMenuItem != null) {
            _copyDocumentMenuItem!!.setVisible(visible!!)
        }
    }

    fun setVisiblePrintMenuItem(visible: Boolean) {
        if (_printDocumentMenuItem != null) {
            _printDocumentMenuItem!!.setVisible(visible!!)
        }
    }

    fun setVisibleMailMenuItem(visible: Boolean) {
        if (_mailDocumentMenuItem != null) {
            _mailDocumentMenuItem!!.setVisible(visible!!)
        }
    }

    open fun printSelectedDocuments(documentIdPrintParagon: Int?) {
        // A document id prints that document directly, and null prints the selection. The work is
        // done only when checkPermission returns true. Otherwise onRequestPermissionsResult
        // resumes printing, always for the selection.
        if (checkPermission(REQUEST_PRINT_WRITE_EXTERNAL_STORAGE)) {
            printSelectedDocuments(AdditionalPrintDocumentType.None, documentIdPrintParagon)
        }
    }

    open fun emailSelectedDocuments() {
        // Same permission gate as printing, resumed in onRequestPermissionsResult.
        if (checkPermission(REQUEST_EMAIL_WRITE_EXTERNAL_STORAGE)) {
            emailSelectedDocuments(AdditionalPrintDocumentType.None)
        }
    }

    private fun checkPermission(requestCode: Int): Boolean {
        // storage permission is only requested below API 33
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Below API 33, when BaseActivity.hasPermissions returns true, the permission is requested
        // and false is returned. In every other case this returns true at once.
        if (Build.VERSION.SDK_INT < 33 && BaseActivity.hasPermissions(this, *perms)) {
            ActivityCompat.requestPermissions(this, perms, requestCode)
        } else {
            return true
        }
        return false
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is checked. A refusal for print or email offers to open the app
        // settings, and any other request code shows nothing.
        if (grantResults.size > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            var errorMsg = ""
            if (requestCode == REQUEST_PRINT_WRITE_EXTERNAL_STORAGE) {
                errorMsg = resources.getString(R.string.PermissionNameStorage)
            }
            if (requestCode == REQUEST_EMAIL_WRITE_EXTERNAL_STORAGE) {
                errorMsg = resources.getString(R.string.PermissionNameStorage)
            }
            if (!errorMsg.isEmpty()) {
                errorMsg = resources.getString(R.string.PermsMsg) + errorMsg +
                        resources.getString(R.string.askShowAppSettings)
                var dlgMsg = QuestionDialog()
                try {
                    dlgMsg.showDialog(
                        this,
                        resources.getString(R.string.msgAddPermiosiion),
                        errorMsg,
                        _yesClick,
                        _noClick
                    )
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } else {
            // After a grant, print or email runs again for the current selection. A print started
            // for a specific receipt id is not repeated with that id.
            if (requestCode == REQUEST_PRINT_WRITE_EXTERNAL_STORAGE) {
                if (grantResults.size > 0) {
                    printSelectedDocuments(AdditionalPrintDocumentType.None, null)
                }
            } else if (requestCode == REQUEST_EMAIL_WRITE_EXTERNAL_STORAGE) {
                if (grantResults.size > 0) {
                    emailSelectedDocuments(AdditionalPrintDocumentType.None)
                }
            }
        }
    }

    /**
     * Subclasses open the detail card for the tapped document.
     */
    abstract fun showCard()
    
    /**
     * Subclasses return the summary text, or null when the list has nothing to summarise.
     */
    abstract fun summarize(): CharSequence?

    private fun getSelectedItems(): List<DataRow>? {
        // A null from the list view and an empty selection both return null, but only the empty
        // case shows a warning. Callers just return on null.
        val selectedItems = _listView?.getSelectedItems()
        if (selectedItems != null) {
            if (selectedItems.size == 0 ) {
                showWarningDialog(resources.getString(R.string.ErrorTextNoDocuments))
                return null
            }
            return selectedItems
        }
        return null
    }

    protected open fun printSelectedDocuments(additionalPrintDocumentType: AdditionalPrintDocumentType, documentIdPrint: Int?) {
        try {

            // Validates the selection or looks up one document by id, builds DocumentCubes and
            // opens the printer options window. Any failure is passed to the exception handler.
            val listDocuments = ArrayList<DocumentCube>()
            var isPrintKsef = false
            val QrCodeKsefRepo = QRCodeKSeFRepository(null)
            var dataRow: DataRow?
            var docMessage = ""
            // A null documentIdPrint prints the selection. A positive id prints that one document,
            // and zero or a negative id adds nothing, so no window opens.
            if (documentIdPrint == null) {
                val selectedItems = getSelectedItems()
                if (selectedItems == null)
                    return
                var docType: Int? = 0
                var docTypeTmp: Int? = null
                var docPrintCount: Int? = 0
                var docStatus: Int? = 0
                var docNumber = ""
                var docId: Int? = 0
                var itemDocId: Int? = 0
                // One document received for editing stops printing of the whole selection.
                for (item in selectedItems) {
                    docStatus = item.getValueAsInt("Status")
                    if (docStatus == DocumentStatus.KReceivedForEdit.getValue()) {
                        val docUsedMessage =
                            resources.getString(R.string.MsgWarningDocumentForVerify)
                        this.showWarningDialog(docUsedMessage)
                        return
                    }
                }
                // On trade lists all selected documents must share one type. The first mismatch
                // warns and stops.
                if (_context is TradeDocumentListActivity) {
                    for (item in selectedItems) {
                        itemDocId = item.getValueAsInt("Type")
                        if (docTypeTmp != null && docTypeTmp != itemDocId) {
                            val differentDocTypeMessage =
                                resources.getString(R.string.MsgWarningSameDocTypeFV)
                            this.showWarningDialog(differentDocTypeMessage)
                            return
                        }
                        docTypeTmp = itemDocId
                    }
                }
                // A proforma cannot be made from a supplier order, so such a row stops the
                // proforma print.
                if(additionalPrintDocumentType == AdditionalPrintDocumentType.ProformaInvoice &&_context is OrderDocumentListActivity ){
                    for (item in selectedItems) {
                        itemDocId = item.getValueAsInt("Type")
                        if (itemDocId != null && itemDocId == DocumentType.ZamowienieDost.getValue()) 
                        {
                            this.showWarningDialog(
                                resources.getString(R.string.MsgWarningCannotPrintProformaInvoice)
                            )
                            return
                        }       
                    }
                }
                for (item in selectedItems) {
                    dataRow = item
                    docType = dataRow.getValueAsInt("Type")
                    docNumber = dataRow.getValueAsString("Number")
                    // The id column depends on the list kind: DocumentId for trade, order and
                    // warehouse lists, FinDocId for financial lists. On any other list the id is
                    // null, and the row is skipped.
                    if (_context is TradeDocumentListActivity ||
                        _context is OrderDocumentListActivity ||
                        _context is WarehouseDocumentListActivity
                    ) {
                        docId = dataRow.getValueAsInt("DocumentId")
                    } else if (_context is FinancialDocumentListActivity){
                            docId = dataRow.getValueAsInt("FinDocId")
                    } else {
                        docId = null
                    }

                    // One invoice without a KSeF id is enough for the warning toast, which is
                    // shown once after the loop.
                    if (!isPrintKsef) {
                        if (docType != null && docType == DocumentType.Faktura.getValue()) {
                            var knsefId = QrCodeKsefRepo.getKSeFId(docId)
                            if (knsefId == null || knsefId.isNullOrEmpty())
                                isPrintKsef = true
                        }
                    }

                    var OrderPriceForm: PriceForm? = null
                    // On trade lists a receipt or invoice that has already been printed stops the
                    // whole print with its number in the warning. The price form goes with each
                    // document.
                    if (_context is TradeDocumentListActivity) {
                        docPrintCount = dataRow.getValueAsInt("PrintCount")
                        OrderPriceForm = PriceForm.getPriceForm(dataRow.getValueAsInt("PriceForm"))
                        if (DocumentType.getType(docType!!) == DocumentType.Paragon ||
                            DocumentType.getType(docType!!) == DocumentType.Faktura
                        ) {
                            if (docPrintCount != null && docPrintCount!! > 0) {
                                docMessage = resources.getString(R.string.MsgWarningFiskal)
                                docMessage = String.format(docMessage, docNumber)
                                this.showWarningDialog(docMessage)
                                return
                            }
                        }
                    }
                    // For a proforma print the document's own type is replaced, so the printer
                    // options treat it as a proforma.
                    if(additionalPrintDocumentType == AdditionalPrintDocumentType.ProformaInvoice){
                        docType = DocumentType.ProformaInvoice.getValue()   
                    }

                    if (docId != null && docType != null)
                            listDocuments.add(
                            DocumentCube(docId, docType, docNumber, null, OrderPriceForm)
                        )
                }
            }
            else if (documentIdPrint!! > 0)   //wydruk po załatwieniu dokumentu
            {
                // Number, price form and type are read by three separate scalar queries. A missing
                // type is passed on as null.
                val docNumber = DatabaseQueryHelper.ExecuteScalar("SELECT number FROM dbo_Document WHERE DocumentId=" + documentIdPrint)
                             as String?
                var PriceForm = PriceForm.getPriceForm(DatabaseQueryHelper.ExecuteScalar("SELECT PriceForm FROM dbo_Document WHERE DocumentId=" + documentIdPrint) as Int?)
                var docType = DatabaseQueryHelper.ExecuteScalar("SELECT type FROM dbo_Document WHERE DocumentId=" + documentIdPrint) as Int?
                listDocuments.add(DocumentCube(documentIdPrint!!, docType, docNumber, null, PriceForm))
                if (docType!=null &&docType == DocumentType.Faktura.getValue()) 
                    {
                        var knsefId = QrCodeKsefRepo.getKSeFId(documentIdPrint);
                        if(knsefId == null || knsefId.isNullOrEmpty())
                            isPrintKsef = true
                    }
            }
            if (isPrintKsef)
                Toast.makeText(this, R.string.msgWarningKsef, Toast.LENGTH_LONG).show()

            // Nothing is opened when no row yielded both an id and a type. Otherwise the list
            // reloads after the printer window closes.
            if (!listDocuments.isEmpty()) {
                val app = application as WaproMobileApplication
                val entityData = EntityData()
                val documentListEntity = Entity(EntityType.Document.getValue())
                entityData.setValue(documentListEntity, "ListCheckedDoc", listDocuments)
                app.addContainerData(WindowType.PrinterOptions.getValue(), entityData)
                app.startActivity(WindowType.PrinterOptions)
                _isDataChanged = 1
            }
        } catch (ex: Exception) {
            ZallaTia.Common.Exception.ExceptionHandler.handleException(ex)
        }
    }

    protected open fun emailSelectedDocuments(additionalSendEmailDocumentType: AdditionalPrintDocumentType) {
        try {
            val selectedItems = getSelectedItems()
            if (selectedItems == null) {
                return
            }

            // The mail validator checks the whole selection before any document is collected, and
            // its message explains a refusal.
            val mailValidate = MailValidate()
            mailValidate.setDataItem(selectedItems)
            if (!mailValidate.checkBeforeStart()) {
                showWarningDialog(mailValidate.getMessage())
                return
            }

            val listDocuments = ArrayList<DocumentCube>()
            var isPrintKsef = false
            val QrCodeKsefRepo = QRCodeKSeFRepository(null)
            var dataRow: DataRow?
            for (item in selectedItems) {
                dataRow = item
                var dataRowType = dataRow.getValueAsInt("Type")
                val number = dataRow.getValueAsString("Number")
                // The row's customer goes into each DocumentCube for mail sending. The id column
                // follows the same rule as printing, and other lists leave it null.
                var CustomerId = dataRow.getValueAsInt("CustomerId")
                var docId: Int? = null
                if (_context is TradeDocumentListActivity ||  _context is OrderDocumentListActivity || _context is WarehouseDocumentListActivity) {
                    docId = dataRow.getValueAsInt("DocumentId")
                } else if (_context is FinancialDocumentListActivity)
                    docId = dataRow.getValueAsInt("FinDocId")

                if (!isPrintKsef) {
                    if (dataRowType != null && dataRowType == DocumentType.Faktura.getValue()) {
                        var knsefId = QrCodeKsefRepo.getKSeFId(docId)
                        if (knsefId == null || knsefId.isNullOrEmpty())
                            isPrintKsef = true
                    }
                }

                // Rows without an id or type are skipped. A proforma send replaces the type, as
                // printing does.
                if (docId != null && dataRowType != null) {
                    if(additionalSendEmailDocumentType == AdditionalPrintDocumentType.ProformaInvoice){
                        dataRowType = DocumentType.ProformaInvoice.getValue()
                    }
                    listDocuments.add(DocumentCube(docId, dataRowType, number, CustomerId))
                }
            }
            if (isPrintKsef)
                Toast.makeText(this, R.string.msgWarningKsef, Toast.LENGTH_LONG).show()

            // Unlike printing, opening the email chooser does not mark the list for reload.
            if (!listDocuments.isEmpty()) {
                val app = application as WaproMobileApplication
                val entityData = EntityData()
                val documentListEntity = Entity(EntityType.DocumentList.getValue())
                entityData.setValue(documentListEntity, "ListCheckedDoc", listDocuments)
                app.addContainerData(WindowType.EmailChooser.getValue(), entityData)
                app.startActivity(WindowType.EmailChooser)
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

    }

    protected open fun copySelectedDocument() {
        try {
            val selectedItems = getSelectedItems()
            if (selectedItems == null) {
                return
            }

            // Copy needs exactly one selected document. Its type, with an empty label, becomes the
            // type to create, and its id is passed as CopyFrom.
            if (selectedItems.size == 1) {
                val item = selectedItems[0]
                val documentId = item.getValueAsInt("DocumentId")
                val documentType = item.getValueAsInt("Type")

                val application = application as WaproMobileApplication
                val entityData = EntityData()
                
                val docCreateEntity = Entity(EntityType.DocumentCreate.getValue())
                var customerEntity = Entity(EntityType.Customer.getValue())
                // A missing type is sent as "0".
                entityData.setValue(docCreateEntity, "DocumentCreate", arrayOf(
                    (documentType ?: 0).toString(),
                    ""
                ))
                entityData.setValue(docCreateEntity, "CopyFrom", documentId)
                entityData.setValue(customerEntity, "CustomerId", _customerId)
                entityData.setValue(docCreateEntity, "HasCustomerContext", _hasCustomerContext)
                entityData.setValue(docCreateEntity, "RouteId", _routeId)
                // Only offers carry the IsOfferContinue flag.
                if(documentType == DocumentType.Offer.getValue())
                {
                    entityData.setValue(docCreateEntity, "IsOfferContinue", this._isOfferContinue)
                }
                application.addContainerData(WindowType.DocumentEdit.getValue(), entityData)
                application.startActivity(WindowType.DocumentEdit)

                _isDataChanged = 1
            } else {
                // Only one document may be selected.
                this.showWarningDialog(resources.getString(R.string.selectOnly1DocMsg))
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

    }

    companion object {
        /**
         * Bit flags for createDocumentsContextMenu. A caller combines them with or, for example
         * PRINT or EMAIL gives 3.
         */
        const val MENU_ITEM_NONE = 0
        const val MENU_ITEM_PRINT = 1
        const val MENU_ITEM_EMAIL = 2
        const val MENU_ITEM_COPY = 4
        const val MENU_ITEM_PAY = 5
        const val CONTEXT_MENU_ITEM_TEXT_SIZE = 24.0f
        protected const val ErrorTextNoDocuments = "Nie wybrano żadnych dokumentów."
        const val CurrencyUSDLabel: String = "$"
        const val CurrencyEURLabel: String = "€"
        const val CurrencyLabel: String = "zł"
        
        /**
         * One reader slot shared by all document-list instances. Each instance keeps its own copy
         * in _ownBarcodeReader and writes it back here on resume.
         */
        var _barcodeReader: BarcodeReader? = null
        protected const val strNetto =  "netto"
        protected const val strBrutto =  "brutto"
    }
}
