/*
 * Image helpers: tinting, drawable-to-bitmap conversion, lookups by boxed Integer id, and a cache
 * reset.
 */
package ZallaTia.Common.Service.Binary;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Gives images (by id) to controls.
 */
public interface IBinaryService {

	Drawable setTint(Drawable drawable, int color);

	Bitmap drawableToBitmap(Drawable drawable);

	Drawable getDrawable(Integer id);

	Bitmap getBitmap(Integer id);

	void clearCache();
}
