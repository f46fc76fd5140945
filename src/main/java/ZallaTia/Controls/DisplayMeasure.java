package ZallaTia.Controls;

import android.content.res.Resources;

/** Converts lengths between dip and pixels with the density the application sets at start. */
public class DisplayMeasure
{
	private static final int TitleHeightDip = 48;
	private static DisplayMeasure _instance;

	private float _density = Resources.getSystem().getDisplayMetrics().density;

	public static synchronized DisplayMeasure getInstance()
	{
		if (_instance == null)
			_instance = new DisplayMeasure();
		return _instance;
	}

	public void initialize(float density)
	{
		if (density > 0)
			_density = density;
	}

	public float getDensity() { return _density; }

	/** dip to pixels, rounded. */
	public int scalePixelLength(int dip) { return (int)(dip * _density + 0.5f); }

	public float scalePixelLength(float dip) { return dip * _density; }

	/** dip to pixels, cut to whole pixels. */
	public int scaleDipLength(int dip) { return (int)(dip * _density); }

	/** Font size in sp for TextView.setTextSize, corrected by the density the application chose. */
	public float scaleDbFontSize(float size)
	{
		return size * _density / Resources.getSystem().getDisplayMetrics().density;
	}

	/** Font size in pixels for drawing with a Paint. */
	public float scaleFontSize(float size) { return size * _density; }

	public int getTitleHeight() { return scalePixelLength(TitleHeightDip); }
}
