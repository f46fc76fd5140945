/*
 * Deletes location assignments from dbo_LocationUnit by their id, using the connector of the
 * database named in Configuration.
 */
package pl.zallatia.android.wapromobile.repository.location

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

/**
 * Assignments of products (and units) to locations (dbo_LocationUnit).
 */
class LocationUnitRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * The connector is taken once, when the repository is built, and the delete query runs through
     * it.
     */
    private val _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.databaseName).dbConnector

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    /**
     * The id goes in as an integer parameter rather than being put into the SQL text. An id with
     * no matching row deletes nothing.
     */
    fun deleteLocationUnit(locationUnitId: Int) {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = DeleteQuery
        query.parameterList = arrayListOf<DbParameter>(createParameter("@LocationUnitId", DbType.Integer, locationUnitId))
        _connector.executeNonQuery(query)
    }

    companion object {
        private const val DeleteQuery = "delete from dbo_LocationUnit where LocationUnitId = @LocationUnitId"
    }
}
