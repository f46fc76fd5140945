/*
 * Runs one automatic replication pass for each delivered intent, but only when the autoreplication
 * parameters enable it and no other pass or edit screen blocks it. onHandleIntent raises the
 * shared block flag. It then calls prepareServerList, initialize and synchronize in that order,
 * and queues finish on the database write executor. finish records the outcome, may post a
 * notification, lowers the block flag and reports whether the autoreplication schedule must
 * restart. The client, settings, database manager and start date are instance fields filled during
 * one pass and read later by finish.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ApplicationInfo
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbManager
import ZallaTia.Replication.DBExecutor
import ZallaTia.Replication.ReplicationClient
import ZallaTia.Replication.ReplicationInfo
import ZallaTia.Replication.ReplicationSettings
import ZallaTia.Replication.ReplicationState
import android.Manifest
import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.GregorianCalendar
import java.util.Random
import java.util.UUID
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.SynchInfoRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository
import pl.zallatia.android.wapromobile.repository.document.DocumentVerificationAssignmentRepository
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper
import pl.zallatia.android.wapromobile.utils.UserPreferences
import pl.zallatia.android.wapromobile.utils.crypto.ValueEncoder
import pl.zallatia.android.wapromobile.utils.manager.LanguageManager
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref

/**
 * IntentService hands intents to onHandleIntent one at a time on a worker thread and stops itself
 * once the queue is empty.
 */
class SynchronizationService : IntentService("SynchronizationService") {
    private var mSyncInfoRepository: SynchInfoRepository? = null
    /**
     * Set when a pass starts. endSynchronize uses it as the recorded begin time and falls back to
     * the current time while it is null.
     */
    var mReplicationStartDate: Calendar? = null
    /**
     * prepareServerList writes the server list into this manager, and
     * fillSettingsFromConfiguration later reads server 0 back from the same instance.
     */
    private val mSynchronizationServerManager: ISynchronizationServerManager =
        SynchronizationServerManager()
    /**
     * Created by initialize on every pass. finish reads its info to learn the replication state
     * and byte counts.
     */
    private var mReplicationClient: ReplicationClient? = null
    private var mDbManager: DbManager? = null
    private var mSettings: ReplicationSettings? = null
    private val application = Application.instance.application
    /**
     * Captured once when the service is constructed, with a default of 1.
     * checkIfAutoreplicationRestartRequired compares it with the freshly reloaded parameter to
     * detect a mode change.
     */
    private val tempReplicationMode = ParameterManager.getInteger(
        ParameterType.AutoreplicationMode,
        1
    )

    init {
        // With redelivery on, an intent whose onHandleIntent did not finish before the process was
        // killed is delivered again after restart.
        setIntentRedelivery(true)
    }


    /**
     * Interval captured at construction, with a default of 0. It is only compared again when the
     * captured mode is 2.
     */
    private val tempReplicationInterval = ParameterManager.getInteger(
        ParameterType.AutoreplicationcIntervalMinutes,
        0
    )

    /**
     * Parameters are re-read on every intent. Mode 1 or an interval of 0 or less stops the service
     * without replicating. For example, mode 2 with interval 15 proceeds, while mode 1 with
     * interval 15 stops.
     */
    override fun onHandleIntent(intent: Intent?) {
        val tempMode = ParameterManager.getInteger(
            ParameterType.AutoreplicationMode,
            1
        )
        val tempInterval = ParameterManager.getInteger(
            ParameterType.AutoreplicationcIntervalMinutes,
            0
        )
        if (tempMode != 1 && tempInterval > 0) {

            // A null block flag counts as blocked, while a null edit-screen flag counts as not
            // open. Posting true marks a pass in progress until finish posts false.
            if (WaproMobileApplication.isReplicationBlocked.value != null && WaproMobileApplication.isReplicationBlocked.value == false && WaproMobileApplication.isEditScreenOpen().value != true) {
                mReplicationStartDate = GregorianCalendar()
                WaproMobileApplication.isReplicationBlocked.postValue(true)

                // The server list must be saved before initialize, because
                // fillSettingsFromConfiguration reads the server name from it.
                prepareServerList()

                initialize()
                synchronize()
                // finish runs on the write executor and is queued after the beforeReplication task
                // that synchronize submitted.
                DBExecutor.getDatabaseWriteExecutor().execute(Runnable { finish() })
            } else {
                stopSelf()
            }
        } else {
            stopSelf()
        }
    }

    /**
     * Reloads the cached dictionary and clears the parameter cache first so getInteger returns
     * current values. It posts true if the mode differs from the construction-time value, or if
     * the mode is 2 and the interval changed, and posts false otherwise. Example: built with mode
     * 2 and interval 15, now interval 30, posts true. With mode 3, an interval change alone posts
     * false.
     */
    private fun checkIfAutoreplicationRestartRequired() {
        Application.instance.application.reloadCachedDictionary()
        ParameterManager.clearCache()

        if (tempReplicationMode != ParameterManager.getInteger(
                ParameterType.AutoreplicationMode,
                1
            )
        ) {
            Log.i(TAG, "checkIfAutoreplicationRestartRequired: MODE CHANGED return true")
            WaproMobileApplication.isReplicationRestartRequired().postValue(true)
            return
        }

        if (tempReplicationMode == 2 && tempReplicationInterval != ParameterManager.getInteger(
                ParameterType.AutoreplicationcIntervalMinutes,
                0
            )
        ) {
            Log.i(
                TAG,
                "checkIfAutoreplicationRestartRequired: MODE by console, interval changed"
            )
            WaproMobileApplication.isReplicationRestartRequired().postValue(true)
            return
        }

        WaproMobileApplication.isReplicationRestartRequired().postValue(false)
    }

    /**
     * If no client was created, info stays null: nothing is recorded and no notification is shown,
     * but the block flag is still lowered and the restart check still runs.
     */
    private fun finish() {
        var info: ReplicationInfo? = null
        if (mReplicationClient != null) info = mReplicationClient!!.info

        LanguageManager().updateLang()

        if (info != null) {
            // Failures while saving the result are printed and swallowed, so the notification and
            // unblocking steps below still run.
            try {
                val state = info.state
                endSynchronize(
                    state,
                    info.bytesReceived,
                    info.bytesSent
                )
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        // Show notification
        if (info != null && info.state != ReplicationState.Ok) {

            // Show error notification if needed
            val builder = NotificationCompat.Builder(this, "replicationNotificationChannel")
                .setSmallIcon(R.drawable.ico_error)
                .setColor(resources.getColor(R.color.colorPrimary))
                .setContentTitle("WAPRO Mobile")
                .setContentText(
                    getErrorText(
                        if (info.state != null) info.state else ReplicationState.UnknownError
                    ) + " (" + (if (info.state != null) info.state.value else null) + ")"
                )
                .setAutoCancel(false)
            // Uses notification id 0, the same id as the pending-documents notification, so either
            // one replaces an earlier one still shown.
            val notificationManager = NotificationManagerCompat.from(this)
            notificationManager.notify(0, builder.build())
        } else {
            if (info != null) {
                // This branch is reached only when info exists and its state is exactly Ok, and
                // only the MobileStorekeeper variant looks for documents to verify.
                if (Variant.getVariant() === ApplicationVariant.MobileStorekeeper) {
                    try {
                        ShowPushNotificationsIfExist()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }

        // Lowered only after the result is stored, so a new intent cannot start a pass while this
        // one is still being recorded.
        WaproMobileApplication.isReplicationBlocked.postValue(false)

        checkIfAutoreplicationRestartRequired()
    }

    /**
     * Counts documents in KReceivedForEdit status. When the count is above zero, it ensures
     * channel "1" exists and posts a notification that opens the WarehouseDocument window, with
     * the count in the title. The post is skipped unless POST_NOTIFICATIONS is granted.
     */
    private fun ShowPushNotificationsIfExist() {
        val application = Application.instance.application
        val documentRepository = DocumentRepository(null)
        val numberOfDocumentsToVerify = documentRepository.countDocumentByStatus(
            DocumentStatus.KReceivedForEdit.value
        )
        if (numberOfDocumentsToVerify > 0) {
            // Must match the channel id that createNotificationChannel registers.
            val CHANNEL_ID = "1"
            createNotificationChannel(application)

            val intent = application.getIntent(WindowType.WarehouseDocument, false)
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent with request
            // code 0. FLAG_IMMUTABLE is needed because recent Android versions require a
            // mutability flag.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val builder: NotificationCompat.Builder =
                NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(R.drawable.app_ico)
                    .setContentTitle("Dokumenty do weryfikacji - $numberOfDocumentsToVerify")
                    .setContentText("Pobrane nowe dokumenty do weryfikacji - zweryfikuj teraz.") //content text to show when width colapsed
                    .setStyle(
                        NotificationCompat.BigTextStyle()
                            .bigText("Pobrane nowe dokumenty do weryfikacji - zweryfikuj teraz.") //content text to show when width uncolapsed
                    )
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(false)
            val notificationManager = NotificationManagerCompat.from(this)
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                notificationManager.notify(0, builder.build())
            }
        }
    }

    /**
     * Notification channels exist only from Android O, so older versions skip this. Creating a
     * channel that already exists with the same id does not duplicate it; only its name and
     * description are updated.
     */
    private fun createNotificationChannel(app: WaproMobileApplication?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "CharSequenceName"
            val description = "Description"
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel("1", name, importance)
            channel.description = description
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = application.getSystemService(
                NotificationManager::class.java
            )!!
            notificationManager.createNotificationChannel(
                channel
            )
        }
    }


    /**
     * If getting the database manager fails, mDbManager stays null and synchronize returns without
     * starting replication. If the repository cannot be created, it stays null and
     * saveReplicationInfo creates it later.
     */
    private fun initialize() {
        Log.i(TAG, "initialize: ")
        mReplicationClient =
            ReplicationClient(applicationContext)
        try {
            mDbManager = DataBaseManager.getInstance(applicationContext)
                .getDbManager(Configuration.getDatabaseName())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        mSettings = ReplicationSettings()
        // Depends on prepareServerList having run, because it reads server 0 from the shared
        // manager.
        fillSettingsFromConfiguration(mSettings!!)
        try {
            mSyncInfoRepository = SynchInfoRepository(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Returns at once when there is no database manager. Otherwise it opens the connector,
     * prepares the device context (errors there go to ExceptionHandler), queues beforeReplication
     * and starts the client. Only LibraryException is caught here; any other exception propagates
     * to onHandleIntent.
     */
    fun synchronize() {
        try {
            (mDbManager ?: return).dbConnector!!.open()
            try {
                DocumentVerificationAssignmentRepository.prepareDeviceContext(this)
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
            DBExecutor.getDatabaseWriteExecutor()
                .execute(Runnable {
                    try {
                        beforeReplication()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                })
            // CURRENT_SESSION_LOG_ID is created once per process, so every pass in the same
            // process shares it.
            mReplicationClient!!.start(mSettings, CURRENT_SESSION_LOG_ID)
        } catch (e: LibraryException) {
            e.printStackTrace()
        }
    }

    /**
     * Builds a single server entry named "SynchronizationReceiver" whose one host uses the
     * configured address as both host and ip, plus the configured port. It replaces the manager's
     * list and saves it. Rebuilding on each pass picks up configuration changes.
     */
    private fun prepareServerList() {
        val mshSvHost = SynchronizationServerHost()
        mshSvHost.host = Configuration.getReplicationServerAddress()
        mshSvHost.ip = Configuration.getReplicationServerAddress()
        mshSvHost.port = Configuration.getReplicationServerPort()
        Log.i(
            TAG,
            "makeServerList. setHost " + Configuration.getReplicationServerAddress()
        )
        Log.i(
            TAG,
            "makeServerList. setIp " + Configuration.getReplicationServerAddress()
        )
        Log.i(
            TAG,
            "makeServerList. setPort " + Configuration.getReplicationServerPort()
        )
        val mms: MutableList<SynchronizationServerHost?> = ArrayList()
        val msv = SynchronizationServerInfo()
        val ms: MutableList<SynchronizationServerInfo> = ArrayList()
        mms.add(mshSvHost)
        msv.hostsList = mms
        msv.languageType = LanguageType.Polish
        msv.name = "SynchronizationReceiver"
        ms.add(msv)
        mSynchronizationServerManager.setServers(ms)
        mSynchronizationServerManager.save()
    }

    /**
     * The scalar is 1 when the latest LastSynchDateBegin in SynchInfo differs from the epoch
     * timestamp. With no rows, max is null and nothing changes. Then, for every customer that has
     * a KNew document in either table, KIncorrect documents in both tables go back to KNew.
     * Example: customer C has a KNew financial document and a KIncorrect document, so that
     * document becomes KNew.
     */
    private fun beforeReplication() {
        try {
            val changeStatus =
                DatabaseQueryHelper.ExecuteScalar("SELECT max( LastSynchDateBegin ) != strftime( '%Y-%m-%d %H:%M:%f','1970-01-01 00:00:00.000') FROM SynchInfo") as Int?
            if (changeStatus != null && changeStatus == 1) {
                run {
                    DatabaseQueryHelper.ExecuteUpdate(
                        "UPDATE dbo_Document SET Status=" + DocumentStatus.KNew.value + " WHERE " +
                                "Status=" + DocumentStatus.KIncorrect.value +
                                " AND CustomerId IN (" +
                                "SELECT CustomerId FROM dbo_Document WHERE Status=" + DocumentStatus.KNew.value +
                                " UNION " +
                                "SELECT CustomerId FROM dbo_FinancialDocument WHERE Status=" + DocumentStatus.KNew.value +
                                ")"
                    )
                }
                run {
                    DatabaseQueryHelper.ExecuteUpdate(
                        "UPDATE dbo_FinancialDocument SET Status=" + DocumentStatus.KNew.value + " WHERE " +
                                "Status=" + DocumentStatus.KIncorrect.value +
                                " AND CustomerId IN (" +
                                "SELECT CustomerId FROM dbo_Document WHERE Status=" + DocumentStatus.KNew.value +
                                " UNION " +
                                "SELECT CustomerId FROM dbo_FinancialDocument WHERE Status=" + DocumentStatus.KNew.value +
                                ")"
                    )
                }
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    //uzupełnianie obiektu ReplicationSettings danymi z konfiguracji
    private fun fillSettingsFromConfiguration(settings: ReplicationSettings) {
        // A missing application info is replaced by a default instance, so serviceLogin and login
        // reads below do not hit null.
        Log.i(TAG, "fillSettingsFromConfiguration: ")
        var ai = ApplicationContext.getInstance().applicationInfo
        if (ai == null) ai = ApplicationInfo() //zapewnienie domyślnych wartości

        settings.setAppName(Configuration.getApplicationName())

        settings.setAppId(Configuration.getApplicationId())
        settings.setAppVersionName(Configuration.getApplicationVersionName())
        settings.setAppVersionId(Configuration.getApplicationVersionId())
        // licenceKey builds a new value on each read, so every pass sends a different device
        // number.
        settings.setDeviceNumber(licenceKey)
        settings.setReplicationType(ReplicationSettings.REPLICATION_TYPE_LITE_V1)

        val appContext: Context = Application.instance.application.applicationContext!!
        val replicationPref = ReplicationPref(appContext)
        settings.setLogin(replicationPref.login)
        // The stored password is decrypted and then re-encrypted with the system id. A missing
        // password or system id is replaced by an empty string.
        val password = replicationPref.decryptValue(replicationPref.password)
        val systemId = replicationPref.systemId
        settings.setPassword(
            ValueEncoder.encryptPassword(
                password ?: "",
                systemId ?: ""
            )
        )

        settings.setDataTransferProtocolVersion(Configuration.getDataTransferProtocolVersion())
        settings.setCommunicationProtocolVersion(Configuration.getCommunicationProtocolVersion())
        settings.setReceiveTimeout(Configuration.getConnectionTimeout())
        settings.setSendTimeout(Configuration.getConnectionTimeout())
        settings.setType(Configuration.getReplicationCommunicationType())
        // When Updater reports the script as current, the configured script version name is sent;
        // otherwise the old version from Updater is sent.
        if (Updater.isActualScriptVersion()) settings.setScriptVersionName(
            Configuration.getScriptVersionName()
        ) else settings.setScriptVersionName(
            Updater.getOldScriptVersion()
        )

        settings.setServiceLogin(ai.serviceLogin)

        settings.setCodeVersionName(Configuration.getCodeVersionName())

        settings.setConnectionQuality(1)

        // Gives null if the manager has no server 0. The name is used only for the user-context
        // comparison, while address and port come from configuration.
        val serverInfo = mSynchronizationServerManager.getServer(0)
        val receiveServerName = serverInfo?.name ?: null
        settings.setAddress(Configuration.getReplicationServerAddress())
        settings.setPort(Configuration.getReplicationServerPort())

        val contextChanged =
            isUserContextChanged(ai.login, ai.serviceLogin, receiveServerName)

        settings.setIsUserContextChanged(if (contextChanged) 1 else 0)

        settings.setOsNumber(Configuration.getOsNumber())
    }


    /**
     * Starts with the hour and minute as HHmm and appends two-digit numbers taken in order from a
     * shuffled 1..12. Example: at 09:05 with nextInt giving 0 and shuffle starting 7, 3, the
     * result is "09050703".
     */
    private val licenceKey: String
        get() {
            val i = (1..12).toMutableList()
            Collections.shuffle(i)
            val calendar = GregorianCalendar()
            var number =
                String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) + String.format(
                    "%02d",
                    calendar.get(Calendar.MINUTE)
                )
            // nextInt(9) gives 0..8, so 2 to 10 numbers are appended. Index 9 is the highest used,
            // which stays within the 12 shuffled values, and the total length ranges from 8 to 24
            // digits.
            for (x in 0 until (Random().nextInt(9) + 2)) {
                number += String.format("%02d", i[x])
            }
            return number
        }

    /**
     * A non-empty service login takes precedence over the user login. When either previous value
     * is missing, the result is false. Otherwise it is true if the user or the system name
     * differs. Example: previous login "u1" with the same system name, an empty service login and
     * user login "u2" gives true.
     */
    private fun isUserContextChanged(
        userLogin: String?,
        serviceLogin: String?,
        systemName: String?
    ): Boolean {
        val prev = UserPreferences.getInstance()
        val prevUser = prev.getPreviousLogin()
        val prevSource = prev.getPreviousSystemAddress()
        val user = if (serviceLogin != null && serviceLogin.length > 0) serviceLogin else userLogin
        if (prevUser != null && prevSource != null) {
            val userEqual = prevUser == user
            val sourceEqual = prevSource == systemName
            return !userEqual || !sourceEqual
        }
        return false
    }

    /**
     * Recreates the repository if initialize could not. The last argument is always true here.
     */
    private fun saveReplicationInfo(
        beginDate: Date,
        endDate: Date,
        uploadBytes: Int,
        downloadBytes: Int,
        synchResult: Int
    ) {
        Log.i(TAG, "saveReplicationInfo")
        if (mSyncInfoRepository == null) mSyncInfoRepository =
            SynchInfoRepository(null)
        mSyncInfoRepository!!.updateReplicationInfo(
            beginDate,
            endDate,
            uploadBytes,
            downloadBytes,
            synchResult,
            true
        )
    }

    /**
     * The end time is now. The begin time is the pass start, or now if none was recorded.
     * bytesSent is passed as the upload count and bytesReceived as the download count.
     */
    private fun endSynchronize(
        state: ReplicationState,
        bytesReceived: Int,
        bytesSent: Int
    ) {
        Log.i(TAG, "endSynchronize: " + state.value)
        val endDate = GregorianCalendar().time
        val beginDate =
            if (mReplicationStartDate == null) Date() else mReplicationStartDate!!.time ?: Date()
        saveReplicationInfo(beginDate, endDate, bytesSent, bytesReceived, state.value)
    }

    /**
     * Defaults to SystemError, which the empty branches keep. States not listed map to OtherError.
     * ScriptReturnNoData gets a role message for the storekeeper or trader variant and SystemError
     * for any other variant. Example: TimeOutError gives the TimeOutError string.
     */
    private fun getErrorText(state: ReplicationState): String {
        val resources = this.resources
        var error = R.string.SystemError
        when (state) {
            ReplicationState.ApplicationVersionUnsupported, ReplicationState.ApplicationVersionUnsupported2 -> error =
                R.string.ApplicationVersionUnsupported

            ReplicationState.DataTransferProtocolVersionError -> {}
            ReplicationState.CommunicationProtocolVersionError -> {}
            ReplicationState.DeviceUnknown -> error = R.string.DeviceUnknown
            ReplicationState.AuthenticationError -> error = R.string.AuthenticationError
            ReplicationState.PermissionDenied -> error = R.string.NoApplicationPermission
            ReplicationState.DeviceNotRegistered -> error = R.string.DeviceNotRegistered
            ReplicationState.UserNotRegistered -> error = R.string.UnregisteredUser
            ReplicationState.NoProperLicence -> error = R.string.NoProperLicence
            ReplicationState.CommunicationProtocolError -> {}
            ReplicationState.NoScriptForEvent -> {}
            ReplicationState.IllegalArgumentCount -> {}
            ReplicationState.IllegalArgumentType -> {}
            ReplicationState.IncorrectClientRequest -> {}
            ReplicationState.SystemError -> {}
            ReplicationState.SqlError -> error = R.string.DatabaseError
            ReplicationState.LogicalServerError -> {}
            ReplicationState.ConnectionError -> error = R.string.ConnectionError
            ReplicationState.ComunicationError, ReplicationState.CommunicationError -> error =
                R.string.ComunicationError

            ReplicationState.ComunicationTypeError -> {}
            ReplicationState.ProviderTypeError -> {}
            ReplicationState.UnknownCommandType -> {}
            ReplicationState.TimeOutError -> error = R.string.TimeOutError
            ReplicationState.UserBreakError -> error = R.string.UserBreakError
            ReplicationState.UnknownDataProtocol -> {}
            ReplicationState.UnknownCommunicationProtocol -> {}
            ReplicationState.BadResponseError -> error = R.string.BadResponseError
            ReplicationState.RemoveTriggersError -> error = R.string.RemoveTriggersError
            ReplicationState.RestoreTriggersError -> error = R.string.RestoreTriggersError
            ReplicationState.AfterUploadError -> error = R.string.SynchStateSetError
            ReplicationState.AfterDownloadError -> error = R.string.SynchDateSetError
            ReplicationState.DatabaseError -> error = R.string.DbError
            ReplicationState.Warning -> error = R.string.Warning
            ReplicationState.DemoVersionEndError -> error = R.string.DemoVersionEndError
            ReplicationState.LicenseAmountOverrunError -> error =
                R.string.LicenseAmountOverrunError

            ReplicationState.CentralApplicationVersionError -> error =
                R.string.CentralApplicationVersionError

            ReplicationState.ScriptReturnNoData -> error =
                if (Variant.getVariant() === ApplicationVariant.MobileStorekeeper) R.string.UserRoleNotCompatibleStorekeeper else if (Variant.getVariant() === ApplicationVariant.MobileTrader) R.string.UserRoleNotCompatibleTrader else error


            else -> error = R.string.OtherError
        }

        return resources.getString(error)
    }

    /**
     * The session id is generated once when the class loads and is reused by every pass in the
     * same process.
     */
    companion object {
        private const val TAG = "AutoReplicationService"
        private val CURRENT_SESSION_LOG_ID = UUID.randomUUID()
    }
}
