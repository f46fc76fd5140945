/*
 * Reads and writes routes, which live in the dbo_Route table, and their visit rows in
 * dbo_RouteDetail, using one database connector taken when the repository is built. find turns the
 * first matching row into a Route and, if asked, attaches its details. modify and bulkPersist
 * write according to each entity's state inside a transaction, then reset the state to Unchanged.
 * New routes with no id take the next value from the user id pool, which is advanced at once.
 * bulkPersist writes routes before details, because each detail copies its parent's id.
 */
package pl.zallatia.android.wapromobile.repository.route

import ZallaTia.Common.DateFormatter
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.Data.SqlClient.IDbConnector

import android.util.Log
import android.widget.Toast

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteContext
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class RouteRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Every query and every transaction in this class goes through this connector, which is
     * obtained once per repository instance.
     */
    private val _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().getApplication().getApplicationContext())
                .getDbManager(Configuration.getDatabaseName()).getDbConnector()
    }

    /**
     * Uses NoContext, so the returned route has no details attached.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return find(entityIdentity, RouteContext.NoContext)
    }

    /**
     * bindParameters from the base class builds the statement text from SelectQuery and the
     * identity, and fills dbParameterList, which is then handed to the query. Returns null when no
     * row matches.
     */
    fun find(entityIdentity: EntityIdentity, routeContext: RouteContext): EntityElement? {
        val executeSingleQuery = DbExecuteSingleQuery()
        val dbParameterList = ArrayList<DbParameter>()
        executeSingleQuery.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, dbParameterList))
        executeSingleQuery.setParameterList(dbParameterList)
        val reader = _connector.executeReader(executeSingleQuery)

        var r: Route? = null
        try {
            // Only the first row is read, and any further rows are ignored.
            if (reader.nextResult()) {
                r = createEntity(reader)
            }

            // Details are loaded only when a row was found and the Route context was asked for.
            // The finally block closes the reader even if loading the details throws.
            if (r != null && routeContext == RouteContext.Route) {
                loadRouteDetail(r)
            }
        } finally {
            reader.close()
        }
        return r
    }

    private fun loadRouteDetail(entity: Route) {
        // A fresh RouteDetailRepository with a null identity is made on each call.
        entity.addAllRouteDetails(RouteDetailRepository(null).loadRouteDetailCollection(entity))
    }

    /**
     * Writes one route and then its details, with begin, commit and rollback wrapped around the
     * whole sequence. On any exception the transaction is rolled back and the same exception is
     * rethrown to the caller.
     */
    override fun modify(item: EntityElement): EntityElement? {
        try {
            _connector.beginTransaction("RouteRepository/modify")

            val route = item as Route
            var r: EntityElement? = item

            var routeId: Int? = route.routeId
            // Reserves an id from the pool only when the route has none. For example, if the pool
            // returns 40, the route uses 40 and the pool is set to 41.
            if (routeId == null) {
                val tempRepository = UserPoolRepository(null)
                routeId = tempRepository.getNextId(UserPoolType.Route)
                tempRepository.setNextId(UserPoolType.Route, routeId!! + 1)
            }

            // New inserts the route with the reserved id, Changed updates it by its own routeId,
            // and Unchanged writes nothing. Any other state throws, and the catch block below
            // rolls back.
            when (item.state) {
                EntityState.New -> r = insertEntity(route, routeId)
                EntityState.Changed -> r = updateEntity(route)
                EntityState.Unchanged -> {
                }
                else -> throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))
            }

            // Runs for every state, including Unchanged, so an unchanged route can still have
            // changed details written.
            modifyRouteDetail(route)

            _connector.commitTransaction()
            return r
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }

    }

    /**
     * Called from modify while its transaction is open, and opens its own begin and commit pair
     * inside it. The id is stored on the item only after the insert succeeds. On failure the
     * method rolls back, logs a message with RouteId, UserId, RouteDate and the exception text,
     * shows that message as a long toast, and rethrows.
     */
    protected fun insertEntity(item: Route, id: Int?): Route {
        val executeSingleQuery = DbExecuteSingleQuery()
        try {
            _connector.beginTransaction("RouteRepository/inserEntity")

            executeSingleQuery.setQueryTemplate(InsertQuery)
            executeSingleQuery.setParameterList(createParams(item, id))
            _connector.executeNonQuery(executeSingleQuery)

            item.routeId = id
            // Logs the new id, or 0 when it is null.
            Logger.logMessage(Logger.LogType.Warning, (id ?: 0).toString())

            _connector.commitTransaction()

            item.setState(EntityState.Unchanged)
            return item
        } catch (e: Exception) {
            e.printStackTrace()
            _connector.rollbackTransaction()
            val sb = ("Błąd dodania rekordu trasówki RouteId=" + item.routeId + "; UserId=" + item.userId
                    + "; RouteDate=" + item.routeDate + " " + e.message)
            Logger.logMessage(Logger.LogType.Error, "RouteRepository $sb")
            Toast.makeText(Application.getInstance().getApplication().getApplicationContext(), sb,
                    Toast.LENGTH_LONG).show()
            throw e
        }

    }

    protected fun updateEntity(item: Route): Route {
        try {
            _connector.beginTransaction("RouteRepository/updateEntity")

            val id = item.routeId
            val executeSingleQuery = DbExecuteSingleQuery()
            executeSingleQuery.setQueryTemplate(UpdateQuery)
            executeSingleQuery.setParameterList(createParams(item, id))
            _connector.executeNonQuery(executeSingleQuery)

            item.setState(EntityState.Unchanged)
            _connector.commitTransaction()
            return item
        } catch (ex: Exception) {
            _connector.rollbackTransaction()
            throw ex
        }

    }

    /**
     * Each detail persists itself through its own persist method, in the order of
     * route.routeDetails.
     */
    private fun modifyRouteDetail(route: Route) {
        Logger.logMessage(Logger.LogType.Warning,
                route.toString() + ".modifyRouteDetail RouteId=" + (route.routeId ?: 0).toString())
        for (item in route.routeDetails) {

            item.persist()
        }
    }

    /**
     * Insert and update share this list of four named parameters. A null id is passed through
     * unchanged.
     */
    private fun createParams(item: Route, id: Int?): List<DbParameter> {
        val parameterList = ArrayList<DbParameter>()
        parameterList.add(createParameter("@RouteId", DbType.Integer, id))
        parameterList.add(createParameter("@UserId", DbType.Integer, item.userId))
        parameterList.add(createParameter("@RouteDate", DbType.DateTime, item.routeDate))
        parameterList.add(createParameter("@Approved", DbType.Boolean, item.isApproved))
        return parameterList
    }

    /**
     * RouteId, UserId and RouteDate are read with no null check. A NULL in Approved becomes false.
     * The entity is marked Unchanged, so a later modify skips its row until it is edited.
     */
    private fun createEntity(reader: IDataReader): Route {
        val routeIdOrdinal = reader.getOrdinal("RouteId")
        val userIdOrdinal = reader.getOrdinal("UserId")
        val routeDateOrdinal = reader.getOrdinal("RouteDate")
        val approvedOrdinal = reader.getOrdinal("Approved")

        val routeId = reader.getInt32(routeIdOrdinal)
        val userId = reader.getInt32(userIdOrdinal)
        val routeDate = reader.getDateTime(routeDateOrdinal)
        val approved = if (reader.isDBNull(approvedOrdinal)) false else reader.getBoolean(approvedOrdinal)

        val r = Route(routeId, userId, routeDate, approved)
        r.setState(EntityState.Unchanged)
        return r
    }

    /**
     * Returns the latest planned hour among the route's details. The scalar is cast to a string
     * and parsed with DateFormatter, and a null scalar, for example when no detail rows exist,
     * gives null.
     */
    fun getLastVisitDate(route: Route): Date? {
        val query = DbExecuteSingleQuery()
        val params = ArrayList<DbParameter>()
        params.add(createParameter("@RouteId", DbType.Integer, route.routeId))
        query.setQueryTemplate("select max( HourPlan ) from dbo_RouteDetail where RouteId = @RouteId")
        query.setParameterList(params)

        val result = _connector.executeScalar(query)
        return if (result != null) DateFormatter.getInstance().parseDateTime(result as String?) else null

    }

    /**
     * Counts detail rows with Status 0 whose route falls on the given calendar day. The day is
     * sent as yyyy-MM-dd text and compared with date(r.RouteDate). For example, if that day's
     * route has three details and two have Status 0, the result is 2. A null scalar gives 0.
     */
    fun getPlannedVisitOnDate(date: Date): Int {
        val executeSingleQuery = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter>()
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")

        parameterList.add(DbParameterSingleValue("@RouteDate", DbType.Text, dateFormat.format(date)))

        executeSingleQuery.setQueryTemplate(VisitPlannedInDateQuery)
        executeSingleQuery.setParameterList(parameterList)

        val res = _connector.executeScalar(executeSingleQuery)
        return if (res != null) res as Int else 0
    }

    private fun createRouteDetailParams(item: RouteDetail): List<DbParameter> {
        val parameterList = ArrayList<DbParameter>()
        parameterList.add(createParameter("@RouteId", DbType.Integer, item.routeId))
        parameterList.add(createParameter("@CustomerId", DbType.Integer, item.customerId))
        parameterList.add(createParameter("@HourPlan", DbType.DateTime, item.hourPlan))
        parameterList.add(createParameter("@HourBeg", DbType.DateTime, item.hourBeg))
        parameterList.add(createParameter("@HourEnd", DbType.DateTime, item.hourEnd))
        parameterList.add(createParameter("@Status", DbType.Boolean, item.status))
        parameterList.add(createParameter("@Annexed", DbType.Boolean, item.isAnnexed))
        parameterList.add(createParameter("@Remarks", DbType.Text, item.remarks))
        parameterList.add(createParameter("@Mileage", DbType.Integer, item.mileage))
        parameterList.add(createParameter("@RouteKindId", DbType.Integer, item.routeKindId))
        parameterList.add(createParameter("@ContactId", DbType.Integer, item.contactId))
        return parameterList
    }

    /**
     * Returns without opening a transaction when both lists are null or empty. Otherwise
     * everything is written in one transaction, so a failure anywhere rolls back routes and
     * details together.
     */
    fun bulkPersist(routesToPersist: List<Route>?, detailsToPersist: List<RouteDetail>?) {
        if ((routesToPersist == null || routesToPersist.isEmpty()) &&
                (detailsToPersist == null || detailsToPersist.isEmpty())) return

        _connector.beginTransaction("RouteRepository/bulkPersist")

        try {
            val userPoolRepo = UserPoolRepository(null)

            // Routes go first so that new routes have ids before any detail reads them.
            routesToPersist?.forEach { route ->
                persistRouteInTransaction(route, userPoolRepo)
            }

            // Details take the id of their parent route, assigned above
            detailsToPersist?.forEach { detail ->
                val parent = detail.route
                // All parent ids are checked and copied before any detail row is written. A
                // missing parent throws before detail inserts begin, and the catch block rolls
                // back the route writes already made.
                if (parent == null || parent.routeId == null) {
                    throw IllegalStateException("Brak parent rout" + detail.customerId)
                }
                detail.routeId = parent.routeId
            }

            // Second pass: by now every detail carries its parent's routeId.
            detailsToPersist?.forEach { detail ->
                persistRouteDetailInTransaction(detail)
            }

            _connector.commitTransaction()
        } catch (e: Exception) {
            // Rolls back, logs through Android Log, and rethrows the original exception.
            _connector.rollbackTransaction()
            Log.e("RouteRepository", "Bulk persist failed. Transaction rolled back.", e)
            throw e
        }
    }

    /**
     * A New route with no id takes the next pool value, and the pool is advanced by one at once.
     * For example, with the pool at 17, two new routes get 17 and 18, and the pool ends at 19.
     */
    private fun persistRouteInTransaction(route: Route, userPoolRepo: UserPoolRepository) {
        when (route.state) {
            EntityState.New -> {
                if (route.routeId == null) {
                    val nextId = userPoolRepo.getNextId(UserPoolType.Route)
                    userPoolRepo.setNextId(UserPoolType.Route, nextId + 1)
                    route.routeId = nextId
                }

                val query = DbExecuteSingleQuery()
                query.setQueryTemplate(InsertQuery)
                query.setParameterList(createParams(route, route.routeId))
                _connector.executeNonQuery(query)
            }

            EntityState.Changed -> {
                val query = DbExecuteSingleQuery()
                query.setQueryTemplate(UpdateQuery)
                query.setParameterList(createParams(route, route.routeId))
                _connector.executeNonQuery(query)
            }

            else -> {}
        }

        // Reached after a successful write, or for any other state with no write at all. If
        // executeNonQuery throws, this line is skipped and the state stays as it was.
        route.state = EntityState.Unchanged
    }

    /**
     * New details are inserted with all eleven columns. Changed details are updated by the pair
     * RouteId and CustomerId, so those two columns cannot be changed this way.
     */
    private fun persistRouteDetailInTransaction(detail: RouteDetail) {
        when (detail.state) {
            EntityState.New -> {
                val query = DbExecuteSingleQuery()
                query.setQueryTemplate(RouteDetailInsertQuery)
                query.setParameterList(createRouteDetailParams(detail))
                _connector.executeNonQuery(query)
            }

            EntityState.Changed -> {
                val query = DbExecuteSingleQuery()
                query.setQueryTemplate(RouteDetailUpdateQuery)
                query.setParameterList(createRouteDetailParams(detail))
                _connector.executeNonQuery(query)
            }

            else -> {}
        }

        // Reset only after the statement succeeds, or for states that need no write.
        detail.state = EntityState.Unchanged
    }

    companion object {
        /**
         * Has no where clause of its own. Any filtering comes from what bindParameters adds in
         * find.
         */
        private val SelectQuery = "select RouteId, UserId, RouteDate, Approved from dbo_Route"
        private val InsertQuery = ("insert into dbo_Route(RouteId, UserId, RouteDate, Approved)"
                + " values(@RouteId, @UserId, @RouteDate, @Approved)")
        private val UpdateQuery = ("update dbo_Route set "
                + "UserId = @UserId, RouteDate = @RouteDate, Approved = @Approved "
                + "where RouteId = @RouteId")
        /**
         * Joins each route to its details and keeps only details with Status 0 on the matching
         * day.
         */
        private val VisitPlannedInDateQuery = ("select count() from "
                + "dbo_Route r, dbo_RouteDetail rd where date(r.RouteDate) = @RouteDate and "
                + "rd.Status = 0 and r.RouteId = rd.RouteId")

        private val VisitMaxPlanHourQuery = "select max( HourPlan ) from dbo_RouteDetail where RouteId = @RouteId"

        private val RouteDetailInsertQuery = ("insert into dbo_RouteDetail ( RouteId, CustomerId, "
                + "HourPlan, HourBeg, HourEnd, Status, Annexed, Remarks, Mileage, RouteKindId, ContactId ) "
                + "values ( @RouteId, @CustomerId, @HourPlan, @HourBeg, @HourEnd, @Status, @Annexed, @Remarks, @Mileage, @RouteKindId, @ContactId ) ")

        /**
         * The where clause keys a detail by route and customer, so one route is expected to hold
         * at most one detail per customer.
         */
        private val RouteDetailUpdateQuery = ("update dbo_RouteDetail "
                + "set HourPlan = @HourPlan,  HourBeg = @HourBeg, HourEnd = @HourEnd, "
                + "Status = @Status, "
                + "Annexed = @Annexed, Remarks = @Remarks, Mileage = @Mileage, RouteKindId = @RouteKindId, ContactId = @ContactId "
                + "where RouteId = @RouteId and CustomerId = @CustomerId ")

    }
}
