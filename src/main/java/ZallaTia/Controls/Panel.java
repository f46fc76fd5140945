/*
 * Linear container that the control framework fills through addControl. A MenuItem placed in
 * layout slot 1 is kept in a menu list instead of being added as a view; any other control goes
 * through ControlExtension.createExtendedView, and the resulting view is added. setEnabled is
 * routed to ControlCore, which is built with enable as its callback, and enable passes the state
 * down to nested controls. The panel also applies an optional margin to its layout params and can
 * draw a bottom shadow.
 */
package ZallaTia.Controls;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.IMargin;
import ZallaTia.Common.Layout.OffsetValue;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.Menu.MenuItem;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Linear layout of controls. Controls added with the menu slot become menu items of the window,
 * the rest are shown with their label and validation message.
 */
public class Panel extends LinearLayout implements ControlCore.Owner, IControlContainer, IMenuSupport, IMargin
{
	/**
	 * Layout slot id that marks a MenuItem as a window menu entry.
	 */
	private static final int MenuControl = 1;
	private static final int ShadowHeight = DisplayMeasure.getInstance().scalePixelLength(4);

	private final ControlCore _core = new ControlCore(this, this::enable, true);
	private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
	private OffsetValue _margin;
	private Paint _shadowPaint;

	public Panel(Context context)
	{
		super(context);
	}

	public Panel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void addControl(IControl control, ControlLayoutInfo layoutInfo) throws Exception
	{
		// A null layoutInfo gives no slot, so the control is added as an ordinary view.
		Integer slot = layoutInfo != null ? layoutInfo.getLayoutPositionId() : null;
		if (slot != null && slot == MenuControl && control instanceof MenuItem)
		{
			MenuItem item = (MenuItem)control;
			_menuItems.add(item);
			item.setParent(this);
			return;
		}
		View view = ControlExtension.createExtendedView(getContext(), (View)control, getOrientation());
		// When the resulting view is an EditText, the panel itself becomes focusable, including in
		// touch mode.
		if (view instanceof EditText)
		{
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
		addView(view);
	}

	@Override
	public void removeControl(IControl control)
	{
		// A menu item is only removed from the list. A MenuItem that is not in the list falls
		// through to view removal.
		if (control instanceof MenuItem && _menuItems.remove(control))
			return;
		View view = (View)control;
		ViewParent parent = view.getParent();
		// If the control sits inside an extra layer whose parent is this panel, the whole layer is
		// removed; otherwise the control's own view is removed.
		if (parent != this && parent instanceof View && ((View)parent).getParent() == this)
			removeView((View)parent);
		else
			removeView(view);
	}

	@Override
	public void clear()
	{
		removeAllViews();
		_menuItems.clear();
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() { return null; }

	@Override
	public List<MenuItem> getMenuItems() { return _menuItems; }

	@Override
	public ControlCore getControlCore() { return _core; }

	@Override
	public void setEnabled(boolean enabled) { _core.setEnabled(enabled); }

	@Override
	public void setMargin(OffsetValue margin)
	{
		// Reapplying the current params makes the overridden setLayoutParams write the margin now.
		// Before the panel has params, the margin is applied when they are first set.
		_margin = margin;
		if (getLayoutParams() != null)
			setLayoutParams(getLayoutParams());
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		// Margins are set only on MarginLayoutParams, so other kinds of params get no margin.
		if (_margin != null && params instanceof ViewGroup.MarginLayoutParams)
			((ViewGroup.MarginLayoutParams)params).setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
		super.setLayoutParams(params);
	}

	/** Draws a soft shadow along the bottom edge. */
	public void showBottomShadow(boolean show)
	{
		// A non-null paint is the flag that dispatchDraw reads to decide whether to draw the
		// shadow.
		_shadowPaint = show ? new Paint() : null;
		setWillNotDraw(!show && getBackground() == null);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The shadow is drawn after the children, so it lies on top of them.
		super.dispatchDraw(canvas);
		if (_shadowPaint != null)
		{
			int bottom = getHeight();
			// The gradient runs from fully transparent at ShadowHeight above the bottom to black
			// at alpha 0x40 (about 25%) at the bottom edge. It is rebuilt on every draw, so it
			// follows the current height.
			_shadowPaint.setShader(new LinearGradient(0, bottom - ShadowHeight, 0, bottom, 0x00000000, 0x40000000, Shader.TileMode.CLAMP));
			canvas.drawRect(0, bottom - ShadowHeight, getWidth(), bottom, _shadowPaint);
		}
	}

	private void enable(boolean enabled)
	{
		super.setEnabled(enabled);
		// The panel's own enabled state is set first, then pushed down the view tree.
		notifyChildren(this, enabled);
	}

	private static void notifyChildren(ViewGroup group, boolean enabled)
	{
		// IControl children get setCanBeEnabled instead of setEnabled, and other view groups are
		// searched recursively. The search does not descend into an IControl, so its children are
		// not visited here.
		for (int i = 0; i < group.getChildCount(); i++)
		{
			View child = group.getChildAt(i);
			if (child instanceof IControl)
				((IControl)child).setCanBeEnabled(enabled);
			else if (child instanceof ViewGroup)
				notifyChildren((ViewGroup)child, enabled);
			else
				child.setEnabled(enabled);
		}
	}
}
