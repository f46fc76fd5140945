package ZallaTia.Controls.Calendar;

import ZallaTia.Data.DataRow;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * State shared by the calendar views: the date shown, today, the selection and the scroll time.
 * Weeks start on Monday; without weekends only Monday to Friday are shown.
 */
public class CalendarData
{
	private static final int DaysInWeek = 7;
	private final boolean _displayWeekend;
	private final GregorianCalendar _today = new GregorianCalendar();
	private GregorianCalendar _currentDate;
	private Date _selectedDate;
	private Date _scrolledDate;
	private DataRow _selectedRow;

	/** A null date means now; the date is also taken as today. */
	public CalendarData(Date date, boolean displaySaturdays)
	{
		if (date != null)
			_today.setTime(date);
		_currentDate = (GregorianCalendar)_today.clone();
		_selectedDate = _today.getTime();
		_scrolledDate = _selectedDate;
		_displayWeekend = displaySaturdays;
	}

	public int getDaysInWeek() { return DaysInWeek; }

	public int getDisplayDaysInWeekCount() { return _displayWeekend ? DaysInWeek : DaysInWeek - 2; }

	public int getFirstDayOfWeek() { return Calendar.MONDAY; }

	public boolean showSaturdays() { return _displayWeekend; }

	public boolean showSunday() { return _displayWeekend; }

	public int getDayHourBegin() { return 0; }

	public int getDayHourEnd() { return 23; }

	/** The live calendar: changes made to it move the shown date. */
	public GregorianCalendar getCurrentDate() { return _currentDate; }

	/** Moves the shown date and selects it. */
	public void setCurrentDate(GregorianCalendar date)
	{
		_currentDate = date;
		_selectedDate = date.getTime();
	}

	public GregorianCalendar getCurrentDateCopy() { return (GregorianCalendar)_currentDate.clone(); }

	public GregorianCalendar getTodayDate() { return (GregorianCalendar)_today.clone(); }

	/** A new calendar at midnight of the first day of the week holding the current date. */
	public GregorianCalendar getFirstWeekDay()
	{
		GregorianCalendar day = getCurrentDateCopy();
		setMidnight(day);
		int shift = (day.get(Calendar.DAY_OF_WEEK) - getFirstDayOfWeek() + DaysInWeek) % DaysInWeek;
		day.add(Calendar.DAY_OF_MONTH, -shift);
		return day;
	}

	public Date getSelectedDate() { return _selectedDate; }

	public void setSelectedDate(Date date) { _selectedDate = date; }

	public Date getScrolledDate() { return _scrolledDate; }

	public void setScrolledDate(Date date) { _scrolledDate = date; }

	public DataRow getSelectedRow() { return _selectedRow; }

	public void setSelectedRow(DataRow row) { _selectedRow = row; }

	public static void setMidnight(Calendar calendar)
	{
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
}
