/*
 * The sizes are scaled through DisplayMeasure once, when the class is first loaded; the
 * description color is a fixed mid grey.
 */
package ZallaTia.Controls.PhotoEdit;

import ZallaTia.Controls.DisplayMeasure;

import android.graphics.Color;

/** Layout constants of the photo and survey rows. */
public class ViewSettings
{
	public static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(10);
	public static final int DescriptionColor = Color.rgb(102, 102, 102);
	public static final int ThumbnailSize = DisplayMeasure.getInstance().scalePixelLength(60);
}
