/*
 * Adapts a list of ChoiceListRow items, copied into an internal list, to list rows, and can narrow
 * them with a filter held in a separate list. Count, item and id lookups all go through
 * getSourceCollection, so while a filter is active, positions index the filtered list. The row
 * view is a Label, a Panel with a Label and a non-clickable RadioButton, or a CheckBox, chosen by
 * choice mode and the selectable-single flag. Checked state comes from each row's isSelected, and
 * clicks go to the item click listener. Set the flags before rows are first drawn, because
 * recycled views are cast to the type the current flags expect.
 */
package ZallaTia.Controls.ChoiceList;

import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.R;
import ZallaTia.Controls.RadioButtons.RadioButton;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChoiceListCollectionAdapter<T extends ChoiceListRow> extends BaseAdapter
{
	private static final float ListTextSize = 14;
	private static final int ListTextColor = Color.rgb(0, 0, 0);
	
	/**
	 * Passed straight to setPadding, so these values are raw pixels with no display scaling.
	 */
	private static final int HorizontalPadding = 9;
	private static final int VerticalPadding = 16;

	// Indeksy widoczn¹ch ustawieñ kontrolek w liœcie
	private static final int SelectableRowTextIndex = 0;
	/**
	 * Child index of the radio button inside the panel from createSingleSelectableView; it must
	 * match that method's addView order.
	 */
	private static final int SelectableRowCheckBoxIndex = 1;
	
	private final Context _context;
	/**
	 * Holds the full, unfiltered rows. The list object never changes, but setDataSource replaces
	 * its contents.
	 */
	private final ArrayList<ChoiceListRow> _dataSource = new ArrayList<ChoiceListRow>();
	// Tryb wyboru listy
	private int _choiceMode = ListView.CHOICE_MODE_SINGLE;
	// Callback zdarzenia kliknięcia wiersza listy
	private AdapterView.OnItemClickListener _onItemClickListener;
	private boolean _selectableSingleMode = false;
	private boolean _singleSelectorEnabled = false;
	/**
	 * Null means no filter is active and the full list is shown.
	 */
	private ArrayList<ChoiceListRow> _filteredSource;
	
	/**
	 * The rows are copied into _dataSource, so later changes to the caller's list are not seen
	 * unless setDataSource is called.
	 */
	public ChoiceListCollectionAdapter(Context context, List<ChoiceListRow> data, int choiceMode)
	{
		_context = context;
		_dataSource.addAll(data);
		_choiceMode = choiceMode;
	}
	
	/**
	 * When true, single-choice rows become a panel with a radio button instead of a plain label.
	 */
	public void setSelectableSingleMode(boolean value)
	{
		_selectableSingleMode = value;
	}
	
	/**
	 * Only labels created after this is set get the selector background; labels already built keep
	 * theirs.
	 */
	public void setEnableSingleSelector(boolean value)
	{
		_singleSelectorEnabled = value;
	}
	
	public int getCount() 
	{
		return getSourceCollection().size();
	}

	public Object getItem(int position) 
	{
		return getSourceCollection().get(position);
	}

	/**
	 * The id is the row's getId value, looked up by position in the filtered list when a filter is
	 * active.
	 */
	public long getItemId(int position) 
	{
		ChoiceListRow row =  (ChoiceListRow)getItem(position);
		return row.getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{		
		View listView = convertView == null ? createView() : convertView;
		fillViewWithData(listView, position);
		return listView;
	}
	
	/**
	 * The casts here mirror the views createView builds for the same mode and flag.
	 */
	private void fillViewWithData(View listView, int position)
	{
		ChoiceListRow row =  (ChoiceListRow)getItem(position);
		
		switch(_choiceMode)
		{
			case ListView.CHOICE_MODE_NONE:
				// not implemented
				break;
				
			case ListView.CHOICE_MODE_SINGLE:
			{
				if(_selectableSingleMode)
					fillSingleSelectableView((Panel)listView, row, position);
				else
					fillSingleView((Label)listView, row, position);
				break;
			}
			
			case ListView.CHOICE_MODE_MULTIPLE:
			{
				fillMultiView((CheckBox)listView, row, position);
				break;
			}
		}
	}
	
	/**
	 * Two leading spaces separate the text from the box. The listener reports the check box itself
	 * as the clicked view.
	 */
	private void fillMultiView(final CheckBox checkBoxView, final ChoiceListRow row, final int position)
	{
		String displayValue = row.getDisplayValue();
		checkBoxView.setIsChecked(row.isSelected());		
		checkBoxView.setTextValue("  " + displayValue);
		checkBoxView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(_onItemClickListener != null)
				{
					_onItemClickListener.onItemClick(null, checkBoxView, position, row.getId());
				}				
			}
		});
	}
	
	/**
	 * The click listener sits on the whole panel because the radio button is made non-clickable,
	 * so a tap anywhere on the row selects it.
	 */
	private void fillSingleSelectableView(Panel panel, final ChoiceListRow row, final int position) 
	{
		Label label = (Label)panel.getChildAt(SelectableRowTextIndex);
		RadioButton radio = (RadioButton)panel.getChildAt(SelectableRowCheckBoxIndex);
		
		label.setText(row.getDisplayValue());
		radio.setChecked(row.isSelected());
		panel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(_onItemClickListener != null)
				{
					_onItemClickListener.onItemClick(null, v, position, row.getId());
				}				
			}
		});
	}
	
	private void fillSingleView(TextView singleView, final ChoiceListRow row, final int position)
	{
		singleView.setText(row.getDisplayValue());
		singleView.setClickable(true);
		singleView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(_onItemClickListener != null)
				{
					_onItemClickListener.onItemClick(null, v, position, row.getId());
				}				
			}
		});
	}
	
	private View createView()
	{	
		switch(_choiceMode)
		{
			case ListView.CHOICE_MODE_NONE:
				// not implemented
				return null;
				
			case ListView.CHOICE_MODE_SINGLE:
				return _selectableSingleMode ? createSingleSelectableView() : createSingleView();
				
			case ListView.CHOICE_MODE_MULTIPLE:
				return createMultiView();
		}
		
		return null;
	}

	private View createSingleSelectableView()
	{
		Panel row = new Panel(_context);
		row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
		row.setClickable(true);
		
		Label label = new Label(_context);
		label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		label.setTextSize(ListTextSize);
		label.setTextColor(ListTextColor);		
		
		RadioButton radiobutton = new RadioButton(_context);
		radiobutton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Not clickable, so taps fall through to the panel's listener and selection stays under
		// the adapter's control through isSelected.
		radiobutton.setClickable(false);
		
		row.addView(label);
		row.addView(radiobutton);
		
		return row;		
	}
	
	private View createMultiView()
	{	
		CheckBox checkBox = new CheckBox(_context);
		checkBox.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		checkBox.setTextSize(ListTextSize);
		checkBox.setTextColor(ListTextColor);		
		
		return checkBox;
	}
	
	private View createSingleView()
	{
		Label label = new Label(_context);
		
		if(_singleSelectorEnabled)
		{
			label.setBackgroundResource(R.drawable.list_selector_background);
		}
		
		label.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		label.setTextSize(ListTextSize);
		label.setTextColor(ListTextColor);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
		label.setClickable(true);
		
		return label;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
	{
		_onItemClickListener = onItemClickListener;
	}
	
	/**
	 * Any active filter is dropped along with the old rows, so positions restart against the new
	 * full list.
	 */
	public void setDataSource(List<ChoiceListRow> newDataSource)
	{
		_filteredSource = null;
		_dataSource.clear();
		_dataSource.addAll(newDataSource);
		notifyDataSetChanged();
	}
	
	/**
	 * Shows the full list again; the rows in _dataSource are untouched.
	 */
	public void clearFilter()
	{
		_filteredSource = null;
		notifyDataSetChanged();
	}
	
	/**
	 * Always filters the full _dataSource, never a previous filter result. For example, with five
	 * rows where the expression keeps the second and fourth, position 0 maps to the second row and
	 * getCount returns 2.
	 */
	public void filter(ChoiceListFilter filterExpression)
	{
		Iterable<ChoiceListRow> filteredResults = filterExpression.filter(_dataSource);
		
		_filteredSource = new ArrayList<ChoiceListRow>();
		
		for(ChoiceListRow row : filteredResults)
		{
			_filteredSource.add(row);
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Every position-based lookup depends on this choice, so a filter changes what each position
	 * means until it is cleared.
	 */
	private List<ChoiceListRow> getSourceCollection()
	{
		return _filteredSource != null ? _filteredSource : _dataSource;
	}
}
