/*
 * Ordered, growable list of column attributes that callers iterate or search by attribute id;
 * duplicate ids are kept.
 */
package ZallaTia.Common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ColumnAttributes implements Iterable<ColumnAttribute>
{
	private final List<ColumnAttribute> _attributes = new ArrayList<ColumnAttribute>();

	public void add(ColumnAttribute attribute) { _attributes.add(attribute); }

	/** The last attribute with the given id, or null. */
	public ColumnAttribute getAttribute(int attribute)
	{
		// The loop scans the whole list without stopping early, so when an id appears more than
		// once the later entry wins.
		ColumnAttribute result = null;
		for (ColumnAttribute a : _attributes)
			if (a.getAttribute() == attribute)
				result = a;
		return result;
	}

	public int length() { return _attributes.size(); }

	@Override
	public Iterator<ColumnAttribute> iterator() { return _attributes.iterator(); }
}
