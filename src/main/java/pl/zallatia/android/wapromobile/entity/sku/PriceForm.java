/*
 * Maps the integer price form stored with a document to net or gross pricing.
 */
package pl.zallatia.android.wapromobile.entity.sku;

/**
 * Form of a document's prices (dbo_Document.PriceForm).
 */
public enum PriceForm {
	KNetto(0), KBrutto(1);

	private final int _value;

	PriceForm(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Null or an unknown number gives null; e.g. 1 gives KBrutto, 2 gives null.
	 */
	public static PriceForm getPriceForm(final Integer value) {
		for (final PriceForm item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
