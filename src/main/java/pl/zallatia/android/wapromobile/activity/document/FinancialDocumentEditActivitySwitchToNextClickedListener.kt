/*
 * Handles the click that moves the financial document wizard to its summary screen. When the
 * header step validates, it rebuilds the wizard steps and copies the activity's document into a
 * new financial-document entity with summary settings. It then stores that data in the application
 * under the document card window type and starts the document card for a result. A missing or
 * invalid header step makes the wizard report a validation error instead.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType

class FinancialDocumentEditActivitySwitchToNextClickedListener(
    private val activity: FinancialDocumentEditActivity,
    private val entityData: EntityData
    ) : OnClickListener {

    override fun onClick(view: View): Boolean {

        // A null header step is handled the same way as a failed validation and goes to the else
        // branch.
        if (activity._stepBaseHeader != null && activity._stepBaseHeader!!.validate()) {
            if (activity._wizard != null) {
                activity._wizard!!.setupSteps()
            }
            // The cast requires the activity's context to be a BaseActivity whose application is a
            // WaproMobileApplication.
            val application = (activity._context as BaseActivity).application as WaproMobileApplication

            val entity = Entity(EntityType.FinancialDocument.value)
            entityData.addEntityElement(entity, activity._documentEntity)
            entityData.setValue(entity, "IsReview", false)
            entityData.setValue(entity, "Title", activity.res.getString(R.string.FDEStepEndTitle))
            entityData.setValue(entity, "ShowDelete", false)
            // Fixed values: the summary is presented as step index 3 out of 4 steps.
            entityData.setValue(entity, "StepsCount", 4)
            entityData.setValue(entity, "CurrentStepIndex", 3)
            // The data is stored under the DocumentCard key before that window is started, so it
            // is already present when the window is opened.
            application.addContainerData(WindowType.DocumentCard.value, entityData)
            if (activity._context != null) {
                application.startActivityForResult(
                    activity._context!!,
                    WindowType.DocumentCard,
                    FakeStepType.DOCUMENT_SUMMARY.value
                )
            }
        } else {
            if (activity._wizard != null) {
                activity._wizard!!.validationError()
            }
        }

        // The listener returns false on both paths.
        return false
    }
}
