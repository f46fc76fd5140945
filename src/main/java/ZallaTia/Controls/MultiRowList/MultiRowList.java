/*
 * Keeps one AdapterParameters object for its whole life and gives it to each DataTableAdapter it
 * builds: setDataSource, addColumnCollection (once an adapter exists) and refreshColumns build a
 * new adapter, while sort and filter reshape the data source and only refresh the current one.
 * Column filters and quick search values are held apart and merged into one FilterManager on each
 * filter call, so changing one keeps the other. Call addColumnCollection before setDataSource, as
 * only then does the collection's sort reach the data source. Search, sort and filter menu items
 * go to the activity, or become header buttons rebuilt on every menu change.
 */
package ZallaTia.Controls.MultiRowList;

import ZallaTia.Common.ColumnsData;
import ZallaTia.Common.ControlLayoutInfo;
import ZallaTia.Common.ElementDescription;
import ZallaTia.Common.Entity.EntityData;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.FilterManager;
import ZallaTia.Common.FilterOperation;
import ZallaTia.Common.FilterSpecification;
import ZallaTia.Common.FilterValue;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.IControl;
import ZallaTia.Common.IControlContainer;
import ZallaTia.Common.OnActivityStateChanged;
import ZallaTia.Common.Service.Binary.IBinaryService;
import ZallaTia.Common.SortDirection;
import ZallaTia.Common.SortManager;
import ZallaTia.Common.SortSpecification;
import ZallaTia.Controls.BackgroundFactory;
import ZallaTia.Controls.BackgroundStyle;
import ZallaTia.Controls.ControlCore;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.IListViewControl;
import ZallaTia.Controls.IMenuSupport;
import ZallaTia.Controls.Events.OnApplyFilter;
import ZallaTia.Controls.Events.OnItemClicked;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.List.IListView;
import ZallaTia.Controls.List.ListType;
import ZallaTia.Controls.List.ListViewFactory;
import ZallaTia.Controls.Menu.MenuItem;
import ZallaTia.Controls.MultiRowList.Adapter.AdapterParameters;
import ZallaTia.Controls.MultiRowList.Adapter.DataTableAdapter;
import ZallaTia.Controls.MultiRowList.Adapter.DisplayItem;
import ZallaTia.Controls.MultiRowList.Filter.ICustomFilter;
import ZallaTia.Controls.MultiRowList.Filter.QuickSearchView;
import ZallaTia.Controls.MultiRowList.Sort.SortDialog;
import ZallaTia.Controls.MultiRowList.Sort.SortParameters;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.R;
import ZallaTia.Data.DataRow;
import ZallaTia.DataSource.IDataSource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * List of data source rows drawn by the row layout its columns describe, with a header (title,
 * row count), quick search, sort and filter. The list part fills the control; the header and the
 * search panel lie over its top, so the first row is padded by their height. Sort, filter and
 * search are menu items of the activity, or buttons in the header when the list has its own menu
 * bar (combo box content).
 */
public class MultiRowList extends FrameLayout implements ControlCore.Owner, IControlContainer, IMenuSupport, IListViewControl, IMultiRowList
{
	/**
	 * Both sizes are scaled once when the class loads.
	 */
	private static final int ButtonSize = DisplayMeasure.getInstance().scalePixelLength(40);
	private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(8);

	/**
	 * setEnabled goes through the core, which is given enable as its callback; enable switches
	 * both this view and the adapter's editability.
	 */
	private final ControlCore _core = new ControlCore(this, this::enable, true);
	private final IBinaryService _binaryService;
	private final boolean _ownMenuBar;
	private final IListView _list;
	private final Panel _topPanel;
	private final LinearLayout _header;
	private final Label _titleLabel;
	private final Label _countLabel;
	private final LinearLayout _menuBar;
	private final QuickSearchView _quickSearch;
	/**
	 * One parameters object for the control's whole life; each new adapter gets this same
	 * instance, so settings made here before createAdapter reach the next adapter.
	 */
	private final AdapterParameters _parameters = new AdapterParameters();
	private final List<IColumnInfo> _columns = new ArrayList<IColumnInfo>();
	/**
	 * Column mapping to its operations and values. LinkedHashMap keeps insertion order, which is
	 * the order filter specifications are added.
	 */
	private final Map<String, Map<FilterOperation, FilterValue>> _filterValues = new LinkedHashMap<String, Map<FilterOperation, FilterValue>>();
	/**
	 * Replaced as a whole by applyQuickSearch. Starting as an empty map lets filter and
	 * showQuickSearch use it without a null check.
	 */
	private Map<String, Map<FilterOperation, FilterValue>> _quickSearchValues = Collections.emptyMap();
	private final List<IControl> _businessFilterControls = new ArrayList<IControl>();
	private final List<IControl> _controls = new ArrayList<IControl>();
	/**
	 * Caller-added items; they always follow the list's own search, sort and filter items.
	 */
	private final List<MenuItem> _addedMenuItems = new ArrayList<MenuItem>();
	private final MenuItem _searchItem = new MenuItem();
	private final MenuItem _sortItem = new MenuItem();
	private final MenuItem _filterItem = new MenuItem();
	private DataTableAdapter _adapter;
	private IDataSource _dataSource;
	private ColumnsData _columnsData;
	private EntityData _contextData;
	/**
	 * The default names no column, so sort falls back to the column collection's sort
	 * specifications.
	 */
	private SortParameters _sortParameters = new SortParameters(null, SortDirection.Ascending);
	/**
	 * Built on first use and set to null whenever the columns change, so the next opening builds
	 * it from the current columns.
	 */
	private SortDialog _sortDialog;
	private OnItemClicked _itemClicked;
	private OnItemClicked _longItemClicked;
	private OnApplyFilter _applyFilter;
	private boolean _menuHidden;
	private boolean _showRecordsCount;
	private boolean _backlightSelector;
	/**
	 * Follows setClickable; while false, item clicks and long clicks reach no listener.
	 */
	private boolean _itemsClickable = true;
	/**
	 * Shared by sort and filter persistence: whichever remember setter ran last sets the key
	 * prefix for both.
	 */
	private String _rememberName;
	private List<String> _rememberChoices = Collections.emptyList();
	private List<String> _rememberFilterChoices = Collections.emptyList();

	/**
	 * Registered on each new adapter, so the count label follows every data change of the current
	 * adapter.
	 */
	private final DataSetObserver _countObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			refreshRowsCount();
		}
	};

	public MultiRowList(Context context, AttributeSet attrs)
	{
		this(context, attrs, null, ListType.Normal, false);
	}

	public MultiRowList(Context context, AttributeSet attrs, ListType listType)
	{
		this(context, attrs, null, listType, false);
	}

	public MultiRowList(Context context, IBinaryService binaryService, ListType listType, boolean ownMenuBar)
	{
		this(context, null, binaryService, listType, ownMenuBar);
	}

	private MultiRowList(Context context, AttributeSet attrs, IBinaryService binaryService, ListType listType, boolean ownMenuBar)
	{
		super(context, attrs);
		_binaryService = binaryService;
		_ownMenuBar = ownMenuBar;
		// The list is added first, so the top panel added later is drawn over it.
		_list = new ListViewFactory().build(listType != null ? listType : ListType.Normal, context);
		addView((View) _list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		_topPanel = new Panel(context);
		_topPanel.setOrientation(LinearLayout.VERTICAL);
		_header = new LinearLayout(context);
		_header.setGravity(Gravity.CENTER_VERTICAL);
		_header.setPadding(Padding, 0, Padding, 0);
		_header.setMinimumHeight(ButtonSize);
		_header.setBackground(BackgroundFactory.createBackgroundDrawable(context, BackgroundStyle.WaproGray, 0));
		_titleLabel = new Label(context);
		_titleLabel.setTypeface(Typeface.BOLD);
		_titleLabel.setTextColor(Color.BLACK);
		_header.addView(_titleLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		_countLabel = new Label(context);
		_countLabel.setTextColor(Color.DKGRAY);
		_countLabel.setVisibility(View.GONE);
		_header.addView(_countLabel);
		_menuBar = new LinearLayout(context);
		_header.addView(_menuBar);
		_topPanel.addView(_header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		_quickSearch = new QuickSearchView(context, this);
		_quickSearch.setVisibility(View.GONE);
		_topPanel.addView(_quickSearch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addView(_topPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
		// Fires on every layout of the panel, for example when the search panel is shown or
		// hidden.
		_topPanel.addOnLayoutChangeListener(new OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
			{
				// Only a change of height counts, not a move; then the adapter is notified so rows
				// are drawn again against the new height.
				if (b - t != ob - ot && _adapter != null)
					_adapter.notifyDataSetChanged();
			}
		});

		_searchItem.setName("Szukaj");
		_searchItem.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles the search panel: hidden shows it, shown hides it.
				showQuickSearch(_quickSearch.getVisibility() != View.VISIBLE);
			}
		});
		_sortItem.setName(context.getResources().getString(R.string.sortuj));
		_sortItem.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showSortDialog();
			}
		});
		_filterItem.setName("Filtruj");
		_filterItem.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showFilterWindow();
			}
		});
		_parameters.context = context;
		_parameters.binaryDataProvider = binaryService;
		// Clicks go through fireItemClicked, which ignores them while items are not clickable and
		// hands listener errors to ExceptionHandler.
		_parameters.itemClick = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				fireItemClicked(_itemClicked, position);
			}
		};
		_parameters.itemLongClick = new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Returning true marks every long click as handled, even with no listener set.
				fireItemClicked(_longItemClicked, position);
				return true;
			}
		};
		// With its own menu bar this builds the header buttons once at start; otherwise it only
		// clears the empty bar.
		rebuildMenuBar();
	}

	private void fireItemClicked(OnItemClicked listener, int position)
	{
		try
		{
			if (listener != null && _itemsClickable)
				listener.itemClicked(position);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	// region data
	public void addColumnCollection(ColumnsData columnsData) throws Exception
	{
		// The columns are replaced in place; a null collection leaves the list with no columns.
		_columnsData = columnsData;
		_columns.clear();
		if (columnsData != null)
			_columns.addAll(columnsData.getColumnColumnInfoList());
		// Dropping the sort dialog makes it rebuild with the new columns; an adapter is rebuilt
		// only if one exists, otherwise setDataSource picks the columns up later.
		_sortDialog = null;
		if (_adapter != null)
			createAdapter();
	}

	public IDataSource getDataSource() { return _dataSource; }

	public void scrollToItemId(int itemId)
	{
		if (_dataSource == null)
			return;
		// Counting starts after the header views, giving a list position rather than a row index.
		// Example: with one header view, the third row in filter order is at position 3. If no row
		// matches, the selection stays as it was.
		int position = _list.getHeaderViewsCount();
		for (DataRow row : _dataSource.getDataRowCollection().filteredIterator())
		{
			if (row.getItemId() == itemId)
			{
				_list.setSelection(position);
				return;
			}
			position++;
		}
	}

	public void setDataSource(IDataSource dataSource) throws Exception
	{
		_dataSource = dataSource;
		// Only a non-empty sort from the column collection is given to the data source, and only
		// if the collection was set first.
		if (dataSource != null && _columnsData != null && !_columnsData.getSortSpecifications().isEmpty())
			dataSource.setSortSpecification(_columnsData.getSortSpecifications());
		createAdapter();
	}

	private void createAdapter() throws Exception
	{
		if (_dataSource == null)
			return;
		_parameters.dataSource = _dataSource;
		// A copy, so later changes to the column list do not reach the live adapter until the next
		// rebuild.
		_parameters.columnList = new ArrayList<IColumnInfo>(_columns);
		// The count observer moves from the old adapter to the new one, so only the current
		// adapter updates the label.
		if (_adapter != null)
			_adapter.unregisterDataSetObserver(_countObserver);
		_adapter = new DataTableAdapter(_parameters);
		_adapter.setBacklightSelector(_backlightSelector);
		_adapter.registerDataSetObserver(_countObserver);
		// The columns are set before the adapter is attached to the list, and its rows refreshed
		// after.
		_adapter.refreshColumns(_parameters.columnList);
		_list.setAdapter(_adapter);
		_adapter.refreshAdapter();
	}

	/** Loads the data source for the given context data; the kept sort and filters apply again. */
	public void refresh(EntityData contextData) throws Exception
	{
		// The context data is kept even with no data source, so refreshWithOldContextData can use
		// it later.
		_contextData = contextData;
		if (_dataSource == null)
			return;
		_dataSource.setContextData(contextData);
		_dataSource.load();
	}

	public void refreshWithOldContextData() throws Exception
	{
		refresh(_contextData);
	}

	public void refreshAdapter() throws Exception
	{
		if (_adapter != null)
			_adapter.refreshAdapter();
	}

	public void refreshAdapter(boolean rebuildRows, boolean clearSelection) throws Exception
	{
		// Selection is cleared in the data source and in the adapter, and only when a data source
		// exists.
		if (clearSelection && _dataSource != null)
		{
			_dataSource.clearSelectedItems();
			if (_adapter != null)
				_adapter.clearSelection();
		}
		// True builds a new adapter from the current columns; false only refreshes the current
		// one.
		if (rebuildRows)
			createAdapter();
		else
			refreshAdapter();
	}

	@Override
	public void refreshColumns() throws Exception
	{
		_sortDialog = null;
		createAdapter();
	}

	public void refreshRowsCount()
	{
		// The text is updated on every call, but shown only while the record count is switched on;
		// with no adapter it reads 0.
		int count = _adapter != null ? _adapter.getItemCount() : 0;
		_countLabel.setText(String.valueOf(count));
		_countLabel.setVisibility(_showRecordsCount ? View.VISIBLE : View.GONE);
	}

	public List<DataRow> getSelectedItems()
	{
		return _dataSource != null ? _dataSource.getSelectedItems() : new ArrayList<DataRow>();
	}

	public DataRow getDataRow(int position)
	{
		// Needs an adapter (a data source set) and a position whose item is a DisplayItem.
		return ((DisplayItem) _adapter.getItem(position)).getDataRow();
	}

	public int getItemCount()
	{
		return _adapter != null ? _adapter.getItemCount() : 0;
	}

	public IListView getListView() { return _list; }

	/** In a scroll view (a card page) the list is as tall as all its rows. */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// An UNSPECIFIED height, as inside a ScrollView, becomes AT_MOST with a large bound, so
		// the list is measured to its full content. Shifting by 2 keeps the size clear of the two
		// high bits where a measure spec stores its mode.
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public DataTableAdapter getCustomAdapter() { return _adapter; }

	public Iterator<IColumnInfo> getColumnIterator() { return _columns.iterator(); }
	// endregion

	// region sort and filter
	public SortParameters getSortParameters() { return _sortParameters; }

	public void setSortParameters(SortParameters sortParameters) { _sortParameters = sortParameters; }

	/** Sorts by the sort parameters, or by the sort of the column collection when they name no column. */
	public void sort() throws Exception
	{
		if (_dataSource == null)
			return;
		SortManager manager = new SortManager();
		// Sort parameters that name a column win; otherwise the column collection's sort is used;
		// with neither, the manager is empty.
		if (_sortParameters != null && _sortParameters.getSortFieldMapping() != null)
			manager.add(new SortSpecification(new ElementDescription(_sortParameters.getSortFieldMapping()), _sortParameters.getSortDirection()));
		else if (_columnsData != null)
			manager.addAll(_columnsData.getSortSpecifications());
		_dataSource.sort(manager);
		refreshAdapter();
		// Only a column in the remember list is saved: its mapping under sortedByColumn and the
		// direction's int value under sortedDirection, both prefixed with the remember name.
		String column = _sortParameters != null ? _sortParameters.getSortFieldMapping() : null;
		if (column != null && _rememberChoices.contains(column))
			getPreferences().edit().putString(_rememberName + "sortedByColumn", column)
					.putInt(_rememberName + "sortedDirection", _sortParameters.getSortDirection().getValue()).commit();
	}

	/** The sort by one of the given columns is kept in the app's preferences under the name. */
	public void setRememberChoicesOptions(String name, List<String> columns)
	{
		_rememberName = name;
		_rememberChoices = columns != null ? columns : Collections.<String>emptyList();
	}

	/**
	 * The filters of the given columns are kept in the app's preferences under the name: the values as a JSON array
	 * ("" for none), dates as "MMM dd, yyyy HH:mm:ss"; a range ending today is marked "actualDate".
	 */
	public void setRememberFilterChoicesOptions(String name, List<String> columns)
	{
		// Writes the same key prefix field as setRememberChoicesOptions.
		_rememberName = name;
		_rememberFilterChoices = columns != null ? columns : Collections.<String>emptyList();
	}

	/**
	 * All remembered choices go to the private "AppData" preferences file.
	 */
	private SharedPreferences getPreferences() { return getContext().getSharedPreferences("AppData", Context.MODE_PRIVATE); }

	private void rememberFilters()
	{
		// With no columns to remember, nothing is written.
		if (_rememberFilterChoices.isEmpty())
			return;
		SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss", Locale.ENGLISH);
		SharedPreferences.Editor editor = getPreferences().edit();
		for (String column : _rememberFilterChoices)
		{
			Map<FilterOperation, FilterValue> operations = _filterValues.get(column);
			// Only the value of a column's first operation is stored.
			FilterValue filterValue = operations != null && !operations.isEmpty() ? operations.values().iterator().next() : null;
			Object value = filterValue != null ? filterValue.getValue() : null;
			// The value becomes a collection: null gives an empty one, a Collection is used as it
			// is, an array becomes a list, and anything else a single element.
			Collection<?> items = value == null ? Collections.emptyList() : value instanceof Collection ? (Collection<?>) value
					: value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
			JSONArray json = new JSONArray();
			Object last = null;
			for (Object item : items)
			{
				// Dates are formatted with English month names, so the stored text does not depend
				// on the device language; other values go into the JSON array as they are.
				json.put(item instanceof Date ? format.format((Date) item) : item);
				last = item;
			}
			// A column with no filter stores ""; a range of two values stores a two-element array.
			editor.putString(_rememberName + "chosenFilter" + column, items.isEmpty() ? "" : json.toString());
			// The DateTo key is written only when the last value is a date: "actualDate" if it
			// falls on today, else "". For a non-date value any earlier DateTo key is left as it
			// was.
			if (last instanceof Date)
				editor.putString(_rememberName + "chosenFilterDateTo" + column, isToday((Date) last) ? "actualDate" : "");
		}
		editor.commit();
	}

	private static boolean isToday(Date date)
	{
		// Same calendar day means same year and day of year, in the device's default time zone.
		Calendar day = Calendar.getInstance(), today = Calendar.getInstance();
		day.setTime(date);
		return day.get(Calendar.YEAR) == today.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	/** Sets (a null value removes) the filter of one operation on a column; filter() applies it. */
	public void setFilterValue(String columnMapping, FilterOperation operation, FilterValue value)
	{
		// A column's map is created on demand and removed once empty, so a column stays listed
		// only while it has an operation. Example: a null value for a column with no filter
		// creates the map, removes nothing, then drops the map.
		Map<FilterOperation, FilterValue> operations = _filterValues.get(columnMapping);
		if (operations == null)
			_filterValues.put(columnMapping, operations = new LinkedHashMap<FilterOperation, FilterValue>());
		if (value != null)
			operations.put(operation, value);
		else
			operations.remove(operation);
		if (operations.isEmpty())
			_filterValues.remove(columnMapping);
	}

	/** Shows only the rows passing the column filters and the quick search. */
	public void filter() throws Exception
	{
		if (_dataSource == null)
			return;
		FilterManager manager = new FilterManager();
		// Column filters go into the one manager first, then quick search values.
		addSpecifications(manager, _filterValues);
		addSpecifications(manager, _quickSearchValues);
		List<String> searchColumns = new ArrayList<String>();
		// The mappings of all visible columns go to the data source as its filter columns before
		// each filter.
		for (IColumnInfo column : _columns)
		{
			if (!column.isHidden() && column.getFieldMapping() != null)
				searchColumns.add(column.getFieldMapping());
		}
		_dataSource.setFilterColumns(searchColumns);
		_dataSource.filter(manager);
		refreshAdapter();
		// Saved after each filter, so remembered values follow the last applied state.
		rememberFilters();
	}

	/** The column filters to start with, in place of the present ones; filter() applies them. */
	public void setFirstTimeFilterMap(Map<String, ? extends Map<FilterOperation, FilterValue>> filterMap)
	{
		// Replaces all column filters. Each inner map is copied, so later changes to the caller's
		// maps do not reach this list.
		_filterValues.clear();
		if (filterMap != null)
		{
			for (Map.Entry<String, ? extends Map<FilterOperation, FilterValue>> column : filterMap.entrySet())
				_filterValues.put(column.getKey(), new LinkedHashMap<FilterOperation, FilterValue>(column.getValue()));
		}
	}

	/** Drops the column filters and the quick search; filter() shows all rows again. */
	public void clearFilters()
	{
		_filterValues.clear();
		_quickSearchValues = Collections.emptyMap();
		_quickSearch.clearAllFilters();
	}

	/** Sets the filters of the map's columns and filters the rows by them. */
	public void filterDataSource(Map<String, ? extends Map<FilterOperation, FilterValue>> filterMap) throws Exception
	{
		// Unlike setFirstTimeFilterMap, columns missing from the map keep their filters, while a
		// column in the map has all its operations replaced.
		for (Map.Entry<String, ? extends Map<FilterOperation, FilterValue>> column : filterMap.entrySet())
			_filterValues.put(column.getKey(), new LinkedHashMap<FilterOperation, FilterValue>(column.getValue()));
		filter();
	}

	private static void addSpecifications(FilterManager manager, Map<String, Map<FilterOperation, FilterValue>> values)
	{
		for (Map.Entry<String, Map<FilterOperation, FilterValue>> column : values.entrySet())
		{
			for (Map.Entry<FilterOperation, FilterValue> operation : column.getValue().entrySet())
				manager.add(new FilterSpecification(new ElementDescription(column.getKey()), operation.getKey(), operation.getValue()));
		}
	}

	@Override
	public void applyQuickSearch(Map<String, Map<FilterOperation, FilterValue>> filterMap, boolean clean) throws Exception
	{
		// The map is stored as given, replacing the whole previous quick search.
		_quickSearchValues = filterMap;
		filter();
		// clean hides the search panel after filtering.
		if (clean)
			showQuickSearch(false);
	}

	/** The list has no keyboard of its own, so there is nothing to show or hide. */
	@Override
	public void setKeyboardVisibility(boolean visible)
	{
	}

	private void showQuickSearch(boolean show)
	{
		try
		{
			// Hiding with an active quick search also calls closePanel first; hiding with none, or
			// showing, only changes visibility.
			if (!show && !_quickSearchValues.isEmpty())
				_quickSearch.closePanel();
			_quickSearch.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	public void setOnFocusChangeListenerOnSearchView(OnFocusChangeListener listener)
	{
		_quickSearch.setOnFocusChangeListenerOnTextBox(listener);
	}

	private void showSortDialog()
	{
		try
		{
			// Created on first use with the current columns; its click handler reads the chosen
			// column, direction and favourites-first flag, stores them and sorts.
			if (_sortDialog == null)
			{
				_sortDialog = new SortDialog(getContext(), _columns);
				_sortDialog.setOnClickListener(new ZallaTia.Controls.Dialog.OnClickListener()
				{
					@Override
					public boolean onClick(View v)
					{
						try
						{
							setSortParameters(new SortParameters(_sortDialog.getSortMapping(), _sortDialog.getDirection(), _sortDialog.isFavouritesFirst()));
							sort();
						}
						catch (Exception ex)
						{
							ExceptionHandler.handleException(ex);
						}
						return true;
					}
				});
			}
			// Shown with the present sort parameters each time.
			_sortDialog.show(_sortParameters);
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	/** The business filter controls in a window; applying or clearing them tells the OnApplyFilter listener. */
	private void showFilterWindow()
	{
		LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(Padding, Padding, Padding, Padding);
		// Every ICustomFilter gets beforeShow, even one that is not a View, which is then left out
		// of the window.
		for (IControl control : _businessFilterControls)
		{
			if (control instanceof ICustomFilter)
				((ICustomFilter) control).beforeShow();
			if (!(control instanceof View))
				continue;
			View view = (View) control;
			// A View can have only one parent, so each control is detached first; this also lets a
			// reopened window take the same views again.
			ViewParent parent = view.getParent();
			if (parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(view);
			content.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(content);
		// The positive button applies the filters, the neutral button clears then applies, and the
		// negative button only closes.
		new AlertDialog.Builder(getContext()).setTitle("Filtruj").setView(scroll)
				.setPositiveButton("Filtruj", (dialog, which) -> applyFilters(false))
				.setNeutralButton("Wyczyść", (dialog, which) -> applyFilters(true))
				.setNegativeButton(R.string.anuluj, null).show();
	}

	/** Applies the column filters and tells the OnApplyFilter listener to apply the business filters. */
	public void applyFilters()
	{
		applyFilters(false);
	}

	private void applyFilters(boolean clear)
	{
		try
		{
			// Clearing resets each custom filter control with null and drops all column filters;
			// the quick search stays.
			if (clear)
			{
				for (IControl control : _businessFilterControls)
				{
					if (control instanceof ICustomFilter)
						((ICustomFilter) control).clearValue(null);
				}
				_filterValues.clear();
			}
			// An error in filter or in the listener goes to ExceptionHandler; an error in filter
			// skips the listener.
			filter();
			if (_applyFilter != null)
				_applyFilter.applyFilter();
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}

	public void setBusinessFilterControls(List<IControl> controls)
	{
		_businessFilterControls.clear();
		if (controls != null)
			_businessFilterControls.addAll(controls);
	}

	public void setOnApplyFilter(OnApplyFilter applyFilter) { _applyFilter = applyFilter; }

	/** Column choices of the sort window follow the columns' current settings. */
	public void updateAvailableFilters() { _sortDialog = null; }

	/** Shows or hides a column and lets the user sort and filter by it or not. */
	public void setColumnVisibility(String mapping, Boolean visible, Boolean canUserFilter)
	{
		// Every column with the mapping is changed, and a null mapping matches none. canUserFilter
		// sets both filtering and sorting, and a null argument leaves its setting unchanged.
		for (IColumnInfo column : _columns)
		{
			if (mapping == null || !mapping.equals(column.getFieldMapping()))
				continue;
			if (visible != null)
				column.setIsHidden(!visible);
			if (canUserFilter != null)
			{
				column.setCanUserFilter(canUserFilter);
				column.setCanUserSort(canUserFilter);
			}
		}
	}
	// endregion

	// region look
	public void showHeader(boolean show)
	{
		_header.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Counts as visible when the header or the search panel is shown.
	 */
	public boolean isHeaderVisible() { return _header.getVisibility() == View.VISIBLE || _quickSearch.getVisibility() == View.VISIBLE; }

	/** Height of the header and search panel lying over the top of the list. */
	public int getHandlerHeight() { return isHeaderVisible() ? _topPanel.getHeight() : 0; }

	public void setHeaderStyle(BackgroundStyle style)
	{
		_header.setBackground(BackgroundFactory.createBackgroundDrawable(getContext(), style, 0));
	}

	@Override
	public void setTitle(String title) { _titleLabel.setText(title); }

	/** A multi-row list has no free-text row. */
	public void setCustomText(String text) { }

	public void setShowListRecordsCount(boolean show)
	{
		// The label's visibility changes at once, not on the next data change.
		_showRecordsCount = show;
		refreshRowsCount();
	}

	public void bringSlidingDrawerToFront() { _topPanel.bringToFront(); }

	/**
	 * Stored in the shared parameters that every adapter built here receives.
	 */
	public void disableSelector(boolean disable) { _parameters.showSelector = !disable; }

	public void setBacklightSelector(boolean backlight)
	{
		_backlightSelector = backlight;
		// Applied to the current adapter and kept for the next one built.
		if (_adapter != null)
			_adapter.setBacklightSelector(backlight);
	}

	/**
	 * A null style becomes 0.
	 */
	public void setListStyle(Integer listStyle) { _parameters.listStyle = listStyle != null ? listStyle : 0; }

	public void setGroupBy(String groupBy) { _parameters.groupBy = groupBy; }

	public void setMultiChoiceCheckBoxEnabled(boolean enabled, boolean needMoreSpace)
	{
		// Both flags go into the shared parameters that every adapter built here receives.
		_parameters.multiChoiceCheckBoxEnabled = enabled;
		_parameters.multiChoiceNeedMoreSpace = needMoreSpace;
	}

	public void setOnItemClicked(OnItemClicked itemClicked) { _itemClicked = itemClicked; }

	public void setOnLongItemClicked(OnItemClicked itemClicked) { _longItemClicked = itemClicked; }

	@Override
	public void setClickable(boolean clickable)
	{
		super.setClickable(clickable);
		// The view's own clickable flag is set, and item clicks stop reaching their listeners.
		_itemsClickable = clickable;
	}

	@Override
	public void setCacheColorHint(int color) { _list.setCacheColorHint(color); }

	@Override
	public void setDivider(Drawable divider) { _list.setDivider(divider); }

	@Override
	public void setDividerHeight(int height) { _list.setDividerHeight(height); }

	@Override
	public void setAdapter(ListAdapter adapter) { _list.setAdapter(adapter); }
	// endregion

	// region menu
	public void setSearchIcon(Drawable icon) { setIcon(_searchItem, icon); }

	public void setSortIcon(Drawable icon) { setIcon(_sortItem, icon); }

	public void setFilterIcon(Drawable icon) { setIcon(_filterItem, icon); }

	private void setIcon(MenuItem item, Drawable icon)
	{
		// The bar is rebuilt, so a set icon turns the item's text button into an image button.
		item.setImage(icon);
		rebuildMenuBar();
	}

	public void hideSortFilterMenu(boolean hide)
	{
		// Hides only the search, sort and filter items; caller-added items stay.
		_menuHidden = hide;
		rebuildMenuBar();
	}

	public void addNewDeliveryAddressMenuItem(View.OnClickListener listener)
	{
		// Appended after the other added items and shown at once if the list has its own menu bar.
		MenuItem item = new MenuItem();
		item.setName("Dodaj adres dostawy");
		item.setOnClickListener(listener);
		_addedMenuItems.add(item);
		rebuildMenuBar();
	}

	@Override
	public List<MenuItem> getMenuItems()
	{
		List<MenuItem> items = new ArrayList<MenuItem>();
		// With its own menu bar the list's items sit in the header, so only caller-added items go
		// to the activity; otherwise all of them do.
		if (!_ownMenuBar)
			items.addAll(getListMenuItems());
		items.addAll(_addedMenuItems);
		return items;
	}

	private List<MenuItem> getListMenuItems()
	{
		List<MenuItem> items = new ArrayList<MenuItem>();
		if (!_menuHidden)
		{
			items.add(_searchItem);
			items.add(_sortItem);
			items.add(_filterItem);
		}
		return items;
	}

	/** With its own menu bar the list shows its menu items as buttons in the header. */
	private void rebuildMenuBar()
	{
		// Cleared first each time, so repeated calls never duplicate buttons; without its own menu
		// bar it stays empty.
		_menuBar.removeAllViews();
		if (!_ownMenuBar)
			return;
		List<MenuItem> items = getListMenuItems();
		items.addAll(_addedMenuItems);
		for (final MenuItem item : items)
		{
			View button;
			if (item.getImage() != null)
			{
				ImageView image = new ImageView(getContext());
				image.setImageDrawable(item.getImage());
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				button = image;
			}
			else
			{
				Label label = new Label(getContext());
				label.setText(getItemName(item));
				label.setGravity(Gravity.CENTER);
				button = label;
			}
			// The item name is set as content description on both kinds of button.
			button.setContentDescription(getItemName(item));
			button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The item's listener is called with a null menu item, as no real menu item
					// exists here.
					if (item.getOnMenuItemClickListener() != null)
						item.getOnMenuItemClickListener().onMenuItemClick(null);
				}
			});
			// Image buttons are ButtonSize square; text buttons take their text's width at
			// ButtonSize height.
			_menuBar.addView(button, new LinearLayout.LayoutParams(item.getImage() != null ? ButtonSize : LinearLayout.LayoutParams.WRAP_CONTENT, ButtonSize));
		}
	}

	private static String getItemName(MenuItem item)
	{
		try
		{
			// If reading the name throws, the item is shown with an empty name.
			return item.getName();
		}
		catch (Exception ex)
		{
			return "";
		}
	}
	// endregion

	// region IControlContainer: slot 1 menu item, slot 2 business filter, no slot content
	@Override
	public void addControl(IControl control, ControlLayoutInfo layoutInfo) throws Exception
	{
		addControl(control, layoutInfo, false);
	}

	/** insert: put the control at the index of the layout info instead of after the others. */
	public void addControl(IControl control, ControlLayoutInfo layoutInfo, boolean insert) throws Exception
	{
		// With no layout info there is no slot, and the index defaults to Integer.MAX_VALUE, which
		// the clamping turns into the end of a list.
		Integer slot = layoutInfo != null ? layoutInfo.getLayoutPositionId() : null;
		int index = layoutInfo != null ? layoutInfo.getIndex() : Integer.MAX_VALUE;
		if (slot != null && slot == 1 && control instanceof MenuItem)
		{
			// insert clamps the index to 0..size. Example: index 7 with three items inserts at 3,
			// and index -1 at 0; without insert the item is appended.
			_addedMenuItems.add(insert ? Math.max(0, Math.min(index, _addedMenuItems.size())) : _addedMenuItems.size(), (MenuItem) control);
			rebuildMenuBar();
		}
		else if (slot != null && slot == 2)
			_businessFilterControls.add(Math.max(0, Math.min(index, _businessFilterControls.size())), control);
		else
		{
			// Other controls are kept in the list, and added as child views only when they have no
			// parent yet.
			_controls.add(control);
			if (control instanceof View && ((View) control).getParent() == null)
				addView((View) control);
		}
	}

	@Override
	public void removeControl(IControl control)
	{
		// The control is removed from all three lists, so its slot need not be known; a view is
		// detached only if it was in the plain control list.
		_addedMenuItems.remove(control);
		_businessFilterControls.remove(control);
		if (_controls.remove(control) && control instanceof View)
			removeView((View) control);
		rebuildMenuBar();
	}

	@Override
	public void clear()
	{
		// A copy is walked because removeControl changes the list.
		for (IControl control : new ArrayList<IControl>(_controls))
			removeControl(control);
		_addedMenuItems.clear();
		_businessFilterControls.clear();
		rebuildMenuBar();
	}

	@Override
	public OnActivityStateChanged getOnActivityStateChanged() { return null; }
	// endregion

	// region IControl
	@Override
	public ControlCore getControlCore() { return _core; }

	@Override
	public void setEnabled(boolean enabled) { _core.setEnabled(enabled); }

	@Override
	public void setCanBeEnabled(boolean canBeEnabled)
	{
		// Only false has an effect; true leaves the enabled state as it is.
		if (!canBeEnabled)
			setEnabled(false);
	}

	private void enable(boolean enabled)
	{
		// Calls the FrameLayout's own setEnabled, then matches the adapter's editability, if an
		// adapter exists.
		super.setEnabled(enabled);
		if (_adapter != null)
			_adapter.setEditable(enabled);
	}
	// endregion
}
