package pl.zallatia.android.wapromobile.activity.barcodeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.zallatia.android.wapromobile.R;
import pl.zallatia.android.wapromobile.UserSteps;

/** The camera scanner opened from the product list reads a code; the list finds the product of that code. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScanTest {

    @Test
    public void scannedCodeFindsTheProductInTheList() throws Exception {
        Activity products = UserSteps.tap(UserSteps.dashboard(), "Produkty");
        shadowOf(products.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(products.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertNull(UserSteps.find(products, "Chleb żytni na zakwasie 500 g"));
        Activity scanner = UserSteps.menu(products, "Skaner kodów");
        assertEquals(CustomCaptureActivity.class, scanner.getClass());

        // the beep's sound file cannot be opened under Robolectric without opening java.io to reflection
        Field beep = CustomCaptureActivity.class.getDeclaredField("beepManager");
        beep.setAccessible(true);
        ((BeepManager) beep.get(scanner)).setBeepEnabled(false);
        // the camera reads the bread's EAN, then the user leaves the scanner
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        BarcodeView camera = ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getBarcodeView();
        ((BarcodeCallback) callback.get(camera)).barcodeResult(new BarcodeResult(new Result("5900000000048", null, null, BarcodeFormat.EAN_13), null) {
            @Override
            public Bitmap getBitmapWithResultPoints(int color) {
                return null;
            }
        });
        scanner.finish();

        shadowOf(products).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        assertTrue(UserSteps.waitUntil(() -> UserSteps.find(products, "Chleb żytni na zakwasie 500 g") != null));
    }
}
