package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataTable;
import ZallaTia.Data.IDataReader;

/**
 * Runs queries on one database. Transactions nest: only the outermost begin and commit reach the
 * database, and a rollback at any depth rolls back the whole transaction once.
 */
public interface IDbConnector {
    void open() throws LibraryException;

    void close() throws LibraryException;

    ConnectionState getState();

    void beginTransaction(String transactionName);

    void commitTransaction();

    void rollbackTransaction();

    DbCommand getDbCommand() throws LibraryException;

    IDataReader executeReader(DbExecuteQuery query) throws LibraryException;

    IDataReader executeReader(String query) throws LibraryException;

    void executeNonQuery(DbExecuteQuery query) throws LibraryException;

    void executeNonQuery(String query) throws LibraryException;

    Object executeScalar(DbExecuteQuery query) throws LibraryException;

    Object executeScalar(String query) throws LibraryException;

    DataRow executeOneRow(DbExecuteQuery query) throws LibraryException;

    DataTable executeDataTable(DbExecuteQuery query) throws LibraryException;
}
