/*
 * Maps the stored numbers 0 and 1 to the two route contexts and back through getValue; getType
 * gives null for null or for any other number.
 */
package pl.zallatia.android.wapromobile.entity.route;

/**
 * Whether a screen works inside a route.
 */
public enum RouteContext {
	NoContext(0), Route(1);

	private final int _value;

	RouteContext(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static RouteContext getType(final Integer value) {
		for (final RouteContext item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
