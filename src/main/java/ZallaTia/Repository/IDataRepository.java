/*
 * Declares two ways to get list data for a client request and an entity: by data specification
 * alone, or also with sort and filter managers. Both declare Exception, so callers handle any
 * failure.
 */
package ZallaTia.Repository;

import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Common.FilterManager;
import ZallaTia.Common.Repository.ClientRequestInfo;
import ZallaTia.Common.SortManager;
import ZallaTia.Data.DataSpecification;
import ZallaTia.Data.IData;

/**
 * Repository that gives lists (tables) of data.
 */
public interface IDataRepository extends IBaseRepository {

	IData getData(ClientRequestInfo clientInformation, EntityData entityData, DataSpecification dataSpecification)
			throws Exception;

	IData getData(ClientRequestInfo clientInformation, EntityData entityData, DataSpecification dataSpecification,
			SortManager orders, FilterManager filterManager) throws Exception;
}
