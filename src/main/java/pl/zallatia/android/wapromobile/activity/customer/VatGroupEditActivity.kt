/*
 * Lets the user link a customer to a VAT group through a one-step wizard. onCreate first resolves
 * the customer id, then builds the wizard, then adds a step with a group combo box, a start date,
 * a role checkbox, an end-date checkbox and an end date. The two checkbox listeners copy their
 * state into fields that the save handler reads. Saving checks that a group and a start date are
 * set, fills the CustomerVatGroup entity, passes it to the repository's modify and closes with
 * RESULT_OK. The customer id is also kept in the saved instance state when it is nonzero.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.DatePicker.DatePickerView
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import java.util.Date
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.CustomerVatGroup
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.customer.CustomerVatGroupRepository

class VatGroupEditActivity : BaseEditActivity() {

    private var _wizard: Wizard? = null
    private var _context: Context? = null
    private var _stepBaseInformation: Step? = null
    /**
     * The entity is handed to the combo box and date pickers together with the property names
     * CustomerGroupId, DateFrom and DateTo, and the save handler completes it before storing it.
     */
    private var _customerVatGroup: CustomerVatGroup? = null

    /**
     * Follows the role checkbox through its listener and becomes role 1 or 0 at save time.
     */
    private var _isRoleChecked: Boolean = false

    private var _vatGroupCombo: ComboBox? = null
    private var _checkBoxRole: CheckBox? = null
    private var _checkBoxHasDateEnd: CheckBox? = null
    private var _dateFromPicker: DatePickerView? = null
    private var _dateToPicker: DatePickerView? = null

    /**
     * Stays 0 when no id is found, and 0 is never written to the saved state.
     */
    private var _customerId: Int = 0
    /**
     * Set by the end-date checkbox listener; while it is false, saving clears DateTo.
     */
    private var _hasDateEnd: Boolean = false

    companion object {
        private const val StepBaseInformationTitle: String = "Dane podstawowe"
        private const val KEY_CUSTOMER_ID: String = "customerId"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _context = this

        try {
            setWindowTitle("Dodaj powiązanie z grupą VAT")

            _customerVatGroup = CustomerVatGroup()

            val app: WaproMobileApplication = application as WaproMobileApplication
            // Container data for this window type takes precedence, and the saved Bundle is read
            // only when that data is null.
            val entityData: EntityData? = app.getContainerData(WindowType.VatGroupEdit.value) as EntityData?

            if (entityData != null) {
                // If the value is not an Int, the cast throws, the empty catch below swallows it,
                // and the customer id stays 0.
                val customerIdObj = entityData.getValue(Entity(EntityType.Customer.value), "CustomerId") as Int?
                if (customerIdObj != null) {
                    _customerId = customerIdObj
                }
            } else if (savedInstanceState?.containsKey(KEY_CUSTOMER_ID) == true) {
                _customerId = savedInstanceState.getInt(KEY_CUSTOMER_ID)
            }
        } catch (ex: Exception) {
            // Błędy odczytu danych startowych są pomijane
        }

        // Must run before createBaseStep, because the step is added to _wizard and a null _wizard
        // would make every _wizard?. call do nothing.
        initializeWizard()

        try {
            // createBaseStep reads _customerId for the combo dependency, so the id has to be
            // resolved before this call.
            _stepBaseInformation = createBaseStep()

            _wizard?.addControl(_stepBaseInformation, ControlLayoutInfo(1, null))
            _wizard?.afterInitialize()

            _wizard?.requestFocus()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    private fun initializeWizard() {
        val lLayout = LinearLayout(this)
        lLayout.orientation = LinearLayout.VERTICAL
        lLayout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        _wizard = Wizard(this)
        _wizard?.setMenuCancelIcon(ContextCompat.getDrawable(this, R.drawable.ico_cancel))
        // The two handler properties are initialized when the object is constructed, so they are
        // already non-null when onCreate reaches this line.
        _wizard?.setOnSaveClicked(_saveClicked)
        _wizard?.setOnEndClicked(_endClicked)

        lLayout.addView(_wizard)

        setContentView(lLayout)
    }

    private val _saveClicked = OnSaveClicked {
        try {
            // The value is null both when the combo was never created and when nothing is
            // selected, and either case stops the save.
            val customerVatGroupId = if (_vatGroupCombo != null) _vatGroupCombo!!.selectedValue else null
            if (customerVatGroupId == null) {
                showMessageDialog("Wystąpił problem", "Wybierz grupę VAT")
                return@OnSaveClicked
            }

            // createBaseStep defaults this date to the current time, so the check only fails if
            // the date was cleared afterwards.
            if (_customerVatGroup?.getDateFrom() == null) {
                showMessageDialog("Wystąpił problem", "Podaj datę początkową")
                return@OnSaveClicked
            }

            _customerVatGroup?.setCustomerId(_customerId)
            _customerVatGroup?.setCustomerGroupId(customerVatGroupId)
            _customerVatGroup?.setType("k")
            _customerVatGroup?.setRole(
                if (_isRoleChecked) 1 else 0
            )

            // For example, if an end date was picked and the checkbox was later unchecked, that
            // date is dropped here.
            if (!_hasDateEnd) {
                _customerVatGroup?.setDateTo(null)
            }

            // Any exception from modify is passed to ExceptionHandler and the activity stays open;
            // finish(true) runs only after a successful modify.
            CustomerVatGroupRepository(null).modify(_customerVatGroup!!)
            finish(true)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * With needRefresh set, the caller gets RESULT_OK and an empty Intent; otherwise no result is
     * set before the activity closes.
     */
    fun finish(needRefresh: Boolean) {
        if (needRefresh)
            setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Clears the wizard and closes without setting a result, so nothing is saved.
     */
    private val _endClicked = OnEndClicked { sender ->
        if (_wizard != null) {
            _wizard!!.clear()
        }
        finish()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        return true
    }

    /**
     * Returning false leaves menu item handling to the default behaviour.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }

    /**
     * Any exception while building is reported, and the step is still returned, possibly only
     * partly filled.
     */
    private fun createBaseStep(): Step {

        val dataStep = WizardHelper.createStep(this, StepBaseInformationTitle, "Dane podstawowe")

        try {
            val dataPage: Panel = WizardHelper.createPagePanel(this)
            val dataPanel = WizardHelper.createGroupPanel(this)

            val entityDataDependency = EntityData()
            // Gives the combo box the current customer id under CustomerId as dependency data.
            entityDataDependency.setValue(Entity(EntityType.Customer.value), "CustomerId", _customerId)

            _vatGroupCombo = WizardHelper.addRepositoryComboBoxControl(
                this,
                dataPanel,
                1,
                _customerVatGroup,
                "CustomerGroupId",
                RepositoryType.CustomerVatGroupList,
                "Grupa VAT",
                "Name",
                "CustomerId",
                true,
                entityDataDependency,
                true
            )

            // Data początkowa (ustawiana domyślnie na bieżącą)
            _customerVatGroup?.setDateFrom(Date())
            _dateFromPicker = WizardHelper.addDatePickerViewControl(this, dataPanel, 2, _customerVatGroup, "DateFrom", "Data początkowa", true, true)

            // Dodanie checkboxów do panelu
            _checkBoxRole = WizardHelper.addAdditionalCheckBoxControl(
                this,
                dataPanel,
                3,
                "Przedstawiciel grupy VAT"
            )
            // The role checkbox is not bound to the entity, so its state is kept only through this
            // flag.
            _checkBoxRole?.setOnCheckedChangeListener { _, isChecked ->
                _isRoleChecked = isChecked
            }

            _checkBoxHasDateEnd = WizardHelper.addAdditionalCheckBoxControl(
                this,
                dataPanel,
                4,
                "Podaj datę końcową"
            )

            // Data końcowa
            _dateToPicker = WizardHelper.addDatePickerViewControl(
                this,
                dataPanel,
                5,
                _customerVatGroup,
                "DateTo",
                "Data końcowa",
                false,
                false
            )

            // Listener dla checkboxa daty końcowej
            _checkBoxHasDateEnd?.setOnCheckedChangeListener { _, isChecked ->
                _hasDateEnd = isChecked
                // The end picker is created with its last two flags false and is enabled only
                // while the checkbox is checked.
                _dateToPicker?.setEnabled(isChecked)
            }

            // The group panel goes into the page and the page into the step, each through
            // ControlLayoutInfo(1, null).
            dataPage.addControl(dataPanel, ControlLayoutInfo(1, null))

            dataStep.addControl(dataPage, ControlLayoutInfo(1, null))
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        return dataStep
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Skipping 0 changes nothing on restore, because the field already defaults to 0.
        if (_customerId != 0) {
            outState.putInt(KEY_CUSTOMER_ID, _customerId)
        }
    }
}
