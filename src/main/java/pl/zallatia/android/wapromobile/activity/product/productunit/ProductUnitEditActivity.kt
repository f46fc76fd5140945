/*
 * Shows a one-step wizard for creating or editing a product unit. The unit is picked from a
 * repository combo box, and the step also holds a divisible flag and a conversion rate. onCreate
 * builds the wizard first and then chooses the ProductUnit to bind: the one in the application's
 * container data for this window, else one found by the ids saved in the instance state, else a
 * freshly prepared one. Only after that does it build the step, because the controls bind to
 * _productUnit by property name. Saving normalizes the unit, puts it in container data under the
 * ProductEdit window key and finishes with RESULT_OK, while deleting only marks the entity Deleted
 * and finishes.
 */
package pl.zallatia.android.wapromobile.activity.product.productunit

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityElement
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
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import java.math.BigDecimal
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.product.ProductUnit
import pl.zallatia.android.wapromobile.entity.unit.Unit
import pl.zallatia.android.wapromobile.repository.RepositoryType

/**
 * Formatka edycji / wprowadzania jednostki dla towaru
 */
class ProductUnitEditActivity : BaseEditActivity() {

    private var _wizard: Wizard? = null
    private var _stepBaseInformation: Step? = null
    private var _unitCombo: ComboBox? = null
    private var _productUnit: ProductUnit? = null
    /**
     * Set only when an existing unit was loaded; onPrepareOptionsMenu adds the delete item only
     * when this is true.
     */
    private var _isEdition = false
    /**
     * Created on the first delete request and reused for later ones.
     */
    private var _closeQuestionDialog: QuestionDialog? = null

    /**
     * Wizard save callback: writes the result and closes the screen.
     */
    private val _saveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            save()
        }
    }

    /**
     * Wizard end callback: clears the wizard and closes without calling setResult or writing
     * container data.
     */
    private val _endClicked = object : OnEndClicked {
        override fun endClicked(result: Boolean) {
            _wizard!!.clear()
            finish()
        }
    }

    private val _deletePositionYesClick = object : OnClickListener {
        override fun onClick(control: View): Boolean {
            deletePosition()
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val windowTitle = "Jednostka magazynowania"

        setWindowTitle(windowTitle)

        // Must run before the step is added below, because it is the only place _wizard is
        // assigned.
        initializeWizard()

        try {
            val app = application as WaproMobileApplication
            // The calling screen passes the unit to edit through container data under this
            // window's key; its presence takes priority over saved instance state.
            val containerData = app.getContainerData(WindowType.ProductUnitEditActivity.value) as EntityData?

            if (containerData != null) {
                val productUnitEntity = Entity(EntityType.ProductUnit.value)
                try {
                    // The cast assumes the first ProductUnit element really is a ProductUnit. A
                    // failure is only logged, which leaves _productUnit null so that a new unit is
                    // created below.
                    if (containerData.getFirstElement(productUnitEntity) != null) {
                        _productUnit = containerData.getFirstElement(productUnitEntity) as ProductUnit
                    }
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }

            } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PRODUCT_UNIQUE_ID)) {
                try {
                    // Only the product key is checked, so if the unit id was not saved,
                    // Bundle.getInt returns 0 for it.
                    _productUnit = ProductUnit.find(savedInstanceState.getInt(KEY_PRODUCT_UNIQUE_ID), savedInstanceState.getInt(KEY_UNIT_ID))
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }

            }

            // With nothing loaded, a new entity is prepared and _isEdition stays false, so no
            // delete option is offered.
            if (_productUnit == null) {
                _productUnit = ProductUnit()
                _productUnit!!.prepareNew()

            } else {
                _isEdition = true
            }

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        try {
            // Built after _productUnit is settled because every control in the step binds to that
            // object.
            _stepBaseInformation = createBaseInformationStep()
            _wizard!!.addControl(_stepBaseInformation!!, ControlLayoutInfo(1, null))
            // Called once, after all controls have been added to the wizard.
            _wizard!!.afterInitialize()

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    private fun initializeWizard() {

        run {
            val activity = this as Activity
            val activityForm = LinearLayout(activity)
            activityForm.orientation = LinearLayout.VERTICAL
            activityForm.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            _wizard = Wizard(activity)
            _wizard!!.setMenuCancelIcon(ContextCompat.getDrawable(activity, R.drawable.ico_cancel))
            _wizard!!.setOnSaveClicked(_saveClicked)

            _wizard!!.setOnEndClicked(_endClicked)

            activityForm.addView(_wizard)
            setContentView(activityForm)
        }

    }

    /**
     * Zapisuje wprowadzone lub edytowane dane
     */
    private fun save() {
        // The intent stays empty; the saved unit travels through the application's container data
        // instead.
        val intent = Intent()
        // Saving a unit that was marked Deleted brings it back: it becomes New when
        // productUniqueId is null, otherwise Changed.
        if (_productUnit!!.state === EntityState.Deleted) {
            if (_productUnit!!.productUniqueId == null) {
                _productUnit!!.state = EntityState.New
            } else {
                _productUnit!!.state = EntityState.Changed
            }
        }

        // A null unitId is looked up as 0; the chosen Unit's name is copied onto the entity so the
        // list can show it.
        val unit = Unit.find(_productUnit!!.unitId ?: 0)
        _productUnit!!.name = unit!!.name

        // The rate is kept only for divisible units that have one; otherwise it becomes 1. For
        // example, divisible=false with rate 2.5 gives 1, divisible=true with a null rate gives 1,
        // and divisible=true with rate 2.5 stays 2.5.
        val conversionRate =
                if (_productUnit!!.conversionRate != null && _productUnit!!.divisible == true)
                    _productUnit!!.conversionRate!!
                else
                    BigDecimal.valueOf(1L)

        _productUnit!!.conversionRate = conversionRate

        val app = application as WaproMobileApplication
        val prodUnitData = EntityData()

        prodUnitData.addEntityElement(Entity(EntityType.ProductUnit.value), _productUnit as EntityElement?)
        // Stored under the ProductEdit key rather than this window's key, so the product edit
        // screen is the one that reads it.
        app.addContainerData(WindowType.ProductEdit.value, prodUnitData)

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Tworzy krok, który w formatce jest jedynym krokiem
     */
    private fun createBaseInformationStep(): Step {

        val baseInformationStep = WizardHelper.createStep(this, StepBaseInformationTitle, WizardTitle)

        try {
            val firstGroupPanel = WizardHelper.createGroupPanel(this)
            // Binds the combo to the entity's UnitId property, with items from the UnitList
            // repository; the reference is kept so the line below can configure it.
            run {
                // ComboBox
                val comboBoxUnit = WizardHelper.addRepositoryComboBoxControl(
                        this,
                        firstGroupPanel as IControlContainer,
                        1,
                        _productUnit,
                        "UnitId",
                        RepositoryType.UnitList,
                        NameLabel,
                        "Name",
                        "UnitId",
                        true,
                        null,
                        true)

                _unitCombo = comboBoxUnit
            }
            // Clear is turned off on the unit combo, so the user cannot empty the selection that
            // save() reads through unitId.
            _unitCombo!!.setEnableClear(false)


            // Checkbox: Czy podzielna
            WizardHelper.addCheckBoxControl(this, firstGroupPanel as IControlContainer, 2, _productUnit, "Divisible", DivisableLabel)

            // Wartość przelicznika
            WizardHelper.addNumericTextBoxControl(this, firstGroupPanel as IControlContainer, 3, _productUnit, "ConversionRate", ConversionRateLabel, true, 2, false, true)

            // The group panel becomes the step's only control, at layout position 1.
            baseInformationStep.addControl(firstGroupPanel as IControl, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        return baseInformationStep
    }

    /**
     * The delete item is added only for an edited unit and only when the base class prepared the
     * menu; the method returns true in every case.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuIsPrepared = super.onPrepareOptionsMenu(menu)

        if (menuIsPrepared && _isEdition) {
            menu.add(Menu.FIRST, MenuDelete, Menu.NONE, WaproDictionary.MenuDeleteLabel).setIcon(
                    ResourcesCompat.getDrawable(resources, R.drawable.ico_delete, null))

        }
        return true
    }

    /**
     * An exception is logged and the method falls through to return false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                MenuDelete -> {
                    askForDelete()
                    return true
                }
                else -> return super.onOptionsItemSelected(item)
            }

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        return false
    }

    /**
     * Only changes the entity's state to Deleted and closes; neither setResult nor container data
     * is written here.
     */
    private fun deletePosition() {
        try {
            _productUnit!!.state = EntityState.Deleted
            finish()

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    private fun askForDelete() {
        // Created lazily and reused across repeated delete requests.
        if (_closeQuestionDialog == null) {
            _closeQuestionDialog = QuestionDialog()
        }
        _closeQuestionDialog!!.showDialog(this, DeleteTitle, DeleteMessage, _deletePositionYesClick, null)
    }

    /**
     * Only the two ids are saved, and each key is written only when its value is non-null;
     * onCreate uses them to look the unit up again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (_productUnit != null) {
            val productUniqueId = _productUnit!!.productUniqueId
            if (productUniqueId != null) {
                outState.putInt(KEY_PRODUCT_UNIQUE_ID, productUniqueId)
            }

            val unitId = _productUnit!!.unitId
            if (unitId != null) {
                outState.putInt(KEY_UNIT_ID, unitId)
            }
        }
    }

    companion object {
        private val KEY_PRODUCT_UNIQUE_ID = "productUniqueId"
        private val KEY_UNIT_ID = "unitId"
        private val WizardTitle = "Jednostka magazynowania"
        private val StepBaseInformationTitle = "Jednostka magazynowania"
        private val ConversionRateLabel = "Przelicznik"
        private val NameLabel = "Nazwa"
        private val DivisableLabel = "Czy podzielna "
        private val DeleteTitle = "Usuwanie jednostki"
        private val DeleteMessage = "Czy chcesz usunąć wybraną jednostkę?"
        /**
         * Menu item id shared by onPrepareOptionsMenu and onOptionsItemSelected to recognize the
         * delete item.
         */
        private val MenuDelete = 201
    }
}
