package ZallaTia.Common.Entity;

import ZallaTia.Common.Component.IComponentDataRelationship;

/**
 * Relation: a field of an element is the first loaded element of another entity.
 */
public class EntityRelationship implements IComponentDataRelationship {

	private final int _sourceEntityId;

	private final EntityField _entityField;

	public EntityRelationship(final int sourceEntityId, final EntityField entityField) {
		_sourceEntityId = sourceEntityId;
		_entityField = entityField;
	}

	public int getSourceEntityId() {
		return _sourceEntityId;
	}

	public EntityField getEntityField() {
		return _entityField;
	}
}
