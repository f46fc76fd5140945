/*
 * Global uncaught-exception handler that first appends a tab-separated crash record to the crash
 * report file. It then passes the exception to the previously installed handler, or ends the
 * process if there was none. Any failure while writing is caught and logged, so the hand-off
 * always runs.
 */
package pl.zallatia.android.wapromobile.errorhandle

import android.content.Context
import android.os.Process
import android.util.Log
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Globalny handler nieobsłużonych wyjątków.
 *
 * Zapisuje crash log do pliku, a następnie przekazuje wyjątek do poprzedniego handlera.
 */
class WaproUncaughtExceptionHandler(
    private val _context: Context,
    private val _previousHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    /**
     * Writing comes first so the record is saved before the previous handler can end the process.
     */
    override fun uncaughtException(t: Thread, e: Throwable) {
        // 1) Spróbuj zapisać nasz crash log.
        writeCrashLog(e)
        // 2) Przekaż dalej do poprzedniego hooka, a bez niego zakończ proces.
        if (_previousHandler != null) {
            _previousHandler.uncaughtException(t, e)
        } else {
            Process.killProcess(Process.myPid())
        }
    }

    private fun writeCrashLog(e: Throwable) {
        try {
            // Uses the same directory fallback and getCrashReportFile call as
            // CrashReportSenderFactory, so both pass the same path.
            val extDir = _context.getExternalFilesDir(null) ?: _context.getFilesDir()
            val path = extDir.getAbsolutePath()
            val reportFile = CrashReportSender.getCrashReportFile(path)

            // The timestamp uses the device's local time and the pattern yyyy-MM-dd HH:mm:ss.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val now = sdf.format(Date())

            // Append mode keeps earlier records, and each record ends with a blank line. The use
            // block closes the writer even if a write throws.
            FileWriter(reportFile, true).use { writer ->
                writer.append("CRASH_TIME\t").append(now).append("\n")
                writer.append("EXCEPTION_CLASS\t").append(e.javaClass.getName()).append("\n")
                // toString on a null message writes the text "null".
                writer.append("MESSAGE\t").append(e.message.toString()).append("\n")
                // The stack trace spans several lines, so only its first line follows the tab.
                writer.append("STACK_TRACE\t").append(Log.getStackTraceString(e)).append("\n")
                writer.append("\n")
            }
        } catch (ignored: Throwable) {
            // Nie psuj dalszej ścieżki crashowania.
            Log.e("WaproUncaughtExceptionHandler", "Cannot write crash log: " + ignored.message)
        }
    }
}
