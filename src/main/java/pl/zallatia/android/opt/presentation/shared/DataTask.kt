/*
 * Runs one unit of work on an AsyncTask with a progress indicator around it. On the UI thread,
 * onPreExecute shows the dialog or title-bar bar and calls doBefore. doInBackground runs doWork on
 * a worker thread and hands any exception to ExceptionHandler, so the task always goes on to
 * onPostExecute, which calls doAfter and then hides the indicator. With a null work, only the
 * indicator is shown and hidden.
 */
package pl.zallatia.android.opt.presentation.shared

import ZallaTia.Common.Exception.ExceptionHandler
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import pl.zallatia.android.wapromobile.R

/**
 * Wykonanie zadania przy wykorzystaniu okienka informacji
 * o przetwarzaniu (tzw. progress dialog)
 */
class DataTask: AsyncTask<Void, Int, Void> {

    /**
     * Used only to label the log tags written while showing, hiding and checking completion.
     */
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

    interface Work{
        /** Czynności wykonywane przed przetwarzaniem */
        fun doBefore()
        /** Proces przetwarzania - jest wykonywany w osobnym wątku */
        @Throws(Exception::class)
        fun doWork()
        /** Czynności wykonywane po przetwarzaniu */
        @Throws(Exception::class)
        fun doAfter()
    }

    private val context: AppCompatActivity
    private var progressDialog: ProgressDialog? = null
    private val work: Work?
    private val title: String
    private val message: String
    private var listener: DialogInterface.OnCancelListener? = null
    private var progressBar: ProgressBar? = null
    private val style: Int
    /**
     * Set at the end of doInBackground, even when doWork threw, because that exception is handled
     * there.
     */
    private var jobCompleted = false;

    var workKind = WorkKind.None

    /**
     * Shortcut for a dialog-style task with no cancel listener, so the dialog cannot be cancelled.
     */
    constructor(context: AppCompatActivity, work: Work?, title: String, message: String): this(context, work, title, message, STYLE_PROGRESS, null)

    constructor(
        context: AppCompatActivity,
        work: Work?,
         title: String,
         message: String,
         listener: DialogInterface.OnCancelListener?
    ): this(context, work, title, message, STYLE_PROGRESS, listener)

    /**
     * Takes the style and listener as given, with no check that style is one of the STYLE_
     * constants.
     */
    constructor(
        context: AppCompatActivity,
        work: Work?,
         title: String,
         message: String,
         style: Int,
         listener: DialogInterface.OnCancelListener?
    ) {
        this.context = context
        this.work = work
        this.title = title
        this.message = message
        this.style = style
        this.listener = listener
    }

    override protected fun doInBackground(vararg params: Void?): Void? {
        // elapsedRealtime is monotonic, so clock changes do not affect the logged time; start 1000
        // and end 1250 log "(250 ms)".
        val start = SystemClock.elapsedRealtime()
        Log.i(LOG_TAG, "START: $message")

        work?.let {
            try {
                work.doWork()
            } catch (ex: Exception) {
                // The exception is handled here rather than thrown, so onPostExecute still runs
                // and doAfter is still called.
                ExceptionHandler.handleException(ex)
            }
        }

        val end = SystemClock.elapsedRealtime()
        jobCompleted = true;

        Log.i(LOG_TAG, "END: $message (${end - start} ms)")
        return null
    }

    override protected fun onPreExecute() {
        // The indicator is shown before doBefore runs, so any UI work in doBefore happens with it
        // already open.
        showProgress()
        work?.doBefore()
        super.onPreExecute()
    }

    override protected fun onPostExecute(result: Void?) {
        work?.let {
            try {
                work.doAfter()
            } catch (e: Exception) {
                // A checked failure from doAfter is rethrown unchecked on the UI thread, so the
                // hideProgess below is not reached and the dialog stays open.
                throw RuntimeException(e)
            }
        }
        hideProgess()
        super.onPostExecute(result)
    }

    /** Pobiera info, czy zadanie zostało zakończone */
    fun isJobCompleted(): Boolean {
        Log.i("____jobCompleted__$workKind", " $jobCompleted")
        return jobCompleted;
    }

    /** Pokazywanie okna informacji o przetwarzaniu */
    fun showProgress() {
        // Unlike the executor version, this shows the dialog without first checking the fragment
        // manager and catches nothing, so a failure here reaches onPreExecute.
        if (style == STYLE_PROGRESS) {
            if (progressDialog == null) {
                progressDialog = ProgressDialog().also { it.setContext(context) }
                progressDialog?.setMessage(message)
                progressDialog?.show(context.supportFragmentManager, "LoadDataProgress")
                progressDialog?.setCancelable(false)
                Log.i("____showProgress__$workKind", " OK ")
                if (listener != null) {
                    progressDialog?.setCancelable(true)
                    progressDialog?.setOnCancelListener(listener!!)
                }
            }
        } else if (style == STYLE_PROGRESS_ON_TITLE_BAR) {
            progressBar = context.findViewById(R.id.title_progress_bar)
            if (progressBar != null)
                progressBar?.visibility = View.VISIBLE
        }

    }

    /** Ukrywanie okna informacji o przetwarzaniu */
    fun hideProgess() {
        // Clearing the field lets a later showProgress open a new dialog; if dismiss throws, the
        // field keeps the old one.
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

    companion object {

        private const val LOG_TAG = "Diagnostics"

        const val STYLE_NO_PROGRESS = 0
        const val STYLE_PROGRESS = 1
        const val STYLE_PROGRESS_ON_TITLE_BAR = 2
    }
}
