/*
 * Keeps a row when its mapped cell's text sorts before the filter value's text, ignoring case. A
 * null cell is rejected unless the base rules keep the row.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

public class IsLessThanFilter extends DataRowFilter {

    public IsLessThanFilter(String mapping, FilterValue value, String groupingLevelMapping) {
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
                    // Compared as text, so "10" passes a filter of "9", while "9" fails a filter
                    // of "10".
                    passes = nullSafeCellValue.compareToIgnoreCase(filterString) < 0;
                }
            }
        }

        return passes;
    }

    @Override
    protected void initialize() {
    }
}
