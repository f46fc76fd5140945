/*
 * Shows two tabs, targets and reports, each holding a MultiRowList. BaseListActivity's
 * initializeList, sort and filter all act on the shared _listView field. For that reason each page
 * sets up its list and saves it into _targetList or _reportList before the next page replaces
 * _listView. Both lists refresh from the container data of the Reports window, and a tab change
 * refreshes the list of the selected tab. A target click opens TargetDetail with the found Target.
 * A report click opens ReportDetail with its ReportId and sets a flag so that onResume reloads the
 * report list on return.
 */
package pl.zallatia.android.wapromobile.activity.report

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle
import android.content.res.Configuration
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ViewGroup
import android.widget.LinearLayout
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.target.Target
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType

class ReportsActivity : BaseListActivity()  {

    /**
     * Set when a report detail is opened; onResume clears it and reloads the report list once.
     */
    protected var _isDataChanged: Boolean = false

    private var _tab: Tab? = null
    private var _targetList: MultiRowList? = null
    private var _reportList: MultiRowList? = null

    /**
     * Filled by getMetrics and used only to size the tab pages.
     */
    private val displayMetrics = DisplayMetrics()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setWindowTitle(this.resources.getString(R.string.reports))
        prepareTabPages()
    }

    private fun prepareTabPages() {
        _tab = Tab(this)
        _tab!!.setBackgroundColor(getColor(R.color.tabHeadersBackground))
        _tab!!.setLayoutParams(
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        _tab!!.setTabsStyle(TabsStyle.Normal)

        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Portrait and landscape both set the page width to half the screen width (a width of 1080
        // px gives 540 px); any other orientation value leaves the width unset.
        val orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            _tab!!.setTabPageWidth(displayMetrics.widthPixels / 2)
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            _tab!!.setTabPageWidth(displayMetrics.widthPixels / 2)
        }
        try {
            // The targets page is added first, so it becomes the first tab. At start only the
            // targets list is refreshed; the report list is first refreshed when its tab is
            // selected.
            prepareTargetsPage()
            prepareReportsPage()

            val application = this.application as WaproMobileApplication
            val data = application.getContainerData(WindowType.Reports.value) as EntityData?
            _targetList!!.refresh(data)

            _tab!!.addOnSelectedChanged(_onTabSelected)
            _tab!!.setTabWidthForText()
            this.setContentView(_tab)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    private fun prepareTargetsPage() {

        var tabPage = TabPage(this)
        val pageTitle = resources.getString(R.string.targets)
        tabPage.setTitle(pageTitle)
        tabPage.setIndicator(pageTitle)

        // initializeList, sort and filter below work on _listView, so they must follow this
        // assignment and finish before prepareReportsPage replaces it.
        _listView = MultiRowList(this, null)

        _listView?.setTitle(pageTitle)

        val factory = ColumnsDataFactory()
        factory.createColumnsData(RepositoryType.TargetList);
        val columnsData = factory.columnsData
        _listView?.setOnItemClicked(_onTargetClicked)

        val application = this.application as WaproMobileApplication
        val containerData = application.getContainerData(WindowType.Reports.value) as EntityData?

        initializeList(
            RepositoryIdentity(RepositoryType.TargetList.value),
            1,
            columnsData,
            containerData
        )
        // Targets are ordered by Name ascending, and only rows whose IsArchived equals "0" are
        // kept.
        sort("Name", SortDirection.Ascending)
        filter("IsArchived", FilterOperation.IsEqualTo, "0")

        // Keeps this list reachable, because _listView points to the report list after
        // prepareReportsPage.
        _targetList = _listView
        tabPage.addView(_listView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        _tab!!.addPage(pageTitle, tabPage)
    }



    private fun prepareReportsPage() {

        var tabPage = TabPage(this)
        val outboundTitle = resources.getString(R.string.zestawienia)
        tabPage.setTitle(outboundTitle)
        tabPage.setIndicator(outboundTitle)

        _listView = MultiRowList(this, null)
        _listView?.setTitle(outboundTitle)

        val factory = ColumnsDataFactory()
        factory.createColumnsData(RepositoryType.ReportList);
        val columnsData = factory.columnsData
        _listView?.setOnItemClicked(_onReportClicked)

        val application = this.application as WaproMobileApplication
        val containerData = application.getContainerData(WindowType.Reports.value) as EntityData?

        initializeList(
            RepositoryIdentity(RepositoryType.ReportList.value),
            1,
            columnsData,
            containerData
        )

        // The report list is sorted by Name but not filtered.
        sort("Name", SortDirection.Ascending)
        _reportList = _listView
        tabPage.addView(_listView, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))
        _tab!!.addPage(outboundTitle, tabPage)
    }

    private val _onTabSelected: OnSelectedChanged = OnSelectedChanged {
        try {
            val application = application as WaproMobileApplication
            val data =
                application.getContainerData(WindowType.Reports.value) as EntityData?
            val targetsTabString = resources!!.getString(R.string.targets)
                // The selected tab is matched by its title, so this string must equal the title
                // prepareTargetsPage passed to addPage; any other tab counts as the report tab.
                if (_tab!!.isTabSelected(targetsTabString)) {
                    _targetList!!.refresh(data)
                } else {
                        _reportList!!.refresh(data)
                    }
        } catch (e: java.lang.Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Only the first selected row is used, and with no selection nothing happens. The Target found
     * by TargetId is handed to TargetDetail through container data stored under that window's key;
     * the index argument is ignored.
     */
    private val _onTargetClicked = OnItemClicked { i: Int? ->
        val selectedItems = _targetList!!.selectedItems
        try {
            if (selectedItems.size > 0) {
                val targetId = selectedItems[0].getValueAsInt("TargetId")

                val target = Target.find(targetId)

                val application = application as WaproMobileApplication
                val data = EntityData()
                data.addEntityElement(
                    Entity(EntityType.Target.value),
                    target
                )
                application.addContainerData(WindowType.TargetDetail.value, data)
                application.startActivity(WindowType.TargetDetail)
            }
        } catch (e: java.lang.Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Only the ReportId is passed, as a ReportValues entity value under the ReportDetail window
     * key. The flag is set after startActivity, so if the launch throws, no reload happens on
     * resume.
     */
    private val _onReportClicked = OnItemClicked { i: Int? ->
        val selectedItems = _reportList!!.selectedItems
        try {
            if (selectedItems.size > 0) {
                val reportId = selectedItems[0].getValueAsInt("ReportId")

                val application = application as WaproMobileApplication
                val data = EntityData()
                data.setValue(
                    Entity(EntityType.ReportValues.value),
                    "ReportId",
                    reportId
                )
                application.addContainerData(WindowType.ReportDetail.value, data)
                application.startActivity(WindowType.ReportDetail)

                _isDataChanged = true
                }
            } catch (e: java.lang.Exception) {
                ExceptionHandler.handleException(e)
            }
    }

    override fun onResume() {
        super.onResume()
        if (_isDataChanged) {
            // The flag is cleared before reloading, so an exception in reloadList does not make
            // every later resume retry the reload.
            _isDataChanged = false
            try {
                reloadList()
            } catch (e: java.lang.Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Refreshes only the report list from the current container data and then applies the sort
     * again; the targets list is left unchanged.
     */
    private fun reloadList() {

        val application = this.application as WaproMobileApplication
        val data = application.getContainerData(WindowType.Reports.value) as EntityData?

        this._reportList!!.refresh(data)
        this._reportList!!.sort()
    }
}
