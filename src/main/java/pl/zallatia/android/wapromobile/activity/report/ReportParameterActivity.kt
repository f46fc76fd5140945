/*
 * Lets the user set a date range on a report request and order it. onCreate takes the
 * ReportRequest from the application's container data for the ReportParameter window; when that
 * data is null it looks the request up by the id kept in savedInstanceState. createView then
 * builds two date pickers bound to the request's DateFrom and DateTo, above a bottom button.
 * Pressing the button runs validate, which requires both dates, and then askForOrder shows a
 * yes/no question. Yes sets the status to KRequested, persists the request and closes the screen;
 * no closes it without calling persist.
 */
package pl.zallatia.android.wapromobile.activity.report

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.Buttons.ButtonStyle
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Panel
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.report.ReportRequest
import pl.zallatia.android.wapromobile.repository.report.RepRequestStatus

class ReportParameterActivity : BaseActivity() {

    /**
     * Created on the first order attempt and reused for every later one.
     */
    private var _closeQuestionDialog: QuestionDialog? = null
    private var _reportRequest: ReportRequest? = null


    companion object {

        /**
         * View id given to the button container so that createView can place the form above it
         * with RelativeLayout.ABOVE; it must match the id set in addStandardButton.
         */
        private const val _BUTTONS_ID: Int = 1
        /**
         * Bundle key for the request's reportId, read back in onCreate when no container data is
         * present.
         */
        private const val KEY_REPORT_ID = "reportId"

    }

    /**
     * The question is shown only when validate passes, and any exception goes to ExceptionHandler
     * instead of escaping the click.
     */
    private val _onOrderBtnClickListener = View.OnClickListener {
        try {
            if (validate()) {
                askForOrder()
            }
        }
        catch (e: Exception) {
            ExceptionHandler.handleException(e);
        }
    }

     /**
      * Registers _orderYesClick and _orderNoClick as the answers; reached only after validate has
      * returned true.
      */
     protected fun askForOrder() {
        if (_closeQuestionDialog == null) {
            _closeQuestionDialog = QuestionDialog()
        }

        _closeQuestionDialog!!.showDialog(
            this,
            resources.getString(R.string.OrderRaportTitle),
            resources.getString(R.string.OrderRaportMessage),
            _orderYesClick,
            _orderNoClick)
    }

    private val _orderYesClick: OnClickListener = object: OnClickListener {
        override fun onClick(view: View): Boolean {
            try {
                // The status must be set before persist so that the stored request carries
                // KRequested; finish runs only if persist did not throw, so a failed save keeps
                // the screen open.
                _reportRequest!!.status = RepRequestStatus.KRequested.value
                _reportRequest!!.persist()

                finish()
            }
            catch (e: Exception){
                ExceptionHandler.handleException(e);
            }
            return true
        }
    }

    private val _orderNoClick: OnClickListener = object: OnClickListener {
        override fun onClick(view: View): Boolean {
            // Closes without persist, so the request's status is left unchanged.
            finish()
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setWindowTitle(this.resources.getString(R.string.title))

        val application = this.application as WaproMobileApplication
        // Container data is the first source of the request; when it is null, the request is
        // rebuilt from the id in savedInstanceState instead.
        val data: EntityData? = application.getContainerData(WindowType.ReportParameter.value) as EntityData?
        if (data == null) {
            // No container data: restore the request from the saved state
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(KEY_REPORT_ID)) {
                    try {
                        // If find returns null, createView is skipped and no content view is set.
                        this._reportRequest = ReportRequest.find(savedInstanceState!!.getInt(KEY_REPORT_ID))
                        if (this._reportRequest != null)
                            createView()
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
            }

            // Returns here whether or not the saved id gave a request, so the container-data path
            // below never runs in this case.
            return
        }
        val entity = Entity(EntityType.ReportValues.value)
        try {
            // The request is read from the ReportValues entity under the "ReportRequest" key.
            this._reportRequest = data.getValue(entity, "ReportRequest") as ReportRequest?
            createView()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id is saved, not the request; nothing is written when there is no request or it
        // has no reportId.
        val reportId = _reportRequest?.reportId
        if(reportId != null)
            outState.putInt(KEY_REPORT_ID, reportId)
    }

    /**
     * Returns false and shows a warning when either date is null; the two dates are not compared,
     * so a start later than the end still passes.
     */
    protected fun validate():Boolean{
        var result = true
        if(_reportRequest!!.dateFrom == null || _reportRequest!!.dateTo == null) {
            result = false
            showMessageDialog(WaproDictionary.WarningDialogTitle, this.resources.getString(R.string.message), null, WaproDictionary.BackButtonText, R.drawable.toast_warning_ico)
        }

        return result
    }

    private fun createView() {
        try {
            // The button bar is added first, and the form panel is laid out above it through the
            // ABOVE rule on _BUTTONS_ID, so the form fills the rest of the height without covering
            // the button.
            val relativeLayout = RelativeLayout(this)
            relativeLayout.setLayoutParams(RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            relativeLayout.addView(addStandardButton())

            val orderRaportPanel = Panel(this)
            orderRaportPanel.orientation = LinearLayout.VERTICAL
            orderRaportPanel.gravity = Gravity.CENTER_HORIZONTAL
            orderRaportPanel.setPadding(0, 20, 0, 0)
            orderRaportPanel.setFocusable(true)
            orderRaportPanel.setFocusableInTouchMode(true)
            val rParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            rParams.addRule(RelativeLayout.ABOVE, _BUTTONS_ID)
            orderRaportPanel.setLayoutParams(rParams)

            val page = WizardHelper.createPagePanel(this)
            val general = WizardHelper.createGroupPanel(this)
            page.addControl(general, ControlLayoutInfo(0, null))

            // Both pickers bind to _reportRequest through the property names "DateFrom" and
            // "DateTo", which are the fields validate checks.
            WizardHelper.addDatePickerViewControl(this, general, 2, _reportRequest, "DateFrom", resources.getString(R.string.startLabel), true, true)
            WizardHelper.addDatePickerViewControl(this, general, 3, _reportRequest, "DateTo", resources.getString(R.string.endLabel), true, true)

            orderRaportPanel.addControl(page, ControlLayoutInfo(1, null))

            relativeLayout.addView(orderRaportPanel)
            this.setContentView(relativeLayout)
        }
        catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Builds the bottom bar: one full-width Navy button, labelled SaveBtnText, that starts the
     * order flow, inside a LinearLayout pinned to the parent's bottom.
     */
    private fun addStandardButton(): View {

        var panel = Panel(this)
        panel.orientation = LinearLayout.HORIZONTAL
        panel.setPadding(3, 10, 3, 0)
        panel.setLayoutParams(
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        )
        panel.gravity = Gravity.BOTTOM

        var closeBtn = Button(this)
        closeBtn.setButtonStyle(ButtonStyle.Navy)
        closeBtn.text = resources.getString(R.string.SaveBtnText)
        closeBtn.setLayoutParams(LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1.0f
        )
        )

        closeBtn.setOnClickListener(_onOrderBtnClickListener)

        panel.addControl(closeBtn, ControlLayoutInfo(0, null))

        var layout = LinearLayout(this)
        val relativeLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        relativeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layout.setLayoutParams(relativeLayoutParams)
        // createView's ABOVE rule refers to this id.
        layout.id = _BUTTONS_ID
        layout.addView(panel)

        return layout
    }
}
