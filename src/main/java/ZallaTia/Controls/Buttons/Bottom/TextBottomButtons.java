/*
 * Fills the BottomButtons bar with a grey cancel text button and a blue action text button. Each
 * is 44 scaled units high with 3-unit margins and an equal share of the width. The setters cast
 * the inherited fields back to Button. Icons go on the outer sides: the cancel icon to the left of
 * its text, the action icon to the right.
 */
package ZallaTia.Controls.Buttons.Bottom;

import ZallaTia.Controls.Buttons.Button;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

/** Bottom bar with a cancel and an action text button sharing the width. */
public class TextBottomButtons extends BottomButtons
{
	private static final int ButtonHeight = DisplayMeasure.getInstance().scalePixelLength(44);
	private static final int ButtonMargin = DisplayMeasure.getInstance().scalePixelLength(3);

	public TextBottomButtons(Context context)
	{
		super(context);
	}

	@Override
	protected void createButtons(Context context)
	{
		_cancelButton = createButton(context, ButtonStyle.Grey);
		_actionButton = createButton(context, ButtonStyle.Blue);
	}

	private static Button createButton(Context context, ButtonStyle style)
	{
		Button button = new Button(context);
		// ButtonTextSize is not declared in this class; it comes from BottomButtons or one of its
		// supertypes.
		button.setTextSize(ButtonTextSize);
		button.setButtonStyle(style);
		// Width 0 with weight 1 makes the two buttons split the LinearLayout width evenly.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ButtonHeight, 1f);
		params.setMargins(ButtonMargin, ButtonMargin, ButtonMargin, ButtonMargin);
		button.setLayoutParams(params);
		return button;
	}

	@Override
	public void setActionButtonText(String text) { ((Button)_actionButton).setText(text); }

	@Override
	public void setCancelButtonText(String text) { ((Button)_cancelButton).setText(text); }

	@Override
	public void setActionButtonStyle(ButtonStyle style) { ((Button)_actionButton).setButtonStyle(style); }

	@Override
	public void setCancelButtonStyle(ButtonStyle style) { ((Button)_cancelButton).setButtonStyle(style); }

	/**
	 * Intrinsic bounds use the drawable's own size. A null drawable removes the icon.
	 */
	public void setActionButtonDrawable(Drawable drawable)
	{
		((Button)_actionButton).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	public void setCancelButtonDrawable(Drawable drawable)
	{
		((Button)_cancelButton).setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}
}
