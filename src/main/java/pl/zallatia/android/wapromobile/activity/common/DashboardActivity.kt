/*
 * Builds the main menu: a top strip with the current day and the last replication, then a
 * scrollable grid of tiles that each start a window, with one tile that logs out. The tiles are
 * kept in a list together with their target windows. On every resume onResume walks that list to
 * enable or disable each tile, swaps the day report icon and refreshes the date, the replication
 * info and the message count. Whether the day report is in use depends on the application variant
 * and a parameter. The back key closes the app only when it is pressed twice in quick succession.
 */
package pl.zallatia.android.wapromobile.activity.common

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.BackgroundFactory
import ZallaTia.Controls.BackgroundStyle
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Tile.Tile

import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import java.util.Date

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.CurrentDay
import pl.zallatia.android.wapromobile.control.LastReplicationInfo
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.usermessage.UserMessageRepository
import pl.zallatia.android.wapromobile.utils.BinaryService

/**
 * Main menu: a tile for every top-level window, the current day and the last replication on top;
 * the messages tile shows the number of unread messages.
 * With a day report required (MobileTrader), the work tiles stay off until the day is opened.
 */
class DashboardActivity : BaseActivity() {
    private lateinit var _app: WaproMobileApplication
    private var _currentDay: CurrentDay? = null
    private var _lastReplication: LastReplicationInfo? = null
    /**
     * Each tile is paired with the window it opens; a null window marks the logout tile, which
     * onResume never disables.
     */
    private val _tiles = ArrayList<Pair<Tile, WindowType?>>()
    /**
     * Set only when the day report is in use; otherwise it stays null and the icon update in
     * onResume is skipped.
     */
    private var _dayReportTile: Tile? = null
    private var _messagesTile: Tile? = null
    /**
     * Time of the last back press that showed the hint toast, in milliseconds; 0 means none yet.
     */
    private var _lastBackPress = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _app = application as WaproMobileApplication
        try {
            createView()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * True only for the MobileTrader variant when the DayReport_ON_OFF parameter reads 3 or 4. It
     * is re-evaluated on each access, so createView and onResume each read the parameter afresh.
     */
    private val isDayReportUsed: Boolean
        get() = Variant.getVariant() == ApplicationVariant.MobileTrader &&
                ParameterManager.getInteger(ParameterType.DayReport_ON_OFF, 3) in 3..4

    private fun createView() {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.background = BackgroundFactory.createBackgroundDrawable(this, BackgroundStyle.Dashboard, 0)
        val top = LinearLayout(this)
        _currentDay = CurrentDay(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
            setWeight(1f)
            // Tapping the date opens the day report editor only when the day report is in use.
            if (isDayReportUsed) setOnClickListener { _app.startActivity(WindowType.DayReportEdit) }
        }
        _lastReplication = LastReplicationInfo(this).apply {
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
            setWeight(1f)
            setOnClickListener { _app.startActivity(WindowType.Replication) }
        }
        top.addView(_currentDay)
        top.addView(_lastReplication)
        layout.addView(top)

        val binary = BinaryService.getInstance()
        // The day report tile comes first and exists only when the day report is used, giving 14
        // tiles instead of 13.
        if (isDayReportUsed) _dayReportTile = addTile(DayReportText, binary.getDrawable(10011), WindowType.DayReportEdit)
        addTile(resources.getString(R.string.Calendar), binary.getDrawable(10000), WindowType.Calendar)
        addTile("Kontrahenci", binary.getDrawable(10001), WindowType.CustomersList)
        addTile("Produkty", binary.getDrawable(10002), WindowType.ProductsList)
        addTile("Zamówienia", binary.getDrawable(10003), WindowType.OrderDocument)
        addTile("Handel", binary.getDrawable(10004), WindowType.TradeDocument)
        addTile("Magazyn", binary.getDrawable(10005), WindowType.WarehouseDocument)
        addTile(resources.getString(R.string.FinanceDocumentListTitle), binary.getDrawable(10006), WindowType.FinanceDocument)
        addTile(resources.getString(R.string.ReportListTitle), binary.getDrawable(10008), WindowType.Reports)
        _messagesTile = addTile(resources.getString(R.string.UserMessageListTitle), binary.getDrawable(10009), WindowType.UserMessages)
        // Only the messages tile shows an amount; addTile turns the amount off for every tile it
        // creates.
        _messagesTile!!.setAmountVisibility(true)
        addTile(resources.getString(R.string.ReplicationTitleText), binary.getDrawable(10010), WindowType.Replication)
        addTile(resources.getString(R.string.AppSettings), drawable(R.drawable.ico_settings), WindowType.Configuration)
        addTile(resources.getString(R.string.AboutTitleText), drawable(R.drawable.ico_window_question), WindowType.About)
        addTile(resources.getString(R.string.LogoutText), drawable(R.drawable.ico_power_off), null)

        val grid = LinearLayout(this)
        grid.orientation = LinearLayout.VERTICAL
        // Landscape gets 5 columns and portrait gets 3.
        val columns = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 5 else 3
        val height = DisplayMeasure.getInstance().scalePixelLength(TileHeight)
        var row: LinearLayout? = null
        // A new row starts at every index divisible by the column count. With 13 tiles in
        // portrait, rows hold 3, 3, 3, 3 and 1 tiles, and (3 − 13 % 3) % 3 = 2 blank fillers
        // follow. With 14 tiles in landscape, (5 − 4) % 5 = 1 filler follows.
        for ((index, tile) in _tiles.withIndex()) {
            if (index % columns == 0) {
                row = LinearLayout(this)
                grid.addView(row)
            }
            // Width 0 with weight 1 shares the row width equally; the height is 100 scaled by
            // DisplayMeasure.
            row!!.addView(tile.first, LinearLayout.LayoutParams(0, height, 1f))
        }
        // the last row keeps the tile width of the full rows
        for (i in 0 until (columns - _tiles.size % columns) % columns) row!!.addView(android.view.View(this), LinearLayout.LayoutParams(0, height, 1f))
        val scroll = ScrollView(this)
        scroll.addView(grid)
        layout.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)
    }

    private fun drawable(id: Int): Drawable? = ResourcesCompat.getDrawable(resources, id, null)

    private fun addTile(text: String, image: Drawable?, windowType: WindowType?): Tile {
        val tile = Tile(this)
        tile.setDashboardTile(true)
        tile.setWrappedText(true)
        tile.setAmountVisibility(false)
        tile.setDescriptionText(text)
        tile.contentDescription = text
        if (image != null) tile.setImage(image)
        tile.setOnClickListener {
            // A null window logs out instead of starting an activity.
            if (windowType == null) _app.logout() else _app.startActivity(windowType)
        }
        _tiles.add(Pair(tile, windowType))
        return tile
    }

    override fun onResume() {
        super.onResume()
        try {
            val dayReport = _app.getCurrentDayReport()
            // The day counts as opened when a report exists and isClosed() is not true, so a null
            // closed flag also counts as opened.
            val dayOpened = dayReport != null && dayReport.isClosed() != true
            val disabled = isDayReportUsed && _app.shouldDisableTiles()
            for ((tile, windowType) in _tiles) {
                // When tiles are disabled, the logout tile and the windows in AlwaysEnabled stay
                // usable.
                tile.isEnabled = !disabled || windowType == null || windowType in AlwaysEnabled
            }
            _dayReportTile?.setImage(BinaryService.getInstance().getDrawable(if (dayOpened) 10012 else 10011)!!)
            // Without the day report the date is today. With it, the date is the report date while
            // the day is open, and null otherwise.
            _currentDay?.setCurrentDate(if (!isDayReportUsed) Date() else if (dayOpened) dayReport!!.getReportDate() else null)
            _currentDay?.refresh()
            _lastReplication?.refresh()
            // The count is recomputed on each resume, so it reflects changes made in other
            // windows.
            _messagesTile?.setAmountText(UserMessageRepository(null).countMessages(true).toString())
            _messagesTile?.invalidate()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * A second back press within two seconds closes the application.
     */
    override fun handleBackKey(): Boolean {
        // When the base class does not allow leaving, this method returns false at once.
        if (!super.handleBackKey()) return false
        val now = System.currentTimeMillis()
        // Returns true only when the press comes less than 2000 ms after the recorded one. For
        // example, presses at 0 ms and 1500 ms give true, while 0 ms and 2500 ms show the toast
        // again and reset the timer.
        if (now - _lastBackPress < 2000) return true
        _lastBackPress = now
        Toast.makeText(this, resources.getString(R.string.BackText), Toast.LENGTH_SHORT).show()
        return false
    }

    companion object {
        private const val TileHeight = 100
        private const val DayReportText = "Raport dnia"
        /**
         * These windows stay enabled even when the other work tiles are disabled in onResume.
         */
        private val AlwaysEnabled = setOf(WindowType.DayReportEdit, WindowType.Replication, WindowType.Configuration, WindowType.About, WindowType.UserMessages)
    }
}
