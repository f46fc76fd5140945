/*
 * Keeps a row when its mapped cell's text ends with the filter value, ignoring case. A null cell
 * is rejected unless the base rules keep the row.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EndsWithFilter extends DataRowFilter {
    private Matcher _compiledMatcher;

    public EndsWithFilter(String mapping, FilterValue value, String groupingLevelMapping) {
        super(mapping, value,groupingLevelMapping);
    }

    @Override
    protected void initialize() {
        String quotedFilterValue = Pattern.quote(getFilterValue().toString());

        // The trailing "$" anchors the quoted value at the end, so a filter of "son" matches
        // "JACKSON" but not "Sonny".
        String rePattern = new StringBuilder(quotedFilterValue).append("$").toString();

        _compiledMatcher = Pattern.compile(rePattern, Pattern.CASE_INSENSITIVE).matcher("");
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean passes = super.passes(dataRow);

        if (!passes) {
            Object cellValue = dataRow.getValueAsObject(getMapping());
            if (cellValue != null) {
                String nullSafeCellValue = cellValue.toString();
                if (nullSafeCellValue != null) {
                    passes = (_compiledMatcher.reset(nullSafeCellValue)).find();
                }
            }
        }

        return passes;
    }
}
