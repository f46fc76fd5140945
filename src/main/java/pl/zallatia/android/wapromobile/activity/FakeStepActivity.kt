/*
 * Hosts one screen that looks like a wizard step, without a real wizard behind it. onCreate makes
 * a RelativeLayout root holding a vertical content layout, and subclasses fill it through
 * addContent. Callers then set the review flag, step count and current step, and call
 * afterInitialization. Outside review mode, that call adds a step progress indicator to the action
 * bar or title bar and pins Back/Save buttons to the bottom. The setters must come first, because
 * their values are read only once. The step ends through finish() with a result: the left button
 * gives RESULT_CANCELED, the right button gives RESULT_OK with cancelWizard false, and a confirmed
 * menu cancel gives RESULT_OK with cancelWizard true.
 */
package pl.zallatia.android.wapromobile.activity

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.Bottom.BottomButtonStyle
import ZallaTia.Controls.Buttons.Bottom.BottomButtons
import ZallaTia.Controls.Buttons.Bottom.BottomButtonsFactory
import ZallaTia.Controls.CloseQuestionDialog
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.RadioButtons.Circle
import ZallaTia.Controls.RadioButtons.CircleProgress
import ZallaTia.Controls.Wizard.WizardButtons

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary

/**
 * Activity imitating a single wizard step.
 */
abstract class FakeStepActivity : BaseActivity() {

    private var _bottomButtons: BottomButtons? = null

    private var _mainLayout: RelativeLayout? = null

    private val _wizardButtonStyle = BottomButtonStyle.Normal

    private var _circleProgress: CircleProgress? = null

    private var _contentLayout: LinearLayout? = null

    /**
     * When true, afterInitialization adds no progress indicator and no buttons, and no cancel menu
     * item is added.
     */
    protected var _isReview: Boolean = false
    /**
     * Read only inside afterInitialization, so changes made after that call do not update the
     * indicator.
     */
    protected var _stepsCount: Int = 0
    protected var _currentStepIndex: Int = 0

    /**
     * Gets wizzard action buttons such as create, back or cancel.
     */
    val bottomButtons: BottomButtons?
        get() = _bottomButtons

    /**
     * Return main layout of the activity.
     */
    val mainLayout: RelativeLayout?
        get() = _mainLayout

    /**
     * Return layout containing content of the activity.
     *
     * @return layout containing content of the activity
     */
    val contentLayout: LinearLayout?
        get() = _contentLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _mainLayout = RelativeLayout(this)
        _mainLayout!!.layoutParams = FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )

        // The content layout fills the root until createBottomPanel adds a rule that keeps it
        // above the buttons.
        setContentView(_mainLayout)

        _contentLayout = LinearLayout(this)
        _contentLayout!!.setBackgroundColor(resources.getColor(R.color.tabHeadersBackground))
        _contentLayout!!.id = ContentLayoutID
        _contentLayout!!.orientation = LinearLayout.VERTICAL
        _contentLayout!!.layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        )

        _mainLayout!!.addView(_contentLayout)
    }

    /**
     * Adds content to activity.
     *
     * @param [view] to be added to content layout
     */
    fun addContent(view: View) {
        _contentLayout?.addView(view)
    }

    fun setIsReview(isReview: Boolean) {
        _isReview = isReview
    }

    fun setStepsCount(stepsCount: Int) {
        _stepsCount = stepsCount
    }

    fun setCurrentStepIndex(currentStepIndex: Int) {
        _currentStepIndex = currentStepIndex
    }

    /**
     * Method is called after end of initialization stage.
     * Create additional components - bottom panel, circle progress.
     */
    fun afterInitialization() {
        // Review mode skips every extra component, so bottomButtons stays null.
        if (!_isReview) {
            createCircleProgress()
            setHideHomeMenuItem(true)
            createBottomPanel()
        }
    }

    /**
     * Creates wizard buttons at the bottom of the screen.
     */
    fun createBottomPanel() {
        // The null guard makes repeat calls do nothing, so only one button bar is ever added.
        if (_bottomButtons == null) {
            _bottomButtons = BottomButtonsFactory.createBottomButtons(_wizardButtonStyle, this)
            _bottomButtons?.id = WizardButtonsId
            // The wrapper only sets the bar into BackSave mode and is not kept afterwards.
            val wizardButtons = WizardButtons(_bottomButtons, BottomButtonStyle.Normal)
            wizardButtons.setupButtons(WizardButtons.ButtonsMode.BackSave)

            // The listener objects held at this moment are handed over. setOnLeftButtonClicked or
            // setOnRightButtonClicked must therefore be called before this method, because later
            // calls only change the fields.
            _bottomButtons?.setOnCancelButtonClickListener(_onLeftButtonClicked)
            _bottomButtons?.setOnActionButtonClickListener(_onRightButtonClicked)

            val bottomButtonsLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            bottomButtonsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

            _bottomButtons?.layoutParams = bottomButtonsLayoutParams

            val params = _contentLayout?.layoutParams as RelativeLayout.LayoutParams?

            if (params != null) {
                // Ends the content layout at the button bar's top edge, using the bar's id as the
                // anchor, so the buttons do not cover the content.
                params.addRule(RelativeLayout.ABOVE, if (_bottomButtons == null) 0 else _bottomButtons!!.id)
            }

            _mainLayout?.addView(_bottomButtons)
        }
    }

    /**
     * Sets click listener for left button
     *
     * @param clickListener
     */
    fun setOnLeftButtonClicked(clickListener: View.OnClickListener) {
        _onLeftButtonClicked = clickListener
    }

    /**
     * Sets click listener for right button.
     *
     * @param clickListener
     */
    fun setOnRightButtonClicked(clickListener: View.OnClickListener) {
        _onRightButtonClicked = clickListener
    }

    /**
     * Creates CircleProgress in action bar menu
     */
    private fun createCircleProgress() {
        _circleProgress = CircleProgress(this)
        _circleProgress!!.layoutParams = FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        // Keeps the view's own left, top and bottom padding and replaces only the right padding
        // with the scaled constant.
        val paddingBottom = if (_circleProgress == null) 0 else _circleProgress!!.paddingBottom
        val paddingTop = if (_circleProgress == null) 0 else _circleProgress!!.paddingTop
        val paddingLeft = if (_circleProgress == null) 0 else _circleProgress!!.paddingLeft
        _circleProgress?.setPadding(paddingLeft, paddingTop, RightCircleProgressPadding, paddingBottom)

        val actionBar = this.actionBar
        if (actionBar != null && actionBar.isShowing) {
            // Goes into the action bar's custom view when it is showing, and into the classic
            // title bar's frame otherwise. If neither container exists, the indicator is never
            // attached.
            val titleBarLayout = actionBar.customView as RelativeLayout?

            if (titleBarLayout != null) {
                titleBarLayout.addView(_circleProgress)
            }
        } else {
            createCircleProgressInTitleBar()
        }

        // The step count must be set before prepareCircles, which reads child circles by position.
        _circleProgress?.setSteps(_stepsCount)
        prepareCircles()
    }

    private fun createCircleProgressInTitleBar() {
        val titleBarLayout = this.getFrameLayoutFromTitleBar()

        titleBarLayout?.addView(_circleProgress)
    }

    /**
     * Gets FrameLayout parent from the title bar
     *
     * @return
     */
    private fun getFrameLayoutFromTitleBar(): FrameLayout? {
        val title = findViewById<View>(android.R.id.title)

        if (title != null) {
            // Returns the parent of the standard title view, or null when the window has no
            // classic title.
            return title.parent as FrameLayout
        }

        return null
    }

    /**
     * Prepares circles in circle progress
     */
    private fun prepareCircles() {
        // potrzebuje odknocznic tyle razy ile aktualna pozycja wiezarda jest
        var i = 0

        // Marks every step before the current one as valid. With _currentStepIndex 2, children 0
        // and 1 are marked and child 2 is left as is. Positions with no child give null and are
        // skipped.
        while (i < _currentStepIndex) {
            val circle = _circleProgress?.getChildAt(i) as Circle?
            circle?.setIsValid(true)
            ++i
        }

        // Posted, so setCurrentStep runs from the view's message queue after this setup has
        // returned.
        _circleProgress?.post(Runnable {
            if (_circleProgress != null) {
                _circleProgress!!.setCurrentStep(_currentStepIndex)
            }
        })
    }

    /**
     * Method called in initialize menu
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Always returns true, so the menu is shown. The cancel item is added only when the base
        // class agrees and the screen is not in review mode.
        if (super.onPrepareOptionsMenu(menu)) {
            if (!_isReview) {
                val item = menu.add(0, 0, 0, MenuCancelLabel)
                item.title = resources.getString(R.string.anuluj)
                item.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_cancel, null)

                item.setOnMenuItemClickListener(_menuCancelClicked)
            }
        }

        return true
    }

    /**
     * Default left action: ends the step as cancelled, with no result data.
     */
    private var _onLeftButtonClicked: View.OnClickListener = View.OnClickListener {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Default right action: ends the step as accepted, with cancelWizard false.
     */
    private var _onRightButtonClicked: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            val i = Intent()
            i.putExtra("cancelWizard", false)
            setResult(Activity.RESULT_OK, i)
            finish()
        }
    }

    /**
     * Failures while building or showing the dialog go to ExceptionHandler instead of propagating.
     * Returning true marks the click as handled.
     */
    private val _menuCancelClicked = MenuItem.OnMenuItemClickListener {
        try {
            askForClose()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        true
    }

    private fun askForClose() {
        val dialog = CloseQuestionDialog()

        dialog.showDialog(
                this, WaproDictionary.WarningDialogTitle,
                resources.getString(R.string.resetCountingAsk), _closeListener, null)
    }

    /**
     * Runs only when the user confirms the close question.
     */
    private val _closeListener = OnClickListener {
        cancelWizard()
        true
    }

    /**
     * Finishes the activity with the wizard cancel flag set.
     */
    private fun cancelWizard() {
        // A cancelled wizard also returns RESULT_OK, so the caller has to read the cancelWizard
        // extra to tell it apart from a normal save.
        val i = Intent()
        i.putExtra("cancelWizard", true)

        setResult(Activity.RESULT_OK, i)
        finish()
    }

    companion object {
        /**
         * Fixed view ids. WizardButtonsId is the anchor for the content layout's ABOVE rule.
         */
        private val ContentLayoutID = 1
        private val WizardButtonsId = 2

        private val MenuCancelLabel: CharSequence? = null

        /**
         * Computed once when the class is initialised, from 19 scaled through DisplayMeasure.
         */
        private val RightCircleProgressPadding = DisplayMeasure.getInstance().scalePixelLength(19)
    }
}
