/*
 * Steps a native SQLite statement handle row by row and reads the current row's columns through
 * SQLite3 calls. The constructor reads the column names once and builds a case-insensitive map
 * from name to position. read advances the statement and latches _isDone once a step reports no
 * row or fails, after which every read returns false. close zeroes the handle, which read then
 * also treats as finished.
 */
package ZallaTia.Data;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.SqlDateFormatter;
import ZallaTia.SQLite3.SQLite3;

import android.database.SQLException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the rows of a prepared, bound statement, which it owns and finalizes on close. Stepping and
 * closing hold the given lock, shared with the connection that made the statement.
 */
public class SQLiteDataReader implements IDataReader {
    private final SQLite3 _database;
    private final Object _sync;
    private final String[] _names;
    /**
     * CASE_INSENSITIVE_ORDER makes "ID" and "id" the same key.
     */
    private final Map<String, Integer> _ordinals = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * Native statement handle; 0 means closed.
     */
    private long _statement;
    /**
     * Set once stepping ends or fails and never cleared, so the reader cannot start over.
     */
    private boolean _isDone;

    public SQLiteDataReader(SQLite3 database, long statement, Object sync) {
        _database = database;
        _statement = statement;
        _sync = sync;
        // Math.max turns a negative column count into an empty name array.
        _names = new String[Math.max(database.getColumnCount(statement), 0)];
        for (int i = 0; i < _names.length; i++) {
            _names[i] = database.getAliasColumnName(statement, i);
            // Keeps the first position of a repeated name: for columns a and A the map holds a →
            // 0.
            if (!_ordinals.containsKey(_names[i]))
                _ordinals.put(_names[i], i);
        }
    }

    @Override
    public boolean read() throws LibraryException {
        synchronized (_sync) {
            if (_isDone || _statement == 0)
                return false;
            try {
                // nextStep returns true while a row is ready and false once the result is used up.
                _isDone = !_database.nextStep(_statement);
            } catch (SQLException e) {
                // Marks the reader done before rethrowing, so later reads return false instead of
                // stepping the failed statement again.
                _isDone = true;
                throw new LibraryException(e.getMessage(), null, e);
            }
            return !_isDone;
        }
    }

    @Override
    public boolean nextResult() throws LibraryException {
        // Steps the same statement as read; no further result set is opened.
        return read();
    }

    @Override
    public void close() {
        synchronized (_sync) {
            _database.closeStatement(_statement);
            // A zero handle makes read return false from now on.
            _statement = 0;
        }
    }

    /**
     * The first column of that name, matched regardless of case, or -1.
     */
    @Override
    public int getOrdinal(String columnName) {
        Integer ordinal = columnName == null ? null : _ordinals.get(columnName);
        return ordinal == null ? -1 : ordinal;
    }

    @Override
    public int getColumns(DataColumnCollection columns) {
        // Appends in column order without clearing the caller's collection first.
        for (String name : _names)
            columns.add(new DataColumn(name));
        return _names.length;
    }

    @Override
    public String getTableName() {
        return _database.getTableName(_statement);
    }

    @Override
    public Object[] getValues(int fieldCount) {
        // Reads positions 0 to fieldCount-1 of the current row; a count of 0 gives an empty array.
        Object[] values = new Object[fieldCount];
        for (int i = 0; i < fieldCount; i++)
            values[i] = getValue(i);
        return values;
    }

    @Override
    public boolean isDBNull(int ordinal) {
        return _database.isNull(_statement, ordinal);
    }

    @Override
    public Object getValue(int ordinal) {
        return _database.getValue(_statement, ordinal);
    }

    @Override
    public String getString(int ordinal) {
        return _database.getStringValue(_statement, ordinal);
    }

    @Override
    public int getInt32(int ordinal) {
        return _database.getIntValue(_statement, ordinal);
    }

    @Override
    public double getDouble(int ordinal) {
        return _database.getDoubleValue(_statement, ordinal);
    }

    @Override
    public float getFloat(int ordinal) {
        return (float) _database.getDoubleValue(_statement, ordinal);
    }

    @Override
    public BigDecimal getReal(int ordinal) {
        // Checks for NULL first, so NULL yields null rather than zero; BigDecimal.valueOf uses the
        // double's decimal string, so 0.1 stays 0.1.
        return isDBNull(ordinal) ? null : BigDecimal.valueOf(getDouble(ordinal));
    }

    @Override
    public boolean getBoolean(int ordinal) {
        return _database.getBooleanValue(_statement, ordinal);
    }

    @Override
    public Date getDateTime(int ordinal) throws LibraryException {
        String text = getString(ordinal);
        try {
            // NULL text gives null; other text goes to SqlDateFormatter, and any parse error
            // becomes a LibraryException carrying that text.
            return text == null ? null : SqlDateFormatter.parse(text);
        } catch (Exception e) {
            throw new LibraryException(e.getMessage(), text, e);
        }
    }

    @Override
    public byte[] getBytes(int ordinal) {
        return _database.getByteValue(_statement, ordinal);
    }
}
