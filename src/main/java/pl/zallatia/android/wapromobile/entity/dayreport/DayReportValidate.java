/*
 * Gives each check outcome a fixed number from 0 to 6; getType scans values(), so getType(5) gives
 * TooLargeDistanceOnStart while null or 7 gives null.
 */
package pl.zallatia.android.wapromobile.entity.dayreport;

/**
 * Result of checking a day report before opening or closing it.
 */
public enum DayReportValidate {
	OK(0), NotCommencedVisists(1), Commenced(2), NotThisDate(3), MoreThanTheeDays(4), TooLargeDistanceOnStart(5), TooLargeDistanceOnEnd(6);

	private final int _value;

	DayReportValidate(final int value) {
		_value = value;
	}

	public int getValue() {
		return _value;
	}

	public static DayReportValidate getType(final Integer value) {
		for (final DayReportValidate item : values()) {
			if (value != null && item._value == value)
				return item;
		}
		return null;
	}
}
