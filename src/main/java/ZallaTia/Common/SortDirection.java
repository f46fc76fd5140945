/*
 * Maps each direction to a fixed int code and back again.
 */
package ZallaTia.Common;

/**
 * Sort order; the value is stored in preferences.
 */
public enum SortDirection {
	Unknown(0), Ascending(1), Descending(2);

	private final int _value;

	SortDirection(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Reverse lookup of a stored code; any number other than 0, 1 or 2, for example 7, maps to
	 * Unknown instead of throwing.
	 */
	public static SortDirection getType(final int value) {
		for (final SortDirection direction : values()) {
			if (direction._value == value)
				return direction;
		}
		return Unknown;
	}
}
