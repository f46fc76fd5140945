/*
 * Reads shipping companies from the local dbo_ShippingCompany table through a connector fetched
 * once from the database manager for the configured database name. find hands the select text and
 * the requested identity to bindParameters from the base repository, runs the resulting query and
 * maps at most the first returned row into a ShippingCompany through createEntity. When the query
 * yields no row, find returns null.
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
import pl.zallatia.android.wapromobile.entity.document.ShippingCompany
import pl.zallatia.android.wapromobile.repository.datarepository.BaseDbEntityRepository

class ShippingCompanyRepository @Throws(Exception::class) constructor(identity: RepositoryIdentity?) :
    BaseDbEntityRepository<EntityElement>(
        identity
    ) {
    /**
     * Resolved once per instance while it is constructed, so a failure to reach the database
     * manager surfaces from the constructor, which declares Exception.
     */
    private val _connector: IDbConnector =
        DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
            .getDbManager(Configuration.getDatabaseName()).dbConnector

    @Throws(Exception::class)
    override fun find(entityIdentity: EntityIdentity): EntityElement? {
        var elementTemplate: ShippingCompany? = null
        val dbQuery = DbExecuteSingleQuery()
        val parameters: MutableList<DbParameter> = ArrayList<DbParameter>()
        // bindParameters gets SelectQuery, the identity and the empty list to fill; the text it
        // returns, not SelectQuery itself, is what gets executed.
        val query = bindParameters(
            SelectQuery,
            entityIdentity, parameters
        )
        dbQuery.queryTemplate = query
        dbQuery.parameterList = parameters
        val dataReader = _connector.executeReader(dbQuery)
        // Only the first row is mapped; any further rows are ignored.
        if (dataReader.nextResult()) {
            elementTemplate = createEntity(dataReader)
        }
        dataReader.close()
        return elementTemplate
    }

    /**
     * Ordinals are looked up by column name, so the order of columns in SelectQuery does not
     * matter, but every name here must appear in it. Values are read without a DBNull check.
     */
    private fun createEntity(reader: IDataReader): ShippingCompany {
        val shippingCompanyIdOrdinal = reader.getOrdinal("ShippingCompanyId")
        val nameOrdinal = reader.getOrdinal("Name")
        val urlTrackingOrdinal = reader.getOrdinal("UrlTracking")

        val shippingCompanyId = reader.getInt32(shippingCompanyIdOrdinal)
        val name = reader.getString(nameOrdinal)
        val urlTracking = reader.getString(urlTrackingOrdinal)

        val shippingCompany = ShippingCompany(shippingCompanyId, name, urlTracking)
        // A freshly loaded entity is marked Unchanged because it matches the stored row.
        shippingCompany.state = EntityState.Unchanged
        return shippingCompany
    }

    @Throws(Exception::class)
    override fun modify(item: EntityElement): EntityElement? {
        return null
    }

    companion object {
        /**
         * The text has no WHERE clause of its own; any narrowing by identity depends on what
         * bindParameters makes of it.
         */
        private const val SelectQuery =
            "SELECT ShippingCompanyId, Name, UrlTracking FROM dbo_ShippingCompany"
    }
}
