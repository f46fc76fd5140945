package ZallaTia.Common;

/**
 * Which part of a date/time value is used.
 */
public enum TimeDateFormat {
	Date, Time, TimeDate
}
