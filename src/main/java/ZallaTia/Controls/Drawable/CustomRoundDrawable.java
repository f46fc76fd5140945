/*
 * Draws a rounded rectangle inset from its bounds by the four margins, in three passes with one
 * anti-aliased Paint: a filled background, a stroked inner border of the given width, then a
 * 1-pixel outer border on the rectangle's edge. Width and radius come in dip and are turned into
 * pixels once in the constructor, while margins are used as pixels. setAlpha only stores a factor
 * that draw applies to each colour's own alpha.
 */
package ZallaTia.Controls.Drawable;

import ZallaTia.Controls.DisplayMeasure;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Rounded box inset by margins: background, an inner border of the given width and a thin outer border. */
public class CustomRoundDrawable extends Drawable
{
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int _alpha = 255;
	private final int _internalColor;
	private final float _internalWidth;
	private final int _backgroundColor;
	private final float _radius;
	private final int _externalColor;
	private final float _left;
	private final float _right;
	private final float _top;
	private final float _bottom;

	public CustomRoundDrawable(int internalColor, int internalWidth, int backgroundColor, int radius, int externalColor,
			float leftMargin, float rightMargin, float topMargin, float bottomMargin)
	{
		DisplayMeasure measure = DisplayMeasure.getInstance();
		_internalColor = internalColor;
		// Converted without rounding: width 2 at density 1.5 gives 3 px.
		_internalWidth = measure.scalePixelLength((float)internalWidth);
		_backgroundColor = backgroundColor;
		_radius = measure.scalePixelLength((float)radius);
		_externalColor = externalColor;
		// Margins are not scaled by density, unlike width and radius.
		_left = leftMargin;
		_right = rightMargin;
		_top = topMargin;
		_bottom = bottomMargin;
	}

	@Override
	public void draw(Canvas canvas)
	{
		RectF r = new RectF(getBounds().left + _left, getBounds().top + _top, getBounds().right - _right, getBounds().bottom - _bottom);
		_paint.setStyle(Paint.Style.FILL);
		applyColor(_backgroundColor);
		canvas.drawRoundRect(r, _radius, _radius, _paint);
		_paint.setStyle(Paint.Style.STROKE);
		applyColor(_internalColor);
		_paint.setStrokeWidth(_internalWidth);
		// A stroke is centred on its path, so moving the inner rectangle in by half the width
		// keeps the whole stroke inside r; width 4 px gives an inset of 2.
		float inset = _internalWidth / 2;
		canvas.drawRoundRect(new RectF(r.left + inset, r.top + inset, r.right - inset, r.bottom - inset), _radius, _radius, _paint);
		applyColor(_externalColor);
		_paint.setStrokeWidth(1);
		canvas.drawRoundRect(r, _radius, _radius, _paint);
	}

	@Override
	public void setAlpha(int alpha) { _alpha = alpha; }

	private void applyColor(int color)
	{
		_paint.setColor(color);
		// setColor sets the paint alpha to the colour's alpha, so this overrides it with the
		// product: colour alpha 128 and setAlpha(128) give 128 * 128 / 255 = 64.
		_paint.setAlpha((color >>> 24) * _alpha / 255);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) { _paint.setColorFilter(colorFilter); }

	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
