package ZallaTia.Common.Color;

import android.graphics.drawable.Drawable;

/** Colours of the library's theme. */
public class ColorManager
{
	public static int ColorPrimary = 0xFF1565C0;
	public static int ColorPrimaryDark = 0xFF0D47A1;
	public static final int BackgroundGrayColor = 0xFFEDEDED;
	public static final int BackgroundHeaderColor = 0xFFE0E0E0;
	public static final int BackgroundMarkedRowColor = 0xFFFFF3C4;
	public static final int FilterViewPrimaryColor = 0xFF1565C0;
	public static final int InfoColorText = 0xFF666666;
	public static final int GreenColor = 0xFF2E7D32;

	/** Tints the drawable with the colour and returns it (null stays null). */
	public static Drawable setTint(Drawable drawable, int color)
	{
		if (drawable != null)
			drawable.setTint(color);
		return drawable;
	}
}
