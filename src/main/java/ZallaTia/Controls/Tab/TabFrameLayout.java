/*
 * Hosts the content of a TabHost's pages and turns horizontal swipes into page changes by passing
 * touch events to a SweepController, unless the first child TabPage has sweeping disabled. It
 * draws a horizontal scrollbar whose offset and range are the frame width times the current tab
 * index and the tab count, so the thumb shows which tab is showing. The frame must sit exactly two
 * levels below a TabHost. A margin set through setMargin is applied only when layout params are
 * next assigned.
 */
package ZallaTia.Controls.Tab;

import ZallaTia.Common.Controller.Sweep.OnHorizontalMovement;
import ZallaTia.Common.Controller.Sweep.SweepController;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IMargin;
import ZallaTia.Common.Layout.OffsetValue;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

/**
 * Kontener zawartosci zakladek (TabPage) z obsluga przesuwania stron gestem.
 */
public class TabFrameLayout extends FrameLayout implements IMargin {

	private final SweepController _sweepController = new SweepController();
	private OffsetValue _margin;

	/**
	 * @see android.view.View#View(android.content.Context)
	 */
	public TabFrameLayout(Context context) {
		this(context, null);
		initialize(context);
	}

	/**
	 * @see android.view.View#View(android.content.Context, android.util.AttributeSet)
	 */
	public TabFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		initialize(context);
	}

	/**
	 * @see android.view.View#View(Context, AttributeSet, int)
	 */
	public TabFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
	}

	@Override
	protected int computeHorizontalScrollOffset() {
		// Example: width 480 with tab 2 selected gives offset 960; with 4 tabs the range is 1920,
		// so the thumb fills a quarter of the bar and sits in its third quarter.
		return getWidth() * getCurrentTab();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return getWidth() * getTabHost().getTabWidget().getTabCount();
	}

	private int getCurrentTab() {
		return getTabHost().getCurrentTab();
	}

	private TabHost getTabHost() {
		// Requires the grandparent to be a TabHost; a detached frame or a different hierarchy
		// throws here.
		return (TabHost) getParent().getParent();
	}

	private void initialize(Context context) {
		initializeScrollbar(context);
	}

	private void initializeScrollbar(Context context) {
		this.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		this.setHorizontalScrollBarEnabled(true);
		// ViewGroups skip their own drawing by default, and without this line the scrollbar would
		// not be painted.
		this.setWillNotDraw(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With sweeping off, children receive every touch unintercepted.
		if (isSweepEnabled())
			return _sweepController.handleInterceptTouchEvent(ev, getParent());
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			if (isSweepEnabled())
				return _sweepController.handleTouchEvent(ev);
			return false;
		} catch (Exception ex) {
			// Failures are reported and the event is treated as unhandled instead of propagating.
			ExceptionHandler.handleException(ex);
			return false;
		}
	}

	private boolean isSweepEnabled() {
		// Assumes the first child exists and is a TabPage; an empty frame or other child type
		// throws.
		return !((TabPage) this.getChildAt(0)).isSweepDisabled();
	}

	/**
	 * Metoda ustawiajaca przypisana metode zdarzenia przewijania poziomego dla przejscia w prawo czy lewo.
	 * 
	 * @param value Metoda przypisana do zdarzenia przesuniecia strony.
	 */
	public void setOnHorizontalMovement(OnHorizontalMovement value) {
		_sweepController.setOnHorizontalMovement(value);
	}

	@Override
	public void setMargin(OffsetValue value) {
		_margin = value;
	}

	@Override
	public void setLayoutParams(android.view.ViewGroup.LayoutParams p) {
		OffsetValue margin = _margin;
		// setMargin alone changes nothing on screen; margins only reach params that support them.
		if ((margin != null) && (p instanceof ViewGroup.MarginLayoutParams))
			((ViewGroup.MarginLayoutParams) p).setMargins(margin.getLeft(), margin.getTop(), margin.getRight(), margin.getBottom());
		super.setLayoutParams(p);
	}
}
