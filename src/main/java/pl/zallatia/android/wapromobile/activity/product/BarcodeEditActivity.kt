/*
 * Adds or edits one barcode of a product in a wizard step whose controls are bound to the Barcode
 * object, then saves it through BarcodeRepository. onCreate builds a new barcode from the intent
 * extras or loads the one named by BarcodeId. save trims the code and refuses a code that another
 * barcode already has. It then writes the row, raises a per-day counter in the AppData
 * preferences, and stores the product's id as ProductsList container data before returning the
 * barcode id.
 */
package pl.zallatia.android.wapromobile.activity.product

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Entity.Entity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pl.ellafen.android.wapromobile.entity.barcode.Barcode
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.EditWizard
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.product.BarcodeRepository

/**
 * Adds (extras ProductId, ProductUniqueId, WarehouseId) or, with EditMode, edits (extra BarcodeId)
 * a barcode of a product, started by the product card for a result. A code already given to
 * another barcode is refused. Each save counts toward the daily barcode-change limit the card
 * checks (event_barcode_count) and tells the products list (container data) that the product changed.
 */
class BarcodeEditActivity : BaseEditActivity() {
    /**
     * This is null when loading failed or the lookup gave nothing; then no step is built and save
     * does nothing.
     */
    private var _barcode: Barcode? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(resources.getString(R.string.txtBarcode))
        val wizard = EditWizard.create(this) { save() }
        val productUniqueId = intent.getIntExtra("ProductUniqueId", 0)
        try {
            _barcode = if (intent.getBooleanExtra("EditMode", false)) Barcode.find(intent.getIntExtra("BarcodeId", 0))
            else Barcode().also {
                it.productId = intent.getIntExtra("ProductId", 0)
                // A missing warehouse extra, or one of 0 or below, leaves warId null. Otherwise
                // the id is kept as text, so 3 becomes "3".
                it.warId = intent.getIntExtra("WarehouseId", 0).takeIf { id -> id > 0 }?.toString()
                it.isDeletedByMobUser = 0
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        val barcode = _barcode ?: return
        val unitContext = EntityData()
        // The product's ProductUniqueId is passed as context to the unit combo's ProductUnitList
        // repository.
        unitContext.setValue(Entity(EntityType.ProductWarehouse.value), "ProductUniqueId", productUniqueId)
        EditWizard.addStep(this, wizard, resources.getString(R.string.txtBarcode)) { panel ->
            WizardHelper.addTextBoxControl(this, panel, 1, barcode, "Barcode", resources.getString(R.string.txtBarcode), true, true, false)
            WizardHelper.addRepositoryComboBoxControl(this, panel, 2, barcode, "UnitId", RepositoryType.ProductUnitList,
                resources.getString(R.string.UnitTxt), "UnitName", "UnitId", true, unitContext, true).setHardRequired(true)
            WizardHelper.addNumericTextBoxControl(this, panel, 3, barcode, "BDDefQuantity", QuantityLabel, true, 3, false, true)
            WizardHelper.addMultiLineTextBoxControl(this, panel, 4, barcode, "Description", resources.getString(R.string.txtDescription), 3, false)
        }
    }

    private fun save() {
        val barcode = _barcode ?: return
        try {
            // A null code is checked and saved as empty text.
            val code = barcode.barcode?.trim() ?: ""
            val repository = BarcodeRepository(null)
            val id = barcode.barcodeId
            // A new barcode checks the code alone. An existing one also passes its own id, so its
            // current code is not counted against it.
            if (if (id == null) repository.barcodeExists(code) else repository.barcodeExists(code, id)) {
                showMessageDialog(resources.getString(R.string.AttensionDialogTitle), BarcodeExistsMessage)
                return
            }
            barcode.barcode = code
            // An existing barcode is marked Changed before modify; a new one keeps its state.
            if (id != null) barcode.state = EntityState.Changed
            repository.modify(barcode)
            incrementCounter()
            (application as WaproMobileApplication).addContainerData(WindowType.ProductsList.value, EntityData().apply {
                setValue(Entity(EntityType.ProductWarehouse.value), "ProductUniqueId", intent.getIntExtra("ProductUniqueId", 0)) })
            // The id is read after modify and falls back to 0 when it is still null.
            setResult(Activity.RESULT_OK, Intent().putExtra("BarcodeId", barcode.barcodeId ?: 0))
            finish()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun incrementCounter() {
        val preferences = getSharedPreferences("AppData", Context.MODE_PRIVATE)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // The count starts again on a new day. With a stored date of yesterday and a count of 5
        // this save stores 1; on the same day it stores 6.
        val count = if (preferences.getString("last_barcode_reset_date", null) == today) preferences.getInt("event_barcode_count", 0) else 0
        // The date is written with the count, and apply saves them in the background.
        preferences.edit().putInt("event_barcode_count", count + 1).putString("last_barcode_reset_date", today).apply()
    }

    companion object {
        private const val QuantityLabel = "Ilość domyślna"
        private const val BarcodeExistsMessage = "Taki kod kreskowy jest już przypisany do towaru."
    }
}
