package ZallaTia.Common;

/**
 * Value a filter compares with: a text, a list, a pair of limits (Between) or a date. A static
 * value is set by the program and the user cannot clear it.
 */
public class FilterValue {

	private final Object _value;

	private TimeDateFormat _timeDateFormat;

	private final boolean _isStatic;

	public FilterValue(final Object value) {
		this(value, TimeDateFormat.TimeDate);
	}

	public FilterValue(final Object value, final TimeDateFormat timeDateFormat) {
		this(value, timeDateFormat, false);
	}

	public FilterValue(final Object value, final TimeDateFormat timeDateFormat, final boolean isStatic) {
		_value = value;
		_timeDateFormat = timeDateFormat;
		_isStatic = isStatic;
	}

	public Object getValue() {
		return _value;
	}

	public TimeDateFormat getTimeDateFormat() {
		return _timeDateFormat;
	}

	public void setTimeDateFormat(final TimeDateFormat timeDateFormat) {
		_timeDateFormat = timeDateFormat;
	}

	public boolean isStatic() {
		return _isStatic;
	}
}
