/*
 * Keeps an in-memory list of OptionItem entries and shows each as a horizontal row. A row has a
 * name label and a red rounded counter badge that appears only for counts above zero. Each row
 * view is a LinearLayout built once with a ViewHolder stored as its tag, then refilled on reuse by
 * getView. addPosition appends an item and notifies observers. updateOptionCounter changes an
 * item's counter without notifying, so the new value shows only when rows are next drawn.
 */
package ZallaTia.Controls.List;

import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Label;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class OptionListAdapter extends BaseAdapter 
{
	private final List<OptionItem> _dataSource = new ArrayList<OptionItem>();
	private final Context _context;
	
	
	static class ViewHolder
	{
		private static final int CounterBackgroundColor = Color.RED;
		private static final int CounterTextColor = Color.WHITE;
		/**
		 * These are computed once, when ViewHolder is first initialized, so DisplayMeasure must be
		 * ready by then.
		 */
		private static final int VerticalPadding = DisplayMeasure.getInstance().scaleDipLength(30);
		private static final int HorizontalPadding = DisplayMeasure.getInstance().scaleDipLength(50);
		private static final int CounterSize = DisplayMeasure.getInstance().scaleDipLength(60);
		private static final float TextSize = 16;
		
		/**
		 * Shared lazily by all counter badges; each badge still gets its own ShapeDrawable and
		 * Paint.
		 */
		private static RoundRectShape CounterShape;
		
		
		private final Label _counter;
		private final Label _name;
		
		
		
		public Label getCounter() 
		{
			return _counter;
		}
		
		public Label getName() 
		{
			return _name;
		}
		
		
		/**
		 * The name takes the remaining width (weight 1) and is cut with an ellipsis. It is
		 * followed by a fixed square counter badge that starts hidden.
		 */
		public ViewHolder(Context context, LinearLayout view)
		{			
			view.setOrientation(LinearLayout.HORIZONTAL);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setPadding(0, 0, HorizontalPadding, 0);
			
			_name = new Label(context);
			_counter = new Label(context);
					
			_name.setTextSize(TextSize);
			_name.setTextColor(Color.BLACK);
			_name.setPadding(HorizontalPadding, VerticalPadding, 
					HorizontalPadding, VerticalPadding);
			_name.setEllipsize(TextUtils.TruncateAt.END);
			
			_name.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT, 1));
			
			
			
			_counter.setBackgroundDrawable(createCounterDrawable());	
			_counter.setTextSize(TextSize);
			_counter.setTextColor(CounterTextColor);
			_counter.setVisibility(View.GONE);
			_counter.setGravity(Gravity.CENTER);
			_counter.setLayoutParams(new LinearLayout.LayoutParams(
					CounterSize, CounterSize));
			
			view.addView(_name);
			view.addView(_counter);
		}
		
		
		/**
		 * Builds the shape only on the first call; the eight radii give each of the four corners
		 * equal x and y radii.
		 */
		public void createBackgroundShape()
		{
			float outerR;
			
			if(CounterShape == null)
			{
				outerR = DisplayMeasure.getInstance().scalePixelLength(5.0F);
				float[] outerRadii = new float[]
				{
					outerR, outerR, outerR, outerR, 
					outerR, outerR, outerR, outerR
				};
				
				CounterShape = new RoundRectShape(outerRadii, null, null);
			}			
		}
		
		private Drawable createCounterDrawable()
		{
			createBackgroundShape();
			
			ShapeDrawable drawable = new ShapeDrawable(CounterShape);	
			
			Paint paint = drawable.getPaint();
			paint.setColor(CounterBackgroundColor);
			paint.setStyle(Paint.Style.FILL);
			
			return drawable;
		}
	}
	
	
	public OptionListAdapter(Context context)
	{
		_context = context;
	}
	
	/**
	 * Notifies observers so attached lists redraw with the new row.
	 */
	public void addPosition(OptionItem item)
	{
		_dataSource.add(item);
		this.notifyDataSetChanged();		
	}
	
	private View createView()
	{
		LinearLayout view = new LinearLayout(_context);
		
		ViewHolder holder = new ViewHolder(_context, view);
		view.setTag(holder);
		
		return view;
	}
	
	/**
	 * The view must carry a ViewHolder from createView. Visibility is set in both branches because
	 * a reused row may still show another item's counter.
	 */
	private void fillData(LinearLayout view, int position)
	{
		OptionItem item = _dataSource.get(position);
		
		ViewHolder holder = (ViewHolder)view.getTag();
		
		holder.getName().setText(item.getOptionName());
		
		Label counter = holder.getCounter();
		
		int counterValue = item.getOptionCounter();
		
		// Zero or negative counts hide the badge.
		if(counterValue > 0)
		{		
			String counterText = Integer.toString(counterValue);
				
			counter.setVisibility(View.VISIBLE);
			counter.setText(counterText);
		}
		else
		{
			counter.setVisibility(View.GONE);
		}
	}
	
	@Override
	public int getCount() 
	{
		return _dataSource.size();
	}

	@Override
	public Object getItem(int position)
	{
		return _dataSource.get(position);
	}

	@Override
	public long getItemId(int poistion)
	{
		return poistion;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reused views are assumed to be LinearLayouts created here, holding a ViewHolder tag.
		if(convertView == null)
		{
			convertView = createView(); 
		}
		
		fillData((LinearLayout)convertView, position);
		
		return convertView;
	}
	
	/**
	 * Matches on the item's own index, not its position in the list, and changes only the first
	 * match. For example, with items indexed 3, 7, 7, a call with 7 updates the second item. No
	 * observer is notified, and no match leaves everything unchanged.
	 */
	public void updateOptionCounter(int index, int count)
	{
		OptionItem optionItem = null;
		
		for(OptionItem item : _dataSource)
		{
			if(optionItem != null)
			{
				break;
			}
			
			if(item.getIndex() == index)
			{
				optionItem = item;
			}
		}
		
		if(optionItem != null)
		{
			optionItem.setOptionCounter(count);
		}
	}
}
