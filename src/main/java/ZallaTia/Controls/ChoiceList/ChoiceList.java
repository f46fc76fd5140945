/*
 * Keeps the chosen ids in its own list and pushes them into the rows after every change: each
 * mutator ends in markRows, which sets the selected flag of every ChoiceListRow the adapter holds.
 * Marking only updates the row objects, so invalidateData must be called to redraw them.
 */
package ZallaTia.Controls.ChoiceList;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * List of choices that keeps the ids of the chosen items; the ChoiceListRow items of its adapter
 * follow each change of the chosen ids.
 */
public class ChoiceList extends ListView
{
	/**
	 * addSelectedItem keeps this list free of duplicates, but setSelectedItems copies the given
	 * list as it is.
	 */
	private final List<Integer> _selectedItems = new ArrayList<Integer>();
	private ListAdapter _adapter;

	public ChoiceList(Context context)
	{
		super(context);
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		_adapter = adapter;
		super.setAdapter(adapter);
	}

	public ListAdapter getCustomAdapter() { return _adapter; }

	/**
	 * Returns a copy, so callers cannot change the selection without going through markRows.
	 */
	public List<Integer> getSelectedItems() { return new ArrayList<Integer>(_selectedItems); }

	public int getSelectedItemsCount() { return _selectedItems.size(); }

	public boolean containsSelectedId(int id) { return _selectedItems.contains(id); }

	public void setSelectedItems(List<Integer> items)
	{
		_selectedItems.clear();
		if (items != null)
			_selectedItems.addAll(items);
		markRows();
	}

	public void setSelectedItem(int id)
	{
		_selectedItems.clear();
		_selectedItems.add(id);
		markRows();
	}

	public void addSelectedItem(int id)
	{
		if (!_selectedItems.contains(id))
			_selectedItems.add(id);
		markRows();
	}

	public void removeSelectedItem(int id)
	{
		// Boxed so that the id is removed as a value and not as a list index.
		_selectedItems.remove(Integer.valueOf(id));
		markRows();
	}

	public void clearSelectedItems()
	{
		_selectedItems.clear();
		markRows();
	}

	private void markRows()
	{
		// The null check sits in the loop condition, so nothing is marked without an adapter;
		// items that are not a ChoiceListRow are skipped.
		for (int i = 0; _adapter != null && i < _adapter.getCount(); i++)
		{
			Object item = _adapter.getItem(i);
			if (item instanceof ChoiceListRow)
				((ChoiceListRow) item).setSelected(_selectedItems.contains(((ChoiceListRow) item).getId()));
		}
	}

	/** Redraws the rows after the chosen items changed. */
	public void invalidateData()
	{
		if (_adapter instanceof BaseAdapter)
			((BaseAdapter) _adapter).notifyDataSetChanged();
		invalidateViews();
	}
}
