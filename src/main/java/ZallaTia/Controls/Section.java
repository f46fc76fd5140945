/*
 * Builds a vertical container that stacks a header row, a content layout that receives every added
 * control, and a trailing divider, and it implements the library's control contract on top of
 * that. Enabled state is split into a requested value and a permission flag from the parent, and
 * the effective value is pushed down to nested controls through setCanBeEnabled. The hard setters
 * lock visibility or enablement, and the ordinary setters then do nothing until the lock is
 * cleared with null. The margin is applied only inside setLayoutParams, so setMargin must run
 * before params are assigned for it to take effect.
 */
package ZallaTia.Controls;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.IMargin;
import ZallaTia.Common.Layout.OffsetValue;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.Settings.SectionSettings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.UUID;

public class Section extends LinearLayout implements IControl, IControlContainer, IMargin
{
	/**
	 * Identity returned by getObjectId, fixed for the life of the instance.
	 */
	private final UUID _guid = UUID.randomUUID();

	private IControl.OnVisibleChanged _visibleChanged = null;
	private IControl.OnEnabledChanged _enabledChanged = null;
	private Unit _minHeight = null;
	private Unit _minWidth = null;

	private Object _value = null;

	private Float _weight = null;
	/**
	 * While _hardEnabled or _hardVisible is non-null, setEnabled, or setVisible and setViewGone,
	 * leave the state unchanged.
	 */
	private Boolean _hardEnabled = null;
	private Boolean _hardVisible = null;
	/**
	 * _canBeEnabled is the permission pushed down by a parent container, and _enabled is the value
	 * last requested through setEnabled. The view is switched on only when both are true.
	 */
	private boolean _canBeEnabled = true;
	private boolean _enabled = true;

	private Header _header;
	private LinearLayout _contentLayout;

	private OffsetValue _margin;

	/**
	 * Holds the visibility that setViewGone saved before hiding, and _viewGone marks that such a
	 * hide is in effect.
	 */
	private int _visiblityState;
	private boolean _viewGone = false;

@Override
public OnActivityStateChanged getOnActivityStateChanged() {
	// A section supplies no activity-state hook, so callers always receive null.
	return null;
}

public Section(Context context)
	{
		super(context);
	// The children are created in the constructor, so _header and _contentLayout are non-null in
	// every later method.
	initialize();
	}

	 @Override

	 public void addControl(IControl control, ControlLayoutInfo addArguments) throws LibraryException {

	// A control that is not a View fails here with ClassCastException. The wrapper built by
	// ControlExtension.createExtendedView from this section's orientation, which initialize fixes
	// to VERTICAL, is what goes into the content layout.
	View controlView = (View)control;
	 View baseView = ControlExtension.createExtendedView(this.getContext(), controlView, this.getOrientation());
	_contentLayout.addView(baseView);
	}

	private void initialize()
	{
		Context context = getContext();

		// Only the outer layout is vertical. The content layout keeps LinearLayout's default
		// horizontal arrangement until setSectionOrientation changes it.
		this.setOrientation(VERTICAL);


		_header = new Header(context, false);
		_header.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, SectionSettings.MinimumHeight));

		_contentLayout = new LinearLayout(context);

		_contentLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// The child order is header, content, divider, so added controls always sit between the
		// header and the bottom divider.
		this.addView(_header);
		this.addView(_contentLayout);

		this.addView(new VerticalSpacer(context));
	}

	@Override
	public void clear()
	{
		// Only the content layout is emptied, and the header and divider stay in place.
		_contentLayout.removeAllViews();
	}

	@Override
	public Unit getControlHeight()
	{
	// Measured pixels are divided by density and rounded to whole dp, so 300 px at density 2.0
	// gives 150. Before the first measure pass the result is 0.
	return new Unit(Math.round(this.getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}

	public IControl getControlParent()
	{
	ViewParent parent = getParent();
	// Returns null whenever the parent does not implement IControl.
	return (parent instanceof IControl) ? (IControl)parent : null;
	}

	@Override
	public Unit getControlWidth()
	{
	return new Unit(Math.round(this.getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
	}

	public LinearLayout getContentLayout()
	{
		return _contentLayout;
	}

	@Override
	public Unit getMinHeightAsUnit() { return _minHeight; }

	@Override
	public Unit getMinWidthAsUnit() { return _minWidth; }
	@Override
	public UUID getObjectId() { return _guid; }
	@Override
	public Object getValue() { return _value; }

	@Override
	public boolean isVisible() {  return this.getVisibility() == View.VISIBLE; }

	@Override
	public void removeControl(IControl control)
	{
	_contentLayout.removeView((View)control);
	}
	@Override
	public void setClickable(boolean clickable) {
	// Clickability and the click listener (see setOnClickListener) go to the content layout, so
	// the header does not respond to them.
	_contentLayout.setClickable(clickable);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// Under a hard lock the request is dropped entirely, and _enabled is not updated either.
		if (_hardEnabled == null) {
			_enabled = enabled;
			// Without parent permission the request is only remembered, and setCanBeEnabled(true)
			// applies it later.
			if (_canBeEnabled)
				enable(enabled);
		}
	}

	/**
	 * Set background style of Header
	 * @param headerStyle - enum, which contain possible style for Header and Header's text
	 */
	public void setHeaderStyle(BackgroundStyle headerStyle)
	{
	_header.setHeaderBackground(headerStyle);
	}

	public void setHeaderText(String text)
	{
	_header.setTextValue(text);
	}

	public void setHorizontalSectionGravity(int horizontalGravity)
	{
	_contentLayout.setHorizontalGravity(horizontalGravity);
	}

	public void setVerticalSectionGravity(int verticalGravity)
	{
	_contentLayout.setVerticalGravity(verticalGravity);
	}

	@Override
	public void setMinHeight(Unit height) {
	_minHeight = height;
	// The stored Unit is converted through DisplayMeasure.scaleDipLength before it becomes the
	// view's minimum height.
	setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}
	@Override
	public void setMinWidth(Unit width) {
	_minWidth = width;
	setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}
	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) {
	_enabledChanged = enabledChanged;
	}
	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {
	_visibleChanged = visibleChanged;
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		_contentLayout.setOnClickListener(listener);
	}

	/**
	 * Set the orientation in which the children of the content layout are arranged
	 * @param orientation - LinearLayout.HORIZONTAL or LinearLayout.VERTICAL
	 */
	public void setSectionOrientation(int orientation) {
		_contentLayout.setOrientation(orientation);
	}

	@Override
	public void setValue(Object value) { _value = value; }
	@Override
	public void setVisible(boolean visible)
	{
		// Errors thrown by setVisibility or by the listener go to ExceptionHandler instead of
		// reaching the caller.
		if (_hardVisible == null) {
			try {
				if (visible) {
					this.setVisibility(View.VISIBLE);
				} else {
					this.setVisibility(View.GONE);
				}
				if (_visibleChanged != null)
					_visibleChanged.visibleChanged(visible);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}

		}
	}

	public void setViewGone(boolean gone) {
		if (_hardVisible == null) {
			if (gone) {
				// The state is saved only on the first of consecutive hide calls, so a later
				// restore returns to it. The field starts at 0, which is View.VISIBLE.
				if (!_viewGone)
					_visiblityState = getVisibility();
				_viewGone = true;
				setVisibility(View.GONE);
			} else {
				_viewGone = false;
				// A show with no hide before it applies whatever _visiblityState last held.
				setVisibility(_visiblityState);
			}
		}
	}

	@Override
	public void setHardEnabled(Boolean enabled) {
	// The lock is cleared first so the new hard value still gets through the guard in
	// setEnabled; null only clears the lock.
	_hardEnabled = null;
	if (enabled != null)
		setEnabled(enabled);
	_hardEnabled = enabled;
	}
	@Override
	public void setHardVisible(Boolean visible) {
	// Uses the same lock sequence as setHardEnabled, and a visibility lock also blocks
	// setViewGone.
	_hardVisible = null;
	if (visible != null)
		setVisible(visible);
	_hardVisible = visible;
	}
	@Override
	public void setCanBeEnabled(boolean canBeEnabled) {
		_canBeEnabled = canBeEnabled;
		// Restoring permission reapplies the remembered request, while withdrawing it disables the
		// section whatever _enabled holds.
		if (canBeEnabled)
			enable(_enabled);
		else
			enable(false);
	}

	private void enable(boolean enabled) {
		super.setEnabled(enabled);
		// Children get the effective state computed from the fields, not the argument. With
		// _canBeEnabled true and _enabled false they receive setCanBeEnabled(false), while the
		// listener below gets the argument.
		notifyChilds(_contentLayout,(_canBeEnabled && _enabled));
		try {
			if (_enabledChanged != null)
				_enabledChanged.enabledChanged(enabled);
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
	}

	// Propagates the enable ability to all nested controls
	private void notifyChilds(ViewGroup contentLayout,boolean enabled) {
		// IControl children receive the permission and handle their own descendants. Other
		// ViewGroups are searched recursively, and plain views are skipped.
		for (int i = 0;i < contentLayout.getChildCount(); i++) {
			View v = contentLayout.getChildAt(i);
			if (v instanceof IControl)
				((IControl)v).setCanBeEnabled(enabled);
			else
			if (v instanceof ViewGroup)
				notifyChilds((ViewGroup)v, enabled);
		}
	}

	@Override
	public void setMargin(OffsetValue margin) { _margin = margin; }

	public void setLayoutParams(ViewGroup.LayoutParams params) {
		params = setupLayoutParams(params);
		// The margin is written only when one is set and the params type supports margins.
		if (_margin != null && (params instanceof ViewGroup.MarginLayoutParams))
			((ViewGroup.MarginLayoutParams)params).setMargins(_margin.getLeft(), _margin.getTop(), _margin.getRight(), _margin.getBottom());
		super.setLayoutParams(params);
	}



	private ViewGroup.LayoutParams setupLayoutParams(ViewGroup.LayoutParams params) {
		if (_weight == null || params == null)
			return params;
		// With a weight set, the caller's params are replaced by LinearLayout params that carry
		// only width, height and the weight.
		return new LayoutParams(params.width, params.height, _weight);
	}
}
