/*
 * Compares items by getLength, so an item missing a date counts as zero length. Descending order
 * negates the result.
 */
package ZallaTia.Controls.Calendar.Items;

import java.util.Comparator;

/** Orders items by the length of their span. */
public class DisplayItemByLengthComparator implements Comparator<DisplayItem>
{
	private final boolean _ascending;

	public DisplayItemByLengthComparator(boolean ascending)
	{
		_ascending = ascending;
	}

	@Override
	public int compare(DisplayItem left, DisplayItem right)
	{
		int result = Long.compare(left.getLength(), right.getLength());
		return _ascending ? result : -result;
	}
}
