package ZallaTia.Common;

import ZallaTia.Data.DataRow;
import ZallaTia.Data.Filter.FilterFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Filter specifications that all must pass.
 */
public class FilterManager extends ArrayList<FilterSpecification> {

	private static final long serialVersionUID = 1L;

	/**
	 * Rows that pass every filter (filterColumns: columns searched by Contains without a mapping).
	 */
	public List<DataRow> filter(final Iterable<DataRow> rows, final List<Integer> filterColumns,
			final String groupingLevelMapping) {
		Iterable<DataRow> result = rows;
		for (final FilterSpecification spec : this) {
			result = FilterFactory.getFilter(spec.getElementDescription().getMapping(), spec.getFilterOperation(),
					spec.getFilterValue(), filterColumns, groupingLevelMapping).filter(result);
		}
		final List<DataRow> list = new ArrayList<DataRow>();
		for (final DataRow row : result)
			list.add(row);
		return list;
	}
}
