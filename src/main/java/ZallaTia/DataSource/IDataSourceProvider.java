/*
 * Declares one call that pulls IData for a request, from its data specification, repository
 * identity and entity data.
 */
package ZallaTia.DataSource;

import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Common.Repository.ClientRequestInfo;
import ZallaTia.Common.Repository.RepositoryIdentity;
import ZallaTia.Data.DataSpecification;
import ZallaTia.Data.IData;

/**
 * Gives data sources their data.
 */
public interface IDataSourceProvider {

	IData pullData(ClientRequestInfo clientRequestInfo, DataSpecification dataSpecification,
			RepositoryIdentity repositoryId, EntityData entityData) throws Exception;
}
