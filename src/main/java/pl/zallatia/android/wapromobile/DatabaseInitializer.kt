/*
 * Prepares the app's SQLite database through the shared SQLite3 instance and DataBaseManager. For
 * a missing file createDatabase picks one of three sources: the demo asset, the start asset, or an
 * empty database built from the db_schema raw script; an existing demo file is replaced from
 * assets when Updater reports an outdated script version. Each path that copies or builds a
 * database then records the script version with Updater. _database is lateinit and assigned only
 * in createDatabase, so createTables and analyze must run after it.
 */
package pl.zallatia.android.wapromobile

import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Data.SqlClient.DataBaseManager
import ZallaTia.SQLite3.SQLite3
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import pl.zallatia.android.wapromobile.synchronize.Updater

class DatabaseInitializer(private val _context: Context) {
    /**
     * Set at the start of createDatabase; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _database: SQLite3
    @Throws(Exception::class)
    fun createDatabase(demoVersion: Boolean) {
        createDatabase(Configuration.getDatabaseName(), demoVersion)
    }
    @Throws(Exception::class)
    fun createDatabase(databaseName: String, demoVersion: Boolean) {
        _database = SQLite3.getInstance()
        try {
            // The manager is given the configured name even when another databaseName is passed,
            // and initialize runs before the existence check, so it sees the file as it was before
            // any copy.
            DataBaseManager.SetDataBaseName(Configuration.getDatabaseName())
            val dbFile: File = _context.getDatabasePath(databaseName)
            DataBaseManager.getInstance(_context).initialize(dbFile, false)
            if (!dbFile.exists()) {
                val dbFilePath = dbFile.parent ?: ""
                val dbFileFolder = File(dbFilePath)
                if (!dbFileFolder.exists()) {
                    try {
                        // Only a SecurityException is turned into a LibraryException with a
                        // translated message; the folder path goes into the detail text and the
                        // original exception is kept as the cause.
                        dbFileFolder.mkdir()
                    } catch (ex: SecurityException) {

                        val dict = Dictionary.getInstance()
                        val errorDetails = dict.translate(
                            "396f6dac-5d3a-40c2-a71c-7a6466e5f2a4",
                            "Błąd przy inicjalizacji bazy danych.",
                            ContextType.Error)

                        throw LibraryException(errorDetails, "Nie można utworzyć pliku bazy danych:" + dbFileFolder, ex)
                    }
                }

                // Demo takes priority over the Start version; with both set, copyDataBase still
                // adds start/, so the asset read is databases/start/ followed by the name.
                if (demoVersion) {
                    copyDemoDatabase(databaseName, dbFile)
                } else if(Version.getVersion() == ApplicationVersion.Start) {
                    copyStartDatabase(databaseName, dbFile)
                }else {
                    // Full build: the schema script runs against a freshly opened empty file, and
                    // only then is the script version recorded.
                    _database.open(dbFile.absolutePath)
                    createTables()

                    Updater.saveScriptVersionName()
                }
            } else {
                if (demoVersion) {

                    if (!_database.isOpen()) {
                        _database.open(dbFile.absolutePath)
                    }

                    // An existing demo database is replaced by the asset copy when the script
                    // version is not current, overwriting data in it. It is closed first, so the copy
                    // is not written under its open connection, and copyDemoDatabase opens the copy.
                    if (!Updater.isActualScriptVersion()) {
                        _database.close()
                        copyDemoDatabase(databaseName, dbFile)
                    }
                }
            }
            // Guarantees an open connection on every successful return, including an existing
            // non-demo file, which no branch above opens.
            if (!_database.isOpen()) {
                _database.open(dbFile.absolutePath)
            }
        } catch (ex: Exception) {
            // Printed and rethrown unchanged, so callers still see the original exception type.
            ex.printStackTrace()
            throw ex
        }
    }

    @Throws(IOException::class)
    private fun copyStartDatabase(databaseName: String, dbFile: File) {
        // Copy, open, then record the version; if the asset is missing, open throws IOException
        // before the version is saved.
        copyDataBase(databaseName, dbFile.absolutePath)

        if (!_database.isOpen()) {
            _database.open(dbFile.absolutePath)
        }

        Updater.saveScriptVersionName()
    }

    @Throws(IOException::class)
    private fun copyDemoDatabase(databaseName: String, dbFile: File) {
        copyDataBase(databaseName, dbFile.absolutePath)

        if (!_database.isOpen()) {
            _database.open(dbFile.absolutePath)
        }

        Updater.saveScriptVersionName()
    }

    @Throws(IOException::class)
    fun copyDataBase(databaseName: String, fullPath: String) {
        val dbStream: InputStream

        val filePath = StringBuilder()

        filePath.append("databases/")
        // For a name such as app.db this gives databases/app.db, or databases/start/app.db in the
        // Start version.
        if(Version.getVersion() == ApplicationVersion.Start){
            filePath.append("start/")
        }
        filePath.append(databaseName)

        dbStream = _context.getAssets().open(filePath.toString())

        // FileOutputStream truncates an existing file, so the copy fully replaces the old database
        // content.
        val newFile = FileOutputStream(fullPath)

        val buffer = ByteArray(1024)
        var length: Int
        // Copies in 1 KB chunks until read returns -1 at the end of the stream.
        while (dbStream.read(buffer).also { length = it } > 0) {
            newFile.write(buffer, 0, length)
        }
        newFile.flush()
        newFile.close()
        dbStream.close()
    }

    @Throws(Exception::class)
    fun createTables() {
        val resourceStream: InputStream = _context.resources.openRawResource(R.raw.db_schema)
        val buffer = ByteArray(resourceStream.available())
        resourceStream.read(buffer)
        resourceStream.close()
        val sql = String(buffer, Charsets.UTF_8)
        // statements in the schema script are separated by "go" lines
        val commands = sql.split(Regex("\r\ngo")).toTypedArray()
        // The split only matches CRLF before go, so the script must keep Windows line endings;
        // trimming drops surrounding whitespace, and empty pieces, such as the one after a final
        // go, are skipped.
        for (sqlCommand in commands) {
            val sqlCommand = sqlCommand.trim()
            if (sqlCommand != "") {
                _database.execSql(sqlCommand)
            }
        }
    }

    fun deleteDatabase() {
        // Deletes the file for the configured name, not a name passed to createDatabase.
        _context.deleteDatabase(Configuration.getDatabaseName())
    }

    fun analyze() {
        // SQLite ANALYZE gathers table and index statistics for the query planner; it needs
        // createDatabase to have run first.
        _database.execSql("ANALYZE")
    }
}
