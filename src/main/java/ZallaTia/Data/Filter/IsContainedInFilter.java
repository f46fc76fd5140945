/*
 * Keeps a row when its mapped cell contains the filter value, or any entry of it when the value is
 * a list, ignoring case and treating entries literally. A null or empty cell is kept only when the
 * list holds the translated placeholder label, so that label in a list selects rows with no data.
 */
package ZallaTia.Data.Filter;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.FilterValue;
import ZallaTia.Data.DataRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IsContainedInFilter extends DataRowFilter {

    /**
     * Looked up once, when the class loads, in the user-message context. A list entry equal to it
     * selects empty cells.
     */
    private final static String LackOfData = Dictionary.getInstance().translate(
            "aaabf198-80f9-413c-a838-2dd59bfdbe58",
            "<brak>",
            ContextType.UserMessage
    );

    /**
     * Used when the filter value is a single object, and left unset otherwise.
     */
    protected Matcher _compiledMatcher;
    /**
     * Holds one matcher per list entry, in list order. Neither matcher field has an initializer,
     * because initialize assigns them during the Filter constructor.
     */
    protected List<Matcher> _compiledMatchers;

    public IsContainedInFilter(String mapping, FilterValue value, String groupingLevelMapping) {
        super(mapping, value,groupingLevelMapping);
    }

    @Override
    protected void initialize() {
        Object filterValue = getFilterValue();

        if (filterValue instanceof List) {
            List<String> filterStringsList = (List<String>)filterValue;
            int size = filterStringsList.size();
            _compiledMatchers = new ArrayList<Matcher>(size);
            for (String filterString : filterStringsList) {
                Matcher matcher = Pattern.compile(
                        Pattern.quote(filterString),
                        Pattern.CASE_INSENSITIVE)
                        .matcher("");
                _compiledMatchers.add(matcher);
            }
        } else {
            String filterString = Pattern.quote(getFilterValue().toString());

            _compiledMatcher = Pattern.compile(
                    filterString,
                    Pattern.CASE_INSENSITIVE
            ).matcher("");
        }
    }

    @Override
    public boolean passes(DataRow dataRow) throws Exception {
        boolean passes = super.passes(dataRow);
        if (!passes) {
            Object cellValueObject = dataRow.getValueAsObject(getMapping());
            if (cellValueObject != null && cellValueObject.toString().length() > 0 && _filterValue != null) {
                String cellValue = cellValueObject.toString();
                if (_filterValue instanceof List) {
                    // sequential search simple implementation
                    Iterator<Matcher> iterator = _compiledMatchers.iterator();
                    // Stops at the first entry that matches, so with entries "ab" and "b", a cell
                    // "xab" is kept by the first entry.
                    while (iterator.hasNext() && !passes) {
                        Matcher matcher = iterator.next();
                        passes = matcher.reset(cellValue).find();
                    }
                } else {
                    if (cellValue != null) {
                        passes = (_compiledMatcher.reset(cellValue)).find();
                    }
                }
            } else if (cellValueObject == null || cellValueObject.toString().length() == 0) {
                // Checked with List.contains, so the label must match exactly and with the same
                // case, unlike the cell matching above.
                passes = _filterValue != null && _filterValue instanceof List && ((List) _filterValue).contains(LackOfData);
            }
        }

        return passes;
    }
}
