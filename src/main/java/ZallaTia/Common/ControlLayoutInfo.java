package ZallaTia.Common;

/**
 * Where a control goes in its container: its order index and, for inner controls, the slot
 * (1 menu item, 2 business filter); a null slot means ordinary content.
 */
public class ControlLayoutInfo
{
	private final int _index;
	private final Integer _layoutPositionId;

	public ControlLayoutInfo(int index, Integer layoutPositionId)
	{
		_index = index;
		_layoutPositionId = layoutPositionId;
	}

	public int getIndex() { return _index; }

	public Integer getLayoutPositionId() { return _layoutPositionId; }
}
