/*
 * Offers a combo box of predefined remarks for one document type and appends the chosen remark to
 * the remarks text of a Document or FinancialDocument. createDocRemarksControl is the entry point:
 * it stores the target entity, may apply the first list entry as a default remark, then builds the
 * combo box. Only when the list has entries does it wrap the combo box and an add button in a
 * vertical panel and add that panel to the container. The remarks list comes from
 * DocRemarksRepository and is cached per instance, so the default step and the combo box share one
 * query.
 */
package pl.zallatia.android.wapromobile.entity.docRemarks

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IControlContainer
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Panel

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.BasePersistanceEntityElement
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.repository.datarepository.dictionary.DocRemarksRepository

class DocRemarksService(private val _documentTypeId: Int)
{
    /**
     * Cache filled by loadList; it stays null, and the repository is queried again next time, only
     * when the repository returned null.
     */
    private var _docRemarksList: List<DocRemarks>? = null
    /**
     * Target of setRemark, assigned in createDocRemarksControl; while it is null, or of any type
     * other than Document or FinancialDocument, setRemark changes nothing.
     */
    private var _entityElement: BasePersistanceEntityElement? = null
    /**
     * Set by createComboBox to whether any remarks exist, and read afterwards in
     * createDocRemarksControl to decide whether the panel and button are built.
     */
    private var _showControl = false
    private var _comboBox: ComboBox? = null

    /**
     * A null or empty selection adds nothing; exceptions from setRemark go to ExceptionHandler
     * instead of leaving the click handler.
     */
    private val _onButtonClick = View.OnClickListener {
        val remarks = _comboBox?.selectedText
        try
        {
            if (!remarks.isNullOrEmpty())
                setRemark(remarks)
        }
        catch (ex: Exception)
        {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Only the first list entry is checked, and it must be flagged default; an entity that already
     * has remarks is left unchanged.
     */
    private fun setDefaultRemarks()
    {
        val remarksList = loadList()

        if (remarksList.isNotEmpty())
        {
            val defaultRemarks = remarksList[0]
            // The comparison with true treats a null flag the same as false.
            if (defaultRemarks.isDefault != true)
            {
                return
            }

            val remarks: String? = when (_entityElement)
            {
                is Document -> (_entityElement as Document).remarks
                is FinancialDocument -> (_entityElement as FinancialDocument).remarks
                else -> null
            }

            val defaultRemarkValue = defaultRemarks.remarks

            // Existing remarks are never overwritten by the default one
            if (!remarks.isNullOrEmpty())
            {
                return
            }

            if (defaultRemarkValue != null)
                setRemark(defaultRemarkValue)
        }
    }

    /**
     * Joins with a newline only when remarks already exist: remarks "A" and remark "B" give
     * "A\nB", while null or "" with remark "B" give "B".
     */
    private fun getNewRemarks(remark: String, remarks: String?): String
    {
        val stringBuilder = StringBuilder(remarks ?: "")

        if (stringBuilder.isNotEmpty())
        {
            stringBuilder.append("\n")
        }

        stringBuilder.append(remark)

        return stringBuilder.toString()
    }

    private fun setRemark(remark: String)
    {
        if (_entityElement is Document)
        {
            val document = _entityElement as Document
            document.remarks = getNewRemarks(remark, document.remarks)
        }
        else if (_entityElement is FinancialDocument)
        {
            val financialDocument = _entityElement as FinancialDocument
            financialDocument.remarks = getNewRemarks(remark, financialDocument.remarks)
        }
    }

    /**
     * Order matters: the entity must be stored before setDefaultRemarks, and createComboBox sets
     * _showControl before the check below. Returns null when there are no remarks; with a null
     * container the panel is built but never added.
     */
    fun createDocRemarksControl(context: Context, container: IControlContainer?, id: Int, entityElement: BasePersistanceEntityElement?, columnName: String?): ComboBox?
    {
        _entityElement = entityElement

        setDefaultRemarks()

        var layoutInfo: ControlLayoutInfo

        _comboBox = createComboBox(context, null, columnName, context.resources.getString(R.string.ControlTitle))

        if (_showControl && _comboBox != null)
        {
            val comboBoxPanel = Panel(context)

            comboBoxPanel.setOrientation(LinearLayout.VERTICAL)
            comboBoxPanel.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

            val buttonLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            buttonLayoutParams.gravity = Gravity.END
            // The button gets a right margin of 5 scaled pixels and horizontal padding of 10
            // scaled pixels.
            buttonLayoutParams.setMargins(0, 0, DisplayMeasure.getInstance().scalePixelLength(5), 0)

            val _addRemarkButton = Button(context)
            val padding: Int = DisplayMeasure.getInstance().scalePixelLength(10)
            _addRemarkButton.setPadding(padding, 0, padding, 0)
            _addRemarkButton.setLayoutParams(buttonLayoutParams)
            _addRemarkButton.text = context.resources.getString(R.string.ButtonText)
            _addRemarkButton.setButtonStyle(ButtonStyle.Green)
            _addRemarkButton.setTextSize(14f)
            _addRemarkButton.setOnClickListener(_onButtonClick)

            layoutInfo = ControlLayoutInfo(0, null)
            // The combo box is added first and the button second, so the button sits below it in
            // the vertical panel, aligned to the end.
            comboBoxPanel.addControl(_comboBox, layoutInfo)

            layoutInfo = ControlLayoutInfo(1, null)
            comboBoxPanel.addControl(_addRemarkButton, layoutInfo)

            container?.addControl(comboBoxPanel, ControlLayoutInfo(id, null))
        }

        return _comboBox
    }

    private fun createComboBox(context: Context, entityElement: BasePersistanceEntityElement?,
                               columnName: String?, labelText: String) : ComboBox?
    {
        // Texts and ids are copied into parallel arrays, so index i holds the text and id of the
        // same entry; requireNoNulls throws IllegalArgumentException if any entry has a null text
        // or id.
        val docRemarksList = loadList()
        val docRemarksCount = docRemarksList.size
        _showControl = docRemarksCount > 0
        if (_showControl)
        {
            val remarks = arrayOfNulls<String>(docRemarksCount)
            val remarksIds = arrayOfNulls<Int>(docRemarksCount)

            var i = 0
            for (docRemarks in docRemarksList)
            {
                remarks[i] = docRemarks.remarks
                remarksIds[i] = docRemarks.docRemarksId

                i++
            }

            val comboBox = WizardHelper.addComboBoxControl(context, null, 0, entityElement, columnName,
                labelText, remarks.requireNoNulls(), remarksIds.requireNoNulls(), false, true)

            comboBox.setEnableClear(false)

            return comboBox
        }
        return null
    }

    /**
     * Callers get an empty list, never null, when nothing was loaded.
     */
    private fun loadList() : List<DocRemarks>
    {
        if (_docRemarksList == null)
        {
            _docRemarksList = DocRemarksRepository(null)
                .getRemarksList(_documentTypeId)
        }
        return _docRemarksList ?: emptyList()
    }
}
