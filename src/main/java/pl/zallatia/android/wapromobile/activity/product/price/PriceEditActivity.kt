/*
 * Single-step wizard screen for editing one price's name. onCreate builds the wizard, then picks
 * the Price to edit. It tries container data under the PriceEditActivity key first, then an id
 * kept in the saved instance state, and finally falls back to a new Price. Only then does it add
 * the step bound to that Price. Saving persists the price and returns its id under the same
 * priceId key used for the instance state, while ending clears the wizard and closes without
 * setting a result.
 */
package pl.zallatia.android.wapromobile.activity.product.price

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.Price
import pl.zallatia.android.wapromobile.utils.Validate

class PriceEditActivity : BaseEditActivity() {
    companion object {
        private const val NameLabel = "Nazwa"
        private const val WizardTitle = "Cena"
        private const val StepBaseInformationTitle = "Cena"
        private const val KEY_PRICE_ID = "priceId"
    }

    private var _price: Price? = null
    private var _wizard: Wizard? = null

    private val _saveClicked: OnSaveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            save()
        }
    }

    /**
     * End button: clears the wizard's contents, then closes without calling setResult.
     */
    private val _endClicked = OnEndClicked { _wizard!!.clear(); finish() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(WizardTitle)
        initializeWizard()

        try {
            val application = application as WaproMobileApplication
            // Container data takes priority, so when it exists any id in the saved state is
            // ignored.
            val data = application
                .getContainerData(WindowType.PriceEditActivity.value) as EntityData?
            if (data != null) {
                val entityPrice = Entity(EntityType.Price.value)

                try {
                    // An exception from this lookup or the null check is handled here and leaves
                    // _price null, so the new-Price fallback below still applies.
                    _price = data.getFirstElement(entityPrice) as Price?
                    Validate.notNull(_price)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            } else {
                // Restore the edited price after the activity was recreated
                if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PRICE_ID)) {
                    try {
                        _price = Price.find(savedInstanceState.getInt(KEY_PRICE_ID))
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
            }

            // Neither source supplied a price, so an unsaved Price is edited; its id stays null,
            // which also keeps onSaveInstanceState from writing a key.
            if (_price == null) {
                _price = Price()
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        // The step is built only after _price is resolved, because its text box is bound to that
        // object.
        try {
            val baseInformationStep = createBaseInformationStep()
            _wizard!!.addControl(baseInformationStep, ControlLayoutInfo(1, null))

            _wizard!!.afterInitialize()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun initializeWizard() {
        val layout = LinearLayout(this)
        layout.setOrientation(LinearLayout.VERTICAL)
        val layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layout.setLayoutParams(layoutParams)
        _wizard = Wizard(this)
        _wizard!!.setMenuCancelIcon(
            ContextCompat.getDrawable(
                this,
                R.drawable.ico_cancel
            )
        )
        _wizard!!.setOnSaveClicked(_saveClicked)
        _wizard!!.setOnEndClicked(_endClicked)
        layout.addView(_wizard)
        setContentView(layout)
    }

    @Throws(Exception::class)
    private fun save() {
        _price!!.persist()

        val returnIntent = Intent()
        // The id is read after persist; a null id is sent as 0, which the list screen accepts
        // because it only rejects values below 0.
        returnIntent.putExtra(KEY_PRICE_ID, _price!!.getPriceId() ?: 0)
        // -1 is Activity.RESULT_OK, which the list screen checks before reading the extra.
        setResult(-1, returnIntent)
        finish()
    }

    /**
     * Builds the only step, a group panel with a text box for the price's Name property. A failure
     * while building the panel is handled, and the step is still returned so onCreate can add it.
     */
    private fun createBaseInformationStep(): Step {
        val index: Step =
            WizardHelper.createStep(this, StepBaseInformationTitle, StepBaseInformationTitle)
        try {
            val panel = WizardHelper.createGroupPanel(this)

            WizardHelper.addTextBoxControl(
                this, panel as Panel?, 1, _price, "Name", NameLabel, true, true, false
            )

            index.addControl(panel, ControlLayoutInfo(1, null))
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return index
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a price with a non-null id is kept, so a new unsaved price starts over as a fresh
        // Price after recreation.
        if (_price != null && _price!!.getPriceId() !== null) {
            outState.putInt(KEY_PRICE_ID, _price!!.getPriceId()!!)
        }
    }
}
