/*
 * Keeps a row when its mapped cell's text sorts after the filter value's text, ignoring case. A
 * null cell is rejected unless the base rules keep the row.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

public class IsGreaterThanFilter extends DataRowFilter {

    public IsGreaterThanFilter(String mapping, FilterValue value, String groupingLevelMapping) {
        super(mapping, value,groupingLevelMapping);
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean passes = super.passes(dataRow);

        if (!passes) {
            String filterString = getFilterValue().toString();

            Object cellValue = dataRow.getValueAsObject(getMapping());
            if (cellValue != null) {
                String nullSafeCellValue = cellValue.toString();
                if(nullSafeCellValue != null) {
                    // The comparison works on characters, not numbers, so "10" sorts before "9"
                    // and fails a filter of "9".
                    passes = nullSafeCellValue.compareToIgnoreCase(filterString) > 0;
                }
            }
        }

        return passes;
    }

    @Override
    protected void initialize() {
    }
}
