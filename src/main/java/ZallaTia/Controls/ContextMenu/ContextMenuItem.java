package ZallaTia.Controls.ContextMenu;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnItemClicked;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.UUID;

/** A row of a ContextMenu; a click hands the menu's position to the item's handler and closes the menu. */
public class ContextMenuItem extends AppCompatTextView implements IControl
{
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(12);
	private static final int TextColor = 0xFF2E2E2E;

	private final UUID _guid = UUID.randomUUID();
	private OnItemClicked _onItemClicked;
	private OnEnabledChanged _enabledChanged;
	private OnVisibleChanged _visibleChanged;
	private ContextMenu _menu;
	private Drawable _icon;
	private Unit _minHeight;
	private Unit _minWidth;
	private Object _value;
	private Boolean _hardEnabled;
	private Boolean _hardVisible;

	public ContextMenuItem(Context context)
	{
		super(context);
		setTextSize(18f);
		setTextColor(TextColor);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(Padding, Padding, Padding, Padding);
		setCompoundDrawablePadding(Padding);
		setClickable(true);
		setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) { handleClick(); }
		});
	}

	private void handleClick()
	{
		ContextMenu menu = _menu;
		if (menu != null)
			menu.close();
		try
		{
			if (_onItemClicked != null)
				_onItemClicked.itemClicked(menu != null ? menu.getPosition() : 0);
		}
		catch (Exception e)
		{
			ExceptionHandler.handleException(e);
		}
	}

	void setMenu(ContextMenu menu) { _menu = menu; }

	public OnItemClicked getOnItemClicked() { return _onItemClicked; }

	public void setOnItemClicked(OnItemClicked onItemClicked) { _onItemClicked = onItemClicked; }

	public Drawable getIcon() { return _icon; }

	public void setIcon(Drawable icon)
	{
		_icon = icon;
		setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}

	@Override
	public Unit getControlHeight() { return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight())); }

	@Override
	public Unit getControlWidth() { return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth())); }

	@Override
	public Unit getMinHeightAsUnit() { return _minHeight; }

	@Override
	public Unit getMinWidthAsUnit() { return _minWidth; }

	@Override
	public void setMinHeight(Unit minHeight) { _minHeight = minHeight; setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(minHeight.getLength())); }

	@Override
	public void setMinWidth(Unit minWidth) { _minWidth = minWidth; setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(minWidth.getLength())); }

	@Override
	public IControl getControlParent() { return _menu; }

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
		super.setEnabled(enabled);
		setAlpha(enabled ? 1f : 0.4f);
		if (_enabledChanged != null)
			_enabledChanged.enabledChanged(enabled);
	}

	@Override
	public void setCanBeEnabled(boolean canBeEnabled) { setEnabled(canBeEnabled); }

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
}
