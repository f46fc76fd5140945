/*
 * Stores one filled-in survey for a survey, route, app card and source, together with its answer
 * details. Its setters record each change through onPropertyChange and modified. The detail list
 * lives in memory, is filled by loadDetails or addDetail and is shared live with callers through
 * getDetails, so SurveyManager can remove entries from it. hasDetails decides whether any detail
 * still counts, ignoring those marked Deleted.
 */
package pl.zallatia.android.wapromobile.entity.survey

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState

import java.util.Date

import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.survey.SurveyResultDetailRepository

class SurveyResult : BasePersistanceEntityElement {
    /**
     * Gives a property view of getDetails; the JvmName keeps its JVM getter from clashing with the
     * explicit getDetails method.
     */
    val details: List<SurveyResultDetail>
        @JvmName("details_") get() = getDetails()


    /**
     * Uses the companion's single SurveyResult Entity, which is shared by every instance built
     * this way and by the full constructor.
     */
    constructor() : super(_entity)

    internal constructor(entity: Entity?) : super(entity)

    constructor(entity: Entity?, identity: EntityIdentity)
            : super(entity) {
        setIdentity(identity)
    }
    /**
     * Fields are written directly, not through the setters, so building an instance records no
     * property change.
     */
    constructor(surveyResultId: Int?, surveyId: Int?, routeId: Int?, appCardId: Int?, sourceId: Int?, surveyDate: Date?, userId: Int?, readyToSendStatus: Int?) : this(_entity, EntityIdentity("SurveyResultId", surveyResultId)) {
        this._surveyResultId = surveyResultId
        this._surveyId = surveyId
        this._routeId = routeId
        this._appCardId = appCardId
        this._sourceId = sourceId
        this._surveyDate = surveyDate
        this._userId = userId
        this._readyToSendStatus = readyToSendStatus
    }
    private var _details: MutableList<SurveyResultDetail> = ArrayList()

    private var _surveyResultId: Int? = null
    private var _surveyId: Int? = null
    private var _routeId: Int? = null
    private var _appCardId: Int? = null
    private var _sourceId: Int? = null
    private var _surveyDate: Date? = null
    private var _userId: Int? = null
    private var _readyToSendStatus: Int? = null

    var surveyResultId: Int?
        get() = _surveyResultId
        /**
         * Each setter stores the value, reports it under its column-style name to onPropertyChange
         * and then calls modified.
         */
        @Throws(Exception::class)
        set(surveyResultId) {
            this._surveyResultId = surveyResultId
            onPropertyChange("SurveyResultId", surveyResultId)
            modified()
        }

    var surveyId: Int?
        get() = _surveyId
        @Throws(Exception::class)
        set(surveyId) {
            this._surveyId = surveyId
            onPropertyChange("SurveyId", surveyId)
            modified()
        }

    var routeId: Int?
        get() = _routeId
        @Throws(Exception::class)
        set(routeId) {
            this._routeId = routeId
            onPropertyChange("RouteId", routeId)
            modified()
        }

    var appCardId: Int?
        get() = _appCardId
        @Throws(Exception::class)
        set(appCardId) {
            this._appCardId = appCardId
            onPropertyChange("AppCardId", appCardId)
            modified()
        }

    var sourceId: Int?
        get() = _sourceId
        @Throws(Exception::class)
        set(sourceId) {
            this._sourceId = sourceId
            onPropertyChange("SourceId", sourceId)
            modified()
        }

    var surveyDate: Date?
        get() = _surveyDate
        @Throws(Exception::class)
        set(surveyDate) {
            this._surveyDate = surveyDate
            onPropertyChange("SurveyDate", surveyDate)
            modified()
        }

    var userId: Int?
        get() = _userId
        @Throws(Exception::class)
        set(userId) {
            this._userId = userId
            onPropertyChange("UserId", userId)
            modified()
        }

    var readyToSendStatus: Int?
        get() = _readyToSendStatus
        @Throws(Exception::class)
        set(readyToSendStatus) {
            this._readyToSendStatus = readyToSendStatus
            onPropertyChange("ReadyToSendStatus", readyToSendStatus)
            modified()
        }

    companion object {

        private val _entity = Entity(EntityType.SurveyResult.getValue())
    }


    @Throws(Exception::class)
    fun loadDetails(){
        // Replaces the in-memory list, dropping any details added before, with a mutable copy of
        // the stored details for _surveyResultId.
        _details = SurveyResultDetailRepository(null).getSurveyResultDetailList(_surveyResultId).toMutableList()
    }

    /**
     * Does not check for an existing detail with the same answer; SurveyManager looks one up
     * before adding.
     */
    fun addDetail(detail: SurveyResultDetail){
        _details.add(detail);
    }

    fun addAllDetails(details: List<SurveyResultDetail>){
        for(detail in details){
            this._details.add(detail);
        }
    }

    /**
     * Returns the backing list itself, not a copy, so changes made through it are seen by the
     * result.
     */
    fun getDetails() : List<SurveyResultDetail>{
        return  _details;
    }


    /**
     * Returns true once any detail is not Deleted, and false for an empty list. Example: two
     * details, one of them Deleted, give true.
     */
    fun hasDetails(): Boolean {
        for(detail in _details){
            if(detail.state != EntityState.Deleted) {
                return true
            }
        }
        return false
    }
}
