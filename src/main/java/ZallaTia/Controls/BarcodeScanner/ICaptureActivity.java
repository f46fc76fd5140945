package ZallaTia.Controls.BarcodeScanner;

import ZallaTia.Controls.BarcodeScanner.Camera.CameraManager;
import ZallaTia.Controls.BarcodeScanner.View.ViewfinderView;

import android.graphics.Bitmap;
import android.os.Handler;

import com.google.zxing.Result;

/** The screen that shows the camera and gets the decoded code. */
public interface ICaptureActivity
{
	ViewfinderView getViewfinderView();

	Handler getHandler();

	CameraManager getCameraManager();

	void handleDecode(Result rawResult, Bitmap barcode);

	void drawViewfinder();
}
