/*
 * Filters document lines by the product's loyalty mode. Mode 0 keeps null or zero, 1 keeps any
 * non-zero value, and 2 and 3 keep values 1 and 2 respectively.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelLoyaltySpecification(private val mode: Int): AbstractSpecification<DocumentDetailModel>() {

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        var loyalMode: Int? = documentDetailModel.product?.loyalModeKt

        when(mode) {
            0 -> return loyalMode == null || loyalMode == 0
            1 -> return loyalMode != null && loyalMode != 0
            2 -> return loyalMode != null && loyalMode == 1
            3 -> return loyalMode != null && loyalMode == 2
        }

        // Any other mode keeps every line. A missing product gives null, which passes only mode 0.
        return true
    }
}
