/*
 * Presents a customer list through an index array instead of reordering the list itself: the first
 * indexesLength entries of indexes hold the customerList positions, in display order, of the
 * customers that pass the current specification. setSpecification rebuilds that prefix in list
 * order, the sortBy methods reorder it in place with a primary-strength collator, and getItem,
 * getPosition and getView translate display positions through it. Each sort records its field and
 * direction, which findDisplayItemPositionByName later reads to jump to the first row at or past a
 * given letter. Selection lives on the Customer objects themselves, so it survives filtering and
 * re-sorting.
 */
package pl.zallatia.android.opt.presentation.adapter

import ZallaTia.Common.Exception.ExceptionHandler
import ZallaTia.Common.SortDirection
import ZallaTia.Controls.CheckBox
import android.app.Activity
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import java.text.Collator
import java.util.Locale
import pl.zallatia.android.opt.domain.model.Customer
import pl.zallatia.android.opt.infrastructure.util.ArraysEx
import pl.zallatia.android.opt.infrastructure.util.IntComparator
import pl.zallatia.android.opt.presentation.CustomerSortFields
import pl.zallatia.android.opt.tools.Validate
import pl.zallatia.android.opt.tools.specification.Specification
import pl.zallatia.android.wapromobile.ApplicationVariant
import pl.zallatia.android.wapromobile.R
import pl.zallatia.android.wapromobile.Variant
import pl.zallatia.android.wapromobile.cacheddictionary.ParameterManager
import pl.zallatia.android.wapromobile.entity.parameter.ParameterType

class CustomerListAdapter(private val context: Activity, private var customerList: List<Customer>) :
    BaseAdapter(), IIndexSearch {
    // Specification that can be temporary used for filtering
    var specTemporary: Specification<Customer>? = null
    /**
     * Maps display position to customerList position. Its length must be at least
     * customerList.size, because setSpecification may write one entry per customer. Entries at or
     * past indexesLength hold stale values and are not read through this adapter's loops.
     */
    private var indexes: IntArray
    /**
     * Number of visible rows; getCount reports it and every display-position loop stops here.
     */
    private var indexesLength = 0
    /**
     * PRIMARY strength compares base letters only, so case and accent differences count as equal,
     * e.g. "a", "A" and "á" tie.
     */
    private val collator = Collator.getInstance(Locale.getDefault()).apply { strength = Collator.PRIMARY }
    /**
     * Set by every sort that has visible rows and read only by findDisplayItemPositionByName;
     * sortFieldId starts undefined, which that search treats like name order.
     */
    private var sortDirection: SortDirection = SortDirection.Ascending
    private var sortFieldId = CustomerSortFields.SORT_UNDEFINE

    /**
     * Caches a row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        var customerName: TextView? = null
        var checkBox: CheckBox? = null
        var customerCity: TextView? = null
        var customerStreet: TextView? = null
        var customerNIP: TextView? = null
        var customerID: TextView? = null
        var customerDistinguishFeat: TextView? = null
        var imageViewDotSeparator: ImageView? = null
        var imageViewDotSeparatorID: ImageView? = null
    }

    init {
        // Sized to the full list before setSpecification fills it; starting with no filter shows
        // every customer in list order.
        indexes = IntArray(customerList.size)
        setSpecification(null)
    }

    /**
     * Replaces a customer in place by matching customerId among the visible rows only; a customer
     * hidden by the filter or absent is silently ignored.
     */
    fun updateCustomerList(customer: Customer) {
        val position = getPosition(customer.customerId)
        if (position > -1) {
            (customerList as MutableList<Customer>)[indexes[position]] = customer
            notifyDataSetChanged()
        }
    }

    fun updateCustomerList(newCustomerList: List<Customer>) {
        customerList = newCustomerList
        // Reallocated before setSpecification because the new list may be longer than the old
        // array. Any filter and sort order are dropped.
        indexes = IntArray(newCustomerList.size)
        setSpecification(null)
    }

    /**
     * Rebuilds the visible index prefix in list order, which discards any previous sort. Example:
     * five customers where only positions 1 and 3 satisfy spec give indexes starting 1, 3 and
     * indexesLength 2.
     */
    fun setSpecification(spec: Specification<Customer>?) {
        val origSize = customerList.size

        indexesLength = 0
        if (spec == null) {
            for (i in 0 until origSize) {
                indexes[i] = i
            }

            indexesLength = origSize
        } else {
            // Matches are compacted to the front so the visible prefix stays contiguous and keeps
            // list order.
            for (i in 0 until origSize) {
                if (spec.isSatisfiedBy(customerList[i])) {
                    indexes[indexesLength++] = i
                }
            }
        }

        // Invalidated rather than changed, since both the row count and what each position shows
        // can differ.
        notifyDataSetInvalidated()
    }

    override fun getCount(): Int {
        return indexesLength
    }

    override fun getItem(position: Int): Any {
        // position is a display position and must be below indexesLength for the result to reflect
        // the current filter.
        return customerList[indexes[position]]
    }

    override fun getItemId(position: Int): Long {
        // The customerId serves as the row id, so it follows the customer across filtering and
        // sorting.
        return (getItem(position) as Customer).customerId.toLong()
    }

    /**
     * Gets the position of a customer with the specified [customerId] based on the current
     * specification (filtered positions).
     */
    fun getPosition(customerId: Int): Int {
        // Linear scan over visible rows; -1 means not visible under the current filter, and the
        // first match wins if ids repeat.
        var position = -1

        for (i in 0 until indexesLength) {
            if (customerList[indexes[i]].customerId == customerId) {
                position = i
                break
            }
        }

        return position
    }

    /**
     * Binds one row, inflating it and caching child views on first use, then resetting most
     * visibilities and paint flags it touches because a recycled row still carries the previous
     * customer's state.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val customer = getItem(position) as Customer
        var viewHolder: ViewHolder
        var view = convertView
        try {
            if (view == null) {
                val inflater = context.layoutInflater
                viewHolder = ViewHolder()
                view = inflater.inflate(R.layout.customer_list_row, null)
                viewHolder.customerName = view.findViewById<View>(R.id.textViewCustomerName) as TextView?
                viewHolder.checkBox = view.findViewById<View>(R.id.checkBox) as CheckBox?
                viewHolder.customerCity = view.findViewById<View>(R.id.textViewCityName) as TextView?
                viewHolder.customerStreet = view.findViewById<View>(R.id.textViewStreetName) as TextView?
                viewHolder.customerNIP = view.findViewById<View>(R.id.textViewNIP) as TextView?
                viewHolder.customerID = view.findViewById<View>(R.id.textViewID) as TextView?
                viewHolder.customerDistinguishFeat =
                    view.findViewById<View>(R.id.textViewDistinguishFeat) as TextView?
                viewHolder.imageViewDotSeparator = view.findViewById<View>(R.id.imageViewDotSeparator) as ImageView?
                viewHolder.imageViewDotSeparatorID =
                    view.findViewById<View>(R.id.imageViewDotSeparatorID) as ImageView?
                view.tag = viewHolder
            } else {
                viewHolder = view.tag as ViewHolder
            }
            viewHolder.customerName!!.text = customer.name
            viewHolder.customerName!!.setTextColor(customer.color)
            viewHolder.checkBox!!.isChecked = customer.isSelected

            // Reassigned on each bind since a recycled checkbox would otherwise toggle the
            // customer at the position it was first bound to.
            viewHolder.checkBox!!.setOnClickListener { selectItem(position) }

            // The checkbox appears only in multi-selection mode and only for customers with no
            // deletion proposal (delProposal below 1).
            if (isMultiSelectionMode && customer.delProposal < 1) viewHolder.checkBox!!.setVisible(true) else viewHolder.checkBox!!.setVisible(
                false
            )

            // City, street and separator are hidden only when both are empty; if just one is
            // empty, both views still show and the empty one is blank.
            if (Validate.isEmpty(customer.city) && Validate.isEmpty(customer.street)) {
                viewHolder.customerCity!!.visibility = View.GONE
                viewHolder.customerStreet!!.visibility = View.GONE
                viewHolder.imageViewDotSeparator!!.visibility = View.GONE
            } else {
                viewHolder.customerCity!!.visibility = View.VISIBLE
                viewHolder.customerStreet!!.visibility = View.VISIBLE
                viewHolder.imageViewDotSeparator!!.visibility = View.VISIBLE
                viewHolder.customerCity!!.text = customer.city
                viewHolder.customerStreet!!.text = customer.street
            }

            // Reset to visible first, as a recycled row may have hidden them. NIP takes precedence
            // over PESEL, and with neither the ID separator is hidden too.
            viewHolder.customerNIP!!.visibility = View.VISIBLE
            viewHolder.imageViewDotSeparatorID!!.visibility = View.VISIBLE
            if (!Validate.isEmpty(customer.nip)) viewHolder.customerNIP!!.text =
                "NIP: ${customer.nip}" else if (!Validate.isEmpty(customer.pesel)) viewHolder.customerNIP!!.text =
                "PESEL: ${customer.pesel}" else {
                viewHolder.customerNIP!!.visibility = View.GONE
                viewHolder.imageViewDotSeparatorID!!.visibility = View.GONE
            }
            viewHolder.customerID!!.text = "ID: ${customer.systemId}"
            // Same reset-then-hide pattern; a non-empty distinguishFeat is shown after the
            // wyroznik string resource.
            viewHolder.customerDistinguishFeat!!.visibility = View.VISIBLE
            if (!Validate.isEmpty(customer.distinguishFeat)) viewHolder.customerDistinguishFeat!!.text =
                context.resources.getString(R.string.wyroznik) + customer.distinguishFeat else viewHolder.customerDistinguishFeat!!.visibility =
                View.GONE
            // Strike-through marks customers with a deletion proposal; the flag is cleared in the
            // other branch so a recycled row does not keep it.
            if (customer.delProposal > 0) viewHolder.customerName!!.paintFlags =
                viewHolder.customerName!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG else viewHolder.customerName!!.paintFlags =
                viewHolder.customerName!!.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()

            // Customer ID visibility
            if (ParameterManager.getInteger(
                    ParameterType.CustomerVisibility,
                    1
                ) == 0 && Variant.getVariant() == ApplicationVariant.MobileStorekeeper
            ) viewHolder.customerID!!.visibility = View.GONE
        } catch (exc: Exception) {
            // Any binding failure goes to the shared handler and the partly bound view is still
            // returned, so one bad customer does not break the whole list.
            ExceptionHandler.handleException(exc)
        }
        return view
    }

    /**
     * Turning the mode off clears isSelected on every customer in the full list, filtered out or
     * not, before the redraw.
     */
    var isMultiSelectionMode = false
        set(enable) {
            field = enable
            if (!isMultiSelectionMode) {
                for (customer in customerList) {
                    customer.isSelected = false
                }
            }
            notifyDataSetChanged()
        }

    /**
     * Toggles the customer at a display position; the flag lives on the Customer object, so it
     * shows on whichever row displays it.
     */
    fun selectItem(position: Int) {
        val customer = getItem(position) as Customer?
        if (customer != null) {
            customer.isSelected = !customer.isSelected
            notifyDataSetChanged()
        }
    }

    /**
     * Scans the whole list, not only visible rows, so selections hidden by a filter are included,
     * in list order.
     */
    val selectedItems: List<Customer>
        get() {
            val result: MutableList<Customer> = ArrayList()
            for (customer in customerList) {
                if (customer.isSelected) {
                    result.add(customer)
                }
            }
            return result
        }

    /**
     * Returns visible customers in current display order, reflecting both filter and sort.
     */
    fun getFilteredItems(): List<Customer> {
        val customer: MutableList<Customer> = ArrayList()
        for (position in 0 until indexesLength) {
            customer.add(getItem(position) as Customer)
        }

        return customer
    }

    /**
     * Sorts only the visible prefix; with no visible rows it returns without recording the field
     * or direction. The comparator receives customerList positions, not display positions.
     */
    fun sortByName(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = CustomerSortFields.SORT_CUSTOMER_NAME
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes,
                0,
                indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val nameL = customerList[lhs]
                        val nameR = customerList[rhs]
                        // Descending negates the collator result, so equal names remain equal in
                        // both directions.
                        val result = collator.compare(nameL.name, nameR.name)

                        return if (asc) result else -result
                    }
                })
        }
    }

    fun sortBySystemId(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = CustomerSortFields.SORT_CUSTOMER_SYSTEMID
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes,
                0,
                indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val systemIdL = customerList[lhs]
                        val systemIdR = customerList[rhs]
                        // Compares systemIdleadingZeros, which the letter search also reads.
                        val result = collator.compare(
                            systemIdL.systemIdleadingZeros,
                            systemIdR.systemIdleadingZeros
                        )
                        return if (asc) result else -result
                    }
                })
        }
    }

    /**
     * Same scheme as sortByName, keyed on city.
     */
    fun sortByCity(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = CustomerSortFields.SORT_CUSTOMER_CITY
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes,
                0,
                indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val cityL = customerList[lhs]
                        val cityR = customerList[rhs]
                        val result = collator.compare(cityL.city, cityR.city)
                        return if (asc) result else -result
                    }
                })
        }
    }

    /**
     * Same scheme as sortByName, keyed on street.
     */
    fun sortByAddress(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = CustomerSortFields.SORT_CUSTOMER_ADDRESS
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes,
                0,
                indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val streetL = customerList[lhs]
                        val streetR = customerList[rhs]
                        val result = collator.compare(streetL.street, streetR.street)
                        return if (asc) result else -result
                    }
                })
        }
    }

    /**
     * Same scheme as sortByName, keyed on nip.
     */
    fun sortByNIP(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = CustomerSortFields.SORT_CUSTOMER_NIP
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            ArraysEx.sort(
                indexes,
                0,
                indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val nipL = customerList[lhs]
                        val nipR = customerList[rhs]
                        val result = collator.compare(nipL.nip, nipR.nip)
                        return if (asc) result else -result
                    }
                })
        }
    }

    fun sortByPESEL(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = CustomerSortFields.SORT_CUSTOMER_PESEL
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            // Empty or missing PESELs get a sentinel that lands them at the end in both
            // directions: ascending compares them as a run of z letters, after most values;
            // descending compares them as "0" and the negation then puts them after the rest.
            // Example, descending: "85" against an empty PESEL compares "85" with "0", positive,
            // negated to negative, so the row with a PESEL comes first.
            val compPattern = if (asc) "zzzzzzzzzzzzzzzz" else "0"
            ArraysEx.sort(
                indexes,
                0,
                indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val peselL = customerList[lhs]
                        val peselR = customerList[rhs]
                        val strOfLhs = if (peselL.pesel != null && peselL.pesel != "") peselL.pesel else compPattern
                        val strOfRhs = if (peselR.pesel != null && peselR.pesel != "") peselR.pesel else compPattern
                        val result = collator.compare(strOfLhs, strOfRhs)
                        return if (asc) result else -result
                    }
                })
        }
    }

    fun sortByDistinguishFeature(asc: Boolean) {
        if (indexesLength > 0) {
            sortFieldId = CustomerSortFields.SORT_CUSTOMER_DistinguishFeature
            sortDirection = if (asc) SortDirection.Ascending else SortDirection.Descending
            // Same sentinel scheme as sortByPESEL, applied to distinguishFeat.
            val compPattern = if (asc) "zzzzzzzzzzzzzzzz" else "0"
            ArraysEx.sort(
                indexes,
                0,
                indexesLength,
                object : IntComparator() {
                    override fun compare(lhs: Int, rhs: Int): Int {
                        val distinguishFeatL = customerList[lhs]
                        val distinguishFeatR = customerList[rhs]
                        val strOfLhs =
                            if (distinguishFeatL.distinguishFeat != null && distinguishFeatL.distinguishFeat != "") distinguishFeatL.distinguishFeat else compPattern
                        val strOfRhs =
                            if (distinguishFeatR.distinguishFeat != null && distinguishFeatR.distinguishFeat != "") distinguishFeatR.distinguishFeat else compPattern
                        val result = collator.compare(strOfLhs, strOfRhs)
                        return if (asc) result else -result
                    }
                })
        }
    }

    /**
     * Finds the first display row whose sorted-on field starts at or past itemName's letter in the
     * current direction, for jumping to a letter; returns null when no row qualifies.
     */
    override fun findDisplayItemPositionByName(columnMapping: String, itemName: String): Int? {
        var sortByFieldContext: String?
        for (position in 0 until indexesLength) {
            val customer = customerList[indexes[position]]
            sortByFieldContext = null
            when (sortFieldId) {
                CustomerSortFields.SORT_CUSTOMER_NAME -> sortByFieldContext = customer.name
                // SORT_UNDEFINE searches by name even though the rows are then in list order.
                CustomerSortFields.SORT_UNDEFINE -> sortByFieldContext = customer.name
                CustomerSortFields.SORT_CUSTOMER_SYSTEMID -> sortByFieldContext = customer.systemIdleadingZeros
                CustomerSortFields.SORT_CUSTOMER_CITY -> sortByFieldContext = customer.city
                CustomerSortFields.SORT_CUSTOMER_ADDRESS -> sortByFieldContext = customer.street
                CustomerSortFields.SORT_CUSTOMER_NIP -> sortByFieldContext = customer.nip
                CustomerSortFields.SORT_CUSTOMER_PESEL -> sortByFieldContext = customer.pesel
                CustomerSortFields.SORT_CUSTOMER_DistinguishFeature -> sortByFieldContext = customer.distinguishFeat
            }
            // Rows with an empty field are skipped. Only the first character, uppercased, is
            // compared against itemName.
            if (!Validate.isEmpty(sortByFieldContext)) {
                sortByFieldContext =
                    sortByFieldContext!!.substring(0, 1).uppercase()
                // Example, ascending by name over Adam, Bogdan, Celina with itemName "B": "A"
                // compares below, "B" compares equal, so position 1 is returned. Descending
                // instead looks for the first letter at or below itemName.
                if ((sortDirection == SortDirection.Ascending) && (collator.compare(
                        sortByFieldContext,
                        itemName
                    ) >= 0
                            ) || (sortDirection == SortDirection.Descending) && (collator.compare(
                        sortByFieldContext,
                        itemName
                    ) <= 0
                            )
                ) {
                    return position
                }
            }
        }
        return null
    }
}
