/*
 * Loads one survey for a route, app card and source, orders its questions for display, decides
 * which follow-up questions to show and saves the given answers. setupSurvey must run first: it
 * finds the route, loads or creates the SurveyResult, loads questions and answers, and builds the
 * top-question and sorted lists that the other methods read. Answer links (questionYesId,
 * questionNoId) join questions into a tree that addSubQuestions and checkAnswerForSubquestion walk
 * depth first. saveSurveyResult turns each answer control into a detail of the shared
 * SurveyResult, then persists it.
 */
package pl.zallatia.android.wapromobile.entity.survey

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler

import android.util.Log
import android.util.SparseArray

import java.util.Calendar
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.activity.survey.controls.SurveyItemControl
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteContext
import pl.zallatia.android.wapromobile.repository.survey.SurveyResultRepository

/**
 * getQuestionAnswers, isQuestionVisible and saveSurveyResult need setupSurvey to have run first,
 * because the lateinit answer list and mSurveyResult are only set there.
 */
class SurveyManager @Throws(Exception::class) constructor() {


    companion object {
        /**
         * These are the answer values that isQuestionVisible compares against: "1" for a chosen
         * answer or the yes side of a YesNo answer, and "0" for its no side.
         */
        private const val STRING_VALUE_ZERO = "0";
        private const val STRING_VALUE_ONE = "1";
    }

    /**
     * Holds the answers of every question in the survey, as loaded for the route, card and source;
     * each answer may link to a follow-up question through questionYesId or questionNoId.
     */
    private lateinit var mAllAnswersList: List<SurveyAnswer>
    /**
     * Holds the display order: each top question followed, depth first, by the questions its
     * answers link to. It stays null while no top question has been found, and setupSurvey only
     * appends to it.
     */
    private var mSortedListQuestion: MutableList<SurveyQuestion>? = null
    private lateinit var mListQuestion: List<SurveyQuestion>
    private var mTopQuestions: MutableList<SurveyQuestion>? = null
    /**
     * Holds the result being edited; loadSurveyResult finds or creates it and saveSurveyResult
     * persists it.
     */
    private var mSurveyResult : SurveyResult? = null
    private var mRoute : Route? = null
    private var mSurveyResultRepository : SurveyResultRepository = SurveyResultRepository(null)

    fun setupSurvey(surveyId: Int, appCardId: AppCardIdentifier, sourceId: Int){
        try{
            // The route is looked up for the working date; when no route is found, 0 is used as
            // the route id for both the result key and the answer query.
            val date = this.date
            mRoute = Route.find(date, RouteContext.NoContext)
            val routeId = mRoute?.routeId ?: 0
            loadSurveyResult(surveyId, routeId, appCardId.value, sourceId)
            mListQuestion = SurveyQuestion.getSurveyQuestionList(surveyId)
            mAllAnswersList = SurveyAnswer.getAllAnswers(surveyId, mRoute?.routeId?:0, appCardId, sourceId)

            // Example: an answer of question 1 links yes to 2 and no to 3, and an answer of 3
            // links yes to 4; then 1 is the only top question and the sorted list becomes 1, 2, 3,
            // 4.
            mTopQuestions = ArrayList()
            for(sq in mListQuestion){
                // a question reached from another question's answer is not a top question
                var isTopQuestion = true
                for(answer in mAllAnswersList){
                    val questionYesId = answer.questionYesId
                    val questionNoId = answer.questionNoId
                    // A yes link excludes the question even when it comes from its own answer; a
                    // no link excludes it only when it comes from an answer of another question.
                    if(((questionYesId != null && questionYesId==sq.surveyQuestionId)) || (questionNoId!=null && (questionNoId==sq.surveyQuestionId) && sq.surveyQuestionId != answer.surveyQuestionId)){
                        isTopQuestion = false;
                        break;
                    }
                }

                if(isTopQuestion){
                    mTopQuestions!!.add(sq)
                    if(mSortedListQuestion ==null) {
                        mSortedListQuestion = ArrayList()
                    }
                    mSortedListQuestion!!.add(sq)
                    addSubQuestions(sq)
                }
            }
        }catch (e : Exception){
            // Any failure is handed to ExceptionHandler and not rethrown, so fields set before it
            // keep their values and later ones stay unset.
            ExceptionHandler.handleException(e)
        }
    }
    val sortedListQuestion : List<SurveyQuestion>?
    get() {
        return mSortedListQuestion
    }

    val topQuestions: List<SurveyQuestion>?
        get() {
            return mTopQuestions
        }

    /**
     * Returns the working date. A current date at exact midnight is returned as is; otherwise the
     * report date of an open day report is used, falling back to the current date when there is no
     * report, it is closed or it has no report date. Example: a current date at 14:30 with an open
     * report dated the day before yields that report date.
     */
    private val date : Date
        get() {
            val currentDate = Application.getInstance().getApplication().currentDate
            val calendar = Calendar.getInstance()
            calendar.time = currentDate

            val isTimeSet = calendar.get(Calendar.HOUR_OF_DAY) != 0 || calendar.get(Calendar.MINUTE) != 0
                    || calendar.get(Calendar.SECOND) != 0 || calendar.get(Calendar.MILLISECOND) != 0

            if (!isTimeSet)
                return currentDate

            val dayReport = Application.getInstance().getApplication().currentDayReport
            // A null isClosed counts as open.
            if(dayReport==null || (dayReport.isClosed ?: false) == true)
                return currentDate

            val reportDate = dayReport.reportDate
            return if(reportDate != null) reportDate else currentDate
        }

    /**
     * For each answer of sq, appends the question its yes link leads to and then the one its no
     * link leads to, each followed by its own sub-questions, so a question linked from several
     * answers is appended once per link.
     */
    private fun addSubQuestions(sq: SurveyQuestion) {
        for(sa in mAllAnswersList){
            if(sa.surveyQuestionId==sq.surveyQuestionId){
                checkAnswerForSubquestion(sa, true)
                checkAnswerForSubquestion(sa, false)
            }
        }
    }

    private fun checkAnswerForSubquestion(sa: SurveyAnswer, yesQuestion: Boolean) {
        var questionIdFromAnswer : Int?
        for (question in mListQuestion){
            questionIdFromAnswer = if(yesQuestion)sa.questionYesId else sa.questionNoId
            // A link back to the answer's own question is ignored; only the first question with
            // the linked id is appended before descending into it.
            if(questionIdFromAnswer !=null && question.surveyQuestionId==questionIdFromAnswer && questionIdFromAnswer != sa.surveyQuestionId){
                mSortedListQuestion!!.add(question)
                addSubQuestions(question)
                break
            }
        }
    }

    /**
     * Filters the loaded answers by question id; a null id matches answers whose question id is
     * null, and no match gives an empty list.
     */
    fun getQuestionAnswers(questionId: Int?): List<SurveyAnswer> {
        val list =  ArrayList<SurveyAnswer> ()
        for(sa in mAllAnswersList){
            if(sa.surveyQuestionId==questionId){
                list.add(sa)
            }
        }
        return list
    }

    /**
     * Compares by surveyQuestionId rather than by identity; before setupSurvey has run there are
     * no top questions and the result is false.
     */
    fun isRootQuestion(question: SurveyQuestion) : Boolean {
        if(mTopQuestions!=null) {
            for (q in mTopQuestions!!) {
                if (q.surveyQuestionId==question.surveyQuestionId) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Looks up the stored result by the four-part key; when none exists it starts a new one for
     * the current user with readyToSendStatus 0.
     */
    @Throws(Exception::class)
    private fun loadSurveyResult(surveyId: Int, routeId: Int, appCardId: Int, sourceId: Int) {
        val entityIdentity  = EntityIdentity()
        entityIdentity.addValue("SurveyId", surveyId)
        entityIdentity.addValue("RouteId", routeId)
        entityIdentity.addValue("AppCardId", appCardId)
        entityIdentity.addValue("SourceId", sourceId)
        mSurveyResult = mSurveyResultRepository.find(entityIdentity, true) as SurveyResult?

        if(mSurveyResult==null){
            val applicationInfo  = ApplicationContext.getInstance().getApplicationInfo()
            mSurveyResult = SurveyResult()
            mSurveyResult!!.userId = applicationInfo.userId
            mSurveyResult!!.routeId = routeId
            mSurveyResult!!.surveyId = surveyId
            mSurveyResult!!.appCardId = appCardId
            mSurveyResult!!.sourceId = sourceId
            mSurveyResult!!.readyToSendStatus = 0
        }
    }

    /**
     * Matches each answer control's answerId to a detail. An answered control gets one, created if
     * needed and filled with the control's value (and bytes for photos); an unanswered control
     * drops a detail that was never stored and marks a stored one Deleted. Example: one answered
     * control and one cleared control with a stored detail leave one updated detail and one
     * Deleted, so hasDetails is true and the result gets status 1.
     */
    @Throws(Exception::class)
    fun saveSurveyResult(surveyItemControlsList: SparseArray<SurveyItemControl>) {
        Log.d("SAVE", "----")
        val countQuestion = surveyItemControlsList.size()
        // SparseArray is walked by index with valueAt, since its keys need not be contiguous.
        for(i in 0..countQuestion-1){
            val sic = surveyItemControlsList.valueAt(i)
            val controlsList = sic.getAnswerControls()
            for(sac in controlsList){
                // createDetail equals hasAnswer, so a missing detail is created only for answered
                // controls; the detail can be null only in the unanswered branch.
                val surveyResultDetail = getSurveyResultDetail(sac.answerId, sac.hasAnswer(), sac.value)
                if(sac.hasAnswer()){
                    surveyResultDetail!!.value = sac.value
                    if(  sac.type == SurveyAnswerType.Photo  ){
                        surveyResultDetail.binaryValue = sac.binaryValue?.toMutableList()
                        Log.d("SAVE", "AnswerId: " + sac.answerId + " Value binary: ? "  )
                    }

                    Log.d("SAVE", "AnswerId: " + sac.answerId + " Value: " + sac.value )
                }else{
                    if(surveyResultDetail != null) {
                        if(surveyResultDetail.state == EntityState.New ){
                            removeDetail(surveyResultDetail)
                            Log.d("REMOVE", "AnswerId: " + sac.answerId + " Value: " + sac.value )
                        }else{
                            surveyResultDetail.state = EntityState.Deleted
                            Log.d("DELETE", "AnswerId: " + sac.answerId + " Value: " + sac.value )
                        }
                    }else{
                        Log.d("NOT_EXISTS", "AnswerId: " + sac.answerId + " Value: " + sac.value  )
                    }
                }
            }
        }

        // With at least one detail that is not Deleted, the result is stamped with the current
        // time and marked ready to send (1); otherwise the whole result is marked Deleted before
        // persisting.
        if(mSurveyResult!!.hasDetails()){
            mSurveyResult!!.surveyDate = Date()
            mSurveyResult!!.readyToSendStatus = 1
        }else{
            mSurveyResult!!.state = EntityState.Deleted
        }
        mSurveyResult!!.persist()
    }


    /**
     * A top question is always visible; any other needs one answer that links to it and carries a
     * matching value. For OneFromMany and ManyFromMany that is a yes link with value "1"; for
     * YesNo, a yes link with "1" or, if the yes link points elsewhere, a no link with "0"; for
     * other types, a yes link with any non-null value. Example: a YesNo answer linking yes to 7
     * and no to 8 with value "0" shows question 8 but not 7.
     */
    fun isQuestionVisible(question: SurveyQuestion) : Boolean {

        val rootQuestion = isRootQuestion(question)
        if(rootQuestion)
            return true

        var isVisible = false
        var questionYes: Int?
        var questionNo: Int?
        for(sa in mAllAnswersList) {
            questionYes = sa.questionYesId
            questionNo = sa.questionNoId
            // A null answer type id is passed to getType as 0.
            when (SurveyAnswerType.getType(sa.surveyAnswerTypeId ?: 0)) {
                SurveyAnswerType.OneFromMany, SurveyAnswerType.ManyFromMany -> {
                    isVisible = questionYes != null && questionYes == question.surveyQuestionId && sa.value!= null && sa.value == STRING_VALUE_ONE
                }
                SurveyAnswerType.YesNo -> {
                    if (questionYes != null && questionYes == question.surveyQuestionId)
                        isVisible = sa.value != null && sa.value == STRING_VALUE_ONE
                    else
                        isVisible = questionNo != null && questionNo == question.surveyQuestionId && sa.value != null && sa.value == STRING_VALUE_ZERO
                }
                else -> {
                    isVisible = questionYes != null && questionYes == question.surveyQuestionId && sa.value!= null
                }
            }
            if(isVisible){
                break;
            }
        }
        return isVisible
    }


    /**
     * Finds the detail for answerId by linear search, Deleted ones included; when none exists and
     * createDetail is true, a new one holding defaultValue is added, otherwise null is returned.
     */
    @Throws(Exception::class)
    private fun getSurveyResultDetail(answerId: Int?, createDetail: Boolean, defaultValue: String?): SurveyResultDetail? {
        var srd: SurveyResultDetail? = null
        for(detail in mSurveyResult!!.getDetails()){
            if(detail.surveyAnswerId== answerId){
                srd = detail
                break
            }
        }
        if(srd==null && createDetail){
            srd = addSurveyResultDetail(answerId, defaultValue)
        }
        return srd
    }

    /**
     * The cast holds because SurveyResult.getDetails returns its own mutable backing list, so the
     * removal changes the result itself.
     */
    private fun removeDetail(srd : SurveyResultDetail){
        val list = mSurveyResult!!.getDetails()
        (list as MutableList<SurveyResultDetail>).remove(srd)
    }


    /**
     * The new detail is tied to the result through its surveyResultId and joins the in-memory
     * detail list that hasDetails and later lookups read.
     */
    @Throws(Exception::class)
    private fun addSurveyResultDetail(answerId: Int?, value: String?): SurveyResultDetail {

        val detail = SurveyResultDetail()
        detail.surveyResultId = mSurveyResult!!.surveyResultId
        detail.surveyAnswerId = answerId
        detail.value = value
        mSurveyResult!!.addDetail(detail)
        return detail
    }
}
