/*
 * Shows a dialog for choosing a sort column, a sort direction and, optionally, whether favourites
 * come first. The constructor keeps only the sortable non-image columns, drops duplicates by field
 * mapping, and then builds the whole view and the dialog once. show() copies a SortParameters into
 * the controls before displaying. After the action button listener from setOnClickListener fires,
 * the caller reads getSortMapping, getDirection and isFavouritesFirst. List rows are keyed by
 * column id, and a chosen row is turned back into a field mapping by finding the column with that
 * id in _columns.
 */
package ZallaTia.Controls.MultiRowList.Sort;

import ZallaTia.Common.Color.ColorManager;
import ZallaTia.Common.ColumnType;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Common.SortDirection;
import ZallaTia.Controls.ChoiceList.ChoiceList;
import ZallaTia.Controls.ChoiceList.ChoiceListCollectionAdapter;
import ZallaTia.Controls.ChoiceList.ChoiceListRow;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.Dialog.OnClickListener;
import ZallaTia.Controls.Label;
import ZallaTia.Controls.Panel;
import ZallaTia.Controls.R;
import ZallaTia.Controls.RadioButtons.RadioButton;
import ZallaTia.Controls.ScrollPanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SortDialog {
	private static final int BackgroundColor = ColorManager.BackgroundGrayColor;
	private static final int TextColor = Color.rgb(255, 255, 255);
	private static final int DirectionTextColor = Color.rgb(0, 0, 0);
	private static final int HorizontalPadding = 7;
	private static final int VerticalPadding = 15;
	private static final float TextSize = 14.7f;
	
	/**
	 * Accepted columns in input order, unique by field mapping; the first one is the default when
	 * no mapping is given.
	 */
	private final List<IColumnInfo> _columns;
	/**
	 * One row per entry of _columns, in the same order, with row id equal to column id; filled by
	 * createDataSource.
	 */
	private List<ChoiceListRow> _dataSource;
	private final Context _context;
	
	private Dialog _dialog;
	private ChoiceList _choiceList;
	/**
	 * The two favourites buttons stay null unless favourites are enabled, which is why
	 * isFavouritesFirst and updateParameters check them.
	 */
	private RadioButton _ascButton, _descButton, _takButton, _nieButton;

	/**
	 * Field mapping of the selected row, or null while no row is selected.
	 */
	private String _selectedItemMapping = null;
	private boolean _favouritesEnabled = false;

	public SortDialog(Context context, List<IColumnInfo> columns) throws Exception {
		this(context, columns, false);
	}

	/**
	 * favouritesEnabled decides whether the favourites block is built at all.
	 */
	public SortDialog(Context context, List<IColumnInfo> columns, boolean favouritesEnabled) throws Exception {
		_columns = new ArrayList<IColumnInfo>();
		_context = context;
		_favouritesEnabled = favouritesEnabled;

		// Image columns and columns the user may not sort are skipped; if none remain, the list is
		// empty and nothing can be selected.
		for (IColumnInfo column : columns) {
			if (column.getColumnType() != ColumnType.Image) {
				if (column.canUserSort()) {
					addColumn(column);
				}
			}
		}

		// Must run after _columns is filled, because createDataSource builds the rows from it.
		createView(_context);
	}
	
	/**
	 * Keeps the first column seen for each field mapping. For example, columns A("name"),
	 * B("name") and C("date") leave A and C.
	 */
	private void addColumn(IColumnInfo column) {
		String columnMapping = column.getFieldMapping();
		boolean isExists = false;

		Iterator<IColumnInfo> iterator = _columns.iterator();
		
		while (iterator.hasNext() && !isExists) {
			IColumnInfo currentColumn = iterator.next();
			String currentColumnMapping = currentColumn.getFieldMapping();
			
			if (columnMapping.equals(currentColumnMapping)) {
				isExists = true;
			}
		}
		
		if (!isExists) {
			this._columns.add(column);
		}
	}
	
	protected void handleCancelClicked() {
		_dialog.cancel();
	}

	private AdapterView.OnItemClickListener _singleChoiceListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
			// The adapter item id is treated as the row id, which equals the column id.
			int id = (int) itemId;
			handleSingleChoice(id);
		}
	};
	
	/**
	 * Deselects every row, selects the clicked one, records its mapping and redraws the list, so
	 * only one row is ever marked.
	 */
	protected void handleSingleChoice(int choiceId) {
		clearSelection();
		
		ChoiceListRow row = getRow(choiceId);
		row.setSelected(true);
		
		_selectedItemMapping = getColumnMapping(choiceId);
		
		_choiceList.invalidateData();
	}
	
	/**
	 * Linear search by id that returns the first match, or null when no row has that id.
	 */
	private ChoiceListRow getRow(int rowId) {
		Iterator<ChoiceListRow> iterator = _dataSource.iterator();
		ChoiceListRow row = null;
		
		while (iterator.hasNext() && row == null) {
			ChoiceListRow currentRow = iterator.next();
			if (currentRow.getId() == rowId) {
				row = currentRow;
			}
		}
		
		return row;
	}
	
	private void clearSelection() {
		for (ChoiceListRow row : _dataSource) {
			_selectedItemMapping = null;
			row.setSelected(false);
		}
	}

	public void cancel() {
		_dialog.cancel();
	}
	
	/**
	 * Closes the dialog through handleCancelClicked, so a subclass can override what cancel does.
	 */
	private OnClickListener _cancelButtonClick = new OnClickListener() {
		@Override
		public boolean onClick(View v) {
			handleCancelClicked();
			return true;
		}
	};
	
	/**
	 * The layout is a vertical panel holding a weighted scroll area with the choice list, then the
	 * direction block, then the optional favourites block. Calling this again replaces _dialog,
	 * _choiceList and the button fields.
	 */
	public void createView(Context context) throws Exception {
		Dialog.Builder builder = new Dialog.Builder(context);
		builder.setTitle(context.getResources().getString(R.string.sortuj));
		Drawable icon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ico_sort, null);
		// mutate() gives this drawable its own state, so the white tint does not change other uses
		// of the same icon resource.
		icon = icon.mutate();
		icon = ColorManager.setTint(icon, Color.WHITE);
		builder.setTitleIcon(icon);
		
		Panel panel = new Panel(context);
		panel.setOrientation(Panel.VERTICAL);
		panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		ScrollPanel content = createContent(context);
		panel.addView(content);
		
		ChoiceList choiceList = createChoiceList(context);
		content.addView(choiceList);
		
		Panel radioPanel = new Panel(context);
		radioPanel.setOrientation(Panel.VERTICAL);
		radioPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		panel.addView(radioPanel);
		
		Label label = createDirectionTitle(context);
		radioPanel.addView(label);
		
		RadioGroup radioGroup = createDirectionPanel(context);
		radioPanel.addView(radioGroup);

		if (_favouritesEnabled) {
			Panel favouritesPanel = new Panel(context);
			favouritesPanel.setOrientation(Panel.VERTICAL);
			favouritesPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			panel.addView(favouritesPanel);

			Label favouritesLabel = createFavouritesTitle(context);
			favouritesPanel.addView(favouritesLabel);

			RadioGroup favouritesGroup = createFavouritesPanel(context);
			favouritesPanel.addView(favouritesGroup);
		}
		
		builder.setContentView(panel);
		// The action button gets only its text here; its listener is attached later through
		// setOnClickListener.
		builder.setActionButtonText(context.getResources().getString(R.string.zapisz));
		builder.setCancelButtonText(context.getResources().getString(R.string.anuluj));
		builder.setCancelButtonListener(_cancelButtonClick);
		_dialog = builder.create();
		
	}
	
	private Label createDirectionTitle(Context context) {
		Label label = new Label(context);
		label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		label.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
		label.setText(context.getResources().getString(R.string.kierunek));
		label.setTextColor(TextColor);
		label.setTextSize(TextSize);
		label.setBackgroundColor(BackgroundColor);
		return label;
	}
	
	/**
	 * Both direction buttons go in one group with a spacer between them. Neither is checked here,
	 * so getDirection reports Descending until show or setSelectedSortDirection checks one.
	 */
	private RadioGroup createDirectionPanel(Context context) {
		RadioGroup radioGroup = new RadioGroup(context);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		radioGroup.setPadding(HorizontalPadding, 0, HorizontalPadding, 0);

		_ascButton = createAscButton(context);
		radioGroup.addView(_ascButton);
		
		Panel radioPanel = createSpacer(context);
		radioGroup.addView(radioPanel);
		
		_descButton = createDescButton(context);
		radioGroup.addView(_descButton);
		
		return radioGroup;
	}

	/**
	 * Fixed gap 14 px wide and 0 px high.
	 */
	private Panel createSpacer(Context context) {
		Panel spacer = new Panel(context);
		spacer.setLayoutParams(new ViewGroup.LayoutParams(14, 0));
		return spacer;
	}

	private RadioButton createDescButton(Context context) {
		RadioButton radioButton = createRadioButton(context);
		radioButton.setText(context.getResources().getString(R.string.malejaco));
		return radioButton;
	}

	private RadioButton createAscButton(Context context) {
		RadioButton radioButton = createRadioButton(context);
		radioButton.setText(context.getResources().getString(R.string.rosnaco));
		return radioButton;
	}

	/**
	 * Adds HorizontalPadding to the button's existing left padding instead of replacing it.
	 */
	private RadioButton createRadioButton(Context context) {
		RadioButton radioButton = new RadioButton(context);
		radioButton.setPadding(radioButton.getPaddingLeft() + HorizontalPadding, radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
		radioButton.setTextColor(DirectionTextColor);
		return radioButton;
	}

	private ChoiceList createChoiceList(Context context) {
		List<ChoiceListRow> rows = createDataSource();
		
		_choiceList = new ChoiceList(context);
		// Weight 1 lets the list fill the scroll area.
		_choiceList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		ChoiceListCollectionAdapter adapter = new ChoiceListCollectionAdapter(context, rows, 1);
		// Single-select mode; clicks are routed to _singleChoiceListener.
		adapter.setSelectableSingleMode(true);
		adapter.setOnItemClickListener(_singleChoiceListener);
		_choiceList.setAdapter(adapter);
		return _choiceList;
	}
	
	/**
	 * Each row takes the column's id as its id and the column's header as its text.
	 */
	private List<ChoiceListRow> createDataSource() {
		int columnsNumber = _columns.size();
		_dataSource = new ArrayList<ChoiceListRow>(columnsNumber);

		for (IColumnInfo column : _columns) {
			int columnId = column.getColumnId();
			String header = column.getHeader();

			ChoiceListRow row = new ChoiceListRow(columnId, header);
			_dataSource.add(row);
		}
		return _dataSource;
	}
	
	private ScrollPanel createContent(Context context) {
		ScrollPanel content = new ScrollPanel(context);
		content.setOrientation(LinearLayout.VERTICAL);
		// Zero height with weight 1 gives the scroll area whatever height the fixed blocks below
		// leave over.
		content.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		return content;
	}

	private Label createFavouritesTitle(Context context) {
		Label label = new Label(context);
		label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		label.setPadding(HorizontalPadding, VerticalPadding, HorizontalPadding, VerticalPadding);
		label.setText(context.getResources().getString(R.string.ulubione));
		label.setTextColor(TextColor);
		label.setTextSize(TextSize);
		label.setBackgroundColor(BackgroundColor);
		return label;
	}

	private RadioGroup createFavouritesPanel(Context context) {
		RadioGroup radioGroup = new RadioGroup(context);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		radioGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		radioGroup.setPadding(HorizontalPadding, 0, HorizontalPadding, 0);

		_takButton = createRadioButton(context);
		_takButton.setText(context.getResources().getString(R.string.ulubione_tak));
		// "Yes" starts checked. The listeners are attached only after this call, so this initial
		// check does not run them.
		_takButton.setChecked(true);
		radioGroup.addView(_takButton);

		radioGroup.addView(createSpacer(context));

		_nieButton = createRadioButton(context);
		_nieButton.setText(context.getResources().getString(R.string.ulubione_nie));
		radioGroup.addView(_nieButton);

		// Each listener unchecks the other button when its own button becomes checked, so at most
		// one of the pair stays checked.
		_takButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (_nieButton != null) {
						_nieButton.setChecked(false);
					}
				}
			}
		});

		_nieButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (_takButton != null) {
						_takButton.setChecked(false);
					}
				}
			}
		});

		return radioGroup;
	}

	/**
	 * Without a favourites block this returns true, which matches the default in SortParameters.
	 */
	public boolean isFavouritesFirst() {
		if (_takButton == null) {
			return true;
		}

		return _takButton.isChecked();
	}
	
	/**
	 * Any state other than ascending checked, including neither button checked, counts as
	 * Descending.
	 */
	public SortDirection getDirection() {
		if (_ascButton.isChecked()) {
			return SortDirection.Ascending;
		} else {
			return SortDirection.Descending;
		}
	}
	
	/**
	 * Replaces the action button listener. This works any time after construction, because the
	 * constructor already created _dialog.
	 */
	public void setOnClickListener(OnClickListener listener) {
		_dialog.setActionButtonListener(listener);
	}

	/**
	 * parameters must not be null. The controls are updated before the dialog appears.
	 */
	public void show(SortParameters parameters) {
		updateParameters(parameters);
		_dialog.show();
	}

	private void updateParameters(SortParameters parameters) {
		// Clears the previous row selection first, because setSelectedMapping only marks a row and
		// never unmarks one.
		clearSelection();

		setSelectedMapping(parameters.getSortFieldMapping());
		setSelectedSortDirection(parameters.getSortDirection());

		// Favourites values are ignored when the block was not built.
		if (_favouritesEnabled) {
			if (_takButton != null) {
				if (parameters.isFavouritesFirst()) {
					_takButton.setChecked(true);
				} else {
					_nieButton.setChecked(true);
				}
			}
		}
	}
	
	public void setSelectedSortDirection(SortDirection direction) {
		// A null direction makes the enum switch throw NullPointerException.
		switch (direction) {
			case Ascending:
				_ascButton.setChecked(true);
				break;
			case Descending:
				_descButton.setChecked(true);
				break;
		}
	}
	
	/**
	 * A null mapping falls back to the first column's mapping. With columns "name" and "date",
	 * null selects "name". The search stops at the first matching row. An unknown mapping selects
	 * nothing, leaves getSortMapping null and does not redraw the list.
	 */
	public void setSelectedMapping(String fieldMapping) {
		_selectedItemMapping = null;
		
		if (fieldMapping == null) {
			if (_columns.size() > 0) {
				fieldMapping = _columns.get(0).getFieldMapping();
			}
		}

		if (fieldMapping != null) {
			Iterator<ChoiceListRow> iterator = _dataSource.iterator();
			while (iterator.hasNext() && _selectedItemMapping == null) {
				ChoiceListRow row = iterator.next();
				String columnMapping = getColumnMapping(row.getId());
				if (fieldMapping.equals(columnMapping)) {
					row.setSelected(true);
					_selectedItemMapping = columnMapping;
					_choiceList.invalidateData();
				}
			}
		}
	}

	/**
	 * Finds the first column whose id equals rowId and returns its field mapping, or null if there
	 * is none.
	 */
	private String getColumnMapping(int rowId) {
		Iterator<IColumnInfo> iterator = _columns.iterator();
		String mapping = null;
		while (iterator.hasNext() && mapping == null) {
			IColumnInfo column = iterator.next();
			if (column.getColumnId() == rowId) {
				mapping = column.getFieldMapping();
			}
		}			
		return mapping;
	}
	
	/**
	 * Returns null until a row has been selected by a click or by setSelectedMapping.
	 */
	public String getSortMapping() {
		return _selectedItemMapping;
	}
}
