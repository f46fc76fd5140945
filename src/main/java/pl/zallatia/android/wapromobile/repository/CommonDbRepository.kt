/*
 * Runs a data repository query against the app's local database and returns the rows as data. The
 * repository query manager first builds the query from the repository identity, request, entity,
 * data specification and any sort and filter. If it cannot, the call fails with a translated
 * LibraryException. Otherwise the query runs through the connector of the configured database, and
 * the result table is wrapped together with the caller's specification. The shorter overload is
 * the same call without sort or filter.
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
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration

class CommonDbRepository {
    companion object {
        /**
         * JvmStatic lets Java code call CommonDbRepository.getData directly, without going through
         * Companion.
         */
        @JvmStatic
        fun getData(
            identity: RepositoryIdentity,
            clientRequestInfo: ClientRequestInfo,
            entityData: EntityData?,
            dataSpecification: DataSpecification,
            sortManager: SortManager?,
            filterManager: FilterManager?
        ): IData {
            val preparedParameters = RepositoryDbQueryManager.prepareQueryParameters(
                identity,
                clientRequestInfo,
                entityData,
                dataSpecification,
                sortManager,
                filterManager
            )
            // A null result from prepareQueryParameters means no query could be built; this is
            // reported as a LibraryException, not by returning empty data.
            if (preparedParameters == null) {
                throw LibraryException(
                    Dictionary.getInstance().translate(
                        "35010af1-ac92-4915-bb51-67f0b0fbefe7",
                        "Nie powiodło się tworzenie zapytania.",
                        ContextType.Error
                    )
                )
            } else {
                // The connection is looked up on each call from the application context and the
                // configured database name; executeDataTable runs the prepared query text.
                val dataTable =
                    DataBaseManager.getInstance(Application.instance.application.applicationContext)
                        .getDbManager(Configuration.getDatabaseName()).dbConnector.executeDataTable(
                            preparedParameters.getQuery()
                        )
                val data: Data = Data(dataTable)
                // The specification is attached so that consumers of the result know how the data
                // was requested.
                data.setSpecification(dataSpecification)
                return data
            }
        }

        /**
         * A shortcut that passes null for both sort and filter managers.
         */
        @JvmStatic
        fun getData(
            identity: RepositoryIdentity,
            clientRequestInfo: ClientRequestInfo,
            entityData: EntityData?,
            dataSpecification: DataSpecification
        ): IData {
            return getData(
                identity,
                clientRequestInfo,
                entityData,
                dataSpecification,
                null,
                null
            )
        }
    }

}
