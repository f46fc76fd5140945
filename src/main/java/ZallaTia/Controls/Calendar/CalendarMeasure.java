package ZallaTia.Controls.Calendar;

/** Converts between minutes of the day and pixels of the hour grid. */
public class CalendarMeasure
{
	public static int calculateMinutes(float y, float hourHeight)
	{
		return (int)(y * 60.0f / hourHeight);
	}

	public static float calculateMinutesHeight(int minutes, float hourHeight)
	{
		return minutes * hourHeight / 60.0f;
	}
}
