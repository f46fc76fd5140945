/*
 * Runs one full replication pass as an AsyncTask. It raises the application's replication-blocked
 * flag, then on the background thread builds ReplicationSettings from configuration, preferences
 * and the selected server, opens the local database, queues a document-status reset and starts the
 * ReplicationClient. Client info events go through onInfo and publishProgress to onProgressUpdate,
 * which forwards them on the UI thread to the registered OnUpdateProgress listener. Any exception
 * from initialize or synchronize is handled and also published as a ReplicationInfo carrying its
 * message, and the blocked flag is lowered after the try/catch.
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
import android.os.AsyncTask

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Random
import java.util.UUID

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.repository.document.DocumentVerificationAssignmentRepository
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper
import pl.zallatia.android.wapromobile.utils.UserPreferences
import pl.zallatia.android.wapromobile.utils.crypto.ValueEncoder
import pl.zallatia.android.wapromobile.utils.preferences.ReplicationPref

/**
 * _currentSessionLogId is passed unchanged to ReplicationClient.start, and the server manager only
 * supplies the selected server's name for the user-context check.
 */
class SynchronizeTask(
    private val _currentSessionLogId: UUID,
    _synchronizationServerManager: ISynchronizationServerManager,
    private val _context: Context
) : AsyncTask<Void?, ReplicationInfo?, Void?>() {
    /**
     * The client, database manager and settings are created in initialize on the background thread
     * and stay null until then.
     */
    private var _client: ReplicationClient? = null
    private var _dbManager: DbManager? = null
    private var _settings: ReplicationSettings? = null
    /**
     * Forwards each client event to onInfo, so client callbacks reach the listener through
     * publishProgress.
     */
    private val _onInfoEvent = object : ReplicationClient.OnReplicationInfoListener {
        override fun onInfoEvent(info: ReplicationInfo) {
            onInfo(info)
        }

    }

    private var _onUpdateProgress: OnUpdateProgress? = null
    /**
     * _version and _connectionQuality are read only once, in fillSettingsFromConfiguration, so
     * values set after initialize has run never reach the settings.
     */
    private var _version: String? = null
    private val _synchronizationServerManager: ISynchronizationServerManager
    private var _connectionQuality: Int? = null
    override fun onPreExecute() {
        super.onPreExecute()
        // Runs on the UI thread before doInBackground, so the flag is raised before any
        // replication work starts.
        WaproMobileApplication.isReplicationBlocked().postValue(true)
    }

    override fun doInBackground(vararg params: Void?): Void? {
        try {
            initialize()
            synchronize()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            val info = ReplicationInfo()
            info.message = e.message
            onInfo(info)
        }
        WaproMobileApplication.isReplicationBlocked().postValue(false)
        return null
    }

    private fun fillSettingsFromConfiguration(replicationSettings: ReplicationSettings) {
        val applicationInfo = ApplicationContext.getInstance().applicationInfo
        replicationSettings.appName = Configuration.getApplicationName()
        replicationSettings.appId = Configuration.getApplicationId()
        replicationSettings.appVersionName = Configuration.getApplicationVersionName()
        replicationSettings.appVersionId = Configuration.getApplicationVersionId()
        // licenceKey is a computed getter, so each read yields a new time-and-random value.
        replicationSettings.deviceNumber = licenceKey
        replicationSettings.replicationType = ReplicationSettings.REPLICATION_TYPE_FULL
        val pref = ReplicationPref(
            Application.instance.application.applicationContext
        )
        replicationSettings.login = pref.login
        // A null decrypted password or system id is replaced by an empty string before encryption.
        val decryptedPassword = pref.decryptValue(pref.password)
        val systemId = pref.systemId
        replicationSettings.password =
            ValueEncoder.encryptPassword(if (decryptedPassword != null) decryptedPassword else "", if (systemId != null) systemId else "")
        replicationSettings.dataTransferProtocolVersion =
            Configuration.getDataTransferProtocolVersion()
        replicationSettings.communicationProtocolVersion =
            Configuration.getCommunicationProtocolVersion()
        replicationSettings.receiveTimeout = Configuration.getConnectionTimeout()
        replicationSettings.sendTimeout = Configuration.getConnectionTimeout()
        replicationSettings.type = Configuration.getReplicationCommunicationType()
        replicationSettings.scriptVersionName = if (Updater.isActualScriptVersion()) {
            Configuration.getScriptVersionName()
        } else {
            Updater.getOldScriptVersion()
        }
        replicationSettings.serviceLogin = applicationInfo.serviceLogin
        // A version given through setVersion overrides the configured code version name.
        replicationSettings.codeVersionName =
            if (_version != null) _version else Configuration.getCodeVersionName()
        replicationSettings.connectionQuality = _connectionQuality
        val selectedServer = _synchronizationServerManager.getSelectedServer()
        var serverName: String? = null
        // With no selected server, serverName stays null and isUserContextChanged compares the
        // stored address against an empty string.
        if (selectedServer != null) serverName = selectedServer.name
        replicationSettings.address = Configuration.getReplicationServerAddress()
        replicationSettings.port = Configuration.getReplicationServerPort()
        val userContextChanged = isUserContextChanged(applicationInfo.login, applicationInfo.serviceLogin, serverName)
        // The boolean is sent as an integer: 1 when the login or system differs from the stored
        // previous values, otherwise 0.
        replicationSettings.isUserContextChanged = if (userContextChanged) 1 else 0
        replicationSettings.osNumber = Configuration.getOsNumber()
    }

    private fun isUserContextChanged(login: String?, serviceLogin: String?, systemName: String?): Boolean {
        val sharedPreferences = UserPreferences.getInstance()
        val previousLogin = sharedPreferences.previousLogin
        val previousSystemAddress = sharedPreferences.previousSystemAddress
        var newLogin = if (login != null) login else null
        // A non-empty service login takes precedence over the login. For example, login "a" with
        // service login "svc" is compared as "svc".
        if (serviceLogin != null && serviceLogin.length > 0) newLogin = serviceLogin
        // A null login with an empty service login makes isLoginSame false, so the context always
        // counts as changed.
        val isLoginSame = newLogin != null && (previousLogin.compareTo(newLogin) == 0)
        val isSystemAddressSame = (previousSystemAddress.compareTo((systemName ?: "")) == 0)
        return !isLoginSame || !isSystemAddressSame
    }

    private fun getSynchronizationHost(synchronizationServerInfo: SynchronizationServerInfo): SynchronizationServerHost? {
        var retValue: SynchronizationServerHost? = null
        val hosts = synchronizationServerInfo.hostsList
        // Returns the first host of the list, or null when the server info has no host list.
        if (hosts != null) retValue = hosts[0]
        return retValue
    }

    @Throws(Exception::class)
    private fun initialize() {
        // The listener is attached before settings are built, and fillSettingsFromConfiguration
        // runs last because it needs the preferences and configuration but not the client.
        _client = ReplicationClient(_context)
        _client!!.setOnInfoEvent(_onInfoEvent)
        _dbManager = DataBaseManager.getInstance(
            Application.instance.application.applicationContext
        ).getDbManager(Configuration.getDatabaseName())
        _settings = ReplicationSettings()
        fillSettingsFromConfiguration(_settings!!)
    }

    fun setUpdateInfo(releaseVersion: String) {
        // This overwrites the codeVersionName that initialize already filled in, so it only takes
        // effect after initialize.
        _settings!!.codeVersionName = releaseVersion
    }

    fun setConnectionQuality(connectionQuality: Int?) {
        _connectionQuality = connectionQuality
    }

    protected fun onInfo(info: ReplicationInfo) {
        publishProgress(info)
    }

    protected override fun onProgressUpdate(vararg values: ReplicationInfo?) {
        // Only the first published value is used, because onInfo publishes a single
        // ReplicationInfo per call.
        val info = values[0]
        try {
            if (_onUpdateProgress != null && info != null) {
                _onUpdateProgress!!.onUpdate(info)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    fun setCancel() {
        _client!!.abort()
    }

    fun setOnUpdateProgress(onUpdateProgress: OnUpdateProgress) {
        _onUpdateProgress = onUpdateProgress
    }

    @Throws(Exception::class)
    fun synchronize() {
        // The database connection is opened before the device context is prepared and the
        // pre-replication updates are queued.
        _dbManager!!.dbConnector.open()
        try {
            DocumentVerificationAssignmentRepository.prepareDeviceContext(_context)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        // beforeReplication is queued on the database write executor and not awaited, so the
        // client can start before the status reset finishes. Its exceptions are only printed.
        DBExecutor.getDatabaseWriteExecutor().execute(Runnable {
            try {
                beforeReplication()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        _client!!.start(_settings, _currentSessionLogId)
    }

    private fun beforeReplication() {
        try {
            // Yields 1 when the latest LastSynchDateBegin differs from the epoch timestamp,
            // meaning a sync has been recorded. On an empty SynchInfo table the max is NULL, the
            // result is null and no update runs.
            val lastSyncDateTimeBeginNotOutOfRange = DatabaseQueryHelper.ExecuteScalar(
                "SELECT max( LastSynchDateBegin ) != strftime( '%Y-%m-%d %H:%M:%f','1970-01-01 00:00:00.000') FROM SynchInfo"
            ) as Int?
            if (lastSyncDateTimeBeginNotOutOfRange != null && lastSyncDateTimeBeginNotOutOfRange == 1) {
                // Resets KIncorrect documents to KNew for each customer that has at least one KNew
                // document in either table.
                DatabaseQueryHelper.ExecuteUpdate(
                    "UPDATE dbo_Document SET Status=" + DocumentStatus.KNew.value +
                            " WHERE Status=" + DocumentStatus.KIncorrect.value +
                            " AND CustomerId IN (SELECT CustomerId FROM dbo_Document WHERE Status=" + DocumentStatus.KNew.value +
                            " UNION SELECT CustomerId FROM dbo_FinancialDocument WHERE Status=" + DocumentStatus.KNew.value + ")"
                )
                // Runs after the first update, so customers whose documents it just set to KNew
                // also qualify in this subquery.
                DatabaseQueryHelper.ExecuteUpdate(
                    "UPDATE dbo_FinancialDocument SET Status=" + DocumentStatus.KNew.value +
                            " WHERE Status=" + DocumentStatus.KIncorrect.value +
                            " AND CustomerId IN (SELECT CustomerId FROM dbo_Document WHERE Status=" + DocumentStatus.KNew.value +
                            " UNION SELECT CustomerId FROM dbo_FinancialDocument WHERE Status=" + DocumentStatus.KNew.value + ")"
                )
            }
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
        }
    }

    fun setVersion(version: String) {
        _version = version
    }

    //region Private methods
    // Current hour and minute followed by 2 to 10 distinct shuffled numbers from 1..12, each two digits wide
    private val licenceKey: String
        get() {
            val list = ArrayList((1..12).toList())
            list.shuffle()
            var licenceKeyPart = 0
            val calendar = GregorianCalendar()
            var licenceKey = String.format("%02d", calendar[Calendar.HOUR_OF_DAY])
            licenceKey += String.format("%02d", calendar[Calendar.MINUTE])
            // amount ranges from 2 to 10, which always stays within the 12-element list. For
            // example, at 14:05 with amount 3 and a shuffled list starting 7, 11, 3, the key is
            // "1405071103".
            val amount = Random().nextInt(9) + 2
            for (i in 0 until amount) {
                licenceKeyPart = list[i]
                licenceKey += String.format("%02d", licenceKeyPart)
            }
            return licenceKey
        }
    //endregion

    init {
        // Stores the constructor parameter in the non-null field used by
        // fillSettingsFromConfiguration.
        this._synchronizationServerManager = _synchronizationServerManager
    }
}
