/*
 * Adapts an IDataSource to list rows that show the string value of one mapped column. The choice
 * mode picks the row layout: a plain TextView for single choice, or a Panel holding a TextView and
 * a CheckBox for multiple choice. Row views are reused through convertView and refilled on every
 * getView call. Clicks on the text view or the check box go to the listener set with
 * setOnItemClickListener, with a null AdapterView. If building a row throws, ExceptionHandler
 * handles it and an empty View is shown in its place.
 */
package ZallaTia.Controls.ChoiceList;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Panel;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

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

public class ChoiceListAdapter extends BaseAdapter
{
	private static final float ListTextSize = 14;
	private static final int ListTextColor = Color.rgb(0, 0, 0);
	
	/**
	 * Scaled through DisplayMeasure once, when the class loads, and shared by every adapter
	 * instance.
	 */
	private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(6);
	private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(11);

	// Indeksy widoczn¹ch ustawieñ kontrolek w liœcie
	private static final int MultiRowTextIndex = 0;
	/**
	 * Child positions inside the panel built by createMultiView; they must match the order of its
	 * addView calls.
	 */
	private static final int MultiRowCheckBoxIndex = 1;
	
	private final Context _context;
	private final IDataSource _dataSource;
	// Mapowanie na pole wyœwietlane na pozycji
	private final String _displayMapping;
	// Tryb wyrów listy
	private int _choiceMode;
	// Callback zdarzenia kliknięcia wiersza listy
	private AdapterView.OnItemClickListener _onItemClickListener;
	
	/**
	 * The choice mode decides both which view createView builds and which cast fillViewWithData
	 * applies. It is expected to be one of the ListView CHOICE_MODE constants.
	 */
	public ChoiceListAdapter(Context context, IDataSource data, String displayMapping, int choiceMode)
	{
		_context = context;
		_dataSource = data;
		_displayMapping = displayMapping;
		_choiceMode = choiceMode;
	}
	
	public int getCount() 
	{
		return _dataSource.getCount();
	}

	public Object getItem(int position) 
	{
		return _dataSource.getRow(position);
	}

	/**
	 * The id comes from the DataRow itself, not from the position.
	 */
	public long getItemId(int position) 
	{
		DataRow row = (DataRow)getItem(position);
		return row.getItemId();
	}

	/**
	 * A recycled convertView is assumed to have the layout of the current choice mode, because
	 * fillViewWithData casts it without checking.
	 */
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		try
		{		
			View listView = convertView == null ? createView() : convertView;
			fillViewWithData(listView, position);
			return listView;
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return new View(_context);
		}
	}
	
	/**
	 * Each case casts the view to the type createView builds for the same mode, so the two
	 * switches must stay in step.
	 */
	private void fillViewWithData(View listView, int position) throws LibraryException
	{
		DataRow row =  (DataRow)getItem(position);
		
		switch(_choiceMode)
		{
			case ListView.CHOICE_MODE_NONE:
				// not implemented
				break;
				
			case ListView.CHOICE_MODE_SINGLE:
			{
				fillSingleView((TextView)listView, row, position);
				break;
			}
			
			case ListView.CHOICE_MODE_MULTIPLE:
			{
				fillMultiView((Panel)listView, row, position);
				break;
			}
		}
	}
	
	/**
	 * The check state is read from the data source on every fill. The click listener is replaced
	 * each time because the view is recycled, so position and row always refer to the row
	 * currently shown.
	 */
	private void fillMultiView(Panel panel, final DataRow row, final int position) throws LibraryException
	{
		TextView textView = (TextView)panel.getChildAt(MultiRowTextIndex);
		final CheckBox checkBoxView = (CheckBox)panel.getChildAt(MultiRowCheckBoxIndex);
		
		textView.setText(row.getValueAsString(_displayMapping));
		checkBoxView.setIsChecked(_dataSource.isSelected(row));
		checkBoxView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(_onItemClickListener != null)
				{
					_onItemClickListener.onItemClick(null, v, position, row.getItemId());
				}				
			}
		});
	}
	
	/**
	 * Clicks anywhere on the text view report this row's position and its DataRow item id.
	 */
	private void fillSingleView(TextView singleView, final DataRow row, final int position) throws LibraryException
	{
		singleView.setText(row.getValueAsString(_displayMapping));
		singleView.setClickable(true);
		singleView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				if(_onItemClickListener != null)
				{
					_onItemClickListener.onItemClick(null, v, position, row.getItemId());
				}				
			}
		});
	}
	
	/**
	 * Only single and multiple choice are handled; any other mode yields null.
	 */
	private View createView()
	{	
		switch(_choiceMode)
		{
			case ListView.CHOICE_MODE_NONE:
				// not implemented
				return null;
				
			case ListView.CHOICE_MODE_SINGLE:
				return createSingleView();
				
			case ListView.CHOICE_MODE_MULTIPLE:
				return createMultiView();
		}
		
		return null;
	}
	
	/**
	 * The text view gets layout weight 1, so it takes the remaining width and pushes the check box
	 * to the right edge.
	 */
	private View createMultiView()
	{
		Panel row = new Panel(_context);
		row.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
		
		TextView textView = new TextView(_context);
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		textView.setTextSize(ListTextSize);
		textView.setTextColor(ListTextColor);		
		
		CheckBox checkBox = new CheckBox(_context);
		checkBox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		row.addView(textView);
		row.addView(checkBox);
		
		return row;
	}
	
	private View createSingleView()
	{
		TextView textView = new TextView(_context);
		// The third argument of AbsListView.LayoutParams is a view type, not a layout weight.
		textView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		textView.setTextSize(ListTextSize);
		textView.setTextColor(ListTextColor);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
		
		return textView;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
	{
		_onItemClickListener = onItemClickListener;
	}
	
}
