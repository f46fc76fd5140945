package pl.zallatia.android.wapromobile.activity

import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Label
import ZallaTia.Controls.Settings.ListColumnTypeSettings

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import pl.zallatia.android.wapromobile.R

/**
 * The body of the simple cards: the common header (icon and title) over caption/value rows, in a
 * scrolled page.
 */
object CardPage {

    /** Sets the scrolled page as the activity's content and returns the layout the rows go into. */
    @JvmStatic
    fun create(activity: BaseActivity, title: String?, iconId: Int): LinearLayout {
        val page = activity.layoutInflater.inflate(R.layout.scrolled_view, null)
        activity.setContentView(page)
        val layout = page.findViewById<LinearLayout>(R.id.LayoutId)!!!!
        val header = activity.layoutInflater.inflate(R.layout.card_header, layout, false)
        header.findViewById<ImageView>(R.id.imageView)!!.setImageResource(iconId)
        header.findViewById<Label>(R.id.titleLabel)!!.text = title ?: ""
        layout.addView(header)
        return layout
    }

    /** Clears the rows below the header. */
    @JvmStatic
    fun clear(layout: LinearLayout) {
        if (layout.childCount > 1) layout.removeViews(1, layout.childCount - 1)
    }

    @JvmStatic
    fun setTitle(layout: LinearLayout, title: String?) {
        layout.findViewById<Label>(R.id.titleLabel)?.text = title ?: ""
    }

    /** Adds a caption row and its value; an empty value adds nothing. */
    @JvmStatic
    fun addRow(layout: LinearLayout, caption: String, value: String?) {
        if (value.isNullOrEmpty()) return
        val padding = DisplayMeasure.getInstance().scalePixelLength(9)
        val captionLabel = Label(layout.context)
        captionLabel.setBackgroundColor(ListColumnTypeSettings.NameColumnBackgroundColor)
        captionLabel.setTextColor(ListColumnTypeSettings.NameColumnTextColor)
        captionLabel.setTypeface(null, Typeface.BOLD)
        captionLabel.setPadding(padding, padding / 2, padding, padding / 2)
        captionLabel.text = caption
        val valueLabel = Label(layout.context)
        valueLabel.setTextColor(Color.BLACK)
        valueLabel.setPadding(padding, padding, padding, padding)
        valueLabel.text = value
        for (view: View in arrayOf(captionLabel, valueLabel)) {
            view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layout.addView(view)
        }
    }
}
