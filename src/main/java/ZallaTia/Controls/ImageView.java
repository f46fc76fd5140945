/*
 * An AppCompat image view that joins the IControl framework: it reports its size in
 * density-independent units, holds a value and listeners, and can draw a rectangular border.
 * Enabling passes through three layers. A stored hard value blocks setEnabled. _canBeEnabled can
 * force the view off. _enabled remembers the last requested state, so lifting that block restores
 * it. All actual state changes go through enable, which updates the view and notifies the
 * listener.
 */
package ZallaTia.Controls;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.UUID;

public class ImageView extends AppCompatImageView implements IControl {

	private final UUID _guid = UUID.randomUUID();
	/**
	 * Shared by every instance and created only on the first setBorderColor call, so all bordered
	 * image views draw with that first color.
	 */
	private static Paint BorderPaint;
	private static final float StrokeWidth = 1;
	/**
	 * Obiekt nasłuchjący zdarzenia zmieniającego widocznści kontrolki
	 */
	private OnVisibleChanged _visibleChanged = null;
	/**
	 * Obiekt Unit reprezentujący minimalna wysokosc kontrolki
	 */
	private Unit _minHeight = null;
	/**
	 * Obiekt Unit reprezentujący minimalna szerokosc kontrolki
	 */
	private Unit _minWidth = null;
	/**
	 * Obiekt reprezentujący wartość kontrolki
	 */
	private Object _value = null;
	/**
	 * Obiekt nasłuchjący zdarzenia zmieniającego stan kontrolki
	 */
	private OnEnabledChanged _enabledChanged = null;
	/**
	 * Atrybut określający czy wyrysowywać obramowanie kontrolki
	 */
	private boolean _showBorder = false;
	private Boolean _hardEnabled = null;
	private Boolean _hardVisible = null;
	// true if the control allows itself to be enabled
	private boolean _canBeEnabled = true;
	// holds information about at setEnabled state (usable while hidden)
	private boolean _enabled = true;

	public ImageView(Context context) {
		super(context);
	}

	public ImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * @see IControl#getControlHeight()
	 */
	@Override
	public Unit getControlHeight() {
		return new Unit(Math.round(
			this.getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
	}

	/**
	 * @see IControl#getControlParent()
	 */
	@Override
	public IControl getControlParent() {
		ViewParent parent = this.getParent();
		if (parent instanceof IControl) {
			return (IControl) parent;
		}
		return null;
	}

	/**
	 * @see IControl#getControlWidth()
	 */
	@Override
	public Unit getControlWidth() {
		return new Unit(Math.round(
			this.getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
	}

	/**
	 * @see IControl#getMinHeightAsUnit()
	 */
	@Override
	public Unit getMinHeightAsUnit() {
		return this._minHeight;
	}

	/**
	 * @see IControl#getMinWidthAsUnit()
	 */
	@Override
	public Unit getMinWidthAsUnit() {
		return this._minWidth;
	}

	@Override
	public UUID getObjectId() {
		return this._guid;
	}

	/**
	 * @see IControl#getValue()
	 */
	@Override
	public Object getValue() {
		return this._value;
	}

	@Override
	public boolean isVisible() {
		return this.getVisibility() == VISIBLE;
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_showBorder) {
			// The border is stroked along the current clip bounds, which normally cover the whole
			// view.
			RectF bounds = new RectF(canvas.getClipBounds());
			canvas.drawRect(bounds, BorderPaint);
		}
	}

	/**
	 * Always turns the border on. The color only counts the first time any instance creates the
	 * shared paint; later colors are ignored.
	 */
	public void setBorderColor(Integer color) {
		this._showBorder = true;
		if (BorderPaint == null) {
			BorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			BorderPaint.setColor(color);
			BorderPaint.setStrokeWidth(StrokeWidth);
			BorderPaint.setStyle(Paint.Style.STROKE);
		}
	}

	/**
	 * @param value
	 * @see IControl#setEnabled(boolean)
	 */
	@Override
	public void setEnabled(boolean value) {
		if (_hardEnabled == null) {
			// The request is stored before the block check, so a call made while _canBeEnabled is
			// false is kept and applied when the block is lifted.
			_enabled = value;
			if(_canBeEnabled) {
				enable(value);
			}
		}
	}

	@Override
	public void setMinHeight(Unit minHeight) {
		this._minHeight = minHeight;
		// Expects a non-null unit; its length is converted from density-independent units to
		// pixels for the view's minimum height.
		this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(
			this._minHeight.getLength()));
	}

	@Override
	public void setMinWidth(Unit minWidth) {
		this._minWidth = minWidth;
		this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(
			this._minWidth.getLength()));
	}

	/**
	 * @param listener
	 * @see IControl#setOnEnabledChanged(IControl.OnEnabledChanged)
	 */
	@Override
	public void setOnEnabledChanged(OnEnabledChanged listener) {
		this._enabledChanged = listener;
	}

	/**
	 * @param listener
	 * @see IControl#setOnVisibleChanged(IControl.OnVisibleChanged)
	 */
	@Override
	public void setOnVisibleChanged(OnVisibleChanged listener) {
		this._visibleChanged = listener;
	}

	/**
	 * @param value
	 * @see IControl#setValue(Object)
	 */
	@Override
	public void setValue(Object value) {
		this._value = value;
	}

	/**
	 * @param value
	 * @see IControl#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean value) {
		if (_hardVisible == null) {
			try {
				if (value) {
					this.setVisibility(VISIBLE);
				} else {
					// GONE rather than INVISIBLE, so a hidden image frees its space in the layout.
					this.setVisibility(GONE);
				}

				if (_visibleChanged != null) {
					_visibleChanged.visibleChanged(value);
				}
			} catch (Exception e) {
				// Listener failures are reported and not thrown; the new visibility stays in
				// effect.
				ExceptionHandler.handleException(e);
			}
		}
	}

	@Override
	public void setHardEnabled(Boolean hardEnabled) {
		// The hard value is applied first and then locks setEnabled. A null argument releases
		// the lock.
		this._hardEnabled = null;
		if (hardEnabled != null) {
			setEnabled(hardEnabled);
		}
		this._hardEnabled = hardEnabled;
	}

	@Override
	public void setHardVisible(Boolean hardVisible) {
		// The previous lock is not cleared here. If a hard visibility is already stored,
		// setVisible returns at once and only the new lock value is recorded.
		if (hardVisible != null) {
			setVisible(hardVisible);
		}
		this._hardVisible = hardVisible;
	}

	@Override
	public void setCanBeEnabled(boolean value) {
		_canBeEnabled = value;
		// Re-enabling applies the last state asked for through setEnabled. Disabling forces the
		// view off but leaves that stored request as it is.
		if(value) {
			enable(_enabled);
			return;
		}
		enable(false);
	}

	private void enable(boolean value) {
		// Goes straight to the base class, past the hard and canBeEnabled checks, and then always
		// notifies the enabled listener with the value applied.
		super.setEnabled(value);
		try {
			if (_enabledChanged != null) {
				_enabledChanged.enabledChanged(value);
			}
		} catch (final Exception e) {
			ExceptionHandler.handleException(e);
		}
	}
}
