/*
 * Declares what a control's data source adds to IBaseDataSource: reading rows by index, keeping a
 * selection of rows that can also be set from ids or key values, adding extra rows from a string
 * with column mappings, and filtering and sorting through FilterManager and SortManager.
 */
package ZallaTia.DataSource;

import ZallaTia.Common.FilterManager;
import ZallaTia.Common.SortManager;
import ZallaTia.Common.SortSpecification;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataRowCollection;
import ZallaTia.Data.IDataRowChanged;

import java.util.List;

/**
 * Data source with sorting, filtering, extra rows and selection.
 */
public interface IDataSource extends IBaseDataSource {

	int getCount();

	int getRealCount();

	DataRow getRow(int index);

	DataRowCollection getDataRowCollection();

	List<String> getPrimaryKeys();

	List<DataRow> getSelectedItems();

	int getSelectedItemCount();

	boolean isSelected(DataRow row);

	void addSelectedItem(DataRow row);

	void deleteSelectedItem(DataRow row);

	void clearSelectedItems();

	void addAllSelectedItem(List<DataRow> rows);

	void setSelectedIdItem(Object id, String valueMapping) throws Exception;

	void setSelectedIdItems(List<Object> ids, String valueMapping) throws Exception;

	void setSelectedSingleKeyValues(List<Object> values) throws Exception;

	void selectFirstRow();

	void selectNullRow(String mapping) throws Exception;

	/**
	 * Both extra-row setters take their rows as one string plus the array of column mappings, and
	 * like the id-based selection setters they may throw.
	 */
	void setExtraItems(String items, String[] mappings) throws Exception;

	void setExtraEndItems(String items, String[] mappings) throws Exception;

	void setFilterColumns(List<String> columns);

	void setGroupingLevelMapping(String mapping);

	void filter(FilterManager filterManager) throws Exception;

	void sort(SortManager sortManager) throws Exception;

	void setSortSpecification(List<SortSpecification> sortSpecification);

	void setDataRowChanged(IDataRowChanged dataRowChanged);
}
