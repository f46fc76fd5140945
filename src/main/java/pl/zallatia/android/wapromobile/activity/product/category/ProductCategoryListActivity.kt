/*
 * Builds the list view in code, binds it to the ProductCategoryList repository with its columns,
 * and sorts it by Name. Tapping a row resolves its CategoryId to a ProductCategory and passes that
 * to the card screen through container data; the Add menu item starts the editor. onResume reloads
 * and re-sorts the list, which covers both the first showing after onCreate and every return from
 * the card or editor.
 */
package pl.zallatia.android.wapromobile.activity.product.category

import ZallaTia.Common.Entity.Entity
import ZallaTia.Common.Entity.EntityData
import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.Repository.RepositoryIdentity
import ZallaTia.Common.Service.Binary.IBinaryService
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.Events.OnItemClicked
import ZallaTia.Controls.List.ListType
import ZallaTia.Controls.MultiRowList.MultiRowList

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.res.ResourcesCompat

import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.WaproMobileApplication
import pl.zallatia.android.wapromobile.activity.BaseListActivity
import pl.zallatia.android.wapromobile.activity.WindowType
import pl.zallatia.android.wapromobile.entity.EntityType
import pl.zallatia.android.wapromobile.entity.dictionary.ProductCategory
import pl.zallatia.android.wapromobile.repository.ColumnsDataFactory
import pl.zallatia.android.wapromobile.repository.RepositoryType
import pl.zallatia.android.wapromobile.utils.BinaryService

/**
 * The product categories, A to Z. A row opens the category's card; Add opens the category editor;
 * the list is reloaded on return.
 */
class ProductCategoryListActivity : BaseListActivity() {

    /**
     * The tapped position is ignored; showCategoryCard reads the list's current selection instead.
     */
    private val _onItemClicked = object : OnItemClicked {
        override fun itemClicked(position: Int) {
            showCategoryCard()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWindowTitle(ListTitle)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        setContentView(layout)
        _listView = MultiRowList(this, BinaryService.getInstance() as IBinaryService, ListType.Normal, false)
        _listView?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.addView(_listView)
        _listView?.setTitle(ListTitle)
        _listView?.setOnItemClicked(_onItemClicked)
        val factory = ColumnsDataFactory()
        factory.createColumnsData(RepositoryType.ProductCategoryList)
        // Registers repository and columns on the list before sort is applied below.
        initializeList(RepositoryIdentity(RepositoryType.ProductCategoryList.value), 1, factory.columnsData, null)
        sort("Name", SortDirection.Ascending)
    }

    private fun showCategoryCard() {
        // Only the first selected row is used; nothing happens when none is selected.
        val row = _listView?.selectedItems?.firstOrNull() ?: return
        try {
            // A row without CategoryId looks up id 0; an unknown category ends silently.
            val category = ProductCategory.find(row.getValueAsInt("CategoryId") ?: 0) ?: return
            val data = EntityData()
            data.addEntityElement(Entity(EntityType.ProductCategory.value), category)
            val application = application as WaproMobileApplication
            // The card reads the category from container data stored under its own window type.
            application.addContainerData(WindowType.ProductCategoryCardActivity.value, data)
            application.startActivity(WindowType.ProductCategoryCardActivity)
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Add is offered only when the base class enables the menu; the method returns true either
        // way.
        if (super.onPrepareOptionsMenu(menu))
            menu.add(Menu.FIRST, MenuAdd, Menu.NONE, resources.getString(R.string.menu_add))
                .setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ico_add_circle, null))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any other item is handled by the base class.
        if (item.itemId != MenuAdd) return super.onOptionsItemSelected(item)
        (application as WaproMobileApplication).startActivityForResult(this, WindowType.ProductCategoryEditActivity, 0)
        return true
    }

    override fun onResume() {
        super.onResume()
        try {
            // An empty EntityData adds no filter; sort() is then applied again to the reloaded
            // rows.
            _listView?.refresh(EntityData())
            _listView?.sort()
        } catch (e: Exception) {
            ExceptionHandler.handleException(e)
        }
    }

    companion object {
        private const val MenuAdd = 201
        private const val ListTitle = "Kategorie asortymentowe"
    }
}
