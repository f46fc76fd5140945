/*
 * Records and reads synchronisation history rows in the SynchInfo table of the application's
 * database. Inserts, deletes and the single-row lookup run through the DataBaseManager connector
 * for Configuration.databaseName, using query templates with named @-parameters.
 * allReplicationInfo instead reads through the SQLite3 singleton with a prepared statement and
 * positional columns. updateReplicationInfo inserts one row and then trims old rows, so callers
 * make no separate cleanup call. If the first insert throws, it tries to add the IsAuto column and
 * inserts again.
 */
package pl.zallatia.android.wapromobile.repository

import ZallaTia.Common.Logger
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Data.DataRow
import ZallaTia.Data.DbType
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.DbExecuteSingleQuery
import ZallaTia.Data.SqlClient.DbParameterSingleValue
import ZallaTia.SQLite3.SQLite3
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import pl.zallatia.android.opt.domain.model.SyncInfo
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper

class SynchInfoRepository(identity: RepositoryIdentity?) : GenericDataDbRepository(identity) {
    /**
     * Zero-based result column positions for allReplicationInfo. They must match the order of the
     * column list in its SELECT.
     */
    private object SyncInfoColumn {
        const val ID = 0
        const val DATE_BEGIN = 1
        const val DATE_END = 2
        const val BYTES_UPLOAD = 3
        const val BYTES_DOWNLOAD = 4
        const val SYNC_RESULT = 5
        const val IS_AUTO = 6
    }

    /**
     * Shared SQLite3 instance used only by allReplicationInfo, which prepares and closes its own
     * statement handle on it.
     */
    private val sqLite: SQLite3 = SQLite3.getInstance()

    /**
     * Compares LastSynchDateEnd with SQLite's date('now', '-14 day'), which is a UTC calendar date
     * with no time of day. No parameters are bound.
     */
    fun deleteOldReplicationInfo() {
        val deleteOldReplicationInfo = DbExecuteSingleQuery()
        deleteOldReplicationInfo.queryTemplate = DeleteLogsOlderThanTwoWeeks
        DataBaseManager.getInstance(Application.instance.application.applicationContext)
                .getDbManager(Configuration.databaseName)
                .dbConnector
                .executeNonQuery(deleteOldReplicationInfo)
    }

    /**
     * Returns the row with the latest LastSynchDateEnd among rows whose SynchResult is 0. The row
     * holds only the begin and end dates and the upload and download byte counts, in that order.
     * The parameter list is empty because the query has no placeholders.
     */
    fun getLastReplicationInfo(): DataRow? {
        val selectLastReplicationInfoParams: MutableList<DbParameterSingleValue> =
                ArrayList<DbParameterSingleValue>()
        val getLastReplicationInfoQuery = DbExecuteSingleQuery()
        getLastReplicationInfoQuery.queryTemplate = SelectLastReplicationInfoString
        getLastReplicationInfoQuery.addParameterListWithValue(selectLastReplicationInfoParams)
        return DataBaseManager.getInstance(Application.instance.application.applicationContext)
                .getDbManager(Configuration.databaseName)
                .dbConnector
                .executeOneRow(getLastReplicationInfoQuery)
    }

    /**
     * Binds each value under the @-name used in InsertReplicationInfoString, with isAuto bound as
     * a boolean. Exceptions from the insert or the column change are caught inside and never reach
     * the caller, and old rows are deleted afterwards.
     */
    fun updateReplicationInfo(
            beginDate: Date,
            endDate: Date,
            uploadBytes: Int,
            downloadBytes: Int,
            synchResult: Int,
            isAuto: Boolean
    ) {
        val updateReplicationInfoParams: MutableList<DbParameterSingleValue> =
                ArrayList<DbParameterSingleValue>()
        val uploadBytesParameter: DbParameterSingleValue =
                RepositoryHelper.BuildDbParameter("@LastUploadBytes", uploadBytes, DbType.Integer)
        val downloadBytesParameter: DbParameterSingleValue =
                RepositoryHelper.BuildDbParameter("@LastDownloadBytes", downloadBytes, DbType.Integer)
        val beginDateParameter: DbParameterSingleValue =
                RepositoryHelper.BuildDbParameter("@LastSynchDateBegin", beginDate, DbType.DateTime)
        val endDateParameter: DbParameterSingleValue =
                RepositoryHelper.BuildDbParameter("@LastSynchDateEnd", endDate, DbType.DateTime)
        val synchResultParameter: DbParameterSingleValue =
                RepositoryHelper.BuildDbParameter("@SynchResult", synchResult, DbType.Integer)
        val isAutoParameter =
                RepositoryHelper.BuildDbParameter("@IsAuto", isAuto, DbType.Boolean)
        updateReplicationInfoParams.add(uploadBytesParameter)
        updateReplicationInfoParams.add(downloadBytesParameter)
        updateReplicationInfoParams.add(beginDateParameter)
        updateReplicationInfoParams.add(endDateParameter)
        updateReplicationInfoParams.add(synchResultParameter)
        updateReplicationInfoParams.add(isAutoParameter)
        val updateReplicationInfoQuery = DbExecuteSingleQuery()
        updateReplicationInfoQuery.queryTemplate = InsertReplicationInfoString
        updateReplicationInfoQuery.addParameterListWithValue(updateReplicationInfoParams)
        val dbConnector =
                DataBaseManager.getInstance(Application.instance.application.applicationContext)
                        .getDbManager(Configuration.databaseName)
                        .dbConnector
        // errorCount rises on success and falls on failure. A value of -1 at the top of a pass
        // means the first insert failed and no column change has been tried yet.
        var errorCount = 0
        var counter = 0
        // At most two attempts; after a failed first insert the IsAuto column is added before retrying
        do {
            try {
                // Worked path: the first insert throws, so errorCount becomes -1 with counter 1
                // and the loop repeats, running this ALTER. A successful second insert then gives
                // errorCount 0 and counter 2, which ends the loop.
                if (errorCount == -1) {
                    Logger.logMessage(Logger.LogType.Debug, "Try add column SynchInfo.IsAuto")
                    DatabaseQueryHelper.ExecuteScalar("alter table SynchInfo add IsAuto INTEGER NOT NULL DEFAULT 0; GO")
                }
                counter++
                dbConnector.executeNonQuery(updateReplicationInfoQuery)
                errorCount++
            } catch (ex: java.lang.Exception) {
                if (errorCount == -1) {
                    Logger.logMessage(
                            Logger.LogType.Error,
                            "SynchInfoRepository/updateReplicationInfo Błąd w trakcie dodawania kolumny SynchInfo.IsAuto " + ex.message
                    )
                }
                errorCount--
            }
        } while (counter < 2 && errorCount < 1)
        // Runs after the loop whatever the outcome, since every exception is caught inside it.
        deleteOldReplicationInfo()
    }

    /**
     * Lists every row except SynchInfoId 1, highest id first. A row whose dates fail to parse is
     * added as null, so the list keeps one entry per row.
     */
    val allReplicationInfo: List<SyncInfo?>
        get() {
            // 0 marks a statement that was never prepared, so finally closes only a handle that
            // prepareStatement actually returned.
            var hStmt: Long = 0
            try {
                val result: MutableList<SyncInfo?> = ArrayList()
                val sql =
                        "SELECT SynchInfoId, LastSynchDateBegin, LastSynchDateEnd, LastUploadBytes, LastDownloadBytes, SynchResult, IsAuto FROM SynchInfo WHERE SynchInfoId <> 1 ORDER BY SynchInfoId DESC;"
                hStmt = sqLite.prepareStatement(sql)
                while (sqLite.nextStep(hStmt)) {
                    val logMsg: SyncInfo?
                    logMsg = try {
                        val id: Int = sqLite.getIntValue(hStmt, SyncInfoColumn.ID)
                        // Dates are read as text in yyyy-MM-dd HH:mm:ss.SSS and parsed in the
                        // device's default time zone, with a separate SimpleDateFormat for each
                        // parse.
                        val dateBegin: Date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(
                                sqLite.getStringValue(hStmt, SyncInfoColumn.DATE_BEGIN)
                        )
                        val dateEnd: Date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(
                                sqLite.getStringValue(hStmt, SyncInfoColumn.DATE_END)
                        )
                        val bytesUpload: Int = sqLite.getIntValue(hStmt, SyncInfoColumn.BYTES_UPLOAD)
                        val bytesDownload: Int =
                                sqLite.getIntValue(hStmt, SyncInfoColumn.BYTES_DOWNLOAD)
                        val syncResult: Int = sqLite.getIntValue(hStmt, SyncInfoColumn.SYNC_RESULT)
                        val isAuto: Boolean = sqLite.getBooleanValue(hStmt, SyncInfoColumn.IS_AUTO)
                        SyncInfo(
                                id,
                                dateBegin,
                                dateEnd,
                                bytesUpload,
                                bytesDownload,
                                syncResult,
                                isAuto
                        )
                    } catch (e: ParseException) {
                        // Only ParseException is handled here. Any other exception from reading a
                        // row leaves the getter, after finally has closed the statement.
                        e.printStackTrace()
                        null
                    }
                    result.add(logMsg)
                }
                return result
            } finally {
                if (hStmt != 0L) {
                    sqLite.closeStatement(hStmt)
                }
            }
        }

    /**
     * The @-names in InsertReplicationInfoString must match the parameter names bound in
     * updateReplicationInfo.
     */
    companion object {
        private const val SelectLastReplicationInfoString =
                "SELECT LastSynchDateBegin, LastSynchDateEnd, LastUploadBytes, LastDownloadBytes FROM SynchInfo WHERE SynchResult = 0 ORDER BY LastSynchDateEnd DESC LIMIT 1"
        private const val InsertReplicationInfoString =
                "INSERT INTO SynchInfo(LastSynchDateBegin, LastSynchDateEnd, LastUploadBytes, LastDownloadBytes, SynchResult, IsAuto) VALUES ((@LastSynchDateBegin), (@LastSynchDateEnd), (@LastUploadBytes), (@LastDownloadBytes), (@SynchResult), (@IsAuto))"
        private const val DeleteLogsOlderThanTwoWeeks =
                "DELETE FROM SynchInfo where LastSynchDateEnd <= date('now', '-14 day')"
    }
}
