package pl.zallatia.android.wapromobile.charts

import android.graphics.Color
import pl.zallatia.android.wapromobile.utils.CustomColor

/**
 * Colours 0 to 19 come from the fixed series list; higher indices read the generated table.
 */
class PalletColorGenerator(collectionSize: Int) {
    companion object {
        private val seriesColors =
            intArrayOf(
                    CustomColor.SeriesColorSkyBlue, CustomColor.SeriesColorGreen,
                    CustomColor.SeriesColorHoney, CustomColor.SeriesColorRed,
                    CustomColor.SeriesColorViolet, CustomColor.SeriesColorNavyBlue,
                    CustomColor.SeriesColorGrey, CustomColor.SeriesColorSeaGreen,
                    CustomColor.SeriesColorCarmine, CustomColor.SeriesColorOrange,
                    CustomColor.SeriesColorPink, CustomColor.SeriesColorYellow,
                    CustomColor.SeriesColorOlive, CustomColor.SeriesColorBlue,
                    CustomColor.SeriesColorIndigo, CustomColor.SeriesColorTurquoise,
                    CustomColor.SeriesColorSilver, CustomColor.SeriesColorMalachite,
                    CustomColor.SeriesColorCinnabar, CustomColor.SeriesColorBlack
            )
        private const val MAX: Int = 236_000
        /**
         * Shared by all instances; each generator built for 20 or more elements refills it with
         * the same values.
         */
        private val tab: IntArray = IntArray(MAX)
    }

    private var _collectionSize: Int = if (collectionSize > MAX) MAX else collectionSize

    init {
        initializePallete()
    }

    /// <summary>
    /// Lets you initialize list of colors.
    /// </summary>
    private fun initializePallete() {
        if (_collectionSize > seriesColors.count() - 1)
            createUniqueColors()
    }

    /// <summary>
    /// Returns a color from this class palette.
    /// </summary>
    /// <returns>Color value</returns>
    fun getColor(element: Int): Int {
        if (element > seriesColors.count() - 1) {
            val el = if (element > MAX) MAX else element
            // Spreads indices over the 216,000 filled entries, e.g. size 30 gives step
            // 216000 / 32 = 6750, so element 25 reads entry 168750.
            val index: Int = (216_000 / (_collectionSize + 2)) * el
            return tab[index]
        }

        return seriesColors[element]
    }

    /// <summary>
    /// If User wants to get more than 20 different colors, then we must create them procedurally :)
    /// (0-255 is max value for one color.)
    /// </summary>
    private fun createUniqueColors() {
        val minStep = 16
        var index = 0
        var i = minStep
        var j: Int
        var k: Int

        // Each channel takes 16, 20 … 252, that is 60 levels, giving 60³ = 216,000 opaque colours
        // with blue varying fastest.
        while (i in minStep..254) {
            j = minStep
            while (j in minStep..254) {
                k = minStep
                while (k in minStep..254) {
                    val c: Int = Color.argb(255, i, j, k)
                    tab[index++] = c
                    k += 4
                }
                j += 4
            }
            i += 4
        }
    }
}
