package ZallaTia.DataSource;

import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Common.Repository.ClientRequestInfo;
import ZallaTia.Data.DataSpecification;
import ZallaTia.Data.IData;

/**
 * Gets data from the repository the request names.
 */
public interface IDataManager {

	IData getData(ClientRequestInfo clientRequestInfo, DataSpecification dataSpecification, EntityData entityData)
			throws Exception;
}
