/*
 * Reads application parameters from dbo_Parameter as Parameter entities of an id and an optional
 * text value. It offers lookup through bindParameters, a full list, and a SparseArray keyed by
 * parameter id. modify runs no statement and returns null. The connector comes from the configured
 * database in init and is shared by all reads.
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
import pl.zallatia.android.wapromobile.entity.parameter.Parameter
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class ParameterRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity){

    private lateinit var _connector: IDbConnector

    init {
        val appContext = Application.instance.application.applicationContext
        val dataBaseManager = DataBaseManager.getInstance(appContext)
        _connector = dataBaseManager.getDbManager(Configuration.databaseName).dbConnector
    }

    /**
     * The local names unitIdIndex and nameIndex hold the ordinals of ParameterId and
     * ParameterValue.
     */
    private fun createEntity(reader: IDataReader): Parameter {
        val unitIdIndex = reader.getOrdinal("ParameterId")
        val nameIndex = reader.getOrdinal("ParameterValue")

        val parameterId = reader.getInt32(unitIdIndex)
        var parameterValue : String? = null
        // ParameterValue may be DB null and then stays null; ParameterId is read without a check.
        if(!reader.isDBNull(nameIndex))
         parameterValue = reader.getString(nameIndex)


        return Parameter(parameterId, parameterValue)
    }
    /**
     * Returns only the first row of the prepared select; null if there are no rows.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {

        val dbExecuteSingleQuery: DbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList<DbParameter>()
        val preparedQuery: String? = bindParameters(SelectQuery, entityIdentity, parameters)
        dbExecuteSingleQuery.queryTemplate = preparedQuery
        dbExecuteSingleQuery.parameterList = parameters
        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        var entity: Parameter? = null
        if (reader.nextResult()) {
            entity = createEntity(reader)
        }
        reader.close()
        return entity
    }

    /**
     * Unfiltered select, so every dbo_Parameter row is returned, and an empty table gives an empty
     * list.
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
     * Indexes all parameters by id for lookup with SparseArray.get.
     */
    override fun getEntityCollection(): SparseArray<IEntityElement> {
        var entity:SparseArray<IEntityElement> = SparseArray()
        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        dbExecuteSingleQuery.queryTemplate = SelectQuery
        val reader = _connector.executeReader(dbExecuteSingleQuery)
        while (reader.nextResult())
        {
            val entityElement = createEntity(reader)
            // A null parameterId falls back to key 0. A repeated key overwrites the earlier entry,
            // so the last row read wins.
            entity.put(entityElement.parameterId ?: 0, entityElement)
        }
        reader.close()
        return  entity
    }

    /**
     * The database is never touched here; the result is null for any item.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
    companion object{
        /**
         * The leading spaces inside the string pieces keep the column names and the from clause
         * separated once they are joined.
         */
        private const val SelectQuery = "select "  +
                                         "ParameterId," +
                                         " ParameterValue" +
                                         " from dbo_Parameter"
    }
}
