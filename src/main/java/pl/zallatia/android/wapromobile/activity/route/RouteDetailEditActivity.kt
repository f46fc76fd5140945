/*
 * Edits one route-detail entry: the customer visit's customer, contact, route kind, planned hour
 * and remarks, shown in a single wizard step. onCreate builds the wizard shell, loads or creates
 * the RouteDetail from window container data or the saved bundle, then builds the step whose
 * controls are bound to that object's properties. Customer and contact pickers open other screens,
 * and their results return through onActivityResult, which writes ids back into the detail and
 * refreshes the combos. Saving runs checkRouteDetail, which rejects a changed plan day or an hour
 * that is already taken, shows any customer warning, and only then saves and finishes. Leaving
 * with unsaved remarks that were empty on entry asks for confirmation.
 */
package pl.zallatia.android.wapromobile.activity.route

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.ElementDescription
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.SortDirection
import ZallaTia.Common.SortSpecification
import ZallaTia.Controls.ComboBox.ComboBox
import ZallaTia.Controls.ComboBox.ComboBoxManager
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Wizard.OnEndClicked
import ZallaTia.Controls.Wizard.OnSaveClicked
import ZallaTia.Controls.Wizard.Step
import ZallaTia.Controls.Wizard.Wizard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar

import pl.zallatia.android.wapromobile.Application
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.SysUtils
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseEditActivity
import pl.zallatia.android.wapromobile.activity.FakeStepType
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.RemarksFloatingButtonHelper
import pl.zallatia.android.wapromobile.activity.customer.CustomerChooseListener
import pl.zallatia.android.wapromobile.activity.filter.BusinessFilterFactory
import pl.zallatia.android.wapromobile.control.WizardHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.route.Route
import pl.zallatia.android.wapromobile.entity.route.RouteContext
import pl.zallatia.android.wapromobile.entity.route.RouteDetail
import pl.zallatia.android.wapromobile.entity.route.RouteDetailStatus
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange

class RouteDetailEditActivity : BaseEditActivity() {
    /**
     * Stays null unless the remarks floating button is enabled for visits and initRemarksFab ran,
     * so every use null-checks it.
     */
    private var _remarksHelper: RemarksFloatingButtonHelper? = null
    /**
     * A FrameLayout root lets the remarks floating button be layered over the wizard content.
     */
    private var _rootLayout: FrameLayout? = null
    /**
     * The object that the wizard controls read from and write to by property name; stays null if
     * loading in onCreate threw.
     */
    private var _routeDetail: RouteDetail? = null
    /**
     * Bound to ContactId and filtered by the chosen customer; enabled only once a customer is set.
     */
    private var _routedetailContactCombo: ComboBox? = null

    /**
     * Bound to CustomerId; locked when the detail already had a customer at build time.
     */
    private var _routedetailCustomerCombo: ComboBox? = null

    var _wizard: Wizard? = null
    /**
     * Remarks as loaded, captured after the step is built; compared with current remarks to decide
     * which leave-confirmation text to show.
     */
    private var _initialRemarks: String = ""
    /**
     * The wizard's save action never saves directly; it goes through the validation chain that
     * ends in saveRouteDetail.
     */
    private val _saveClicked: OnSaveClicked = object : OnSaveClicked {
        override fun saveClicked() {
            checkRouteDetail()
        }
    }
    private val _endClicked: OnEndClicked = object : OnEndClicked {
        // An unsuccessful end is treated as a cancel: a Yes/No dialog is shown and only Yes clears
        // the wizard and finishes, while No passes no listener. A successful end closes at once.
        override fun endClicked(successful: Boolean) {
            if (!successful) {
                val currentRemarks = _routeDetail?.remarks ?: ""
                // The remarks-specific text is chosen only when remarks went from empty to
                // non-empty; any other case, including edited existing remarks, gets the generic
                // question.
                val message: String = if (_initialRemarks.isEmpty() && currentRemarks.isNotEmpty()) {
                    resources.getString(R.string.RDRemarksBackConfirmMessage)
                } else {
                    resources.getString(R.string.resetCountingAsk)
                }
                showMessageDialog(
                    WaproDictionary.WarningDialogTitle,
                    message,
                    object : OnClickListener {
                        override fun onClick(view: View): Boolean {
                            _wizard?.clear()
                            finish()
                            return true
                        }
                    },
                    WaproDictionary.YesButtonText,
                    null,
                    WaproDictionary.NoButtonText,
                    null
                )
                return
            }
            _wizard?.clear()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Order matters: the wizard must exist before the detail is loaded into a step, and the
        // step needs the loaded detail because controls bind to it.
        super.onCreate(savedInstanceState)
        setWindowTitle(resources.getString(R.string.RDRouteDetailEditTitle))
        initializeWizard()
        try {
            val app = Application.instance.application
            // Defaults to the application's current date; a Date from container data replaces only
            // year, month and day, keeping the time of day.
            val calendar = GregorianCalendar()
            calendar.time = app.currentDate
            var routeId: Int? = null
            var customerId: Int? = null

            val app1 = application as WaproMobileApplication
            // Data handed over by the opening screen takes priority; the saved bundle is read only
            // when no container data exists.
            val entityData = app1.getContainerData(WindowType.RouteDetailEdit.value) as EntityData?
            if (entityData != null) {
                val entity = Entity(EntityType.RouteDetail.value)
                // Each value is copied only if the container actually carries it, so a missing
                // RouteId leaves routeId null and leads to a new detail.
                if (entityData.isEntityValueFromDataCollection(
                        "RouteId",
                        entity
                    )
                ) {
                    routeId = entityData.getValue(
                        entity,
                        "RouteId"
                    ) as Int?
                }
                if (entityData.isEntityValueFromDataCollection(
                        "CustomerId",
                        entity
                    )
                ) {
                    customerId = entityData.getValue(
                        entity,
                        "CustomerId"
                    ) as Int?
                }
                if (entityData.isEntityValueFromDataCollection(
                        "Date",
                        entity
                    )
                ) {
                    val date = (entityData.getValue(
                        entity,
                        "Date"
                    ) as Date)
                    // Calendar.set(year, month, day) through Kotlin's indexed-set operator;
                    // Date.year counts from 1900 and Date.month is zero-based like Calendar.MONTH,
                    // so only the year needs the 1900 offset.
                    calendar[date.year + 1900, date.month] = date.date
                }
            } else if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(KEY_ROUTE_ID)) {
                    routeId = savedInstanceState.getInt(KEY_ROUTE_ID)
                }
                if (savedInstanceState.containsKey(KEY_CUSTOMER_ID)) {
                    customerId = savedInstanceState.getInt(KEY_CUSTOMER_ID)
                }
            }

            // With a route id the existing detail for that route and customer is looked up and
            // given its Route; without one, a new detail is created for the computed day.
            if (routeId != null) {
                _routeDetail = RouteDetail.find(routeId, customerId)
                _routeDetail?.route = Route.find(routeId)
            } else {
                _routeDetail = RouteDetail.createNewRouteDetail(calendar.getTime())
            }
        } catch (ex: Exception) {
            // A failure here is only reported, so the step below may be built with a null detail.
            ExceptionHandler.handleException(ex)
        }


        try {
            val baseStep: Step = createBaseStep()
            _wizard?.addControl(baseStep, ControlLayoutInfo(1, null))
            _wizard?.afterInitialize()
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }

        // Taken after controls are bound, so it reflects the loaded value rather than anything
        // typed yet.
        _initialRemarks = _routeDetail?.remarks ?: ""
        initRemarksFab()
    }

    private fun initializeWizard() {
        // Root frame fills the window; the vertical LinearLayout inside it holds only the wizard,
        // and the frame later receives the floating button.
        _rootLayout = FrameLayout(this)
        val rootParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        _rootLayout?.setLayoutParams(rootParams)

        val content = LinearLayout(this)
        content.orientation = LinearLayout.VERTICAL
        val contentParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        content.setLayoutParams(contentParams)

        _wizard = Wizard(this)
        _wizard?.setMenuCancelIcon(
            ContextCompat.getDrawable(
                this,
                R.drawable.ico_cancel
            )
        )
        // Cancel confirmation is turned off in the wizard because _endClicked shows its own
        // dialog.
        _wizard?.setDisableCancelConfirm(true)
        _wizard?.setOnSaveClicked(_saveClicked)
        _wizard?.setOnEndClicked(_endClicked)
        content.addView(_wizard)
        _rootLayout?.addView(content)
        setContentView(_rootLayout)
    }

    /**
     * Builds the only step: one group panel holding customer, route kind, planned hour, remarks
     * and contact controls, each bound by property name to _routeDetail. Any exception is reported
     * and the step is returned anyway, possibly without the panel.
     */
    private fun createBaseStep(): Step {
        val step = WizardHelper.createStep(
            this,
            resources.getString(R.string.RDStepBaseTitle),
            resources.getString(R.string.RDStepBaseTitle)
        )
        try {
            val panel = WizardHelper.createGroupPanel(this)
            // Filters offered in the customer picker; each filter is added together with its
            // property name in mprops, so both lists stay in the same order.
            val filters: MutableList<Any?> = ArrayList()
            val mprops: MutableList<String> = ArrayList()

            filters.add(
                BusinessFilterFactory.createComboFilter(
                    this,
                    RepositoryType.CustomerClassificationList,
                    resources.getString(R.string.RDFilterCustomerClassificationLabel),
                    "Name",
                    "ClassificationId"
                )
            )
            mprops.add("ClassificationId")
            filters.add(
                BusinessFilterFactory.createCustomerTypeFilter(
                    this,
                    resources.getString(R.string.RDFilterCustomerTypeLabel),
                    "Name",
                    "CustomerTypeId"
                )
            )
            mprops.add("CustomerTypeId")
            filters.add(
                BusinessFilterFactory.createComboFilter(
                    this,
                    RepositoryType.CustomerGroupList,
                    resources.getString(R.string.RDFilterCustomerGroupLabel),
                    "Name",
                    "GroupId"
                )
            )
            mprops.add("GroupId")

            val sort: MutableList<SortSpecification?> = ArrayList()
            sort.add(
                SortSpecification(
                    ElementDescription("Name"),
                    SortDirection.Ascending
                )
            )

            // Passed to the customer chooser listener so the list it opens is built with
            // DeleteProposal set to false.
            val filter = Entity(EntityType.Customer.value)
            val filterData = EntityData()

            filterData.setValue(filter, "DeleteProposal", false)
            // The trailing flag and the enabled state below both use customerId == null: a detail
            // that arrives with a customer keeps it, and only a new or customerless detail can
            // pick one or add a new customer.
            _routedetailCustomerCombo = WizardHelper.addRepositoryMultiRowComboBoxWithButtonControl(
                this,
                panel,
                2,
                _routeDetail,
                "CustomerId", RepositoryType.CustomerList,
                resources.getString(R.string.CustomerLabel),
                "Name", "CustomerId", EntityType.Customer, true,
                filters, mprops, null, sort,
                true,
                getString(R.string.addNewCustTxt),
                _onClickButtonNewCustomer, _routeDetail?.customerId == null
            )
            _routedetailCustomerCombo?.setEnableClear(false)
            val selectListener = CustomerChooseListener(this, filterData)
            _routedetailCustomerCombo?.setOnClickListener(selectListener)
            if (_routedetailCustomerCombo != null) {
                _routedetailCustomerCombo?.setEnabled(_routeDetail?.customerId == null)
            }

            // A null status falls back to 0 before mapping; route kind and planned hour stay
            // editable only while the status maps to NotCommenced.
            var intStatus = 0
            if (_routeDetail?.status != null) {
                intStatus = _routeDetail?.status ?: 0
            }
            val routeStatus = RouteDetailStatus.getStatus(intStatus)
            WizardHelper.addRepositoryComboBoxControl(
                this,
                panel,
                1,
                _routeDetail,
                "RouteKindId",
                RepositoryType.RouteKindList,
                resources.getString(R.string.RDRouteKindLabel),
                "RouteName",
                "RouteKindId",
                true, null, (routeStatus == RouteDetailStatus.NotCommenced)
            ).setEnableClear(false)
            val hourPicker = WizardHelper.addDateTimePickerViewControl(
                this,
                panel,
                2,
                _routeDetail,
                "HourPlan",
                resources.getString(R.string.RDHourPlanLabel),
                true,
                (routeStatus == RouteDetailStatus.NotCommenced)
            )
            // Forces the picker to redraw after it is created with its enabled state.
            hourPicker.refreshDrawableState()



            val remarksTextBox = WizardHelper.addMultiLineTextBoxControl(
                this,
                panel,
                4,
                _routeDetail,
                "Remarks",
                resources.getString(R.string.RDRemarksLabel),
                3,
                false
            )
            remarksTextBox.setMaxLength(500)
            // Remarks are edited through the floating button, so the inline field is hidden
            if (RemarksFloatingButtonHelper.isEnabledForVisit()) {
                remarksTextBox.post {
                    val parent = remarksTextBox.parent
                    if (parent is View) {
                        parent.visibility = View.GONE
                    }
                }
            }

            // Initial contact filter uses the customer id known at build time; it is null for a
            // new detail, which is why the combo starts disabled.
            val filterData1 = EntityData()
            val entity1 = Entity(EntityType.CustomerContact.value)
            filterData1.setValue(
                entity1,
                "CustomerId",
                _routeDetail?.customerId
            )


            _routedetailContactCombo =
                WizardHelper.addRepositoryComboBoxWithButtonControl(
                    this,
                    panel,
                    0,
                    _routeDetail,
                    "ContactId",
                    RepositoryType.CustomerContactList,
                    resources.getString(R.string.RDContactLabel),
                    "Name",
                    "ContactId",
                    false,
                    resources.getString(R.string.RDButtonContactLabel), filterData1,
                    _onClickButtonNewContact
                )

            _routedetailContactCombo?.setEnableClear(true)

            _routedetailContactCombo?.setEnabled(_routeDetail?.customerId != null)

            // On every customer change the contact list is reloaded for the new customer, the
            // contact combo is re-enabled or disabled, and the remarks button is pointed at the
            // new customer. Here the panel is shown whenever the setting is on, without the
            // hasRemarks check used in initRemarksFab.
            _routedetailCustomerCombo?.addOnSelectedChanged(object : OnSelectedChanged {
                override fun selectedChanged() {
                    try {
                        // Passing null reloads the list without overwriting the stored contactId.
                        refreshroutedetailComboBoxContact(null)
                    } catch (ex: Exception) {
                        ExceptionHandler.handleException(ex)
                    }
                    if (_routedetailContactCombo != null) {
                        _routedetailContactCombo?.setEnabled(
                            _routeDetail?.customerId != null
                        )
                    }
                    val remarksHelper = _remarksHelper
                    if (remarksHelper != null) {
                        val custId = _routeDetail?.customerId
                        remarksHelper.refresh(custId)
                        val showRemarksPanelOnVisit = Application.instance.application
                            .appConfigurationPrefsProperty
                            .getValue("ShowRemarksPanelOnVisit", false) ?: false
                        if (showRemarksPanelOnVisit) {
                            remarksHelper.showPanel()
                        }
                    }
                }
            })
            step.addControl(panel, ControlLayoutInfo(1, null))
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
        return step
    }

    /**
     * Opens the new-customer editor only if the user has add rights on customers; otherwise the
     * text the access check wrote into output is shown. The request code makes onActivityResult
     * read the NewCustomerId extra.
     */
    private val _onClickButtonNewCustomer: View.OnClickListener = View.OnClickListener {
        try {
            val repository = AccessDefinitionRepository(null)
            val output: StringBuffer? = StringBuffer()
            val isAccess: Boolean = repository.CheckAccessDefinition(
                AccessCode.KKontrahenci,
                AccessRange.KDodawanie, null, output
            )
            if (isAccess) {
                (this@RouteDetailEditActivity
                    .application as WaproMobileApplication)
                    .startActivityForResult(
                        this@RouteDetailEditActivity,
                        WindowType.CustomerEdit,
                        CustomerRequestCode
                    )
            } else {
                Toast.makeText(this@RouteDetailEditActivity, output, Toast.LENGTH_LONG)
                    .show()
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }


    private val _onClickButtonNewContact: View.OnClickListener =
        View.OnClickListener { addCustomerContact() }

    /**
     * Hands the current customer id to the contact editor through container data keyed by its
     * window type, and uses ROUTE_CONTACT as the request code so the result reaches the contact
     * branch of onActivityResult. Without a customer only a toast is shown.
     */
    private fun addCustomerContact() {
        if (_routeDetail?.customerId != null) {
            Application.instance.application.apply {
                val data = EntityData().apply {
                    setValue(
                        Entity(EntityType.CustomerContact.value),
                        "CustomerId", _routeDetail?.customerId
                    )

                }
                addContainerData(
                    WindowType.CustomerContactEdit.value,
                    data
                )
                startActivityForResult(
                    this@RouteDetailEditActivity,
                    WindowType.CustomerContactEdit, FakeStepType.ROUTE_CONTACT.value
                )
            }

        } else {
            showToast(resources.getString(R.string.msgChooseCustomerFirst))
            return
        }
    }

    /**
     * Reloads the customer combo filtered by the id already stored in the detail, then stores
     * custId if it is non-null. Callers in onActivityResult set customerId first, so the reload
     * already uses the new id.
     */
    fun refreshroutedetailComboBoxCustomer(custId: Int?) {
        if (_routedetailCustomerCombo != null) {
            val entityData = EntityData()
            val entity = Entity(EntityType.Customer.value)
            val manager: ComboBoxManager? = _routedetailCustomerCombo?.manager
            entityData.setValue(entity, "CustomerId", _routeDetail?.customerId)
            manager?.refresh(entityData)
            if (custId != null) {
                _routeDetail?.customerId = custId
            }
        }
    }

    /**
     * Reloads contacts for the detail's current customer; a non-null contactId is stored in the
     * detail afterwards, and null keeps the current value.
     */
    fun refreshroutedetailComboBoxContact(contactId: Int?) {
        if (_routedetailContactCombo != null) {
            val entityData: EntityData = EntityData()
            val entity: Entity = Entity(EntityType.CustomerContact.value)

            val manager: ComboBoxManager? = _routedetailContactCombo?.manager
            entityData.setValue(entity, "CustomerId", _routeDetail?.customerId)
            manager?.refresh(entityData)
            if (contactId != null) {
                _routeDetail?.contactId = contactId
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A customer comes back from the chooser (CustomerChooseCode, "CustomerId") or from the new customer
        // editor (CustomerRequestCode, "NewCustomerId"); any other code falls to the contact
        // branch below.
        if (requestCode == CustomerChooseListener.CustomerChooseCode || requestCode == CustomerRequestCode) {
            // A cancelled or failed pick leaves the detail unchanged.
            if (resultCode != RESULT_OK) {
                return
            }
            try {
                // Stays 0 when no Intent comes back and becomes -1 when the extra is missing; the
                // > 0 test lets through only a real id.
                var custId = 0

                if (data != null) {
                    custId = data.getIntExtra(if (requestCode == CustomerRequestCode) "NewCustomerId" else "CustomerId", -1)
                }
                if (custId > 0) {
                    _routeDetail?.customerId = custId
                    refreshroutedetailComboBoxCustomer(custId)
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        } else {
            try {
                if (requestCode == FakeStepType.ROUTE_CONTACT.value && resultCode == RESULT_OK) {
                    // Unlike the customer branch, no positivity test follows: -1 (no Intent or no
                    // extra) is non-null and is written into contactId by
                    // refreshroutedetailComboBoxContact.
                    var contactId: Int? = -1
                    if (data != null) {
                        contactId = data.getIntExtra("contactId", -1)
                    }
                    // Customer combo is reloaded first so it shows the customer the new contact
                    // belongs to, then the contact list is reloaded and the new contact selected.
                    refreshroutedetailComboBoxCustomer(_routeDetail?.customerId)
                    refreshroutedetailComboBoxContact(contactId)
                }
            } catch (ex: Exception) {
                ExceptionHandler.handleException(ex)
            }
        }
    }

    /**
     * Runs the save checks in order: a changed plan day on an existing detail blocks the save,
     * then an hour already taken blocks it, then a customer warning is shown with OK leading to
     * save, and otherwise it saves directly. With a null detail nothing happens.
     */
    private fun checkRouteDetail() {
        if (_routeDetail != null) {

            val currentDate: Date? = _routeDetail?.hourPlan
            val df: DateFormat = SimpleDateFormat("yyyy/MM/dd")
            // Looks up the route for the plan's day; when that route already contains this
            // customer, foundRoute is cleared so the busy-hour check below is skipped.
            val route = Route.find(SysUtils.getDateWithoutTime(_routeDetail?.hourPlan), RouteContext.Route)
            var foundRoute = route
            if (foundRoute?.hasCustomerInside(_routeDetail?.customerId) ?: false) {
                foundRoute = null
            }
            // Applies only to stored details with a previous plan and a set hour: days are
            // compared as yyyy/MM/dd strings, so moving the hour within the same day passes, while
            // any change of day shows a warning and stops the save.
            if (_routeDetail?.previousHourPlan != null && _routeDetail?.state != EntityState.New && _routeDetail?.hourPlan != null) {
                val date1: String = df.format(currentDate)
                val date2: String = df.format(_routeDetail?.previousHourPlan)
                if (date1.compareTo(date2) != 0) {
                    showMessageDialog(
                        WaproDictionary.WarningDialogTitle,
                        resources.getString(R.string.RDRouteDetailDateChangeMessage),
                        null,
                        WaproDictionary.BackButtonText,
                        R.drawable.ico_warning
                    )
                    return
                }
            }

            // Requires a route for that day without this customer, a planned hour, and
            // isHourBusyOnDate reporting a conflict. The message gets the hour and minutes, e.g. a
            // plan at 9:05 formats 9 and 5 into the text.
            if (foundRoute != null && currentDate != null && RouteDetail.isHourBusyOnDate(
                    currentDate,
                    _routeDetail?.customerId
                )
            ) {
                showMessageDialog(
                    WaproDictionary.WarningDialogTitle,
                    String.format(
                        resources.getString(R.string.RDRouteDetailHourExists),
                        _routeDetail?.hourPlan?.hours ?: 0,
                        _routeDetail?.hourPlan?.minutes ?: 0
                    ),
                    null,
                    WaproDictionary.BackButtonText,
                    R.drawable.ico_warning
                )
                return
            } else {

                // The warning path needs the show flag to be true and a warning with non-blank
                // trimmed text; if either is missing the detail is saved at once.
                if (_routeDetail?.customer?.isShowWarning != null && _routeDetail?.customer?.isShowWarning as Boolean && !(((_routeDetail?.customer!!.warning) == null) || ((_routeDetail?.customer!!.warning)
                        ?.trim()?.length == 0))
                ) {
                    val message: String? = _routeDetail?.customer?.warning?.trim()
                    // After the blank test above the trimmed text is never empty here, so the
                    // dialog is always shown and only its OK button saves.
                    if (message!!.isNotEmpty()) {
                        showMessageDialog(
                            WaproDictionary.WarningDialogTitle,
                            message,
                            _saveListener,
                            resources.getString(R.string.OKButtonText),
                            R.drawable.ico_warning
                        )
                    }
                } else {
                    saveRouteDetail()
                }
            }
        }
    }

    /**
     * OK handler of the customer-warning dialog; saving runs only after the user acknowledges the
     * warning.
     */
    private val _saveListener: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            saveRouteDetail()
            return true
        }
    }

    /**
     * save is called before persist, and finish runs only after both have returned.
     */
    private fun saveRouteDetail() {
        _routeDetail?.save()
        _routeDetail?.persist()
        finish()
    }

    /**
     * Same remarks rule as the wizard's cancel path: if remarks were empty on entry and are now
     * filled, the Yes/No dialog is shown and false is returned; any other case goes to the base
     * handling.
     */
    override fun handleBackKey(): Boolean {
        val currentRemarks = _routeDetail?.remarks ?: ""
        if (_initialRemarks.isEmpty() && currentRemarks.isNotEmpty()) {
            showMessageDialog(
                WaproDictionary.WarningDialogTitle,
                resources.getString(R.string.RDRemarksBackConfirmMessage),
                object : OnClickListener {
                    override fun onClick(view: View): Boolean {
                        _wizard?.clear()
                        finish()
                        return true
                    }
                },
                WaproDictionary.YesButtonText, null, WaproDictionary.NoButtonText, null
            )
            return false
        }
        return super.handleBackKey()
    }

    /**
     * Adds the floating remarks button only when the feature is on and both the detail and the
     * root frame exist; otherwise _remarksHelper stays null and the customer-change listener skips
     * remarks.
     */
    private fun initRemarksFab() {
        if (!RemarksFloatingButtonHelper.isEnabledForVisit()) {
            return
        }
        val routeDetail = _routeDetail ?: return
        val frameLayout = _rootLayout ?: return
        val helper = RemarksFloatingButtonHelper(this)
        _remarksHelper = helper
        helper.addTo(frameLayout, routeDetail.customerId, 70, routeDetail)
        // Opens the panel on entry only when the setting is on and the helper reports existing
        // remarks; post delays it until the frame has been laid out.
        if (Application.instance.application.appConfigurationPrefsProperty.getValue("ShowRemarksPanelOnVisit", false)) {
            if (helper.hasRemarks()) {
                frameLayout.post {
                    _remarksHelper?.showPanel()
                }
            }
        }
    }

    /**
     * Only route and customer ids go into the bundle; other edits are not written there. A new
     * detail has no routeId, so a restore builds a fresh detail.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        _routeDetail?.routeId?.let { outState.putInt(KEY_ROUTE_ID, it) }
        _routeDetail?.customerId?.let { outState.putInt(KEY_CUSTOMER_ID, it) }
    }

    companion object {
        /**
         * Request code of the new-customer editor; onActivityResult uses it to read NewCustomerId
         * instead of CustomerId.
         */
        private const val CustomerRequestCode = 110110
        /**
         * Bundle keys written in onSaveInstanceState and read in onCreate when no container data
         * is present.
         */
        private const val KEY_ROUTE_ID = "routeId"
        private const val KEY_CUSTOMER_ID = "customerId"
    }
}
