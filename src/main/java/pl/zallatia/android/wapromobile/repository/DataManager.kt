/*
 * Finds the data repository whose identity comes from the request's repositoryId, using a new
 * RepositoryFactory for each call. It then forwards the request, entity and specification to that
 * repository.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.IData
import ZallaTia.DataSource.IDataManager

class DataManager : IDataManager {
    override fun getData(
        clientRequestInfo: ClientRequestInfo,
        dataSpecification: DataSpecification,
        entityData: EntityData?
    ): IData {
        val repositoryIdentity = RepositoryIdentity(clientRequestInfo.repositoryId)
        // If the factory returns no repository, or the call yields null, an IllegalStateException
        // is thrown instead of returning null.
        return RepositoryFactory().getDataRepository(repositoryIdentity)
            ?.getData(clientRequestInfo, entityData, dataSpecification)
            ?: throw IllegalStateException("DataRepository not found for identity")
    }
}
