/*
 * Offers a date-only picker for a range field. createView builds a vertical panel with a
 * DatePickerControl above the enable check box, and each date change in the picker goes to
 * handleDateChanged. getCalendar reads the picked day as midnight and clamps it into the optional
 * minimum and maximum, which setMinDate and setMaxDate also cut to midnight, so the bounds act on
 * whole days. createView must run before getCalendar, updateDate or setDateEnabled, because they
 * all use the picker it creates.
 */
package ZallaTia.Controls.DateTime.Factory;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Controls.DatePicker.DatePickerControl;
import ZallaTia.Controls.DatePicker.DatePickerControl.OnDateChangedListener;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateRangeView extends RangeView {

	
	/**
	 * Text returned by getHint, looked up once by key from the shared Dictionary when the class
	 * loads, with a default text passed alongside.
	 */
	private final static String Hint = Dictionary.getInstance().translate("630b44c6-3f61-4022-9ce7-b724e3e9f8b4","Data", ContextType.UserMessage);
	private DatePickerControl _control;
	/**
	 * Optional bounds, null when unset; setMinDate and setMaxDate always store them at
	 * 00:00:00.000 of their day.
	 */
	private Calendar _minDate;
	private Calendar _maxDate;
	
	/**
	 * Does nothing here, since this view shows no time part.
	 */
	@Override
	public void setAllDay(boolean allDay) {
		
	}
	
	/**
	 * Listener passed to the picker in createView; it ignores the new values and lets
	 * handleDateChanged act on the whole view.
	 */
	private final OnDateChangedListener _dateChanged = new OnDateChangedListener(){
		

		@Override
		public void onDateChanged(DatePickerControl view, int year,
				int monthOfYear, int dayOfMonth) {
			handleDateChanged();
		}};

	
	@Override
	public View createView(Context context,Calendar calendar) {
		LinearLayout pannel = createLayout(context);
		
		int year = calendar.get(Calendar.YEAR);
		int monthOfYear = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		
		_control = new DatePickerControl(context);
		// The month comes straight from Calendar.MONTH, so the picker gets the zero-based month
		// that getCalendar later passes back to GregorianCalendar.
		_control.init(year, monthOfYear, dayOfMonth,_dateChanged);
		_control.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
		_control.setPadding(Padding, Padding, Padding, Padding);
		
		
		pannel.addView(_control);
		// _enableCheckBox is an inherited field, assigned here and added below the picker.
		_enableCheckBox = createEnableCheckBox(context);
		pannel.addView(_enableCheckBox);
		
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

	@Override
	public Calendar getCalendar() {
		
		// This constructor leaves the time at 00:00:00.000, which matches the zeroed bounds, so
		// picking the bound's own day is neither before nor after it.
		Calendar cal = new GregorianCalendar(_control.getYear(),_control.getMonth(),_control.getDayOfMonth());
		
		// Clamping returns the bound object itself. For example, with a maximum of 00:00 on some
		// day, picking the next day returns that maximum.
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
	public void setMaxDate(Date maxDate) {
		
		if(maxDate == null){
			_maxDate = null;
			return;
		}
		
		// Only the day of maxDate is kept: 18:45 becomes 00:00 of the same day in the default time
		// zone.
		_maxDate = new GregorianCalendar();
		_maxDate.setTime(maxDate);
		zeroCalendar(_maxDate);
	}
	
	@Override
	public void setMinDate(Date minDate) {
		
		
		if(minDate == null){
			_minDate = null;
			return;
		}
		
		_minDate = new GregorianCalendar();
		_minDate.setTime(minDate);
		zeroCalendar(_minDate);
	}


	@Override
	public void updateDate(Calendar calendar) {
		_control.updateDate(calendar);
		
	}

	private void zeroCalendar(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY,0);
		cal.set(Calendar.MINUTE,0);
		cal.set(Calendar.SECOND,0);
		cal.set(Calendar.MILLISECOND,0);
	}

	@Override
	public void setDateEnabled(boolean enable) {
		// The superclass update runs first, then the picker is enabled or disabled to match.
		super.setDateEnabled(enable);
		_control.setEnabled(enable);
	}
	
}
