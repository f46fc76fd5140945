/*
 * Builds the view shown in the tab bar for one TabPage according to a TabsStyle, and hands that
 * view to the page with setView. Hidden and Circles get a zero-size placeholder. Every other style
 * gets a centred black label with the page's indicator text; BottomTabs adds an icon above the
 * text and Normal adds a state background and bold type. Width and height must be set before
 * getPageView, because they only affect labels built afterwards.
 */
package ZallaTia.Controls.Tab;

import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Label;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabWidget;

/** Builds the indicator view of a tab page for the chosen tabs style. */
public class TabPageFactory
{
	private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(12);
	private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(8);
	private static final int TextColor = Color.rgb(0, 0, 0);
	private static final int NormalBackground = Color.rgb(226, 228, 230);
	private static final int SelectedBackground = Color.rgb(242, 243, 244);

	private final Context _context;
	private int _tabPageWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
	private int _tabPageHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

	public TabPageFactory(Context context, TabWidget tabWidget)
	{
		_context = context;
	}

	public void setTabPageWidth(int width)
	{
		_tabPageWidth = width;
	}

	public void setTabPageHeight(int height)
	{
		_tabPageHeight = height;
	}

	public View getPageView(TabsStyle style, TabPage page)
	{
		View view;
		if (style == TabsStyle.Hidden || style == TabsStyle.Circles)
		{
			view = new View(_context);
			view.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		}
		else
		{
			Label label = new Label(_context);
			label.setText(page.getIndicator());
			label.setGravity(Gravity.CENTER);
			label.setTextColor(TextColor);
			label.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
			if (style == TabsStyle.BottomTabs)
			{
				label.setTextSize(11);
				if (page.getImage() != null)
				{
					// A selected image, if given, is used while the tab is selected; the empty
					// state set matches any state, so it is added last or it would hide the
					// selected entry.
					StateListDrawable icon = new StateListDrawable();
					if (page.getImageSelected() != null)
						icon.addState(new int[]{android.R.attr.state_selected}, new BitmapDrawable(_context.getResources(), page.getImageSelected()));
					icon.addState(new int[]{}, new BitmapDrawable(_context.getResources(), page.getImage()));
					label.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
				}
			}
			else if (style == TabsStyle.Normal)
			{
				StateListDrawable background = new StateListDrawable();
				// Same ordering rule as the icon: the selected colour goes first, the catch-all
				// normal colour last.
				background.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(SelectedBackground));
				background.addState(new int[]{}, new ColorDrawable(NormalBackground));
				label.setBackground(background);
				label.setTypeface(Typeface.DEFAULT_BOLD);
			}
			// A MATCH_PARENT width becomes zero width with weight 1, so the labels share the row
			// equally instead of the first taking it all.
			LinearLayout.LayoutParams params = _tabPageWidth == LinearLayout.LayoutParams.MATCH_PARENT
					? new LinearLayout.LayoutParams(0, _tabPageHeight, 1f)
					: new LinearLayout.LayoutParams(_tabPageWidth, _tabPageHeight);
			label.setLayoutParams(params);
			view = label;
		}
		// The page keeps its indicator view in every style, the placeholder included.
		page.setView(view);
		return view;
	}
}
