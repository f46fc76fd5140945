/*
 * Builds a dialog for editing a document's header options: discount, discount mode, price form,
 * and, for ZamowienieOdb documents, automatic reservation and priority. It also shows the
 * document's net and gross worth. onCreate takes the Document from the application's container
 * data and records its starting values. It then builds controls that bind straight to the
 * document's properties and enables some of them by document state and type. Every change the
 * document reports refreshes the worth label. Cancel and back call revertOldValue, which writes
 * the recorded values back into the same document object, because the bindings have already
 * changed it in place.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Entity.OnValueChange
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IControl
import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Common.Validation.Binding
import ZallaTia.Controls.BackgroundFactory
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.Buttons.Bottom.AdditionalContentLocation
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.ComboBox.ComboBoxStyle
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Section
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.TextBox.Style

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatButton

import java.math.BigDecimal
import java.math.MathContext

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.ContainerDialogActivity
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentMath
import pl.zallatia.android.wapromobile.entity.document.DocumentPriority
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.document.HdrDiscountMode
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.sku.PriceForm
import pl.zallatia.android.wapromobile.utils.Cloner

class DocumentHeaderOptionsActivity : ContainerDialogActivity() {

    /**
     * Each control field stays null until setupUI creates it, and the two reservation combos stay
     * null unless the document is a ZamowienieOdb, so later code reaches them only through safe
     * calls.
     */
    private var _priceFormModeCombo: ComboBox? = null
    private var _discountModeCombo: ComboBox? = null
    private var _reservationCombo: ComboBox? = null
    private var _reservationPriorityCombo: ComboBox? = null
    private var _discountEdit: NumericTextBox? = null
    private var _worthLabel: Label? = null

    /**
     * The one Document shared with the caller through the application's container data; bound
     * controls write into it directly, and it stays null if no document was found.
     */
    private var _document: Document? = null
    /**
     * Snapshot of the header values taken in getOldValue before any control is bound;
     * revertOldValue uses it to undo edits.
     */
    private var _oldDiscount: BigDecimal? = null
    private var _oldDiscountMode: Int? = null
    private var _oldAutoReservation: Int? = null
    private var _oldPriority: Int? = null
    private var _oldPriceForm: Int? = null
    /**
     * True when the document's state was EntityState.New on opening; it decides whether the price
     * form can be edited, recorded and restored.
     */
    private var isNewDocument: Boolean = false

    /**
     * Registered on the document in getDocument, so every value change the document reports,
     * including writes from the bound controls, redraws the worth label.
     */
    private val _onValueChange = object : OnValueChange {
        override fun changed() {
            updateDocumentInfo()
        }
    }

    /**
     * Selects the whole discount text on a tap, since select-on-focus is turned off for this box
     * in setupUI.
     */
    private val _discountClickListener = View.OnClickListener {
            _discountEdit?.selectAll()
        }

    /**
     * Steps the discount down by one at DECIMAL128 precision, for example 2.5 becomes 1.5. An
     * empty box gives null, and null is written back as it is.
     */
    private val _decreaseDiscountListener = View.OnClickListener {
            try {
                if (_discountEdit != null) {
                    val value = _discountEdit!!.getBigDecimalValue()
                    _discountEdit!!.setBigDecimalValue(value?.subtract(BigDecimal.ONE, MathContext.DECIMAL128))
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

    /**
     * Mirror of the decrease listener: 2.5 becomes 3.5 and a null value stays null. Errors go to
     * ExceptionHandler, so a failed step does not close the dialog.
     */
    private val _increaseDiscountListener = View.OnClickListener {
            try {
                if (_discountEdit != null) {
                    val value = _discountEdit!!.getBigDecimalValue()
                    _discountEdit!!.setBigDecimalValue(value?.add(BigDecimal.ONE, MathContext.DECIMAL128))
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

    /**
     * Cancel only restores the recorded values; whatever the base class does with the cancel
     * button beyond this listener is left to it.
     */
    private val _cancelClickListener = View.OnClickListener {
            revertOldValue()
        }


    /**
     * Sets the title and button texts first, then runs the document-dependent steps inside one
     * try, so one exception stops the remaining steps and is passed to ExceptionHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(resources.getString(R.string.docHeaderTitle))
        setActionButtonText(resources.getString(R.string.save))
        setCancelButtonText(resources.getString(R.string.cancel))
        reorgButts(AdditionalContentLocation.Reverse)
        setCancelButtonListener(_cancelClickListener)

        // The order matters. The document must be loaded before setupUI creates bindings to it,
        // the combos must exist before enableControls, and _worthLabel must exist before
        // updateDocumentInfo fills it.
        try {
            getDocument()
            setupUI()
            enableControls()
            updateDocumentInfo()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    /**
     * Asks the container data for its first Document-type element, using a template entity as the
     * key. If there is no container data or no match, _document stays null and every later step
     * skips its work.
     */
    private fun getDocument() {
        val containerData =
            (application as WaproMobileApplication).getContainerData(WindowType.DocumentHeaderOptions.value) as EntityData?
        if (containerData is EntityData) {
            // A bare Entity carrying only the Document type value, which getFirstElement uses to
            // pick the matching element.
            val templateDocument = Entity(EntityType.Document.value)
            _document = containerData.getFirstElement(templateDocument) as Document?
            if (_document is Document) {
                val state = _document!!.getState()
                isNewDocument = state == EntityState.New
                // The snapshot is taken before the change listener is attached and before setupUI
                // binds any control, so it holds the values the document had on arrival.
                getOldValue()
                _document!!.setOnValueChange(_onValueChange)
            }
        }
    }

    /**
     * Copies each value with Cloner so the snapshot is separate from the document's own objects.
     */
    private fun getOldValue() {
        if (_document is Document) {
            _oldDiscount = Cloner.clone(_document!!.getDiscount())
            _oldDiscountMode = Cloner.clone(_document!!.getDiscountMode())
            _oldAutoReservation = Cloner.clone(_document!!.getAutoReservation())
            _oldPriority = Cloner.clone(_document!!.getPriority())
            // The price form is recorded only for new documents, because only new documents can
            // have it edited in enableControls and restored in revertOldValue.
            if (isNewDocument)
                _oldPriceForm = Cloner.clone(_document!!.getPriceForm())
        }
    }

    /**
     * Runs after setupUI. Price form is editable only on a new document that is not a Paragon; an
     * unknown (null) type counts as not a Paragon.
     */
    private fun enableControls() {
        if (_document is Document) {
            val type = _document!!.getType()
            val documentType = if (type == null) null else DocumentType.getType(type)
            val isParagonType = documentType == DocumentType.Paragon

            _priceFormModeCombo?.setEnabled(isNewDocument && !isParagonType)
            // Has an effect only for ZamowienieOdb documents, the only case in which setupUI
            // creates this combo.
            _reservationCombo?.setEnabled(true)
        }
    }

    /**
     * Builds ScrollView → vertical mainPanel → Sections in the order worth, discount, price form,
     * then reservation. Whether controls can be edited depends on the ChangeDiscountByHand
     * parameter here and on enableControls afterwards.
     */
    private fun setupUI() {
        // Assumes the base dialog's content view is a ScrollView; any other view type throws a
        // ClassCastException, which onCreate's handler catches.
        val scrollView = content as ScrollView
        scrollView.setPadding(0, 0, 0, 0)
        val mainPanel = LinearLayout(this)
        mainPanel.orientation = LinearLayout.VERTICAL
        mainPanel.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        mainPanel.setPadding(0, 0, 0, 0)
        scrollView.addView(mainPanel)

        val layoutParamsMatched =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Width and height come from the scaled companion getters (78 by 32 before scaling) and
        // are used only for the discount box.
        val layoutParamsWrapped = ViewGroup.LayoutParams(_editFieldWidth, _editFieldHeight)
        var section = Section(this)
        section.orientation = LinearLayout.VERTICAL
        section.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        section.setHeaderStyle(BackgroundStyle.WaproGray)
        section.setHeaderText(resources.getString(R.string.DHOSectionWorthName))
        mainPanel.addView(section)

        var panel = Panel(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        panel.setPadding(
            innerPanelLeftPadding,
            innerPanelLeftPadding,
            innerPanelLeftPadding,
            innerPanelLeftPadding
        )
        panel.setGravity(Gravity.CENTER_HORIZONTAL)
        section.addControl(panel, ControlLayoutInfo(0, null))

        // The yellow inner panel holds only _worthLabel, which updateDocumentInfo fills and
        // refills.
        var subPanel = Panel(this)
        subPanel.setOrientation(LinearLayout.VERTICAL)
        subPanel.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        subPanel.setBackground(
            BackgroundFactory.createBackgroundDrawable(
                this,
                BackgroundStyle.YellowBackground,
                0
            )
        )
        subPanel.setPadding(3, 3, 3, 3)
        panel.addControl(subPanel, ControlLayoutInfo(0, null))
        _worthLabel = Label(this)
        _worthLabel!!.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        _worthLabel!!.setGravity(Gravity.CENTER)
        subPanel.addView(_worthLabel)

        //Blokada edycji rabatu na dok
        val changeDiscountByHand =
            ParameterManager.getBoolean(ParameterType.ChangeDiscountByHand)
        // This section and its controls are built and bound even when the document type keeps the
        // section from being attached below.
        section = Section(this)
        section.setOrientation(LinearLayout.VERTICAL)
        section.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        section.setHeaderStyle(BackgroundStyle.WaproGray)
        section.setHeaderText(resources.getString(R.string.DHOSectionDiscountName))

        // A null document or type becomes 0, which falls outside 11..19, so the discount section
        // is shown. For example, type 15 hides it and type 10 shows it.
        val documentType: Int = _document?.getType() ?: 0
        //dokumenty typow 11-19 nie maja rabatu
        if (documentType < 11 || documentType > 19) {
            mainPanel.addView(section)
        }

        panel = Panel(this)
        panel.setOrientation(LinearLayout.VERTICAL)
        panel.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        panel.setGravity(Gravity.CENTER_HORIZONTAL)
        panel.setPadding(3, 3, 3, 10)
        section.addControl(panel, ControlLayoutInfo(0, null))

        subPanel = Panel(this)
        subPanel.setOrientation(LinearLayout.VERTICAL)
        subPanel.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        subPanel.setPadding(
            innerPanelLeftPadding,
            innerPanelTopPadding,
            innerPanelRightPadding,
            innerPanelBottomPadding
        )
        panel.addView(subPanel)
        var titleLabel = Label(this)
        titleLabel.setLayoutParams(layoutParamsMatched)
        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL)
        titleLabel.setText(resources.getString(R.string.DHODiscountLabel))
        titleLabel.setTextSize(DefaultLabelSize)
        titleLabel.setTextColor(DefaultLabelColor)
        subPanel.addView(titleLabel)

        val editPanel = Panel(this)
        editPanel.setOrientation(LinearLayout.HORIZONTAL)
        editPanel.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        editPanel.setPadding(1, 1, 1, 1)
        editPanel.setBackground(
            BackgroundFactory.createBackgroundDrawable(
                this,
                BackgroundStyle.Frame,
                0
            )
        )
        subPanel.addView(editPanel)

        // The minus button, the discount box and the plus button sit in one framed horizontal row.
        // All three take their enabled state from the ChangeDiscountByHand parameter.
        var button = AppCompatButton(this)
        button.setOnClickListener(_decreaseDiscountListener)
        button.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        button.setPadding(0, 0, 0, 0)
        button.setTextSize(20.5f)
        button.setText("-")
        button.setEnabled(changeDiscountByHand)
        editPanel.addView(button)

        _discountEdit = NumericTextBox(this)
        _discountEdit!!.setIsDecimal(true)
        _discountEdit!!.setGravity(Gravity.END or Gravity.CENTER_VERTICAL)
        _discountEdit!!.setStyle(Style.Mini)
        _discountEdit!!.setLayoutParams(layoutParamsWrapped)
        _discountEdit!!.setPadding(
            editLeftPadding,
            editTopPadding,
            editRightPadding,
            editBottomPadding
        )
        _discountEdit!!.setOnClickListener(_discountClickListener)
        // Turned off because _discountClickListener does the select-all on tap instead.
        _discountEdit!!.setSelectAllOnFocus(false)
        _discountEdit!!.setEnabled(changeDiscountByHand)
        // Ties the document's Discount property to the box's BigDecimalValue, so typed values and
        // the plus and minus steps reach the document, which then fires _onValueChange.
        val priceFormBinding =
            Binding(_document, _discountEdit as IControl, "Discount", "BigDecimalValue")
        _discountEdit!!.addBinding(priceFormBinding)
        editPanel.addView(_discountEdit)

        button = AppCompatButton(this)
        button.setOnClickListener(_increaseDiscountListener)
        button.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        button.setPadding(0, 0, 0, 0)
        button.setTextSize(20.5f)
        button.setText("+")
        button.setEnabled(changeDiscountByHand)
        editPanel.addView(button)

        subPanel = Panel(this)
        subPanel.setOrientation(LinearLayout.VERTICAL)
        subPanel.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        subPanel.setPadding(
            innerPanelLeftPadding,
            innerPanelTopPadding,
            innerPanelRightPadding,
            innerPanelBottomPadding
        )
        panel.addView(subPanel)

        titleLabel = Label(this)
        titleLabel.setLayoutParams(layoutParamsMatched)
        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL)
        titleLabel.setText(resources.getString(R.string.DHODiscountModeLabel))
        titleLabel.setTextSize(DefaultLabelSize)
        titleLabel.setTextColor(DefaultLabelColor)
        subPanel.addView(titleLabel)

        // Labels and values line up by index: the first label maps to the first HdrDiscountMode
        // value, and so on.
        val discountModeLabels = arrayOf<String>(
            resources.getString(R.string.DHOZmienNaWszystkichPozycjach),
            resources.getString(R.string.DHOZmienGdyObecnyZerowy),
            resources.getString(R.string.DHOKumulujZObecnym)
        )
        val cashDeskBookDiscountModeValues = arrayOf<Int?>(
            HdrDiscountMode.KZmienNaWszystkichPozycjach.value,
            HdrDiscountMode.KZmienGdyObecnyZerowy.value,
            HdrDiscountMode.KKumulujZObecnym.value
        )
        // No parent is passed, so the returned combo is added to subPanel by hand below. The combo
        // binds to the document's DiscountMode property.
        _discountModeCombo = WizardHelper.addComboBoxControl(
            this, null, 10,
            _document, "DiscountMode", resources.getString(R.string.DHODiscountModeLabel),
            discountModeLabels, cashDeskBookDiscountModeValues, true
        )
        _discountModeCombo?.setBackgroundStyle(ComboBoxStyle.Button)
        _discountModeCombo?.setEnableClear(false)
        _discountModeCombo?.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        // Unlike the price form combo, this combo is gated by the parameter and not by document
        // state.
        _discountModeCombo?.isEnabled = changeDiscountByHand
        subPanel.addView(_discountModeCombo)
        section = Section(this)
        section.setOrientation(LinearLayout.VERTICAL)
        section.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        section.setHeaderStyle(BackgroundStyle.WaproGray)
        section.setHeaderText(resources.getString(R.string.DHOSectionPriceFormName))
        mainPanel.addView(section)

        panel = Panel(this)
        panel.orientation = LinearLayout.VERTICAL
        panel.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        panel.setGravity(Gravity.CENTER_HORIZONTAL)
        panel.setPadding(3, 3, 3, 10)
        section.addControl(panel, ControlLayoutInfo(0, null))

        subPanel = Panel(this)
        subPanel.setOrientation(LinearLayout.VERTICAL)
        subPanel.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        subPanel.setPadding(
            innerPanelLeftPadding,
            innerPanelTopPadding,
            innerPanelRightPadding,
            innerPanelBottomPadding
        )
        panel.addView(subPanel)
        titleLabel = Label(this)
        titleLabel.setLayoutParams(layoutParamsMatched)
        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL)
        titleLabel.setText(resources.getString(R.string.DHOPriceFormLabel))
        titleLabel.setTextSize(DefaultLabelSize)
        titleLabel.setTextColor(DefaultLabelColor)
        subPanel.addView(titleLabel)

        val priceFormModeLabels = arrayOf<String>(
            resources.getString(R.string.DHONetText),
            resources.getString(R.string.DHOGrossText)
        )
        val priceFormModeValues = arrayOf<Int?>(
            PriceForm.KNetto.value,
            PriceForm.KBrutto.value
        )
        // Bound to PriceForm with the Net and Gross labels mapped to PriceForm.KNetto and KBrutto.
        // Its enabled state is set later, in enableControls.
        _priceFormModeCombo = WizardHelper.addComboBoxControl(
            this, null, 10,
            _document, "PriceForm", resources.getString(R.string.DHOPriceFormLabel),
            priceFormModeLabels, priceFormModeValues, true
        )
        _priceFormModeCombo?.setEnableClear(false)
        _priceFormModeCombo?.setBackgroundStyle(ComboBoxStyle.Button)
        _priceFormModeCombo?.setGravity(Gravity.CENTER_HORIZONTAL)
        _priceFormModeCombo?.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        subPanel.addView(_priceFormModeCombo)

        if (_document != null) {
            val type = _document!!.getType()
            val reservationDocumentType = DocumentType.ZamowienieOdb.value
            // The reservation section exists only for ZamowienieOdb; for every other type both
            // reservation combos stay null.
            if (type != null && type == reservationDocumentType) {
                section = Section(this)
                section.setOrientation(LinearLayout.VERTICAL)
                section.setLayoutParams(
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                )
                section.setHeaderStyle(BackgroundStyle.WaproGray)
                section.setHeaderText(resources.getString(R.string.DHOSectionReservationName))
                mainPanel.addView(section)

                panel = Panel(this)
                panel.orientation = LinearLayout.VERTICAL
                panel.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                panel.setGravity(Gravity.CENTER_HORIZONTAL)
                panel.setPadding(3, 3, 3, 10)
                section.addControl(panel, ControlLayoutInfo(0, null))

                val reservationModeLabels = arrayOf<String>(
                    resources.getString(R.string.DHOAutoreservationAutomatic),
                    resources.getString(R.string.DHOAutoreservationHand)
                )
                // Automatic maps to 1 and manual maps to 0, matched by index with
                // reservationModeLabels and stored in the document's AutoReservation property.
                val reservationModeValues = arrayOf<Int?>(
                    1,
                    0
                )
                // Here the panel is handed to WizardHelper instead, and neither reservation combo
                // is added with addView in this method.
                _reservationCombo = WizardHelper.addComboBoxControl(
                    this, panel, 11,
                    _document, "AutoReservation", resources.getString(
                        R.string.DHOAutoreservationLabel
                    ), reservationModeLabels, reservationModeValues, false
                )
                _reservationCombo?.setBackgroundStyle(ComboBoxStyle.Button)
                _reservationCombo?.setEnableClear(false)

                val priorityLabels = arrayOf<String>(
                    resources.getString(R.string.DHOPriorityBig),
                    resources.getString(R.string.DHOPriorityMedium),
                    resources.getString(R.string.DHOPriorityLow)
                )
                // High, medium and low map to the three DocumentPriority values by index and are
                // bound to the Priority property.
                val priorityValues = arrayOf<Int?>(
                    DocumentPriority.KPriorityHigh.value,
                    DocumentPriority.KPriorityMedium.value,
                    DocumentPriority.KPriorityLow.value
                )
                _reservationPriorityCombo = WizardHelper.addComboBoxControl(
                    this, panel, 12,
                    _document, "Priority", resources.getString(
                        R.string.DHOPriorityLabel
                    ), priorityLabels, priorityValues, false
                )
                _reservationPriorityCombo?.setBackgroundStyle(ComboBoxStyle.Button)
                _reservationPriorityCombo?.setEnableClear(false)
            }
        }
    }

    /**
     * Called once from onCreate and again on every document value change. It rebuilds the whole
     * label text from scratch, so no earlier spans carry over.
     */
    private fun updateDocumentInfo() {
        if (_document != null) {
            val labelStyle = -0x1000000
            val labelSize = 12.0f
            val style = 0
            val firstText =
                SpannableTextUtils.createFormatedText(
                    resources.getString(R.string.docAmountS),
                    labelStyle,
                    labelSize,
                    style
                )
            val secondText =
                SpannableTextUtils.createFormatedText(
                    resources.getString(R.string.nettoDS),
                    labelStyle,
                    labelSize,
                    style
                )
            // Net worth goes through DocumentMath.roundToText with 2 and true and is set in bold,
            // like the gross amount below. The captions and currency suffixes use the plain style.
            val thirdText = SpannableTextUtils.createFormatedText(
                DocumentMath.roundToText(_document!!.getWorthNet(), 2, true),
                labelStyle,
                labelSize, Typeface.BOLD
            )
            val fourthText =
                SpannableTextUtils.createFormatedText(" zł", labelStyle, labelSize, style)

            val fiveText =
                SpannableTextUtils.createFormatedText(
                    resources.getString(R.string.bruttoDS),
                    labelStyle,
                    labelSize,
                    style
                )
            val sixText = SpannableTextUtils.createFormatedText(
                DocumentMath.roundToText(_document!!.getWorthGross(), 2, true),
                labelStyle, labelSize, Typeface.BOLD
            )
            val sevenText =
                SpannableTextUtils.createFormatedText(" zł", labelStyle, labelSize, style)

            // The parts are appended in the order amount caption, net caption, net value,
            // currency, gross caption, gross value, currency.
            val builder = SpannableStringBuilder()
            builder.append(firstText)
            builder.append(secondText)
            builder.append(thirdText)
            builder.append(fourthText)
            builder.append(fiveText)
            builder.append(sixText)
            builder.append(sevenText)
            _worthLabel?.setTextValue(builder)
        }
    }

    /**
     * Puts back the values captured in getOldValue, undoing edits the bound controls have already
     * written into the shared document. Each field is written only when it differs, and apart from
     * the discount, a field whose captured value is null is left as it is.
     */
    private fun revertOldValue() {
        try {
            if (_document != null) {
                val discount = _document!!.getDiscount()
                // BigDecimal.compareTo ignores scale, so 5.0 against 5.00 counts as equal and
                // nothing is written. If either the current or the recorded discount is null, the
                // recorded value is always written back.
                if (discount == null || _oldDiscount?.let { discount.compareTo(it) } != 0) {
                    _document!!.setDiscount(_oldDiscount)
                }
                if (_oldDiscountMode != null) {
                    if (_document!!.getDiscountMode() != _oldDiscountMode!!) {
                        _document!!.setDiscountMode(_oldDiscountMode)
                    }
                }
                if (_oldAutoReservation != null) {
                    if (_document!!.getAutoReservation() != _oldAutoReservation!!) {
                        _document!!.setAutoReservation(_oldAutoReservation)
                    }
                }
                if (_oldPriority != null) {
                    if (_document!!.getPriority() != _oldPriority!!) {
                        _document!!.setPriority(_oldPriority)
                    }
                }
                // The price form is restored only for new documents, matching getOldValue, which
                // records it only in that case.
                if (isNewDocument) {
                    if (_oldPriceForm != null) {
                        if (_document!!.getPriceForm() != _oldPriceForm!!) {
                            _document!!.setPriceForm(_oldPriceForm)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Restores the values before the base class handles back, so the shared document is reverted
     * by the time the dialog closes.
     */
    override fun onBackPressed() {
        revertOldValue()
        super.onBackPressed()
    }

    /**
     * Each scaled size is a getter, so DisplayMeasure recalculates the pixel value on every read
     * instead of caching it.
     */
    companion object {
        private const val DefaultLabelSize = 12.0f
        private val DefaultLabelColor = Color.rgb(0x66, 0x66, 0x66)

        /**
         * Sizes are given in unscaled units and converted to pixels for the current display by
         * DisplayMeasure.scalePixelLength.
         */
        private val _editFieldWidth: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(78)

        private val _editFieldHeight: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(32)

        private val _buttonHeight: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(32)

        private val editLeftPadding: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(7)

        private val editTopPadding: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(7)

        private val editRightPadding: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(7)

        private val editBottomPadding: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(7)

        /**
         * The left and right inner padding use 8 units, the top 3 and the bottom 0.
         */
        private val innerPanelLeftPadding: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(8)

        private val innerPanelTopPadding: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(3)

        private val innerPanelRightPadding: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(8)

        private val innerPanelBottomPadding: Int
            get() = DisplayMeasure.getInstance().scalePixelLength(0)
    }

}
