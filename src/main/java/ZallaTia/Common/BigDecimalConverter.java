/*
 * Holds shared numeric limits and a rounding rule for BigDecimal values, and turns a value into
 * text with two decimal places.
 */
package ZallaTia.Common;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BigDecimalConverter 
{
	public static final int ValuePrecision = 2;
	public static final BigDecimal DefaultDecimalMaxValue = new BigDecimal("9999999999999.00");
	public static final BigDecimal DefaultDecimalMinValue = new BigDecimal("-9999999999999.00");
	public static BigDecimal DefaultMaxValue = new BigDecimal(Integer.MAX_VALUE);
	public static final BigDecimal DefaultMinValue = new BigDecimal(Integer.MIN_VALUE);
	public static final RoundingMode Round = RoundingMode.HALF_UP;
	
	/**
	 * Rounds half up to scale 2 before printing, so 2.345 gives "2.35" and 2.344 gives "2.34";
	 * null in gives null out.
	 */
	public static String roundToText(BigDecimal what)
	{
		if (what != null)
			return what.setScale(BigDecimalConverter.ValuePrecision, BigDecimalConverter.Round).toString();
		else
			return null;
	}
}
