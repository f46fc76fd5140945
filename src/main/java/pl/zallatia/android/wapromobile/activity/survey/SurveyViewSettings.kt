/*
 * Holds shared layout and style constants for the survey views, in a class that extends
 * ViewSettings. The companion members are @JvmField properties and constants. Every pixel length
 * is scaled once through DisplayMeasure when the companion object is first initialised, so
 * DisplayMeasure must be usable before any of these fields is first read. Colours are packed ints
 * built with Color.rgb, which are always fully opaque.
 */
package pl.zallatia.android.wapromobile.activity.survey

import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.PhotoEdit.ViewSettings
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import pl.zallatia.android.wapromobile.R

open class SurveyViewSettings : ViewSettings() {

    companion object {
        /**
         * Limits for the text answer: visible lines and maximum character counts for the value and
         * the remarks.
         */
        const val MaxTextLines = 3
        const val MaxTextValueLength = 500
        /**
         * Field names that the mapping is bound to.
         */
        const val TextMapping = "TextValue"
        const val RemarksFieldMapping = "Remarks"
        const val RemarksMaxLength = 500
        const val RequirementText = "*"

        /**
         * These values are scaled once, at companion initialisation, so they don't follow later
         * changes to display metrics.
         */
        @JvmField val VerticalEntryPadding = DisplayMeasure.getInstance().scalePixelLength(8)
        @JvmField val ReqLabelPadding = DisplayMeasure.getInstance().scalePixelLength(7)
        @JvmField val TopPadding = DisplayMeasure.getInstance().scalePixelLength(17)
        @JvmField val BottomPadding = DisplayMeasure.getInstance().scalePixelLength(11)
        @JvmField val LeftPadding = DisplayMeasure.getInstance().scalePixelLength(5)

        @JvmField val TitleColor = Color.rgb(0, 0, 0)
        /**
         * The sizes are plain floats, with no unit conversion done here.
         */
        @JvmField val TitleSize = 14.7f

        @JvmField val BackgroundColor = Color.rgb(242, 243, 244)

        @JvmField val ActionIconResId = R.drawable.ico_more_horizontal

        @JvmField val DescriptionBackgroundColorBegin = Color.rgb(233, 242, 252)
        @JvmField val DescriptionBackgroundColorEnd = Color.rgb(218, 236, 255)

        @JvmField val RequirementTextSize = 12f
        @JvmField val InformationColor = Color.rgb(0, 0, 0)
        @JvmField val ErrorBackground = Color.rgb(255, 228, 229)
        @JvmField val VerticalTextValuePadding = DisplayMeasure.getInstance().scalePixelLength(5)

        @JvmField val ExpandablePanelPadding = DisplayMeasure.getInstance().scalePixelLength(2)
        @JvmField val GoToDescriptionColor = Color.rgb(102, 102, 102)
        @JvmField val GoToDescriptionSize = 12f
        @JvmField val GoToVerticalPadding = DisplayMeasure.getInstance().scalePixelLength(7)
        /**
         * A single drawable instance, shared by everything that reads this field, so any change
         * made to it through one view shows in all of them. The gradient runs top to bottom from
         * DescriptionBackgroundColorBegin to DescriptionBackgroundColorEnd.
         */
        @JvmField val DescriptionBackground: Drawable = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(DescriptionBackgroundColorBegin, DescriptionBackgroundColorEnd))
        @JvmField val ListIconPadding = DisplayMeasure.getInstance().scalePixelLength(4)
        @JvmField val MinRowHeight = DisplayMeasure.getInstance().scalePixelLength(37)
    }
}
