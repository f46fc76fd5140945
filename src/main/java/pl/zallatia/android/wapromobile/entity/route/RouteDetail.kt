/*
 * Models one planned customer visit inside a day's route plan, keyed by RouteId and CustomerId,
 * and moves its status between NotCommenced, Commenced, Finished, LockNoVisit and ClosedOffPlan.
 * The setX methods other than setRoute store the backing field, fire onPropertyChange with the
 * property name and call modified(); the customer and contact setters also load related records
 * first. The companion builds and looks up visits and routes by day, with GenRouteDate turning any
 * time into the midnight day key used to match a Route. New visits take their planned time from
 * getNextVisitDate, which relies on the start hour and step that only the no-argument constructor
 * loads from parameters. save() only ties the visit to a Route for its planned day.
 */
package pl.zallatia.android.wapromobile.entity.route

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Validation.PropertyValidation

import android.content.res.Resources
import android.os.Build

import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import kotlin.jvm.JvmStatic

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.entity.dayreport.DayReport
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.route.RouteDetailRepository
import pl.zallatia.android.wapromobile.repository.route.RouteRepository
import pl.zallatia.android.wapromobile.utils.Cloner
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper

/**
 * Extends BasePersistanceEntityElement, whose identity, state and onPropertyChange/modified hooks
 * the constructors and setters use.
 */
class RouteDetail : BasePersistanceEntityElement{
    /**
     * Named setRoute_ on the JVM so it does not clash with the setter generated for the public
     * route property; it assigns route without any change notification.
     */
    @JvmName("setRoute_") fun setRoute(value: Route?) { route = value }
    var isAnnexed: Boolean?
        @JvmName("isAnnexed_") get() = isAnnexed()
        @JvmName("isAnnexed_") set(value) { setisAnnexed(value) }
    var routeId: Int?
        @JvmName("routeId_") get() = getRouteId()
        @JvmName("routeId_") set(value) { setRouteId(value) }
    var customerId: Int?
        @JvmName("customerId_") get() = getCustomerId()
        @JvmName("customerId_") set(value) { setCustomerId(value) }
    var hourPlan: Date?
        @JvmName("hourPlan_") get() = getHourPlan()
        @JvmName("hourPlan_") set(value) { setHourPlan(value) }
    var hourBeg: Date?
        @JvmName("hourBeg_") get() = getHourBeg()
        @JvmName("hourBeg_") set(value) { setHourBeg(value) }
    var hourEnd: Date?
        @JvmName("hourEnd_") get() = getHourEnd()
        @JvmName("hourEnd_") set(value) { setHourEnd(value) }
    var status: Int?
        @JvmName("status_") get() = getStatus()
        @JvmName("status_") set(value) { setStatus(value) }
    var contactId: Int?
        @JvmName("contactId_") get() = getContactId()
        @JvmName("contactId_") set(value) { setContactId(value) }
    var remarks: String?
        @JvmName("remarks_") get() = getRemarks()
        @JvmName("remarks_") set(value) { setRemarks(value) }
    var routeKindId: Int?
        @JvmName("routeKindId_") get() = getRouteKindId()
        @JvmName("routeKindId_") set(value) { setRouteKindId(value) }
    var mileage: Int?
        @JvmName("mileage_") get() = getMileage()
        @JvmName("mileage_") set(value) { setMileage(value) }
    /**
     * Backing fields that the full constructor writes directly, so values loaded there fire no
     * onPropertyChange or modified().
     */
    private var _routeId: Int? = null
    private var _customerId: Int? = null
    private var _hourPlan: Date? = null
    private var _hourBeg: Date? = null
    private var _hourEnd: Date? = null
    private var _status: Int? = null
    private var _annexed: Boolean? = null
    private var _remarks: String? = null
    private var _mileage: Int? = null
    private var _routeKindId: Int? = null
    /**
     * Identyfikator kontaktu osoby w powiązanej ze szczegółem trasy
     */
    private var _contactId: Int? = null
    private var _contact: String? = null

    /**
     * Kontakt klienta powiązany ze szczegółem trasy
     */
    private var customerContact: CustomerContact? = null



    /**
     * Filled on each getValidateInfo call and null until the first one.
     */
    private var res : Resources? = null

    /**
     * Obiekt powiązany ze szczegółem trasy
     */
    var customer : Customer? = null
        /**
         * Assigned only by the full constructor and by handleCustomerIdChange.
         */
        private set

    /**
     * Obiekt Route powiązany ze szczegółem trasy
     */
    var route: Route? = null

    /**
     * Nazwa słownikowa typu trasy - nd
     */
    @set:Throws(Exception::class)
    var routeKindItr: String? = null
    /**
     * Oryginalna wartość daty i czasu planowanej wizyty
     */
    var previousHourPlan: Date? = null
        /**
         * Written only in the full constructor, as a copy of the hourPlan passed in; later
         * setHourPlan calls leave it unchanged.
         */
        private set
    /**
     * Przesunięcie początku planowanego wizytowania (godzina).
     */
    private var _startHour = 5

    /**
     * Przesunięcie początku planowanego wizytowania (minuta).
     */
    private var _startMinute = 0

    /**
     * Przesunięcie pomiędzy kolejnymi wizytami (minuty).
     */
    private var _hourIncrement = 15

    /**
     * Every other constructor ends up here, so setDefaults always runs first: status NotCommenced,
     * hourPlan the current time and annexed false. The full constructor then overwrites these
     * fields, so passing a null hourPlan there leaves hourPlan null.
     */
    constructor(entity: Entity?) : super(entity) {
        setDefaults()
    }

    /**
     * Konstruktor domyślny.
     */
    @Throws(Exception::class)
    constructor() : this(_entity) {
        // Only this constructor reads the visit interval parameters; the entity, identity and full
        // constructors keep 5:00 and a 15-minute step.
        setVisitInterval()
    }

    /**
     * Defaults come from the entity constructor before the given identity is set.
     */
    constructor(entity: Entity?, identity: EntityIdentity) : this(entity) {
        setIdentity(identity)
    }

    constructor(
        routeId: Int?,
        customerId: Int?,
        hourPlan: Date?,
        hourBeg: Date?,
        hourEnd: Date?,
        status: Int?,
        annexed: Boolean?,
        remarks: String?,
        mileage: Int?,
        routeKindId: Int?,
        contactId: Int?
    ) : this(_entity) {
        // Uses the same RouteId plus CustomerId keys that find and getVisit search by.
        var identity = EntityIdentity()
        identity.addValue("RouteId", routeId)
        identity.addValue("CustomerId", customerId)
        setIdentity(identity)
        _routeId = routeId
        _customerId = customerId
        _hourPlan = hourPlan
        _hourBeg = hourBeg
        _hourEnd = hourEnd
        _status = status
        _annexed = annexed
        _remarks = remarks
        _mileage = mileage
        _routeKindId = routeKindId
        _contactId = contactId
        previousHourPlan = Cloner.clone(_hourPlan)
        val intCustomerId = _customerId

        // A failed lookup goes to ExceptionHandler and leaves customer null, so the constructor
        // still completes. Unlike setCustomerId, this path uses findOld and does not copy
        // routeKindId.
        if (intCustomerId != null) {
            try {
                this.customer = Customer.findOld(intCustomerId)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    private fun setDefaults() {
        _status = RouteDetailStatus.NotCommenced.value
        _hourPlan = Date()
        _annexed = false
    }

    fun getRouteId(): Int? {
        return _routeId
    }

    @Throws(Exception::class)
    fun setRouteId(value: Int?) {
        _routeId = value
        onPropertyChange("RouteId", _routeId)
        modified()
    }

    fun getCustomerId(): Int? {
        return _customerId
    }

    @Throws(Exception::class)
    fun setCustomerId(value: Int?) {
        // The change flag is taken before assigning, so setting the same id again skips the
        // customer reload. handleCustomerIdChange runs before the CustomerId notification, so any
        // RouteKindId change it makes is announced first.
        val change = _customerId != value
        _customerId = value
        handleCustomerIdChange(change)
        onPropertyChange("CustomerId", _customerId)
        modified()
    }

    fun getHourPlan(): Date? {
        return _hourPlan
    }

    @Throws(Exception::class)
    fun setHourPlan(value: Date?) {
        _hourPlan = value
        onPropertyChange("HourPlan", _hourPlan)
        modified()

    }

    fun getHourBeg(): Date? {
        return _hourBeg
    }

    @Throws(Exception::class)
    fun setHourBeg(value: Date?) {
        _hourBeg = value
        onPropertyChange("HourBeg", _hourBeg)
        modified()
    }

    fun getHourEnd(): Date? {
        return _hourEnd
    }

    @Throws(Exception::class)
    fun setHourEnd(value: Date?) {
        _hourEnd = value
        onPropertyChange("HourEnd", _hourEnd)
        modified()
    }

    fun getStatus(): Int? {
        return _status
    }

    @Throws(Exception::class)
    fun setStatus(value: Int?) {
        _status = value
        onPropertyChange("Status", _status)
        modified()
    }

    fun isAnnexed(): Boolean? {
        return _annexed
    }

    @Throws(Exception::class)
    fun setisAnnexed(value: Boolean?) {
        _annexed = value
        onPropertyChange("Annexed", _annexed)
        modified()
    }

    /**
     * Identyfikator kontaktu osoby w powiązanej ze szczegółem klienta.
     */
    fun getContactId(): Int? {
        return _contactId
    }

    @Throws(Exception::class)
    fun setContactId(value: Int?) {
        // When a contact is found, handleContactIdChange calls this setter again with the found
        // id. If that id is equal, the nested call sees no change and stops after its own
        // notification.
        val change = _contactId != value
        _contactId = value
        handleContactIdChange(change)
        onPropertyChange("ContactId", _contactId)
        modified()
    }

    /**
     * Metoda wywoływana podczas zmiany kontaktu osoby.
     */
    @Throws(Exception::class)
    private fun handleContactIdChange(change: Boolean) {
        // A null or unchanged id skips the lookup and keeps the cached customerContact; a lookup
        // that finds nothing caches null.
        if (_contactId != null&& change) {
            val foundInfo = CustomerContact.find(_contactId!!)
            customerContact = foundInfo
            if(foundInfo!=null) {
                this.setContactId(foundInfo.contactId)
            }
        }
    }

    /**
     * Uwagi per osoba klienta związana z RouteDetail - nd
     */
    @Throws(Exception::class)
    fun getContactRemarks(contactId: Int?): String? {
        // A null contactId is written into the SQL as null, and in SQL nothing compares equal to
        // null. IfNull turns a NULL Remarks into an empty string, so a contact without remarks
        // gives "" rather than null. Any non-String result gives null.
        val result =
            DatabaseQueryHelper.ExecuteScalar("SELECT IfNull(Remarks,'') FROM dbo_CustomerContact WHERE ContactId=$contactId")
        return if (result is String) {
            result
        } else null
    }

    /**
     * Nazwa+nazwisko osoby w powiązanej ze szczegółem klienta - nd
     */
    @Throws(Exception::class)
    fun getContactName(contactId: Int?): String? {
        // In SQL a NULL on either side of || makes the whole concatenation NULL, so a contact with
        // FirstName "A" and no LastName gives "" through IfNull, not "A ".
        val result =
            DatabaseQueryHelper.ExecuteScalar("SELECT IfNull(FirstName||' '||LastName,'') FROM dbo_CustomerContact WHERE ContactId=$contactId")
        return if (result is String) {
            result
        } else null
    }

    @Throws(Exception::class)
    fun getPhoneNo(contactId: Int?): String? {
        // This query and the next two have no IfNull, so a NULL column is not turned into an empty
        // string; any non-String result is returned as null.
        val result =
            DatabaseQueryHelper.ExecuteScalar("SELECT PhoneNo FROM dbo_CustomerContact WHERE ContactId=$contactId")
        return if (result is String) {
            result
        } else null
    }

    @Throws(Exception::class)
    fun getCellPhoneNo(contactId: Int?): String? {
        val result =
            DatabaseQueryHelper.ExecuteScalar("SELECT CellPhoneNo FROM dbo_CustomerContact WHERE ContactId=$contactId")
        return if (result is String) {
            result
        } else null
    }

    @Throws(Exception::class)
    fun getEmail(contactId: Int?): String? {
        val result =
            DatabaseQueryHelper.ExecuteScalar("SELECT Email FROM dbo_CustomerContact WHERE ContactId=$contactId")
        return if (result is String) {
            result
        } else null
    }

    /**
     * Uwagi do wizyty dla RouteDetail
     */
    fun getRemarks(): String? {
        return _remarks
    }

    @Throws(Exception::class)
    fun setRemarks(value: String?) {
        _remarks = value
        onPropertyChange("Remarks", _remarks)
        modified()
    }

    fun getMileage(): Int? {
        return _mileage
    }

    @Throws(Exception::class)
    fun setMileage(value: Int?) {
        _mileage = value
        onPropertyChange("Mileage", _mileage)
        modified()
    }

    fun getRouteKindId(): Int? {
        return _routeKindId
    }

    @Throws(Exception::class)
    fun setRouteKindId(value: Int?) {
        _routeKindId = value
        onPropertyChange("RouteKindId", _routeKindId)
        modified()

    }

    /**
     * Rozpoczecie wykonywania wizyty.
     */
    @Throws(Exception::class)
    fun start() {
        // A null status is looked up as getStatus(0). NotCommenced stamps hourBeg with the current
        // time on the planned day. Finished resumes the visit, keeping the earlier hourBeg and
        // clearing hourEnd. Any other status throws LibraryException before anything changes.
        val routeStatus = RouteDetailStatus.getStatus(getStatus() ?: 0)
        when (routeStatus) {
            RouteDetailStatus.NotCommenced -> {
                setStatus(RouteDetailStatus.Commenced.value)
                updateHourBeg()
                setHourEnd(null)
            }
            RouteDetailStatus.Finished -> {
                setStatus(RouteDetailStatus.Commenced.value)
                setHourEnd(null)
            }
            else -> {
                throw LibraryException("Nie można rozpocząć wizyty w tym statusie.")
            }
        }
    }

    /**
     * Uaktualnienie dat wizyty
     */
    @Throws(Exception::class)
    private fun updateHourBeg() {
        // Keeps the day of hourPlan and takes the hour and minute from the clock, with seconds and
        // milliseconds cleared. AM_PM is set after HOUR_OF_DAY, so Calendar resolves the time from
        // HOUR plus AM_PM, and a lenient HOUR accepts 0-23: a plan at 09:00 with the clock at
        // 14:37:52 gives 14:37:00.000 on the plan's day. A null hourPlan makes the calendar.time
        // assignment throw.
        val currentDate = Date()
        val calendar = GregorianCalendar.getInstance()
        calendar.time = this.getHourPlan()
        calendar[Calendar.MILLISECOND] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MINUTE] = currentDate.minutes
        calendar[Calendar.HOUR] = currentDate.hours
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.AM_PM] = 0
        val changeDate = calendar.time
        setHourBeg(changeDate)
    }

    @Throws(Exception::class)
    private fun updateHourEnd() {
        // Same calculation as updateHourBeg, with the result stored in hourEnd.
        val currentDate = Date()
        val calendar = GregorianCalendar.getInstance()
        calendar.time = this.getHourPlan()
        calendar[Calendar.MILLISECOND] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MINUTE] = currentDate.minutes
        calendar[Calendar.HOUR] = currentDate.hours
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.AM_PM] = 0
        val changeDate = calendar.time
        setHourEnd(changeDate)
    }

    /**
     * Zakończenie wizyty
     */
    @Throws(Exception::class)
    fun finish() {

        // The mode comes from DayReport_ON_OFF, with 3 as the default; only values 2 and 4 turn on
        // the day comparison below.
        val routeStatus = RouteDetailStatus.getStatus(getStatus() ?: 0)
        val dayReportMode : Int = ParameterManager.getInteger(ParameterType.DayReport_ON_OFF,3)

        when (routeStatus) {
            // Finishing a visit that was never started marks it LockNoVisit and sets hourBeg equal
            // to hourEnd, so the visit has zero length.
            RouteDetailStatus.NotCommenced -> {
                setStatus(RouteDetailStatus.LockNoVisit.value)
                updateHourEnd()
                setHourBeg(getHourEnd())
            }
            RouteDetailStatus.Commenced -> {
                if(dayReportMode == 2 || dayReportMode == 4){
                    // The current day report is reloaded by id. With no current report, or when
                    // the reload finds nothing, a fresh DayReport() is used, and its reportDate
                    // decides the comparison.
                    val dr = Application.getInstance().application.currentDayReport

                    var currentDayReport : DayReport = DayReport()

                    if(dr != null){
                        currentDayReport = DayReport.find(dr.dayReportId) ?: DayReport()
                    }

                    val reportDate = currentDayReport.reportDate
                    // On API 26 and above, a null reportDate or a null hourPlan gives Finished.
                    // The older branch treats a single null as a different day and gives
                    // ClosedOffPlan.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val reportDateLocal = reportDate?.toInstant()?.atZone(ZoneId.systemDefault())?.toLocalDate()
                        val hourPlanLocal = getHourPlan()?.toInstant()?.atZone(ZoneId.systemDefault())?.toLocalDate()

                        if(reportDateLocal != null && hourPlanLocal != null && !reportDateLocal.isEqual(hourPlanLocal)){
                            setStatus(RouteDetailStatus.ClosedOffPlan.value)
                        } else {
                            setStatus(RouteDetailStatus.Finished.value)
                        }
                    } else {
                        // Below API 26 both Dates are cut to midnight of their day and compared. A
                        // planned day that differs from the report day gives ClosedOffPlan, and two
                        // nulls give Finished.
                        val reportDay = currentDayReport.reportDate?.let { GenRouteDate(it) }
                        val hourPlanDay = getHourPlan()?.let { GenRouteDate(it) }
                        if(reportDay != hourPlanDay) {
                            setStatus(RouteDetailStatus.ClosedOffPlan.value)
                        } else {
                            setStatus(RouteDetailStatus.Finished.value)
                        }
                    }
                } else {
                    setStatus(RouteDetailStatus.Finished.value)
                }

                // hourEnd is stamped after the status is chosen, in every Commenced outcome;
                // hourBeg stays as start set it.
                updateHourEnd()
            }
            else -> {
                throw LibraryException("Nie można zakończyć wizyty w tym statusie.")
            }
        }
    }

    /**
     * Zakończenie wizyty ze statusem Niewykonana
     */
    @Throws(Exception::class)
    fun finishLockNoVisit() {
        // Unlike finish, there is no status check: any status, Finished included, becomes
        // LockNoVisit, and hourBeg is kept.
        setStatus(RouteDetailStatus.LockNoVisit.value)
        updateHourEnd()
    }

    @Throws(Exception::class)
    fun save() {
        // save only resolves route through manageRoute.
        this@RouteDetail.manageRoute()
    }

    /**
     * Metoda odpowiedzialna za połączenie obiektu routedetail z obiektem route.
     */
    @Throws(Exception::class)
    private fun manageRoute() {
        // A route that is already attached is kept, and without an hourPlan no route is resolved.
        if (this.route == null) {
            val hourPlan: Date? = this.getHourPlan()
            if (hourPlan != null) {
                val route: Route? =
                    Route.find(SysUtils.getDateWithoutTime(hourPlan), RouteContext.Route)
                if (route != null) {
                    // If the visit is not stored yet and its customer is already on that day's
                    // route, a separate new Route for the same day is made instead of reusing the
                    // found one. A stored visit, or a customer not yet on the route, joins the
                    // found route.
                    if (getState() === EntityState.New && route.hasCustomerInside(
                            this.getCustomerId()
                        )
                    ) {
                        this.route = Route()
                        this.route?.setDefaults()
                        this.route?.routeDate = GenRouteDate(hourPlan)
                    } else {
                        this.route = route
                    }
                } else {
                    // findRoute with createIfNotExists=true looks up the day key again and makes a
                    // new Route when none exists, so route is always set here.
                    this.route = findRoute(hourPlan, true)
                }
            }
        }
    }

    /**
     * Wykonywana jest powyższa metoda podczas zmiany CustomerId.
     */
    @Throws(LibraryException::class, Exception::class)
    private fun handleCustomerIdChange(change: Boolean) {
        // Only a non-null, changed id reloads customer. When the lookup returns null, customer
        // becomes null and routeKindId keeps its old value. A found customer overwrites
        // routeKindId through setRouteKindId, which fires its own notification.
        if (_customerId != null && change) {
            customer = Customer.find(_customerId!!)
            if (customer != null) {
                setRouteKindId(customer!!.routeKindId)
            }
        }
    }

    @Throws(java.lang.Exception::class)
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        // Resources are read from the application on every call. CustomerId, HourPlan and
        // RouteKindId get the checks below with labels from string resources; any other name goes
        // to the base class.
        res = Application.getInstance().application.resources
        when (propertyName) {
            "CustomerId" -> return EntityValidationHelper.validateId(
                propertyName,
                res!!.getString(R.string.CustomerLabel),
                _customerId,
                true
            )
            "HourPlan" -> return EntityValidationHelper.validateDate(
                propertyName,
                _hourPlan,
                null,
                true,
                res!!.getString(R.string.RequiredDateErrorMessage),
                null,
                true
            )
            "RouteKindId" -> return EntityValidationHelper.validateId(
                propertyName,
                res!!.getString(R.string.RouteKindLabel),
                _routeKindId,
                true
            )
        }
        return super.getValidateInfo(propertyName)
    }

    /**
     * Ustalenie czau wizytowania
     */
    @Throws(Exception::class)
    private fun setVisitInterval() {
        // Resets to 5:00 before parsing, so a missing, empty or single-part RoutePlanHourStart
        // leaves that default.
        this._startHour = 5
        this._startMinute = 0

        var startVisitDate: String? = ParameterManager.getString(ParameterType.RoutePlanHourStart)
        if (startVisitDate == null) startVisitDate = ""
        if (startVisitDate.isNotEmpty()) {
            // Only the first two parts are read: "07:30" and "07:30:00" both give 7 and 30, while
            // "7" keeps 5:00. A non-numeric part makes toInt throw NumberFormatException out of
            // the constructor.
            val hourParts = startVisitDate.split(":").toTypedArray()
            if (hourParts.size >= 2) {
                _startHour = hourParts[0].toInt()
                _startMinute = hourParts[1].toInt()
            }
        }
        // A zero increment falls back to 15 minutes; any other value, negative ones included, is
        // used as it is.
        _hourIncrement = ParameterManager.getInteger(ParameterType.RoutePlanHourIncrement, 15)
        if (_hourIncrement == 0) {
            _hourIncrement = 15
        }
    }

    /**
     * Zwraca kolejny czas wizyty
     */
    @Throws(LibraryException::class, Exception::class)
    fun getNextVisitDate(currentDayDate: Date): Date {
        // The day's start time is built from _startHour and _startMinute on a clone of
        // currentDayDate, with seconds cleared. findByDate looks for a visit planned at that time.
        // If there is none, or the repository gives no last visit date, the start time itself is
        // returned.
        val dateToCheck = Cloner.clone(currentDayDate)
            ?: currentDayDate

        dateToCheck.setHours(_startHour)
        dateToCheck.setMinutes(_startMinute)
        dateToCheck.setSeconds(0)

        val lastRoute: RouteDetail? = findByDate(dateToCheck)
        if (lastRoute == null) {
            val nextVisitDate = Cloner.clone(currentDayDate)
                ?: currentDayDate
            nextVisitDate.setHours(_startHour)
            nextVisitDate.setMinutes(_startMinute)
            nextVisitDate.setSeconds(0)
            return nextVisitDate
        }

        val lastHourPlan: Date? = RouteDetailRepository(null).getLastVisitDate(lastRoute)
        if (lastHourPlan == null) {
            val nextVisitDate = Cloner.clone(currentDayDate)
                ?: currentDayDate
            nextVisitDate.setHours(_startHour)
            nextVisitDate.setMinutes(_startMinute)
            nextVisitDate.setSeconds(0)
            return nextVisitDate
        }

        // Otherwise the next slot is the last visit time plus _hourIncrement minutes, with seconds
        // and milliseconds cleared: with a start of 08:00, a step of 15 and a last visit at 10:40,
        // the result is 10:55.
        val calendar = GregorianCalendar.getInstance()
        calendar.setTime(lastHourPlan)
        calendar[Calendar.MILLISECOND] = 0
        calendar[Calendar.SECOND] = 0
        calendar.add(Calendar.MINUTE, _hourIncrement)
        return calendar.getTime()
    }

    companion object {
        /**
         * Shared Entity of type RouteDetail that the constructors pass to the base class.
         */
        private val _entity: Entity = Entity(EntityType.RouteDetail.value)

        const val RouteDetailStatusNew = "Nieznany status"
        const val RouteDetailStatusNotCommenced = "Zaplanowana"
        const val RouteDetailStatusCommenced = "Rozpoczęta"
        const val RouteDetailStatusFinished = "Wykonana"
        const val RouteDetailStatusLockNoVisit = "Niewykonana"
        const val RouteDetailStatusFinishedOffPlan = "Zamknięta poza planem"

        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun find(routeId: Int?, customerId: Int?): RouteDetail? {
            // Looks up by the same RouteId plus CustomerId identity that the full constructor
            // builds.
            val repository = RouteDetailRepository(null)
            val identity = EntityIdentity()
            identity.addValue("RouteId", routeId)
            identity.addValue("CustomerId", customerId)
            return repository.find(identity) as RouteDetail?
        }

        @JvmStatic
        @Throws(Exception::class)
        fun createNewRouteDetail(currentDayDate: Date): RouteDetail {
            // Uses the no-argument constructor so the interval parameters are loaded before the
            // next slot is computed; status and annexed keep their defaults.
            val newRouteDetail = RouteDetail()
            newRouteDetail.setHourPlan(newRouteDetail.getNextVisitDate(currentDayDate))
            return newRouteDetail
        }

        /**
         * zwraca wizyte dla wskazanego klienta i dnia. Jeśli wizyta nie istnieje i creatIfNotExists=true, to zostanie utworzony obiekt i zwrócony.
         * !!! Jeśli creatIfNotExists = false, a wizyta nie istnieje to zostanie zwrócona null.
         */
        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun getVisit(
            visitDate: Date,
            customer: Customer,
            createIfNotExists: Boolean
        ): RouteDetail? {
            var routeDetail: RouteDetail? = null
            val customerId = customer.customerId
            // With createIfNotExists=false, a day without a route returns null. A route with a
            // null routeId skips the lookup, so a new visit is built whenever creation is allowed.
            val route = findRoute(visitDate, createIfNotExists)
            if (route != null && route.routeId != null) {
                val repository = RouteDetailRepository(null)
                val identity = EntityIdentity()
                identity.addValue("RouteId", route.routeId)
                identity.addValue("CustomerId", customerId)
                routeDetail = repository.find(identity) as RouteDetail?
            }
            if (createIfNotExists) {
                if (null == routeDetail) {
                    // setCustomerId loads the customer and copies its routeKindId, which
                    // setRouteKindId below sets again. hourPlan keeps the hour and minute of
                    // visitDate with seconds and milliseconds cleared, while hourBeg copies
                    // visitDate unchanged.
                    routeDetail = RouteDetail()
                    routeDetail.setCustomerId(customerId)
                    val calendar = GregorianCalendar.getInstance()
                    calendar.time = visitDate
                    calendar[Calendar.MILLISECOND] = 0
                    calendar[Calendar.SECOND] = 0
                    val changeDate = calendar.time
                    changeDate.seconds = 0
                    routeDetail.setHourPlan(changeDate)
                    routeDetail.setHourBeg(Cloner.clone(visitDate))
                    ////    Ustawienia domyślnego stausu wizyty.
                    routeDetail.setStatus(RouteDetailStatus.NotCommenced.value)
                    routeDetail.setRouteKindId(Cloner.clone(customer.routeKindId))
                    // The default contact is the customer's row with IsDefault=1, and a result
                    // that is not an Int gives no contact. Setting it runs the contact lookup
                    // inside setContactId.
                    val defaultContact: Any? =
                        DatabaseQueryHelper.ExecuteScalar("SELECT ContactId FROM dbo_CustomerContact WHERE IsDefault=1 AND CustomerId=$customerId")
                    routeDetail.setContactId(if (defaultContact is Int) defaultContact else null)
                    routeDetail.setisAnnexed(false)
                }
                // The route is attached to a found visit as well as to a new one, but only when
                // createIfNotExists is true.
                routeDetail.route = route
            }
            return routeDetail
        }

        /**
         * zwraca taką samą wartość Date ale z wyzerowanymi milisekundami, godzinami, minutami i sekundami. Generuje ID dnia.
         */
        @JvmStatic
        fun GenRouteDate(date: Date): Date {
            // Clears every time field in the default time zone, so 14:37:52.120 gives 00:00:00.000
            // of the same day. findRoute, finish and isHourBusyOnDate use the result as the day
            // key.
            val calendar = GregorianCalendar.getInstance()
            calendar.time = date
            calendar[Calendar.MILLISECOND] = 0
            calendar[Calendar.SECOND] = 0
            calendar[Calendar.MINUTE] = 0
            calendar[Calendar.HOUR] = 0
            calendar[Calendar.HOUR_OF_DAY] = 0
            calendar[Calendar.AM_PM] = 0
            return calendar.time
        }

        /**
         * Pobiera obiekt/plan trasy A jeśli go nie ma to zwraca null / tworzy i zwraca pusty jesli createIfNotExists=true
         *
         * @param createIfNotExists - flaga podawana przez funkcję wywołującą.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun findRoute(visitDate: Date, createIfNotExists: Boolean): Route? {
            // A new Route is not stored here; it only gets its defaults and the day key as
            // routeDate.
            val routeDate = GenRouteDate(visitDate)
            val routeRepository = RouteRepository(null)
            val routeIdentity = EntityIdentity()
            routeIdentity.addValue("RouteDate", routeDate)
            var route = routeRepository.find(routeIdentity) as Route?
            if (route == null && createIfNotExists) {
                route = Route()
                route.setDefaults()
                route.routeDate = routeDate
            }
            return route
        }

        /**
         * Sprawdzenie, czy RouteDetail o podanym identyfikatorze klienta i dacie wizyty już istnieje w rejestrze RouteDetail
         *
         * @param routeDetail element szczegółu planu tras
         */
        @JvmStatic
        @Throws(Exception::class)
        fun isRouteDetailExists(routeDetail: RouteDetail): Boolean {
            // Only visits that are not stored yet are checked, by planned day and customer; a
            // stored visit returns false.
            if (routeDetail.state === EntityState.New) {
                val newRouteDate: Date? = Cloner.clone(routeDetail.getHourPlan())
                val customerId: Int? = routeDetail.getCustomerId()
                return RouteDetailRepository(null).isRouteDetailExists(
                    SysUtils.getDateWithoutTime(newRouteDate),
                    customerId
                )
            }
            return false
        }

        /**
         * Metoda sprawdza czy można utworzyć wizytę na dany dzień. Pobiera PlanTrasy i sprawdza czy nie występuje
         * sytuacja, gdzie !IsNull i IsApproved = false.
         * Wykonywana dla wizyt typu RouteDetail.
         *
         * @param errorMessage komunikaty zwracane do użytkownika.
         * @return true/false
         */
        @JvmStatic
        @Throws(Exception::class)
        fun canCreateVisit(routeDetailDate: Date, errorMessage: StringBuffer): Boolean {
            // The check applies only to the MobileTrader variant and can be switched off with
            // RouteControlDisabled; both of these cases return true without touching errorMessage.
            if (Variant.getVariant() !== ApplicationVariant.MobileTrader) {
                return true
            }

            val routeControlDisabled: Boolean =
                ParameterManager.getBoolean(ParameterType.RouteControlDisabled)
            if (routeControlDisabled) {
                return true
            }

            val routeRepository = RouteRepository(null)
            val route: Route? = routeRepository.find(
                EntityIdentity(
                    "RouteDate", SysUtils.getDateWithoutTime(
                        routeDetailDate
                    )
                )
            ) as Route?
            var routeExists = true
            // Messages are appended after any earlier text. A missing route adds the no-route
            // message, and a route with isApproved false or null adds the not-approved message;
            // both cases return false.
            if (route == null) {
                errorMessage.append(Application.getInstance().application.resources.getString(R.string.NoRouteForDateMessage))
                routeExists = false
            }
            if (routeExists && route != null) {
                if (route.isApproved != true) {
                    errorMessage.append(Application.getInstance().application.resources.getString(R.string.RouteNotApprovedMessage))
                    return false
                }
            }
            return routeExists
        }

        /**
         * Wyszukuje wizytę zaplanowaną na podaną datę i godzinę.
         */
        @JvmStatic
        @Throws(LibraryException::class, Exception::class)
        fun findByDate(roueDate: Date): RouteDetail? {
            // The identity holds HourPlan as text with milliseconds cleared, so seconds stay part
            // of the value searched for: 08:00:30 is not the same key as 08:00:00. The text is
            // formatted in the default time zone.
            val repository = RouteDetailRepository(null)
            val identity = EntityIdentity()
            val calendar = Calendar.getInstance()
            calendar.time = roueDate;   // Do aktualnie odczytanej godziny.
            calendar.set(Calendar.MILLISECOND, 0)

            val changedDate = calendar.time // Wartość aktualnej godziny rozpoczęcia wizyty z którą porównujemy.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
            val date = sdf.format(changedDate)
            identity.addValue("HourPlan", date)
            return repository.find(identity) as RouteDetail?
        }

        @Throws(Exception::class)
        fun isHourBusyOnDate(hourPlan: Date, customerId: Int?): Boolean {
            // Passes the day key plus the hour and minute of hourPlan, so seconds are not part of
            // the check.
            val newHourPlan: Date
            newHourPlan = GenRouteDate(hourPlan)
            return RouteDetailRepository(null).isHourBusyOnDate(
                newHourPlan,
                hourPlan.hours,
                hourPlan.minutes,
                customerId
            )
        }
    }


}
