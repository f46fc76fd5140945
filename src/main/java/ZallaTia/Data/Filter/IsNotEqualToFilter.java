/*
 * Keeps a row when its mapped cell's text differs from the filter value's text, ignoring case.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsNotEqualToFilter extends DataRowFilter {

    private Matcher _compiledMatcher;

    public IsNotEqualToFilter(String mapping, FilterValue value, String groupingLevelMapping) {
        super(mapping, value,groupingLevelMapping);
    }

    @Override
    protected void initialize() {
        // The anchored whole-string match is negated in passes, so against a filter of "yes",
        // "Yes!" is kept and "YES" is not.
        _compiledMatcher = Pattern.compile(
                "^" + Pattern.quote(getFilterValue().toString()) + "$",
                Pattern.CASE_INSENSITIVE
        ).matcher("");
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean passes = super.passes(dataRow);

        if (!passes) {
            // A null cell leaves passes false, so rows with no value are dropped even though they
            // do not equal the filter value.
            Object cellValue = dataRow.getValueAsObject(getMapping());
            if (cellValue != null) {
                String nullSafeCellValue = cellValue.toString();
                if(nullSafeCellValue != null) {
                    passes = !((_compiledMatcher.reset(nullSafeCellValue)).find());
                }
            }
        }

        return passes;
    }
}
