/*
 * Declares finding an entity by identity, a modify that takes and returns a TEntity, and reading
 * entity elements as a list, as a list for one identity, or as an int-keyed SparseArray.
 */
package ZallaTia.Repository;

import ZallaTia.Common.Entity.EntityIdentity;
import ZallaTia.Common.Entity.IEntityElement;

import android.util.SparseArray;

import java.util.List;

/**
 * Repository that finds and stores entity elements.
 */
public interface IEntityRepository<TEntity> extends IBaseRepository {

	TEntity find(EntityIdentity entityIdentity) throws Exception;

	TEntity modify(TEntity item) throws Exception;

	List<IEntityElement> getEntityList() throws Exception;

	List<IEntityElement> getEntityList(EntityIdentity entityIdentity) throws Exception;

	SparseArray<IEntityElement> getEntityCollection() throws Exception;
}
