package ZallaTia.SQLite3;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Data.DbType;
import ZallaTia.Data.TableInfo;

import android.database.SQLException;

/**
 * Reads a table's columns, declared types and primary key from the database.
 */
public class DataTableInfo {
    private final SQLite3 _database;

    public DataTableInfo(SQLite3 database) {
        _database = database;
    }

    public TableInfo getTableInfo(String tableName) throws LibraryException {
        TableInfo tableInfo = new TableInfo(tableName);
        long statement = 0;
        try {
            // cid order keeps the declaration order. pk is 0 outside the key and the column's
            // 1-based key position inside it, hence the > 0 test.
            statement = _database.prepareStatement("SELECT name, type, pk FROM pragma_table_info(?) ORDER BY cid");
            _database.bindStringValue(statement, 1, tableName);
            while (_database.nextStep(statement))
                tableInfo.addColumn(_database.getStringValue(statement, 0), DbType.getType(_database.getStringValue(statement, 1).toUpperCase()), _database.getIntValue(statement, 2) > 0);
        } catch (SQLException e) {
            throw new LibraryException(e.getMessage(), tableName, e);
        } finally {
            _database.closeStatement(statement);
        }
        if (tableInfo.getColumns().isEmpty())
            throw new LibraryException(String.format(Dictionary.getInstance().translate("61a79292-6f34-4278-a93e-c7a223d57a9d", "Brak tabeli %s w bazie danych.", ContextType.Error), tableName));
        return tableInfo;
    }
}
