package pl.zallatia.android.wapromobile.errorhandle

import ZallaTia.Common.Logger
import android.content.Context
import android.os.Bundle
import java.io.File
import java.io.FileWriter
import java.io.IOException
import org.acra.data.CrashReportData
import org.acra.sender.ReportSender
import org.acra.sender.ReportSenderException
import pl.zallatia.android.wapromobile.Configuration

class CrashReportSender(private val reportFile: File) : ReportSender {

    @Throws(ReportSenderException::class)
    override fun send(context: Context, data: CrashReportData, extras: Bundle) {
        super.send(context, data, extras)
    }

    @Throws(ReportSenderException::class)
    override fun send(context: Context, report: CrashReportData) {

        // Reports that mention ReplicationException in the exception class, cause or stack trace
        // are dropped and never written.
        if (shouldIgnore(report)) {
            return
        }

        try {
            // The file is opened for appending, so reports accumulate. Each report is written as
            // key-tab-value lines followed by a blank separator line, and multi-line values such
            // as stack traces span several lines.
            FileWriter(reportFile, true).use { writer ->
                for ((key, value) in report.toMap()) {
                    writer.append(key).append("\t")
                        .append(value.toString()).append("\n")
                }
                writer.append("\n")
            }

        } catch (e: IOException) {
            // IO failures are logged and swallowed, so a write failure never surfaces as
            // ReportSenderException.
            Logger.logMessage(Logger.LogType.Error, "Cannot open report file to write!")
        }
    }


    /**
     * Raporty zawierające ReplicationException są pomijane.
     */
    private fun shouldIgnore(report: CrashReportData): Boolean {

        // A missing key becomes the text "null" through toString, so it simply never matches.
        val exceptionClassName = report.toMap()["EXCEPTION_CLASS"].toString()
        val cause: String = report.toMap()["CAUSE"].toString()
        val stackTrace: String = report.toMap()["STACK_TRACE"].toString()

        return containsReplicationException(exceptionClassName) ||
                containsReplicationException(cause) ||
                containsReplicationException(stackTrace)
    }

    private fun containsReplicationException(value: String?): Boolean {
        return value != null && value.contains("ReplicationException")
    }

    override fun requiresForeground(): Boolean {
        return true
    }

    companion object {

        private var ReportFileName = "wapro_mobile_crash_log.txt"

        private const val KEY_EXCEPTION_CLASS = "EXCEPTION_CLASS"
        private const val KEY_CAUSE = "CAUSE"
        private const val KEY_STACK_TRACE = "STACK_TRACE"

        @JvmStatic
        fun getCrashReportFile(path: String): File {

            // For example, "shop.sqlite" gives "shop_crash_log.txt". Every ".sqlite" occurrence in
            // the name is removed.
            val reportFileName: String = Configuration.getDatabaseName().replace(".sqlite", "") + "_crash_log.txt"

            return File(path, reportFileName)
        }
    }
}
