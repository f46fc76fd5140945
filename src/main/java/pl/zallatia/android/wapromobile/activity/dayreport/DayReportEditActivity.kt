/*
 * Runs the screen that starts or closes the working day's report, using a wizard with a single
 * step. onCreate looks up the application's open day report: with none it builds a new report with
 * defaults (start mode); otherwise it loads that report, fetches its last report info and marks it
 * closed (close mode). initializeWizard must create _wizard before createBaseStep's step is added
 * to it, and _dayReport and _startDay must be set before either runs, because controls and labels
 * are built from them. The wizard's save button and every dialog listener lead into saveDayReport,
 * which validates the report and then persists it, asks for confirmation, or finishes open visits
 * and validates again.
 */
package pl.zallatia.android.wapromobile.activity.dayreport

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Label
import ZallaTia.Controls.Panel
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.dayreport.DayReport
import pl.zallatia.android.wapromobile.entity.dayreport.DayReportValidate
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteDetailStatus
import pl.zallatia.android.wapromobile.utils.Validate

class DayReportEditActivity : BaseEditActivity() {

    /**
     * Report being edited: a new report in start mode or the loaded open report in close mode. It
     * stays null only if onCreate fails before assigning it, and saveDayReport then does nothing.
     */
    private var _dayReport: DayReport? = null
    /**
     * True when no open report was found. It chooses the wizard title and save text, which mileage
     * field gets the true flag, and whether the close-day labels appear.
     */
    private var _startDay = false
    private var _stepBase: Step? = null
    private var _wizard: Wizard? = null
    /**
     * Read from the MileageCounter parameter in onCreate. When false, createBaseStep adds no
     * mileage or car-change controls.
     */
    private var _mileageRequired = true
    /**
     * Shared by the window title and by the wizard step's title and caption, so it must be set
     * before initializeWizard and createBaseStep run.
     */
    private var _wizardTitle = ""

    /**
     * Wizard save button handler. It runs the first validation pass with startEndDay = false.
     */
    private val _saveClicked: OnSaveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            saveDayReport(false)
        }
    }

    /**
     * Clears the wizard before finishing the activity, whether or not the wizard ended
     * successfully.
     */
    private val _endClicked: OnEndClicked = object : OnEndClicked {
        override fun endClicked(successful: Boolean) {
            _wizard?.clear()
            finish()
        }
    }

    /**
     * "Yes" on the not-commenced-visits question finishes those visits. finishVisits then
     * validates the report again, so further dialogs can follow.
     */
    private val _finishNotCommencedVisistsButtonListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            finishVisits(RouteDetailStatus.NotCommenced)
            return true
        }
    }

    private val _finishCommencedVisistsButtonListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            finishVisits(RouteDetailStatus.Commenced)
            return true
        }
    }

    /**
     * "Yes" on the close-day, wrong-date and more-than-three-days dialogs persists the report
     * directly, with no further validation.
     */
    private val _finishButonListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            persist()
            return true
        }
    }

    /**
     * Used after a TooLargeDistanceOnEnd warning. It reruns validation with true instead of false,
     * and canSave decides what that changes.
     */
    private val _acceptEndDistanceButonListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            saveDayReport(true)
            return true
        }
    }

    /**
     * Same rerun with true, used after a TooLargeDistanceOnStart warning.
     */
    private val _acceptStartDistanceButtonListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            saveDayReport(true)
            return true
        }
    }

    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // No open day report means the day is being started, otherwise it is being closed
        try {
            // When the stored report has no id, find is called with 0.
            var currentDayReport: DayReport? = Application.instance.application.currentDayReport
            if (currentDayReport != null) {
                _dayReport = DayReport.find(currentDayReport.dayReportId ?: 0)
            }

            // If find returns null for the stored id, the screen also falls back to start mode and
            // creates a fresh report.
            _startDay = (_dayReport == null)
            _mileageRequired =
                ParameterManager.getBoolean(ParameterType.MileageCounter)
            if (_startDay) {
                _dayReport = DayReport()
                // The non-null assertion cannot fail because the report was assigned on the line
                // above.
                _dayReport!!.setDefaults()
                _wizardTitle = resources.getString(R.string.WizardStartDayTitle)
            } else {
                // Close mode loads the last report info and sets isClosed. saveDayReport later
                // checks isClosed to decide whether to ask for confirmation.
                _dayReport?.getLastReportInfo()
                _dayReport?.isClosed = true
                _wizardTitle = resources.getString(R.string.WizardCloseDayTitle)
            }

            setWindowTitle(_wizardTitle)
            // Must run before the second try block, which adds the step to _wizard. If this block
            // throws first, _wizard may stay null, and the safe calls below then do nothing.
            initializeWizard()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        // A separate try, so step-building errors go to the handler independently of the setup
        // errors above.
        try {
            _stepBase = createBaseStep()
            _wizard?.addControl(_stepBase, ControlLayoutInfo(1, null));
            // Called only after the step has been added.
            _wizard?.afterInitialize();
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Initialize wizard
    // ---------------------------------------------------------------------------------------------
    private fun initializeWizard() {
        // Builds a full-size vertical LinearLayout holding only the wizard and makes it the
        // activity's content view.
        val context: Context = this@DayReportEditActivity
        val mainPanel: LinearLayout = LinearLayout(context)
        mainPanel.orientation = LinearLayout.VERTICAL
        mainPanel.layoutParams = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        // The save button reads the start-day text in start mode and the close-day text in close
        // mode.
        var finishText =
            if (_startDay) resources.getString(R.string.StartDayText) else resources.getString(R.string.CloseDayText)

        _wizard = Wizard(context)
        // The non-null assertion is safe here because _wizard was created on the line above.
        _wizard!!.setMenuCancelIcon(ContextCompat.getDrawable(context, R.drawable.ico_cancel))
        _wizard?.setSaveButtonText(finishText)
        _wizard?.setOnSaveClicked(_saveClicked)
        _wizard?.setOnEndClicked(_endClicked)

        mainPanel.addView(_wizard)
        setContentView(mainPanel)
    }

    /**
     * Creates global control steps.
     *
     * @return base step instance
     */
    private fun createBaseStep(): Step {
        // Created outside the try, so the step is still returned (possibly partly filled) when
        // building its controls throws.
        var step: Step = WizardHelper.createStep(this, _wizardTitle, _wizardTitle)
        try {
            // base wizard layout
            val controlPanel: Panel = WizardHelper.createPagePanel(this)
            // Layout tree: step → controlPanel, which holds the master groupPanel (index 0), the
            // infoPanel (index 1) and, in close mode only, a warning label (index 2).
            step.addControl(controlPanel, ControlLayoutInfo(0, null))

            //MASTER DATA
            // master group panel
            val groupPanel: Panel = WizardHelper.createGroupPanel(this)
            controlPanel.addControl(groupPanel, ControlLayoutInfo(0, null))

            //ReportDate
            val dpw = WizardHelper.addDatePickerViewControl(
                this,
                groupPanel,
                0,
                _dayReport,
                "ReportDate",
                resources.getString(R.string.ReportDateLabel),
                true,
                _startDay
            )
            dpw.setEnableClear(false) //Date can't be cleared


            // The last flag is _startDay for MileageStart and !_startDay for MileageStop. In start
            // mode these are true/false, and in close mode false/true, so the two fields always
            // differ.
            if (_mileageRequired) {
                ///MileageStart
                WizardHelper.addNumericTextBoxControl(
                    this,
                    groupPanel,
                    1,
                    _dayReport,
                    "MileageStart",
                    resources.getString(R.string.MileageStartLabel),
                    false,
                    0,
                    true,
                    _startDay
                )

                ///MileageStop
                WizardHelper.addNumericTextBoxControl(
                    this,
                    groupPanel,
                    2,
                    _dayReport,
                    "MileageStop",
                    resources.getString(R.string.MileageStopLabel),
                    false,
                    1,
                    true,
                    !_startDay
                )

                // The car-change checkbox is bound to "isCarChanged" and exists only when mileage
                // is required.
                WizardHelper.addCheckBoxControl(
                    this,
                    groupPanel,
                    3,
                    _dayReport,
                    "isCarChanged",
                    resources.getString(R.string.IsCarChangedLabel)
                )
            }


            // The info frame is added after the master group and filled by createInfoPanel in the
            // same pass.
            val infoPanel = WizardHelper.createFrame(this)
            controlPanel.addControl(infoPanel, ControlLayoutInfo(1, null))
            createInfoPanel(infoPanel)

            // Close mode only: a centred bold red label shows the close-day info text. Its padding
            // is given in raw pixels, unlike the scaled padding in createInfoPanel.
            if (!_startDay) {
                val label: Label = Label(this)
                label.layoutParams = LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
                )

                label.setPadding(13, 15, 13, 15)
                label.gravity = Gravity.CENTER
                label.text = resources.getString(R.string.CloseDayInfoLabel)
                label.setTypeface(Typeface.BOLD)
                label.setTextColor(Color.rgb(190, 0, 0))
                controlPanel.addControl(label, ControlLayoutInfo(2, null))
            }

        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        return step
    }

    /**
     * Creates information panel, used in [createBaseStep].
     *
     * @param infoPanel base panel
     */
    private fun createInfoPanel(infoPanel: Panel) {
        // The first label is bound to "InfoZaplanowanych" in both modes. Close mode adds labels
        // bound to "InfoWykonanych" and "InfoStanKasy". Each label gets the same styling: padding
        // scaled through DisplayMeasure, black left-aligned text, no background, and a leading
        // icon with scaled gap.
        val context: Context = this@DayReportEditActivity
        val dateTextView = WizardHelper.addLabelControl(
            context,
            infoPanel,
            0,
            _dayReport,
            "InfoZaplanowanych"
        )
        // Only the first label gets top padding, which separates the group from the panel edge.
        // The following labels use 0 at the top.
        dateTextView.setPadding(
            DisplayMeasure.getInstance().scalePixelLength(10),
            DisplayMeasure.getInstance().scalePixelLength(10),
            0,
            DisplayMeasure.getInstance().scalePixelLength(5)
        )
        dateTextView.setTextColor(Color.BLACK)
        dateTextView.gravity = Gravity.START
        dateTextView.background = null
        dateTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_note_check_car, 0, 0, 0)
        dateTextView.compoundDrawablePadding =
            DisplayMeasure.getInstance().scalePixelLength(10)
        if (!_startDay) {
            val finishlabel = WizardHelper.addLabelControl(
                context,
                infoPanel,
                1,
                _dayReport,
                "InfoWykonanych"
            )
            finishlabel.setPadding(
                DisplayMeasure.getInstance().scalePixelLength(10),
                0,
                0,
                DisplayMeasure.getInstance().scalePixelLength(5)
            )
            finishlabel.setTextColor(Color.BLACK)
            finishlabel.gravity = Gravity.START
            finishlabel.background = null
            finishlabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_car_check, 0, 0, 0)
            finishlabel.compoundDrawablePadding =
                DisplayMeasure.getInstance().scalePixelLength(10)

            val cashlabel = WizardHelper.addLabelControl(
                context,
                infoPanel,
                2,
                _dayReport,
                "InfoStanKasy"
            )
            cashlabel.setPadding(
                DisplayMeasure.getInstance().scalePixelLength(10),
                0,
                0,
                DisplayMeasure.getInstance().scalePixelLength(5)
            )
            cashlabel.setTextColor(Color.BLACK)
            cashlabel.gravity = Gravity.START
            cashlabel.background = null
            cashlabel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ico_coins, 0, 0, 0)
            cashlabel.compoundDrawablePadding =
                DisplayMeasure.getInstance().scalePixelLength(10)
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Persistence methods
    // ---------------------------------------------------------------------------------------------
    private fun persist() {
        // Finishes the activity even when _dayReport is null and nothing was persisted.
        _dayReport?.persist()
        finish()
    }

    /**
     * Verifies [DayReport] and save it or display message.
     *
     * @param startEndDay value passed to [DayReport.canSave]
     */
    private fun saveDayReport(startEndDay: Boolean) {
        // Without a report, nothing is validated or shown.
        var report: DayReport = _dayReport ?: return

        // Validation runs before any open dialog is closed. The resulting verdict then picks
        // exactly one dialog, direct persist, or visit-finishing action.
        val verifyResult: DayReportValidate = report.canSave(startEndDay)

        // This method is re-entered from dialog listeners and from finishVisits, so any previous
        // dialog is closed first and at most one stays open.
        if (_askDialog != null) {
            _askDialog?.closeDialog()
            _askDialog = null
        }

        // Defaults to 3. The values 3 and 4 make open visits finish automatically without asking,
        // and any other value asks first. For example, with 2 and NotCommencedVisists a question
        // appears; with 4 finishVisits runs at once.
        var canMoveVisitsType: Int =
            ParameterManager.getInteger(ParameterType.DayReport_ON_OFF, 3)

        when (verifyResult) {
            DayReportValidate.OK -> {
                // Closing a day always needs a confirmation whose "Yes" persists the report. A
                // started day is persisted and the screen finishes immediately.
                if (report.isClosed == true) {
                    showMessageDialog(
                        WaproDictionary.WarningDialogTitle,
                        resources.getString(R.string.CloseDayeQuestion),
                        _finishButonListener,
                        WaproDictionary.YesButtonText,
                        null,
                        resources.getString(R.string.NIE),
                        R.drawable.toast_warning_ico
                    )
                } else {
                    persist()
                }
                return
            }
            // Either path ends in finishVisits(NotCommenced), which calls saveDayReport(false)
            // again. If commenced visits remain, the next pass reaches the Commenced branch.
            DayReportValidate.NotCommencedVisists -> {
                if (canMoveVisitsType != 3 && canMoveVisitsType != 4) {
                    showMessageDialog(
                        WaproDictionary.WarningDialogTitle,
                        resources.getString(R.string.ExistsNotCommencedVisists),
                        _finishNotCommencedVisistsButtonListener,
                        WaproDictionary.YesButtonText,
                        null,
                        resources.getString(R.string.NIE),
                        R.drawable.toast_warning_ico
                    )
                    return
                }

                finishVisits(RouteDetailStatus.NotCommenced)
                return
            }
            // Mirrors the previous branch for commenced visits, using its own question text and
            // listener.
            DayReportValidate.Commenced -> {
                if (canMoveVisitsType != 3 && canMoveVisitsType != 4) {
                    showMessageDialog(
                        WaproDictionary.WarningDialogTitle,
                        resources.getString(R.string.ExistsCommencedVisists),
                        _finishCommencedVisistsButtonListener,
                        WaproDictionary.YesButtonText,
                        null,
                        resources.getString(R.string.NIE),
                        R.drawable.toast_warning_ico
                    )
                    return
                }

                finishVisits(RouteDetailStatus.Commenced)
                return
            }
            // Unlike the visit branches, "Yes" here saves straight away through persist, with no
            // revalidation.
            DayReportValidate.NotThisDate -> {
                showMessageDialog(
                    WaproDictionary.WarningDialogTitle,
                    resources.getString(R.string.NotCurrentDayOpen),
                    _finishButonListener,
                    WaproDictionary.YesButtonText,
                    null,
                    resources.getString(R.string.NIE),
                    R.drawable.toast_warning_ico
                )
                return
            }
            // Same confirm-then-persist handling as the wrong-date case, with the
            // more-than-three-days message.
            DayReportValidate.MoreThanTheeDays -> {
                showMessageDialog(
                    WaproDictionary.WarningDialogTitle,
                    resources.getString(R.string.MoreThanThreeDaysMessage),
                    _finishButonListener,
                    WaproDictionary.YesButtonText,
                    null,
                    resources.getString(R.string.NIE),
                    R.drawable.toast_warning_ico
                )
                return
            }
            // The format string receives the report's previousDayMileageStop and the literal 100.
            // "Yes" revalidates with startEndDay = true.
            DayReportValidate.TooLargeDistanceOnStart -> {
                var format: String = resources.getString(R.string.TooLargeDistance)
                var message: String = String.format(
                    format,
                    report.previousDayMileageStop,
                    100
                )
                showMessageDialog(
                    WaproDictionary.WarningDialogTitle,
                    message,
                    _acceptStartDistanceButtonListener,
                    WaproDictionary.YesButtonText,
                    null,
                    resources.getString(R.string.NIE),
                    R.drawable.toast_warning_ico
                )
                return
            }
            // Same format string, but it is filled with mileageStart and the literal 1000, and
            // "Yes" uses the end-distance listener.
            DayReportValidate.TooLargeDistanceOnEnd -> {
                var format: String = resources.getString(R.string.TooLargeDistance)
                var message: String = String.format(
                    format,
                    report.mileageStart,
                    1000
                )
                showMessageDialog(
                    WaproDictionary.WarningDialogTitle,
                    message,
                    _acceptEndDistanceButonListener,
                    WaproDictionary.YesButtonText,
                    null,
                    resources.getString(R.string.NIE),
                    R.drawable.toast_warning_ico
                )
                return
            }
            else -> {
                // Any other verdict shows a single close button with no listener. Nothing is saved
                // and the activity stays open.
                showMessageDialog(
                    WaproDictionary.WarningDialogTitle,
                    resources.getString(R.string.UnknownError),
                    null,
                    WaproDictionary.CloseText,
                    R.drawable.toast_warning_ico
                )
                return
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Another methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Calls [Route.finishAllVisits] method for route associated with
     * day report, then verifies the day report again.
     *
     * @param status status of the visits to finish
     */
    protected fun finishVisits(status: RouteDetailStatus) {
        // Validate.notNull is applied to the route first. The safe call only matters if that check
        // does not stop execution.
        val route: Route? = _dayReport?.route
        Validate.notNull(route)
        route?.finishAllVisits(status)

        // Always revalidates with false, whichever listener or branch called this method. The loop
        // continues until canSave returns a verdict other than the two visit cases.
        saveDayReport(false)
    }
}
