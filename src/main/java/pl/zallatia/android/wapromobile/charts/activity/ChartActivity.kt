/*
 * Shows chart details as two tab pages, pie and bar, under a window title. onCreate reads the
 * title and a list of ChartDetailsItem from the application's container data for the Chart window.
 * When there is no such data, it reads only the title from saved state. It then builds a
 * RelativeLayout holding a Tab and creates one PieChartView and one BarChartView from the same
 * chartData. It keeps both views in fields so the orientation listener, registered afterwards, can
 * forward orientation changes to them.
 */
package pl.zallatia.android.wapromobile.charts.activity

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.OnOrientationChanged
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.charts.ChartKind
import pl.zallatia.android.wapromobile.charts.controls.BarChartView
import pl.zallatia.android.wapromobile.charts.controls.ChartDetailsItem
import pl.zallatia.android.wapromobile.charts.controls.IChartView
import pl.zallatia.android.wapromobile.charts.controls.PieChartView
import pl.zallatia.android.wapromobile.entity.EntityType

class ChartActivity : BaseActivity() {

    companion object {
        private const val KEY_TITLE = "chartTitle"
        private const val PieTabName = "PIE"
        private const val BarTabName = "BAR"
    }

    /**
     * Set by getChart and read by the orientation listener, which skips whichever one is still
     * null.
     */
    private var _chartPie: IChartView? = null
    private var _chartBar: IChartView? = null
    private var _tab: Tab? = null

    /**
     * Starts empty and is replaced only when the container data holds ChartDetails; both charts
     * are built from this same list.
     */
    private var chartData: List<ChartDetailsItem> = ArrayList()
    private var _chartTitle: String? = null

    private val _selectedChanged = object : OnSelectedChanged{
        override fun selectedChanged() {

        }
    }

    private val _onOrientationChanged: OnOrientationChanged = object : OnOrientationChanged {
        override fun orientationChanged(orientation: Int) {
            if (_chartPie != null)
                _chartPie?.OnOrientationChange(orientation)
            if (_chartBar != null)
                _chartBar?.OnOrientationChange(orientation)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Copied to a local so the null check and the put see one value; a null title leaves the
        // bundle without the key.
        val title = _chartTitle
        if (title != null)
            outState.putString(KEY_TITLE, title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)

        try {
            val packageData = (application as WaproMobileApplication)
                    .getContainerData(WindowType.Chart.value) as EntityData?
            if (packageData != null) {
                val entity = Entity(EntityType.Chart.value)
                // Each value is read only if the Chart entity reports it present, so a missing key
                // leaves the title unset or chartData empty.
                if (packageData.isEntityValueFromDataCollection("Title", entity)) {
                    _chartTitle = packageData.getValue(entity, "Title") as String?
                    setWindowTitle(_chartTitle)
                }

                if (packageData.isEntityValueFromDataCollection("ChartDetails", entity)) {
                    val data = packageData.getValue(entity, "ChartDetails")
                    chartData = data as List<ChartDetailsItem>
                }
            }
            else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TITLE)) {
                // Reached only when no container data exists, so chartData keeps its empty default
                // and the charts are built from an empty list.
                _chartTitle = savedInstanceState.getString(KEY_TITLE)
                setWindowTitle(_chartTitle)
            }

            // Pages are built before the listener is registered, so the chart fields are already
            // set when an orientation change arrives.
            preapareTabPages()

            setOnOrientationChanged(_onOrientationChanged)
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun preapareTabPages() {
        try{
            //layout
            val layout = RelativeLayout(this)
            layout.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)

            //tab
            _tab = Tab(this)
            // subscribing to on selected changed event
            _tab?.addOnSelectedChanged(_selectedChanged)
            _tab?.setTabsStyle(TabsStyle.Normal)
            val tabHeaderColor = resources.getColor(R.color.tabHeadersBackground)
            _tab?.setBackgroundColor(tabHeaderColor)
            _tab?.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            layout.addView(_tab)
            // The layout becomes the content view before pages are added; any exception in this
            // method is handled here and does not reach onCreate.
            setContentView(layout)

            //pages
            val pie = TabPage(this)
            pie.setIndicator(resources.getString(R.string.tabPieIndicator))
            // getChart creates a new view on each call and overwrites the matching field, so a
            // second call would leave the earlier view without orientation updates.
            pie.addView(getChart(ChartKind.PIE)?.getView())

            val bar = TabPage(this)
            bar.setIndicator(resources.getString(R.string.tabBarIndicator))
            bar.addView(getChart(ChartKind.BAR)?.getView())

            // Pages are added pie first, then bar, under the keys from the companion object.
            _tab?.addPage(PieTabName, pie)
            _tab?.addPage(BarTabName, bar)
        } catch (e: Exception){
            ExceptionHandler.handleException(e)
        }
    }

    private fun getChart(chartKind: ChartKind): IChartView?{
        when (chartKind){
            ChartKind.PIE -> {
                // Both kinds get the activity, the shared chartData, the current orientation and
                // the default display from the window service.
                _chartPie = PieChartView(this, chartData, orientation,
                        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay)
                return _chartPie
            }
            ChartKind.BAR-> {
                _chartBar = BarChartView(this, chartData, orientation,
                        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay)
                return _chartBar
            }
        }
    }

}
