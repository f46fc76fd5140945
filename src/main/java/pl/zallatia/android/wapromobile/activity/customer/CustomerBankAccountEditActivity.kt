/*
 * Lets the user create or edit one customer bank account through a single-step wizard. onCreate
 * first works out which account to edit. It looks in the container data the application holds for
 * this window type, and otherwise in the saved instance state. It then loads that account or makes
 * a new one bound to the customer id. The wizard step binds text boxes and a checkbox to the
 * account's fields by name. Saving persists the account and finishes the activity, but first asks
 * a yes/no question when a default bank exists and this account is marked default.
 * onSaveInstanceState writes back the ids that onCreate reads.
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

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.CustomerBankAccount

class CustomerBankAccountEditActivity : BaseEditActivity() {
    companion object {
        /**
         * Keys under which onSaveInstanceState stores the ids and onCreate reads them back after
         * the activity is recreated.
         */
        private const val KEY_CUSTOMER_ID = "customerId"
        private const val KEY_ACCOUNT_ID = "accountId"
    }

    private var _wizard: Wizard? = null
    private var _customerBankAccount: CustomerBankAccount? = null
    private var _dialogAskToChangeDefaultContact: MessageDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setWindowTitle(resources.getString(R.string.WizardTitleBank))

        // The wizard must exist before the step is added below, and this call also sets it as the
        // content view.
        initializeWizard()

        try {
            val application = application as WaproMobileApplication
            var contextData = application.getContainerData(
                WindowType.CustomerBankAccountEdit.value
            ) as EntityData?
            var accountId: Int? = null
            var customerId: Int? = null

            // Container data takes precedence, so when the application holds data for this window
            // any ids in the saved bundle are ignored.
            if (contextData != null) {
                val entity = Entity(EntityType.CustomerBankAccount.value)

                accountId =
                    contextData.getValue(entity, "AccountId") as Int?
                customerId =
                    contextData.getValue(entity, "CustomerId") as Int?
            } else {
                if (savedInstanceState != null) {
                    // The containsKey checks keep an id null when it was not saved, because getInt
                    // would otherwise return 0.
                    if (savedInstanceState.containsKey(KEY_ACCOUNT_ID)) {
                        accountId = savedInstanceState.getInt(KEY_ACCOUNT_ID)
                    }

                    if (savedInstanceState.containsKey(KEY_CUSTOMER_ID)) {
                        customerId = savedInstanceState.getInt(KEY_CUSTOMER_ID)
                    }
                }
            }

            // Without an account id a new account is created that carries only the customer id,
            // which may itself be null.
            if (accountId != null) {
                _customerBankAccount = CustomerBankAccount.find(accountId)
            } else {
                _customerBankAccount = CustomerBankAccount()
                _customerBankAccount!!.setCustomerId(customerId)
            }

        } catch (e: Exception) {
            // Errors here are passed to the handler and onCreate still goes on to build the
            // wizard.
            ExceptionHandler.handleException(e)
        }

        try {
            val step = createBaseInformationStep()
            // The single step sits at layout position 1, and afterInitialize is called only once
            // all controls are added.
            _wizard!!.addControl(step, ControlLayoutInfo(1, null))

            _wizard!!.afterInitialize()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun initializeWizard() {
        // The vertical wrapper matches its parent in both directions, so the wizard fills the
        // whole content view.
        val wrapper = LinearLayout(this)
        wrapper.orientation = LinearLayout.VERTICAL
        wrapper.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

        _wizard = Wizard(this)
        _wizard!!.setMenuCancelIcon(ContextCompat.getDrawable(this, R.drawable.ico_cancel))
        _wizard!!.setOnSaveClicked(_saveClicked)
        _wizard!!.setOnEndClicked(_endClicked)

        wrapper.addView(_wizard)
        setContentView(wrapper)
    }

    // Asks before saving when another account is already the customer's default one
    private val _saveClicked: OnSaveClicked =
        OnSaveClicked {
            // Comparing with true treats a null isDefault as not default, so that case saves
            // directly.
            if (_customerBankAccount!!.getDefaultBank() != null && _customerBankAccount!!.isDefault == true) {
                showAskToChangeDefaultBankDialog()
            } else {
                save()
            }
        }

    private fun showAskToChangeDefaultBankDialog() {
        // The dialog object is created on first use and reused on later save clicks.
        if (_dialogAskToChangeDefaultContact == null)
            _dialogAskToChangeDefaultContact = MessageDialog()

        // The !! holds because _saveClicked opens this dialog only after getDefaultBank returned a
        // bank.
        val bank = _customerBankAccount!!.getDefaultBank()!!
        // For name "X" and number "123" this gives "X 123"; with a null name it gives just "123".
        var bankDescription =
            (if (bank.bankName == null) "" else (bank.bankName + " "))
        bankDescription +=
            (if (bank.bankNumber == null) "" else bank.bankNumber)

        _dialogAskToChangeDefaultContact!!.createDialog(
            this@CustomerBankAccountEditActivity,
            WaproDictionary.WarningDialogTitle,
            String.format(
                resources.getString(R.string.AskToChangeDefaultBankQuestion),
                bankDescription
            ),
            R.drawable.toast_warning_ico
        )
        _dialogAskToChangeDefaultContact!!.setCancelButtonText(resources.getString(R.string.NIE))
        _dialogAskToChangeDefaultContact!!.setActionButtonText(WaproDictionary.YesButtonText)
        // Yes saves with this account still marked default.
        _dialogAskToChangeDefaultContact!!.setActionButtonListener(object : OnClickListener {
            override fun onClick(view: View): Boolean {
                save()
                return false
            }
        })
        _dialogAskToChangeDefaultContact!!.setCancelButtonListener(object :
            OnClickListener {
            // No clears the default flag and still saves, so the account is stored but not as the
            // default.
            override fun onClick(view: View): Boolean {
                _customerBankAccount!!.setisDefault(false)
                save()
                return false
            }
        })
        _dialogAskToChangeDefaultContact!!.showDialog()
    }

    private fun save() {
        // Every save path, direct or from either dialog button, persists and then closes the
        // activity.
        _customerBankAccount!!.persist()

        finish()
    }

    private val _endClicked: OnEndClicked = OnEndClicked {
        // Ending clears the wizard and closes without persisting, so edits are dropped.
        _wizard!!.clear()
        finish()
    }

    private fun createBaseInformationStep(): Step {
        val step = WizardHelper.createStep(
            this@CustomerBankAccountEditActivity,
            resources.getString(R.string.StepBaseInformationTitleBank),
            resources.getString(R.string.StepBaseInformationTitle)
        )

        // The counter is post-incremented for each control, placing the five controls on rows 1 to
        // 5 in order.
        var row = 1
        try {
            val group = WizardHelper.createGroupPanel(this@CustomerBankAccountEditActivity)

            WizardHelper.addTextBoxControl(
                this,
                group,
                row++,
                _customerBankAccount,
                "BankName",
                resources.getString(R.string.BankNameLabel),
                true,
                true,
                true
            )

            // The account number field uses a numeric keyboard.
            WizardHelper.addTextBoxControl(
                this,
                group,
                row++,
                _customerBankAccount,
                "AccountNumber",
                resources.getString(R.string.AccountNumberLabel),
                true,
                true,
                true
            ).setKeyboardType(KeyboardType.Numeric)

            // This call differs from the two above only in passing false as the first boolean
            // flag.
            WizardHelper.addTextBoxControl(
                this,
                group,
                row++,
                _customerBankAccount,
                "BankNumber",
                resources.getString(R.string.BankNumberLabel),
                false,
                true,
                true
            )

            // The description gets a multi-line box three lines tall.
            WizardHelper.addMultiLineTextBoxControl(
                this,
                group,
                row++,
                _customerBankAccount,
                "Description",
                resources.getString(R.string.DescriptionLabel),
                3,
                false
            )

            // The checkbox is bound to the same isDefault flag that _saveClicked tests.
            WizardHelper.addCheckBoxControl(
                this,
                group,
                row++,
                _customerBankAccount,
                "isDefault",
                resources.getString(R.string.IsDefaultLabelBank)
            )

            step.addControl(group, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            // On failure the step is still returned, but without the group of controls.
            ExceptionHandler.handleException(e)
        }

        return step
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only non-null ids are written, which matches the containsKey checks onCreate uses when
        // restoring.
        if (_customerBankAccount != null && _customerBankAccount!!.getAccountId() != null)
            outState.putInt(KEY_ACCOUNT_ID, _customerBankAccount!!.getAccountId()!!)

        if (_customerBankAccount != null && _customerBankAccount!!.getCustomerId() != null)
            outState.putInt(KEY_CUSTOMER_ID, _customerBankAccount!!.getCustomerId()!!)
    }
}
