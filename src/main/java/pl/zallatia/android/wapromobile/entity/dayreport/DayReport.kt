/*
 * Holds a day report as a persistence entity: the report date, start and stop odometer readings,
 * and car-changed and closed flags, with setters that raise property-change notifications and mark
 * the entity modified. A new report is set up through setDefaults, which dates it today and loads
 * the last closed report, whose stop mileage becomes the lower limit for today's start.
 * getLastReportInfo reloads that report for an existing one. Changing the report date rebuilds
 * summary strings from route visits and financial document sums. getValidateInfo checks single
 * fields, while canSave runs the whole-report checks for opening or closing the day.
 */
package pl.zallatia.android.wapromobile.entity.dayreport

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Validation.PropertyValidation
import ZallaTia.Common.ValueFormatter
import android.content.res.Resources
import java.math.BigInteger
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.EntityValidationHelper
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteDetailStatus
import pl.zallatia.android.wapromobile.repository.dayreport.DayReportRepository
import pl.zallatia.android.wapromobile.repository.document.FinancialDocumentRepository

class DayReport : BasePersistanceEntityElement {
    /**
     * The underscore JVM names keep these accessors from clashing with the Java-style getter and
     * setter methods of the same signature declared below. The same applies to the property
     * wrappers that follow.
     */
    @JvmName("getRoute_") fun getRoute(): Route? = route
    @JvmName("setRoute_") fun setRoute(value: Route?) { route = value }
    var isClosed: Boolean?
        @JvmName("isClosed_") get() = isClosed()
        @JvmName("isClosed_") set(value) { setisClosed(value) }
    var dayReportId: Int?
        @JvmName("dayReportId_") get() = getDayReportId()
        @JvmName("dayReportId_") set(value) { setDayReportId(value) }
    var userId: Int?
        @JvmName("userId_") get() = getUserId()
        @JvmName("userId_") set(value) { setUserId(value) }
    var reportDate: Date?
        @JvmName("reportDate_") get() = getReportDate()
        @JvmName("reportDate_") set(value) { setReportDate(value) }
    var mileageStart: Int?
        @JvmName("mileageStart_") get() = getMileageStart()
        @JvmName("mileageStart_") set(value) { setMileageStart(value) }
    var mileageStop: Int?
        @JvmName("mileageStop_") get() = getMileageStop()
        @JvmName("mileageStop_") set(value) { setMileageStop(value) }

    constructor(entity: Entity) : super(entity) {}

    /**
     * Every instance built this way shares the single DayReport Entity created in the companion
     * init.
     */
    constructor() : this(_entity) {}

    /**
     * Only the seven-argument constructor and handleReportDateChange fill this. While it is null,
     * validation messages fall back to empty strings.
     */
    private var res: Resources? = null

    private var _dayReportId: Int? = null
    private var _userId: Int? = null
    private var _reportDate: Date? = null
    private var _mileageStart: Int? = null
    private var _mileageStop: Int? = null
    private var _carChanged: Boolean? = null
    /**
     * Set by setDefaults and getLastReportInfo. When it is null, the report-date validation and
     * the three-day gap check are skipped.
     */
    private var previousDayReport: DayReport? = null
    private var _closed: Boolean? = null
    /**
     * Assigned only in setDefaults. It is the stop mileage of the last closed report, or 0.
     */
    var previousDayMileageStop: Int? = null
        private set
    private var _infoZaplanowanych: String? = null
    private var _infoWykonanych: String? = null
    private var _infoStanKasy: String? = null
    /**
     * The init block declared below runs after this initializer, so the MileageCounter parameter
     * overrides this default. If reading the parameter throws, the value stays true.
     */
    private var _checkMileage: Boolean? = true
    var route: Route? = null

    constructor(dayReportId: Int?, userId: Int?, reportDate: Date?, mileageStart: Int?, mileageStop: Int?, carChanged: Boolean?, closed: Boolean?) : this(_entity) {
        res = Application.getInstance().getApplication().resources
        this._dayReportId = dayReportId
        this._userId = userId
        this._reportDate = reportDate
        this._mileageStart = mileageStart
        this._mileageStop = mileageStop
        this._carChanged = carChanged
        this._closed = closed
    }

    init {
        try {
            _checkMileage = ParameterManager.getBoolean(ParameterType.MileageCounter)
        } catch (e: Exception) {
            _checkMileage = true
            e.printStackTrace()
        }
    }

    /**
     * Prepares a brand-new report: today at midnight, the logged-in user, and not closed. Because
     * setReportDate runs here, the summary strings are rebuilt as well.
     */
    fun setDefaults() {
        val calendar = GregorianCalendar()
        calendar.time = Date()
        // HOUR, AM_PM and HOUR_OF_DAY are all cleared so that no 12-hour field can push the time
        // back past midnight.
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0)
        calendar.set(GregorianCalendar.HOUR, 0)
        calendar.set(GregorianCalendar.MINUTE, 0)
        calendar.set(GregorianCalendar.SECOND, 0)
        calendar.set(GregorianCalendar.MILLISECOND, 0)
        calendar.set(GregorianCalendar.AM_PM, 0)

        setReportDate(calendar.getTime())
        this._userId = ApplicationContext.getInstance().applicationInfo.userId
        this._carChanged = false
        this._closed = false

        this.previousDayReport = DayReport.getLastDayReport(DayReportStatus.Closed)

        // With mileage checking on, a previous stop of 45210 becomes the minimum start. With it
        // off, all readings are zeroed, so the mileage checks compare against 0.
        if (_checkMileage == true) {
            if (previousDayReport != null) {
                this.previousDayMileageStop = previousDayReport!!.getMileageStop()
            } else {
                this.previousDayMileageStop = 0
            }
        } else {
            this._mileageStart = 0
            this._mileageStop = 0
            this.previousDayMileageStop = 0
        }
    }

    /**
     * Refreshes the previous closed report and forces the summary strings to be rebuilt even
     * though the date did not change.
     */
    fun getLastReportInfo() {
        this.previousDayReport = DayReport.getLastDayReport(DayReportStatus.Closed)
        this.handleReportDateChange(true)
    }

    fun getDayReportId(): Int? {
        return _dayReportId
    }

    fun setDayReportId(dayReportId: Int?) {
        this._dayReportId = dayReportId
        onPropertyChange("DayReportId", dayReportId)
        modified()
    }

    fun getUserId(): Int? {
        return _userId
    }

    fun setUserId(userId: Int?) {
        this._userId = userId
        onPropertyChange("UserId", userId)
        modified()
    }

    fun getReportDate(): Date? {
        return _reportDate
    }

    /**
     * Counts as a change when null becomes a date, when a date becomes null, or when two dates
     * differ in compareTo. Both null counts as no change. The summaries are rebuilt before
     * listeners are notified.
     */
    fun setReportDate(reportDate: Date?) {
        var isDateChanged = false
        if (_reportDate == null) {
            if (reportDate != null)
                isDateChanged = true
        } else if (reportDate != null) {
            if (_reportDate!!.compareTo(reportDate) != 0) {
                isDateChanged = true
            }
        } else {
            isDateChanged = true
        }

        this._reportDate = reportDate
        this.handleReportDateChange(isDateChanged)
        onPropertyChange("ReportDate", _reportDate)
        modified()
    }

    /**
     * Does nothing when the date is null or unchanged. With no current day report in the
     * application, it shows the planned visit count for the date. Otherwise it shows end-of-day
     * figures.
     */
    private fun handleReportDateChange(isDateChanged: Boolean) {
        if (_reportDate != null) {
            if (isDateChanged) {
                val application = Application.getInstance().getApplication()
                res = application.resources
                if (application.currentDayReport == null) {
                    setInfoZaplanowanych(String.format(res!!.getString(R.string.DRStartDayInfo), Route.getPlannedVisitInDate(_reportDate)))
                } else {
                    val infoWykonanych = getCountVisit(RouteDetailStatus.Finished)
                    var zaplanowane = 0

                    route?.let {
                        if (it.routeDetails != null)
                            // The planned count is the number of route details, or 0 when there is
                            // no route or no detail list.
                            zaplanowane = it.routeDetails.size
                    }

                    setInfoZaplanowanych(String.format(res!!.getString(R.string.DREndDayInfoZaplanowanych), zaplanowane))
                    setInfoWykonanych(String.format(res!!.getString(R.string.DREndDayInfoWykonanych), infoWykonanych))
                    // The cash balance is the Kp sum minus the Kw sum for the current date-time.
                    // For example, 1500.0 minus 400.0 gives 1100.0, formatted with the "C" format.
                    setInfoStanKasy(String.format(res!!.getString(R.string.DREndDayInfoStanKasy), ValueFormatter.getStringValue(getRouteKpValue() - getRouteKwValue(), "C")))
                }
            }
        }
    }

    fun getMileageStart(): Int? {
        return _mileageStart
    }

    fun setMileageStart(mileageStart: Int?) {
        this._mileageStart = mileageStart
        onPropertyChange("MileageStart", mileageStart)
        modified()
    }

    fun getMileageStop(): Int? {
        return _mileageStop
    }

    fun setMileageStop(mileageStop: Int?) {
        this._mileageStop = mileageStop
        onPropertyChange("MileageStop", mileageStop)
        modified()
    }

    fun getInfoZaplanowanych(): String? {
        return _infoZaplanowanych
    }

    fun setInfoZaplanowanych(infoZaplanowanych: String?) {
        this._infoZaplanowanych = infoZaplanowanych
        onPropertyChange("InfoZaplanowanych", infoZaplanowanych)
        modified()
    }

    fun getInfoWykonanych(): String? {
        return _infoWykonanych
    }

    fun setInfoWykonanych(infoWykonanych: String?) {
        this._infoWykonanych = infoWykonanych
        onPropertyChange("InfoWykonanych", infoWykonanych)
        modified()
    }

    fun getInfoStanKasy(): String? {
        return _infoStanKasy
    }

    fun setInfoStanKasy(infoStanKasy: String?) {
        this._infoStanKasy = infoStanKasy
        onPropertyChange("InfoStanKasy", infoStanKasy)
        modified()
    }

    fun isCarChanged(): Boolean? {
        return _carChanged
    }

    fun setisCarChanged(carChanged: Boolean?) {
        this._carChanged = carChanged
        onPropertyChange("isCarChanged", carChanged)
        modified()
    }

    fun isClosed(): Boolean? {
        return _closed
    }

    fun setisClosed(closed: Boolean?) {
        this._closed = closed
        onPropertyChange("isClosed", closed)
        modified()
    }

    /**
     * Returns null when isConnectionAvailable rejects the property. It also returns null for
     * properties other than the three checked here, including ReportDate when there is no previous
     * report.
     */
    override fun getValidateInfo(propertyName: String): PropertyValidation? {
        var validationResult: PropertyValidation? = null
        if (isConnectionAvailable(propertyName)) {
            if (previousDayReport != null) {
                if (propertyName == "ReportDate") {
                    // The date must be strictly after the previous closed report's date. An
                    // earlier date and an equal date each return their own error.
                    if (_reportDate!!.compareTo(previousDayReport!!.getReportDate()) < 0) {
                        val errorMessage = res?.getString(R.string.DREarlierDateErrorMessage) ?: ""
                        return EntityValidationHelper.getErrorValidation(propertyName, errorMessage)
                    }

                    if (_reportDate!!.compareTo(previousDayReport!!.getReportDate()) == 0) {
                        val errorMessage = res?.getString(R.string.DRDayExistsErrorMessage) ?: ""
                        return EntityValidationHelper.getErrorValidation(propertyName, errorMessage)
                    }

                    return EntityValidationHelper.getCorrectValidation(propertyName)
                }
            }

            if (propertyName == "MileageStart") {
                // The minimum start is the previous day's stop, unless mileage checking is off or
                // the car was changed, in which case it is 0. For example, a previous stop of
                // 45210 makes the minimum start 45210.
                val minimum = if (_checkMileage == true && _carChanged != true) previousDayMileageStop else 0
                // The value is converted to BigInteger for validateBigInteger. A null reading
                // stays null, and the true argument passed below marks the field as required.
                val compareNumber = if (_mileageStart != null) BigInteger(_mileageStart.toString()) else null

                val requestMessage = res?.getString(R.string.DRMileageStartLabel) ?: ""
                val requestErrorMessage = EntityValidationHelper.requirementErrorMessage(requestMessage)
                val minErrorMessage = res?.getString(R.string.DRMinimumMileageErrorMessage) ?: ""
                var maxErrorMessage = res?.getString(R.string.DRMaximumMileageErrorMessage) ?: ""
                val maxMileage = 99999999

                validationResult = EntityValidationHelper.validateBigInteger(propertyName, compareNumber, requestErrorMessage,
                        true, minimum, minErrorMessage, maxMileage, maxErrorMessage)
            } else if (propertyName == "MileageStop") {
                // The stop reading is checked against this report's own start reading under the
                // same rule. When the start is null, the minimum passed on is null.
                val minimum = if (_checkMileage == true && _carChanged != true) _mileageStart else 0
                val compareNumber = if (_mileageStop != null) BigInteger(_mileageStop.toString()) else null

                val requestMessage = res?.getString(R.string.DRMileageStopLabel) ?: ""
                val requestErrorMessage = EntityValidationHelper.requirementErrorMessage(requestMessage)
                val minErrorMessage = res?.getString(R.string.DRMinimumMileageErrorMessage) ?: ""
                val maxErrorMessage = res?.getString(R.string.DRMaximumMileageErrorMessage) ?: ""
                val maxMileage = 99999999

                validationResult = EntityValidationHelper.validateBigInteger(propertyName, compareNumber, requestErrorMessage,
                        true, minimum, minErrorMessage, maxMileage, maxErrorMessage)
            }

            return validationResult
        } else
            return null
    }

    /**
     * Combines the report's year, month and day with the current time of day. For example, a
     * report dated the 3rd, read at 14:25 on the 5th, gives the 3rd at 14:25.
     */
    val visitDate: Date
        get() {
            val calendarNew = GregorianCalendar.getInstance()
            calendarNew.time = _reportDate

            val calendar = GregorianCalendar.getInstance()
            calendar.time = Date()

            calendar.set(GregorianCalendar.YEAR, calendarNew.get(GregorianCalendar.YEAR))
            calendar.set(GregorianCalendar.MONTH, calendarNew.get(GregorianCalendar.MONTH))
            calendar.set(GregorianCalendar.DATE, calendarNew.get(GregorianCalendar.DATE))

            return calendar.time
        }

    /**
     * A closed report is checked with the end-of-day rules, and any other report with the
     * start-of-day rules.
     */
    fun canSave(showQuestions: Boolean): DayReportValidate {
        if (_closed == true) {
            return canCloseDayReport(showQuestions)
        }

        return canOpenDayReport(showQuestions)

    }

    /**
     * Checks are ranked. A too-large start distance returns at once. A gap of three or more days
     * replaces NotThisDate. NotThisDate is returned only if neither of those applies.
     */
    fun canOpenDayReport(showQuestions: Boolean): DayReportValidate {
        var result = DayReportValidate.OK;

        if (_checkMileage == true && _carChanged != true && !showQuestions) {
            // Null readings count as 0. For example, a previous stop of 45210 and a start of 45350
            // give 140, which is over 100. This check runs only when showQuestions is false.
            if ((_mileageStart ?: 0) - (previousDayMileageStop ?: 0) > MAX_LIMIT_START_DAY) {
                return DayReportValidate.TooLargeDistanceOnStart
            }
        }

        // today's date with the time part cleared
        val calendar = GregorianCalendar.getInstance()
        calendar.time = Date()
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0)
        calendar.set(GregorianCalendar.HOUR, 0)
        calendar.set(GregorianCalendar.MINUTE, 0)
        calendar.set(GregorianCalendar.SECOND, 0)
        calendar.set(GregorianCalendar.MILLISECOND, 0)
        calendar.set(GregorianCalendar.AM_PM, 0)
        val systemDate = calendar.time
        // Requires a non-null report date. Any date other than today's midnight flags NotThisDate.
        if (_reportDate!!.compareTo(systemDate) != 0) {
            result = DayReportValidate.NotThisDate
        }

        if (previousDayReport != null) {
            // The report date minus the previous report's date, in whole days. A report two days
            // after the last one passes, and one three days after it fails.
            val iloscDni = daysBetween(_reportDate!!, previousDayReport!!._reportDate!!)
            if (iloscDni >= 3) {
                return DayReportValidate.MoreThanTheeDays
            }
        }

        return result
    }

    /**
     * TimeUnit.convert truncates toward zero, so a difference of 2 days and 23 hours yields 2.
     */
    private fun daysBetween(dateOfReport: Date, previousReportDate: Date): Long {
        val diffInMillisec = dateOfReport.time - previousReportDate.time
        return TimeUnit.DAYS.convert(diffInMillisec, TimeUnit.MILLISECONDS)
    }

    /**
     * Visits that are not commenced are reported before commenced ones. Without a route, only the
     * mileage check runs.
     */
    fun canCloseDayReport(showQuestions: Boolean): DayReportValidate {
        var result = DayReportValidate.OK;

        route?.let {
            if (it.isExistsVisitsWithStatus(RouteDetailStatus.NotCommenced)) {
                return DayReportValidate.NotCommencedVisists
            }

            if (it.isExistsVisitsWithStatus(RouteDetailStatus.Commenced)) {
                return DayReportValidate.Commenced
            }
        }

        if (!showQuestions) {
            if (_checkMileage == true && _carChanged != true) {
                // Null readings count as 0. For example, a start of 45210 and a stop of 46400 give
                // 1190, which exceeds 1000. This check runs only when showQuestions is false.
                val distance = (_mileageStop ?: 0) - (_mileageStart ?: 0)
                if (distance > MAX_LIMIT_END_DAY) {
                    return DayReportValidate.TooLargeDistanceOnEnd
                }
            }
        }

        return result;
    }

    /**
     * Returns 0 when no route is attached.
     */
    private fun getCountVisit(status: RouteDetailStatus): Int {
        route?.let {
            return it.countVisit(status)
        }

        return 0
    }

    /**
     * Sums documents of type Kp dated by the application's current date-time, using a repository
     * created with a null argument.
     */
    private fun getRouteKpValue(): Double {
        val sum: Double
        val application = Application.getInstance().getApplication()
        val financialDocumentRepository = FinancialDocumentRepository(null)
        sum = financialDocumentRepository.getDocumentSum(DocumentType.Kp.getValue(), application.getCurrentDateTime())
        return sum
    }

    /**
     * Same as getRouteKpValue, but for type Kw. The caller subtracts this from the Kp sum.
     */
    private fun getRouteKwValue(): Double {
        val sum: Double
        val application = Application.getInstance().getApplication()
        val financialDocumentRepository = FinancialDocumentRepository(null)
        sum = financialDocumentRepository.getDocumentSum(DocumentType.Kw.getValue(), application.getCurrentDateTime())
        return sum
    }

    companion object {
        /**
         * Built once in the companion init and passed to every no-argument construction.
         */
        private val _entity: Entity
        private val MaxMileage = 99999999

        /**
         * Largest allowed gap between the previous day's stop reading and today's start reading,
         * checked in canOpenDayReport.
         */
        const val MAX_LIMIT_START_DAY = 100
        /**
         * Largest allowed distance driven within one day, checked in canCloseDayReport.
         */
        const val MAX_LIMIT_END_DAY = 1000

        init {
            _entity = Entity(EntityType.DayReport.getValue())
        }

        @JvmStatic
        fun find(dayReportId: Int?): DayReport? {
            // Looks the report up by its DayReportId identity and casts the repository's result to
            // DayReport, so a missing record yields null.
            return DayReportRepository(null).find(EntityIdentity("DayReportId", dayReportId)) as DayReport?
        }

        @JvmStatic
        fun getLastDayReport(status: DayReportStatus): DayReport? {
            // setDefaults and getLastReportInfo call this with Closed to find the report before
            // the current one.
            return DayReportRepository(null).getLastDayReport(status)
        }
    }
}
