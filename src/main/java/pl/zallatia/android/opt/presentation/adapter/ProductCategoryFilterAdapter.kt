/*
 * Backs a list view of product categories that the user can filter, sort by name and tick.
 * setSpecification writes the list positions of matching categories into indexes. getCount,
 * getItem and getView read only that filled prefix, so the visible rows are an index view over the
 * unchanged category list. Ticks flow from each row's check box through handleOnCheckChanged into
 * selectedCategories, keyed by category id. The getSelected methods read that map back as ids, as
 * names, or as ids expanded with all subcategories from CachedDictionaryManager.
 */
package pl.zallatia.android.opt.presentation.adapter

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Controls.CheckBox
import ZallaTia.Controls.DisplayMeasure

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView

import java.text.Collator
import java.util.ArrayList
import java.util.Locale

import pl.zallatia.android.opt.domain.model.ProductCategoryTree
import pl.zallatia.android.opt.infrastructure.util.ArraysEx
import pl.zallatia.android.opt.infrastructure.util.IntComparator
import pl.zallatia.android.opt.tools.specification.Specification
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.cacheddictionary.CachedDictionaryManager

class ProductCategoryFilterAdapter(
        /// app context
        private val context: Context, productCategoryList: List<ProductCategoryTree>?)
    : BaseAdapter() {
    /**
     * Chooses how addSpecification and addRemoveSpecification join a new specification to an
     * existing one.
     */
    enum class Operation {
        AND, OR, NOT
    }
    /// list of product categories
    private var _productCategoryList: List<ProductCategoryTree>? = null
    /// collator used to sort item list
    private val collator: Collator

    /// index list of matching items
    private val indexes: IntArray
    /// count of matching items
    private var indexesLength = 0
    /// current specification
    private var mSpec: Specification<ProductCategoryTree>? = null
    /*! Zaznaczone kategorie przez uzytkownika */
    private val selectedCategories = SparseArray<Boolean>()
    /// Tablica kolorów wierszy ListView
    private val rowColors = IntArray(6)
    /*! Listener zdarzenia zmiany stanu Check Box */
    private val _checkListener: CompoundButton.OnCheckedChangeListener

    @Throws(Throwable::class)
    protected fun finalize() {
        _productCategoryList = null
    }

    /**
     * Releases the category list by calling finalize directly, and passes any throwable to
     * ExceptionHandler instead of rethrowing it.
     */
    fun free() {
        try {
            finalize()
        } catch (ex: Throwable) {
            ExceptionHandler.handleException(ex)
        }
    }

    /**
     * Counts only the entries that passed the current specification, not the full list size.
     */
    override fun getCount(): Int {
        return indexesLength
    }

    /**
     * Every row uses the same layout, so one view type, numbered 0, is reported.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItem(position: Int): Any {
        // Maps the visible position through indexes to a position in the full category list; e.g.
        // with indexes starting 1, 3, position 1 gives list entry 3.
        val realIndex: Int = indexes[position]
        return _productCategoryList!![realIndex]
    }

    override fun getItemId(position: Int): Long {
        // Uses the category id as the row id.
        val item: ProductCategoryTree? = getItem(position) as ProductCategoryTree?
        return item!!.categoryId.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val holder: ViewHolder?
        var convertView = convertView
        if (convertView == null) {
            convertView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.product_category_filter_row, null)
            // A row is inflated only when no recycled view is supplied; the holder keeps its child
            // views so later binds skip findViewById.
            holder = ViewHolder()
            holder.level = convertView.findViewById<View>(R.id.textViewLevel) as TextView
            holder.categoryName = convertView.findViewById<View>(R.id.textViewProductName) as TextView
            // The shared listener is attached once per inflated row and learns which category was
            // toggled from the tag set on each bind.
            holder.selected = convertView.findViewById<View>(R.id.checkBoxSelected) as CheckBox
            /* Rejestrowanie zdarzenia zmiany stanu CheckBox zaznaczenia wiersza */
            holder.selected!!.setOnCheckedChangeListener(_checkListener)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ViewHolder?
        }
        val item: ProductCategoryTree? = getItem(position) as ProductCategoryTree?
        if (item != null) {
            // Indents by 20 per tree level before DisplayMeasure scaling, applied as the left
            // margin of the level view; e.g. level 2 gives 40 before scaling.
            val padding: Int = item.level * 20
            val paddingdp: Int = DisplayMeasure.getInstance().scalePixelLength(padding)
            val levelLL: LinearLayout.LayoutParams? = holder!!.level.getLayoutParams() as LinearLayout.LayoutParams?
            levelLL!!.setMargins(paddingdp, 0, 0, 0)
            // Levels 5 and above share the last colour, so the six entries of rowColors cover
            // every level from 0 upward.
            val colorKey = if ((item.level < 6)) item.level else 5
            convertView!!.setBackgroundColor(rowColors[colorKey])
            holder.categoryName.setText(item.categoryName)
            // The tag is set before setChecked so that, if the recycled check box fires its
            // listener, the listener resolves this row's id; the state passed already matches
            // selectedCategories, so selectCategory or deselectCategory finds nothing to change.
            holder.selected!!.setTag(item.categoryId)
            holder.selected!!.setChecked(selectedCategories[item.categoryId] != null)
        }
        return convertView
    }

    /**
     * Counts ticked ids only, not the subcategories they imply.
     */
    fun getSelectedItemsCount(): Int {
        return selectedCategories.size()
    }

    /**
     * Pobiera identyfikatory zaznaczonych kategorii
     */
    fun getSelectedItemsIds(): MutableList<String?> {
        val selectedItemsIds: MutableList<String?> = ArrayList<String?>()
        val count: Int = selectedCategories.size()
        for (i in 0..<count) {
            // SparseArray keeps its keys in ascending order, so the returned ids come sorted by
            // numeric id.
            val key: Int = selectedCategories.keyAt(i)
            selectedItemsIds.add(key.toString())
        }
        return selectedItemsIds
    }

    /**
     * Pobiera identyfikatory zaznaczonych kategorii z podłączonymi do nich podkategoriami
     */
    fun getSelectedItemsIdsWithSubitems(): MutableList<String> {
        val selectedItemsIds = ArrayList<String>()
        val count: Int = selectedCategories.size()
        for (i in 0..<count) {
            // Each ticked id is expanded to its whole subtree. If ticks overlap, which
            // setSelectedItemsIds allows, an id can appear more than once.
            val categoryId: Int = selectedCategories.keyAt(i)
            addCategoryWithSubCategories(selectedItemsIds, categoryId)
        }
        return selectedItemsIds
    }

    /**
     * Dodaje kategorię oraz jej podkategorie to listy identyfikatorów kategorii
     * @param selectedCategories Lista identyfikatorów kategorii, do której zostaną dodane identyfikatory
     * @param categoryId Identyfikator kategorii
     */
    private fun addCategoryWithSubCategories(selectedCategories: MutableList<String>, categoryId: Int) {
        // Adds the id before recursing, so each parent precedes its descendants; e.g. 1 with child
        // 2, whose own child is 4, gives 1, 2, 4.
        selectedCategories.add(categoryId.toString())
        val dictionaryManager: CachedDictionaryManager = CachedDictionaryManager.Companion.getInstance()
        val childCategories: List<ProductCategoryTree>? = dictionaryManager.getProductSubCategories(categoryId)
        if (childCategories != null) {
            for (category in childCategories) {
                addCategoryWithSubCategories(selectedCategories, category.categoryId)
            }
        }
    }

    /**
     * Pobiera nazwy zaznaczonych kategorii
     */
    fun getSelectedItemsNames(): MutableList<String?> {
        val selectedItemsNames: MutableList<String?> = ArrayList<String?>()
        // Walks the full list rather than the filtered indexes, so ticked categories hidden by the
        // specification are still named, in list order.
        for (tree in _productCategoryList!!) {
            if (selectedCategories[tree.categoryId] != null) {
                selectedItemsNames.add(tree.categoryName)
            }
        }
        return selectedItemsNames
    }

    /**
     * Ustawia listę zaznaczonych kategorii
     */
    fun setSelectedItemsIds(selectedItemsIds: MutableList<String?>?) {
        // Replaces the whole selection without the parent and child unticking that selectCategory
        // does; each entry must parse as an Int, and a null or non-numeric entry throws.
        selectedCategories.clear()
        if (selectedItemsIds != null) {
            for (itemId in selectedItemsIds) selectedCategories.put(itemId!!.toInt(), true)

        }
    }

    /**
     * Czyści zaznaczenia dla kategorii
     */
    fun clearSelectedItemsIds() {
        selectedCategories.clear()
    }

    /**
     * Pobiera aktualną specyfikację
     */
    fun getCurrentSpec(): Specification<ProductCategoryTree>? {
        return mSpec
    }

    /* konstruktor */
    init {
        // PRIMARY strength makes sortByName compare base letters only, ignoring differences of
        // case and accent.
        this.collator = Collator.getInstance(Locale.getDefault())
        this.collator.setStrength(Collator.PRIMARY)
        // The constructor list must be non-null. indexes is sized once from it, and
        // setSpecification and getItem rely on the list keeping that size.
        this.indexes = IntArray(productCategoryList!!.size)
        this._productCategoryList = productCategoryList
        // Check box changes are routed to handleOnCheckChanged, which updates the selection map.
        this._checkListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked -> this.handleOnCheckChanged(buttonView, isChecked) }
        prepareRowColors()
    }

    /**
     * set filter based on criteria, do not disturb GUI unnecessary
     * @param spec specification to set
     */
    fun setSpecification(spec: Specification<ProductCategoryTree>?) {
        // Rebuilds indexes from scratch in list order, which discards any earlier sort, so
        // sortByName must be called again afterwards. No notifyDataSetChanged is issued here; that
        // is left to the caller.
        val count: Int = _productCategoryList!!.size
        indexesLength = 0
        mSpec = spec
        // A null specification shows every entry: indexes becomes 0 up to count minus 1.
        if (spec == null) {
            run {
                var i = 0
                while (i < count) {
                    indexes[i] = i
                    ++i
                }
            }
            indexesLength = count
        } else {
            var i = 0
            while (i < count) {
                // Matching positions are packed at the front; e.g. with four entries where only 1
                // and 3 match, indexes starts 1, 3 and indexesLength is 2.
                if (spec.isSatisfiedBy(_productCategoryList!![i])) {
                    indexes[indexesLength] = i
                    indexesLength++
                }
                ++i
            }
        }
    }

    /*
     * build and add new specification to current specification and return the result
     * @param spec current specification or null
     * @param newSpec specification to add
     */
    fun addRemoveSpecification(spec: Specification<ProductCategoryTree>?, newSpec: Specification<ProductCategoryTree>, operationType: Operation): Specification<ProductCategoryTree> {
        // With no current specification the new one is returned alone, whatever the operation.
        // Otherwise the result comes from the Specification's own and, or or not combinator. mSpec
        // is not changed until the result is passed to setSpecification.
        if (spec == null)
            return newSpec
        return when (operationType) {
            Operation.AND -> spec.and(newSpec)
            Operation.OR -> spec.or(newSpec)
            Operation.NOT -> spec.not(newSpec)
        }
    }

    /*
     * build and compose new specification with current one
     * @param spec current specification or null when the new specification should be the end one
     * @param newSpec
     * @param operationType
     */
    fun addSpecification(spec: Specification<ProductCategoryTree>?, newSpec: Specification<ProductCategoryTree>, operationType: Operation): Specification<ProductCategoryTree> {
        // A null current specification yields newSpec unchanged, even for NOT; otherwise the
        // chosen combinator of the current specification builds the result.
        if (spec == null)
            return newSpec
        return when (operationType) {
            Operation.AND -> spec.and(newSpec)
            Operation.OR -> spec.or(newSpec)
            Operation.NOT -> spec.not(newSpec)
        }
    }

    /**
     * sort list
     * @param asc sort order: true ascending, false descending
     */
    fun sortByName(asc: Boolean) {
        // Sorts only the visible prefix of indexes and leaves the category list itself in place;
        // the comparator maps each index to its category name.
        if (indexesLength > 0)
            ArraysEx.sort(indexes, 0, indexesLength, object : IntComparator() {
                override fun compare(lhs: Int, rhs: Int): Int {
                    val l: ProductCategoryTree? = _productCategoryList!![lhs]
                    val r: ProductCategoryTree? = _productCategoryList!![rhs]
                    val result: Int = collator.compare(l!!.categoryName, r!!.categoryName)
                    if (asc)
                        return result
                    // Descending order negates the collator result.
                    return -result
                }
            })
    }

    /**
     * Usuwa zaznaczenie elementu o identyfikatorze podanym w parametrze
     * @param itemId
     */
    private fun deselectCategory(itemId: Int) {
        // Removes only this id; unticking does not touch parents or children.
        selectedCategories.remove(itemId)
    }

    /**
     * Zaznacza element o identyfikatorze podanym w parametrze
     * @param itemId
     */
    private fun selectCategory(itemId: Int) {
        // The guard makes a repeated tick a no-op. A new tick clears every ticked descendant and
        // ancestor, so through this path a category is never ticked together with its ancestors or
        // descendants.
        if (selectedCategories[itemId] == null) {
            selectedCategories.put(itemId, true)
            deselectChildrenCategories(itemId)
            deselectParentCategories(itemId)
        }
    }

    /**
     * Usuwa zaznaczenia podkategorii danej kategorii
     * @param categoryId Nadkategoria
     */
    private fun deselectChildrenCategories(categoryId: Int) {
        val dictionaryManager: CachedDictionaryManager = CachedDictionaryManager.Companion.getInstance()
        // Subcategories come from CachedDictionaryManager, not the adapter's list, so descendants
        // missing from the list are unticked too.
        val subcategories: List<ProductCategoryTree>? = dictionaryManager.getProductSubCategories(categoryId)
        if (subcategories != null) {
            for (category in subcategories) {
                val subcategoryId: Int = category.categoryId
                selectedCategories.remove(subcategoryId)
                deselectChildrenCategories(subcategoryId)
            }
        }
    }

    /**
     * Usuwa zaznaczenia nadkategorii danej kategorii
     * @param categoryId Podkategoria
     */
    private fun deselectParentCategories(categoryId: Int) {
        // Finds the category by a linear scan of the adapter's list, then climbs one parent per
        // recursion until the parent id is -1. For example, ticking 7, whose parent 3 has parent
        // -1, unticks 3 and then stops. A category missing from the list ends the climb.
        for (category in _productCategoryList!!) {
            if (category.categoryId == categoryId) {
                val parentCategoryId: Int = category.parentCategoryId
                if (parentCategoryId != -1) {
                    selectedCategories.remove(parentCategoryId)
                    deselectParentCategories(parentCategoryId)
                }
                break
            }
        }
    }

    /*
	 *  obsluga zaznaczenia pola checkbox z kolumny 'zaznaczenie' ListView
	 */
    private fun handleOnCheckChanged(buttonView: CompoundButton, isChecked: Boolean) {
        try {
            // The tag set in getView holds the category id of the toggled row;
            // notifyDataSetChanged then redraws rows whose ticks selectCategory cleared.
            val categoryId: Int = buttonView.tag as Int
            if (isChecked)
                selectCategory(categoryId)
            else
                deselectCategory(categoryId)
            notifyDataSetChanged()
        } catch (ex: Exception) {
            // Errors, including a tag that is not an Int, go to ExceptionHandler instead of
            // propagating to the view.
            ExceptionHandler.handleException(ex as Throwable?)
        }
    }

    /**
     * Wypelnia tablice kolorów dla poszczególnych poziomów kategorii
     */
    private fun prepareRowColors() {
        // The array index equals the category tree level; getView clamps levels above 5 to index
        // 5.
        rowColors[0] = context.resources.getColor(R.color.listviewbackground)
        rowColors[1] = context.resources.getColor(R.color.listViewRowLevel1)
        rowColors[2] = context.resources.getColor(R.color.listViewRowLevel2)
        rowColors[3] = context.resources.getColor(R.color.listViewRowLevel3)
        rowColors[4] = context.resources.getColor(R.color.listViewRowLevel4)
        rowColors[5] = context.resources.getColor(R.color.listViewRowLevel5)
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows are bound without new lookups.
     */
    private class ViewHolder {
        lateinit var level: TextView
        lateinit var categoryName: TextView
        lateinit var selected: CheckBox
    }
}
