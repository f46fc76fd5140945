package ZallaTia.Common.Entity;

import ZallaTia.Common.Component.IComponentDataRelationship;

/**
 * Relation: a field of an element is taken from a field of the context data.
 */
public class EntityDataRelationship implements IComponentDataRelationship {

	private final EntityField _sourceEntityField;

	private final EntityField _entityField;

	public EntityDataRelationship(final EntityField sourceEntityField, final EntityField entityField) {
		_sourceEntityField = sourceEntityField;
		_entityField = entityField;
	}

	public EntityField getSourceEntityField() {
		return _sourceEntityField;
	}

	public EntityField getEntityField() {
		return _entityField;
	}
}
