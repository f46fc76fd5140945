/*
 * Keeps one shared instance that maps database names to files and to lazily built DbManager
 * objects. SetDataBaseName must run before initialize, since initialize files the given file under
 * the static current name. getDbManager builds a SQLite DbManager the first time a name is asked
 * for, using the registered file or the context's database path, and caches it until initialize
 * changes that name's file.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide register of database managers, one per database name. A database lives in the
 * file given to initialize, or else in the application's database folder. Another file given to initialize closes
 * the connection of the previous one.
 */
public class DataBaseManager {
    /**
     * Created on the first getInstance call; context arguments of later calls are ignored.
     */
    private static DataBaseManager _instance;
    /**
     * Static and shared; until SetDataBaseName runs it is null, and initialize then files under a
     * null key.
     */
    private static String _dataBaseName;
    private final Context _context;
    private final Map<String, File> _files = new HashMap<>();
    private final Map<String, DbManager> _dbManagers = new HashMap<>();

    private DataBaseManager(Context context) {
        _context = context;
    }

    public static synchronized DataBaseManager getInstance(Context context) {
        // Prefers the application context, which outlives any single activity.
        if (_instance == null)
            _instance = new DataBaseManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        return _instance;
    }

    /**
     * Names the database that initialize registers.
     */
    public static synchronized void SetDataBaseName(String dataBaseName) {
        _dataBaseName = dataBaseName;
    }

    public synchronized void initialize(File dbFile, boolean encrypted) throws LibraryException {
        if (encrypted)
            throw new LibraryException(Dictionary.getInstance().translate("53d51353-74c4-4de2-9f29-79b5bad44745", "Szyfrowana baza danych nie jest obsługiwana.", ContextType.Error));
        // put returns the previous file; when that differs or is absent, the cached manager is
        // dropped and its connector destroyed so the next getDbManager opens the new file. Giving
        // the same file again keeps the manager.
        if (!dbFile.equals(_files.put(_dataBaseName, dbFile))) {
            DbManager old = _dbManagers.remove(_dataBaseName);
            if (old != null)
                old.destroyDbConnector();
        }
    }

    public synchronized DbManager getDbManager(String databaseName) throws LibraryException {
        DbManager dbManager = _dbManagers.get(databaseName);
        if (dbManager == null) {
            File file = _files.get(databaseName);
            // No file registered for the name: falls back to the app's database folder path for
            // it.
            if (file == null)
                file = _context.getDatabasePath(databaseName);
            dbManager = new DbManager(ProviderType.SqlLite, new DbCredentials(file.getAbsolutePath()));
            _dbManagers.put(databaseName, dbManager);
        }
        return dbManager;
    }
}
