package ZallaTia.Common.Repository;

/**
 * Context of a data request (the column layout of the asking component).
 */
public class RequestContext {

	private final Integer _componentColumnLayoutDefinitionId;

	public RequestContext(final Integer componentColumnLayoutDefinitionId) {
		_componentColumnLayoutDefinitionId = componentColumnLayoutDefinitionId;
	}

	public Integer getComponentColumnLayoutDefinitionId() {
		return _componentColumnLayoutDefinitionId;
	}
}
