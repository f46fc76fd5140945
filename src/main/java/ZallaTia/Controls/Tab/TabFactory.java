/*
 * Keeps tab pages keyed by title and gives the TabHost the page whose title matches the tab tag it
 * asks for.
 */
package ZallaTia.Controls.Tab;

import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Gives the TabHost the page added under each tab tag (the page title). */
public class TabFactory implements TabHost.TabContentFactory
{
	/**
	 * LinkedHashMap keeps the order of adding, so getPagesViews lists pages that way; re-adding a
	 * title replaces its page but keeps its place.
	 */
	private final Map<String, TabPage> _pages = new LinkedHashMap<>();

	public void addPage(String title, TabPage page)
	{
		_pages.put(title, page);
	}

	public void removePage(String title)
	{
		_pages.remove(title);
	}

	public void clear()
	{
		_pages.clear();
	}

	public List<View> getPagesViews()
	{
		return new ArrayList<View>(_pages.values());
	}

	@Override
	public View createTabContent(String tag)
	{
		// An unknown tag gives null.
		return _pages.get(tag);
	}
}
