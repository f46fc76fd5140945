/*
 * Shows the rows of an IDataSource in a ChoiceList inside a Dialog, in single-choice (mode 1) or
 * multi-choice (mode 2) form. The setters for data source, id mapping, display mapping and choice
 * mode are meant to be called before the first showList, which builds the adapter, dialog and
 * clear button once and reuses them afterwards. Selection is kept twice: the list view holds
 * selected ids, and the data source holds the matching rows, which selectItems rebuilds from those
 * ids. _prevSelectedItems holds the last committed ids so a multi-choice cancel can roll back to
 * them. A single pick, a multi-choice confirm and a clear all notify _selectedChanged.
 */
package ZallaTia.Controls.ChoiceList;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Controls.Buttons.Bottom.AdditionalContentLocation;
import ZallaTia.Controls.Buttons.Bottom.TextBottomButtons;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.Buttons.ButtonStyleFactory;
import ZallaTia.Controls.Buttons.ImageButton;
import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.Dialog.OnClickListener;
import ZallaTia.Controls.Drawable.DividerDrawable;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Controls.R;
import ZallaTia.Data.DataRow;
import ZallaTia.Data.DataTable;
import ZallaTia.Data.IData;
import ZallaTia.DataSource.IBaseDataSource;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ChoiceListDialog
{

	/**
	 * Label for the multi-choice action button, looked up once through the Dictionary singleton
	 * when the class loads.
	 */
	private static final String SelectButtonText = Dictionary.getInstance().translate("8446de09-5eac-4cdd-9a54-551f383a00ed", "Wybierz",
																						ContextType.UserMessage);

	/**
	 * Stays null until the first showList, so anything that uses the dialog or the clear button
	 * needs that call first.
	 */
	private Dialog _dialog;
	/**
	 * Created in the constructor, so setChoiceMode and the selection setters can run before the
	 * dialog exists.
	 */
	private ChoiceList _listView;
	private IDataSource _dataSource;

	private String _displayMapping;
	/**
	 * 1 means single choice and 2 means multi choice; createDialog throws on any other value.
	 */
	private int _choiceMode;

	/**
	 * Null until the first showList, which is why _onLoaded checks it.
	 */
	private ChoiceListDataSourceAdapter _adapter;

	private String _idMapping;

	private String _choiceDialogTitle;

	private final Context _context;

	private final DividerDrawable _dividerDrawable = new DividerDrawable();

	private OnSelectedChanged _selectedChanged;

	private android.view.View.OnClickListener _choiceClicked;

	/**
	 * Single choice passes the adapter row id, cast to int, to getRow; the dialog closes after one
	 * pick.
	 */
	private AdapterView.OnItemClickListener _singleChoiceListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView< ? > parent, View itemView, int position, long id)
		{
			try
			{
				handleSingleChoice((int)id);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

	};

	/**
	 * Multi choice expects each item view to be a CheckBox whose state after the click decides
	 * between adding and removing.
	 */
	private AdapterView.OnItemClickListener _multiChoiceListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView< ? > parent, View itemView, int position, long id)
		{
			try
			{
				handleMultiChoice((int)id, itemView);
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}

	};

	/**
	 * The multi-choice action button commits the current ids as the new rollback point.
	 */
	private OnClickListener _multiChoiceSelectionEnd = new OnClickListener() {

		@Override
		public boolean onClick(View view)
		{
			try
			{
				handleMultiChoiceSelectedChange();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			return true;
		}
	};

	/**
	 * The multi-choice cancel button returns the list to the ids last committed.
	 */
	private OnClickListener _cancelClickListener = new OnClickListener() {

		@Override
		public boolean onClick(View view)
		{
			try
			{
				handleCancelSelection();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
			return true;
		}
	};

	private ImageButton _clearButton;
	/**
	 * Kept so the visibility choice still applies when the button is created later in showList.
	 */
	private boolean _clearEnabled = true;

	private List<Integer> _prevSelectedItems = new ArrayList<Integer>();

	public ChoiceListDialog(Context context)
	{
		_context = context;
		initialize(context);
	}

	protected void handleMultiChoiceSelectedChange() throws Exception
	{
		// Copies the current ids so that a later cancel can restore them, and only then notifies
		// the listener.
		List<Integer> selectedItems = _listView.getSelectedItems();
		
		_prevSelectedItems.clear();
		_prevSelectedItems.addAll(selectedItems);
		
		if (_selectedChanged != null)
		{
			_selectedChanged.selectedChanged();
		}
	}

	protected void handleMultiChoice(int id, View itemView) throws LibraryException
	{
		// id is the adapter row index, while rowId is the row's value in the _idMapping column;
		// the data source and the list view are both updated so they stay in step. A null row
		// changes nothing.
		DataRow row = _dataSource.getRow(id);
		CheckBox checkBox = (CheckBox)itemView;

		if (row != null)
		{
			int rowId = row.getValueAsInt(_idMapping);
			// A null checked state counts as unchecked.
			Boolean checked = checkBox.getIsChecked();

			if (checked != null && checked)
			{
				_dataSource.addSelectedItem(row);
				_listView.addSelectedItem(rowId);
			}
			else
			{
				_dataSource.deleteSelectedItem(row);
				_listView.removeSelectedItem(rowId);
			}

			updateClearButton();
		}
	}

	protected void handleSingleChoice(int id) throws Exception
	{
		DataRow row = _dataSource.getRow(id);

		// Clearing the selection first keeps at most one row selected; a null row leaves the
		// selection empty.
		_dataSource.clearSelectedItems();

		if (row != null)
		{
			_dataSource.addSelectedItem(row);
		}

		_dialog.dismiss();

		if (_selectedChanged != null)
		{
			_selectedChanged.selectedChanged();
		}

		updateClearButton();
	}

	public void showList() throws LibraryException, Exception
	{
		// The order matters: the adapter must exist before createDialog reads it through
		// getCustomAdapter, loading comes after so _onLoaded can refresh it, and addClearButton
		// needs both the dialog and the button.
		if (_dialog == null)
		{
			appendAdapter();
			createDialog();
			loadList();
			createClearButton();
			addClearButton();
		}

		// Runs on every show, so the clear button's enabled state follows the current selection.
		updateClearButton();
		
		if (_choiceClicked != null)
		{
			// The listener is called with a null view and must accept that.
			_choiceClicked.onClick(null);
		}

		_dialog.show();
	}

	public void loadList() throws LibraryException, Exception
	{
		_dataSource.load();
		// Reloading can replace the rows, so the selected rows are rebuilt from the list view's
		// ids.
		selectItems();
	}

	private void appendAdapter()
	{
		_adapter = new ChoiceListDataSourceAdapter(_context, _dataSource, _displayMapping, _choiceMode);

		_listView.setAdapter(_adapter);

		StateListDrawable stateListDrawable = new StateListDrawable();
		// An empty state set matches every state, so the selector stays transparent and pressed
		// items are not highlighted.
		stateListDrawable.addState(new int[]
		{},
				new ColorDrawable(Color.TRANSPARENT));
		_listView.setSelector(stateListDrawable);
	}

	private void createDialog() throws Exception
	{
		Context context = _context;
		Dialog.Builder builder = new Dialog.Builder(context);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																		 ViewGroup.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);

		layout.addView(_listView);

		builder.setContentView(layout);

		builder.setTitle(_choiceDialogTitle);

		// 1 - single choice, 2 - multiple choice
		switch (_choiceMode)
		{
			case 1:
				initializeSingleChoiceList(builder);
				break;

			case 2:
				initializeMultiChoiceList(builder);
				break;

			default:
				// Any other mode throws, for example 0 when setChoiceMode was never called,
				// because 0 is the int default. The detail text includes the mode value.
				String extDescription = Dictionary.getInstance().translate("55e69c11-0286-4cee-a8ee-39d7c6313107", "Błąd w danych listy.",
																			ContextType.Error);
				throw new LibraryException(extDescription, "Nie obsługiwany typ wyboru z listy: " + Integer.toString(_choiceMode));
			
		}

		_dialog = builder.create();

		// Only multi choice needs action and cancel handling; single choice closes itself from the
		// item click.
		if (_choiceMode == 2)
		{
			_dialog.setActionButtonListener(_multiChoiceSelectionEnd);
			_dialog.setCancelButtonListener(_cancelClickListener);
		}
	}

	private void initializeMultiChoiceList(Dialog.Builder builder)
	{
		builder.setActionButtonText(SelectButtonText);

		// The cast assumes getCustomAdapter returns the adapter set in appendAdapter.
		ChoiceListDataSourceAdapter customAdapter = (ChoiceListDataSourceAdapter)_listView.getCustomAdapter();
		customAdapter.setOnItemClickListener(_multiChoiceListener);
	}

	private void initializeSingleChoiceList(Dialog.Builder builder)
	{
		ChoiceListDataSourceAdapter customAdapter = (ChoiceListDataSourceAdapter)_listView.getCustomAdapter();
		customAdapter.setOnItemClickListener(_singleChoiceListener);
	}

	public void setChoiceDialogTitle(String title)
	{
		_choiceDialogTitle = title;
	}

	private void initialize(Context context)
	{
		createList(context);
	}
	
	private void createClearButton()
	{
		_clearButton = new ImageButton(_context);
		_clearButton.setButtonStyle(ButtonStyle.RedSand);
		
		Drawable clearDrawable = ButtonStyleFactory.createStateDrawable(_context, R.drawable.clear_on, R.drawable.clear_off);		
		_clearButton.setImageDrawable(clearDrawable);
		
		_clearButton.setOnClickListener(_clearClicked);
		// Starts disabled; updateClearButton enables it once any row is selected.
		_clearButton.setEnabled(false);
		
		_clearButton.setVisible(_clearEnabled);
	}
	
	private void createList(Context context)
	{
		_listView = new ChoiceList(context);
		_listView.setCacheColorHint(0);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																					ViewGroup.LayoutParams.WRAP_CONTENT,
																					1f);
		_listView.setLayoutParams(layoutParams);

		_listView.setDivider(_dividerDrawable);
		_listView.setDividerHeight(_dividerDrawable.getHeight());
	}

	public void setDataSource(IDataSource dataSource)
	{
		_dataSource = dataSource;
		
		// A null source is accepted here, but most methods dereference it. Registering _onLoaded
		// makes later loads refresh the adapter.
		if (_dataSource != null)
		{
			_dataSource.setOnLoaded(_onLoaded);
		}
	}

	public void setIdMapping(String idMapping)
	{
		_idMapping = idMapping;
	}

	public void setDisplayMapping(String displayMapping)
	{
		_displayMapping = displayMapping;
	}

	public void setChoiceMode(int choiceMode)
	{
		_choiceMode = choiceMode;
		// The mode is also read when the adapter and dialog are built, so it must be set before
		// the first showList.
		_listView.setChoiceMode(choiceMode);
	}

	public List<DataRow> getSelectedItems()
	{
		return _dataSource.getSelectedItems();
	}

	public DataRow getSelectedItem() throws LibraryException
	{
		// Valid only in single-choice mode; multi-choice or unset mode throws.
		if (_choiceMode != 1)
		{
			String extDescription = Dictionary.getInstance().translate("f336de08-0bd2-493d-94f2-02575be5cb70",
																		"Nie można zwrócić jednego elementu dla listy z wieloktornym wyborem!",
																		ContextType.Error);
			throw new LibraryException(extDescription);
		}

		List<DataRow> selectedItems = getSelectedItems();
		DataRow selectedItem = null;

		// Returns null when nothing is selected or when the source returns no list.
		if (selectedItems != null && selectedItems.size() > 0)
		{
			selectedItem = selectedItems.get(0);
		}

		return selectedItem;
	}

	public void setOnSelectedValues(OnSelectedChanged selectedChanged)
	{
		_selectedChanged = selectedChanged;
	}

	public void selectItems() throws NumberFormatException, LibraryException
	{
		// Rebuilds the row selection from the list view's ids. With ids {3, 7} and loaded rows
		// whose ids are 1, 3 and 5, only row 3 is selected, and 7 is ignored until a row with that
		// id loads. An empty id set leaves the selection empty.
		_dataSource.clearSelectedItems();

		if (_listView.getSelectedItemsCount() > 0)
		{
			IData items = _dataSource.getItems();
			if (items != null)
			{
				DataTable dataTable = items.getData();

				if (dataTable != null)
				{
					for (DataRow row : dataTable.getRows())
					{
						int id = row.getValueAsInt(_idMapping);

						if (_listView.containsSelectedId(id))
						{
							_dataSource.addSelectedItem(row);
						}
					}
				}

			}
		}

	}

	public void setSelectedItems(List<Integer> selectedItems) throws NumberFormatException, LibraryException
	{
		// Setting the ids also resets the rollback point, so a later cancel returns to these ids.
		_prevSelectedItems.clear();
		_prevSelectedItems.addAll(selectedItems);
		
		_listView.setSelectedItems(selectedItems);
		selectItems();
		// Redraws the rows so their check marks match the new ids.
		_listView.invalidateData();
	}

	public void setSelectedItem(int selectedItem) throws NumberFormatException, LibraryException
	{
		_prevSelectedItems.clear();
		_prevSelectedItems.add(selectedItem);
		
		_listView.setSelectedItem(selectedItem);
		selectItems();
	}

	public void setOnClickedListener(View.OnClickListener listener)
	{
		_choiceClicked = listener;
	}
	
	private final View.OnClickListener _clearClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				handleClearClicked();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
		}
	};
	
	private IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded()
	{

		@Override
		public void loaded() throws Exception
		{
			// Loads can finish before showList has created the adapter, and then there is nothing
			// to refresh.
			if(_adapter!=null)
			{
				_adapter.notifyDataSetChanged();
			}
			
		}
		
	};

	private void handleClearClicked() throws Exception
	{
		// Clearing resets both the rollback point and the ids, rebuilds an empty row selection,
		// closes the dialog and then notifies the listener, in either mode.
		_prevSelectedItems.clear();
		_listView.clearSelectedItems();
		selectItems();
		_listView.invalidateData();
		_dialog.dismiss();
		
		if (_selectedChanged != null)
		{
			_selectedChanged.selectedChanged();
		}
	}
	
	private void updateClearButton()
	{
		// The enabled state is based on the data source's selected rows, not on the list view's
		// ids.
		boolean enabled = _dataSource.getSelectedItemCount() > 0;
		_clearButton.setEnabled(enabled);
	}
	
	private void addClearButton()
	{
		TextBottomButtons bottomButtons = _dialog.getBottomButtons();
		bottomButtons.setAdditionalContent(_clearButton);
		bottomButtons.setAdditionalContentLocation(AdditionalContentLocation.Right);
	}

	private void handleCancelSelection() throws Exception
	{
		// Rolls back to the committed ids and rebuilds the rows, without notifying
		// _selectedChanged.
		_listView.setSelectedItems(_prevSelectedItems);
		selectItems();
		_listView.invalidateData();
	}

	public void setEnableClear(boolean clearEnabled)
	{
		_clearEnabled = clearEnabled;
		
		// Before showList has run there is no button yet; the stored flag is applied when the
		// button is created.
		if(_clearButton!=null)
		{
			_clearButton.setVisible(clearEnabled);
		}
	}

}
