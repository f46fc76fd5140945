/*
 * Maps the stored discount mode numbers 0, 1 and 2 to constants, in declaration order, and back
 * through getValue.
 */
package pl.zallatia.android.wapromobile.entity.document;

/**
 * How a header discount is applied to the lines (dbo_Document.DiscountMode).
 */
public enum HdrDiscountMode {
	KZmienNaWszystkichPozycjach(0), KKumulujZObecnym(1), KZmienGdyObecnyZerowy(2);

	private final int _value;

	HdrDiscountMode(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Null or an unknown number such as 3 yields null, not an exception.
	 */
	public static HdrDiscountMode getType(final Integer value) {
		for (final HdrDiscountMode item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
