/*
 * Converts dates, numbers and strings to display text, and parses text back to numbers, selected
 * by short format codes. getStringValue dispatches on the runtime type of the value. Numeric
 * values go through getFormatter, falling back to the default number format. A date is formatted
 * through Android DateFormat, DateFormatter or a SimpleDateFormat pattern. A string is either
 * rewritten as currency ("C2") or read as a SQLite date and then formatted. The static
 * _application context must be set through setApplication before the DS, TS, DM or DL date codes
 * are used.
 */
package ZallaTia.Common;

import android.content.Context;
import android.text.format.DateFormat;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Klasa formatujaca
 */
public class ValueFormatter {

	/**
	 * Most methods compare these codes with equalsIgnoreCase, so "c" selects the same branch as
	 * "C".
	 */
	public static final String CurrencyFormat = "C";
	public static final String PercentFormat = "P";
	private static final String DateFormatShort = "DS";
	private static final String TimeFormatShort = "TS";
	@Deprecated
	private static final String DateFormatMedium = "DM";
	private static final String DateFormatLong = "DL";
	public static final String DateTimeFormat = "DT";
	public static final String DistanceFormat = "NDS";
	public static final String DayShortDateFormat = "DSD"; // format krotkiej daty
	public static final String NumericFormat = "NF"; // Liczba
	public static final String OverallPercentFormat = "OP"; // Calkowity procent
	private static final String UnitAmountFormat = "UA";
	private static final String GeoDistance = "GD";
	/**
	 * Built once with the default locale. parseToNumberValue takes its decimal separator from it.
	 */
	private static final DecimalFormatSymbols DecimalSymbols = new DecimalFormatSymbols();

	/**
	 * Read by the DS, TS, DM and DL branches of formatDateValue, and set only through
	 * setApplication.
	 */
	private static Context _application = null;

	/**
	 * Formatuje date na stringa
	 * 
	 * @param value
	 * @param format
	 * @return The string representation of the time value.
	 */
	public static String formatDateValue(Date value, String format){
		// A null date gives an empty string whatever the format.
		String result = "";
		if (value != null) {
			if (format != null){
				if (format.equalsIgnoreCase(DateFormatShort)){
					result = DateFormat.getDateFormat(_application).format(value);
				}else if (format.equalsIgnoreCase(TimeFormatShort)){
					result = DateFormat.getTimeFormat(_application).format(value);
				}else if (format.equalsIgnoreCase(DateFormatMedium)){
					result = DateFormat.getMediumDateFormat(_application).format(value);
				}else if (format.equalsIgnoreCase(DateFormatLong)){
					result = DateFormat.getLongDateFormat(_application).format(value);
				}else if (format.equalsIgnoreCase(DateTimeFormat)){
					result = DateFormatter.getInstance().formatDateTime(value);
				}else if (format.equalsIgnoreCase(DayShortDateFormat)){
					result = DateFormatter.getInstance().formatDayShortDate(value);
				}else{
					// Any other code is treated as a SimpleDateFormat pattern such as
					// "yyyy-MM-dd". A malformed pattern throws IllegalArgumentException.
					SimpleDateFormat formater = new SimpleDateFormat(format);
					result = formater.format(value);
				}
			}else{
				// With no format, the deprecated Date.toLocaleString output in the default locale
				// is used.
				result = value.toLocaleString();
			}
		}
		return result;
	}

	/**
	 * float
	 * 
	 * @param value
	 * @param format
	 * @return Formatuje float do stringa
	 */
	public static String formatFloatValue(double value, String format){
		return formatDoubleValue(value, format);
	}

	/**
	 * Formatuje double do stringa
	 * 
	 * @param value
	 * @param format
	 * @return string
	 */
	public static String formatDoubleValue(double value, String format){
		// A null or unrecognised code makes getFormatter return null, so the default locale number
		// format is used.
		NumberFormat fmt = getFormatter(format);
		String formatedValue = "";
		if (fmt == null){
			fmt = NumberFormat.getNumberInstance();
		}
		formatedValue = fmt.format(value);
		return formatedValue;
	}

	/**
	 * Formatuje BigDecimal do stringa
	 * 
	 * @param value
	 * @param format
	 * @return string
	 */
	public static String formatBigDecimalValue(BigDecimal value, String format){
		NumberFormat fmt = getFormatter(format);
		String formatedValue = "";
		if (fmt == null){
			fmt = NumberFormat.getNumberInstance();
		}
		formatedValue = fmt.format(value);
		return formatedValue;
	}

	/**
	 * Zwraca numer formater dla stringa
	 * 
	 * @param stringFormat
	 * @return numerki
	 */
	private static NumberFormat getFormatter(String stringFormat){
		// Returns null for a null or unknown code. Each call builds a new formatter, so setting
		// fraction digits here does not affect other callers.
		NumberFormat fmt = null;
		if (stringFormat != null){
			// Currency here is a plain number with exactly two decimals, a ',' decimal separator
			// and a space for grouping, and no currency symbol. For example, 1234.5 becomes "1
			// 234,50".
			if (stringFormat.equalsIgnoreCase(CurrencyFormat)){
				fmt = NumberFormat.getInstance();
				fmt.setMaximumFractionDigits(2);
				fmt.setMinimumFractionDigits(2);
				if (fmt instanceof DecimalFormat)
				{
					DecimalFormat df = (DecimalFormat) fmt;
					DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
					dfs.setDecimalSeparator(',');
					dfs.setGroupingSeparator(' ');
					// getDecimalFormatSymbols returns a copy, so the changed symbols take effect
					// only after they are set back.
					df.setDecimalFormatSymbols(dfs);
				}
			}else if (stringFormat.equalsIgnoreCase(PercentFormat)){
				// A percent instance multiplies by 100, so 0.1234 gives "12.34%" in an English
				// locale.
				fmt = NumberFormat.getPercentInstance();
				fmt.setMaximumFractionDigits(2);
			}else if (stringFormat.equalsIgnoreCase(OverallPercentFormat)){
				// No fraction digits are set, so the percent default applies and 0.1234 gives
				// "12%".
				fmt = NumberFormat.getPercentInstance();
			}else if (stringFormat.equalsIgnoreCase(GeoDistance)){
				fmt = new GeoDistanceFormatter();
			}else if (stringFormat.equalsIgnoreCase(NumericFormat)){
				fmt = NumberFormat.getNumberInstance();
			}else if (stringFormat.equalsIgnoreCase(UnitAmountFormat)){
				fmt = NumberFormat.getInstance();
				// Allows up to three decimals, so 1.23456 gives "1.235" in an English locale.
				fmt.setMaximumFractionDigits(3);
			}else if (stringFormat.equalsIgnoreCase(DistanceFormat)){
				fmt = new DistanceFormatter();
			}
		}
		return fmt;
	}

	/**
	 * Format numerowy
	 * 
	 * @param value
	 * @param format
	 * @return to string
	 */
	public static String formatNumberValue(Number value, String format){
		// Keeps its own code table, separate from getFormatter. "C" here uses the locale's
		// currency format with its symbol. GD and UA are not recognised, so they fall back to
		// NumberFormat.getInstance.
		NumberFormat fmt = null;
		if (format != null){
			if (format.equalsIgnoreCase(CurrencyFormat)){
				fmt = NumberFormat.getCurrencyInstance();
				fmt.setMaximumFractionDigits(2);
				fmt.setMinimumFractionDigits(2);
			}else if (format.equalsIgnoreCase(PercentFormat)){
				fmt = NumberFormat.getPercentInstance();
			}else if (format.equalsIgnoreCase(NumericFormat)){
				fmt = NumberFormat.getNumberInstance();
			}else if (format.equalsIgnoreCase(OverallPercentFormat)){
				fmt = NumberFormat.getPercentInstance();
			}else if (format.equalsIgnoreCase(DistanceFormat)){
				fmt = new DistanceFormatter();
			}
		}
		if (fmt == null)
			fmt = NumberFormat.getInstance();
		return fmt.format(value);
	}

	/**
	 * Parsuje liczbe z tekstu w podanym formacie
	 * 
	 * @param valueString
	 * @param format
	 * @return Number o ile sie uda
	 */
	public static Number parseToNumberValue(String valueString, String format) throws ParseException{
		NumberFormat fmt = null;
		// Stays empty for the non-percent codes, and contains("") is always true, so nothing is
		// appended for them.
		String formatString = "";
		if (format != null){
			if (format.equalsIgnoreCase(CurrencyFormat)){
				fmt = NumberFormat.getCurrencyInstance();
				fmt.setMaximumFractionDigits(2);
				fmt.setMinimumFractionDigits(2);
			}else if (format.equalsIgnoreCase(PercentFormat)){
				// A percent format needs the sign in order to parse, so it is appended when
				// missing. For example, "12" becomes "12%", which parses to 0.12.
				formatString = "%";
				fmt = NumberFormat.getPercentInstance();
			}else if (format.matches(NumericFormat)){
				fmt = NumberFormat.getNumberInstance();
			}else if (format.equalsIgnoreCase(OverallPercentFormat)){
				fmt = NumberFormat.getPercentInstance();
				formatString = "%";
			}
		}
		if (fmt == null)
			fmt = NumberFormat.getInstance();
		if (!valueString.contains(formatString))
			valueString += formatString;
		// A dot is always read as the decimal point. In a comma-decimal locale, "12.5" becomes
		// "12,5" before parsing. In a dot locale, this changes nothing.
		valueString = valueString.replace('.', DecimalSymbols.getDecimalSeparator());
		// NumberFormat.parse reads the longest valid prefix and throws ParseException when the
		// text cannot be parsed from its start.
		return fmt.parse(valueString);
	}

	/**
	 * Zwraca value do stringa
	 * 
	 * @param value
	 * @param format
	 * @return string
	 * @throws java.lang.Exception
	 */
	public static String getStringValue(Object value, String format) throws Exception{
		// A null value, or a type not listed below, gives an empty string.
		String result = "";
		if (value != null){
			if (value instanceof Integer){
				// Integer values use the double path, so the same format codes apply to them.
				result = formatIntegerValue((Integer) value, format);
			}else if (value instanceof Long){
				result = formatIntegerValue((int) ((long)(Long) value), format);
			}else if (value instanceof Float){
				// The Float is widened to double and then formatted like any double.
				result = formatFloatValue(Double.valueOf((Float) value), format);
			}else if (value instanceof String){
				result = formatStringValue((String) value, format);
			}else if (value instanceof Date){
				result = formatDateValue((Date) value, format);
			}else if (value instanceof Double){
				result = formatFloatValue((Double) value, format);
			}else if (value instanceof BigDecimal){
				result = formatBigDecimalValue((BigDecimal) value, format);
			}
		}
		return result;
	}

	/**
	 * Formatuje integer to string
	 * 
	 * @param value
	 * @param format
	 * @return string
	 */
	private static String formatIntegerValue(Integer value, String format){
		return formatDoubleValue(Double.valueOf(value), format);
	}

	/**
	 * Formatuje stringa
	 * 
	 * @param value
	 * @param format
	 * @return string
	 * @throws java.lang.Exception
	 */
	public static String formatStringValue(String value, String format) throws Exception{
		// With no format, the string is returned unchanged, including null.
		String result = "";
		if (format != null){
			// "C2" is matched case-sensitively, unlike the other codes.
			if (format.equals("C2") && value != null){
				return tryParseStringWithTwoNumbers(value);
			}else{
				// Any other code reads the value as a SQLite date, choosing the pattern by a
				// length of 23, 10 or 12 characters. Any other length yields null, which
				// formatDateValue turns into an empty string.
				Date date = SqlDateFormatter.parse(value);
				result = formatDateValue(date, format);
			}
		}else{
			result = value;
		}
		return result;
	}

	/**
	 * Zamienia dwie pierwsze liczby znalezione w tekscie na wartosci w formacie walutowym.
	 * 
	 * @param s
	 * @return tekst z podmienionymi liczbami
	 */
	public static String tryParseStringWithTwoNumbers(String s){
		// Formats at most the first two numbers. Only the matched place is replaced, and a failed
		// conversion leaves the text unchanged. Example: "10.5 - 20" becomes "10,50 - 20,00".
		Pattern p = Pattern.compile("[-]?[0-9]+([,.][0-9]{1,2})?");
		Matcher matcher = p.matcher(s);
		StringBuffer result = new StringBuffer();
		try{
			if (matcher.find()){
				String matchContent = matcher.group();
				// The "C" code goes through getStringValue and formatBigDecimalValue to
				// getFormatter, giving the comma-decimal, space-grouped style. appendReplacement
				// also copies the text that comes before the match.
				matcher.appendReplacement(result, getStringValue(new BigDecimal(matchContent), "C"));
			}
		}catch (Exception ex){
		}
		try{
			// This search continues after the first match, even when that match's conversion
			// failed.
			if (matcher.find()){
				String matchContent = matcher.group();
				matcher.appendReplacement(result, getStringValue(new BigDecimal(matchContent), "C"));
			}
		}catch (Exception ex){
		}
		// Adds the text after the last replaced match. When nothing was replaced, this copies the
		// whole input.
		matcher.appendTail(result);

		return result.toString();
	}

	/**
	 * Must be called before any DS, TS, DM or DL date format is used, since those branches pass
	 * this context to Android DateFormat.
	 */
	public static void setApplication(Context application){
		_application = application;
	}

}
