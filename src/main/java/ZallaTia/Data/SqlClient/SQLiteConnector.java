/*
 * Turns query objects and raw SQL strings into DbCommand calls on a connection that wraps the
 * shared SQLite3 instance. String overloads wrap the SQL in a single query with no parameters.
 * Every path goes through createCommand, which rejects a null query or template. executeDataTable
 * fills a new table through a DataAdapter while holding the lock, and executeOneRow reads that
 * whole table and keeps its first row.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.Logger;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataTable;
import ZallaTia.Data.IDataReader;
import ZallaTia.SQLite3.SQLite3;

import android.database.SQLException;

/**
 * Connector over the process-wide SQLite3 connection. Every call holds the shared lock, so writes
 * from the database thread and reads from the UI thread never overlap.
 */
public class SQLiteConnector extends DbConnector {

    public SQLiteConnector(DbCredentials credentials) throws LibraryException {
        super(new Connection(credentials));
    }

    @Override
    public IDataReader executeReader(DbExecuteQuery query) throws LibraryException {
        // The returned reader keeps the statement open until it is closed or the command is
        // reused.
        return createCommand(query).executeDataReader();
    }

    @Override
    public IDataReader executeReader(String query) throws LibraryException {
        return executeReader(toQuery(query));
    }

    @Override
    public void executeNonQuery(DbExecuteQuery query) throws LibraryException {
        createCommand(query).executeNonQuery();
    }

    @Override
    public void executeNonQuery(String query) throws LibraryException {
        executeNonQuery(toQuery(query));
    }

    @Override
    public Object executeScalar(DbExecuteQuery query) throws LibraryException {
        return createCommand(query).executeScalar();
    }

    @Override
    public Object executeScalar(String query) throws LibraryException {
        return executeScalar(toQuery(query));
    }

    /**
     * The first row, or null when the query returns none.
     */
    @Override
    public DataRow executeOneRow(DbExecuteQuery query) throws LibraryException {
        // Reads every row into a table, then keeps only the first.
        DataTable table = executeDataTable(query);
        return table.getRows().isEmpty() ? null : table.getRows().get(0);
    }

    @Override
    public DataTable executeDataTable(DbExecuteQuery query) throws LibraryException {
        DataTable table = new DataTable();
        // The lock spans command creation and the fill, so no other locked call runs statements in
        // between.
        synchronized (_sync) {
            new DataAdapter(createCommand(query)).fill(table);
        }
        return table;
    }

    private DbCommand createCommand(DbExecuteQuery query) throws LibraryException {
        if (query == null || query.getQueryTemplate() == null)
            throw new LibraryException(Dictionary.getInstance().translate("27076d7e-8b15-408a-8ef2-4b85de607431", "Zapytanie do wykonania nie może być nullem.", ContextType.Error));
        DbCommand command = getDbCommand();
        command.setQuery(query);
        return command;
    }

    private static DbExecuteQuery toQuery(String sql) {
        // The wrapper has no parameters, so any placeholders in the SQL stay unbound.
        DbExecuteSingleQuery query = new DbExecuteSingleQuery();
        query.setQueryTemplate(sql);
        return query;
    }

    /**
     * The connection is SQLite3 itself, so the transaction depth is one for the process. Only the
     * outermost begin and commit reach SQLite; a rollback at any depth rolls back once. Opening
     * while SQLite3 is open on another file closes it first, as close does.
     */
    private static final class Connection implements IDbConnection {
        /**
         * Static, like the single SQLite3 instance, so every Connection shares one depth; close
         * and rollback reset it to 0.
         */
        private static int _transactionDepth;
        private final SQLite3 _database = SQLite3.getInstance();
        private final String _path;

        Connection(DbCredentials credentials) {
            _path = credentials.getDatabasePath();
        }

        @Override
        public void open() throws LibraryException {
            try {
                // Another file is open: it is closed first, which also resets the depth, then this
                // path is opened.
                if (_database.isOpen() && !_path.equals(_database.getPath()))
                    close();
                if (!_database.isOpen())
                    _database.open(_path);
            } catch (SQLException e) {
                throw new LibraryException(e.getMessage(), _path, e);
            }
        }

        @Override
        public void close() throws LibraryException {
            // Reset before closing, so an open transaction is forgotten even when the close fails.
            _transactionDepth = 0;
            if (_database.isOpen() && !_database.close())
                throw new LibraryException(Dictionary.getInstance().translate("d951494b-a7a2-40b2-8a70-befde41ad14b", "Nie można zamknąć bazy danych: ", ContextType.Error) + _database.errorMessage());
        }

        @Override
        public ConnectionState getState() {
            return _database.isOpen() ? ConnectionState.Open : ConnectionState.Closed;
        }

        @Override
        public void beginTransaction() {
            // Only the outermost begin reaches SQLite: going from 0 to 1 begins, from 1 to 2 only
            // counts.
            if (_transactionDepth == 0)
                _database.beginTransaction(_path);
            _transactionDepth++;
        }

        @Override
        public void commitTransaction() {
            // Only the commit leaving depth 1 reaches SQLite: begin, begin, commit, commit commits
            // once, at the end.
            if (_transactionDepth == 1)
                _database.commitTransaction();
            // Extra commits at depth 0 change nothing.
            if (_transactionDepth > 0)
                _transactionDepth--;
        }

        @Override
        public void rollbackTransaction() {
            if (_transactionDepth == 0)
                return;
            // Depth is zeroed before the rollback, so later commits of outer levels do nothing,
            // and a failed rollback is only logged, not thrown.
            _transactionDepth = 0;
            try {
                _database.rollbackTransaction();
            } catch (SQLException e) {
                Logger.logMessage(Logger.LogType.Error, "Wycofanie transakcji nie powiodło się: " + e.getMessage());
            }
        }

        @Override
        public IDbCommand createCommand() {
            // Each command gets the same SQLite3 instance and lock object.
            return new DbCommand(_database, _sync);
        }
    }
}
