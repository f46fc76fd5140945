/*
 * Reads warehouse rows from the local dbo_Warehouse table through a database connector obtained
 * once at construction. A shared row mapper turns each row into a Warehouse. Lookup by identity,
 * the full list, the id-keyed collection, a single name by id and the first name from the
 * resource-assignment join each build a query, run it on that connector and close the reader
 * before returning. Writes are not supported, since modify returns null.
 */
package pl.zallatia.android.wapromobile.repository.datarepository.dictionary

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DbType
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector

import android.util.SparseArray

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.Warehouse
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class WarehouseRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    private val _connector: IDbConnector

    /**
     * The connector comes from the database manager for the configured database name, so every
     * query in this class runs against that one database.
     */
    init {
        _connector = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName())
            .dbConnector
    }

    /**
     * Maps the reader's current row by column name, so it needs the four columns that SelectQuery
     * selects. It must be called only after the reader has been advanced to a row.
     */
    private fun createEntity(reader: IDataReader): Warehouse {
        val warehouseIdIndex = reader.getOrdinal("WarehouseId")
        val nameIndex = reader.getOrdinal("Name")
        val symbolIndex = reader.getOrdinal("Symbol")
        val synchronizeSymbolIndex = reader.getOrdinal("SynchronizeSymbol")

        val warehouseId = reader.getInt32(warehouseIdIndex)
        val name = reader.getString(nameIndex)
        val symbol = reader.getString(symbolIndex)
        val synchronizeSymbol = reader.getString(synchronizeSymbolIndex)
        return Warehouse(warehouseId, name, symbol, synchronizeSymbol)
    }

    /**
     * bindParameters fills the parameter list from the identity and returns the template. Only the
     * first returned row is mapped, and no row gives null.
     */
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList()
        query.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, parameters))
        query.setParameterList(parameters)

        val reader: IDataReader = _connector.executeReader(query)
        var entity: Warehouse? = null
        if (reader.nextResult()) entity = createEntity(reader)
        reader.close()
        return entity
    }

    /**
     * Returns every warehouse row in reader order; an empty table gives an empty list.
     */
    override fun getEntityList(): List<IEntityElement> {
        val wakeUpDictionary: MutableList<IEntityElement> = ArrayList()
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectQuery)
        val reader: IDataReader = _connector.executeReader(query)
        while (reader.nextResult()) {
            wakeUpDictionary.add(createEntity(reader))
        }
        reader.close()
        return wakeUpDictionary
    }

    /**
     * Keys each warehouse by its id in a SparseArray. A null id is stored under key 0, and when
     * two rows share a key the later put replaces the earlier entry.
     */
    override fun getEntityCollection(): SparseArray<IEntityElement> {
        val wakeUpDictionary = SparseArray<IEntityElement>()
        val query = DbExecuteSingleQuery()
        query.setQueryTemplate(SelectQuery)
        val reader: IDataReader = _connector.executeReader(query)
        while (reader.nextResult()) {
            val warehouse = createEntity(reader)
            wakeUpDictionary.put(warehouse.warehouseId ?: 0, warehouse)
        }
        reader.close()
        return wakeUpDictionary
    }

    /**
     * Always returns null without touching the database.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    /**
     * The id is bound as a text parameter. A non-null scalar result is cast to String, and a null
     * result gives the empty string.
     */
    fun getWarehouseName(warehouseId: String?): String {
        val query = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = ArrayList()
        parameterList.add(createParameter("@WarehouseId", DbType.Text, warehouseId))
        query.setParameterList(parameterList)
        query.setQueryTemplate(SelectNameByIdQuery)
        val name = _connector.executeScalar(query)
        if (name != null) {
            return name as String
        }
        return ""
    }

    /**
     * Reads Name from the first row of the warehouse and resource-assignment join. The query has
     * no ordering, and the method returns null when the join yields no row.
     */
    fun getFirstWarehouseName(): String? {
        val getWarehouseNameQuery = DbExecuteSingleQuery()
        getWarehouseNameQuery.setQueryTemplate(SelectWarehouseName)
        val namesDictionaryReader: IDataReader = _connector.executeReader(getWarehouseNameQuery)
        var name: String? = null
        if (namesDictionaryReader.nextResult()){
            val nameIndex: Int = namesDictionaryReader.getOrdinal("Name")
            name = namesDictionaryReader.getString(nameIndex)
        }
        namesDictionaryReader.close()
        return name
    }

    companion object {
        private const val SelectQuery =
            "select WarehouseId, Name, Symbol, SynchronizeSymbol from dbo_Warehouse"
        private const val SelectNameByIdQuery =
            "select Name from dbo_Warehouse where WarehouseId = @WarehouseId"
        /**
         * Built with string interpolation of the warehouse app card value, so it is a plain val
         * rather than a const.
         */
        private val SelectWarehouseName =
            "select w.WarehouseId, w.Name from dbo_Warehouse w join dbo_ResourceAssignment ra on ( ra.AppCardId = ${AppCardIdentifier.Warehouse.value} and rA.SourceId = w.WarehouseId and ra.ReadOnly = coalesce(0, ra.ReadOnly))"
    }
}
