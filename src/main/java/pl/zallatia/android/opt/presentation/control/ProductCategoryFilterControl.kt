/*
 * Shows a multi-level product category tree as an expandable list and exposes the chosen
 * categories as a list filter value. loadData fills the cache through CachedDictionaryManager,
 * builds the ProductCategoryFilterAdapter once and resets the visible rows to mRootSpec; it has to
 * run before setValue has any effect. Row clicks expand or collapse a category by keeping
 * visibleCategories in step with the adapter's specification, which is mRootSpec joined by or with
 * one parent-id specification per expanded id. Selection itself lives in the adapter, which
 * getValue, setValue, getTextValue and clearValue read or reset.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.IControl
import ZallaTia.Common.Layout.Unit
import ZallaTia.Controls.DisplayMeasure
import ZallaTia.Controls.MultiRowList.Filter.ICustomFilter
import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.RelativeLayout
import java.util.UUID
import pl.zallatia.android.opt.domain.model.ProductCategoryTree
import pl.zallatia.android.opt.domain.specifications.ProductCategoryParentIdFilterSpecification
import pl.zallatia.android.opt.presentation.adapter.ProductCategoryFilterAdapter
import pl.zallatia.android.opt.tools.specification.Specification
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager

/**
 * Filter listy na podstawie kategorii wielopoziomowych.
 */
class ProductCategoryFilterControl(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs), IControl, ICustomFilter {

    constructor(context: Context) : this(context, null)

    private var mAdapter: ProductCategoryFilterAdapter? = null
    private val _objectId = UUID.randomUUID()
    /**
     * Ids of expanded categories; only true is ever stored, so the presence of a key is what
     * counts.
     */
    private val visibleCategories = SparseArray<Boolean>()
    private val mItemClickListener = AdapterView.OnItemClickListener { adapterView, view, position, id ->
        val item = mAdapter?.getItem(position) as ProductCategoryTree
        // A missing key reads as false, so a category never clicked counts as collapsed.
        if (visibleCategories[item.categoryId, false]) {
            // Expanded descendants must be cleared first, otherwise the rebuilt specification
            // below would still include their children and leave rows whose parent is hidden.
            removeSubcategories(item.categoryId)
            visibleCategories.delete(item.categoryId)
            // An or chain cannot drop a single term, so collapsing rebuilds the specification from
            // mRootSpec and the ids still expanded; with 3 and 7 expanded and 7 clicked, the
            // result is root or parent 3.
            var spec: Specification<ProductCategoryTree> = mRootSpec
            for (i in 0 until visibleCategories.size())
                spec = spec.or(ProductCategoryParentIdFilterSpecification(visibleCategories.keyAt(i)))
            mAdapter?.setSpecification(spec)
        } else {
            visibleCategories.put(item.categoryId, true)
            // Expanding only appends one term to the current specification, so no rebuild is
            // needed.
            mAdapter?.setSpecification(mAdapter?.getCurrentSpec()?.or(ProductCategoryParentIdFilterSpecification(item.categoryId)))
        }

        mAdapter?.notifyDataSetChanged()
    }

    private val mContext: Context = context
    /**
     * Starting specification, built with -1, that loadData and every collapse rebuild from.
     */
    val mRootSpec = ProductCategoryParentIdFilterSpecification(-1)
    private val mListView: ListView = ListView(context)

    init {
        with(mListView) {
            layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.FILL)
            isScrollingCacheEnabled = true
            isClickable = true
            onItemClickListener = mItemClickListener
            visibility = View.VISIBLE
            isClickable = true
            setSelector(android.R.color.transparent)
        }
        addView(mListView)
    }

    override fun beforeShow() {

    }

    /**
     * Measured pixels are divided by display density and rounded, so 300 px at density 2.0 gives
     * Unit(150).
     */
    override fun getControlHeight(): Unit = Unit(Math.round(measuredHeight / DisplayMeasure.getInstance().density))

    override fun getControlParent(): IControl? {
        return if (parent is IControl) {
            parent as IControl
        } else {
            null
        }
    }

    override fun getControlWidth(): Unit = Unit(Math.round(measuredWidth / DisplayMeasure.getInstance().density))

    override fun getHeaderText(): String = FILTER_TITLE

    override fun getMinHeightAsUnit(): Unit? = null

    override fun getMinWidthAsUnit(): Unit? = null

    override fun getObjectId(): UUID = _objectId

    /**
     * Returns the adapter's selected ids, or null when nothing is selected or loadData has not yet
     * created the adapter.
     */
    override fun getValue(): Any? {
        if (mAdapter?.getSelectedItemsCount() ?: 0 > 0) {
            return mAdapter?.getSelectedItemsIds()
        }
        return null
    }

    /**
     * Like getValue, but asks the adapter for ids including subitems; it has no override, so it is
     * called directly rather than through IControl.
     */
    fun getSelectedItems(): Any? {
        if (mAdapter?.getSelectedItemsCount() ?: 0 > 0) {
            return mAdapter?.getSelectedItemsIdsWithSubitems()
        }
        return null
    }


    override fun isVisible(): Boolean = visibility == View.VISIBLE

    override fun setCanBeEnabled(canBeEnabled: Boolean) {}

    override fun setHardEnabled(enabled: Boolean?) {}

    override fun setHardVisible(visible: Boolean?) {}

    override fun setMinHeight(minHeight: Unit) {}

    override fun setMinWidth(minWidth: Unit) {}

    override fun setOnEnabledChanged(enabledChanged: IControl.OnEnabledChanged) {}

    override fun setOnVisibleChanged(visibleChanged: IControl.OnVisibleChanged) {}

    override fun setValue(value: Any?) {
        if(mAdapter != null)
            // Before loadData creates the adapter, the value is dropped without notice; the cast
            // expects a list of id strings.
            mAdapter?.setSelectedItemsIds(value as MutableList<String?>?)
    }

    override fun setVisible(visible: Boolean) {
        setVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    override fun getTextValue(): CharSequence? {
        val builder = StringBuilder()
        mAdapter?.getSelectedItemsNames()?.let {
            for (categoryName in it) {
                builder.append(categoryName).append(", ")
            }
            if (builder.isNotEmpty()) {
                // Removes the trailing separator, so names A and B build "A, B, " and end as "A,
                // B".
                builder.delete(builder.length - 2, builder.length)
            }
            if (builder.isNotEmpty()) {
                return builder.toString()
            }
        }
        // Null both when no adapter exists and when no names are selected.
        return null
    }

    override fun validate(): Boolean = true

    override fun clearValue(obj: Any?) {
        mAdapter?.clearSelectedItemsIds()
        mAdapter?.notifyDataSetChanged()
    }

    /**
     * Usuwa podkategorie danej kategorii z rozwiniętych
     */
    private fun removeSubcategories(parentCategoryId: Int) {
        // Walks the subtree depth first through the cached dictionary, removing every descendant's
        // id; a null list ends that branch.
        CachedDictionaryManager.getInstance().getProductSubCategories(parentCategoryId)?.forEach {
            removeSubcategories(it.categoryId)
            visibleCategories.delete(it.categoryId)

        }
    }

    /**
     * Ładowanie danych
     * @param warehouseId Magazyn
     */
    fun loadData(warehouseId: Int) {
        // The adapter and its category list are created only on the first call; later calls, with
        // any warehouseId, keep that list and only reset expansion.
        if (mAdapter == null) {
            CachedDictionaryManager.getInstance().loadProductCategories(warehouseId)
            // Copied so that the warehouse filtering below does not alter the cached list.
            val categories = ArrayList(CachedDictionaryManager.getInstance().categoryList)
            // A warehouseId of -1 keeps the categories of all warehouses.
            if (warehouseId != -1) {
                val toRemove = categories.filter { category ->
                    category.warehouseId != warehouseId
                }
                categories.removeAll(toRemove)
            }

            mAdapter = ProductCategoryFilterAdapter(mContext, categories)
            mListView.adapter = mAdapter
        }
        // Collapses everything, so only rows matched by mRootSpec remain.
        visibleCategories.clear()
        mAdapter?.setSpecification(mRootSpec)
    }

    companion object {
        private const val FILTER_TITLE = "Kategoria wielopoziomowa"
    }
}
