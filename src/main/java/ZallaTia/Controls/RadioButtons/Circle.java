/*
 * Step mark drawn only by its background: the radio glyph is removed and clicks are off, so only
 * code can check it. The background is a state list of two ovals that is rebuilt whenever validity
 * changes, so color follows both the checked state and validity.
 */
package ZallaTia.Controls.RadioButtons;

import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/** One step mark of a CircleProgress: filled when it is the current step, red when the step is invalid. */
public class Circle extends RadioButton
{
	private static final int Size = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int Stroke = DisplayMeasure.getInstance().scalePixelLength(2);
	private static final int ValidColor = Color.WHITE;
	private static final int InvalidColor = Color.rgb(227, 15, 40);

	/**
	 * Starts valid; setIsValid rebuilds the background only when the value actually changes.
	 */
	private boolean _isValid = true;

	public Circle(Context context)
	{
		super(context);
		setButtonDrawable(null);
		setClickable(false);
		updateBackground();
	}

	public boolean isValid()
	{
		return _isValid;
	}

	public void setIsValid(boolean isValid)
	{
		if (_isValid != isValid)
		{
			_isValid = isValid;
			updateBackground();
		}
	}

	private void updateBackground()
	{
		int color = _isValid ? ValidColor : InvalidColor;
		StateListDrawable states = new StateListDrawable();
		// A state list uses the first entry that matches, so the checked entry must come before
		// the empty catch-all entry.
		states.addState(new int[]{android.R.attr.state_checked}, createOval(color, color));
		// When unchecked, a valid circle is a hollow white ring, while an invalid one is solid
		// red, which looks the same as when checked.
		states.addState(new int[]{}, createOval(_isValid ? Color.TRANSPARENT : InvalidColor, color));
		setBackground(states);
	}

	private static GradientDrawable createOval(int fill, int stroke)
	{
		GradientDrawable oval = new GradientDrawable();
		oval.setShape(GradientDrawable.OVAL);
		oval.setSize(Size, Size);
		oval.setColor(fill);
		oval.setStroke(Stroke, stroke);
		return oval;
	}
}
