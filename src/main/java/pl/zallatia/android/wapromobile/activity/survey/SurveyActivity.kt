/*
 * Shows one survey in a SurveyView, chosen by a survey id, an app card type and a source id. The
 * ids come from container data that the application holds under WindowType.Survey. If that data is
 * missing, they come from the bundle that onSaveInstanceState fills. Saving from the view finishes
 * the activity. Leaving through the up button or back first asks the view about unsaved changes,
 * and if there are any, the view's discard dialog closes the screen only on confirmation.
 * isSurveyHasPhotoAsAnswer walks the survey's sorted questions and their answers, looking for a
 * photo-type answer.
 */
package pl.zallatia.android.wapromobile.activity.survey

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.survey.controls.SurveyView
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.survey.Survey
import pl.zallatia.android.wapromobile.entity.survey.SurveyAnswerType
import pl.zallatia.android.wapromobile.entity.survey.SurveyManager
import pl.zallatia.android.wapromobile.repository.survey.SurveyAnswerRepository

class SurveyActivity : BaseActivity() {

    /**
     * Bundle keys that onSaveInstanceState and the restore branch of onCreate must share.
     */
    companion object {
        private const val KEY_SURVEY_ID = "surveyId"
        private const val KEY_APP_CARD_ID = "appCardId"
        private const val KEY_SOURCE_ID = "sourceId"
    }

    /**
     * These stay null until onCreate reads them, and a null appCardId is passed to
     * AppCardIdentifier.getType as 0.
     */
    private var surveyId: Int? = null
    private var appCardId: Int? = null
    private var sourceId: Int? = null
    private var surveyView: SurveyView? = null

    /**
     * The view's save button ends up here, and this listener only finishes the activity.
     */
    private val mOnSaveClickListener = View.OnClickListener {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)
        setWindowTitle(resources.getString(R.string.TileSurveyDescription))

        val application = application as WaproMobileApplication
        // The cast is nullable, so a missing container entry falls through to the bundle branch
        // below.
        val entityData = application.getContainerData(WindowType.Survey.getValue()) as EntityData?

        try {
            if (entityData != null) {
                val entity = Entity(EntityType.Survey.getValue())
                // Each id is read only when the data collection holds it for the Survey entity, so
                // any absent id stays null.
                if (entityData.isEntityValueFromDataCollection("SurveyId", entity))
                    surveyId = entityData.getValue(entity, "SurveyId") as Int?
                if (entityData.isEntityValueFromDataCollection("AppCardId", entity))
                    appCardId = entityData.getValue(entity, "AppCardId") as Int?
                if (entityData.isEntityValueFromDataCollection("SourceId", entity))
                    sourceId = entityData.getValue(entity, "SourceId") as Int?
            } else {
                savedInstanceState?.let { outState ->
                    if (outState.containsKey(KEY_SURVEY_ID)) {
                        // This branch restores only when the survey key was saved. getInt returns
                        // 0 for a key that is absent, so a missing app card id or source id comes
                        // back as 0, not null.
                        surveyId = outState.getInt(KEY_SURVEY_ID)
                        appCardId = outState.getInt(KEY_APP_CARD_ID)
                        sourceId = outState.getInt(KEY_SOURCE_ID)
                    }
                }
            }

            // The view is built even when no ids were found, so surveyId and sourceId may be null.
            // A LibraryException thrown while reading the ids or building the view goes to
            // ExceptionHandler, and no content view is set.
            surveyView = SurveyView(this, surveyId, AppCardIdentifier.getType(appCardId ?: 0), sourceId).apply {
                setOnSaveClickListener(mOnSaveClickListener)
                setContentView(this)
            }
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only non-null ids are written, so a null surveyId makes the restore branch skip all
        // three ids when the activity is recreated.
        surveyId?.let {
            outState.putInt(KEY_SURVEY_ID, it)
        }
        appCardId?.let {
            outState.putInt(KEY_APP_CARD_ID, it)
        }
        sourceId?.let {
            outState.putInt(KEY_SOURCE_ID, it)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // When there are pending changes, up navigation is consumed here by returning true, and
        // finishing waits for the dialog's confirm callback. Otherwise the base class handles it.
        if (item.itemId == android.R.id.home) {
            surveyView?.let {
                if (it.hasUnsavedChanges()) {
                    it.showDiscardChangesDialog(Runnable { finish() })
                    return true
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        surveyView?.let {
            if (it.hasUnsavedChanges()) {
                it.showDiscardChangesDialog(Runnable { callSuperBackPressed() })
                return
            }
        }
        super.onBackPressed()
    }

    /**
     * The dialog callback uses this to reach the base back handling directly, so the
     * unsaved-changes check in onBackPressed doesn't show the dialog again.
     */
    private fun callSuperBackPressed() {
        super.onBackPressed()
    }

    /**
     * Null ids default to 0. The method returns true at the first answer whose type maps to Photo.
     * It returns false when the survey isn't found, when sortedListQuestion is null or empty, or
     * after an exception is reported to ExceptionHandler.
     */
    private fun isSurveyHasPhotoAsAnswer(): Boolean {
        try {
            if (Survey.find(surveyId ?: 0) != null) {
                val surveyManager = SurveyManager()
                surveyManager.setupSurvey(surveyId ?: 0, AppCardIdentifier.getType(appCardId ?: 0), sourceId ?: 0)

                surveyManager.sortedListQuestion?.forEach { surveyQuestion ->
                    SurveyAnswerRepository(null).getSurveyQuestionAnswers(surveyQuestion.surveyQuestionId).forEach { surveyAnswer ->
                        if (SurveyAnswerType.getType(surveyAnswer.surveyAnswerTypeId ?: 0) == SurveyAnswerType.Photo)
                            return true
                    }
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return false
    }
}
