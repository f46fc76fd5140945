/*
 * A text button that stores its ButtonStyle and has ButtonStyleFactory redraw its background and
 * text colour on every style change. Enabling goes through a ControlCore.
 */
package ZallaTia.Controls.Buttons;

import ZallaTia.Controls.ControlCore;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.IButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

/** Text button drawn in one of the button styles. */
public class Button extends AppCompatButton implements IButton, ControlCore.Owner
{
	private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(10);

	/**
	 * super::setEnabled is bound to AppCompatButton's method, so ControlCore can change the real
	 * enabled state without calling back into the override below.
	 */
	private final ControlCore _core = new ControlCore(this, super::setEnabled);
	private ButtonStyle _buttonStyle;

	public Button(Context context)
	{
		// Delegates so that both constructors share one setup.
		this(context, null);
	}

	public Button(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setAllCaps(false);
		setGravity(Gravity.CENTER);
		setPadding(HorizontalPadding, 0, HorizontalPadding, 0);
		// Starts as Grey, so a background and text colour exist even if no style is ever chosen.
		setButtonStyle(ButtonStyle.Grey);
	}

	@Override
	public ButtonStyle getButtonStyle() { return _buttonStyle; }

	@Override
	public void setButtonStyle(ButtonStyle style)
	{
		_buttonStyle = style;
		// The factory reads the style back through getButtonStyle, so the field must be set before
		// this call.
		ButtonStyleFactory.setupButtonForStyle(this);
	}

	public String getTextValue() { return getText().toString(); }

	public void setTextValue(String value) { setText(value); }

	@Override
	public ControlCore getControlCore() { return _core; }

	@Override
	public void setEnabled(boolean enabled) { _core.setEnabled(enabled); }
}
