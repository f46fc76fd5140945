package ZallaTia.Repository;

import ZallaTia.Common.Repository.RepositoryIdentity;

/**
 * Base of the database repositories: holds the repository identity.
 */
public abstract class DbRepository implements IBaseRepository {
    private RepositoryIdentity _identity;

    @Override
    public RepositoryIdentity getIdentity() {
        return _identity;
    }

    public void setIdentity(RepositoryIdentity identity) {
        _identity = identity;
    }
}
