/*
 * Two handlers share the work: this one runs on the main looper and gets results, while
 * _decodeHandler runs on a private HandlerThread and gets raw frames from CameraManager. Each
 * failure asks the camera for one more frame, so only one frame is in flight at a time, and the
 * first success ends the loop through _running. quitSynchronously ends the decode thread and
 * removes queued results.
 */
package ZallaTia.Controls.BarcodeScanner.Decode;

import ZallaTia.Controls.BarcodeScanner.Camera.CameraManager;
import ZallaTia.Controls.BarcodeScanner.ICaptureActivity;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan: preview frames are decoded one at a time on a decode thread; a failed frame asks
 * for the next one, a decoded one goes to the activity with a thumbnail of the code.
 */
public final class CaptureActivityHandler extends Handler
{
	/**
	 * Decode messages go to the decode thread; the other two codes come back to the main thread.
	 */
	private static final int Decode = 1;
	private static final int DecodeSucceeded = 2;
	private static final int DecodeFailed = 3;

	private final ICaptureActivity _activity;
	private final CameraManager _cameraManager;
	private final MultiFormatReader _reader = new MultiFormatReader();
	private final HandlerThread _decodeThread = new HandlerThread("BarcodeDecode");
	private final Handler _decodeHandler;
	/**
	 * Once false, handleMessage ignores every later message.
	 */
	private boolean _running = true;

	public CaptureActivityHandler(ICaptureActivity activity, Collection<BarcodeFormat> decodeFormats, String characterSet,
			CameraManager cameraManager)
	{
		super(Looper.getMainLooper());
		_activity = activity;
		_cameraManager = cameraManager;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// A null or empty format list leaves POSSIBLE_FORMATS unset, so the reader tries its
		// default formats.
		if (decodeFormats != null && !decodeFormats.isEmpty())
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null)
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		_reader.setHints(hints);
		// The thread must be started before getLooper, which then waits until the looper exists.
		_decodeThread.start();
		_decodeHandler = new Handler(_decodeThread.getLooper())
		{
			@Override
			public void handleMessage(Message message)
			{
				if (message.what == Decode)
					decode((byte[])message.obj, message.arg1, message.arg2);
			}
		};
		// The preview must run before the first request, since requestPreviewFrame ignores calls
		// while not previewing.
		cameraManager.startPreview();
		requestDecode();
	}

	private void requestDecode()
	{
		_cameraManager.requestPreviewFrame(_decodeHandler, Decode);
		// The overlay is redrawn with each frame request.
		_activity.drawViewfinder();
	}

	private void decode(byte[] data, int width, int height)
	{
		if (_cameraManager.isPortrait())
		{
			// Turns the luminance plane 90 degrees clockwise: pixel (x, y) goes to row x, column
			// height-1-y. For width 4 and height 2, pixel (0,0) lands at index 1 and (3,1) at
			// index 6. Only the first width*height bytes are copied.
			byte[] turned = new byte[width * height];
			for (int y = 0; y < height; y++)
				for (int x = 0; x < width; x++)
					turned[x * height + height - y - 1] = data[y * width + x];
			data = turned;
			// Width and height swap so they describe the turned frame.
			int swap = width;
			width = height;
			height = swap;
		}
		Result result = null;
		PlanarYUVLuminanceSource source = _cameraManager.buildLuminanceSource(data, width, height);
		try
		{
			// A ReaderException means no code was found in this frame, which is treated the same
			// as a null result.
			result = _reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		}
		catch (ReaderException ex)
		{
			result = null;
		}
		finally
		{
			// The reader's state is cleared after every attempt, found or not.
			_reader.reset();
		}
		if (result == null)
			obtainMessage(DecodeFailed).sendToTarget();
		else
		{
			// The thumbnail is rendered from the cropped source, so it shows only the framing
			// area.
			int[] pixels = source.renderThumbnail();
			Bitmap thumbnail = Bitmap.createBitmap(pixels, source.getThumbnailWidth(), source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
			// Result and thumbnail travel in one Object array, unpacked in handleMessage in the
			// same order.
			obtainMessage(DecodeSucceeded, new Object[] { result, thumbnail }).sendToTarget();
		}
	}

	@Override
	public void handleMessage(Message message)
	{
		// Messages that arrive after a success or a quit are dropped.
		if (!_running)
			return;
		if (message.what == DecodeSucceeded)
		{
			// Cleared before handleDecode so a second success already in the queue is ignored.
			_running = false;
			Object[] decoded = (Object[])message.obj;
			_activity.handleDecode((Result)decoded[0], (Bitmap)decoded[1]);
		}
		else if (message.what == DecodeFailed)
			requestDecode();
	}

	/** Stops the preview and the decode thread, dropping pending results. */
	public void quitSynchronously()
	{
		_running = false;
		_cameraManager.stopPreview();
		// quit ends the looper and drops pending Decode messages; join waits up to 500 ms for a
		// decode in progress to finish.
		_decodeThread.quit();
		try
		{
			_decodeThread.join(500L);
		}
		catch (InterruptedException ex)
		{
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
		// Results posted by the decode thread before it stopped are removed from the main queue.
		removeMessages(DecodeSucceeded);
		removeMessages(DecodeFailed);
	}
}
