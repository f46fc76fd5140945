/*
 * Turns route details into rows shaped like calendar events, one per detail joined to its route,
 * customer, route kind and optional contact, ordered by planned hour. The SQL text is built once
 * in the companion object. The constructor reads the hour-increment parameter, writes it into the
 * two placeholders and passes the result to setQueryTemplate. Failures are sent to
 * ExceptionHandler instead of being thrown.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

/**
 * Calendar routes query. Maps routes (+ details) to calendar event shape.
 *
 * Resource strings: Application.instance.application.resources.getString(R.string.XXX)
 */
class CalendarRoutesListQuery(entityData: EntityData?) : DbExecuteSingleQuery() {

    init {
        // If preparation throws, no template is set, yet construction still completes.
        try {
            prepareQuery()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun prepareQuery() {
        // 15 is the lookup default. A result of 0 is also turned into 15 below, so events never
        // get a zero length.
        val hourInc = ParameterManager.getInteger(
            ParameterType.RoutePlanHourIncrement,
            15
        )
        var _hourIncrement = if (hourInc != 0) hourInc else 15

        // #1 is the default event length in minutes, #2 one minute less
        var query = SelectRoutesQuery
        // Example with 15: '+#1 minutes' becomes '+15 minutes' in EndDate, and '+#2 minutes'
        // becomes '+14 minutes' in IsAllDayEvent. replace swaps every occurrence, and each
        // placeholder appears once.
        query = query.replace("#1", _hourIncrement.toString())
        query = query.replace("#2", (_hourIncrement - 1).toString())
        setQueryTemplate(query)
    }

    /**
     * In Address, the comma after City appears only for a non-empty City, and the contact name
     * only for a non-null, non-zero ContactId. Because || yields null on a null operand, a null
     * Street or LocumNumber makes the whole Address null.
     */
    companion object {
        /**
         * Built once when the companion initializes, so the localized status names are fixed at
         * that moment. Start is HourBeg, else HourPlan. IsAllDayEvent adds one minute to the end
         * (HourEnd, or start plus increment minus one) and tests for a full day. For example,
         * 08:00 with no HourEnd gives 08:14, then 08:15, about 0.01 day, so 0. Completed maps
         * Status 2 to 1, 3 to 2 and any other value to 0.
         */
        private val SelectRoutesQuery =
            "select  " +
            "r.RouteId as Id, " +
            "1 as TypeId, " +
            "142 as Type, " +
            "140 as EntityTypeId, " +
            "rk.RouteName as Header, " +
            "null as SecondHeader, " +
            "rd.Remarks as Description, " +
            "coalesce( rd.HourBeg, rd.HourPlan ) as StartDate, " +
            "ifnull( rd.HourEnd, strftime('%Y-%m-%d %H:%M:%f', datetime( coalesce( rd.HourBeg, rd.HourPlan ), '+#1 minutes'))) as EndDate, " +
            "case " +
            "  when rk.RouteKindItr = 'E' then 1280 " +
            "  when rk.RouteKindItr = 'T' then 1278 " +
            "  else 1277 " +
            "end as SmallIconId, " +
            "case " +
            "  when rk.RouteKindItr = 'E' then 1280 " +
            "  when rk.RouteKindItr = 'T' then 1278 " +
            "  else 1277 " +
            "end as BigIconId, " +
            "case " +
            "  when rk.RouteKindItr = 'E' then 1280 " +
            "  when rk.RouteKindItr = 'T' then 1278 " +
            "  else 1277 " +
            "end as CalendarBigIconId, " +
            "case " +
            "  when rd.Status = 2 then 1 " +
            "  when rd.Status = 3 then 2 " +
            "  else 0 " +
            "end as Completed, " +
            "2 as Priority, " +
            "1036 as PriorityImageId, " +
            "(((julianday(datetime(ifnull(rd.HourEnd, datetime(coalesce( rd.HourBeg, rd.HourPlan ), '+#2 minutes')),'+1 minutes')) - julianday(coalesce( rd.HourBeg, rd.HourPlan ))) >= 1.0) ) as IsAllDayEvent, " +
            "date(coalesce( rd.HourBeg, rd.HourPlan )) as TaskDate, " +
            " c.Name as Context, " +
            "'1401' as ActivityType, " +
            "c.City || case ifnull(c.City,'') when '' then '' else ', ' end  || c.Street || ' ' || cast( c.LocumNumber as TEXT) || case ifnull(cc.ContactId,0) when 0 then '' else ', ' || cc.FirstName || ' ' || cc.LastName end as Address, " +
            "case rd.Status " +
            "  when 0 then '${Application.instance.application.resources.getString(R.string.RouteDetailStatusNotCommenced)}' " +
            "  when 1 then '${Application.instance.application.resources.getString(R.string.RouteDetailStatusCommenced)}' " +
            "  when 2 then '${Application.instance.application.resources.getString(R.string.RouteDetailStatusFinished)}' " +
            "  when 3 then '${Application.instance.application.resources.getString(R.string.RouteDetailStatusLockNoVisit)}' " +
            "  when 4 then '${Application.instance.application.resources.getString(R.string.RouteDetailStatusOffPlan)}' " +
            "  else '${Application.instance.application.resources.getString(R.string.RouteDetailStatusNew)}' " +
            "end as NameStatus, " +
            "2 as ActivityStereotypeId, " +
            "0 as ColumnLevel, " +
            "r.RouteDate as DateCreated, " +
            " c.Name as ShortName, " +
            "'TS' as ColumnFormat, " +
            "rd.CustomerId, " +
            "cc.FirstName || ' ' || cc.LastName as NameContact " +
            "from dbo_Route r, " +
            "dbo_RouteDetail rd, " +
            "dbo_Customer c, " +
            "dbo_RouteKind rk " +
            " left join dbo_CustomerContact cc on cc.ContactId = rd.ContactId " +
            "where rd.RouteId = r.RouteId " +
            "and c.CustomerId = rd.CustomerId " +
            "and rd.RouteKindId = rk.RouteKindId " +
            "order by rd.HourPlan"
    }
}
