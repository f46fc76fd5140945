/*
 * Maps the stored status numbers 0 to 4 to constants, in declaration order, and back through
 * getValue.
 */
package pl.zallatia.android.wapromobile.entity.gps;

/**
 * dbo_GeolocationLog status of a reading.
 */
public enum GeolocationStatus {
	Ok(0), NoLocation(1), NoReadLocation(2), LocationCompatible(3), LocationIncompatible(4);

	private final int _value;

	GeolocationStatus(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Numbers outside 0 to 4, and null, give null.
	 */
	public static GeolocationStatus getType(final Integer value) {
		for (final GeolocationStatus item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
