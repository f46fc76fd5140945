/*
 * Callback told the name of the column whose row value changed.
 */
package ZallaTia.Data;

public interface IDataRowChanged {
    void changed(String columnName) throws Exception;
}
