package ZallaTia.Controls.Settings;

import ZallaTia.Controls.DisplayMeasure;

/** Look of the name column of two-column (name - value) lists. */
public class ListColumnTypeSettings
{
	public static final int NameColumnBackgroundColor = 0xFFF2F2F2;
	public static final int NameColumnTextColor = 0xFF666666;
	public static final int NameColumnPadding = DisplayMeasure.getInstance().scalePixelLength(5);
}
