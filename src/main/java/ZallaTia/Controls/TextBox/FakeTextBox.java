package ZallaTia.Controls.TextBox;

import ZallaTia.Controls.Label;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

/**
 * Text box look-alike in a list row: it only shows the value; the list edits the value of the
 * active box. The active box is framed, and highlighted while its value is being typed.
 */
public class FakeTextBox extends Label
{
	private static final int FrameColor = Color.rgb(153, 153, 153);
	private static final int ActiveFrameColor = Color.rgb(11, 42, 85);
	private static final int HighlightColor = Color.rgb(255, 235, 178);
	private boolean _active;
	private boolean _highlighted;
	private boolean _isText;
	private boolean _isDecimal;

	public FakeTextBox(Context context)
	{
		super(context);
		showState();
	}

	public boolean isText() { return _isText; }

	public void setIsText(boolean isText) { _isText = isText; }

	public boolean isDecimal() { return _isDecimal; }

	/** false makes an integer box. */
	public void setIsDecimal(boolean isDecimal)
	{
		_isDecimal = isDecimal;
		_isText = false;
	}

	public void setActive(boolean active)
	{
		_active = active;
		if (!active)
			_highlighted = false;
		showState();
	}

	public void setupHighlight()
	{
		_highlighted = _active;
		showState();
	}

	public void switchHighlightState()
	{
		_highlighted = _active && !_highlighted;
		showState();
	}

	private void showState()
	{
		GradientDrawable frame = new GradientDrawable();
		frame.setColor(_highlighted ? HighlightColor : Color.WHITE);
		frame.setStroke(_active ? 3 : 1, _active ? ActiveFrameColor : FrameColor);
		frame.setCornerRadius(4);
		setBackground(frame);
	}
}
