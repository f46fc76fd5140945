/*
 * Groups a column list into root blocks and their numbered lines, so callers ask for roots and
 * lines without scanning the columns again. The constructor calls refresh, and refresh clears all
 * three structures before rebuilding, so the cache holds only the last list given. Index and data
 * roots are listed apart, but their lines share one map, looked up by the root column object.
 */
package ZallaTia.Controls.MultiRowList.Cache;

import ZallaTia.Common.IColumnInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Column layout of list rows. A root column (no parent mapping) is one block of the row; it and the
 * columns whose parent mapping names it form the lines of the block, keyed by line number from 1
 * in level order. Hidden columns are left out. Index columns (section headers) and data columns are
 * kept apart.
 */
public class ColumnCache
{
	private final List<IColumnInfo> _rootIndexColumns = new ArrayList<IColumnInfo>();
	private final List<IColumnInfo> _rootDataColumns = new ArrayList<IColumnInfo>();
	/**
	 * IdentityHashMap keys on the column object itself, so lookups only succeed with the same
	 * instances that were passed to refresh; an equal but different object finds nothing.
	 */
	private final Map<IColumnInfo, Map<Integer, List<IColumnInfo>>> _childLines = new IdentityHashMap<IColumnInfo, Map<Integer, List<IColumnInfo>>>();

	public ColumnCache(List<IColumnInfo> columns)
	{
		refresh(columns);
	}

	public void refresh(List<IColumnInfo> columns)
	{
		_rootIndexColumns.clear();
		_rootDataColumns.clear();
		_childLines.clear();
		// A null list leaves the cache empty: both iterators are empty and every line lookup
		// returns null.
		if (columns == null)
			return;
		for (IColumnInfo column : columns)
		{
			// A hidden root is dropped with its whole block, as createLines runs only for kept
			// roots.
			if (!column.isHidden() && column.getParentMapping() == null)
				(column.isInIndex() ? _rootIndexColumns : _rootDataColumns).add(column);
		}
		for (IColumnInfo root : _rootIndexColumns)
			_childLines.put(root, createLines(root, columns));
		for (IColumnInfo root : _rootDataColumns)
			_childLines.put(root, createLines(root, columns));
	}

	private static Map<Integer, List<IColumnInfo>> createLines(IColumnInfo root, List<IColumnInfo> columns)
	{
		TreeMap<Integer, List<IColumnInfo>> byLevel = new TreeMap<Integer, List<IColumnInfo>>();
		for (IColumnInfo column : columns)
		{
			// A column joins a block if it is the root, or if its parent mapping equals the root's
			// field mapping and it sits on the same side (index or data) as the root; a root with
			// no field mapping holds only itself.
			boolean member = column == root
					|| (root.getFieldMapping() != null && root.getFieldMapping().equals(column.getParentMapping()) && column.isInIndex() == root.isInIndex());
			if (!member || column.isHidden())
				continue;
			// A column with no level counts as level 1; the TreeMap keeps levels in ascending
			// order.
			Integer level = column.getLevel() != null ? column.getLevel() : 1;
			List<IColumnInfo> line = byLevel.get(level);
			if (line == null)
				byLevel.put(level, line = new ArrayList<IColumnInfo>());
			line.add(column);
		}
		Map<Integer, List<IColumnInfo>> lines = new HashMap<Integer, List<IColumnInfo>>();
		int number = 1;
		for (List<IColumnInfo> line : byLevel.values())
			lines.put(number++, line);
		return lines;
	}

	public Iterator<IColumnInfo> getRootIndexColumnsIterator() { return _rootIndexColumns.iterator(); }

	public Iterator<IColumnInfo> getRootDataColumnsIterator() { return _rootDataColumns.iterator(); }

	/**
	 * This lookup and getDataChildListMap read the same map; only the name differs. Both return
	 * null for a column that is not a kept root.
	 */
	public Map<Integer, List<IColumnInfo>> getIndexChildListMap(IColumnInfo columnInfo) { return _childLines.get(columnInfo); }

	public Map<Integer, List<IColumnInfo>> getDataChildListMap(IColumnInfo columnInfo) { return _childLines.get(columnInfo); }

	public boolean hasColumnIndexChilds(IColumnInfo columnInfo) { return hasChilds(columnInfo); }

	public boolean hasColumnDataChilds(IColumnInfo columnInfo) { return hasChilds(columnInfo); }

	private boolean hasChilds(IColumnInfo columnInfo)
	{
		Map<Integer, List<IColumnInfo>> lines = _childLines.get(columnInfo);
		return lines != null && (lines.size() > 1 || (lines.size() == 1 && lines.get(1).size() > 1));
	}
}
