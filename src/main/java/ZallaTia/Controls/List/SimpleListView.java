/*
 * Non-scrolling list built as a vertical Panel of headers, then a content LinearLayout with one
 * child per adapter item, then an empty view, then footers. setAdapter registers a DataSetObserver
 * and calls invalidateViews, which rebuilds the whole child order and then calls createContent.
 * Later data changes call only createContent, which reuses existing content children as convert
 * views, trims extras and appends new ones. onDraw paints a divider strip at the bottom of each
 * content child. Selection, choice mode, selector and cache hint calls have no effect here.
 */
package ZallaTia.Controls.List;

import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Drawable.DividerDrawable;
import ZallaTia.Controls.EmptyView;
import ZallaTia.Controls.Panel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class SimpleListView extends Panel implements IListView
{
	private static final int BackgroundColor = Color.rgb(242, 243, 244);
	/**
	 * Computed at class initialization, so DisplayMeasure must be ready when this class is first
	 * used.
	 */
	private static final int EmptyViewPadding = DisplayMeasure.getInstance().scalePixelLength(15);
	
	
	protected ListAdapter _adapter;
	private LinearLayout _contentLayout;
	private EmptyView _emptyView;
	private List<View> _headerView;
	private List<View> _footerView;
	private Drawable _divider;
	private int _dividerHeight;
	/**
	 * Adapter data changes rebuild the content rows; invalidation is handed to
	 * handleOnInvalidated, which does nothing here.
	 */
	private final DataSetObserver _observer = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			handleOnChanged();
		}
		
		@Override
		public void onInvalidated()
		{
			handleOnInvalidated();
		}
	};
	
	
	public SimpleListView(Context context)
	{
		this(context, null);
	}
	
	public SimpleListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}
	
	
	@Override
	public void addFooterView(View view)
	{
		// Only recorded; the footer appears from the next invalidateViews, for example through
		// setAdapter.
		_footerView.add(view);
	}
	
	@Override
	public void addHeaderView(View view)
	{
		// Headers, like footers, appear only from the next invalidateViews.
		_headerView.add(view);
	}
	
	private void createContent()
	{
		int adapterContentCount;
		int adapterCount;
		
		if(_adapter == null)
		{
			adapterContentCount = 0;
		}
		else
		{
			adapterContentCount = _adapter.getCount();
		}
		
		// A missing adapter counts as zero items and shows the empty view; adapterCount equals
		// adapterContentCount in both branches.
		if(adapterContentCount == 0)
		{
			adapterCount = adapterContentCount;
			_emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			_emptyView.setVisibility(View.GONE);
			adapterCount = adapterContentCount;
		}
		
		// With several view types, rows are not reused, so all content children are dropped and
		// rebuilt.
		if(_adapter != null && _adapter.getViewTypeCount() > 1)
		{
			_contentLayout.removeAllViews();
		}
		else
		{
			// Drops surplus children from the front. For example, 5 children and 3 items give
			// toRemove 2, removing index 1 then 0, so old children 2, 3 and 4 are reused for
			// positions 0 to 2.
			int toRemove = _contentLayout.getChildCount() - adapterCount;
			
			if(toRemove > 0)
			{
				for(int i = toRemove; i > 0; i--)
				{
					_contentLayout.removeViewAt(i - 1);
				}
			}
		}		
		
		// An existing child is passed as convertView and the returned view is not added, so the
		// adapter must fill and return that same view. Only positions beyond the existing children
		// append new views.
		for(int i = 0; i < adapterContentCount; i++)
		{
			View convertView = getConvertView(i);
			View child = _adapter.getView(i, convertView, this);
			
			if(convertView == null)
			{
				_contentLayout.addView(child);
			}
		}	
	}
	
	@Override
	public ListAdapter getCustomAdapter()
	{
		return _adapter;
	}
	
	
	
	private View getConvertView(int position)
	{
		if(_contentLayout.getChildCount() > position)
		{
			return _contentLayout.getChildAt(position);
		}
		else
		{
			return null;
		}
	}
	
	@Override
	public int getFooterViewsCount()
	{
		return _footerView.size();
	}
	
	@Override
	public int getHeaderViewsCount()
	{
		return _headerView.size();
	}
	
	protected void handleOnChanged()
	{
		createContent();
	}	
	
	protected void handleOnInvalidated()
	{
		
	}
	
	
	private void initialize(Context context)
	{
		_headerView = new ArrayList<View>();
		_footerView = new ArrayList<View>();
		_divider = new DividerDrawable();
		
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		
		setLayoutParams(layoutParams);
		setOrientation(LinearLayout.VERTICAL); 
		setBackgroundColor(BackgroundColor);
		// Lets onDraw run so dividers are painted; a ViewGroup skips drawing otherwise.
		setWillNotDraw(false);
		
		// The content and empty views are only created here; invalidateViews adds them, so nothing
		// shows before setAdapter or invalidateViews.
		_contentLayout = new LinearLayout(context);
		_contentLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		_contentLayout.setOrientation(LinearLayout.VERTICAL);
		
		_emptyView = new EmptyView(context);
		_emptyView.setPadding(0, EmptyViewPadding, 0, EmptyViewPadding);
		_emptyView.setVisibility(View.GONE);
	}
	
	@Override
	public void invalidateViews()
	{
		// Rebuilds the child order from scratch: headers, content, empty view, footers.
		this.removeAllViews();
		
		for(View headerView : _headerView)
		{
			addView(headerView);
		}
		
		addView(_contentLayout);
		addView(_emptyView);
		
		for(View footerView : _footerView)
		{
			addView(footerView);
		}
		
		createContent();
	}
		
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int w = this.getMeasuredWidth();
		int top = 0;
		
		// Each content child gets a divider strip ending at its bottom edge. With the default
		// divider height of zero, the bounds are empty.
		if(_divider != null)
		{			
			int dividerNumber = _contentLayout.getChildCount();
			
			for(int i = 0; i < dividerNumber; i++)
			{
				View view = _contentLayout.getChildAt(i);
				
				top = view.getBottom() - _dividerHeight;
				_divider.setBounds(0, top, w, top + _dividerHeight);
				_divider.draw(canvas);
			}
			
			// Draws the divider again at the last computed top; with no content children this is
			// at the very top.
			_divider.setBounds(0, top, w, top + _dividerHeight);
			_divider.draw(canvas);
		}
	}
	
	@Override
	public boolean removeFooterView(View view)
	{
		boolean result = _footerView.remove(view);
		// A shown footer is a child of this list, which createContent does not rebuild.
		removeView(view);
		
		createContent();
		
		return result;		
	}
	
	@Override
	public boolean removeHeaderView(View view)
	{
		boolean result = _headerView.remove(view);
		// A shown header is a child of this list, which createContent does not rebuild.
		removeView(view);
		
		createContent();
		
		return result;		
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Detaches from the old adapter first so its changes no longer rebuild this list. A null
		// adapter clears the content and shows the empty view.
		if(_adapter != null)
		{
			_adapter.unregisterDataSetObserver(_observer);
		}
		
		_adapter = adapter;
		
		if(_adapter != null)
		{
			_adapter.registerDataSetObserver(_observer);
		}	
		
		this.invalidateViews();
	}
	
	@Override
	public void setCacheColorHint(int color)
	{
		
	}
	
	@Override
	public void setChoiceMode(int choiceMode)
	{
		
	}
	
	@Override
	public void setDivider(Drawable divider)
	{
		_divider = divider;
	}
	
	@Override
	public void setDividerHeight(int height)
	{	
		_dividerHeight = height;
	}
	
	@Override
	public void setSelection(int position)
	{
		
	}
	
	@Override
	public void setSelector(Drawable selector)
	{
		
	}
}
