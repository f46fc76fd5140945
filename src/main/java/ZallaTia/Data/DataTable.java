/*
 * Holds a named table's columns and rows, appends each loaded row with the next item id, and
 * passes one row-change listener to every row.
 */
package ZallaTia.Data;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;

public class DataTable {
    private String _name;
    private DataColumnCollection _columns = new DataColumnCollection();
    private final DataRowCollection _rows = new DataRowCollection();
    private IDataRowChanged _dataRowChanged;
    /**
     * Item id counter: it starts at 0, grows by one per loaded row and is not reset in this class.
     */
    private int _nextItemId;

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public DataColumnCollection getColumns() {
        return _columns;
    }

    public DataRowCollection getRows() {
        return _rows;
    }

    public void loadColumns(DataColumnCollection columns) {
        _columns = columns;
    }

    /**
     * Adds a row holding the given array as is; rows get sequential item ids.
     */
    public void loadDataRow(Object[] values) throws LibraryException {
        if (values == null)
            throw new LibraryException(Dictionary.getInstance().translate("0166fede-1125-47ea-a1be-81cf62c9fcd4", "Wiersz danych nie może być nullem.", ContextType.Error));
        // Post-increment, so the first row gets id 0, the next 1, and so on.
        DataRow row = new DataRow(this, values, _nextItemId++);
        // Rows added later get the listener set before them; setDataRowChanged covers rows already
        // present.
        row.setDataRowChanged(_dataRowChanged);
        _rows.add(row);
    }

    public void setDataRowChanged(IDataRowChanged dataRowChanged) {
        _dataRowChanged = dataRowChanged;
        // Existing rows get the new listener too, so old and new rows report to the same one.
        for (DataRow row : _rows)
            row.setDataRowChanged(dataRowChanged);
    }
}
