/*
 * Keeps the system splash screen up while a background thread initializes the Database,
 * Application and DataCache levels in that order, then opens Login. The thread's finally block
 * sets _initializationDone and finishes, whether or not initialization succeeded. If the app is
 * already initialized, the thread is skipped and the activity finishes at once.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Replication.DBExecutor

import android.app.Activity
import android.os.Bundle

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import java.util.concurrent.atomic.AtomicBoolean

import pl.zallatia.android.wapromobile.InitializeLevel
import pl.zallatia.android.wapromobile.Initializer
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType

class SplashScreenActivity : Activity() {
    /**
     * Atomic because the background thread writes it while the splash screen's keep condition
     * reads it on the UI thread.
     */
    private val _initializationDone = AtomicBoolean(false)
    private val splashThread: Thread = object : Thread() {
        @Volatile private var stopped = false

        override fun run() {
            synchronized(this) {
                try {
                    if (!stopped) {
                        Initializer.getInstance().initializeElements(InitializeLevel.Database)
                        Initializer.getInstance().initializeElements(InitializeLevel.Application)
                        val app = application as WaproMobileApplication
                        // Queued and not awaited, so DataCache and Login go ahead meanwhile;
                        // errors from the report are only printed.
                        DBExecutor.getDatabaseWriteExecutor().execute {
                            try {
                                app.getLastOpenDayReport()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        Initializer.getInstance().initializeElements(InitializeLevel.DataCache)
                        app.startActivity(WindowType.Login)
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                } finally {
                    stopped = true
                    _initializationDone.set(true)
                    finish()
                }
            }
        }
    }

    override  fun onCreate(savedInstanceState:Bundle?) {
        // installSplashScreen must come before super.onCreate, as the splash screen library
        // requires.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        splashScreen.setKeepOnScreenCondition { !_initializationDone.get() }
        if(freshStart())
            splashThread.start()
        else{
            _initializationDone.set(true)
            finish()
        }
    }

    private fun freshStart():Boolean {
        val app = application as WaproMobileApplication
        return !app.isInitialized()
    }
}
