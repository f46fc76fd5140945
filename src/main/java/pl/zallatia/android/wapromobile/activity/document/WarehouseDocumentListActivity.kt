/*
 * Shows the list of warehouse documents and lets the user open, delete, total, and turn the
 * selected rows into follow-up documents. onCreate builds the menu items, columns, sort order and
 * restored filters, then runs the first filter pass. Each create action follows the same chain: a
 * prepare method gathers the selected rows, a validate method writes at most one error into a
 * StringBuffer, and a create method passes EntityData to the application to open another window.
 * The shared _document field carries one document through the delete question and the two dialog
 * listeners that finish the deletion. An optional offline speech recognizer and an
 * inventory-assignment barcode path are run by the same activity and reset in onResume.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnType
import ZallaTia.Common.ColumnsData
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FieldType
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Common.TimeDateFormat
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.ColumnAttributeType
import ZallaTia.Controls.ContextMenu.ContextMenuItem
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Data.DataRow
import ZallaTia.Replication.DBExecutor

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.google.gson.Gson

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.StorageService

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.ConfigurationActivity
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentTradeBL
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.document.DocumentVerificationAssignmentRepository
import pl.zallatia.android.wapromobile.voice.CommandChecker

/**
 * Also receives speech recognition callbacks. The recognizer is running exactly when
 * _speechService is non-null, and onResume, onDestroy and handlePickingClicked are the only places
 * that start, stop or release it.
 */
class WarehouseDocumentListActivity : BaseListDocumentActivity(), RecognitionListener {

    /**
     * Container data the application stored for the WarehouseDocument window. It is read once in
     * onCreate, handed to initializeList, and reused when the list is refreshed after a deletion.
     */
    private var eData: EntityData? = null
    /**
     * Column layout built in onCreate from _columnsCreator and passed to initializeList. It holds
     * no extra columns for variants other than MobileTrader and MobileStorekeeper.
     */
    private var cData: ColumnsData? = null
    /**
     * Toolbar action that starts the trade-document chain. It is created hidden and is only shown
     * by _onSelectionModeClick while multi-selection is on.
     */
    private var _createTradeDocumentMenuItem: MenuItem? = null
    /**
     * Created lazily by showDeleteWarehouseDocumentDialog and reused afterwards. Both of its
     * button listeners close it before they delete _document.
     */
    private var _dialogDeleteWarehouseDocument: MessageDialog? = null
    /**
     * Document being deleted. _deleteCustomerYesClick sets it, and showWarning and the two dialog
     * listeners read it later. It must stay set between the question and the button press, or the
     * dialog path deletes nothing.
     */
    private var _document: Document? = null
    /**
     * Set only by the inventory-assignment menu item. While it is true, onDocumentBarcodeScanned
     * also takes barcodes that are not assignment codes and answers them with the invalid-code
     * toast. Every scan or cancel clears it.
     */
    private var _inventoryAssignmentScanRequested: Boolean = false

    private var _pickingMenuItem: MenuItem? = null
    /**
     * Non-null only while voice support is on. isPickingMode, the menu icon and the Picking flag
     * in showCard all read this null check as the on/off state.
     */
    protected var _speechService: SpeechService? = null
    /**
     * Recognition model loaded on the first activation and kept for later toggles, so the model
     * files are copied and loaded only once per activity instance.
     */
    protected var _model: Model? = null
    /**
     * Latch that stops listenForStart from reacting to more than one recognized command. It is set
     * when a matching command arrives and cleared again in onResume.
     */
    protected var _startedListener: Boolean = false
    /**
     * Decodes the JSON arrays of saved filter values read back in onCreate.
     */
    private val gson = Gson()

    /**
     * Runs when the selection-mode button is pressed. It first lets handleSelectionMode switch the
     * mode and only then reads isMultiSelectionMode. Actions that work on a group of documents
     * follow the new mode, while New, server delete and Summarise get the opposite value.
     */
    private val _onSelectionModeClick: View.OnClickListener = View.OnClickListener {
        try {
            handleSelectionMode()

            setVisiblePrintMenuItem(isMultiSelectionMode)
            setVisibleCopyMenuItem(isMultiSelectionMode)
            setVisibleMailMenuItem(isMultiSelectionMode)
            // Under MobileStorekeeper the trade action is left untouched, so it stays hidden as it
            // was created.
            if (Variant.getVariant() != ApplicationVariant.MobileStorekeeper) {
                _createTradeDocumentMenuItem!!.setVisible(isMultiSelectionMode)
            }
            setVisibleNewMenuItem(!isMultiSelectionMode)
            setVisibleDeleteDocServMenuItem(!isMultiSelectionMode)
            setVisibleSummariseMenuItem(!isMultiSelectionMode)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Toolbar handler for creating a trade document from the selection. Any exception thrown while
     * finding or validating documents goes to ExceptionHandler.
     */
    private val _createTradeClicked: View.OnClickListener = View.OnClickListener {
        try {
            prepareWarehouseDocumentsCollection()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Context-menu counterpart of _createTradeClicked. It runs the same
     * prepareWarehouseDocumentsCollection chain, with no try block of its own.
     */
    private val _onContextMenuCreateTradeDocClicked: OnItemClicked =
        object : OnItemClicked {
            override fun itemClicked(position: Int) {
                prepareWarehouseDocumentsCollection()
            }
        }

    /**
     * Yes handler of the delete question from askForDeleteDoc. Every selected row is looked up in
     * the WarehouseDocument context, and _document ends up holding the last one, so only that
     * document is checked and deleted. Returning true in every path reports the click as handled.
     */
    private val _deleteCustomerYesClick: OnClickListener = object : OnClickListener {
        override fun onClick(v: View): Boolean {
            var customerId: Int? = null
            val entitiesToDelete = _listView!!.selectedItems

            for (dataRow in entitiesToDelete) {
                val documentId = dataRow.getValueAsInt("DocumentId")
                if (customerId == null) {
                    customerId = dataRow.getValueAsInt("CustomerId")
                }
                _document =
                    Document.find(documentId!!, DocumentContextType.WarehouseDocument)
            }

            try {
                // If the document cannot be deleted, showWarning shows the document's own message
                // with a back button.
                if (_document != null) {
                    if (_document!!.checkIfCanBeDeleted()) {
                        // For a DocumentTradeBL whose warehouse documents may be removed, the user
                        // is asked about them first. The method returns at once, and the dialog
                        // listeners finish the deletion later without the list refresh done on the
                        // direct path.
                        if (_document is DocumentTradeBL) {
                            if (_document!!.isWarehouseDocumentsPossibleToRemove()) {
                                showDeleteWarehouseDocumentDialog()
                                return true
                            }
                        }
                        // Direct path: links to warehouse documents are cut first, so the deleted
                        // document leaves no related document pointing at it. The list is then
                        // reloaded with the original eData.
                        _document!!.disconnectWarehouseDocuments()
                        deleteDocument(_document)

                        _listView!!.refresh(eData)
                    } else {
                        val backText: String = resources.getString(R.string.BackText)
                        showWarning(null, backText)
                    }
                }
            } catch (ex: Exception) {
                // The log text combines the localized error prefix with the exception message,
                // tagged with the name used in the other delete handlers.
                val aLogMessage: String = resources.getString(R.string.ErrAskDelete) + ex.message
                Logger.logMessage(Logger.LogType.Error, "DocumentEditActivity/askForDelete $aLogMessage")
                ExceptionHandler.handleException(ex)
            }
            return true
        }
    }

    /**
     * Action button of the related-documents question. It closes the dialog and deletes _document
     * without first calling disconnectWarehouseDocuments, unlike the cancel button.
     */
    private val _confirmDeleteWarehouseDocumentButtonListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                _dialogDeleteWarehouseDocument!!.closeDialog()
                deleteDocument(_document)
            } catch (e: Exception) {
                val aLogMessage: String =
                    resources.getString(R.string.AskDeleteRelatedDocs) + e.message
                Logger.logMessage(
                    Logger.LogType.Error,
                    "DocumentEditActivity/_confirmDeleteWarehouseDocumentButtonListener $aLogMessage"
                )
                ExceptionHandler.handleException(e)
            }
            return true
        }
    }

    /**
     * Cancel button of the related-documents question. The document is still deleted, but its
     * warehouse documents are disconnected first. The two buttons differ only in whether that link
     * is cut.
     */
    private val _dontDeleteWarehouseDocumentButtonListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                _dialogDeleteWarehouseDocument!!.closeDialog()
                if (_document != null) {
                    _document!!.disconnectWarehouseDocuments()
                }
                deleteDocument(_document)
                return true
            } catch (e: Exception) {
                val aLogMessage: String =
                    resources.getString(R.string.DeleteWhareHouseErr) + e.message
                Logger.logMessage(
                    Logger.LogType.Error,
                    "DocumentEditActivity/_dontDeleteWarehouseDocumentButtonListener $aLogMessage"
                )
                ExceptionHandler.handleException(e)
            }
            return true
        }
    }

    /**
     * Builds the whole screen before the first query. Menu items and columns must exist before
     * initializeList. Sorting and saved filters are applied after it, and the final filter call
     * loads the rows. Any exception in these steps is handed to ExceptionHandler, and the screen
     * keeps whatever was built so far.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityName()

        var documentTitle = resources.getString(R.string.TileDocumentWarehouseDescription)

        // Both stocktaking variants replace the generic warehouse title with the STDOCS text. The
        // chosen title is used for both the window and the list header.
        val currentVariant = Variant.getVariant()
        if (currentVariant == ApplicationVariant.MobileStocktakingBest ||
            currentVariant == ApplicationVariant.MobileStocktakingSoftlab
        ) {
            documentTitle = resources.getString(R.string.STDOCS)
        }

        setWindowTitle(documentTitle)
        try {

            _createTradeDocumentMenuItem = MenuItem().apply {
                setImage(ResourcesCompat.getDrawable(resources, R.drawable.ico_add_document, null))
                setName(resources.getString(R.string.WDLCreateTradeDocument))
                setEnabled(true)
                setVisible(false)
                setOnClickListener(_createTradeClicked)
            }

            // ControlLayoutInfo places the action in the list's toolbar. Here and below, its
            // arguments are passed as given.
            _listView!!.addControl(_createTradeDocumentMenuItem, ControlLayoutInfo(9, 1))
            _listView!!.setTitle(documentTitle)

            // The field is assigned before apply runs because updatePickingMenuItem, called inside
            // the block, works on _pickingMenuItem rather than on the block's receiver.
            _pickingMenuItem = MenuItem()
            _pickingMenuItem!!.apply {
                // Voice support is offered only in the MobileStorekeeper and MobileStocktakingBest
                // variants.
                setVisible(
                    Variant.getVariant() == ApplicationVariant.MobileStorekeeper
                            || Variant.getVariant() == ApplicationVariant.MobileStocktakingBest
                )
                setEnabled(true)
                updatePickingMenuItem()
                setOnClickListener {
                    handlePickingClicked()
                }
            }

            _listView!!.addControl(_pickingMenuItem, ControlLayoutInfo(11, 1))

            // Scan action for inventory assignments, visible only under MobileStocktakingBest.
            // Before opening the scanner it sets _inventoryAssignmentScanRequested and
            // ConfigurationActivity.SingleScan = 1. onDocumentBarcodeScanned and
            // onDocumentBarcodeScannerCancelled set both back.
            val inventoryAssignmentMenuItem = MenuItem().apply {
                setImage(ResourcesCompat.getDrawable(resources, R.drawable.ico_qrcode_read, null))
                setVisible(currentVariant == ApplicationVariant.MobileStocktakingBest)
                setEnabled(true)
                setName(resources.getString(R.string.inventory_assignment_scan))
                setOnClickListener {
                    _inventoryAssignmentScanRequested = true
                    ConfigurationActivity.SingleScan = 1
                    showDocumentAssignmentScanner()
                }
            }
            _listView!!.addControl(inventoryAssignmentMenuItem, ControlLayoutInfo(12, 1))

            // If the parameter cannot be read, showPriceViewMode stays null, hidePriceColumns is
            // false, and the price columns are shown.
            var showPriceViewMode: Int? = null
            try {
                showPriceViewMode = ParameterManager.getInteger(ParameterType.ShowPriceViewOnDocumentDetail)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val hidePriceColumns = showPriceViewMode == 4
            // Extra columns are added only for MobileTrader and MobileStorekeeper. The net and
            // gross value columns are skipped when the price parameter equals 4. SourceDocNumber
            // is skipped for MobileStorekeeper.
            if (Variant.getVariant() == ApplicationVariant.MobileTrader || Variant.getVariant() == ApplicationVariant.MobileStorekeeper) {
                _columnsCreator.addTextColumn("SysStatus", resources.getString(R.string.statusSysD), 2,
                    FieldType.String, -2, "Number", false,
                    true, null, 8.0f,
                    0, false,
                    false, null, ColumnType.Text)

                val customerColumnHeader = resources.getString(R.string.DocFieldCustomerLabel)
                // The customer name column gets weight 1.0 so it shares the spare row width with
                // the value columns that also get weight 1.0.
                _columnsCreator.addTextColumn(
                    "Name", customerColumnHeader, 3, FieldType.String, -1, "Number", false,
                    false, null, null, 0,
                    false, true, null, ColumnType.ChooseFromTheList
                )
                    .columnAttributes!!.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"));

                if (!hidePriceColumns) {
                    val worthNettoHeader = resources.getString(R.string.TDNettoHeader)

                    // Net and gross totals are right-aligned through the END gravity attribute.
                    // "C" is passed through as the value format code.
                    _columnsCreator.addTextColumn(
                        "WorthNet", worthNettoHeader, 2,
                        FieldType.Decimal, -1, "Number", true,
                        false, null, 8.0f, 1, false,
                        false, "C"
                    )
                        .columnAttributes!!
                        .let {
                            it.add(
                                ColumnAttribute(
                                    ColumnAttributeType.HorizontalGravity.value,
                                    Gravity.END.toString()
                                )
                            )
                            it.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"));
                        }
                    val worthBruttoHeader = resources.getString(R.string.TDBruttoHeader)

                    _columnsCreator.addTextColumn(
                        "WorthGross", worthBruttoHeader, 3, FieldType.Decimal,
                        -1, "Number", true, false, null,
                        8.0f, 1, false,
                        false, "C"
                    )
                        .columnAttributes!!
                        .let {
                            it.add(
                                ColumnAttribute(
                                    ColumnAttributeType.HorizontalGravity.value,
                                    Gravity.END.toString()
                                )
                            )
                            it.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"));
                        }
                }
                if (Variant.getVariant() != ApplicationVariant.MobileStorekeeper) {
                    val sourceDocColumnHeader = resources.getString(R.string.FakturaD)
                    // The HideIfEmpty attribute set to "1" lets rows without a source document
                    // leave this column blank instead of showing an empty field.
                    _columnsCreator.addTextColumn(
                        "SourceDocNumber", sourceDocColumnHeader, 4, FieldType.String,
                        -1, "Number", true, true, null,
                        8.0f, null, false,
                        false, null, ColumnType.Text
                    )
                        .columnAttributes!!.add(
                        ColumnAttribute(
                            ColumnAttributeType.HideIfEmpty.value,
                            "1"
                        )
                    );
                }

            }
            cData = _columnsCreator.columnsData

            // The document type list and the business filters are set before initializeList, so
            // the repository query is built with them.
            setDocumentTypeList(getDocumentTypeList(DocumentListType.WarehouseList))
            prepareBusinessFilters()

            // Multi-selection is only possible for MobileTrader and MobileStorekeeper. For other
            // variants, the group actions switched by _onSelectionModeClick never become usable.
            eData = (application as WaproMobileApplication).getContainerData(WindowType.WarehouseDocument.value) as EntityData?
            enabledMultiSelection(
                currentVariant == ApplicationVariant.MobileTrader
                        || currentVariant == ApplicationVariant.MobileStorekeeper
            )
            setOnSelectionModeMenuItemClickListener(_onSelectionModeClick)
            createDocumentsContextMenu(7)
            initializeList(
                RepositoryIdentity(
                    RepositoryType.WarehouseDocumentList.value
                ), 1, cData, eData
            )

            // Column names whose user choices the list remembers under this activity's name. The
            // sort preference read below is stored under the same prefix.
            val filterOptions =
                arrayListOf("Number", "IssueDate", "StatusOpis", "CreateDate", "Name")
            _listView!!.setRememberChoicesOptions(_activityName, filterOptions)
            val sortColumnPref = pManager.getString(_activityName + "sortedByColumn")
            val sortDirectionPref = pManager.getInt(_activityName + "sortedDirection")

            // A stored direction of -1 means no sort was saved, so the list falls back to
            // CreateDate descending. Any other value restores both the saved column and the saved
            // direction.
            if (sortDirectionPref != -1) {
                val sd = SortDirection.getType(sortDirectionPref)

                sort(sortColumnPref, sd)
            } else {
                sort("CreateDate", SortDirection.Descending)
            }
            val isFilterChoicesOptions = arrayListOf("IssueDate", "CreateDate", "StatusOpis")
            _listView!!.setRememberFilterChoicesOptions(_activityName, isFilterChoicesOptions)
            // Under MobileStorekeeper, the first launch with no "defaultFilterValuesBinded" entry
            // records "true", so this runs once. It also pre-filters StatusOpis to two statuses. A
            // status filter restored just below uses the same key and replaces this default.
            if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper && pManager.getString("defaultFilterValuesBinded") == "") {
                pManager.putString("defaultFilterValuesBinded", "true")
                val filterValueDocumentStatus = FilterValue(arrayListOf<String>().also { it.add(resources.getString(R.string.WerifyStatusTxt)); it.add(resources.getString(R.string.Nowy)) })
                _savedFilterMap["StatusOpis"] = hashMapOf(FilterOperation.IsContainedIn to filterValueDocumentStatus)
            }

            // Restore the filters chosen in the previous session
            val displayDateFormat = SimpleDateFormat("MMM dd, yyyy hh:mm:ss", Locale.ENGLISH)
            val savedFilterStatusOpis =
                pManager.getString(_activityName + "chosenFilterStatusOpis")
            val savedFilterCreateDate =
                pManager.getString(_activityName + "chosenFilterCreateDate")
            val savedFilterIssueDate =
                pManager.getString(_activityName + "chosenFilterIssueDate")

            // An empty stored string means no filter was saved for that column. Otherwise the JSON
            // list of status texts becomes an IsContainedIn filter on StatusOpis.
            if (savedFilterStatusOpis != "") {
                @Suppress("UNCHECKED_CAST")
                val filterValueDocumentStatus = FilterValue(gson.fromJson(savedFilterStatusOpis, ArrayList::class.java) as ArrayList<String>)
                _savedFilterMap["StatusOpis"] = hashMapOf(FilterOperation.IsContainedIn to filterValueDocumentStatus)
            }

            if (savedFilterCreateDate != "") {
                // When the matching "chosenFilterDateTo..." entry is "actualDate", the saved end
                // of the range is replaced by the current time, so the range keeps reaching today.
                // Otherwise both saved ends are used. Either way the pair becomes a Between filter
                // compared at date precision.
                val isDateRangeChosen =
                    pManager.getString(_activityName + "chosenFilterDateToCreateDate") == "actualDate"
                val dateArray = gson.fromJson(savedFilterCreateDate, Array<Any>::class.java)
                dateArray[0] = displayDateFormat.parse(dateArray[0] as String)
                dateArray[1] = if (isDateRangeChosen) Date() else displayDateFormat.parse(dateArray[1] as String)
                val filterValueCreateDate = FilterValue(dateArray)
                filterValueCreateDate.timeDateFormat = TimeDateFormat.Date
                _savedFilterMap["CreateDate"] = hashMapOf(FilterOperation.Between to filterValueCreateDate)
            }

            // Same decoding as for CreateDate, using IssueDate's own "actualDate" marker.
            if (savedFilterIssueDate != "") {
                val isDateRangeChosen =
                    pManager.getString(_activityName + "chosenFilterDateToIssueDate") == "actualDate"
                val dateArray = gson.fromJson(savedFilterIssueDate, Array<Any>::class.java)
                dateArray[0] = displayDateFormat.parse(dateArray[0] as String)
                dateArray[1] = if (isDateRangeChosen) Date() else displayDateFormat.parse(dateArray[1] as String)
                val filterValueIssueDate = FilterValue(dateArray)
                filterValueIssueDate.timeDateFormat = TimeDateFormat.Date
                _savedFilterMap["IssueDate"] = hashMapOf(FilterOperation.Between to filterValueIssueDate)
            }

            // The first filter pass uses the defaults and saved filters collected above. If that
            // leaves zero rows, all filters are cleared and the list is filtered again, so stale
            // saved filters cannot keep an empty screen.
            _listView!!.setFirstTimeFilterMap(_savedFilterMap)
            _listView!!.filter()
            if (_listView!!.customAdapter.count == 0) {
                _listView!!.clearFilters()
                _listView!!.filter()
            }

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Partial, intermediate and final hypotheses all go to listenForStart, so a command can
     * trigger before the speaker finishes. The latch in listenForStart stops it from triggering
     * twice.
     */
    override fun onPartialResult(hypothesis: String) {
        listenForStart(hypothesis)
    }

    override fun onResult(hypothesis: String) {
        listenForStart(hypothesis)
    }

    override fun onFinalResult(hypothesis: String) {
        listenForStart(hypothesis)
    }

    /**
     * Only MobileStocktakingBest takes part in document-assignment scanning.
     */
    override fun supportsDocumentAssignmentScanning(): Boolean =
        Variant.getVariant() == ApplicationVariant.MobileStocktakingBest

    /**
     * Returns false only when no scan was requested and the code is not an assignment code, which
     * leaves that barcode unhandled here. Otherwise the scan is consumed. A valid code is queued
     * on the database write executor and then replication is started on the UI thread. Any other
     * code gets the invalid-code toast. Example: a requested scan of a non-assignment code returns
     * true with the invalid toast, while an unrequested assignment code is still queued.
     */
    override fun onDocumentBarcodeScanned(barcode: String?): Boolean {
        val isInventoryAssignment = DocumentVerificationAssignmentRepository.isInventoryAssignmentCode(barcode)
        if (!_inventoryAssignmentScanRequested && !isInventoryAssignment) {
            return false
        }

        // Request flag and single-scan mode are reset before the code is checked, so a failed scan
        // still ends scanning mode.
        _inventoryAssignmentScanRequested = false
        ConfigurationActivity.SingleScan = 0

        if (isInventoryAssignment && barcode != null) {
            DBExecutor.getDatabaseWriteExecutor().execute {
                try {
                    DocumentVerificationAssignmentRepository.enqueueInventoryAssignment(barcode)
                    runOnUiThread {
                        showToast(resources.getString(R.string.inventory_assignment_queued))
                        (application as WaproMobileApplication).startActivity(WindowType.Replication)
                    }
                } catch (e: Exception) {
                    runOnUiThread { ExceptionHandler.handleException(e) }
                }
            }
            return true
        }

        showToast(resources.getString(R.string.inventory_assignment_invalid_code))
        return true
    }

    /**
     * Cancelling the scanner resets the same two values as a finished scan, so later scans are no
     * longer treated as requested.
     */
    override fun onDocumentBarcodeScannerCancelled() {
        _inventoryAssignmentScanRequested = false
        ConfigurationActivity.SingleScan = 0
    }

    /**
     * On every return to the screen, pending assignment results are collected first. Listening
     * then restarts if voice support is on, and the command latch is cleared so the next spoken
     * command can open a document again.
     */
    override fun onResume() {
        super.onResume()
        consumeInventoryAssignmentResult()

        if (_speechService != null) {
            _speechService!!.startListening(this)
            if (_startedListener) {
                _startedListener = false
            }
        }
    }

    /**
     * The repository is queried on the write executor, not on the UI thread. Messages and the list
     * refresh are then posted back with runOnUiThread. An empty result list ends the task without
     * touching the UI.
     */
    private fun consumeInventoryAssignmentResult() {
        DBExecutor.getDatabaseWriteExecutor().execute {
            try {
                val results = DocumentVerificationAssignmentRepository.consumePendingResults()
                if (results.isEmpty()) {
                    return@execute
                }

                runOnUiThread {
                    // Result code 3 is reported as a warning dialog, the rest as a toast
                    for (result in results) {
                        if (result.resultCode == 3) {
                            showWarningDialog(result.resultMessage)
                        } else {
                            showToast(result.resultMessage)
                        }
                    }

                    // Refresh the list only when at least one assignment succeeded (code 0)
                    if (results.none { result -> result.resultCode == 0 }) {
                        return@runOnUiThread
                    }

                    _listView?.filter()
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Stopping and then shutting down the speech service releases the recognizer when the activity
     * is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (_speechService != null) {
            _speechService!!.stop()
            _speechService!!.shutdown()
        }
    }

    /**
     * Recognizer errors and timeouts are ignored here.
     */
    override fun onError(exception: Exception) {}
    override fun onTimeout() {}

    /**
     * True while voice support is on, meaning _speechService exists.
     */
    val isPickingMode: Boolean
        get() = (_speechService != null)

    /**
     * Stops listening without releasing the service. The caller must only use it while
     * isPickingMode is true, because the !! throws when no service exists. onResume starts
     * listening again.
     */
    fun stopSpeechService() {
        _speechService!!.stop()
    }

    /**
     * Keeps the voice-support action's label fixed and changes only its icon: the add icon when
     * voice support is off, the remove icon when it is on.
     */
    private fun updatePickingMenuItem() {
        _pickingMenuItem?.setName(resources.getString(R.string.voiceSupport))
        _pickingMenuItem?.setImage(
            ResourcesCompat.getDrawable(
                resources,
                if ((_speechService == null)) R.drawable.ico_add_circle else R.drawable.ico_remove_circle, null
            )
        )
    }

    /**
     * Toggles voice support. Without microphone permission it only asks for it and returns, so a
     * later tap has to start recognition. If voice support is on, the service is stopped, released
     * and nulled. If it is off, the model is prepared once and a new service starts listening. The
     * icon is updated after either change.
     */
    private fun handlePickingClicked() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MICROPHONE)
            return
        }

        if (_speechService != null) {
            _speechService!!.stop()
            _speechService!!.shutdown()
            _speechService = null
            updatePickingMenuItem()
        } else {
            try {
                if (_model == null) {
                    // StorageService.sync copies the model from the app assets to app storage and
                    // returns the path used to load it. A model load failure is reported and
                    // leaves voice support off.
                    val modelPath = StorageService.sync(
                        applicationContext, "vosk-model-small-pl", "model"
                    )
                    try {
                        _model = Model(modelPath)
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                        return
                    }
                }
                // The recognizer and the speech service are both created with a 16000 Hz sample
                // rate, so the audio fed to the recognizer matches the rate it was built for.
                val rec = Recognizer(_model, 16000.0f)

                _speechService = SpeechService(rec, 16000.0f).also {
                    it.startListening(this)
                }
                updatePickingMenuItem()
            } catch (e: IOException) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Reacts only to the stocktaking command under MobileStocktakingBest, and only while the latch
     * is clear. The latch is set before any work starts, so it stays set even when no document is
     * found or an exception occurs, until onResume clears it.
     */
    private fun listenForStart(hypothesis: String) {
        if (!_startedListener) {
            if (CommandChecker.getCommand(hypothesis) == CommandChecker.COMMAND_STOCKTAKING &&
                Variant.getVariant() == ApplicationVariant.MobileStocktakingBest
            ) {
                _startedListener = true
                try {
                    // The list is narrowed to the received-for-edit status before the scan below,
                    // so the scan reads the rows that this filter keeps.
                    val filterValue: MutableMap<String, MutableMap<FilterOperation, FilterValue>> = mutableMapOf()
                    val status = mutableMapOf<FilterOperation, FilterValue>()
                    val statusArray = arrayListOf<String>()
                    statusArray.add(resources.getString(R.string.StatusOdebranyDoEdycji))
                    status[FilterOperation.IsContainedIn] = FilterValue(statusArray)
                    filterValue["StatusOpis"] = status

                    _listView!!.setFirstTimeFilterMap(filterValue)
                    _listView!!.applyFilters()

                    // Find the first stocktaking document received for edit
                    var documentId = 0
                    // Example: with rows of types REM and Wz, only the REM row whose Status equals
                    // KReceivedForEdit is taken, and the loop stops at the first match. A row
                    // without Type counts as type 0 and is skipped.
                    for (documentDataRow in _listView!!.dataSource!!.dataRowCollection) {
                        val type = documentDataRow.getValueAsInt("Type")
                        if ((type ?: 0) == DocumentType.REM.value) {
                            if (CommandChecker.getCommand(hypothesis) == CommandChecker.COMMAND_STOCKTAKING &&
                                documentDataRow.getValueAsInt("Status") == DocumentStatus.KReceivedForEdit.value) {
                                documentId = documentDataRow.getValueAsInt("DocumentId") ?: 0
                                break
                            }
                        }
                    }

                    // When a document is found, it opens in DocumentEdit with Picking set to 1.
                    // Replication is blocked before the window starts. Speech is stopped, not
                    // released, so onResume can resume listening when the user comes back.
                    if (documentId != 0) {
                        val application = (application as WaproMobileApplication)
                        val editEntityData = EntityData()
                        val documentEntity = Entity(EntityType.DocumentEdit.value)
                        editEntityData.setValue(documentEntity, "DocumentId", documentId)
                        editEntityData.setValue(
                            documentEntity, "DocumentContext", DocumentContextType.WarehouseDocument.value
                        )
                        editEntityData.setValue(documentEntity, "Picking", 1)
                        WaproMobileApplication.isReplicationBlocked().postValue(true)
                        application.addContainerData(WindowType.DocumentEdit.value, editEntityData)
                        application.startActivity(WindowType.DocumentEdit)
                        _isDataChanged = 1
                        _speechService!!.stop()
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        }
    }

    /**
     * Adds items after the base context menu: create trade document, create PZ, create WZ, and,
     * for MobileStorekeeper only, delete. Each item uses text size 24.
     */
    override fun createDocumentsContextMenu(menuItems: Int) {
        super.createDocumentsContextMenu(menuItems)

        val createTradeDocumentContextMenuItem = ContextMenuItem(this)
        createTradeDocumentContextMenuItem.setText(resources.getString(R.string.WDLCreateTradeDocument))
        createTradeDocumentContextMenuItem.textSize = 24f
        createTradeDocumentContextMenuItem.setOnItemClicked(_onContextMenuCreateTradeDocClicked)
        addContextMenuItem(createTradeDocumentContextMenuItem)

        val createPZDocumentContextMenuItem = ContextMenuItem(this)
        createPZDocumentContextMenuItem.setText(resources.getString(R.string.createPZ))
        createPZDocumentContextMenuItem.textSize = 24f
        createPZDocumentContextMenuItem.setOnItemClicked(object : OnItemClicked {
            override fun itemClicked(position: Int) {
               prepareZoForPzDocumentsCollection()
            }
        })
        addContextMenuItem(createPZDocumentContextMenuItem)

        val createWZDocumentContextMenuItem = ContextMenuItem(this)
        createWZDocumentContextMenuItem.setText(resources.getString(R.string.createWZ))
        createWZDocumentContextMenuItem.textSize = 24f
        createWZDocumentContextMenuItem.setOnItemClicked(object : OnItemClicked {
            override fun itemClicked(position: Int) {
                prepareZoForWzDocumentsCollection()
            }
        })
        addContextMenuItem(createWZDocumentContextMenuItem)

        if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper) {
            val deleteDocumentContextMenuItem = ContextMenuItem(this)
            deleteDocumentContextMenuItem.setText(resources.getString(R.string.MenuDocumentDeleteLabel))
            deleteDocumentContextMenuItem.textSize = 24f
            deleteDocumentContextMenuItem.setOnItemClicked(object : OnItemClicked {
                override fun itemClicked(position: Int) {
                    try {
                        askForDeleteDoc()
                    } catch (e: Exception) {
                        val aLogMessage: String = resources.getString(R.string.DeleteErrorMsg) + e.message
                        Logger.logMessage(Logger.LogType.Error, "DocumentEditActivity/_deleteClick $aLogMessage")
                        ExceptionHandler.handleException(e)
                    }
                }
            })
            addContextMenuItem(deleteDocumentContextMenuItem)
        }
    }

    /**
     * Asks for confirmation before deleting. Only the yes button has a listener,
     * _deleteCustomerYesClick. Passing null as the second listener means no code of this activity
     * runs on no.
     */
    private fun askForDeleteDoc() {
        val yesTxt: String = WaproDictionary.YesDeleteButtonText
        val noTxt: String = resources.getString(R.string.NIE)

        val askDialog = QuestionDialog(yesTxt, noTxt)

        val title: String = resources.getString(R.string.DeleteCustomerTitle)
        val message: String = resources.getString(R.string.FDEDocumentDeleteMessage)

        askDialog.showDialog(this, title, message, _deleteCustomerYesClick, null)
    }

    /**
     * Shows nothing unless _document exists and has a non-empty message. The message comes from
     * the document itself, for example after checkIfCanBeDeleted refused it.
     */
    private fun showWarning(buttonListener: OnClickListener?, buttonText: String) {
        if (_document != null && !_document!!.getMessage().isNullOrEmpty()) {
            val warningDialogTitle: String = WaproDictionary.WarningDialogTitle

            showMessageDialog(
                warningDialogTitle, _document!!.getMessage(),
                buttonListener, buttonText, R.drawable.toast_warning_ico
            )
        }
    }

    /**
     * Marks the document deleted and then persists it. Both steps are needed for the change to be
     * stored. A null document is ignored.
     */
    private fun deleteDocument(doc: Document?) {
        if (doc != null) {
            doc.deleteDocument()
            doc.persist()
        }
    }

    /**
     * Rebuilds the dialog text and both button texts and listeners on every call, while keeping
     * one MessageDialog instance. The listeners then act on whatever _document holds at the time
     * of the click.
     */
    private fun showDeleteWarehouseDocumentDialog() {
        if (_dialogDeleteWarehouseDocument == null) {
            _dialogDeleteWarehouseDocument = MessageDialog()
        }

        val message: String = resources.getString(R.string.AskDeleteRelatedDocs)
        _dialogDeleteWarehouseDocument!!.createDialog(
            this,
            WaproDictionary.WarningDialogTitle,
            message
        )
        _dialogDeleteWarehouseDocument!!.cancelButtonText = resources.getString(R.string.NIE)
        _dialogDeleteWarehouseDocument!!.actionButtonText = WaproDictionary.YesButtonText
        _dialogDeleteWarehouseDocument!!.actionButtonListener = _confirmDeleteWarehouseDocumentButtonListener
        _dialogDeleteWarehouseDocument!!.cancelButtonListener = _dontDeleteWarehouseDocumentButtonListener
        _dialogDeleteWarehouseDocument!!.showDialog()
    }

    /**
     * Finds every selected document in the TradeDocument context and takes the customer id from
     * the first row that has one. A missing DocumentId or document throws at the !!. On success
     * the trade document window opens and the selection is cleared. On failure the one validation
     * message is shown.
     */
    protected fun prepareWarehouseDocumentsCollection() {
        var customerId: Int? = null
        val selectedList = _listView!!.selectedItems
        val warehouseDocumentList = ArrayList<Document>()
        for (dataRow in selectedList) {
            val documentId = dataRow.getValueAsInt("DocumentId")
            if (customerId == null) {
                customerId = dataRow.getValueAsInt("CustomerId")
            }
            val doc = Document.find(documentId!!, DocumentContextType.TradeDocument)!!
            warehouseDocumentList.add(doc)
        }

        val errorMessage = StringBuffer()

        if (validateWarehouseDocumentsCollection(warehouseDocumentList, errorMessage)) {
            createTradeDocument(warehouseDocumentList, customerId)
            selectedList.clear()
        } else {
            showWarningDialog(errorMessage.toString())
        }
    }

    /**
     * In multi-selection mode every selected row must be of type ZamowienieOdb, otherwise a
     * warning is shown and nothing is created. In single selection that type check is skipped, and
     * only validateOrderForWzDocumentsCollection decides.
     */
    private fun prepareZoForWzDocumentsCollection() {
        var customerId: Int? = null
        val selectedList = _listView!!.selectedItems

        if (isMultiSelectionMode) {
            if (!getOnlyZoTypeOfDocuments(selectedList)) {
                showWarningDialog(resources.getString(R.string.WDLMsgWarningOnlyZO))
                return
            }
        }

        val warehouseDocumentList = ArrayList<Document>()
        for (dataRow in selectedList) {
            val documentId = dataRow.getValueAsInt("DocumentId")
            if (customerId == null) {
                customerId = dataRow.getValueAsInt("CustomerId")
            }
            val doc = Document.find(documentId!!, DocumentContextType.WarehouseDocument)!!
            warehouseDocumentList.add(doc)
        }

        val errorMessage = StringBuffer()

        if (validateOrderForWzDocumentsCollection(warehouseDocumentList, errorMessage)) {
            createWZDocument(warehouseDocumentList, customerId)
            selectedList.clear()
        } else {
            showWarningDialog(errorMessage.toString())
        }
    }

    /**
     * Mirror of prepareZoForWzDocumentsCollection, but for rows of type ZamowienieDost, leading to
     * createPZDocument.
     */
    private fun prepareZoForPzDocumentsCollection() {
        var customerId: Int? = null
        val selectedList = _listView!!.selectedItems

        if (isMultiSelectionMode) {
            if (!getOnlyZdTypeOfDocuments(selectedList)) {
                showWarningDialog(resources.getString(R.string.WDLMsgWarningOnlyZD))
                return
            }
        }

        val warehouseDocumentList = ArrayList<Document>()
        for (dataRow in selectedList) {
            val documentId = dataRow.getValueAsInt("DocumentId")
            if (customerId == null) {
                customerId = dataRow.getValueAsInt("CustomerId")
            }
            val doc = Document.find(documentId!!, DocumentContextType.WarehouseDocument)!!
            warehouseDocumentList.add(doc)
        }

        val errorMessage = StringBuffer()

        if (validateOrderForPzDocumentsCollection(warehouseDocumentList, errorMessage)) {
            createPZDocument(warehouseDocumentList, customerId)
            selectedList.clear()
        } else {
            showWarningDialog(errorMessage.toString())
        }
    }

    // Every selected row must be of the required type
    @Throws(NumberFormatException::class, LibraryException::class)
    private fun getOnlyZoTypeOfDocuments(selectedItems: List<DataRow>): Boolean {
        // A row without Type fails the check. An empty selection also returns false, so a group
        // action never runs with nothing selected.
        for (documentTypeRow in selectedItems) {
            val documentType = documentTypeRow.getValueAsInt("Type")
            if (documentType == null || documentType != DocumentType.ZamowienieOdb.value) return false
        }
        return selectedItems.isNotEmpty()
    }

    // Every selected row must be of the required type
    @Throws(NumberFormatException::class, LibraryException::class)
    private fun getOnlyZdTypeOfDocuments(selectedItems: List<DataRow>): Boolean {
        for (documentTypeRow in selectedItems) {
            val documentType = documentTypeRow.getValueAsInt("Type")
            if (documentType == null || documentType != DocumentType.ZamowienieDost.value) return false
        }
        return selectedItems.isNotEmpty()
    }

    /**
     * Checks the documents in order and stops at the first failure, so errorMessage holds exactly
     * one message. The status test first accepts KNew, KRVerified and KReceivedForEdit, or any
     * status when the parameter is on. The next test then rejects KReceivedForEdit with its own
     * message. A document with an existing related warehouse document, or a failing
     * ifCorrectDocStatusExtId check, is also rejected. An empty list fails with the no-documents
     * message.
     */
    private fun validateOrderForWzDocumentsCollection(
        documentsList: List<Document>,
        errorMessage: StringBuffer
    ): Boolean {
        var result = true

        if (documentsList.isNotEmpty()) {
            val canRealizeZoWithStatusExtId = ParameterManager.getBoolean(
                ParameterType.CanRealizeReplicatedOrderDocumentToWarehouse,
                false
            )
            var customerId: Int? = null
            for (doc in documentsList) {
                result =
                    (DocumentStatus.getType(doc.getStatus() ?: 0) == DocumentStatus.KNew ||
                            DocumentStatus.getType(doc.getStatus() ?: 0) == DocumentStatus.KRVerified ||
                            DocumentStatus.getType(doc.getStatus() ?: 0) == DocumentStatus.KReceivedForEdit ||
                            canRealizeZoWithStatusExtId)
                if (!result) {
                    errorMessage.append(resources.getString(R.string.WDLErrorTextWrongStatus))
                    break
                }

                result = (DocumentStatus.getType(doc.getStatus() ?: 0) != DocumentStatus.KReceivedForEdit)
                if (!result) {
                    errorMessage.append(resources.getString(R.string.weifyAskBefore))
                    break
                }

                result = !doc.ifExistsRelatedWarehouseDocument()
                if (!result) {
                    errorMessage.append(resources.getString(R.string.ErrAlreadyExists))
                    break
                }

                result = doc.ifCorrectDocStatusExtId()
                if (!result){
                    errorMessage.append(resources.getString(R.string.ordersrealisedCentral))
                    break
                }


                // The first non-null customer id becomes the reference. Example: customers 5, 5, 7
                // fail on the third document with the different-customers message. A leading null
                // id lets the next document set the reference instead.
                if (customerId == null) {
                    customerId = doc.getCustomerId()
                } else {
                    result = (customerId == doc.getCustomerId())
                    if (!result) {
                        errorMessage.append(resources.getString(R.string.WDLErrorTextDifferentCustomers))
                        break
                    }
                }
            }
        } else {
            errorMessage.append(resources.getString(R.string.WDLErrorTextNoDocuments))
            result = false
        }

        return result
    }

    /**
     * Same checks and order as validateOrderForWzDocumentsCollection. Only the message for a
     * document still received for edit differs.
     */
    private fun validateOrderForPzDocumentsCollection(
        documentsList: List<Document>,
        errorMessage: StringBuffer
    ): Boolean {
        var result = true

        if (documentsList.isNotEmpty()) {
            val canRealizeZoWithStatusExtId = ParameterManager.getBoolean(
                ParameterType.CanRealizeReplicatedOrderDocumentToWarehouse,
                false
            )
            var customerId: Int? = null
            for (doc in documentsList) {
                result =
                    (DocumentStatus.getType(doc.getStatus() ?: 0) == DocumentStatus.KNew ||
                            DocumentStatus.getType(doc.getStatus() ?: 0) == DocumentStatus.KRVerified ||
                            DocumentStatus.getType(doc.getStatus() ?: 0) == DocumentStatus.KReceivedForEdit ||
                            canRealizeZoWithStatusExtId)
                if (!result) {
                    errorMessage.append(resources.getString(R.string.WDLErrorTextWrongStatus))
                    break
                }

                result = (DocumentStatus.getType(doc.getStatus() ?: 0) != DocumentStatus.KReceivedForEdit)
                if (!result) {
                    errorMessage.append(resources.getString(R.string.PZwerifyBefore))
                    break
                }

                result = !doc.ifExistsRelatedWarehouseDocument()
                if (!result) {
                    errorMessage.append(resources.getString(R.string.ErrAlreadyExists))
                    break
                }

                result = doc.ifCorrectDocStatusExtId()
                if (!result){
                    errorMessage.append(resources.getString(R.string.ordersrealisedCentral))
                    break
                }

                if (customerId == null) {
                    customerId = doc.getCustomerId()
                } else {
                    result = (customerId == doc.getCustomerId())
                    if (!result) {
                        errorMessage.append(resources.getString(R.string.WDLErrorTextDifferentCustomers))
                        break
                    }
                }
            }
        } else {
            errorMessage.append(resources.getString(R.string.WDLErrorTextNoDocuments))
            result = false
        }

        return result
    }

    /**
     * Passes a two-element type description to DocumentEdit: the Wz type code as a string and its
     * dictionary label. It also passes the customer, the related documents and OnlyHeader = true.
     * DocumentAccess can refuse creation with a toast, and _isDataChanged is set to 1 in either
     * case.
     */
    private fun createWZDocument(documentsList: List<Document>, customerId: Int?) {
        if (documentsList.isNotEmpty()) {
            val application = (application as WaproMobileApplication)
            val editEntityData = EntityData()
            val documentEntity = Entity(EntityType.DocumentCreate.value)
            val customerEntity = Entity(EntityType.Customer.value)
            val documentTypeDetails = Array(2) {""}
            documentTypeDetails[0] = DocumentType.Wz.value.toString()
            documentTypeDetails[1] = WaproDictionary.DocTypeKWz
            editEntityData.setValue(documentEntity, "DocumentCreate", documentTypeDetails)
            editEntityData.setValue(customerEntity, "CustomerId", customerId)
            editEntityData.setValue(documentEntity, "RelatedDocumentsList", documentsList)
            editEntityData.setValue(documentEntity, "OnlyHeader", true)
            try {
                val errorMessage = StringBuffer()
                if (DocumentAccess.canCreateNewDocument(DocumentType.Wz.value, errorMessage)) {
                    application.addContainerData(WindowType.DocumentEdit.value, editEntityData)
                    application.startActivity(WindowType.DocumentEdit)
                } else {
                    showToast(errorMessage.toString())
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
            _isDataChanged = 1
        }
    }

    /**
     * Same hand-off as createWZDocument, but with the PZ type code and label.
     */
    private fun createPZDocument(documentsList: List<Document>, customerId: Int?) {
        if (documentsList.isNotEmpty()) {
            val application = (application as WaproMobileApplication)
            val editEntityData = EntityData()
            val documentEntity = Entity(EntityType.DocumentCreate.value)
            val customerEntity = Entity(EntityType.Customer.value)
            val documentTypeDetails = Array(2) {""}
            documentTypeDetails[0] = DocumentType.PZ.value.toString()
            documentTypeDetails[1] = WaproDictionary.DocTypePZ
            editEntityData.setValue(documentEntity, "DocumentCreate", documentTypeDetails)
            editEntityData.setValue(customerEntity, "CustomerId", customerId)
            editEntityData.setValue(documentEntity, "RelatedDocumentsList", documentsList)
            editEntityData.setValue(documentEntity, "OnlyHeader", true)
            try {
                val errorMessage = StringBuffer()
                if (DocumentAccess.canCreateNewDocument(DocumentType.PZ.value, errorMessage)) {
                    application.addContainerData(WindowType.DocumentEdit.value, editEntityData)
                    application.startActivity(WindowType.DocumentEdit)
                } else {
                    showToast(errorMessage.toString())
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
            _isDataChanged = 1
        }
    }

    /**
     * Rejects Mw and PW documents with separate messages. It requires KNew status unless the
     * parameter allows other statuses, rejects documents already connected to a trade document,
     * and requires one customer, checked as in the order validators. It stops at the first
     * failure, and an empty list fails with the no-documents message.
     */
    private fun validateWarehouseDocumentsCollection(
        documentsList: List<Document>,
        errorMessage: StringBuffer
    ): Boolean {
        var result = true

        if (documentsList.isNotEmpty()) {
            val canRealizeEditedWarehouseToTradeDocument = ParameterManager.getBoolean(
                ParameterType.CanRealizeReplicatedWarehouseDocumentToTrade,
                false
            )
            var customerId: Int? = null
            for (doc in documentsList) {
                // A document with no type passes both type checks.
                result = (doc.getType() == null || doc.getType() != DocumentType.Mw.value)
                if (!result) {
                    errorMessage.append(resources.getString(R.string.WDLErrorCannotCreateINvoiceDocument))
                    break
                }
                result = (doc.getType() == null || doc.getType() != DocumentType.PW.value)
                if (!result) {
                    errorMessage.append(resources.getString(R.string.WDLErrorCannotCreateINvoiceDocumentFromPW))
                    break
                }
                result =
                    (DocumentStatus.getType(doc.getStatus() ?: 0) == DocumentStatus.KNew || canRealizeEditedWarehouseToTradeDocument)

                if (!result) {
                    errorMessage.append(resources.getString(R.string.WDLErrorTextWrongStatus))
                    break
                }
                result = !doc.isConnectedToTradeDocument()
                if (!result) {
                    errorMessage.append(resources.getString(R.string.WDLErrorTextHasTradeDocument))
                    break
                }
                if (customerId == null) {
                    customerId = doc.getCustomerId()
                } else {
                    result = (customerId == doc.getCustomerId())
                    if (!result) {
                        errorMessage.append(resources.getString(R.string.WDLErrorTextDifferentCustomers))
                        break
                    }
                }
            }
        } else {
            errorMessage.append(resources.getString(R.string.WDLErrorTextNoDocuments))
            result = false
        }

        return result
    }

    /**
     * Unlike the WZ and PZ paths, the exact document type is not fixed here. The list of trade
     * types is sent to the ContainerDialog window together with the customer, OnlyHeader and the
     * related documents.
     */
    private fun createTradeDocument(documentsList: List<Document>, customerId: Int?) {
        if (documentsList.isNotEmpty()) {
            val application = (application as WaproMobileApplication)
            val editEntityData = EntityData()
            val documentEntity = Entity(EntityType.DocumentType.value)
            val customerEntity = Entity(EntityType.Customer.value)
            val documentTypeList = getDocumentTypeList(DocumentListType.TradeList)
            editEntityData.setValue(documentEntity, "DocumentType", documentTypeList)
            editEntityData.setValue(customerEntity, "CustomerId", customerId)
            editEntityData.setValue(documentEntity, "OnlyHeader", true)
            editEntityData.setValue(documentEntity, "RelatedDocumentsList", documentsList)
            application.addContainerData(WindowType.ContainerDialog.value, editEntityData)
            application.startActivity(WindowType.ContainerDialog)
            _isDataChanged = 1
        }
    }

    /**
     * Opens the first selected document. cardWasOpened stops a second open, and it is reset when
     * an exception occurs. A document assigned to another device only shows a toast. An editable
     * document opens in DocumentEdit, and a read-only one opens as a review card at the summary
     * step. A document that may not be edited shows its message, if it has one.
     */
    override fun showCard() {
        val selectedItems = _listView!!.selectedItems

        try {
            if (!cardWasOpened) {
                if (selectedItems.isNotEmpty()) {
                    val documentId = selectedItems[0].getValueAsInt("DocumentId")

                    // The device-assignment check runs before the document is loaded, so a
                    // document held by another device is never opened here.
                    if (documentId != null &&
                        DocumentVerificationAssignmentRepository.isAssignedToDifferentDevice(documentId, this)) {
                        showToast(resources.getString(R.string.inventory_assignment_other_device))
                        return
                    }

                    val document = Document.find(documentId!!)
                    if (document != null && document.canDocumentEdit()) {
                        cardWasOpened = true

                        val application = (application as WaproMobileApplication)
                        val editEntityData = EntityData()

                        if (!document.isReadOnly()) {
                            val documentEntity = Entity(EntityType.DocumentEdit.value)
                            editEntityData.setValue(documentEntity, "DocumentId", documentId)
                            editEntityData.setValue(
                                documentEntity,
                                "DocumentContext", DocumentContextType.WarehouseDocument.value
                            )
                            val documentType = document.getType() ?: 0

                            // Picking is requested only while voice support is on and the document
                            // type is Wz, ZamowienieOdb or REM. Other types open in normal
                            // editing.
                            if (_speechService != null && (documentType == DocumentType.Wz.value ||
                                        documentType == DocumentType.ZamowienieOdb.value || 
                                        documentType == DocumentType.REM.value)) {
                                editEntityData.setValue(documentEntity, "Picking", 1)
                            }

                            // Replication is blocked before either window opens. The card is
                            // started for a result with the DOCUMENT_SUMMARY request code.
                            WaproMobileApplication.isReplicationBlocked().postValue(true)
                            application.addContainerData(WindowType.DocumentEdit.value, editEntityData)
                            application.startActivity(WindowType.DocumentEdit)
                            _isDataChanged = 1
                        } else {
                            val documentEntity = Entity(EntityType.Document.value)
                            editEntityData.addEntityElement(
                                documentEntity,
                                Document.find(
                                    documentId,
                                    DocumentContextType.WarehouseDocument
                                )
                            )
                            editEntityData.setValue(documentEntity, "IsReview", true)
                            editEntityData.setValue(documentEntity, "StepsCount", _stepsCount)
                            editEntityData.setValue(
                                documentEntity,
                                "CurrentStepIndex", _fakeSummaryStepIndex
                            )
                            WaproMobileApplication.isReplicationBlocked().postValue(true)
                            application.addContainerData(
                                WindowType.DocumentCard.value,
                                editEntityData
                            )
                            application.startActivityForResult(
                                this, WindowType.DocumentCard, FakeStepType.DOCUMENT_SUMMARY.value
                            )
                        }
                    } else if (document != null) {
                        val message = document.getMessage()
                        if (message != null) {
                            if (message.isNotEmpty()) {
                                showToast(document.getMessage())
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            cardWasOpened = false
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Returns a styled multi-line summary of net and gross totals per document type over the rows
     * that pass the current filter. It returns null when every total is zero, except under
     * MobileStorekeeper, where that return is not taken. Rows of other types are ignored.
     */
    override fun summarize(): CharSequence? {
        val customAdapterDataSource = _listView!!.dataSource
        var wzValue = 0.0
        var wzBruttoValue = 0.0
        var rwValue = 0.0
        var rwBruttoValue = 0.0
        var pwValue = 0.0
        var pwBruttoValue = 0.0
        var pzValue = 0.0
        var pzBruttoValue = 0.0
        var suValue = 0.0
        var suBruttoValue = 0.0
        var mwValue = 0.0
        var mwBruttoValue = 0.0
        var zoValue = 0.0
        var zoBruttoValue = 0.0
        var zdValue = 0.0
        var zdBruttoValue = 0.0
        var offerValue = 0.0
        var offerBruttoValue = 0.0

        // Net and gross totals per document type over the filtered rows
        customAdapterDataSource?.items?.data?.rows?.filteredIterator()
            ?.forEach {
                // A row without Type throws at the !!. Missing net or gross values add 0.0.
                // Example: two Wz rows with net 100 and 50 and gross 123 and 61.5 give wzValue 150
                // and wzBruttoValue 184.5.
                val type = DocumentType.getType(it.getValueAsInt("Type")!!)
                val worthNet = it.getValueAsDouble("WorthNet")
                val worthGross = it.getValueAsDouble("WorthGross")
                if (type == DocumentType.Wz) {
                    wzValue += worthNet?.toDouble() ?: 0.0
                    wzBruttoValue += worthGross?.toDouble() ?: 0.0
                } else if (type == DocumentType.RW) {
                    rwValue += worthNet?.toDouble() ?: 0.0
                    rwBruttoValue += worthGross?.toDouble() ?: 0.0
                } else if (type == DocumentType.PW) {
                    pwValue += worthNet?.toDouble() ?: 0.0
                    pwBruttoValue += worthGross?.toDouble() ?: 0.0
                } else if (type == DocumentType.PZ) {
                    pzValue += worthNet?.toDouble() ?: 0.0
                    pzBruttoValue += worthGross?.toDouble() ?: 0.0
                } else if (type == DocumentType.Su) {
                    suValue += worthNet?.toDouble() ?: 0.0
                    suBruttoValue += worthGross?.toDouble() ?: 0.0
                } else if (type == DocumentType.Mw) {
                    mwValue += worthNet?.toDouble() ?: 0.0
                    mwBruttoValue += worthGross?.toDouble() ?: 0.0
                } else if (type == DocumentType.ZamowienieOdb) {
                    zoValue += worthNet?.toDouble() ?: 0.0
                    zoBruttoValue += worthGross?.toDouble() ?: 0.0
                } else if (type == DocumentType.ZamowienieDost) {
                    zdValue += worthNet?.toDouble() ?: 0.0
                    zdBruttoValue += worthGross?.toDouble() ?: 0.0
                } else if (type == DocumentType.Offer) {
                    offerValue += worthNet?.toDouble() ?: 0.0
                    offerBruttoValue += worthGross?.toDouble() ?: 0.0
                }
            }

        if (wzValue == 0.0 && wzBruttoValue == 0.0 && rwValue == 0.0 && rwBruttoValue == 0.0 && zoValue == 0.0 && zoBruttoValue == 0.0 &&
            zdValue == 0.0 && zdBruttoValue == 0.0 && offerValue == 0.0 &&
            offerBruttoValue == 0.0 && pwValue == 0.0 && pwBruttoValue == 0.0 &&
            pzValue == 0.0 && pzBruttoValue == 0.0 && Variant.getVariant() != ApplicationVariant.MobileStorekeeper &&
            suValue == 0.0 && suBruttoValue == 0.0 && mwValue == 0.0 && mwBruttoValue == 0.0
        ) {
            return null
        } else {
            // Sections are appended in a fixed order: Wz, Su, Mw, RW, PW, PZ, ZamowienieOdb,
            // ZamowienieDost, offers. A section appears only if its net or gross total is
            // non-zero. Each has a bold title followed by normal indented netto and brutto lines.
            val ssb = SpannableStringBuilder()
            if (wzValue != 0.0 || wzBruttoValue != 0.0) {
                val strWydNetto= "netto"
                val strWydBrutto = "brutto"
                // The first sections use literal "netto", "brutto" and "zł" labels. The
                // ZamowienieOdb, ZamowienieDost and offer sections take their labels and currency
                // from resources.
                val format = String.format(
                    "%s: %s %s\n\t\t%s: %s %s",
                    strWydNetto,
                    ValueFormatter.getStringValue(wzValue, "C"),
                    "zł",
                    strWydBrutto,
                    ValueFormatter.getStringValue(
                        wzBruttoValue,
                        "C"
                    ),
                    "zł"
                ) + "\n\n"
                val strWydTxt = resources.getString(R.string.WydaniezewnętrzneD)

                val ssChild = SpannableString(strWydTxt)
                ssChild.setSpan(StyleSpan(Typeface.BOLD), 0, ssChild.length, 0)
                ssb.append(ssChild)

                val ss = SpannableString("\n\t\t"+format)
                ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, 0)
                ssb.append(ss)
            }

            // The Su section is left out under MobileStorekeeper even when its totals are
            // non-zero.
            if (Variant.getVariant() != ApplicationVariant.MobileStorekeeper && (suValue != 0.0 || suBruttoValue != 0.0)) {

                val strSellText = resources.getString(R.string.sellUslug)
                val iconStrSell = SpannableString(strSellText)
                iconStrSell.setSpan(StyleSpan(Typeface.BOLD), 0, iconStrSell.length, 0)

                ssb.append(iconStrSell)

                val strNetto = "netto"
                val strBrutto = "brutto"
                val format = String.format(
                    "%s: %s %s\n\t\t%s: %s %s",
                    strNetto,
                    ValueFormatter.getStringValue(suValue, "C"),
                    "zł",
                    strBrutto,
                    ValueFormatter.getStringValue(suBruttoValue, "C"),
                    "zł"
                ) + "\n\n"
                val ss = SpannableString("\n\t\t" + format)
                ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, 0)
                ssb.append(ss)
            }


            if (mwValue != 0.0 || mwBruttoValue != 0.0) {

                val strWydMCText = resources.getString(R.string.magWydal)
                val iconStrWydMC = SpannableString(strWydMCText)
                iconStrWydMC.setSpan(StyleSpan(Typeface.BOLD), 0, iconStrWydMC.length, 0)

                ssb.append(iconStrWydMC)

                val strNetto = "netto"
                val strBrutto = "brutto"
                val format = String.format(
                    "%s: %s %s\n\t\t%s: %s %s",
                    strNetto,
                    ValueFormatter.getStringValue(mwValue, "C"),
                    "zł",
                    strBrutto,
                    ValueFormatter.getStringValue(mwBruttoValue, "C"),
                    "zł"
                ) + "\n\n"
                val ss = SpannableString("\n\t\t" + format)
                ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, 0)
                ssb.append(ss)
            }

            if (rwValue != 0.0 || rwBruttoValue != 0.0) {

                val strRWText = resources.getString(R.string.rozchodWewn)
                val iconStrRW = SpannableString(strRWText)
                iconStrRW.setSpan(StyleSpan(Typeface.BOLD), 0, iconStrRW.length, 0)

                ssb.append(iconStrRW)

                val strNetto = "netto"
                val strBrutto = "brutto"
                val format = String.format(
                    "%s: %s %s\n\t\t%s: %s %s",
                    strNetto,
                    ValueFormatter.getStringValue(rwValue, "C"),
                    "zł",
                    strBrutto,
                    ValueFormatter.getStringValue(rwBruttoValue, "C"),
                    "zł"
                ) + "\n\n"
                val ss = SpannableString("\n\t\t" + format)
                ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, 0)
                ssb.append(ss)
            }

            if (pwValue != 0.0 || pwBruttoValue != 0.0) {

                val strPWText = resources.getString(R.string.przychWewn)
                val iconStrPW = SpannableString(strPWText)
                iconStrPW.setSpan(StyleSpan(Typeface.BOLD), 0, iconStrPW.length, 0)

                ssb.append(iconStrPW)

                val strNetto = "netto"
                val strBrutto = "brutto"
                val format = String.format(
                    "%s: %s %s\n\t\t%s: %s %s",
                    strNetto,
                    ValueFormatter.getStringValue(pwValue, "C"),
                    "zł",
                    strBrutto,
                    ValueFormatter.getStringValue(pwBruttoValue, "C"),
                    "zł"
                ) + "\n\n"
                val ss = SpannableString("\n\t\t" + format)
                ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, 0)
                ssb.append(ss)
            }

            if (pzValue != 0.0 || pzBruttoValue != 0.0) {

                val strPZText = resources.getString(R.string.przyjZewn)
                val iconStrPZ = SpannableString(strPZText)
                iconStrPZ.setSpan(StyleSpan(Typeface.BOLD), 0, iconStrPZ.length, 0)

                ssb.append(iconStrPZ)

                val strNetto = "netto"
                val strBrutto = "brutto"
                val format = String.format(
                    "%s: %s %s\n\t\t%s: %s %s",
                    strNetto,
                    ValueFormatter.getStringValue(pzValue, "C"),
                    "zł",
                    strBrutto,
                    ValueFormatter.getStringValue(pzBruttoValue, "C"),
                    "zł"
                ) + "\n\n"
                val ss = SpannableString("\n\t\t" + format)
                ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, 0)
                ssb.append(ss)
            }

            if (zoValue != 0.0 || zoBruttoValue != 0.0) {
                val fromRecipientsTitle =
                    SpannableString(resources.getString(R.string.fromRecipientsText))
                fromRecipientsTitle.setSpan(StyleSpan(Typeface.BOLD), 0, fromRecipientsTitle.length, 0)
                ssb.append(fromRecipientsTitle)

                val strNetto = resources.getString(R.string.strNetto)
                val strCurrency = resources.getString(R.string.CurrencyLabel)
                val strBrutto = resources.getString(R.string.strBrutto)
                val format = String.format(
                    "\n\t\t%s: %s %s\n\t\t%s: %s %s",
                    strNetto,
                    ValueFormatter.getStringValue(zoValue, "C"),
                    strCurrency,
                    strBrutto,
                    ValueFormatter.getStringValue(zoBruttoValue, "C"),
                    strCurrency
                ) + "\n\n"
                val ss = SpannableString(format)
                ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, 0)
                ssb.append(ss)
            }

            if (zdValue != 0.0 || zdBruttoValue != 0.0) {

                val toDealersTitle = SpannableString(resources.getString(R.string.toDealersText))
                toDealersTitle.setSpan(StyleSpan(Typeface.BOLD), 0, toDealersTitle.length, 0)
                ssb.append(toDealersTitle)

                val strNetto = resources.getString(R.string.strNetto)
                val strCurrency = resources.getString(R.string.CurrencyLabel)
                val strBrutto = resources.getString(R.string.strBrutto)
                val format = String.format(
                    "\n\t\t%s: %s %s\n\t\t%s: %s %s",
                    strNetto,
                    ValueFormatter.getStringValue(zdValue, "C"),
                    strCurrency,
                    strBrutto,
                    ValueFormatter.getStringValue(zdBruttoValue, "C"),
                    strCurrency
                ) + "\n\n"
                val ss = SpannableString(format)
                ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, 0)
                ssb.append(ss)
            }

            if (offerValue != 0.0 || offerBruttoValue != 0.0) {

                val offerTitle = SpannableString(resources.getString(R.string.OffersD))
                offerTitle.setSpan(StyleSpan(Typeface.BOLD), 0, offerTitle.length, 0)
                ssb.append(offerTitle)

                val strNetto = resources.getString(R.string.strNetto)
                val strCurrency = resources.getString(R.string.CurrencyLabel)
                val strBrutto = resources.getString(R.string.strBrutto)
                // The offer block comes last, so it is the only section with no blank lines
                // appended after it.
                val format = String.format(
                    "\n\t\t%s: %s %s\n\t\t%s: %s %s",
                    strNetto,
                    ValueFormatter.getStringValue(offerValue, "C"),
                    strCurrency,
                    strBrutto,
                    ValueFormatter.getStringValue(offerBruttoValue, "C"),
                    strCurrency
                )
                val ss = SpannableString(format)
                ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, 0)
                ssb.append(ss)
            }

            return ssb
        }
    }

    /**
     * Builds an SQL UPDATE that sets RemoteDelFlag to 1 on documents in one of three
     * DocumentStatus values, with RemoteDelFlag still 0 and type Wz, Su, RW, PW, REM or Mw. Every
     * inserted value is an enum integer, and the aMode argument does not change the text.
     */
    override fun PrepareSrvDocDelQuery(aMode: SrvDocDelMode): String {
        var strSrvDocFilter = "UPDATE dbo_Document SET RemoteDelFlag=1"

        strSrvDocFilter +=
            (" WHERE Status in (" + DocumentStatus.KApproved.value + ", " +
                    DocumentStatus.KConfirmedInKSeF.value + ", " +
                    DocumentStatus.KSentToKSeF.value + ")" +
                    " AND RemoteDelFlag=0" +
                    " AND Type IN (" + DocumentType.Wz.value + ", " + DocumentType.Su.value + ", " + DocumentType.RW.value + ", " + DocumentType.PW.value + ", " + DocumentType.REM.value + ", " + DocumentType.Mw.value + ")")

        return strSrvDocFilter
    }
}
