/*
 * Shows a DataTable's rows as single-line text rows for an Android list. Each row displays the
 * column named by the column mapping as text and carries the value-mapping column as the view's
 * tag. Row views come from the platform's simple_list_item_1 layout and are reused when the list
 * passes a convertView. A row turns green when the list reports its position checked. Errors while
 * building a row are passed to ExceptionHandler and a blank View is returned in its place.
 */
package ZallaTia.Controls.List;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.FilterOperation;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataTable;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListViewAdapter extends BaseAdapter
{
	private final Context _context;
	private final LayoutInflater _inflater;
	private final DataTable _dataTable;
	private final String _columnMapping;
	private final String _valueMapping;
	
	
	public ListViewAdapter(Context context, DataTable dataTable, String columnMapping, String valueMapping)
	{
		_context = context;
		_inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_dataTable = dataTable;
		_columnMapping = columnMapping;
		_valueMapping = valueMapping;
	}
	
	private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource)
		throws LibraryException
	{		
		// The parent must be an android.widget.ListView, because its checked state decides the
		// highlight.
		android.widget.ListView listView = (android.widget.ListView)parent;
		TextView view;
		
		if(convertView == null)
		{
			// Not attached to the parent, since the list adds row views itself.
			view = (TextView)_inflater.inflate(resource, parent, false);
		}
		else
		{
			view = (TextView)convertView;
		}
		
		fillData(position, view);
		
		boolean isSelected = listView.isItemChecked(position);
				
		// Both branches set the background because a recycled view may still carry the previous
		// row's green.
		if(isSelected)
		{
			view.setBackgroundColor(Color.GREEN);
		}
		else
		{
			view.setBackgroundColor(Color.TRANSPARENT);
		}			
		
		return view;
	}
	
	/**
	 * The position must be a valid row index; the text and tag are read through the two mappings.
	 */
	private void fillData(int position, TextView view) throws LibraryException
	{
		DataRow row = _dataTable.getRows().get(position);
		String title = row.getValueAsString(_columnMapping);
		Object value = row.getValueAsObject(_valueMapping);
		
		view.setText(title);
		view.setTag(value);
	}
	
	@Override
	public int getCount()
	{
		return _dataTable.getRows().size();
	}

	@Override
	public Object getItem(int position)
	{
		return _dataTable.getRows().get(position);
	}

	@Override
	public long getItemId(int pos)
	{
		// The id is simply the position.
		return pos;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{		
		try
		{
			return createViewFromResource(position, convertView, parent,
				android.R.layout.simple_list_item_1);
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e);
		}
		
		// Returned only after an exception has been reported; it is a placeholder with no text or
		// tag.
		return new View(_context);
	}
	
	
}
