/*
 * Gives each column attribute a fixed integer code, numbered 1 to 26 in declaration order, and
 * maps codes back to constants.
 */
package ZallaTia.Controls;

public enum ColumnAttributeType
{
	Weight(1), HorizontalGravity(2), VerticalGravity(3), TextColor(4), TextColorValueMapping(5), BackgroundColor(6),
	BackgroundColorValueMapping(7), TextSize(8), TextStyle(9), LineCount(10), MinLineCount(11), HideIfEmpty(12),
	LeftColumnPadding(13), RightColumnPadding(14), TopColumnPadding(15), BottomColumnPadding(16), SeparatorText(17),
	AutoLink(18), MaxTextLength(19), ColumnIsInIndex(20), ColumnHeaderTextColor(21), ColumnHeaderTextColorMapping(22),
	ColumnHeaderTextSize(23), ColumnHeaderTextStyle(24), ColumnEmptyValueText(25), ColumnFormatMapping(26);

	private final int _value;

	ColumnAttributeType(int value) { _value = value; }

	public int getValue() { return _value; }

	/**
	 * Searches values() linearly; an unknown code such as 0 or 27 returns null, so callers must
	 * check the result.
	 */
	public static ColumnAttributeType getType(int value)
	{
		for (ColumnAttributeType type : values())
			if (type._value == value)
				return type;
		return null;
	}
}
