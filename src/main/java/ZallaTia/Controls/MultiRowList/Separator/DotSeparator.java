/*
 * Draws a gray anti-aliased dot centered in a square view whose side is scaled for the display.
 */
package ZallaTia.Controls.MultiRowList.Separator;

import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/** A small gray dot between two columns. */
public class DotSeparator extends View implements ISeparator
{
	private static final int Size = DisplayMeasure.getInstance().scalePixelLength(12);
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public DotSeparator(Context context)
	{
		super(context);
		_paint.setColor(Color.rgb(102, 102, 102));
		setLayoutParams(new LinearLayout.LayoutParams(Size, Size));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The radius is an eighth of Size, so the dot is a quarter of the box wide. Centering uses
		// the actual width and height, which can differ from Size if the parent resizes the view.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Size / 8f, _paint);
	}
}
