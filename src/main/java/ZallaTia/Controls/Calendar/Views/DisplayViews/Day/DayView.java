/*
 * Shows one day as a scrolling hour grid with that day's events drawn as blocks over it. refresh
 * reads every row of the data source, wraps it in a DayEvent and keeps those whose start lies
 * between midnight and the last millisecond of the current date. The inner DayGrid mirrors these
 * items into a SingleDayEvent, which places them in relayout, and drawBitmap paints the hour rows,
 * the items and the now line. Taps reach DayGrid.clicked, which writes the selected row and date
 * into the shared CalendarData before any listener runs. The grid height and the time-to-pixel
 * conversions all rest on the static HourHeight.
 */
package ZallaTia.Controls.Calendar.Views.DisplayViews.Day;

import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.Calendar.CalendarData;
import ZallaTia.Controls.Calendar.CalendarMeasure;
import ZallaTia.Controls.Calendar.Drawer.NowLineDrawer;
import ZallaTia.Controls.Calendar.Drawer.TextDrawer;
import ZallaTia.Controls.Calendar.Items.DisplayItem;
import ZallaTia.Controls.Calendar.Items.EventItem;
import ZallaTia.Controls.Calendar.Items.SingleDayEvent;
import ZallaTia.Controls.Calendar.Listeners.OnCopyMoveEvent;
import ZallaTia.Controls.Calendar.Listeners.OnDaySelected;
import ZallaTia.Controls.Calendar.Listeners.OnNewEvent;
import ZallaTia.Controls.Calendar.Listeners.OnSelectedEvent;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;
import ZallaTia.Controls.Calendar.Views.DisplayViews.BaseView;
import ZallaTia.Controls.Calendar.Views.DisplayViews.IDisplayView;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Locale;

/**
 * One day as an hour grid with the events of the current date drawn as blocks with icon, time and
 * name. A tap on an event selects it, a long press on the grid asks for a new event at that time.
 */
public class DayView extends ScrollView implements IDisplayView
{
	/**
	 * Height of one hour row in scaled pixels; the grid is this times the number of shown hours,
	 * so hours 8 to 17 make ten rows.
	 */
	private static final float HourHeight = DisplayMeasure.getInstance().scalePixelLength(50.0f);
	private static final float HourBarWidth = DisplayMeasure.getInstance().scalePixelLength(28.0f);
	/**
	 * A tap on empty grid rounds the picked time down to a multiple of this many minutes.
	 */
	private static final int RoundedTimeInterval = 15;
	private static final int TextPadding = DisplayMeasure.getInstance().scalePixelLength(3);

	/**
	 * refresh only ever adds DayEvent items here, which clicked relies on when it casts a hit item
	 * to EventItem.
	 */
	private final DayGrid _grid;
	private final CalendarData _calendarData;
	private final CalendarPaints _calendarPaints;
	private final IBinaryService _binaryService;
	private IDataSource _dataSource;
	private OnNewEvent _onNewEvent;
	private OnSelectedEvent _onSelectedEvent;
	private OnCopyMoveEvent _onCopyMoveEvent;

	public DayView(Context context, IBinaryService binaryService, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		super(context);
		_binaryService = binaryService;
		_calendarPaints = calendarPaints;
		_calendarData = calendarData;
		_grid = new DayGrid(context);
		setFillViewport(true);
		addView(_grid);
	}

	@Override
	public void clear() { _grid.removeAllDisplayItems(); }

	@Override
	public void refresh() throws Exception
	{
		_grid.removeAllDisplayItems();
		Date[] range = getCurrentViewDateRange();
		if (_dataSource != null)
			for (int idx = 0; idx < _dataSource.getCount(); idx++)
			{
				DayEvent event = new DayEvent(getResources(), _dataSource.getRow(idx), _binaryService, _calendarPaints);
				Date start = event.getStartDate();
				// Both range ends are inclusive; an event that starts the evening before and runs
				// into this day has its start outside the range and is left out.
				if (start != null && !start.before(range[0]) && !start.after(range[1]))
					_grid.addDisplayItem(event);
			}
		_grid.requestLayout();
		_grid.invalidate();
	}

	@Override
	public void setDataSource(IDataSource dataSource) throws Exception
	{
		_dataSource = dataSource;
		refresh();
	}

	@Override
	public Date getScrolledTime() { return _grid.getDateByScrollY(getScrollY()); }

	@Override
	public void setScrolledTime(Date date)
	{
		if (date != null)
		{
			GregorianCalendar time = new GregorianCalendar();
			time.setTime(date);
			// Minutes since the first shown hour: 10:30 with the day starting at 8 gives 2 * 60 +
			// 30 = 150. Times before the first hour go negative, and the scroll is clamped to 0.
			int minutes = (time.get(Calendar.HOUR_OF_DAY) - _calendarData.getDayHourBegin()) * 60 + time.get(Calendar.MINUTE);
			scrollTo(0, (int)Math.max(0, CalendarMeasure.calculateMinutesHeight(minutes, HourHeight)));
		}
	}

	@Override
	public String getTitleName()
	{
		return new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(_calendarData.getCurrentDate().getTime());
	}

	@Override
	public Date[] getCurrentViewDateRange()
	{
		// Adding a calendar day and stepping back 1 ms gives the last moment of the same day, even
		// on a day that is not 24 hours long.
		GregorianCalendar day = _calendarData.getCurrentDateCopy();
		CalendarData.setMidnight(day);
		Date first = day.getTime();
		day.add(Calendar.DAY_OF_MONTH, 1);
		return new Date[] { first, new Date(day.getTimeInMillis() - 1) };
	}

	@Override
	public void setOnDaySelected(OnDaySelected onDaySelected) { }

	@Override
	public void setOnNewEvent(OnNewEvent onNewEvent) { _onNewEvent = onNewEvent; }

	@Override
	public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent) { _onSelectedEvent = onSelectedEvent; }

	@Override
	public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent) { _onCopyMoveEvent = onCopyMoveEvent; }

	private class DayGrid extends BaseView
	{
		/**
		 * Kept in step with the base item list by addDisplayItem and removeAllDisplayItems; the
		 * two lists must change together.
		 */
		private final SingleDayEvent _dayEvents = new SingleDayEvent(_calendarData);

		DayGrid(Context context)
		{
			super(context);
			setWillNotDraw(false);
			// One extra hour is counted because both end hours are shown: hours 8 to 17 give ten
			// rows.
			setViewHeight((int)(HourHeight * (_calendarData.getDayHourEnd() - _calendarData.getDayHourBegin() + 1)));
		}

		@Override
		public void addDisplayItem(DisplayItem displayItem) throws LibraryException
		{
			_dayEvents.add(displayItem);
			super.addDisplayItem(displayItem);
		}

		@Override
		public void removeAllDisplayItems()
		{
			_dayEvents.clear();
			super.removeAllDisplayItems();
		}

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
				_dayEvents.process(HourBarWidth, HourHeight / 2.0f, r - l, b - t, HourHeight / 2.0f, HourHeight, HourHeight / 4.0f);
				drawItems(r - l, b - t);
			}
		}

		@Override
		protected void drawBitmap(Canvas canvas)
		{
			int width = getWidth();
			canvas.drawPaint(_calendarPaints.getBackgroundPaint());
			// When the day's items report an absence, the area right of the hour bar gets the
			// absence paint before the lines are drawn on top.
			if (_dayEvents.hasAbsence())
				canvas.drawRect(HourBarWidth, 0, width, getHeight(), _calendarPaints.getAbsencePaint());
			Paint hourText = _calendarPaints.getHourTextPaint();
			int hours = _calendarData.getDayHourEnd() - _calendarData.getDayHourBegin() + 1;
			for (int idx = 0; idx < hours; idx++)
			{
				// Each row draws its top line across the full width with the half-hour paint and
				// its middle line from the bar on with the hour paint. The baseline at (HourHeight
				// + textSize) / 2 puts the label about level with that middle line.
				float y = idx * HourHeight;
				canvas.drawLine(0, y, width, y, _calendarPaints.getHalfHourLinePaint());
				canvas.drawLine(HourBarWidth, y + HourHeight / 2.0f, width, y + HourHeight / 2.0f, _calendarPaints.getHourLinePaint());
				canvas.drawText(Integer.toString(_calendarData.getDayHourBegin() + idx), HourBarWidth / 2.0f, y + (HourHeight + hourText.getTextSize()) / 2.0f, hourText);
			}
			canvas.drawLine(HourBarWidth, 0, HourBarWidth, getHeight(), _calendarPaints.getHourLinePaint());
			onItemsDraw(canvas);
			GregorianCalendar now = new GregorianCalendar();
			GregorianCalendar day = _calendarData.getCurrentDateCopy();
			// Year and day of year together decide whether the shown date is today; the now line
			// is drawn only then, after the items, so it stays on top.
			if (now.get(Calendar.YEAR) == day.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR))
				NowLineDrawer.drawNowLine(canvas, _calendarPaints, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
						_calendarData.getDayHourBegin(), HourBarWidth, width, HourHeight);
		}

		@Override
		protected void clicked(float x, float y, boolean longPress) throws Exception
		{
			EventItem event = null;
			// The loop stops at the first item in iterator order that contains the point, so with
			// overlapping blocks that item wins.
			for (Iterator<DisplayItem> it = getDisplayItemIterator(); it.hasNext() && event == null; )
			{
				DisplayItem item = it.next();
				if (item.hasPoint(x, y))
					event = (EventItem)item;
			}
			_calendarData.setSelectedRow(event != null ? event.getEventRow() : null);
			// Half an hour row is taken off the tap y before converting, and a negative result is
			// clamped to 0.
			int minutes = Math.max(0, CalendarMeasure.calculateMinutes(y - HourHeight / 2.0f, HourHeight));
			GregorianCalendar date = _calendarData.getCurrentDateCopy();
			CalendarData.setMidnight(date);
			// Rounds down to the interval and lets the lenient calendar carry minutes into hours:
			// 142 minutes after an 8 o'clock start gives 480 + 135 = 615 minutes, which is 10:15.
			date.set(Calendar.MINUTE, _calendarData.getDayHourBegin() * 60 + minutes - minutes % RoundedTimeInterval);
			_calendarData.setSelectedDate(event != null ? event.getStartDate() : date.getTime());
			// A long press creates an event only on empty grid; on an event it only selects. A
			// short tap on an event prefers the selected-event listener over copy-move, and a
			// short tap on empty grid only moves the scrolled date.
			if (longPress)
			{
				if (event == null && _onNewEvent != null)
					_onNewEvent.createEvent();
			}
			else if (event != null)
			{
				if (_onSelectedEvent != null)
					_onSelectedEvent.selectedEvent();
				else if (_onCopyMoveEvent != null)
					_onCopyMoveEvent.copyMoveEvent();
			}
			else
				_calendarData.setScrolledDate(date.getTime());
		}

		@Override
		public Date getDateByScrollY(float y)
		{
			GregorianCalendar date = _calendarData.getCurrentDateCopy();
			CalendarData.setMidnight(date);
			// Converts the raw scroll offset to minutes after the first shown hour; minutes past
			// 59 roll over into hours through the lenient calendar.
			date.set(Calendar.MINUTE, _calendarData.getDayHourBegin() * 60 + CalendarMeasure.calculateMinutes(y, HourHeight));
			return date.getTime();
		}
	}

	private static class DayEvent extends EventItem
	{
		DayEvent(Resources resources, DataRow row, IBinaryService binaryService, CalendarPaints paints)
		{
			super(resources, row, binaryService, paints);
		}

		@Override
		public void draw(Canvas canvas)
		{
			Paint background = _calendarPaints.getEventBackgroundPaint();
			// The gradient is set on the paint before each block, so every block is shaded from
			// its own top, bottom and priority.
			background.setShader(createLinearGradient(getBeginY(), getEndY(), getPriority()));
			canvas.drawRoundRect(new RectF(getBeginX(), getBeginY(), getEndX(), getEndY()), BackgroundRound, BackgroundRound, background);
			int left = (int)getBeginX() + TextPadding;
			// A block taller than half an hour row gets the small icon and a shorter one the
			// smaller icon; the icon is skipped when it is not shorter than the block.
			Bitmap icon = getEndY() - getBeginY() > HourHeight / 2.0f ? getEventSmallIcon() : getEventUltraSmallIcon();
			if (icon != null && icon.getHeight() < getEndY() - getBeginY())
			{
				canvas.drawBitmap(icon, left, getBeginY() + TextPadding, null);
				left += icon.getWidth() + TextPadding;
			}
			Paint text = _calendarPaints.getEventTextPaint();
			int width = (int)getEndX() - left - TextPadding;
			// The first baseline sits one text size plus padding below the block top; the text is
			// wrapped into the width left after the icon, with the block bottom less padding as
			// its limit.
			int baseLine = (int)(getBeginY() + TextPadding + text.getTextSize());
			String time = getStartDate() != null ? new SimpleDateFormat("HH:mm ", Locale.getDefault()).format(getStartDate()) : "";
			TextDrawer.drawTextWrapped(canvas, time + nonNull(getTitle()) + " " + nonNull(readText(getEventRow(), "Address")), left, width, baseLine,
					(int)getEndY() - TextPadding, text, false, 3);
		}

		private static String nonNull(String text) { return text == null ? "" : text; }
	}
}
