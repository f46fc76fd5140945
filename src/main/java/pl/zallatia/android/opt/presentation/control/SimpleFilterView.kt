/*
 * Shows a vertical filter panel: a ListView of filter rows, a button bar and, hidden below them,
 * any business filter controls. Business controls come first in _filterItems, and each one's id
 * equals its row index; the user-filterable columns follow. Tapping a row opens a dialog for that
 * row's type. Column dialogs write into _temporaryFilterMap, while business rows push values into
 * their hidden control and track active ids in _businessActiveFilterList. Apply copies the working
 * map into _filterMap and closes the parent drawer, and onOpenView copies _filterMap back into the
 * working map each time the panel opens.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.ColumnType
import ZallaTia.Common.Dictionary.ContextType
import ZallaTia.Common.Dictionary.Dictionary
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.IColumnInfo
import ZallaTia.Common.IControl
import ZallaTia.Common.TimeDateFormat
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Buttons.ButtonStyleFactory
import ZallaTia.Controls.Buttons.ImageButton
import ZallaTia.Controls.ChoiceList.ChoiceList
import ZallaTia.Controls.ChoiceList.ChoiceListCollectionAdapter
import ZallaTia.Controls.ChoiceList.ChoiceListRow
import ZallaTia.Controls.Columns.TextColumn
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.DatePicker.DatePickerView
import ZallaTia.Controls.DateTime.DateTimeRange
import ZallaTia.Controls.Dialog.Dialog
import ZallaTia.Controls.Dialog.OnClickListener as DialogClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Events.OnSingleItemClickListener
import ZallaTia.Controls.KeyboardType
import ZallaTia.Controls.Label
import ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator.RowItemsFactory
import ZallaTia.Controls.MultiRowList.Filter.FilterListAdapter
import ZallaTia.Controls.MultiRowList.Filter.ICustomFilter
import ZallaTia.Controls.Panel
import ZallaTia.Controls.ScrollPanel
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.TextBox.TextBox

import android.content.Context
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView

import androidx.core.content.res.ResourcesCompat

import java.text.Collator
import java.util.Date

import pl.zallatia.android.wapromobile.R

/**
 * Subclasses supply getValueAsString, which lets createPossibleValueListForColumn turn data rows
 * into the distinct values offered by choose-from-list dialogs.
 */
abstract class SimpleFilterView(context: Context, columns: List<IColumnInfo>,
                                itemsList: List<Any>, parent: SlidingDrawer,
                                businessFilterControls: List<IControl>?,
                                type: RowItemsFactory.Type) : LinearLayout(context) {
    /**
     * Caches dialogs by list position. createDateRangeDialog and createCustomFilterDialog both
     * store into it, but getAnswerDialog reads it only for business rows. Column date rows always
     * build a new dialog, which overwrites the entry.
     */
    private val _dialogCacheMap = mutableMapOf<Int, Dialog>()
    private val _context: Context
    private val _parent: SlidingDrawer
    private val _businessFilterControls: List<IControl>?
    private val _filterMap = mutableMapOf<String, MutableMap<FilterOperation, FilterValue?>>()
    /**
     * Working filters edited by the column dialogs. The same map instance is handed to
     * FilterListAdapter at construction.
     */
    private val _temporaryFilterMap = mutableMapOf<String, MutableMap<FilterOperation, FilterValue?>>()
    /**
     * Set whenever a column filter is added, removed or cleared. It enables Apply, and it makes
     * the filterMap getter commit the working map.
     */
    private var _isFilterChanged = false
    /**
     * Set by setBusinesFilterChange. onOpenView and the filterMap getter reset it to false.
     */
    private var _isBusinessFilterChanged = false
    /**
     * Rows in display order: business columns at indices 0.._businessFilterLastItemIndex, then
     * every entry of _filterColumnItems.
     */
    private val _filterItems: MutableList<IColumnInfo?> = ArrayList()
    /**
     * Column filters that passed createFilterColumnItems, with no two sharing a header.
     */
    private val _filterColumnItems: MutableList<IColumnInfo?> = ArrayList()
    /**
     * Distinct sorted values per field mapping, built on first use by
     * createChooseFromTheListDialog. setFilteredListRowsCollection clears it.
     */
    private val _chooseFromListItems: MutableMap<String, MutableList<String>> = mutableMapOf()
    private var _businessFilterCreated = false
    /**
     * Index of the last business row, or -1 when there are none. Positions above it are column
     * rows.
     */
    private var _businessFilterLastItemIndex = 0
    private lateinit var _buttonSpacer: LinearLayout
    /**
     * Disables the list before handling a tap so a second tap cannot open another dialog.
     * onListItemClick re-enables it at its end, and this catch re-enables it if handling throws.
     */
    private val _onItemClickListener: AdapterView.OnItemClickListener = object : OnSingleItemClickListener() {
        override fun onSingleItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
            try {
                _listView.isEnabled = false
                onListItemClick(parent, view, position, id)
            } catch (e: Exception) {
                _listView.isEnabled = true
                ExceptionHandler.handleException(e)
            }
        }
    }
    private var _type: RowItemsFactory.Type
    private val _listView: ListView
    private lateinit var _buttonsLayout: LinearLayout
    private val _clearButton: ImageButton
    private val _applyButton: Button
    private val _cancelButton: Button
    private val _businessActiveFilterList = mutableListOf<Int>()
    private lateinit var _adapter: FilterListAdapter
    private val _filteredDataSourceCollection = mutableListOf<Any>()
    /**
     * Row action button handler. It expects the row's second child to be the control whose id is
     * the row index. Example: with two enabled business controls (last index 1), id 3 maps to
     * _filterColumnItems[3 - 2], and that column's filter is removed. An id of 0 or 1 clears that
     * business control instead. Static filters are left untouched.
     */
    private val _itemActionButtonClick: View.OnClickListener = View.OnClickListener { view ->
        try {
            val row = view as ViewGroup
            val control = row.getChildAt(1)
            if (control != null) {
                val id = control.id
                if (!_adapter.isStaticFilter(id)) {
                    // Rows after the business filters belong to column filters
                    if (id > _businessFilterLastItemIndex) {
                        val mapping: String = _filterColumnItems[id - (_businessFilterLastItemIndex + 1)]!!.fieldMapping
                        removeFilterForColumn(mapping)
                    } else clearControlValue(id)
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * The column dialog currently being shown. handleCancelAnswerDialog dismisses it, and
     * showSoftKeyboard adjusts its window.
     */
    private var _answerDialog: Dialog? = null

    /**
     * Shared Cancel handler for the dialogs. It returns true after dismissing _answerDialog.
     */
    private val _cancelAnswerDialogClick: DialogClickListener = object : DialogClickListener {
        override fun onClick(v: View): Boolean {
            handleCancelAnswerDialog()
            return true
        }
    }

    /**
     * Keeps a column only if it is not an Image column, canUserFilter() is true and its header is
     * not already taken. In Hierarchical mode the column also needs a null or 0 grouping level.
     * Columns with a null header are always dropped, because filterContains reports null as
     * already present.
     */
    private fun createFilterColumnItems(columns: List<IColumnInfo>) {
        for (column in columns) {
            var canShowInFilter = true
            val GroupingLevel = column.groupingLevel
            val columnType = column.columnType
            if (columnType == ColumnType.Image) canShowInFilter = false
            var canGroup = _type != RowItemsFactory.Type.Hierarchical
            if (!canGroup) if (GroupingLevel == null || GroupingLevel == 0) canGroup = true
            if (canShowInFilter) if (column.canUserFilter()) if (canGroup) if (!filterContains(column.header)) _filterColumnItems.add(column)
        }
    }

    /**
     * Returns true for a null header, or when some kept column has an equal header. The loop stops
     * on the first match.
     */
    private fun filterContains(header: String?): Boolean {
        var result = false
        if (header != null) {
            for (iColumnInfo in _filterColumnItems) {
                if (result) break
                result = header == iColumnInfo!!.header
            }
        } else result = true
        return result
    }

    protected fun handleCancelAnswerDialog() {
        if (_answerDialog != null) _answerDialog!!.dismiss()
    }

    /**
     * Adds the business controls with height 0, so they sit in the layout without taking space.
     * ICustomFilter controls are skipped here because createCustomFilterDialog uses their view as
     * dialog content. Disabled controls are still added.
     */
    private fun addBusinessControlsToLayout() {
        if (_businessFilterControls != null) {
            for (control in _businessFilterControls) {
                if (control is ICustomFilter) {
                    continue
                }
                addView((control as View), LayoutParams(LayoutParams.MATCH_PARENT, 0))
            }
        }
    }

    /**
     * Rebuilds the children on every open. Without removeAllViews, adding _listView again would
     * fail because it already has this view as parent.
     */
    private fun addViews() {
        removeAllViews()
        addView(_listView)

        addView(_buttonsLayout)

        // Business controls are added only after createBusinessFilterItems has found a non-empty
        // control list.
        if (_businessFilterCreated) addBusinessControlsToLayout()
    }

    private fun clearAllBusinessFilterValue() {
        if (_businessFilterControls != null) {
            // Visits ids 0.._businessFilterLastItemIndex. When the index is -1 the range is empty
            // and nothing is cleared.
            for (i in 0.._businessFilterLastItemIndex) {
                clearControlValue(i)
            }
        }
    }

    /**
     * Resets one business control and then reports null, which drops its id from the active list.
     * Throws LibraryException for a control type it does not handle.
     */
    private fun clearControlValue(controlId: Int) {
        if (_businessFilterControls != null) {
            // Indexes the enabled controls only, the same way ids were numbered in
            // createBusinessFilterItems. Indexing the full list would pick the wrong control
            // whenever a disabled one comes earlier.
            val control = _businessFilterControls.filter { it.isEnabled }[controlId]
            if (control is ComboBox) control.selectedValue = null else if (control is DateTimeRange) {
                control.dateTimeBegin = null
                control.dateTimeEnd = null
            } else if (control is ZallaTia.Controls.CheckBox) control.setIsChecked(null) else if (control is DatePickerView) control.date = null else if (control is ICustomFilter) (control as ICustomFilter).clearValue(null) else throw LibraryException(Dictionary.getInstance().translate("34871599-8803-4339-92b8-cab6043fa84e", "Nieznany typ kontorlki filtru biznesowego.", ContextType.Error))
            setBusinesFilterChange(controlId, null)
        }
    }

    /**
     * Starts the index at -1 so the first enabled control gets 0. Each create*Column reads
     * _filterItems.size before the add at 201, so a control's id equals its row position. The
     * column items are appended after all business rows.
     */
    private fun createBusinessFilterItems() {
        if (_businessFilterControls != null) {
            _filterItems.clear()
            _businessFilterLastItemIndex = -1
            var column: IColumnInfo
            for (control in _businessFilterControls) {
                if (!control.isEnabled) continue
                // Disabled controls are skipped before counting, so they get neither a row nor an
                // id.
                _businessFilterLastItemIndex++
                if (control is ComboBox) column = createComboBoxColumn(control) else if (control is DateTimeRange) column = createDateTimeRangeColumn(control) else if (control is ZallaTia.Controls.CheckBox) column = createCheckBoxColumn(control) else if (control is DatePickerView) column = createDatePickerColumn(control) else if (control is ICustomFilter) column = createCustomFilterColumn(control) else throw LibraryException(Dictionary.getInstance().translate("34871599-8803-4339-92b8-cab6043fa84e", "Nieznany typ kontrolki filtru biznesowego.", ContextType.Error))
                _filterItems.add(column)
            }
            _filterItems.addAll(_filterColumnItems)
            // True even when every control is disabled, as long as the list itself is not empty.
            _businessFilterCreated = !_businessFilterControls.isEmpty()
        } else {
            // With no business controls, every row is a column row, and position 0 is already
            // greater than -1.
            _businessFilterLastItemIndex = -1
            _filterItems.addAll(_filterColumnItems)
        }
    }

    /**
     * Gives the custom filter its row index as id and records its current value, so a preset value
     * counts as active immediately.
     */
    private fun createCustomFilterColumn(control: ICustomFilter): IColumnInfo {
        val column: IColumnInfo = TextColumn(ColumnType.Text)
        val headerText = control.headerText
        val columnIndex = _filterItems.size
        control.setId(columnIndex)
        setBusinesFilterChange(columnIndex, control.value)
        column.header = headerText
        return column
    }

    private fun createCheckBoxColumn(checkBox: ZallaTia.Controls.CheckBox): IColumnInfo {
        val column = TextColumn(ColumnType.CheckBox)
        val labelText = checkBox.labelText
        val columnIndex = _filterItems.size
        checkBox.id = columnIndex
        // Every check change reports the new state. A null state removes the id from the active
        // list.
        checkBox.setOnCheckedChangeListener { buttonView, isChecked -> setBusinesFilterChange(checkBox.id, checkBox.getIsChecked()) }
        setBusinesFilterChange(checkBox.id, checkBox.getIsChecked())
        // The checkbox stays invisible. Tapping its row calls performClick on it.
        checkBox.visibility = INVISIBLE
        column.header = labelText
        return column
    }

    /**
     * Returns the IsContainedIn value of the column's working filter when it is a List, otherwise
     * null. Callers use it to preselect rows.
     */
    private fun getFilterValueList(columnMapping: String): List<String>? {
        var selectedValueList: List<String>? = null
        var filterMap: MutableMap<FilterOperation, FilterValue?>?
        filterMap = _temporaryFilterMap[columnMapping]
        if (filterMap != null) {
            val filterValue = filterMap[FilterOperation.IsContainedIn]
            if (filterValue != null) {
                val filterValueList = filterValue.value
                if (filterValueList is List<*>) selectedValueList = filterValueList as List<String>?
            }
        }
        return selectedValueList
    }

    /**
     * Offers the column's distinct values as a multi-select list. chooseValueList starts with the
     * values already in the filter and follows each toggle. On Select, a non-empty selection
     * becomes an IsContainedIn filter, and an empty one removes the column's filter.
     */
    private fun createChooseFromTheListDialog(item: IColumnInfo): Dialog {
        val columnMapping = item.fieldMapping
        val itemList: MutableList<String>
        // The distinct list is built once per mapping and then reused until the data set is
        // replaced.
        if (_chooseFromListItems.containsKey(columnMapping)) itemList = _chooseFromListItems[columnMapping]!! else {
            itemList = createPossibleValueListForColumn(columnMapping)
            _chooseFromListItems[columnMapping] = itemList
        }
        val itemCount = itemList.size
        val filterValueList = getFilterValueList(columnMapping)
        val chooseValueList: MutableList<String> = ArrayList()
        val rowCollection: MutableList<ChoiceListRow?> = ArrayList(itemCount)
        var row: ChoiceListRow
        var itemValue: String
        for (i in 0 until itemCount) {
            itemValue = itemList[i]
            row = ChoiceListRow(i, itemValue)
            // With no existing filter, no row is preselected and chooseValueList starts empty.
            if (filterValueList != null) {
                val isSelected = filterValueList.contains(itemValue)
                row.isSelected = isSelected
                if (isSelected) chooseValueList.add(itemValue)
            }
            rowCollection.add(row)
        }
        val builder = Dialog.Builder(_context)
        builder.setTitle(item.header)
        val scrollPanel = ScrollPanel(_context)
        scrollPanel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val list = ChoiceList(_context)
        list.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f)
        val adapter = ChoiceListCollectionAdapter<ChoiceListRow>(_context, rowCollection, 2)
        adapter.setOnItemClickListener(AdapterView.OnItemClickListener { parent, v, pos, id ->
            val row = rowCollection[id.toInt()]
            val isSelected = row!!.isSelected
            val value = row.displayValue
            row.isSelected = !isSelected
            if (!isSelected) chooseValueList.add(value) else chooseValueList.remove(value)
            adapter.notifyDataSetChanged()
        })
        list.adapter = adapter
        scrollPanel.addView(list)
        builder.setContentView(scrollPanel)
        val onSelectListener: DialogClickListener = object : DialogClickListener {
            override fun onClick(v: View): Boolean {
                try {
                    // Removing the filter when nothing is chosen avoids storing an empty
                    // IsContainedIn list.
                    if (chooseValueList.size > 0) {
                        val valueHolder = FilterValue(chooseValueList)
                        setFilterValue(columnMapping, FilterOperation.IsContainedIn, valueHolder)
                    } else removeFilterForColumn(columnMapping)
                } catch (exc: LibraryException) {
                    ExceptionHandler.handleException(exc)
                }
                return true
            }
        }
        builder.setActionButtonText(resources.getString(R.string.Select))
        builder.setActionButtonStyle(ButtonStyle.Blue)
        builder.setActionButtonListener(onSelectListener)
        builder.setCancelButtonText(resources.getString(R.string.Cancel))
        builder.setCancelButtonStyle(ButtonStyle.Grey)
        builder.setCancelButtonListener(_cancelAnswerDialogClick)
        builder.setTitleIcon(R.drawable.lejek_grey)
        return builder.create()
    }

    /**
     * Disables the combo's clear option. Value changes are reported through OnSelectedChanged
     * using the combo's row id, and the current selection is recorded immediately.
     */
    private fun createComboBoxColumn(comboBox: ComboBox): IColumnInfo {
        val column: IColumnInfo = TextColumn(ColumnType.ChooseFromTheList)
        val labelText = comboBox.labelText
        val columnIndex = _filterItems.size
        comboBox.id = columnIndex
        comboBox.addOnSelectedChanged(object : OnSelectedChanged {
            override fun selectedChanged() {
                setBusinesFilterChange(comboBox.id, comboBox.selectedValue)
            }
        })
        val drawable = ResourcesCompat.getDrawable(resources, R.drawable.lejek_grey, null)
        // The combo's own selection window shows the same funnel icon as the filter dialogs.
        comboBox.manager.setWindowIcon(drawable)
        setBusinesFilterChange(comboBox.id, comboBox.selectedValue)
        comboBox.visibility = INVISIBLE
        comboBox.setEnableClear(false)
        column.header = labelText
        return column
    }

    /**
     * Same pattern as the combo: the id is the row index, every date change is reported, and the
     * current date is recorded now.
     */
    private fun createDatePickerColumn(datePicker: DatePickerView): IColumnInfo {
        val column: IColumnInfo = TextColumn(ColumnType.Date)
        val labelText = datePicker.labelText
        val columnIndex = _filterItems.size
        datePicker.id = columnIndex
        datePicker.setOnSelectedChanged(object : OnSelectedChanged {
            override fun selectedChanged() {
                setBusinesFilterChange(datePicker.id, datePicker.date)
            }
        })
        setBusinesFilterChange(datePicker.id, datePicker.date)
        datePicker.visibility = INVISIBLE
        column.header = labelText
        return column
    }

    /**
     * Serves two cases. For a column (dateTimeRangeBusiness null), it seeds from the working
     * Between pair and on Select writes a Between filter or removes it. For a business
     * DateTimeRange, it seeds from the control and on Select copies the range back into that
     * control. The inner range view is kept in the dialog's tag so initializeDateRangeDialogValue
     * can refresh a cached dialog.
     */
    private fun createDateRangeDialog(item: IColumnInfo, dateTimeRangeBusiness: DateTimeRange?, index: Int, format: TimeDateFormat): Dialog {
        val builder = Dialog.Builder(_context)
        builder.setTitle(item.header)
        val layout = LinearLayout(_context)
        layout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val dateTimeRangeDialog = DateTimeRange(_context)
        dateTimeRangeDialog.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        dateTimeRangeDialog.format = format
        val filterMap = _temporaryFilterMap[item.fieldMapping]
        if (filterMap != null && dateTimeRangeBusiness == null) {
            val filterValue = filterMap[FilterOperation.Between]
            // The Between value is an array of two entries: begin at 0, end at 1.
            val filterValueList = filterValue!!.value as Array<Any?>
            dateTimeRangeDialog.dateTimeBegin = (filterValueList[0] as Date?)
            dateTimeRangeDialog.dateTimeEnd = (filterValueList[1] as Date?)
        } else if (dateTimeRangeBusiness != null) {
            dateTimeRangeDialog.dateTimeBegin = dateTimeRangeBusiness.dateTimeBegin
            dateTimeRangeDialog.dateTimeEnd = dateTimeRangeBusiness.dateTimeEnd
        }
        layout.addView(dateTimeRangeDialog)
        builder.setContentView(layout)
        builder.setTitleIcon(R.drawable.lejek_grey)
        val onSelectListener: DialogClickListener = object : DialogClickListener {
            override fun onClick(v: View): Boolean {
                try {
                    if (dateTimeRangeBusiness == null) {
                        val valuesForFilter = arrayOf<Any?>(dateTimeRangeDialog.dateTimeBegin, dateTimeRangeDialog.dateTimeEnd)
                        // Only when both ends are empty is the filter removed. A single bound is
                        // stored with the other end left null.
                        if (valuesForFilter[0] == null && valuesForFilter[1] == null) {
                            removeFilterForColumn(item.fieldMapping)
                        } else {
                            // Stores the format along with the pair, so the value holder knows how
                            // the dates were entered.
                            val valueHolder = FilterValue(valuesForFilter, format)
                            setFilterValue(item.fieldMapping, FilterOperation.Between, valueHolder)
                        }
                    } else {
                        dateTimeRangeBusiness.dateTimeBegin = dateTimeRangeDialog.dateTimeBegin
                        dateTimeRangeBusiness.dateTimeEnd = dateTimeRangeDialog.dateTimeEnd
                        // 1 serves only as a non-null marker, so a range with at least one end
                        // counts as an active business filter.
                        setBusinesFilterChange(dateTimeRangeBusiness.id, if (dateTimeRangeDialog.dateTimeBegin == null && dateTimeRangeDialog.dateTimeEnd == null) null else 1)
                    }
                } catch (exc: LibraryException) {
                    ExceptionHandler.handleException(exc)
                }
                return true
            }
        }
        builder.setActionButtonText(resources.getString(R.string.Select))
        builder.setActionButtonStyle(ButtonStyle.Blue)
        builder.setActionButtonListener(onSelectListener)
        builder.setCancelButtonText(resources.getString(R.string.Cancel))
        builder.setCancelButtonStyle(ButtonStyle.Grey)
        builder.setCancelButtonListener(_cancelAnswerDialogClick)
        val result = builder.create()
        result.tag = dateTimeRangeDialog
        // Caching by position lets a business range dialog be reopened with the same view and not
        // rebuilt.
        _dialogCacheMap[index] = result
        return result
    }

    /**
     * Maps the column format code to a picker mode. The four listed codes give Date and "TS" gives
     * Time. A null or any other code gives TimeDate.
     */
    private fun getColumnFormat(item: IColumnInfo): TimeDateFormat {
        return if (item.getFormat() != null) {
            when (item.getFormat()) {
                "DL", "DS", "DM", "DSD" -> TimeDateFormat.Date
                "TS" -> TimeDateFormat.Time
                else -> TimeDateFormat.TimeDate
            }
        } else {
            TimeDateFormat.TimeDate
        }
    }

    /**
     * No change listener is attached here. Changes to this control reach the active list through
     * the Select handler of createDateRangeDialog.
     */
    private fun createDateTimeRangeColumn(dateTimeRange: DateTimeRange): IColumnInfo {
        val column: IColumnInfo = TextColumn(ColumnType.Date)
        val labelText = dateTimeRange.labelText
        val columnIndex = _filterItems.size
        dateTimeRange.id = columnIndex
        // Active if either end is set, using the same null/1 marker as the dialog.
        setBusinesFilterChange(dateTimeRange.id, if (dateTimeRange.dateTimeBegin == null && dateTimeRange.dateTimeEnd == null) null else 1)
        dateTimeRange.visibility = INVISIBLE //Business controls is only for filter values
        column.header = labelText
        return column
    }

    /**
     * Text filter dialog. Email and web address columns get matching keyboard types. A non-empty
     * entry is stored as a Contains filter, and an empty or null entry removes the column's
     * filter.
     */
    private fun createEditBoxDialog(item: IColumnInfo): Dialog {
        val builder = Dialog.Builder(_context)
        builder.setTitle(item.header)
        val layout = LinearLayout(_context)
        layout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val editBox = TextBox(_context)
        editBox.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (item.columnType == ColumnType.Email) {
            editBox.setKeyboardType(KeyboardType.Email)
        } else if (item.columnType == ColumnType.WebAddress) {
            editBox.setKeyboardType(KeyboardType.Url)
        }
        // Prefills from the working map, so text entered earlier but not yet applied shows up
        // again.
        val filterMapAll = _temporaryFilterMap
        val filterMap = filterMapAll[item.fieldMapping]
        if (filterMap != null) {
            val filterValue = filterMap[FilterOperation.Contains]
            editBox.textValue = filterValue!!.value.toString()
        }
        layout.addView(editBox)
        builder.setContentView(layout)
        builder.setTitleIcon(R.drawable.lejek_grey)
        val onSelectListener: DialogClickListener = object : DialogClickListener {
            override fun onClick(view: View): Boolean {
                try {
                    val value = editBox.textValue
                    if (value != null && value.length > 0) {
                        val valueHolder = FilterValue(value)
                        setFilterValue(item.fieldMapping, FilterOperation.Contains, valueHolder)
                    } else removeFilterForColumn(item.fieldMapping)
                } catch (exc: LibraryException) {
                    ExceptionHandler.handleException(exc)
                }
                return true
            }
        }
        builder.setActionButtonText(resources.getString(R.string.Select))
        builder.setActionButtonStyle(ButtonStyle.Blue)
        builder.setActionButtonListener(onSelectListener)
        builder.setCancelButtonText(resources.getString(R.string.Cancel))
        builder.setCancelButtonStyle(ButtonStyle.Grey)
        builder.setCancelButtonListener(_cancelAnswerDialogClick)
        return builder.create()
    }

    /**
     * Numeric range dialog with decimal From and To boxes, prefilled from the working Between
     * pair. On Select it stores a new Between pair, or removes the filter when both ends are
     * empty. A single filled end is stored with the other left null.
     */
    private fun createNumberRangeDialog(item: IColumnInfo): Dialog {
        val builder = Dialog.Builder(_context)
        builder.setTitle(item.header)
        val mainLayout = LinearLayout(_context)
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        mainLayout.setPadding(10, 10, 10, 10)
        val rangeLabel = Label(_context)
        rangeLabel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        rangeLabel.textValue = resources.getString(R.string.Range)
        mainLayout.addView(rangeLabel)
        var layout = LinearLayout(_context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val fromLabel = Label(_context)
        fromLabel.layoutParams = LayoutParams(200, LayoutParams.WRAP_CONTENT)
        fromLabel.textValue = resources.getString(R.string.From)
        layout.addView(fromLabel)
        val fromNumericTextBox = NumericTextBox(_context)
        fromNumericTextBox.setIsDecimal(true)
        fromNumericTextBox.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f)
        fromNumericTextBox.setEmptyDefaultValue(true)
        layout.addView(fromNumericTextBox)
        mainLayout.addView(layout)
        layout = LinearLayout(_context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val toLabel = Label(_context)
        toLabel.layoutParams = LayoutParams(200, LayoutParams.WRAP_CONTENT)
        toLabel.textValue = resources.getString(R.string.To)
        layout.addView(toLabel)
        val toNumericTextBox = NumericTextBox(_context)
        toNumericTextBox.setIsDecimal(true)
        toNumericTextBox.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f)
        toNumericTextBox.setEmptyDefaultValue(true)
        layout.addView(toNumericTextBox)
        mainLayout.addView(layout)
        val filterMap = _temporaryFilterMap[item.fieldMapping]
        if (filterMap != null) {
            val filterValue = filterMap[FilterOperation.Between]
            val filterRange = filterValue!!.value as Array<Any?>
            val format = item.format
            // The prefill for each box is wrapped in setFromCode(true) and setFromCode(false).
            fromNumericTextBox.setFromCode(true)
            if (filterRange[0] != null) {
                // For "P" and "OP" formats the formatted number has "%" stripped before it goes
                // into the box. For "C" the Double is set directly. Other formats use the plain
                // formatted text.
                if (format != null && format.equals("P", ignoreCase = true)) fromNumericTextBox.setTextValue(ValueFormatter.formatNumberValue((filterRange[0] as Number), format).replace("%", "")) else if (format != null && format.equals("C", ignoreCase = true)) fromNumericTextBox.setDoubleValue((filterRange[0] as Double)) else if (format != null && format.equals("OP", ignoreCase = true)) fromNumericTextBox.setTextValue(ValueFormatter.formatNumberValue((filterRange[0] as Number), format).replace("%", "")) else fromNumericTextBox.setTextValue(ValueFormatter.formatNumberValue((filterRange[0] as Number), format))
            }
            fromNumericTextBox.setFromCode(false)
            toNumericTextBox.setFromCode(true)
            if (filterRange[1] != null) {
                if (format != null && format.equals("P", ignoreCase = true)) toNumericTextBox.setTextValue(ValueFormatter.formatNumberValue((filterRange[1] as Number), format).replace("%", "")) else if (format != null && format.equals("C", ignoreCase = true)) toNumericTextBox.setDoubleValue((filterRange[1] as Double)) else if (format != null && format.equals("OP", ignoreCase = true)) toNumericTextBox.setTextValue(ValueFormatter.formatNumberValue((filterRange[1] as Number), format).replace("%", "")) else toNumericTextBox.setTextValue(ValueFormatter.formatNumberValue((filterRange[1] as Number), format))
            }
            toNumericTextBox.setFromCode(false)
        }
        builder.setContentView(mainLayout)
        builder.setTitleIcon(R.drawable.lejek_grey)
        val onSelectListener: DialogClickListener = object : DialogClickListener {
            override fun onClick(v: View): Boolean {
                try {
                    val filterRange = arrayOfNulls<Any>(2)
                    val format = item.format
                    // "C" columns read the boxes as doubles. All other formats parse the text back
                    // with the column format, so the prefill and the read-back use the same
                    // format.
                    if (format != null && format.equals("C", ignoreCase = true)) {
                        filterRange[0] = fromNumericTextBox.getDoubleValue()
                        filterRange[1] = toNumericTextBox.getDoubleValue()
                    } else {
                        val from = fromNumericTextBox.getTextValue()
                        // Empty text becomes null, and so does a null box value, since filterRange
                        // starts as two nulls.
                        if (from != null) filterRange[0] = if (from.length > 0) ValueFormatter.parseToNumberValue(from, format) else null
                        val to = toNumericTextBox.getTextValue()
                        if (to != null) filterRange[1] = if (to.length > 0) ValueFormatter.parseToNumberValue(to, format) else null
                    }
                    if (filterRange[0] == null && filterRange[1] == null) removeFilterForColumn(item.fieldMapping) else {
                        val valueHolder = FilterValue(filterRange)
                        setFilterValue(item.fieldMapping, FilterOperation.Between, valueHolder)
                    }
                } catch (exc: Exception) {
                    ExceptionHandler.handleException(exc)
                }
                return true
            }
        }
        builder.setActionButtonText(resources.getString(R.string.Select))
        builder.setActionButtonStyle(ButtonStyle.Blue)
        builder.setActionButtonListener(onSelectListener)
        builder.setCancelButtonText(resources.getString(R.string.Cancel))
        builder.setCancelButtonStyle(ButtonStyle.Grey)
        builder.setCancelButtonListener(_cancelAnswerDialogClick)
        return builder.create()
    }

    /**
     * Returns the column's value in a data row as text. Null or empty results are replaced with
     * the LackOfData string.
     */
    abstract fun getValueAsString(columnMapping: String, row: Any): String?
    private fun createPossibleValueListForColumn(columnMapping: String): MutableList<String> {
        val possibleValueList: MutableList<String> = ArrayList()
        var valueAsString: String?
        var item: Any
        for (index in 0 until _filteredDataSourceCollection.size) {
            item = _filteredDataSourceCollection[index]
            valueAsString = getValueAsString(columnMapping, item)
            if (valueAsString == null || valueAsString.length == 0) valueAsString = resources.getString(R.string.LackOfData)
            if (!possibleValueList.contains(valueAsString)) possibleValueList.add(valueAsString!!)
        }
        val collatorInstance = Collator.getInstance()
        collatorInstance.setStrength(Collator.PRIMARY)
        possibleValueList.sortWith { lhs: String, rhs: String -> collatorInstance.compare(lhs, rhs) }

        return possibleValueList
    }

    /**
     * Single-choice Yes/No dialog. Yes is row 0 and No is row 1. An existing IsEqualTo value of
     * "1" preselects Yes, and any other value preselects No.
     */
    private fun createYesNoDialog(item: IColumnInfo): Dialog {
        val columnMapping = item.fieldMapping
        var row0: ChoiceListRow
        val dataSet: MutableList<ChoiceListRow> = ArrayList(2)
        row0 = ChoiceListRow(0, resources.getString(R.string.Yes))
        dataSet.add(row0)
        row0 = ChoiceListRow(1, resources.getString(R.string.No))
        dataSet.add(row0)
        val filterMap = _temporaryFilterMap[columnMapping]
        if (filterMap != null) {
            val filterValue = filterMap[FilterOperation.IsEqualTo]
            if (filterValue != null) {
                val filterBooleanValue = filterValue.value
                row0 = if (filterBooleanValue == "1") dataSet[0] else dataSet[1]
                row0.isSelected = true
            }
        }
        val builder = Dialog.Builder(_context)
        builder.setTitle(item.header)
        val panel = Panel(_context)
        panel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        val list = ChoiceList(_context)
        list.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f)
        // Holds the chosen row id. handleChoice keeps at most one entry in it.
        val choice = mutableListOf<Int>()
        val adapter = ChoiceListCollectionAdapter<ChoiceListRow>(_context, dataSet, 1)
        adapter.setSelectableSingleMode(true)
        adapter.setOnItemClickListener(AdapterView.OnItemClickListener { parent: AdapterView<*>?, v: View?, pos: Int, id: Long -> handleChoice(dataSet, list, choice, id.toInt()) })
        list.adapter = adapter
        panel.addView(list)
        builder.setContentView(panel)

        val onSelectListener: DialogClickListener = object : DialogClickListener {
            override fun onClick(v: View): Boolean {
                try {
                    var value: String? = null
                    // Row 0 maps to "1" and row 1 maps to "0". With no choice, Select leaves the
                    // current filter as it is.
                    if (choice.size == 1) value = if (choice[0] == 0) "1" else "0"
                    if (value != null) {
                        val valueHolder = FilterValue(value)
                        setFilterValue(columnMapping, FilterOperation.IsEqualTo, valueHolder)
                    }
                } catch (exc: LibraryException) {
                    ExceptionHandler.handleException(exc)
                }
                return true
            }
        }
        builder.setActionButtonText(resources.getString(R.string.Select))
        builder.setActionButtonStyle(ButtonStyle.Blue)
        builder.setActionButtonListener(onSelectListener)
        builder.setCancelButtonText(resources.getString(R.string.Cancel))
        builder.setCancelButtonStyle(ButtonStyle.Grey)
        builder.setCancelButtonListener(_cancelAnswerDialogClick)
        builder.setTitleIcon(R.drawable.lejek_grey)
        return builder.create()
    }

    /**
     * Makes a single selection: clears every row and the chosen list, marks the tapped row,
     * records its id and redraws the list.
     */
    private fun handleChoice(collection: List<ChoiceListRow?>,
                             list: ChoiceList, selectedValues: MutableList<Int>, position: Int) {
        clearSelection(collection, selectedValues)
        val row = collection[position]
        if (row != null) {
            row.isSelected = true
            selectedValues.add(row.id)
            list.invalidateData()
        }
    }

    private fun clearSelection(collection: List<ChoiceListRow?>, selectedValues: MutableList<Int>) {
        selectedValues.clear()
        for (row in collection) {
            // Every row in the collection must be non-null, or this throws.
            row!!.isSelected = false
        }
    }

    /**
     * Committed column filters plus the business controls currently holding a value. Business
     * controls are counted live, and column filters only once committed.
     */
    val actriveFilterCount: Int
        get() = _filterMap.size + _businessActiveFilterList.size

    /**
     * Reading this commits pending work: when _isFilterChanged is set, the working map is copied
     * in and both flags are reset. This happens even if Apply was never pressed.
     */
    val filterMap: Map<String, Map<FilterOperation, FilterValue>>
        get() {
            if (_isFilterChanged) {
                refreshFilters()
                _isFilterChanged = false
                _isBusinessFilterChanged = false
            }
            return _filterMap as Map<String, Map<FilterOperation, FilterValue>>
        }

    /**
     * Replaces or removes one column in the working map, then commits the whole working map at
     * once. A null map removes the column. Neither change flag is touched.
     */
    fun addOrUpdateBusinesFilterMap(mappingColumn: String, businesFilters: Map<FilterOperation, FilterValue>?) {
        if (_temporaryFilterMap.containsKey(mappingColumn)) _temporaryFilterMap.remove(mappingColumn)
        if (businesFilters != null) {
            _temporaryFilterMap[mappingColumn] = businesFilters as MutableMap<FilterOperation, FilterValue?>
        }
        _filterMap.clear()
        _filterMap.putAll(_temporaryFilterMap)
    }

    /**
     * Unconditionally commits the working map without changing any flag.
     */
    fun refreshFilters() {
        _filterMap.clear()
        _filterMap.putAll(_temporaryFilterMap)
    }

    /**
     * Order matters: the list and buttons must exist before refreshControlsState.
     * createBusinessFilterItems runs last, and its setBusinesFilterChange calls refresh the
     * adapter and buttons again.
     */
    private fun initialize() {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
        setBackgroundColor(PanelBackgroundColor)
        gravity = Gravity.CENTER_HORIZONTAL
        initializeList()
        initializeButtons()
        refreshControlsState()
        createBusinessFilterItems()
    }

    /**
     * Builds the right-aligned bar in this order: Cancel, Apply, spacer, Clear. Cancel closes the
     * drawer without committing, and Apply commits the working map first. Clear goes through
     * handleClearFilters. Each handler routes exceptions to ExceptionHandler.
     */
    private fun initializeButtons() {
        _buttonsLayout = LinearLayout(_context)
        _buttonsLayout.gravity = Gravity.END
        _buttonsLayout.setPadding(0, ButtonPanelTopPadding, ButtonPanelHorizontalPadding, ButtonPanelBottomPadding)
        _buttonsLayout.orientation = HORIZONTAL
        _buttonsLayout.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        _cancelButton.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        _cancelButton.setButtonStyle(ButtonStyle.BlueSand)
        _cancelButton.text = resources.getString(R.string.Cancel)
        _cancelButton.setOnClickListener { v ->
            try {
                _parent.setOpen(false, true)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
        _applyButton.layoutParams = LayoutParams(ButtonApplyWidth, LayoutParams.WRAP_CONTENT)
        _applyButton.setButtonStyle(ButtonStyle.BlueSand)
        _applyButton.text = resources.getString(R.string.ApplyFilters)
        _applyButton.setOnClickListener { v ->
            try {
                _filterMap.clear()
                _filterMap.putAll(_temporaryFilterMap)
                _parent.setOpen(false, true)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
        _buttonSpacer = LinearLayout(_context)
        _buttonSpacer.layoutParams = LayoutParams(SpacerWidth, LayoutParams.WRAP_CONTENT)
        _clearButton.layoutParams = LayoutParams(ButtonClearWidth, ButtonClearHeight)
        _clearButton.setButtonStyle(ButtonStyle.RedSand)
        val onClearStates = ButtonStyleFactory.createStateDrawable(_context, R.drawable.clear_on, R.drawable.clear_off)
        _clearButton.setImageDrawable(onClearStates)
        _clearButton.setOnClickListener { v ->
            try {
                handleClearFilters()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
        _buttonsLayout.addView(_cancelButton)
        _buttonsLayout.addView(_applyButton)
        _buttonsLayout.addView(_buttonSpacer)
        _buttonsLayout.addView(_clearButton)
    }

    private fun initializeList() {
        _listView.adapter = _adapter
        _listView.setBackgroundColor(-0x1)
        _listView.cacheColorHint = -0x1
        _listView.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f)
        _listView.onItemClickListener = _onItemClickListener
        val mDiv = ShapeDrawable(RectShape())
        mDiv.paint.color = ColorManager.FilterViewPrimaryColor
        _listView.divider = mDiv
        // A 2-pixel divider in the filter view's primary color, drawn between rows.
        _listView.dividerHeight = 2
        _listView.isScrollbarFadingEnabled = false
    }

    /**
     * Empties the committed map and drops non-static working filters while keeping static ones. It
     * also resets every business control. Because _isFilterChanged is set, the next filterMap read
     * commits the remaining static filters. The drawer is then closed.
     */
    private fun handleClearFilters() {
        _isFilterChanged = true
        _filterMap.clear()
        clearNonStaticFilters()
        clearAllBusinessFilterValue()
        _adapter.refreshAdapter(_businessFilterLastItemIndex)
        _parent.setOpen(false, true)
    }

    /**
     * Rebuilds the working map with only the entries that isStaticFiler accepts. Everything else
     * is discarded.
     */
    private fun clearNonStaticFilters() {
        val staticFilters: MutableMap<String, MutableMap<FilterOperation, FilterValue?>> = HashMap()
        for (filterEntry in _temporaryFilterMap.entries) {
            if (isStaticFiler(filterEntry)) {
                staticFilters[filterEntry.key] = filterEntry.value
            }
        }
        _temporaryFilterMap.clear()
        _temporaryFilterMap.putAll(staticFilters)
    }

    /**
     * Judges an entry by the first FilterValue in its operation map.
     */
    private fun isStaticFiler(filterEntry: Map.Entry<String, MutableMap<FilterOperation, FilterValue?>>): Boolean {
        return filterEntry.value.values.iterator().next()!!.isStatic
    }

    /**
     * Like handleClearFilters, but it also removes static filters and does not close the drawer.
     */
    fun clearAllFilters() {
        _isFilterChanged = true
        _filterMap.clear()
        _temporaryFilterMap.clear()
        clearAllBusinessFilterValue()
        _adapter.refreshAdapter(_businessFilterLastItemIndex)
    }

    val isBusinessFilterChanged: Boolean
        get() = _isBusinessFilterChanged

    val isFilterChanged: Boolean
        get() = _isFilterChanged

    /**
     * Column rows (position above the last business index) get a new dialog chosen by column type.
     * Types not listed open nothing. Business rows act on the matching enabled control: combo,
     * checkbox and date picker receive performClick. Range and custom filters reuse a cached
     * dialog when there is one. The list is re-enabled on every path that returns normally.
     */
    private fun onListItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        val item = _filterItems[position]
        // The item is marked as selected in the adapter before any dialog opens.
        _adapter.setSelectedItem(item)
        if (item != null) {
            if (position > _businessFilterLastItemIndex) {
                _answerDialog = null
                when (item.columnType) {
                    ColumnType.Text, ColumnType.Email, ColumnType.WebAddress -> {
                        _answerDialog = createEditBoxDialog(item)
                        // The soft keyboard mode is set on the new dialog's window before show().
                        showSoftKeyboard()
                    }
                    ColumnType.ChooseFromTheList -> _answerDialog = createChooseFromTheListDialog(item)
                    ColumnType.Date -> {
                        val format = getColumnFormat(item)
                        _answerDialog = createDateRangeDialog(item, null, position, format)
                    }
                    // CheckBox and TriStateButton columns with dynamic column properties list
                    // their distinct values. Otherwise they use the Yes/No dialog.
                    ColumnType.CheckBox, ColumnType.TriStateButton -> if (item.getDynamicColumnProperties() != null) _answerDialog = createChooseFromTheListDialog(item) else _answerDialog = createYesNoDialog(item)
                    ColumnType.Number, ColumnType.Identifier -> {
                        _answerDialog = createNumberRangeDialog(item)
                        showSoftKeyboard()
                    }
                    else -> {}
                }
                if (_answerDialog != null) _answerDialog!!.show()
            } else {
                if (_businessFilterControls != null) {
                    // Position equals the index among enabled controls, matching the ids assigned
                    // in createBusinessFilterItems.
                    val control = _businessFilterControls.filter { it.isEnabled }[position]
                    if (control is ComboBox) control.performClick() else if (control is DateTimeRange) {
                        var dateTimeRangeDialog = getAnswerDialog(position)
                        val dateTimeRangeControl = control
                        if (dateTimeRangeDialog == null) {
                            val format = dateTimeRangeControl.format
                            dateTimeRangeDialog = createDateRangeDialog(item, dateTimeRangeControl, position, format!!)
                        } else initializeDateRangeDialogValue(dateTimeRangeDialog, dateTimeRangeControl)
                        if (dateTimeRangeDialog != null) dateTimeRangeDialog.show()
                    } else if (control is ZallaTia.Controls.CheckBox) control.performClick() else if (control is DatePickerView) control.performClick() else if (control is ICustomFilter) {
                        var dialog = getAnswerDialog(position)
                        val businessFilter = control as ICustomFilter
                        if (dialog == null) dialog = createCustomFilterDialog(item, businessFilter, position)
                        if (dialog != null) {
                            // beforeShow is called on every showing, including when the dialog
                            // comes from the cache.
                            businessFilter.beforeShow()
                            dialog.show()
                        }
                    } else throw LibraryException(Dictionary.getInstance().translate("34871599-8803-4339-92b8-cab6043fa84e", "Nieznany typ kontorlki filtru biznesowego.", ContextType.Error))
                }
            }
        }
        _listView.isEnabled = true
    }

    /**
     * Copies the control's current range into the DateTimeRange kept in the dialog's tag.
     */
    private fun initializeDateRangeDialogValue(dialog: Dialog, control: DateTimeRange) {
        val dateTimeRangeDialog = dialog.tag as DateTimeRange
        dateTimeRangeDialog.dateTimeBegin = control.dateTimeBegin
        dateTimeRangeDialog.dateTimeEnd = control.dateTimeEnd
    }

    private fun getAnswerDialog(position: Int): Dialog? {
        return _dialogCacheMap[position]
    }

    /**
     * Uses the custom filter's own view as the dialog content. On Select, validate() decides the
     * return value, and the value is reported under the view's id only when validation passes. If
     * validate itself throws, clickSuccess is still true, so true is returned.
     */
    private fun createCustomFilterDialog(item: IColumnInfo, businessFilter: ICustomFilter, index: Int): Dialog {
        val builder = Dialog.Builder(_context)
        builder.setTitle(item.header)
        builder.setContentView(businessFilter as View)
        builder.setTitleIcon(R.drawable.lejek_grey)
        val onSelectListener: DialogClickListener = object : DialogClickListener {
            override fun onClick(v: View): Boolean {
                var clickSuccess = true
                try {
                    clickSuccess = businessFilter.validate()
                    if (clickSuccess) setBusinesFilterChange((businessFilter as View).id, businessFilter.getValue())
                    return clickSuccess
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
                return clickSuccess
            }
        }
        builder.setActionButtonText(resources.getString(R.string.Select))
        builder.setActionButtonStyle(ButtonStyle.Blue)
        builder.setActionButtonListener(onSelectListener)
        builder.setCancelButtonText(resources.getString(R.string.Cancel))
        builder.setCancelButtonStyle(ButtonStyle.Grey)
        builder.setCancelButtonListener(_cancelAnswerDialogClick)
        val result = builder.create()
        _dialogCacheMap[index] = result
        return result
    }

    /**
     * Re-adds the child views and rebuilds the working map from new per-column copies of the
     * committed maps, so dialog edits don't change committed inner maps. Both flags are reset, so
     * Apply starts disabled.
     */
    fun onOpenView() {
        addViews()
        _temporaryFilterMap.clear()
        for ((key, value) in _filterMap) _temporaryFilterMap[key] = value.toMutableMap()
        _isFilterChanged = false
        _isBusinessFilterChanged = false
        refreshControlsState()
    }

    /**
     * Apply is enabled only when something changed. Clear is enabled while any working filter or
     * active business control remains.
     */
    private fun refreshControlsState() {
        _applyButton.isEnabled = _isFilterChanged || _isBusinessFilterChanged
        _clearButton.isEnabled = _temporaryFilterMap.size > 0 || _businessActiveFilterList.size > 0
    }

    /**
     * Does nothing if the column had no working filter. In that case the flags, buttons and
     * adapter stay as they are.
     */
    private fun removeFilterForColumn(columnMapping: String) {
        val removedFilter = _temporaryFilterMap.remove(columnMapping)
        if (removedFilter != null) {
            _isFilterChanged = true
            refreshControlsState()
            _adapter.refreshAdapter(_businessFilterLastItemIndex)
        }
    }

    /**
     * Tracks which business ids hold a value. Once set, the changed flag stays true until
     * onOpenView or the filterMap getter resets it. Example: id 2 gets a value, giving the list
     * [2] and the flag true. Id 2 then gets null, giving [] with the flag still true.
     */
    private fun setBusinesFilterChange(controlId: Int, value: Any?) {
        if (value != null) {
            if (!_businessActiveFilterList.contains(controlId)) _businessActiveFilterList.add(controlId)
            setBusinessFilterChanged(true)
        } else {
            val isRemoved = _businessActiveFilterList.remove(controlId)
            setBusinessFilterChanged(if (isRemoved || _isBusinessFilterChanged) true else false)
        }
        _adapter.refreshAdapter(_businessFilterLastItemIndex)
        refreshControlsState()
    }

    private fun setBusinessFilterChanged(isBusinessFilterChanged: Boolean) {
        _isBusinessFilterChanged = isBusinessFilterChanged
    }

    /**
     * Replaces the data set and drops the cached distinct lists, since those were built from the
     * old rows. A null list leaves the data set empty.
     */
    private fun setFilteredListRowsCollection(filteredItemsList: List<Any>?) {
        _filteredDataSourceCollection.clear()
        _chooseFromListItems.clear()
        if (filteredItemsList != null) {
            _filteredDataSourceCollection.addAll(filteredItemsList)
        }
    }

    /**
     * Empties the data set but keeps _chooseFromListItems, so columns already opened keep offering
     * their cached values.
     */
    fun clearFilteredProductListCollection() {
        _filteredDataSourceCollection.clear()
        try {
            finalize()
        } catch (t: Throwable) {
            ExceptionHandler.handleException(t)
        }
    }

    /**
     * Adds or replaces one operation's value in the working map. A null value changes no flag and
     * stores nothing under the operation. The column's inner map is still created if it was
     * missing.
     */
    fun setFilterValue(columnMapping: String, operation: FilterOperation, value: FilterValue?) {
        var columnFilter: MutableMap<FilterOperation, FilterValue?>? = _temporaryFilterMap[columnMapping]

        if (columnFilter == null) {
            columnFilter = mutableMapOf()
            _temporaryFilterMap[columnMapping] = columnFilter
        }
        if (value != null) {
            _isFilterChanged = true
            columnFilter[operation] = value
            refreshControlsState()
            _adapter.refreshAdapter(_businessFilterLastItemIndex)
        }
    }

    /**
     * Asks for the soft keyboard to be visible whenever the dialog's window has input focus. Does
     * nothing when there is no dialog or window.
     */
    private fun showSoftKeyboard() {
        if (_answerDialog != null) {
            if (_answerDialog!!.getWindow() != null) _answerDialog!!.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        }
    }

    @Throws(Throwable::class)
    protected fun finalize() {

    }

    /**
     * Sizes are scaled once, when the class loads, from fixed base lengths through DisplayMeasure.
     * They are shared by all instances.
     */
    companion object {
        @JvmField
        val ButtonClearHeight: Int
        @JvmField
        val ButtonClearWidth: Int
        @JvmField
        val ButtonPanelTopPadding: Int
        @JvmField
        val SpacerWidth: Int
        @JvmField
        val ButtonPanelBottomPadding: Int
        @JvmField
        val ButtonPanelHorizontalPadding: Int
        @JvmField
        val PanelBackgroundColor: Int
        @JvmField
        val ButtonApplyWidth: Int

        init {
            ButtonClearHeight = DisplayMeasure.getInstance().scalePixelLength(49)
            ButtonClearWidth = DisplayMeasure.getInstance().scalePixelLength(51)
            ButtonPanelTopPadding = DisplayMeasure.getInstance().scalePixelLength(7)
            SpacerWidth = DisplayMeasure.getInstance().scalePixelLength(5)
            ButtonPanelBottomPadding = DisplayMeasure.getInstance().scalePixelLength(3)
            ButtonPanelHorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(9)
            PanelBackgroundColor = ColorManager.FilterViewPrimaryColor
            ButtonApplyWidth = DisplayMeasure.getInstance().scalePixelLength(127)
        }
    }

    /**
     * Runs after the property initializers. _type must be set before createFilterColumnItems reads
     * it. _adapter must exist before initialize, because createBusinessFilterItems calls
     * setBusinesFilterChange, which refreshes the adapter. The adapter receives _filterItems while
     * it holds only what this block has added so far.
     */
    init {
        _context = context
        _parent = parent
        _businessFilterControls = businessFilterControls
        _type = type
        _listView = ListView(context)
        _clearButton = ImageButton(context)
        _applyButton = Button(context)
        _cancelButton = Button(context)
        createFilterColumnItems(columns)
        setFilteredListRowsCollection(itemsList)
        _adapter = FilterListAdapter(context, _filterItems, _temporaryFilterMap, _itemActionButtonClick, businessFilterControls, _businessActiveFilterList)
        initialize()
    }
}
