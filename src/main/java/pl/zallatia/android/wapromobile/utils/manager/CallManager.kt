/*
 * Places a phone call to the stored number through an ACTION_CALL intent started from the
 * application context. On the MobileTrader variant, call() first checks the CALL_PHONE permission.
 * If the permission is missing, it requests it from the current activity and drops this call, so
 * the user has to start the call again after granting it.
 */
package pl.zallatia.android.wapromobile.utils.manager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import androidx.core.app.ActivityCompat

import kotlin.jvm.JvmStatic

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproMobileApplication

class CallManager(number: String) {
    private var _number: String = number;
    public fun setNumber(number: String) {
        _number = number;
    }
    /**
     * The activity's permission-result callback can use this request code to recognise the answer.
     */
    protected var REQUEST_CALL_PHONE_CUSTOMER_CONTACT = 10033
    public fun call() {
        if (checkPermission()) {
            val intent: Intent = Intent(Intent.ACTION_CALL)
            intent.data = Uri.parse("tel:" + _number)
            // This flag is needed because the intent is started from the application context
            // rather than from an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Application.getInstance().application.startActivity(intent);
        }
    }
    private fun checkPermission(): Boolean {
        val application = Application.getInstance().application
        // Other variants skip the check and go straight to the call.
        if (Variant.getVariant() == ApplicationVariant.MobileTrader) {
            val permissions = arrayOf(Manifest.permission.CALL_PHONE)
            if (!hasPermissions(application, *permissions)) {
                ActivityCompat.requestPermissions(application.getCurrentActivity() as Activity, permissions, REQUEST_CALL_PHONE_CUSTOMER_CONTACT)
                return false
            }
        }
        return true
    }
    companion object {
        @JvmStatic
        fun hasPermissions(context: Context?, vararg permissions: String): Boolean {
            // A null context counts as every permission being granted.
            if (context != null) {
                for (permission in permissions) {
                    if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context, permission)) {
                        return false
                    }
                }
            }
            return true
        }

    }
}
