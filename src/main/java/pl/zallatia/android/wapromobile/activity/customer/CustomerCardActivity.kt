/*
 * Shows one customer's card as tab pages and offers edit, delete, anonymise and restore actions.
 * The pages are an optional tile grid that opens document windows, details, address and location,
 * contact persons, delivery addresses, VAT groups, trade data, bank accounts, and additional data
 * with a VIES check. Start data comes from the application container under the CustomerCard window
 * type, or from the saved instance state after recreation; both paths build the tabs, and pages
 * are then filled lazily as the selected tab changes. fillPage moves one shared header view onto
 * the visible page and creates each page's controls once, later only refreshing them. Actions that
 * may change the customer open another window through the application container and set the
 * data-changed flag, so onResume reloads the customer and repaints the current page. Location work
 * runs through GpsSupport processors: on demand, once at start, or repeated by a Handler timer
 * between onStart and onStop.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.ControlLayoutInfo
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.IControl
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.SpannableTextUtils
import ZallaTia.Controls.Buttons.Button
import ZallaTia.Controls.ContextMenu.ContextMenu
import ZallaTia.Controls.ContextMenu.ContextMenuItem
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.ImageView
import ZallaTia.Controls.Label
import ZallaTia.Controls.MultiRowList.MultiRowList
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle
import ZallaTia.Controls.VerticalSpacer
import ZallaTia.Data.DataRow

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.ksoap2.transport.HttpTransportSE

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproDictionary
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.FakeStepActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.ConfirmDialog
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.activity.common.RemarksFloatingButtonHelper
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.AttributeList
import pl.zallatia.android.wapromobile.control.CardActivityHelper
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.Customer
import pl.zallatia.android.wapromobile.entity.customer.CustomerAttributes
import pl.zallatia.android.wapromobile.entity.dictionary.RouteKind
import pl.zallatia.android.wapromobile.entity.document.AppCardIdentifier
import pl.zallatia.android.wapromobile.entity.gps.GeoloactionDefinition
import pl.zallatia.android.wapromobile.entity.gps.GeolocationExecutionPoint
import pl.zallatia.android.wapromobile.entity.gps.GeolocationMode
import pl.zallatia.android.wapromobile.entity.gps.GeolocationType
import pl.zallatia.android.wapromobile.entity.gps.GpsJobComplete
import pl.zallatia.android.wapromobile.entity.gps.GpsSupport
import pl.zallatia.android.wapromobile.entity.gps.GpsSupportManager
import pl.zallatia.android.wapromobile.entity.gps.GpsSupportProcessor
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.customer.CustomerVatGroupRepository
import pl.zallatia.android.wapromobile.repository.route.RouteDetailRepository
import pl.zallatia.android.wapromobile.utils.BinaryService
import pl.zallatia.android.wapromobile.utils.Validate
import pl.zallatia.android.wapromobile.utils.manager.GeoManager

/**
 * Every view and the customer itself are nullable fields, because pages are built lazily on first
 * selection and the same views are reused each time a page is shown again.
 */
class CustomerCardActivity : FakeStepActivity() {

    /**
     * Keys under which tab pages are registered in _tab and matched again in getCurrentPage. A key
     * added in prepareTabPagesNext needs a matching branch there, or its page is never filled. The
     * delivery address page is keyed by the ListDeliveryAddressTitle resource string.
     */
    private val PageInfoName = "INFO"
    private val PageDetailsName = "DETAIL"
    private val PageContactName = "CONTACT"
    private val PageContactPersonsName = "CONTACT_PERSONS"
    private val PageSaleName = "SALE"
    private val PageBankAccountsName = "BANK_ACCOUNTS"
    private val PageVatGroupName = "VAT_GROUP"
    private val AdditionalData = "ADD_DATA"
    private val ListDeliveryAddressTitle = "Dostawy"
    /**
     * Loaded from the container or read from storage by _customerId. It is read again in onResume
     * and after a customer geolocation completes, so edits saved by other windows show up on this
     * card.
     */
    private var _customer: Customer? = null
    private var _customerAttributes: CustomerAttributes? = null
    /**
     * Id used to reload the customer and to tie child records (contacts, delivery addresses, VAT
     * groups, bank accounts, documents, surveys) to it. It survives recreation through
     * onSaveInstanceState.
     */
    private var _customerId: Int? = null
    private var customerName: Label? = null
    private var _addressList: AttributeList? = null
    private var _vatGroupList: MultiRowList? = null
    private var _contactList: MultiRowList? = null
    private var _deliveryAddressList: MultiRowList? = null
    private var _bankAccountList: MultiRowList? = null
    /**
     * One header view, inflated once and moved between page containers by fillPage, so at most one
     * page holds it at a time.
     */
    private var _customerCardHeader: View? = null
    private var _closeQuestionDialog: QuestionDialog? = null
    private var _tab: Tab? = null
    private var _addInfo_list: AttributeList? = null
    private var _checkVIESPanel: View? = null
    private var _localizePanel: View? = null
    private var imageWithVisit: ImageView? = null
    private var imageWithCustomer: ImageView? = null
    private var _geolocalizeCustomerButton: RelativeLayout? = null
    private var _infoLabelGeolocationCustomer: Label? = null
    private var _gpsSupportVisit: GpsSupport? = null
    private var _gpsSupportCustomer: GpsSupport? = null
    /**
     * True once the header labels show the current customer. onResume clears it, so the next
     * fillPage repaints the header and rebuilds the localize and VIES panels from the reloaded
     * customer.
     */
    private var _isHeaderFilled: Boolean = false
    private var _vatGroupContextMenu: ContextMenu? = null
    /**
     * Passed to document lists only when _isVisit is true. It is written to the saved state only
     * when it is set.
     */
    private var _routeId: Int? = null
    /**
     * Enables the visit geolocation features. A button appears when RequestVisitGeolocation is 1,
     * one automatic fix is taken in onCreate when it is 2, and the repeating timer runs when it is
     * 3.
     */
    private var _isVisit: Boolean = false
    private var _savedInstanceState : Bundle? = null
    /**
     * Access repository cached by canShowButton across the tile checks; the other access checks
     * create their own instance.
     */
    private var _access: AccessDefinitionRepository? = null
    private var _tileGridContainer: LinearLayout? = null
    /**
     * Created near the end of onCreate's successful path. onStart posts timerLocalizeTask through
     * the activity and onStop removes pending runs from this handler.
     */
    private var timerLocalizeHandler: Handler? = null
    /**
     * Minutes between automatic visit fixes. It stays 10 until isCycleGeolocalize reads the
     * AutomaticGeolocationInterval parameter.
     */
    private var _geoTimeInterval = 10

    /**
     * Listen for tab pages change event.
     */
    private val _selectedChanged = object : OnSelectedChanged {
        // Fires on every tab switch and fills the page now selected. Errors go to
        // ExceptionHandler, so a failing page does not stop later tab switches.
        override fun selectedChanged() {
            val currPage = getCurrentPage()

            if (currPage != null) {
                try {
                    fillPage(currPage, _customer)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
            }
        }
    }

    /**
     * Listen for contacts list item click event.
     */
    private val _onContactClicked = object : OnItemClicked {
        // The clicked position is not used; showCustomerContactCard reads the list's selected rows
        // instead.
        override fun itemClicked(position: Int) {
            showCustomerContactCard()
        }
    }

    /**
     * Listen for delivery addresses list item click event.
     */
    private val _onDeliveryAddressClicked = object : OnItemClicked {
        // As with contacts, the row to open comes from the list selection, not from position.
        override fun itemClicked(position: Int) {
            showDeliveryAddressCard()
        }
    }

    /**
     * Listen for accounts list item click event.
     */
    private val _onAccountClicked = object : OnItemClicked {
        // Attached only in review mode, see the BANK_ACCOUNTS_PAGE branch of fillPage.
        override fun itemClicked(position: Int) {
            showCustomerBankAccountCard()
        }
    }

    /**
     * Listen for open client location on navigation map event.
     */
    private val onClickLocalizeOnMap = View.OnClickListener { localizeOnMap() }

    /**
     * Listen for check client in VIES event.
     */
    private val _checkVIESOnClickListener = View.OnClickListener {
        try {
            checkVIES()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the on-demand customer geolocation, whose definition asks for confirmation.
     */
    private val onClickGeolocalizeCustomer = View.OnClickListener {
        try {
            processCustomerGeolocalize()
        }catch (e: Exception){

        }
    }

    /**
     * Requests a visit fix with confirmation. The mode only takes effect if this is the first
     * visit geolocation of the activity, because processVisitGeolocalize builds its definition
     * once.
     */
    private val onClickGeolocalizeVisit = View.OnClickListener {
        try {
            processVisitGeolocalize(GeolocationMode.WithConfirmation)
        }catch (e: Exception){

        }
    }

    /**
     * Each tile carries its index in _buttonsIconsId as its view id, so the id alone tells
     * doAction which window to open.
     */
    private val _onTileClickListener = View.OnClickListener { v -> doAction(v.id) }

    /**
     * Handle manual delete accept button click.
     */
    private val _deleteCustomerButtonAccept = object : OnClickListener {
        // Used when canDelete returned 2. It removes the customer's route details first and then
        // marks the customer deleted. deleteCustomer calls finish, which only schedules closing,
        // so the strike-through is still applied afterwards.
        override fun onClick(v: View): Boolean {
            deleteCustomerVisits()
            deleteCustomer()
            SetLabelStrike(customerName, _customer?.delProposal ?: 0)
            return true
        }
    }

    /**
     * Handle manual anonymisation accept button click.
     */
    private val _anonymisateCustomerButtonAccept =  object:OnClickListener{
        // Manual anonymisation path for canDelete result 2: route details are removed, then the
        // customer is anonymised and its name struck through, in the same order as manual
        // deletion.
        override fun onClick(v: View): Boolean {
            deleteCustomerVisits()
            anonymisateCustomer()
            SetLabelStrike(customerName, _customer?.delProposal ?: 0)
            return true
        }
    }

    /**
     * Listen for visit geolocation completion event.
     */
    private val _gpsJobCompleteVisit: GpsJobComplete = object : GpsJobComplete {
        // Posts the icon color change to the UI thread through the Activity stored in _context,
        // since views must be touched there.
        override fun complete() {
            val runCommand = Runnable {
                // Background reflects getIsSuccesfull: one color for a successful fix and another
                // otherwise. A missing support object counts as failure through the ?: false
                // fallback.
                setImageVisitColor(if (_gpsSupportVisit?.getIsSuccesfull() ?: false)  -0xff0100 else -0x10000)
            }
            val activity = _context as? Activity
            activity?.runOnUiThread(runCommand)
        }
    }

    /**
     * Listen for customer geolocation completion event.
     */
    private val _gpsJobCompleteCustomer: GpsJobComplete = object : GpsJobComplete {
        // Reads the customer again before repainting, because newly saved coordinates change
        // isLocalized, and that decides the label text chosen by setCustomerGeolocationText.
        override fun complete() {
            val runCommand = Runnable {
                try {
                    if (_customerId != null)
                        _customer = Customer.find(_customerId as Int)
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }

                setCustomerGeolocationText()
                setImageCustomerColor(if (_gpsSupportCustomer?.getIsSuccesfull() ?: false)  -0xff0100 else -0x10000)
            }
            val activity = _context as? Activity
            activity?.runOnUiThread(runCommand)
        }
    }

    /**
     * Localize timer task.
     */
    private val timerLocalizeTask = object : Runnable {
        // Takes one visit fix without confirmation and then reschedules itself. With the default
        // interval of 10, the delay is 10 * 60 * 1000 = 600000 ms. It keeps repeating until onStop
        // removes the callback; an exception is reported but does not stop the rescheduling.
        override fun run() {
            try {
                processVisitGeolocalize(GeolocationMode.WithoutConfirmation)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            if (timerLocalizeHandler != null)
                timerLocalizeHandler!!.postDelayed(this, (_geoTimeInterval * 60 * 1000).toLong())
        }
    }

    /**
     * Listen for delete confirmation click event.
     */
    private val _deleteCustomerYesClick = object : OnClickListener {
        // Confirmation handler for canDelete result 0. Unlike the manual path, it does not call
        // deleteCustomerVisits.
        override fun onClick(v: View): Boolean {
            try {
                deleteCustomer()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            return true
        }
    }

    /**
     * Listen for anonymisation confirmation click event.
     */
    private val _anonymisateCustomerYesClick = object: OnClickListener{
        // Confirmation handler for canDelete result 0 on anonymisation; route details are not
        // removed on this path.
        override fun onClick(v: View): Boolean {
            try {
                anonymisateCustomer()
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

            return true
        }
    }

    /**
     * Listen for restore action click event.
     */
    private val _undeleteCustomerYesClick = object : OnClickListener {
        // Restore clears delProposal, removes the strike from the name and flags the change so the
        // customers list is told about it.
        override fun onClick(v: View): Boolean {
            undeleteCustomer()
            SetLabelStrike(customerName, _customer?.delProposal ?: 0)
            setIsDataChanged(true)
            return true
        }
    }

    /**
     * Deletes the row the context menu was opened for, taking the position from the menu. It falls
     * back to position 0 when no menu exists.
     */
    private val _deleteVatGroupYesClick: OnClickListener = OnClickListener { v: View? ->
        try {
            deleteVatGroup(if (_vatGroupContextMenu != null) _vatGroupContextMenu!!.position else 0)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
        true
    }

    /**
     * Entries are indexed in step with _buttonsLabels, doCanShowButton and doAction. Index i is
     * the same tile in all four, so an entry added or removed in one must be matched in the
     * others.
     */
    private val _buttonsIconsId = intArrayOf(100, 101, 102, 103, 104, 105, 107, 108)
    /**
     * Built from string resources in onCreate, in the same order as _buttonsIconsId.
     */
    private var _buttonsLabels: Array<String> = arrayOf()
    /**
     * Set to this in onCreate. The GPS callbacks, the timer start and the VIES toasts reach the
     * activity through it.
     */
    private var _context: Context? = null

    /**
     * Store already filled pages.
     */
    private val _pagesFilled = ArrayList<PageType>()
    /**
     * Set whenever this card opens an editor or changes the customer. onResume consumes it to
     * reload data after the child window returns.
     */
    private var _isDataChanged: Boolean = false

    /**
     * One value per fillPage branch. getCurrentPage maps tab keys onto these, and the options menu
     * treats every page without its own branch like the info page.
     */
    enum class PageType {
        INFO_PAGE, DETAIL_PAGE, CONTACT_PAGE, CONTACT_PERSONS_PAGE, DELIVERY_ADDRESSES_PAGE, VAT_GROUP_PAGE, TRADE_PAGE, BANK_ACCOUNTS_PAGE, ADD_INFO

    }

    /**
     * Has two start paths. The first uses container data stored by the calling window under
     * CustomerCard; the second, used when that data is absent, uses the bundle written by
     * onSaveInstanceState. Both load the customer, set the title, review mode and step state,
     * build the tabs, and create the timer handler. Failures are passed to ExceptionHandler.
     */
    @Override
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setDisplayHomeAsUpEnabled(true)
        // Set before any GPS work, because processVisitGeolocalize may run later in this method
        // and its completion callback reaches the activity through _context.
        _context = this
        _savedInstanceState = savedInstanceState

        _buttonsLabels = arrayOf(
                resources.getString(R.string.TileDocumentTradeDescription),
                resources.getString(R.string.TileDocumentOrderDescription),
                resources.getString(R.string.TileDocumentOrderProducerDescription),
                resources.getString(R.string.TileDocumentWarehouseDescription),
                resources.getString(R.string.TileDocumentFinancialDescription),
                resources.getString(R.string.TileDocumentBillDescription),
                resources.getString(R.string.TileSurveyDescription),
                resources.getString(R.string.TileHistoryDocumentDescription))

        val application = getApplication() as WaproMobileApplication
        // Container data is checked first, so a fresh open uses the caller's values even when a
        // saved bundle exists.
        val entityData = application.getContainerData(WindowType.CustomerCard.getValue()) as EntityData?

        if (entityData != null) {

            val customerEntity = Entity(EntityType.Customer.getValue())
            val customerAttributesEntity = Entity(EntityType.CustomerAttributes.getValue())

            try {
                // Only the first Customer and the first CustomerAttributes element are taken. The
                // attributes may be absent; the details page then shows the customer alone.
                _customer = entityData.getFirstElement(customerEntity) as Customer?

                _customerAttributes = entityData.getFirstElement(customerAttributesEntity) as CustomerAttributes?

                Validate.notNull(_customer)
                _customerId = _customer?.customerId
                _title = entityData.getValue(customerEntity, "Title") as String?

                setWindowTitle(_title)

                val isReview = entityData.getValue(customerEntity, "IsReview") as Boolean?
                _isReview = isReview ?: false

                // Review mode must be set before prepareTabPages, because the info tile page and
                // the bank accounts page are added only in review mode.
                setIsReview(_isReview)

                // Missing step values default to 0. They are applied to the step bar only outside
                // review mode.
                _stepsCount = entityData.getValue(customerEntity, "StepsCount") as Int? ?: 0

                _currentStepIndex = entityData.getValue(customerEntity, "CurrentStepIndex") as Int? ?: 0

                var newCustomer = false

                // Optional values are read only when present in the data. Otherwise the defaults
                // hold: not a new customer, not a visit, and no route.
                if (entityData.isEntityValueFromDataCollection("StateNew", customerEntity)) {
                    newCustomer = entityData.getValue(customerEntity, "StateNew") as Boolean? ?: false
                }

                if (entityData.isEntityValueFromDataCollection("IsVisit", customerEntity)) {
                    _isVisit = entityData.getValue(customerEntity, "IsVisit") as Boolean? ?: false
                }

                if (entityData.isEntityValueFromDataCollection("RouteId", customerEntity)) {
                    _routeId = entityData.getValue(customerEntity, "RouteId") as Int?
                }

                prepareTabPages()

                if (!_isReview) {
                    setStepsCount(_stepsCount)
                    setCurrentStepIndex(_currentStepIndex)
                }

                // With RequestVisitGeolocation set to 2, a visit takes one fix without
                // confirmation as soon as the card opens. The parameter defaults to 1, which shows
                // a button instead.
                if (ParameterManager.getInteger(ParameterType.RequestVisitGeolocation, 1) == 2 && _isVisit) {
                    processVisitGeolocalize(GeolocationMode.WithoutConfirmation)
                }
                afterInitialization()
                // Created only after afterInitialization succeeds. If an earlier step throws,
                // onStart finds no handler and the cyclic fix does not start.
                timerLocalizeHandler = Handler()

                initRemarksFab()

                // A newly created customer opens the contact editor right away, which also sets
                // the data-changed flag.
                if (newCustomer) {
                    addCustomerContact()
                }
            } catch (e: LibraryException) {
                ExceptionHandler.handleException(e)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

        }
        else if (savedInstanceState != null) {

            // On the restore path only the id was saved, so the customer is read again from
            // storage. Without the id, nothing is restored and no tabs are built.
            if (savedInstanceState.containsKey(KEY_CUSTOMER_ID)) {
                try {
                    _customerId = savedInstanceState.getInt(KEY_CUSTOMER_ID)
                    _customer = Customer.find(_customerId as Int)

                    Validate.notNull(_customer)

                    _title = savedInstanceState.getString(KEY_TITLE)

                    setWindowTitle(_title)

                    _isReview = savedInstanceState.getBoolean(KEY_IS_REVIEW, false)

                    setIsReview(_isReview)

                    _stepsCount = savedInstanceState.getInt(KEY_STEPS_COUNT, 0)

                    _currentStepIndex = savedInstanceState.getInt(KEY_STEP_INDEX, 0)

                    _isVisit = savedInstanceState.getBoolean(KEY_IS_VISIT, false)

                    // The route id was written only when non-null, so its presence is checked
                    // instead of reading a default of 0.
                    if (savedInstanceState.containsKey(KEY_ROUTE_ID)) {
                        _routeId = savedInstanceState.getInt(KEY_ROUTE_ID)
                    }

                    // Unlike the container path, this path loads no attribute record, takes no
                    // automatic visit fix and does not open the contact editor.
                    prepareTabPages()

                    if (!_isReview) {
                        setStepsCount(_stepsCount)
                        setCurrentStepIndex(_currentStepIndex)
                    }

                    afterInitialization()
                    timerLocalizeHandler = Handler()

                    initRemarksFab()
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }

            }
        }
    }

    /**
     * When a child window may have changed data, the customer is reloaded by id and the current
     * page is repainted. Clearing _isHeaderFilled makes fillPage rewrite the header too. Other
     * pages are refreshed when they are next selected, because fillPage runs on each selection.
     */
    public override fun onResume() {
        super.onResume()
        if(getIsDataChanged()) {
            setIsDataChanged(false)

            _isHeaderFilled = false

            try {
                if (_customerId != null)
                    _customer = Customer.find(_customerId as Int)

                val currentPage = getCurrentPage()

                if (currentPage != null) {
                    fillPage(currentPage, _customer)
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

        }
    }

    /**
     * Read access to KKontrahenciDaneHandlowe gates both the trade page and the bank accounts
     * page. It is checked when the tabs are built and again each time fillPage runs for those
     * pages.
     */
    private fun canShowPage(): Boolean {
        val repo = AccessDefinitionRepository(null)
        return repo.CheckAccessDefinition(AccessCode.KKontrahenciDaneHandlowe, AccessRange.KOdczyt, null, null)
    }


    /**
     * Fill certain page.
     *
     * @param pageType the page type.
     * @param customer the customer.
     */
    private fun fillPage(pageType: PageType, customer: Customer?) {
        // Every branch below looks up its page container with findViewById, so the layouts
        // inflated by prepareTabPages must exist first. The order is: move the header, pick the
        // container, fill the header once, create or refresh the page's controls, then record the
        // page as filled.
        if (_customerCardHeader == null) {
            //Header is same for all pages, so inflate it only once.
            val layoutInflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            _customerCardHeader = layoutInflater.inflate(R.layout.customer_card_header, null)
        }

        //Remove header from previous page
        val oldParent = _customerCardHeader?.parent as LinearLayout?
        oldParent?.removeView(_customerCardHeader)

        // Each branch puts the header at index 0 of its page container. Pages with an extra panel
        // insert it at index 1, directly under the header, so the page's own controls are added
        // after both.
        val content: LinearLayout = when (pageType) {

            PageType.INFO_PAGE -> {
                val _content = findViewById<LinearLayout>(R.id.customerCardInformationLayout)
                _content.addView(_customerCardHeader, 0)

                _content
            }
            PageType.DETAIL_PAGE -> {
                val _content = findViewById<LinearLayout>(R.id.customerCardDetailLayout)
                _content.addView(_customerCardHeader, 0)

                (_content.parent as ScrollView).fullScroll(View.FOCUS_UP)

                _content
            }
            PageType.ADD_INFO -> {
                val _content = findViewById<LinearLayout>(R.id.customerCardAddDataLayout)
                _content.addView(_customerCardHeader, 0)

                //check VIES
                if (!(_checkVIESPanel != null && _isHeaderFilled)) {
                    // Rebuilt when there is no panel yet or the header is being repainted. The old
                    // panel is removed from the header's previous parent before the new one is
                    // added.
                    if (_checkVIESPanel != null) oldParent?.removeView(_checkVIESPanel)

                    _checkVIESPanel = createCheckInVIESPanel()
                    _content.addView(_checkVIESPanel, 1)
                }
                _content
            }
            PageType.CONTACT_PAGE -> {
                val _content = findViewById<LinearLayout>(R.id.customerCardContactLayout)
                _content.addView(_customerCardHeader, 0)

                //localize section
                if (_localizePanel == null || !_isHeaderFilled) {
                    // Rebuilt on each header repaint, so the geolocation label reflects the
                    // reloaded customer's isLocalized state and the current parameter values.
                    if (_localizePanel != null) oldParent?.removeView(_localizePanel)

                    _localizePanel = createLocalizePanel()
                    _content.addView(_localizePanel, 1)
                }

                (_content.parent as ScrollView).fullScroll(View.FOCUS_UP)

                _content
            }
            PageType.CONTACT_PERSONS_PAGE -> {
                val _content = findViewById<LinearLayout>(R.id.customerCardContactPersonsLayout)
                _content.addView(_customerCardHeader, 0)

                (_content.parent as ScrollView).fullScroll(View.FOCUS_UP)

                _content
            }
            PageType.DELIVERY_ADDRESSES_PAGE -> {
                val _content = findViewById<LinearLayout>(R.id.customerCardDeliveryAddressLayout)
                _content.addView(_customerCardHeader, 0)

                (_content.parent as ScrollView).fullScroll(View.FOCUS_UP)

                _content
            }
            PageType.VAT_GROUP_PAGE -> {
                val _content = findViewById<LinearLayout>(R.id.customerCardVatGroupLayout)
                _content.addView(_customerCardHeader, 0)

                (_content.parent as ScrollView).fullScroll(View.FOCUS_UP)

                _content
            }
            PageType.TRADE_PAGE -> {
                // Without access, the method returns before the header is filled and before the
                // page is marked filled, so the check runs again on the next visit.
                if(!canShowPage())
                    return
                val _content = findViewById<LinearLayout>(R.id.customerCardTradeLayout)
                _content.addView(_customerCardHeader, 0)

                (_content.parent as ScrollView).fullScroll(View.FOCUS_UP)

                _content
            }
            PageType.BANK_ACCOUNTS_PAGE -> {
                if(!canShowPage())
                    return
                val _content = findViewById<LinearLayout>(R.id.customerBankAccountsLayout)
                _content.addView(_customerCardHeader, 0)

                (_content.parent as ScrollView).fullScroll(View.FOCUS_UP)

                _content
            }
        }

        // Header labels are written only while _isHeaderFilled is false, so switching tabs reuses
        // them. After onResume they are rewritten from the reloaded customer.
        if (!_isHeaderFilled) {
            //customer name
            if (customerName == null) {
                customerName = findViewById<Label>(R.id.customerNameLabel)
            }

            customerName?.setText(customer?.name)
            customerName?.setTextColor(Color.BLACK)
            customerName?.setTextSize(14.7f)
            customerName?.setTypeface(1)
            SetLabelStrike(customerName, customer?.delProposal ?: 0)

            //city
            val nrl = findViewById<Label>(R.id.customerCity)
            nrl.setSingleLine(true)
            nrl.setLines(1)
            // Missing parts become empty strings, and the city is followed by a comma and a space.
            val cityCustomer = if (customer?.city == null) "" else customer?.city + ", "
            val streetCustomer = if (customer?.street == null) "" else customer?.street + " "
            val locumNumberCustomer = if (customer?.locumNumber == null) "" else customer?.locumNumber

            // When the trimmed street ends in a digit, the locum number is joined with a slash.
            // For example, city "Town", street "Oak 5" and locum "3" give "Town, Oak 5/3", while
            // street "Oak" gives "Town, Oak 3".
            val reflektor = streetCustomer.trim().matches("^.*\\d$".toRegex())
            val streetLabel = (if (reflektor) streetCustomer.trim() else streetCustomer) + if (reflektor) "/$locumNumberCustomer" else locumNumberCustomer
            var description: SpannableStringBuilder = SpannableStringBuilder()
            description.append(SpannableTextUtils.createFormatedText(cityCustomer, Color.BLACK, 12f, 0))
            description.append(SpannableTextUtils.createFormatedText(streetLabel, Color.BLACK, 12f, 0))

            nrl.setTextValue(description)

            //visitType
            var routeKind = if (customer?.routeKindId == null) null else RouteKind.find(customer?.routeKindId as Int)

            // Written only when the customer has a route kind id that RouteKind.find resolves.
            // Otherwise the label keeps what it showed before.
            if (routeKind != null) {

                description = SpannableStringBuilder()
                description.append(SpannableTextUtils.createFormatedText(
                        resources.getString(R.string.defVisitType),
                        Color.BLACK,
                        12f,
                        0))

                description.append(SpannableTextUtils.createFormatedText(routeKind!!.routeName, Color.BLACK, 12f, 1))

                val nrl1 = findViewById<View>(R.id.customerRouteKind) as Label
                nrl1.setSingleLine(false)
                nrl1.setLines(2)

                nrl1.setTextValue(description)
            }

            // Marked here, after the page-specific panels above have already checked the old value
            // in this same call.
            _isHeaderFilled = true
        }

        val entity: Entity
        val loadedData = EntityData()
        entity = Entity(EntityType.Customer.getValue())

        // Second stage: page content. loadedData carries the customer under the Customer entity
        // for the attribute lists, while each list page gets its own EntityData holding only
        // CustomerId.
        when (pageType) {
            // The tile grid has no refresh branch and is built only when INFO_PAGE is not yet
            // recorded. A rebuild therefore needs INFO_PAGE removed from _pagesFilled, as
            // onConfigurationChanged does.
            PageType.INFO_PAGE -> if (!_pagesFilled.contains(pageType)) {
                //customer info

                val context = this as Context
                _tileGridContainer = LinearLayout(context)
                val tileGridContainer = _tileGridContainer
                tileGridContainer!!.orientation = LinearLayout.VERTICAL
                tileGridContainer!!.gravity = Gravity.CENTER_HORIZONTAL

                val buttons = createButtonsForCustomGrid()
                // Rows hold 4 tiles in landscape and 2 in portrait. For example, 7 visible tiles
                // in portrait give rows of 2, 2, 2 and 1, with the last row centered.
                val buttonsInRow = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 4 else 2

                var index = 0
                while (index < buttons.size) {
                    val tableRow = LinearLayout(context)
                    tableRow.orientation = LinearLayout.HORIZONTAL
                    tableRow.gravity = Gravity.CENTER

                    for (j in 0 until buttonsInRow) {
                        if (index + j < buttons.size) {
                            tableRow.addView(buttons[index + j])
                        }
                    }

                    tileGridContainer.addView(tableRow)
                    index += buttonsInRow
                }

                content.addView(tileGridContainer)
            }
            // On the first visit the details list is filled from the DataCustomerCardDetail
            // repository; later visits refresh it with the current customer and attributes.
            // Nothing happens if the view is not found.
            PageType.DETAIL_PAGE -> {
                val list = findViewById<AttributeList>(R.id.customerDetailInformationList)

                if (list != null) {
                    loadedData.addEntityElement(entity, customer)

                    if(_customerAttributes != null)
                        loadedData.addEntityElement(Entity(EntityType.CustomerAttributes.getValue()), _customerAttributes)

                    if (_pagesFilled.contains(pageType)) {
                        list.refresh(loadedData)
                    } else {
                        list.showHeader(false)
                        list.fillList(RepositoryIdentity(RepositoryType.DataCustomerCardDetail.getValue()), 1, loadedData, true)
                    }
                }
            }
            PageType.ADD_INFO -> {

                loadedData.addEntityElement(entity, customer)

                // Created and filled once, then refreshed on every visit including the first. A
                // VIES result written by checkVIES therefore also appears when the page is shown
                // again.
                if (!_pagesFilled.contains(pageType)) {
                    //for attribute

                    _addInfo_list = AttributeList(this, BinaryService.getInstance())
                    content.addView(_addInfo_list)
                    _addInfo_list?.showHeader(false)

                    _addInfo_list?.fillList(RepositoryIdentity(RepositoryType.DataCustomerVerificationList.getValue()), 1, loadedData, true)
                }

                _addInfo_list?.refresh(loadedData)
            }
            // The address attribute list sits below the localize panel and follows the same
            // pattern: create once, refresh on every visit.
            PageType.CONTACT_PAGE -> {

                loadedData.addEntityElement(entity, customer)

                if (!_pagesFilled.contains(pageType)) {
                    //for attribute

                    _addressList = AttributeList(this, BinaryService.getInstance())
                    content.addView(_addressList)
                    _addressList?.showHeader(false)

                    _addressList?.fillList(RepositoryIdentity(RepositoryType.DataCustomerCardAddress.getValue()), 1, loadedData, true)
                }

                _addressList?.refresh(loadedData)
            }
            // Contact persons are loaded by CustomerId only. The click listener is attached once,
            // together with the list, and opens the selected contact's card.
            PageType.CONTACT_PERSONS_PAGE -> {
                val entityData = EntityData()
                entityData.setValue(Entity(EntityType.CustomerContact.getValue()), "CustomerId", _customerId)

                if (!_pagesFilled.contains(pageType)) {
                    _contactList = CardActivityHelper.createListFromRepository(this as Context,
                                                                               RepositoryType.CustomerContactList,
                                                                               resources.getString(R.string.ListContactPersonsTitle),
                                                                               !_isReview)
                    content.addView(_contactList)

                    _contactList?.setOnItemClicked(_onContactClicked)
                }

                _contactList?.refresh(entityData)
            }
            // Delivery addresses follow the same create-once, refresh-always pattern, keyed by
            // CustomerId under the DeliveryAddress entity.
            PageType.DELIVERY_ADDRESSES_PAGE -> {
                val entityData = EntityData()
                entityData.setValue(Entity(EntityType.DeliveryAddress.getValue()), "CustomerId", _customerId)

                if (!_pagesFilled.contains(pageType)) {
                    _deliveryAddressList = CardActivityHelper.createListFromRepository(this as Context,
                                                                                       RepositoryType.DeliveryAddressList,
                                                                                       resources.getString(R.string.ListDeliveryAddressTitle),
                                                                                       false)
                    content.addView(_deliveryAddressList)

                    _deliveryAddressList?.setOnItemClicked(_onDeliveryAddressClicked)
                }

                _deliveryAddressList?.refresh(entityData)
            }
            PageType.VAT_GROUP_PAGE -> {
                val entityData = EntityData()
                entityData.setValue(Entity(EntityType.CustomerVatGroup.getValue()), "CustomerId", _customerId)

                // The VAT group list gets a context menu opened by long press with the pressed
                // position. _deleteVatGroupYesClick later reads that position from the menu.
                if (!_pagesFilled.contains(pageType)) {
                    _vatGroupList = CardActivityHelper.createListFromRepository(this as Context,
                                                                                RepositoryType.DataCustomerCardVatGroup,
                                                                                resources.getString(R.string.menuVatGroupAddLabel),
                                                                                false)
                    _vatGroupList?.addControl(getVatGroupContextMenu() as IControl, ControlLayoutInfo(0, null))
                    _vatGroupList?.setOnLongItemClicked { position -> _vatGroupContextMenu?.show(position) }

                    content.addView(_vatGroupList)

                }

                _vatGroupList?.refresh(entityData)
            }
            // The trade page holds two attribute lists, sale data and blockade, each filled from
            // its own repository on the first visit and refreshed afterwards. A list whose view is
            // missing is skipped.
            PageType.TRADE_PAGE -> {
                //addInfoTrade
                run {
                    val list = findViewById<AttributeList>(R.id.customerTradeInformationList)

                    if (list != null) {
                        loadedData.addEntityElement(entity, customer)

                        if (_pagesFilled.contains(pageType)) {
                            list.refresh(loadedData)
                        } else {
                            list.showHeader(false)
                            list.fillList(RepositoryIdentity(RepositoryType.DataCustomerCardSale.getValue()), 1, loadedData, true)
                        }
                    }
                }

                //managmentTrade
                run {
                    val list = findViewById<AttributeList>(R.id.customerBlockadeList)

                    if (list != null) {
                        loadedData.addEntityElement(entity, customer)

                        if (_pagesFilled.contains(pageType)) {
                            list.refresh(loadedData)
                        } else {
                            list.showHeader(false)
                            list.fillList(RepositoryIdentity(RepositoryType.DataCustomerCardBlockade.getValue()), 1, loadedData, true)
                        }
                    }
                }
            }
            // Clicks on bank accounts are handled only in review mode, which is also the only mode
            // in which the page is added.
            PageType.BANK_ACCOUNTS_PAGE -> {
                val entityData = EntityData()
                entityData.setValue(Entity(EntityType.CustomerBankAccount.getValue()), "CustomerId", _customerId)

                if (!_pagesFilled.contains(pageType)) {
                    _bankAccountList = CardActivityHelper.createListFromRepository(this as Context,
                                                                                   RepositoryType.CustomerBankAccountList,
                                                                                   resources.getString(R.string.ListBankAccountsTitle),
                                                                                   !_isReview)
                    content.addView(_bankAccountList)

                    if (_isReview) {
                        _bankAccountList?.setOnItemClicked(_onAccountClicked)
                    }
                }

                _bankAccountList?.refresh(entityData)
            }
        }

        // Recorded after content creation, so a page whose branch threw is created again on its
        // next visit.
        if (!_pagesFilled.contains(pageType)) {
            _pagesFilled.add(pageType)
        }
    }

    /**
     * Adds the remarks button only when it is enabled for customers, when the step count is 0 or
     * the card is in review mode, and when the base layout exists.
     */
    private fun initRemarksFab() {
        if (!RemarksFloatingButtonHelper.isEnabledForCustomer()) {
            return
        }
        if (_stepsCount > 0 && !_isReview) {
            return
        }
        val mainLayout = mainLayout
        if (null != mainLayout) {
            val helper = RemarksFloatingButtonHelper(this)
            helper.addTo(mainLayout, _customerId)
        }
    }

    /**
     * Builds a padded, clickable row with a bold label in the accent color, wrapped in a vertical
     * layout that starts with a spacer. A click runs checkVIES through _checkVIESOnClickListener.
     */
    private fun createCheckInVIESPanel(): View? {
        val context = this as Context

        val mainLayout = LinearLayout(context)
        mainLayout.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.addView(VerticalSpacer(context))

        val panel = RelativeLayout(context)

        val panelParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        panel.layoutParams = panelParams
        panel.setPadding(DisplayMeasure.getInstance().scalePixelLength(10),
                DisplayMeasure.getInstance().scalePixelLength(10),
                DisplayMeasure.getInstance().scalePixelLength(10),
                DisplayMeasure.getInstance().scalePixelLength(10))
        panel.setOnClickListener(_checkVIESOnClickListener)

        val imagePatam = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        imagePatam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

        val infoLabel = Label(context)
        val infoLabelParam = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        infoLabelParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        infoLabel.layoutParams = infoLabelParam
        val labelText = SpannableString(resources.getString(R.string.CHECK_VIES))
        labelText.setSpan(StyleSpan(Typeface.BOLD), 0, labelText.length, 0)
        infoLabel.setText(labelText)
        infoLabel.setTextColor(Color.BLACK)
        infoLabel.setTextSize(12.0f)
        infoLabel.gravity = Gravity.START
        infoLabel.setTextColor(Color.rgb(0x8a, 0x0d, 0x32))

        panel.addView(infoLabel)
        mainLayout.addView(panel)
        return mainLayout
    }

    /**
     * Builds up to three rows, each preceded by a spacer. The map row is always present; the
     * customer geolocation row appears when RequestCustomerGeolocation is true; the visit row
     * appears when RequestVisitGeolocation is 1 on a visit. The geolocation icons are kept in
     * fields so the completion callbacks can color them.
     */
    private fun createLocalizePanel(): View {
        val context = this as Context

        val mainLayout = LinearLayout(context)
        mainLayout.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.addView(VerticalSpacer(context))

        val panel = RelativeLayout(context)

        val panelParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        panel.layoutParams = panelParams
        panel.setPadding(DisplayMeasure.getInstance().scalePixelLength(10),
                DisplayMeasure.getInstance().scalePixelLength(10),
                DisplayMeasure.getInstance().scalePixelLength(10),
                DisplayMeasure.getInstance().scalePixelLength(10))
        panel.setOnClickListener(onClickLocalizeOnMap)

        val image = ImageView(context)
        image.scaleType = android.widget.ImageView.ScaleType.CENTER
        val imagePatam = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        imagePatam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        image.layoutParams = imagePatam
        image.setImageResource(R.drawable.ico_compass)
        image.setPadding(DisplayMeasure.getInstance().scalePixelLength(5), 0, DisplayMeasure.getInstance().scalePixelLength(5), 0)
        // The view ids 2, 3 and 4 serve as anchors for LEFT_OF rules, keeping each label to the
        // left of its icon inside its own RelativeLayout.
        image.id = 2

        val infoLabel = Label(context)
        val infoLabelParam = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        infoLabelParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        infoLabelParam.addRule(RelativeLayout.LEFT_OF, 2)
        infoLabel.layoutParams = infoLabelParam
        val labelText = SpannableString(resources.getString(R.string.LOCALIZE_CUSTOMER_ON_MAP))
        labelText.setSpan(StyleSpan(Typeface.BOLD), 0, labelText.length, 0)
        infoLabel.setText(labelText)
        infoLabel.setTextColor(Color.BLACK)
        infoLabel.setTextSize(12.0f)
        infoLabel.gravity = Gravity.START

        panel.addView(infoLabel)

        panel.addView(image)
        mainLayout.addView(panel)

        // _infoLabelGeolocationCustomer is assigned before setCustomerGeolocationText runs,
        // because that method writes into the field.
        if (ParameterManager.getBoolean(ParameterType.RequestCustomerGeolocation, false)) {
            mainLayout.addView(VerticalSpacer(context))

            _geolocalizeCustomerButton = RelativeLayout(context)

            val panelParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            _geolocalizeCustomerButton!!.layoutParams = panelParams
            _geolocalizeCustomerButton!!.setPadding(DisplayMeasure.getInstance().scalePixelLength(10),
                    DisplayMeasure.getInstance().scalePixelLength(10),
                    DisplayMeasure.getInstance().scalePixelLength(10),
                    DisplayMeasure.getInstance().scalePixelLength(10))
            _geolocalizeCustomerButton!!.setOnClickListener(onClickGeolocalizeCustomer)

            imageWithCustomer = ImageView(context)
            imageWithCustomer!!.scaleType = android.widget.ImageView.ScaleType.CENTER
            val imageParamsGeolocation = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            imageParamsGeolocation.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            imageWithCustomer!!.layoutParams = imageParamsGeolocation
            imageWithCustomer!!.setImageResource(R.drawable.ico_person_target)
            imageWithCustomer!!.setPadding(DisplayMeasure.getInstance().scalePixelLength(1), 0, DisplayMeasure.getInstance().scalePixelLength(1), 0)
            imageWithCustomer!!.id = 3

            _infoLabelGeolocationCustomer = Label(context)
            val infoLabelParamGeolocation = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            infoLabelParamGeolocation.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            infoLabelParamGeolocation.addRule(RelativeLayout.LEFT_OF, 3)
            _infoLabelGeolocationCustomer!!.layoutParams = infoLabelParamGeolocation
            setCustomerGeolocationText()
            _infoLabelGeolocationCustomer!!.setTextSize(12.0f)
            _infoLabelGeolocationCustomer!!.gravity = Gravity.START or Gravity.CENTER_VERTICAL

            _geolocalizeCustomerButton!!.addView(_infoLabelGeolocationCustomer)
            _geolocalizeCustomerButton!!.addView(imageWithCustomer)

            mainLayout.addView(_geolocalizeCustomerButton)
        }

        // The value 1 is also the default, so a visit shows this row when the parameter is not
        // set.
        if (ParameterManager.getInteger(ParameterType.RequestVisitGeolocation, 1) == 1 && _isVisit) {
            mainLayout.addView(VerticalSpacer(context))

            val visitLocalizeButton = RelativeLayout(context)

            var panelParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            visitLocalizeButton.layoutParams = panelParams
            visitLocalizeButton.setPadding(DisplayMeasure.getInstance().scalePixelLength(10),
                    DisplayMeasure.getInstance().scalePixelLength(10),
                    DisplayMeasure.getInstance().scalePixelLength(10),
                    DisplayMeasure.getInstance().scalePixelLength(10))
            visitLocalizeButton.setOnClickListener(onClickGeolocalizeVisit)

            imageWithVisit = ImageView(context)
            imageWithVisit!!.scaleType = android.widget.ImageView.ScaleType.CENTER
            var imagePatam: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            imagePatam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            imageWithVisit!!.layoutParams = imagePatam
            imageWithVisit!!.setImageResource(R.drawable.ico_person_target)
            imageWithVisit!!.setPadding(DisplayMeasure.getInstance().scalePixelLength(1), 0, DisplayMeasure.getInstance().scalePixelLength(1), 0)
            imageWithVisit!!.id = 4

            val visitInfoLabel = Label(context)
            val infoLabelParamGeolocation = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            infoLabelParamGeolocation.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            infoLabelParamGeolocation.addRule(RelativeLayout.LEFT_OF, 4)
            visitInfoLabel.layoutParams = infoLabelParamGeolocation
            val labelText = SpannableString(resources.getString(R.string.SAVE_VISIT_GEOLOCALIZATION))
            labelText.setSpan(StyleSpan(Typeface.BOLD), 0, labelText.length, 0)
            visitInfoLabel.setText(labelText)
            visitInfoLabel.setTextColor(Color.BLACK)
            visitInfoLabel.setTextSize(12.0f)
            visitInfoLabel.gravity = Gravity.START or Gravity.CENTER_VERTICAL

            visitLocalizeButton.addView(visitInfoLabel)

            visitLocalizeButton.addView(imageWithVisit)

            mainLayout.addView(visitLocalizeButton)
        }
        return mainLayout
    }

    /**
     * Both color setters do nothing while the matching row has not been built, for example when
     * the parameters hide it.
     */
    private fun setImageVisitColor(color: Int) {
        imageWithVisit?.setBackgroundColor(color)
    }

    private fun setImageCustomerColor(color: Int) {
        imageWithCustomer?.setBackgroundColor(color)
    }

    /**
     * A customer that is not localized gets the save text in the accent color; a localized one
     * gets the update text in black. Both are bold.
     */
    private fun setCustomerGeolocationText() {
        var colorLabel = Color.BLACK
        var labelText: SpannableString
        if (!isLocalized()) {
            colorLabel = Color.rgb(0x8a, 0x0d, 0x32)
            labelText = SpannableString(resources.getString(R.string.SAVE_GEOLOCALIZATION))
        } else {
            labelText = SpannableString(resources.getString(R.string.ACTUALIZE_GEOLOCALIZATION))
        }

        labelText.setSpan(StyleSpan(Typeface.BOLD), 0, labelText.length, 0)
        _infoLabelGeolocationCustomer?.setText(labelText)
        _infoLabelGeolocationCustomer?.setTextColor(colorLabel)
    }

    /**
     * A missing customer counts as not localized.
     */
    private fun isLocalized(): Boolean {
        return _customer?.isLocalized ?: false
    }

    /**
     * Pages are added in display order: info (review only), details, contact, contact persons,
     * delivery addresses, VAT group, trade, bank accounts (trade access and review), and
     * additional data. Access-gated layouts are inflated before their check and are not added when
     * access is denied. An exception stops the adding of any further pages.
     */
    private fun prepareTabPagesNext() {
        lateinit var content: ScrollView
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        try {
            if (_isReview) {
                var page = TabPage(this)
                page.setTitle(getString(R.string.CustomerReviewTitle))
                page.setIndicator(resources.getString(R.string.PageInfoTitle))

                content = inflater.inflate(R.layout.customer_card_information_page, null) as ScrollView
                content.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                page.addView(content, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

                _tab?.addPage(PageInfoName, page)
            }

            run {

                val page = TabPage(this)
                page.setIndicator(resources.getString(R.string.PageDetailsTitle))
                content = inflater.inflate(R.layout.customer_card_detail_page, null) as ScrollView
                content.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                page.addView(content)

                _tab?.addPage(PageDetailsName, page)


                val page2 = TabPage(this)
                page2.setIndicator(resources.getString(R.string.PageContactTitle))
                content = inflater.inflate(R.layout.customer_card_contact_page, null) as ScrollView
                content.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                page2.addView(content)
                _tab?.addPage(PageContactName, page2)

                val page4 = TabPage(this)
                page4.setIndicator(resources.getString(R.string.PageContactPersonsTitle))
                content = inflater.inflate(R.layout.customer_card_contact_persons_page, null) as ScrollView
                content.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                page4.addView(content)
                // Contact persons, delivery addresses and VAT groups each need read access on
                // their own code to get a tab.
                if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KKontrahenciOsobyKOntaktowe, AccessRange.KOdczyt, null, null)) {
                    _tab?.addPage(PageContactPersonsName, page4)
                }

                val page4A = TabPage(this)
                page4A.setIndicator(resources.getString(R.string.ListDeliveryAddressTitle))
                content = inflater.inflate(R.layout.customer_card_delivery_address_page, null) as ScrollView
                content.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                page4A.addView(content)
                if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KOdczyt, null, null)) {
                    _tab?.addPage(resources.getString(R.string.ListDeliveryAddressTitle), page4A)
                }

                val pageVatGroup = TabPage(this)
                pageVatGroup.setIndicator(resources.getString(R.string.menuVatGroupAddLabel))
                content = inflater.inflate(R.layout.customer_card_vat_group_page, null) as ScrollView
                content.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                pageVatGroup.addView(content)
                if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KCusVatGroup, AccessRange.KOdczyt, null, null)) {
                    _tab?.addPage(PageVatGroupName, pageVatGroup)
                }

                val canShowPage = canShowPage()

                if(canShowPage) {
                    val page3 = TabPage(this)
                    page3.setIndicator(resources.getString(R.string.PageTradeTitle))
                    content = inflater.inflate(R.layout.customer_card_trade_page, null) as ScrollView
                    content.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    page3.addView(content)
                    _tab?.addPage(PageSaleName, page3)
                }

                // Bank accounts reuse the trade access result and also require review mode.
                if(canShowPage && _isReview){
                    val page5 = TabPage(this)
                    page5.setIndicator(resources.getString(R.string.PageBankAccountsTitle))
                    content=inflater.inflate(R.layout.customer_card_bank_accounts_page,null) as ScrollView
                    content.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT))
                    page5.addView(content)
                    _tab?.addPage(PageBankAccountsName,page5)
                }

                val page9 = TabPage(this)
                page9.setIndicator(resources.getString(R.string.PageAdditionalData))
                content = inflater.inflate(R.layout.customer_card_add_data_page, null) as ScrollView
                content.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                page9.addView(content)
                _tab?.addPage(AdditionalData, page9)

                _tab?.setTabWidthForText()
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Creates the Tab and subscribes _selectedChanged, so every tab switch fills the selected
     * page. It then puts the Tab into the content area and adds the pages.
     */
    private fun prepareTabPages() {

        _tab = Tab(this)
        _tab!!.addOnSelectedChanged(_selectedChanged)

        _tab!!.setLayoutParams(LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT))

        val styles: TabsStyle
            styles = TabsStyle.Normal
        _tab!!.setTabsStyle(styles)

        addContent(_tab!!)
        prepareTabPagesNext()
    }

    /**
     * Matches the selected tab key to a PageType. The first six keys are tested as one chain,
     * while trade, bank accounts and additional data are tested separately, so a later match
     * overrides an earlier one. Returns null when no key matches.
     */
    private fun getCurrentPage(): PageType? {
        var type: PageType? = null

        // Without a tab, a placeholder Tab is stored, back navigation is triggered and INFO_PAGE
        // is returned.
        if (_tab == null)
        {
            _tab = Tab(this)
            onBackPressed()
            return PageType.INFO_PAGE
        }

        if (_tab!!.isTabSelected(PageInfoName)) {
            type = PageType.INFO_PAGE
        } else if (_tab!!.isTabSelected(PageDetailsName)) {
            type = PageType.DETAIL_PAGE
        } else if (_tab!!.isTabSelected(PageContactName)) {
            type = PageType.CONTACT_PAGE
        } else if (_tab!!.isTabSelected(PageContactPersonsName)) {
            type = PageType.CONTACT_PERSONS_PAGE
        } else if (_tab!!.isTabSelected(resources.getString(R.string.ListDeliveryAddressTitle))) {
            type = PageType.DELIVERY_ADDRESSES_PAGE
        } else if (_tab!!.isTabSelected(PageVatGroupName)) {
            type = PageType.VAT_GROUP_PAGE
        }
        if (_tab!!.isTabSelected(PageSaleName)) {
            type = PageType.TRADE_PAGE
        }
        if(_tab!!.isTabSelected(PageBankAccountsName)){
            type=PageType.BANK_ACCOUNTS_PAGE
        }
        if (_tab!!.isTabSelected(AdditionalData)) {
            type = PageType.ADD_INFO
        }

        return type
    }

    /**
     * Checks read access for one code, creating _access on first use.
     */
    private fun canShowButton(aAccessCode: AccessCode): Boolean {
        var canShow = false

        if (_access == null) {
            _access = AccessDefinitionRepository(null)
        }
        canShow = _access != null && _access!!.CheckAccessDefinition(aAccessCode, AccessRange.KOdczyt, null, null)

        return canShow
    }

    /**
     * The tile at index 7 shows unless the SellHistory parameter is false. A failing lookup leaves
     * it visible.
     */
    private fun isSellHistoryEnabled(): Boolean {
        var canShow = true
        try {
            canShow = ParameterManager.getBoolean(ParameterType.SellHistory, true)
        } catch (e: Exception) {
        }

        return canShow
    }

    /**
     * Creates one tile per allowed index. The tile's id is its index, which doAction turns into a
     * window type. The icon comes from BinaryService when it exists, with top padding to space it
     * from the label.
     */
    private fun createButtonsForCustomGrid(): List<Button> {
        val views = ArrayList<Button>()
        for (i in _buttonsIconsId.indices) {
            if (doCanShowButton(i)) {
                val iconId = _buttonsIconsId[i]
                val label = _buttonsLabels[i]
                val width = DisplayMeasure.getInstance().scalePixelLength(135)
                val height = DisplayMeasure.getInstance().scalePixelLength(130)

                val actionButtonWireRow = Button(this)

                actionButtonWireRow.setBackgroundColor(Color.rgb(0xf6, 0xf6, 0xf6))
                actionButtonWireRow.setTextColor(Color.rgb(0x2e, 0x2e, 0x2e))
                actionButtonWireRow.id = i
                val layoutParameters = LinearLayout.LayoutParams(width, height)
                layoutParameters.setMargins(20, 20, 20, 20)
                actionButtonWireRow.layoutParams = layoutParameters
                actionButtonWireRow.gravity = Gravity.CENTER_HORIZONTAL
                actionButtonWireRow.text = label
                actionButtonWireRow.textSize = 12f

                val draweble = BinaryService.getInstance().getDrawable(iconId)
                if (draweble != null) {
                    actionButtonWireRow.setCompoundDrawablesWithIntrinsicBounds(null, draweble, null, null)
                    actionButtonWireRow.setPadding(0, DisplayMeasure.getInstance().scalePixelLength(12), 0, 0)
                }

                actionButtonWireRow.setOnClickListener(_onTileClickListener)

                views.add(actionButtonWireRow)
            }
        }
        return views
    }

    /**
     * Index-to-permission table for the tiles: a tile shows when any of its listed codes grants
     * read access. Index 7 depends on a parameter, and indexes without a branch are shown.
     */
    private fun doCanShowButton(buttonIndex: Int): Boolean {
        return when (buttonIndex) {
            0 -> canShowButton(AccessCode.KAccFaktury) || canShowButton(AccessCode.KAccParagony)
            1 -> canShowButton(AccessCode.KAccZamDost) || canShowButton(AccessCode.KAccZamOdb) || canShowButton(AccessCode.KAccOffer)
            2 -> canShowButton(AccessCode.KAccZamZewnetrz)
            3 -> canShowButton(AccessCode.KAccMagSU) || canShowButton(AccessCode.KAccMagWZ) || canShowButton(AccessCode.KAccMagMW)
            4 -> canShowButton(AccessCode.KAccFinKP) || canShowButton(AccessCode.KAccFinKW)
            5 -> canShowButton(AccessCode.KRozrachunki)
            6 -> canShowButton(AccessCode.KSurvey)
            7 -> isSellHistoryEnabled()
            else -> true
        }
    }

    /**
     * Add proposes menu.
     */
    @Override
    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Page-specific items are added only when the base class lets the menu show. The method
        // returns true either way.
        if (super.onPrepareOptionsMenu(menu)) {
            // No page selected means nothing is added but the menu still shows.
            val currPage = getCurrentPage() ?: return true

            when (currPage) {
                PageType.CONTACT_PERSONS_PAGE -> {
                    // The add-contact item appears for a customer not marked deleted but stays
                    // disabled without KDodawanie access. The delivery and VAT items are instead
                    // left out entirely without access.
                    if (_customer == null || !_customer!!.IsDeleted()) {
                        val contactAddMenuItem = menu.add(Menu.FIRST,
                                                          MenuCustomerContactAdd,
                                                          Menu.NONE,
                                                          resources.getString(R.string.MenuCustomerContactAddLabel))
                        contactAddMenuItem.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_add_circle, null)

                        try {
                            contactAddMenuItem.isEnabled =
                            AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KKontrahenciOsobyKOntaktowe, AccessRange.KDodawanie, null, null)
                            
                        } catch (e: Exception) {
                            ExceptionHandler.handleException(e)
                        }

                    }
                }
                PageType.DELIVERY_ADDRESSES_PAGE -> try {
                    val repo = AccessDefinitionRepository(null)
                    if (repo.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KDodawanie, null, null)) {
                        if (_customer == null || !_customer!!.IsDeleted()) {
                            val contactAddMenuItem = menu.add(Menu.FIRST,
                                                              MenuDeliveryAddressAdd,
                                                              Menu.NONE,
                                                              resources.getString(R.string.menuDeliveryAddressAddLabel))
                            contactAddMenuItem.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_add_circle, null)
                        }
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
                PageType.VAT_GROUP_PAGE -> try {
                    var repo = AccessDefinitionRepository(null)
                    if (repo.CheckAccessDefinition(AccessCode.KCusVatGroup, AccessRange.KDodawanie, null, null)) {
                        if (_customer == null || !_customer!!.IsDeleted()) {
                            val repository = CustomerVatGroupRepository(null)
                            // Only one VAT group is offered: the add item disappears once
                            // hasVatGroup reports one. The value -1 is passed when there is no id.
                            val hasVatGroup = repository.hasVatGroup(_customerId ?: -1)
                            if (!hasVatGroup) {
                                val vatGroupMenuItem = menu.add(Menu.FIRST,
                                                        MenuVatGroup,
                                                        Menu.NONE,
                                                        resources.getString(R.string.menuVatGroupAddLabel))
                                vatGroupMenuItem.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_add_circle, null)
                            }
                        }
                    }
                } catch (e: Exception) {
                    ExceptionHandler.handleException(e)
                }
                // Adding a bank account is offered only in review mode, matching the page itself.
                PageType.BANK_ACCOUNTS_PAGE -> {
                    if((_customer == null || !_customer!!.IsDeleted()) && _isReview){
                        val bankAccountMenuItem = menu.add(Menu.FIRST,MenuBankAccountAdd,Menu.NONE,
                                resources.getString(R.string.menuBankAccountAddLabel))
                        bankAccountMenuItem.icon = ResourcesCompat.getDrawable(resources,R.drawable.ico_add_circle,null)
                    }
                }
                else ->//Info page
                    if (_isReview) {
                        // Every other page, info included, offers editing in review mode. Delete
                        // and anonymise appear for a customer that is neither deleted nor
                        // anonymised. An anonymised customer gets neither item, and a deleted one
                        // that is not anonymised gets restore.
                        val customerEditMenuItem = menu.add(Menu.FIRST,
                                                            MenuCustomerEdit,
                                                            Menu.NONE,
                                                            resources.getString(R.string.MenuCustomerEditLabel))
                        customerEditMenuItem.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_edit, null)

                        if ((_customer == null || !_customer!!.IsDeleted()) && (_customer == null || !_customer!!.IsAnonymisated())) {
                            val deleteMenuItem = menu.add(Menu.FIRST,
                                                          MenuCustomerDelete,
                                                          Menu.NONE,
                                                          resources.getString(R.string.MenuCustomerDeleteLabel))
                            deleteMenuItem.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_delete, null)

                            val anonymisationMenuItem = menu.add(Menu.FIRST,
                                                                 MenuCustomerAnonymisation,
                                                                 Menu.NONE,
                                                                 resources.getString(R.string.MenuCustomerAnonymisationLabel))
                            anonymisationMenuItem.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_anonymisation, null)

                        } else if (_customer != null && _customer!!.IsAnonymisated()) {
                        } else {
                            val undeleteMenuItem = menu.add(Menu.FIRST,
                                                            MenuCustomerUnDelete,
                                                            Menu.NONE,
                                                            resources.getString(R.string.MenuCustomerUnDeleteLabel))
                            undeleteMenuItem.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_person_reload, null)
                        }
                    }
            }
        }
        return true
    }

    //Menu codes.
    private val MenuCustomerAnonymisation = 111
    /**
     * Ids of the items added in onPrepareOptionsMenu. onOptionsItemSelected dispatches on them,
     * and ids not listed here are passed on to the base class.
     */
    private val MenuCustomerEdit = 100
    private val MenuCustomerDelete = 101
    private val MenuCustomerUnDelete = 102
    private val MenuCustomerContactAdd = 200
    private val MenuBankAccountAdd = 300
    private val MenuDeliveryAddressAdd = 400
    private val MenuVatGroup = 500

    /**
     * Maps item ids to actions. An exception from an action is reported and the item then counts
     * as not handled.
     */
    @Override
    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            when (item.itemId) {
                MenuCustomerEdit -> {
                    editCustomer()
                    return true
                }
                MenuCustomerDelete -> {
                    tryDeleteCustomer()
                    return true
                }
                MenuCustomerUnDelete -> {
                    askForUnDelete()
                    return true
                }
                MenuCustomerAnonymisation -> {
                    tryCustomerAnonymisation()
                    return true
                }
                MenuCustomerContactAdd -> {
                    addCustomerContact()
                    return true
                }
                MenuBankAccountAdd -> {
                    addCustomerBankAccount()
                    return true
                }
                MenuDeliveryAddressAdd -> {
                    addDeliveryAddress()
                    return true
                }
                MenuVatGroup -> {
                    addVatGroup()
                    return true
                }
                else -> return super.onOptionsItemSelected(item)
            }
        } catch (ex: Exception) {
            ExceptionHandler.handleException(ex)
            return false
        }

    }

    /**
     * Localize the place when user tap on particular widget.
     */
    private fun localizeOnMap() {
        // Opens the customer's address through GeoManager. When the customer already has
        // coordinates, they are set on the GeoManager as well.
        val local = GeoManager(_customer?.street, _customer?.postalCode, _customer?.city, _customer?.locumNumber)

        if (isLocalized()) {
            local.setLatitude(_customer?.latitude.toString())
            local.setLongitude(_customer?.longitude.toString())
        }
        local.localize()
    }

    /**
     * Processing click on particular widget event - fetch current customer address geopoints.
     */
    private fun processCustomerGeolocalize() {
        // Uses its own request code, REQUEST_LOCATION_CUSTOMER_ADDRESS_ON_CLICK, and returns
        // without geolocating whenever it requests the permission.
        val permissionState = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)

        if(BaseActivity.hasPermissions(this, *permissionState)){
            ActivityCompat.requestPermissions(this, permissionState, REQUEST_LOCATION_CUSTOMER_ADDRESS_ON_CLICK)
            return
        }

        // The support object is built once per activity: for the CustomerCard point, with the
        // Customer entity and this customer's id, and with a single GeolocationRequest definition
        // that asks for confirmation.
        if (_gpsSupportCustomer == null) {
            _gpsSupportCustomer = GpsSupportManager.getInstance().getGpsSupport(GeolocationExecutionPoint.CustomerCard)
            _gpsSupportCustomer?.entityId = EntityType.Customer.getValue()
            _gpsSupportCustomer?.entityElementId = _customerId

            val definition: GeoloactionDefinition = GeoloactionDefinition()
            definition.geolocationModeId = GeolocationMode.WithConfirmation
            definition.geolocationType = GeolocationType.GeolocationRequest

            val definitionsSet: MutableList<GeoloactionDefinition> = mutableListOf()
            definitionsSet.add(definition)

            _gpsSupportCustomer?.setGeolocationDefinitionCollection(definitionsSet)

            val context: Context = this
            _gpsSupportCustomer?.setContext(context)
        }

        // Each call runs a new GpsSupportProcessor over the shared support object, with
        // _gpsJobCompleteCustomer as callback, and registers it with addGpsSupport.
        _gpsSupportCustomer?.let {
            val gpsSupportProcessor = GpsSupportProcessor(it)
            gpsSupportProcessor.setGpsJobComplete(_gpsJobCompleteCustomer)
            gpsSupportProcessor.process()

            addGpsSupport(gpsSupportProcessor)
        }
    }

    /**
     * Request with [android.Manifest.permission.ACCESS_FINE_LOCATION] based on particular mode setup - with or w/o confirmation.
     *
     *
     * @param mode [pl.zallatia.android.wapromobile.entity.gps.GeolocationMode]
     */
    private fun processVisitGeolocalize(mode: GeolocationMode) {
        // Same pattern as the customer fix, but tagged with the RouteDetail entity while the
        // element id is still _customerId. The mode also picks the permission request code.
        val permissionState = arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val context: Context = this

        if (BaseActivity.hasPermissions(context, *permissionState)){
            ActivityCompat.requestPermissions(context as Activity,
                                              permissionState,
                                              if (mode == GeolocationMode.WithoutConfirmation) REQUEST_LOCATION_CUSTOMER_ADDRESS_WithoutConfirmation else REQUEST_LOCATION_CUSTOMER_ADDRESS_WithConfirmation)
            return
        }

        if (_gpsSupportVisit == null) {
            _gpsSupportVisit = GpsSupportManager.getInstance().getGpsSupport(GeolocationExecutionPoint.CustomerCard)
            _gpsSupportVisit?.entityId = EntityType.RouteDetail.getValue()
            _gpsSupportVisit?.entityElementId = _customerId

            val definition: GeoloactionDefinition = GeoloactionDefinition()
            // The mode is stored in the definition only when the support object is first created,
            // and later calls reuse it. For example, after an automatic fix in onCreate, the
            // button also runs without confirmation.
            definition.geolocationModeId = mode
            definition.geolocationType = GeolocationType.GeolocationRequest

            val definitionsSet: MutableList<GeoloactionDefinition> = mutableListOf()
            definitionsSet.add(definition)

            _gpsSupportVisit?.setGeolocationDefinitionCollection(definitionsSet)

            _gpsSupportVisit?.setContext(context)
        }

        _gpsSupportVisit?.let {
            val gpsSupportProcessor = GpsSupportProcessor(it)
            gpsSupportProcessor.setGpsJobComplete(_gpsJobCompleteVisit)
            gpsSupportProcessor.process()

            addGpsSupport(gpsSupportProcessor)
        }
    }

    /**
     * When cyclic geolocation applies, any pending run is removed and the task starts at once. The
     * task then reschedules itself every _geoTimeInterval minutes until onStop.
     */
    @Override
    public override fun onStart() {
        super.onStart()

        try {
            if (isCycleGeolocalize()) {
                if (timerLocalizeHandler != null) {
                    timerLocalizeHandler?.removeCallbacks(timerLocalizeTask)
                    val cardActivity = _context as? Activity
                    cardActivity?.runOnUiThread(timerLocalizeTask)
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    /**
     * Returns true only when RequestVisitGeolocation is 3 on a visit. As a side effect it reloads
     * the interval from AutomaticGeolocationInterval, keeping the current value when the parameter
     * is null.
     */
    private fun isCycleGeolocalize(): Boolean {
        if (ParameterManager.getInteger(ParameterType.RequestVisitGeolocation, 1) == 3 && _isVisit) {
            _geoTimeInterval = ParameterManager.getInteger(ParameterType.AutomaticGeolocationInterval) ?: _geoTimeInterval
            return true
        } else {
            return false
        }
    }

    /**
     * Besides setting the flag, a true value posts the customer's name and id under CustomersList
     * and sets RESULT_OK, so the calling list can update its row. A false value only clears the
     * flag.
     */
    private fun setIsDataChanged(isDataChanged: Boolean) {
        _isDataChanged = isDataChanged
        if (isDataChanged) {
            val application = getApplication() as WaproMobileApplication
            val data = EntityData()
            val customerEntity = Entity(EntityType.Customer.getValue())
            data.setValue(customerEntity, "CustomerName", _customer?.name)
            data.setValue(customerEntity, "CustomerId", _customer?.customerId)
            application.addContainerData(WindowType.CustomersList.getValue(), data)

            val customerListIntent = Intent()

            setResult(Activity.RESULT_OK, customerListIntent)
        }
    }

    private fun getIsDataChanged(): Boolean {
        return _isDataChanged
    }

    /**
     * Stops the repeating visit fix while the activity is not visible; onStart restarts it.
     */
    @Override
    public override fun onStop() {
        super.onStop()

        if (timerLocalizeHandler != null)
            timerLocalizeHandler!!.removeCallbacks(timerLocalizeTask)
    }

    /**
     * The number of tiles per row depends on orientation, so the grid is detached and INFO_PAGE is
     * unmarked. The grid is rebuilt now if the info page is showing, otherwise on its next
     * selection.
     */
    @Override
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val parent = _tileGridContainer?.parent as? LinearLayout
        parent?.removeView(_tileGridContainer)
        _tileGridContainer = null
        _pagesFilled.remove(PageType.INFO_PAGE)
        try {
            val currPage = getCurrentPage()
            if (currPage == PageType.INFO_PAGE) {
                fillPage(currPage, _customer)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    /**
     * A deleted customer cannot be edited. Otherwise modify access on KKontrahenci is checked. On
     * success the editor opens with CustomerId and the change flag is set, so this card reloads on
     * return. On failure the reason from additionalInfo is shown.
     */
    private fun editCustomer() {
        if (_customer != null && _customer!!.IsDeleted()) {
            showToast(resources.getString(R.string.messageCannotEditDocument))
            return
        }

        val customer = Entity(EntityType.Customer.getValue())

        val canEdit: Boolean
        val repo = AccessDefinitionRepository(null)

        val additionalInfo = StringBuffer()
        canEdit = repo.CheckAccessDefinition(AccessCode.KKontrahenci, AccessRange.KModyfikacja, null, additionalInfo)

        if (canEdit) {
            val application = getApplication() as WaproMobileApplication

            val data = EntityData()
            data.setValue(customer, "CustomerId", _customerId)

            application.addContainerData(WindowType.CustomerEdit.getValue(), data)

            application.startActivity(WindowType.CustomerEdit)

            setIsDataChanged(true)
        } else
            showToast(additionalInfo.toString())
    }

    /**
     * Marks the customer deleted with delProposal 4, saves it, notifies the customers list and
     * closes the card.
     */
    private fun anonymisateCustomer() {
        _customer?.state = EntityState.Deleted
        _customer?.delProposal = 4
        _customer?.persist()
        setIsDataChanged(true)

        finish()
    }

    /**
     * Marks the customer deleted with delProposal 1, saves it, notifies the customers list and
     * closes the card.
     */
    private fun deleteCustomer() {
        _customer?.state = EntityState.Deleted
        _customer?.delProposal = 1
        _customer?.persist()
        setIsDataChanged(true)

        finish()
    }

    /**
     * Removes the customer's route details by id; the manual-action handlers call it before
     * deleteCustomer or anonymisateCustomer.
     */
    private fun deleteCustomerVisits() {
        val repo = RouteDetailRepository(null)
        repo.deleteCustomerRouteDetails(_customer?.customerId)
    }

    /**
     * canDelete's result picks the flow. 0 asks for confirmation, 1 shows the returned reason in
     * an error box, and 2 offers manual anonymisation that also removes route details. Any other
     * value does nothing, and without a customer the result is 0.
     */
    private fun tryCustomerAnonymisation() {

        try {
            val additionalInfo = StringBuffer()
            val cnDelete = if (_customer != null) _customer!!.canDelete(additionalInfo) else 0

            when (cnDelete) {
                0 -> askForAnonymisation()//ask for operation
                1 -> {//show error
                    val _errorBox = ConfirmDialog()

                    _errorBox.showDialog(this as Context,
                                         resources.getString(R.string.AnonymisateCustomerTitle),
                                         additionalInfo.toString(),
                                         null)
                }
                2 -> {//show possiblity to manual delete
                    val _closeQuestionDialog = QuestionDialog(WaproDictionary.YesDeleteButtonText, resources.getString(R.string.NIE))

                    _closeQuestionDialog.showDialog(this as Context,
                                                    resources.getString(R.string.AnonymisateCustomerTitle),
                                                    additionalInfo.toString(),
                                                    _anonymisateCustomerButtonAccept,
                                                    null)
                }
                else -> {
                }
            }

        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    /**
     * _closeQuestionDialog is created once and shared by the delete, anonymise and restore
     * prompts, so its button texts come from whichever of them created it first.
     */
    private fun askForAnonymisation() {

        //init dialog
        if (_closeQuestionDialog == null) {
            _closeQuestionDialog = QuestionDialog(WaproDictionary.YesButtonText, resources.getString(R.string.NIE))
        }

        //show dialog
        if (_closeQuestionDialog != null) {
            _closeQuestionDialog?.let {
                it.showDialog(this as Context,
                               resources.getString(R.string.AnonymisateCustomerTitle),
                               resources.getString(R.string.CustomerAnonymisateMessage),
                               _anonymisateCustomerYesClick,
                               null)
            }
        }
    }

    /**
     * Same dispatch as tryCustomerAnonymisation: 0 confirms, 1 shows the reason, and 2 offers
     * manual deletion with route details removed.
     */
    private fun tryDeleteCustomer() {

        try {
            val additionalInfo = StringBuffer()
            val cnDelete = if (_customer != null) _customer!!.canDelete(additionalInfo) else 0

            when (cnDelete) {
                0 -> askForDelete()//ask for operation
                1 -> {//show error
                    val _errorBox = ConfirmDialog()

                    _errorBox.showDialog(this as Context,
                                resources.getString(R.string.DeleteCustomerTitle),
                                additionalInfo.toString(),
                                null)
                }
                2 -> {//show possiblity to manual delete
                    val _closeQuestionDialog = QuestionDialog(WaproDictionary.YesDeleteButtonText, resources.getString(R.string.NIE))

                    _closeQuestionDialog.showDialog(this as Context,
                                                    resources.getString(R.string.DeleteCustomerTitle),
                                                    additionalInfo.toString(),
                                                    _deleteCustomerButtonAccept,
                                                    null)
                }
                else -> {
                }
            }


        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    /**
     * Shows the shared question dialog with the deletion texts; Yes runs _deleteCustomerYesClick.
     */
    private fun askForDelete() {

        //init dialog
        if (_closeQuestionDialog == null) {
            _closeQuestionDialog = QuestionDialog(WaproDictionary.YesDeleteButtonText, resources.getString(R.string.NIE))
        }

        //show dialog
        if (_closeQuestionDialog != null) {
            _closeQuestionDialog?.let {
                it.showDialog(this as Context,
                              resources.getString(R.string.DeleteCustomerTitle),
                              resources.getString(R.string.CustomerDeleteMessage),
                              _deleteCustomerYesClick,
                              null)
            }
        }
    }

    /**
     * Shows the shared question dialog for restoring; Yes runs _undeleteCustomerYesClick.
     */
    private fun askForUnDelete() {

        //init dialog
        if (_closeQuestionDialog == null) {
            _closeQuestionDialog = QuestionDialog()
        }

        //show dialog
        if (_closeQuestionDialog != null) {
            _closeQuestionDialog?.let {
                it.showDialog(this,
                              resources.getString(R.string.CustomerUnDeleteTitle),
                              resources.getString(R.string.CustomerUnDeleteMessage),
                              _undeleteCustomerYesClick,
                              null)
            }
        }
    }

    /**
     * Restores only by clearing delProposal and saving; the entity state is not touched here.
     * Errors are reported, and the caller still updates the label and the flag.
     */
    protected fun undeleteCustomer() {
        try {
            _customer?.delProposal = 0

            _customer?.persist()

        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    /**
     * Deleted customers cannot open contacts. Otherwise the first selected row's ContactId and
     * CustomerId are passed to the contact card. With no selection, nothing happens.
     */
    private fun showCustomerContactCard() {
        if (_customer != null && _customer!!.IsDeleted()) {
            showToast(resources.getString(R.string.messageCannotEditCustContact))
            return
        }

        val items = _contactList?.selectedItems ?: ArrayList<DataRow>()

        if (items.size > 0) {
            val row = items[0]
            val contactId = row.getValueAsInt("ContactId")
            val customerId = row.getValueAsInt("CustomerId")

            val application = getApplication() as WaproMobileApplication

            val data = EntityData()

            val contact = Entity(EntityType.CustomerContact.getValue())

            data.setValue(contact, "ContactId", contactId)
            data.setValue(contact, "CustomerId", customerId)

            application.addContainerData(WindowType.CustomerContactCard.getValue(), data)

            application.startActivity(WindowType.CustomerContactCard)

            setIsDataChanged(true)
        }
    }

    /**
     * Blocked for deleted customers. Otherwise the first selected row's address and customer ids
     * are passed to the delivery address card.
     */
    private fun showDeliveryAddressCard() {
        if (_customer != null && _customer!!.IsDeleted()) {
            showToast(resources.getString(R.string.messageCannotEditDelAddress))
            return
        }

        val items = _deliveryAddressList?.selectedItems ?: ArrayList<DataRow>()

        if (items.size > 0) {
            val row = items[0]
            val deliveryAddressId = row.getValueAsInt("DeliveryAddressId")
            val customerId = row.getValueAsInt("CustomerId")

            val application = getApplication() as WaproMobileApplication

            val data = EntityData()

            val contact = Entity(EntityType.DeliveryAddress.getValue())

            data.setValue(contact, "DeliveryAddressId", deliveryAddressId)
            data.setValue(contact, "CustomerId", customerId)

            // When the customer has no id or the row's CustomerId is -1, the customer's country,
            // postal code, city and street are passed along as well.
            if (_customer?.customerId == null || customerId != null && customerId == -1) {
                data.setValue(contact, "CountryCode", _customer?.countryCode)
                data.setValue(contact, "PostalCode", _customer?.postalCode)
                data.setValue(contact, "City", _customer?.city)
                data.setValue(contact, "Street", _customer?.street)
            }

            application.addContainerData(WindowType.DeliveryAddressCard.getValue(), data)

            application.startActivity(WindowType.DeliveryAddressCard)

            setIsDataChanged(true)
        }
    }

    /**
     * No access check here. The menu item is disabled without KDodawanie access, and onCreate
     * calls this directly for a new customer.
     */
    private fun addCustomerContact() {
        val application = getApplication() as WaproMobileApplication

        val data = EntityData()

        data.setValue(Entity(EntityType.CustomerContact.getValue()), "CustomerId", _customerId)

        application.addContainerData(WindowType.CustomerContactEdit.getValue(), data)

        application.startActivity(WindowType.CustomerContactEdit)

        setIsDataChanged(true)
    }

    /**
     * Needs add access on KAdresyDostaw and shows the denial reason otherwise. The change flag is
     * set so the list reloads on return.
     */
    private fun addDeliveryAddress() {
        val repo = AccessDefinitionRepository(null)

        val additionalInfo = StringBuffer()
        val result = repo.CheckAccessDefinition(AccessCode.KAdresyDostaw, AccessRange.KDodawanie, null, additionalInfo)

        if (result) {
            val application = getApplication() as WaproMobileApplication

            val data = EntityData()

            val entity = Entity(EntityType.DeliveryAddress.getValue())

            data.setValue(entity, "CustomerId", _customerId)

            // Without a stored customer id, the customer's own address is passed to the editor.
            if (_customerId == null || _customerId == -1) {
                data.setValue(entity, "CountryCode", _customer?.countryCode)
                data.setValue(entity, "PostalCode", _customer?.postalCode)
                data.setValue(entity, "City", _customer?.city)
                data.setValue(entity, "Street", _customer?.street)
            }

            application.addContainerData(WindowType.DeliveryAddressEdit.getValue(), data)

            application.startActivity(WindowType.DeliveryAddressEdit)

            setIsDataChanged(true)
        } else
            showToast(additionalInfo.toString())
    }

    /**
     * Builds a new context menu on each call and stores it in _vatGroupContextMenu. The delete
     * item is added only with KUsuwanie access; without it, the menu has no items.
     */
    private fun getVatGroupContextMenu(): ContextMenu {
        val contentView = contentView
        val context = (contentView?.context ?: this)
        _vatGroupContextMenu = ContextMenu(context)
        val canDelete = AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KCusVatGroup, AccessRange.KUsuwanie, null, null)
        if (canDelete) {
            val deleteMenuItem = ContextMenuItem(this)

            deleteMenuItem.setText(resources.getString(R.string.VatGroupDeleteMenuItem))
            deleteMenuItem.setOnItemClicked(object : OnItemClicked {
                @Override
                override fun itemClicked(position: Int) {
                    askForVatGroupDelete()
                }
            })

            _vatGroupContextMenu?.addControl(deleteMenuItem as IControl, null)
        }
        return if (_vatGroupContextMenu != null) _vatGroupContextMenu!! else ContextMenu(this)
    }

    /**
     * A new dialog is made per request. The position to delete is read from the context menu when
     * Yes is pressed.
     */
    private fun askForVatGroupDelete() {

        //init dialog
        val dialog = QuestionDialog(WaproDictionary.YesDeleteButtonText, resources.getString(R.string.NIE))

        //show dialog
        if (dialog != null) {
            dialog.showDialog(this as Context, resources.getString(R.string.VatGroupDeleteTitle), resources.getString(R.string.VatGroupDeleteMessage), _deleteVatGroupYesClick, null)
        }
    }

    /**
     * Deletes by the CustomerGroupAssignmentId of the row at position, then refreshes the list by
     * CustomerId. A missing row or id leaves everything unchanged.
     */
    private fun deleteVatGroup(position: Int){
        val dataRow = _vatGroupList?.getDataRow(position)
        if(dataRow != null){
            val id = dataRow.getValueAsInt("CustomerGroupAssignmentId") ?: null
            if(id != null){
                CustomerVatGroupRepository(null).deleteById(id)

                val vatGroupEntity = Entity(EntityType.CustomerVatGroup.getValue())
                val entityData = EntityData()

                entityData.setValue(vatGroupEntity, "CustomerId", _customerId)
                _vatGroupList?.refresh(entityData)
            }
        }
    }

    /**
     * Opens the VAT group editor keyed by CustomerId under the Customer entity and sets the change
     * flag so the VAT list is refreshed on return.
     */
    private fun addVatGroup() {
        val application = getApplication() as WaproMobileApplication

        val data = EntityData()

        data.setValue(Entity(EntityType.Customer.getValue()), "CustomerId", _customerId)

        application.addContainerData(WindowType.VatGroupEdit.getValue(), data)

        application.startActivity(WindowType.VatGroupEdit)

        setIsDataChanged(true)
    }

    /**
     * Needs an active network connection, otherwise a toast is shown. Deleted customers are
     * skipped without a message. The SOAP checkVat call runs on a worker thread while this method
     * waits for the result and then reports the outcome.
     */
    private fun checkVIES() {
        val connMgr = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        if (networkInfo != null && networkInfo.isConnected) {
            // Previous check date, compared afterwards to tell whether the service returned a new
            // result.
            val date = _customer?.viesCheckDate ?: null
            if (_customer != null && _customer!!.IsDeleted()) {
                return
            }
            val runnable = Runnable {
                val SOAP_ACTION = ""
                val METHOD_NAME = "checkVat"
                val NAMESPACE = "urn:ec.europa.eu:taxud:vies:services:checkVat:types"
                val URL = pl.zallatia.android.wapromobile.utils.preferences.AppConfigurationPref(this).getViesUrl()
                val Request = SoapObject(NAMESPACE, METHOD_NAME)

                // The request sends the customer's countryCode and nipl, and the endpoint comes
                // from AppConfigurationPref.
                Request.addProperty("countryCode", _customer?.countryCode)
                Request.addProperty("vatNumber", _customer?.nipl)

                val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
                envelope.bodyOut = Request
                envelope.encodingStyle = "http://www.w3.org/2003/05/soap-encoding"
                envelope.dotNet = true
                envelope.setOutputSoapObject(Request)
                val contin = HttpTransportSE(URL)
                try {
                    contin.call(SOAP_ACTION, envelope)
                    var response = envelope.bodyIn as SoapObject?

                    if (envelope.bodyIn != null) {
                        response = envelope.bodyIn as SoapObject

                        // A valid value of "true" stores status 1 and anything else stores 0. In
                        // both cases the check date is taken from requestDate.
                        if (response.getPropertyAsString("valid") == "true") {
                            _customer?.viesStatus = 1
                            if (_customer != null)
                                // requestDate is cut at its first "+". Replacing "+" with "end"
                                // and splitting on "end" keeps the first part, so "abc+01:00"
                                // becomes "abc".
                                _customer!!.viesCheckDate = (envelope.bodyIn as SoapObject).getPropertyAsString("requestDate").replace("+", "end").split("end")[0]
                        } else {
                            _customer?.viesStatus = 0
                            if (_customer != null)
                                _customer!!.viesCheckDate = (envelope.bodyIn as SoapObject).getPropertyAsString("requestDate").replace("+", "end").split("end")[0]
                        }
                        // Saved only when a response body arrived. An error in the call is printed
                        // and leaves the stored customer unchanged.
                        _customer?.persist()
                    }
                    response = envelope.bodyIn as SoapObject

                    response.propertyCount
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The worker's end is polled up to 50 times with 100 ms sleeps, so up to about 5
            // seconds. If the thread is still running after that, no refresh or message follows.
            val thread = Thread(runnable)
            thread.start()
            //wait for result
            for (i in 0..49) {
                if (!thread.isAlive) {
                    val customer = Entity(EntityType.Customer.getValue())
                    val loadedData = EntityData()
                    loadedData.addEntityElement(customer, _customer)
                    _addInfo_list?.refresh(loadedData)
                    // The verification list is refreshed first so the new status shows. Messages
                    // are then chosen in order: no NIP, no country code, unchanged check date (no
                    // new data), otherwise success.
                    if (_customer?.nip == null || _customer?.nip == "") {
                        Toast.makeText(_context, resources.getString(R.string.NoCustNipMsg), Toast.LENGTH_LONG).show()
                    } else if (_customer?.countryCode == null || _customer?.countryCode == "") {
                        Toast.makeText(_context, resources.getString(R.string.NoCustCountryCodeMsg), Toast.LENGTH_LONG).show()
                    } else if (_customer?.viesCheckDate == date) {
                        Toast.makeText(
                            _context,
                            resources.getString(R.string.VIESnodatares1) + _customer?.nipl + resources.getString(R.string.VIESnodatares2) + _customer?.countryCode,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(_context, resources.getString(R.string.dataActualised), Toast.LENGTH_LONG).show()
                    }
                    break
                }
                Thread.sleep(100)
            }

        } else {
            Toast.makeText(_context, resources.getString(R.string.NoInternetMsg), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Like the other card openers: blocked for deleted customers, otherwise the first selected
     * row's account card is opened.
     */
    private fun showCustomerBankAccountCard() {
        if(_customer?.IsDeleted() == true) {
            showToast(resources.getString(R.string.messageCannotEditCustBank))
            return
        }

        val items = _bankAccountList?.selectedItems ?: ArrayList()

        if(items.size > 0){
            val row = items[0]
            val accountId = row.getValueAsInt("AccountId")
            val customerId = row.getValueAsInt("CustomerId")

            val application: WaproMobileApplication = getApplication() as WaproMobileApplication
            val data = EntityData()

            val bankAccount = Entity(EntityType.CustomerBankAccount.getValue())
            data.setValue(bankAccount, "AccountId", accountId)
            data.setValue(bankAccount, "CustomerId", customerId)

            application.addContainerData(WindowType.CustomerBankAccountCard.getValue(), data)
            application.startActivity(WindowType.CustomerBankAccountCard)

            setIsDataChanged(true)
        }
    }

    /**
     * Checks KKontrahenciDaneHandlowe for the given range and shows the denial reason as a toast
     * when access is refused.
     */
    private fun canDoAction(action: AccessRange): Boolean{
        val repo = AccessDefinitionRepository(null)
        val additionalInfo = StringBuffer()
        val result = repo.CheckAccessDefinition(
            AccessCode.KKontrahenciDaneHandlowe,
            action,
            null,
            additionalInfo
        )

        if(result){
            return true
        }
        else {
            showToast(additionalInfo.toString())
            return false
        }
    }

    /**
     * Opens the bank account editor for this customer once add access on trade data is granted.
     */
    private fun addCustomerBankAccount(){
        try {
            if(canDoAction(AccessRange.KDodawanie)){
                val application = getApplication() as WaproMobileApplication
                val data = EntityData()
                data.setValue(Entity(EntityType.CustomerBankAccount.getValue()), "CustomerId", _customerId)
                application.addContainerData(WindowType.CustomerBankAccountEdit.getValue(), data)
                application.startActivity(WindowType.CustomerBankAccountEdit)
                setIsDataChanged(true)
            }
        } catch (ex:Exception){
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Builds container data for the tile at index id and opens its window. Every tile except 6
     * receives CustomerId, HasCustomerContext and RouteId, with the route only on a visit. Tile 7
     * also gets the customer name.
     */
    private fun doAction(id: Int) {
        //model
        val application = getApplication() as WaproMobileApplication

        val data = EntityData()
        if (id != 6) {
            val documentsListEntity = Entity(EntityType.DocumentList.getValue())
            data.setValue(documentsListEntity, "CustomerId", _customerId)
            data.setValue(documentsListEntity, "HasCustomerContext", true)
            data.setValue(documentsListEntity, "RouteId", if (_isVisit) _routeId else null)

            if (id == 7) {
                data.setValue(documentsListEntity, "CustomerName", _customer?.name)
            }
        }

        val windowType: WindowType? = when (id) {
            0 -> WindowType.TradeDocument
            1 -> WindowType.OrderDocument
            2 -> WindowType.OrderProducerDocument
            3 -> WindowType.WarehouseDocument
            4 -> WindowType.FinanceDocument
            5 -> WindowType.Bills
            // Surveys are addressed by card type and source id instead of by a document list
            // entity.
            6 -> {
                val entitySurvey = Entity(EntityType.Survey.getValue())
                data.setValue(entitySurvey, "AppCardId", AppCardIdentifier.Customer.getValue())
                data.setValue(entitySurvey, "SourceId", _customerId)
                WindowType.SurveyList
            }
            7 -> WindowType.HistoryDocument
            else -> null
        }
        try {
            if (windowType != null && canStartActivity(windowType)) {
                application.addContainerData(windowType.getValue(), data)
                application.startActivity(windowType)
            }
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    /**
     * Only the Bills window has extra checks: a deleted customer or missing read access on
     * KRozrachunki stops it with a toast. Every other window is allowed.
     */
    private fun canStartActivity(windowType: WindowType): Boolean {
        if (windowType == WindowType.Bills) {
            if (_customer != null && _customer!!.IsDeleted()) {
                showToast(resources.getString(R.string.messageCannotViewBills))
                return false
            }

            val repo = AccessDefinitionRepository(null)

            val additionalInfo = StringBuffer()
            val result = repo.CheckAccessDefinition(AccessCode.KRozrachunki, AccessRange.KOdczyt, null, additionalInfo)
            if (!result) {
                showToast(additionalInfo.toString())
                return false
            }
        }

        return true
    }


    /**
     * Handle strike label depending on delProposal value.
     *
     * @param controllabel the label.
     * @param strike the delProposal value.
     */
    private fun SetLabelStrike(controllabel: Label?, strike: Int) {
        // Any delProposal above 0 strikes the name through, both 1 from deletion and 4 from
        // anonymisation, while 0 clears it. Only the strike bit changes; other paint flags are
        // kept.
        if (controllabel != null) {
            if (strike > 0) {
                controllabel.setPaintFlags(controllabel.getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
            } else {
                controllabel.setPaintFlags(controllabel.getPaintFlags() and Paint.STRIKE_THRU_TEXT_FLAG.inv())
            }
        }
    }

    /**
     * Saves what the restore path in onCreate reads. Only the customer's id is stored, not the
     * customer. Nullable ids are written only when set.
     */
    @Override
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (_customerId != null) {
            outState.putInt(KEY_CUSTOMER_ID, _customerId!!.toInt())
        }
        if (_title != null) {
            outState.putString(KEY_TITLE, _title)
        }
        outState.putBoolean(KEY_IS_REVIEW, _isReview!!)
        outState.putInt(KEY_STEPS_COUNT, _stepsCount)
        outState.putInt(KEY_STEP_INDEX, _currentStepIndex)
        outState.putBoolean(KEY_IS_VISIT, _isVisit)

        if (_routeId != null) {
            outState.putInt(KEY_ROUTE_ID, _routeId!!.toInt())
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and the restore path of onCreate.
     */
    companion object {
        private val KEY_CUSTOMER_ID = "customerId"
        private val KEY_TITLE = "title"
        private val KEY_IS_REVIEW = "isReview"
        private val KEY_STEPS_COUNT = "stepsCount"
        private val KEY_STEP_INDEX = "stepIndex"
        private val KEY_IS_VISIT = "isVisit"
        private val KEY_ROUTE_ID = "routeId"
        /**
         * Equals the number of tiles defined in _buttonsIconsId and _buttonsLabels.
         */
        private val MAX_BUTTONS_ICONS = 8
    }
}
