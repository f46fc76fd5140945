/*
 * Maps each line sort mode to an int code and back.
 */
package pl.zallatia.android.wapromobile.entity.document;

/**
 * Order of document lines.
 */
public enum DocumentDetailSortMode {
	Entry(0), Alphabetically(1), TradeIndex(2), CatalogIndex(3), IndexProducer(4), Location(5), DynamicLocation(6);

	private final int _value;

	DocumentDetailSortMode(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Returns the first constant whose code equals value: for example, 5 gives Location, while
	 * null or an unknown code such as 9 gives null.
	 */
	public static DocumentDetailSortMode getSortMode(final Integer value) {
		for (final DocumentDetailSortMode item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
