/*
 * Builds one set of Paint objects for the calendar views. It has filled backgrounds for days,
 * today, absences, selections and events; 1-pixel lines for hours, half hours and the current
 * time; and text paints for hours, events, day numbers and other-month days. The getters return
 * the shared instances, so changing one paint changes it for every drawing that uses this object.
 */
package ZallaTia.Controls.Calendar.Paints;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Controls.DisplayMeasure;

import android.graphics.Color;
import android.graphics.Paint;

/** Paints shared by the calendar views. */
public class CalendarPaints
{
	private final Paint _backgroundPaint = fill(Color.WHITE);
	private final Paint _todayBackgroundPaint = fill(Color.rgb(255, 250, 220));
	private final Paint _absencePaint = fill(Color.rgb(236, 236, 236));
	private final Paint _selectedDayPaint = fill(Color.rgb(218, 236, 255));
	private final Paint _eventBackgroundPaint = fill(Color.rgb(120, 170, 230));
	private final Paint _hourLinePaint = line(Color.rgb(224, 224, 224));
	private final Paint _halfHourLinePaint = line(Color.rgb(200, 200, 200));
	private final Paint _nowLinePaint = line(Color.rgb(220, 40, 40));
	private final Paint _hourTextPaint = text(Color.rgb(102, 102, 102), 11, true);
	private final Paint _eventTextPaint = text(Color.WHITE, 12, false);
	private final Paint _dayTextPaint = text(Color.BLACK, 13, true);
	private final Paint _otherMonthTextPaint = text(Color.rgb(180, 180, 180), 13, true);
	/**
	 * The mark takes ColorManager.ColorPrimary as it is when this object is built.
	 */
	private final Paint _markPaint = fill(ColorManager.ColorPrimary);

	public CalendarPaints()
	{
		// Only the now line gets a scaled 1.5 stroke. NowLineDrawer sizes its dot radius as 2.5
		// times this width, which is 3.75 scaled units.
		_nowLinePaint.setStrokeWidth(DisplayMeasure.getInstance().scalePixelLength(1.5f));
	}

	private static Paint fill(int color)
	{
		// Anti-aliasing smooths the edges of filled shapes.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	private static Paint line(int color)
	{
		Paint paint = new Paint();
		paint.setColor(color);
		// Width 1 is in raw pixels, unlike the scaled width of the now line.
		paint.setStrokeWidth(1);
		return paint;
	}

	/**
	 * The size is scaled through DisplayMeasure.scaleFontSize.
	 */
	private static Paint text(int color, float size, boolean centered)
	{
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(DisplayMeasure.getInstance().scaleFontSize(size));
		if (centered)
			paint.setTextAlign(Paint.Align.CENTER);
		return paint;
	}

	public Paint getBackgroundPaint() { return _backgroundPaint; }

	public Paint getTodayBackgroundPaint() { return _todayBackgroundPaint; }

	public Paint getAbsencePaint() { return _absencePaint; }

	public Paint getSelectedDayPaint() { return _selectedDayPaint; }

	public Paint getEventBackgroundPaint() { return _eventBackgroundPaint; }

	public Paint getHourLinePaint() { return _hourLinePaint; }

	public Paint getHalfHourLinePaint() { return _halfHourLinePaint; }

	public Paint getNowLinePaint() { return _nowLinePaint; }

	public Paint getHourTextPaint() { return _hourTextPaint; }

	public Paint getEventTextPaint() { return _eventTextPaint; }

	public Paint getDayTextPaint() { return _dayTextPaint; }

	public Paint getOtherMonthTextPaint() { return _otherMonthTextPaint; }

	public Paint getMarkPaint() { return _markPaint; }
}
