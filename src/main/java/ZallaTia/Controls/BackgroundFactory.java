/*
 * Builds Android Drawable backgrounds for controls in three ways: from a style enum, from a
 * control state, or from a pair of drawables keyed on the enabled state. Shared corner radii,
 * stroke width and margins are computed once when the class loads, using the DisplayMeasure
 * singleton, so that singleton must be usable before this class is first touched. Styles are
 * produced by loading drawable resources, by building vertical gradient shaders sized to a
 * caller-supplied height, or by filling rounded or plain rectangles with one colour.
 */
package ZallaTia.Controls;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Common.Theme.Enums.ControlState;
import ZallaTia.Controls.Drawable.CustomRoundDrawable;
import ZallaTia.Controls.Drawable.GradientDrawableWithLines;
import ZallaTia.Controls.Drawable.YellowBackgroundDrawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

import androidx.core.content.res.ResourcesCompat;

public class BackgroundFactory
{
	private static final float RoundValue = DisplayMeasure.getInstance().scaleDipLength(5);
	/**
	 * Eight radii, an x and a y value for each of the four corners, so every rounded shape here
	 * gets the same 5 dp radius on all corners; this one array is shared by every RoundRectShape
	 * built below.
	 */
	private static final float[] Corners = new float[] { RoundValue, RoundValue, RoundValue, RoundValue, RoundValue, RoundValue, RoundValue, RoundValue };
	private static final float Stroke = DisplayMeasure.getInstance().scaleDipLength(2);
	
	public static final float MARGIN = DisplayMeasure.getInstance().scalePixelLength(2);
	public static final float MARGIN_SIDE = DisplayMeasure.getInstance().scalePixelLength(1);

	/**
	 * Entries are matched in the order they are added and the first match wins; the empty state
	 * set matches any state, so it must come after the enabled entry or the enabled drawable would
	 * never be chosen.
	 */
	public static Drawable createStateDrawable(Drawable enabled, Drawable normal)
	{
		StateListDrawable stateListDrawable = new StateListDrawable();
		stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, enabled);
		stateListDrawable.addState(new int[] {}, normal);
		return stateListDrawable;
	}

	/**
	 * Loads both resource ids without a theme; the first is shown while the view is enabled, the
	 * second in every other state.
	 */
	public static Drawable createStateDrawable(Context context, int drawAble, int drawable2)
	{
		Resources resources = context.getResources();
		Drawable drawableFirst = ResourcesCompat.getDrawable(resources, drawAble, null);
		Drawable drawableSecond = ResourcesCompat.getDrawable(resources, drawable2, null);

		return createStateDrawable(drawableFirst, drawableSecond);
	}

	/**
	 * height is the pixel span over which the gradient styles spread their colours; styles loaded
	 * from resources or filled with one colour ignore it. Returns null for any style the switch
	 * does not list.
	 */
	public static Drawable createBackgroundDrawable(Context context, BackgroundStyle backgroundStyle, int height)
	{
		Resources resources = context.getResources();

		switch (backgroundStyle)
		{
		case Dashboard:
			return ResourcesCompat.getDrawable(resources, R.drawable.dash_bg_ns, null);
		case AddressOld:
			// colors is declared in this case, but all cases share the switch's scope, so the
			// later gradient cases reassign it rather than declaring their own.
			int[] colors = { 0xffdee1e7, 0xffffffff };
			GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
			float roundrectValue = DisplayMeasure.getInstance().scalePixelLength(10f);
			gradientDrawable.setCornerRadius(roundrectValue);
			return gradientDrawable;
		case Address:
			return ResourcesCompat.getDrawable(resources, R.drawable.dock, null);
		case ButtonDefault:
			colors = new int[] { 0xff5093cd, 0xff124a88 };
			// The gradient runs from y 0 to y height, and CLAMP repeats the end colours outside
			// that range, so a view taller than height shows the second colour flat below it.
			LinearGradient buttonGradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);
			ShapeDrawable buttonShape = new ShapeDrawable(new RoundRectShape(Corners, null, null));
			buttonShape.getPaint().setShader(buttonGradient);
			buttonShape.getPaint().setStrokeWidth(Stroke);
			return buttonShape;
		case Button:
			colors = new int[] { 0xff8b909a, 0xff263041 };
			buttonGradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);
			buttonShape = new ShapeDrawable(new RoundRectShape(Corners, null, null));
			buttonShape.getPaint().setShader(buttonGradient);
			buttonShape.getPaint().setStrokeWidth(Stroke);
			return buttonShape;
		case Error:
			colors = new int[] { 0xffe1151e, 0xffa5030a };

			buttonGradient = new LinearGradient(0, 0, 0, height, colors, null, Shader.TileMode.CLAMP);
			// A plain RectShape gives square corners, unlike the rounded button styles above.
			ShapeDrawable drawable = new ShapeDrawable(new RectShape());
			drawable.getPaint().setShader(buttonGradient);
			return drawable;
		case WaproGray:
			ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(Corners, null, null));
			shapeDrawable.getPaint().setColor(ColorManager.BackgroundHeaderColor);
			shapeDrawable.getPaint().setStrokeWidth(Stroke);
			return shapeDrawable;
		case WaproWhite:
			shapeDrawable = new ShapeDrawable(new RoundRectShape(Corners, null, null));
			shapeDrawable.getPaint().setColor(resources.getColor(R.color.listviewbackground));
			shapeDrawable.getPaint().setStrokeWidth(Stroke);
			return shapeDrawable;
		case GradientGreyBackground:
			return ResourcesCompat.getDrawable(resources, R.drawable.lokalne_bg, null);
		case GradientBlueBackground:
			return ResourcesCompat.getDrawable(resources, R.drawable.geo_bg, null);
		case GradientBlueBrightBackgroud:
			colors = new int[] { 0xffdaecff, 0xffe9f2fc };
			return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		case GradientBrightBackground:
			return ResourcesCompat.getDrawable(resources, R.drawable.quick_filtr_bg, null);
		case HeaderDark:
			colors = new int[] { 0xff687b95, 0xff1d3a62, 0xff0b2a55, 0xff0b2a55 };
			// Stops 0, 0.5, 0.5 and 1 split the gradient at the midpoint: with height 40, y 0 to
			// 20 blends the first colour into the second, at y 20 it jumps to the third, and since
			// the last two colours are equal, y 20 to 40 is flat.
			buttonGradient = new LinearGradient(0, 0, 0, height, colors, new float[] { 0f, 0.5f, 0.5f, 1f }, Shader.TileMode.CLAMP);
			drawable = new ShapeDrawable(new RectShape());
			drawable.getPaint().setShader(buttonGradient);
			return drawable;
		case HeaderFiltered:
			colors = new int[] { 0xfffff9e7, 0xffffe392, 0xfffdd665, 0xfffdd665 };
			// Same midpoint split as HeaderDark, with a different colour set.
			buttonGradient = new LinearGradient(0, 0, 0, height, colors, new float[] { 0f, 0.5f, 0.5f, 1f }, Shader.TileMode.CLAMP);
			drawable = new ShapeDrawable(new RectShape());
			drawable.getPaint().setShader(buttonGradient);
			return drawable;
		case HeaderError:
			shapeDrawable = new ShapeDrawable(new RoundRectShape(Corners, null, null));
			shapeDrawable.getPaint().setColor(ColorManager.ColorPrimaryDark);
			shapeDrawable.getPaint().setStrokeWidth(Stroke);
			return shapeDrawable;
		case HeaderToolbar:
			shapeDrawable = new ShapeDrawable(new RoundRectShape(Corners, null, null));
			shapeDrawable.getPaint().setColor(ColorManager.ColorPrimary);
			shapeDrawable.getPaint().setStrokeWidth(Stroke);
			return shapeDrawable;
		case Frame:
			return ResourcesCompat.getDrawable(resources, R.drawable.clear_frame, null);
		case HeaderBright:
			int[] gColors = new int[] { Color.rgb(102, 153, 207), Color.rgb(71, 131, 194) };
			int[] gSColors = new int[] { Color.rgb(38, 96, 159), Color.rgb(178, 204, 231) };
			int[] gLColors = new int[] { Color.rgb(38, 96, 159) };
			// Passes the top-to-bottom orientation and three colour arrays built from RGB
			// components; how the second and third arrays are drawn is decided by
			// GradientDrawableWithLines.
			return new GradientDrawableWithLines(GradientDrawable.Orientation.TOP_BOTTOM, gColors, gSColors, gLColors);
		case YellowBackground:
			return new YellowBackgroundDrawable();
		}

		return null;
	}

	/**
	 * Builds a CustomRoundDrawable whose inner border, fill and outer colours depend on the state;
	 * the literals 2 and 4 follow the inner border and fill colours, and each margin value is
	 * passed twice.
	 */
	public static Drawable getCustomBackgroundDrawable(Context context, ControlState _controlState, Float _horizontalMargins, Float _verticalMargins)
	{	
		Resources resources = context.getResources();
		
		// These defaults give the normal look and stay in effect for any state not tested below,
		// including a null state, since every == check then fails.
		int controlBackgroundColour = resources.getColor(R.color.textBoxBackgroundNormal);
		int controlInternalBackColour = resources.getColor(R.color.textBoxBorderDefault);
		int controlExternalBackColour = Color.BLACK;
		
		// Disabled is the only state that changes the fill colour, and it gives both borders the
		// default border colour.
		if (_controlState == ControlState.Disabled)
		{
			controlBackgroundColour = resources.getColor(R.color.textBoxBackgroundDisabled);
			controlInternalBackColour = resources.getColor(R.color.textBoxBorderDefault);
			controlExternalBackColour = resources.getColor(R.color.textBoxBorderDefault);
		}
		else if (_controlState == ControlState.Invalid)
		{
			// Invalid, Selected and Valid keep the normal fill and set both borders to the same
			// state colour.
			controlInternalBackColour = resources.getColor(R.color.textBoxBorderError);
			controlExternalBackColour = resources.getColor(R.color.textBoxBorderError);
		}
		else if (_controlState == ControlState.Selected)
		{
			controlInternalBackColour = resources.getColor(R.color.textBoxBorderFocused);
			controlExternalBackColour = resources.getColor(R.color.textBoxBorderFocused);
		}
		else if (_controlState == ControlState.Valid)
		{
			controlInternalBackColour = resources.getColor(R.color.textBoxBorderOK);
			controlExternalBackColour = resources.getColor(R.color.textBoxBorderOK);
		}
	
		// Missing margins fall back to the default side and vertical margins
		return (new CustomRoundDrawable(controlInternalBackColour, 2, controlBackgroundColour, 4, controlExternalBackColour,
				_horizontalMargins != null ? _horizontalMargins : MARGIN_SIDE,
				_horizontalMargins != null ? _horizontalMargins : MARGIN_SIDE,
				_verticalMargins != null ? _verticalMargins : MARGIN,
				_verticalMargins != null ? _verticalMargins : MARGIN
			));
	}
	
}
