package ZallaTia.Common.Repository;

/**
 * Id of a repository (a list or an entity source).
 */
public class RepositoryIdentity {

	private final int _id;

	public RepositoryIdentity(final int id) {
		_id = id;
	}

	public int getId() {
		return _id;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof RepositoryIdentity && ((RepositoryIdentity) obj)._id == _id;
	}

	@Override
	public int hashCode() {
		return _id;
	}
}
