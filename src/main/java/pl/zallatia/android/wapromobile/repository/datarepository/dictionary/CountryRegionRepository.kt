/*
 * Reads country regions (RegionId and Name) from the dbo_Region table of the configured database
 * and maps each row to a CountryRegion. A single connector is obtained at construction and shared
 * by every query of the instance. find, getEntityList and getEntityCollection each build a
 * DbExecuteSingleQuery from SelectQuery, advance a reader row by row, turn rows into entities
 * through createEntity and close the reader before returning.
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
import android.util.SparseArray
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.CountryRegion
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class CountryRegionRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {

    companion object {
        private const val SelectQuery = "select RegionId, Name from dbo_Region"
    }

    /**
     * Assigned once in init and reused by every query. Construction therefore needs
     * Application.instance and the database named by Configuration to be reachable already.
     */
    private var _connector: IDbConnector

    init {
        val dbManager = DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.getDatabaseName())
        _connector = dbManager.getDbConnector()
    }

    /**
     * Resolves column positions by name on every row. The order of columns in SelectQuery does not
     * matter, but the names must stay RegionId and Name. Both values are read without a NULL
     * check.
     */
    private fun createEntity(reader: IDataReader): CountryRegion {
        val regionIdOrdinal: Int = reader.getOrdinal("RegionId")
        val nameOrdinal: Int = reader.getOrdinal("Name")
        val id: Int = reader.getInt32(regionIdOrdinal)
        val name: String = reader.getString(nameOrdinal)

        return CountryRegion(id, name)
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = ArrayList()
        // bindParameters from the base class derives the query template from SelectQuery and the
        // identity. Whatever it adds to parameterList is handed to the query on the next line.
        dbExecuteSingleQuery.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, parameterList))
        dbExecuteSingleQuery.setParameterList(parameterList)
        var countryRegion: CountryRegion? = null
        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        // Only the first returned row is mapped, and any further rows are ignored. If nothing
        // matches, the method returns null.
        if (reader.nextResult()) {
            countryRegion = createEntity(reader)
        }
        reader.close()

        return countryRegion
    }

    override fun getEntityList(): MutableList<IEntityElement> {
        val result: MutableList<IEntityElement> = ArrayList()

        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        dbExecuteSingleQuery.setQueryTemplate(SelectQuery)

        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        // Each nextResult call moves to the next row. An empty table gives an empty list.
        while (reader.nextResult()) {
            result.add(createEntity(reader))
        }

        reader.close()

        return result
    }

    override fun getEntityCollection(): SparseArray<IEntityElement> {
        val result: SparseArray<IEntityElement> = SparseArray()

        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        dbExecuteSingleQuery.setQueryTemplate(SelectQuery)

        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        while (reader.nextResult()) {
            val entity: CountryRegion = createEntity(reader)
            // A null regionId is stored under key 0. SparseArray.put replaces an existing key, so
            // for rows (3, A) and (3, B) the collection ends up holding only B under key 3.
            result.put(entity.regionId ?: 0, entity)
        }

        reader.close()

        return result
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
}
