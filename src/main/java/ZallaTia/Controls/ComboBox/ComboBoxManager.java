/*
 * Connects an IComboBox control to an IDataSource and a pop-up ComboBoxContentView, and handles
 * opening the list, choosing, confirming, cancelling, clearing, reloading and validation. The
 * constructor wires click listeners once. The content list is built on the first open from
 * whatever settings were stored by then. Refreshes, run on the calling thread or in the
 * background, capture the selected ids, reload the data source, put the ids back, fall back to
 * auto-selection, and push the result to the control. Selection state lives in the data source;
 * _selectedItems is a snapshot taken on open so Cancel can restore it. _isRefreshing blocks
 * validation during a reload, and _refreshGeneration lets only the newest background refresh apply
 * its results.
 */
package ZallaTia.Controls.ComboBox;

import ZallaTia.Common.ColumnsData;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlExtension;
import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Common.Validation.Binding;
import ZallaTia.Common.Validation.PropertyValidation;
import ZallaTia.Common.Validation.ValidationInfo;
import ZallaTia.Common.Validation.ValidationType;
import ZallaTia.Controls.ControlExtension;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.Dialog.OnClickListener;
import ZallaTia.Controls.Events.OnApplyFilter;
import ZallaTia.Controls.Events.OnItemClicked;
import ZallaTia.Controls.IListViewControl;
import ZallaTia.Controls.MultiRowList.MultiRowList;
import ZallaTia.Controls.TextBox.OnTextChanged;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ComboBoxManager {

    /**
     * Translated texts looked up once when the class loads by fixed keys, with the given defaults
     * as fallback: the error shown for an empty required selection, and the property name it is
     * reported under.
     */
    private static final String ControlRequirementErrorMessage = Dictionary.getInstance().translate("6969f9d2-c848-4876-b56d-9486dd8aaf14", "Pole jest wymagane.", ContextType.UserMessage);
    private static final String ControlValidationName = Dictionary.getInstance().translate("e1b0dc94-c719-4526-8e3f-59681e1a0169", "Wartość", ContextType.UserMessage);
    /**
     * Id of the extra row that setDataSource appends when context text is enabled; when the
     * selected row's value equals it, the free-text field and the confirm rule switch to the typed
     * text.
     */
    private static final Integer ContextTextId = -1;
    /**
     * Label of that extra row, paired with ContextTextId in the extra-items string.
     */
    private static final String OtherText = Dictionary.getInstance().translate("69cdc3e4-7ff4-4ae0-a62c-b352e9214472", "Inne", ContextType.UserMessage);

    /**
     * Applied only in initializeContentView, so it must be set before the list is first opened.
     */
    private boolean _addDeliveryAddressMenuOption = false;
    private View.OnClickListener _addDeliveryAddressListener;
    /**
     * Read for selected ids when nothing is selected at refresh time, and again by every
     * validation pass.
     */
    private final List<Binding> _bindingCollection = new ArrayList<>();
    private boolean _backlightSelector;
    /**
     * When false, a refresh still reloads and reselects rows but does not push the new selection
     * to the control.
     */
    private boolean _canBeRefreshed = true;
    private boolean _choiceInDialog = true;

    /**
     * The confirm action commits the pending selection; exceptions go to ExceptionHandler, and the
     * handler reports true either way.
     */
    private final OnClickListener _actionClicked = new OnClickListener() {
        @Override
        public boolean onClick(final View v) {
            try {
                handleSelected();
            } catch (final Exception e) {
                ExceptionHandler.handleException(e);
            }

            return true;
        }
    };

    /**
     * The cancel action puts back the selection captured when the list was opened.
     */
    private final View.OnClickListener _cancelClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                handleCancelSelection();
            } catch (final Exception e) {
                ExceptionHandler.handleException(e);
            }

        }
    };

    private final View.OnClickListener _comboClick = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                handleOpenCombo();
            } catch (final Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };

    private final View.OnClickListener _clearClicked = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            try {
                handleClearClicked();
            } catch (final Exception e) {
                ExceptionHandler.handleException(e);
            }
        }
    };
    private final IComboBox _control;
    /**
     * Created eagerly but initialized only on the first open, so calls made before then reach an
     * uninitialized view.
     */
    private final ComboBoxContentView _contentView = new ComboBoxContentView();
    /**
     * Free text typed for the extra row; kept in sync by _contextTextChanged and required to be
     * non-empty before confirming that row.
     */
    private String _contextText;

    private final OnTextChanged _contextTextChanged = new OnTextChanged() {

        @Override
        public void changed(final String newValue) throws Exception {
            handleContextTextChanged();
        }
    };

    private boolean _contextTextEnabled;
    private IDataSource _dataSource;
    private String _displayValueMapping;
    private boolean _enableConfirmation;
    /**
     * Raw extra-items string passed to the data source. With context text enabled, setDataSource
     * joins it with ";" before the extra row's "id,text" pair.
     */
    private String _extraItems;
    private final ComboBoxContentFactory _factory = new ComboBoxContentFactory();
    /**
     * Ids queued by setSelectedValue, setSelectedObjectList or clearSelection while the data
     * source is missing or empty. They are merged into the ids restored by a refresh only when no
     * other ids were collected, and they stay queued afterwards.
     */
    private List<Object> _initialSelectedValue = new ArrayList<>();
    /**
     * Bumped by each refresh; a background load applies its result only if the counter has not
     * moved since it started.
     */
    private final AtomicInteger _refreshGeneration = new AtomicInteger(0);
    private IBinaryService _binaryService;
    /**
     * Tri-state: only TRUE switches validation to the required check; null and FALSE both fall
     * through to binding validation.
     */
    private Boolean _hardRequired;
    private boolean _isMultiChoice;
    /**
     * True between the start and end of a refresh; getValidationInfo returns an empty list while
     * it is set.
     */
    private volatile boolean _isRefreshing;
    private ComboBoxContentFactory.ListType _listType = ComboBoxContentFactory.ListType.List;
    private final ControlExtension _controlExtension;
    /**
     * Default handler passed into the content list. Replacing it through setOnItemSelected drops
     * handleItemSelected, and the replacement reaches the list only if it is set before the first
     * open.
     */
    private OnListItemSelected _onItemSelected = () -> {
        try {
            handleItemSelected();
        } catch (final Exception e) {
            ExceptionHandler.handleException(e);
        }
    };
    private boolean _readOnly = false;
    private boolean _selectFirstItemAlways;
    /**
     * Snapshot of the data source's selection taken in handleOpenCombo and restored by
     * handleCancelSelection.
     */
    private final List<DataRow> _selectedItems = new ArrayList<>();
    private boolean _selectFirstItemIfOnlyOne;
    /**
     * When non-null, updateComboBox shows this fixed text instead of the selected items.
     */
    private String _hardLabelText = null;
    private boolean _supportValidation;
    private String _valueMapping;
    /**
     * Controls handed to the content list when it is built; adding one after the first open does
     * not reach the list.
     */
    private final List<IControl> _businessFilterControls = new ArrayList<>();
    /**
     * Field mappings of user-filterable columns, passed to the data source on every refresh.
     */
    private final List<String> _filterColumns = new ArrayList<>();
    /**
     * Filtering inside the list is forwarded to the control's own apply-filter event.
     */
    private final OnApplyFilter _applyFilter = new OnApplyFilter() {
        @Override
        public void applyFilter() throws Exception {
            handleApplyFilter();
        }
    };

    private ColumnsData _columnsData;
    private Integer _listStyle = 0;

    /**
     * The control's context is used for the extension, and initialize then attaches the click
     * listeners, so the control opens the list as soon as construction ends.
     */
    public ComboBoxManager(final IComboBox control) {
        _control = control;
        _controlExtension = new ControlExtension(control.getContext(), control);
        initialize();
    }

    public void setBinaryService(final IBinaryService binaryService) {
        _binaryService = binaryService;
    }

    public void setOnLongClickItemListener(final OnItemClicked listener) {
        _contentView.setOnLongClickItemListener(listener);
    }

    protected void handleApplyFilter() throws Exception {
        _control.invokeApplyFilter();

    }

    public void addBinding(final Binding binding) {
        _bindingCollection.add(binding);
    }

    /**
     * Appends each column's field mapping whose canUserFilter is true. For example, columns A
     * (filterable) and B (not) add only "A". Repeated calls accumulate entries, including
     * duplicates, while _columnsData keeps only the last collection.
     */
    public void addColumnCollection(final ColumnsData cData) {
        for (IColumnInfo cInfo : cData.getColumnColumnInfoList()) {
            boolean canFilter = cInfo.canUserFilter();
            String itemName = cInfo.getFieldMapping();
            if (canFilter) {
                _filterColumns.add(itemName);
            }
        }
        _columnsData = cData;
    }

    private void afterDataSourceLoaded() throws Exception {
        _control.invokeAfterDataSourceLoaded();
    }

    public void setOnItemSelected(final OnListItemSelected listener) {
        _onItemSelected = listener;
    }

    /** For Kotlin Runnable objects; plain lambdas go to the overload above. */
    public void setOnItemSelected(final Runnable... listeners) {
        // Wraps the runnables into one listener that calls them in array order; a runtime
        // exception in one skips the ones after it.
        setOnItemSelected(() -> { for (Runnable listener : listeners) listener.run(); });
    }

    /**
     * Adds the queued initial ids only when nothing was collected, so a live selection or a bound
     * value always takes precedence.
     */
    private void appendInitialSelectedValue(final List<Object> values) {
        if (values.size() == 0 && _initialSelectedValue.size() > 0) {
            values.addAll(_initialSelectedValue);
        }
    }

    /**
     * With selectFirstItemIfOnlyOne and exactly one real row, or selectFirstAlways and at least
     * one row, the first row is selected; for example 3 rows with only the "if only one" flag
     * selects the null row for the mapping instead.
     */
    private void autoSelect(final String mapping) throws Exception {
        final int itemsCount = _dataSource.getRealCount();

        final boolean selectFirst = _selectFirstItemIfOnlyOne && itemsCount == 1;
        final boolean selectFirstAlways = _selectFirstItemAlways && itemsCount > 0;

        if (selectFirst || selectFirstAlways) {
            _dataSource.selectFirstRow();
        } else {
            _dataSource.selectNullRow(mapping);
        }
    }

    /**
     * Each binding is detached before the list is emptied, so no binding keeps a link to this
     * control.
     */
    public void clearBindingCollection() {
        for (final Binding binding : _bindingCollection) {
            binding.clearBinding();
        }
        _bindingCollection.clear();
    }

    /**
     * Ids come from the selected rows read as ints through the value mapping. If no rows are
     * selected, they come from the bindings instead, and the queued initial ids are the last
     * resort. For example, with no selection and a SelectedValue binding holding 7 the result is
     * [7], and the queued ids are ignored.
     */
    private List<Object> collectSelectedIdCollection(final List<DataRow> selectedItems) throws Exception {
        final List<Object> idsCollection = new ArrayList<Object>(selectedItems.size());
        if (selectedItems.size() == 0) {
            collectSelectedIdFromBinding(idsCollection);
        } else {
            for (final DataRow selected : selectedItems) {
                idsCollection.add(selected.getValueAsInt(_valueMapping));
            }
        }

        appendInitialSelectedValue(idsCollection);
        return idsCollection;
    }

    /**
     * Only bindings targeting "SelectedValue" (one Integer) or "SelectedObjectList" (a list of
     * Integer) contribute, and null source values are skipped. A source holding another type makes
     * the cast throw ClassCastException.
     */
    private void collectSelectedIdFromBinding(final List<Object> idsCollection) throws Exception {
        for (final Binding binding : _bindingCollection) {
            final String propertyName = binding.getTargetPropertyName();
            if (propertyName.equals("SelectedValue")) {
                final Integer value = (Integer) binding.getSourceBindedValue();
                if (value != null) {
                    idsCollection.add(value);
                }
            } else if (propertyName.equals("SelectedObjectList")) {
                final ArrayList<Integer> selectedIdList = (ArrayList<Integer>) binding.getSourceBindedValue();
                if (selectedIdList != null) {
                    for (final Integer id : selectedIdList) {
                        idsCollection.add(id);
                    }
                }
            }
        }
    }

    public List<Binding> getBindingCollection() {
        return _bindingCollection;
    }

    public String getContextText() {
        return _contextText;
    }

    public IControlExtension getControlExtension() {
        return _controlExtension;
    }

    /**
     * Asks the control to validate its selected value; with nothing selected there is nothing to
     * check and null is returned.
     */
    protected PropertyValidation getControlPropertyValidation() throws Exception {
        final Object selectedId = _control.getSelectedValue();
        if (selectedId != null) {
            return _control.invokeControlValidation("SelectedValue", selectedId);
        } else {
            return null;
        }
    }

    /**
     * Always returns one entry; its ValidationInfo is marked as an error with the required message
     * only when the data source has no selected item.
     */
    private PropertyValidation getControlValidationInfo() {
        final PropertyValidation retValue = new PropertyValidation();
        retValue.setPropertyName(ControlValidationName);

        final ValidationInfo validation = new ValidationInfo();
        if (_dataSource.getSelectedItemCount() == 0) {
            validation.setValidationType(ValidationType.Error);
            validation.setMessage(ControlRequirementErrorMessage);
        }

        retValue.addValidationInfo(validation);
        return retValue;
    }

    public IDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Falls back to a fresh empty list when no data source is set.
     */
    public List<DataRow> getSelectedItems() {
        if (_dataSource != null) {
            return _dataSource.getSelectedItems();
        }

        return new ArrayList<>(0);
    }

    /**
     * Reads the value mapping of the first selected row; null when nothing is selected.
     */
    public Object getSelectedObject() throws LibraryException {
        Object retValue = null;

        final List<DataRow> itemsList = _dataSource.getSelectedItems();
        if (itemsList.size() > 0) {
            retValue = itemsList.get(0).getValueAsObject(_valueMapping);
        }

        return retValue;
    }

    /**
     * Rows whose value mapping is null are left out, so the result can be shorter than the
     * selection.
     */
    public List<Object> getSelectedObjectList() throws LibraryException {
        final List<Object> retValue = new ArrayList<Object>();
        final List<DataRow> itemsList = _dataSource.getSelectedItems();
        for (final DataRow row : itemsList) {
            final Object id = row.getValueAsObject(_valueMapping);
            if (id != null) {
                retValue.add(id);
            }
        }

        return retValue;
    }

    /**
     * Does nothing while a refresh runs. In required mode only the required check is used;
     * otherwise each binding with a validated object is checked. The control's own validation is
     * added in both modes. The collected results are pushed to the control only when something set
     * displayErrors: required mode, any binding at all, or a control validation result.
     */
    public List<PropertyValidation> getValidationInfo() throws Exception {
        final List<PropertyValidation> result = new ArrayList<PropertyValidation>(_bindingCollection.size());
        if (!_isRefreshing) {
            boolean displayErrors = false;
            if (_hardRequired != null && _hardRequired) {
                final PropertyValidation controlValidation = getControlValidationInfo();
                if (controlValidation != null) {
                    result.add(controlValidation);
                }
                displayErrors = true;
            } else {
                final boolean isContextTextRow = isContextTextRowSelected();
                for (final Binding binding : _bindingCollection) {
                    if (binding.getValidatedObject() != null) {
                        final String propertyName = binding.getTargetPropertyName();
                        final boolean isContextTextProperty = "ContextText".compareTo(propertyName) == 0;
                        // A binding is really validated only when it matches the current mode. For
                        // example, with the extra row selected only the "ContextText" binding is
                        // validated, while a SelectedValue binding gets a default correct result
                        // so an older error on it is cleared.
                        if ((isContextTextProperty == isContextTextRow)) {
                            final PropertyValidation validation = binding.getValidation();
                            if (validation != null) {
                                validation.setControl(_control);
                                result.add(validation);
                            }
                        } else {
                            final PropertyValidation defaultValidation = PropertyValidation.getCorrectValidation(propertyName);
                            if (defaultValidation != null) {
                                result.add(defaultValidation);
                            }
                        }
                    }
                    // Set for every binding in the loop, even ones without a validated object, so
                    // any binding causes the push.
                    displayErrors = true;
                }
            }

            final PropertyValidation controlValidation = getControlPropertyValidation();
            if (controlValidation != null) {
                result.add(controlValidation);
                displayErrors = true;
            }

            if (displayErrors) {
                _controlExtension.setValidationInfoCollection(result);
                _control.refreshDrawableState();
            }
        }

        return result;
    }

    /**
     * Replaces the current selection with the snapshot from handleOpenCombo before telling the
     * control about the cancel.
     */
    protected void handleCancelSelection() throws Exception {
        _dataSource.clearSelectedItems();
        _dataSource.addAllSelectedItem(_selectedItems);
        _control.invokeCancelClick();
    }

    /**
     * Keeps _contextText in step with the field so the confirm button reflects the typed text
     * right away.
     */
    protected void handleContextTextChanged() throws LibraryException {
        _contextText = _contentView.getContextText();
        updateConfirmationButton();
    }

    /**
     * Without confirmation a choice closes the list and is committed at once. With confirmation
     * only the button and the free-text field are updated, and the commit waits for the action
     * click. Validation is recomputed in both cases.
     */
    public void handleItemSelected() throws Exception {
        if (!_enableConfirmation) {
            _contentView.close();
            updateSelectedValues();
        } else {
            updateConfirmationButton();
            if (_contextTextEnabled) {
                updateContextTextEnable();
            }
        }

        getValidationInfo();
    }

    /**
     * Focus goes to the parent view when there is one, otherwise to the control itself. The
     * snapshot is taken before show so Cancel returns to the state at opening, and the button
     * states are set after show from the current selection.
     */
    protected void handleOpenCombo() throws Exception {
        final View parent = (View) _control.getParent();
        if (parent != null) {
            parent.requestFocus();
        } else {
            _control.requestFocus();
        }

        if (!_contentView.isInitialized()) {
            initializeContentView();
        }

        _contentView.getList().refreshColumns();
        storeSelectedItemsList();
        _contentView.show();
        updateConfirmationButton();
        updateClearButton();
    }

    private void storeSelectedItemsList() {
        _selectedItems.clear();
        _selectedItems.addAll(_dataSource.getSelectedItems());
    }

    /**
     * Bundles the current settings into the list parameters; settings changed after this first
     * build do not reach the list. The delivery-address option casts the list to MultiRowList, so
     * it throws ClassCastException for other list types.
     */
    private void initializeContentView() throws Exception {
        final Context context = _control.getContext();

        final ContentListParameter contentListParameter = new ContentListParameter(context, _backlightSelector, _contextTextEnabled, _enableConfirmation, _isMultiChoice,
                _readOnly, _listType, _displayValueMapping, _valueMapping, _columnsData, _dataSource, _onItemSelected, _contextTextChanged, _binaryService,
                _businessFilterControls, _applyFilter, _listStyle);

        final IListViewControl list = _factory.createList(contentListParameter);
        applyMultiRowListColumnVisibility(list);
        if (_addDeliveryAddressMenuOption) {
            ((MultiRowList) list).addNewDeliveryAddressMenuItem(_addDeliveryAddressListener);
        }

        final String label = _controlExtension.getLabelText();
        _contentView.initialize(_control.getContext(), list, _choiceInDialog, _enableConfirmation, label, _listType, _contextTextEnabled);
        list.setTitle(label);
    }

    /**
     * Each map entry gives a column mapping and a Boolean array whose first two values go to
     * setColumnVisibility. The map is fetched even for lists that are not a MultiRowList, which
     * then return unchanged; an empty map leaves the columns as built.
     */
    private void applyMultiRowListColumnVisibility(IListViewControl list)
            throws Exception {
        HashMap<String, Boolean[]> visabilityInfoList = _control.getMultirowListContentVisibilityInfo();

        if (list == null || !(list instanceof MultiRowList)) {
            return;
        }

        if (visabilityInfoList.size() > 0) {
            for (Map.Entry<String, Boolean[]> entry : visabilityInfoList.entrySet()) {
                String mapping = entry.getKey();
                Boolean[] info = entry.getValue();
                ((MultiRowList) list).setColumnVisibility(mapping, info[0], info[1]);
            }
            ((MultiRowList) list).updateAvailableFilters();
            list.refreshColumns();

        }
    }

    protected void handleSelected() throws Exception {
        updateSelectedValues();
    }

    /**
     * Runs once from the constructor; wires the control's tap and the content view's action,
     * cancel and clear buttons to this manager.
     */
    private void initialize() {
        _control.setClickable(true);
        _control.setOnClickListener(_comboClick);
        _contentView.setOnActionClickListener(_actionClicked);
        _contentView.setOnCancelClickListener(_cancelClicked);

        _contentView.setOnClearClickListener(_clearClicked);
    }

    /**
     * True only with context text enabled and a selection whose first value, cast to Integer,
     * equals ContextTextId; the value mapping must therefore hold Integer values.
     */
    private boolean isContextTextRowSelected() throws LibraryException {
        boolean isContextText = false;
        if (_contextTextEnabled && _dataSource != null && _dataSource.getSelectedItemCount() > 0) {
            final Integer selectedId = (Integer) getSelectedObject();
            isContextText = ContextTextId.equals(selectedId);
        }

        return isContextText;
    }

    public boolean isMultiChoice() {
        return _isMultiChoice;
    }

    /**
     * Validation is supported when set explicitly or when any binding has a validated object.
     */
    public boolean isSupportValidation() {
        boolean supportValidation = false;
        for (final Binding binding : _bindingCollection) {
            if (supportValidation == false && binding.getValidatedObject() != null) {
                supportValidation = true;
            }
        }

        return _supportValidation || supportValidation;
    }

    /**
     * Bumping the generation first makes any pending background refresh discard its result. Ids
     * are captured before load so they can be reapplied to the reloaded rows. The finally block
     * clears the refresh flag even when a step throws, but invokeRefresh then runs only when no
     * step threw.
     */
    public void refresh(final EntityData contextData) throws Exception {
        _refreshGeneration.incrementAndGet();

        if (_dataSource != null) {
            _isRefreshing = true;
            try {
            List<Object> idsCollection = collectSelectedIdCollection(_dataSource.getSelectedItems());
            _dataSource.setFilterColumns(_filterColumns);
            _dataSource.setContextData(contextData);
            _dataSource.load();
            refreshListRowsCount();

            afterDataSourceLoaded();
            _dataSource.setSelectedIdItems(idsCollection, _valueMapping);

            if (_enableConfirmation) {
                updateConfirmationButton();
            }

            // Auto-selection runs only when none of the restored ids matched a reloaded row.
            if (_dataSource.getSelectedItems().size() == 0) {
                autoSelect(_valueMapping);
            }
            if (_canBeRefreshed) {
                updateSelectedValues();
            }
            } finally {
                _isRefreshing = false;
            }
        }

        _control.invokeRefresh();
    }

    /**
     * Preparation runs on the calling thread, load runs on a new thread, and everything after load
     * is posted to the main looper. Without a data source only the refresh event fires.
     */
    public void refreshAsync(final EntityData contextData) {
        if (_dataSource == null) {
            try {
                _control.invokeRefresh();
            } catch (final Exception exc) {
                ExceptionHandler.handleException(exc);
            }
            return;
        }

        // The flag is raised before the generation bump, so validation stays blocked from the
        // moment the refresh starts.
        _isRefreshing = true;
        final int generation = _refreshGeneration.incrementAndGet();
        final List<Object> idsCollection;
        try {
            idsCollection = collectSelectedIdCollection(_dataSource.getSelectedItems());
            _dataSource.setFilterColumns(_filterColumns);
            _dataSource.setContextData(contextData);
        } catch (final Exception exc) {
            _isRefreshing = false;
            ExceptionHandler.handleException(exc);
            return;
        }

        // Created on the calling thread but bound to the main looper, so every posted block runs
        // on the UI thread whatever thread called refreshAsync.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                _dataSource.load();
            } catch (final Exception exc) {
                mainHandler.post(() -> {
                    // A failed load clears the flag only if no newer refresh has started;
                    // otherwise the newer one owns it.
                    if (generation == _refreshGeneration.get()) {
                        _isRefreshing = false;
                    }
                    ExceptionHandler.handleException(exc);
                });
                return;
            }

            mainHandler.post(() -> {
                // A newer refresh has started; this result is dropped and the newer one clears the
                // flag.
                if (generation != _refreshGeneration.get()) {
                    return;
                }

                // If the control is not a View or is no longer attached, results are discarded and
                // no refresh event fires.
                if (!(_control instanceof View) || !((View) _control).isAttachedToWindow()) {
                    _isRefreshing = false;
                    return;
                }

                try {
                    refreshListRowsCount();
                    afterDataSourceLoaded();
                    _dataSource.setSelectedIdItems(idsCollection, _valueMapping);

                    if (_enableConfirmation) {
                        updateConfirmationButton();
                    }

                    if (_dataSource.getSelectedItems().size() == 0) {
                        autoSelect(_valueMapping);
                    }
                    if (_canBeRefreshed) {
                        updateSelectedValues();
                    }
                } catch (final Exception exc) {
                    ExceptionHandler.handleException(exc);
                } finally {
                    _isRefreshing = false;
                    try {
                        _control.invokeRefresh();
                    } catch (final Exception exc) {
                        ExceptionHandler.handleException(exc);
                    }
                }
            });
        }).start();
    }

    /**
     * Only a MultiRowList has its row count refreshed; when the content view reports no list type
     * nothing happens.
     */
    private void refreshListRowsCount() throws Exception {
        if (_contentView != null && _contentView.getListType() != null) {
            switch (_contentView.getListType()) {
                case MultiRowList:
                    ((MultiRowList) _contentView.getList()).refreshRowsCount();
                    break;
                default:
                    //do notting
            }
        }
    }

    private void selectedChangedCollection() throws Exception {
        _control.invokeSelectedChangedCollection();
    }

    /**
     * Only stores the flag; it takes effect in setDataSource and on the first open, so it must be
     * set before both.
     */
    public void setAddContextText(final boolean value) throws LibraryException {
        _contextTextEnabled = value;
    }

    public void setBacklightSelector(final boolean value) {
        _backlightSelector = value;
    }

    public void setChoiceInDialog(final boolean value) {
        _choiceInDialog = value;
    }

    public void setColumnMapping(final String value) {
        _displayValueMapping = value;
    }

    /**
     * Non-null text also selects the extra row by ContextTextId, so a data source must already be
     * set.
     */
    public void setContextText(final String value) throws Exception {
        _contextText = value;
        if (value != null) {
            _dataSource.setSelectedIdItem(ContextTextId, _valueMapping);
        }
    }

    /**
     * The mappings are captured here, so the value and display mappings must be set first. With
     * context text enabled, confirmation is forced on and the extra row is appended. For example,
     * null extra items give "-1," followed by OtherText, and extra items "X" give "X;-1," followed
     * by OtherText. Extra items are passed again as leading items in both cases.
     */
    public void setDataSource(final IDataSource dataSource) throws Exception {
        _dataSource = dataSource;

        final String mappings[] = new String[]{_valueMapping, _displayValueMapping};

        if (_contextTextEnabled) {
            setEnableConfirmationMode(true);
            StringBuilder sb = new StringBuilder();
            if (_extraItems != null) {
                sb.append(_extraItems).append(";");
            }
            sb.append(ContextTextId).append(',').append(OtherText);
            _dataSource.setExtraEndItems(sb.toString(), mappings);
        }

        _dataSource.setExtraItems(_extraItems, mappings);
    }

    /**
     * The confirm button is re-evaluated right away; this does nothing when confirmation is turned
     * off.
     */
    public void setEnableConfirmationMode(final boolean value) throws LibraryException {
        _enableConfirmation = value;

        updateConfirmationButton();
    }

    public void setExtraItems(final String extraItems) {
        _extraItems = extraItems;
    }

    /**
     * The extension sees a plain boolean, so null counts as not required.
     */
    public void setHardRequired(final Boolean value) {
        _controlExtension.setRequired(value != null && value);
        _hardRequired = value;
    }

    public void setListType(final ComboBoxContentFactory.ListType values) {
        _listType = values;
    }

    /**
     * Turning multi-choice on forces confirmation mode; turning it off leaves confirmation as it
     * was.
     */
    public void setMultiChoice(final boolean value) throws LibraryException {
        _isMultiChoice = value;
        if (value) {
            setEnableConfirmationMode(true);
        }
    }

    public void setMultiChoiceMode(final boolean value) throws LibraryException {
        setMultiChoice(value);
    }

    public void setReadOnly(boolean value) {
        _readOnly = value;
    }

    public void setSelectedFirstAlways(final boolean value) {
        _selectFirstItemAlways = value;
    }

    /**
     * While the data source is missing or has no rows, the values are queued for the next refresh.
     * Otherwise they are selected now and pushed to the control.
     */
    public void setSelectedObjectList(final ArrayList<Object> objectList) throws Exception {
        if (isDataSourceLoaded()) {
            _initialSelectedValue.addAll(objectList);
        } else {
            _dataSource.setSelectedSingleKeyValues(objectList);
            updateSelectedValues();
        }
    }

    /**
     * Same rule for one id, which is matched through the value mapping.
     */
    public void setSelectedValue(final Integer id) throws Exception {
        if (isDataSourceLoaded()) {
            _initialSelectedValue.add(id);
        } else {
            _dataSource.setSelectedIdItem(id, _valueMapping);
            updateSelectedValues();
        }
    }

    /**
     * True when there is no data source, it has no items object, or it has zero rows. For example,
     * a source holding 3 rows gives false.
     */
    private boolean isDataSourceLoaded() {
        return !(_dataSource != null && _dataSource.getItems() != null && !(_dataSource.getItems().totalRowCount() == 0));
    }

    @Deprecated
    public void removeSelection() {
        _contentView.removeSelection();
    }

    public void setSelectFirstItemIfOnlyOne(final boolean value) {
        _selectFirstItemIfOnlyOne = value;
    }

    public void setSupportValidation(final boolean value) {
        _supportValidation = value;
    }

    public void setValueMapping(final String value) {
        _valueMapping = value;
    }

    /**
     * The fixed label, when set, hides the selected items. The selection-changed event fires in
     * both cases.
     */
    private void updateComboBox() throws Exception {
        if (_hardLabelText == null) {
            _control.updateSelectedItems();
        } else {
            _control.setText(_hardLabelText);
        }

        selectedChangedCollection();
    }

    /**
     * Only in confirmation mode: the button is enabled when something is selected. With context
     * text enabled, the extra row also needs non-empty typed text, and any other row needs a
     * non-null value. For example, extra row plus "" disables it, and extra row plus "a" enables
     * it.
     */
    private void updateConfirmationButton() throws LibraryException {
        if (_enableConfirmation) {
            boolean enable = false;

            if (_dataSource != null && _dataSource.getSelectedItemCount() > 0) {
                if (_contextTextEnabled) {
                    final Integer selectedId = (Integer) getSelectedObject();
                    if (ContextTextId.equals(selectedId)) {
                        enable = _contextText != null && _contextText.length() > 0;
                    } else {
                        enable = selectedId != null;
                    }
                } else {
                    enable = true;
                }
            }

            _contentView.enableAcion(enable);
        }
    }

    /**
     * The free-text field is enabled only while the extra row is selected.
     */
    private void updateContextTextEnable() throws LibraryException {
        if (_enableConfirmation) {
            final boolean enableContextText = isContextTextRowSelected();

            _contentView.enableContextText(enableContextText);
        }
    }

    /**
     * Only ComboBox instances get the text update and selection-changed event; other IComboBox
     * implementations are skipped.
     */
    public void updateSelectedValues() throws Exception {
        if (_control instanceof ComboBox) {
            updateComboBox();
        }
    }

    /**
     * Returns the live queue, so changes made through the result affect later refreshes.
     */
    public Object getInitialSelectedValue() {
        return _initialSelectedValue;
    }

    /**
     * Same missing-or-empty rule as setSelectedValue. Otherwise the selection is cleared and
     * treated as a choice, which commits it immediately when confirmation is off.
     */
    public void clearSelection() throws Exception {
        if (isDataSourceLoaded()) {
            _initialSelectedValue.clear();
        } else {
            _dataSource.clearSelectedItems();
            handleItemSelected();
        }
    }

    /**
     * The text is shown at once and kept over later selection updates until this is called again.
     */
    @Deprecated
    public void setHardLabelText(final String labelText) {
        _hardLabelText = labelText;
        _control.setText(labelText);
    }

    @Deprecated
    public void reloadContentList() {
        _contentView.reloadContentList();
    }

    @Deprecated
    public boolean isInitilized() {
        // True whenever no refresh is in progress.
        return _isRefreshing == false ? true : false;
    }

    public void addBusinessFilter(final IControl ctrl) {
        _businessFilterControls.add(ctrl);
    }

    public Iterator<IColumnInfo> getColumnIterator() {
        return _contentView.getColumnIterator();
    }

    public void refreshColumns() throws Exception {
        _contentView.refreshColumns();
    }

    public void updateAvailableFilters() throws Exception {
        _contentView.updateAvailableFilters();
    }

    /**
     * Clears the data source and the list, pushes the empty selection to the control, then closes
     * the list.
     */
    private void handleClearClicked() throws Exception {
        _dataSource.clearSelectedItems();
        _contentView.clear();
        updateSelectedValues();
        _contentView.close();
    }

    public void closeWindow() {
        _contentView.close();
    }

    /**
     * The clear button is enabled only while at least one item is selected.
     */
    private void updateClearButton() {
        if (_dataSource != null) {
            boolean enable = _dataSource.getSelectedItemCount() > 0;
            _contentView.enableClearButton(enable);
        }
    }

    public void setEnableClear(boolean enableClear) {
        _contentView.setEnableClear(enableClear);
    }

    /**
     * @return the _displayValueMapping
     */
    public String getDisplayValueMapping() {
        return _displayValueMapping;
    }

    /**
     * @return the _valueMapping
     */
    public String getValueMapping() {
        return _valueMapping;
    }

    /**
     * Display value of the first selected row; null when nothing is selected.
     */
    public String getSelectedText() throws LibraryException {
        String result = null;

        final List<DataRow> itemsList = _dataSource.getSelectedItems();
        if (itemsList.size() > 0) {
            result = itemsList.get(0).getValueAsString(_displayValueMapping);
        }

        return result;
    }

    @Deprecated
    public void setCustomValue(final String value) {
        _contentView.setCustomValue(value);
    }

    public void setCanBeRefreshed(boolean canBeRefreshed) {
        _canBeRefreshed = canBeRefreshed;
    }

    public void setListStyle(Integer listStyle) {
        _listStyle = listStyle;
    }

    public void setOnCancelClikListener(View.OnClickListener listener) {
        _contentView.setOnCancelClickListener(listener);
    }

    public void setWindowIcon(Drawable icon) {
        if (_contentView != null) {
            _contentView.setWindowIcon(icon);
        }

    }

    /**
     * Stored for initializeContentView, so it affects only a list built after this call.
     */
    public void setAddDeliveryAddressMenuOption(boolean addMenuOption, final View.OnClickListener onClickListener) {
        _addDeliveryAddressMenuOption = addMenuOption;
        _addDeliveryAddressListener = onClickListener;
    }

    public Dialog getDialog() {
        return _contentView.getDialog();
    }
}
