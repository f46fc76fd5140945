package ZallaTia.Controls;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;

import android.view.View;
import android.view.ViewParent;

import java.util.UUID;

/**
 * The IControl state of a view: id, value, minimum size and the enabled/visible rules. A hard value
 * holds until it is cleared; the view is enabled only when both it and its parent allow it (apply
 * gets the result, then the listener hears it). A container hands listener faults to the
 * ExceptionHandler and, while its parent keeps it disabled, only notes setEnabled.
 */
public class ControlCore
{
	/** A view whose IControl members its ControlCore serves; setEnabled, a View method, it hands on itself. */
	public interface Owner extends IControl
	{
		ControlCore getControlCore();

		void setMinimumHeight(int minHeight);

		void setMinimumWidth(int minWidth);

		@Override
		default Unit getControlHeight() { return getControlCore().toUnit(getControlCore()._view.getMeasuredHeight()); }

		@Override
		default Unit getControlWidth() { return getControlCore().toUnit(getControlCore()._view.getMeasuredWidth()); }

		@Override
		default Unit getMinHeightAsUnit() { return getControlCore()._minHeight; }

		@Override
		default Unit getMinWidthAsUnit() { return getControlCore()._minWidth; }

		@Override
		default void setMinHeight(Unit minHeight) { setMinimumHeight(getControlCore().keepMinHeight(minHeight)); }

		@Override
		default void setMinWidth(Unit minWidth) { setMinimumWidth(getControlCore().keepMinWidth(minWidth)); }

		@Override
		default IControl getControlParent()
		{
			ViewParent parent = getControlCore()._view.getParent();
			return parent instanceof IControl ? (IControl)parent : null;
		}

		@Override
		default UUID getObjectId() { return getControlCore()._guid; }

		@Override
		default Object getValue() throws Exception { return getControlCore()._value; }

		@Override
		default void setValue(Object value) { getControlCore()._value = value; }

		@Override
		default boolean isVisible() { return getControlCore()._view.getVisibility() == View.VISIBLE; }

		@Override
		default void setVisible(boolean visible) { getControlCore().setVisible(visible, null); }

		@Override
		default void setCanBeEnabled(boolean canBeEnabled) { getControlCore().setCanBeEnabled(canBeEnabled); }

		@Override
		default void setHardEnabled(Boolean enabled) { getControlCore().setHardEnabled(enabled); }

		@Override
		default void setHardVisible(Boolean visible) { getControlCore().setHardVisible(visible); }

		@Override
		default void setOnEnabledChanged(OnEnabledChanged enabledChanged) { getControlCore()._enabledChanged = enabledChanged; }

		@Override
		default void setOnVisibleChanged(OnVisibleChanged visibleChanged) { getControlCore()._visibleChanged = visibleChanged; }
	}

	private final UUID _guid = UUID.randomUUID();
	private final View _view;
	private final IControl.OnEnabledChanged _apply;
	private final boolean _container;
	private IControl.OnEnabledChanged _enabledChanged;
	private IControl.OnVisibleChanged _visibleChanged;
	private Unit _minHeight;
	private Unit _minWidth;
	private Object _value;
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private boolean _canBeEnabled = true;
	private boolean _enabled = true;

	public ControlCore(View view, IControl.OnEnabledChanged apply)
	{
		this(view, apply, false);
	}

	public ControlCore(View view, IControl.OnEnabledChanged apply, boolean container)
	{
		_view = view;
		_apply = apply;
		_container = container;
	}

	/** Keeps the unit and gives its length in pixels. */
	public int keepMinHeight(Unit minHeight)
	{
		_minHeight = minHeight;
		return DisplayMeasure.getInstance().scaleDipLength(minHeight.getLength());
	}

	/** Keeps the unit and gives its length in pixels. */
	public int keepMinWidth(Unit minWidth)
	{
		_minWidth = minWidth;
		return DisplayMeasure.getInstance().scaleDipLength(minWidth.getLength());
	}

	/** Runs shown (if any) after the view's visibility is set, before the listener hears it. */
	public void setVisible(boolean visible, Runnable shown)
	{
		if (_hardVisible != null)
			return;
		_view.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (shown != null)
			shown.run();
		if (_visibleChanged != null)
			tell(() -> _visibleChanged.visibleChanged(visible));
	}

	public void setEnabled(boolean enabled)
	{
		if (_hardEnabled != null)
			return;
		_enabled = enabled;
		if (_canBeEnabled || !_container)
			enable(_canBeEnabled && enabled);
	}

	public void setCanBeEnabled(boolean canBeEnabled)
	{
		_canBeEnabled = canBeEnabled;
		enable(canBeEnabled && _enabled);
	}

	public void setHardEnabled(Boolean enabled)
	{
		_hardEnabled = null;
		if (enabled != null)
			_view.setEnabled(enabled);
		_hardEnabled = enabled;
	}

	public void setHardVisible(Boolean visible)
	{
		_hardVisible = null;
		if (visible != null)
			((IControl)_view).setVisible(visible);
		_hardVisible = visible;
	}

	private Unit toUnit(int pixels) { return new Unit(Math.round(pixels / DisplayMeasure.getInstance().getDensity())); }

	private void enable(boolean enabled)
	{
		_apply.enabledChanged(enabled);
		if (_enabledChanged != null)
			tell(() -> _enabledChanged.enabledChanged(enabled));
	}

	private void tell(Runnable listener)
	{
		if (!_container)
		{
			listener.run();
			return;
		}
		try
		{
			listener.run();
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}
}
