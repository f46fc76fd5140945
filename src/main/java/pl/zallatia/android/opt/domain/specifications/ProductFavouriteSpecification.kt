/*
 * Keeps products whose productIdKt is in the given set. An empty set matches no product.
 */
package pl.zallatia.android.opt.domain.specifications

import pl.zallatia.android.opt.domain.model.Product
import pl.zallatia.android.opt.tools.specification.AbstractSpecification

class ProductFavouriteSpecification(
        private val favouriteIds: Set<Int>

) : AbstractSpecification<Product>() {

    override fun isSatisfiedBy(product: Product): Boolean {
        return favouriteIds.contains(product.productIdKt)
    }
}
