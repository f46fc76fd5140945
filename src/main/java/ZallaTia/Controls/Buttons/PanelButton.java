/*
 * A clickable, centered LinearLayout that serves as a styled button and as a container for other
 * controls, with enabled and visible states that can be locked. The constructors capture the
 * padding present after the super constructor, apply the default style and then fold the top and
 * bottom padding together. The overridden setPadding adds that captured padding to whatever values
 * it is given. Enabled state is kept as a requested value (_enabled) plus a gate (_canBeEnabled),
 * and enable() pushes the result to the view and notifies the callback. While a hard lock is
 * stored, setEnabled or setVisible ignores its calls.
 */
package ZallaTia.Controls.Buttons;

import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.IButton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.UUID;

public class PanelButton extends LinearLayout implements IControl, IControlContainer, IButton {
	private static final ButtonStyle DefaultButtonStyle = ButtonStyle.Silver;
	/**
	 * Visibility saved by setViewGone(true) and restored by setViewGone(false).
	 */
	private int _visiblityState;
	private boolean _viewGone = false;
	/**
	 * Random per instance and returned by getObjectId, so each button has its own id.
	 */
	private final UUID _guid = UUID.randomUUID();
	private int _orginalBottomPadding;
	private int _orginalLeftPadding;
	private int _orginalRightPadding;
	private int _orginalTopPadding;
	
	private ButtonStyle _buttonStyle;
	/**
	 * A null value means unlocked; a non-null value makes setEnabled a no-op.
	 */
	private Boolean _hardEnabled;
	private Boolean _hardVisible;
	/**
	 * The gate: while false, the view stays disabled whatever _enabled holds.
	 */
	private boolean _canBeEnabled;
	private boolean _enabled;

	// ***************************************************************************
	// *** Events
	// ***************************************************************************
	private IControl.OnVisibleChanged _visibleChanged = null;
	private IControl.OnEnabledChanged _enabledChanged;

	// ***************************************************************************
	// *** Fields
	// ***************************************************************************
	private Unit _minHeight = null;
	private Unit _minWidth = null;
	private Object _value = null;
	private Float _weight = null;

	// ***************************************************************************
	// *** Constructor
	// ***************************************************************************
	public PanelButton(Context context) {
		// These assignments run after the super constructor, so they reset any state set during
		// it.
		super(context);
		_orginalLeftPadding = 0;
		_orginalRightPadding = 0;
		_orginalTopPadding = 0;
		_orginalBottomPadding = 0;
		_buttonStyle = null;
		_hardEnabled = null;
		_hardVisible = null;
		_canBeEnabled = true;
		_enabled = true;

		// Must run before initialize, so the stored values are the attribute padding and not
		// padding from styling.
		getOrginalPadding();

		initialize();

	}

	public PanelButton(Context context, AttributeSet set) {
		super(context, set);
		_orginalLeftPadding = 0;
		_orginalRightPadding = 0;
		_orginalTopPadding = 0;
		_orginalBottomPadding = 0;
		_buttonStyle = null;
		_hardEnabled = null;
		_hardVisible = null;
		_canBeEnabled = true;
		_enabled = true;

		getOrginalPadding();

		initialize();

	}

	private void getOrginalPadding() {
		_orginalLeftPadding = getPaddingLeft();
		_orginalRightPadding = getPaddingRight();
		_orginalTopPadding = getPaddingTop();
		_orginalBottomPadding = getPaddingBottom();
	}

	private void initialize() {
		setGravity(Gravity.CENTER);

		setClickable(true);

		setButtonStyle(DefaultButtonStyle);

		setPadding();
	}

	private void setPadding() {
		int left = getPaddingLeft();
		// Example: top 10 and bottom 4 give 6, so top becomes 6 and bottom 0; top 3 and bottom 8
		// give -5, so top 0 and bottom 5; equal values give 0 for both.
		int tmpValue = getPaddingTop() - getPaddingBottom();
		int top = 0;
		int bottom = 0;
		if (tmpValue > 0) {
			top = Math.abs(tmpValue);
			bottom = 0;
		} else {
			bottom = Math.abs(tmpValue);
		}
		int right = getPaddingRight();

		// Only the difference between top and bottom padding is kept, on the larger side
		super.setPadding(left, top, right, bottom);
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Example: attribute left padding 8 and setPadding(4, …) give an actual left padding of
		// 12.
		super.setPadding(left + _orginalLeftPadding, top + _orginalTopPadding, right + _orginalRightPadding,
				bottom + _orginalBottomPadding);
	}

	// ***************************************************************************
	// *** Virtual and override methods
	// ***************************************************************************
	@Override
	public void addControl(IControl control, ControlLayoutInfo layoutInfo) throws LibraryException {
		// The control must be a View, or this cast throws ClassCastException.
		View view = (View) control;
		// The extended view may differ from the control, and it is this view that is checked and
		// added.
		view = ControlExtension.createExtendedView(getContext(), view, getOrientation());
		if (view instanceof EditText) {
			// Focus passed edittext
			setFocusable(true);
			setFocusableInTouchMode(true);
		}
		addView(view);
	}

	@Override
	public void clear() {
		removeAllViews();
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() {
		return null;
	}

	@Override
	public Unit getControlHeight() {
		// Converts measured pixels to dp, rounded: 150 px at density 1.5 gives 100. Before the
		// first measure pass this is 0.
		return new Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}

	@Override
	public IControl getControlParent() {
		// Null when the view is not attached or its parent is not an IControl.
		ViewParent vparent = getParent();
		IControl result = null;
		if (vparent instanceof IControl) {
			result = (IControl) vparent;
		}
		return result;
	}

	@Override
	public Unit getControlWidth() {
		return new Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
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

	@Override
	public boolean isVisible() {
		// INVISIBLE and GONE both count as not visible.
		return getVisibility() == VISIBLE;
	}

	@Override
	public void removeControl(IControl control) {
		removeView((View) control);
	}

	@Override
	public void setEnabled(boolean value) {
		if (_hardEnabled == null) {
			// The request is stored even while the gate is closed, so setCanBeEnabled(true) can
			// apply it later.
			_enabled = value;
			if (_canBeEnabled) {
				enable(value);
			}

		}
	}

	@Override
	public void setMinHeight(Unit minHeight) {
		_minHeight = minHeight;
		// The Unit length is scaled from dp to pixels; a null Unit fails here.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth) {
		_minWidth = minWidth;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(
			OnEnabledChanged callback) {
		_enabledChanged = callback;
	}

	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged callback) {
		_visibleChanged = callback;
	}

	@Override
	public void setValue(Object value) {
		_value = value;
	}

	@Override
	public void setVisible(boolean value) {
		if (_hardVisible == null) {

			// Hiding uses GONE, so the view also gives up its layout space. The callback fires
			// even if visibility did not change, and exceptions from either go to
			// ExceptionHandler.
			try {
				if (value) {
					setVisibility(VISIBLE);
				} else {
					setVisibility(GONE);
				}

				if (_visibleChanged != null) {
					_visibleChanged.visibleChanged(value);
				}
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
	}

	public void setWeight(float value) {
		_weight = value;
		// Nothing changes until layout params exist; after that the weight is reapplied on every
		// setLayoutParams call.
		setupLayoutParams();
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// setupLayoutParams uses super.setLayoutParams, which avoids recursing back into this
		// override.
		setupLayoutParams();
	}

	private void setupLayoutParams() {
		ViewGroup.LayoutParams oldParams = getLayoutParams();
		if (_weight != null) {
			if (oldParams != null) {
				// Only width, height and margins carry over into the new weighted params; other
				// fields of the old params are dropped.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(oldParams.width, oldParams.height,
						_weight);
				if (oldParams instanceof ViewGroup.MarginLayoutParams) {
					ViewGroup.MarginLayoutParams ml = (ViewGroup.MarginLayoutParams) oldParams;
					params.setMargins(ml.leftMargin, ml.topMargin, ml.rightMargin, ml.bottomMargin);
				}
				super.setLayoutParams(params);
			}
		}
	}

	/**
	 * true saves the current visibility and hides the view, and false restores the saved value.
	 * The saved value is VISIBLE (0) if nothing was saved; only the first of consecutive true calls saves.
	 */
	public void setViewGone(boolean value) {
		if (_hardVisible == null) {
			if (value) {
				if (!_viewGone)
					_visiblityState = getVisibility();
				_viewGone = true;
				setVisibility(View.GONE);
			} else {
				_viewGone = false;
				setVisibility(_visiblityState);
			}
		}
	}

	// ***************************************************************************
	// *** PanelButton
	// ***************************************************************************
	public void setButtonStyle(ButtonStyle style) {
		// Records the style and restyles the view when it changes.
		if (_buttonStyle == null || !_buttonStyle.equals(style)) {
			_buttonStyle = style;
			// The factory receives only this view, so _buttonStyle has to be assigned before the
			// call.
			updateButtonStyle();
		}

	}

	private void updateButtonStyle() {
		ButtonStyleFactory.setupButtonForStyle(this);
	}

	@Override
	public ButtonStyle getButtonStyle() {
		return _buttonStyle;
	}

	@Override
	public void setMinHeight(int minHeight) {
		setMinHeight(new Unit(minHeight));
	}

	@Override
	public void setHardEnabled(Boolean hardEnabled) {
		// Applied through setEnabled before the lock is stored, because setEnabled ignores calls
		// once a lock exists. A null hardEnabled only clears the lock.
		_hardEnabled = null;
		if (hardEnabled != null)
			setEnabled(hardEnabled);
		// From here on, setEnabled ignores calls until setHardEnabled(null) is called.
		_hardEnabled = hardEnabled;
	}

	@Override
	public void setHardVisible(Boolean hardVisible) {
		// Same order as setHardEnabled. A null hardVisible only clears the lock.
		_hardVisible = null;
		if (hardVisible != null)
			setVisible(hardVisible);
		_hardVisible = hardVisible;
	}

	@Override
	public void setCanBeEnabled(boolean value) {
		// A hard-enabled lock does not block this path. Example: setEnabled(true) then
		// setCanBeEnabled(false) disables the view while _enabled stays true, and
		// setCanBeEnabled(true) enables it again.
		_canBeEnabled = value;
		if (_canBeEnabled) {
			enable(_enabled);
		} else {
			enable(false);
		}

	}
	
	private void enable(boolean value){
		// The callback fires on every call, even when the state did not change.
		super.setEnabled(value);
		try {

			if (_enabledChanged != null) {
				_enabledChanged.enabledChanged(value);
			}

		} catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}
}
