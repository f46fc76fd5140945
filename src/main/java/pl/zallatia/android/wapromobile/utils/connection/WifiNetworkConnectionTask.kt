/*
 * Shows a cancelable progress dialog while a background thread polls WifiManager until the Wi-Fi
 * supplicant reports COMPLETED, and then calls the given WifiWorkTask.doAfter on the UI thread.
 * The wait ends after about 60 seconds, and doAfter is not told whether the connection completed.
 * When the user cancels the dialog the task is cancelled, which disconnects Wi-Fi and skips
 * doAfter.
 */
package pl.zallatia.android.wapromobile.utils.connection

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.AsyncTask

class WifiNetworkConnectionTask(
        private val mContext: Activity,
        private val mWifiWorkTask: WifiWorkTask,
        private val mWifiManager: WifiManager,
        private val mTitle: String,
        private val mMessage: String) :
        AsyncTask<Any, Any, Any>() {
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Runs when the user cancels the dialog, which is shown as cancelable in onPreExecute.
     */
    private val mOnCancelListener = DialogInterface.OnCancelListener { _ -> cancelTask() }

    protected fun cancelTask() {
        // Passing false lets the current sleep finish, so the polling loop sees isCancelled at its
        // next check, within about 500 ms.
        cancel(false)
    }

    protected override fun doInBackground(vararg params: Any): Any? {
        val TIMEOUT = 120 // 120 * 500 ms = 60 sec
        var i: Int = 0
        var conInfo: WifiInfo = mWifiManager.connectionInfo
        // Wait until the supplicant completes the connection
        while (!isCancelled && conInfo.supplicantState != SupplicantState.COMPLETED && i < TIMEOUT) {
            conInfo = mWifiManager.connectionInfo
            try {
                java.lang.Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            // Up to 120 polls 500 ms apart keep the wait near 60 seconds.
            i++
        }
        return null
    }

    protected override fun onPreExecute(): kotlin.Unit {
        mProgressDialog = ProgressDialog.show(mContext, mTitle, mMessage, true, true, mOnCancelListener)
        super.onPreExecute()
    }

    protected override fun onPostExecute(result: Any?): kotlin.Unit {
        mWifiWorkTask.doAfter()
        dialogDismiss()
        super.onPostExecute(result)
    }

    protected override fun onCancelled(): kotlin.Unit {
        // AsyncTask calls this instead of onPostExecute after a cancel, so doAfter does not run
        // here.
        mWifiManager.disconnect()
        dialogDismiss()
        super.onCancelled()
    }

    private fun dialogDismiss() {
        if (mProgressDialog != null) mProgressDialog!!.dismiss()
    }
}
