package ZallaTia.Common.Bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Scales bitmaps so that the longer side has the given size.
 */
public class BitmapResizer {

	public static Bitmap resize(final Bitmap bitmap, final int size) {
		if (bitmap == null)
			return null;
		final int width = bitmap.getWidth(), height = bitmap.getHeight();
		final float scale = (float) size / Math.max(width, height);
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)),
				Math.max(1, Math.round(height * scale)), true);
	}

	/**
	 * Reads the file with sub-sampling (to save memory) and scales it.
	 */
	public static Bitmap resize(final String path, final int size) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= size)
			sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return resize(BitmapFactory.decodeFile(path, options), size);
	}
}
