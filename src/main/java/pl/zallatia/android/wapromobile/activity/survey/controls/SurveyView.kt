/*
 * Builds a scrollable survey form: a header, a title panel with the survey's validity dates, one
 * SurveyItemControl per question supplied by SurveyManager, and a bottom save button. The controls
 * are kept in a SparseArray keyed by question id, and that map drives header renumbering, showing
 * and hiding questions, clearing answers and saving. Every control reports answer edits through
 * one shared callback that raises a dirty flag, and only a save that completes without an
 * exception lowers it again. Save, discard and clear-answer prompts all reuse one MessageDialog,
 * and the listeners passed to it decide what runs when the user confirms. The constructor must set
 * up the manager before initialize runs, because the question lists and their visibility are read
 * from it.
 */
package pl.zallatia.android.wapromobile.activity.survey.controls

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Layout.OffsetValue
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.BackgroundFactory
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.Buttons.Bottom.BottomButtonStyle
import ZallaTia.Controls.Buttons.Bottom.BottomButtons
import ZallaTia.Controls.Buttons.Bottom.BottomButtonsFactory
import ZallaTia.Controls.Buttons.Bottom.TextBottomButtons
import ZallaTia.Controls.Dialog.MessageDialog
import ZallaTia.Controls.Dialog.OnClickListener as DialogOnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Header
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.Panel
import ZallaTia.Controls.ScrollPanel

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.activity.HeaderBuilder
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.survey.Survey
import pl.zallatia.android.wapromobile.entity.survey.SurveyItem
import pl.zallatia.android.wapromobile.entity.survey.SurveyManager
import pl.zallatia.android.wapromobile.entity.survey.SurveyQuestion

class SurveyView : Panel
{
    // Created lazily by showMsgDialog and then reused, with createDialog called again for each new
    // message.
    private var _messageDailog: MessageDialog? = null
    // Stays null until initializeMenu runs at the end of initialize, so getMenuItems leaves it out
    // if construction stopped earlier.
    private var mDeleteMenuItem: MenuItem? = null
    // Key is surveyQuestionId, with a null id mapped to 0, and every lookup in this class applies
    // the same rule.
    private  val mControlsList: SparseArray<SurveyItemControl> = SparseArray()
    // setupSurvey is called only when appCardId is non-null; otherwise the manager is used without
    // setup.
    private var mSurveyManager: SurveyManager? = null
    // Set by any control's answer-changed callback and reset in saveSurvey once saveSurveyResult
    // returns.
    private var mHasChanges: Boolean = false

    /**
     * Zwraca true, jeśli w ankiecie są niezapisane zmiany.
     */
    fun hasUnsavedChanges(): Boolean {
        return mHasChanges
    }

    // Must run after the question controls have been added to mControlsList, since only controls
    // already in the map receive the Runnable; all of them share one instance.
    private fun registerAnswerChangedCallbacks() {
        val callback = Runnable { mHasChanges = true }
        for (i in 0 until mControlsList.size()) {
            mControlsList.valueAt(i).setOnAnswerChangedCallback(callback)
        }
    }

    /**
     * Pokazuje ostrzeżenie o utracie zmian i wykonuje callback po potwierdzeniu.
     */
    fun showDiscardChangesDialog(onConfirmDiscard: Runnable) {
        // The cancel button gets a null listener, so onConfirmDiscard runs only from the accept
        // button.
        try {
            val discardListener = object : DialogOnClickListener {
                override fun onClick(view: View?): Boolean {
                    onConfirmDiscard.run()
                    return true
                }
            }

            val message = resources.getString(R.string.DISCARD_SURVEY_CHANGES)
            showMsgDialog(message, discardListener, null)
        } catch (ex: Exception) {
            // A failure in the resource lookup or the dialog is handed to ExceptionHandler instead
            // of reaching the caller.
            ExceptionHandler.handleException(ex)
        }
    }
    // The save button asks for confirmation first. Accept runs saveSurvey, which notifies
    // mOnSaveClickListener itself; the other button skips saving but still notifies that listener,
    // so the outside listener runs on both paths.
    private  val mSaveListener: View.OnClickListener = object : View.OnClickListener
    {
        private val saveButtonListener = object : DialogOnClickListener
        {
            override fun onClick(v: View): Boolean
            {
                saveSurvey()
                return true
            }
        }

        private val onClickNoListener = object : DialogOnClickListener
        {

            override fun onClick(view: View): Boolean
            {
                if (mOnSaveClickListener != null)
                {
                    // The view passed here is the clicked dialog button, whereas saveSurvey passes
                    // this SurveyView.
                    mOnSaveClickListener?.onClick(view);
                }
                return true
            }
        }

        override fun onClick(v: View)
        {
            try
            {
                val message: String = resources.getString(R.string.SAVE_SURVEY)
                showMsgDialog(message, saveButtonListener, onClickNoListener)
            }
            catch (ex: Exception)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }
    // Only opens the confirmation dialog; the clearing itself happens in _onClickYesListener.
    private val mDeleteMenuItemListener: View.OnClickListener = object : View.OnClickListener
    {
        override fun onClick(v: View)
        {
            try
            {
                handleDeleteMenuItem();
            }
            catch (ex: Exception)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    // Controls raise this when a question's visibility should change; showQuestion toggles the
    // control stored under that id and then renumbers the headers.
    private val mOnQuestionVisibleListener = object : OnQuestionVisibleListener {
        override fun onVisibleChanged(questionId: Int, visible: Boolean) {
            showQuestion(questionId, visible)
        }
    }

    /**
     * Metoda usuwająca odpowiedz z ankiety.
     * */
    private val _onClickYesListener: DialogOnClickListener = object : DialogOnClickListener {
        /**
         * Metoda usuwająca odpowiedz z ankiety
         *
         * @param v kliknięty widok
         * @return true
         */
        override fun onClick(v: View): Boolean {
            // Walks only topQuestions. Each control found under a question's id is told whether
            // that question is currently visible, with false used when the manager returns null,
            // and questions without a control are skipped.
            try {
                if (mSurveyManager != null) {
                    //for all question up in hierarchy
                    val list: List<SurveyQuestion>? = mSurveyManager?.topQuestions
                    if (list != null) {
                        for (question: SurveyQuestion in list) {
                            //get visibility of the question
                            val isVisible: Boolean = mSurveyManager?.isQuestionVisible(question)
                                    ?: false
                            val control: SurveyItemControl? = mControlsList.get(
                                    question.surveyQuestionId ?: 0
                            )
                            control?.clearAnswers(isVisible)
                        }
                    }
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }

            // Returns true even when clearing threw, so the dialog sees the click as handled
            // either way.
            return true
        }
    }

    // Optional outside listener, called after a successful save and also when the user declines to
    // save.
    private var mOnSaveClickListener : View.OnClickListener? = null

    /**
     * Initializes a new instance of the SurveyView class
     */
    constructor(context: Context, surveyId: Int?, appCardId: AppCardIdentifier?, sourceId: Int?)
        : super(context)
    {
        // Any exception leaves the view partly built; for example, if initialize fails midway, no
        // delete menu item is created.
        try {
            mSurveyManager = SurveyManager()
            if (appCardId != null)
            {
                // A null surveyId or sourceId is passed on as 0.
                mSurveyManager?.setupSurvey(surveyId ?: 0, appCardId, sourceId ?: 0)
            }

            initialize(context, surveyId);
       } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    // Puts the delete item first when it exists, followed by the base Panel's items.
    override fun getMenuItems(): List<MenuItem>
    {
        val menuItems = mutableListOf<MenuItem>()

        if (mDeleteMenuItem != null) {
            menuItems.add(mDeleteMenuItem!!)
        }
        menuItems.addAll(super.getMenuItems())

        return menuItems
    }

    fun setOnSaveClickListener(listener: View.OnClickListener?) {
        mOnSaveClickListener = listener
    }

    // The header and the panel's own layout are set first. Then the title, questions and buttons
    // go into an inner pane, which is wrapped in a ScrollPanel added below the header. A null
    // surveyId looks up survey 0.
    private fun initialize(context: Context, surveyId: Int?)
    {
        val survey = Survey.find(surveyId ?: 0)

        var title = resources.getString(R.string.Title)
        initializeHeader(context, title);

        initializeMainPanel(context);

        val pane = Panel(context);
        pane.setOrientation(LinearLayout.VERTICAL);
        pane.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        initializeTitlePanel(context, survey, pane);
        initializeQuestionListPanel(context, pane, survey);
        initializeButtons(context, pane);

        val controlCollectionScrollable = ScrollPanel(context);
        controlCollectionScrollable.setOrientation(LinearLayout.VERTICAL);
        // Fill-viewport stretches the pane to the visible height when content is short, so the
        // question panel, which has weight 1, can take up the spare space.
        controlCollectionScrollable.isFillViewport = true;
        controlCollectionScrollable.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        controlCollectionScrollable.addView(pane);
        addView(controlCollectionScrollable);

        // Rejestrowanie callbacków zmiany odpowiedzi po utworzeniu kontrolek
        registerAnswerChangedCallbacks()

        initializeMenu();
    }

    private fun handleDeleteMenuItem()
    {
        askForDelete();
    }

    private fun askForDelete()
    {
        var message = resources.getString(R.string.IF_CLEAR_ANSWER)
        showMsgDialog(message, _onClickYesListener, null)
    }

    // With an accept listener the dialog shows Cancel and Accept buttons; without one it shows
    // only the cancel button, labelled OK. The cancel listener may be null on the two-button path.
    private fun showMsgDialog(message: String, acceptButtonListener: DialogOnClickListener?, cancelButtonListener: DialogOnClickListener?) {
        //create message _dialog
        if (_messageDailog == null)
            _messageDailog = MessageDialog()
        _messageDailog?.createDialog(context, resources.getString(R.string.MSGTITLE), message);
        //set button
        if (acceptButtonListener != null) {
            _messageDailog?.setCancelButtonText(resources.getString(R.string.CancelButtonText));
            _messageDailog?.setCancelButtonListener(cancelButtonListener);
            _messageDailog?.setActionButtonText(resources.getString(R.string.AcceptButtonText));
            _messageDailog?.setActionButtonListener(acceptButtonListener);
        } else {
            _messageDailog?.setCancelButtonText(resources.getString(R.string.OKButtonText));
        }
        //show
        _messageDailog?.showDialog();
    }

    private fun initializeMenu()
    {
        mDeleteMenuItem = MenuItem();
        mDeleteMenuItem?.setName(resources.getString(R.string.DeleteMenuItemName));
        mDeleteMenuItem?.setOnClickListener(mDeleteMenuItemListener);

        val deleteIcon = ResourcesCompat.getDrawable(
                resources,
                R.drawable.ico_delete,
                null
        );

        mDeleteMenuItem?.setImage(deleteIcon);
    }

    private fun initializeTitlePanel(context: Context?, survey: Survey?, pane: Panel)
    {
        val titlePanel = Panel(context);
        titlePanel.setOrientation(LinearLayout.VERTICAL);
        titlePanel.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        titlePanel.background = BackgroundFactory.createBackgroundDrawable(context, BackgroundStyle.WaproGray, 0);
        //margin: left pixels,top pixels, right pixels, bottom pixels
        val left = DisplayMeasure.getInstance().scalePixelLength(6);
        val top = DisplayMeasure.getInstance().scalePixelLength(5);
        val right = DisplayMeasure.getInstance().scalePixelLength(6);
        val bottom = DisplayMeasure.getInstance().scalePixelLength(10);

        titlePanel.setMargin(
            OffsetValue(left, top, right, bottom)
        );

        // build() returns the view that gets added, and setName and setDescription are called on
        // the builder after that view exists.
        val headerBuilder: HeaderBuilder = HeaderBuilder(context!!, R.drawable.ico_header_survey);
        val titleHeader: View = headerBuilder.build();

        // A missing survey or name gives an empty title.
        val title = survey?.name ?: ""
        headerBuilder.setName(title);
        headerBuilder.setDescription(getTitleDescription(survey));

        titlePanel.addView(titleHeader);
        pane.addView(titlePanel);
    }

    // Picks one of four texts. Both dates give validFrom, the from date, to, then the to date.
    // Only the end date gives validTo plus that date, and only the start date gives validFrom plus
    // that date. With neither, the validFor text alone is used. Dates use the "DL" format, so a
    // survey with only validFrom set shows validFrom followed by that formatted date.
    private fun getTitleDescription(survey: Survey?): String
    {
        var description = ""

        val from = survey?.validFrom;
        val _to = survey?.validTo;

        if (from != null && _to != null) {
            description = StringBuilder().append(resources.getString(R.string.validFrom))
                    .append(ValueFormatter.formatDateValue(survey?.validFrom,"DL"))
                    .append(resources.getString(R.string.to))
                    .append(ValueFormatter.formatDateValue(survey?.validTo, "DL")).toString();
        } else if (from == null && _to != null)
        {
            description = StringBuilder().append(resources.getString(R.string.validTo))
                    .append(ValueFormatter.formatDateValue(survey?.validTo, "DL")).toString();
        } else if (from != null && _to == null)
        {
            description = StringBuilder().append(resources.getString(R.string.validFrom))
                    .append(ValueFormatter.formatDateValue(survey?.validFrom, "DL")).toString();
        } else if (from == null && _to == null)
        {
            description = resources.getString(R.string.validFor);
        }
        return description;
    }

    // Added straight to this panel before the scroll panel, so the header stays outside the
    // scrolling area.
    private fun initializeHeader(context: Context, surveyTitle: String) {
        val header = Header(context, false)

        header.setTextValue(surveyTitle)
        addView(header)
    }

     private fun initializeMainPanel(context: Context?)
     {
        // Weight 1 lets this panel take the remaining space in its parent LinearLayout.
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
        orientation = LinearLayout.VERTICAL;
        isFocusable = true;
        isFocusableInTouchMode = true;
    }

     private fun initializeQuestionListPanel(context: Context?, pane: Panel, survey: Survey?) {
        val controlCollection = Panel(context);
        controlCollection.setOrientation(LinearLayout.VERTICAL);
        controlCollection.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);

        // Controls are created in sortedListQuestion order, which is also their order on screen,
        // and renumerate runs once after all of them are added.
        for (question in mSurveyManager?.sortedListQuestion ?: emptyList() ) {
            createQuestion(context, question, controlCollection, survey)
        }
        pane.addView(controlCollection);

        renumerate();
    }

     private fun initializeButtons(context: Context?, pane: Panel) {
        val buttonPanel: BottomButtons = BottomButtonsFactory.createBottomButtons(BottomButtonStyle.Normal, context);
        // The cast expects the Normal style to produce TextBottomButtons; any other type throws,
        // and the constructor's catch handles it. The cancel button is hidden, leaving only the
        // save action.
        val bottomButtons = buttonPanel as TextBottomButtons;
        bottomButtons.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bottomButtons.setCancelButtonVisibility(View.GONE);
        bottomButtons.setActionButtonText(resources.getString(R.string.ZAPISZ));
        bottomButtons.setOnActionButtonClickListener(mSaveListener);
        pane.addView(bottomButtons);
    }

     // Numbers only visible controls, consecutively and in sortedListQuestion order. For example,
     // with questions A, B and C where B is hidden, A gets PYTANIE followed by 1 and C gets
     // PYTANIE followed by 2, while B's header stays as it was.
     private fun renumerate() {
        val questions: List<SurveyQuestion>? = mSurveyManager?.sortedListQuestion
        if (questions != null) {
            var index = 0;
            for (question in questions) {
                val control: SurveyItemControl? = mControlsList.get(question.surveyQuestionId ?: 0)
                if (control?.isVisible() == true) {
                    index++;

                    control.SetHeader(StringBuilder().append(resources.getString(R.string.PYTANIE)).append(index).toString());
                }
            }
        }
    }

     private fun createQuestion(context: Context?, question: SurveyQuestion, pane: ViewGroup, survey: Survey?) {
        //get visibility of this question
        val status: Boolean? = mSurveyManager?.isQuestionVisible(question);
        //get all answers of this question
        val answers = mSurveyManager?.getQuestionAnswers(question.surveyQuestionId) ?: emptyList()
        //create surveyItem
        val item: SurveyItem = SurveyItem(question, answers, status ?: false)
        //create control
        val control: SurveyItemControl = SurveyItemControl(context!!, item, survey?.status)
        control.setOnQuestionVisibleListener(mOnQuestionVisibleListener)

        //addToHash
        mControlsList.append(question.surveyQuestionId ?: 0, control);
        //add control to panel
        val layoutParams: LayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        pane.addView(control, layoutParams);
    }

     // An unknown id finds no control, but the headers are still renumbered.
     private fun showQuestion(questionId: Int, visible: Boolean) {
        val control: SurveyItemControl? = mControlsList.get(questionId)
        control?.showQuestion(visible);
        renumerate();
    }

    // Passes the whole control map to the manager. The dirty flag is cleared and the outside
    // listener is called, with this view as argument, only when saving did not throw.
    internal fun saveSurvey() {
        try {
            mSurveyManager?.saveSurveyResult(mControlsList)
            mHasChanges = false
            if (mOnSaveClickListener != null)
                mOnSaveClickListener?.onClick(this);

        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }
}
