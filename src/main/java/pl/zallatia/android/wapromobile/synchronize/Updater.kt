/*
 * Keeps the on-device database schema in step with the version the app is built for. The stored
 * version is read from the dbo_Parameter row keyed by ParameterType.OldScriptVersion and compared,
 * ignoring case, with Configuration.scriptVersionName; a missing row or failed read falls back to
 * the configured previous version name. updateDataBase runs the bundled db_update script batch by
 * batch, letting isAlterTable handle ADD statements, and only when every batch succeeds calls
 * saveScriptVersionName, which rewrites the stored version and re-initializes the cached
 * dictionaries.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.Data.SqlClient.IDbConnector
import ZallaTia.Replication.DBExecutor
import ZallaTia.SQLite3.SQLite3
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import java.util.function.Consumer
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper

object Updater {
    /**
     * The parameter id is appended directly after the equals sign, so this constant must stay the
     * end of the query.
     */
    private const val SELECT_OLD_SCRIPT_VERSION = "SELECT ParameterValue FROM dbo_Parameter WHERE ParameterId = "

    private const val INSERT_SCRIPT_VERSION =
        "INSERT INTO dbo_Parameter (ParameterId, ParameterValue) VALUES (@ParameterType, '@ParameterValue')"

    private const val DELETE_SCRIPT_VERSION = "DELETE FROM dbo_Parameter WHERE ParameterId=@ParameterType"

    /**
     * Zwracanie zapisanej na urządzeniu wersji schematu bazy danych
     * @return nazwa wersji
     */
    @kotlin.jvm.JvmStatic
    fun getOldScriptVersion(): String {
        // A null scalar (no row) and any exception both yield the previous version name, so
        // callers never receive null.
        return try {
            DatabaseQueryHelper.ExecuteScalar(
                SELECT_OLD_SCRIPT_VERSION + ParameterType.OldScriptVersion.value
            )?.toString() ?: getBeforeScriptVersion()
        } catch (ex: Exception) {
            ex.printStackTrace()
            getBeforeScriptVersion()
        }
    }

    /**
     * Pobiera wersję schematu bazy danych asynchronicznie i zwraca wynik przez callback.
     *
     * @param callback Callback function received a version of the database schema when it was downloaded.
     */
    @kotlin.jvm.JvmStatic
    fun getOldScriptVersionAsync(callback: Consumer<String>) {
        // A new single-thread executor is made per call; shutdown below only refuses new tasks, so
        // the queued query still runs and the thread ends after it.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            val result: String = try {
                DatabaseQueryHelper.ExecuteScalar(
                    SELECT_OLD_SCRIPT_VERSION + ParameterType.OldScriptVersion.value
                )?.toString() ?: getBeforeScriptVersion()
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
                getBeforeScriptVersion()
            }
            // Posting to the main looper means the callback always runs on the UI thread, never on
            // the worker.
            Handler(Looper.getMainLooper()).post {
                callback.accept(result)
            }
        }
        executor.shutdown()
    }

    /**
     * Zapisanie na urządzeniu nazwy wersji schematu bazy danych
     */
    @kotlin.jvm.JvmStatic
    fun saveScriptVersionName() {
        try {
            val deleteQuery = DELETE_SCRIPT_VERSION.replace(
                Regex("@ParameterType"),
                ParameterType.OldScriptVersion.value.toString()
            )
            // Delete and insert are queued on the shared write executor instead of running here,
            // so this method returns before the stored version changes; their failures are only
            // printed and never reach the outer catch.
            DBExecutor.getDatabaseWriteExecutor().execute {
                try {
                    DatabaseQueryHelper.ExecuteUpdate(deleteQuery)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Example: with scriptVersionName X the insert becomes VALUES (<id>, 'X'), queued
            // after the delete for the same id.
            var insertQuery = INSERT_SCRIPT_VERSION.replace(
                Regex("@ParameterType"),
                ParameterType.OldScriptVersion.value.toString()
            )
            insertQuery = insertQuery.replace(
                Regex("@ParameterValue"),
                getScriptVersion()
            )
            DBExecutor.getDatabaseWriteExecutor().execute {
                try {
                    DatabaseQueryHelper.ExecuteUpdate(insertQuery)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            CachedDictionaryManager.getInstance().initialize(true)
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Zwracanie wersji schematu bazy która została oprogramowana
     * @return Ruleset Version
     */
    @kotlin.jvm.JvmStatic
    fun getScriptVersion(): String = Configuration.scriptVersionName

    /**
     * Zwracanie poprzedniej wersji schematu bazy
     * @return Old Ruleset Version
     */
    private fun getBeforeScriptVersion(): String = Configuration.beforeScriptVersionName

    /**
     * Sprawdzanie, czy wersja schematu na urządzeniu jest najbardziej aktualną
     * @return Jeżeli jest aktualna, zwraca true
     */
    @kotlin.jvm.JvmStatic
    fun isActualScriptVersion(): Boolean {
        // When no version is stored, the fallback previous version is compared instead, which
        // matches only if both configured names are equal ignoring case.
        return getScriptVersion().equals(getOldScriptVersion(), ignoreCase = true)
    }

    /**
     * Sprawdza, czy wersja schematu na urządzeniu jest najbardziej aktualną (asynchronicznie).
     * Wynik zostanie zwrócony przez callback.
     *
     * @param callback Funkcja zwrotna, która otrzymuje wynik (true, jeśli wersja jest aktualna).
     */
    @kotlin.jvm.JvmStatic
    fun isActualScriptVersionAsync(callback: Consumer<Boolean>) {
        // The expected version is read on the calling thread; only the stored version is fetched
        // on the worker, and the comparison runs inside the main-thread callback.
        val currentScriptVersion = getScriptVersion()
        getOldScriptVersionAsync { oldScriptVersion ->
            callback.accept(currentScriptVersion.equals(oldScriptVersion, ignoreCase = true))
        }
    }

    /**
     * Metoda służąca do updatowania
     */
    @kotlin.jvm.JvmStatic
    @Throws(IOException::class)
    fun updateDataBase() {
        val sqLite3: SQLite3 = SQLite3.getInstance()
        val context: Context = Application.getInstance().getApplication().getApplicationContext()
        // Selects the named database in DataBaseManager before isAlterTable looks up its connector
        // by the same name.
        DataBaseManager.SetDataBaseName(Configuration.getDatabaseName())

        val databasePath: File = context.getDatabasePath(Configuration.getDatabaseName())

        // Otwórz bazę danych
        sqLite3.open(databasePath.getAbsolutePath())
        val inputStream = context.getResources().openRawResource(R.raw.db_update)
        val buffer = ByteArray(inputStream.available())
        inputStream.read(buffer)
        inputStream.close()

        val sqlString = buffer.toString(Charsets.UTF_8)
        // Batches are separated by CRLF followed by lowercase go; e.g. "CREATE TABLE
        // a(x)\r\ngo\r\nALTER TABLE a ADD y INT" gives two pieces, and the trim below removes
        // leftover line breaks.
        val sqlCommands: MutableList<String> = sqlString.split("\r\ngo").toMutableList()

        for (sb in sqlCommands) {
            val item = sb.trim()
            if (item.isNotEmpty()) {
                try {
                    // isAlterTable returns true for ADD statements after deciding on and running
                    // them itself, so they must not run a second time here.
                    if (!isAlterTable(item, sqLite3)) {
                        sqLite3.execSql(item)
                    }
                } catch (ex: Exception) {
                    // Pomijane są tylko zduplikowane kolumny; inny błąd przerywa aktualizację, a wersja nie jest zapisywana
                    if ((ex.message?.indexOf("duplicate column name") ?: -1) == -1) throw IOException(ex)
                }
            }
        }
        // Reached only when no batch threw anything other than a duplicate-column error.
        saveScriptVersionName()
    }

    /**
     * Sprawdzanie, czy zapytanie jest updatem tabeli
     * @param item
     * @param database
     * @return Jeżeli jest zapytaniem updatującym, zwraca true
     */
    private fun isAlterTable(item: String, database: SQLite3): Boolean {
        // Counts a batch as an ADD statement when the words ALTER and ADD both appear anywhere in
        // it. Tokens are taken by position, so for ALTER TABLE Items ADD Price REAL the table is
        // tokens[2] (Items) and the column tokens[4] (Price). The statement runs unless a row read
        // from the table shows that column, so an empty table always gets it. Returns true
        // whenever both words were found, whether or not anything ran.
        var querySize = 0
        var isAdd = false
        var isAlter = false
        var query = item
        var result = false
        var columnMissing = true
        // Strips block and line comments and turns CRLF into spaces before splitting, so comment
        // words cannot count as ALTER or ADD or shift token positions.
        val pattern =
            Regex("(?:/\\*(?:[^*]|(?:\\*+[^*/]))*\\*+/)|(?://.*)")
        query = query.replace(pattern, "").replace("\r\n", " ")
        val parts = query.split(" ")
        val tokens: MutableList<String?> = MutableList(parts.size) { null } as MutableList<String?>

        for (part in parts) {
            val trimmed = part.trim()
            if (trimmed.isNotEmpty()) {
                tokens[querySize++] = trimmed
                if (trimmed.equals("ALTER", ignoreCase = true)) {
                    isAlter = true
                }
                if (trimmed.equals("ADD", ignoreCase = true)) {
                    isAdd = true
                }
                if (isAdd && isAlter) {
                    result = true
                }
            }
        }
        if (result) {
            val dbConnector: IDbConnector =
                DataBaseManager.getInstance(Application.getInstance().getApplication().getApplicationContext())
                    .getDbManager(Configuration.getDatabaseName()).getDbConnector()
            val reader = dbConnector.executeReader("SELECT * FROM " + tokens[2] + " LIMIT 1")
            while (reader.read()) {
                val columnName = tokens[4] ?: ""
                if (reader.getOrdinal(columnName) != -1) {
                    columnMissing = false
                }
            }
            reader.close()
            if (columnMissing) {
                database.execSql(item)
            }
        }
        return result
    }
}
