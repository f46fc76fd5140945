/*
 * A styled, clickable text row of a ContextMenu that closes the menu and then passes the menu's
 * recorded position to its OnItemClicked handler. Enabled state flows through a ControlCore, which
 * calls back into enable to switch the view and dim it.
 */
package ZallaTia.Controls.ContextMenu;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Controls.ControlCore;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Events.OnItemClicked;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/** A row of a ContextMenu; a click hands the menu's position to the item's handler and closes the menu. */
public class ContextMenuItem extends AppCompatTextView implements ControlCore.Owner
{
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(12);
	private static final int TextColor = 0xFF2E2E2E;

	/**
	 * ControlCore receives enable as its apply step, so the view's own enabled state changes only
	 * through that callback.
	 */
	private final ControlCore _core = new ControlCore(this, this::enable);
	private OnItemClicked _onItemClicked;
	private ContextMenu _menu;
	private Drawable _icon;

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
		// Kept in a local because close runs first; the position is read after the dialog is gone,
		// and 0 is passed when no menu is linked.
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
			// Handler faults go to the ExceptionHandler instead of escaping the click listener.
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
	public ControlCore getControlCore() { return _core; }

	@Override
	public IControl getControlParent() { return _menu; }

	@Override
	public void setEnabled(boolean enabled) { _core.setEnabled(enabled); }

	@Override
	public void setCanBeEnabled(boolean canBeEnabled) { _core.setCanBeEnabled(canBeEnabled); }

	private void enable(boolean enabled)
	{
		super.setEnabled(enabled);
		// Disabled rows are drawn at 40% opacity.
		setAlpha(enabled ? 1f : 0.4f);
	}
}
