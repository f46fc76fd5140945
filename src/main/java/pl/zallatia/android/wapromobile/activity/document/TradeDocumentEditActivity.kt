/*
 * Builds and drives a wizard that edits a trade document. In full mode the wizard has four steps:
 * customer and warehouse, details, base header and a fake summary step. In header-only mode it has
 * just the header and the summary. The init block builds the steps and registers
 * _switchToNextClicked, which gates every forward move: the details step prunes locked
 * zero-quantity lines and may route the user through bundle and deposit windows, and the header
 * step enforces a cash limit and validates attributes before opening the summary card. Header
 * controls are kept in shared fields so that callbacks can refresh them, such as the
 * customer-change handler, the currency and payment-form listeners and invalidateListViews.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.ElementDescription
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.SortDirection
import ZallaTia.Common.SortSpecification
import ZallaTia.Common.SqlDateFormatter
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Dialog.Dialog
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.KeyboardType
import ZallaTia.Controls.Label
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.Panel
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.TextBox.TextBox
import ZallaTia.Controls.Wizard.OnSwitchClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.StepType
import ZallaTia.Controls.Wizard.Wizard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.Executors

import pl.zallatia.android.opt.domain.model.DocumentDetailAttributeService
import pl.zallatia.android.opt.presentation.activity.AssignmentDetailsListActivity
import pl.zallatia.android.opt.presentation.control.DocumentDetailAttributeControl
import pl.zallatia.android.opt.presentation.control.OnActionTextClickListener
import pl.zallatia.android.opt.presentation.shared.CustomExecutorService
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.ConfirmDialog
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.activity.customer.CustomerChooseListener
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilterFactory
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarksParam
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.docRemarks.DocRemarksService
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.SynchInfoRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.customer.DeliveryAddressRepository
import pl.zallatia.android.wapromobile.repository.datarepository.currency.CurrencyListRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.service.MessageService
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper
import pl.zallatia.android.wapromobile.utils.manager.AIManager
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager

/**
 * menuDelete and menuErrors are optional menu items, and each one that is present is placed on
 * both the first step page and the header page. When menuErrors is present, the options menu also
 * opens shortly after construction. The constructor passes its arguments on to
 * BaseDocumentEditWizard, which holds the document, the wizard and the step-index fields used
 * throughout.
 */
class TradeDocumentEditActivity(
    context: Context,
    wizard: Wizard,
    document: Document,
    onlyHeader: Boolean,
    menuDelete: MenuItem?,
    menuErrors: MenuItem?,
    listener: OnActionTextClickListener
) : BaseDocumentEditWizard(context, wizard, document, onlyHeader, false, listener) {
    /**
     * Customer selector on the first step. refreshCustomerCombo reloads it, and the NIP dialog
     * sets it when an existing customer is found by tax number.
     */
    private var _customerCombo: ComboBox? = null
    /**
     * Contact selector on the header, filtered by the document's CustomerId. It is reloaded on
     * every customer change.
     */
    private var _customerContactCombo: ComboBox? = null
    /**
     * Created lazily the first time the user leaves the details step, and only when the user has
     * read rights to delivery addresses. The delivery address combo reads its row count, so it
     * must exist before that combo is built.
     */
    private var _deliveryFormComboBox: ComboBox? = null
    /**
     * Appended as the last child of _numberDatePanel. Rebuilding it therefore removes that panel's
     * last child first.
     */
    private var _deliveryAddressComboBox: ComboBox? = null
    /**
     * Payment form selector on the header. Its list type (audited or active) is fixed when it is
     * created, and it is only refreshed when payment audit is on.
     */
    private var _paymentFormCombo: ComboBox? = null


    /**
     * First group panel of the header page. The header fields sit at positions 1 to 6, and the
     * delivery form (6) and delivery address (7) combos are added to it later.
     */
    private var _numberDatePanel: Panel? = null
    /**
     * Holds the document attribute controls built by addAttributesFiledsIfExist.
     */
    private var _addAttrsPanel: Panel? = null

    /**
     * One service per attribute defined for trade documents. It stays null when none are defined,
     * which makes the header step skip attribute validation.
     */
    private var _attrServicelList: MutableList<DocumentDetailAttributeService>? = null
    /**
     * Currency combo on the header page. The first-step currency combo mirrors its selection into
     * this one.
     */
    private var _headerCurrencyCombo: ComboBox? = null
    /**
     * Only created for variants and settings that allow packaging settlement. While it is null,
     * refreshCreateROCheckBoxVisibility does nothing.
     */
    private var _createROCheckBox: CheckBox? = null
    /**
     * The NIP entry dialog. It is kept so that its action and cancel listeners can dismiss it.
     */
    private var _answerDialog: Dialog? = null


    /**
     * Becomes true after addComboBox has built the address combo once. Later calls then remove the
     * previous control before adding a new one.
     */
    private var _isDeliveryComboBoxInitialized: Boolean = false
    /**
     * Created only when payments are enabled. It stores the payment checkbox state under
     * "turnOnPaymentOn" so the state survives between documents.
     */
    private var pManager: SharedPreferencesManager? = null
    /**
     * Mirrors the payment checkbox. It is reset to false when another payment form is chosen, and
     * it reaches the summary as "TurnPaymentOn" only when payments are enabled.
     */
    private var _turnPaymentOn: Boolean = false

    /**
     * These public payment and gross boxes are created on the header page and switched on, off or
     * hidden by prepareControlsForValues, depending on whether the currency is PLN and whether the
     * payment term is zero.
     */
    var currentPayAmountTextBox: NumericTextBox? = null
    var currentPayCurrencyAmountTextBox: NumericTextBox? = null
    var worthGrossTextBox: NumericTextBox? = null
    var currencyWorthGrossTextBox: NumericTextBox? = null
    /**
     * NIP typed in the receipt dialog. AddNewCustomer hands it to the application once and then
     * clears it, so a later new-customer form starts without it.
     */
    private var NewCustomerSetNIP: String = ""
    /**
     * The add right is checked again at click time, because this listener is attached both as a
     * click action and as a menu option on the address combo.
     */
    private val _addDeliveryAddressListener = View.OnClickListener {
        try {
            if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KDodawanie, null, null)) {
                addDeliveryAddress()
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
    /**
     * Wizard next-step gate. Returning true lets the wizard advance. Returning false keeps the
     * current step, either because validation failed or because an asynchronous check, another
     * window or the summary card will continue the flow and call handleNextClicked itself.
     */
    private val _switchToNextClicked = OnSwitchClicked {
        // The configuration is loaded lazily, the first time any step moves forward.
        if (_appConfig == null) {
            _appConfig = Application.instance.application.appConfigurationPrefs
            _appConfig!!.loadPreferences()
        }
        // In header-only mode the first two step indexes are -1, so their branches never match and
        // the header is tested against index 0.
        val currentStepIndex = get_wizard().currentStepIndex

        // This data and entity are used only by the header branch, both in the normal summary
        // launch and in the listener of the replication-date question.
        val data = EntityData()
        val entity = Entity(EntityType.Document.value)
        if (currentStepIndex == _chooseUserStepIndex) {
            // Detail data loads only while _loadData is set or the document is new. loadData
            // clears _loadData, so an existing document reloads once. The currency refresh and the
            // true result below happen whatever validate returns.
            if (_stepChoseUserAndWarehouse?.validate() == true && (_loadData || get_document().state === EntityState.New)) {
                // With the SortByDocumentPos setting switched off (it defaults to on), the detail
                // list is filtered to the selected position before the reload.
                if (get_document().hasDetails()) {
                    if (!_appConfig!!.getValue(
                            "SortByDocumentPos", true
                        )
                    ) { mDetailListComponent?.filterSelectedPosition(true) }
                }
                loadData(false)
            }

            // Passing a null rate label leaves the label untouched and only updates the payment
            // boxes for the document currency.
            prepareControlsForValues(get_document().currencySymbol, null, true)
            return@OnSwitchClicked true
        } else if (currentStepIndex == _detailsStepIndex) {

            // Correctness is evaluated before any pruning, so lines deleted below do not change
            // this result.
            val detailsCorrect = isDetailsCorrect()

            // Pruning happens only for documents in the KIncorrect status.
            val status = get_document().status
            val stateValue = DocumentStatus.KIncorrect.value
            if (status != null && status == stateValue) {
                val documentDetailsList = get_document().documentDetailsList
                val detailsToDelete = ArrayList<DocumentDetail>()

                for (d in documentDetailsList) {
                    // A line is deleted only if all three conditions hold: its product has a
                    // warehouse lock, the line is already persisted, and its quantity is zero.
                    // Example: a saved locked line with quantity 0.00 is deleted, while a new
                    // locked line with quantity 0 is kept.
                    val isLocked = d.productWarehouse?.product?.warehouseLock == true
                    if (isLocked && d.state !== EntityState.New) {
                        // compareTo ignores scale, so 0.00 also counts as zero here.
                        if (d.userQuantity?.compareTo(BigDecimal.ZERO) == 0) {
                            detailsToDelete.add(d)
                        }

                    }
                }

                // Deletions are collected first and applied afterwards, so the detail list is not
                // modified while it is being iterated.
                for (docDetailToDelete in detailsToDelete) {
                    try {
                        docDetailToDelete.state = EntityState.Deleted
                        // If persisting a line fails, the error is reported, but the line is still
                        // removed from the in-memory list below.
                        docDetailToDelete.persist()
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
                documentDetailsList.removeAll(detailsToDelete)
            }

            // The detail lines may have changed which packagings are assigned, so the CreateRO
            // checkbox visibility is recomputed.
            refreshCreateROCheckBoxVisibility()

            // The delivery form combo must be created before the address combo, because
            // addComboBox reads the form list's row count. Both run only on the first pass.
            if (_deliveryFormComboBox == null) addDeliveryFormComboBox()

            if (_deliveryAddressComboBox == null) addComboBox()

            // The signature panel is cleared and refilled on every pass, so repeated visits to
            // this step do not stack signature controls.
            try {
                if (_signaturePanel != null) {
                    _signaturePanel!!.removeAllViews()
                }
                addCustomerSignatureComboBox(null)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            if (detailsCorrect) {
                // Bundling and deposit sale count as enabled only when their parameter equals 3.
                // With the default of 1, both are off.
                val enableBundles = ParameterManager.getInteger(ParameterType.Bundling, 1) == 3
                val enableDeposits = ParameterManager.getInteger(ParameterType.DepositSale, 1) == 3

                // && binds tighter than ||, so this reads as (bundles enabled and needed) or
                // (deposits enabled and needed).
                if (enableBundles && _bundlesNeeded || enableDeposits && _depositsNeeded) {
                    // On the first pass the existence check runs in the background and the handler
                    // returns false. The completion callback then either opens an assignment
                    // window or calls handleNextClicked, which re-enters this handler with
                    // _bundlesExistChecked set.
                    if (!_bundlesExistChecked) {
                        // Bundle and deposit path — do async check first
                        captureUserBaseSnapshot()
                        // Product ids are collected before the background task starts, so the task
                        // never reads the document itself.
                        val productUniqueIdList = getProductUniqueIdList(get_document())
                        var bundlesExist = false
                        var depositsExist = false

                        // A fresh single-thread executor is used for each check. shutdown right
                        // after submission lets the queued task finish and then releases the
                        // thread.
                        val service = Executors.newSingleThreadExecutor()
                        val customExecutorService =
                            CustomExecutorService(service, get_context() as AppCompatActivity, null, 0, null)
                        // If the repository throws, both flags keep their false value and the flow
                        // continues as if no bundles or deposits existed.
                        customExecutorService.execute({
                            try {
                                val pr = ProductRepository(null)
                                if (enableBundles && _bundlesNeeded) {
                                    bundlesExist = pr.isAnyBundleExists(productUniqueIdList)
                                }
                                if (enableDeposits && _depositsNeeded) {
                                    depositsExist = pr.isAnyDepositExists(productUniqueIdList)
                                }
                            } catch (e: Exception) {
                            }
                        }, {
                            // The results are copied into the shared flags, so later passes take
                            // the cached branch below instead of querying again.
                            _anyBundlesExist = bundlesExist
                            _anyDepositsExist = depositsExist
                            _bundlesExistChecked = true
                            try {
                                if (enableBundles && _bundlesNeeded) {
                                    // Bundles take priority. Deposits are considered only on a
                                    // later pass, after onBundlesCompleted clears _bundlesNeeded.
                                    if (_anyBundlesExist) {
                                        openBundlesListActivity()
                                        return@execute
                                    }
                                    _bundlesNeeded = false
                                }
                                if (enableDeposits && _depositsNeeded) {
                                    if (_anyDepositsExist) {
                                        openDepositsListActivity()
                                        return@execute
                                    }
                                    _depositsNeeded = false
                                }
                                // When neither assignment window is needed, the wizard's next
                                // action is triggered again, and this time the handler falls
                                // through to return detailsCorrect.
                                get_wizard().handleNextClicked()
                            } catch (e: Exception) {
                                ExceptionHandler.handleException(e)
                            }
                        })
                        customExecutorService.shutdown()
                        return@OnSwitchClicked false
                    }

                    // Step 1 — bundles
                    if (enableBundles && _bundlesNeeded) {
                        if (_anyBundlesExist) {
                            // openBundlesListActivity always returns true, so whenever bundles
                            // exist the wizard stays here until onBundlesCompleted advances it.
                            if (openBundlesListActivity()) return@OnSwitchClicked false
                        }
                        _bundlesNeeded = false  // no bundles exist, skip for future passes
                    }

                    // Step 2 — deposits
                    if (enableDeposits && _depositsNeeded) {
                        if (_anyDepositsExist) {
                            // Same as the bundles case: the wizard waits for onDepositsCompleted.
                            if (openDepositsListActivity()) return@OnSwitchClicked false
                        }
                        _depositsNeeded = false  // no deposits exist, skip for future passes
                    }
                }

            }
            // When bundles and deposits are disabled or no longer needed, the correctness of the
            // details is the only gate.
            return@OnSwitchClicked detailsCorrect
        } else if (currentStepIndex == _baseHeaderStepIndex) {
            // The cash limit applies only to documents paid by cash.
            if (get_document().isPaidByCash) {
                val currencySymbol = get_document().currencySymbol
                val worthGross = get_document().worthGross
                // A null limit, or one that is equal to BigDecimal("0") under BigDecimal.equals
                // (which also compares scale), skips the whole check.
                val cashLimitForEverydayUsers = ParameterManager.getBigDecimal(ParameterType.CashLimitDocs)
                if (cashLimitForEverydayUsers != null && !cashLimitForEverydayUsers.equals(BigDecimal("0"))) {
                    // A null gross value compares as -1, so it never exceeds the limit. Example:
                    // with a limit of 15000, a gross of 15000.01 shows the error dialog and
                    // blocks, while exactly 15000 passes.
                    if ((worthGross?.compareTo(cashLimitForEverydayUsers) ?: -1) > 0) {
                        val dialog = MessageDialog();
                        dialog.createDialog(get_context(), res.getString(R.string.cashLimitTxt), res.getString(R.string.cashLimitMsgError));
                        dialog.setCancelButtonText("OK");
                        dialog.showDialog();
                        return@OnSwitchClicked false;
                    } else {
                        // PLN documents and zero-value documents skip the near-limit check
                        // entirely.
                        if (currencySymbol != null && currencySymbol != "PLN" && worthGross != null && worthGross.signum() != 0) {
                            // Applies only to non-PLN cash documents with a non-zero gross value
                            // that have not passed the
                            // limit. The warning shows when the gross value is within 2% of the
                            // limit. Example: a limit of 15000 and a gross of 14800 give a ratio
                            // of 1.0135, which is below 1.02, so the check continues. A gross of
                            // 14000 gives 1.0714, so it does not.
                            if (cashLimitForEverydayUsers.divide(worthGross, 10, RoundingMode.HALF_UP).compareTo(
                                    BigDecimal("1.02")
                                ) < 0
                            ) {
                                // With no replication record, the flag stays true and the summary
                                // opens without asking.
                                var isThisDayDocument = true

                                val synchInfoRepository = SynchInfoRepository(null)
                                val lastSynchInfo = synchInfoRepository.getLastReplicationInfo()

                                if (lastSynchInfo != null) {
                                    // LastSynchDateEnd is parsed from its SQL date text before the
                                    // day, month and year are compared.
                                    val dateString = lastSynchInfo.getValueAsString("LastSynchDateEnd");

                                    val date = SqlDateFormatter.parse(dateString)
                                    val today = Date()
                                    // Day of month, month and year are compared against today. If
                                    // the last replication did not end today,
                                    // the user is asked before going on. If there is no
                                    // replication record, the document counts as today's.
                                    if ((date.getDate() != today.getDate() || date.getMonth() != today.getMonth() || date.getYear() != today.getYear()))
                                    {
                                        isThisDayDocument = false
                                    }
                                }

                                if (!isThisDayDocument)
                                {
                                    // The application is needed in case the user accepts the
                                    // question and the summary card must be opened from the
                                    // listener.
                                    val application = (get_context()!! as BaseActivity).getApplication() as WaproMobileApplication
                                    val qdialog = QuestionDialog(
                                        res.getString(R.string.acceptText),
                                        get_context().resources.getString(R.string.NIE)
                                    );
                                    // Accepting opens the summary with the same data as the normal
                                    // path. It does so without header validation, the attribute
                                    // check, the TurnPaymentOn value or the remarks call.
                                    val listener = OnClickListener {
                                        data.addEntityElement(entity, get_document() as EntityElement)
                                        data.setValue(entity, "IsReview", false)
                                        data.setValue(entity, "Title", res.getString(R.string.TDEStepEndTitle))
                                        data.setValue(entity, "StepsCount", _stepsCount)
                                        data.setValue(entity, "CurrentStepIndex", _fakeSummaryStepIndex)
                                        AfterAsyncUI(application, data)
                                        true
                                    };

                                    // The question returns false at once, so the wizard stays on
                                    // the header whether or not the user later accepts.
                                    qdialog.showDialog(
                                        get_context(),
                                        res.getString(R.string.cashLimitTxt),
                                        res.getString(R.string.currMsgErrorTxt) as CharSequence,
                                        listener,
                                        null
                                    );
                                    return@OnSwitchClicked false;
                                }
                            }
                        }
                    }
                }
            }

            // The header fields must validate before the attribute services are checked.
            if (_stepBaseHeader?.validate() == true) {
                _attrServicelList?.let { attrServiceList ->
                    if (attrServiceList.size > 0) {
                        for (service in attrServiceList) {
                            // The first attribute that fails stops the move, and only its message
                            // is shown.
                            if (!service.validate()) {
                                Toast.makeText(get_context(), service.message, Toast.LENGTH_LONG)
                                    .show()
                                return@OnSwitchClicked false
                            }
                        }
                        // Validated values are written back to the document, and empty new values
                        // are dropped.
                        updateAttributeValueList(attrServiceList)
                    }
                }
                get_wizard().setupSteps()

                // The summary card receives IsReview false, the end title, the total step count
                // and the fake summary index as its current step.
                val application = (get_context()!! as BaseActivity).getApplication() as WaproMobileApplication
                data.addEntityElement(entity, get_document() as EntityElement)
                data.setValue(entity, "IsReview", false)
                data.setValue(entity, "Title", res.getString(R.string.TDEStepEndTitle))
                data.setValue(entity, "StepsCount", _stepsCount)
                data.setValue(entity, "CurrentStepIndex", _fakeSummaryStepIndex)
                // TurnPaymentOn is added only under the same variant and EnablePayments conditions
                // under which the payment checkbox is created.
                if (Variant.getVariant() !== ApplicationVariant.MobileStocktakingSoftlab) {
                    if (ParameterManager.getInteger(ParameterType.EnablePayments, 0) == 1) {
                        data.setValue(entity, "TurnPaymentOn", _turnPaymentOn)
                    }
                }
                val type = get_document().type
                // A null document type is passed as -1. A null parameter means no remarks call is
                // made.
                val param: AIRemarksParam? = checkAIRemarksFuncIsNeeded(type ?: -1)
                val service = Executors.newSingleThreadExecutor()
                val customExecutorService = CustomExecutorService(service, get_context() as AppCompatActivity,"Trwa połączenie z OpenAI",1, null)

                // The remarks call runs when the parameter exists and either empty remarks are not
                // skipped or the remarks are non-empty. Example: with skipEmptyRemarks true and
                // null or empty remarks, the summary opens directly.
                if (param != null && (param.skipEmptyRemarks() == false || get_document().getRemarks()?.isEmpty() == false)) {
                    // AsyncTask runs inside the executor's background task, and the summary is
                    // opened in the completion callback even when AsyncTask throws.
                    customExecutorService.execute({
                        try {

                            AsyncTask(param)
                        } catch (e: Exception) {

                        }
                    }, {
                        try {
                            AfterAsyncUI(application, data)
                        } catch (e: Exception) {
                        }
                    })

                    customExecutorService.shutdown()
                } else {
                    AfterAsyncUI(application, data)
                }
                // The wizard never advances by itself from the header. The summary card is opened
                // as a separate window started for a result.
                return@OnSwitchClicked false
            } else {
                // validationError is reported to the wizard when the header step fails validation.
                get_wizard().validationError()
                return@OnSwitchClicked false
            }
        } else
            return@OnSwitchClicked true
    }

    /**
     * Registered on the document in init. A null contact id keeps the document's current contact
     * while the contact list is reloaded for the new customer.
     */
    private val _onCustomerChange = OnValueChange {
        refreshComboBoxContact(null)
        refreshComboBoxPaymentForm()
        refreshDeliveryComboBoxesOnCustomerChange()
    }

    /**
     * Confirming in showConfirmDialog closes the wizard without a further message.
     */
    private val _yesClick = OnClickListener {
        get_wizard().cancelWizardWithoutMessage()

       true
    }

    private val _onClickButtonNewContact = View.OnClickListener {
        addCustomerContact()
    }

    /**
     * For receipts (Paragon) the user is first asked for a NIP, to find an existing customer.
     * Other document types open the customer form directly.
     */
    private val _onClickButtonNewCustomer = View.OnClickListener {
        if (get_document().type != DocumentType.Paragon.getValue()) {
            AddNewCustomer()
        } else {
            AddOnlyNipQuestion()
        }
    }

    /**
     * The checked state is kept both in the field sent to the summary and in shared preferences,
     * which restore it the next time the card payment form is selected.
     */
    private val _turnOnPaymentList = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        _turnPaymentOn = isChecked
        pManager?.putBoolean("turnOnPaymentOn",isChecked)
    }

    /**
     * Cancelling the NIP dialog still opens the new-customer form.
     */
    private val _cancelAnswerDialogClick = OnClickListener { v ->
        handleCancelAnswerDialog()
        true
    }

    private var _menuDelete: MenuItem? = menuDelete
    private var _menuErrors: MenuItem? = menuErrors
    private var _stepChoseUserAndWarehouse: Step? = null
    private var _stepBaseHeader: Step? = null

    private fun showConfirmDialog() {
        val confirmDialog = ConfirmDialog()
        confirmDialog.showDialog(
            get_context(),
            WaproDictionary.WarningDialogTitle,
            res.getString(R.string.DocErrPowyzzejStanu),
            _yesClick
        )
    }

    /**
     * Runs on the executor's worker thread. Toasts are posted to the main thread, which is
     * why each branch hands its message to a main-looper handler. A missing or empty key skips the
     * call. Any error text left by the manager is shown afterwards.
     */
    private fun AsyncTask(aip: AIRemarksParam) {
        // AIManager is built only when the network is available, and without a network only the
        // toast is shown.
        if (isNetworkAvailable(get_context())) {
            val aiManager: AIManager = AIManager(get_document(), aip, get_context())
            // A null or empty key skips the call.
            if (aiManager.apiKey != null && aiManager.apiKey!!.length != 0) {
                aiManager.call()
            } else {
                Handler(Looper.getMainLooper()).post {
                Toast.makeText(
                    get_context(),
                    "Brak klucza api, proszę o podanie klucza w konsoli zarządzającej.",
                    Toast.LENGTH_LONG
                ).show()
                }
            }

            // Error text is checked after either branch, so an error the manager recorded is shown
            // even when the call was skipped.
            if (aiManager.errorMsg != null && aiManager.errorMsg!!.length != 0) {
                Handler(Looper.getMainLooper()).post {
                Toast.makeText(get_context(), aiManager.errorMsg, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
            Toast.makeText(get_context(), "Brak połączenia z internetem", Toast.LENGTH_LONG).show();
            }
        }
    }

    //SEKCJA UI
    private fun AfterAsyncUI(app: WaproMobileApplication,entityData: EntityData){
        // The data is stored under the same window type that is started next, with the summary
        // step value as the request code.
        app.addContainerData(WindowType.DocumentCard.value, entityData)
        app.startActivityForResult(get_context(),  WindowType.DocumentCard, FakeStepType.DOCUMENT_SUMMARY.value)
    }

    /**
     * Read-only view of the attribute services. It is null until at least one attribute definition
     * exists.
     */
    val attributeServiceList: List<DocumentDetailAttributeService>?
        get() = _attrServicelList

    init {
        // The customer-change handler is set before any controls are built, so selections made
        // during construction already trigger the dependent refreshes.
        get_document().setOnCustomerChange(_onCustomerChange)

        // Header-only example: two steps in total, the header at index 0 as the Begin step and the
        // summary at index 1. The first two branches of the next-step handler can then never
        // match.
        if (_onlyHeader) {
            _stepsCount = 2
            _chooseUserStepIndex = -1
            _detailsStepIndex = -1
            _baseHeaderStepIndex = 0
            _fakeSummaryStepIndex = 1
        } else {
            // In full mode the first two steps are added at the indexes held in the base class
            // fields.
            _stepChoseUserAndWarehouse = createChoseUserAndWarehouseStep()
            get_wizard().addControl(_stepChoseUserAndWarehouse!!, ControlLayoutInfo(_chooseUserStepIndex, null))
            // The ShowOnStockByDefault setting decides whether the details step initially shows
            // on-stock data.
            val showOnStock = ParameterManager.getBoolean(ParameterType.ShowOnStockByDefault)
            val sti = createDetailsStep(res.getString(R.string.TDEStepDetailsTitle), showOnStock)

            get_wizard().addControl(sti, ControlLayoutInfo(_detailsStepIndex, null))
        }

        // The header step is built in both modes. It must be built before the fake end step is
        // added, so the wizard receives the steps in index order.
        _stepBaseHeader = createBaseHeaderStep()


        // In header-only mode the details branch of the next-step handler never runs, so the
        // signature controls are added here instead.
        if (_onlyHeader) {
            _stepBaseHeader!!.setStepType(StepType.Begin)
            _signaturePanel?.removeAllViews()
            addCustomerSignatureComboBox(null)
        }

        get_wizard().addControl(_stepBaseHeader!!, ControlLayoutInfo(_baseHeaderStepIndex, null))

        val fakeEndStep = createFakeEndStep(res.getString(R.string.TDEStepEndTitle))
        fakeEndStep.setStepType(StepType.End)
        get_wizard().addControl(fakeEndStep, ControlLayoutInfo(_fakeSummaryStepIndex, null))
        // The next-step handler is registered only after all steps are added.
        get_wizard().setOnSwitchToNextClicked(_switchToNextClicked)

        if (_menuErrors != null) {
            // The 100 ms delay on the main looper lets construction finish before the options menu
            // is opened.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    (get_context() as BaseActivity).openOptionsMenu()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }, 100)
        }
    }

    /**
     * Loads the attribute definitions for the trade document card and, for a saved document, its
     * stored values. Each definition gets a service and a control; a new document uses id 0 and no
     * stored values.
     */
    private fun addAttributesFiledsIfExist(){
        val pr = get_document().getDocumentId()
        val ar = AttributeRepository(null)
        val aclist = ar.getAttributeListForCardType(AppCardIdentifier.DocTrade.value.toString())
        val avr = AttributeValueRepository(null)

        if(pr != null)
        get_document().setDocAttributeValueList(avr.getAttributeValueList(AppCardIdentifier.DocTrade, pr))
        val pan = Panel(get_context())
        pan.orientation = LinearLayout.VERTICAL
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        pan.layoutParams = FrameLayout.LayoutParams(-1, -2)
        for (ac in aclist) {
            // The list is created on the first definition only, so with no definitions it stays
            // null.
            if( _attrServicelList == null) _attrServicelList = ArrayList()
            val ds = DocumentDetailAttributeService(AppCardIdentifier.DocTrade.value, pr ?: 0)
            ds.attribute = ac
            val v = get_document().getDocAttributeValueList()
            if(v != null && v.size > 0) {
                for(atribval in v)
                    // The first stored value with the same attribute id is attached. A definition
                    // with no match keeps the service's own value.
                    if(atribval.getAttributeId() == ac.getAttributeId()) {
                        ds.attributeValue = atribval
                        break
                    }
            }
            _attrServicelList!!.add(ds)
            val ctrl = DocumentDetailAttributeControl(get_context(), ds, true)
            val params = FrameLayout.LayoutParams(-1, -1)
            params.setMargins(15, 10, 15, 0)
            ctrl.setLayoutParams(params)
            pan.addView(ctrl, FrameLayout.LayoutParams(-1, -2))
            pan.layoutParams = params
        }
        // All controls are placed in one vertical panel, which is added to the attributes panel in
        // a single call.
        _addAttrsPanel?.addView(pan)
    }

    // new attribute values that were left empty are skipped
    private fun updateAttributeValueList(serviceList: List<DocumentDetailAttributeService>) {
        // Example: with three services, where two are new with a null value and one already
        // exists, the document receives a list of one. When all three are skipped, it receives
        // null.
        var avl: MutableList<AttributeValue>? = null
        for (s in serviceList) {
            if (s.attributeValue.getState() == EntityState.New && s.attributeValue.getValue() == null) {
                continue
            }
            if (avl == null) avl = ArrayList()
            avl.add(s.attributeValue)
        }
        get_document().setDocAttributeValueList(avl)
    }


    /**
     * Clears the delivery form choice and reloads addresses for the new customer. The address
     * combo stays disabled until a delivery form is selected again, because the form's selection
     * handler re-enables it.
     */
    private fun refreshDeliveryComboBoxesOnCustomerChange() {
        try {
            if (_deliveryFormComboBox != null) {
                _deliveryFormComboBox!!.getManager().clearSelection()
            }

            if (_deliveryAddressComboBox != null) {

                val data = EntityData()

                data.setValue(
                    Entity(EntityType.DeliveryAddress.getValue()),
                    "CustomerId",
                    get_document().customerId
                )
                _deliveryAddressComboBox!!.getManager().refresh(data)
                _deliveryAddressComboBox!!.setEnabled(false)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    /**
     * Without read rights to delivery addresses the combo is never created. addComboBox checks the
     * same right, so it also skips the code that reads this combo.
     */
    private fun addDeliveryFormComboBox() {
        if (AccessDefinitionRepository(null).CheckAccessDefinition(
                AccessCode.KAdresyDostaw,
                AccessRange.KOdczyt,
                null,
                null
            )
        ) {
            _deliveryFormComboBox = WizardHelper.addRepositoryMultiRowComboBoxControl(
                get_context(), _numberDatePanel,
                6, get_document() as BasePersistanceEntityElement,
                "DeliveryFormId", RepositoryType.DeliveryFormList,
                get_context().resources.getString(R.string.DeliveryFormText),
                "Name", "DeliveryFormId", EntityType.DeliveryForm, false, null, null, null, true
            )
            // With auto-select off, the user must actively pick a form, which is what enables the
            // address combo.
            _deliveryFormComboBox!!.getManager().setSelectFirstItemIfOnlyOne(false)
            // Picking a form enables the address combo and preselects the customer's default
            // address; a document without a customer looks up the default for id 0.
            _deliveryFormComboBox!!.getManager().setOnItemSelected {
                if (_deliveryAddressComboBox != null) {
                    _deliveryAddressComboBox!!.setEnabled(true)
                }

                try {
                    val dar = DeliveryAddressRepository(null)
                    val da = dar.findDefault(get_document().customerId ?: 0)
                    val manager = _deliveryAddressComboBox!!.getManager()

                    if (da != null) {
                        manager.setSelectedValue(da.getDeliveryAddressId() ?: 0)
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }

                try {
                    // handleItemSelected is called after the address has been set, so the combo's
                    // usual selection handling still runs.
                    _deliveryFormComboBox!!.getManager().handleItemSelected()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        }

    }

    /**
     * For PLN, the currency boxes are hidden and the currency payment is zeroed. For other
     * currencies, the PLN payment is locked, the currency payment is used and values are
     * recalculated. A payment term of exactly 0 locks the active payment box; null or any other
     * term leaves it editable. onlyRateRefresh is not read here.
     */
    private fun prepareControlsForValues(currencySymbol: String?, rateLabel: Label?, onlyRateRefresh: Boolean)
    {
        if (FinancialDocument.isPLN(currencySymbol)) {
            if (rateLabel != null) {
                rateLabel.setVisible(false);
            }

            currentPayAmountTextBox?.setCanBeEnabled(true)
            currentPayAmountTextBox?.setEnabled(true)
            get_document().currentPayCurrencyAmount = BigDecimal("0.0");
            currentPayCurrencyAmountTextBox?.setVisible(false)
            currencyWorthGrossTextBox?.setVisible(false);

            // The box enabled just above is locked again when the term is 0. Example: term 0 locks
            // it, while term 14 or no term leaves it editable.
            val paymentTerm = get_document().getPaymentTerm()
            if (paymentTerm == null || paymentTerm != 0) {
                currentPayAmountTextBox?.setCanBeEnabled(true)
                currentPayAmountTextBox?.setEnabled(true)
            } else {
                currentPayAmountTextBox?.setCanBeEnabled(false)
                currentPayAmountTextBox?.setEnabled(false)
            }
        }
        else {
            if (rateLabel != null) {
                rateLabel.setVisible(true)
                // The label shows the document's currency converter value followed by " zł".
                rateLabel.setText(res.getString(R.string.rateDStext) + get_document().getCurrencyConverter() + " zł")
            }

            currentPayCurrencyAmountTextBox?.setVisible(true)
            currencyWorthGrossTextBox?.setVisible(true);

            // Document values are recalculated so the currency gross and payment reflect the
            // current rate.
            get_document().calculateValue()

            currentPayAmountTextBox?.setEnabled(false)
            currentPayAmountTextBox?.setCanBeEnabled(false)

            if (currentPayCurrencyAmountTextBox != null) {
                val paymentTerm = get_document().getPaymentTerm()
                // Same term rule as the PLN branch, applied here to the currency payment box.
                if (paymentTerm != null && paymentTerm == 0) {
                    currentPayCurrencyAmountTextBox!!.setCanBeEnabled(false);
                    currentPayCurrencyAmountTextBox!!.setEnabled(false);
                } else {
                    currentPayCurrencyAmountTextBox!!.setCanBeEnabled(true);
                    currentPayCurrencyAmountTextBox!!.setEnabled(true);
                }
            }
        }
    }

    /**
     * Builds the address combo, filtered by the document's customer, at position 7 of the first
     * header panel. On a rebuild, the panel's last child is removed first, on the assumption that
     * it is the previous address combo.
     */
    private fun addComboBox() {
        if (AccessDefinitionRepository(null).CheckAccessDefinition(
                AccessCode.KAdresyDostaw,
                AccessRange.KOdczyt,
                null,
                null
            )
        ) {

            if (_isDeliveryComboBoxInitialized) {
                if (_numberDatePanel != null) {
                    _numberDatePanel!!.removeViewAt(_numberDatePanel!!.getChildCount() - 1)
                }
            }
            val entityDefinition = Entity(EntityType.DeliveryAddress.getValue())
            val entityData = EntityData()
            entityData.setValue(entityDefinition, "CustomerId", get_document().customerId)

            try {
                val requireAddress =
                    ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false)

                // Auto-selection applies only when exactly one delivery form row exists.
                val autoSelectForSingleEntry = _deliveryFormComboBox!!.getManager()
                    .getDataSource().getItems().totalRowCount() == 1

                _deliveryAddressComboBox = WizardHelper.addRepositoryMultiRowComboBoxControlWithApp(
                    get_context(), _numberDatePanel,
                    7, get_document() as BasePersistanceEntityElement,
                    "DeliveryAddressId", RepositoryType.DeliveryAddressList,
                    get_context().resources.getString(R.string.DeliveryAdressText),
                    "Name", "DeliveryAddressId", EntityType.DeliveryAddress, requireAddress, null,
                    null, entityData, null, autoSelectForSingleEntry,
                    (get_context() as BaseActivity)
                        .application as WaproMobileApplication
                )

                val deliveryRepository = DeliveryAddressRepository(null)
                // The address is marked as required according to the RequireDeliveryAddress
                // parameter (default false), without changing whether the combo is enabled.
                _deliveryAddressComboBox!!.setRequiredWithoutEnabled(requireAddress)

                val customerId = get_document().customerId

                if (customerId != null) {
                    // For a customer without any address, tapping the combo goes straight to the
                    // add-address form.
                    if (!deliveryRepository.existsDeliveryAddressForCustomer(customerId)) {
                        _deliveryAddressComboBox!!.setOnClickListener(_addDeliveryAddressListener)
                    }
                }

                // With a single delivery form and no address on the document, the customer's
                // default address is preselected if one exists.
                if (autoSelectForSingleEntry &&
                    get_document().getDeliveryAddressId() == null
                ) {
                    val defaultDeliveryAddress = deliveryRepository
                        .findDefault(get_document().customerId ?: 0)
                    if (defaultDeliveryAddress != null) {
                        _deliveryAddressComboBox!!.getManager().setSelectedValue(
                            defaultDeliveryAddress.getDeliveryAddressId() ?: 0
                        )
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            val manager = _deliveryAddressComboBox!!.getManager()
            try {
                // Only users with add rights get the add-address option in the combo's menu.
                if (AccessDefinitionRepository(null).CheckAccessDefinition(
                        AccessCode.KAdresyDostaw,
                        AccessRange.KDodawanie,
                        null,
                        null
                    )
                ) {
                    manager.setAddDeliveryAddressMenuOption(
                        true,
                        _addDeliveryAddressListener
                    )
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            _isDeliveryComboBoxInitialized = true
        }
    }

    /**
     * Rebuilds the address combo in the same way as addComboBox, but without the read-right check
     * or the initialized flag, and then opens it with click. It also removes the panel's last
     * child and reads the delivery form combo.
     */
    override fun refreshDeliveryAddressComboBox() {
        if (_deliveryAddressComboBox != null) {
            _deliveryAddressComboBox!!.closeWindow()
        }
        if (_numberDatePanel != null) {
            _numberDatePanel!!.removeViewAt(_numberDatePanel!!.getChildCount() - 1)
        }
        val entityDefinition = Entity(EntityType.DeliveryAddress.getValue())
        val entityData = EntityData()
        entityData.setValue(entityDefinition, "CustomerId", get_document().customerId)

        val requireAddress =
            ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false)

        val autoSelectForSingleEntry =
            _deliveryFormComboBox!!.getManager().getDataSource().getItems()
                .totalRowCount() == 1

        _deliveryAddressComboBox = WizardHelper.addRepositoryMultiRowComboBoxControlWithApp(
            get_context(), _numberDatePanel,
            7, get_document() as BasePersistanceEntityElement,
            "DeliveryAddressId", RepositoryType.DeliveryAddressList,
            get_context().resources.getString(R.string.DeliveryAdressText),
            "Name", "DeliveryAddressId", EntityType.DeliveryAddress, requireAddress, null,
            null, entityData, null, autoSelectForSingleEntry,
            (get_context() as BaseActivity)
                .application as WaproMobileApplication
        )

        val manager = _deliveryAddressComboBox!!.getManager()
        _deliveryAddressComboBox!!.setRequiredWithoutEnabled(requireAddress)

        if (AccessDefinitionRepository(null).CheckAccessDefinition(
                AccessCode.KAdresyDostaw,
                AccessRange.KDodawanie,
                null,
                null
            )
        ) {
            manager.setAddDeliveryAddressMenuOption(true, _addDeliveryAddressListener)
        }
        _deliveryAddressComboBox!!.click()
    }

    /**
     * When access is refused, CheckAccessDefinition fills errorMessage, which is shown as a toast.
     * Otherwise the customer id is passed to the address edit window.
     */
    private fun addDeliveryAddress() {
        val accessDefinitionRepository = AccessDefinitionRepository(null)
        val errorMessage = StringBuffer()
        if (accessDefinitionRepository.CheckAccessDefinition(
                AccessCode.KAdresyDostaw,
                AccessRange.KDodawanie,
                null,
                errorMessage
            )
        ) {
            // wyświetlanie formularza dodawania adresu dostawy
            val application = (get_context() as BaseActivity)
                .application as WaproMobileApplication
            val data = EntityData()
            data.setValue(
                Entity(EntityType.DeliveryAddress.getValue()),
                "CustomerId",
                get_document().customerId
            )
            application.addContainerData(WindowType.DeliveryAddressEdit.getValue(), data)
            application.startActivity(WindowType.DeliveryAddressEdit)
        } else {
            Toast.makeText(get_context(), errorMessage, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The "preferences_delivery_address_added" flag is cleared as soon as it is read, so the
     * address combo is rebuilt and reopened only once per added address. A combo that was never
     * built is left alone.
     */
    public override fun invalidateListViews() {
        val sPrefs = PreferenceManager.getDefaultSharedPreferences(
            get_context()
        )

        if (sPrefs.getBoolean("preferences_delivery_address_added", false)) {
            sPrefs.edit().putBoolean("preferences_delivery_address_added", false).apply()

            if (_deliveryAddressComboBox != null) {
                val manager = _deliveryAddressComboBox!!.getManager()
                // Any open list dialog of the old combo is dismissed before the combo is replaced.
                val dialog = manager.getDialog()
                if (dialog != null) {
                    dialog.dismiss()
                }

                try {
                    addComboBox()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }

                try {
                    _deliveryAddressComboBox!!.click()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        }
    }

    /**
     * Public because callers outside the customer-change path pass a new contact id. A null id
     * only reloads the list.
     */
    fun refreshComboBoxContact(contactId: Int?) {
        if (_customerContactCombo != null) {
            val data = EntityData()
            data.setValue(
                Entity(EntityType.CustomerContact.getValue()),
                "CustomerId",
                get_document().customerId
            )
            _customerContactCombo!!.getManager().refresh(data)
            if (contactId != null) {
                get_document().setContactId(contactId)
            }
        }
    }

    /**
     * Refreshes only when payment audit is on, and then filters by the customer's default payment
     * form id, which is null when there is no customer.
     */
    private fun refreshComboBoxPaymentForm() {
        if (_paymentFormCombo != null) {
            val isPaymentFormValidationActive =
                ParameterManager.getBoolean(ParameterType.AuditOfPayments)

            if (isPaymentFormValidationActive) {
                val data = EntityData()
                val entityDef = Entity(EntityType.PaymentForm.getValue())
                data.setValue(
                    entityDef,
                    "PaymentFormId",
                    get_document().customer?.defPaymentFormId
                )
                _paymentFormCombo!!.getManager().refresh(data)
            }
        }
    }

    /**
     * For a new document the customer list is filtered with DeleteProposal false. Existing
     * documents refresh without that filter.
     */
    override fun refreshCustomerCombo() {
        val definitionCustomerEntity = Entity(EntityType.Customer.getValue())
        val data = EntityData()
        if (get_document().state === EntityState.New) {
            data.setValue(definitionCustomerEntity, "DeleteProposal", false)
        }
        if (_customerCombo != null) {
            _customerCombo!!.getManager().refresh(data)
        }
    }

    /**
     * _loadData is cleared even when the detail list component is null, so the first step does not
     * try to load again.
     */
    override fun loadData(addNewItem: Boolean) {
        if (mDetailListComponent != null) {
            mDetailListComponent!!.loadData(null, null, null, null, addNewItem)
        }
        _loadData = false
    }

    override fun duplicatePosition(documentDetail: DocumentDetail) {
        if (mDetailListComponent != null) {
            mDetailListComponent!!.duplicatePosition(documentDetail)
        }
    }

    /**
     * Without a customer, only a short toast is shown. Otherwise the contact editor opens for the
     * current customer with the CUSTOMER_CONTACT request code.
     */
    private fun addCustomerContact() {
        if (get_document().customerId != null) {
            val application = Application.instance.application
            val data = EntityData()
            data.setValue(
                Entity(EntityType.CustomerContact.getValue()),
                "CustomerId",
                get_document().customerId
            )
            application.addContainerData(
                WindowType.CustomerContactEdit.getValue(),
                data
            )
            application.startActivityForResult(
                get_context(),
                WindowType.CustomerContactEdit,
                FakeStepType.CUSTOMER_CONTACT.value
            )
        } else {
            Toast.makeText(get_context(), res.getString(R.string.msgChooseCustomerFirst), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Any failure while building or showing the dialog is reported through the exception handler,
     * and no customer form opens.
     */
    private fun AddOnlyNipQuestion() {
        try {
            val dialog = createEditBoxDialog()
            _answerDialog = dialog
            if (_answerDialog != null) {
                _answerDialog!!.show()
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * With add rights for customers, a pending NIP is handed to the application once and the
     * customer form opens with request code 110. Without them, the refusal text is shown.
     */
    private fun AddNewCustomer() {
        try {
            val def = AccessDefinitionRepository(null)
            val info = StringBuffer()

            if (def.CheckAccessDefinition(AccessCode.KKontrahenci, AccessRange.KDodawanie, null, info)) {
                val application = (get_context() as Activity)
                    .application as WaproMobileApplication

                if (NewCustomerSetNIP.length > 0) {
                    application.NewCustomerNip = NewCustomerSetNIP
                    NewCustomerSetNIP = ""
                }
                application.startActivityForResult(
                    get_context(),
                    WindowType.CustomerEdit, 110
                )
            } else {
                Toast.makeText(get_context(), info, Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Builds the first step. It holds the menu items and title, a column with currency, rate label
     * and customer combo, and a second panel with the route kind. An exception is reported and the
     * partly built step is still returned.
     */
    private fun createChoseUserAndWarehouseStep(): Step {
        val result = WizardHelper.createStep(
            get_context(), res.getString(R.string.TDEStepChoseUserAndWarehouse),
            res.getString(R.string.TDEStepChoseUserAndWarehouse)
        )
        try {
            val pagePanel = WizardHelper.createPagePanel(get_context())
            if (_menuDelete != null) {
                pagePanel.addControl(_menuDelete!!, ControlLayoutInfo(-1, 1))
            }
            if (_menuErrors != null) {
                pagePanel.addControl(_menuErrors!!, ControlLayoutInfo(-1, 1))
            }
            result.addControl(pagePanel, ControlLayoutInfo(0, null))

            WizardHelper.addDocumentTitle(get_context(), pagePanel, get_document() as BasePersistanceEntityElement)

            val columnPanel = WizardHelper.createGroupPanel(get_context())
            pagePanel.addControl(columnPanel, ControlLayoutInfo(1, null))

            // The two lists run in parallel: the filter at index i uses the key at index i.
            val filterComboBoxes: MutableList<Any> =
                ArrayList<Any>()
            val filterKeys: MutableList<String> = ArrayList<String>()
            filterComboBoxes.add(
                BusinessFilterFactory.createComboFilter(
                    get_context(),
                    RepositoryType.CustomerClassificationList,
                    res.getString(R.string.TDEFilterCustomerClassificationLabel),
                    "Name", "ClassificationId"
                )
            )
            filterKeys.add("ClassificationId")
            filterComboBoxes.add(
                BusinessFilterFactory.createCustomerTypeFilter(
                    get_context(), res.getString(R.string.TDEFilterCustomerTypeLabel),
                    "Name", "CustomerTypeId"
                )
            )
            filterKeys.add("CustomerTypeId")
            filterComboBoxes.add(
                BusinessFilterFactory.createComboFilter(
                    get_context(), RepositoryType.CustomerGroupList,
                    res.getString(R.string.TDEFilterCustomerGroupLabel),
                    "Name", "GroupId"
                )
            )
            filterKeys.add("GroupId")

            val sorting: MutableList<SortSpecification> = ArrayList<SortSpecification>()

            sorting.add(SortSpecification(ElementDescription("Name"), SortDirection.Ascending))
            val customerEntityDef = Entity(EntityType.Customer.getValue())
            val customerEntityData = EntityData()
            if (get_document().state === EntityState.New) {
                customerEntityData.setValue(customerEntityDef, "DeleteProposal", false)
            }

            // A document without a customer always allows a customer choice. One with a customer
            // allows it only if it is a copy without customer context. Example: reopening a saved
            // invoice with a customer gives false, so the combo is locked.
            val customerComboBoxRefreshEnabled =
                if (get_document().customerId != null)
                    get_document().isCopyDocument && !get_document().hasCustomerContext()
                else
                    true

            val newDocument = get_document().customerId == null

            //wybór waluty
            val _currencyCombo = WizardHelper.addRepositoryComboBoxControl(get_context(), columnPanel,1, get_document() as BasePersistanceEntityElement, "CurrencyId",
                                                                            RepositoryType.CurrencyList, res.getString(R.string.ProductCurr),"Symbol","CurrencyId", false, null, true)

            //opis aktualnego kursu
            val _currencyLabel = WizardHelper.addNumericLabelControl(get_context(), columnPanel, 2, null, null)
            _currencyLabel.setGravity(Gravity.START);
            _currencyLabel.setPadding(20, 10, 0, 20)

            //jesli istnieje ustaw walute dokumentu jako domyslna + oblicz kurs itd
            val currencySymbol = DocumentRepository(null).getDocCurrencySymbol(get_document().getDocumentId());
            if (currencySymbol != null && currencySymbol != "PLN"){
                _currencyCombo.setSelectedObject(getCurrencyId(currencySymbol));
                prepareControlsForValues(currencySymbol, _currencyLabel, true);
            }

            // A currency chosen here also refreshes the payment boxes and is mirrored into the
            // header's currency combo, which is null only before the header step is built.
            _currencyCombo.addOnSelectedChanged({
                    -> prepareControlsForValues(_currencyCombo.getSelectedText(), _currencyLabel, true)
                    _headerCurrencyCombo?.setSelectedObject(getCurrencyId(_currencyCombo.getSelectedText()))
            });

            _customerCombo = WizardHelper.addRepositoryMultiRowComboBoxWithButtonControl(
                get_context(), columnPanel, 3, get_document() as BasePersistanceEntityElement, "CustomerId",
                RepositoryType.CustomerList, res.getString(R.string.TDECustomerName),
                "Name", "CustomerId", EntityType.Customer,
                true, filterComboBoxes, filterKeys,
                customerEntityData, sorting, customerComboBoxRefreshEnabled,
                res.getString(R.string.addNewCustTxt),
                _onClickButtonNewCustomer,
                newDocument
            )
            // The customer cannot be cleared, and the combo's click action is replaced by
            // CustomerChooseListener with the same filter data.
            _customerCombo!!.setEnableClear(false)
            _customerCombo!!.setOnClickListener(
                CustomerChooseListener(get_context(),customerEntityData)
            )
            // An existing customer is shown, and the combo is enabled only under the rule computed
            // above.
            if (get_document().customerId != null) {
                _customerCombo!!.setValue(get_document().customerId)
                _customerCombo!!.setEnabled(customerComboBoxRefreshEnabled)
            }

            val pagePanel2 = WizardHelper.createGroupPanel(get_context())
            pagePanel.addControl(pagePanel2, ControlLayoutInfo(2, null))

            WizardHelper.addRepositoryComboBoxControl(
                get_context(), pagePanel2, 0, get_document() as BasePersistanceEntityElement,
                "RouteKindId", RepositoryType.RouteKindList,
                res.getString(R.string.TDERouteKindName),
                "RouteName", "RouteKindId", true, null, true
            ).setEnableClear(false)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        return result
    }

    /**
     * Scans the whole list, so the last matching symbol wins. Returns 1 when nothing matches or
     * the matching entry has a null id. Example: a symbol absent from the list gives 1.
     */
    private fun getCurrencyId(curName: String?): Int {
        var result = 1; // jesli nie znajdzie, zwraca 1
        val currencyRepository  = CurrencyListRepository(null)
        val list = currencyRepository.getCurrencyList()

        for (curr in list) {
            if (curName == curr.getSymbol()){
                result = curr.getCurrencyId()?: 1;
            }
        }

        return result;
    }

    /**
     * Builds the header page. It has a number, dates, place, contact and remarks panel, a values
     * panel with currency, amounts, discount, payment form, term and date, and then attribute,
     * signature and optional KSeF sections. The shared payment and currency fields are assigned
     * here.
     */
    private fun createBaseHeaderStep(): Step {
        val stepBaseHeader = WizardHelper.createStep(
                get_context(), res.getString(R.string.TDEStepBaseHeaderTitle),
                res.getString(R.string.TDEStepBaseHeaderTitle)
        )
        try {
            val pagePanel = WizardHelper.createPagePanel(get_context())
            if (_menuDelete != null) {
                pagePanel.addControl(_menuDelete!!, ControlLayoutInfo(-1, 1))
            }
            if (_menuErrors != null) {
                pagePanel.addControl(_menuErrors!!, ControlLayoutInfo(-1, 1))
            }
            _numberDatePanel = WizardHelper.createGroupPanel(get_context())
            pagePanel.addControl(_numberDatePanel, ControlLayoutInfo(0, null))

            WizardHelper.addTextBoxControl(
                get_context(), _numberDatePanel, 1, get_document() as BasePersistanceEntityElement,
                "Number", res.getString(R.string.TDENumberLabel), true,
                get_document().isNumberEditable, true
            )

            // DocCreationDateChange values: 2 makes the issue date read-only, 3 caps it at today,
            // 4 forbids dates before today, and the default 1 leaves it free. MobileTrader uses
            // the application's current date instead of the device clock.
            val allowChange = ParameterManager.getInteger(
                ParameterType.DocCreationDateChange,
                1
            )
            val issueDateEditable = allowChange != 2

            val _issueDateDatePicker = WizardHelper.addDatePickerViewControl(
                get_context(), _numberDatePanel, 2, get_document() as BasePersistanceEntityElement,
                "IssueDate", res.getString(R.string.TDEIssueDateLabel), true,
                issueDateEditable
            )

            if (allowChange == 4) {
                _issueDateDatePicker.setMinDate(
                    if (Variant.getVariant() !== ApplicationVariant.MobileTrader) Date(System.currentTimeMillis()) else Application.instance.application.currentDate
                )
            }

            if (allowChange == 3) {
                _issueDateDatePicker.setMaxDate(
                    if (Variant.getVariant() !== ApplicationVariant.MobileTrader) Date(System.currentTimeMillis()) else Application.instance.application.currentDate
                )
            }
            // Every issue date change goes through MessageService's date warning, which is told
            // whether the variant is MobileTrader.
            _issueDateDatePicker.setOnSelectedChanged {
                MessageService.showWarningDateToast(
                    _issueDateDatePicker.getDate(), _issueDateDatePicker.getContext(),
                    Variant.getVariant() === ApplicationVariant.MobileTrader
                )
            }
            WizardHelper.addDatePickerViewControl(
                get_context(), _numberDatePanel, 3, get_document() as BasePersistanceEntityElement,
                "SellDate", res.getString(R.string.TDESellDateLabel),true, true
            )

            val defaultInvoicePlace = ParameterManager.getInteger(
                ParameterType.DefaultInvoicePlaceFromCustomer
            )
            // A value of -1 stops the issue place from being copied from the context. A null or
            // any other value allows it.
            val shouldCopyPlaceOfIssueFromContext = defaultInvoicePlace == null || defaultInvoicePlace != -1

            WizardHelper.addTextBoxControl(
                get_context(), _numberDatePanel,4,get_document() as BasePersistanceEntityElement,
                "IssuePlace", res.getString(R.string.TDEIssuePlaceLabel), shouldCopyPlaceOfIssueFromContext, true,true

            )

            val data = EntityData();

            // Contacts are filtered by the document's current customer when the page is built.
            // Later customer changes refresh them through refreshComboBoxContact.
            data.setValue(Entity(EntityType.CustomerContact.getValue()),"CustomerId",get_document().getCustomerId())

            _customerContactCombo = WizardHelper.addRepositoryComboBoxWithButtonControl(
                get_context(), _numberDatePanel, 5, get_document() as BasePersistanceEntityElement,
                "ContactId", RepositoryType.CustomerContactList,
                res.getString(R.string.TDEContactLabel),
                "Name", "ContactId", false, res.getString(
                    R.string.TDEButtonContactLabel
                ), data, _onClickButtonNewContact
            )

            val docType = get_document().type?: 0

            val docRemarksService = DocRemarksService(docType)

            docRemarksService.createDocRemarksControl(get_context(), _numberDatePanel,6,  get_document() as BasePersistanceEntityElement, null)

            WizardHelper.addMultiLineTextBoxControl(
                get_context(), _numberDatePanel, 6, get_document() as BasePersistanceEntityElement,
                "Remarks", res.getString(R.string.TDERemarksLabel), 3, false
            )

            // With ApplyCustomerRemarksToDocument set to 1, an unsaved document gets the
            // customer's remarks appended unless they are already contained. Example: "A" plus
            // customer "B" gives "A\n-\nB", empty remarks give "-\nB", and remarks already
            // containing "B" stay unchanged.
            val shouldAddRemarksToDocumentFromCustomer = ParameterManager.getInteger(ParameterType.ApplyCustomerRemarksToDocument, 0) == 1;

            if (shouldAddRemarksToDocumentFromCustomer) {
                if (get_document().getIdentity() == null) {
                    val customer = get_document().getCustomer()
                    if (customer != null) {
                        if (!customer.getRemarks().isNullOrEmpty()) {
                            val documentRemarks = get_document().getRemarks()
                            if (!(documentRemarks ?: "").contains(customer.getRemarks()!!)) {
                                var remarksNewText = get_document().getRemarks() ?: "";
                                if (remarksNewText.length > 0) remarksNewText += "\n"
                                remarksNewText += "-\n" + customer.getRemarks()!!;
                                get_document().setRemarks(remarksNewText);
                            }
                        }
                    }
                }
            }

            val valuesPanel = WizardHelper.createGroupPanel(get_context())
            pagePanel.addControl(valuesPanel, ControlLayoutInfo(1, null))

            // This combo feeds the same CurrencyId property as the first-step currency combo.
            _headerCurrencyCombo = WizardHelper.addRepositoryComboBoxControl(
                get_context(), valuesPanel, 1, get_document() as BasePersistanceEntityElement,
                "CurrencyId", RepositoryType.CurrencyList,
                res.getString(R.string.TDECurrencyLabel),
                "Symbol", "CurrencyId", true, null, true
            )

            val currencyLabel = WizardHelper.addNumericLabelControl(get_context(), valuesPanel, 2, null, null)
            currencyLabel.setGravity(Gravity.START);
            currencyLabel.setPadding(20, 10, 0, 20)

            // Same preselection as on the first step, this time with the header's rate label.
            val currencySymbol = DocumentRepository(null).getDocCurrencySymbol(get_document().getDocumentId());
            if (currencySymbol != null && currencySymbol != "PLN"){
                _headerCurrencyCombo!!.setSelectedObject(getCurrencyId(currencySymbol));
                prepareControlsForValues(currencySymbol, currencyLabel, true);
            }

            currencyWorthGrossTextBox = WizardHelper.addNumericTextBoxControl(
                get_context(),
                valuesPanel,
                3,
                get_document() as BasePersistanceEntityElement,
                "CurrencyWorthGross",
                "Wartość w walucie",
                true,
                2,
                true,
                false
            );


            worthGrossTextBox = WizardHelper.addNumericTextBoxControl(
                get_context(), valuesPanel, 4, get_document() as BasePersistanceEntityElement,
                "WorthGross", res.getString(R.string.TDEWorthGrossLabel), true, 2, true, false
            )

            currentPayCurrencyAmountTextBox = WizardHelper.addNumericTextBoxControl(
                get_context(), valuesPanel, 5, get_document() as BasePersistanceEntityElement,
                "CurrentPayCurrencyAmount", "Wpłata w walucie", true, 2, true, true
            );

            currentPayAmountTextBox = WizardHelper.addNumericTextBoxControl(
                get_context(), valuesPanel, 6, get_document() as BasePersistanceEntityElement,
                "CurrentPayAmount", res.getString(R.string.TDECurrentPayAmountLabel),
                true, 2, true, false
            )

            // The listener handles later changes, and the direct call makes the boxes match the
            // current currency before any user input.
            _headerCurrencyCombo!!.addOnSelectedChanged {prepareControlsForValues(_headerCurrencyCombo!!.getSelectedText(), currencyLabel, false);}

            prepareControlsForValues(_headerCurrencyCombo!!.getSelectedText(), currencyLabel, false);

            // Discount is editable only when ChangeDiscountByHand is set.
            val canChangeDiscount = ParameterManager.getBoolean(ParameterType.ChangeDiscountByHand)

            WizardHelper.addNumericTextBoxControl(
                get_context(), valuesPanel, 7, get_document() as BasePersistanceEntityElement,
                "Discount", res.getString(R.string.TDEDiscountLabel), true, 2, true,
                canChangeDiscount
            )
            // With payment audit on, the audited list is filtered by the customer's default
            // payment form. Otherwise all active forms are offered.
            val auditOfPayments = ParameterManager.getBoolean(ParameterType.AuditOfPayments)

            val data2 = EntityData()

            if (auditOfPayments) {
                val paymentFormDef = Entity(EntityType.PaymentForm.getValue())
                data2.setValue(paymentFormDef, "PaymentFormId", get_document().customer?.defPaymentFormId)
            }


            _paymentFormCombo = WizardHelper.addRepositoryComboBoxControl(
                get_context(), valuesPanel, 8, get_document() as BasePersistanceEntityElement,
                "PaymentFormId", if (auditOfPayments) RepositoryType.PaymentFormListAudited else RepositoryType.PaymentFormListActive,
                res.getString(R.string.TDEPaymentFormLabel),
                "Name", "PaymentFormId", true, data2, true
            )

            // The payment checkbox exists only outside the MobileStocktakingSoftlab variant and
            // when EnablePayments equals 1.
            if(Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab){
                if (ParameterManager.getInteger(ParameterType.EnablePayments,0) == 1){
                    pManager = SharedPreferencesManager(get_context(),"appData");


                    val checkBox: CheckBox =
                        WizardHelper.addCheckBoxControl(get_context(), valuesPanel, 123, null, null, res.getString(
                                R.string.TurnOnPayment))

                    checkBox.setEnabled(true)
                    // It is shown only when the payment form text is exactly "karta kredytowa",
                    // and then its stored state is restored.
                    checkBox.setVisible(_paymentFormCombo?.getSelectedText() == "karta kredytowa");

                    if(_paymentFormCombo?.getSelectedText() == "karta kredytowa") checkBox.setChecked(pManager!!.getBoolean("turnOnPaymentOn"))

                    checkBox.setOnCheckedChangeListener(_turnOnPaymentList);

                    if (ParameterManager.getInteger(ParameterType.EnablePayments,1) == 1){
                        // Selecting that form restores the checkbox, sets the PLN payment to 0 and
                        // locks it. Any other form hides the checkbox, clears _turnPaymentOn (the
                        // stored preference is kept) and unlocks the payment box.
                        _paymentFormCombo!!.addOnSelectedChanged {
                            if(_paymentFormCombo?.getSelectedText() == "karta kredytowa") {
                                checkBox.setVisible(true)
                                checkBox.setChecked(pManager!!.getBoolean("turnOnPaymentOn"))
                                if (currentPayAmountTextBox != null) {
                                    currentPayAmountTextBox!!.setText("0")
                                    currentPayAmountTextBox!!.setEnabled(false)
                                }
                            } else{
                                checkBox.setVisible(false)
                                _turnPaymentOn = false
                                if (currentPayAmountTextBox != null) {
                                    currentPayAmountTextBox!!.setEnabled(true)
                                }
                            }
                        }
                    }
                }
            }

            val paymentTermTextBox = WizardHelper.addNumericTextBoxControl(
                get_context(), valuesPanel, 9, get_document() as BasePersistanceEntityElement,
                "PaymentTerm", res.getString(R.string.TDEPaymentTermLabel),
                false, 0, true, true
            )
            // Editing the term re-runs the currency rules, so typing 0 locks the payment box at
            // once.
            paymentTermTextBox.setOnTextChanged {prepareControlsForValues(_headerCurrencyCombo?.getSelectedText(), currencyLabel, false)}

            WizardHelper.addDatePickerViewControl(
                get_context(), valuesPanel, 10, get_document() as BasePersistanceEntityElement,
                "PaymentDate", res.getString(R.string.TDEPaymentDateLabel),true, true
            )
            // CreateRO is offered only outside both stocktaking variants and when
            // SettlementOfPackagings equals 2, its default.
            if(Variant.getVariant() != ApplicationVariant.MobileStocktakingBest
                && Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab
                && ParameterManager.getInteger(ParameterType.SettlementOfPackagings,2) == 2)
            {
                _createROCheckBox =
                    WizardHelper.addCheckBoxControl(
                        get_context(), valuesPanel, 11, get_document() as BasePersistanceEntityElement,
                        "CreateRO", get_context().resources.getString(R.string.createRO)
                    )

                refreshCreateROCheckBoxVisibility()
            }

            // Attributes sit at position 4, signatures at 5 and the KSeF checkbox at 6 on the
            // page.
            _addAttrsPanel = WizardHelper.createGroupPanel(get_context())
            pagePanel.addControl(_addAttrsPanel, ControlLayoutInfo(4, null))
            addAttributesFiledsIfExist()


            _signaturePanel = WizardHelper.createGroupPanel(get_context())
            pagePanel.addControl( _signaturePanel, ControlLayoutInfo(5, null))


            //KSEF CHECKBOX
            if(ParameterManager.getInteger(ParameterType.SendToKsef,1) == 2)
            {
                if(get_document().getType() != null && get_document().getType()!!.equals(DocumentType.Faktura.value)) {
                    WizardHelper.addCheckBoxControl(get_context(), pagePanel,6, get_document() as BasePersistanceEntityElement,
                        "SendToKsef", get_context().resources.getString(R.string.sendToKsef))
                }
            }

            stepBaseHeader.addControl(pagePanel, ControlLayoutInfo(1, null))


        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return stepBaseHeader
    }

    private fun refreshCreateROCheckBoxVisibility() {
        if (_createROCheckBox != null) {
            // Visibility follows whether the document's packaging assignments pass verification.
            // When hidden, CreateRO is forced to false so a hidden checkbox cannot leave it set.
            val editable = ProductRepository(null).verifyDocumentAssignedPackagings(get_document())

            _createROCheckBox!!.setVisible(editable)

            if (!editable) {
                get_document().setCreateRO(false)
            }
        }
    }

    /**
     * Builds the receipt NIP dialog. Select looks up a customer by the typed NIP: with no match it
     * opens the new-customer form, which receives the NIP; with a match it selects that customer
     * on the combo and the document. Cancel opens the new-customer form.
     */
    private fun createEditBoxDialog(): Dialog {
        val builder: Dialog.Builder = Dialog.Builder(get_context())
        builder.setTitle(res.getString(R.string.onlyNipToReceipt))

        val dialogLayout = LinearLayout(get_context())
        dialogLayout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )

        val textbox = TextBox(get_context())
        textbox.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        textbox.setKeyboardType(KeyboardType.Numeric)
        textbox.textValue = ""
        dialogLayout.addView(textbox)

        builder.setContentView(dialogLayout)
        builder.setTitleIcon(R.drawable.pytanie_white)

        val actionListener = OnClickListener {
            try {
                val text = textbox.getTextValue()
                // An empty or null entry leaves the NIP empty, which skips the lookup and opens an
                // empty customer form.
                NewCustomerSetNIP = ""
                if (text != null && text.length != 0) {
                    NewCustomerSetNIP = text
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            _answerDialog?.dismiss()

            var id = 0

            if (NewCustomerSetNIP.length > 0) {
                // quotes are doubled so the entered text stays a single SQL literal
                val sql =
                        "select max(CustomerId) from dbo_Customer where upper(replace(NIPL,'-',''))=upper(replace('" +
                        NewCustomerSetNIP.replace("'", "''") + "','-',''))"

                try {
                    val obj = DatabaseQueryHelper.ExecuteScalar(sql)
                    // max over no rows gives SQL NULL, which is not an Int and so becomes 0. A
                    // failed query also leaves 0.
                    id = (obj as? Int)?: 0
                } catch (ignored: Exception) {
                }
            }

            if (id == 0) {
                AddNewCustomer()
            } else {
                if (_customerCombo != null) {
                    val data = EntityData()
                    // The combo is refreshed with the found id before CustomerId is set on the
                    // document.
                    data.setValue(Entity(EntityType.Customer.getValue()), "CustomerId", id)

                    val customerComboBoxManager =
                            _customerCombo?.getManager()
                    if (customerComboBoxManager != null) {
                        try {
                            // ustawiam kontrahenta na dokumencie
                            customerComboBoxManager.refresh(data)
                            get_document().setCustomerId(id)

                            Toast.makeText(
                                    get_context(),
                                    res.getString(R.string.CustomerNIPCHoosed)
                                            .toString() + NewCustomerSetNIP, Toast.LENGTH_LONG
                            ).show()
                        } catch (e: Exception) {
                            ExceptionHandler.handleException(e)
                        }
                    }
                }
            }
            true
        }

        builder.setActionButtonText(res.getString(R.string.BSelect))
        builder.setActionButtonStyle(ButtonStyle.Blue)
        builder.setActionButtonListener(actionListener)

        builder.setCancelButtonText(res.getString(R.string.BCancel))
        builder.setCancelButtonStyle(ButtonStyle.Grey)
        builder.setCancelButtonListener(_cancelAnswerDialogClick)

        return builder.create()
    }

    /**
     * Dismisses the NIP dialog if it exists and opens the new-customer form, as Cancel always
     * does.
     */
    protected fun handleCancelAnswerDialog() {
        if (_answerDialog != null) {
            _answerDialog!!.dismiss()
        }
        AddNewCustomer()
    }

    /**
     * Passes the document and BUNDLE_ASS_TYPE through the application container under the
     * AssignmentDetailsList key, then starts the window for a result. It always returns true.
     */
    private fun openBundlesListActivity(): Boolean {
        val application = (get_context() as Activity)
                .application as WaproMobileApplication
        val data = EntityData()
        val entity = Entity(EntityType.Document.getValue())
        data.setValue(entity, "Document", get_document())
        data.setValue(entity, "AssType", BUNDLE_ASS_TYPE)
        application.addContainerData(WindowType.AssignmentDetailsList.getValue(), data)
        (get_context() as Activity).startActivityForResult(
                Intent(get_context(), AssignmentDetailsListActivity::class.java),
                BaseDocumentEditWizard.Companion.BUNDLES_ACTIVITY_REQUSET_CODE
        )
        return true
    }

    /**
     * Same as openBundlesListActivity, but with DEPOSIT_ASS_TYPE and the deposits request code.
     */
    private fun openDepositsListActivity(): Boolean {
        val application = (get_context() as Activity)
                .application as WaproMobileApplication
        val data = EntityData()
        val entity = Entity(EntityType.Document.getValue())
        data.setValue(entity, "Document", get_document())
        data.setValue(entity, "AssType", DEPOSIT_ASS_TYPE)
        application.addContainerData(WindowType.AssignmentDetailsList.getValue(), data)
        (get_context() as Activity).startActivityForResult(
                Intent(get_context(), AssignmentDetailsListActivity::class.java),
                BaseDocumentEditWizard.Companion.DEPOSITS_ACTIVITY_REQUSET_CODE
        )
        return true
    }

    /**
     * Clearing the flag before re-running the next action makes the details branch skip bundles
     * and go on to the deposit check, which uses the cached result.
     */
    override fun onBundlesCompleted() {
        _bundlesNeeded = false
        try {
            get_wizard().handleNextClicked()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Clearing the flag lets the re-run next action return the details result and leave the
     * details step.
     */
    override fun onDepositsCompleted() {
        _depositsNeeded = false
        try {
            get_wizard().handleNextClicked()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
}
