/*
 * Waits in the background for the Wi-Fi supplicant to finish associating while a cancelable
 * progress dialog is shown. execute shows the dialog first, then submits a poll of WifiManager's
 * connection info to a single-thread executor. Cancelling the dialog cancels that Future. If the
 * wait ends by success or by timeout, the WifiWorkTask's doAfter runs and the dialog closes. A
 * cancelled wait disconnects Wi-Fi instead.
 */
package pl.zallatia.android.wapromobile.utils.connection

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ExecWifiNetworkConnectionTask(
    private val mContext: Activity,
    private val mWifiWorkTask: WifiWorkTask,
    private val mWifiManager: WifiManager,
    private val mTitle: String,
    private val mMessage: String) {

    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private var mFuture: Future<*>? = null
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Fires when the user cancels the dialog, which is created cancelable.
     */
    private val mOnCancelListener = DialogInterface.OnCancelListener { dialog -> cancelTask() }

    protected fun cancelTask() {
        // cancel(true) interrupts the worker if it is sleeping, so the poll ends early.
        mFuture?.cancel(true)
    }

    fun execute() {
        onPreExecute()
        // The worker's loop reads mFuture to detect cancellation.
        mFuture = executorService.submit { doInBackground() }
    }

    private fun doInBackground() {
        // 120 polls of 500 ms cap the wait at about 60 s.
        var countDown = 120
        var wifiInfo = mWifiManager.connectionInfo
        // The first check uses info read before the loop, so an association that is already
        // complete returns without sleeping.
        while (mFuture?.isCancelled != true && wifiInfo.supplicantState != SupplicantState.COMPLETED && (countDown > 0))
        {
            wifiInfo = mWifiManager.connectionInfo

            try {
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
                Thread.currentThread().interrupt()
            }
            countDown--
        }

        // Runs on the executor thread after success or timeout; cancellation goes to onCancelled.
        if (mFuture?.isCancelled == true) {
            onCancelled()
        } else {
            // A timeout also takes this path, so doAfter runs whether or not the supplicant
            // reached COMPLETED.
            onPostExecute(null)
        }
    }

    private fun onPreExecute() {
        mProgressDialog = ProgressDialog.show(mContext, mTitle, mMessage, true, true, mOnCancelListener)
    }

    private fun onPostExecute(unused: Any?) {
        mWifiWorkTask.doAfter()
        dialogDismiss()
    }

    protected fun onCancelled() {
        // Drops the current association before closing the dialog.
        mWifiManager.disconnect()
        dialogDismiss()
    }

    private fun dialogDismiss() {
        mProgressDialog?.let {
            it.dismiss()
        }
    }
}
