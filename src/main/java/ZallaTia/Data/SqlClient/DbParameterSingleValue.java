/*
 * Parameter with one value, bound the same way on every run; the no-argument constructor leaves
 * name, type and value null.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Data.DbType;

public class DbParameterSingleValue extends DbParameter {
    private Object _value;

    public DbParameterSingleValue() {
    }

    public DbParameterSingleValue(String name, DbType type, Object value) {
        super(name, type);
        _value = value;
    }

    /**
     * Replaces the value.
     */
    @Override
    public void addValue(Object value) {
        _value = value;
    }

    public Object getValue() {
        return _value;
    }
}
