/*
 * Maps the stored type numbers 1 and 2 to constants and back through getValue; getType gives null
 * for null or for any other number.
 */
package pl.zallatia.android.wapromobile.entity.gps;

/**
 * dbo_GeolocationLog.GeolocationTypeId.
 */
public enum GeolocationType {
	GeolocationRequest(1), VerificationRequest(2);

	private final int _value;

	GeolocationType(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static GeolocationType getType(final Integer value) {
		for (final GeolocationType item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
