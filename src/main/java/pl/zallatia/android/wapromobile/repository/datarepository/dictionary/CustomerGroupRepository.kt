/*
 * Loads customer groups (id, optional price id, discount, name and optional default flag) from
 * dbo_CustomerGroup and maps each row to a CustomerGroup. The connector is resolved once at
 * construction and shared by all reads. find filters by identity through bindParameters and keeps
 * only the first row. getEntityList returns every row in reader order, and getEntityCollection
 * indexes the same rows by group id. Each read closes its reader after the loop.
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
import java.math.BigDecimal
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerGroup
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class CustomerGroupRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    companion object {
        private const val SelectQuery = "select GroupId, PriceId, Discount, Name, IsDefault from dbo_CustomerGroup"
    }

    /**
     * Assigned in init from the DataBaseManager singleton for the database named by Configuration.
     * Every query of this instance reuses it, so Application.instance must already be available
     * when the repository is created.
     */
    private var _connector: IDbConnector

    init {
        val dbManager = DataBaseManager.getInstance(Application.instance.application.applicationContext)
            .getDbManager(Configuration.getDatabaseName())
        _connector = dbManager.getDbConnector()
    }

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        val parameterList: MutableList<DbParameter> = ArrayList()
        // The base class bindParameters derives the filtered template and fills parameterList.
        // That list is then attached to the query.
        dbExecuteSingleQuery.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, parameterList))
        dbExecuteSingleQuery.setParameterList(parameterList)
        var customerGroup: CustomerGroup? = null
        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        // Only the first returned row is turned into an entity. Without a match, the result is
        // null.
        if (reader.nextResult()) {
            customerGroup = createEntity(reader)
        }
        reader.close()

        return customerGroup
    }

    override fun getEntityList(): MutableList<IEntityElement> {
        val result: MutableList<IEntityElement> = ArrayList()

        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        dbExecuteSingleQuery.setQueryTemplate(SelectQuery)

        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        // Each nextResult call advances one row. An empty table produces an empty list.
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
            val entity: CustomerGroup = createEntity(reader)
            // Entries are keyed by groupId, with 0 used when it is null. SparseArray.put
            // overwrites on a repeated key, so rows with group ids 2, 2 and 7 give a collection of
            // two entries holding the later row under 2.
            result.put(entity.groupId ?: 0, entity)
        }

        reader.close()

        return result
    }

    /**
     * Column positions are resolved by name per row, so the select list order can change as long
     * as the names stay the same.
     */
    private fun createEntity(reader: IDataReader): CustomerGroup {
        val groupIdOrdinal: Int = reader.getOrdinal("GroupId")
        val priceIdOrdinal: Int = reader.getOrdinal("PriceId")
        val discountOrdinal: Int = reader.getOrdinal("Discount")
        val nameOrdinal: Int = reader.getOrdinal("Name")
        val isDefaultOrdinal: Int = reader.getOrdinal("IsDefault")

        val id: Int = reader.getInt32(groupIdOrdinal)
        // PriceId and IsDefault may be NULL and map to null. GroupId, Discount and Name are read
        // directly, with Discount as a BigDecimal from getReal.
        val priceId: Int? = if (reader.isDBNull(priceIdOrdinal)) null else reader.getInt32(priceIdOrdinal)
        val discount: BigDecimal = reader.getReal(discountOrdinal)
        val name: String = reader.getString(nameOrdinal)
        val isDefault: Int? = if (reader.isDBNull(isDefaultOrdinal)) null else reader.getInt32(isDefaultOrdinal)

        return CustomerGroup(id, priceId, discount, name, isDefault)
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
}
