/*
 * Opens or closes a database, reports its state, drives transactions and makes commands for it.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Exception.LibraryException;

interface IDbConnection {
    void open() throws LibraryException;

    void close() throws LibraryException;

    ConnectionState getState();

    void beginTransaction();

    void commitTransaction();

    void rollbackTransaction();

    IDbCommand createCommand();
}
