package ZallaTia.Controls.RadioButtons;

import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.view.Gravity;
import android.widget.RadioGroup;

/** A row of circles, one per step; the circle of the current step is checked. The id of a circle is its step index. */
public class CircleProgress extends RadioGroup
{
	private static final int Size = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int Margin = DisplayMeasure.getInstance().scalePixelLength(3);

	public CircleProgress(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
	}

	/** Replaces the circles by count new ones. */
	public void setSteps(int count)
	{
		clearCheck();
		removeAllViews();
		for (int i = 0; i < count; i++)
			addStep(null);
	}

	public void addStep(String title)
	{
		Circle circle = new Circle(getContext());
		circle.setId(getChildCount());
		circle.setContentDescription(title);
		LayoutParams params = new LayoutParams(Size, Size);
		params.setMargins(Margin, 0, Margin, 0);
		addView(circle, params);
	}

	/** Checks the circle of the step; an index without a circle clears the check. */
	public void setCurrentStep(int index)
	{
		if (index >= 0 && index < getChildCount())
			check(getChildAt(index).getId());
		else
			clearCheck();
	}
}
