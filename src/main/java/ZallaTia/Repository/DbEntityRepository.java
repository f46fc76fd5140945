package ZallaTia.Repository;

/**
 * Base of the database entity repositories.
 */
public abstract class DbEntityRepository<TEntity> extends DbRepository implements IEntityRepository<TEntity> {
}
