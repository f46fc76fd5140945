/*
 * Loads customer classifications (id, name, optional description and optional default flag) from
 * dbo_CustomerClassification and maps each row to a CustomerClassification. All reads go through
 * one connector taken from the DataBaseManager singleton when the repository is created. Each
 * public read builds a DbExecuteSingleQuery, walks the reader with nextResult and converts rows
 * through createEntity before closing the reader. find applies the identity filter through
 * bindParameters, while the list and collection reads run SelectQuery unfiltered.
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
import pl.zallatia.android.wapromobile.entity.dictionary.CustomerClassification
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class CustomerClassificationRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<EntityElement>(identity) {
    companion object {
        private const val SelectQuery = "select ClassificationId, Name, Description, IsDefault from dbo_CustomerClassification"
    }

    /**
     * Created once in init and shared by all queries of this instance. It requires
     * Application.instance and the database named by Configuration to exist at construction time.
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
        // The template and its parameters both come from bindParameters in the base class. The
        // list is filled there and then attached to the query, so the two calls must stay in this
        // order.
        dbExecuteSingleQuery.setQueryTemplate(bindParameters(SelectQuery, entityIdentity, parameterList))
        dbExecuteSingleQuery.setParameterList(parameterList)
        var customerClassification: CustomerClassification? = null
        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        // Only the first row becomes the result. With no matching row, find returns null rather
        // than throwing.
        if (reader.nextResult()) {
            customerClassification = createEntity(reader)
        }
        reader.close()

        return customerClassification
    }

    override fun getEntityList(): MutableList<IEntityElement> {
        val result: MutableList<IEntityElement> = ArrayList()

        val dbExecuteSingleQuery = DbExecuteSingleQuery()
        dbExecuteSingleQuery.setQueryTemplate(SelectQuery)

        val reader: IDataReader = _connector.executeReader(dbExecuteSingleQuery)
        // Every row of the table becomes one list entry, in the order the reader returns them. No
        // rows gives an empty list.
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
            val entity: CustomerClassification = createEntity(reader)
            // A null classificationId falls back to key 0. A repeated id overwrites the earlier
            // entry, so two rows with id 5 leave only the second one under key 5.
            result.put(entity.classificationId ?: 0, entity)
        }

        reader.close()

        return result
    }

    /**
     * Column positions are looked up by name for each row. The four names must match the select
     * list in SelectQuery, but their order there does not matter.
     */
    private fun createEntity(reader: IDataReader): CustomerClassification {
        val classificationIdOrdinal: Int = reader.getOrdinal("ClassificationId")
        val nameOrdinal: Int = reader.getOrdinal("Name")
        val descriptionOrdinal: Int = reader.getOrdinal("Description")
        val isDefaultOrdinal: Int = reader.getOrdinal("IsDefault")

        val id: Int = reader.getInt32(classificationIdOrdinal)
        val name: String = reader.getString(nameOrdinal)
        // Description and IsDefault may be NULL in the table, and then become null here.
        // ClassificationId and Name are read without any NULL check.
        val description: String? = if (reader.isDBNull(descriptionOrdinal)) null else reader.getString(descriptionOrdinal)
        val isDefault: Int? = if (reader.isDBNull(isDefaultOrdinal)) null else reader.getInt32(isDefaultOrdinal)

        return CustomerClassification(id, name, description, isDefault)
    }

    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
}
