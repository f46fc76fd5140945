/*
 * Drives the order-document list screen, which shows recipient orders, supplier orders and offers
 * and starts follow-up documents from the rows the user selects. onCreate defines the columns,
 * menu items and context menu, then restores the saved sort and filters and fills the list. Each
 * create action follows the same path: a prepare method reads the selected rows, loads their
 * Document objects and checks them with a validate method. A create method then puts an EntityData
 * package into the application container and starts the DocumentEdit window. The print, e-mail and
 * copy overrides send offers to the base-class behaviour and show a submenu for the other types.
 */
package pl.zallatia.android.wapromobile.activity.document

import ZallaTia.Common.ColumnAttribute
import ZallaTia.Common.ColumnType
import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityElement
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.FieldType
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Common.TimeDateFormat
import ZallaTia.Common.ValueFormatter
import ZallaTia.Controls.ColumnAttributeType
import ZallaTia.Controls.ContextMenu.ContextMenu
import ZallaTia.Controls.ContextMenu.ContextMenuItem
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.Menu.MenuItem
import ZallaTia.Data.DataRow

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.document.Document
import pl.zallatia.android.wapromobile.entity.document.DocumentStatus
import pl.zallatia.android.wapromobile.entity.document.DocumentType
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.printing.AdditionalPrintDocumentType
import pl.zallatia.android.wapromobile.repository.DocumentContextType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.document.DocumentRepository

/**
 * Extends BaseListDocumentActivity and shares its state: _listView, _customerId, _isDataChanged,
 * _savedFilterMap and pManager. Many methods here read these fields after the base class has set
 * them, so onCreate must call super.onCreate before anything else.
 */
@Suppress("NAME_SHADOWING", "DEPRECATION")
class OrderDocumentListActivity : BaseListDocumentActivity() {

    /**
     * Reads the saved filter values, which pManager holds as JSON strings, back into lists and
     * arrays in onCreate.
     */
    private val gson = Gson()

    /**
     * The Yes answer of the question dialog shown by prepareOrderDocumentsCollection. It runs the
     * same method again with the skip flag set, so the selection goes straight to validation and
     * the dialog is not shown a second time.
     */
    private val _yesClick = object : OnClickListener {
        override fun onClick(v: View?): Boolean {
            prepareOrderDocumentsCollection(true)
            return true
        }
    }

    /**
     * Created on first use in createDocumentsContextMenu and then reused. It builds the offer-copy
     * submenu and sends the user's choice back through the two click callbacks set there.
     */
    private var _chooseOfferCopyManager: ChooseOfferCopyManager? = null
    /**
     * Built by createSubContextMenuPrint and only shown by printSelectedDocuments. While it is
     * null, that override does nothing.
     */
    private var _subContextMenuPrint: ContextMenu? = null
    private var _subContextMenuSend: ContextMenu? = null
    private var _subContextMenuOffer: ContextMenu? = null
    /**
     * The No answer of the question dialog. It does nothing, so the selection stays as it was and
     * no document is created.
     */
    private var _noClick = object : OnClickListener {
        override fun onClick(v: View?): Boolean {
            return true
        }
    }

    companion object {
        /**
         * Returns true when the SellHistory parameter is missing and also when reading it throws.
         * The history menu button is therefore shown unless the parameter is explicitly set to
         * false.
         */
        private fun isSellHistoryEnabled(): Boolean {
            val isSellHistoryEnabled = try {
                ParameterManager.getBoolean(ParameterType.SellHistory, true)
            } catch (e: Exception) {
                true
            }
            return isSellHistoryEnabled
        }
    }

    /**
     * Shown only in multi-selection mode. The selection-mode listener in onCreate switches it on
     * and off together with the print, copy and mail buttons.
     */
    private var _createTradeDocumentMenuItem: MenuItem? = null

    /**
     * Extends the base context menu with this screen's actions. The print and send submenus are
     * rebuilt first so that the overrides below have menus to show. The menuItems bit mask is
     * passed to the base class unchanged.
     */
    protected override fun createDocumentsContextMenu(menuItems: Int) {
        super.createDocumentsContextMenu(menuItems)
        createSubContextMenuPrint()
        createSubContextMenuSend()

        // Keeps one manager for the life of the activity, so calling this method again replaces
        // the submenu and callbacks without creating a new manager.
        if (_chooseOfferCopyManager == null)
            _chooseOfferCopyManager = ChooseOfferCopyManager()

        _subContextMenuOffer = _chooseOfferCopyManager!!.createSubContextMenu(this)
        // Both submenu choices call the same copy routine and differ only in _isOfferContinue:
        // true here, false for a new offer. The base copy logic reads that flag.
        _chooseOfferCopyManager!!.setOnContinueOfferClick(OnItemClicked {
            _isOfferContinue = true
            copyOfert()
        })
        _chooseOfferCopyManager!!.setOnNewOfferClick(OnItemClicked {
            _isOfferContinue = false
            copyOfert()
        })

        val activity = this
        var item: ContextMenuItem? = null
        // Items are added in this order: createFV, createZO, acceptOffer, createWZ, createPZ, and
        // then, outside one variant, CreateRW and CreateMW. Each item only calls the matching
        // prepare method; validation happens there and not when the menu is built.
        item = ContextMenuItem(activity)
        item.setText(activity.resources.getString(R.string.createFV))
        item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        item.setOnItemClicked(OnItemClicked {  prepareOrderDocumentsCollection(false) })
        addContextMenuItem(item)
        item = ContextMenuItem(activity)
        item.setText(activity.resources.getString(R.string.createZO))
        item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        item.setOnItemClicked(OnItemClicked { prepareOfferDocumentsCollection() })
        addContextMenuItem(item)
        item = ContextMenuItem(activity)
        item.setText(activity.resources.getString(R.string.acceptOffer))
        item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        item.setOnItemClicked(OnItemClicked {  acceptOffer() })
        addContextMenuItem(item)
        item = ContextMenuItem(activity)
        item.setText(activity.resources.getString(R.string.createWZ))
        item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        item.setOnItemClicked(OnItemClicked {  prepareZoForWzDocumentsCollection() })
        addContextMenuItem(item)
        item = ContextMenuItem(activity)
        item.setText(activity.resources.getString(R.string.createPZ))
        item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        item.setOnItemClicked(OnItemClicked {  prepareZdForPzDocumentsCollection() })
        addContextMenuItem(item)
        // Identity comparison works because ApplicationVariant values are enum-like singletons. In
        // the MobileStocktakingSoftlab variant the RW and MW actions are never added.
        if (Variant.getVariant() !== ApplicationVariant.MobileStocktakingSoftlab) {
            item = ContextMenuItem(activity)
            item.setText(activity.resources.getString(R.string.CreateRW))
            item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
            item.setOnItemClicked { view -> prepareZoForRwDocumentsCollection() }
            addContextMenuItem(item)
            item = ContextMenuItem(activity)
            item.setText(activity.resources.getString(R.string.CreateMW))
            item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
            item.setOnItemClicked { view -> prepareZoForMwDocumentsCollection() }
            addContextMenuItem(item)
        }
    }

    /**
     * Setup runs in a fixed order. Columns are defined before columnsData is read, the list is
     * initialized before sorting and filtering, and saved filters go into _savedFilterMap before
     * the first filter call. The whole body is inside one try block, so any exception, for example
     * a saved date that cannot be parsed, skips all remaining steps and goes to ExceptionHandler.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setWindowTitle(resources.getString(R.string.ordersTitle))

        _activityName = "OrderDocumentListActivity"

        try {
            // Starts hidden because the list opens in single-selection mode. The selection-mode
            // listener makes it visible only when multi-selection is switched on.
            _createTradeDocumentMenuItem = MenuItem().apply {
                setImage(ResourcesCompat.getDrawable(resources, R.drawable.ico_add_document, null))
                setName(resources.getString(R.string.createFV))
                setEnabled(true)
                setVisible(false)
                setOnClickListener {
                    try {
                        prepareOrderDocumentsCollection(false)
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
            }
            _listView?.addControl(_createTradeDocumentMenuItem, ControlLayoutInfo(9, 1))

            // Adds the history button only in the MobileTrader variant and only when
            // isSellHistoryEnabled returns true. Both must hold.
            if (Variant.getVariant() === ApplicationVariant.MobileTrader && isSellHistoryEnabled()){
                val historyDocListMenuItem: MenuItem = MenuItem().apply {
                    setImage(ResourcesCompat.getDrawable(resources, R.drawable.ico_clock, null))
                    setName(resources.getString(R.string.HistoryDocListTitle))
                    setVisible(true)
                    setOnClickListener {
                        try {
                            (application as WaproMobileApplication).startActivity(WindowType.HistoryDocument)
                        } catch (e: Exception) {
                            ExceptionHandler.handleException(e)
                        }
                    }
                }
                _listView?.addControl(historyDocListMenuItem, ControlLayoutInfo(10, 1))
            }

            // Each addTextColumn call binds one column to a row field by name. Here the fields are
            // SysStatus, Name, WorthNet, WorthGross, ChildDocNumber and WorthPayments. The call
            // returns the column so that extra attributes can be added to it afterwards.
            _columnsCreator.addTextColumn(  // Status
                    "SysStatus",
                    resources.getString(R.string.statusSysD),
                    2, FieldType.String,
                    -2,
                    "Number", false, true,
                    null, 8f, 0,
                    false, false, null,
                    ColumnType.Text)

            // The Weight attribute "1.0" lets the customer-name column share the leftover row
            // width with the other weighted columns.
            _columnsCreator.addTextColumn(  // Nazwa
                    "Name",
                    resources.getString(R.string.CustomerLabel),
                    3, FieldType.String,
                    -1,
                    "Number", false, false,
                    null, null, 0,
                    false, true, null,
                    ColumnType.ChooseFromTheList)
                    .columnAttributes.add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))

            // The money columns use the "C" format string and END gravity, so the amounts line up
            // at the trailing edge of their cells.
            _columnsCreator.addTextColumn(  // Wartość netto
                    "WorthNet",
                    resources.getString(R.string.ColumnWorthNetName),
                    2, FieldType.Decimal,
                    -1,
                    "Number", true, false,
                    null, 8f, 1,
                    false, false, "C")
                    .columnAttributes.apply {
                        add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
                        add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                    }

            _columnsCreator.addTextColumn(  // Wartość brutto
                    "WorthGross",
                    resources.getString(R.string.ColumnWorthGrossName),
                    3, FieldType.Decimal,
                    -1,
                    "Number", true, false,
                    null, 8f, 1,
                    false, false, "C")
                    .columnAttributes.apply {
                        add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
                        add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                    }

            // HideIfEmpty "1" hides the column's content when the row has no value, such as orders
            // not yet fulfilled into another document.
            _columnsCreator.addTextColumn(  // Zrealizowany na nr dokumentu
                    "ChildDocNumber",
                    resources.getString(R.string.realizedOn),
                    4, FieldType.String,
                    -1,
                    "Number", true, true,
                    null, 8f, null,
                    false, false, null,
                    ColumnType.Text)
                    .columnAttributes.apply {
                        add(ColumnAttribute(ColumnAttributeType.HideIfEmpty.value, "1"))
                    }

            _columnsCreator.addTextColumn(  // Wartość awansów
                    "WorthPayments",
                    resources.getString(R.string.awans),
                    4, FieldType.Decimal,
                    -1,
                    "Number", true, false,
                    null, null, 1,
                    false, false, "C")
                    .columnAttributes.apply {
                        add(ColumnAttribute(ColumnAttributeType.HorizontalGravity.value, Gravity.END.toString()))
                        add(ColumnAttribute(ColumnAttributeType.Weight.value, "1.0"))
                        add(ColumnAttribute(ColumnAttributeType.HideIfEmpty.value, "1"))
                    }

            // Read only after every column has been added. The `!!` throws if the creator produced
            // no data, and the outer catch then ends setup.
            val columnsData = _columnsCreator.columnsData!!

            // The list is first set from the OrderList preset before prepareBusinessFilters runs.
            // Later in this method it is set again from the access checks.
            setDocumentTypeList(getDocumentTypeList(DocumentListType.OrderList))
            prepareBusinessFilters()

            // The safe cast gives null when the container holds nothing for OrderDocument or holds
            // another type. In that case initializeList receives null.
            val entityData = (application as WaproMobileApplication)
                    .getContainerData(WindowType.OrderDocument.value) as? EntityData

            enabledMultiSelection(true)

            // Runs handleSelectionMode first so that isMultiSelectionMode already holds the new
            // mode. The buttons are then split: print, copy, mail and create-FV are visible only
            // in multi-selection mode, and new, delete and summarise only outside it.
            setOnSelectionModeMenuItemClickListener {
                try {
                    handleSelectionMode()
                    setVisiblePrintMenuItem(isMultiSelectionMode)
                    setVisibleCopyMenuItem(isMultiSelectionMode)
                    setVisibleMailMenuItem(isMultiSelectionMode)
                    _createTradeDocumentMenuItem?.setVisible(isMultiSelectionMode)
                    setVisibleNewMenuItem(!isMultiSelectionMode)
                    setVisibleDeleteDocServMenuItem(!isMultiSelectionMode)
                    setVisibleSummariseMenuItem(!isMultiSelectionMode)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }

            // utworzenie menu z kształtem kontekstowym dokumentów zamówieniowych
            createDocumentsContextMenu(0b00000111)

            // Connects the list to the OrderDocumentList repository with the column set built
            // above. Sorting and filtering below work on the data loaded here.
            val identity = RepositoryIdentity(RepositoryType.OrderDocumentList.value)
            initializeList(identity, 1, columnsData, entityData)

            _listView?.setTitle(resources.getString(R.string.ordersTitle))

            // Each entry is a pair of the document type code as a string and its display name.
            // Only types the user may add, according to AccessDefinitionRepository, are offered.
            val listDocumentType = ArrayList<Array<String>>()

            // With a customer context, each order type also depends on the customer's role.
            // ZamowienieOdb requires isRecipient == true and ZamowienieDost requires isSupplier ==
            // true, so null flags count as false. If Customer.find returns null, neither order
            // type is added.
            if (_customerId != null) {
                val customer = Customer.find(_customerId!!)
                if (customer != null) {
                    if (customer.isRecipient == true
                            && AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KAccZamOdb, AccessRange.KDodawanie, null, null)) {
                        listDocumentType.add(arrayOf(DocumentType.ZamowienieOdb.value.toString(),
                                resources.getString(R.string.ZOName)))
                    }

                    if (customer.isSupplier == true
                            && AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KAccZamDost, AccessRange.KDodawanie, null, null)) {
                        listDocumentType.add(arrayOf(DocumentType.ZamowienieDost.value.toString(),
                                resources.getString(R.string.ZDName)))
                    }
                }
            } else {
                // Without a customer context only access rights are checked. Note the order here,
                // ZamowienieDost before ZamowienieOdb, which is the reverse of the customer
                // branch.
                if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KAccZamDost, AccessRange.KDodawanie, null, null)) {
                    listDocumentType.add(arrayOf(DocumentType.ZamowienieDost.value.toString(),
                            resources.getString(R.string.ZDName)))
                }

                if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KAccZamOdb, AccessRange.KDodawanie, null, null)) {
                    listDocumentType.add(arrayOf(DocumentType.ZamowienieOdb.value.toString(),
                            resources.getString(R.string.ZOName)))
                }
            }

            // Offers depend only on the KAccOffer access right, whether or not there is a customer
            // context.
            if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KAccOffer, AccessRange.KDodawanie, null, null)) {
                listDocumentType.add(arrayOf(DocumentType.Offer.value.toString(),
                        resources.getString(R.string.OfferName)))
            }

            setDocumentTypeList(listDocumentType)

            // Ustawienie domyślnych opcji filtrów.
            val keys = listOf("Number", "IssueDate", "StatusOpis", "CreateDate", "Name")
            // These keys name the columns whose filter and sort choices the list view stores under
            // _activityName. The stored values are read back below using the same prefix.
            _listView?.setRememberChoicesOptions(_activityName, keys.toMutableList())

            //Pobranie informacji na temat kolumny na podst. której odbywa się sortowanie
            val sortedByColumn = pManager!!.getString("${_activityName}sortedByColumn")
            val sortedDirection = pManager!!.getInt("${_activityName}sortedDirection")

            // A stored direction of -1 is treated as "nothing saved", and the list then falls back
            // to CreateDate descending. Otherwise the saved column and direction are applied
            // again.
            if (sortedDirection != -1) {
                val sortDirection = SortDirection.getType(sortedDirection)
                sort(sortedByColumn, sortDirection)
            } else {
                sort("CreateDate", SortDirection.Descending)
            }

            //Ustawienie domyślnych opcji zapamiętywania ostatniego filtra
            _listView?.setRememberFilterChoicesOptions(_activityName,
                    mutableListOf("IssueDate", "CreateDate", "StatusOpis", "DocumentId"))

            //Pobranie informacji na temat typów i wartości kolumn, wg których zostało nałożone filtrowanie listy
            val chosenFilterCreateDate = pManager!!.getString(_activityName + "chosenFilterCreateDate")
            val chosenFilterIssueDate = pManager!!.getString(_activityName + "chosenFilterIssueDate")
            val chosenFilterStatusOpis = pManager!!.getString(_activityName + "chosenFilterStatusOpis")
            // Saved date bounds are parsed with this fixed English pattern. A stored string in any
            // other form makes parse throw, which ends onCreate's setup through the outer catch.
            val sdf = SimpleDateFormat("MMM dd, yyyy hh:mm:ss", Locale.ENGLISH)

            // A saved status filter is a JSON list of status descriptions. It is restored as an
            // IsContainedIn condition, so a row matches when its StatusOpis is one of them.
            if (!chosenFilterStatusOpis.isNullOrEmpty()) {
                val list: MutableList<String> = gson.fromJson(chosenFilterStatusOpis, ArrayList::class.java) as MutableList<String>
                val filterValue = FilterValue(list)
                val filterMap = HashMap<FilterOperation, FilterValue?>().also {
                    it[FilterOperation.IsContainedIn] = filterValue
                }

                _savedFilterMap["StatusOpis"] = filterMap
            }

            // A saved date filter is a two-element JSON array of lower and upper bounds, restored
            // as a Between condition. When the companion key holds "actualDate", the upper bound
            // becomes the current moment, so the range always runs up to the time the screen
            // opens.
            if (!chosenFilterCreateDate.isNullOrEmpty()) {
                val isActualDate = pManager!!.getString(_activityName + "chosenFilterDateToCreateDate") == "actualDate"
                val list: Array<Any> = gson.fromJson(chosenFilterCreateDate, Array<Any>::class.java)
                // Gson reads the elements as strings. They are replaced in place by Date objects
                // because FilterValue is given the same array.
                list[0] = sdf.parse(list[0] as String)!!
                list[1] = if (isActualDate) Date() else sdf.parse(list[1] as String)!!

                val filterValue = FilterValue(list)
                filterValue.setTimeDateFormat(TimeDateFormat.Date)
                val filterMap = HashMap<FilterOperation, FilterValue?>().also {
                    it[FilterOperation.Between] = filterValue
                }

                _savedFilterMap["CreateDate"] = filterMap
            }

            // Same handling as the creation-date filter, but with the IssueDate keys.
            if (!chosenFilterIssueDate.isNullOrEmpty()) {
                val isActualDate = pManager!!.getString(_activityName + "chosenFilterDateToIssueDate") == "actualDate"
                val list: Array<Any> = gson.fromJson(chosenFilterIssueDate, Array<Any>::class.java)
                list[0] = sdf.parse(list[0] as String)!!
                list[1] = if (isActualDate) Date() else sdf.parse(list[1] as String)!!

                val filterValue = FilterValue(list)
                filterValue.setTimeDateFormat(TimeDateFormat.Date)
                val filterMap = HashMap<FilterOperation, FilterValue?>().also {
                    it[FilterOperation.Between] = filterValue
                }

                _savedFilterMap["IssueDate"] = filterMap
            }

            // The restored map is passed to the list view before the first filter call so that the
            // opening filter already includes it.
            _listView?.setFirstTimeFilterMap(_savedFilterMap)
            _listView?.filter()

            // If the saved filters leave no rows, all filters are cleared and the list is filtered
            // again, so a stale filter cannot make the screen open empty.
            if ((_listView?.customAdapter)?.count == 0) {
                _listView?.clearFilters()
                _listView?.filter()
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Akceptuj ofertę
     */
    private fun acceptOffer() {
        // Works on one selected row only. It looks up the document through findBySourceDocId with
        // that row's DocumentId and marks it as accepted by setting its external status. If there
        // is no selection or the lookup returns null, nothing happens and no message is shown.
        try {
            val items = _listView?.selectedItems
            if (items != null) {
                // Zero or several selected rows both give the same warning, because acceptance
                // applies to a single document.
                if (items.size != 1) {
                    showWarningDialog("" + resources.getString(R.string.selectOnly1DocMsg))
                    return
                }
                val documentId = items[0].getValueAsInt("DocumentId")
                val document = DocumentRepository(null).findBySourceDocId(documentId) as Document?
                if (document != null) {
                    // Status zewnętrzny 5 oznacza ofertę zaakceptowaną
                    val statusExtId = document.docStatusExtId
                    if (statusExtId != null && statusExtId == 5) {
                        showWarningDialog("" + resources.getString(R.string.offerAlreadyAccepted))
                        return
                    }
                    // The checks run in this order: already accepted, waiting, incorrect. The
                    // first one that matches shows its warning and stops the method, so the status
                    // is changed only for a document that passes all three.
                    if (document.status == DocumentStatus.KWaiting.value) {
                        showWarningDialog("" + resources.getString(R.string.offerAwaiting))
                        return
                    }
                    else if (document.status == DocumentStatus.KIncorrect.value) {
                        showWarningDialog("" + resources.getString(R.string.offerAcceptError))
                        return
                    }
                    // Saves the new external status and sets _isDataChanged to 1 before onResume
                    // is called directly, so the resume logic runs with the change flag already
                    // set.
                    document.docStatusExtId = 5
                    document.persist()
                    _isDataChanged = 1
                    // Blocks the calling thread for 50 ms before onResume.
                    Thread.sleep(50)
                    onResume()
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Przygotowuje do tworzenia Zamówienia odbiorcy na podstawie Oferty
     */
    private fun prepareOfferDocumentsCollection() {
        // Builds a ZamowienieOdb from the selected offers. In multi-selection mode the rows must
        // first all have the same Type; getOnlyOneTypeOfDocuments returns -1 for mixed types.
        _listView?.let {
            val items = _listView!!.selectedItems
            if (items != null) {
                // Walidacja zaznaczonych dokumentów.
                if (isMultiSelectionMode) {
                    val type = getOnlyOneTypeOfDocuments(items)
                    if (type == -1) {
                        showWarningDialog("" + resources.getString(R.string.msgOnlyOffers))
                        return
                    }
                }

                // Przygotowuje listę wybranych dokumentów.
                val documentList = ArrayList<Document>()
                // The customer id comes from the first row with a non-null CustomerId, and later
                // rows do not change it. Validation then checks that all loaded documents have the
                // same customer.
                var customerId: Int? = null
                var documentId: Int? = null
                for (item in items) {
                    documentId = item.getValueAsInt("DocumentId")
                    if (customerId == null) customerId = item.getValueAsInt("CustomerId")
                    // Rows whose document Document.find cannot load are silently dropped. If none
                    // load, the list is empty and validation reports that no documents were given.
                    val document = Document.find(documentId!!, DocumentContextType.TradeDocument)
                    if (document != null) documentList.add(document)
                }
                val errorMessage = StringBuffer()
                // Validation writes its reason into errorMessage. After a successful create, the
                // selected-items collection from the list view is cleared.
                if (validateOfferDocumentsCollection(documentList, errorMessage)) {
                    createOrderDocument(documentList, customerId)
                    items.clear()
                } else
                    showWarningDialog(errorMessage.toString())
            }
        }
    }

    /**
     * Utworzenie nowego Zamówienia odbiorcy
     *
     * @param documentsList
     * Kolekcja dokumentów na podstawie, których tworzony jest nowy dokument
     * sprzedażowy.
     * @param customerId
     * Id kontrahenta
     */
    private fun createOrderDocument(documentsList: List<Document>?, customerId: Int?) {
        // Returns at once for a null or empty list, and then _isDataChanged stays as it was.
        // Otherwise the flag is set to 1 after the try block, whether or not access was granted or
        // an exception was handled.
        if (documentsList == null || documentsList.isEmpty())
            return

        val application = application as WaproMobileApplication
        val entityData = EntityData()
        val documentCreate = Entity(EntityType.DocumentCreate.value)
        val customerEntity = Entity(EntityType.Customer.value)
        // DocumentCreate holds a pair: the numeric type as a string and its dictionary name. The
        // source documents go under RelatedDocumentsList and the customer under a separate
        // Customer entity. OnlyHeader is true for this target type.
        entityData.setValue(documentCreate, "DocumentCreate", arrayOf(DocumentType.ZamowienieOdb.value.toString(), WaproDictionary.DocTypeZamOdb))
        entityData.setValue(customerEntity, "CustomerId", customerId)
        entityData.setValue(documentCreate, "RelatedDocumentsList", documentsList)
        entityData.setValue(documentCreate, "OnlyHeader", true)

        try {
            val errorMessage = StringBuffer()
            // The data is placed under the DocumentEdit key before that window is started, so it
            // is already stored at launch. If access is denied, the reason is shown in a toast and
            // nothing is started.
            if (DocumentAccess.canCreateNewDocument(DocumentType.ZamowienieOdb.value, errorMessage)) {
                application.addContainerData(WindowType.DocumentEdit.value, entityData)
                application.startActivity(WindowType.DocumentEdit)
            } else
                showToast(errorMessage.toString())
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        _isDataChanged = 1
    }

    /**
     * Sprawdzenie kryteriów, które musi spełnić oferta, który ma być zrealizowany do zamówienia odbiorcy
     */
    private fun validateOfferDocumentsCollection(documentsList: List<Document>, errorMessage: StringBuffer): Boolean {
        // Checks each document in list order and stops at the first failure, with one message
        // appended. The document must have status KNew, with a null status looked up as 0, and
        // type Offer, and all documents must share the first document's customer.
        if (documentsList.isEmpty()) {
            errorMessage.append("" + resources.getString(R.string.ErrorTextNoDocuments))
            return false
        }
        var pass = false
        var customerId: Int? = null
        for (document in documentsList) {
            pass = DocumentStatus.getType(document.status ?: 0) === DocumentStatus.KNew
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.ErrorTextWrongStatus))
                break
            }
            pass = document.type == DocumentType.Offer.value
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.MshOnlyOfferZo))
                break
            }
            // The first document's customerId becomes the reference. For example, customers [7, 7,
            // 9] fail on the third document with ErrorTextDifferentCustomers.
            if (customerId == null)
                customerId = document.customerId
            else {
                pass = customerId == document.customerId
                if (!pass) {
                    errorMessage.append("" + resources.getString(R.string.ErrorTextDifferentCustomers))
                    break
                }
            }
        }
        return pass
    }

    /**
     * Przygotowuje do tworzenia Faktury na podstawie Zamówienia odbiorcy
     */
    protected fun prepareOrderDocumentsCollection(skipCheckingAlreadyCreateFV: Boolean) {
        // Builds a Faktura from the selected orders. Before validation it checks whether any
        // selected document is already the source of another document. If so, it asks the user
        // first, unless skipCheckingAlreadyCreateFV is true, which is the case when the call comes
        // from the Yes answer.
        _listView?.let {
            val items = _listView!!.selectedItems
            if (items != null) {
                if (isMultiSelectionMode) {
                    val type = getOnlyOneTypeOfDocuments(items)
                    if (type == -1) {
                        showWarningDialog("" + resources.getString(R.string.MsgWarningSameDocType))
                        return
                    }
                }
                val documentList = ArrayList<Document>()
                var alreadyRealised: Boolean = false
                var customerId: Int? = null
                var documentId: Int? = null
                for (dataRow in items) {
                    documentId = dataRow.getValueAsInt("DocumentId")
                    if (customerId == null)
                        customerId = dataRow.getValueAsInt("CustomerId")
                    val document = Document.find(documentId!!, DocumentContextType.TradeDocument)
                    if (document != null) {
                        documentList.add(document)
                        // A document counts as already realised when findBySourceDocNumber finds a
                        // document that refers to its number. A single such document among the
                        // selection is enough to trigger the question.
                        if (Document.findBySourceDocNumber(document.number) != null)
                            alreadyRealised = true
                    }
                }
                // When the question dialog is shown, nothing else happens in this call. The Yes
                // handler repeats the whole collection with the check skipped.
                if (alreadyRealised == true && !skipCheckingAlreadyCreateFV) {
                    QuestionDialog().showDialog(this, resources.getString(R.string.createFV),
                            resources.getString(R.string.alreadyrealisedMsg), _yesClick, _noClick)
                } else {
                    val errorMessage = StringBuffer()
                    // Unlike the offer path, this validation also allows Offer rows and, depending
                    // on a parameter, statuses other than KNew. See
                    // validateOrderDocumentsCollection.
                    if (validateOrderDocumentsCollection(documentList, errorMessage)) {
                        createTradeDocument(documentList, customerId)
                        items.clear()
                    } else
                        showWarningDialog(errorMessage.toString())
                }
            }
        }
    }

    /**
     * Przygotowywanie do tworzenia dokumentu WZ na podstawie zamówienia odbiorcy
     */
    private fun prepareZoForWzDocumentsCollection() {
        // Builds a Wz from ZamowienieOdb rows. In multi-selection mode every row must have Type
        // ZamowienieOdb. In single mode the type check is left to
        // validateOrderForWzDocumentsCollection.
        _listView?.let {
            val items = _listView!!.selectedItems
            if (items != null) {
                if (isMultiSelectionMode && !getOnlyZoTypeOfDocuments(items)) {
                    showWarningDialog("" + resources.getString(R.string.MsgWarningOnlyZO))
                    return
                }
                val listOfIds = ArrayList<Document>()
                var customerId: Int? = null
                var documentId: Int? = null
                var document: Document? = null
                for (item in items) {
                    documentId = item.getValueAsInt("DocumentId")
                    if (customerId == null) customerId = item.getValueAsInt("CustomerId")
                    // Documents are loaded in the WarehouseDocument context here, while the trade
                    // paths use TradeDocument.
                    document = Document.find(documentId!!, DocumentContextType.WarehouseDocument)
                    if (document != null) listOfIds.add(document)
                }
                val errorMessage = StringBuffer()
                if (validateOrderForWzDocumentsCollection(listOfIds, errorMessage)) {
                    createWZDocument(listOfIds, customerId)
                    items.clear()
                }
                else showWarningDialog(errorMessage.toString())
            }
        }
    }
    /**
     * Przygotowywanie do tworzenia dokumentu PZ na podstawie zamówienia dostawcy
     */
    private fun prepareZdForPzDocumentsCollection() {
        // Builds a PZ from ZamowienieDost rows. The pre-check and the validator both require
        // supplier orders: the validator rejects ZamowienieOdb and Offer.
        _listView?.let {
            val items = _listView!!.selectedItems
            if (items != null) {
                if (isMultiSelectionMode && !getOnlyZdTypeOfDocuments(items)) {
                    showWarningDialog("" + resources.getString(R.string.MsgWarningOnlyZD))
                    return
                }
                val listOfIds = ArrayList<Document>()
                var customerId: Int? = null
                var documentId: Int? = null
                var document: Document? = null
                for (item in items) {
                    documentId = item.getValueAsInt("DocumentId")
                    if (customerId == null) customerId = item.getValueAsInt("CustomerId")
                    document = Document.find(documentId!!, DocumentContextType.WarehouseDocument)
                    if (document != null) listOfIds.add(document)
                }
                val errorMessage = StringBuffer()
                if (validateOrderForPzDocumentsCollection(listOfIds, errorMessage)) {
                    createPZDocument(listOfIds, customerId)
                    items.clear()
                }
                else showWarningDialog(errorMessage.toString())
            }
        }
    }

    /**
     * RW na podstawie Zamówienia odbiorcy
     */
    private fun prepareZoForRwDocumentsCollection() {
        // Builds an RW from recipient orders. It uses the same pre-check and the same validator as
        // the Wz path, so it accepts and rejects exactly the same selections.
        _listView?.let {
            val items = _listView!!.selectedItems
            if (items != null) {
                if (isMultiSelectionMode && !getOnlyZoTypeOfDocuments(items)) {
                    showWarningDialog("" + resources.getString(R.string.MsgWarningOnlyZO))
                    return
                }
                val listOfIds = ArrayList<Document>()
                var customerId: Int? = null
                var documentId: Int? = null
                var document: Document? = null
                for (item in items) {
                    documentId = item.getValueAsInt("DocumentId")
                    if (customerId == null) customerId = item.getValueAsInt("CustomerId")
                    document = Document.find(documentId!!, DocumentContextType.WarehouseDocument)
                    if (document != null) listOfIds.add(document)
                }
                val errorMessage = StringBuffer()
                if (validateOrderForWzDocumentsCollection(listOfIds, errorMessage)) {
                    createRWDocument(listOfIds, customerId)
                    items.clear()
                }
                else showWarningDialog(errorMessage.toString())
            }
        }
    }

    /**
     * MW na podstawie zamówienia odbiorcy
     */
    private fun prepareZoForMwDocumentsCollection() {
        // Builds an MW from recipient orders, again with the Wz validator. It differs from the RW
        // path only in the create method it calls.
        _listView?.let {
            val items = _listView!!.selectedItems
            if (items != null) {
                if (isMultiSelectionMode && !getOnlyZoTypeOfDocuments(items)) {
                    showWarningDialog("" + resources.getString(R.string.MsgWarningOnlyZO))
                    return
                }
                val listOfIds = ArrayList<Document>()
                var customerId: Int? = null
                var documentId: Int? = null
                var document: Document? = null
                for (item in items) {
                    documentId = item.getValueAsInt("DocumentId")
                    if (customerId == null) customerId = item.getValueAsInt("CustomerId")
                    document = Document.find(documentId!!, DocumentContextType.WarehouseDocument)
                    if (document != null) listOfIds.add(document)
                }
                val errorMessage = StringBuffer()
                if (validateOrderForWzDocumentsCollection(listOfIds, errorMessage)) {
                    createMWDocument(listOfIds, customerId)
                    items.clear()
                }
                else showWarningDialog(errorMessage.toString())
            }
        }
    }

    /**
     * Returns the common Type of all rows, or -1 when the types differ, a type is null or the list
     * is empty. The -1 start value marks "no row seen yet". For example, types [3, 3] give 3, [3,
     * 4] give -1 at the second row, and an empty list gives -1.
     */
    private fun getOnlyOneTypeOfDocuments(items: List<DataRow>): Int {
        var typeId: Int? = -1
        for (item in items) {
            val type = item.getValueAsInt("Type")
            // The comparison is skipped only for the first row, while typeId is still -1. After
            // that, any row whose type differs from the previous one returns -1.
            if ((typeId == null || typeId != -1) && typeId != type) return -1
            typeId = type
        }
        return if (typeId == null) -1 else typeId
    }

    /**
     * False for an empty list, and false as soon as one row's Type is not ZamowienieOdb. Only a
     * non-empty, all-ZamowienieOdb selection returns true.
     */
    private fun getOnlyZoTypeOfDocuments(items: List<DataRow>): Boolean {
        var pass = false
        var type: Int? = null
        for (item in items) {
            type = item.getValueAsInt("Type")
            pass = type == DocumentType.ZamowienieOdb.value
            if (!pass) break
        }
        return pass
    }
    /**
     * The same rule as getOnlyZoTypeOfDocuments, applied to ZamowienieDost.
     */
    private fun getOnlyZdTypeOfDocuments(items: List<DataRow>): Boolean {
        var pass = false
        var type: Int? = null
        for (item in items) {
            type = item.getValueAsInt("Type")
            pass = type == DocumentType.ZamowienieDost.value
            if (!pass) break
        }
        return pass
    }
    /**
     * Checks documents in order and stops at the first failure. The checks are: status, no
     * existing related trade document, ifCorrectDocStatusExtId, not a ZamowienieDost, and the same
     * customer as the first document. Each failure appends its own message.
     */
    private fun validateOrderDocumentsCollection(documentsList: List<Document>, errorMessage: StringBuffer): Boolean {
        if (documentsList.isEmpty()) {
            errorMessage.append("" + resources.getString(R.string.WDLErrorTextNoDocuments))
            return false
        }
        var pass = false
        var customerId: Int? = null
        val canRealizeReplicatedOrderDocumentToTrade = ParameterManager.getBoolean(ParameterType.CanRealizeReplicatedOrderDocumentToTrade, false)
        for (document: Document in documentsList) {
            // When CanRealizeReplicatedOrderDocumentToTrade is true (it defaults to false), the
            // status check passes for every document, not only KNew ones.
            pass = DocumentStatus.getType(document.status ?: 0) == DocumentStatus.KNew || canRealizeReplicatedOrderDocumentToTrade
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.ErrorTextWrongStatus))
                break
            }
            // Stops a second trade document from being made from an order that already has one.
            // This check does not depend on the question dialog answer given earlier.
            pass = !document.ifExistsRelatedTradeDocument()
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.msgFVAlreadyExists))
                break
            }
            pass = document.ifCorrectDocStatusExtId()
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.ordersrealisedCentral))
                break
            }
            // Only ZamowienieDost is rejected by type, so ZamowienieOdb and Offer documents both
            // pass this check.
            pass = document.type != DocumentType.ZamowienieDost.value
            if (!pass) {
                errorMessage.append(resources.getString(R.string.msgNotFromZD))
                break
            }
            if (customerId == null)
                customerId = document.customerId
            else {
                pass = customerId == document.customerId
                if (!pass) {
                    errorMessage.append("" + resources.getString(R.string.ErrorTextDifferentCustomers))
                    break
                }
            }
        }
        return pass
    }


    /**
     * Has the same structure as the trade validator, but checks for an existing warehouse document
     * and uses the warehouse parameter for the status bypass. By type it rejects ZamowienieOdb and
     * Offer, which leaves supplier orders.
     */
    private fun validateOrderForPzDocumentsCollection(documentsList: List<Document>, errorMessage: StringBuffer): Boolean {
        if (documentsList.isEmpty()) {
            errorMessage.append("" + resources.getString(R.string.WDLErrorTextNoDocuments))
            return false
        }
        var pass = false
        var customerId: Int? = null
        val canRealizeReplicatedOrderDocumentToWarehouse = ParameterManager.getBoolean(ParameterType.CanRealizeReplicatedOrderDocumentToWarehouse, false)
        for (document: Document in documentsList) {
            pass = DocumentStatus.getType(document.status ?: 0) == DocumentStatus.KNew || canRealizeReplicatedOrderDocumentToWarehouse
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.ErrorTextWrongStatus))
                break
            }
            pass = !document.ifExistsRelatedWarehouseDocument()
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.wharehouseDocAlreadyCreatedMsg))
                break
            }
            pass = document.ifCorrectDocStatusExtId()
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.ordersrealisedCentral))
                break
            }
            // Both type checks must pass, so a document fails with a message naming the type it
            // was rejected for.
            pass = document.type != DocumentType.ZamowienieOdb.value
            if (!pass) {
                errorMessage.append(resources.getString(R.string.NoPZfromZO))
                break
            }
            pass = document.type != DocumentType.Offer.value
            if (!pass) {
                errorMessage.append(resources.getString(R.string.NoPZfromOffer))
                break
            }
            if (customerId == null)
                customerId = document.customerId
            else {
                pass = customerId == document.customerId
                if (!pass) {
                    errorMessage.append("" + resources.getString(R.string.ErrorTextDifferentCustomers))
                    break
                }
            }
        }
        return pass
    }
    /**
     * Shared by the Wz, RW and MW paths. It rejects ZamowienieDost and Offer and requires no
     * existing related warehouse document, a valid external status and one customer.
     */
    private fun validateOrderForWzDocumentsCollection(documentsList: List<Document>, errorMessage: StringBuffer): Boolean {
        if (documentsList.isEmpty()) {
            errorMessage.append("" + resources.getString(R.string.ErrorTextNoDocuments))
            return false
        }
        var pass = false
        var customerId: Int? = null
        val canRealizeReplicatedOrderDocumentToWarehouse = ParameterManager.getBoolean(ParameterType.CanRealizeReplicatedOrderDocumentToWarehouse, false)
        for (document: Document in documentsList) {
            pass = DocumentStatus.getType(document.status ?: 0) == DocumentStatus.KNew || canRealizeReplicatedOrderDocumentToWarehouse
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.ErrorTextWrongStatus))
                break
            }
            pass = !document.ifExistsRelatedWarehouseDocument()
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.wharehouseDocAlreadyCreatedMsg))
                break
            }
            pass = document.ifCorrectDocStatusExtId()
            if (!pass) {
                errorMessage.append("" + resources.getString(R.string.ordersrealisedCentral))
                break
            }
            // Together with the next check, this leaves ZamowienieOdb as the only type among the
            // order list's types that can pass.
            pass = document.type != DocumentType.ZamowienieDost.value
            if (!pass) {
                errorMessage.append(resources.getString(R.string.noWZfromZD))
                break
            }
            pass = document.type != DocumentType.Offer.value
            if (!pass) {
                errorMessage.append(resources.getString(R.string.noWZfromOffer))
                break
            }
            if (customerId == null)
                customerId = document.customerId
            else {
                pass = customerId == document.customerId
                if (!pass) {
                    errorMessage.append("" + resources.getString(R.string.ErrorTextDifferentCustomers))
                    break
                }
            }
        }
        return pass
    }

    /**
     * Utworzenie nowej Faktury
     *
     * @param documentsList
     * Kolekcja dokumentów na podstawie, których tworzony jest nowy dokument
     * sprzedażowy.
     * @param customerId
     * Id kontrahenta
     */
    private fun createTradeDocument(documentsList: List<Document>?, customerId: Int?) {
        // Builds the Faktura creation package the same way createOrderDocument does, with only the
        // type pair changed. The same flag rule applies: unchanged on an empty list, and set to 1
        // otherwise even if access is denied.
        if (documentsList == null || documentsList.isEmpty())
            return

        val application = application as WaproMobileApplication
        val entityData = EntityData()
        val documentCreate = Entity(EntityType.DocumentCreate.value)
        val customerEntity = Entity(EntityType.Customer.value)
        entityData.setValue(documentCreate, "DocumentCreate", arrayOf(DocumentType.Faktura.value.toString(), WaproDictionary.DocTypeFaktura))
        entityData.setValue(customerEntity, "CustomerId", customerId)
        entityData.setValue(documentCreate, "RelatedDocumentsList", documentsList)
        entityData.setValue(documentCreate, "OnlyHeader", true)

        try {
            val errorMessage = StringBuffer()
            if (DocumentAccess.canCreateNewDocument(DocumentType.Faktura.value, errorMessage)) {
                application.addContainerData(WindowType.DocumentEdit.value, entityData)
                application.startActivity(WindowType.DocumentEdit)
            } else
                showToast(errorMessage.toString())
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        _isDataChanged = 1
    }
    /**
     * Utworzenie nowego dokumentu WZ na podstawie zamówienia odbiorcy
     *
     * @param documentsList
     * Kolekcja dokumentów na podstawie, których tworzony jest nowy dokument
     * sprzedażowy.
     * @param customerId
     * Id kontrahenta
     */
    private fun createWZDocument(documentsList: List<Document>?, customerId: Int?) {
        if (documentsList == null || documentsList.isEmpty())
            return

        val application = application as WaproMobileApplication
        val entityData = EntityData()
        val documentCreate = Entity(EntityType.DocumentCreate.value)
        val customerEntity = Entity(EntityType.Customer.value)
        // The Wz package pairs DocumentType.Wz with the DocTypeKWz dictionary entry. Everything
        // else matches the other create methods.
        entityData.setValue(documentCreate, "DocumentCreate", arrayOf(DocumentType.Wz.value.toString(), WaproDictionary.DocTypeKWz))
        entityData.setValue(customerEntity, "CustomerId", customerId)
        entityData.setValue(documentCreate, "RelatedDocumentsList", documentsList)
        entityData.setValue(documentCreate, "OnlyHeader", true)

        try {
            val errorMessage = StringBuffer()
            if (DocumentAccess.canCreateNewDocument(DocumentType.Wz.value, errorMessage)) {
                application.addContainerData(WindowType.DocumentEdit.value, entityData)
                application.startActivity(WindowType.DocumentEdit)
            } else
                showToast(errorMessage.toString())
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        _isDataChanged = 1
    }
    /**
     * The PZ package. It has the same structure and the same _isDataChanged rule as the other
     * create methods.
     */
    private fun createPZDocument(documentsList: List<Document>?, customerId: Int?) {
        if (documentsList == null || documentsList.isEmpty())
            return

        val application = application as WaproMobileApplication
        val entityData = EntityData()
        val documentCreate = Entity(EntityType.DocumentCreate.value)
        val customerEntity = Entity(EntityType.Customer.value)
        entityData.setValue(documentCreate, "DocumentCreate", arrayOf(DocumentType.PZ.value.toString(), WaproDictionary.DocTypePZ))
        entityData.setValue(customerEntity, "CustomerId", customerId)
        entityData.setValue(documentCreate, "RelatedDocumentsList", documentsList)
        entityData.setValue(documentCreate, "OnlyHeader", true)

        try {
            val errorMessage = StringBuffer()
            if (DocumentAccess.canCreateNewDocument(DocumentType.PZ.value, errorMessage)) {
                application.addContainerData(WindowType.DocumentEdit.value, entityData)
                application.startActivity(WindowType.DocumentEdit)
            } else
                showToast(errorMessage.toString())
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        _isDataChanged = 1
    }

    /**
     * The RW package. It has the same structure and the same _isDataChanged rule as the other
     * create methods.
     */
    private fun createRWDocument(documentsList: List<Document>?, customerId: Int?) {
        if (documentsList == null || documentsList.isEmpty())
            return

        val application = application as WaproMobileApplication
        val entityData = EntityData()
        val documentCreate = Entity(EntityType.DocumentCreate.value)
        val customerEntity = Entity(EntityType.Customer.value)
        entityData.setValue(documentCreate, "DocumentCreate", arrayOf(DocumentType.RW.value.toString(), WaproDictionary.DocTypeRW))
        entityData.setValue(customerEntity, "CustomerId", customerId)
        entityData.setValue(documentCreate, "RelatedDocumentsList", documentsList)
        entityData.setValue(documentCreate, "OnlyHeader", true)

        try {
            val errorMessage = StringBuffer()
            if (DocumentAccess.canCreateNewDocument(DocumentType.RW.value, errorMessage)) {
                application.addContainerData(WindowType.DocumentEdit.value, entityData)
                application.startActivity(WindowType.DocumentEdit)
            } else
                showToast(errorMessage.toString())
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        _isDataChanged = 1
    }

    /**
     * The MW package. It differs from the others in setting OnlyHeader to false.
     */
    private fun createMWDocument(documentsList: List<Document>?, customerId: Int?) {
        if (documentsList == null || documentsList.isEmpty())
            return

        val application = application as WaproMobileApplication
        val entityData = EntityData()
        val documentCreate = Entity(EntityType.DocumentCreate.value)
        val customerEntity = Entity(EntityType.Customer.value)
        entityData.setValue(documentCreate, "DocumentCreate", arrayOf(DocumentType.Mw.value.toString(), WaproDictionary.DocTypeKWm))
        entityData.setValue(customerEntity, "CustomerId", customerId)
        entityData.setValue(documentCreate, "RelatedDocumentsList", documentsList)
        // This is the only create method that passes false here.
        entityData.setValue(documentCreate, "OnlyHeader", false)

        try {
            val errorMessage = StringBuffer()
            if (DocumentAccess.canCreateNewDocument(DocumentType.Mw.value, errorMessage)) {
                application.addContainerData(WindowType.DocumentEdit.value, entityData)
                application.startActivity(WindowType.DocumentEdit)
            } else
                showToast(errorMessage.toString())
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        _isDataChanged = 1
    }

    /**
     * Opens the first selected document, either for editing or as a read-only review card.
     * cardWasOpened blocks a second opening while one is in progress. It is set only when a window
     * is about to start and is reset only here when an exception is caught.
     */
    override fun showCard() {
        val items = _listView?.selectedItems
        // With no selection, or while a card is already open, the call does nothing.
        if (!cardWasOpened && items != null && items.size > 0) {
            try {
                val itemDocumentId = items[0].getValueAsInt("DocumentId")
                val document = Document.find(itemDocumentId!!)
                if (document != null) {
                    // A document that refuses editing only shows its message, if it has one.
                    // cardWasOpened stays false, so the user can try again.
                    if (!document.canDocumentEdit()) {
                        if (!document.message.isNullOrEmpty()) showToast(document.message)
                    } else {
                        cardWasOpened = true
                        val containerData = EntityData()
                        // A read-only document goes to the DocumentCard review branch instead of
                        // the DocumentEdit branch.
                        if (!document.isReadOnly) {
                            val documentEditEntity = Entity(EntityType.DocumentEdit.value)
                            containerData.setValue(documentEditEntity, "DocumentId", itemDocumentId)
                            containerData.setValue(documentEditEntity, "CustomerId", _customerId)
                            containerData.setValue(documentEditEntity, "DocumentContext", DocumentContextType.OrderDocument.value)

                            // postValue sets the LiveData flag through the main thread and does
                            // not set it at once. Both branches block replication before the next
                            // window starts.
                            WaproMobileApplication.isReplicationBlocked.postValue(true)

                            val application = getApplication() as WaproMobileApplication
                            application.addContainerData(WindowType.DocumentEdit.value, containerData)
                            application.startActivity(WindowType.DocumentEdit)
                            _isDataChanged = 1
                        } else {
                            // The review card gets the document itself, loaded again in the
                            // OrderDocument context, plus IsReview and the step values, so that it
                            // opens on the fake summary step.
                            val entity = Entity(EntityType.Document.value)
                            containerData.addEntityElement(entity, Document.find(itemDocumentId, DocumentContextType.OrderDocument) as EntityElement?)
                            containerData.setValue(entity, "IsReview", true)
                            containerData.setValue(entity, "StepsCount", _stepsCount)
                            containerData.setValue(entity, "CurrentStepIndex", _fakeSummaryStepIndex)

                            WaproMobileApplication.isReplicationBlocked.postValue(true)

                            val appCntxStartAct = getApplication() as WaproMobileApplication
                            appCntxStartAct.addContainerData(WindowType.DocumentCard.value, containerData)
                            // Started for a result with the DOCUMENT_SUMMARY value as the request
                            // code, so the result comes back to this activity under that code.
                            appCntxStartAct.startActivityForResult(this, WindowType.DocumentCard, FakeStepType.DOCUMENT_SUMMARY.value)
                        }
                    }
                }
            } catch (e: Exception) {
                // Resetting the guard here lets the user retry after a failed attempt to open a
                // document.
                cardWasOpened = false
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Totals net and gross values over the rows that pass the current filter, kept apart for
     * recipient orders, supplier orders and offers. It returns null when all six totals are zero.
     * Otherwise it builds one text block per group whose net or gross total is non-zero.
     */
    override fun summarize(): CharSequence? {

        var worthNetTradeDoc: Double = .0
        var worthGrossTradeDoc: Double = .0
        var worthNetOrderDoc: Double = .0
        var worthGrossOrderDoc: Double = .0
        var worthNetOfferDoc: Double = .0
        var worthGrossOfferDoc: Double = .0

        _listView?.dataSource?.items?.data?.rows?.filteredIterator()?.let { rows ->
            for (row in rows) {
                // Missing worth values count as 0.0. Rows of any other type are not counted. For
                // example, two ZamowienieOdb rows with net 100 and 50 and gross 123 and 61.5 add
                // up to net 150 and gross 184.5 in the recipients group.
                val docType = DocumentType.getType(row.getValueAsInt("Type"))
                val dWorthNet = row.getValueAsDouble("WorthNet") ?: 0.0
                val dWorthGross = row.getValueAsDouble("WorthGross") ?: 0.0
                when (docType) {
                    DocumentType.ZamowienieOdb -> {
                        worthNetTradeDoc += dWorthNet
                        worthGrossTradeDoc += dWorthGross
                    }
                    DocumentType.ZamowienieDost -> {
                        worthNetOrderDoc += dWorthNet
                        worthGrossOrderDoc += dWorthGross
                    }
                    DocumentType.Offer -> {
                        worthNetOfferDoc += dWorthNet
                        worthGrossOfferDoc += dWorthGross
                    }
                    else -> {}
                }
            }
        }

        // Totals that cancel out, such as +10 and -10, also count as zero here, so that group is
        // left out of the summary.
        if (worthNetTradeDoc == 0.0 && worthGrossTradeDoc == 0.0 && worthNetOrderDoc == 0.0 &&
            worthGrossOrderDoc == 0.0 && worthNetOfferDoc == 0.0 && worthGrossOfferDoc == 0.0)
            return null

        // The labelled receiver docType lets the nested SpannableString.apply blocks still append
        // to this builder.
        return SpannableStringBuilder().apply docType@ {
            if (worthNetTradeDoc != 0.0 || worthGrossTradeDoc != 0.0) {
                this@docType.append(SpannableString(resources.getString(R.string.fromRecipientsText)).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
                })
                // Each group is a bold heading followed by a normal-weight part: two tab-indented
                // lines, net and then gross, each with the "C" formatted amount and the currency
                // label.
                this@docType.append(SpannableString(java.lang.String.format("\n\t\t%s: %s %s\n\t\t%s: %s %s",
                        resources.getString(R.string.strNetto), ValueFormatter.getStringValue(worthNetTradeDoc, "C"),
                        resources.getString(R.string.CurrencyLabel), resources.getString(R.string.strBrutto),
                        ValueFormatter.getStringValue(worthGrossTradeDoc, "C"), resources.getString(R.string.CurrencyLabel)
                )+"\n\n").apply {
                    setSpan(StyleSpan(Typeface.NORMAL), 0, length, 0)
                })
            }
            if (worthNetOrderDoc != 0.0 || worthGrossOrderDoc != 0.0) {
                this@docType.append(SpannableString(resources.getString(R.string.toDealersText)).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
                })
                this@docType.append(SpannableString(java.lang.String.format("\n\t\t%s: %s %s\n\t\t%s: %s %s",
                        resources.getString(R.string.strNetto), ValueFormatter.getStringValue(worthNetOrderDoc, "C"),
                        resources.getString(R.string.CurrencyLabel), resources.getString(R.string.strBrutto),
                        ValueFormatter.getStringValue(worthGrossOrderDoc, "C"), resources.getString(R.string.CurrencyLabel)
                )+"\n\n").apply {
                    setSpan(StyleSpan(Typeface.NORMAL), 0, length, 0)
                })
            }
            if (worthNetOfferDoc != 0.0 || worthGrossOfferDoc != 0.0) {
                this@docType.append(SpannableString(resources.getString(R.string.OffersD)).apply {
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, 0)
                })
                // Unlike the first two groups, the offers block adds no trailing blank line.
                this@docType.append(SpannableString(java.lang.String.format("\n\t\t%s: %s %s\n\t\t%s: %s %s",
                        resources.getString(R.string.strNetto), ValueFormatter.getStringValue(worthNetOfferDoc, "C"),
                        resources.getString(R.string.CurrencyLabel), resources.getString(R.string.strBrutto),
                        ValueFormatter.getStringValue(worthGrossOfferDoc, "C"), resources.getString(R.string.CurrencyLabel)
                )).apply {
                    setSpan(StyleSpan(Typeface.NORMAL), 0, length, 0)
                })
            }
        }
    }

    /**
     * Builds an UPDATE statement that sets RemoteDelFlag to 1 for documents with KApproved status
     * and the three order-list types that are not flagged yet. Because of the RemoteDelFlag=0
     * condition, running it again changes no rows that were already flagged.
     */
    protected override fun PrepareSrvDocDelQuery(aMode: SrvDocDelMode): String =
            "UPDATE dbo_Document SET RemoteDelFlag=1 WHERE Status=${DocumentStatus.KApproved.value} AND RemoteDelFlag=0 AND Type " +
                    "IN (${DocumentType.ZamowienieDost.value}, ${DocumentType.ZamowienieOdb.value}, ${DocumentType.Offer.value})"

    /**
     * Tworzy elementy podmenu drukowania dokumentów.
     */
    fun createSubContextMenuPrint() {
        // Clears the existing menu instead of making a new one, so rebuilding the context menu
        // does not add the two items a second time.
        if (_subContextMenuPrint == null) _subContextMenuPrint = ContextMenu(this)
        else _subContextMenuPrint!!.clear()
        val activity = this
        var item =
                ContextMenuItem(activity)
        item.setText(activity.resources.getString(R.string.printOffer))
        item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        // The first option prints with AdditionalPrintDocumentType.None and the second as a
        // ProformaInvoice. Both use the base print method for the current selection.
        item.setOnItemClicked(OnItemClicked { printSelectedDocuments(AdditionalPrintDocumentType.None, null) })
        _subContextMenuPrint!!.addControl(item, null)
        item =
                ContextMenuItem(activity)
        item.setText(activity.resources.getString(R.string.printFVProF))
        item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        item.setOnItemClicked(OnItemClicked { printSelectedDocuments(AdditionalPrintDocumentType.ProformaInvoice, null) })
        _subContextMenuPrint!!.addControl(item, null)
    }

    /**
     * Tworzy elementy podmenu wysyłania maila z dokumentami.
     */
    private fun createSubContextMenuSend() {
        // Reuses and clears the menu as the print submenu does. The two options mirror the print
        // options and use the e-mail method.
        if (_subContextMenuSend == null) _subContextMenuSend = ContextMenu(this)
        else _subContextMenuSend!!.clear()
        val activity = this
        var item: ContextMenuItem? = null
        item = ContextMenuItem(activity)
        item.setText(activity.resources.getString(R.string.sendOffer))
        item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        item.setOnItemClicked(OnItemClicked { emailSelectedDocuments(AdditionalPrintDocumentType.None) })
        _subContextMenuSend!!.addControl(item, null)
        item = ContextMenuItem(activity)
        item.setText(activity.resources.getString(R.string.sendFVProF))
        item.setTextSize(CONTEXT_MENU_ITEM_TEXT_SIZE)
        item.setOnItemClicked(OnItemClicked {  emailSelectedDocuments(AdditionalPrintDocumentType.ProformaInvoice) }                 )
        _subContextMenuSend!!.addControl(item, null)
    }



    /**
     * Offers are printed straight away by the base class. Other types open the print submenu with
     * a title set. For a single row the title is the document number; for several rows of one type
     * it is the printChoose text. Mixed types only show a warning.
     */
    override fun printSelectedDocuments(typeId: Int?) {
        if (_subContextMenuPrint != null) {
            try {
                val items = _listView?.selectedItems
                if (items == null || items.size == 0) {
                    showWarningDialog("" + resources.getString(R.string.WDLErrorTextNoDocuments))
                    return
                }
                // The single-selection branch checks only the first row, while the multi-selection
                // branch requires one common type.
                if (!isMultiSelectionMode) {
                    val dataRow = items[0]
                    if (dataRow != null) {
                        _subContextMenuPrint!!.setTitle(dataRow.getValueAsString("Number"))
                        val type = dataRow.getValueAsInt("Type")
                        if (DocumentType.getType(type) === DocumentType.Offer) {
                            super.printSelectedDocuments(null)
                            return
                        }
                    }
                } else {
                    // A -1 result covers mixed types, a null type and, in theory, an empty list.
                    // The empty case is already handled by the selection check above.
                    val type = getOnlyOneTypeOfDocuments(items)
                    if (type == -1) {
                        showWarningDialog("" + resources.getString(R.string.MsgWarningSameDocTypeFV))
                        return
                    } else if (type == DocumentType.Offer.value) {
                        super.printSelectedDocuments(null)
                        return
                    }
                    _subContextMenuPrint!!.setTitle(resources.getString(R.string.printChoose))
                }
                // Reached only for non-offer documents. The chosen submenu item then decides
                // between a normal print and a proforma print.
                _subContextMenuPrint!!.show()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Follows the same rules as printSelectedDocuments but for e-mail: offers go to the base
     * class, other types open the send submenu and mixed types give a warning.
     */
    override fun emailSelectedDocuments() {
        if (_subContextMenuSend != null) {
            try {
                val items = _listView?.selectedItems
                if (items == null || items.size == 0) {
                    showWarningDialog("" + resources.getString(R.string.WDLErrorTextNoDocuments))
                    return
                }
                if (!isMultiSelectionMode) {
                    val dataRow = items[0]
                    if (dataRow != null) {
                        _subContextMenuSend!!.setTitle(dataRow.getValueAsString("Number"))
                        val type = dataRow.getValueAsInt("Type")
                        if (DocumentType.getType(type) === DocumentType.Offer) {
                            super.emailSelectedDocuments()
                            return
                        }
                    }
                } else {
                    val type = getOnlyOneTypeOfDocuments(items)
                    if (type == -1) {
                        showWarningDialog("" + resources.getString(R.string.MsgWarningSameDocTypeFV))
                        return
                    } else if (type == DocumentType.Offer.value) {
                        super.emailSelectedDocuments()
                        return
                    }
                    _subContextMenuSend!!.setTitle(resources.getString(R.string.printChoose))
                }
                _subContextMenuSend!!.show()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }
    /**
     * Shows the offer-copy submenu only when exactly one row is selected and it is an Offer. Every
     * other case, including a submenu that was never built, uses the base copy.
     */
    override fun copySelectedDocument() {
        if (_subContextMenuOffer != null){
            try {
                val items = _listView?.selectedItems

                val dataRow : DataRow? =   if (items != null && items.size > 0)
                    items[0]
                else null

                val type = dataRow?.getValueAsInt("Type")

                // The checks use short-circuit evaluation, so when the selection is missing or
                // empty, type is null and the base copy runs without the method reaching
                // dataRow!!.
                if (items == null || items.size != 1 || type != DocumentType.Offer.value) {
                    super.copySelectedDocument()
                    return
                }

                _subContextMenuOffer!!.setTitle(dataRow!!.getValueAsString("Number"))
                _subContextMenuOffer!!.show()
            }
            catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        else
            super.copySelectedDocument()
    }
    /**
     * Called from the offer submenu callbacks after _isOfferContinue is set. It calls the base
     * copy directly because this class's override would only show the submenu again.
     */
    private fun copyOfert() {
        super.copySelectedDocument()
    }
}
