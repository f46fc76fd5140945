/*
 * Shows one Price on a single-page card screen and lets the user edit or delete it. onCreate takes
 * the price from the application's container data for the PriceList window. After recreation it
 * instead reloads the price by the id saved in onSaveInstanceState. It then builds a Tab with one
 * page whose selection listener calls fillPage. fillPage moves a shared header to the top of the
 * page, fills the header's image and title once, and fills or refreshes an AttributeList with the
 * price. Edit passes the price to the edit window and sets _isDataChanged so that onResume reloads
 * the price and refills the page. Delete asks for confirmation, marks the price Deleted, persists
 * it and closes the screen.
 */
package pl.zallatia.android.wapromobile.activity.product.price

import ZallaTia.Common.Component.IComponentData
import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Controls.Events.OnSelectedChanged
import ZallaTia.Controls.Label
import ZallaTia.Controls.Tab.Tab
import ZallaTia.Controls.Tab.TabPage
import ZallaTia.Controls.Tab.TabsStyle
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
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
import pl.zallatia.android.wapromobile.entity.dictionary.Price
import pl.zallatia.android.wapromobile.utils.BinaryService
import pl.zallatia.android.wapromobile.utils.Validate

class PriceCardActivity : BaseActivity() {

    /**
     * Created on the first delete request and reused afterwards.
     */
    private var _closeQuestionDialog: QuestionDialog? = null
    /**
     * Set by edit() when it opens the edit window; onResume clears it after one reload.
     */
    private var _isDataChanged = false
    private var _price: Price? = null
    private var _tab: Tab? = null
    private var _attributesList: AttributeList? = null
    /**
     * Cleared in onResume so the title shows the reloaded price's name.
     */
    private var _isHeaderFilled = false
    /**
     * Inflated once and moved between parents by fillPage.
     */
    private var _cardHeader: View? = null

    private val PageDetailsName = "DETAIL"
    private val PageDetailsTitle = "Szczegóły"
    /**
     * Pages already filled once; fillPage refreshes these instead of calling fillList again.
     */
    private val _pagesFilled = ArrayList<PageType>()
    private val CardTitle = "Cena"

    /**
     * Only the detail page maps to a PageType, so any other selection does nothing.
     */
    private val _selectedChanged = object : OnSelectedChanged {
        override fun selectedChanged() {
            val activePageType = this@PriceCardActivity.getCurrentPage()
            if (activePageType != null)
                this@PriceCardActivity.fillPage(activePageType)
        }
    }

    private val _deletePositionYesClick = object : ZallaTia.Controls.Dialog.OnClickListener {
        override fun onClick(v: View) : Boolean
        {
            // Runs when the user confirms the delete question.
            this@PriceCardActivity.deletePosition()
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as WaproMobileApplication

        //Pobieranie obiektu do wyświetlenia/edycji
        var data = app.getContainerData(WindowType.PriceList.value) as EntityData?
        if (data != null)   {
            val itemPrice = Entity(EntityType.Price.value)
            try {
                _price = data.getFirstElement(itemPrice) as Price?
                Validate.notNull(_price)
            } catch (exception: Exception)  {
                ExceptionHandler.handleException(exception)
            }
        }
        else if( savedInstanceState != null
            && savedInstanceState!!.containsKey(KEY_PRICE_ID) ) {
            try
            {
                // The bundle carries only the id written by onSaveInstanceState, so the price is
                // read again through Price.find.
                _price = Price.find(savedInstanceState!!.getInt(KEY_PRICE_ID))
            }
            catch(e: java.lang.Exception)
            {
                ExceptionHandler.handleException(e)
            }
        }

        preapareTabPages()
    }

    override fun onResume()   {
        super.onResume()

        // Runs only after edit(). The price is reloaded by id because the edit window may have
        // persisted changes; a price without an id keeps the object already in memory.
        if (_isDataChanged)   {

            _isDataChanged = false
            _isHeaderFilled = false
            try
            {
                if (_price?.priceId != null)   {
                    _price = Price.find(_price!!.priceId!!)
                }
                // With no page selected, fillPage gets null and only fills the header.
                val activePageType = getCurrentPage()
                fillPage(activePageType)
            }
            catch (exception : Exception){
                ExceptionHandler.handleException(exception)
            }
        }
    }

    private fun getCurrentPage(): PageType?   {
        // PageDetailsName is the same key that preapareTabPages passes to addPage.
        if (_tab != null && _tab!!.isTabSelected(PageDetailsName))
            return PageType.DETAIL_PAGE
        return null
    }

    private fun fillPage(pageType: PageType?)  {
        if (_cardHeader == null) {
            val li = getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            _cardHeader = li.inflate(R.layout.card_header, null)
        }

        // An Android view can have only one parent, so the header is detached before being added
        // again, or addView would throw.
        val oldParentLayout = _cardHeader?.parent as LinearLayout?
        oldParentLayout?.removeView(_cardHeader)

        //Dodanie wspólnego nagłówka do wybranej zakładki
        var selectedTabScrollView: ScrollView? = null
        var selectedTabLayout : LinearLayout? = null
        if (pageType == PageType.DETAIL_PAGE) {
            // The header goes in at index 0 so it stays above the attribute list. The page is then
            // scrolled to the top if its parent is a ScrollView.
            selectedTabLayout = findViewById<View>(R.id.LayoutId) as LinearLayout?
            selectedTabLayout?.addView(_cardHeader, 0)
            selectedTabScrollView = selectedTabLayout?.parent as? ScrollView
            selectedTabScrollView?.fullScroll(View.FOCUS_UP)
        }

        //Uzupełnienie nagłówka
        if (!_isHeaderFilled) {
            val imgView = findViewById<View>(R.id.imageView) as ImageView
            imgView.setImageResource(pl.zallatia.android.wapromobile.R.drawable.ico_header_product)
            val titleLabel = findViewById<View>(R.id.titleLabel) as Label
            titleLabel.text = _price?.name
            titleLabel.setTextSize(14.7f)
            titleLabel.setTypeface(Typeface.BOLD);
            _isHeaderFilled = true
        }

        //Uzupełnienie zawartości dla zakładek
        if (pageType == PageType.DETAIL_PAGE)   {
            // The list is created once and appended after the header in the same layout.
            if (_attributesList == null)   {
                _attributesList = AttributeList(this, BinaryService.getInstance() as IBinaryService)
                selectedTabLayout?.addView(_attributesList)
                }

            if (_attributesList != null){
                var entityData = EntityData()
                entityData.addEntityElement(Entity(EntityType.Price.value), _price)
                // The first visit loads through the DataPriceCard repository with the list's
                // header hidden. Later visits only refresh with new EntityData wrapping the
                // current _price.
                if ( _pagesFilled.contains(pageType)) {

                    _attributesList?.refresh(entityData)
                }
                else {

                    _attributesList?.showHeader(false)
                    _attributesList?.fillList(RepositoryIdentity(pl.zallatia.android.wapromobile.repository.RepositoryType.DataPriceCard.value), 1, entityData, true)
                }
            }
        }

        // Recorded after filling, so the next call for this page takes the refresh path.
        if (pageType != null && !_pagesFilled.contains(pageType)) {
            _pagesFilled.add(pageType)
        }
    }

    private fun preapareTabPages()  {
        val context = this
        val li = getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        _tab = Tab(context)
        // The listener is registered before the page is added, so any selection change caused by
        // addPage reaches fillPage.
        _tab?.addOnSelectedChanged(_selectedChanged)

        _tab?.setTabsStyle(TabsStyle.Hidden)
        setContentView(_tab)
        val tabDetailPage = TabPage(context)
        tabDetailPage.title = CardTitle
        tabDetailPage.indicator = PageDetailsTitle

        // fillPage later looks up R.id.LayoutId in this view tree and treats that layout's parent
        // as the ScrollView to scroll.
        val scrollView = li.inflate(R.layout.scrolled_view, null) as ScrollView
        scrollView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT)

        tabDetailPage.addView(scrollView)
        try {
            _tab?.addPage(PageDetailsName, tabDetailPage)
        }
        catch (e: Exception)
        {
            ExceptionHandler.handleException(e)
        }
    }

    enum class PageType { DETAIL_PAGE }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Edit and Delete are added only when the base class returns true; true is returned in
        // every case.
        val result = super.onPrepareOptionsMenu(menu)
        if (result) {
            menu.add(Menu.FIRST, MENU_EDIT, 0, MENU_EDIT_LABEL).setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_edit, null))
            menu.add(Menu.FIRST, MENU_DELETE, 0, MENU_DELETE_LABEL).setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_delete, null))
        }
        return true;
    }

    /**
     * Unknown ids go to the base class. An exception from edit or askForDelete is handled and the
     * method returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            return when (item.itemId) {
                MENU_EDIT -> {
                    edit()
                    true
                }
                MENU_DELETE -> {
                    askForDelete()
                    true
                }
                else -> {
                    super.onOptionsItemSelected(item)
                }
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e);
        }
        return false
    }

    private fun edit() {
        val app = application as WaproMobileApplication

        var data = EntityData()
        // The price goes into EntityData under the Price entity key, the same form onCreate reads
        // from container data.
        data.addEntityElement(Entity(EntityType.Price.value), _price)
        app.addContainerData(WindowType.PriceEditActivity.value, data as IComponentData)
        app.startActivity(WindowType.PriceEditActivity)
        // Set right after launching, so the next onResume reloads the price.
        _isDataChanged = true
    }

    private fun deletePosition()  {
        try{
            // If persist throws, the exception is handled and the activity stays open.
            _price?.state = EntityState.Deleted
            _price?.persist()
            this.finish()
        } catch(exception: Exception) {
            ExceptionHandler.handleException(exception)
        }
    }

    private fun askForDelete()   {
        if (_closeQuestionDialog == null)
            _closeQuestionDialog = QuestionDialog()
        // The no-button listener is null; only confirmation triggers deletePosition.
        _closeQuestionDialog?.showDialog(this, DELETE_TITLE, DELETE_MESSAGE, _deletePositionYesClick, null)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the id is saved; a price without an id cannot be restored after recreation.
        if (_price?.priceId != null) {
            outState!!.putInt(KEY_PRICE_ID, _price!!.priceId!!)
        }
    }

//region Fields
    companion object {
        private const val KEY_PRICE_ID = "priceId"
        private const val DELETE_MESSAGE = "Czy chcesz usunąć wybraną cenę?"
        private const val DELETE_TITLE = "Usuwanie ceny"

        /**
         * Offsets from Menu.FIRST keep the two ids distinct for onOptionsItemSelected.
         */
        private const val MENU_EDIT = Menu.FIRST + 200;
        private const val MENU_EDIT_LABEL = "Edytuj";

        private const val MENU_DELETE = Menu.FIRST + 201;
        private const val MENU_DELETE_LABEL = "Usuń";
    }

//endregion
}
