/*
 * Command that opens a reader on its query or releases its statement.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Data.IDataReader;

interface IDbCommand {
    IDataReader executeDataReader() throws LibraryException;

    void closeCommand();
}
