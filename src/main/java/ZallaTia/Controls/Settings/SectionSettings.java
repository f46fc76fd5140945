package ZallaTia.Controls.Settings;

import ZallaTia.Controls.DisplayMeasure;

public class SectionSettings
{
	/** Height of a section header in pixels. */
	public static final int MinimumHeight = DisplayMeasure.getInstance().scalePixelLength(30);
}
