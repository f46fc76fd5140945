/*
 * Process-wide holder of the date, time and date-time formats used to print and parse Date values.
 * initialize must run before use: formatDate, formatTime and the parse methods call the stored
 * formats directly, while formatDateTime falls back to Date.toString when either format is
 * missing. Parse failures are rethrown as LibraryException carrying a translated message, the
 * input text and the cause.
 */
package ZallaTia.Common;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateFormatter
{
	private static volatile DateFormatter _instance = null;
	private DateFormat _dateFormat;
	private DateFormat _timeFormat;
	private DateFormat _dateTimeFormat;
	private boolean _is24Hour = true;

	/**
	 * Double-checked creation: the volatile field makes the instance built inside the lock visible
	 * to threads that read it without locking.
	 */
	public static DateFormatter getInstance()
	{		
		DateFormatter i = _instance;
		
    	if (i == null)
	    {
	        synchronized (DateFormatter.class)
	        {
	            i = _instance;
				    if (i == null)
				    {
				        _instance = i = new DateFormatter();
			    	}
	        }
	    }
		return i;
		
	}
	
	private DateFormatter()
	{
		
	}
	
	/**
	 * Replaces only the date format; the time and date-time formats stay as initialize left them.
	 */
	public void setDateFormat(DateFormat format)
	{
		_dateFormat = format;
	}
	
	public void initialize (DateFormat dateFormat, DateFormat timeFormat, boolean is24Hour)
	{
		_dateFormat = dateFormat;
		_timeFormat = timeFormat;
		_is24Hour = is24Hour;
		// The date-time pattern is fixed whatever is passed in, so parseDateTime reads only text
		// in yyyy-MM-dd HH:mm:ss form and works only after initialize.
		_dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}
	
	public boolean is24Hour()
	{
		return _is24Hour;
	}
	
	public String formatDate(Date date)
	{
		if (date != null)
			return _dateFormat.format(date);
		return "";
	}
	
	public String formatTime(Date date)
	{
		if (date != null)
			return _timeFormat.format(date);
		return "";		
	}
	
	public String formatDateTime(Date date)
	{
		if (date != null)
			if ((_dateFormat == null) || (_timeFormat == null))
				return date.toString();
			else
				return _dateFormat.format(date) + " " + _timeFormat.format(date);
		return "";
	}
	
	public Date parseDate(String date) throws LibraryException
	{
		try 
		{
			return _dateFormat.parse(date);
		} 
		catch (ParseException e) 
		{
			String msg = Dictionary.getInstance().translate("8fa54683-f97f-4c77-ad5e-350ad2acab3e","Błąd przy parsowaniu daty.",ContextType.Error);
			throw new LibraryException(msg, "Data ma nieprawidłowy foramt: " + date, e);
		}		
	}
	
	public Date parseTime(String date) throws LibraryException
	{
		try 
		{
			return _timeFormat.parse(date);
		} 
		catch (ParseException e) 
		{
			String msg = Dictionary.getInstance().translate("36256946-4d70-4939-8637-744e5b5654bd","Błąd przy parsowaniu czasu.",ContextType.Error);
			throw new LibraryException(msg, "Czas ma nieprawidłowy format: " + date, e);
		}
	}
	
	public Date parseDateTime(String date) throws LibraryException
	{
		try 
		{
			return _dateTimeFormat.parse(date);
		} 
		catch (ParseException e) 
		{
			String msg = Dictionary.getInstance().translate("e1089b5c-00d3-41a1-bc66-1d0e86e60ca9","Błąd przy parsowaniu daty.",ContextType.Error);
			throw new LibraryException(msg, "Data i czas mają nieprawidłowy format: " + date, e);
		}
	}
	
	/**
	 * Metoda do formatowania daty poprzedzonej nazwą dnia tygodnia
	 */
	public String formatDayShortDate(Date date)
	{
		// Calendar.DAY_OF_WEEK gives the Calendar day constant that DateUtils.getDayOfWeekString
		// expects; the long weekday name is capitalized and joined to the formatted date with a
		// comma and a space.
		if (date != null)
		{
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			int week = calendar.get(Calendar.DAY_OF_WEEK);
			String weekday = DateUtils.getDayOfWeekString(week, DateUtils.LENGTH_LONG);
			return capitalizeFirstCharacter(weekday) + ", " + _dateFormat.format(date);
		}
		else
			return "";
	}

	/**
	 * Metoda pomocnicza, pozwalająca capitalizować pierwszy znak w stringu
	 */
	private String capitalizeFirstCharacter(String text)
	{
		// text must be non-empty, since charAt(0) throws on an empty string.
		if (text.length() == 1)
			return text.toUpperCase();
		else
			return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}
}
