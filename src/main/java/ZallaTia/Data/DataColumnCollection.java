/*
 * Holds a table's columns in order and also keeps a name-to-position map, so columns can be found
 * by index or by name. Adding a column appends it, writes its list position into the column, and
 * records its name. Any removal that changes the list renumbers every column and rebuilds the map.
 * The other Collection methods delegate to the list.
 */
package ZallaTia.Data;

import ZallaTia.Common.Exception.LibraryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataColumnCollection implements Collection<DataColumn> {
    private final List<DataColumn> _columnList = new ArrayList<>();
    private final Map<String, Integer> _nameIndexMap = new HashMap<>();

    // region Public methods
    public final boolean add(DataColumn column) {
        boolean result = _columnList.add(column);
        // The index is written into the column itself and equals its list position; ArrayList.add
        // always returns true.
        column.setIndex(_columnList.size() - 1);
        addNameIndexItem(column);
        return result;
    }

    /**
     * Returns the result of the last add, so it is true for any non-empty input and false for an
     * empty one.
     */
    public final boolean addAll(Collection<? extends DataColumn> collection) {
        boolean result = false;

        for (DataColumn item : collection)
            result = add(item);

        return result;
    }

    private void addNameIndexItem(DataColumn column) {
        int index = column.getIndex();
        String name = column.getName();

        // A duplicate name overwrites the entry, so lookup by name finds the column added last
        // (or, after a rebuild, the one listed last).
        _nameIndexMap.put(name, index);
    }

    public final void clear() {
        _columnList.clear();
        _nameIndexMap.clear();
    }

    public final boolean contains(Object column) {
        return _columnList.contains(column);
    }

    public final boolean containsColumn(String name) {
        return _nameIndexMap.get(name) != null;
    }

    public final boolean containsAll(Collection<?> columnList) {
        return _columnList.containsAll(columnList);
    }

    /**
     * Zwraca DataColumn po jej indeksie
     */
    public final DataColumn get(int index) {
        return _columnList.get(index);
    }

    /**
     * Zwraca DataColumn po jej nazwie
     */
    public final DataColumn get(String columnName) throws LibraryException {
        // Returns null for an unknown name instead of throwing.
        DataColumn result = null;

        Integer index = _nameIndexMap.get(columnName);
        if (index != null)
            result = _columnList.get(index);

        return result;
    }

    public final boolean isEmpty() {
        return _columnList.isEmpty();
    }

    public final Iterator<DataColumn> iterator() {
        return _columnList.iterator();
    }

    public final boolean remove(Object column) {
        boolean result = _columnList.remove(column);
        if (result)
            rebuildIndexes();
        return result;
    }

    /**
     * Renumbers from zero after any removal: removing the first of [a, b, c] gives b index 0 and c
     * index 1, and the name map is rebuilt to match.
     */
    private void rebuildIndexes() {
        _nameIndexMap.clear();
        for (int i = 0; i < _columnList.size(); i++) {
            DataColumn column = _columnList.get(i);
            column.setIndex(i);
            addNameIndexItem(column);
        }
    }

    public final boolean removeAll(Collection<?> columnList) {
        boolean result = _columnList.removeAll(columnList);
        if (result)
            rebuildIndexes();
        return result;
    }

    public final boolean retainAll(Collection<?> columnList) {
        boolean result = _columnList.retainAll(columnList);
        if (result)
            rebuildIndexes();
        return result;
    }

    public final int size() {
        return _columnList.size();
    }

    public final Object[] toArray() {
        return _columnList.toArray();
    }

    public final <T> T[] toArray(T[] columnList) {
        return _columnList.toArray(columnList);
    }
    // endregion
}
