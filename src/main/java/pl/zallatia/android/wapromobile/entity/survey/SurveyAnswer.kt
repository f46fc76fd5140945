/*
 * Holds one survey answer as a persisted entity, keeping the answer's definition in read-only
 * fields and the user's input in the writable value and in a list of photo values. The field
 * constructor registers a SurveyAnswerId identity before copying its arguments. Photos go through
 * setPhotoAttributeValue, which creates the list on first use and appends to it; the
 * photoAttributeValue property reads back the latest entry. getAllAnswers fetches answers for a
 * survey, route, card and source through SurveyAnswerRepository.
 */
package pl.zallatia.android.wapromobile.entity.survey

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity

import java.util.ArrayList

import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBinaryValue
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.repository.survey.SurveyAnswerRepository

class SurveyAnswer : BasePersistanceEntityElement {
    /**
     * Reads the last appended photo, or null when no photo has been added; assigning appends
     * instead of replacing, so earlier photos stay in the list.
     */
    var photoAttributeValue: AttributeBinaryValue?
        @JvmName("photoAttributeValue_") get() = photoAttributeValueList?.lastOrNull()
        @JvmName("photoAttributeValue_") set(value) { setPhotoAttributeValue(value) }
    var surveyAnswerId: Int? = null
        private set
    var surveyQuestionId: Int? = null
        private set
    var surveyAnswerTypeId: Int? = null
        private set
    var ordinal: Int? = null
        private set
    var name: String? = null
        private set
    var defaultValue: String? = null
        private set
    var questionYesId: Int? = null
        private set
    var questionNoId: Int? = null
        private set

    /**
     * Stores survey answer value.
     */
    var value: String? = null

    /**
     * List of binary attribute values for Photo type answers.
     */
    var photoAttributeValueList: MutableList<AttributeBinaryValue>? = null
        /**
         * Stays null until the first photo is added.
         */
        private set

    constructor(entity: Entity?) : super(entity) {}

    constructor(entity: Entity?, surveyAnswerId: Int?, surveyQuestionId: Int?, surveyAnswerTypeId: Int?, ordinal: Int?, name: String?, defaultValue: String?, questionYesId: Int?, questionNoId: Int?) : this(entity, EntityIdentity("SurveyAnswerId", surveyAnswerId)) {
        this.surveyAnswerId = surveyAnswerId
        this.surveyQuestionId = surveyQuestionId
        this.surveyAnswerTypeId = surveyAnswerTypeId
        this.ordinal = ordinal
        this.name = name
        this.defaultValue = defaultValue
        this.questionYesId = questionYesId
        this.questionNoId = questionNoId
    }

    constructor(entity: Entity?, entityIdentity: EntityIdentity) : super(entity) {
        this.setIdentity(entityIdentity)
    }

    companion object {

        /**
         * Gets list of all survey answers.
         *
         * @param surveyId Survey identifier.
         * @param routeId Route identifier.
         * @param appCardId Card identifier.
         * @param sourceId Source identifier.
         * @return List of all answers.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun getAllAnswers(surveyId: Int?, routeId: Int?, appCardId: AppCardIdentifier?, sourceId: Int?): List<SurveyAnswer> {
            // Uses a repository built with a null entity and passes all four filters to it as
            // given.
            return SurveyAnswerRepository(null).getSurveyAnswerList(surveyId, routeId, appCardId, sourceId)
        }
    }

    /**
     * Adds binary value for PICTURE answer type.
     *
     * @param photoAttributeValue Photo value.
     */
    fun setPhotoAttributeValue(photoAttributeValue: AttributeBinaryValue?) {
        // Created lazily, so an answer without photos keeps a null list.
        if (photoAttributeValueList == null)
            photoAttributeValueList = ArrayList()

        // A null photo throws here through the non-null assertion; adding photo A and then B
        // leaves two entries, and the property returns B.
        photoAttributeValueList!!.add(photoAttributeValue!!)
    }
}
