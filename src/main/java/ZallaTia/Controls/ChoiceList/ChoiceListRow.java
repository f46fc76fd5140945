package ZallaTia.Controls.ChoiceList;

/** One choice of a choice list: its id, the text shown, an optional value and whether it is chosen. */
public class ChoiceListRow
{
	private final int _id;
	private final String _displayValue;
	private final Object _value;
	private boolean _selected;

	public ChoiceListRow(int id, String displayValue)
	{
		this(id, displayValue, null);
	}

	public ChoiceListRow(int id, String displayValue, Object value)
	{
		_id = id;
		_displayValue = displayValue;
		_value = value;
	}

	public int getId() { return _id; }

	public String getDisplayValue() { return _displayValue; }

	public Object getValue() { return _value; }

	public boolean isSelected() { return _selected; }

	public void setSelected(boolean selected) { _selected = selected; }
}
