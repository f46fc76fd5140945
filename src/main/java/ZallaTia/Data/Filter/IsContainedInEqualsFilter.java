/*
 * Narrows the list form of the contained-in filter to whole-cell matches: each listed string is
 * anchored with "^" and "$", so "ann" matches "ANN" but not "Anna". The single-value form stays a
 * substring match as in the parent, and passes is inherited unchanged.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.FilterValue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsContainedInEqualsFilter extends IsContainedInFilter {

    public IsContainedInEqualsFilter(String mapping, FilterValue value, String groupingLevelMapping) {
        super(mapping, value,groupingLevelMapping);
    }

    @Override
    protected void initialize() {
        // Runs from the Filter constructor, so it sets the parent's matcher fields before any
        // constructor body runs.
        Object filterValue = getFilterValue();

        if (filterValue instanceof List) {
            List<String> filterStringsList = (List<String>)filterValue;
            int size = filterStringsList.size();
            _compiledMatchers = new ArrayList<Matcher>(size);

            for (String filterString : filterStringsList) {
                Matcher matcher = Pattern.compile("^" + Pattern.quote(filterString) + "$", Pattern.CASE_INSENSITIVE).matcher("");
                _compiledMatchers.add(matcher);
            }
        } else {
            _compiledMatcher = Pattern.compile(
                    Pattern.quote(getFilterValue().toString()),
                    Pattern.CASE_INSENSITIVE
            ).matcher("");
        }
    }
}
