/*
 * Builds and holds the dialog in which the list of a combo box is shown. initialize must run
 * before show, because show uses the dialog that initialize creates; isInitialized tells whether
 * it has run. The cancel and clear buttons look up their listener fields at click time, whereas
 * the action listener is handed to the dialog when it is built, so setOnActionClickListener has to
 * be called before initialize. Most of the other methods pass straight to the list and do nothing
 * while there is none.
 */
package ZallaTia.Controls.ComboBox;

import ZallaTia.Common.Exception.ExceptionHandler;
import ZallaTia.Common.IColumnInfo;
import ZallaTia.Controls.Buttons.Button;
import ZallaTia.Controls.Buttons.ButtonStyle;
import ZallaTia.Controls.Dialog.Dialog;
import ZallaTia.Controls.Dialog.OnClickListener;
import ZallaTia.Controls.Events.OnItemClicked;
import ZallaTia.Controls.IListViewControl;
import ZallaTia.Controls.MultiRowList.MultiRowList;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.Iterator;

/**
 * The window of a combo box: its list, a clear button and, in confirmation mode, a button that
 * accepts the choice. Built once by initialize and shown again on every opening.
 */
public class ComboBoxContentView
{
	private static final String SelectText = "Wybierz";
	private static final String CancelText = "Anuluj";
	private static final String ClearText = "Wyczyść";
	/**
	 * Share of the screen height given to the window when the list is a MultiRowList.
	 */
	private static final float MultiRowListHeight = 0.85f;

	private Dialog _dialog;
	private IListViewControl _list;
	private ComboBoxContentFactory.ListType _listType;
	private Button _clearButton;
	private boolean _enableClear;
	private OnClickListener _actionClicked;
	private View.OnClickListener _cancelClicked;
	private View.OnClickListener _clearClicked;
	private OnItemClicked _longClickItem;
	private Drawable _windowIcon;

	public void initialize(Context context, IListViewControl list, boolean choiceInDialog, boolean enableConfirmation, String label,
			ComboBoxContentFactory.ListType listType, boolean contextTextEnabled)
	{
		_list = list;
		_listType = listType;
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView((View)list);
		_clearButton = new Button(context);
		_clearButton.setText(ClearText);
		_clearButton.setButtonStyle(ButtonStyle.Grey);
		// Uses the value set by setEnableClear before initialize; setEnableClear applies later
		// changes itself.
		_clearButton.setVisibility(_enableClear ? View.VISIBLE : View.GONE);
		_clearButton.setOnClickListener(v -> {
			if (_clearClicked != null)
				_clearClicked.onClick(v);
		});
		content.addView(_clearButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		Dialog.Builder builder = new Dialog.Builder(context)
				.setContentView(content)
				.setTitle(label)
				.setTitleIcon(_windowIcon)
				.setCancelButtonText(CancelText)
				.setCancelButtonListener(v -> {
					if (_cancelClicked != null)
						_cancelClicked.onClick(v);
					return true;
				});
		// The accept button is added only when confirmation or free text is enabled; otherwise the
		// dialog has no action button.
		if (enableConfirmation || contextTextEnabled)
			builder.setActionButtonText(SelectText).setActionButtonListener(_actionClicked);
		_dialog = builder.create();
		// Applies a long-click listener that was set before initialize.
		if (list instanceof MultiRowList)
			((MultiRowList)list).setOnLongItemClicked(_longClickItem);
	}

	public boolean isInitialized()
	{
		return _dialog != null;
	}

	public void show()
	{
		_dialog.show();
		Window window = _dialog.getWindow();
		// Only a MultiRowList window gets a fixed height, set after show() and keeping the current
		// width: on a 2000 px tall display it becomes 1700 px.
		if (_listType == ComboBoxContentFactory.ListType.MultiRowList && window != null)
			window.setLayout(window.getAttributes().width,
					(int)(((View)_list).getResources().getDisplayMetrics().heightPixels * MultiRowListHeight));
	}

	public void close()
	{
		// Does nothing before initialize.
		if (_dialog != null)
			_dialog.dismiss();
	}

	public Dialog getDialog() { return _dialog; }

	public IListViewControl getList() { return _list; }

	public ComboBoxContentFactory.ListType getListType() { return _listType; }

	public String getContextText()
	{
		return _list instanceof ListWithCustomValue ? ((ListWithCustomValue)_list).getContextText() : null;
	}

	public void enableContextText(boolean enable)
	{
		if (_list instanceof ListWithCustomValue)
			((ListWithCustomValue)_list).setContextTextEnabled(enable);
	}

	/**
	 * Does nothing before initialize.
	 */
	public void enableAcion(boolean enable)
	{
		if (_dialog != null)
			_dialog.getBottomButtons().setActionButtonEnabled(enable);
	}

	public void enableClearButton(boolean enable)
	{
		if (_clearButton != null)
			_clearButton.setEnabled(enable);
	}

	public void setEnableClear(boolean enableClear)
	{
		_enableClear = enableClear;
		if (_clearButton != null)
			_clearButton.setVisibility(enableClear ? View.VISIBLE : View.GONE);
	}

	public void setOnActionClickListener(OnClickListener listener) { _actionClicked = listener; }

	public void setOnCancelClickListener(View.OnClickListener listener) { _cancelClicked = listener; }

	public void setOnClearClickListener(View.OnClickListener listener) { _clearClicked = listener; }

	public void setOnLongClickItemListener(OnItemClicked listener)
	{
		_longClickItem = listener;
		if (_list instanceof MultiRowList)
			((MultiRowList)_list).setOnLongItemClicked(listener);
	}

	public void setWindowIcon(Drawable icon)
	{
		_windowIcon = icon;
		if (_dialog != null)
			_dialog.setTitleIcon(icon);
	}

	/** Forgets the row chosen in confirmation mode, so that clicking it again selects it anew. */
	public void removeSelection()
	{
		// Resets only an AdapterView whose adapter is a ComboBoxAdapter, storing -1 as the last
		// selected position.
		if (_list instanceof AdapterView && ((AdapterView<?>)_list).getAdapter() instanceof ComboBoxAdapter)
			((ComboBoxAdapter)((AdapterView<?>)_list).getAdapter()).setLastSelectedItemPosition(-1);
	}

	public void reloadContentList()
	{
		if (_list != null)
			try
			{
				// Errors are handed to ExceptionHandler here, unlike refreshColumns, which lets
				// them reach the caller.
				_list.refreshColumns();
			}
			catch (Exception e)
			{
				ExceptionHandler.handleException(e);
			}
	}

	public Iterator<IColumnInfo> getColumnIterator()
	{
		// Returns an empty iterator, never null, when there is no list.
		return _list != null ? _list.getColumnIterator() : Collections.<IColumnInfo>emptyIterator();
	}

	public void refreshColumns() throws Exception
	{
		if (_list != null)
			_list.refreshColumns();
	}

	public void updateAvailableFilters()
	{
		if (_list != null)
			_list.updateAvailableFilters();
	}

	public void clear()
	{
		if (_list != null)
			_list.clear();
		// Also forgets the last chosen row; removeSelection runs even when there is no list.
		removeSelection();
	}

	public void setCustomValue(String value)
	{
		if (_list != null)
			_list.setCustomText(value);
	}
}
