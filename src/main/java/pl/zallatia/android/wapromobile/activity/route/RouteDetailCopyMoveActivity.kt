/*
 * Shows a one-step wizard that copies route visits from a source date to a target date, optionally
 * limited to one route kind. The form controls are bound to a RouteDetailModification object. Its
 * source date is prefilled from the RouteDetailEdit container data, or, when that is absent, from
 * the saved instance state. Save persists the modification on a worker thread and then closes the
 * window, while End closes it directly. onCreate must build the wizard and its content view before
 * the step is added and afterInitialize is called.
 */
package pl.zallatia.android.wapromobile.activity.route

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.IEntityElement
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import java.util.Date
import java.util.GregorianCalendar

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.RouteKind
import pl.zallatia.android.wapromobile.entity.route.RouteDetailModification

class RouteDetailCopyMoveActivity : BaseActivity() {

    companion object {
        /**
         * Bundle key holding the source date as epoch milliseconds.
         */
        private const val KEY_SOURCE_DATE = "sourceDate"
        private const val StepTitle = "Kopiuj wizyty"
    }

    private var _wizard: Wizard? = null
    /**
     * Holds every value the form edits and is what gets persisted on save.
     */
    private var _routeDetailModification: RouteDetailModification? = null

    // Persists off the UI thread, then closes the window in any case
    private val _onSaveClicked = OnSaveClicked {
        // The handler is bound to the main looper so that finish runs on the UI thread, even
        // though it is posted from the worker thread.
        val handler = Handler(Looper.getMainLooper())
        Thread {
            try {
                _routeDetailModification!!.persist()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            } finally {
                // The window closes 500 ms after persist ends, whether persist succeeded or threw.
                handler.postDelayed({ finish() }, 500)
            }
        }.start()
    }

    private val _onEndClicked = OnEndClicked {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setWindowTitle(StepTitle)
        try {
            if (_routeDetailModification == null) {
                _routeDetailModification = RouteDetailModification()
            }
            val routeDetailModification: RouteDetailModification = _routeDetailModification as RouteDetailModification
            // -1 matches the key of the "Wszystkie" (all kinds) combo entry, so the form opens
            // with no kind filter.
            routeDetailModification.routeKindId = -1
            routeDetailModification.operationId = 1

            val application: WaproMobileApplication = this.application as WaproMobileApplication
            val routeDetailData: EntityData? = application.getContainerData(WindowType.RouteDetailEdit.value) as EntityData?

            if (routeDetailData != null) {
                val routeDetail = Entity(EntityType.RouteDetail.value)
                // The date is read only when the container data actually carries a Date value for
                // RouteDetail.
                if (routeDetailData.isEntityValueFromDataCollection("Date", routeDetail)) {
                    val date = routeDetailData.getValue(routeDetail, "Date") as Date
                    val calendar = GregorianCalendar()
                    // Rebuilds the day at local midnight. The deprecated Date getters count years
                    // from 1900 and months from zero, so 1900 is added back to the year.
                    calendar.set(1900 + date.year, date.month, date.date, 0, 0, 0)
                    // set with date and time fields leaves the milliseconds untouched, so they are
                    // zeroed separately to get an exact midnight.
                    calendar.set(GregorianCalendar.MILLISECOND, 0)
                    routeDetailModification.sourceDateFrom = calendar.time
                }
            } else if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(KEY_SOURCE_DATE)) {
                    val sourceDate: Long = savedInstanceState.getLong(KEY_SOURCE_DATE)
                    if (sourceDate != 0L) {
                        routeDetailModification.sourceDateFrom = Date(sourceDate)
                    }
                }
            }

            // initializeWizard must run first, because it creates _wizard and sets the content
            // view that the later calls use.
            initializeWizard()
            val step = createStep()
            _wizard!!.addControl(step, ControlLayoutInfo(1, null))

            _wizard!!.setSaveButtonText("Akceptuj")
            _wizard!!.setDisableCancelConfirm(true)
            // Called last, once the step, the button text and the cancel setting are all in place.
            _wizard!!.afterInitialize()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            // If setup fails, the window closes instead of showing a half-built wizard.
            finish()
        }
    }

    private fun initializeWizard() {
        val layout = LinearLayout(this)
        layout.setOrientation(LinearLayout.VERTICAL)
        layout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)

        _wizard = Wizard(this)
        _wizard!!.setMenuCancelIcon(ContextCompat.getDrawable(this, R.drawable.ico_cancel))
        _wizard!!.setOnSaveClicked(_onSaveClicked)
        _wizard!!.setOnEndClicked(_onEndClicked)
        layout.addView(_wizard)
        setContentView(layout)
    }

    private fun createStep(): Step {
        val step = WizardHelper.createStep(this, StepTitle, StepTitle)
        try {
            val panel = WizardHelper.createGroupPanel(this)
            // The two date pickers and the combo all bind to _routeDetailModification by property
            // name, so the picked values land directly in the object that persist saves.
            WizardHelper.addDatePickerViewControl(this, panel, 0, _routeDetailModification, "SourceDateFrom", "Data źródłowa", true, true)
            step.addControl(panel, ControlLayoutInfo(0, null))

            WizardHelper.addDatePickerViewControl(this, panel, 0, _routeDetailModification, "TargetDate", "Data docelowa", true, true)

            var routeKindList: List<IEntityElement>? = RouteKind.getRouteKindList()
            // A null list is replaced by an empty one, leaving only the "all" entry.
            if (routeKindList == null) {
                routeKindList = ArrayList()
            }
            // First entry stands for all route kinds
            val size = routeKindList.size + 1
            val items = arrayOfNulls<String>(size)
            val keys = arrayOfNulls<Int>(size)
            items[0] = "Wszystkie"
            keys[0] = -1
            var ix = 1
            for (item in routeKindList) {
                items[ix] = (item as RouteKind).routeName
                keys[ix] = item.routeKindId
                ++ix
            }

            val comboBox = WizardHelper.addComboBoxControl(this, panel, 1, _routeDetailModification, "RouteKindId", "Rodzaj kontaktu", items, keys, true, false)
            // Clearing is turned off, so the combo always keeps one of the keys built above.
            comboBox.setEnableClear(false)
        } catch (e: Exception) {
            // Errors while filling the panel are handled here, and the step is still returned so
            // that onCreate can continue.
            ExceptionHandler.handleException(e)
        }
        return step
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the source date is kept across recreation; the target date and route kind are not
        // saved.
        if (_routeDetailModification != null && _routeDetailModification!!.sourceDateFrom != null) {
            outState.putLong(KEY_SOURCE_DATE, _routeDetailModification!!.sourceDateFrom!!.time)
        }
    }
}
