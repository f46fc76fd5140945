/*
 * Shows a read-only card for one storage unit and offers edit and delete from the options menu.
 * onCreate takes the unit from the application's container data stored under this window's type,
 * or, when there is none, reloads it by the id kept in the saved state; preapareTabPages then
 * builds a Tab with hidden tabs and a single details page. A tab selection change calls fillPage,
 * which places a shared header at the top of the page and creates an AttributeList on first use,
 * refreshing it on later calls. edit() hands the unit to the edit window and sets _isDataChanged,
 * so the next onResume reloads the unit by id and redraws the current page.
 */
package pl.zallatia.android.wapromobile.activity.product.unit

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Entity.EntityState
import ZallaTia.Common.Exception.ExceptionHandler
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

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.activity.common.QuestionDialog
import pl.zallatia.android.wapromobile.control.AttributeList
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.unit.Unit
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.BinaryService
import pl.zallatia.android.wapromobile.utils.Validate

class UnitCardActivity : BaseActivity() {
    //region Fields

    private val CardTitle = "Jednostki magazynowania"
    /**
     * Key under which the details page is registered in the tab; getCurrentPage checks selection
     * with the same key, so the two uses must stay equal.
     */
    private val PageDetailsName = "DETAIL"
    private val PageDetailsTitle = "Szczegóły"

    /**
     * Unit shown on the card; stays null if neither container data nor saved state supplies one.
     */
    private var _unit: Unit? = null
    /**
     * Created on the first delete request and reused for later ones.
     */
    private var _closeQuestionDialog: QuestionDialog? = null
    /**
     * Pages whose AttributeList has already been filled; fillPage refreshes these instead of
     * filling them again, and adds each page at most once.
     */
    private val _pagesFilled = ArrayList<PageType>()
    /**
     * Inflated once and moved to the top of the page layout on each fillPage call.
     */
    private var _cardHeader: View? = null
    /**
     * Cleared in onResume after an edit so the title label is rewritten with the reloaded unit's
     * name.
     */
    private var _isHeaderFilled = false
    private var _attributesList: AttributeList? = null
    private var _tab: Tab? = null
    /**
     * Set by edit() before the edit window opens; onResume consumes it once to reload the unit.
     */
    private var _isDataChanged = false

    //endregion

    //region Listeners

    private val _selectedChanged = OnSelectedChanged {
        // Only the details page exists, so any selection either maps to DETAIL_PAGE or is ignored.
        val pageType: PageType? = getCurrentPage()
        if (pageType != null) {
            fillPage(pageType)
        }
    }

    /**
     * Yes-button handler for the delete question; it returns true after the delete attempt,
     * whether or not persisting succeeded.
     */
    private val _deletePositionYesClick = OnClickListener { _ ->
        deletePosition()
        true
    }

    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Data handed over by the window that opened this card, stored under this window's type.
        val entityData = (application as WaproMobileApplication)
            .getContainerData(WindowType.UnitCardActivity.value) as EntityData?

        if(entityData != null) {
            val entityDefinition = Entity(EntityType.Unit.value)
            try {
                // A missing unit or a failed cast is passed to ExceptionHandler instead of ending
                // onCreate, and _unit stays null.
                _unit = entityData.getFirstElement(entityDefinition) as Unit?
                Validate.notNull(_unit)
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        } else {
            // Falls back to the id that onSaveInstanceState stored; without that key, _unit stays
            // null.
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(KEY_UNIT_ID)) {
                    try {
                        _unit = Unit.find(savedInstanceState.getInt(KEY_UNIT_ID))
                    } catch (e: Exception) {
                        ExceptionHandler.handleException(e)
                    }
                }
            }
        }
        // Runs whether or not a unit was found, so the tab and page are always built.
        preapareTabPages()
    }

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the reload, so a reload that throws is not retried on the
        // next resume.
        if (_isDataChanged) {
            _isDataChanged = false
            _isHeaderFilled = false
            try {
                // If the unit has no id, the old object is kept and only the page is redrawn.
                val unitId = _unit?.unitId
                if (unitId != null) {
                    _unit = Unit.find(unitId)
                }
                // Because _isHeaderFilled was reset above, fillPage rewrites the title with the
                // reloaded name.
                fillPage(getCurrentPage())
            } catch (e: Exception) {
                ExceptionHandler.handleException(e)
            }
        }
    }

    /**
     * Returns DETAIL_PAGE when the tab exists and the details key is selected; otherwise it
     * returns null.
     */
    private fun getCurrentPage(): PageType? {
        if (_tab != null) {
            if ((_tab as Tab).isTabSelected(PageDetailsName)) {
                return PageType.DETAIL_PAGE
            }
        }
        return null
    }

    /**
     * With a null page, the header is only detached from its parent and no page content is added
     * or refreshed.
     */
    private fun fillPage(pageType: PageType?) {
        if (_cardHeader == null) {
            _cardHeader = (getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.card_header, null)
        }
        // A view can have only one parent, so the header is detached before it is added to the
        // page layout again.
        val parent = _cardHeader!!.parent
        if (parent != null) {
            (parent as LinearLayout).removeView(_cardHeader)
        }

        var layoutId: LinearLayout? = null

        when (pageType) {
            PageType.DETAIL_PAGE -> {
                // Index 0 keeps the header above the attribute list, which is appended later; the
                // layout's parent must be a ScrollView for the cast below.
                layoutId = findViewById<View>(R.id.LayoutId) as LinearLayout
                layoutId.addView(_cardHeader, 0)
                (layoutId.parent as ScrollView).fullScroll(33)
            }
            null -> {}
        }

        // findViewById searches the activity's content, so the title can only be found once the
        // header has been attached above.
        if (!_isHeaderFilled) {
            (findViewById<View>(R.id.imageView) as ImageView).setImageResource(R.drawable.ico_header_product)
            val titleLabel = findViewById<View>(R.id.titleLabel) as Label
            titleLabel.setText(_unit?.name)
            titleLabel.setTextSize(14.7f)
            titleLabel.setTypeface(Typeface.BOLD)
            _isHeaderFilled = true
        }

        when (pageType) {
            PageType.DETAIL_PAGE -> {
                // The list is created once and appended to the page layout after the header.
                if (_attributesList == null) {
                    _attributesList = AttributeList(this, BinaryService.getInstance())
                    if (layoutId != null) {
                        layoutId.addView(_attributesList)
                    }
                }
                if (_attributesList != null) {
                    // A new EntityData wraps the current _unit on every call, so refresh picks up
                    // a unit reloaded in onResume.
                    val detailsEntityData = EntityData()
                    detailsEntityData.addEntityElement(Entity(EntityType.Unit.value), _unit)
                    // On the first visit the list is filled from the DataUnitCard repository with
                    // its header hidden; later visits only refresh it with the new data.
                    if (_pagesFilled.contains(pageType)) {
                        if (_attributesList != null) {
                            _attributesList?.refresh(detailsEntityData)
                        }
                    } else {
                        _attributesList?.showHeader(false)
                        _attributesList?.fillList(RepositoryIdentity(RepositoryType.DataUnitCard.value), 1, detailsEntityData, true)
                    }
                }
            }
            null -> {}
        }
        // Marks the page as filled so the next call takes the refresh branch.
        if (pageType != null && !_pagesFilled.contains(pageType)) {
            _pagesFilled.add(pageType)
        }
    }

    /**
     * Makes a Tab the whole content view with its tab strip hidden, and adds one details page
     * holding an inflated ScrollView that stretches to match its parent.
     */
    private fun preapareTabPages() {
        val infService = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        _tab = Tab(this)
        (_tab as Tab).addOnSelectedChanged(_selectedChanged)
        if (_tab != null) {
            _tab?.setTabsStyle(TabsStyle.Hidden)
        }
        setContentView(_tab)

        // Details page
        val page = TabPage(this)
        page.setTitle(CardTitle)
        page.setIndicator(PageDetailsTitle)
        val scrolledView: ScrollView = infService.inflate(R.layout.scrolled_view, null) as ScrollView
        scrolledView.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        page.addView(scrolledView)
        try {
            if (_tab != null) {
                _tab!!.addPage(PageDetailsName, page)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Items are added only when the base class allows the menu, but true is returned either
        // way.
        if (super.onPrepareOptionsMenu(menu)) {
            menu.add(1, MenuEdit, 0, MenuEditLabel)
                .setIcon(ResourcesCompat.getDrawable(
                    resources, R.drawable.ico_edit, null))
            menu.add(1, MenuDelete, 0, MenuDeleteLabel)
                .setIcon(ResourcesCompat.getDrawable(
                    resources, R.drawable.ico_delete, null))
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        try {
            // Exceptions from edit or delete are handled here, and the selection then reports
            // false.
            return when (item.itemId) {
                MenuEdit -> {
                    edit()
                    true
                }
                MenuDelete -> {
                    askForDelete()
                    true
                }
                else -> super.onOptionsItemSelected(item)
            }
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
            return false
        }
    }

    /**
     * Passes the current unit to the edit window through container data under that window's type,
     * then flags this card so it reloads on return.
     */
    private fun edit() {
        val app = application as WaproMobileApplication
        val entityData = EntityData()

        entityData.addEntityElement(Entity(EntityType.Unit.value), _unit)
        app.addContainerData(WindowType.UnitEditActivity.value, entityData)
        app.startActivity(WindowType.UnitEditActivity)
        _isDataChanged = true
    }

    private fun deletePosition() {
        try {
            // Deletion is a state change that is persisted; finish runs only if persist does not
            // throw, and with a null unit nothing is persisted but the card still closes.
            _unit?.state = EntityState.Deleted
            _unit?.persist()
            finish()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    private fun askForDelete() {
        if (_closeQuestionDialog == null) {
            _closeQuestionDialog = QuestionDialog()
        }
        _closeQuestionDialog?.showDialog(this, DeleteTitle, DeleteMessage, _deletePositionYesClick, null)
    }

    /**
     * Only the id is saved; onCreate reloads the unit from it when no container data is available.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val unitId = _unit?.unitId
        if (unitId != null) {
            outState.putInt(KEY_UNIT_ID, unitId)
        }
    }

    enum class PageType {
        DETAIL_PAGE
    }

    companion object {
        private const val DeleteTitle = "Usuwanie jednostki"
        private const val DeleteMessage = "Czy chcesz usunąć wybraną jednostkę?"
        private const val KEY_UNIT_ID = "unitId"
        /**
         * Menu item ids that onOptionsItemSelected matches.
         */
        private const val MenuEdit = 201
        private const val MenuEditLabel = "Edytuj"
        private const val MenuDelete = 202
        private const val MenuDeleteLabel = "Usuń"
    }
}
