/*
 * Renders a date or time field as a button that shows the formatted value or a grey placeholder,
 * next to a clear icon, and edits the value in a dialog built around a RangeViewFactory form. A
 * click opens the dialog, which is created on first use and seeded with the current value or the
 * current moment. The factory reports each change so the dialog title can follow, and Set copies
 * the factory's calendar back into the control, fires "Date" and "DateString" property changes,
 * recomputes validation and notifies the selection listener. setFormat decides which calendar
 * fields are reset whenever a value is stored, and it forces the dialog to be rebuilt. The hard
 * setters lock the enabled, visible and required states, and validation either checks only that a
 * value is present or collects results from the attached bindings.
 */
package ZallaTia.Controls.DateTime;

import ZallaTia.Common.DateFormatter;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlExtensionSupport;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnControlValidation;
import ZallaTia.Common.SpannableTextUtils;
import ZallaTia.Common.TimeDateFormat;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.IBindingSupport;
import ZallaTia.Common.Validation.IValidationInfoSupport;
import ZallaTia.Common.Validation.PropertyChangeHandler;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Controls.Buttons.Button;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.Buttons.ButtonStyleFactory;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.DateTime.Factory.OnDateTimeChanged;
import ZallaTia.Controls.DateTime.Factory.RangeViewFactory;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Controls.ImageView;
import ZallaTia.Controls.R;
import ZallaTia.Controls.VerticalSpacer;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class DateTimePicker extends LinearLayout implements IBindingSupport,
        IValidationInfoSupport, IControlExtensionSupport {

    /**
     * Width of the button in ems for Date and Time formats; getEms picks LongEms instead for
     * TimeDate, because the combined text is longer.
     */
    private final static int Ems = 6;
    private final static int LongEms = 8;
    /**
     * Display texts are resolved once, when the class loads, through Dictionary.translate with a
     * key, a fallback text and a context, so a later language change does not affect them.
     */
    private final static String ControlValidationName = Dictionary
            .getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169",
                    "Warto\u015b\u0107", ContextType.UserMessage);
    private final static String ControlRequirementErrorMessage = Dictionary
            .getInstance().translate(
                    "6969f9d2-c848-4876-b56d-9486dd8aaf14",
                    "Brak wymaganej warto\u015bci dla daty.",
                    ContextType.UserMessage);
    private final static String SetButtonText = Dictionary.getInstance()
            .translate("27f204cc-784a-4d25-9d09-322c130048ae", "Ustaw",
                    ContextType.UserMessage);
    private final static String CancelButtonText = Dictionary.getInstance()
            .translate("4d11c1df-0acd-4dcc-b08d-1b25ff10b8fd", "Anuluj",
                    ContextType.UserMessage);
    private final static String SelectDateTitle = Dictionary.getInstance()
            .translate("de48fc6d-d250-478d-a58b-20cfcf70d23e", "Ustaw dat\u0119",
                    ContextType.UserMessage);
    /**
     * Grey used for the placeholder texts, so an empty field looks different from one that holds a
     * value.
     */
    private final static int NoDateTextColor = Color.rgb(102, 102, 102);
    private final static SpannableString DateAndTimeText;
    private final static SpannableString DateText;
    private final static SpannableString TimeText;
    private final static int LeftPadding;
    private final static int HPadding;
    private final static int Background;

    static {
        // Placeholder texts are built once as spannables with the grey colour already applied, and
        // getDefaultText shares them among all instances.
        DateAndTimeText = new SpannableString(
                Dictionary.getInstance().translate(
                        "75774818-248b-4afa-9ee1-e4a92c28b3b7", "Data i czas",
                        ContextType.UserMessage));
        SpannableTextUtils.setupTextColor(DateAndTimeText, NoDateTextColor);
        DateText = new SpannableString(
                Dictionary.getInstance().translate(
                        "eb35e76f-8702-44af-876f-3d9c651f3c5d", "Data",
                        ContextType.UserMessage));
        SpannableTextUtils.setupTextColor(DateText, NoDateTextColor);

        TimeText = new SpannableString(
                Dictionary.getInstance().translate(
                        "e9329251-13a2-4126-9b1c-031dc4ffadb7", "Czas",
                        ContextType.UserMessage));
        SpannableTextUtils.setupTextColor(TimeText, NoDateTextColor);
        // Extra padding is given in scaled pixels via DisplayMeasure, so the spacing is the same
        // on screens of different density.
        LeftPadding = DisplayMeasure.getInstance().scalePixelLength(8);
        HPadding = DisplayMeasure.getInstance().scalePixelLength(5);
        Background = Color.rgb(242, 243, 244);
    }

    /**
     * Current value, or null when no date is set; setCalendar and setDateTime keep it reduced by
     * zeroCalendar to the fields the format uses.
     */
    private Calendar _dateTime = null;
    /**
     * The bounds are pushed to the factory only when the dialog opens, in handleDateSelect, so
     * changing them while the dialog is shown has no effect until it is opened again.
     */
    private Date _dateTimeMax = null;
    private Date _dateTimeMin = null;
    private Unit _minHeight = null;
    private Unit _minWidth = null;
    /**
     * Fixed identity for this control instance, returned by getObjectId.
     */
    private final UUID _guid = UUID.randomUUID();
    private final RangeViewFactory _factory;
    private Button _dateSelect;
    /**
     * Holds an arbitrary object for setValue and getValue; it is separate from the date value and
     * is never read by the date logic.
     */
    private Object _value = null;
    private OnSelectedChanged _selectedChanged;
    private IControl.OnEnabledChanged _enabledChanged = null;
    private IControl.OnVisibleChanged _visibleChanged = null;




    private final PropertyChangeHandler _propChangeHandler = new PropertyChangeHandler(
            this);
    private final List<Binding> _bindings = new ArrayList<Binding>();
    private Dialog _dialog;
    private LinearLayout _dialogBottomLayout;
    private VerticalSpacer _dialogBottomSpacer;
    /**
     * Set by setFormat: _shouldZeroDate resets year, month and day for Time, and _shouldZeroTime
     * resets hour and minute for Date.
     */
    private boolean _shouldZeroDate;
    private boolean _shouldZeroTime;
    private final OnClickListener _dateSelectClicked = new OnClickListener() {

        @Override
        public void onClick(View view) {
            // Every click goes through handleDateSelect, which ignores clicks while the dialog is
            // already shown.
            handleDateSelect(true);
        }

    };
    private final ZallaTia.Controls.Dialog.OnClickListener _dateSetListener = new ZallaTia.Controls.Dialog.OnClickListener() {

        @Override
        public boolean onClick(View view) {
            // Set commits the factory's calendar into the control; the listener returns true after
            // handling.
            handleDateSelected();
            return true;
        }
    };
    /**
     * Guards against opening the dialog twice; Set and Cancel both clear it.
     */
    private boolean _shownDialog = false;
    private final ZallaTia.Controls.Dialog.OnClickListener _cancelListener = new ZallaTia.Controls.Dialog.OnClickListener() {
        @Override
        public boolean onClick(View view) {
            // Cancel only closes the dialog and leaves the stored value unchanged, so edits made
            // in the form are discarded.
            _shownDialog = false;
            _dialog.dismiss();
            return true;
        }
    };
    private final OnDateTimeChanged _dateTimeChanged = new OnDateTimeChanged() {

        @Override
        public void changed(Calendar dateTime) {
            try {
                handleDateTimeChanged(dateTime);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };
    /**
     * A non-null hard value locks the matching state: setEnabled, setVisible and setRequired
     * return early while it is set.
     */
    private Boolean _hardEnabled = null;
    private Boolean _hardVisible = null;
    private Boolean _hardRequired = null;
    private ImageView _clearButton;
    private View.OnClickListener _clearButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handleClearButtonClicked();
        }
    };
    private TimeDateFormat _format;

    /**
     * Order matters: initialize calls setFormat, which uses _factory, and it calls setDialogMode
     * on _controlExtension, so both must exist before initialize runs.
     */
    public DateTimePicker(Context context) throws LibraryException {
        super(context);
        _controlExtension = new ControlExtension(context, this);
        _factory = new RangeViewFactory(context, _dateTimeChanged, null);
        initialize(context);
    }

    @Override
    public void addBinding(final Binding binding) {
        _bindings.add(binding);
    }

    @Override
    public void clearBindings() {
        // Each binding is detached before the list is emptied, so none keeps a reference to this
        // control.
        for (Binding binding : _bindings) {
            binding.clearBinding();
        }
        _bindings.clear();
    }

    /**
     * Builds the main button. Its clicks open the dialog, its text is left-aligned, and the
     * style's padding is enlarged by LeftPadding horizontally and HPadding vertically.
     */
    private Button createButton(Context context) {
        Button button = new Button(context);
        button.setButtonStyle(ButtonStyle.GreyMini);
        button.setOnClickListener(_dateSelectClicked);
        button.setGravity(Gravity.LEFT);
        button.setLineSpacing(0, 1.2f);
        button.setPadding(button.getPaddingLeft() + LeftPadding, button.getPaddingTop() + HPadding,
            button.getPaddingRight() + LeftPadding, button.getPaddingBottom() + HPadding);

        // A weight of 1 lets the button take the width left over beside the clear icon, which
        // wraps its content.
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, 1);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * The factory form sits in a centred vertical layout inside a ScrollView, so a form taller
     * than the dialog can still be scrolled.
     */
    private ScrollView createContentLayout(Context context, Calendar dateTime) {
        ScrollView view = new ScrollView(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT));
        layout.setOrientation(VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Background);
        view.addView(layout);

        View form = _factory.create(dateTime);
        layout.addView(form);

        return view;
    }

    /**
     * The dialog is built around the given calendar. Set and Cancel are wired to the listeners
     * above, and the static title is replaced later by handleDateTimeChanged.
     */
    private Dialog createDialog(Calendar dateTime) throws Exception {
        Context context = getContext();
        Dialog.Builder builder = new Dialog.Builder(context);
        ScrollView content = createContentLayout(context, dateTime);
        builder.setContentView(content);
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

    /**
     * Drops the cached dialog so that the next handleDateSelect builds a new one with the
     * factory's current choice type.
     */
    private void destroyDialog() {
        if (_dialog != null) {
            _dialog.setOwnerActivity(null);
        }
        _dialog = null;
    }

    @Override
    public List<Binding> getBindings() {
        return _bindings;
    }

    protected Calendar getCalendar() {
        return _dateTime;
    }

    private final ControlExtension _controlExtension;

    @Override
    public ControlExtension getControlExtension() {
        return _controlExtension;
    }

    @Override
    public Unit getControlHeight() {
        int length = getMeasuredHeight();
        return new Unit(Math.round(length / DisplayMeasure.getInstance().getDensity()));
    }

    @Override
    public IControl getControlParent() {
        ViewParent parent = this.getParent();
        if( parent instanceof IControl ){
            return (IControl)parent;
        }
        return null;
    }

    /**
     * Produces exactly one entry: an error tied to the date button when no date is set, otherwise
     * a correct result under the same name.
     */
    private List<PropertyValidation> getControlValidationInfo() {
        List<PropertyValidation> controlValidationInfo = new ArrayList<PropertyValidation>();
        PropertyValidation validation;
        if (getDate() == null) {
            validation = PropertyValidation.getErrorValidation(
                    ControlValidationName, ControlRequirementErrorMessage);
            validation.setControl(_dateSelect);
        } else
            validation = PropertyValidation
                    .getCorrectValidation(ControlValidationName);

        controlValidationInfo.add(validation);
        return controlValidationInfo;
    }

    @Override
    public Unit getControlWidth() {
        // Same pixel-to-unit conversion as getControlHeight, applied to the measured width.
        int length = getMeasuredWidth();
        return new Unit(Math.round(length / DisplayMeasure.getInstance().getDensity()));
    }

    /**
     * Związana z kontrolką wartość - obiekt typu <code>Date</code>
     */
    public Date getDate() {
        return getDateTime();
    }

    /**
     * Związana z kontrolką wartość - obiekt typu <code>Date</code>
     */
    public Date getDateTime() {
        // Returns a new Date from the calendar on each call, or null when the field is empty.
        if (_dateTime == null) {
            return null;
        }
        return _dateTime.getTime();
    }

    private Date getDateTimeMax() {
        return _dateTimeMax;
    }

    private Date getDateTimeMin() {
        return _dateTimeMin;
    }

    /**
     * Returns LongEms (8) for TimeDate and Ems (6) for Date and Time.
     */
    private int getEms() {
        return (_format == TimeDateFormat.TimeDate) ? LongEms : Ems;
    }

    /**
     * Odwzorowany w kontrolce format daty
     *
     * @see TimeDateFormat
     */
    public TimeDateFormat getFormat() {
        return _format;
    }

    @Override
    public String getLabelText() {
        return _controlExtension.getLabelText();
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public String getNotificationInfo() {
        return _controlExtension.getNotificationInfo();
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return _propChangeHandler;
    }

    /**
     * Button text: the grey placeholder for the current format when empty, otherwise the value
     * formatted by getDateText.
     */
    private CharSequence getText() {

        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (_dateTime == null) {
            sb.append(getDefaultText());
        } else {
            sb.append(getDateText(_dateTime));

        }
        return sb;
    }

    private CharSequence getDefaultText() {
        // Chooses the placeholder by format; an empty string is returned only if the format
        // matches none of the three cases.
        switch (_format) {
            case Date:
                return DateText;
            case TimeDate:
                return DateAndTimeText;
            case Time:
                return TimeText;
        }
        return "";
    };

    /**
     * Dialog title: the formatted date with its weekday, or an empty string when the calendar is
     * null.
     */
    private String getDialogTitleText(Calendar calendar) {
        StringBuilder sb = new StringBuilder();
        String dateText = getDateWithDayText(calendar);
        return sb.append((dateText == null ? "" : dateText)).toString();
    }

    /**
     * Appends the long weekday name from Android DateUtils in parentheses after the formatted
     * value, giving "<formatted value> (<weekday>)".
     */
    private String getDateWithDayText(Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        String dateText = getDateText(calendar).toString();
        if (dateText == null) {
            return null;
        }

        String dayOfWeek = DateUtils.getDayOfWeekString(
                calendar.get(Calendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
        return sb.append(dateText).append(" (").append(dayOfWeek).append(')')
                .toString();
    }

    /**
     * Formats the value through DateFormatter according to _format: date only, date and time, or
     * time only.
     */
    private CharSequence getDateText(Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        Date date = calendar.getTime();

        switch (_format) {
            case Date:
                return DateFormatter.getInstance().formatDate(date);
            case TimeDate:
                return DateFormatter.getInstance().formatDateTime(date);
            case Time:
                return DateFormatter.getInstance().formatTime(date);
        }
        return null;

    }

    @Override
    public List<PropertyValidation> getValidationInfo() throws Exception {
        List<PropertyValidation> validationInfo = new ArrayList<PropertyValidation>();
        if (_hardRequired != null && _hardRequired) {
            List<PropertyValidation> controlValidation = getControlValidationInfo();
            if (controlValidation != null) {
                validationInfo.addAll(controlValidation);
            }
            _controlExtension.setValidationInfoCollection(validationInfo);
            return validationInfo;
        }
        // With no bindings an empty list is returned, and the extension's stored collection is not
        // updated.
        if (_bindings == null || _bindings.size() <= 0) {
            return validationInfo;
        }
        for (Binding binding : _bindings) {
            if (binding.getValidatedObject() != null) {
                PropertyValidation validation = binding.getValidation();
                String propertyName = binding.getTargetPropertyName();

                if (validation != null) {
                    validationInfo.add(validation);
                    updateValidationControl(propertyName, validation);
                }
            }
        }

        _controlExtension.setValidationInfoCollection(validationInfo);
        return validationInfo;
    }

    @Override
    public IControl getValidationView() {
        return _controlExtension.getValidationView();
    }

    @Override
    public Object getValue() {
        return _value;
    }

    /**
     * forceShow is not read. The first call builds the dialog and sets its title right away; later
     * calls reuse the dialog and only reload the factory with the current date. The min and max
     * bounds are applied on every opening.
     */
    protected void handleDateSelect(boolean forceShow) {
        try {
            if (_shownDialog) {
                return;
            }

            Calendar calendar = getCalendar();

            // With no value, the dialog starts at the current moment with seconds and milliseconds
            // cleared.
            if (calendar == null) {
                calendar = new GregorianCalendar();
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
            }

            if (_dialog == null) {
                _dialog = createDialog(calendar);
                handleDateTimeChanged(calendar);
            }
            else {
                _factory.updateDate(calendar);
            }
            _factory.setMinDate(getDateTimeMin());
            _factory.setMaxDate(getDateTimeMax());
            _dialog.show();
            _shownDialog = true;
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    /**
     * Commits the dialog result: it stores the factory calendar, whose fields setCalendar resets
     * for the format, fires property changes, refreshes the clear icon and validation, and
     * notifies the listener. The button text is refreshed after the try block, so it runs even if
     * one of these steps throws.
     */
    private void handleDateSelected() {
        try {
            _shownDialog = false;
            Calendar calendar = _factory.getCalendar();
            setCalendar(calendar);
            onPropertyChange("Date", getDateTime());
            onPropertyChange("DateString", this.getDateString());
            updateClearButtons();
            getValidationInfo();
            if (_selectedChanged != null) {
                _selectedChanged.selectedChanged();
            }
        }
        catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
        updateButtonText();
    }

    /**
     * Shows the date being edited in the dialog's window title; nothing happens before the dialog
     * exists.
     */
    protected void handleDateTimeChanged(Calendar dateTime) throws Exception {
        if (_dialog != null) {
            String title = getDialogTitleText(dateTime);
            _dialog.setWindowTitle(title);
        }
    }

    /**
     * Sets up the control: a button with weight 1, the clear icon after it, and TimeDate as the
     * starting format, which also sets the ems, the hint and the zeroing flags.
     */
    private void initialize(Context context) throws LibraryException {
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT, 1);
        setLayoutParams(params);
        setGravity(Gravity.CENTER_VERTICAL);
        _dateSelect = createButton(context);
        this.addView(_dateSelect);

        _clearButton = createClearButton(context);
        this.addView(_clearButton);
        setFormat(TimeDateFormat.TimeDate);

        _controlExtension.setDialogMode(true);
    }

    /**
     * The clear icon starts disabled because there is no value yet. Its state drawable shows the
     * active or the inactive image, and updateClearButtons toggles it later.
     */
    private ImageView createClearButton(Context context) {
        ImageView result = new ImageView(context);
        result.setPadding(LeftPadding, 0, 0, 0);
        result.setEnabled(false);
        result.setOnClickListener(_clearButtonClicked);
        result.setImageDrawable(ButtonStyleFactory.createStateDrawable(context,
                R.drawable.del_act, R.drawable.del_unact_silver));
        result.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return result;
    }

    @Override
    public boolean isDialogMode() {
        return _controlExtension.isDialogMode();
    }

    @Override
    public boolean isHideValidation() {
        return _controlExtension.isHideValidation();
    }

    @Override
    public boolean isRequired() {
        return _controlExtension.isRequired();
    }

    @Override
    public boolean isVisible() {
        // Only VISIBLE counts; both INVISIBLE and GONE report false.
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void onError() {
        this.requestFocus();
    }

    @Override
    public void onPropertyChange(String propertyName, Object value) {
        if (_propChangeHandler != null) {
            _propChangeHandler.firePropertyChange(propertyName, value);
        }
    }

    /**
     * Stores the given calendar object itself and resets its fields according to the format.
     */
    private void setCalendar(Calendar dateTime) {
        _dateTime = dateTime;
        zeroCalendar(dateTime);
    }

    /**
     * Formats the value as four-digit year, two-digit month and two-digit day joined by hyphens,
     * in the default time zone; returns null when the field is empty.
     */
    public String getDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (this.getDateTime() != null) {
            return sdf.format(this.getDateTime());
        } else {
            return null;
        }

    }

    /**
     * A null string is ignored and the current value is kept. A malformed string throws
     * ParseException before anything changes. A parsed date starts at midnight and then goes
     * through the same zeroing as setDateTime.
     */
    public void setDateString(String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (date != null) {
            java.util.Date dt = sdf.parse(date);
            this.setDate(dt);
        }
    }

    public void setDate(Date date) {
        setDateTime(date);
    }

    /**
     * Reuses the existing calendar when there is one and resets its fields for the format; null
     * clears the value. Both "Date" and "DateString" changes fire before the button text and the
     * clear icon are refreshed.
     */
    public void setDateTime(Date dateTime) {
        if (dateTime != null) {
            if (_dateTime == null) {
                _dateTime = new GregorianCalendar();
            }
            _dateTime.setTime(dateTime);
            zeroCalendar(_dateTime);

        } else {
            _dateTime = null;
        }
        onPropertyChange("Date", getDateTime());
        onPropertyChange("DateString", getDateString());
        updateButtonText();
        updateClearButtons();
    }

    /**
     * The bound is kept by reference. zeroTime clears the seconds of the Date object passed in, so
     * the caller's instance changes too. The bound reaches the factory on the next dialog opening.
     */
    public void setDateTimeMax(Date dateTimeMax) {
        _dateTimeMax = dateTimeMax;
        if (_format != null) {
            zeroTime(dateTimeMax);

        }
        onPropertyChange("DateTimeMax", _dateTimeMax);
    }

    /**
     * Same handling as setDateTimeMax: the reference is kept and its seconds are cleared in place.
     */
    public void setDateTimeMin(Date dateTimeMin) {
        _dateTimeMin = dateTimeMin;
        if (_format != null) {
            zeroTime(_dateTimeMin);

        }
        onPropertyChange("DateTimeMin", _dateTimeMin);
    }

    @Override
    public void setDialogMode(boolean dialogMode) {
        _controlExtension.setDialogMode(dialogMode);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (_hardEnabled != null) {
            return;
        }

        _controlExtension.setEnabled(enabled);
        if (!_canBeEnabled) {  // nie zezwalamy na
            // zmianę kliknięcia kontrolki
            return;
        }

        enable(enabled);
    }

    @Override
    public void setEnableValidation(boolean validationEnabled) {
        _controlExtension.setValidationEnabled(validationEnabled);
    }

    public void setForceDisplay24Hour(boolean forceDisplay24Hour) {

    }

    /**
     * Each format fixes the zeroing flags: Date resets hour and minute, Time resets year, month
     * and day, and TimeDate resets neither. The cached dialog is destroyed so the next opening
     * builds one for the new choice type. A stored value is not re-zeroed until it is set again.
     */
    public void setFormat(TimeDateFormat format) throws LibraryException {
        _format = format;

        switch (_format) {
            case Date:
                _shouldZeroTime = true;
                _shouldZeroDate = false;
                break;
            case Time:
                _shouldZeroTime = false;
                _shouldZeroDate = true;
                break;
            default:
                _shouldZeroTime = false;
                _shouldZeroDate = false;
                break;
        }
        _factory.setChoiceType(format);
        updateEms();
        destroyDialog();
        updateHints();
    }

    @Override
    public void setHardEnabled(Boolean hardEnabled) {
        if (hardEnabled != null)
            setEnabled(hardEnabled);
        _hardEnabled = hardEnabled;
    }

    /**
     * The same ordering as setHardEnabled applies. The value is applied first and then locked.
     * An earlier hard value is cleared first, so a second call applies too, and null clears the
     * lock and leaves the field not required.
     * While locked, getValidationInfo checks only whether a date is present and ignores bindings.
     */
    @Override
    public void setHardRequired(Boolean hardRequired) {
        _hardRequired = null;
        setRequired(hardRequired != null && hardRequired);
        _hardRequired = hardRequired;
    }

    @Override
    public void setHardVisible(Boolean hardVisible) {
        // Same ordering as setHardEnabled: the visibility is applied first and then locked, and
        // null unlocks without changing it.
        if (hardVisible != null)
            setVisible(hardVisible);
        _hardVisible = hardVisible;
    }

    @Override
    public void setHideValidation(boolean hideValidation) {
        _controlExtension.setHideValidation(hideValidation);
    }

    @Override
    public void setLabelText(String value) {
        _controlExtension.setLabelText(value);
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        _minHeight = minHeight;
        int length = DisplayMeasure.getInstance().scaleDipLength(
                _minHeight.getLength());
        setMinimumHeight(length);
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        _minWidth = minWidth;
        int length = DisplayMeasure.getInstance().scaleDipLength(
                _minWidth.getLength());
        setMinimumWidth(length);
    }

    @Override
    public void setNotificationInfo(String notificationInfo) {
        _controlExtension.setNotificationInfo(notificationInfo);
    }

    @Override
    public void setOnControlValidation(OnControlValidation onControlValidation) {
    }

    @Override
    public void setOnEnabledChanged(IControl.OnEnabledChanged onEnabledChanged) {
        _enabledChanged = onEnabledChanged;
    }

    @Override
    public void setOnVisibleChanged(IControl.OnVisibleChanged onVisibleChanged) {
        _visibleChanged = onVisibleChanged;
    }

    @Override
    public void setRequired(boolean required) {
        if (_hardRequired != null) {
            return;
        }
        _controlExtension.setRequired(required);
    }

    @Override
    public void setValidationView(IControl validationView) {
        _controlExtension.setValidationView(validationView);
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    @Override
    public void setVisible(boolean visible) {
        if (_hardVisible != null) {
            return;
        }
        try {
            // Hidden uses GONE rather than INVISIBLE, so the control takes no layout space; the
            // listener hears the requested value.
            if (visible) {
                setVisibility(View.VISIBLE);
            } else {
                setVisibility(View.GONE);
            }
            if (_visibleChanged != null) {
                _visibleChanged.visibleChanged(visible);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private boolean _canBeEnabled = true;

    @Override
    public void setCanBeEnabled(boolean enabled) {
        _canBeEnabled = enabled;

        if (!_canBeEnabled) {
            enable(false);
        } else {
            enable(_controlExtension.getEnabled());
        }
    }

    /**
     * Calls the LinearLayout setEnabled directly to get around this class's override and its
     * locks. The change is passed on to the button, and the clear icon state is recomputed.
     */
    private void enable(final boolean enabled) {
        super.setEnabled(enabled);
        try {
            _dateSelect.setEnabled(enabled);
            updateClearButtons();
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (final Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    private void updateButtonText() {
        CharSequence text = getText();
        _dateSelect.setText(text);
    }

    /**
     * The clear icon is enabled only when the control is enabled and holds a value.
     */
    private void updateClearButtons() {
        boolean enabled = isEnabled();
        if (enabled) {
            Date dateTime = getDateTime();
            enabled = dateTime != null;
        }
        _clearButton.setEnabled(enabled);
    }

    private void updateEms() {
        int ems = getEms();
        _dateSelect.setEms(ems);
    }

    /**
     * The button hint comes from the factory, which sets it according to the choice type given in
     * setFormat.
     */
    private void updateHints() {
        String hint = _factory.getHint();
        _dateSelect.setHint(hint);
    }

    /**
     * Refreshes the dialog title from the date currently held by the factory rather than from the
     * stored value.
     */
    private void updateTitle() throws Exception {
        Calendar dateTime = _factory.getCalendar();
        handleDateTimeChanged(dateTime);
    }

    private void updateValidationControl(String propertyName,
                                         PropertyValidation validation) {
        // Only a binding on the "Date" property, compared ignoring case, attaches its validation
        // result to the date button.
        if (propertyName == null || validation == null || _format == null) {
            return;
        }

        final String fromPropertyName = "Date";
        final String toPropertyName = "EndDate";

        if (propertyName.equalsIgnoreCase(fromPropertyName)) {
            validation.setControl(_dateSelect);
        } else if (propertyName.equalsIgnoreCase(toPropertyName)) {

        }
    }

    /**
     * Changes the calendar in place and returns it. Seconds and milliseconds are always cleared,
     * e.g. 14:37:52.123 becomes 14:37:00.000, and in Date format the same time becomes
     * 00:00:00.000 on the same day.
     */
    private Calendar zeroCalendar(Calendar calendar) {
        if (_shouldZeroTime) {
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
        }
        if (_shouldZeroDate) {
            calendar.set(Calendar.YEAR, 0);
            calendar.set(Calendar.MONTH, 0);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Uses the deprecated Date.setSeconds, which changes the given object in place; null is
     * ignored.
     */
    private void zeroTime(Date date) {
        if (date != null) {
            date.setSeconds(0);

        }
    }

    public void setOnSelectedChanged(OnSelectedChanged onSelectedChanged) {
        this._selectedChanged = onSelectedChanged;
    }
    /**
     * Enables or disables date editing in the factory, shows or hides the bottom spacer and layout
     * when they exist, and then refreshes the dialog title.
     */
    protected void handleNoDateChecked(boolean checked) throws Exception {
        _factory.updateDateEnabled(checked);
        int visibility = checked ? View.VISIBLE : View.GONE;
        if (_dialogBottomSpacer != null) {
            _dialogBottomSpacer.setVisibility(visibility);
        }
        if (_dialogBottomLayout != null) {
            _dialogBottomLayout.setVisibility(visibility);
        }
        updateTitle();
    }

    /**
     * setDateTime(null) clears the value and fires both property changes with null; the icon is
     * then disabled and the text reset to the placeholder.
     */
    protected void handleClearButtonClicked() {
        setDateTime(null);
        _clearButton.setEnabled(false);
        updateButtonText();
    }
}
