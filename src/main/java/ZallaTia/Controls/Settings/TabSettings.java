/*
 * Top padding of tab pages, scaled by DisplayMeasure when loaded.
 */
package ZallaTia.Controls.Settings;

import ZallaTia.Controls.DisplayMeasure;

public class TabSettings
{
	public static final int TabPagesTopPadding = DisplayMeasure.getInstance().scalePixelLength(5);
}
