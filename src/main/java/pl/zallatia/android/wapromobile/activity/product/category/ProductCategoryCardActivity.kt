/*
 * Shows a read-only card for one product category and lets the user edit or delete it from the
 * options menu. The category comes from the application's container data, keyed by this window
 * type, or after recreation is looked up again by the id kept in the saved state. onCreate builds
 * one tab page with the tab strip hidden, and fillPage fills that page when the tab selection
 * changes, moving a single shared header view into it and creating the attribute list only once.
 * Choosing edit passes the category to the edit window through container data and raises a flag,
 * so onResume reloads the category and refills the visible page. Delete asks for confirmation,
 * then checks whether any product uses the category, and only if none does marks it deleted and
 * writes it through the repository.
 */
package pl.zallatia.android.wapromobile.activity.product.category

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Exception.LibraryException
import ZallaTia.Common.Repository.RepositoryIdentity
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.core.content.res.ResourcesCompat

import java.util.ArrayList

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.control.AttributeList
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.ProductCategory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.repository.product.ProductCategoryRepository
import pl.zallatia.android.wapromobile.repository.product.ProductRepository
import pl.zallatia.android.wapromobile.utils.BinaryService
import pl.zallatia.android.wapromobile.utils.Validate

class ProductCategoryCardActivity : BaseActivity() {

    companion object {
        /**
         * Bundle key that onSaveInstanceState writes the category id under and onCreate reads back
         * when no container data is present.
         */
        private const val KEY_CATEGORY_ID = "categoryId"

        private const val DeleteTitle = "Usuwanie kategorii"
        private const val DeleteMessage = "Czy chcesz usunąć wybraną kategorię?"
        private const val InfoMessage = "Nie można usunąć tej kategorii ponieważ jest przypisana do conajmniej jednego produktu."
        private const val MenuEditLabel = "Edytuj"
        private const val MenuDeleteLabel = "Usuń"
        /**
         * Item ids given to menu.add in onPrepareOptionsMenu and matched in onOptionsItemSelected.
         */
        private const val MenuEdit = 201
        private const val MenuDelete = 202
    }


    enum class PageType {
        DETAIL_PAGE
    }

    private val CardTitle = "Kategoria asortymentowa"
    private val PageDetailsName = "DETAIL"
    private val PageDetailsTitle = "Szczegóły"

    private var _productCategory: ProductCategory? = null
    private var _tab: Tab? = null
    /**
     * Pages whose attribute list has already been filled once; a later fill of such a page calls
     * refresh instead of fillList.
     */
    private val _pagesFilled = ArrayList<PageType>()
    /**
     * Set once the header image and title are written; onResume clears it so a name changed in the
     * edit window shows up in the title.
     */
    private var _isHeaderFilled = false
    /**
     * Raised by edit() when the edit window is started; the next onResume reloads the category
     * from storage and clears it.
     */
    private var _isDataChanged = false
    private var _cardHeader: View? = null
    private var _attributesList: AttributeList? = null
    private var _closeQuestionDialog: QuestionDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val waproApplication = application as WaproMobileApplication
        // Container data has priority; the saved id is used only when this lookup returns null.
        val entityData = waproApplication.getContainerData(WindowType.ProductCategoryCardActivity.getValue()) as EntityData?

        if (entityData != null) {
            val entity = Entity(EntityType.ProductCategory.getValue())
            try {
                var productCategory = entityData.getFirstElement(entity) as ProductCategory?
                _productCategory = productCategory
                // The field is assigned before the check, so a missing element is reported through
                // ExceptionHandler and leaves _productCategory null, which makes fillPage return
                // early.
                Validate.notNull(productCategory)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

        } else if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CATEGORY_ID)) {
            try {
                _productCategory = ProductCategory.find(savedInstanceState.getInt(KEY_CATEGORY_ID))
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

        }



        // The tab page is built whether or not a category was loaded.
        preapareTabPages()
    }

    override fun onResume() {
        super.onResume()
        if (_isDataChanged) {
            _isDataChanged = false
            _isHeaderFilled = false
            try {
                // With no category loaded, id 0 is looked up.
                val id = _productCategory?.getCategoryId() ?: 0
                _productCategory = ProductCategory.find(id)

                // Only the page currently selected is refilled; a page that isn't shown keeps its
                // old content until it is selected.
                val pageType = currentPage
                if (pageType != null) {
                    fillPage(pageType)
                }
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }

        }
    }

    /**
     * Maps the selected tab to a page type; null while the tab is not built yet or when no known
     * page name is selected.
     */
    private val currentPage: PageType?
        get() {
            if (_tab == null)
                return null

            if (_tab!!.isTabSelected(PageDetailsName))
                return PageType.DETAIL_PAGE

            return null
        }

    /**
     * Registered on the tab in preapareTabPages; selection changes are what call fillPage for a
     * page.
     */
    private val _selectedChanged = object : OnSelectedChanged {
        override fun selectedChanged() {
            val pageType = currentPage
            if (pageType != null)
                fillPage(pageType)
        }
    }

    private fun fillPage(pageType: PageType) {

        // Without a category nothing is drawn and no page is marked as filled.
        var productCategory = _productCategory ?: return

        // The header is inflated only once and reused on every fill.
        if (_cardHeader == null) {
            val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            _cardHeader = inflater.inflate(R.layout.card_header, null)
        }

        // The shared header is moved to the page being shown
        val headerParent = _cardHeader?.getParent() as LinearLayout?
        if (headerParent != null)
            headerParent.removeView(_cardHeader)

        var content: LinearLayout? = null
        var scrollView: ScrollView?

        when (pageType) {
            ProductCategoryCardActivity.PageType.DETAIL_PAGE -> {
                // The header is inserted at index 0 so it stays above the attribute list appended
                // below; the content's parent is taken as the scroll view and scrolled back to the
                // top.
                content = findViewById(R.id.LayoutId)
                content?.addView(_cardHeader, 0)

                scrollView = content?.getParent() as ScrollView?
                scrollView?.fullScroll(ScrollView.FOCUS_UP)

                if (!_isHeaderFilled) {

                    // These views are found through the activity, so they resolve only after the
                    // header has been added to the content above.
                    val imageView = findViewById<ImageView>(R.id.imageView)
                    imageView.setImageResource(R.drawable.ico_header_product)

                    val titleLabel = findViewById<Label>(R.id.titleLabel)
                    titleLabel.setText(productCategory.getName())
                    titleLabel.setTextSize(14.7f)
                    titleLabel.setTypeface(Typeface.BOLD)

                    _isHeaderFilled = true
                }
            }
        }

        when (pageType) {
            ProductCategoryCardActivity.PageType.DETAIL_PAGE -> {
                // The attribute list is created once and added after the header; later fills reuse
                // it.
                if (_attributesList == null) {
                    _attributesList = AttributeList(this, BinaryService.getInstance())
                    content?.addView(_attributesList)
                }

                if (_attributesList != null) {
                    // A new EntityData wraps the current category object, so after onResume
                    // reloads the category the list shows the new data.
                    val entityData = EntityData()
                    entityData.addEntityElement(Entity(EntityType.ProductCategory.getValue()), productCategory)

                    // The first fill hides the list's own header and loads its layout from the
                    // DataProductCardCategory repository; later fills only refresh the values.
                    if (_pagesFilled.contains(pageType)) {
                        _attributesList?.refresh(entityData)
                    } else {

                        _attributesList?.showHeader(false)

                        _attributesList?.fillList(
                            RepositoryIdentity(RepositoryType.DataProductCardCategory.getValue()),
                            1, entityData, true
                        )
                    }
                }


                if (!_pagesFilled.contains(pageType))
                    _pagesFilled.add(pageType)
            }
        }
    }

    private fun preapareTabPages() {

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // One Tab with its strip hidden becomes the whole content view and holds the single
        // details page.
        _tab = Tab(this)
        _tab?.addOnSelectedChanged(_selectedChanged)
        _tab?.setTabsStyle(TabsStyle.Hidden)
        setContentView(_tab)

        val detailTabPage = TabPage(this)
        detailTabPage.setTitle(CardTitle)
        detailTabPage.setIndicator(PageDetailsTitle)

        var detailsView = inflater.inflate(R.layout.scrolled_view, null) as ScrollView
        detailsView?.setLayoutParams(
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        detailTabPage!!.addView(detailsView)

        try {
            // A failure to add the page is reported, not thrown, so onCreate still completes.
            _tab!!.addPage(PageDetailsName, detailTabPage)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Edit and delete are added only when the base class returns true, while true is returned
        // in every case.
        if (super.onPrepareOptionsMenu(menu) == true) {
            menu.add(1, MenuEdit, 0, MenuEditLabel).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_edit, null))
            menu.add(1, MenuDelete, 0, MenuDeleteLabel).setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ico_delete, null))
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        try {
            // Exceptions from edit or askForDelete are reported and the method then returns false.
            when (item.getItemId()) {
                MenuEdit -> {
                    edit()
                    return true
                }
                MenuDelete -> {
                    askForDelete()
                    return true
                }
                else -> return super.onOptionsItemSelected(item)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

        return false
    }

    /**
     * Hands this same category object to the edit window; raising _isDataChanged after starting it
     * makes onResume reload from storage when the card comes back to front.
     */
    private fun edit() {
        val waproApplication = application as WaproMobileApplication
        val entityData = EntityData()
        entityData.addEntityElement(Entity(EntityType.ProductCategory.getValue()), _productCategory)
        waproApplication.addContainerData(WindowType.ProductCategoryEditActivity.getValue(), entityData)
        waproApplication.startActivity(WindowType.ProductCategoryEditActivity)
        _isDataChanged = true
    }

    /**
     * Runs from the Yes button of the delete dialog. With no product using the category, its state
     * is set to Deleted, the repository writes that change and the card closes; otherwise a
     * warning dialog is shown and nothing is changed.
     */
    private fun deletePosition() {
        try {

            if (isExistProductWithCategory() == false) {
                val repository = ProductCategoryRepository(null)

                if (_productCategory != null)
                    _productCategory!!.setState(EntityState.Deleted)
                if (_productCategory != null)
                    repository.modify(_productCategory!!)

                finish()
            } else {
                showMessageDialog(
                    ProductCategoryCardActivity.DeleteTitle,
                    ProductCategoryCardActivity.InfoMessage,
                    null,
                    getResources().getString(R.string.OKButtonText),
                    R.drawable.toast_warning_ico
                )
            }
        } catch (e: LibraryException) {
            ExceptionHandler.handleException(e)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }

    }

    /**
     * Asks the product repository about id 0 when no category is loaded.
     */
    private fun isExistProductWithCategory(): Boolean {
        val repository = ProductRepository(null)
        return repository.isExistProductWithCategory(
            _productCategory?.getCategoryId() ?: 0,
            null
        )
    }

    /**
     * The dialog is created on first use and reused for later delete requests.
     */
    private fun askForDelete() {
        if (_closeQuestionDialog == null)
            _closeQuestionDialog = QuestionDialog()

        _closeQuestionDialog!!.showDialog(
            this, DeleteTitle, DeleteMessage, _deletePositionYesClick,
            null
        )
    }

    private val _deletePositionYesClick = object : OnClickListener {
        override fun onClick(view: View): Boolean {
            deletePosition()
            return true
        }
    }

    /**
     * Only the id is saved; onCreate finds the category again with it when container data is
     * missing.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (_productCategory != null)
            if (_productCategory!!.getCategoryId() != null)
                outState.putInt(KEY_CATEGORY_ID, _productCategory!!.getCategoryId()!!)
    }
}
