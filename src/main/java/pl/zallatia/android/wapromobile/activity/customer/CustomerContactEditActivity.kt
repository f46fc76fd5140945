/*
 * Edits an existing customer contact, or creates a new one, through a wizard with a single step.
 * onCreate first builds the wizard. It then reads a contact id and a customer id from the
 * application's container data, or else from saved state, and either loads that contact or makes a
 * new one tied to the customer id. Last, it adds a step whose controls are bound to the contact's
 * fields. A save click persists the contact, returns its id as the activity result, raises a
 * per-day counter in shared preferences and closes the screen; when the contact is marked default
 * and existDefaultContact reports true, a dialog asks first.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.KeyboardType
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact

class CustomerContactEditActivity : BaseEditActivity() {

    /**
     * The contact being edited, set in onCreate and shared by the step's controls, save() and the
     * dialog; if loading throws it stays null, and the later !! uses then throw.
     */
    private var _customerContact: CustomerContact? = null

    private var _wizard: Wizard? = null
    private var _stepBaseInformation: Step? = null
    /**
     * Created on the first dialog request and reused on later save clicks.
     */
    private var _dialogAskToChangeDefaultContact: MessageDialog? = null
    /**
     * Assigned only inside save(), so the counter methods, which dereference it with !!, must run
     * after save() has set it.
     */
    private var _sharedPrefs: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(getResources().getString(R.string.WizardTitle))

        // The wizard has to exist before the step is added further down, and this call also sets
        // the content view.
        initializeWizard()

        try {
            val application: Application = getApplication()
            // Container data takes precedence over saved state, so a recreated activity still
            // reads the container if it holds data.
            val containerData =
                (application as WaproMobileApplication).getContainerData(WindowType.CustomerContactEdit.value) as EntityData?
            val customerId: Int?
            val contactId: Int?
            if (containerData != null) {
                val entity = Entity(EntityType.CustomerContact.value)
                contactId = containerData.getValue(entity, "ContactId") as Int?
                customerId = containerData.getValue(entity, "CustomerId") as Int?
            } else if (savedInstanceState != null) {
                // containsKey is checked because getInt returns 0 for a missing key, which would
                // otherwise look like a real contact id.
                contactId = if (savedInstanceState.containsKey(KEY_CONTACT_ID))
                    savedInstanceState.getInt(KEY_CONTACT_ID)
                else
                    null
                customerId = if (savedInstanceState.containsKey(KEY_CUSTOMER_ID))
                    savedInstanceState.getInt(KEY_CUSTOMER_ID)
                else
                    null
            } else {
                contactId = null
                customerId = null
            }

            // A missing customer id becomes -1 on a new contact.
            val id = customerId ?: -1

            // With a contact id the stored contact is edited; otherwise a new one is made, e.g.
            // ContactId null and CustomerId 12 give a new contact with customerId 12.
            if (contactId != null) {
                _customerContact = CustomerContact.find(contactId)
            } else {
                _customerContact = CustomerContact()
                _customerContact!!.customerId=id
            }

        } catch (e: Exception) {
            // Errors go to the handler and onCreate carries on to build the step.
            ExceptionHandler.handleException(e)
        }

        try {
            // The step's controls bind to _customerContact, so this must run after the contact is
            // loaded.
            _stepBaseInformation = createBaseInformationStep()
            _wizard!!.addControl(_stepBaseInformation, ControlLayoutInfo(1, null))
            _wizard!!.afterInitialize()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun initializeWizard() {
        // The root view with the desired orientation
        val rootView = LinearLayout(this)
        rootView.setOrientation(LinearLayout.VERTICAL)
        rootView.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // Initialize the wizard
        this._wizard = Wizard(this)


        val cancelIcon = ContextCompat.getDrawable(this, R.drawable.ico_cancel)
        _wizard!!.setMenuCancelIcon(cancelIcon)

        // The listener objects are property initializers, so they already exist when onCreate
        // calls this.
        this._wizard!!.setOnSaveClicked(_saveClicked)
        this._wizard!!.setOnEndClicked(_endClicked)

        // Add the wizard to the root view
        rootView.addView(_wizard)

        // Set the root view as the content view
        setContentView(rootView)
    }

    private fun save() {

        // contactId is read only after persist; if it is still null the result carries 0.
        _customerContact!!.persist()

        // Preferences are fetched here, the only place the counter methods get their store.
        _sharedPrefs = getSharedPreferences("AppData", Context.MODE_PRIVATE)
        val returnIntent = Intent()
        // Pauses the UI thread for 75 ms before the id is read into the result.
        Thread.sleep(75);
        returnIntent.putExtra(KEY_CONTACT_ID, _customerContact!!.contactId ?: 0)
        setResult(Activity.RESULT_OK, returnIntent)

        // The counter is raised after the result is set and before finish closes the screen.
        incrementCounter();

        this.finish()
    }

    /**
     * Compares today's date, formatted as yyyy-MM-dd, with the stored reset date; on the first run
     * (null) or on a new day it writes a count of 0 and today's date.
     */
    fun checkAndResetCounterIfNewDay()
    {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date())
        val lastResetDate = _sharedPrefs!!.getString("last_custcontact_reset_date", null)

        if (lastResetDate == null || lastResetDate != today) {
            _sharedPrefs!!.edit()
                .putInt("event_custcontact_count", 0)
                .putString("last_custcontact_reset_date", today)
                .apply()
        }
    }

    /**
     * Resets first, so the first save of a day gives 1: the count is set to 0, read back as 0 and
     * written as 1. apply writes to disk in the background, but getInt already sees the in-memory
     * value.
     */
    fun incrementCounter()
    {
        checkAndResetCounterIfNewDay();
        var counter = _sharedPrefs!!.getInt("event_custcontact_count", 0)
        counter++;
        _sharedPrefs!!.edit()
            .putInt("event_custcontact_count", counter)
            .apply()
    }

    private val _saveClicked: OnSaveClicked =object : OnSaveClicked {
        override fun saveClicked() {
            // isDefault is compared with true, so a null value counts as not default and saves
            // directly.
            if (_customerContact!!.existDefaultContact() && _customerContact!!.isDefault == true){
                showAskToChangeDefaultContactDialog()
            }else
            {
                save()
            }
        }
    };

    /**
     * Clears the wizard and closes the screen; this path sets no result and does not persist the
     * contact.
     */
    private val _endClicked: OnEndClicked =object : OnEndClicked {
        override fun endClicked(successful: Boolean) {
            _wizard!!.clear()
            finish()
        }
    }


    private fun showAskToChangeDefaultContactDialog()
    {
        if (_dialogAskToChangeDefaultContact == null){
            _dialogAskToChangeDefaultContact = MessageDialog()
        }

        // A null customer id is looked up as 0, and the result is dereferenced with !!, so a
        // default contact is expected to exist.
        val _defaultContact = CustomerContact.GetFirstDefaultContact(_customerContact!!.customerId ?: 0)
        // Builds the name shown in the question; a space follows the first name only when one
        // exists, so first name null and last name "X" give "X".
        val strFirstName = if (_defaultContact!!.firstName == null) "" else _defaultContact!!.firstName + " "
        val strLastName = if (_defaultContact!!.lastName == null) "" else _defaultContact!!.lastName
        val strCustomerName = StringBuilder().append(strFirstName).append(strLastName).toString()

        // The resource string is a format whose placeholder receives the built name.
        _dialogAskToChangeDefaultContact!!.createDialog(
            this,
            WaproDictionary.WarningDialogTitle,
            String.format(
                getResources().getString(R.string.AskToChangeDefaultContactQuestion),
                strCustomerName
            ),
            R.drawable.toast_warning_ico
        )
        _dialogAskToChangeDefaultContact!!.setCancelButtonText(getResources().getString(R.string.NIE))
        _dialogAskToChangeDefaultContact!!.setActionButtonText(WaproDictionary.YesButtonText)
        _dialogAskToChangeDefaultContact!!.setActionButtonListener(object :
            OnClickListener {
            // Yes keeps this contact as default and saves it.
            public override fun onClick(view: View?): Boolean {
                save()
                return false
            }
        })

        _dialogAskToChangeDefaultContact!!.setCancelButtonListener(object :
            OnClickListener {
            public override fun onClick(view: View?): Boolean {
                // No clears the default flag and still saves, so both buttons end in save().
                _customerContact!!.setisDefault(false);
                save()
                return false
            }
        })

        _dialogAskToChangeDefaultContact!!.showDialog()
    }

    /**
     * Create a step for the Wizard with some initialized controls
     * @return a new Step
     */
    private fun createBaseInformationStep(): Step {
        // Create the step
        val step: Step =
            WizardHelper.createStep(
                this,
                resources.getString(R.string.StepBaseInformationTitle),
                resources.getString(R.string.StepBaseInformationTitle)
            )

        // If building a control throws, the handler logs it and the step is returned, possibly
        // without its panel.
        try {
            val panel = WizardHelper.createGroupPanel(this)

            // The numbers 1 to 9 run through the controls in order, and each string names the
            // contact property the control edits.
            WizardHelper.addTextBoxControl(
                this, panel, 1,
                _customerContact!!, "FirstName",
                resources.getString(R.string.FirstNameLabel),
                true, true, true
            )
            WizardHelper.addTextBoxControl(
                this, panel, 2,
                _customerContact!!,  "LastName",
                resources.getString(R.string.LastNameLabel),
                true, true, true
            )

            // Labels and ids are paired by index, so label 0 maps to id 0; the two arrays must
            // keep the same order and length.
            val PositionSpinnerLabels = arrayOf(
                resources.getString(R.string.PositionManagerText),
                resources.getString(R.string.PositionOwnerText),
                resources.getString(R.string.PositionEmployeeText),
                resources.getString(R.string.PositionSalesmanText)
            )
            val PositionSpinnerIds = arrayOf<Int>(0, 1, 2, 3)
            WizardHelper.addComboBoxControl(
                this, panel, 3,
                _customerContact!!, "Position",
                resources.getString(R.string.PositionLabel),
                PositionSpinnerLabels,
                PositionSpinnerIds,
                false, true
            )

            WizardHelper.addTextBoxControl(
                this, panel, 4,
                _customerContact!!, "PhoneNo",
                resources.getString(R.string.PhoneNoLabel),
                false, true, true
            ).setKeyboardType(KeyboardType.Phone)

            WizardHelper.addTextBoxControl(
                this, panel, 5,
                _customerContact!!, "CellPhoneNo",
                resources.getString(R.string.CellPhoneNoLabel),
                false, true, true
            ).setKeyboardType(KeyboardType.Phone)

            WizardHelper.addTextBoxControl(
                this, panel, 6,
                _customerContact!!, "Fax",
                resources.getString(R.string.FaxLabel),
                false, true, true
            ).setKeyboardType(KeyboardType.Phone)

            // The label is the constant EmailLabel rather than a resource, and the last flag is
            // false, unlike the other text boxes.
            WizardHelper.addTextBoxControl(
                this, panel, 7,
                _customerContact!!, "Email",
                EmailLabel,
                false, true, false
            ).setKeyboardType(KeyboardType.Email)

            WizardHelper.addMultiLineTextBoxControl(
                this, panel, 8,
                _customerContact!!, "Remarks",
                resources.getString(R.string.RemarksLabel),
                3, false
            )

            // Bound to "isDefault", the flag that the save click checks before showing the dialog.
            WizardHelper.addCheckBoxControl(
                this, panel, 9,
                _customerContact!!,  "isDefault",
                resources.getString(R.string.IsDefaultLabel)
            )



            step.addControl(panel, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        return step
    }

    /**
     * Ids are stored only when not null; a new contact without a contactId keeps just its
     * customerId, so recreation makes a fresh contact again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (_customerContact != null && _customerContact!!.contactId != null)
            outState.putInt(KEY_CONTACT_ID, _customerContact!!.contactId!!)
        if (_customerContact != null && _customerContact!!.customerId != null)
            outState.putInt(KEY_CUSTOMER_ID, _customerContact!!.customerId!!)
    }

    companion object {
        /**
         * Used both as a bundle key and as the extra key of the result intent.
         */
        private val KEY_CONTACT_ID = "contactId"
        private val KEY_CUSTOMER_ID = "customerId"
        private val EmailLabel = "E-mail"
    }
}
