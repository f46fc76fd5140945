/*
 * Maps a repository identity or an entity to a repository. Only the data and entity lookups
 * declare Exception; getBaseRepository and getRepository declare none.
 */
package ZallaTia.Repository;

import ZallaTia.Common.Entity.Entity;
import ZallaTia.Common.Entity.EntityElement;
import ZallaTia.Common.Repository.RepositoryIdentity;

/**
 * Gives the repository for a repository id or an entity.
 */
public interface IRepositoryFactory {

	IDataRepository getDataRepository(RepositoryIdentity identity) throws Exception;

	IEntityRepository<EntityElement> getEntityRepository(Entity entity) throws Exception;

	IBaseRepository getBaseRepository(RepositoryIdentity identity);

	IRepository<EntityElement> getRepository(RepositoryIdentity identity);
}
