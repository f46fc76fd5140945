/*
 * Builds a horizontal header row: an icon, a title block with a bold single-line name above a
 * two-line description, and an optional clickable icon at the end. The labels are created inside
 * build(), so setName and setDescription may be called only after build(), and they then act on
 * the labels from the latest build. Before any build the labels are null, and the non-null
 * assertions in the setters throw. The title block takes all width left over by the icons.
 */
package pl.zallatia.android.wapromobile.activity

import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.PhotoEdit.ViewSettings

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import pl.zallatia.android.wapromobile.activity.survey.SurveyViewSettings

class HeaderBuilder : IBuilder {
    private var _nameLabel: Label? = null
    private var _descriptionLabel: Label? = null
    private val _context: Context
    private val _resId: Int
    private val _additionalResId: Int?
    private val _additionalViewClicked: View.OnClickListener?;
    private val _additionalTag: Any?;

    /**
     * Header with no trailing icon, click listener or tag.
     */
    constructor(context: Context, resId: Int) : this(context, resId, null, null, null)

    constructor(context: Context, resId: Int, additionalResId: Int?, additionalViewClicked: View.OnClickListener?, additionalTag: Any?) {
        _context = context
        _resId = resId
        _additionalResId = additionalResId
        _additionalViewClicked = additionalViewClicked
        _additionalTag = additionalTag
    }

    /**
     * Views are added in order: icon, title block, then the optional icon. Because the title block
     * has weight 1, it pushes the optional icon to the right edge.
     */
    override fun build(): View {
        val mainPanel = Panel(_context)
        initializeMainPanel(mainPanel)

        val icon = ImageView(_context)
        initializeImage(icon, _resId)

        val panel = Panel(_context)
        initializeTilePanel(_context, panel)

        mainPanel.addView(icon);
        mainPanel.addView(panel);

        // The trailing icon is created only when a resource id is given. Its listener and tag may
        // be null, and the tag is stored on the icon view that the listener receives.
        if(_additionalResId != null) {
            val additionalIcon = ImageView(_context)
            initializeImage(additionalIcon, _additionalResId);
            additionalIcon.isClickable = true;
            additionalIcon.setOnClickListener(_additionalViewClicked);
            additionalIcon.tag = _additionalTag;

            mainPanel.addView(additionalIcon);
        }

        return mainPanel;
    }

    /**
     * Every icon is a square of 64 scaled through DisplayMeasure, with the same horizontal padding
     * on each side and none vertically.
     */
    private fun initializeImage(image: ImageView, resId: Int) {
        image.layoutParams = LinearLayout.LayoutParams(
                DisplayMeasure.getInstance().scalePixelLength(64),
                DisplayMeasure.getInstance().scalePixelLength(64))

        image.setImageResource(resId)

        image.setPadding(ViewSettings.HorizontalPadding, 0, ViewSettings.HorizontalPadding, 0)
    }

    fun setName(name: String) {
        _nameLabel!!.text = name;
    }

    /**
     * A null description hides the label with GONE, so the name alone is centred vertically. An
     * empty string keeps the label visible, taking up its two lines.
     */
    fun setDescription(description: String?) {
        val visible = description != null
        _descriptionLabel!!.text = description
        _descriptionLabel!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun initializeTilePanel(context: Context, titlePanel: Panel) {
        // Weight 1 gives this panel the width left after the icons are measured.
        titlePanel.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        titlePanel.orientation = LinearLayout.VERTICAL
        titlePanel.gravity = Gravity.CENTER_VERTICAL

        _nameLabel = Label(context)
        initializeTitleTitleNameLabel(context, _nameLabel!!)

        _descriptionLabel = Label(context)
        initializeTitleTitleDescriptionLabel(context, _descriptionLabel!!)

        titlePanel.addView(_nameLabel)
        titlePanel.addView(_descriptionLabel)
    }

    private fun initializeTitleTitleNameLabel(context: Context, label: Label) {
        label.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        label.setTextColor(SurveyViewSettings.TitleColor)
        label.setTypeface(Typeface.BOLD)
        label.setTextSize(SurveyViewSettings.TitleSize)

        // Long names stay on one line and end in an ellipsis.
        label.setSingleLine()
        label.ellipsize = TextUtils.TruncateAt.END
    }

    private fun initializeTitleTitleDescriptionLabel(context: Context, label: Label) {
        label.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        label.setTextColor(ViewSettings.DescriptionColor)
        label.setTextSize(12f)
        // Always takes up the height of exactly two lines, however short the text is.
        label.setLines(2)
    }

    private fun initializeMainPanel(mainPanel: Panel) {
        mainPanel.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        mainPanel.orientation = LinearLayout.HORIZONTAL
        // Only vertical padding is applied here; horizontal spacing comes from the icons' own
        // padding.
        mainPanel.setPadding(0, SurveyViewSettings.TopPadding, 0, SurveyViewSettings.BottomPadding)
        mainPanel.gravity = Gravity.CENTER_VERTICAL
    }
}
