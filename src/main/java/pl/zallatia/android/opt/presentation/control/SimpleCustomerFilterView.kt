/*
 * Adapts a mutable Customer list to SimpleFilterView by passing a copy of the list, the given
 * business filter controls and the Regular row item type. getValueAsString handles only the "City"
 * column mapping: it casts the row to Customer and returns its city. Any other mapping gives null.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.IColumnInfo
import ZallaTia.Common.IControl
import ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator.RowItemsFactory

import android.content.Context

import pl.zallatia.android.opt.domain.model.Customer

class SimpleCustomerFilterView @Throws(Exception::class) constructor(
    context: Context,
    columns: List<IColumnInfo>,
    customerList: MutableList<Customer>,
    parent: SlidingDrawer,
    businessFilterControls: List<IControl>?
) : SimpleFilterView(
    context,
    columns,
    ArrayList(customerList),
    parent,
    businessFilterControls,
    RowItemsFactory.Type.Regular
) {
    override fun getValueAsString(columnMapping: String, row: Any): String? {
        if ("City" == columnMapping) return (row as Customer).city
        return null
    }

}
