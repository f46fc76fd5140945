/*
 * Satisfies the data source interface by handing each pull to a new DataManager.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Repository.ClientRequestInfo
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DataSpecification
import ZallaTia.Data.IData
import ZallaTia.DataSource.IDataSourceProvider

class DataSourceProvider : IDataSourceProvider {
    override fun pullData(
        clientRequestInfo: ClientRequestInfo,
        dataSpecification: DataSpecification,
        repositoryId: RepositoryIdentity,
        entityData: EntityData?
    ): IData {
        // The repositoryId parameter is not used; DataManager takes the repository from
        // clientRequestInfo.repositoryId instead.
        return DataManager().getData(clientRequestInfo, dataSpecification, entityData)
    }
}
