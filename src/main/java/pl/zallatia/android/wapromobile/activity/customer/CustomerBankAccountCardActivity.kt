/*
 * Shows one customer bank account as a card with a single detail page, and offers edit and delete
 * actions from the menu. onCreate reads the account and customer ids, first from the application's
 * container data and otherwise from saved state, loads the account and builds the tab. Tab
 * selection changes and onResume both call fillPage. fillPage reuses one inflated header, fills
 * its labels once, and then fills or refreshes the attribute list. Editing sets _isDataChanged, so
 * returning to the card reloads the account. Deleting asks for confirmation, checks access, marks
 * the account Deleted, saves it through the repository and closes the card.
 */
package pl.zallatia.android.wapromobile.activity.customer

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Controls.Dialog.OnClickListener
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
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.control.AttributeList
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.customer.CustomerBankAccount
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessCode
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessDefinitionRepository
import pl.zallatia.android.wapromobile.repository.accessDefinition.AccessRange
import pl.zallatia.android.wapromobile.repository.customer.CustomerBankAccountRepository
import ZallaTia.Controls.Events.OnSelectedChanged as OnSelectedChangedListener

class CustomerBankAccountCardActivity : BaseActivity() {

	/**
	 * Stays null when neither source supplies it; every find call then falls back to id 0.
	 */
	private var _accountId: Int? = null
	private var _customerId: Int? = null
	private var _customerBankAccountCardHeader: View? = null
	/**
	 * Set once the edit window is launched; onResume clears it, reloads the account and refills
	 * the current page.
	 */
	private var _isDataChanged = false
	/**
	 * Stops the header labels from being set again; it is cleared on reload so edited values are
	 * shown.
	 */
	private var _isHeaderFilled = false
	private val PageDetailsName = "DETAIL"
	private var _tab: Tab? = null
	private var _customerBankAccount: CustomerBankAccount? = null

	/**
	 * Pages whose attribute list has already been filled once; later visits to these pages call
	 * refresh instead of fillList.
	 */
	private val _pagesFilled = ArrayList<PageType>()

	enum class PageType {
		DETAIL_PAGE
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Container data takes priority over saved state, so a fresh start always uses the ids
		// passed in by the caller.
		val details = (application as WaproMobileApplication).getContainerData(WindowType.CustomerBankAccountCard.value) as EntityData?
		if (details != null) {
			val customerBankAccount = Entity(EntityType.CustomerBankAccount.value)

			try {
				// If the stored value is not an Int, the cast throws. The generic catch below
				// handles it and leaves _customerBankAccount null.
				_accountId = details.getValue(customerBankAccount, "AccountId") as Int?
				_customerId = details.getValue(customerBankAccount, "CustomerId") as Int?

				_customerBankAccount = CustomerBankAccount.find(_accountId ?: 0)
			} catch (e: LibraryException) {
				ExceptionHandler.handleException(e)
			} catch (e: Exception) {
				ExceptionHandler.handleException(e)
			}

		} else if (savedInstanceState != null) {
			// containsKey is checked because getInt returns 0 for a missing key, which would
			// wrongly turn a null id into 0.
			if (savedInstanceState.containsKey(KEY_ACCOUNT_ID)) {
				_accountId = savedInstanceState.getInt(KEY_ACCOUNT_ID)
			}

			if (savedInstanceState.containsKey(KEY_CUSTOMER_ID)) {
				_customerId = savedInstanceState.getInt(KEY_CUSTOMER_ID)
			}

			try {
				_customerBankAccount = CustomerBankAccount.find(_accountId ?: 0)
			} catch (e: Exception) {
				ExceptionHandler.handleException(e)
			}

		}

		preapareTabPages()
	}

	override fun onResume() {
		super.onResume()

		if (_isDataChanged) {
			// The flag is cleared before the reload, so a failed find is not retried on the next
			// resume.
			_isDataChanged = false
			_isHeaderFilled = false

			try {
				_customerBankAccount = CustomerBankAccount.find(_accountId ?: 0)

				// getCurrentPage gives null unless the detail tab is selected, and in that case
				// fillPage does nothing.
				fillPage(getCurrentPage(), _customerBankAccount)
			} catch (e: Exception) {
				ExceptionHandler.handleException(e)
			}

		}
	}

	private fun fillPage(pageType: PageType?, customerBankAccount: CustomerBankAccount?) {
		// A null account, for example after a failed load, leaves the page untouched.
		if (pageType != null && customerBankAccount != null) {

			if (_customerBankAccountCardHeader == null) {
				val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
				_customerBankAccountCardHeader = inflater.inflate(R.layout.customer_bank_account_card_header, null)
			}

			// A view can have only one parent, so the header is detached before it is added again.
			// The cast assumes the old parent is a LinearLayout.
			val parent = _customerBankAccountCardHeader?.parent as LinearLayout?
			if (parent != null) {
				parent.removeView(_customerBankAccountCardHeader)
			}

			when (pageType) {
				CustomerBankAccountCardActivity.PageType.DETAIL_PAGE -> {
					val detailLayout = findViewById<View>(R.id.customerBankAccountCardDetailLayout) as LinearLayout?
					detailLayout?.addView(_customerBankAccountCardHeader, 0)

					val scrollLayout = detailLayout?.parent as ScrollView?
					scrollLayout?.fullScroll(ScrollView.FOCUS_UP)
				}
			}

			if (!_isHeaderFilled) {
				val lbl = findViewById<View>(R.id.customerBankAccountBankNameLabel) as Label
				lbl.text = customerBankAccount.bankName
				lbl.textSize = 14.7f
				lbl.setTypeface(Typeface.BOLD)

				val lblAccountNumber = findViewById<View>(R.id.customerBankAccountAccountNumberLabel) as Label
				lblAccountNumber.text = customerBankAccount.accountNumber
				lblAccountNumber.textSize = 14.7f
				lblAccountNumber.setTypeface(Typeface.BOLD)

				_isHeaderFilled = true
			}

			when (pageType) {
				CustomerBankAccountCardActivity.PageType.DETAIL_PAGE -> {
					val detailList = findViewById<View>(R.id.customerBankAccountCardDetailList) as AttributeList?

					if (detailList != null) {
						val details = EntityData()
						details.addEntityElement(Entity(EntityType.CustomerBankAccount.value), customerBankAccount)

						// The first visit builds the list from the repository identity; later
						// visits only push the new account data.
						if (_pagesFilled.contains(pageType)) {
							detailList.refresh(details)
						} else {
							detailList.showHeader(false)

							val repIdent = RepositoryIdentity(RepositoryType.DataCustomerCardBankAccount.value)
							detailList.fillList(repIdent, 1, details, true)
						}
					}

					// The page is recorded after its first pass, so from then on the refresh
					// branch is taken.
					if (!_pagesFilled.contains(pageType)) {
						_pagesFilled.add(pageType)
					}
				}
			}
		}
	}

	private fun preapareTabPages() {
		val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

		_tab = Tab(this)
		// The listener is attached before the page is added, so later selection changes reach
		// fillPage.
		_tab!!.addOnSelectedChanged(_selectedChanged)
		_tab?.tabsStyle = TabsStyle.Hidden

		setContentView(_tab)

		var page: TabPage

		page = TabPage(this)
		page.title = "Rachunek bankowy"

		page.indicator = "Szczegóły"
		val detailPage = inflater.inflate(R.layout.customer_bank_account_card_detail_page, null) as ScrollView
		detailPage.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		page.addView(detailPage)
		try {
			// This name must match the one getCurrentPage tests, or the page is never recognised
			// as selected.
			_tab?.addPage(PageDetailsName, page)
		} catch (e: Exception) {
			ExceptionHandler.handleException(e)
		}
	}/* Akcje menu */
	/**
	 * Menu item ids that onOptionsItemSelected uses to route a selection.
	 */
	private val MenuCustomerBankAccountEdit = 301
	private val MenuCustomerBankAccountDelete = 302

	override fun onPrepareOptionsMenu(menu: Menu): Boolean {
		// Items are added only when the base class prepare returns true; the method returns true
		// either way.
		if (super.onPrepareOptionsMenu(menu)) {

			var item = menu.add(Menu.FIRST, MenuCustomerBankAccountEdit, 0, MenuCustomerBankAccountEditLabel)
			item.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_edit, null)

			item = menu.add(Menu.FIRST, MenuCustomerBankAccountDelete, 0, MenuCustomerBankAccountDeleteLabel)
			item.icon = ResourcesCompat.getDrawable(resources, R.drawable.ico_delete, null)
		}

		return true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		try {
			when (item.itemId) {
				MenuCustomerBankAccountEdit -> editCustomerBankAccount()
				MenuCustomerBankAccountDelete -> askForDelete()
				else -> return super.onOptionsItemSelected(item)
			}

			return true
		} catch (e: Exception) {
			ExceptionHandler.handleException(e)
		}

		return false
	}

	/**
	 * Checks the given range against the KKontrahenciDaneHandlowe access code. When access is
	 * denied, it shows whatever text the check wrote into the buffer.
	 */
	private fun canDoAction(action: AccessRange): Boolean {
		var result = false

		val arep = AccessDefinitionRepository(null)
		val sbAccessMessage = StringBuffer()
		result = arep.CheckAccessDefinition(AccessCode.KKontrahenciDaneHandlowe, action, null, sbAccessMessage)
		if (!result) {
			showToast(sbAccessMessage.toString())
		}
		return result
	}

	/**
	 * Passes both ids under the same keys that onCreate reads, so the edit window can load the
	 * same account. Nothing happens without KModyfikacja access.
	 */
	private fun editCustomerBankAccount() {
		try {
			if (canDoAction(AccessRange.KModyfikacja)) {
				val application = application as WaproMobileApplication

				val details = EntityData()
				val customerBankAccount = Entity(EntityType.CustomerBankAccount.value)
				details.setValue(customerBankAccount, "AccountId", _accountId)
				details.setValue(customerBankAccount, "CustomerId", _customerId)

				application.addContainerData(WindowType.CustomerBankAccountEdit.value, details)

				application.startActivity(WindowType.CustomerBankAccountEdit)

				_isDataChanged = true
			}
		} catch (e: Exception) {
			ExceptionHandler.handleException(e)
		}

	}

	/**
	 * Runs when the confirmation dialog's yes button is clicked.
	 */
	private val _deleteCustomerBankAccountYesClick = object : OnClickListener {
		override fun onClick(v: View): Boolean {
			deleteCustomerBankAccount()
			return true
		}
	}

	private fun deleteCustomerBankAccount() {
		try {
			// Access is checked only after the user confirms, and denial keeps the card open.
			if (canDoAction(AccessRange.KUsuwanie)) {
				val repository = CustomerBankAccountRepository(null)

				_customerBankAccount?.setState(EntityState.Deleted)

				// Marking the entity Deleted and then calling modify is how the removal is saved.
				// If the account never loaded, the card still closes.
				_customerBankAccount?.let {
					repository.modify(it)
				}

				finish()
			}
		} catch (e: LibraryException) {
			ExceptionHandler.handleException(e)
		} catch (e: Exception) {
			ExceptionHandler.handleException(e)
		}

	}

	private fun askForDelete() {
		val questionDialog = QuestionDialog()
		// No listener is passed for the second button, so declining just closes the dialog.
		questionDialog.showDialog(this, CustomerBankAccountDeleteTitle, CustomerBankAccountDeleteMessage,
				_deleteCustomerBankAccountYesClick, null)
	}

	/**
	 * Returns DETAIL_PAGE only when a tab exists and the detail page is selected; otherwise it
	 * returns null.
	 */
	private fun getCurrentPage(): CustomerBankAccountCardActivity.PageType? {

		_tab?.let { tab ->
			if (tab.isTabSelected(PageDetailsName)) {
				return PageType.DETAIL_PAGE
			} else {
				return null
			}
		}

		return null
	}

	private val _selectedChanged = object : OnSelectedChangedListener {
		override fun selectedChanged() {
			val currentPage = getCurrentPage()
			if (currentPage != null) {
				fillPage(currentPage, _customerBankAccount)
			}
		}
	}

	/**
	 * Ids are saved so onCreate can restore them when no container data is present; a null id is
	 * skipped and stays null.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		if (_accountId != null) {
			outState.putInt(KEY_ACCOUNT_ID, _accountId!!)
		}

		if (_customerId != null) {
			outState.putInt(KEY_CUSTOMER_ID, _customerId!!)
		}
	}

	companion object {
		private val KEY_ACCOUNT_ID = "accountId"
		private val KEY_CUSTOMER_ID = "customerId"

		private val CustomerBankAccountDeleteTitle = "Usuwanie rachunku"
		private val CustomerBankAccountDeleteMessage = "Czy chcesz usunąć wybrany rachunek bankowy?"
		private val MenuCustomerBankAccountEditLabel = "Edytuj"
		private val MenuCustomerBankAccountDeleteLabel = "Usuń"
	}
}
