/*
 * Shows a licence agreement in a scrolling framed panel, with an accept/back button bar docked at
 * the bottom of the screen. onCreate builds the whole view tree and calls addStandardButton for
 * the bar; the bar's id _BUTTONS_ID is what keeps the text panel above it. The agreement checkbox
 * enables the accept button. The telemetry checkbox writes its state and a timestamp to the app
 * preferences. Accept finishes with RESULT_OK and a "nextStep" extra, while back finishes with
 * RESULT_CANCELED. When stored container data for the licence window holds true, the checkboxes
 * and buttons are left out, so the text is shown read-only.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Controls.BackgroundFactory
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView

import java.text.SimpleDateFormat
import java.util.Date

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType

class LicenceActivity : BaseActivity() {

    /**
     * Created only in addStandardButton, so it stays null whenever the button bar is not built.
     */
    private var _acceptButton: ZallaTia.Controls.Buttons.Button? = null
    private val textColor: Int = Color.BLACK

    /**
     * Accepting is only possible while the agreement box is ticked; unticking it disables the
     * accept button again.
     */
    private val onClickChecbox = CompoundButton.OnCheckedChangeListener{ _, isChecked ->    _acceptButton!!.isEnabled=isChecked }

    /**
     * Saved on every toggle, so only the latest choice remains; for example, unticking stores
     * "false", five spaces, then the current timestamp.
     */
    private val onClickChecboxTele = CompoundButton.OnCheckedChangeListener{ _, isChecked ->
        val application= Application.getInstance().getApplication()
        application.appConfigurationPrefs.setValue("IsAgreementTelemetry",  isChecked.toString()+"     "+getDateTime())
    }

    /**
     * Pattern uses a 24-hour clock with zero-padded fields, formatted in the device's default
     * locale and time zone.
     */
    private fun getDateTime(): String {
        return SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(
            Date()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // All visible texts come from string resources, so they follow the device language.
        val dictionary = resources
        setWindowTitle(dictionary.getString(R.string.title))
        setDisplayHomeAsUpEnabled(true)

        // The activity itself is the context for every control built here.
        val context : Context = this

        var layout : RelativeLayout = RelativeLayout(context)
        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)

        var containerPanel : Panel = Panel(context)
        // 1 is LinearLayout.VERTICAL, so the scroll view and the checkboxes stack top to bottom.
        containerPanel.setOrientation(1)
        containerPanel.setBackgroundDrawable(BackgroundFactory.createBackgroundDrawable(context, BackgroundStyle.Frame, 0))
        val rParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT)
        // Anchors the panel's bottom edge to the button bar's top edge so the bar never covers the
        // agreement text.
        rParam.addRule(RelativeLayout.ABOVE,_BUTTONS_ID)
        containerPanel.layoutParams = rParam

        var licenceTxtField : Label = Label(context)
        licenceTxtField.setTextColor(textColor)
        licenceTxtField.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT)

        // Builds the text from three resource parts: the shared first part, then two parts chosen
        // by application variant.
        if(Variant.getVariant() == ApplicationVariant.MobileTrader) {
            licenceTxtField.text = dictionary.getString(R.string.UMOWA_LICENCYJNA_NEW) + dictionary.getString(R.string.UMOWA_LICENCYJNA_OLD2) + dictionary.getString(
                R.string.UMOWA_LICENCYJNA_OLD3)
        }
        else {
            licenceTxtField.text = dictionary.getString(R.string.UMOWA_LICENCYJNA_NEW) + dictionary.getString(R.string.UMOWA_LICENCYJNA_NEW2) + dictionary.getString(
                R.string.UMOWA_LICENCYJNA_NEW3)
        }

        // Every occurrence of the literal placeholder is replaced with a name chosen by variant;
        // for the stocktaking variant that maps to the same literal, the text stays unchanged.
        licenceTxtField.text = licenceTxtField.text.toString().replace("Mobile ST",
            if(Variant.getVariant() == ApplicationVariant.MobileStorekeeper){
                "Mobile Mag"
            }
            else if(Variant.getVariant() == ApplicationVariant.MobileStocktakingBest) {
                "Mobile ST"
            } else if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab) {
                "Softlab ST"
            }
            else{
                "Mobile"
            }

        )

        // Agreement checkbox, which gates the accept button through onClickChecbox.
        val licenceCheckbox = CheckBox(context)
        val licenceCheckboxText = SpannableString(getResources().getString(R.string.CHECKBOX_TEXT))
        // The span covers the whole label from 0 to its length, with no flags, so the entire text
        // is bold italic.
        licenceCheckboxText.setSpan(StyleSpan(Typeface.BOLD_ITALIC), 0, licenceCheckboxText.length, 0)
        licenceCheckbox.text = licenceCheckboxText
        licenceCheckbox.setTextSize(12f)
        licenceCheckbox.setTextColor(textColor)
        licenceCheckbox.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        licenceCheckbox.setOnCheckedChangeListener(onClickChecbox)

        // Telemetry consent checkbox; ticking it does not affect whether the agreement can be
        // accepted.
        val licenceCheckboxTelemetry = CheckBox(context)
        val licenceCheckboxTextTele = SpannableString(resources.getString(R.string.CHECKBOX_TEXT_TELE))
        licenceCheckboxTextTele.setSpan(StyleSpan(Typeface.BOLD_ITALIC), 0, licenceCheckboxTextTele.length, 0)
        licenceCheckboxTelemetry.text = licenceCheckboxTextTele
        licenceCheckboxTelemetry.setTextSize(12f)
        licenceCheckboxTelemetry.setTextColor(textColor)
        licenceCheckboxTelemetry.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        licenceCheckboxTelemetry.setOnCheckedChangeListener(onClickChecboxTele)

        var containerScrollView : ScrollView = ScrollView(context)
        // A weight of 1 lets the scroll view take all panel height left after the checkboxes, so
        // long text scrolls instead of pushing the checkboxes off screen.
        containerScrollView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT,1.0f)



        containerScrollView.addView(licenceTxtField)
        containerPanel.addView(containerScrollView)

        // Defaults to showing the interactive form; only a stored Boolean true switches it to the
        // read-only view.
        var notAccepted = false
        val app = application as WaproMobileApplication
        // Container data is read for the licence window type; a null value, null entity or null
        // first value all keep the form interactive.
        val value = app.getContainerData(WindowType.Licence.value)
        if(value != null)
        {
            val entityData = value as EntityData?
            var data : Boolean? = entityData?.firstDataValue as Boolean?
            if(data != null)
            {
                if(data.equals(true))
                {
                    notAccepted = data
                }
            }
        }
        // Checkboxes are added after the scroll view, so they appear below the text and above the
        // button bar.
        if(notAccepted.equals(false))
        {
            containerPanel.addView(licenceCheckbox)
            containerPanel.addView(licenceCheckboxTelemetry)
            // If building the bar throws, the error goes to ExceptionHandler and the screen is
            // still shown, just without the bar.
            try {
                layout.addView(addStandardButton())
            } catch (e: LibraryException) {
                ExceptionHandler.handleException(e)
            }
        }

        layout.addView(containerPanel)
        setContentView(layout)
    }

    @Throws(LibraryException::class)
    private fun addStandardButton(): View {

        // Returns a full-width LinearLayout pinned to the bottom of the RelativeLayout, holding
        // the back and accept buttons side by side.
        val context : Context = this
        val mainPanel : Panel = Panel(context)
        mainPanel.orientation = LinearLayout.HORIZONTAL
        // Top padding of 10 separates the buttons from the panel's frame above them.
        mainPanel.setPadding(3, 10, 3, 0)
        mainPanel.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        mainPanel.gravity=Gravity.BOTTOM

        this._acceptButton = Button(context)
        this._acceptButton!!.setButtonStyle(ButtonStyle.Navy)
        this._acceptButton!!.setText(this.resources.getString(R.string.AcceptBtnText))
        // Starts disabled; only ticking the agreement checkbox enables it.
        this._acceptButton!!.isEnabled=false
        // Equal 0.5 weights give each button half of the bar's width.
        val buttonLayoutParam : LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            0.5.toFloat()
        )
        _acceptButton!!.layoutParams = buttonLayoutParam
        _acceptButton!!.setOnClickListener(_onAcceptBtnClickListener)

        val backButton : Button =  Button(context)
        backButton.setButtonStyle(ButtonStyle.Navy)
        backButton.setText(resources.getString(R.string.BackBtnText))
        val backButtonLayoutParam : LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            0.5.toFloat()
        )
        backButton.layoutParams = backButtonLayoutParam
        backButton.setOnClickListener(_onBackBtnClickListener)

        // Back is added first and accept second, so accept sits on the right.
        mainPanel.addControl(backButton, ControlLayoutInfo(0, null))
        mainPanel.addControl(this._acceptButton!!, ControlLayoutInfo(1, null))

        var layout : LinearLayout = LinearLayout(context)
        var param : RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT)
        param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        param.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layout.layoutParams = param
        // This id must match the ABOVE rule set on the text panel in onCreate; otherwise the panel
        // would no longer be placed above the bar.
        layout.id = _BUTTONS_ID
        layout.addView(mainPanel)
        return layout
    }

    /**
     * OnClickListener dla przycisku "Powrót"
     */
    private val _onBackBtnClickListener: View.OnClickListener = View.OnClickListener {
        //Ustawienie oraz zwrócenie wyniku braku akceptacji umowy
        setResult(RESULT_CANCELED)
        //Zakończenie aktywności
        finish()
    }

    /**
     * OnClickListener dla przycisku "Akceptuję"
     */
    private val _onAcceptBtnClickListener: View.OnClickListener = View.OnClickListener {
        //Ustawienie oraz zwrócenie wyniku akceptacji umowy
        val intent = Intent()
        // The caller can read "nextStep" from the result intent to continue its flow; back returns
        // no intent.
        intent.putExtra("nextStep", true)
        setResult(RESULT_OK, intent)
        //Zakończenie aktywności
        finish()
    }

    companion object {
        /**
         * A fixed view id, unique among the children of the root RelativeLayout, used to link the
         * panel and the button bar.
         */
        private const val _BUTTONS_ID : Int = 11
    }
}
