/*
 * ACRA sender factory that resolves a crash report file under the app's files directory and builds
 * a CrashReportSender for it. It also keeps that file in a static field so getCrashFile can return
 * it. Reporting is always enabled.
 */
package pl.zallatia.android.wapromobile.errorhandle

import android.content.Context
import java.io.File
import org.acra.config.CoreConfiguration
import org.acra.sender.ReportSender
import org.acra.sender.ReportSenderFactory

@Suppress("unused")
class CrashReportSenderFactory : ReportSenderFactory {

    override fun create(context: Context, config: CoreConfiguration): ReportSender {

        val externalDir = context.getExternalFilesDir(null)
        // Without external storage, the parent path falls back to the internal files directory.
        val path = externalDir?.absolutePath ?: context.filesDir.absolutePath
        // The file is kept statically before the sender is built, so later callers of getCrashFile
        // get the same file.
        _crashFile = CrashReportSender.getCrashReportFile(path)

        return CrashReportSender(_crashFile!!)
    }

    override fun enabled(config: CoreConfiguration): Boolean {
        return true
    }

    companion object {
        @JvmField
        var _crashFile: File? = null

        @JvmStatic
        fun getCrashFile(): File? {
            return _crashFile
        }
    }
}
