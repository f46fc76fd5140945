/*
 * Shows an error screen over a full-window background bitmap chosen by orientation, and styles the
 * window title bar. onCreate styles the title bar, writes the activity title into it, records the
 * orientation and applies the matching background. Each background is decoded and scaled to the
 * display once per instance, on first use, then reused when the orientation flips back. The
 * title-bar gradient is kept in the companion object, so it is built only once and then shared by
 * every instance.
 */
package pl.zallatia.android.wapromobile.activity

import ZallaTia.Common.FontManager

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.TextView

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.error.ErrorView
import pl.zallatia.android.wapromobile.utils.ActionBarCreator

/**
 * Error activity container
 */
abstract class BaseErrorActivity : Activity() {

    /**
     * Creates content view of this screen
     * @return generated error view
     */
    protected abstract fun createErrorView(): ErrorView

    /**
     * Cached landscape and portrait backgrounds; each stays null until changeBackground first
     * needs that orientation.
     */
    private var VerticalDrawable: Drawable? = null
    private var HorizontalDrawable: Drawable? = null
    /**
     * Orientation last applied, so onConfigurationChanged can tell a real rotation from other
     * configuration changes.
     */
    private var _lastOrientation: Int = 0;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createTitleBarBackground()

        setWindowTitle(title.toString());

        _lastOrientation = resources.configuration.orientation;
        changeBackground(_lastOrientation);
    }

    /**
     * Any orientation other than landscape, including undefined, gets the portrait bitmap.
     */
    private fun changeBackground(orientation: Int) {
        val drawable: Drawable?
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (HorizontalDrawable == null) {
                val bitmap = prepareBitmap(R.drawable.backgroundh)
                HorizontalDrawable = BitmapDrawable(bitmap)
            }
            drawable = HorizontalDrawable
        } else {
            if (VerticalDrawable == null) {
                val bitmap = prepareBitmap(R.drawable.backgroundv)
                VerticalDrawable = BitmapDrawable(bitmap)
            }
            drawable = VerticalDrawable
        }
        window.setBackgroundDrawable(drawable)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // The background is rebuilt only when the orientation differs from the last one recorded,
        // so changes such as locale or keyboard leave the current drawable in place.
        val currentOrientation = newConfig.orientation
        if (currentOrientation != _lastOrientation) {
            changeBackground(currentOrientation)
        }
        _lastOrientation = currentOrientation
    }

    /**
     * Sets title of window
     * @param title
     */
    fun setWindowTitle(title: String) {
        // With a visible action bar, the title goes into the left label of its custom view, and if
        // there is no custom view the title is not set at all. Only without a showing action bar
        // does it fall back to Activity.setTitle.
        val actionBar = actionBar
        if (actionBar != null && actionBar.isShowing) {
            val panel = actionBar.customView
            if (panel != null) {
                val label = panel.findViewById<View>(R.id.actionBarLeftTextView) as TextView
                label.text = title
            }
        } else {
            setTitle(title)
        }
    }

    /**
     * Four stops at 0, 0.5, 0.5 and 1 give a blend from the start colour to the end colour over
     * the top half, a hard edge at the midpoint, and a solid bottom half. For example, at height
     * 48 the blend covers 0 to 24 px and rows 24 to 48 are solid.
     */
    private fun getGradient(gradientHeight: Int): ShapeDrawable {
        val colors = intArrayOf(_titleBarStartGradientColor, _titleBarEndGradientColor, _titleBarColor, _titleBarColor)
        val positions = floatArrayOf(0.0f, 0.5f, 0.5f, 1.0f)

        val shader = LinearGradient(
                0.0f,
                0.0f,
                0.0f,
                gradientHeight.toFloat(),
                colors,
                positions,
                Shader.TileMode.CLAMP
        )

        val shape = ShapeDrawable(RectShape())

        shape.paint.shader = shader

        return shape
    }

    private fun createTitleBarBackground() {
        // The standard title view exists only when the window has a classic title bar; otherwise
        // an action bar is built instead.
        val windowTitle = window.findViewById<View>(android.R.id.title)

        if (windowTitle != null) {
            val labelWindowTitle = windowTitle as TextView

            labelWindowTitle.typeface = FontManager.getInstance().boldFont
            labelWindowTitle.textSize = TitleBarTextFontSize

            val titleBarView = labelWindowTitle.parent

            if (titleBarView is View) {
                val parentView = titleBarView

                // Posted because the parent has no measured height until layout runs, and the
                // gradient needs that height. Only the first height seen ever builds it.
                parentView.post {
                    if (_titleBarBackground == null) {
                        _titleBarBackground = getGradient(parentView.height)
                    }

                    parentView.setBackgroundDrawable(_titleBarBackground)
                }
            }
        } else {
            ActionBarCreator.create(this, 40)
        }
    }

    /**
     * The bitmap is stretched to exactly the display's pixel width and height, and the aspect
     * ratio is not kept. A 480x800 screen gets a 480x800 bitmap whatever the source size, with
     * filtering on.
     */
    private fun prepareBitmap(bitmapResID: Int): Bitmap {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        val bitmap = BitmapFactory.decodeResource(resources, bitmapResID)
        return Bitmap.createScaledBitmap(bitmap, metrics.widthPixels, metrics.heightPixels, true)
    }

    companion object {
        /**
         * Shared by all instances and subclasses, so later screens reuse the gradient sized for
         * the first title bar measured.
         */
        private var _titleBarBackground: ShapeDrawable? = null

        private const val _titleBarStartGradientColor = -9929835
        private const val _titleBarEndGradientColor = -14861726
        private const val _titleBarColor = -16045483
        private const val TitleBarTextFontSize = 14.0f
    }

}
