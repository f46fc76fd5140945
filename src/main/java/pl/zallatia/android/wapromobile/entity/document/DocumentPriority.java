/*
 * Maps each priority level to an int code and back.
 */
package pl.zallatia.android.wapromobile.entity.document;

/**
 * dbo_Document.Priority.
 */
public enum DocumentPriority {
	KNoMatter(0), KPriorityLow(1), KPriorityMedium(2), KPriorityHigh(3);

	private final int _value;

	DocumentPriority(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	/**
	 * Linear lookup by code: for example, 3 gives KPriorityHigh, while null or an unlisted code
	 * such as 4 gives null rather than KNoMatter.
	 */
	public static DocumentPriority getType(final Integer value) {
		for (final DocumentPriority item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
