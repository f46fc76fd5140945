/*
 * Edits a single financial document detail on a one-step wizard screen. onCreate picks the detail
 * to edit in a fixed order: first from container data under FinDetailDocumentEdit, then by an id
 * saved in the instance state, and otherwise it starts a new detail that takes a non-PLN currency
 * from the parent document's container data. The controls edit the working copy _details. On save,
 * VldDocDetail checks that payments do not exceed the gross worth. ExitDialog then copies the
 * edits into _orginalDetail and publishes it as container data before finishing. Cancelling
 * finishes the screen without publishing anything.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Component.IComponentData
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Label
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import java.math.BigDecimal
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.Bill
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentBL
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentDetail
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.RepositoryType

class FinancialDocumentDetailsEditActivity : BaseEditActivity() {
    private lateinit var _wizard: Wizard
    private lateinit var _stepBaseInformation: Step
    /**
     * Working copy that the controls bind to by property name; _orginalDetail is only updated from
     * it in ExitDialog.
     */
    private var _details = FinancialDocumentDetail()
    private var _orginalDetail: FinancialDocumentDetail = FinancialDocumentDetail()
    /**
     * True when no existing detail was found; in that case the delete and restore menu items are
     * not added.
     */
    private var _createNew: Boolean = false

    private val _deleteClick =
        View.OnClickListener { view ->
            try {
                // Marking as deleted also resets the amount to the original's amount, or zero if
                // it had none, so any unsaved amount edit is dropped.
                _details.state = EntityState.Deleted
                _details.amount = _orginalDetail.amount ?: BigDecimal.ZERO
                ExitDialog()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }

    private val _undeleteClick =
        View.OnClickListener { view ->
            try {
                // A detail with an id is restored as changed; one without an id has never been
                // stored, so it goes back to new.
                if(_details.finDocDetailId != null)
                    _details.state = EntityState.Changed
                else
                    _details.state = EntityState.New

                ExitDialog()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }

    private val _saveClicked: OnSaveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            // A failed check shows a warning and keeps the screen open.
            if(VldDocDetail())
                ExitDialog()
        }
    }

    private val _endClicked: OnEndClicked = object : OnEndClicked {
        override fun endClicked(success: Boolean) {
            // Cancelling skips ExitDialog, so nothing is published and _orginalDetail keeps its
            // values.
            _wizard.clear()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs outside the try so that _wizard is set before anything else can use it, even if
        // loading the detail throws.
        initializeWizard()

        try {
            _details = FinancialDocumentDetail()

            var data = (getApplication() as WaproMobileApplication).getContainerData(WindowType.FinDetailDocumentEdit.value) as? EntityData

            if (data != null) {
                var el = data.getEntityElementList(Entity(EntityType.FinancialDocDetail.value))
                // Each element replaces the previous one, so with several elements only the last
                // one is edited.
                for (ee in el) {
                    val fdd = ee as FinancialDocumentDetail
                    _orginalDetail = fdd
                    _details.copy(fdd)
                }
            } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DETAIL_ID)) {
                // After the activity is recreated, the detail is looked up by its saved id; if it
                // is not found, the screen falls back to creating a new detail.
                val detail = FinancialDocumentDetail.find(savedInstanceState.getInt(KEY_DETAIL_ID))

                if (detail != null) {
                    _orginalDetail = detail
                    _details.copy(detail)
                }
                else {
                    _orginalDetail = FinancialDocumentDetail()
                    _createNew = true
                }
            }
            else
            {
                _orginalDetail = FinancialDocumentDetail()
                _createNew = true

                // A new detail takes its currency from the parent financial document, if that
                // document is present.
                data = (getApplication() as WaproMobileApplication).getContainerData(WindowType.FinDocumentEdit.value) as? EntityData

                if (data != null) {
                    var el = data.getEntityElementList(Entity(EntityType.FinancialDocument.value))
                    var fdBState = el.firstOrNull() as? FinancialDocumentBL
                    if(fdBState != null)
                    {
                        val currencySymbol = fdBState.currencySymbol

                        // For example, "EUR" copies the currency id, symbol and converter, while
                        // "PLN" or a null symbol leaves the defaults.
                        if (currencySymbol != null && currencySymbol != "PLN")
                        {
                            _details.currencyId = fdBState.currencyId
                            _details.currencySymbol = currencySymbol
                            _details.currencyConverter = fdBState.currencyConverter
                        }
                    }
                }
            }

            _stepBaseInformation = createBaseInformationStep()

            _wizard.addControl(_stepBaseInformation, ControlLayoutInfo(1, null))
            _wizard.afterInitialize()

            // Only existing details get a menu item; a detail already marked deleted gets the
            // restore item instead of delete.
            if(!_createNew)
            {
                if(_details.state == EntityState.Deleted)
                {
                    val item = MenuItem()
                    item.setName(getResources().getString(R.string.FDDMenuDocumentNotDeleteLabel))
                    item.setImage(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_add_circle, null))
                    item.setOnClickListener(_undeleteClick)
                    _wizard.addControl(item, ControlLayoutInfo(5, 1))
                }
                else
                {
                    val item = MenuItem()
                    item.setName(getResources().getString(R.string.FDDMenuDocumentDeleteLabel))
                    item.setImage(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_delete, null))
                    item.setOnClickListener(_deleteClick)
                    _wizard.addControl(item, ControlLayoutInfo(5, 1))
                }
            }

        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    private fun initializeWizard() {
        val context: Context = this
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        _wizard = Wizard(context)
        _wizard.setMenuCancelIcon(
            ContextCompat.getDrawable(
                context,
                R.drawable.ico_cancel
            )
        )
        _wizard.setOnSaveClicked(_saveClicked)
        _wizard.setOnEndClicked(_endClicked)

        layout.addView(_wizard)
        setContentView(layout)
    }

    private fun ExitDialog() {
        // Writes the working copy back into _orginalDetail, which is then published with entity
        // type RefreshDocument under FinDetailDocumentEdit.
        _orginalDetail.copy(_details)

        var app = Application.getInstance().getApplication()

        var data = EntityData()
        data.addEntityElement(
            Entity(EntityType.RefreshDocument.getValue()), _orginalDetail as EntityElement
        )
        app.addContainerData(
            WindowType.FinDetailDocumentEdit.getValue(),
            data as IComponentData?
        )

        _wizard.clear()
        finish()
    }

    @Throws(Exception::class)
    fun VldDocDetail(): Boolean {
        var paid = 0.0
        var potw = 0.0

        var billId = _details.billId
        var documentId = _details.documentId

        if (billId != null && billId != null && billId > 0) {
            val bill: Bill? = Bill.find(billId, DocumentContextType.FinancialDocument)

            if (bill != null) {
                potw = (bill.worthGross?.toDouble() ?: 0.0)
                paid = (bill.worthPayments?.toDouble() ?: 0.0)

                if (_details.finDocDetailId != null)
                    paid -= _details.prevAmount?.toDouble() ?: 0.0

                paid += _details.amount?.toDouble() ?: 0.0
            }

        } else if (documentId != null && documentId != null && documentId > 0) {
            val document: Document? = Document.find(documentId, DocumentContextType.FinancialDocument)

            if (document != null) {
                potw = (document.worthGross?.toDouble() ?: 0.0)
                paid = (document.worthPayments?.toDouble() ?: 0.0) - (_details.prevAmount?.toDouble() ?: 0.0) + (_details.amount?.toDouble() ?: 0.0)
            }
        }

        var roznica = SysUtils.zaokr(potw - paid, 2)

        // A negative difference means this detail would overpay; the message is formatted with the
        // gross worth.
        if (roznica < 0) {
            val msg = getResources().getString(R.string.FDDErrorMsg)

            showMessageDialog(
                WaproDictionary.WarningDialogTitle,
                String.format(msg, potw),
                null,
                getResources().getString(R.string.OKButtonText),
                R.drawable.toast_warning_ico
            )
            return false
        }
        return true
    }


    /**
     * Builds the single step's panel; each control is bound to a _details property by name, and
     * the numbers give the controls' order.
     */
    private fun createBaseInformationStep(): Step {

        var step = WizardHelper.createStep(
            this, getResources().getString(R.string.FDDStepBaseInformationTitle),
            getResources().getString(R.string.FDDStepBaseInformationTitle)
        )
        try {
            var panel = WizardHelper.createGroupPanel(this)

            val cboCurrency = WizardHelper.addRepositoryComboBoxControl(
                this, panel,1, _details, "CurrencyId", RepositoryType.CurrencyList, getResources().getString(R.string.FDDCurrencyLabel),
                "Symbol", "CurrencyId", true, null, false
            )
            val lblCurrencyRate = WizardHelper.addNumericLabelControl(
                this , panel,3, null, null
            )
            lblCurrencyRate.setGravity(Gravity.LEFT)
            lblCurrencyRate.setPadding(20, 10, 0, 20)
            val txtCurrAmount = WizardHelper.addNumericTextBoxControl(
                this, panel, 4, _details, "CurrencyAmount", getResources().getString(R.string.FDDCurrAmount),
                true, 2, true, true
            )
            val txtAmount = WizardHelper.addNumericTextBoxControl(
                this, panel, 10, _details, "Amount", getResources().getString(R.string.FDDAmountLabel),
                true, 2, true, true
            )
            WizardHelper.addMultiLineTextBoxControl(
                this, panel, 11, _details, "Title", getResources().getString(R.string.FDDRemarksLabel),
                3, true
            )

            // Sets the initial control state from the detail's currency and repeats it with the
            // combo's selected text each time the selection changes.
            prepareControlsForValues(_details.currencySymbol, lblCurrencyRate, txtCurrAmount, txtAmount)

            cboCurrency.addOnSelectedChanged(object : OnSelectedChanged {
                override fun selectedChanged() {
                    prepareControlsForValues(cboCurrency.getSelectedText(), lblCurrencyRate, txtCurrAmount, txtAmount)
                }
            })

            step.addControl(panel, ControlLayoutInfo(1, null))

        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        return step
    }

    @Throws(Exception::class)
    private fun prepareControlsForValues(currencySymbol: String?, lblCurrencyRate: Label, txtCurrAmount: NumericTextBox, txtAmount: NumericTextBox) {

        if(currencySymbol != null && currencySymbol != null && currencySymbol != "PLN")
        {
            lblCurrencyRate.setVisible(true)
            lblCurrencyRate.setText("Kurs: ".plus(_details.currencyConverter).toString().plus(" zł"))
            txtAmount.setEnabled(false)
            txtCurrAmount.setVisible(true)
        }
        else
        {
            lblCurrencyRate.setVisible(false)
            txtAmount.setEnabled(true)
            txtCurrAmount.setVisible(false)
        }
    }
    companion object{
        private const val KEY_DETAIL_ID = "finDocDetailId"
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id is saved, so a new detail without an id restarts as new after recreation.
        if (_orginalDetail.finDocDetailId != null) {
            outState.putInt(KEY_DETAIL_ID, _orginalDetail.finDocDetailId!!)
        }
    }


}
