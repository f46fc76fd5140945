/*
 * Turns Wi-Fi on when it is off and then, behind a cancelable progress dialog, checks once a
 * second until WifiManager reports it enabled, the task is cancelled, or 60 seconds pass. After
 * that it runs WifiWorkTask.doAfter on the UI thread. On cancel only the dialog is dismissed, and
 * doAfter is not called.
 */
package pl.zallatia.android.wapromobile.utils.connection

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.net.wifi.WifiManager
import android.os.AsyncTask

class WifiTurnOnTask(
        private val mContext: Activity,
        private val mWifiWorkTask: WifiWorkTask,
        private val mWifiManager: WifiManager,
        private val mTitle: String,
        private val mMessage: String) : AsyncTask<Any, Any, Any>() {
    private var mProgressDialog: ProgressDialog? = null
    private val mOnCancelListener = DialogInterface.OnCancelListener { _ -> cancelTask() }

    protected fun cancelTask() {
        cancel(false)
    }

    protected override fun doInBackground(vararg params: Any?): Any? {
        val TIMEOUT = 60 * 1000 // 60 sec
        if (!mWifiManager.isWifiEnabled()) {
            // setWifiEnabled only requests the change, so the loop below waits for the enabled
            // state to appear.
            mWifiManager.setWifiEnabled(true)
        }
        var elapsed = 0
        // elapsed counts only sleep time in milliseconds, so at most 60 one-second sleeps run.
        while (!isCancelled && !mWifiManager.isWifiEnabled() && elapsed < TIMEOUT) {
            try {
                Thread.sleep(1000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            elapsed += 1000
        }
        return null
    }

    protected override fun onPreExecute(): kotlin.Unit {
        mProgressDialog = ProgressDialog.show(mContext, mTitle, mMessage, true, true, mOnCancelListener)
        super.onPreExecute()
    }

    protected override fun onPostExecute(result: Any?): kotlin.Unit {
        // doAfter runs whether or not Wi-Fi became enabled within the limit.
        mWifiWorkTask.doAfter()
        dialogDismiss()
        super.onPostExecute(result)
    }

    protected override fun onCancelled(): kotlin.Unit {
        dialogDismiss()
        super.onCancelled()
    }

    private fun dialogDismiss() {
        if (mProgressDialog != null) mProgressDialog!!.dismiss()
    }
}
