/*
 * Gives the app's activities a shared abstract base. It applies the saved UI language, sends the
 * user to the splash screen when the application is not initialized, and registers the activity
 * with the application under the "windowId" extra until onDestroy removes it. Back and search keys
 * go to listener lists, and the options menu is rebuilt from IMenuSupport views in the content
 * tree. Barcode hardware uses a static reader that each activity claims in onResume and releases
 * in onPause. A Handler timer checks heap usage between onStart and onStop.
 */
package pl.zallatia.android.wapromobile.activity

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.FontManager
import ZallaTia.Common.IActivity
import ZallaTia.Common.OnActivityResult
import ZallaTia.Common.OnActivityStateChanged
import ZallaTia.Common.OnBackButtonPressed
import ZallaTia.Common.OnOrientationChanged
import ZallaTia.Common.OnSearchButtonPressed
import ZallaTia.Common.RefreshManager
import ZallaTia.Common.Validation.IBindingSupport
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Dialog.Dialog
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.IApplication
import ZallaTia.Controls.IMenuSupport

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RectShape
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.honeywell.aidc.AidcManager
import com.honeywell.aidc.BarcodeFailureEvent
import com.honeywell.aidc.BarcodeReadEvent
import com.honeywell.aidc.BarcodeReader
import com.honeywell.aidc.ScannerUnavailableException
import com.honeywell.aidc.TriggerStateChangeEvent
import com.honeywell.aidc.UnsupportedPropertyException

import java.util.LinkedList
import java.util.Locale

import kotlin.jvm.JvmStatic

import pl.zallatia.android.opt.presentation.shared.DataTask
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.common.LoginActivity
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.activity.common.SplashScreenActivity
import pl.zallatia.android.wapromobile.activity.document.BaseListDocumentActivity
import pl.zallatia.android.wapromobile.barcodescanner.BarcodeBroadcastReceiver
import pl.zallatia.android.wapromobile.barcodescanner.BarcodeScannerConfiguration
import pl.zallatia.android.wapromobile.entity.gps.GpsSupportProcessor
import pl.zallatia.android.wapromobile.utils.CustomColor
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager

/**
 * Implements IActivity for the ZallaTia controls and is registered as barcode and trigger listener
 * on the reader that activeHoneywellReader creates.
 */
abstract class BaseActivity : AppCompatActivity(), IActivity, BarcodeReader.BarcodeListener,
    BarcodeReader.TriggerListener {
    private var _activityResult: OnActivityResult? = null
    private var _activityStateChanged: OnActivityStateChanged? = null
    @JvmField
    protected var _askDialog: MessageDialog? = null
    /**
     * Built in onCreate before the splash redirect can return early. onPause, onResume, onDestroy
     * and registerReceiver dereference it with !!, so they rely on onCreate having run.
     */
    private var _barcodeScannerConf: BarcodeScannerConfiguration? = null
    private var _commandContainerId = 0
    @JvmField
    protected var _contentView: View? = null
    @JvmField
    protected var _hideHomeMenuItem = false
    @JvmField
    protected var _ignoreBackKey = false
    @JvmField
    protected var _lastOrientation = 0
    /**
     * Set from the "loadBackground" extra. While true, the window background is swapped to the
     * landscape or portrait drawable when onCreate runs and whenever the orientation changes.
     */
    private var _loadBackgroundDrawable = false
    private var _onOrientationChanged: OnOrientationChanged? = null
    @JvmField
    protected var _openMenuButton: Button? = null
    private var _pManager: SharedPreferencesManager? = null
    @JvmField
    protected var _simpleDialog: MessageDialog? = null
    @JvmField
    protected var _success = false
    @JvmField
    protected var _title: String? = null
    @JvmField
    var _titleBar: View? = null
    /**
     * Starts at 0, which equals View.VISIBLE. It only takes effect once createTitleBarBackground
     * has found a title bar view.
     */
    private var _titleBarVisibility = 0
    /**
     * This class only ever assigns 0 to it, in onCreate.
     */
    private var _uniqueCommandContainerId = 0
    @JvmField
    protected var _uniqueContainerId = 0
    /**
     * Tick counter for timerLowMemoryTask. The task runs every 500 ms and does the heap check only
     * when the counter is already 1, so a check happens every second tick, about once a second.
     */
    private var currentTime = 0
    private var isMarshMallow = false
    /**
     * The AIDC manager and the reader this activity created itself. They are kept apart from the
     * static barcodeReader so that onResume can put this activity's reader back in the static slot
     * and onDestroy closes only what this instance opened.
     */
    private var managerAidc: AidcManager? = null
    private var ownBarcodeReader: BarcodeReader? = null
    /**
     * Stays null unless setupG2WVersionAndModel matched the device model. A non-null value routes
     * key events through onKeyDownG2W and onKeyUpG2W.
     */
    private var modelType: Int? = null
    var popup: PopupMenu? = null
    private var timerLowMemoryHandler: Handler? = null

    /**
     * -1 until onCreate resets it to 0.
     */
    private var _containerBaseViewId = -1

    /**
     * Last warning text shown. A toast is skipped when the new text equals it, so an unchanged
     * percentage does not toast every second.
     */
    private var oldMessage = ""

    /**
     * Cleared in onPause and set again in onResume, but only while an OnActivityStateChanged
     * listener is registered.
     */
    private var taskCanDoWork = true

    private val tasks: MutableList<DataTask> = ArrayList()

    /**
     * Finishes the activity when used heap (total minus free) is within 6 MiB of maxMemory. Within
     * 12 MiB or 18 MiB it shows a percentage toast. Worked example with maxMemory 256 MiB: the
     * limits are 250, 244 and 238 MiB. Using 246 MiB falls in the 12 MiB band and shows
     * 100*246/256 = 96 by integer division. Using 240 MiB falls in the 18 MiB band and shows 93
     * with the other text color. Using 230 MiB gives an empty message and no toast.
     */
    private val timerLowMemoryTask: Runnable = object : Runnable {
        override fun run() {
            // This color is kept for the critical and the 12 MiB messages; only the 18 MiB band
            // replaces it.
            var textColorResource = -0x10000
            var isCritical = true
            if (currentTime < 1) {
                currentTime++
            } else {
                currentTime = 0
                val rt = Runtime.getRuntime()
                val maxMemory = rt.maxMemory()
                val useMemory = rt.totalMemory() - rt.freeMemory()
                val message: String
                if (useMemory > maxMemory - 6 * 1024 * 1024) {
                    // finish() is called before the toast is built, so the critical toast appears
                    // while the activity is already closing.
                    finish()
                    message = resources.getString(R.string.CRITICAL_MEMORY_MSG)
                } else {
                    if (useMemory > maxMemory - 2 * 6 * 1024 * 1024) {
                        message = String.format(resources.getString(R.string.LOW_MEMORY_MESSAGE), 100 * useMemory / maxMemory)
                    } else if (useMemory > maxMemory - 3 * 6 * 1024 * 1024) {
                        message = String.format(resources.getString(R.string.LOW_MEMORY_MESSAGE), 100 * useMemory / maxMemory)
                        textColorResource = -0x100
                    } else {
                        // An empty message leaves oldMessage unchanged. So if usage drops and
                        // later returns to the same band with the same percentage, no new toast
                        // appears.
                        message = ""
                    }
                    isCritical = false
                }

                if (message.isNotEmpty() && message != oldMessage) {
                    val ss = SpannableString(message)
                    ss.setSpan(StyleSpan(Typeface.NORMAL), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    ss.setSpan(ForegroundColorSpan(textColorResource), 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val sizeSpan = RelativeSizeSpan(1.2f)
                    ss.setSpan(sizeSpan, 0, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The critical case uses the long toast duration; the low-memory bands use the
                    // short one.
                    Toast.makeText(baseContext, ss, if (isCritical) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
                    System.gc()
                    // the activity is already finishing, so the timer is not scheduled again
                    if (isCritical) {
                        return
                    }
                    oldMessage = message
                }
            }
            // Reschedules itself every 500 ms. The loop runs until onStop removes the callback or
            // the critical branch returns above.
            timerLowMemoryHandler!!.postDelayed(this, 500)
        }
    }

    /**
     * Request codes matched in onRequestPermissionsResult. They are mutable fields, so a subclass
     * that changes one also changes which branch the handler takes for it.
     */
    @JvmField
    protected var REQUEST_CAMERA = 10011

    @JvmField
    protected var REQUEST_CAMERA_SURVEY = 10022

    @JvmField
    protected var REQUEST_CALL_PHONE_CUSTOMER_CONTACT = 10033

    @JvmField
    protected var REQUEST_LOCATION_CUSTOMER_ADDRESS_ON_CLICK = 10044

    @JvmField
    protected var REQUEST_LOCATION_CUSTOMER_ADDRESS_WithConfirmation = 10045

    @JvmField
    protected var REQUEST_LOCATION_CUSTOMER_ADDRESS_WithoutConfirmation = 10046

    @JvmField
    protected var REQUEST_PRINT_WRITE_EXTERNAL_STORAGE = 10055

    @JvmField
    protected var REQUEST_EMAIL_WRITE_EXTERNAL_STORAGE = 10056

    @JvmField
    protected var REQUEST_WRITE_EXTERNAL_STORAGE = 10061

    @JvmField
    protected var REQUEST_READ_EXTERNAL_STORAGE = 10062

    @JvmField
    protected var REQUEST_MICROPHONE = 10063

    /**
     * Used as the positive button of the permission dialog. It opens this package's app-details
     * settings screen in a new task so the user can grant the permission by hand.
     */
    private val _yesClick = OnClickListener {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:"
                    + packageName)
        )
        intent.addCategory(Intent.CATEGORY_DEFAULT)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        true
    }
    /**
     * Negative button of the same dialog. It only returns true.
     */
    private val _noClick = OnClickListener {
        true
    }

    /**
     * Listeners are asked in the order they were added. The first one that returns true stops the
     * walk in handleBackKey.
     */
    @JvmField
    protected val _backButtonPressedList: MutableList<OnBackButtonPressed> = ArrayList()

    private val _searchButtonPressedList: MutableList<OnSearchButtonPressed> = ArrayList()

    private val _dialogs = LinkedList<Dialog>()

    /**
     * Every access in this class locks on the list itself, so clearGpsSupportList cannot iterate
     * while addGpsSupport or removeGpsSupport changes it.
     */
    private val _gpsSupportProcessorList: MutableList<GpsSupportProcessor> = ArrayList()

    /**
     * Builds a new map on each read. activeHoneywellReader applies it once, after both listeners
     * are registered. Subclasses override this getter to change which symbologies and decoder
     * settings the reader gets.
     */
    open val honeywellScannerProperties: Map<String, Any>
        get() {
            val properties: MutableMap<String, Any> = HashMap()

            properties["DEC_CODE128_ENABLED"] = true
            properties["DEC_GS1_128_ENABLED"] = true

            properties["DEC_QR_ENABLED"] = true

            properties["DEC_CODE39_ENABLED"] = true
            properties["DEC_DATAMATRIX_ENABLED"] = true

            properties["DEC_UPCA_ENABLE"] = true

            properties["DEC_EAN13_ENABLED"] = true
            properties["DEC_EAN13_CHECK_DIGIT_TRANSMIT"] = true

            properties["DEC_AZTEC_ENABLED"] = false

            properties["DEC_CODABAR_ENABLED"] = false

            properties["DEC_I25_ENABLED"] = false

            properties["DEC_PDF417_ENABLED"] = false

            properties["DEC_CODE39_MAX_LENGTH"] = 10

            properties["DEC_WINDOW_MODE"] = true

            properties["NTF_BAD_READ_ENABLED"] = true

            properties["DEC_DECODER_TIMEOUT"] = 400
            return properties
        }

    /**
     * AidcManager.create answers through a callback, so the reader exists only after that callback
     * runs, not when this method returns. A failure in createBarcodeReader is swallowed, and the
     * null check then decides whether listeners and properties are applied.
     */
    open fun activeHoneywellReader() {
        AidcManager.create(this@BaseActivity) { manager ->
            managerAidc = manager
            try {
                // The new reader replaces the static shared reader and is also kept as
                // ownBarcodeReader. That lets onResume restore it and onDestroy close it.
                barcodeReader = managerAidc!!.createBarcodeReader()
                ownBarcodeReader = barcodeReader
            } catch (e: Exception) {
            }

            if (barcodeReader != null) {
                // register bar code event listener
                barcodeReader!!.addBarcodeListener(this@BaseActivity)
                try {
                    // set the trigger mode to auto control
                    barcodeReader!!.setProperty("TRIG_CONTROL_MODE", "autoControl")
                } catch (e: UnsupportedPropertyException) {
                }
                // register trigger state change listener
                barcodeReader!!.addTriggerListener(this@BaseActivity)

                // set the current properties
                barcodeReader!!.setProperties(honeywellScannerProperties)
            }
        }
    }

    /**
     * Tasks stay in this list until onDestroyTasks, or until onResumeTasks finds them all
     * completed. The three task helpers below are not called from this class's own lifecycle
     * callbacks, so the caller must run them.
     */
    open fun addTask(task: DataTask) {
        tasks.add(task)
    }

    /**
     * Hides progress and cancels every task, passing true to cancel, then empties the list so the
     * tasks are not touched again.
     */
    open fun onDestroyTasks() {
        for (task in tasks) {
            task.hideProgess()
            task.cancel(true)
        }
        tasks.clear()
    }

    open fun onPauseTasks() {
        for (task in tasks) {
            task.hideProgess()
        }
    }

    /**
     * Shows progress again for each task whose job is not complete. The list is cleared only when
     * every task is complete. If one task is still running, the completed ones stay in the list as
     * well. An empty list counts as finished.
     */
    open fun onResumeTasks() {
        var isFinish = true
        for (task in tasks) {
            if (!task.isJobCompleted()) {
                task.showProgress()
                isFinish = false
            }
        }
        if (isFinish) {
            tasks.clear()
        }
    }

    /**
     * Method changes image of application's background/
     *
     * @param inType determinates orientation on what application works.
     */
    private fun changeBackground(inType: Int) {
        // Any orientation other than landscape, including undefined, gets the vertical drawable.
        val backgroundDrawable: Drawable?
        val res = resources
        backgroundDrawable = if (inType == Configuration.ORIENTATION_LANDSCAPE) ResourcesCompat.getDrawable(res, R.drawable.backgroundh, null) else ResourcesCompat.getDrawable(res, R.drawable.backgroundv, null)
        window.setBackgroundDrawable(backgroundDrawable)
    }

    /**
     * The gradient runs top to bottom over the given height. The colors at positions 0 and .5
     * blend the start color into the end color over the upper half. The repeated .5 stop makes a
     * hard jump to _titleBarColor, which fills the lower half. With height 48 the blend covers 0
     * to 24 px and the solid color covers 24 to 48 px. CLAMP keeps the edge colors past the ends.
     */
    private fun getGradient(titleBarHeight: Int): ShapeDrawable {
        val gradient: Shader?
        val alphas = intArrayOf(_titleBarStartGradientColor, _titleBarEndGradientColor, _titleBarColor, _titleBarColor)
        val positions = floatArrayOf(0f, .5f, .5f, 1f)
        gradient = LinearGradient(0f, 0f, 0f, titleBarHeight.toFloat(), alphas, positions, Shader.TileMode.CLAMP)
        val sd = ShapeDrawable(RectShape())
        sd.paint.setShader(gradient)
        return sd
    }

    private fun createTitleBarBackground() {
        // Looks for the platform title TextView. When the window has none, nothing is styled and
        // _titleBar stays null, so showTitle has no effect.
        val titleView = window.findViewById<TextView>(android.R.id.title)
        if (titleView != null) {
            val titleBarTextView = titleView
            titleBarTextView.typeface = FontManager.getInstance().getBoldFont()
            titleBarTextView.textSize = TitleBarTextFontSize
            titleBarTextView.ellipsize = TextUtils.TruncateAt.END
            titleBarTextView.setSingleLine()

            val titleBarTemp = titleBarTextView.parent
            if (titleBarTemp is View) {
                _titleBar = titleBarTemp
                // The background is set inside post because the parent's height is read when the
                // posted action runs, not at this point in onCreate.
                _titleBar!!.post {
                    _titleBar!!.setBackgroundDrawable(getGradient(_titleBar!!.height))
                }
            }
        }
    }

    /**
     * Only sets the window's soft input mode, so the change takes effect through the window's
     * input state, not by showing or hiding the keyboard directly.
     */
    open fun showKeyboard(show: Boolean) {
        if (show) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        }
    }

    /**
     * Returns container's id of the activity what corresponds with the screen's id.
     *
     * <WARNING>
     * This method cannot be used for list with two kinds containers
     * In this case use getUniqueContainerId method to get unique id
    </WARNING> */
    override fun getContainerId(): Int {
        ExceptionHandler.handleException(null)
        return 0
    }

    /**
     * Returns window id for glass view.
     */
    override fun getContainerBaseViewId(): Int {
        return _containerBaseViewId
    }

    /**
     * Method returns unique identifier of the container to allow better determine relation between activity and window.
     */
    override fun getUniqueContainerId(): Int {
        return _uniqueContainerId
    }

    /**
     * Method returns unique identifier of the tab host container to allow behavior actions to determine what tab is selected.
     */
    override fun getUniqueCommandContainerId(): Int {
        return _uniqueCommandContainerId
    }

    /**
     * Base view for controls in the activity
     */
    override fun getContentView(): View? {
        return _contentView
    }

    /**
     * All three setContentView overrides store the view in _contentView, which is the root used by
     * menus, bindings and getContentView, and apply and16Interface. This one adjusts insets before
     * calling super; the single-View overload does it after super.
     */
    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        view?.let { and16Interface(view) }
        _contentView = view
        super.setContentView(view, params)
    }

    override fun setContentView(layoutResID: Int) {
        // Inflating with a null parent ignores the XML root's layout_* attributes.
        // super.setContentView(View) then fills the window. Calling super here does not re-enter
        // this class's setContentView(View), so the insets listener is attached once.
        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        _contentView = inflater.inflate(layoutResID, null)
        and16Interface(_contentView)
        super.setContentView(_contentView!!)
    }

    /**
     * Only on API 35 and above. It turns off decor fitting, asks for dark status-bar icons, and
     * pads the view by the system bar insets, consuming them so children do not get them again.
     * The listener is on the same view, so both setPadding calls hit one view: first top and
     * bottom, then left and right. With a 24 px status bar, a 48 px navigation bar and no side
     * insets, the padding becomes (0, 24, 0, 48), replacing the layout's own padding on all four
     * sides.
     */
    open fun and16Interface(view: View?) {
        view?.let {
            if (Build.VERSION.SDK_INT >= 35) {
                window?.let { window ->
                    WindowCompat.setDecorFitsSystemWindows(window, false)
                    WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = true
                    ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
                        val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets()
                        view?.let { view.setPadding(view.paddingLeft, systemBarsInsets.top, view.paddingRight, systemBarsInsets.bottom) }
                        v.setPadding(systemBarsInsets.left, v.paddingTop, systemBarsInsets.right, v.paddingBottom)
                        WindowInsetsCompat.CONSUMED
                    }
                }
            }
        }
    }

    /**
     * Type of orientation.
     */
    override fun getOrientation(): Int {
        return _lastOrientation
    }

    /**
     * Callbacks fire only when the orientation really differs from the last value.
     * _lastOrientation is updated in either case, so getOrientation always reports the latest
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        if (orientation != _lastOrientation) {
            if (_loadBackgroundDrawable) {
                changeBackground(orientation)
            }
            if (_onOrientationChanged != null) {
                _onOrientationChanged!!.orientationChanged(orientation)
            }
        }
        _lastOrientation = orientation
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<AppCompatActivity>.onCreate(savedInstanceState)
        // Reads the saved language from the "logData" preferences. 0 keeps the system locale.
        // Otherwise the code is mapped and applied to the default locale and the base resources.
        // For example, 3 gives "ua", which is replaced with "uk" before the Locale is built.
        _pManager = SharedPreferencesManager(applicationContext, "logData")
        val lang = _pManager!!.getInt("AppLangCode", 0)

        if (lang != 0) {
            val langStringCode = getLangStringCode(lang)
            val locale = Locale(if (langStringCode == "ua") "uk" else langStringCode)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            baseContext.resources.updateConfiguration(
                config, baseContext.resources.displayMetrics
            )
        }
        val context = Application.getInstance().application.applicationContext
        _barcodeScannerConf = BarcodeScannerConfiguration(context)

        // On API 33 and above, a back callback at overlay priority sends system back gestures
        // through onBackPressed, so the keyboard check and the back listeners still apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY) { onBackPressed() }
        }
        val application = getApplication() as WaproMobileApplication
        // Compares the exact runtime class, so only LoginActivity itself is let through. Every
        // other activity, including any subclass of LoginActivity, is replaced by the splash
        // screen while the application is uninitialized.
        if (!application.isInitialized() && javaClass != LoginActivity::class.java) {
            val intent = Intent(application, SplashScreenActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            application.startActivity(intent)
            finish()
            return
        }

        _commandContainerId = 0
        _uniqueCommandContainerId = 0
        _containerBaseViewId = 0
        val extras = intent.extras
        if (extras != null) {
            // requestWindowFeature has to come before content is set, so subclasses must call
            // super.onCreate before their own setContentView.
            if (extras.getBoolean("hideTitleBar", false)) {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
            }
            if (extras.getBoolean("showProgress", false)) {
                requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
            }
            if (extras.getBoolean("loadBackground", false)) {
                _loadBackgroundDrawable = true
            }

            // The id returned here is passed back to removeActivity in onDestroy. A missing
            // "windowId" extra reads as 0. Without any extras, _uniqueContainerId stays 0 and the
            // back key is not blocked.
            _uniqueContainerId = (applicationContext as WaproMobileApplication).addActivity(extras.getInt("windowId"), this)
            setIgnoreBackKey(extras.getBoolean("blockBackButton"))
        }
        _lastOrientation = this.resources.configuration.orientation
        val orientation = _lastOrientation
        if (_loadBackgroundDrawable) {
            changeBackground(orientation)
        }
        createTitleBarBackground()
        // Created last, so an activity that was redirected to the splash screen has no handler,
        // and onStart's ?. call skips the memory timer.
        timerLowMemoryHandler = Handler()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home/up item closes this activity instead of using parent navigation.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }

    open fun setDisplayHomeAsUpEnabled(show: Boolean) {
        val a = supportActionBar
        a?.let { a.setDisplayHomeAsUpEnabled(show) }
    }

    override fun onDestroy() {
        // Dialogs, the application registration and the reader are all torn down inside one try.
        // super.onDestroy sits in finally, so it runs even when a step throws. A failing step
        // skips the steps after it.
        try {
            _simpleDialog?.let { _simpleDialog!!.closeDialog() }
            _askDialog?.let { _askDialog!!.closeDialog() }
            (applicationContext as WaproMobileApplication).removeActivity(_uniqueContainerId, _success)
            // Only when UseReader is -6 are the listeners removed and the reader this activity
            // created closed. The static reader is cleared only if it still points to that reader,
            // so a reader set by another activity is kept.
            if (ownBarcodeReader != null && _barcodeScannerConf!!.UseReader != null) {
                if (_barcodeScannerConf!!.UseReader == -6) {
                    ownBarcodeReader!!.removeBarcodeListener(this)
                    ownBarcodeReader!!.removeTriggerListener(this)
                }
            }
            if (ownBarcodeReader != null && _barcodeScannerConf!!.UseReader != null) {
                if (_barcodeScannerConf!!.UseReader == -6) {
                    ownBarcodeReader!!.close()
                    if (barcodeReader === ownBarcodeReader) barcodeReader = null
                    ownBarcodeReader = null
                }
            }
            if (managerAidc != null && _barcodeScannerConf!!.UseReader != null) {
                if (_barcodeScannerConf!!.UseReader == -6) {
                    managerAidc!!.close()
                }
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        } finally {
            super.onDestroy()
        }
    }

    /**
     * The memory timer stops on every stop, not only on finish. _activityStateChanged.onStop runs
     * before doCleanup clears that listener.
     */
    override fun onStop() {
        super.onStop()
        timerLowMemoryHandler?.removeCallbacks(timerLowMemoryTask)
        if (isFinishing) {
            RefreshManager.getInstance().setActive(true)
        }
        _activityStateChanged?.onStop()
        if (isFinishing) {
            doCleanup()
        }
    }

    /**
     * When a scanner model was detected, the model handler runs first and its outcome is not used.
     * Normal processing continues afterwards either way.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var resultHandled = false
        if (modelType != null) {
            onKeyDownG2W(keyCode, event)
        }
        try {

            // Only the search key goes to the search listeners. Other keys, and a search key no
            // listener handled, go to the default handling.
            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                resultHandled = handleSearchKey()
            }
            if (!resultHandled) {
                return super.onKeyDown(keyCode, event)
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        return resultHandled
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // On a detected scanner model, every key-up is reported as handled after the model handler
        // runs, so the default onKeyUp is reached only through onKeyUpG2W.
        if (modelType != null) {
            onKeyUpG2W(keyCode, event)
            return true
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onBackPressed() {
        try {
            // When the soft keyboard looks open, the first back press only hides it. Otherwise
            // super.onBackPressed runs only when handleBackKey allows default handling.
            if (!isKeyboardOpen()) {
                if (handleBackKey()) {
                    super.onBackPressed()
                }
            } else {
                hideKeyboard(this@BaseActivity)
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Metohda obsługi klawisza szukaj.
     * @return True, jeśli naciśnięcie zostało obsłużone.
     */
    @Throws(Exception::class)
    private fun handleSearchKey(): Boolean {
        // The walk stops at the first listener that returns true, so later listeners are not
        // called for that press. With no listeners the key counts as unhandled.
        var resultHandled = false
        val iterator: Iterator<OnSearchButtonPressed> = _searchButtonPressedList.iterator()
        while (iterator.hasNext() && !resultHandled) {
            resultHandled = iterator.next().pressed()
        }
        return resultHandled
    }

    /**
     * Metohda obsługi klawisza wstecz.
     * @return True, jeśli naciśnięcie ma zostać obsłużone domyślnie.
     */
    @Throws(Exception::class)
    open fun handleBackKey(): Boolean {
        // Listeners are asked even when _ignoreBackKey is set. For example, with the back key
        // blocked and no listener handling it, the listeners are still called and the method
        // returns false, so no default back action runs.
        var result = true
        var resultHandled = false
        val iterator: Iterator<OnBackButtonPressed> = _backButtonPressedList.iterator()
        while (iterator.hasNext() && !resultHandled) {
            resultHandled = iterator.next().pressed()
        }
        if (resultHandled || _ignoreBackKey) {
            result = false
        }
        return result
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        _contentView = view
        and16Interface(view)
    }

    /**
     * Treats the keyboard as open when the part of the root view below the visible frame is more
     * than 15% of its height. With a root of 2000 px, a visible bottom of 1200 leaves 800 > 300,
     * so it counts as open. A 100 px navigation strip stays below the limit.
     */
    protected open fun isKeyboardOpen(): Boolean {
        val rootView = window.decorView.rootView

        val r = Rect()
        rootView.getWindowVisibleDisplayFrame(r)

        val screenHeight = rootView.height
        val keypadHeight = screenHeight - r.bottom

        return keypadHeight > screenHeight * 0.15
    }

    /**
     * Set new value of _ignoreBackKey
     */
    override fun setIgnoreBackKey(value: Boolean) {
        _ignoreBackKey = value
    }

    /**
     * Set new work of handler of orientation changed event.
     */
    override fun setOnOrientationChanged(onOrientationChanged: OnOrientationChanged) {
        _onOrientationChanged = onOrientationChanged
    }

    /**
     * Sets title for window
     */
    override fun setWindowTitle(title: String?) {
        // Stores the title and sets the window title color before the text.
        _title = title
        val fontColor = CustomColor.WindowTitleColor
        setTitleColor(fontColor)
        this.setTitle(_title)
    }

    override fun setSubtitle(title: String) {
        val actionBar = supportActionBar
        actionBar?.subtitle = title
    }

    override fun showToast(message: String?) {
        Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    }

    override fun getResources(): Resources {
        return super.getResources()
    }

    /**
     * Add button to handle click event on icon of the setting
     */
    @Deprecated("Deprecated")
    protected open fun AddSpecialMenuButton(baseLayout: RelativeLayout) {
        // The overloads without drawables use the transparent menu icon for the normal state and
        // the blue icon for pressed, with -1 for focused, so no focused state is added. Without
        // margins they use 40 and 30 before scaling.
        AddSpecialMenuButton(
            baseLayout,
            40,
            30,
            R.drawable.ico_menu_blue_64x64_transparent,
            R.drawable.ico_menu_blue_64x64,
            -1
        )
    }

    /**
     * Add button to handle click event on icon of the setting
     *
     * @param topMargin Top margin of control
     * @param rightMargin Right margin of control
     */
    @Deprecated("Deprecated")
    protected open fun AddSpecialMenuButton(
        baseLayout: RelativeLayout,
        topMargin: Int,
        rightMargin: Int
    ) {
        AddSpecialMenuButton(
            baseLayout, topMargin, rightMargin, R.drawable.ico_menu_blue_64x64_transparent, R.drawable.ico_menu_blue_64x64, -1
        )
    }

    /**
     * Add button to handle click event on icon of the setting
     */
    @Deprecated("Deprecated")
    protected open fun AddSpecialMenuButton(
        baseLayout: RelativeLayout,
        topMargin: Int,
        rightMargin: Int,
        forceUsePopup: Boolean
    ) {
        // The tag is set after the six-argument overload runs, because that overload always resets
        // the tag to false.
        AddSpecialMenuButton(
            baseLayout, topMargin, rightMargin, R.drawable.ico_menu_blue_64x64_transparent, R.drawable.ico_menu_blue_64x64, -1
        )
        _openMenuButton!!.setTag(forceUsePopup)
    }

    /**
     * Uses the default 40 and 30 margins with the caller's state drawables.
     */
    @Deprecated("Deprecated")
    protected open fun AddSpecialMenuButton(
        baseLayout: RelativeLayout,
        resID_normal: Int,
        resID_pressed: Int,
        resID_focused: Int
    ) {
        AddSpecialMenuButton(baseLayout, 40, 30, resID_normal, resID_pressed, resID_focused)
    }

    /**
     * Add button to handle click event on icon of the setting
     */
    @Deprecated("Deprecated")
    protected open fun AddSpecialMenuButton(
        baseLayout: RelativeLayout,
        topMargin: Int,
        rightMargin: Int,
        resID_normal: Int,
        resID_pressed: Int,
        resID_focused: Int
    ) {
        // Margins go through DisplayMeasure scaling, and the button is pinned to the parent's
        // top-right corner. The PopupMenu is anchored to this button, and showPopupMenu requires
        // it, so only activities that called one of these overloads can take the popup path.
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = DisplayMeasure.getInstance().scalePixelLength(topMargin)
        params.rightMargin = DisplayMeasure.getInstance().scalePixelLength(rightMargin)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        _openMenuButton = Button(this)
        // tag tells whether the popup menu is forced
        _openMenuButton!!.setTag(false)
        _openMenuButton!!.layoutParams = params
        // add state list drawable
        _openMenuButton!!.background = getStateListDrawable(
            resID_normal,
            resID_pressed,
            resID_focused
        )

        _openMenuButton!!.setOnClickListener { showPopupMenu() }
        popup = PopupMenu(this, _openMenuButton)
        baseLayout.addView(_openMenuButton)
    }

    /**
     * The parameters are drawable resource ids despite their names, and -1 skips a state. Order
     * matters because the drawable uses the first state that matches. Pressed is checked before
     * focused, and the empty state set added last matches any state, so it serves as the normal
     * fallback.
     */
    protected open fun getStateListDrawable(
        normalColor: Int,
        pressedColor: Int,
        focusedColor: Int
    ): StateListDrawable {
        val sld = StateListDrawable()
        if (pressedColor != -1) {
            sld.addState(
                intArrayOf(android.R.attr.state_pressed),
                ResourcesCompat.getDrawable(resources, pressedColor, null)
            )
        }
        if (focusedColor != -1) {
            sld.addState(
                intArrayOf(android.R.attr.state_focused),
                ResourcesCompat.getDrawable(resources, focusedColor, null)
            )
        }
        sld.addState(intArrayOf(), ResourcesCompat.getDrawable(resources, normalColor, null))
        return sld
    }

    @Deprecated("Deprecated")
    open fun showPopupMenu() {
        // Uses the popup when the button's tag forces it, or for every BaseListDocumentActivity.
        // The popup menu is filled by the same onPrepareOptionsMenu that builds the options menu,
        // then icons are moved into the titles before it is shown.
        var forcePopup = _openMenuButton?.tag as? Boolean ?: false
        if (forcePopup || this is BaseListDocumentActivity) {
            val menu = popup!!.menu
            onPrepareOptionsMenu(menu)
            insertMenuItemIcons(this, popup!!)
            popup!!.show()
        } else {
            showOptionsMenu()
        }
    }

    /**
     * Shows the overflow of the first Toolbar found depth-first in the decor view. With no
     * Toolbar, nothing opens. showOptionsMenu calls super.openOptionsMenu directly and does not go
     * through this search.
     */
    override fun openOptionsMenu() {
        var group: ViewGroup? = findActionBar(window.decorView)

        if (group is Toolbar) {
            group!!.showOverflowMenu()
        }

    }

    // Hack to ensure the options menu is always of type list style (and not grid style)
    open fun showOptionsMenu() {
        val configuration = this.resources.configuration
        // Masks out the screen size class. When it is above LARGE, the shared Configuration object
        // is set to LARGE only while the menu opens and then restored, so other readers of that
        // configuration see the original value afterwards.
        if (configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            val originalScreenLayout = configuration.screenLayout
            configuration.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE
            super.openOptionsMenu()
            configuration.screenLayout = originalScreenLayout
        } else {
            super.openOptionsMenu()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result decides the branch. An empty result array takes the granted
        // branch, but each granted case there checks for a non-empty array first, so nothing
        // happens for it.
        if (grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CAMERA) {

                if (grantResults.isNotEmpty()) {
                    (applicationContext as IApplication).showBarcodeScanner(this)
                }
            } else if (requestCode == REQUEST_CAMERA_SURVEY) {
                // Survey camera requests expect two results. The activity closes when the first is
                // granted and the second is denied.
                if (grantResults.size == 2 && grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    finish()
                }
            } else if (requestCode == REQUEST_CALL_PHONE_CUSTOMER_CONTACT) {
                if (grantResults.isNotEmpty()) {
                    finish()
                }
            } else if (requestCode == REQUEST_LOCATION_CUSTOMER_ADDRESS_WithoutConfirmation) {
                if (grantResults.isNotEmpty()) {
                    showToast(this.resources.getString(R.string.par54Change))
                }
            }
        } else {
            // Each denied request code picks one explanation text. A code not listed leaves msg
            // empty, so no dialog appears. For example, a denied REQUEST_MICROPHONE shows the
            // prefix text, the microphone text and the settings question, with _yesClick leading
            // to app settings.
            var msg = ""
            if (requestCode == REQUEST_CAMERA) {
                msg = this.resources.getString(R.string.MsgPerm1)
            }
            if (requestCode == REQUEST_CAMERA_SURVEY) {
                msg = this.resources.getString(R.string.MsgPerm1)
            }
            if (requestCode == REQUEST_CALL_PHONE_CUSTOMER_CONTACT) {
                msg = this.resources.getString(R.string.MsgPermPhone)
            }
            if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE ||
                requestCode == REQUEST_READ_EXTERNAL_STORAGE
            ) {
                msg = this.resources.getString(R.string.MsgPermStorage)
            }
            if (requestCode == REQUEST_LOCATION_CUSTOMER_ADDRESS_WithoutConfirmation ||
                requestCode == REQUEST_LOCATION_CUSTOMER_ADDRESS_ON_CLICK ||
                requestCode == REQUEST_LOCATION_CUSTOMER_ADDRESS_WithConfirmation
            ) {
                msg = this.resources.getString(R.string.MsgPermlocal)
            }
            if (requestCode == REQUEST_MICROPHONE) {
                msg = this.resources.getString(R.string.MsgPermMicrophone)
            }
            if (msg.isNotEmpty()) {
                msg =
                    this.resources.getString(R.string.PermsMsg) + msg + this.resources.getString(
                        R.string.askShowAppSettings
                    )
                val dialog = QuestionDialog()
                try {
                    dialog.showDialog(
                        this, this.resources.getString(R.string.msgAddPermiosiion), msg,
                        _yesClick, _noClick
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun getCommandContainerId(): Int {
        return _commandContainerId
    }

    override fun setSuccess(inSuccess: Boolean) {
        _success = inSuccess
    }

    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter): Intent? {

        // Registering a BarcodeBroadcastReceiver also starts scanner setup, chosen by the filter's
        // first action. One action creates the AIDC reader when UseReader is -6. The other detects
        // the scanner model for key handling.
        if (receiver is BarcodeBroadcastReceiver) {
            if (filter.getAction(0) == "pl.wapro.honeywell") {
                if (_barcodeScannerConf!!.UseReader != null) {
                    if (_barcodeScannerConf!!.UseReader == -6) {
                        activeHoneywellReader()
                    }
                }
            } else if (filter.getAction(0) == "com.amarula.barcodescanner.DECODE_RESULTS") {
                setupG2WVersionAndModel()
            }
        }
        // On API 33 and above, the receiver is registered with RECEIVER_EXPORTED so it can get
        // broadcasts sent from outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return super.registerReceiver(
            receiver,
            filter,
            RECEIVER_EXPORTED
        ) else return super.registerReceiver(receiver, filter)
    }

    override fun unregisterReceiver(receiver: BroadcastReceiver?) {
        // Null receivers are skipped. Any exception from unregistering, such as a receiver that
        // was never registered, is swallowed.
        if (receiver != null) {
            try {
                super.unregisterReceiver(receiver)
            } catch (ignore: Exception) {

            }
        }
    }

    private fun setupG2WVersionAndModel() {
        // Lowercases the model property and maps it to modelType 1100 to 1600. An unmatched model
        // leaves modelType as it was. getProperty returns "-" for an unset property and "" when
        // the lookup fails, and neither matches. isMarshMallow is true when the release string
        // starts with "6".
        val model = getProperty("ro.product.model")
        val modelNumber = model.lowercase(Locale.ROOT)


        when (modelNumber) {
            "rp1100" -> modelType = 1100
            "rp1200" -> modelType = 1200
            "rp1300" -> modelType = 1300
            "rp1400" -> modelType = 1400
            "rp1500" -> modelType = 1500
            "rp1600" -> modelType = 1600

        }
        val versionRelease = getProperty("ro.build.version.release")

        isMarshMallow = versionRelease.startsWith("6")
    }

    private fun onKeyDownG2W(keyCode: Int, event: KeyEvent) {
        val repeatCount = event.repeatCount

        // Repeat events from a held key go straight to the default handling, so a long press
        // starts the scan only once.
        if (repeatCount != 0) {
            super.onKeyDown(keyCode, event)
            return
        }
        var isProcess = false
        // Each modelType has its own set of trigger key codes, and for 1600 the set also depends
        // on isMarshMallow. A matching first press starts the scan activity with request code 0,
        // and its result reaches the registered OnActivityResult through onActivityResult.
        when (modelType) {
            1100 -> if (keyCode == 66 || keyCode == 220 || keyCode == 226) {
                isProcess = true
            }
            1200 -> if (keyCode == 183 || keyCode == 221 || keyCode == 226) {
                isProcess = true
            }
            1300 -> if (keyCode == 220 || keyCode == 226) {
                isProcess = true
            }
            1400 -> if (keyCode == 23 || keyCode == 57 || keyCode == 224) {
                isProcess = true
            }
            1500 -> if (keyCode == 23 || keyCode == 57 || keyCode == 265) {
                isProcess = true
            }
            1600 -> if (isMarshMallow && (keyCode == 220 || keyCode == 264 || keyCode == 265)) {
                isProcess = true
            } else if (!isMarshMallow && (keyCode == 220 || keyCode == 223 || keyCode == 224)) {
                isProcess = true
            }
            else -> {
            }
        }

        if (isProcess) {
            val i = Intent("com.google.zxing.client.android.SCAN")
            startActivityForResult(i, 0)
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    open fun onKeyUpG2W(keyCode: Int, event: KeyEvent) {
        val repeatCount = event.repeatCount
        if (repeatCount != 0) {
            super.onKeyUp(keyCode, event)

            return
        }
        var isProcess = false
        // The broadcast uses the same action that registerReceiver checks for, so a registered
        // BarcodeBroadcastReceiver gets it when the trigger key is released. Its SCAN_RESULT extra
        // is the fixed string "0".
        val i = Intent()
        i.action = "com.amarula.barcodescanner.DECODE_RESULTS"
        i.putExtra("SCAN_RESULT", "0")

        // Uses the same key-code table as onKeyDownG2W, so a trigger key that started a scan on
        // press also sends the broadcast on release.
        when (modelType) {
            1100 -> if (keyCode == 66 || keyCode == 220 || keyCode == 226) {
                isProcess = true
            }
            1200 -> if (keyCode == 183 || keyCode == 221 || keyCode == 226) {
                isProcess = true
            }
            1300 -> if (keyCode == 220 || keyCode == 226) {
                isProcess = true
            }
            1400 -> if (keyCode == 23 || keyCode == 57 || keyCode == 224) {
                isProcess = true
            }
            1500 -> if (keyCode == 23 || keyCode == 57 || keyCode == 265) {
                isProcess = true
            }
            1600 -> {
                if (isMarshMallow) {
                    if (keyCode == 220 || keyCode == 264 || keyCode == 265) {
                        isProcess = true
                    }
                } else {
                    if (keyCode == 220 || keyCode == 223 || keyCode == 224) {
                        isProcess = true
                    }
                }
            }
            else -> {
            }
        }

        if (isProcess) {
            sendBroadcast(i)
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    open fun showTitle(show: Boolean) {
        // Stores the visibility so it can be reapplied. It only affects a title bar found by
        // createTitleBarBackground.
        _titleBarVisibility = if (show) {
            View.VISIBLE
        } else {
            View.GONE
        }
        updateTitleBarVisibility()
    }

    private fun updateTitleBarVisibility() {
        if (_titleBar != null) {
            _titleBar!!.visibility = _titleBarVisibility
        }
    }

    @Throws(Exception::class)
    open fun showWarningDialog(message: CharSequence?) {
        // A one-button dialog with the attention title and the TAK text on its only button.
        showMessageDialog(
            resources.getString(R.string.AttensionDialogTitle),
            message,
            null,
            resources.getString(R.string.TAK),
            null
        )
    }

    @Throws(Exception::class)
    open fun showMessageDialog(title: String?, message: CharSequence?) {
        showMessageDialog(
            title,
            message,
            null,
            resources.getString(R.string.TAK),
            null
        )
    }


    @Throws(Exception::class)
    open fun showMessageDialog(title: String?, message: CharSequence?, cancelButtonText: String?) {
        showMessageDialog(
            title,
            message,
            null,
            cancelButtonText,
            null
        )
    }

    @Throws(Exception::class)
    open fun showMessageDialog(
        title: String?,
        message: CharSequence?,
        buttonListener: OnClickListener?,
        cancelButtonText: String?,
        iconId: Int?
    ) {
        // One MessageDialog is created lazily and reused. Later calls update its title, icon and
        // message. A null icon becomes 0. Calling again while it is shown changes the same dialog
        // instead of opening a second one.
        if (_simpleDialog == null) {
            _simpleDialog = MessageDialog()
            _simpleDialog!!.createDialog(
                this, title, message, iconId ?: 0
            )
            _simpleDialog!!.setCancelButtonStyle(ButtonStyle.BlueSand)
        } else {
            _simpleDialog!!.setDialogTitle(title)
            _simpleDialog!!.setDialogTitleIcon(iconId ?: 0)
            _simpleDialog!!.setMessage(message)
        }

        _simpleDialog!!.setCancelButtonText(cancelButtonText)
        _simpleDialog!!.setCancelButtonListener(buttonListener)
        _simpleDialog!!.showDialog()
    }

    @Throws(Exception::class)
    open fun showMessageDialog(
        title: String?,
        message: CharSequence?,
        actionButtonListener: OnClickListener?,
        actionButtonText: String?,
        cancelButtonListener: OnClickListener?,
        cancelButtonText: String?,
        iconId: Int?
    ) {
        // The two-button dialog is a separate reusable instance with its own button styles, so it
        // can coexist with _simpleDialog. onDestroy closes both.
        if (_askDialog == null) {
            _askDialog = MessageDialog()
            _askDialog!!.createDialog(
                this, title, message, iconId ?: 0
            )
            _askDialog!!.setCancelButtonStyle(ButtonStyle.Grey)
            _askDialog!!.setActionButtonStyle(ButtonStyle.BlueSand)
        } else {
            _askDialog!!.setDialogTitle(title)
            _askDialog!!.setMessage(message)
            _askDialog!!.setDialogTitleIcon(iconId ?: 0)
        }

        _askDialog!!.setCancelButtonText(cancelButtonText)
        _askDialog!!.setCancelButtonListener(cancelButtonListener)
        _askDialog!!.setActionButtonText(actionButtonText)
        _askDialog!!.setActionButtonListener(actionButtonListener)
        _askDialog!!.showDialog()
    }

    /**
     * Runs from onStop once the activity is finishing. It drops all listeners and the content view
     * reference. After this, onPrepareOptionsMenu finds no menu items and removeBindings has
     * nothing to walk. GPS processors lose their context but stay in the list.
     */
    private fun doCleanup() {
        clearOnBackButtonPressedList()
        clearOnSearchButtonPressedList()
        clearOnOrientationChanged()
        clearOnActivityStateChanged()

        _contentView = null

        clearGpsSupportList()
    }

    /**
     * Method to clear
     */
    open fun clearOnOrientationChanged() {
        _onOrientationChanged = null
    }

    /**
     * Method to clear
     */
    open fun clearOnActivityStateChanged() {
        _activityStateChanged = null
    }

    /**
     * Method to clear context of every processor in _gpsSupportProcessorList
     */
    private fun clearGpsSupportList() {
        synchronized(_gpsSupportProcessorList) {
            for (processor in _gpsSupportProcessorList) {
                processor.clearContext()
            }
        }
    }

    /**
     * @param element Value to add to _gpsSupportProcessorList
     */
    open fun addGpsSupport(element: GpsSupportProcessor) {
        synchronized(_gpsSupportProcessorList) {
            _gpsSupportProcessorList.add(element)
        }
    }

    /**
     * @param element Value to remove from _gpsSupportProcessorList
     */
    open fun removeGpsSupport(element: GpsSupportProcessor) {
        synchronized(_gpsSupportProcessorList) {
            _gpsSupportProcessorList.remove(element)
        }
    }

    /**
     * Reflects the last onPause or onResume that ran while an OnActivityStateChanged listener was
     * set. It starts as true.
     */
    open fun isTaskCanDoWork(): Boolean {
        return taskCanDoWork
    }

    open fun setTaskCanDoWork(taskCanDoWork: Boolean) {
        this.taskCanDoWork = taskCanDoWork
    }

    companion object {
        private const val TitleBarTextFontSize = 14f
        /**
         * ARGB color ints used by getGradient for the title bar background.
         */
        private const val _titleBarStartGradientColor = -9929835

        private const val _titleBarEndGradientColor = -14861726

        private const val _titleBarColor = -16045483

        const val KEY_DELIVERY_ADDRESS_ADDED = "preferences_delivery_address_added"

        /**
         * One reader shared by all activities. Each activity claims it in onResume and releases it
         * in onPause. An activity that created its own reader puts it back here in onResume.
         */
        @JvmField
		var barcodeReader: BarcodeReader? = null

        /**
         * Computed once, when the companion is initialized, from 28 scaled through DisplayMeasure.
         * Later scale changes are not reflected.
         */
        @JvmField
		var iconSize = DisplayMeasure.getInstance().scalePixelLength(28)

        @JvmStatic
        fun encrypt(input: String): String {
            // Pads the input with spaces to a multiple of 25. Each 25-character block is read as a
            // 5x5 grid column by column, and the result is trimmed. "HELLO" becomes "H" + 20
            // spaces; reading columns gives H, four spaces, E, four spaces and so on, which trims
            // to "H    E    L    L    O". Only the first 500 characters (20 blocks) are used, and
            // empty input returns "".
            var input = input
            while (input.length % 25 != 0) {
                input += " "
            }
            var obfuscateInput = ""

            var i = 0

            while (i < 500 && i < input.length) {
                for (offset in 1..5) {
                    for (key in 0..24 step 5) {
                        if (i + offset + key - 1 < input.length)
                            obfuscateInput += input[i + offset + key - 1]
                    }
                }
                i += 25
            }
            return obfuscateInput.trim()
        }

        @JvmStatic
        fun getProperty(prop: String): String {
            // Reads a system property by reflection, with "-" as the default for an unset key. Any
            // reflection failure returns "".
            return try {
                val c = Class.forName("android.os.SystemProperties")
                val method = c.getMethod("get", String::class.java, String::class.java)
                method.invoke(c, prop, "-") as String
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Returns true if any of the permissions is not granted.
         */
        @JvmStatic
        fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
            if (context != null) {
                for (permission in permissions) {
                    val res = ActivityCompat.checkSelfPermission(context, permission)
                    if (res != PackageManager.PERMISSION_GRANTED) {
                        return true
                    }
                }
            }
            return false
        }


        @JvmStatic
		fun hideKeyboard(activity: Activity) {
            val inputManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // if no view has focus, a new view is used to get the window token
            val v = activity.currentFocus ?: View(activity)
            inputManager.hideSoftInputFromWindow(v.windowToken, 0)
        }

        /**
         * Moves menu item icons into the titles so they are shown in the popup menu.
         */
        @JvmStatic
		fun insertMenuItemIcons(context: Context, popupMenu: PopupMenu) {
            val menu = popupMenu.menu
            // Changes nothing when no item has an icon. Otherwise every item is converted, and
            // items without an icon get a transparent placeholder so all titles keep the same
            // indent.
            if (hasIcon(menu)) {
                for (i in 0 until menu.size()) {
                    insertMenuItemIcon(menu.getItem(i))
                }
            }
        }

        /**
         * Depth-first search in child order. It returns the first Toolbar, or null when none
         * exists or the walk throws.
         */
        private fun findActionBar(view: View): ViewGroup? {
            try {
                if (view is ViewGroup) {
                    if(view is Toolbar) {
                        return view
                    }
                    val childCount = view.childCount
                    for(i in 0 until childCount) {
                        val child = view.getChildAt(i)
                        val d = findActionBar(child)
                        d?.let { return d }
                    }
                }
            } catch(e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        private fun hasIcon(menu: Menu): Boolean {
            for (i in 0 until menu.size()) {
                if (menu.getItem(i).icon != null) {
                    return true
                }
            }
            return false
        }

        private fun insertMenuItemIcon(menuItem: MenuItem) {
            // Sets the icon's bounds to iconSize square, puts it as an ImageSpan over the second
            // of seven leading spaces in the title, then removes the item's icon so it is not
            // drawn twice. "Save" becomes seven spaces plus "Save", with the image at index 1.
            var icon = menuItem.icon
            if (icon == null) {
                icon = ColorDrawable(Color.TRANSPARENT)
            }
            icon.setBounds(0, 0, iconSize, iconSize)
            val imageSpan = ImageSpan(icon)

            val spannableString = "       " + menuItem.title

            val ssb = SpannableStringBuilder(spannableString)
            ssb.setSpan(imageSpan, 1, 2, 0)
            menuItem.title = ssb
            menuItem.icon = null
        }


    }

    override fun setOnActivityResult(activityResult: OnActivityResult) {
        // Holds a single listener; a new call replaces the previous one.
        _activityResult = activityResult
    }

    override fun setOnBackButtonPressed(backButtonPressed: OnBackButtonPressed?) {
        // Adds rather than replaces, and null is ignored. The same listener added twice is asked
        // twice, unless its first call returns true.
        if (backButtonPressed != null) {
            _backButtonPressedList.add(backButtonPressed)
        }
    }

    open fun clearOnBackButtonPressedList() {
        _backButtonPressedList.clear()
    }

    override fun setOnSearchButtonPressed(searchButtonPressed: OnSearchButtonPressed?) {
        if (searchButtonPressed != null) {
            _searchButtonPressedList.add(searchButtonPressed)
        }
    }

    open fun clearOnSearchButtonPressedList() {
        _searchButtonPressedList.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results, including those of scans started by onKeyDownG2W, go to the single registered
        // listener. Its exceptions are reported rather than thrown.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (_activityResult != null) {
                _activityResult!!.closed(requestCode, resultCode, data)
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    override fun setHideHomeMenuItem(value: Boolean) {
        _hideHomeMenuItem = value
    }

    override fun setOnActivityStateChanged(activityStateChanged: OnActivityStateChanged) {
        _activityStateChanged = activityStateChanged
    }

    override fun onStart() {
        super.onStart()
        // The timer starts only when the "LowMemoryWarning" configuration value is true. onStop
        // removes it again, so it runs only while the activity is started.
        if (showLowMemoryWarning())
            timerLowMemoryHandler?.post(timerLowMemoryTask)
        _activityStateChanged?.onStart()
    }

    private fun showLowMemoryWarning(): Boolean {
        return Application.getInstance().application.appConfigurationPrefs.getValue("LowMemoryWarning", false)
    }

    override fun onPause() {
        // The shared reader is released only in the UseReader -6 setup. When finishing, the
        // refresh manager is set active and bindings are cleared from the whole content tree
        // before super.onPause.
        if (barcodeReader != null && _barcodeScannerConf!!.UseReader != null) {
            if (_barcodeScannerConf!!.UseReader == -6)
                barcodeReader!!.release()
        }
        if (isFinishing) {
            RefreshManager.getInstance().setActive(true)
            removeBindings(_contentView)
        }
        if (_activityStateChanged != null) {
            setTaskCanDoWork(false)
            _activityStateChanged?.onPause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Puts this activity's own reader back as the shared one before claiming it, so the reader
        // follows the activity on screen. A reader that cannot be claimed is reported and skipped.
        ownBarcodeReader?.let { barcodeReader = it }
        if (barcodeReader != null && _barcodeScannerConf!!.UseReader != null) {
            if (_barcodeScannerConf!!.UseReader == -6) {
                try {
                    barcodeReader!!.claim()
                } catch (e: ScannerUnavailableException) {
                    e.printStackTrace()
                }
            }
        }
        if (_activityStateChanged != null) {
            setTaskCanDoWork(true)
            _activityStateChanged?.onResume()
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The menu is cleared and rebuilt from the content view on every call, so it reflects the
        // current state of each IMenuSupport view.
        menu.clear()

        val menuItemList: MutableList<ZallaTia.Controls.Menu.MenuItem> = ArrayList()

        collectMenuItems(contentView, menuItemList)

        var i = 1000
        for (item in menuItemList) {
            // Ids count up from 1000 in tree order, so three collected items get 1000, 1001 and
            // 1002. An item that fails to add is reported and skipped, but its id is still used
            // up.
            val id = i++
            try {
                val menuItem = menu.add(0, id, 0, item.name)
                menuItem.icon = item.image
                menuItem.isEnabled = item.isEnabled
                menuItem.isVisible = item.isVisible
                menuItem.setOnMenuItemClickListener(item.onMenuItemClickListener)
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
        // Turns on optional icon display when the menu is an AppCompat MenuBuilder.
        if (menu is MenuBuilder) {
            menu.setOptionalIconsVisible(true)
        }
        return true
    }

    private fun collectMenuItems(view: View?, menuItemList: MutableList<ZallaTia.Controls.Menu.MenuItem>) {
        // Pre-order walk: a view that is both IMenuSupport and a ViewGroup adds its own items
        // before its children's. A null view adds nothing.
        if (view != null) {
            if (view is IMenuSupport) {
                val menuSupport = view
                val items = menuSupport.menuItems

                menuItemList.addAll(items)
            }
            if (view is ViewGroup) {
                val viewGroup = view
                val childCount = viewGroup.childCount
                for (i in 0 until childCount) {
                    collectMenuItems(viewGroup.getChildAt(i), menuItemList)
                }
            }
        }
    }

    public override fun onBarcodeEvent(event: BarcodeReadEvent) {
        this@BaseActivity.runOnUiThread {

        }
    }

    public override fun onFailureEvent(event: BarcodeFailureEvent) {
    }

    @Throws(Exception::class)
    open fun onFingerAuth() {
    }

    open fun onFingerAuthFailed() {
    }

    override fun onTriggerEvent(event: TriggerStateChangeEvent) {
    }

    protected open fun removeBindings(view: View?) {
        // Post-order walk: children clear their bindings before their parent does.
        if (view != null) {
            if (view is ViewGroup) {
                val vg = view
                for (i in 0 until vg.childCount) {
                    removeBindings(vg.getChildAt(i))
                }
            }
            if (view is IBindingSupport) {
                view.clearBindings()
            }
        }
    }

    open fun getLangStringCode(value: Int): String {
        // Any value not listed, including 0 and 1, maps to "pl". onCreate never asks for 0,
        // because 0 keeps the system locale.
        when (value) {
        2 -> return "en"
        3 -> return "ua"
        4 -> return "ru"
        5 -> return "de"
        6 -> return "ce"
        7 -> return "es"
        }
        return "pl"
    }

    open fun showFingerOverlay() {
    }

    open fun hideFingerOverlay() {
    }


}
