/*
 * NumberFormat that writes a distance given in metres as whole metres or, above 1000, as
 * kilometres; parse always returns null.
 */
package ZallaTia.Common;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Formats a distance in metres: "850m", above 1000 m in kilometres ("1,5km").
 */
public class DistanceFormatter extends NumberFormat {

	private static final long serialVersionUID = 1L;

	/**
	 * One shared default-locale formatter, limited to one decimal place in the static block, so
	 * 1549 m gives 1.5 or 1,5 depending on the locale.
	 */
	private static final NumberFormat _numberFormatter = NumberFormat.getNumberInstance();

	static {
		_numberFormatter.setMaximumFractionDigits(1);
	}

	@Override
	public StringBuffer format(final double distance, final StringBuffer buffer, final FieldPosition position) {
		// Exactly 1000 stays "1000m"; 850.9 is cut to "850m" by the long cast, not rounded.
		if (distance > 1000)
			return buffer.append(_numberFormatter.format(distance / 1000)).append("km");
		return buffer.append((long) distance).append("m");
	}

	@Override
	public StringBuffer format(final long distance, final StringBuffer buffer, final FieldPosition position) {
		return format((double) distance, buffer, position);
	}

	@Override
	public Number parse(final String text, final ParsePosition position) {
		return null;
	}
}
