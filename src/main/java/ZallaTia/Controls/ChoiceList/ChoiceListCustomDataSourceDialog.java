/*
 * Shows a list of ChoiceListRow items in a dialog and records the user's choice in each row's
 * selected flag. Setters store configuration in fields. The first showList builds the adapter over
 * _dataSource and then the dialog, wiring either a tap-to-pick listener (single mode) or a toggle
 * listener plus an action-button handler (multiple mode). Row clicks reach handleSingleChoice or
 * handleMultiChoice with a row id, which is looked up in _dataSource, and the OnSelectedChanged
 * callback is told when a pick ends. Callers then read the result back through getSelectedItem or
 * getSelectedItems.
 */
package ZallaTia.Controls.ChoiceList;

import ZallaTia.Common.Dictionary.ContextType;
import ZallaTia.Common.Dictionary.Dictionary;
import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.Exception.LibraryException;
import ZallaTia.Controls.CheckBox;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.Dialog.OnClickListener;
import ZallaTia.Controls.Drawable.DividerDrawable;
import ZallaTia.Controls.Events.OnSelectedChanged;
import ZallaTia.Controls.ScrollPanel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/// Kontrolka przechowuje wyniki w liście obiektów typu ChoiceListRow co umożliwia użytkowanie w kontekście zwykłej listy "kafelków" z tekstem
public class ChoiceListCustomDataSourceDialog
{
	private final Context _context;
	private final DividerDrawable _dividerDrawable = new DividerDrawable();
	private View.OnClickListener _choiceClicked;
	private String _choiceDialogTitle;

	private String _choiceDialogActionText;
	private String _choiceDialogCancelText;
	private Dialog _dialog;
	private boolean _enableSearch;
	private boolean _enableSingleSelector;
	private ChoiceList _listView;
	private ChoiceListSearchView _searchView;
	private OnSelectedChanged _selectedChanged;
	/**
	 * Owned list: setDataSource copies into it rather than replacing it, so getDataSource hands
	 * out this same live list and the adapter built in appendAdapter is constructed over it.
	 */
	private ArrayList<ChoiceListRow> _dataSource;

	/**
	 * Only CHOICE_MODE_SINGLE and CHOICE_MODE_MULTIPLE are handled; any other value, e.g.
	 * CHOICE_MODE_NONE (0), makes createDialog throw a LibraryException.
	 */
	private int _choiceMode;
	/**
	 * Default action-button label for multiple mode, translated once when this object is
	 * constructed.
	 */
	private final String SelectButtonText = Dictionary.getInstance().translate("991a8996-9316-4d46-86b8-f83288a4183f", "Wybierz", ContextType.UserMessage);

	public ChoiceListCustomDataSourceDialog(Context context)
	{
		_dataSource = new ArrayList<>();
		_choiceMode = ListView.CHOICE_MODE_SINGLE;

		_context = context;
		initialize(context);
	}

	/**
	 * The id argument is the row id supplied by the adapter, narrowed to int for getItemById;
	 * exceptions from the selection callback go to ExceptionHandler instead of escaping the click.
	 */
	private AdapterView.OnItemClickListener _singleChoiceListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			try
			{
				handleSingleChoice((int) id);
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
		}
	};

	/**
	 * Forwards the toggled row's id and the clicked view, which handleMultiChoice casts to
	 * CheckBox; unlike the single-choice listener this has no exception handling.
	 */
	private AdapterView.OnItemClickListener _multiChoiceListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Id elementu - id encji z danymi
			handleMultiChoice((int) id, view);
		}
	};

	/**
	 * Attached to the action button in multiple mode only, so the selection callback fires once
	 * when the user finishes ticking rather than on every toggle.
	 */
	private OnClickListener _multiChoiceSelectionEnd = new OnClickListener()
	{
		@Override
		public boolean onClick(View sender)
		{
			try
			{
				handleMultiChoiceSelectedChange();
			}
			catch (Exception ex)
			{
				ExceptionHandler.handleException(ex);
			}
			return true;
		}
	};

	/**
	 * Attached to the search view in createSearchView; both paths do nothing until appendAdapter
	 * has given the list an adapter.
	 */
	private OnSearchChanged _searchChanged = new OnSearchChanged()
	{
		@Override
		public void searchChanged(ChoiceListFilter choiceListFilter)
		{
			filterList(choiceListFilter);
		}

		@Override
		public void clearSearch()
		{
			clearListFilter();
		}
	};

	/**
	 * Must run before createDialog, because initializeSingleChoiceList and
	 * initializeMultiChoiceList fetch this adapter from the list and cast it. The adapter reads
	 * _choiceMode and _enableSingleSelector here, so later changes to them are not seen by it.
	 */
	private void appendAdapter()
	{
		ChoiceListCollectionAdapter customAdapter = new ChoiceListCollectionAdapter<ChoiceListRow>(_context, _dataSource, _choiceMode);
		customAdapter.setEnableSingleSelector(_enableSingleSelector);
		_listView.setAdapter(customAdapter);

		// A state list whose only entry has an empty state set matches every state, so the list's
		// selector is always transparent and rows get no built-in highlight.
		StateListDrawable drawable = new StateListDrawable();

		int[] stateListName = new int[] {};
		ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);

		drawable.addState(stateListName, colorDrawable);

		_listView.setSelector(drawable);
	}

	private void clearSelection()
	{
		for(ChoiceListRow row: _dataSource)
		{
			row.setSelected(false);
		}
	}

	/**
	 * Called once, from the first showList; because _dialog is non-null afterwards, the search,
	 * mode and listener wiring chosen here stay fixed for this object.
	 */
	private void createDialog() throws Exception
	{
		Dialog.Builder builder = new Dialog.Builder(_context);

		ScrollPanel scrollPanel = new ScrollPanel(_context);
		scrollPanel.setOrientation(LinearLayout.VERTICAL);
		scrollPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// The search view is added first so it sits above the list in the vertical panel.
		if(_enableSearch)
			scrollPanel.addView(_searchView);

		scrollPanel.addView(_listView);

		builder.setContentView(scrollPanel);
		builder.setTitle(_choiceDialogTitle);

		if(_choiceDialogActionText != null)
			builder.setActionButtonText(_choiceDialogActionText);

		if(_choiceDialogCancelText != null)
			builder.setCancelButtonText(_choiceDialogCancelText);

		switch(_choiceMode)
		{
			case ListView.CHOICE_MODE_SINGLE:
			{
				initializeSingleChoiceList(builder);
				break;
			}

			case ListView.CHOICE_MODE_MULTIPLE:
			{
				initializeMultiChoiceList(builder);
				break;
			}

			default:
			{
				String translated = Dictionary.getInstance().translate("dd3f2282-de73-4bbb-9163-de3be75b3e4c", "Błąd w danych listy.", ContextType.Error);
				throw new LibraryException(translated, "Nie obsługiwany typ wyboru z listy: " + Integer.toString(_choiceMode));
			}
		}

		_dialog = builder.create();


		// Attached after create because the listener goes on the built Dialog, not the builder;
		// single mode needs no action handler since a tap closes the dialog.
		if(_choiceMode == ListView.CHOICE_MODE_MULTIPLE)
		{
			_dialog.setActionButtonListener(_multiChoiceSelectionEnd);
		}
	}

	private void createList(Context context)
	{
		_listView = new ChoiceList(context);

		_listView.setCacheColorHint(Color.TRANSPARENT);
		// Height 0 with weight 1 lets the list take whatever vertical space the search view
		// leaves.
		_listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		_listView.setDivider(_dividerDrawable);
		_listView.setDividerHeight(_dividerDrawable.getHeight());
	}

	private void createSearchView(Context context)
	{
		_searchView = new ChoiceListSearchView(context);
		_searchView.setOnSearchChanged(_searchChanged);
	}

	public List<ChoiceListRow> getDataSource()
	{
		return _dataSource;
	}

	/**
	 * Linear search that stops at the first row whose id matches. It returns null when none does,
	 * which multiple mode ignores and single mode treats as clearing the selection.
	 */
	private ChoiceListRow getItemById(int id)
	{
		ChoiceListRow result = null;
		Iterator<ChoiceListRow> it = _dataSource.iterator();

		while(it.hasNext() && result == null)
		{
			ChoiceListRow chlr = it.next();

			if(id == Integer.valueOf(chlr.getId()))
				result = chlr;
		}

		return result;
	}

	/// Pobiera wybrany element z listy.
	public ChoiceListRow getSelectedItem() throws LibraryException
	{
		if(_choiceMode != ListView.CHOICE_MODE_SINGLE)
		{
			String translate = Dictionary.getInstance().translate("f336de08-0bd2-493d-94f2-02575be5cb70", "Nie można zwrócić jednego elementu dla listy z wieloktornym wyborem!", ContextType.Error);
			throw new LibraryException(translate);
		}

		List<ChoiceListRow> selectedItems = getSelectedItems();

		ChoiceListRow result = null;
		if((selectedItems != null) && (selectedItems.size() > 0))
			result = selectedItems.get(0);

		return result;
	}

	/// Pobiera wybrane elementy z listy.
	public List<ChoiceListRow> getSelectedItems()
	{
		List<ChoiceListRow> result = new ArrayList<>();

		for(ChoiceListRow row: _dataSource)
		{
			if(row.isSelected())
				result.add(row);
		}

		return result;
	}

	/**
	 * Flips the row's flag and mirrors it on the clicked view so data and checkbox agree; sender
	 * must be a CheckBox. An id with no matching row leaves everything unchanged.
	 */
	protected void handleMultiChoice(int id, View sender)
	{
		ChoiceListRow row = getItemById(id);
		CheckBox checkBox = (CheckBox) sender;

		if(row != null)
		{
			boolean selectionState = !row.isSelected();

			row.setSelected(selectionState);
			checkBox.setChecked(selectionState);
		}
	}

	protected void handleMultiChoiceSelectedChange() throws Exception
	{
		if(_selectedChanged != null)
		{
			_selectedChanged.selectedChanged();
		}
	}

	/**
	 * Clears every row before selecting, so at most one row is flagged, then closes the dialog and
	 * notifies. Needs _dialog, so it is only reachable after showList; an unknown id still clears
	 * the selection, closes the dialog and notifies.
	 */
	protected void handleSingleChoice(int id) throws Exception
	{
		ChoiceListRow row = getItemById(id);

		clearSelection();

		if(row != null)
			row.setSelected(true);

		_dialog.dismiss();

		if(_selectedChanged != null)
			_selectedChanged.selectedChanged();
	}

	private void initialize(Context context)
	{
		createList(context);
		createSearchView(context);
	}

	private void initializeMultiChoiceList(Dialog.Builder dialogBuilder)
	{
		if(_choiceDialogActionText == null)
			dialogBuilder.setActionButtonText(SelectButtonText);

		ChoiceListCollectionAdapter customAdapter = (ChoiceListCollectionAdapter) _listView.getCustomAdapter();
		customAdapter.setOnItemClickListener(_multiChoiceListener);
	}

	private void initializeSingleChoiceList(Dialog.Builder dialogBuilder)
	{
		ChoiceListCollectionAdapter customAdapter = (ChoiceListCollectionAdapter) _listView.getCustomAdapter();
		customAdapter.setOnItemClickListener(_singleChoiceListener);
	}

	/**
	 * Before the dialog exists the value is only stored and later applied by createDialog;
	 * afterwards it updates the open dialog directly.
	 */
	public void setChoiceDialogTitle(String title) throws Exception
	{
		_choiceDialogTitle = title;

		if(_dialog != null)
			_dialog.setWindowTitle(title);
	}

	/**
	 * Same deferral as the title; a non-null value set before the first showList also keeps
	 * multiple mode from falling back to SelectButtonText.
	 */
	public void setChoiceActionText(String actionText)
	{
		_choiceDialogActionText = actionText;

		if(_dialog != null)
			_dialog.setActionButtonText(_choiceDialogActionText);
	}

	public void setChoiceCancelText(String cancelText)
	{
		_choiceDialogCancelText = cancelText;

		if(_dialog != null)
			_dialog.setCancelButtonText(_choiceDialogCancelText);
	}

	/**
	 * Also sets the list's own choice mode, but the adapter and dialog read _choiceMode only when
	 * the first showList builds them.
	 */
	public void setChoiceMode(int value)
	{
		_choiceMode = value;
		_listView.setChoiceMode(value);
	}

	/// Ustawia źródło danych.
	public void setDataSource(List<ChoiceListRow> dataSource)
	{
		if(dataSource != _dataSource)
		{
			_dataSource.clear();
			_dataSource.addAll(dataSource);
		}

		ChoiceListCollectionAdapter<ChoiceListRow> customAdapter = (ChoiceListCollectionAdapter<ChoiceListRow>) _listView.getCustomAdapter();

		if(customAdapter != null)
			customAdapter.setDataSource(dataSource);
	}

	public void setOnClickedListener(View.OnClickListener onClickedListener)
	{
		_choiceClicked = onClickedListener;
	}

	public void setOnSelectedValues(OnSelectedChanged selectedChanged)
	{
		_selectedChanged = selectedChanged;
	}

	public void setSelectedItem(int item)
	{
		_listView.setSelectedItem(item);
	}

	/// Zaznaczenie elementów
	public void setSelectedItems(List<Integer> items)
	{
		_listView.setSelectedItems(items);
		_listView.invalidateData();
	}

	/**
	 * The first call builds the adapter and then the dialog. Every call notifies _choiceClicked
	 * with a null view before showing, so that listener must not rely on its argument.
	 */
	public void showList() throws Exception
	{
		if(_dialog == null)
		{
			appendAdapter();
			createDialog();
		}

		if(_choiceClicked != null)
		{
			_choiceClicked.onClick(null);
		}

		_dialog.show();
	}

	public void setEnableSearch(boolean enableSearch)
	{
		_enableSearch = enableSearch;
	}

	private void filterList(ChoiceListFilter filter)
	{
		ChoiceListCollectionAdapter customAdapter = (ChoiceListCollectionAdapter) _listView.getCustomAdapter();

		if(customAdapter != null)
		{
			customAdapter.filter(filter);
		}
	}

	private void clearListFilter()
	{
		ChoiceListCollectionAdapter customAdapter = (ChoiceListCollectionAdapter) _listView.getCustomAdapter();

		if(customAdapter != null)
		{
			customAdapter.clearFilter();
		}
	}

	public void setEnableSingleSelector(boolean enableSelection)
	{
		_enableSingleSelector = enableSelection;
	}
}
