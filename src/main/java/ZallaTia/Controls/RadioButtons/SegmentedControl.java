package ZallaTia.Controls.RadioButtons;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnSelectedChanged;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Radio buttons of which one is chosen; the id of a button is its value. Listeners hear only the
 * user's choices, not setSelectedValue.
 */
public class SegmentedControl extends RadioGroup implements IControl
{
	private final List<OnSelectedChanged> _selectedChanged = new ArrayList<>();
	private final UUID _guid = UUID.randomUUID();
	private Integer _selectedValue;
	private boolean _silent;
	private Unit _minHeight;
	private Unit _minWidth;
	private Object _value;
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private boolean _canBeEnabled = true;
	private boolean _enabled = true;
	private IControl.OnEnabledChanged _enabledChanged;
	private IControl.OnVisibleChanged _visibleChanged;

	public SegmentedControl(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setOnCheckedChangeListener((group, checkedId) -> {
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
		for (String item : items.split(";"))
		{
			String[] parts = item.split(",", 2);
			RadioButton button = new RadioButton(getContext());
			button.setId(Integer.parseInt(parts[0].trim()));
			button.setText(parts.length > 1 ? parts[1] : "");
			addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		}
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
		}
		finally
		{
			_silent = false;
		}
		_selectedValue = value;
	}

	public void addOnSelectedChanged(OnSelectedChanged listener)
	{
		if (listener != null)
			_selectedChanged.add(listener);
	}

	@Override
	public Unit getControlHeight() { return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight())); }

	@Override
	public Unit getControlWidth() { return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth())); }

	@Override
	public Unit getMinHeightAsUnit() { return _minHeight; }

	@Override
	public Unit getMinWidthAsUnit() { return _minWidth; }

	@Override
	public void setMinHeight(Unit minHeight)
	{
		_minHeight = minHeight;
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth)
	{
		_minWidth = minWidth;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(minWidth.getLength()));
	}

	@Override
	public IControl getControlParent()
	{
		ViewParent parent = getParent();
		return parent instanceof IControl ? (IControl)parent : null;
	}

	@Override
	public UUID getObjectId() { return _guid; }

	@Override
	public Object getValue() { return _value; }

	@Override
	public void setValue(Object value) { _value = value; }

	@Override
	public boolean isVisible() { return getVisibility() == View.VISIBLE; }

	@Override
	public void setVisible(boolean visible)
	{
		if (_hardVisible != null)
			return;
		setVisibility(visible ? View.VISIBLE : View.GONE);
		if (_visibleChanged != null)
			_visibleChanged.visibleChanged(visible);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (_hardEnabled != null)
			return;
		_enabled = enabled;
		enable(_canBeEnabled && enabled);
	}

	@Override
	public void setCanBeEnabled(boolean canBeEnabled)
	{
		_canBeEnabled = canBeEnabled;
		enable(canBeEnabled && _enabled);
	}

	private void enable(boolean enabled)
	{
		super.setEnabled(enabled);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).setEnabled(enabled);
		if (_enabledChanged != null)
			_enabledChanged.enabledChanged(enabled);
	}

	@Override
	public void setHardEnabled(Boolean enabled)
	{
		_hardEnabled = null;
		if (enabled != null)
			setEnabled(enabled);
		_hardEnabled = enabled;
	}

	@Override
	public void setHardVisible(Boolean visible)
	{
		_hardVisible = null;
		if (visible != null)
			setVisible(visible);
		_hardVisible = visible;
	}

	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) { _enabledChanged = enabledChanged; }

	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) { _visibleChanged = visibleChanged; }
}
