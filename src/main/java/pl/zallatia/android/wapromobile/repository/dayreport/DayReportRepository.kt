/*
 * Stores and loads day reports in the dbo_DayReport table through one database connector obtained
 * at construction from the configured database. modify is the entry point for saving: inside its
 * own transaction it assigns a missing id from the user id pool. It then sends new reports to
 * insertEntity and changed ones to updateEntity, which open their own transactions on the same
 * connector and roll back and rethrow on any failure. Both read paths, find and getLastDayReport,
 * build a DayReport from the first row through createEntity, and find also attaches the route for
 * the report's date. Saving also touches the application's current day report: an insert sets it
 * to the saved report and an update clears it.
 */
package pl.zallatia.android.wapromobile.repository.dayreport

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
import ZallaTia.Data.SqlClient.IDbConnector

import java.util.ArrayList

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dayreport.DayReport
import pl.zallatia.android.wapromobile.entity.dayreport.DayReportStatus
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteContext
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository
import pl.zallatia.android.wapromobile.repository.route.RouteRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolRepository
import pl.zallatia.android.wapromobile.repository.userpool.UserPoolType

class DayReportRepository @Throws(LibraryException::class, Exception::class) constructor(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    companion object {
        /**
         * Insert and update use the same @-named placeholders, so both are filled from the one
         * list that createParams builds.
         */
        private const val InsertQuery = "insert into dbo_DayReport(DayReportId, UserId, ReportDate, MileageStart, MileageStop, CarChanged, Closed) values(@DayReportId, @UserId, @ReportDate, @MileageStart, @MileageStop, @CarChanged, @Closed)"

        private const val UpdateQuery = "update dbo_DayReport set UserId = @UserId, ReportDate = @ReportDate, MileageStart = @MileageStart, MileageStop = @MileageStop, CarChanged = @CarChanged, Closed = @Closed where DayReportId = @DayReportId"

        /**
         * Has no where clause of its own; find passes it to bindParameters together with the
         * entity identity.
         */
        private const val SelectQuery = "select DayReportId, UserId, ReportDate, MileageStart, MileageStop, CarChanged, Closed from dbo_DayReport"

        /**
         * Returns at most one row, the newest by ReportDate whose Closed flag matches the
         * parameter.
         */
        private const val LastDayReportQuery = "select DayReportId, UserId, ReportDate, MileageStart, MileageStop, CarChanged, Closed from dbo_DayReport where Closed = @Closed order by ReportDate desc limit 1"
    }

    /**
     * One connector shared by every query and transaction in this repository.
     */
    private var _connector: IDbConnector

    init {
        val dataBaseManager = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
        val manager = dataBaseManager.getDbManager(Configuration.getDatabaseName())
        _connector = manager.dbConnector
    }

    @Throws(Exception::class)
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter>()
        // bindParameters, from the base class, produces the query text from SelectQuery and the
        // identity and fills parameterList with the values it needs.
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameterList)
        query.parameterList = parameterList

        val reader = _connector.executeReader(query)

        var entity: DayReport? = null
        // Only the first row is read. If there is none, null is returned and no route is loaded.
        if (reader.nextResult()) {
            entity = createEntity(reader)
        }

        if (entity != null) {
            // The route is loaded while the reader is still open, and the reader is closed only
            // afterwards.
            loadRoute(entity)
        }
        reader.close()
        return entity
    }

    @Throws(LibraryException::class, Exception::class)
    private fun loadRoute(entity: DayReport) {
        val repo = RouteRepository(null as RepositoryIdentity?)
        // Looks up the route whose RouteDate equals the report date, in the Route context; a null
        // result leaves the report without a route.
        val route = repo.find(EntityIdentity("RouteDate", entity.getReportDate()), RouteContext.Route) as Route?
        entity.setRoute(route)
    }

    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        var result: EntityElement? = null
        try {
            // Everything below, including the pool update, runs in this transaction and is rolled
            // back and rethrown if any step throws, including a failed cast of item.
            _connector.beginTransaction("DayReportRepository/modify")

            var dayReport = item as DayReport

            // A report without an id takes the next one from the user id pool
            var id = dayReport.getDayReportId()
            // The pool is read and advanced whenever the id is null, before the state is checked.
            // For example, if getNextId returns 41, this report takes 41 and the pool is set to 42
            // for the next report.
            if (id == null) {
                val pool = UserPoolRepository(null as RepositoryIdentity?)
                val nextId = pool.getNextId(UserPoolType.DayReport)
                id = nextId
                pool.setNextId(UserPoolType.DayReport, nextId + 1)
            }

            when (item.getState()) {
                EntityState.New -> result = insertEntity(item, id)
                // updateEntity uses the id already on the report, not the one computed above.
                EntityState.Changed -> result = updateEntity(item)
                // Unchanged reports are returned without any write.
                EntityState.Unchanged -> result = item
                else -> throw LibraryException(Dictionary.getInstance().translate("dc955ec5-c701-496c-83c2-6c669dd84658", "Nieobsługiwany stan encji.", ContextType.Error))
            }

            _connector.commitTransaction()
        } catch (exception: Exception) {
            _connector.rollbackTransaction()
            throw exception
        }

        return result
    }

    @Throws(Exception::class)
    protected fun insertEntity(item: DayReport, id: Int): DayReport {
        try {
            _connector.beginTransaction("DayReportRepository/insertEntity")

            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(InsertQuery)
            query.setParameterList(createParams(item, id))
            _connector.executeNonQuery(query)
            // The id is set before the commit, so the report keeps it even if the commit below
            // fails and the insert is rolled back.
            item.setDayReportId(id)

            _connector.commitTransaction()

            // Marked Unchanged and made the application's current day report only after a
            // successful commit.
            item.setState(EntityState.Unchanged)
            setCurrentDay(item)
        } catch (exception: Exception) {
            exception.printStackTrace()
            _connector.rollbackTransaction()
            throw  exception
        }

        return item
    }

    @Throws(Exception::class)
    protected fun updateEntity(item: DayReport): DayReport {
        try {
            _connector.beginTransaction("DayReportRepository/updateEntity")

            val id = item.getDayReportId()
            val query = DbExecuteSingleQuery()
            query.setQueryTemplate(UpdateQuery)
            // A report without an id is written with id 0, so the update matches the row whose
            // DayReportId is 0.
            query.setParameterList(createParams(item, if (id != null) id else 0))

            _connector.executeNonQuery(query)
            // The route is persisted after the report row, so a failure in the route's persist
            // makes this method roll back and rethrow.
            modifyRoute(item)

            // Unlike insert, the state and the current day report change before the commit, and
            // the current day report is cleared rather than set. If the commit throws, the report
            // is already marked Unchanged.
            item.setState(EntityState.Unchanged)
            setCurrentDay(null)

            _connector.commitTransaction()
        } catch (exception: Exception) {
            exception.printStackTrace()
            _connector.rollbackTransaction()
            throw  exception
        }

        return item
    }

    @Throws(Exception::class)
    private fun modifyRoute(item: DayReport) {
        Logger.logMessage(Logger.LogType.Warning, item.toString() + ".modifyRoute DayReportId=" + item.getDayReportId())
        val route = item.getRoute()
        // Nothing is persisted when the report has no route.
        route?.persist()
    }

    private fun createParams(item: DayReport, id: Int): List<DbParameter> {
        val parameterList = ArrayList<DbParameter>()
        // The id is passed in separately, so insert can use the pool id and update the report's
        // own id, or 0.
        parameterList.add(createParameter("@DayReportId", DbType.Integer, id))
        parameterList.add(createParameter("@UserId", DbType.Integer, item.getUserId()))
        parameterList.add(createParameter("@ReportDate", DbType.DateTime, item.getReportDate()))
        parameterList.add(createParameter("@MileageStart", DbType.Integer, item.getMileageStart()))
        parameterList.add(createParameter("@MileageStop", DbType.Integer, item.getMileageStop()))
        parameterList.add(createParameter("@CarChanged", DbType.Boolean, item.isCarChanged()))
        parameterList.add(createParameter("@Closed", DbType.Boolean, item.isClosed()))
        return parameterList

    }

    @Throws(Exception::class)
    private fun createEntity(reader: IDataReader): DayReport? {
        val dayReportIdIndex = reader.getOrdinal("DayReportId")
        val userIdIndex = reader.getOrdinal("UserId")
        val reportDateIndex = reader.getOrdinal("ReportDate")
        val mileageStartIndex = reader.getOrdinal("MileageStart")
        val mileageStopIndex = reader.getOrdinal("MileageStop")
        val carChangedIndex = reader.getOrdinal("CarChanged")
        val closedIndex = reader.getOrdinal("Closed")

        // DayReportId, UserId, ReportDate and MileageStart are read with no null check; only the
        // last three columns are checked.
        val dayReportId = reader.getInt32(dayReportIdIndex)
        val userId = reader.getInt32(userIdIndex)
        val reportDate = reader.getDateTime(reportDateIndex)
        val mileageStart = reader.getInt32(mileageStartIndex)
        val mileageStop: Int?
        val carChanged: Boolean?
        val closed: Boolean?

        mileageStop = if (reader.isDBNull(mileageStopIndex)) null else reader.getInt32(mileageStopIndex)
        // A null CarChanged or Closed reads as false, while a null MileageStop stays null.
        carChanged = if (reader.isDBNull(carChangedIndex)) false else reader.getBoolean(carChangedIndex)
        closed = if (reader.isDBNull(closedIndex)) false else reader.getBoolean(closedIndex)
        val entity = DayReport(dayReportId, userId, reportDate, mileageStart, mileageStop, carChanged, closed)
        // Loaded reports start Unchanged, so passing one straight to modify writes nothing.
        entity.setState(EntityState.Unchanged)
        return entity
    }

    private fun setCurrentDay(dayReport: DayReport?) {

        // Application-wide state; null clears it.
        Application.getInstance().getApplication().setCurrentDayReport(dayReport)

    }

    @Throws(Exception::class)
    fun getLastDayReport(status: DayReportStatus): DayReport? {
        val query = DbExecuteSingleQuery()

        val parameterList = ArrayList<DbParameter>()
        // Any status other than Closed searches for reports whose Closed flag is false.
        val closed = status == DayReportStatus.Closed
        parameterList.add(createParameter("@Closed", DbType.Integer, closed))

        query.setQueryTemplate(LastDayReportQuery)
        query.setParameterList(parameterList)

        val reader = _connector.executeReader(query)
        var entity: DayReport? = null
        // Unlike find, no route is attached to the report returned here.
        if (reader.nextResult()) {
            entity = createEntity(reader)
        }
        reader.close()

        return entity
    }

}
