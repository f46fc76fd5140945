/*
 * Shows the third-party components and their licences as one scrollable text, built from a fixed
 * list of name and licence pairs, above a back button that closes the window.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Controls.BackgroundFactory
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel

import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.BaseActivity

/**
 * Read-only list of the licences of the third-party components the application is built with.
 */
class OtherLicenceActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(TitleText)
        setDisplayHomeAsUpEnabled(true)

        val panel = Panel(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.setBackgroundDrawable(BackgroundFactory.createBackgroundDrawable(this, BackgroundStyle.Frame, 0))

        val text = Label(this)
        text.setTextColor(Color.BLACK)
        // Each component becomes its name line followed by its licence line, and a blank line
        // separates the entries.
        text.text = Components.joinToString("\n\n") { "${it.first}\n${it.second}" }
        val scroll = ScrollView(this)
        // Height 0 with weight 1 makes the text scroll within the space above the button, so the
        // back button stays visible.
        scroll.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f)
        scroll.addView(text)
        panel.addView(scroll)

        val backButton = Button(this)
        backButton.setButtonStyle(ButtonStyle.Navy)
        backButton.setText(resources.getString(R.string.BackBtnText))
        backButton.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // Both the back button and the up arrow enabled above leave this window.
        backButton.setOnClickListener { finish() }
        panel.addView(backButton)
        setContentView(panel)
    }

    companion object {
        private const val TitleText = "Licencje innych składników"
        private const val Apache = "Apache License 2.0"
        /**
         * Pairs of component name and licence text, shown in this order; several entries share the
         * Apache constant.
         */
        private val Components = listOf(
            "Android Jetpack (AndroidX), Material Components" to Apache,
            "Google Play Core (aktualizacje aplikacji)" to "Android Software Development Kit License",
            "Gson" to Apache,
            "ZXing, ZXing Android Embedded" to Apache,
            "ACRA" to Apache,
            "Conscrypt" to Apache,
            "JmDNS" to Apache,
            "Apache HttpCore" to Apache,
            "kXML 2" to "Licencja MIT",
            "JavaMail for Android" to "CDDL 1.1 / GPL 2.0 z wyjątkiem Classpath",
            "OpenPDF" to "LGPL 2.1 / MPL 2.0",
            "SQLite" to "Domena publiczna",
            "Czcionka Roboto" to Apache
        )
    }
}
