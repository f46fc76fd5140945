/*
 * Prepares the query's SQL on a native statement handle, binds parameters by name, and then hands
 * the handle to a reader, executes it once per value set, or reads one scalar. Each public method
 * holds the shared lock, and prepare first closes this command's earlier statement and reader.
 * executeDataReader moves the handle to the reader; the other two release it in finally through
 * closeCommand.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Data.DbType;
import ZallaTia.Data.IDataReader;
import ZallaTia.Data.SQLiteDataReader;
import ZallaTia.SQLite3.SQLite3;

import android.database.SQLException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one query on SQLite3. Parameters bind by name (with or without the @ prefix, any case);
 * those the SQL lacks are skipped. Values bind by their runtime type; DbType.Text turns numbers
 * into text. SQLite errors come out as LibraryException.
 */
public class DbCommand implements IDbCommand {
    private final SQLite3 _database;
    private final Object _sync;
    private DbExecuteQuery _query;
    /**
     * Native statement handle; 0 when the command holds none.
     */
    private long _statement;
    /**
     * Reader handed out last; closeCommand closes it too, so reusing the command ends that reader.
     */
    private SQLiteDataReader _reader;

    DbCommand(SQLite3 database, Object sync) {
        _database = database;
        _sync = sync;
    }

    public void setQuery(DbExecuteQuery query) {
        _query = query;
    }

    @Override
    public IDataReader executeDataReader() throws LibraryException {
        synchronized (_sync) {
            try {
                prepare();
                bind(0);
                _reader = new SQLiteDataReader(_database, _statement, _sync);
                // Ownership moves to the reader; zeroing keeps closeCommand from finalizing the
                // handle the reader still steps.
                _statement = 0;
                return _reader;
            } catch (SQLException e) {
                // Releases the half-prepared statement before reporting; the exception carries the
                // query template.
                closeCommand();
                throw new LibraryException(e.getMessage(), _query.getQueryTemplate(), e);
            }
        }
    }

    /**
     * Runs the statement once per value set of the query, at least once.
     */
    public void executeNonQuery() throws LibraryException {
        synchronized (_sync) {
            try {
                prepare();
                // Runs at least once, so a query without value sets still executes: a counter of 0
                // gives one run, 3 gives runs with value sets 0, 1 and 2.
                for (int i = 0; i < Math.max(1, _query.getParameterValueCounter()); i++) {
                    bind(i);
                    _database.executeStatement(_statement);
                }
            } catch (SQLException e) {
                throw new LibraryException(e.getMessage(), _query.getQueryTemplate(), e);
            } finally {
                closeCommand();
            }
        }
    }

    /**
     * The first column of the first row as SQLite returns it (Integer, Double, String, byte[]), or
     * null without a row.
     */
    public Object executeScalar() throws LibraryException {
        synchronized (_sync) {
            try {
                prepare();
                bind(0);
                // Only the first step is taken; any further rows are discarded when the statement
                // closes in finally.
                return _database.nextStep(_statement) ? _database.getValue(_statement, 0) : null;
            } catch (SQLException e) {
                throw new LibraryException(e.getMessage(), _query.getQueryTemplate(), e);
            } finally {
                closeCommand();
            }
        }
    }

    @Override
    public void closeCommand() {
        synchronized (_sync) {
            if (_reader != null)
                _reader.close();
            _reader = null;
            _database.closeStatement(_statement);
            _statement = 0;
        }
    }

    private void prepare() {
        closeCommand();
        _statement = _database.prepareStatement(_query.getQueryTemplate());
    }

    private static String key(String name) {
        // Strips one leading @, : or $ and lowercases, so "@UserId" and "userid" both give
        // "userid".
        return name.replaceFirst("^[@:$]", "").toLowerCase();
    }

    private void bind(int valueSet) {
        Map<String, Integer> positions = new HashMap<>();
        // Maps each named SQL parameter to its bind position under the normalized name; unnamed
        // ones are left out.
        for (int i = 0; i < _database.getParameterCount(_statement); i++) {
            String name = _database.getParameterName(_statement, i);
            // i + 1 turns the 0-based loop index into SQLite's 1-based position, and putIfAbsent
            // keeps the first position for a repeated name.
            if (name != null)
                positions.putIfAbsent(key(name), i + 1);
        }
        for (DbParameter parameter : _query.getParameterList()) {
            Integer position = parameter.getName() == null ? null : positions.get(key(parameter.getName()));
            // Parameters without a name or without a match in the SQL are skipped, and SQL
            // parameters with no value given are left unbound.
            if (position == null)
                continue;
            // A multi-value parameter gives the value of this set, or null past its list; a
            // single-value parameter gives the same value on every run.
            Object value = parameter instanceof DbParameterMultiValue
                    ? ((DbParameterMultiValue) parameter).getValueAt(valueSet)
                    : ((DbParameterSingleValue) parameter).getValue();
            bindValue(position, parameter.getType(), value);
        }
    }

    /**
     * Checks run top to bottom and the first match wins: null, Date, byte array, Boolean as 1 or
     * 0, BigDecimal typed Text as plain digits (1E+3 becomes "1000"), any non-number or Text-typed
     * value as its toString, Double, Float and BigDecimal as double, then integers as int.
     */
    private void bindValue(int position, DbType type, Object value) {
        // An integer binds as int only when it fits: the long 5000000000 has a different int
        // value, so it binds as the text "5000000000".
        if (value == null)
            _database.bindNullValue(_statement, position);
        else if (value instanceof Date)
            _database.bindDateTimeValue(_statement, position, (Date) value);
        else if (value instanceof byte[])
            _database.bindBlobValue(_statement, position, (byte[]) value, 0, ((byte[]) value).length);
        else if (value instanceof Boolean)
            _database.bindIntValue(_statement, position, (Boolean) value ? 1 : 0);
        else if (value instanceof BigDecimal && type == DbType.Text)
            _database.bindStringValue(_statement, position, ((BigDecimal) value).toPlainString());
        else if (!(value instanceof Number) || type == DbType.Text)
            _database.bindStringValue(_statement, position, value.toString());
        else if (value instanceof Double || value instanceof Float || value instanceof BigDecimal)
            _database.bindDoubleValue(_statement, position, ((Number) value).doubleValue());
        else if (((Number) value).longValue() == ((Number) value).intValue())
            _database.bindIntValue(_statement, position, ((Number) value).intValue());
        else
            _database.bindStringValue(_statement, position, value.toString());
    }
}
