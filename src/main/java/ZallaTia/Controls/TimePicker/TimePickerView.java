/*
 * A time-selection control that shows the chosen time on a button, with an image button beside it
 * for clearing. Tapping the button opens a dialog holding a TimePickerControl, and the dialog
 * title follows the picker as it changes. The Set action turns the picker reading into an hour of
 * day and merges it into the stored date, or into the current moment when none is stored. It then
 * passes the result to setDate, which stores it, refreshes the text and the clear button, and
 * fires "Date" and "Value" property changes. Validation results come from a hard-required check or
 * from the bindings, plus an optional external validator, and are handed to the ControlExtension.
 */
package ZallaTia.Controls.TimePicker;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * Panel holding the time button and the clear button. The _shownDialog flag stops the dialog from
 * being opened twice until Set or Cancel resets it.
 */
public class TimePickerView extends Panel implements IBindingSupport, IValidationInfoSupport, IControlExtensionSupport
{
	/**
	 * Property name and error message used by getControlValidationInfo when a hard-required
	 * control has no time.
	 */
	protected static final String ControlValidationName = Dictionary.getInstance().translate("8c2af4a0-b436-4f29-bf8f-f67541e438a1", "Wartość", ContextType.UserMessage);
	protected static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("75c1b218-2db0-4193-9fc5-103f2615228c", "Pole jest wymagane.", ContextType.UserMessage);
	
	private static final String TimeHint = Dictionary.getInstance().translate("cb392a63-7b30-439b-8a9a-5504adccaf20","Czas", ContextType.UserMessage);
	/**
	 * Pixel sizes scaled through DisplayMeasure: the button's minimum width and height, and the
	 * picker's padding on all four sides.
	 */
	private static final int MinWidth = DisplayMeasure.getInstance().scalePixelLength(55);
	private static final int Height = DisplayMeasure.getInstance().scalePixelLength(37);
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(3);
	/**
	 * Used only when _forceDisplay24Hour is set; otherwise DateFormatter chooses the time format.
	 */
	private static final SimpleDateFormat _hours24Format = new SimpleDateFormat("HH:mm");
	private static final int ClearButtonLeftPadding = DisplayMeasure.getInstance().scalePixelLength(2);
	
	private static final String SetButtonText = Dictionary.getInstance().translate("83603ea6-d691-4d6f-9d7f-adfd662309b1","Ustaw",ContextType.UserMessage);
	private static final String CancelButtonText = Dictionary.getInstance().translate("bd2044b5-69c9-4526-b3c1-04147a64b8fd","Anuluj",ContextType.UserMessage);
	private static final String SelectTimeTitle = Dictionary.getInstance().translate("a9d472ce-c0de-4aa0-82ad-4ef0594826a7","Ustaw czas",ContextType.UserMessage);
	
    private Button _button;
    private boolean _canBeNull = true;
    /**
     * Holds the selected time, or null when nothing is chosen; getDate, getTime and getDisplayDate
     * all read from it.
     */
    private Calendar _date;
    private Dialog _dialog;
    private boolean _forceDisplay24Hour;
    private boolean _is24Hour;
    /**
     * True while the dialog is open. createTimePickerControl does nothing while it is set.
     */
    private boolean _shownDialog = false;
    /**
     * Assigned by createDialog; the reuse path and the Set listener both rely on it being built
     * first.
     */
    private TimePickerControl _timePicker;
    private ImageView _clearButton;

    public TimePickerView(Context context)
    {
        super(context);
        _date = null;
        _forceDisplay24Hour = false;
        _shownDialog = false;
        _controlExtension = new ControlExtension(context, this);
        initialize(context);
    }

    public TimePickerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _date = null;
        _forceDisplay24Hour = false;
        _shownDialog = false;
        _controlExtension = new ControlExtension(context, this);
        initialize(context);
    }
    
    /**
     * Opens the dialog unless it is already showing. On the first call it builds the dialog and
     * sets its title through handleTimeChanged; on later calls it reloads the existing picker. The
     * starting time comes from _date, or from the current time when _date is null. Any exception
     * goes to ExceptionHandler.
     */
    private void createTimePickerControl(){
    	try
    	{
	    	if (!_shownDialog)
	        {
	    		Calendar date = new GregorianCalendar();
	            if (_date != null)
	                date = _date;
	            // 24-hour view is chosen when it is forced or when DateFormatter reported a
	            // 24-hour locale at initialize.
	            boolean is24Hour = _forceDisplay24Hour;
	            if (!is24Hour)
	                is24Hour = _is24Hour;
	            int hour = date.get(Calendar.HOUR_OF_DAY);
	            int minute = date.get(Calendar.MINUTE);
	            
	            if (_dialog == null)
	            {
	                _dialog = createDialog(hour, minute, is24Hour);
	                this.handleTimeChanged(hour, minute);
	            }
	            else
	            {
	                _timePicker.setIs24HourView(is24Hour);
	                _timePicker.setCurrentHour(hour);
	                _timePicker.setCurrentMinute(minute);
	            }

	            _dialog.show();

	            _shownDialog = true;
	        }
    	}
    	catch(Exception e)
    	{
    		ExceptionHandler.handleException(e);
    	}
    	
    }
    
    /**
     * Builds a Date for today with the given hour and minute, formats it with getDisplayText and
     * shows it as the dialog title. For example, 14 and 5 under forced 24-hour display give
     * "14:05".
     */
    protected void handleTimeChanged(int hour, int minute) throws Exception{
    	 
    	 Date displayedTime = new Date();
    	 displayedTime.setHours(hour);
    	 displayedTime.setMinutes(minute);
    	 String timeText = getDisplayText(displayedTime);
         if (_dialog != null)
        	 _dialog.setWindowTitle(timeText);
    }
    
    /**
     * Returns null for a null time, which leaves the button showing its hint; otherwise formats
     * with HH:mm when forced, or with DateFormatter.
     */
    private String getDisplayText(Date time)
    {
        if (time != null)
        {
            if (_forceDisplay24Hour)
            {
                return _hours24Format.format(time);
            }
            return DateFormatter.getInstance().formatTime(time);
        }
        return null;
    }
    
    /**
     * Receives the "Date" and "Value" notifications sent from setDate.
     */
    private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);

    
    //region Binding Support
    
    private final List<Binding> _bindings = new ArrayList<Binding>();

    public void addBinding(Binding binding)
    {
        _bindings.add(binding);
    }

    /**
     * Each binding is released with clearBinding before the list is emptied, so no binding stays
     * attached.
     */
    public void clearBindings()
    {
        for(Binding binding : _bindings)
        {
            binding.clearBinding();
        }
        _bindings.clear();
    }

    /**
     * The weight of 1 lets the button take the width left over beside the clear button. Its hint
     * shows whenever updateDisplay sets null text.
     */
    private void createButton(Context context)
    {
        _button = new Button(context);
        _button.setButtonStyle(ButtonStyle.GreyMini);
        _button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        _button.setHint(TimeHint);
        _button.setMinWidth(MinWidth);
        _button.setHeight(Height);
    }
    
    /**
     * Starts disabled; updateClearButton enables it later. The state drawable switches between the
     * active and inactive delete images.
     */
    private void createClearButton(Context context)
    {
    	_clearButton = new ImageView(context);
    	_clearButton.setPadding(ClearButtonLeftPadding, 0, 0, 0);
    	_clearButton.setEnabled(false);

        Drawable stateDrawAction = ButtonStyleFactory.createStateDrawable(context, R.drawable.del_act, R.drawable.del_unact_silver);
        _clearButton.setImageDrawable(stateDrawAction);
    }

    
    /**
     * Builds the dialog with Set and Cancel buttons and, as a side effect, stores the new picker
     * in _timePicker.
     */
    protected Dialog createDialog(int hour, int minute, boolean is24Hour) throws Exception
    {
        Context context = getContext();
        
        Dialog.Builder builder = new Dialog.Builder(context);

        _timePicker = createTimePicker(context, hour, minute, is24Hour);
        builder.setContentView(_timePicker);
        builder.setActionButtonText(SetButtonText);
        builder.setActionButtonStyle(ButtonStyle.Blue);
        builder.setActionButtonListener(_timeSetListener);
        
        builder.setCancelButtonText(CancelButtonText);
        builder.setCancelButtonStyle(ButtonStyle.Grey);
        builder.setCancelButtonListener(_cancelListener);

        builder.setTitle(SelectTimeTitle);
        builder.setTitleIcon(R.drawable.ico_dial_timepicker);
        
        Dialog dialog = builder.create();
        dialog.getContentLayout().setGravity(Gravity.CENTER);
        return dialog;
    }

    private TimePickerControl createTimePicker(Context context, int initialHour, int intialMinute, boolean is24Hour)
    {
        TimePickerControl timePicker = new TimePickerControl(context);
        timePicker.setIs24HourView(is24Hour);
        timePicker.setCurrentHour(initialHour);
        timePicker.setCurrentMinute(intialMinute);
        timePicker.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        timePicker.setPadding(Padding,Padding,Padding,Padding);
        // Each change in the picker updates the dialog title through _timeChangedListener.
        timePicker.setOnTimeChangedListener(_timeChangedListener);
        return timePicker; 
    }

    public List<Binding> getBindings()
    {
        return _bindings;
    }
    
    // endregion Binding Support
    
    //region IControlExtension Support
    private final ControlExtension _controlExtension;
    
    @Override
    public ControlExtension getControlExtension() {
        return _controlExtension;
    }

	/**
	 * Converts measured pixels to density-independent units and rounds. For example, 111 px at
	 * density 3 gives 37.
	 */
	public Unit getControlHeight() 
	{
        return new Unit(Math.round(this.getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}

	/**
	 * Returns null when the parent view is not an IControl.
	 */
	public IControl getControlParent() {
        ViewParent parentView = this.getParent();

        if (parentView instanceof IControl) {
            return (IControl) parentView;
        }

        return null;
	}
	
	/**
	 * Runs the external validator on property "Date" only when one is set and a time is stored;
	 * otherwise returns null.
	 */
	protected PropertyValidation getControlPropertyValidation() throws Exception
	{
		Date controlVal = getDate();
        if (_onControlValidation != null && controlVal != null)
        {
        	return _onControlValidation.validateControlProperty(this, "Date", controlVal);
        }
        return null;
	}

	// Basic Validation
	private PropertyValidation getControlValidationInfo()
	{
	    PropertyValidation controlValidation = new PropertyValidation();
	    controlValidation.setPropertyName(ControlValidationName);
	
	    List<ValidationInfo> msgCollection = controlValidation.getValidationInfoCollection();
	
	    Date time = getTime();
	
	    if (time == null) 
	    {
	        ValidationInfo validationInfo = new ValidationInfo();
	        validationInfo.setValidationType(ValidationType.Error);
	        validationInfo.setMessage(ControlRequirementErrorMessage);
	        msgCollection.add(validationInfo);
	    }
	
	    if (controlValidation.getValidationInfoCollection().size() == 0) 
	    {
	        ValidationInfo validationInfo = new ValidationInfo();
	        msgCollection.add(validationInfo);
	    }
	
	    return controlValidation;
	}

	public Unit getControlWidth() {
	        return new Unit(Math.round(this.getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
	    }
	
    public Date getDate()
    {
        if (_date != null)
        {
            return _date.getTime();
        }
        return null;
    }
    
    /**
     * Returns the internal Calendar itself, so changes made to it change the control's time
     * without any display refresh or notification.
     */
    public Calendar getDisplayDate()
    {
    	return _date;
    }

    public boolean getForceDisplay24Hour()
    {
        return _forceDisplay24Hour;
    }

    public String getLabelText() {
        return _controlExtension.getLabelText();
    }

    private Unit _minHeight = null;

    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    private Unit _minWidth = null;

    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    public String getNotificationInfo() {
        return _controlExtension.getNotificationInfo();
    }

    private final UUID _guid = UUID.randomUUID();

    public UUID getObjectId() {
        return _guid;
    }
    
    public PropertyChangeHandler getPropertyHandler()
    {
    	return _propertyChangeHandler;
    }
    
    public Date getTime()
    {
        if (_date != null)
        {
            return _date.getTime();
        }
        return null;
    }

    private IControl.OnVisibleChanged _visibleChanged = null;

    /**
     * Hard-required controls get only the basic check; all others collect validations from
     * bindings that have a validated object. The external validator's result is appended in both
     * cases. Because _bindings is never null, finalHandled ends up true on every path, and the
     * extension always receives the list, even when it is empty.
     */
    public List<PropertyValidation> getValidationInfo() throws Exception
    {
        List<PropertyValidation> baseCollection = new ArrayList<PropertyValidation>();
        
        boolean finalHandled = false;

        if(_hardRequired != null && _hardRequired)
        {
            PropertyValidation basicValidation = getControlValidationInfo();

            if (basicValidation != null)
            {
                baseCollection.add(basicValidation);
            }
            finalHandled = true;
        }
        else
        {
            if (_bindings != null)
            {
                for (Binding binding : _bindings)
                {
                    if (binding.getValidatedObject() != null)
                    {
                        PropertyValidation collection = binding.getValidation();

                        if (collection != null)
                        {
                            baseCollection.add(collection);
                        }

                    }
                }
                finalHandled = true;
            }
        }
        
        PropertyValidation controlVal = getControlPropertyValidation();
        
        if(controlVal != null)
        {
        	baseCollection.add(controlVal);
        	finalHandled = true;
        }
        
        if(finalHandled)
        {
            _controlExtension.setValidationInfoCollection(baseCollection);
        }

        return baseCollection;
    }

	public IControl getValidationView() {
		return this._controlExtension.getValidationView();
	}

    private Object _value = null;

    public Object getValue() {
        return _value;
    }

	/**
	 * The buttons must exist before they are added and wired. The validation view is the time
	 * button, so errors are shown against it.
	 */
	private void initialize(Context context)
    {
        setGravity(Gravity.CENTER_VERTICAL);

        initializeButtons(context); 
        this.addView(_button);
        this.addView(_clearButton);

        _controlExtension.setValidationView(_button);

        _button.setOnClickListener(_timeSelectListener);
        _clearButton.setOnClickListener(_clearClickListener);

        _is24Hour = DateFormatter.getInstance().is24Hour();
        setDialogMode(true);
    }

    private void initializeButtons(Context context)
    {
        createButton(context);
        createClearButton(context);
    }

	public boolean isDialogMode() {
		return _controlExtension.isDialogMode();
	}

	public boolean isHideValidation() {
		return _controlExtension.isHideValidation();
	}

	public boolean isRequired() {
		return _controlExtension.isRequired();
	}

	public boolean isVisible() {
		return getVisibility() == VISIBLE;
	}

	/**
	 * Opens the dialog, takes focus and then clicks the picker. _timePicker must already have been
	 * created by the dialog step.
	 */
	public void onError()
	{
		this.createTimePickerControl();
	    this.setFocusableInTouchMode(true);
	    this.requestFocus(); 
	    
	    this._timePicker.performClick();
	}

	/**
	 * Recomputes validation on every focus change, then shows errors on gain and hides them on
	 * loss.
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
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	//endregion
	
	//region Listeners
	private final ZallaTia.Controls.Dialog.OnClickListener _timeSetListener = new ZallaTia.Controls.Dialog.OnClickListener()
    {
    	// Reads the picker, converts the hour, and builds the new date on top of the stored one.
    	// It resets _shownDialog but does not dismiss the dialog itself; it returns true to the
    	// Dialog.
    	public boolean onClick(View v) 
        { 
            try
            {
            	_shownDialog = false;
                Date value = getDate();
                Calendar data = new GregorianCalendar();

                int hour = _timePicker.getCurrentHour();
                int minute =  _timePicker.getCurrentMinute();
                
                if (!_is24Hour && !_forceDisplay24Hour){
                	
                	boolean isAm = _timePicker.isAm();
                	
                	// Converts the picker's 12-hour reading to HOUR_OF_DAY. 12 AM becomes 0 and 12
                	// PM stays 12. Any other PM hour gains 12 (3 PM gives 15), and other AM hours
                	// are kept. This runs only when neither _is24Hour nor
                	// _forceDisplay24Hour is set.
                	if (hour == 12){
                		if (!isAm)
                			hour = 12;
                		else
                			hour = 0;
                	}else{
                		if (!isAm)
                			hour +=  12;
                	}
                	
                }
                
                // With no stored date, the calendar keeps today's date and only its time fields
                // are replaced.
                if (value != null){
                	data.setTime(value);
                }
                
                // For example, 7:30 PM in 12-hour mode gives hour 19, so the time becomes
                // 19:30:00.000.
                data.set(GregorianCalendar.SECOND, 0);
                data.set(GregorianCalendar.MILLISECOND, 0);
                data.set(GregorianCalendar.HOUR_OF_DAY, hour);
                data.set(GregorianCalendar.MINUTE, minute);
                Date dateValue = data.getTime();
                setDate(dateValue);

                // Listeners are notified only after setDate has stored the value and fired
                // property changes.
                if(_selectedChanged != null){
                	_selectedChanged.selectedChanged();
                }
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }

            return true;
        }
    };
    
    private OnControlValidation _onControlValidation;

    public void setOnControlValidation(OnControlValidation value)
    {
    	_onControlValidation = value;
    }
    
    public void onPropertyChange(String propertyName, Object value){
    	if (this._propertyChangeHandler != null)
    		this._propertyChangeHandler.firePropertyChange(propertyName, value);
    }

	/**
	 * When null is not allowed and no time is stored, fills in the current hour and minute with
	 * seconds and milliseconds zeroed. The day is moved to 1970-01-01 if zeroing is on. It
	 * refreshes the text but fires no property change.
	 */
	public void setCanBeNull(boolean canBeNull)
	{
		this._canBeNull = canBeNull;
		
		if (!_canBeNull && this._date == null){
			this._date = new GregorianCalendar();
			this._date.set(GregorianCalendar.SECOND, 0);
            this._date.set(GregorianCalendar.MILLISECOND, 0);
            zeroCalendar(this._date);
			updateDisplay();
		}
		updateClearButton();
	}
	
	/**
	 * A null value clears the time. A non-null value is first passed through zeroDate, which
	 * alters the caller's Date in place, and is then copied into _date. "Date" is fired with the
	 * passed Date and "Value" with the Calendar, or null.
	 */
	public void setDate(Date value)
    {
        if (value != null)
        {
            if (_date == null)
            {
                _date = new GregorianCalendar();
                _date.set(GregorianCalendar.SECOND, 0);
                _date.set(GregorianCalendar.MILLISECOND, 0);
            }
            zeroDate(value);
            _date.setTime(value);    
        }
        else
        {
            _date = null;
        }
        updateDisplay();
        updateClearButton();
        onPropertyChange("Date", value);
        onPropertyChange("Value", _date);
    }

	public void setDialogMode(boolean value)
	{
		this._controlExtension.setDialogMode(value);
		
	}

	public void setEms(int value)
	{
		 _button.setEms(value);
	}
	
	/**
	 * Changes the clear button's visibility; whether it is enabled is still decided by
	 * updateClearButton.
	 */
	public void setEnableClear(boolean value)
	{
		this._clearButton.setVisible(value);
	}
	
	/**
	 * The clear button is re-evaluated because it depends on this control's enabled state.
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
                _enabledChanged.enabledChanged(enabled);
        }
        catch (Exception e)
        {
        	ExceptionHandler.handleException(e);
        }
	}

	public void setEnableValidation(boolean value)
	{
		this._controlExtension.setValidationEnabled(value);
	}
	
	/**
	 * Affects later dialog opens, title text and the Set conversion; the text already on the
	 * button is not reformatted.
	 */
	public void setForceDisplay24Hour(boolean value)
    {
        _forceDisplay24Hour = value;
    }
	
	/**
	 * Null means no lock. When it is true, getValidationInfo applies the basic required check
	 * instead of the bindings.
	 */
	protected Boolean _hardRequired = null;
	/**
	 * setRequired runs after an earlier hard value is cleared, so a second call applies too, and
	 * null clears the lock and leaves the field not required. Once _hardRequired is non-null,
	 * later setRequired calls no longer reach the extension.
	 */
	public void setHardRequired(Boolean hardRequired) {
        this._hardRequired = null;
        this.setRequired(hardRequired != null && hardRequired);
        this._hardRequired = hardRequired;
    }

	public void setHideValidation(boolean value)
	{
		_controlExtension.setHideValidation(value);
	}

	public void setLabelText(String value)
	{
		 _controlExtension.setLabelText(value);	
	}

	/**
	 * The value must be non-null; its length is treated as dp and converted to pixels.
	 */
	public void setMinHeight(Unit value) 
	{
        _minHeight = value;
    	this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	public void setMinWidth(Unit value) 
	{
        _minWidth = value;
    	this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	public void setNotificationInfo(String value) {
        _controlExtension.setNotificationInfo(value);
	}

	private IControl.OnEnabledChanged _enabledChanged = null;
	public void setOnEnabledChanged(IControl.OnEnabledChanged value) {
		this._enabledChanged = value;
	}

	private OnSelectedChanged _selectedChanged = null;
	public void setOnSelectedChanged(OnSelectedChanged value){
		this._selectedChanged = value;
	}
	
	public void setOnVisibleChanged(IControl.OnVisibleChanged value) {
		this._visibleChanged = value;
	}
	
	/**
	 * Ignored while _hardRequired is non-null, so the hard setting cannot be overridden.
	 */
	public void setRequired(boolean value) {
		if(_hardRequired == null)
		{
			_controlExtension.setRequired(value);
		}
        
    }

	public void setValidationView(IControl value) {
		_controlExtension.setValidationView(value);
	}
	
	/**
	 * Overloads are chosen by static type. A Date typed as Object goes to setValue(Object), which
	 * only stores _value and does not change the time.
	 */
	public void setValue(Date value){
		this.setDate(value);
	}

	public void setValue(Object value) {
	 	this._value = value;
	}

	/**
	 * GONE removes the control from layout, not just from sight; the visibility listener is told
	 * the new state.
	 */
	public void setVisible(boolean value)
	{
		try
        {
          if(value)
              this.setVisibility(VISIBLE);
          else
              this.setVisibility(GONE);
          
          if(_visibleChanged != null)
              _visibleChanged.visibleChanged(value);
        }
        catch (Exception e)
        {
        	ExceptionHandler.handleException(e);
        }
	}
	
	/**
	 * Dismisses the dialog and discards the picker's value, leaving the stored time unchanged.
	 */
	private final ZallaTia.Controls.Dialog.OnClickListener _cancelListener = new ZallaTia.Controls.Dialog.OnClickListener()
    {
    	public boolean onClick(View v) 
        { 
            _dialog.dismiss();
            _shownDialog = false;
            return true;
        }
    };
    
    private final OnClickListener _timeSelectListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
		   createTimePickerControl();
			
		}
	};
    
    /**
     * Clears the time through setDate, so the text, the clear button and the property
     * notifications all update.
     */
    private final OnClickListener _clearClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			setDate(null);
		}
	};
	
	/**
	 * Enabled only when the control is enabled, a time is stored and null is allowed. For example,
	 * with setCanBeNull(false) it stays disabled.
	 */
	private void updateClearButton(){
		boolean clearEnabled = isEnabled();
		if (clearEnabled){
			clearEnabled = getDate() != null && _canBeNull;
		}
		_clearButton.setEnabled(clearEnabled);
	}
	
	private void updateDisplay(){
		String display = getDisplayText(getTime());
		_button.setText(display);
	}
	
	/**
	 * Keeps the dialog title in step with the picker while the user scrolls.
	 */
	private TimePickerControl.OnTimeChangedListener _timeChangedListener = new TimePickerControl.OnTimeChangedListener() 
	{
		@Override
		public void onTimeChanged(TimePickerControl view, int hour, int minute) {
			 try{
            	 handleTimeChanged(hour, minute);
            }catch(Exception e){
            	ExceptionHandler.handleException(e);
            } 
		}
	};
	
	private boolean _shouldZeroDate = true;
	public void setShouldZeroDate(boolean value)
	{
		_shouldZeroDate = value;
	}
	
	/**
	 * Uses Date's year offset from 1900 with a zero-based month: year 70, month 0 and day 1 make
	 * 1970-01-01 while keeping the time of day. This changes the passed object.
	 */
	private void zeroDate(Date date){
		if (_shouldZeroDate && date != null){
			date.setYear(70);
			date.setMonth(0);
			date.setDate(1);
		}
	}
	
	/**
	 * Sets only year, month and day to 1970-01-01; the hour, minute and other time fields stay as
	 * they are.
	 */
	private void zeroCalendar(Calendar date){
		if (_shouldZeroDate)
			date.set(1970,0,1);
	}
	//endregion
}
