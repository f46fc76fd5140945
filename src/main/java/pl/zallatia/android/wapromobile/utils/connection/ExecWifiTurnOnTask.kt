/*
 * Turns Wi-Fi on in the background behind a cancelable progress dialog, then runs the
 * WifiWorkTask's doAfter. If Wi-Fi is already on, it goes straight to doAfter. Otherwise it
 * requests enabling and polls once a second for up to 60 s. Cancelling the dialog cancels the
 * Future and ends the wait early.
 */
package pl.zallatia.android.wapromobile.utils.connection

import android.app.Activity
import android.app.ProgressDialog
import android.content.DialogInterface
import android.net.wifi.WifiManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ExecWifiTurnOnTask(
    private val mContext: Activity,
    private val mWifiWorkTask: WifiWorkTask,
    private val mWifiManager: WifiManager,
    private val mTitle: String,
    private val mMessage: String) {

    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    private var mFuture: Future<*>? = null
    private var mProgressDialog: ProgressDialog? = null
    private val mOnCancelListener = DialogInterface.OnCancelListener { dialog -> cancelTask() }

    private fun cancelTask() {
        mFuture?.cancel(true)
    }

    fun execute() {
        onPreExecute()
        mFuture = executorService.submit { doInBackground() }
    }

    private fun doInBackground() {
        if (!mWifiManager.isWifiEnabled) {
            // This assignment calls setWifiEnabled, and the state change can lag behind it, so the
            // loop waits for isWifiEnabled to turn true.
            mWifiManager.isWifiEnabled = true

            var countDown = 60
            // 60 polls of 1000 ms cap the wait at about 60 s.
            while (mFuture?.isCancelled != true && (!mWifiManager.isWifiEnabled) && (countDown > 0))
            {
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    Thread.currentThread().interrupt()
                }
                countDown--
            }
        }

        // Reached on success, timeout and cancellation alike, so doAfter cannot assume Wi-Fi is
        // on.
        onPostExecute(null)
    }

    private fun onPreExecute() {
        mProgressDialog = ProgressDialog.show(mContext, mTitle, mMessage, true, true, mOnCancelListener)
    }

    private fun onPostExecute(unused: Any?) {
        mWifiWorkTask.doAfter()
        dialogDismiss()
    }

    private fun dialogDismiss() {
        mProgressDialog?.let {
            it.dismiss()
        }
    }

    /**
     * Closes the dialog only, and doAfter is not run.
     */
    fun onCancelled() {
        dialogDismiss()
    }
}
