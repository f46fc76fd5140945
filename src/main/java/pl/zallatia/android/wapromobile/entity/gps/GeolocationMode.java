/*
 * Maps the stored numbers 1 and 2 to confirmation modes and back through getValue; getType gives
 * null for null or for any other number, such as 0.
 */
package pl.zallatia.android.wapromobile.entity.gps;

/**
 * Whether the user confirms a location reading.
 */
public enum GeolocationMode {
	WithConfirmation(1), WithoutConfirmation(2);

	private final int _value;

	GeolocationMode(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static GeolocationMode getType(final Integer value) {
		for (final GeolocationMode item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
