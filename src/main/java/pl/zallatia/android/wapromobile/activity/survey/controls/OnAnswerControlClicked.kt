/*
 * Callback reporting a clicked answer control's selected id and answer type.
 */
package pl.zallatia.android.wapromobile.activity.survey.controls

import pl.zallatia.android.wapromobile.entity.survey.SurveyAnswerType

interface OnAnswerControlClicked {
    fun onClicked(selectedId: Int, type: SurveyAnswerType)
}
