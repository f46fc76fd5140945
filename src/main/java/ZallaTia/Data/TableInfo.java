/*
 * Builds a table description column by column, keeping names, types and primary-key names in
 * parallel lists, so column i and type i describe the same column.
 */
package ZallaTia.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * Columns of a database table in declaration order, with their types and primary key columns.
 */
public class TableInfo {
    private final String _name;
    private final DataColumnCollection _columns = new DataColumnCollection();
    private final List<DbType> _types = new ArrayList<>();
    private final List<String> _primaryKeys = new ArrayList<>();

    public TableInfo(String name) {
        _name = name;
    }

    public void addColumn(String name, DbType type, boolean isPrimaryKey) {
        _columns.add(new DataColumn(name));
        _types.add(type);
        // Key names keep the order in which their columns were added.
        if (isPrimaryKey)
            _primaryKeys.add(name);
    }

    public String getName() {
        return _name;
    }

    public DataColumnCollection getColumns() {
        return _columns;
    }

    public DbType getColumnType(int index) {
        // Throws IndexOutOfBoundsException for an index past the added columns.
        return _types.get(index);
    }

    public List<String> getPrimaryKeys() {
        return _primaryKeys;
    }
}
