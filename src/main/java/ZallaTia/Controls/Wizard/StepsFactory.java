/*
 * Holds wizard steps keyed by index and gives the TabHost the step whose index is the tab tag.
 */
package ZallaTia.Controls.Wizard;

import android.view.View;
import android.widget.TabHost;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Gives the wizard's TabHost the step added under each tab tag (the step index). */
public class StepsFactory implements TabHost.TabContentFactory, Iterable<Step>
{
	/**
	 * TreeMap makes iteration run in ascending index order, whatever the order of adding.
	 */
	private final Map<Integer, Step> _steps = new TreeMap<>();

	public void addPage(int index, Step step)
	{
		_steps.put(index, step);
	}

	public void removePage(int index)
	{
		_steps.remove(index);
	}

	public void clear()
	{
		_steps.clear();
	}

	@Override
	public Iterator<Step> iterator()
	{
		return _steps.values().iterator();
	}

	@Override
	public View createTabContent(String tag)
	{
		// The tag must be a decimal integer, or Integer.valueOf throws; an index with no step
		// gives null.
		return _steps.get(Integer.valueOf(tag));
	}
}
