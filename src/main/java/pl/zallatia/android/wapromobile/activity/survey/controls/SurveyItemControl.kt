/*
 * Builds the view for one survey question: a framed vertical panel holding a header, a white row
 * with a question icon and the bold question name, a spacer, and a list panel with one answer
 * control per answer. The constructor stores the item and status, sets visibility from isShow,
 * creates the click callback and then calls initialize. initialize builds the panels, and
 * createAnswerView and addAnswerControl create one SurveyAnswerControl per handled answer type and
 * record it in _answerControls. Single-choice answers share one SegmentedControl, which is added
 * to the list only once. Later calls such as showQuestion, clearAnswers and the listener setters
 * act on every control recorded in _answerControls.
 */
package pl.zallatia.android.wapromobile.activity.survey.controls

import ZallaTia.Common.Layout.OffsetValue
import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Controls.BackgroundFactory
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Header
import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.RadioButtons.SegmentedControl
import ZallaTia.Controls.VerticalSpacer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.survey.SurveyViewSettings
import pl.zallatia.android.wapromobile.entity.survey.SurveyAnswer
import pl.zallatia.android.wapromobile.entity.survey.SurveyAnswerType
import pl.zallatia.android.wapromobile.entity.survey.SurveyItem

/**
 * status is only compared with 1, and null counts as 0; each answer control receives true as its
 * last argument only when status is 1.
 */
class SurveyItemControl(context: Context, surveyItem: SurveyItem, status: Int?) :
    Panel(context) {
    /**
     * Supplies the question name for the title and the answers that createAnswerView turns into
     * controls.
     */
    private val _surveyItem: SurveyItem
    private var _mainPanel: Panel? = null
    private var _questionPanel: Panel? = null
    private var sectionHeader: Header? = null
    /**
     * Holds every SurveyAnswerControl built, in answer order. The click callback and the methods
     * that pass settings or clearing on to answers all iterate this list. Answers of unhandled
     * types get no entry.
     */
    private val _answerControls: MutableList<SurveyAnswerControl> = mutableListOf()
    private var _onOnQuestionVisibleListener: OnQuestionVisibleListener? = null
    /**
     * Stays null until the first OneFromMany answer is built. After that, every single-choice
     * control is attached to this one group, and clearAnswers clears its check.
     */
    private var segmentedControl: SegmentedControl? = null
    private val _status: Int?
    private val _onAnswerControlClicked: OnAnswerControlClicked

    init {
        this._surveyItem = surveyItem;
        _status = status
        // The same isShow flag is later passed to each answer control as its initial visibility.
        setVisibility(if (surveyItem.isShow) View.VISIBLE else View.GONE)
        // Selecting one answer of a single-choice question clears the other answers of that type
        _onAnswerControlClicked = object : OnAnswerControlClicked {
            override fun onClicked(selectedId: Int, type: SurveyAnswerType) {
                if (type == SurveyAnswerType.OneFromMany)
                    for (ac in _answerControls) {
                        // Example: single-choice answers with ids 3, 5 and 7. Clicking 5 clears 3
                        // and 7 with setDefault false and leaves 5 alone. A control whose answerId
                        // is null is compared as 0. Clicks from other answer types do nothing
                        // here.
                        if (ac.type == type && (ac.answerId ?: 0) != selectedId)
                            ac.clearAnswer(false)
                    }

            }
        }
        // This must stay after _onAnswerControlClicked is assigned, because the builders hand that
        // callback to each control. Called earlier, they would read the property before it is
        // initialised and pass null.
        val contentView: View = initialize(context)
        addView(contentView)

    }

    protected var list: List<SurveyAnswer>? = null

    /**
     * Returns the same list object that the callbacks iterate, exposed as read-only.
     */
    fun getAnswerControls(): List<SurveyAnswerControl> {
        return _answerControls
    }

    /**
     * The visibility flag doubles as setDefault. Hiding clears the answers with setDefault false,
     * and showing clears them with setDefault true.
     */
    fun showQuestion(visible: Boolean) {
        setVisibility(if (visible) View.VISIBLE else View.GONE)
        clearAnswers(visible)
    }

    fun clearAnswers(setDefault: Boolean) {
        // The shared radio group's check is cleared before the per-control clearing. The safe call
        // skips this when the question has no single-choice answers.
        segmentedControl?.clearCheck()
        for (c in _answerControls) {
            c.clearAnswer(setDefault)
        }
    }

    /**
     * The listener is stored and forwarded to each existing control; null is forwarded as well.
     */
    fun setOnQuestionVisibleListener(onQuestionVisibleListener: OnQuestionVisibleListener?) {
        _onOnQuestionVisibleListener = onQuestionVisibleListener
        for (ac in _answerControls) {
            ac.setOnQuestionVisibleListener(_onOnQuestionVisibleListener)
        }

    }

    /**
     * Creates the outer panel: vertical, full width, wrapping its content, with a transparent
     * frame background. Its margin is built from the values 6, 5, 6 and 10, each scaled through
     * DisplayMeasure.
     */
    private fun initializeMainPanel(context: Context?): Panel {
        val resultPanel = Panel(context)
        resultPanel.orientation = VERTICAL
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        resultPanel.layoutParams = layoutParams
        resultPanel.background = BackgroundFactory.createBackgroundDrawable(
            context, BackgroundStyle.Frame, Color.TRANSPARENT
        )
        resultPanel.setMargin(OffsetValue(
            DisplayMeasure.getInstance().scalePixelLength(6), DisplayMeasure.getInstance()
                .scalePixelLength(5), DisplayMeasure.getInstance()
                .scalePixelLength(6), DisplayMeasure.getInstance().scalePixelLength(10)
        ))


        return resultPanel
    }

    /**
     * The callback is not stored here. It is only passed to the controls already in
     * _answerControls.
     */
    fun setOnAnswerChangedCallback(callback: Runnable?) {
        for (ac in _answerControls) {
            ac.setOnAnswerChangedCallback(callback)
        }
    }

    /**
     * Creates the horizontal white row for the icon and name. Its padding uses LeftPadding on both
     * sides and VerticalEntryPadding at top and bottom, and its content is centred vertically.
     */
    private fun createQuestionPanel(context: Context?): Panel {
        val questionPanel = Panel(context)

        val questionPanelLayoutParam = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        questionPanel.layoutParams = questionPanelLayoutParam
        questionPanel.orientation = LinearLayout.HORIZONTAL
        questionPanel.setPadding(SurveyViewSettings.LeftPadding, SurveyViewSettings.VerticalEntryPadding, SurveyViewSettings.LeftPadding, SurveyViewSettings.VerticalEntryPadding)
        questionPanel.gravity = Gravity.CENTER_VERTICAL
        questionPanel.setBackgroundColor(Color.WHITE)
        return questionPanel
    }

    /**
     * Sets the header text. The safe call makes this a no-op only if the header has not been built
     * yet.
     */
    fun SetHeader(name: String) {
        sectionHeader?.setTextValue(name)
    }

    /**
     * Children are added in a fixed order: header, question row, spacer, and then the answer list
     * appended by createAnswerView, so answers appear last. createAnswerView relies on _mainPanel
     * already being set; otherwise its safe call would drop the answer list.
     */
    fun initialize(context: Context): View {
        val mainPanel = initializeMainPanel(context)
        _mainPanel = mainPanel
        val sectionHeader = Header(context, false)
        _mainPanel!!.addView(sectionHeader)
        sectionHeader.setStyle(BackgroundStyle.WaproGray)
        sectionHeader.setEllipsize(TextUtils.TruncateAt.END)
        this.sectionHeader = sectionHeader
        val questionPanel = createQuestionPanel(context)
        _mainPanel!!.addView(questionPanel)
        _mainPanel!!.addView(VerticalSpacer(context))
        _questionPanel = questionPanel
        val questionLayout = initializeQuestionPanel(context, mainPanel)
        _questionPanel!!.addView(questionLayout)
        createAnswerView()
        return mainPanel
    }


    /**
     * Creates a vertical pane with weight 1 and a minimum height of MinRowHeight, holding the
     * icon-and-name tile.
     */
    private fun initializeQuestionPanel(context: Context?, mainPanel: Panel): Panel {
        val resultPane = Panel(context)
        val resultPaneLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT, 1f
        )
        resultPane.layoutParams = resultPaneLayoutParams
        resultPane.gravity = Gravity.CENTER_VERTICAL
        resultPane.minimumHeight = SurveyViewSettings.MinRowHeight
        resultPane.orientation = LinearLayout.VERTICAL

        val tileGroup = Panel(context)

        initializeTilePanel(context, tileGroup)
        resultPane.addView(tileGroup)
        return resultPane
    }

    private fun initializeTilePanel(context: Context?, pane: Panel?) {
        val resultPaneLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT, 1f
        )
        pane!!.layoutParams = resultPaneLayoutParams
        pane.orientation = LinearLayout.HORIZONTAL
        pane.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // The icon is added first. The label after it has weight 1, so it takes the remaining
        // width.
        pane.addView(initializeIcoQuestion(context))
        val name = Label(context)
        initializeNameLabel(context, name)
        pane.addView(name)
    }



    /**
     * Loads the question icon drawable at its natural size. context must be non-null because of
     * the !!.
     */
    private fun initializeIcoQuestion(context: Context?): ImageView {
        val resultImage = ImageView(context)
        resultImage.setImageDrawable(
            ResourcesCompat.getDrawable(context!!.resources,
            R.drawable.ico_window_question, null))
        val layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        resultImage.layoutParams = layoutParams
        return resultImage
    }

    /**
     * The label is indented by LeftPadding from the icon and ellipsized at the end when the name
     * is too long.
     */
    private fun initializeNameLabel(context: Context?, name: Label) {
        val resultNameLabelLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT, 1f
        )
        name.layoutParams = resultNameLabelLayoutParams
        name.setPadding(SurveyViewSettings.LeftPadding, 0, 0, 0)
        name.text = buildNameLabelText()
        name.ellipsize = TextUtils.TruncateAt.END
    }

    /**
     * Formats the question name with TitleColor, TitleSize and bold. If createFormatedText returns
     * null, the result is empty text rather than an error.
     */
    private fun buildNameLabelText(): CharSequence {
        val resultSpan = SpannableStringBuilder()

        val formattedName: SpannableString? = SpannableTextUtils.createFormatedText(
            _surveyItem.surveyQuestion.name,
            SurveyViewSettings.TitleColor,
            SurveyViewSettings.TitleSize,
            Typeface.BOLD
        )
        if (formattedName != null) {
            resultSpan.append(formattedName)
        }
        return resultSpan
    }

    private fun createAnswerView() {
        val context = context
        val answerListPanel = Panel(context)
        answerListPanel.orientation = LinearLayout.VERTICAL
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        answerListPanel.layoutParams = layoutParams
        // The same BottomPadding value is applied on all four sides of the answer list.
        answerListPanel.setPadding(
            SurveyViewSettings.BottomPadding,
            SurveyViewSettings.BottomPadding,
            SurveyViewSettings.BottomPadding,
            SurveyViewSettings.BottomPadding
        )
        val answers = _surveyItem.surveyAnswers
        for (sa in answers) {
            // Each answer starts with the item's isShow flag as its visibility.
            addAnswerControl(sa, answerListPanel, _surveyItem.isShow)
        }
        _mainPanel?.addView(answerListPanel)
    }

    /**
     * A null answer is looked up as type id 0. The builders dereference the answer with !!, so
     * they need it to be non-null.
     */
    private fun addAnswerControl(sa: SurveyAnswer?, parent: Panel, visible: Boolean) {
        var aControl: View? = null
        val type: SurveyAnswerType =
            SurveyAnswerType.getType(sa?.surveyAnswerTypeId ?: 0)
        when (type) {
            SurveyAnswerType.ManyFromMany -> aControl = initializeCheckBoxControl(sa, visible)
            // aControl is still null here, so the radio group builder returns the group only on
            // its first call and null on later calls.
            SurveyAnswerType.OneFromMany -> aControl = initializeRadioGroupControl(sa, aControl, visible)
            SurveyAnswerType.YesNo -> aControl = initializeYesNoControl(sa, visible)
            SurveyAnswerType.Text -> aControl = initializeTextControl(sa, visible)
            SurveyAnswerType.Value -> aControl = initializeNumericControl(sa, visible)
            SurveyAnswerType.Photo -> aControl = initializePhotoControl(sa, visible)
            else -> {}
        }
        // Nothing is added for unhandled types or for single-choice answers after the first. The
        // shared group therefore sits where the first single-choice answer appeared.
        if (aControl != null) parent.addView(aControl)
    }

    /**
     * Unlike the other builders, the yes/no control is not given the click callback.
     */
    private fun initializeYesNoControl(sa: SurveyAnswer?, visible: Boolean): View? {
        val control = SurveyAnswerControl(
            sa!!, context, visible, null,
            (_status ?: 0) == 1
        )
        _answerControls.add(control)
        return control.view
    }

    // All single-choice answers of the question share one SegmentedControl, which is returned only once
    private fun initializeRadioGroupControl(
        sa: SurveyAnswer?,
        aControl: View?,
        visible: Boolean
    ): View? {
        var aControl1 = aControl
        // Example with three single-choice answers: the first call creates and returns the group,
        // and the second and third return the null they received. The group is therefore added to
        // the list panel exactly once.
        if (segmentedControl == null) {
            segmentedControl = SegmentedControl(context)
            val radioGroup = segmentedControl
            radioGroup?.orientation = LinearLayout.VERTICAL
            radioGroup?.gravity = Gravity.START
            radioGroup?.setBackgroundColor(Color.TRANSPARENT)
            radioGroup?.setPadding(0, 0, 0, 0)
            aControl1 = radioGroup
        }
        // Each single-choice control is built against the shared group rather than its own view,
        // so the group holds all the choices.
        val control = SurveyAnswerControl(sa!!, context, visible, segmentedControl,(_status ?: 0) == 1)
        control.setOnAnswerControlClicked(_onAnswerControlClicked)
        _answerControls.add(control)
        return aControl1
    }

    /**
     * The click callback is attached here, but onClicked acts only for OneFromMany, so check-box
     * clicks clear nothing.
     */
    private fun initializeCheckBoxControl(sa: SurveyAnswer?, visible: Boolean): View? {
        val control = SurveyAnswerControl(sa!!, context, visible, null,(_status ?: 0) == 1)
        control.setOnAnswerControlClicked(_onAnswerControlClicked)
        _answerControls.add(control)
        return control.view
    }

    /**
     * The text control's own view is returned and added as a separate row.
     */
    private fun initializeTextControl(sa: SurveyAnswer?, visible: Boolean): View? {
        val control = SurveyAnswerControl(sa!!, context, visible, null,(_status ?: 0) == 1)
        control.setOnAnswerControlClicked(_onAnswerControlClicked)
        _answerControls.add(control)
        return control.view
    }

    /**
     * The numeric control's own view is returned and added as a separate row.
     */
    private fun initializeNumericControl(sa: SurveyAnswer?, visible: Boolean): View? {
        val control = SurveyAnswerControl(sa!!, context, visible, null,(_status ?: 0) == 1)
        control.setOnAnswerControlClicked(_onAnswerControlClicked)
        _answerControls.add(control)
        return control.view
    }

    /**
     * The photo control's own view is returned and added as a separate row.
     */
    private fun initializePhotoControl(sa: SurveyAnswer?, visible: Boolean): View? {
        val control = SurveyAnswerControl(sa!!, context, visible, null,(_status ?: 0) == 1)
        control.setOnAnswerControlClicked(_onAnswerControlClicked)
        _answerControls.add(control)
        return control.view
    }
}
