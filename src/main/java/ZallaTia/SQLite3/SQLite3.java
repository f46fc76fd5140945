/*
 * Wraps a native SQLite library behind one process-wide instance that opens a database connection,
 * prepares statements as raw long handles, binds parameters, steps through results and reads
 * column values. Every prepared handle is recorded with its SQL text in a shared registry. Methods
 * that inspect names or counts accept only registered handles, and close finalizes any handle
 * still registered before closing the connection. A typical order is open, prepareStatement, bind
 * values, nextStep or executeStatement, read values, then closeStatement; execSql does prepare,
 * one step and close in a single call. Failures surface as unchecked SQLException messages that
 * end with the native error text.
 */
package ZallaTia.SQLite3;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Logger;

import android.database.SQLException;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SQLite3 {

    // region Members
    public static final int INTEGER = 1;
    /**
     * Together with INTEGER, the codes 1 to 5 match SQLite's fundamental type codes as returned by
     * the native column-type call, which getValue and isNull compare against.
     */
    public static final int Real = 2;
    public static final int Text = 3;
    public static final int Blob = 4;
    public static final int Null = 5;
    /**
     * SQLite's step results for a finished statement (101) and a ready row (100); any other step
     * result is treated as failure.
     */
    private static final int _sqliteDone = 101;
    private static final int _sqliteRow = 100;
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile SQLite3 _instance = null;
    /**
     * Date parameters are bound as text in this pattern, with milliseconds, in the default time
     * zone of SimpleDateFormat.
     */
    private final String _dateTimePattern = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * isOpen reports an open connection only while this is nonzero.
     */
    private long _nativeHandle = 0L;
    private String _path = null;
    /**
     * Registry of live statements, mapping native handle to SQL text. hasOpenStatement, error
     * messages and close all read it, so prepareStatement must enter each handle and
     * closeStatement remove it.
     */
    final Map<Long, String> _statementCache = new ConcurrentHashMap<>();
    /**
     * Column-index cache keyed by handle and column name, for example "42:id" for column id of
     * handle 42.
     */
    private final Map<String, Integer> _columnMap = new ConcurrentHashMap<>();
    // endregion

    // region Constructor
    static {
        // Loads the native library before any native method below can run; class initialization
        // fails if it cannot be loaded.
        System.loadLibrary("sqlitenative");
    }

    private SQLite3() {
        // The constructor is private, so getInstance is the only way to obtain an instance.
        _nativeHandle = 0L;
    }

    /**
     * The unlocked read avoids synchronizing once the instance exists, and the second check under
     * the lock stops two threads that both saw null from creating two instances.
     */
    public static SQLite3 getInstance() {
        if (_instance == null) {
            synchronized (SQLite3.class) {
                if (_instance == null) {
                    _instance = new SQLite3();
                }
            }
        }
        return _instance;
    }

    // region Public Methods
    public final void beginTransaction(String message) {
        try {
            // DEFERRED takes no database lock until the first read or write inside the
            // transaction.
            execSql("BEGIN DEFERRED;");
        } catch (SQLException e) {
            // The log entry carries the caller's message and the failing SQL before the exception
            // is raised.
            String errorMessage = "Rozpoczęcie transakcji nie powiodło się (" + message + "):\nBEGIN DEFERRED;\n" + e.getMessage();
            Logger.logMessage(Logger.LogType.Error, errorMessage);
            throwException(Dictionary.getInstance().translate("1b280a98-19e1-4a4e-93ba-539108200802", errorMessage, ContextType.Error));
        }
    }

    public void bindBlobValue(long statement, int position, byte[] byteVal, int byteOff, int byteLen) {
        boolean result;
        // A null array binds SQL NULL instead of reaching the native blob call, and a false native
        // result becomes an SQLException.
        if (byteVal == null)
            result = sqlite3BindNull(statement, position);
        else
            result = sqlite3BindBlob(statement, position, byteVal, byteOff, byteLen);
        if (!result)
            throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad", "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), String.valueOf(byteVal), position));
    }

    public void bindBlobStringValue(long statement, int position, byte[] value, int byteOff, int byteLen) {
        boolean result;
        if (value == null)
            result = sqlite3BindNull(statement, position);
        else
            result = sqlite3BindBlobString(statement, position, value, byteOff, byteLen);
        if (!result)
            throwException(String.format(Dictionary.getInstance().translate("f7edc326-23f4-4278-ad25-88c10370c596", "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), String.valueOf(value), position));
    }

    public void bindDateTimeValue(long statement, int position, Date value) {
        boolean result;
        // A null date binds SQL NULL. Otherwise a new formatter is built on each call, because a
        // SimpleDateFormat instance is not safe to share across threads.
        if (value == null)
            result = sqlite3BindNull(statement, position);
        else {
            String formattedValue = new SimpleDateFormat(_dateTimePattern).format(value);
            result = sqlite3BindString(statement, position, formattedValue);
        }
        if (!result)
            throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad", "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), String.valueOf(value), position));
    }

    /**
     * The Float is widened to double, since only a double bind is available.
     */
    public void bindFloatValue(long statement, int position, Float value) {
        boolean result;
        if (value == null)
            result = sqlite3BindNull(statement, position);
        else
            result = sqlite3BindDouble(statement, position, value);
        if (!result)
            throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad", "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), String.valueOf(value), position));
    }

    public void bindDoubleValue(long statement, int position, Double value) {
        boolean result;
        if (value == null)
            result = sqlite3BindNull(statement, position);
        else
            result = sqlite3BindDouble(statement, position, value);
        if (!result)
            throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad", "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), String.valueOf(value), position));
    }

    /**
     * The position goes to the native bind call unchanged; unlike getParameterName, no offset is
     * added here.
     */
    public void bindIntValue(long statement, int position, Integer value) {
        boolean result;
        if (value == null)
            result = sqlite3BindNull(statement, position);
        else
            result = sqlite3BindInt(statement, position, value);
        if (!result)
            throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad", "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), String.valueOf(value), position));
    }

    public void bindNullValue(long statement, int position) {
        // The failure message here carries only the position, as there is no value to show.
        if (!sqlite3BindNull(statement, position))
            throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad", "Nie udało się podpięcie kolumny: %d.", ContextType.Error), position));
    }

    public void bindStringValue(long statement, int position, String value) {
        boolean result;
        if (value == null)
            result = sqlite3BindNull(statement, position);
        else
            result = sqlite3BindString(statement, position, value);
        if (!result)
            throwException(String.format(Dictionary.getInstance().translate("234e7334-acf5-42e9-bc10-ba77a48f31ad", "Nie udało się podpięcie wartości: %s do kolumny: %d.", ContextType.Error), String.valueOf(value), position));
    }

    /**
     * Delegates to the native interrupt call for this connection; no statement is finalized or
     * unregistered.
     */
    public final void cancelQuery() {
        sqlite3Interrupt();
    }

    /**
     * Leftover statements are finalized first so that no registered handle outlives the
     * connection; the native close result is returned.
     */
    public final boolean close() {
        closeStatementsFromCache();
        return sqlite3Close();
    }

    private void closeStatementsFromCache() {
        // Iterates over a copy of the entries and clears the registry afterwards, because
        // closeStatementWithoutRemove leaves entries in place.
        Set<Map.Entry<Long, String>> entries = new HashSet<>(_statementCache.entrySet());
        for (Map.Entry<Long, String> entry : entries) {
            long statement = entry.getKey();
            String query = entry.getValue();
            // A handle still registered at close time was never passed to closeStatement, so it is
            // logged as an error.
            Logger.logMessage(Logger.LogType.Error, "Nie zwolnione zapytanie: " + query);
            closeStatementWithoutRemove(statement);
        }
        _statementCache.clear();
    }

    /**
     * Finalizes without touching the registry, which the caller clears afterwards. It also empties
     * the whole column-index cache.
     */
    private int closeStatementWithoutRemove(long statement) {
        if (statement != 0) {
            _columnMap.clear();
            sqlite3Finalize(statement);
        }
        return 0;
    }

    /**
     * A zero handle, or one that close already finalized, is a no-op. The handle leaves the cache
     * before finalizing, so it counts as closed even if finalize throws. Finalize errors are only
     * logged. The method always returns 0.
     */
    public final int closeStatement(long statement) {
        if (statement == 0 || _statementCache.remove(statement) == null)
            return 0;

        // The whole column-index cache is cleared, not just this handle's entries, so lookups for
        // other statements scan again.
        _columnMap.clear();
        try {
            sqlite3Finalize(statement);
        } catch (Exception e) {
            Logger.logMessage(Logger.LogType.Error, "Błąd przy finalize statement: " + statement, e.getMessage());
        }
        return 0;
    }

    public final void commitTransaction() {
        try {
            execSql("COMMIT;");
        } catch (SQLException e) {
            // A failed COMMIT is rethrown with the translated commit message and the native error
            // text, replacing the exception from execSql.
            throwException(Dictionary.getInstance().translate("c21da183-ab69-40ed-95bd-ab8174c131b2", "Zatwierdzanie transakcji nie powiodło się.", ContextType.Error));
        }
    }

    /**
     * File.delete returns false when the file is missing or cannot be removed, and that value is
     * returned as it is. Only thrown exceptions, such as the NullPointerException from a null
     * path, become an SQLException.
     */
    public final boolean deleteDatabase(String path) {
        boolean isDeleted;
        try {
            isDeleted = new File(path).delete();
        } catch (Exception e) {
            throw new SQLException(String.format(Dictionary.getInstance().translate("72691051-f0f5-4cba-82db-2a449b8c2cd8", "Cannot delete database file. %s", ContextType.Error), e.getLocalizedMessage()));
        }
        return isDeleted;
    }

    public final String errorMessage() {
        return sqlite3Errmsg();
    }

    /**
     * Steps only once, so it suits SQL that returns no rows. The handle is finalized in the
     * finally block whether the step succeeds or throws.
     */
    public final void execSql(String query) {
        long statement = 0;
        try {
            try {
                statement = prepareStatement(query);
                if (statement == 0) {
                    Logger.logMessage(Logger.LogType.Error, "Statement not prepared for query: ", query);
                }
                executeStatement(statement);
            } catch (Exception e) {
                // Failures whose message mentions a duplicate column name are rethrown without a
                // log entry; all others are logged first and then rethrown unchanged.
                if (!Objects.requireNonNull(e.getMessage()).contains("duplicate column name")) {
                    Logger.logMessage(Logger.LogType.Error, "execSql failed for query: " + query, e.getMessage());
                }
                throw e;
            }
        } finally {
            if (statement != 0) {
                closeStatement(statement);
            }
        }
    }

    /**
     * Steps once and resets on success so that the handle can be stepped again; it returns true or
     * throws, never false.
     */
    public final boolean executeStatement(long statement) {
        int result = sqlite3Step(statement);
        boolean isOk = (result == _sqliteDone) || (result == _sqliteRow);
        if (isOk)
            resetStatement(statement);
        else {
            // The SQL text comes from the registry and reads null in the message when the handle
            // is not registered.
            String query = _statementCache.get(statement);
            throwException(Dictionary.getInstance().translate("60137b36-a59f-44f3-96be-b092baa88cba", "Nie udało się wykonanie zapytania: " + query + "\nPowód: ", ContextType.Error));
        }
        return isOk;
    }

    /**
     * An unregistered handle throws here, whereas getColumnCount returns -1 for one.
     */
    public final String getAliasColumnName(long statement, int position) {
        if (!hasOpenStatement(statement)) {
            throw new SQLException(Dictionary.getInstance().translate("cdd334d5-3c83-4eec-a84c-8d6436534d6a", "Nie udało się pobranie nazwy kolumny.", ContextType.Error));
        }
        return sqlite3AliasColumnName(statement, position);
    }

    public final byte[] getByteValue(long statement, int position) {
        return sqlite3GetBlob(statement, position);
    }

    public final int getColumnCount(long statement) {
        if (hasOpenStatement(statement)) {
            return sqlite3ColumnCount(statement);
        }
        return -1;
    }

    /**
     * Column indexes are cached by statement handle and name, and the cache is cleared on every
     * prepare and close, after which lookups scan again. One pass records
     * every column. With duplicate names the last index wins, both in the cache and in the result.
     * A name that is missing is not cached, so every later lookup for it scans again.
     */
    public final int getColumnIndex(long statement, String name) {
        if (hasOpenStatement(statement)) {
            Integer result = _columnMap.get(statement + ":" + name);
            if (result != null) {
                return result;
            }
            Integer columnCount = getColumnCount(statement);
            result = -1;
            for (int i = 0; i < columnCount; i++) {
                String currentColumnName = getColumnName(statement, i);
                // For columns id and name in handle 42, one scan stores "42:id" as 0 and "42:name"
                // as 1, so a later lookup of either name is a cache hit.
                _columnMap.put(statement + ":" + currentColumnName, i);

                if (currentColumnName.equals(name)) {
                    result = i;
                }
            }
            return result;
        }
        return -1;
    }

    public final String getColumnName(long statement, int position) {
        if (!hasOpenStatement(statement)) {
            throw new SQLException(Dictionary.getInstance().translate("cdd334d5-3c83-4eec-a84c-8d6436534d6a", "Nie udało się pobranie nazwy kolumny.", ContextType.Error));
        }
        return sqlite3ColumnName(statement, position);
    }

    public final int getColumnType(long statement, int position) {
        return sqlite3ColumnType(statement, position);
    }

    /**
     * The caller supplies the count and the handle is not checked against the registry. Each slot
     * holds the native type code, which can be compared with the constants above.
     */
    public final int[] getColumnTypes(long statement, int currentColumnCount) {
        int[] types = new int[currentColumnCount];
        for (int i = 0; i < currentColumnCount; i++) {
            int fildType = sqlite3ColumnType(statement, i);
            types[i] = fildType;
        }
        return types;
    }

    public final double getDoubleValue(long statement, int position) {
        return sqlite3GetDouble(statement, position);
    }

    public final int getIntValue(long statement, int position) {
        return sqlite3GetInt(statement, position);
    }

    /**
     * Only exactly 1 maps to true; 0, 2 and -1 all read as false.
     */
    public final boolean getBooleanValue(long statement, int position) {
        Integer result = sqlite3GetInt(statement, position);
        return (result == 1);
    }

    public final int getParameterCount(long statement) {
        if (hasOpenStatement(statement)) {
            return sqlite3ParameterCount(statement);
        }
        return -1;
    }

    /**
     * Returns 0 for an unregistered handle.
     */
    public final int getParameterIndex(long statement, String name) {
        if (hasOpenStatement(statement)) {
            return sqlite3ParameterIndex(statement, name);
        }
        return 0;
    }

    /**
     * Takes a zero-based position and passes position + 1, so position 0 asks for parameter 1. An
     * unregistered handle yields an empty string.
     */
    public final String getParameterName(long statement, int position) {
        if (hasOpenStatement(statement)) {
            return sqlite3ParameterName(statement, position + 1);
        }
        return "";
    }

    public final String getStringValue(long statement, int position) {
        return sqlite3GetString(statement, position);
    }

    public final String getVersionName() {
        return sqlite3GetVersion();
    }

    public final String getTableName(long statement) {
        if (!hasOpenStatement(statement)) {
            throw new SQLException(Dictionary.getInstance().translate("145ec6f9-49d8-456a-abb6-71579496c0a5", "Nie udało się pobieranie nazwy o tabeli.", ContextType.Error));
        }
        return sqlite3TableName(statement);
    }

    /**
     * Reads the type from the current row and dispatches on it, so the Java type of the result can
     * differ from row to row for the same column.
     */
    public final Object getValue(long statement, int position) {
        int sqLiteType = sqlite3ColumnType(statement, position);
        return getValue(statement, position, sqLiteType);
    }

    /**
     * The default branch always throws, so the final return only satisfies the compiler's return
     * check. An integer is an Integer when it fits in 32 bits, and a Long otherwise.
     */
    public final Object getValue(long statement, int position, int sqLiteType) {
        switch (sqLiteType) {
            case INTEGER:
                long longValue = sqlite3GetLong(statement, position);
                // For example, 7 survives the int cast and is returned as Integer 7, while
                // 3000000000 casts to -1294967296, fails the comparison and comes back as Long.
                return longValue == (int) longValue ? (Object) (int) longValue : (Object) longValue;
            case Real:
                return getDoubleValue(statement, position);
            case Text:
                return getStringValue(statement, position);
            case Blob:
                return getByteValue(statement, position);
            case Null:
                return null;
            default:
                throwException(Dictionary.getInstance().translate("7be43384-02ab-4df9-bc8f-728d25030875", "Unknown column type.", ContextType.Error));
        }
        return null;
    }

    /**
     * A handle counts as open from prepareStatement until closeStatement, close or the next open
     * removes it from the registry.
     */
    public boolean hasOpenStatement(long statement) {
        return (statement != 0) && _statementCache.containsKey(statement);
    }

    public boolean isNull(long statement, int position) {
        return sqlite3ColumnType(statement, position) == SQLite3.Null;
    }

    public final boolean isOpen() {
        return (_nativeHandle != 0L);
    }

    /**
     * The path given to the last open, whether or not the connection is still open.
     */
    public final String getPath() {
        return _path;
    }

    /**
     * Unlike executeStatement, this does not reset, so repeated calls walk the result rows. True
     * means a row is ready to read, false means the statement has finished, and any other step
     * result throws.
     */
    public final boolean nextStep(long statement) {
        int result = sqlite3Step(statement);
        if (!((result == _sqliteDone) || (result == _sqliteRow))) {
            String query = _statementCache.get(statement);
            throwException(Dictionary.getInstance().translate("fe7b847a-fab7-46c1-8a2b-bad44b59212a", "Nie udało się wykonanie kroku zapytania:\n" + query, ContextType.Error));
        }
        return result == _sqliteRow;
    }

    /**
     * The registry is emptied without finalizing, so handles from an earlier connection are simply
     * forgotten. The path is stored before opening, so getPath shows it even if opening fails.
     */
    public final void open(String instanceAlias) {
        _statementCache.clear();
        _path = instanceAlias;
        boolean result = sqlite3Open(instanceAlias);
        if (!result) {
            Logger.logMessage(Logger.LogType.Error, sqlite3Errmsg());
            throwException(Dictionary.getInstance().translate("a2975542-4364-40d8-86de-48bc2aa5abdf", "Nie można otworzyć bazy danych.", ContextType.Error));
        }
    }

    public final long prepareStatement(String query) {
        // Clearing before preparing keeps a stale cache entry from applying if the new statement
        // receives a handle value that was used earlier.
        _columnMap.clear();
        long statement = sqlite3Prepare(query);

        if (statement == 0)
            throwException("Nie udało się przygotowanie zapytania: " + query);
        // Only a nonzero handle reaches the registry, since a zero handle throws above.
        _statementCache.put(statement, query);
        return statement;
    }

    public final void resetStatement(long statement) {
        sqlite3Reset(statement);
    }

    public final void rollbackTransaction() {
        // Goes straight through execSql, so a failure propagates as execSql's logged exception
        // without an added translated message.
        execSql("ROLLBACK;");
    }
    // endregion

    private void throwException(String message) {
        // Appends the connection's latest native error text after a space and always throws.
        // android.database.SQLException is unchecked, so callers declare nothing, and code after
        // the call, such as the final return in getValue, is not reached.
        String realMessage = errorMessage();
        throw new SQLException(String.format("%s %s", message, realMessage));
    }

    // region Native
    private native boolean sqlite3Open(String instanceAlias);

    private native boolean sqlite3Close();

    private native void sqlite3Interrupt();

    /**
     * Returns 0 when preparation fails, which prepareStatement turns into an exception.
     */
    private native long sqlite3Prepare(String query);

    private native boolean sqlite3BindNull(long statement, int position);

    private native boolean sqlite3BindInt(long statement, int position, int intVal);

    private native boolean sqlite3BindDouble(long statement, int position, double floatVal);

    private native boolean sqlite3BindString(long statement, int position, String textVal);

    private native boolean sqlite3BindBlob(long statement, int position, byte[] byteVal, int byteOff, int byteLen);

    private native boolean sqlite3BindBlobString(long statement, int position, byte[] value, int byteOff, int byteLen);

    private native void sqlite3Reset(long statement);

    /**
     * Returns the raw step code, which callers compare with the 100 and 101 constants.
     */
    private native int sqlite3Step(long statement);

    private native void sqlite3Finalize(long statement);

    private native String sqlite3ColumnName(long statement, int position);

    private native String sqlite3AliasColumnName(long statement, int position);

    private native String sqlite3TableName(long statement);

    private native int sqlite3ColumnCount(long statement);

    private native int sqlite3ColumnType(long statement, int position);

    private native byte[] sqlite3GetBlob(long statement, int position);

    private native double sqlite3GetDouble(long statement, int position);

    private native int sqlite3GetInt(long statement, int position);

    /**
     * Reads a 64-bit value, so getValue can return large integers without truncation.
     */
    private native long sqlite3GetLong(long statement, int position);

    private native String sqlite3GetString(long statement, int position);

    private native int sqlite3ParameterCount(long statement);

    private native int sqlite3ParameterIndex(long statement, String name);

    /**
     * Receives a one-based parameter index, because getParameterName adds one.
     */
    private native String sqlite3ParameterName(long statement, int position);

// endregion

    private native String sqlite3Errmsg();

    private native String sqlite3GetVersion();

}
