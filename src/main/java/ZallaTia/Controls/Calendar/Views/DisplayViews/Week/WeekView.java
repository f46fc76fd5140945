/*
 * Shows a week as a scrolling Week grid and loads into it the events that start in the shown
 * range. refresh keeps only rows whose start lies within getCurrentViewDateRange and whose weekday
 * falls among the first getDisplayDaysInWeekCount days counted from the range start. Scrolling and
 * listeners are passed straight through to the Week.
 */
package ZallaTia.Controls.Calendar.Views.DisplayViews.Week;

import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.Calendar.CalendarData;
import ZallaTia.Controls.Calendar.Listeners.OnCopyMoveEvent;
import ZallaTia.Controls.Calendar.Listeners.OnDaySelected;
import ZallaTia.Controls.Calendar.Listeners.OnNewEvent;
import ZallaTia.Controls.Calendar.Listeners.OnSelectedEvent;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;
import ZallaTia.Controls.Calendar.Views.DisplayViews.IDisplayView;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/** Scrollable week grid; loads the events that start in the shown week into the present Week. */
public class WeekView extends ScrollView implements IDisplayView
{
	private final Week _week;
	private final CalendarData _calendarData;
	private final CalendarPaints _calendarPaints;
	private final IBinaryService _binaryService;
	private IDataSource _dataSource;

	public WeekView(Context context, IBinaryService binaryService, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		super(context);
		_binaryService = binaryService;
		_calendarPaints = calendarPaints;
		_calendarData = calendarData;
		_week = new Week(context, calendarPaints, calendarData);
		setFillViewport(true);
		addView(_week);
	}

	@Override
	public void clear() { _week.removeAllDisplayItems(); }

	@Override
	public void refresh() throws Exception
	{
		_week.removeAllDisplayItems();
		Date[] range = getCurrentViewDateRange();
		int shownDays = _calendarData.getDisplayDaysInWeekCount();
		// One calendar is reused: first for the weekday of the range start, then for each event's
		// start.
		GregorianCalendar day = new GregorianCalendar();
		day.setTime(range[0]);
		int firstDay = day.get(Calendar.DAY_OF_WEEK);
		if (_dataSource != null)
			for (int idx = 0; idx < _dataSource.getCount(); idx++)
			{
				WeekDayEvent event = new WeekDayEvent(getResources(), _dataSource.getRow(idx), _binaryService, _calendarPaints);
				Date start = event.getStartDate();
				// Both range ends are inclusive; rows without a start are skipped.
				if (start == null || start.before(range[0]) || start.after(range[1]))
					continue;
				day.setTime(start);
				// Day offset from the first shown weekday: a range starting on DAY_OF_WEEK 2 and
				// an event on 7 give (7 - 2 + 7) % 7 = 5, which is dropped when five days are
				// shown.
				if ((day.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7 < shownDays)
					_week.addDisplayItem(event);
			}
		_week.requestLayout();
		_week.invalidate();
	}

	@Override
	public void setDataSource(IDataSource dataSource) throws Exception
	{
		_dataSource = dataSource;
		refresh();
	}

	@Override
	public Date getScrolledTime() { return _week.getDateByScrollY(getScrollY()); }

	@Override
	public void setScrolledTime(Date date)
	{
		if (date != null)
			scrollTo(0, Math.max(0, _week.getScrollYByDate(date)));
	}

	@Override
	public String getTitleName()
	{
		Date[] range = getCurrentViewDateRange();
		// Built from both range ends, with only the second carrying the year.
		return new SimpleDateFormat("dd.MM", Locale.getDefault()).format(range[0]) + " - "
				+ new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(range[1]);
	}

	@Override
	public Date[] getCurrentViewDateRange()
	{
		// The range spans getDaysInWeek days from the first week day and ends 1 ms before the day
		// after them.
		GregorianCalendar first = _calendarData.getFirstWeekDay();
		GregorianCalendar last = (GregorianCalendar)first.clone();
		last.add(Calendar.DAY_OF_MONTH, _calendarData.getDaysInWeek());
		last.add(Calendar.MILLISECOND, -1);
		return new Date[] { first.getTime(), last.getTime() };
	}

	/**
	 * The listeners are stored on the Week, not in this view.
	 */
	@Override
	public void setOnDaySelected(OnDaySelected onDaySelected) { _week.setOnDaySelected(onDaySelected); }

	@Override
	public void setOnNewEvent(OnNewEvent onNewEvent) { _week.setOnNewEvent(onNewEvent); }

	@Override
	public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent) { _week.setOnSelectedEvent(onSelectedEvent); }

	@Override
	public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent) { _week.setOnCopyMoveEvent(onCopyMoveEvent); }
}
