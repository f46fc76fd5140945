/*
 * Immutable set of four int offsets, one per side; the final fields are set only by the
 * constructor, which takes them in the order left, top, right, bottom.
 */
package ZallaTia.Common.Layout;

public class OffsetValue
{
	private final int _left;
	private final int _top;
	private final int _right;
	private final int _bottom;

	public OffsetValue(int left, int top, int right, int bottom)
	{
		_left = left;
		_top = top;
		_right = right;
		_bottom = bottom;
	}

	public int getLeft() { return _left; }
	public int getTop() { return _top; }
	public int getRight() { return _right; }
	public int getBottom() { return _bottom; }
}
