/*
 * Declares the list operations MultiRowList calls on its list part, so either list kind can sit
 * behind it: adapter, header and footer views, selection, and styling of selector, divider and
 * padding.
 */
package ZallaTia.Controls.List;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListAdapter;

/** The list part of a multi-row list: a scrolling ListView or a plain SimpleListView. */
public interface IListView
{
	void setAdapter(ListAdapter adapter);

	ListAdapter getCustomAdapter();

	void addHeaderView(View view);

	void addFooterView(View view);

	boolean removeHeaderView(View view);

	boolean removeFooterView(View view);

	/**
	 * MultiRowList adds this count to a row's index to get the list position in scrollToItemId.
	 */
	int getHeaderViewsCount();

	int getFooterViewsCount();

	void invalidateViews();

	void setSelection(int position);

	void setSelector(Drawable selector);

	void setChoiceMode(int choiceMode);

	void setDivider(Drawable divider);

	void setDividerHeight(int height);

	void setCacheColorHint(int color);

	void setPadding(int left, int top, int right, int bottom);
}
