/*
 * Fills its bounds with a rounded pale colour and strokes a 1-pixel border in a second colour over
 * the same shape. The corner radius is 4 dip, converted to pixels once per instance. The alpha
 * from setAlpha lives in the Paint itself.
 */
package ZallaTia.Controls.Drawable;

import ZallaTia.Controls.DisplayMeasure;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Pale yellow note background with a darker rounded border. */
public class YellowBackgroundDrawable extends Drawable
{
	private static final int FillColor = 0xFFFFF8C4;
	private static final int BorderColor = 0xFFE6D56E;

	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float _radius = DisplayMeasure.getInstance().scalePixelLength(4f);

	@Override
	public void draw(Canvas canvas)
	{
		RectF r = new RectF(getBounds());
		// Moving the edges in by half a pixel keeps the 1-pixel stroke from being cut at the
		// bounds.
		r.inset(0.5f, 0.5f);
		// setColor replaces the paint alpha with the colour's, so the alpha from setAlpha is read
		// once here and put back after each setColor.
		int alpha = _paint.getAlpha();
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(FillColor);
		_paint.setAlpha(alpha);
		canvas.drawRoundRect(r, _radius, _radius, _paint);
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(1);
		_paint.setColor(BorderColor);
		_paint.setAlpha(alpha);
		canvas.drawRoundRect(r, _radius, _radius, _paint);
	}

	@Override
	public void setAlpha(int alpha) { _paint.setAlpha(alpha); }

	@Override
	public void setColorFilter(ColorFilter colorFilter) { _paint.setColorFilter(colorFilter); }

	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
