/*
 * Shows the value rows of one report in a list and lets the user order, cancel or chart it.
 * onCreate takes the report id from application container data or, failing that, from the saved
 * bundle. It loads the Report and its ReportRequest, and builds and sorts the list only when the
 * request status is KReady. initializeMenu adds three menu items whose enabled state follows the
 * request status and the list rows, and reloadMenu recomputes them on resume after an order was
 * started. Ordering passes the request to the parameter window, cancelling marks it deleted after
 * confirmation, and charting turns the rows into chart items.
 */
package pl.zallatia.android.wapromobile.activity.report

import ZallaTia.Common.ApplicationContext
import ZallaTia.Common.ColumnType
import ZallaTia.Common.ColumnsData
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FieldType
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Data.DataRow
import ZallaTia.Data.DataRowCollection
import ZallaTia.DataSource.DataSource

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View

import androidx.core.content.res.ResourcesCompat

import java.util.Date

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.charts.controls.ChartDetailsItem
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.report.Report
import pl.zallatia.android.wapromobile.entity.report.ReportRequest
import pl.zallatia.android.wapromobile.repository.ColumnsDataCreator
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.report.RepRequestStatus

/**
 * Relies on BaseListActivity for _listView, initializeList and sort; every menu item is attached
 * to _listView, so the view must be assigned before initializeMenu runs.
 */
class ReportDetailActivity : BaseListActivity() {

    /**
     * Report whose values are shown; its name becomes the window title, and its nameValue1 and
     * nameValue2 decide which value columns appear and whether charting is allowed.
     */
    private var _report: Report? = null
    /**
     * Set in onCreate; when find returns null, a new KNotRequested request is built in memory, so
     * the status checks see not requested rather than a missing request.
     */
    private var _repReq: ReportRequest? = null


    /**
     * Kept so reloadMenu can change the enabled state of the order, cancel and chart items without
     * rebuilding the menu.
     */
    private var _zamowMenuItem: MenuItem? = null
    private var _anulujMenuItem: MenuItem? = null
    private var _chartMenuItem: MenuItem? = null

    /**
     * Set when the order action opens the parameter window; onResume clears it and re-evaluates
     * the menu once.
     */
    private var _isDataChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setWindowTitle(resources.getString(R.string.ReportListTitle))

        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        setContentView(inflater.inflate(R.layout.document_list, null))

        _listView = findViewById<View>(R.id.documentListView) as MultiRowList

        val application = application as WaproMobileApplication
        // Container data handed over by the opener takes precedence; the saved bundle is used only
        // when none is present, for example after the activity is recreated.
        val entityData = application.getContainerData(WindowType.ReportDetail.value) as EntityData?
        if (entityData != null) {
            val entity = Entity(EntityType.ReportValues.value)
            try {
                val kod = entityData.getValue(entity, "ReportId") as Int?
                val reportId = kod ?: 0
                _report = Report.find(reportId)
                _repReq = ReportRequest.find(reportId)
                if(_repReq == null) {
                    val userId: Int = ApplicationContext.getInstance().getApplicationInfo().getUserId()
                    val currentDate: Date = Date()
                    // Built with both dates set to now and not persisted here; it lets the menu
                    // offer ordering for a report that was never requested.
                    _repReq = ReportRequest(userId, kod, currentDate, currentDate, RepRequestStatus.KNotRequested.value)
                }
                if(_repReq != null){
                    // Rows exist only for a ready report; for any other status initializeList is
                    // skipped, the list gets no data source and is hidden at the end of onCreate.
                    if(_repReq!!.status!=null && _repReq!!.status!! == RepRequestStatus.KReady.value) {
                        //Lista
                        val listColumnsData: ColumnsData? = getReportDetailListColumnsData()
                        val listEntityData = EntityData()
                        listEntityData.setValue(Entity(EntityType.ReportValues.value), "ReportId", kod)
                        // The list repository receives the ReportId through listEntityData; the
                        // columns come from getReportDetailListColumnsData, which needs _report to
                        // be loaded already.
                        initializeList(RepositoryIdentity(RepositoryType.ReportDetailList.value), 1, listColumnsData, listEntityData)
                        try {
                            // Largest Value1 first; a failure here is ignored and the list keeps
                            // its unsorted order.
                            this.sort("Value1", SortDirection.Descending)
                        } catch (e: Exception) {

                        }
                    }
                }
                // Must run after the list is initialised, because the chart item's enabled state
                // is read from the list rows.
                initializeMenu()
                setWindowTitle(_report?.name)
            } catch (e: LibraryException) {
                ExceptionHandler.handleException(e)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_REPORT_ID)) {
            // Same steps as the container branch, using the id stored by onSaveInstanceState.
            try {
                val reportId = savedInstanceState.getInt(KEY_REPORT_ID)
                _report = Report.find(reportId)
                _repReq = ReportRequest.find(reportId)
                if(_repReq == null) {
                    val userId: Int = ApplicationContext.getInstance().getApplicationInfo().getUserId()
                    val currentDate: Date = Date()
                    _repReq = ReportRequest(userId, reportId, currentDate, currentDate, RepRequestStatus.KNotRequested.value)
                }
                if(_repReq != null){
                    if(_repReq!!.status!=null && _repReq!!.status!! == RepRequestStatus.KReady.value) {
                        //Lista
                        val listColumnsData: ColumnsData? = getReportDetailListColumnsData()
                        val listEntityData = EntityData()
                        listEntityData.setValue(Entity(EntityType.ReportValues.value), "ReportId", reportId)
                        initializeList(RepositoryIdentity(RepositoryType.ReportDetailList.value), 1, listColumnsData, listEntityData)
                        try {
                            this.sort("Value1", SortDirection.Descending)
                        } catch (e: Exception) {

                        }
                    }
                }
                initializeMenu()
                setWindowTitle(_report?.name)
            } catch (e: LibraryException) {
                ExceptionHandler.handleException(e)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        // Bez źródła danych lista jest ukrywana
        if (_listView?.getDataSource() == null && _listView != null) {
            // Happens for every status except KReady, when neither branch ran, or when an
            // exception stopped a branch before initializeList.
            _listView?.hideSortFilterMenu(true)
            _listView?.visibility = View.GONE
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id is saved; onCreate reloads the report and request from it when no container
        // data is available. A report without an id saves nothing.
        if (_report != null) {
            if (_report!!.reportId != null) {
                outState.putInt(KEY_REPORT_ID, _report!!.reportId!!)
            }
        }
    }

    /*
     * Anulacja raportu
     */
    private var _closeQuestionDialog: QuestionDialog? = null
    /**
     * Reuses one dialog instance; only the yes answer gets a listener, and no listener is passed
     * for the other answer.
     */
    protected fun askForDelete() {
        if (_closeQuestionDialog == null) {
            _closeQuestionDialog = QuestionDialog()
        }
        _closeQuestionDialog?.showDialog(
            this,
            resources.getString(R.string.DeleteRaportTitle),
            resources.getString(R.string.DeleteRaportMessage), _deleteYesClick, null
        )
    }

    /**
     * Marks the request deleted, persists it and closes the activity; if persist throws, the error
     * is reported and the activity stays open. It returns true in both cases.
     */
    private val _deleteYesClick: OnClickListener =
        object : OnClickListener {
            override fun onClick(v: View): Boolean {
                try {
                    _repReq?.state = EntityState.Deleted
                    _repReq?.persist()
                    finish()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
                return true
            }
        }

    /*
     * Menu
     */
    private fun initializeMenu(){
        // The enabled states computed here are recomputed with the same conditions in reloadMenu,
        // so both places must change together.
        _zamowMenuItem = MenuItem()
        _zamowMenuItem?.setImage(ResourcesCompat.getDrawable(resources, R.drawable.ico_shopping_cart_play, null))
        _zamowMenuItem?.setName(resources.getString(R.string.ZamowMenuItem))
        // Zamówienie możliwe dla raportu niezamówionego lub gotowego
        var ownerCanDoAction =
            if(_repReq != null && _repReq!!.status!=null && _repReq!!.status!! == RepRequestStatus.KNotRequested.value) {
                true
            }else if(_repReq == null){
                false
            }else{
                _repReq!!.status!=null && _repReq!!.status!! == RepRequestStatus.KReady.value
            }
        // Example: KNotRequested or KReady enable ordering, KRequested disables it, and a null
        // request or null status gives false.
        _zamowMenuItem?.setEnabled(ownerCanDoAction)
        _zamowMenuItem?.setVisible(true)
        _zamowMenuItem?.setOnClickListener(_zamowClicked)
        _listView?.addControl(_zamowMenuItem, ControlLayoutInfo(5, 1))
        _anulujMenuItem = MenuItem()
        _anulujMenuItem?.setImage(ResourcesCompat.getDrawable(resources, R.drawable.ico_shopping_cart_remove, null))
        _anulujMenuItem?.setName(resources.getString(R.string.AnulujMenuItem))
        // Anulacja możliwa tylko dla raportu zamówionego
        ownerCanDoAction =
            if (_repReq != null) {
                // Plain equality on the nullable status, so a null status disables cancelling.
                _repReq!!.status == RepRequestStatus.KRequested.value
            }else{
                false
            }
        _anulujMenuItem?.setEnabled(ownerCanDoAction)
        _anulujMenuItem?.setVisible(true)
        _anulujMenuItem?.setOnClickListener(_anulujClicked)
        _listView?.addControl(_anulujMenuItem, ControlLayoutInfo(6, 1))
        _chartMenuItem = MenuItem()
        _chartMenuItem?.setImage(ResourcesCompat.getDrawable(resources, R.drawable.ico_chart_line, null))
        // An empty list, or one without a data source, disables charting.
        _chartMenuItem?.setEnabled(!listIsEmpty())
        _chartMenuItem?.setName(resources.getString(R.string.WYKRES))
        _chartMenuItem?.setOnClickListener(_drawClicked)
        _listView?.addControl(_chartMenuItem, ControlLayoutInfo(7, 1))
        // Reports whose first value name contains the billSum text never allow a chart; the same
        // test leaves out the percent column in getReportDetailListColumnsData.
        if (_report?.nameValue1 != null && _report!!.nameValue1!!.contains(resources.getString(R.string.billSum))) {
            _chartMenuItem?.setEnabled(false)
        }
    }
    /*
     * Dane do wykresu
     */
    private fun prepareDateToChart(): List<ChartDetailsItem>{
        val dataToChart = mutableListOf<ChartDetailsItem>()
        // Reads the rows already loaded into the list, so the chart uses the same rows the list
        // shows.
        val dataRows: DataRowCollection? = (_listView?.getDataSource() as DataSource?)?.getDataRowCollection()
        if(dataRows!= null){
            for (o:Any in dataRows) {
                val dataRow : DataRow = o as DataRow

                val chartItem = ChartDetailsItem()
                var value: Double? = dataRow.getValueAsString("Percent").toDouble()
                if(value == null) value = 1.0
                // Count is the absolute percent value times 100, truncated: 0.125 gives 12 and
                // -0.3 gives 30.
                chartItem.Count = (Math.abs(value)*100).toInt()
                chartItem.Label = dataRow.getValueAsString("Name")
                chartItem.Color = 0
                // Percent keeps the signed value, while Count uses the absolute one.
                chartItem.Percent = value
                dataToChart.add(chartItem)
            }
        }

        return dataToChart

    }

    /*
     * Lista
     */

    private fun getReportDetailListColumnsData(): ColumnsData? {
        val columnsDataCreator = ColumnsDataCreator()
        // Positions stay consecutive: with both value names set, Name is 1, Value1 2, Value2 3 and
        // Percent2 4; with only nameValue2 set, Value2 takes 2 and no percent column is added.
        var columnIndex = 1

        columnsDataCreator.addTextColumn("Name", resources.getString(R.string.ColumnReportDetailListName), 1, FieldType.String, -1, null, false, false, null, 9.8f, 1, false, true, null, ColumnType.Text)
        if(_report?.nameValue1!=null) {
            columnIndex = 2
            // Value1 is the only column the user can sort by, and it is the column onCreate sorts
            // by.
            val column1 = columnsDataCreator.addTextColumn("Value1", _report?.nameValue1, 2, FieldType.Decimal, -1, "Name", true, false, null, 9f, 0, false, false, null, ColumnType.Number)
            column1?.setCanUserSort(true)
        }
        if(_report?.nameValue2!=null) {
            columnIndex++
            columnsDataCreator.addTextColumn("Value2", _report?.nameValue2, columnIndex, FieldType.Decimal, -1, "Name", true, false, null, 9f, 0, false, false, null, ColumnType.Number)
        }
        // The percent column is added only when the first value name exists and does not contain
        // the billSum text.
        if(_report?.nameValue1!=null && !_report?.nameValue1!!.contains(resources.getString(R.string.billSum))) {
            columnIndex++
            columnsDataCreator.addTextColumn("Percent2", resources.getString(R.string.ColumnReportDetailListPercent), columnIndex, FieldType.String, -1, "Name", true, false, null, 9f, 0, false, false, "P", ColumnType.Number)
        }



        return columnsDataCreator.columnsData
    }

    override fun onResume() {
        super.onResume()

        // Runs only after the order action; the menu is refreshed from the current _repReq, the
        // same instance handed to the parameter window.
        if (true == _isDataChanged){
            _isDataChanged = false
            try {
                reloadMenu()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }


    /*
     * Zamówienie raportu
     */
    private val _zamowClicked = View.OnClickListener {
        try {
            val application = application as WaproMobileApplication

            val entityData = EntityData()
            // The request object itself goes through the application container under the
            // ReportRequest key, to be read by the ReportParameter window.
            entityData.setValue(Entity(EntityType.ReportValues.value), "ReportRequest", _repReq)
            application.addContainerData(WindowType.ReportParameter.value, entityData)
            application.startActivity(WindowType.ReportParameter)

            // Set after the window is started, so onResume refreshes the menu when the user comes
            // back; if starting throws, the flag stays unchanged.
            _isDataChanged = true
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
    /*
     * Anulacja raportu
     */
    private val _anulujClicked = View.OnClickListener {
        try {
            // Cancelling always goes through confirmation; the request is changed only in
            // _deleteYesClick.
            askForDelete()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
    //Wykres
    private val _drawClicked: View.OnClickListener  =   View.OnClickListener {
            val application = application as WaproMobileApplication
            val entityData = EntityData()
            val entity = Entity(EntityType.Chart.value)
            entityData.setValue(entity, "Title", _report?.name)
            // If the rows cannot be converted, the error is reported and the chart window still
            // opens with only the title set.
            try {
                entityData.setValue(entity, "ChartDetails", prepareDateToChart())
            } catch (e: NumberFormatException) {
                ExceptionHandler.handleException(e)
            } catch (e: LibraryException) {
                ExceptionHandler.handleException(e)
            }

            application.addContainerData(WindowType.Chart.value, entityData)
            application.startActivity(WindowType.Chart)
    }

    /**
     * Only enabled states change; the items are not added to the list again.
     */
    private fun reloadMenu() {
        if (_zamowMenuItem != null) {
            val ownerCanDoAction =
                if(_repReq != null && _repReq!!.status!=null && _repReq!!.status!! == RepRequestStatus.KNotRequested.value) {
                    true
                }else if(_repReq == null){
                    false
                }else{
                    _repReq!!.status!=null && _repReq!!.status!! == RepRequestStatus.KReady.value
                }
            _zamowMenuItem?.setEnabled(ownerCanDoAction)
        }
        if(_anulujMenuItem!= null){
            val ownerCanDoAction =
                if (_repReq != null) {
                    _repReq!!.status == RepRequestStatus.KRequested.value
                }else{
                    false
                }
            _anulujMenuItem?.setEnabled(ownerCanDoAction)
        }
        // The chart item is re-enabled from the current rows. The bill-sum rule applied in
        // initializeMenu is re-checked here.
        _chartMenuItem?.setEnabled(!listIsEmpty())
        if (_report?.nameValue1 != null && _report!!.nameValue1!!.contains(resources.getString(R.string.billSum))) {
            _chartMenuItem?.setEnabled(false)
        }
    }

    /**
     * A missing data source or row collection counts as empty.
     */
    private fun listIsEmpty(): Boolean {
        val dataRows: DataRowCollection? = (_listView?.getDataSource() as DataSource?)?.getDataRowCollection()
        if(dataRows!= null){
            return dataRows.isEmpty()
        }
        return true
    }

    companion object {
        private const val KEY_REPORT_ID = "reportId"
    }

}
