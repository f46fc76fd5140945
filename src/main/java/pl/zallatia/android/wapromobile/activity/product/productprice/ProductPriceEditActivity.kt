/*
 * Lets the user create or edit one product price in a single-step wizard and returns the chosen
 * values to the caller as Intent extras. onCreate first reads data the application holds for this
 * window type. A ProductPrice in that data means editing, and its absence means a fresh price from
 * prepareNew. A ProductWarehouse in the data supplies the product. Without such data, the price is
 * reloaded from the ids kept in the saved instance state. The wizard's save callback runs save,
 * while the delete menu item, added only when editing, asks for confirmation and then marks the
 * shared ProductPrice as Deleted before finishing.
 */
package pl.zallatia.android.wapromobile.activity.product.productprice

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IControl
import ZallaTia.Common.IControlContainer
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.Price
import pl.zallatia.android.wapromobile.entity.dictionary.ProductPrice
import pl.zallatia.android.wapromobile.entity.product.ProductWarehouse
import pl.zallatia.android.wapromobile.repository.RepositoryType

class ProductPriceEditActivity : BaseEditActivity() {

    companion object {
        private const val WizardTitle = "Cena"
        private const val StepBaseInformationTitle = "Cena"
        private const val NameLabel = "Nazwa"
        private const val DefaultLabel = "Czy ma być domyślna? "
        private const val NetLabel = "Netto"
        private const val GrossLabel = "Brutto"
        /**
         * Item id used both when adding the delete entry in onPrepareOptionsMenu and when
         * recognising it in onOptionsItemSelected.
         */
        private const val MenuDelete = 201
        private const val DeleteTitle = "Usuwanie ceny"
        private const val DeleteMessage = "Czy chcesz usunąć wybraną cenę?"
        /**
         * Instance-state keys written by onSaveInstanceState and read in onCreate only when the
         * application holds no container data.
         */
        private const val KEY_PRODUCT_UNIQUE_ID = "productUniqueId"
        private const val KEY_PRICE_ID = "priceId"
    }

    private var _wizard: Wizard? = null

    private var _stepBaseInformation: Step? = null

    private var _priceCombo: ComboBox? = null

    /**
     * Edytowana cena produktu.
     */
    private var _productPrice: ProductPrice? = null

    /**
     * True when an existing price was found, either in container data or restored by ids; it gates
     * the delete menu item and the saving of ids in onSaveInstanceState.
     */
    private var _isEdition: Boolean = false

    /**
     * Created on the first delete request and reused for later ones.
     */
    private var _closeQuestionDialog: QuestionDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(WizardTitle)

        // The wizard and content view are built before the price is loaded, but the step is added
        // only after loading, because its controls receive _productPrice.
        this.initializeWizard()

        try {
            val waproMobileApp: WaproMobileApplication =
                this.application as WaproMobileApplication

            val containerData = waproMobileApp.getContainerData(
                WindowType.ProductPriceEditActivity.value) as EntityData?
            if (containerData != null) {
                val productWarehouseEntity = Entity(
                    EntityType.ProductWarehouse.value)
                val productPriceEntity = Entity(EntityType.ProductPrice.value)

                try {
                    // Only the first ProductPrice in the data is used; any further ones are
                    // ignored.
                    if (containerData.getFirstElement(productPriceEntity) != null) {
                        _productPrice = containerData.getFirstElement(productPriceEntity) as ProductPrice
                    }

                    if (_productPrice == null) /* Nowa cena */ {
                        _productPrice = ProductPrice()
                        _productPrice?.prepareNew()
                    } else {
                        _isEdition = true
                    }

                    // The product is copied from the warehouse entry only when it has one, and
                    // this happens in edit mode too, replacing the price's current product.
                    if (containerData.getFirstElement(productWarehouseEntity) != null) {
                        val productWarehouse = containerData.getFirstElement(
                            productWarehouseEntity) as ProductWarehouse

                        if (productWarehouse.product != null) {
                            _productPrice?.product = productWarehouse.product
                        }
                    }
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
            } else savedInstanceState?.let {
                if (it.containsKey(KEY_PRODUCT_UNIQUE_ID)) {
                    try {
                        // Bundle.getInt yields 0 for a missing key, so a bundle without a price id
                        // looks up price id 0.
                        _productPrice = ProductPrice.find(
                            savedInstanceState.getInt(KEY_PRODUCT_UNIQUE_ID),
                            savedInstanceState.getInt(KEY_PRICE_ID))
                        if (_productPrice != null) {
                            _isEdition = true
                        }
                    } catch (ex: Exception) {
                        ExceptionHandler.handleException(ex)
                    }
                }
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        try {
            _stepBaseInformation = createBaseInformationStep()
            _wizard?.addControl(
                _stepBaseInformation as IControl,
                ControlLayoutInfo(1, null))
            // Called once, after every step has been added.
            _wizard?.afterInitialize()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    private fun initializeWizard() {
        val activity: Context = this

        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        _wizard = Wizard(activity)
        _wizard?.setMenuCancelIcon(
            ContextCompat.getDrawable(activity, R.drawable.ico_cancel))
        _wizard?.setOnSaveClicked(_saveClicked)
        _wizard?.setOnEndClicked(_endClicked)

        layout.addView(_wizard)
        setContentView(layout)
    }

    private fun save() {
        val data = Intent()

        // With no price loaded, it returns without setting a result or finishing.
        if (_productPrice == null) {
            return
        }
        // A price earlier marked Deleted is revived on save: it becomes New when it has no
        // productUniqueId and Changed otherwise.
        if (_productPrice?.state == EntityState.Deleted) {
            if (_productPrice?.productUniqueId == null) {
                _productPrice?.state = EntityState.New
            } else {
                _productPrice?.state = EntityState.Changed
            }
        }

        _productPrice?.apply {
            // The display name is refreshed from the price-list entry matching priceId, with null
            // looked up as 0; if nothing is found, the name becomes null.
            val priceObj = Price.find(this.priceId ?: 0)
            this.name = priceObj?.name
            // Missing values are sent as 0, false or 0f, and prices travel as Float, so a value
            // such as 12.34 arrives as the nearest float rather than the exact decimal.
            data.putExtra("ProductUniqueId", this.productUniqueId ?: 0)
            data.putExtra("PriceId", this.priceId ?: 0)
            data.putExtra("IsDefault", this.isDefault ?: false)
            data.putExtra("NetPrice", this.netPrice?.toFloat() ?: 0.0f)
            data.putExtra("GrossPrice", this.grossPrice?.toFloat() ?: 0.0f)
            data.putExtra("Name", this.name)
        }

        setResult(RESULT_OK, data)
        finish()
    }

    private fun createBaseInformationStep(): Step {
        val step: Step = WizardHelper.createStep(this,
            StepBaseInformationTitle, StepBaseInformationTitle)

        try {
            // Rows are counted from currentRow + 1, giving the combo row 1 and the checkbox row 2,
            // while both numeric boxes are given row 3.
            val currentRow = 0

            val panel = WizardHelper.createGroupPanel(this)

            val unit = WizardHelper.addRepositoryComboBoxControl(
                this, panel as IControlContainer, currentRow + 1, _productPrice,
                "PriceId", RepositoryType.PriceList, NameLabel, "Name",
                "PriceId", true, null, true)
            unit?.let {
                _priceCombo = it
                it.setEnableClear(false)
            }

            WizardHelper.addCheckBoxControl(this, panel, currentRow + 2,
                _productPrice, "IsDefault", DefaultLabel)
            WizardHelper.addNumericTextBoxControl(this, panel, currentRow + 3,
                _productPrice, "NetPrice", NetLabel, true, 2, false, true)
            WizardHelper.addNumericTextBoxControl(this, panel, currentRow + 3,
                _productPrice, "GrossPrice", GrossLabel, true, 2, false, true)
            step.addControl(panel as IControl,
                ControlLayoutInfo(1, null))
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        return step
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The delete item is added only when the base class allows the menu and the screen is
        // editing an existing price; the method reports true either way.
        if (super.onPrepareOptionsMenu(menu)) {
            if (_isEdition) {
                menu.add(Menu.FIRST, MenuDelete, Menu.NONE,
                    WaproDictionary.MenuDeleteLabel)
                    .setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_delete, null))
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when {
                // Only the delete id is handled here, and every other item goes to the base class.
                item.itemId == MenuDelete -> {
                    askForDelete()
                    return true
                }
                else -> return super.onOptionsItemSelected(item)
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            return false
        }
    }

    /**
     * Only the entity's state changes, and no result Intent is set before finishing.
     */
    private fun deletePosition() {
        try {
            if (_productPrice != null) {
                _productPrice?.state = EntityState.Deleted
            }

            finish()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Confirmation handler passed to the question dialog; returning true reports the click as
     * handled.
     */
    private val _deletePositionYesClick: OnClickListener = object : OnClickListener {
        override fun onClick(v: View?): Boolean {
            deletePosition()
            return true
        }
    }

    private fun askForDelete() {
        if (_closeQuestionDialog == null) {
            _closeQuestionDialog = QuestionDialog()
        }

        _closeQuestionDialog?.showDialog(this, DeleteTitle,
            DeleteMessage, _deletePositionYesClick, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Ids are stored only for an existing price, so a new one can be restored later only
        // through the container data path.
        if (_isEdition) {
            _productPrice?.productUniqueId?.let { productUniqueId
                ->
                outState.putInt(KEY_PRODUCT_UNIQUE_ID, productUniqueId)
            }
            _productPrice?.priceId?.let { priceId ->
                outState.putInt(KEY_PRICE_ID, priceId)
            }
        }
    }

    /**
     * Bridges the wizard's save button to save(), which sets RESULT_OK and finishes.
     */
    private val _saveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            this@ProductPriceEditActivity.save()
        }
    }

    /**
     * Clears the wizard and finishes whatever the successful flag is, without setting a result.
     */
    private val _endClicked = object : OnEndClicked {
        override fun endClicked(successful: Boolean) {
            _wizard?.clear()
            finish()
        }
    }
}
