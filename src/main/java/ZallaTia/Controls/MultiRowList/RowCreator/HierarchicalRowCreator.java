/*
 * Sorts columns by grouping level and keeps one RowCreator per level, built from that level's
 * columns and the shared parameters. Row building and editable-column lookups go to the creator
 * for the requested level. Every column must have a level, or a LibraryException is thrown.
 */
package ZallaTia.Controls.MultiRowList.RowCreator;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IColumnInfo;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class HierarchicalRowCreator implements IRowCreator
{
	private RowCreatorParameters						_parameters;
	/**
	 * Keys are grouping levels; the size is the level count that getLevels reports.
	 */
	private Map<Integer, RowCreator>	_columnCache	= new HashMap<Integer, RowCreator>();

	public HierarchicalRowCreator(RowCreatorParameters parameters, List<IColumnInfo> columns) throws LibraryException
	{
		_parameters = parameters;

		// No columns yield an empty cache (0 levels).
		createCache(createHierarchy(columns));
	

	}

	private void createCache(Map<Integer, List<IColumnInfo>> layersDictionary) throws LibraryException
	{
		for (Entry<Integer, List<IColumnInfo>> entry : layersDictionary.entrySet())
		{
			Integer level = entry.getKey();
			List<IColumnInfo> columns = entry.getValue();
			// Each level's creator gets only the columns of that level.
			RowCreator creator = new RowCreator(_parameters, columns);
			_columnCache.put(level, creator);
		}
	}

	/**
	 * Example: columns a, b, c with levels 0, 1, 0 give {0: [a, c], 1: [b]}, keeping the input
	 * order within each level.
	 */
	private Map<Integer, List<IColumnInfo>> createHierarchy(List<IColumnInfo> columns) throws LibraryException
	{
		Map<Integer, List<IColumnInfo>> layersDictionary = new HashMap<Integer, List<IColumnInfo>>();

		for (IColumnInfo column : columns)
		{
			Integer columnLayer = column.getGroupingLevel();
			// One column without a level rejects the whole list, and no partial map is returned.
			if (columnLayer == null)
			{
				ContextType context = ContextType.UserMessage;
				String message = "7674c9a2-ec0b-4808-bc3a-669771ec1f58";
				String translation = Dictionary.getInstance().translate(message, "Niepoprawna definicja kolumn.", context);
				throw new LibraryException(translation, "Albo definicja wszystkich kolumn ma poziom, albo nie jest to lista hierarchiczna....");
			}
			List<IColumnInfo> columnsInGroup;
			if (layersDictionary.containsKey(columnLayer))
				columnsInGroup = layersDictionary.get(columnLayer);
			else
			{
				columnsInGroup = new ArrayList<IColumnInfo>();
				layersDictionary.put(columnLayer, columnsInGroup);
			}
			columnsInGroup.add(column);
		}
		return layersDictionary;
	}

	public LinearLayout createColumnControl(int position, Integer groupLevel) throws LibraryException
	{
		// groupLevel must be one of the levels that existed at construction.
		return _columnCache.get(groupLevel).createColumnControl(position, groupLevel);
	}

	public IColumnInfo getEditableColumnInfo(Integer groupLevel)
	{
		return _columnCache.get(groupLevel).getEditableColumnInfo(groupLevel);
	}

	public void refreshColumns(List<IColumnInfo> columns) throws LibraryException
	{
		Map<Integer, List<IColumnInfo>> layersDictionary = createHierarchy(columns);
		// Walks the cached levels only: a new level in the columns gets no creator, and a cached
		// level missing from them is passed null.
		for (Entry<Integer, RowCreator> entry : _columnCache.entrySet())
		{
			Integer level = entry.getKey();
			RowCreator creator = entry.getValue();
			creator.refreshColumns(layersDictionary.get(level));
		}
	}

	public int getLevels()
	{
		return _columnCache.size();
	}
}
