/*
 * Builds a vertical layout with a bold title and the message below it. It is padded on every side
 * by 16 dp converted to pixels, and the message gets the same gap above it.
 */
package pl.zallatia.android.wapromobile.activity.error

import android.content.Context
import android.graphics.Typeface
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Content of an error screen: the error title in bold with the message below it.
 */
class ErrorView(context: Context, title: String?, message: String?) : LinearLayout(context) {
    init {
        orientation = VERTICAL
        // The gap is 16 dp times the screen density; for example, a density of 2.625 gives 42 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        addView(TextView(context).apply {
            // A null title falls back to DefaultTitle, and a null message shows as empty.
            text = title ?: DefaultTitle
            setTypeface(typeface, Typeface.BOLD)
            textSize = 18f
        })
        addView(TextView(context).apply {
            text = message ?: ""
            setPadding(0, padding, 0, 0)
        })
    }

    companion object {
        private const val DefaultTitle = "Wystąpił błąd"
    }
}
