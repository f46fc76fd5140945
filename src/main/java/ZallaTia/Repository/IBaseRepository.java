package ZallaTia.Repository;

import ZallaTia.Common.Repository.RepositoryIdentity;

/**
 * Base of all repositories.
 */
public interface IBaseRepository {

	RepositoryIdentity getIdentity();
}
