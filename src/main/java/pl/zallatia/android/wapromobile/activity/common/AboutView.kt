/*
 * Fills a centred vertical panel with the application icon and name chosen by variant, the version
 * line, an optional edition line, a clickable update-check text and two buttons that open licence
 * windows. Everything is added in init in display order through addText and addButton, which
 * append full-width rows. The update text is kept in label so outside code can handle its clicks,
 * since no click action is attached to it here.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.ApplicationVersion
import pl.zallatia.android.wapromobile.Configuration
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.Version
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType

/**
 * Content of the about window: product, version and edition, the update check [label] and the
 * licence texts.
 */
class AboutView(context: Context) : Panel(context) {
    /**
     * Holds the update-check text once init has run; the setter is private, so it does not change
     * afterwards.
     */
    var label: Label? = null
        private set

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        val padding = DisplayMeasure.getInstance().scalePixelLength(16)
        setPadding(padding, padding, padding, padding)
        val app = context.applicationContext as WaproMobileApplication
        // Each listed variant picks its own icon and name; any other variant falls back to
        // app_st_ico and app_name_inv.
        val (icon, name) = when (Variant.getVariant()) {
            ApplicationVariant.MobileTrader -> R.drawable.app_ico to R.string.app_name_mob
            ApplicationVariant.MobileStorekeeper -> R.drawable.app_mag_ico to R.string.app_name_mag
            ApplicationVariant.MobileStocktakingSoftlab -> R.drawable.app_soft_ico to R.string.app_name_soft
            else -> R.drawable.app_st_ico to R.string.app_name_inv
        }
        val size = DisplayMeasure.getInstance().scalePixelLength(120)
        addView(ImageView(context).apply { setImageResource(icon) }, LayoutParams(size, size))
        addText(resources.getString(name), Typeface.BOLD)
        // With no version name only the prefix text is shown.
        addText(resources.getString(R.string.Vers) + (Configuration.codeVersionName ?: ""), Typeface.NORMAL)
        // Demo takes precedence over the Start edition; when neither applies the edition is empty
        // and no line is added.
        val edition = when {
            app.isDemoVersion -> resources.getString(R.string.DemoVersionText)
            Version.getVersion() === ApplicationVersion.Start -> resources.getString(R.string.StartVersionText)
            else -> ""
        }
        if (edition.isNotEmpty()) addText(edition, Typeface.NORMAL)
        // The update text is made clickable and padded vertically by the same scaled padding used
        // around the panel.
        label = addText(UpdateText, Typeface.BOLD).apply { isClickable = true; setPadding(0, padding, 0, padding) }
        addButton(LicenceText) {
            // true opens the licence read-only, without the accept buttons
            val data = EntityData()
            // ReadOnly is put in the container data under the Licence window before that window is
            // started, so it finds the flag when it opens.
            data.setValue(Entity(EntityType.Parameter.value), "ReadOnly", true)
            app.addContainerData(WindowType.Licence.value, data)
            app.startActivity(WindowType.Licence)
        }
        addButton(OtherLicenceText) { app.startActivity(WindowType.OtherLicence) }
    }

    /**
     * Keeps the label's current typeface and only applies the style, then appends a full-width row
     * and returns the label for further setup.
     */
    private fun addText(text: String, style: Int): Label {
        val label = Label(context)
        label.text = text
        label.gravity = Gravity.CENTER_HORIZONTAL
        label.setTypeface(label.typeface, style)
        addView(label, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return label
    }

    /**
     * Appends a full-width grey button whose click runs action.
     */
    private fun addButton(text: String, action: () -> Unit) {
        val button = Button(context)
        button.setButtonStyle(ButtonStyle.Grey)
        button.setTextValue(text)
        button.setOnClickListener { action() }
        addView(button, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    companion object {
        private const val UpdateText = "Sprawdź dostępność aktualizacji"
        private const val LicenceText = "Umowa licencyjna"
        private const val OtherLicenceText = "Licencje innych składników"
    }
}
