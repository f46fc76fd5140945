/*
 * Draws a thin horizontal divider by using a DividerDrawable as the view's background and forcing
 * a small height through its own setLayoutParams. It implements the control contract with the same
 * visibility and enablement locks as the containers, but it ignores enable permission from a
 * parent. The drawable is picked by DividerStyle, rebuilt when the style changes, and its line
 * colours can be changed afterwards. Height depends on the style: the listed styles keep the
 * height they are given, and the rest are set to 2 pixels.
 */
package ZallaTia.Controls;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Controls.Drawable.DividerDrawable;
import ZallaTia.Controls.Drawable.DividerStyle;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import java.util.UUID;

	/**
	 * Divider line placed between controls in a layout container
	 */

public class VerticalSpacer extends View implements IControl{

		/**
		 * Identity returned by getObjectId, fixed for each instance.
		 */
		private final UUID _guid = UUID.randomUUID();

		protected DividerStyle _style;
		protected DividerDrawable _background;

		private IControl.OnVisibleChanged _visibleChanged;
		private IControl.OnEnabledChanged _enabledChanged;
		private Unit _minHeight;
		private Unit _minWidth;

		private Boolean _hardEnabled;
		private Boolean _hardVisible;

		private Object _value;

	/**
	 * While this is true, setLayoutParams ignores every call. It starts false, and only setStyle
	 * sets it to true, after a style change.
	 */
	private boolean _ignoreSetingLayoutParams;

	@Override
	public Unit getControlHeight() {
		// Converts pixels to whole dp, so 3 px at density 1.5 gives 2.
		return new Unit(Math.round(this.getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}
	public IControl getControlParent() {
		ViewParent parent = getParent();
		return (parent instanceof IControl) ? (IControl)parent : null;
	}
	@Override
	public Unit getControlWidth() {
		return new Unit(Math.round(this.getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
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
	public void setValue(Object value) {_value = value; }
	@Override
	public boolean isVisible() {
		return this.getVisibility() == View.VISIBLE;
	}
	@Override
	public void setVisible(boolean visible) {
		// A hard visibility lock drops the request, and errors from setVisibility or the listener
		// go to ExceptionHandler.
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
	@Override
	public void setEnabled(boolean enabled) {
		// There is no permission flag here, so a request with no lock in effect is applied at
		// once.
		if (_hardEnabled == null) {
			super.setEnabled(enabled);
			try {
				if (_enabledChanged != null)
					_enabledChanged.enabledChanged(enabled);
			} catch (Exception e) {
				ExceptionHandler.handleException(e);
			}
		}
	}
	@Override
	public void setHardEnabled(Boolean enabled) {
		// Clearing the lock first lets the new hard value pass the guard in setEnabled, and null
		// only unlocks.
		_hardEnabled = null;
		if (enabled != null)
			setEnabled(enabled);
		_hardEnabled = enabled;
	}
	@Override
	public void setHardVisible(Boolean visible) {
		// Same sequence as setHardEnabled, applied to visibility.
		_hardVisible = null;
		if (visible != null)
			setVisible(visible);
		_hardVisible = visible;
	}
	@Override
	public void setMinHeight(Unit height) {
		_minHeight = height;
		// The Unit is stored for getMinHeight and converted through DisplayMeasure.scaleDipLength
		// for the view.
		setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight.getLength()));
	}
	@Override
	public void setMinWidth(Unit width) {
		_minWidth = width;
		setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth.getLength()));
	}

	@Override
	public void setOnEnabledChanged(IControl.OnEnabledChanged enabledChanged) { _enabledChanged = enabledChanged; };
	@Override
	public void setOnVisibleChanged(IControl.OnVisibleChanged visibleChanged) {  _visibleChanged = visibleChanged; };

	/**
	 * Parent permission is ignored, so the propagation from Section.notifyChilds has no effect on
	 * a divider.
	 */
	@Override
	public void setCanBeEnabled(boolean canBeEnabled) {
	}

		public VerticalSpacer(Context context) {
			// An align of 0 matches neither TOP nor BOTTOM, so the drawable keeps its default
			// gravity.
			this(context, DividerStyle.Standard, 0);
		}

		/**
		 * Create divider for place into layout container programmatically
		 * @param context
		 * @param style
		 */
		public VerticalSpacer(Context context, DividerStyle style) {
			this(context, style, 0);
		}


	/**
	 * Create divider for place into layout container programmatically
	 * @param context
	 * @param style
	 * @param align
	 */
	public VerticalSpacer(Context context, DividerStyle style, int align) {
		super(context);

		_style = style;
		_background = new DividerDrawable(context, _style);
		// Only TOP and BOTTOM reach the drawable, and any other value is ignored.
		if (align == Gravity.BOTTOM || align == Gravity.TOP)
			_background.setGravity(align);
		// initialize reads _background, so it must run after the drawable is created.
		this.initialize();
	}

	/**
	 * Create padding for place into layout container at design time
	 * @param context
	 * @param attrs
	 */
	public VerticalSpacer(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflated dividers always start with the Standard style, because no style is read from
		// attrs here.
		_style = DividerStyle.Standard;
		_background = new DividerDrawable(context, _style);

		this.initialize();
	}

	/**
	 * Create padding (usage delimiter) for place into layout container at design time
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */

	public VerticalSpacer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		_style = DividerStyle.Standard;
		_background = new DividerDrawable(context, _style);

		this.initialize();
	}

	/**
	 * Change appearance of line on top
	 * @param color is int value for ARGB color
	 */
	public void setTopLineColor(int color) {
		_background.setTopLineColor(color);
	}
	/**
	 * Change appearance of line at bottom
	 * @param color is int value for ARGB color
	 */
	public void setBottomLineColor(int color) {
		_background.setBottomLineColor(color);
	}
	/**
	 * Predefined line style for color/bottom line width
	 * @param style
	 */
	public void setStyle(DividerStyle style) {
		// When the style is equal to the current one, the drawable and layout are left untouched.
		boolean styleIsChanged = !_style.equals(style);
		_style = style;
		if (styleIsChanged) {
			_background = new DividerDrawable(getContext(), _style);
			setBackgroundDrawable(_background);
			ViewGroup.LayoutParams params = getLayoutParams();
			// Listed styles keep this height of 3, and setLayoutParams overwrites it with 2 for
			// the rest, so ErrorList ends at 3 pixels and Standard at 2.
			params.height = 3;
			// The flag is lowered so this call is processed and then raised again. After that,
			// every later setLayoutParams call is dropped, including calls from outside this
			// class.
			_ignoreSetingLayoutParams = false;
			setLayoutParams(params);
			_ignoreSetingLayoutParams = true;
			invalidate();
		}
	}

	private void initialize() {
		// The height taken from the drawable is replaced with 2 by setLayoutParams unless the
		// style is listed there. Standard is not listed, so default dividers are 2 pixels tall.
		this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, _background.getHeight()));
		this.setBackgroundDrawable(_background);
	}

	/**
	 * Both getters return the stored Units, which stay null until setMinHeight or setMinWidth is
	 * called.
	 */
	public Unit getMinHeight() {
		return _minHeight;
	}

	public Unit getMinWidth() {
		return _minWidth;
	}
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		if (!_ignoreSetingLayoutParams) {
			// set default height
			if (params != null) {
				// Listed styles keep params.height. For the others the 2 is written into the
				// caller's own object, so a shared params instance changes as well.
				switch (_style) {
					case TurquoiseBlue:
					case ErrorBottomBar:
					case ActionBarBackground:
					case WhiteWizardProgress:
					case ErrorList:
					case WarningBottomBar:
					case YellowWizardInactiveStepIndicator:
					case DarkReplicationSeparatorLine:
					case LightGreyAboutProgramSeparatorLine:
						break;
					default:
						params.height = 2;
						break;
				}
			}
			// The caller's params are passed on as they are, keeping margins and weight.
			super.setLayoutParams(params);
		}
	}
}
