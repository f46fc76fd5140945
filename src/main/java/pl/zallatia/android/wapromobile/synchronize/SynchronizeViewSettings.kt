/*
 * Holds the layout sizes, colours, text sizes and date format key that the synchronization view
 * uses.
 */
package pl.zallatia.android.wapromobile.synchronize

import ZallaTia.Controls.DisplayMeasure

import android.graphics.Color

object SynchronizeViewSettings {

    @JvmField
    val TOP_EMPTY_PANEL_HEIGHT: Int =
        DisplayMeasure.getInstance().scalePixelLength(30)

    @JvmField
    val SYNCH_BOTTOM_PANEL_HEIGHT: Int =
        DisplayMeasure.getInstance().scalePixelLength(180)

    @JvmField
    val ICON_TOP_PADDING: Int = DisplayMeasure.getInstance().scalePixelLength(17)

    @JvmField
    val BUTTON_WIDTH: Int = DisplayMeasure.getInstance().scalePixelLength(170)

    @JvmField
    val BUTTON_VERTICAL_PADDING: Int = DisplayMeasure.getInstance().scalePixelLength(10)

    @JvmField
    val TOP_PANEL_HORIZONTAL_PADDING: Int = DisplayMeasure.getInstance().scalePixelLength(1)

    @JvmField
    val BOTTOM_PANEL_VERTICAL_PADDING: Int = DisplayMeasure.getInstance().scalePixelLength(15)

    @JvmField
    val CONTENT_HORIZONTAL_PADDING: Int = DisplayMeasure.getInstance().scalePixelLength(15)

    @JvmField
    val PADDING: Int = DisplayMeasure.getInstance().scalePixelLength(5)

    /**
     * Both colours come from Color.rgb, which packs them as ints with full alpha.
     */
    @JvmField
    val REPLICATION_DATE_COLOR: Int = Color.rgb(128, 128, 185)

    @JvmField
    val REPLICATION_DATE_COLOR_AFTER: Int = Color.rgb(138, 172, 30)

    /**
     * Text sizes are compile-time float constants, and their unit depends on where the view
     * applies them.
     */
    const val TABLE_NAME_TEXT_SIZE: Float = 12F

    const val ERROR_MESSAGE_SIZE: Float = 15F

    const val REPLICATION_TEXT_SIZE: Float = 10F

    const val REPLICATION_DATE_TEXT_SIZE: Float = 29F

    const val DETAILS_TEXT_SIZE: Float = 15F

    const val REPLICATION_DATE_FORMAT: String = "DT"

    @JvmField
    val PROGRESS_BAR_HEIGHT: Int = DisplayMeasure.getInstance().scalePixelLength(45)

    @JvmField
    val PROGRESSBAR_TOP_PADDING: Int = DisplayMeasure.getInstance().scalePixelLength(10)
}
