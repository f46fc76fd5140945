/*
 * Represents one menu entry as an IControl that is not a view: it holds a name, an image, a value
 * and a click listener, and adapts that listener into Android's menu click callback. Enabled and
 * visible states each have a soft setter that notifies a registered listener. Each also has a hard
 * lock that, while non-null, makes the soft setter ignore calls. Reading the name first runs an
 * optional callback, then returns the stored name.
 */
package ZallaTia.Controls.Menu;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Controls.Events.OnValueChanged;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.UUID;

public class MenuItem implements IControl
{
	private Drawable _drawable;
	private OnEnabledChanged _enabledChanged;
	/**
	 * Null means unlocked; a non-null value pins the enabled state to that value.
	 */
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private String _name;
	private OnValueChanged _onGetName;
	private IControl _parent;
	private Object _value;
	private OnVisibleChanged _visibleChanged;
	/**
	 * Random for each instance, so getObjectId tells items apart even when their names match.
	 */
	private final UUID _guid;
	private boolean _isEnabled;
	private boolean _isVisible;
	private View.OnClickListener _clickListener;
	
	public MenuItem()
	{
		_guid = UUID.randomUUID();
		_isEnabled = true;
		_clickListener = null;
		_isVisible = true;
		_hardEnabled = null;
		_hardVisible = null;
	}
	
	@Override
	public void setBackgroundColor(int color)
	{

	}
	
	@Override
	public IControl getControlParent()
	{
		return _parent;
	}
	@Override
	public Unit getControlHeight()
	{
		return null;
	}
	@Override
	public Unit getControlWidth()
	{
		return null;
	}
	@Override
	public Unit getMinHeightAsUnit()
	{
		return null;
	}
	@Override
	public Unit getMinWidthAsUnit()
	{
		return null;
	}
	@Override
	public void setMinHeight(Unit minHeightAsUnit)
	{
		
	}
	public void setMinWidth(Unit minWidthAsUnit)
	{
		
	}
	@Override
	public void setCanBeEnabled(boolean canBeEnabled)
	{
		
	}
	
	public Drawable getImage()
	{
		return _drawable;
	}
	
	/**
	 * Any exception from the name callback propagates to the caller. The callback can call
	 * setName, so the returned name reflects that refresh.
	 */
	public String getName() throws Exception
	{
		beforeGetName();

		return _name;
	}
	
	private void beforeGetName() throws Exception
	{
		if (this._onGetName != null)
		{
			this._onGetName.valueChanged();
		}
	}
	
	public void setOnGetName(OnValueChanged onGetName)
	{
		this._onGetName = onGetName;
	}
	
	public UUID getObjectId()
	{
		return _guid;
	}
	
	/**
	 * Returns null when no click listener is set. Otherwise the wrapper calls the listener with a
	 * null view and returns true, which reports the click as handled.
	 */
	public android.view.MenuItem.OnMenuItemClickListener getOnMenuItemClickListener()
	{
		if (_clickListener != null)
		{
			return new android.view.MenuItem.OnMenuItemClickListener()
			{
				public boolean onMenuItemClick(android.view.MenuItem item)
				{
					_clickListener.onClick(null);
					return true;
				}
			};
		}
		else
		{
			return null;
		}
	}
	
	public Object getValue()
	{
		return _value;
	}
	
	public boolean isEnabled()
	{
		return _isEnabled;
	}
	public boolean isVisible()
	{
		return _isVisible;
	}

	/**
	 * Ignored while the hard lock is set. The state is stored before the listener runs, so a
	 * listener exception, which goes to ExceptionHandler, leaves the new state in place.
	 */
	public void setEnabled(boolean enabled)
	{
		if (this._hardEnabled == null)
		{
			try
			{
				this._isEnabled = enabled;
				if (_enabledChanged != null)
					_enabledChanged.enabledChanged(enabled);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}
	
	public void setImage(Drawable value)
	{
		_drawable = value;
	}
	
	public void setImage(Bitmap bitmap)
	{
		// 160 is Android's baseline medium density, so the bitmap's pixels are treated as
		// density-independent pixels when drawn.
		bitmap.setDensity(160);
		
		_drawable = new BitmapDrawable(bitmap);
	}
	public void setName(String value)
	{
		_name = value;
	}
	
	public void setOnClickListener(View.OnClickListener value)
	{
		_clickListener = value;
	}
	
	@Override
	public void setOnEnabledChanged(OnEnabledChanged value)
	{
		_enabledChanged = value;
	}
	
	public void setOnVisibleChanged(OnVisibleChanged value)
	{
		_visibleChanged = value;
	}

	public void setParent(IControl parent)
	{
		_parent = parent;
	}
	public void setValue(Object value)
	{
		_value = value;
	}
	public void setVisible(boolean visible)
	{
		if (this._hardVisible == null)
		{
			try
			{
				this._isVisible = visible;
				if (_visibleChanged != null)
					_visibleChanged.visibleChanged(visible);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}

	@Override
	public void setHardEnabled(Boolean value)
	{
		// The old lock is cleared and the value applied before the new lock is stored, because
		// setEnabled ignores every call once the lock is non-null.
		this._hardEnabled = null;
		if (value != null)
			setEnabled(value);
		this._hardEnabled = value;
	}

	@Override
	public void setHardVisible(Boolean value)
	{
		// Uses the same lock order as setHardEnabled. For example, setHardVisible(false) hides the
		// item, and later setVisible(true) calls do nothing until setHardVisible(null) releases
		// the lock and keeps the current state.
		this._hardVisible = null;
		if (value != null)
			setVisible(value);
		this._hardVisible = value;
	}
}
