/*
 * Moves the trade document wizard to its summary screen once the header step validates. It
 * rebuilds the steps and writes the activity's document into the caller-supplied entity, together
 * with the title, step count and summary step index. It then stores the data for the document card
 * window, starts that window for a result and closes the pending question dialog. A missing or
 * failed header step makes the wizard show a validation error instead.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Controls.Dialog.OnClickListener
import android.view.View
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

class TradeDocumentEditActivitySwitchToNextClickedListener (
    private val activity: TradeDocumentEditActivity,
    private val entityData: EntityData,
    private val documentEntity: Entity,
    private val application: WaproMobileApplication,
    private val nextQuestionDialog: QuestionDialog
) : OnClickListener {
    override fun onClick(view: View?): Boolean {
        // A null header step takes the else branch, the same as a failed validation.
        if (activity._stepBaseHeader != null && activity._stepBaseHeader!!.validate()) {
            // _wizard is dereferenced without a null check here and on the error path.
            activity._wizard.setupSteps()
            entityData.addEntityElement(documentEntity, activity._document)
            entityData.setValue(documentEntity, "IsReview", false)
            entityData.setValue(
                    documentEntity,
                    "Title",
                    activity.res.getString(R.string.TDEStepEndTitle)
            )
            entityData.setValue(
                documentEntity,
                "StepsCount",
                activity._stepsCount
            )
            entityData.setValue(
                documentEntity,
                "CurrentStepIndex",
                activity._fakeSummaryStepIndex
            )

            // TurnPaymentOn is written only if the app is not the stocktaking variant and the
            // EnablePayments parameter equals 1. A missing parameter defaults to 0, so the flag is
            // left out.
            if (Variant.getVariant() != ApplicationVariant.MobileStocktakingSoftlab && ParameterManager.getInteger(ParameterType.EnablePayments,0) == 1) {
                entityData.setValue(
                    documentEntity,
                    "TurnPaymentOn",
                    activity._turnPaymentOn
                )
            }

            // The data has to be stored before the window is started, because the card is opened
            // with the DocumentCard key.
            application.addContainerData(WindowType.DocumentCard.value, entityData)
            application.startActivityForResult(
                activity._context,
                WindowType.DocumentCard,
                FakeStepType.DOCUMENT_SUMMARY.value
            )

            // The question dialog closes only after a successful step; on a validation failure it
            // stays open.
            nextQuestionDialog.close()
        } else {
            activity._wizard.validationError()
        }
        return false
    }
}
