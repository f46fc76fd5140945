/*
 * Shows the date and time of the last finished replication as a right-aligned control with a
 * description label above a date label. refresh reads the newest synchronisation row through
 * SynchInfoRepository on the database write executor and keeps the parsed end date in
 * _replicationDate. It then posts the formatted text, a no-data text or an error text back to the
 * UI thread. The constructor builds the labels, starts a refresh and sets a pressable background
 * chosen by application variant. The other members implement IControl: sizes are reported in
 * density-independent units, and the hard setters freeze the enabled and visible states.
 */
package pl.zallatia.android.wapromobile.control

import ZallaTia.Common.Color.ColorManager
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.IControl
import ZallaTia.Common.Layout.Unit
import ZallaTia.Common.SqlDateFormatter
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Label
import ZallaTia.Controls.ViewStateFactory
import ZallaTia.Data.DataRow
import ZallaTia.Replication.DBExecutor

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import java.text.DateFormat
import java.util.Date
import java.util.UUID

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.repository.SynchInfoRepository

class LastReplicationInfo(context: Context) : LinearLayout(context), IControl {

    /**
     * zdarzenie zmiany właściwości enablety elementu IControl
     */
    private var _enabledChanged: IControl.OnEnabledChanged? = null

    /**
     * zdarzenie zmiany właściwości visible elementu IControl
     */
    private var _visibleChanged: IControl.OnVisibleChanged? = null

    /**
     * Właściwość, przy ustawieniu której kontrola nie może być ponownie kontrolowana przez kontroler
     */
    private var _hardEnabled: Boolean? = null

    /**
     * Właściwość, przy ustawieniu której kontrola nie może być ponownie kontrolowana przez kontroler
     */
    private var _hardVisible: Boolean? = null

    /**
     * Minimalna wysokość kontrolki.
     */
    private var _minHeight: Unit? = null

    /**
     * Minimalna szerokość kontrolki.
     */
    private var _minWidth: Unit? = null

    /**
     * Etykieta opisu daty ostatniej replikacji
     */
    private var _label: Label? = null

    /**
     * Data ostatniej replikacji
     */
    private var _dateLabel: Label? = null
    /**
     * Created on the first load and reused by every later refresh.
     */
    private var _synchInfoRepository: SynchInfoRepository? = null
    /**
     * Layout weight; while it is null, setupLayoutParams leaves the layout params untouched.
     */
    private var _weight: Float? = null

    /**
     * Written on the executor thread by loadReplicationInfo and read in the runnable posted to the
     * UI thread; null makes the date label show the NoData text.
     */
    private var _replicationDate: Date? = null

    /**
     * Obiekt GUID dla obiektu klasy
     */
    private val _guid: UUID = UUID.randomUUID()

    /**
     * Only stored and returned through setValue and getValue; nothing else in the control reads
     * it.
     */
    private var _value: Any? = null

    /**
     * A var because initializeLabels replaces it with ColorManager.ColorPrimaryDark for the
     * MobileStocktakingSoftlab variant before applying it.
     */
    private var DateTextColor = Color.rgb(168, 26, 30)
    private val LabelTextColor = Color.rgb(126, 126, 126)

    private val LabelSize: Float = 9.75f
    private val DateLabelSize: Float = 10.65f

    companion object {
        /**
         * Computed once, when the companion is first used, by scaling 31 through the shared
         * DisplayMeasure, and used only as the right padding.
         */
        private val RightPadding = DisplayMeasure.getInstance().scalePixelLength(31)
    }

    init {
        initialize(context)
    }

    private fun initialize(context: Context) {
        // Assigning layoutParams goes through the overridden setLayoutParams, which keeps these
        // params as they are because no weight is set yet.
        this.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        this.gravity = Gravity.CENTER_VERTICAL
        this.setPadding(0, 0, RightPadding, 0)
        this.orientation = VERTICAL
        // Labels are created before refresh so the update it posts has a date label to fill; that
        // update runs later on the UI thread, so the constructor returns before any date is
        // loaded.
        initializeLabels(context)
        refresh()
        initializeBackground(context)
    }

    private fun initializeBackground(context: Context) {
        val resources = resources
        // The MobileStocktakingSoftlab variant uses the _soft drawable pair and every other
        // variant the default pair; each pair goes to ViewStateFactory.createStates.
        if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab) {
            this.setBackgroundDrawable(
                ViewStateFactory.createStates(
                    ResourcesCompat.getDrawable(resources, R.drawable.dashboard_portlet_r_soft, null),
                    ResourcesCompat.getDrawable(resources, R.drawable.dashboard_portlet_r_pressed_soft, null)
                )
            )
        } else {
            this.setBackgroundDrawable(
                ViewStateFactory.createStates(
                    ResourcesCompat.getDrawable(resources, R.drawable.dashboard_portlet_r, null),
                    ResourcesCompat.getDrawable(resources, R.drawable.dashboard_portlet_r_pressed, null)
                )
            )
        }
    }

    private fun initializeLabels(context: Context) {
        Log.i("AutoReplicationService", "initializeLabels: ")
        _label = Label(context)
        _label!!.text = resources.getString(R.string.LastRepliacationDate)
        _label!!.textSize = LabelSize
        _label!!.setTextColor(LabelTextColor)
        _label!!.gravity = Gravity.END

        _dateLabel = Label(context)
        _dateLabel!!.textSize = DateLabelSize
        if (Variant.getVariant() == ApplicationVariant.MobileStocktakingSoftlab) {
            DateTextColor = ColorManager.ColorPrimaryDark
        }
        _dateLabel!!.setTextColor(DateTextColor)
        _dateLabel!!.setTypeface(1)
        _dateLabel!!.gravity = Gravity.END

        // Added in this order, so with vertical orientation the description sits above the date.
        addView(_label)
        addView(_dateLabel)
    }

    private fun loadReplicationInfo() {
        if (_synchInfoRepository == null) {
            _synchInfoRepository = SynchInfoRepository(null)
        }
        _synchInfoRepository?.let {

            val data: DataRow? = it.getLastReplicationInfo()

            // _replicationDate is set when an end date is read; as on the replication screen, only a
            // date after the epoch counts (row 1's 1970 placeholder is no replication). A later
            // refresh that finds no row keeps the date already shown.
            if (data != null && data.getValueAsString("LastSynchDateEnd") != null) {
                val stringDate = data.getValueAsString("LastSynchDateEnd")
                stringDate?.let { date ->
                    _replicationDate = SqlDateFormatter.parse(date)?.takeIf { it.after(Date(0)) }
                }
            }
        }
    }

    /**
     * Runs the database read on DBExecutor's write executor so the calling thread is not blocked,
     * then uses post for the label changes, because views may only be touched on the UI thread. A
     * date is shown through formatDateTime and a null date as the NoData string. On any exception
     * the error goes to ExceptionHandler and the labels are reset to the description text and
     * ErrorText.
     */
    fun refresh() {
        val bar = DBExecutor.getDatabaseWriteExecutor()
        bar.execute(Runnable {
            try {
                loadReplicationInfo()
                post {
                    _dateLabel?.run {
                        _replicationDate?.let {
                            _dateLabel!!.text = formatDateTime(_replicationDate!!)
                        }
                            ?: kotlin.run {
                                _dateLabel!!.text = resources.getString(R.string.NoData)
                            }
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
                post {
                    // Restores the description text, which setReplLabels may have replaced; the
                    // success path leaves _label alone.
                    _label!!.text = resources.getString(R.string.LastRepliacationDate)
                    _dateLabel?.run {
                        _dateLabel!!.text = resources.getString(R.string.ErrorText)
                    }
                }
            }
        })

    }

    /**
     * Sets both texts directly, so it must be called on the UI thread. A later refresh overwrites
     * the date text but keeps this label unless the load fails.
     */
    fun setReplLabels(label: String, data: String) {
        _dateLabel!!.text = data
        _label!!.text = label
    }

    /**
     * Both parts follow the device locale and user settings, so the 12- or 24-hour clock matches
     * the system; the result is the date, one space, then the time.
     */
    fun formatDateTime(date: Date): String {
        val dateFormat: DateFormat? = android.text.format.DateFormat.getDateFormat(context)
        val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)
        return dateFormat!!.format(date) + " " + timeFormat.format(date)
    }

    /**
     * Converts measured pixels to density-independent units: measuredHeight 150 at density 1.5
     * gives Unit(100). Before the first measure pass the result is Unit(0).
     */
    override fun getControlHeight(): Unit {
        return Unit(Math.round(measuredHeight / DisplayMeasure.getInstance().density))
    }

    /**
     * Returns the parent only when it implements IControl; a plain ViewGroup parent gives null.
     */
    override fun getControlParent(): IControl? {
        val parent = parent
        if (parent is IControl) {
            return parent
        }
        return null
    }

    override fun getControlWidth(): Unit {
        return Unit(Math.round(measuredWidth / DisplayMeasure.getInstance().density))
    }

    override fun getMinHeightAsUnit(): Unit? {
        return _minHeight
    }

    override fun getMinWidthAsUnit(): Unit? {
        return _minWidth
    }

    override fun getObjectId(): UUID? {
        return _guid
    }

    override fun getValue(): Any? {
        return _value
    }

    override fun isVisible(): Boolean {
        return visibility == View.VISIBLE
    }

    override fun setCanBeEnabled(canBeEnabled: Boolean) {
    }

    /**
     * Ignored once setHardEnabled has stored a non-null value. Exceptions thrown by the change
     * listener go to ExceptionHandler instead of propagating.
     */
    override fun setEnabled(enabled: Boolean) {
        if (_hardEnabled != null) {
            return
        }
        super.setEnabled(enabled)
        if (_enabledChanged != null) {
            try {
                _enabledChanged!!.enabledChanged(enabled)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Keeps the Unit for getMinHeightAsUnit and sets the view's minimum height to the length that
     * DisplayMeasure.scaleDipLength derives from it.
     */
    override fun setMinHeight(minHeight: Unit) {
        _minHeight = minHeight
        super.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(_minHeight!!.getLength()))
    }

    override fun setMinWidth(minWidth: Unit) {
        _minWidth = minWidth
        super.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(_minWidth!!.getLength()))
    }

    override fun setOnEnabledChanged(enabledChanged: IControl.OnEnabledChanged?) {
        _enabledChanged = enabledChanged
    }

    override fun setOnVisibleChanged(visibleChanged: IControl.OnVisibleChanged?) {
        _visibleChanged = visibleChanged
    }

    override fun setValue(value: Any?) {
        _value = value
    }

    /**
     * Hiding uses GONE, so the control also stops taking layout space. The listener is told only
     * after the visibility change, and any exception goes to ExceptionHandler.
     */
    override fun setVisible(visible: Boolean) {
        if (_hardVisible != null) {
            return
        }
        try {
            if (visible) {
                super.setVisibility(View.VISIBLE)
            } else {
                super.setVisibility(View.GONE)
            }
            if (_visibleChanged != null) {
                _visibleChanged!!.visibleChanged(visible)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Ustawia wagę dla elementu.
     */
    fun setWeight(weight: Float) {
        _weight = weight
        setupLayoutParams()
    }

    override fun setLayoutParams(params: ViewGroup.LayoutParams?) {
        super.setLayoutParams(params)
        setupLayoutParams()
    }

    /**
     * Rebuilds the params as LinearLayout.LayoutParams carrying the weight and copies the margins
     * when the old params had them. It calls super.setLayoutParams because going through the
     * override would call this method again without end.
     */
    private fun setupLayoutParams() {
        val params = layoutParams
        if (_weight != null && params != null) {
            val _params = LayoutParams(params.width, params.height, _weight!!)
            if (params is ViewGroup.MarginLayoutParams) {
                _params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin)
            }
            super.setLayoutParams(_params)
        }
    }

    /**
     * setEnabled runs before the flag is stored, since a non-null _hardEnabled makes it return at
     * once. Passing null disables the control but clears the lock, so later setEnabled calls take
     * effect again.
     */
    override fun setHardEnabled(enabled: Boolean?) {
        setEnabled(enabled ?: false)
        _hardEnabled = enabled
    }

    /**
     * Ustawia widoczność kontrolki i blokuje jej dalsze zmiany.
     */
    override fun setHardVisible(visible: Boolean?) {
        // Same order as setHardEnabled: null hides the control and unlocks later setVisible calls.
        setVisible(visible ?: false)
        _hardVisible = visible
    }
}
