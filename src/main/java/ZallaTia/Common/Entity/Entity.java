package ZallaTia.Common.Entity;

/**
 * Type tag of an entity; two entities with the same id are equal.
 */
public class Entity {

	private final int _id;

	public Entity(final int id) {
		_id = id;
	}

	public int getId() {
		return _id;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof Entity && ((Entity) obj)._id == _id;
	}

	@Override
	public int hashCode() {
		return _id;
	}

	@Override
	public String toString() {
		return "Entity(" + _id + ")";
	}
}
