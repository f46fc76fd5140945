/*
 * Turns the rows of an AdapterParameters data source into Android list row views. The constructor
 * registers a load callback on the data source and uses a RowItemsFactory to build the row
 * creator; groupDataSource later asks the same factory for the flat DisplayItem list that every
 * adapter position indexes. getView reuses or creates a row layout, fillViewsWithData sends each
 * column view to a fill method chosen by its ColumnType, and then row background, top padding and
 * action-button visibility are applied. The click, check and long-click listeners read the row
 * position from view tags or the ViewHolder, update the data source's selected items and
 * _lastSelectedItemId, and either write into the DataRow or call back into AdapterParameters.
 * textChanged and getSelectedText write and read one editable column of the last selected row.
 */
package ZallaTia.Controls.MultiRowList.Adapter;

import ZallaTia.Common.Bitmap.BitmapManager;
import ZallaTia.Common.ColumnAttribute;
import ZallaTia.Common.ColumnAttributes;
import ZallaTia.Common.ColumnType;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.ElementDescription;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.FieldType;
import ZallaTia.Common.Files.BinaryFile;
import ZallaTia.Common.Files.BinaryFileType;
import ZallaTia.Common.FilterManager;
import ZallaTia.Common.FilterOperation;
import ZallaTia.Common.FilterSpecification;
import ZallaTia.Common.FilterValue;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.SortDirection;
import ZallaTia.Common.SpannableTextUtils;
import ZallaTia.Common.ValueFormatter;
import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.ColumnAttributeType;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Gallery.GalleryView;
import ZallaTia.Controls.ITextView;
import ZallaTia.Controls.ImageView;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator.RowItemsFactory;
import ZallaTia.Controls.MultiRowList.ImageCollection.BinaryFileCollection;
import ZallaTia.Controls.MultiRowList.ListButtonRow;
import ZallaTia.Controls.MultiRowList.MultiRowList;
import ZallaTia.Controls.MultiRowList.RowCreator.IRowCreator;
import ZallaTia.Controls.MultiRowList.RowCreator.RowCreator;
import ZallaTia.Controls.MultiRowList.RowPanel;
import ZallaTia.Controls.MultiRowList.Separator.ISeparator;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.ProgressBar;
import ZallaTia.Controls.R;
import ZallaTia.Controls.RadioButtons.OnCheckedChangeListener;
import ZallaTia.Controls.RadioButtons.TriStateButton;
import ZallaTia.Controls.TextBox.FakeTextBox;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataRowCollection;
import ZallaTia.Data.IDataRowChanged;
import ZallaTia.DataSource.IBaseDataSource;
import ZallaTia.DataSource.IDataSource;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataTableAdapter extends BaseAdapter
{
	/**
	 * Field names that each row of the image collection data source must carry; getImageMap reads
	 * every image's id, type, bytes, name, path and extension through these keys.
	 */
	public static final String ImageCollectionIdMapping = "__ValueElementId";
	public static final String ImageCollectionTypeIdMapping = "__TypeId";
	public static final String ImageCollectionValueMapping = "__Value";
	public static final String ImageCollectionValuePathMapping = "__ValuePath";
	public static final String ImageCollectionValueNameMapping = "__ValueName";
	public static final String ImageCollectionHasValueMapping = "__HasValue";
	public static final String ImageCollectionExtensionMapping = "__ValueExtension";
	
	/**
	 * Fallback text colours used by getTextColor when neither the row nor the column supplies a
	 * colour: white for index columns, black for level null or 1, grey for deeper levels.
	 */
	protected static final int IndexColumnTextColor = Color.WHITE;
	protected static final int FirstLevelColor = Color.rgb(0, 0, 0);
	protected static final int OtherLevelColor = Color.rgb(102, 102, 102);
	
	/**
	 * Tag key under which every column view stores its row position (set in fillDataView); the
	 * check, tri-state, image and text listeners read the position back through it.
	 */
	private static final int PositionTag = R.id.precision;
	/**
	 * Default is used for top-level rows, Selected for the backlit row in setBacklightRow, and
	 * Slave for rows whose grouping level is above zero.
	 */
	protected static final Integer DefaultRowBackgroundColor = Color.WHITE;
	private static final Integer SelectedRowBackgroundColor = Color.rgb(220, 233, 247);
	protected static final int SlaveRowBackgroundColor = Color.rgb(224, 224, 224);

	/**
	 * Cached placeholder thumbnail, loaded on first need by getMissingImageBitmap and shared by
	 * every image without bytes.
	 */
	private Bitmap _missingImageBitmap;
	/**
	 * Registered on the data source in the constructor, so each completed load rebuilds the
	 * display items and redraws the list through refreshAdapter.
	 */
	protected IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded()
	{
		@Override
		public void loaded()
			throws LibraryException, Exception
		{
			refreshAdapter();
		}
	};
	
	/**
	 * Shared with the RowItemsFactory; setShowSelector changes it in place, so the change reaches
	 * both this adapter and anything else holding the same object.
	 */
	protected final AdapterParameters _parameters;    

    /**
     *  Formatowanie danych numerycznych
     */
    protected final DecimalFormat _decimalFormatter;
    
    /**
     *  Col elementů, které se zobrazují ve všech pohledech.
     */
    protected List<DisplayItem> _displayItems = new ArrayList<DisplayItem>();

    /**
     *  Kolekce tlačítek.
     */
    private final List<ListButtonRow> _listButtonRowCollection = new ArrayList<ListButtonRow>();

    /**
     * Value used by textChanged when the edited text is empty, and shown by getSelectedText when
     * the stored value is null; while it is null an empty edit stores null.
     */
    private BigDecimal _defaultNumericValue = null;

    /**
     * Field mapping that textChanged writes into and getSelectedText reads from; refreshColumns
     * resets and picks it, and fillTextColumnData sets it from the first editable text column it
     * binds while it is still null.
     */
    String _editableColumnMapping = null;

    /**
     * When true, fillViewsWithData calls setBacklightRow so the row whose item id equals
     * _selectedItemId gets the selected background.
     */
    boolean _backlightSelector = false;
    
    /**
     * Id compared with DataRow.getItemId in setBacklightRow; it is set only through
     * setSelectedItemId and is independent of _lastSelectedItemId, which the click handlers
     * maintain.
     */
    private Integer _selectedItemId = null;
    
    /**
     * Refiltered for every ImageCollection column that is bound, by the primary key values of that
     * row; it must be set through setImageCollectionDataSource before such a column is filled.
     */
    private IDataSource _imageCollectionDataSource;
    
    /**
     * Builds the display item list, the row creator and the grouping level count used by
     * getViewTypeCount.
     */
    protected RowItemsFactory _factory;
    
    /**
     * Created in the constructor; makes row layouts per display type and grouping level and gives
     * the editable column info for a level.
     */
    protected IRowCreator _rowCreator = null;

    /**
     * Bound by bindCheckedChanged to two-state check boxes; the box's plain tag holds its
     * IColumnInfo and PositionTag holds its row position. It selects the row, then writes 1 or 0
     * into the row's field.
     */
    private CompoundButton.OnCheckedChangeListener _checkListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton checkBox, boolean checked)
		{
			try
			{
				IColumnInfo columnInfo = (IColumnInfo)checkBox.getTag();
				Integer position = (Integer)checkBox.getTag(PositionTag);
				String columnFieldMapping = columnInfo.getFieldMapping();
	
				// selectionChanged also fires the itemClick callback, and it runs before setValue,
				// so the callback still sees the row's previous value.
				selectionChanged(checkBox,position);
	
				// Rows without a DataRow get the selection change but no value written.
				DataRow dataRow = _displayItems.get(position).getDataRow();
			    if (dataRow != null)
                {
                    dataRow.setValue(columnFieldMapping, checked?1:0);
                }
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * Set on gallery views in fillImageCollectionColumnData; it makes the tapped row the single
	 * selection without firing itemClick, then forwards the view to onImageClicked when one is
	 * configured.
	 */
	private View.OnClickListener _imageClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				Integer position = (Integer)v.getTag(PositionTag);
				setSelectedItem(v,position);
				
				if (_parameters.onImageClicked != null)
				{
					_parameters.onImageClicked.onClick(v);
				}
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * Counterpart of _checkListener for TriStateButton, bound only to editable columns; exceptions
	 * are declared rather than caught here, so they go to whoever invokes the listener.
	 */
	private OnCheckedChangeListener _triStateClick = new OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(View v, Boolean checked) throws Exception
		{
			IColumnInfo columnInfo = (IColumnInfo)v.getTag();
			String columnFieldMapping = columnInfo.getFieldMapping();
			Integer position = (Integer)v.getTag(PositionTag);

			selectionChanged(v,position);

			DataRow dataRow = _displayItems.get(position).getDataRow();
			// A null state is stored as null, true as 1 and false as 0, so the third state
			// survives a round trip through fillTriStateButtonColumnData.
			if (dataRow != null)
			    dataRow.setValue(columnFieldMapping, (checked==null ? null : checked?1:0));
		}
	};
	
	/**
	 * Click handler for multi-choice check boxes, set in bindMultiCheckedChanged; a click toggles
	 * the row's membership in the data source's selection.
	 */
	private View.OnClickListener _multiCheckClick = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				Integer position = (Integer)v.getTag(PositionTag);
				multiSelectionChanged(v,position.intValue());
			}
			catch (LibraryException ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};
	
	/**
	 * Set on FakeTextBox views by bindTextChanged; a tap selects the row, moves or toggles the
	 * text box highlight and fires itemClick.
	 */
	private View.OnClickListener _textClick = new View.OnClickListener()
	{	
		@Override
		public void onClick(View v)
		{
			try
			{
				Integer position = (Integer)v.getTag(PositionTag);
				selectionChanged(v,position);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};
	
	/**
	 * Returning true consumes the long press, so Android does not deliver a normal click after it.
	 */
	private View.OnLongClickListener _textLongClick = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			try
			{
				Integer position = (Integer)v.getTag(PositionTag);
				itemLongClicked(v, position);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}	
			
			return true;
		}
	};
	
    /**
     * Used for button rows; the row view's tag is its ViewHolder, whose position was set in
     * fillViewsWithData. The row's DataRow becomes the only selected item before the button's own
     * listener runs, so that listener finds it in the data source selection.
     */
    private final View.OnClickListener _itemTechnicalButtonClick = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            try
            {
                RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder)view.getTag();
                Integer position = viewHolder.getPosition();

                DisplayItem displayItem = _displayItems.get(position);
                DataRow dataRow = displayItem.getDataRow();

                _parameters.dataSource.clearSelectedItems();
                _parameters.dataSource.addSelectedItem(dataRow);

                ListButtonRow listButtonRow = displayItem.getButton();
                View.OnClickListener listener = listButtonRow.getOnClickListener();

                if (listener != null)
                    listener.onClick(view);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Display item id of the last row selected by a click, or -1 when there is none; it is passed
     * as the id argument to the itemClick and itemLongClick callbacks and locates the row for
     * textChanged, getSelectedText and isSelectedRowEditable.
     */
    long _lastSelectedItemId = -1;
    /**
     * Text box currently treated as active; refreshFakeTextBoxState compares against it to decide
     * between activating, toggling the highlight and deactivating, and fillTextColumnData sets it
     * when the selected row is rebound.
     */
    private FakeTextBox _lastSelectedFakeTextBox = null;
    
    /**
     * Whole-row click handler given to the row creator; the position comes from the row's
     * ViewHolder. In multi-choice mode a click toggles the row, otherwise it replaces the
     * selection.
     */
    private final View.OnClickListener _dataItemClick = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            try
            {
                RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder)view.getTag();
                int position = viewHolder.getPosition();
                
                // The mode is read on every click, so changing multiChoiceCheckBoxEnabled takes
                // effect without rebuilding the views.
                if (_parameters.multiChoiceCheckBoxEnabled)
                	multiSelectionChanged(view,position);
                else
                    selectionChanged(view,position);
            }
            catch (LibraryException ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };
    
    /**
     * Whole-row long-click handler; it selects the row and fires itemLongClick, and returning true
     * consumes the press.
     */
    private final View.OnLongClickListener _dataItemLongClick = new View.OnLongClickListener()
    {
    	public boolean onLongClick(View view)
        {
            try
            {
                RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder)view.getTag();
                int position = viewHolder.getPosition();

                itemLongClicked(view, position);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }

            return true;
        }
    };

    /**
     * Adapter-wide editability that isRowEditable starts from; views reflect a change only when
     * they are next bound.
     */
    private boolean _editable = true;

    /**
     * The listener fields are already initialised at this point, because instance initialisers run
     * before the constructor body, so they can be passed to the row creator. The factory receives
     * the same list instance that addButton appends to.
     */
    public DataTableAdapter(final AdapterParameters parameters) throws Exception
    {
    	_parameters = parameters;
    	
    	_decimalFormatter = new DecimalFormat();
        // With this flag parse returns BigDecimal, which the Decimal branch of textChanged casts
        // to.
        _decimalFormatter.setParseBigDecimal(true);
        
    	// Any earlier OnLoaded set on this data source is replaced by this adapter's callback.
    	_parameters.dataSource.setOnLoaded(_onLoaded);
    	
    	_factory = new RowItemsFactory(parameters,_listButtonRowCollection);
    	
    	_rowCreator = _factory.createRowCreator(_itemTechnicalButtonClick,_dataItemClick,_dataItemLongClick);
    }
    
    /**
     * Clears the current items before the factory refills the list; positions stored in view tags
     * refer to the old list until the views are bound again.
     */
    protected void groupDataSource() throws Exception 
    {
        _displayItems.clear();
    	_factory.createView(_displayItems);
    }
    
    public RowItemsFactory.Type getType()
    {
    	return _factory.getType();
    }
    
    /**
     * Applies only to RowPanel layouts and only turns the divider on, for the last position in the
     * list.
     */
    void showLastElementDivider(int position, LinearLayout layout)
    {
    	if(layout instanceof RowPanel)
    	{
    		RowPanel rowPanel = (RowPanel)layout;
    		if(position == getCount()-1)
    			rowPanel.setShowDivider(true);
    	}
    }
    
    /**
     * Only data rows (type 1) and mapped custom types (5 and above) get a selector or transparent
     * background; headers, button rows and types 3 and 4 keep theirs.
     */
    void setupSelector(int viewType, LinearLayout layout)
    {
	    if (layout != null && (viewType == 1 || viewType >= 5))
	    {
	    	if (_parameters.showSelector)
	    		layout.setBackgroundResource(R.drawable.list_selector_background);
	    	else
        		layout.setBackgroundColor(Color.TRANSPARENT);
	    }
    }
    
    /**
     * The DataRow must be non-null, because its item id is read unconditionally.
     */
    void setBacklightRow(DisplayItem item, LinearLayout layout) throws Exception
    {
    	int elementId = item.getDataRow().getItemId();
    	
    	// elementId is an int, so _selectedItemId is unboxed and compared by value; when the row
    	// is not selected and the selector is off, the background is left as it was.
    	if (_selectedItemId != null && _selectedItemId == elementId)
    	{
    		layout.setBackgroundColor(SelectedRowBackgroundColor);
    	}
    	else
    	{
    		if (_parameters.showSelector)
        		layout.setBackgroundResource(R.drawable.list_selector_background);
    	}	
    }

    /**
     * Fills a button row from its ListButtonRow: every TextView in the holder gets the button text
     * and every Panel gets the bitmap on its first child.
     */
    protected void fillButtonRow(int position, DisplayItem displayItem, RowCreator.ViewHolder holder)
    {
        ListButtonRow buttonRow = displayItem.getButton();

        String buttonText = buttonRow.getText();
        Bitmap bitmap = buttonRow.getBitmap();

        Iterator<View> iterator = holder.getIterator();

        View view;
        while (iterator.hasNext())
        {
            view = iterator.next();
    
            if (view instanceof TextView)
            {
                ((TextView)view).setText(buttonText);
            }
            else if (view instanceof Panel)
            {
                // The panel's first child must be the ZallaTia ImageView, or the cast fails.
                ImageView imageView = (ImageView)((Panel)view).getChildAt(0);
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * The flag is whether content precedes the separator: true makes it VISIBLE, false makes it
     * GONE so it takes no space.
     */
    void hideSeparator(View column, boolean textEmpty)
	{
    	int cvisibility = (textEmpty?View.VISIBLE:View.GONE);
    	
		column.setVisibility(cvisibility);
	}

	/**
	 * Builds an equality filter from the row's primary key values, applies it to the shared image
	 * collection data source and turns the matching rows into a BinaryFileCollection for the
	 * gallery. Returns true only when at least one image row matched.
	 */
	protected boolean fillImageCollectionColumnData(DataRow dataRow, View column, String columnFieldMapping, int position) throws Exception
	{
		GalleryView galleryView = (GalleryView)column;
		
		Map<String, String> elementsMap = getPrimaryKeyValueList(dataRow,_parameters.dataSource.getPrimaryKeys());
		Integer imageSourceId = galleryView.getBinarySourceTypeId();
		FilterManager filterManager = createFilterManager(elementsMap);
			
		// The filter stays on the shared data source after this call, so it reflects the row bound
		// most recently.
		_imageCollectionDataSource.filter(filterManager);
		
		// A null collection is passed to the gallery when nothing matched, and the column then
		// reports no content.
		BinaryFileCollection value =
			_imageCollectionDataSource.getCount() > 0 ? getImageMap(_imageCollectionDataSource,imageSourceId) : null;
		
		boolean showControl = false;
		galleryView.setImageData(value);

		galleryView.setOnImageClicked(_imageClick);
		showControl = value != null;
		
		return showControl;
	}
	
	/**
	 * Walks only the rows that pass the current filter and wraps each as a Photo BinaryFile with a
	 * thumbnail; an empty collection comes back when the data source has no row collection.
	 */
	private BinaryFileCollection getImageMap(IDataSource imageSource, Integer imageSourceId) throws Exception
	{
		BinaryFileCollection images = new BinaryFileCollection();
		DataRowCollection rowset = imageSource.getDataRowCollection();

		// Returning an empty collection here means a gallery with a non-null but empty set.
		if (rowset == null) return images;
		
		for (DataRow row : rowset.filteredIterator())
		{
			int valueElementId = row.getValueAsInt(ImageCollectionIdMapping);
			byte[] bytes = row.getValueAsBlob(ImageCollectionValueMapping);
			String valueName = row.getValueAsString(ImageCollectionValueNameMapping);
			Integer typeId = row.getValueAsInt(ImageCollectionTypeIdMapping);
			String path = row.getValueAsString(ImageCollectionValuePathMapping);
			String extension = row.getValueAsString(ImageCollectionExtensionMapping);
			Bitmap thumbnail = null;
			
			// A null or zero-length blob gets the shared placeholder bitmap instead of a decoded
			// thumbnail.
			if (bytes == null || bytes.length <= 0)
			{
				thumbnail = getMissingImageBitmap();
			}
			else
			{
				BitmapManager bitmapManager = BitmapManager.getInstance();

				thumbnail = bitmapManager.loadThumbnail(bytes, null);
			}
			
			BinaryFile image = new BinaryFile(	valueElementId, 
												typeId,
												valueName,
												BinaryFileType.Photo,
												path, 
												extension,
												null,
												null,
												null);
			
			image.setThumbnail(thumbnail);
			
			images.add(image);
		}

		return images;
	}
	
	/**
	 * Loaded once from the small_icon drawable and reused for every later missing image.
	 */
	private Bitmap getMissingImageBitmap() 
	{
		if (_missingImageBitmap == null)
		{
			BitmapManager bitmapManager = BitmapManager.getInstance();

			_missingImageBitmap = bitmapManager.getResourceBitmap(R.drawable.small_icon);
		}
		
		return _missingImageBitmap;
	}

	/**
	 * Adds one IsEqualTo specification per key, comparing values as strings; an empty map produces
	 * a manager with no specifications.
	 */
	private FilterManager createFilterManager(Map<String, String> elementsMap) throws Exception
	{
		FilterManager filterManager = new FilterManager();
			
		for (Map.Entry<String, String> element : elementsMap.entrySet())
		{
			String fieldMapping = element.getKey();
			String fieldValue = element.getValue();			
			
			ElementDescription elementDescription = new ElementDescription(fieldMapping);			
			FilterValue value = new FilterValue(fieldValue);
				
			FilterSpecification specification =
					new FilterSpecification(elementDescription, FilterOperation.IsEqualTo, value);
				
			filterManager.add(specification);
		}
		
		return filterManager;
	}

	/**
	 * Keys come from the data source's primary key list and values are read as strings, with null
	 * kept as null; being a HashMap, it does not keep key order.
	 */
	private Map<String, String> getPrimaryKeyValueList(DataRow dataRow, List<String> primaryKeys) throws LibraryException 
	{
		Map<String, String> elementsWithValueMap = new HashMap<String, String>();
		
		for(String key : primaryKeys)
		{
			String value = dataRow.getValueAsString(key);
			
			elementsWithValueMap.put(key, value);
		}
		return elementsWithValueMap;
	}

	/**
	 * Reports content only when the row's value is non-null; a null value still resets the bar to
	 * 0.
	 */
	protected boolean fillProgressBardColumnData(DataRow dataRow, View column, String fieldMapping) 
			throws LibraryException
	{
		ProgressBar progressBar = (ProgressBar) column;
		Object value = dataRow.getValueAsObject(fieldMapping);
		fillProgressBar(progressBar, value);
		
		return value != null;
	}

	/**
	 * Float and BigDecimal values are truncated by intValue, so 42.9 becomes 42 and -0.5 becomes
	 * 0; null gives 0, and any other non-null value must be an Integer or the cast throws.
	 */
	void fillProgressBar(ProgressBar progressBar, Object o) 
	{
		Integer value = 0;
		if( o instanceof Float )
		{
			Float fValue = (Float)o;
			if ( fValue != null)
				value = fValue.intValue();
		}
		else if( o instanceof BigDecimal )
		{
			BigDecimal bValue = (BigDecimal)o;
			if ( bValue != null)
				value = bValue.intValue();
		}
		else if (o != null)
			value = (Integer)o;
		
		progressBar.setProgress(value);
	}
	
	/**
	 * Shows the action button image on the row's action panel and returns true when the provider
	 * supplied a bitmap.
	 */
	protected boolean fillImageButtonColumnData(DataRow dataRow, int position, View column, Integer groupingLevel) throws Exception 
	{
		Panel panel = (Panel)column;
		ImageView imageView = (ImageView)panel.getChildAt(0);
		
		// Grouping level null or 0 uses actionButtonImageId, and any deeper level uses
		// slaveActionButtonImageId.
		int imageId = (groupingLevel == null || groupingLevel == 0) ?	
				_parameters.actionButtonImageId : _parameters.slaveActionButtonImageId;
		Bitmap actionImage = _parameters.binaryDataProvider.getBitmap(imageId);
		imageView.setImageBitmap(actionImage);
		imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);

		// The panel's parent layout is given the DataRow as its tag and the position as its view
		// id, replacing whatever id it had.
		LinearLayout actionLayout = (LinearLayout)panel.getParent();
		actionLayout.setTag(dataRow);
		actionLayout.setId(position);
				
		return actionImage != null;
	}
	
	/**
	 * Sets a two-state check box from the row's boolean value and always returns true, so a check
	 * box column never counts as empty.
	 */
	protected boolean fillCheckBoxColumnData(DataRow dataRow, View column, IColumnInfo columnInfo, String fieldMapping, int position) throws LibraryException
	{
		CheckBox checkBox = (CheckBox)column;
		
		boolean isChecked;
		Boolean dataValue;
		
		// Both a missing mapping and a null stored value show as unchecked.
		if ((fieldMapping == null) || ((dataValue = dataRow.getValueAsBoolean(fieldMapping)) == null))		
			isChecked = false;
		else
			isChecked = dataValue;
		
		// The listener is removed before setChecked, because setChecked fires
		// OnCheckedChangeListener and would otherwise write the shown value back into a row when a
		// recycled view is rebound.
		checkBox.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)null);
		checkBox.setChecked(isChecked);
		
		// Only a box that is enabled from its previous binding is rebound; bindCheckedChanged may
		// then disable it, and a box that stays disabled keeps no listener on later bindings.
		if (checkBox.isEnabled())		
			bindCheckedChanged(checkBox, position, columnInfo, fieldMapping);
		
		return true;
	}
	
	/**
	 * Shows whether the row is in the data source's selection; this uses a click listener rather
	 * than a change listener, so the setChecked call here triggers nothing.
	 */
	protected boolean fillMultiChoiceCheckBoxColumnData(DataRow dataRow, View column, IColumnInfo columnInfo, String fieldMapping, int position) throws NumberFormatException, LibraryException
	{
		CheckBox checkBox = (CheckBox)column;
		
		boolean isChecked;
		
		// Without a data source the box shows unchecked.
		isChecked = _parameters.dataSource != null ? _parameters.dataSource.isSelected(dataRow) : false;
		
		checkBox.setChecked(isChecked);
		// Enabling first means the isEnabled check below always passes, so isRowEditable then
		// decides the final state on every binding.
		checkBox.setEnabled(true);
		
		if (checkBox.isEnabled())		
			bindMultiCheckedChanged(checkBox, position, columnInfo);
		
		return true;
	}
	
	/**
	 * Sets the three-state button from the row's nullable boolean and returns true only when the
	 * value is non-null.
	 */
	protected boolean fillTriStateButtonColumnData(DataRow dataRow, View column, IColumnInfo columnInfo, String fieldMapping, int position) throws LibraryException
	{
		TriStateButton buton = (TriStateButton)column;
		
		// A null value is passed through as the button's third state rather than being treated as
		// false.
		Boolean dataValue =  dataRow.getValueAsBoolean(fieldMapping);
		
		buton.setIsChecked(dataValue);
				
		if (columnInfo.isEditable())		
			bindCheckedChanged(buton, position, columnInfo, fieldMapping);
		
		return dataValue != null;
	}
	
	/**
	 * The row's integer value is used as an id for binaryDataProvider; a null value clears the
	 * image and hides the whole panel.
	 */
	protected boolean fillImageColumnData(DataRow dataRow, View column, IColumnInfo columnInfo, String fieldMapping) throws LibraryException, Exception
	{	
		Panel panel = (Panel)column;
		ImageView imageView = (ImageView)panel.getChildAt(0);
		
		Integer value = dataRow.getValueAsInt(fieldMapping);
		
		if (value != null) 
		{
			Bitmap bitmap = _parameters.binaryDataProvider.getBitmap(value);
			imageView.setImageBitmap(bitmap);
			imageView.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
		}
		else 
			imageView.setImageBitmap(null);
		
		// Hiding with GONE removes the panel from layout, so neighbouring columns close the gap.
		column.setVisibility(value != null ? View.VISIBLE : View.GONE);
		
		return value != null;
	}
	
	/**
	 * Enabled state follows isRowEditable, but the box stays clickable either way and gets the
	 * adapter's click and long-click listeners.
	 */
	void bindTextChanged(FakeTextBox fakeTextBox, int position, IColumnInfo columnInfo, String fieldMapping) throws NumberFormatException, LibraryException
	{
		fakeTextBox.setEnabled(isRowEditable(position, columnInfo));
		fakeTextBox.setClickable(true);	
		fakeTextBox.setOnClickListener(_textClick);
		fakeTextBox.setOnLongClickListener(_textLongClick);
	}

	private void bindMultiCheckedChanged(CheckBox checkBox, int position, IColumnInfo columnInfo) 
			throws NumberFormatException, LibraryException
	{
		checkBox.setEnabled(isRowEditable(position, columnInfo));
		checkBox.setOnClickListener(_multiCheckClick);
	}
	
	private void bindCheckedChanged(CheckBox checkBox, int position, IColumnInfo columnInfo, String fieldMapping) 
			throws NumberFormatException, LibraryException 
	{
        checkBox.setEnabled(isRowEditable(position, columnInfo));
        checkBox.setOnCheckedChangeListener(_checkListener);
	}
	
	private void bindCheckedChanged(TriStateButton button, int position, IColumnInfo columnInfo, String fieldMapping) 
			throws NumberFormatException, LibraryException 
	{
        button.setEnabled(isRowEditable(position, columnInfo));
        button.setOnCheckedChangeListener(_triStateClick);
	}
	
	/**
	 * Any exception is passed to ExceptionHandler and an empty LinearLayout is returned, so the
	 * list still receives a view for the position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		try
		{
			DisplayItem displayItem = _displayItems.get(position);
			int displayItemType = displayItem.getDisplayItemType();
			Integer groupingLevel = displayItem.getGroupingLevel();
					
			LinearLayout layout;
			if (convertView == null) 
		    {
				// The row creator must attach a RowCreator.ViewHolder as the layout's tag, which
				// the cast below relies on.
				layout = _rowCreator.createColumnControl(displayItemType,groupingLevel);
			}
			else
			{
				// Android passes back only views of the type getItemViewType reported for this
				// position, so the recycled layout's holder fits this display type.
				layout = (LinearLayout)convertView;
			}
					
			RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder)layout.getTag();		
			fillViewsWithData(position, viewHolder, layout, displayItem);
	    
			// Data rows and custom types get a background colour here after fillViewsWithData has
			// run.
			if (displayItemType == 1 || displayItemType >= 1000)
			{
				// The row's own colour is used when rowBackgroundColorMapping is set and the row
				// has a value; otherwise slave rows, those with grouping level above 0, get grey
				// and the rest white.
				if (_parameters.rowBackgroundColorMapping == null || !setBackgroundColor(position, layout))
				{
					if (groupingLevel != null && groupingLevel > 0)
				    	layout.setBackgroundColor(SlaveRowBackgroundColor);
				    else
				    	layout.setBackgroundColor(DefaultRowBackgroundColor);
				}
			}
			
			// Every position other than 0 has its top padding reset to 0, which clears header
			// padding left on a recycled view that was first shown at position 0.
			int paddingTop = 0;
			// At position 0 inside a MultiRowList, the top padding is the header height when the
			// header is visible; otherwise the layout's own padding is kept.
			if (position == 0 && parent != null && parent.getParent() != null)
			{
				if (parent.getParent() instanceof MultiRowList)
				{
					MultiRowList multiRowList = (MultiRowList)parent.getParent();
					paddingTop = multiRowList.isHeaderVisible() ? multiRowList.getHandlerHeight() : layout.getPaddingTop();
				}
			}
			
			layout.setPadding(layout.getPaddingLeft(), paddingTop, layout.getPaddingRight(), layout.getPaddingBottom());
			
	        // Action layouts are shown or hidden only when a visibility mapping is configured;
	        // otherwise they keep whatever state the view last had.
	        if (_parameters.actionButtonVisibilityMapping != null)
	        	hideOrShowActionButtonLayout(position, viewHolder);
					
	        return layout;
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
			// A fresh empty layout keeps the ListView working for the failed position.
			return new LinearLayout(_parameters.context);
		}
	}
	
	/**
	 * Always sets a colour, either the row's mapped value or white, and returns true only when the
	 * row supplied one; a null row value gives white and false, and getView then picks between
	 * slave and default colour.
	 */
	protected boolean setBackgroundColor(int position, LinearLayout layout) throws NumberFormatException, LibraryException
	{
		String columnFieldMapping;
		Integer backgroundColor = DefaultRowBackgroundColor;
		boolean isBacgroundColor = false;
		
		if ((columnFieldMapping = _parameters.rowBackgroundColorMapping) != null)
		{
			DisplayItem displayItem = _displayItems.get(position);
	
			DataRow dataRow = displayItem.getDataRow();
			Integer rowColor;
			if ((dataRow != null) && ((rowColor = dataRow.getValueAsInt(columnFieldMapping)) != null))
	        {
				backgroundColor = rowColor;
				isBacgroundColor = true;
	        }
		}
		
		layout.setBackgroundColor(backgroundColor);
		
		return isBacgroundColor;
	}
	
	/**
	 * Rows without an action layout or without a DataRow are left untouched.
	 */
	protected void hideOrShowActionButtonLayout(int position, RowCreator.ViewHolder holder) 
    		throws NumberFormatException, LibraryException
    {
        LinearLayout layout = holder.getActionLayout();
        
        if (layout == null)
        	return;

        DataRow dataRow;
        DisplayItem displayItem = _displayItems.get(position);
        
        if ((dataRow = displayItem.getDataRow()) == null)
        	return;

        // A mapped value of TRUE hides the action layout, while FALSE or null shows it.
        if  (Boolean.TRUE.equals(dataRow.getValueAsBoolean(_parameters.actionButtonVisibilityMapping)) )
        {
            layout.setVisibility(View.GONE);
        }
        else
        {
            layout.setVisibility(View.VISIBLE);
        }
    }
	
	public Integer getSelectedItemId()
	{
		return _selectedItemId;
	}

	/**
	 * Affects only the backlight painting in setBacklightRow, on the next binding.
	 */
	public void setSelectedItemId(Integer selectedItemId)
	{
		this._selectedItemId = selectedItemId;
	}
	
	/**
	 * Items must be rebuilt before setSelectedItems, because it looks the selected row up in the
	 * new list; notifyDataSetChanged comes last so getView reads the finished state.
	 */
	public void refreshAdapter() throws Exception
	{
		groupDataSource();
		setSelectedItems();
		
		notifyDataSetChanged();
	}

	/**
	 * Only the last entry of the data source's selection is considered; if it is not among the new
	 * display items, _lastSelectedItemId keeps its previous value.
	 */
	private void setSelectedItems() 
	{
		List<DataRow> selectedItems = _parameters.dataSource.getSelectedItems();
			
		int size = selectedItems.size();
			
		if (size > 0)
		{
			// With several rows selected, the most recently added one becomes the active row.
			DataRow dataRow = selectedItems.get(size - 1);
				
			if (dataRow != null)
			{	
				DisplayItem displayItem = findDisplayItemById(dataRow.getItemId());
					
				if (displayItem != null)	
					_lastSelectedItemId = displayItem.getItemId();
			}
		}
	}

	public boolean isBacklightSelector()
	{
		return _backlightSelector;
	}

	public void setBacklightSelector(boolean backlightRow)
	{
		this._backlightSelector = backlightRow;
	}

	/**
	 * Appends to the list handed to the factory in the constructor.
	 */
	public void addButton(ListButtonRow button)
    {
        _listButtonRowCollection.add(button);
    }
    
    /**
     * Makes the row the single selection, then fires itemClick with a null AdapterView and
     * _lastSelectedItemId as the id.
     */
    private void selectionChanged(View view, int position) throws LibraryException
    {
        setSelectedItem(view, position);

        // The callback is optional; without it the click only changes selection and highlight.
        if (_parameters.itemClick != null)
            _parameters.itemClick.onItemClick(null, view, position, _lastSelectedItemId);
    }
    
	/**
	 * Replaces the whole data source selection with this row and moves the text box highlight to
	 * the view's box.
	 */
	private void setSelectedItem(View view, int position) throws LibraryException
	{
		DisplayItem displayItem = _displayItems.get(position);
		DataRow dataRow = displayItem.getDataRow();
		int itemId = displayItem.getItemId();
			
		// Clearing first keeps single-selection mode to exactly one selected row.
		_parameters.dataSource.clearSelectedItems();
		_parameters.dataSource.addSelectedItem(dataRow);
    
		_lastSelectedItemId = itemId;
		
		refreshFakeTextBoxState(view);
	}
    
    /**
     * Applies the same selection steps as setSelectedItem, then fires itemLongClick with a null
     * AdapterView.
     */
    private void itemLongClicked(View view, int position) throws LibraryException
    {
    	DisplayItem displayItem = _displayItems.get(position);
    	DataRow dataRow = displayItem.getDataRow();
    	int itemId = displayItem.getItemId();
    			
    	_parameters.dataSource.clearSelectedItems();
    	_parameters.dataSource.addSelectedItem(dataRow);
    		        
    	_lastSelectedItemId = itemId;
   			
    	refreshFakeTextBoxState(view);
    			
    	if (_parameters.itemLongClick != null)
    		_parameters.itemLongClick.onItemLongClick(null, view, position, _lastSelectedItemId);   	
    }
    
    /**
     * Finds the FakeTextBox for the view, from the ViewHolder when the view is a whole row or the
     * view itself when it is a text box. Tapping box A activates A; tapping A again toggles its
     * highlight; tapping B then activates B and deactivates A.
     */
    private void refreshFakeTextBoxState(View view) 
	{
    	FakeTextBox fakeTextBox = null;
    	Object tag = view.getTag();
    			
    	if (tag instanceof RowCreator.ViewHolder)
    	{
    		RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder)tag;
	    			
    		fakeTextBox = viewHolder.getFakeTextBox();
    	}
    	else if (view instanceof FakeTextBox) 
    	{
    		fakeTextBox = (FakeTextBox)view;
    	}
	    	
    	// A view with no text box while another is active leaves nothing to activate, and the old
    	// box is deactivated below.
    	if (_lastSelectedFakeTextBox == null || _lastSelectedFakeTextBox != fakeTextBox)
    	{
    		if (fakeTextBox != null)
    		{
    			fakeTextBox.setActive(true);
    			fakeTextBox.setupHighlight();
    		}
    	}
    	else if (_lastSelectedFakeTextBox == fakeTextBox)
    	{
    		fakeTextBox.switchHighlightState();
    	}
    	
    	// Only a box other than the newly resolved one is deactivated, so a repeat tap keeps the
    	// same box active.
    	if (_lastSelectedFakeTextBox != null && _lastSelectedFakeTextBox != fakeTextBox)
    		_lastSelectedFakeTextBox.setActive(false);
    			
    	_lastSelectedFakeTextBox = fakeTextBox;
	}

	/**
	 * Toggles the row in the data source selection without clearing other rows; only adding
	 * updates _lastSelectedItemId and the text box highlight.
	 */
	private void multiSelectionChanged(View view, int position) throws LibraryException 
	{
		DisplayItem displayItem = _displayItems.get(position);
		DataRow dataRow = displayItem.getDataRow();
		int itemId = displayItem.getItemId();
	
		// Removing a row leaves _lastSelectedItemId unchanged, so the callback below may get the
		// id of the row just removed.
		if (_parameters.dataSource.isSelected(dataRow))
			_parameters.dataSource.deleteSelectedItem(dataRow);
		else
		{
			_parameters.dataSource.addSelectedItem(dataRow);
		    
			_lastSelectedItemId = itemId;
	   			
			refreshFakeTextBoxState(view);
		}
		
		// Fired for both adding and removing a row.
		if (_parameters.itemClick != null)
	    	_parameters.itemClick.onItemClick(null, view, position, _lastSelectedItemId);
	}


	public void setDataRowChanged(IDataRowChanged dataRowChanged)
    {
		_parameters.dataSource.setDataRowChanged(dataRowChanged);
    }
    
    /**
     * Read by isRowEditable when views are bound, so only views bound afterwards change.
     */
    public void setEditable(boolean editable)
    {
        _editable = editable;
    }

    public void setDefaultNumericValue(BigDecimal defaultNumericValue)
    {
        this._defaultNumericValue = defaultNumericValue;
    }

    /**
     * Converts the text by the field type of the row creator's editable column for the selected
     * row's grouping level and writes it into _editableColumnMapping. Empty text stores the
     * default numeric value, or null when none is set.
     */
    public void textChanged(String text) throws Exception
    {
    	Object value;
    	
    	// Nothing is written while no row is selected.
    	if (_lastSelectedItemId > -1)
    	{
    		DisplayItem displayItem = findDisplayItemById((int)_lastSelectedItemId);
        	DataRow dataRow = displayItem != null ? displayItem.getDataRow() : null;
        	if (dataRow != null)
        	{
        		Integer level = displayItem.getGroupingLevel();
        			
        		// The column info is looked up per grouping level, so rows at different levels can
        		// have different field types.
        		IColumnInfo columnInfo = _rowCreator.getEditableColumnInfo(level);
        		if (columnInfo != null)
        		{
        			FieldType fieldType = columnInfo.getFieldType();
        				
        			switch (fieldType)
        			{
        				case Int:
        					{
        						BigDecimal decimalValue;
        						if (text.equals(""))
        							decimalValue = _defaultNumericValue;
        						else
        						{
        							// Parsing uses the default locale; with an English locale
        							// "1,234.56" parses to 1234.56 and intValue gives 1234.
        							// Parsing stops at the first unusable character, so "12abc"
        							// gives 12, and text that does not start with a number throws
        							// ParseException to the caller.
        							NumberFormat format = NumberFormat.getInstance();
        							// The parsed Number may be a Long or a Double; going through
        							// its string keeps the exact digits for BigDecimal.
        							Number number = format.parse(text);
        							decimalValue = new BigDecimal(number.toString());
        						}
        					    
        						value = decimalValue!= null ? decimalValue.intValue() : null;
        					}
        					break;
        				// Decimal text is parsed as BigDecimal by the constructor-configured
        				// formatter and stored as a float, so precision beyond float is lost, e.g.
        				// "0.1" is stored as the nearest float value.
        				case Decimal:
        					{
        						BigDecimal decimalValue;
        						if (text.equals(""))
        							decimalValue = _defaultNumericValue;
        						else
        							decimalValue = (BigDecimal)_decimalFormatter.parse(text);
        					    
        						value = decimalValue != null ? decimalValue.floatValue(): null;
        					}
        					break;
        				case String:
        					value = text;
        					break;
        				default:
        					value = null;
        					text = null;
        					break;
        			}
        			       
        			dataRow.setEditing(true);
        			dataRow.setValue(_editableColumnMapping, value);
        			dataRow.setEditing(false);
        		}
        	}
    	}
    }
    
    /**
     * Returns the text to edit for the last selected row's editable column, or an empty string
     * when no row, DataRow or editable column is found.
     */
    public String getSelectedText() throws Exception
    {
    	String text = "";
    	DisplayItem displayItem = findDisplayItemById((int)_lastSelectedItemId);
    	
    	if (displayItem != null)
    	{
    		DataRow dataRow = displayItem.getDataRow();
    		if (dataRow != null)
            {
                Integer level = displayItem.getGroupingLevel();
    		
                IColumnInfo columnInfo = _rowCreator.getEditableColumnInfo(level);
                if (columnInfo != null)
    			{
                	FieldType fieldType = columnInfo.getFieldType();
                	
                	switch (fieldType)
                	{
                		case Int:
                			{
                				// Stored integers are shown without grouping through toString,
                				// while the default value is formatted by the locale, e.g. 1234
                				// shown as "1,234" with an English locale.
                				Integer value = dataRow.getValueAsInt(_editableColumnMapping);
                				if (value != null)
                					text = value.toString();
                				else if (_defaultNumericValue != null)
                				{
                					// The default value is truncated by intValue, so a default of
                					// 2.7 shows as "2".
                					text = NumberFormat.getInstance().format(_defaultNumericValue.intValue());
                				}
                			}
                			break;
                		case String:
                			{
                				text = dataRow.getValueAsString(_editableColumnMapping);
                			}
                			break;
                		case Decimal:
                			{
                				Double value = dataRow.getValueAsDouble(_editableColumnMapping);
                				if (value != null)
                                    text = ValueFormatter.formatDoubleValue(value, null);
                				else if (_defaultNumericValue != null)
                				{
                					text = NumberFormat.getInstance().format(_defaultNumericValue.doubleValue());
                				}
                			}
                			break;
                		default:
                			break;
                	}
    			}
            }
    	}
    	
    	return text;
    }
    
    /**
     * Linear scan returning the first item with the given id, or null when none matches.
     */
    private DisplayItem findDisplayItemById(int elementId)
    {
    	DisplayItem item = null;
    	boolean searchItemId = true;
    	
    	Iterator<DisplayItem> iter = _displayItems.iterator();
    	
    	while(iter.hasNext() && searchItemId)
    	{
    		DisplayItem next = iter.next();
    		
    		if (elementId == next.getItemId())
    		{
    			item = next;
    			searchItemId = false;
    		}
    	}
    	
    	return item;
    }
    
    /**
     * Decides whether a column of the row at this position may be edited. With
     * isRowEditableMapping set and the adapter editable, the row's mapped value must equal 1 and
     * the column, if given, must be editable; a value of 2 or null makes it read-only. Otherwise a
     * given column's own flag decides in either direction.
     */
    public boolean isRowEditable(int position, IColumnInfo columnInfo) 
    		throws NumberFormatException, LibraryException
    {
    	boolean isEditable = _editable;
    	
        // A display item without a DataRow leaves the adapter-wide flag as the answer.
        if (_editable && _parameters.isRowEditableMapping != null)
        {
        	DataRow dataRow;
        	DisplayItem displayItem = _displayItems.get(position);
        			
        	// Integer.valueOf(1).equals also treats a null mapped value as not editable instead of
        	// failing on unboxing.
        	if ((dataRow = displayItem.getDataRow()) != null)
        	{
        		//mapowanie daje nam informację z bazy czy dany rekord jest
        		//edytowalny. Jeśli jest edytowalny w bazie i nie może być to nie zostanie
        		//ustawiony na edytowalny.
        		
        		isEditable = Integer.valueOf(1).equals(dataRow.getValueAsInt(_parameters.isRowEditableMapping)) &&  
        				(columnInfo == null || columnInfo.isEditable());
        	}
        } 
        else 
        {
        	// With the adapter switched off by setEditable(false), a column marked editable still
        	// yields true, so the adapter flag decides alone only when columnInfo is null.
        	if (isEditable && columnInfo != null && !columnInfo.isEditable())
        		isEditable = false;
        	else if (!isEditable && columnInfo != null && columnInfo.isEditable())
        		isEditable = true;
        }
        
        return isEditable;
    }

    /**
     *    Set data source of information for images
     *    
     *     @param imageCollectionDataSource - info source for images
     *     
     */
	public void setImageCollectionDataSource(IDataSource imageCollectionDataSource)
	{
		_imageCollectionDataSource = imageCollectionDataSource;
	}

	/**
	 * Picks as editable mapping the first column that is editable, not hidden and of a text-like
	 * type; for columns [editable CheckBox, editable hidden Text, editable Number] it picks the
	 * Number column. If none qualifies, the mapping stays null until fillTextColumnData supplies
	 * one.
	 */
	public void refreshColumns(List<IColumnInfo> columns) throws LibraryException
	{
		_editableColumnMapping = null;
		
    	Iterator<IColumnInfo> iter = columns.iterator();
    	
    	// The loop stops as soon as a mapping has been chosen.
    	while(iter.hasNext() && _editableColumnMapping == null)
    	{
    		IColumnInfo column = iter.next();
    		if (column.isEditable() && !column.isHidden() )
    		{
    			ColumnType columnType = column.getColumnType();
    			
    			switch (columnType)
    			{
    				case Text:
    				case Email:
    				case WebAddress:
    				case Date:
    				case ChooseFromTheList:
    				case Number:
    				case Identifier:
    					_editableColumnMapping = column.getFieldMapping();
						break;
					default:
						break;
    			}
    		}
    	}
    	
    	// The row creator gets the same column list after the editable mapping has been chosen.
    	_rowCreator.refreshColumns(columns);
	}
	
	/**
	 * Checks only the selected row's mapped value, which must equal 1; unlike isRowEditable it
	 * ignores setEditable and column flags, and it returns false when no row is selected.
	 */
	public boolean isSelectedRowEditable() throws NumberFormatException, LibraryException
	{
		DisplayItem displayItem = findDisplayItemById((int)_lastSelectedItemId);
        if (displayItem != null)
        {
        	DataRow dataRow = displayItem.getDataRow();            
        	
        	if (dataRow != null)
            {
            	Integer value = dataRow.getValueAsInt(_parameters.isRowEditableMapping);
             			
            	return value != null && value == 1;
            }
        }
        
        return false;
	}

	public void setShowSelector(boolean showSelector) 
	{
		_parameters.showSelector = showSelector;
	}

	/**
	 * Clears only the adapter's own tracking and highlight; the data source's selected items stay
	 * as they were.
	 */
	public void clearSelection() 
	{
		_lastSelectedItemId = -1;
		
		if (_lastSelectedFakeTextBox != null)
			_lastSelectedFakeTextBox.setActive(false);
	}
	
	public void setMultiChoiceCheckBoxEnabled(boolean enabled, boolean showCheckBox) 
    {
    	_factory.setMultiChoiceCheckBoxEnabled(enabled, showCheckBox);
    }
	
	/**
	 * Type 0 and type 1 rows and types 5 and above are filled as data, type 2 as a button row, and
	 * types 3 and 4 only get the selector step.
	 */
	protected void fillViewsWithData(int position, RowCreator.ViewHolder viewHolder, LinearLayout rowPanel, DisplayItem displayItem) throws Exception
	{
		// Stored first because the row-level listeners read the position from this holder.
		viewHolder.setPosition(position);

		int viewType = getItemViewType(position);
		
		switch(viewType)
		{
		case 0:
			fillDataView(viewType, position, displayItem, viewHolder,rowPanel);
			break;
		case 1:
			fillDataView(viewType, position, displayItem, viewHolder,rowPanel);
			break;
		case 2:	
			fillButtonRow(position, displayItem, viewHolder);
			showLastElementDivider(position,rowPanel);
			break;
		// Types 3 and 4 fall through here with no filling.
		default:
			if (viewType >= 5)
				fillDataView(viewType, position, displayItem, viewHolder,rowPanel);
			break;
		}
		
		// Runs after filling, so the selector or transparent background, and then the backlight
		// colour, apply on top.
		setupSelector(viewType,rowPanel);
		if (_backlightSelector) 
			setBacklightRow(displayItem,rowPanel);
	}

	/**
	 * Walks the row's views in layout order; each view tagged with IColumnInfo is filled by its
	 * column type, and each ISeparator is shown only when content precedes it. The fill methods
	 * return true when the column has content, and that value is held in columnEmpty.
	 */
	protected void fillDataView(int viewType, int position, DisplayItem displayItem, RowCreator.ViewHolder viewHolder, LinearLayout rowPanel) throws Exception 
	{
        Integer groupingLevel = displayItem.getGroupingLevel();

        DataRow dataRow = displayItem.getDataRow();
        
        Iterator<View> iterator = viewHolder.getIterator();
        
        View previousSeparator = null;
		Integer previousLevel = null;
		boolean hasPrevious = false;
        
        View column;
        
        if (rowPanel instanceof RowPanel)
        {
        	RowPanel panel = (RowPanel)rowPanel;
        	panel.setShowTopShadow(displayItem.isShowShadow());
        	// Header rows (type 0) and items asking for it have the divider hidden; only RowPanel
        	// layouts support it.
        	boolean showDivider = displayItem.isHideDivider() || viewType == 0;
        	panel.setShowDivider(!showDivider);
        }	
        
        while (iterator.hasNext())
        {
            column = iterator.next();
    
            Object columnTag = column.getTag();
            
            if (columnTag instanceof IColumnInfo)
            {
            	IColumnInfo columnInfo = (IColumnInfo)columnTag;
            	
            	// Every column carries its row position, so the listeners set on it can find the
            	// display item.
            	column.setTag(PositionTag,position);

            	String fieldMapping = columnInfo.getFieldMapping();
            	
            	Integer level = columnInfo.getLevel();
            	boolean columnEmpty = false;
            	
                ColumnType type = columnInfo.getColumnType();
                switch (type) {
                    case Number:
                    case Email:
                    case Text:
                    case Date:
                    case Identifier:
                    case WebAddress:
                    case ChooseFromTheList:
                        columnEmpty = fillTextColumnData(dataRow, column, columnInfo, fieldMapping, position);
                        break;
                    case CheckBox:
                    	// A check box column with dynamic column properties is shown as text
                    	// rather than as a check box.
                    	if (columnInfo.getDynamicColumnProperties() != null)
                    	{
                    		columnEmpty = fillTextColumnData(dataRow, column, columnInfo, fieldMapping, position);
                    	}
                    	else
                    		columnEmpty = fillCheckBoxColumnData(dataRow, column, columnInfo, fieldMapping, position);
                        break;
                    case MultiChoiceCheckBox:
                    	columnEmpty = fillMultiChoiceCheckBoxColumnData(dataRow, column, columnInfo, fieldMapping, position);
                    	break;
                    case Image:
                    	columnEmpty = fillImageColumnData(dataRow, column, columnInfo, fieldMapping);
                        break;
                    case ImageButton:
                    	columnEmpty = fillImageButtonColumnData(dataRow, position, column,groupingLevel);
                        break;
                    case TriStateButton:
                    	columnEmpty = fillTriStateButtonColumnData(dataRow, column, columnInfo, fieldMapping, position);
                    	break;
                    case ProgressBar:
                    	columnEmpty = fillProgressBardColumnData(dataRow, column, fieldMapping);
                    	break;
                    case ImageCollection:
                    	columnEmpty = fillImageCollectionColumnData(dataRow, column, fieldMapping,  position);
                        break;
                    default:
                        break;
                }
                
                // If a separator was shown before this column and the column hides when empty or
                // has no content and no name, the separator follows this column's content; a
                // hidden empty column thus leaves no separator in front of it.
                if(previousSeparator != null && (columnInfo.isHiddenIfEmpty() || (!columnEmpty && !columnInfo.showName())))
                	hideSeparator(previousSeparator, columnEmpty);
                
                // Columns on the same level share content, so after level-2 columns A with text
                // and B empty, hasPrevious is still true and the next separator shows.
                if(previousLevel != null && previousLevel.equals(level))
                	columnEmpty |= hasPrevious;
                
                hasPrevious = columnEmpty;
                // A separator is only ever adjusted by the column directly after it.
                previousSeparator = null;
                previousLevel = level;
            }
            else if (column instanceof ISeparator)
            {
            	// Only a separator that was shown is remembered, because only that one may need
            	// hiding once the next column turns out empty.
            	if (hasPrevious)
            		previousSeparator = column;
            	hideSeparator(column, hasPrevious);
            }
        }
	}
    
    // Vyplní control pro zobrazení textu hodnotou ze sloupce           
	protected boolean fillTextColumnData(DataRow dataRow, View column, IColumnInfo columnInfo, String fieldMapping, int position) throws Exception
	{
		// The column view must implement ITextView; a row without this field hides the column and
		// reports no content, otherwise the header, when shown, and the formatted value are joined
		// into one spannable text.
		ITextView textView = (ITextView)column;
		// A per-row format from the format mapping takes precedence, and the column's fixed format
		// is used when the row value is null or no mapping exists.
		String format = getFormat(columnInfo, dataRow);

		if (!dataRow.containsColumn(fieldMapping))
		{
			column.setVisibility(View.GONE);
			return false;
		}
			
	    Object objectValue = dataRow.getValueAsObject(fieldMapping);
	    String textValue = ValueFormatter.getStringValue(objectValue, format);
	    
	    boolean hasValue = textValue != null && textValue.length() > 0;
	    
	    // The column is hidden only when it is marked hidden-if-empty and the formatted text is
	    // null or empty.
	    boolean hiddenColumn = columnInfo.isHiddenIfEmpty() && !hasValue;

	    SpannableStringBuilder text = new SpannableStringBuilder();

	    if (columnInfo.showName() && !hiddenColumn)
	    {
	    	SpannableString nameText = createHeaderText(dataRow, columnInfo);
		    if (nameText != null)
		    	text.append(nameText);
	    }

		SpannableString valueText = createColumnText(textValue, columnInfo, dataRow, hasValue);
		if (valueText != null)
		    text.append(valueText);

		column.setVisibility(!hiddenColumn ? View.VISIBLE : View.GONE);
    	textView.setTextValue(text);
		
	    // A text box is active when its row is the last selected one, and the active box becomes
	    // _lastSelectedFakeTextBox so later taps toggle or move its highlight.
	    if (column instanceof FakeTextBox)
	    {
	    	FakeTextBox fakeTextBox = (FakeTextBox)column;
	    	boolean active  = false;
	    	
	    	if (_lastSelectedItemId == dataRow.getItemId())
	    		active = true;
	    	
	    	fakeTextBox.setActive(active);
	    	
	    	bindTextChanged(fakeTextBox, position, columnInfo, fieldMapping);
	    	
	    	if (active)
	    	{	
	    		_lastSelectedFakeTextBox = fakeTextBox;
    		}
	    }

		// The first editable text column bound sets the editable mapping when refreshColumns found
		// none, and it persists until the next refreshColumns.
		if (columnInfo.isEditable() && _editableColumnMapping == null)
		{
			_editableColumnMapping = fieldMapping;
		}

		return hasValue;
	}
	
    /**
     * Five fixed types, 0 to 4, plus one per grouping level; with 3 levels the count is 8,
     * covering custom types 1000 to 1002, which getItemViewType maps to 5 to 7. Android requires
     * every view type to be below this count.
     */
    @Override
    public int getViewTypeCount()
    {
        return _factory.getLevelCount() + 5;
    }

    /**
     * Returns the row's format value when a format mapping exists and is non-null, otherwise the
     * column's fixed format, which may itself be null.
     */
    protected String getFormat(IColumnInfo columnInfo, DataRow dataRow) throws LibraryException
    {
    	String format;
    	
    	String formatMapping = columnInfo.getFormatMapping();
    	
    	if (formatMapping != null)
    		format = dataRow.getValueAsString(formatMapping);
    	else
    		format = null;
    	
    	if (format == null)
			format = columnInfo.getFormat();
    	
    	return format;
    }

    /**
     * Builds the styled "name: " prefix from the trimmed header, or returns null when the column
     * has no header. "Price" becomes "Price: " and "Price:" becomes "Price: ", while an empty
     * header stays empty but is still styled.
     */
    protected SpannableString createHeaderText(DataRow dataRow, IColumnInfo columnInfo) throws NumberFormatException, LibraryException 
    {
    	SpannableString text = null;
    	
    	String header = columnInfo.getHeader() != null ? columnInfo.getHeader().trim() : null;

    	if (header != null) 
    	{
    		StringBuilder headerBuilder = new StringBuilder(header);

    		// matches needs at least one character before a final colon, so a header that is only
    		// ":" takes the other branch and becomes ":: ".
    		if (header.matches("((.)+:)$"))
    			headerBuilder.append(' ');
    		else if (header.length() > 0)
    			headerBuilder.append(": ");

    		// The colour falls back from the row-mapped header colour to the fixed header colour
    		// and then to the column's text colour; size and style fall back to the column's
    		// values in the same way.
    		Integer color = getHeaderTextColor(columnInfo, dataRow);
    		if (color == null)
    			color = columnInfo.getColor();
    		
    		Float textSize = columnInfo.getHeaderTextSize();
    		if (textSize == null)
    			textSize = columnInfo.getTextSize();
    		
    		Integer textStyle = columnInfo.getHeaderTextStyle();
    		if (textStyle == null)
    			textStyle = columnInfo.getTextStyle();
    		
    		text = SpannableTextUtils.createFormatedText(headerBuilder, color, textSize, textStyle);
    	}

    	return text; 
    }
    
    /**
     * Returns the row's mapped header colour when it is present and non-zero, otherwise the
     * column's fixed header colour, which may be null.
     */
    protected Integer getHeaderTextColor(IColumnInfo columnInfo, DataRow dataRow) throws NumberFormatException, LibraryException   
    {
    	Integer color = null;
    	
    	Integer columnTextColor = null;
    	String columnTextColorMapping = null;
    	
    	if ((columnTextColorMapping = columnInfo.getHeaderTextColorMapping()) != null)
        {    		
            // A mapped value of 0 counts as no colour and falls through to the fixed header
            // colour.
            if ((columnTextColor = dataRow.getValueAsInt(columnTextColorMapping)) != null && !columnTextColor.equals(0))
            {
            	color = columnTextColor;
            }
        }
    	
    	if (color == null)
    	{
    		color = columnInfo.getHeaderTextColor();
    	}
    	
    	return color;
    }
    
    /**
     * Builds the styled value text and returns null only when there is nothing to show.
     */
    protected SpannableString createColumnText(String value, IColumnInfo columnInfo, DataRow dataRow, boolean hasValue) throws NumberFormatException, LibraryException
    {
    	SpannableString text;
    	
    	// Without a value, columns that stay visible show their empty-value text; hidden-if-empty
    	// columns keep the original null or empty value.
    	if (!hasValue && !columnInfo.isHiddenIfEmpty())
    		value = columnInfo.getEmptyValueText();
    	
    	if (value != null)
    	{	
    		Integer color = getTextColor(columnInfo, dataRow);
    		Integer backgroundColor = getBackgroundColor(columnInfo, dataRow);
    		Integer textStyle = columnInfo.getTextStyle();
			
			text = new SpannableString(value);
			SpannableTextUtils.setupTextColor(text,color);
			SpannableTextUtils.setupBackgroundColor(text, backgroundColor);
			SpannableTextUtils.setupTextStyle(text,textStyle);
    	}
    	else
    		text = null;
    	
    	return text;
    }
    
    /**
     * When a background mapping exists, the row's value is returned even if it is null, with no
     * fallback to the fixed colour.
     */
    protected Integer getBackgroundColor(IColumnInfo columnInfo, DataRow dataRow) throws NumberFormatException, LibraryException
    {
    	String backgroundColorMapping = columnInfo.getBackgroundColorMapping();
    	
    	if (backgroundColorMapping != null)
    	{
    		return dataRow.getValueAsInt(backgroundColorMapping);
    	}
    	else
   			return columnInfo.getBackgroundColor();
    }
    
    /**
     * Order of precedence: row-mapped colour if non-zero, then the column's fixed colour, then
     * white for index columns, black for level null or 1, and grey otherwise; a level-2 column
     * without colours gets grey.
     */
    protected Integer getTextColor(IColumnInfo columnInfo, DataRow dataRow) throws NumberFormatException, LibraryException
    {
    	String columnColorMapping = columnInfo.getColorMapping();
    	Integer color = columnInfo.getColor();
    	
    	Integer columnColor;
    	
        if (columnColorMapping != null)
        {    		
            if ((columnColor = dataRow.getValueAsInt(columnColorMapping)) != null && !columnColor.equals(0))
            {
            	color = columnColor;
            }
        }
        
        // The level defaults apply only when both the row and the column gave no colour.
        if (color == null)
       	{
        	if (columnInfo.isInIndex()) 		
           		color = IndexColumnTextColor;
        	else if ((columnInfo.getLevel() == null) || columnInfo.getLevel() == 1)
        		color = FirstLevelColor;
        	else 
        		color = OtherLevelColor;
     	}
        
        return color;
    }

	@Override
	public int getCount()
	{
		return _displayItems.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return _displayItems.get(pos);
	}

	/**
	 * Positions at or beyond the item count return -1 instead of failing.
	 */
	@Override
	public long getItemId(int position)
	{
		long id = -1;
		if(_displayItems.size()>position)
			id = _displayItems.get(position).getItemId();
		
		return id;
	}
	
	/**
	 * Examples of the mapping: display type 1 stays 1, 1000 becomes 5 and 1002 becomes 7.
	 */
	@Override
	public int getItemViewType(int position)
	{
		int displayItemType = _displayItems.get(position).getDisplayItemType();
		
		// Custom view types start at 1000 and are mapped right after the fixed view types.
		return displayItemType >= 1000 ? displayItemType - 995 : displayItemType;
	}
	
	/**
	 * Applies column attributes to a label; the text colour defaults to black and is set once
	 * after the loop, so only the last TextColor attribute counts.
	 */
	protected void setupTextAttributes(IColumnInfo columnInfo, Label label) throws LibraryException
	{
		ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();        		

        int textColor = Color.BLACK;
        
        if (columnAttributes != null)
        {
        	for (ColumnAttribute attribute : columnAttributes)
        	{
        		String value = attribute.getValue();
        		
        		switch (ColumnAttributeType.getType(attribute.getAttribute()))
                {
                case TextSize:
                    float textSize = Float.parseFloat(value);
                    // Sizes from the database are scaled through DisplayMeasure before being
                    // applied.
                    label.setTextSize(DisplayMeasure.getInstance().scaleDbFontSize(textSize));
                    break;
                case TextStyle:
                	label.setTypeface(Integer.parseInt(value));
                	break;
                case HorizontalGravity:
                	// Android keeps horizontal gravity in the low four bits and vertical in the
                	// next four; with TOP|LEFT (0x33) and value 5 (RIGHT), (0x33 & 0xF0) | 5 gives
                	// 0x35, which is TOP|RIGHT, so the vertical part is kept.
                	label.setGravity((label.getGravity() & 0x00F0) | Integer.parseInt(value));
                	break;
                case VerticalGravity:
                	label.setGravity((label.getGravity() & 0x000F) | Integer.parseInt(value));
                	break;
                case TextColor:
                	textColor = Integer.parseInt(value);
                	break;
                case HideIfEmpty:
                	// Only "1" turns hide-if-empty on, null turns it off, and a non-numeric value
                	// throws NumberFormatException.
                	boolean hideIfEmpty = value != null? (Integer.parseInt(value) == 1 ? true : false) : false;
                	columnInfo.setHiddenIfEmpty(hideIfEmpty);
                	break;
                case ColumnIsInIndex:
                	break;
                default:
                	// Any attribute type not handled above aborts with a LibraryException carrying
                	// a translated message; ColumnIsInIndex is accepted and ignored.
                	throw new LibraryException(Dictionary.getInstance().translate("60c016b0-02c9-4200-81be-78c0bc578ddb", "Nieobsługiwany atrybut kolumny.", ContextType.Error));
                }
        	}
        }

        label.setTextColor(textColor);
	}
	
	/**
	 * Applies only the HideIfEmpty attribute and ignores every other type instead of throwing as
	 * setupTextAttributes does.
	 */
	protected void setupNameColumnAttributes(IColumnInfo columnInfo) throws LibraryException
	{
		ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();        		

        if (columnAttributes != null)
        {
        	for (ColumnAttribute attribute : columnAttributes)
        	{
        		String value = attribute.getValue();
        		ColumnAttributeType attributeType = ColumnAttributeType.getType(attribute.getAttribute());
        		
        		switch (attributeType)
                {
                case HideIfEmpty:
                	boolean hideIfEmpty = value != null? (Integer.parseInt(value) == 1 ? true : false) : false;
                	columnInfo.setHiddenIfEmpty(hideIfEmpty);
                	break;
                default:
                	break;
                }
            }
        }
	}

	/**
	 * Returns the list index of the first item with the given id, or null when none matches.
	 */
	public Integer findDisplayItemPositionById(int selectedItemId)
	{
		Integer position = null;
    	boolean searchItemId = true;
    	int pos = 0;
    	
    	Iterator<DisplayItem> iter = _displayItems.iterator();
    	
    	while(iter.hasNext() && searchItemId)
    	{
    		DisplayItem next = iter.next();
    		
    		if (selectedItemId == next.getItemId())
    		{
    			position = pos;
    			searchItemId = false;
    		}
    		
    		pos++;
    	}
    	
    	return position;
	}
	
	/**
	 * Returns the position of the first row whose field's first letter, upper-cased and compared
	 * with the Collator, reaches name in sort order. Ascending or Unknown stops at the first
	 * letter not below name, Descending at the first not above it, and any other direction skips
	 * every row and returns null. For "Adam", "Bob", "Carl" ascending with name "B", it returns 1.
	 */
	public Integer findDisplayItemPositionByName(String fieldMapping, String name, SortDirection columnSort, Collator col) throws Exception
	{
		Integer position = null;
    	boolean searchItemId = true;
    	int pos = 0;
    	
    	Iterator<DisplayItem> iterator = _displayItems.iterator();
    	
    	while(iterator.hasNext() && searchItemId)
    	{
    		DisplayItem displayItem = iterator.next();
    		DataRow dataRow = displayItem.getDataRow();
    		String item = dataRow.getValueAsString(fieldMapping);
    		
    		// Rows whose field is null or blank are passed over without being counted in the
    		// returned position.
    		if (item == null || item.length() == 0 || item.trim().length() == 0)
    			continue;
    		
    		String itemName = item.substring(0,1).toUpperCase();
    		
    		// Ascending or Unknown reduces the condition to compare < 0, and Descending to compare
    		// > 0.
    		boolean skipItem = ((columnSort != SortDirection.Ascending && columnSort != SortDirection.Unknown) || col.compare(itemName, name) < 0)
    				&& (columnSort != SortDirection.Descending || col.compare(itemName, name) > 0);
    		
    		if (skipItem)
    		{
    			pos++;
    			continue;
    		}
    		
    		searchItemId = false;
    		position = pos;
    	}
    	
    	return position;
	}
	
	/**
	 * Scans header items (type 0) and returns the index of the first header whose value is not
	 * below name by String.compareTo, or else the last header's index, or 0 without headers. With
	 * headers "A" at 0 and "C" at 4 and name "B", it returns 4.
	 */
	public Integer findSectionValuePosition(String fieldMapping, String name) throws LibraryException 
	{
		boolean found = false;
		Integer lastIndex = 0;
		
		int index = 0;
		
		Iterator<DisplayItem> iterator = _displayItems.iterator();
		while (iterator.hasNext() && !found)
		{
			DisplayItem item = iterator.next();
			
			if (item.getDisplayItemType() == 0)
			{		
				// res < 1 means res <= 0, so an equal header value also stops the search.
				int res = name.compareTo(item.getDataRow().getValueAsString(fieldMapping));
				
				if (res < 1)
				{
					lastIndex = index;
					found = true;
				}
				else lastIndex = index;
			}
			
			index++;
		}
		
		return lastIndex;
	}

	/**
	 * Counts only data rows (type 1), unlike getCount, which also includes headers, button rows
	 * and custom types.
	 */
	public int getItemCount()
	{
		int count = 0;
		for(DisplayItem item: _displayItems)
		{
			if(item.getDisplayItemType() == 1)
				count++;
		}
		
		return count;
	}
}
