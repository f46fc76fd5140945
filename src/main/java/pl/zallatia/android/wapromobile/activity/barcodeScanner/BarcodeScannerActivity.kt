/*
 * Runs a full-screen barcode scanner that shows a camera preview with a viewfinder and returns the
 * decoded text to the calling activity. onCreate builds the views and locks the orientation,
 * onResume starts the camera and onPause stops it. The camera opens only once the preview surface
 * exists, either at once or later from surfaceCreated. The CameraManager, the
 * CaptureActivityHandler and the viewfinder are shared with the decoding code through the
 * ICaptureActivity getters, and handleDecode is the callback that ends the scan. The caller reads
 * result code 1 with the barcode extras, 2 when the user leaves without a scan, or 3 when the
 * orientation setting changed.
 */
package pl.zallatia.android.wapromobile.activity.barcodeScanner

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.FontManager
import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Controls.BarcodeScanner.Camera.CameraManager
import ZallaTia.Controls.BarcodeScanner.Decode.CaptureActivityHandler
import ZallaTia.Controls.BarcodeScanner.ICaptureActivity
import ZallaTia.Controls.BarcodeScanner.View.ViewfinderView
import ZallaTia.Controls.DisplayMeasure
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.google.zxing.client.result.ParsedResult
import com.google.zxing.client.result.ResultParser
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.SplashScreenActivity
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.utils.ActionBarCreator
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

@Suppress("deprecation")
open class BarcodeScannerActivity : Activity(), SurfaceHolder.Callback, ICaptureActivity {

    /**
     * Read in onCreate, and read again in onResume and initCamera to pick up settings changed
     * while the scanner was paused.
     */
    private var appConfigurationPref: AppConfigurationPref? = null
    private var waproMobileApplication: WaproMobileApplication? = null
    @JvmField
    protected var cameraManager: CameraManager? = null
    /**
     * characterSet and decodeFormats are never assigned in this class, so the handler receives
     * null for both unless a subclass sets them.
     */
    protected var characterSet: String? = null
    protected var decodeFormats: MutableCollection<BarcodeFormat>? = null
    private var flashButton: ToggleButton? = null
    /**
     * The wanted flash state: loaded from preferences in initCamera, then updated by the flash
     * toggle through cameraFlashOn.
     */
    private var flashOn = false
    @JvmField
    protected var handler: CaptureActivityHandler? = null
    /**
     * True between surfaceCreated and surfaceDestroyed, and decides whether startCamera opens the
     * camera at once or waits for the surface callback.
     */
    protected var hasSurface: Boolean = false
    /**
     * Set only after initCamera finishes without an exception, and cleared by stopCamera, so
     * onBackPressed can tell a running scanner from a stopped one.
     */
    private var inScanMode = false
    private var surfaceView: SurfaceView? = null
    @JvmField
    protected var viewfinderView: ViewfinderView? = null
    /**
     * When true, the next initCamera replaces flashOn with the "preferences_front_light" setting.
     * It starts true and is set true again after the configuration screen is opened, so a setting
     * changed there wins over the last toggle.
     */
    private var checkConfigurationFlashOn = true
    /**
     * Fixed for this activity's lifetime and compared with the current preference in onResume.
     */
    private var cameraPortrait = true

    private val flashButtonCheckedChange = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        this.cameraFlashOn(isChecked)
    }

    /**
     * Returns false, so the menu item click is not marked as consumed.
     */
    private val menuConfigurationClickedListener = MenuItem.OnMenuItemClickListener { item ->
        showConfiguration()
        checkConfigurationFlashOn = true
        false
    }

    /**
     * Stops 0 and 0.5 blend the start color into the end color over the top half, and the repeated
     * 0.5 stop makes a hard edge into solid TitleBarColor for the bottom half. For a height of 40
     * px, rows 0 to 20 are the gradient and rows 20 to 40 are solid. CLAMP keeps the edge colors
     * beyond the range.
     */
    private fun getGradient(titleBarHeight: Int): ShapeDrawable {
        val down1 = intArrayOf(TitleBarStartGradientColor, TitleBarEndGradientColor,TitleBarColor,TitleBarColor)
        val downStop1 = floatArrayOf(0.0f, 0.5f, 0.5f, 1.0f)

        val g = LinearGradient(
            0f, 0f, 0f, titleBarHeight.toFloat(),
            down1, downStop1, Shader.TileMode.CLAMP
        )
        val background = ShapeDrawable(RectShape())
        background.paint.shader = g

        return background
    }

    /**
     * Styles the window's built-in title view when it exists, and otherwise falls back to
     * ActionBarCreator.
     */
    private fun createTitleBarBackground() {
        val textView = window.findViewById<View?>(android.R.id.title)
        if (textView != null) {
            val tvTitle = textView as TextView?
            tvTitle!!.typeface = FontManager.getInstance().boldFont
            tvTitle.textSize = 14f

            val statusBar = tvTitle.parent
            if (statusBar is View) {
               val v = statusBar as View
                // Deferred with post so that the bar has been laid out and v.height is its real
                // height.
                v.post{
                    // The drawable is cached in the companion object, so it is sized from the
                    // first activity that measures the bar and then reused by later instances
                    // whatever their height.
                    if (TitleBarBackground == null) {
                        TitleBarBackground = getGradient(v.height)
                    }
                    tvTitle.setText(TitleText)
                    v.background = TitleBarBackground
                }
            }
        } else {
            ActionBarCreator.create(this, 40)
        }
    }

    private fun setWindowTitle() {
        val actionBar = this.actionBar
        if (actionBar != null && actionBar.isShowing) {
            val v = actionBar.customView
            if (v != null) {
                val tv = v.findViewById<TextView>(R.id.actionBarLeftTextView)
                tv.text = TitleText
            }
        } else {
            title = TitleText
        }
    }

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        createTitleBarBackground()
        setWindowTitle()
        waproMobileApplication = application as WaproMobileApplication
        appConfigurationPref = AppConfigurationPref(this)

        // The stored value is inverted: the default false gives portrait, and true gives
        // landscape.
        cameraPortrait = !appConfigurationPref!!.getValue("preferences_camera_portrait", false)

        setRequestedOrientation(if (cameraPortrait) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

        // Only an initialized application gets the scanner UI; otherwise the splash screen is
        // started instead.
        if (checkNotNull(waproMobileApplication).isInitialized()) {
            try {
                setContentView(R.layout.barcode_scanner)

                this.window.setBackgroundDrawableResource(R.drawable.backgroundv)
                surfaceView = findViewById<View?>(R.id.preview_view) as SurfaceView?
                viewfinderView = findViewById<View?>(R.id.viewfinder_view) as ViewfinderView?

                val informationView = findViewById<View?>(R.id.information_view) as TextView?
                informationView!!.text = InformationText
                informationView.setTextColor(InformationTextColor)
                informationView.textSize = InformationTextSize

                flashButton = findViewById<View?>(R.id.flash_button) as ToggleButton?

                val buttonBackgroundBmp = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.button_style_light, null
                )
                if (buttonBackgroundBmp != null) {
                    // The bounds must be set by hand, because setCompoundDrawables below uses each
                    // drawable's own bounds and not its intrinsic size.
                    buttonBackgroundBmp.setBounds(
                        0, 0, buttonBackgroundBmp.getIntrinsicWidth(), buttonBackgroundBmp.getIntrinsicHeight()
                    )
                }

                checkNotNull(flashButton).setBackgroundDrawable(buttonBackgroundBmp)

                val flashButtonDrawable = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.button_camera_flash, null
                )
                if (cameraPortrait) {
                    flashButton!!.textOn = "Wyłącz podświetlenie"
                    flashButton!!.textOff = "Włącz podświetlenie"

                    if (flashButtonDrawable != null) {
                        flashButtonDrawable.setBounds(
                            0, 0,
                            flashButtonDrawable.intrinsicWidth, flashButtonDrawable.intrinsicHeight
                        )
                    }
                } else {
                    // In landscape the on and off texts are blanked to a single space so that only
                    // the icon shows, and the icon is moved right by the scaled padding.
                    val padding = DisplayMeasure.getInstance().scalePixelLength(5)
                    flashButton!!.textOn = " "
                    flashButton!!.textOff = " "
                    flashButton!!.compoundDrawablePadding = padding

                    if (flashButtonDrawable != null) {
                        flashButtonDrawable.setBounds(
                            padding, 0,
                            padding + flashButtonDrawable.intrinsicWidth,
                            flashButtonDrawable.intrinsicHeight
                        )
                    }
                }

                flashButton!!.setCompoundDrawables(flashButtonDrawable, null, null, null)
                flashButton!!.setTextColor(InformationTextColor)
                flashButton!!.setOnCheckedChangeListener(this.flashButtonCheckedChange)
                handler = null
                hasSurface = false

                and16Interface(findViewById<View?>(R.id.main_scanner_layout) as LinearLayout?)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                finish()
            }
        } else {  //start SplashScreenActivity (stop current actvity)
            val intent = Intent(waproMobileApplication, SplashScreenActivity::class.java)
            // NEW_TASK is needed because the activity is started from the application context and
            // not from this activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            checkNotNull(waproMobileApplication).startActivity(intent)
            finish()
        }
    }

    /**
     * From API level 35 the layout is padded by the system bar insets. The listener is set on
     * mainView, so v is the same view: the first setPadding applies top and bottom, and the second
     * keeps those values and adds left and right, so all four sides end up inset. Returning
     * CONSUMED stops child views from receiving the insets again.
     */
    private fun and16Interface(mainView: View?){

        if(Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(checkNotNull(mainView)) { v, windowInsets ->
                val insets =
                    windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
                        .toPlatformInsets()

                mainView.setPadding(
                    mainView.paddingLeft,
                    insets.top,
                    mainView.paddingRight,
                    insets.bottom
                )

                v.setPadding(
                    insets.left,
                    v.paddingTop,
                    insets.right,
                    v.paddingBottom
                )

                WindowInsetsCompat.CONSUMED
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // If the portrait preference was changed, for example on the configuration screen, the
        // scanner closes with result 3 so the caller can reopen it in the new orientation.
        val capturePortrait = !checkNotNull(appConfigurationPref).getValue("preferences_camera_portrait", false)

        if (cameraPortrait != capturePortrait) {
            // Orientation setting changed while the scanner was open
            setResult(3, Intent())
            finish()
            return
        }
        startCamera()
    }

    protected override fun onPause() {
        stopCamera()
        super.onPause()
    }

    private fun startCamera() {
        // Result 2 is the default outcome for any exit that does not reach handleDecode.
        setResult(2)
        // The CameraManager is created once per activity and handed to the viewfinder, so both
        // draw on the same camera state across pause and resume.
        if (cameraManager == null) {
            val manager = CameraManager(application, cameraPortrait)
            cameraManager = manager
            checkNotNull(viewfinderView).setCameraManager(manager)
        }

        val manager = checkNotNull(cameraManager)
        // The toggle is usable only when the camera reports a flash.
        checkNotNull(flashButton).setEnabled(manager.hasFlash())

        val finder = checkNotNull(viewfinderView)
        finder.setOk(false)
        finder.setEnabled(true)

        val surfaceHolder = checkNotNull(surfaceView).holder
        if (hasSurface) {
            initCamera(checkNotNull(surfaceHolder))
        } else {
            // With no surface yet, the camera opens later through surfaceCreated.
            surfaceHolder.addCallback(this)
        }
    }

    private fun stopCamera() {
        val captureHandler = handler
        if (captureHandler != null) {
            // The handler is quit synchronously and cleared, so the next initCamera builds a new
            // one.
            captureHandler.quitSynchronously()
            handler = null
        }

        checkNotNull(cameraManager).closeDriver()
        checkNotNull(viewfinderView).setEnabled(false)

        inScanMode = false
        // The surface callback is removed only when it was registered, which is the case where
        // startCamera found no surface.
        if (!hasSurface) {
            val surfaceHolder = checkNotNull(surfaceView).holder
            surfaceHolder.removeCallback(this)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // The camera and focus keys are consumed so that they do nothing while the scanner is
            // shown.
            KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_FOCUS -> return true
        }
        return super.onKeyDown(keyCode, event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While scanning, back closes the activity; otherwise the camera is restarted through
        // onResume.
        if (inScanMode) {
            finish()
        } else {
            onResume()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        // The guard keeps a repeated callback from opening the camera twice.
        if (!hasSurface) {
            hasSurface = true
            initCamera(holder)
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        hasSurface = false
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Do nothing on surface change
    }

    override fun getViewfinderView(): ViewfinderView? {
        return viewfinderView
    }

    override fun getHandler(): Handler? {
        return handler
    }

    override fun getCameraManager(): CameraManager? {
        return cameraManager
    }

    /**
     * Needs a CameraManager created by startCamera; any failure is reported and leaves inScanMode
     * false.
     */
    protected fun initCamera(surfaceHolder: SurfaceHolder) {
        try {
            val manager = checkNotNull(cameraManager)
            manager.openDriver(surfaceHolder)
            val button = checkNotNull(flashButton)

            if (manager.hasFlash()) {
                if (checkConfigurationFlashOn) {
                    checkConfigurationFlashOn = false
                    flashOn = checkNotNull(appConfigurationPref).getValue("preferences_front_light", false)
                }

                // When setChecked changes the toggle, it fires flashButtonCheckedChange, which
                // restarts the camera once with the same flashOn value. The handler == null check
                // below then keeps the outer call from creating a second handler.
                if (manager.setFlashOn(flashOn)) {
                    button.setChecked(flashOn)
                } else {
                    // The toast shows only when the flash was wanted but could not be turned on,
                    // and the toggle is then reset to off.
                    if (flashOn) {
                        val toast = Toast.makeText(applicationContext, resources.getString(R.string.noFlightComm), Toast.LENGTH_SHORT)
                        toast.show()
                    }
                    button.setChecked(false)
                }
            } else {
                button.setChecked(false)
            }

            if (handler == null) {
                handler = CaptureActivityHandler(this, decodeFormats, characterSet, cameraManager)
            }

            inScanMode = true
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Called with a decoded result. The viewfinder is marked as successful and the camera is
     * stopped before the result is parsed.
     */
    override fun handleDecode(rawResult: Result, barcode: Bitmap) {
        checkNotNull(viewfinderView).setOk(true)
        onPause()

        // ResultParser classifies the raw text, and displayResult gives its display form. The
        // format enum goes in the extras as a serializable value, and result code 1 tells the
        // caller that a barcode was read.
        val result: ParsedResult = ResultParser.parseResult(rawResult)
        val barcodeId = result.displayResult
        val barcodeFormat = rawResult.barcodeFormat

        val intent = Intent()
        intent.putExtra("BarcodeId", barcodeId)
        intent.putExtra("BarcodeFormat", barcodeFormat)
        setResult(1, intent)
        finish()
    }

    override fun drawViewfinder() {
        checkNotNull(viewfinderView).drawViewfinder()
    }

    /**
     * Restarting the camera is how the new flash state reaches the hardware, through initCamera's
     * setFlashOn.
     */
    private fun cameraFlashOn(turnOn: Boolean) {
        flashOn = turnOn
        stopCamera()
        startCamera()
    }

    /**
     * The menu is cleared and rebuilt each time it is prepared, so the single settings item is
     * never added twice.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        var drawable: Drawable?

        menu.clear()

        drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ico_settings_double, null)
        var item = menu.add(0, 0, 0, R.string.AppSettings)
        item.setIcon(drawable)
        item.setOnMenuItemClickListener(menuConfigurationClickedListener)

        return true
    }

    /**
     * The EntityData with "Tab" set to 3 is stored under the Configuration window key before that
     * window starts, so it is ready when the window opens.
     */
    private fun showConfiguration() {
        val data = EntityData()
        data.setValue(Entity(EntityType.Parameter.value), "Tab", 3)
        checkNotNull(waproMobileApplication).addContainerData(
            WindowType.Configuration.value,
            data
        )
        checkNotNull(waproMobileApplication).startActivity(WindowType.Configuration)
    }

    companion object {
        private var TitleBarBackground: ShapeDrawable? = null
        private val InformationTextColor = Color.rgb(0, 0, 0)
        private val InformationTextSize = 12f
        private val InformationMarkTextColor = Color.rgb(112, 193, 255)
        private val TitleBarStartGradientColor = Color.rgb(104, 123, 149)
        private val TitleBarEndGradientColor = Color.rgb(29, 58, 98)
        private val TitleBarColor = Color.rgb(11, 42, 85)

        /**
         * Titles and messages come from Dictionary by key, with the Polish text passed alongside
         * each key.
         */
        private val TitleText: String = Dictionary.getInstance().translate(
            "a22c5312-a3c5-41b8-886d-80ed54e8fbfc", "Czytnik",
            ContextType.UserMessage
        )

        private val InformationText: CharSequence

        /**
         * The hint is built once when the class loads. It has three looked-up parts, and the
         * middle part is drawn bold, at the hint size, in InformationMarkTextColor.
         */
        init {
            val builder = SpannableStringBuilder()

            builder.append(
                Dictionary.getInstance().translate(
                    "576bf49c-d688-4dce-9840-60441eb643ea",
                    "Kod zostanie rozpoznany", ContextType.UserMessage
                )
            )

            builder.append(
                SpannableTextUtils.createFormatedText(
                    Dictionary.getInstance().translate(
                        "06f6ad9d-1e1b-422b-94ee-850b9287c98a", " automatycznie ",
                        ContextType.UserMessage
                    ),
                    InformationMarkTextColor,
                    InformationTextSize,
                    Typeface.BOLD
                )
            )

            builder.append(
                Dictionary.getInstance().translate(
                    "1768d586-3d8d-46ad-9adf-82e730219351",
                    "po umieszczeniu go w centralnej części kadru.",
                    ContextType.UserMessage
                )
            )

            InformationText = builder
        }
    }
}
