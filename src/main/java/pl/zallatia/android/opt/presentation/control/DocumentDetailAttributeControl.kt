/*
 * Shows one attribute of a document detail as a vertical panel: a header holding the attribute
 * name, with a red superscript star when it is required, above an editing control picked from the
 * attribute's type. Each constructor stores the service, builds the header and control panel, and
 * only then writes the header text, since that text goes into the header object the build step
 * created. The two variants differ in header class, header background and the document flag that
 * reaches the text control. All editor views come from AttributeControlFactory, which gets the
 * same service instance.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.Header
import ZallaTia.Controls.HeaderAttrDoc
import ZallaTia.Controls.Panel
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import pl.zallatia.android.opt.domain.model.DocumentDetailAttributeService
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeType

class DocumentDetailAttributeControl : Panel {

    private var _sectionHeader: Header? = null

    private var _attrService:DocumentDetailAttributeService? = null
    private var _isDocument: Boolean = false
    //region Konstruktory

    constructor(context: Context, documentDetailAttributeService: DocumentDetailAttributeService) : super(context){
        _attrService = documentDetailAttributeService
        initialize(context)
        initializeAttributeHeader(documentDetailAttributeService.attribute)
    }

    /**
     * Builds the document variant, with a HeaderAttrDoc header on a white background; this path
     * always sets _isDocument to true.
     */
    constructor(context: Context, documentDetailAttributeService: DocumentDetailAttributeService, isDoc: Boolean ) : super(context){
        _attrService = documentDetailAttributeService
        _isDocument = true
        initializeDoc(context)
        initializeAttributeHeader(documentDetailAttributeService.attribute)
    }
    //endregion

    //region Inicjalizacja GUI

    private fun initializeMainPanel(context: Context):Panel{
        val mainPanel = Panel(context)
        mainPanel.orientation = LinearLayout.VERTICAL
        val panelParam = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        mainPanel.layoutParams = panelParam
        return mainPanel
    }

    /**
     * Does nothing for a null attribute. The header text is the name in normal style, then a space
     * and a red superscript asterisk when the attribute is required.
     */
    fun initializeAttributeHeader(attribute: Attribute?){
        if(attribute != null) {
            // A null required value counts as not required, and only the value 1 counts as
            // required.
            val isRequire:Boolean = if(attribute.required!= null) attribute.required == 1 else false
            val spannableStringBuilder = SpannableStringBuilder()

            val attrString = SpannableString(attribute.name)
            attrString.setSpan(StyleSpan(Typeface.NORMAL), 0, attrString.length, 0)
            spannableStringBuilder.append(attrString)

            if (isRequire) {
                val requireStar = SpannableTextUtils.createFormatedText("*", Color.RED, 12F, null)
                SpannableTextUtils.setupSuperscript(requireStar)
                spannableStringBuilder.append(' ')
                spannableStringBuilder.append(requireStar)
            }
            // This has no effect while _sectionHeader is null, so constructors must call
            // initialize or initializeDoc before this method.
            _sectionHeader?.let { it.setTextValue(spannableStringBuilder) }
        }
    }

    private fun initialize(context: Context){
        val mainPanel = initializeMainPanel(context)

        _sectionHeader = Header(context, false)
        _sectionHeader!!.setStyle(BackgroundStyle.WaproGray)
        _sectionHeader?.setEllipsize(TextUtils.TruncateAt.END)
        mainPanel.addView(_sectionHeader)

        createAttributeControl(mainPanel)

        addView(mainPanel)
    }

    private fun initializeDoc(context: Context){
        val mainPanel = initializeMainPanel(context)

        _sectionHeader = HeaderAttrDoc(context, false)
        _sectionHeader!!.setStyle(BackgroundStyle.WaproWhite)
        mainPanel.addView(_sectionHeader)

        createAttributeControl(mainPanel)

        addView(mainPanel)
    }

    private fun createAttributeControl(mainPanel: Panel) {
        val controlPanel = Panel(context)
        controlPanel.orientation = LinearLayout.VERTICAL
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        controlPanel.layoutParams = params

        addAttributeControl(controlPanel)

        mainPanel.addView(controlPanel)
    }

    /**
     * Picks one editor view for the attribute and adds it to parent; when no branch matches,
     * nothing is added.
     */
    private fun addAttributeControl(parent: Panel){

        // A missing attribute or type id is looked up as type 0.
        var type: AttributeType = AttributeType.getType(this._attrService?.attribute?.attributeTypeId ?: 0)
        var control : View? = null
        if (this._attrService?.attribute?.dictId != null)
        {
            // A dictId that parses to a positive integer forces a combo box whatever the stored
            // type, so "5" gives Choice. "0", a negative number or text that is not a number such
            // as "abc" parses to 0 or below and keeps the stored type.
            if (((this._attrService?.attribute?.dictId ?: "0").toIntOrNull() ?: 0) > 0)
                type = AttributeType.Choice
        }

        when(type){
            AttributeType.Choice -> control = initializeComboBoxControl()
            AttributeType.Date ->  control = initializeDateControl()
            AttributeType.Integer -> control = initializeNumericControl()
            AttributeType.Real -> control = initializeRealControl()
            AttributeType.Text -> {
                val listValues = _attrService?.attribute?.listValues
                // A non-empty listValues string is given to the combo box as its option source;
                // null or "" falls back to a free-text editor.
                if (listValues != null && listValues != "")
                    control = initializeComboBoxControl(listValues)
                else
                    control = initializeTextControl()
            }
            AttributeType.Hyperlink -> control = initializeTextControl()
            AttributeType.YesNo -> control = initializeYesNoControl()
            else -> {}
        }

        control?.let { parent.addView(control) }
    }

    /**
     * Each initialize* helper creates a new factory around _attrService. Both constructors set
     * _attrService before they build any controls, so the !! finds a value.
     */
    private fun initializeDateControl(): View{
        val attrControlFactory = AttributeControlFactory(context, _attrService!!)
        return attrControlFactory.createDateView()
    }

    private fun initializeYesNoControl(): View{
        val attrControlFactory = AttributeControlFactory(context, _attrService!!)
        return attrControlFactory.createYesNoView()
    }

    private fun initializeComboBoxControl(): View{

        val attrControlFactory = AttributeControlFactory(context, _attrService!!)
        return attrControlFactory.createComboBoxView()
    }

    private fun initializeComboBoxControl(optionsList: String): View{

        val attrControlFactory = AttributeControlFactory(context, _attrService!!)
        return attrControlFactory.createComboBoxView(optionsList)
    }

    private fun initializeTextControl(): View{

        val attrControlFactory = AttributeControlFactory(context, _attrService!!)
        // Only the text editor is told whether this is the document variant.
        attrControlFactory.setIsDocument(_isDocument)
        return attrControlFactory.createTextView()
    }

    private fun initializeNumericControl(): View{

        val attrControlFactory = AttributeControlFactory(context, _attrService!!)
        return attrControlFactory.createIntegerView()
    }

    private fun initializeRealControl(): View{

        val attrControlFactory = AttributeControlFactory(context, _attrService!!)
        return attrControlFactory.createRealView()
    }

    //endregion
}
