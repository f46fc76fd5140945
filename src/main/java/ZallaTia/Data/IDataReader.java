package ZallaTia.Data;

import ZallaTia.Common.Exception.LibraryException;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Forward-only reader over the rows of one query. read() and nextResult() both step to the next
 * row and tell whether there is one. Columns are read by index.
 */
public interface IDataReader {
    boolean read() throws LibraryException;

    boolean nextResult() throws LibraryException;

    void close();

    int getOrdinal(String columnName);

    int getColumns(DataColumnCollection columns);

    String getTableName();

    Object[] getValues(int fieldCount);

    boolean isDBNull(int ordinal);

    Object getValue(int ordinal);

    String getString(int ordinal);

    int getInt32(int ordinal);

    double getDouble(int ordinal);

    float getFloat(int ordinal);

    BigDecimal getReal(int ordinal);

    boolean getBoolean(int ordinal);

    Date getDateTime(int ordinal) throws LibraryException;

    byte[] getBytes(int ordinal);
}
