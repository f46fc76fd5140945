/*
 * Reads delivery forms from the local database and turns a row into a DeliveryForm entity. find
 * builds a query from a fixed select over dbo_DeliveryForm plus parameters produced by
 * bindParameters from the entity identity. It runs that query on the connector obtained at
 * construction and maps a row through createEntity. modify writes nothing, so the repository is
 * read-only.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.IDataReader
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameter
import ZallaTia.Data.SqlClient.IDbConnector
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.entity.document.DeliveryForm
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class DeliveryFormRepository(identity: RepositoryIdentity?) : BaseDbEntityRepository<ZallaTia.Common.Entity.EntityElement>(identity) {
    /**
     * Resolved once per repository instance from the application context and the configured
     * database name; every query in this class runs through this connector.
     */
    private val _connector: IDbConnector =
        DataBaseManager.getInstance(Application.instance.application.applicationContext).getDbManager(Configuration.databaseName).dbConnector

    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        val query = DbExecuteSingleQuery()
        val list = ArrayList<DbParameter>()
        // bindParameters gets the template and the empty list together; its returned template and
        // the list it fills are handed to the query as a pair, so they must stay in step.
        query.queryTemplate = bindParameters(SelectQuery, entityIdentity, list)
        query.parameterList = list

        val dr: IDataReader = _connector.executeReader(query)
        // When nextResult reports nothing the method returns null; otherwise only the current row
        // is mapped, and any further rows are ignored.
        val deliveryForm = if (dr.nextResult()) createEntity(dr) else null
        dr.close()

        return deliveryForm
    }

    /**
     * Columns are looked up by name rather than position, so the order in SelectQuery can change
     * without touching this method.
     */
    private fun createEntity(reader: IDataReader): DeliveryForm {
        @Suppress("LocalVariableName")
        val DeliveryFormIdIndex = reader.getOrdinal("DeliveryFormId")
        @Suppress("LocalVariableName")
        val CompanyIdIndex = reader.getOrdinal("CompanyId")
        @Suppress("LocalVariableName")
        val NameIndex = reader.getOrdinal("Name")

        val deliveryFormId = reader.getInt32(DeliveryFormIdIndex)
        val companyId = reader.getInt32(CompanyIdIndex)
        val name = reader.getString(NameIndex)

        val deliveryForm = DeliveryForm(
            deliveryFormId,
            companyId,
            name)
        // The entity is marked Unchanged because it mirrors what is already stored.
        deliveryForm.state = EntityState.Unchanged

        return deliveryForm
    }

    companion object {
        /**
         * The select has no WHERE clause of its own.
         */
        private const val SelectQuery: String = "select DeliveryFormId, CompanyId, Name from dbo_DeliveryForm"
    }

    /**
     * Always returns null and writes nothing to the database.
     */
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }
}
