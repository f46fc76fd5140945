package pl.zallatia.android.wapromobile.utils

import ZallaTia.Common.Exception.ExceptionHandler
import android.content.Context
import android.os.Build
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R

class DatabaseDumper
{
	companion object
	{
		/**
		 * The method is used to dump specified database to the external storage. Method trace error message and set it as result.
		 * @param context The context object
		 * @return Dump result. If operation success than result contain of path and message otherwise is error message.
		 */
		@JvmStatic
		fun dumpDatabase(context: Context): String
		{
			val dbName = Configuration.getDatabaseName()
			return try
			{
				val rootDirPath = Configuration.getApplicationRootDirectory(Build.VERSION.SDK_INT)
				val dbFullPath = context.getDatabasePath(dbName)

				val backupDb = File(rootDirPath, dbName)
				val srcStream = FileInputStream(dbFullPath)
				val src = srcStream.channel
				val dstStream = FileOutputStream(backupDb)
				val dst = dstStream.channel
				dst.transferFrom(src, 0, src.size())
				src.close()
				dst.close()
				dstStream.close()
				srcStream.close()
				context.getString(R.string.DbDumpCopied, backupDb.absolutePath)
			}
			catch (e: FileNotFoundException)
			{
				val errorMsg = context.getString(R.string.DbDumpFileNotExist, e.message)
				ExceptionHandler.handleException(e)
				errorMsg
			}
			catch (e: IOException)
			{
				context.getString(R.string.DbDumpNoFileAccess, e.message)
			}
			catch (e: Exception)
			{
				context.getString(R.string.DbDumpWriteError, e.message)
			}
		}

		/**
		 * Replace the existing local database with the database copy saved in external storage.
		 * @param context Context.
		 */
		@JvmStatic
		fun revertDatabase(context: Context)
		{
			val dbName = Configuration.getDatabaseName()
			var toastMsg: String? = null
			try
			{
				val filesDir = Configuration.getApplicationRootDirectory(Build.VERSION.SDK_INT)
				val dbFile = context.getDatabasePath(dbName)
				val externalFile = File(filesDir, dbName)

				val src = FileInputStream(externalFile)
				val dst = FileOutputStream(dbFile)

				val srcChannel = src.channel
				val dstChannel = dst.channel
				dstChannel.transferFrom(srcChannel, 0, srcChannel.size())

				srcChannel.close()
				dstChannel.close()
				src.close()
				dst.close()

				toastMsg = context.getString(R.string.DbRevertOverwritten)
			}
			catch (e: FileNotFoundException)
			{
				toastMsg = context.getString(R.string.DbRevertFileNotExist)
			}
			catch (e: IOException)
			{
				toastMsg = context.getString(R.string.DbRevertNoFileAccess)
			}

			toastMsg?.let {
				Toast.makeText(context.applicationContext, it, Toast.LENGTH_SHORT).show()
			}
		}
	}
}
