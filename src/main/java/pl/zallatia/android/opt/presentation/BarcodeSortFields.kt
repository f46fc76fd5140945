/*
 * Integer codes for barcode sort fields; 0 means no sort field has been chosen.
 */
package pl.zallatia.android.opt.presentation

object BarcodeSortFields {
    const val SORT_UNDEFINE: Int = 0
    const val SORT_BARCODE_PRODUCTID: Int = 1
    const val SORT_BARCODE_UNITID: Int = 2
    const val SORT_BARCODE_BARCODE: Int = 3
    const val SORT_BARCODE_WAREHOUSEID: Int = 4
    const val SORT_BARCODE_DESCRIPTION: Int = 5
    const val SORT_BARCODE_DEFQUANTITY: Int = 6
    const val SORT_BARCODE_DistinguishFeature: Int = 7
    const val SORT_BARCODE_SYSTEMID: Int = 8
}
