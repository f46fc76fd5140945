/*
 * Integer codes for product sort fields; 0 means no sort field has been chosen.
 */
package pl.zallatia.android.opt.presentation

object ProductSortFields {
    const val SORT_UNDEFINE: Int = 0
    const val SORT_PRODUCT_NAME: Int = 1
    const val SORT_PRODUCT_CATALOG_INDEX: Int = 2
    const val SORT_PRODUCT_TRADE_INDEX: Int = 3
    const val SORT_PRODUCT_WAREHOUSE: Int = 4
    const val SORT_PRODUCT_LOCATION: Int = 5
    const val SORT_PRODUCT_DOCUMENT_POSITION: Int = 6
    const val SORT_PRODUCT_DYNAMIC_LOCATION: Int = 7
    const val SORT_PRODUCT_PRODUCER_INDEX: Int = 8
}
