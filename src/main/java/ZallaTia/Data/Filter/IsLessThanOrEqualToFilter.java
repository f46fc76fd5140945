/*
 * Keeps a row when its mapped cell's text sorts at or before the filter value's text, ignoring
 * case. A null cell is rejected unless the base rules keep the row.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

public class IsLessThanOrEqualToFilter extends DataRowFilter {

    public IsLessThanOrEqualToFilter(String mapping, FilterValue value, String groupingLevelMapping) {
        super(mapping,value,groupingLevelMapping);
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
                    // "Zeta" passes a filter of "zeta" because case is ignored, while "2" sorts
                    // after "10" as text and fails it.
                    passes = nullSafeCellValue.compareToIgnoreCase(filterString) <= 0;
                }
            }
        }

        return passes;
    }

    @Override
    protected void initialize() {
    }
}
