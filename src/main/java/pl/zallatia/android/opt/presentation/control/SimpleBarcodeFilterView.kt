/*
 * Adapts a mutable Barcode list to SimpleFilterView by passing a copy in a new ArrayList, no
 * business filter controls and the Regular row item type. getValueAsString gives the barcode
 * string for the "Barcode" column mapping and null for every other mapping.
 */
package pl.zallatia.android.opt.presentation.control

import ZallaTia.Common.IColumnInfo
import ZallaTia.Controls.MultiRowList.Adapter.RowItemsCreator.RowItemsFactory

import android.content.Context

import pl.zallatia.android.opt.domain.model.Barcode

class SimpleBarcodeFilterView @Throws(Exception::class) constructor(
    context: Context,
    columns: List<IColumnInfo>,
    barcodeList: MutableList<Barcode>,
    parent: SlidingDrawer
) : SimpleFilterView(
    context,
    columns,
    ArrayList(barcodeList),
    parent,
    null,
    RowItemsFactory.Type.Regular
) {
    override fun getValueAsString(columnMapping: String, row: Any): String? {
        if ("Barcode" == columnMapping) return (row as Barcode).barcode

        return null
    }
}
