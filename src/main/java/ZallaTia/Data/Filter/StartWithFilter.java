/*
 * Keeps a row when its mapped cell's text begins with the filter value, ignoring case and treating
 * the value literally. A null cell is rejected unless the base rules keep the row.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StartWithFilter extends DataRowFilter {

    private Matcher _compiledMatcher;

    public StartWithFilter(String mapping, FilterValue value, String groupingLevelMapping) {
        super(mapping, value,groupingLevelMapping);
    }

    @Override
    protected void initialize(){
        // The leading "^" anchors the quoted value at the start, so "abc" matches "ABCdef" but not
        // "xabc", and a value such as "(1" is matched as plain text.
        _compiledMatcher = Pattern.compile(
                "^" + Pattern.quote(getFilterValue().toString()),
                Pattern.CASE_INSENSITIVE
        ).matcher("");
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean passes = super.passes(dataRow);

        if(!passes) {
            Object cellValue = dataRow.getValueAsObject(getMapping());
            if(cellValue != null) {
                String nullSafeCellValue = cellValue.toString();

                if(nullSafeCellValue != null) {
                    passes = (_compiledMatcher.reset(nullSafeCellValue)).find();
                }
            }
        }

        return passes;
    }
}
