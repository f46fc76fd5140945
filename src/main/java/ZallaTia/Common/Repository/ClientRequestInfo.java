/*
 * Immutable pair of a repository id and a request context; both are set once in the constructor
 * and only read afterwards, and neither is checked for null.
 */
package ZallaTia.Common.Repository;

/**
 * What a data source asks a repository for.
 */
public class ClientRequestInfo {

	private final int _repositoryId;

	private final RequestContext _requestContext;

	public ClientRequestInfo(final int repositoryId, final RequestContext requestContext) {
		_repositoryId = repositoryId;
		_requestContext = requestContext;
	}

	public int getRepositoryId() {
		return _repositoryId;
	}

	public RequestContext getRequestContext() {
		return _requestContext;
	}
}
