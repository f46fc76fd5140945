/*
 * Returns a mutable ARGB copy of the base with the overlay drawn over its bottom-right corner,
 * leaving the base itself untouched; if either bitmap is missing, the base is returned as is.
 */
package ZallaTia.Common.Bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Draws one bitmap over a copy of another.
 */
public class BitmapMerge {

	public enum Align {
		BottomRight
	}

	public static Bitmap merge(final Bitmap base, final Bitmap overlay, final Align align) {
		if (base == null || overlay == null)
			return base;
		final Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
		// Example: a 100x80 base with a 20x20 overlay draws the overlay at (80, 60).
		new Canvas(result).drawBitmap(overlay, result.getWidth() - overlay.getWidth(),
				result.getHeight() - overlay.getHeight(), null);
		return result;
	}
}
