/*
 * Maps the stored execution point numbers 1 and 2 to constants and back through getValue.
 */
package pl.zallatia.android.wapromobile.entity.gps;

/**
 * Where a location is read (dbo_GpsSupport.GeolocationExecutionPointId).
 */
public enum GeolocationExecutionPoint {
	StartOfCommunication(1), CustomerCard(2);

	private final int _value;

	GeolocationExecutionPoint(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * There is no constant for 0, so getType(0), like getType(null), returns null.
	 */
	public static GeolocationExecutionPoint getType(final Integer value) {
		for (final GeolocationExecutionPoint item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
