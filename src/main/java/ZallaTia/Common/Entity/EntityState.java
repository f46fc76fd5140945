/*
 * Persistence states with fixed integer codes 0 to 3; getType maps a code back and throws
 * IllegalArgumentException for any other number.
 */
package ZallaTia.Common.Entity;

/**
 * Persistence state of an entity element.
 */
public enum EntityState {
	New(0), Changed(1), Deleted(2), Unchanged(3);

	private final int _value;

	EntityState(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static EntityState getType(final int value) {
		for (final EntityState state : values()) {
			if (state._value == value)
				return state;
		}
		throw new IllegalArgumentException("EntityState: " + value);
	}
}
