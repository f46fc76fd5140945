package pl.zallatia.android.wapromobile.activity

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Wizard.Wizard

import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.control.WizardHelper

/**
 * The one-step wizard of the small editors, set up as CustomerContactEditActivity does it: save
 * runs after the wizard has validated the step, cancel closes without saving.
 */
object EditWizard {

    @JvmStatic
    fun create(activity: BaseEditActivity, onSave: Runnable): Wizard {
        val rootView = LinearLayout(activity)
        rootView.orientation = LinearLayout.VERTICAL
        rootView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val wizard = Wizard(activity)
        wizard.setMenuCancelIcon(ContextCompat.getDrawable(activity, R.drawable.ico_cancel))
        wizard.setOnSaveClicked { onSave.run() }
        wizard.setOnEndClicked {
            wizard.clear()
            activity.finish()
        }
        rootView.addView(wizard)
        activity.setContentView(rootView)
        return wizard
    }

    /** Adds the single step; fill puts the controls into its panel. */
    @JvmStatic
    fun addStep(activity: BaseEditActivity, wizard: Wizard, title: String, fill: (Panel) -> Unit) {
        try {
            val step = WizardHelper.createStep(activity, title, title)
            val panel = WizardHelper.createGroupPanel(activity)
            // A control that fails is reported; the step still shows with the controls made so far.
            try {
                fill(panel)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
            step.addControl(panel, ControlLayoutInfo(1, null))
            wizard.addControl(step, ControlLayoutInfo(1, null))
            wizard.afterInitialize()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
}
