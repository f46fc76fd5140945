/*
 * Builds one answer control of a survey question and keeps a SurveyAnswer in step with what the
 * user does to it. The answer's type picks the widget: a radio button, a yes/no button pair, a
 * check box, a text box, a numeric box or a photo editor. Construction ends in the init block,
 * which fills mView (and, for named text inputs, mControlExtension) and seeds the shown state from
 * the answer. Clicks, checks, text edits and photo changes then write into mAnswer, update
 * mAnswered and lastId, report follow-up question visibility and fire the answer-changed callback.
 * clearAnswer resets the same state, either to empty or to the default.
 */
package pl.zallatia.android.wapromobile.activity.survey.controls

import ZallaTia.Common.Entity.EntityIdentity
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Files.ExternalFileManager
import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.PhotoEdit.PhotoEditView
import ZallaTia.Controls.RadioButtons.RadioButton
import ZallaTia.Controls.RadioButtons.SegmentedControl
import ZallaTia.Controls.TextBox.BaseTextBox
import ZallaTia.Controls.TextBox.NumericTextBox
import ZallaTia.Controls.TextBox.OnTextChanged
import ZallaTia.Controls.TextBox.TextBox

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import pl.zallatia.android.wapromobile.activity.survey.SurveyViewSettings
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.attributes.AttributeBinaryValue
import pl.zallatia.android.wapromobile.entity.attributes.OnAttributeValueChanged
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.survey.SurveyAnswer
import pl.zallatia.android.wapromobile.entity.survey.SurveyAnswerType
import pl.zallatia.android.wapromobile.repository.attributes.AttributeBinaryValueRepository

/**
 * mEdycja decides where the initial state comes from: the answer's value when true, otherwise its
 * default. mGroupView only matters for OneFromMany; the radio is added to it and selected or
 * cleared through it, and when it is null that radio is placed in no group here.
 */
class SurveyAnswerControl(
    private val mAnswer: SurveyAnswer,
    private val mContext: Context,
    visible: Boolean,
    private val mGroupView: SegmentedControl?,
    private val mEdycja: Boolean
) {
    /**
     * Photo attribute shown by the photo editor; set by createPhotoView and by clearAnswer when it
     * loads a default.
     */
    private var _binaryValue: AttributeBinaryValue? = null
    /**
     * A value that is missing, empty or marked deleted counts as unanswered, so mAnswered follows
     * the attribute even when it changes outside this control.
     */
    private val _onValueChanged: OnAttributeValueChanged = object : OnAttributeValueChanged {
        override fun valueChanged(attributeId: Int?) {
            val current = _binaryValue
            mAnswered = current != null && current.hasValue() && !current.isDeleted
            notifyAnswerChanged()
        }
    }

    /**
     * Read through hasAnswer; every handler sets it before calling notifyAnswerChanged, so the
     * callback always sees the new state.
     */
    private var mAnswered = false
    private var mOnAnswerChangedCallback: Runnable? = null
    private var mOnSelectedOneOfMany: OnAnswerControlClicked? = null
    private var mOnQuestionVisibleListener: OnQuestionVisibleListener? = null
    private var mView: View? = null
    private var mControlExtension: View? = null
    /**
     * A null type id is passed on as 0.
     */
    val type: SurveyAnswerType =
        SurveyAnswerType.getType(mAnswer.surveyAnswerTypeId ?: 0)
    /**
     * Filled only for YesNo, keyed by button id (1 and 0), so a click can reach the opposite
     * button.
     */
    private val mViewArray = SparseArray<View>()
    /**
     * -1 means nothing is selected. For YesNo it holds the selected button id (0 or 1); for
     * OneFromMany it holds this answer's id. A click on the button that matches lastId clears the
     * answer instead of selecting it.
     */
    private var lastId = -1

    fun setOnAnswerChangedCallback(callback: Runnable?) {
        mOnAnswerChangedCallback = callback
    }

    fun setOnAnswerControlClicked(onSelectedOneOfMany: OnAnswerControlClicked?) {
        mOnSelectedOneOfMany = onSelectedOneOfMany
    }

    private fun notifyAnswerChanged() {
        mOnAnswerChangedCallback?.run()
    }

    fun setOnQuestionVisibleListener(onQuestionVisibleListener: OnQuestionVisibleListener?) {
        mOnQuestionVisibleListener = onQuestionVisibleListener
    }

    /**
     * Shared by the OneFromMany radio and both YesNo buttons; the answer type, not the clicked
     * view, picks the handler.
     */
    private val mOnRadioClickListener = View.OnClickListener { v -> handleRadioButtonClick(v) }

    private fun handleRadioButtonClick(view: View) {
        when (type) {
            SurveyAnswerType.OneFromMany -> handleOneFromManyClick(view)
            SurveyAnswerType.YesNo -> handleYesNoClick(view)
            else -> {}
        }
    }

    /**
     * Named Text and Value inputs are wrapped in a labelled layout, and that wrapper is what
     * callers must place on screen; every other type returns the widget itself.
     */
    val view: View?
        get() {
            if (mControlExtension != null) return mControlExtension
            return mView
        }

    /**
     * Every type starts unanswered. It becomes answered again only when setDefault is true and a
     * non-empty default applies, and the callback fires at the end in every case.
     */
    fun clearAnswer(setDefault: Boolean) {
        mAnswered = false
        // An empty default is turned into null, so an empty string is never stored as the value.
        var defaultValue: String? = mAnswer.defaultValue
        if (defaultValue != null) {
            if (defaultValue.compareTo("") == 0) defaultValue = null
        }
        // The stored value changes even for types that this method otherwise leaves alone.
        if (setDefault) mAnswer.value = defaultValue else mAnswer.value = null
        when (type) {
            SurveyAnswerType.OneFromMany -> {
                val radio1 = mView as RadioButton
                if (setDefault) {
                    if (defaultValue != null) {
                        if (defaultValue.compareTo("") != 0) {
                            // Only the default "1" re-selects the radio; any other non-empty
                            // default leaves it unselected.
                            mAnswered = defaultValue.compareTo(STRING_VALUE_ONE) == 0
                        }
                    }
                }
                if (mAnswered) {
                    lastId = radio1.id
                    // The group is selected by the radio's id, which createOneFromManyView set to
                    // the answer id, and the click listener is told as if the user had chosen it.
                    if (mGroupView != null) mGroupView.setSelectedValue(radio1.id)
                    mOnSelectedOneOfMany?.onClicked(radio1.id, type)
                } else lastId = -1
                radio1.setChecked(mAnswered)
                // The follow-up question is shown only when the radio ends up selected.
                if (mAnswer.questionYesId != null) mOnQuestionVisibleListener?.onVisibleChanged(
                    mAnswer.questionYesId ?: 0, mAnswered
                )
            }
            SurveyAnswerType.YesNo -> {
                val segmentedControl = mView as SegmentedControl
                // Only the defaults "1" and "0" select a button. Either one marks the answer as
                // answered and sets lastId to the matching button id.
                if (setDefault && defaultValue != null && defaultValue.compareTo("") != 0) {
                    if (defaultValue.compareTo(STRING_VALUE_ONE) == 0) {
                        mAnswered = true
                        segmentedControl.setSelectedValue(1)
                        lastId = 1
                        (mViewArray[1] as RadioButton).setChecked(mAnswered)
                    } else if (defaultValue.compareTo(STRING_VALUE_ZERO) == 0) {
                        mAnswered = true
                        segmentedControl.setSelectedValue(0)
                        lastId = 0
                        (mViewArray[0] as RadioButton).setChecked(
                            mAnswered
                        )
                    }
                } else {
                    // Without a usable default (or with setDefault false) both buttons are cleared
                    // and lastId returns to -1.
                    segmentedControl.clearCheck()
                    lastId = -1
                }
                // At most one of the two follow-up questions is shown. For example, a default of
                // "0" gives lastId 0, so the yes question is hidden and the no question is shown.
                if (mAnswer.questionYesId != null) mOnQuestionVisibleListener?.onVisibleChanged(
                    mAnswer.questionYesId ?: 0,
                    mAnswered && lastId == 1
                )
                if (mAnswer.questionNoId != null) mOnQuestionVisibleListener?.onVisibleChanged(
                    mAnswer.questionNoId ?: 0, mAnswered && lastId == 0
                )
            }
            SurveyAnswerType.ManyFromMany -> {
                val checkBox = mView as CheckBox
                if (setDefault) {
                    if (defaultValue != null) {
                        if (defaultValue.compareTo("") != 0) {
                            mAnswered = defaultValue.compareTo(STRING_VALUE_ONE) == 0
                        }
                    }
                }
                // As with OneFromMany, only "1" checks the box; the follow-up question follows the
                // checked state.
                checkBox.setChecked(mAnswered)
                if (mAnswer.questionYesId != null) mOnQuestionVisibleListener?.onVisibleChanged(
                    mAnswer.questionYesId ?: 0,
                    mAnswered
                )
            }
            SurveyAnswerType.Text -> {
                val tb = mView as TextBox
                if (setDefault) {
                    if (defaultValue != null) {
                        if (defaultValue.compareTo("") != 0) {
                            mAnswered = true
                        }
                    }
                }
                // mAnswered is true here only when a non-empty default was applied, so the box
                // shows either that default or nothing.
                tb.setText(if (mAnswered) defaultValue else null)
            }
            SurveyAnswerType.Value -> {
                val ntb = mView as NumericTextBox
                if (setDefault) {
                    if (defaultValue != null) {
                        if (defaultValue.compareTo("") != 0) {
                            mAnswered = true
                        }
                    }
                }
                ntb.setText(if (mAnswered) defaultValue else null)
            }
            SurveyAnswerType.Photo -> {
                val peview = mView as PhotoEditView
                // Photos are deleted before any default is loaded, so a missing or empty default
                // leaves the editor empty.
                peview.deletePhotos()
                if (setDefault) {
                    if (defaultValue != null) {
                        if (defaultValue.compareTo("") != 0) {
                            try {
                                // The default holds the id of a stored binary value. That value is
                                // looked up, shown, attached to the answer and watched, and the
                                // answer counts as answered only if the lookup found something.
                                // Lookup errors go to ExceptionHandler and leave the control
                                // unanswered.
                                _binaryValue =
                                    AttributeBinaryValueRepository(null).find(EntityIdentity("AttributeValueBinaryId", defaultValue)) as AttributeBinaryValue?
                                peview.setDataSource(_binaryValue)
                                mAnswer.setPhotoAttributeValue(_binaryValue)
                                _binaryValue?.setOnValueChanged(_onValueChanged)
                                mAnswered = _binaryValue != null
                            } catch (e: Exception) {
                                ExceptionHandler.handleException(e)
                            }
                        }
                    }
                }
            }
            else -> {}
        }
        // The callback also fires when nothing changed, for example when the type matched no
        // branch.
        notifyAnswerChanged()
    }

    fun hasAnswer(): Boolean {
        return mAnswered
    }

    val value: String?
        get() = mAnswer.value
    val binaryValue: List<AttributeBinaryValue>?
        get() = mAnswer.photoAttributeValueList

    val answerId: Int?
        get() = mAnswer.surveyAnswerId

    fun setValue(value: String?) {
        mAnswer.value = value
    }

    /**
     * The value is stored through toString, so true becomes "true", not the "1" that the click and
     * check handlers write.
     */
    fun setValue(value: Boolean?) {
        mAnswer.value = value?.toString()
    }

    /**
     * Types outside these six get no view, so view stays null.
     */
    private fun createView(visible: Boolean) {
        when (type) {
            SurveyAnswerType.OneFromMany -> createOneFromManyView(visible)
            SurveyAnswerType.YesNo -> createYesNowView(visible)
            SurveyAnswerType.ManyFromMany -> createManyFromManyView(visible)
            SurveyAnswerType.Text -> createTextView(visible)
            SurveyAnswerType.Value -> createValueView(visible)
            SurveyAnswerType.Photo -> createPhotoView(visible)
            else -> {}
        }
    }

    /**
     * The numeric box accepts decimals with two digits of precision and up to 500 characters.
     */
    private fun createValueView(visible: Boolean) {
        val valueTextBox = NumericTextBox(mContext)
        valueTextBox.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        valueTextBox.setSingleLine(true)
        valueTextBox.setIsDecimal(true)
        valueTextBox.setPrecision(2)
        valueTextBox.setValue(null)
        valueTextBox.setMaxLength(500)
        if (mAnswer.name != null)
            // When the answer has a name, the box is wrapped under a label and the wrapper becomes
            // what view returns.
            mControlExtension =
                createViewWithLabel(valueTextBox, mAnswer.name ?: "")

        var response: String? = ""

        // In edit mode the existing value is shown; otherwise the default is used.
        if (mEdycja) {
            response = mAnswer.value
        } else {
            response = mAnswer.defaultValue
        }


        // A hidden control stays unanswered even when a response exists. A shown response is also
        // written back into the answer, so a default becomes the value.
        if (visible && response != null && response.compareTo("") != 0) {
            mAnswered = true
            valueTextBox.setText(response)
            mAnswer.value = response
        }
        mView = valueTextBox
        // The text listener is attached after the initial setText, and it reads mView, which is
        // assigned on the line above.
        valueTextBox.setOnTextChanged(mOnTextChanged)
    }

    private fun createTextView(visible: Boolean) {
        val textBox = TextBox(mContext)
        textBox.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Multi-line input, otherwise set up like the numeric box, including the label wrapper and
        // how the initial response is chosen.
        textBox.setSingleLine(false)
        textBox.setText(null)
        textBox.setMaxLength(500)

        if (mAnswer.name != null)
            mControlExtension =
                createViewWithLabel(textBox, mAnswer.name ?: "")

        var response: String? = ""

        if (mEdycja) {
            response = mAnswer.value
        } else {
            response = mAnswer.defaultValue
        }

        if (visible && response != null && response.compareTo("") != 0) {
            mAnswered = true
            textBox.setText(response)
            mAnswer.value = response
        }

        // The view is assigned before the listener is attached, because mOnTextChanged casts mView
        // to read the text.
        mView = textBox
        textBox.setOnTextChanged(mOnTextChanged)
    }

    private fun createPhotoView(visible: Boolean) {
        // Kept outside the try block so that a failure after construction still leaves the created
        // editor in mView.
        var photoView: PhotoEditView? = null
        try {
            val edycjaView = PhotoEditView(mContext)
            photoView = edycjaView
            edycjaView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Single selection; the temporary photo folder is taken from ExternalFileManager.
            edycjaView.setMultiChoiceMode(false)
            val tempPhotoDirectory =
                ExternalFileManager.getInstance()
                    .getTempDirectory("dbo_AttributeValueBinary")
            edycjaView.setDirectory(tempPhotoDirectory)
            // Only the first attribute in the answer's photo list is shown.
            _binaryValue = if (mAnswer.photoAttributeValueList != null) {
                mAnswer.photoAttributeValueList?.firstOrNull()
            } else {
                null
            }
            edycjaView.setDataSource(_binaryValue)
            // Choosing a photo from the gallery is hidden unless the matching parameter is on; the
            // parameter defaults to false.
            edycjaView.setHideSelectPhoto(
                !ParameterManager.getBoolean(ParameterType.CanAddPhotoFromGaleryToSurvey, false)
            )
            // A visible photo that has a thumbnail counts as answered, and the answer's value
            // becomes the attribute id as a string.
            if (visible && _binaryValue?.thumbnail != null) {
                mAnswered = true
                mAnswer.value = _binaryValue?.attributeBinaryValueId.toString()
            }
            // Deleting a photo marks the control unanswered and fires the callback, but leaves
            // mAnswer.value as it was.
            edycjaView.setOnPhotoDeletedListener {
                mAnswered = false
                notifyAnswerChanged()
            }

            // Further changes to the attribute are reported through _onValueChanged.
            _binaryValue?.setOnValueChanged(_onValueChanged)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        // The view is kept even when its setup failed part way
        mView = photoView
    }

    /**
     * The listener is attached before the initial setChecked, so restoring a checked state also
     * runs the check handler.
     */
    private fun createManyFromManyView(visible: Boolean) {
        val checkBox = CheckBox(mContext)
        checkBox.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        checkBox.setChecked(false)
        checkBox.setOnCheckedChangeListener(mOnCheckedChangeListener)
        if (mAnswer.name != null) checkBox.text =
            buildAnswerText(mAnswer.name ?: "")

        var response: String? = ""

        if (mEdycja) {
            response = mAnswer.value
        } else {
            response = mAnswer.defaultValue
        }

        if (visible) {
            if (response != null) {
                if (response.compareTo("") != 0) {
                    // Any non-empty response other than "1" is stored as "0", so the value becomes
                    // a clean "1" or "0".
                    mAnswered = response.compareTo(STRING_VALUE_ONE) == 0
                    if (!mAnswered) mAnswer.value = STRING_VALUE_ZERO else mAnswer.value =
                        STRING_VALUE_ONE
                    checkBox.setChecked(mAnswered)
                }
            }
        }
        mView = checkBox
    }

    /**
     * Both buttons live in one SegmentedControl and are also kept in mViewArray under their ids.
     */
    private fun createYesNowView(visible: Boolean) {
        val segmentedControl = SegmentedControl(mContext)
        segmentedControl.orientation = LinearLayout.HORIZONTAL
        segmentedControl.gravity = Gravity.LEFT
        segmentedControl.setBackgroundColor(Color.TRANSPARENT)
        segmentedControl.setPadding(0, 0, 0, 0)
        // Button ids double as answer values: 1 = yes, 0 = no
        val radioYes = RadioButton(mContext)
        radioYes.id = 1
        radioYes.text = buildAnswerText("Tak  ")
        radioYes.setOnClickListener(mOnRadioClickListener)
        radioYes.setChecked(false)
        segmentedControl.addView(radioYes)
        mViewArray.append(1, radioYes)
        val radioNo = RadioButton(mContext)
        radioNo.id = 0
        radioNo.text = buildAnswerText("Nie  ")
        radioNo.setOnClickListener(mOnRadioClickListener)
        radioNo.setChecked(false)
        segmentedControl.addView(radioNo)
        mViewArray.append(0, radioNo)

        var response: String? = ""

        if (mEdycja) {
            response = mAnswer.value
        } else {
            response = mAnswer.defaultValue
        }
        // Only "1" or "0" restores a selection; any other response leaves both buttons unchecked
        // and lastId at -1.
        if (visible && response != null && response.compareTo("") != 0) {
            if (response.compareTo(STRING_VALUE_ONE) == 0) {
                mAnswered = true
                radioYes.setChecked(true)
                mAnswer.value = STRING_VALUE_ONE
                lastId = 1
            } else if (response.compareTo(STRING_VALUE_ZERO) == 0) {
                mAnswered = true
                radioNo.setChecked(true)
                mAnswer.value = STRING_VALUE_ZERO
                lastId = 0
            }
        }
        mView = segmentedControl
    }

    private fun createOneFromManyView(visible: Boolean) {
        val radio = RadioButton(mContext)
        // The radio id is the answer id (0 when null), and lastId and the group selection both
        // rely on this.
        radio.id = mAnswer.surveyAnswerId ?: 0
        radio.setChecked(false)
        radio.setOnClickListener(mOnRadioClickListener)
        if (mAnswer.name != null) radio.text =
            buildAnswerText(mAnswer.name ?: "")

        var response: String? = ""

        if (mEdycja) {
            response = mAnswer.value
        } else {
            response = mAnswer.defaultValue
        }
        // A non-empty response other than "1" leaves the radio unchecked and the value unchanged.
        if (visible && response != null && response.compareTo("") != 0) {
            mAnswered = response.compareTo(STRING_VALUE_ONE) == 0
            radio.setChecked(mAnswered)
            if (mAnswered) {
                mAnswer.value = STRING_VALUE_ONE
                lastId = mAnswer.surveyAnswerId ?: 0
            }
        }
        mView = radio
        // The radio is placed into the shared group only when a group was given.
        mGroupView?.addView(radio)
    }

    private fun handleYesNoClick(view: View) {
        val viewId = view.id
        // Clicking a different button selects it. Clicking the current one again clears both
        // buttons. For example, with lastId 1, a click on id 0 stores "0" and unchecks button 1,
        // and a second click on id 0 resets the value to null and lastId to -1.
        if (viewId != lastId) {
            mAnswered = true
            mAnswer.value = if (viewId == 1) STRING_VALUE_ONE else STRING_VALUE_ZERO

            // Uncheck the opposite button (ids are 0 and 1)
            (mViewArray[1 - viewId] as RadioButton).setChecked(false)
            // Recorded last, so the visibility checks below compare against the new selection.
            lastId = viewId
        } else {
            (mView as SegmentedControl).clearCheck()
            mAnswered = false
            mAnswer.value = null
            lastId = -1
        }
        // The yes and no follow-up questions are updated together; both are hidden after a clear.
        if (mAnswer.questionYesId != null) mOnQuestionVisibleListener?.onVisibleChanged(
            mAnswer.questionYesId ?: 0, mAnswered && lastId == 1
        )
        if (mAnswer.questionNoId != null) mOnQuestionVisibleListener?.onVisibleChanged(
            mAnswer.questionNoId ?: 0,
            mAnswered && lastId == 0
        )
        notifyAnswerChanged()
    }

    private fun handleOneFromManyClick(view: View) {
        val viewId = view.id
        // This control has a single radio, so lastId is either -1 or this answer's id. For
        // example, with id 42 a first click selects it and sets lastId to 42, and a second click
        // clears the whole group.
        if (viewId != lastId) {
            mAnswered = true
            mAnswer.value = STRING_VALUE_ONE
            lastId = viewId
            mGroupView?.setSelectedValue(viewId)
            // The click listener receives the answer id and type only when the radio becomes
            // selected, not when it is cleared.
            mOnSelectedOneOfMany?.onClicked(viewId, type)
        } else {
            mGroupView?.clearCheck()
            mAnswered = false
            mAnswer.value = null
            lastId = -1
        }
        if (mAnswer.questionYesId != null) mOnQuestionVisibleListener?.onVisibleChanged(
            mAnswer.questionYesId ?: 0, mAnswered
        )
        notifyAnswerChanged()
    }

    /**
     * Used only by the ManyFromMany check box. Checked stores "1", unchecked stores null rather
     * than "0", and the follow-up question follows the checked state.
     */
    private val mOnCheckedChangeListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
        if (isChecked) {
            mAnswered = true
            mAnswer.value = STRING_VALUE_ONE
        } else {
            mAnswered = false
            mAnswer.value = null
        }
        if (mAnswer.questionYesId != null) mOnQuestionVisibleListener?.onVisibleChanged(
            mAnswer.questionYesId ?: 0, mAnswered
        )
        notifyAnswerChanged()
    }

    /**
     * Shared by the Text and Value boxes. It reads the current text from mView, so any non-empty
     * text is the answer and empty text clears it.
     */
    private val mOnTextChanged = OnTextChanged {
        val txt = (mView as BaseTextBox).text.toString()
        if (txt.compareTo("") != 0) {
            mAnswered = true
            mAnswer.value = txt
        } else {
            mAnswered = false
            mAnswer.value = null
        }
        notifyAnswerChanged()
    }

    /**
     * Applies the survey title colour and size in normal style; if formatting returns null, an
     * empty text is used.
     */
    private fun buildAnswerText(text: CharSequence): CharSequence {
        val spanBuilder = SpannableStringBuilder()
        val formatted: SpannableString? = SpannableTextUtils.createFormatedText(
            text,
            SurveyViewSettings.TitleColor,
            SurveyViewSettings.TitleSize,
            Typeface.NORMAL
        )
        if (formatted != null) {
            spanBuilder.append(formatted)
        }
        return spanBuilder
    }

    /**
     * The label sits above the control in a vertical layout. The padding values come from the
     * companion object.
     */
    private fun createViewWithLabel(control: View, labelText: String): LinearLayout {
        val layout = LinearLayout(mContext)
        layout.orientation = LinearLayout.VERTICAL
        layout.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layout.setPadding(
            LAYOUT_LEFT_PADDING,
            0, 0,
            LAYOUT_BOTTOM_PADDING
        )
        val label = TextView(mContext)
        label.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )

        label.text = buildAnswerText(labelText)
        label.setPadding(LABEL_LEFT_PADDING, 0, 0, LABEL_BOTTOM_PADDING)
        layout.addView(label)
        layout.addView(control)
        return layout
    }

    /**
     * The pixel paddings are scaled once, when the class is first loaded.
     */
    companion object {
        private const val STRING_VALUE_ONE = "1"
        private const val STRING_VALUE_ZERO = "0"
        private val LAYOUT_LEFT_PADDING = DisplayMeasure.getInstance().scalePixelLength(0)
        private val LAYOUT_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(10)
        private val LABEL_LEFT_PADDING = DisplayMeasure.getInstance().scalePixelLength(3)
        private val LABEL_BOTTOM_PADDING = DisplayMeasure.getInstance().scalePixelLength(3)
    }

    /**
     * Kotlin runs property initializers and init blocks in declaration order. Keeping this block
     * last ensures the listeners and type are already set when createView attaches them; moved
     * higher, the views would receive listeners that are still null.
     */
    init {
        createView(visible)
    }
}
