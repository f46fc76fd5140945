/*
 * Stores and reads customer visit rows of the dbo_RouteDetail table, each tied to a route and a
 * customer, and maps each row to a RouteDetail through createEntity. Every query goes through one
 * connector taken when the repository is built. Writes enter through modify, which chooses insert,
 * update or delete from the entity's state. Each write runs in a transaction that is rolled back
 * and rethrown on failure. Insert and update first persist the linked route, giving it a new id
 * from the user pool when it has none, so the row gets its RouteId. The other methods run single
 * queries: existence counts, active or contact lookups, the latest planned hour, recent remarks
 * and a check for clashing visit hours.
 */
package pl.zallatia.android.wapromobile.repository.route

import ZallaTia.Common.DateFormatter
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import java.util.Calendar
import java.util.Date
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper

class RouteDetailRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    companion object {
        private const val InsertQuery = "insert into dbo_RouteDetail ( RouteId, CustomerId, HourPlan, HourBeg, HourEnd, Status, Annexed, Remarks, Mileage, RouteKindId, ContactId ) values ( @RouteId, @CustomerId, @HourPlan, @HourBeg, @HourEnd, @Status, @Annexed, @Remarks, @Mileage, @RouteKindId, @ContactId ) "
        private const val UpdateQuery = "update dbo_RouteDetail set HourPlan = @HourPlan,  HourBeg = @HourBeg, HourEnd = @HourEnd, Status = @Status, Annexed = @Annexed, Remarks = @Remarks, Mileage = @Mileage, RouteKindId = @RouteKindId, ContactId = @ContactId where RouteId = @RouteId and CustomerId = @CustomerId "
        private const val DeleteQuery = "delete from dbo_RouteDetail where RouteId = @RouteId and CustomerId = @CustomerId "
        /**
         * Removes only visits not yet carried out (Status 0) that belong to routes not yet
         * approved; rows on approved routes are kept.
         */
        private const val DeleteCustomerRouteDetailsQuery = "delete from dbo_RouteDetail where CustomerId = @CustomerId and Status = 0 and RouteId in (select RouteId from dbo_Route where Approved=0)"
        private const val VisitMaxPlanHourQuery = "select max( HourPlan ) from dbo_RouteDetail where RouteId = @RouteId"
        private const val SelectAllRouteDetailQuery = "select RouteId, CustomerId, HourPlan, HourBeg, HourEnd, Status, Annexed, Remarks, Mileage, RouteKindId, ContactId from dbo_RouteDetail where RouteId = @RouteId"
        private const val SelectQuery = "select RouteId, CustomerId, HourPlan, HourBeg, HourEnd, Status, Annexed, Remarks, Mileage, RouteKindId, ContactId from dbo_RouteDetail "
        /**
         * RouteDate is compared for exact equality, so the date passed in must match the stored
         * value exactly, time included.
         */
        private const val RouteDetailExistsQuery = "select count(*) from dbo_RouteDetail rd, dbo_Route r where rd.RouteId = r.RouteId and rd.CustomerId = @CustomerId and r.RouteDate = @RouteDate"
        private const val CustomerRouteDetailQuery = "select count(1) from dbo_RouteDetail rd join dbo_Route r on ( rd.RouteId = r.RouteId ) where rd.CustomerId = @CustomerId and rd.Status = @Status and r.Approved = @Approved"
        /**
         * A visit counts as active when it has started but not ended; with several such routes,
         * the one with the highest RouteId wins.
         */
        private const val GetActiveRouteIdQuery = "select r.RouteId from dbo_Route r join dbo_RouteDetail rd on rd.RouteId = r.RouteId where rd.HourBeg is not null and rd.HourEnd is null and rd.CustomerId = @CustomerId order by r.RouteId desc limit 1"
        /**
         * Excludes the given customer's own rows, so the customer's existing visit on that date
         * never clashes with a new time for that same customer.
         */
        private const val HourBusyOnDateQuery =
                "select rd.HourPlan from dbo_RouteDetail rd, dbo_Route r where rd.RouteId = r.RouteId and r.RouteDate = @RouteDate and rd.CustomerId != @CustomerId"

        // Remarks from recent visits of a customer
        private const val RecentRemarksQuery = "SELECT rd.Remarks, r.RouteDate FROM dbo_RouteDetail rd JOIN dbo_Route r ON rd.RouteId = r.RouteId WHERE rd.CustomerId = @CustomerId AND rd.Remarks IS NOT NULL AND rd.Remarks != '' AND r.RouteDate >= date('now', '-' || @Days || ' days') ORDER BY r.RouteDate DESC LIMIT @Limit"
    }

    /**
     * Resolved once for each repository instance, from the database named by Configuration; every
     * method below shares this connector and its transactions.
     */
    private val _connector: IDbConnector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName()).dbConnector

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val paramList = ArrayList<DbParameter>()
        // bindParameters fills paramList as a side effect and returns the template to run; only
        // the first row read is mapped, and any further rows are ignored.
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, paramList)
        query.parameterList = paramList

        val dataReader = _connector.executeReader(query)
        val item = when (dataReader.nextResult()) {
            true -> createEntity(dataReader)
            else -> null
        }
        dataReader.close()

        return item
    }

    /**
     * Reads all detail rows for route.routeId in table order; a route with no rows yields an empty
     * list, not null.
     */
    fun loadRouteDetailCollection(route: Route): List<RouteDetail> {
        val routeDetailCollection = ArrayList<RouteDetail>()

        val dataReader = prepareCollectionDataReader(route.routeId)

        while (dataReader.nextResult()) {
            val item = createEntity(dataReader)
            routeDetailCollection.add(item)
        }

        dataReader.close()

        return routeDetailCollection
    }

    /**
     * Each branch calls a method that opens its own transaction, so that work runs inside the one
     * opened here. A failure in any branch rolls back here and is rethrown to the caller.
     */
    override fun modify(item: EntityElement): EntityElement? {
        try {
            _connector.beginTransaction("RouteDetailRepository/modify")

            val routeDetail = item as RouteDetail
            var entity: EntityElement? = item

            when (item.state) {
                EntityState.New -> {
                    entity = insertEntity(routeDetail)
                }
                EntityState.Changed -> {
                    entity = updateEntity(routeDetail)
                }
                EntityState.Deleted -> {
                    // deleteEntity always returns null, so the elvis operator keeps the original
                    // item as the result of a delete.
                    entity = deleteEntity(routeDetail) ?: entity
                }
                EntityState.Unchanged -> {
                }
                else -> {
                    // Any state other than the four handled ones is rejected with a translated
                    // error message; the catch below rolls back before rethrowing it.
                    throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658",
                            "Nieobsługiwany stan encji.", ContextType.Error))
                }
            }

            _connector.commitTransaction()

            return entity
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    protected fun insertEntity(item: RouteDetail): RouteDetail {
        try {
            _connector.beginTransaction("RouteDetailRepository/insertEntity")

            // The route must be persisted before the insert because modifyRoute may assign a new
            // routeId that the insert parameters then read. The customer's route kind is updated
            // in the same transaction.
            modifyRoute(item)
            modifyCustomer(item)

            if (item.contactId == null) {
                // When no default contact row exists, or the scalar is not an Int, the safe cast
                // yields null, and the row is stored with a null ContactId.
                val defaultContactId = DatabaseQueryHelper.ExecuteScalar("SELECT ContactId FROM dbo_CustomerContact WHERE IsDefault=1 AND CustomerId=${item.customerId}") as? Int
                item.contactId = defaultContactId
            }

            val query = DbExecuteSingleQuery()
            query.queryTemplate = InsertQuery
            query.parameterList = createParams(item)

            _connector.executeNonQuery(query)

            _connector.commitTransaction()

            // State is reset only after the commit succeeds, so a failed insert leaves the item
            // marked New for a retry.
            item.state = EntityState.Unchanged
            return item
        } catch (e: Exception) {
            e.printStackTrace()
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * Unlike insert, this does not touch the customer. RouteId and CustomerId act as the key of
     * the update, so changing either on the item would update a different row or none.
     */
    protected fun updateEntity(item: RouteDetail): RouteDetail {
        try {
            _connector.beginTransaction("RouteDetail/updateEntity")

            modifyRoute(item)

            val query = DbExecuteSingleQuery()
            query.queryTemplate = UpdateQuery
            query.parameterList = createParams(item)

            _connector.executeNonQuery(query)

            item.state = EntityState.Unchanged
            _connector.commitTransaction()

            return item
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
    }

    protected fun deleteEntity(item: RouteDetail): RouteDetail? {
        try {
            _connector.beginTransaction("RouteDetailRepository/deleteEntity")

            val query = DbExecuteSingleQuery()
            val list = ArrayList<DbParameter>()

            list.add(createParameter("@RouteId", DbType.Integer, item.routeId))
            list.add(createParameter("@CustomerId", DbType.Integer, item.customerId))

            query.parameterList = list
            query.queryTemplate = DeleteQuery

            _connector.executeNonQuery(query)
            _connector.commitTransaction()

            return null
        } catch (e: Exception) {
            e.printStackTrace()
            _connector.rollbackTransaction()
            throw e
        }
    }

    /**
     * With no linked route object, item.routeId is left as it is. A route without an id takes the
     * pool's next Route id, and the pool is advanced by one. For example, a next id of 41 is given
     * to the route and the pool moves to 42. The double-bang operator throws when the pool returns
     * null, which makes the caller roll back.
     */
    private fun modifyRoute(item: RouteDetail) {
        val route = item.route ?: return
        if (route.routeId == null) {
            val userPoolRepository = UserPoolRepository(null)
            val id = userPoolRepository.getNextId(UserPoolType.Route)!!
            userPoolRepository.setNextId(UserPoolType.Route, id + 1)
            route.routeId = id
            route.persist()
            item.routeId = id
        } else {
            route.persist()

            item.routeId = route.routeId
        }
    }

    /**
     * Runs only for new items. The condition and the assignment together leave the customer's
     * routeKindId equal to the item's in every case. For example, a customer kind of 2 and an item
     * kind of 3 gives 3, and an item kind of null gives null. The customer is then persisted.
     */
    private fun modifyCustomer(item: RouteDetail) {
        val customer = item.customer ?: return
        if (item.state == EntityState.New) {
            val customerRouteKindId = customer.routeKindId
            val routeKindId = item.routeKindId
            if (customerRouteKindId == null || routeKindId == null || routeKindId != customerRouteKindId) {
                customer.routeKindId = item.routeKindId
            }

            customer.persist()
        }
    }

    /**
     * The parameter names match both InsertQuery and UpdateQuery, so one list serves both
     * statements; parameters a statement does not use are simply extra.
     */
    private fun createParams(item: RouteDetail): List<DbParameter> {
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@RouteId", DbType.Integer, item.routeId))
        list.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
        list.add(createParameter("@HourPlan", DbType.DateTime, item.hourPlan))
        list.add(createParameter("@HourBeg", DbType.DateTime, item.hourBeg))
        list.add(createParameter("@HourEnd", DbType.DateTime, item.hourEnd))
        list.add(createParameter("@Status", DbType.Boolean, item.status))
        list.add(createParameter("@Annexed", DbType.Boolean, item.isAnnexed))
        list.add(createParameter("@Remarks", DbType.Text, item.remarks))
        list.add(createParameter("@Mileage", DbType.Integer, item.mileage))
        list.add(createParameter("@RouteKindId", DbType.Integer, item.routeKindId))
        list.add(createParameter("@ContactId", DbType.Integer, item.contactId))

        return list
    }

    /**
     * Only HourBeg, HourEnd, Remarks, Mileage and ContactId are checked for NULL. HourPlan,
     * Status, Annexed and RouteKindId are read directly, so those columns are expected to hold
     * values.
     */
    private fun createEntity(dataReader: IDataReader): RouteDetail {
        val routeIdOrdinal = dataReader.getOrdinal("RouteId")
        val customerIdOrdinal = dataReader.getOrdinal("CustomerId")
        val hourPlanOrdinal = dataReader.getOrdinal("HourPlan")
        val hourBegOrdinal = dataReader.getOrdinal("HourBeg")
        val hourEndOrdinal = dataReader.getOrdinal("HourEnd")
        val statusOrdinal = dataReader.getOrdinal("Status")
        val annexedOrdinal = dataReader.getOrdinal("Annexed")
        val remarksOrdinal = dataReader.getOrdinal("Remarks")
        val mileageOrdinal = dataReader.getOrdinal("Mileage")
        val routeKindIdOrdinal = dataReader.getOrdinal("RouteKindId")
        val contactIdOrdinal = dataReader.getOrdinal("ContactId")

        val routeId = dataReader.getInt32(routeIdOrdinal)
        val customerId = dataReader.getInt32(customerIdOrdinal)
        val hourPlan = dataReader.getDateTime(hourPlanOrdinal)
        val hourBeg = when (dataReader.isDBNull(hourBegOrdinal)) {
            true -> null
            else -> dataReader.getDateTime(hourBegOrdinal)
        }
        val hourEnd = when (dataReader.isDBNull(hourEndOrdinal)) {
            true -> null
            else -> dataReader.getDateTime(hourEndOrdinal)
        }
        val status = dataReader.getInt32(statusOrdinal)
        val annexed = dataReader.getBoolean(annexedOrdinal)
        val remarks = when (dataReader.isDBNull(remarksOrdinal)) {
            true -> null
            else -> dataReader.getString(remarksOrdinal)
        }
        val mileage = when (dataReader.isDBNull(mileageOrdinal)) {
            true -> null
            else -> dataReader.getInt32(mileageOrdinal)
        }
        val routeKindId = dataReader.getInt32(routeKindIdOrdinal)
        val contactId = when (dataReader.isDBNull(contactIdOrdinal)) {
            true -> null
            else -> dataReader.getInt32(contactIdOrdinal)
        }

        val obj = RouteDetail(
                routeId, customerId, hourPlan,
                hourBeg, hourEnd, status, annexed,
                remarks, mileage, routeKindId, contactId
        )

        // Rows just read match the database, so they start as Unchanged, and a later modify does
        // nothing until the state is changed.
        obj.state = EntityState.Unchanged

        return obj
    }

    private fun prepareCollectionDataReader(routeId: Int?): IDataReader {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@RouteId", DbType.Integer, routeId))

        query.queryTemplate = SelectAllRouteDetailQuery
        query.parameterList = list

        return _connector.executeReader(query)
    }

    /**
     * Counts this customer's visits on routes whose RouteDate equals routeDate. A count above zero
     * gives true, and a null scalar also gives true.
     */
    fun isRouteDetailExists(routeDate: Date, customerId: Int?): Boolean {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@CustomerId", DbType.Integer, customerId))
        list.add(createParameter("@RouteDate", DbType.DateTime, routeDate))

        query.queryTemplate = RouteDetailExistsQuery
        query.parameterList = list

        val result = _connector.executeScalar(query)

        result?.let {
            return (it as Int) > 0
        }

        return true
    }

    /**
     * Checks for any visit of the customer with the given Status on routes with the given Approved
     * flag. For example, status 0 and approved 0 look for open visits on unapproved routes. A null
     * scalar is treated as existing.
     */
    fun isRouteDetailExists(customerId: Int?, status: Int?, approved: Int?): Boolean {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@CustomerId", DbType.Integer, customerId))
        list.add(createParameter("@Status", DbType.Integer, status))
        list.add(createParameter("@Approved", DbType.Integer, approved))

        query.queryTemplate = CustomerRouteDetailQuery
        query.parameterList = list

        val result = _connector.executeScalar(query)

        result?.let {
            return (it as Int) > 0
        }

        return true
    }

    /**
     * Runs without its own transaction, so it commits or rolls back with whatever transaction the
     * caller has open on the shared connector.
     */
    fun deleteCustomerRouteDetails(customerId: Int?) {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@CustomerId", DbType.Integer, customerId))

        query.queryTemplate = DeleteCustomerRouteDetailsQuery
        query.parameterList = list

        _connector.executeNonQuery(query)
    }

    /**
     * Returns null when no started-but-unfinished visit exists for the customer; otherwise the
     * scalar is cast directly to Int.
     */
    fun getActiveRouteId(customerId: Int?): Int? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@CustomerId", DbType.Integer, customerId))

        query.queryTemplate = GetActiveRouteIdQuery
        query.parameterList = list

        val result = _connector.executeScalar(query)

        result?.let {
            return it as Int
        }

        return null
    }

    fun getRouteContactId(routeId: Int?): Int? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@RouteId", DbType.Integer, routeId))

        // LIMIT 1 with no ORDER BY takes any one row's ContactId. A null result covers both an
        // empty route and a row whose ContactId is NULL.
        query.queryTemplate = "SELECT ContactId FROM dbo_RouteDetail WHERE RouteId = @RouteId LIMIT 1"
        query.parameterList = list

        val result = _connector.executeScalar(query)

        result?.let {
            return it as Int
        }

        return null
    }

    /**
     * Only routeD.routeId is used, so the date reflects every visit on that route and not just
     * this one.
     */
    fun getLastVisitDate(routeD: RouteDetail): Date? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(createParameter("@RouteId", DbType.Integer, routeD.routeId))

        query.queryTemplate = VisitMaxPlanHourQuery
        query.parameterList = list

        val result = _connector.executeScalar(query)

        // This is the latest HourPlan among the rows of routeD's route, or null when it has
        // none. The scalar is expected as a date-time string.
        result?.let {
            return DateFormatter.getInstance().parseDateTime(it as String)
        }

        return null
    }

    /**
     * Retrieves recent visit remarks for a customer
     * Returns list of pairs (routeDate, remarks) ordered by most recent first
     * @param customerId The customer to get remarks for
     * @param days Number of days to look back
     * @param maxCount Maximum number of remarks to return
     * @return List of pairs (routeDate string, remarks string)
     */
    fun getRecentRemarks(customerId: Int?, days: Int, maxCount: Int): List<Pair<String, String>> {
        val remarks = ArrayList<Pair<String, String>>()
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@CustomerId", DbType.Integer, customerId))
        list.add(createParameter("@Days", DbType.Integer, days))
        list.add(createParameter("@Limit", DbType.Integer, maxCount))

        query.queryTemplate = RecentRemarksQuery
        query.parameterList = list

        // The SQL drops NULL and empty remarks and keeps routes dated on or after today minus
        // days. For example, days 30 becomes date('now', '-30 days'). Rows arrive newest first,
        // capped at maxCount.
        val dataReader = _connector.executeReader(query)

        while (dataReader.nextResult()) {
            val remarksOrdinal = dataReader.getOrdinal("Remarks")
            val routeDateOrdinal = dataReader.getOrdinal("RouteDate")

            // NULL values are turned into empty strings so that every pair holds non-null text;
            // each pair is stored as date first, remarks second.
            val remarksStr = if (dataReader.isDBNull(remarksOrdinal)) "" else dataReader.getString(remarksOrdinal)
            val routeDateStr = if (dataReader.isDBNull(routeDateOrdinal)) "" else dataReader.getString(routeDateOrdinal)

            remarks.add(Pair(routeDateStr, remarksStr))
        }

        dataReader.close()
        return remarks
    }

    /**
     * Returns true when the proposed time overlaps another customer's planned visit on routeDate.
     * Each visit is treated as a window that starts at its hour and lasts the configured increment
     * minus one minute.
     */
    fun isHourBusyOnDate(routeDate: Date, hour: Int, minute: Int, customerId: Int?): Boolean {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()

        list.add(createParameter("@RouteDate", DbType.DateTime, routeDate))
        list.add(createParameter("@CustomerId", DbType.Integer, customerId))

        query.queryTemplate = HourBusyOnDateQuery
        query.parameterList = list

        // With the default increment of 15 this is 14, so a visit at 10:00 occupies 10:00 to 10:14
        // inclusive.
        val controlTimeInMinute = ParameterManager.getInteger(ParameterType.RoutePlanHourIncrement, 15) - 1

        val visitStartTime = Calendar.getInstance();
        // Year, month and day are fixed at zero on both sides, so only the time of day takes part
        // in the comparisons below.
        visitStartTime.set(0, 0, 0, hour, minute, 0);
        visitStartTime[Calendar.MILLISECOND] = 0

        val visitEndTime = Calendar.getInstance();
        visitEndTime.set(0, 0, 0, hour, minute, 0);
        visitEndTime[Calendar.MILLISECOND] = 0;
        visitEndTime.add(Calendar.MINUTE, controlTimeInMinute);

        val dr = _connector.executeReader(query)
        while (dr.nextResult()) {

            val date = dr.getDateTime(dr.getOrdinal("HourPlan"))

            if (null != date) {
                val coTimeStart = Calendar.getInstance()
                // The existing visit's time of day is taken from the stored HourPlan through the
                // deprecated Date getters, which use the local time zone.
                coTimeStart.set(0, 0, 0, date.hours, date.minutes, 0)
                coTimeStart[Calendar.MILLISECOND] = 0

                val coTimeEnd = Calendar.getInstance()
                coTimeEnd.set(0, 0, 0, date.hours, date.minutes, 0)
                coTimeEnd[Calendar.MILLISECOND] = 0;
                coTimeEnd.add(Calendar.MINUTE, controlTimeInMinute);

                // A clash is found when either end of the new window falls inside an existing
                // window, boundaries included. For example, new 10:00–10:14 against existing
                // 10:10–10:24 is busy because 10:14 falls inside it. Against 9:50–10:04 it is busy
                // because 10:00 falls inside. Against 10:15–10:29 it is free.
                if ((visitStartTime.after(coTimeStart) && visitStartTime.before(coTimeEnd)) ||
                        (visitStartTime.compareTo(coTimeStart) == 0) ||
                        (visitStartTime.compareTo(coTimeEnd) == 0) ||
                        (visitEndTime.after(coTimeStart) && visitEndTime.before(coTimeEnd)) ||
                        (visitEndTime.compareTo(coTimeStart) == 0) ||
                        (visitEndTime.compareTo(coTimeEnd) == 0)
                ) {
                    // The reader is closed before the early return, as well as after the loop, so
                    // it is released on both exit paths.
                    dr.close()
                    return true;
                }
            }
        }
        dr.close()
        return false
    }
}
