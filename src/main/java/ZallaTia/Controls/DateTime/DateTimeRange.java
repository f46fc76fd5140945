/*
 * Shows a date range as a two-line button and edits it in a dialog. The dialog has a segmented
 * control that switches between the begin and end dates, a picker view built by RangeViewFactory,
 * an all-day checkbox and a Today button. While the dialog is open, edits go into the working
 * calendars _tmpBeginDate and _tmpEndDate. Confirming writes them through setDateTimeBegin and
 * setDateTimeEnd, which normalise the value, apply auto-adjustment and range verification, fire
 * property changes and refresh the button text. Validation comes either from a hard-required check
 * or from the registered bindings, and the result is passed to ControlExtension.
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
import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.DateTime.Factory.OnDateTimeChanged;
import ZallaTia.Controls.DateTime.Factory.RangeViewFactory;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Controls.ImageView;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.R;
import ZallaTia.Controls.RadioButtons.SegmentedControl;
import ZallaTia.Controls.VerticalSpacer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

/**
 * Every IControl-style call either goes to the shared ControlExtension or acts on this
 * RelativeLayout. The layout holds only the date button and the clear button; the dialog is built
 * lazily on the first open.
 */
public class DateTimeRange extends RelativeLayout implements IBindingSupport,
		IValidationInfoSupport, IControlExtensionSupport {

	/**
	 * Each translated text is resolved once, when the class is initialised, and is then shared by
	 * every instance.
	 */
	private static final String AllDayText = Dictionary
			.getInstance()
			.translate("b13360dd-44c7-41fa-a87a-fbca0dc9454f", "Całodniowe",
					ContextType.UserMessage);

	private static final int Background = Color.rgb(242, 243, 244);

	private static final int BottomPadding = DisplayMeasure.getInstance()
			.scalePixelLength(1);

	
	/**
	 * This blank final and the others like it are assigned and coloured in the static block at the
	 * end of the class.
	 */
	private static final SpannableString DateAndTimeText;
	
	private static final SpannableString DateText;

	/**
	 * These are view ids used by RelativeLayout rules. createButton places the date button LEFT_OF
	 * ClearButtonId, so the two ids must differ and the clear button must keep this id.
	 */
	private static final int DateSelectId = 1;
	
	private static final int ClearButtonId = 2;

	/**
	 * Width in ems of the date button for Date, Time and all-day texts. LongEms is used only when
	 * the format is TimeDate and all-day is off, because that text also carries a time.
	 */
	private static final int Ems = 6;

	private static final int HPadding = DisplayMeasure.getInstance()
			.scalePixelLength(5);

	private static final int LeftPadding = DisplayMeasure.getInstance()
			.scalePixelLength(8);

	private static final int LongEms = 8;

	private static final int MarginPadding = DisplayMeasure.getInstance()
			.scalePixelLength(21);

	private static final int NoDateTextColor = Color.rgb(102, 102, 102);

	
	/**
	 * Built inline, so it already exists when the static block below colours it. Static
	 * initialisers run in textual order.
	 */
	private static final SpannableString NoBeginDateText = new SpannableString(
			Dictionary
					.getInstance()
					.translate("fa5cfb27-1c79-456f-a1b3-43ee94a14be9",
							"Bez daty początkowej",
							ContextType.UserMessage));
	
	private static final SpannableString NoEndDateText;
	
	private static final SpannableString WithBeginDateText;
	
	private static final SpannableString WithEndDateText;
	
	private static final String SelectDateTitle = Dictionary
			.getInstance()
			.translate("de48fc6d-d250-478d-a58b-20cfcf70d23e", "Ustaw datę",
					ContextType.UserMessage);

	/**
	 * These are the item values of the segmented control. The switch statements compare
	 * _selectedSegmentId, which comes from getCheckedRadioButtonId, against them, so they serve as
	 * both values and ids.
	 */
	private static final int SegmentFrom = 1;

	private static final String SegmentFromText = Dictionary
			.getInstance()
			.translate("34d246b2-b5a7-4f83-bc57-4f085fa410cb", "od",
					ContextType.UserMessage);

	private static final int SegmentTill = 2;

	private static final String SegmentTillText = Dictionary
			.getInstance()
			.translate("f153c8fc-84fd-4908-b0ad-515adbebd3b1", "do",
					ContextType.UserMessage);

	/**
	 * The item list has the form value,text;value,text, which here gives
	 * "1,<SegmentFromText>;2,<SegmentTillText>".
	 */
	private static final String SegmentedControlItems = SegmentFrom + "," + SegmentFromText
			+ ";" + SegmentTill + "," + SegmentTillText;

	private static final int SegmentWidth = DisplayMeasure.getInstance()
			.scalePixelLength(196);

	private static final int SegmentBottomPadding = DisplayMeasure
			.getInstance().scalePixelLength(4);

	private static final int SegmentTopPadding = DisplayMeasure.getInstance()
			.scalePixelLength(7);

	private static final String SetButtonText = Dictionary
			.getInstance()
			.translate("27f204cc-784a-4d25-9d09-322c130048ae", "Ustaw",
					ContextType.UserMessage);

	private static final SpannableString TimeText;

	private static final String TodayLabel = Dictionary
			.getInstance()
			.translate("058e6176-3d6a-420e-9eeb-67a5fb12fbdc", "Dziś",
					ContextType.UserMessage);

	private static final int TodayLabelColor = Color.rgb(0, 0, 0);

	private static final String CancelButtonText = Dictionary.getInstance()
			.translate("4d11c1df-0acd-4dcc-b08d-1b25ff10b8fd", "Anuluj",
					ContextType.UserMessage);

	private static final String ControlBeginRequirementErrorMessage = Dictionary
			.getInstance().translate(
					"6969f9d2-c848-4876-b56d-9486dd8aaf14",
					"Brak wymaganej wartości dla daty od.",
					ContextType.UserMessage);

	private static final String ControlValidationName = Dictionary
			.getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169",
					"Wartość", ContextType.UserMessage);

	private static final String ControlEndRequirementErrorMessage = Dictionary
			.getInstance().translate(
					"ea25f647-838f-4144-a8a8-0f687fbd3183",
					"Brak wymaganej wartości dla daty do.",
					ContextType.UserMessage);

	/**
	 * Set by setFormat, which the constructor calls. It drives zeroing, button width, texts and
	 * whether the all-day checkbox is shown.
	 */
	private TimeDateFormat _format;

	private CheckBox _allDayCheckBox;

	private Button _dateSelect;

	private Dialog _dialog;

	private LinearLayout _dialogBottomLayout;

	private SegmentedControl _segmentedControl;

	private VerticalSpacer _dialogBottomSpacer;

	/**
	 * When true, zeroCalendar clears hour and minute (Date format).
	 */
	private boolean _shouldZeroTime;

	/**
	 * When true, zeroCalendar moves the date part to a fixed day (Time format).
	 */
	private boolean _shouldZeroDate;

	/**
	 * Committed begin value, with null meaning no begin date. The setters reuse this Calendar
	 * object instead of replacing it.
	 */
	private Calendar _dateTimeBegin = null;

	private Calendar _dateTimeEnd = null;

	/**
	 * Limits passed to the picker for whichever segment is selected. The setters keep the caller's
	 * Date object and clear its seconds in place.
	 */
	private Date _dateTimeBeginMax = null;

	private Date _dateTimeBeginMin = null;

	private Date _dateTimeEndMax = null;

	private Date _dateTimeEndMin = null;

	/**
	 * Working begin date while the dialog is open. initTmpDates may store the committed Calendar
	 * itself here, not a copy.
	 */
	private Calendar _tmpBeginDate;

	private Calendar _tmpEndDate;

	/**
	 * When true, moving the begin date shifts an existing end date by the same amount.
	 */
	private Boolean _dateTimeAutoAdjustment = false;

	/**
	 * When true, the end date is never left before the begin date.
	 */
	private Boolean _rangeVerification = true;

	private Unit _minHeight = null;

	private Unit _minWidth = null;

	/**
	 * Committed all-day flag. The dialog checkbox holds the unconfirmed value until Set is
	 * pressed.
	 */
	private boolean _allDay;

	private final ControlExtension _controlExtension;

	private final UUID _guid = UUID.randomUUID();

	/**
	 * Held for callers through getValue and setValue and not read anywhere else in this class.
	 */
	private Object _value = null;

	private IControl.OnEnabledChanged _enabledChanged = null;

	private IControl.OnVisibleChanged _visibleChanged = null;

	private final PropertyChangeHandler _propChangeHandler = new PropertyChangeHandler(
			this);

	/**
	 * Consulted by getValidationInfo only when the control is not hard-required.
	 */
	private final List<Binding> _bindings = new ArrayList<Binding>();

	/**
	 * Builds the picker view, holds the calendar currently being edited, and reports changes
	 * through _dateTimeChanged and _noDateChecked.
	 */
	private final RangeViewFactory _factory;

	/**
	 * Builds the dialog around createContentLayout. The Set button commits through
	 * handleDateSelected; Cancel only dismisses and leaves the committed dates untouched.
	 */
	private Dialog createDialog(Calendar calendar) throws Exception {
		Context context = this.getContext();

		Dialog.Builder builder = new Dialog.Builder(context);

		builder.setContentView(createContentLayout(context, calendar));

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
	 * Besides returning the scroll view, this assigns _segmentedControl, _dialogBottomSpacer,
	 * _dialogBottomLayout and, through createBottomLayout, _allDayCheckBox. Those fields stay null
	 * until the first dialog is built.
	 */
	private ScrollView createContentLayout(Context context, Calendar calendar) {
		ScrollView scrollView = new ScrollView(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Background);

		scrollView.addView(layout);

		_segmentedControl = createSegmentedControl(context);
		layout.addView(_segmentedControl);

		layout.addView(new VerticalSpacer(context));

		// The picker view is seeded with the working calendar of the selected segment.
		layout.addView(_factory.create(calendar));

		_dialogBottomSpacer = new VerticalSpacer(context);
		layout.addView(_dialogBottomSpacer);

		_dialogBottomLayout = this.createBottomLayout(context);
		layout.addView(_dialogBottomLayout);

		// Matches the From segment that createSegmentedControl preselects; handleSegmentClicked
		// swaps this text on later segment changes.
		_factory.updateNoDateText(WithBeginDateText.toString());

		return scrollView;
	}

	/**
	 * The listener is added after the initial selection, so setting SegmentFrom here cannot reach
	 * handleSegmentClicked through it.
	 */
	private SegmentedControl createSegmentedControl(Context context) {
		SegmentedControl segmentedControl = new SegmentedControl(context);
		segmentedControl.setSelectedValue(SegmentFrom);
		segmentedControl.setExtraItems(SegmentedControlItems);
		segmentedControl.addOnSelectedChanged(_segmentClicked);
		segmentedControl.setLayoutParams(new RelativeLayout.LayoutParams(
				SegmentWidth, LayoutParams.WRAP_CONTENT));
		segmentedControl.setBackgroundColor(Color.TRANSPARENT);
		segmentedControl.setPadding(0, SegmentTopPadding, 0, SegmentBottomPadding);
		return segmentedControl;
	}

	/**
	 * The checkbox is always created, because handleDateSelect and handleDateSelected read it. It
	 * is added to the row only for TimeDate, the one format in which getDateText and the all-day
	 * hour setters use _allDay.
	 */
	private LinearLayout createBottomLayout(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setPadding(MarginPadding, SegmentBottomPadding, MarginPadding,
				BottomPadding);
		layout.setBackgroundDrawable(getBottomLayoutDrawable());
		layout.setGravity(Gravity.CENTER_VERTICAL);

		_allDayCheckBox = createAllDayCheckBox(context);

		if (_format == TimeDateFormat.TimeDate) {
			layout.addView(_allDayCheckBox);
		}
		// The label has weight 1 and right gravity, so it takes the free width and its text sits
		// next to the Today icon.
		layout.addView(createTodayLabel(context));
		layout.addView(createTodayButton(context));

		return layout;
	}

	/**
	 * A two-stop vertical gradient used as the background of the all-day/Today row.
	 */
	private Drawable getBottomLayoutDrawable() {
		int[] colors = { 0xffe0e3e8, 0xfff2f3f4 };
		return new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);
	}

	private ImageView createTodayButton(Context context) {
		ImageView view = new ImageView(context);
		view.setImageResource(R.drawable.ico_dzisiaj_bg);
		view.setClickable(true);
		view.setOnClickListener(_todayClicked);
		return view;
	}

	private Label createTodayLabel(Context context) {
		Label label = new Label(context);
		label.setText(TodayLabel);
		label.setTypeface(Typeface.BOLD);
		label.setTextSize(14.7f);
		label.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
		label.setPadding(0, 0, HPadding, 0);
		label.setGravity(Gravity.RIGHT);
		label.setTextColor(TodayLabelColor);
		return label;
	}

	private CheckBox createAllDayCheckBox(Context context) {
		CheckBox checkBox = new CheckBox(context);
		checkBox.setText(AllDayText);
		checkBox.setOnCheckedChangeListener(_allDayCheckedChanged);
		return checkBox;
	}

	/**
	 * Dropping the reference makes the next handleDateSelect rebuild the dialog, and with it the
	 * bottom row for the current format. The owner activity is cleared first.
	 */
	private void destroyDialog() {
		if (_dialog != null) {
			_dialog.setOwnerActivity(null);
		}
		_dialog = null;
	}

	public List<Binding> getBindings() {
		return _bindings;
	}

	/**
	 * Returns the working calendar of the selected segment, or null for any other id.
	 */
	protected Calendar getCalendar() {
		Calendar calendar;

		switch (_selectedSegmentId) {
		case SegmentFrom:
			calendar = _tmpBeginDate;
			break;
		case SegmentTill:
			calendar = _tmpEndDate;
			break;
		default:
			calendar = null;
			break;
		}
		return calendar;
	}

	public ControlExtension getControlExtension() {
		return _controlExtension;
	}

	/**
	 * Converts measured pixels to dp by dividing by the display density and rounding. For example,
	 * 96 px at density 2.0 gives 48. Before the first measure pass the measured height is 0.
	 */
	public Unit getControlHeight() {
		return new Unit(Math.round(
				this.getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}

	/**
	 * Returns null when the parent view is not an IControl.
	 */
	public IControl getControlParent() {
		ViewParent parent = this.getParent();
		IControl parentControl = null;
		if (parent instanceof IControl) {
			parentControl = (IControl) parent;
		}
		return parentControl;
	}

	/**
	 * Always returns two entries: the begin result first, then the end result. Only the begin
	 * error is linked to the date button, so a begin error can move focus there.
	 */
	private List<PropertyValidation> getControlValidationInfo() {
		List<PropertyValidation> validationCollection = new ArrayList<PropertyValidation>();

		PropertyValidation validation;

		if (getDate() == null) {
			validation = PropertyValidation.getErrorValidation(
					ControlValidationName,
					ControlBeginRequirementErrorMessage);
			validation.setControl(_dateSelect);
		} else {
			validation = PropertyValidation
					.getCorrectValidation(ControlValidationName);
		}

		validationCollection.add(validation);

		if (getEndDate() == null) {
			validation = PropertyValidation.getErrorValidation(
					ControlValidationName, ControlEndRequirementErrorMessage);
		} else {
			validation = PropertyValidation
					.getCorrectValidation(ControlValidationName);
		}

		validationCollection.add(validation);

		return validationCollection;
	}

	public Unit getControlWidth() {
		return new Unit(Math.round(
				this.getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
	}

	/**
	 * Alias of getDateTimeBegin. Its property name "Date" is the one fired by setDateTimeBegin and
	 * matched in updateValidationControl.
	 */
	public Date getDate() {
		return getDateTimeBegin();
	}

	public Boolean getDateTimeAutoAdjustment() {
		return _dateTimeAutoAdjustment;
	}

	/**
	 * Calendar.getTime builds a new Date, so changing the returned value does not alter the stored
	 * begin.
	 */
	public Date getDateTimeBegin() {
		return _dateTimeBegin == null ? null : _dateTimeBegin.getTime();
	}

	public Date getDateTimeBeginMax() {
		return _dateTimeBeginMax;
	}

	public Date getDateTimeBeginMin() {
		return _dateTimeBeginMin;
	}

	public Date getDateTimeEnd() {
		return _dateTimeEnd == null ? null : _dateTimeEnd.getTime();
	}

	public Date getDateTimeEndMax() {
		return _dateTimeEndMax;
	}

	public Date getDateTimeEndMin() {
		return _dateTimeEndMin;
	}

	/**
	 * Upper limit for the segment being edited, or null when no limit is set or the id is unknown.
	 */
	private Date getDateTimeMax() {
		Date date;

		switch (_selectedSegmentId) {
		case SegmentFrom:
			date = _dateTimeBeginMax;
			break;
		case SegmentTill:
			date = _dateTimeEndMax;
			break;
		default:
			date = null;
			break;
		}

		return date;

	}

	private Date getDateTimeMin() {
		Date date;

		switch (_selectedSegmentId) {
		case SegmentFrom:
			date = _dateTimeBeginMin;
			break;
		case SegmentTill:
			date = _dateTimeEndMin;
			break;
		default:
			date = null;
			break;
		}

		return date;
	}

	/**
	 * For example, TimeDate with all-day off gives LongEms (8); Date, Time, or TimeDate with
	 * all-day on gives Ems (6).
	 */
	private int getEms() {
		return _format == TimeDateFormat.TimeDate && !_allDay ? LongEms : Ems;
	}

	public Date getEndDate() {
		return getDateTimeEnd();
	}

	public TimeDateFormat getFormat() {
		return _format;
	}

	public String getLabelText() {
		return _controlExtension.getLabelText();
	}

	public Unit getMinHeightAsUnit() {
		return _minHeight;
	}

	public Unit getMinWidthAsUnit() {
		return _minWidth;
	}

	public String getNotificationInfo() {
		return _controlExtension.getNotificationInfo();
	}

	public UUID getObjectId() {
		return _guid;
	}

	public PropertyChangeHandler getPropertyHandler() {
		return _propChangeHandler;
	}

	public Boolean getRangeVerification() {
		return _rangeVerification;
	}

	/**
	 * With neither date set, the button shows the placeholder for the format. Otherwise it shows
	 * two lines, begin then end, and a missing side gets its grey placeholder. For example, in
	 * Date format with only a begin date it shows "<formatted begin>\n<NoEndDateText>".
	 */
	private CharSequence getText() {

		SpannableStringBuilder builder = new SpannableStringBuilder();

		if (_dateTimeBegin == null && _dateTimeEnd == null) {
			builder.append(getDefaultText());
		} else {

			CharSequence beginDate = getDateText(_dateTimeBegin);
			
			if (beginDate == null)
			{
				beginDate = NoBeginDateText;
			}
			
			CharSequence endDate = getDateText(_dateTimeEnd);
			
			if (endDate == null)
			{
				endDate = NoEndDateText;
			}

			builder.append(beginDate);
			builder.append('\n');
			builder.append(endDate);
		}

		return builder;
	}

	/**
	 * The empty text is reached only for a format other than Date, TimeDate or Time.
	 */
	private CharSequence getDefaultText() {
		CharSequence text;
		switch (_format) {
		case Date:
			text = DateText;
			break;
		case TimeDate:
			text = DateAndTimeText;
			break;
		case Time:
			text = TimeText;
			break;
		default:
			text = "";
			break;
		}
		return text;
	}

	/**
	 * Builds the two-line dialog title. The live picker calendar stands in for the selected
	 * segment and the working date for the other one. A side counts as empty only when empty dates
	 * are allowed and that side is disabled. For example, with _dateCanBeEmpty true,
	 * _endDateEnabled false and the From segment selected, end stays null and the second line
	 * becomes NoEndDateText. Any other segment id leaves both sides empty.
	 */
	private String getDialogTitleText(Calendar calendar) {

		Calendar begin = null;

		Calendar end = null;

		switch (_selectedSegmentId) {
		case SegmentFrom:
			if ((_beginDateEnabled || !_dateCanBeEmpty)) {
				begin = calendar;
			}
			if ((_endDateEnabled || !_dateCanBeEmpty)) {
				end = _tmpEndDate;
			}
	 
			break;
		case SegmentTill:
			if ((_beginDateEnabled || !_dateCanBeEmpty)) {
				begin = _tmpBeginDate;
			}
			if ((_endDateEnabled || !_dateCanBeEmpty)) {
				end = calendar;
			}
			break;
		}

		
		String beginDateText = getDateWithDayText(begin);
				
		if (beginDateText == null)
		{
			beginDateText = NoBeginDateText.toString();
		}
		 
		String endDateText = getDateWithDayText(end);
	    
		if (endDateText == null)
		{
			endDateText = NoEndDateText.toString();
		}
		
		
		StringBuilder builder = new StringBuilder();

		return builder.append(beginDateText).append('\n').append(endDateText)
				.toString();

	}

	/**
	 * Adds the long weekday name from DateUtils in parentheses after the formatted date, for
	 * example "<date> (<weekday>)". It returns null for a null calendar.
	 */
	private String getDateWithDayText(Calendar calendar) {
		String output;
		
		if (calendar != null) {
			StringBuilder builder = new StringBuilder();

			String formattedDate = getDateText(calendar).toString();
			if (formattedDate == null)
				return null;

			String dayName = DateUtils.getDayOfWeekString(
					calendar.get(Calendar.DAY_OF_WEEK),
					DateUtils.LENGTH_LONG);

			output = builder.append(formattedDate).append(" (").append(dayName)
					.append(')').toString();
		} else {
			output = null;
		}
		return output;
	}

	/**
	 * In TimeDate format with all-day on, only the date is shown. A null calendar gives null,
	 * which callers replace with a placeholder.
	 */
	private CharSequence getDateText(Calendar calendar) {
		if (calendar != null) {
			Date date = calendar.getTime();
			switch (_format) {
			case Date:
				return DateFormatter.getInstance().formatDate(date);
			case TimeDate:
				return _allDay ? DateFormatter.getInstance().formatDate(date)
						: DateFormatter.getInstance().formatDateTime(date);
			case Time:
				return DateFormatter.getInstance().formatTime(date);
			}
		}
		return null;
	}

	/**
	 * A hard-required control ignores bindings and checks only that both dates are present.
	 * Otherwise each binding with a validated object contributes its validation, and "Date"
	 * results are linked to the date button. With no bindings the method returns before
	 * setValidationInfoCollection runs, so the extension is not updated.
	 */
	public List<PropertyValidation> getValidationInfo() throws Exception {
		List<PropertyValidation> validationCollection = new ArrayList<PropertyValidation>();

		if (_hardRequired != null && _hardRequired == true) {
			List<PropertyValidation> controlValidationInfo = getControlValidationInfo();
			if (controlValidationInfo != null) {
				validationCollection.addAll(controlValidationInfo);
			}
		} else {
			if (_bindings == null || _bindings.size() <= 0) {
				return validationCollection;
			}

			for (Binding binding : _bindings) {
				if (binding.getValidatedObject() != null) {

					PropertyValidation validation = binding.getValidation();

					String propertyName = binding.getTargetPropertyName();

					if (validation != null) {
						validationCollection.add(validation);

						updateValidationControl(propertyName, validation);
					}
				}
			}
		}

		_controlExtension.setValidationInfoCollection(validationCollection);
		return validationCollection;
	}

	public IControl getValidationView() {
		return _controlExtension.getValidationView();
	}

	public Object getValue() {
		return _value;
	}

	/**
	 * Runs when the dialog checkbox toggles. It updates the picker and the title, while the
	 * committed _allDay stays unchanged until handleDateSelected.
	 */
	protected void handleAllDayChanged(boolean allDay) throws Exception {

		_factory.setAllDay(allDay);

		updateTitle();
	}

	/**
	 * Opens the dialog for one end. _shownDialog keeps a second tap from reopening a dialog that
	 * is already shown. The only caller in this class passes true.
	 */
	protected void handleDateSelect(boolean beginClicked) {
		try {
			if (!_shownDialog) {

				// initTmpDates reads _selectedSegmentId as left by the previous dialog session,
				// before the segment below is selected.
				initTmpDates();
				boolean enabled;
				int selected;

				if (beginClicked) {
					selected = SegmentFrom;
					enabled = _beginDateEnabled;
				} else {
					selected = SegmentTill;
					enabled = _endDateEnabled;
				}

				if (_segmentedControl != null) {
					_segmentedControl.setSelectedValue(selected);
				}
				Calendar calendarToSet = getCalendar();
				// On the first open the dialog is built around the calendar and the title is set
				// explicitly. Later opens reuse the dialog and only push the calendar into the
				// picker.
				if (_dialog == null) {
					_dialog = createDialog(calendarToSet);
					handleDateTimeChanged(calendarToSet);
				} else {
					_factory.updateDate(calendarToSet);
				}
				// Resets the checkbox to the committed flag, so a toggle left over from a
				// cancelled session is dropped.
				_allDayCheckBox.setChecked(_allDay);
				_factory.setAllDay(_allDay);
				if (_dateCanBeEmpty) {
					_factory.updateDateEnabled(enabled);
				}
				// Limits are taken for the segment that is now selected and must be set again on
				// each open.
				_factory.setMinDate(getDateTimeMin());
				_factory.setMaxDate(getDateTimeMax());
				_dialog.show();
				_shownDialog = true;
			}
		} catch (Exception exc) {
			ExceptionHandler.handleException(exc);
		}
	}

	/**
	 * Seeds the working calendars from the committed ones. Seconds and milliseconds are zeroed,
	 * and a missing side falls 30 minutes before or after the other. For example, at 10:15:42 with
	 * no dates: on From, begin is 10:15 and end 10:45; on Till, begin is 09:45 and end 10:15. An
	 * unknown segment id leaves both working fields as they were.
	 */
	private void initTmpDates() {
		Calendar now = new GregorianCalendar();
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);

		switch (_selectedSegmentId) {
		case SegmentFrom:
			_tmpBeginDate = _dateTimeBegin == null ? now : _dateTimeBegin;
			if (_dateTimeEnd == null) {
				Calendar endCalendar = (Calendar) now.clone();
				endCalendar.add(Calendar.MINUTE, +30);
				_tmpEndDate = endCalendar;
			} else {
				_tmpEndDate = _dateTimeEnd;
			}
			break;
		case SegmentTill:

			if (_dateTimeBegin == null) {
				Calendar beginCalendar = (Calendar) now.clone();
				beginCalendar.add(Calendar.MINUTE, -30);
				_tmpBeginDate = beginCalendar;
			} else {
				_tmpBeginDate = _dateTimeBegin;
			}

			if (_dateTimeEnd == null) {
				_tmpEndDate = now;
			} else {
				_tmpEndDate = _dateTimeEnd;
			}
			break;
		}

		// Once any date is set, only the ends holding a value stay enabled
		if (_dateTimeBegin != null || _dateTimeEnd != null) {
			_beginDateEnabled = _dateTimeBegin != null ? true : false;
			_endDateEnabled = _dateTimeEnd != null ? true : false;
		}

	}
	
	/**
	 * Commits the dialog. setAllDay runs first so that setDateTimeBegin and setDateTimeEnd see the
	 * new flag. For example, with all-day checked, begin becomes 00:00 and end becomes 23:59.
	 */
	private void handleDateSelected() {
		try {
			_shownDialog = false;

			setAllDay(_allDayCheckBox.isChecked());

			Calendar beginCalendar = null;
			Calendar endCalendar = null;
			switch (_selectedSegmentId) {
			case SegmentFrom:
				beginCalendar = (_beginDateEnabled || !_dateCanBeEmpty) ? _factory.getCalendar()
						: null;
				endCalendar = (_endDateEnabled || !_dateCanBeEmpty) ? _tmpEndDate
						: null;
				break;
			case SegmentTill:
				beginCalendar = (_beginDateEnabled || !_dateCanBeEmpty) ? _tmpBeginDate
						: null;
				endCalendar = (_endDateEnabled || !_dateCanBeEmpty) ? _factory.getCalendar()
						: null;
				break;
			}

			// Begin goes first because auto-adjustment may move the end. The explicit
			// setDateTimeEnd that follows then replaces that adjusted end with the picked one, and
			// range verification applies again there.
			setDateTimeBegin(beginCalendar == null ? null : beginCalendar.getTime());
			setDateTimeEnd(endCalendar == null ? null : endCalendar.getTime());

			updateClearButtons();

			getValidationInfo();

		} catch (Exception exc) {
			ExceptionHandler.handleException(exc);
		}
		// Outside the try, so the button text is refreshed even when the commit throws.
		updateButtonText();
	}

	/**
	 * Does nothing until the dialog exists. The finally block puts _allDay back even if building
	 * the title throws.
	 */
	protected void handleDateTimeChanged(Calendar value) throws Exception {
		if (_dialog != null) {
			// The title follows the unsaved checkbox; _allDay changes only when the dialog is confirmed.
			boolean committedAllDay = _allDay;
			_allDay = _allDayCheckBox.isChecked();
			String title;
			try {
				title = getDialogTitleText(value);
			} finally {
				_allDay = committedAllDay;
			}
			_dialog.setWindowTitle(title);
		}
	}

	/**
	 * The picker's calendar belongs to the segment being left, so it is saved into that segment's
	 * working field before the new segment's calendar is loaded. For example, switching from Till
	 * to From stores the picker value in _tmpEndDate and loads _tmpBeginDate.
	 */
	protected void handleSegmentClicked() {
		Calendar calendar = _factory.getCalendar();
		String noDateText = null;
		boolean enabled = true;
		boolean enabledOtherSegment = false;

		_selectedSegmentId = _segmentedControl.getCheckedRadioButtonId();

		switch (_selectedSegmentId) {
		case SegmentFrom:
			_tmpEndDate = calendar;
			calendar = _tmpBeginDate;
			noDateText = WithBeginDateText.toString();
			enabled = _beginDateEnabled;
			enabledOtherSegment = _endDateEnabled;
			break;
		case SegmentTill:
			_tmpBeginDate = calendar;
			calendar = _tmpEndDate;
			noDateText = WithEndDateText.toString();
			enabled = _endDateEnabled;
			enabledOtherSegment = _beginDateEnabled;
			break;
		}

		_factory.updateDate(calendar);
		_factory.updateNoDateText(noDateText);
		// When the shown end is disabled, the all-day/Today row and its spacer are hidden.
		if (_dateCanBeEmpty) {
			_factory.updateDateEnabled(enabled);

			int visibility = enabled ? View.VISIBLE : View.GONE;
			_dialogBottomSpacer.setVisibility(visibility);
			_dialogBottomLayout.setVisibility(visibility);
		}
		// The no-date option is offered only while empty dates are allowed and the other end still
		// has a date, so at most one end can be switched off.
		_factory.setDateCanBeEmpty(!_dateCanBeEmpty || !enabledOtherSegment 
				? false : true);
	}

	/**
	 * Writes the working date through setCalendar; the committed field is set when the dialog is
	 * confirmed. Auto-adjustment, range verification
	 * and property-change notifications do not run here.
	 */
	protected void handleTodayClicked() {
		// The current moment goes through setCalendar, which zeroes seconds and, depending on
		// format, the time or the date part. updateDialog then shows it in the picker.
		Calendar calendar = new GregorianCalendar();
		setCalendar(calendar);
		updateDialog();
	}

	/**
	 * The date button must exist before setFormat, because updateEms and updateHints write to it.
	 * The clear button is found by id through the date button's LEFT_OF rule. The control starts
	 * in TimeDate format.
	 */
	private void initialize(Context context) throws LibraryException {

		_dateSelect = createButton(context);
		
		this.addView(_dateSelect);
		

		_clearButton = createClearButton(context);
		
		this.addView(_clearButton);

		this.setFormat(TimeDateFormat.TimeDate);
		_controlExtension.setDialogMode(true);
	}

	/**
	 * Starts disabled. updateClearButtons enables it only while the control is enabled and at
	 * least one date is set. The state drawable switches between the active and inactive images.
	 */
	private ImageView createClearButton(Context context) {
		
		ImageView image = new ImageView(context);
		
		image.setId(ClearButtonId);
		
		image.setPadding(LeftPadding, 0, 0, 0);
		image.setEnabled(false);
		image.setOnClickListener(_clearButtonClicked);
		image.setImageDrawable(ButtonStyleFactory.createStateDrawable(context, R.drawable.del_act, R.drawable.del_unact_silver));
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.CENTER_VERTICAL, 1);
		image.setLayoutParams(lp);
		
		return image;
	}

	/**
	 * Fills the width left of the clear button. The extra padding is added on top of the padding
	 * that the GreyMini style already sets.
	 */
	private Button createButton(Context context) {
		Button button = new Button(context);
		button.setId(DateSelectId);
		button.setButtonStyle(ButtonStyle.GreyMini);
		
		button.setOnClickListener(_dateSelectClicked);
		button.setGravity(Gravity.LEFT);
		button.setLineSpacing(0, 1.2f);
		button.setPadding(button.getPaddingLeft() + LeftPadding,
				button.getPaddingTop() + HPadding, button.getPaddingRight()
						+ LeftPadding, button.getPaddingBottom() + HPadding);
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.LEFT_OF, ClearButtonId);
		button.setLayoutParams(lp);
		return button;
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

	/**
	 * Both GONE and INVISIBLE count as not visible.
	 */
	public boolean isVisible() {
		return this.getVisibility() == VISIBLE;
	}

	public void onError() {
		this.requestFocus();
	}

	/**
	 * The property names fired here ("Date", "EndDate", the min/max names,
	 * "DateTimeAutoAdjustment") are what bindings listen to.
	 */
	public void onPropertyChange(String propertyName, Object newValue) {
		if (_propChangeHandler != null) {
			_propChangeHandler.firePropertyChange(propertyName, newValue);
		}
	}

	/**
	 * Applies only to TimeDate with all-day on. For example, a begin of 14:30 becomes 00:00 on the
	 * same day, and seconds were already cleared by zeroCalendar. The committed calendar is
	 * changed in place.
	 */
	private void setAllDayBeginHour() {
		if (_format == TimeDateFormat.TimeDate && _allDay && _dateTimeBegin != null) {
			_dateTimeBegin.set(Calendar.HOUR_OF_DAY, 0);
			_dateTimeBegin.set(Calendar.MINUTE, 0);
		}

	}

	/**
	 * The end counterpart sets 23:59, so an end of 09:10 becomes 23:59 on that day.
	 */
	private void setAllDayEndHour() {
		if (_format == TimeDateFormat.TimeDate && _allDay && _dateTimeEnd != null) {
			_dateTimeEnd.set(Calendar.HOUR_OF_DAY, 23);
			_dateTimeEnd.set(Calendar.MINUTE, 59);
		}

	}

	/**
	 * Changes only the flag and the button width. Stored times are moved to 00:00 and 23:59 only
	 * by the next setDateTimeBegin or setDateTimeEnd.
	 */
	public void setAllDay(boolean allDay) {
		_allDay = allDay;

		updateEms();
	}

	/**
	 * Only the working field is set; the committed field changes when the dialog is confirmed.
	 */
	private void setCalendar(Calendar calendar) {
		switch (_selectedSegmentId) {
		case SegmentFrom:
			_tmpBeginDate = calendar;
			break;
		case SegmentTill:
			_tmpEndDate = calendar;
			break;
		}
		// The calendar is zeroed after it is stored, so the stored working date is normalised too,
		// being the same object. An unknown segment id keeps the working fields but still zeroes
		// the calendar.
		zeroCalendar(calendar);
	}

	public void setDate(Date date) {
		setDateTimeBegin(date);
	}

	public void setDateTimeAutoAdjustment(Boolean value) {
		_dateTimeAutoAdjustment = value;
		onPropertyChange("DateTimeAutoAdjustment", value);
	}

	/**
	 * End adjustment happens only when the new begin, the old begin and the old end are all
	 * non-null. Example with begin 10:00 and end 11:00: with auto-adjust on, a new begin of 12:00
	 * is +2 h, so the end moves to 13:00. With auto-adjust off and range verification on, 12:00 is
	 * after 11:00, so the end becomes 12:00. A zero shift changes nothing unless the begin already
	 * lies after the end.
	 */
	public void setDateTimeBegin(Date date) {

		Date endDate = null;

		if (date != null && _dateTimeBegin != null && _dateTimeEnd != null) {
			Date currentEndDate = _dateTimeEnd.getTime();
			if (_dateTimeAutoAdjustment) {
				long oldTime = _dateTimeBegin.getTime().getTime();
				long newTime = date.getTime();
				long timeDiff = newTime - oldTime;
				if (timeDiff != 0) {
					endDate = new Date(currentEndDate.getTime() + timeDiff);
				} else {
					endDate = null;
				}
			}

			if (_rangeVerification && date.after(endDate != null ? endDate : currentEndDate))
				endDate = date;
		}

		// The existing Calendar object is reused, so a working field that aliases it (see
		// initTmpDates) sees the new value.
		if (date != null) {
			if (_dateTimeBegin == null) {
				_dateTimeBegin = new GregorianCalendar();
			}

			_dateTimeBegin.setTime(date);

			zeroCalendar(_dateTimeBegin);

		} else {
			_dateTimeBegin = null;
		}

		setAllDayBeginHour();
		// The begin side counts as enabled exactly when a begin date is stored.
		_beginDateEnabled = _dateTimeBegin == null ? false : true;
		onPropertyChange("Date", getDateTimeBegin());

		// The end is updated after the begin change has been fired. setDateTimeEnd then applies
		// its own normalisation and range check.
		if (endDate != null) {
			this.setDateTimeEnd(endDate);
		}

		updateButtonText();
	}

	/**
	 * The caller's Date is kept by reference and its seconds are cleared in place. The same holds
	 * for the other three limit setters.
	 */
	public void setDateTimeBeginMax(Date maxDate) {
		this._dateTimeBeginMax = maxDate;
		if (_format != null) {
			zeroTime(this._dateTimeBeginMax);
		}
		onPropertyChange("DateTimeBeginMax", this._dateTimeBeginMax);

	}

	public void setDateTimeBeginMin(Date minDate) {
		this._dateTimeBeginMin = minDate;
		if (_format != null) {
			zeroTime(this._dateTimeBeginMin);
		}
		onPropertyChange("DateTimeBeginMin", this._dateTimeBeginMin);

	}

	/**
	 * Stores and normalises the end. With range verification, an end before the begin is replaced
	 * by the begin through a recursive call. That call stops because the end then equals the begin
	 * and is not after it. For example, begin 12:00 with a new end of 11:00 gives an end of 12:00.
	 */
	public void setDateTimeEnd(Date date) {

		if (date != null) {
			if (_dateTimeEnd == null) {
				_dateTimeEnd = new GregorianCalendar();
			}
			_dateTimeEnd.setTime(date);

			zeroCalendar(_dateTimeEnd);

		} else {
			_dateTimeEnd = null;
		}

		setAllDayEndHour();
		_endDateEnabled = _dateTimeEnd == null ? false : true;
		onPropertyChange("EndDate", getDateTimeEnd());
		if (_dateTimeBegin != null && _dateTimeEnd != null) {
			 
			if (_rangeVerification && _dateTimeBegin.after(_dateTimeEnd)) {
				Date newEndDate = new Date();
				newEndDate.setTime(_dateTimeBegin.getTime().getTime());
				setDateTimeEnd(newEndDate);
				// The Till segment is selected for a moment while the corrected end goes into the
				// picker, and then the previous selection is restored.
				if (_segmentedControl != null) {
					Integer targetsect = _segmentedControl.getSelectedValue();
					_segmentedControl.setSelectedValue(SegmentTill);
					_factory.updateDate(_dateTimeEnd);
					_segmentedControl.setSelectedValue(targetsect);
				}
			}
		 }
		updateButtonText();

	}

	public void setDateTimeEndMax(Date maxDate) {
		this._dateTimeEndMax = maxDate;
		if (_format != null) {
			zeroTime(this._dateTimeEndMax);
		}
		onPropertyChange("DateTimeEndMax", this._dateTimeEndMax);
	}

	public void setDateTimeEndMin(Date minDate) {
		this._dateTimeEndMin = minDate;
		if (_format != null) {
			zeroTime(this._dateTimeEndMin);
		}
		onPropertyChange("DateTimeEndMin", this._dateTimeEndMin);
	}

	public void setDialogMode(boolean value) {
		_controlExtension.setDialogMode(value);

	}

	/**
	 * A non-null value locks the matching property: the soft setters ignore further changes until
	 * null is set again.
	 */
	private Boolean _hardEnabled = null;

	private Boolean _hardVisible = null;

	private Boolean _hardRequired = null;

	private ImageView _clearButton;

	/**
	 * The extension records the value even when _canBeEnabled is false, so setCanBeEnabled(true)
	 * can restore it later through getEnabled.
	 */
	public void setEnabled(boolean value) {
		if (_hardEnabled == null) {
			_controlExtension.setEnabled(value);

			if (_canBeEnabled)
				enable(value);
		}
	}

	public void setEnableValidation(boolean value) {
		_controlExtension.setValidationEnabled(value);
	}

	public void setEndDate(Date date) {
		setDateTimeEnd(date);
	}

	/**
	 * Picks the zeroing rules, tells the factory the choice type, and resizes the button and hint.
	 * It destroys the dialog so the next open is built for the new format. Dates already stored
	 * are not normalised again.
	 */
	public void setFormat(TimeDateFormat format) throws LibraryException {
		this._format = format;

		switch (format) {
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

		this.destroyDialog();

		this.updateHints();
	}

	/**
	 * The value is applied while the control is still unlocked, then the lock is stored. Null
	 * releases the lock without changing the current state.
	 */
	public void setHardEnabled(Boolean enabled) {
		if (enabled != null)
			setEnabled(enabled);
		_hardEnabled = enabled;
	}

	/**
	 * Same order as setHardEnabled: the value is applied first, then further soft changes are
	 * locked out. An earlier hard value is cleared first, so a second call applies too, and null
	 * clears the lock and leaves the field not required.
	 */
	public void setHardRequired(Boolean required) {
		_hardRequired = null;
		this.setRequired(required != null && required);
		_hardRequired = required;
	}

	/**
	 * Same order as setHardEnabled, applied to visibility.
	 */
	public void setHardVisible(Boolean visible) {
		if (visible != null)
			this.setVisible(visible);
		_hardVisible = visible;
	}

	public void setHideValidation(boolean hide) {
		_controlExtension.setHideValidation(hide);
	}

	public void setLabelText(String caption) {
		_controlExtension.setLabelText(caption);
	}

	/**
	 * The value is in dp and is converted to pixels for setMinimumHeight; setMinWidth does the
	 * same for width.
	 */
	public void setMinHeight(Unit value) {
		_minHeight = value;

		int minHeight = DisplayMeasure.getInstance().scaleDipLength(
				_minHeight.getLength());
		this.setMinimumHeight(minHeight);
	}

	public void setMinWidth(Unit value) {
		_minWidth = value;

		int minWidth = DisplayMeasure.getInstance().scaleDipLength(
				_minWidth.getLength());
		this.setMinimumWidth(minWidth);
	}

	public void setNotificationInfo(String value) {
		_controlExtension.setNotificationInfo(value);
	}

	public void setOnControlValidation(OnControlValidation onValidateControl) {

	}

	public void setOnEnabledChanged(IControl.OnEnabledChanged onEnabledChanged) {
		this._enabledChanged = onEnabledChanged;
	}

	public void setOnVisibleChanged(IControl.OnVisibleChanged onVisibleChanged) {
		this._visibleChanged = onVisibleChanged;
	}

	public void setRangeVerification(Boolean value) {
		_rangeVerification = value;
	}

	/**
	 * Ignored while a hard-required value is set.
	 */
	public void setRequired(boolean required) {
		if (_hardRequired == null)
			_controlExtension.setRequired(required);
	}

	public void setValidationView(IControl value) {
		_controlExtension.setValidationView(value);
	}

	public void setValue(Object value) {
		_value = value;
	}

	/**
	 * Hidden means GONE, so the control also gives up its layout space. The listener is notified
	 * only when the change was applied.
	 */
	public void setVisible(boolean value) {
		if (_hardVisible == null) {
			try {
				if (value) {
					this.setVisibility(View.VISIBLE);
				} else {
					this.setVisibility(View.GONE);
				}

				IControl.OnVisibleChanged onVisibleChanged = this._visibleChanged;

				if (onVisibleChanged != null) {
					onVisibleChanged.visibleChanged(value);
				}
			} catch (Exception exc) {
				ExceptionHandler.handleException(exc);
			}
		}
	}

	/**
	 * The clear button is enabled only when the control is enabled and at least one of the two
	 * dates is set.
	 */
	private void updateClearButtons() {
		
		boolean enabled = isEnabled();
		
		if (enabled)
		{
			Date beginDate = getDateTimeBegin();
			Date endDate = getDateTimeEnd();
			
			enabled = (beginDate != null || endDate != null);
		}
		
		_clearButton.setEnabled(enabled);
	}

	private void updateDialog() {
		Calendar calendar = getCalendar();
		_factory.updateDate(calendar);
	}

	private void updateEms() {
		int ems = getEms();
		_dateSelect.setEms(ems);
	}

	private void updateHints() {
		String hint = _factory.getHint();
		_dateSelect.setHint(hint);
	}

	private void updateTitle() throws Exception {
		handleDateTimeChanged(_factory.getCalendar());
	}

	/**
	 * Property names are matched ignoring case. A "Date" validation is linked to the date button,
	 * so focus on error goes there.
	 */
	private void updateValidationControl(String propertyName,
			PropertyValidation validation) {
		if (propertyName != null && validation != null && _format != null) {
			if (propertyName.equalsIgnoreCase("Date")) {
				validation.setControl(_dateSelect);
			} else if (propertyName.equalsIgnoreCase("EndDate")) {

			}
		}
	}

	/**
	 * Seconds and milliseconds are always cleared. In Date format the time is set to 00:00; in
	 * Time format the date part is set to year 1970, first month, day 1, so only the time of day
	 * remains. The same calendar is changed and returned.
	 */
	private Calendar zeroCalendar(Calendar calendar) {
		if (_shouldZeroTime) {
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
		}
		if (_shouldZeroDate) {
			calendar.set(Calendar.YEAR, 1970);
			calendar.set(Calendar.MONTH, 0);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar;
	}
 
	/**
	 * Only the seconds are cleared, on the caller's Date itself.
	 */
	private void zeroTime(Date date) {
		if (date != null) {
			date.setSeconds(0);
		}
	}

	/**
	 * An outer switch. While false, the control stays disabled whatever setEnabled requests.
	 */
	private boolean _canBeEnabled = true;
 
	/**
	 * Re-enabling restores the last value recorded by the extension instead of forcing the control
	 * on.
	 */
	public void setCanBeEnabled(boolean value) {
		_canBeEnabled = value;
		if (!value) {
			enable(false);
		} else {
			enable(_controlExtension.getEnabled());
		}
	}

	/**
	 * Enables the layout and the date button, recomputes the clear button, then notifies the
	 * listener. Failures go to ExceptionHandler.
	 */
	private void enable(boolean value) {
		super.setEnabled(value);
		try {
			_dateSelect.setEnabled(value);
			updateClearButtons();
			IControl.OnEnabledChanged enabledChanged = _enabledChanged;
			if (enabledChanged != null) {
				enabledChanged.enabledChanged(value);
			}
		} catch (Exception exc) {
			ExceptionHandler.handleException(exc);
		}
	}

	/**
	 * The flag lives both here, for dialog visibility logic, and in the factory, for the picker's
	 * no-date option.
	 */
	public void setDateCanBeEmpty(boolean value) {
		_dateCanBeEmpty = value;
		_factory.setDateCanBeEmpty(value);
	}

	private OnClickListener _clearButtonClicked = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			handleClearButtonClicked();
			
		}
	};

	/**
	 * The setters fire "Date" and "EndDate" with null and set both enabled flags to false. The
	 * flags are then reset to true, so the next dialog opens with both ends active.
	 */
	protected void handleClearButtonClicked() {
		setDateTimeBegin(null);
		setDateTimeEnd(null);
		_beginDateEnabled = true;
		_endDateEnabled = true;
		_clearButton.setEnabled(false);
		updateButtonText();
	}

	private OnClickListener _dateSelectClicked = new OnClickListener() {
		public void onClick(View view) {
			DateTimeRange.this.handleDateSelect(true);
		}
	};

	/**
	 * The Set button commits the dialog through handleDateSelected.
	 */
	private ZallaTia.Controls.Dialog.OnClickListener _dateSetListener = new ZallaTia.Controls.Dialog.OnClickListener() {

		@Override
		public boolean onClick(View view) {
			DateTimeRange.this.handleDateSelected();
			return true;
		}
	};

	/**
	 * Set to true when the dialog is shown, and back to false by Set or Cancel.
	 */
	private boolean _shownDialog = false;

	private boolean _dateCanBeEmpty;
	
	
	/**
	 * Whether the begin end has a date in the dialog. The setters keep it in step with the
	 * committed value, and the no-date checkbox changes it while editing.
	 */
	private boolean _beginDateEnabled = true;
	
	private boolean _endDateEnabled = true;

	/**
	 * Committed dates are kept. The working fields are left as they are and are seeded again by
	 * initTmpDates on the next open.
	 */
	private ZallaTia.Controls.Dialog.OnClickListener _cancelListener = new ZallaTia.Controls.Dialog.OnClickListener() {

		@Override
		public boolean onClick(View view) {
			_shownDialog = false;
			_dialog.dismiss();
			return true;
		}
	};

	private final OnSelectedChanged _segmentClicked = new OnSelectedChanged() {

		@Override
		public void selectedChanged() throws Exception {
			DateTimeRange.this.handleSegmentClicked();
		}
	};

	/**
	 * Updated from the segmented control in handleSegmentClicked and handleNoDateChecked. After
	 * the dialog closes it keeps the last segment used.
	 */
	private int _selectedSegmentId = SegmentFrom;

	/**
	 * Passed to the factory in the constructor, so the title follows every change in the picker.
	 */
	private final OnDateTimeChanged _dateTimeChanged = new OnDateTimeChanged() {
		@Override
		public void changed(Calendar value) {
			try {
				DateTimeRange.this.handleDateTimeChanged(value);
			} catch (Exception exc) {
				ExceptionHandler.handleException(exc);
			}
		}
	};

	private final CompoundButton.OnCheckedChangeListener _allDayCheckedChanged = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton view, boolean checked) {
			try {
				DateTimeRange.this.handleAllDayChanged(checked);
			} catch (Exception exc) {
				ExceptionHandler.handleException(exc);
			}
		}
	};

	private final OnClickListener _todayClicked = new OnClickListener() {

		@Override
		public void onClick(View view) {
			DateTimeRange.this.handleTodayClicked();
		}
	};
	
	/**
	 * Runs after the static field initialisers above it, so NoBeginDateText already exists when it
	 * is coloured. Each placeholder gets the same grey.
	 */
	static
	{
		SpannableTextUtils.setupTextColor(NoBeginDateText, NoDateTextColor);
		NoEndDateText = new SpannableString(
				Dictionary
						.getInstance()
						.translate("fbf20360-a199-421a-8941-647d9296e180",
								"Bez daty końcowej",
								ContextType.UserMessage));
		SpannableTextUtils.setupTextColor(NoEndDateText, NoDateTextColor);
		WithBeginDateText = new SpannableString(
				Dictionary
						.getInstance()
						.translate("adff5fa4-4cd4-4b36-8c13-4e21c15df22c",
								"Z datą początkową",
								ContextType.UserMessage));
		SpannableTextUtils.setupTextColor(WithBeginDateText, NoDateTextColor);
		WithEndDateText = new SpannableString(
				Dictionary
						.getInstance()
						.translate("f6a41fd9-b5f0-42e6-9765-0c99891f4305",
								"Z datą końcową",
								ContextType.UserMessage));
		SpannableTextUtils.setupTextColor(WithEndDateText, NoDateTextColor);
		
		DateAndTimeText = new SpannableString(
				Dictionary
						.getInstance()
						.translate("75774818-248b-4afa-9ee1-e4a92c28b3b7",
								"Data i czas",
								ContextType.UserMessage));
		SpannableTextUtils.setupTextColor(DateAndTimeText, NoDateTextColor);
		
		DateText = new SpannableString(
				Dictionary.getInstance()
						.translate("eb35e76f-8702-44af-876f-3d9c651f3c5d",
								"Data", ContextType.UserMessage));
		
		SpannableTextUtils.setupTextColor(DateText, NoDateTextColor);
		
		TimeText = new SpannableString(
				Dictionary.getInstance()
						.translate("e9329251-13a2-4126-9b1c-031dc4ffadb7",
								"Czas", ContextType.UserMessage));
		
		SpannableTextUtils.setupTextColor(TimeText, NoDateTextColor);

	}

	/**
	 * Instance field initialisers, including _noDateChecked declared below, run before this body,
	 * so both listeners are non-null when handed to the factory. _controlExtension and _factory
	 * must exist before initialize, because setFormat uses both.
	 */
	public DateTimeRange(Context context) throws LibraryException {
		super(context);
		
		_controlExtension = new ControlExtension(context, this);
		
		_factory = new RangeViewFactory(context, _dateTimeChanged,
				_noDateChecked);
		
		this.initialize(context);
	}

	private CompoundButton.OnCheckedChangeListener _noDateChecked  = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			try {
				handleNoDateChecked(isChecked);
			} catch (Exception exc) {
				ExceptionHandler.handleException(exc);
			}
			
		}
	};

	/**
	 * A checked box means the selected end has a date. Unchecking disables that end and hides the
	 * all-day/Today row, then the title is rebuilt so the empty side shows its placeholder.
	 */
	protected void handleNoDateChecked(boolean isChecked) throws Exception {
		
		_selectedSegmentId = _segmentedControl.getCheckedRadioButtonId();
		
		switch (_selectedSegmentId) {
		case SegmentFrom:
			_beginDateEnabled = isChecked;
			break;
		case SegmentTill:
			_endDateEnabled = isChecked;
			break;
		}
		
		if (_dateCanBeEmpty) {
			_factory.updateDateEnabled(isChecked);
		}
		
		int visibility = isChecked ? View.VISIBLE : View.GONE;
		if (_dialogBottomSpacer != null){
			_dialogBottomSpacer.setVisibility(visibility);
		}
		if (_dialogBottomLayout != null){
			_dialogBottomLayout.setVisibility(visibility);
		}
		
		updateTitle();
	}

	/**
	 * Used after every change to a committed value. It also recomputes whether the clear button is
	 * enabled.
	 */
	private void updateButtonText() {
		CharSequence text = getText();
		_dateSelect.setText(text);
		updateClearButtons();
	}

}
