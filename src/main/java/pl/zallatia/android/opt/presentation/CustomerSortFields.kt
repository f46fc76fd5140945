/*
 * Integer codes for customer sort fields; 0 means no sort field has been chosen.
 */
package pl.zallatia.android.opt.presentation

object CustomerSortFields {
    const val SORT_UNDEFINE: Int = 0
    const val SORT_CUSTOMER_NAME: Int = 1
    const val SORT_CUSTOMER_CITY: Int = 2
    const val SORT_CUSTOMER_ADDRESS: Int = 3
    const val SORT_CUSTOMER_NIP: Int = 4
    const val SORT_CUSTOMER_PESEL: Int = 5
    const val SORT_CUSTOMER_DistinguishFeature: Int = 6
    const val SORT_CUSTOMER_SYSTEMID: Int = 7
}
