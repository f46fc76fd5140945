/*
 * Wraps a given ExecutorService so that tasks run through execute or submit are bracketed by a
 * progress indicator. The indicator is either a ProgressDialog fragment or the activity's
 * title-bar progress bar, chosen by style. showProgress and hideProgess share the progressDialog
 * and progressBar fields, and the main-thread handler queues them in posting order, so a show
 * posted before the task runs on the UI thread before the hide posted after it. Lifecycle calls go
 * to the wrapped executor, while the other ExecutorService calls return null without running their
 * tasks.
 */
package pl.zallatia.android.opt.presentation.shared

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import pl.zallatia.android.wapromobile.R

/**
 * style is expected to be one of the STYLE_ constants below; a non-null listener makes the dialog
 * cancelable and receives its cancel event.
 */
class CustomExecutorService(
    private val executor: ExecutorService,
    private val context: AppCompatActivity,
    private val message: String?,
    private val style: Int,
    private var listener: DialogInterface.OnCancelListener?
) : ExecutorService
{
    enum class WorkKind{
        /** Nie przypisano */
        None,
        /** Ładowanie danych */
        LoadData,
        /** Sortowanie danych */
        SortData,
        /** Aktualizacja danych */
        UpdateData;
    }

    // Non-null while a dialog shown here is open; showProgress creates no second dialog while it
    // is set, and hideProgess clears it.
    private var progressDialog: ProgressDialog? = null

    // Kept after a title-bar show so hideProgess can hide the same view; it is never cleared.
    private var progressBar: ProgressBar? = null

    // Only used in the log tags written by showProgress and hideProgess.
    var workKind = DataTask.WorkKind.None

    private val mainThreadHandler = Handler(Looper.getMainLooper())

    // Progress is shown and hidden via the main thread here, unlike execute(Runnable), which
    // shows it on the caller's thread.
    fun execute(command: Runnable, callback: Runnable?) {
        // The callback post is queued before the hide post on the same handler, so the callback
        // runs first, and both run even when command throws; that exception still goes on to the
        // worker thread.
        executor.execute {
            mainThreadHandler.post { showProgress() }
            try {
                command.run()
            } finally {
                mainThreadHandler.post { callback?.run() }
                mainThreadHandler.post { hideProgess() }
            }
        }
    }

    // Any value of style other than STYLE_PROGRESS and STYLE_PROGRESS_ON_TITLE_BAR shows nothing,
    // and any exception thrown while showing is swallowed, leaving no indicator and no log entry.
    fun showProgress() {
        try
        {
            if (style == STYLE_PROGRESS) {
                if (progressDialog == null) {
                    // handled set to true means the dialog is skipped: when context is not a
                    // FragmentActivity or it has no fragment manager.
                    var handled = false
                    var activityFragment: FragmentActivity? = null
                    if (context is FragmentActivity) {
                        activityFragment = context
                    } else {
                        handled = true
                    }

                    if (activityFragment != null && activityFragment.supportFragmentManager == null)
                        handled = true
                    if (!handled) {
                        progressDialog = ProgressDialog().also { it.setContext(context) }
                        if (message != null)
                            progressDialog?.setMessage(message)
                        progressDialog?.show(
                            activityFragment!!.supportFragmentManager,
                            "LoadDataProgress"
                        )
                        // The dialog starts non-cancelable and becomes cancelable only when a
                        // listener is given; the listener is reached through
                        // ProgressDialog.onCancel.
                        progressDialog?.setCancelable(false)
                        Log.i("____showProgress__$workKind", " OK ")
                        if (listener != null) {
                            progressDialog?.setCancelable(true)
                            progressDialog?.setOnCancelListener(listener!!)
                        }
                    }
                }
            } else if (style == STYLE_PROGRESS_ON_TITLE_BAR) {
                // Looked up again on each show; if the layout has no such view, progressBar stays
                // null and nothing is shown.
                progressBar = context.findViewById(R.id.title_progress_bar)
                if (progressBar != null)
                    progressBar?.visibility = View.VISIBLE
            }
        }catch (ex: Exception) { }
    }

    // Clearing progressDialog lets the next showProgress create a fresh dialog; if dismiss throws,
    // the field stays set and later shows are skipped. The bar is made INVISIBLE, so it keeps its
    // layout space.
    fun hideProgess() {
        if (progressDialog != null) {
            try {
                progressDialog?.dismiss()
                progressDialog = null
            } catch (ex: Exception) {
                Log.i("____ex__$workKind", " " + ex.message)
            }
        }
        if (progressBar != null)
            progressBar?.visibility = View.INVISIBLE
    }

    override fun execute(command: Runnable) {
        // Shown on the caller's thread before queueing, then hidden on the main thread when
        // the command ends or throws.
        showProgress()
        // If command throws, the hide is still posted before the exception leaves the worker
        // thread.
        executor.execute {
            try {
                command.run()
            } finally {
                mainThreadHandler.post { hideProgess() }
            }
        }
    }

    override fun submit(task: Runnable): Future<*> {
        // Progress is shown and hidden on the main thread; the Future does not wait for it.
        return executor.submit {
            mainThreadHandler.post { showProgress() }
            try {
                task.run()
            } finally {
                // An exception from task is kept in the returned Future, and it is kept only after
                // the hide has been posted.
                mainThreadHandler.post { hideProgess() }
            }
        }
    }

    // These five calls go straight to the wrapped executor, with no progress handling, so they
    // report and change its state.
    override fun shutdown() = executor.shutdown()

    override fun shutdownNow(): MutableList<Runnable> = executor.shutdownNow()

    override fun isShutdown(): Boolean = executor.isShutdown

    override fun isTerminated(): Boolean = executor.isTerminated

    override fun awaitTermination(timeout: Long, unit: TimeUnit): Boolean = executor.awaitTermination(timeout, unit)

    // The remaining calls return null, and none of their tasks reach the wrapped executor.
    override fun <T : Any?> invokeAll(tasks: Collection<Callable<T>>): MutableList<Future<T>>? {
        return null
    }

    override fun <T : Any?> invokeAll(tasks: Collection<Callable<T>>, timeout: Long, unit: TimeUnit): MutableList<Future<T>>? {
        return null
    }

    override fun <T : Any?> invokeAny(tasks: Collection<Callable<T>>): T? {
        return null
    }

    override fun <T : Any?> invokeAny(tasks: Collection<Callable<T>>, timeout: Long, unit: TimeUnit): T? {
        return null
    }

    override fun <T : Any?> submit(task: Callable<T>): Future<T>? {
        return null
    }

    override fun <T : Any?> submit(task: Runnable, result: T): Future<T>? {
        return null
    }

    // The same three values as in DataTask.
    companion object {
        const val STYLE_NO_PROGRESS = 0
        const val STYLE_PROGRESS = 1
        const val STYLE_PROGRESS_ON_TITLE_BAR = 2
    }
}
