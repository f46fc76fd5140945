/*
 * Runs a command's data reader and copies its result into a DataTable, either a fresh one that is
 * added to a DataSet or one the caller supplies. Both fill methods execute the command, reject a
 * null reader, pass it to readTable and close the command in a finally block, whether or not
 * reading succeeds. readTable sets the table name, loads the columns and then loads the rows, and
 * returns the number of rows loaded.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Data.DataColumnCollection;
import ZallaTia.Data.DataSet;
import ZallaTia.Data.DataTable;
import ZallaTia.Data.IDataReader;

class DataAdapter {
    /**
     * Set once in the constructor, never null, and used by every fill call.
     */
    private final IDbCommand _command;

    DataAdapter(IDbCommand command) throws LibraryException {
        if (command == null)
            throw new LibraryException(Dictionary.getInstance().translate("8f8a4341-4a6c-4327-b8ee-9f39fabcb511","Polecenie do wykonania nie może być nullem.", ContextType.Error));
        _command=command;
    }

    /**
     * Returns the row count. The new table is added only after all rows are read, so a failure
     * leaves the data set unchanged.
     */
    int fill(DataSet dataSet) throws LibraryException{
        if (dataSet == null)
            throw new LibraryException(Dictionary.getInstance().translate("8f57297c-3523-41b1-ad30-443569c200f6","Data set nie może być nullem.", ContextType.Error));
        int result;
        try {
            IDataReader dataReader=_command.executeDataReader();
            if (dataReader == null)
                throw new LibraryException(Dictionary.getInstance().translate("c806041e-4bfa-466e-94c1-f2926ee2a3b0","Data reader nie może być nullem.", ContextType.Error));
            DataTable dataTable=new DataTable();
            result=readTable(dataReader,dataTable);
            dataSet.addTable(dataTable);
        }
        finally {
            _command.closeCommand();
        }
        return result;
    }

    /**
     * Loads rows into the caller's table, keeping any name the table already has.
     */
    int fill(DataTable dataTable) throws LibraryException{
        if (dataTable == null)
            throw new LibraryException(Dictionary.getInstance().translate("5cbfa164-757b-4c4d-bc58-fa1d8a6b2652","Tabela danych nie może być nullem.", ContextType.Error));
        try {
            IDataReader dataReader=_command.executeDataReader();
            if (dataReader == null)
                throw new LibraryException(Dictionary.getInstance().translate("c806041e-4bfa-466e-94c1-f2926ee2a3b0","Data reader nie może być nullem.", ContextType.Error));
            return readTable(dataReader,dataTable);
        }
        finally {
            _command.closeCommand();
        }
    }

    /**
     * The count returned by getColumns becomes the number of values read for each row.
     */
    private int readColumns(IDataReader dataReader, DataTable dataTable) throws LibraryException{
        DataColumnCollection columns=new DataColumnCollection();
        int result=dataReader.getColumns(columns);
        dataTable.loadColumns(columns);
        return result;
    }

    private int readTable(IDataReader dataReader, DataTable dataTable) throws LibraryException{
        readTableName(dataReader,dataTable);
        int columnCount=readColumns(dataReader,dataTable);
        int rowCount=0;
        // If the first read finds nothing, the result is 0. Otherwise one row is loaded per pass
        // while nextResult returns true: read true, then nextResult true and then false, gives 2
        // rows.
        if (dataReader.read()) {
            do {
                readTableRow(dataReader, dataTable, columnCount);
                rowCount++;
            }
            while (dataReader.nextResult());
        }
        return rowCount;
    }

    private void readTableName(IDataReader dataReader, DataTable dataTable){
        String tableName=dataTable.getName();
        // A name the caller set is kept. Only a null or empty name is replaced by the reader's
        // table name.
        if (tableName == null || tableName.equals(""))
            dataTable.setName(dataReader.getTableName());
    }

    private void readTableRow(IDataReader dataReader, DataTable dataTable, int fieldCount) throws LibraryException{
        dataTable.loadDataRow(dataReader.getValues(fieldCount));
    }
}
