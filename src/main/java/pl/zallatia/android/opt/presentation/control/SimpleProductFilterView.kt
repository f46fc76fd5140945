/*
 * Adapts a mutable Product list to SimpleFilterView by passing a copy of the list, the given
 * business filter controls and the Regular row item type. It resolves column values from the
 * product's related category, warehouse and category tree objects.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.IColumnInfo
import ZallaTia.Common.IControl
import ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator.RowItemsFactory

import android.content.Context

import pl.zallatia.android.opt.domain.model.Product

class SimpleProductFilterView @Throws(Exception::class) constructor(
    context: Context,
    columns: List<IColumnInfo>,
    productList: MutableList<Product>,
    parent: SlidingDrawer,
    businessFilterControls: List<IControl>?
) : SimpleFilterView(
    context,
    columns,
    ArrayList(productList),
    parent,
    businessFilterControls,
    RowItemsFactory.Type.Regular
) {
    /**
     * Each of the four mappings casts the row to Product and returns null when its related object
     * is null. Ids are turned into text with String.valueOf, so categoryId 12 becomes "12".
     * Unknown mappings fall through to null.
     */
    override fun getValueAsString(columnMapping: String, row: Any): String? {
        when (columnMapping) {
            "ProductCategoryName" -> return if (((row as Product).categoryKt != null)) row.categoryKt!!.categoryName else null
            "CategoryId" -> return if (((row as Product).categoryKt != null)) java.lang.String.valueOf(row.categoryKt!!.categoryId) else null
            "WarehouseName" -> return if (((row as Product).warehouseKt != null)) row.warehouseKt!!.name else null
            "CategoryTreeId" -> return if (((row as Product).categoryTreeKt != null)) java.lang.String.valueOf(row.categoryTreeKt!!.categoryId) else null
        }
        return null
    }
}
