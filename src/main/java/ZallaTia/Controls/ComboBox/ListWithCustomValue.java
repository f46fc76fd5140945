/*
 * Stacks a list view over a text box in a vertical layout and passes the list calls of
 * IListViewControl on to that list view, while free text goes through the text box. The text box
 * starts disabled until setContextTextEnabled turns it on; titles, column lists, data sources and
 * filters are left to others, so those calls do nothing here.
 */
package ZallaTia.Controls.ComboBox;

import ZallaTia.Common.IColumnInfo;
import ZallaTia.Controls.IListViewControl;
import ZallaTia.Controls.TextBox.OnTextChanged;
import ZallaTia.Controls.TextBox.TextBox;
import ZallaTia.DataSource.IDataSource;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Collections;
import java.util.Iterator;

/** Combo box list whose last row ("Inne") lets the user type a value into the text box below the list. */
public class ListWithCustomValue extends LinearLayout implements IListViewControl
{
	private final ListView _list;
	private final TextBox _textBox;

	public ListWithCustomValue(Context context)
	{
		super(context);
		setOrientation(VERTICAL);
		_list = new ListView(context);
		// Height 0 with weight 1 lets the list take all the height the text box leaves, so the
		// text box stays visible below it.
		addView(_list, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		_textBox = new TextBox(context);
		_textBox.setEnabled(false);
		addView(_textBox, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public void setContextTextChanged(OnTextChanged listener)
	{
		_textBox.setOnTextChanged(listener);
	}

	public String getContextText()
	{
		return _textBox.getTextValue();
	}

	/** The text box is editable only while the free-text row is chosen. */
	public void setContextTextEnabled(boolean enabled)
	{
		_textBox.setEnabled(enabled);
		// Focus is requested only when enabling, so turning the box off does not move focus.
		if (enabled)
			_textBox.requestFocus();
	}

	@Override
	public void setCacheColorHint(int color) { _list.setCacheColorHint(color); }

	@Override
	public void setDivider(Drawable divider) { _list.setDivider(divider); }

	@Override
	public void setDividerHeight(int height) { _list.setDividerHeight(height); }

	@Override
	public void setAdapter(ListAdapter adapter) { _list.setAdapter(adapter); }

	@Override
	public void setClickable(boolean clickable)
	{
		// The inner list is a child view and does not follow the layout's own clickable flag, so
		// it is disabled here to block row taps when clickable is false.
		super.setClickable(clickable);
		_list.setEnabled(clickable);
	}

	/** The dialog shows the title. */
	@Override
	public void setTitle(String title) { }

	@Override
	public void refreshColumns()
	{
		// Only a BaseAdapter can be told its data changed; any other adapter, or none, is left
		// alone.
		if (_list.getAdapter() instanceof BaseAdapter)
			((BaseAdapter)_list.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void clear() { _textBox.setText(""); }

	@Override
	public Iterator<IColumnInfo> getColumnIterator() { return Collections.emptyIterator(); }

	@Override
	public void setCustomText(String text) { _textBox.setText(text); }

	/** The rows come from the adapter set by ComboBoxContentFactory. */
	@Override
	public void setDataSource(IDataSource dataSource) { }

	@Override
	public void updateAvailableFilters() { }
}
