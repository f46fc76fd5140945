/*
 * The overlay draws nothing until setCameraManager is called, and it reads the framing rectangle
 * from the manager on each draw. While not ok and enabled, each onDraw moves the scan line and
 * schedules a redraw of just the frame 40 ms later, so the animation keeps itself going;
 * setOk(true) stops it.
 */
package ZallaTia.Controls.BarcodeScanner.View;

import ZallaTia.Controls.BarcodeScanner.Camera.CameraManager;
import ZallaTia.Controls.DisplayMeasure;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay over the camera preview: dims everything but the framing rectangle, frames it and moves
 * a scan line through it; the frame turns green once a code is read.
 */
public final class ViewfinderView extends View
{
	private static final long AnimationDelay = 40L;
	private static final int MaskColor = Color.argb(96, 0, 0, 0);
	private static final int FrameColor = Color.WHITE;
	private static final int OkColor = Color.rgb(60, 180, 75);
	private static final int LaserColor = Color.rgb(220, 40, 40);
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The value DisplayMeasure gives for 2 is used as frame thickness, as scan line height and as
	 * half the scan step.
	 */
	private final int _frameWidth = DisplayMeasure.getInstance().scalePixelLength(2);
	private CameraManager _cameraManager;
	private boolean _ok;
	private int _laserPosition;

	public ViewfinderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setCameraManager(CameraManager cameraManager) { _cameraManager = cameraManager; }

	public void setOk(boolean ok)
	{
		_ok = ok;
		invalidate();
	}

	public void drawViewfinder() { invalidate(); }

	@Override
	public void onDraw(Canvas canvas)
	{
		if (_cameraManager == null)
			return;
		Rect frame = _cameraManager.getFramingRect();
		int width = getWidth();
		int height = getHeight();
		_paint.setColor(MaskColor);
		// Four rectangles cover the areas above, left of, right of and below the frame, leaving
		// the frame itself undimmed.
		canvas.drawRect(0, 0, width, frame.top, _paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, _paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, _paint);
		canvas.drawRect(0, frame.bottom, width, height, _paint);
		_paint.setColor(_ok ? OkColor : FrameColor);
		// Each edge is drawn inside the framing rectangle, _frameWidth thick.
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + _frameWidth, _paint);
		canvas.drawRect(frame.left, frame.bottom - _frameWidth, frame.right, frame.bottom, _paint);
		canvas.drawRect(frame.left, frame.top, frame.left + _frameWidth, frame.bottom, _paint);
		canvas.drawRect(frame.right - _frameWidth, frame.top, frame.right, frame.bottom, _paint);
		if (!_ok && isEnabled())
		{
			// With _frameWidth 4 and a 720-pixel frame, the line moves 8 pixels per draw and wraps
			// to 0 after 90 steps; max(1, ...) avoids a modulo by zero for an empty frame.
			_laserPosition = (_laserPosition + _frameWidth * 2) % Math.max(1, frame.height());
			_paint.setColor(LaserColor);
			canvas.drawRect(frame.left + _frameWidth, frame.top + _laserPosition, frame.right - _frameWidth, frame.top + _laserPosition + _frameWidth, _paint);
			postInvalidateDelayed(AnimationDelay, frame.left, frame.top, frame.right, frame.bottom);
		}
	}
}
