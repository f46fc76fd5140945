/*
 * Gives a table of data, its total row count and its specification.
 */
package ZallaTia.Data;

public interface IData {
    DataTable getData();

    int totalRowCount();

    DataSpecification getSpecification();

    void setSpecification(DataSpecification specification);
}
