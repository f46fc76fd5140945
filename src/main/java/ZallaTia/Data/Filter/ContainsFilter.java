/*
 * Keeps a row when the filter value occurs as a case-insensitive literal substring in one cell, or
 * in any chosen column when the mapping is "__allColumns". The matcher built in initialize is
 * reset and reused for every cell.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContainsFilter extends DataRowFilter {
    /**
     * This field has no initializer, so the value set by initialize (which runs from the Filter
     * constructor, before this class's field initializers) is not overwritten.
     */
    private Matcher _compiledMatcher;
    /**
     * Column indexes checked in all-columns mode; it is filled only after initialize has already
     * run.
     */
    private final List<Integer> _filterColumns = new ArrayList<Integer>();

    public ContainsFilter(String mapping, FilterValue value, List<Integer> filterColumns, String groupingLevelMapping) {
        super(mapping, value,groupingLevelMapping);
        _filterColumns.addAll(filterColumns);
    }

    public boolean compareAllValues(DataRow dataRow) {
        boolean passes = false;

        // Stops at the first column that matches, and skips any column index not listed in
        // _filterColumns.
        for (int i = 0; !passes && i < dataRow.getColumnCount(); ++i) {
            if (!_filterColumns.contains(i)) {
                continue;
            }

            Object cellValue = dataRow.getValueAsObject(i);
            if (cellValue == null) {
                continue;
            }

            String nullSafeCellValue = cellValue.toString();
            if (nullSafeCellValue != null) {
                passes = (_compiledMatcher.reset(nullSafeCellValue)).find();
            }
        }

        return passes;
    }

    public boolean compareValue(DataRow dataRow) throws LibraryException {
        Object cellValue = dataRow.getValueAsObject(getMapping());
        if (cellValue != null) {
            String nullSafeCellValue = cellValue.toString();
            if (nullSafeCellValue != null) {
                return (_compiledMatcher.reset(nullSafeCellValue)).find();
            }
        }

        return false;
    }

    @Override
    protected void initialize() {
        // Pattern.quote makes regex characters literal, so a filter of "a.b" matches "xA.Bx" but
        // not "axb".
        _compiledMatcher = Pattern.compile(
                Pattern.quote(getFilterValue().toString()),
                Pattern.CASE_INSENSITIVE
        ).matcher("");
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean passes = super.passes(dataRow);

        if (!passes) {
            if (getMapping().equals("__allColumns")) {
                passes = compareAllValues(dataRow);
            }
            else {
                passes = compareValue(dataRow);
            }
        }

        return passes;
    }
}
