/*
 * Provides a base Android activity for list screens built on a MultiRowList. It connects a
 * repository-backed DataSource, a column collection and initial data to the list, and sets the
 * list's icons. It also attaches a long-press handler that opens a shared context menu. Subclasses
 * must assign _listView before calling initializeList, because every list call goes through a
 * null-safe reference and does nothing while it is null. The long-press handler reads the first
 * selected row's Type and Status and decides, item by item, which context menu entries are
 * visible. A separate menu item toggles multi-selection mode, which blocks the context menu and
 * switches the list's checkbox mode.
 */
package pl.zallatia.android.wapromobile.activity

import ZallaTia.Common.ColumnsData
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.ContextMenu.ContextMenu
import ZallaTia.Controls.ContextMenu.ContextMenuItem
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.Events.OnValueChanged
import ZallaTia.Controls.List.IListView
import ZallaTia.Controls.List.ListView
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Controls.MultiRowList.Sort.SortParameters
import ZallaTia.DataSource.DataSource
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.activity.customer.CustomersListActivity
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.IndexPanel
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.DataSourceProvider
import pl.zallatia.android.wapromobile.repository.query.RepositoryInfoFactory
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import com.honeywell.aidc.BarcodeReadEvent

open class BaseListActivity : BaseActivity() {
    /**
     * Created lazily by createContextMenu. The title, add, clear and enabled helpers below do
     * nothing until it exists.
     */
    var contextMenu: ContextMenu? = null
        private set
    /**
     * Assigned by subclasses. Every list operation in this class is skipped while it is null.
     */
    protected var _listView: MultiRowList? = null
    /**
     * While true, a long press opens no context menu. handleSelectionMode flips it.
     */
    var isMultiSelectionMode = false
    /**
     * Set only when enabledMultiSelection(true) is called.
     */
    private var _selectionModeItem: MenuItem? = null
    /**
     * Stored by initializeList together with _identity. The same values are passed to the
     * DataSource built there.
     */
    private var _sourceId = 0
    private var _identity: RepositoryIdentity? = null
    /**
     * These icons are loaded once by initializeListMenuItems and reused on later initializeList
     * calls.
     */
    private var FilterIcon: Drawable? = null
    private var SortIcon: Drawable? = null
    private var SearchIcon: Drawable? = null
    /**
     * Filled in onCreate from the application's configuration preferences.
     */
    private var _appConfig: AppConfigurationPref? = null
    /**
     * Application-level Resources, set in onCreate. Before that, every string lookup through it
     * yields null, so no context menu item text can match.
     */
    private var res: Resources? = null

    /**
     * Reuses an existing menu, so a second call only changes the title and keeps the items added
     * earlier. The menu's buttons are always hidden.
     */
    fun createContextMenu(title: String) {
        if (contextMenu == null) contextMenu = ContextMenu(this)
        contextMenu?.setTitle(title)
        contextMenu?.setHideButtons(true)
    }

    fun setContextMenuTitle(title: String) {
        contextMenu?.setTitle(title)
    }

    /**
     * Passes null layout info, so placement is left to the ContextMenu.
     */
    fun addContextMenuItem(menuItem: ContextMenuItem) {
        contextMenu?.addControl(menuItem, null)
    }

    fun clearContextMenu() {
        contextMenu?.clear()
    }

    fun setContextMenuEnabled(enabled: Boolean) {
        contextMenu?.setEnabled(enabled)
    }

    /**
     * Toggles selection mode when the menu item is clicked. Any exception goes to ExceptionHandler
     * instead of leaving the click listener.
     */
    private val _selectionModeItemClick = View.OnClickListener { v ->
        try {
            handleSelectionMode()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }
    /**
     * Lets the selection-mode menu item ask for its current label, which handleGetName sets
     * according to the mode.
     */
    protected val _onGetName: OnValueChanged = object : OnValueChanged {
        override fun valueChanged() {
            handleGetName()
        }
    }

    /**
     * Places the index panel as a full-height strip, IndexPanel.IndexPanelWidth wide, on the end
     * edge of the list container. Child clipping is turned off, and the sliding drawer is brought
     * back in front after the panel is added on top of it.
     */
    protected fun displayIndex(indexLayout: LinearLayout) {
        val mlp = FrameLayout.LayoutParams(IndexPanel.IndexPanelWidth, ViewGroup.LayoutParams.MATCH_PARENT)
        mlp.gravity = Gravity.END
        mlp.rightMargin = 0
        mlp.topMargin = 0
        indexLayout.layoutParams = mlp
        indexLayout.setBackgroundColor(Color.rgb(242, 243, 244))
        indexLayout.gravity = Gravity.CENTER_HORIZONTAL
        indexLayout.orientation = LinearLayout.VERTICAL
        indexLayout.setOnClickListener(null)
        _listView?.setClipChildren(false)
        _listView?.addView(indexLayout)
        _listView?.bringSlidingDrawerToFront()
    }

    /**
     * Caches the configuration preferences and the application Resources that the context-menu
     * logic and the selection labels read later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _appConfig = Application.getInstance().application.appConfigurationPrefs
        setDisplayHomeAsUpEnabled(true)
        res = Application.getInstance().application.resources
    }

    override fun onBarcodeEvent(event: BarcodeReadEvent) {
        super.onBarcodeEvent(event)
    }

    /**
     * Long-press handler. Every context menu item is shown first, and then the rules for the first
     * selected row's document type and status hide the items that do not apply.
     */
    private val _onItemContextMenuClicked: OnItemClicked = object : OnItemClicked {
        override fun itemClicked(position: Int) {
            if (isMultiSelectionMode) return
            if (contextMenu != null) {
                try {
                    // If no row is returned, the menu is still shown, but visibility and title are
                    // left as they were from the previous press.
                    val selectedItems = _listView?.getSelectedItems()
                    val row = selectedItems?.get(0)
                    if (row != null) {
                        val docType = DocumentType.getType(row.getValueAsInt("Type"))
                        val docStatus = DocumentStatus.getType(row.getValueAsInt("Status"))
                        for (item in contextMenu?.getContextMenuItems() ?: emptyList()) {
                            // The reset is needed because the branches below only hide items.
                            // Without it, an item hidden for an earlier row would stay hidden.
                            item.setVisible(true) //reset ustawien
                            // Items are identified by comparing their text with string resources.
                            // Each item falls into at most one branch.
                            if (res?.getString(R.string.createTradeDoc) == item.getText()?.toString()) {
                                // Trade-document creation is hidden for the RW, PW, PZ, REM and
                                // ZamowienieOdb types. In the MobileStorekeeper variant it is
                                // hidden for every document.
                                if (docType === DocumentType.RW || docType === DocumentType.PW
                                    || docType === DocumentType.PZ || docType === DocumentType.REM || docType === DocumentType.ZamowienieOdb
                                    || Variant.getVariant() == ApplicationVariant.MobileStorekeeper
                                ) {
                                    item.setVisible(false)

                                }
                            } else if (res?.getString(R.string.menu_copy) == item.getText()?.toString()) {
                                // Copying is hidden only in the MobileStorekeeper variant, and
                                // there only for orders, offers, invoices, or the KReceivedForEdit
                                // and KRVerified statuses.
                                if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper
                                    && (docType === DocumentType.ZamowienieOdb || docType === DocumentType.ZamowienieDost
                                            || docType === DocumentType.Offer
                                            || docType === DocumentType.Faktura
                                            || docStatus === DocumentStatus.KReceivedForEdit
                                            || docStatus === DocumentStatus.KRVerified)
                                ) {
                                    item.setVisible(false)
                                }
                            } else if (res?.getString(R.string.menu_print) == item.getText()
                                    ?.toString()
                                || res?.getString(R.string.menu_send) == item.getText()?.toString()
                            ) {
                                // Print and send are hidden only in the MobileStorekeeper variant,
                                // and only when the status is KReceivedForEdit.
                                if (Variant.getVariant() == ApplicationVariant.MobileStorekeeper
                                ) {
                                    if (docStatus === DocumentStatus.KReceivedForEdit) {
                                        item.setVisible(false)
                                    }
                                }
                            } else if (res?.getString(R.string.menu_pay) == item.getText()?.toString()) {
                                // 1 - włączone płatności, 0 - wyłączone
                                val enablePayments: Int = ParameterManager.getInteger(
                                    ParameterType.EnablePayments,
                                    0
                                )
                                // Pay is visible only when EnablePayments equals 1. The default of
                                // 0 hides it.
                                item.setVisible(enablePayments == 1)

                            } else {
                                // This flag is true for the five KSeF-related statuses listed. It
                                // feeds the rules for the warehouse-document items below.
                                val waitForKSeFAuthorisation: Boolean =
                                    docStatus === DocumentStatus.KWaiting
                                            || docStatus === DocumentStatus.KApproved
                                            || docStatus === DocumentStatus.KConfirmedInKSeF
                                            || docStatus === DocumentStatus.KSentToKSeF
                                            || docStatus === DocumentStatus.KErrorInKSeF
                                // Holds the CanRealizeReplicatedOrderDocumentToWarehouse
                                // parameter, which is read again for each matching item.
                                var parameterId: Int
                                if (res?.getString(R.string.createWZ) == item.getText()?.toString()) {
                                    parameterId =
                                        ParameterManager.getInteger(ParameterType.CanRealizeReplicatedOrderDocumentToWarehouse,
                                            0)
                                    // widoczne dla zamówienia nieotrzymanego do edycji, chyba że czeka na KSeF przy wyłączonej realizacji
                                    if (docType === DocumentType.ZamowienieOdb && (parameterId != 0 || !waitForKSeFAuthorisation)
                                        && docStatus !== DocumentStatus.KReceivedForEdit
                                    ) {
                                        // The continue keeps the item visible from the reset. For
                                        // example, with a ZamowienieOdb in status KWaiting: a
                                        // parameter of 0 gives (false || false), so the item is
                                        // hidden, while a parameter of 1 keeps it visible.
                                        continue
                                    }
                                    item.setVisible(false)
                                } else if (res?.getString(R.string.CreateMW) == item.getText()
                                        ?.toString()
                                ) {
                                    parameterId =
                                        ParameterManager.getInteger(ParameterType.CanRealizeReplicatedOrderDocumentToWarehouse,
                                            0)
                                    // This is the same rule as for createWZ, applied to the
                                    // CreateMW item.
                                    if (docType === DocumentType.ZamowienieOdb && (parameterId != 0 || !waitForKSeFAuthorisation)
                                        && docStatus !== DocumentStatus.KReceivedForEdit
                                    ) continue
                                    item.setVisible(false)

                                } else if (res?.getString(R.string.CreateRW) == item.getText()
                                        ?.toString()
                                ) {
                                    parameterId =
                                        ParameterManager.getInteger(ParameterType.CanRealizeReplicatedOrderDocumentToWarehouse,
                                            0)
                                    // This is the same rule again, applied to CreateRW.
                                    if (docType === DocumentType.ZamowienieOdb && (parameterId != 0 || !waitForKSeFAuthorisation)
                                        && docStatus !== DocumentStatus.KReceivedForEdit
                                    ) continue
                                    item.setVisible(false)
                                } else if (res?.getString(R.string.createPZ) == item.getText()?.toString()
                                ) {
                                    parameterId =
                                        ParameterManager.getInteger(ParameterType.CanRealizeReplicatedOrderDocumentToWarehouse,
                                            0)
                                    // This uses the same rule, but it keeps the item only for
                                    // ZamowienieDost documents instead of ZamowienieOdb.
                                    if (docType === DocumentType.ZamowienieDost && (parameterId != 0 || !waitForKSeFAuthorisation)
                                        && docStatus !== DocumentStatus.KReceivedForEdit
                                    ) continue
                                    item.setVisible(false)
                                } else if (res?.getString(R.string.createFV) == item.getText()
                                        ?.toString()
                                ) {
                                    // Invoice creation is hidden for ZamowienieDost and Faktura
                                    // documents.
                                    if (docType === DocumentType.ZamowienieDost || docType === DocumentType.Faktura) {
                                        item.setVisible(false)
                                    }
                                } else if (res?.getString(R.string.acceptOffer) == item.getText()
                                        ?.toString()
                                ) {
                                    // Accepting an offer stays visible only for Offer documents,
                                    // and only when the AcceptOffer parameter is true (default
                                    // false).
                                    if (docType !== DocumentType.Offer || !ParameterManager.getBoolean(ParameterType.AcceptOffer, false)) {
                                        item.setVisible(false)
                                    }
                                } else if (res?.getString(R.string.createZO) == item.getText()
                                        ?.toString()
                                ) {
                                    // Creating this document is hidden for both order types.
                                    if (docType === DocumentType.ZamowienieOdb || docType === DocumentType.ZamowienieDost) {
                                        item.setVisible(false)
                                    }
                                } else if (res?.getString(R.string.MenuDeleteLabel) == item.getText()
                                        ?.toString()
                                ) {
                                    // Delete stays visible only for ZamowienieOdb and
                                    // ZamowienieDost documents.
                                    if (docType !== DocumentType.ZamowienieOdb && docType !== DocumentType.ZamowienieDost) {
                                        item.setVisible(false)
                                    }
                                }
                            }
                        }
                        // Titles the menu with the row's Number value.
                        contextMenu?.setTitle(row.getValueAsString("Number"))
                    }
                    // Runs whether or not a row was found.
                    contextMenu?.show()
                } catch (e: Exception) {
                    // An exception thrown before show() means the menu is not displayed for this
                    // press.
                    ExceptionHandler.handleException(e)
                }
            }
        }
    }

    /**
     * Sets up the list in this order: checkbox mode and long-press handler, stored identity and
     * source, DataSource, icons and header options, then columns, data source and initial refresh.
     * If looking up the primary keys fails, the error is reported and the DataSource is built with
     * null keys instead of aborting.
     */
    open fun initializeList(
        identity: RepositoryIdentity?,
        sourceId: Int,
        collection: ColumnsData?,
        data: EntityData?,
    ) {
        // The second flag is false here. handleSelectionMode passes true only for
        // CustomersListActivity.
        _listView?.setMultiChoiceCheckBoxEnabled(isMultiSelectionMode, false)
        _listView?.setOnLongItemClicked(_onItemContextMenuClicked)
        _sourceId = sourceId
        _identity = identity
        val provider = DataSourceProvider()
        val frl = RepositoryInfoFactory()
        var primaryKeys: List<String>? = null
        primaryKeys = try {
            frl.getPrimaryKeys(_identity)
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
            null
        }
        val source = DataSource(_identity, sourceId, provider, primaryKeys, null)
        initializeListMenuItems()
        _listView?.setFilterIcon(FilterIcon)
        _listView?.setSortIcon(SortIcon)
        _listView?.setSearchIcon(SearchIcon)
        _listView?.showHeader(false)
        _listView?.setShowListRecordsCount(true)
        // Columns, data source, refresh and the search-focus listener share one try block, so a
        // failure skips every later step in it.
        try {
            _listView?.addColumnCollection(collection)
            _listView?.setDataSource(source)
            _listView?.refresh(data)
            _listView?.setOnFocusChangeListenerOnSearchView { v, hasFocus ->
                searchViewFocusChanged(
                    hasFocus
                )
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * When the search view gains focus, pads the top of the inner list by the list's handler
     * height and scrolls to the top. For example, a height of 120 gives a top padding of 120. When
     * focus is lost, the padding returns to 0.
     */
    private fun searchViewFocusChanged(hasFocus: Boolean) {
        var offset = 0
        if (hasFocus) {
            offset = _listView?.getHandlerHeight() ?: 0
        }
        val listView: IListView? = _listView?.getListView()
        if (listView != null) {
            listView.setPadding(0, offset, 0, 0)
            // Only the ListView implementation is scrolled. Other IListView implementations just
            // get the padding.
            if (hasFocus && listView is ListView) listView.smoothScrollToPosition(0)
        }
    }

    /**
     * Loads each icon from the activity's resources only if it has not been loaded yet.
     */
    private fun initializeListMenuItems() {
        if (FilterIcon == null) FilterIcon = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ico_filter,
            null
        )
        if (SortIcon == null) SortIcon = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ico_sort,
            null
        )
        if (SearchIcon == null) SearchIcon = ResourcesCompat.getDrawable(
            resources,
            R.drawable.ico_search,
            null
        )
    }

    /**
     * The sort parameters must be set before sort() is called, since sort() takes no arguments.
     * Errors are reported, not thrown.
     */
    fun sort(sortColumnName: String, sortDirection: SortDirection) {
        try {
            val parameters =
                SortParameters(sortColumnName, sortDirection)
            _listView?.setSortParameters(parameters)
            _listView?.sort()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Wraps the raw value, which may be null, in a FilterValue before applying the filter. Errors
     * are reported, not thrown.
     */
    fun filter(filterColumnName: String, operation: FilterOperation, filterValue: Any?) {
        try {
            val value = FilterValue(filterValue)
            _listView?.setFilterValue(filterColumnName, operation, value)
            _listView?.filter()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Does nothing until enabledMultiSelection(true) has created the item. In multi-selection mode
     * the item gets the MultiSelectionMode label and the ico_check_off icon; otherwise it gets
     * SingleSelectionMode and ico_check_on. A missing Resources reference gives an empty name.
     */
    protected fun handleGetName() {
        if (_selectionModeItem != null) {
            val name: String
            var img: Drawable? = null
            if (isMultiSelectionMode) {
                name = res?.getString(R.string.MultiSelectionMode) ?: ""
                img =
                    ResourcesCompat.getDrawable(this.resources, R.drawable.ico_check_off, null)
            } else {
                name = res?.getString(R.string.SingleSelectionMode) ?: ""
                img = ResourcesCompat.getDrawable(this.resources, R.drawable.ico_check_on, null)
            }
            _selectionModeItem?.setName(name)
            _selectionModeItem?.setImage(img)
        }
    }

    /**
     * Clears the current selection so that items picked in one mode do not carry over into the
     * other. The adapter is then refreshed to redraw the checkboxes.
     */
    fun handleSelectionMode() {
        isMultiSelectionMode = !isMultiSelectionMode
        _listView?.selectedItems?.clear()
        _listView?.setMultiChoiceCheckBoxEnabled(isMultiSelectionMode, this is CustomersListActivity)
        _listView?.refreshAdapter(true, true)
    }

    /**
     * Passing false does nothing. Each call with true creates a new item and appends it after the
     * existing menu items. For example, with two items already present it gets index 2.
     */
    fun enabledMultiSelection(enableMultiSelection: Boolean) {
        if (enableMultiSelection) {
            _selectionModeItem = MenuItem()
            _selectionModeItem!!.setName(
                res?.getString(R.string.MultiSelectionMode) ?: ""
            )
            _selectionModeItem!!.setOnClickListener(_selectionModeItemClick)
            _selectionModeItem!!.setOnGetName(_onGetName)
            val id = _listView?.getMenuItems()?.size ?: 0
            _listView?.addControl(_selectionModeItem, ControlLayoutInfo(id, 1))
        }
    }

    /**
     * Replaces the default toggle listener. This has no effect if the item has not been created
     * yet.
     */
    fun setOnSelectionModeMenuItemClickListener(listener: View.OnClickListener) {
        _selectionModeItem?.setOnClickListener(listener)
    }
}
