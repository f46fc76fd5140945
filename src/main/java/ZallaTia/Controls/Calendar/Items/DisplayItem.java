package ZallaTia.Controls.Calendar.Items;

import android.graphics.Canvas;

import java.util.Date;

/** Something drawn in a calendar view over a time span, at the place its layout gave it. */
public abstract class DisplayItem
{
	private float _beginX;
	private float _beginY;
	private float _endX;
	private float _endY;

	public abstract Date getStartDate();

	public abstract Date getEndDate();

	public abstract void draw(Canvas canvas);

	/** Frees what the item holds once it leaves the view. */
	public void clean()
	{
	}

	public boolean isAllDay() { return false; }

	public void setPosition(float beginX, float beginY, float endX, float endY)
	{
		_beginX = beginX;
		_beginY = beginY;
		_endX = endX;
		_endY = endY;
	}

	public float getBeginX() { return _beginX; }

	public float getBeginY() { return _beginY; }

	public float getEndX() { return _endX; }

	public float getEndY() { return _endY; }

	public boolean hasPoint(float x, float y)
	{
		return x >= _beginX && x <= _endX && y >= _beginY && y <= _endY;
	}

	/** Length in milliseconds; 0 when a date is missing. */
	public long getLength()
	{
		Date start = getStartDate();
		Date end = getEndDate();
		return start == null || end == null ? 0 : end.getTime() - start.getTime();
	}
}
