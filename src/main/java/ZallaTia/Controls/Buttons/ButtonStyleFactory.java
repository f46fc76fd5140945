/*
 * Turns a button's ButtonStyle into a rounded background that depends on state and, for text
 * views, a text colour. Each style has one base colour. The disabled shape mixes it half and half
 * with white, and the pressed shape moves it a fifth of the way toward black. Grey, GreyMini and
 * Silver get dark text and the other styles get white text. Disabled text uses DisabledText.
 */
package ZallaTia.Controls.Buttons;

import ZallaTia.Controls.BackgroundFactory;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.IButton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

/** Backgrounds and text colours of the button styles. */
public class ButtonStyleFactory
{
	private static final int DarkText = 0xFF2E2E2E;
	private static final int DisabledText = 0xFF9E9E9E;

	public static Drawable createStateDrawable(Context context, int enabledResId, int disabledResId)
	{
		return BackgroundFactory.createStateDrawable(context, enabledResId, disabledResId);
	}

	/** Gives the button (a view) the background and text colour of its style. */
	public static void setupButtonForStyle(IButton button)
	{
		ButtonStyle style = button.getButtonStyle();
		// A null style or an IButton that is not a View leaves the current look untouched.
		if (style == null || !(button instanceof View))
			return;
		View view = (View)button;
		int color = getColor(style);
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first entry that matches. Disabled is checked before pressed,
		// and the empty state set comes last as the catch-all. Moving the catch-all up would hide
		// the other entries.
		background.addState(new int[] { -android.R.attr.state_enabled }, createShape(blend(color, Color.WHITE, 0.5f)));
		background.addState(new int[] { android.R.attr.state_pressed }, createShape(blend(color, Color.BLACK, 0.2f)));
		background.addState(new int[] {}, createShape(color));
		view.setBackground(background);
		if (view instanceof TextView)
		{
			int text = isLight(style) ? DarkText : Color.WHITE;
			((TextView)view).setTextColor(new ColorStateList(new int[][] { { -android.R.attr.state_enabled }, {} }, new int[] { DisabledText, text }));
		}
	}

	static int getColor(ButtonStyle style)
	{
		switch (style)
		{
			case Blue: return 0xFF1565C0;
			case BlueSand: return 0xFF1E88E5;
			case Navy: return 0xFF14233A;
			case Red: return 0xFFC62828;
			case RedSand: return 0xFFE53935;
			case Green: return 0xFF2E7D32;
			case Silver: return 0xFFF5F5F5;
			case GreyMini: return 0xFFEEEEEE;
			// Grey, the only style not listed, lands here.
			default: return 0xFFDDDDDD;
		}
	}

	private static boolean isLight(ButtonStyle style)
	{
		return style == ButtonStyle.Grey || style == ButtonStyle.GreyMini || style == ButtonStyle.Silver;
	}

	private static Drawable createShape(int color)
	{
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		// Rounds the corners by 4, scaled through DisplayMeasure.
		shape.setCornerRadius(DisplayMeasure.getInstance().scalePixelLength(4f));
		return shape;
	}

	/**
	 * Mixes each channel as color*(1-ratio) + with*ratio and truncates the result. For example,
	 * black with white at 0.5 gives 127.5, so each channel is 127.
	 */
	private static int blend(int color, int with, float ratio)
	{
		float keep = 1f - ratio;
		// Color.rgb makes the result opaque whatever the input alpha.
		return Color.rgb((int)(Color.red(color) * keep + Color.red(with) * ratio),
				(int)(Color.green(color) * keep + Color.green(with) * ratio),
				(int)(Color.blue(color) * keep + Color.blue(with) * ratio));
	}
}
