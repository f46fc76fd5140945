/*
 * Builds a full-width vertical bar: a 3-pixel divider on top and, below it, a horizontal content
 * row of fixed height to which callers add views. Visibility maps to VISIBLE or GONE.
 * hasVisibleChildren searches the content row's view tree for a visible IControl, so a caller can
 * tell whether the bar has anything to show. The background color is chosen from the bar style at
 * construction.
 */
package ZallaTia.Controls.MultiRowList;

import ZallaTia.Common.CustomColor;
import ZallaTia.Common.IControl;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Drawable.DividerStyle;
import ZallaTia.Controls.VerticalSpacer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout
{
	//left_right_bottom_line
	protected static final int FirstLineHeight = 1;
	protected static final int SecondLineHeight = FirstLineHeight * 2;
	//content
	protected static final int BottomBarContentHeight = DisplayMeasure.getInstance().scalePixelLength(45);
	//standard buttons settings
	protected static final int ButtonsWidth = DisplayMeasure.getInstance().scalePixelLength(43);
	//the whole bar height (content + divider)
	public static final int BottomBarHeight = BottomBarContentHeight + 3;
	protected final LinearLayout _content;
	protected final VerticalSpacer _topDivider;
	private final BottomBarStyle _bottomBarStyle;

	public BottomBar(Context context, DividerStyle dividerStyle, BottomBarStyle bottomBarStyle)
	{
		super(context);
		this._content = new LinearLayout(context);
		this._topDivider = new VerticalSpacer(context, dividerStyle);
		this._bottomBarStyle = bottomBarStyle;
		initialize();
	}

	public void addContentView(View view)
	{
		_content.addView(view);
	}

	public void cleanContentView()
	{
		_content.removeAllViews();
	}

	public int getContentViewChildCount()
	{
		return _content.getChildCount();
	}
	
	public int getStandardHeight()
	{
		return BottomBarHeight;
	}

	public boolean hasVisibleChildren()
	{
		return hasVisibleChildren(_content);
	}

	public boolean isVisible()
	{
		return (getVisibility() == VISIBLE);
	}

	public void setVisible(boolean value)
	{
		if (value)
		{
			setVisibility(VISIBLE);
		}
		else
		{
			// Uses GONE rather than INVISIBLE, so the hidden bar takes no space in its parent.
			setVisibility(GONE);
		}
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
	}

	/**
	 * Depth-first search that stops at the first hit. An IControl child counts by its own
	 * isVisible and is not searched further. Any other ViewGroup that is not GONE is searched.
	 * Plain views never count.
	 */
	private boolean hasVisibleChildren(ViewGroup parent)
	{
		int count = parent.getChildCount();
		boolean ret = false;

		for (int i = 0; !ret && i < count; ++i)
		{
			View child = parent.getChildAt(i);

			if (child instanceof IControl && ((IControl)child).isVisible())
			{
				ret = true;
			}
			else if (child instanceof ViewGroup && child.getVisibility() != GONE)
			{
				ret = hasVisibleChildren((ViewGroup)child);
			}
		}

		return ret;
	}

	private void initialize()
	{
		// Calls the superclass directly, so this class's setLayoutParams and any subclass override
		// are bypassed while the constructor runs.
		super.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setOrientation(LinearLayout.VERTICAL);
		_content.setOrientation(LinearLayout.HORIZONTAL);
		_content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BottomBarContentHeight));
		_topDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3));

		// Added in this order so the divider sits above the content.
		super.addView(_topDivider);
		super.addView(_content);
		setBackground();
	}

	private void setBackground()
	{
		// Styles not listed here keep the default background.
		switch (this._bottomBarStyle)
		{
			case ImageReview:
				this.setBackgroundColor(CustomColor.BottomBarImageReviewColor);
				break;
			case FreePaint:
				this.setBackgroundColor(CustomColor.WarningBottomBarBackground);
				break;
		}
	}
}
