package ZallaTia.Common.Entity;

/**
 * Represents a certain field within an entity.
 */
public class EntityField {
	public EntityField(final Entity entity, final String entityMapping) {
		_entity = entity;
		_entityMapping = entityMapping;
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof EntityField)) {
			return false;
		}

		final EntityField toCompare = (EntityField) obj;

		// Both the entity and the mapping must match. A null entity or mapping on this side throws
		// NullPointerException.
		return (_entity.equals(toCompare._entity) && _entityMapping.equals(toCompare._entityMapping));
	}

	private final Entity _entity;

	/**
	 * Returns the entity.
	 * 
	 * @return Entity entity.
	 */
	public Entity getEntity() {
		return _entity;
	}

	private final String _entityMapping;

	/**
	 * Returns the entity mapping.
	 * 
	 * @return the entity mapping.
	 */
	public String getEntityMapping() {
		return _entityMapping;
	}

	@Override
	public int hashCode() {
		if (_entity == null) {
			return 0;
		}

		// Only the entity id is hashed, so all fields of one entity share a hash. A null entity
		// hashes to 0.
		return _entity.getId();
	}
}
