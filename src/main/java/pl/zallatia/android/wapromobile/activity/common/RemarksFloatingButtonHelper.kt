/*
 * Adds a round button to a customer or visit screen that shows how many recent remarks the
 * customer has, and opens those remarks in a dialog. addTo builds and places the button, stores
 * the optional route detail and then calls refresh. refresh loads the remarks through
 * RouteDetailRepository and sets the button's label and visibility; showPanel only reads the list
 * that refresh left in _remarks. Callers call refresh again when the customer changes, and use the
 * companion checks on the RemarksViewPlace parameter to decide whether the button belongs on a
 * customer card, a visit, or both.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.Exception.ExceptionHandler
import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.route.RouteDetailRepository

/**
 * Floating "Uwagi" button over a customer card or a visit: it opens a panel with the customer's
 * remarks from visits of the last RemarksDays days (parameter RemarksViewPlace says where it shows).
 */
class RemarksFloatingButtonHelper(private val _activity: Activity) {
    /**
     * Null until addTo runs, so a refresh called before that updates _remarks but touches no view.
     */
    private var _button: Button? = null
    /**
     * The visit whose own remark is left out of the list; addTo sets it before its first refresh.
     */
    private var _routeDetail: RouteDetail? = null
    /**
     * Pairs of (date text, remark text), as showPanel destructures them; empty whenever no
     * customer is given or loading fails.
     */
    private var _remarks: List<Pair<String, String>> = emptyList()

    /** Puts the button in the bottom right corner of the layout (a RelativeLayout or FrameLayout). */
    @JvmOverloads
    fun addTo(layout: ViewGroup, customerId: Int?, bottomMarginDp: Int = 16, routeDetail: RouteDetail? = null) {
        _routeDetail = routeDetail
        val density = _activity.resources.displayMetrics.density
        // Sizes are in dp and are turned into pixels by the screen density: at density 2.0 the
        // side margins are 32 px, and a bottomMarginDp of 40 gives 80 px.
        val margin = (16 * density).toInt()
        val bottomMargin = (bottomMarginDp * density).toInt()
        val button = Button(_activity)
        button.setTextColor(Color.WHITE)
        button.background = GradientDrawable().apply {
            cornerRadius = 28 * density
            setColor(ButtonColor)
        }
        button.setOnClickListener { showPanel() }
        // A RelativeLayout gets align-bottom and align-right rules; any other ViewGroup gets
        // FrameLayout params with bottom|end gravity.
        val params: ViewGroup.LayoutParams = if (layout is RelativeLayout) {
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                setMargins(margin, margin, margin, bottomMargin)
            }
        } else {
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.END).apply { setMargins(margin, margin, margin, bottomMargin) }
        }
        layout.addView(button, params)
        _button = button
        // refresh sets the label and visibility, so for a customer without remarks the button
        // never shows.
        refresh(customerId)
    }

    /** Reloads the remarks for the (new) customer; without remarks the button is hidden. */
    fun refresh(customerId: Int?) {
        // Cleared first so that a null customer or an exception leaves an empty list and a hidden
        // button, not the previous customer's remarks.
        _remarks = emptyList()
        if (customerId != null) {
            try {
                val ownRemarks = _routeDetail?.getRemarks()
                // Remarks equal to the current visit's own remark text are dropped, so the visit
                // is not shown its own remark; a remark from another visit with the same text is
                // dropped too. DefaultDays is passed as the default for the RemarksDays parameter,
                // and MaxRemarks is passed as the limit on how many are fetched.
                _remarks = RouteDetailRepository(null)
                    .getRecentRemarks(customerId, ParameterManager.getInteger(ParameterType.RemarksDays, DefaultDays), MaxRemarks)
                    .filter { it.second != ownRemarks }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
        // The label carries the count; for example, three remarks give "Uwagi (3)".
        _button?.text = "$ButtonText (${_remarks.size})"
        _button?.visibility = if (_remarks.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
    }

    /**
     * Reflects the last refresh only.
     */
    fun hasRemarks(): Boolean = _remarks.isNotEmpty()

    fun showPanel() {
        // Each entry shows the first 10 characters of its date text on one line and the remark
        // below, with a blank line between entries. An empty list shows NoRemarksText, which can
        // happen when showPanel is called directly.
        val text = if (_remarks.isEmpty()) NoRemarksText
        else _remarks.joinToString("\n\n") { (date, remarks) -> "${date.take(10)}\n$remarks" }
        AlertDialog.Builder(_activity)
            .setTitle(PanelTitle)
            .setMessage(text)
            .setPositiveButton(CloseText, null)
            .show()
    }

    companion object {
        private const val DefaultDays = 30
        private const val MaxRemarks = 20
        private const val ButtonColor = -0xff8b6f
        private const val ButtonText = "Uwagi"
        private const val PanelTitle = "Uwagi z ostatnich wizyt"
        private const val NoRemarksText = "Brak uwag z ostatnich wizyt."
        private const val CloseText = "Zamknij"

        /**
         * Falls back to NONE, so when the parameter is not set both checks below are false.
         */
        private fun viewPlace(): Int =
            ParameterManager.getInteger(ParameterType.RemarksViewPlace, ParameterType.RemarksViewPlaceParam.NONE)

        @JvmStatic
        fun isEnabledForCustomer(): Boolean = viewPlace().let {
            it == ParameterType.RemarksViewPlaceParam.CUSTOMER || it == ParameterType.RemarksViewPlaceParam.VISIT_AND_CUSTOMER
        }

        @JvmStatic
        fun isEnabledForVisit(): Boolean = viewPlace().let {
            it == ParameterType.RemarksViewPlaceParam.VISIT || it == ParameterType.RemarksViewPlaceParam.VISIT_AND_CUSTOMER
        }
    }
}
