/*
 * When any value is given, keeps only products with an active promotion. With null it rejects
 * every product, which is the opposite of the empty case in most sibling filters.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

/**
 * Specyfikacja produktów posiadających promocję
 */
class ProductActivePromotionSpecification(
        namePattern: Int?

) : AbstractSpecification<Product>() {

    private val isEmpty = namePattern == null

    override fun isSatisfiedBy(product: Product): Boolean {
        // Only whether the integer is null matters; its value is never read.
        return if (isEmpty) {
            false
        } else product.isActivePromotion
    }

}
