/*
 * Filters document lines by the promotion flag of their product. A pattern of exactly "1" keeps
 * lines in an active promotion, and any other non-null pattern keeps lines outside one.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.DocumentDetailModel
import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class DocumentDetailModelActivePromotionSpecification(namePattern: String?): AbstractSpecification<DocumentDetailModel>() {
    private val isEmpty: Boolean = namePattern == null
    private val isActivePromotion: Boolean = if (!isEmpty) namePattern!!.compareTo("1") == 0 else false;

    override fun isSatisfiedBy(documentDetailModel: DocumentDetailModel): Boolean {
        // A null pattern disables the filter.
        if (this.isEmpty) {
            return true
        }

        // A line without a product is rejected in both modes.
        val product: Product = documentDetailModel.product ?: return false

        return if (isActivePromotion) product.isActivePromotion else !product.isActivePromotion
    }
}
