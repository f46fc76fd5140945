/*
 * Combines a date picker and a time picker into one date-and-time field for a range. createView
 * stacks the date picker above a horizontal panel that holds the time picker and the enable check
 * box, then loads the initial calendar through updateDate. A change in either picker goes to
 * handleDateChanged. getCalendar builds the value to the minute and clamps it into optional
 * bounds, which setMinDate and setMaxDate also keep to the minute. setAllDay hides or shows the
 * time picker, and together with setNoDateText it decides whether the check box shows the no-date
 * text. These methods, updateDate and setDateEnabled all need createView to have run first.
 */
package ZallaTia.Controls.DateTime.Factory;

import ZallaTia.Common.DateFormatter;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Controls.DatePicker.DatePickerControl;
import ZallaTia.Controls.DatePicker.DatePickerControl.OnDateChangedListener;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.TimePicker.TimePickerControl;
import ZallaTia.Controls.TimePicker.TimePickerControl.OnTimeChangedListener;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateTimeRangeView extends RangeView{

	private final static String Hint = Dictionary.getInstance().translate("bf4f49a7-05db-412b-8e1f-2f69599e4699","Data i czas", ContextType.UserMessage);
	/**
	 * Side padding of the time panel while the time picker is visible, scaled for the screen by
	 * DisplayMeasure from 39.
	 */
	private final static int CheckBoxPadding = DisplayMeasure.getInstance().scalePixelLength(39);
	
	
	private LinearLayout _timePanel;
	private TimePickerControl _timeControl;
	private DatePickerControl _dateControl;
	
	private Calendar _minDate;
	private Calendar _maxDate;
	
	
	
	private boolean _allDay;
	/**
	 * Label for the check box, shown only while the time picker is hidden.
	 */
	private String _noDateText;
	
	/**
	 * Both pickers report to handleDateChanged, so a change of day and a change of time are
	 * handled the same way.
	 */
	private final OnDateChangedListener _dateChanged = new OnDateChangedListener(){
		

		@Override
		public void onDateChanged(DatePickerControl view, int year,
				int monthOfYear, int dayOfMonth) {
			handleDateChanged();
		}};
	
	private final OnTimeChangedListener _timeChangedListener = new OnTimeChangedListener(){

		@Override
		public void onTimeChanged(TimePickerControl view, int hourOfDay,
				int minute) {
			handleDateChanged();
		}};
	
	private LinearLayout createLayout(Context context) {
		LinearLayout pannel = new LinearLayout(context);
		pannel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		pannel.setOrientation(LinearLayout.VERTICAL);
		pannel.setGravity(Gravity.CENTER);
		
		return pannel;
	}

	@Override
	public View createView(Context context, Calendar calendar) {
		
		LinearLayout pannel = createLayout(context);
		
		// The zero-based Calendar.MONTH is passed as is, and getCalendar feeds the picker's month
		// back to GregorianCalendar in the same form.
		_dateControl = createDateView(context, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		pannel.addView(_dateControl);
		
		_timePanel = createTimePanel(context);
		pannel.addView(_timePanel);
		
		_timeControl = createTime(context);
		_timePanel.addView(_timeControl);
		
		// The check box goes into the time panel, to the right of the time picker, not under the
		// date picker.
		_enableCheckBox = createEnableCheckBox(context);
		_timePanel.addView(_enableCheckBox);
		
		// The time picker is created without a time, so updateDate sets its hour and minute here;
		// updateDate also sets the date picker again.
		updateDate(calendar);
		return pannel;
	}

	
	private LinearLayout createTimePanel(Context context) {
		LinearLayout pannel = new LinearLayout(context);
		pannel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		pannel.setOrientation(LinearLayout.HORIZONTAL);
		pannel.setGravity(Gravity.CENTER);
		// Right padding is 0 when _dateCanBeEmpty holds; otherwise both sides get CheckBoxPadding.
		pannel.setPadding(CheckBoxPadding,0, this._dateCanBeEmpty ? 0 : CheckBoxPadding, 0);
		return pannel;
	}

	private TimePickerControl createTime(Context context){
		TimePickerControl control = new TimePickerControl(context);
		// 12- or 24-hour display follows the DateFormatter setting as read when the picker is
		// made.
		control.setIs24HourView(DateFormatter.getInstance().is24Hour());
		control.setPadding(Padding, Padding, Padding, Padding);
		control.setOnTimeChangedListener(_timeChangedListener);
		control.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		
		return control;
	}
	
	private DatePickerControl createDateView(Context context,int year,int monthOfYear,int dayOfMonth){
		
		DatePickerControl view = new DatePickerControl(context);
		view.init(year, monthOfYear, dayOfMonth, _dateChanged);
		view.setPadding(Padding, Padding, Padding, Padding);
		view.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		return view;
		
	}
	
	
	
	@Override
	public Calendar getCalendar() {
		
		// Returns null until createView has made both pickers.
		if(_dateControl == null || _timeControl == null)
			return null;
		
		
		
		// This constructor leaves seconds and milliseconds at 0, the same precision the bounds
		// keep. For example, 09:30 against a minimum of 09:30 is not before it, so the value
		// stays.
		Calendar cal = new GregorianCalendar(_dateControl.getYear(),_dateControl.getMonth(),_dateControl.getDayOfMonth(),
				_timeControl.getHourOfDay(),_timeControl.getCurrentMinute());
		
		// An out-of-range value is replaced by the bound object itself.
		if(_minDate != null && cal.before(_minDate))
			cal = _minDate;
		
		if(_maxDate!= null && cal.after(_maxDate))
			cal = _maxDate;
		
		return cal;
	}

	@Override
	public String getHint() {
		return Hint;
	}

	@Override
	public void setAllDay(boolean allDay) {
		_allDay = allDay;
		
		int visibility ;
		int gravitation;
		int padding;
		
		// All-day hides the time picker (GONE frees its space), aligns the check box left and uses
		// LayoutPadding; otherwise the time picker is shown centred with CheckBoxPadding.
		if(allDay){
			visibility = View.GONE;
			gravitation = Gravity.LEFT;
			padding = LayoutPadding;
		}
		else{
			visibility =View.VISIBLE;
			gravitation = Gravity.CENTER;
			padding = CheckBoxPadding;
		}
		
		_timeControl.setVisibility(visibility);
		_timePanel.setGravity(gravitation);
		// As in createTimePanel, right padding is 0 when _dateCanBeEmpty holds.
		_timePanel.setPadding(padding,0,_dateCanBeEmpty ? 0 : padding, 0);
		
		// Visibility has just changed, so the check box label is refreshed to match.
		updateNoDateText();
	}


	@Override
	public void setMaxDate(Date maxDate) {
		
		if(maxDate == null){
			_maxDate = null;
			return;
		}
		
		_maxDate = new GregorianCalendar();
		_maxDate.setTime(maxDate);
		// Only seconds and milliseconds are cut, so a maximum of 17:45:30 becomes 17:45:00 and the
		// bounds act to the minute.
		zeroCalendar(_maxDate);
	}
	
	@Override
	public void setMinDate(Date minDate) {
		
		
		if(minDate == null){
			this._minDate = null;
			return;
		}
		
		this._minDate = new GregorianCalendar();
		this._minDate.setTime(minDate);
		zeroCalendar(_minDate);
	}


	@Override
	public void updateDate(Calendar calendar) {
		// The date and time pickers are updated separately; the hour comes from HOUR_OF_DAY (0 to
		// 23) whatever the picker's display mode.
		_dateControl.updateDate(calendar);
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		_timeControl.setCurrentHour(hour);
		_timeControl.setCurrentMinute(minute);
	}

	private void zeroCalendar(Calendar cal) {
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
	}

	@Override
	public void setNoDateText(String notSetText) {
		_noDateText = notSetText;
		updateNoDateText();
	}

	
	private void updateNoDateText() {
		// The check box shows _noDateText only when the time picker is not visible (all-day);
		// otherwise its text is set to null.
		String text = _timeControl.getVisibility() == View.VISIBLE ? null : _noDateText;
		_enableCheckBox.setText(text);
	}

	@Override
	public void setDateEnabled(boolean enable) {
		super.setDateEnabled(enable);
		_dateControl.setEnabled(enable);
		_timeControl.setEnabled(enable);
	}	
}
