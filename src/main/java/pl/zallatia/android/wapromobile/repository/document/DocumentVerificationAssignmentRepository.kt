/*
 * Queues scanned verification and inventory-assignment codes as request rows in the local SQLite
 * database. It later reads back the rows that have been given a result and checks whether a
 * document is held by another device. Codes are matched against fixed formats first, then inserted
 * once per unprocessed code. consumePendingResults returns processed rows and then deletes them,
 * so each result is delivered a single time. prepareDeviceContext, consumePendingResults,
 * isAssignedToDifferentDevice and enqueueInventoryAssignment check sqlite_master before using
 * their tables, so a database lacking them gives a no-op, false, an empty list or
 * IllegalStateException.
 */
package pl.zallatia.android.wapromobile.repository.document

import ZallaTia.Data.SqlClient.DataBaseManager
import android.content.Context
import android.provider.Settings
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper
import java.util.UUID

object DocumentVerificationAssignmentRepository {
    /**
     * Accepts a prefix, a decimal number and a hyphenated UUID separated by pipes, such as
     * "WMV|12|3f2a9c1e-5b7d-4e8a-9c0f-1a2b3c4d5e6f"; the anchors reject any extra text.
     */
    private val verificationCodePattern =
        Regex(
            "^WMV\\|[0-9]+\\|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
        )

    private val inventoryAssignmentCodePattern =
        Regex(
            "^INVST\\|[0-9]+\\|[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
        )

    /**
     * Surrounding whitespace is ignored, so a trailing newline from a scanner still matches; null
     * gives false.
     */
    fun isVerificationCode(code: String?): Boolean {
        return code != null && verificationCodePattern.matches(code.trim())
    }

    fun isInventoryAssignmentCode(code: String?): Boolean {
        return code != null && inventoryAssignmentCodePattern.matches(code.trim())
    }

    fun enqueue(code: String): String {
        return enqueueValidated(code, isVerificationCode(code), "Niepoprawny kod dokumentu do weryfikacji.")
    }

    fun enqueueInventoryAssignment(code: String): String {
        // The storage check runs before format validation, so a missing table raises
        // IllegalStateException even for a malformed code.
        if (!hasInventoryAssignmentStorage()) {
            throw IllegalStateException("Baza aplikacji nie obsługuje przejmowania remanentu kodem.")
        }

        return enqueueValidated(code, isInventoryAssignmentCode(code), "Niepoprawny kod remanentu ST.")
    }

    private fun enqueueValidated(code: String, isValid: Boolean, invalidMessage: String): String {
        // The caller's validity check also trimmed the code, and this trimmed form is what gets
        // stored and compared.
        val normalizedCode = code.trim()
        if (!isValid) {
            throw IllegalArgumentException(invalidMessage)
        }

        // Single quotes are doubled so the code fits inside the SQL string literals built below.
        val escapedCode = normalizedCode.replace("'", "''")
        // Only unprocessed rows match, so scanning the same code twice before processing returns
        // the first request's GUID instead of queuing a duplicate; once that row is processed, a
        // new request is created.
        val existingRequestGuid = DatabaseQueryHelper.ExecuteScalar(
            "SELECT RequestGuid FROM dbo_DocumentVerificationAssignmentRequest WHERE Code='$escapedCode' AND ProcessedDate IS NULL LIMIT 1"
        )?.toString()
        if (!existingRequestGuid.isNullOrEmpty()) {
            return existingRequestGuid
        }

        val requestGuid = UUID.randomUUID().toString()
        // The result columns stay NULL until filled in elsewhere; RequestDate is local time with
        // fractional seconds, and SynchState starts at 0.
        DatabaseQueryHelper.ExecuteUpdate(
            "INSERT INTO dbo_DocumentVerificationAssignmentRequest(RequestGuid,Code,RequestDate,ProcessedDate,ResultCode,ResultMessage,DocumentId,AssignedUserId,AssignmentVersion,SynchState) VALUES('$requestGuid','$escapedCode',strftime('%Y-%m-%d %H:%M:%f','now','localtime'),NULL,NULL,NULL,NULL,NULL,NULL,0)"
        )
        return requestGuid
    }

    fun prepareDeviceContext(context: Context) {
        val tableCount = DatabaseQueryHelper.ExecuteScalar(
            "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='dbo_AssignmentDeviceContext'"
        )?.toString()?.toIntOrNull() ?: 0

        // Without the table there is nowhere to record the device, so the call does nothing.
        if (tableCount == 0) {
            return
        }

        val deviceId = getDeviceId(context).replace("'", "''")
        // The fixed key 1 keeps a single row, which INSERT OR REPLACE overwrites on each call.
        DatabaseQueryHelper.ExecuteUpdate(
            "INSERT OR REPLACE INTO dbo_AssignmentDeviceContext(DeviceContextId,DeviceId,SynchState) VALUES(1,'$deviceId',2)"
        )
    }

    fun consumePendingResults(): List<DocumentVerificationAssignmentResult> {
        if (!tableExists("dbo_DocumentVerificationAssignmentRequest")) {
            return emptyList()
        }

        val context = Application.getInstance().application.applicationContext
        val connector = DataBaseManager.getInstance(context)
            .getDbManager(Configuration.getDatabaseName())
            .getDbConnector()

        // Only rows with both a ProcessedDate and a ResultCode are taken, ordered by processing
        // time with the GUID breaking ties.
        val reader = connector.executeReader(
            "SELECT RequestGuid,ResultCode,ResultMessage,DocumentId FROM dbo_DocumentVerificationAssignmentRequest WHERE ProcessedDate IS NOT NULL AND ResultCode IS NOT NULL ORDER BY ProcessedDate,RequestGuid"
        )

        val results = mutableListOf<DocumentVerificationAssignmentResult>()
        while (reader.nextResult()) {
            val requestGuid = reader.getOrdinal("RequestGuid")
            val resultCode = reader.getOrdinal("ResultCode")
            val resultMessage = reader.getOrdinal("ResultMessage")
            val documentId = reader.getOrdinal("DocumentId")
            results.add(
                DocumentVerificationAssignmentResult(
                    requestGuid = reader.getString(requestGuid) ?: "",
                    resultCode = reader.getInt32(resultCode),
                    resultMessage = if (reader.isDBNull(resultMessage)) "" else reader.getString(resultMessage) ?: "",
                    documentId = if (reader.isDBNull(documentId)) null else reader.getInt32(documentId)
                )
            )
        }

        // The reader is closed before any row is deleted, after every matching row has been copied
        // into results.
        reader.close()

        // Deleting each returned row means a later call never sees the same result again.
        for (result in results) {
            val escapedRequestGuid = result.requestGuid.replace("'", "''")
            DatabaseQueryHelper.ExecuteUpdate(
                "DELETE FROM dbo_DocumentVerificationAssignmentRequest WHERE RequestGuid='$escapedRequestGuid'"
            )
        }

        return results
    }

    fun isAssignedToDifferentDevice(documentId: Int, context: Context): Boolean {
        if (!tableExists("dbo_DocumentVerificationAssignmentState")) {
            return false
        }

        val deviceId = getDeviceId(context).replace("'", "''")
        // Rows with a NULL or empty AssignedDeviceId, or with this device's own ID, are not
        // counted, and only AssignmentScope 1 is considered.
        val assignedCount = DatabaseQueryHelper.ExecuteScalar(
            "SELECT COUNT(1) FROM dbo_DocumentVerificationAssignmentState WHERE DocumentId=$documentId AND AssignmentScope=1 AND IFNULL(AssignedDeviceId,'')<>'' AND AssignedDeviceId<>'$deviceId'"
        )?.toString()?.toIntOrNull()

        // Exactly one matching row gives true; zero, several or an unreadable count give false.
        return assignedCount == 1
    }

    fun hasInventoryAssignmentStorage(): Boolean {
        return tableExists("dbo_AssignmentDeviceContext") &&
            tableExists("dbo_DocumentVerificationAssignmentRequest") &&
            tableExists("dbo_DocumentVerificationAssignmentState")
    }

    private fun tableExists(tableName: String): Boolean {
        val escapedTableName = tableName.replace("'", "''")
        val tableCount = DatabaseQueryHelper.ExecuteScalar(
            "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='$escapedTableName'"
        )?.toString()?.toIntOrNull()
        // A null or non-numeric scalar also counts as absent.
        return tableCount == 1
    }

    private fun getDeviceId(context: Context): String {
        // Falls back to an empty string when ANDROID_ID is unavailable.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
