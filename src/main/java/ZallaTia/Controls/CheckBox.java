/*
 * Wraps the platform check box so that its checked state can take part in property binding.
 * Changes made through setChecked, setIsChecked or refresh reach the PropertyChangeHandler as
 * "IsChecked", but only when the state really flips. The caption is rebuilt from the label text
 * and the required flag whenever either one changes. The enabled state goes through the shared
 * ControlCore instead of straight to the view.
 */
package ZallaTia.Controls;

import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.IBindingSupport;
import ZallaTia.Common.Validation.PropertyChangeHandler;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;
import java.util.List;

/** Check box whose state binds as the property "IsChecked"; its label is its own caption. */
public class CheckBox extends AppCompatCheckBox implements IBindingSupport, ControlCore.Owner
{
	private static final int LightTextColor = 0xFF2E2E2E;

	/**
	 * Passing super::setEnabled rather than this::setEnabled keeps the core from calling back into
	 * the setEnabled override below, which itself delegates to the core.
	 */
	private final ControlCore _core = new ControlCore(this, super::setEnabled);
	private final List<Binding> _bindings = new ArrayList<Binding>();
	private final PropertyChangeHandler _propertyHandler;
	private String _labelText;
	private boolean _required;

	public CheckBox(Context context)
	{
		this(context, null);
	}

	public CheckBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Assigned only after super() returns, so any setChecked call made while the superclass is
		// still constructing sees null here; this is why setChecked tests for null.
		_propertyHandler = new PropertyChangeHandler(this);
		setStyle(CheckBoxStyle.Light);
	}

	/** Generic so that Kotlin's {@code .isChecked} stays the check box's own property; binding finds it as "IsChecked". */
	@SuppressWarnings("unchecked")
	public <T extends Boolean> T getIsChecked() { return (T) Boolean.valueOf(isChecked()); }

	/**
	 * A null value unchecks the box.
	 */
	public void setIsChecked(Boolean checked) { setChecked(checked != null && checked); }

	@Override
	public void setChecked(boolean checked)
	{
		// Taken before super.setChecked so that the comparison uses the old state; setting the
		// current value again fires nothing.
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

	/**
	 * For example, the label "Name" with required set shows "Name *", and a null label shows an
	 * empty caption even when required.
	 */
	private void updateCaption() { setText(_labelText == null ? "" : (_required ? _labelText + " *" : _labelText)); }

	@Override
	public void addBinding(Binding binding) { _bindings.add(binding); }

	@Override
	public void clearBindings()
	{
		// Each binding is released before the list is emptied.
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
	public ControlCore getControlCore() { return _core; }

	@Override
	public void setEnabled(boolean enabled) { _core.setEnabled(enabled); }
}
