package ZallaTia.Common;

/** One setting of a column: the attribute id (ColumnAttributeType value) and its text value. */
public class ColumnAttribute
{
	private final int _attribute;
	private final String _value;

	public ColumnAttribute(int attribute, String value)
	{
		_attribute = attribute;
		_value = value;
	}

	public int getAttribute() { return _attribute; }

	public String getValue() { return _value; }
}
