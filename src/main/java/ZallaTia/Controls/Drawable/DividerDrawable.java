/*
 * Draws a divider inside its bounds. Any style other than Standard fills the whole bounds with the
 * colour getColor picks for it, ignoring gravity and the second line. Standard draws a 1-pixel
 * line in the top colour and, when the second line is shown, a 1-pixel line in the bottom colour
 * right below it. The pair is placed at the top, the bottom or the vertical centre of the bounds
 * by the gravity. Setters call invalidateSelf so the next draw uses the new values, and setAlpha
 * scales each colour's own alpha.
 */
package ZallaTia.Controls.Drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * Divider of lists and panels. The standard style draws a dark line with a light line below it;
 * the other styles fill their whole height with the style's colour.
 */
public class DividerDrawable extends Drawable
{
	private static final int LineHeight = 1;

	private final Paint _paint = new Paint();
	private int _alpha = 255;
	private final boolean _fill;
	private int _topLineColor;
	private int _bottomLineColor = 0xFFFFFFFF;
	private boolean _showSecondLine = true;
	private int _gravity = Gravity.CENTER_VERTICAL;

	public DividerDrawable()
	{
		this(null, DividerStyle.Standard);
	}

	public DividerDrawable(Context context, DividerStyle style)
	{
		// Only Standard draws lines; every other style fills.
		_fill = style != DividerStyle.Standard;
		_topLineColor = getColor(style);
	}

	private static int getColor(DividerStyle style)
	{
		// ErrorBottomBar and ErrorList share one colour; Standard and any style not listed get the
		// default.
		switch (style)
		{
			case TurquoiseBlue: return 0xFF318DCE;
			case ErrorBottomBar:
			case ErrorList: return 0xFFE30F28;
			case WarningBottomBar: return 0xFFFFB300;
			case ActionBarBackground: return 0xFF141B2B;
			case WhiteWizardProgress: return 0xFFFFFFFF;
			case YellowWizardInactiveStepIndicator: return 0xFFFFE082;
			case DarkReplicationSeparatorLine: return 0xFF3A4556;
			case LightGreyAboutProgramSeparatorLine: return 0xFFDDDDDD;
			default: return 0xFFD5D9E0;
		}
	}

	/**
	 * Two lines give 2 px and one gives 1 px; fill styles report the same height though draw fills
	 * whatever bounds they get.
	 */
	public int getHeight() { return _showSecondLine ? 2 * LineHeight : LineHeight; }

	public void setTopLineColor(int color) { _topLineColor = color; invalidateSelf(); }

	public void setBottomLineColor(int color) { _bottomLineColor = color; invalidateSelf(); }

	public void showSecondLine(boolean show) { _showSecondLine = show; invalidateSelf(); }

	public void setGravity(int gravity) { _gravity = gravity; invalidateSelf(); }

	@Override
	public void draw(Canvas canvas)
	{
		Rect b = getBounds();
		_paint.setColor(_topLineColor);
		// Scales the colour's alpha by the drawable alpha: colour alpha 255 with setAlpha(128)
		// gives 128.
		_paint.setAlpha((_topLineColor >>> 24) * _alpha / 255);
		if (_fill)
		{
			canvas.drawRect(b, _paint);
			return;
		}
		int top;
		// Gravity is compared by equality, so combined flags such as TOP with LEFT fall through to
		// centring.
		if (_gravity == Gravity.TOP)
			top = b.top;
		else if (_gravity == Gravity.BOTTOM)
			top = b.bottom - getHeight();
		else
			top = b.top + (b.height() - getHeight()) / 2;
		canvas.drawRect(b.left, top, b.right, top + LineHeight, _paint);
		if (_showSecondLine)
		{
			_paint.setColor(_bottomLineColor);
			_paint.setAlpha((_bottomLineColor >>> 24) * _alpha / 255);
			canvas.drawRect(b.left, top + LineHeight, b.right, top + 2 * LineHeight, _paint);
		}
	}

	@Override
	public int getIntrinsicHeight() { return getHeight(); }

	@Override
	public void setAlpha(int alpha) { _alpha = alpha; }

	@Override
	public void setColorFilter(ColorFilter colorFilter) { _paint.setColorFilter(colorFilter); }

	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
