/*
 * Base for calendar events read from a DataRow. Start and end are read once in the constructor,
 * while the all-day flag, title and priority are read from the row on every call. Icons are loaded
 * from the IBinaryService on first request and cached until clean drops them. Subclasses do the
 * drawing, using the shared paints, the resources and a gradient chosen by priority.
 */
package ZallaTia.Controls.Calendar.Items;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.SqlDateFormatter;
import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Data.DataRow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import java.util.Date;

/**
 * Calendar event read from a data row: StartDate, EndDate, Priority, SmallIconId, IsAllDayEvent,
 * ShortName/Header, Address, NameStatus.
 */
public abstract class EventItem extends DisplayItem
{
	public static final String StartDateColumn = "StartDate";
	public static final String EndDateColumn = "EndDate";
	/**
	 * Corner radius, 3 scaled units, for the backgrounds subclasses draw.
	 */
	protected static float BackgroundRound = DisplayMeasure.getInstance().scalePixelLength(3.0f);
	/**
	 * One top and bottom gradient pair for each priority from 0 to 2. createLinearGradient clamps
	 * other priorities into this range.
	 */
	private static final int[][] PriorityColors = {
			{Color.rgb(170, 200, 170), Color.rgb(110, 160, 110)},
			{Color.rgb(150, 190, 240), Color.rgb(80, 140, 210)},
			{Color.rgb(120, 170, 235), Color.rgb(21, 101, 192)}};

	protected final CalendarPaints _calendarPaints;
	protected final Resources _resources;
	private final DataRow _eventRow;
	private final IBinaryService _binaryService;
	private final Date _startDate;
	private final Date _endDate;
	private Bitmap _smallIcon;
	private Bitmap _ultraSmallIcon;

	public EventItem(Resources resources, DataRow dataRow, IBinaryService binaryService, CalendarPaints calendarPaints)
	{
		_resources = resources;
		_eventRow = dataRow;
		_binaryService = binaryService;
		_calendarPaints = calendarPaints;
		_startDate = readDate(dataRow, StartDateColumn);
		Date end = readDate(dataRow, EndDateColumn);
		// A missing or unreadable end falls back to the start, so the span has zero length.
		_endDate = end != null ? end : _startDate;
	}

	/** A Date value, or an SQL date text; null when missing or unreadable. */
	public static Date readDate(DataRow row, String column)
	{
		try
		{
			// A missing column gives null without logging. Only failures while reading or parsing
			// are logged.
			if (!row.containsColumn(column))
				return null;
			Object value = row.getValueAsObject(column);
			// Rows may hold Date objects or date text; text is parsed by SqlDateFormatter.
			if (value instanceof Date)
				return (Date)value;
			return value == null ? null : SqlDateFormatter.parse(value.toString());
		}
		catch (Exception ex)
		{
			ExceptionHandler.logException(ex);
			return null;
		}
	}

	/** The text of a column, or null when the row lacks it. */
	public static String readText(DataRow row, String column)
	{
		try
		{
			return row.containsColumn(column) ? row.getValueAsString(column) : null;
		}
		catch (Exception ex)
		{
			// Read failures give null without logging, unlike readDate.
			return null;
		}
	}

	public DataRow getEventRow() { return _eventRow; }

	@Override
	public Date getStartDate() { return _startDate; }

	@Override
	public Date getEndDate() { return _endDate; }

	@Override
	public boolean isAllDay()
	{
		String value = readText(_eventRow, "IsAllDayEvent");
		// Accepts "1" or "true" in any case. Any other value, or a missing column, means the event
		// is not all-day.
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/** The name shown on the event: ShortName, else Header. */
	public String getTitle()
	{
		String name = readText(_eventRow, "ShortName");
		// An empty ShortName counts as missing and Header is used instead. If Header is also
		// missing, the result is null.
		return name != null && name.length() > 0 ? name : readText(_eventRow, "Header");
	}

	public int getPriority()
	{
		String value = readText(_eventRow, "Priority");
		try
		{
			// A missing or non-numeric Priority reads as 1.
			return value == null ? 1 : Integer.parseInt(value);
		}
		catch (NumberFormatException ex)
		{
			return 1;
		}
	}

	protected Shader createLinearGradient(float beginY, float endY, int priority)
	{
		// Clamps the index to 0..2. For example, priority 5 uses row 2 and priority -1 uses row 0.
		int[] colors = PriorityColors[Math.max(0, Math.min(PriorityColors.length - 1, priority))];
		// A vertical gradient from beginY to endY. CLAMP repeats the end colours outside that
		// range.
		return new LinearGradient(0, beginY, 0, endY, colors[0], colors[1], Shader.TileMode.CLAMP);
	}

	public Bitmap getEventSmallIcon()
	{
		// Loads only while nothing is cached. A row without a SmallIconId, or a service that
		// returns null, is asked again on every call.
		if (_smallIcon == null && _binaryService != null)
		{
			String id = readText(_eventRow, "SmallIconId");
			if (id != null && id.length() > 0)
				_smallIcon = _binaryService.getBitmap(Integer.valueOf(id));
		}
		return _smallIcon;
	}

	/** The small icon at half size. */
	public Bitmap getEventUltraSmallIcon()
	{
		Bitmap small = getEventSmallIcon();
		if (_ultraSmallIcon == null && small != null)
			_ultraSmallIcon = Bitmap.createScaledBitmap(small, Math.max(1, small.getWidth() / 2), Math.max(1, small.getHeight() / 2), true);
		return _ultraSmallIcon;
	}

	@Override
	public void clean()
	{
		// Only the half-size copy made here is recycled. The icon from the binary service is only
		// released.
		if (_ultraSmallIcon != null)
			_ultraSmallIcon.recycle();
		_ultraSmallIcon = null;
		_smallIcon = null;
	}
}
