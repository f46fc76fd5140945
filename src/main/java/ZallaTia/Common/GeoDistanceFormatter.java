/*
 * NumberFormat subclass whose double overload renders a distance label: whole meters up to 1000,
 * and kilometers with two significant digits beyond that.
 */
package ZallaTia.Common;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class GeoDistanceFormatter extends NumberFormat
{
	private static final long serialVersionUID = -6753685328247465239L;
	public static final BigDecimal Thousand = new BigDecimal(1000);
	private static final MathContext MathContext = new MathContext(2, RoundingMode.HALF_UP);
	/**
	 * One shared default-locale number format, so the kilometer decimal separator follows the
	 * locale.
	 */
	private static final NumberFormat _numberFormatter = NumberFormat.getNumberInstance();
	
	@Override
	public StringBuffer format(double distance, StringBuffer buffer, FieldPosition position) 
	{
		// The input is square-rooted, so callers pass a squared distance: 1,567,504 gives 1252,
		// shown as 1.252 rounded half up to "1.3" plus "km", while 250,000 gives "500m" and
		// exactly 1000 stays "1000m".
		Double distanceInMeters = Math.sqrt(distance);
		if (distanceInMeters > 1000)
		{
			BigDecimal distanceInKilometers = new BigDecimal(distanceInMeters).divide(Thousand, MathContext);
			buffer.append(_numberFormatter.format(distanceInKilometers.doubleValue()));
			buffer.append("km");
		}
		else
		{
			buffer.append(distanceInMeters.intValue());
			buffer.append("m");
		}
		return buffer;
	}

	@Override
	public StringBuffer format(long value, StringBuffer buffer, FieldPosition position) 
	{
		return null;
	}

	@Override
	public Number parse(String string, ParsePosition position) 
	{
		return null;
	}
}
