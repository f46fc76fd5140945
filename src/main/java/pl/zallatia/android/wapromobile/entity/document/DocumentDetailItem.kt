/*
 * Holds one product line's id, catalog index, and base and user quantities.
 */
package pl.zallatia.android.wapromobile.entity.document

import java.math.BigDecimal

class DocumentDetailItem() {
    var productId: Int? = null
    var catalogIndex: String? = null
    var baseQuantity: BigDecimal? = null
    var userQuantity: BigDecimal? = null
}
