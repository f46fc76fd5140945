/*
 * Shows the customer list and lets the user search, filter, sort and pick customers, and schedule
 * route visits for selected or filtered customers. Startup arguments come from container data
 * stored on the application object under the CustomersList window, or else from the saved instance
 * state. They decide whether the screen runs in choose mode and which CustomerTypeId and
 * DeleteProposal the repository query receives. loadData fills customerList and the contacts cache
 * in the background, then initialize builds the adapter, index panel and filter panel and sorts by
 * name. Search and filtering both end in adapter.setSpecification followed by sortData, and the
 * filter result is also kept as adapter.specTemporary so a later quick search is ANDed with it.
 */
package pl.zallatia.android.opt.presentation.activity

import ZallaTia.Common.ColumnsData
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.IColumnInfo
import ZallaTia.Common.IControl
import ZallaTia.Common.Logger
import ZallaTia.Common.OnActivityStateChanged
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.EmptyView
import ZallaTia.Controls.Events.OnApplyFilter
import ZallaTia.Controls.MultiRowList.Sort.SortDialog
import ZallaTia.Controls.MultiRowList.Sort.SortParameters

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TableLayout
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import java.sql.Time
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.Executors

import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.domain.specifications.CustomerAddressSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerCitySpecification
import pl.zallatia.android.opt.domain.specifications.CustomerClassificationIdSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerContactPersonSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerDistinguishFeatureSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerEmailSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerGroupIdSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerLoyaltySpecification
import pl.zallatia.android.opt.domain.specifications.CustomerNIPSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerNameSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerPESELSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerPhoneSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerSystemIdSpecification
import pl.zallatia.android.opt.domain.specifications.CustomerTypeIdSpecification
import pl.zallatia.android.opt.presentation.CustomerSortFields
import pl.zallatia.android.opt.presentation.adapter.CustomerListAdapter
import pl.zallatia.android.opt.presentation.control.OnSearchListener
import pl.zallatia.android.opt.presentation.control.QuickSearchView
import pl.zallatia.android.opt.presentation.control.SimpleCustomerFilterView
import pl.zallatia.android.opt.presentation.control.SimpleFilterView
import pl.zallatia.android.opt.presentation.control.SlidingDrawer
import pl.zallatia.android.opt.presentation.shared.CustomExecutorService
import pl.zallatia.android.opt.repository.CustomerRepository
import pl.zallatia.android.opt.tools.BoolOperations
import pl.zallatia.android.opt.tools.specification.Specification
import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilterFactory
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.IndexPanel
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.customer.CustomerContactRepository
import pl.zallatia.android.wapromobile.repository.route.RouteRepository
import pl.zallatia.android.wapromobile.utils.BinaryService
import pl.zallatia.android.wapromobile.utils.Cloner
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper
import pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref

/**
 * Activity with customer list.
 */
class CustomerListActivity : BaseActivity() {

    /** Activity lifecycle listener.  */
    private val activityStateChanged: OnActivityStateChanged = object : OnActivityStateChanged {
        // Only pause and resume do work, forwarded to onPauseTasks and onResumeTasks; start and
        // stop are ignored.
        override fun onStart() {}
        override fun onPause() = onPauseTasks()
        override fun onStop() {}
        override fun onResume() = onResumeTasks()
    }

    /**
     * Optional customer type passed to CustomerRepository in loadData; it stays null unless the
     * context data declares it or the saved state holds it.
     */
    private var CustomerTypeId: Int? = null
    /**
     * Holds 1 when the context data carried Boolean true and 0 for any other value, or null when
     * never set; passed to CustomerRepository together with CustomerTypeId.
     */
    private var DeleteProposal: Int? = null

    /**
     * Chooses which adapter sort sortData runs; SORT_UNDEFINE matches no branch, so sortData then
     * only refreshes the list without reordering. initialize resets it to name.
     */
    private var sortFieldId = CustomerSortFields.SORT_UNDEFINE
    /**
     * Direction flag passed to every adapter sort; the sort dialog sets it from its chosen
     * direction.
     */
    private var sortAsc = true
    /**
     * Full unfiltered result of the load, given to the adapter and the filter panel; a newly added
     * customer is appended here in onActivityResult.
     */
    private var customerList: MutableList<Customer> = ArrayList()
    /**
     * Null until initialize runs after the background load, and most methods use it with !!, so
     * they must only run once initialize has finished.
     */
    private var adapter: CustomerListAdapter? = null
    /**
     * When true, the menu hides add, selection and scheduling items, and tapping a customer
     * returns it as the activity result instead of opening its card.
     */
    private var chooseCustomerMode = false

    // Customer category 1 filter
    private var _customerClassificationFilter: ComboBox? = null

    // Customer type filter
    private var _customerTypeFilter: ComboBox? = null

    // Customer category 2 filter
    private var _customerGroupFilter: ComboBox? = null

    // Customer loyalty filter
    private var _customerLoyaltyFilter: ComboBox? = null

    // Filter panel
    private var filterView: SimpleFilterView? = null
    /**
     * Built in onCreate and inserted at index 0 of productsFrameLayout; displayIndex brings it
     * back to the front after the index panel is added.
     */
    private lateinit var slidingDrawerFilter: SlidingDrawer

    // Search panel
    private lateinit var slidingDrawerSearch: SlidingDrawer
    /**
     * Created lazily on the first search request; while null, search() behaves as if the search
     * text were empty.
     */
    private var searchView: QuickSearchView? = null

    /**
     * The emptyLayout container that hosts the search drawer; showSearchView sets its height.
     */
    private var hideLayout: LinearLayout? = null

    /**
     * Kept GONE except when the adapter has no items, see showEmptyViewIfNoItem.
     */
    private lateinit var emptyView: EmptyView
    /**
     * Assigned in initialize; the sortData completion step scrolls it to a newly created customer.
     */
    private lateinit var listView: ListView

    // Id of last created customer, used to find if a new one needs to be scrolled to
    private var newCreatedCustomerId: Int? = null

    // On filter apply listener
    private var onApplyFilter: OnApplyFilter? = null

    /**
     * Preferences read for the index panel padding, the sort toasts and the auto-opened options
     * menu.
     */
    private lateinit var _appConfig: AppConfigurationPref

    /**
     * Aux variable to prevent unnecessary DB requests for accessing customer contacts.
     */
    @Volatile
    private var _customerContactsCache: Map<Int, List<CustomerContact>>? = null

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registers the lifecycle listener so the base class routes pause and resume to this
        // activity's task methods.
        super.setOnActivityStateChanged(activityStateChanged)

        setWindowTitle(resources.getString(R.string.customers))
        // The layout must contain productsFrameLayout, emptyLayout and listViewProducts, because
        // later lookups use !! and casts on them.
        setContentView(R.layout.product_list_opt)
        _appConfig = Application.getInstance().application.appConfigurationPrefsProperty

        try {
            // Container data takes precedence; the saved instance state is only consulted when no
            // container data is present.
            val containerData = (application as WaproMobileApplication)
                .getContainerData(WindowType.CustomersList.getValue()) as EntityData?
            if (containerData != null) {
                val customerEntity = Entity(EntityType.Customer.getValue())

                val chooseCustomerModeProperty = containerData.getValue(customerEntity, "ChooseCustomerMode")
                // A missing, null or non-Boolean value leaves choose mode off.
                chooseCustomerMode = if (chooseCustomerModeProperty is Boolean) chooseCustomerModeProperty else false

                val eventContextData = containerData.getValue(
                    customerEntity, "ContextData"
                ) as EntityData?
                if (eventContextData != null) {
                    // The type id is read only when the context data declares it; a value that is
                    // not an Int throws and lands in the handlers below.
                    if (eventContextData.isEntityValueFromDataCollection("CustomerTypeId", customerEntity))
                        CustomerTypeId = eventContextData.getValue(customerEntity, "CustomerTypeId") as Int?

                    if (eventContextData.isEntityValueFromDataCollection("DeleteProposal", customerEntity)) {
                        val deleteProposalProperty = eventContextData.getValue(customerEntity, "DeleteProposal")
                        // Example: Boolean true gives 1; false, null or a non-Boolean value gives
                        // 0.
                        DeleteProposal = if ((deleteProposalProperty as? Boolean) == true) 1 else 0
                    }
                }
            } else {
                if (savedInstanceState != null) {
                    // The other keys are restored only when the choose-mode key exists, which
                    // onSaveInstanceState always writes; the type id and delete proposal are
                    // written only when non-null, so their absence leaves the fields null.
                    if (savedInstanceState.containsKey(KEY_CHOOSE_CUSTOMER_MODE)) {
                        chooseCustomerMode = savedInstanceState.getBoolean(KEY_CHOOSE_CUSTOMER_MODE)

                        if (savedInstanceState.containsKey(KEY_CUSTOMER_TYPE_ID))
                            CustomerTypeId = savedInstanceState.getInt(
                                KEY_CUSTOMER_TYPE_ID
                            )

                        if (savedInstanceState.containsKey(KEY_DELETE_PROPOSAL))
                            DeleteProposal = savedInstanceState.getInt(
                                KEY_DELETE_PROPOSAL
                            )
                    }
                }
            }
        } catch (e: LibraryException) {
            // Errors while reading the startup arguments are logged and handled, but onCreate
            // carries on with default values so the list still loads.
            Logger.logMessage(
                Logger.LogType.Error, "CustomerListActivity/OnCreate/EntityData... " + e.message
            )
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            Logger.logMessage(
                Logger.LogType.Error, "CustomerListActivity/OnCreate/EntityData... " + e.message
            )
            ExceptionHandler.handleException(e)
        }

        // The empty view is added as extra content over the main layout, so it can cover the list
        // when there are no customers.
        createEmptyView()
        setDisplayHomeAsUpEnabled(true)

        // Both drawers must exist before loadData, because initialize and createFilterPanel, which
        // run after the load, use them.
        slidingDrawerSearch = SlidingDrawer(this, null)
        slidingDrawerFilter = SlidingDrawer(this, null)

        val rlView = findViewById<FrameLayout>(R.id.productsFrameLayout)!!
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Index 0 places the filter drawer beneath later children; displayIndex brings it to the
        // front once the index panel is added.
        rlView.addView(slidingDrawerFilter, 0, lp)

        // Looked up lazily; showSearchView repeats the same lookup in case it runs first.
        if (hideLayout == null)
            hideLayout = findViewById<View>(R.id.emptyLayout) as LinearLayout

        hideLayout!!.addView(slidingDrawerSearch)

        /*
        Add padding for IndexPanel
         */
        if (_appConfig.getValue("UseIndexPanelOnDocumentPositions", false)) {
            // Right padding equal to the index panel width keeps drawer content clear of the panel
            // on the right edge when the index panel option is on.
            slidingDrawerSearch.setPadding(0, 0, IndexPanel.IndexPanelWidth, 0)
            slidingDrawerFilter.setPadding(0, 0, IndexPanel.IndexPanelWidth, 0)
        }

        // Loading runs in the background; the list, adapter and filter panel are only built when
        // it completes.
        loadData()

        // The same listener serves both drawers, so closing either one reapplies filters and
        // repeats a non-empty search.
        slidingDrawerSearch.setOnSlidingDrawerListener(slidingDrawerListener)
        slidingDrawerFilter.setOnSlidingDrawerListener(slidingDrawerListener)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        val menuInflater = menuInflater
        // Items are set up at prepare time so their visibility follows the current choose mode and
        // selection state every time the menu is shown.
        menuInflater.inflate(R.menu.activity_customer_list, menu)

        // Choose mode hides add, both selection toggles and scheduling; sort, search and filter
        // stay available.
        if (chooseCustomerMode) {
            menu.findItem(R.id.menu_add).isVisible = false
            menu.findItem(R.id.menu_selection_mode_on).isVisible = false
            menu.findItem(R.id.menu_selection_mode_off).isVisible = false
            menu.findItem(R.id.menu_schedule_visits).isVisible = false
        } else {
            menu.findItem(R.id.menu_schedule_visits).isVisible = true

            when {
                // Exactly one selection toggle is visible, the one that switches to the opposite
                // state.
                isMultiSelectionMode() -> {
                    menu.findItem(R.id.menu_selection_mode_off).isVisible = true
                    menu.findItem(R.id.menu_selection_mode_on).isVisible = false
                }
                else -> {
                    menu.findItem(R.id.menu_selection_mode_off).isVisible = false
                    menu.findItem(R.id.menu_selection_mode_on).isVisible = true
                }
            }

            val mitemAdd: MenuItem = menu.findItem(R.id.menu_add)
            mitemAdd.isVisible = true
            mitemAdd.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // The drawable is mutated before tinting so the white tint stays on this instance;
            // requireNotNull throws if the icon cannot be loaded.
            val icon = BinaryService.getInstance().setTint(
                requireNotNull(
                    ResourcesCompat.getDrawable(
                        resources, R.drawable.ico_add_circle, null
                    )
                ).mutate(), Color.WHITE
            )
            mitemAdd.icon = icon
        }

        return true
    }

    /**
     * Menu items click events handler.
     * @param item Clicked menu item.
     * @return Always true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any exception from a handler goes to ExceptionHandler; the method returns true for every
        // item, including those passed to super.
        try {
            when (item.itemId) {
                R.id.menu_add -> onAddCustomerRequested()
                R.id.menu_selection_mode_on -> onSelectionModeRequested(true)
                R.id.menu_selection_mode_off -> onSelectionModeRequested(false)
                R.id.menu_sort -> onSortRequested()
                R.id.menu_search -> onSearchRequested()
                R.id.menu_filter -> onFilterRequested()
                R.id.menu_schedule_visits -> onScheduleVisitsRequested()
                else -> super.onOptionsItemSelected(item)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        return true
    }

    /** Gets data to initialize activity. */
    private fun loadData() {
        // Skips loading entirely when isTaskCanDoWork reports false.
        if (!isTaskCanDoWork())
            return

        // A new single-thread executor is built for each load, with the loading message and
        // progress style 1; the first block does the loading and the second block builds the
        // screen.
        val executor = CustomExecutorService(
            Executors.newSingleThreadExecutor(),
            this,
            resources.getString(R.string.loadingCustomers),
            1,
            null
        )

        executor.execute({
            // The repository is narrowed by CustomerTypeId and DeleteProposal; the result is
            // copied into a mutable list so onActivityResult can append to it.
            customerList = CustomerRepository(
                CustomerTypeId,
                DeleteProposal
            ).getData().toMutableList()

            // prepare for client-side filtering
            try {
                // One map of contacts per customer id feeds contact-person searches and filters;
                // on failure an empty map is stored so the specifications still receive a map.
                _customerContactsCache = CustomerContactRepository(null).allCustomerContactsMap
            } catch (e: Exception) {
                _customerContactsCache = HashMap()
            }
        }, {
            try {
                // initialize errors go to the handler, and an error inside the handler itself is
                // swallowed so nothing escapes the completion block.
                initialize()
            } catch (e: Exception) {
                try {
                    ExceptionHandler.handleException(e)
                } catch (ignored: Exception) {
                }
            }
        })

        // The wrapper is shut down right after its single task is handed over; each load uses its
        // own executor.
        executor.shutdown()
    }

    /**
     * Sorts the adapter's data in the background and refreshes the list afterwards; progressStyle
     * is 1 after loading, filtering, resuming and empty searches, and 0 after a pattern search.
     */
    protected fun sortData(progressStyle: Int) {
        if (!isTaskCanDoWork())
            return

        val executor = CustomExecutorService(
            Executors.newSingleThreadExecutor(),
            this,
            resources.getString(R.string.loadingCustomers),
            progressStyle,
            null
        )

        executor.execute({
            // A field id with no branch, such as SORT_UNDEFINE, leaves the order unchanged and
            // only the refresh below runs.
            when (sortFieldId) {
                CustomerSortFields.SORT_CUSTOMER_NAME -> adapter!!.sortByName(sortAsc)
                CustomerSortFields.SORT_CUSTOMER_CITY -> adapter!!.sortByCity(sortAsc)
                CustomerSortFields.SORT_CUSTOMER_ADDRESS -> adapter!!.sortByAddress(sortAsc)
                CustomerSortFields.SORT_CUSTOMER_NIP -> adapter!!.sortByNIP(sortAsc)
                CustomerSortFields.SORT_CUSTOMER_PESEL -> adapter!!.sortByPESEL(sortAsc)
                CustomerSortFields.SORT_CUSTOMER_DistinguishFeature -> adapter!!.sortByDistinguishFeature(sortAsc)
                CustomerSortFields.SORT_CUSTOMER_SYSTEMID -> adapter!!.sortBySystemId(sortAsc)
            }
        }, {
            try {
                adapter!!.notifyDataSetChanged()
                // After a customer is added, the list scrolls once to that customer's position,
                // then the id is cleared so later sorts do not scroll again; failures here, such
                // as before listView is set, are ignored.
                if (newCreatedCustomerId != null) {
                    listView.smoothScrollToPositionFromTop(
                        adapter!!.getPosition(newCreatedCustomerId!!), 1, 350
                    )
                    newCreatedCustomerId = null
                }
            } catch (ignored: Exception) {
            }
        })

        executor.shutdown()
    }

    private fun createEmptyView() {
        // Top and bottom padding of 15 units, scaled by DisplayMeasure for the screen.
        val elevationMargin = DisplayMeasure.getInstance().scalePixelLength(15)
        emptyView = EmptyView(this)
        emptyView.setPadding(0, elevationMargin, 0, elevationMargin)
        emptyView.visibility = View.GONE

        // Fills the whole content area with weight 1 so the empty message covers the list area
        // when shown.
        addContentView(
            emptyView,
            TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT, 1.0f)
        )
    }

    private fun showEmptyViewIfNoItem() {
        // A null adapter counts as zero items, so the empty view is shown when nothing has been
        // loaded.
        emptyView.visibility = if ((if (adapter == null) 0 else adapter!!.count) == 0) View.VISIBLE else View.GONE
    }

    /**
     * Starts list loading, initializes and assigns custom list adapter and creates index panel.
     */
    @Throws(LibraryException::class, Exception::class)
    protected fun initialize() {
        // Runs after the background load: binds the adapter, wires item clicks, builds the filter
        // panel once, attaches the index panel and sorts by name ascending.
        val activity = this@CustomerListActivity
        listView = findViewById(R.id.listViewProducts)!!
        listView.isClickable = true
        // The list always reserves the index panel width on the right, unlike the drawers, which
        // do so only under the configuration flag.
        listView.setPadding(0, 0, IndexPanel.IndexPanelWidth, 0)
        adapter = CustomerListAdapter(activity, customerList)
        listView.adapter = adapter

        // Click precedence: an open search drawer is closed and the click consumed, then an open
        // filter drawer likewise; otherwise choose mode returns the customer, normal mode opens
        // its card and multi-selection toggles the item.
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                try {
                    if (slidingDrawerSearch.isOpen) {
                        slidingDrawerSearch.setOpen(false, false)
                        return@OnItemClickListener
                    }

                    if (slidingDrawerFilter.isOpen) {
                        // The filter drawer is closed with the second argument true while the
                        // search drawer above uses false.
                        slidingDrawerFilter.setOpen(false, true)
                        return@OnItemClickListener
                    }

                    if (chooseCustomerMode) {
                        val customer = adapter!!.getItem(position) as Customer
                        val trainingIntent = Intent()

                        // The result holds CustomerId and Name and is set before any warning
                        // dialog, so the caller gets the same result whether or not a warning is
                        // shown.
                        trainingIntent.putExtra("CustomerId", customer.customerId)
                        trainingIntent.putExtra("Name", customer.name)

                        // result set
                        activity.setResult(RESULT_OK, trainingIntent)

                        // When the customer carries a non-empty warning to show, the activity
                        // finishes only after the dialog's OK button; otherwise it finishes at
                        // once.
                        if (customer.showWarning() && customer.warning?.isNotEmpty() == true) {
                            showMessageDialog(
                                resources.getString(R.string.WarningDialogTitle),
                                customer.warning,
                                object : OnClickListener {
                                    override fun onClick(view: View): Boolean {
                                        activity.finish()
                                        return true
                                    }
                                },
                                resources.getString(ZallaTia.Controls.R.string.OKButtonText),
                                R.drawable.ico_warning
                            )
                        } else {
                            finish()
                        }
                    } else if (!isMultiSelectionMode()) {
                        // Position indexes the adapter's current sorted and filtered items, so the
                        // tapped row is the customer opened.
                        showCustomerCard(adapter!!.getItem(position) as Customer)
                    } else {
                        adapter!!.selectItem(position)
                    }

                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }

        showEmptyViewIfNoItem()

        // The filter panel is built only once and only here, because it needs the loaded
        // customerList.
        if (filterView == null) createFilterPanel()

        setItemsCountText()
        // The index panel is added before the initial sort; the sort state is reset to name
        // ascending to match the dialog defaults.
        displayIndex(IndexPanel(activity, listView))
        sortFieldId = CustomerSortFields.SORT_CUSTOMER_NAME
        sortAsc = true

        // An empty list skips sorting, so no progress indicator appears.
        if (adapter!!.count > 0) sortData(1)
    }

    /**
     * Inserts IndexPanel layout into main activity layout.
     * @param indexLayout Index Panel layout object
     */
    protected fun displayIndex(indexLayout: LinearLayout) {
        // Fixed width, full height and aligned to the end edge, so the panel sits over the right
        // strip that the list padding leaves free.
        val params = FrameLayout.LayoutParams(IndexPanel.IndexPanelWidth, FrameLayout.LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.END
        indexLayout.layoutParams = params

        indexLayout.setBackgroundColor(Color.rgb(242, 243, 244))
        indexLayout.gravity = Gravity.CENTER_HORIZONTAL
        indexLayout.orientation = LinearLayout.VERTICAL
        indexLayout.setOnClickListener(null)

        val rlView = findViewById<FrameLayout>(R.id.productsFrameLayout)!!
        // Clipping is turned off so the panel's children may draw outside its bounds.
        rlView.clipChildren = false
        rlView.addView(indexLayout)

        // The index panel is added last, so both drawers are brought back to the front to overlay
        // it.
        slidingDrawerSearch.bringToFront()
        slidingDrawerFilter.bringToFront()
    }

    /** Updates subtitle to show actual item count after list is filtered. */
    protected fun setItemsCountText() {
        // Shows the number of items the adapter currently holds, that is, after search and
        // filters, for example "42".
        setSubtitle(adapter!!.count.toString() + "")
    }

    /**
     * Opens Customer card view based on passed customer data.
     * @param customerParam Customer data
     */
    private fun showCustomerCard(customerParam: Customer?) {
        // Reloads the customer entity by id; a null result means the customer no longer exists and
        // only a deleted-customer message is shown.
        if (customerParam != null) {
            val customer = pl.zallatia.android.wapromobile.entity.customer.Customer.find(customerParam.customerId)

            if (customer != null) {
                // A customer flagged to show a non-blank warning sees the trimmed text first, and
                // the card opens only after OK; otherwise the card opens directly.
                if (customer.isShowWarning != null && customer.isShowWarning == true && customer.warning != null && customer.warning!!.trim().isNotEmpty()) {
                    showMessageDialog(
                        resources.getString(R.string.WarningDialogTitle),  // title
                        customer.warning!!.trim(),  // content
                        object : OnClickListener {
                            override fun onClick(view: View): Boolean {
                                //wyświetla kartę klienta
                                showCustomerCard(customer)
                                return true
                            }
                        },
                        resources.getString(ZallaTia.Controls.R.string.OKButtonText),  // approve button
                        R.drawable.ico_warning
                    )// icon
                } else {
                    showCustomerCard(customer)
                }
            } else {
                showMessageDialog(
                    resources.getString(R.string.WarningDialogTitle),
                    resources.getString(R.string.customerDeletedMsg),
                    object : OnClickListener {
                        // The deleted-customer dialog only closes; nothing else happens.
                        override fun onClick(view: View): Boolean = true
                    },
                    resources.getString(ZallaTia.Controls.R.string.OKButtonText),
                    R.drawable.ico_warning
                )
            }
        }
    }

    /**
     * Opens Customer card view based on passed customer data.
     * @param customer Customer entity
     */
    private fun showCustomerCard(customer: pl.zallatia.android.wapromobile.entity.customer.Customer) {
        // Hands the customer to the card window through container data under the CustomerCard key,
        // marked as a review with its title and step counters 3 of 4, then starts it for a result
        // with EditCustomerRequestCode so onActivityResult refreshes that customer.
        val wapromobileApplication = application as WaproMobileApplication

        val data = EntityData()
        val customerEntity = Entity(EntityType.Customer.getValue())

        data.addEntityElement(customerEntity, customer)
        data.setValue(customerEntity, "IsReview", true)
        data.setValue(customerEntity, "Title", getString(R.string.CustomerReviewTitle))
        data.setValue(customerEntity, "StepsCount", 4)
        data.setValue(customerEntity, "CurrentStepIndex", 3)

        wapromobileApplication.addContainerData(
            WindowType.CustomerCard.value, data
        )

        wapromobileApplication.startActivityForResult(
            this, WindowType.CustomerCard, EditCustomerRequestCode
        )
    }

    /**
     * Click handler for add customer button in top panel.
     */
    private fun onAddCustomerRequested() {
        // Checks the right to add customers; when denied, outNotKey receives the text that is
        // shown as a toast instead of opening the edit window.
        val sredp = AccessDefinitionRepository(null)
        val outNotKey = StringBuffer()
        val accessControl = sredp.CheckAccessDefinition(
            AccessCode.KKontrahenci, AccessRange.KDodawanie, null, outNotKey
        )
        if (accessControl) {
            val application = application as WaproMobileApplication
            application.startActivityForResult(
                this, WindowType.CustomerEdit, CustomerListActivity.AddCustomerRequestCode
            )
        } else showToast(outNotKey.toString())
    }

    /**
     * Handles results of the customer add and customer card windows.
     * @param requestCode Code of returned window
     * @param resultCode Result of window
     * @param data Result of window
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Acts only on RESULT_OK, reading CustomerId from the CustomersList container data; an
        // unknown id or missing data changes nothing in the list.
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK)
            try {
                val wapromobileApplication = application as WaproMobileApplication
                val containerData = wapromobileApplication
                    .getContainerData(WindowType.CustomersList.value) as EntityData?

                if (containerData != null) {
                    val customerEntity = Entity(EntityType.Customer.value)
                    val customerId = containerData.getValue(customerEntity, "CustomerId") as Int?

                    if (customerId != null) {
                        val customerRepository = CustomerRepository(customerId)
                        val customer = customerRepository.getFirstOrDefault()

                        if (customer != null) {
                            when (requestCode) {
                                AddCustomerRequestCode -> {
                                    // An added customer is appended to the full list and the
                                    // adapter is updated; the id is kept so the sort run in
                                    // onResume scrolls to it.
                                    customerList.add(customer)
                                    adapter!!.updateCustomerList(customerList)

                                    newCreatedCustomerId = customerId

                                    setItemsCountText()
                                }
                                // An edited customer is replaced in the adapter; the count is
                                // unchanged so the subtitle is not updated.
                                EditCustomerRequestCode -> adapter!!.updateCustomerList(customer)
                            }
                        }
                    }
                }

                // refresh contacts part
                if (requestCode == EditCustomerRequestCode) {
                    // The cache is cleared before the background reload, so searches during the
                    // refresh fall back to an empty map instead of old contacts; the field is
                    // volatile so the new map is seen by the main thread.
                    _customerContactsCache = null

                    val executor = Executors.newSingleThreadExecutor()
                    executor.execute {
                        try {
                            _customerContactsCache = CustomerContactRepository(null).allCustomerContactsMap
                        } catch (e: Exception) {
                            _customerContactsCache = HashMap()
                        }
                    }

                    executor.shutdown()
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
    }

    override fun onResume() {
        super.onResume()

        // A pending new customer id triggers a sort whose completion step scrolls to that
        // customer.
        if (newCreatedCustomerId != null) sortData(1)

        // After 100 ms the options menu opens automatically when the configuration flag asks for
        // it.
        Handler().postDelayed({
            if (_appConfig.getValue("Open_ConsumerAndProduct_List_Options_Menu", false))
                openOptionsMenu()
        }, 100)
    }

    /**
     * Turns on and off multiple elements selection mode.
     * @param enable Multi selection enabled
     */
    private fun onSelectionModeRequested(enable: Boolean) {
        // The mode lives on the adapter; isMultiSelectionMode reads it back for the menu toggles
        // and item clicks.
        adapter!!.isMultiSelectionMode = enable
    }

    /*
    Sorting
     */
    var _sortFieldMapping = "Name"

    /**
     * Together with _sortFieldMapping it preselects the dialog each time it opens; both start as
     * Name ascending, matching initialize.
     */
    var _sortDirection = SortDirection.Ascending

    /** Opens sorting view. */
    fun onSortRequested() {

        try {
            // The dialog is built once from the CustomerList column definitions and reused on
            // later requests.
            if (sortDialog == null) {
                val columnsDataFactory = ColumnsDataFactory()
                columnsDataFactory.createColumnsData(RepositoryType.CustomerList)
                val columnsData: ColumnsData = columnsDataFactory.columnsData!!

                sortDialog = SortDialog(
                    this,
                    ArrayList(columnsData.columnColumnInfoList)
                )
                sortDialog!!.setOnClickListener(_sortDialogClose)
            }

            val parameters = SortParameters(
                _sortFieldMapping, _sortDirection
            )
            sortDialog!!.show(parameters)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private val _sortDialogClose: OnClickListener = object : OnClickListener {
        // Reads the chosen direction and column from the dialog, maps the column to a sort id,
        // closes the dialog and reruns the search so the current pattern and the new order both
        // apply.
        override fun onClick(view: View): Boolean {
            try {
                _sortDirection = sortDialog!!.direction
                sortAsc = sortDialog!!.direction === SortDirection.Ascending
                _sortFieldMapping = sortDialog!!.sortMapping

                // With the index panel option on, sorting by anything but Name shows two
                // informational toasts.
                if (_appConfig.getValue(
                        "UseIndexPanelOnDocumentPositions", false
                    ) && _sortFieldMapping != "Name"
                ) {
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.FirstSideBarInfo),
                        Toast.LENGTH_LONG
                    ).show()
                    Toast.makeText(
                        applicationContext,
                        resources.getString(R.string.SecondSideBarInfo),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // An unrecognised column maps to SORT_UNDEFINE, so sortData reorders nothing.
                when (_sortFieldMapping) {
                    "Name" -> sortFieldId = CustomerSortFields.SORT_CUSTOMER_NAME
                    "City" -> sortFieldId = CustomerSortFields.SORT_CUSTOMER_CITY
                    "Address" -> sortFieldId = CustomerSortFields.SORT_CUSTOMER_ADDRESS
                    "NIP" -> sortFieldId = CustomerSortFields.SORT_CUSTOMER_NIP
                    "PESEL" -> sortFieldId = CustomerSortFields.SORT_CUSTOMER_PESEL
                    "DistinguishFeature" -> sortFieldId = CustomerSortFields.SORT_CUSTOMER_DistinguishFeature
                    "SystemId" -> sortFieldId = CustomerSortFields.SORT_CUSTOMER_SYSTEMID
                    else -> sortFieldId = CustomerSortFields.SORT_UNDEFINE
                }

                sortDialog!!.cancel()
                search()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            return true
        }
    }

    /**
     * Created lazily by onSortRequested.
     */
    var sortDialog: SortDialog? = null

    /*
    Search
     */
    protected fun search() {
        // A missing search view counts as empty text; empty text only re-sorts with the current
        // specification, otherwise the pattern search runs.
        val search = searchView?.text ?: ""

        search.let {
            if (it.isNotEmpty()) search(it)
            else {
                sortData(1)
            }
        }
    }

    protected fun search(pattern: String) {
        // A customer passes when any one of the ten specifications accepts the pattern; the
        // contact-person check uses the cached map, or an empty one while the cache is null.
        val contactsCustomersMap = _customerContactsCache ?: HashMap<Int, List<CustomerContact>>()

        val spec = CustomerNameSpecification(pattern)
            .or(
                CustomerSystemIdSpecification(pattern)
            ).or(
                CustomerCitySpecification(pattern)
            ).or(
                CustomerAddressSpecification(pattern)
            ).or(
                CustomerNIPSpecification(pattern)
            ).or(
                CustomerPESELSpecification(pattern)
            ).or(
                CustomerDistinguishFeatureSpecification(pattern)
            ).or(
                CustomerContactPersonSpecification(pattern, contactsCustomersMap)
            ).or(
                CustomerPhoneSpecification(pattern)
            ).or(
                CustomerEmailSpecification(pattern)
            )

        var currentSpec: Specification<Customer>? = spec
        // The last filter-panel specification is combined with AND, so a search only narrows the
        // filtered set; for example a city filter plus the pattern "abc" keeps customers from that
        // city that match "abc" in some field.
        val specTemporary = adapter!!.specTemporary
        if (specTemporary != null) {
            currentSpec = BoolOperations.addSpecification(specTemporary, currentSpec!!, BoolOperations.BoolOperation.AND)
        }

        adapter!!.setSpecification(currentSpec)
        setItemsCountText()
        // Pattern searches sort with progress style 0.
        sortData(0)
    }

    override fun onSearchRequested(): Boolean {
        try {
            // The filter drawer is closed first; an error there is rethrown unchecked instead of
            // going to ExceptionHandler.
            slidingDrawerFilter.setOpen(false, true)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

        if (null == searchView) createQuickSearchView()

        // The request toggles the panel: shown hides it, hidden shows it.
        if (!searchView!!.isShown) showSearchView(true) else showSearchView(false)

        return true
    }

    /**Creates search view. */
    private fun createQuickSearchView() {
        // Each search event runs a pattern search directly, and the cancel button only hides the
        // panel without clearing its text.
        searchView = QuickSearchView(this).apply {

            setOnSearchListener(object : OnSearchListener {
                override fun onSearch(text: String) {
                    this@CustomerListActivity.search(text)
                }
            })
            setCancelButtonOnClickListener { showSearchView(false) }
        }
        slidingDrawerSearch.setSearchPanelView(searchView!!)
    }

    /**
     * Opens/ closes search view.
     * @param show Opens search view if true
     */
    protected fun showSearchView(show: Boolean) {
        try {
            // The panel's visibility follows show, while hideLayout's height is set to the drawer
            // handle height plus 15 in both cases, for example 40 becomes 55.
            slidingDrawerSearch.setSearchPanelVisibility(if (show) View.VISIBLE else View.GONE)
            if (hideLayout == null)
                hideLayout = findViewById<View>(R.id.emptyLayout) as LinearLayout

            val margin = slidingDrawerSearch.handlerHeight + 15

            hideLayout!!
                .layoutParams = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, margin)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /*
    Schedule check in to customer
     */
    var _dateSetListener = DatePickerDialog.OnDateSetListener { view, year, month, day ->
        _routeCalendar = createRouteDate(year, month, day)
        // The chosen day is stored at midnight; the time picker opens in 24-hour mode at the hour
        // and minute that RouteDetail.getNextVisitDate gives for that day, and its negative button
        // has no listener.
        try {
            val detail = RouteDetail()
            // A copy of the date is passed so _routeCalendar's own Date object is not handed to
            // getNextVisitDate.
            val nextVisitDate = detail.getNextVisitDate(_routeCalendar.time.clone() as Date)
            val hour = nextVisitDate.hours
            val minute = nextVisitDate.minutes
            val timePickerDialog = TimePickerDialog(
                this@CustomerListActivity,
                _timeSetListener,
                hour,
                minute,
                true
            )
            timePickerDialog.setButton(
                DialogInterface.BUTTON_POSITIVE,
                resources.getString(R.string.startFrom),
                timePickerDialog
            )
            timePickerDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE,
                resources.getString(R.string.Anuluj),
                null as DialogInterface.OnClickListener?
            )
            timePickerDialog.show()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }
    /**
     * Set by the date listener and read by the time listener and createVisitsForCustomers; the
     * date dialog always opens the time dialog, so the date is set before the time is.
     */
    private lateinit var _routeCalendar: GregorianCalendar
    /**
     * Holds only the hour and minute picked in the time dialog; the seconds are 0.
     */
    private lateinit var _plannedTime: Time
    /**
     * After the time is chosen, visits go to the checked customers in multi-selection mode, or to
     * every filtered customer otherwise.
     */
    private val _timeSetListener =
        TimePickerDialog.OnTimeSetListener { timePicker, hours, minutes ->
            _plannedTime = Time(hours, minutes, 0)
            try {
                if (isMultiSelectionMode())
                    createVisitForCheckedCustomers()
                else
                    createVisitForFilterCustomers()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

    /**
     * Handles schedule visits click event, opens calendar view.
     */
    private fun onScheduleVisitsRequested() {
        // The date picker opens at today's year, month and day.
        val cal = GregorianCalendar()
        cal.time = Date()
        val year = cal[GregorianCalendar.YEAR]
        val month = cal[GregorianCalendar.MONTH]
        val day = cal[GregorianCalendar.DAY_OF_MONTH]
        val da = DatePickerDialog(this, _dateSetListener, year, month, day)
        da.setButton(
            DialogInterface.BUTTON_POSITIVE,
            resources.getString(R.string.startFrom),
            da
        )
        da.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            resources.getString(R.string.Anuluj),
            null as DialogInterface.OnClickListener?
        )
        da.show()
    }

    /**
     * Starts from the current time and overwrites the date, then zeroes every time field so the
     * result is midnight of the chosen day; month is zero-based, as DatePickerDialog supplies it.
     */
    private fun createRouteDate(year: Int, month: Int, day: Int): GregorianCalendar {
        val cal = GregorianCalendar()
        cal[GregorianCalendar.YEAR] = year
        cal[GregorianCalendar.MONTH] = month
        cal[GregorianCalendar.DAY_OF_MONTH] = day

        cal[GregorianCalendar.HOUR_OF_DAY] = 0
        cal[GregorianCalendar.HOUR] = 0
        cal[GregorianCalendar.MINUTE] = 0
        cal[GregorianCalendar.SECOND] = 0
        cal[GregorianCalendar.MILLISECOND] = 0
        cal[GregorianCalendar.AM_PM] = 0
        return cal
    }

    /**
     * Applies the planned hour and minute to a copy of routeDate when Cloner gives one, and
     * returns the later of that time and the next visit date; for example planned 08:00 with a
     * next visit at 10:30 gives 10:30.
     */
    private fun generateHourPlan(routeDate: Date): Date {
        var currentRouteDate = routeDate
        val clonedRouteDate = Cloner.clone(routeDate)
        if (clonedRouteDate != null) currentRouteDate = clonedRouteDate

        currentRouteDate.hours = _plannedTime.hours
        currentRouteDate.minutes = _plannedTime.minutes
        currentRouteDate.seconds = 0

        val detail = RouteDetail()
        val nextVisitDate = detail.getNextVisitDate(Cloner.clone(_routeCalendar.time) ?: Date())

        return when {
            currentRouteDate.time < nextVisitDate.time -> nextVisitDate
            else -> currentRouteDate
        }
    }


    /**
     * Gets multiple selection mode state.
     * @return Returns if multiple selection is enabled
     */
    private fun isMultiSelectionMode(): Boolean {
        // Reports false before the adapter exists.
        return adapter?.isMultiSelectionMode ?: false
    }

    /**
     * Click handler for schedule visits button click.
     */
    private fun createVisitForCheckedCustomers() {
        // An empty selection shows a message; otherwise the user confirms a message built around
        // the selection count, and Yes creates the visits.
        val selectedItems = adapter!!.selectedItems

        if (selectedItems.size == 0) {
            showMessageDialog(
                resources.getString(R.string.AttensionDialogTitle),
                resources.getString(R.string.CNotChoosed),
                null,
                WaproDictionary.BackButtonText,
                null
            )
        } else {
            val messageBuilder = StringBuilder()

            messageBuilder.append(resources.getString(R.string.creteVisitMsg))
            messageBuilder.append(selectedItems.size)
            messageBuilder.append(resources.getString(R.string.creteVisitMsg2))

            showMessageDialog(
                resources.getString(R.string.AttensionDialogTitle),
                messageBuilder.toString(),
                object : OnClickListener {
                    override fun onClick(view: View): Boolean {
                        createVisitsForCustomers(selectedItems)
                        return true
                    }
                },
                resources.getString(R.string.TAK),
                null,
                resources.getString(R.string.NIE),
                null
            )
        }
    }

    /**
     * Creates visit to filtered customers.
     */
    private fun createVisitForFilterCustomers() {
        // Uses the adapter's current filtered items; an empty result shows the no-customers
        // message.
        val filterItems = adapter!!.getFilteredItems()

        if (filterItems.size == 0) {
            showMessageDialog(
                resources.getString(R.string.AttensionDialogTitle),
                resources.getString(R.string.NoCustomers),
                null,
                resources.getString(R.string.BackButtonText),
                null
            )
        } else {
            val messageBuilder = StringBuilder()
            messageBuilder.append(resources.getString(R.string.creteVisitMsg))
            messageBuilder.append(filterItems.size)
            messageBuilder.append(resources.getString(R.string.creteVisitMsg3))

            showMessageDialog(
                resources.getString(R.string.AttensionDialogTitle),
                messageBuilder.toString(),

                object : OnClickListener {
                    override fun onClick(view: View): Boolean {
                        createVisitsForCustomers(filterItems)
                        return true
                    }
                },

                resources.getString(R.string.TAK),
                null,
                resources.getString(R.string.NIE),
                null
            )
        }
    }

    /**
     * Creates visit to list of passed customers.
     * @param items List of customers
     */
    private fun createVisitsForCustomers(items: Iterable<Customer>) {
        // ustawiamy wybraną godzinę
        val cal = _routeCalendar.clone() as Calendar
        // Visits start at the chosen day and time, and each new detail moves the clock by
        // RoutePlanHourIncrement minutes, 15 by default; for example 09:00 with three new
        // customers gives 09:00, 09:15 and 09:30.
        cal[Calendar.HOUR_OF_DAY] = _plannedTime.hours
        cal[Calendar.MINUTE] = _plannedTime.minutes
        cal[Calendar.SECOND] = 0
        cal[Calendar.MILLISECOND] = 0

        // The route for the starting time is looked up before the loop so the first customer may
        // reuse it.
        var route =
            Route.find(cal.time)
        val routesList: MutableList<Route> =
            ArrayList()
        val routeDetailsList: MutableList<RouteDetail> =
            ArrayList()
        // Default increment is 15 minutes when the parameter is not set.
        val minPlanDelta = ParameterManager.getInteger(
            ParameterType.RoutePlanHourIncrement,
            15
        )

        try {
            for (model in items) {
                val c = Calendar.getInstance()
                if (null != route) c.setTime(route.routeDate)
                // The route is looked up again when there is none or the clock has crossed into
                // another day or year, since the increments can pass midnight, for example 23:50
                // plus 15 gives 00:05.
                if (null == route || (c.get(Calendar.DAY_OF_YEAR) != cal.get(Calendar.DAY_OF_YEAR) || c.get(
                        Calendar.YEAR
                    ) != cal.get(Calendar.YEAR))
                ) {
                    route = Route.find(cal.time)
                    if (route == null) {
                        // Routes obtained here, after Route.find returned null, are collected for
                        // the bulk save; routes found by Route.find are not.
                        route =
                            RouteDetail.findRoute(cal.time, true)
                        if (route != null) routesList.add(route)
                    }
                }
                val detailToCheck: RouteDetail? =
                    RouteDetail.find(if (route != null) route.routeId else null, model.customerId)
                // A customer who already has a detail on this route is skipped and does not use up
                // a time slot.
                if (detailToCheck == null) {
                    val detail = RouteDetail()
                    detail.setHourPlan(cal.time)
                    detail.customerId = model.customerId
                    detail.setRouteKindId(model.routeKindId)
                    detail.setRoute(route)
                    // The customer's default contact is looked up per customer; the cast yields
                    // null when the query returns no value.
                    detail.contactId = DatabaseQueryHelper.ExecuteScalar(
                        "SELECT ContactId FROM dbo_CustomerContact WHERE IsDefault=1 AND CustomerId=" + model.customerId
                    ) as Int?
                    routeDetailsList.add(detail)
                    cal.add(Calendar.MINUTE, minPlanDelta)
                }
            }
        } catch (e: Exception) {
            // Any error aborts the whole loop before anything is saved.
            throw RuntimeException(e)
        }

        // All new routes and details are saved together in one bulkPersist call on a background
        // thread; nothing runs when both lists are empty.
        if (!routesList.isEmpty() || !routeDetailsList.isEmpty()) {
            val persistExecutor = Executors.newSingleThreadExecutor()
            persistExecutor.execute {
                if (!routesList.isEmpty() || !routeDetailsList.isEmpty()) {
                    try {
                        RouteRepository(null).bulkPersist(routesList, routeDetailsList)
                    } catch (e: Exception) {
                        throw RuntimeException(e)
                    }
                }
            }
            persistExecutor.shutdown()
        }
    }

    /**
     * Handles filter button click.
     */
    private fun onFilterRequested() {
        // Opening the filter drawer also closes a visible search panel that holds no text.
        try {
            slidingDrawerFilter.setOpen(true, true)

            if (null != searchView)
                if (searchView!!.isShown)
                    if (searchView!!.text.isEmpty())
                        clearSearch()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * Clears search filter, also replaces search view layout with neutral layout.
     */
    private fun clearSearch() {
        if (searchView != null) {
            // Visibility is captured before clearing, and the panel is hidden only if it was
            // visible.
            val isShown = searchView!!.isShown
            searchView!!.clear()

            if (isShown) showSearchView(false)
        }
    }

    /** Creates customer filter panel. */
    private fun createFilterPanel() {
        // Every CustomerList column becomes a filter field, and the business combo filters are
        // added to the panel, which also receives the full customerList.
        val filters: MutableList<IColumnInfo> = ArrayList()

        val columnsDataFactory = ColumnsDataFactory()
        columnsDataFactory.createColumnsData(RepositoryType.CustomerList)
        val columnsData: ColumnsData? = columnsDataFactory.columnsData

        for (filter in columnsData!!.columnColumnInfoList) filters.add(filter)

        try {
            val businessFilters = prepareBusinessFilters()

            filterView = SimpleCustomerFilterView(
                this@CustomerListActivity,
                filters,
                customerList,
                slidingDrawerFilter,
                businessFilters as List<IControl>
            )
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        slidingDrawerFilter.addContentView(filterView!!)
    }

    /**
     * Defaults to enabled when the parameter is missing or cannot be read.
     */
    private fun isLoyaltyProgramEnabled(): Boolean {
        var loyaltyProgramEnabled = true
        try {
            loyaltyProgramEnabled = ParameterManager.getBoolean(ParameterType.LoyaltyProgramEnabled, true)
        } catch (ignored: Exception) {
        }

        return loyaltyProgramEnabled
    }

    /**
     * Defaults to not allowed when the access check throws; no buffer is passed, so no denial text
     * is collected.
     */
    private fun isLoyaltyProgramReadAllowed(): Boolean {
        var loyaltyReadAllowed = false
        try {
            val accessDefinitionRepository = AccessDefinitionRepository(null)
            val accessControl = accessDefinitionRepository.CheckAccessDefinition(
                AccessCode.KLoyaltyProgram, AccessRange.KOdczyt, null,
                null as StringBuffer?
            )
            loyaltyReadAllowed = accessControl
        } catch (ignored: Exception) {
        }

        return loyaltyReadAllowed
    }

    /**
     * Creates business filters.
     * @return List of business filters
     */
    private fun prepareBusinessFilters(): ArrayList<IControl> {
        // Builds the classification, type and group combos in that order, plus the loyalty combo
        // only when the loyalty program is enabled and readable; each combo's last argument is the
        // key filterDataSource matches.
        val filters: ArrayList<IControl> = ArrayList()
        try {
            // category 1 filter
            var labelText = resources.getString(R.string.classification)
            _customerClassificationFilter = BusinessFilterFactory
                .createComboFilter(
                    this@CustomerListActivity,
                    RepositoryType.CustomerClassificationList,
                    labelText,
                    "Name",
                    "ClassificationId"
                )
            filters.add(_customerClassificationFilter!!)

            // type filter
            labelText = resources.getString(R.string.custType)
            _customerTypeFilter = BusinessFilterFactory
                .createCustomerTypeFilter(
                    this@CustomerListActivity,
                    labelText,
                    "Name",
                    "CustomerTypeId"
                )
            filters.add(_customerTypeFilter!!)

            // category 2 filter
            labelText = resources.getString(R.string.PriceGr)
            _customerGroupFilter = BusinessFilterFactory
                .createComboFilter(
                    this@CustomerListActivity,
                    RepositoryType.CustomerGroupList,
                    labelText,
                    "Name",
                    "GroupId"
                )
            filters.add(_customerGroupFilter!!)

            // advanced filter, appears only when loyalty program is enabled and readable
            if (isLoyaltyProgramEnabled() && isLoyaltyProgramReadAllowed()) {
                labelText = resources.getString(R.string.LoyaltyFilterLabel)
                _customerLoyaltyFilter =
                    BusinessFilterFactory.createCustomerLoyaltyFilter(this@CustomerListActivity, labelText, "Name", "LoyaltyFilter")

                filters.add((_customerLoyaltyFilter)!!)
            }
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        // For each combo, a selected object becomes a Contains entry stored under the combo's
        // value mapping, and no selection passes null for that mapping; the loyalty combo is
        // handled only if it was created.
        onApplyFilter = object : OnApplyFilter {
            override fun applyFilter() {
                val classificationManager = _customerClassificationFilter!!.manager
                val classificationObject = classificationManager.selectedObject
                val classificationFilterMap = if (classificationObject != null) {
                    val filterValue: MutableMap<FilterOperation, FilterValue> = HashMap()
                    filterValue[FilterOperation.Contains] = FilterValue(classificationObject)
                    filterValue
                } else null

                filterView!!.addOrUpdateBusinesFilterMap(
                    classificationManager.valueMapping,
                    classificationFilterMap
                )

                val typeManager = _customerTypeFilter!!.manager
                val typeObject = typeManager.selectedObject
                val typeFilterMap = if (typeObject != null) {
                    val filterValue: MutableMap<FilterOperation, FilterValue> = HashMap()
                    filterValue[FilterOperation.Contains] = FilterValue(typeObject)
                    filterValue
                } else null

                filterView!!.addOrUpdateBusinesFilterMap(
                    typeManager.valueMapping,
                    typeFilterMap
                )

                val groupManager = _customerGroupFilter!!.manager
                val groupObject = groupManager.selectedObject
                val groupFilterMap = if (groupObject != null) {
                    val filterValue: MutableMap<FilterOperation, FilterValue> =
                        HashMap()
                    filterValue[FilterOperation.Contains] = FilterValue(groupObject)
                    filterValue
                } else null

                filterView!!.addOrUpdateBusinesFilterMap(
                    groupManager.valueMapping,
                    groupFilterMap
                )

                if (_customerLoyaltyFilter != null) {
                    val manager = _customerLoyaltyFilter!!.manager
                    val selectedObject = manager.selectedObject
                    val customerFilterMap = if (selectedObject != null) {
                        val filterValue: MutableMap<FilterOperation, FilterValue> =
                            HashMap()
                        filterValue[FilterOperation.Contains] = FilterValue(selectedObject)
                        filterValue
                    } else null

                    filterView!!.addOrUpdateBusinesFilterMap(
                        manager.valueMapping, customerFilterMap
                    )
                }
            }
        }

        return filters
    }

    /**
     * Gets filter info data and applies on list.
     */
    @Throws(Exception::class)
    fun applyFilters() {
        // Runs only when the plain or business filters changed; the business listener runs first
        // so the combo choices are in filterMap before filterDataSource reads it.
        if (filterView != null) {
            if (filterView!!.isFilterChanged || filterView!!.isBusinessFilterChanged) {
                if (filterView!!.isBusinessFilterChanged && onApplyFilter != null) {
                    onApplyFilter!!.applyFilter()
                }

                filterDataSource(filterView!!.filterMap)
                setItemsCountText()
            }
        }

        // The panel's views are removed after every call, whether or not anything changed.
        if (filterView != null) {
            filterView!!.removeAllViews()
        }
    }

    /**
     * Applies filter map on list.
     * @param filterMap Filter info data
     */
    @Throws(Exception::class)
    fun filterDataSource(filterMap: Map<String, Map<FilterOperation, FilterValue>>?) {
        // A null map throws a LibraryException with the msgSortNull text.
        if (filterMap == null)
            throw LibraryException(resources.getString(R.string.msgSortNull))

        var docPos: Specification<Customer>? = null
        var docSpec: Specification<Customer>? = null
        // Every condition is combined with AND except the City values, which are ORed together
        // first; the operation key is ignored and only its value is used, and unknown keys add
        // nothing. Example: City [A, B] and Name "x" gives (A or B) and "x".
        if (filterMap.size > 0) {
            for (filter in filterMap) {
                val key = filter.key
                for (filterOperation in filter.value) {
                    when (key) {
                        "Name" -> {
                            docPos = CustomerNameSpecification(
                                filterOperation.value.getValue() as String
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "NIP" -> {
                            docPos = CustomerNIPSpecification(
                                filterOperation.value.getValue() as String
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "PESEL" -> {
                            docPos = CustomerPESELSpecification(
                                filterOperation.value.getValue() as String
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "Address" -> {
                            docPos = CustomerAddressSpecification(
                                filterOperation.value.getValue() as String
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "DistinguishFeature" -> {
                            docPos =
                                CustomerDistinguishFeatureSpecification(
                                    filterOperation.value.getValue() as String
                                )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "City" -> {
                            // An empty city list leaves finalDocPos null, so no city condition is
                            // added.
                            var finalDocPos: Specification<Customer>? = null
                            for (str in filterOperation.value.getValue() as ArrayList<String>) {
                                docPos = CustomerCitySpecification(str)
                                finalDocPos = BoolOperations.addSpecification(
                                    finalDocPos, docPos, BoolOperations.BoolOperation.OR
                                )
                            }
                            if (finalDocPos != null)
                                docSpec = BoolOperations.addSpecification(
                                    docSpec, finalDocPos, BoolOperations.BoolOperation.AND
                                )
                        }
                        "CustomerTypeId" -> {
                            docPos = CustomerTypeIdSpecification(filterOperation.value.getValue() as Int)
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "LoyaltyFilter" -> {
                            docPos = CustomerLoyaltySpecification(filterOperation.value.getValue() as Int)
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "ContactPerson" -> {
                            // Uses the contacts cache, or an empty map while the cache is being
                            // rebuilt.
                            val contactsCustomersMap = _customerContactsCache ?: HashMap()
                            docPos = CustomerContactPersonSpecification(
                                filterOperation.value.getValue() as String,
                                contactsCustomersMap
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "ContactEmail" -> {
                            docPos = CustomerEmailSpecification(
                                filterOperation.value.getValue() as String
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "ContactPhone" -> {
                            docPos = CustomerPhoneSpecification(
                                filterOperation.value.getValue() as String
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "ClassificationId" -> {
                            docPos = CustomerClassificationIdSpecification(
                                filterOperation.value.getValue() as Int
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "GroupId" -> {
                            docPos = CustomerGroupIdSpecification(
                                filterOperation.value.getValue() as Int
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                        "SystemId" -> {
                            docPos = CustomerSystemIdSpecification(
                                filterOperation.value.getValue() as String
                            )
                            docSpec = BoolOperations.addSpecification(
                                docSpec, docPos, BoolOperations.BoolOperation.AND
                            )
                        }
                    }
                }
            }
        }

        // Apply filter
        adapter!!.specTemporary = docSpec
        // The result is kept as specTemporary for later searches and applied now; it replaces any
        // active search specification, which the drawer-close listener then reapplies when the
        // search text is not empty.
        adapter!!.setSpecification(docSpec)
        setItemsCountText()
        sortData(1)
    }

    /**
     * Applies filters when a drawer closes and prepares the filter view before it opens.
     */
    private val slidingDrawerListener: SlidingDrawer.OnSlidingDrawerListener =
        object : SlidingDrawer.OnSlidingDrawerListener {
            // Lets the filter panel prepare its views before the drawer opens.
            override fun onSlidingDrawerBeforeOpen(
                slidingDrawer: SlidingDrawer
            ) {
                if (filterView != null) {
                    filterView!!.onOpenView()
                }
            }

            override fun onSlidingDrawerOpened(slidingDrawer: SlidingDrawer) {
            }

            // Closing either drawer applies pending filters, then repeats a non-empty visible
            // search so it is combined with the new filter.
            override fun onSlidingDrawerClosed(slidingDrawer: SlidingDrawer) {
                applyFilters()

                if (searchView != null && searchView!!.isShown) {
                    if (searchView!!.text.isNotEmpty()) {
                        searchView!!.searchAgain()
                    }
                }
            }
        }

    /**
     * Choose mode is always saved, while the type id and delete proposal are saved only when set,
     * matching the checks in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(KEY_CHOOSE_CUSTOMER_MODE, chooseCustomerMode)

        if (null != CustomerTypeId)
            outState.putInt(KEY_CUSTOMER_TYPE_ID, CustomerTypeId!!)

        if (null != DeleteProposal)
            outState.putInt(KEY_DELETE_PROPOSAL, DeleteProposal!!)
    }

    companion object {
        private const val KEY_CHOOSE_CUSTOMER_MODE = "chooseCustomerMode"
        private const val KEY_CUSTOMER_TYPE_ID = "customerTypeId"
        private const val KEY_DELETE_PROPOSAL = "deleteProposal"

        /**
         * Request codes 201 for adding and 202 for the customer card let onActivityResult tell the
         * two results apart.
         */
        private const val AddCustomerRequestCode = 201
        private const val EditCustomerRequestCode =
            AddCustomerRequestCode + 1
    }
}
