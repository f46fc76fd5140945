/*
 * Keeps a row when its mapped cell's text sorts at or after the filter value's text, ignoring
 * case. A null cell is rejected unless the base rules keep the row.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

public class IsGreaterThanOrEqualToFilter extends DataRowFilter {
    public IsGreaterThanOrEqualToFilter(String mapping, FilterValue value, String groupingLevelMapping) {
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
                    // Equality ignoring case counts, so "abc" passes a filter of "ABC". Numbers
                    // compare as text, so "100" fails a filter of "20".
                    passes = nullSafeCellValue.compareToIgnoreCase(filterString) >= 0;
                }
            }
        }

        return passes;
    }

    @Override
    protected void initialize() {
    }
}
