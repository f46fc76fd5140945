package ZallaTia.Controls.Buttons;

import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.IButton;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.UUID;

/** Image button drawn in one of the button styles. */
public class ImageButton extends AppCompatImageButton implements IButton, IControl
{
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(5);

	private final UUID _guid = UUID.randomUUID();
	private ButtonStyle _buttonStyle;
	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;
	private Unit _minHeight;
	private Unit _minWidth;
	private Object _value;
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	private boolean _canBeEnabled = true;
	private boolean _enabled = true;

	public ImageButton(Context context)
	{
		super(context);
		setScaleType(ScaleType.CENTER_INSIDE);
		setPadding(Padding, Padding, Padding, Padding);
		setButtonStyle(ButtonStyle.Grey);
	}

	@Override
	public ButtonStyle getButtonStyle() { return _buttonStyle; }

	@Override
	public void setButtonStyle(ButtonStyle style)
	{
		_buttonStyle = style;
		ButtonStyleFactory.setupButtonForStyle(this);
	}

	@Override
	public void setMinHeight(int minHeight) { setMinimumHeight(minHeight); }

	@Override
	public Unit getControlHeight() { return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight())); }

	@Override
	public Unit getControlWidth() { return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth())); }

	@Override
	public Unit getMinHeightAsUnit() { return _minHeight; }

	@Override
	public Unit getMinWidthAsUnit() { return _minWidth; }

	@Override
	public void setMinHeight(Unit minHeight)
	{
		_minHeight = minHeight;
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth)
	{
		_minWidth = minWidth;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(minWidth.getLength()));
	}

	@Override
	public IControl getControlParent()
	{
		ViewParent parent = getParent();
		return parent instanceof IControl ? (IControl)parent : null;
	}

	@Override
	public UUID getObjectId() { return _guid; }

	@Override
	public Object getValue() { return _value; }

	@Override
	public void setValue(Object value) { _value = value; }

	@Override
	public boolean isVisible() { return getVisibility() == View.VISIBLE; }

	@Override
	public void setVisible(boolean visible)
	{
		if (_hardVisible != null)
			return;
		setVisibility(visible ? View.VISIBLE : View.GONE);
		if (_visibleChanged != null)
			_visibleChanged.visibleChanged(visible);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		if (_hardEnabled != null)
			return;
		_enabled = enabled;
		enable(_canBeEnabled && enabled);
	}

	@Override
	public void setCanBeEnabled(boolean canBeEnabled)
	{
		_canBeEnabled = canBeEnabled;
		enable(canBeEnabled && _enabled);
	}

	@Override
	public void setHardEnabled(Boolean enabled)
	{
		_hardEnabled = null;
		if (enabled != null)
			setEnabled(enabled);
		_hardEnabled = enabled;
	}

	@Override
	public void setHardVisible(Boolean visible)
	{
		_hardVisible = null;
		if (visible != null)
			setVisible(visible);
		_hardVisible = visible;
	}

	@Override
	public void setOnEnabledChanged(OnEnabledChanged enabledChanged) { _enabledChanged = enabledChanged; }

	@Override
	public void setOnVisibleChanged(OnVisibleChanged visibleChanged) { _visibleChanged = visibleChanged; }

	private void enable(boolean enabled)
	{
		super.setEnabled(enabled);
		if (_enabledChanged != null)
			_enabledChanged.enabledChanged(enabled);
	}
}
