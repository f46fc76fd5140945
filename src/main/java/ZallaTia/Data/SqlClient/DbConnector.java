/*
 * Wraps an IDbConnection and forwards open, close, transaction and command-creation calls to it.
 * Every call except getState holds _sync, a static lock shared by all DbConnector instances, so
 * those calls run one at a time across every connector.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

abstract class DbConnector implements IDbConnector{
    protected static final Object _sync = new Object();
    /**
     * Stays null after the protected no-argument constructor until a subclass assigns it, and
     * every forwarding method dereferences it.
     */
    protected IDbConnection _dbConnection;

    protected DbConnector() { }

    DbConnector(IDbConnection dbConnection) throws LibraryException {
        if (dbConnection == null)
            throw new LibraryException(Dictionary.getInstance().translate("2efa1746-f79f-40c4-aec8-43530dcbd167","Połączenie z bazą danych nie może być nullem.", ContextType.Error));
        _dbConnection = dbConnection;
    }

    @Override
    public void beginTransaction(String transactionName) {
        synchronized (_sync) {
            _dbConnection.beginTransaction();
        }
    }

    @Override
    public void close() throws LibraryException {
        synchronized (_sync) {
            _dbConnection.close();
        }
    }

    @Override
    public void commitTransaction(){
        synchronized (_sync) {
            _dbConnection.commitTransaction();
        }
    }

    @Override
    public DbCommand getDbCommand() throws LibraryException {
        synchronized (_sync) {
            // The cast requires createCommand to return a DbCommand; any other IDbCommand raises
            // ClassCastException.
            return (DbCommand) _dbConnection.createCommand();
        }
    }

    @Override
    public ConnectionState getState(){
        // Read without taking the lock.
        return _dbConnection.getState();
    }

    @Override
    public void open() throws LibraryException {
        synchronized (_sync) {
            _dbConnection.open();
        }
    }

    @Override
    public void rollbackTransaction(){
        synchronized (_sync){
            _dbConnection.rollbackTransaction();
        }
    }
}
