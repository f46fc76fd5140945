/*
 * Shows one customer contact as a card and lets the user edit or delete it, within a per-day limit
 * on contact changes. onCreate takes the contact and customer ids from application container data,
 * or else from saved state, loads the contact and builds a tab with a single detail page. The
 * tab's selection listener and onResume both go through getCurrentPage and fillPage, which move a
 * shared header view into the page and fill an attribute list. The edit and delete paths check
 * access definitions and a daily counter kept in the "AppData" shared preferences, which only a
 * completed delete increases.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Controls.Dialog.OnClickListener
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Label
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.core.content.res.ResourcesCompat

import java.util.ArrayList

import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.control.AttributeList
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.CustomerContact
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.customer.CustomerContactRepository
import pl.zallatia.android.wapromobile.utils.BinaryService

class CustomerContactCardActivity : BaseActivity() {
    private var _contactId: Int? = null
    private var _customerId: Int? = null
    /**
     * Set just before the edit screen is launched, so that onResume reloads the contact and
     * refills the visible page on return.
     */
    private var _isDataChanged: Boolean = false
    /**
     * Cleared by onResume, so the name and position labels are written again from the reloaded
     * contact.
     */
    private var _isHeaderFilled: Boolean = false
    private var _tab: Tab? = null
    private var _customerContact: CustomerContact? = null
    private val PageDetailsName = "DETAIL"
    /**
     * Pages whose attribute list has had its first fillList; later fills of these pages use
     * refresh instead.
     */
    private val _pagesFilled = ArrayList<PageType>()
    private var _contactAttributesList: AttributeList? = null
    /**
     * Inflated once and reused: fillPage detaches it from its previous parent before adding it
     * again.
     */
    private var _customerContactCardHeader: View? = null

    private var _closeQuestionDialog: QuestionDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDisplayHomeAsUpEnabled(true)

        // Container data from the launching screen takes precedence over saved state; saved state
        // is read only when no container data exists.
        val containerData: EntityData? = (application as WaproMobileApplication).getContainerData(WindowType.CustomerContactCard.value) as EntityData?

        if (containerData != null) {
            val contact = Entity(EntityType.CustomerContact.value)
            try {
                _contactId = containerData.getValue(contact, "ContactId") as Int?
                _customerId = containerData.getValue(contact, "CustomerId") as Int?
                _customerContact = CustomerContact.find(_contactId ?: 0)
            } catch (libraryException: LibraryException) {
                ExceptionHandler.handleException(libraryException)
            } catch (exception: Exception) {
                ExceptionHandler.handleException(exception)
            }
        } else if (savedInstanceState != null) {
            // containsKey is checked because onSaveInstanceState writes each id only when it is
            // non-null.
            if (savedInstanceState.containsKey(KEY_CONTACT_ID)) {
                _contactId = savedInstanceState.getInt(KEY_CONTACT_ID)
            }
            if (savedInstanceState.containsKey(KEY_CUSTOMER_ID)) {
                _customerId = savedInstanceState.getInt(KEY_CUSTOMER_ID)
            }
            try {
                _customerContact = CustomerContact.find(_contactId ?: 0)
            } catch (exception: Exception) {
                ExceptionHandler.handleException(exception)
            }
        }

        // Builds the tab and sets it as the content view; fillPage later finds its layouts inside
        // this view hierarchy, so this must run first.
        preapareTabPages()
    }

    override fun onResume() {
        super.onResume()
        if (_isDataChanged) {
            _isDataChanged = false
            _isHeaderFilled = false
            try {
                // Only the visible page is refilled; because DETAIL_PAGE is already in
                // _pagesFilled, its attribute list gets refresh rather than a new fillList.
                _customerContact = CustomerContact.find(_contactId ?: 0)
                val currentPageType = getCurrentPage()
                if (currentPageType != null && _customerContact != null) {
                    _customerContact?.let { fillPage(currentPageType, it) }
                }
            } catch (exception: Exception) {
                ExceptionHandler.handleException(exception)
            }
        }
    }

    /**
     * Builds the page content for the given type from the contact; the attribute list is created
     * on the first call and refreshed on later calls.
     */
    private fun fillPage(pageType: CustomerContactCardActivity.PageType, customerContact: CustomerContact) {
        if (_customerContactCardHeader == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            _customerContactCardHeader = inflater.inflate(R.layout.customer_contact_card_header, null)
        }
        // A View can have only one parent, so the header is removed from wherever it was before
        // being added again at index 0.
        val parent = _customerContactCardHeader?.parent as LinearLayout?
        parent?.removeView(_customerContactCardHeader)

        when (pageType) {
            PageType.DETAIL_PAGE -> {
                val detailLayout = findViewById<LinearLayout>(R.id.customerContactCardDetailLayout)
                detailLayout?.addView(_customerContactCardHeader, 0)
                // Relies on the detail layout being the direct child of the ScrollView inflated in
                // preapareTabPages; the page scrolls back to the top after each fill.
                val scroller = detailLayout?.parent as ScrollView?
                scroller?.fullScroll(View.FOCUS_UP)

                if (!_isHeaderFilled) {
                    val lastnameAndFirstnameLabel = findViewById<Label>(R.id.customerContactNameLabel)
                    // Null parts become empty strings, so a contact with only a first name shows a
                    // leading space before it.
                    lastnameAndFirstnameLabel.setText((customerContact.lastName ?: "") + " " + (customerContact.firstName ?: ""))
                    lastnameAndFirstnameLabel.setTextSize(14.7f)
                    lastnameAndFirstnameLabel.setTypeface(Typeface.BOLD)

                    val positionLabel = findViewById<Label>(R.id.customerContactPosition)
                    positionLabel.setText(customerContact.position)
                    positionLabel.setTextSize(12.0f)
                    positionLabel.setTypeface(Typeface.BOLD)

                    _isHeaderFilled = true
                }

                when (pageType) {
                    PageType.DETAIL_PAGE -> {
                        // The list is created and appended below the header only once; later calls
                        // reuse it.
                        if (_contactAttributesList == null) {
                            _contactAttributesList = AttributeList(this, BinaryService.getInstance() as IBinaryService)
                            detailLayout?.addView(_contactAttributesList)
                        }
                        if (_contactAttributesList != null) {
                            val entityData = EntityData()
                            val contactEntity = Entity(EntityType.CustomerContact.value)
                            // The contact is wrapped in EntityData under the CustomerContact
                            // entity so the attribute list can read its values.
                            entityData.addEntityElement(contactEntity, customerContact)

                            if (_pagesFilled.contains(pageType)) {
                                _contactAttributesList?.refresh(entityData)
                            } else {
                                // First fill only: hides the list header and loads the definitions
                                // for the customer card contact repository with the arguments 1
                                // and true.
                                _contactAttributesList?.showHeader(false)
                                _contactAttributesList?.fillList(
                                    RepositoryIdentity(RepositoryType.DataCustomerCardContact.value),
                                    1,
                                    entityData,
                                    true
                                )
                            }
                        }

                        if (!_pagesFilled.contains(pageType)) {
                            _pagesFilled.add(pageType)
                        }
                    }
                }
            }
        }
    }

    private fun preapareTabPages() {
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        _tab = Tab(this)
        _tab?.addOnSelectedChanged(_selectedChanged)
        // The tab strip is hidden, so the single detail page is the whole screen.
        _tab?.setTabsStyle(TabsStyle.Hidden)

        setContentView(_tab)

        val pageDetail = TabPage(this).apply {
            setTitle(resources.getString(R.string.ContactPerson))
            setIndicator(resources.getString(R.string.Details))
            val scrollView = inflater.inflate(R.layout.customer_contact_card_detail_page, null) as ScrollView
            scrollView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            addView(scrollView)
        }

        try {
            // The page is registered under PageDetailsName, the name getCurrentPage tests for
            // selection.
            _tab?.addPage(PageDetailsName, pageDetail)
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val result = super.onPrepareOptionsMenu(menu)
        // Items are added only when the base class allows the menu, but true is returned in all
        // cases.
        if (result) {
            try {
                // Edit appears only with modify rights and Delete only with delete rights on
                // customer contact persons; if an access check throws, the items not yet added are
                // left out.
                if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KKontrahenciOsobyKOntaktowe, AccessRange.KModyfikacja, null, null)) {
                    menu.add(1, MenuCustomerContactEdit, 0, resources.getString(R.string.Edit)).let {
                        it.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_edit, null)
                    }
                }
                if (AccessDefinitionRepository(null).CheckAccessDefinition(AccessCode.KKontrahenciOsobyKOntaktowe, AccessRange.KUsuwanie, null, null)) {
                    menu.add(1, MenuCustomerContactDelete, 0, resources.getString(R.string.Delete)).let {
                        it.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_delete, null)
                    }
                }
            } catch (exception: Exception) {
                ExceptionHandler.handleException(exception)
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            // Only the two menu ids of this activity are handled here; other items go to the base
            // class and skip the flag below.
            when (item.itemId) {
                MenuCustomerContactEdit -> editCustomerContact()
                MenuCustomerContactDelete -> {
                    askForDelete()
                }
                else -> return super.onOptionsItemSelected(item)
            }
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
            return false
        }

        try {
            (application as WaproMobileApplication).isContactDataChanged = true
            return true
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
            return true
        }
    }

    private fun editCustomerContact() {
        val sb = StringBuffer()
        // On denial, sb receives the message that is shown as a toast in the else branch.
        val accessChecker = AccessDefinitionRepository(null)
        if (accessChecker.CheckAccessDefinition(AccessCode.KKontrahenciOsobyKOntaktowe, AccessRange.KModyfikacja, null, sb)) {

            val prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE)

            val count = prefs.getInt("event_custcontact_count", 0)
            // The daily limit depends on the variant: MobileTrader uses the Handl parameter, every
            // other variant the Mag parameter; both default to 0.
            var limit = ParameterManager.getInteger(ParameterType.DEContactPerDayMag, 0)
            if (Variant.getVariant() === ApplicationVariant.MobileTrader)
                limit = ParameterManager.getInteger(ParameterType.DEContactPerDayHandl, 0)

            val todayStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
            val lastReset = prefs.getString("last_custcontact_reset_date", null)

            // Daily limit of contact changes already reached
            if (todayStr == lastReset && limit != 0 && count >= limit) {
                showMessageDialog(
                    resources.getString(R.string.AttensionDialogTitle),
                    resources.getString(R.string.contactEditBlock),
                    null,
                    resources.getString(R.string.OK),
                    null
                )
                return
            }
            // The ids go to the edit screen under its own window type, the same way this activity
            // receives its ids in onCreate.
            val containerData = EntityData()
            val customerEntity = Entity(EntityType.CustomerContact.value)
            containerData.setValue(customerEntity, "ContactId", _contactId)
            containerData.setValue(customerEntity, "CustomerId", _customerId)

            (application as WaproMobileApplication).addContainerData(WindowType.CustomerContactEdit.value, containerData)
            (application as WaproMobileApplication).startActivity(WindowType.CustomerContactEdit)
            _isDataChanged = true
        } else {
            showToast(sb.toString())
        }
    }
    /**
     * Runs the delete when the user confirms in the question dialog from askForDelete.
     */
    private val _deleteCustomerContactYesClick: OnClickListener = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            deleteCustomerContact()
            return true
        }
    }

    /**
     * Repeats the daily-limit check from editCustomerContact, then marks the contact Deleted and
     * saves it through the repository.
     */
    private fun deleteCustomerContact() {

        val prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE)

        val count = prefs.getInt("event_custcontact_count", 0)
        var limit = ParameterManager.getInteger(ParameterType.DEContactPerDayMag, 0)
        if (Variant.getVariant() === ApplicationVariant.MobileTrader)
            limit = ParameterManager.getInteger(ParameterType.DEContactPerDayHandl, 0)

        val todayStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault()).format(java.util.Date())
        val lastReset = prefs.getString("last_custcontact_reset_date", null)

        // Daily limit of contact changes already reached
        if (todayStr == lastReset && limit != 0 && count >= limit) {
            showMessageDialog(
                resources.getString(R.string.AttensionDialogTitle),
                resources.getString(R.string.contactEditBlock),
                null,
                resources.getString(R.string.OK),
                null
            )
            return
        }
        try {
            val customerContactRepository = CustomerContactRepository(null)
            _customerContact?.setState(EntityState.Deleted)
            _customerContact?.let { customerContactRepository.modify(it) }
            // Only a delete that got through modify without an exception increases the counter and
            // closes the card; if an exception is thrown, the activity stays open.
            incrementCounter()
            finish()
        } catch (exception: Exception) {
            ExceptionHandler.handleException(exception)
        }
    }
    /**
     * Starts a new day's count: when the stored date is missing or differs from today's yyyy-MM-dd
     * string, the count is set to 0 and today is stored.
     */
    fun checkAndResetCounterIfNewDay() {
        val prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE)

        val todayStr = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            .format(java.util.Date())

        val lastResetDate = prefs.getString("last_custcontact_reset_date", null)

        if (lastResetDate == null || lastResetDate != todayStr) {
            // apply writes the file in the background, but the in-memory preferences change at
            // once, so a read right after it sees the new values.
            prefs.edit()
                .putInt("event_custcontact_count", 0)
                .putString("last_custcontact_reset_date", todayStr)
                .apply()
        }
    }

    /**
     * Resets the count first when it belongs to an earlier day; e.g. count 7 from yesterday
     * becomes 0 and then 1.
     */
    fun incrementCounter() {
        val prefs = getSharedPreferences("AppData", Context.MODE_PRIVATE)
        checkAndResetCounterIfNewDay()
        val current = prefs.getInt("event_custcontact_count", 0)
        prefs.edit().putInt("event_custcontact_count", current + 1).apply()
    }

    private fun askForDelete() {
        // The dialog object is created on first use and reused for later delete requests.
        if (_closeQuestionDialog == null) {
            _closeQuestionDialog = QuestionDialog()
        }
        _closeQuestionDialog?.showDialog(
            this,
            resources.getString(R.string.ContactDelete),
            resources.getString(R.string.msgDeleteContact),
            _deleteCustomerContactYesClick,
            null
        )
    }

    /**
     * Fills the selected page when the tab selection changes; nothing is filled while the contact
     * is null.
     */
    private val _selectedChanged: OnSelectedChanged = object : OnSelectedChanged {
        override fun selectedChanged() {
            val currentPageType = getCurrentPage()
            if (currentPageType != null && _customerContact != null) {
                _customerContact?.let { fillPage(currentPageType, it) }
            }
        }
    }

    /**
     * Returns DETAIL_PAGE only when the page named PageDetailsName is selected, and null
     * otherwise, including before the tab exists.
     */
    private fun getCurrentPage(): CustomerContactCardActivity.PageType? {
        var pageType: CustomerContactCardActivity.PageType? = null
        if (_tab != null) {
            if (_tab?.isTabSelected(PageDetailsName) == true) {
                pageType = PageType.DETAIL_PAGE
            }
        }
        return pageType
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the ids are saved; onCreate loads the contact again from the stored contact id.
        _contactId?.let { outState.putInt(KEY_CONTACT_ID, it) }
        _customerId?.let { outState.putInt(KEY_CUSTOMER_ID, it) }
    }

    enum class PageType {
        DETAIL_PAGE
    }

    companion object {
        /**
         * Item ids that onOptionsItemSelected uses to tell the Edit and Delete items apart.
         */
        private const val MenuCustomerContactEdit = 201
        private const val MenuCustomerContactDelete = 202
        /**
         * Bundle keys shared by onSaveInstanceState and the saved-state branch of onCreate.
         */
        private const val KEY_CONTACT_ID = "contactId"
        private const val KEY_CUSTOMER_ID = "customerId"
    }
}
