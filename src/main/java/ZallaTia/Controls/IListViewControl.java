/*
 * Methods a combo box calls on the list it shows: layout and look setters with names matching
 * ListView and View, plus columns, data source, filters and custom text. refreshColumns and
 * setDataSource may throw any Exception, so callers must handle it.
 */
package ZallaTia.Controls;

import ZallaTia.Common.IColumnInfo;
import ZallaTia.DataSource.IDataSource;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.Iterator;

/** A list that a combo box shows as its content. */
public interface IListViewControl
{
	void setCacheColorHint(int color);
	void setBackgroundColor(int color);
	void setLayoutParams(ViewGroup.LayoutParams params);
	void setClickable(boolean clickable);
	void setDivider(Drawable divider);
	void setDividerHeight(int height);
	void setAdapter(ListAdapter adapter);
	void setTitle(String title);
	void refreshColumns() throws Exception;
	void clear();
	Iterator<IColumnInfo> getColumnIterator();
	void setCustomText(String text);
	void setDataSource(IDataSource dataSource) throws Exception;
	void updateAvailableFilters();
}
