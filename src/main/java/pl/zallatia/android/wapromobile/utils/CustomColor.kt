/*
 * Holds fixed color ints for window titles and chart series, built with Color.rgb so each one is
 * fully opaque. @JvmField exposes every value to Java callers as a static field with no getter.
 */
package pl.zallatia.android.wapromobile.utils

import android.graphics.Color

/**
 * Each value is computed once, when the object is first accessed.
 */
object CustomColor
{
	@JvmField
	val WindowTitleColor = Color.WHITE

	/**
	 * Series colors
	 */
	@JvmField
	val SeriesColorBlue = Color.rgb(88, 142, 200)
	@JvmField
	val SeriesColorSilver = Color.rgb(174, 174, 174)
	@JvmField
	val SeriesColorNavyBlue = Color.rgb(53, 67, 105)
	@JvmField
	val SeriesColorHoney = Color.rgb(237, 161, 23)
	@JvmField
	val SeriesColorRed = Color.rgb(192, 1, 0)
	@JvmField
	val SeriesColorOrange = Color.rgb(228, 99, 7)
	@JvmField
	val SeriesColorCinnabar = Color.rgb(208, 73, 0)
	@JvmField
	val SeriesColorGreen = Color.rgb(130, 180, 3)
	@JvmField
	val SeriesColorPink = Color.rgb(224, 74, 81)
	@JvmField
	val SeriesColorIndigo = Color.rgb(84, 41, 117)
	@JvmField
	val SeriesColorGrey = Color.rgb(102, 102, 102)
	@JvmField
	val SeriesColorMalachite = Color.rgb(4, 105, 100)
	@JvmField
	val SeriesColorCarmine = Color.rgb(138, 46, 78)
	@JvmField
	val SeriesColorYellow = Color.rgb(218, 165, 13)
	@JvmField
	val SeriesColorOlive = Color.rgb(98, 126, 38)
	@JvmField
	val SeriesColorSkyBlue = Color.rgb(0, 112, 192)
	@JvmField
	val SeriesColorTurquoise = Color.rgb(48, 128, 51)
	@JvmField
	val SeriesColorViolet = Color.rgb(119, 43, 154)
	@JvmField
	val SeriesColorSeaGreen = Color.rgb(49, 133, 155)
	// Same value as Color.BLACK: opaque, with all three channels at zero.
	@JvmField
	val SeriesColorBlack = Color.rgb(0, 0, 0)
}
