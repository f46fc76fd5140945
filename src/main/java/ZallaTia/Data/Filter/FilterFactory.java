/*
 * Maps each filter operation to the row filter that implements it, and passes the same mapping,
 * value and grouping mapping to each one.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterOperation;
import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

import java.util.List;

public class FilterFactory {
    /**
     * filterColumns is used only by Contains, for its all-columns mode. An operation without a
     * case returns null, so callers must check the result. A null operation makes the switch throw
     * NullPointerException.
     */
    public static Filter<DataRow> getFilter(String mapping, FilterOperation operation, FilterValue filterValue, List<Integer> filterColumns, String groupingLevelMapping) {
        switch (operation) {
            case StartsWith:
                return new StartWithFilter(mapping, filterValue,groupingLevelMapping);
            case IsEqualTo:
                return new IsEqualToFilter(mapping, filterValue,groupingLevelMapping);
            case Contains:
                return new ContainsFilter(mapping, filterValue, filterColumns,groupingLevelMapping);
            case IsLessThan:
                return new IsLessThanFilter(mapping, filterValue,groupingLevelMapping);
            case IsLessThanOrEqualTo:
                return new IsLessThanOrEqualToFilter(mapping, filterValue,groupingLevelMapping);
            case IsNotEqualTo:
                return new IsNotEqualToFilter(mapping, filterValue,groupingLevelMapping);
            case IsGreaterThan:
                return new IsGreaterThanFilter(mapping, filterValue,groupingLevelMapping);
            case IsGreaterThanOrEqualTo:
                return new IsGreaterThanOrEqualToFilter(mapping, filterValue,groupingLevelMapping);
            case IsContainedIn:
                // IsContainedIn keeps a row when any listed value occurs inside the cell, while
                // IsContainedInEquals below keeps it only when a listed value equals the whole
                // cell.
                return new IsContainedInFilter(mapping, filterValue,groupingLevelMapping);
            case EndsWith:
                return new EndsWithFilter(mapping, filterValue,groupingLevelMapping);
            case Between:
                // Between expects the FilterValue to hold a two-element array of bounds.
                return new BetweenFilter(mapping, filterValue,groupingLevelMapping);
            case IsContainedInEquals:
                return new IsContainedInEqualsFilter(mapping, filterValue,groupingLevelMapping);
        }

        return null;
    }
}
