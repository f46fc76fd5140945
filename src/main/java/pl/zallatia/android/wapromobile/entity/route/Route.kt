/*
 * A user's route for one day, holding an in-memory list of RouteDetail visits. Its setters only
 * store values and raise no change notifications. Visits are appended through addAllRouteDetails,
 * and every query below walks that list: customer membership, status checks, counts, bulk
 * finishing and hour conflicts. The companion loads a route by id or by date through
 * RouteRepository, with RouteContext.NoContext as the default.
 */
package pl.zallatia.android.wapromobile.entity.route

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.LibraryException
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.route.RouteRepository

class Route : BasePersistanceEntityElement {

    constructor(entity: Entity?) : super(entity)

    constructor() : this(_entity)

    constructor(entity: Entity?, identity: EntityIdentity) : this(entity) {
        setIdentity(identity)
    }

    /**
     * The identity is keyed on "RouteId", matching the key used by find(routeId, routeContext).
     */
    constructor(routeId: Int?, userId: Int?, routeDate: Date?, approved: Boolean?) : this(_entity, EntityIdentity("RouteId", routeId)) {
        _routeId = routeId
        _userId = userId
        _routeDate = routeDate
        _approved = approved
    }

    var routeId: Int?
        get() = _routeId
        @Throws(Exception::class)
        set(value) {
            _routeId = value
        }

    var userId: Int?
        get() = _userId
        @Throws(Exception::class)
        set(value) {
            _userId = value
        }

    var routeDate: Date?
        get() = _routeDate
        @Throws(Exception::class)
        set(value) {
            _routeDate = value
        }

    var isApproved: Boolean?
        get() = _approved
        @JvmName("setisApproved")
        @Throws(Exception::class)
        set(value) {
            _approved = value
        }

    /**
     * Appends without checking for duplicates, so adding the same detail twice counts it twice in
     * countVisit.
     */
    fun addAllRouteDetails(routeDetails: List<RouteDetail>) {
        for (routeDetail in routeDetails) {
            _routeDetails.add(routeDetail)
        }
    }

    /**
     * Returns the backing list itself, typed read-only, so it reflects later additions.
     */
    val routeDetails: List<RouteDetail>
        get() = _routeDetails

    fun hasCustomerInside(customerId: Int?): Boolean {

        // A null customer id never matches, even against a detail whose customerId is null.
        if (customerId != null) {
            for (rd in _routeDetails) {
                if (customerId == rd.customerId) {
                    return true
                }
            }
        }

        return false
    }

    @Throws(Exception::class)
    fun setDefaults() {
        _routeId = null
        _userId = ApplicationContext.getInstance().applicationInfo.userId
        _approved = false
        _routeDate = RouteDetail.GenRouteDate(Date())
    }

    fun isExistsVisitsWithStatus(status: RouteDetailStatus): Boolean {
        return _routeDetails.any {
            // A null status is mapped as 0 before it is resolved to a RouteDetailStatus.
            RouteDetailStatus.getStatus(it.status ?: 0) == status
        }
    }

    fun countVisit(status: RouteDetailStatus): Int {
        var count = 0

        _routeDetails.forEach { rd ->
            if (RouteDetailStatus.getStatus(rd.status ?: 0) == status) {
                count++
            }
        }

        return count
    }

    @Throws(Exception::class)
    fun finishAllVisits(sourceStatus: RouteDetailStatus) {
        _routeDetails.forEach { rd ->
            if (RouteDetailStatus.getStatus(rd.status ?: 0) == sourceStatus) {
                rd.finish()
            }
        }
    }

    @Throws(Exception::class)
    fun finishAllVisitsLockNoVisit(sourceStatus: RouteDetailStatus) {
        _routeDetails.forEach { rd ->
            if (RouteDetailStatus.getStatus(rd.status ?: 0) == sourceStatus) {
                rd.finishLockNoVisit()
            }
        }
    }

    @Throws(Exception::class)
    fun isHourBusy(hour: Int, minute: Int, routeId : Int?, customerId : Int?) : Boolean {
        _routeDetails.forEach {
            // The visit being checked itself (same route and customer) is skipped
            if(routeId != it.routeId || customerId != it.customerId) {
                val minuteAddition = (ParameterManager.getInteger(ParameterType.RoutePlanHourIncrement, 15) - 1)

                // Year, month and day are pinned to the same values in every calendar, so the
                // visit's actual date does not enter the comparison.
                val planHour = Calendar.getInstance().apply {
                    set(0, 0, 0, hour, minute)
                }

                val planHourWithAddition = Calendar.getInstance().apply {
                    set(0, 0, 0, hour, minute)
                    add(Calendar.MINUTE, minuteAddition)
                }

                val startDate = it.hourPlan

                val startCalendar = Calendar.getInstance().apply {
                    set(0, 0, 0, startDate?.hours ?: 0, startDate?.minutes ?: 0)
                }

                val endDate = Calendar.getInstance().apply {
                    set(0, 0, 0, startDate?.hours ?: 0, startDate?.minutes ?: 0)
                    add(Calendar.MINUTE, minuteAddition)
                }

                // Busy when the proposed start or the proposed end lies inside the existing
                // window, with both window ends counted.
                if((planHour.after(startCalendar) && planHour.before(endDate))
                    || planHour.compareTo(startCalendar) == 0
                    || planHour.compareTo(endDate) == 0
                    || (planHourWithAddition.after(startCalendar) && planHourWithAddition.before(endDate))
                    || planHourWithAddition.compareTo(startCalendar) == 0
                    || planHourWithAddition.compareTo(endDate) == 0)
                    return true
            }
        }

        return false
    }

    private var _routeId: Int? = null
    private var _userId: Int? = null
    private var _routeDate: Date? = null
    private var _approved: Boolean? = null
    private val _routeDetails: MutableList<RouteDetail> = ArrayList()

    companion object {

        private val _entity = Entity(EntityType.Route.value)

        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun find(routeId: Int?): Route? {
            // The context-free overloads delegate with RouteContext.NoContext.
            return find(routeId, RouteContext.NoContext)
        }

        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun find(routeId: Int?, routeContext: RouteContext): Route? {
            val routeRep = RouteRepository(null)
            val identity = EntityIdentity()
            identity.addValue("RouteId", routeId)

            return routeRep.find(identity, routeContext) as Route?
        }

        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun find(roueDate: Date?): Route? {
            return find(roueDate, RouteContext.NoContext)
        }

        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun find(routeDate: Date?, routeContext: RouteContext): Route? {
            val routeRep = RouteRepository(null)
            val identity = EntityIdentity()
            identity.addValue("RouteDate", routeDate)

            return routeRep.find(identity, routeContext) as Route?
        }

        @JvmStatic
        @Throws(Exception::class)
        fun getPlannedVisitInDate(date: Date?): Int {
            val routeRepository = RouteRepository(null)

            // A null date returns 0 without querying the repository.
            return routeRepository.getPlannedVisitOnDate(date ?: return 0)
        }
    }
}
