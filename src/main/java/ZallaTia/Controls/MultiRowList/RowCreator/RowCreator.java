/*
 * Builds the Android row views for a multi-row list from column metadata held in a ColumnCache.
 * The public createColumnControl picks the row kind from a view type: a section header built from
 * index columns, a data row built from data columns, or a technical row with text and an image
 * button. Each root column becomes either one control or a vertical stack of level layouts, and
 * each control is styled from list styles and column attributes. The _processIndexColumns flag
 * must be set before a build, because the cache lookups, the padding choice and the typeface
 * fallback all read it. Each row's ViewHolder tag collects the created controls in creation order
 * for later binding.
 */
package ZallaTia.Controls.MultiRowList.RowCreator;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Common.ColumnAttribute;
import ZallaTia.Common.ColumnAttributes;
import ZallaTia.Common.ColumnType;
import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Common.FieldType;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.IControl;
import ZallaTia.Common.Layout.Unit;
import ZallaTia.Controls.BackgroundFactory;
import ZallaTia.Controls.BackgroundStyle;
import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.ColumnAttributeType;
import ZallaTia.Controls.Columns.ImageColumn;
import ZallaTia.Controls.Columns.TextColumn;
import ZallaTia.Controls.DisplayMeasure;
import ZallaTia.Controls.Gallery.GalleryView;
import ZallaTia.Controls.HorizontalSpacer;
import ZallaTia.Controls.ITextView;
import ZallaTia.Controls.ImageView;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.MultiRowList.Cache.ColumnCache;
import ZallaTia.Controls.MultiRowList.PresentationType;
import ZallaTia.Controls.MultiRowList.RowCreator.Style.IStyle;
import ZallaTia.Controls.MultiRowList.RowPanel;
import ZallaTia.Controls.MultiRowList.Separator.SeparatorFactory;
import ZallaTia.Controls.MultiRowList.TextControlFactory;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.ProgressBar;
import ZallaTia.Controls.R;
import ZallaTia.Controls.RadioButtons.TriStateButton;
import ZallaTia.Controls.Settings.ListColumnTypeSettings;
import ZallaTia.Controls.Settings.SectionSettings;
import ZallaTia.Controls.TextBox.FakeTextBox;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Row factory for the multi-row list; one instance keeps the build flags and the editable-column
 * choice across all rows it creates.
 */
public class RowCreator implements IRowCreator
{
	private static final SeparatorFactory separatorFactory = new SeparatorFactory();
	private static final TextControlFactory textControlFactory = new TextControlFactory();
	/**
	 * Fallback text colours when no list style gives one: black for the first line, grey for
	 * deeper lines.
	 */
	private static final int FirstLevelColor = Color.rgb(0, 0, 0);
	private static final int OtherLevelColor = Color.rgb(102, 102, 102);
	private static final int IndexColumnTextColor = ColorManager.ColorPrimaryDark;
	/**
	 * Vertical padding for a root column that has several levels; the single-level and index
	 * values follow.
	 */
	public static final int DataMultiRowPadding = 14;
	public static final int DataSingleRowPadding = 20;
	private static final int IndexRowPadding = 5;
	/**
	 * Fallback font sizes: 14.7 for the first line, 12 for later lines.
	 */
	private static final float FirstLevelSize = 14.7f;
	private static final int Padding = 8;
	private static final float SectionHeaderFontSize = 14;
	private static final float OtherLevelSize = 12;
	private static final int ActionIconPadding = 20;
	/**
	 * Used both as the level count that means "single level" and as the row number of the first
	 * line.
	 */
	private static final int FirstLevelIndex = 1;
	
	/**
	 * Holds the root and child columns for both index and data columns; refreshColumns replaces
	 * its content.
	 */
	private final ColumnCache _columnCache;
	private final RowCreatorParameters _parameters;
	/**
	 * Selects index or data columns for the current build; each branch of the public
	 * createColumnControl sets it before building.
	 */
	private boolean _processIndexColumns = false;
	/**
	 * Set by a MinLineCount above 1 while a root column is built, then read to choose that
	 * column's vertical padding; cleared before and after each root column.
	 */
	private boolean _isMinLinesSet;
	/**
	 * First editable text-like column, found either by refreshColumns or by the first editable
	 * text control that is built.
	 */
	private IColumnInfo _editableColumnInfo;
	
	public RowCreator(RowCreatorParameters rowCreatorParameters, List<IColumnInfo> list) throws LibraryException
	{
		_parameters = rowCreatorParameters;
		// An empty list gives an empty cache, which refreshColumns fills later.
		_columnCache = new ColumnCache(list);
	}

	/**
	 * Builds a clickable, full-height strip that holds an ImageButton control made from a
	 * throwaway column, with an optional spacer before it. The strip is stored in the holder as
	 * the action layout and the icon is stored as a view.
	 */
	private LinearLayout createActionButton(ViewHolder viewHolder, LinearLayout progressLayout) throws LibraryException  
	{
		LinearLayout actionLayout = new LinearLayout(_parameters.context);
		actionLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		actionLayout.setClickable(true);
		actionLayout.setOnClickListener(_parameters.actionItemClick);
		actionLayout.setGravity(Gravity.CENTER_VERTICAL);
		ImageColumn column = new ImageColumn(ColumnType.ImageButton);
		column.setWidth(LayoutParams.WRAP_CONTENT);
		column.setHeight(LayoutParams.WRAP_CONTENT);
		
		// A null row makes the text styling treat the control as a first-line control; rowsNumber
		// 1 marks a single level.
		View view = createControl(column, true, null, 1, progressLayout, true);
		// 20 px left and right, 10 px top and bottom around the icon.
		view.setPadding(ActionIconPadding, ActionIconPadding/2, ActionIconPadding, ActionIconPadding/2);
		viewHolder.addView(view);
		// The spacer is added before the icon, so it draws between the row's columns and the
		// button.
		if(_parameters.showActionButtonSeparator == true){
			HorizontalSpacer spacer = new HorizontalSpacer(_parameters.context, _parameters.lineColor);
			spacer.setPadding(Padding, 0, 0, 0);
			actionLayout.addView(spacer);
		}
		
		actionLayout.addView(view);
		viewHolder.setActionLayout(actionLayout);
		return actionLayout;
	}
	
	/**
	 * Builds the technical row for view type 2: a vertical, clickable RowPanel whose single
	 * horizontal child holds right-aligned text followed by an image button.
	 */
	private LinearLayout createButtonControl() throws LibraryException 
	{
		
		RowPanel rowLayout = new RowPanel(_parameters.context);
		rowLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		rowLayout.setGravity(Gravity.CENTER_VERTICAL);
		rowLayout.setClickable(true);
		rowLayout.setOnClickListener(_parameters.technicalItemClick);
		rowLayout.setOrientation(LinearLayout.VERTICAL);
		
		Context context = _parameters.context;
		LinearLayout progressLayout = new LinearLayout(context);
		progressLayout.setMinimumWidth(LayoutParams.MATCH_PARENT);
		progressLayout.setMinimumHeight(LayoutParams.WRAP_CONTENT);
		progressLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		TextColumn column = new TextColumn(ColumnType.Text);
		column.setWidth(LayoutParams.MATCH_PARENT);
		column.setHeight(LayoutParams.WRAP_CONTENT);
		
		// The cast needs the text factory to return a TextView for this Text column.
		TextView textView = (TextView)createControl(column, true, null, 1, progressLayout, true);
		textView.setGravity(Gravity.RIGHT);
		textView.setPadding(0, 20, 0, 20);
		
		ImageColumn imageColumn = new ImageColumn(ColumnType.ImageButton);
		imageColumn.setWidth(LayoutParams.WRAP_CONTENT);
		imageColumn.setHeight(LayoutParams.WRAP_CONTENT);
		// Image and ImageButton columns are built by createImageControl, which returns a Panel, so
		// this cast holds.
		Panel imagelayout = (Panel)createControl(imageColumn, true, null, 1, progressLayout, true);
		imagelayout.setPadding(20, 20, 20, 20);
		
		rowLayout.addView(progressLayout);
		
		ViewHolder viewHolder = new ViewHolder();
		rowLayout.setTag(viewHolder);
		
		// The holder lists the inner layout, then the text, then the image, in that order.
		viewHolder.addView(progressLayout);
		viewHolder.addView(textView);
		viewHolder.addView(imagelayout);
		
		progressLayout.addView(textView);
		progressLayout.addView(imagelayout);
		
		return rowLayout;
	}
	
	/**
	 * The checkbox is enabled only for editable columns; the column's padding and gravity
	 * attributes go to the container, not to the checkbox.
	 */
	private IControl createCheckBoxControl(Context context,
			IColumnInfo columnInfo, LinearLayout parent, boolean needPadding) throws LibraryException
	{
		CheckBox checkBox = new CheckBox(context);
		checkBox.setEnabled(columnInfo.isEditable());
		setupCheckBoxAttributes(columnInfo, checkBox, parent, needPadding);
		return checkBox;
	}
	
	private void setupCheckBoxAttributes(IColumnInfo columnInfo,
			CheckBox checkBox, LinearLayout parent, boolean needPadding) 
	{
		setParentAttributes(columnInfo, parent, needPadding);
	}

	/**
	 * Adds the column's scaled padding attributes to the view's current padding and sets its
	 * gravity. For example, a left padding of 8 with LeftColumnPadding "4" gives 8 plus the scaled
	 * 4. Any non-numeric value makes Integer.parseInt throw a NumberFormatException; a null
	 * HideIfEmpty value counts as not hidden.
	 */
	private void setParentAttributes(IColumnInfo columnInfo, View parent, boolean needPadding)
	{
		ColumnAttributes attrs = columnInfo.getColumnAttributes();
		if(attrs != null)
		{
			Iterator<ColumnAttribute> attributes = attrs.iterator();
			int leftPadding = parent.getPaddingLeft();
			int rightPadding = parent.getPaddingRight();
			int topPadding = parent.getPaddingTop();
			int bottomPadding = parent.getPaddingBottom();
			// Without gravity attributes the applied gravity is TOP | LEFT; the values of
			// VerticalGravity and HorizontalGravity are ORed into it.
			int horisontalGravity = Gravity.TOP;
			int verticalGravity = Gravity.LEFT;
			
			while(attributes.hasNext())
			{
				ColumnAttribute columnAttribute = attributes.next();
				String value = columnAttribute.getValue();
				ColumnAttributeType columnAttributeType = ColumnAttributeType.getType(columnAttribute.getAttribute());				
				switch(columnAttributeType)
				{
					case LeftColumnPadding:
						leftPadding += DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						break;
					case RightColumnPadding:
						rightPadding += DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						break;
					case TopColumnPadding:
						topPadding += DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						break;
					case BottomColumnPadding:
						bottomPadding += DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						break;
					case VerticalGravity:
						horisontalGravity = Integer.parseInt(value);
						break;
					case HorizontalGravity:
						verticalGravity = Integer.parseInt(value);
						break;
					case HideIfEmpty:
						boolean hide = value != null && Integer.parseInt(value) == 1;
						columnInfo.setHiddenIfEmpty(hide);
						break;
					default:
						break;
				}
			}
				
			// With needPadding false the padding is left as is, but gravity is still set.
			if(needPadding){
				parent.setPadding(leftPadding, topPadding, rightPadding, 
				bottomPadding);
			}
				
			// Gravity is set whenever the column has attributes, so for an ImageButton panel it
			// replaces the CENTER gravity set in createImageControl unless an attribute supplies
			// one.
			if(parent instanceof LinearLayout){
				int gravity = horisontalGravity | verticalGravity;
				((LinearLayout) parent).setGravity(gravity);
			}
				
		}
	}
	
	/**
	 * Builds one row panel. Section headers get a minimum height, a grey background, a 5 px left
	 * padding and no click listeners; other rows get the optional selector and the data click
	 * listeners. The root columns are added left to right, then the optional action strip and
	 * multi-choice checkbox.
	 */
	private LinearLayout createColumnControl(boolean isSectionHeader, Integer columnLevel) throws LibraryException 
	{
		RowPanel rowLayout =  new RowPanel(_parameters.context);
		if(isSectionHeader){
			rowLayout.setMinimumHeight(SectionSettings.MinimumHeight);
			rowLayout.setBackground(BackgroundFactory.createBackgroundDrawable(_parameters.context, BackgroundStyle.WaproGray, 0));
			rowLayout.setPadding(5, 0, 0, 0);
		}
		else{
			if(_parameters.showSelector){
				rowLayout.setBackgroundResource(R.drawable.list_selector_background);
			}
		}
		
		ViewHolder viewHolder = new ViewHolder();
		rowLayout.setTag(viewHolder);
		
		if(!isSectionHeader){
			View.OnClickListener listener = _parameters.dataItemClick;
			if(listener != null)
			{
				rowLayout.setClickable(true);
				rowLayout.setOnClickListener(listener);
			}
			View.OnLongClickListener longListener = _parameters.dataItemLongClick;
			if(longListener != null)
			{
				rowLayout.setClickable(true);
				rowLayout.setOnLongClickListener(longListener);
			}
		}
		Iterator<IColumnInfo> rootColumnsIterator;
		rootColumnsIterator = getRootColumnsIterator();
		while(rootColumnsIterator.hasNext())
		{
			View view = createColumnControl(rootColumnsIterator.next(), viewHolder, rowLayout);
			rowLayout.addView(view);
		}
		
		// A null or 0 level means a master item and a level above 0 a slave item; for example
		// level 2 shows the button only when showSlaveActionButton is set.
		boolean showForMasterItem = columnLevel == null || columnLevel == 0;
		boolean showForSlaveItem = columnLevel != null && columnLevel > 0;
		
		boolean showButton = (showForMasterItem && _parameters.showActionButton && !isSectionHeader) || (showForSlaveItem && _parameters.showSlaveActionButton);
		
		if(showButton){
			// The action strip is appended after all columns, so it sits at the row's end.
			rowLayout.addView(createActionButton(viewHolder, rowLayout));
		}

		if(_parameters.multiChoiceCheckBoxEnabled && !isSectionHeader)
		{
			// The checkbox strip comes after the action strip, so it is the last child.
			rowLayout.addView(createMultiChoiceCheckBox(viewHolder));
		}

		
		
		return rowLayout;
	}
	
	/**
	 * Returns null for view types 3 and 4 and for negatives. The flag is set first because every
	 * helper called during the build reads it.
	 */
	@Override
	public LinearLayout createColumnControl(int viewType, Integer columnLevel)throws LibraryException 
	{
		// 0 - section (index columns), 1 - row, 2 - technical row, 5 and above - data columns
		switch(viewType)
		{
		case 0:
			_processIndexColumns = true;
			// Section headers pass a null level, so the slave action button never shows on them.
			return createColumnControl(true, null);
		
		case 1:
			_processIndexColumns = false;
			return createColumnControl(false,null);
	
		case 2:
			_processIndexColumns = false;
			return createButtonControl();
		}
		
		if(viewType >= 5)
		{
			_processIndexColumns = false;
			// Data column view types pass their level on, which decides between the master and
			// slave action buttons.
			return createColumnControl(false, columnLevel);
		}
		
		return null;
	}
	
	/**
	 * Builds one root column from its level map, which maps a level number to its columns. A
	 * single level is built directly with padding attributes applied; more levels go into a
	 * vertical Panel with one level layout per level. Finally the top and bottom padding are set
	 * from the kind of column.
	 */
	private View createColumnControl(IColumnInfo columnInfo, 
			ViewHolder viewHolder, LinearLayout parent) throws LibraryException
	{
		// Cleared before any level is built, because setupTextAttributes sets it during the build.
		_isMinLinesSet = false;
		Map<Integer, List<IColumnInfo>> columnsMap =getChildListMap(columnInfo);
		Float weight = columnInfo.getWeight();
		// The count of map keys is used as the highest level, so the keys must run 1..n; with zero
		// levels the else branch runs, skips the loop and returns an empty panel.
		int levelsNumber = columnsMap.size();
		
		View controlLayout;
		if(levelsNumber == FirstLevelIndex)
		{
			boolean autoWrap = true;
			// The single level is read from key 1.
			controlLayout = createLevelLayout(columnsMap.get(1), viewHolder, 1, 1, parent, weight, autoWrap);
		}
		else
		{
			Panel rowView = new Panel(_parameters.context);
			rowView.setOrientation(LinearLayout.VERTICAL);
			
			setupLayoutAttributes(columnInfo, rowView);
			
			boolean hasColumnChilds = hasColumnChilds(columnInfo);
			Integer minWidth = columnInfo.getMinWidth();
			Integer width = columnInfo.getWidth();
			// Example: with no weight, no minimum width and a width of 120, the panel gets 120,
			// which createLayoutParams scales.
			int viewWidth = weight != null ? LayoutParams.MATCH_PARENT : (minWidth != null ? minWidth : (width != null ? width : LayoutParams.MATCH_PARENT));
			int viewHeight = hasColumnChilds ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
			// Without a weight, a MATCH_PARENT width also gets weight 1 from createLayoutParams.
			rowView.setLayoutParams(createLayout(viewWidth, viewHeight, weight));
			
			
			for(int level = 1; level <= levelsNumber; ++level){
				List<IColumnInfo> columnInfoList = columnsMap.get(level);
				// A map with keys 1 and 3 gives levelsNumber 2, so level 2 is missing and a
				// LibraryException with a translated message is thrown.
				if(columnInfoList == null){
					throw new LibraryException(Dictionary.getInstance().translate("43b1db70-df1f-41d1-9e45-c9cc862088e1","Niepoprawna kolejność zdefiniowanych poziomów kolumn dla listy wielowierszowej.", ContextType.Error));
				}
				// In a stacked column the padding attributes of text controls are only recorded on
				// the column, not applied to the views.
				boolean autoWrap = false;
				View levelLayout = createLevelLayout(columnInfoList, viewHolder, level, levelsNumber, rowView, weight, autoWrap);
				rowView.addView(levelLayout);
			}
			controlLayout = rowView;
		}
		
		// Index columns get 5, a single-level column with a MinLineCount above 1 gets the
		// settings' name-column padding, other single-level columns get 20, and stacked columns
		// get 14.
		int padding = _processIndexColumns ? IndexRowPadding : levelsNumber == FirstLevelIndex ? _isMinLinesSet ? ListColumnTypeSettings.NameColumnPadding : DataSingleRowPadding : DataMultiRowPadding;
		// Only the top and bottom are replaced; the left and right padding set earlier are kept.
		controlLayout.setPadding(controlLayout.getPaddingLeft(), padding, controlLayout.getPaddingRight(), padding);
		_isMinLinesSet = false;
		return controlLayout;
	}
	
	/**
	 * Adds a separator before every column of a level except the first when the column asks for
	 * one: a text separator if it has separator text, otherwise a dot. The separator is added to
	 * the container here, while the caller adds the control.
	 */
	private View createColumnSeparator(IColumnInfo columnInfo,
			LinearLayout container, boolean isFirstColumn) throws LibraryException 
	{
		if(columnInfo.showSeparator() && !isFirstColumn)
		{
			String text = columnInfo.getSeparatorText();
			SeparatorFactory.SeparatorType separatorType = text != null ? 
					SeparatorFactory.SeparatorType.Text: 
					SeparatorFactory.SeparatorType.Dot;
					
			View separator = (View) separatorFactory.getSeparator(_parameters.context, separatorType, text);
			container.addView(separator);
			return separator;
		}
		return null;
	}
	
	/**
	 * Builds the control for one column by its type, then sets its minimum width, scaled layout
	 * params and a tag holding the column. The rowsNumber argument reaches createTextControl as
	 * its columnType parameter, which the typeface fallback compares with FirstLevelIndex.
	 */
	private View createControl(IColumnInfo columnInfo, boolean viewEnabled,
			Integer row, int rowsNumber, LinearLayout container, boolean needPadding) throws LibraryException 
	{
		Context context = _parameters.context;
		
		IControl control;
		
		switch(columnInfo.getColumnType())
		{
		case Date:
		case Text:
		case Email:
		case WebAddress:
		case ChooseFromTheList:
		case Number:
		case Identifier:
			control = createTextControl(context, columnInfo, viewEnabled, row, rowsNumber, container, needPadding);
			break;
		case MultiChoiceCheckBox:
		case CheckBox:
			// Checkbox columns with dynamic properties are shown as text controls instead of
			// checkboxes.
			if(columnInfo.getDynamicColumnProperties() != null){
				control = createTextControl(context, columnInfo, viewEnabled, row, rowsNumber, container, needPadding);
			}else{
				control = createCheckBoxControl(context, columnInfo, container, needPadding);
			}
			break;
		
		case Image:
		case ImageButton:
			control = createImageControl(context, columnInfo, container, needPadding);
			break;
		case TriStateButton:
			control = createTriStateControl(context, columnInfo, container, needPadding);
			break;
		case ProgressBar:
			control = createProgressBarControl(context, columnInfo, container, needPadding);
			break;
			
		case ImageCollection:
			control = createImageCollectionControl(context, columnInfo, container, needPadding);
			break;
		
		default:
			throw new LibraryException(Dictionary.getInstance().translate("5efd1d1f-7126-455b-96a4-e08b706733e2","Nieznany typ kolumny.", ContextType.Error));
		}
		
		Float weight = columnInfo.getWeight();
		
		Integer minWidth = columnInfo.getMinWidth();
		if(minWidth != null){
			control.setMinWidth(new Unit(minWidth));
		}
		
		Integer width = columnInfo.getWidth();
		// A missing width or height becomes MATCH_PARENT, and a MATCH_PARENT width without a
		// weight then gets weight 1.
		if(width == null)	width = LayoutParams.MATCH_PARENT;
		
		Integer height = columnInfo.getHeight();
		if(height == null)	height = LayoutParams.MATCH_PARENT;
		
		LayoutParams layoutParams = createLayoutParams(width, height, weight);
		View view = (View)control;
		// Controls carry their column as tag, while each row carries its ViewHolder.
		view.setTag(columnInfo);
		view.setLayoutParams(layoutParams);

		return view;
	}
	
	/**
	 * Builds a gallery with its empty message hidden, the binary source type from the parameters
	 * and the item height when one is given; column attributes go to the container.
	 */
	private IControl createImageCollectionControl(Context context, IColumnInfo columnInfo, LinearLayout container,
			boolean needPadding) 
	{
		GalleryView imageCollectionView = new GalleryView(context);
		imageCollectionView.hideEmptyMessage();
		imageCollectionView.setBinarySourceTypeId(_parameters.binarySourceTypeId);
		
		Integer height = _parameters.imageCollectionItemHeight;
		if(height!=null){
			imageCollectionView.setItemHeight(height);
		}
		setupImageCollectionAttributes(columnInfo, imageCollectionView, container, needPadding);
		return imageCollectionView;
	}

	private void setupImageCollectionAttributes(IColumnInfo columnInfo,
			GalleryView imageCollectionView, LinearLayout container, boolean needPadding)
	{
		setParentAttributes(columnInfo, container, needPadding);
	}

	/**
	 * Wraps the image in a non-focusable Panel, centred for ImageButton columns, with the image
	 * scaled to FIT_END.
	 */
	private IControl createImageControl(Context context, IColumnInfo columnInfo, LinearLayout container,
			boolean needPadding) throws LibraryException
	{
		Panel panel = new Panel(context);
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_END);
		if(columnInfo.getColumnType() == ColumnType.ImageButton){
			panel.setGravity(Gravity.CENTER);
		}
		panel.addView(imageView);
		
		panel.setFocusable(false);
		panel.setFocusableInTouchMode(false);
		// The panel is passed as the container, so the column's padding and gravity attributes
		// land on the panel itself.
		setupImageAttributes(columnInfo, panel, imageView, panel, true);
		return panel;
	}

	private LayoutParams createLayout(int width, int height,
			Float weight) 
	{
		return createLayoutParams(width, height, weight);
	}

	/**
	 * Scales width and height, then picks the params: with a weight they use it; without one a
	 * MATCH_PARENT width gets weight 1 and any other width none. The MATCH_PARENT check runs on
	 * the scaled value, so it matches only if scalePixelLength leaves -1 unchanged.
	 */
	private LayoutParams createLayoutParams(Integer width,
			Integer height, Float weight) 
	{
		LayoutParams layoutParams;
		width = DisplayMeasure.getInstance().scalePixelLength(width);
		height = DisplayMeasure.getInstance().scalePixelLength(height);
		if(weight != null)
		{
			layoutParams = new LayoutParams(width, height, weight);
		}
		else
		{
			if(width == LayoutParams.MATCH_PARENT)
				layoutParams = new LayoutParams(width, height, 1);
			else
				layoutParams = new LayoutParams(width, height);
		}
		return layoutParams;
	}

	/**
	 * Builds one level of a column. A single column gives its control directly and the caller adds
	 * it; several columns go into a horizontal, vertically centred Panel with separators between
	 * them. Each control is recorded in the holder, and the last FakeTextBox seen becomes the
	 * holder's FakeTextBox.
	 */
	private View createLevelLayout(List<IColumnInfo> columnList,
			ViewHolder viewHolder, int level, int levelsNumber,
			LinearLayout container, Float weight, boolean needPadding) throws LibraryException 
	{
		Context context = _parameters.context;
		boolean isFirstView = true;
		View view;
		
		if(columnList.size() == 1)
		{
			view = createControl(columnList.get(0), true, level, levelsNumber, container, needPadding);
			if(view instanceof FakeTextBox){
				viewHolder.setFakeTextBox((FakeTextBox)view);				
			}
			viewHolder.addView(view);
		}
		else
		{
			Panel rowLayout = new Panel(context);
			
			// Inside a weighted column the level wraps its content; otherwise it fills the width.
			int width = weight != null ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
			rowLayout.setLayoutParams(new AbsListView.LayoutParams(width, LayoutParams.WRAP_CONTENT));
			rowLayout.setGravity(Gravity.CENTER_VERTICAL);
			

			for(IColumnInfo columnInfo : columnList)
			{
				View separator = createColumnSeparator(columnInfo, rowLayout, isFirstView);
				if(separator != null){
					viewHolder.addView(separator);
				}
				
				View child = createControl(columnInfo, true, level, levelsNumber, rowLayout, needPadding);
				if(child instanceof FakeTextBox){
					viewHolder.setFakeTextBox((FakeTextBox)child);
				}
				// Runs after createControl because createTextControl is what writes the text size
				// onto the column.
				setupTextSeparatorTextSize(columnInfo, separator);
				viewHolder.addView(child);
				rowLayout.addView(child);
				
				isFirstView = false;
			}
			view = rowLayout;
			
		}
		
		return view;
	}

	/**
	 * Gives a text separator the column's text size; the cast requires the text separator from
	 * SeparatorFactory to be a Label.
	 */
	private void setupTextSeparatorTextSize(IColumnInfo columnInfo, View separator) 
	{
		if(separator != null && columnInfo.showSeparator() && columnInfo.getSeparatorText() != null)
		{
			Float textSize = columnInfo.getTextSize();
			if(textSize != null)
			{
				Label textView = (Label)separator;
				textView.setTextSize(textSize);
			}
		}
		
	}

	/**
	 * Builds a clickable, full-height strip holding an editable MultiChoiceCheckBox control made
	 * from a throwaway column; the control goes through the MultiChoiceCheckBox case of
	 * createControl.
	 */
	private LinearLayout createMultiChoiceCheckBox(ViewHolder viewHolder) throws LibraryException
	{
		LinearLayout progressLayout = new LinearLayout(_parameters.context);
		progressLayout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		progressLayout.setClickable(true);
		progressLayout.setOnClickListener(_parameters.actionItemClick);
		
		HorizontalSpacer spacer = new HorizontalSpacer(_parameters.context, _parameters.lineColor);
		spacer.setPadding(Padding, 0, 0, 0);
		
		ImageColumn column = new ImageColumn(ColumnType.MultiChoiceCheckBox);
		column.setWidth(LayoutParams.WRAP_CONTENT);
		column.setHeight(LayoutParams.MATCH_PARENT);
		column.setIsEditable(true);
		
		View view = createControl(column, true, null, 1, progressLayout, true);
		// The right padding is 80 px when more space is requested, otherwise 10 px; the left is 20
		// px.
		view.setPadding(ActionIconPadding, 0, _parameters.multiChoiceNeedMoreSpace ? ActionIconPadding*4 : ActionIconPadding/2, 0);
		
		viewHolder.addView(view);
		progressLayout.addView(view);
		
		return progressLayout;
	}

	/**
	 * Builds a circular progress bar with a fixed 8 px left and right padding.
	 */
	private IControl createProgressBarControl(Context context, IColumnInfo columnInfo, LinearLayout container,
			boolean needPadding)
	{
		int padding = 8;
		ProgressBar progressBar = new ProgressBar(context, ProgressBar.ProgressBarType.Circle);
		progressBar.setPadding(padding, 0, padding, 0);
		return progressBar;
	}

	private void setupProgressBarAttributes(IColumnInfo columnInfo,
			ProgressBar progressBar, View parent, boolean needPadding) {
		setParentAttributes(columnInfo, parent, needPadding);
	}
	
	/**
	 * Creates a text control from the editable flag and field type, gives it a base padding of 8
	 * and an ellipsis, and sets its line mode: data columns in Column presentation get 2 to 4
	 * lines, others one line. Index columns get the section colour, size and bold; others get the
	 * line style for their row. The chosen colour, size and style are also written onto the
	 * column, and column attributes are applied only when viewEnabled.
	 */
	private IControl createTextControl(Context context, IColumnInfo columnInfo,
			boolean viewEnabled, Integer row, int columnType, LinearLayout container, boolean needPadding) throws LibraryException{
		
		boolean isEdit = columnInfo.isEditable();
		FieldType fieldType = columnInfo.getFieldType();
		ITextView textView = textControlFactory.createControl(context, isEdit, fieldType);
		textView.setPadding(Padding, 0, Padding, 0);
		textView.setGravity(Gravity.CENTER_VERTICAL);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		if(!columnInfo.isInIndex() && this._parameters.presentation == PresentationType.Column){
			textView.setSingleLine(false);
			textView.setMinLines(2);
			textView.setMaxLines(4);
		}
		else {
			textView.setSingleLine();
		}
		if(columnInfo.isInIndex()){
			textView.setTextColor(IndexColumnTextColor);
			// The column records the colour so that later readers of the column see the colour
			// actually used.
			columnInfo.setColor(IndexColumnTextColor);
			textView.setTextSize(SectionHeaderFontSize);
			textView.setTypeface(Typeface.BOLD);
		}
		else{
			int textColor = getStyleColor(row);
			float textSize = getStyleSize(row);
			int textStyle = getStyleTypeface(row, columnType);
			textView.setTextColor(textColor);
			columnInfo.setColor(textColor);
			textView.setTextSize(textSize);
			columnInfo.setTextSize(textSize);
			columnInfo.setTextStyle(textStyle);

		}

		
		if(viewEnabled){
			setupTextAttributes(columnInfo, textView, isEdit, container, needPadding);
		}
		
		if(isEdit){
			if(_editableColumnInfo == null)
				_editableColumnInfo = columnInfo;
			
			View.OnClickListener listener = _parameters.dataItemClick;
			if(listener != null)
			{
				textView.setClickable(true);
				textView.setOnClickListener(listener);
			}
			View.OnLongClickListener longListener = _parameters.dataItemLongClick;
			if(longListener != null)
			{
				textView.setClickable(true);
				textView.setOnLongClickListener(longListener);
			}
		}
		
		return (IControl)textView;
	}

	/**
	 * Takes the typeface from the list style's line for the row (null counts as the first line).
	 * Without one, row 1 is bold when the column has more than one level or index columns are
	 * being built; everything else is normal. Example: no list style, row 1 and 2 levels gives
	 * BOLD; row 2 gives NORMAL.
	 */
	private Integer getStyleTypeface(Integer row, int columnType) {
		Integer style = null;
		IStyle listStyle = ListStyles.getStyle(_parameters.listStyle);
		if(listStyle != null){
			if(row == null || row == FirstLevelIndex){
				style = listStyle.getFirstLineStyle().getTypeface();
			}
			else if(row == 2){
				style = listStyle.getSecondLineStyle().getTypeface();
			}
			else if(row == 3){
				style = listStyle.getThirdLineStyle().getTypeface();
			}
			else{
				style = listStyle.getOtherLineStyle().getTypeface();
			}
		}
		if(style == null){
			if(row != null && row == FirstLevelIndex){
				if(columnType > FirstLevelIndex || _processIndexColumns)
					style = Typeface.BOLD;
			}
		}
		
		return  style != null ? style : Typeface.NORMAL;
	}

	/**
	 * Takes the colour from the list style's line for the row; without one, a null row or row 1
	 * gives black and any other row the grey.
	 */
	private Integer getStyleColor(Integer row) {
		Integer color = null;
		IStyle listStyle = ListStyles.getStyle(_parameters.listStyle);
		if(listStyle != null){
			if(row == null || row == FirstLevelIndex){
				color = listStyle.getFirstLineStyle().getColor();
			}
			else if(row == 2){
				color = listStyle.getSecondLineStyle().getColor();
			}
			else if(row == 3){
				color = listStyle.getThirdLineStyle().getColor();
			}
			else{
				color = listStyle.getOtherLineStyle().getColor();
			}
		}

		if(color == null){
			if(row == null || row == FirstLevelIndex){
				return FirstLevelColor;
			}
			else if(row != null){
				return OtherLevelColor;
			}
		}
		return color;
	}

	/**
	 * Takes the font size from the list style's line for the row; without one, a null row or row 1
	 * gives 14.7 and any other row gives 12, so row 3 gives 12.
	 */
	private Float getStyleSize(Integer row) {
		Float size = null;
		IStyle listStyle = ListStyles.getStyle(_parameters.listStyle);
		if(listStyle != null){
			if(row == null || row == FirstLevelIndex){
				size = listStyle.getFirstLineStyle().getFontSize();
			}
			else if(row == 2){
				size = listStyle.getSecondLineStyle().getFontSize();
			}
			else if(row == 3){
				size = listStyle.getThirdLineStyle().getFontSize();
			}
			else{
				size = listStyle.getOtherLineStyle().getFontSize();
			}
		}
		if(size == null){
			if(row == null || row == FirstLevelIndex){
				return FirstLevelSize;
			}
			else if(row != null){
				return OtherLevelSize;
			}
		}
		return size;
	}

	/**
	 * The tri-state button is enabled only for editable columns; its attributes go to the
	 * container.
	 */
	private IControl createTriStateControl(Context context,
			IColumnInfo columnInfo, LinearLayout container, boolean needPadding) throws LibraryException 
	{
		TriStateButton triStateButton = new TriStateButton(context);
		triStateButton.setEnabled(columnInfo.isEditable());
		setupTriStateAttributes(columnInfo, triStateButton, container, needPadding);
		return triStateButton;
	}

	private void setupTriStateAttributes(IColumnInfo columnInfo,
			TriStateButton triStateButton, LinearLayout container, boolean needPadding) 
	{
		setParentAttributes(columnInfo, container, needPadding);
	}

	/**
	 * Returns the level map of the column from the index or data side, chosen by the current build
	 * flag.
	 */
	public Map<Integer, List<IColumnInfo>> getChildListMap(IColumnInfo columnInfo)
	{
		if(_processIndexColumns){
			return _columnCache.getIndexChildListMap(columnInfo);
		}
		else{
			return _columnCache.getDataChildListMap(columnInfo);
		}
	}
	
	/**
	 * Returns the same column whatever row is given.
	 */
	@Override
	public IColumnInfo getEditableColumnInfo(Integer row)
	{
		return _editableColumnInfo;
	}
	
	/**
	 * Root columns come from the index or data side, chosen by the current build flag.
	 */
	public Iterator<IColumnInfo> getRootColumnsIterator()
	{
		if(_processIndexColumns){
			return _columnCache.getRootIndexColumnsIterator();
		}
		else{
			return _columnCache.getRootDataColumnsIterator();
		}
	}
	
	
	/**
	 * Child check on the index or data side, chosen by the current build flag; it decides whether
	 * a stacked column wraps its height.
	 */
	public boolean hasColumnChilds(IColumnInfo columnInfo) 
	{
		if(_processIndexColumns){
			return _columnCache.hasColumnIndexChilds(columnInfo);
		}
		else{
			return _columnCache.hasColumnDataChilds(columnInfo);
		}
	}
	
	/**
	 * Only the container receives the attributes.
	 */
	private void setupImageAttributes(IColumnInfo columnInfo, 
			Panel panel, ImageView imageView, LinearLayout container, boolean needPadding) throws LibraryException
	{
		setParentAttributes(columnInfo, container, needPadding);
	}
	
	/**
	 * Applies a stacked column's attributes to its panel. Left and right paddings replace the
	 * current values instead of adding to them and are recorded on the column; a background colour
	 * is set directly. The padding is reset even when no attribute matched.
	 */
	private void setupLayoutAttributes(IColumnInfo columnInfo, LinearLayout rowView) throws LibraryException
	{
		ColumnAttributes attrs = columnInfo.getColumnAttributes();
		if(attrs != null)
		{
			Iterator<ColumnAttribute> iterator = attrs.iterator();
			int leftPadding = rowView.getPaddingLeft();
			int rightPadding = rowView.getPaddingRight();
			int topPadding = rowView.getPaddingTop();
			int bottomPadding = rowView.getPaddingBottom();
			
			while(iterator.hasNext())
			{
				ColumnAttribute columnAttribute = iterator.next();
				String value = columnAttribute.getValue();
				ColumnAttributeType columnAttributeType = ColumnAttributeType.getType(columnAttribute.getAttribute());				
				switch(columnAttributeType)
				{
					case LeftColumnPadding:
						leftPadding = DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						columnInfo.setLeftPadding(leftPadding);
						break;
					
					case RightColumnPadding:
						rightPadding = DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						columnInfo.setRightPadding(rightPadding);
						break;

					case BackgroundColor:
						int backgroundColor = Integer.parseInt(value);
						rowView.setBackgroundColor(backgroundColor);
						break;
					default:
						break;
				}
			}
			
			rowView.setPadding(
				leftPadding, topPadding, rightPadding, 	bottomPadding);
		}
	}

	/**
	 * Applies a text column's attributes. Paddings replace the base value of 8 and are recorded on
	 * the column; colours, styles, mappings and header settings are recorded on the column, some
	 * also on the view. The padding goes to the container for editable columns and to the view
	 * otherwise, and only when needPadding is true.
	 */
	private void setupTextAttributes(IColumnInfo columnInfo, ITextView view, boolean isEdit, LinearLayout container, boolean needPadding) throws LibraryException
	{
		ColumnAttributes attrs = columnInfo.getColumnAttributes();
		if(attrs != null)
		{
			Iterator<ColumnAttribute> iterator = attrs.iterator();
			int leftPadding = view.getPaddingLeft();
			int rightPadding = view.getPaddingRight();
			int topPadding = view.getPaddingTop();
			int bottomPadding = view.getPaddingBottom();
			
			while(iterator.hasNext())
			{
				ColumnAttribute columnAttribute = iterator.next();
				String value = columnAttribute.getValue();
				ColumnAttributeType columnAttributeType = ColumnAttributeType.getType(columnAttribute.getAttribute());				
				switch(columnAttributeType)
				{
					case LeftColumnPadding:
						leftPadding = DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						columnInfo.setLeftPadding(leftPadding);
						break;
					
					case RightColumnPadding:
						rightPadding  = DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						columnInfo.setRightPadding(rightPadding);
						break;
						
					case TopColumnPadding:
						topPadding = DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						columnInfo.setTopPadding(topPadding);
						break;
					
					case BottomColumnPadding:
						bottomPadding = DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
						columnInfo.setBottomPadding(bottomPadding);
						break;
					
					case VerticalGravity:
						// Keeps the horizontal bits of the current gravity and ORs in the given
						// value.
						view.setGravity((view.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | Integer.parseInt(value));
						break;
					
					case HorizontalGravity:
						// Keeps the vertical bits, so CENTER_VERTICAL | LEFT with a value of RIGHT
						// becomes CENTER_VERTICAL | RIGHT.
						view.setGravity((view.getGravity() & Gravity.VERTICAL_GRAVITY_MASK) | Integer.parseInt(value));
						break;
						
					case HideIfEmpty:
						boolean hide = value != null && Integer.parseInt(value) == 1;
						columnInfo.setHiddenIfEmpty(hide);
						break;
					
					case BackgroundColor:
						int backgroundColor = Integer.parseInt(value);
						columnInfo.setBackgroundColor(backgroundColor);
						view.setBackgroundColor(backgroundColor);
						break;
					
					case TextSize:
						float textSize = DisplayMeasure.getInstance().scaleDbFontSize(Float.parseFloat(value));
						columnInfo.setTextSize(textSize);
						view.setTextSize(textSize);
						break;
					
					case TextColor:
						int textColor = Integer.parseInt(value);
						// Text colour is only recorded on the column here, not set on the view.
						columnInfo.setColor(textColor);
						break;
					
					case TextStyle:
						int textStyle = Integer.parseInt(value);
						columnInfo.setTextStyle(textStyle);
						break;
					
					case LineCount:
						// Any LineCount value allows up to 15 lines.
						view.setSingleLine(false);
						view.setMaxLines(15);
						break;
					
					case MinLineCount:
						int lineNumber = Integer.parseInt(value);
						// A value of 1 forces one line; above 1 sets the minimum and the padding
						// flag; 0 or less only clears single-line mode.
						boolean singleLine = lineNumber == 1;
						view.setSingleLine(singleLine);
						if(lineNumber > 1){
							view.setMinLines(lineNumber);
							_isMinLinesSet = true;
						}
						break;
					
					case MaxTextLength:
						int textMaxLength = Integer.parseInt(value);
						view.setMaximumLength(textMaxLength);
						break;
					
					case BackgroundColorValueMapping:
						columnInfo.setBackgroundColorMapping(value);
						break;
					
					case TextColorValueMapping:
						columnInfo.setColorMapping(value);
						break;
					
					case ColumnHeaderTextColor:
						columnInfo.setHeaderTextColor(Integer.parseInt(value));
						break;
					
					case ColumnHeaderTextSize:
						columnInfo.setHeaderTextSize(DisplayMeasure.getInstance().scaleDbFontSize(Float.parseFloat(value)));
						break;
						
					case ColumnHeaderTextStyle:
						columnInfo.setHeaderTextStyle(Integer.parseInt(value));
						break;
						
					case ColumnFormatMapping:
						columnInfo.setFormatMapping(value);
						break;

					case ColumnEmptyValueText:
						columnInfo.setEmptyValueText(value);
						break;
					case ColumnHeaderTextColorMapping:
						columnInfo.setHeaderTextColorMapping(value);
						break;
					case AutoLink:
						view.setAutoLink(Linkify.WEB_URLS);
						break;
					default:
						break;
				}
			}
			
			// Without needPadding the parsed paddings stay recorded on the column but are not
			// applied.
			if(needPadding)
			{
				if(isEdit){
					container.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
				}
				else{
					view.setPadding(leftPadding, topPadding, rightPadding, bottomPadding);
				}
			}
		}
	}

	/**
	 * Picks the first editable, visible column of a text-like type, then refreshes the cache. For
	 * example, an editable CheckBox, then a hidden editable Number, then an editable Date gives
	 * the Date column.
	 */
	@Override
	public void refreshColumns(List<IColumnInfo> columns) throws LibraryException {
		_editableColumnInfo = null;
		Iterator<IColumnInfo> iterator = columns.iterator();
		while(iterator.hasNext() && _editableColumnInfo == null){
			IColumnInfo columnInfo = iterator.next();
			if(columnInfo.isEditable() && !columnInfo.isHidden()){
				switch(columnInfo.getColumnType()){
				case Text:
				case Email:
				case WebAddress:
				case ChooseFromTheList:
					_editableColumnInfo = columnInfo;
					break;
				case Date:
				case Number:
				case Identifier:
					_editableColumnInfo = columnInfo;
					break;
					default:
						break;
				}
			}
		}
		_columnCache.refresh(columns);
	}
	
	/**
	 * Row tag filled during the build: the controls in creation order, the FakeTextBox, the list
	 * position and the action strip.
	 */
	public static class ViewHolder
	{
		
		private final List<View> _viewList = new ArrayList<View>();
		private FakeTextBox _fakeTextBox;
		private int _position;
		private LinearLayout _actionLayout;
		
		void addView(View view)
		{
			_viewList.add(view);
		}
		
		public FakeTextBox getFakeTextBox(){ return _fakeTextBox; }
		public Iterator<View> getIterator() { return _viewList.iterator(); }
		public int getPosition() { return _position; }
		public void setFakeTextBox(FakeTextBox fakeTextBox) { _fakeTextBox = fakeTextBox; }
		public void setPosition(int position) { _position = position; }

		public LinearLayout getActionLayout() {
			return _actionLayout;
		}

		public void setActionLayout(LinearLayout actionLayout) {
			_actionLayout = actionLayout;
		}
		
	}
}
