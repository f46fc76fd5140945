/*
 * Builds the query that lists, for one product, each location holding a unit assignment, with a
 * display path of the location and up to four ancestor levels, the unit name and a full path. The
 * constructor runs prepareQuery, which sets queryTemplate and then binds @ProductId through the
 * companion's createParameterList. That helper takes its value from the entity data's first value.
 * Any exception while binding goes to ExceptionHandler, so the object is still constructed, but
 * without the parameter added.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue

class SignedLocationsListQuery(private val entityData: EntityData?): DbExecuteSingleQuery() {

    init {
        prepareQuery()
    }

    /**
     * LEFT JOINs let locations with fewer than five levels still appear, while the INNER JOIN to
     * dbo_LocationUnit keeps only locations assigned to a unit. Both Name and FullName start with
     * a slash unless a fifth level exists. For example, with only "Rack" above "Shelf", both give
     * "/Rack/Shelf". With five levels A to E, Name is "A/B/C/D/E" and FullName is "/A/B/C/D/E".
     * Levels above the fifth never appear.
     */
    private fun prepareQuery() {

        // Name drops the topmost path levels behind '...' until it is shorter than 50 characters
        queryTemplate = "SELECT DISTINCT " +
                " CASE " +
                "WHEN Length( IFNULL(l5.name, '') || IFNULL('/' || l4.name, '') || IFNULL('/' || l3.name, '') || IFNULL('/' || l2.name, '') || IFNULL('/' || l.name, '')) < 50 THEN " +
                "IFNULL(l5.name, '') || IFNULL('/' || l4.name, '') || IFNULL('/' || l3.name, '') || IFNULL('/' || l2.name, '') || IFNULL('/' || l.name, '') " +
                "WHEN Length('...' || IFNULL('/' || l4.name, '') || IFNULL('/' || l3.name, '') || IFNULL('/' || l2.name, '') || IFNULL('/' || l.name, '')) < 50 THEN " +
                "IFNULL('...' || '/' || l4.name, '') || IFNULL('/' || l3.name, '') || IFNULL('/' || l2.name, '') || IFNULL('/' || l.name, '') " +
                "WHEN Length('...' || IFNULL('/' || l3.name, '') || IFNULL('/' || l2.name, '') || IFNULL('/' || l.name, '')) < 50 THEN " +
                "IFNULL('...' || '/' || l3.name, '') || IFNULL('/' || l2.name, '') || IFNULL('/' || l.name, '') " +
                "WHEN Length('...' || IFNULL('/' || l2.name, '') || IFNULL('/' || l.name, '')) < 50 THEN " +
                "IFNULL('...' || '/' || l2.name, '') || IFNULL('/' || l.name, '') " +
                "ELSE '...' || '/' || l.name " +
                "END AS Name, " +
                " u.Name as Unit, " +
                " lu.LocationUnitId as LocationUnitId, " +
                " IFNULL('/' || l5.name, '') || IFNULL('/' || l4.name, '') || IFNULL('/' || l3.name, '') || IFNULL('/' || l2.name, '') || IFNULL('/' || l.name, '') as FullName " +
                "FROM dbo_LocationTree lt " +
                "INNER JOIN dbo_LocationUnit lu ON lt.LocationId = lu.LocationId " +
                "INNER JOIN dbo_Location l ON l.LocationId = lt.LocationId " +
                "LEFT JOIN dbo_LocationTree lt2 ON lt2.LocationId = lt.ParentLocationId " +
                "LEFT JOIN dbo_Location l2 ON l2.locationId = lt2.LocationId " +
                "LEFT JOIN dbo_LocationTree lt3 ON lt3.LocationId = lt2.ParentLocationId " +
                "LEFT JOIN dbo_Location l3 ON l3.locationId = lt3.LocationId " +
                "LEFT JOIN dbo_LocationTree lt4 ON lt4.LocationId = lt3.ParentLocationId " +
                "LEFT JOIN dbo_Location l4 ON l4.locationId = lt4.LocationId " +
                "LEFT JOIN dbo_LocationTree lt5 ON lt5.LocationId = lt4.ParentLocationId " +
                "LEFT JOIN dbo_Location l5 ON l5.locationId = lt5.LocationId " +
                "LEFT JOIN dbo_Unit u ON u.UnitId = lu.UnitId " +
                "WHERE lu.ProductId = @ProductId "


        // Failures from createParameterList are handed to ExceptionHandler instead of leaving the
        // constructor.
        try {
            val queryParameters: MutableList<QueryParameter> = ArrayList()
            // The default value is null, so ProductId gets a value only when entityData is given.
            queryParameters.add(QueryParameter("ProductId", null, DbType.Integer))
            addParameterListWithValue(createParameterList(queryParameters, entityData))
        }
        catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    companion object {
        /**
         * Turns each declared parameter into a bound value whose name gets an '@' prefix to match
         * the placeholder in the template. Without entity data, each parameter keeps the default
         * from its QueryParameter.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun createParameterList(
            parameters: List<QueryParameter>,
            entityData: EntityData?
        ): List<DbParameterSingleValue> {
            val queryParameterList: MutableList<DbParameterSingleValue> = ArrayList()
            for (parameter in parameters) {
                val parameterName = parameter.name
                var parameterValue = parameter.value
                if (entityData != null) {
                    // Every parameter gets the same first data value, whatever its name.
                    parameterValue = entityData.getFirstDataValue()
                }
                queryParameterList.add(
                    DbParameterSingleValue(
                        "@$parameterName",
                        parameter.type,
                        parameterValue
                    )
                )
            }
            return queryParameterList
        }
    }
}
