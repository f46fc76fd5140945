/*
 * Holds a column's name, fixed at construction, and its settable position within a table.
 */
package ZallaTia.Data;

public class DataColumn {
    private final String _name;
    private int _index;

    public DataColumn(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }
}
