package ZallaTia.Controls.Drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

/** Gradient of the first colours over the upper half, of the second colours over the lower half, and 1 px lines at the bottom. */
public class GradientDrawableWithLines extends GradientDrawable
{
	private final GradientDrawable _second;
	private final int[] _lineColors;
	private final Paint _paint = new Paint();

	public GradientDrawableWithLines(Orientation orientation, int[] colors, int[] secondColors, int[] lineColors)
	{
		super(orientation, colors);
		_second = new GradientDrawable(orientation, secondColors);
		_lineColors = lineColors;
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect b = getBounds();
		int middle = b.top + b.height() / 2;
		canvas.save();
		canvas.clipRect(b.left, b.top, b.right, middle);
		super.draw(canvas);
		canvas.restore();
		_second.setBounds(b.left, middle, b.right, b.bottom);
		_second.draw(canvas);
		for (int i = 0; i < _lineColors.length; i++)
		{
			_paint.setColor(_lineColors[i]);
			canvas.drawRect(b.left, b.bottom - i - 1, b.right, b.bottom - i, _paint);
		}
	}
}
