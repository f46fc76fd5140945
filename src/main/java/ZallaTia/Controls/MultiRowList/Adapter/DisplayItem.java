/*
 * Holds one entry of a multi-row list: a type code, an optional data row and button row, a column
 * header/value pair, a grouping level, column info, and shadow and divider flags. Creators such as
 * GroupedView build these items, bind rows and buttons through the setters, and mark the last item
 * before a new section so that it hides its divider. getItemId draws on both the type and the
 * bound row, so items of type 0, or items with no row, report no id.
 */
package ZallaTia.Controls.MultiRowList.Adapter;

import ZallaTia.Common.IColumnInfo;
import ZallaTia.Controls.MultiRowList.ListButtonRow;
import ZallaTia.Data.DataRow;

public class DisplayItem {
    private boolean _showShadow = false;
    /**
     * Set by GroupedView on the last item added before a new section item starts.
     */
    private boolean _hideDivider = false;

    /**
     * Returns -1 when no data row is bound or the type is 0. GroupedView gives type 0 to section
     * items, which carry the first row of their section, so a section item never reports that
     * row's id.
     */
    public int getItemId() {
        if (_dataRow != null && _displayItemType != 0) {
            return _dataRow.getItemId();
        }
        return -1;
    }

    /**
     * Column-presentation items use this directly; the grouping level stays null.
     */
    public DisplayItem(int displayItemType, String nameInColumnPresentation, Object valueInColumnPresentation) {
        _displayItemType = displayItemType;
        _nameInColumnPresentation = nameInColumnPresentation;
        _valueInColumnPresentation = valueInColumnPresentation;
        _groupingLevel = null;
    }

    /**
     * Used for row-bound items; groupingLevel may be null, as when a row has no column layout
     * level.
     */
    public DisplayItem(int displayItemType, Integer groupingLevel) {
        this(displayItemType, null, null);
        _groupingLevel = groupingLevel;
    }

    public ListButtonRow getButton() {
        return _button;
    }

    public int getDisplayItemType() {
        return _displayItemType;
    }

    public DataRow getDataRow() {
        return _dataRow;
    }

    public void setButton(ListButtonRow button) {
        _button = button;
    }

    public void setDataRow(DataRow dataRow) {
        _dataRow = dataRow;
    }

    private final int _displayItemType;

    public String getNameInColumnPresentation() {
        return _nameInColumnPresentation;
    }

    public Object getValueInColumnPresentation() {
        return _valueInColumnPresentation;
    }

    public Integer getGroupingLevel() {
        return _groupingLevel;
    }

    private final String _nameInColumnPresentation;
    private final Object _valueInColumnPresentation;
    private DataRow _dataRow;
    private ListButtonRow _button;
    private Integer _groupingLevel;
    private IColumnInfo _columnInfo;

    public boolean isShowShadow() {
        return _showShadow;
    }

    public void setShowShadow(boolean showShadow) {
        _showShadow = showShadow;
    }

    public boolean isHideDivider() {
        return _hideDivider;
    }

    public void setHideDivider(boolean hideDivider) {
        _hideDivider = hideDivider;
    }

    public void setColumnInfo(IColumnInfo columnInfo) {
        _columnInfo = columnInfo;
    }

    public IColumnInfo getColumnInfo() {
        return _columnInfo;
    }
}
