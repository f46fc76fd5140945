/*
 * openDriver must run first: it opens the camera if none is open, binds the preview surface, picks
 * the preview size closest to the screen's long side and drops the cached rectangles. startPreview
 * and stopPreview toggle _previewing, which gates requestPreviewFrame; each request arms a
 * one-shot callback that posts a single frame. The framing rectangle is worked out from the screen
 * and then scaled into preview coordinates for buildLuminanceSource. closeDriver stops the preview
 * and releases the camera, and every method that touches _camera is synchronized on the instance.
 */
package ZallaTia.Controls.BarcodeScanner.Camera;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera (platform Camera API), shows its preview on a surface and hands single
 * preview frames to a decode handler. In portrait the frames are turned to match the screen.
 */
@SuppressWarnings("deprecation")
public class CameraManager
{
	private final Application _application;
	/**
	 * In portrait the preview is shown turned 90 degrees, and preview width and height swap when
	 * the framing rectangle is mapped.
	 */
	private final boolean _portrait;
	private Camera _camera;
	/**
	 * Preview size as read back from the camera in openDriver; it stays null until then.
	 */
	private Point _previewSize;
	/**
	 * Both rectangles are computed lazily; openDriver resets them to null so they are recomputed
	 * for the new preview size.
	 */
	private Rect _framingRect;
	private Rect _framingRectInPreview;
	/**
	 * True between startPreview and stopPreview; it prevents a second start and gates frame
	 * requests.
	 */
	private boolean _previewing;

	public CameraManager(Application application, boolean portrait)
	{
		_application = application;
		_portrait = portrait;
	}

	public boolean isPortrait() { return _portrait; }

	public synchronized void openDriver(SurfaceHolder holder) throws IOException
	{
		// Camera.open returns null when the device has no back-facing camera, which the next check
		// catches.
		if (_camera == null)
		{
			_camera = Camera.open();
			if (_camera == null)
				throw new IOException("Nie można otworzyć aparatu.");
		}
		// The surface is bound on every call, even when the camera was already open.
		_camera.setPreviewDisplay(holder);
		Camera.Parameters parameters = _camera.getParameters();
		Point screen = getScreenSize();
		// A 1080x1920 screen gives longSide 1920; for sizes 1280x720 and 1920x1080 the differences
		// are 640 and 0, so 1920x1080 wins. Only width is compared, and a tie keeps the earlier
		// size.
		int longSide = Math.max(screen.x, screen.y);
		Camera.Size best = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
			if (best == null || Math.abs(size.width - longSide) < Math.abs(best.width - longSide))
				best = size;
		// When no sizes are listed, the camera keeps its default preview size.
		if (best != null)
			parameters.setPreviewSize(best.width, best.height);
		List<String> focusModes = parameters.getSupportedFocusModes();
		// Continuous picture focus is used only if it is listed; otherwise the default focus mode
		// stays.
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		_camera.setParameters(parameters);
		// The size is read back after setParameters so _previewSize matches what the camera
		// actually uses.
		Camera.Size size = _camera.getParameters().getPreviewSize();
		_previewSize = new Point(size.width, size.height);
		// Only the display is turned here; the frame data stays unturned, which is why the decoder
		// turns it itself.
		_camera.setDisplayOrientation(_portrait ? 90 : 0);
		_framingRect = null;
		_framingRectInPreview = null;
	}

	public synchronized void closeDriver()
	{
		if (_camera != null)
		{
			// Stopping first resets _previewing and clears the one-shot callback before the camera
			// is released.
			stopPreview();
			_camera.release();
			_camera = null;
		}
	}

	public boolean hasFlash()
	{
		// Checks only the device feature; setFlashOn can still return false when the open camera
		// lacks torch mode.
		return _application.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	/** Turns the torch on or off; false when the camera is closed or has no torch. */
	public synchronized boolean setFlashOn(boolean on)
	{
		if (_camera == null)
			return false;
		Camera.Parameters parameters = _camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		// getSupportedFlashModes may return null, so both a null list and a missing torch mode end
		// with false.
		if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH))
			return false;
		parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
		_camera.setParameters(parameters);
		return true;
	}

	public synchronized void startPreview()
	{
		if (_camera != null && !_previewing)
		{
			_camera.startPreview();
			_previewing = true;
		}
	}

	public synchronized void stopPreview()
	{
		if (_camera != null && _previewing)
		{
			// Clearing the one-shot callback first keeps a pending frame from reaching the handler
			// after the preview stops.
			_camera.setOneShotPreviewCallback(null);
			_camera.stopPreview();
			_previewing = false;
		}
	}

	/** Sends the next preview frame to the handler as message what, arg1 width, arg2 height, obj the data. */
	public synchronized void requestPreviewFrame(final Handler handler, final int what)
	{
		// No callback is set while not previewing, so a request made before startPreview is
		// dropped silently.
		if (_camera != null && _previewing)
			_camera.setOneShotPreviewCallback(new Camera.PreviewCallback()
			{
				@Override
				public void onPreviewFrame(byte[] data, Camera camera)
				{
					// Frame dimensions come from _previewSize, not from the byte array, so the
					// handler gets the preview size with every frame.
					if (handler != null && _previewSize != null)
						handler.obtainMessage(what, _previewSize.x, _previewSize.y, data).sendToTarget();
				}
			});
	}

	private Point getScreenSize()
	{
		Point size = new Point();
		((WindowManager)_application.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		return size;
	}

	/** The part of the screen where the code is to be placed. */
	public synchronized Rect getFramingRect()
	{
		if (_framingRect == null)
		{
			Point screen = getScreenSize();
			// On a 1080x1920 screen: width 810, height min(810, 720) = 720, left 135, top 600,
			// giving Rect(135, 600, 945, 1320).
			int width = screen.x * 3 / 4;
			int height = Math.min(width, screen.y * 3 / 8);
			int left = (screen.x - width) / 2;
			int top = (screen.y - height) / 2;
			_framingRect = new Rect(left, top, left + width, top + height);
		}
		return _framingRect;
	}

	/** The framing rectangle in the coordinates of a (turned) preview frame. */
	public synchronized Rect getFramingRectInPreview()
	{
		if (_framingRectInPreview == null && _previewSize != null)
		{
			Rect rect = new Rect(getFramingRect());
			Point screen = getScreenSize();
			// Portrait swaps the preview axes because frames are turned to screen orientation
			// before they are cropped.
			int previewWidth = _portrait ? _previewSize.y : _previewSize.x;
			int previewHeight = _portrait ? _previewSize.x : _previewSize.y;
			// With a 1920x1080 preview in portrait on a 1080x1920 screen, previewWidth is 1080 and
			// previewHeight 1920, so the ratio is 1 and Rect(135, 600, 945, 1320) stays as it is.
			// Multiplying before dividing keeps integer precision.
			rect.left = rect.left * previewWidth / screen.x;
			rect.right = rect.right * previewWidth / screen.x;
			rect.top = rect.top * previewHeight / screen.y;
			rect.bottom = rect.bottom * previewHeight / screen.y;
			_framingRectInPreview = rect;
		}
		return _framingRectInPreview;
	}

	/** The luminance of the framed part of a frame already turned to screen orientation. */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height)
	{
		Rect rect = getFramingRectInPreview();
		// Before any preview size exists, the whole frame is used.
		if (rect == null)
			return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		// The crop must fit inside width x height, or PlanarYUVLuminanceSource throws
		// IllegalArgumentException.
		return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
	}
}
