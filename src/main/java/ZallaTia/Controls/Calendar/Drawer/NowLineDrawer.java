package ZallaTia.Controls.Calendar.Drawer;

import ZallaTia.Controls.Calendar.CalendarMeasure;
import ZallaTia.Controls.Calendar.Paints.CalendarPaints;

import android.graphics.Canvas;
import android.graphics.Paint;

/** Draws the line marking the current time across the hour grid (hours start half an hour down). */
public class NowLineDrawer
{
	public static void drawNowLine(Canvas canvas, CalendarPaints paints, int nowHour, int nowMinutes, int beginHour,
			float beginX, float endX, float hourHeight)
	{
		float y = hourHeight / 2.0f + CalendarMeasure.calculateMinutesHeight((nowHour - beginHour) * 60 + nowMinutes, hourHeight);
		Paint paint = paints.getNowLinePaint();
		canvas.drawLine(beginX, y, endX, y, paint);
		canvas.drawCircle(beginX, y, paint.getStrokeWidth() * 2.5f, paint);
	}
}
