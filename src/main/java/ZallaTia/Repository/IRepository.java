package ZallaTia.Repository;

/**
 * Repository of both lists and entity elements.
 */
public interface IRepository<TEntity> extends IDataRepository, IEntityRepository<TEntity> {
}
