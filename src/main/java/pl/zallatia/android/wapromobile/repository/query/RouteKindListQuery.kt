/*
 * Reads the id, itr, name and button label of every route kind from dbo_RouteKind. It binds no
 * parameters, so the template is set once at construction.
 */
package pl.zallatia.android.wapromobile.repository.query

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery

class RouteKindListQuery : DbExecuteSingleQuery
{
    constructor(entityData: EntityData?) : super()
    {
        prepareQuery()
    }

    private fun prepareQuery()
    {
        val query = "SELECT " +
                "RouteKindId, " +
                "RouteKindItr, " +
                "RouteName, " +
                "RouteNameButton " +
                "FROM dbo_RouteKind"
        setQueryTemplate(query)
    }
}
