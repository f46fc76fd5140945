/*
 * Edits a storage unit in a one-step wizard and saves it. onCreate builds the wizard first, then
 * takes the unit from the application's container data for this window, falls back to the id kept
 * in the saved state, and creates a new Unit if neither gives one. The single step binds a name
 * text box and a divisible check box to that unit. Saving persists the unit on the database write
 * executor, waits for it, reinitializes the cached dictionaries and returns the unit id as the
 * result; the end button clears the wizard and closes without saving.
 */
package pl.zallatia.android.wapromobile.activity.product.unit

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard
import ZallaTia.Replication.DBExecutor

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.unit.Unit
import pl.zallatia.android.wapromobile.utils.Validate

class UnitEditActivity : BaseEditActivity() {
    //region Fields

    private val WizardTitle = "Jednostka magazynowania"
    private val StepBaseInformationTitle = "Jednostka magazynowania"
    private val NameLabel = "Nazwa"
    private val DivisableLabel = "Czy podzielna "

    /**
     * initializeWizard must run before the listeners or step creation touch this field; onCreate
     * calls it first.
     */
    private lateinit var _wizard: Wizard
    /**
     * The wizard controls bound to this object edit it directly.
     */
    private var _unit: Unit? = null

    //endregion

    //region Listeners

    private val _saveClicked = OnSaveClicked {
        save()
    }

    private val _endClicked = OnEndClicked {
        _wizard.clear()
        finish()
    }

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(WizardTitle)
        // The wizard is built before the unit is known; the step that reads _unit is added only
        // after loading below.
        initializeWizard()
        try {
            val entityData = (application as WaproMobileApplication)
                .getContainerData(WindowType.UnitEditActivity.value) as EntityData?
            if (entityData != null) {
                val entityDefinition = Entity(EntityType.Unit.value)
                try {
                    _unit = entityData.getFirstElement(entityDefinition) as Unit?
                    Validate.notNull(_unit)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            } else {
                if (savedInstanceState != null) {
                    if (savedInstanceState.containsKey(KEY_UNIT_ID)) {
                        try {
                            _unit = Unit.find(savedInstanceState.getInt(KEY_UNIT_ID))
                        } catch (e: Exception) {
                            ExceptionHandler.handleException(e)
                        }
                    }
                }
            }

            // With no unit from either source, a new Unit is created so the controls always have
            // an object to bind to.
            if (_unit == null) {
                _unit = Unit()
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        try {
            // afterInitialize is called only after the step has been added.
            _wizard.addControl(createBaseInformationStep(), ControlLayoutInfo(1, null))
            _wizard.afterInitialize()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun initializeWizard() {
        val parent = LinearLayout(this)
        parent.setOrientation(LinearLayout.VERTICAL)
        parent.setLayoutParams(ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        _wizard = Wizard(this)
        _wizard.setMenuCancelIcon(ContextCompat.getDrawable(this, R.drawable.ico_cancel))
        _wizard.setOnSaveClicked(_saveClicked)
        _wizard.setOnEndClicked(_endClicked)
        parent.addView(_wizard)
        setContentView(parent)
    }

    private fun save() {
        // get() blocks until the write on the database executor finishes; any exception from
        // persistSync comes out here, so the dictionaries are not reinitialized and no result is
        // set.
        DBExecutor.getDatabaseWriteExecutor().submit { _unit!!.persistSync() }.get()
        // Runs only after the write has completed.
        CachedDictionaryManager.getInstance().initialize()
        val resultIntent = Intent()
        // If a failed write left unitId null, 0 is returned to the caller instead.
        resultIntent.putExtra(KEY_UNIT_ID, _unit!!.unitId ?: 0)
        setResult(0xffffffff.toInt(), resultIntent) // Activity.RESULT_OK = 0xffffffff
        finish()
    }

    /**
     * If building the panel throws, the step is still returned, possibly without its controls.
     */
    private fun createBaseInformationStep(): Step {
        val baseInformationStep = WizardHelper.createStep(this, WizardTitle, StepBaseInformationTitle)
        try {
            val panel = WizardHelper.createGroupPanel(this)
            WizardHelper.addTextBoxControl(this, panel, 1, _unit, "Name", NameLabel, true, true, false)
            WizardHelper.addCheckBoxControl(this, panel, 2, _unit, "Divisible", DivisableLabel)
            baseInformationStep.addControl(panel, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return baseInformationStep
    }

    /**
     * If the unit has no id, for example a new unit that was never saved, nothing is stored;
     * without container data, a recreated activity then starts with a new Unit.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val unitId: Int? = _unit?.unitId

        if (unitId != null) {
            outState.putInt(KEY_UNIT_ID, unitId)
        }
    }

    companion object {
        private const val KEY_UNIT_ID = "unitId"
    }
}
