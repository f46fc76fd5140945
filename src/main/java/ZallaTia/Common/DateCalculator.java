/*
 * Date arithmetic and duration text on java.util.Date, computed in the device's default time zone
 * through GregorianCalendar and deprecated Date setters. The millisecond unit constants feed both
 * the difference code and the duration formatters. getDiffBetweenDays rounds whole days after
 * truncating both dates to midnight, while getDiffBetweenDates truncates to a chosen unit and
 * counts both ends; moveDate and moveWithoutEndDate use them to shift one date by the distance
 * between two others. Unit words for displayed text come from Dictionary translations.
 */
package ZallaTia.Common;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateCalculator
{
	/**
	 * Milliseconds per unit as int; Day is 86,400,000, which still fits in an int.
	 */
	public static final int Second = 1 * 1000;
	public static final int Minute = Second * 60;
	public static final int Hour = Minute * 60;
	public static final int Day = Hour * 24;
	
	public enum DiffType
	{
		Days, Hours, Minutes, Seconds
	};
	
	/**
	 * Zwraca różnicę między dwiema datami
	 * Nie bierze pod uwagę przypadków kiedy różnica jest ujemna
	 */
	private static int getDiffBetweenDays(Date d1, Date d2)
	{
		// Returns 0 for a null date or when d2 is earlier than d1; equal dates pass this check and
		// give 0 from the arithmetic below.
		if ((d1 == null) || (d2 == null) || (!(d2.after(d1)) && (d2.compareTo(d1) != 0)))
			return 0;
		
		java.util.Calendar gcD1 = new java.util.GregorianCalendar();
		gcD1.setTime(d1);
		
		java.util.Calendar gcD2 = new java.util.GregorianCalendar();
		gcD2.setTime(d2);
		
		// Usuń godzinę, minuty, sekundy i pokaż wartość w milisekundach
		gcD1.set(java.util.Calendar.HOUR_OF_DAY, 0);
		gcD1.set(java.util.Calendar.MINUTE, 0);
		gcD1.set(java.util.Calendar.SECOND, 0);
		gcD1.set(java.util.Calendar.MILLISECOND, 0);
		gcD2.set(java.util.Calendar.HOUR_OF_DAY, 0);
		gcD2.set(java.util.Calendar.MINUTE, 0);
		gcD2.set(java.util.Calendar.SECOND, 0);
		gcD2.set(java.util.Calendar.MILLISECOND, 0);
		
		long A = gcD1.getTimeInMillis();
		long B = gcD2.getTimeInMillis();
		// Both times are at midnight, so DiffMillis is a whole number of days except when a clock
		// change lies between them.
		long DiffMillis = B - A;
		
		// hardcoded data na przejście czasu letniego - jeśli się zgadzają to następuje korekta o jedną godzinę
		java.util.Calendar sumStart = new java.util.GregorianCalendar(2012, 2, 25);
		java.util.Calendar sumEnd = new java.util.GregorianCalendar(2012, 2, 26);
		
		Date start = sumStart.getTime();
		Date end = sumEnd.getTime();
		
		// The hour is added before rounding, so a 23-hour span across the clock change
		// still yields one day.
		if (d1.before(end) && d2.after(start))
			DiffMillis = DiffMillis + DateCalculator.Hour;
		
		return (int) Math.round((double) DiffMillis / DateCalculator.Day);
	}

	/**
	 * Calendar.add carries over month and year ends and accepts negative counts; noDays is
	 * unboxed, so null throws NullPointerException.
	 */
	public static Date dateAddDays(final Date source, final Integer noDays)
	{
		@SuppressWarnings("deprecation")
		final GregorianCalendar g = new GregorianCalendar();
		
		g.setTime(source);
		
		g.add(java.util.Calendar.DAY_OF_MONTH, noDays);
		
		return g.getTime();
	}

	/**
	 * Moves targetIntended by the signed whole-day distance from sourceOrigin to
	 * sourceUserChanges, keeping its time of day. If sourceUserChanges is three days after
	 * sourceOrigin, targetIntended gains three days; if it is earlier, the days are counted from
	 * sourceUserChanges to sourceOrigin and negated. All three dates must be non-null.
	 */
	public static Date moveDate(final java.util.Date sourceOrigin, final java.util.Date targetIntended, final java.util.Date sourceUserChanges)
	{
		@SuppressWarnings("deprecation")
		final GregorianCalendar g = new GregorianCalendar();
		
		g.setTime(targetIntended);
		
		final int diffDays = (sourceUserChanges.after(sourceOrigin)) ? getDiffBetweenDays(sourceOrigin, sourceUserChanges) : -getDiffBetweenDays(sourceUserChanges, sourceOrigin);
		
		g.add(java.util.Calendar.DAY_OF_MONTH, diffDays);
		
		return g.getTime();
	}

	public static Date getCurrentTime()
	{
		final GregorianCalendar cal = new GregorianCalendar();
		
		return cal.getTime();
	}
	
	/**
	 * Today at local midnight, with every time field cleared.
	 */
	public static Date getCurrentDate()
	{
		final GregorianCalendar cal = new GregorianCalendar();
		
		cal.set(java.util.Calendar.MILLISECOND, 0);
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MINUTE, 0);
		cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
		
		return cal.getTime();
	}

	/**
	 * Compares calendar days only, ignoring hour, minute and second: 0 for the same day, -1 when
	 * dat1 falls on an earlier day and 1 when later, checking year, then month, then day of month.
	 */
	@SuppressWarnings("deprecation")
	public static int compareDateWithoutSeconds(Date dat1, Date dat2)
	{
		if(dat1.getYear() == dat2.getYear() && dat1.getMonth() == dat2.getMonth() && dat1.getDate() == dat2.getDate())
			return 0;
		else
		{
			if(dat1.getYear() >= dat2.getYear())
			{
				if(dat1.getYear() == dat2.getYear() && dat1.getMonth() < dat2.getMonth())
					return -1;
				if(dat1.getYear() == dat2.getYear() && dat1.getMonth() == dat2.getMonth() && dat1.getDate() < dat2.getDate())
					return -1;
				return 1;
			}
			else
				return -1;
		}

	}

	public static Date getCurrentTimeWithoutSeconds()
	{
		final GregorianCalendar cal = new GregorianCalendar();
		
		cal.set(java.util.Calendar.SECOND, 0);
		cal.set(java.util.Calendar.MILLISECOND, 0);
		
		return cal.getTime();
	}

	public static Date getDayBeforeCurrentTime()
	{
		final GregorianCalendar Day = new GregorianCalendar();
		
		Day.setTimeInMillis(Day.getTimeInMillis() - DateCalculator.Day);
		
		return Day.getTime();
	}
	
	/**
	 * Truncates both dates to the start of the chosen unit and counts both ends, so the result is
	 * the unit difference plus one: 10:00:30 to 10:02:10 in Minutes gives (120,000 + 60,000) /
	 * 60,000 = 3, and two equal dates give 1. A null date or d2 before d1 gives 0.
	 */
	@SuppressWarnings("deprecation")
	public static int getDiffBetweenDates(java.util.Date d1, java.util.Date d2, DiffType diffToCalculate) 
	{
	    if ((d1 == null) || (d2 == null) || (!(d2.after(d1)) && (d2.compareTo(d1) != 0))) 
	        return (0);

	    Date d1n = new Date(d1.getTime());
	    Date d2n = new Date(d2.getTime());
	    int SET = 1000;
	    
	    switch (diffToCalculate)
	    {
	    // Seconds and unknown types skip truncation, so leftover milliseconds are cut by the
	    // integer division: 1,500 ms apart gives (1,500 + 1,000) / 1,000 = 2.
	    default:
	    case Seconds:
	    	break;
	    case Minutes:
	        d1n.setSeconds(0);
	        d2n.setSeconds(0);
	        // Removes the millisecond part; adding 1000 before the second modulo keeps the
	        // remainder non-negative for negative epoch times.
	        d1n.setTime(d1n.getTime() - (d1n.getTime() % 1000 + 1000) % 1000);
	        d2n.setTime(d2n.getTime() - (d2n.getTime() % 1000 + 1000) % 1000);
	        SET = 60000;
	        break;
	    case Hours:
	        d1n.setMinutes(0);
	        d1n.setSeconds(0);
	        d2n.setMinutes(0);
	        d2n.setSeconds(0);
	        d1n.setTime(d1n.getTime() - (d1n.getTime() % 1000 + 1000) % 1000);
	        d2n.setTime(d2n.getTime() - (d2n.getTime() % 1000 + 1000) % 1000);
	    	SET = 3600000;
	    	break;
	    case Days:
	        d1n.setHours(0);
	        d1n.setMinutes(0);
	        d1n.setSeconds(0);
	        d2n.setHours(0);
	        d2n.setMinutes(0);
	        d2n.setSeconds(0);
	        d1n.setTime(d1n.getTime() - (d1n.getTime() % 1000 + 1000) % 1000);
	        d2n.setTime(d2n.getTime() - (d2n.getTime() % 1000 + 1000) % 1000);
	    	SET = 86400000;
	    	break;
	    }
	    
	    long A = d1n.getTime(); 
	    long B = d2n.getTime(); 
	    return ((int)((B - A + SET) / SET));
	}

	/**
	 * Zwraca datę sourceUserChanges przesuniętą o liczbę minut między sourceOrigin a targetIntended.
	 */
	public static Date moveWithoutEndDate(final java.util.Date sourceOrigin, final java.util.Date targetIntended, final java.util.Date sourceUserChanges)
	{
		// Subtracting 1 undoes the inclusive count, giving the plain minute gap: origin 10:00 and
		// target 10:45 yield 46 - 1 = 45 minutes added to sourceUserChanges, equal times yield 0,
		// and an earlier target gives a negative shift.
		final int diffMinutes = targetIntended.before(sourceOrigin) ? -(getDiffBetweenDates(targetIntended, sourceOrigin, DiffType.Minutes) - 1) : getDiffBetweenDates(sourceOrigin, targetIntended, DiffType.Minutes) - 1; // Ma być interwałowo
		
		@SuppressWarnings("deprecation")
		final GregorianCalendar g = new GregorianCalendar();
		
		g.setTime(sourceUserChanges);
		
		g.add(java.util.Calendar.MINUTE, diffMinutes);
		
		return g.getTime();
		
	}
	
	/**
	 * Breaks ms into days, hours and minutes greedily, then, if withSeconds, whatever is left as
	 * whole seconds; without it, a remainder under a minute is dropped. Example: 90,061,000 ms is
	 * 1 day, 1 hour, 1 minute and 1 second. Zero gives "0" with the seconds or minutes word, and a
	 * negative value gives an empty string.
	 */
	public static final String milisecondsToDisplayHour(final long ms, final boolean withSeconds)
	{
		final StringBuilder sb = new StringBuilder();
		
		long source = ms;
		
		if (source == 0)
		{
			sb.append(ms);
			sb.append(' ');
			
			if (withSeconds)
				sb.append(getSecondsText());
			else
				sb.append(getMinutesText());
		}
		
		while (source > 0)
		{
			final long NoUnits;
			final long NoMillis;

			if (source >= DateCalculator.Day)
			{
				NoUnits = (source / DateCalculator.Day);
				NoMillis = DateCalculator.Day;
				
				sb.append(' ');
				sb.append(NoUnits);
				sb.append(' ');
				sb.append(getDaysText());
				sb.append(' ');
			}
			
			else if (source >= DateCalculator.Hour)
			{
				NoUnits = (int) (source / DateCalculator.Hour);
				NoMillis = DateCalculator.Hour;

				sb.append(' ');
				sb.append(NoUnits);
				sb.append(' ');
				sb.append(getHoursText());
				sb.append(' ');
			}
			
			else
			{
				if (source >= DateCalculator.Minute)
				{
					NoUnits = (int) (source / DateCalculator.Minute);
					NoMillis = DateCalculator.Minute;
					
					sb.append(' ');
					sb.append(NoUnits);
					sb.append(' ');
					sb.append(getMinutesText());
					sb.append(' ');
				}
				else
				{
					if (withSeconds)
					{
						final int NoSeconds = (int) (source / DateCalculator.Second);
						
						sb.append(NoSeconds);
						sb.append(' ');
						sb.append(getSecondsText());
					}
					
					break;
				}
			}
			
			// Removes the units just printed so the next pass sees only the remainder; the seconds
			// branch ends the loop instead.
			source -= (NoUnits * NoMillis);
		}
		
		return sb.toString().trim();
	}
	
	/**
	 * Whole days, truncated: 172,800,001 ms gives "2", and anything under one day, negatives
	 * included, gives "0", each followed by the days word.
	 */
	public static final String milisecondsToDisplayDays(final long ms)
	{
		final StringBuilder sb = new StringBuilder();
		
		if (ms < DateCalculator.Day)
		{
			sb.append(0);
		}
		else
		{
			sb.append((ms / DateCalculator.Day));
		}
		
		sb.append(' ');
				
		sb.append(getDaysText());
		
		return sb.toString();
	}

	// DIC
	public static String getDaysText()
	{
		// Each unit word is looked up through Dictionary.getInstance().translate with a fixed key,
		// a Polish word and the UserMessage context.
		return Dictionary.getInstance().translate("0e4c1d10-667b-44f1-bfd0-e43549e3216d","dni", ContextType.UserMessage);
	}

	// DIC
	public static String getHoursText()
	{
		return Dictionary.getInstance().translate("3f1a448e-8254-4069-896b-c1af3bc3ec07","godzin", ContextType.UserMessage);
	}

	// DIC
	public static String getMinutesText()
	{
		return Dictionary.getInstance().translate("e60dcc0a-7f26-4f81-9168-24d2452299e2","minut", ContextType.UserMessage);
	}

	// DIC
	public static String getSecondsText()
	{
		return Dictionary.getInstance().translate("18850362-f653-42f2-8009-244465cb44e5","sekund", ContextType.UserMessage);
	}

	
}
