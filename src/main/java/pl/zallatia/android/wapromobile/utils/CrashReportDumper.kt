/*
 * Copies a given crash log into the report directory under a timestamped name, deletes the
 * original and shows a long toast with the outcome. A null file, a file-not-found error and other
 * I/O errors each map to a string resource message instead of propagating.
 */
package pl.zallatia.android.wapromobile.utils

import android.content.Context
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R

class CrashReportDumper
{
	companion object
	{
		/**
		 * The method is used to dump a crash report to the external storage.
		 * @param context The context object.
		 * @param crashReportFile The crash report file instance.
		 */
		@JvmStatic
		fun dumpCrashReport(context: Context, crashReportFile: File?)
		{
			var toastMsg: String? = null
			try
			{
				val reportsDir = Configuration.getDirectoryForReport()
				if (crashReportFile != null)
				{
					// Locale.US keeps the timestamp digits ASCII in the file name whatever the
					// device locale is.
					val date = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
					// For example "app_crash_log.txt" becomes "app_crash_log_<timestamp>.txt"
					// inside reportsDir.
					val dstFile = File(reportsDir, crashReportFile.name.replace("_crash_log.txt", "") + "_crash_log_" + date + ".txt")

					val srcStream = FileInputStream(crashReportFile)
					val src = srcStream.channel
					val dstStream = FileOutputStream(dstFile)
					val dst = dstStream.channel
					dst.transferFrom(src, 0, src.size())
					src.close()
					dst.close()
					srcStream.close()
					dstStream.close()

					toastMsg = context.getString(R.string.CrashReportCopied, dstFile.absolutePath)

					// Reached only after the copy succeeded, so a failed copy leaves the source
					// log in place.
					crashReportFile.delete()
				}
				else
				{
					toastMsg = context.getString(R.string.CrashReportNoRecentErrors)
				}
			}
			catch (e: FileNotFoundException)
			{
				toastMsg = context.getString(R.string.CrashReportNoRecentErrors)
			}
			catch (e: IOException)
			{
				toastMsg = context.getString(R.string.CrashReportNoFileAccess)
			}

			toastMsg?.let {
				Toast.makeText(context.applicationContext, it, Toast.LENGTH_LONG).show()
			}
		}
	}
}
