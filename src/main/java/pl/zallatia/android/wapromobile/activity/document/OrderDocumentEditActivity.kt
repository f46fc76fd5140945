/*
 * Builds and drives the edit wizard for DocumentType.ZamowienieOdb, ZamowienieDost, Offer and REM
 * documents: a customer-and-warehouse step, a detail-lines step, a header step and a placeholder
 * summary step. The init block picks the step indices from header-only mode and the application
 * variant, adds the steps, and installs one OnSwitchClicked handler that runs per-step logic each
 * time Next is pressed. On the details step that handler can hold the wizard while bundle and
 * deposit checks run on an executor, and it opens AssignmentDetailsListActivity when needed;
 * onBundlesCompleted and onDepositsCompleted then press Next again from code. On the header step
 * it validates attributes, may run an AI remarks call off the main thread, and opens the
 * DocumentCard window in place of the wizard's own last step. The contact, delivery form and
 * delivery address combos are added later into panels that createBaseHeaderStep builds, so the
 * header step must exist before the details step is left.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.ElementDescription
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IControlContainer
import ZallaTia.Common.SortDirection
import ZallaTia.Common.SortSpecification
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.ComboBox.ComboBoxManager
import ZallaTia.Controls.Dialog.Dialog
import ZallaTia.Controls.Label
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.Panel
import ZallaTia.Controls.TextBox.NumericTextBox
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
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.math.BigDecimal
import java.util.Arrays
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import pl.zallatia.android.opt.domain.model.DocumentDetailAttributeService
import pl.zallatia.android.opt.presentation.activity.AssignmentDetailsListActivity
import pl.zallatia.android.opt.presentation.control.DocumentDetailAttributeControl
import pl.zallatia.android.opt.presentation.control.OnActionTextClickListener
import pl.zallatia.android.opt.presentation.shared.CustomExecutorService
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.customer.CustomerChooseListener
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilterFactory
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarksParam
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress
import pl.zallatia.android.wapromobile.entity.docRemarks.DocRemarksService
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentPriority
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.document.HdrDiscountMode
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.Product
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.customer.DeliveryAddressRepository
import pl.zallatia.android.wapromobile.repository.datarepository.currency.CurrencyListRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.repository.route.RouteDetailRepository
import pl.zallatia.android.wapromobile.service.MessageService
import pl.zallatia.android.wapromobile.utils.manager.AIManager
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager

/**
 * The two menu items, when not null, are placed at the top of both the customer page and the
 * header page. A non-null _activity turns on the speech-service focus hooks on the remarks fields,
 * and its presence is what the fifth base-class argument receives. A non-null _menuErrors also
 * makes init open the options menu 100 ms after construction.
 */
class OrderDocumentEditActivity(
    context: Context,
    wizard: Wizard,
    document: Document,
    onlyHeader: Boolean,
    private var _menuDelete: MenuItem?,
    private var _menuErrors: MenuItem?,
    private val _activity: DocumentEditActivity?,
    listener: OnActionTextClickListener?
) : BaseDocumentEditWizard(context, wizard, document, onlyHeader, _activity != null, listener) {

    /**
     * Set once in init from createBaseHeaderStep. The header-step branch of the Next handler
     * force-unwraps it, so it must be built before that handler can run. It is public to read but
     * can only be set from inside this class.
     */
    var stepBaseHeader: Step? = null
        private set
    /**
     * Stays null when a document received for edit is shown in low-memory customer-list mode. In
     * that case refreshCustomerCombo does nothing.
     */
    private var _customerCombo: ComboBox? = null
    /**
     * Created only when the wizard is not header-only. stepOneFunc force-unwraps it, so
     * stepOneFunc must never be reached in header-only mode; the -1 step index set in init keeps
     * the Next handler from calling it.
     */
    private var _stepChoseUserAndWarehouse: Step? = null
    /**
     * Currency combo on the header page, created only when hideCurrency is 1. The currency combo
     * on the customer page copies each new selection into this one, so the two pages stay in step.
     */
    private var _currencyComboHeader: ComboBox? = null
    /**
     * Exists only when the warehouse combo is enabled and the document is a ZamowienieOdb or
     * ZamowienieDost. When the first step is left, its checked state decides what is saved under
     * "rememberedWarehouseForOrders".
     */
    private var _checkBoxRememberWarehouse: CheckBox? = null
    /**
     * Holds one DocumentDetailAttributeService per attribute defined for the DocOrder card. The
     * list is created on the first attribute, so it stays null when none are defined. Header-step
     * Next validates the entries and copies their values into the document.
     */
    private var _attrServicelList: MutableList<DocumentDetailAttributeService>? = null
    /**
     * The three currency text boxes are created only when hideCurrency is 1.
     * prepareControlsForValues reaches them through safe calls, so it works even while they are
     * still null.
     */
    var currencyWorthNetTextBox: NumericTextBox? = null
    var currencyWorthGrossTextBox: NumericTextBox? = null
    var currentPayCurrencyAmountTextBox: NumericTextBox? = null
    /**
     * Added on the first Next from the details step, into worthPanel at index 0.
     * refreshComboBoxContact does nothing until then.
     */
    private var _contactCombo: ComboBox? = null
    /**
     * Exists only for ZamowienieOdb in the MobileTrader variant when
     * AllowPaymentFormOnOrderDocument is 1. Otherwise refreshComboBoxPaymentForm does nothing.
     */
    private var _paymentFormCombo: ComboBox? = null
    /**
     * _addAttrsPanel, worthPanel and _numberDatePanel are all built by createBaseHeaderStep. The
     * delivery combos are appended to the end of _numberDatePanel, and the contact combo goes into
     * worthPanel.
     */
    private var _addAttrsPanel: Panel? = null
    private var worthPanel: Panel? = null
    private var _numberDatePanel: Panel? = null
    /**
     * Rebuilt with the current CustomerId each time the details step is left. It only reaches the
     * contact combo as a filter when that combo is first created.
     */
    private var customerContactEntityData: EntityData? = null
    /**
     * Checks the KAdresyDostaw add right before calling addDeliveryAddress. The check passes a
     * null buffer, so a refusal here is silent; addDeliveryAddress repeats the check and shows the
     * reason as a toast.
     */
    private val _addDeliveryAddressListener = View.OnClickListener { v ->
        try {
            val definitionRepository = AccessDefinitionRepository(null)
            if (definitionRepository.CheckAccessDefinition(
                    AccessCode.KAdresyDostaw,
                    AccessRange.KDodawanie, null, null
                )
            ) addDeliveryAddress()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }
    /**
     * The delivery address combo is rebuilt by addComboBox and refreshDeliveryAddressComboBox.
     * Each rebuild assumes the old combo is the last child of _numberDatePanel.
     */
    private var _deliveryAddressComboBox: ComboBox? = null
    private var _deliveryFormComboBox: ComboBox? = null
    /**
     * Once true, addComboBox removes the last child of _numberDatePanel before adding a new
     * address combo, so repeated calls replace the combo rather than stacking copies.
     */
    private var _isDeliveryComboBoxInitialized = false
    /**
     * Adding a customer needs the KKontrahenci add right. If the check fails, the reason it writes
     * into durationBuffer is shown as a toast.
     */
    private val _onClickButtonNewCustomer = View.OnClickListener {
        try {
            val repository = AccessDefinitionRepository(null)
            val durationBuffer = StringBuffer()
            if (repository.CheckAccessDefinition(
                    AccessCode.KKontrahenci,
                    AccessRange.KDodawanie, null, durationBuffer
                )
            ) {
                val application = (get_context() as Activity).application as WaproMobileApplication

                // Tells the application which kind of customer the edit window should create.
                // Document types other than the two orders set neither flag.
                if (_document.type == DocumentType.ZamowienieOdb.value) {
                    application.RequestRecipient = true
                } else if (_document.type == DocumentType.ZamowienieDost.value) {
                    application.RequestSupplier = true
                }
                // The result comes back to the hosting activity under CustomerRequestCode.
                application.startActivityForResult(get_context(), WindowType.CustomerEdit, CustomerRequestCode)
            } else Toast.makeText(get_context(), durationBuffer, Toast.LENGTH_LONG).show()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }
    /**
     * Delegates to addCustomerContact, which does nothing while the document has no customer.
     */
    private val _onClickButtonNewContact = View.OnClickListener { addCustomerContact() }

    /**
     * Called when the bundle list returns. Clearing _bundlesNeeded makes the details branch of the
     * Next handler skip bundles, so the Next pressed from code moves on to deposits or onward.
     */
    override fun onBundlesCompleted() {
        // Przejdź do Summary
        _bundlesNeeded = false
        try {
            get_wizard().handleNextClicked()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Same resume path for deposits. With both flags cleared, the details branch falls through to
     * its own result and the wizard advances.
     */
    override fun onDepositsCompleted() {
        // Przejdź do Summary
        _depositsNeeded = false
        try {
            get_wizard().handleNextClicked()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * The document and BUNDLE_ASS_TYPE reach the list through application container data keyed by
     * the AssignmentDetailsList window type, not through the Intent. This method always returns
     * true, and its callers negate that so the wizard stays on the details step.
     */
    private fun openBundlesListActivity(): Boolean {
        val app = (get_context() as Activity).application as WaproMobileApplication
        val containerData = EntityData()
        val docEntity = Entity(EntityType.Document.value)
        containerData.setValue(docEntity, "Document", _document)
        containerData.setValue(docEntity, "AssType", BUNDLE_ASS_TYPE)
        app.addContainerData(WindowType.AssignmentDetailsList.value, containerData)
        (get_context() as Activity).startActivityForResult(
            Intent(get_context(), AssignmentDetailsListActivity::class.java),
            BUNDLES_ACTIVITY_REQUSET_CODE
        )
        return true
    }

    /**
     * Same as openBundlesListActivity but with DEPOSIT_ASS_TYPE and
     * DEPOSITS_ACTIVITY_REQUSET_CODE. The same container key is used, so only the last call's data
     * is pending at any time.
     */
    private fun openDepositsListActivity(): Boolean {
        val app = (get_context() as Activity).application as WaproMobileApplication
        val containerData = EntityData()
        val docEntity = Entity(EntityType.Document.value)
        containerData.setValue(docEntity, "Document", _document)
        containerData.setValue(docEntity, "AssType", DEPOSIT_ASS_TYPE)
        app.addContainerData(WindowType.AssignmentDetailsList.value, containerData)
        (get_context() as Activity).startActivityForResult(
            Intent(get_context(), AssignmentDetailsListActivity::class.java),
            DEPOSITS_ACTIVITY_REQUSET_CODE
        )
        return true
    }

    /**
     * The order matters here. The customer listener and the step indices come first, then each
     * step is built and added at its index, and the Next handler is installed last because it
     * reads every index and step.
     */
    init {
        // When the document's customer changes, the audited payment-form filter and both delivery
        // combos are refreshed to match the new customer.
        val onValueChangeelementListener = OnValueChange {
            this@OrderDocumentEditActivity.refreshComboBoxPaymentForm()
            this@OrderDocumentEditActivity.refreshDeliveryComboBoxesOnCustomerChange()
        }
        _document.setOnCustomerChange(onValueChangeelementListener)
        // In header-only mode there are just the header (0) and summary (1) steps. Setting the
        // other two indices to -1 keeps the customer and details branches of the Next handler from
        // ever matching.
        if (_onlyHeader) {
            _stepsCount = 2
            _chooseUserStepIndex = -1
            _detailsStepIndex = -1
            _baseHeaderStepIndex = 0
            _fakeSummaryStepIndex = 1
        } else {
            //Step wyboru kontrahenta i magazynu
            _stepChoseUserAndWarehouse = createChoseUserAndWarehouseStep()
            // This flag is true only for ZamowienieOdb or Offer when ShowOnStockByDefault is set.
            // It is passed to createDetailsStep.
            var brWithStockRemain = false
            if ((DocumentType.getType(_document.type ?: -1)
                    == DocumentType.ZamowienieOdb) || (DocumentType.getType(_document.type ?: -1) == DocumentType.Offer)
            ) {
                brWithStockRemain = ParameterManager.getBoolean(ParameterType.ShowOnStockByDefault)
            }
            // A postponed order opened in the MobileStorekeeper variant is moved to status 10
            // straight away, and a toast tells the user the status changed.
            if (_document.status == DocumentStatus.KPostponed.value) {
                if (_document.type == DocumentType.ZamowienieDost.value || _document.type == DocumentType.ZamowienieOdb.value) {
                    if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper) {
                        _document.setStatus(10)
                        Toast.makeText(
                            get_context(),
                            get_context().resources.getString(R.string.orderShangedStatus),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            //Step "Pozycje dokumentu zamówienia
            setRememberingFilterData(
                ArrayList(Arrays.asList("ActivePromotion", "StockAvailable", "WarehouseName", "CategoryId")))
            val stepDetails = createDetailsStep(
                " ",
                brWithStockRemain
            )

            //Ustawienie indeksu stepów
            if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper) {
                // MobileStorekeeper has no customer step. The details step is first, and
                // stepOneFunc is called here because no first-step Next will load the lines. The
                // customer step object is still built, since stepOneFunc validates it.
                _stepsCount = 3
                _chooseUserStepIndex = -1
                _detailsStepIndex = 0
                _baseHeaderStepIndex = 1
                _fakeSummaryStepIndex = 2
                stepOneFunc()
            } else {
                // In the other variants the customer step is added at the _chooseUserStepIndex
                // inherited from the base class.
                get_wizard().addControl(
                    _stepChoseUserAndWarehouse, ControlLayoutInfo(
                        _chooseUserStepIndex, null
                    )
                )
            }
            get_wizard().addControl(stepDetails, ControlLayoutInfo(_detailsStepIndex, null))
        }

        //Stworzenie stepu nagłówka dokumentu:
        stepBaseHeader = createBaseHeaderStep()
        // In header-only mode the header becomes the Begin step. The signature panel is cleared
        // and refilled once here, because no first-step Next will do it.
        if (_onlyHeader) {
            stepBaseHeader!!.setStepType(StepType.Begin)
            if (_signaturePanel != null) _signaturePanel!!.removeAllViews()
            addCustomerSignatureComboBox(null)
        }

        // Add step "Podsumowanie"
        val stepSummary = createFakeEndStep(get_context().resources.getString(R.string.docSum))
        stepSummary.setStepType(StepType.End)
        get_wizard().addControl(stepBaseHeader, ControlLayoutInfo(_baseHeaderStepIndex, null))
        get_wizard().addControl(stepSummary, ControlLayoutInfo(_fakeSummaryStepIndex, null))

        // Dla dokumentu otrzymanego do edycji bez pozycji wyświetlamy ostrzeżenie
        if (_document.status == DocumentStatus.KReceivedForEdit.value
            && !_document.hasDetails()
        ) {
            showMessageDialog(
                WaproDictionary.WarningDialogTitle,
                get_context().resources.getString(R.string.warehouseNotSignedToUser),
                null,
                WaproDictionary.BackButtonText,
                null
            )
        }
        // Returning true lets the wizard advance and returning false keeps it on the current step.
        // Each branch below handles the step that Next was pressed on.
        val onSwitchToNextClickedelementListener = OnSwitchClicked {

            // Loaded lazily because stepOneFunc force-unwraps _appConfig when it reads
            // SortByDocumentPos.
            if (_appConfig == null) {
                _appConfig =
                    pl.zallatia.android.wapromobile.Application.getInstance().application.appConfigurationPrefs
                _appConfig!!.loadPreferences()
            }

            // containerData and docEntity are built on every press but only used by the header
            // branch, when it opens the summary.
            var result = true
            val cStepIndex: Int = get_wizard().currentStepIndex
            val containerData = EntityData()
            val docEntity = Entity(EntityType.Document.value)
            // AllowedWriteToRemarks is 1 only for order or offer documents received for edit (see
            // createBaseHeaderStep). Remarks pass through removeFromDescriptionValidationText on
            // every step change and are written back only when the text changed.
            if (AllowedWriteToRemarks != 0) {
                val textWithoutAutom: String? = _document.remarks
                val text: String? = _document.removeFromDescriptionValidationText(
                    textWithoutAutom,
                    SeparatorInRemarks
                )
                if (textWithoutAutom != text) {
                    _document.remarks = text
                }
            }
            // Leaving the customer step loads the detail lines, then rebuilds the signature combo
            // so it matches the customer just chosen.
            if (cStepIndex == _chooseUserStepIndex) {
                stepOneFunc()
                try {
                    if (_signaturePanel != null) _signaturePanel!!.removeAllViews()
                    addCustomerSignatureComboBox(null)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
                // The two remember-warehouse branches are mutually exclusive. A checked box saves
                // warehouseId for order types (0 if null), and an unchecked box writes 0, which
                // createChoseUserAndWarehouseStep reads as "nothing remembered".
                if (_checkBoxRememberWarehouse != null && _checkBoxRememberWarehouse!!.isChecked) {
                    if (_document.type == DocumentType.ZamowienieOdb.value || _document.type == DocumentType.ZamowienieDost.value) {
                        val sprefs = SharedPreferencesManager(
                            get_context(),
                            "appData"
                        )
                        sprefs.putInt("rememberedWarehouseForOrders", _document.warehouseId ?: 0)
                    }
                }
                if (_checkBoxRememberWarehouse != null && !_checkBoxRememberWarehouse!!.isChecked) {
                    val sprefs = SharedPreferencesManager(
                        get_context(),
                        "appData"
                    )
                    sprefs.putInt("rememberedWarehouseForOrders", 0)
                }
            } else if (cStepIndex == _detailsStepIndex) {
                // The result starts from isDetailsCorrect. The bundle and deposit branches below
                // may return earlier with false.
                result = isDetailsCorrect()
                // For a KIncorrect document, a line is removed when its product has warehouse lock
                // true, the line is not New, and its userQuantity compares equal to zero. For
                // example, a saved line with quantity 0.00 matches, because compareTo ignores
                // scale, while a null quantity does not match.
                if (_document.status == DocumentStatus.KIncorrect.value) {
                    val documentDetailList: List<DocumentDetail> = _document.documentDetailsList
                    val toDeletePositions: MutableList<DocumentDetail> = ArrayList()
                    for (dd in documentDetailList) {
                        val w: ProductWarehouse? = dd.productWarehouse
                        val p: Product? = w?.product
                        val productWithWarehouseLocked =
                            w != null && p != null && java.lang.Boolean.TRUE == p.getWarehouseLock()
                        if (productWithWarehouseLocked && dd.getState() !== EntityState.New
                            && dd.userQuantity?.compareTo(BigDecimal.ZERO) == 0
                        ) {
                            toDeletePositions.add(dd)
                        }
                    }
                    // Lines are collected first and deleted afterwards, so the list is not changed
                    // while it is being iterated. A failed persist is reported, but that line is
                    // still removed from memory.
                    for (dd in toDeletePositions) {
                        try {
                            dd.setState(EntityState.Deleted)
                            dd.persist()
                        } catch (ex: Exception) {
                            ExceptionHandler.handleException(ex)
                        }
                    }
                    (documentDetailList as MutableList<DocumentDetail>).removeAll(toDeletePositions)
                }
                // Runs after the incorrect lines are removed, so the technical remarks are built
                // from the lines that remain.
                if (AllowedWriteToRemarks > 0) {
                    _document.setTechRemarks(_document.validateToMuchOrderForDescription(_document.remarks, SeparatorInRemarks))
                }
                // Offers label the contact as OrderPerson, and both order types use
                // ContactPerson2.
                if (_document.type == DocumentType.Offer.value
                    || _document.type == DocumentType.ZamowienieOdb.value
                    || _document.type == DocumentType.ZamowienieDost.value
                ) {
                    var contactLabel = get_context().resources.getString(R.string.OrderPerson)
                    if (_document.type != DocumentType.Offer.value) contactLabel =
                        get_context().resources.getString(R.string.ContactPerson2)
                    customerContactEntityData = EntityData()
                    val customerContactEntity = Entity(EntityType.CustomerContact.value)
                    customerContactEntityData!!.setValue(
                        customerContactEntity,
                        "CustomerId",
                        _document.customerId
                    )
                    // The contact combo is created only once. Later passes through this branch
                    // rebuild customerContactEntityData but do not refresh the combo's filter.
                    if (_contactCombo == null) {
                        if (worthPanel != null) {
                            _contactCombo = WizardHelper.addRepositoryComboBoxWithButtonControl(
                                get_context(),
                                worthPanel,
                                0,
                                _document,
                                "ContactId",
                                RepositoryType.CustomerContactList,
                                contactLabel,
                                "Name",
                                "ContactId",
                                false,
                                get_context().resources.getString(R.string.RDButtonContactLabel),
                                customerContactEntityData,
                                _onClickButtonNewContact
                            )
                        }
                    }

                    //Jeżeli dokument jest powiązany z trasą, która ma zdefiniowaną osobę kontaktową, to
                    // predefiniowana jest ta osoba kontaktowa
                    val routeId: Int? = _document.routeId
                    // When the document belongs to a route with a contact person, that person is
                    // preselected in the contact combo.
                    if (routeId != null && routeId > 0) {
                        val routeDetailRepository = RouteDetailRepository(null)
                        val customerContactId: Int? = routeDetailRepository.getRouteContactId(routeId)
                        if (customerContactId != null && customerContactId > 0) {
                            _contactCombo!!.setSelectedValue(customerContactId)
                        }
                    }
                }

                // Dla zamówienia odbiorcy dodajemy combobox formy dostawy i adresu dostawy
                if (_document.type == DocumentType.ZamowienieOdb.value) {
                    if (_deliveryFormComboBox == null) {
                        addDeliveryFormComboBox()
                    }
                    if (_deliveryAddressComboBox == null) {
                        addComboBox()
                    }
                }
                // Bundles are handled only when Bundling is 3, and deposits only when DepositSale
                // is 3; each parameter defaults to 1. Each one also needs its "needed" flag, which
                // the completion callbacks clear.
                if (result) {
                    val bundlingValue: Int = ParameterManager.getInteger(ParameterType.Bundling, 1)
                    val depositValue: Int = ParameterManager.getInteger(ParameterType.DepositSale, 1)
                    val documentBundlesEnabled = bundlingValue == 3
                    val documentDepositsEnabled = depositValue == 3
                    if ((documentBundlesEnabled && _bundlesNeeded) ||
                        (documentDepositsEnabled && _depositsNeeded)
                    ) {
                        // First pass: a snapshot is captured and the product ids are collected.
                        // The repository lookups run on a single-thread executor while the handler
                        // returns false, holding the wizard. The second lambda stores the results
                        // and marks them checked, so the next Next takes the cached else branch.
                        if (!_bundlesExistChecked) {
                            captureUserBaseSnapshot()
                            val productUniqueIdList = getProductUniqueIdList(_document)
                            var bundlesExist = false
                            var depositsExist = false
                            val service: ExecutorService = Executors.newSingleThreadExecutor()
                            val customService = CustomExecutorService(
                                service,
                                get_context() as AppCompatActivity,
                                null,
                                0,
                                null
                            )
                            customService.execute(
                                {
                                    // An exception here is swallowed and leaves both flags false,
                                    // so the lists are skipped and the document continues without
                                    // them.
                                    try {
                                        val productRepository =
                                            ProductRepository(null)
                                        if (documentBundlesEnabled && _bundlesNeeded) {
                                            bundlesExist =
                                                productRepository.isAnyBundleExists(productUniqueIdList)
                                        }
                                        if (documentDepositsEnabled && _depositsNeeded) {
                                            depositsExist = productRepository.isAnyDepositExists(productUniqueIdList)
                                        }
                                    } catch (ex: Exception) {
                                    }
                                },
                                {
                                    _anyBundlesExist = bundlesExist
                                    _anyDepositsExist = depositsExist
                                    _bundlesExistChecked = true

                                    // Tu trzeba sprawdzić czy są pakiety oraz kaucje, jeżeli nie ma żadnego pakietu lub żadnej kaucji, to trzeba
                                    // przejść do Summary (zrobić nexta przez kod)
                                    try {
                                        // Bundles are checked before deposits. Opening a list ends
                                        // this callback, and the completion callback later presses
                                        // Next, which re-enters the handler.
                                        if (documentBundlesEnabled && _bundlesNeeded) {
                                            if (_anyBundlesExist) {
                                                openBundlesListActivity()
                                                return@execute
                                            } else {
                                                // Nie ma żadnego produktu w Pakiecie. Tworzenie dokumentu bez otwierania listy
                                                _bundlesNeeded = false
                                            }
                                        }
                                        if (documentDepositsEnabled && _depositsNeeded) {
                                            if (_anyDepositsExist) {
                                                openDepositsListActivity()
                                                return@execute
                                            } else {
                                                // Nie ma żadnej kaucji. Tworzenie dokumentu bez otwierania listy
                                                _depositsNeeded = false
                                            }
                                        }

                                        //Wszystkie pakiety i kaucje zostały dodanie do zamówienia. Można kontynuować edycję dokumentu
                                        get_wizard().handleNextClicked()
                                    } catch (e: Exception) {
                                        ExceptionHandler.handleException(e)
                                    }
                                })
                            // The executor is shut down right after the task is submitted.
                            // Already-submitted work still runs.
                            customService.shutdown()
                            // Na razie nie można kontynuować, czekamy na wywołanie new Runnable
                            return@OnSwitchClicked false
                        } else {
                            // Later passes reuse the cached results. For example, with Bundling at
                            // 3, DepositSale at 1 and bundles present, the first Next opens the
                            // bundle list, and onBundlesCompleted then clears the flag so this
                            // branch passes through.
                            if (documentBundlesEnabled && _bundlesNeeded) {
                                if (_anyBundlesExist) {
                                    return@OnSwitchClicked !openBundlesListActivity()
                                } else {
                                    // Nie ma żadnego produktu w Pakiecie. Tworzenie dokumentu bez otwierania listy
                                    _bundlesNeeded = false
                                }
                            }
                            if (documentDepositsEnabled && _depositsNeeded) {
                                if (_anyDepositsExist) {
                                    return@OnSwitchClicked !openDepositsListActivity()
                                } else {
                                    // Nie ma żadnej kaucji. Tworzenie dokumentu bez otwierania listy
                                    _depositsNeeded = false
                                }
                            }
                        }
                    }
                }
            } else if (cStepIndex == _baseHeaderStepIndex) {
                result = if (stepBaseHeader!!.validate()) {
                    // A failing attribute service only shows its message as a toast. The values
                    // are still copied into the document and the flow goes on.
                    if (_attrServicelList != null && _attrServicelList!!.size > 0) {
                        for (service in _attrServicelList!!) {
                            if (!service.validate()) {
                                Toast.makeText(
                                    get_context(),
                                    service.message,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                        updateAttributeValueList(_attrServicelList!!)
                    }
                    // This local _activity is this wizard and hides the constructor's _activity
                    // inside this block.
                    val _activity = this@OrderDocumentEditActivity
                    // A null result means no AI remarks step is configured for this document type,
                    // and the summary opens at once.
                    val aip = _activity.checkAIRemarksFuncIsNeeded(_activity.get_document().getType() ?: -1)
                    val service: ExecutorService = Executors.newSingleThreadExecutor()
                    val customService = CustomExecutorService(
                        service, get_context() as AppCompatActivity, "Trwa połączenie z OpenAI", 1, null
                    )
                    if (aip != null) {
                        // The async call runs unless empty remarks should be skipped and the
                        // remarks are empty. For example, remarks "" with skipEmptyRemarks true
                        // take the synchronous path below.
                        if (aip.skipEmptyRemarks() == false || TextUtils.isEmpty(_activity.get_document().getRemarks()) == false) {
                            customService.execute(
                                {
                                    try {
                                        _activity.AsyncTask(aip)
                                    } catch (ex: Exception) {
                                    }
                                },
                                {
                                    try {
                                        // Runs after the AI call, whether it succeeded or not; any
                                        // exception there is swallowed so the summary still has a
                                        // chance to open.
                                        _activity.AfterAsyncUI(containerData, docEntity)
                                    } catch (ex: Exception) {
                                    }
                                })
                            customService.shutdown()
                            return@OnSwitchClicked false
                        }
                    }
                    // No AI work is needed, so the summary opens immediately on this path.
                    _activity.AfterAsyncUI(containerData, docEntity)
                    false
                } else {

                    // Brakuje jeszcze jakichś pól. Nie można przejść dalej
                    get_wizard().validationError()
                    false
                }
            }
            return@OnSwitchClicked result
        }
        get_wizard().setOnSwitchToNextClicked(onSwitchToNextClickedelementListener)
        if (_menuErrors != null) {
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    (get_context() as BaseActivity).openOptionsMenu()
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
            }, 100)
        }
    }

    /**
     * Runs on the executor's worker thread. Each Toast is posted to the main thread because a
     * Toast needs a looper on the thread that creates it. Without an API key the call is skipped,
     * but errorMsg is still checked.
     */
    private fun AsyncTask(aip: AIRemarksParam) {
        // No network means no AIManager is created. Only the connection toast is posted.
        if (isNetworkAvailable(get_context())) {
            val modelAIManager = AIManager(_document, aip, get_context())
            // With no API key, call is skipped and the missing-key toast is posted, but errorMsg
            // is still read below.
            if (TextUtils.isEmpty(modelAIManager.apiKey) == false) {
                modelAIManager.call()
            } else {
                Handler(Looper.getMainLooper()).post {
                Toast.makeText(get_context(), "Brak klucza api, proszę o podanie klucza w konsoli zarządzającej.", Toast.LENGTH_LONG).show()
                }
            }
            val errorMsg: String? = modelAIManager.errorMsg
            if (errorMsg.isNullOrEmpty() == false) {
                Handler(Looper.getMainLooper()).post {
                Toast.makeText(get_context(), errorMsg, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            Handler(Looper.getMainLooper()).post {
            Toast.makeText(get_context(), "Brak połączenia z internetem", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Sets up the wizard's steps, then packs the document, IsReview false, a title, the step count
     * and the summary index into container data for the DocumentCard window. That window is
     * started for a result with FakeStepType.DOCUMENT_SUMMARY as the request code. containerData
     * is force-unwrapped, so callers must pass a non-null object.
     */
    private fun AfterAsyncUI(
        containerData: EntityData?,
        docEntity: Entity?
    ) {
        get_wizard().setupSteps()
        containerData!!.addEntityElement(docEntity, _document)
        containerData.setValue(docEntity, "IsReview", false)
        containerData.setValue(
            docEntity,
            "Title",
            get_context().resources.getString(R.string.docSum)
        )
        containerData.setValue(docEntity, "StepsCount", _stepsCount)
        containerData.setValue(docEntity, "CurrentStepIndex", _fakeSummaryStepIndex)
        val app: WaproMobileApplication =
            (get_context() as BaseActivity).application as WaproMobileApplication
        app.addContainerData(WindowType.DocumentCard.value, containerData)
        app.startActivityForResult(
            get_context(),
            WindowType.DocumentCard,
            FakeStepType.DOCUMENT_SUMMARY.value
        )
    }

    /**
     * Returns the live list, not a copy, and null when there are no attributes.
     */
    fun getAttributeServiceList(): List<DocumentDetailAttributeService>? {
        return _attrServicelList
    }

    /**
     * Values that are New and still have a null value are left out. The document receives null,
     * not an empty list, when every value is left out. For example, three services where two are
     * New with null values give a list of one.
     */
    private fun updateAttributeValueList(attrServicelList: List<DocumentDetailAttributeService>) {
        var attrValueList: MutableList<AttributeValue>? = null
        for (service in attrServicelList) {
            if (service.attributeValue.getState() === EntityState.New && service.attributeValue.getValue() == null) {
                continue
            }
            if (attrValueList == null) {
                attrValueList = ArrayList()
            }
            attrValueList.add(service.attributeValue)
        }
        _document.setDocAttributeValueList(attrValueList)
    }

    /**
     * Acts only when the "preferences_delivery_address_added" flag is true. The flag is cleared
     * first, so the next call does nothing until it is set again.
     */
    public override fun invalidateListViews() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(get_context())
        if (preferences.getBoolean(
                "preferences_delivery_address_added",
                false
            )
        ) {
            preferences.edit()
                .putBoolean(
                    "preferences_delivery_address_added",
                    false
                )
                .apply()
            // Any open dropdown dialog is dismissed, then the address combo is rebuilt and clicked
            // so the list reopens with the new address in it. Nothing happens while the combo does
            // not exist yet.
            _deliveryAddressComboBox?.let {
                val comboBoxDialog: Dialog? =
                    it.manager.dialog
                if (comboBoxDialog != null) {
                    comboBoxDialog.dismiss()
                }
                try {
                    this@OrderDocumentEditActivity.addComboBox()
                    _deliveryAddressComboBox?.let { comboBox ->
                        comboBox.click()
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        }
    }

    /**
     * Osobna metoda odpowiadająca za zmianę kontrachenta, która aktualizuje adres dostawy,
     * kótry ma aktualnego kontrachena o nowo wybraną z listy
     */
    override fun refreshDeliveryAddressComboBox() {
        // Requires both delivery combos and _numberDatePanel to exist. The old address combo is
        // taken to be the last child of the panel and is removed before the new one is added.
        _deliveryAddressComboBox!!.closeWindow()
        _numberDatePanel!!.removeViewAt(_numberDatePanel!!.childCount - 1)
        val deliveryAddressEntity = Entity(EntityType.DeliveryAddress.value)
        val paramDeliveryAddresEntityData = EntityData()
        paramDeliveryAddresEntityData.setValue(
            deliveryAddressEntity,
            "CustomerId",
            _document.customerId
        )
        val isRequired =
            ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false)
        // hasOnlyOneValue comes from the delivery form combo's rows, not from the address rows.
        // For example, one delivery form row gives true even when the customer has several
        // addresses.
        val hasOnlyOneValue = (_deliveryFormComboBox!!.manager.dataSource.items!!.totalRowCount() == 1)
        // Index 6 + 1 puts the address combo right after the delivery form combo at index 6.
        _deliveryAddressComboBox = WizardHelper.addRepositoryMultiRowComboBoxControlWithApp(
            get_context(),
            _numberDatePanel as IControlContainer?,
            6 + 1,
            _document,
            "DeliveryAddressId",
            RepositoryType.DeliveryAddressList,
            get_context().resources.getString(R.string.DeliveryAdressText),
            "Name",
            "DeliveryAddressId",
            EntityType.DeliveryAddress,
            isRequired,
            null,
            null,
            paramDeliveryAddresEntityData,
            null,
            hasOnlyOneValue,
            (get_context() as BaseActivity).application as WaproMobileApplication
        )
        val manager: ComboBoxManager? = _deliveryAddressComboBox!!.manager
        _deliveryAddressComboBox!!.setRequiredWithoutEnabled(isRequired)
        val definitionRepository1 = AccessDefinitionRepository(null)
        // The add-address menu option appears only for users with the KAdresyDostaw add right.
        if (definitionRepository1.CheckAccessDefinition(
                AccessCode.KAdresyDostaw,
                AccessRange.KDodawanie,
                null,
                null
            )
        ) {
            manager?.setAddDeliveryAddressMenuOption(true, _addDeliveryAddressListener)
        }
        // Opens the selection straight away, so after a customer change the user picks a new
        // address.
        _deliveryAddressComboBox!!.click()
    }

    /**
     * Does nothing without the KAdresyDostaw read right. On the first call it only adds the combo;
     * later calls replace the last child of _numberDatePanel.
     */
    private fun addComboBox() {
        val definitionRepository = AccessDefinitionRepository(null)
        if (definitionRepository.CheckAccessDefinition(
                AccessCode.KAdresyDostaw,
                AccessRange.KOdczyt, null, null
            )
        ) {
            if (this._isDeliveryComboBoxInitialized) {
                _numberDatePanel!!.removeViewAt(_numberDatePanel!!.childCount - 1)
            }
            val deliveryAddressEntity = Entity(EntityType.DeliveryAddress.value)
            val deliveryAddresEntityData = EntityData()
            deliveryAddresEntityData.setValue(
                deliveryAddressEntity,
                "CustomerId",
                _document.customerId
            )
            try {
                val hasOnlyOneValue =
                    (_deliveryFormComboBox!!.manager?.dataSource?.items?.totalRowCount() == 1)
                val isRequired =
                    ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false)
                _deliveryAddressComboBox = WizardHelper.addRepositoryMultiRowComboBoxControlWithApp(
                    get_context(),
                    _numberDatePanel as IControlContainer?,
                    6 + 1,
                    _document,
                    "DeliveryAddressId",
                    RepositoryType.DeliveryAddressList,
                    get_context().resources.getString(R.string.DeliveryAdressText),
                    "Name",
                    "DeliveryAddressId",
                    EntityType.DeliveryAddress,
                    isRequired,
                    null,
                    null,
                    deliveryAddresEntityData,
                    null,
                    hasOnlyOneValue,
                    (get_context() as BaseActivity).application as WaproMobileApplication
                )
                val deliveryAddressRepository = DeliveryAddressRepository(null)
                _deliveryAddressComboBox!!.setRequiredWithoutEnabled(isRequired)
                val customerId: Int? = _document.customerId
                // When the customer has no delivery address at all, clicking the combo opens the
                // add-address flow and not the list.
                if (customerId != null && deliveryAddressRepository.existsDeliveryAddressForCustomer(customerId) == false) {
                    _deliveryAddressComboBox!!.setOnClickListener(_addDeliveryAddressListener)
                }

                // Automatyczne uzupełnienie adresu dostawy z adresu dostawy oznaczonego jako domyślny
                if (hasOnlyOneValue && _document.deliveryAddressId == null) {
                    val defaultDeliveryAddress: DeliveryAddress? =
                        deliveryAddressRepository.findDefault(_document.customerId ?: 0)
                    if (defaultDeliveryAddress != null) {
                        _deliveryAddressComboBox!!.manager!!.setSelectedValue(
                            defaultDeliveryAddress.deliveryAddressId ?: 0
                        )
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
            val manager: ComboBoxManager? = _deliveryAddressComboBox!!.manager
            val definitionRepository1 = AccessDefinitionRepository(null)
            // The add-address menu option is set only when the add right is granted.
            if (definitionRepository1.CheckAccessDefinition(
                    AccessCode.KAdresyDostaw,
                    AccessRange.KDodawanie, null, null
                )
            ) {
                val definitionRepository2 = AccessDefinitionRepository(null)
                if (definitionRepository2.CheckAccessDefinition(
                        AccessCode.KAdresyDostaw,
                        AccessRange.KDodawanie, null, null
                    )
                ) {
                    manager?.setAddDeliveryAddressMenuOption(true, _addDeliveryAddressListener)
                }
            }
            // Set even when creation failed inside the try, so the next call will still remove the
            // panel's last child.
            this._isDeliveryComboBoxInitialized = true
        }
    }

    /**
     * Runs on every customer change. The delivery form selection is cleared and the address list
     * is filtered by the new customer. The address combo stays disabled until a delivery form is
     * picked again, which re-enables it.
     */
    private fun refreshDeliveryComboBoxesOnCustomerChange() {
        try {

            /*
             * Resetuj combobox formy dostawy
             */
            if (_deliveryFormComboBox != null) {
                _deliveryFormComboBox!!.manager.clearSelection()
            }

            /*
             * Odśwież combobox z Adresem Dostawy
             */
            if (_deliveryAddressComboBox != null) {
                val deliveryAddressEntity = Entity(EntityType.DeliveryAddress.value)
                val paramDeliveryAddresEntityData = EntityData()
                paramDeliveryAddresEntityData.setValue(
                    deliveryAddressEntity,
                    "CustomerId",
                    _document.customerId
                )
                _deliveryAddressComboBox!!.manager.refresh(paramDeliveryAddresEntityData)
                _deliveryAddressComboBox!!.isEnabled = false
            }

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Required when RequireDeliveryAddress reads as integer 1. addComboBox reads the same
     * parameter as a boolean.
     */
    private fun addDeliveryFormComboBox() {
        val definitionRepository = AccessDefinitionRepository(null)

        /*
         * Dodajemy combobox z formą dostawy tylko, jeżeli mamy dostęp do adresów dostawy
         * z poziomu odczytu.
         */
        if (definitionRepository.CheckAccessDefinition(
                AccessCode.KAdresyDostaw,
                AccessRange.KOdczyt, null, null
            )
        ) {
            val isRequired =
                ParameterManager.getInteger(ParameterType.RequireDeliveryAddress, 0)
            _deliveryFormComboBox = WizardHelper.addRepositoryMultiRowComboBoxControl(
                get_context(),
                _numberDatePanel as IControlContainer?,
                6,
                _document,
                "DeliveryFormId",
                RepositoryType.DeliveryFormList,
                get_context().resources.getString(R.string.DeliveryFormText),
                "Name",
                "DeliveryFormId",
                EntityType.DeliveryForm,
                (isRequired == 1),
                null, null, null, true
            )
            // Turning off auto-select makes the user pick a delivery form, and that pick is what
            // re-enables the address combo.
            _deliveryFormComboBox!!.manager.setSelectFirstItemIfOnlyOne(false)
            // On each pick the address combo is re-enabled and the customer's default address, if
            // any, is selected. The combo's own selection handling runs last. The address combo
            // must exist by then; the details branch creates it right after this one.
            _deliveryFormComboBox!!.manager.setOnItemSelected(Runnable {
                _deliveryAddressComboBox!!.isEnabled = true
                try {
                    val deliveryAddressRepository = DeliveryAddressRepository(null)
                    val deliveryAddress: DeliveryAddress? = deliveryAddressRepository.findDefault(_document.customerId ?: 0)
                    val manager = _deliveryAddressComboBox!!.manager
                    if (deliveryAddress != null) {
                        manager.setSelectedValue(deliveryAddress.deliveryAddressId ?: 0)
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
                try {
                    _deliveryFormComboBox!!.manager.handleItemSelected()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            })
        }
    }
    /**
     * Needs the KAdresyDostaw add right. It opens the edit window with the document's CustomerId
     * and is not started for a result. A refusal shows the reason written into durationBuffer.
     */
    private fun addDeliveryAddress() {
        val definitionRepository = AccessDefinitionRepository(null)
        val durationBuffer = StringBuffer()
        if (definitionRepository.CheckAccessDefinition(
                AccessCode.KAdresyDostaw,
                AccessRange.KDodawanie, null, durationBuffer
            )
        ) {
            val app: WaproMobileApplication =
                (get_context() as BaseActivity).application as WaproMobileApplication
            val containerObject = EntityData()
            val deliveryAddressEntity = Entity(EntityType.DeliveryAddress.value)
            containerObject.setValue(
                deliveryAddressEntity, "CustomerId", _document.customerId
            )
            app.addContainerData(WindowType.DeliveryAddressEdit.value, containerObject)
            app.startActivity(WindowType.DeliveryAddressEdit)
        } else Toast.makeText(get_context(), durationBuffer, Toast.LENGTH_LONG).show()
    }

    /**
     * Lines load only when the first step validates and either _loadData is set or the document is
     * New. loadData clears _loadData, so later first-step Nexts on a saved document do not load
     * again.
     */
    private fun stepOneFunc() {
        if (_stepChoseUserAndWarehouse!!.validate() && (_loadData || _document.state == EntityState.New)) {
            // The list is first narrowed to selected positions when the document has lines and
            // SortByDocumentPos is off, or when it has no lines but has detail attribute values.
            if ((_document.hasDetails() && !_appConfig!!.getValue("SortByDocumentPos", true)) ||
                _document.WithoutDetails() && _document.hasDetailsAttributeValue()
            ) {
                if (mDetailListComponent != null) {
                    mDetailListComponent!!.filterSelectedPosition(true)
                }
            }
            loadData(false)
        }
    }

    /**
     * Builds a page with the title, a group holding currency (1), rate label (2), customer (2),
     * warehouse (3) and remember checkbox (4), and a second group holding route kind. An exception
     * is handled and the partly built step is still returned.
     */
    private fun createChoseUserAndWarehouseStep(): Step {
        val step = WizardHelper.createStep(
            get_context(),
            get_context().resources.getString(R.string.chooseCustomerTitle),
            get_context().resources.getString(R.string.chooseCustomerTitle)
        )
        try {
            val choseUserPanel = WizardHelper.createPagePanel(get_context())
            if (_menuDelete != null) choseUserPanel.addControl(
                _menuDelete,
                ControlLayoutInfo(-1, 1)
            )
            if (_menuErrors != null) choseUserPanel.addControl(_menuErrors, ControlLayoutInfo(-1, 1))
            step.addControl(choseUserPanel, ControlLayoutInfo(0, null))

            // grid tytuł panel
            WizardHelper.addDocumentTitle(get_context(), choseUserPanel, _document)

            // panel grupowy
            val choseUserFoupPanel = WizardHelper.createGroupPanel(get_context())
            choseUserPanel.addControl(choseUserFoupPanel, ControlLayoutInfo(1, null))

            // listowe: klasyfikacja
            val filterList: MutableList<ComboBox> = ArrayList()
            val filterKeyList: MutableList<String> = ArrayList()
            val classificationFilterRepository = BusinessFilterFactory.createComboFilter(
                get_context(),
                RepositoryType.CustomerClassificationList,
                get_context().resources.getString(R.string.classification),
                "Name", "ClassificationId"
            )
            filterList.add(classificationFilterRepository)
            filterKeyList.add("ClassificationId")

            // filtr grup cenowych
            val customerGroupFilterRepository = BusinessFilterFactory.createComboFilter(
                get_context(),
                RepositoryType.CustomerGroupList,
                get_context().resources.getString(R.string.PriceGr),
                "Name", "GroupId"
            )
            filterList.add(customerGroupFilterRepository)
            filterKeyList.add("GroupId")
            val sort = ArrayList<SortSpecification?>()
            sort.add(
                SortSpecification(
                    ElementDescription("Name"),
                    SortDirection.Ascending
                )
            )

            var containerData = EntityData()
            var customerEntity = Entity(EntityType.Customer.value)

            // New or copied documents filter customers by CustomerTypeId, which is 1 for
            // ZamowienieOdb and Offer, 2 for ZamowienieDost, and null otherwise. Proposals marked
            // for deletion are also excluded.
            if (_document.customerId == null || _document.isCopyDocument) {
                var customerType: Int? = null
                when (DocumentType.getType(_document.type ?: -1)) {
                    DocumentType.ZamowienieOdb, DocumentType.Offer ->
                        customerType = 1
                    DocumentType.ZamowienieDost ->
                        customerType = 2
                    else -> {
                    }
                }
                containerData.setValue(customerEntity, "CustomerTypeId", customerType)
                containerData.setValue(customerEntity, "DeleteProposal", false)
            }
            // The flag is true when no customer is set yet. When a customer is set, it is true
            // only for a copy that lacks customer context. The same value is used further down as
            // the combo's isEnabled.
            val customerReadOnly = if (_document.customerId != null) {
                _document.isCopyDocument && !_document.hasCustomerContext()
            } else {
                true
            }

            // update is true only while the document has no customer.
            val update = _document.customerId == null
            val ordersInCurr: Int = ParameterManager.getInteger(ParameterType.OrdersInCurrency, 0)

            // Dla zamówienia REM nie ma pola walutowego.
            val enablePayAmount: Int =
                if (_document.type == DocumentType.REM.value) 0 else ordersInCurr
            if (enablePayAmount == 1) {
                val _currencyCombo = WizardHelper.addRepositoryComboBoxControl(
                    get_context(),
                    choseUserFoupPanel,
                    1,
                    _document,
                    "CurrencyId",
                    RepositoryType.CurrencyList,
                    get_context().getResources().getString(R.string.ProductCurr),
                    "Symbol",
                    "CurrencyId",
                    true, null, true
                )
                val currencyPriceLabel = WizardHelper.addNumericLabelControl(
                    get_context(),
                    choseUserFoupPanel,
                    2,
                    null,
                    null
                )
                currencyPriceLabel.setGravity(Gravity.START)
                currencyPriceLabel.setPadding(20, 10, 0, 20)
                // A foreign currency is preselected through getCurrencyId, which returns 1 when
                // the symbol is not found.
                if (_document.currencySymbol != null && _document.currencySymbol != "PLN") {
                    _currencyCombo.setSelectedObject(getCurrencyId(_document.currencySymbol))
                }
                // Each currency change toggles the currency fields and copies the choice into the
                // header currency combo, if that combo exists.
                _currencyCombo.addOnSelectedChanged(Runnable {
                    prepareControlsForValues(_currencyCombo.selectedText, currencyPriceLabel)
                    if (_currencyComboHeader != null) _currencyComboHeader!!.setSelectedObject(
                        getCurrencyId(_currencyCombo.selectedText)
                    )
                })
            }
            // Customer Choose
            val sprefs = SharedPreferencesManager(get_context(), "appData")
            val customerListLowMemoryUsageMode = sprefs.getBoolean("customerListLowMemoryUsageMode")

            // W trybie niskiego zużycia pamięci nie dodajemy listy kontrahentów dla dokumentu otrzymanego do edycji
            if (!(_document.status == DocumentStatus.KReceivedForEdit.value && customerListLowMemoryUsageMode)) {
                _customerCombo = WizardHelper.addRepositoryMultiRowComboBoxWithButtonControl(
                    get_context(),
                    choseUserFoupPanel,
                    2,
                    _document,
                    "CustomerId",
                    RepositoryType.CustomerList,
                    get_context().resources.getString(R.string.CustomerLabel),
                    "Name",
                    "CustomerId",
                    EntityType.Customer,
                    true,
                    filterList,
                    filterKeyList,
                    containerData,
                    sort,
                    customerReadOnly,
                    res.getString(R.string.addNewCustTxt),
                    _onClickButtonNewCustomer,
                    update
                )
                _customerCombo!!.setEnableClear(false)
                val l = CustomerChooseListener(get_context(), containerData)
                _customerCombo!!.setOnClickListener(l)
                // For an existing customer the combo shows that customer, and its enabled state is
                // set from customerReadOnly.
                if (_document.customerId != null) {
                    _customerCombo!!.value = _document.customerId
                    _customerCombo!!.isEnabled = customerReadOnly
                }
            }
            val warehouseEntity = Entity(EntityType.Warehouse.value)
            // A fresh container is made here, so the warehouse filter does not carry over the
            // customer filter values.
            containerData = EntityData()
            containerData.setValue(warehouseEntity, "ReadOnly", 0)
            val _warehouseCombo = WizardHelper.addRepositoryComboBoxControl(
                get_context(),
                choseUserFoupPanel,
                3,
                _document,
                "WarehouseId",
                RepositoryType.WarehouseList,
                get_context().resources.getString(R.string.TileWarehousesDescription),
                "Name",
                "WarehouseId",
                true,
                containerData,
                _document.isEnableWarehouse
            )
            _warehouseCombo.setEnableClear(false)
            if (_warehouseCombo.isEnabled && (_document.type == DocumentType.ZamowienieOdb.value || _document.type == DocumentType.ZamowienieDost.value)) {
                _checkBoxRememberWarehouse = WizardHelper.addCheckBoxControl(
                    get_context(),
                    choseUserFoupPanel,
                    4,
                    null,
                    null,
                    get_context().resources.getString(R.string.RememberWarehouseAsk)
                )
                // The checkbox starts checked exactly when a nonzero warehouse id is saved, and
                // that warehouse is preselected.
                _checkBoxRememberWarehouse!!.isChecked =
                    sprefs.getInt("rememberedWarehouseForOrders", 0) != 0
                if (sprefs.getInt("rememberedWarehouseForOrders", 0) != 0) {
                    _warehouseCombo.setSelectedValue(
                        sprefs.getInt(
                            "rememberedWarehouseForOrders",
                            0
                        )
                    )
                }
            }

            val choseUserRouteKindGroupPanel = WizardHelper.createGroupPanel(
                get_context()
            )
            choseUserPanel.addControl(choseUserRouteKindGroupPanel, ControlLayoutInfo(2, null))
            val _routeKindCombo = WizardHelper.addRepositoryComboBoxControl(
                get_context(),
                choseUserRouteKindGroupPanel,
                0,
                _document,
                "RouteKindId",
                RepositoryType.RouteKindList,
                get_context().resources.getString(R.string.RouteKindLabelV),
                "RouteName",
                "RouteKindId",
                true,
                null,
                true
            )
            _routeKindCombo.setEnableClear(false)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return step
    }

    /**
     * Metoda odświeża listę kontaktów.
     */
    fun refreshComboBoxContact(contactId: Int?) {
        if (_contactCombo != null) {
            val contactEntityData = EntityData()
            val customerContactEntity = Entity(EntityType.CustomerContact.value)
            contactEntityData.setValue(
                customerContactEntity,
                "CustomerId",
                _document.customerId
            )
            _contactCombo!!.manager.refresh(contactEntityData)
            if (contactId != null) {
                _document.contactId = contactId
            }
        }
    }

    /**
     * Scans every currency and keeps the last symbol match. Falls back to 1 when nothing matches
     * or the matching id is null; for example, a symbol missing from the list gives 1.
     */
    private fun getCurrencyId(curName: String?): Int {
        var currencyId = 1
        val currencyList = CurrencyListRepository(null).getCurrencyList()
        for (c in currencyList) {
            if (curName == c.symbol) {
                currencyId = c.currencyId ?: 1
            }
        }
        return currencyId
    }

    /**
     * For PLN the rate label and the three currency boxes are hidden. Otherwise they are shown,
     * the label displays the document's currencyConverter, and the document recalculates its
     * values.
     */
    private fun prepareControlsForValues(currencySymbol: String?, currencyPriceLabel: Label?) {
        if (FinancialDocument.isPLN(currencySymbol)) {
            currencyPriceLabel?.setVisible(false)
            currentPayCurrencyAmountTextBox?.setVisible(false)
            currencyWorthNetTextBox?.setVisible(false)
            currencyWorthGrossTextBox?.setVisible(false)
        } else {
            currencyPriceLabel?.setVisible(true)
            currencyPriceLabel?.setText("Kurs: " + _document.currencyConverter + " zł")
            currentPayCurrencyAmountTextBox?.setVisible(true)
            currencyWorthNetTextBox?.setVisible(true)
            currencyWorthGrossTextBox?.setVisible(true)
            _document.calculateValue()
        }
    }

    /**
     * Builds the header page. _numberDatePanel holds the number, dates, source number, remarks and
     * later the delivery combos; worthPanel holds currency, values, discounts, reservation and
     * payment. Other groups hold postpone, verification, attributes and signature. This method
     * also sets AllowedWriteToRemarks, which the Next handler reads.
     */
    private fun createBaseHeaderStep(): Step {
        val step = WizardHelper.createStep(
            get_context(),
            get_context().resources.getString(R.string.header),
            get_context().resources.getString(R.string.header)
        )
        // True only when ShowPriceViewOnDocumentDetail is 4, and false if reading it throws. When
        // true, the net and gross value boxes are not added.
        val showAmountAddedToCompletedOrder = try {
            val showAmountAddedToCompletedOrderA =
                ParameterManager.getInteger(ParameterType.ShowPriceViewOnDocumentDetail)
            showAmountAddedToCompletedOrderA != null && showAmountAddedToCompletedOrderA == 4
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        // True only in the MobileStorekeeper variant for the three order types. It hides the
        // dates, advance payment, discount, reservation and priority fields.
        val isStorekeeper = Variant.getVariant() == ApplicationVariant.MobileStorekeeper && (DocumentType.getType(
            _document.type ?: -1
        ) == DocumentType.ZamowienieOdb || DocumentType.getType(_document.type ?: -1) == DocumentType.ZamowienieDost || DocumentType.getType(
            _document.type ?: -1
        ) == DocumentType.Offer)
        try {
            val panel = WizardHelper.createPagePanel(
                get_context()
            )
            if (_menuDelete != null) panel.addControl(_menuDelete, ControlLayoutInfo(-1, 1))
            if (_menuErrors != null) panel.addControl(_menuErrors, ControlLayoutInfo(-1, 1))
            _numberDatePanel = WizardHelper.createGroupPanel(get_context())
            panel.addControl(_numberDatePanel, ControlLayoutInfo(0, null))
            WizardHelper.addTextBoxControl(
                get_context(),
                _numberDatePanel as IControlContainer?,
                1,
                _document,
                "Number",
                get_context().resources.getString(R.string.DocNumber),
                true,
                _document.isNumberEditable,
                true
            )
            if (!isStorekeeper) {
                // The issue date is editable only when DocCreationDateChange is 2. A value of 4
                // sets a minimum date and 3 sets a maximum date. "Today" comes from the
                // application's currentDate in MobileTrader and from the system clock otherwise.
                val dateParameterValue =
                    ParameterManager.getInteger(ParameterType.DocCreationDateChange, 1)
                val isReadOnly = dateParameterValue != 2
                val issueDateDatePicker = WizardHelper.addDatePickerViewControl(
                    get_context(),
                    _numberDatePanel as IControlContainer?,
                    2,
                    _document,
                    "IssueDate",
                    get_context().resources.getString(R.string.ColumnIsueDateName),
                    true,
                    isReadOnly
                )
                if (dateParameterValue == 4) {
                    issueDateDatePicker.minDate =
                        if (Variant.getVariant() == ApplicationVariant.MobileTrader) pl.zallatia.android.wapromobile.Application.getInstance().application.currentDate else Date(
                            System.currentTimeMillis()
                        )
                }
                if (dateParameterValue == 3) {
                    issueDateDatePicker.maxDate =
                        if (Variant.getVariant() == ApplicationVariant.MobileTrader) pl.zallatia.android.wapromobile.Application.getInstance().application.currentDate else Date(
                            System.currentTimeMillis()
                        )
                }
                // Every change of issue date passes the new date to MessageService for a warning
                // toast. The variant flag given is true for MobileTrader.
                issueDateDatePicker.setOnSelectedChanged {
                    val isStorekeeperLocal = Variant.getVariant() == ApplicationVariant.MobileTrader
                    MessageService.showWarningDateToast(
                        issueDateDatePicker.date,
                        issueDateDatePicker.context,
                        isStorekeeperLocal
                    )
                }
                WizardHelper.addDatePickerViewControl(
                    get_context(),
                    _numberDatePanel as IControlContainer?,
                    3,
                    _document,
                    "CompletionDate",
                    get_context().resources.getString(R.string.realTerm),
                    true,
                    true
                )
            }
            // Offers have no source number field. The last-but-one flag passed to the helper is
            // false only in the MobileStorekeeper variant for order types.
            if (_document.type != DocumentType.Offer.value) {
                val isAddDocDateVisible = (DocumentType.getType(
                    _document.type ?: -1
                ) == DocumentType.ZamowienieOdb || DocumentType.getType(_document.type ?: -1) == DocumentType.ZamowienieDost || DocumentType.getType(
                    _document.type ?: -1
                ) == DocumentType.Offer) && Variant.getVariant() == ApplicationVariant.MobileStorekeeper
                WizardHelper.addTextBoxControl(
                    get_context(),
                    _numberDatePanel as IControlContainer?,
                    4,
                    _document,
                    "SourceDocNumber",
                    if (_document.type != DocumentType.ZamowienieOdb.value) get_context().resources.getString(
                        R.string.numOrderRec
                    ) else get_context().resources.getString(R.string.numOrderCust),
                    false,
                    !isAddDocDateVisible,
                    false
                )
            }

            // Dodanie combo boxa do opisu
            val docRemarksService = DocRemarksService(_document.type ?: 0)
            docRemarksService.createDocRemarksControl(
                get_context(),
                _numberDatePanel as IControlContainer?,
                4,
                _document,
                null
            )
            val uwagi = WizardHelper.addMultiLineTextBoxControl(
                get_context(),
                _numberDatePanel as IControlContainer?,
                4,
                _document,
                "Remarks",
                get_context().resources.getString(R.string._remarksGroupName),
                3,
                false
            )
            // In picking mode, focusing the remarks field stops the speech service and leaving it
            // starts listening again. Each text change posts a clear-focus after 2000 ms, and that
            // clear restarts listening; every keystroke posts another one.
            if (_activity != null) {
                uwagi.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
                    if (_isInPickingMode) {
                        if (hasFocus) {
                            _activity!!.stopSpeechService()
                        } else {
                            _activity!!.startListening()
                        }
                    }
                })
                uwagi.setOnTextChanged { s ->
                    Handler().postDelayed(
                        { uwagi.clearFocus() },
                        2000
                    )
                }
            }
            // When ApplyCustomerRemarksToDocument is 1 and the document has no identity yet, the
            // customer's remarks are appended after a "-" line. The contains check stops a second
            // build of this step from adding them twice. For example, "A" with customer remarks
            // "B" becomes "A\n-\nB".
            val applyRemarksToDocument = ParameterManager.getInteger(ParameterType.ApplyCustomerRemarksToDocument, 0)
            if (applyRemarksToDocument == 1 && _document.identity == null) {
                val customer: Customer? = _document.customer
                if (customer != null && customer.remarks.isNullOrEmpty() == false) {
                    if ((_document.remarks ?: "").contains(customer.remarks!!) == false) {
                        var currentRemarks = ""
                        currentRemarks = _document.remarks ?: ""
                        if (currentRemarks.isNotEmpty()) {
                            currentRemarks += "\n"
                        }
                        currentRemarks += "-\n" + customer.remarks
                        _document.remarks = currentRemarks
                    }
                }
            }
            //Jeżeli to jest dokument do weryfikacji, to pojawia się extra pole z uwagami technicznymi
            if (_document.isDocumentForVerify) {
                // The technical remarks field is disabled. Its focus hooks toggle speech without
                // checking picking mode.
                val techRemarks = WizardHelper.addMultiLineTextBoxControl(
                    get_context(),
                    _numberDatePanel as IControlContainer?,
                    5,
                    _document,
                    "TechRemarks",
                    get_context().resources.getString(R.string.techRemarks),
                    2,
                    false
                )
                techRemarks.isEnabled = false
                if (_activity != null) {
                    techRemarks.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
                        if (hasFocus) {
                            _activity!!.stopSpeechService()
                        } else {
                            _activity!!.startListening()
                        }
                    })
                    techRemarks.setOnTextChanged { s ->
                        Handler().postDelayed(
                            { techRemarks.clearFocus() },
                            2000
                        )
                    }
                }
            }

            // Reset on every build, then set to 1 only for order or offer documents received for
            // edit.
            AllowedWriteToRemarks = 0
            if (_document.type == DocumentType.ZamowienieOdb.value || _document.type == DocumentType.ZamowienieDost.value || _document.type == DocumentType.Offer.value) {
                if (_document.status == DocumentStatus.KReceivedForEdit.value) {
                    AllowedWriteToRemarks = 1
                }
            }
            worthPanel = WizardHelper.createGroupPanel(get_context())
            panel.addControl(worthPanel, ControlLayoutInfo(1, null))
            val ordersInCurr =
                ParameterManager.getInteger(ParameterType.OrdersInCurrency, 0)
            // hideCurrency equal to 1 enables the currency controls. It is forced to 0 for REM
            // documents and for documents received for edit.
            var hideCurrency: Int =
                if (_document.type == DocumentType.REM.value) 0 else ordersInCurr
            if (_document.status == DocumentStatus.KReceivedForEdit.value) hideCurrency =
                0
            var currencyPriceLabel: Label? = null
            if (hideCurrency == 1) {
                _currencyComboHeader = WizardHelper.addRepositoryComboBoxControl(
                    get_context(),
                    worthPanel,
                    1,
                    _document,
                    "CurrencyId",
                    RepositoryType.CurrencyList,
                    get_context().resources.getString(R.string.ColumnFindDocCurrencySymbol),
                    "Symbol",
                    "CurrencyId",
                    true, null, true
                )
                currencyPriceLabel =
                    WizardHelper.addNumericLabelControl(get_context(), worthPanel, 2, null, null)
                currencyPriceLabel.setGravity(Gravity.START)
                currencyPriceLabel.setPadding(20, 10, 0, 20)
                // Same lookup as getCurrencyId: the last matching symbol wins, and the default is
                // 1.
                if (_document.currencySymbol != null && _document.currencySymbol != "PLN") {
                    val currencyRepository = CurrencyListRepository(null)
                    val currencyList = currencyRepository.getCurrencyList()
                    var currencyId = 1
                    for (c in currencyList) {
                        if (_document.currencySymbol == c.symbol) {
                            currencyId = c.currencyId ?: 1
                        }
                    }
                    if (_currencyComboHeader != null) {
                        _currencyComboHeader!!.setSelectedObject(currencyId)
                    }
                }
            }

            // Dla zamówienia REM nie ma pól wartości.
            if (_document.type != DocumentType.REM.value) {
                if (!showAmountAddedToCompletedOrder) {
                    if (hideCurrency == 1) {
                        currencyWorthNetTextBox = WizardHelper.addNumericTextBoxControl(
                            get_context(),
                            worthPanel as IControlContainer?,
                            3,
                            _document,
                            "CurrencyWorthNet",
                            get_context().resources.getString(R.string.nettoCurr),
                            true,
                            2,
                            true,
                            false
                        )
                    }
                    WizardHelper.addNumericTextBoxControl(
                        get_context(),
                        worthPanel as IControlContainer?,
                        4,
                        _document,
                        "WorthNet",
                        get_context().resources.getString(R.string.netto),
                        true,
                        2,
                        false,
                        false
                    )
                    if (hideCurrency == 1) {
                        currencyWorthGrossTextBox = WizardHelper.addNumericTextBoxControl(
                            get_context(),
                            worthPanel as IControlContainer?,
                            5,
                            _document,
                            "CurrencyWorthGross",
                            get_context().resources.getString(R.string.bruttoCurr),
                            true,
                            2,
                            true,
                            false
                        )
                    }
                    WizardHelper.addNumericTextBoxControl(
                        get_context(),
                        worthPanel as IControlContainer?,
                        6,
                        _document,
                        "WorthGross",
                        get_context().resources.getString(R.string.brutto),
                        true,
                        2,
                        false,
                        false
                    )
                }
                if (!isStorekeeper) {
                    // Offers get no advance-payment fields. The foreign-currency advance box
                    // appears only with currency enabled.
                    if (_document.type != DocumentType.Offer.value) {
                        if (hideCurrency == 1) {
                            currentPayCurrencyAmountTextBox = WizardHelper.addNumericTextBoxControl(
                                get_context(),
                                worthPanel as IControlContainer?,
                                8,
                                _document,
                                "CurrentPayCurrencyAmount",
                                get_context().resources.getString(R.string.awansCurr),
                                true,
                                2,
                                true,
                                true
                            )
                        }
                        WizardHelper.addNumericTextBoxControl(
                            get_context(),
                            worthPanel as IControlContainer?,
                            9,
                            _document,
                            "CurrentPayAmount",
                            get_context().resources.getString(R.string.Awans),
                            true,
                            2,
                            false,
                            true
                        )
                    }
                    // Hand edits of the header discount depend on ChangeDiscountByHand.
                    // DiscountMode offers three HdrDiscountMode values.
                    val changeDiscountByHand = ParameterManager.getBoolean(
                        ParameterType.ChangeDiscountByHand
                    )
                    WizardHelper.addNumericTextBoxControl(
                        get_context(),
                        worthPanel as IControlContainer?,
                        10,
                        _document,
                        "Discount",
                        get_context().resources.getString(R.string.discountText),
                        true,
                        2,
                        true,
                        changeDiscountByHand
                    )
                    WizardHelper.addComboBoxControl(
                        get_context(),
                        worthPanel as IControlContainer?,
                        11,
                        _document,
                        "DiscountMode",
                        get_context().resources.getString(R.string.discountMix),
                        arrayOf(
                            get_context().resources.getString(R.string.discMixType1),
                            get_context().resources.getString(R.string.discMixType2),
                            get_context().resources.getString(R.string.discMixType3)
                        ),
                        arrayOf(
                            HdrDiscountMode.KZmienNaWszystkichPozycjach.value,
                            HdrDiscountMode.KZmienGdyObecnyZerowy.value,
                            HdrDiscountMode.KKumulujZObecnym.value
                        ),
                        true
                    )
                }
            }
            // Sets the initial visibility for the stored currency symbol, then re-applies it on
            // every header currency change. hideCurrency 1 guarantees that the combo exists here.
            if (hideCurrency == 1) {
                prepareControlsForValues(_document.currencySymbol, currencyPriceLabel)
                val finalCurrencyPriceLabel: Label? = currencyPriceLabel
                _currencyComboHeader!!.addOnSelectedChanged(Runnable {
                    prepareControlsForValues(
                        _currencyComboHeader!!.selectedText,
                        finalCurrencyPriceLabel
                    )
                })
            }
            if ((DocumentType.getType(_document.type ?: -1)
                    == DocumentType.ZamowienieOdb) && !isStorekeeper
            ) {
                // AutoReservation stores 1 for the first option and 0 for the second. Priority
                // stores DocumentPriority values.
                WizardHelper.addComboBoxControl(
                    get_context(),
                    worthPanel as IControlContainer?,
                    13,
                    _document,
                    "AutoReservation",
                    get_context().resources.getString(R.string.reserv),
                    arrayOf(
                        get_context().resources.getString(R.string.reservAuto),
                        get_context().resources.getString(R.string.reservHand)
                    ),
                    arrayOf(1, 0),
                    true
                )
                WizardHelper.addComboBoxControl(
                    get_context(),
                    worthPanel as IControlContainer?,
                    14,
                    _document,
                    "Priority",
                    get_context().resources.getString(R.string.priority),
                    arrayOf(
                        get_context().resources.getString(R.string.hight),
                        get_context().resources.getString(R.string.middle),
                        get_context().resources.getString(R.string.low)
                    ),
                    arrayOf(
                        DocumentPriority.KPriorityHigh.value,
                        DocumentPriority.KPriorityMedium.value,
                        DocumentPriority.KPriorityLow.value
                    ),
                    true
                )
            }
            var postponeCBox: CheckBox? = null
            // Every type except Offer gets the postpone checkbox. It stays null for offers, which
            // skips the postpone wiring further down.
            if (_document.type != DocumentType.Offer.value) {
                val choseUserPostponeGroupPanel = WizardHelper.createGroupPanel(get_context())
                panel.addControl(choseUserPostponeGroupPanel, ControlLayoutInfo(2, null))
                postponeCBox = WizardHelper.addCheckBoxControl(
                    get_context(),
                    choseUserPostponeGroupPanel,
                    14,
                    _document,
                    "IsPostponeDocument",
                    get_context().resources.getString(R.string.orderLateAsk)
                )
            }
            if (_document.isDocumentForVerify) {
                val choseUserVerifyGroupPanel = WizardHelper.createGroupPanel(get_context())
                panel.addControl(choseUserVerifyGroupPanel, ControlLayoutInfo(3, null))
                val verificationEndedCBox = WizardHelper.addCheckBoxControl(
                    get_context(),
                    choseUserVerifyGroupPanel,
                    15,
                    _document,
                    "VerificationEnded",
                    get_context().resources.getString(R.string.realOnOtherAsk)
                )

                // ComboBox Utworzenie dokumentu po weryfikacji
                val rep = AccessDefinitionRepository(null)
                // The first option is always InvalidDocType. Other document types are added only
                // where the user has the matching add right. Faktura also needs
                // TradeDocumentVerifiedOffer to be 1 or a variant other than MobileStorekeeper.
                // ZamowienieDost offers PW and PZ instead.
                var docTypes: Array<String>
                var docTypeValues: Array<Int>
                if (_document.type != DocumentType.ZamowienieDost.value) {
                    val _tradeDocVerifyOfferParam: Int =
                        ParameterManager.getInteger(ParameterType.TradeDocumentVerifiedOffer, 1)
                    val docTypesList: MutableList<String> = ArrayList()
                    val docTypeValuesList: MutableList<Int> = ArrayList()
                    docTypesList.add(get_context().resources.getString(R.string.brak))
                    docTypeValuesList.add(DocumentType.InvalidDocType.value)
                    if (rep.CheckAccessDefinition(
                            AccessCode.KAccMagWZ,
                            AccessRange.KDodawanie,
                            null,
                            null
                        )
                    ) {
                        docTypesList.add(get_context().resources.getString(R.string.onlyDocWz))
                        docTypeValuesList.add(DocumentType.Wz.value)
                    }
                    if (rep.CheckAccessDefinition(
                            AccessCode.KAccFaktury,
                            AccessRange.KDodawanie,
                            null,
                            null
                        )
                        && (_tradeDocVerifyOfferParam == 1 || Variant.getVariant() != ApplicationVariant.MobileStorekeeper)
                    ) {
                        docTypesList.add(get_context().resources.getString(R.string.FVplusWZ))
                        docTypeValuesList.add(DocumentType.Faktura.value)
                    }
                    if (rep.CheckAccessDefinition(
                            AccessCode.KAccMagMW,
                            AccessRange.KDodawanie,
                            null,
                            null
                        )
                    ) {
                        docTypesList.add(get_context().resources.getString(R.string.onlyDocMW))
                        docTypeValuesList.add(DocumentType.Mw.value)
                    }
                    if (rep.CheckAccessDefinition(
                            AccessCode.KAccMagRW,
                            AccessRange.KDodawanie,
                            null,
                            null
                        )
                    ) {
                        docTypesList.add(get_context().resources.getString(R.string.onlyDocRW))
                        docTypeValuesList.add(DocumentType.RW.value)
                    }
                    docTypes = docTypesList.toTypedArray()
                    docTypeValues = docTypeValuesList.toTypedArray()
                } else {
                    val docTypesList: MutableList<String> = ArrayList()
                    val docTypeValuesList: MutableList<Int> = ArrayList()
                    docTypesList.add(get_context().resources.getString(R.string.brak))
                    docTypeValuesList.add(DocumentType.InvalidDocType.value)
                    if (rep.CheckAccessDefinition(
                            AccessCode.KAccMagPW,
                            AccessRange.KDodawanie,
                            null,
                            null
                        )
                    ) {
                        docTypesList.add(get_context().resources.getString(R.string.DocPW))
                        docTypeValuesList.add(DocumentType.PW.value)
                    }
                    if (rep.CheckAccessDefinition(
                            AccessCode.KAccMagPZ,
                            AccessRange.KDodawanie,
                            null,
                            null
                        )
                    ) {
                        docTypesList.add(get_context().resources.getString(R.string.DocPZ))
                        docTypeValuesList.add(DocumentType.PZ.value)
                    }
                    docTypes = docTypesList.toTypedArray()
                    docTypeValues = docTypeValuesList.toTypedArray()
                }
                val createAdditionalDocumentsAfterVerificationCombo =
                    WizardHelper.addComboBoxControl(
                        get_context(),
                        choseUserVerifyGroupPanel,
                        17,
                        _document,
                        "CreateAdditionalDocumentsAfterVerification",
                        get_context().resources.getString(R.string.createAddDoc),
                        docTypes,
                        docTypeValues,
                        true
                    )
                // The follow-up document combo stays hidden until VerificationEnded is checked.
                // The scroll is posted so it runs after the combo has been laid out.
                createAdditionalDocumentsAfterVerificationCombo.setVisible(false)
                verificationEndedCBox.setOnCheckedChangeListener { buttonView, isChecked ->
                    createAdditionalDocumentsAfterVerificationCombo.setVisible(isChecked)
                    if (isChecked) {
                        step.post(Runnable {
                            step.scrollTo((choseUserVerifyGroupPanel.getY() + createAdditionalDocumentsAfterVerificationCombo.getY()).toInt())
                        })

                        try {
                            // If WZ or FV cannot be created for an order, the choice is reset to
                            // InvalidDocType and locked. If they can, the choice is reset but left
                            // editable. A ZamowienieOdb that cannot create them also has its
                            // technical remarks rebuilt.
                            val canCreateWZorFV = _document.canCreateWZorFV()
                            if (!canCreateWZorFV && (_document.type == DocumentType.ZamowienieOdb.value || _document.type == DocumentType.ZamowienieDost.value)) {
                                try {
                                    createAdditionalDocumentsAfterVerificationCombo.manager.setSelectedValue(
                                        DocumentType.InvalidDocType.value
                                    )
                                    createAdditionalDocumentsAfterVerificationCombo.isEnabled =
                                        false
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else if (_document.type == DocumentType.ZamowienieDost.value || _document.type == DocumentType.ZamowienieOdb.value) {
                                createAdditionalDocumentsAfterVerificationCombo.manager.setSelectedValue(
                                    DocumentType.InvalidDocType.value
                                )
                            }

                            if (!canCreateWZorFV) {
                                if (_document.type == DocumentType.ZamowienieOdb.value) {
                                    try {
                                        createAdditionalDocumentsAfterVerificationCombo.manager.setSelectedValue(
                                            DocumentType.InvalidDocType.value
                                        )
                                        createAdditionalDocumentsAfterVerificationCombo.isEnabled =
                                            false
                                        if (AllowedWriteToRemarks > 0) {
                                            _document.setTechRemarks(
                                                _document.validateToMuchOrderForDescription(
                                                    _document.remarks,
                                                    SeparatorInRemarks
                                                )
                                            )
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // Unchecking resets the choice to InvalidDocType and unlocks the combo for the
                    // next time it is shown.
                    if (isChecked == false) {
                        try {
                            createAdditionalDocumentsAfterVerificationCombo.manager.setSelectedValue(
                                DocumentType.InvalidDocType.value
                            )
                            createAdditionalDocumentsAfterVerificationCombo.isEnabled = true
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                if (postponeCBox != null) {
                    if (_document.type == DocumentType.ZamowienieDost.value || _document.type == DocumentType.ZamowienieOdb.value) {
                        // For orders, postponing hides the verification checkbox and unchecks it,
                        // so a postponed order cannot also end verification.
                        postponeCBox.setOnCheckedChangeListener { buttonView, isChecked ->
                            verificationEndedCBox.setVisible(!isChecked)
                            if (isChecked) {
                                verificationEndedCBox.isChecked = false
                            }
                        }
                    }
                    // A document received for edit always starts with postpone unchecked.
                    if (_document.status == DocumentStatus.KReceivedForEdit.value) {
                        postponeCBox.isChecked = false
                    }
                }
            }
            if (_document.type == DocumentType.ZamowienieOdb.value
                && Variant.getVariant() == ApplicationVariant.MobileTrader
            ) {
                val paymentFormOnOrdersEnabled = ParameterManager.getInteger(ParameterType.AllowPaymentFormOnOrderDocument, 0) == 1
                if (paymentFormOnOrdersEnabled) {
                    val isPaymentAuditSet =
                        ParameterManager.getBoolean(ParameterType.AuditOfPayments)
                    val cd = EntityData()
                    var type = RepositoryType.PaymentFormListActive
                    // With AuditOfPayments set, the audited list is filtered by the customer's
                    // default payment form. refreshComboBoxPaymentForm keeps that filter current
                    // when the customer changes.
                    if (isPaymentAuditSet) {
                        val entity = Entity(EntityType.PaymentForm.value)
                        val customer: Customer? = _document.customer
                        cd.setValue(entity, "PaymentFormId", customer?.defPaymentFormId)
                        type = RepositoryType.PaymentFormListAudited
                    }
                    _paymentFormCombo = WizardHelper.addRepositoryComboBoxControl(
                        get_context(),
                        worthPanel,
                        17,
                        _document,
                        "PaymentFormId",
                        type,
                        res.getString(R.string.TDEPaymentFormLabel),
                        "Name",
                        "PaymentFormId",
                        true,
                        cd, true
                    )
                    WizardHelper.addNumericTextBoxControl(
                        get_context(),
                        worthPanel as IControlContainer?,
                        18,
                        _document,
                        "PaymentTerm",
                        res.getString(R.string.TDEPaymentTermLabel),
                        false,
                        0,
                        true,
                        true
                    )
                }
            }
            _addAttrsPanel = WizardHelper.createGroupPanel(get_context())
            panel.addControl(_addAttrsPanel, ControlLayoutInfo(4, null))
            // Attribute controls must exist before header Next, which validates _attrServicelList.
            addAttributesFiledsIfExist()
            // _signaturePanel is cleared and refilled by init and by first-step Next.
            _signaturePanel = WizardHelper.createGroupPanel(get_context())
            panel.addControl(_signaturePanel, ControlLayoutInfo(5, null))
            step.addControl(panel, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return step
    }

    /**
     * Does nothing without a customer. Otherwise it opens contact editing for that customer, with
     * FakeStepType.CUSTOMER_CONTACT as the request code.
     */
    private fun addCustomerContact() {
        if (_document.customerId != null) {
            val application: WaproMobileApplication =
                pl.zallatia.android.wapromobile.Application.getInstance().application
            val containerData = EntityData()
            val customerContactEntity = Entity(EntityType.CustomerContact.value)
            containerData.setValue(
                customerContactEntity,
                "CustomerId",
                _document.customerId
            )
            application.addContainerData(WindowType.CustomerContactEdit.value, containerData)
            application.startActivityForResult(
                get_context(),
                WindowType.CustomerContactEdit,
                FakeStepType.CUSTOMER_CONTACT.value
            )
        }
    }

    /**
     * Refreshes the list only when the combo exists and payment audit is on, because only the
     * audited list is filtered by the customer's default form.
     */
    private fun refreshComboBoxPaymentForm() {
        if (_paymentFormCombo != null && ParameterManager.getBoolean(ParameterType.AuditOfPayments)) {
            val paymentFormEntityData = EntityData()
            val paymentFormEntity = Entity(EntityType.PaymentForm.value)
            val customer: Customer? = _document.customer
            paymentFormEntityData.setValue(
                paymentFormEntity,
                "PaymentFormId",
                customer?.defPaymentFormId
            )
            _paymentFormCombo!!.manager.refresh(paymentFormEntityData)
        }
    }

    /**
     * A null warehouse is passed as 0. _loadData is cleared even when there is no detail list
     * component.
     */
    public override fun loadData(addNewItem: Boolean) {
        if (mDetailListComponent != null) {
            mDetailListComponent!!.loadData(
                _document.warehouseId ?: 0,
                null,
                null,
                null,
                addNewItem
            )
        }
        _loadData = false
    }

    /**
     * For a saved document, stored DocOrder attribute values are loaded into the document first.
     * Each defined attribute then gets a service, using document id 0 when unsaved, and takes the
     * first value with the same attribute id. With no attributes defined, an empty container is
     * added and the service list stays null.
     */
    private fun addAttributesFiledsIfExist() {
        val documentId: Int? = _document.documentId
        val attributeRepository = AttributeRepository(null)
        val availableAttrList: List<Attribute> =
            attributeRepository.getAttributeListForCardType(
                AppCardIdentifier.DocOrder.value.toString()
            )
        val attributeValueRepository = AttributeValueRepository(null)
        if (documentId != null) {
            _document.setDocAttributeValueList(
                attributeValueRepository.getAttributeValueList(
                    AppCardIdentifier.DocOrder, documentId
                )
            )
        }
        val control = Panel(get_context())
        control.orientation = LinearLayout.VERTICAL
        control.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        for (i in availableAttrList.indices) {
            val attr = availableAttrList[i]
            if (_attrServicelList == null) {
                _attrServicelList = ArrayList()
            }

            // Zachowanie wartości atrybutu
            val service = DocumentDetailAttributeService(
                AppCardIdentifier.DocOrder.value, documentId ?: 0
            )
            service.attribute = attr
            val _attrValueList = _document.getDocAttributeValueList()
            if (_attrValueList != null && _attrValueList.size > 0) {
                for (value in _attrValueList) {
                    if (value.getAttributeId() == attr.getAttributeId()) {
                        service.attributeValue = value
                        break
                    }
                }
            }
            _attrServicelList!!.add(service)
            val _att = DocumentDetailAttributeControl(get_context(), service, true)
            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            params.setMargins(15, 10, 15, 0)
            _att.layoutParams = params
            control.addView(
                _att,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
            // Each pass sets the container's layout params again, so the last attribute's
            // MATCH_PARENT params are the ones left in place.
            control.layoutParams = params
        }
        _addAttrsPanel!!.addView(control)
    }

    /**
     * Rebuilds the customer filter exactly as the customer step did. A customer chosen later on a
     * new document therefore drops the type filter.
     */
    public override fun refreshCustomerCombo() {
        if (_customerCombo != null) {
            val containerData = EntityData()
            val customerEntity = Entity(EntityType.Customer.value)
            if (_document.customerId == null || _document.isCopyDocument) {
                var customerType: Int? = null
                when (DocumentType.getType(_document.type ?: -1)) {
                    DocumentType.ZamowienieOdb, DocumentType.Offer -> customerType = 1
                    DocumentType.ZamowienieDost -> customerType = 2
                    else -> {
                    }
                }
                containerData.setValue(customerEntity, "CustomerTypeId", customerType)
                containerData.setValue(customerEntity, "DeleteProposal", false)
            }
            _customerCombo!!.manager.refresh(containerData)
        }
    }

    /**
     * Does nothing while there is no detail list component.
     */
    public override fun duplicatePosition(documentDetail: DocumentDetail) {
        if (mDetailListComponent != null) {
            mDetailListComponent!!.duplicatePosition(documentDetail)
        }
    }
}
