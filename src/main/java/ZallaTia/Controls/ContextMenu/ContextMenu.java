/*
 * Holds ContextMenuItems and, on show, puts them in a scrolling vertical list inside a fresh
 * Dialog, recording the position that opened it so an item's click can read it back. Items join
 * through addControl, which also links each one to this menu; close dismisses the current dialog.
 * Enabled and visible are plain flags that gate show and notify their listeners, while the size
 * and parent queries give fixed answers.
 */
package ZallaTia.Controls.ContextMenu;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.Dialog.Dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Popup list of ContextMenuItems opened for a position (e.g. a long-clicked row). */
public class ContextMenu implements IControl, IControlContainer
{
	private final Context _context;
	private final UUID _guid = UUID.randomUUID();
	private final List<ContextMenuItem> _items = new ArrayList<ContextMenuItem>();
	private String _title;
	private boolean _hideButtons;
	private boolean _enabled = true;
	private boolean _visible = true;
	private int _position;
	private Dialog _dialog;
	private Object _value;
	private Unit _minHeight;
	private Unit _minWidth;
	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;

	public ContextMenu(Context context) { _context = context; }

	public void setTitle(String title) { _title = title; }

	public void setHideButtons(boolean hideButtons) { _hideButtons = hideButtons; }

	public int getPosition() { return _position; }

	public List<ContextMenuItem> getContextMenuItems() { return _items; }

	/**
	 * The position is stored before showing, so an item clicked in this dialog reads it through
	 * getPosition.
	 */
	public void show(int position)
	{
		_position = position;
		show();
	}

	public void show()
	{
		// A disabled, hidden or empty menu opens nothing and leaves any open dialog as it is.
		if (!_enabled || !_visible || _items.isEmpty())
			return;
		// Dismisses the dialog of an earlier show, so repeated show calls leave one window of this
		// menu open.
		close();
		LinearLayout list = new LinearLayout(_context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (ContextMenuItem item : _items)
		{
			// A view can have only one parent, and items from an earlier show still sit in the old
			// list, so they are detached first or addView would throw.
			if (item.getParent() instanceof ViewGroup)
				((ViewGroup)item.getParent()).removeView(item);
			list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ScrollView scroll = new ScrollView(_context);
		scroll.addView(list);
		Dialog.Builder builder = new Dialog.Builder(_context);
		builder.setTitle(_title);
		builder.setContentView(scroll);
		// Only the cancel button is ever configured here; with hideButtons set and no action
		// settings the dialog shows no button bar at all.
		if (!_hideButtons)
			builder.setCancelButtonText("Anuluj");
		_dialog = builder.create();
		_dialog.show();
	}

	public void close()
	{
		if (_dialog != null)
			_dialog.dismiss();
		_dialog = null;
	}

	@Override
	public void addControl(IControl control, ControlLayoutInfo layoutInfo)
	{
		// The cast means only ContextMenuItem controls may be added; any other IControl throws
		// ClassCastException.
		ContextMenuItem item = (ContextMenuItem)control;
		item.setMenu(this);
		_items.add(item);
	}

	@Override
	public void removeControl(IControl control) { _items.remove(control); }

	@Override
	public void clear() { _items.clear(); }

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() { return null; }

	@Override
	public Unit getControlHeight() { return new Unit(0); }

	@Override
	public Unit getControlWidth() { return new Unit(0); }

	@Override
	public Unit getMinHeightAsUnit() { return _minHeight; }

	@Override
	public Unit getMinWidthAsUnit() { return _minWidth; }

	@Override
	public void setMinHeight(Unit minHeight) { _minHeight = minHeight; }

	@Override
	public void setMinWidth(Unit minWidth) { _minWidth = minWidth; }

	@Override
	public IControl getControlParent() { return null; }

	@Override
	public UUID getObjectId() { return _guid; }

	@Override
	public Object getValue() { return _value; }

	@Override
	public void setValue(Object value) { _value = value; }

	@Override
	public boolean isVisible() { return _visible; }

	@Override
	public void setVisible(boolean visible)
	{
		_visible = visible;
		if (_visibleChanged != null)
			_visibleChanged.visibleChanged(visible);
	}

	@Override
	public boolean isEnabled() { return _enabled; }

	@Override
	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
		if (_enabledChanged != null)
			_enabledChanged.enabledChanged(enabled);
	}

	@Override
	public void setCanBeEnabled(boolean canBeEnabled) { setEnabled(canBeEnabled); }

	/**
	 * A null hard value changes nothing, and no hard state is kept afterwards.
	 */
	@Override
	public void setHardEnabled(Boolean enabled) { if (enabled != null) setEnabled(enabled); }

	@Override
	public void setHardVisible(Boolean visible) { if (visible != null) setVisible(visible); }

	@Override
	public void setBackgroundColor(int color) { }

	@Override
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged) { _enabledChanged = enabledChanged; }

	@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged) { _visibleChanged = visibleChanged; }
}
