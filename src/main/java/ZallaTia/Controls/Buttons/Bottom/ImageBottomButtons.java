/*
 * Fills the BottomButtons bar with two image buttons: a grey cancel button and a blue action
 * button. Each is 44 scaled units high with 3-unit margins and an equal share of the width.
 * createButtons assigns the inherited _cancelButton and _actionButton fields. The setters cast
 * those fields back to ImageButton, so they depend on those fields holding ImageButton instances.
 */
package ZallaTia.Controls.Buttons.Bottom;

import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.Buttons.ImageButton;
import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.LinearLayout;

/** Bottom bar with a cancel and an action image button; the texts become their descriptions. */
public class ImageBottomButtons extends BottomButtons
{
	private static final int ButtonSize = DisplayMeasure.getInstance().scalePixelLength(44);
	private static final int ButtonMargin = DisplayMeasure.getInstance().scalePixelLength(3);

	public ImageBottomButtons(Context context)
	{
		super(context);
	}

	@Override
	protected void createButtons(Context context)
	{
		_cancelButton = createButton(context, ButtonStyle.Grey);
		_actionButton = createButton(context, ButtonStyle.Blue);
	}

	private static ImageButton createButton(Context context, ButtonStyle style)
	{
		ImageButton button = new ImageButton(context);
		button.setButtonStyle(style);
		// In a LinearLayout parent, width 0 with weight 1 splits the free width evenly between the
		// two buttons.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ButtonSize, 1f);
		params.setMargins(ButtonMargin, ButtonMargin, ButtonMargin, ButtonMargin);
		button.setLayoutParams(params);
		return button;
	}

	@Override
	public void setActionButtonText(String text) { _actionButton.setContentDescription(text); }

	@Override
	public void setCancelButtonText(String text) { _cancelButton.setContentDescription(text); }

	@Override
	public void setActionButtonStyle(ButtonStyle style) { ((ImageButton)_actionButton).setButtonStyle(style); }

	@Override
	public void setCancelButtonStyle(ButtonStyle style) { ((ImageButton)_cancelButton).setButtonStyle(style); }

	/**
	 * Replaces the button's image. The style background set by setButtonStyle is left as it is.
	 */
	public void setActionButtonDrawable(Drawable drawable) { ((ImageButton)_actionButton).setImageDrawable(drawable); }

	public void setCancelButtonDrawable(Drawable drawable) { ((ImageButton)_cancelButton).setImageDrawable(drawable); }
}
