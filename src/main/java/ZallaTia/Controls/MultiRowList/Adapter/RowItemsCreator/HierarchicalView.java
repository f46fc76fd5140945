package ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator;

import ZallaTia.Controls.MultiRowList.Adapter.AdapterParameters;
import ZallaTia.Controls.MultiRowList.Adapter.DisplayItem;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataRowCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Tree rows: each row is drawn with the row layout of its grouping level (type 1000 plus the level)
 * and followed by its children, whose parent mapping holds the parent's item id. Rows whose parent
 * is not shown are roots. Column presentation shows the rows as in NormalView.
 */
public class HierarchicalView implements IRowItemsCreator
{
	private final AdapterParameters _parameters;
	private final String _levelMapping;
	private final String _parentMapping;
	private final boolean _isRowPresentation;

	public HierarchicalView(AdapterParameters parameters, String groupingLevelMapping, String groupingParentMapping, boolean isRowPresentation)
	{
		_parameters = parameters;
		_levelMapping = groupingLevelMapping;
		_parentMapping = groupingParentMapping;
		_isRowPresentation = isRowPresentation;
	}

	@Override
	public void createItems(List<DisplayItem> displayItems) throws Exception
	{
		if (!_isRowPresentation)
		{
			new NormalView(_parameters, false).createItems(displayItems);
			return;
		}
		DataRowCollection collection = _parameters.dataSource.getDataRowCollection();
		if (collection == null)
			return;
		List<DataRow> rows = new ArrayList<DataRow>();
		for (DataRow row : collection.filteredIterator())
			rows.add(row);
		for (DataRow row : rows)
		{
			if (findParent(rows, row) == null)
				addTree(rows, row, displayItems);
		}
	}

	private DataRow findParent(List<DataRow> rows, DataRow row) throws Exception
	{
		Integer parentId = row.getValueAsInt(_parentMapping);
		if (parentId == null)
			return null;
		for (DataRow candidate : rows)
		{
			if (candidate != row && candidate.getItemId() == parentId)
				return candidate;
		}
		return null;
	}

	private void addTree(List<DataRow> rows, DataRow row, List<DisplayItem> displayItems) throws Exception
	{
		Integer level = row.getValueAsInt(_levelMapping);
		DisplayItem item = new DisplayItem(1000 + (level != null ? level : 0), level != null ? level : 0);
		item.setDataRow(row);
		displayItems.add(item);
		for (DataRow child : rows)
		{
			if (child != row && findParent(rows, child) == row)
				addTree(rows, child, displayItems);
		}
	}
}
