package ZallaTia.Data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * All rows of a table in load order, plus the view left by the last filter or sort (all rows when
 * none is set).
 */
public class DataRowCollection extends ArrayList<DataRow> {
    private List<DataRow> _filteredRows;

    public Iterable<DataRow> filteredIterator() {
        return _filteredRows != null ? _filteredRows : this;
    }

    public Iterator<DataRow> fullIterator() {
        return iterator();
    }

    public void setFilteredRows(List<DataRow> rows) {
        _filteredRows = rows;
    }
}
