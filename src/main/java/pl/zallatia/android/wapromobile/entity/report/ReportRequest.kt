/*
 * An editable report request: which user asked for which report, over which date range, and in
 * what status. Every setter stores the value, reports it through onPropertyChange under a
 * capitalised property name and then calls modified(). The two date setters keep the range
 * ordered: moving one end past the other drags the other end to a copy of it, which goes through
 * that end's own setter. The companion maps status codes to localised labels and loads a request
 * by report id.
 */
package pl.zallatia.android.wapromobile.entity.report

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import java.util.Date
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.repository.report.RepRequestStatus
import pl.zallatia.android.wapromobile.repository.report.ReportRequestRepository
import pl.zallatia.android.wapromobile.utils.Cloner

class ReportRequest : BasePersistanceEntityElement {

    constructor(entity: Entity?) : super(entity)

    constructor(entity: Entity?, identity: EntityIdentity) : super(entity) {
        setIdentity(identity)
    }

    constructor() : this(_entity)

    /**
     * Writes the fields directly instead of through the setters, so building a request neither
     * fires change notifications nor reorders the dates.
     */
    constructor(entity: Entity?, userId: Int?, reportId: Int?, dateFrom: Date?, dateTo: Date?, status: Int?) : super(entity) {
        _userId = userId
        _reportId = reportId
        _dateFrom = dateFrom
        _dateTo = dateTo
        _status = status
    }

    constructor(userId: Int?, reportId: Int?, dateFrom: Date?, dateTo: Date?, status: Int?) : this(_entity, userId, reportId, dateFrom, dateTo, status)

    var userId: Int?
        get() = _userId
        @Throws(Exception::class)
        set(value) {
            _userId = value
            onPropertyChange("UserId", _userId)
            modified()
        }

    var reportId: Int?
        get() = _reportId
        @Throws(Exception::class)
        set(value) {
            _reportId = value
            onPropertyChange("ReportId", _reportId)
            modified()
        }

    var dateFrom: Date?
        get() = _dateFrom
        @Throws(Exception::class)
        set(value) {
            // The change rule is: null to null is no change, null to a date or a date to null is a
            // change, and two dates count only when compareTo differs, so assigning an equal Date
            // instance is no change.
            val change = if (_dateFrom == null) value != null else if (value != null) _dateFrom?.compareTo(value) != 0 else true
            _dateFrom = value
            // The range is adjusted before this property's own notification, so a dragged DateTo
            // is reported ahead of DateFrom.
            handleDateFromChange(change)

            onPropertyChange("DateFrom", _dateFrom)
            modified()
        }

    @Throws(Exception::class)
    private fun handleDateFromChange(change: Boolean) {
        if (dateFrom != null && dateTo != null && change) {
            // Example: from is set to 10 March while to is 5 March, so to becomes a clone of 10
            // March. Inside the dateTo setter the two compare equal, which is not below zero, so
            // the recursion stops there. The clone keeps the two fields from sharing one mutable
            // Date.
            if (dateFrom?.compareTo(dateTo!!)!! > 0) {
                dateTo = Cloner.clone(_dateFrom)
            }
        }
    }

    var dateTo: Date?
        get() = _dateTo
        @Throws(Exception::class)
        set(value) {
            val change = if (_dateTo == null) value != null else if (value != null) _dateTo?.compareTo(value) != 0 else true
            _dateTo = value
            handleDateToChange(change)

            onPropertyChange("DateTo", _dateTo)
            modified()
        }

    @Throws(Exception::class)
    private fun handleDateToChange(change: Boolean) {
        if (dateFrom != null && dateTo != null && change) {
            // This mirrors handleDateFromChange: an end date set before the start pulls the start
            // back to a copy of it.
            if (dateTo?.compareTo(dateFrom!!)!! < 0) {
                dateFrom = Cloner.clone(_dateTo)
            }
        }
    }

    var status: Int?
        get() = _status
        @Throws(Exception::class)
        set(value) {
            _status = value
            onPropertyChange("Status", _status)
            modified()
        }

    private var _userId: Int? = null
    private var _reportId: Int? = null
    private var _dateFrom: Date? = null
    private var _dateTo: Date? = null
    private var _status: Int? = null

    companion object {

        private val _entity = Entity(EntityType.ReportRequest.value)

        private const val strKNotRequested = "Niezamówiony"
        private const val strKRequested = "Zamówiony"
        private const val strKWaiting = "Oczekujący"
        private const val strKReady = "Gotowy"

        @JvmStatic
        fun StatusDescription(status: Int): String {
            val resources = Application.getInstance().application.resources
            when (status) {
                RepRequestStatus.KNotRequested.value -> {
                    return resources.getString(R.string.strKNotRequested)
                }
                RepRequestStatus.KRequested.value -> {
                    return resources.getString(R.string.strKRequested)
                }
                RepRequestStatus.KWaiting.value -> {
                    return resources.getString(R.string.strKWaiting)
                }
                RepRequestStatus.KReady.value -> {
                    return resources.getString(R.string.strKReady)
                }
            }
            return ""
        }

        @JvmStatic
        @Throws(Exception::class)
        fun find(reportId: Int?): ReportRequest? {
            // The report id is passed straight to the repository rather than wrapped in an
            // EntityIdentity.
            return ReportRequestRepository(null).find(reportId)
        }
    }
}
