/*
 * Single-choice row of radio buttons built from a "value,text" string, where each button's id
 * doubles as its value. The group's change listener stores every change in _selectedValue, but
 * notifies listeners only for a real check while _silent is off. Enabling goes through
 * ControlCore, which calls enable to switch the group and every child.
 */
package ZallaTia.Controls.RadioButtons;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Controls.ControlCore;
import ZallaTia.Controls.Events.OnSelectedChanged;

import android.content.Context;
import android.view.View;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Radio buttons of which one is chosen; the id of a button is its value. Listeners hear only the
 * user's choices, not setSelectedValue.
 */
public class SegmentedControl extends RadioGroup implements ControlCore.Owner
{
	private final List<OnSelectedChanged> _selectedChanged = new ArrayList<>();
	private final ControlCore _core = new ControlCore(this, this::enable);
	private Integer _selectedValue;
	/**
	 * Set only while setSelectedValue changes the check, so changes made by code never reach the
	 * listeners.
	 */
	private boolean _silent;

	public SegmentedControl(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setOnCheckedChangeListener((group, checkedId) -> {
			// A cleared group stores null.
			_selectedValue = checkedId == View.NO_ID ? null : checkedId;
			if (_silent || checkedId == View.NO_ID)
				return;
			try
			{
				for (OnSelectedChanged listener : _selectedChanged)
					listener.selectedChanged();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		});
	}

	/** Adds a button per "value,text" item of a ";"-separated list. */
	public void setExtraItems(String items)
	{
		// Example: "1,Yes;2,No" gives a button with id 1 and text Yes and a button with id 2 and
		// text No. The split limit of 2 keeps later commas in the text, and a value that is not an
		// integer makes parseInt throw.
		for (String item : items.split(";"))
		{
			String[] parts = item.split(",", 2);
			RadioButton button = new RadioButton(getContext());
			button.setId(Integer.parseInt(parts[0].trim()));
			button.setText(parts.length > 1 ? parts[1] : "");
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
		// Re-applies the stored value, so a value set before its button existed becomes checked
		// now.
		setSelectedValue(_selectedValue);
	}

	public Integer getSelectedValue()
	{
		return _selectedValue;
	}

	/** Kept for buttons added later when no button has the value yet. */
	public void setSelectedValue(Integer value)
	{
		_silent = true;
		try
		{
			if (value == null)
				clearCheck();
			else if (findViewById(value) != null)
				check(value);
			else
				clearCheck();
		}
		finally
		{
			_silent = false;
		}
		// Stored after the silent block because clearCheck made the listener store null; this
		// keeps the requested value even when no button has it yet.
		_selectedValue = value;
	}

	public void addOnSelectedChanged(OnSelectedChanged listener)
	{
		if (listener != null)
			_selectedChanged.add(listener);
	}

	@Override
	public ControlCore getControlCore() { return _core; }

	@Override
	public void setEnabled(boolean enabled) { _core.setEnabled(enabled); }

	/**
	 * Called by ControlCore. The buttons are switched one by one because setEnabled on a ViewGroup
	 * does not change its children.
	 */
	private void enable(boolean enabled)
	{
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setEnabled(enabled);
	}
}
