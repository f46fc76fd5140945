/*
 * Wraps the Android grid widget as a library control whose item views live in a GridAdapter rather
 * than as direct children, so addView, removeControl and clear all go through the adapter and
 * refresh makes the grid rebuild from it. Enabled and visible state have two overrides: a non-null
 * hard value locks the state set along with it, and canBeEnabled can force the widget off while
 * still remembering the last requested state. When the layout height is wrap_content, onMeasure
 * sizes the grid to hold every row, using the first item's height and the column count stored by
 * setColumnCount.
 */
package ZallaTia.Controls.Grid;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.Adapter;

import java.util.UUID;

public class GridView extends android.widget.GridView implements IControl, IControlContainer {

    /**
     * Default width handed to setColumnWidth in initialize, which the Android widget reads as
     * pixels.
     */
    private final static int _defaultColumnWidth = 160;
    private final static int _defaultColumnCount = 3;

    private final UUID _guid = UUID.randomUUID();
    private OnVisibleChanged _visibleChanged = null;

    private Unit _minHeight = null;
    private Unit _minWidth = null;

    private Object _value = null;
    
    private boolean _enabled = true;
	private OnEnabledChanged _enabledChanged = null;
	/**
	 * When non-null, setEnabled ignores every call; it is set only through setHardEnabled.
	 */
	private Boolean _hardEnabled = null;
	/**
	 * The same lock for setVisible, set through setHardVisible.
	 */
	private Boolean _hardVisible = null;
	/**
	 * When false the widget stays disabled, but _enabled still records each request so
	 * setCanBeEnabled(true) can restore it.
	 */
	private boolean _canBeEnabled = true;
    
    /**
     * Holds the grid's item views and must exist before addView, removeControl or clear is called;
     * every constructor creates it through initialize.
     */
    private GridAdapter _adapter;
    private int _verticalSpacing;
    private int _horizontalSpacing;
    /**
     * Copy of the column count that onMeasure divides by; it matches the widget only when the
     * count is changed through setColumnCount.
     */
    private int _columnCount;
    
    /**
     * Grid control constructor
     *
     * @param context Application context
     */
    public GridView(Context context) {
        super(context);

        initialize(context);
    }

    /**
     * Grid control constructor
     *
     * @param context Application context
     * @param attrs Xml common attributes
     */
    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    /**
     * Grid control constructor
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize(context);
    }

    @Override
    public void addControl(IControl control, ControlLayoutInfo info) {
        // The control is cast to View and passed to ControlExtension, and the view that call
        // returns is what becomes the grid item.
        View singleView = (View)control;
        addView(ControlExtension.createExtendedView(getContext(), singleView));
    }

    @Override
    public void addView(View view) {
        // Grid children need list layout params
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            view.setLayoutParams(new AbsListView.LayoutParams(params.width, params.height));
        }
        // Items are stored in the adapter and super is not called, since Android's AdapterView
        // rejects direct addView calls.
        _adapter.addView(view);
    }

    @Override
    public void addView(View view, int index) {
        // Grid children need list layout params
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            view.setLayoutParams(new AbsListView.LayoutParams(params.width, params.height));
        }
        _adapter.addView(view, index);
    }

    @Override
    public void clear() {
        _adapter.clearViews();
    }

    @Override
    public Unit getControlHeight() {
        // Measured pixels are divided by screen density and rounded, e.g. 300 px at density 2.0
        // gives 150; this is zero before the first measure pass.
        return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
    }

    @Override
    public IControl getControlParent() {
        ViewParent parent = getParent();
        if (parent instanceof IControl) {
            return (IControl) parent;
        }
        return null;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public UUID getObjectId() {
        return _guid;
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Method refresh grid adapter data.
     */
    public void refresh() {
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void removeControl(IControl control) {
        // Views are held by the adapter, as in addView, so the removal goes to the adapter too.
        _adapter.removeView((View) control);
        refresh();
    }

    /**
     * Method sets user defined column count in grid.
     *
     * @param count
     */
    public void setColumnCount(int count) {
        this.setNumColumns(count);
        _columnCount = count;
    }

    @Override
    public void setEnabled(boolean value) {
        // While a hard value is set the call is dropped entirely, so neither _enabled nor the
        // widget changes.
        if (_hardEnabled == null) {
			_enabled = value;
			// The request is stored even when the widget cannot be enabled, so that
			// setCanBeEnabled(true) can apply it later.
			if (_canBeEnabled) {
	        	enable(value);
			}
        }
    }

    /**
     * Method sets horizontal padding for grid element.
     *
     * @param padding
     */
    public void setHorizontalPadding(int padding) {
        setHorizontalSpacing(padding);
        _horizontalSpacing = padding;
    }

    @Override
    public void setMinHeight(Unit unit) {
        _minHeight = unit;
        // The unit's length is converted from dip to pixels for the Android minimum, while the
        // Unit itself is kept for getMinHeightAsUnit.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit unit) {
        _minWidth = unit;
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged changed) {
        _enabledChanged = changed;
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged changed) {
        _visibleChanged = changed;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    /**
     * Method sets vertical padding for grid element.
     *
     * @param padding
     */
    public void setVerticalPadding(int padding) {
        setVerticalSpacing(padding);
        _verticalSpacing = padding;
    }

    @Override
    public void setVisible(boolean value) {
		if (_hardVisible == null) {
	        try {
	            // GONE rather than INVISIBLE, so a hidden grid takes no space in its parent.
	            if (value == true) {
	                setVisibility(VISIBLE);
	            } else {
	                setVisibility(GONE);
	            }
	
	            // The listener runs after the visibility change, and any exception from it or from
	            // setVisibility goes to ExceptionHandler instead of propagating.
	            if (_visibleChanged != null) {
	                _visibleChanged.visibleChanged(value);
	            }
	        } catch (Exception ex) {
	            ExceptionHandler.handleException(ex);
	        }
		}
    }

    private void initialize(Context context) {
        setLayoutParams(new android.widget.GridView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setGravity(Gravity.CENTER);
        // Set through setColumnCount so that _columnCount matches the widget from the start.
        setColumnCount(_defaultColumnCount);
        setColumnWidth(_defaultColumnWidth);

        setVerticalScrollBarEnabled(false);

        // Extend Grid Adapter functionality
        _adapter = new GridAdapter();
        setAdapter(_adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        Adapter adapter = getAdapter();
        // Only a wrap_content height is recomputed; any other height keeps what the base GridView
        // measured.
        if (adapter != null && getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            int measuredWidth = getMeasuredWidth();
            int cellWidth = measuredWidth;
            int heightSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.AT_MOST);
            int itemCount = adapter.getCount();
            if (itemCount > 0) {
                // Only the first item is measured, and every row is taken to be as tall as it.
                View adapterView = adapter.getView(0, null, this);
                // The grid width, as an AT_MOST spec, caps the item's width; the 0 is an
                // UNSPECIFIED height spec, so the item takes its natural height.
                adapterView.measure(heightSpec, 0);
                int verticalSpacing = _verticalSpacing;
                int height = adapterView.getMeasuredHeight() + verticalSpacing;
                int columnCount = _columnCount;
                int surfaceRowCount = itemCount / columnCount;
                // The row count rounds up: 7 items in 3 columns gives 7 / 3 = 2, plus one for the
                // remainder, so 3 rows.
                if ((itemCount % columnCount > 0)) surfaceRowCount++;
                // Each row counts one vertical spacing, e.g. a 100 px item with 10 px spacing over
                // 3 rows gives 330 px, and the top and bottom padding are then added.
                height *= surfaceRowCount;
                int fullHeight = height + getPaddingTop() + getPaddingBottom();
                setMeasuredDimension(measuredWidth, fullHeight);
            }
        }
    }

	@Override
	public void setHardEnabled(Boolean value) {
		if (value != null) {
			// setEnabled runs before the lock is stored, because once _hardEnabled is non-null
			// setEnabled ignores calls; passing null only lifts the lock and leaves the state
			// unchanged.
			setEnabled(value);
		}
		_hardEnabled = value;
	}

	@Override
	public void setHardVisible(Boolean value) {
		// Same order as setHardEnabled: the value is applied first, then the lock stops later
		// setVisible calls.
		if (value != null) {
			setVisible(value);
		}
		_hardVisible = value;
	}

	@Override
	public void setCanBeEnabled(boolean canBeEnabled) {
		_canBeEnabled = canBeEnabled;
		// Turning this back on restores the last requested state from _enabled rather than forcing
		// true.
		if (canBeEnabled) {
			enable(_enabled);
		} else {
			enable(false);
		}
	}
	
	/**
	 * Changes the real widget state and notifies the listener; the public setEnabled adds the hard
	 * and canBeEnabled checks on top of this.
	 */
	private void enable(boolean enabled) {
		super.setEnabled(enabled);

        try {
            if (_enabledChanged != null) {
                _enabledChanged.enabledChanged(enabled);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() {
		// This control provides no activity state listener.
		return null;
	}
}
