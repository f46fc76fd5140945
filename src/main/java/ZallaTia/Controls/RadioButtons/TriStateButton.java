/*
 * Image checkbox with a nullable Boolean state. While enabled, taps cycle null, true, false and
 * back to null, and each tap passes the new value to the listener. setIsChecked only changes the
 * image and never calls the listener.
 */
package ZallaTia.Controls.RadioButtons;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Controls.ImageView;

import android.content.Context;
import android.view.View;

/** Check button with three states: checked, unchecked and unknown (null); a tap goes to the next one. */
public class TriStateButton extends ImageView
{
	private Boolean _checked;
	private OnCheckedChangeListener _listener;

	public TriStateButton(Context context)
	{
		super(context);
		setScaleType(ScaleType.CENTER_INSIDE);
		showState();
		setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!isEnabled())
					return;
				// Unknown goes to checked, checked to unchecked, and unchecked back to unknown.
				setIsChecked(_checked == null ? Boolean.TRUE : _checked ? Boolean.FALSE : null);
				try
				{
					if (_listener != null)
						_listener.onCheckedChanged(TriStateButton.this, _checked);
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
	}

	public Boolean getIsChecked() { return _checked; }

	public void setIsChecked(Boolean checked)
	{
		_checked = checked;
		showState();
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) { _listener = listener; }

	private void showState()
	{
		setImageResource(_checked != null && _checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
		// The unknown state shows the unchecked box at alpha 90 of 255, so it looks faded next to
		// a real unchecked box.
		setImageAlpha(_checked == null ? 90 : 255);
	}
}
