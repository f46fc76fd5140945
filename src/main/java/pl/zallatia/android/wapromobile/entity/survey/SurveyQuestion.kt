/*
 * Represents a read-only survey question whose id, survey id, ordinal and name are set only by the
 * full constructor and exposed through getters; the companion loads the questions of a survey from
 * SurveyQuestionRepository.
 */
package pl.zallatia.android.wapromobile.entity.survey

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity

import kotlin.jvm.JvmStatic

import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.repository.survey.SurveyQuestionRepository

class SurveyQuestion : BasePersistanceEntityElement {

    private var _surveyQuestionId: Int? = null
    private var _surveyId: Int? = null
    private var _ordinal: Int? = null
    private var _name: String? = null

    val surveyQuestionId : Int?
        get() {
            return _surveyQuestionId
        }

    val surveyId : Int?
        get() {
            return _surveyId
        }

    val ordinal : Int?
        get() {
            return _ordinal
        }

    val name : String?
        get() {
            return _name
        }

    /**
     * Leaves all question fields null; only the base entity is set.
     */
    constructor(entity: Entity?)
        : super(entity) {

    }
    /**
     * The identity is keyed on SurveyQuestionId with the given id and is set by the internal
     * constructor before the fields are copied.
     */
    constructor(entity: Entity?, surveyQuestionId: Int?, surveyId: Int?, ordinal: Int?, name: String?)
            : this(entity, EntityIdentity("SurveyQuestionId", surveyQuestionId)) {
        this._surveyQuestionId = surveyQuestionId
        this._surveyId = surveyId
        this._ordinal = ordinal
        this._name = name
    }
    internal constructor(entity: Entity?, identity: EntityIdentity) : super(entity) {
        setIdentity(identity)
    }

    companion object {

        @JvmStatic
        @Throws(Exception::class)
        fun getSurveyQuestionList(surveyId : Int?) = SurveyQuestionRepository(null).getSurveyQuestionList(surveyId)


    }
}
