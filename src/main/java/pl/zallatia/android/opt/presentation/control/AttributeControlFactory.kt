/*
 * Builds Android input controls for one attribute held by a DocumentDetailAttributeService. The
 * controls are decimal and integer number boxes, multi-line text, a yes/no checkbox, a date picker
 * and two kinds of combo box. Each create method configures its control, narrows input with a
 * filter derived from the attribute's mask, binds the control to the attribute value through
 * createBinding, seeds it from getValue and wraps it in createViewFrame. setIsDocument changes
 * only the frame padding, so it must be called before a create method to take effect. Attribute
 * properties are read from the service again on each access.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IControl
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.TimeDateFormat
import ZallaTia.Common.Validation.Binding
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.ComboBox.ComboBoxContentFactory
import ZallaTia.Controls.DateTime.DateTimePicker
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.TextBox.TextBox
import ZallaTia.Data.Data
import ZallaTia.Data.DataColumn
import ZallaTia.Data.DataColumnCollection
import ZallaTia.Data.DataTable
import ZallaTia.DataSource.DataSource

import android.content.Context
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout

import java.text.SimpleDateFormat
import java.util.regex.Pattern

import pl.zallatia.android.opt.domain.model.DocumentDetailAttributeService
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.attributes.Attribute
import pl.zallatia.android.wapromobile.entity.attributes.AttributeDetail
import pl.zallatia.android.wapromobile.repository.attributes.AttributeDetailRepository

/**
 * One factory is tied to a single attribute service, and the controls it binds or seeds read and
 * write that service's attributeValue.
 */
class AttributeControlFactory(private val _context: Context,
                              private val _documentDetailAttributeModel: DocumentDetailAttributeService) {

    /**
     * Selects the tighter document padding in createViewFrame; it stays false until setIsDocument
     * is called.
     */
    private var _isDocument: Boolean = false

    /**
     * Holds the last checkbox made by createYesNoView; each call replaces it.
     */
    private var checkBox: CheckBox? = null

    /**
     * Writes "1" when checked and "0" when cleared into the attribute value, the same codes
     * createYesNoView reads back. A failing write is only printed, and the check state stays
     * changed.
     */
    private val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        val attributeValue = _documentDetailAttributeModel.attributeValue
        try {
            attributeValue.value = if (isChecked) "1" else "0"
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    fun setIsDocument(value: Boolean) {
        _isDocument = value
    }

    /**
     * Prefers the stored value, then the attribute's default, else null. A stored empty string is
     * returned as is, so the default is skipped and callers treat it as no value.
     */
    private fun getValue(): String? {
        val attributeValue = _documentDetailAttributeModel.attributeValue
        if (attributeValue.value != null) {
            return attributeValue.value
        }

        val attribute = _documentDetailAttributeModel.attribute
        if (attribute != null) {
            return attribute.valueDefault
        }

        return null
    }

    private val attribute: Attribute?
        get() = _documentDetailAttributeModel.attribute

    /**
     * False when the service has no attribute, so a text view seeded with a value is then
     * disabled.
     */
    private val editable: Boolean
        get() {
            val attribute = _documentDetailAttributeModel.attribute
            return attribute?.editable ?: false
        }

    private val mask: String?
        get() {
            val attribute = _documentDetailAttributeModel.attribute
            return attribute?.mask
        }

    /**
     * Only a required flag of exactly 1 counts; any other number or a missing attribute means
     * optional.
     */
    private val isRequired: Boolean
        get() {
            val attribute = _documentDetailAttributeModel.attribute
            return attribute != null && attribute.required == 1
        }

    /**
     * Queries a new repository on each access, filtered by the attribute's id; a null attribute
     * passes a null id to the query.
     */
    private val attributeDetailList: List<AttributeDetail>?
        get() {
            val attribute = _documentDetailAttributeModel.attribute
            return AttributeDetailRepository(null).getAttributeDetailList(EntityIdentity("AttributeId", attribute?.attributeId))
        }

    /**
     * Runs the same query keyed by the attribute's dictionary id. createComboBoxView() reads it
     * once into a local so the lookup is not repeated.
     */
    private val attributeDetailListByDictId: List<AttributeDetail>?
        get() {
            val attribute = _documentDetailAttributeModel.attribute
            return AttributeDetailRepository(null).getAttributeDetailList(EntityIdentity("DictId", attribute?.dictId))
        }

    /**
     * Wraps a control in a full-width vertical layout. Padding is 10 left and right, with 10 above
     * and 30 below, or 0 above and 10 below when _isDocument is set.
     */
    private fun createViewFrame(control: View): LinearLayout {
        val parentLayout = LinearLayout(_context)
        parentLayout.orientation = LinearLayout.VERTICAL
        parentLayout.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        parentLayout.addView(control)

        var topPadding = 10;
        var bottomPadding = 30;

        if (_isDocument) {
            topPadding = 0;
            bottomPadding = 10;
        }


        parentLayout.setPadding(10, topPadding, 10, bottomPadding)
        return parentLayout
    }

    /**
     * Returns null when the service has no attribute value. Otherwise it passes "Value" and the
     * given control property name to Binding.
     */
    @Throws(Exception::class)
    private fun createBinding(control: IControl, propertyName: String): Binding? {
        val source = _documentDetailAttributeModel.attributeValue as BasePersistanceEntityElement? ?: return null

        return Binding(source, control, "Value", propertyName)
    }

    /**
     * Builds a decimal box whose mask gives the digits allowed before and after the point.
     */
    @Throws(Exception::class)
    fun createRealView(): View {
        val textBox = NumericTextBox(_context)
        textBox.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        textBox.isSingleLine = true
        textBox.setIsDecimal(true)
        textBox.text = null
        textBox.setRequired(isRequired)

        val mask = mask
        // Masks of one character or less leave input unfiltered.
        if (mask != null && mask.length > 1) {
            // Reads the first two digit runs separated by non-digits, so mask "10,3" allows 10
            // integer and 3 fraction digits. Without two runs, as in "12", the limits stay at 14
            // and 2.
            val pattern = Pattern.compile("(\\d+)\\D+(\\d+)")
            val matcher = pattern.matcher(mask)
            var intMask = 14
            var decMask = 2
            if (matcher.find()) {
                if (matcher.group(1) != null && matcher.group(2) != null) {
                    intMask = Integer.parseInt(matcher.group(1))
                    decMask = Integer.parseInt(matcher.group(2))
                }
            }

            val finalIntMask = intMask
            val finalDecMask = decMask

            // Splices the incoming text into the current text so the whole result is checked;
            // returning null keeps the edit and "" drops it.
            val filter = InputFilter { source, _, _, dest, dstart, dend ->
                val value = dest.subSequence(0, dstart).toString() +
                        source.toString() +
                        dest.subSequence(dend, dest.length).toString()

                if (value.isEmpty()) {
                    return@InputFilter null
                }

                // Only digits with at most one '.' pass, so a comma separator or a sign is
                // rejected.
                if (!value.matches("\\d*(\\.\\d*)?".toRegex())) {
                    return@InputFilter ""
                }

                // With limits 10 and 3, "12.345" passes and "12.3456" is dropped. A trailing point
                // gives an empty fraction part, which passes.
                val parts = value.split("\\.".toRegex()).toTypedArray()

                if (parts[0].length > finalIntMask) {
                    return@InputFilter ""
                }

                if (parts.size > 1 && parts[1].length > finalDecMask) {
                    return@InputFilter ""
                }

                null
            }

            textBox.filters = arrayOf(filter)
        }
        textBox.addBinding(createBinding(textBox, "StringValue"))

        // Seeds both the shown text and the control value; an empty value leaves the box blank.
        val value = getValue()
        if (value != null && value.compareTo("") != 0) {
            textBox.setText(value)
            textBox.value = value
        }

        return createViewFrame(textBox)
    }

    /**
     * Builds a whole-number box limited by the first digit run in the mask.
     */
    @Throws(Exception::class)
    fun createIntegerView(): View {
        val textBox = NumericTextBox(_context)
        textBox.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        textBox.isSingleLine = true
        textBox.setIsDecimal(false)
        textBox.text = null
        textBox.setRequired(isRequired)

        val mask = mask
        if (mask != null && mask.length > 1) {
            // Mask "L5" allows 5 digits; a mask of two or more characters with no digits keeps the
            // limit of 8.
            val pattern = Pattern.compile("\\d+")
            val matcher = pattern.matcher(mask)
            var intMask = 8
            if (matcher.find()) {
                intMask = Integer.parseInt(matcher.group())
            }

            val finalIntMask = intMask
            val filter = InputFilter { source, _, _, dest, dstart, dend ->
                val value = dest.subSequence(0, dstart).toString() +
                        source.toString() +
                        dest.subSequence(dend, dest.length).toString()

                // Empty text matches and is accepted, so the field can be cleared.
                if (!value.matches("\\d*".toRegex())) {
                    return@InputFilter ""
                }

                // Blocks leading zeros: "0" alone passes but "05" is dropped.
                if (value.startsWith("0") && value.length > 1) {
                    return@InputFilter ""
                }

                if (value.length > finalIntMask) {
                    return@InputFilter ""
                }

                null
            }

            textBox.filters = arrayOf(filter)
        }
        textBox.addBinding(createBinding(textBox, "StringValue"))

        val value = getValue()
        if (value != null && value.compareTo("") != 0) {
            textBox.setText(value)
            textBox.value = value
        }

        return createViewFrame(textBox)
    }

    /**
     * Builds a multi-line text box bound to the value's text property.
     */
    @Throws(Exception::class)
    fun createTextView(): View {
        val textBox = TextBox(_context)
        textBox.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        textBox.isSingleLine = false
        textBox.setRequired(isRequired)
        textBox.addBinding(createBinding(textBox, "TextValue"))

        val mask = mask
        if (mask != null && mask.length > 1) {
            // All non-digits are stripped, so "a2b5" limits length to 25. A mask with no digits
            // leaves input unfiltered.
            val maxLength = mask.replace("[^0-9]".toRegex(), "").toIntOrNull()
            // Digit strings too long for an Int also give null and leave input unbounded.
            if (maxLength != null) {
                textBox.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
            }
        }

        // Editability is applied only when there is a value to show; an empty field keeps its
        // default enabled state.
        val value = getValue()
        if (value != null && value.compareTo("") != 0) {
            textBox.setText(value)
            textBox.isEnabled = editable
        }

        return createViewFrame(textBox)
    }

    /**
     * Builds the checkbox, which starts checked; the listener is attached before the seeded state
     * is applied.
     */
    @Throws(Exception::class)
    fun createYesNoView(): View {
        checkBox = ZallaTia.Controls.CheckBox(_context)
        checkBox!!.text = YesNoText
        checkBox!!.textSize = 12f
        checkBox!!.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        checkBox!!.setPadding(checkBox!!.paddingLeft, 0, 0, 0)
        checkBox!!.isChecked = true
        checkBox!!.setRequired(isRequired)

        checkBox!!.setOnCheckedChangeListener(onCheckedChangeListener)

        // Changing the check state here fires the listener, and then the raw value is written
        // back. "0" unchecks and stores "0", while text other than "1", such as "yes", unchecks
        // but stores "yes". With no value the box shows checked and nothing is written.
        val value = getValue()
        if (value != null && value.compareTo("") != 0) {
            checkBox!!.isChecked = value.compareTo("1") == 0
            _documentDetailAttributeModel.attributeValue.value = value
        }

        return createViewFrame(checkBox!!)
    }

    /**
     * Builds a dialog date picker bound to the value's date string.
     */
    @Throws(Exception::class)
    fun createDateView(): View {
        val dateTimeBox = DateTimePicker(_context)
        dateTimeBox.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        dateTimeBox.setDialogMode(true)
        // Side padding reuses the picker's horizontal fading edge length, and top and bottom
        // padding are cleared.
        dateTimeBox.setPadding(dateTimeBox.horizontalFadingEdgeLength, 0, dateTimeBox.horizontalFadingEdgeLength, 0)
        dateTimeBox.setFormat(TimeDateFormat.Date)
        dateTimeBox.setRequired(isRequired)
        dateTimeBox.addBinding(createBinding(dateTimeBox, "DateString"))

        // The stored value must be in yyyy-MM-dd form; a parse failure goes to ExceptionHandler
        // and the picker keeps no seeded date.
        val value = getValue()
        if (value != null && value.compareTo("") != 0) {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                dateTimeBox.setDate(sdf.parse(value))
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

        }

        return createViewFrame(dateTimeBox)
    }

    /**
     * Builds a combo box from a '|'-separated label list, each label stored with its position as
     * Value: "A|B|C" gives (A,0), (B,1), (C,2). A null list gives an empty list.
     */
    @Throws(Exception::class)
    fun createComboBoxView(optionsList: String?): View {
        val comboBox = ComboBox(_context)
        comboBox.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.labelText = ListChoiseText
        comboBox.setDialogMode(true)
        comboBox.setRequired(isRequired)
        // Clearing is offered only on optional attributes.
        comboBox.setEnableClear(!isRequired)

        val cbxManager = comboBox.manager

        cbxManager.setListType(ComboBoxContentFactory.ListType.List)
        cbxManager.setColumnMapping("Name")
        cbxManager.setValueMapping("Value")
        // When there is a single option, it is selected automatically.
        cbxManager.setSelectFirstItemIfOnlyOne(true)

        val boxTable = DataTable()
        val columnCollection = DataColumnCollection()
        columnCollection.add(DataColumn("Name"))
        columnCollection.add(DataColumn("Value"))
        boxTable.loadColumns(columnCollection)

        var selectedIndex = 0
        var matched = false

        if (optionsList != null) {
            val options = optionsList.split("\\|".toRegex()).toTypedArray()
            var it = 0

            for (item in options) {
                boxTable.loadDataRow(arrayOf(item, it))

                // A stored label matches by text; with duplicate labels the last position wins.
                if (getValue() == item) {
                    selectedIndex = it
                    matched = true
                }

                it++
            }
        }

        val data = Data(boxTable)
        val ds = DataSource(RepositoryIdentity(0), 0, null, null, null)
        ds.setItems(data)

        cbxManager.setDataSource(ds)

        comboBox.addBinding(createBinding(comboBox, "SelectedText"))

        val value = getValue()
        if (value != null && value.compareTo("") != 0) {
            try {
                // A value equal to a label selects that label's position. Otherwise a numeric value
                // is used directly as the Value, so "2" selects "C", and other text falls back to 0.
                comboBox.selectedObject = if (matched) selectedIndex else value.toInt()
            } catch (ex: Exception) {
                comboBox.selectedObject = selectedIndex
            }

        }

        return createViewFrame(comboBox)
    }


    /**
     * Builds a combo box from the attribute's dictionary entries, each stored as its name with its
     * attributeDetailId as Value.
     */
    @Throws(Exception::class)
    fun createComboBoxView(): View {
        val comboBox = ComboBox(_context)
        comboBox.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        comboBox.labelText = ListChoiseText
        comboBox.setDialogMode(true)
        comboBox.setRequired(isRequired)
        comboBox.setEnableClear(!isRequired)

        val cbxManager = comboBox.manager

        cbxManager.setListType(ComboBoxContentFactory.ListType.List)
        cbxManager.setColumnMapping("Name")
        cbxManager.setValueMapping("Value")
        cbxManager.setSelectFirstItemIfOnlyOne(true)

        val boxTable = DataTable()
        val columnCollection = DataColumnCollection()
        columnCollection.add(DataColumn("Name"))
        columnCollection.add(DataColumn("Value"))
        boxTable.loadColumns(columnCollection)

        val attributeDetailList = attributeDetailListByDictId
        if (attributeDetailList != null) {
            for (attributeDetail in attributeDetailList) {
                boxTable.loadDataRow(arrayOf(
                        attributeDetail.name,
                        attributeDetail.attributeDetailId))
            }
        }

        val data = Data(boxTable)
        val ds = DataSource(RepositoryIdentity(0), 0, null, null, null)
        ds.setItems(data)

        cbxManager.setDataSource(ds)

        comboBox.addBinding(createBinding(comboBox, "SelectedText"))

        val value = getValue()
        var selectedIndex = 0

        // Finds the id of an entry whose name equals the value, with the last match winning, and 0
        // for no match or a null id.
        if (attributeDetailList != null && !attributeDetailList.isEmpty()) {
            for (attributeDetail in attributeDetailList) {
                if (attributeDetail.name == value) {
                    val index = attributeDetail.attributeDetailId
                    selectedIndex = index ?: 0
                }
            }
        }

        // A numeric value is tried first as the id itself, so "7" selects id 7 even if an entry is
        // named "7". Text such as "Red" fails to parse and falls back to the matched id.
        if (value != null && value.compareTo("") != 0) {
            try {
                comboBox.selectedObject = value.toInt()
            } catch (ex: Exception) {
                comboBox.selectedObject = selectedIndex
            }

        }

        return createViewFrame(comboBox)
    }

    /**
     * Labels shown on the combo boxes and the yes/no checkbox.
     */
    companion object {
        private val ListChoiseText = "Lista wyboru"
        private val YesNoText = "TAK (zaznacz)/NIE (odznacz)"
    }
}
