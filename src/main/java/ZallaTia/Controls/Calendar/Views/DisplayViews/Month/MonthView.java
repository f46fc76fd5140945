/*
 * Draws a month as 42 day cells in six week rows under a row of weekday names, listing in each
 * cell the names of the events that start on that day. refresh groups the data source rows into
 * _dayEvents by the midnight of their start day, and drawBitmap looks each cell up by the same
 * midnight key. relayout derives the header and cell sizes that drawBitmap and getDateAt both use,
 * so taps before the first layout are ignored. The grid begins on the configured first day of the
 * week on or before the 1st of the current month.
 */
package ZallaTia.Controls.Calendar.Views.DisplayViews.Month;

import ZallaTia.Controls.Calendar.CalendarData;
import ZallaTia.Controls.Calendar.Drawer.TextDrawer;
import ZallaTia.Controls.Calendar.Items.EventItem;
import ZallaTia.Controls.Calendar.Listeners.OnCopyMoveEvent;
import ZallaTia.Controls.Calendar.Listeners.OnDaySelected;
import ZallaTia.Controls.Calendar.Listeners.OnNewEvent;
import ZallaTia.Controls.Calendar.Listeners.OnSelectedEvent;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;
import ZallaTia.Controls.Calendar.Views.DisplayViews.BaseView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.IDisplayView;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Month as six weeks of day cells, each with its day number and the names of the events starting
 * that day. A tap reports the day, a long press asks for a new event on it.
 */
public class MonthView extends BaseView implements IDisplayView
{
	/**
	 * Six weeks are enough: at most six leading days plus 31 days fill 37 of the 42 cells.
	 */
	private static final int Weeks = 6;
	private static final String[] DayNames = { "pn", "wt", "śr", "cz", "pt", "so", "nd" };
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(2);

	private final CalendarData _calendarData;
	private final CalendarPaints _calendarPaints;
	/**
	 * Event names per day, keyed by the epoch millis of that day's local midnight as made by
	 * dayKey.
	 */
	private final Map<Long, List<String>> _dayEvents = new HashMap<Long, List<String>>();
	private IDataSource _dataSource;
	private OnDaySelected _onDaySelected;
	private OnNewEvent _onNewEvent;
	private float _cellWidth;
	private float _cellHeight;
	private float _headerHeight;

	public MonthView(Context context, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		super(context);
		_calendarPaints = calendarPaints;
		_calendarData = calendarData;
		setWillNotDraw(false);
	}

	private static long dayKey(Date date)
	{
		GregorianCalendar day = new GregorianCalendar();
		day.setTime(date);
		CalendarData.setMidnight(day);
		return day.getTimeInMillis();
	}

	private GregorianCalendar getFirstCell()
	{
		GregorianCalendar first = _calendarData.getCurrentDateCopy();
		first.set(Calendar.DAY_OF_MONTH, 1);
		CalendarData.setMidnight(first);
		// Days to step back to the week start; the +7 keeps the value non-negative. A month
		// starting on DAY_OF_WEEK 4 with first day 2 gives (4 - 2 + 7) % 7 = 2, so the grid opens
		// two days earlier.
		int shift = (first.get(Calendar.DAY_OF_WEEK) - _calendarData.getFirstDayOfWeek() + 7) % 7;
		first.add(Calendar.DAY_OF_MONTH, -shift);
		return first;
	}

	@Override
	public void clear()
	{
		_dayEvents.clear();
		// Redraws the cache only once the view has a size; before that, relayout does the drawing.
		if (getWidth() > 0 && getHeight() > 0)
			drawItems(getWidth(), getHeight());
		invalidate();
	}

	@Override
	public void refresh() throws Exception
	{
		_dayEvents.clear();
		Date[] range = getCurrentViewDateRange();
		if (_dataSource != null)
			for (int idx = 0; idx < _dataSource.getCount(); idx++)
			{
				DataRow row = _dataSource.getRow(idx);
				Date start = EventItem.readDate(row, EventItem.StartDateColumn);
				if (start == null || start.before(range[0]) || start.after(range[1]))
					continue;
				// Keys use the start day's midnight so that they equal the cell keys drawBitmap
				// walks.
				List<String> names = _dayEvents.get(dayKey(start));
				if (names == null)
					_dayEvents.put(dayKey(start), names = new ArrayList<String>());
				String name = EventItem.readText(row, "ShortName");
				// ShortName is preferred, and Header is used when it is null.
				names.add(name != null ? name : EventItem.readText(row, "Header"));
			}
		if (getWidth() > 0 && getHeight() > 0)
			drawItems(getWidth(), getHeight());
		invalidate();
	}

	@Override
	public void setDataSource(IDataSource dataSource) throws Exception
	{
		_dataSource = dataSource;
		refresh();
	}

	@Override
	public Date getScrolledTime() { return _calendarData.getScrolledDate(); }

	@Override
	public void setScrolledTime(Date date) { }

	@Override
	public Date getDateByScrollY(float y) { return _calendarData.getScrolledDate(); }

	@Override
	public String getTitleName()
	{
		return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(_calendarData.getCurrentDate().getTime());
	}

	@Override
	public Date[] getCurrentViewDateRange()
	{
		GregorianCalendar first = getFirstCell();
		GregorianCalendar last = (GregorianCalendar)first.clone();
		last.add(Calendar.DAY_OF_MONTH, Weeks * 7);
		return new Date[] { first.getTime(), new Date(last.getTimeInMillis() - 1) };
	}

	@Override
	public void setOnDaySelected(OnDaySelected onDaySelected) { _onDaySelected = onDaySelected; }

	@Override
	public void setOnNewEvent(OnNewEvent onNewEvent) { _onNewEvent = onNewEvent; }

	@Override
	public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent) { }

	@Override
	public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent) { }

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (_cacheBitmap != null)
			super.onDraw(canvas);
	}

	@Override
	protected void relayout(boolean isChanged, int l, int t, int r, int b)
	{
		if (r - l > 0 && b - t > 0)
		{
			_headerHeight = _calendarPaints.getDayTextPaint().getTextSize() * 2;
			_cellWidth = (r - l) / 7.0f;
			// The header is two day-text heights; the rest of the height is split into six equal
			// rows and the width into seven columns.
			_cellHeight = (b - t - _headerHeight) / Weeks;
			drawItems(r - l, b - t);
		}
	}

	@Override
	protected void drawBitmap(Canvas canvas)
	{
		canvas.drawPaint(_calendarPaints.getBackgroundPaint());
		Paint dayText = _calendarPaints.getDayTextPaint();
		// A copy, so the left alignment set here leaves the hour-text paint used for the header
		// unchanged.
		Paint eventText = new Paint(_calendarPaints.getHourTextPaint());
		eventText.setTextAlign(Paint.Align.LEFT);
		for (int col = 0; col < 7; col++)
			canvas.drawText(DayNames[(_calendarData.getFirstDayOfWeek() + 5 + col) % 7], (col + 0.5f) * _cellWidth, _headerHeight * 0.7f, _calendarPaints.getHourTextPaint());
		GregorianCalendar day = getFirstCell();
		int month = _calendarData.getCurrentDate().get(Calendar.MONTH);
		long today = dayKey(_calendarData.getTodayDate().getTime());
		Date selected = _calendarData.getSelectedDate();
		// Without a selection the key is 0; when selection and today share a cell, the selected
		// paint wins.
		long selectedKey = selected != null ? dayKey(selected) : 0;
		for (int cell = 0; cell < Weeks * 7; cell++)
		{
			float left = (cell % 7) * _cellWidth;
			float top = _headerHeight + (cell / 7) * _cellHeight;
			// day stays at midnight as it advances, so this matches the dayKey values stored in
			// _dayEvents.
			long key = day.getTimeInMillis();
			if (key == selectedKey || key == today)
				canvas.drawRect(left, top, left + _cellWidth, top + _cellHeight,
						key == selectedKey ? _calendarPaints.getSelectedDayPaint() : _calendarPaints.getTodayBackgroundPaint());
			canvas.drawRect(left, top, left + _cellWidth, top + _cellHeight, _calendarPaints.getHourLinePaint());
			canvas.drawLine(left, top, left + _cellWidth, top, _calendarPaints.getHalfHourLinePaint());
			Paint numberPaint = day.get(Calendar.MONTH) == month ? dayText : _calendarPaints.getOtherMonthTextPaint();
			float baseLine = top + Padding + numberPaint.getTextSize();
			canvas.drawText(Integer.toString(day.get(Calendar.DAY_OF_MONTH)), left + _cellWidth / 2.0f, baseLine, numberPaint);
			List<String> names = _dayEvents.get(key);
			if (names != null)
			{
				float lineHeight = eventText.getFontSpacing();
				// How many event lines fit below the day number, at least one even in a tiny cell.
				int lines = Math.max(1, (int)((top + _cellHeight - baseLine) / lineHeight));
				for (int idx = 0; idx < names.size() && idx < lines; idx++)
				{
					// When names overflow, the last line becomes a count of the rest: five names
					// in three lines show two names and then "+3".
					String text = idx == lines - 1 && names.size() > lines ? "+" + (names.size() - idx) : names.get(idx);
					float y = baseLine + (idx + 1) * lineHeight;
					canvas.drawRect(left + 1, y - eventText.getTextSize(), left + 3, y, _calendarPaints.getMarkPaint());
					TextDrawer.drawText(canvas, text, (int)left + Padding * 2, (int)_cellWidth - Padding * 3, (int)y, eventText, false);
				}
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/** The day of the cell under the point, or null above the grid. */
	private Date getDateAt(float x, float y)
	{
		// Null above the grid or before the first layout; the min calls keep taps on the right or
		// bottom edge inside the last column and row.
		if (y < _headerHeight || _cellWidth <= 0)
			return null;
		int col = Math.min(6, (int)(x / _cellWidth));
		int row = Math.min(Weeks - 1, (int)((y - _headerHeight) / _cellHeight));
		GregorianCalendar day = getFirstCell();
		day.add(Calendar.DAY_OF_MONTH, row * 7 + col);
		return day.getTime();
	}

	@Override
	protected void clicked(float x, float y, boolean longPress) throws Exception
	{
		Date date = getDateAt(x, y);
		if (date == null)
			return;
		// Tapping a day clears any selected event row before setting the date.
		_calendarData.setSelectedRow(null);
		_calendarData.setSelectedDate(date);
		if (longPress)
		{
			if (_onNewEvent != null)
				_onNewEvent.createEvent();
		}
		else if (_onDaySelected != null)
			_onDaySelected.selected(date);
	}
}
