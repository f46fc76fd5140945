/*
 * Keeps the time in three NumberPickers: hour, minute, and an AM/PM picker that is hidden in
 * 24-hour view. Every change, made by the user or through the setters, is reported as hour of day
 * and minute.
 */
package ZallaTia.Controls.TimePicker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Hour and minute spinners (plus AM/PM in 12-hour view). getCurrentHour gives the hour as shown
 * (1-12 with isAm() in 12-hour view); setCurrentHour and the listener use the hour of day.
 */
public class TimePickerControl extends LinearLayout
{
	public interface OnTimeChangedListener
	{
		void onTimeChanged(TimePickerControl view, int hourOfDay, int minute);
	}

	private final NumberPicker _hour;
	private final NumberPicker _minute;
	private final NumberPicker _amPm;
	/**
	 * Starts true to match the 0-23 hour range set in the constructor.
	 */
	private boolean _is24Hour = true;
	private OnTimeChangedListener _listener;

	public TimePickerControl(Context context)
	{
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		_hour = createPicker(context, 0, 23);
		_minute = createPicker(context, 0, 59);
		// Minutes show two digits, e.g. 5 as 05.
		_minute.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
		_amPm = createPicker(context, 0, 1);
		// Values 0 and 1 display the locale's AM and PM strings.
		_amPm.setDisplayedValues(DateFormatSymbols.getInstance().getAmPmStrings());
		_amPm.setVisibility(View.GONE);
	}

	private NumberPicker createPicker(Context context, int min, int max)
	{
		NumberPicker picker = new NumberPicker(context);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// Each picker reports user changes, so flipping AM/PM alone also notifies with a shifted
		// hour of day.
		picker.setOnValueChangedListener((p, oldValue, newValue) -> notifyTimeChanged());
		addView(picker);
		return picker;
	}

	public void setOnTimeChangedListener(OnTimeChangedListener listener)
	{
		_listener = listener;
	}

	public void setIs24HourView(Boolean is24Hour)
	{
		// The hour of day is read before the mode and range change, because getHourOfDay depends
		// on both; e.g. 15 in 24-hour view then shows as 3 PM.
		int hourOfDay = getHourOfDay();
		// Null counts as false, giving the 12-hour view.
		_is24Hour = is24Hour != null && is24Hour;
		_hour.setMinValue(_is24Hour ? 0 : 1);
		_hour.setMaxValue(_is24Hour ? 23 : 12);
		_amPm.setVisibility(_is24Hour ? View.GONE : View.VISIBLE);
		showHour(hourOfDay);
	}

	private void notifyTimeChanged()
	{
		if (_listener != null)
			_listener.onTimeChanged(this, getHourOfDay(), _minute.getValue());
	}

	/** Like the user's changes, a changed value is reported to the listener. */
	public void setCurrentHour(Integer hourOfDay)
	{
		int old = getHourOfDay();
		showHour(hourOfDay);
		// Compared with the hour of day held before the change, so setting the same time again
		// sends no notification.
		if (old != hourOfDay)
			notifyTimeChanged();
	}

	private void showHour(int hourOfDay)
	{
		if (_is24Hour)
			_hour.setValue(hourOfDay);
		else
		{
			// 0 and 12 both show as 12; e.g. 0 is 12 AM and 13 is 1 PM.
			_hour.setValue(hourOfDay % 12 == 0 ? 12 : hourOfDay % 12);
			_amPm.setValue(hourOfDay < 12 ? 0 : 1);
		}
	}

	public Integer getCurrentHour()
	{
		// In 12-hour view this is 1-12, not the hour of day.
		return _hour.getValue();
	}

	public void setCurrentMinute(Integer minute)
	{
		int old = _minute.getValue();
		_minute.setValue(minute);
		if (old != minute)
			notifyTimeChanged();
	}

	public Integer getCurrentMinute()
	{
		return _minute.getValue();
	}

	public boolean isAm()
	{
		return getHourOfDay() < 12;
	}

	public int getHourOfDay()
	{
		int hour = _hour.getValue();
		// Reverse of showHour: 12 % 12 is 0, so 12 AM gives 0, 12 PM gives 12 and 1 PM gives 13.
		return _is24Hour ? hour : hour % 12 + (_amPm.getValue() == 1 ? 12 : 0);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The child pickers are set too, because enabling or disabling a layout does not pass down
		// to its children.
		super.setEnabled(enabled);
		_hour.setEnabled(enabled);
		_minute.setEnabled(enabled);
		_amPm.setEnabled(enabled);
	}
}
