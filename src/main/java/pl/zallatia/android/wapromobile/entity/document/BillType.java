/*
 * Maps each bill filter to an int code and back.
 */
package pl.zallatia.android.wapromobile.entity.document;

/**
 * Bill filter: all, income or outcome.
 */
public enum BillType {
	KBillTypeAll(0), KBillTypeIncome(1), KBillTypeOutcome(2);

	private final int _value;

	BillType(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Linear scan over values(): for example, 2 gives KBillTypeOutcome, while null or 5 gives
	 * null.
	 */
	public static BillType getType(final Integer value) {
		for (final BillType item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
