/*
 * Shows a date as a tile: a large day number beside a column holding the month with year and the
 * weekday name, over a background that switches to a pressed drawable. refresh() is the only place
 * that writes the labels and the enabled state. The self-reposting _timer calls it once a minute
 * while the hosting activity is resumed, and the activity's pause and resume callbacks stop and
 * restart that loop. setCurrentDate only stores the date, so the labels change on the next tick or
 * on an explicit refresh(). Stored hard enabled or visible values make the ordinary setters ignore
 * later calls.
 */
package pl.zallatia.android.wapromobile.control

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IActivity
import ZallaTia.Common.IControl
import ZallaTia.Common.Layout.Unit
import ZallaTia.Common.OnActivityStateChanged
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Label
import ZallaTia.Controls.ViewStateFactory

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import java.text.SimpleDateFormat
import java.util.Date

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant

class CurrentDay(context: Context) : LinearLayout(context), IControl {

    /**
     * While non-null, setEnabled does nothing; setHardEnabled stores it only after applying its
     * value.
     */
    private var _hardEnabled: Boolean? = null
    private var _hardVisible: Boolean? = null
    private var _enabledChanged: IControl.OnEnabledChanged? = null
    private var _visibleChanged: IControl.OnVisibleChanged? = null
    private var _minWidth: Unit? = null
    private var _minHeight: Unit? = null
    private var _weight: Float? = null
    private var _dayLabel: Label? = null
    private var _dayNameLabel: Label? = null
    private var _monthNameLabel: Label? = null
    private var _currentDate: java.util.Date? = null
    /**
     * Random per instance and returned as the control's object id.
     */
    private val _guid = java.util.UUID.randomUUID()
    private var _value: Any? = null

    private var DayTextColor = Color.rgb(168, 26, 30)
    private var DayNameTextColor = Color.rgb(168, 26, 30)
    private val MonthNameTextColor = Color.rgb(126, 126, 126)
    private val DayLabelSize = 27.7f
    private val DayNameSize = 10.7f
    private val MonthNameSize = 9.7f

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * control.
     */
    private val _timerHandler: Handler = Handler()
    /**
     * Each run refreshes and then posts itself again 60000 ms later, so one run() starts a loop
     * that lasts until removeCallbacks drops the pending post.
     */
    private val _timer: Runnable = object : Runnable {
        override fun run() {
            refresh()
            _timerHandler.postDelayed(this, CurrentDay.TimerIntervalMs)
        }
    }

    /**
     * Registered with the activity in initializeTimeTimer; only pause and resume matter, to stop
     * the minute loop and start it again.
     */
    private val _activityStateChanged: OnActivityStateChanged = object : OnActivityStateChanged {
        override fun onPause() {
            handleOnPause()
        }

        override fun onResume() {
            handleOnResume()
        }

        override fun onStart() {
        }

        override fun onStop() {
        }
    }

    init {
        initialize(context)
    }

    override fun getControlHeight(): Unit {
        // Measured size is in pixels, and dividing by density then rounding gives the layout unit,
        // e.g. 150 px at density 1.5 becomes 100.
        return Unit(Math.round(getMeasuredHeight() / DisplayMeasure.getInstance().density))
    }

    override fun getControlParent(): IControl? {
        val parentUc = parent
        return if (parentUc is IControl) parentUc else null
    }

    override fun getControlWidth(): Unit {
        return Unit(Math.round(getMeasuredWidth() / DisplayMeasure.getInstance().density))
    }

    override fun getMinHeightAsUnit(): Unit? = _minHeight

    override fun getMinWidthAsUnit(): Unit? = _minWidth

    override fun getObjectId(): java.util.UUID? = _guid

    override fun getValue(): Any? = _value

    protected fun handleOnPause() {
        _timerHandler.removeCallbacks(_timer)
    }

    protected fun handleOnResume() {
        // Calling run() directly refreshes at once instead of after a full minute, and it also
        // schedules the next tick.
        _timer.run()
    }

    private fun initialize(context: Context) {
        // Runs before any weight is set, so setupLayoutParams leaves these wrap-content params
        // unchanged.
        setLayoutParams(LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setGravity(Gravity.CENTER_VERTICAL)
        setOrientation(LinearLayout.HORIZONTAL)

        initializeLabels(context)
        // The labels must exist before refresh writes to them; with no date yet, this shows the
        // placeholder text and disables the tile.
        refresh()
        initializeBackground(context)
        initializeTimeTimer()
    }

    private fun initializeBackground(context: Context) {
        val resources = this.resources
        val normalDrawable = ResourcesCompat.getDrawable(resources, R.drawable.dashboard_portlet_l, null)
        val pressedDrawable = ResourcesCompat.getDrawable(resources, R.drawable.dashboard_portlet_l_pressed, null)

        val states = ViewStateFactory.createStates(normalDrawable, pressedDrawable)
        setBackgroundDrawable(states)
    }

    private fun initializeLabels(context: Context) {
        _dayLabel = Label(context)
        _dayNameLabel = Label(context)
        _monthNameLabel = Label(context)

        val layoutsLabels = LinearLayout(context)
        layoutsLabels.setOrientation(LinearLayout.VERTICAL)

        _dayLabel?.setTextSize(DayLabelSize)
        // Only this variant swaps the red day colours for the theme's dark primary colour, which
        // is why those two colour fields are var.
        if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab) {
            DayTextColor = ColorManager.ColorPrimaryDark
            DayNameTextColor = ColorManager.ColorPrimaryDark
        }

        _dayLabel?.setTextColor(DayTextColor)
        // Padding is in raw pixels and is not scaled by density.
        _dayLabel?.setPadding(15, 0, 15, 0)
        _dayLabel?.setTypeface(Typeface.NORMAL)

        _dayNameLabel?.setTextSize(DayNameSize)
        _dayNameLabel?.setTextColor(DayNameTextColor)
        _dayNameLabel?.setTypeface(Typeface.BOLD)

        _monthNameLabel?.setTextSize(MonthNameSize)
        _monthNameLabel?.setTextColor(MonthNameTextColor)

        layoutsLabels?.addView(_monthNameLabel)
        layoutsLabels?.addView(_dayNameLabel)

        this.addView(_dayLabel)
        this.addView(layoutsLabels)

    }

    private fun initializeTimeTimer() {
        // The context must implement IActivity; any other context makes this cast throw during
        // construction.
        val activity = getContext() as IActivity
        activity.setOnActivityStateChanged(_activityStateChanged)
    }

    override fun isVisible(): Boolean = (visibility == View.VISIBLE)

    fun refresh() {
        if (_currentDate != null) {
            // The d pattern has no leading zero, so day 5 shows as 5; EEEE and MMMM give full
            // names in the default locale.
            _dayLabel?.setText(SimpleDateFormat("d").format(_currentDate))
            _dayNameLabel?.setText(SimpleDateFormat("EEEE").format(_currentDate))
            _monthNameLabel?.setText(SimpleDateFormat("MMMM yyyy").format(_currentDate))
            setEnabled(true)
        } else {
            _dayLabel?.setText(NoOpenDayReportText)
            _dayNameLabel?.setText(null)
            _monthNameLabel?.setText(null)
            setEnabled(false)
        }

    }

    override fun setEnabled(enabled: Boolean) {
        if (_hardEnabled == null) {
            super.setEnabled(enabled)
            // Listener errors go to ExceptionHandler instead of escaping into refresh or the other
            // caller.
            try {
                val enabledChanged = _enabledChanged
                if (enabledChanged != null)
                    enabledChanged.enabledChanged(enabled)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

        }
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams) {
        super.setLayoutParams(params)
        // Re-applies the weight, if one is set, on top of whatever params the caller supplies.
        setupLayoutParams()
    }

    override fun setMinHeight(minHeight: Unit?) {
        _minHeight = minHeight
        // The unit is scaled from dp to pixels; a null argument fails at the !! before the minimum
        // is set.
        setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight!!.getLength()))
    }

    override fun setMinWidth(minWidth: Unit?) {
        _minWidth = minWidth
        setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth!!.getLength()))
    }

    override fun setOnEnabledChanged(enabledChanged: IControl.OnEnabledChanged?) {
        _enabledChanged = enabledChanged
    }

    override fun setOnVisibleChanged(visibleChanged: IControl.OnVisibleChanged?) {
        _visibleChanged = visibleChanged
    }

    private fun setupLayoutParams() {
        val layoutParams = layoutParams

        if (_weight != null && layoutParams != null) {
            // A LinearLayout.LayoutParams is needed to carry the weight; width and height come
            // from the current params.
            val layoutParamsNew = LayoutParams(
                    layoutParams.width, layoutParams.height,
                    _weight!!
            )

            /// Przepisujemy marginesy zdefiniowane poprzednio.
            if (layoutParams is MarginLayoutParams) {
                layoutParamsNew.setMargins(
                        layoutParams.leftMargin, layoutParams.topMargin,
                        layoutParams.rightMargin, layoutParams.bottomMargin
                )
            }

            // Calls super to skip the override, which would otherwise come back into this method
            // again and again.
            super.setLayoutParams(layoutParamsNew)
        }
    }

    override fun setValue(value: Any?) {
        _value = value
    }

    override fun setVisible(visible: Boolean) {

        if (_hardVisible == null) {
            try {
                if (visible) {
                    visibility = View.VISIBLE
                } else {
                    // GONE also frees the control's space in the parent layout.
                    visibility = View.GONE
                }
                val visibleChanged = _visibleChanged
                if (visibleChanged != null)
                    visibleChanged.visibleChanged(visible)

            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

        }
    }

    override fun setCanBeEnabled(canBeEnabled: Boolean) {
    }

    fun setCurrentDate(currentDate: Date?) {
        _currentDate = currentDate
    }

    fun getCurrentDate(): Date?{
        return _currentDate
    }

    override fun setHardEnabled(enabled: Boolean?) {
        // The value is applied before it is stored, because a stored non-null value makes
        // setEnabled ignore calls; storing null lets later setEnabled calls work again.
        setEnabled(enabled ?: false)
        _hardEnabled = enabled
    }

    override fun setHardVisible(visible: Boolean?) {
        // Same order as setHardEnabled, here for visibility.
        setVisible(visible ?: false)
        _hardVisible = visible
    }

    fun setWeight(weight: Float) {
        _weight = weight
        setupLayoutParams()
    }

    companion object {

        private val Padding = 15
        private val NoOpenDayReportText = "Brak"
        /**
         * One minute between refreshes, so a change of day appears within a minute.
         */
        private val TimerIntervalMs = 60000L

    }

}
