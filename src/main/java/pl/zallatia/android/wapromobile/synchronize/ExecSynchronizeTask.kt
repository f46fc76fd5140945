/*
 * Runs one replication session on a single background thread. execute queues doInBackground, which
 * raises the replication-blocked flag, builds the ReplicationClient, DbManager and
 * ReplicationSettings in initialize, and then opens the database and starts the client in
 * synchronize. The settings read values that setVersion and setConnectionQuality stored, so those
 * setters must be called before execute. Progress messages from the client and any failure reach
 * the caller only through the OnUpdateProgress listener, via onInfo. beforeReplication is handed
 * to the shared database write executor and is not awaited, so it may run before or after the
 * client starts.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbManager
import ZallaTia.Replication.DBExecutor
import ZallaTia.Replication.ReplicationClient
import ZallaTia.Replication.ReplicationInfo
import ZallaTia.Replication.ReplicationSettings

import android.content.Context

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Random
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.repository.document.DocumentVerificationAssignmentRepository
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper
import pl.zallatia.android.wapromobile.utils.UserPreferences
import pl.zallatia.android.wapromobile.utils.crypto.ValueEncoder
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref

@Suppress("INACCESSIBLE_TYPE")
class ExecSynchronizeTask(private val _currentSessionLogId: UUID,
                          private var _synchronizationServerManager: ISynchronizationServerManager,
                          private var _context: Context
                          ) {
    /**
     * A single thread runs tasks one at a time, so a second execute call waits for the first
     * session to finish.
     */
    private val executorService: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Sends the client's info events down the same onInfo path that error messages use.
     */
    private val _onInfoEvent: ReplicationClient.OnReplicationInfoListener = ReplicationClient.OnReplicationInfoListener { this.onInfo(it) }

    private var _client: ReplicationClient? = null
    private var _dbManager: DbManager? = null
    private var _settings: ReplicationSettings? = null
    private var _onUpdateProgress: OnUpdateProgress? = null
    private var _version: String? = null
    private var _connectionQuality: Int? = null

    fun execute() {
        executorService.submit {
            doInBackground()
        }
    }
    private fun doInBackground() {
        // The flag is set before any work and cleared in finally, so it is reset even when
        // initialize or synchronize throws.
        WaproMobileApplication.isReplicationBlocked().postValue(true)
        try {
            initialize()
            synchronize()
        }
        catch (e: Exception) {
            // A failure is logged and then wrapped as a ReplicationInfo that carries only the
            // exception message, so the listener sees it as an ordinary update.
            ExceptionHandler.handleException(e)
            val info = ReplicationInfo()
            info.setMessage(e.message)
            onInfo(info)
        }
        finally {
            WaproMobileApplication.isReplicationBlocked().postValue(false)
        }
    }

    private fun fillSettingsFromConfiguration(settings: ReplicationSettings) {
        val applicationInfo = ApplicationContext.getInstance().applicationInfo

        settings.appName = Configuration.getApplicationName()
        settings.appId = Configuration.getApplicationId()
        settings.appVersionName = Configuration.getApplicationVersionName()
        settings.appVersionId = Configuration.getApplicationVersionId()

        // licenceKey is computed anew on each read, so every settings fill sends a different
        // random device number.
        settings.deviceNumber = licenceKey

        settings.replicationType = ReplicationSettings.REPLICATION_TYPE_FULL

        val applicationContext = Application.getInstance().application.applicationContext
        val pref = ReplicationPref(applicationContext)
        settings.setLogin(pref.login)
        // The stored password is decrypted and then re-encoded with the system id. A missing
        // password or system id becomes an empty string.
        settings.setPassword(ValueEncoder.encryptPassword(pref.decryptValue(pref.password) ?: "",
            pref.systemId ?: ""))

        settings.dataTransferProtocolVersion = Configuration.getDataTransferProtocolVersion()
        settings.communicationProtocolVersion = Configuration.getCommunicationProtocolVersion()

        settings.receiveTimeout = Configuration.getConnectionTimeout()
        settings.sendTimeout = Configuration.getConnectionTimeout()
        settings.type = Configuration.getReplicationCommunicationType()

        // When the installed script is not the current one, the older script version name is
        // reported instead.
        if (Updater.isActualScriptVersion())
            settings.scriptVersionName = Configuration.getScriptVersionName()
        else
            settings.scriptVersionName = Updater.getOldScriptVersion()
        settings.serviceLogin = applicationInfo.serviceLogin
        // A version given through setVersion overrides the configured code version name.
        settings.codeVersionName = _version ?: Configuration.getCodeVersionName()
        settings.connectionQuality = _connectionQuality

        val selectedServer = _synchronizationServerManager.getSelectedServer()

        // Address and port come from Configuration. The selected server supplies only its name for
        // the user-context check below.
        settings.address = Configuration.getReplicationServerAddress()
        settings.port = Configuration.getReplicationServerPort()

        settings.setIsUserContextChanged(
            if (isUserContextChanged(applicationInfo.login,
                applicationInfo.serviceLogin,
                selectedServer?.name))
                1
            else
                0)
        settings.setOsNumber(Configuration.getOsNumber())
    }

    /**
     * Uses the service login when it is non-empty and the plain login otherwise. For example, with
     * login "a" and service login "", the current login is "a". Returns true when that login or
     * the server name differs from the values stored last time. Two nulls count as equal.
     */
    private fun isUserContextChanged(login: String?,
                                     serviceLogin: String?,
                                     systemName: String?): Boolean {

        val userPref = UserPreferences.getInstance()
        val previousLogin = userPref.getPreviousLogin()
        val previousSystemAddress = userPref.getPreviousSystemAddress()

        val currentLogin: String? =
            if(serviceLogin != null && serviceLogin.isNotEmpty())
                serviceLogin
        else
            login

        return previousLogin != currentLogin || previousSystemAddress != systemName
    }

    /**
     * Must run before synchronize, which dereferences _client and _dbManager with !!.
     */
    private fun initialize() {
        _client = ReplicationClient(_context)
        _client!!.setOnInfoEvent(_onInfoEvent)
        val dataBaseManager = DataBaseManager.getInstance(Application.getInstance().application.applicationContext)
        _dbManager = dataBaseManager.getDbManager(Configuration.getDatabaseName())
        _settings = ReplicationSettings()
        fillSettingsFromConfiguration(_settings!!)
    }

    /**
     * Exceptions thrown by the listener are swallowed, so they cannot break replication or the
     * error path in doInBackground. With no listener set, the info is dropped.
     */
    protected fun onInfo(info: ReplicationInfo) {
        _onUpdateProgress?.let {
            try {
                it.onUpdate(info)
            }
            catch (e: Exception) {
                // errors raised by the progress listener are ignored
            }
        }
    }

    /**
     * Does nothing until initialize has created the client.
     */
    fun setCancel() {
        _client?.abort()
    }

    @Throws(Exception::class)
    fun synchronize() {
        // A failure to open the connection propagates to doInBackground and is reported as an
        // error message.
        _dbManager!!.getDbConnector().open()

        try {
            // A failure here is only logged, and replication continues.
            DocumentVerificationAssignmentRepository.prepareDeviceContext(_context)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        val task = this
        // Queued on another executor and not awaited, so the client start below does not depend on
        // it finishing.
        DBExecutor.getDatabaseWriteExecutor()
            .execute(Runnable {
                try {
                    task.beforeReplication()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            })

        _client!!.start(_settings, _currentSessionLogId)
    }

    private fun beforeReplication() {
        try {
            // Yields 1 only when the latest recorded synchronization start differs from the epoch
            // timestamp. With an empty SynchInfo table, max is null, the result is null and
            // nothing is reset.
            val dbExceptionOccurred = DatabaseQueryHelper.ExecuteScalar("SELECT max(LastSynchDateBegin) != strftime('%Y-%m-%d %H:%M:%f','1970-01-01 00:00:00.000') FROM SynchInfo") as Int?
            if(dbExceptionOccurred != null && dbExceptionOccurred == 1)
            {
                // Sets incorrect documents back to new for customers that already have a new
                // document or a new financial document. Because this runs first, documents it
                // resets are also counted by the next statement's subquery.
                DatabaseQueryHelper.ExecuteUpdate("UPDATE dbo_Document SET Status="+DocumentStatus.KNew.value+" WHERE Status="+DocumentStatus.KIncorrect.value+" AND CustomerId IN (SELECT CustomerId FROM dbo_Document WHERE Status="+DocumentStatus.KNew.value+" UNION SELECT CustomerId FROM dbo_FinancialDocument WHERE Status="+ DocumentStatus.KNew.value+")")
                DatabaseQueryHelper.ExecuteUpdate("UPDATE dbo_FinancialDocument SET Status="+DocumentStatus.KNew.value+" WHERE Status="+DocumentStatus.KIncorrect.value+" AND CustomerId IN (SELECT CustomerId FROM dbo_Document WHERE Status="+DocumentStatus.KNew.value+" UNION SELECT CustomerId FROM dbo_FinancialDocument WHERE Status="+DocumentStatus.KNew.value+")")
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    fun setVersion(version: String) {
        _version = version
    }

    // Current time as HHmm followed by 2 to 10 distinct shuffled two-digit numbers from 01..12
    private val licenceKey: String
        get() {
            val intArray:MutableList<Int> = (1..12).toMutableList()
            intArray.shuffle()
            val calendar = GregorianCalendar()
            var timeString = String.format("%02d%02d", calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE])
            val min = 2
            val max = 11
            val random = Random()
            val randomInt = random.nextInt(max - min) + min
            // The list was shuffled, so taking its first randomInt entries cannot repeat a number.
            // For example, at 09:05 with randomInt 3 the key could be "0905071103".
            for (i in 0 until randomInt) {
                val format = String.format("%02d", intArray[i])
                timeString += format
            }
            return timeString
        }

    /**
     * The task already queued still runs. Calling execute after this makes submit reject the new
     * task.
     */
    fun shutdown() {
        executorService.shutdown()
    }

    /**
     * Takes effect only if set before execute, because the value is copied into the settings
     * during initialize.
     */
    fun setConnectionQuality(connectionQuality: Int?) {
        _connectionQuality = connectionQuality
    }

    fun setOnUpdateProgress(onUpdateProgress: OnUpdateProgress) {
        _onUpdateProgress = onUpdateProgress
    }


}
