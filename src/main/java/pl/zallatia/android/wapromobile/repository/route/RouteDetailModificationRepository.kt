/*
 * Copies route details from one route date to another inside a single database transaction. modify
 * opens the transaction on the shared connector and dispatches on operationId. For operation 1,
 * copyRouteDetails loads rows through findRouteDetails, which builds parameters with createParams
 * and maps each row with createRouteDetailEntity. It then keeps one row per customer, moves each
 * planned hour onto the target day, and persists each row as a new entity on the target date's
 * route. The query excludes customers who already have a detail on the target date, and find
 * always returns null.
 */
package pl.zallatia.android.wapromobile.repository.route

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import java.util.Calendar
import java.util.GregorianCalendar
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.entity.route.RouteDetailModification
import pl.zallatia.android.wapromobile.entity.route.RouteDetailStatus
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class RouteDetailModificationRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    companion object {
        private const val RouteDetailsSelectQuery =
            "select rd.RouteId, rd.CustomerId, rd.HourPlan, rd.HourBeg, rd.HourEnd, rd.Status, " +
                    "rd.Annexed, rd.Remarks, rd.Mileage, rd.RouteKindId, rd.ContactId " +
                    "from dbo_RouteDetail rd, dbo_Route r " +
                    "where rd.RouteId = r.RouteId " +
                    "and rd.RouteKindId = coalesce( @RouteKindId, rd.RouteKindId) " +
                    "and r.RouteDate = @SourceDateFrom " +
                    "and not exists ( select null from dbo_RouteDetail rd1, dbo_Route r1 " +
                    " where rd1.CustomerId = rd.CustomerId " +
                    " and rd1.RouteId = r1.RouteId " +
                    " and r1.RouteDate = @TargetDate )"
    }

    /**
     * This connector is resolved once in init from the configured database name, and both the
     * transaction calls and the select query use it.
     */
    private var _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName()).dbConnector
    }


    /**
     * An operationId other than 1 commits an empty transaction. Any exception from the copy rolls
     * back the transaction and is rethrown to the caller. On success the result is always null.
     */
    override fun modify(item: EntityElement): EntityElement? {
        val routeDetailModification = item as RouteDetailModification
        try {
            _connector.beginTransaction("ReouteDetailModificationRepository/modify")
            when (routeDetailModification.operationId) {
                1 -> {
                    copyRouteDetails(item)
                }
            }
            _connector.commitTransaction()
        } catch (e: Exception) {
            _connector.rollbackTransaction()
            throw e
        }
        return null
    }

    private fun copyRouteDetails(item: EntityElement) {
        val routeDetailModification = item as RouteDetailModification
        // When targetDate is null, nothing is read or written.
        item.targetDate?.let {
            val calendarTargetDate = GregorianCalendar.getInstance()
            calendarTargetDate.time = it
            
            val routeDetails = findRouteDetails(routeDetailModification)
            
            // Keep only one RouteDetail per customer.
            val routeDetailsUniqueByCustomer = mutableListOf<RouteDetail>()
            // HashSet.add returns false for a customerId it has already seen, so only the first
            // row returned for each customer is kept.
            val selectedCustomerIdSet = HashSet<Int?>()
            for (routeDetail in routeDetails) {
                if (selectedCustomerIdSet.add(routeDetail.customerId)) {
                    routeDetailsUniqueByCustomer.add(routeDetail)
                }
            }
            
            if (routeDetailsUniqueByCustomer.size > 0) {
                val calendarHourPlan = GregorianCalendar.getInstance()
                // The route for the target date is looked up once and shared by every copied
                // detail.
                val route = RouteDetail.findRoute(it, true)
                for (routeDetail in routeDetailsUniqueByCustomer) {
                    // A detail whose hourPlan is null is skipped and not copied.
                    routeDetail.hourPlan?.let { hourPlan ->
                        calendarHourPlan.time = hourPlan
                        // Only year, month and day are replaced, and the time of day is kept. For
                        // example, 08:30 on the source day becomes 08:30 on the target day. The
                        // calendar is reused across iterations, but each getTime call returns a
                        // new Date, so copies do not share an instance.
                        calendarHourPlan.set(Calendar.YEAR, calendarTargetDate.get(Calendar.YEAR))
                        calendarHourPlan.set(Calendar.MONTH, calendarTargetDate.get(Calendar.MONTH))
                        calendarHourPlan.set(
                            Calendar.DAY_OF_MONTH,
                            calendarTargetDate.get(Calendar.DAY_OF_MONTH)
                        )

                        // The loaded entity is turned into a fresh one: its state becomes New, it
                        // has no routeId, its begin and end hours are cleared, its status becomes
                        // NotCommenced, and it is linked to the target route before persist.
                        routeDetail.state = ZallaTia.Common.Entity.EntityState.New
                        routeDetail.routeId = null
                        routeDetail.hourPlan = calendarHourPlan.time
                        routeDetail.hourBeg = null
                        routeDetail.hourEnd = null
                        routeDetail.status = RouteDetailStatus.NotCommenced.value
                        routeDetail.route = route

                        routeDetail.persist()
                    }
                }
            }
        }
    }

    private fun findRouteDetails(routeDetailModification: RouteDetailModification): List<RouteDetail> {
        val routeDetails = mutableListOf<RouteDetail>()
        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = createParams(routeDetailModification)
        dbExecuteSingleQuery.queryTemplate = RouteDetailsSelectQuery
        dbExecuteSingleQuery.parameterList = parameterList
        // The reader is closed in finally, even when mapping a row throws.
        val reader = _connector.executeReader(dbExecuteSingleQuery)
        try {
            // nextResult advances to the next row, and each row becomes one Unchanged RouteDetail.
            while (reader.nextResult()) {
                val routeDetail = createRouteDetailEntity(reader)
                routeDetails.add(routeDetail)
            }
        } finally {
            reader.close()
        }
        return routeDetails
    }

    private fun createParams(routeDetailModification: RouteDetailModification): MutableList<DbParameter> {
        val params = mutableListOf<DbParameter>()
        params.add(createParameter("@SourceDateFrom", DbType.DateTime, routeDetailModification.sourceDateFrom))

        var routeKindIdParam: Int?
        routeKindIdParam = when (routeDetailModification.operationId) {
            null -> {
                null
            }
            else -> {
                routeDetailModification.routeKindId
            }
        }
        if (routeKindIdParam == -1) {
            routeKindIdParam = null
        }

        params.add(createParameter("@RouteKindId", DbType.Integer, routeKindIdParam))
        params.add(createParameter("@TargetDate", DbType.DateTime, routeDetailModification.targetDate))

        return params
    }

    /**
     * Column ordinals are looked up by name for each row. Only HourBeg, HourEnd, Remarks and
     * Mileage are checked with isDBNull before reading. The entity is marked Unchanged because it
     * reflects a stored row; copyRouteDetails later switches it to New.
     */
    private fun createRouteDetailEntity(reader: IDataReader): RouteDetail {
        val routeIdIndex = reader.getOrdinal("RouteId")
        val customerIdIndex = reader.getOrdinal("CustomerId")
        val hourPlanIndex = reader.getOrdinal("HourPlan")
        val hourBegIndex = reader.getOrdinal("HourBeg")
        val hourEndIndex = reader.getOrdinal("HourEnd")
        val statusIndex = reader.getOrdinal("Status")
        val annexedIndex = reader.getOrdinal("Annexed")
        val remarksIndex = reader.getOrdinal("Remarks")
        val mileageIndex = reader.getOrdinal("Mileage")
        val routeKindIdIndex = reader.getOrdinal("RouteKindId")
        val contactIdIndex = reader.getOrdinal("ContactId")
        val routeId = reader.getInt32(routeIdIndex)
        val customerId = reader.getInt32(customerIdIndex)
        val hourPlan = reader.getDateTime(hourPlanIndex)
        val hourBeg =
            if (reader.isDBNull(hourBegIndex)) null else reader.getDateTime(hourBegIndex)
        val hourEnd =
            if (reader.isDBNull(hourEndIndex)) null else reader.getDateTime(hourEndIndex)
        val status = reader.getInt32(statusIndex)
        val annexed = reader.getBoolean(annexedIndex)
        val remarks =
            if (reader.isDBNull(remarksIndex)) null else reader.getString(remarksIndex)
        val mileage =
            if (reader.isDBNull(mileageIndex)) null else reader.getInt32(mileageIndex)
        val routeKindId = reader.getInt32(routeKindIdIndex)
        val contactId = reader.getInt32(contactIdIndex)

        val routeDetail = RouteDetail(
            routeId,
            customerId,
            hourPlan,
            hourBeg,
            hourEnd,
            status,
            annexed,
            remarks,
            mileage,
            routeKindId,
            contactId
        )
        routeDetail.state = ZallaTia.Common.Entity.EntityState.Unchanged

        return routeDetail
    }

    /**
     * This repository only changes data through modify, so a lookup by identity always yields
     * null.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }
}
