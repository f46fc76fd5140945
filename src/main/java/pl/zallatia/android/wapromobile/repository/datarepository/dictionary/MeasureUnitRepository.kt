/*
 * Reads units of measure from dbo_Unit and maps each row to a MeasureUnit. It supports lookup
 * through bindParameters, a full list, and a SparseArray keyed by unit id. The repository never
 * writes: modify returns null. All reads share one connector taken in init from the configured
 * database.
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
import pl.zallatia.android.wapromobile.entity.dictionary.MeasureUnit
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class MeasureUnitRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity){

    /**
     * Set once in init and used by every read.
     */
    private lateinit var _connector: IDbConnector

    init {
        val appContext = Application.instance.application.applicationContext
        val dataBaseManager = DataBaseManager.getInstance(appContext)
        _connector = dataBaseManager.getDbManager(Configuration.databaseName).dbConnector
    }

    /**
     * Maps one row. All three columns are read without a DB null check.
     */
    private fun createEntity(reader: IDataReader): MeasureUnit {
        val unitIdIndex = reader.getOrdinal("UnitId")
        val nameIndex = reader.getOrdinal("Name")
        val divisibleIndex = reader.getOrdinal("Divisible")

        val unitId = reader.getInt32(unitIdIndex)
        val name = reader.getString(nameIndex)
        val divisible = reader.getBoolean(divisibleIndex)

        return MeasureUnit(unitId, name,divisible)
    }
    /**
     * Returns the first row of the prepared select, or null when there is none.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val dbExecuteSingleQuery: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList<DbParameter>()
        val preparedQuery: String? = bindParameters(SelectQuery, entityIdentity, parameters)
        dbExecuteSingleQuery.queryTemplate = preparedQuery
        dbExecuteSingleQuery.parameterList = parameters
        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        var measureUnit: MeasureUnit? = null
        if (reader.nextResult()) {
            measureUnit = createEntity(reader)
        }
        reader.close()
        return measureUnit
    }

    /**
     * Runs the select with no parameters, so the list holds every row of dbo_Unit in reader order.
     */
    override fun getEntityList(): MutableList<IEntityElement> {
        val openingBalanceList = mutableListOf<IEntityElement>()
        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        dbExecuteSingleQuery.queryTemplate = SelectQuery
        val reader = _connector.executeReader(dbExecuteSingleQuery)
        while (reader.nextResult())
            openingBalanceList.add(createEntity(reader))
        reader.close()
        return openingBalanceList
    }

    /**
     * Keys each unit by its id in a SparseArray.
     */
    override fun getEntityCollection(): SparseArray<IEntityElement> {
        var measureUnits:SparseArray<IEntityElement> = SparseArray()
        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        dbExecuteSingleQuery.queryTemplate = SelectQuery
        val reader = _connector.executeReader(dbExecuteSingleQuery)
        while (reader.nextResult())
        {
            val measureUnit = createEntity(reader)
            // A null unitId is stored under key 0, and SparseArray.put replaces an existing key.
            // So if two rows map to the same key, only the later one is kept.
            measureUnits.put(measureUnit.unitId ?: 0,measureUnit)
        }
        reader.close()
        return  measureUnits
    }

    /**
     * No statement is run; every item, whatever its state, yields null.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
    companion object{
        /**
         * Has no where clause; find gets its filtering only through bindParameters.
         */
        private const val SelectQuery = "select " +
                                          "UnitId, " +
                                          "Name, " +
                                          "Divisible " +
                                          "from dbo_Unit"
    }
}
