/*
 * Base for the date, time and combined pickers that RangeViewFactory picks between. Subclasses
 * supply the view and the calendar; handleDateChanged passes getCalendar to the listener stored by
 * setListeners, and the check box made by createEnableCheckBox reports its changes to the no-date
 * listener.
 */
package ZallaTia.Controls.DateTime.Factory;

import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import java.util.Calendar;
import java.util.Date;

/**
 * The picker part of a date/time dialog. The check box beside it, shown only when the date can
 * be empty, tells whether the value is set at all.
 */
public abstract class RangeView
{
	protected static final int Padding = DisplayMeasure.getInstance().scalePixelLength(5);
	protected static final int LayoutPadding = DisplayMeasure.getInstance().scalePixelLength(20);

	protected CheckBox _enableCheckBox;
	protected boolean _dateCanBeEmpty;
	private OnDateTimeChanged _dateTimeChanged;
	private CompoundButton.OnCheckedChangeListener _noDateChecked;

	public abstract View createView(Context context, Calendar calendar);

	public abstract Calendar getCalendar();

	public abstract String getHint();

	public abstract void setAllDay(boolean allDay);

	public abstract void setMaxDate(Date maxDate);

	public abstract void setMinDate(Date minDate);

	public abstract void updateDate(Calendar calendar);

	void setListeners(OnDateTimeChanged dateTimeChanged, CompoundButton.OnCheckedChangeListener noDateChecked)
	{
		_dateTimeChanged = dateTimeChanged;
		_noDateChecked = noDateChecked;
	}

	/**
	 * setListeners must run first, because the no-date listener is read here when the box is made;
	 * the box starts checked and shows only when a date may be empty.
	 */
	protected CheckBox createEnableCheckBox(Context context)
	{
		CheckBox checkBox = new CheckBox(context);
		checkBox.setChecked(true);
		checkBox.setVisibility(_dateCanBeEmpty ? View.VISIBLE : View.GONE);
		checkBox.setOnCheckedChangeListener(_noDateChecked);
		return checkBox;
	}

	protected void handleDateChanged()
	{
		if (_dateTimeChanged != null)
			_dateTimeChanged.changed(getCalendar());
	}

	/** Only shows the state; the check box listener hears the user's changes alone. */
	public void setDateEnabled(boolean enable)
	{
		// Does nothing before a check box exists or when it already shows the wanted state.
		if (_enableCheckBox != null && _enableCheckBox.isChecked() != enable)
		{
			_enableCheckBox.setOnCheckedChangeListener(null);
			_enableCheckBox.setChecked(enable);
			// The same listener is put back, so later user taps reach it again.
			_enableCheckBox.setOnCheckedChangeListener(_noDateChecked);
		}
	}

	public void setNoDateText(String text)
	{
		_enableCheckBox.setText(text);
	}

	public void setDateCanBeEmpty(boolean value)
	{
		_dateCanBeEmpty = value;
		// The flag is kept even before the box exists, so createEnableCheckBox uses it later.
		if (_enableCheckBox != null)
			_enableCheckBox.setVisibility(value ? View.VISIBLE : View.GONE);
	}
}
