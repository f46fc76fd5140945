/*
 * Maps status numbers 0 and 1 to constants; getType returns null for a null or unmatched number,
 * e.g. getType(2).
 */
package pl.zallatia.android.wapromobile.entity.dayreport;

/**
 * dbo_DayReport status.
 */
public enum DayReportStatus {
	Opened(0), Closed(1);

	private final int _value;

	DayReportStatus(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static DayReportStatus getType(final Integer value) {
		for (final DayReportStatus item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
