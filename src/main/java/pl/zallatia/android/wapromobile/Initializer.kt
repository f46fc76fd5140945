/*
 * Sets up the app's shared services in stages and keeps a single instance to do it. A caller first
 * passes the application to initialize, then calls initializeElements once per InitializeLevel.
 * The Application level sets colors, touch slop, file folders, notifications, date and value
 * formatting, configuration, location and repository queries. The DataCache level starts the
 * cached dictionary manager. The Database level creates the database, and on any failure deletes
 * it and throws LibraryException. clear empties both dictionaries.
 */
package pl.zallatia.android.wapromobile

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ApplicationInfo
import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Controller.Sweep.SweepController
import ZallaTia.Common.DateFormatter
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Files.ExternalFileManager
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.Notification.NotificationMessage
import ZallaTia.Controls.Notification.ToastMessage

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager
import android.view.ViewConfiguration

import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.repository.RepositoryQueryProvider
import pl.zallatia.android.wapromobile.utils.BinaryService
import pl.zallatia.android.wapromobile.utils.UserLocationManager

class Initializer private constructor() : IInitializer {
    /**
     * Every setup step reads this field, so any call to initializeElements before initialize
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var _application: WaproMobileApplication

    /**
     * Drops both the translation cache and the cached dictionaries, then asks the VM to collect
     * the freed entries.
     */
    override fun clear() {
        Dictionary.getInstance().clear()
        CachedDictionaryManager.getInstance().clear()

        System.gc()
    }

    /**
     * Only stores the reference and does no setup, so it must be called before any
     * initializeElements call.
     */
    fun initialize(application: WaproMobileApplication) {
        _application = application
    }

    private fun initializeApplication(): Boolean {
        val resources = _application.resources

        ColorManager.ColorPrimary = resources.getColor(R.color.colorPrimary)
        ColorManager.ColorPrimaryDark = resources.getColor(R.color.colorPrimaryDark)

        // The system touch slop is scaled for this device's density and is passed for both
        // SweepController arguments.
        val vc = ViewConfiguration.get(_application)
        val touchSlop = vc.scaledTouchSlop
        SweepController.initialize(touchSlop, touchSlop)

        val appRootDir = _application.filesDir
        val appCache = _application.externalCacheDir
        ExternalFileManager.getInstance().initialize(appRootDir, appCache)

        BinaryService.getInstance().initialize(_application.applicationContext)

        val appName = resources.getString(R.string.app_name)

        val notificationService = _application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        NotificationMessage.initialize(notificationService, appName)
        ToastMessage.initialize(_application)

        // Both formats and the 24-hour flag follow the device locale and the user's system
        // settings at the time of this call.
        val dateFormat = android.text.format.DateFormat.getDateFormat(_application)
        val timeFormat = android.text.format.DateFormat.getTimeFormat(_application)
        ValueFormatter.setApplication(_application)

        val is24h = android.text.format.DateFormat.is24HourFormat(_application)

        DateFormatter.getInstance().initialize(dateFormat, timeFormat, is24h)

        val telephoneManager = _application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Gets the package version name, or an empty string when it can't be read, as described at
        // codeVersionName.
        Configuration.initialize(telephoneManager, codeVersionName)
        Configuration.initializeConnectionSettings(_application.applicationContext)

        val applicationInfo = ApplicationInfo()
        ApplicationContext.getInstance().setApplicationInfo(applicationInfo)
        UserLocationManager.getInstance().initialize(_application)
        RepositoryQueryProvider.register()

        return true
    }

    /**
     * Asks PackageManager for this app's own package with no flags. Both a null versionName and a
     * NameNotFoundException (which is logged) give an empty string, so callers never see null.
     */
    private val codeVersionName: String
        get() {
            try {
                val manager = _application.packageManager
                val info = manager.getPackageInfo(
                        _application.packageName, 0)
                return info.versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                ExceptionHandler.logException(e, "Nie udało się pobrac wersji aplikacji.")
                return ""
            }

        }

    /**
     * Passes the demo flag on to createDatabase. If any exception occurs, the partly created
     * database is deleted so a later attempt starts fresh, and a LibraryException is thrown. Its
     * message comes from the Dictionary, with a fallback text, in the Error context.
     */
    private fun initializeDatabase(): Boolean {
        val initializer = DatabaseInitializer(_application)

        try {
            initializer.createDatabase(_application.isDemoVersion)

            return true
        } catch (ex: Exception) {
            initializer.deleteDatabase()

            throw LibraryException(Dictionary.getInstance().translate("bf3e1edb-7f57-4e67-9a3d-60a634687fa3", "Nie udało się zainicjalizować bazy danych.", ContextType.Error))
        }

    }

    /**
     * Each level runs one step on its own and does not check which levels ran before. The caller
     * picks the order. Only the Database level turns failures into LibraryException.
     */
    override fun initializeElements(initializeLevel: InitializeLevel) {
        when (initializeLevel) {
            InitializeLevel.Application -> initializeApplication()
            InitializeLevel.DataCache -> initializeCachedDictionaryManager()
            InitializeLevel.Database -> initializeDatabase()
        }
    }

    private fun initializeCachedDictionaryManager() {
        CachedDictionaryManager.getInstance().initialize(true)
    }

    companion object {
        /**
         * Marked volatile so other threads see the instance once it is assigned. getInstance
         * checks twice: the outer check skips locking after creation, and the inner check under
         * the class lock stops two threads from each building an instance.
         */
        @Volatile
        private var _instance: Initializer? = null

        @JvmStatic
        fun getInstance(): Initializer {
                if (_instance == null) {
                    synchronized(Initializer::class.java) {
                        if (_instance == null) {
                            _instance = Initializer()
                        }
                    }
                }

                // Never null here, because both paths above either find the instance set or assign
                // it.
                return _instance!!
            }
    }
}
