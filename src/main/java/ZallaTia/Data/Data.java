/*
 * Wraps a DataTable together with a specification that is set later.
 */
package ZallaTia.Data;

public class Data implements IData {
    private final DataTable _data;
    /**
     * Null until setSpecification is called.
     */
    private DataSpecification _specification;

    public Data(DataTable data) {
        _data = data;
    }

    @Override
    public DataTable getData() {
        return _data;
    }

    @Override
    public int totalRowCount() {
        // A null table counts as zero rows instead of throwing.
        return _data == null ? 0 : _data.getRows().size();
    }

    @Override
    public DataSpecification getSpecification() {
        return _specification;
    }

    @Override
    public void setSpecification(DataSpecification specification) {
        _specification = specification;
    }
}
