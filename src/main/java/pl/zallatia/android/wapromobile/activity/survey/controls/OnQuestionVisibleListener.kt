package pl.zallatia.android.wapromobile.activity.survey.controls

/**
 * SurveyItemControl passes one listener instance to every answer control of its question.
 */
interface OnQuestionVisibleListener {
    // questionId - ID Pytania , visibile FALSE oznacza że pytanie zostalo odseletkowane
    // Panel odpowiedzi ptania TRUE jest Widoczny
    fun onVisibleChanged(questionId: Int, visible: Boolean)
}
