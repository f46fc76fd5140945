/*
 * Lays out one day's items in two passes. process sorts the items by start, turns each into a top
 * and bottom on the hour grid, and stores them with x set to 0. Items whose spans chain into each
 * other form a group, and each item takes the first column that is free at its top. When a group
 * closes, place divides the width evenly by that group's column count.
 */
package ZallaTia.Controls.Calendar.Items;

import ZallaTia.Controls.Calendar.CalendarData;
import ZallaTia.Controls.Calendar.CalendarMeasure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The events of one day column. Overlapping events share the column width side by side; each event
 * spans the hours it covers on that day, at least minEventHeight tall.
 */
public class SingleDayEvent
{
	private final CalendarData _calendarData;
	private final List<DisplayItem> _items = new ArrayList<DisplayItem>();

	public SingleDayEvent(CalendarData calendarData)
	{
		_calendarData = calendarData;
	}

	public void add(DisplayItem item) { _items.add(item); }

	public void clear() { _items.clear(); }

	/** True when an all-day event (leave, absence) falls on the day. */
	public boolean hasAbsence()
	{
		for (DisplayItem item : _items)
			if (item.isAllDay())
				return true;
		return false;
	}

	/**
	 * beginY and endY bound the grid vertically, and beginX and endX give the width to divide.
	 */
	public void process(float beginX, float beginY, float endX, float endY, float halfHourHeight, float hourHeight, float minEventHeight)
	{
		// Start order is needed so that groups close in sequence and each stored column end is the
		// latest bottom placed before the current item.
		Collections.sort(_items, new DisplayItemByStartComparator(true));
		int beginMinutes = _calendarData.getDayHourBegin() * 60;
		int dayMinutes = (_calendarData.getDayHourEnd() + 1) * 60;
		List<DisplayItem> group = new ArrayList<DisplayItem>();
		List<Float> columnEnds = new ArrayList<Float>();
		// Column of each item by its sorted index. place reads it as groupStart plus the index
		// within the group.
		int[] columns = new int[_items.size()];
		// -1 makes the first item open a group. place then runs on the still-empty group and does
		// nothing.
		float groupEnd = -1;
		int groupStart = 0;
		for (int idx = 0; idx < _items.size(); idx++)
		{
			DisplayItem item = _items.get(idx);
			// A time outside the start day falls back to 0 for the start and to the day's end for
			// the end. For example, 22:00 to 02:00 the next day gives minutes 1320 to 1440.
			int start = Math.max(beginMinutes, minutesOfDay(item.getStartDate(), item.getStartDate(), 0));
			int end = Math.min(dayMinutes, minutesOfDay(item.getEndDate(), item.getStartDate(), dayMinutes));
			float top = beginY + CalendarMeasure.calculateMinutesHeight(start - beginMinutes, hourHeight);
			// At least minEventHeight tall but never below endY. For example, with beginY 0,
			// hourHeight 60 and minEventHeight 20, an item from 10:00 to 10:05 gets top 600 and
			// bottom max(620, 605) = 620.
			float bottom = Math.min(endY, Math.max(top + minEventHeight, beginY + CalendarMeasure.calculateMinutesHeight(end - beginMinutes, hourHeight)));
			// An item whose top is at or below every bottom so far starts a new group, so the
			// previous group is placed first.
			if (top >= groupEnd)
			{
				place(group, columns, groupStart, columnEnds.size(), beginX, endX);
				group.clear();
				columnEnds.clear();
				groupStart = idx;
			}
			int column = 0;
			// A column is busy while its last bottom is below top. For example, with ends [120,
			// 90] and top 100, column 0 is busy, column 1 is reused, and its end becomes the new
			// bottom.
			while (column < columnEnds.size() && columnEnds.get(column) > top)
				column++;
			if (column == columnEnds.size())
				columnEnds.add(bottom);
			else
				columnEnds.set(column, bottom);
			columns[idx] = column;
			item.setPosition(0, top, 0, bottom);
			group.add(item);
			groupEnd = Math.max(groupEnd, bottom);
		}
		// Places the final group, which the loop itself never closes.
		place(group, columns, groupStart, columnEnds.size(), beginX, endX);
	}

	private static void place(List<DisplayItem> group, int[] columns, int groupStart, int columnCount, float beginX, float endX)
	{
		// An empty group gets width 0 and has nothing to place.
		float width = columnCount == 0 ? 0 : (endX - beginX) / columnCount;
		for (int idx = 0; idx < group.size(); idx++)
		{
			DisplayItem item = group.get(idx);
			float left = beginX + columns[groupStart + idx] * width;
			// A 1-pixel inset on each side keeps neighbours apart. For example, 3 columns over
			// 0–300 give width 100, and column 1 spans 101 to 199.
			item.setPosition(left + 1, item.getBeginY(), left + width - 1, item.getEndY());
		}
	}

	/** Minutes from midnight of the day of dayOf; other days give the fallback (start or end of day). */
	private static int minutesOfDay(Date date, Date dayOf, int fallback)
	{
		if (date == null || dayOf == null)
			return fallback;
		GregorianCalendar day = new GregorianCalendar();
		day.setTime(dayOf);
		CalendarData.setMidnight(day);
		long minutes = (date.getTime() - day.getTimeInMillis()) / 60000L;
		// Negative values or values above 1440 mean another day, so the fallback applies. Exactly
		// 1440, the next midnight, is kept.
		return minutes < 0 || minutes > 24 * 60 ? fallback : (int)minutes;
	}
}
