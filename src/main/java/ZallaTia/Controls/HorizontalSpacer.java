/*
 * A thin view drawn as one or two vertical lines, used as a divider between controls, which also
 * takes part in the IControl framework. Its layout width is 1 pixel, or 2 when a second color is
 * given, and it fills the parent's height. onDraw strokes each line inset by a fixed padding at
 * the top and bottom. Enable and visibility changes follow the same hard-lock pattern as the other
 * controls: while a hard value is stored, the plain setters do nothing.
 */
package ZallaTia.Controls;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.UUID;

public class HorizontalSpacer extends View implements IControl{

    /**
     * Raw pixels, not scaled, so the gap at each line end is the same on every screen density.
     */
    private static final int Padding = 8;
    private static final int LineColor = Color.rgb(183, 188, 198);
    private int _lineColor = LineColor;
    /**
     * A random id per instance, returned as the control's identity by getObjectId.
     */
    private final UUID _guid = UUID.randomUUID();
    private Unit _minHeight = null;
    private Unit _minWidth = null;
    private Object _value = null;
    private OnEnabledChanged _enabledChanged = null;
    private OnVisibleChanged _visibleChanged = null;
    private Boolean _hardEnabled = null;
    private Boolean _hardVisible = null;
    private Paint _paint;
    /**
     * When non-null, a second line in this color is drawn one pixel to the right of the first.
     */
    private Integer _secondLineColor;

    public HorizontalSpacer(Context context) {
        super(context);
        initialize();
    }
    public HorizontalSpacer(Context context, int color) {
        super(context);
        this._lineColor = color;
        initialize();
    }
    public HorizontalSpacer(Context context, int color, Integer secondColor) {
        super(context);
        this._lineColor = color;
        // Set before initialize, because initialize reads it to choose a 2-pixel width.
        this._secondLineColor = secondColor;
        initialize();
    }
    public HorizontalSpacer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }
    public HorizontalSpacer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    @Override
    public Unit getControlHeight() {
        // Converts measured pixels back to density-independent units and rounds, e.g. 96 px at
        // density 2.0 -> 48.
        return new Unit(Math.round(this.getMeasuredHeight() / DisplayMeasure.getInstance().getDensity()));
    }

    @Override
    public IControl getControlParent() {
        ViewParent parent = this.getParent();
        if(parent instanceof IControl)
        {
            return (IControl) parent;
        }
        return null;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(Math.round(this.getMeasuredWidth() / DisplayMeasure.getInstance().getDensity()));
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return this._minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return this._minWidth;
    }

    @Override
    public UUID getObjectId() {
        return this._guid;
    }

    @Override
    public Object getValue() {
        return this._value;
    }

    private void initialize(){
        // One pixel per line: 1 without a second color, 2 with one.
        int lineWidth = _secondLineColor==null? 1 : 2;
        ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(lineWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(lParams);
        // A plain View skips onDraw by default; this flag makes the lines get drawn.
        this.setWillNotDraw(false);

        _paint = new Paint();
        // A stroke width of 0 draws a hairline that is one pixel wide whatever the canvas scale
        // is.
        _paint.setStrokeWidth(0);
        _paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public boolean isVisible() {
        return this.getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = this.getMeasuredHeight();
        _paint.setColor(_lineColor);
        // With a measured height of 48 px the line runs from y=8 to y=40. At heights under 16 px
        // the end point lies above the start.
        canvas.drawLine(0, Padding, 0, height - Padding, _paint);//first line
        if(_secondLineColor != null) {
            _paint.setColor(_secondLineColor);
            canvas.drawLine(1, Padding, 1, height - Padding, _paint);//second line
        }
    }

    @Override
    public void setEnabled(boolean value) {
        // A stored hard-enabled value blocks this call; only setHardEnabled can change the state
        // while the lock is held.
        if(_hardEnabled == null) {
            super.setEnabled(value);
            try {
                if (_enabledChanged != null) {
                    _enabledChanged.enabledChanged(value);
                }
            } catch (Exception e) {
                // Listener exceptions are handed to ExceptionHandler and not passed on, so the
                // enabled state is already applied when one fails.
                ExceptionHandler.handleException(e);
            }
        }
    }

    @Override
    public void setMinHeight(Unit unit) {
        this._minHeight = unit;
        // Expects a non-null unit, since its length is read right away to set the view's pixel
        // minimum.
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
    }

    @Override
    public void setMinWidth(Unit unit) {
        this._minWidth = unit;
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged listener) {
        this._enabledChanged = listener;
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged listener) {
        this._visibleChanged = listener;
    }

    @Override
    public void setValue(Object value) {
        this._value = value;
    }

    @Override
    public void setVisible(boolean value) {
        // Ignored while a hard visibility is stored. A false value uses GONE, so the spacer takes
        // no space in the layout.
        if(_hardVisible == null) {
            try {
                if (value) {
                    this.setVisibility(VISIBLE);
                } else {
                    this.setVisibility(GONE);
                }

                if (_visibleChanged != null) {
                    _visibleChanged.visibleChanged(value);
                }
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    }

    @Override
    // The enabling of horizontal spacer cannot be blocked
    public void setCanBeEnabled(boolean value) { }

    @Override
    public void setHardEnabled(Boolean hardEnabled) {
        // Applied before the lock is stored, otherwise this call would itself be ignored. A null
        // argument only clears the lock.
        this._hardEnabled = null;
        if (hardEnabled != null)
            setEnabled(hardEnabled);
        this._hardEnabled = hardEnabled;
    }

    @Override
    public void setHardVisible(Boolean hardVisible) {
        // Clears the lock first so the setVisible call below is not ignored, then stores the new
        // value as the lock; null leaves it unlocked.
        this._hardVisible = null;
        if (hardVisible != null)
            setVisible(hardVisible);
        this._hardVisible = hardVisible;
    }
    public void setLineColor(int color){
        // Takes effect on the next draw of the view.
        this._lineColor = color;
    }

}
