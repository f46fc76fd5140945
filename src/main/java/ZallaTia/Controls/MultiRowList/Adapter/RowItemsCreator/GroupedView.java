/*
 * Builds the flat list of display items for a list grouped by one column. createItems first sorts
 * the data source ascending by that column and then walks the filtered rows in that order, adding
 * a type 0 section item whenever the group value changes. Rows flagged as technical produce no
 * data item; each button row that matches them is buffered as a type 2 item in technicalRows. That
 * buffer is flushed just before the next section item or after the last row, so buttons follow
 * their section's data. Other rows become one row item, or one item per non-index column,
 * depending on the presentation flag.
 */
package ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator;

import ZallaTia.Common.ElementDescription;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.SortDirection;
import ZallaTia.Common.SortManager;
import ZallaTia.Common.SortSpecification;
import ZallaTia.Controls.MultiRowList.Adapter.AdapterParameters;
import ZallaTia.Controls.MultiRowList.Adapter.DisplayItem;
import ZallaTia.Controls.MultiRowList.ListButtonRow;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataRowCollection;

import java.util.ArrayList;
import java.util.List;

public class GroupedView implements IRowItemsCreator {
    private final String _groupBy;
    private final AdapterParameters _parameters;
    /**
     * True for row presentation, which gives one item per data row; false gives one item per
     * column.
     */
    private boolean _isNormalPresesentation;
    private final List<ListButtonRow> _listButtonRowCollection;

    public GroupedView(String groupBy, AdapterParameters parameters, boolean isNormalPresentation, List<ListButtonRow> listButtonRows) {
        _groupBy = groupBy;
        _parameters = parameters;
        _isNormalPresesentation = isNormalPresentation;
        _listButtonRowCollection = listButtonRows;
    }

    @Override
    public void createItems(List<DisplayItem> displayItems) throws Exception {
        // Sorting must come first: a section item is added only when the value differs from the
        // previous row's, so unsorted input would open a new section each time the value changes
        // back.
        sortDataSourceByGroupColumn(_groupBy);
        createGroupedView(_groupBy, displayItems);
    }

    private void createGroupedView(String groupBy, List<DisplayItem> displayItems) throws LibraryException {
        boolean hasTechnicalRows = _parameters.technicalRowMapping != null;
        String columnLayoutColumnMapping = _parameters.columnLayoutColumnMapping;

        DataRowCollection dataRowCollection = _parameters.dataSource.getDataRowCollection();
        // With no row collection, no items are added and displayItems is left unchanged.
        if (dataRowCollection != null) {
            List<DisplayItem> technicalRows = new ArrayList<>();
            String sectionValue = null;
            DisplayItem previousItem = null;

            for (DataRow row : dataRowCollection.filteredIterator()) {
                // Only an exact value of 1 marks a technical row; a null or any other value is
                // handled as a data row.
                boolean isTechnicalRow = hasTechnicalRows && Integer.valueOf(1).equals(row.getValueAsInt(_parameters.technicalRowMapping));
                // Runs for technical rows too, so a technical row with a new group value still
                // opens a section.
                sectionValue = createSectionRow(sectionValue, groupBy, technicalRows, row, previousItem, displayItems);
                if (!isTechnicalRow) {
                    if (_isNormalPresesentation) {
                        Integer columnLayoutLevel = row.getValueAsInt(columnLayoutColumnMapping);
                        // leveled rows get an item type offset by their column layout level
                        Integer itemType = (columnLayoutLevel != null) ?
                                columnLayoutLevel + 1000 : 1;
                        // For example, layout level 2 gives type 1002 with grouping level 2, while
                        // a null level gives type 1 with a null grouping level.
                        previousItem = new DisplayItem(itemType, columnLayoutLevel);
                        previousItem.setDataRow(row);
                        displayItems.add(previousItem);
                    } else {
                        // These items have no data row bound, so getItemId returns -1 for them.
                        // previousItem ends as the last column item of the row.
                        for (IColumnInfo columnInfo : _parameters.columnList) {
                            if (!columnInfo.isInIndex()) {
                                Object value = row.getValueAsObject(columnInfo.getFieldMapping());
                                int displayItemType;
                                // ProgressBar columns get type 4; every other column type gets 3.
                                switch (columnInfo.getColumnType()) {
                                    case ProgressBar:
                                        displayItemType = 4;
                                        break;
                                    default:
                                        displayItemType = 3;
                                }
                                previousItem = new DisplayItem(displayItemType, columnInfo.getHeader(), value);
                                displayItems.add(previousItem);
                            }
                        }
                    }
                } else {
                    // previousItem is not updated here, so a later section change hides the
                    // divider of the last data item, not of a button item.
                    findTechnicalButtonRows(technicalRows, row);
                }
            }

            // Flushes the buttons of the final section, which no further section item would
            // trigger.
            addTechnicalRows(technicalRows, displayItems);
        }
    }

    /**
     * Returns the section value to carry forward, which is the new value when a section was
     * opened. The first row always opens one because the initial previous value is null.
     */
    private String createSectionRow(String previousSectionValue, String groupBy, List<DisplayItem> technicalRows, DataRow row, DisplayItem previousItem, List<DisplayItem> displayItems) throws LibraryException {
        String sectionValue = row.getValueAsString(groupBy);
        if (!sectionValue.equals(previousSectionValue)) {
            // Buttons from the previous section are flushed before the new section item, so they
            // stay inside their own group.
            addTechnicalRows(technicalRows, displayItems);
            // The 0 is boxed as the grouping level, so this calls the two-argument constructor.
            DisplayItem sectionItem = new DisplayItem(0, 0);
            sectionItem.setDataRow(row);
            displayItems.add(sectionItem);
            if (previousItem != null) {
                previousItem.setHideDivider(true);
            }
            previousSectionValue = sectionValue;
        }
        return previousSectionValue;
    }

    private void addTechnicalRows(List<DisplayItem> technicalRows, List<DisplayItem> displayItems) {
        if (technicalRows.size() > 0) {
            displayItems.addAll(technicalRows);
            technicalRows.clear();
        }
    }

    /**
     * A single technical row can produce several button items, one for each button row whose
     * mapping column equals its mapping value, or none at all.
     */
    private void findTechnicalButtonRows(List<DisplayItem> technicalRows, DataRow row) throws LibraryException {
        for (ListButtonRow buttonRow : _listButtonRowCollection) {
            String mapping = buttonRow.getMapping();
            int mappingValue = buttonRow.getMappingValue();
            Integer mappingRowValue = row.getValueAsInt(mapping);
            if (mappingRowValue != null && mappingRowValue.equals(mappingValue)) {
                DisplayItem buttonItem = new DisplayItem(2, 0);
                buttonItem.setDataRow(row);
                buttonItem.setButton(buttonRow);
                technicalRows.add(buttonItem);
            }
        }
    }

    /**
     * Sorts by the group column only, ascending, replacing any sort already applied to the data
     * source.
     */
    private void sortDataSourceByGroupColumn(String groupBy) throws Exception {
        SortManager manager = new SortManager();
        ElementDescription description = new ElementDescription(groupBy);
        manager.add(new SortSpecification(description, SortDirection.Ascending));
        _parameters.dataSource.sort(manager);
    }
}
