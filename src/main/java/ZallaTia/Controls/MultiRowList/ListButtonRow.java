/*
 * Holds the data for one button row of a list behind the IControl interface, without being a view:
 * text, bitmap, a mapping string and number, a value and a click listener. Enabled and visible
 * calls only forward to the registered listeners. No state is kept, so isEnabled and isVisible
 * report true throughout. Hard locks block those forwards while they are set.
 */
package ZallaTia.Controls.MultiRowList;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;

import android.graphics.Bitmap;
import android.view.View;

import java.util.UUID;

public class ListButtonRow implements IControl
{
	private Bitmap _image;
	private String _mapping;
	private int _mappingValue;
	private String _name;
	private View.OnClickListener _onClickListener;
	private final UUID _guid;
	private OnVisibleChanged _visibleChanged;
	private Object _value;
	private OnEnabledChanged _enabledChanged;
	/**
	 * Null means unlocked; any non-null value makes setEnabled ignore calls.
	 */
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	
	public ListButtonRow()
	{
		_guid = UUID.randomUUID();
		this._visibleChanged = null;
		this._value = null;
		this._enabledChanged = null;
		this._hardEnabled = null;
		this._hardVisible = null;
	}
	
	@Override
	public void setBackgroundColor(int color)
	{

	}
	
	@Override
	public UUID getObjectId()
	{
		return _guid;
	}
	
	@Override
	public void setCanBeEnabled(boolean canBeEnabled)
	{

	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		// Exceptions from the listener go to ExceptionHandler instead of reaching the caller.
		if (_hardEnabled == null)
		{
			try
			{
				if (_enabledChanged != null)
					_enabledChanged.enabledChanged(enabled);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}
	/**
	 * No parent is tracked, so this returns null.
	 */
	@Override
	public IControl getControlParent()
	{
		return null;
	}
	/**
	 * Returns a new zero Unit on each call; the row reports no size of its own.
	 */
	@Override
	public Unit getControlHeight()
	{
		return new Unit(0);
	}
	@Override
	public Unit getControlWidth()
	{
		return new Unit(0);
	}
	@Override
	public Unit getMinHeightAsUnit()
	{
		return new Unit(0);
	}
	@Override
	public Unit getMinWidthAsUnit()
	{
		return new Unit(0);
	}
	@Override
	public void setMinHeight(Unit minHeightAsUnit)
	{
		
	}
	@Override
	public void setMinWidth(Unit minWidthAsUnit)
	{
		
	}
	@Override
	public Object getValue()
	{
		return _value;
	}
	@Override
	public boolean isEnabled()
	{
		return true;
	}
	@Override
	public boolean isVisible()
	{
		return true;
	}
	@Override
	public void setOnEnabledChanged(OnEnabledChanged value)
	{
		_enabledChanged = value;
	}
	@Override
	public void setOnVisibleChanged(OnVisibleChanged value)
	{
		_visibleChanged = value;
	}
	@Override
	public void setValue(Object value)
	{
		_value = value;
	}
	@Override
	public void setVisible(boolean visible)
	{
		if (_hardVisible == null)
		{
			try
			{
				if (_visibleChanged != null)
					_visibleChanged.visibleChanged(visible);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	}
	
	public void setMappingValue(int value)
	{
		_mappingValue = value;
	}
	public void setMapping(String value)
	{
		_mapping = value;
	}
	public void setBitmap(Bitmap value)
	{
		_image = value;
	}
	public void setText(String value)
	{
		_name = value;
	}
	public int getMappingValue()
	{
		return _mappingValue;
	}
	public String getMapping()
	{
		return _mapping;
	}
	public Bitmap getBitmap()
	{
		return _image;
	}
	public String getText()
	{
		return _name;
	}
	
	public void setOnClickListener(View.OnClickListener listener)
	{
		_onClickListener = listener;
	}
	
	public View.OnClickListener getOnClickListener()
	{
		return _onClickListener;
	}
	
	/**
	 * Passes a null view to the listener, so the listener must not rely on its argument. Does
	 * nothing when no listener is set.
	 */
	public void performClick()
	{
		if (_onClickListener != null)
			_onClickListener.onClick(null);
	}

	@Override
	public void setHardEnabled(Boolean value)
	{
		// Clearing the lock first lets setEnabled pass the new value to the listener before the
		// lock is stored again. A null value just releases the lock without notifying anyone.
		this._hardEnabled = null;
		if (value != null)
			setEnabled(value);
		this._hardEnabled = value;
	}

	@Override
	public void setHardVisible(Boolean value)
	{
		this._hardVisible = null;
		if (value != null)
			setVisible(value);
		this._hardVisible = value;
	}
}
