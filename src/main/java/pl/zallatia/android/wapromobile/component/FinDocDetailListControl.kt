/*
 * Wraps a MultiRowList that shows the detail lines of one financial document and adds a menu item
 * for a new line. Construction builds the list and the menu item, then initialize loads icons,
 * columns and a data source and fills the list from the document's detail entities. Clicking a row
 * or the menu item stores entity data in the application's container under a window type and then
 * starts the detail edit window. Hosting code embeds the list from getProductsList and calls
 * refreshDetailsList after the document's details change.
 */
package pl.zallatia.android.wapromobile.component

import ZallaTia.Common.ColumnsData
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Data.DataRow
import ZallaTia.DataSource.DataSource
import ZallaTia.DataSource.IDataSourceProvider

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.document.FinancialDocument
import pl.zallatia.android.wapromobile.entity.document.FinancialDocumentDetail
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.DataSourceProvider
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.BinaryService

class FinDocDetailListControl @Throws(Exception::class) constructor(
    document: FinancialDocument?,
    context: Context
) {

    /**
     * May be null. In that case a null detail list is passed to the list, and ShowPositionCard
     * finds no detail.
     */
    private var _document: FinancialDocument? = document
    private var _context: Context = context
    protected var _detailsList: MultiRowList
    private lateinit var _addPosItem: MenuItem
    /**
     * Loaded lazily by initializeListMenuItems and then handed to the list; each instance loads
     * its own copies.
     */
    private var SortIcon: Drawable? = null
    private var SearchIcon: Drawable? = null
    private var FilterIcon: Drawable? = null

    /**
     * Both listeners must stay declared above the init block, which registers them while the
     * object is being built.
     */
    private val _menuNewPosItemClick = View.OnClickListener {
        addNewDetails()
    }

    private val _itemClicked = OnItemClicked {
        ShowPositionCard()
    }

    init {
        _detailsList = MultiRowList(_context, BinaryService.getInstance() as IBinaryService, ListType.Normal, false)
        _addPosItem = MenuItem()
        _addPosItem.setName(_context.resources.getString(R.string.NewPosition))
        _addPosItem.setImage(
            ResourcesCompat.getDrawable(
                _context.resources,
                R.drawable.ico_add_circle,
                null
            )
        )

        _addPosItem.setOnClickListener(_menuNewPosItemClick)

        _detailsList.addControl(_addPosItem, ControlLayoutInfo(0, 1), true)

        // Runs last in init, after _detailsList and the menu item exist.
        initialize()
    }

    /**
     * Passes the parent document, not a detail, as container data, and then opens the detail edit
     * window.
     */
    private fun addNewDetails() {
        val app: WaproMobileApplication = Application.getInstance().application
        val entityData = EntityData()
        entityData.addEntityElement(Entity(EntityType.FinancialDocument.value), _document)
        app.addContainerData(WindowType.FinDocumentEdit.value, entityData)
        app.startActivity(WindowType.FinDetailDocumentEdit)
    }

    /**
     * Only the first selected row is used, and its Id column is looked up among the document's
     * details. Nothing opens when no row is selected, the document is null or no detail matches.
     * Any exception goes to ExceptionHandler instead of escaping the click listener.
     */
    protected fun ShowPositionCard() {
        val selectedItems: List<DataRow> = _detailsList.getSelectedItems()

        try {
            if (selectedItems.size > 0) {
                val documentDetailId = selectedItems[0].getValueAsInt("Id")
                val detail: FinancialDocumentDetail? = _document?.getDocumentDetail(documentDetailId)
                if (detail != null) {
                    val app: WaproMobileApplication = Application.getInstance().application
                    val entityData = EntityData()
                    entityData.addEntityElement(Entity(EntityType.FinancialDocDetail.value), detail)
                    app.addContainerData(WindowType.FinDetailDocumentEdit.value, entityData)
                    app.startActivity(WindowType.FinDetailDocumentEdit)
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }


    @Throws(Exception::class)
    private fun initialize() {
        initializeListMenuItems(_context)
        _detailsList.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT, 1f
        )

        _detailsList.disableSelector(false)
        _detailsList.setOnItemClicked(_itemClicked)
        val columnsFactory = ColumnsDataFactory()
        columnsFactory.createColumnsData(RepositoryType.DataFinancialDocDetailList)
        val columnData: ColumnsData? = columnsFactory.getColumnsData()
        val repositoryIdentity = RepositoryIdentity(RepositoryType.DataFinancialDocDetailList.value)
        val dataSourceProvider: IDataSourceProvider = DataSourceProvider()
        val dataSource = DataSource(repositoryIdentity, 1, dataSourceProvider, null, null)
        _detailsList.setFilterIcon(FilterIcon)
        _detailsList.setSortIcon(SortIcon)
        _detailsList.setSearchIcon(SearchIcon)

        // The input is the document's detail entities under the FinancialDocDetail entity type;
        // refreshDetailsList repeats the same build.
        val inputData = EntityData()
        inputData.addEntityElementList(
            Entity(
                EntityType.FinancialDocDetail
                    .value
            ), _document?.getDocumentDetailsEntityList()
        )

        _detailsList.showHeader(false)
        _detailsList.addColumnCollection(columnData)
        _detailsList.setDataSource(dataSource)
        _detailsList.refresh(inputData)
    }

    @Throws(LibraryException::class, Exception::class)
    fun refreshDetailsList() {
        val inputData = EntityData()
        inputData.addEntityElementList(
            Entity(
                EntityType.FinancialDocDetail
                    .value
            ), _document?.getDocumentDetailsEntityList()
        )
        _detailsList.refresh(inputData)
    }

    /**
     * Each icon is fetched only while its field is null, so repeated calls do not reload it.
     */
    private fun initializeListMenuItems(context: Context) {

        if (FilterIcon == null) {
            FilterIcon =
                ResourcesCompat.getDrawable(context.resources, R.drawable.ico_filter, null)
        }
        if (SortIcon == null) {
            SortIcon =
                ResourcesCompat.getDrawable(context.resources, R.drawable.ico_sort, null)
        }
        if (SearchIcon == null) {
            SearchIcon =
                ResourcesCompat.getDrawable(context.resources, R.drawable.ico_search, null)
        }
    }

    /**
     * Returns the same list instance on every call; the caller adds it to a layout.
     */
    fun getProductsList(): MultiRowList {
        return _detailsList
    }

    companion object {
        private const val NewPosition = "Dodaj"
    }
}
