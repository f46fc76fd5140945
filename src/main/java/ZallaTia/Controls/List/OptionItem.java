package ZallaTia.Controls.List;

/** One option of an option list: its index, name and the counter shown beside it. */
public class OptionItem
{
	private final int _index;
	private final String _optionName;
	private int _optionCounter;

	public OptionItem(int index, String optionName)
	{
		_index = index;
		_optionName = optionName;
	}

	public int getIndex() { return _index; }

	public String getOptionName() { return _optionName; }

	public int getOptionCounter() { return _optionCounter; }

	public void setOptionCounter(int optionCounter) { _optionCounter = optionCounter; }
}
