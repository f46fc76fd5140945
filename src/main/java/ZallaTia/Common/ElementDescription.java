package ZallaTia.Common;

/**
 * Names a data element (a column mapping).
 */
public class ElementDescription {

	private final String _mapping;

	public ElementDescription(final String mapping) {
		_mapping = mapping;
	}

	public String getMapping() {
		return _mapping;
	}
}
