/*
 * Collects a list's column descriptions and its starting sort order, each kept in the order added.
 */
package ZallaTia.Common;

import java.util.ArrayList;
import java.util.List;

/** The columns of a list and the sort it starts with. */
public class ColumnsData
{
	private final ArrayList<IColumnInfo> _columnInfoList = new ArrayList<IColumnInfo>();
	private final List<SortSpecification> _sortSpecifications = new ArrayList<SortSpecification>();

	public void addDataGridColumnInfo(IColumnInfo columnInfo) { _columnInfoList.add(columnInfo); }

	/**
	 * Returns the live list, so changes made by callers alter this object; the sort list getter
	 * below behaves the same way.
	 */
	public ArrayList<IColumnInfo> getColumnColumnInfoList() { return _columnInfoList; }

	public void addSortSpecification(SortSpecification specification) { _sortSpecifications.add(specification); }

	public List<SortSpecification> getSortSpecifications() { return _sortSpecifications; }
}
