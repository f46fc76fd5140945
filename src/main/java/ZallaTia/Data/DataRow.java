/*
 * Holds one table row as an Object array indexed by column position in the owning table's
 * DataColumnCollection. Name-based accessors resolve a name to that position through the table's
 * columns and then read or write the array. Typed getters cast or convert the stored object.
 * setValue writes the slot and then notifies an optional change listener with the column name. Row
 * equality depends only on the item id.
 */
package ZallaTia.Data;

import ZallaTia.Common.Exception.LibraryException;

import java.math.BigDecimal;

public class DataRow {
    /**
     * Stored as passed to the constructor, so the caller's array is shared; getContentCopy returns
     * a separate shallow copy.
     */
    private final Object[] _content;
    private final DataTable _table;
    private boolean _isEditing = false;
    private IDataRowChanged _dataRowChanged;
    /**
     * The only value used by equals and hashCode.
     */
    private final int _itemId;

    // region Constructors
    public DataRow(DataTable dataTable, Object[] content, int itemId) {
        this._table = dataTable;
        this._content = content;
        this._itemId = itemId;
    }

    public int getItemId() {
        return _itemId;
    }
    // endregion

    // region Private members
    public final String getColumnName(int columnIndex) {
        return _table.getColumns().get(columnIndex).getName();
    }

    /**
     * Counts the stored values, not the table's columns.
     */
    public final int getColumnCount() {
        return _content.length;
    }

    /**
     * Returns -1 for an unknown name; getValue's bounds check turns that into null, so the
     * name-based getters built on it return null for missing columns.
     */
    private int getColumnId(String columnName) throws LibraryException {
        int result = -1;
        DataColumnCollection columns = _table.getColumns();

        if (columns.containsColumn(columnName))
            result = columns.get(columnName).getIndex();

        return result;
    }
    // endregion

    // region Public methods
    public final DataTable getTable() {
        return _table;
    }

    private Object getValue(DataColumn column) {
        return getValue(column.getIndex());
    }

    private Object getValue(int columnIndex) {
        Object result = null;

        if (columnIndex < this._content.length && columnIndex >= 0)
            result = this._content[columnIndex];

        return result;
    }

    /**
     * Reads the array directly, so an out-of-range index throws, unlike the name overload, which
     * yields null for an unknown column.
     */
    public final byte[] getValueAsBlob(int columnIndex) {
        return (byte[]) _content[columnIndex];
    }

    public final byte[] getValueAsBlob(String columnName) throws LibraryException {
        return (byte[]) getValue(getColumnId(columnName));
    }

    /**
     * Numbers count as true only when their truncated int is 1: 1.9 gives true, while 2.0 and 0.5
     * give false. A null value reaches the Integer branch and returns null; any other type is cast
     * to Integer.
     */
    public Boolean getValueAsBoolean(int columnIndex) {
        Object value = getValueAsObject(columnIndex);

        if (value instanceof Boolean)
            return (Boolean) value;

        if (value instanceof Float) {
            Float temp = (Float) value;

            if (temp != null) {
                return temp.intValue() == 1;
            }
        } else if (value instanceof Double) {
            Double temp = (Double) value;

            if (temp != null) {
                return temp.intValue() == 1;
            }
        } else {
            Integer temp = (Integer) value;

            if (temp != null) {
                return temp.intValue() == 1;
            }
        }
        return null;
    }

    /**
     * Same conversion as the index overload, with the value found by name; an unknown column gives
     * null.
     */
    public Boolean getValueAsBoolean(String columnName) throws LibraryException {
        Object value = getValueAsObject(columnName);

        if (value instanceof Boolean)
            return (Boolean) value;

        if (value instanceof Float) {
            Float temp = (Float) value;

            if (temp != null) {
                return temp.intValue() == 1;
            }
        } else if (value instanceof Double) {
            Double temp = (Double) value;

            if (temp != null) {
                return temp.intValue() == 1;
            }
        } else {
            Integer temp = (Integer) value;

            if (temp != null) {
                return temp.intValue() == 1;
            }
        }
        return null;
    }

    /**
     * Stara funkcjonalność pobierająca liczby typu float - obecnie przeniesiona na double.
     */
    @Deprecated
    public final Float getValueAsFloat(int columnIndex) {
        return (Float) getValueAsObject(columnIndex);
    }

    @SuppressWarnings("Duplicates")
    /**
     * Stara funkcjonalność pobierająca liczby typu float - obecnie przeniesiona na double.
     *
     */
    @Deprecated
    public final Float getValueAsFloat(String columnName) throws NumberFormatException, LibraryException {
        return (Float) getValueAsObject(columnName);
    }

    public final Double getValueAsDouble(int columnIndex) {
        return (Double) getValueAsObject(columnIndex);
    }

    @SuppressWarnings("Duplicates")
    public final Double getValueAsDouble(String columnName) throws NumberFormatException, LibraryException {
        // Any non-Double value, including null or a missing column, gives 0.0, whereas the index
        // overload returns null for a null value.
        Object value = getValueAsObject(columnName);

        if (value instanceof Double)
            return (Double) value;

        return 0.0;
    }

    public final BigDecimal getValueAsReal(int columnIndex) {
        // BigDecimal.valueOf uses the shortest decimal form of the double, so 0.1 stays
        // 0.1.
        Double result = (Double) getValueAsObject(columnIndex);

        //TODO: należy poddać rozważeniu zamianę na Float.NaN.
        return result == null ? null: BigDecimal.valueOf(result);
    }

    public final BigDecimal getValueAsBigDecimal(String columnName) throws NumberFormatException, LibraryException {
        // Null stays null; otherwise the double is converted through its shortest decimal form, as
        // in getValueAsReal.
        Double result = (Double) getValueAsObject(columnName);

        //TODO: należy poddać rozważeniu zamianę na Float.NaN.
        return result == null ? null: BigDecimal.valueOf(result);
    }

    public final Integer getValueAsInt(int columnIndex) {
        return (Integer) getValueAsObject(columnIndex);
    }

    public final Integer getValueAsInt(String columnName) throws NumberFormatException, LibraryException {
        return (Integer) getValueAsObject(columnName);
    }

    public final Object getValueAsObject(DataColumn column) {
        return getValue(column);
    }

    public final Object getValueAsObject(int columnIndex) {
        return getValue(columnIndex);
    }

    public final Object getValueAsObject(String columnName) throws LibraryException {
        return getValue(getColumnId(columnName));
    }

    public final String getValueAsString(int columnIndex) {
        // Indexes the array directly, so an invalid index throws instead of returning null.
        Object temp = this._content[columnIndex];

        if (temp != null)
            return temp.toString();

        return null;
    }

    public final String getValueAsString(String columnName) throws LibraryException {
        return getValueAsString(this._table.getColumns().get(columnName).getIndex());
    }

    public final void setValue(DataColumn column, Object value) throws Exception {
        setValue(column.getIndex(), value);
    }

    /**
     * The value is stored before the listener receives the column name, so a listener reading the
     * row sees the new value.
     */
    public final void setValue(int index, Object value) throws Exception {
        this._content[index] = value;
        if (_dataRowChanged != null)
            _dataRowChanged.changed(getColumnName(index));
    }

    public final void setValue(String columnName, Object value) throws Exception {
        // An unknown name yields index -1, which the array write in the index overload rejects.
        int index = getColumnId(columnName);
        setValue(index, value);
    }

    public void setDataRowChanged(IDataRowChanged dataRowChanged) {
        _dataRowChanged = dataRowChanged;
    }
    // endregion

    @Override
    public boolean equals(Object obj) {
        // Rows compare equal whenever their item ids match, regardless of table or content;
        // hashCode returns the same id to stay consistent with this.
        if (!(obj instanceof DataRow))
            return false;
        DataRow objItem = (DataRow) obj;
        return objItem._itemId == _itemId;
    }

    @Override
    public int hashCode() {
        return _itemId;
    }

    public boolean containsColumn(String columnName) throws LibraryException {
        boolean result = false;
        int id = getColumnId(columnName);

        //Jeśli zwrócone zostanie -1 to nie ma szans aby kolumna o takiej nazwie istniała
        if (id != -1)
            result = true;

        return result;
    }

    public boolean isEditing() {
        return _isEditing;
    }

    public void setEditing(boolean isEditing) {
        this._isEditing = isEditing;
    }

    public Object[] getContentCopy() {
        int len = _content.length;
        // Creates a new array of the same length; the elements themselves are shared, not cloned.
        Object[] target = new Object[len];
        System.arraycopy(_content, 0, target, 0, len);
        return target;
    }
}
