/*
 * Lists every event of the data source in one scrolling list sorted by start, with a search box
 * that filters the list as text is typed. refresh copies all rows into _rows and sorts them, then
 * applyFilter rebuilds _shownRows, the only list that the adapter, the click handler and the
 * scroll methods read. Each list row is a small view tree built by createRow and filled by
 * fillRow, which finds its parts by child position. A tap writes the row and its start into the
 * shared CalendarData, then calls the selected-event listener or, when none is set, the copy-move
 * listener.
 */
package ZallaTia.Controls.Calendar.Views.DisplayViews.List;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Controls.Calendar.CalendarData;
import ZallaTia.Controls.Calendar.Items.EventItem;
import ZallaTia.Controls.Calendar.Listeners.OnCopyMoveEvent;
import ZallaTia.Controls.Calendar.Listeners.OnDaySelected;
import ZallaTia.Controls.Calendar.Listeners.OnNewEvent;
import ZallaTia.Controls.Calendar.Listeners.OnSelectedEvent;
import ZallaTia.Controls.Calendar.Views.DisplayViews.IDisplayView;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * All events sorted by start, each row with date and time, name, address and status. The search
 * panel filters the rows by text; a tap selects the event.
 */
public class ListView extends LinearLayout implements IDisplayView
{
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(6);
	private static final int IconSize = DisplayMeasure.getInstance().scalePixelLength(28);
	/**
	 * Columns the search text is matched against; a row is shown when any one of them contains the
	 * filter.
	 */
	private static final String[] SearchColumns = { "ShortName", "Header", "Address", "NameStatus", "Description" };

	private final CalendarData _calendarData;
	private final IBinaryService _binaryService;
	private final EditText _searchText;
	private final android.widget.ListView _list;
	/**
	 * All rows in start order; _shownRows holds the filtered subset actually shown, in the same
	 * order.
	 */
	private final List<DataRow> _rows = new ArrayList<DataRow>();
	private final List<DataRow> _shownRows = new ArrayList<DataRow>();
	private IDataSource _dataSource;
	private OnSelectedEvent _onSelectedEvent;
	private OnCopyMoveEvent _onCopyMoveEvent;

	private final BaseAdapter _adapter = new BaseAdapter()
	{
		@Override
		public int getCount() { return _shownRows.size(); }

		@Override
		public Object getItem(int position) { return _shownRows.get(position); }

		@Override
		public long getItemId(int position) { return position; }

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused as it is; this works because fillRow sets every text and
			// the icon, clearing the icon to null when there is none, so nothing from the earlier
			// row remains.
			LinearLayout row = convertView != null ? (LinearLayout)convertView : createRow();
			fillRow(row, _shownRows.get(position));
			return row;
		}
	};

	public ListView(Context context, IBinaryService binaryService, CalendarData calendarData)
	{
		super(context);
		_binaryService = binaryService;
		_calendarData = calendarData;
		setOrientation(VERTICAL);
		_searchText = new EditText(context);
		_searchText.setSingleLine(true);
		_searchText.setHint("Szukaj");
		_searchText.setVisibility(GONE);
		_searchText.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			// Every edit refilters, including the reset to empty text when the panel closes, which
			// shows all rows again.
			public void afterTextChanged(Editable s) { applyFilter(); }
		});
		_list = new android.widget.ListView(context);
		_list.setAdapter(_adapter);
		_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					// The position indexes _shownRows because that is the list the adapter serves;
					// exceptions from the listeners go to ExceptionHandler and do not leave the
					// click handler.
					selectRow(_shownRows.get(position));
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
			}
		});
		addView(_searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(_list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Shows the search panel, or hides it and drops the filter. */
	public void openOrCloseSearchPanel()
	{
		// Hiding empties the text, and that edit triggers applyFilter, so a closed panel never
		// leaves rows filtered out.
		boolean open = _searchText.getVisibility() != VISIBLE;
		_searchText.setVisibility(open ? VISIBLE : GONE);
		if (open)
			_searchText.requestFocus();
		else
			_searchText.setText("");
	}

	private void selectRow(DataRow row) throws Exception
	{
		_calendarData.setSelectedRow(row);
		// A row without a start keeps the previously selected date.
		Date start = EventItem.readDate(row, EventItem.StartDateColumn);
		if (start != null)
			_calendarData.setSelectedDate(start);
		if (_onSelectedEvent != null)
			_onSelectedEvent.selectedEvent();
		else if (_onCopyMoveEvent != null)
			_onCopyMoveEvent.copyMoveEvent();
	}

	private void applyFilter()
	{
		// Trimmed and lower-cased in the default locale, as matches lower-cases each column the
		// same way; whitespace alone counts as empty and shows every row.
		String filter = _searchText.getText().toString().trim().toLowerCase(Locale.getDefault());
		_shownRows.clear();
		for (DataRow row : _rows)
			if (filter.length() == 0 || matches(row, filter))
				_shownRows.add(row);
		_adapter.notifyDataSetChanged();
	}

	private static boolean matches(DataRow row, String filter)
	{
		for (String column : SearchColumns)
		{
			String text = EventItem.readText(row, column);
			// A plain substring test: the filter "ma" matches the text "Summary"; null columns
			// never match.
			if (text != null && text.toLowerCase(Locale.getDefault()).contains(filter))
				return true;
		}
		return false;
	}

	private LinearLayout createRow()
	{
		LinearLayout row = new LinearLayout(getContext());
		row.setPadding(Padding, Padding, Padding, Padding);
		ImageView icon = new ImageView(getContext());
		LinearLayout texts = new LinearLayout(getContext());
		texts.setOrientation(VERTICAL);
		texts.setPadding(Padding, 0, 0, 0);
		// Three lines: date with status, bold name, then address; fillRow addresses them by these
		// indexes.
		for (int idx = 0; idx < 3; idx++)
		{
			TextView text = new TextView(getContext());
			text.setSingleLine(true);
			text.setTextColor(idx == 1 ? Color.BLACK : Color.rgb(102, 102, 102));
			if (idx == 1)
				text.setTypeface(Typeface.DEFAULT_BOLD);
			texts.addView(text);
		}
		row.addView(icon, new LayoutParams(IconSize, IconSize));
		row.addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return row;
	}

	private void fillRow(LinearLayout row, DataRow data)
	{
		Date start = EventItem.readDate(data, EventItem.StartDateColumn);
		String status = EventItem.readText(data, "NameStatus");
		String name = EventItem.readText(data, "ShortName");
		// Child 0 is the icon and child 1 the text column, as createRow adds them; the name line
		// falls back to Header when ShortName is null.
		ViewGroup texts = (ViewGroup)row.getChildAt(1);
		((TextView)texts.getChildAt(0)).setText((start != null ? new SimpleDateFormat("EEE dd.MM.yyyy HH:mm", Locale.getDefault()).format(start) : "")
				+ (status != null ? "  " + status : ""));
		((TextView)texts.getChildAt(1)).setText(name != null ? name : EventItem.readText(data, "Header"));
		((TextView)texts.getChildAt(2)).setText(EventItem.readText(data, "Address"));
		Drawable icon = null;
		String iconId = EventItem.readText(data, "SmallIconId");
		if (_binaryService != null && iconId != null)
		{
			// The id text must parse as an integer, or Integer.valueOf throws
			// NumberFormatException.
			icon = _binaryService.getDrawable(Integer.valueOf(iconId));
			// mutate gives the drawable its own state, so tinting it leaves other drawables from
			// the same resource unchanged.
			if (icon != null)
				icon = _binaryService.setTint(icon.mutate(), ColorManager.ColorPrimary);
		}
		((ImageView)row.getChildAt(0)).setImageDrawable(icon);
	}

	@Override
	public void clear()
	{
		_rows.clear();
		_shownRows.clear();
		_adapter.notifyDataSetChanged();
	}

	@Override
	public void refresh() throws Exception
	{
		_rows.clear();
		if (_dataSource != null)
			for (int idx = 0; idx < _dataSource.getCount(); idx++)
				_rows.add(_dataSource.getRow(idx));
		// Rows without a start sort before every dated row; dated rows compare by time.
		Collections.sort(_rows, new Comparator<DataRow>()
		{
			@Override
			public int compare(DataRow left, DataRow right)
			{
				Date a = EventItem.readDate(left, EventItem.StartDateColumn);
				Date b = EventItem.readDate(right, EventItem.StartDateColumn);
				return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
			}
		});
		// Refiltering keeps any search text in force across a reload.
		applyFilter();
	}

	@Override
	public void setDataSource(IDataSource dataSource) throws Exception
	{
		_dataSource = dataSource;
		refresh();
	}

	@Override
	public Date getScrolledTime()
	{
		int first = _list.getFirstVisiblePosition();
		// Falls back to the shared scrolled date when the list is empty or the first visible row
		// has no start.
		Date date = first >= 0 && first < _shownRows.size() ? EventItem.readDate(_shownRows.get(first), EventItem.StartDateColumn) : null;
		return date != null ? date : _calendarData.getScrolledDate();
	}

	/** Scrolls to the first event starting at or after the date. */
	@Override
	public void setScrolledTime(Date date)
	{
		if (date == null)
			return;
		// Relies on the start order of _shownRows: the first match is the earliest start at or
		// after the date. Undated rows at the top are skipped, and nothing scrolls when every
		// start is earlier.
		for (int idx = 0; idx < _shownRows.size(); idx++)
		{
			Date start = EventItem.readDate(_shownRows.get(idx), EventItem.StartDateColumn);
			if (start != null && !start.before(date))
			{
				_list.setSelection(idx);
				return;
			}
		}
	}

	@Override
	public String getTitleName() { return "Lista"; }

	@Override
	public Date[] getCurrentViewDateRange()
	{
		// Earliest start and latest end over the shown rows, each end found on its own; when no
		// shown row supplies one, the current date fills that end, so an empty list gives the
		// current date twice.
		Date first = null;
		Date last = null;
		for (DataRow row : _shownRows)
		{
			Date start = EventItem.readDate(row, EventItem.StartDateColumn);
			Date end = EventItem.readDate(row, EventItem.EndDateColumn);
			if (start != null && (first == null || start.before(first)))
				first = start;
			if (end != null && (last == null || end.after(last)))
				last = end;
		}
		Date current = _calendarData.getCurrentDate().getTime();
		return new Date[] { first != null ? first : current, last != null ? last : current };
	}

	@Override
	public void setOnDaySelected(OnDaySelected onDaySelected) { }

	/**
	 * New events cannot be started from this list; the listener is dropped.
	 */
	@Override
	public void setOnNewEvent(OnNewEvent onNewEvent) { }

	@Override
	public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent) { _onSelectedEvent = onSelectedEvent; }

	@Override
	public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent) { _onCopyMoveEvent = onCopyMoveEvent; }
}
