/*
 * Serves list data for one repository identity. It builds a query from the identity and entity
 * data through QueryFactory, runs it on the connector of the configured database, and wraps the
 * resulting table in a Data object that carries the caller's specification. The three-argument
 * getData forwards to the five-argument one with null sort and filter.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterManager
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortManager
import ZallaTia.Data.Data
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.IData
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Repository.IDataRepository

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.repository.query.QueryFactory

class ListRepository(private val _identity: RepositoryIdentity) : IDataRepository {
    override fun getIdentity(): RepositoryIdentity {
        return _identity
    }

    @Throws(Exception::class)
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification): IData {
        return getData(clientInformation, entityData, dataSpecification, null, null)
    }

    @Throws(Exception::class)
    override fun getData(clientInformation: ClientRequestInfo, entityData: EntityData?, dataSpecification: DataSpecification, orders: SortManager?, filterManager: FilterManager?): IData {
        val query = QueryFactory.getQuery(_identity, entityData)

        // A null query means the factory could not build one for this identity and entity data. It
        // becomes a LibraryException with a translated message and never reaches the connector.
        if (query == null) {
            throw LibraryException(
                Dictionary.getInstance().translate(
                    "35010af1-ac92-4915-bb51-67f0b0fbefe7",
                    "Nie powiodło się tworzenie zapytania.",
                    ContextType.Error
                )
            )
        }

        // The connector is looked up again on every call, from the application context and the
        // configured database name.
        val connector = DataBaseManager.getInstance(Application.instance.application.applicationContext)
            .getDbManager(Configuration.databaseName).dbConnector

        val table = connector.executeDataTable(query)
        val data = Data(table)
        data.setSpecification(dataSpecification)
        return data
    }
}
