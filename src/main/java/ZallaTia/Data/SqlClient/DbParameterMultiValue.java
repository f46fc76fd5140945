/*
 * Parameter holding one value per run; DbCommand binds the value at the current set index, so list
 * order is run order.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Data.DbType;

import java.util.ArrayList;
import java.util.List;

public class DbParameterMultiValue extends DbParameter {
    private final List<Object> _valueList = new ArrayList<>();

    public DbParameterMultiValue(String name, DbType type) {
        super(name, type);
    }

    @Override
    public void addValue(Object value) {
        _valueList.add(value);
    }

    public List<Object> getValueList() {
        return _valueList;
    }

    /**
     * Null past the last value.
     */
    public Object getValueAt(int index) {
        // Null lets a shorter list bind NULL for the later sets.
        return index < _valueList.size() ? _valueList.get(index) : null;
    }
}
