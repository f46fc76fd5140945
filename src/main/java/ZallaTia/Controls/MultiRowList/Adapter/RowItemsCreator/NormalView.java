/*
 * Builds the display items from the filtered rows of the data source held in the shared
 * parameters, appending to the caller's list without clearing it first.
 */
package ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator;

import ZallaTia.Common.ColumnType;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Controls.MultiRowList.Adapter.AdapterParameters;
import ZallaTia.Controls.MultiRowList.Adapter.DisplayItem;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataRowCollection;

import java.util.List;

/**
 * One item per shown row of the data source (type 1, or 1000 plus the row's column layout level),
 * or in column presentation one item per non-index column of each row. Technical rows are not shown.
 */
public class NormalView implements IRowItemsCreator
{
	private final AdapterParameters _parameters;
	private final boolean _isRowPresentation;

	public NormalView(AdapterParameters parameters, boolean isRowPresentation)
	{
		_parameters = parameters;
		_isRowPresentation = isRowPresentation;
	}

	@Override
	public void createItems(List<DisplayItem> displayItems) throws Exception
	{
		DataRowCollection rows = _parameters.dataSource.getDataRowCollection();
		// With no row collection nothing is added and the caller's list is left as it was.
		if (rows == null)
			return;
		for (DataRow row : rows.filteredIterator())
		{
			// Integer.valueOf(1).equals avoids unboxing a null, so a row with no value, or any
			// value but 1, is shown.
			if (_parameters.technicalRowMapping != null && Integer.valueOf(1).equals(row.getValueAsInt(_parameters.technicalRowMapping)))
				continue;
			if (_isRowPresentation)
			{
				Integer level = _parameters.columnLayoutColumnMapping != null ? row.getValueAsInt(_parameters.columnLayoutColumnMapping) : null;
				// Example: a layout value of 2 gives item type 1002 with level 2; a null value, or
				// no layout mapping at all, gives type 1 with a null level.
				DisplayItem item = new DisplayItem(level != null ? level + 1000 : 1, level);
				item.setDataRow(row);
				displayItems.add(item);
				continue;
			}
			for (IColumnInfo column : _parameters.columnList)
			{
				if (column.isInIndex())
					continue;
				// Progress bar columns get item type 4 and all other columns type 3; each item
				// carries the column header, the row's raw value for the column's mapping, the row
				// and the column.
				int type = column.getColumnType() == ColumnType.ProgressBar ? 4 : 3;
				DisplayItem item = new DisplayItem(type, column.getHeader(), row.getValueAsObject(column.getFieldMapping()));
				item.setDataRow(row);
				item.setColumnInfo(column);
				displayItems.add(item);
			}
		}
	}
}
