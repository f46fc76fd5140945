package ZallaTia.Controls;

import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.IBindingSupport;
import ZallaTia.Common.Validation.PropertyChangeHandler;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Check box whose state binds as the property "IsChecked"; its label is its own caption. */
public class CheckBox extends AppCompatCheckBox implements IBindingSupport
{
	private static final int LightTextColor = 0xFF2E2E2E;

	private final UUID _guid = UUID.randomUUID();
	private final List<Binding> _bindings = new ArrayList<Binding>();
	private final PropertyChangeHandler _propertyHandler;
	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;
	private String _labelText;
	private boolean _required;
	private Unit _minHeight;
	private Unit _minWidth;
	private Object _value;
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private boolean _canBeEnabled = true;
	private boolean _enabled = true;

	public CheckBox(Context context)
	{
		super(context);
		_propertyHandler = new PropertyChangeHandler(this);
		setStyle(CheckBoxStyle.Light);
	}

	/** Generic so that Kotlin's {@code .isChecked} stays the check box's own property; binding finds it as "IsChecked". */
	@SuppressWarnings("unchecked")
	public <T extends Boolean> T getIsChecked() { return (T) Boolean.valueOf(isChecked()); }

	public void setIsChecked(Boolean checked) { setChecked(checked != null && checked); }

	@Override
	public void setChecked(boolean checked)
	{
		boolean changed = checked != isChecked();
		super.setChecked(checked);
		if (changed && _propertyHandler != null)
			onPropertyChange("IsChecked", checked);
	}

	/** Shows the given state again and redraws the box (e.g. after its enabled state changed). */
	public void refresh(Boolean checked)
	{
		setIsChecked(checked);
		refreshDrawableState();
	}

	public String getLabelText() { return _labelText; }

	public void setLabelText(String labelText)
	{
		_labelText = labelText;
		updateCaption();
	}

	public void setTextValue(String text) { setLabelText(text); }

	public boolean isRequired() { return _required; }

	public void setRequired(boolean required)
	{
		_required = required;
		updateCaption();
	}

	public void setStyle(CheckBoxStyle style) { setTextColor(style == CheckBoxStyle.Dark ? 0xFFFFFFFF : LightTextColor); }

	private void updateCaption() { setText(_labelText == null ? "" : (_required ? _labelText + " *" : _labelText)); }

	@Override
	public void addBinding(Binding binding) { _bindings.add(binding); }

	@Override
	public void clearBindings()
	{
		for (Binding binding : _bindings)
			binding.clearBinding();
		_bindings.clear();
	}

	@Override
	public List<Binding> getBindings() { return _bindings; }

	@Override
	public PropertyChangeHandler getPropertyHandler() { return _propertyHandler; }

	@Override
	public void onPropertyChange(String propertyName, Object newValue) { _propertyHandler.firePropertyChange(propertyName, newValue); }

	@Override
	public Unit getControlHeight() { return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight())); }

	@Override
	public Unit getControlWidth() { return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth())); }

	@Override
	public Unit getMinHeightAsUnit() { return _minHeight; }

	@Override
	public Unit getMinWidthAsUnit() { return _minWidth; }

	@Override
	public void setMinHeight(Unit minHeight) { _minHeight = minHeight; setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(minHeight.getLength())); }

	@Override
	public void setMinWidth(Unit minWidth) { _minWidth = minWidth; setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(minWidth.getLength())); }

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
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged) { _enabledChanged = enabledChanged; }

	@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged) { _visibleChanged = visibleChanged; }

	private void enable(boolean enabled)
	{
		super.setEnabled(enabled);
		if (_enabledChanged != null)
			_enabledChanged.enabledChanged(enabled);
	}
}
