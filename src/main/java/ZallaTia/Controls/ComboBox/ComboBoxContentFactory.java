/*
 * Builds the list control shown inside a combo box, choosing from the parameter's ListType either
 * a simple list backed by ComboBoxAdapter or a MultiRowList. createList validates the parameter,
 * stores its item-selected callback and then dispatches to one of the two builders. Both builders
 * route item clicks into handleItemClicked: the simple list through an OnItemClickListener and the
 * MultiRowList through an OnItemClicked. handleItemClicked calls the callback stored by the latest
 * createList call, so every list built by one factory reports to that latest callback.
 */
package ZallaTia.Controls.ComboBox;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Controls.Drawable.DividerDrawable;
import ZallaTia.Controls.Events.OnItemClicked;
import ZallaTia.Controls.IListViewControl;
import ZallaTia.Controls.List.ListView;
import ZallaTia.Controls.MultiRowList.MultiRowList;
import ZallaTia.Controls.R;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

/**
 * Fabryka kontroli listy dla Combobox.
 */
public class ComboBoxContentFactory {
    /**
     * Used both as the background and as the cache colour hint, so the list and its scrolling
     * cache match.
     */
    private static final int BackgroundColor = Color.rgb(242, 243, 244);

    /**
     * One divider drawable per factory, shared by the lists it builds. Its height also sets the
     * divider height.
     */
    private final DividerDrawable DividerDrawable = new DividerDrawable();

    /**
     * Replaced on every createList call.
     */
    private OnListItemSelected _onItemSelected;

    /**
     * Position and id are ignored, and the click only signals that a choice happened.
     */
    private final AdapterView.OnItemClickListener _itemClick = new AdapterView.OnItemClickListener() {
        @SuppressWarnings("RedundantThrows")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            handleItemClicked();
        }
    };

    private final OnItemClicked _itemClicked = new OnItemClicked() {
        @Override
        public void itemClicked(int position) throws Exception {
            handleItemClicked();
        }
    };

    /**
     * Uses ListWithCustomValue with the text-changed callback when context text is enabled,
     * otherwise a plain ListView.
     */
    private IListViewControl createContentList(ContentListParameter parameter) throws LibraryException {
        IListViewControl newListViewControl;
        if (parameter._isContextTextEnabled) {
            ListWithCustomValue element = new ListWithCustomValue(parameter._context);
            element.setContextTextChanged(parameter._contextTextChanged);
            newListViewControl = element;
        } else {
            ListView element = new ListView(parameter._context, true);
            newListViewControl = element;
        }

        newListViewControl.setCacheColorHint(BackgroundColor);
        newListViewControl.setBackgroundColor(BackgroundColor);
        // Height 0 with weight 1 makes the list fill the space left in a vertical LinearLayout
        // parent.
        newListViewControl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        newListViewControl.setClickable(!parameter._isReadOnly);
        newListViewControl.setDivider(DividerDrawable);
        newListViewControl.setDividerHeight(DividerDrawable.getHeight());
        ComboBoxAdapter adapter = new ComboBoxAdapter(parameter._context, parameter._dataSource, parameter._displayValueMapping, parameter._valueMapping);
        // Custom-value lists also get confirmation mode and radio-button rows. The later
        // setMultichoiceMode call still overrides this when multichoice is on.
        adapter.setEnableConfirmationMode(parameter._isEnableConfirmation || parameter._isContextTextEnabled);
        adapter.setOnItemClickListener(_itemClick);
        adapter.setMultichoiceMode(parameter._isMultiChoice);
        newListViewControl.setAdapter(adapter);

        return newListViewControl;
    }

    private IListViewControl createContentMultiRowList(ContentListParameter parameter) throws Exception {
        // The icons are loaded from the resources of the activity that ComboBoxStyle resolves from
        // the context.
        Context  activity = ComboBoxStyle.getActivity(parameter._context);
        Resources resources = activity.getResources();
        MultiRowList list = new MultiRowList(activity, parameter._binaryService, ZallaTia.Controls.List.ListType.Normal, true);
        list.setBusinessFilterControls(parameter._businessFilterControls);
        list.setBackgroundColor(BackgroundColor);
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        list.setMultiChoiceCheckBoxEnabled(parameter._isMultiChoice, false);
        list.addColumnCollection(parameter._columnsData);
        list.setOnItemClicked(_itemClicked);
        list.setBacklightSelector(parameter._isBacklightSelector);
        list.setClickable(!parameter._isReadOnly);
        list.setOnApplyFilter(parameter._applyFilter);
        list.setListStyle(parameter._listStyle);
        list.setFilterIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_filter, null));
        list.setSortIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_sort, null));
        list.setSearchIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_search, null));
        // refreshAdapter runs last, after the data source, columns and options are set.
        list.setDataSource(parameter._dataSource);
        list.refreshAdapter();

        return list;
    }

    public IListViewControl createList(ContentListParameter parameter) throws Exception {
        // Validation runs before the callback is stored or any control is built.
        parameter.validate();

        _onItemSelected = parameter._itemSelected;

        switch (parameter._listType) {
            case List:
                return createContentList(parameter);
            case MultiRowList:
                return createContentMultiRowList(parameter);
            default:
                String message = Dictionary.getInstance().translate("5442ac13-7f48-48c7-bf34-1c040a6dc955",
                                                                    "Błąd w konfiguracji kontrolki.",
                                                                     ContextType.UserMessage);
                // Any other list type throws with a translated user message and a technical
                // message naming the type.
                throw new LibraryException(message, "Niepoprawny typ listy comboboxa: " + parameter._listType.toString());
        }
    }

    /**
     * Does nothing when the last parameter carried no callback.
     */
    protected void handleItemClicked() {
        if (_onItemSelected != null) {
            _onItemSelected.itemSelected();
        }
    }

    public enum ListType {
        List, MultiRowList
    }
}
