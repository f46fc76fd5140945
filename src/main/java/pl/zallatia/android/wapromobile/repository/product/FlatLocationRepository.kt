/*
 * Looks up flat storage locations in dbo_FlatLocation by name or id, and checks whether a name is
 * already taken, optionally within one warehouse. Every method builds a single parameterised query
 * and runs it on the connector set up in init. It maps the scalar or the first row to a plain
 * value rather than an entity. The generic find and modify just return null.
 */
package pl.zallatia.android.wapromobile.repository.product

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class FlatLocationRepository (identity: RepositoryIdentity?) :  BaseDbEntityRepository<EntityElement>(identity) {

    private var _connector: IDbConnector

    init {
        // The !! chain makes construction throw when the application, its context or the database
        // manager for the configured name is missing.
        this._connector = DataBaseManager.getInstance(Application.getInstance()!!.getApplication()!!.applicationContext!!)!!.getDbManager(Configuration.getDatabaseName())!!.dbConnector
    }

    fun getLocationId(localisation: String?): Int? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(this.createParameter("@Name", DbType.Text, localisation))
        query.setParameterList(list)
        query.setQueryTemplate(SelectLocationId)
        val scalar = this._connector.executeScalar(query)
        // A missing row gives a null scalar and therefore a null result. A found value is cast
        // straight to Int.
        return if (scalar != null) scalar as Int else null
    }

    fun getNameById(flatLocationId: Int): String {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        list.add(this.createParameter("@FlatLocationId", DbType.Text, flatLocationId))
        query.setParameterList(list)
        query.setQueryTemplate(SelectNameById)
        val scalar = this._connector.executeScalar(query)
        // An unknown id yields an empty string rather than null.
        return if (scalar != null) scalar as String else ""
    }

    fun existsLocationByName(name: String, warehouseId: Int?): Boolean {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        var count = 0
        var reader: IDataReader
        list.add(this.createParameter("@Name", DbType.Text, name))

        // With a warehouse, the count is limited to that warehouse. With null, the name is checked
        // across all warehouses.
        if( warehouseId != null ) {
            list.add(this.createParameter("@WarehouseId", DbType.Integer, warehouseId))
            query.setQueryTemplate(ExistsLocationWithWarehouse)
        } else {
            query.setQueryTemplate(ExistsLocation)
        }

        query.setParameterList(list)
        reader = this._connector.executeReader(query)

        // A COUNT(*) without grouping returns one row. count stays 0 only when no row is read, and
        // any positive count means the name exists.
        if ( reader.nextResult() ) {
            count = reader.getInt32(0)
        }

        reader.close()

        return  count > 0
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        return null
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    companion object {
        private const val SelectLocationId = "SELECT FlatLocationId FROM dbo_FlatLocation WHERE Name = @Name"
        private const val SelectNameById = "SELECT Name FROM dbo_FlatLocation WHERE FlatLocationId = @FlatLocationId"
        private const val SelectQuery = "SELECT FlatLocationId, WarehouseId, Name, Description, Number FROM dbo_FlatLocation WHERE WarehouseId = @WarehouseId"
        private const val ExistsLocation = "SELECT COUNT(*) FROM dbo_FlatLocation WHERE Name = @Name"
        private const val ExistsLocationWithWarehouse = "SELECT COUNT(*) FROM dbo_FlatLocation WHERE Name = @Name AND WarehouseId = @WarehouseId"
    }
}
