/*
 * Runs the editor for creating or editing a trade, order or warehouse document, and feeds scanner
 * input and voice commands into the document's line list. onCreate reads the container data posted
 * under the DocumentEdit window. A DocumentCreate entry builds a new business object and links any
 * related documents, while a DocumentId entry loads an existing document; then the Wizard and a
 * type-specific helper stored in _docWizard are built. Barcodes from the Honeywell reader, two
 * broadcast receivers and returning activities all reach _docWizard's mDetailListComponent. Vosk
 * results go through listenForStart, which moves _currentPosition and answers through
 * TextToSpeech. Saving runs onSaveClick and then finalizeActivity, and may open a follow-up
 * document.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.IActivity
import ZallaTia.Common.Logger
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.OnSwitchStep
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.honeywell.aidc.AidcManager
import com.honeywell.aidc.BarcodeReadEvent
import com.honeywell.aidc.BarcodeReader
import com.honeywell.aidc.ScannerUnavailableException
import com.honeywell.aidc.UnsupportedPropertyException

import java.io.IOException
import java.math.BigDecimal
import java.math.MathContext
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.vosk.Model
import org.vosk.Recognizer
import org.vosk.android.RecognitionListener
import org.vosk.android.SpeechService
import org.vosk.android.StorageService

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.presentation.adapter.DocumentDetailsListAdapter
import pl.zallatia.android.opt.presentation.control.DocumentDetailListComponent
import pl.zallatia.android.opt.presentation.control.OnActionTextClickListener
import pl.zallatia.android.opt.presentation.control.VoiceSupportController
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.activity.customer.BarcodeChooseListener
import pl.zallatia.android.wapromobile.activity.customer.CustomerChooseListener
import pl.zallatia.android.wapromobile.barcodescanner.BarcodeBroadcastReceiver
import pl.zallatia.android.wapromobile.barcodescanner.BarcodeScannerConfiguration
import pl.zallatia.android.wapromobile.barcodescanner.OnBarcodeScannedListener
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentDetailFactory
import pl.zallatia.android.wapromobile.entity.document.DocumentOrderBL
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentTradeBL
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.DocumentWarehouseBL
import pl.zallatia.android.wapromobile.entity.location.Location
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentErrorRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.repository.location.LocationRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.utils.Cloner
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref
import pl.zallatia.android.wapromobile.voice.CommandChecker

/**
 * Acts as the host window for the wizard and as the listener for Honeywell barcode and trigger
 * events, Vosk recognition callbacks, action-text clicks on list rows and the voice-support
 * toggle. Most of its state is built in onCreate, so every callback that dereferences _wizard,
 * _docWizard or _documentEntity with !! expects onCreate to have run its wizard branch.
 */
class DocumentEditActivity : BaseEditActivity(), IActivity, BarcodeReader.BarcodeListener,
    BarcodeReader.TriggerListener, RecognitionListener,
    OnActionTextClickListener,
    VoiceSupportController {
    /**
     * Helper built in onCreate from the document type: TradeDocumentEditActivity,
     * WarehouseDocumentEditActivity or OrderDocumentEditActivity. Scanner, key and voice paths
     * reach the line list through its mDetailListComponent. It stays null when onCreate hits an
     * unlisted document type or does not show the wizard.
     */
    private var _docWizard: BaseDocumentEditWizard? = null
    private var ctx: Activity? = null
    /**
     * Document being created or edited. Its runtime subclass (DocumentTradeBL, DocumentOrderBL or
     * DocumentWarehouseBL) picks the branches taken in onCreate, onSaveClick and the delete
     * dialogs, and its message text is what showWarning displays.
     */
    private var _documentEntity: Document? = null
    private var _wizard: Wizard? = null
    private var _textToSpeech: TextToSpeech? = null
    /**
     * managerAidc and readerAidc keep this instance's AIDC objects, so onResume can put the reader
     * back into the shared companion field and onDestroy can release exactly what this instance
     * created.
     */
    private var managerAidc: AidcManager? = null
    private var readerAidc: BarcodeReader? = null
    /**
     * List position whose assignment choice is still pending. onActionTextClick sets it before
     * opening the assignment list, and onActivityResult uses it and resets it. A value of -1 means
     * nothing is pending and makes the result be ignored.
     */
    private var mPendingSourcePosition = -1
    /**
     * Used as the dialog button when the document cannot be created, copied or opened for edit.
     * Its only action is to close this window, so the user cannot go on with a document that
     * failed to load.
     */
    private val _blockEditListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            this@DocumentEditActivity.finish()
            return true
        }
    }
    /**
     * The error menu item only opens the error window when the repository returns at least one
     * error for this document id and type; a null type is looked up as 99. The id and type are
     * handed to the error window through container data rather than through Intent extras.
     */
    private val _showErrorsClick = View.OnClickListener {
        try {
            val repositoryError = DocumentErrorRepository(null)
            if (_documentEntity != null) {
                val count = repositoryError.getDocumentListError(
                    _documentEntity!!.documentId!!,
                    DocumentType.getType(_documentEntity!!.type ?: 99)
                ).size
                if (count > 0) {
                    val containerData = EntityData()
                    val documentEntity = Entity(EntityType.Document.value)
                    containerData.setValue(documentEntity, "DocumentId", _documentEntity!!.documentId)
                    containerData.setValue(documentEntity, "Type", _documentEntity!!.type)
                    val application = application as WaproMobileApplication
                    application.addContainerData(WindowType.DocumentError.value, containerData)
                    application.startActivity(WindowType.DocumentError)
                } else {
                    showToast("Nie znaleziono informacji o b\u0142\u0119dach na tym dokumencie.")
                }
            }
        } catch (ae: LibraryException) {
            val message = "B\u0142\u0105d w trakcie sprawdzania dokumentu " + ae.message
            Logger.logMessage(Logger.LogType.Error, "DocumentEditActivity/Library $message")
            ExceptionHandler.handleException(ae)
        } catch (e: Exception) {
            val message = "B\u0142\u0105d w trakcie sprawdzania dokumentu " + e.message
            Logger.logMessage(Logger.LogType.Error, "DocumentEditActivity/Catch $message")
            ExceptionHandler.handleException(e)
        }
    }
    /**
     * Set only by setNewDocumentTitle. changeToolBarTitle puts it back as the title on every step
     * except the active list step, which shows an empty title instead.
     */
    private var _windowMainTitle: String? = null

    /**
     * The wizard's save button runs the same onSaveClick as the voice save command, so the demo
     * limit and header validation apply to both.
     */
    private val _saveClicked = OnSaveClicked {
        onSaveClick()
    }

    /**
     * Leaving the wizard first lifts the replication block, but only when the flag holds true; a
     * null or false value is left alone. Only then is the wizard cleared and the activity
     * finished.
     */
    private val _endClicked = OnEndClicked { cancel ->
        if (WaproMobileApplication.isReplicationBlocked().getValue() != null) {
            if (WaproMobileApplication.isReplicationBlocked().getValue() == true) {
                WaproMobileApplication.isReplicationBlocked().postValue(false)
            }
        }
        cancelWizard()
    }

    /**
     * Both directions copy the wizard's index into CurrentStepIndex before anything else.
     * dispatchKeyEvent and barcodeBroadcastReceiver compare that field with
     * _topToolBarActiveIndex, so a stale value would send keys and scans to the wrong step.
     */
    private val _switchStep: OnSwitchStep = object : OnSwitchStep {
        override fun previousStep() {
            CurrentStepIndex = _wizard!!.getCurrentStepIndex()
            changeToolBarTitle(CurrentStepIndex)
            showOrHideToolBarContent(CurrentStepIndex)
            // Coming back to step 1, the extended reader panel is shown again when the list
            // component has UseExtendedReader above zero, because leaving the step does not keep
            // it visible.
            if (CurrentStepIndex == 1 && _docWizard != null && _docWizard!!.mDetailListComponent!!.UseExtendedReader > 0) {
                try {
                    _docWizard!!.mDetailListComponent!!.showUseExtendedReader()
                } catch (ae: Exception) {
                    ExceptionHandler.handleException(ae)
                }
            }
        }

        override fun nextStep() {
            CurrentStepIndex = _wizard!!.getCurrentStepIndex()
            changeToolBarTitle(CurrentStepIndex)
            showOrHideToolBarContent(CurrentStepIndex)
            // Going forward to step 1 or 2 warns once with a toast if the document holds
            // duplicated lines. Step 1 also re-shows the extended reader panel, as previousStep
            // does.
            when (CurrentStepIndex) {
                1 -> {
                    if (_docWizard != null) {
                        if (_docWizard!!.mDetailListComponent!!.UseExtendedReader > 0) {
                            try {
                                _docWizard!!.mDetailListComponent!!.showUseExtendedReader()
                            } catch (ae: Exception) {
                                ExceptionHandler.handleException(ae)
                            }
                        }
                    }
                    if (_documentEntity != null) {
                        if (_documentEntity!!.hasDuplicatedDetails()) {
                            showToast(resources.getString(R.string.doublePosCom))
                        }
                    }
                }
                2 -> {
                    if (_documentEntity != null) {
                        if (_documentEntity!!.hasDuplicatedDetails()) {
                            showToast(resources.getString(R.string.doublePosCom))
                        }
                    }
                }
            }
        }

        // The toolbar's navigation and price content is visible only on the step that matches
        // _topToolBarActiveIndex. That index is 1 by default and 0 for customer and supplier
        // orders in the MobileStorekeeper variant.
        private fun showOrHideToolBarContent(currentStepIndex: Int) {
            val showContent = currentStepIndex == _topToolBarActiveIndex
            initToolbar(showContent)
        }

        // On the active list step the title is cleared and the subtitle shows the line count; for
        // example, a document with 12 lines shows "12". Every other step shows the main title with
        // the wizard's step title as subtitle.
        private fun changeToolBarTitle(currentStepIndex: Int) {
            if (currentStepIndex == _topToolBarActiveIndex) {
                title = ""
                if (_documentEntity != null) {
                    setSubtitle(_documentEntity!!.documentDetailsListCount.toString() + "")
                }
            } else {
                title = _windowMainTitle
                setSubtitle(_wizard!!.getCurrentStepTitle())
            }
        }
    }

    private val _deleteClick = View.OnClickListener {
        try {
            askForDelete()
        } catch (ae: Exception) {
            val message = "B\u0142\u0105d w trakcie usuwania " + ae.message
            Logger.logMessage(Logger.LogType.Error, "DocumentEditActivity/_deleteClick $message")
            ExceptionHandler.handleException(ae)
        }
    }
    /**
     * Runs on the delete confirmation. If checkIfCanBeDeleted refuses, the entity's message is
     * shown with a back button. For a trade document whose warehouse documents can be removed, a
     * second dialog asks about them and this listener returns early. Otherwise the warehouse links
     * are cut and the document is deleted at once.
     */
    private val _deleteCustomerYesClick: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                if (_documentEntity != null) {
                    if (_documentEntity!!.checkIfCanBeDeleted()) {
                        if (_documentEntity is DocumentTradeBL && (_documentEntity as DocumentTradeBL).isWarehouseDocumentsPossibleToRemove()) {
                            showDeleteWarehouseDocumentDialog()
                            return true
                        } else {
                            _documentEntity!!.disconnectWarehouseDocuments()
                            deleteDocument()
                        }
                    } else {
                        showWarning(null, resources.getString(R.string.BackText))
                    }
                }
            } catch (ae: Exception) {
                val message = "B\u0142\u0105d w trakcie pytania o usuwanie " + ae.message
                Logger.logMessage(Logger.LogType.Error, "DocumentEditActivity/askForDelete $message")
                ExceptionHandler.handleException(ae)
            }
            return true
        }
    }

    /**
     * Step index on which the line list, scanner input and toolbar content are active. onCreate
     * sets it to 0 for customer and supplier orders in the MobileStorekeeper variant.
     */
    private var _topToolBarActiveIndex = 1

    /**
     * Last voice command handled; -1 before any command and -2 after a numeric entry.
     * handleNumericVoiceCommand checks it to decide whether the current line is zeroed before the
     * spoken number is applied.
     */
    private var _lastCommand = -1

    private val _finalizeListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            finalizeActivity()
            return true
        }
    }

    private var contentView: LinearLayout? = null
    private var priceView: LinearLayout? = null

    private var btnBack: AppCompatImageButton? = null
    private var btnNext: AppCompatImageButton? = null

    /**
     * The "yes" button of the warehouse-document dialog deletes the document without calling
     * disconnectWarehouseDocuments, whereas the "no" button below disconnects them first.
     */
    private val _confirmDeleteWarehouseDocumentButtonListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                _dialogDeleteWarehouseDocument!!.closeDialog()
                deleteDocument()
            } catch (ae: Exception) {
                val message = "B\u0142\u0105d w trakcie potwierdzenia usuwania dokumentu magazynowego " + ae.message
                Logger.logMessage(
                    Logger.LogType.Error,
                    "DocumentEditActivity/_confirmDeleteWarehouseDocumentButtonListener $message"
                )
                ExceptionHandler.handleException(ae)
            }
            return true
        }
    }

    /**
     * The "no" button still deletes this document; it only cuts the links to the warehouse
     * documents before deleting.
     */
    private val _dontDeleteWarehouseDocumentButtonListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                _dialogDeleteWarehouseDocument!!.closeDialog()
                if (_documentEntity != null) {
                    _documentEntity!!.disconnectWarehouseDocuments()
                }
                deleteDocument()
            } catch (ae: Exception) {
                val message = "B\u0142\u0105d w trakcie anulowania usuwania dokumentu magazynowego " + ae.message
                Logger.logMessage(
                    Logger.LogType.Error,
                    "DocumentEditActivity/_dontDeleteWarehouseDocumentButtonListener $message"
                )
                ExceptionHandler.handleException(ae)
            }
            return true
        }
    }

    /**
     * The "yes" answer to the cash-payment question. It marks the trade document so a payment
     * document is created automatically and then saves. The cast assumes _documentEntity is a
     * DocumentTradeBL.
     */
    private val _createKpYesClick: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            (_documentEntity as DocumentTradeBL)._automaticCreateNewKP = true
            finalizeActivity()
            return true
        }
    }
    /**
     * Remembers that toggleVoiceSupport asked for the microphone permission, so
     * onRequestPermissionsResult starts voice support only for a request made here.
     */
    private var _startVoiceSupportAfterPermission = false
    /**
     * Vosk pipeline: the model is loaded once and kept, while the recognizer and the speech
     * service are rebuilt by each setupSpeechService call. _lastText holds the last line
     * description spoken, which the repeat-detail command reads back.
     */
    private var _speechService: SpeechService? = null
    private var _model: Model? = null
    private var _recognizer: Recognizer? = null
    private var _lastText: String? = null

    private var mAppConfigurationPref: AppConfigurationPref? = null
    /**
     * Time of the last accepted voice command. listenForStart drops every command that arrives
     * within 3000 ms of it.
     */
    private var _commandTime: Date? = null
    /**
     * Adapter index that voice commands act on. Continue and previous move it with wrap-around,
     * and setCurrentPosition can set it from the list.
     */
    private var _currentPosition = 0
    private var CurrentStepIndex = 0
    /**
     * Armed only by the clear command. While it is true, "yes" zeroes every line and "no" cancels;
     * most other commands disarm it.
     */
    private var _waitForAnswer = false

    /**
     * duplicatePosition and documentDetail are filled in onActivityResult when a line card asks
     * for a duplicate. onPostResume uses them and resets them.
     */
    var duplicatePosition = false
    var documentDetail: DocumentDetail? = null

    private var _barcodeScannerConf: BarcodeScannerConfiguration? = null

    /**
     * Created on the first use and reused. showDeleteWarehouseDocumentDialog rebuilds its text and
     * buttons every time it is shown.
     */
    private var _dialogDeleteWarehouseDocument: MessageDialog? = null

    /**
     * Receives scans sent as broadcasts. It reads the DATA_SUNMI extra and falls back to
     * DATA_BULBAKI when that extra is missing or empty, switches both reading modes on in the list
     * component, then passes the code on. It is registered in every onResume and unregistered in
     * onStop.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            var scanBarcode = intent.getStringExtra(DATA_SUNMI)
            if (scanBarcode == null || scanBarcode.isEmpty()) {
                scanBarcode = intent.getStringExtra(DATA_BULBAKI)
            }
            _docWizard!!.mDetailListComponent!!.setSunmiReadingOn()
            _docWizard!!.mDetailListComponent!!.setBulbakiReadingOn()
            _docWizard!!.mDetailListComponent!!.onBarcodeScannedByApi(scanBarcode)
        }
    }

    /**
     * Receiver for the configurable broadcast action set in preferences. It forwards a barcode
     * only while the list step is current, so scans made on header steps are dropped.
     */
    private val barcodeBroadcastReceiver = BarcodeBroadcastReceiver(object : OnBarcodeScannedListener {
        override fun onBarcodeScanned(barcode: String) {
            if (_docWizard != null && CurrentStepIndex == _topToolBarActiveIndex) {
                _docWizard!!.mDetailListComponent!!.onBarcodeScannedByApi(barcode)
            }
        }
    })

    /**
     * AidcManager.create hands over the manager in a callback, so the reader exists only after
     * that callback runs. The reader is stored both in the shared companion barcodeReader and in
     * readerAidc. It uses automatic trigger control, and an UnsupportedPropertyException there is
     * ignored. If creation fails, the reader stays null and no listener is attached. A
     * ScannerUnavailableException on claim is only printed.
     */
    override fun activeHoneywellReader() {
        AidcManager.create(this) { manager ->
            managerAidc = manager;
            try {
                barcodeReader = manager.createBarcodeReader()
                readerAidc = barcodeReader
            } catch (e: Exception) {
                barcodeReader = null
                ExceptionHandler.handleException(e)
            }
            if (barcodeReader != null) {
                barcodeReader!!.addBarcodeListener(this)
                try {
                    barcodeReader!!.setProperty(BarcodeReader.PROPERTY_TRIGGER_CONTROL_MODE, BarcodeReader.TRIGGER_CONTROL_MODE_AUTO_CONTROL)
                } catch (e: UnsupportedPropertyException) {
                }
                barcodeReader!!.addTriggerListener(this)
                barcodeReader!!.setProperties(honeywellScannerProperties)
            }
            if (barcodeReader != null) {
                try {
                    barcodeReader!!.claim()
                } catch (e: ScannerUnavailableException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Vosk passes a JSON hypothesis. The text starts three characters after the first colon
     * (skipping colon, space and quote) and ends at the next quote; for example `"partial" :
     * "abc"` yields abc. Partial results shorter than 15 characters go on only when they are not
     * numeric, so quantities are taken from full results only.
     */
    override fun onPartialResult(hyp: String) {
        var proposition = hyp.substring(hyp.indexOf(":") + 3)
        proposition = proposition.substring(0, proposition.indexOf("\""))
        if (proposition.length < 15 && proposition.isNotEmpty() && !CommandChecker.isNumeric(proposition))
            listenForStart(proposition)
    }

    /**
     * Same parsing as onPartialResult, but numeric text is allowed through, so a spoken number is
     * applied once the recognizer settles.
     */
    override fun onResult(hyp: String) {
        var proposition = hyp.substring(hyp.indexOf(":") + 3)
        proposition = proposition.substring(0, proposition.indexOf("\""))
        if (proposition.length < 15 && proposition.isNotEmpty())
            listenForStart(proposition)
    }

    override fun onFinalResult(hyp: String) {
        var proposition = hyp.substring(hyp.indexOf(":") + 3)
        proposition = proposition.substring(0, proposition.indexOf("\""))
        if (proposition.length < 15 && proposition.isNotEmpty())
            listenForStart(proposition)
    }

    /**
     * Recognition errors and timeouts are ignored, and the service keeps whatever state it is in.
     */
    override fun onError(e: Exception) {
    }

    override fun onTimeout() {
    }

    /**
     * stopService and stopSpeechService only stop listening. The service is not shut down and the
     * field is not cleared, so startListening can resume it; stopVoiceSupport is what releases it.
     */
    fun stopService() {
        _speechService!!.stop()
    }

    /**
     * Compares the recognized text with each command in turn, and the first match returns. Each
     * branch checks canCheckCommand, so text arriving within the cooldown falls through every
     * branch and does nothing. Most branches speak an answer with QUEUE_ADD, which queues it after
     * any speech already running, and refresh _commandTime to start a new cooldown.
     */
    private fun listenForStart(proposition: String) {

        var canCheckCommand = true
        val currentListComponent = _docWizard!!.mDetailListComponent!!
        val list2 = currentListComponent.listView
        val time = Calendar.getInstance().time
        // Commands are ignored for 3 seconds after the previous one
        if (_commandTime != null) {
            // Example: with the last command at 10:00:00.000, a command at 10:00:02.500 is 2500 ms
            // later and is ignored; one at 10:00:03.001 passes.
            if (time.time - _commandTime!!.time <= 3000) {
                canCheckCommand = false
            }
        }

        val adapter = (list2.getAdapter() as DocumentDetailsListAdapter)


        // "Picked" is skipped for stocktaking (REM) documents, where quantities are spoken as
        // numbers. On position 0 the first row is selected and marked here, because only continue
        // and previous mark rows.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_PICKED) && canCheckCommand) {
            if (_documentEntity!!.type != DocumentType.REM.value) {
                //Odznacz produkt poprzedni, Zaznacz produkt nowy
                if (_currentPosition == 0) {
                    adapter.setSelectedPosition(_currentPosition)
                    adapter.setMarkedPosition(_currentPosition)
                }

                //Wybierz produkt do komletacji
                var documentModel = adapter.getItem(_currentPosition) as DocumentDetailModel
                val documentDetail = documentModel.documentDetail

                if (documentDetail!!.baseQuantity != null) {
                    //Wpisz jego ilość
                    val actualQuantity = documentDetail.baseQuantity!!.divide(
                        documentDetail.conversionRate,
                        MathContext.DECIMAL128
                    )
                    // Sets the picked quantity to the full required amount in document units:
                    // baseQuantity divided by conversionRate. For example, 24 base units at a rate
                    // of 6 gives 4, stored both as quantity and as the text "4".
                    documentDetail.quantity = actualQuantity
                    try {
                        documentDetail.userQuantityText = actualQuantity!!.toString()
                    } catch (ae: Exception) {
                        ExceptionHandler.handleException(ae)
                    }

                    _textToSpeech!!.speak(
                        this.resources.getString(R.string.ApprovedPicked),
                        TextToSpeech.QUEUE_ADD,
                        null,
                        null
                    )
                    adapter.notifyDataSetChanged()
                } else {
                    _textToSpeech!!.speak(
                        this.resources.getString(R.string.ApprovedQuantityNull),
                        TextToSpeech.QUEUE_ADD,
                        null,
                        null
                    )
                }
                _commandTime = Calendar.getInstance().time
                _waitForAnswer = false
                _lastCommand = CommandChecker.COMMAND_PICKED
                return
            }
        }

        // Moves to the next row and wraps at the end; with 5 rows, position 4 goes to 0. The row
        // is selected, marked and scrolled into view, and its description is spoken and kept in
        // _lastText for the repeat-detail command.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_CONTINUE) && canCheckCommand) {
            //Odznacz produkt poprzedni, Zaznacz produkt nowy
            if (_currentPosition + 1 < adapter.count) {
                _currentPosition++
            } else {
                _currentPosition = 0
            }

            adapter.setSelectedPosition(_currentPosition)
            adapter.setMarkedPosition(_currentPosition)
            list2.setSelection(_currentPosition)
            var textToSpeech: String
            if (_documentEntity!!.type != DocumentType.REM.value) {
                textToSpeech =
                    buildTextToSpeech(adapter.getItem(_currentPosition) as DocumentDetailModel)
            } else {
                textToSpeech =
                    buildTextToSpeechREM(adapter.getItem(_currentPosition) as DocumentDetailModel)
            }
            _lastText = textToSpeech
            _textToSpeech!!.speak(textToSpeech, TextToSpeech.QUEUE_ADD, null, null)
            _commandTime = Calendar.getInstance().time
            _waitForAnswer = false
            _lastCommand = CommandChecker.COMMAND_CONTINUE
            return
        }

        // Moves back one row and wraps at the start; position 0 goes to the last row, count - 1.
        // Apart from the direction it works like continue.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_PREVIOUS) && canCheckCommand) {
            //Odznacz produkt poprzedni, Zaznacz produkt nowy
            if (_currentPosition - 1 >= 0) {
                _currentPosition--
            } else {
                _currentPosition = adapter.count - 1
            }
            adapter.setSelectedPosition(_currentPosition)
            adapter.setMarkedPosition(_currentPosition)
            list2.setSelection(_currentPosition)
            var textToSpeech: String
            if (_documentEntity!!.type != DocumentType.REM.value) {
                textToSpeech =
                    buildTextToSpeech(adapter.getItem(_currentPosition) as DocumentDetailModel)
            } else {
                textToSpeech =
                    buildTextToSpeechREM(adapter.getItem(_currentPosition) as DocumentDetailModel)
            }
            _lastText = textToSpeech
            _textToSpeech!!.speak(textToSpeech, TextToSpeech.QUEUE_ADD, null, null)
            _commandTime = Calendar.getInstance().time
            _waitForAnswer = false
            _lastCommand = CommandChecker.COMMAND_PREVIOUS
            return
        }

        // Repeat-detail acts only on REM documents. It reads back _lastText and rebuilds it from
        // the current row when it is null or empty. On other document types the text falls through
        // to the later checks.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_REPEAT_DETAIL) && canCheckCommand) {
            if (_documentEntity!!.type == DocumentType.REM.value) {
                if (_lastText != null) {
                    if (_lastText!!.length == 0) {
                        _lastText =
                            buildTextToSpeechREM(adapter.getItem(_currentPosition) as DocumentDetailModel)
                    }
                } else {
                    _lastText =
                        buildTextToSpeechREM(adapter.getItem(_currentPosition) as DocumentDetailModel)
                }
                _textToSpeech!!.speak(_lastText, TextToSpeech.QUEUE_ADD, null, null)
                _commandTime = Calendar.getInstance().time
                _waitForAnswer = false
                _lastCommand = CommandChecker.COMMAND_REPEAT_DETAIL
                return
            }
        }

        // Reads out the storage location path of the current row. It does not change _lastCommand,
        // so a following number is handled as if this command had not been given.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_REPEAT) && canCheckCommand) {
            val textToSpeech =
                buildLocationText(adapter.getItem(_currentPosition) as DocumentDetailModel)
            _textToSpeech!!.speak(textToSpeech, TextToSpeech.QUEUE_ADD, null, null)
            _commandTime = Calendar.getInstance().time
            _waitForAnswer = false
            return
        }

        // The save command depends on the step. On step 0 the wizard moves on, and the header
        // prompt is spoken unless the first step has the literal title "Wybór magazynu". On step 1
        // a customer order or a WZ document is saved only when its header step validates, and REM
        // moves to the next step. On step 2 the helper is treated as
        // WarehouseDocumentEditActivity. Any exception, including one from these casts, goes to
        // ExceptionHandler, and the cooldown is still refreshed.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_SAVE) && canCheckCommand) {
            try {
                if (_wizard!!.getCurrentStepIndex() < 1) {
                    if (_wizard!!.getSteps().get(0)!!.getTitle() == "Wybór magazynu") {
                        // Next step
                        _wizard!!.handleNextClicked()
                    } else {
                        // Next step
                        _textToSpeech!!.speak(
                            this.resources.getString(R.string.DocumentHeader),
                            TextToSpeech.QUEUE_ADD,
                            null,
                            null
                        )
                        _wizard!!.handleNextClicked()
                    }
                } else {
                    // A failed header validation is spoken as FillRequired and nothing is saved.
                    // The user stays on the step to complete the missing fields.
                    if (_wizard!!.getCurrentStepIndex() === 1) {
                        if (_documentEntity!!.type == DocumentType.ZamowienieOdb.value) {
                            val _docWizard =
                                _docWizard as OrderDocumentEditActivity
                            val stepBaseHeader: Step? =
                                _docWizard.stepBaseHeader
                            if (stepBaseHeader!!.validate()) {
                                onSaveClick()
                            } else {
                                //Nie mozna zatwierdzić. Uzupełnij wymagane informacje
                                _textToSpeech!!.speak(
                                    this.resources.getString(R.string.FillRequired),
                                    TextToSpeech.QUEUE_ADD,
                                    null,
                                    null
                                )
                            }
                        } else {
                            if (_documentEntity!!.type == DocumentType.Wz.value) {
                                val _docWizard =
                                    _docWizard as WarehouseDocumentEditActivity
                                val stepBaseHeader: Step? =
                                    _docWizard.stepBaseHeader
                                if (stepBaseHeader!!.validate()) {
                                    onSaveClick()
                                } else {
                                    //Nie mozna zatwierdzić. Uzupełnij wymagane informacje
                                    _textToSpeech!!.speak(
                                        this.resources.getString(R.string.FillRequired),
                                        TextToSpeech.QUEUE_ADD,
                                        null,
                                        null
                                    )
                                }
                            } else {
                                if (_documentEntity!!.type == DocumentType.REM.value) {
                                    _textToSpeech!!.speak(
                                        this.resources.getString(R.string.DocumentHeader),
                                        TextToSpeech.QUEUE_ADD,
                                        null,
                                        null
                                    )
                                    // Next step
                                    _wizard!!.handleNextClicked()
                                }
                            }
                        }
                    } else {
                        if (_wizard!!.getCurrentStepIndex() === 2) {
                            val _docWizard =
                                _docWizard as WarehouseDocumentEditActivity
                            val stepBaseHeader: Step? =
                                _docWizard.stepBaseHeader
                            if (stepBaseHeader!!.validate()) {
                                onSaveClick()
                            } else {
                                //Nie mozna zatwierdzić. Uzupełnij wymagane informacje
                                _textToSpeech!!.speak(
                                    this.resources.getString(R.string.FillRequired),
                                    TextToSpeech.QUEUE_ADD,
                                    null,
                                    null
                                )
                            }
                        }
                    }
                }
            } catch (ae: Exception) {
                ExceptionHandler.handleException(ae)
            }
            _commandTime = Calendar.getInstance().time

            _waitForAnswer = false
            _lastCommand = CommandChecker.COMMAND_SAVE
            return
        }

        // Clearing every quantity needs confirmation. This branch only asks the question and arms
        // _waitForAnswer, and a later "yes" or "no" settles it.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_CLEAR) && canCheckCommand) {
            _textToSpeech!!.speak(
                this.resources.getString(R.string.ClearQuantitiesQuestion),
                TextToSpeech.QUEUE_ADD,
                null,
                null
            )
            _waitForAnswer = true
            _commandTime = Calendar.getInstance().time
            _lastCommand = CommandChecker.COMMAND_CLEAR
            return
        }

        // Zeroes only the current row, with no confirmation. REM documents are zeroed through the
        // list component and others through userQuantityText. _waitForAnswer is left as it was, so
        // a pending clear-all question stays open.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_CLEAR_SINGLE) && canCheckCommand) {
            val documentModel: Any = adapter.getItem(_currentPosition)

            val documentDetail = (documentModel as DocumentDetailModel).documentDetail

            documentDetail!!.quantity = BigDecimal.valueOf(0)
            try {
                if (_documentEntity!!.type != DocumentType.REM.value) {
                    documentDetail.userQuantityText = "0"
                } else {
                    _docWizard!!.mDetailListComponent!!.setDocumentDetailValueZero(_currentPosition)
                }
                _textToSpeech!!.speak(
                    this.resources.getString(R.string.ZeroSet),
                    TextToSpeech.QUEUE_ADD,
                    null,
                    null
                )
            } catch (ae: Exception) {
                ExceptionHandler.handleException(ae)
            }
            _commandTime = Calendar.getInstance().time
            _lastCommand = CommandChecker.COMMAND_CLEAR_SINGLE
            return
        }

        // "Yes" returns whether or not a question is pending, so it never reaches the numeric
        // check. Only when armed does it zero quantity and text on every line of the adapter's
        // document and refresh the list and the cooldown.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_YES) && canCheckCommand) {
            if (_waitForAnswer) {
                for (documentDetail in adapter.getmDocumentModel().getDocument()
                    .getDocumentDetailsList()) {
                    documentDetail.quantity = BigDecimal.valueOf(0)
                    try {
                        documentDetail.userQuantityText = "0"
                    } catch (ae: Exception) {
                        ExceptionHandler.handleException(ae)
                    }
                }
                adapter.notifyDataSetChanged()


                //Text To Speech "Wyzerowano"
                _textToSpeech!!.speak(
                    this.resources.getString(R.string.ClearQuantities),
                    TextToSpeech.QUEUE_ADD,
                    null,
                    null
                )
                _commandTime = Calendar.getInstance().time
                _waitForAnswer = false
            }
            return
        }

        // "No" only speaks the cancellation and disarms the question. The cooldown is not
        // refreshed, so another command may follow at once.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_NO) && canCheckCommand) {
            if (_waitForAnswer) {
                //Wyzerowanie przerwane
                _textToSpeech!!.speak(
                    this.resources.getString(R.string.ClearCanceled),
                    TextToSpeech.QUEUE_ADD,
                    null,
                    null
                )
                _waitForAnswer = false
            }
            return
        }
        // Speaks the list of available commands. REM documents get their own list because they use
        // numbers instead of picking.
        if ((CommandChecker.getCommand(proposition) === CommandChecker.COMMAND_COMMAND) && canCheckCommand) {
            //Lista poleceń
            _textToSpeech!!.speak(
                if (_documentEntity!!.type != DocumentType.REM.value) this.resources.getString(R.string.CommandAdvice) else this.resources.getString(
                    R.string.CommandAdviceREM
                ), TextToSpeech.QUEUE_ADD, null, null
            )
            _commandTime = Calendar.getInstance().time
            return
        }

        // A number counts as a quantity only on REM documents; on other types numeric text is
        // ignored. The NumberEntered answer is spoken even when applying the number raised an
        // exception inside handleNumericVoiceCommand.
        if (CommandChecker.isNumeric(proposition) && canCheckCommand) {
            if (_documentEntity!!.type == DocumentType.REM.value) {
                handleNumericVoiceCommand(proposition)
                //Zmieniono
                _textToSpeech!!.speak(
                    this.resources.getString(R.string.NumberEntered),
                    TextToSpeech.QUEUE_ADD,
                    null,
                    null
                )
                _lastCommand = -2
            }
        }
    }

    /**
     * With no row given, the first adapter row is used. locationTreePathIds holds location ids
     * separated by single backslashes (the regex "\\\\" matches one). Ids equal to "0" are
     * skipped, and each other id is looked up and spoken with a prefix chosen by its
     * locationTypeId. For example, "0\12\15" produces text for locations 12 and 15 only. A failed
     * lookup is reported, and that id is left out.
     */
    private fun buildLocationText(detailModel: DocumentDetailModel?): String {
        var detailModel = detailModel
        val textToSpeech = StringBuilder()

        if (detailModel == null) {
            if (_docWizard != null) {
                val currentListComponent = _docWizard!!.mDetailListComponent!!
                val list2 = currentListComponent.listView
                val adapter = (list2.adapter) as DocumentDetailsListAdapter?

                if (adapter != null) {
                    val documentModel: Any = adapter.getItem(0)
                    detailModel = documentModel as DocumentDetailModel
                }
            }
        }

        if (detailModel != null) {
            val prod = detailModel.product

            if (prod!!.locationTreePathIds != null) {
                val locationList =
                    prod.locationTreePathIds!!.split("\\\\".toRegex()).toTypedArray()
                for (item in locationList) {
                    if (item != "0") {
                        val identity = EntityIdentity(
                            "LocationId",
                            item.toInt()
                        )
                        try {
                            val loc = LocationRepository(null).find(identity) as Location?
                            when (loc!!.locationTypeId) {
                                // Types 1 to 4 each get their own prefix, and any other type gets
                                // the last one. Every prefix except the first starts with a comma,
                                // so the text reads as a path from the top location downward.
                                1 -> textToSpeech.append("Przejście ")
                                2 -> textToSpeech.append(", zatoka ")
                                3 -> textToSpeech.append(", lokalizacja ")
                                4 -> textToSpeech.append(", regał ")
                                else -> {
                                    textToSpeech.append(", półka ")
                                }
                            }
                            textToSpeech.append(loc.name).append(", ")
                        } catch (e: Exception) {
                            ExceptionHandler.handleException(e)
                        }
                    }
                }
            }
        }
        return textToSpeech.toString()
    }


    // Process commands for quantity input
    private fun handleNumericVoiceCommand(proposition: String) {
        // Applies a spoken number as the current row's quantity. Row 0 is selected and marked
        // first, as in the picked command. Right after navigation (or before any command) the row
        // is zeroed before the new value is written, so the list component sees a zero before the
        // spoken value.
        val command: Any = CommandChecker.getNumber(proposition)

        val currentListComponent = _docWizard!!.mDetailListComponent!!
        val list2 = currentListComponent.listView
        val adapter = (list2.adapter) as DocumentDetailsListAdapter?

        if (_currentPosition == 0) {
            //Odznacz produkt pierwszy, Zaznacz produkt pierwszy
            adapter!!.setSelectedPosition(_currentPosition)
            adapter.setMarkedPosition(_currentPosition)
        }

        //Wybierz produkt do wpisania ilości
        val documentModel: Any = adapter!!.getItem(_currentPosition)

        val documentDetail = (documentModel as DocumentDetailModel).documentDetail

        if (_lastCommand == -1 || _lastCommand == CommandChecker.COMMAND_CONTINUE || _lastCommand == CommandChecker.COMMAND_PREVIOUS) {
            documentDetail!!.quantity = BigDecimal.valueOf(0)
            try {
                if (_documentEntity!!.type != DocumentType.REM.value) {
                    documentDetail.userQuantityText = "0"
                } else {
                    _docWizard!!.mDetailListComponent!!.setDocumentDetailValueZero(_currentPosition)
                }
            } catch (ae: Exception) {
                ExceptionHandler.handleException(ae)
            }
        }
        // The quantity is built from the number's string form, and the list component receives the
        // same string converted to Int. A non-integer string such as "2.5" makes that conversion
        // throw, which is caught after quantity has already been set.
        documentDetail!!.quantity = BigDecimal(command.toString())
        try {
            _docWizard!!.mDetailListComponent!!.setDocumentDetailValueCommand(
                _currentPosition,
                command.toString().toInt()
            )
        } catch (ae: Exception) {
            ExceptionHandler.handleException(ae)
        }
        adapter.notifyDataSetChanged()

        _commandTime = Calendar.getInstance().time
        _waitForAnswer = false
    }

    /**
     * Lets the list move the voice cursor when the user taps a row. The value is translated
     * through the adapter's getPosition before it is stored.
     */
    fun setCurrentPosition(currentPosition: Int) {
        val currentListComponent = _docWizard!!.mDetailListComponent!!
        val list2 = currentListComponent.listView
        val adapter = (list2.adapter) as DocumentDetailsListAdapter?
        _currentPosition = adapter!!.getPosition(currentPosition)
    }

    fun startListening() {
        _speechService!!.startListening(this)
    }

    fun stopSpeechService() {
        _speechService!!.stop()
    }

    /**
     * Registers the broadcast receiver for two scanner intent actions. onResume calls this each
     * time and onStop unregisters it, so registrations stay paired.
     */
    private fun registerSReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_DATA_CODE_RECEIVED)
        intentFilter.addAction("shmaker.android.intent.action.SCANER_DECODE_DATA")
        registerReceiver(receiver, intentFilter)
    }

    /**
     * AIDC delivers barcode events off the UI thread, so the list update runs inside
     * runOnUiThread.
     */
    override fun onBarcodeEvent(event: BarcodeReadEvent) {
        runOnUiThread {
            val barcode = event.barcodeData
            _docWizard!!.mDetailListComponent!!.onBarcodeScannedByApi(barcode)
        }
    }

    /**
     * The action name and the extras key come from app preferences, so different scanner models
     * can be served without code changes.
     */
    fun registerBarcodeBroadcastReceiver(action: String, extras: String) {
        barcodeBroadcastReceiver.setExtraString(extras)
        registerReceiver(barcodeBroadcastReceiver, IntentFilter(action))
    }

    /**
     * The companion barcodeReader is static and shared, so each resume puts this instance's reader
     * back into it. The reader is claimed only when the scanner setting equals -6, matching the
     * release in onPause. Preferences load on first resume, and the configurable receiver is
     * registered only when the preference enables it, with empty strings as defaults. List views
     * are invalidated so that changes made in other windows show.
     */
    override fun onResume() {
        super.onResume()
        readerAidc?.let { barcodeReader = it }
        if (barcodeReader != null) {
            if (_barcodeScannerConf!!.getUseReader() != null
                && _barcodeScannerConf!!.getUseReader() == -6
            ) {
                try {
                    barcodeReader!!.claim()
                } catch (e: ScannerUnavailableException) {
                    e.printStackTrace()
                }
            }
        }
        registerSReceiver()
        if (mAppConfigurationPref == null) {
            mAppConfigurationPref = Application.getInstance().application.getAppConfigurationPrefs()
        }
        if (mAppConfigurationPref!!.getValue(
                "ReaderUsesBroadcastReceiverAPI",
                false
            )
        ) {
            val action = mAppConfigurationPref!!.getValue(
                "ReaderBroadcastAction", ""
            ) ?: ""
            val extras = mAppConfigurationPref!!.getValue(
                "ReaderBroadcastExtras", ""
            ) ?: ""
            registerBarcodeBroadcastReceiver(action, extras)
        }
        if(_docWizard!=null){
            _docWizard!!.invalidateListViews()
        }
    }

    /**
     * Builds the whole screen from container data posted by the calling window. A DocumentCreate
     * entry holds a two-element array: index 0 is the document type number and index 1 is the type
     * name used in the title. A DocumentId entry opens an existing document instead. Any failure
     * gets logged, shown in a long toast and passed to ExceptionHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ctx = this
        val appContext = Application.getInstance().application.applicationContext
        _barcodeScannerConf = BarcodeScannerConfiguration(appContext)
        try {
            // Leftover AI remark entities are cleared on every open, and a failure here is ignored
            // so that opening the document goes on.
            AIRemarksRepository(null).deleteRubbishEntity()
        } catch (e: Exception) {
        }
        try {
            val app = application as WaproMobileApplication
            var hasCustomerContext = false
            // Receipt created without a customer
            var faktSaldoError = false
            // showWizard turns false whenever showWarning is used, because that method always
            // returns false. Any failed create, copy or edit therefore leaves no wizard, and the
            // warning dialog's button closes the window.
            var showWizard = true
            var onlyHeader = false
            var typeDoc = 99
            val contextData =
                app.getContainerData(WindowType.DocumentEdit.value) as EntityData?
            if (contextData != null) {
                val documentNewEntity = Entity(EntityType.DocumentCreate.value)
                val documentEntity = Entity(EntityType.DocumentEdit.value)
                // The customer comes from a separate Customer entity in the same container data,
                // and a missing value gives null. HasCustomerContext stays false unless it was
                // posted.
                val customerId = contextData.getValue(
                    Entity(EntityType.Customer.value),
                    "CustomerId"
                ) as Int?
                if (contextData.getValue(documentNewEntity, "HasCustomerContext") != null) {
                    hasCustomerContext =
                        contextData.getValue(documentNewEntity, "HasCustomerContext") as Boolean
                }
                val routeId = contextData.getValue(documentNewEntity, "RouteId") as Int?

                if (contextData.isEntityValueFromDataCollection(
                        "DocumentCreate", documentNewEntity
                    )
                ) {
                    // Each optional value for a new document is read only when present. Related
                    // documents default to an empty list and CreateVisit defaults to true;
                    // createNextDocument posts false there for follow-up documents.
                    val documentCreate =
                        contextData.getValue(documentNewEntity, "DocumentCreate") as Array<String>
                    typeDoc = documentCreate[0].toInt()
                    setNewDocumentTitle(documentCreate[1])
                    var priceForm: Int? = null
                    if (contextData.isEntityValueFromDataCollection(
                            "PriceForm", documentNewEntity
                        )
                    ) {
                        priceForm = contextData.getValue(
                            documentNewEntity, "PriceForm"
                        ) as Int?
                    }
                    var connectedDocuments: MutableList<Document>? = null
                    if (contextData.isEntityValueFromDataCollection(
                            "RelatedDocumentsList", documentNewEntity
                        )
                    ) {
                        connectedDocuments =
                            contextData.getValue(documentNewEntity, "RelatedDocumentsList") as MutableList<Document>?
                    }
                    if (connectedDocuments == null) {
                        connectedDocuments = ArrayList<Document>()
                    }
                    if (contextData.isEntityValueFromDataCollection(
                            "OnlyHeader",
                            documentNewEntity
                        )
                    ) {
                        onlyHeader = contextData.getValue(
                            documentNewEntity, "OnlyHeader"
                        ) as Boolean
                    }
                    var orderProdDocumentId: Int? = null
                    if (contextData.isEntityValueFromDataCollection(
                            "OrderProdDocumentId", documentNewEntity
                        )
                    ) {
                        orderProdDocumentId = contextData.getValue(
                            documentNewEntity,
                            "OrderProdDocumentId"
                        ) as Int?
                    }
                    var copyFrom: Int? = null
                    if (contextData.isEntityValueFromDataCollection(
                            "CopyFrom",
                            documentNewEntity
                        )
                    ) {
                        copyFrom = contextData.getValue(
                            documentNewEntity,
                            "CopyFrom"
                        ) as Int?
                    }

                    var isOfferContinue = false
                    if (contextData.isEntityValueFromDataCollection(
                            "IsOfferContinue",
                            documentNewEntity
                        )
                    ) {
                        isOfferContinue = contextData.getValue(
                            documentNewEntity,
                            "IsOfferContinue"
                        ) as Boolean
                    }

                    var createVisit: Boolean? = true
                    if (contextData.isEntityValueFromDataCollection(
                            "CreateVisit",
                            documentNewEntity
                        )
                    ) {
                        createVisit = contextData.getValue(
                            documentNewEntity,
                            "CreateVisit"
                        ) as Boolean?
                    }
                    val currentDate = app.currentDateTime
                    // The document type chooses the business class: orders and offers get
                    // DocumentOrderBL, invoices and receipts get DocumentTradeBL, and the
                    // warehouse types get DocumentWarehouseBL. Any other type leaves
                    // _documentEntity null, and no helper is built later.
                    when (DocumentType.getType(typeDoc)) {
                        DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost, DocumentType.Offer -> _documentEntity =
                            DocumentOrderBL(currentDate)
                        DocumentType.Faktura -> _documentEntity = DocumentTradeBL(currentDate)
                        DocumentType.PW, DocumentType.RW, DocumentType.Mw, DocumentType.PZ, DocumentType.RO, DocumentType.REM, DocumentType.Wz, DocumentType.Su -> _documentEntity =
                            DocumentWarehouseBL(currentDate)
                        DocumentType.Paragon -> {
                            _documentEntity = DocumentTradeBL(currentDate)
                            // A receipt without a customer sets faktSaldoError. After the wizard
                            // exists, that flag may attach the customer found by name, depending
                            // on the SkipToPostionStep parameter.
                            faktSaldoError = customerId == null
                        }
                        else -> {}
                    }
                    if (_documentEntity != null) {
                        _documentEntity!!.setIsCreateVisit(createVisit ?: true)
                        // createNewDocument also receives the entity itself. When it returns
                        // false, the entity's message is shown and the wizard is skipped.
                        if (!_documentEntity!!.createNewDocument(typeDoc, customerId, hasCustomerContext, routeId, connectedDocuments, _documentEntity!!)) {
                            showWizard = showWarning(_blockEditListener, WaproDictionary.CloseText)
                        } else {
                            // For trade documents, the first related document decides the link:
                            // warehouse documents are joined as warehouse links and trade
                            // documents as orders. Either way, the first related document records
                            // this document's number as its child.
                            if (_documentEntity is DocumentTradeBL) {
                                if (priceForm != null) {
                                    (_documentEntity as DocumentTradeBL).priceForm = priceForm
                                }
                                if (connectedDocuments.size > 0) {
                                    if (connectedDocuments[0] is DocumentWarehouseBL) {
                                        (_documentEntity as DocumentTradeBL).connectWarehouseDocuments(connectedDocuments)
                                    } else if (connectedDocuments[0] is DocumentTradeBL) {
                                        (_documentEntity as DocumentTradeBL).connectOrderDocuments(
                                            connectedDocuments,
                                            this
                                        )
                                    }
                                    connectedDocuments[0].setChildDocNumber(_documentEntity!!.number)
                                }
                            } else if (_documentEntity is DocumentOrderBL) {
                                (_documentEntity as DocumentOrderBL).setIsOfferContinue(isOfferContinue)
                                // An order copied from a producer order fails as a whole when
                                // copyFromOrderProducer returns false. An order built from offers
                                // connects them only when the first related document is itself an
                                // order.
                                if (orderProdDocumentId != null) {
                                    if (!(_documentEntity as DocumentOrderBL).copyFromOrderProducer(
                                            orderProdDocumentId
                                        )
                                    ) {
                                        showWizard = showWarning(_blockEditListener, WaproDictionary.CloseText)
                                    }
                                }

                                if (connectedDocuments.size > 0 && connectedDocuments[0] is DocumentOrderBL) {
                                    (_documentEntity as DocumentOrderBL).connectOfferDocuments(
                                        connectedDocuments,
                                        this
                                    )
                                }
                            } else if (_documentEntity is DocumentWarehouseBL) {
                                // A warehouse document made from exactly one order is set up by
                                // that order, linked back to it and marked as having no trade
                                // document. The order then records this document's number and id
                                // as its child.
                                if(connectedDocuments.size == 1 && connectedDocuments[0] is DocumentOrderBL){
                                    (connectedDocuments[0] as DocumentOrderBL).initAndAddWarehouseDocument(_documentEntity!!, connectedDocuments[0].warehouseId,
                                        false,
                                        connectedDocuments[0]
                                    )

                                    (_documentEntity as DocumentWarehouseBL).connectOrderDocuments(
                                        connectedDocuments,
                                        this
                                    )

                                    (_documentEntity as DocumentWarehouseBL).wzWithoutTradeDocument = true
                                    // Only a WZ copies the order number as its source number.
                                    // Other warehouse types made from an order keep their own
                                    // value.
                                    if(typeDoc == DocumentType.Wz.value)(_documentEntity as DocumentWarehouseBL).sourceDocNumber = connectedDocuments[0].number
                                    connectedDocuments[0].childDocNumber = _documentEntity!!.number
                                    connectedDocuments[0].childDocId = _documentEntity!!.documentId
                                }
                            }

                            // Copying from an existing document runs only when the steps above
                            // left the wizard enabled. setCopyDocument(true) is called before
                            // copyFrom.
                            if (showWizard && copyFrom != null && _documentEntity != null) {
                                _documentEntity!!.setCopyDocument(true)
                                if (_documentEntity!!.copyFrom(copyFrom) == false) {
                                    showWizard = showWarning(_blockEditListener, WaproDictionary.CloseText)
                                }
                            }
                        }
                    }
                } else if (contextData.isEntityValueFromDataCollection(
                        "DocumentId", documentEntity
                    )
                ) {
                    val docId = contextData.getValue(documentEntity, "DocumentId") as Int?
                    val docCont =
                        contextData.getValue(documentEntity, "DocumentContext") as Int?
                    val typeDocumentContext = DocumentContextType.getDocumentContext(docCont ?: 0)
                    // Opening with Picking equal to 1 starts speech recognition before the wizard
                    // and helper exist. The text-to-speech greeting runs later, in its init
                    // callback.
                    if (contextData.getValue(documentEntity, "Picking") != null && contextData.getValue(
                            documentEntity,
                            "Picking"
                        ) as Int == 1
                    ) {
                        setupSpeechService()
                    }
                    setWindowTitle(resources.getString(R.string.TitleEditDocument))
                    // The context value selects where the document is loaded from, with 0 when
                    // none was posted. A missing id is looked up as 0.
                    _documentEntity = Document.find(docId ?: 0, typeDocumentContext)
                    // For an existing document, typeDoc is taken from the loaded entity so that
                    // the helper chosen below matches it.
                    if (!_documentEntity!!.editDocument()) {
                        showWizard = showWarning(_blockEditListener, WaproDictionary.CloseText)
                    } else {
                        typeDoc = _documentEntity!!.type ?: 99
                    }
                }
            }
            // The wizard is built before the helper because every helper constructor takes
            // _wizard. Menu items exist only for documents that are already stored: delete always,
            // and error display only for the KIncorrect status.
            if (showWizard) {
                initializeWizard()
                if (_documentEntity != null) {

                    var itemDelete: MenuItem? = null
                    var itemShowError: MenuItem? = null

                    if (_documentEntity!!.getState() !== EntityState.New) {
                        itemDelete = MenuItem()
                        itemDelete.setName(this.resources.getString(R.string.MenuDocumentDeleteLabel))
                        itemDelete.setImage(
                            ResourcesCompat.getDrawable(
                                this.resources,
                                R.drawable.ico_file_delete,
                                null
                            )
                        )
                        itemDelete.setOnClickListener(_deleteClick)
                        if (_documentEntity!!.status == DocumentStatus.KIncorrect.value) {
                            itemShowError = MenuItem()
                            itemShowError.setName(this.resources.getString(R.string.MenuDocumentErrorsLabel))
                            itemShowError.setImage(
                                ResourcesCompat.getDrawable(
                                    this.resources,
                                    R.drawable.ico_file_warning,
                                    null
                                )
                            )
                            itemShowError.setOnClickListener(_showErrorsClick)
                        }
                        // Documents in the KReceivedForEdit status get no delete item, though an
                        // error item can still be added.
                        if (_documentEntity!!.status != null && _documentEntity!!.status == DocumentStatus.KReceivedForEdit.value) {
                            itemDelete = null
                        }
                    }

                    // Invoices and receipts get the trade helper, most warehouse types the
                    // warehouse helper, and orders and offers the order helper. This activity is
                    // passed as the voice controller only for REM and WZ, and for customer orders,
                    // when a speech service is already running.
                    when (DocumentType.getType(typeDoc)) {
                        DocumentType.Faktura, DocumentType.Paragon -> _docWizard =
                            TradeDocumentEditActivity(
                                this,
                                _wizard!!,
                                _documentEntity!!,
                                onlyHeader,
                                itemDelete,
                                itemShowError,
                                this
                            )
                        DocumentType.PW, DocumentType.RW, DocumentType.Mw, DocumentType.PZ, DocumentType.RO, DocumentType.Su -> _docWizard =
                            WarehouseDocumentEditActivity(
                                this,
                                _wizard!!,
                                _documentEntity!!,
                                onlyHeader,
                                itemDelete,
                                itemShowError,
                                null,
                                this
                            )
                        DocumentType.REM, DocumentType.Wz -> _docWizard =
                            WarehouseDocumentEditActivity(
                                this,
                                _wizard!!,
                                _documentEntity!!,
                                onlyHeader,
                                itemDelete,
                                itemShowError,
                                if(_speechService!=null) this else null,
                                this
                            )
                        DocumentType.ZamowienieOdb, DocumentType.ZamowienieDost -> {
                            _docWizard = OrderDocumentEditActivity(
                                this, _wizard!!,
                                _documentEntity!!,
                                onlyHeader,
                                itemDelete,
                                itemShowError,
                                if(_speechService!=null && DocumentType.getType(typeDoc) == DocumentType.ZamowienieOdb) this else null,
                                this
                            )

                            // In the MobileStorekeeper variant, customer and supplier orders show
                            // the toolbar on step 0 at once, and that step becomes the active list
                            // step.
                            if (Variant.getVariant() === ApplicationVariant.MobileStorekeeper) {
                                initToolbar(true)
                                _topToolBarActiveIndex = 0
                            }
                        }
                        DocumentType.Offer -> _docWizard =
                            OrderDocumentEditActivity(
                                this,
                                _wizard!!,
                                _documentEntity!!,
                                onlyHeader,
                                itemDelete,
                                itemShowError,
                                null,
                                this
                            )
                        else -> {}
                    }
                }
                // afterInitialize runs after the helper has added its steps, so the subtitle read
                // next reflects the real first step.
                _wizard!!.afterInitialize()
                if (_documentEntity != null) {
                    // REM documents lose their customer (set to 0) except in the two stocktaking
                    // variants, which keep it.
                    if (DocumentType.getType(_documentEntity!!.type ?: 99) == DocumentType.REM
                    ) {
                        if (!(Variant.getVariant() === ApplicationVariant.MobileStocktakingBest ||
                                    Variant.getVariant() === ApplicationVariant.MobileStocktakingSoftlab)
                        ) {
                            _documentEntity!!.customerId = 0
                        }
                    }
                }
                val strSub = _wizard!!.getCurrentStepTitle()
                setSubtitle(strSub)
                if (faktSaldoError) {
                    var addUnnecessaryDocPos = 0
                    try {
                        addUnnecessaryDocPos =
                            ParameterManager.getInteger(ParameterType.SkipToPostionStep) ?: 0
                    } catch (e2: Exception) {
                        val message = "B\u0142\u0105d w trakcie dodawania dokumentu " + e2.message
                        Logger.logMessage(
                            Logger.LogType.Error,
                            "DocumentEditActivity/SkipPositionStep $message"
                        )
                        e2.printStackTrace()
                    }
                    // With a positive SkipToPostionStep parameter, a receipt without a customer
                    // gets the customer found by the literal name "Sprzedaż detaliczna", if one
                    // exists. A failed parameter read counts as 0, and no customer is set.
                    if (addUnnecessaryDocPos > 0) {
                        val newCustomer = Customer.findByName("Sprzedaż detaliczna")
                        if (newCustomer != null) {
                            if (_documentEntity != null) {
                                _documentEntity!!.customerId = newCustomer.customerId
                            }
                        }
                    }
                }
            }
            // In the MobileStocktakingBest variant, REM documents skip the first step at once. The
            // back button then cancels from step 1 instead of returning to it.
            if ((Variant.getVariant() === ApplicationVariant.MobileStocktakingBest) && _documentEntity!!.type == DocumentType.REM.value) {
                _wizard!!.handleNextClicked()
            }

            //for honeywell scaners
            if (_barcodeScannerConf!!.getUseReader() != null
                && _barcodeScannerConf!!.getUseReader() == -6
            ) {
                // The Honeywell reader is started only when the scanner setting equals -6.
                // onResume and onPause use the same check to claim and release it.
                activeHoneywellReader()
            }
        } catch (e: Exception) {
            val message = "B\u0142\u0105d w trakcie dodawania dokumentu " + e.message
            Logger.logMessage(Logger.LogType.Error, "DocumentEditActivity $message")
            val cont: Context = Application.getInstance().application
                .getApplicationContext()
            Toast.makeText(cont, message, Toast.LENGTH_LONG).show()
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * The model is loaded once and kept across toggles, and a failed load is reported while setup
     * goes on. The recognizer and service run at 16000 Hz and start listening at once.
     * Text-to-speech starts asynchronously. When it is ready, the language is set to Polish at
     * normal rate and the first row's REM description is spoken. An IOException from
     * StorageService.sync stops the setup.
     */
    private fun setupSpeechService() {
        try {
            if (_model == null) {
                val app = application as WaproMobileApplication
                val modelPath =
                    StorageService.sync(
                        app.getApplicationContext(),
                        "vosk-model-small-pl", "model"
                    )
                try {
                    _model = Model(modelPath)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
            _recognizer = Recognizer(_model, 16000.0f)
            _speechService = SpeechService(_recognizer, 16000.0f)
            _speechService!!.startListening(this)
            _textToSpeech = TextToSpeech(
                this,
                TextToSpeech.OnInitListener { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        _textToSpeech!!.setLanguage(Locale("pl", "PL"))
                        _textToSpeech!!.setSpeechRate(1.0f)
                        try {
                            val currentListComponent =
                                _docWizard!!.mDetailListComponent!!
                            val list2 = currentListComponent.listView
                            val adapter = (list2.adapter) as DocumentDetailsListAdapter
                            val textToSpeech = buildTextToSpeechREM(null)

                            _textToSpeech!!.speak(
                                textToSpeech, TextToSpeech.QUEUE_ADD,
                                null, null
                            )
                        } catch (ae: Exception) {
                            ExceptionHandler.handleException(ae)
                            return@OnInitListener
                        }
                    }
                })
        } catch (e: IOException) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Voice support counts as active whenever a speech service exists, even while it is stopped
     * but not shut down.
     */
    override val isVoiceSupportActive: Boolean
        get() = _speechService != null

    /**
     * A second call turns voice support off. Without the RECORD_AUDIO permission, the request is
     * made first and setup waits for onRequestPermissionsResult.
     */
    override fun toggleVoiceSupport() {
        if (_speechService != null) {
            stopVoiceSupport()
            return
        }
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            _startVoiceSupportAfterPermission = true
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.RECORD_AUDIO),
                REQUEST_VOICE_SUPPORT_MICROPHONE
            )
            return
        }
        setupSpeechService()
    }

    /**
     * The flag is read and cleared in one step, so each request can start setup only once. If the
     * permission was denied or the request was not started here, a toast explains that the
     * microphone is needed.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_VOICE_SUPPORT_MICROPHONE -> {
                val shouldStartVoiceSupport = _startVoiceSupportAfterPermission
                _startVoiceSupportAfterPermission = false
                if (shouldStartVoiceSupport && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                    setupSpeechService()
                    _docWizard?.mDetailListComponent?.showVoiceSupportState()
                    return
                }
                Toast.makeText(
                    this,
                    R.string.voiceSupportMicrophoneRequired,
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Shuts down the service, recognizer and text-to-speech, and clears their fields so
     * isVoiceSupportActive turns false. _model is kept, so the next setup skips loading it.
     */
    private fun stopVoiceSupport() {
        _speechService?.stop()
        _speechService?.shutdown()
        _speechService = null
        _recognizer?.close()
        _recognizer = null
        _textToSpeech?.stop()
        _textToSpeech?.shutdown()
        _textToSpeech = null
    }

    /**
     * Listeners are removed from this instance's reader before it is closed. The shared companion
     * reader is cleared only when it is the same object, so a reader set by another instance is
     * left in place.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopVoiceSupport()
        readerAidc?.removeBarcodeListener(this)
        readerAidc?.removeTriggerListener(this)
        readerAidc?.close()
        if (barcodeReader === readerAidc) {
            barcodeReader = null
        }
        readerAidc = null
        managerAidc?.close()
        managerAidc = null
    }

    /**
     * With no row given, the first adapter row is used. The text is the product name followed by
     * the current quantity cut to an integer; 3.7 is read as 3, and a null quantity as 0.
     */
    private fun buildTextToSpeechREM(detailModel: DocumentDetailModel?): String {
        var detailModel = detailModel
        val result = StringBuilder()
        if (detailModel == null) {
            if (_docWizard != null) {
                val currentListComponent = _docWizard!!.mDetailListComponent!!
                val list2 = currentListComponent.listView
                val adapter = (list2.adapter) as DocumentDetailsListAdapter?

                if (adapter != null) {
                    detailModel = adapter.getItem(0) as DocumentDetailModel
                }
            }
        }

        if (detailModel != null) {
            val documentDetail =
                if (detailModel.documentDetail == null) 0 else detailModel.documentDetail!!.baseQuantity
        }

        if (detailModel != null) {
            val prod = detailModel.product
            val documentDetail = detailModel.documentDetail
            result.append(prod!!.name).append(". Obecna ilość: ").append(
                if (documentDetail!!.quantity == null) 0 else documentDetail.quantity!!
                    .toInt()
            )
        }
        return result.toString()
    }

    /**
     * Returns the ApprovedQuantityNull text when the row has no detail or no base quantity.
     * Otherwise it builds walking directions from the location path, then names the product and
     * the quantity to pick. Products without a location path get only "Brak lokalizacji".
     */
    private fun buildTextToSpeech(detailModel: DocumentDetailModel?): String {
        var detailModel = detailModel
        val textToSpeech = StringBuilder()

        if (detailModel == null) {
            if (_docWizard != null) {
                val currentListComponent = _docWizard!!.mDetailListComponent!!
                val list2 = currentListComponent.listView
                val adapter = (list2.adapter) as DocumentDetailsListAdapter?

                if (adapter != null) {
                    val documentModel: Any = adapter.getItem(0)
                    detailModel = documentModel as DocumentDetailModel
                }
            }
        }

        if (detailModel != null) {
            if (detailModel.documentDetail == null) {
                return this.resources.getString(R.string.ApprovedQuantityNull)
            } else if (detailModel.documentDetail!!.baseQuantity == null) {
                return this.resources.getString(R.string.ApprovedQuantityNull)
            }
        }

        if (detailModel != null) {
            val prod = detailModel.product

            if (prod!!.locationTreePathIds != null) {
                textToSpeech.append("Udaj się do ")

                val locationList =
                    prod.locationTreePathIds!!.split("\\\\".toRegex()).toTypedArray()
                for (item in locationList) {
                    if (item != "0") {
                        val identity = EntityIdentity("LocationId", item.toInt())
                        try {
                            val loc = LocationRepository(null).find(identity) as Location?
                            when (loc!!.locationTypeId) {
                                1 -> textToSpeech.append("przejścia ")
                                2 -> textToSpeech.append(", zatoki ")
                                3 -> textToSpeech.append(", lokalizacji ")
                                4 -> textToSpeech.append(", regału ")
                                else -> {
                                    textToSpeech.append(", półki ")
                                }
                            }
                            textToSpeech.append(loc.name).append(", ")
                        } catch (e: Exception) {
                            ExceptionHandler.handleException(e)
                        }
                    }
                }

                // Last four barcode digits spelled one by one, otherwise the product name
                var productName = if (prod.barcode == null) "" else prod.barcode
                // Example: barcode 5901234123457 ends in "3457". Replacing "" with " " inserts a
                // space around every character, giving " 3 4 5 7 ", and trim leaves "3 4 5 7". A
                // barcode shorter than four characters falls back to the product name.
                productName = if (productName!!.length >= 4) productName.substring(productName.length - 4)
                    .replace("", " ").trim() else (if (prod.name == null) "" else prod.name)!!

                // The spoken quantity is base quantity divided by conversion rate, cut to an
                // integer and quoted; for example, 25 base units at a rate of 6 gives "4".
                val documentDetail = detailModel.documentDetail

                //Quantity
                textToSpeech.append("Zbierz towar ").append(productName).append(" w ilości \"")
                    .append(
                        documentDetail!!.baseQuantity!!.divide(
                            documentDetail.conversionRate,
                            MathContext.DECIMAL128
                        ).toInt()
                    ).append("\"")
            } else {
                //brak lokalizacji
                textToSpeech.append("Brak lokalizacji")
            }
        }
        return textToSpeech.toString()
    }

    /**
     * Shows the entity's message only when there is one. It always returns false, and callers
     * assign that result to showWizard.
     */
    private fun showWarning(buttonListener: OnClickListener?, buttonText: String): Boolean {
        if (_documentEntity != null)
            if (!_documentEntity!!.message.isNullOrEmpty()) {
                showMessageDialog(
                    WaproDictionary.WarningDialogTitle, _documentEntity!!.message,
                    buttonListener, buttonText, R.drawable.toast_warning_ico
                )
            }
        return false
    }

    /**
     * Example: for type name "Faktura" the title becomes the TitleNewDocument text followed by " -
     * Faktura". The result is also kept for changeToolBarTitle.
     */
    private fun setNewDocumentTitle(docTypeName: String) {
        _windowMainTitle = resources.getString(R.string.TitleNewDocument) + " - " + docTypeName
        setWindowTitle(_windowMainTitle)
    }

    /**
     * The close-filters hook lets the wizard close an open filter dialog on step 1 before acting
     * on back. The toolbar starts hidden and initToolbar(true) reveals it on the active step.
     */
    private fun initializeWizard() {
        _wizard = Wizard(this)
        _wizard!!.setOnCloseFiltersWindow {
            try {
                closeFiltersWindow(_wizard!!.getCurrentStepIndex())
            } catch (e: java.lang.Exception) {
                ExceptionHandler.handleException(e)
                false
            }
        }
        _wizard!!.setMenuCancelIcon(
            ContextCompat.getDrawable(
                this,
                R.drawable.ico_cancel
            )
        )
        _wizard!!.setOnSaveClicked(_saveClicked)
        _wizard!!.setOnEndClicked(_endClicked)
        _wizard!!.setOnSwitchStep(_switchStep)

        val wizardLayout =
            this.layoutInflater.inflate(R.layout.wizard, null) as LinearLayout
        wizardLayout.addView(_wizard)
        this.setContentView(wizardLayout)
        var toolbar = this.findViewById<Toolbar>(R.id.wizard_toolbar)
        this.setSupportActionBar(toolbar)
        initToolbar(false)
    }

    /**
     * The price panel appears only when ShowPriceViewOnDocumentDetail is not 4, with 4 as the
     * default. The MobileStocktakingBest variant forces the panel off. If reading the parameter
     * fails, the check counts as false and the panel is shown.
     */
    private fun initToolbar(showItems: Boolean) {
        if (contentView == null)
            contentView = findViewById(R.id.contentView)

        var priceViewUse = try {
            ParameterManager.getInteger(ParameterType.ShowPriceViewOnDocumentDetail, 4) == 4
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

        if (Variant.getVariant() === ApplicationVariant.MobileStocktakingBest)
            priceViewUse = true

        if (showItems) {
            contentView!!.visibility = View.VISIBLE
            initToolbarNavigateButtons()
            if (!priceViewUse)
                initToolbarPriceInformation()
        } else {
            contentView!!.visibility = View.GONE
        }
    }

    /**
     * Returns true only on step 1 when the helper reports that it closed a filter dialog, so back
     * closes the dialog instead of leaving the step.
     */
    private fun closeFiltersWindow(currentStepId: Int): Boolean {
        if (currentStepId == 1) {
            if (_docWizard!!.closeFiltersDialog() == true)
                return true
        }
        return false
    }

    /**
     * Listeners are attached only once, because initToolbar runs on every step change. Back first
     * closes a filter dialog. REM on step 1 in MobileStocktakingBest cancels the wizard, since
     * onCreate skipped step 0 there.
     */
    private fun initToolbarNavigateButtons() {
        if (btnBack == null) {
            btnBack = findViewById(R.id.btn_back)
        }

        if (!btnBack!!.hasOnClickListeners()) {
            btnBack!!.setOnClickListener(View.OnClickListener {
                try {
                    val currentStepIndex = _wizard!!.getCurrentStepIndex()
                    if (closeFiltersWindow(currentStepIndex) == true) return@OnClickListener
                    if (DocumentType.getType(_documentEntity!!.type ?: 99) == DocumentType.REM) {
                        if (currentStepIndex == 1) {
                            if (Variant.getVariant() === ApplicationVariant.MobileStocktakingBest) {
                                _wizard!!.cancelWizard()
                                return@OnClickListener
                            }
                        }
                    }
                    _wizard!!.handlePrevClicked()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            })
        }
        if (btnNext == null) {
            btnNext = findViewById(R.id.btn_next)
        }
        if (!btnNext!!.hasOnClickListeners()) {
            btnNext!!.setOnClickListener(View.OnClickListener {
                try {
                    _wizard!!.handleNextClicked()
                } catch (ae: Exception) {
                    val message = "B\u0142\u0105d w trakcie ustawiania ToolbarNavigateButtons " + ae.message
                    Logger.logMessage(
                        Logger.LogType.Error,
                        "DocumentEditActivity/initToolbarNavigateButtons $message"
                    )
                    ExceptionHandler.handleException(ae)
                }
            })
        }
    }

    /**
     * The header panel button is added only while the price view is empty, so repeated toolbar
     * setup does not add it twice.
     */
    private fun initToolbarPriceInformation() {
        if (_docWizard != null) {
            if (priceView == null)
                priceView = findViewById(R.id.priceView)

            if (priceView!!.childCount == 0)
                priceView!!.addView(_docWizard!!.documentHeaderPanelButton)
        }
    }

    /**
     * Key events from an extended reader go to the list component's two handlers, but only on the
     * active list step. Every event still reaches super, so normal key handling is kept.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (_docWizard != null) {
            if (this.CurrentStepIndex === _topToolBarActiveIndex) {
                if (_docWizard!!.mDetailListComponent!!.UseExtendedReader > 0) {
                    _docWizard!!.mDetailListComponent!!.dispatchKeyEvent(event)
                    _docWizard!!.mDetailListComponent!!.servicedispatchKeyEvent(event)
                }
            }
        }

        return super.dispatchKeyEvent(event)
    }

    private fun cancelWizard() {
        _wizard!!.clear()
        this.finish()
    }

    private fun askForDelete() {
        QuestionDialog(
            WaproDictionary.YesDeleteButtonText,
            this.resources.getString(R.string.NIE)
        ).showDialog(
            this, "Potwierdzenie usunięcia",
            "Czy na pewno chcesz usunąć ten dokument?", _deleteCustomerYesClick, null
        )
    }

    /**
     * step records which phase was running so the log shows whether saveDocument or persist
     * failed. The window finishes even after a failure, and the confirmation is spoken only while
     * voice support is on.
     */
    private fun finalizeActivity() {
        var step = ""
        try {
            if (_documentEntity != null) {
                if (_speechService != null && _textToSpeech != null) {
                    _textToSpeech!!.speak(
                        this.resources.getString(R.string.DocumentSaved),
                        TextToSpeech.QUEUE_ADD, null, null
                    )
                }
                step = "Zapis dokumentu"
                _documentEntity!!.saveDocument()
                step = "persist"
                _documentEntity!!.persist()
            }
        } catch (e : Exception) {
            val message =
                "B\u0142\u0105d w trakcie zamykania okna dokumentu (" + step + ") " + e.message
            Logger.logMessage(
                Logger.LogType.Error,
                "DocumentEditActivity/finalizeActivity $message"
            )
            ExceptionHandler.handleException(e)
        }
        finish()
    }

    /**
     * In demo mode the stored document count is capped at 150 for MobileTrader and 100 otherwise;
     * with 100 stored in another variant, the save stops with a warning. A header that fails
     * validation shows the entity's message. When an extra question is needed, either the message
     * or the cash-payment question is shown, and both paths end in finalizeActivity.
     */
    private fun onSaveClick() {
        val app = application as WaproMobileApplication
        if (app.isDemoVersion) {
            val docRepo = DocumentRepository(null)
            val cnt = docRepo.countDocuments()
            val maxCnt = if (Variant.getVariant() === ApplicationVariant.MobileTrader) 150 else 100
            if (cnt >= maxCnt) {
                showWarningDialog(
                    "Ograniczenie wystawiania dokument\u00f3w do " + maxCnt +
                            " w trybie demonstracyjnym.\nAktualnie zapisano w bazie - " + cnt + "."
                )
                return
            }
        }
        if (_documentEntity != null) {
            if (_documentEntity!!.validateDocHeader()) {
                if (_documentEntity!!.askExtraQuestion()) {
                    if (!_documentEntity!!.message.isNullOrEmpty()) {
                        showWarning(_finalizeListener, resources.getString(R.string.OKButtonText))
                    } else {
                        val createKP = QuestionDialog()
                        createKP.showDialog(
                            this, "",
                            "Czy chcesz automatycznie zarejestrować wpłatę gotówkową za ten dokument?",
                            _createKpYesClick, _finalizeListener
                        )
                    }
                } else {
                    finalizeActivity()

                    // After saving, a warehouse document with docType_docWh other than -1 opens a
                    // follow-up of that type with an empty name and a cloned warehouse price form.
                    // An order with a valid follow-up type passes the type name and its own price
                    // form.
                    if (_documentEntity is DocumentWarehouseBL && (_documentEntity as DocumentWarehouseBL).docType_docWh != -1) {
                        val docTab = arrayOf("", "")
                        docTab[0] = (_documentEntity as DocumentWarehouseBL).docType_docWh.toString()
                        docTab[1] = ""
                        startNextDocumentWizardThread(
                            docTab,
                            Cloner.clone(_documentEntity!!.priceForm_docWh)
                        )
                    } else if (_documentEntity is DocumentOrderBL && _documentEntity!!.createAdditionalDocumentsAfterVerification != DocumentType.InvalidDocType.value) {
                        val docTab = arrayOf("", "")
                        docTab[0] =
                            (_documentEntity!!.createAdditionalDocumentsAfterVerification ?: 0).toString()
                        docTab[1] = DocumentType.getType(_documentEntity!!.createAdditionalDocumentsAfterVerification ?: 0)
                            .toString()
                        startNextDocumentWizardThread(docTab, _documentEntity!!.priceForm)
                    }
                }
            } else {
                showWarning(null, resources.getString(R.string.BackText))
            }
        }
    }

    /**
     * Posts what onCreate of a new window reads: the type array, this document as the only related
     * document, the price form, header-only mode, no visit and the same customer. The new window
     * then starts as the follow-up document.
     */
    private fun createNextDocument(documentTypeTab: Array<String>, priceForm: Int?) {
        val containerData = EntityData()
        val documentNewEntity = Entity(EntityType.DocumentCreate.value)
        val customerIdEntity = Entity(EntityType.Customer.value)

        containerData.setValue(
            documentNewEntity, "DocumentCreate",
            documentTypeTab
        )
        val tabRel: MutableList<Document> = ArrayList()
        if (_documentEntity != null) {
            tabRel.add(_documentEntity!!)
        }
        containerData.setValue(documentNewEntity, "RelatedDocumentsList", tabRel)
        containerData.setValue(documentNewEntity, "PriceForm", priceForm)
        containerData.setValue(documentNewEntity, "OnlyHeader", true)
        containerData.setValue(documentNewEntity, "CreateVisit", false)
        if (_documentEntity != null) {
            containerData.setValue(
                customerIdEntity,
                "CustomerId",
                _documentEntity!!.customerId
            )
        }

        val _app = application as WaproMobileApplication
        _app.addContainerData(WindowType.DocumentEdit.value, containerData)
        _app.startActivity(WindowType.DocumentEdit)
    }

    /**
     * The follow-up window is started from a background thread, and this window finishes in
     * finally whether or not the start succeeded.
     */
    private fun startNextDocumentWizardThread(documentTypeTab: Array<String>, priceForm: Int?) {
        object : Thread() {
            override fun run() {
                synchronized(this) {
                    try {
                        createNextDocument(documentTypeTab, priceForm)
                    } catch (ae: Exception) {
                        val message =
                            "B\u0142\u0105d w trakcie uruchamiania nast\u0119pnego kreatora dokumentu " + ae.message
                        Logger.logMessage(
                            Logger.LogType.Error,
                            "DocumentEditActivity/startNextDocumentWizardThread $message"
                        )
                        ExceptionHandler.handleException(ae)
                        finish()
                    } finally {
                        finish()
                    }
                }
            }
        }.start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        try {
            // An assignment chosen in the assignment list moves the pending row's quantity to the
            // selected product. The pending position is cleared even when no product was selected.
            if (requestCode == ASSIGNMENT_CHOOSE_CODE && resultCode == Activity.RESULT_OK) {
                if (data != null && mPendingSourcePosition != -1) {
                    val selectedProductId = data.getIntExtra("SelectedProductId", -1)
                    val sourceProductId = data.getIntExtra("SourceProductId", -1)
                    if (selectedProductId != -1 && _docWizard != null && _docWizard!!.mDetailListComponent != null) {
                        _docWizard!!.mDetailListComponent!!.executeScrollAndTransfer(
                            mPendingSourcePosition,
                            sourceProductId,
                            selectedProductId,
                            false
                        )
                    }
                    mPendingSourcePosition = -1
                }
            } else if (requestCode == BarcodeChooseListener.BarcodeChooseCode) {
                // A barcode picked from the chooser is handled as if scanned. A null Intent gives
                // an empty string, and nothing happens.
                if (resultCode == Activity.RESULT_OK) {
                    val barcode = if (data != null) data.getStringExtra("Barcode") else ""
                    if (barcode != "") {
                        _docWizard!!.mDetailListComponent!!.barcodeFinderPanel
                            .handleBarcodeScanned(barcode, null, true)
                    }
                }
            } else if (requestCode == CustomerChooseListener.CustomerChooseCode) {
                // Customer remarks are added only when ApplyCustomerRemarksToDocument is 1 and the
                // text is not already there. For example, remarks "A" and customer remarks "B"
                // become "A\n-\nB", and empty remarks become "-\nB".
                if (resultCode == Activity.RESULT_OK) {
                    val customerId = data?.getIntExtra("CustomerId", -1) ?: 0

                    if (customerId > 0) {
                        if (_documentEntity != null) {
                            _documentEntity!!.customerId = customerId

                            if (ParameterManager.getInteger(ParameterType.ApplyCustomerRemarksToDocument, 0) == 1) {
                                val customer = _documentEntity!!.customer
                                var customerRemarks: String? = null
                                var documentRemarks = ""
                                if (customer != null)
                                    customerRemarks = customer.remarks
                                if (_documentEntity!!.remarks != null)
                                    documentRemarks = _documentEntity!!.remarks!!

                                if (customer != null && !customerRemarks.isNullOrEmpty()) {
                                    if (!documentRemarks.contains(customerRemarks)) {
                                        if (documentRemarks.length > 0)
                                            documentRemarks += "\n"
                                        documentRemarks += "-\n" + customerRemarks
                                        _documentEntity!!.remarks = documentRemarks
                                    }
                                }
                            }

                            val validateDate = SysUtils.getDateWithoutTime(
                                Application.getInstance().application.currentDateTime
                            )
                            val description = StringBuffer()
                            // A blocked customer is removed again and the blockade text is shown,
                            // with its document wording replaced by customer wording. The date is
                            // checked without its time part.
                            if (_documentEntity!!.checkCustomerBlockade(
                                    validateDate,
                                    description
                                ) == false
                            ) {
                                _documentEntity!!.customerId = null

                                val msg = description.toString()
                                    .replace("Tego dokumentu nie można wystawić", "Nie można wybrać tego kontrahenta")
                                showWarningDialog(msg)
                            }
                        }
                    }
                }
            } else if (requestCode === FakeStepType.DOCUMENT_SUMMARY.value) {
                // A summary step that returns OK either cancels, when asked to, or saves. If the
                // summary is left another way, validation text appended under the remarks
                // separator is stripped again; the remarks are written only when they changed.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getBooleanExtra("cancelWizard", false)) {
                        cancelWizard()
                    } else onSaveClick()
                } else if (BaseDocumentEditWizard.AllowedWriteToRemarks != 0) {
                    if (_documentEntity != null) {
                        val description = _documentEntity!!.remarks ?: ""
                        var saveDescription = ""
                        val textToRemove = _documentEntity!!.removeFromDescriptionValidationText(
                            description,
                            BaseDocumentEditWizard.SeparatorInRemarks
                        )
                        if (textToRemove != null) saveDescription = textToRemove
                        if (description != saveDescription)
                            _documentEntity!!.remarks = saveDescription
                    }
                }
            } else if (requestCode === FakeStepType.CUSTOMER_CONTACT.value) {
                // A chosen contact refreshes the contact combo box (trade documents only) and the
                // signature of any helper.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val contactId = data.getIntExtra("contactId", -1)
                    if (_docWizard is TradeDocumentEditActivity) {
                        (_docWizard as TradeDocumentEditActivity).refreshComboBoxContact(contactId)
                    }
                    _docWizard!!.refreshSignature(contactId)
                }
            } else if (requestCode === FakeStepType.ROUTE_CONTACT.value) {
            } else if (requestCode == CustomerRequestCode) {
                // After a new customer is created, the combo box is refreshed and the new id, when
                // positive, becomes the document's customer.
                if (resultCode == Activity.RESULT_OK) {
                    _docWizard!!.refreshCustomerCombo()
                    val customerId = data?.getIntExtra("NewCustomerId", -1) ?: 0

                    if (customerId > 0) {
                        if (_documentEntity != null) {
                            _documentEntity!!.customerId = customerId
                        }
                    }
                }
            } else if (requestCode == DocumentDetailListComponent.DOCUMENT_DETAIL_CARD_CODE) {
                // Products chosen from the sales history on the line card come back as lines
                if (resultCode == Activity.RESULT_OK && data?.hasExtra(HistoryDocumentListActivity.HistoryProductUniqueIds) == true) {
                    // Returning here skips the usual line refresh, because the added history lines
                    // are handled by historyAddClosed.
                    _docWizard?.mDetailListComponent?.historyAddClosed(data)
                    return
                }
                if (_docWizard != null)
                    _docWizard!!.detailInfoWindowClosed()

                if (_docWizard != null && _docWizard!!.mDetailListComponent != null){
                    _docWizard!!.mDetailListComponent!!.refreshFavouriteIds()
                }

                // A duplicate request only stores the detail from the container data, because
                // onPostResume adds it. Otherwise the edited row is refreshed, or a new detail is
                // inserted at the returned position when AddDocumentDetail is set.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val position = data.getIntExtra("Position", -1)
                    val addDetail = data.getBooleanExtra("AddDocumentDetail", false)
                    duplicatePosition =
                        data.getBooleanExtra("DuplicatePosition", false)

                    if (duplicatePosition) {
                        val contextData =
                            (application as WaproMobileApplication).getContainerData(WindowType.DocumentEdit.value) as EntityData?
                        if (contextData != null) {
                            documentDetail =
                                contextData.getFirstElement(Entity(EntityType.DocumentDetail.value)) as DocumentDetail?
                        }
                        return
                    }

                    if (!addDetail) {
                        _docWizard!!.refreshDetailsList(position)
                    } else if (position != -1) {
                        val contextData =
                            (application as WaproMobileApplication).getContainerData(WindowType.DocumentEdit.value) as EntityData?
                        if (contextData != null) {
                            val documentDetail =
                                contextData.getFirstElement(Entity(EntityType.DocumentDetail.value)) as DocumentDetail
                            _docWizard!!.addDocumentDetail(documentDetail, position)
                        }
                    }
                }
            } else if (requestCode == 666) {
                // Before the result goes on, the Intent gets a Picking extra set to 1 while
                // text-to-speech exists, so the scanner result handling knows voice picking is
                // active.
                data?.putExtra(
                    "Picking",
                    if (_textToSpeech != null) 1 else 0
                )
                _docWizard!!.barcodeScannerClosed(requestCode, resultCode, data)
            } else if (requestCode == DocumentDetailListComponent.AddProductRequestCode2) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    handleAddProduct(data);
                }
            } else if (requestCode == DocumentDetailListComponent.AddProductRequestCode) {
                // Only the chosen product id is stored here; onPostResume creates the line after
                // the activity has resumed.
                if (resultCode == Activity.RESULT_OK) {
                    val contextData =
                        (application as WaproMobileApplication).getContainerData(WindowType.ProductsList.value) as EntityData?
                    if (contextData != null) {
                        newProductUniqueId = contextData.getValue(
                            Entity(EntityType.ProductWarehouse.value),
                            "ProductUniqueId"
                        ) as Int?

                        return
                    }
                }
            } else if (requestCode == WizardHelper.DELETE_DELIVERY_ADDRESS) {
                _docWizard!!.refreshDeliveryAddressComboBox()
            } else if (requestCode == BaseDocumentEditWizard.BUNDLES_ACTIVITY_REQUSET_CODE) {
                _docWizard!!.onBundlesCompleted()
            } else if (requestCode == BaseDocumentEditWizard.DEPOSITS_ACTIVITY_REQUSET_CODE) {
                _docWizard!!.onDepositsCompleted()
            } else {
                // Any other request code is ignored.
                return
            }
        } catch (ae: Exception) {
            val message = "B\u0142\u0105d w trakcie odczytu danych po powrocie z innego okna " + ae.message
            Logger.logMessage(
                Logger.LogType.Error,
                "DocumentEditActivity/onActivityResult $message"
            )
            ExceptionHandler.handleException(ae)
        }
    }

    /**
     * Product picked from the product list that still needs a line. 0 or null means none.
     * onPostResume reads it and sets it back to 0.
     */
    var newProductUniqueId: Int? = 0


    /**
     * Appends the chosen warehouse product to the adapter's document model: it goes to the product
     * list, to the map keyed by its unique id, and to the row list as a new item. The lists are
     * then set again, the title shows the new row count and the list scrolls to the last product.
     */
    private fun handleAddProduct(data: Intent) {
        val productUniqueId = data.getIntExtra("ProductUniqueId", 0)
        val product = ProductWarehouse.find(productUniqueId)
        val prod = product!!.product!!
        val prodId = product!!.productId!!


        val adapter = (_docWizard!!.mDetailListComponent!!.listView.adapter) as DocumentDetailsListAdapter

        val tab = adapter.list

        val item = DocumentDetailsListAdapter.ProductItem(prodId.toInt(), 0.0)

        val _productList = adapter.getmDocumentModel().getProducts()!!.toMutableList()

        val map = adapter.getmDocumentModel().getmProductArray()
        val tempList = adapter.getmDocumentModel().getmDetails()
        val prod1 = Product.Build(prod, product)

        _productList.add(prod1!!)
        if (map != null) {
            map[prod1.getUniqueId()] = prod1
        }
        adapter.notifyDataSetChanged()
        adapter.getmDocumentModel().refresh()
        adapter.refresh()

        //Increment position at the end of list
        tab.add(item)
        adapter.updateDetailList(tab);
        adapter.getmDocumentModel().setLists(_productList, tempList!!)

        setTitle("" + adapter.count)
        _docWizard!!.mDetailListComponent!!.listView.setSelection(_productList.size - 1)
    }

    /**
     * Releases the Honeywell reader while paused so other apps can use it; onResume claims it
     * again under the same -6 check.
     */
    override fun onPause() {
        if (barcodeReader != null) {
            if (_barcodeScannerConf!!.getUseReader() != null
                && _barcodeScannerConf!!.getUseReader() == -6
            ) {
                (barcodeReader as BarcodeReader).release()
            }
        }
        super.onPause()
    }

    /**
     * Runs after onActivityResult, so the work stored there is done here. A duplicate request wins
     * over a new product. A product that already has a line only produces a toast; otherwise a
     * line is created with quantity text "1" and the helper reloads. The finally block resets all
     * three fields, so each result is handled only once.
     */
    override fun onPostResume() {
        super.onPostResume()

        try {
            if (duplicatePosition && documentDetail != null) {
                _docWizard!!.duplicatePosition(documentDetail!!)
            } else if (newProductUniqueId != null && newProductUniqueId!! > 0) {
                if (_documentEntity != null) {
                    val documentDetail = _documentEntity!!.getDocumentDetail(newProductUniqueId!!, -1)
                    if (documentDetail == null) {
                        val docDetailFactory = DocumentDetailFactory()

                        val detail = docDetailFactory.createDocumentDetail(
                            _documentEntity!!.type ?: 0,
                            newProductUniqueId!!, null
                        )!!
                        val currDate = Date()
                        detail.initialize(_documentEntity!!, currDate, false)
                        _documentEntity!!.addDetail(detail, false)
                        detail.userQuantityText = "1"

                        _docWizard!!.loadData(true)
                    } else {
                        showToast("Produkt " + documentDetail.getProductOpt()?.name + " dodano już wcześniej do tego dokumentu.")
                    }
                }
            }
        } catch (ae: Exception) {
            val message = "B\u0142\u0105d w trakcie wybudzania na oknie edycji dokumentu " + ae.message
            Logger.logMessage(
                Logger.LogType.Error,
                "DocumentEditActivity/onPostResume $message"
            )
            ExceptionHandler.handleException(ae)
        } finally{
            duplicatePosition = false
            documentDetail = null
            newProductUniqueId = 0
        }
    }

    /**
     * Deletes and persists, then lifts the replication block if it is set. The wizard is cancelled
     * even when there is no document.
     */
    private fun deleteDocument() {
        if (_documentEntity != null) {
            _documentEntity!!.deleteDocument()
            _documentEntity!!.persist()
            if (WaproMobileApplication.isReplicationBlocked().getValue() != null) {
                if (WaproMobileApplication.isReplicationBlocked().getValue() == true) {
                    WaproMobileApplication.isReplicationBlocked().postValue(false)
                }
            }
        }
        cancelWizard()
    }

    /**
     * Builds the warehouse-document question with "yes" and "no" listeners. The replication block
     * is lifted as soon as the dialog is shown, before the user answers.
     */
    private fun showDeleteWarehouseDocumentDialog() {
        if (_dialogDeleteWarehouseDocument == null) {
            _dialogDeleteWarehouseDocument = MessageDialog()
        }
        _dialogDeleteWarehouseDocument!!.createDialog(
            this,
            WaproDictionary.WarningDialogTitle,
            "Czy usunąć powiązane dokumenty magazynowe?"
        )
        _dialogDeleteWarehouseDocument!!.setCancelButtonText(this.resources.getString(R.string.NIE))
        _dialogDeleteWarehouseDocument!!.setActionButtonText(WaproDictionary.YesButtonText)
        _dialogDeleteWarehouseDocument!!.setActionButtonListener(
            _confirmDeleteWarehouseDocumentButtonListener
        )
        _dialogDeleteWarehouseDocument!!.setCancelButtonListener(
            _dontDeleteWarehouseDocumentButtonListener
        )


        _dialogDeleteWarehouseDocument!!.showDialog()


        if (WaproMobileApplication.isReplicationBlocked().getValue() != null) {
            if (WaproMobileApplication.isReplicationBlocked().getValue() as Boolean) {
                WaproMobileApplication.isReplicationBlocked().postValue(false)
            }
        }
    }

    /**
     * The configurable receiver is unregistered only when the preference says it was registered.
     * Unregistering the scanner broadcast receiver may throw if it is not registered, and that
     * error is ignored.
     */
    override fun onStop() {
        if (mAppConfigurationPref!!.getValue(
                "ReaderUsesBroadcastReceiverAPI",
                false
            )
        ) {
            unregisterReceiver(barcodeBroadcastReceiver)
        }
        try {
            unregisterReceiver(receiver)
        } catch (e: Exception) {
        }
        super.onStop()
    }

    /**
     * Hides the keyboard first. A product with exactly one related product transfers to it at
     * once. Otherwise the assignment list opens in choose mode, and the row waits in
     * mPendingSourcePosition for onActivityResult.
     */
    override fun onActionTextClick(sourcePosition: Int, sourceProductId: Int) {
        if (_docWizard != null && _docWizard!!.mDetailListComponent != null) {
            _docWizard!!.mDetailListComponent!!.showKeyboard(false)
        }
        val productRepository = ProductRepository(null)
        val relationCount = productRepository.getRelationCountType(sourceProductId)
        if (relationCount == 1) {
            if (_docWizard != null && _docWizard!!.mDetailListComponent != null) {
                val relatedProductId = productRepository.getFirstRelationProductIdForProduct(sourceProductId)
                _docWizard!!.mDetailListComponent!!.executeScrollAndTransfer(
                    sourcePosition,
                    sourceProductId,
                    relatedProductId,
                    false
                )
            }
        } else {
            mPendingSourcePosition = sourcePosition
            val containerData = EntityData()
            val entity = Entity(EntityType.ProductAssignment.value)
            containerData.setValue(entity, "ChooseAssignmentMode", true)
            containerData.setValue(entity, "PrId", sourceProductId)
            val app = application as WaproMobileApplication
            app.addContainerData(WindowType.AssignmentList.value, containerData)
            app.startActivityForResult(this, WindowType.AssignmentList, ASSIGNMENT_CHOOSE_CODE)
        }
    }

    /**
     * Request codes shared with other windows, which read them through the public getters.
     * barcodeReader is a static JVM field shared by every instance of this activity.
     */
    companion object {
        private const val REQUEST_VOICE_SUPPORT_MICROPHONE = 10021

        private const val CustomerRequestCode = 110
        private const val ASSIGNMENT_CHOOSE_CODE = 100002

        val customerRequestCode: Int
            get() = CustomerRequestCode

        val assignmentChooseCode: Int
            get() = ASSIGNMENT_CHOOSE_CODE

        /**
         * Broadcast action and extra keys used by registerSReceiver and receiver. DATA_SUNMI is
         * read first and DATA_BULBAKI is the fallback.
         */
        private const val ACTION_DATA_CODE_RECEIVED = "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED"
        private const val DATA_SUNMI = "data"
        private const val DATA_BULBAKI = "extra_decode_data"

        @JvmField
        var barcodeReader: BarcodeReader? = null
    }
}
