/*
 * Draws the image through one Matrix, and _scale records the zoom relative to the fitted size. The
 * scale detector multiplies the zoom. The gesture detector pans the image, resets it on a double
 * tap, or turns a fling into a left or right move. After each change the matrix goes through
 * applyMatrix or fitImage before it is shown.
 */
package ZallaTia.Controls;

import ZallaTia.Common.Controller.Sweep.OnHorizontalMovement;
import ZallaTia.Common.Exception.ExceptionHandler;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image that fits the view and zooms with two fingers (up to MaxScale), pans when zoomed and
 * returns to fit on a double tap. Unzoomed, a horizontal swipe goes to OnHorizontalMovement.
 */
public class TouchImageView extends ImageView
{
	/**
	 * Largest zoom, relative to the fitted size.
	 */
	private static final float MaxScale = 5.0f;
	private final Matrix _matrix = new Matrix();
	private final ScaleGestureDetector _scaleDetector;
	private final GestureDetector _gestureDetector;
	/**
	 * 1 means fitted; fitImage sets it back to 1.
	 */
	private float _scale = 1.0f;
	private OnHorizontalMovement _onHorizontalMovement;

	public TouchImageView(Context context)
	{
		super(context);
		setScaleType(ScaleType.MATRIX);
		_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// Clamps the step so the total scale stays within 1..MaxScale; e.g. at scale 4 a
				// factor of 1.5 becomes 5/4 = 1.25, which ends at 5.
				float factor = Math.max(1.0f / _scale, Math.min(MaxScale / _scale, detector.getScaleFactor()));
				_scale *= factor;
				// Scaling around the focus point keeps the spot between the fingers in place.
				_matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
			{
				if (_scale > 1.0f)
				{
					// GestureDetector gives the distance as the previous position minus the new
					// one, so it is negated to move the image with the finger.
					_matrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				fitImage();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
			{
				try
				{
					// Only a mostly horizontal fling while fitted counts; a negative vx is a fling
					// toward the left.
					if (_scale <= 1.0f && _onHorizontalMovement != null && Math.abs(vx) > Math.abs(vy))
					{
						if (vx < 0)
							_onHorizontalMovement.onMovementLeft();
						else
							_onHorizontalMovement.onMovementRight();
						return true;
					}
				}
				catch (Exception ex)
				{
					ExceptionHandler.handleException(ex);
				}
				// Any other fling is left unhandled.
				return false;
			}
		});
	}

	public void setOnHorizontalMovement(OnHorizontalMovement movement) { _onHorizontalMovement = movement; }

	@Override
	public void setImageBitmap(Bitmap bitmap)
	{
		super.setImageBitmap(bitmap);
		// A new image always starts fitted.
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The fit depends on the view size, so it is redone whenever the size changes.
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		_scaleDetector.onTouchEvent(event);
		_gestureDetector.onTouchEvent(event);
		// Always consumes the event so the rest of the gesture keeps coming to this view.
		return true;
	}

	/** Scales the image to fit the view, centred. */
	private void fitImage()
	{
		// The zoom is reset even when the image cannot be fitted yet.
		_scale = 1.0f;
		_matrix.reset();
		// With no image, or before layout gives a size, the matrix stays identity.
		if (getDrawable() != null && getWidth() > 0 && getHeight() > 0)
			_matrix.setRectToRect(new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(_matrix);
	}

	/** Keeps the zoomed image over the view: no empty border where the image is larger than it. */
	private void applyMatrix()
	{
		if (getDrawable() != null)
		{
			RectF rect = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			_matrix.mapRect(rect);
			// An image narrower than the view is centred; a wider one has any gap closed. E.g.
			// view 100 and image at 20..220: dx = min(0,-20) + max(0,-120) = -20, which moves it
			// to 0..200.
			float dx = rect.width() <= getWidth() ? getWidth() / 2.0f - rect.centerX() : Math.min(0, -rect.left) + Math.max(0, getWidth() - rect.right);
			float dy = rect.height() <= getHeight() ? getHeight() / 2.0f - rect.centerY() : Math.min(0, -rect.top) + Math.max(0, getHeight() - rect.bottom);
			_matrix.postTranslate(dx, dy);
		}
		setImageMatrix(_matrix);
	}
}
