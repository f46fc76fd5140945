/*
 * Shows the fields of one delivery address on a card page and offers edit and delete according to
 * the user's access rights. onCreate takes the address id, and the customer id when present, from
 * the application's container data, or the id from saved state; load then fetches the address and
 * fills the rows. Edit hands both ids to the edit screen through container data and sets
 * _isDataChanged, so onResume reloads the card on return. Delete asks first, marks the address
 * Deleted, saves it through the repository and finishes with RESULT_OK.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Dialog.OnClickListener

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.CardPage
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.DeliveryAddress
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.customer.DeliveryAddressRepository

/**
 * Card of one delivery address, with edit and delete. A delete ends the card with RESULT_OK, so a
 * caller that started it for a result (the address combo of a document) reloads its list.
 */
class DeliveryAddressCardActivity : BaseActivity() {
    /**
     * Saved across recreation; when it is null, load looks up id 0.
     */
    private var _deliveryAddressId: Int? = null
    /**
     * Not saved in the state bundle; after recreation, load takes it from the loaded address.
     */
    private var _customerId: Int? = null
    private var _deliveryAddress: DeliveryAddress? = null
    private var _layout: LinearLayout? = null
    /**
     * Set by edit and cleared by onResume. It is set even when the edit screen is left without
     * saving, which only causes one extra reload.
     */
    private var _isDataChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setWindowTitle(CardTitle)
        val entity = Entity(EntityType.DeliveryAddress.value)
        // Container data wins over the saved state: the bundle is read only when no data is stored
        // for this window.
        val data = (application as WaproMobileApplication).getContainerData(WindowType.DeliveryAddressCard.value) as EntityData?
        try {
            if (data != null) {
                _deliveryAddressId = data.getValue(entity, "DeliveryAddressId") as Int?
                if (data.isEntityValueFromDataCollection("CustomerId", entity))
                    // CustomerId is taken only when the data collection actually holds it;
                    // otherwise the field stays null for load to fill.
                    _customerId = data.getValue(entity, "CustomerId") as Int?
            } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ID)) {
                _deliveryAddressId = savedInstanceState.getInt(KEY_ID)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        // The card is created without a title; load sets the title from the address name.
        _layout = CardPage.create(this, null, R.drawable.ico_header_customer)
        load()
    }

    private fun load() {
        try {
            // A failed lookup is reported and leaves _deliveryAddress as it was. A null address
            // stops load before any row is drawn, and the menu then offers nothing.
            _deliveryAddress = DeliveryAddress.find(_deliveryAddressId ?: 0)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        val layout = _layout ?: return
        val address = _deliveryAddress ?: return
        if (_customerId == null) _customerId = address.customerId
        CardPage.setTitle(layout, address.name)
        // Cleared before the rows are added, so the reload after an edit replaces the rows instead
        // of appending a second set.
        CardPage.clear(layout)
        CardPage.addRow(layout, "Nazwa", address.name)
        CardPage.addRow(layout, "Imię", address.firstName)
        CardPage.addRow(layout, "Nazwisko", address.lastName)
        CardPage.addRow(layout, "Ulica", address.street)
        CardPage.addRow(layout, "Numer lokalu", address.locumNumber)
        CardPage.addRow(layout, "Kod pocztowy", address.postalCode)
        CardPage.addRow(layout, "Miejscowość", address.city)
        CardPage.addRow(layout, "Kraj", address.countryCode)
        CardPage.addRow(layout, "Telefon", address.phoneNo)
        CardPage.addRow(layout, "E-mail", address.email)
        CardPage.addRow(layout, "Uwagi", address.remarks)
        // isDefault may return null, which shows as "Nie", the same as false.
        CardPage.addRow(layout, "Domyślny", if (address.isDefault() == true) "Tak" else "Nie")
    }

    override fun onResume() {
        super.onResume()
        // Reset before load, so the card reloads once per return from the edit screen.
        if (_isDataChanged) {
            _isDataChanged = false
            load()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // No items are offered until an address is loaded. The modify right adds Edit and the
        // delete right adds Delete, each checked on its own; if a check throws, the items after it
        // are left out. The method returns true in every case, so the menu is shown.
        if (super.onPrepareOptionsMenu(menu) && _deliveryAddress != null) {
            try {
                val access = AccessDefinitionRepository(null)
                if (access.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KModyfikacja, null, null))
                    menu.add(1, MenuEdit, 0, resources.getString(R.string.Edit)).icon =
                        ResourcesCompat.getDrawable(resources, R.drawable.ico_edit, null)
                if (access.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KUsuwanie, null, null))
                    menu.add(1, MenuDelete, 0, resources.getString(R.string.Delete)).icon =
                        ResourcesCompat.getDrawable(resources, R.drawable.ico_delete, null)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MenuEdit -> edit()
            // Deletion only happens in the dialog's yes handler below; a "no" answer leaves the
            // card as it is.
            MenuDelete -> QuestionDialog().showDialog(this, DeleteTitle, DeleteQuestion, _deleteYesClick, null)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun edit() {
        val entity = Entity(EntityType.DeliveryAddress.value)
        val data = EntityData()
        // Both ids go through the container data keyed by the edit window. The edit screen loads
        // the address by this id, and uses CustomerId only when it has to create a new address.
        data.setValue(entity, "DeliveryAddressId", _deliveryAddressId)
        data.setValue(entity, "CustomerId", _customerId)
        val application = application as WaproMobileApplication
        application.addContainerData(WindowType.DeliveryAddressEdit.value, data)
        application.startActivity(WindowType.DeliveryAddressEdit)
        _isDataChanged = true
    }

    private val _deleteYesClick = object : OnClickListener {
        // Marks the entity Deleted and hands it to the repository's modify, then returns RESULT_OK
        // so a caller that started the card for a result can reload. If modify throws, the card
        // stays open and no result is set. With no loaded address nothing is deleted, yet the card
        // still finishes with RESULT_OK.
        override fun onClick(view: View?): Boolean {
            try {
                _deliveryAddress?.let {
                    it.state = EntityState.Deleted
                    DeliveryAddressRepository(null).modify(it)
                }
                setResult(Activity.RESULT_OK)
                finish()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
            return true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id is saved; onCreate reads it back only when no container data is present.
        _deliveryAddressId?.let { outState.putInt(KEY_ID, it) }
    }

    companion object {
        private const val MenuEdit = 201
        private const val MenuDelete = 202
        private const val KEY_ID = "deliveryAddressId"
        private const val CardTitle = "Adres dostawy"
        private const val DeleteTitle = "Usuwanie adresu dostawy"
        private const val DeleteQuestion = "Czy usunąć ten adres dostawy?"
    }
}
