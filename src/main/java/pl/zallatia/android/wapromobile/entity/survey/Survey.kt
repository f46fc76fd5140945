/*
 * Holds one survey's header data as a persisted entity and turns its integer status into display
 * text and a color. The field constructor registers a SurveyId identity, fills the read-only
 * fields and stores a null send status as 0. getStatusDescription and getStatusColor both read
 * that status, and the statusDescription and statusColor properties forward to them. find loads a
 * survey by id through SurveyRepository.
 */
package pl.zallatia.android.wapromobile.entity.survey

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity

import android.graphics.Color

import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.repository.survey.SurveyRepository

class Survey : BasePersistanceEntityElement {
    /**
     * Computed on every read rather than stored, so it follows later changes to status; the JVM
     * name keeps it from clashing with the explicit getStatusDescription method.
     */
    val statusDescription: String
        @JvmName("statusDescription_") get() = getStatusDescription()
    val statusColor: Int
        @JvmName("statusColor_") get() = getStatusColor()

    var surveyId: Int? = null
        private set
    var name: String? = null
        private set
    var validFrom: Date? = null
        private set
    var validTo: Date? = null
        private set
    var integerSurveyTypeId: Int? = null
        private set
    var requiredAfterVisit: Int? = null
        private set
    var status: Int? = null
        private set
    /**
     * Unlike the other fields, this one has a public setter.
     */
    var surveyModificationDate: Date? = null

    constructor(entity: Entity?) : super(entity) {}

    constructor(entity: Entity?, surveyId: Int?, name: String?, validFrom: Date?, validTo: Date?, integerSurveyTypeId: Int?, requiredAfterVisit: Int?, readyToSendStatus: Int?) : this(entity, EntityIdentity("SurveyId", surveyId)) {
        this.surveyId = surveyId
        this.name = name
        this.validFrom = validFrom
        this.validTo = validTo
        this.integerSurveyTypeId = integerSurveyTypeId
        this.requiredAfterVisit = requiredAfterVisit
        // A null send status is stored as 0, which both status methods treat as a new survey.
        this.status = if (readyToSendStatus == null) 0 else readyToSendStatus
    }

    constructor(entity: Entity?, entityIdentity: EntityIdentity) : super(entity) {
        this.setIdentity(entityIdentity)
    }

    companion object {

        /// <summary>
        /// Survey is ready to send.
        /// </summary>
        private const val SURVEY_STATUS_READY = 1

        /// <summary>
        /// Survey status: new (in preparation).
        /// </summary>
        private const val SURVEY_STATUS_NEW = 0

        @JvmStatic
        @Throws(Exception::class)
        fun find(surveyId: Int): Survey {
            // A null result or an object of another type makes the cast throw.
            return SurveyRepository(null).find(surveyId) as Survey
        }
    }

    fun getStatusDescription(): String {
        val resources = Application.instance.application.resources
        // Any status other than null, 0 or 1, for example 2, keeps this StatusEmpty text.
        var surveyStatus = resources.getString(R.string.StatusEmpty)

        // a missing status is treated as a new survey
        if (status == null || (status == 0 || status == SURVEY_STATUS_NEW)) {
            surveyStatus = resources.getString(R.string.StatusNowa)
        } else if (status != null && (status == 1 || status == SURVEY_STATUS_READY)) {
            surveyStatus = resources.getString(R.string.StatusGotowa)
        }
        return surveyStatus
    }

    fun getStatusColor(): Int {
        // Only status 1 gives blue; 0, null or any other value, such as 5, gives gray.
        if (status != null && (status == 0 || status == SURVEY_STATUS_NEW)) {
            return Color.GRAY
        } else if (status != null && (status == 1 || status == SURVEY_STATUS_READY)) {
            return Color.BLUE
        }

        return Color.GRAY
    }

}
