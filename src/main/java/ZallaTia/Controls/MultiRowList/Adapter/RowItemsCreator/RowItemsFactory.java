/*
 * Chooses how display items and row views are built from the adapter parameters. The constructor
 * selects a single creator: grouped when groupBy is set, otherwise hierarchical when both grouping
 * mappings are set, otherwise regular. createView delegates to that creator. createRowCreator
 * picks HierarchicalRowCreator for the hierarchical type or the Leveled subtype and records its
 * level count. getLevelCount stays 0 until createRowCreator has returned such a creator.
 */
package ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator;

import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Controls.MultiRowList.Adapter.AdapterParameters;
import ZallaTia.Controls.MultiRowList.Adapter.DisplayItem;
import ZallaTia.Controls.MultiRowList.ListButtonRow;
import ZallaTia.Controls.MultiRowList.PresentationType;
import ZallaTia.Controls.MultiRowList.RowCreator.HierarchicalRowCreator;
import ZallaTia.Controls.MultiRowList.RowCreator.IRowCreator;
import ZallaTia.Controls.MultiRowList.RowCreator.RowCreator;
import ZallaTia.Controls.MultiRowList.RowCreator.RowCreatorParameters;

import android.view.View;

import java.util.List;

public class RowItemsFactory {
    public enum Type {
        Regular, Hierarchical, Grouped
    }

    public enum SubType {
        Regular, Leveled
    }


    private final AdapterParameters _parameters;
    private final IRowItemsCreator _creator;
    private final Type _type;
    private final SubType _subType;
    private int _levels = 0;

    public RowItemsFactory(AdapterParameters parameters, List<ListButtonRow> listButtonRows) {
        _parameters = parameters;
        // Passed to the creators as their presentation flag; in GroupedView, true gives one item
        // per row rather than one per column.
        boolean isRowPresentation = parameters.presentation.equals(PresentationType.Row);
        String groupingLevelMapping = parameters.groupingLevelMapping;
        String groupingParentMapping = parameters.groupingParentMapping;

        boolean hierarchical = groupingLevelMapping != null && groupingParentMapping != null;
        // The subtype is decided independently of the type, so a grouped list with a column layout
        // mapping is still Leveled.
        _subType = (parameters.columnLayoutColumnMapping != null) ? RowItemsFactory.SubType.Leveled : RowItemsFactory.SubType.Regular;

        // grouped
        String groupBy = parameters.groupBy;
        // groupBy takes precedence, even when both hierarchy mappings are also set.
        if (groupBy != null) {
            _type = Type.Grouped;
            _creator = new GroupedView(groupBy, parameters, isRowPresentation, listButtonRows);
            return;
        }

        // dynamic levels
        if (hierarchical) {
            _type = Type.Hierarchical;
            _creator = new HierarchicalView(parameters, groupingLevelMapping, groupingParentMapping, isRowPresentation);
            return;
        }

        // simple
        _type = Type.Regular;
        _creator = new NormalView(parameters, isRowPresentation);
    }

    public Type getType() {
        return _type;
    }

    public void createView(List<DisplayItem> displayItems) throws Exception {
        _creator.createItems(displayItems);
    }

    public IRowCreator createRowCreator(View.OnClickListener clickListener, View.OnClickListener secondClickListener,
                                        View.OnLongClickListener longClickListener) throws LibraryException {

        RowCreatorParameters parameters = new RowCreatorParameters(_parameters, clickListener, secondClickListener, longClickListener);
        // A Grouped or Regular list that is Leveled also gets HierarchicalRowCreator, which
        // matches the level-based item types of 1000 and above that GroupedView emits.
        if (_type == RowItemsFactory.Type.Hierarchical || _subType == SubType.Leveled) {
            HierarchicalRowCreator creator = new HierarchicalRowCreator(parameters, _parameters.columnList);
            _levels = creator.getLevels();
            return creator;
        }

        return new RowCreator(parameters, _parameters.columnList);
    }

    /**
     * Returns 0 before createRowCreator runs, and also when it returned a plain RowCreator.
     */
    public int getLevelCount() {
        return _levels;
    }

    /**
     * Writes into the same parameters object that the creator built in the constructor also holds.
     */
    public void setMultiChoiceCheckBoxEnabled(boolean multiChoiceCheckBoxEnabled, boolean multiChoiceNeedMoreSpace) {
        _parameters.multiChoiceCheckBoxEnabled = multiChoiceCheckBoxEnabled;
        _parameters.multiChoiceNeedMoreSpace = multiChoiceNeedMoreSpace;
    }
}
