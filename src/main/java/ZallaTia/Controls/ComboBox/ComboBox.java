/*
 * Presents a combo box as a single-line text view whose real state lives in a ComboBoxManager. The
 * manager owns the data source, the selection, the bindings, the validation info and the control
 * extension, while this view shows the chosen texts and forwards events. The manager calls back
 * through IComboBox: invokeSelectedChangedCollection fires the "SelectedValue" and "SelectedText"
 * property changes and then the listeners, and updateSelectedItems rebuilds the shown text. The
 * enabled state passes through ControlCore to enable, which also updates the extension and the
 * background. Selected values are handled as Integer ids throughout.
 */
package ZallaTia.Controls.ComboBox;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.IControlExtensionSupport;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Common.OnControlValidation;
import ZallaTia.Common.Theme.Enums.ControlState;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.IBindingSupport;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyChangeHandler;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Common.Validation.ValidationState;
import ZallaTia.Controls.BackgroundFactory;
import ZallaTia.Controls.BackgroundStyle;
import ZallaTia.Controls.ControlCore;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnApplyFilter;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A field that shows the chosen row(s) of a data source and opens the list to choose from when
 * tapped. The work is done by its ComboBoxManager (getManager()); bindings use "SelectedValue"
 * (the Integer id) or "SelectedText".
 */
public class ComboBox extends AppCompatTextView implements IComboBox, ControlCore.Owner, IControlContainer, IBindingSupport,
		IControlExtensionSupport, IValidationInfoSupport
{
	/**
	 * Scaled once, when the class loads, from the shared DisplayMeasure instance.
	 */
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
	private static final int MinHeight = DisplayMeasure.getInstance().scalePixelLength(44);

	/**
	 * ControlCore calls enable and not setEnabled, because setEnabled below delegates back to the
	 * core.
	 */
	private final ControlCore _core = new ControlCore(this, this::enable);
	private final PropertyChangeHandler _propertyHandler = new PropertyChangeHandler(this);
	private final List<OnSelectedChanged> _selectedChanged = new ArrayList<>();
	private final ComboBoxManager _manager;
	private OnApplyFilter _applyFilter;
	private OnControlValidation _controlValidation;
	private ComboBoxStyle _style = ComboBoxStyle.Normal;
	private boolean _enableClear = true;

	public ComboBox(Context context)
	{
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(Padding, Padding, Padding, Padding);
		setMinHeight(MinHeight);
		setSingleLine();
		// Assigned only here, after super(); any earlier call into updateBackground or enable
		// finds _manager null, which is why both of them test for it.
		_manager = new ComboBoxManager(this);
		// Keeps the manager in step with the _enableClear default of true.
		_manager.setEnableClear(true);
		// Draws the first background now that the manager, and with it the extension, exists.
		updateBackground();
	}

	public ComboBoxManager getManager() { return _manager; }

	public void click() { performClick(); }

	public void closeWindow() { _manager.closeWindow(); }

	public boolean isEnableClear() { return _enableClear; }

	public void setEnableClear(boolean enableClear)
	{
		_enableClear = enableClear;
		_manager.setEnableClear(enableClear);
	}

	public void setBackgroundStyle(ComboBoxStyle style)
	{
		_style = style;
		updateBackground();
	}

	public void setOnApplyFilter(OnApplyFilter applyFilter) { _applyFilter = applyFilter; }

	public void addOnSelectedChanged(OnSelectedChanged listener)
	{
		if (listener != null)
			_selectedChanged.add(listener);
	}

	/** Plain Kotlin lambdas go to the OnSelectedChanged overload; this one takes explicit Runnables. */
	public void addOnSelectedChanged(Runnable... listeners)
	{
		// Each Runnable is wrapped in an OnSelectedChanged that calls its run method.
		for (Runnable listener : listeners)
			_selectedChanged.add(listener::run);
	}

	public Integer getSelectedValue() throws Exception
	{
		IDataSource dataSource = _manager.getDataSource();
		// Without a data source the manager is not asked, and the value is null.
		Object value = dataSource != null ? _manager.getSelectedObject() : null;
		if (value == null || value instanceof Integer)
			return (Integer)value;
		// Other numbers are truncated with intValue, and anything else is parsed from its text:
		// the string "12" gives 12, while non-numeric text throws NumberFormatException.
		return value instanceof Number ? ((Number)value).intValue() : Integer.valueOf(value.toString());
	}

	public void setSelectedValue(Integer value) throws Exception
	{
		// Null clears the selection instead of looking up a row.
		if (value == null)
			_manager.clearSelection();
		else
			_manager.setSelectedValue(value);
	}

	public String getSelectedValueString() throws Exception
	{
		Integer value = getSelectedValue();
		return value != null ? value.toString() : null;
	}

	public Object getSelectedObject() throws Exception
	{
		return _manager.getDataSource() != null ? _manager.getSelectedObject() : null;
	}

	public void setSelectedObject(Object value) throws Exception
	{
		// Values that are not an Integer, such as a Long or a String, go through toString and
		// Integer.valueOf, so both "5" and 5L select id 5.
		setSelectedValue(value == null || value instanceof Integer ? (Integer)value : Integer.valueOf(value.toString()));
	}

	public String getSelectedText() throws Exception
	{
		return _manager.getDataSource() != null ? _manager.getSelectedText() : null;
	}

	/** Chooses the row whose display text is the given one; a text no row shows is ignored. */
	public void setSelectedText(String text) throws Exception
	{
		IDataSource dataSource = _manager.getDataSource();
		if (text == null)
			setSelectedValue(null);
		else if (dataSource != null)
			for (int i = 0; i < dataSource.getCount(); i++)
			{
				DataRow row = dataSource.getRow(i);
				// Rows are compared in order and the first match wins, so when display texts are
				// duplicated the earliest row is chosen.
				if (text.equals(row.getValueAsString(_manager.getDisplayValueMapping())))
				{
					// The row's value mapping, not its position, becomes the selected id.
					setSelectedValue(row.getValueAsInt(_manager.getValueMapping()));
					return;
				}
			}
	}

	// IComboBox

	@Override
	public void invokeRefresh() throws Exception
	{
		// A refresh only rebuilds the shown text from the manager's current selection.
		updateSelectedItems();
	}

	@Override
	public void invokeApplyFilter() throws Exception
	{
		if (_applyFilter != null)
			_applyFilter.applyFilter();
	}

	/** Nothing to do here; the manager re-applies the selection afterwards. */
	@Override
	public void invokeAfterDataSourceLoaded() { }

	@Override
	public PropertyValidation invokeControlValidation(String propertyName, Object value)
	{
		return _controlValidation != null ? _controlValidation.validateControlProperty(this, propertyName, value) : null;
	}

	/** The manager has already put the previous selection back; the shown text still matches it. */
	@Override
	public void invokeCancelClick() { }

	@Override
	public void invokeSelectedChangedCollection() throws Exception
	{
		// The property changes are fired before any listener runs.
		onPropertyChange("SelectedValue", getSelectedValue());
		onPropertyChange("SelectedText", getSelectedText());
		// Iterates over a copy, so a listener may add further listeners without breaking the loop.
		for (OnSelectedChanged listener : new ArrayList<>(_selectedChanged))
			listener.selectedChanged();
	}

	/** Shows the display texts of the chosen rows, or the typed text for the free-text row. */
	@Override
	public void updateSelectedItems() throws Exception
	{
		StringBuilder sb = new StringBuilder();
		String contextText = _manager.getContextText();
		for (DataRow row : _manager.getSelectedItems())
		{
			String text = row.getValueAsString(_manager.getDisplayValueMapping());
			// A row whose id is -1 shows the typed context text instead of its own display text,
			// unless that context text is null or empty.
			if (Integer.valueOf(-1).equals(row.getValueAsInt(_manager.getValueMapping())) && contextText != null && !contextText.isEmpty())
				text = contextText;
			// Texts are joined with ", ", and rows with a null text are left out: the texts "A",
			// null and "B" show as "A, B".
			if (text != null)
				sb.append(sb.length() > 0 ? ", " : "").append(text);
		}
		setText(sb.toString());
	}

	/**
	 * Always an empty map; no per-row visibility is reported.
	 */
	@Override
	public HashMap<String, Boolean[]> getMultirowListContentVisibilityInfo() { return new HashMap<>(); }

	// IControlContainer: the controls added are business filters of the list.

	@Override
	public void addControl(IControl control, ControlLayoutInfo layoutInfo) { _manager.addBusinessFilter(control); }

	/**
	 * removeControl does nothing, so a control once added stays a business filter of the list.
	 */
	@Override
	public void removeControl(IControl control) { }

	/** Clears the selection. */
	@Override
	public void clear()
	{
		// clear declares no exceptions, so failures from the manager are handed to
		// ExceptionHandler.
		try
		{
			_manager.clearSelection();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() { return null; }

	// Binding

	@Override
	public List<Binding> getBindings() { return _manager.getBindingCollection(); }

	@Override
	public void addBinding(Binding binding) { _manager.addBinding(binding); }

	@Override
	public void clearBindings() { _manager.clearBindingCollection(); }

	@Override
	public PropertyChangeHandler getPropertyHandler() { return _propertyHandler; }

	@Override
	public void onPropertyChange(String propertyName, Object newValue) { _propertyHandler.firePropertyChange(propertyName, newValue); }

	// Validation

	@Override
	public List<PropertyValidation> getValidationInfo() throws Exception { return _manager.getValidationInfo(); }

	/** Opens the list so that a value can be chosen. */
	@Override
	public void onError()
	{
		// Focus comes first, so the field already has focus when the list opens.
		requestFocus();
		performClick();
	}

	@Override
	public void setEnableValidation(boolean enable) { getExtension().setValidationEnabled(enable); }

	@Override
	public void setOnControlValidation(OnControlValidation onControlValidation) { _controlValidation = onControlValidation; }

	@Override
	public void refreshDrawableState()
	{
		super.refreshDrawableState();
		// Keeps the background in line with the enabled and validation state whenever the drawable
		// state is refreshed.
		updateBackground();
	}

	private void updateBackground()
	{
		// Returns while the manager does not exist yet, since the extension is taken from it.
		if (_manager == null)
			return;
		// The button style sizes its drawable to the current height but never below MinHeight, so
		// a view that has not been laid out yet (height 0) still gets MinHeight.
		if (_style == ComboBoxStyle.Button)
			setBackground(BackgroundFactory.createBackgroundDrawable(getContext(), BackgroundStyle.Button, Math.max(getHeight(), MinHeight)));
		else
		{
			// Disabled takes precedence over invalid; an enabled, valid field passes null for the
			// state.
			ControlState state = !isEnabled() ? ControlState.Disabled
					: getExtension().getValidationState() == ValidationState.Invalid ? ControlState.Invalid : null;
			setBackground(BackgroundFactory.getCustomBackgroundDrawable(getContext(), state, null, null));
		}
	}

	// Control extension

	private ControlExtension getExtension() { return (ControlExtension)_manager.getControlExtension(); }

	@Override
	public ControlExtension getControlExtension() { return getExtension(); }

	@Override
	public String getLabelText() { return getExtension().getLabelText(); }

	@Override
	public void setLabelText(String labelText) { getExtension().setLabelText(labelText); }

	@Override
	public String getNotificationInfo() { return getExtension().getNotificationInfo(); }

	@Override
	public void setNotificationInfo(String notificationInfo) { getExtension().setNotificationInfo(notificationInfo); }

	@Override
	public IControl getValidationView() { return getExtension().getValidationView(); }

	@Override
	public void setValidationView(IControl validationView) { getExtension().setValidationView(validationView); }

	@Override
	public boolean isDialogMode() { return getExtension().isDialogMode(); }

	@Override
	public void setDialogMode(boolean dialogMode) { getExtension().setDialogMode(dialogMode); }

	@Override
	public boolean isHideValidation() { return getExtension().isHideValidation(); }

	@Override
	public void setHideValidation(boolean hide) { getExtension().setHideValidation(hide); }

	@Override
	public boolean isRequired() { return getExtension().isRequired(); }

	/** Marks the field as required; whether a value is needed is checked by the bound entity. */
	@Override
	public void setRequired(boolean required) { getExtension().setRequired(required); }

	/** Required on its own: an empty selection is an error whatever the bound entity says. */
	public void setRequiredWithoutEnabled(boolean required) { _manager.setHardRequired(required); }

	@Override
	public void setHardRequired(Boolean required) { _manager.setHardRequired(required); }

	// IControl

	@Override
	public Object getValue() throws Exception { return getSelectedValue(); }

	@Override
	public void setValue(Object value)
	{
		try
		{
			// Conversion failures, such as an unparsable string, go to ExceptionHandler instead of
			// reaching the caller.
			setSelectedObject(value);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public ControlCore getControlCore() { return _core; }

	/**
	 * ControlCore turns the Unit into the pixel value that is passed on to the text view's int
	 * overload.
	 */
	@Override
	public void setMinHeight(Unit minHeight) { setMinHeight(_core.keepMinHeight(minHeight)); }

	@Override
	public void setMinWidth(Unit minWidth) { setMinWidth(_core.keepMinWidth(minWidth)); }

	/**
	 * The extension's visibility is changed through the callback handed to ControlCore.
	 */
	@Override
	public void setVisible(boolean visible) { _core.setVisible(visible, () -> getExtension().setVisible(visible)); }

	@Override
	public void setEnabled(boolean enabled) { _core.setEnabled(enabled); }

	private void enable(boolean enabled)
	{
		// The view state changes first; the extension and the background follow only once the
		// manager exists.
		super.setEnabled(enabled);
		if (_manager == null)
			return;
		getExtension().setEnabled(enabled);
		updateBackground();
	}
}
