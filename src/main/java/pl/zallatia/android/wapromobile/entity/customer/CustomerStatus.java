/*
 * Maps the CustomerStatus ids 0 and 1 to constants; getType returns null for null or for any other
 * id, such as 2.
 */
package pl.zallatia.android.wapromobile.entity.customer;

/**
 * dbo_Customer.CustomerStatus.
 */
public enum CustomerStatus {
	CustomerNew(0), CustomerAccepted(1);

	private final int _value;

	CustomerStatus(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static CustomerStatus getType(final Integer value) {
		for (final CustomerStatus item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
