/*
 * Android list control that also works as a bindable library control. It keeps bindings, a
 * property-change handler, a value and a random UUID, and builds its own ListViewAdapter from an
 * IDataSource using the column and value mappings. Item clicks in single-choice mode raise the
 * selected-changed callback only when the clicked position differs from the previous one. Enabled
 * and visible state each pass through a hard lock: once it is non-null, later setEnabled or
 * setVisible calls do nothing. Enabling is further gated by canBeEnabled. Sizes are reported in
 * density-independent units.
 */
package ZallaTia.Controls.List;

import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.IBindingSupport;
import ZallaTia.Common.Validation.PropertyChangeHandler;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnRefresh;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Controls.IListViewControl;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class ListView extends android.widget.ListView implements IBindingSupport, IListViewControl, IListView 
{
	/**
	 * The same light grey is used as the background and as the cache color hint in initialize, so
	 * scrolling draws rows over a matching color.
	 */
	private static final int BackgroundColor = Color.rgb(242, 243, 244);
	
	private final PropertyChangeHandler _propertyChangeHandler = new PropertyChangeHandler(this);
	private final List<Binding> _bindings = new ArrayList<Binding>();
	private final UUID _guid = UUID.randomUUID();
	
	private IControl.OnVisibleChanged _visibleChanged = null;
	private Unit _minHeight = null;
	private Unit _minWidth = null;
	private Object _value = null;
	private OnRefresh _refresh = null;
	private OnSelectedChanged _selectedChanged = null;
	private IControl.OnEnabledChanged _enabledChanged = null;
	private ListAdapter _adapter;
	private IDataSource _dataSource;
	private String _columnMapping;
	private String _valueMapping;
	
	
	
	/**
	 * Fires the selected-changed callback only when the clicked position differs from the last
	 * click. For example, clicks on rows 2, 2, 5 raise it twice, on the first and third click. The
	 * last position is recorded even when no callback is set, and callback exceptions go to
	 * ExceptionHandler instead of leaving the click handler.
	 */
	private final android.widget.AdapterView.OnItemClickListener _itemClick =
			new android.widget.AdapterView.OnItemClickListener() 
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{			
			try
			{
				if(_selectedChanged != null && position != _lastSelectedPosition)
				{
					_selectedChanged.selectedChanged();
				}
				
				_lastSelectedPosition = position;
			}
			catch(Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};		
	/**
	 * Starts at -1, which no row has, so the first click on any row counts as a change.
	 */
	private int _lastSelectedPosition = -1;
	
	/**
	 * Null means unlocked; a non-null value makes setEnabled or setVisible ignore later requests.
	 */
	private Boolean _hardEnabled = null;
    private Boolean _hardVisible = null;
    /**
     * _enabled keeps the last requested state even while _canBeEnabled holds the control disabled,
     * so setCanBeEnabled(true) can restore it.
     */
    private boolean _canBeEnabled = true;
    private boolean _enabled = true;
	
	
	public ListView(Context context)
	{
		super(context);
		initialize();
	}
	
	public ListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();
	}
	
	public ListView(Context context, AttributeSet attrs, 
			int defStyle)
	{
		super(context, attrs, defStyle);
		initialize();
	}
	
	public ListView(Context context, boolean b)
	{
		super(context);
		initialize();
	}
	
	
	
	@Override
	public void addBinding(Binding item)
	{
		_bindings.add(item);
	}
	
	@Override
	public void clearBindings()
	{
		// Each binding is told to clear itself before the list is emptied.
		for(Binding binding: _bindings)
		{
			binding.clearBinding();
		}
		
		_bindings.clear();
	}
	
	/**
	 * Applies the state to the platform view and notifies the enabled callback without checking
	 * the hard lock or _canBeEnabled, so callers must do that. Callback exceptions are handed to
	 * ExceptionHandler.
	 */
	private void enable(boolean value)
	{
		super.setEnabled(value);
		
		try
		{
			if(_enabledChanged != null)
			{
				_enabledChanged.enabledChanged(value);
			}
		} 
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
	
	public ListAdapter getCustomAdapter()
	{
		return _adapter;
	}
	
	@Override
	public void clear()
	{
		
	}
	
	@Override
	public List<Binding> getBindings()
	{
		return _bindings;
	}
	
	public String getColumnMapping()
	{
		return _columnMapping;
	}
	
	@Override
	public Unit getControlHeight()
	{
		// Converts measured pixels to density-independent units; for example, 300 measured pixels
		// at density 2 give a Unit of 150. Before the first measure pass the result is 0.
		return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}
	
	public IControl getControlParent()
	{		
		// Only a parent that implements IControl is returned; any other parent, or none, gives
		// null.
		ViewParent parent = getParent();
		
		if(parent instanceof IControl)
			return (IControl)parent;
		else
			return null;
	}
	
	@Override
	public Iterator<IColumnInfo> getColumnIterator()
	{
		return null;
	}
	
	@Override
	public Unit getControlWidth()
	{
		return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
	}
	
	public IDataSource getDataSource()
	{
		return _dataSource;
	}

	@Override	
	public View getEmptyView()
	{
		return super.getEmptyView();
	}
	
	/**
	 * Adds to a running height total. It builds a fresh row view for item i with no recycled view,
	 * measures it at the given width with no height limit, then adds its height plus the divider.
	 * For example, a total of 100, a row of 40 and a divider of 1 give 141.
	 */
	protected int getItemHeight(Adapter adapter, int widthSpec, 
			int dividerHeight, int height, int i)
	{
		View item = adapter.getView(i, null, this);

		item.measure(widthSpec, MeasureSpec.UNSPECIFIED);
		
		return height + (item.getMeasuredHeight() + dividerHeight);
	}
	@Override
	public Unit getMinHeightAsUnit()
	{
		return _minHeight;
	}
	
	@Override
	public Unit getMinWidthAsUnit()
	{
		return _minWidth;
	}
	
	@Override
	public UUID getObjectId()
	{
		return _guid;
	}
	
	public String getPropertyName(int cellIndex)
	{
		String headerText = null;
		
				
		return headerText;
	}
	
	@Override
	public PropertyChangeHandler getPropertyHandler()
	{
		return _propertyChangeHandler;
	}
	
	@Override
	public Object getValue()
	{
		return _value;
	}
	
	public String getValueMapping()
	{
		return _valueMapping;
	}
	
	private void initialize()
	{
		// Single choice lets the adapter's isItemChecked mark the clicked row.
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setOnItemClickListener(_itemClick);
		setBackgroundColor(BackgroundColor);
		setCacheColorHint(BackgroundColor);
	}
	
	@Override
	public boolean isVisible()
	{
		return getVisibility() == View.VISIBLE;
	}
	
	@Override
	public void onPropertyChange(String property, Object newValue)
	{
		if(_propertyChangeHandler != null)
		{
			_propertyChangeHandler.firePropertyChange(property, newValue);
		}
	}
	
	/**
	 * With a null parent, the data source gets null context data and is reloaded, which requires
	 * setDataSource to have been called first. The refresh callback then runs whenever one is set,
	 * whatever the parent.
	 */
	public void refresh(EntityData parent)
		throws LibraryException, Exception
	{		
		if(parent == null)
		{	
			_dataSource.setContextData(parent);
			_dataSource.load();
		}
		else if(parent.getDataCollectionIterator().hasNext())
		{
			
		}
		
		if(_refresh != null)
		{
			_refresh.refresh();
		}
	}
	
	@Override
	public void refreshColumns()
	{
		
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// Kept so getCustomAdapter returns the adapter passed in, including the one built by
		// setDataSource.
		_adapter = adapter;
		super.setAdapter(adapter);
	}
	
	@Override
	public void setCanBeEnabled(boolean value)
	{
		// Example: setEnabled(true) then setCanBeEnabled(false) disables the list. A later
		// setEnabled(true) is only remembered, and setCanBeEnabled(true) enables it again.
		_canBeEnabled = value;
		
		if(_canBeEnabled == true)
			enable(_enabled);
		else
			enable(false);
	}
	
	public void setColumnMapping(String value)
	{
		_columnMapping = value;
	}
	
	@Override
	public void setCustomText(String text)
	{
		
	}
	
	@Override
	public void setDataSource(IDataSource dataSource)
	{
		_dataSource = dataSource;
		// The mappings are read now and stored by the adapter, so setColumnMapping and
		// setValueMapping must be called before this; later changes do not reach the built
		// adapter. The data source must be non-null.
		_adapter = new ListViewAdapter(getContext(), _dataSource.getItems().getData(),
				_columnMapping, _valueMapping);
		setAdapter(_adapter);
	}
	
	@Override
	public void setEnabled(boolean value)
	{
		// Ignored entirely while a hard lock is set. Otherwise the request is remembered and
		// applied only when the control can be enabled.
		if(_hardEnabled == null)
        {
            _enabled = value;
            
            if(_canBeEnabled == true)
            	enable(value);
        }
	}
	
	@Override
	public void setHardEnabled(Boolean enabled)
    {
        // Any earlier lock is cleared and the value applied before the lock is stored, otherwise setEnabled would ignore this value.
        _hardEnabled = null;
        if (enabled != null)
            setEnabled(enabled);
        _hardEnabled = enabled;
    }
	
	@Override
	public void setHardVisible(Boolean visible)
    {
        // Passing null only removes the lock and leaves the current visibility as it is.
        _hardVisible = null;
        if (visible != null)
            setVisible(visible);
        _hardVisible = visible;
    }
	
	public void setItemHeight(int value)
	{
		// Sets the list's total height to one row height times the adapter's item count, keeping
		// the current width; for example, 48 times 5 items gives 240. Layout params and a custom
		// adapter must already exist.
		int height = value * this.getCustomAdapter().getCount();
		
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		
		setLayoutParams(new AbsListView.LayoutParams(layoutParams.width, height));
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		// The params are applied before the check, so a wrap-content height is first set on the
		// view and then rejected with an exception.
		super.setLayoutParams(params);
		
		if(params.height == ViewGroup.LayoutParams.WRAP_CONTENT)
		{
			throw new ArithmeticException("Lista z wysokością -2");
		}
	}
	
	@Override
	public void setMinHeight(Unit value)
	{
		_minHeight = value;
		// Stores the Unit and sets the platform minimum after scaling its length from dip to
		// pixels; the value must not be null.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}
	
	@Override
	public void setMinWidth(Unit value)
	{
		_minWidth = value;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}
	
	public void setOnRefresh(OnRefresh value)
	{
		_refresh = value;
	}
	
	public void setOnSelectedChanged(OnSelectedChanged value)
	{
		_selectedChanged = value;
	}
	
	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged value)
	{
		_enabledChanged = value;
	}
	
	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged value)
	{
		_visibleChanged = value;
	}
	
	@Override
	public void setTitle(String text)
	{
		
	}
	
	@Override
	public void setValue(Object value)
	{
		_value = value;
	}
	
	public void setValueMapping(String value)
	{
		_valueMapping = value;
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		// Hiding uses GONE, so the list takes no layout space, and isVisible reports true only for
		// VISIBLE.
		if(_hardVisible == null)
        {
            try 
            {                
                if(visible)
                {
                	this.setVisibility(View.VISIBLE);
                }                
                else
                {
                	this.setVisibility(View.GONE);
                }
                
                if(_visibleChanged != null)
                {
                	_visibleChanged.visibleChanged(visible);
                }
            }
            catch(Exception e)
            {
            	ExceptionHandler.handleException(e);
            }   
        }	
	}

	@Override
	public void updateAvailableFilters()
	{
		
	}
}
