/*
 * Keeps one table of rows and rebuilds its visible view in a fixed order: drop the old extra rows,
 * sort the data rows, insert the configured extra rows at start and end, then filter. load and
 * setItems replace the data and clear the selection. The setters for extra items and sort rebuild
 * the view at once, while setSortSpecification, setFilterColumns and setGroupingLevelMapping only
 * store values for the next rebuild or filter. The selection is a list of row objects. The loaded
 * callback runs on the main thread.
 */
package ZallaTia.DataSource;

import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.FilterManager;
import ZallaTia.Common.Repository.ClientRequestInfo;
import ZallaTia.Common.Repository.RepositoryIdentity;
import ZallaTia.Common.Repository.RequestContext;
import ZallaTia.Common.SortDirection;
import ZallaTia.Common.SortManager;
import ZallaTia.Common.SortSpecification;
import ZallaTia.Data.DataColumn;
import ZallaTia.Data.DataColumnCollection;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataRowCollection;
import ZallaTia.Data.DataSpecification;
import ZallaTia.Data.DataTable;
import ZallaTia.Data.IData;
import ZallaTia.Data.IDataRowChanged;

import android.os.Handler;
import android.os.Looper;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Data source loading its table through an {@link IDataSourceProvider} (or given it with setItems), then
 * sorting and filtering it in memory and keeping the selected rows.
 */
public class DataSource implements IDataSource {

	private final RepositoryIdentity _identity;
	private final IDataSourceProvider _provider;
	/**
	 * Never null: a null argument becomes an empty list.
	 */
	private final List<String> _primaryKeys;
	private final DataSpecification _specification;

	private EntityData _contextData;
	private IData _items;
	private OnLoaded _onLoaded;
	private IDataRowChanged _dataRowChanged;
	private SortManager _sortManager;
	private FilterManager _filterManager;
	private List<String> _filterColumns = new ArrayList<String>();
	private String _groupingLevelMapping;
	private String _extraItems, _extraEndItems;
	private String[] _extraMappings, _extraEndMappings;
	/**
	 * Extra rows currently inside the table's rows, tracked so refreshRows can take them out
	 * before sorting and getRealCount can skip them.
	 */
	private final List<DataRow> _extraRows = new ArrayList<DataRow>();
	/**
	 * Row objects in selection order; addSelectedItem keeps duplicates out.
	 */
	private final List<DataRow> _selected = new ArrayList<DataRow>();

	public DataSource(RepositoryIdentity identity, int sourceId, IDataSourceProvider provider) {
		this(identity, sourceId, provider, null, null);
	}

	public DataSource(RepositoryIdentity identity, int sourceId, IDataSourceProvider provider, List<String> primaryKeys,
			DataSpecification specification) {
		_identity = identity;
		_provider = provider;
		_primaryKeys = primaryKeys != null ? primaryKeys : new ArrayList<String>();
		_specification = specification;
	}

	@Override
	public void setOnLoaded(OnLoaded onLoaded) {
		_onLoaded = onLoaded;
	}

	@Override
	public void setContextData(EntityData contextData) {
		_contextData = contextData;
	}

	/**
	 * Pulls the data (static data given by setItems stay), applies extra rows, sort and filter, clears the
	 * selection (the rows are new) and tells the OnLoaded listener.
	 */
	@Override
	public void load() throws Exception {
		if (_provider != null) {
			// A missing specification is replaced by a new empty one on each request.
			DataSpecification spec = _specification != null ? _specification : new DataSpecification();
			ClientRequestInfo info = new ClientRequestInfo(_identity.getId(), new RequestContext(null));
			_items = _provider.pullData(info, spec, _identity, _contextData);
			// The pulled table holds none of the old extra rows, so tracking starts empty and
			// refreshRows builds them again.
			_extraRows.clear();
		}
		// Cleared even without a provider, when the rows stay the same objects.
		_selected.clear();
		refreshRows();
		fireLoaded();
	}

	@Override
	public IData getItems() {
		return _items;
	}

	@Override
	public void setItems(IData items) throws Exception {
		_items = items;
		_extraRows.clear();
		_selected.clear();
		refreshRows();
	}

	private void fireLoaded() {
		// Copied to a final local so the posted call uses the listener set at this moment.
		final OnLoaded onLoaded = _onLoaded;
		if (onLoaded == null)
			return;
		Runnable call = () -> {
			try {
				onLoaded.loaded();
			} catch (Exception e) {
				// Listener errors go to the handler and never reach load's caller.
				ExceptionHandler.handleException(e);
			}
		};
		// On the main thread the callback runs at once, before load returns; on other threads it
		// is posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper())
			call.run();
		else
			new Handler(Looper.getMainLooper()).post(call);
	}

	private DataTable getTable() {
		return _items != null ? _items.getData() : null;
	}

	@Override
	public DataRowCollection getDataRowCollection() {
		DataTable table = getTable();
		return table != null ? table.getRows() : null;
	}

	private List<DataRow> visibleRows() {
		DataRowCollection rows = getDataRowCollection();
		if (rows == null)
			return Collections.emptyList();
		Iterable<DataRow> it = rows.filteredIterator();
		// filteredIterator returns the filter's list or the row collection, both Lists, so the
		// cast branch is the one taken.
		return it instanceof List ? (List<DataRow>) it : rows;
	}

	@Override
	public int getCount() {
		return visibleRows().size();
	}

	@Override
	public int getRealCount() {
		int count = 0;
		// Counts visible rows that are not extra rows; contains scans the extra list for each row.
		for (DataRow row : visibleRows())
			if (!_extraRows.contains(row))
				count++;
		return count;
	}

	@Override
	public DataRow getRow(int index) {
		// Indexes the visible view, so positions shift when the filter or sort changes; an
		// out-of-range index throws.
		return visibleRows().get(index);
	}

	@Override
	public List<String> getPrimaryKeys() {
		return _primaryKeys;
	}

	// region selection
	@Override
	public List<DataRow> getSelectedItems() {
		// A copy, so callers may change it without touching the selection.
		return new ArrayList<DataRow>(_selected);
	}

	@Override
	public int getSelectedItemCount() {
		return _selected.size();
	}

	@Override
	public boolean isSelected(DataRow row) {
		return _selected.contains(row);
	}

	@Override
	public void addSelectedItem(DataRow row) {
		// Null rows and rows already selected are ignored.
		if (row != null && !_selected.contains(row))
			_selected.add(row);
	}

	@Override
	public void deleteSelectedItem(DataRow row) {
		_selected.remove(row);
	}

	@Override
	public void clearSelectedItems() {
		_selected.clear();
	}

	@Override
	public void addAllSelectedItem(List<DataRow> rows) {
		for (DataRow row : rows)
			addSelectedItem(row);
	}

	@Override
	public void setSelectedIdItem(Object id, String valueMapping) throws Exception {
		setSelectedIdItems(Collections.singletonList(id), valueMapping);
	}

	/**
	 * Selects the rows whose value in the mapping equals one of the ids (ids may hold lists of ids).
	 */
	@Override
	public void setSelectedIdItems(List<Object> ids, String valueMapping) throws Exception {
		// Cleared first, so a null or empty id list leaves nothing selected.
		_selected.clear();
		List<Object> flat = new ArrayList<Object>();
		flatten(ids, flat);
		DataRowCollection rows = getDataRowCollection();
		if (rows == null || flat.isEmpty())
			return;
		// Scans every row, including those the filter hides; a row matching several ids is added
		// only once.
		for (DataRow row : rows) {
			Object value = row.getValueAsObject(valueMapping);
			for (Object id : flat)
				if (same(value, id))
					addSelectedItem(row);
		}
	}

	private static void flatten(Collection<?> values, List<Object> result) {
		if (values == null)
			return;
		for (Object value : values) {
			// Nested collections are opened recursively and null entries dropped: [1, [2, null]]
			// gives 1, 2.
			if (value instanceof Collection)
				flatten((Collection<?>) value, result);
			else if (value != null)
				result.add(value);
		}
	}

	private static boolean same(Object a, Object b) {
		// Falls back to text, so Integer 5 matches Long 5 or "5"; null matches nothing, not even
		// null.
		return a != null && b != null && (a.equals(b) || a.toString().equals(b.toString()));
	}

	/**
	 * Selects the rows whose single key (the only primary key, else the first column) is one of the values.
	 */
	@Override
	public void setSelectedSingleKeyValues(List<Object> values) throws Exception {
		DataTable table = getTable();
		if (table == null || table.getColumns().isEmpty())
			return;
		// With zero or several primary keys the first column serves as the key.
		String key = _primaryKeys.size() == 1 ? _primaryKeys.get(0) : table.getColumns().get(0).getName();
		setSelectedIdItems(values, key);
	}

	@Override
	public void selectFirstRow() {
		_selected.clear();
		List<DataRow> rows = visibleRows();
		if (!rows.isEmpty())
			_selected.add(rows.get(0));
	}

	@Override
	public void selectNullRow(String mapping) throws Exception {
		_selected.clear();
		for (DataRow row : visibleRows()) {
			// Only the first visible row whose value is null gets selected.
			if (row.getValueAsObject(mapping) == null) {
				_selected.add(row);
				return;
			}
		}
	}
	// endregion

	// region extra rows, sort, filter
	/**
	 * Rows put before the data: "id,text;id,text" with the mappings of the id and the text.
	 */
	@Override
	public void setExtraItems(String items, String[] mappings) throws Exception {
		_extraItems = items;
		_extraMappings = mappings;
		// With no table loaded yet refreshRows does nothing, and the rows appear at the next load
		// or setItems.
		refreshRows();
	}

	@Override
	public void setExtraEndItems(String items, String[] mappings) throws Exception {
		_extraEndItems = items;
		_extraEndMappings = mappings;
		refreshRows();
	}

	@Override
	public void setFilterColumns(List<String> columns) {
		_filterColumns = columns != null ? columns : new ArrayList<String>();
	}

	@Override
	public void setGroupingLevelMapping(String mapping) {
		_groupingLevelMapping = mapping;
	}

	@Override
	public void filter(FilterManager filterManager) throws Exception {
		_filterManager = filterManager;
		// Refilters the current rows only; sort order and extra rows stay as they are.
		applyFilter();
	}

	@Override
	public void sort(SortManager sortManager) throws Exception {
		_sortManager = sortManager;
		refreshRows();
	}

	@Override
	public void setSortSpecification(List<SortSpecification> sortSpecification) {
		// Stores the order without sorting; the next rebuild (load, setItems, sort or the
		// extra-item setters) uses it. Null turns sorting off.
		_sortManager = null;
		if (sortSpecification != null) {
			_sortManager = new SortManager();
			_sortManager.addAll(sortSpecification);
		}
	}

	@Override
	public void setDataRowChanged(IDataRowChanged dataRowChanged) {
		_dataRowChanged = dataRowChanged;
		DataTable table = getTable();
		if (table != null)
			table.setDataRowChanged(dataRowChanged);
	}

	/**
	 * Puts the extra rows around the data rows, sorts the data rows and filters them all.
	 */
	private void refreshRows() throws Exception {
		DataTable table = getTable();
		if (table == null)
			return;
		DataRowCollection rows = table.getRows();
		// Old extra rows come out first, so they are neither sorted nor added twice.
		rows.removeAll(_extraRows);
		_extraRows.clear();
		// Sorting before the extras go in keeps the start rows first and the end rows last
		// whatever the order.
		sortRows(rows);
		rows.addAll(0, createExtraRows(table, _extraItems, _extraMappings));
		rows.addAll(createExtraRows(table, _extraEndItems, _extraEndMappings));
		// The extra rows are new objects, so the listener is set again to reach them.
		if (_dataRowChanged != null)
			table.setDataRowChanged(_dataRowChanged);
		applyFilter();
	}

	private List<DataRow> createExtraRows(DataTable table, String items, String[] mappings) throws Exception {
		List<DataRow> result = new ArrayList<DataRow>();
		if (items == null || items.isEmpty() || mappings == null)
			return result;
		DataColumnCollection columns = table.getColumns();
		for (String item : items.split(";")) {
			// The limit keeps commas past the last mapping inside the final part: with two
			// mappings, "1,a,b" gives "1" and "a,b".
			String[] parts = item.split(",", mappings.length);
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < parts.length; i++) {
				// Part 0 is the id, converted by toId; other parts stay strings. Mappings that
				// name no table column are skipped and their value stays null.
				if (mappings[i] != null && columns.containsColumn(mappings[i]))
					values[columns.get(mappings[i]).getIndex()] = i == 0 ? toId(parts[i].trim()) : parts[i];
			}
			// Ids count down from -1 in tracking order (-1, -2, ...), apart from loaded rows,
			// whose ids start at 0.
			DataRow row = new DataRow(table, values, -1 - _extraRows.size());
			_extraRows.add(row);
			result.add(row);
		}
		return result;
	}

	private static Object toId(String text) {
		// Empty text and the word null give a null id; "12" gives Integer 12 and "x" stays text.
		if (text.isEmpty() || text.equals("null"))
			return null;
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			return text;
		}
	}

	private void sortRows(List<DataRow> rows) {
		if (_sortManager == null || _sortManager.isEmpty())
			return;
		// Text compares by Polish collation rules rather than by character codes.
		final Collator collator = Collator.getInstance(new Locale("pl", "PL"));
		Comparator<DataRow> comparator = (a, b) -> {
			// Specs are tried in turn; the first nonzero result decides, and later specs only
			// break ties.
			for (SortSpecification spec : _sortManager) {
				String mapping = spec.getElementDescription().getMapping();
				int result;
				try {
					result = compare(a.getValueAsObject(mapping), b.getValueAsObject(mapping), collator);
				} catch (Exception e) {
					// A value that cannot be read counts as equal for this spec.
					result = 0;
				}
				if (spec.getSortDirection() == SortDirection.Descending)
					result = -result;
				if (result != 0)
					return result;
			}
			return 0;
		};
		// Collections.sort is stable, so rows equal on every spec keep their previous order.
		Collections.sort(rows, comparator);
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compare(Object a, Object b, Collator collator) {
		// Nulls come first in ascending order and last when descending.
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		// Strings, mixed types and non-Comparable values compare as collated text: Integer 10
		// against Long 9 compares "10" with "9", so 10 sorts first.
		if (a instanceof String || b instanceof String || a.getClass() != b.getClass() || !(a instanceof Comparable))
			return collator.compare(a.toString(), b.toString());
		return ((Comparable) a).compareTo(b);
	}

	private void applyFilter() throws Exception {
		DataTable table = getTable();
		if (table == null)
			return;
		DataRowCollection rows = table.getRows();
		// With no filter, or an empty one, the view is cleared and every row shows.
		if (_filterManager == null || _filterManager.isEmpty()) {
			rows.setFilteredRows(null);
			return;
		}
		List<Integer> columns = new ArrayList<Integer>();
		for (DataColumn column : table.getColumns()) {
			// An empty column list means every column is searched; otherwise only the named ones.
			if (_filterColumns.isEmpty() || _filterColumns.contains(column.getName()))
				columns.add(column.getIndex());
		}
		// Extra rows are part of the rows passed, so they are filtered like data rows.
		rows.setFilteredRows(_filterManager.filter(rows, columns, _groupingLevelMapping));
	}
	// endregion
}
