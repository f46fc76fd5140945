/*
 * Adapter for the filter window's list. A row's value text comes from the business filter control
 * whose view id equals the position, or, for later rows, from joining the values in the column's
 * entry of the filter map. Business rows are recognised only after refreshAdapter sets the last
 * business index; before that every row is read as a column filter. The click listener sits on the
 * whole action panel, so it must read the row position from the panel's second child.
 */
package ZallaTia.Controls.MultiRowList.Filter;

import ZallaTia.Common.FilterOperation;
import ZallaTia.Common.FilterValue;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.IControl;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.R;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Map;

/**
 * Rows of a filter window: first the business filter controls (rows 0..lastIndex), then the column
 * filters. Each row shows the filter name and its value; a set filter has a clear button whose id
 * is the row position, in the second child of the clickable action panel. A business row counts as set while its
 * position is in the list of active business filters.
 */
public class FilterListAdapter extends BaseAdapter
{
	/**
	 * Scaled once when the class loads and shared by every row.
	 */
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(12);
	private static final int SelectedColor = Color.rgb(220, 233, 247);
	private final Context _context;
	private final List<IColumnInfo> _filterItems;
	/**
	 * Keyed by column field mapping, then by operation; this adapter only reads it.
	 */
	private final Map<String, ? extends Map<FilterOperation, FilterValue>> _filterMap;
	private final View.OnClickListener _actionButtonClick;
	private final List<IControl> _businessFilterControls;
	private final List<Integer> _activeBusinessFilters;
	/**
	 * -1 means no business rows, so every position counts as a column filter.
	 */
	private int _lastBusinessIndex = -1;
	private IColumnInfo _selectedItem;

	public FilterListAdapter(Context context, List<IColumnInfo> filterItems, Map<String, ? extends Map<FilterOperation, FilterValue>> filterMap,
			View.OnClickListener actionButtonClick, List<IControl> businessFilterControls, List<Integer> activeBusinessFilters)
	{
		_context = context;
		_filterItems = filterItems;
		_filterMap = filterMap;
		_actionButtonClick = actionButtonClick;
		_businessFilterControls = businessFilterControls;
		_activeBusinessFilters = activeBusinessFilters;
	}

	public void refreshAdapter(int lastBusinessIndex)
	{
		// Example: with three business controls the caller passes 2, so rows 0, 1 and 2 read
		// control texts and row 3 onward reads column filters.
		_lastBusinessIndex = lastBusinessIndex;
		notifyDataSetChanged();
	}

	/** A column filter on a column the user may not filter was set by the program and stays. */
	public boolean isStaticFilter(int id)
	{
		// Business rows and positions past the list are never static. A column row is static only
		// when the user may not filter the column and the map still has an entry for it; such a
		// row hides its clear button.
		if (id <= _lastBusinessIndex || id >= _filterItems.size())
			return false;
		IColumnInfo column = _filterItems.get(id);
		return column != null && !column.canUserFilter() && _filterMap.containsKey(column.getFieldMapping());
	}

	public void setSelectedItem(IColumnInfo item)
	{
		_selectedItem = item;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() { return _filterItems.size(); }

	@Override
	public Object getItem(int position) { return _filterItems.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row must come from createRow, as its children are reached by index and cast.
		LinearLayout row = convertView != null ? (LinearLayout) convertView : createRow();
		IColumnInfo item = _filterItems.get(position);
		// A null or empty value shows the header alone, with no colon.
		String value = position <= _lastBusinessIndex ? getControlText(position) : getColumnText(item);
		Label label = (Label) row.getChildAt(0);
		String header = item != null && item.getHeader() != null ? item.getHeader() : "";
		label.setText(value != null && value.length() > 0 ? header + ": " + value : header);
		LinearLayout action = (LinearLayout) row.getChildAt(1);
		// The id is set again on every call, so a recycled row's clear button always carries its
		// current position.
		action.getChildAt(1).setId(position);
		// A business row counts as set when its position (boxed to Integer) is in the active list.
		// A column row counts as set when its joined text is non-empty, so an entry whose values
		// are all null shows no clear button.
		boolean set = position <= _lastBusinessIndex ? _activeBusinessFilters.contains(position) : value != null && value.length() > 0;
		action.setVisibility(set && !isStaticFilter(position) ? View.VISIBLE : View.GONE);
		// Identity check: only the very column object passed to setSelectedItem is highlighted.
		row.setBackgroundColor(item != null && item == _selectedItem ? SelectedColor : Color.WHITE);
		return row;
	}

	private LinearLayout createRow()
	{
		LinearLayout row = new LinearLayout(_context);
		// AbsListView.LayoutParams is needed because the row is placed in a list.
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		row.setGravity(Gravity.CENTER_VERTICAL);
		Label label = new Label(_context);
		label.setPadding(Padding, Padding, Padding, Padding);
		label.setTextColor(Color.BLACK);
		// Zero width with weight 1 lets the label take the space left after the action panel.
		row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		LinearLayout action = new LinearLayout(_context);
		action.setGravity(Gravity.CENTER_VERTICAL);
		action.setClickable(true);
		action.setOnClickListener(_actionButtonClick);
		// A spacer Padding wide and 1 pixel high, as child 0, keeps the clear image at child 1,
		// where getView expects it.
		action.addView(new View(_context), new LinearLayout.LayoutParams(Padding, 1));
		ImageView clear = new ImageView(_context);
		clear.setImageResource(R.drawable.ico_erase);
		clear.setPadding(Padding, Padding, Padding, Padding);
		action.addView(clear);
		row.addView(action);
		return row;
	}

	private String getControlText(int id)
	{
		if (_businessFilterControls == null)
			return null;
		for (IControl control : _businessFilterControls)
		{
			// The control must also be a View, as it is cast to one to read its id;
			// ICustomFilter.setId is how each control gets its row position as id.
			if (control instanceof ICustomFilter && ((View) control).getId() == id)
			{
				CharSequence text = ((ICustomFilter) control).getTextValue();
				return text != null ? text.toString() : null;
			}
		}
		return null;
	}

	private String getColumnText(IColumnInfo column)
	{
		// A null column or a column with no entry gives null, so the row shows its header only.
		Map<FilterOperation, FilterValue> operations = column != null ? _filterMap.get(column.getFieldMapping()) : null;
		if (operations == null)
			return null;
		StringBuilder text = new StringBuilder();
		for (FilterValue value : operations.values())
		{
			// Null values are skipped, so an entry with only null values yields an empty string.
			if (value == null || value.getValue() == null)
				continue;
			if (text.length() > 0)
				text.append(", ");
			// An array value, such as a range, is joined with " - ", and the values of several
			// operations with ", ". Example: a range {1, 5} followed by an equality value 7 reads
			// "1 - 5, 7", in the map's iteration order.
			text.append(value.getValue() instanceof Object[] ? android.text.TextUtils.join(" - ", (Object[]) value.getValue()) : value.getValue().toString());
		}
		return text.toString();
	}
}
