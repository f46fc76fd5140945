/*
 * Offers a time-only picker for a range field, taking the day from the calendar given to
 * createView. That calendar is kept as the base, and getBaseCalendar puts an hour and minute onto
 * its year, month and day. Both getCalendar and the bounds from setMinDate and setMaxDate are
 * built this way, so clamping compares only times of day on that one day. Time changes go to
 * handleDateChanged. createView must run first, since getBaseCalendar, updateDate and
 * setDateEnabled use the fields it sets.
 */
package ZallaTia.Controls.DateTime.Factory;

import ZallaTia.Common.DateFormatter;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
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

public class TimeRangeView extends RangeView {

	private final static String Hint = Dictionary.getInstance().translate("98dc3526-04a7-4c84-aada-1cae2f070eeb","Czas", ContextType.UserMessage);

	
	
	private TimePickerControl _control;
	private Calendar _minDate;
	private Calendar _maxDate;
	/**
	 * Calendar passed to createView, kept by reference; only its year, month and day are read,
	 * each time getBaseCalendar runs.
	 */
	private Calendar _baseCalendar;
	
	private final OnTimeChangedListener _timeChangedListener = new OnTimeChangedListener(){
		
		@Override
		public void onTimeChanged(TimePickerControl view, int hourOfDay,
				int minute) {
			handleDateChanged();
		}};
	
	
	@Override
	public View createView(Context context,Calendar calendar) {
		
		LinearLayout pannel = createLayout(context);
		
		_baseCalendar = calendar;
		
		_control = new TimePickerControl(context);
		// 12- or 24-hour display follows the DateFormatter setting as read here.
		_control.setIs24HourView(DateFormatter.getInstance().is24Hour());
		_control.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		_control.setPadding(Padding, Padding, Padding, Padding);
		_control.setOnTimeChangedListener(_timeChangedListener);
		
		pannel.addView(_control);
		_enableCheckBox = createEnableCheckBox(context);
		pannel.addView(_enableCheckBox);
		
		// Sets the picker's hour and minute from the given calendar once the picker is in the
		// panel.
		updateDate(calendar);
		
		return pannel;
	}

	private LinearLayout createLayout(Context context) {
		LinearLayout pannel = new LinearLayout(context);
		pannel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		pannel.setOrientation(LinearLayout.VERTICAL);
		pannel.setGravity(Gravity.CENTER);
		pannel.setPadding(LayoutPadding,0, LayoutPadding, 0);
		return pannel;
	}

	/**
	 * Builds a calendar on the base day at the given hour and minute, with seconds and
	 * milliseconds at 0. For example, hour 8 and minute 15 give 08:15:00.000 on that day.
	 */
	private Calendar getBaseCalendar(int hourOfDay, int minute) {
		GregorianCalendar cal = new GregorianCalendar(
				_baseCalendar.get(Calendar.YEAR),_baseCalendar.get(Calendar.MONTH),_baseCalendar.get(Calendar.DAY_OF_MONTH),
				hourOfDay,minute
				);
		
		zeroCalendar(cal);
		return cal;
	}
	
	@Override
	public Calendar getCalendar() {
		Calendar cal = getBaseCalendar(_control.getHourOfDay(),_control.getCurrentMinute());
		
		// The bound object itself is returned. For example, with a minimum of 09:00, picking 08:30
		// returns the 09:00 bound.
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
	}


	@Override
	public void setMaxDate(Date maxDate) {
		
		if(maxDate == null){
			_maxDate = null;
			return;
		}
		
		// The date part of maxDate is dropped: only its hour and minute, read through the Date
		// getters in the default time zone, are placed on the base day.
		_maxDate = getBaseCalendar(maxDate.getHours(),maxDate.getMinutes());
		zeroCalendar(_maxDate);
	}
	
	@Override
	public void setMinDate(Date minDate) {
		
		
		if(minDate == null){
			_minDate = null;
			return;
		}
		
		_minDate = getBaseCalendar(minDate.getHours(),minDate.getMinutes());
		zeroCalendar(_minDate);
	}


	@Override
	public void updateDate(Calendar calendar) {
		
		// Only the hour and minute of the calendar are used; its day does not replace
		// _baseCalendar.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		_control.setCurrentHour(hour);
		_control.setCurrentMinute(minute);
	}

	private void zeroCalendar(Calendar cal) {
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
	}

	@Override
	public void setDateEnabled(boolean enable) {
		// The superclass update runs first, then the time picker is enabled or disabled to match.
		super.setDateEnabled(enable);
		_control.setEnabled(enable);
	}
	
}
