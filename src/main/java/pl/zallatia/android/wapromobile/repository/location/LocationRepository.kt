/*
 * Reads warehouse locations: find builds a Location from the first row matching an identity,
 * findAssignedLocation returns the product's first assigned location with its stored path columns,
 * and isAnyLocationExists checks a warehouse for any location. modify writes nothing and returns
 * null.
 */
package pl.zallatia.android.wapromobile.repository.location

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.location.Location
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

/**
 * Warehouse locations (dbo_Location); read only, locations come from replication.
 */
class LocationRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    /**
     * Taken once per repository instance from the database manager of the configured database.
     */
    private val _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext).getDbManager(Configuration.databaseName).dbConnector

    /** Location a product is assigned to, with its tree path as ids ("\"-separated) and names. */
    class AssignedLocation(val locationId: Int, val fullPath: String?, val fullPathNames: String?)

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameters = ArrayList<DbParameter>()
        /**
         * bindParameters builds the filter from the identity into SelectQuery and fills the
         * parameter list; no matching row leaves the result null.
         */
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, parameters)
        query.parameterList = parameters
        val reader = _connector.executeReader(query)
        var item: Location? = null
        if (reader.nextResult()) {
            val typeOrdinal = reader.getOrdinal("LocationTypeId")
            val nameOrdinal = reader.getOrdinal("Name")
            // Name and LocationTypeId may be NULL and become null; LocationId is read without a
            // null check, and the entity is marked Unchanged.
            item = Location(reader.getInt32(reader.getOrdinal("LocationId")),
                if (reader.isDBNull(nameOrdinal)) null else reader.getString(nameOrdinal),
                if (reader.isDBNull(typeOrdinal)) null else reader.getInt32(typeOrdinal))
            item.state = EntityState.Unchanged
        }
        reader.close()
        return item
    }

    /**
     * Whatever the state, nothing is written and callers get null back.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    /** The first location the product is assigned to, or null. */
    fun findAssignedLocation(productId: Int): AssignedLocation? {
        // "First" means the lowest LocationUnitId among the product's assignment rows, and only
        // rows whose location exists in dbo_Location count, because of the inner join.
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectAssignedQuery
        query.parameterList = arrayListOf<DbParameter>(createParameter("@ProductId", DbType.Integer, productId))
        val reader = _connector.executeReader(query)
        var item: AssignedLocation? = null
        if (reader.nextResult()) {
            val pathOrdinal = reader.getOrdinal("FullPath")
            val namesOrdinal = reader.getOrdinal("FullPathNames")
            // Both path columns may be NULL and come back as null.
            item = AssignedLocation(reader.getInt32(reader.getOrdinal("LocationId")),
                if (reader.isDBNull(pathOrdinal)) null else reader.getString(pathOrdinal),
                if (reader.isDBNull(namesOrdinal)) null else reader.getString(namesOrdinal))
        }
        reader.close()
        return item
    }

    fun isAnyLocationExists(warehouseId: Int): Boolean {
        val query = DbExecuteSingleQuery()
        query.queryTemplate = SelectAnyQuery
        query.parameterList = arrayListOf<DbParameter>(createParameter("@WarehouseId", DbType.Integer, warehouseId))
        // limit 1 stops at the first matching row, since only whether one exists matters.
        return _connector.executeOneRow(query) != null
    }

    companion object {
        private const val SelectQuery = "select LocationId, Name, LocationTypeId from dbo_Location "
        /**
         * E.g. rows with LocationUnitId 8 and 5 for the product return the location of row 5.
         */
        private const val SelectAssignedQuery = "select l.LocationId, l.FullPath, l.FullPathNames from dbo_LocationUnit lu join dbo_Location l on l.LocationId = lu.LocationId where lu.ProductId = @ProductId order by lu.LocationUnitId limit 1"
        private const val SelectAnyQuery = "select 1 from dbo_Location where WarehouseId = @WarehouseId limit 1"
    }
}
