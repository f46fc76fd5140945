/*
 * Keeps a data set's tables in insertion order and finds them by name, matching a null name only
 * to a null name.
 */
package ZallaTia.Data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tables of a data set, told apart by name.
 */
public class DataTableCollection implements Iterable<DataTable> {
    private final DataSet _owner;
    private final List<DataTable> _tables = new ArrayList<>();

    public DataTableCollection(DataSet owner) {
        _owner = owner;
    }

    public void add(DataTable table) {
        _tables.add(table);
    }

    public boolean contains(DataTable table) {
        // Matches by name only, so a different table object with the same name counts as
        // contained.
        return getTable(table.getName()) != null;
    }

    public DataTable getTable(String name) {
        // Linear search; with duplicate names the table added first is returned.
        for (DataTable table : _tables)
            if (name == null ? table.getName() == null : name.equals(table.getName()))
                return table;
        return null;
    }

    public void clear() {
        _tables.clear();
    }

    @Override
    public Iterator<DataTable> iterator() {
        return _tables.iterator();
    }
}
