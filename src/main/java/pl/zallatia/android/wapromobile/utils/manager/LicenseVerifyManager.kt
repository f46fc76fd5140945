package pl.zallatia.android.wapromobile.utils.manager

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.provider.Settings
import android.view.View
import android.widget.Toast
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ServerManagedPolicy
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.utils.preferences.LicencePref

class LicenseVerifyManager(private val _context: Context) {
    /**
     * Created on the first showMessageDialog call and reused afterwards, so only one such dialog
     * instance exists per manager.
     */
    private var _askDialog: MessageDialog? = null

    companion object {
        /**
         * Public key used by the license checker to verify license responses.
         */
        private const val BASE64_PUBLIC_KEY =
            "BASE64_PUBLIC_KEY_PLACEHOLDER"

        /**
         * Used to obfuscate app-specific data.
         */
        private val SALT = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0
        )
    }

    /**
     * Assigned once in initialize, and asserted non-null by both doCheck and onDestroy.
     */
    private	var mChecker: LicenseChecker? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the manager, so
     * every toast and dialog posted by the callback runs on that thread.
     */
    private	var mHandler: Handler? = null
    private	lateinit var mLicenseCheckerCallback: LicenseCheckerCallback
    /**
     * Set by showDialog each time a dialog is shown and read when its action button is pressed, so
     * a click follows the most recently shown dialog.
     */
    var mRetry = false


    init {
        initialize()
    }

    private fun initialize() {
        mHandler = Handler()
        val deviceId = Settings.Secure.getString(_context.contentResolver, Settings.Secure.ANDROID_ID)
        mLicenseCheckerCallback = WaproLicenseCheckerCallback()
        mChecker = LicenseChecker(
            _context,
            ServerManagedPolicy(_context,  AESObfuscator(SALT, _context.packageName, deviceId)),
            BASE64_PUBLIC_KEY
        )
    }

    /**
     * The toast is shown at once on the calling thread; the verdict comes later through
     * mLicenseCheckerCallback.
     */
    fun doCheck() {
        val checkingMsg = _context.resources.getString(R.string.CheckingMsg)
        showToast(checkingMsg)
        mChecker!!.checkAccess(mLicenseCheckerCallback)
    }

    private fun showToast(message: String) {
        Toast.makeText(_context, message, Toast.LENGTH_SHORT).show()
    }

    private fun displayResult(result: String) {
        // Posting instead of calling directly moves the toast onto the Handler's thread, whatever
        // thread the callback runs on.
        mHandler!!.post { showToast(result) }
    }

    /**
     * Called with true when the check asked for a retry and false for a firm denial; the work is
     * posted, not done inline.
     */
    private fun displayDialog(showRetry: Boolean) {
        mHandler!!.post(object: Runnable {

            private val actionButtonListener = object: OnClickListener {
                @Throws(Exception::class)
                override fun onClick(view: View): Boolean {
                    // True only when the dialog was shown in retry mode, in which case the check
                    // starts again; otherwise the store listing for this package is opened.
                    if (mRetry) {
                        doCheck()
                    } else {
                        val marketIntent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://market.android.com/details?id=" + _context.packageName)
                        )
                        _context.startActivity(marketIntent)
                    }
                    return true
                }
            }

            private val cancelButtonListener = object: OnClickListener {
                @Throws(Exception::class)
                override fun onClick(view: View): Boolean {
                    return true
                }
            }

            @Throws(java.lang.Exception::class)
            override fun run() {

                try {
                    // The flag becomes id 1 or 0 and showDialog turns it back into mRetry with id
                    // == 1; exceptions are handed to ExceptionHandler rather than left to escape
                    // run.
                    showDialog(if (showRetry) 1 else 0)
                } catch (ex: java.lang.Exception) {
                    ExceptionHandler.handleException(ex)
                }

            }

            @Throws(java.lang.Exception::class)
            private fun showDialog(id: Int) {
                // mRetry must be updated before the dialog appears, because actionButtonListener
                // reads it only when clicked.
                mRetry = id == 1
                val result: CharSequence
                // Example: showRetry true gives the retry body with a Retry button, while false
                // gives the unlicensed body with a Buy button.
                val dialogBody =
                    if (mRetry) {
                        result = _context.resources.getString(R.string.UnlicenceRetryBody)
                        result
                    } else {
                        result = _context.resources.getString(R.string.UnlicencedDialogBody)
                        result
                    }

                val actionButtonText =
                    if (mRetry) {
                        _context.resources.getString(R.string.RetryButton)
                    } else {
                        _context.resources.getString(R.string.BuyApp)
                    }

                val dialogTitle = _context.resources.getString(R.string.DialogTitle)
                val closeButtonText = _context.resources.getString(R.string.ExitButton)

                // The close button has a listener that does nothing else, and no title icon is
                // passed, so showMessageDialog uses 0.
                showMessageDialog(
                    dialogTitle,
                    dialogBody,
                    actionButtonListener,
                    actionButtonText,
                    cancelButtonListener,
                    closeButtonText,
                    null
                )
            }
        })
    }

    /**
     * The first call creates the dialog and sets both button styles; later calls reuse it and
     * change only title, message and icon, while button texts and listeners are reset on every
     * call before it is shown.
     */
    @Throws(Exception::class)
    fun showMessageDialog(
        title: String,
        message: CharSequence,
        listener: OnClickListener,
        actionButtonText: String,
        listener1: OnClickListener,
        cancelButtonText: String,
        titleIconId: Int?
    ) {
        if (_askDialog == null) {
            _askDialog = MessageDialog()
            // A null titleIconId is passed on as 0.
            _askDialog!!.createDialog(_context, title, message, titleIconId ?: 0)
            _askDialog!!.setCancelButtonStyle(ButtonStyle.Grey)
            _askDialog!!.setActionButtonStyle(ButtonStyle.BlueSand)
        } else {
            _askDialog!!.setDialogTitle(title)
            _askDialog!!.setMessage(message)
            _askDialog!!.setDialogTitleIcon(titleIconId ?: 0)
        }

        _askDialog!!.setCancelButtonText(cancelButtonText)
        _askDialog!!.setCancelButtonListener(listener1)
        _askDialog!!.setActionButtonText(actionButtonText)
        _askDialog!!.setActionButtonListener(listener)
        _askDialog!!.showDialog()
    }

    /**
     * Each handler returns early when the Activity is finishing, and only allow writes the licence
     * flag.
     */
    private inner class WaproLicenseCheckerCallback: LicenseCheckerCallback{
        override fun allow(policyReason: Int) {
            // The flag is saved before the finishing check, so a granted licence is stored even
            // when the UI is skipped; dontAllow never clears it.
            val pref = LicencePref(Application.getInstance().getApplication().applicationContext)
            pref.setIsLicenced(true)
            pref.Save()

            // _context must be an Activity here, or the cast throws.
            if ((_context as Activity).isFinishing) {
                // Don't update UI if Activity is finishing.
                return
            }
            // Should allow user access.
            val result = (_context as Activity).resources.getString(R.string.LicenseCorrect)

            displayResult(result)
        }

        override fun dontAllow(policyReason: Int) {
            if ((_context as Activity).isFinishing) {
                // Don't update UI if Activity is finishing.
                return
            }
            val result = (_context as Activity).resources.getString(R.string.LicenseIncorrect)

            displayResult(result)

            // Policy.RETRY marks a response the policy could not settle, so the user gets the
            // retry dialog; any other reason shows the buy dialog.
            if (policyReason == Policy.RETRY) {
                // Give the user a chance to retry the check.
                displayDialog(true)
            } else {
                // Otherwise, the user is not licensed to use this app.
                displayDialog(false)
            }
        }

        override fun applicationError(errorCode: Int) {
            if ((_context as Activity).isFinishing) {
                // Don't update UI if Activity is finishing.
                return
            }

            var result = (_context as Activity).resources.getString(R.string.LicenseError)
            // The LicenseError resource is expected to hold one format specifier, which receives
            // errorCode.
            result = String.format(result, errorCode)

            displayResult(result)
        }
    }

    fun onDestroy() {
        // Must be called after the constructor, since it asserts mChecker is non-null.
        mChecker!!.onDestroy()
    }

}
