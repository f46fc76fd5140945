/*
 * Maps the stored sale-lock codes 0 to 5 to named cases and back through getValue.
 */
package pl.zallatia.android.wapromobile.entity.customer;

/**
 * dbo_Customer.SaleLock: when sales to a customer are blocked.
 */
public enum CustomerBlockade {
	DontBlock(0), BlockAlways(1), BlockOverdue(2), BlockOverdueLimit(3), BlockAllOverLimit(4), BlockAllOverLimitOrOverdue(5);

	private final int _value;

	CustomerBlockade(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * A linear search over the cases, so a null or unmatched code, such as 7, gives null instead
	 * of throwing.
	 */
	public static CustomerBlockade getCustomerBlockade(final Integer value) {
		for (final CustomerBlockade item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
