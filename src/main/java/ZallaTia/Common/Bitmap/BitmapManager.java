/*
 * Decodes bitmaps from byte arrays, files and app resources, and encodes bitmaps back to bytes.
 * initialize must run first, because it stores the Resources and densities that the resource
 * methods read; getResourceDrawable on a null Resources throws. Resource bitmaps are returned
 * either at the device density, for merging, or rescaled by the ratio of target density to device
 * density.
 */
package ZallaTia.Common.Bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * Loads bitmaps from bytes, files and resources at the application's (possibly corrected) density.
 */
public class BitmapManager {

	private static final BitmapManager _instance = new BitmapManager();

	private Resources _resources;
	private int _densityDpi;
	private int _originalDensityDpi;
	/**
	 * Defaults to 1, so before initialize the fallback drawable size in decodeResource is 24
	 * pixels.
	 */
	private float _density = 1f;

	public static BitmapManager getInstance() {
		return _instance;
	}

	/**
	 * @param densityDpi target density (corrected for tablets), originalDensityDpi the device's density
	 */
	public void initialize(final int densityDpi, final Resources resources, final float density,
			final int originalDensityDpi) {
		_densityDpi = densityDpi;
		_resources = resources;
		_density = density;
		_originalDensityDpi = originalDensityDpi;
	}

	public Bitmap loadThumbnail(final byte[] data, final BitmapFactory.Options options) {
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	public Bitmap loadBitmap(final String path) {
		return path == null ? null : BitmapFactory.decodeFile(path);
	}

	/**
	 * Resource bitmap scaled to the application's density.
	 */
	public Bitmap getResourceBitmap(final int resId) {
		final Bitmap bitmap = decodeResource(resId);
		// Returns the bitmap unchanged when decoding gave nothing, when the device density is 0
		// (which would divide by zero below) or when both densities already match.
		if (bitmap == null || _originalDensityDpi == 0 || _densityDpi == _originalDensityDpi)
			return bitmap;
		// Example: a target of 320 over a device density of 240 gives 1.333, so a 48x48 icon
		// becomes 64x64; Math.max keeps each side at least 1 pixel.
		final float scale = (float) _densityDpi / _originalDensityDpi;
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
	}

	/**
	 * Resource bitmap at the device's density, to draw over other bitmaps.
	 */
	public Bitmap getResourceBitmapForMerge(final int resId) {
		return decodeResource(resId);
	}

	public Drawable getResourceDrawable(final int resId) {
		return _resources.getDrawable(resId, null);
	}

	public byte[] getByteArray(final Bitmap bitmap, final Bitmap.CompressFormat format) {
		if (bitmap == null)
			return null;
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 is the highest setting for lossy formats; lossless formats such as PNG
		// ignore it.
		bitmap.compress(format, 100, stream);
		return stream.toByteArray();
	}

	private Bitmap decodeResource(final int resId) {
		final Bitmap bitmap = BitmapFactory.decodeResource(_resources, resId);
		// When the resource cannot be decoded as a raster image, it is loaded as a Drawable and
		// drawn onto a new ARGB bitmap instead.
		if (bitmap != null)
			return bitmap;
		final Drawable drawable = _resources.getDrawable(resId, null);
		// Drawables without an intrinsic size get 24 dp converted to pixels; at density 2 that is
		// 48x48.
		final int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.round(24 * _density);
		final int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.round(24 * _density);
		final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(result));
		return result;
	}
}
