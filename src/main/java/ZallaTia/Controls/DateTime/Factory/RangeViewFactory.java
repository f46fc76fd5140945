/*
 * Keeps one RangeView of the chosen kind plus a copy of each setting; setters store the value and
 * pass it on only once create has built the view, and create replays the stored values onto the
 * new view. Choosing a new kind replaces the view and starts over as not yet created.
 */
package ZallaTia.Controls.DateTime.Factory;

import ZallaTia.Common.TimeDateFormat;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;

import java.util.Calendar;
import java.util.Date;

/**
 * Builds the picker for a date, a time or both, and keeps the settings given before the picker
 * exists so that they apply once create() builds it.
 */
public class RangeViewFactory
{
	private final Context _context;
	private final OnDateTimeChanged _dateTimeChanged;
	private final CompoundButton.OnCheckedChangeListener _noDateChecked;
	private RangeView _view;
	private boolean _created;
	private boolean _allDay;
	private boolean _dateCanBeEmpty;
	private Boolean _dateEnabled;
	private String _noDateText;
	private Date _minDate;
	private Date _maxDate;

	public RangeViewFactory(Context context, OnDateTimeChanged dateTimeChanged, CompoundButton.OnCheckedChangeListener noDateChecked)
	{
		_context = context;
		_dateTimeChanged = dateTimeChanged;
		_noDateChecked = noDateChecked;
		// Starts as a date picker, so a view exists before any setChoiceType call.
		setChoiceType(TimeDateFormat.Date);
	}

	public void setChoiceType(TimeDateFormat format)
	{
		switch (format)
		{
			case Time:
				_view = new TimeRangeView();
				break;
			case TimeDate:
				_view = new DateTimeRangeView();
				break;
			// Date and any other format fall back to the date picker.
			default:
				_view = new DateRangeView();
		}
		_view.setListeners(_dateTimeChanged, _noDateChecked);
		_view.setDateCanBeEmpty(_dateCanBeEmpty);
		// A new RangeView has no widgets yet, so the setters that wait for creation hold back
		// until the next create.
		_created = false;
	}

	public View create(Calendar calendar)
	{
		View view = _view.createView(_context, calendar);
		_created = true;
		// Replayed after createView so the view's setters have widgets to act on; stored null
		// dates are passed as well.
		_view.setMinDate(_minDate);
		_view.setMaxDate(_maxDate);
		_view.setAllDay(_allDay);
		_view.setDateCanBeEmpty(_dateCanBeEmpty);
		if (_noDateText != null)
			_view.setNoDateText(_noDateText);
		if (_dateEnabled != null)
			_view.setDateEnabled(_dateEnabled);
		return view;
	}

	/** Null until the picker is built. */
	public Calendar getCalendar()
	{
		return _created ? _view.getCalendar() : null;
	}

	public String getHint()
	{
		return _view.getHint();
	}

	public void updateDate(Calendar calendar)
	{
		if (_created && calendar != null)
			_view.updateDate(calendar);
	}

	public void setMinDate(Date minDate)
	{
		_minDate = minDate;
		if (_created)
			_view.setMinDate(minDate);
	}

	public void setMaxDate(Date maxDate)
	{
		_maxDate = maxDate;
		if (_created)
			_view.setMaxDate(maxDate);
	}

	public void setAllDay(boolean allDay)
	{
		_allDay = allDay;
		if (_created)
			_view.setAllDay(allDay);
	}

	public void setDateCanBeEmpty(boolean value)
	{
		_dateCanBeEmpty = value;
		// Passed on even before create, because the RangeView keeps this flag itself.
		_view.setDateCanBeEmpty(value);
	}

	public void updateDateEnabled(boolean enabled)
	{
		_dateEnabled = enabled;
		if (_created)
			_view.setDateEnabled(enabled);
	}

	public void updateNoDateText(String text)
	{
		_noDateText = text;
		if (_created)
			_view.setNoDateText(text);
	}
}
