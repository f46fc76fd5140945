/*
 * Runs when the user confirms synchronization. It saves the login and previous details, then asks
 * Updater asynchronously about the script version and chooses the follow-up in the callback. A
 * first replication updates the database, queues a device check and reloads the application. Later
 * replications either reload or close the activity and refresh cached dictionaries. The remaining
 * case resets the database after a console upgrade.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Replication.DBExecutor

import android.view.View

import java.io.IOException

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.repository.userdevice.UserDeviceRepository
import pl.zallatia.android.wapromobile.utils.UserPreferences

internal class SynchronizeViewOkListener(private val view: SynchronizeView) : View.OnClickListener {

    override fun onClick(v: View) {
        try {
            view.setShowUserMessageList()
            val application = Application.instance.application

            view.saveLogin()
            UserPreferences.instance.updatePreviousDetails()

            Updater.isActualScriptVersionAsync {
                // The update path runs on a first replication or when the callback value is true;
                // otherwise the reset below runs.
                if (view._firstReplication || it) {
                    if (view._firstReplication) {
                        try {
                            Updater.updateDataBase()

                            // The check is only queued on the write executor, so reloadApplication
                            // may run before it finishes; its errors are only passed to the
                            // handler.
                            DBExecutor.getDatabaseWriteExecutor().execute {
                                try {
                                    val userDeviceRepository = UserDeviceRepository(null)
                                    userDeviceRepository.afterReplCheck(application.applicationContext)

                                } catch (ex: Exception) {
                                    ExceptionHandler.handleException(ex)
                                }
                            }

                        } catch (ex: IOException) {
                            // Only an IOException from updateDataBase is caught here, and the
                            // application is still reloaded after it.
                            ExceptionHandler.handleException(ex)
                        }
                        application.reloadApplication()
                    } else {
                        if (view.isNeedReplicate) {
                            application.reloadApplication()
                        } else {
                            (view.context as BaseActivity).finish()
                            application.reloadCachedDictionary()
                        }
                    }
                } else {
                    view.resetDatabaseAfterConsoleUpgrade(application)
                }
            }
        } catch (e: Exception) {
            // Failures in this method are reported with the login card error message.
            ExceptionHandler.handleExceptionCustomMessage(
                e,
                view.resources.getString(R.string.ErrorLoginCardMsg)
            )
        }
    }
}
