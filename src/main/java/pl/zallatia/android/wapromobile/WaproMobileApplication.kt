/*
 * Sets up the whole process at start and acts as the app's central hub. Startup installs a
 * security provider, crash handling, screen-density scaling for tablets, fonts, preferences and
 * library singletons. The class then runs the repeating replication alarm through one shared
 * PendingIntent and maps each WindowType to an Intent, with a debounce that drops a repeat launch
 * of the same window. Static registries hold open activities, one-shot data handed to the next
 * window, the open day report that shifts the working date, and LiveData flags that screens
 * observe.
 */
package pl.zallatia.android.wapromobile

import ZallaTia.Common.Component.IComponentData
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Dictionary.DictionaryTranslation
import ZallaTia.Common.Dictionary.Translation
import ZallaTia.Common.Dictionary.TranslationInfo
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Files.IBinaryFile
import ZallaTia.Common.Logger
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.IApplication
import ZallaTia.Controls.Notification.NotificationType
import ZallaTia.Controls.OnWindowClosed
import ZallaTia.Data.SqlClient.DataBaseManager

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.RingtoneManager
import android.os.Build
import android.util.Log
import android.util.Pair

import androidx.lifecycle.MutableLiveData
import androidx.multidex.MultiDexApplication

import java.io.File
import java.security.Provider
import java.security.Security
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.JvmStatic

import org.acra.ACRA
import org.acra.config.CoreConfigurationBuilder
import org.acra.data.StringFormat
import org.conscrypt.Conscrypt

import pl.zallatia.android.opt.presentation.activity.AssignmentDetailsListActivity
import pl.zallatia.android.opt.presentation.activity.AssignmentListActivity
import pl.zallatia.android.opt.presentation.activity.BarcodeListActivity
import pl.zallatia.android.opt.presentation.activity.CustomerListActivity
import pl.zallatia.android.opt.presentation.activity.ProductListActivity
import pl.zallatia.android.wapromobile.activity.ImageActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.barcodeScanner.CustomCaptureActivity
import pl.zallatia.android.wapromobile.activity.common.AboutActivity
import pl.zallatia.android.wapromobile.activity.common.ConfigurationActivity
import pl.zallatia.android.wapromobile.activity.common.ContainerDialogActivity
import pl.zallatia.android.wapromobile.activity.common.DashboardActivity
import pl.zallatia.android.wapromobile.activity.common.LicenceActivity
import pl.zallatia.android.wapromobile.activity.common.LoginActivity
import pl.zallatia.android.wapromobile.activity.common.OtherLicenceActivity
import pl.zallatia.android.wapromobile.activity.common.RegisterApplicationActivity
import pl.zallatia.android.wapromobile.activity.common.ReplicationActivity
import pl.zallatia.android.wapromobile.activity.common.ReplicationLogsActivity
import pl.zallatia.android.wapromobile.activity.company.CompanyEditActivity
import pl.zallatia.android.wapromobile.activity.customer.CustomerBankAccountCardActivity
import pl.zallatia.android.wapromobile.activity.customer.CustomerBankAccountEditActivity
import pl.zallatia.android.wapromobile.activity.customer.CustomerCardActivity
import pl.zallatia.android.wapromobile.activity.customer.CustomerContactCardActivity
import pl.zallatia.android.wapromobile.activity.customer.CustomerContactEditActivity
import pl.zallatia.android.wapromobile.activity.customer.CustomerEditActivity
import pl.zallatia.android.wapromobile.activity.customer.DeliveryAddressCardActivity
import pl.zallatia.android.wapromobile.activity.customer.DeliveryAddressEditActivity
import pl.zallatia.android.wapromobile.activity.customer.VatGroupEditActivity
import pl.zallatia.android.wapromobile.activity.dayreport.DayReportEditActivity
import pl.zallatia.android.wapromobile.activity.document.BillsListActivity
import pl.zallatia.android.wapromobile.activity.document.DocumentCardActivity
import pl.zallatia.android.wapromobile.activity.document.DocumentDetailEditActivity
import pl.zallatia.android.wapromobile.activity.document.OrderProducerDocumentListActivity
import pl.zallatia.android.wapromobile.activity.document.DocumentEditActivity
import pl.zallatia.android.wapromobile.activity.document.DocumentErrorDetailActivity
import pl.zallatia.android.wapromobile.activity.document.DocumentErrorListActivity
import pl.zallatia.android.wapromobile.activity.document.DocumentHeaderOptionsActivity
import pl.zallatia.android.wapromobile.activity.document.FinancialDocumentDetailsEditActivity
import pl.zallatia.android.wapromobile.activity.document.FinancialDocumentEditActivity
import pl.zallatia.android.wapromobile.activity.document.FinancialDocumentListActivity
import pl.zallatia.android.wapromobile.activity.document.HistoryDocumentListActivity
import pl.zallatia.android.wapromobile.activity.document.OrderDocumentListActivity
import pl.zallatia.android.wapromobile.activity.document.TradeDocumentListActivity
import pl.zallatia.android.wapromobile.activity.document.WarehouseDocDetailListActivity
import pl.zallatia.android.wapromobile.activity.document.WarehouseDocumentListActivity
import pl.zallatia.android.wapromobile.activity.email.EmailChooserActivity
import pl.zallatia.android.wapromobile.activity.notification.NotificationActivity
import pl.zallatia.android.wapromobile.activity.payment.PaymentEditActivity
import pl.zallatia.android.wapromobile.activity.payment.PaymentListActivity
import pl.zallatia.android.wapromobile.activity.printing.CloudPrintActivity
import pl.zallatia.android.wapromobile.activity.printing.DeviceListActivity
import pl.zallatia.android.wapromobile.activity.printing.DnssdDiscoveryActivity
import pl.zallatia.android.wapromobile.activity.printing.PrintOptionsActivity
import pl.zallatia.android.wapromobile.activity.product.AddProductActivity
import pl.zallatia.android.wapromobile.activity.product.LocationEditActivity
import pl.zallatia.android.wapromobile.activity.product.ProductEditActivity
import pl.zallatia.android.wapromobile.activity.product.ProductWarehouseCardActivity
import pl.zallatia.android.wapromobile.activity.product.category.ProductCategoryCardActivity
import pl.zallatia.android.wapromobile.activity.product.category.ProductCategoryEditActivity
import pl.zallatia.android.wapromobile.activity.product.category.ProductCategoryListActivity
import pl.zallatia.android.wapromobile.activity.product.individualprice.IndividualPriceEditActivity
import pl.zallatia.android.wapromobile.activity.product.price.PriceCardActivity
import pl.zallatia.android.wapromobile.activity.product.price.PriceEditActivity
import pl.zallatia.android.wapromobile.activity.product.price.PriceListActivity
import pl.zallatia.android.wapromobile.activity.product.productprice.ProductPriceEditActivity
import pl.zallatia.android.wapromobile.activity.product.productunit.ProductUnitEditActivity
import pl.zallatia.android.wapromobile.activity.product.unit.UnitCardActivity
import pl.zallatia.android.wapromobile.activity.product.unit.UnitEditActivity
import pl.zallatia.android.wapromobile.activity.product.unit.UnitListActivity
import pl.zallatia.android.wapromobile.activity.report.ReportDetailActivity
import pl.zallatia.android.wapromobile.activity.report.ReportParameterActivity
import pl.zallatia.android.wapromobile.activity.report.ReportsActivity
import pl.zallatia.android.wapromobile.activity.route.CalendarActivity
import pl.zallatia.android.wapromobile.activity.route.RouteDetailCardActivity
import pl.zallatia.android.wapromobile.activity.route.RouteDetailCopyMoveActivity
import pl.zallatia.android.wapromobile.activity.route.RouteDetailEditActivity
import pl.zallatia.android.wapromobile.activity.survey.SurveyActivity
import pl.zallatia.android.wapromobile.activity.survey.SurveyListActivity
import pl.zallatia.android.wapromobile.activity.target.TargetDetailActivity
import pl.zallatia.android.wapromobile.activity.usermessage.UserMessageCardActivity
import pl.zallatia.android.wapromobile.activity.usermessage.UserMessageListActivity
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.charts.activity.ChartActivity
import pl.zallatia.android.wapromobile.control.chooseFile.ChooseFileActivity
import pl.zallatia.android.wapromobile.entity.dayreport.DayReport
import pl.zallatia.android.wapromobile.entity.dayreport.DayReportStatus
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.errorhandle.CrashReportSender
import pl.zallatia.android.wapromobile.errorhandle.ErrorNotify
import pl.zallatia.android.wapromobile.errorhandle.WaproUncaughtExceptionHandler
import pl.zallatia.android.wapromobile.synchronize.SynchronizationService
import pl.zallatia.android.wapromobile.utils.Translator
import pl.zallatia.android.wapromobile.utils.UserPreferences
import pl.zallatia.android.wapromobile.utils.manager.SharedPreferencesManager
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref

/**
 * State lives in two places. Instance fields hold the configuration, the day report and the screen
 * scaling. Companion maps hold activities and handed-over data, and they are shared by every
 * caller in the process. onCreate must finish before most members are used, because _appConfig and
 * pManager are lateinit and are assigned only there.
 */
class WaproMobileApplication : MultiDexApplication(), IApplication {
    @JvmField
    var RequestRecipient = false
    @JvmField
    var RequestSupplier = false
    /**
     * Assigned in onCreate. Every demo, licence and preference accessor below reads it, so calling
     * one of them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var _appConfig: AppConfigurationPref
    @JvmField
    var NewCustomerNip: String = ""
    /**
     * The day report read by the date accessors and by shouldDisableTiles. It is replaced by
     * getLastOpenDayReport or setCurrentDayReport. Null counts the same as a closed report.
     */
    private var _currentDayReport: DayReport? = null
    /**
     * Set once in onCreate: true when the physical screen diagonal is 7 inches or more.
     */
    private var _isTablet = false
    /**
     * The factor applied to every density value on tablets. Phones get 1.0, so the second
     * DisplayMeasure call in onCreate leaves their density as it is.
     */
    private var _dpiCorrector = 0f
    /**
     * Told about each id that addActivity hands out. It stays null until setOnActivityStarted is
     * called, and until then nothing is notified.
     */
    private var _onActivityStarted: OnActivityStarted? = null
    /**
     * Its only effect here is in checkIfTerminate. While it is false, an empty activity map does
     * not end the process.
     */
    private var _initialized = false
    /**
     * A counter shared by addActivity and getNextUniqueContainerId. Both pre-increment it, so the
     * first id is 1 and the two paths draw from one sequence.
     */
    private var _uniqueContainerId = 0
    /**
     * Stores the last launched window and its time for canStartActivity. It is created at the end
     * of onCreate, so a window started before that fails on the lateinit access.
     */
    private lateinit var pManager: SharedPreferencesManager
    @JvmField
    var isContactDataChanged = false

    /**
     * Android calls attachBaseContext before onCreate, so ACRA is already set up while the rest of
     * startup runs. Reports are formatted as JSON, with build information taken from the library's
     * BuildConfig class.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)

        // ACRA is given this Application and a fresh configuration. The instance is not kept, so
        // later code reaches ACRA only through its static API.
        ACRA.init(
            this,
            CoreConfigurationBuilder()
                .withBuildConfigClass(ZallaTia.Common.BuildConfig::class.java)
                .withReportFormat(StringFormat.JSON)
        )
    }

    /**
     * The order of steps matters. The security provider, crash handlers and debug flags are in
     * place before super.onCreate, display scaling comes before fonts and library singletons, and
     * the replication observer and activity preferences come last.
     */
    override fun onCreate() {
        // Inserting Conscrypt at position 1 puts it ahead of the platform providers. Any later
        // lookup that names no provider, such as a TLS connection opened afterwards, resolves to
        // it first.
        val provider: Provider = Conscrypt.newProvider()
        Security.insertProviderAt(provider, 1)

        // postValue delivers on the main thread later, so observers attached during startup still
        // receive false as the first value.
        isReplicationBlocked().postValue(false)

        // getExternalFilesDir returns null when shared storage is unavailable. The path then falls
        // back to the empty string, and the crash report file is built from whatever
        // CrashReportSender returns for it.
        val externalDir = getExternalFilesDir(null)
        val externalDirPath = if(externalDir != null) externalDir.getAbsolutePath() else ""
        // Kept in the companion so that getCrashReportFile and the library handler refer to the
        // same file.
        CrashReportFile = CrashReportSender.getCrashReportFile(externalDirPath)

        // The library handler is wired before the global handlers so that errors later in startup
        // reach ErrorNotify and the crash log.
        ZallaTia.Common.Exception.ExceptionHandler.initialize(ErrorNotify())
        ZallaTia.Common.Exception.ExceptionHandler.setCrashLogFile(CrashReportFile)
        ZallaTia.Common.Exception.ExceptionHandler.initGlobalHandler(this)
        // The previous default handler, which may already be ACRA's, is captured first and passed
        // to WaproUncaughtExceptionHandler. The new handler therefore wraps whatever was installed
        // before it.
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(WaproUncaughtExceptionHandler(this, defaultUncaughtExceptionHandler))
        val packageManager = packageManager
        // If the package lookup fails, the error is only logged and startup continues. Debug and
        // Tag are then not initialized by this block.
        try {
            val applicationInfo = packageManager.getApplicationInfo(this.getPackageName(), 0)
            // The application flags are masked with 2, and the resulting boolean goes to
            // Debug.initialize.
            ZallaTia.Common.Debug.initialize((applicationInfo.flags and 2) == 2)
            val packageName = packageManager.getPackageInfo(this.getPackageName(), 0).packageName
            ZallaTia.Common.Tag.setName(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            ExceptionHandler.logException(e, "Nie udało się pobranie flagi debugowania lub nazwy paczki.")
        }
        // super.onCreate runs only after crash handling and debug state are ready, so errors
        // raised inside it are already routed.
        super.onCreate()
        val resources = getResources()
        val displayMetrics = resources.getDisplayMetrics()

        // The diagonal in inches, by Pythagoras: each side in pixels is divided by that axis's
        // physical dpi. For example, 1280×800 px at 160 dpi on both axes gives 8 and 5 inches, and
        // sqrt(64 + 25) ≈ 9.43, which counts as a tablet.
        val diagonal = Math.sqrt(Math.pow((displayMetrics.widthPixels / displayMetrics.xdpi).toDouble(), 2.0) + Math.pow((displayMetrics.heightPixels / displayMetrics.ydpi).toDouble(), 2.0))
        ZallaTia.Common.Logger.logMessage(ZallaTia.Common.Logger.LogType.Debug, java.lang.String.format("Przekątna ekranu w calach: %f", java.lang.Double.valueOf(diagonal)))
        // The same 7.0 as BoundarySmartphoneScreenSize, written here as a literal.
        _isTablet = diagonal >= 7.0
        val originalDensityDpi = getResources().getDisplayMetrics().densityDpi
        if (_isTablet) {
            val modelName = Build.MODEL;
            // Listed model names get a factor of 0.75, which enlarges the corrector. A 10-inch
            // diagonal gives 10 / 7 ≈ 1.43 normally, and 10 / 5.25 ≈ 1.90 for a listed model.
            val tabletScallingFactor = if (TabletNamesForFix.contains(modelName)) 0.75f else 1.0f;

            // Never below 1 on this branch. The diagonal is at least 7 and the factor at most 1,
            // so diagonal / (factor × 7) is at least 1.
            _dpiCorrector = ((diagonal / (tabletScallingFactor * 7.0)).toFloat())
            // A fresh DisplayMetrics holds only the scaled copies, and the system metrics are not
            // changed. densityDpi is truncated, so for example 240 × 1.43 = 343.2 becomes 343.
            val metrics = android.util.DisplayMetrics()
            metrics.scaledDensity = displayMetrics.scaledDensity * _dpiCorrector
            metrics.density = displayMetrics.density * _dpiCorrector
            metrics.densityDpi = (displayMetrics.densityDpi * _dpiCorrector).toInt()
            metrics.xdpi = displayMetrics.xdpi * _dpiCorrector
            metrics.ydpi = displayMetrics.ydpi * _dpiCorrector
            DisplayMeasure.getInstance().initialize(metrics.density)
            // BitmapManager receives both the scaled densityDpi and the original one, so it can
            // compare the two.
            ZallaTia.Common.Bitmap.BitmapManager.getInstance().initialize(metrics.densityDpi, resources, metrics.density, originalDensityDpi)
        } else {
            _dpiCorrector = 1.0f
            // Phones use the real density unscaled, matching the corrector of 1.0.
            DisplayMeasure.getInstance().initialize(resources.getDisplayMetrics().density)
            ZallaTia.Common.Bitmap.BitmapManager.getInstance().initialize(displayMetrics.densityDpi, resources, displayMetrics.density, originalDensityDpi)
        }

        val context = applicationContext
        // Built from the application context. Every later accessor for demo, licence or
        // replication settings goes through this instance.
        _appConfig = AppConfigurationPref(context)
        val translator = Translator.getInstance()
        // Sets DisplayMeasure again with density × corrector. That is the same value each branch
        // above already passed, on tablets and phones alike.
        DisplayMeasure.getInstance().initialize(resources.getDisplayMetrics().density * _dpiCorrector)
        val assets = getAssets()
        // All three fonts come from the APK assets. If any file is missing, createFromAsset throws
        // and startup stops here.
        val regular = Typeface.createFromAsset(assets, "fonts/Roboto-Regular.ttf")
        val bold = Typeface.createFromAsset(assets, "fonts/Roboto-Bold.ttf")
        val italic = Typeface.createFromAsset(assets, "fonts/Roboto-Italic.ttf")
        ZallaTia.Common.FontManager.getInstance().initialize(regular, bold, italic)
        translator.initialize(resources)
        // A private preferences file named by PreferencesName, handed to the UserPreferences
        // singleton.
        val preferences = getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
        UserPreferences.getInstance().initialize(preferences)
        Application.getInstance().initialize(this)
        ZallaTia.Common.Service.File.FileService.getInstance().initailize(this)
        Initializer.getInstance().initialize(this)
        // The same routine reloadApplication uses, so the dictionary is built the same way at
        // start and after a reload.
        initializeStaticDictionary()
        // Both notification channels exist before any replication or reminder notification can be
        // posted.
        initializeReplicationNotificationChannel()
        initializeReminderNotificationChannel()
        // maxMemory is the heap ceiling and totalMemory the current heap. Each is divided by 1024
        // once for kb and again for MB, so 268435456 bytes logs as 262144 kb (256 MB).
        val runtime = Runtime.getRuntime()
        val maxMemory = runtime.maxMemory()
        val ruintimeMemory = runtime.totalMemory()
        Logger.logMessage(Logger.LogType.Debug, java.lang.String.format("Maksymalny rozmiar pamięci: %d kb (%d MB)", maxMemory / 1024, maxMemory / 1024 / 1024))
        Logger.logMessage(Logger.LogType.Debug, java.lang.String.format("Pamięć dla aplikacji: %d kb (%d MB)", ruintimeMemory / 1024, ruintimeMemory / 1024 / 1024))

        // The automatic replication posts true when the server's mode or interval changed (a restart
        // in mode 1 only stops the schedule). It is acted on when posted: the next run posts false.
        isReplicationRestartRequired().observeForever { required ->
            if (required == true) {
                // observeForever has no lifecycle owner, so this observer stays registered for the
                // life of the process. A failure while rescheduling goes to ExceptionHandler
                // instead of escaping on the main thread.
                try {
                    restartRepeatingReplicationService()
                } catch (ex: Exception) {
                    ExceptionHandler.handleException(ex)
                }
            }
        }

        // The store named "activityData" is where canStartActivity keeps the last window and
        // launch time.
        pManager = SharedPreferencesManager(applicationContext, "activityData");
    }
    /**
     * Channels exist only from API 26, so older versions skip this entirely. Once the system has
     * created a channel, it keeps the user's importance and sound, so changes made here reach only
     * new installs.
     */
    private fun initializeReminderNotificationChannel() {
        val name: CharSequence = "reminder_channel"
        if (Build.VERSION.SDK_INT >= 26) {
            val channel = NotificationChannel(REMINDER_NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Channel for reminder"
            // The reminder channel uses the default notification sound. The replication channel
            // sets none, so it keeps the system default for its importance.
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            channel.setSound(defaultSoundUri, Notification.AUDIO_ATTRIBUTES_DEFAULT)
            // Register the channel with the system
            val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * The replication channel has a fixed id, REPLICATION_NOTIFICATION_CHANNEL_ID, so
     * notifications posted elsewhere can refer to it.
     */
    private fun initializeReplicationNotificationChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            val REPLICATION_CHANNEL_NAME = "Replication Service Channel"

            val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java)!!
            val channel = NotificationChannel(
                REPLICATION_NOTIFICATION_CHANNEL_ID,
                REPLICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Schedules SynchronizationService through AlarmManager according to the auto-replication mode
     * parameter. It is called directly and from restartRepeatingReplicationService.
     */
    fun startRepeatingReplicationService(){
        // The early return prevents a second schedule while one exists. The demo version is never
        // scheduled.
        if(isRepeatingReplicationService() || isDemoVersionProperty){
            return
        }
        // Below API 28 the method returns without scheduling anything.
        if (Build.VERSION.SDK_INT >= 28) {
            // The default of 1 means a missing parameter is treated the same as mode 1, which
            // returns at once.
            val replicationModeParameter =
                ParameterManager.getInteger(ParameterType.AutoreplicationMode, 1);

            var customInterval: Int = 0;
            val replicationPref: ReplicationPref = ReplicationPref(this);

            // Mode 1 stops here. Mode 2 takes the interval from the parameter and saves it. Mode 3
            // uses the saved value. Any other value leaves customInterval at 0, so nothing is
            // scheduled.
            when (replicationModeParameter) {
                //Tryb Off
                1 -> return

                //Interwał z parametru, zapisywany w ustawieniach
                2 -> {
                    // Minutes are converted to milliseconds: 15 × 60 × 1000 = 900000. The
                    // parameter is read a second time below so the raw minutes can be stored.
                    customInterval = ParameterManager.getInteger(
                        ParameterType.AutoreplicationcIntervalMinutes,
                        0
                    ) * 60 * 1000;
                    replicationPref.setInterval(
                        ParameterManager.getInteger(
                            ParameterType.AutoreplicationcIntervalMinutes,
                            0
                        )
                    );
                    // Saving the minutes means a later mode 3 run finds the last interval received
                    // from the parameter.
                    replicationPref.Save();
                }

                //Interwał zapisany w ustawieniach
                3 -> {
                    // Uses the saved minutes, converted the same way. A saved value of 0 leads to
                    // no schedule.
                    customInterval = replicationPref.getInterval() * 60 * 1000;
                }
            }

            // An interval of 0 or less skips scheduling, and any alarm already registered stays as
            // it is.
            if (customInterval > 0) {
                // The target class and request code 1 must match in start, stop and the check.
                // Android treats PendingIntents that agree on these as the same one, so cancelling
                // and detecting both depend on it.
                val intent =
                    Intent(
                        this,
                        SynchronizationService::class.java
                    )
                val pendingIntent: PendingIntent
                // From API 31 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
                // added there. FLAG_UPDATE_CURRENT is used in both branches.
                if (Build.VERSION.SDK_INT >= 31) {
                    pendingIntent =
                        PendingIntent.getService(
                            this,
                            1,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                } else {
                    pendingIntent = PendingIntent.getService(
                        this,
                        1,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                    );
                }
                val alarmManager: AlarmManager =
                    getSystemService(Context.ALARM_SERVICE) as AlarmManager;
                // RTC_WAKEUP with a start time of now makes the first run due at once, then repeat
                // every interval. Repeating alarms are inexact on current Android, so actual times
                // can drift.
                alarmManager.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    Calendar.getInstance().getTimeInMillis(),
                    customInterval.toLong(),
                    pendingIntent
                )
            }
        }
    }

    /**
     * Builds the matching PendingIntent, creating one if none exists, then cancels both the alarm
     * and the PendingIntent. Without the second cancel, the FLAG_NO_CREATE lookup would still find
     * it and block the next start.
     */
    fun stopRepeatingReplicationService(){
        Log.i("AutoReplicationService", "stopReplicationRepeating: ");

        val intent: Intent = Intent(this, SynchronizationService::class.java);
        val pendingIntent: PendingIntent;
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntent =
                PendingIntent.getService(
                    this,
                    1,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
        } else {
            pendingIntent =
                PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val manager: AlarmManager =
            getSystemService(Context.ALARM_SERVICE) as AlarmManager;
        manager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    /**
     * Stop must come first. startRepeatingReplicationService returns early while the PendingIntent
     * still exists, so a new mode or interval would otherwise be ignored.
     */
    fun restartRepeatingReplicationService(){
        stopRepeatingReplicationService();
        startRepeatingReplicationService();
    }

    /**
     * FLAG_NO_CREATE returns null when no matching PendingIntent exists, so the check never
     * creates one. It reports whether the PendingIntent exists, which stop clears by cancelling
     * it.
     */
    fun isRepeatingReplicationService(): Boolean {
        val pIntent: Intent = Intent(this, SynchronizationService::class.java);
        var result = false;

        if (Build.VERSION.SDK_INT >= 31) {
            if (PendingIntent.getService(this, 1, pIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) != null) {
                result = true;
            }
        } else {
            if (PendingIntent.getService(this, 1, pIntent, PendingIntent.FLAG_NO_CREATE) != null) {
                result = true;
            }
        }

        Log.i("AutoReplicationService", "isRepeatingReplicationService: "+result);
        return result;
    }
    /**
     * Three accessors return the same _appConfig: a Kotlin property, a plain function, and a
     * property exposed to Java under its own name.
     */
    val appConfigurationPrefsProperty: AppConfigurationPref
        get() = _appConfig

    fun getAppConfigurationPrefs(): AppConfigurationPref = _appConfig

    val appConfigurationPrefs: AppConfigurationPref
        /**
         * The JvmName keeps this getter from clashing with getAppConfigurationPrefs on the JVM.
         */
        @JvmName("appConfigurationPrefs") get() = _appConfig

    /**
     * Reads DemoVersion with the defaults false and true. The two results agree only when a value
     * is stored, because a missing key returns false and then true, and that pair is unequal.
     */
    fun existsAppConfigurationPrefs(): Boolean {
        return _appConfig.getValue("DemoVersion", false) == _appConfig.getValue("DemoVersion", true)
    }

    /**
     * A missing DemoVersion key defaults to true, so the app counts as demo until setDemoVersion
     * has been called.
     */
    val isDemoVersionProperty: Boolean
        get() = _appConfig.getValue("DemoVersion", true)

    val isDemoVersion: Boolean
        get() = isDemoVersionProperty

    /**
     * Writes both keys and saves them in one step. LastLogin becomes "DEMO" for the demo version.
     */
    fun setDemoVersion(isDemoVersion: Boolean) {
        val name = if (isDemoVersion) "DEMO" else ""

        _appConfig.setValue("DemoVersion", isDemoVersion)
        _appConfig.setValue("LastLogin", name)
        _appConfig.Save()
    }

    /**
     * Clearing before initializing means a repeat call, as in reloadApplication, starts from an
     * empty dictionary.
     */
    private fun initializeStaticDictionary() {
        val dictionary = Dictionary.getInstance()
        dictionary.clear()
        dictionary.initialize(DictionaryTranslation())
    }

    /**
     * Builds a one-entry context map keyed by the parsed UUID, with the text tagged as a user
     * message. A malformed id makes UUID.fromString throw IllegalArgumentException.
     */
    private fun createTranslation(id: String, text: String): Translation {
        val newTranslation = Translation()
        val context: MutableMap<UUID, TranslationInfo> = HashMap()
        context[UUID.fromString(id)] = TranslationInfo(text, ContextType.UserMessage)
        newTranslation.putAllContext(context)
        return newTranslation
    }

    /**
     * Parses the id the same way as createTranslation, then writes into the map that
     * translation.context returns, replacing any entry with the same UUID.
     */
    private fun addTranslation(translation: Translation, id: String, text: String) {
        val context = translation.context
        context[UUID.fromString(id)] = TranslationInfo(text, ContextType.UserMessage)
    }

    /**
     * Starting from the Application context needs FLAG_ACTIVITY_NEW_TASK. This overload skips the
     * debounce and the windowId and blockBackButton extras that WindowType launches get.
     */
    fun startActivity(activity: Class<*>) {
        val intent = Intent(this, activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        super.startActivity(intent)
    }

    /**
     * Zwraca intent na podstawie typu okna i ustawienia blokady przycisku wstecz
     *
     * @param windowType  typ okna na które ma przejśc
     * @param blockBackButton ustawienie, czy przycisk wstecz ma być zablokowany
     * @return intent
     */
    fun getIntent(windowType: WindowType, blockBackButton: Boolean): Intent {
        // Each branch picks the activity class and sets display extras for it. Types with no
        // branch reach the else branch and throw, and both startActivity and
        // startActivityForResult catch that.
        val intent: Intent
        when (windowType) {
            WindowType.Replication -> {
                intent = Intent(this@WaproMobileApplication, ReplicationActivity::class.java)
                intent.putExtra("loadBackground", true)
            }

            WindowType.Login -> {
                intent = Intent(this@WaproMobileApplication, LoginActivity::class.java)
                intent.putExtra("loadBackground", true)
            }

            WindowType.Licence -> intent =
                Intent(this@WaproMobileApplication, LicenceActivity::class.java)
            WindowType.OtherLicence -> intent =
                Intent(this@WaproMobileApplication, OtherLicenceActivity::class.java)
            WindowType.About -> {
                intent = Intent(this@WaproMobileApplication, AboutActivity::class.java)
                intent.putExtra("loadBackground", true)
            }

            WindowType.Configuration -> intent =
                Intent(this@WaproMobileApplication, ConfigurationActivity::class.java)
            WindowType.Dashboard -> {
                intent = Intent(this@WaproMobileApplication, DashboardActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.ReplicationLogs -> intent =
                Intent(this@WaproMobileApplication, ReplicationLogsActivity::class.java)
            WindowType.DayReportEdit -> {
                intent = Intent(this@WaproMobileApplication, DayReportEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.Reports -> {
                intent = Intent(this@WaproMobileApplication, ReportsActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.ReportParameter -> {
                intent = Intent(this@WaproMobileApplication, ReportParameterActivity::class.java)
                intent.putExtra("loadBackground", true)
            }

            WindowType.ReportDetail -> {
                intent = Intent(this@WaproMobileApplication, ReportDetailActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.Chart -> intent =
                Intent(this@WaproMobileApplication, ChartActivity::class.java)
            // TargetDetail and Target open the same activity, and they are told apart only by the
            // windowId extra.
            WindowType.TargetDetail, WindowType.Target -> {
                intent = Intent(this@WaproMobileApplication, TargetDetailActivity::class.java)
                intent.putExtra("loadBackground", true)
            }

            WindowType.Calendar -> intent =
                Intent(this@WaproMobileApplication, CalendarActivity::class.java)
            WindowType.CustomersList -> {
                intent = Intent(this@WaproMobileApplication, CustomerListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.BarcodesList -> {
                intent = Intent(this@WaproMobileApplication, BarcodeListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.CustomerCard -> intent =
                Intent(this@WaproMobileApplication, CustomerCardActivity::class.java)
            WindowType.CustomerEdit -> {
                intent = Intent(this@WaproMobileApplication, CustomerEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.CustomerContactCard -> intent =
                Intent(this@WaproMobileApplication, CustomerContactCardActivity::class.java)
            WindowType.DeliveryAddressCard -> intent =
                Intent(this@WaproMobileApplication, DeliveryAddressCardActivity::class.java)
            WindowType.CustomerContactEdit -> {
                intent = Intent(this@WaproMobileApplication, CustomerContactEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.DeliveryAddressEdit -> {
                intent = Intent(this@WaproMobileApplication, DeliveryAddressEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.CustomerBankAccountCard -> intent = Intent(
                this@WaproMobileApplication,
                CustomerBankAccountCardActivity::class.java
            )

            WindowType.CustomerBankAccountEdit -> {
                intent = Intent(
                    this@WaproMobileApplication,
                    CustomerBankAccountEditActivity::class.java
                )
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.ProductsList -> {
                intent = Intent(this@WaproMobileApplication, ProductListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.ProductCard -> intent =
                Intent(this@WaproMobileApplication, ProductWarehouseCardActivity::class.java)
            WindowType.OrderDocument -> {
                intent = Intent(this@WaproMobileApplication, OrderDocumentListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.TradeDocument -> {
                intent = Intent(this@WaproMobileApplication, TradeDocumentListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.HistoryDocument -> {
                intent =
                    Intent(this@WaproMobileApplication, HistoryDocumentListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.WarehouseDocDetailList -> {
                intent = Intent(
                    this@WaproMobileApplication,
                    WarehouseDocDetailListActivity::class.java
                )
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.WarehouseDocument -> {
                intent =
                    Intent(this@WaproMobileApplication, WarehouseDocumentListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.OrderProducerDocument -> {
                intent =
                    Intent(this@WaproMobileApplication, OrderProducerDocumentListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.FinanceDocument -> {
                intent =
                    Intent(this@WaproMobileApplication, FinancialDocumentListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.Bills -> {
                intent = Intent(this@WaproMobileApplication, BillsListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.DocumentEdit -> {
                intent = Intent(this@WaproMobileApplication, DocumentEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.FinDocumentEdit -> {
                intent =
                    Intent(this@WaproMobileApplication, FinancialDocumentEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.DocumentCard -> intent =
                Intent(this@WaproMobileApplication, DocumentCardActivity::class.java)
            WindowType.DocumentDetailEdit -> {
                intent =
                    Intent(this@WaproMobileApplication, DocumentDetailEditActivity::class.java)
                // DocumentDetailEdit is the only window given notDialog.
                intent.putExtra("notDialog", true)
            }

            WindowType.DocumentHeaderOptions -> intent =
                Intent(this@WaproMobileApplication, DocumentHeaderOptionsActivity::class.java)

            WindowType.UserMessages -> {
                intent = Intent(this@WaproMobileApplication, UserMessageListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.UserMessageCard -> intent =
                Intent(this@WaproMobileApplication, UserMessageCardActivity::class.java)

            WindowType.ContainerDialog -> intent =
                Intent(this@WaproMobileApplication, ContainerDialogActivity::class.java)

            WindowType.FinDetailDocumentEdit -> {
                intent = Intent(
                    this@WaproMobileApplication,
                    FinancialDocumentDetailsEditActivity::class.java
                )
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.DocumentError -> {
                intent = Intent(this@WaproMobileApplication, DocumentErrorListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.DocumentErrorDetail -> intent =
                Intent(this@WaproMobileApplication, DocumentErrorDetailActivity::class.java)

            WindowType.RouteDetailCard -> intent =
                Intent(this@WaproMobileApplication, RouteDetailCardActivity::class.java)

            WindowType.RouteDetailEdit -> {
                intent = Intent(this@WaproMobileApplication, RouteDetailEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.RouteDetailCopyMove -> {
                intent = Intent(this@WaproMobileApplication, RouteDetailCopyMoveActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.ChooseFile -> {
                intent = Intent(this@WaproMobileApplication, ChooseFileActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.PrinterOptions -> {
                intent = Intent(this@WaproMobileApplication, PrintOptionsActivity::class.java)
                intent.putExtra("loadBackground", true)
            }

            WindowType.DeviceList -> {
                intent = Intent(this@WaproMobileApplication, DeviceListActivity::class.java)
                // Only the two device discovery windows receive showProgress.
                intent.putExtra("showProgress", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.RegisterApplication -> {
                intent =
                    Intent(this@WaproMobileApplication, RegisterApplicationActivity::class.java)
                intent.putExtra("loadBackground", true)
            }

            WindowType.GoogleCloudPrint -> intent =
                Intent(this@WaproMobileApplication, CloudPrintActivity::class.java)
            WindowType.EmailChooser -> intent =
                Intent(this@WaproMobileApplication, EmailChooserActivity::class.java)
            WindowType.WifiDevicesDiscovery -> {
                intent = Intent(this@WaproMobileApplication, DnssdDiscoveryActivity::class.java)
                intent.putExtra("showProgress", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.SurveyList -> {
                intent = Intent(this@WaproMobileApplication, SurveyListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.Survey -> {
                intent = Intent(this@WaproMobileApplication, SurveyActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.Product -> {
                intent = Intent(this@WaproMobileApplication, ProductEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.ProductCategoryList -> {
                intent =
                    Intent(this@WaproMobileApplication, ProductCategoryListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.ProductCategoryCardActivity -> {
                intent =
                    Intent(this@WaproMobileApplication, ProductCategoryCardActivity::class.java)
                // Some card screens set hideTitleBar to false explicitly instead of leaving the
                // extra out.
                intent.putExtra("hideTitleBar", false)
            }

            WindowType.ProductCategoryEditActivity -> {
                intent =
                    Intent(this@WaproMobileApplication, ProductCategoryEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.UnitList -> {
                intent = Intent(this@WaproMobileApplication, UnitListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.UnitCardActivity -> {
                intent = Intent(this@WaproMobileApplication, UnitCardActivity::class.java)
                intent.putExtra("hideTitleBar", false)
            }

            WindowType.UnitEditActivity -> {
                intent = Intent(this@WaproMobileApplication, UnitEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.ProductUnitEditActivity -> {
                intent = Intent(this@WaproMobileApplication, ProductUnitEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.PriceList -> {
                intent = Intent(this@WaproMobileApplication, PriceListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.PriceCardActivity -> {
                intent = Intent(this@WaproMobileApplication, PriceCardActivity::class.java)
                intent.putExtra("hideTitleBar", false)
            }

            WindowType.PriceEditActivity -> {
                intent = Intent(this@WaproMobileApplication, PriceEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.ProductPriceEditActivity -> {
                intent = Intent(this@WaproMobileApplication, ProductPriceEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.CompanyEditActivity -> {
                intent = Intent(this@WaproMobileApplication, CompanyEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.IndividualPriceEditActivity -> {
                intent = Intent(this@WaproMobileApplication, IndividualPriceEditActivity::class.java)
                intent.putExtra("hideTitleBar", true)
                intent.putExtra("loadBackground", true)
            }

            WindowType.NotificationActivity -> {
                intent = Intent(this@WaproMobileApplication, NotificationActivity::class.java)
                intent.putExtra("hideTitleBar", false)
                intent.putExtra("loadBackground", true)
            }

            WindowType.LocationEditActivity -> {
                intent = Intent(this@WaproMobileApplication, LocationEditActivity::class.java)
                intent.putExtra("hideTitleBar", false)
                intent.putExtra("loadBackground", true)
            }

            WindowType.AddProductActivity -> {
                intent = Intent(this@WaproMobileApplication, AddProductActivity::class.java)
                intent.putExtra("hideTitleBar", false)
                intent.putExtra("loadBackground", true)
            }

            WindowType.PaymentEdit -> {
                intent = Intent(this@WaproMobileApplication, PaymentEditActivity::class.java)
                intent.putExtra("hideTitleBar", false)
                intent.putExtra("loadBackground", true)
            }

            WindowType.PaymentList -> {
                intent = Intent(this@WaproMobileApplication, PaymentListActivity::class.java)
                intent.putExtra("hideTitleBar", false)
                intent.putExtra("loadBackground", true)
            }

            WindowType.AssignmentList -> {
                intent = Intent(this@WaproMobileApplication, AssignmentListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.AssignmentDetailsList -> {
                intent = Intent(this@WaproMobileApplication, AssignmentDetailsListActivity::class.java)
                intent.putExtra("hideTitleBar", true)
            }

            WindowType.VatGroupEdit -> {
                intent = Intent(this@WaproMobileApplication, VatGroupEditActivity::class.java)
                intent.putExtra("hideTitleBar", false)
            }

            else -> {
                // The message carries the numeric windowType value, because only types with a
                // branch above have an activity.
                var errorMessage = java.lang.String.format("Brak wywołania dla okna o id %d", windowType.value)
                throw ZallaTia.Common.Exception.LibraryException(errorMessage)
            }
        }
        // Added after the branch, so every mapped window carries its own id and the back-button
        // setting.
        intent.putExtra("windowId", windowType.value)
        intent.putExtra("blockBackButton", blockBackButton)
        return intent
    }

    /**
     * The back button is left unblocked.
     */
    fun startActivity(windowType: WindowType) {
        startActivity(windowType, false)
    }

    /**
     * Drops a launch of the same window type that comes within 400 ms of the last accepted one.
     * Both values are stored in the "activityData" preferences, so they outlive this instance.
     */
    private fun canStartActivity(windowType: WindowType): Boolean {
        val lastAct = pManager.getString("lastAct", "");
        val lastTime = pManager.getLong("lastTime", 0);

        val actClass = windowType.name
        // The time comes from currentDateTime. With an open day report on MobileTrader, that moves
        // the date to the report's day but keeps the current time of day.
        val millseconds = currentDateTime.getTime()

        var result = true;
        // For example, Dashboard accepted at t is dropped at t+300 and accepted again at t+400. A
        // different window type is accepted at any time.
        if (!(lastAct.equals(actClass)) || ((millseconds - lastTime) >= 400L)) {
            result = true;
        } else {
            result = false;
        }

        // Only accepted launches update the stored window and time, so a burst of dropped taps
        // does not keep extending the block.
        if (result == true) {
            pManager.putString("lastAct", actClass);
            pManager.putLong("lastTime", millseconds);
        }

        return result;
    }

    /**
     * A launch is dropped silently when debounced. A failure in getIntent or starting the activity
     * goes to ExceptionHandler instead of propagating.
     */
    fun startActivity(windowType: WindowType, blockBackButton: Boolean) {
        if (canStartActivity(windowType)) {
            try {
                val intent = getIntent(windowType, blockBackButton)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                super.startActivity(intent)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Same as the next overload, with the back button unblocked.
     */
    fun startActivityForResult(context: Context, windowType: WindowType, requestCode: Int) {
        startActivityForResult(context, windowType, requestCode, false)
    }

    /**
     * The context is cast to Activity inside the try, so a non-Activity context ends in
     * ExceptionHandler and nothing starts. Results return to that activity under requestCode.
     */
    fun startActivityForResult(
        context: Context, windowType: WindowType,
        requestCode: Int, blockBackButton: Boolean
    ) {
        if (canStartActivity(windowType)) {
            try {
                val intent = getIntent(windowType, blockBackButton)
                (context as Activity).startActivityForResult(intent, requestCode)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * One value per window type, and a second add before a read replaces the first.
     */
    fun addWindowData(windowType: WindowType, data: Any) {
        _windowDataMap[windowType] = data
    }

    /**
     * Removes the value while reading it, so it is handed over once. A second read returns null.
     */
    fun getWindowData(windowType: WindowType): Any? {
        return _windowDataMap.remove(windowType)
    }

    /**
     * Registers an activity under a new unique id and returns it. A Login container finishes every
     * registered activity, while Dashboard and Replication containers finish only LoginActivity
     * instances.
     */
    fun addActivity(containerId: Int, activity: ZallaTia.Common.IActivity): Int {
        val dashboardWindowId = WindowType.Dashboard.value
        val replicationWindowId = WindowType.Replication.value
        if (containerId == WindowType.Login.value) {
            for (tmpActivity in _activityMap.values) {
                tmpActivity.finish()
            }
        } else if (containerId == dashboardWindowId || containerId == replicationWindowId) {
            for (tmpActivity in _activityMap.values) {
                if (tmpActivity is LoginActivity) {
                    tmpActivity.finish()
                }
            }
        }
        // _activityMap keeps insertion order, so getCurrentActivity finds the newest registration
        // last.
        _activityMap[++_uniqueContainerId] = activity
        if (_onActivityStarted != null) {
            _onActivityStarted!!.activityAdded(_uniqueContainerId)
        }
        return _uniqueContainerId
    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    fun setOnActivityStarted(onActivityStarted: OnActivityStarted) {
        _onActivityStarted = onActivityStarted
    }

    /**
     * Returns the static file set in onCreate, which is null before that.
     */
    override fun getCrashReportFile(): File? {
        return CrashReportFile
    }

    /**
     * External files are cleared first. The database connector is destroyed before the file is
     * deleted, then the file is recreated with the current demo flag.
     */
    override fun clearDatabase() {
        val externalFileManager = ZallaTia.Common.Files.ExternalFileManager.getInstance()
        externalFileManager?.clearExternalFiles()
        val databaseInitializer = DatabaseInitializer(this)
        DataBaseManager.getInstance(applicationContext)
            .getDbManager(Configuration.databaseName).destroyDbConnector()
        databaseInitializer.deleteDatabase()
        databaseInitializer.createDatabase(isDemoVersionProperty)
    }

    /**
     * Closes the connector, deletes the database file, then recreates it with the demo flag forced
     * to true, whatever is stored in preferences.
     */
    fun restoreDemoDatabase() {
        val databaseInitializer = DatabaseInitializer(this)
        DataBaseManager.getInstance(applicationContext)
            .getDbManager(Configuration.databaseName).destroyDbConnector()
        // Unlike clearDatabase, this does not clear external files first; the database file is
        // deleted so that it is recreated as a demo database.
        databaseInitializer.deleteDatabase()
        databaseInitializer.createDatabase(true)
    }

    /**
     * Clears the Initializer, rebuilds the static dictionary, reloads the DataCache level and the
     * open day report, then shows Login. A failure while reloading is handled, and Login still
     * opens.
     */
    override fun reloadApplication() {
        Initializer.getInstance().clear()
        initializeStaticDictionary()
        try {
            Initializer.getInstance().initializeElements(InitializeLevel.DataCache)
            getLastOpenDayReport()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        startActivity(WindowType.Login)
    }

    /**
     * Rebuilds the cached dictionaries. Only the MobileTrader variant also reloads the open day
     * report, and a failure there is handled without stopping.
     */
    fun reloadCachedDictionary() {
        CachedDictionaryManager.getInstance().clear()
        CachedDictionaryManager.getInstance().initialize()
        if (Variant.getVariant() == ApplicationVariant.MobileTrader) {
            try {
                getLastOpenDayReport()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Passing null removes any data stored for the window type id. Otherwise the data is stored or
     * replaced.
     */
    override fun addContainerData(windowTypeId: Int, componentData: IComponentData?) {
        if (componentData == null) _containerDataMap.remove(windowTypeId) else _containerDataMap[windowTypeId] = componentData
    }

    /**
     * An unknown id does nothing. The map entry stays until removeActivity is called for it.
     */
    override fun finishActivity(uniqueContainerId: Int) {
        val activity = _activityMap[uniqueContainerId]
        activity?.finish()
    }

    override fun getActivity(uniqueContainerId: Int): ZallaTia.Common.IActivity? {
        return _activityMap[uniqueContainerId]
    }

    /**
     * Returns the most recently registered activity still in the map, which need not be the one in
     * the foreground.
     */
    fun getCurrentActivity(): ZallaTia.Common.IActivity? {
        return if (_activityMap.size > 0) _activityMap.values.lastOrNull() else null
    }

    /**
     * Removes the data while reading it, so a second call for the same id returns null.
     */
    override fun getContainerData(windowTypeId: Int): IComponentData? {
        return _containerDataMap.remove(windowTypeId)
    }

    /**
     * Uses the same counter as addActivity, so ids from both paths do not collide.
     */
    override fun getNextUniqueContainerId(): Int {
        return ++_uniqueContainerId
    }

    /**
     * Goes through the debounced startActivity, so a logout within 400 ms of another Login launch
     * is dropped.
     */
    override fun logout() {
        startActivity(WindowType.Login)
    }

    /**
     * An unknown id is ignored, but checkIfTerminate still runs.
     */
    override fun removeActivity(uniqueContainerId: Int, successs: Boolean) {
        if (_activityMap[uniqueContainerId] != null) {
            _activityMap.remove(uniqueContainerId)
        }
        checkIfTerminate()
    }

    /**
     * Has an empty body, so calling it does nothing.
     */
    override fun updateApplication() {}
    /**
     * Once the app is marked initialized, removing the last registered activity ends the whole
     * process with exit code 0.
     */
    private fun checkIfTerminate() {
        if (_activityMap.size == 0 && _initialized) {
            Runtime.getRuntime().exit(0)
        }
    }

    /**
     * The same as getCurrentDateTime(false).
     */
    val currentDateTime: Date
        get() = getCurrentDateTime(false)

    /**
     * Returns the real now unless the MobileTrader variant has day reports enabled and
     * DefaultDocDate is not 2. In that case an open report supplies the date and the clock
     * supplies the time of day.
     */
    fun getCurrentDateTime(onlyOpenedDayDate: Boolean = false): Date {
        val isReportOpen: Boolean
        var defaultDocDate: Int
        if (Variant.getVariant() == ApplicationVariant.MobileTrader) {
            val dayReportOnOff = ParameterManager.getInteger(
                ParameterType.DayReport_ON_OFF,
                3
            )
            // DayReport_ON_OFF values 3 and 4 count as day reports enabled, and the default of 3
            // means enabled when the parameter is missing.
            isReportOpen = dayReportOnOff == 3
                    || dayReportOnOff == 4
            defaultDocDate =
                ParameterManager.getInteger(
                    ParameterType.DefaultDocDate,
                    1
                )
        } else {
            isReportOpen = false
            defaultDocDate = 1
        }
        // For example, DefaultDocDate 2 returns Date() even while a report is open. Other variants
        // always take this path, because their flag is false.
        if (!isReportOpen || defaultDocDate == 2) {
            return Date()
        }
        val dayReport = _currentDayReport
        // isClosed != true treats a null isClosed as open. A report dated D, read at 14:30 on a
        // later day, gives D at 14:30.
        return if (dayReport != null && dayReport.isClosed != true) {
            var currentDayCalendar = GregorianCalendar.getInstance()
            currentDayCalendar.time = dayReport.reportDate
            val dateCalendar = GregorianCalendar.getInstance()
            dateCalendar.time = Date()
            dateCalendar[Calendar.YEAR] = currentDayCalendar[Calendar.YEAR]
            dateCalendar[Calendar.MONTH] = currentDayCalendar[Calendar.MONTH]
            dateCalendar[Calendar.DAY_OF_MONTH] = currentDayCalendar[Calendar.DAY_OF_MONTH]
            dateCalendar.time
        } else {
            Date()
        }
    }

    /**
     * True with no report or a report marked closed. A report whose isClosed is null leaves the
     * tiles enabled.
     */
    fun shouldDisableTiles(): Boolean {
        return _currentDayReport == null || _currentDayReport!!.isClosed == true
    }

    fun getCurrentDate(): Date = currentDate

    /**
     * Differs from getCurrentDateTime. It ignores DefaultDocDate and returns the report date as
     * stored, including that date's own time part. It falls back to Date() when the report has no
     * date.
     */
    val currentDate: Date
        @JvmName("currentDate") get() {
            val dayReportOnOff = ParameterManager.getInteger(
                ParameterType.DayReport_ON_OFF,
                3
            )
            val isReportOpen = (dayReportOnOff == 3
                    || dayReportOnOff == 4)
            if (!(Variant.getVariant() == ApplicationVariant.MobileTrader && isReportOpen)) {
                return Date()
            }
            val dayReport = _currentDayReport
            return if (dayReport != null && dayReport.isClosed != true) {
                if (dayReport.reportDate != null) dayReport.reportDate!! else Date()
            } else {
                Date()
            }
        }

    /**
     * Two accessors return the same field, one as a plain function and one as a property named for
     * Java callers.
     */
    fun getCurrentDayReport(): DayReport? {
        return _currentDayReport
    }

    val currentDayReport: DayReport?
        @JvmName("currentDayReport") get() = _currentDayReport

    fun setCurrentDayReport(currentDayReport: DayReport?) {
        _currentDayReport = currentDayReport
    }

    /**
     * Replaces the current report with the last report whose status is Opened, as DayReport
     * returns it.
     */
    fun getLastOpenDayReport() {
        _currentDayReport = DayReport.getLastDayReport(DayReportStatus.Opened)
    }

    fun isInitialized(): Boolean {
        return _initialized
    }

    /**
     * Setting this to true allows checkIfTerminate to exit once no activity is registered.
     */
    fun setInitialized(initialized: Boolean) {
        _initialized = initialized
    }

    /**
     * Opens the scanner for result from the calling activity, using the request code 666.
     */
    override fun showBarcodeScanner(context: Activity) {
        val intent = Intent(context, CustomCaptureActivity::class.java)
        context.startActivityForResult(intent, 666)
    }

    /**
     * Every toast from this path is shown as a warning, with no title.
     */
    override fun showNotificationToast(message: String, bottomPadding: Int) {
        pl.zallatia.android.wapromobile.utils.NotificationManager.notifyUserByToast(
            message, "", NotificationType.Warning, null, bottomPadding
        )
    }

    /**
     * Has an empty body, so calling it does nothing.
     */
    override fun showMultimedia(context: Context, path: String, name: String) {
    }

    /**
     * Stores the current licence version, which isLicenceAccepted then compares against.
     */
    fun setAcceptLicence() {
        _appConfig.setValue("LicenceVersion", Configuration.getLicenceVersion());
        _appConfig.Save()
    }

    /**
     * The default is one below the current version, so a missing key never matches. With version
     * 5, an unset key reads as 4 and the result is false.
     */
    val isLicenceAcceptedProperty: Boolean
        get() = Configuration.getLicenceVersion() == _appConfig.getValue(
            "LicenceVersion",
            Configuration.getLicenceVersion() - 1
        )

    val isLicenceAccepted: Boolean
        get() = isLicenceAcceptedProperty
    /**
     * Holds the image handover for ImageActivity, set in showImage.
     */
    private var _imageActivityData: Pair<IBinaryFile, ArrayList<IBinaryFile>>? = null

    /**
     * Clears the field while reading it, so the data is returned once and later calls get null.
     */
    fun getImageActivityData(): Pair<IBinaryFile, ArrayList<IBinaryFile>>? {
        val data = _imageActivityData
        _imageActivityData = null
        return data
    }

    /**
     * With a null currentImage nothing happens, and onResult is not registered. The context is
     * cast to IActivity, so any other context type fails the cast.
     */
    override fun showImage(
        context: Context, imageCollection: ArrayList<IBinaryFile>, currentImage: IBinaryFile?,
        titleText: String?, onResult: ZallaTia.Common.OnActivityResult?
    ) {
        if (currentImage != null) {
            val intent = Intent(context, ImageActivity::class.java)
            // Stored before the activity starts, so ImageActivity can read it through
            // getImageActivityData.
            _imageActivityData = Pair<IBinaryFile, ArrayList<IBinaryFile>>(currentImage, imageCollection)
            intent.putExtra("TitleText", titleText ?: "")
            (context as ZallaTia.Common.IActivity).startActivityForResult(intent, 0)

            // The callback is registered on the activity only after startActivityForResult has
            // been called.
            if (onResult != null) {
                (context as ZallaTia.Common.IActivity).setOnActivityResult(onResult)
            }
        }
    }

    /**
     * Has an empty body, so this overload starts nothing.
     */
    override fun startActivity(
        containerId: Int,
        commandContainerId: Int,
        onWindowClosed: OnWindowClosed,
        uniqueCommandContainerId: Int,
        containerBaseViewId: Int
    ) {
    }

    /**
     * Has an empty body, so calling it does nothing.
     */
    override fun startDialogActivity(
        containerId: Int,
        commandContainerId: Int,
        onWindowClosed: OnWindowClosed,
        uniqueCommandContainerId: Int,
        containerBaseViewId: Int
    ) {
    }

    /**
     * Has an empty body, so calling it does nothing.
     */
    override fun startMapActivity(
        containerId: Int,
        commandContainerId: Int,
        onWindowClosed: OnWindowClosed,
        uniqueCommandContainerId: Int
    ) {
    }

    /**
     * Has an empty body, so this overload starts nothing.
     */
    override fun startActivity(containerId: Int, onWindowClosed: OnWindowClosed, blockBackButton: Boolean) {}

    /**
     * Companion state is static, so it is shared by every caller in the process and outlives any
     * single activity.
     */
    companion object {
        /**
         * Set in onCreate and read by getCrashReportFile. It stays null until onCreate has run.
         */
        private var CrashReportFile: File? = null
        @JvmField
        val PreferencesName: String = "preferences"
        /**
         * Registered activities by unique id, kept in insertion order so the newest is last.
         */
        private val _activityMap: MutableMap<Int, ZallaTia.Common.IActivity> = LinkedHashMap()
        /**
         * One-shot data by window type id. getContainerData removes each entry as it reads it.
         */
        private val _containerDataMap: MutableMap<Int, IComponentData> = HashMap()
        /**
         * One-shot data by window type. getWindowData removes each entry as it reads it.
         */
        private val _windowDataMap: MutableMap<WindowType, Any> = HashMap()

        /**
         * The same value as the literal tablet threshold in onCreate.
         */
        const val BoundarySmartphoneScreenSize = 7.0

        /**
         * The channel ids must match those used when posting notifications, because the channels
         * are created under these ids.
         */
        const val REPLICATION_NOTIFICATION_CHANNEL_ID = "replicationNotificationChannel"
        const val REMINDER_NOTIFICATION_CHANNEL_ID = "reminderNotificationChannel"
        /**
         * Exact Build.MODEL strings. A model listed here gets the 0.75 scaling factor in onCreate.
         */
        private val TabletNamesForFix: List<String> = listOf("SM-T325", "SM-T700", "SM-T705", "SM-T211")
        /**
         * The observer in onCreate reschedules replication each time true is posted.
         */
        private val _isReplicationRestartRequired = MutableLiveData<Boolean>()

        @JvmStatic
        fun isReplicationRestartRequired(): MutableLiveData<Boolean> = _isReplicationRestartRequired

        /**
         * onCreate posts false here at start. Other classes post to it and observe it.
         */
        private val _isReplicationBlocked = MutableLiveData<Boolean>()

        @JvmStatic
        fun isReplicationBlocked(): MutableLiveData<Boolean> = _isReplicationBlocked
        /**
         * The JvmName stops this getter from clashing on the JVM with the isReplicationBlocked()
         * function, which returns the same LiveData.
         */
        @get:JvmName("replicationBlocked")
        val isReplicationBlocked: MutableLiveData<Boolean> get() = _isReplicationBlocked

        /**
         * Counts open edit screens, so the LiveData below changes only when the first one opens or
         * the last one closes.
         */
        private val _editScreenOpenCount = AtomicInteger(0)
        /**
         * Starts as false, which means no edit screen is open.
         */
        private val _isEditScreenOpen = MutableLiveData(false)

        @JvmStatic
        fun isEditScreenOpen(): MutableLiveData<Boolean> = _isEditScreenOpen

        /**
         * Rejestruje otwarcie edytowalnego ekranu.
         * True gdy pierwszy ekran został otwarty.
         */
        @JvmStatic
        fun registerEditScreenOpened() {
            // incrementAndGet makes the count safe across threads. Only the step from 0 to 1
            // posts, so opening a second screen posts nothing.
            val newCount = _editScreenOpenCount.incrementAndGet()
            if (newCount == 1) {
                _isEditScreenOpen.postValue(true)
            }
        }

        /**
         * Rejestruje zamknięcie edytowalnego ekranu.
         * False gdy ostatni ekran został zamknięty.
         */
        @JvmStatic
        fun registerEditScreenClosed() {
            // The update never goes below 0. After open, open, close, the count is 1 and stays
            // true. The next close posts false, and any extra close keeps the count at 0 and posts
            // false again.
            val newCount = _editScreenOpenCount.updateAndGet { value ->
                if (value > 0) value - 1 else 0
            }
            if (newCount == 0) {
                _isEditScreenOpen.postValue(false)
            }
        }
    }
}
