/*
 * Gives the base decision for every row filter: rows being edited, and rows whose grouping level
 * is above zero, are kept. A result of false tells the subclass to test the cell value itself.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

public abstract class DataRowFilter extends Filter<DataRow> {

    public DataRowFilter(String mapping, FilterValue value, String groupingLevelMapping) {
        super(mapping, value,groupingLevelMapping);
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        // editing rows always pass the filter
        if (dataRow.isEditing()) {
            return true;
        }

        boolean passes = false;
        if (_groupingLevelMapping != null) {
            Integer groupLevel = dataRow.getValueAsInt(_groupingLevelMapping);
            if (groupLevel != null && groupLevel > 0) {
                passes = true;
            }
        }

        return passes;
    }
}
