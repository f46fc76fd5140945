/*
 * Wraps a date in a compact control: a button shows the formatted date and an icon clears it.
 * Tapping the button opens a dialog around a DatePickerControl. While the user scrolls the picker,
 * the dialog title follows the picked day. Pressing Set builds a calendar from the picker, clamps
 * it to the optional min and max, and stores it through setDate, which fires the "Date" property
 * change and refreshes the button and the icon. Validation gathers binding results, a required
 * check and an optional callback, then hands the list to the ControlExtension that shows errors on
 * the button.
 */
package ZallaTia.Controls.DatePicker;

import ZallaTia.Common.DateFormatter;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlExtensionSupport;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnControlValidation;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.IBindingSupport;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyChangeHandler;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Common.Validation.ValidationInfo;
import ZallaTia.Common.Validation.ValidationType;
import ZallaTia.Controls.Buttons.Button;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.Buttons.ButtonStyleFactory;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Controls.ImageView;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.R;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class DatePickerView extends Panel implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport
{
	private Button _button;
	private ImageView _clearButton;
	/**
	 * Created together with the dialog on the first open, then reused by every later open.
	 */
	private DatePickerControl _datePicker;
	/**
	 * Built lazily by the first button click and kept, so later opens only move the picker to the
	 * current date.
	 */
	private Dialog _dialog;
	private OnControlValidation _onControlValidation;

	/**
	 * When false, setDate(null) leaves the held date in place and updateClearButton keeps the icon
	 * disabled.
	 */
	private boolean _canBeNull = true;

	/**
	 * Set true when the dialog opens and back to false by the Set and Cancel buttons.
	 */
	private boolean _shownDialog = false;

	private final PropertyChangeHandler _propChangeHandler = new PropertyChangeHandler(this);
	private final List<Binding> _bindings = new ArrayList<Binding>();

	/**
	 * Null means no date is selected; getDate hands out a new Date built from this calendar.
	 */
	private Calendar _date = null;
	/**
	 * Lets a null date through only while _canBeNull is true; otherwise the stored calendar is
	 * kept.
	 */
	public void setDate(Date date)
	{
		if(date != null)
		{
			// The calendar is created on the first non-null date and reused afterwards, so later
			// calls only overwrite its time.
			if(_date == null)
			{
				_date = new GregorianCalendar();
				_date.set(Calendar.SECOND, 0);
				_date.set(Calendar.MILLISECOND, 0);
			}
			// With zeroing on, this clears hours and minutes on the caller's own Date object
			// before its time is copied in.
			zeroDate(date);
			_date.setTime(date);
		}
		else if(_canBeNull)
		{
			_date = null;
		}

		// The event and the refresh run on every call, even when a null was refused and the date
		// did not change.
		onPropertyChange("Date", date);
		updateDisplay();

		updateClearButton();
	}

	/**
	 * Optional bounds set through setMinDate and setMaxDate; only the Set handler checks picked
	 * dates against them.
	 */
	private Calendar _displayDateEnd = null;
	private Calendar _displayDateStart = null;

	private OnSelectedChanged _selectedChanged = null;

	/**
	 * Read at each setDate, setMinDate, setMaxDate, setCanBeNull and Set press; values already
	 * stored keep their time.
	 */
	private boolean _shouldZeroTime = true;
	public void setShouldZeroTime(boolean shouldZeroTime)
	{
		_shouldZeroTime = shouldZeroTime;
	}

	public DatePickerView(Context context)
	{
		super(context);
		// The extension must exist before initialize, which passes it the validation view and
		// dialog mode.
		_controlExtension = new ControlExtension(context, this);
		initialize(context);
	}

	public DatePickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		_controlExtension = new ControlExtension(context, this);
		initialize(context);
	}

	/**
	 * Runs when the dialog's Set button is pressed and turns the picker's year, zero-based month
	 * and day into the stored date.
	 */
	private final ZallaTia.Controls.Dialog.OnClickListener _dateSetListener = new ZallaTia.Controls.Dialog.OnClickListener()
	{
		@Override
		public boolean onClick(View v)
		{
			try
			{
				_shownDialog = false;
				// The current date is read first so its hour and minute can be kept when zeroing
				// is off.
				Date date = getDate();

				int year = _datePicker.getYear();
				int month = _datePicker.getMonth();
				int day = _datePicker.getDayOfMonth();

				if (_customDateChangedListener != null)
				{
					// The custom listener is told about the pick with a null view, before
					// clamping, so it may see a day outside the bounds.
					_customDateChangedListener.onDateChanged(null, year, month, day);
				}

				if (date == null)
				{
					// With no date yet, the hour and minute of the present moment are kept
					// instead.
					date = new Date();
				}

				Calendar calendar = null;
				// With zeroing on, the time becomes 00:00; with it off and a stored time of 9:30,
				// the new day also gets 9:30.
				if(_shouldZeroTime)
				{
					calendar = new GregorianCalendar(year, month, day);
				}
				else
				{
					calendar = new GregorianCalendar(year, month, day, date.getHours(), date.getMinutes());
				}

				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);

				// A pick before the minimum is replaced by the minimum calendar and a short toast
				// shows. The maximum check runs next, so if the min lies after the max, the max
				// wins.
				if (_displayDateStart != null && calendar.before(_displayDateStart))
				{
					calendar = _displayDateStart;
					Toast.makeText(getContext().getApplicationContext(), MinDateExceeded, Toast.LENGTH_SHORT).show();
				}

				if (_displayDateEnd != null && calendar.after(_displayDateEnd))
				{
					calendar = _displayDateEnd;
					Toast.makeText(getContext().getApplicationContext(), MaxDateExceeded, Toast.LENGTH_SHORT).show();
				}

				setDate(calendar.getTime());

				if (_selectedChanged != null)
				{
					_selectedChanged.selectedChanged();
				}

				// The returned list is not used here; the call refreshes the error shown on the
				// button.
				getValidationInfo();

			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			return true;
		}
	};

	/**
	 * A random id made once per instance and returned by getObjectId.
	 */
	private final UUID _guid = UUID.randomUUID();

	@Override
	public UUID getObjectId()
	{
		return _guid;
	}

	private IControl.OnVisibleChanged _visibleChanged = null;

	private Unit _minHeight = null;
	private Unit _minWidth = null;

	/**
	 * Holds whatever setValue stores; the date itself lives in _date, not here.
	 */
	private Object _value = null;

	private IControl.OnEnabledChanged _enabledChanged = null;

	/**
	 * Validation is rerun on every focus change; its error is shown while the view has focus and
	 * hidden when focus leaves.
	 */
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		try
		{
			getValidationInfo();

			if (!gainFocus)
			{
				_controlExtension.hideError();
			}
			else
			{
				_controlExtension.showError();
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * Closes the dialog without touching the stored date.
	 */
	private final ZallaTia.Controls.Dialog.OnClickListener _cancelListener = new ZallaTia.Controls.Dialog.OnClickListener()
	{
		@Override
		public boolean onClick(View v)
		{
			_shownDialog = false;
			_dialog.dismiss();
			return true;
		}
	};

	/**
	 * Opens the dialog on the stored date, or on the present moment when there is none.
	 */
	private final View.OnClickListener _dateSelectListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				Calendar newCalendar = new GregorianCalendar();

				if (_date != null)
				{
					// The picker gets the stored calendar itself, not a copy.
					newCalendar = _date;
				}

				if (_dialog == null)
				{
					_dialog = createDialog(newCalendar);
					// The title is set here because the picker's init ran inside createDialog,
					// while _dialog was still null and handleDateChanged did nothing.
					handleDateChanged(newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DATE));
				}
				else
				{
					_datePicker.updateDate(newCalendar);
				}

				_dialog.show();
				_shownDialog = true;
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};

	private final View.OnClickListener _clearClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			setDate(null);
		}
	};

	/**
	 * The icon is enabled only when the view is enabled, a date is set and clearing is allowed.
	 */
	private void updateClearButton()
	{
		boolean enabled = isEnabled();
		if (enabled)
		{
			enabled = (getDate() != null && _canBeNull);
		}
		_clearButton.setEnabled(enabled);
	}

	/**
	 * Pixel sizes scaled by DisplayMeasure, computed once when the class loads.
	 */
	private static final int MinWidth = DisplayMeasure.getInstance().scalePixelLength(100);
	private static final int Height = DisplayMeasure.getInstance().scalePixelLength(37);
	private static final int ClearButtonLeftPadding = DisplayMeasure.getInstance().scalePixelLength(2);

	/**
	 * Dialog and toast texts fetched from the Dictionary once when the class loads.
	 */
	private static final String SetButtonText = Dictionary.getInstance().translate("27f204cc-784a-4d25-9d09-322c130048ae", "Ustaw", ContextType.UserMessage);
	private static final String CancelButtonText = Dictionary.getInstance().translate("4d11c1df-0acd-4dcc-b08d-1b25ff10b8fd", "Anuluj", ContextType.UserMessage);
	private static final String SelectDateTitle = Dictionary.getInstance().translate("de48fc6d-d250-478d-a58b-20cfcf70d23e", "Ustaw datę", ContextType.UserMessage);
	private static final String MinDateExceeded = Dictionary.getInstance().translate("8fef38a2-3087-44e0-bcb7-b7af5b16a095", "Przekroczono datę minimalną.", ContextType.UserMessage);
	private static final String MaxDateExceeded = Dictionary.getInstance().translate("d527b42a-19cf-4c9d-bcde-d28a4364c788", "Przekroczono datę maksymalną.", ContextType.UserMessage);

	private void createButton(Context context)
	{
		_button = new Button(context);
		_button.setButtonStyle(ButtonStyle.GreyMini);

		// Weight 1.0 asks for the row's spare width, which leaves the clear icon at its own size.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		_button.setLayoutParams(layoutParams);

		_button.setHint(DateHint);
		_button.setMinWidth(MinWidth);
		_button.setHeight(Height);
	}

	/**
	 * The icon starts disabled and is enabled by updateClearButton once a clearable date exists.
	 */
	private void createClearButton(Context context)
	{
		_clearButton = new ImageView(context);
		_clearButton.setPadding(ClearButtonLeftPadding, 0, 0, 0);

		_clearButton.setEnabled(false);

		Drawable drawable = ButtonStyleFactory.createStateDrawable(context, R.drawable.del_act, R.drawable.del_unact_silver);
		_clearButton.setImageDrawable(drawable);
	}

	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(3);

	/**
	 * Protected so a subclass can build another dialog; it also assigns _datePicker, which the Set
	 * handler later reads.
	 */
	protected Dialog createDialog(Calendar newDate) throws Exception
	{
		Context context = getContext();

		Dialog.Builder builder = new Dialog.Builder(context);
		// Arguments go in day, month, year order here, while createDatePicker passes them to init
		// as year, month, day.
		_datePicker = createDatePicker(context, newDate.get(Calendar.DAY_OF_MONTH), newDate.get(Calendar.MONTH), newDate.get(Calendar.YEAR));

		builder.setContentView(_datePicker);
		builder.setActionButtonText(SetButtonText);
		builder.setActionButtonStyle(ButtonStyle.Blue);
		builder.setActionButtonListener(_dateSetListener);

		builder.setCancelButtonText(CancelButtonText);
		builder.setCancelButtonStyle(ButtonStyle.Grey);
		builder.setCancelButtonListener(_cancelListener);

		builder.setTitle(SelectDateTitle);
		builder.setTitleIcon(R.drawable.ico_dial_datepicker);

		Dialog dialog = builder.create();

		dialog.getContentLayout().setGravity(Gravity.CENTER);

		return dialog;
	}

	private DatePickerControl createDatePicker(Context context, int dayOfMonth, int monthOfYear, int year)
	{
		DatePickerControl datePickerControl = new DatePickerControl(context);
		// Registers _dateChanged so each scroll of the picker updates the dialog title.
		datePickerControl.init(year, monthOfYear, dayOfMonth, _dateChanged);

		datePickerControl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		datePickerControl.setPadding(Padding, Padding, Padding, Padding);

		return datePickerControl;
	}

	@Override
	public List<Binding> getBindings()
	{
		return _bindings;
	}

	/**
	 * Children are added button first and icon second, and the button becomes the view where
	 * validation errors appear.
	 */
	private void initialize(Context context)
	{
		setGravity(Gravity.CENTER_VERTICAL);

		initializeButtons(context);

		addView(_button);
		addView(_clearButton);

		_controlExtension.setValidationView(_button);

		_button.setOnClickListener(_dateSelectListener);
		_clearButton.setOnClickListener(_clearClickListener);

		setDialogMode(true);
	}

	private void initializeButtons(Context context)
	{
		createButton(context);
		createClearButton(context);
	}

	/**
	 * Asks the callback only when it is set and a date exists; otherwise returns null, adding
	 * nothing to the list.
	 */
	protected PropertyValidation getControlPropertyValidation() throws Exception
	{
		PropertyValidation controlPropertyValidation = null;
		PropertyValidation propertyValidation = null;
		Date objValue = getDate();

		if (_onControlValidation != null && objValue != null)
		{
			propertyValidation = _onControlValidation.validateControlProperty(this, "Date", objValue);
		}

		if (propertyValidation != null)
		{
			controlPropertyValidation = propertyValidation;
		}

		return controlPropertyValidation;
	}

	protected static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("2ef0f48f-62f8-4a9c-9df7-df24342fbc14", "Pole jest wymagane.", ContextType.UserMessage);
	protected static final String ControlValidationName = Dictionary.getInstance().translate("800504de-b036-4194-abdb-6fcd11a98225", "Wartość", ContextType.UserMessage);
	/**
	 * Null means not locked; once set, setRequired stops reaching the extension.
	 */
	protected Boolean _hardRequired = null;
	/**
	 * Always returns one entry: an error with the required message when no date is set, or else an
	 * empty ValidationInfo so the collection is never empty.
	 */
	private PropertyValidation getControlValidationInfo()
	{
		PropertyValidation controlValidationInfo = new PropertyValidation();
		controlValidationInfo.setPropertyName(ControlValidationName);
		List<ValidationInfo> validationInfoCollection = controlValidationInfo.getValidationInfoCollection();

		if (getDate() == null)
		{
			ValidationInfo validationInfo = new ValidationInfo();
			validationInfo.setValidationType(ValidationType.Error);
			validationInfo.setMessage(ControlRequirementErrorMessage);
			validationInfoCollection.add(validationInfo);
		}

		if (controlValidationInfo.getValidationInfoCollection().size() == 0)
		{
			validationInfoCollection.add(new ValidationInfo());
		}

		return controlValidationInfo;
	}

	private final ControlExtension _controlExtension;

	@Override
	public ControlExtension getControlExtension()
	{
		return _controlExtension;
	}

	/**
	 * Gathers validation, hands it to the extension and returns it.
	 */
	@Override
	public List<PropertyValidation> getValidationInfo() throws Exception
	{
		List<PropertyValidation> validationInfoCollection = new ArrayList<PropertyValidation>();

		boolean validInfoCollectionIsNull = true;

		// When hard-required, only the required check is added and the bindings are skipped.
		if (_hardRequired != null && _hardRequired)
		{
			PropertyValidation controlValidationInfo = getControlValidationInfo();

			if (controlValidationInfo != null)
			{
				validationInfoCollection.add(controlValidationInfo);
			}

			validInfoCollectionIsNull = true;
		}
		else if (_bindings == null)
		{
			validInfoCollectionIsNull = false;
		}
		else
		{
			for (Binding binding : _bindings)
			{
				// Bindings with no validated object contribute nothing.
				if (binding.getValidatedObject() == null)
				{
					continue;
				}

				PropertyValidation propertyValidation = binding.getValidation();

				if (propertyValidation != null)
				{
					validationInfoCollection.add(propertyValidation);
				}
			}
		}

		// The callback's result is appended last, after the required check or the binding results.
		PropertyValidation pv = getControlPropertyValidation();

		if (pv != null)
		{
			validationInfoCollection.add(pv);
			validInfoCollectionIsNull = true;
		}

		if (validInfoCollectionIsNull)
		{
			_controlExtension.setValidationInfoCollection(validationInfoCollection);
		}

		return validationInfoCollection;
	}

	@Override
	public boolean isDialogMode()
	{
		return _controlExtension.isDialogMode();
	}

	@Override
	public boolean isHideValidation()
	{
		return _controlExtension.isHideValidation();
	}

	@Override
	public boolean isRequired()
	{
		return _controlExtension.isRequired();
	}

	@Override
	public void onPropertyChange(String propertyName, Object value)
	{
		if (_propChangeHandler != null)
		{
			_propChangeHandler.firePropertyChange(propertyName, value);
		}
	}

	/**
	 * Turning nulls off while no date is set fills in the present moment, with hours and minutes
	 * cleared when zeroing is on, and shows it.
	 */
	public void setCanBeNull(boolean canBeNull)
	{
		_canBeNull = canBeNull;
		if(!_canBeNull && _date == null)
		{
			_date = new GregorianCalendar();
			_date.set(Calendar.SECOND, 0);
			_date.set(Calendar.MILLISECOND, 0);
			zeroCalendar(_date);
			updateDisplay();
		}
	}

	@Override
	public void setDialogMode(boolean dialogMode)
	{
		_controlExtension.setDialogMode(dialogMode);
	}

	public void setEms(int ems)
	{
		_button.setEms(ems);
	}

	/**
	 * Shows or hides the icon; whether it is enabled stays with updateClearButton.
	 */
	public void setEnableClear(boolean enableClear)
	{
		_clearButton.setVisible(enableClear);
	}

	/**
	 * The button follows the view's state, and the icon is recomputed so that disabling the view
	 * also disables it.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		_button.setEnabled(enabled);

		updateClearButton();

		try
		{
			if (_enabledChanged != null)
			{
				_enabledChanged.enabledChanged(enabled);
			}
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public void setEnableValidation(boolean enable)
	{
		_controlExtension.setValidationEnabled(enable);
	}

	/**
	 * setRequired runs before _hardRequired is assigned, because setRequired ignores its argument
	 * once _hardRequired is non-null; swapping the two lines would leave the extension's required
	 * flag unchanged. An earlier hard value is cleared first, so a second call applies too, and
	 * null clears the lock and leaves the field not required.
	 */
	@Override
	public void setHardRequired(Boolean required)
	{
		_hardRequired = null;
		setRequired(required != null && required);
		_hardRequired = required;
	}

	@Override
	public void setHideValidation(boolean hide)
	{
		_controlExtension.setHideValidation(hide);
	}

	@Override
	public void setLabelText(String labelText)
	{
		_controlExtension.setLabelText(labelText);
	}

	/**
	 * The bound is stored in its own calendar with seconds and milliseconds cleared; with zeroing
	 * on, the caller's Date also loses its hours and minutes.
	 */
	public void setMaxDate(Date maxDate)
	{
		if (_displayDateEnd == null)
		{
			_displayDateEnd = new GregorianCalendar();
		}

		zeroDate(maxDate);
		_displayDateEnd.setTime(maxDate);
		_displayDateEnd.set(Calendar.SECOND, 0);
		_displayDateEnd.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Same as setMaxDate, for the lower bound the Set handler checks first.
	 */
	public void setMinDate(Date minDate)
	{
		if (_displayDateStart == null)
		{
			_displayDateStart = new GregorianCalendar();
		}

		zeroDate(minDate);
		_displayDateStart.setTime(minDate);
		_displayDateStart.set(Calendar.SECOND, 0);
		_displayDateStart.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * The unit is kept for getMinHeightAsUnit and converted from dip to pixels for the view's
	 * minimum height.
	 */
	@Override
	public void setMinHeight(Unit value)
	{
		_minHeight = value;
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit value)
	{
		_minWidth = value;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	@Override
	public void setNotificationInfo(String notificationInfo)
	{
		_controlExtension.setNotificationInfo(notificationInfo);
	}

	@Override
	public void setOnControlValidation(OnControlValidation onControlValidation)
	{
		_onControlValidation = onControlValidation;
	}

	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged)
	{
		_enabledChanged = enabledChanged;
	}

	public void setOnSelectedChanged(OnSelectedChanged selectedChanged)
	{
		_selectedChanged = selectedChanged;
	}

	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged)
	{
		_visibleChanged = visibleChanged;
	}

	/**
	 * Ignored while a hard-required value is set, so only setHardRequired changes the flag then.
	 */
	@Override
	public void setRequired(boolean required)
	{
		if (_hardRequired == null)
		{
			_controlExtension.setRequired(required);
		}
	}

	@Override
	public void setValidationView(IControl validationView)
	{
		_controlExtension.setValidationView(validationView);
	}

	@Override
	public void setValue(Object value)
	{
		_value = value;
	}

	@Override
	public Object getValue()
	{
		return _value;
	}

	@Override
	public String getNotificationInfo()
	{
		return _controlExtension.getNotificationInfo();
	}

	private static final String DateHint = Dictionary.getInstance().translate("ce74d0c0-f4db-419a-8193-ab79815a6635", "Data", ContextType.UserMessage);

	/**
	 * Turns measured pixels back into dip: 111 px at density 1.5 rounds to 74.
	 */
	@Override
	public Unit getControlHeight()
	{
		int height = getMeasuredHeight();
		return new Unit(Math.round(height / DisplayMeasure.getInstance().getDensity()));
	}

	/**
	 * Returns null when the parent view is not an IControl.
	 */
	@Override
	public IControl getControlParent()
	{
		ViewParent parent = getParent();
		if(parent instanceof IControl)
		{
			return (IControl) parent;
		}
		return null;
	}

	@Override
	public Unit getControlWidth()
	{
		int width = getMeasuredWidth();
		return new Unit(Math.round(width / DisplayMeasure.getInstance().getDensity()));
	}

	public Date getDate()
	{
		if(_date != null)
		{
			return _date.getTime();
		}
		return null;
	}

	@Override
	public String getLabelText()
	{
		return _controlExtension.getLabelText();
	}

	public Date getMaxDate()
	{
		if(_displayDateEnd != null)
		{
			return _displayDateEnd.getTime();
		}
		return null;
	}

	public Date getMinDate()
	{
		if (_displayDateStart != null)
		{
			return _displayDateStart.getTime();
		}
		return null;
	}

	@Override
	public Unit getMinHeightAsUnit()
	{
		return _minHeight;
	}

	@Override
	public PropertyChangeHandler getPropertyHandler()
	{
		return _propChangeHandler;
	}

	@Override
	public IControl getValidationView()
	{
		return _controlExtension.getValidationView();
	}

	@Override
	public boolean isVisible()
	{
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public Unit getMinWidthAsUnit()
	{
		return _minWidth;
	}

	/**
	 * Called only when Set is pressed, not while the picker scrolls.
	 */
	private DatePickerControl.OnDateChangedListener _customDateChangedListener = null;
	public void setCustomOnDateChangedListener(DatePickerControl.OnDateChangedListener customOnDateChangedListener)
	{
		_customDateChangedListener = customOnDateChangedListener;
	}

	/**
	 * Fires on each scroll of the picker; errors go to ExceptionHandler instead of the picker.
	 */
	private final DatePickerControl.OnDateChangedListener _dateChanged = new DatePickerControl.OnDateChangedListener()
	{
		@Override
		public void onDateChanged(DatePickerControl view, int year, int monthOfYear, int dayOfMonth)
		{
			try
			{
				handleDateChanged(year, monthOfYear, dayOfMonth);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};

	/**
	 * Only the dialog title shows the picked day; the stored date waits for Set.
	 */
	protected void handleDateChanged(int year, int monthOfYear, int dayOfMonth) throws Exception
	{
		if (_dialog != null)
		{
			String displayText = getDisplayText(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime());
			_dialog.setWindowTitle(displayText);
		}
	}

	/**
	 * Called by setDate and setCanBeNull so the button text follows _date.
	 */
	private void updateDisplay()
	{
		String displayText = getDisplayText(getDate());
		_button.setText(displayText);
	}

	/**
	 * Returns null, not an empty string, when there is no date.
	 */
	private String getDisplayText(Date date)
	{
		String displayText = "";

		if (date != null)
		{
			displayText = DateFormatter.getInstance().formatDate(date);
		}
		else
		{
			displayText = null;
		}

		return displayText;
	}

	@Override
	public void addBinding(Binding binding)
	{
		_bindings.add(binding);
	}

	/**
	 * Each binding is cleared before the list is emptied, so none stays attached to this view.
	 */
	@Override
	public void clearBindings()
	{
		for (Binding binding : _bindings)
		{
			binding.clearBinding();
		}

		_bindings.clear();
	}

	/**
	 * Opens the dialog from code through the same path as a button tap.
	 */
	public void show()
	{
		if(_dateSelectListener != null)
		{
			_dateSelectListener.onClick(this);
		}
	}

	/**
	 * Focuses the view, which shows its error through onFocusChanged, then opens the picker by
	 * clicking the button.
	 */
	@Override
	public void onError()
	{
		setFocusableInTouchMode(true);
		requestFocus();
		_button.performClick();
	}

	@Override
	public void setVisible(boolean visible)
	{
		try
		{
			if(visible)
			{
				setVisibility(View.VISIBLE);
			}
			else
			{
				// GONE rather than INVISIBLE, so the hidden control takes no layout space.
				setVisibility(View.GONE);
			}

			if(_visibleChanged != null)
			{
				_visibleChanged.visibleChanged(visible);
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	/**
	 * With zeroing on, sets hour and minute to 0 on the given calendar and returns that same
	 * calendar.
	 */
	private Calendar zeroCalendar(Calendar calendar)
	{
		if(_shouldZeroTime)
		{
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
		}
		return calendar;
	}

	/**
	 * With zeroing on, changes the given Date in place and returns that same object.
	 */
	private Date zeroDate(Date date)
	{
		if(_shouldZeroTime)
		{
			date.setHours(0);
			date.setMinutes(0);
		}
		return date;
	}
}
