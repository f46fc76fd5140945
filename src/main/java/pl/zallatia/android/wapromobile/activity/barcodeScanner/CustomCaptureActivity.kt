/*
 * Runs a camera barcode-scanning screen and hands the decoded text back to the activity that
 * started it. onCreate reads stored preferences and the shared ConfigurationActivity.SingleScan
 * mode, picks the decoder formats, starts continuous decoding into callback and builds the scan
 * and torch buttons. The callback keeps each new text in lastText, beeps and shows the frame with
 * its result points. The overridden finish attaches lastText to the result. onResume and onPause
 * start and stop the camera in step with the activity lifecycle.
 */
package pl.zallatia.android.wapromobile.activity.barcodeScanner

import ZallaTia.Controls.Buttons.Button
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultPoint
import com.google.zxing.client.android.BeepManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.common.ConfigurationActivity
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

class CustomCaptureActivity : Activity() {

    companion object {
        private const val TAG = "CustomCaptureActivity"
    }

    private var barcodeView: DecoratedBarcodeView? = null
    private var beepManager: BeepManager? = null
    /**
     * Most recent decoded text. It is used to spot a repeated scan and is returned by finish;
     * while it is null, finish sets no result.
     */
    private var lastText: String? = null

    private var isFlashOn: Boolean = false
    private var isScannerActive: Boolean = false

    /**
     * Copied from ConfigurationActivity.SingleScan in onCreate. A value of 1 limits decoding to QR
     * codes, only 0 shows the stop/next button, and any value above 0 closes the screen after the
     * first new code.
     */
    private var SingleScan : Int = 0

    private var _appConfigurationPref: AppConfigurationPref? = null

    private val callback = object : BarcodeCallback {
        override fun barcodeResult(result: BarcodeResult) {
            // No text, or the same text as the previous scan, ends the screen with lastText
            // unchanged. For example, scanning "590123" twice stores it on the first pass, then
            // finishes on the second and returns "590123".
            if(result.text == null || result.text == lastText) {
                finish()
                return
            }

            lastText = result.text

            // finish only asks for the activity to close, so the status text, beep and preview
            // below still run for this result.
            if(SingleScan > 0)
                finish()

            barcodeView?.setStatusText(result.text)
            beepManager?.playBeepSoundAndVibrate()
            // The non-null cast throws if the current layout has no barcodePreview view.
            val imageView = findViewById<View>(R.id.barcodePreview) as ImageView
            imageView.setImageBitmap(result.getBitmapWithResultPoints(Color.YELLOW))
        }

        override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>) {
            return
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.code_scanner)
        _appConfigurationPref = AppConfigurationPref(this)
        // When the stored flag is false the screen is locked to portrait, and when it is true to
        // landscape.
        val isPortrait = _appConfigurationPref!!.getValue("preferences_camera_portrait", false)
        requestedOrientation = if (!isPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        barcodeView = findViewById(R.id.barcode_scanner)
        SingleScan = ConfigurationActivity.SingleScan
        barcodeView?.initializeFromIntent(intent)

        // Mode 1 decodes only QR codes. Any other mode decodes the nine listed one-dimensional
        // formats, plus QR when "UseQRCodeScanner" is set.
        if (SingleScan == 1)  {
            val formats = listOf(BarcodeFormat.QR_CODE)
            barcodeView?.barcodeView?.decoderFactory = DefaultDecoderFactory(formats)
        }
        else {
            val formats = mutableListOf<BarcodeFormat>(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A
                , BarcodeFormat.UPC_E, BarcodeFormat.RSS_14, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF)
            val useQrCodeScanner = _appConfigurationPref?.getValue("UseQRCodeScanner", false) ?: false
            if (useQrCodeScanner)
                formats.add(BarcodeFormat.QR_CODE)
            barcodeView?.barcodeView?.decoderFactory = DefaultDecoderFactory(formats)
        }
        // This comes after the decoder factory is assigned, so continuous decoding uses the
        // formats chosen above.
        barcodeView?.decodeContinuous(callback)

        initButtons()

        beepManager = BeepManager(this)
    }

    /**
     * Builds the buttons in code and adds them to buttonsLayout: the stop/next toggle only when
     * SingleScan is 0, and the torch toggle always. The torch's starting state comes from
     * "preferences_front_light".
     */
    private fun initButtons() {
        val stopScanText = resources.getString(R.string.stopScan)
        val nextScanText = resources.getString(R.string.nextScan)
        isScannerActive = true
        val scanBtn = Button(this)
        if(SingleScan == 0) {
            scanBtn.text = stopScanText
            scanBtn.setOnClickListener {
                setScanOnOff()
                if (isScannerActive)
                    scanBtn.text = stopScanText
                else
                    scanBtn.text = nextScanText
            }
        }

        val lightOffText = resources.getString(R.string.lightOff)
        val lightOnText = resources.getString(R.string.lightOn)
        isFlashOn = false
        // Mirrors the preference so that, when the torch starts lit, the first tap of flashBtn
        // turns it off.
        isFlashOn = _appConfigurationPref?.getValue("preferences_front_light", false) ?: false
        val flashBtn = Button(this)
        flashBtn.text = lightOnText
        flashBtn.setOnClickListener {
            setFlashOnOff()
            if (isFlashOn)
                flashBtn.text = lightOffText
            else
                flashBtn.text = lightOnText
        }
        if (_appConfigurationPref?.getValue("preferences_front_light", false) == true) {
            barcodeView?.setTorchOn()
            flashBtn.text = lightOffText
        }

        val buttonsLayout = findViewById<LinearLayout>(R.id.buttonsLayout)

        if(SingleScan == 0) {
            buttonsLayout.addView(scanBtn)
        }
        buttonsLayout.addView(flashBtn)

        and16Interface(buttonsLayout)
    }

    /**
     * On API 35 and above, where apps are drawn edge to edge, this pads the button bar so it
     * clears the system bars. The bottom padding becomes the bottom inset and the side padding
     * becomes the side insets. Returning CONSUMED stops the insets from reaching child views.
     */
    private fun and16Interface(view: View) {
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(view) { v, windowInsets ->
                val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())

                view.setPadding(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    insets.bottom
                )
                v.setPadding(insets.left, v.paddingTop, insets.right, v.paddingBottom)

                WindowInsetsCompat.CONSUMED
            }
        }
    }

    /**
     * Pauses or resumes the camera preview and decoding, then flips isScannerActive, which the
     * button reads for its label. It does nothing in mode 1.
     */
    fun setScanOnOff() {
        if(SingleScan == 1){
            return
        }
        if(isScannerActive)
            barcodeView?.pause()
        else
            barcodeView?.resume()
        isScannerActive = !isScannerActive
    }

    /**
     * Toggles the torch and flips isFlashOn. The state is tracked only in this field.
     */
    fun setFlashOnOff() {
        if(isFlashOn)
            barcodeView?.setTorchOff()
        else
            barcodeView?.setTorchOn()
        isFlashOn = !isFlashOn
    }

    /**
     * Decodes a single result through the same callback. Its View parameter fits the signature of
     * an XML onClick handler.
     */
    fun triggerScan(view : View) {
        barcodeView?.decodeSingle(callback)
    }

    /**
     * The result code is 1, not RESULT_OK, so callers must test for 1. When nothing was scanned,
     * no result is set here.
     */
    override fun finish() {
        lastText?.also {
            val intent = Intent()
            intent.putExtra("BarcodeId", it)
            setResult(1, intent)
        }

        super.finish()
    }

    override fun onResume() {
        super.onResume()
        barcodeView?.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView?.pause()
    }

    /**
     * The scanner view gets the first chance to handle the key; otherwise the default handling
     * applies.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return (barcodeView?.onKeyDown(keyCode, event) ?: false) || super.onKeyDown(keyCode, event)
    }
}
