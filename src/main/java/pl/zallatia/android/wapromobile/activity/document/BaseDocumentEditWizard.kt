/*
 * Drives the product-position part of a document edit wizard: it builds the positions step with a
 * summary header, checks the positions before the wizard moves on, and builds the customer and
 * user signature controls. Subclasses pass in the Wizard and the Document, add the steps from
 * createDetailsStep and createFakeEndStep, call isDetailsCorrect when leaving the positions, and
 * fill _signaturePanel through addCustomerSignatureComboBox. All of these work on the shared
 * _document and mDetailListComponent. Each failed check sets _filterDetails, which
 * filterWrongDetails later uses to narrow the list to faulty positions. The back handler set in
 * init undoes position, snapshot and bundle or deposit state, and dialog actions move the wizard
 * forward with nextClicked.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ApplicationInfo
import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Validation.Binding
import ZallaTia.Controls.Buttons.Bottom.BottomButtonStyle
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Buttons.PanelButton
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Signature.SignatureEdit
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import pl.zallatia.android.opt.presentation.control.DocumentDetailListComponent
import pl.zallatia.android.opt.presentation.control.OnActionTextClickListener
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
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.IndexPanel
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.airemarks.AIRemarksParam
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentDetail
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.product.ProductTypeType
import pl.zallatia.android.wapromobile.entity.signature.Signature
import pl.zallatia.android.wapromobile.entity.signature.SignatureAssignment
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.airemarks.AIRemarksParamRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerContactRepository
import pl.zallatia.android.wapromobile.repository.signature.SignatureAssignmentRepository
import pl.zallatia.android.wapromobile.repository.signature.SignatureRepository
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

abstract class BaseDocumentEditWizard(context: Context, wizard: Wizard, document: Document, onlyHeader: Boolean,
                                      isInPickingMode: Boolean, listener: OnActionTextClickListener?)
{
    companion object {
        const val CustomerRequestCode = 110
        @JvmField var AllowedWriteToRemarks: Int = 0
        @JvmField var SeparatorInRemarks: String = "***"
        @JvmField var BUNDLES_ACTIVITY_REQUSET_CODE = 19840101
        @JvmField var DEPOSITS_ACTIVITY_REQUSET_CODE = 19840102
    }

    private lateinit var _wizard: Wizard
    protected lateinit var res: Resources
    private lateinit var _context: Context

    /**
     * The document being edited, set once in init. Every validation, binding and snapshot in this
     * class reads and changes this same object, so subclasses must not swap it without rebuilding
     * the steps.
     */
    @JvmField protected var _document: Document
    fun get_wizard() = _wizard
    fun get_context() = _context
    fun get_document() = _document
    @JvmField protected var _signatureEdit: SignatureEdit? = null
    @JvmField protected var _signatureCustomerComboBox: ComboBox? = null
    @JvmField protected var _signatureUserComboBox: ComboBox? = null
    @JvmField protected var _signaturePanel: Panel? = null
    /**
     * Becomes true only after captureUserBaseSnapshot has run. Until then restoreUserBaseSnapshot
     * does nothing, so a reset cannot delete positions from a document that never had a snapshot.
     */
    private var _hasUserBaseSnapshot = false
    /**
     * Maps each position's product unique id to the user quantity text captured at snapshot time.
     * Positions with a null id are left out, and a later position with the same id overwrites an
     * earlier one.
     */
    private val _userBaseSnapshot = HashMap<Int, String?>()
    @JvmField var mDetailListComponent: DocumentDetailListComponent? = null
    @JvmField var documentHeaderPanelButton: PanelButton? = null
    /**
     * Step positions that the back handler and clearDocumentDetails compare with the wizard's
     * current step index. Subclasses that lay out their steps differently must update these so
     * that the assignment reset runs on the right steps.
     */
    @JvmField var _detailsStepIndex = 1
    @JvmField var _baseHeaderStepIndex = 2
    @JvmField var _fakeSummaryStepIndex = 3
    @JvmField protected var _stepsCount = 4
    @JvmField var _loadData = true
    @JvmField var _chooseUserStepIndex = 0
    /**
     * Set by each failed check in isDetailsCorrect and by the stock and unavailable checks.
     * filterWrongDetails reads it to narrow the list to faulty positions and then clears it.
     */
    private var _filterDetails = false
    @JvmField var _appConfig: AppConfigurationPref? = null
    @JvmField protected var _activityName: String? = "BaseDocumentEditWizzard"
    /**
     * Turned on, and the column list filled, only by setRememberingFilterData. The list is never
     * cleared here, so it keeps every column ever added.
     */
    private var _isFilterRememberingOn = false
    private val _rememberingFilterColumnsList = ArrayList<String>()
    /**
     * A single MessageDialog that showMessageDialog creates on first use and reuses afterwards,
     * changing only its title, icon, message and button.
     */
    @JvmField protected var _simpleDialog: MessageDialog? = null
    @JvmField protected var DEPOSIT_ASS_TYPE = 1
    @JvmField protected var BUNDLE_ASS_TYPE = 2

    /**
     * Passed to the customer signature control as the new-contact button action. Any exception
     * from opening the contact editor goes to ExceptionHandler, so the click never propagates an
     * error.
     */
    private val _onClickButtonNewContact = View.OnClickListener {
        try
        {
            addCustomerContact()
        }
        catch (ex: Exception)
        {
            ExceptionHandler.handleException(ex)
        }
    }
    /**
     * These two flags together let the unavailable-products warning block the first attempt to
     * continue and allow the next one; see the trace where they are used in isDetailsCorrect.
     */
    @JvmField var InformUserUnavailableProductOnList:Boolean = false
    @JvmField var UserInformedUnavailableProductOnList:Boolean= false

    @JvmField var _onlyHeader:Boolean;
    @JvmField var _isInPickingMode:Boolean = false

    @JvmField protected var mActionTextClickListener:OnActionTextClickListener? = null;

    /**
     * Bundle and deposit state. The needed flags come from parameters in
     * restoreAssignmentRequirements, and _bundlesExistChecked marks whether the check has already
     * been done. For documents that are not new, init turns both needs off and marks the check as
     * done.
     */
    @JvmField protected var _anyBundlesExist: Boolean = false
    @JvmField protected var _anyDepositsExist: Boolean = false
    @JvmField protected var _bundlesNeeded: Boolean = false
    @JvmField protected var _depositsNeeded: Boolean = false
    @JvmField protected var _bundlesExistChecked: Boolean = false

    /**
     * Stores the constructor arguments, works out the bundle and deposit needs, and installs the
     * back-navigation handler. The Resources object comes from the application instance, not from
     * the context argument.
     */
    init{

        var application: WaproMobileApplication = Application.getInstance().getApplication()
        res = application.getResources()!!
        _context = context;
        _wizard = wizard;

        _document = document

        _onlyHeader = onlyHeader
        _isInPickingMode = isInPickingMode
        mActionTextClickListener = listener

        // Runs first so that the needed flags have values from the parameters. The next block then
        // overrides them for documents that already exist, so only new documents can ever require
        // bundles or deposits.
        restoreAssignmentRequirements()
        if (_document.getState() != EntityState.New) {
            _bundlesNeeded = false
            _depositsNeeded = false
            _bundlesExistChecked = true
        }
        // The lambda's last expression is its result. When it is false, the step switch is
        // expected not to happen, so this handler can hold the user on the current step while a
        // dialog asks what to do.
        _wizard.setOnSwitchToBackClicked{
            var result = true
            var stepIndex : Int = _wizard.getCurrentStepIndex()
            // Uses the literal index 1, which equals the default _detailsStepIndex. On a new
            // document that already has positions, going back is blocked and clearDocumentDetails
            // asks for confirmation first. Otherwise the list's search is cleared, and for new
            // documents its positions are cleared too.
            if (stepIndex == 1)
            {
                if (_document.getState() == EntityState.New && _document.hasDetails())
                {
                    result = false
                    clearDocumentDetails()
                }
                else
                {
                    if (_document.getState() == EntityState.New)
                    {
                        mDetailListComponent?.clearDetails()
                    }
                    mDetailListComponent?.clearSearch()
                }
            }
            // Uses the literal index 2, which equals the default _baseHeaderStepIndex. If the
            // customer signature already holds a value, going back is blocked and a warning dialog
            // is shown. Only its OK action clears the signature and moves back with
            // handlePrevClicked.
            if (stepIndex == 2)
            {
                if (_signatureEdit != null && _signatureEdit!!.hasValue())
                {
                    result = false
                    val dialog = MessageDialog()
                    dialog.createDialog(_context, _context.getResources().getString(R.string.WarningDialogTitle), _context.getResources().getString(R.string.DocumentModificationNotPossible), R.drawable.toast_warning_ico)
                    dialog.setCancelButtonStyle(ButtonStyle.BlueSand)
                    dialog.setActionButtonText(_context.getResources().getString(R.string.OKButtonText))
                    dialog.setCancelButtonText(_context.getResources().getString(R.string.anuluj))

                    // Runs later, when the user confirms. It clears the signature before calling
                    // handlePrevClicked, so the step it returns to no longer holds the old
                    // signature.
                    val listener = OnClickListener{
                        if (_signatureEdit != null)
                            _signatureEdit!!.clearSignature()
                        _wizard.handlePrevClicked()
                        result = true
                        true
                    }
                    dialog.setActionButtonListener(listener)
                    val cancelListener = OnClickListener{
                        result = false
                        true
                    }
                    dialog.setCancelButtonListener(cancelListener)
                    dialog.showDialog()
                }
            }
            // Resets bundle and deposit state and restores the quantity snapshot only when leaving
            // the positions step or the header step without being blocked.
            // resetAssignmentStateAndRestoreBase itself does nothing for documents that are not
            // new.
            if (result && (stepIndex == _detailsStepIndex || stepIndex == _baseHeaderStepIndex)) {
                resetAssignmentStateAndRestoreBase()
            }
            // Loads the configuration on first use. displayIndex and createDetailsStep use the
            // same lazy pattern, so whichever runs first fills _appConfig for the others.
            if (_appConfig == null) {
                _appConfig = Application.getInstance().getApplication().getAppConfigurationPrefs()
                _appConfig?.loadPreferences()
            }
            // Sets the list's right padding again to the width that displayIndex reserved, so the
            // rows stay clear of the index panel after coming back to the positions step.
            if (_appConfig != null && _appConfig!!.getValue("UseIndexPanelOnDocumentPositions", false)) {
                val listView = mDetailListComponent?.getListView()
                listView?.setPadding(0, 0, IndexPanel.IndexPanelWidth, 0)
            }

            result
        }
    }


    /**
     * Records the current user quantity text of each position. restoreUserBaseSnapshot returns the
     * document to exactly this set of positions and quantities; for example, a snapshot of ids
     * {10, 12} later turns a list of ids 10, 12 and 15 back into 10 and 12.
     */
    fun captureUserBaseSnapshot() {
        _userBaseSnapshot.clear()
        for (detail in _document.getDocumentDetailsList()) {
            val id = detail.getProductUniqueId()
            if (id != null) {
                _userBaseSnapshot[id] = detail.getUserQuantityText()
            }
        }
        _hasUserBaseSnapshot = true
    }

    /**
     * Returns positions to their snapshot state. Positions whose id is in the snapshot get their
     * saved quantity text back. All others, meaning positions added later and positions with a
     * null id, are removed from the document's list through the iterator.
     */
    protected fun restoreUserBaseSnapshot() {
        if (!_hasUserBaseSnapshot)
            return
        try {
            var changed = false
            val iterator = _document.getDocumentDetailsList().iterator()
            while (iterator.hasNext()) {
                val detail = iterator.next()
                val id = detail.getProductUniqueId()
                // Removal goes through the iterator and not through the list, so the list can
                // shrink while it is being walked without breaking the loop.
                if (id != null && _userBaseSnapshot.containsKey(id)) {
                    detail.setUserQuantityText(_userBaseSnapshot[id])
                } else {
                    iterator.remove()
                }
                // Set on every pass, so the document value is recalculated and the list model
                // refreshed whenever the list held at least one position, even if nothing actually
                // changed.
                changed = true
            }
            if (changed) {
                _document.calculateValue()
                mDetailListComponent?.refreshModel()
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Only new documents are reset. The needs come back from the parameters and the exists-checked
     * flag is cleared, so bundles and deposits are looked at again on the next forward pass, and
     * the quantities return to the snapshot.
     */
    fun resetAssignmentStateAndRestoreBase() {
        if (_document.getState() != EntityState.New) {
            return
        }
        restoreAssignmentRequirements()
        _bundlesExistChecked = false
        restoreUserBaseSnapshot()
    }

    /**
     * Both needs are off in the two stocktaking variants. Otherwise each need is on only when
     * ParameterManager returns 3 for its parameter, Bundling or DepositSale.
     */
    private fun restoreAssignmentRequirements() {
        val variant = Variant.getVariant()
        val isBestStockTaking = variant == ApplicationVariant.MobileStocktakingBest ||
                variant == ApplicationVariant.MobileStocktakingSoftlab
        _bundlesNeeded = !isBestStockTaking && ParameterManager.getInteger(ParameterType.Bundling, 1) == 3
        _depositsNeeded = !isBestStockTaking && ParameterManager.getInteger(ParameterType.DepositSale, 1) == 3
    }

    /**
     * Opens the customer contact editor for the document's customer. Without a customer it shows a
     * short toast instead.
     */
    private fun addCustomerContact()
    {
        if (_document.getCustomerId() != null)
        {
            val waproApplication: WaproMobileApplication  = Application.getInstance().getApplication()
            val contextData = EntityData()
            val entity = Entity(EntityType.CustomerContact.getValue())
            contextData.setValue(entity, "CustomerId", _document.getCustomerId())
            // The CustomerId value is handed over through the application's container data, stored
            // under the CustomerContactEdit window key, so the editor can read it when it starts.
            waproApplication!!.addContainerData(WindowType.CustomerContactEdit.getValue(), contextData)
            // Starts the editor for a result, using the CUSTOMER_CONTACT fake-step value as the
            // request code. The result reaches the hosting activity, not this class.
            waproApplication!!.startActivityForResult(_context, WindowType.CustomerContactEdit, FakeStepType.CUSTOMER_CONTACT.getValue())
        }
        else
        {
            Toast.makeText(_context, res!!.getString(R.string.msgChooseCustomerFirst), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Asks for confirmation before leaving the positions of a new document. On yes it resets
     * assignment state if the wizard is on the positions or header step, clears positions,
     * filters, search and the selected-position filter, and then goes back. On no nothing changes.
     */
    private fun clearDocumentDetails() {
        val listener = OnClickListener{
            try
            {
                val stepIndex = _wizard.getCurrentStepIndex()
                if (stepIndex == _detailsStepIndex || stepIndex == _baseHeaderStepIndex)
                    resetAssignmentStateAndRestoreBase()
                mDetailListComponent?.clearDetails()
                mDetailListComponent?.clearFiltersAndSearch(false)
                mDetailListComponent?.filterSelectedPosition(false);
                // Moving back is done here, not in the back handler, because the handler had
                // already returned false to wait for this answer.
                _wizard.backClicked()

            }
            catch (ex: Exception)
            {
                ExceptionHandler.handleException(ex)
            }
            true
        }
        val message = res!!.getString(R.string.askGoBackDoc)
        showQuestionDialog(message, listener, null)
    }
    /**
     * When UseIndexPanelOnDocumentPositions is on, an IndexPanel tied to the list is added at the
     * end side of the list component. The list's right padding equals the panel width, so the
     * panel does not cover the rows.
     */
    private fun displayIndex() {
        if (_appConfig == null) {
            _appConfig = Application.getInstance().getApplication().getAppConfigurationPrefs()
            _appConfig?.loadPreferences()
        }
        if (_appConfig != null && _appConfig!!.getValue("UseIndexPanelOnDocumentPositions", false)) {
            val listView = mDetailListComponent?.getListView()
            listView?.setPadding(0, 0, IndexPanel.IndexPanelWidth, 0)
            val indexPanel = IndexPanel(_context, listView)
            val params = FrameLayout.LayoutParams(IndexPanel.IndexPanelWidth, FrameLayout.LayoutParams.MATCH_PARENT)
            params.gravity = Gravity.END
            indexPanel.setLayoutParams(params)
            indexPanel.setBackgroundColor(Color.rgb(242, 243, 244))
            indexPanel.setGravity(Gravity.CENTER_HORIZONTAL)
            indexPanel.setOrientation(LinearLayout.VERTICAL)
            indexPanel.setOnClickListener(null)
            // Turning off child clipping lets the index panel draw outside the component's normal
            // child bounds.
            mDetailListComponent?.setClipChildren(false)
            mDetailListComponent?.addIndexLayout(indexPanel)
        }
    }
    fun getmDetailListComponent(): DocumentDetailListComponent? {
        return mDetailListComponent
    }
    /**
     * Builds the positions step: the list component, optional filters, the index panel and a
     * header button with totals. Any exception goes to ExceptionHandler and the step is still
     * returned, possibly only partly filled.
     */
    fun createDetailsStep(title: String, onlyInStock: Boolean?): Step {
        val detailsStep = WizardHelper.createStep(_context, title, title)


        detailsStep.setScrollingEnabled(false)

        if (_appConfig == null) {
            _appConfig = Application.getInstance().getApplication().getAppConfigurationPrefs()
            _appConfig?.loadPreferences()
        }
        try
        {
            // The component gets this wizard as a parameter and calls back into it. It must be
            // assigned before displayIndex runs, because displayIndex reads its list view.
            mDetailListComponent = DocumentDetailListComponent(_context, _document, _isInPickingMode, this, mActionTextClickListener)
            mDetailListComponent?.setLayoutParams(
                    android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            1.0f
                    )
            )
            // For existing documents, the first position whose product type is Deposit makes the
            // list load all product types, so deposit positions are included in what the list
            // loads.
            if (_document.getState() != EntityState.New)
            {
                for (docDetail in _document.getDocumentDetailsList())
                {
                    if (docDetail.getProductType() != null)
                    {
                        val productType = docDetail.getProductType()
                        val dep = ProductTypeType.Deposit.getValue()
                        if (productType != null && productType == dep)
                        {
                            mDetailListComponent?.setLoadAllProductTypes(true)
                            break
                        }

                    }
                }
            }
            // onlyInStock is nullable. Only an explicit true turns on the in-stock filter, and
            // both null and false leave it off.
            if (onlyInStock == true) {
                mDetailListComponent?.filterOnlyOnStock(true)
            }

            // When the document already has positions, or is linked to a producer order, and
            // SortByDocumentPos is off, the list starts with the selected-position filter on.
            if (_document.hasDetails() || _document.getDocOrderProducer() != null)
            {
                if (_appConfig != null && !_appConfig!!.getValue("SortByDocumentPos", true))
                {
                    mDetailListComponent?.filterSelectedPosition(true)
                }
            }
            detailsStep.addViewControl(mDetailListComponent, ControlLayoutInfo(0, null))
            detailsStep.setStepButtonStyle(BottomButtonStyle.None)
            // Called only after the component has been added to the step, so the index panel is
            // attached to a list that is already in place.
            displayIndex()
            // Sizes are given in scaled units from DisplayMeasure, so the header looks the same on
            // screens of different density.
            var documentHeaderPanelHeight: Int = DisplayMeasure.getInstance().scalePixelLength(48)
            val paddingLeftRight: Int = DisplayMeasure.getInstance().scalePixelLength(10)
            val paddingTopBottom: Int = DisplayMeasure.getInstance().scalePixelLength(3)

            documentHeaderPanelButton = PanelButton(_context)
            documentHeaderPanelButton?.setOrientation(LinearLayout.HORIZONTAL)
            documentHeaderPanelButton?.setLayoutParams(
                    LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            documentHeaderPanelHeight
                    )
            )
            documentHeaderPanelButton?.setGravity(Gravity.CENTER)
            documentHeaderPanelButton?.setPadding(
                    paddingLeftRight,
                    paddingTopBottom,
                    paddingLeftRight,
                    paddingTopBottom
            )
            documentHeaderPanelButton?.setWeight(3f)
            // Tapping the header opens the DocumentHeaderOptions window. The same _document object
            // is handed over through container data under that window's key.
            documentHeaderPanelButton?.setOnClickListener(View.OnClickListener{
                try
                {
                    // Assumes the wizard's context is a BaseActivity. Any other context throws
                    // here, and the error goes to the handler below.
                    val application = (_context as BaseActivity).getApplication() as WaproMobileApplication?
                    val contextData = EntityData()
                    contextData.addEntityElement(Entity(EntityType.Document.getValue()), _document)
                    application!!.addContainerData(WindowType.DocumentHeaderOptions.getValue(), contextData)
                    application!!.startActivity(WindowType.DocumentHeaderOptions)
                }
                catch (ex: Exception)
                {
                    ExceptionHandler.handleException(ex)
                }
            })
            // The header is a row with a container of three columns (labels, values and currency),
            // then a separator, then a discount block of value and percent sign.
            val headerButtonContainer = Panel(_context)
            headerButtonContainer.setOrientation(LinearLayout.HORIZONTAL)
            headerButtonContainer.setLayoutParams(
                    LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            )
            headerButtonContainer.setGravity(Gravity.CENTER)
            documentHeaderPanelButton?.addControl(headerButtonContainer, ControlLayoutInfo(0, null))

            //Panel 1
            val panel1 = Panel(_context)
            panel1.setOrientation(LinearLayout.VERTICAL)
            panel1.setLayoutParams(
                    LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            )
            panel1.setPadding(0, 0, 0, paddingTopBottom)
            headerButtonContainer.addControl(panel1, ControlLayoutInfo(0, null))
            // Documents of type REM get no totals or discount labels, so their header button holds
            // only the empty container.
            var documentType = _document.getType()
            if (documentType == null || documentType != DocumentType.REM.getValue())
            {
                val label1 = Label(_context)
                label1.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                label1.setText("N:")
                label1.setTextSize(12f)
                label1.setTypeface(1)
                label1.setTextColor(-1)
                label1.setGravity(Gravity.END)
                label1.setTextScaleX(1.0f)
                panel1.addControl(label1, ControlLayoutInfo(0, null))

                val label4 = Label(_context)
                label4.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                label4.setText("B:")
                label4.setTextSize(12f)
                label4.setTypeface(1)
                label4.setTextColor(-1)
                label4.setGravity(Gravity.END)
                label4.setTextScaleX(1.0f)
                panel1.addControl(label4, ControlLayoutInfo(1, null))

                //Panel 2
                val panel2 = Panel(_context)
                panel2.setOrientation(LinearLayout.VERTICAL)
                panel2.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                panel2.setPadding(paddingTopBottom, 0, 0, paddingTopBottom)
                panel2.setGravity(Gravity.CENTER)
                headerButtonContainer.addControl(panel2, ControlLayoutInfo(1, null))

                val label2 = Label(_context)
                label2.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                label2.setText("0.00")
                label2.setTextSize(12f)
                label2.setTypeface(1)
                label2.setTextColor(-1)
                label2.setGravity(Gravity.END)
                label2.setTextScaleX(1.0f)
                // The "0.00" text is only a start value. The binding sets the label from the
                // document's WorthNetText property.
                label2.addBinding(Binding(_document, label2, "WorthNetText", "TextValue"))
                panel2.addControl(label2, ControlLayoutInfo(0, null))

                val label5 = Label(_context)
                label5.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                label5.setText("0.00")
                label5.setTextSize(12f)
                label5.setTypeface(1)
                label5.setEnabled(true)
                label5.setTextColor(-1)
                label5.setGravity(Gravity.END)
                label5.setTextScaleX(1.0f)
                // Bound to the document's WorthGrossText property in the same way as the net value
                // above it.
                label5.addBinding(Binding(_document, label5, "WorthGrossText", "TextValue"))
                panel2.addControl(label5, ControlLayoutInfo(1, null))

                //Panel 3
                val panel3 = Panel(_context)
                panel3.setOrientation(LinearLayout.VERTICAL)
                panel3.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                panel3.setPadding(paddingTopBottom, 0, 0, paddingTopBottom)
                headerButtonContainer.addControl(panel3, ControlLayoutInfo(2, null))

                val label3 = Label(_context)
                label3.setText("zł")
                label3.setTextSize(12f)
                label3.setTypeface(1)
                label3.setTextColor(-1)
                label3.setTextScaleX(1.0f)
                panel3.addControl(label3, ControlLayoutInfo(0, null))

                val label6 = Label(_context)
                label6.setText("zł")
                label6.setTextSize(12f)
                label6.setTypeface(1)
                label6.setTextColor(-1)
                label6.setTextScaleX(1.0f)
                panel3.addControl(label6, ControlLayoutInfo(1, null))

                // Separator
                val scaledDP8: Int = DisplayMeasure.getInstance().scalePixelLength(8)
                val scaledDP1: Int = DisplayMeasure.getInstance().scalePixelLength(1)
                val scaledDP5: Int = DisplayMeasure.getInstance().scalePixelLength(5)

                val separatorImg = ImageView(_context)
                separatorImg.setImageResource(R.drawable.separator)
                separatorImg.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT
                        )
                )
                separatorImg.setPadding(scaledDP8, scaledDP1, scaledDP8, scaledDP5)
                separatorImg.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE)
                documentHeaderPanelButton?.addControl(separatorImg, ControlLayoutInfo(1, null))

                //Panel 4
                val panel4 = Panel(_context)
                panel4.setOrientation(LinearLayout.HORIZONTAL)
                panel4.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                panel4.setGravity(Gravity.CENTER)
                documentHeaderPanelButton?.addControl(panel4, ControlLayoutInfo(2, null))

                //Panel 5
                val panel5 = Panel(_context)
                panel5.setOrientation(LinearLayout.VERTICAL)
                panel5.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                panel5.setPadding(0, 0, 0, paddingTopBottom)
                panel5.setGravity(Gravity.CENTER)
                panel4.addControl(panel5, ControlLayoutInfo(0, null))

                val label7 = Label(_context)
                label7.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                label7.setText("0.00")
                label7.setTextSize(18f)
                label7.setTypeface(1)
                label7.setTextColor(-1)
                label7.setGravity(Gravity.END)
                label7.setTextScaleX(1.0f)
                // Shows the document's DiscountText in a larger font, followed by a percent sign.
                label7.addBinding(Binding(_document, label7, "DiscountText", "TextValue"))
                panel5.addControl(label7, ControlLayoutInfo(0, null))

                //Panel 6
                val panel6 = Panel(_context)
                panel6.setOrientation(LinearLayout.VERTICAL)
                panel6.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                panel6.setPadding(paddingTopBottom, 0, 0, paddingTopBottom)
                panel4.addControl(panel6, ControlLayoutInfo(1, null))

                val label8 = Label(_context)
                label8.setLayoutParams(
                        LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                )
                label8.setText("%")
                label8.setTextSize(18f)
                label8.setTypeface(1)
                label8.setTextColor(-1)
                label8.setTextScaleX(1.0f)
                panel6.addControl(label8, ControlLayoutInfo(0, null))
            }


        } catch (ex:Exception) {
            ExceptionHandler.handleException(ex)
        }
        return detailsStep
    }

    /**
     * Builds an empty, non-scrolling step used as the wizard's last step. Any exception from
     * setting it up goes to ExceptionHandler and the step is still returned.
     */
    fun createFakeEndStep(title:String): Step {
        val fakeSummaryStep: Step = WizardHelper.createStep(_context, title, title)
        try
        {
            fakeSummaryStep.setScrollingEnabled(false)
        }
        catch (ex:Exception)
        {
            ExceptionHandler.handleException(ex)
        }
        return fakeSummaryStep
    }

    /**
     * Returns false when there is no list component. Otherwise it returns the component's own
     * result from closing its filter dialog.
     */
    @Throws(Exception::class)
    fun closeFiltersDialog(): Boolean {
        if (mDetailListComponent != null) {
            return mDetailListComponent!!.closeFilterDialog()
        }
        return false
    }

    /**
     * These pass calls to the list component and do nothing while createDetailsStep has not
     * created it yet.
     */
    fun addDocumentDetail(documentDetail: DocumentDetail, position: Int) {
        if (mDetailListComponent != null)
        {
            mDetailListComponent?.addDocumentDetail(documentDetail, position)
        }
    }

    fun refreshDetailsList(position: Int) {
        if (mDetailListComponent != null)
        {
            mDetailListComponent?.refreshAdapter(position)
        }
    }

    fun detailInfoWindowClosed() {
        if (mDetailListComponent != null) {
            mDetailListComponent?.detailInfoWindowClosed()
        }
    }

    @Throws(Exception::class)
    fun barcodeScannerClosed(requestCode: Int, resultCode: Int, data: Intent?) {
        if (mDetailListComponent != null) {
            mDetailListComponent?.barcodeScannerClosed(requestCode, resultCode, data)
        }
    }

    /**
     * Runs the position checks in a fixed order. Each check after the no-positions test runs only
     * while every earlier one has passed, so only the first failure shows its dialog. When all
     * pass, the stock check gives the result; otherwise the list is narrowed to faulty positions.
     */
    @Throws(Exception::class)
    fun isDetailsCorrect(): Boolean {
        var isAllowedToContinue = true

        // Cleared at the start so that a flag left from an earlier call cannot narrow the list.
        _filterDetails = false
        if (mDetailListComponent != null) {
            mDetailListComponent?.clearErrors()
        }
        //check if any item was added
        if (!_document.hasDetails())
        {
            // A document without positions fails, unless it is a WithoutDetails document that has
            // a details attribute value, or it is a customer or supplier order (ZamowienieOdb or
            // ZamowienieDost), which may have no positions.
            if (!_document.WithoutDetails() || !_document!!.hasDetailsAttributeValue())
            {
                var documentType = _document.getType()
                if (documentType != DocumentType.ZamowienieOdb.getValue() && documentType != DocumentType.ZamowienieDost.getValue())
                {
                        isAllowedToContinue = false
                        showNoDetailsDialog()
                }
            }
        }
        // Zero-quantity positions only trigger a toast naming them and do not block. Documents
        // being verified and documents without positions skip the toast.
        if (_document.isDocumentForVerify() == false && _document.WithoutDetails() == false)
        {
            //check if any item with 0 quantity was added
            if (_document.zeroQuantityPositions().isEmpty() == false)
            {
                showRemovedPositionsToast()
            }
        }
        // The two unit-divisibility checks share one dialog builder. The boolean argument adds the
        // reserved-quantity sentence, so the second check shows a longer message.
        if (isAllowedToContinue)
        {
            isAllowedToContinue = _document.validateUnitDivisible()
            if (isAllowedToContinue == false)
            {
                _filterDetails = true
                showDetailsNotDivisbleDialog(false)
            }
        }
        if (isAllowedToContinue)
        {
            isAllowedToContinue = _document.validateReservedUnitDivisible()
            if (isAllowedToContinue == false)
            {
                _filterDetails = true
                showDetailsNotDivisbleDialog(true)
            }
        }
        if (isAllowedToContinue)
        {
            isAllowedToContinue = _document.validateRequiredAttribute()
            if (isAllowedToContinue == false)
            {
                _filterDetails = true
                showDetailsRequiredAttributeDialog()
            }
        }
        if (isAllowedToContinue)
        {
            isAllowedToContinue = _document.validateBelowMinMarkUpSaleOrRequest()
            if (isAllowedToContinue == false)
            {
                _filterDetails = true
                showDetailsBelowMinMarkUpSaleOrRequestDialog()
            }
        }
        // In the MobileStorekeeper variant, base quantities are checked on customer orders and on
        // verified Wz, PZ, Mw and MP documents. For PZ the outer test can pass but the inner test
        // excludes it, so PZ never fails here.
        if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper)
        {
            val documentType = _document.getType()
            // Customer orders are always checked, warehouse documents only when they are being verified
            if (documentType == DocumentType.ZamowienieOdb.getValue() ||
                    ((documentType == DocumentType.Wz.getValue() || documentType == DocumentType.PZ.getValue() || documentType == DocumentType.Mw.getValue() || documentType == DocumentType.MP.getValue()) && _document.isDocumentForVerify()))
            {
                if (isAllowedToContinue)
                {
                    if ((documentType == DocumentType.PZ.getValue() || documentType == DocumentType.PW.getValue() || documentType == DocumentType.ZamowienieDost.getValue()) == false)
                    {
                        isAllowedToContinue = _document.validateBaseQuantity()
                    }
                    if (isAllowedToContinue == false)
                    {
                        _filterDetails = true
                        showDetailsWrongQuantityDialog()
                    }
                }
            }
        }
        // Customer orders are checked against stock according to the AddProductBelowStock
        // parameter. With 1 nothing is checked, with 2 quantities are compared with stock, and
        // with 3 with available amounts. Documents being verified show the general wrong-quantity
        // message instead.
        if (isAllowedToContinue)
        {
            val documentType = _document!!.getType()
            if (documentType != null && documentType == DocumentType.ZamowienieOdb.getValue())
            {
                when (ParameterManager.getInteger(ParameterType.AddProductBelowStock, 1))
                {
                    1 ->
                    {
                    }
                    2 ->
                    {
                        isAllowedToContinue = _document.validateBelowOnStock()
                        if (isAllowedToContinue == false)
                        {
                            _filterDetails = true
                            if (_document.isDocumentForVerify())
                            {
                                showDetailsWrongQuantityDialog()
                            }
                            else
                            {
                                showDetailsAboveStockDialog()
                            }
                        }
                    }
                    3 ->
                    {
                        isAllowedToContinue = _document.validateBelowOnAvailable()
                        if (isAllowedToContinue == false)
                        {
                            _filterDetails = true
                            if (_document.isDocumentForVerify())
                            {
                                showDetailsWrongQuantityDialog()
                            }
                            else
                            {
                                showDetailsAboveAvailableDialog()
                            }
                        }
                    }
                }
            }
        }
        if (isAllowedToContinue)
        {
            // Only wizards that are OrderDocumentEditActivity, or WarehouseDocumentEditActivity
            // for types other than PZ and PW, check for unavailable products, and only when the
            // status is KReceivedForEdit or KPostponed.
            if (((this is OrderDocumentEditActivity) || (this is WarehouseDocumentEditActivity))) {
                val docType = _document.getType()
                if ((this is OrderDocumentEditActivity) || ((this is WarehouseDocumentEditActivity) && (docType != DocumentType.PZ.getValue() && docType != DocumentType.PW.getValue()))) {
                    val documentStatus = _document.getStatus()
                    if (documentStatus != null && documentStatus == DocumentStatus.KReceivedForEdit.getValue() || documentStatus == DocumentStatus.KPostponed.getValue()) {
                        // The left call runs first and sets UserInformedUnavailableProductOnList.
                        // On a first failure the right side is still false because InformUser is
                        // false, so the user is stopped; the next line sets InformUser, so the
                        // next attempt has true && true and continues.
                        isAllowedToContinue = checkProductsUnavailable(true) || UserInformedUnavailableProductOnList && InformUserUnavailableProductOnList
                        InformUserUnavailableProductOnList = true
                    }
                }
            }
        }
        // When the parameter allows sale below purchase price, the question dialog decides, so the
        // list is not narrowed. When it forbids it, the failure is final and the list is narrowed.
        if (isAllowedToContinue)
        {
            isAllowedToContinue = _document.validateSaleBelowPurchasePrice()
            if (isAllowedToContinue == false)
            {
                _filterDetails = !ParameterManager.getBoolean(ParameterType.SaleBelowPurchasePrice)
                showDetailsWrongPriceDialog()
            }
        }
        if (isAllowedToContinue)
        {
            isAllowedToContinue = _document!!.validateLoyaltyPointsBalance()
            if (isAllowedToContinue == false)
            {
                _filterDetails = true
                showLoyaltyPointsExceededDialog()
            }
        }
        // Realised quantities are checked only for customer orders, supplier orders and offers.
        if (isAllowedToContinue)
        {
            val documentType = _document.getType()
            if (documentType == DocumentType.ZamowienieOdb.getValue() ||
                    documentType == DocumentType.ZamowienieDost.getValue() || documentType == DocumentType.Offer.getValue())
            {
                isAllowedToContinue = _document!!.validateQuantityRealised()
                if (isAllowedToContinue == false)
                {
                    _filterDetails = true
                    showDetailsWrongQuantityRealisedDialog()
                }
            }
        }
        // The stock check decides the result when all else passed. This return skips
        // filterWrongDetails, so the list is narrowed only through the stock dialog's cancel
        // action.
        if (isAllowedToContinue)
        {
            return checkSaleBelowStock(true)
        }
        filterWrongDetails()
        return isAllowedToContinue
    }

    @Throws(Exception::class)
    fun checkSaleBelowStock(showDialog: Boolean):Boolean {
        var stockCheckResult: Boolean = true
        val documentType = _document!!.getType()
        if (DocumentType.getType(documentType ?: 0) == DocumentType.REM ) {
            return true
        }
        stockCheckResult = _document.validateBelowStock()
        if (!stockCheckResult) {
            // A Wz in KReceivedForEdit status is treated like the case where sale below stock is
            // allowed: the list is not narrowed, and showBelowStockDialog offers to continue.
            var isKReceivedForEdit = false;
            if (DocumentType.getType(_document.getType() ?: 0) == DocumentType.Wz) {
                if (DocumentStatus.getType(_document.getStatus() ?: -1) == DocumentStatus.KReceivedForEdit)
                    isKReceivedForEdit = true;
            }
            val parameterSaleBelowStock = ParameterManager.getBoolean(ParameterType.SaleBelowStock)
            // For example, with SaleBelowStock false on an ordinary Wz, the flag becomes true.
            // With SaleBelowStock true, it stays false and the user may accept in the dialog.
            _filterDetails = !parameterSaleBelowStock && !isKReceivedForEdit
            if (showDialog) {
                showBelowStockDialog()
            }
        }
        // A failure returns false even when the user may accept. The question dialog's OK action
        // then moves the wizard on with nextClicked.
        return stockCheckResult
    }
    /**
     * Returns true when no product is unavailable, or when it is a Wz in KReceivedForEdit status.
     * The warning dialog appears only while UserInformedUnavailableProductOnList is false, and the
     * flag is set after any failure, so the warning shows once.
     */
    @Throws(Exception::class)
    fun checkProductsUnavailable(showDialog: Boolean):Boolean {
        var isKReceivedForEdit = true;
        var stockCheckResult: Boolean = true
        stockCheckResult = _document.validateProductsUnavailable()
        if (!stockCheckResult) {
            isKReceivedForEdit = false
            if (DocumentType.getType(_document.getType() ?: 0) == DocumentType.Wz) {
                if (DocumentStatus.getType(_document.getStatus() ?: -1) == DocumentStatus.KReceivedForEdit)
                    isKReceivedForEdit = true;
            }
            // The list is narrowed to unavailable positions except for a Wz in KReceivedForEdit
            // status, which is let through at once below.
            _filterDetails = !isKReceivedForEdit

            if (showDialog && !UserInformedUnavailableProductOnList) {
                showConfirmDialog(res!!.getString(R.string.BDocumentDetailOutOfStock))
            }
            UserInformedUnavailableProductOnList = true
            if (isKReceivedForEdit) {
                return true;
            }
        }
        return stockCheckResult
    }

    /**
     * Narrows the list to positions marked by the failed check and clears the flag, so a later
     * successful pass does not narrow it again.
     */
    private fun filterWrongDetails() {
        if (_filterDetails)
        {
            mDetailListComponent?.filterErrorDetails()
            _filterDetails = false
        }
    }

    /**
     * If selling below purchase price is not allowed, this only informs. Otherwise it asks: OK
     * goes on to the stock check and moves on only if that passes, and Cancel narrows the list to
     * the positions at fault.
     */
    private fun showDetailsWrongPriceDialog() {
        if (!ParameterManager.getBoolean(ParameterType.SaleBelowPurchasePrice))
        {
            var message = res!!.getString(R.string.DocErrCHeapestPos)
            showConfirmDialog(message)
        }
        else
        {
            var actionOK: OnClickListener? = OnClickListener {
                try
                {
                    // The stock check still has to pass after the user accepts the price. If it
                    // fails, it shows its own dialog and the wizard stays on this step.
                    if (checkSaleBelowStock(true))
                        _wizard.nextClicked()
                }
                catch (ex: Exception)
                {
                    ExceptionHandler.handleException(ex)
                }
                true
            }
            // Sets the flag again before filtering, because isDetailsCorrect had already used and
            // cleared it by the time this dialog is answered.
            var actionCancel: OnClickListener? = OnClickListener {
                _filterDetails = true
                try
                {
                    filterWrongDetails()
                }
                catch (ex: Exception)
                {
                    ExceptionHandler.handleException(ex)
                }
                true
            }
            var message = res!!.getString(R.string.DoccAcceptCheapPos)
            showQuestionDialog(message, actionOK, actionCancel)
        }
    }

    /**
     * Works out the Wz in KReceivedForEdit case again on its own. If neither that case nor the
     * SaleBelowStock parameter applies, it only informs. Otherwise OK moves the wizard on and
     * Cancel narrows the list.
     */
    private fun showBelowStockDialog()
    {
        var isKReceivedForEdit = false;
        if (DocumentType.getType(_document.getType() ?: 0) == DocumentType.Wz)
        {
            if (DocumentStatus.getType(_document.getStatus() ?: -1) == DocumentStatus.KReceivedForEdit)
                isKReceivedForEdit = true;
        }

        if (ParameterManager.getBoolean(ParameterType.SaleBelowStock) == false && !isKReceivedForEdit)
        {
            var message = res!!.getString(R.string.DocErrPowyzzejStanu)
            showConfirmDialog(message)
        }
        else
        {
            // Moves on without running any further checks, so accepting here skips nothing that
            // comes after the stock check.
            var actionOK: OnClickListener? = OnClickListener{
                try
                {
                    _wizard.nextClicked()
                }
                catch (ex: Exception)
                {
                    ExceptionHandler.handleException(ex)
                }
                true
            }
            var actionCancel: OnClickListener? = OnClickListener{
                _filterDetails = true
                try
                {
                    filterWrongDetails()
                }
                catch (ex: Exception)
                {
                    ExceptionHandler.handleException(ex)
                }
                true
            }
            var message = res!!.getString(R.string.DocAcceptPowyzejStanu)
            showQuestionDialog(message, actionOK, actionCancel)
        }
    }

    /**
     * Question dialog with confirm and cancel buttons and the warning title. Either listener may
     * be null.
     */
    private fun showQuestionDialog(message: String, yesClick: OnClickListener?, noClick: OnClickListener?)
    {
        val yesButtonText = res!!.getString(R.string.zatwierdz)
        val cancelButtonText = res!!.getString(R.string.LoginCancelButton)
        val questionDialog = QuestionDialog(yesButtonText, cancelButtonText)
        questionDialog.showDialog(_context, WaproDictionary.WarningDialogTitle, message, yesClick, noClick)
    }

    /**
     * Wraps the document's validation text in the fixed markup sentences. A null validation text
     * is added as an empty string.
     */
    private fun showDetailsBelowMinMarkUpSaleOrRequestDialog()
    {
        var message : StringBuilder = StringBuilder()
        message.append(res!!.getString(R.string.markUpMsg1))
        message.append(_document.getValidationText() ?: "")
        message.append(res!!.getString(R.string.PriceErrMsg))
        showConfirmDialog(message.toString())
    }

    /**
     * The plain failure dialogs below each show one fixed resource message with the warning title
     * and nothing else.
     */
    private fun showDetailsWrongQuantityRealisedDialog() {
        var message = res!!.getString(R.string.AmountErrMsg)
        showConfirmDialog(message)
    }

    private fun showDetailsWrongQuantityDialog() {
        var message = res!!.getString(R.string.AmountPosErrMsg)
        showConfirmDialog(message)
    }

    private fun showDetailsAboveStockDialog() {
        var message = res!!.getString(R.string.AmountAboveStockErrMsg)
        showConfirmDialog(message)
    }

    private fun showDetailsAboveAvailableDialog() {
        var message = res!!.getString(R.string.AmountAboveAvailableErrMsg)
        showConfirmDialog(message)
    }

    private fun showDetailsRequiredAttributeDialog() {
        var message = res!!.getString(R.string.attrsPosErrMsg)
        showConfirmDialog(message)
    }

    private fun showLoyaltyPointsExceededDialog() {
        var message = res!!.getString(R.string.LoyaltyPointsExceededErrMsg)
        showConfirmDialog(message)
    }

    private fun showNoDetailsDialog() {
        var message = res!!.getString(R.string.choosePosErrMsg)
        showConfirmDialog(message)
    }
    /**
     * Builds a toast listing the zero-quantity positions. It calls zeroQuantityPositions again
     * instead of reusing the earlier result.
     */
    private fun showRemovedPositionsToast()
    {
        var removedProductsString = StringBuilder()
        var removedProducts: List<String> = _document.zeroQuantityPositions()
        for (product in removedProducts)
        {
            removedProductsString.append(product).append(", ")
        }
        if (removedProducts.size > 0)
        {
            // Removes the trailing ", "; for example, "A, B, " becomes "A, B". The size test stops
            // this from running on an empty builder.
            removedProductsString.delete(removedProductsString.length - 2, removedProductsString.length)
        }

        val removedProductsText = removedProductsString.toString()

        Toast.makeText(_context, res!!.getString(R.string.posDeletedMsg) + removedProductsText, Toast.LENGTH_LONG).show()
    }

    /**
     * The reserved sentence is inserted between the two common parts only when Reserved is true.
     */
    private fun showDetailsNotDivisbleDialog(Reserved: Boolean)
    {
        var message = StringBuilder()
        message.append(res!!.getString(R.string.posRealUnitMsg1))
        if (Reserved)
        {
            message.append(res!!.getString(R.string.posRealUnitMsg2))
        }
        val reservedMsg3 = res!!.getString(R.string.posRealUnitMsg3)
        message.append(reservedMsg3)
        showConfirmDialog(message.toString())
    }

    /**
     * One-button information dialog with the warning title and no listener.
     */
    private fun showConfirmDialog(message: String) {
        val confirmDialog = ConfirmDialog()
        confirmDialog.showDialog(_context, WaproDictionary.WarningDialogTitle, message, null)
    }


    /**
     * Turns on filter remembering, adds the given columns to those already stored and changes the
     * activity name used with that state.
     */
    protected fun setRememberingFilterData(rememberingColumnList: ArrayList<String>) {
        _isFilterRememberingOn = true
        _rememberingFilterColumnsList.addAll(rememberingColumnList)
        _activityName = "OrderDocumentEditActivity"
    }

    /**
     * Builds the customer and user signature controls in _signaturePanel. It first makes sure
     * assignment records exist, then builds a chooser, a missing-reason box and a signature editor
     * for each active signature, adding a coloured required note where needed. contactId, when
     * given, preselects that contact's assignment.
     */
    @Throws(Exception::class)
    protected fun addCustomerSignatureComboBox(contactId: Int?) {
        // Uses a fresh ApplicationInfo when the context has none, so a user id is always
        // available.
        val userId = (ApplicationContext.getInstance().getApplicationInfo() ?: ApplicationInfo()).getUserId()
        val entity_SignatureAssignment = Entity(EntityType.SignatureAssignment.getValue())
        val contextData = EntityData()

        var documentType = _document.getType()
        // A null document type becomes 0, so every repository call below gets a plain Int.
        documentType = if (documentType != null) documentType!! else 0
        val customerId = _document.getCustomerId()

        // These values are the filter context for the chooser's repository query. The same
        // contextData also receives ContactIsVisible and UserIsVisible from the assignment helpers
        // before the choosers are built.
        contextData!!.setValue(entity_SignatureAssignment, "DocumentTypeId", documentType)
        contextData!!.setValue(entity_SignatureAssignment, "CustomerId", customerId)
        contextData!!.setValue(entity_SignatureAssignment, "UserId", userId)

        contextData!!.setValue(entity_SignatureAssignment, "PartyRoleId", 1)

        val signatureRepository = SignatureRepository(null)
        // Signature configurations for this document type, looked up by numeric entity-type and
        // party-role arguments. The customer side uses three of them and the user side one.
        val signatureCustomer = signatureRepository!!.getSignatureByDocumentTypeAndEntityType(documentType, 1, 1)
        val signatureCustomerContact = signatureRepository!!.getSignatureByDocumentTypeAndEntityType(documentType, 5, 1)
        val signatureUserCustomer = signatureRepository!!.getSignatureByDocumentTypeAndEntityType(documentType, 14, 1)

        val signatureUser = signatureRepository!!.getSignatureByDocumentTypeAndEntityType(documentType, 14, 2)



        // The customer side is active if the customer or contact signature is active, or the
        // user-customer signature in the cases allowed by checkSignatureControlActivity. The user
        // side is checked with only signatureUser.
        val hasCustomerSignature =checkSignatureControlActivity(signatureCustomer, signatureCustomerContact, signatureUserCustomer)
        val hasUserSignature =checkSignatureControlActivity(null, null, signatureUser)

        // Needs a customer on the document; without one no customer signature control is built
        // even when the configuration is active.
        if ( hasCustomerSignature && customerId != null)
        {
            // Assignments are created before the validation map is built, so the map can find the
            // ids of records made on this call.
            addCustomerAssignmentIfNeeded(signatureCustomer, customerId, documentType)

            addCustomerContactAssignmentsIfNeeded(signatureCustomerContact, contextData, entity_SignatureAssignment, customerId, documentType)
            addUserAssignmentIfNeeded(signatureUserCustomer, contextData, entity_SignatureAssignment, userId, documentType)


            var validationMap = createValidationMap(signatureCustomer, signatureCustomerContact, signatureUserCustomer, customerId, documentType)
            var hasCustomerAnyUnblockadeContact = hasCustomerContact(customerId)
            // A contact signature is required only when the customer has no contacts, and the
            // contact signature is both active and required.
            var isContactSignatureRequired = !hasCustomerAnyUnblockadeContact && signatureCustomerContact != null && signatureCustomerContact.isActive() && signatureCustomerContact.isRequired()
            // True when any of the three customer-side signatures is both active and required. It
            // decides whether the required note is shown.
            var isControlActive = (signatureCustomer != null && signatureCustomer.isActive() && signatureCustomer.isRequired()) ||
                    (signatureCustomerContact != null && signatureCustomerContact.isActive() && signatureCustomerContact.isRequired()) ||
                    (signatureUserCustomer != null && signatureUserCustomer.isActive() && signatureUserCustomer.isRequired())
            // Signing by a particular person is allowed for types other than Mw and REM, and only
            // when the contact signature is active.
            var allowParticularCustomerSignature = documentType != DocumentType.Mw.getValue() &&
                    documentType != DocumentType.REM.getValue() &&
                    signatureCustomerContact != null && signatureCustomerContact.isActive()
            _signatureCustomerComboBox = WizardHelper.addRepositoryMultiRowComboBoxControl (_context,
                    null,
                    0,
                    _document,
                    "SignatureAssignmentCustomerId",
                    RepositoryType.SignatureAssignmentList,
                    res!!.getString(R.string.BChoosePersonText),
                    "Name",
                    "SignatureAssignmentId",
                    EntityType.SignatureAssignment,
                    true,
                    null,
                    null,
                    contextData,
                    null,
                    true)
            // Preselects the assignment for the given contact. This needs signatureCustomerContact
            // to be non-null whenever contactId is passed; a result of 0 leaves the chooser
            // unselected.
            if (contactId != null) {
                val signatureAssignmentRepository = SignatureAssignmentRepository(null)
                val signatureAssignmentId = signatureAssignmentRepository.getSignatureAssignmentForCustomerContactId( contactId, signatureCustomerContact!!.getSignatureId())
                if (signatureAssignmentId != 0)
                    _signatureCustomerComboBox?.setSelectedObject(signatureAssignmentId)
            }
            val lackReasonCustomerCombo = WizardHelper.addTextBoxControl(_context,
                  null,
                  1,
                  _document,
                  "LackReasonCustomer",
                  res!!.getString(R.string.BLackReasonText),
                  false, true, true)
            // The signature editor gets the chooser, the missing-reason box, the new-contact
            // action and the validation map. It is stored in _signatureEdit, which the back
            // handler and refreshSignature read.
            _signatureEdit = WizardHelper.addSignatureEditControl(_context,
                    _signaturePanel,
                    0,
                    res!!.getString(R.string.BSignatureCustomerLabel),
                    _document,
                    "SignatureCustomerFile",
                    _signatureCustomerComboBox,
                    lackReasonCustomerCombo,
                    _onClickButtonNewContact,
                    validationMap,
                    isContactSignatureRequired,
                    isControlActive,
                    true,
                    allowParticularCustomerSignature)

            if (isControlActive)
            {
                val requiredInfoLabel = Label(_context)
                requiredInfoLabel.setText(getRequiredText(signatureCustomer,signatureCustomerContact,signatureUserCustomer))
                requiredInfoLabel.setPadding(DisplayMeasure.getInstance().scalePixelLength(18), DisplayMeasure.getInstance().scalePixelLength(5),DisplayMeasure.getInstance(). scalePixelLength(18),0)
                requiredInfoLabel.setGravity(Gravity.CENTER)
                requiredInfoLabel.setTextColor(ColorManager.ColorPrimary)
                _signaturePanel?.addView(requiredInfoLabel)
                _signatureEdit?.setIsRequiredInfoLabel(requiredInfoLabel)

                // The note starts in the primary colour and turns green when the editor already
                // has a picture or non-empty text, such as when the panel is rebuilt after
                // signing.
                if (_signatureEdit?.getSignaturePicture() == null && (_signatureEdit?.getText() == null || _signatureEdit!!.getText().length <= 0))
                {

                } else {
                    requiredInfoLabel.setTextColor(ColorManager.GreenColor)
                }

            }
        }
        // The user side reuses the same contextData, with PartyRoleId switched to 2 before its
        // chooser is built.
        if (hasUserSignature)
        {
            addUserAssignmentIfNeeded(signatureUser, contextData, entity_SignatureAssignment, userId, documentType)
            contextData!!.setValue(entity_SignatureAssignment, "PartyRoleId", 2)

            val isControlActive: Boolean = signatureUser != null && signatureUser.isActive() && signatureUser.isRequired()

            _signatureUserComboBox = WizardHelper.addRepositoryMultiRowComboBoxControl (_context,
                    null,
                    0,
                    _document,
                    "SignatureAssignmentUserId",
                    RepositoryType.SignatureAssignmentList,
                    res!!.getString(R.string.BChoosePersonText),
                    "Name",
                    "SignatureAssignmentId",
                    EntityType.SignatureAssignment,
                    true,
                    null,
                    null,
                    contextData,
                    null,
                    true)

            val lackReasonUserSignature = WizardHelper.addTextBoxControl(_context,
                              null,
                              1,
                              _document,
                              "LackReasonUser",
                              res!!.getString(R.string.BLackReasonText),
                              false, true, true)

            // Kept only in a local value. The back handler and refreshSignature see only the
            // customer editor, not this one.
            val signatureUserEdit = WizardHelper.addSignatureEditControl(_context,
                            _signaturePanel,
                            1,
                            res!!.getString(R.string.BSignatureUserLabel),
                            _document,
                            "SignatureUserFile",
                            _signatureUserComboBox,
                            lackReasonUserSignature,
                            null,
                            null,
                            false,
                            isControlActive,
                            false,
                            false)

            // Unlike the customer note, this one always uses the single BRequiredText message.
            if (isControlActive)
            {
                val requiredInfoLabel = Label(_context)
                requiredInfoLabel.setText(res!!.getString(R.string.BRequiredText))
                requiredInfoLabel.setPadding(DisplayMeasure.getInstance().scalePixelLength(18), DisplayMeasure.getInstance().scalePixelLength(5),DisplayMeasure.getInstance(). scalePixelLength(18),0)
                requiredInfoLabel.setGravity(Gravity.CENTER)
                requiredInfoLabel.setTextColor(ColorManager.ColorPrimary)
                _signaturePanel?.addView(requiredInfoLabel)
                signatureUserEdit.setIsRequiredInfoLabel(requiredInfoLabel)
                if (signatureUserEdit.getSignaturePicture() == null && (signatureUserEdit.getText() == null || signatureUserEdit.getText().length <= 0))
                {

                } else {
                    requiredInfoLabel.setTextColor(ColorManager.GreenColor)
                }
            }

        }
    }
    /**
     * True when the repository returns a non-null, non-empty contact list for the customer.
     */
    private fun hasCustomerContact(customerId: Int):Boolean{
        val customerContactRepository = CustomerContactRepository(null)
        var customerContactList: List<CustomerContact>
        customerContactList = customerContactRepository!!.getCustomerContactsForCustomer(customerId)
        return customerContactList!=null && customerContactList!!.size != 0
    }
    /**
     * Builds the required note from resource parts. For example, with customer and user-customer
     * signatures required but not the contact one, it gives getRequiredText1 + getRequiredText2 +
     * getRequiredText4. With only the contact one required, it gives getRequiredText1 +
     * getRequiredText5.
     */
    private fun getRequiredText(signatureCustomer: Signature?, signatureCustomerContact: Signature?, signatureUserCustomer: Signature?):String{
        var requiredText = res!!.getString(R.string.getRequiredText1)
        if (signatureCustomer!=null && signatureCustomer.isRequired()) {
            requiredText += res!!.getString(R.string.getRequiredText2)
            if (signatureCustomerContact!=null && signatureCustomerContact.isRequired() )
                requiredText += res!!.getString(R.string.getRequiredText3)
            if (signatureUserCustomer!=null && signatureUserCustomer.isRequired())
                requiredText += res!!.getString(R.string.getRequiredText4)
        }else {
            if (signatureCustomerContact!=null && signatureCustomerContact.isRequired() ) {
                requiredText += res!!.getString(R.string.getRequiredText5)
                if (signatureUserCustomer != null && signatureUserCustomer.isRequired())
                    requiredText += res!!.getString(R.string.getRequiredText4)
            }else{
                if (signatureUserCustomer!=null && signatureUserCustomer.isRequired())
                    requiredText += res!!.getString(R.string.getRequiredText6)
            }
        }
        return requiredText
    }

    /**
     * Maps signature assignment ids to whether each one is required, for every active
     * customer-side signature. When ids from several signatures are the same, the last one written
     * wins.
     */
    private fun createValidationMap(signatureCustomer: Signature?, signatureCustomerContact: Signature?, signatureUserCustomer: Signature?, customerId: Int, documentType: Int): MutableMap<Int, Boolean>{
        val validationMap: MutableMap<Int, Boolean> = HashMap()
        val signatureAssignmentRepository = SignatureAssignmentRepository(null)

        var isSignatureCustomerAssignmentRequired = false
        var isSignatureCustomerContactAssignmentRequired = false
        var isSignatureUserCustomerAssignmentRequired = false
        var customerContactAssignmentIds: List<Int>
        var userAssignmentIds: List<Int>
        // 0 is passed for the include-modified argument unless assignments already exist; then the
        // contact and user lookups below pass 1 instead.
        var includeModifiedAssignments = 0
        if (signatureCustomer!= null && signatureCustomer.isActive() )
        {
            val customerAssignmentIds = signatureAssignmentRepository!!.getSignatureCustomerAssignmentIds( signatureCustomer.getSignatureId(), 1, customerId, documentType, includeModifiedAssignments)
            isSignatureCustomerAssignmentRequired = signatureCustomer.isRequired()
            if (isSignatureCustomerAssignmentRequired)
                // Only the first id returned for the customer signature is recorded, so the lookup
                // is expected to return at least one.
                validationMap!!.put(customerAssignmentIds!!.get(0), true)
            else
                validationMap!!.put(customerAssignmentIds!!.get(0), false)
        }
        if (signatureCustomerContact!= null && signatureCustomerContact.isActive())
        {
            val customerContactRepository = CustomerContactRepository(null)
            val customerContactList = customerContactRepository!!.getCustomerContactsForCustomer(customerId)
            if (!customerContactList!!.isEmpty())
            {
                isSignatureCustomerContactAssignmentRequired = signatureCustomerContact.isRequired()
                // With no contacts the contact signature adds nothing to the map. Otherwise ids
                // are fetched with 0 or 1 for include-modified, depending on whether assignments
                // for this customer already exist.
                if (!signatureAssignmentRepository.assignmentsExistForCustomer(signatureCustomerContact.getSignatureId(), customerId))
                {
                    customerContactAssignmentIds = signatureAssignmentRepository.getSignatureCustomerContactAssignmentIds( signatureCustomerContact.getSignatureId(), 5, customerId, documentType, includeModifiedAssignments)
                }
                else
                {
                    customerContactAssignmentIds = signatureAssignmentRepository.getSignatureCustomerContactAssignmentIds( signatureCustomerContact.getSignatureId(), 5, customerId, documentType, 1)
                }
                if (isSignatureCustomerContactAssignmentRequired) {
                    for (id in customerContactAssignmentIds) {
                        validationMap!!.put(id, true);
                    }
                }else{
                    for (id in customerContactAssignmentIds) {
                        validationMap!!.put(id, false);
                    }
                }
            }
        }
        if (signatureUserCustomer!=null && signatureUserCustomer.isActive())
        {
            isSignatureUserCustomerAssignmentRequired = signatureUserCustomer.isRequired()
            // The user-customer ids are chosen the same way, based on whether any such assignments
            // exist at all.
            if (!signatureAssignmentRepository.assignmentsExist( signatureUserCustomer.getSignatureId(), 14, null,true))
            {
                userAssignmentIds = signatureAssignmentRepository.getSignatureUserAssignmentIds( signatureUserCustomer.getSignatureId(), 14, documentType, includeModifiedAssignments)
            }
            else
            {
                userAssignmentIds = signatureAssignmentRepository.getSignatureUserAssignmentIds( signatureUserCustomer.getSignatureId(), 14, documentType, 1)
            }
            if (isSignatureUserCustomerAssignmentRequired) {
                for (id in userAssignmentIds) {
                    validationMap!!.put(id, true);
                }
            }else{
                for (id in userAssignmentIds) {
                    validationMap!!.put(id, false);
                }
            }
        }

        return validationMap
    }

    /**
     * Creates the customer's assignment record for this signature and document type when the
     * repository finds none, so the chooser has an entry to show.
     */
    private fun addCustomerAssignmentIfNeeded(signatureCustomer: Signature?, customerId: Int, documentType: Int){
        val signatureAssignmentRepository = SignatureAssignmentRepository(null)
        if (signatureCustomer!= null)
        {
            val assignmentRecord = signatureAssignmentRepository!!.getAssignmentIdForSignature( signatureCustomer, 1, customerId, documentType)
            if (assignmentRecord == null) {
                val signatureAssignment = SignatureAssignment(null, signatureCustomer.getSignatureId(), 1, customerId, documentType, 0)
                signatureAssignmentRepository.modify(signatureAssignment)
            }
        }
    }
    /**
     * When the customer has contacts and no assignments yet exist for it, ContactIsVisible is set
     * to 0 and a record is created for each contact that lacks one. When assignments exist,
     * ContactIsVisible is set to 1 and nothing is created.
     */
    private fun addCustomerContactAssignmentsIfNeeded(signatureCustomerContact: Signature?,  contextData: EntityData, entity_SignatureAssignment: Entity, customerId: Int, documentType: Int){
        val signatureAssignmentRepository = SignatureAssignmentRepository(null)
        var customerContactList:  List<CustomerContact>
        var assignmentRecord : SignatureAssignment

        if (signatureCustomerContact!= null )
        {
            val customerContactRepository = CustomerContactRepository(null)
            customerContactList = customerContactRepository!!.getCustomerContactsForCustomer(customerId)
            if (!customerContactList!!.isEmpty())
            {
                if (!signatureAssignmentRepository.assignmentsExistForCustomer(signatureCustomerContact.getSignatureId(), customerId))
                {
                    contextData!!.setValue(entity_SignatureAssignment, "ContactIsVisible", 0)
                    for (customerContact in customerContactList)
                    {
                        // The check runs for each contact, so contacts that already have a record
                        // are not duplicated.
                        if (!signatureAssignmentRepository.assignmentsExist( signatureCustomerContact.getSignatureId(), 5, customerContact.getContactId(),false)) {
                            assignmentRecord = SignatureAssignment(null, signatureCustomerContact.getSignatureId(), 5, customerContact.getContactId(), documentType, 0)
                            signatureAssignmentRepository.modify(assignmentRecord)
                        }
                    }
                }else{
                    contextData!!.setValue(entity_SignatureAssignment, "ContactIsVisible", 1)
                }
            }
        }
    }

    /**
     * Works like the contact version but for the user: with no assignments for the signature,
     * UserIsVisible is set to 0 and a record is created for this user if none exists. Otherwise
     * UserIsVisible is set to 1.
     */
    private fun addUserAssignmentIfNeeded(signature: Signature?,  contextData: EntityData, entity_SignatureAssignment: Entity, userId: Int, documentType: Int){

        val signatureAssignmentRepository = SignatureAssignmentRepository(null)

        if (signature!= null )
        {
            if (!signatureAssignmentRepository.assignmentsExist( signature.getSignatureId(), 14, null,true))
            {
                contextData!!.setValue(entity_SignatureAssignment, "UserIsVisible", 0)
                if (!signatureAssignmentRepository.assignmentsExist( signature.getSignatureId(), 14, userId,false)) {
                    val assignmentRecord = SignatureAssignment(null, signature.getSignatureId(), 14, userId, documentType, 0)
                    signatureAssignmentRepository.modify(assignmentRecord)
                }

            }else{
                contextData!!.setValue(entity_SignatureAssignment, "UserIsVisible", 1)
            }
        }
    }


    /**
     * An active customer signature decides at once. Otherwise the result starts from whether the
     * contact signature is active.
     */
    private fun checkSignatureControlActivity(signatureCustomer: Signature?, signatureCustomerContact: Signature?, signatureUserCustomer: Signature?): Boolean{
        if (signatureCustomer != null && signatureCustomer.isActive())
            return true
        var result: Boolean = signatureCustomerContact != null && signatureCustomerContact.isActive()
        var documentType = _document!!.getType()
        // On warehouse documents the user signature with party role 1 also enables the control
        if ( (documentType == DocumentType.PZ.getValue()) ||
                (documentType == DocumentType.PW.getValue()) ||
                (documentType == DocumentType.Wz.getValue()) ||
                (documentType == DocumentType.RW.getValue()) ||
                (documentType == DocumentType.Mw.getValue()) ||
                (documentType == DocumentType.REM.getValue())){
            if (signatureUserCustomer != null && signatureUserCustomer.isActive() && signatureUserCustomer.getPartyRoleId() == 1)
                result = true
        }
        // A user signature with party role 2 turns the control on for every document type.
        if (signatureUserCustomer != null && signatureUserCustomer.isActive() && signatureUserCustomer.getPartyRoleId() == 2)
            result = true
        return result
    }

    /**
     * Rebuilds the signature panel with the given contact when a customer signature editor exists.
     * If the painting dialog is open, it is cancelled before the panel is cleared, and the new
     * editor is clicked afterwards so painting resumes on the new control.
     */
    @Throws(Exception::class)
    fun refreshSignature(contactId: Int?)
    {
        if (_signatureEdit != null)
        {
            if (_signatureEdit!!.isPaintDialogOpen()) {
                _signatureEdit!!.handleCancelClick()
                _signaturePanel?.removeAllViews()
                addCustomerSignatureComboBox(contactId)
                _signatureEdit?.performClick()
            } else {
                _signaturePanel?.removeAllViews()
                addCustomerSignatureComboBox(contactId)
            }
        }
    }
    /**
     * Returns the repository's AI remarks parameter for the given document type.
     */
    @Throws(Exception::class)
    protected fun checkAIRemarksFuncIsNeeded(type: Int): AIRemarksParam?{
        val aiRemarksParamRepository = AIRemarksParamRepository(null)
        return aiRemarksParamRepository.getAIRemarksParamByDocumentType(type)
    }
    /**
     * True when ConnectivityManager reports an active network that is connected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        var activeNetworkInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()
        return activeNetworkInfo != null && activeNetworkInfo!!.isConnected()
    }
    /**
     * Uses one dialog for the whole wizard. The first call creates it with the title, message and
     * icon, and later calls change those on the same instance. The single button is its cancel
     * button, and a null icon id becomes 0.
     */
    @Throws(Exception::class)
    fun showMessageDialog(title: String, message: CharSequence, buttonListener: OnClickListener? , buttonText: String , titleIconId: Int?)
    {
        if (_simpleDialog == null) {
            _simpleDialog = MessageDialog()
            _simpleDialog?.createDialog(_context, title, message, titleIconId ?: 0)
            _simpleDialog?.setCancelButtonStyle(ButtonStyle.BlueSand)
        }else{
            _simpleDialog?.setDialogTitle(title)
            _simpleDialog?.setDialogTitleIcon(titleIconId ?: 0)
            _simpleDialog?.setMessage(message)
        }
        // Button text and listener are set again on every call, so a listener from an earlier
        // message never stays attached.
        _simpleDialog?.setCancelButtonText(buttonText)
        _simpleDialog?.setCancelButtonListener(buttonListener)
        _simpleDialog?.showDialog()

    }

    /**
     * Joins the positions' product unique ids with ", "; for example, ids 5 and 7 give "5, 7". An
     * empty list gives an empty string, and a null id is added as the text null.
     */
    protected fun generateDetailsIdListForQuerry(doc:Document):String{
        val documentDetailsList: List<DocumentDetail> = doc.getDocumentDetailsList()
        if(documentDetailsList.isEmpty()) return ""
        val detailProductIdBuilder: StringBuilder = StringBuilder()
        for (detail in documentDetailsList) detailProductIdBuilder.append(detail.getProductUniqueId()).append(", ")
        detailProductIdBuilder.setLength(detailProductIdBuilder.length -2)
        return detailProductIdBuilder.toString()
    }

    /**
     * Keeps the positions' order and count, including null ids.
     */
    protected fun getProductUniqueIdList(doc: Document): List<Int?>{
        val documentDetailsList: List<DocumentDetail> = doc.getDocumentDetailsList()
        val result: MutableList<Int?> = ArrayList(documentDetailsList.size)
        for (detail in documentDetailsList)
            result.add(detail.getProductUniqueId())
        return result
    }
    /**
     * Hooks with empty defaults that subclasses override when they have list views or bundle and
     * deposit steps to react to.
     */
    open fun invalidateListViews(){
    }
    open fun onBundlesCompleted(){
    }
    open fun onDepositsCompleted(){
    }

    @Throws(Exception::class)
    open fun saveAttrs(){
    }

    /**
     * Each concrete wizard must supply these refreshes and loaders for its own controls and data.
     */
    @Throws(Exception::class)
    abstract fun refreshCustomerCombo()
    @Throws(Exception::class)
    abstract fun refreshDeliveryAddressComboBox()
    @Throws(Exception::class)
    abstract fun loadData(addNewItem: Boolean)
    @Throws(Exception::class)
    abstract fun duplicatePosition(documentDetail: DocumentDetail)
}
