/*
 * Edits an existing delivery address, or builds a new one, in a one-step wizard and saves it
 * through DeliveryAddressRepository. onCreate takes the ids from container data, or else from
 * saved state, loads or creates the address, and binds text boxes to its properties. save is the
 * callback given to EditWizard.create: it copies the default checkbox back, sets the entity state
 * and returns the address id as a result extra. The address must be ready before the step is
 * added; when loading fails, the wizard stays without steps.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.Wizard.Wizard

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.EditWizard
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress
import pl.zallatia.android.wapromobile.repository.customer.DeliveryAddressRepository

/**
 * Adds or edits a delivery address of a customer. Without a DeliveryAddressId a new address is made
 * for CustomerId (-1 while the customer itself is being created), filled from the customer's own
 * address fields when the caller passes them.
 */
class DeliveryAddressEditActivity : BaseEditActivity() {
    /**
     * Null when the lookup fails; the step and save then do nothing.
     */
    private var _deliveryAddress: DeliveryAddress? = null
    private var _wizard: Wizard? = null
    /**
     * Read by save for the default flag, which is not bound to the entity.
     */
    private var _isDefaultCheckBox: CheckBox? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(resources.getString(R.string.WizardTitle))
        val wizard = EditWizard.create(this) { save() }
        _wizard = wizard
        try {
            val entity = Entity(EntityType.DeliveryAddress.value)
            val data = (application as WaproMobileApplication).getContainerData(WindowType.DeliveryAddressEdit.value) as EntityData?
            var id: Int? = null
            var customerId: Int? = null
            // Container data is preferred; the bundle is read only when no data is stored for this
            // window.
            if (data != null) {
                id = data.getValue(entity, "DeliveryAddressId") as Int?
                customerId = data.getValue(entity, "CustomerId") as Int?
            } else if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(KEY_ID)) id = savedInstanceState.getInt(KEY_ID)
                if (savedInstanceState.containsKey(KEY_CUSTOMER_ID)) customerId = savedInstanceState.getInt(KEY_CUSTOMER_ID)
            }
            // An id means an existing address. Without one, a new address is made for customerId,
            // or for -1 when none is given. Country, postal code, city and street are copied from
            // the container data only, so a new address recreated from saved state starts without
            // them.
            _deliveryAddress = if (id != null) DeliveryAddress.find(id) else DeliveryAddress().also {
                it.customerId = customerId ?: -1
                if (data != null) {
                    it.countryCode = data.getValue(entity, "CountryCode") as String?
                    it.postalCode = data.getValue(entity, "PostalCode") as String?
                    it.city = data.getValue(entity, "City") as String?
                    it.street = data.getValue(entity, "Street") as String?
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        // Without an address no step is added, and the wizard shows nothing to edit.
        val address = _deliveryAddress ?: return
        // Each control is bound to the address property named by its string; Name, Street and City
        // are also marked hard required.
        EditWizard.addStep(this, wizard, resources.getString(R.string.StepBaseInformationTitle)) { panel ->
            WizardHelper.addTextBoxControl(this, panel, 1, address, "Name", "Nazwa", true, true, true).setHardRequired(true)
            WizardHelper.addTextBoxControl(this, panel, 2, address, "FirstName", "Imię", false, true, true)
            WizardHelper.addTextBoxControl(this, panel, 3, address, "LastName", "Nazwisko", false, true, true)
            WizardHelper.addTextBoxControl(this, panel, 4, address, "Street", "Ulica", true, true, true).setHardRequired(true)
            WizardHelper.addTextBoxControl(this, panel, 5, address, "LocumNumber", "Numer lokalu", false, true, false)
            WizardHelper.addTextBoxControl(this, panel, 6, address, "PostalCode", "Kod pocztowy", false, true, false)
            WizardHelper.addTextBoxControl(this, panel, 7, address, "City", "Miejscowość", true, true, true).setHardRequired(true)
            WizardHelper.addTextBoxControl(this, panel, 8, address, "CountryCode", "Kod kraju", false, true, false)
            WizardHelper.addTextBoxControl(this, panel, 9, address, "PhoneNo", "Telefon", false, true, false)
            WizardHelper.addTextBoxControl(this, panel, 10, address, "Email", "E-mail", false, true, false)
            WizardHelper.addMultiLineTextBoxControl(this, panel, 11, address, "Remarks", "Uwagi", 3, false)
            // Bound by hand: the entity's setter for the flag is setDefault, which a binding does not find.
            _isDefaultCheckBox = WizardHelper.addCheckBoxControl(this, panel, 12, null, null, resources.getString(R.string.IsDefaultLabel))
                .also { it.setIsChecked(address.isDefault() == true) }
        }
    }

    private fun save() {
        val address = _deliveryAddress ?: return
        try {
            // The checkbox is copied back here because it is not bound; an unchecked or missing
            // box stores false.
            address.setDefault(_isDefaultCheckBox?.isChecked == true)
            // The list's title starts with CountryCode; an empty one is "PL", as the customer's own.
            if (address.countryCode.isNullOrEmpty()) address.countryCode = "PL"
            // An address without an id is inserted as New; any other is saved as Changed.
            address.state = if (address.deliveryAddressId == null) EntityState.New else EntityState.Changed
            DeliveryAddressRepository(null).modify(address)
            // The caller reads the id under KEY_ID. It is the id the address holds after modify,
            // or 0 when it has none. On an exception the screen stays open with no result set.
            setResult(Activity.RESULT_OK, Intent().putExtra(KEY_ID, address.deliveryAddressId ?: 0))
            finish()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the ids are kept. A customerId of -1, for a customer still being created, is saved
        // and restored as -1.
        _deliveryAddress?.deliveryAddressId?.let { outState.putInt(KEY_ID, it) }
        _deliveryAddress?.customerId?.let { outState.putInt(KEY_CUSTOMER_ID, it) }
    }

    companion object {
        private const val KEY_ID = "DeliveryAddressId"
        private const val KEY_CUSTOMER_ID = "customerId"
    }
}
