/*
 * Named, typed query parameter whose direction defaults to Input; subclasses decide how addValue
 * stores a value, either replacing one value or growing a list.
 */
package ZallaTia.Data.SqlClient;

import ZallaTia.Data.DbType;

public abstract class DbParameter {
    private String _name;
    private DbType _type;
    /**
     * Input is the only direction the enum defines.
     */
    private ParameterDirection _direction = ParameterDirection.Input;

    protected DbParameter() {
    }

    protected DbParameter(String name, DbType type) {
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public DbType getType() {
        return _type;
    }

    public void setType(DbType type) {
        _type = type;
    }

    public ParameterDirection getDirection() {
        return _direction;
    }

    public void setDirection(ParameterDirection direction) {
        _direction = direction;
    }

    public abstract void addValue(Object value);
}
