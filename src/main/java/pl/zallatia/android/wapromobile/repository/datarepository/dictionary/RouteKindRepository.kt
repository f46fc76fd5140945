/*
 * Loads route kinds from dbo_RouteKind, either one row chosen by an entity identity or the whole
 * table, and turns each row into a RouteKind through one shared column mapper. Both read paths
 * open a reader on the connector resolved at construction. Each steps the reader with nextResult
 * and closes it when done. modify does nothing and returns null.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.RouteKind
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class RouteKindRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    companion object {
        private const val SelectQuery = "SELECT RouteKindId, RouteKindItr, RouteName, RouteNameButton FROM dbo_RouteKind"
    }

    private val _connector: IDbConnector

    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.getDatabaseName()).dbConnector
    }

    //region methodes
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameterList = ArrayList<DbParameter>()
        // bindParameters takes the base select and the identity, fills parameterList and returns
        // the template to run. The filled list must then be attached to the query, as the next
        // line does.
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameterList)
        query.parameterList = parameterList
        val _reader = _connector.executeReader(query)
        var routeKind: RouteKind? = null
        // Only the first row is mapped; with no row the method returns null.
        if (_reader.nextResult()) {
            routeKind = createEntity(_reader)
        }
        _reader.close()
        return routeKind
    }

    /**
     * Columns are looked up by name rather than position, so the mapping does not depend on column
     * order in SelectQuery. The caller must already have moved the reader onto a row with
     * nextResult.
     */
    private fun createEntity(reader: IDataReader): RouteKind {
        val routeKindIdColumnIndex = reader.getOrdinal("RouteKindId")
        val routeKindItrColumnIndex = reader.getOrdinal("RouteKindItr")
        val routeNameColumnIndex = reader.getOrdinal("RouteName")
        val routeNameButtonColumnIndex = reader.getOrdinal("RouteNameButton")

        val routeKindId = reader.getInt32(routeKindIdColumnIndex)
        val routeKindItr = reader.getString(routeKindItrColumnIndex)
        val routeName = reader.getString(routeNameColumnIndex)
        val routeNameButton = reader.getString(routeNameButtonColumnIndex)

        return RouteKind(routeKindId, routeKindItr, routeName, routeNameButton)
    }

    override fun getEntityList(): List<IEntityElement> {
        val result: MutableList<IEntityElement> = ArrayList()
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectQuery
        val _reader = _connector.executeReader(query)
        // Rows are added in the order the reader returns them. An empty table yields an empty
        // list, never null.
        while (_reader.nextResult()) {
            result.add(createEntity(_reader))
        }
        _reader.close()
        return result
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
    //endregion
}
