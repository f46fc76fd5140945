/*
 * Compares start dates with null treated as smallest. Because the whole result is negated when
 * descending, null starts go first when ascending and last when descending.
 */
package ZallaTia.Controls.Calendar.Items;

import java.util.Comparator;
import java.util.Date;

/** Orders items by start date; items without one go first. */
public class DisplayItemByStartComparator implements Comparator<DisplayItem>
{
	private final boolean _ascending;

	public DisplayItemByStartComparator(boolean ascending)
	{
		_ascending = ascending;
	}

	@Override
	public int compare(DisplayItem left, DisplayItem right)
	{
		Date a = left.getStartDate();
		Date b = right.getStartDate();
		int result = a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
		return _ascending ? result : -result;
	}
}
