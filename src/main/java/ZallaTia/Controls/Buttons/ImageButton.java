/*
 * The image counterpart of Button. It starts as Grey, fits its image inside the bounds without
 * enlarging it, and uses 5-unit padding. It restyles through ButtonStyleFactory and routes
 * setEnabled through a ControlCore, which receives the superclass method.
 */
package ZallaTia.Controls.Buttons;

import ZallaTia.Controls.ControlCore;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.IButton;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageButton;

/** Image button drawn in one of the button styles. */
public class ImageButton extends AppCompatImageButton implements IButton, ControlCore.Owner
{
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(5);

	/**
	 * The bound super method lets ControlCore set the real enabled state without re-entering the
	 * override.
	 */
	private final ControlCore _core = new ControlCore(this, super::setEnabled);
	private ButtonStyle _buttonStyle;

	public ImageButton(Context context)
	{
		super(context);
		setScaleType(ScaleType.CENTER_INSIDE);
		setPadding(Padding, Padding, Padding, Padding);
		setButtonStyle(ButtonStyle.Grey);
	}

	@Override
	public ButtonStyle getButtonStyle() { return _buttonStyle; }

	@Override
	public void setButtonStyle(ButtonStyle style)
	{
		_buttonStyle = style;
		ButtonStyleFactory.setupButtonForStyle(this);
	}

	/**
	 * This method is declared by a supertype. Here it maps to View.setMinimumHeight.
	 */
	@Override
	public void setMinHeight(int minHeight) { setMinimumHeight(minHeight); }

	@Override
	public ControlCore getControlCore() { return _core; }

	@Override
	public void setEnabled(boolean enabled) { _core.setEnabled(enabled); }
}
