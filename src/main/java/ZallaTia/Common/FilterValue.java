package ZallaTia.Common;

/**
 * Value a filter compares with: a text, a list, a pair of limits (Between) or a date.
 */
public class FilterValue {

	private final Object _value;

	private final TimeDateFormat _timeDateFormat;

	public FilterValue(final Object value) {
		this(value, TimeDateFormat.TimeDate);
	}

	public FilterValue(final Object value, final TimeDateFormat timeDateFormat) {
		_value = value;
		_timeDateFormat = timeDateFormat;
	}

	public Object getValue() {
		return _value;
	}

	public TimeDateFormat getTimeDateFormat() {
		return _timeDateFormat;
	}
}
