/*
 * Runs a multi-step wizard for editing a warehouse document. The full layout has a customer and
 * warehouse step, a line-item details step, a header step and an end step. When the wizard is
 * opened for the header alone (except for Mw documents), only the header and end steps are built.
 * The constructor builds the steps and registers one OnSwitchClicked handler that the wizard calls
 * on each Next press. That handler dispatches on the current step index to validate, reload lines,
 * prune lines, run bundle and deposit checks, and finally open the document summary window.
 * Delivery form and address combo boxes are created lazily on the header panel and rebuilt on
 * customer change or after an address is added.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.ElementDescription
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.SortDirection
import ZallaTia.Common.SortSpecification
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Wizard.OnSwitchClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.StepType
import ZallaTia.Controls.Wizard.Wizard
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.math.BigDecimal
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
import pl.zallatia.android.wapromobile.Configuration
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
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarksParam
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.docRemarks.DocRemarksService
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerRepository
import pl.zallatia.android.wapromobile.repository.customer.DeliveryAddressRepository
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.WarehouseRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.repository.query.WarehouseListQuery
import pl.zallatia.android.wapromobile.service.MessageService
import pl.zallatia.android.wapromobile.utils.manager.AIManager
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager

/**
 * Takes the two menu items so each page panel can host them, and an optional DocumentEditActivity
 * used for speech control and position updates; whether that activity is non-null is also passed
 * to the base as a flag.
 */
class WarehouseDocumentEditActivity(context: Context, wizard: Wizard, document: Document, onlyHeader: Boolean, menuDelete: MenuItem?, menuErrors: MenuItem?, activity: DocumentEditActivity?,
                                    listener: OnActionTextClickListener?) : BaseDocumentEditWizard(context, wizard, document, onlyHeader, activity != null, listener) {

    /**
     * Runs the same handler the wizard uses for its Next button, so its side effects (reloading,
     * pruning, opening other windows) happen before wizard.nextClicked(false) is called.
     */
    fun nextClicked(){
        val clicked = _switchToNextClicked;
        clicked.clicked();
        get_wizard().nextClicked(false);
    }

    /**
     * Created only by addDeliveryFormComboBox, on the first Next from the details step of a Wz, Su
     * or RW document; staying null until then is what makes that creation happen once.
     */
    private var _deliveryFormComboBox: ComboBox? = null;
    private val _stepBaseHeader: Step;
    /**
     * Rebuilt in place by addComboBox and refreshDeliveryAddressComboBox; each rebuild removes the
     * last child of _numberDatePanel, which is expected to be this combo.
     */
    private var _deliveryAddressComboBox: ComboBox? = null;
    /**
     * Set after the first addComboBox pass; later passes use it to know that an old address combo
     * sits at the end of _numberDatePanel and must be removed before a new one is added.
     */
    private var _isDeliveryComboBoxInitialized: Boolean = false;
    /**
     * Stays null for Mw and REM documents, and for a document received for edit when the
     * low-memory customer list mode is on; every use goes through a safe call.
     */
    private var _customerCombo: ComboBox? = null;
    /**
     * Null until addAttributesFiledsIfExist finds at least one attribute definition; afterwards it
     * holds one service per attribute, in the order the repository returned the definitions.
     */
    private var _attrServicelList: MutableList<DocumentDetailAttributeService>? = null;
    /**
     * Group panel at index 0 of the header page holding number, date and remarks, and later the
     * delivery form combo (index 6) and delivery address combo (index 7).
     */
    private var _numberDatePanel: Panel? = null;
    private var _addAttrsPanel: Panel? = null;
    /**
     * Assigned at the very start of init, before createChoseUserAndWarehouseStep passes it to the
     * customer combo's add-new button.
     */
    private val _onClickButtonNewCustomer: View.OnClickListener;
    private val _menuDelete: MenuItem?;
    private val _menuErrors: MenuItem?;
    /**
     * Null when the wizard shows only the header; the chooser branch of the Next handler checks
     * for this before validating.
     */
    private var _stepChoseUserAndWarehouse: Step? = null;
    private var _activity: DocumentEditActivity? = null;

    /**
     * Returns the field itself, so callers see later additions to the list and edits to its
     * services.
     */
    val attributeServiceList: List<DocumentDetailAttributeService>?
        get() = _attrServicelList

    val stepBaseHeader: Step
        get() = _stepBaseHeader

    /**
     * Runs on the executor's worker thread. That thread has no Looper, so each Toast is posted to
     * the main thread.
     */
    private fun AsyncTask(aip: AIRemarksParam) {
        // Checks the network first, then whether AIManager has an API key; call() runs only when
        // the key is non-null and non-empty. errorMsg is read after either key branch, so any
        // message it holds is shown whether or not call() ran.
        if (this.isNetworkAvailable(get_context())){
            val manager = AIManager(get_document(),aip,get_context());
            if (manager.apiKey == null || manager.apiKey.length == 0) {
                Handler(Looper.getMainLooper()).post {
                Toast.makeText(get_context(), "Brak klucza api, proszę o podanie klucza w konsoli zarządzającej.", Toast.LENGTH_LONG).show();
                }
            }
            else {
                manager.call();
            }
            if (!manager.errorMsg.isNullOrEmpty()) {
                Handler(Looper.getMainLooper()).post {
                Toast.makeText(get_context(), manager.errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            Handler(Looper.getMainLooper()).post {
            Toast.makeText(get_context(), "Brak połączenia z internetem",Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Stores entityData in the application container under the DocumentCard window key, then
     * starts that window for result with the summary request code; the data has to be stored
     * before the start call.
     */
    private fun AfterAsyncUI(app: WaproMobileApplication, entityData: EntityData?) {
        app.addContainerData(WindowType.DocumentCard.getValue(), entityData);
        app.startActivityForResult(get_context(), WindowType.DocumentCard, FakeStepType.DOCUMENT_SUMMARY.value);
    }

    /**
     * Serves both as the address combo's click handler when the customer has no addresses and as
     * its add-address menu option. This access check passes no message buffer, so a denial here is
     * silent; addDeliveryAddress repeats the check with a buffer.
     */
    private val _addDeliveryAddressListener: View.OnClickListener = View.OnClickListener {
        try {
            var deliveryAddressAccessDef = AccessDefinitionRepository(null);
            if(deliveryAddressAccessDef.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KDodawanie,null, null)) {
                addDeliveryAddress()
            }
        }
        catch (ex: Exception) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * The Boolean goes back to the wizard. The chooser branch always returns true, the details
     * branch returns the detail check unless it has handed control to a worker task or a list
     * screen, the header branch always returns false because it opens the summary window itself,
     * and any other step returns true.
     */
    private val _switchToNextClicked = object : OnSwitchClicked {
        override fun clicked() : Boolean {
                // The app configuration is loaded lazily on the first Next press and kept in the
                // base-class field for later presses.
                if(_appConfig == null){
                    _appConfig = Application.getInstance().application.appConfigurationPrefs
                    _appConfig?.loadPreferences()
                }

                // The step index picks the branch; entityData and documentEntity are only filled
                // in by the header branch.
                val currentStepIndex = get_wizard().getCurrentStepIndex()
                val entityData = EntityData()
                val documentEntity = Entity(EntityType.Document.value)

                // A failed validation only skips the reload, and the branch still returns true. A
                // reload happens when the base _loadData flag is set or the document is new.
                if (currentStepIndex == this@WarehouseDocumentEditActivity._chooseUserStepIndex) {
                    if (_stepChoseUserAndWarehouse!== null && _stepChoseUserAndWarehouse!!.validate())
                    {
                        if (this@WarehouseDocumentEditActivity._loadData || this@WarehouseDocumentEditActivity.get_document().getState() == EntityState.New)
                        {
                            // Unless SortByDocumentPos reads as true (the default passed when it
                            // is missing), a document that already has lines gets its list
                            // filtered to selected positions before loading.
                            if (this@WarehouseDocumentEditActivity.get_document().hasDetails() && this@WarehouseDocumentEditActivity._appConfig?.getValue("SortByDocumentPos", true) != true){
                                this@WarehouseDocumentEditActivity.mDetailListComponent?.filterSelectedPosition(true)
                            }
                            // loadData clears _loadData, so a second pass through this step on an
                            // existing document does not reload.
                            this@WarehouseDocumentEditActivity.loadData(false);
                        }
                    }
                    return true
                } else if (currentStepIndex == this@WarehouseDocumentEditActivity._detailsStepIndex) {
                    // Resets the trade document type to -1, the same id the header's trade
                    // document combo uses for its empty entry.
                    this@WarehouseDocumentEditActivity.get_document().setDocType_docWh(-1)
                    // isDetailsCorrect runs before the pruning below, so its result reflects the
                    // lines as they stood, including any zero-quantity locked lines about to be
                    // deleted.
                    val result = this@WarehouseDocumentEditActivity.isDetailsCorrect();
                    if (this@WarehouseDocumentEditActivity.get_document().status != null && this@WarehouseDocumentEditActivity.get_document().status == DocumentStatus.KIncorrect.value)
                    {
                        val details = this@WarehouseDocumentEditActivity.get_document().documentDetailsList
                        // Only applies to documents in the incorrect status. It deletes saved
                        // lines whose product has warehouseLock and whose userQuantity equals
                        // BigDecimal.ZERO. New lines are left alone. The comparison ignores
                        // scale, so a quantity of 0.00 also matches.
                        var detailsList = details!!.filter { detail ->  detail.productWarehouse?.product?.warehouseLock == true && detail.state != EntityState.New && detail.userQuantity?.compareTo(BigDecimal.ZERO) == 0}
                        // Each matching line is marked Deleted and persisted on its own; a failure
                        // is reported and the loop goes on. Afterwards every matching line is
                        // removed from the in-memory list, but only if that list is actually
                        // mutable.
                        for (documentDetail in detailsList) {
                            try
                            {
                                documentDetail.state = EntityState.Deleted
                                documentDetail.persist()
                            } catch (ex: Exception) {
                                ExceptionHandler.handleException(ex);
                            }
                        }
                        (details as? MutableList<DocumentDetail>)?.removeAll(detailsList)
                    }
                    // Wz, Su and RW documents get the delivery combos on the header panel.
                    // addDeliveryFormComboBox runs first so that addComboBox can read the delivery
                    // form row count.
                    if (this@WarehouseDocumentEditActivity.get_document().type == DocumentType.Wz.value ||
                            this@WarehouseDocumentEditActivity.get_document().type == DocumentType.Su.value ||
                            this@WarehouseDocumentEditActivity.get_document().type == DocumentType.RW.value){
                        // The null checks make each combo get created once per wizard; later
                        // passes keep the existing ones.
                        if (this@WarehouseDocumentEditActivity._deliveryFormComboBox == null) {
                                this@WarehouseDocumentEditActivity.addDeliveryFormComboBox()
                        }
                        if (this@WarehouseDocumentEditActivity._deliveryAddressComboBox == null) {
                            this@WarehouseDocumentEditActivity.addComboBox();
                        }
                    }
                    try{
                        // The signature panel is cleared and refilled on every pass through this
                        // step; a failure there is reported and does not stop the step.
                        this@WarehouseDocumentEditActivity._signaturePanel?.removeAllViews()
                        this@WarehouseDocumentEditActivity.addCustomerSignatureComboBox(null)
                    } catch (ex: Exception) {
                        ExceptionHandler.handleException(ex);
                    }
                    // AllowedWriteToRemarks is set by createBaseHeaderStep. When it is positive,
                    // TechRemarks is recomputed from the current remarks here as well as when the
                    // header is built.
                    if (AllowedWriteToRemarks > 0)
                    {
                        this@WarehouseDocumentEditActivity.get_document().setTechRemarks(this@WarehouseDocumentEditActivity.get_document().validateToMuchOrderForDescription(this@WarehouseDocumentEditActivity.get_document().remarks, SeparatorInRemarks));
                    }
                    if (result)
                    {
                        // Bundle and deposit checks run only when the detail check passed, when
                        // the respective parameter (default 1) equals 3, and when the base flag
                        // says they are still needed.
                        val bundlingParam = ParameterManager.getInteger(ParameterType.Bundling, 1);
                        val depositSaleParam = ParameterManager.getInteger(ParameterType.DepositSale, 1);
                        if ((bundlingParam == 3 && this@WarehouseDocumentEditActivity._bundlesNeeded) || (depositSaleParam == 3 && this@WarehouseDocumentEditActivity._depositsNeeded))
                        {
                            // First pass: the existence lookup runs on a worker and this press
                            // returns false. The completion callback stores the results, marks
                            // them checked, and then either opens the matching list or, when
                            // nothing exists, clears the need flag and calls handleNextClicked so
                            // this handler runs again on the cached results.
                            if (!this@WarehouseDocumentEditActivity._bundlesExistChecked)
                            {
                                this@WarehouseDocumentEditActivity.captureUserBaseSnapshot()
                                // Null product ids are dropped, so the repository lookups receive
                                // only real ids; an empty list is passed through as is.
                                val productUniqueIdList = this@WarehouseDocumentEditActivity.getProductUniqueIdList(this@WarehouseDocumentEditActivity.get_document()).filterNotNull()
                                var anyDepositsExist = false
                                var anyBundlesExist = false
                                // A fresh single-thread executor is made for each press and is
                                // shut down right after this one task is queued.
                                val executorService = CustomExecutorService(Executors.newSingleThreadExecutor(), this@WarehouseDocumentEditActivity.get_context() as AppCompatActivity, null, 0, null)
                                executorService.execute({
                                    try {
                                        val productRepository = ProductRepository(null)
                                        if (bundlingParam == 3 && this@WarehouseDocumentEditActivity._bundlesNeeded)
                                        {
                                            anyBundlesExist = productRepository.isAnyBundleExists(productUniqueIdList)
                                        }
                                        if (depositSaleParam == 3 && this@WarehouseDocumentEditActivity._depositsNeeded)
                                        {
                                            anyDepositsExist = productRepository.isAnyDepositExists(productUniqueIdList)
                                        }
                                    } catch (ex: Exception) {
                                        // a failed lookup is treated as no bundles or deposits
                                    }
                                }, Runnable {
                                    // The lookup results reach the base fields only through these
                                    // captured locals; both start false, so a skipped lookup
                                    // counts as nothing found.
                                    this@WarehouseDocumentEditActivity._anyBundlesExist = anyBundlesExist
                                    this@WarehouseDocumentEditActivity._anyDepositsExist = anyDepositsExist
                                    this@WarehouseDocumentEditActivity._bundlesExistChecked = true
                                    try {
                                        if (bundlingParam == 3 && this@WarehouseDocumentEditActivity._bundlesNeeded)
                                        {
                                            // Bundles take precedence: when both bundles and
                                            // deposits exist, the bundle list opens first and
                                            // deposits are handled on a later pass.
                                            if (this@WarehouseDocumentEditActivity._anyBundlesExist)
                                            {
                                                this@WarehouseDocumentEditActivity.openBundlesListActivity()
                                                return@Runnable
                                            } else {
                                                this@WarehouseDocumentEditActivity._bundlesNeeded = false
                                            }
                                        }
                                        if (depositSaleParam == 3 && this@WarehouseDocumentEditActivity._depositsNeeded)
                                        {
                                            if (this@WarehouseDocumentEditActivity._anyDepositsExist)
                                            {
                                                this@WarehouseDocumentEditActivity.openDepositsListActivity()
                                                return@Runnable
                                            } else {
                                                this@WarehouseDocumentEditActivity._depositsNeeded = false
                                            }
                                        }
                                        // Reached only when neither list was opened. It re-enters
                                        // this handler, which now sees the need flags cleared and
                                        // returns the detail result.
                                        this@WarehouseDocumentEditActivity.get_wizard().handleNextClicked()
                                    } catch (ex: Exception) {
                                        ExceptionHandler.handleException(ex)
                                    }
                                })
                                // The answer arrives later through the completion callback; for
                                // now the press is refused with false.
                                executorService.shutdown()
                                return false
                            }
                            // On later passes _bundlesExistChecked is already true and the cached
                            // results are used. Example: bundles and deposits both exist. The
                            // first pass opens the bundle list, and onBundlesCompleted clears
                            // _bundlesNeeded and re-runs Next. This path then opens the deposit
                            // list. After onDepositsCompleted, the next pass skips both blocks and
                            // returns result.
                            if (bundlingParam == 3 && this@WarehouseDocumentEditActivity._bundlesNeeded)
                            {
                                if (this@WarehouseDocumentEditActivity._anyBundlesExist)
                                {
                                    // openBundlesListActivity always returns true, so this path
                                    // always stops on the step while the list is open;
                                    // openDepositsListActivity below behaves the same way.
                                    if (this@WarehouseDocumentEditActivity.openBundlesListActivity()) {
                                        return false
                                    }
                                } else {
                                    this@WarehouseDocumentEditActivity._bundlesNeeded = false
                                }
                            }
                            if (depositSaleParam == 3 && this@WarehouseDocumentEditActivity._depositsNeeded)
                            {
                                if (this@WarehouseDocumentEditActivity._anyDepositsExist)
                                {
                                    if (this@WarehouseDocumentEditActivity.openDepositsListActivity()) {
                                        return false
                                    }
                                } else {
                                    this@WarehouseDocumentEditActivity._depositsNeeded = false
                                }
                            }
                        }
                    }
                    return result
                } else if (currentStepIndex == this@WarehouseDocumentEditActivity._baseHeaderStepIndex) {
                    // Before validating, the header branch copies the attribute services into the
                    // document and rebuilds docAttributeValueList from them.
                    this@WarehouseDocumentEditActivity.get_document().setAttrServiceList(this@WarehouseDocumentEditActivity._attrServicelList)
                    val list = this@WarehouseDocumentEditActivity._attrServicelList
                    if (list != null && !list.isNullOrEmpty()) {
                        this@WarehouseDocumentEditActivity.updateAttributeValueList(list)
                    }
                    if (this@WarehouseDocumentEditActivity.stepBaseHeader.validate())
                    {
                        // setupSteps runs before the summary data is built. StepsCount and
                        // CurrentStepIndex come from the base fields, for example 2 and 1 when
                        // only the header is edited.
                        this@WarehouseDocumentEditActivity.get_wizard().setupSteps()
                        val app = (this@WarehouseDocumentEditActivity.get_context() as BaseActivity).application as WaproMobileApplication;
                        entityData.addEntityElement(documentEntity, this@WarehouseDocumentEditActivity.get_document())
                        entityData.setValue(documentEntity, "IsReview", false)
                        entityData.setValue(documentEntity, "Title", res.getString(R.string.WDStepEndTitle))
                        entityData.setValue(documentEntity, "StepsCount", _stepsCount)
                        entityData.setValue(documentEntity, "CurrentStepIndex", _fakeSummaryStepIndex);

                        // checkAIRemarksFuncIsNeeded gets the document type, or 0 when the type is
                        // null; a null result means no remarks processing.
                        val aip = checkAIRemarksFuncIsNeeded(get_document().type ?: 0);

                        val executorService = CustomExecutorService(Executors.newSingleThreadExecutor(), this@WarehouseDocumentEditActivity.get_context() as AppCompatActivity,"Trwa połączenie z OpenAI", 1, null);
                        // The remarks task is skipped when aip says empty remarks are to be
                        // skipped and the document has none. In that case, or when aip is null,
                        // the summary opens at once on the next line outside this block.
                        if (aip != null && !(aip.skipEmptyRemarks() && this@WarehouseDocumentEditActivity.get_document().remarks.isNullOrEmpty())) {
                            // AsyncTask runs in the first lambda and AfterAsyncUI in the second;
                            // an exception from AfterAsyncUI is discarded without being reported.
                            executorService.execute({
                                try {
                                    AsyncTask(aip);
                                } catch (ex: Exception) {
                                    // the summary is shown even if the remarks service fails
                                }
                            }, {
                                try {
                                    AfterAsyncUI(app,entityData)
                                } catch (ex: Exception) {
                                }
                            })
                            executorService.shutdown();
                            // This branch never returns true; the summary window is started here
                            // instead of leaving the move to the wizard.
                            return false
                        }
                        AfterAsyncUI(app, entityData)
                    }
                    else
                        this@WarehouseDocumentEditActivity.get_wizard().validationError()
                    return false
                }
                // Any other step index, including the end step, lets the wizard continue.
                return true
        }
    }

    /**
     * Runs after the property initializers above it, so _switchToNextClicked and
     * _addDeliveryAddressListener already exist when they are registered here. The fields the step
     * builders read (_onClickButtonNewCustomer, both menu items and _activity) are assigned before
     * any step is built.
     */
    init{
        _onClickButtonNewCustomer = View.OnClickListener{
            try {
                val accessRepository = AccessDefinitionRepository(null);
                val message = StringBuffer();
                // The message buffer collects the denial reason, which is shown as a toast when
                // adding customers is refused.
                if (accessRepository.CheckAccessDefinition (AccessCode.KKontrahenci, AccessRange.KDodawanie, null, message))
                {
                    val app = (this.get_context() as Activity).application as WaproMobileApplication;
                    // request code of the customer edit result
                    app.startActivityForResult(get_context(), WindowType.CustomerEdit, CustomerRequestCode);
                }
                else
                {
                    Toast.makeText(this.get_context(), message, Toast.LENGTH_LONG).show();
                }

            } catch (e: Exception) {
                ExceptionHandler.handleException(e);
            }
        }
        _menuDelete = menuDelete
        _menuErrors = menuErrors
        _activity = activity
        // Registers the delivery combo refresh as the document's customer change callback; it
        // changes nothing until the delivery combos exist.
        get_document().setOnCustomerChange({this.refreshDeliveryComboBoxesOnCustomerChange();});
        // Header-only layout (not for Mw) has two steps, header at 0 and summary at 1. The chooser
        // and details indices become -1, so the first two branches of the Next handler match
        // neither of those steps.
        if (_onlyHeader && document.type != DocumentType.Mw.value) {
            _stepsCount = 2;
            _chooseUserStepIndex = -1;
            _detailsStepIndex = -1;
            _baseHeaderStepIndex = 0;
            _fakeSummaryStepIndex = 1;
        } else {
            // A new REM document gets the first customer and the first warehouse found as defaults
            // before the chooser step binds its combos.
            if (DocumentType.getType(get_document().type ?: 0) == DocumentType.REM && get_document().state == EntityState.New) {
                initControlFieldsForRemDocument();
            }
            _stepChoseUserAndWarehouse = createChoseUserAndWarehouseStep();
            get_wizard().addControl(_stepChoseUserAndWarehouse, ControlLayoutInfo(_chooseUserStepIndex, null));

            // Details steps of Wz, RW, Mw and REM documents allow scanning without stock when
            // ShowOnStockByDefault is on.
            val scanWithoutStock = (DocumentType.getType(document.type ?: 0) == DocumentType.Wz
                    || DocumentType.getType(document.type ?: 0) == DocumentType.RW
                    || DocumentType.getType(document.type ?: 0) == DocumentType.Mw
                    || DocumentType.getType(document.type ?: 0) == DocumentType.REM)
                    && ParameterManager.getBoolean(ParameterType.ShowOnStockByDefault);

            val detailsStepTitle = res.getString(R.string.WDStepDetailsTitle);
            val stepDetails = createDetailsStep(detailsStepTitle, scanWithoutStock);
            get_wizard().addControl(stepDetails, ControlLayoutInfo(_detailsStepIndex, null));
        }

        // Built in both layouts. It creates _signaturePanel, which the header-only block below and
        // the details branch of the Next handler both rely on.
        _stepBaseHeader = createBaseHeaderStep();
        // With no details step, the header is the first step and its signature controls are filled
        // at once, not on leaving the details step.
        if (_onlyHeader) {
            _stepBaseHeader.setStepType(StepType.Begin);
            _signaturePanel?.removeAllViews();
            addCustomerSignatureComboBox(null);
        }
        get_wizard().addControl(_stepBaseHeader, ControlLayoutInfo(_baseHeaderStepIndex, null));

        val fakeSummarystepTitle = res .getString(R.string.WDStepEndTitle);
        val stepSummary = createFakeEndStep(fakeSummarystepTitle);
        // Marked End; the Next handler opens the summary window from the header step rather than
        // moving into this step.
        stepSummary.setStepType(StepType.End);

        get_wizard().addControl(stepSummary, ControlLayoutInfo(_fakeSummaryStepIndex, null));
        // Registered after all steps have been added.
        get_wizard().setOnSwitchToNextClicked(_switchToNextClicked);
        // When an error menu is supplied, the options menu is opened 100 ms later on the main
        // thread rather than during construction; a failure there is reported, not thrown.
        if (menuErrors  != null) {
            val h = Handler(Looper.getMainLooper());
            h.postDelayed({
                              try {
                                  (get_context() as BaseActivity).openOptionsMenu();
                              } catch (e: Exception) {
                                  ExceptionHandler.handleException(e);
                              }
                          }, 100 );
        }
    }

    /**
     * Uses the same reload rule as the chooser branch of the Next handler, plus one more filter
     * case: a document without details that still has detail attribute values.
     */
    private fun stepOneFunc(){
        if (_stepChoseUserAndWarehouse !== null && _stepChoseUserAndWarehouse!!.validate()) {
            if (_loadData || get_document().getState() == EntityState.New) {
                if ((get_document().hasDetails() && _appConfig?.getValue("SortByDocumentPos", true) != true)
                        || (get_document().WithoutDetails() && get_document().hasDetailsAttributeValue()))
                {
                    mDetailListComponent?.filterSelectedPosition(true)
                }
                loadData(false);
            }
        }
    }


    /**
     * Counts warehouses with ReadOnly set to 0 through a direct query. Returns true only for
     * exactly one row, and false for zero rows, several rows, or a failed query.
     */
    private fun checkIfOnlyOneWarehouse(): Boolean {
        val warehouseEntity = Entity(EntityType.Warehouse.value);
        val parameters = EntityData();
        parameters.setValue(warehouseEntity, "ReadOnly", 0);
        val query: DbExecuteSingleQuery = WarehouseListQuery(parameters)
        try {
            val dt = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
                    .getDbManager(Configuration.getDatabaseName())
                    .getDbConnector().executeDataTable(query);
            if (dt.getRows().size == 1)
                return true;
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex);
        }
        return false;
    }

    /**
     * Sets the default customer and warehouse ids from the first entity each repository returns;
     * an empty or null list leaves the id unchanged. In a demo build a REM document also shows the
     * demo20RemMsg toast.
     */
    private fun initControlFieldsForRemDocument() {
        if (DocumentType.getType(get_document().type ?: 0) == DocumentType.REM || DocumentType.getType(get_document().type ?: 0) == DocumentType.Mw) {
            _stepChoseUserAndWarehouse = WizardHelper.createStep(get_context(), res.getString(R.string.WDStepChoseWarehouse), res.getString(R.string.WDStepChoseWarehouse))

            if (((get_context() as BaseActivity).application as WaproMobileApplication).isDemoVersion) {
                if (DocumentType.getType(get_document().type ?: 0) == DocumentType.REM) {
                    Toast.makeText(get_context(), res.getString(R.string.demo20RemMsg), Toast.LENGTH_LONG).show()
                }
            }
        } else {
            _stepChoseUserAndWarehouse = WizardHelper.createStep(get_context(), res.getString(R.string.WDStepChoseUserAndWarehouse), res.getString(R.string.WDStepChoseUserAndWarehouse))
        }

        val customers = CustomerRepository(null).getEntityList()
        if (!customers.isNullOrEmpty()) {
            // The repositories return base entities, so the first one is cast to its concrete type
            // to read the id.
            get_document().customerId = (customers[0] as Customer).customerId
        }
        val warehouses = WarehouseRepository(null).getEntityList()
        if (!warehouses.isNullOrEmpty()) {
            get_document().warehouseId = (warehouses[0] as Warehouse).warehouseId
        }
    }

    /**
     * REM and Mw get the WDStepChoseWarehouse title, and all other types get
     * WDStepChoseUserAndWarehouse.
     */
    private fun createChoseUserAndWarehouseStep(): Step {
        val step: Step
        if (DocumentType.getType(get_document().type ?: 0) == DocumentType.REM) {
            step = WizardHelper.createStep(get_context(), res.getString(R.string.WDStepChoseWarehouse), res.getString(R.string.WDStepChoseWarehouse))
        } else if (DocumentType.getType(get_document().type ?: 0) == DocumentType.Mw) {
            step = WizardHelper.createStep(get_context(), res.getString(R.string.WDStepChoseWarehouse), res.getString(R.string.WDStepChoseWarehouse))
        } else {
            step = WizardHelper.createStep(get_context(), res.getString(R.string.WDStepChoseUserAndWarehouse), res.getString(R.string.WDStepChoseUserAndWarehouse))
        }
        // Everything after creating the step sits in one try, so a failure leaves a partly built
        // step that is still returned.
        try {
            val choiceUserAndWarehousePagePanel = WizardHelper.createPagePanel(get_context())

            // Menu items go on each page panel at layout (-1, 1), the same way
            // createBaseHeaderStep adds them.
            if (_menuDelete != null) { choiceUserAndWarehousePagePanel.addControl(_menuDelete, ControlLayoutInfo(-1, 1)) }
            if (_menuErrors != null) { choiceUserAndWarehousePagePanel.addControl(_menuErrors, ControlLayoutInfo(-1, 1)) }

            step.addControl(choiceUserAndWarehousePagePanel, ControlLayoutInfo(0, null))

            WizardHelper.addDocumentTitle(get_context(), choiceUserAndWarehousePagePanel, get_document() as BasePersistanceEntityElement)

            // The customer combo and the warehouse combo both use index 2 in this group, the
            // target warehouse uses 3, and the storekeeper customer code uses 9.
            val choiceUserAndWarehouseGroupPanel = WizardHelper.createGroupPanel(get_context())
            choiceUserAndWarehousePagePanel.addControl(choiceUserAndWarehouseGroupPanel, ControlLayoutInfo(1, null))

            val isCopyMDocument = get_document().type == DocumentType.Mw.value
            val isREMDocument = get_document().type == DocumentType.REM.value
            if (!isCopyMDocument && !isREMDocument) {
                // filterList and filterFieldList are filled in step, one field name right after
                // each filter, so an added filter needs its field name added at the same position.
                val filterList = ArrayList<Any>()
                val filterFieldList = ArrayList<String>()
                filterList.add(
                        BusinessFilterFactory.createComboFilter(
                                get_context(),
                                RepositoryType.CustomerClassificationList,
                                res.getString(R.string.WDFilterCustomerClassificationLabel),
                                "Name",
                                "ClassificationId"
                        )
                )
                filterFieldList.add("ClassificationId")

                filterList.add(
                        BusinessFilterFactory.createCustomerTypeFilter(
                                get_context(),
                                res.getString(R.string.WDFilterCustomerTypeLabel),
                                "Name",
                                "CustomerTypeId"
                        )
                )
                filterFieldList.add("CustomerTypeId")

                filterList.add(
                        BusinessFilterFactory.createComboFilter(
                                get_context(),
                                RepositoryType.CustomerGroupList,
                                res.getString(R.string.WDFilterCustomerGroupLabel),
                                "Name",
                                "GroupId"
                        )
                )
                filterFieldList.add("GroupId")


                val customerListSorter = ArrayList<SortSpecification>()
                customerListSorter.add(
                        SortSpecification(
                                ElementDescription("Name"),
                                SortDirection.Ascending
                        )
                )

                val customerEntity = Entity(EntityType.Customer.value)
                val parameters2 = EntityData()
                // Only new documents restrict the customer list with DeleteProposal set to false;
                // refreshCustomerCombo applies the same rule.
                if (get_document().state == EntityState.New) {
                    parameters2.setValue(customerEntity, "DeleteProposal", false)
                }

                // readOnly is true when no customer is chosen yet. Otherwise it is true only for a
                // copied document without customer context. enableAddNewCustomer likewise depends
                // only on customerId being null.
                var readOnly: Boolean
                if (get_document().customerId == null) {
                    readOnly = true
                } else {
                    readOnly = get_document().isCopyDocument && !get_document().hasCustomerContext()
                }

                val enableAddNewCustomer = get_document().customerId == null;
                // Read from the appData preferences; combined with KReceivedForEdit status, it
                // suppresses the customer combo entirely.
                var lowMemoryUsageMode = SharedPreferencesManager(get_context(), "appData").getBoolean("customerListLowMemoryUsageMode")

                // Example: a received-for-edit document with low-memory mode on gets no customer
                // combo; with the mode off, or with any other status, it gets one.
                if (get_document().status != DocumentStatus.KReceivedForEdit.value || !lowMemoryUsageMode) {
                    val customerCombo = WizardHelper.addRepositoryMultiRowComboBoxWithButtonControl(
                            get_context(),
                            choiceUserAndWarehouseGroupPanel,
                            2,
                            get_document() as BasePersistanceEntityElement,
                            "CustomerId",
                            RepositoryType.CustomerList,
                            res.getString(R.string.WDCustomerName),
                            "Name",
                            "CustomerId",
                            EntityType.Customer,
                            true,
                            filterList,
                            filterFieldList,
                            parameters2,
                            customerListSorter,
                            readOnly,
                            res.getString(R.string.addNewCustTxt),
                            this._onClickButtonNewCustomer,
                            enableAddNewCustomer
                    );
                    _customerCombo = customerCombo;

                    _customerCombo?.setEnableClear(false);

                    // The choose listener gets the same parameters object as the combo's list.
                    var listener = CustomerChooseListener(get_context(), parameters2);
                    _customerCombo?.setOnClickListener(listener);

                    // An existing customer id is pushed into the combo only after the listener is
                    // attached.
                    if (get_document().customerId != null) {
                        _customerCombo?.setValue(get_document().customerId)
                        _customerCombo?.setEnabled(readOnly)
                    }
                }

                val isReceivedForEditStatus = get_document().status == DocumentStatus.KReceivedForEdit.value;
                if (isReceivedForEditStatus)
                {
                    // For the storekeeper variant with CustomerVisibility 0, the customer combo is
                    // hidden and replaced by a disabled one-item combo. That combo shows the
                    // customer's systemId, or an empty string when there is none, and its only
                    // value is 0.
                    if (ParameterManager.getInteger(ParameterType.CustomerVisibility, 1) == 0 && Variant.getVariant() === ApplicationVariant.MobileStorekeeper) {
                        _customerCombo?.setVisible(false)
                        var customerId = ""
                        val customer =  get_document().customer
                        if(customer != null && customer.systemId != null) {
                            customerId = customer.systemId!!;
                        }
                        val combo = WizardHelper.addComboBoxControl(
                                get_context(),
                                choiceUserAndWarehouseGroupPanel,
                                9,
                                null,
                                null,
                                get_context().getString(R.string.CustomerCode),
                                arrayOf(customerId),
                                arrayOf(0),
                                false
                        )
                        combo.setSelectedObject(0);
                        combo.isEnabled = false
                    }
                }
            }

            val warehouseEntity = Entity(EntityType.Warehouse.value)
            val parameters3 = EntityData()
            parameters3.setValue(warehouseEntity, "ReadOnly", 0)

            // A received-for-edit document without lines shows the warehouseNotSignedToUserWZ
            // warning and gets no warehouse combo. Otherwise the combo is bound to WarehouseId,
            // with the source-warehouse label for Mw.
            if (get_document().status == DocumentStatus.KReceivedForEdit.value && !get_document().hasDetails()){
                this.showMessageDialog(WaproDictionary.WarningDialogTitle, get_context().getResources().getString(R.string.warehouseNotSignedToUserWZ), null, WaproDictionary.BackButtonText, null);
            }
            else {
                val warehouseText = if (isCopyMDocument) res.getString(R.string.WDSourceWarehouseName) else res.getString(R.string.WDWarehouseName)
                WizardHelper.addRepositoryComboBoxControl(
                        get_context(),
                        choiceUserAndWarehouseGroupPanel,
                        2,
                        get_document() as BasePersistanceEntityElement,
                        "WarehouseId",
                        RepositoryType.WarehouseList,
                        warehouseText,
                        "Name",
                        "WarehouseId",
                        true,
                        parameters3,
                        get_document().isEnableWarehouse
                ).setEnableClear(false)
            }
            // Mw documents also get a target warehouse combo at index 3, drawn from the same
            // ReadOnly = 0 list and using the same enable flag.
            if (isCopyMDocument) {
                WizardHelper.addRepositoryComboBoxControl(
                        get_context(),
                        choiceUserAndWarehouseGroupPanel,
                        3,
                        get_document() as BasePersistanceEntityElement,
                        "TargetWarehouseId",
                        RepositoryType.WarehouseList,
                        res.getString(R.string.WDTargetWarehouseName),
                        "Name",
                        "WarehouseId",
                        true,
                        parameters3,
                        get_document().isEnableWarehouse
                ).setEnableClear(false)
            }

            // The route kind group, at page index 2, is added only for types other than Mw and
            // REM, and never in the storekeeper variant.
            if (!isCopyMDocument && !isREMDocument && Variant.getVariant() !== ApplicationVariant.MobileStorekeeper) {
                val routeKindGroupPanel = WizardHelper.createGroupPanel(get_context())

                choiceUserAndWarehousePagePanel.addControl(routeKindGroupPanel, ControlLayoutInfo(2, null))

                WizardHelper.addRepositoryComboBoxControl(
                        get_context(),
                        routeKindGroupPanel,
                        4,
                        get_document() as BasePersistanceEntityElement,
                        "RouteKindId",
                        RepositoryType.RouteKindList,
                        res.getString(R.string.WDRouteKindName),
                        "RouteName",
                        "RouteKindId",
                        true,
                        null,
                        true
                ).setEnableClear(false)
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        return step
    }

    /**
     * Builds the header page from group panels placed by index: number, date and remarks at 0,
     * trade document at 1, postponement at 2, attributes at 4 and signature at 5. A failure
     * anywhere returns the step with whatever had been added by then.
     */
    private fun createBaseHeaderStep(): Step {
        var headerStep = WizardHelper.createStep(get_context(), res.getString(R.string.WDStepBaseHeaderTitle), res.getString(R.string.WDStepBaseHeaderTitle))
        try {
            val headerPagePanel = WizardHelper.createPagePanel(get_context())
            if (_menuDelete != null) headerPagePanel.addControl(_menuDelete, ControlLayoutInfo(-1, 1))
            if (_menuErrors != null) headerPagePanel.addControl(_menuErrors, ControlLayoutInfo(-1, 1))
            _numberDatePanel = WizardHelper.createGroupPanel(get_context())
            headerPagePanel.addControl(_numberDatePanel, ControlLayoutInfo(0, null))

            WizardHelper.addTextBoxControl(get_context(), _numberDatePanel, 1, get_document() as BasePersistanceEntityElement, "Number",
                    res.getString(R.string.WDNumberLabel), true, get_document().isNumberEditable, true)

            var dateLabel = ""

            // Document types other than Wz, RW, Mw, PW, PZ and Su get an empty date label.
            when (DocumentType.getType(get_document().type ?: 0)) {
                DocumentType.Wz, DocumentType.RW, DocumentType.Mw -> dateLabel = res.getString(R.string.IssueDateLabelWZ)
                DocumentType.PW -> dateLabel = res.getString(R.string.IssueDateLabelPW)
                DocumentType.PZ -> dateLabel = res.getString(R.string.IssueDateLabelPZ)
                DocumentType.Su -> dateLabel = res.getString(R.string.IssueDateLabelSU)
                else -> dateLabel = ""
            }

            // The date picker is editable unless DocCreationDateChange is 2; the values 3 and 4
            // add the bounds set below.
            val datePickerViewControl = WizardHelper.addDatePickerViewControl(get_context(), _numberDatePanel, 2, get_document() as BasePersistanceEntityElement, "IssueDate",
                    dateLabel, true, ParameterManager.getInteger(ParameterType.DocCreationDateChange, 1) != 2)

            // Value 4 forbids dates before today and value 3 forbids dates after today.
            // MobileTrader takes today from the application's currentDate, other variants from the
            // device clock. Example: with value 3 on a non-trader variant, tomorrow cannot be
            // picked.
            if(ParameterManager.getInteger(ParameterType.DocCreationDateChange, 1) == 4){
                if (Variant.getVariant() != ApplicationVariant.MobileTrader){
                    datePickerViewControl.setMinDate(Date(System.currentTimeMillis()))
                }
                else{
                    datePickerViewControl.setMinDate(Application.getInstance().application.currentDate)
                }
            }

            if(ParameterManager.getInteger(ParameterType.DocCreationDateChange, 1) == 3){
                if (Variant.getVariant() != ApplicationVariant.MobileTrader){
                    datePickerViewControl.setMaxDate(Date(System.currentTimeMillis()))
                }
                else{
                    datePickerViewControl.setMaxDate(Application.getInstance().application.currentDate)
                }
            }

            // Each date change shows a warning toast; the last argument is true only for
            // MobileTrader.
            datePickerViewControl.setOnSelectedChanged({
                if( Variant.getVariant() == ApplicationVariant.MobileTrader){
                    MessageService.showWarningDateToast(datePickerViewControl.date, datePickerViewControl.context, true)
                }
                else{
                    MessageService.showWarningDateToast(datePickerViewControl.date, datePickerViewControl.context, false)
                }
            });

            // The doc remarks control and the Remarks box are both placed at index 3 of
            // _numberDatePanel.
            val docRemarksService = DocRemarksService(get_document().type ?: 0)
            docRemarksService.createDocRemarksControl(get_context(), _numberDatePanel, 3, get_document() as BasePersistanceEntityElement,null);

            val textMultiline = WizardHelper.addMultiLineTextBoxControl(get_context(), _numberDatePanel, 3,
                    get_document() as BasePersistanceEntityElement, "Remarks", res.getString(R.string.WDRemarksLabel), 3, false)

            // Speech hooks exist only when a DocumentEditActivity was passed. In picking mode,
            // focusing Remarks stops speech and leaving it restarts listening.
            if (_activity != null) {
                textMultiline.setOnFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
                    if(_isInPickingMode) {
                        if (hasFocus) {
                            _activity?.stopSpeechService()
                        } else {
                            _activity?.startListening()
                        }
                    }
                });

                // Each text change posts a clearFocus 2000 ms later, and earlier posts are not
                // removed, so focus clears 2 s after the first change. Clearing focus fires the
                // listener above, which restarts listening in picking mode.
                textMultiline.setOnTextChanged {
                    val h = Handler()
                    h.postDelayed({
                        textMultiline.clearFocus();
                    }, 2000)
                };
            }

            // When ApplyCustomerRemarksToDocument is 1 and the document has no identity, the
            // customer's remarks are appended once. Example: remarks "A" with customer remarks "B"
            // become "A\n-\nB", and null remarks become "-\nB". The contains check prevents a
            // second append when the header is rebuilt.
            var applyCustmoerRemaks = ParameterManager.getInteger(ParameterType.ApplyCustomerRemarksToDocument, 0);
            if(applyCustmoerRemaks == 1 && get_document().identity == null) {
                val customer = get_document().customer;
                val customerRemarks = customer?.remarks;
                val documentRemarks  =  get_document().remarks;
                if(customer != null && !customerRemarks.isNullOrEmpty() && (documentRemarks == null || !documentRemarks.contains(customerRemarks!!))){
                    val textRemarks = documentRemarks ?: "";
                    get_document().setRemarks((if (textRemarks.isNotEmpty()) textRemarks + "\n" else textRemarks) + "-\n" + customerRemarks);
                }
            }


            // Documents for verify show TechRemarks read-only at index 4. Unlike those of Remarks,
            // its focus hooks do not check picking mode.
            if(get_document().isDocumentForVerify) {
                val textBoxTechRemarks = WizardHelper.addMultiLineTextBoxControl(get_context(), _numberDatePanel, 4, get_document() as BasePersistanceEntityElement, "TechRemarks",
                get_context().resources.getString(R.string.techRemarks),2, false)
                textBoxTechRemarks.setEnabled(false)

                if (_activity != null) {
                    textBoxTechRemarks.setOnFocusChangeListener(View.OnFocusChangeListener { _, hasFocus ->
                            if (hasFocus) {
                                _activity?.stopSpeechService()
                            } else {
                                _activity?.startListening()
                            }
                    });

                    textBoxTechRemarks.setOnTextChanged {
                        val h = Handler()
                        h.postDelayed({
                                          textBoxTechRemarks.clearFocus();
                                      }, 2000)
                    };
                }
            }
            // The CreateRO checkbox appears only outside the two stocktaking variants, for Wz and
            // RW, when SettlementOfPackagings is 2 (its default) and the repository finds
            // packagings assigned to the document.
            if (Variant.getVariant() != ApplicationVariant.MobileStocktakingBest &&
                Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab) {
                    if(get_document().type == DocumentType.Wz.value || get_document().type == DocumentType.RW.value) {
                        if(ParameterManager.getInteger(ParameterType.SettlementOfPackagings, 2) == 2) {
                            if(ProductRepository(null).verifyDocumentAssignedPackagings(get_document())) {
                                WizardHelper.addCheckBoxControl(get_context(), _numberDatePanel, 5,get_document() as BasePersistanceEntityElement, "CreateRO",
                                        get_context().getResources().getString(R.string.createRO))
                            }
                        }
                    }
            }
            // Reset on each build, then set to 1 only for Wz, PZ, Mw, MP, RW and PW documents in
            // KReceivedForEdit status; the details branch of the Next handler also reads it.
            AllowedWriteToRemarks = 0;
            if (get_document().type == DocumentType.Wz.value ||
                get_document().type == DocumentType.PZ.value ||
                get_document().type == DocumentType.Mw.value ||
                get_document().type == DocumentType.MP.value ||
                get_document().type == DocumentType.RW.value ||
                get_document().type == DocumentType.PW.value) {
                if (get_document().status == DocumentStatus.KReceivedForEdit.value) {
                    AllowedWriteToRemarks = 1;
                }
            }
            if (Variant.getVariant() != ApplicationVariant.MobileStorekeeper)
            {
                // && binds tighter than ||, so Su always qualifies, while Wz qualifies only when
                // wzWithoutTradeDocument is not true (null counts as not true).
                if ((get_document().type == DocumentType.Su.value || get_document().type == DocumentType.Wz.value && get_document().wzWithoutTradeDocument != true))
                {
                    val tradeDocGroupPanel = WizardHelper.createGroupPanel(get_context())
                    headerPagePanel.addControl(tradeDocGroupPanel, ControlLayoutInfo(1, null))

                    // Labels and ids are parallel lists. The first entry is the empty type with id
                    // -1, the value the Next handler writes into DocType_docWh.
                    val tradeDocTypes = ArrayList<String>()
                    val tradeDocIds = ArrayList<Int>()

                    tradeDocTypes.add(res.getString(R.string.WDTypPusty))
                    tradeDocIds.add(-1)

                    try {
                        val accessDefinitionRepository = AccessDefinitionRepository(null)

                        // A type is offered only when the user may add it. Example: an add right
                        // for Faktura only gives labels [empty, Faktura] and ids [-1, Faktura id].
                        if (accessDefinitionRepository.CheckAccessDefinition(DocumentType.Faktura, AccessRange.KDodawanie, null, null)) {
                            tradeDocTypes.add(res.getString(R.string.WDTypFaktura))
                            tradeDocIds.add(DocumentType.Faktura.value)
                        }

                        if (accessDefinitionRepository.CheckAccessDefinition(DocumentType.Paragon, AccessRange.KDodawanie, null, null)) {
                            tradeDocTypes.add(res.getString(R.string.WDTypParagon))
                            tradeDocIds.add(DocumentType.Paragon.value)
                        }

                    } catch (ex: Exception) {
                        ExceptionHandler.handleException(ex)
                    }

                    // With neither right, the only label becomes WDTypBrakUprawnien and the combo
                    // is disabled below; its id stays -1.
                    if (tradeDocTypes.size == 1 && tradeDocTypes[0] == res.getString(R.string.WDTypPusty)) {
                        tradeDocTypes[0] = res.getString(R.string.WDTypBrakUprawnien)
                    }

                    val tradeDocType = WizardHelper.addComboBoxControl(
                            get_context(),
                            tradeDocGroupPanel,
                            1,
                            get_document() as BasePersistanceEntityElement,
                            "DocType_docWh",
                            res.getString(R.string.WDTradeDocTypeLabel),
                            tradeDocTypes.toTypedArray(),
                            tradeDocIds.toTypedArray(),
                            true
                    )
                    if (tradeDocTypes.size == 1 && tradeDocTypes[0] == res.getString(R.string.WDTypBrakUprawnien)) {
                        tradeDocType.isEnabled = false
                    } else {
                        tradeDocType.isEnabled = true
                    }

                    // The netto and brutto labels map by index to the two PriceForm ids.
                    val priceForms = arrayOf(res.getString(R.string.WDPriceNetto), res.getString(R.string.WDPriceBrutto))
                    val priceFormsIds = arrayOf(PriceForm.KNetto.value, PriceForm.KBrutto.value)
                    WizardHelper.addComboBoxControl(get_context(),
                            tradeDocGroupPanel,
                            2,
                            get_document() as BasePersistanceEntityElement,
                            "PriceForm_docWh",
                            res.getString(R.string.WDTradePriceFormLabel),
                            priceForms,
                            priceFormsIds,
                            false,
                            false)

                }
            }
            // PW: the postponed checkbox is never editable. It is checked when SetPWDocAsPostponed
            // is on and the document is not received for edit, and its label ends in the matching
            // yes or no string.
            if (get_document().type == DocumentType.PW.value) {
                val setPWPostPonedTypeGroupPanel = WizardHelper.createGroupPanel(get_context())

                headerPagePanel.addControl(setPWPostPonedTypeGroupPanel, ControlLayoutInfo(2, null))

                var IsPostponeDocument : Boolean = false;
                if(ParameterManager.getBoolean(ParameterType.SetPWDocAsPostponed)) {
                    IsPostponeDocument = get_document().status != DocumentStatus.KReceivedForEdit.value;
                }

                var isPostpnedDocumentCb = WizardHelper.addCheckBoxControl(
                        get_context(),
                        setPWPostPonedTypeGroupPanel,
                        1,
                        get_document() as BasePersistanceEntityElement,
                        "IsPostponeDocument",
                        res.getString(R.string.docWaitask) + if (IsPostponeDocument) res.getString(R.string.TTak) else res.getString(R.string.NNie))
                isPostpnedDocumentCb.setEnabled(false)
                isPostpnedDocumentCb.setChecked(IsPostponeDocument)


                val postponedLabel = WizardHelper.addLabelControl(get_context(), setPWPostPonedTypeGroupPanel, 2, null, null)
                postponedLabel.setText(res.getString(R.string.WDPostponedLabelText))
                postponedLabel.setEnabled(true)
                postponedLabel.setTextColor(ColorManager.ColorPrimary)
            }
            // PZ: a SetPZDocAsPostponed value of 3 makes the box editable and a value of 2 checks
            // it; a null value does neither.
            if (get_document().type == DocumentType.PZ.value) {
                val setPZPostPonedTypeGroupPanel = WizardHelper.createGroupPanel(get_context())

                headerPagePanel.addControl(setPZPostPonedTypeGroupPanel, ControlLayoutInfo(2, null))

                val setPZPostponedParam = ParameterManager.getInteger(ParameterType.SetPZDocAsPostponed);

                var isPostpnedDocumentCb = WizardHelper.addCheckBoxControl(
                        get_context(),
                        setPZPostPonedTypeGroupPanel,
                        1,
                        get_document() as BasePersistanceEntityElement,
                        "IsPostponeDocument",
                        res.getString(R.string.DocWaitAsk2))
                isPostpnedDocumentCb.setEnabled(setPZPostponedParam != null && setPZPostponedParam == 3)
                // refresh runs with the box's current state before setChecked applies the
                // parameter.
                isPostpnedDocumentCb.refresh(isPostpnedDocumentCb.getIsChecked())
                isPostpnedDocumentCb.setChecked(setPZPostponedParam != null && setPZPostponedParam == 2)


                val postponedLabel = WizardHelper.addLabelControl(
                        get_context(),
                        setPZPostPonedTypeGroupPanel,
                        2,
                        null,
                        null)
                postponedLabel.setText(res.getString(R.string.WDPostponedLabelText))
                postponedLabel.setEnabled(true)
                postponedLabel.setTextColor(ColorManager.ColorPrimary)
            }
            // Mw follows the same rule with SetMWDocAsPostponed: 3 enables the box and 2 checks
            // it. The default of 1 does neither.
            if (get_document().type == DocumentType.Mw.value) {
                val setPostponedTypeGroupPanel = WizardHelper.createGroupPanel(get_context())

                headerPagePanel.addControl(setPostponedTypeGroupPanel, ControlLayoutInfo(2, null))

                val postponedParam = ParameterManager.getInteger(ParameterType.SetMWDocAsPostponed, 1);
                var isPostpnedDocumentCb = WizardHelper.addCheckBoxControl(
                        get_context(),
                        setPostponedTypeGroupPanel,
                        1,
                        get_document() as BasePersistanceEntityElement,
                        "IsPostponeDocument",
                        res.getString(R.string.DocWaitAsk2))
                isPostpnedDocumentCb.setEnabled(postponedParam == 3)
                isPostpnedDocumentCb.setChecked(postponedParam == 2)

                val postponedLabel = WizardHelper.addLabelControl(
                        get_context(),
                        setPostponedTypeGroupPanel,
                        2,
                        null,
                        null)
                postponedLabel.setText(res.getString(R.string.WDPostponedLabelText))
                postponedLabel.setEnabled(true)
                postponedLabel.setTextColor(ColorManager.ColorPrimary)
            }

            // The attribute panel holds a hidden multiline box bound to Add, followed by the
            // attribute controls that addAttributesFiledsIfExist adds.
            _addAttrsPanel = WizardHelper.createGroupPanel(get_context())
            var add = WizardHelper.addMultiLineTextBoxControl(get_context(), _addAttrsPanel, 1, get_document()  as BasePersistanceEntityElement, "Add", "", 1, false)
            add.visibility = View.GONE

            headerPagePanel.addControl(_addAttrsPanel, ControlLayoutInfo(4, null))
            addAttributesFiledsIfExist()

            // Services are copied into the document and the value list is rebuilt here at build
            // time, as they are again in the header branch and in saveAttrs.
            get_document().setAttrServiceList(_attrServicelList)

            val attrServices = _attrServicelList
            if(attrServices?.isNotEmpty() == true){
                updateAttributeValueList(attrServices)
            }

            // Created here but filled by addCustomerSignatureComboBox, either from init in
            // header-only mode or from the details branch of the Next handler.
            _signaturePanel = WizardHelper.createGroupPanel(get_context())

            headerPagePanel.addControl(_signaturePanel, ControlLayoutInfo(5, null))

            if (AllowedWriteToRemarks > 0)
            {
                get_document().setTechRemarks(get_document().validateToMuchOrderForDescription(get_document().remarks, SeparatorInRemarks));
            }

            headerStep.addControl(headerPagePanel, ControlLayoutInfo(1, null))
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        return headerStep
    }

    /**
     * Loads the attribute definitions for the DocWarehouse card and, for a saved document, its
     * stored values. Each definition becomes a service paired with the first value whose
     * attributeId matches (or none), plus an editable control in one vertical panel. Each call
     * appends to _attrServicelList.
     */
    private fun addAttributesFiledsIfExist() {
        val documentId = get_document().documentId
        var attrList = AttributeRepository(null).getAttributeListForCardType(AppCardIdentifier.DocWarehouse.value.toString())
        get_document().setAddAttrs(attrList)

        val attrValueRepository = AttributeValueRepository(null)
        // A document with no documentId keeps whatever docAttributeValueList it already had.
        if (documentId != null) {
            get_document().docAttributeValueList = attrValueRepository.getAttributeValueList(AppCardIdentifier.DocWarehouse, documentId)
        }

        val componentPanel = Panel(get_context())

        componentPanel.setOrientation(LinearLayout.VERTICAL)
        componentPanel.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT)

        // With no definitions, _attrServicelList stays null and an empty panel is added.
        for (attr in attrList) {
            if (_attrServicelList == null) {
                _attrServicelList = ArrayList<DocumentDetailAttributeService>()
            }

            val attrSrv = DocumentDetailAttributeService(AppCardIdentifier.DocWarehouse.value, documentId)
            attrSrv.attribute = attr
            val attrValues = get_document().docAttributeValueList
            if(!attrValues.isNullOrEmpty()) {
                for(attrValue in attrValues) {
                    if(attrValue.attributeId == attr.attributeId) {
                        attrSrv.attributeValue = attrValue
                        break
                    }
                }
            }
            _attrServicelList!!.add(attrSrv)

            val ctrl = DocumentDetailAttributeControl(get_context(), attrSrv, true)
            // Each control gets margins of 15, 10, 15, 0; the last control's params are also set
            // on the panel itself.
            val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            layoutParams.setMargins(15,10,15,0)
            ctrl.layoutParams = layoutParams

            componentPanel.addView(ctrl, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            componentPanel.layoutParams = layoutParams
        }

        _addAttrsPanel?.addView(componentPanel)
    }

    /**
     * Keeps a value that is already stored (state not New) or has been given a value, and drops
     * new blank ones. Example: one saved, one new with a value and one new blank give a list of
     * two. If nothing qualifies, the document gets null, not an empty list.
     */
    private fun updateAttributeValueList(list: List<DocumentDetailAttributeService>) {
        var valuesList : ArrayList<AttributeValue>? = null

        for (item : DocumentDetailAttributeService in list) {
            if (item.attributeValue.state !== EntityState.New || item.attributeValue.getValue() != null) {
                if (valuesList == null) {
                    valuesList = ArrayList<AttributeValue>()
                }
                valuesList.add(item.attributeValue)
            }
        }
        get_document().docAttributeValueList = valuesList
    }

    fun setCurrentPosition(currentPosition: Int) {
        _activity?.setCurrentPosition(currentPosition)
    }

    /**
     * For Wz, RW, PW, PZ, REM and Mw, the service type id x is turned into -x - 1, so an id of 3
     * would become -4. RO uses the package type, and any other type passes the service type as is.
     * The list is loaded for the document's warehouse, and _loadData is cleared afterwards.
     */
    override fun loadData(addNewItem: Boolean) {
        var productTypeId: Int = ProductTypeType.Service.value;
        if (DocumentType.getType(this.get_document().type ?: 0) !== DocumentType.Wz && DocumentType.getType(this.get_document().type ?: 0) !== DocumentType.RW
                && DocumentType.getType(this.get_document().type ?: 0) !== DocumentType.PW && DocumentType.getType(this.get_document().type ?: 0) !== DocumentType.PZ
                && DocumentType.getType(this.get_document().type ?: 0) !== DocumentType.REM && DocumentType.getType(this.get_document().type ?: 0) !== DocumentType.Mw)
        {
            if (DocumentType.getType(this.get_document().type ?: 0) === DocumentType.RO)
            {
                productTypeId = ProductTypeType.Package.value;
            }
        } else
        {
            productTypeId = -productTypeId - 1;
        }
        mDetailListComponent?.loadData(this.get_document().warehouseId, null, productTypeId, null, addNewItem);
        _loadData = false;
    }

    /**
     * Refreshes only a combo that was actually created, using the same DeleteProposal rule as when
     * it was built.
     */
    override fun refreshCustomerCombo() {
        if (_customerCombo != null){
            val customerEntity = Entity(EntityType.Customer.value)
            val parameters2 = EntityData()
            if ( get_document().state == EntityState.New) {
                parameters2.setValue(customerEntity, "DeleteProposal", false);
            }
            _customerCombo?.manager?.refresh(parameters2)
        }
    }

    override fun duplicatePosition(documentDetail: DocumentDetail) {
        mDetailListComponent?.duplicatePosition(documentDetail)
    }

    /**
     * Performs the same attribute sync as the header branch: services go into the document and,
     * when there are any, the value list is rebuilt. A null list leaves the document's services
     * untouched.
     */
    override fun saveAttrs() {
        var list = _attrServicelList
        if (list != null)
        {
            this.get_document().setAttrServiceList(list)
        }

        if(list?.isNotEmpty() == true){
            updateAttributeValueList(list)
        }

    }

    /**
     * Clears the delivery form and reloads addresses for the new customerId. The address combo
     * stays disabled until a delivery form is picked again, which re-enables it. Errors are
     * reported, not thrown.
     */
    private fun refreshDeliveryComboBoxesOnCustomerChange() {
        try {
            _deliveryFormComboBox?.manager?.clearSelection()
            if (_deliveryAddressComboBox != null) {
                val deliveryAddressEntity = Entity(EntityType.DeliveryAddress.value)
                val deliveryAddressData = EntityData()
                deliveryAddressData.setValue(deliveryAddressEntity, "CustomerId", get_document().customerId)
                _deliveryAddressComboBox?.manager?.refresh(deliveryAddressData)
                _deliveryAddressComboBox?.setEnabled(false)
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Needs read access to delivery addresses; without it, no delivery combo is created, because
     * addComboBox makes the same check. Auto-selection of a single form is turned off.
     */
    private fun addDeliveryFormComboBox() {
        val accessRepository: AccessDefinitionRepository = AccessDefinitionRepository(null);
        if(accessRepository.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KOdczyt, null, null)) {
            _deliveryFormComboBox = WizardHelper.addRepositoryMultiRowComboBoxControl(get_context(), _numberDatePanel, 6, get_document() as BasePersistanceEntityElement, "DeliveryFormId", RepositoryType.DeliveryFormList, get_context().resources.getString(R.string.DeliveryFormText), "Name", "DeliveryFormId", EntityType.DeliveryForm, false, null, null, null, true)
            _deliveryFormComboBox?.manager?.setSelectFirstItemIfOnlyOne(false)
            // On a form pick, the address combo is enabled and the customer's default address is
            // preselected, with a null customerId looked up as 0. The two separate try blocks keep
            // a failed lookup from skipping handleItemSelected.
            _deliveryFormComboBox?.manager?.setOnItemSelected(Runnable {
                _deliveryAddressComboBox?.setEnabled(true);
                try {
                    var repository: DeliveryAddressRepository = DeliveryAddressRepository(null);
                    var deliveryAddress = repository.findDefault(get_document().customerId ?: 0);
                    val deliveryAddressManager = _deliveryAddressComboBox?.manager
                    if (deliveryAddress != null && deliveryAddressManager != null) {
                        deliveryAddressManager.setSelectedValue(deliveryAddress.deliveryAddressId);
                    }
                }
                catch (ex: Exception) {
                    ExceptionHandler.handleException(ex);
                }
                try {
                    _deliveryFormComboBox?.manager?.handleItemSelected();
                }
                catch (ex: Exception) {
                    ExceptionHandler.handleException(ex);
                }
            })
        }
    }

    /**
     * Closes the open address combo and removes the last child of _numberDatePanel, which is
     * expected to be that combo. Then it builds a new one at index 7 for the current customer and
     * opens it. deliveryFormOnlyOne is true only when the form source has exactly one row; a
     * missing combo gives null, which is not 1.
     */
    override fun refreshDeliveryAddressComboBox() {
        _deliveryAddressComboBox?.closeWindow()
        _numberDatePanel?.removeViewAt(_numberDatePanel!!.childCount - 1)
        var deliveryAddressEntity = Entity(EntityType.DeliveryAddress.value);
        var deliveryAddressData = EntityData();
        deliveryAddressData.setValue(deliveryAddressEntity, "CustomerId", get_document().customerId);
        val requiredDelivery = ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false);
        val deliveryFormOnlyOne = _deliveryFormComboBox?.manager?.dataSource?.items?.totalRowCount() == 1
        val app = (get_context() as BaseActivity).application as WaproMobileApplication
        _deliveryAddressComboBox = WizardHelper.addRepositoryMultiRowComboBoxControlWithApp(get_context(), _numberDatePanel, 7, get_document() as BasePersistanceEntityElement, "DeliveryAddressId", RepositoryType.DeliveryAddressList, get_context().resources.getString(R.string.DeliveryAdressText), "Name", "DeliveryAddressId", EntityType.DeliveryAddress, requiredDelivery, null, null, deliveryAddressData, null, deliveryFormOnlyOne, app)
        val deliveryAddressManager = _deliveryAddressComboBox?.manager
        _deliveryAddressComboBox?.setRequiredWithoutEnabled(requiredDelivery)

        val accessRepository: AccessDefinitionRepository = AccessDefinitionRepository(null);
        // The add-address menu option is offered only with add rights.
        if(accessRepository.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KDodawanie, null, null)) {
            if(deliveryAddressManager != null){
                deliveryAddressManager.setAddDeliveryAddressMenuOption(true, _addDeliveryAddressListener)
            }
        }

        _deliveryAddressComboBox?.click()
    }

    /**
     * Builds the address combo at index 7, filtered by customerId, or rebuilds it on later calls.
     * RequireDeliveryAddress decides whether it is required. For a customer with no addresses,
     * tapping it goes to the add-address flow.
     */
    private fun addComboBox() {
        val accessRepository: AccessDefinitionRepository = AccessDefinitionRepository(null);
        if(accessRepository.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KOdczyt, null, null)) {
            if (_isDeliveryComboBoxInitialized) {
                _numberDatePanel?.removeViewAt(_numberDatePanel!!.childCount - 1)
            }
            var deliveryAddressEntity = Entity(EntityType.DeliveryAddress.value);
            var deliveryAddressData = EntityData();
            deliveryAddressData.setValue(deliveryAddressEntity, "CustomerId", get_document().customerId);
            try {
                val requiredDelivery = ParameterManager.getBoolean(ParameterType.RequireDeliveryAddress, false);
                val deliveryFormOnlyOne = _deliveryFormComboBox?.manager?.dataSource?.items?.totalRowCount() == 1
                val app = (get_context() as BaseActivity).application as WaproMobileApplication
                _deliveryAddressComboBox = WizardHelper.addRepositoryMultiRowComboBoxControlWithApp(get_context(), _numberDatePanel, 7, get_document() as BasePersistanceEntityElement, "DeliveryAddressId", RepositoryType.DeliveryAddressList, get_context().resources.getString(R.string.DeliveryAdressText), "Name", "DeliveryAddressId", EntityType.DeliveryAddress, requiredDelivery, null, null, deliveryAddressData, null, deliveryFormOnlyOne, app)
                var deliveryAddressRepository = DeliveryAddressRepository(null);
                _deliveryAddressComboBox?.setRequiredWithoutEnabled(requiredDelivery)
                var customerId = get_document().customerId;
                if (customerId != null && !deliveryAddressRepository.existsDeliveryAddressForCustomer(customerId)) {
                    _deliveryAddressComboBox?.setOnClickListener(_addDeliveryAddressListener);
                }

                // With exactly one delivery form and no address chosen yet, the customer's default
                // address is preselected; a null customerId is looked up as 0.
                if (deliveryFormOnlyOne && get_document().deliveryAddressId == null) {
                    var deliveryAddress = deliveryAddressRepository.findDefault(customerId ?: 0);
                    if (deliveryAddress != null) {
                        _deliveryAddressComboBox?.manager?.setSelectedValue(deliveryAddress.deliveryAddressId);
                    }
                }
            } catch(ex: Exception) {
                ExceptionHandler.handleException(ex);
            }
            val deliveryAddressManager = _deliveryAddressComboBox?.manager;

            if(accessRepository.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KDodawanie, null, null)) {
                if(deliveryAddressManager != null){
                    deliveryAddressManager.setAddDeliveryAddressMenuOption(true, _addDeliveryAddressListener)
                }
            }
            // Set only on a pass that had read access, so the next call removes this combo before
            // adding a new one.
            _isDeliveryComboBoxInitialized = true
        }
    }

    /**
     * Passes the current customerId to the address editor through the container keyed by
     * DeliveryAddressEdit. A denial shows the message from the access check instead.
     */
    private fun addDeliveryAddress() {
        val accessRepository = AccessDefinitionRepository(null)
        var message = StringBuffer()

        if (accessRepository.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KDodawanie, null, message)) {
            val app = (get_context() as BaseActivity).application as WaproMobileApplication
            val deliveryAddressEntityData  = EntityData()
            var deliveryAddressInitEntity = Entity(EntityType.DeliveryAddress.value)
            deliveryAddressEntityData.setValue(deliveryAddressInitEntity, "CustomerId", get_document().customerId);

            app.addContainerData(WindowType.DeliveryAddressEdit.value, deliveryAddressEntityData)
            app.startActivity(WindowType.DeliveryAddressEdit)
        }
        else {
            Toast.makeText(get_context(), message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Consumes the preferences_delivery_address_added flag: it is reset before any rebuild. A new
     * address therefore causes at most one rebuild and reopening of the address combo, and only
     * when that combo already exists.
     */
    override fun invalidateListViews() {
        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(get_context())
        if (defaultSharedPreferences.getBoolean("preferences_delivery_address_added", false)) {
            defaultSharedPreferences.edit().putBoolean("preferences_delivery_address_added", false).apply()
            if (_deliveryAddressComboBox != null) {
                _deliveryAddressComboBox?.manager?.dialog?.dismiss()
                try {
                    addComboBox()
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
                try {
                    _deliveryAddressComboBox?.click()
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
            }
        }
    }

    /**
     * Called when the bundle list completes. Clearing the flag first makes the re-run Next handler
     * skip the bundle block and go on to deposits or finish.
     */
    override fun onBundlesCompleted() {
        _bundlesNeeded = false
        try {
            get_wizard().handleNextClicked()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Called when the deposit list completes; with the flag cleared, the re-run Next handler
     * passes both checks and returns the detail result.
     */
    override fun onDepositsCompleted() {
        _depositsNeeded = false
        try {
            get_wizard().handleNextClicked()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Passes the document and BUNDLE_ASS_TYPE to AssignmentDetailsListActivity through the
     * application container, then starts it for result with BUNDLES_ACTIVITY_REQUSET_CODE; it
     * always returns true.
     */
    private fun openBundlesListActivity(): Boolean {
        val app = (this.get_context() as Activity).application as WaproMobileApplication;
            val data = EntityData()
            val documentEntity = Entity(EntityType.Document.value)
            data.setValue(documentEntity, "Document", this.get_document())
            data.setValue(documentEntity, "AssType", BUNDLE_ASS_TYPE);

            app.addContainerData(WindowType.AssignmentDetailsList.getValue(), data)
            (this.get_context() as Activity).startActivityForResult(Intent(this.get_context(), AssignmentDetailsListActivity::class.java),
                    BUNDLES_ACTIVITY_REQUSET_CODE
            );
            return true


    }

    /**
     * Does the same as openBundlesListActivity with DEPOSIT_ASS_TYPE and
     * DEPOSITS_ACTIVITY_REQUSET_CODE, and also always returns true.
     */
    private fun openDepositsListActivity(): Boolean {
        val app = (this.get_context() as Activity).application as WaproMobileApplication;
        val data = EntityData()
        val documentEntity = Entity(EntityType.Document.value)
        data.setValue(documentEntity, "Document", this.get_document())
        data.setValue(documentEntity, "AssType", DEPOSIT_ASS_TYPE);

        app.addContainerData(WindowType.AssignmentDetailsList.getValue(), data)
        (this.get_context() as Activity).startActivityForResult(Intent(this.get_context(), AssignmentDetailsListActivity::class.java),
                DEPOSITS_ACTIVITY_REQUSET_CODE
        );
        return true
    }
}
