package ZallaTia.Common.Component;

/**
 * A property (attribute and value) of a component's object, given by an entity.
 */
public class ComponentObjectProperty {

	private final int _attribute;
	private int _entityId;
	private String _value;

	public ComponentObjectProperty(final int attribute, final int entityId, final String value) {
		_attribute = attribute;
		_entityId = entityId;
		_value = value;
	}

	public int getAttribute() {
		return _attribute;
	}

	public int getEntityId() {
		return _entityId;
	}

	public void setEntityId(final int entityId) {
		_entityId = entityId;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(final String value) {
		_value = value;
	}
}
