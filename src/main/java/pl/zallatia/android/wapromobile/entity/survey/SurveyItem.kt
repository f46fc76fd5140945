package pl.zallatia.android.wapromobile.entity.survey

/**
 * Question of a survey with its answers, as one item of the survey screen.
 */
class SurveyItem(val surveyQuestion: SurveyQuestion, val surveyAnswers: List<SurveyAnswer>, var isShow: Boolean)
