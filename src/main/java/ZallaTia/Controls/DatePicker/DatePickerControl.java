/*
 * Wraps a spinner-style DatePicker in a frame, with its calendar view turned off, and forwards
 * date access, enabling and change events to it.
 */
package ZallaTia.Controls.DatePicker;

import android.content.Context;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import java.util.Calendar;

/** Spinner date picker that reports itself to its listener and takes a Calendar in updateDate. */
public class DatePickerControl extends FrameLayout
{
	public interface OnDateChangedListener
	{
		void onDateChanged(DatePickerControl view, int year, int monthOfYear, int dayOfMonth);
	}

	private final DatePicker _picker;

	public DatePickerControl(Context context)
	{
		super(context);
		_picker = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
		_picker.setCalendarViewShown(false);
		addView(_picker);
	}

	public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener listener)
	{
		_picker.init(year, monthOfYear, dayOfMonth, listener == null ? null
				: (view, y, m, d) -> listener.onDateChanged(this, y, m, d));
	}

	public void updateDate(Calendar calendar)
	{
		// Calendar.MONTH is zero-based like DatePicker's month, so values pass straight through; a
		// Calendar on 5 March gives month 2.
		_picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	public int getYear() { return _picker.getYear(); }

	public int getMonth() { return _picker.getMonth(); }

	public int getDayOfMonth() { return _picker.getDayOfMonth(); }

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		_picker.setEnabled(enabled);
	}
}
