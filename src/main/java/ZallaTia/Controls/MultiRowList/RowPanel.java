/*
 * Draws a list row as a LinearLayout that reserves space for a divider at its bottom and can paint
 * a shadow along its top. onMeasure adds the divider's height to the measured height, and onDraw
 * paints the divider into that added strip. The two flags and the divider settings therefore shape
 * both the row's size and its drawing.
 */
package ZallaTia.Controls.MultiRowList;

import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Drawable.DividerDrawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.LinearLayout;

public class RowPanel extends LinearLayout
{
	private static final int ShadowLineColor = Color.rgb(150, 150, 150);
	private static final float ShadowRadius = DisplayMeasure.getInstance().scalePixelLength(5);
	/**
	 * Alpha 51 of 255 makes this 20 percent opaque black.
	 */
	private static final int ShadowColor = Color.argb(51, 0, 0, 0);
	private boolean _showDivider;
	private boolean _showTopShadow;
	private final DividerDrawable _dividerDrawable;
	
	public RowPanel(Context context)
	{
		super(context);
		this._showDivider = true;
		this._showTopShadow = false;
		this._dividerDrawable = new DividerDrawable();
		initialize(context);
	}

	public RowPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this._showDivider = true;
		this._showTopShadow = false;
		this._dividerDrawable = new DividerDrawable();
		initialize(context);
	}

	private void initialize(Context context)
	{
		// The third argument is the list view type. The row fills the list's width and wraps its
		// content height.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT, 1);

		this.setLayoutParams(params);

		// ViewGroups skip onDraw by default; this turns it on so the shadow and divider get
		// painted.
		setWillNotDraw(false);
	}
	
	public void setShowDivider(boolean value)
	{
		_showDivider = value;
	}
	
	public void setShowTopShadow(boolean value)
	{
		_showTopShadow = value;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (_showDivider)
		{
			int devHeight = _dividerDrawable.getHeight();
			// Example: content measured at 40 pixels with a 2-pixel divider gives 42, and the
			// divider is then drawn over the bottom 2.
			int viewHeight = this.getMeasuredHeight() + devHeight;

			this.setMeasuredDimension(this.getMeasuredWidth(), viewHeight);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		if (_showTopShadow)
		{
			Paint paint = new Paint();
			paint.setColor(ShadowLineColor);
			canvas.drawLine(0, 0, width, 1, paint);

			Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			shadowPaint.setShadowLayer(ShadowRadius, 0.0f, 3.0f, ShadowColor);
			// The rectangle spans upward from the top edge by ShadowRadius, and its shadow layer
			// is offset 3 pixels downward.
			canvas.drawRect(0, 0, width, -ShadowRadius, shadowPaint);
		}
		
		if (_showDivider)
		{
			int devHeight = _dividerDrawable.getHeight();
			_dividerDrawable.setBounds(0, height - devHeight, width, height);
			_dividerDrawable.draw(canvas);
		}
	}

	public void setFirstLineColor(int color)
	{
		_dividerDrawable.setTopLineColor(color);
	}

	public void showSecondLine(boolean value)
	{
		_dividerDrawable.showSecondLine(value);
	}
}
