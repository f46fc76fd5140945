/*
 * A single tab's content area: a LinearLayout that acts as a control container for the library.
 * Ordinary controls are wrapped by ControlExtension and added as child views, while controls
 * carrying layout position id 1 are kept as menu items instead. Enabled and visible state each
 * have a "hard" lock that makes later setEnabled or setVisibility calls no-ops, and enabled state
 * also has a canBeEnabled gate that holds the view disabled while remembering the requested state.
 * Each applied change notifies its listener, with listener failures routed to ExceptionHandler.
 * The page also carries tab metadata such as title, indicator, images and the sweep flag read by
 * TabFrameLayout.
 */
package ZallaTia.Controls.Tab;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.IMargin;
import ZallaTia.Common.Layout.OffsetValue;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.IMenuSupport;
import ZallaTia.Controls.Menu.MenuItem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TabPage extends LinearLayout implements IControl, IControlContainer, IMargin, IMenuSupport {

	/**
	 * Layout position id that marks a control as a menu item rather than a child view.
	 */
	private static final int MenuControl = 1;

	private Bitmap _image;
	private Bitmap _imageSelected;
	private String _indicator = "";
	private int _index;
	private final UUID _guid = UUID.randomUUID();
	private String _title;
	private IControl.OnVisibleChanged _visibleChanged = null;
	private Unit _minHeight = null;
	private Unit _minWidth = null;
	private Object _value = null;
	private IControl.OnEnabledChanged _enabledChanged = null;
	private OffsetValue _margin;
	private boolean _disableSweep;
	private View _view;
	private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
	/**
	 * Null means unlocked; any non-null value makes setEnabled ignore calls.
	 */
	private Boolean _hardEnabled = null;
	/**
	 * Null means unlocked; any non-null value makes setVisibility ignore calls.
	 */
	private Boolean _hardVisible = null;
	
	/**
	 * When false, the view is held disabled regardless of requests.
	 */
	private boolean _canBeEnabled = true; 
	/**
	 * Last requested enabled state, remembered while _canBeEnabled holds the view disabled so it
	 * can be restored later.
	 */
	private boolean _enabled = true; 
	
	public TabPage(Context context) {
		super(context);
		initialize();
	}

	public TabPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	@Override
	public void addControl(final IControl control, final ControlLayoutInfo layoutInfo) throws LibraryException {
		// A non-null position id routes the control to inner controls; null puts it into the view
		// tree.
		Integer index = layoutInfo.getLayoutPositionId();

		if (index != null) {
			addInnerControl(index, control);
		} else {
			View view = (View) control;
			// The wrapper returned for this page's orientation, not the control itself, becomes
			// the child view.
			View parent = ControlExtension.createExtendedView(getContext(), view, getOrientation());

			if (parent instanceof EditText) {
				setFocusable(true);
				setFocusableInTouchMode(true);
			}

			addView(parent);
		}
	}

	/**
	 * Dodaje kontrolki wewnetrzne (elementy menu)
	 * 
	 * @param index Index kontrolki
	 * @param control Kontrolka
	 * @throws LibraryException gdy indeks kontrolki jest nieznany
	 */
	private void addInnerControl(final int index, final IControl control) throws LibraryException {
		// Only MenuControl is accepted; any other id throws a LibraryException with a translated
		// message.
		switch (index) {
			case MenuControl:
				MenuItem item = (MenuItem) control;
				_menuItems.add(item);
				// Links the item back to this page, which owns the list.
				item.setParent(this);
				break;
			default:
				throw new LibraryException(Dictionary.getInstance().translate("bc94d8d8-6c26-43f2-9902-f17fda5766a9",
						"Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
		}
	}

	@Override
	public void clear() {
		this.removeAllViews();
	}

	@Override
	public Unit getControlHeight() {
		// Converts measured pixels to density-independent units, e.g. 300 px at density 2.0 gives
		// 150; before the first measure pass this is 0.
		return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}

	@Override
	public IControl getControlParent() {
		ViewParent parent = getParent();
		if (parent instanceof IControl)
			return (IControl) parent;
		return null;
	}

	@Override
	public Unit getControlWidth() {
		return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
	}

	public Bitmap getImage() {
		return _image;
	}

	public Bitmap getImageSelected() {
		return _imageSelected;
	}

	public int getIndex() {
		return _index;
	}

	public String getIndicator() {
		return _indicator;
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

	private void initialize() {
		this.setClickable(true);
		this.setBackgroundColor(Color.WHITE);
	}

	@Override
	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void removeControl(final IControl control) {
		removeView((View) control);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Under a hard lock the call is dropped entirely, so _enabled is not updated either.
		if (_hardEnabled == null) {
			_enabled = enabled;
			if (_canBeEnabled)
				enable(enabled);
		}
	}

	public void setImage(final Bitmap value) {
		_image = value;
	}

	public void setImageSelected(final Bitmap value) {
		_imageSelected = value;
	}

	public void setIndex(final int value) {
		_index = value;
	}

	public void setIndicator(final String value) {
		_indicator = value;
	}

	@Override
	public void setMinHeight(final Unit value) {
		_minHeight = value;
		// The value must not be null; the stored unit is returned by getMinHeightAsUnit, and its
		// length is scaled through DisplayMeasure for the view minimum.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(final Unit value) {
		_minWidth = value;
		// Same as setMinHeight: a null value throws, and the scaled length becomes the view
		// minimum.
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged value) {
		_enabledChanged = value;
	}

	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged value) {
		_visibleChanged = value;
	}

	@Override
	public void setValue(Object value) {
		_value = value;
	}

	@Override
	public void setVisibility(final int visibility) {
		// Under a hard lock the call is ignored, and no listener is notified.
		if (_hardVisible == null) {
			super.setVisibility(visibility);
			try {
				if (_visibleChanged != null) {
					// The listener gets true only for VISIBLE; INVISIBLE and GONE both report
					// false.
					_visibleChanged.visibleChanged(visibility == View.VISIBLE);
				}
				// GONE also detaches the page from its parent, so making it visible again does not
				// re-add it.
				if (visibility == View.GONE) {
					ViewGroup parent = (ViewGroup) this.getParent();
					if (parent != null)
						parent.removeView(this);
				}
			} catch (Exception ex) {
				// The visibility is already applied when a listener or removal failure is reported
				// here.
				ExceptionHandler.handleException(ex);
			}
		}
	}

	@Override
	public void setVisible(final boolean value) {
		// False maps to GONE, so hiding a page this way also removes it from its parent.
		this.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	public void setViewGone(boolean viewGone) {
		final int viewStatus = viewGone ? View.GONE : View.VISIBLE;
		// setView must have been called first, or this throws.
		_view.setVisibility(viewStatus);
	}

	public void setTitle(String title) {
		this._title = title;
	}

	public String getTitle() {
		return _title;
	}

	public void setView(View view) {
		_view = view;
	}

	public View getView() {
		return _view;
	}

	public void setSweepDisabled(boolean value) {
		_disableSweep = value;
	}

	public boolean isSweepDisabled() {
		return _disableSweep;
	}

	@Override
	public void setHardEnabled(Boolean value) {
		// Applied before the lock is stored, so it takes effect once. A null value only clears
		// the lock. An earlier lock is cleared first, so a second call applies too.
		_hardEnabled = null;
		if (value != null)
			setEnabled(value);
		_hardEnabled = value;

	}

	@Override
	public void setHardVisible(Boolean value) {
		// Same order as setHardEnabled; setHardVisible(false) hides with GONE, which detaches the
		// page, and then locks it.
		_hardVisible = null;
		if (value != null)
			setVisible(value);
		_hardVisible = value;
	}

	@Override
	public void setMargin(OffsetValue value) {
		_margin = value;
	}

	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams p) {
		OffsetValue margin = _margin;
		if ((margin != null) && (p instanceof ViewGroup.MarginLayoutParams))
			((ViewGroup.MarginLayoutParams) p).setMargins(margin.getLeft(), margin.getTop(), margin.getRight(), margin.getBottom());
		super.setLayoutParams(p);
	}

	@Override
	public void setCanBeEnabled(boolean value) {
		_canBeEnabled = value;
		// Example: setEnabled(true) while the gate is closed stores true but leaves the view
		// disabled; setCanBeEnabled(true) then applies that stored true.
		if (_canBeEnabled)
			enable(_enabled);
		else
			enable(false);
	}
	
	private void enable(boolean value) {
		// Calls the base method directly, bypassing the lock checks in setEnabled; the listener
		// fires even if the state did not change.
		super.setEnabled(value);
		try {
			if (_enabledChanged != null) {
				_enabledChanged.enabledChanged(value);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}

	@Override
	public List<MenuItem> getMenuItems() {
		// The stored list itself is returned, so changes made by callers affect this page's menu.
		return _menuItems;
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() {
		// The page provides no activity state listener.
		return null;
	}
}
