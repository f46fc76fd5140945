/*
 * Paints the activity's action bar with a two-band background and replaces its content with a
 * custom view inflated from the actionbar layout, sized to the given height.
 */
package pl.zallatia.android.wapromobile.utils

import android.app.ActionBar
import android.app.Activity
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape

import pl.zallatia.android.wapromobile.R

object ActionBarCreator {

    private const val _titleBarStartGradientColor = -9929835
    private const val _titleBarEndGradientColor = -14861726
    private const val _titleBarColor = -16045483

    /**
     * Builds a vertical shader from 0 to titleBarHeight: stops 0, 0.5, 0.5, 1 blend the start
     * colour into the end colour over the top half, then switch at the midpoint to a solid
     * _titleBarColor for the bottom half, and CLAMP holds the edge colours beyond that range.
     */
    private fun getGradient(titleBarHeight: Int): ShapeDrawable {
        val colors = intArrayOf(_titleBarStartGradientColor, _titleBarEndGradientColor, _titleBarColor, _titleBarColor)
        val stops = floatArrayOf(0f, 0.5f, 0.5f, 1f)
        val gradient = LinearGradient(0f, 0f, 0f, titleBarHeight.toFloat(), colors, stops, Shader.TileMode.CLAMP)
        val shape = ShapeDrawable(RectShape())
        shape.paint.shader = gradient
        return shape
    }

    @JvmStatic
    fun create(activity: Activity, hight: Int) {
        val actionBar = activity.actionBar
        // Does nothing when the activity has no action bar or when it is hidden.
        if (actionBar != null)
            if (actionBar.isShowing) {
                actionBar.setBackgroundDrawable(getGradient(hight))
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE)
                // setDisplayOptions(int) replaces the whole option set, so after this call only
                // DISPLAY_SHOW_CUSTOM stays enabled.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
                actionBar.setCustomView(activity.layoutInflater.inflate(R.layout.actionbar, null),
                        ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, hight))
            }
    }
}
