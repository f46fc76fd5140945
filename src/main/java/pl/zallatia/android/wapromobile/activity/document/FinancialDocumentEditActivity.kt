/*
 * Runs a four-step wizard that creates or edits a financial document. onCreate reads the launch
 * data stored for the FinDocumentEdit window. It then builds a new FinancialDocumentBL or loads an
 * existing FinancialDocument, and calls initializeWizard and createWizard in that order. Step 0
 * picks currency, customer, till and route kind; step 1 lists detail lines with a bound total;
 * step 2 holds header fields, custom attributes and recipient signatures; step 3 is an empty end
 * step. Leaving step 2 validates and opens a separate summary window, whose result in
 * onActivityResult either saves or cancels. Windows pass data through the application's container
 * data keyed by window type, and every step binds to the shared _documentEntity.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ApplicationInfo
import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.ElementDescription
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.SortDirection
import ZallaTia.Common.SortSpecification
import ZallaTia.Common.SqlDateFormatter
import ZallaTia.Common.Validation.Binding
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.Buttons.Bottom.BottomButtonStyle
import ZallaTia.Controls.Buttons.PanelButton
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Label
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Signature.SignatureEdit
import ZallaTia.Controls.TextBox.TextBox
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.OnSwitchClicked
import ZallaTia.Controls.Wizard.OnSwitchStep
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.StepType
import ZallaTia.Controls.Wizard.Wizard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.ArrayList
import java.util.Date
import java.util.HashMap

import pl.zallatia.android.opt.domain.model.DocumentDetailAttributeService
import pl.zallatia.android.opt.presentation.control.DocumentDetailAttributeControl
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.activity.customer.CustomerChooseListener
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilterFactory
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.component.FinDocDetailListControl
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.attributes.AttributeValue
import pl.zallatia.android.wapromobile.entity.docRemarks.DocRemarksService
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.document.Bill
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentBL
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentDetail
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.signature.Signature
import pl.zallatia.android.wapromobile.entity.signature.SignatureAssignment
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.SynchInfoRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeRepository
import pl.zallatia.android.wapromobile.repository.attributes.AttributeValueRepository
import pl.zallatia.android.wapromobile.repository.customer.CustomerContactRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentErrorRepository
import pl.zallatia.android.wapromobile.repository.signature.SignatureAssignmentRepository
import pl.zallatia.android.wapromobile.repository.signature.SignatureRepository
import pl.zallatia.android.wapromobile.service.MessageService

class FinancialDocumentEditActivity : BaseEditActivity() {

    /**
     * Set to this activity in onCreate and used as the Context for dialogs, controls and launches;
     * before onCreate it is null.
     */
    internal var _context: Context? = null

    /**
     * Taken from the application instance rather than the activity, and assigned in onCreate
     * before any listener or step builder reads strings through it.
     */
    internal lateinit var res: Resources

    /**
     * Optional customer passed in the launch data; on the create path it pre-fills the new
     * document's customer.
     */
    protected var _customerId: Int? = null

    /**
     * Identifier read from the DocumentEdit entry of the launch data; it is only set on the edit
     * path and used once to load the document.
     */
    private var _finDocId: Int? = null

    /**
     * Numeric document type: on create it is parsed from element 0 of the DocumentCreate array, on
     * edit it is read from the loaded document, defaulting to 0. The step-1 handler compares it
     * with DocumentType.Kp to decide whether to ask for cash confirmation.
     */
    private var _documentType = 0

    /**
     * Title kept for every step except step 1, which blanks the title and shows the detail count
     * instead; it is only assigned on the create path.
     */
    private var _windowMainTitle: kotlin.String? = null

    private var _customerCombo: ComboBox? = null

    /**
     * Currency selector on step 0; it is disabled for existing documents, and each selection
     * change refreshes the detail list.
     */
    private var _currencyCombo: ComboBox? = null

    /**
     * Launch array for a new document: element 0 holds the type as text, element 1 is appended to
     * the window title.
     */
    private var _documentTypeTab: Array<kotlin.String>? = null

    /**
     * True only after a new document has been created successfully; it decides whether the
     * currency can change and whether the delete and errors menus are built.
     */
    private var _createNew = false

    /**
     * Created lazily on the first cash confirmation and reused afterwards.
     */
    private var _questionDialog: QuestionDialog? = null

    /**
     * The document that every control binds to, and the state shared by all steps and listeners.
     * When it stays null (no launch data, or no DocumentId on the edit path), no wizard is built.
     */
    internal var _documentEntity: FinancialDocument? = null

    /**
     * Detail-list control for step 1; currency changes and data coming back on resume call
     * refreshDetailsList on it.
     */
    protected var _financialListExt: FinDocDetailListControl? = null

    /**
     * Group panel on step 2 that receives the attribute controls built by
     * addAttributesFiledsIfExist.
     */
    private var _addAttrsPanel: Panel? = null

    private var attrsPanel: Panel? = null

    /**
     * Created only when at least one attribute exists for the card type, so null means "no
     * attributes". The step-2 check uses that to skip attribute validation.
     */
    private var _attrServicelList: MutableList<DocumentDetailAttributeService>? = null

    /**
     * Returns the service list which is associated with document attributes
     *
     * @return service list
     */

    val attributeServiceList: List<DocumentDetailAttributeService>?
        get() = _attrServicelList

    // Signatures of the document recipient
    /**
     * Panel for signature element
     */
    private var _signaturePanel: Panel? = null
    /**
     * Panel for signature edit view
     */
    protected var _signatureEdit: SignatureEdit? = null
    /**
     * Combo box with collection of signature for customer
     */
    protected var _signatureCustomerComboBox: ComboBox? = null
    /**
     * Combo box with collection of signature for user
     */
    protected var _signatureUserComboBox: ComboBox? = null


    /**
     * Built only for existing documents, and before createWizard, because steps 0 and 2 add it
     * only when it is non-null.
     */
    private var _menuDelete: MenuItem? = null

    //---- WIZARD ELEMENTS
    internal var _wizard: Wizard? = null
    /**
     * Steps are registered at positions 0 to 3 in createWizard; the handlers below use those same
     * index values for logic.
     */
    internal var _stepBaseHeader: Step? = null
    private var _stepChoseUser: Step? = null
    private var _stepDetails: Step? = null
    private var _stepEndHeader: Step? = null
    //---- END

    private var _menuErrors: MenuItem? = null

    /**
     * Loads the errors stored for this document and type. If there are any, it hands DocumentId
     * and Type to the DocumentError window through container data and opens it; otherwise it shows
     * a toast. A missing document falls back to id 0 and type 0.
     */
    private val _showErrorsClick = android.view.View.OnClickListener {
        try {
            val repErr = DocumentErrorRepository(null)
            val documentId = _documentEntity?.getFinDocId() ?: 0
            val type = _documentEntity?.getType() ?: 0
            val listError = repErr.getDocumentListError(documentId, DocumentType.getType(type))
            if (listError.size > 0) {
                val application2 = application as WaproMobileApplication
                val data = EntityData()
                val entity = Entity(EntityType.Document.getValue())
                data.setValue(entity, "DocumentId", _documentEntity?.getFinDocId())
                data.setValue(entity, "Type", _documentEntity?.getType())
                application2.addContainerData(WindowType.DocumentError.getValue(), data)
                application2.startActivity(WindowType.DocumentError)
            } else {
                showToast(res.getString(R.string.FDEmessageNotError))
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Bottom bar showing the document total; it is built in createDetailsStep and moved into the
     * toolbar's price view the first time step 1 is shown.
     */
    var bottomPanelButton: PanelButton? = null

    // Constants
    companion object {
        private val DefaultLabelTextSize = 16f
        private val TextScaleX = 0.9f

        /**
         * 48 scaled through DisplayMeasure, so the total bar keeps the same physical height across
         * screen densities.
         */
        private val _bottomPanelHeight = DisplayMeasure.getInstance().scalePixelLength(48)

        private val BlueColor = Color.rgb(19, 75, 137)
    }

    /**
     * Builds one editable control per attribute defined for the financial-document card type. For
     * an existing document it first loads the saved values into the entity, then pairs each
     * attribute with its saved value by attribute id. Each attribute gets a
     * DocumentDetailAttributeService, which is also appended to _attrServicelList for later
     * validation. Attributes without a saved value keep the default value of their service. With
     * no attributes, the panel is added empty and the list stays null.
     */
    private fun addAttributesFiledsIfExist() {
        val finDocId = _documentEntity?.getFinDocId()
        val attrRepo = AttributeRepository(null)
        val attrs = attrRepo.getAttributeListForCardType(AppCardIdentifier.DocFinanse.getValue().toString())
        //Get attributes values
        val attrValueRep = AttributeValueRepository(null)
        // A new document has no id yet, so no stored values are loaded and every control starts
        // from its default.
        if (finDocId != null)
            _documentEntity?.setDocAttributeValueList(attrValueRep.getAttributeValueList(AppCardIdentifier.DocFinanse, finDocId))

        val attrsPanel = Panel(_context)
        attrsPanel.orientation = Panel.VERTICAL
        attrsPanel.layoutParams = android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        for (attr in attrs) {
            if (_attrServicelList == null)
                _attrServicelList = ArrayList()
            val attributeService = DocumentDetailAttributeService(AppCardIdentifier.DocFinanse.getValue(), finDocId)
            attributeService.attribute = attr
            var attrValue: AttributeValue? = null

            val attrValueList = _documentEntity?.getDocAttributeValueList()
            attrValueList?.let {
                if (it.isNotEmpty()) {
                    // Only the first value with a matching attribute id is used; any further
                    // duplicates are ignored.
                    attrValue = attrValueList.firstOrNull { value -> value.getAttributeId() == attr.getAttributeId() }
                    if (attrValue != null) {
                        attributeService.attributeValue = attrValue!!
                    }
                }
            }
            _attrServicelList!!.add(attributeService)

            val dda = DocumentDetailAttributeControl(_context!!, attributeService, true)

            val params = android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            params.setMargins(15, 10, 15, 0)
            dda.layoutParams = params
            attrsPanel.addView(dda, android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            attrsPanel.layoutParams = params
        }

        _addAttrsPanel?.addView(attrsPanel)
    }

    /**
     * Copies the edited attribute values back into the document, skipping values that are still
     * New and have no value. Example: three services, one New with null, one New with "A", one
     * loaded and cleared; the list receives the last two. If every entry is skipped, the
     * document's list is set to null rather than to an empty list.
     */
    private fun updateAttributeValueList(value: MutableList<DocumentDetailAttributeService>) {
        var attrsList: MutableList<AttributeValue>? = null
        for (temp in value) {
            if (temp.attributeValue.state == EntityState.New && temp.attributeValue.getValue() == null)
                continue
            if (attrsList == null) {
                attrsList = ArrayList()
            }
            attrsList.add(temp.attributeValue)
        }
        _documentEntity?.setDocAttributeValueList(attrsList)
    }

    /**
     * Runs when the wizard tries to move forward and returns whether the move may go ahead. From
     * step 2 it always returns false, because the summary is shown in a separate DocumentCard
     * window instead of step 3. From step 1 it validates the detail lines, rebuilds the signature
     * panel, and for the Kp type holds the move until the amount is confirmed.
     */
    private val _switchToNextClicked: OnSwitchClicked = object : OnSwitchClicked {
        override fun clicked(): Boolean {
            if (_wizard != null) {
                val currentStepIndex: Int = _wizard!!.getCurrentStepIndex()
                val data: EntityData = EntityData()
                // Checks in order: the header step, then each attribute service (stopping at the
                // first failure with its message), then the cash limit rules; only then is the
                // summary launched.
                if (currentStepIndex == 2) {
                    if (_stepBaseHeader?.validate() == true) {
                        if (_attrServicelList != null && _attrServicelList!!.size > 0) {
                            for (attrServ in _attrServicelList!!) {
                                if (!attrServ.validate()) {
                                    Toast.makeText(_context, attrServ.message, Toast.LENGTH_LONG).show()
                                    return false
                                }
                            }
                            updateAttributeValueList(_attrServicelList!!)
                        }
                        // The cash-limit rules apply only to the Kp type and only when the
                        // CashLimitDocs parameter is set to a nonzero value.
                        val cashLimitValue: BigDecimal? = ParameterManager.getBigDecimal(ParameterType.CashLimitDocs)
                        val amount: BigDecimal? = _documentEntity!!.getAmount()
                        val currencySymbol = _documentEntity!!.getCurrencySymbol()
                        if (_documentEntity!!.getType() != null && _documentEntity!!.getType() == DocumentType.Kp.getValue()) {
                            if (cashLimitValue != null && cashLimitValue != BigDecimal("0")) {
                                // Example: limit 15000 and amount 20000 give compareTo > 0, so the
                                // error dialog blocks the move. An amount equal to the limit
                                // passes.
                                if (amount != null && amount.compareTo(cashLimitValue) > 0) {
                                    val messageDialog: MessageDialog = MessageDialog()
                                    messageDialog.createDialog(_context, res.getString(R.string.cashLimitTxt), res.getString(R.string.cashLimitMsgError))
                                    messageDialog.setCancelButtonText("OK")
                                    messageDialog.showDialog()
                                    return false
                                } else if (currencySymbol != null && currencySymbol != "PLN" && amount != null && amount.signum() != 0) {
                                    val valueRate: BigDecimal = cashLimitValue.divide(amount!!, 10, RoundingMode.HALF_UP)
                                    if (valueRate.compareTo(BigDecimal("1.02")) < 0) {
                                        val lastSynchRepository: SynchInfoRepository = SynchInfoRepository(null)
                                        val lastSynchDataRow = lastSynchRepository.getLastReplicationInfo()
                                        // With no replication row at all, this stays true and no
                                        // warning is shown.
                                        var isSynchToDay = true
                                        if (lastSynchDataRow != null) {
                                            val odate: Date = SqlDateFormatter.parse(lastSynchDataRow.getValueAsString("LastSynchDateEnd"))
                                            val todayDate = Date()
                                            // The day of month, month and year are compared here.
                                            if (odate.getDate() != todayDate.getDate() || odate.getMonth() != todayDate.getMonth() || odate.getYear() != todayDate.getYear())
                                                isSynchToDay = false
                                        }
                                        // When the last replication did not end today, a question
                                        // dialog appears. Its confirm button runs the same summary
                                        // launch as below, while this handler returns false so
                                        // nothing else happens until the user answers.
                                        if (!isSynchToDay) {
                                            val wp: WaproMobileApplication = (_context as BaseActivity).getApplication() as WaproMobileApplication
                                            val questionDialog = QuestionDialog("Dalej", res.getString(R.string.NIE))
                                            questionDialog.showDialog(_context!!, res.getString(R.string.cashLimitTxt), res.getString(R.string.currMsgErrorTxt), object : OnClickListener {
                                                override fun onClick(v: View): Boolean {
                                                    // continue to the document summary despite the warning
                                                    _wizard?.setupSteps()
                                                    val entity: Entity = Entity(EntityType.FinancialDocument.getValue())
                                                    data.addEntityElement(entity, _documentEntity)
                                                    data.setValue(entity, "IsReview", false)
                                                    data.setValue(entity, "Title", res.getString(R.string.FDEStepEndTitle))
                                                    data.setValue(entity, "ShowDelete", false)
                                                    data.setValue(entity, "StepsCount", 4)
                                                    data.setValue(entity, "CurrentStepIndex", 3)
                                                    wp.addContainerData(WindowType.DocumentCard.getValue(), data)
                                                    if (_context != null) {
                                                        wp.startActivityForResult(_context!!, WindowType.DocumentCard, FakeStepType.DOCUMENT_SUMMARY.getValue())
                                                    }
                                                    return true
                                                }
                                            }, null)
                                            return false
                                        }
                                    }
                                }
                            }
                        }
                        // The summary window receives the document plus display flags: not a
                        // review, no delete button, and position 3 of 4. Its result comes back in
                        // onActivityResult under DOCUMENT_SUMMARY.
                        _wizard?.setupSteps()

                        val wp: WaproMobileApplication = (_context as BaseActivity).getApplication() as WaproMobileApplication

                        val entity: Entity = Entity(EntityType.FinancialDocument.getValue())
                        data.addEntityElement(entity, _documentEntity)

                        data.setValue(entity, "IsReview", false)
                        data.setValue(entity, "Title", res.getString(R.string.FDEStepEndTitle))
                        data.setValue(entity, "ShowDelete", false)
                        data.setValue(entity, "StepsCount", 4)
                        data.setValue(entity, "CurrentStepIndex", 3)

                        wp.addContainerData(WindowType.DocumentCard.getValue(), data)

                        if (_context != null) {
                            wp.startActivityForResult(_context!!, WindowType.DocumentCard, FakeStepType.DOCUMENT_SUMMARY.getValue())
                        }
                    } else {
                        // Header validation failed, so the wizard shows its validation state and
                        // the step does not change.
                        _wizard?.validationError()
                    }
                    return false
                } else if (currentStepIndex == 1) {
                    // validateDocPosition leaves its reason in getMessage. The move is blocked
                    // even when that message is empty; in that case only the dialog is skipped.
                    if (_documentEntity == null || !_documentEntity!!.validateDocPosition()) {
                        val messageLength = _documentEntity?.getMessage()?.length ?: 0
                        if (messageLength > 0) {
                            showMessageDialog(WaproDictionary.WarningDialogTitle, _documentEntity!!.getMessage(), null, WaproDictionary.BackButtonText, R.drawable.toast_warning_ico)
                        }
                        return false
                    } else {

                        // Cleared and rebuilt every time the user leaves step 1, so the signature
                        // controls match the customer and type currently chosen.
                        _signaturePanel?.removeAllViews()
                        addSignatureComboBoxes(null)
                        if (_documentType == DocumentType.Kp.getValue()) {
                            // For the Kp type the move is held here; the confirmation's yes button
                            // calls the wizard's nextClicked.
                            confirmAcceptanceCash()
                            return false
                        }
                    }
                }
            }
            return true
        }
    }

    /**
     * Opens the new-contact form; it is used as the "add contact" action of the customer signature
     * control.
     */
    private val _onClickButtonNewContact =  android.view.View.OnClickListener {
        addCustomerContact()
    }

    private val _saveClicked = OnSaveClicked {
        onSaveClick()
    }

    /**
     * The wizard's end action closes the activity without saving.
     */
    private val _endClicked = OnEndClicked { cancelWizard(it) }


    /**
     * Called after the wizard changes step in either direction. Both directions do the same thing:
     * set the toolbar title and show the toolbar content only on step 1.
     */
    private val _switchStep = object : OnSwitchStep {
        override fun previousStep() {
            if (_wizard != null) {
                val currentStepIndex = _wizard!!.getCurrentStepIndex()
                changeToolBarTitle(currentStepIndex)
                showOrHideToolBarContent(currentStepIndex)
            }
        }

        override fun nextStep() {
            if (_wizard != null) {
                val currentStepIndex = _wizard!!.getCurrentStepIndex()
                changeToolBarTitle(currentStepIndex)
                showOrHideToolBarContent(currentStepIndex)
            }
        }

        private fun showOrHideToolBarContent(currentStepIndex: Int) {
            initToolbar(currentStepIndex == 1)
        }

        // On step 1 the title is blanked and the subtitle shows the number of detail lines. Other
        // steps show the main title and the current step's title, or an empty subtitle when there
        // is none.
        private fun changeToolBarTitle(currentStepIndex: Int) {
            if (currentStepIndex == 1) {
                title = ""
                val documentDetailsListCount = _documentEntity?.getDocumentDetailsListCount()
                setSubtitle("" + documentDetailsListCount)
            } else {
                title = _windowMainTitle
                var stepTitle: String? = ""
                if (_wizard != null && _wizard!!.getCurrentStepTitle() != null) {
                    stepTitle = _wizard!!.getCurrentStepTitle()
                }
                setSubtitle(stepTitle ?: "")
            }
        }
    }



    /**
     * Needs a customer on the document. It passes CustomerId to the CustomerContactEdit window and
     * waits for the CUSTOMER_CONTACT result, which rebuilds the signature panel.
     */
    private fun addCustomerContact() {
        if (_documentEntity?.getCustomerId() != null) {
            val app = pl.zallatia.android.wapromobile.Application.getInstance().getApplication()
            val data = EntityData()
            val entity = Entity(EntityType.CustomerContact.getValue())
            data.setValue(entity, "CustomerId", _documentEntity!!.getCustomerId())
            app.addContainerData(WindowType.CustomerContactEdit.getValue(), data)

            if (_context != null) {
                app.startActivityForResult(_context!!, WindowType.CustomerContactEdit, FakeStepType.CUSTOMER_CONTACT.getValue())
            }
        } else {
            Toast.makeText(_context, res.getString(R.string.msgChooseCustomerFirst), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Method responsible for adding combo controls for document recipient
     */
    private fun addSignatureComboBoxes(newContactId: Int?) {
        // Uses the user id of the current application info; when there is none, it falls back to a
        // freshly built ApplicationInfo.
        val userId = (ApplicationContext.getInstance().getApplicationInfo() ?: ApplicationInfo()).getUserId()
        val entityName: Entity = Entity(EntityType.SignatureAssignment.getValue())
        val contextData = EntityData()
        val documentTypeId: Int? = _documentEntity?.getType()
        val customerId: Int? = _documentEntity?.getCustomerId()
        // This context data filters the assignment combos. The helper methods below add visibility
        // flags to it, and PartyRoleId switches from 1 to 2 before the user combo is built.
        contextData.setValue(entityName, "DocumentTypeId", documentTypeId)
        contextData.setValue(entityName, "CustomerId", customerId)
        contextData.setValue(entityName, "UserId", userId)
        contextData.setValue(entityName, "PartyRoleId", 1)
        val repo: SignatureRepository = SignatureRepository(null)
        // Looks up four signature definitions for this document type by the codes 1, 5 and 14 and
        // party roles 1 and 2; each result may be null.
        val signatureCustomer = repo.getSignatureByDocumentTypeAndEntityType(documentTypeId, 1, 1)
        val signatureCustomerContact = repo.getSignatureByDocumentTypeAndEntityType(documentTypeId, 5, 1)
        val signatureUserCustomer = repo.getSignatureByDocumentTypeAndEntityType(documentTypeId, 14, 1)
        val signatureCreator = repo.getSignatureByDocumentTypeAndEntityType(documentTypeId, 14, 2)
        // The customer group considers three signatures, while the user group considers only the
        // creator signature (party role 2).
        val addCustomerSignature = checkSignatureControlActivity(signatureCustomer, signatureCustomerContact, signatureUserCustomer)
        val addUserSignature = checkSignatureControlActivity(null, null, signatureCreator)
        var addCustomerContact = false
        var addCustomerUser = false
        var isRequired = false
        var assignmentId = 0
        //Add customer signatures
        if (addCustomerSignature) {
            // The !! operators mean a customer and a type must be set on the document whenever the
            // customer group is shown.
            addCustomerAssignmentIfNeeded(signatureCustomer, customerId!!, documentTypeId!!)
            addCustomerContactAssignmentsIfNeeded(signatureCustomerContact, contextData, entityName, customerId, documentTypeId)
            addUserAssignmentIfNeeded(signatureUserCustomer, contextData, entityName, userId, documentTypeId)
            //Create validation map
            val validationMap = createValidationMap(signatureCustomer, signatureCustomerContact, signatureUserCustomer, customerId, documentTypeId)
            // A customer with no contacts makes the signature required only when the contact
            // signature is active and required.
            isRequired = (!hasCustomerContact(customerId) && signatureCustomerContact != null && signatureCustomerContact.isActive() && signatureCustomerContact.isRequired())
            // True when any of the three customer-side signatures is both active and required; it
            // turns on the required state and the label below.
            addCustomerUser = ((signatureCustomer != null && signatureCustomer.isActive() && signatureCustomer.isRequired()) || (signatureCustomerContact != null && signatureCustomerContact.isActive() && signatureCustomerContact.isRequired()) || (signatureUserCustomer != null && signatureUserCustomer.isActive() && signatureUserCustomer.isRequired()))
            _signatureCustomerComboBox = WizardHelper.addRepositoryMultiRowComboBoxControl(_context,
                    null,
                    0,
                    _documentEntity as BasePersistanceEntityElement?,
                    "SignatureAssignmentCustomerId",
                    RepositoryType.SignatureAssignmentList,
                    res.getString(R.string.BChoosePersonText),
                    "Name",
                    "SignatureAssignmentId",
                    EntityType.SignatureAssignment,
                    true,
                    null,
                    null,
                    contextData,
                    null,
                    true)

            //Select the assignment of the newly added contact
            if (newContactId != null) {
                // Looks up the new contact's assignment for the contact signature and selects it.
                // A result of 0 means none was found, and the selection is left alone.
                val repo: SignatureAssignmentRepository = SignatureAssignmentRepository(null)
                assignmentId = repo.getSignatureAssignmentForCustomerContactId(newContactId, signatureCustomerContact!!.getSignatureId())
                if (assignmentId != 0) {
                    _signatureCustomerComboBox?.setSelectedObject(assignmentId)
                }
            }

            val lackReasonText: TextBox? = WizardHelper.addTextBoxControl(_context, null, 1, _documentEntity as BasePersistanceEntityElement?, "LackReasonCustomer", res.getString(R.string.BLackReasonText), false, true, true)
            // The "add contact" button is offered only when the contact signature is active.
            addCustomerContact = signatureCustomerContact != null && signatureCustomerContact.isActive()
            _signatureEdit = WizardHelper.addSignatureEditControl(_context,
                    _signaturePanel,
                    0,
                    res.getString(R.string.BSignatureCustomerLabel),
                    _documentEntity as BasePersistanceEntityElement?,
                    "SignatureCustomerFile",
                    _signatureCustomerComboBox,
                    lackReasonText,
                    _onClickButtonNewContact,
                    validationMap,
                    isRequired,
                    addCustomerUser,
                    true,
                    addCustomerContact)
            // The label starts in the primary color and turns green when the edit already holds a
            // signature picture or non-empty text.
            if (addCustomerUser) {
                val txtV = Label(_context)
                txtV.setText(getRequiredText(signatureCustomer, signatureCustomerContact, signatureUserCustomer))
                txtV.setPadding(DisplayMeasure.getInstance().scalePixelLength(18), DisplayMeasure.getInstance().scalePixelLength(5), DisplayMeasure.getInstance().scalePixelLength(18), 0)
                txtV.setGravity(Gravity.CENTER)
                txtV.setTextColor(ColorManager.ColorPrimary)
                _signaturePanel?.addView(txtV)
                _signatureEdit?.setIsRequiredInfoLabel(txtV)
                if (_signatureEdit != null && (_signatureEdit!!.getSignaturePicture() != null || (_signatureEdit!!.getText() != null && _signatureEdit!!.getText() != ""))) {
                    txtV.setTextColor(ColorManager.GreenColor)
                }
            }
        }
        //Add user signatures
        if (addUserSignature) {
            // The creator's assignment is ensured before the role switches to 2 for the user
            // combo.
            addUserAssignmentIfNeeded(signatureCreator, contextData, entityName, userId, documentTypeId)
            contextData.setValue(entityName, "PartyRoleId", 2)
            isRequired = (signatureCreator != null && signatureCreator.isActive() && signatureCreator.isRequired())

            _signatureUserComboBox = WizardHelper.addRepositoryMultiRowComboBoxControl(_context,
                    null,
                    0,
                    _documentEntity as BasePersistanceEntityElement?,
                    "SignatureAssignmentUserId",
                    RepositoryType.SignatureAssignmentList,
                    res.getString(R.string.BChoosePersonText),
                    "Name",
                    "SignatureAssignmentId",
                    EntityType.SignatureAssignment,
                    true,
                    null,
                    null,
                    contextData,
                    null,
                    true)
            val lackReasonText: TextBox? = WizardHelper.addTextBoxControl(_context, null, 1, _documentEntity as BasePersistanceEntityElement?, "LackReasonUser", res.getString(R.string.BLackReasonText), false, true, true)
            val userSignatureEdit = WizardHelper.addSignatureEditControl(_context,
                    _signaturePanel,
                    1,
                    res.getString(R.string.BSignatureUserLabel),
                    _documentEntity as BasePersistanceEntityElement?,
                    "SignatureUserFile",
                    _signatureUserComboBox,
                    lackReasonText, null, null, false, isRequired, false, false)
            // Same required-label rule as for the customer group, with the fixed required text.
            if (isRequired) {
                val txtV = Label(_context)
                txtV.setText(res.getString(R.string.BRequiredText))
                txtV.setPadding(DisplayMeasure.getInstance().scalePixelLength(18), DisplayMeasure.getInstance().scalePixelLength(5), DisplayMeasure.getInstance().scalePixelLength(18), 0)
                txtV.setGravity(Gravity.CENTER)
                txtV.setTextColor(ColorManager.ColorPrimary)
                _signaturePanel?.addView(txtV)
                userSignatureEdit.setIsRequiredInfoLabel(txtV)
                if (userSignatureEdit != null && (userSignatureEdit.getSignaturePicture() != null || (userSignatureEdit.getText() != null && userSignatureEdit.getText() != ""))) {
                    txtV.setTextColor(ColorManager.GreenColor)
                }
            }
        }
    }

    /**
     * Checks if selected customer has assigned contact
     *
     * @param customerId customer identifier
     * @return true if customer has contact, in other case false
     */
    private fun hasCustomerContact(customerId: Int): Boolean {
        // A null result and an empty result both count as "no contacts".
        val contacts = CustomerContactRepository(null).getCustomerContactsForCustomer(customerId)
        return contacts != null && contacts.isNotEmpty()
    }

    /**
     * Gets required text for signature group panel
     *
     * @param signatureCustomer        signature of customer
     * @param signatureCustomerContact signature of customer contact
     * @param signatureUserCustomer    signature of user
     * @return created required text
     */
    private fun getRequiredText(signatureCustomer: Signature?, signatureCustomerContact: Signature?, signatureUserCustomer: Signature?): String {
        // Builds the label text by appending fragments for each required signature. Example:
        // customer and user required gives text1 + text2 + text4; only contact required gives
        // text1 + text5; none required gives text1 alone.
        val requiredText = res.getString(R.string.getRequiredText1)
        if (signatureCustomer?.isRequired() == true) {
            var retVal = requiredText + res.getString(R.string.getRequiredText2)
            if (signatureCustomerContact?.isRequired() == true) {
                retVal += res.getString(R.string.getRequiredText3)
            }
            if (signatureUserCustomer?.isRequired() == true) {
                retVal += res.getString(R.string.getRequiredText4)
            }
            return retVal
        } else if (signatureCustomerContact?.isRequired() == true) {
            var retVal = requiredText + res.getString(R.string.getRequiredText5)
            if (signatureUserCustomer?.isRequired() == true) {
                retVal += res.getString(R.string.getRequiredText4)
            }
            return retVal
        } else if (signatureUserCustomer?.isRequired() == true) {
            return requiredText + res.getString(R.string.getRequiredText6)
        }
        return requiredText
    }

    /**
     * Creates assignment validation map
     *
     * @param signatureCustomer        signature of customer
     * @param signatureCustomerContact signature of customer contact
     * @param signatureUserCustomer    signature of user
     * @param customerId               customer identifier
     * @param documentTypeId           document type identifier
     * @return result map
     */
    private fun createValidationMap(signatureCustomer: Signature?, signatureCustomerContact: Signature?, signatureUserCustomer: Signature?, customerId: Int, documentTypeId: Int): Map<Int, Boolean> {
        // Maps assignment id to whether its signature is required, covering each active signature
        // group, and is handed to the customer signature control. Later groups overwrite earlier
        // entries that share an id.
        val validationMap = HashMap<Int, Boolean>()
        val repository = SignatureAssignmentRepository(null)
        if (signatureCustomer?.isActive() == true) {
            val assignments = repository.getSignatureCustomerAssignmentIds(signatureCustomer.getSignatureId(), 1, customerId, documentTypeId, 0)
            // Only the first assignment returned for the customer signature is entered.
            validationMap[assignments[0]] = signatureCustomer.isRequired()
        }
        // Contacts are considered only when the customer has at least one. The last argument
        // switches between 0 and 1 depending on whether assignments already exist for this
        // customer and signature.
        if (signatureCustomerContact?.isActive() == true && !CustomerContactRepository(null).getCustomerContactsForCustomer(customerId).isEmpty()) {
            val assignments: List<Int>
            if (!repository.assignmentsExistForCustomer(signatureCustomerContact.getSignatureId(), customerId)) {
                assignments = repository.getSignatureCustomerContactAssignmentIds(signatureCustomerContact.getSignatureId(), 5,
                        customerId, documentTypeId, 0)
            } else {
                assignments = repository.getSignatureCustomerContactAssignmentIds(signatureCustomerContact.getSignatureId(), 5,
                        customerId, documentTypeId, 1)
            }
            for (assignmentId in assignments) {
                validationMap[assignmentId.toInt()] = signatureCustomerContact.isRequired()
            }
        }
        if (signatureUserCustomer?.isActive() == true) {
            val assignments: List<Int>
            // Same pattern for the user signature: the last lookup argument is 0 or 1 depending on
            // whether assignments already exist.
            if (!repository.assignmentsExist(signatureUserCustomer.getSignatureId(), 14,
                            null, true)) {
                assignments = repository.getSignatureUserAssignmentIds(signatureUserCustomer.getSignatureId(), 14,
                        documentTypeId, 0)
            } else {
                assignments = repository.getSignatureUserAssignmentIds(signatureUserCustomer.getSignatureId(), 14,
                        documentTypeId, 1)
            }
            for (assignmentId in assignments) {
                validationMap[assignmentId.toInt()] = signatureUserCustomer.isRequired()
            }
        }
        return validationMap
    }

    /**
     * Adds customers assignment if it doesn't exist
     *
     * @param signatureCustomer signature associated with customer
     * @param customerId        customer identifier
     * @param documentTypeId    document type identifier
     */
    private fun addCustomerAssignmentIfNeeded(signatureCustomer: Signature?, customerId: Int, documentTypeId: Int) {
        // Creates an assignment of the customer signature for this customer and document type
        // unless one already exists, so the combo has something to list.
        val repo: SignatureAssignmentRepository = SignatureAssignmentRepository(null)
        if (signatureCustomer != null) {
            if (repo.getAssignmentIdForSignature(signatureCustomer, 1, customerId, documentTypeId) == null) {
                repo.modify(SignatureAssignment(null, signatureCustomer.getSignatureId(), 1, customerId, documentTypeId, 0))
            }
        }
    }

    /**
     * Add customers contact assignments if it doesn't exist
     *
     * @param signatureCustomerContact signature associated with customer contact
     * @param contextData              context data
     * @param entityName               entity name
     * @param customerId               customer identifier
     * @param documentTypeId           document type identifier
     */
    private fun addCustomerContactAssignmentsIfNeeded(signatureCustomerContact: Signature?, contextData: EntityData, entityName: Entity, customerId: Int, documentTypeId: Int) {
        // Does nothing when the signature is missing or the customer has no contacts, leaving
        // ContactIsVisible unset.
        val repo: SignatureAssignmentRepository = SignatureAssignmentRepository(null)
        if (signatureCustomerContact != null) {
            val contacts = CustomerContactRepository(null).getCustomerContactsForCustomer(customerId)
            if (!contacts.isEmpty()) {
                // With no assignments for this customer yet, ContactIsVisible is set to 0 and an
                // assignment is created for each contact that lacks one. Otherwise it is set to 1
                // and nothing is created.
                if (!repo.assignmentsExistForCustomer(signatureCustomerContact.getSignatureId(), customerId)) {
                    contextData.setValue(entityName, "ContactIsVisible", 0)
                    for (contact in contacts) {
                        //When customer has contacts but there are no assignment
                        //for contacts, then create assignment for all contacts
                        if (!repo.assignmentsExist(signatureCustomerContact.getSignatureId(), 5,
                                        contact.getContactId(), false)) {
                            repo.modify(SignatureAssignment(null, signatureCustomerContact.getSignatureId(), 5,
                                    contact.getContactId(), documentTypeId, 0))
                        }
                    }
                } else {
                    contextData.setValue(entityName, "ContactIsVisible", 1)
                }
            }
        }
    }

    /**
     * Add user assignment if it doesn't exist
     *
     * @param signatureCreator signature associated with user
     * @param contextData      context data
     * @param entityName       entity name
     * @param userId           user identifier
     * @param documentTypeId   document type identifier
     */
    private fun addUserAssignmentIfNeeded(signatureCreator: Signature?, contextData: EntityData, entityName: Entity, userId: Int, documentTypeId: Int?) {
        // With no assignments for the creator signature yet, UserIsVisible is set to 0 and one is
        // created for the current user if missing. Otherwise it is set to 1.
        val repo: SignatureAssignmentRepository = SignatureAssignmentRepository(null)
        if (signatureCreator != null) {
            if (!repo.assignmentsExist(signatureCreator.getSignatureId(), 14,
                            null, true)) {
                contextData.setValue(entityName, "UserIsVisible", 0)
                if (!repo.assignmentsExist(signatureCreator.getSignatureId(), 14, userId, false)) {
                    repo.modify(SignatureAssignment(null, signatureCreator.getSignatureId(), 14, userId, documentTypeId, 0))
                }
            } else {
                contextData.setValue(entityName, "UserIsVisible", 1)
            }
        }
    }

    /**
     * Checks if should added signature control
     *
     * @return true when should be added
     */
    private fun checkSignatureControlActivity(signatureCustomer: Signature?, signatureCustomerContact: Signature?, signatureUser: Signature?): Boolean {
        // Decides whether a signature group is shown. An active customer signature wins
        // immediately. An active contact signature also qualifies, and so does an active
        // party-role-1 user signature for the PZ, PW, RW, Mw and REM types. An active party-role-2
        // user signature always qualifies.
        if (signatureCustomer?.isActive() == true) {
            return true
        }

        // With no document, the type defaults to 0, which matches none of the listed types.
        val documentTypeId = _documentEntity?.getType() ?: 0
        var addRecipient = false
        if (signatureCustomerContact?.isActive() == true) {
            addRecipient = true
        }
        if (documentTypeId == DocumentType.PZ.getValue() || documentTypeId == DocumentType.PW.getValue() || documentTypeId == DocumentType.RW.getValue() || documentTypeId == DocumentType.Mw.getValue() || documentTypeId == DocumentType.REM.getValue()) {
            if (signatureUser?.isActive() == true && signatureUser.getPartyRoleId() != null) {
                if (signatureUser.getPartyRoleId() == 1) {
                    addRecipient = true
                }
            }
        }
        if (signatureUser?.isActive() == true && signatureUser.getPartyRoleId() != null) {
            if (signatureUser.getPartyRoleId() == 2) {
                return true
            }
        }
        return addRecipient
    }

    /**
     * Called only from the step-1 handler for the Kp type.
     */
    private fun confirmAcceptanceCash() {
        showDialogConfirmAcceptanceCash()
    }

    /**
     * Builds the question with the amount in bold, formatted with the "C" format and followed by
     * WaproDictionary.Currency. The dialog instance is kept and reused for later calls.
     */
    private fun showDialogConfirmAcceptanceCash() {
        if (_questionDialog == null) {
            _questionDialog = QuestionDialog(WaproDictionary.YesButtonText, res.getString(R.string.NIE))
        }
        val builder = SpannableStringBuilder()
        val message = res.getString(R.string.FDEConfirmAcceptanceCashQuestion)
        val ss1 = SpannableString(message)
        builder.append(" ").append(ss1.toString())
        var cashMessage = String.format("%s %s", ValueFormatter.getStringValue(_documentEntity?.getAmount(), "C"), WaproDictionary.Currency)

        val ssBold1 = SpannableString(cashMessage)
        ssBold1.setSpan(StyleSpan(Typeface.BOLD), 0, ssBold1.length, 0)
        builder.append(ssBold1)

        val ss2 = SpannableString(" ?")
        builder.append(ss2)

        _questionDialog!!.showDialog(_context!!, WaproDictionary.WarningDialogTitle, builder, _acceptCashButtonListener, null)
    }

    /**
     * Confirms the cash amount and asks the wizard to advance with nextClicked.
     */
    private val _acceptCashButtonListener = object : OnClickListener {
        override fun onClick(v: android.view.View): Boolean {
            _wizard?.nextClicked()
            return true
        }
    }

    private val _deleteClick = android.view.View.OnClickListener {
        try {
            askForDelete()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Checks checkIfCanBeDeleted first; on success it marks the document deleted, persists it and
     * closes. Otherwise it shows the blocking reason when there is one.
     */
    private val _deleteCustomerYesClick = object : OnClickListener {
        override fun onClick(v: android.view.View): Boolean {
            try {
                if (_documentEntity!!.checkIfCanBeDeleted()) {
                    _documentEntity?.deleteDocument()
                    _documentEntity?.persist()
                    finish()
                } else {
                    if (_documentEntity!!.getMessage().length > 0) {
                        showMessageDialog(WaproDictionary.WarningDialogTitle, _documentEntity!!.getMessage(), null, WaproDictionary.BackButtonText, R.drawable.toast_warning_ico)
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
            return true
        }
    }

    /**
     * Used by the dialog shown when a new document cannot be created, so dismissing it closes the
     * window.
     */
    private val _blockEditListener = object : OnClickListener {
        override fun onClick(v: android.view.View): Boolean {
            finish()
            return true
        }
    }


    /**
     * Reads the launch data once and builds the document and the wizard. Any exception goes to
     * ExceptionHandler, which can leave the screen without a wizard. Without container data,
     * nothing is built and no content view is set.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)

        _context = this
        res = pl.zallatia.android.wapromobile.Application.getInstance().getApplication().getResources()

        try {
            var enableInitWizard = true

            val app: WaproMobileApplication? = application as WaproMobileApplication?
            var dataCont: EntityData? = app!!.getContainerData(WindowType.FinDocumentEdit.getValue()) as EntityData?
            if (dataCont != null) {
                // read data passed to the window
                val moduleMain: Entity = Entity(EntityType.DocumentCreate.getValue())
                // The create path is chosen when DocumentCreate is present; otherwise the edit
                // path needs a DocumentId.
                val moduleEdit: Entity = Entity(EntityType.DocumentEdit.getValue())
                val customer: Entity = Entity(EntityType.Customer.getValue())
                _customerId = dataCont.getValue(customer, "CustomerId") as Int?
                val routeId = dataCont.getValue(customer, "RouteId") as Int? ?: -1
                val canCreate: Boolean = dataCont.isEntityValueFromDataCollection("DocumentCreate", moduleMain)

                if (canCreate) {
                    // the creation of new document
                    _documentTypeTab = dataCont.getValue(moduleMain, "DocumentCreate") as Array<kotlin.String>?
                    _documentType = _documentTypeTab!!.get(0).toInt()
                    // Bill documents are optional; without them an empty list is used, so
                    // createFinancialDocument always gets a list.
                    var documentList: List<*>? = if (dataCont.isEntityValueFromDataCollection("BillDocuments", moduleMain)) {
                        dataCont.getValue(moduleMain, "BillDocuments") as List<*>?
                    } else {
                        null
                    }
                    if (documentList == null) {
                        documentList = ArrayList<Any>()
                    }

                    _documentEntity = FinancialDocumentBL(pl.zallatia.android.wapromobile.Application.getInstance().getApplication().getCurrentDateTime())
                    // If creation is refused, its message is shown with a close button and the
                    // wizard is skipped. The title is still set by setNewDocumentTitle below.
                    if (!_documentEntity!!.createNewDocument(_documentType, routeId)) {
                        if (_documentEntity!!.getMessage().length > 0)
                            showMessageDialog(WaproDictionary.WarningDialogTitle, _documentEntity!!.getMessage(), _blockEditListener, res.getString(R.string.FDECloseButtonText), R.drawable.toast_warning_ico)

                        enableInitWizard = false
                    } else {
                        // The customer is set before createFinancialDocument runs, so the new
                        // document already has it.
                        if (_customerId != null)
                            _documentEntity!!.setCustomerId(_customerId)

                        (_documentEntity as FinancialDocumentBL).createFinancialDocument(documentList as List<Bill>, true)
                        _createNew = true
                    }
                    setNewDocumentTitle()

                } else {
                    val isDocId = dataCont.isEntityValueFromDataCollection("DocumentId", moduleEdit)
                    if (isDocId) {
                        _finDocId = dataCont.getValue(moduleEdit, "DocumentId") as Int?
                        _documentEntity = FinancialDocument.find(_finDocId!!)
                        _documentEntity!!.editDocument()
                        _documentType = _documentEntity!!.getType() ?: 0
                        setWindowTitle(res.getString(R.string.FDETitleEditDocument))
                    }
                }
            }

            // initializeWizard must run before createWizard, since createWizard uses _wizard. The
            // menus are built between the two because the steps pick them up only when they are
            // non-null.
            if (enableInitWizard) {
                if (_documentEntity != null) {
                    initializeWizard()  // ... init the wizard object
                    if (!_createNew) {
                        // ... create the delete menu
                        _menuDelete = MenuItem()
                        _menuDelete!!.setName(res.getString(R.string.FDEMenuDocumentDeleteLabel))
                        _menuDelete!!.setImage(ResourcesCompat.getDrawable(resources, R.drawable.ico_file_delete, null))
                        _menuDelete!!.setOnClickListener(_deleteClick)

                        // ... create the errors menu
                        if (_documentEntity!!.getStatus() == DocumentStatus.KIncorrect.getValue()) {

                            _menuErrors = MenuItem()
                            _menuErrors!!.setName(res.getString(R.string.FDEMenuDocumentErrorsLabel))
                            _menuErrors!!.setImage(ResourcesCompat.getDrawable(resources, R.drawable.ico_file_warning, null))
                            _menuErrors!!.setOnClickListener(_showErrorsClick)
                        }
                    }
                    createWizard()  //... populates the wizard
                    // afterInitialize shows the first step; the subtitle is set by hand here
                    // because the step-switch listener only reacts to later changes.
                    _wizard!!.afterInitialize() // display the first step
                    val title = _wizard!!.getCurrentStepTitle()
                    if (title != null)
                        setSubtitle(title)
                    else
                        setSubtitle("")
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun setNewDocumentTitle() {
        // Requires _documentTypeTab to hold at least two elements; element 1 is the label of the
        // type.
        val windowMainTitle = res.getString(R.string.FDETitleNewDocument) + " - " + _documentTypeTab!![1]
        _windowMainTitle = windowMainTitle
        setWindowTitle(windowMainTitle)
    }

    /**
     * Positions 0 to 3 are the indexes the step handlers compare against. The end step is marked
     * StepType.End. The forward listener is attached last, after all steps exist.
     */
    private fun createWizard() {
        _stepChoseUser = createChoseUserStep();
        _wizard!!.addControl(_stepChoseUser, ControlLayoutInfo(0, null))
        _stepDetails = createDetailsStep();
        _wizard!!.addControl(_stepDetails, ControlLayoutInfo(1, null))
        _stepBaseHeader = createBaseHeaderStep();
        _wizard!!.addControl(_stepBaseHeader, ControlLayoutInfo(2, null))
        _stepEndHeader = createFakeEndStep();
        _stepEndHeader!!.setStepType(StepType.End)
        _wizard!!.addControl(_stepEndHeader, ControlLayoutInfo(3, null))

        _wizard!!.setOnSwitchToNextClicked(_switchToNextClicked);
    }

    /**
     * Builds the customer step: an optional delete/errors menu, the document title, then currency,
     * customer, till and route kind combos bound to the document's fields of the same names.
     * Exceptions are logged and the partly built step is returned.
     */
    private fun createChoseUserStep(): Step {
        val step = WizardHelper.createStep(this, res.getString(R.string.FDEStepChoseUser), res.getString(R.string.FDEStepChoseUser))
        try {

            val page = WizardHelper.createPagePanel(this)

            if (_menuDelete != null)
                page.addControl(_menuDelete!!, ControlLayoutInfo(-1, 1))
            if (_menuErrors != null)
                page.addControl(_menuErrors!!, ControlLayoutInfo(-1, 1))

            step.addControl(page, ControlLayoutInfo(0, null))

            // add document title
            WizardHelper.addDocumentTitle(_context, page, _documentEntity as BasePersistanceEntityElement?)

            // add customer
            val panel = WizardHelper.createGroupPanel(this)
            page.addControl(panel, ControlLayoutInfo(1, null))   // wizard page parts


            // The names of the three filters are passed to the customer combo along with the
            // filters themselves.
            val specialFilterNames: MutableList<String> = mutableListOf()

            // add classification filter
            val classificationFilter = BusinessFilterFactory.createComboFilter(this, RepositoryType.CustomerClassificationList, res.getString(R.string.FDEFilterCustomerClassificationLabel), "Name", "ClassificationId")
            specialFilterNames.add("ClassificationId");

            // add type filter
            val customerTypeFilter = BusinessFilterFactory.createCustomerTypeFilter(this, res.getString(R.string.FDEFilterCustomerTypeLabel), "Name", "CustomerTypeId")
            specialFilterNames.add("CustomerTypeId");

            // add customer group simple combox
            val customerGroupFilter = BusinessFilterFactory.createComboFilter(this, RepositoryType.CustomerGroupList, res.getString(R.string.FDEFilterCustomerGroupLabel), "Name", "GroupId")
            specialFilterNames.add("GroupId");

            val filters = mutableListOf(classificationFilter, customerTypeFilter, customerGroupFilter)

            var sortList: MutableList<SortSpecification> = mutableListOf()
            sortList.add(SortSpecification(ElementDescription("Name"), SortDirection.Ascending))


            // modify the entity data
            val documentCompare: Entity? = Entity(EntityType.Customer.getValue())
            var docData = EntityData()
            // DeleteProposal=false is added to the customer combo's context only for new
            // documents.
            if (_documentEntity?.getState() == EntityState.New) {
                docData.setValue(documentCompare!!, "DeleteProposal", false)
            }

            // currency
            _currencyCombo = WizardHelper.addRepositoryComboBoxControl(this, panel, 1, _documentEntity as BasePersistanceEntityElement?, "CurrencyId", RepositoryType.CurrencyList, res.getString(R.string.FDECurrencyLabel), "Symbol", "CurrencyId", true, null, true)
            if (!_createNew)
                _currencyCombo!!.setEnabled(false)
            _currencyCombo!!.addOnSelectedChanged {
                _financialListExt?.refreshDetailsList()
            }

            // customer combo
            _customerCombo = WizardHelper.addRepositoryMultiRowComboBoxControl(this, panel, 2, _documentEntity as BasePersistanceEntityElement?, "CustomerId", RepositoryType.CustomerList, res.getString(R.string.FDECustomerName), "Name", "CustomerId", EntityType.Customer, true, filters, specialFilterNames, docData, sortList, true)
            // The customer cannot be cleared, and once the document has a customer the combo is
            // locked, so a loaded or preset customer is never replaced here.
            _customerCombo!!.setEnableClear(false)
            // The chooser opens another window; its result comes back under CustomerChooseCode in
            // onActivityResult.
            _customerCombo!!.setOnClickListener(CustomerChooseListener(this, docData))

            if (_documentEntity?.getCustomerId() != null) {
                _customerCombo!!.setValue(_documentEntity!!.getCustomerId())
                _customerCombo!!.setEnabled(false)
            }

            // till combo
            WizardHelper.addRepositoryComboBoxControl(this, panel, 3, _documentEntity as BasePersistanceEntityElement?, "TillId", RepositoryType.TillList, res.getString(R.string.FDETillLabel), "Name", "TillId", true, null, true)

            // order header group
            val orderHeaderPanel = WizardHelper.createGroupPanel(_context)
            page.addControl(orderHeaderPanel, ControlLayoutInfo(2, null))   // wizard page parts

            // route kinds
            val routeKindControl = WizardHelper.addRepositoryComboBoxControl(_context, orderHeaderPanel, 0, _documentEntity as BasePersistanceEntityElement?, "RouteKindId", RepositoryType.RouteKindList, res.getString(R.string.FDERouteKindName), "RouteName", "RouteKindId", true, null, true)
            // The route kind cannot be cleared once chosen.
            routeKindControl?.setEnableClear(false)

            return step
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return step
    }

    /**
     * Builds the detail step around FinDocDetailListControl's list, with scrolling off so the list
     * fills the page. The step's own bottom buttons are hidden because step 1 uses the toolbar's
     * arrows.
     */
    private fun createDetailsStep(): Step {
        val step = WizardHelper.createStep(this, res.getString(R.string.FDEStepDetailsTitle), res.getString(R.string.FDEStepDetailsTitle))

        step.setScrollingEnabled(false)
        try {

            // create main panel for step
            _financialListExt = FinDocDetailListControl(_documentEntity, this)
            val detailsList = _financialListExt!!.getProductsList()
            detailsList.setLayoutParams(android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1F))
            step.addControl(detailsList, ControlLayoutInfo(0, null))   // wizard page parts
            step.setStepButtonStyle(BottomButtonStyle.None)


            // The total bar is kept in a field instead of being placed on the page;
            // initToolbarPriceInformation moves it into the toolbar's price view.
            bottomPanelButton = PanelButton(this)
            bottomPanelButton!!.setOrientation(Panel.HORIZONTAL)
            bottomPanelButton!!.setLayoutParams(android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _bottomPanelHeight))
            bottomPanelButton!!.setGravity(Gravity.CENTER)
            bottomPanelButton!!.setPadding(10, 3, 10, 3)

            val buttonPanel = Panel(this)
            buttonPanel.orientation = Panel.HORIZONTAL
            buttonPanel.layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            buttonPanel.gravity = Gravity.CENTER

            bottomPanelButton!!.addControl(buttonPanel, ControlLayoutInfo(0, null))

            var labelPanel = Panel(this)
            labelPanel.orientation = Panel.VERTICAL
            labelPanel.layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            labelPanel.setPadding(3, 0, 0, 3)

            buttonPanel.addControl(labelPanel, ControlLayoutInfo(0, null))
            var label = Label(this)
            label.setText(res.getString(R.string.FDEAmountLabel))
            label.setTextSize(DefaultLabelTextSize)
            label.setTypeface(Typeface.BOLD)
            label.setTextColor(Color.WHITE)
            label.setGravity(Gravity.END)
            label.setTextScaleX(TextScaleX)
            labelPanel.addControl(label, ControlLayoutInfo(0, null))


            labelPanel = Panel(this)
            labelPanel.orientation = Panel.VERTICAL
            labelPanel.layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            labelPanel.setPadding(3, 0, 0, 3)

            buttonPanel.addControl(labelPanel, ControlLayoutInfo(1, null))

            label = Label(this)
            // "0.00" is shown only until the binding to the document's AmountText fills in the
            // real total.
            label.setText("0.00")
            label.setTextSize(DefaultLabelTextSize)
            label.setTypeface(Typeface.BOLD)
            label.setTextColor(Color.WHITE)
            label.setGravity(Gravity.END)
            label.setTextScaleX(TextScaleX)
            label.addBinding(Binding(_documentEntity, label, "AmountText", "TextValue"))
            labelPanel.addControl(label, ControlLayoutInfo(0, null))

            labelPanel = Panel(this)
            labelPanel.orientation = Panel.VERTICAL
            labelPanel.layoutParams = android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            labelPanel.setPadding(3, 0, 0, 3)
            buttonPanel.addControl(labelPanel, ControlLayoutInfo(2, null))

            return step

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return step
    }


    /**
     * Builds the header step: type and number, issue date, remarks, custom attributes and an empty
     * signature panel. The signature panel is filled later, when the user leaves step 1.
     */
    private fun createBaseHeaderStep(): Step {
        val step = WizardHelper.createStep(this, res.getString(R.string.FDEStepBaseHeaderTitle), res.getString(R.string.FDEStepBaseHeaderTitle))
        try {
            // group panel
            val panel = WizardHelper.createGroupPanel(this)

            // wizard step panel
            if (_menuDelete != null)
                panel.addControl(_menuDelete!!, ControlLayoutInfo(-1, 1))
            if (_menuErrors != null)
                panel.addControl(_menuErrors!!, ControlLayoutInfo(-1, 1))

            // order type
            WizardHelper.addTextBoxControl(this, panel, 1, _documentEntity as BasePersistanceEntityElement?, "TypeName", res.getString(R.string.FDETypeLabel), false, false, true)

            // order number
            WizardHelper.addTextBoxControl(this, panel, 2, _documentEntity as BasePersistanceEntityElement?, "Number", res.getString(R.string.FDENumberLabel), true, _documentEntity!!.IsNumberEditable(), true)
            // DocCreationDateChange defaults to 1. Value 2 disables clearing the date, 3 caps it
            // at today, and 4 sets today as the earliest date.
            var canChangeDateType: Int = ParameterManager.getInteger(ParameterType.DocCreationDateChange, 1)
            var clearDateEnabled: Boolean = false;
            if (canChangeDateType != 2)
                clearDateEnabled = true;

            // order date
            val dateView = WizardHelper.addDatePickerViewControl(this, panel, 3, _documentEntity as BasePersistanceEntityElement?, "IssueDate", res.getString(R.string.FDEIssueDateLabel), true, clearDateEnabled)
            if (canChangeDateType == 4) {
                var minDate: Date
                // The MobileTrader variant takes "today" from the application's current date
                // instead of the system clock.
                if (Variant.getVariant() != ApplicationVariant.MobileTrader) {
                    minDate = Date(System.currentTimeMillis())
                } else {
                    minDate = pl.zallatia.android.wapromobile.Application.getInstance().getApplication().getCurrentDate()
                }
                dateView.setMinDate(minDate)
            }
            if (canChangeDateType == 3) {
                var maxDate: Date
                if (Variant.getVariant() != ApplicationVariant.MobileTrader) {
                    maxDate = Date(System.currentTimeMillis())
                } else {
                    maxDate = pl.zallatia.android.wapromobile.Application.getInstance().getApplication().getCurrentDate()
                }
                dateView.setMaxDate(maxDate)
            }

            // Every date change passes the date and variant to MessageService, which decides
            // whether to warn.
            dateView.setOnSelectedChanged {
                val mobileTraderVariant: Boolean = Variant.getVariant() == ApplicationVariant.MobileTrader
                val date = dateView.getDate()
                val dateContext = dateView.getContext()
                MessageService.showWarningDateToast(date, dateContext, mobileTraderVariant)
            }

            // order remarks
            val docRemarksService = DocRemarksService(_documentEntity?.getType() ?: 0)
            docRemarksService.createDocRemarksControl(this, panel, 4, _documentEntity as BasePersistanceEntityElement?, null)
            WizardHelper.addMultiLineTextBoxControl(this, panel, 4, _documentEntity as BasePersistanceEntityElement?, "Remarks", res.getString(R.string.FDERemarksLabel), 3, false)


            // With ApplyCustomerRemarksToDocument set to 1, the customer's remarks are merged into
            // the remarks of a document without an identity yet. Example: "abc" and customer
            // remark "VIP" become "abc\n-\nVIP"; empty remarks become "-\nVIP". Nothing is added
            // when the remark is already contained.
            val mergeRemarks = ParameterManager.getInteger(ParameterType.ApplyCustomerRemarksToDocument, 0)
            if (mergeRemarks == 1) {
                //Customer remark is appended to the remarks of a new document
                if (_documentEntity!!.getIdentity() == null) {
                    val customer = _documentEntity!!.getCustomer()
                    val customerRemarks = customer?.getRemarks()
                    if (customer != null && customerRemarks != null && customerRemarks.isNotEmpty()) {
                        //if customer remark does not exist in the document remark then add it
                        if (_documentEntity!!.getRemarks()?.contains(customerRemarks) != true) {
                            var remarks: String? = _documentEntity!!.getRemarks() ?: ""
                            if (remarks != null && remarks.length > 0)
                                remarks += StringBuilder().append("\n").toString()
                            remarks += "-\n$customerRemarks"
                            _documentEntity!!.setRemarks(remarks)
                        }
                    }
                }
            }

            // Must be created before addAttributesFiledsIfExist, which adds its controls into this
            // panel.
            _addAttrsPanel = WizardHelper.createGroupPanel(_context)
            panel.addControl(_addAttrsPanel, ControlLayoutInfo(4, null))
            addAttributesFiledsIfExist()


            _signaturePanel = WizardHelper.createGroupPanel(_context)
            panel.addControl(_signaturePanel, ControlLayoutInfo(5, null))

            step.addControl(panel, ControlLayoutInfo(1, null))   // wizard page parts

            return step
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return step
    }


    /**
     * The end step stays empty because moving forward from step 2 opens the summary window
     * instead.
     */
    private fun createFakeEndStep(): Step {
        val step = WizardHelper.createStep(this, res.getString(R.string.FDEStepEndTitle), res.getString(R.string.FDEStepEndTitle))
        try {

            step.setScrollingEnabled(false)
            return step
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return step
    }


    /**
     * Runs on every return to the screen, including after the detail editor, so lines added
     * elsewhere appear in the list.
     */
    override fun onResume() {
        super.onResume()
        try {

            RefreshList()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }


    /**
     * Any detail entities stored under the FinDetailDocumentEdit key as RefreshDocument elements
     * are added to the document, and the list is redrawn. Nothing happens when that container
     * entry is absent.
     */
    private fun RefreshList() {
        val wp = application as WaproMobileApplication

        val contData = wp.getContainerData(WindowType.FinDetailDocumentEdit.getValue()) as EntityData?
        if (contData != null) {
            val receivedSalesDocument: Entity = Entity(EntityType.RefreshDocument.getValue())
            var docList = contData.getEntityElementList(receivedSalesDocument)
            for (temp in docList) {
                if (_documentEntity != null)
                    _documentEntity!!.addDetail(temp as FinancialDocumentDetail)
            }
            if (_financialListExt != null)
                _financialListExt!!.refreshDetailsList()
        }
    }


    private fun initializeWizard() {
        // create a wizard
        _wizard = Wizard(this)
        _wizard!!.setMenuCancelIcon(ContextCompat.getDrawable(this, R.drawable.ico_cancel))
        _wizard!!.setOnSaveClicked(_saveClicked)

        _wizard!!.setOnEndClicked(_endClicked)
        _wizard!!.setOnSwitchStep(_switchStep)

        // The wizard sits inside the inflated layout, whose toolbar becomes the action bar;
        // step-specific toolbar content starts hidden.
        val wizardContainer = layoutInflater.inflate(R.layout.wizard, null) as LinearLayout
        wizardContainer.addView(_wizard)
        setContentView(wizardContainer)

        setSupportActionBar(findViewById<Toolbar>(R.id.wizard_toolbar))

        initToolbar(false)
    }

    /**
     * Shows the arrows and total bar only for step 1 and hides the whole content view for other
     * steps.
     */
    private fun initToolbar(showItems: Boolean) {
        val contentView = findViewById<LinearLayout>(R.id.contentView)!!
        if (showItems) {
            contentView.visibility = View.VISIBLE
            initToolbarNavigateButtons()
            initToolbarPriceInformation()
        } else {
            contentView.visibility = View.GONE
        }
    }

    private fun initToolbarPriceInformation() {
        if (bottomPanelButton != null) {
            val view = findViewById<LinearLayout>(R.id.priceView)!!
            // Adds the total bar only once, however often step 1 is shown.
            if (view.getChildCount() == 0) {
                view.addView(bottomPanelButton)
            }
        }
    }

    private fun initToolbarNavigateButtons() {
        val backButton = findViewById<AppCompatImageButton>(R.id.btn_back)!!
        // The listeners are attached only once; later visits to step 1 find them already set and
        // skip this.
        if (!backButton.hasOnClickListeners()) {
            backButton.setOnClickListener(object : android.view.View.OnClickListener {
                override fun onClick(v: android.view.View) {
                    try {
                        _wizard?.handlePrevClicked()
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
            })
        }

        val nextButton = findViewById<AppCompatImageButton>(R.id.btn_next)!!
        if (!nextButton.hasOnClickListeners()) {
            nextButton.setOnClickListener(object : android.view.View.OnClickListener {
                override fun onClick(v: android.view.View) {
                    try {
                        _wizard?.handleNextClicked()
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
            })
        }
    }


    /**
     * Clears the wizard and closes without saving; the flag is not read.
     */
    private fun cancelWizard(successful: Boolean) {
        _wizard?.clear()

        finish()
    }

    private fun askForDelete() {
        val questionDialog = QuestionDialog(WaproDictionary.YesDeleteButtonText, res.getString(R.string.NIE))
        questionDialog.showDialog(this, res.getString(R.string.FDEDocumentDeleteTitle), res.getString(R.string.FDEDocumentDeleteMessage), _deleteCustomerYesClick, null)
    }

    /**
     * Saves only when validateDocHeader passes, then persists and closes. A failure shows its
     * message, if any, and keeps the screen open.
     */
    private fun onSaveClick() {
        if (_documentEntity!!.validateDocHeader()) {
            _documentEntity?.saveDocument()
            _documentEntity?.persist()
            finish()
        } else {
            if (_documentEntity!!.getMessage().length > 0) {
                showMessageDialog(WaproDictionary.WarningDialogTitle, _documentEntity!!.getMessage(), null, WaproDictionary.BackButtonText, R.drawable.toast_warning_ico)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        //Customer chosen
        if (requestCode == CustomerChooseListener.CustomerChooseCode) {
            if (resultCode != Activity.RESULT_OK) {
                return
            }
            try {
                // A missing intent yields 0 and a missing extra yields -1, so only positive ids
                // are applied to the document.
                val customerId = data?.getIntExtra("CustomerId", -1) ?: 0
                if (customerId > 0) {
                    _documentEntity?.setCustomerId(customerId)
                    //Add Customer remark
                    val mergeRemarks = ParameterManager.getInteger(ParameterType.ApplyCustomerRemarksToDocument, 0)
                    if (mergeRemarks == 1) {
                        val customer = _documentEntity?.getCustomer()
                        val customerRemarks = customer?.getRemarks()
                        if (customer != null && customerRemarks != null && customerRemarks.length > 0) {
                            //if customer remark does not exist in the document remark then add it
                            if (_documentEntity!!.getRemarks()?.contains(customerRemarks) != true) {
                                var remarks: String? = _documentEntity!!.getRemarks() ?: ""
                                if (remarks != null && remarks.length > 0)
                                    remarks += StringBuilder().append("\n").toString()
                                remarks += "-\n$customerRemarks"
                                _documentEntity!!.setRemarks(remarks)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        } else {
            try {
                // The summary window reports back here: cancelWizard=true closes without saving,
                // anything else saves. A non-OK result leaves the wizard open.
                if (requestCode == FakeStepType.DOCUMENT_SUMMARY.getValue()) {
                    if (resultCode == Activity.RESULT_OK) {
                        val cancelWizard = data?.getBooleanExtra("cancelWizard", false) ?: false
                        if (cancelWizard == true) {
                            cancelWizard(false)
                        } else {
                            onSaveClick()
                        }
                    }
                    return
                } else if (requestCode == FakeStepType.CUSTOMER_CONTACT.getValue()) {
                    if (resultCode != Activity.RESULT_OK) {
                        return
                    }

                    if (data != null) {
                        // A missing contactId extra gives -1, which the rebuild treats as an id
                        // with no matching assignment.
                        val contactId = data.getIntExtra("contactId", -1)

                        //After adding contact we have to call method to create assignment
                        //1. Cancel customer contact signature
                        _signatureEdit?.handleCancelClick()
                        //2. Clear signature layout panel
                        _signaturePanel?.removeAllViews()
                        //3. Add recipient signature boxes
                        addSignatureComboBoxes(contactId)

                        //4. Click customer contact signature again
                        _signatureEdit?.performClick()
                        return
                    }

                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

}
