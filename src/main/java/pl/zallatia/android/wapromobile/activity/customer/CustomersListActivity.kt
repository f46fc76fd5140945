/*
 * Lists customers with three combo filters and serves three jobs: returning a picked customer to
 * the caller, opening a customer card, and planning route visits. onCreate reads its mode and
 * optional context data from the application's container entry for this window, or from the saved
 * state when that entry is absent. It then builds the list, adds the filters, loads rows, sorts
 * them by Name and attaches an index panel. Planning visits runs as a chain: the date picker sets
 * _routeCalendar, the time picker then sets _plannedTime, and createVisitsForCustomers reads both.
 * So the date must be chosen before the time. _isDataChanged marks a return from the card or edit
 * screen, and onResume then refilters the list once.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.FilterOperation
import ZallaTia.Common.FilterValue
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Events.OnApplyFilter
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Data.DataRow

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import java.sql.Time
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilterFactory
import pl.zallatia.android.wapromobile.control.IndexPanel
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.utils.BinaryService
import pl.zallatia.android.wapromobile.utils.Cloner
import pl.zallatia.android.wapromobile.utils.DatabaseQueryHelper

@Deprecated(message = "legacy")
class CustomersListActivity : BaseListActivity() {

    /**
     * Midnight of the route day, set by _dateSetListener. createVisitsForCustomers moves it
     * forward one day each time a planned hour spills past the day, so after a run it can point
     * later than the picked date. Reading it before a date is picked throws, because it is
     * lateinit.
     */
    private lateinit var _routeCalendar: GregorianCalendar
    /**
     * Set by _timeSetListener just before visits are created. generateHourPlan copies its hours
     * and minutes.
     */
    private lateinit var _plannedTime: Time
    /**
     * When true, a click returns the customer to the caller instead of opening the card, and the
     * options menu gets no add or planning items. It is kept across recreation by
     * onSaveInstanceState.
     */
    private var _chooseCustomerMode: Boolean = false
    /**
     * These three filters are assigned in prepareBusinessFilters. filterList dereferences them
     * with !!, so they must be set before any filtering.
     */
    private var _customerClassificationFilter: ComboBox? = null
    private var _customerTypeFilter: ComboBox? = null
    private var _customerGroupFilter: ComboBox? = null
    /**
     * Set after starting the card or edit screen and cleared in onResume, so the list reloads once
     * per return.
     */
    private var _isDataChanged: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setWindowTitle(resources.getString(R.string.customers))
        var listData: EntityData? = null
        try {
            // The container entry keyed by this window type takes precedence over saved state. If
            // the entry exists, it must hold a Boolean ChooseCustomerMode, because a null cannot
            // be cast to Boolean and only LibraryException is caught here.
            val containerData = (application as WaproMobileApplication).getContainerData(WindowType.CustomersList.value)

            if (containerData != null) {
                containerData as EntityData

                val customerEntity = Entity(EntityType.Customer.value)
                _chooseCustomerMode = containerData.getValue(customerEntity, "ChooseCustomerMode") as Boolean

                // Optional. When present it is passed to initializeList together with the column
                // definitions.
                listData = containerData.getValue(customerEntity, "ContextData") as EntityData?
            } else if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(KEY_CHOOSE_CUSTOMER_MODE)) {
                    _chooseCustomerMode = savedInstanceState.getBoolean(KEY_CHOOSE_CUSTOMER_MODE)
                }
            }
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        }

        val inflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.customers_list, null)
        setContentView(view)

        val mainLayout = findViewById<LinearLayout>(R.id.customerListMainLayout)
        // The list is built in code and added to the layout, filling it both ways. All later
        // filtering, selection and scrolling go through _listView.
        _listView = MultiRowList(this, BinaryService.getInstance(), ListType.Normal, false)
        val layoutParameters: ViewGroup.LayoutParams =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        _listView?.layoutParams=layoutParameters
        mainLayout.addView(_listView)

        _listView?.setOnItemClicked(_onItemClicked)

        try {
            // Multi-selection is enabled so that planning can work on checked rows instead of
            // every filtered row.
            enabledMultiSelection(true)
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        }

        // The filter combos are placed into the list and the apply-filter callback is hooked up
        // before rows are loaded.
        prepareBusinessFilters()
        val repositoryIdentityCols = RepositoryIdentity(RepositoryType.CustomerList.value)
        val columnsData = ColumnsDataFactory()
        columnsData.createColumnsData(RepositoryType.CustomerList)
        initializeList(repositoryIdentityCols, 1, columnsData.getColumnsData(), listData)

        // Rows start sorted by customer name, ascending.
        sort("Name", SortDirection.Ascending)

        val listView = _listView
        if (listView != null) {
            // The index panel is only attached when the list exists.
            val indexPanel = IndexPanel(this, listView)
            displayIndex(indexPanel)
        }
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before reloading. A failure during the reload therefore does not
        // cause a retry on every resume.
        if (_isDataChanged) {
            _isDataChanged = false
            try {
                // Reads a CustomerId from this window's container entry, if one is there. The id
                // is used to scroll to that customer after the reload.
                val containerData = (application as WaproMobileApplication).getContainerData(WindowType.CustomersList.value) as EntityData?

                var customerId: Int? = null
                if (containerData != null) {
                    val customerEntity = Entity(EntityType.Customer.value)
                    customerId = containerData.getValue(customerEntity, "CustomerId") as Int?
                }
                // Reapplies only the combo filters. Passing null adds no name filter.
                filterList(null)
                if (customerId != null) {
                    // A result of -1 means the customer is not among the loaded rows, so no scroll
                    // happens.
                    val itemId = getAddedRowItemId(customerId)
                    if (itemId > -1) {
                        _listView?.scrollToItemId(itemId)
                    }
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }

        val activity = this
        // Runs on every resume. After 100 ms the options menu opens, but only if the preference is
        // set; the default is false.
        Handler().postDelayed({
            if (Application.getInstance().application.appConfigurationPrefs.getValue("Open_ConsumerAndProduct_List_Options_Menu", false)) {
                activity.openOptionsMenu()
            }
        }, 100)
    }

    /**
     * Walks every row through fullIterator and keeps the first match. Once itemId is set, later
     * rows are skipped. Example: rows with CustomerId 5, 7 and 7, searching for 7, yield the
     * itemId of the second row. If nothing matches, the result stays -1.
     */
    private fun getAddedRowItemId(customerId: Int?): Int {
        var itemId = -1
        _listView?.dataSource?.dataRowCollection
                ?.fullIterator()?.forEach { row ->
                    if (itemId <= -1) {
                        val customerIdrow = row.getValueAsInt("CustomerId")
                        if (customerIdrow != null && customerIdrow == customerId) {
                            itemId = row.itemId
                        }
                    }
                }
        return itemId
    }

    /**
     * Builds the classification, customer type and price group combos, each with a label, a
     * display column and a key column, and adds them to the list. An exception is only handled, so
     * later filters may stay unassigned. Applying filters from the list re-runs filterList without
     * a name.
     */
    private fun prepareBusinessFilters() {
        try {
            val classificationLabelText = resources.getString(R.string.classification)
            val customerTypeLabelText = resources.getString(R.string.custType)
            val groupLabelText = resources.getString(R.string.PriceGr)

            _customerClassificationFilter = BusinessFilterFactory.createComboFilter(this, RepositoryType.CustomerClassificationList, classificationLabelText, "Name", "ClassificationId")
            _listView?.addControl(_customerClassificationFilter, ControlLayoutInfo(0, 2))
            _customerTypeFilter = BusinessFilterFactory.createCustomerTypeFilter(this, customerTypeLabelText, "Name", "CustomerTypeId")
            _listView?.addControl(_customerTypeFilter, ControlLayoutInfo(1, 2))
            _customerGroupFilter = BusinessFilterFactory.createComboFilter(this, RepositoryType.CustomerGroupList, groupLabelText, "Name", "GroupId")
            _listView?.addControl(_customerGroupFilter, ControlLayoutInfo(2, 2))

        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        _listView?.setOnApplyFilter(object : OnApplyFilter {
            override fun applyFilter() {
                filterList(null)
            }
        })
    }

    /**
     * The clicked index is not used; the first selected row is read instead. In choose mode, the
     * row's CustomerId and Name go back as RESULT_OK and the screen closes. A null CustomerId
     * throws at the !!. Outside choose mode, a click opens the card in single-selection mode and
     * only refreshes the adapter in multi-selection mode.
     */
    private val _onItemClicked = object : OnItemClicked {
        override fun itemClicked(index: Int) {
            if (_chooseCustomerMode) {
                val rows = _listView?.selectedItems ?: emptyList()
                if (rows.size > 0) {
                    val customerRow = rows[0]

                    val customerId = customerRow.getValueAsInt("CustomerId")
                    val customerName = customerRow.getValueAsString("Name")

                    val resultIntent = Intent()
                    resultIntent.putExtra("CustomerId", customerId!!)
                    resultIntent.putExtra("Name", customerName)

                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            } else {
                if (!isMultiSelectionMode) {
                    showCustomerCard()
                } else {
                    _listView?.refreshAdapter()
                }
            }
        }
    }

    /**
     * Loads the first selected customer, using id 0 when the row has none. Nothing happens if no
     * customer is found. When isShowWarning is true and the trimmed warning is not blank, a
     * warning dialog is shown first and the card opens from its OK button. Otherwise the card
     * opens directly.
     */
    private fun showCustomerCard() {
        val rows = _listView?.selectedItems ?: emptyList()
        if (rows.size > 0) {
            val customerRow = rows[0]

            val customerId = customerRow.getValueAsInt("CustomerId")
            val customer = Customer.find(customerId ?: 0)
            if (customer != null) {
                if (customer.isShowWarning != null && customer.isShowWarning!!
                        && customer.warning != null && customer.warning!!.trim().isNotEmpty()) {
                    val warning = customer.warning!!.trim()
                    if (warning.isNotEmpty()) {
                        this.showMessageDialog(WaproDictionary.WarningDialogTitle, warning,
                                object : OnClickListener {
                                    override fun onClick(v: View): Boolean {
                                        showCustomerCard(customer)
                                        return true
                                    }
                                }, resources.getString(R.string.OKButtonText), R.drawable.ico_warning)
                    }
                } else {
                    showCustomerCard(customer)
                }
            }
        }
    }

    /**
     * Builds a new container entry for the card screen. It holds the customer plus review mode, a
     * title, a step count of 4 and a current step index of 3. The entry is registered under the
     * CustomerCard window type, the same way onCreate reads this list's own entry. Setting
     * _isDataChanged makes the list reload when the user comes back.
     */
    private fun showCustomerCard(customer: Customer) {

        val application = application as WaproMobileApplication

        val containerData = EntityData()

        val customerEntity = Entity(EntityType.Customer.value)
        containerData.addEntityElement(customerEntity, customer)
        containerData.setValue(customerEntity, "IsReview", true)
        containerData.setValue(customerEntity, "Title", getString(R.string.CustomerReviewTitle))
        containerData.setValue(customerEntity, "StepsCount", 4)
        containerData.setValue(customerEntity, "CurrentStepIndex", 3)

        application.addContainerData(WindowType.CustomerCard.value, containerData)

        application.startActivity(WindowType.CustomerCard)
        _isDataChanged = true
    }

    /**
     * Items are changed only when the base class returns true. The method itself returns true
     * either way. In choose mode, item 1003 is removed only when the menu holds exactly 4 items.
     * Otherwise the add item and the planned-visit item are appended in group 1.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val result = super.onPrepareOptionsMenu(menu)
        if (result) {
            if (_chooseCustomerMode) {
                if (menu.size() == 4) {
                    menu.removeItem(1003)
                }
            } else {
                var item = menu.add(1, MenuCustomerAdd, 0, resources.getString(R.string.MenuCustomerAddLabel))
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
                // mutate gives this item its own drawable state, so the white tint does not change
                // other users of the same icon.
                item.icon = BinaryService.getInstance().setTint(ResourcesCompat.getDrawable(resources, R.drawable.ico_add_circle, null)!!.mutate(), Color.WHITE)
                item = menu.add(1, MenuPlannedVisit, 0, resources.getString(R.string.MenuPlannedVisitLabel))
                item.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_copy_move, null))
            }
        }
        return true
    }

    /**
     * Exceptions from adding or planning are handled here, and the selection is reported as not
     * consumed. Other ids go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                MenuCustomerAdd -> addCustomer()
                MenuPlannedVisit -> plannedVisit()
                else -> return super.onOptionsItemSelected(item)
            }
            return true
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            return false;
        }
    }

    /**
     * Opens the date picker on today's date. The dialog is its own positive-button listener, so
     * confirming passes the date to _dateSetListener. The negative button has no listener and only
     * closes the dialog.
     */
    private fun plannedVisit() {
        val calendar = GregorianCalendar()
        calendar.time = Date()

        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        val dialog = DatePickerDialog(this, _dateSetListener, year, month, day)
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.startFrom), dialog)
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.Anuluj), null as DialogInterface.OnClickListener?)
        dialog.show()
    }

    /**
     * Seconds are set to zero. With multi-selection on, visits are made for the checked rows;
     * otherwise they are made for every row that passes the current filter.
     */
    private val _timeSetListener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
        _plannedTime = Time(hourOfDay, minute, 0)
        try {
            if (isMultiSelectionMode) {
                createVisitForCheckedCustomers()
            } else {
                createVisitForFilterCustomers()
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Sets the day and clears every time field. HOUR_OF_DAY, HOUR and AM_PM are all set, so the
     * result is midnight whatever time the calendar was created at. The month is zero-based, as
     * DatePickerDialog delivers it.
     */
    private fun createRouteDate(year: Int, month: Int, day: Int): GregorianCalendar {
        val date = GregorianCalendar()
        date.set(Calendar.YEAR, year)
        date.set(Calendar.MONTH, month)
        date.set(Calendar.DAY_OF_MONTH, day)
        date.set(Calendar.HOUR_OF_DAY, 0)
        date.set(Calendar.HOUR, 0)
        date.set(Calendar.MINUTE, 0)
        date.set(Calendar.SECOND, 0)
        date.set(Calendar.MILLISECOND, 0)
        date.set(Calendar.AM_PM, Calendar.AM)

        return date
    }

    /**
     * Stores the chosen day as midnight. It then asks RouteDetail for the next visit time after
     * that day start and uses that hour and minute as the time picker's 24-hour defaults. The
     * listener is attached as the positive button, just as in plannedVisit.
     */
    val _dateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        _routeCalendar = createRouteDate(year, monthOfYear, dayOfMonth)
        try {
            val routeDetail = RouteDetail()
            val lastVisitDate = _routeCalendar.time.clone() as Date
            val lastVisit =  routeDetail.getNextVisitDate(lastVisitDate)
            val hours = lastVisit.hours
            val minutes = lastVisit.minutes
            val timePickerDialog = TimePickerDialog(this, _timeSetListener, hours, minutes, true)
            timePickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.startFrom), timePickerDialog)
            timePickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.Anuluj), null as DialogInterface.OnClickListener?)
            timePickerDialog.show()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Returns midnight of the day after _routeCalendar, in milliseconds. Example: if the route day
     * is midnight of day D, the result is midnight of day D+1. Adding DATE keeps calendar days
     * even across a daylight-saving change.
     */
    private fun nextRouteDayStart(): Long {
        val next = _routeCalendar.clone() as GregorianCalendar
        next.add(Calendar.DATE, 1)
        return next.timeInMillis
    }

    /**
     * Puts the planned hour and minute on the route date, with seconds at zero. If that is earlier
     * than the next possible visit from RouteDetail, the later time wins. Example: planned 08:00
     * with next possible 09:30 gives 09:30. Planned 11:00 gives 11:00.
     */
    private fun generateHourPlan(routeDate: Date): Date {
        val generatedRoute = Cloner.clone(routeDate) ?: routeDate

        generatedRoute.hours = _plannedTime.hours
        generatedRoute.minutes = _plannedTime.minutes
        generatedRoute.seconds = 0

        val routeDetail = RouteDetail()
        val lastVisitRouteDate = Cloner.clone(_routeCalendar.time) ?: _routeCalendar.time
        val nextPossibleVisit = routeDetail.getNextVisitDate(lastVisitRouteDate)

        if (generatedRoute.time < nextPossibleVisit.time) {
            return nextPossibleVisit
        }

        return generatedRoute
    }

    /**
     * currentRoute is the route of the day at the start and stays fixed, while route follows the
     * day as it moves forward. For each row, a route is found or created and saved before any
     * check, and the customer is skipped if it already has a visit on either route. Only the first
     * new visit uses the picked time; later ones come from createNewRouteDetail.
     */
    private fun createVisitsForCustomers(rows: Iterable<DataRow>) {

        val currentRoute = Route.find(_routeCalendar.time)
        var route = Route.find(_routeCalendar.time)
        var firstVisit = true
        for (customerRow in rows) {
            if (route == null) {
                // Fetches the route for the day, or creates one, and persists it before visits are
                // attached.
                route = RouteDetail.findRoute(_routeCalendar.time, true) // pobranie trasy lub zapisanie nowej
                route?.persist()
            }

            val customerId = customerRow.getValueAsInt("CustomerId")

            // This check always uses the start day's route, even after _routeCalendar has moved
            // on.
            if (currentRoute != null && RouteDetail.find(currentRoute.routeId, customerId) != null) {
                continue
            }

            if (RouteDetail.find(route?.routeId, customerId) != null) {
                continue
            }

            var routeDetail: RouteDetail
            if (firstVisit) {
                firstVisit = false
                routeDetail = RouteDetail()
                routeDetail.setHourPlan(generateHourPlan(_routeCalendar.time))
            } else {
                routeDetail = RouteDetail.createNewRouteDetail(_routeCalendar.time)
            }

            // Move to the next day while the planned hour falls past the route day
            var anotherDay = false
            // A null hourPlan counts as 0, so the loop does not run for it. Each pass moves to the
            // next day, finds or creates and persists that day's route, and builds a fresh visit
            // there. The loop repeats until the hour lands before the following midnight.
            while ((routeDetail.hourPlan?.time ?: 0L) >= nextRouteDayStart()) {
                _routeCalendar.add(Calendar.DATE, 1)
                route = Route.find(_routeCalendar.time)
                if (route == null) {
                    route = RouteDetail.findRoute(_routeCalendar.time, true)
                    route?.persist()
                }

                routeDetail = RouteDetail.createNewRouteDetail(_routeCalendar.time)
                anotherDay = true
            }

            // After a day change, a customer already planned on the new day's route is skipped.
            if (anotherDay && RouteDetail.find(route?.routeId, customerId) != null) {
                continue
            }

            routeDetail.setCustomerId(customerId)
            var routeKindId: Int? = customerRow.getValueAsInt("RouteKindId")
            if (routeKindId == null) {
                // Rows without RouteKindId get route kind 1.
                routeKindId = 1
            }
            routeDetail.setRouteKindId(routeKindId)
            routeDetail.setRouteId(route?.routeId)
            // Uses the customer's contact marked IsDefault=1. If there is no such contact, the
            // query yields null and the visit gets no contact.
            routeDetail.setContactId(DatabaseQueryHelper.ExecuteScalar("SELECT ContactId FROM dbo_CustomerContact WHERE IsDefault=1 AND CustomerId=$customerId") as Int?)
            routeDetail.persist()
        }
    }

    /**
     * With nothing checked, an attention message with a back button is shown and no visit is made.
     * Otherwise the user confirms a message that includes the number of checked rows.
     */
    private fun createVisitForCheckedCustomers() {
        val rows = _listView?.selectedItems ?: emptyList()
        if (rows.size == 0) {
            val messageText = resources.getString(R.string.CNotChoosed)
            this.showMessageDialog(WaproDictionary.AttensionDialogTitle, messageText, null, WaproDictionary.BackButtonText, null)
            return
        }

        val confirmListener = object : OnClickListener {
            override fun onClick(v: View): Boolean {
                // The selection is read again when the user confirms, so the visits follow the
                // rows checked at that moment.
                val selectedRows = _listView?.selectedItems ?: emptyList()
                createVisitsForCustomers(selectedRows)
                return true
            }
        }

        val messageText = resources.getString(R.string.creteVisitMsg) + rows.size + resources.getString(R.string.creteVisitMsg2)
        showMessageDialog(WaproDictionary.AttensionDialogTitle, messageText, confirmListener, WaproDictionary.YesButtonText, null, resources.getString(R.string.NIE), null)
    }

    /**
     * Counts the rows that pass the current filter. With zero rows nothing is shown and no visit
     * is created. The confirm action walks the filtered rows again when it runs, not the count
     * taken here.
     */
    private fun createVisitForFilterCustomers() {
        val rowCollection = _listView?.dataSource?.items?.data?.rows

        var recordCount = 0
        rowCollection?.filteredIterator()?.forEach { _ ->
            recordCount++
        }

        if (recordCount > 0) {
            val confirmListener = object : OnClickListener {
                override fun onClick(v: View): Boolean {
                    val rowCollection = _listView?.dataSource?.items?.data?.rows
                    rowCollection?.filteredIterator()?.let { createVisitsForCustomers(it) }
                    return true
                }
            }

            val messageText = resources.getString(R.string.creteVisitMsg) + recordCount + resources.getString(R.string.creteVisitMsg3)
            showMessageDialog(WaproDictionary.AttensionDialogTitle, messageText, confirmListener, WaproDictionary.YesButtonText, null, resources.getString(R.string.NIE), null)
        }
    }

    /**
     * Only the choose-mode flag is saved. onCreate reads it back when no container entry exists.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_CHOOSE_CUSTOMER_MODE, _chooseCustomerMode)
    }

    /**
     * Checks the access right for adding customers. On success, the edit screen starts and the
     * list is marked to reload when the user returns. On failure, the message filled in by the
     * check is shown as a toast.
     */
    private fun addCustomer() {

        val repository = AccessDefinitionRepository(null)
        val message = StringBuffer()
        if (repository.CheckAccessDefinition(AccessCode.KKontrahenci, AccessRange.KDodawanie, null, message)) {
            (application as WaproMobileApplication).startActivity(WindowType.CustomerEdit)
            _isDataChanged = true
        } else {
            showToast(message.toString())
        }
    }

    /**
     * Only combos with a selected object contribute a key: ClassificationId, CustomerTypeId or
     * GroupId. The list is reloaded with these values and sorted again. A non-null name then adds
     * a Contains filter on Name over the reloaded rows.
     */
    private fun filterList(customerName: String?) {
        val filterValues = EntityData()
        val customerEntity = Entity(EntityType.Customer.value)

        var `object` = _customerClassificationFilter!!.manager.selectedObject
        if (`object` != null) {
            filterValues.setValue(customerEntity, "ClassificationId", `object`)
        }
        `object` = _customerTypeFilter!!.manager.selectedObject
        if (`object` != null) {
            filterValues.setValue(customerEntity, "CustomerTypeId", `object`)
        }
        `object` = _customerGroupFilter!!.manager.selectedObject
        if (`object` != null) {
            filterValues.setValue(customerEntity, "GroupId", `object`)
        }

        _listView?.refresh(filterValues)
        _listView?.sort()

        if (customerName != null) {
            val filterValue = FilterValue(customerName)
            _listView?.setFilterValue("Name", FilterOperation.Contains, filterValue)
            _listView?.filter()
        }
    }

    companion object {

        /**
         * Bundle key for _chooseCustomerMode, used in both onSaveInstanceState and onCreate.
         */
        private val KEY_CHOOSE_CUSTOMER_MODE = "chooseCustomerMode"

        // Menu
        private val MenuCustomerAdd = 100
        private val MenuPlannedVisit = 101
    }
}
